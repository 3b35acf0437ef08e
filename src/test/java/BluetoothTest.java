/*
 * Runs two BluetoothConnection objects against each other over BlueCove's in-process radio
 * emulator, each on its own emulated stack, which is started before each test and stopped after
 * it. onANewPhone starts a connection's run loop on a new emulator stack and hands back that
 * stack's ID. The test thread adopts a phone's stack with setThreadBluetoothStackID before calling
 * that phone's send, connect or close methods. Progress is observed by polling the connections'
 * fields (host names, connected, receivedInt, gameStarted, cancelled, noPlayers) through waitFor.
 */
import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Two phones on BlueCove's emulated radio: one hosts, one joins, as the lobby drives BluetoothConnection. */
public class BluetoothTest
{
    @Before
    public void startTheRadio()
    {
        // The emulator reads this property when it starts, so it is set before
        // startInProcessServer.
        System.setProperty("bluecove.emulator.properties", "stubs/bluecove.emulator.properties");
        EmulatorTestsHelper.startInProcessServer();
    }

    @After
    public void stopTheRadio()
    {
        EmulatorTestsHelper.stopInProcessServer();
    }

    /** Starts the connection's thread, as startThread does, on a new emulated phone; returns that phone's stack. */
    private static Object onANewPhone(final BluetoothConnection connection) throws Exception
    {
        // A one-element array lets the anonymous Runnable hand the stack ID back, since a captured
        // local must be final.
        final Object[] stack = new Object[1];
        connection.cancelled = false;
        EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
            public void run()
            {
                try
                {
                    // The stack ID belongs to the thread, so it is read inside the runnable, on
                    // the new stack's own thread.
                    stack[0] = BlueCoveImpl.getThreadBluetoothStackID();
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
                connection.run();
            }
        });
        // onANewPhone returns once the runnable has published its stack, while run carries on with
        // the phone's work.
        waitFor("the phone's stack", new Phone.Condition() {
            public boolean holds() { return stack[0] != null; }
        });
        return stack[0];
    }

    private static void waitFor(String what, Phone.Condition condition) throws Exception
    {
        // Polls every 10 ms and fails the test once 30 seconds pass without the condition holding.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void theJoinerFindsTheHostByNameAndTheyExchangeTrackStartAndPositions() throws Exception
    {
        final BluetoothConnection host = new BluetoothConnection(1);
        Object hostPhone = onANewPhone(host);
        final BluetoothConnection joiner = new BluetoothConnection(2);
        Object joinerPhone = onANewPhone(joiner);
        // getHostNames stays null until the joiner's search has finished.
        waitFor("the host's name", new Phone.Condition() {
            public boolean holds() { return joiner.getHostNames() != null; }
        });
        assertEquals(1, joiner.getHostNames().length);
        assertEquals(host.friendlyName, joiner.getHostNames()[0]);

        // connectToHost is made on the joiner's stack, so the test thread switches to it first.
        BlueCoveImpl.setThreadBluetoothStackID(joinerPhone);
        joiner.connectToHost(0);
        waitFor("both connected", new Phone.Condition() {
            public boolean holds() { return host.connected && joiner.connected; }
        });

        BlueCoveImpl.setThreadBluetoothStackID(hostPhone);
        host.sendInt(4);
        waitFor("the track number", new Phone.Condition() {
            public boolean holds() { return joiner.receivedInt == 4; }
        });
        host.sendVector(new float[] { 300.5f, -2, -70 });
        waitFor("the host's position", new Phone.Condition() {
            // Only the third component is polled; the whole vector is compared once it has
            // arrived.
            public boolean holds() { return joiner.getReceivedVector()[2] == -70; }
        });
        assertArrayEquals(new float[] { 300.5f, -2, -70 }, joiner.getReceivedVector(), 0);

        BlueCoveImpl.setThreadBluetoothStackID(joinerPhone);
        joiner.sendByte(87);
        waitFor("the start byte", new Phone.Condition() {
            public boolean holds() { return host.gameStarted; }
        });
        joiner.sendVector(new float[] { 12, 0, -3 });
        waitFor("the joiner's position", new Phone.Condition() {
            public boolean holds() { return host.getReceivedVector()[2] == -3; }
        });
        // closeConnection sets the joiner's cancelled flag before it returns, so the next assert
        // needs no wait.
        joiner.closeConnection();
        assertTrue(joiner.cancelled);
        BlueCoveImpl.setThreadBluetoothStackID(hostPhone);
        waitFor("the host to find the link closed", new Phone.Condition() {
            // Each poll sends a byte from the host, so its cancelled flag can flip once a send
            // meets the closed link.
            public boolean holds() { host.sendByte(87); return host.cancelled; }
        });
    }

    @Test
    public void aJoinerFindsNobodyWhenTheOnlyHostHasCancelled() throws Exception
    {
        final BluetoothConnection host = new BluetoothConnection(1);
        onANewPhone(host);
        waitFor("the host's service", new Phone.Condition() {
            // The host reaches this status before closing, so the joiner's search starts with
            // nobody left offering the game.
            public boolean holds() { return host.status.equals("Waiting for players"); }
        });
        host.closeConnection();
        final BluetoothConnection joiner = new BluetoothConnection(2);
        onANewPhone(joiner);
        waitFor("the search to end", new Phone.Condition() {
            public boolean holds() { return joiner.noPlayers; }
        });
        assertNull(joiner.getHostNames());
    }
}
