import org.junit.After;
import org.junit.Before;

/** A test run on a newly started phone, stopped after it. */
public abstract class OnThePhone
{
    protected Phone phone;

    @Before
    public void startThePhone() throws Exception
    {
        phone = new Phone();
    }

    @After
    public void stopThePhone()
    {
        // Runs even after a failed test, so every phone's game is stopped.
        phone.stop();
    }
}
