/*
 * Runs full races on a new phone per test through Phone.race, holding UP until the canvas leaves
 * screen 11. While driving, it polls the canvas's private fields: speed, bumpIndex, segmentIndex,
 * elapsedMillis and deadlineMillis. Afterwards it reads the MIDlet's GameStorage or a freshly
 * loaded one to check unlocked flags, scores and names. Pausing through the soft key and the
 * first-person controls are driven the same way.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.StringItem;
import javax.microedition.m3g.Object3D;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Races run with the phone's keys, from the title menu to the finish. */
public class RaceTest extends OnThePhone
{
    private float speed() throws Exception
    {
        // speed is a float array on the canvas; its first element is read.
        return ((float[]) Phone.field(phone.game, "speed"))[0];
    }

    /** Holds UP until the finish (screen 16); returns the lowest speed seen after reaching full speed. */
    private float driveToTheFinish(Phone.Condition whileDriving) throws Exception
    {
        phone.keyDown(Canvas.UP);
        // lowest starts at the full-speed mark of 40 and is only updated after speed has first
        // reached 40, so the start from standstill is not counted.
        float lowest = 40;
        boolean full = false;
        long end = System.currentTimeMillis() + 40000;
        while (phone.game.screen == 11)
        {
            // The whole drive must end within 40 seconds. whileDriving runs on every 2 ms poll and
            // once more on the finish screen.
            assertTrue("the finish in time", System.currentTimeMillis() < end);
            full |= speed() >= 40;
            if (full)
                lowest = Math.min(lowest, speed());
            whileDriving.holds();
            Thread.sleep(2);
        }
        phone.keyUp(Canvas.UP);
        phone.waitForScreen(16);
        whileDriving.holds();
        return lowest;
    }

    private static final Phone.Condition NOTHING = new Phone.Condition() {
        public boolean holds() { return true; }
    };

    private void leaveTheFinish() throws Exception
    {
        phone.press(Canvas.FIRE);
        phone.waitForScreen(0);
    }

    @Test
    public void theCurrentCarriesTheCarToTheFinishPastARockAndARamp() throws Exception
    {
        phone.race(0, 0);
        assertTrue("the countdown shows get ready, then start", phone.countdownMillis > 1500);
        final boolean[] jumped = { false };
        // One slot per segmentIndex; all seven set means every segment was driven through.
        final int[] segmentsSeen = new int[7];
        float lowest = driveToTheFinish(new Phone.Condition() {
            public boolean holds() throws Exception
            {
                // Any reading of bumpIndex below 11 counts as the jump.
                jumped[0] |= phone.intField("bumpIndex") < 11;
                segmentsSeen[phone.intField("segmentIndex")] = 1;
                return true;
            }
        });
        assertArrayEquals(new int[] { 1, 1, 1, 1, 1, 1, 1 }, segmentsSeen);
        assertTrue("the ramp made the car jump", jumped[0]);
        assertTrue("the rock slowed the car", lowest < 30);
        // A progress of 100 at x 768 ties the finish line to that x.
        assertEquals(100, ((LevelLoader) Phone.field(phone.game, "trackSet")).progressPercent(768));
        leaveTheFinish();
        // Finishing mode 0, track 0 leaves flags 1, 0, -1, where the failed time attack below
        // leaves 0, -1, -1.
        assertArrayEquals(new int[] { 1, 0, -1 }, phone.midlet.getStorage().getFlags());
    }

    @Test
    public void aGateRaceAddsFiveSecondsForEachGateMissed() throws Exception
    {
        phone.race(1, 1);
        driveToTheFinish(NOTHING);
        assertEquals(4, phone.intField("gatesPassed"));
        int elapsed = phone.intField("elapsedMillis");
        leaveTheFinish();
        phone.waitFor("the record form", new Phone.Condition() {
            public boolean holds() { return phone.form() != null; }
        });
        // The final x divided by 128 gives the count of segments reached, less the 4 gates passed.
        // For example, x 800 gives 6 - 4 = 2 missed, so the stored time is elapsed + 10000.
        int missed = (int) (phone.game.position[0] / 128) - 4;
        assertEquals(2, missed);
        assertEquals(elapsed + missed * 5000, phone.midlet.getStorage().getScores()[1][1]);
    }

    @Test
    public void aTimeAttackGainsFifteenSecondsAtACheckpoint() throws Exception
    {
        phone.race(2, 0);
        // The deadline starts at 45000 and ends at 60000, 15000 more after the checkpoint.
        assertEquals(45000, phone.intField("deadlineMillis"));
        driveToTheFinish(NOTHING);
        assertEquals(60000, phone.intField("deadlineMillis"));
        assertTrue(phone.intField("elapsedMillis") < 45000);
    }

    @Test
    public void aTimeAttackEndsWhenTheClockRunsOut() throws Exception
    {
        phone.race(2, 5);
        phone.waitForScreen(16);
        // A negative difference means elapsed time went past the deadline.
        int over = phone.intField("deadlineMillis") - phone.intField("elapsedMillis");
        assertTrue("the clock ran out", over < 0);
        assertTrue("the finish was not reached", phone.game.position[0] < 768);
        leaveTheFinish();
        assertArrayEquals("nothing unlocked", new int[] { 0, -1, -1 }, phone.midlet.getStorage().getFlags());
        // Gives a record form time to appear before checking that none did.
        Thread.sleep(500);
        assertNull("no record form", phone.form());
    }

    @Test
    public void aNewBestTimeIsSavedUnderTheTypedName() throws Exception
    {
        phone.race(0, 0);
        driveToTheFinish(NOTHING);
        int time = phone.intField("elapsedMillis");
        leaveTheFinish();
        phone.waitFor("the record form", new Phone.Condition() {
            public boolean holds() { return phone.form() != null; }
        });
        assertEquals("Time", phone.form().getTitle());
        assertEquals("Mill:", ((StringItem) phone.form().get(0)).getLabel());
        // The name is typed straight into the canvas's nameField before Resume is pressed.
        phone.game.nameField.setString("ANN");
        phone.resume();
        phone.waitFor("the records saved", new Phone.Condition() {
            // Waits until the save has finished and the canvas is shown again.
            public boolean holds() { return !phone.game.pendingSave && phone.midlet.getDisplay().getCurrent() == phone.game; }
        });
        // A fresh GameStorage reads the record store itself, not the MIDlet's copy.
        GameStorage stored = new GameStorage();
        stored.load();
        assertEquals("ANN", stored.getNames()[0][0]);
        assertEquals(time, stored.getScores()[0][0]);

        phone.stop();
        // restart keeps the RMS, so the new MIDlet's storage still holds the name.
        phone.restart();
        assertEquals("ANN", phone.midlet.getStorage().getNames()[0][0]);
    }

    @Test
    public void aSoftKeyPausesTheRaceToContinueOrLeave() throws Exception
    {
        phone.race(0, 0);
        phone.keyDown(Canvas.LEFT);
        Thread.sleep(300);
        phone.keyUp(Canvas.LEFT);
        // heading is an int array; its first element grows with the left key.
        assertTrue("left turned the car", ((int[]) Phone.field(phone.game, "heading"))[0] > 0);
        assertTrue("and sped it up", speed() > 0);
        phone.softKey();
        phone.waitForScreen(14);
        assertArrayEquals(new String[] { "Continue", "Quit" }, phone.menu());
        int paused = phone.intField("elapsedMillis");
        phone.press(Canvas.FIRE);
        phone.waitForScreen(11);
        // The clock advanced less than 200 ms across the pause menu, so it stood still while
        // paused.
        assertTrue(phone.intField("elapsedMillis") - paused < 200);
        phone.softKey();
        phone.waitForScreen(14);
        // DOWN moves to Quit, which leads back to the title screen.
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        phone.waitForScreen(0);
    }

    @Test
    public void theFirstPersonViewRacesWithTheCockpitCamera() throws Exception
    {
        phone.waitForScreen(0);
        // Opens Options, goes down two items to the view toggle, switches it, then moves down once
        // and presses Back.
        for (int n = 0; n < 3; n++)
            phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        phone.waitForScreen(4);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        phone.race(0, 0);
        // The camera is read from the world's private activeCamera field and identified by its
        // user ID.
        Object3D camera = (Object3D) Phone.field(Phone.field(phone.game, "worldRoot"), "activeCamera");
        assertEquals(10102000, camera.getUserID());
        assertEquals(0, phone.intField("viewportY"));
        phone.keyDown(Canvas.LEFT);
        Thread.sleep(300);
        phone.keyUp(Canvas.LEFT);
        // In the first-person view, left on the turned screen gives a negative speed.
        assertTrue("left on the turned screen brakes", speed() < 0);
    }
}
