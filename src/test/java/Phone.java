/*
 * Boots RRMidlet on MicroEmulator's headless device in this JVM and holds its MIDlet and its
 * RaceCanvas once the canvas is on screen. Keys and commands go in through the emulator's
 * DisplayAccess. The canvas's private fields are read by reflection, so tests can poll screen
 * numbers, counters and menus with waitFor. press waits on the canvas's tickCounter before and
 * after each tap so that every key is taken. race chains presses from the title menu to a running
 * race. restart starts the MIDlet again and attach looks up the new instances.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** RRMidlet on MicroEmulator's headless 240x320 phone, in this JVM, driven with its keys. */
final class Phone
{
    RRMidlet midlet;
    RaceCanvas game;
    long countdownMillis;

    Phone() throws Exception
    {
        // --usesystemclassloader loads the MIDlet in the test's class loader, which the casts to
        // RRMidlet and RaceCanvas need.
        Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "RRMidlet" });
        attach();
    }

    /** Starts the MIDlet again on the same phone, as its menu does: the RMS stays. */
    void restart() throws Exception
    {
        // getInstance is not public, so it is reached by reflection with setAccessible.
        Method instance = Common.class.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        ((Common) instance.invoke(null)).initMIDlet(true);
        attach();
    }

    private void attach() throws Exception
    {
        // Re-read on every attach, because restart brings up a new MIDlet instance.
        midlet = (RRMidlet) MIDletBridge.getCurrentMIDlet();
        waitFor("the game canvas", new Condition() {
            public boolean holds() { return midlet.getDisplay().getCurrent() instanceof RaceCanvas; }
        });
        game = (RaceCanvas) midlet.getDisplay().getCurrent();
    }

    void stop()
    {
        game.stop();
    }

    void waitFor(String what, Condition condition) throws Exception
    {
        // Polls every millisecond and fails once 60 seconds pass.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(1);
        }
    }

    void waitForScreen(final int screen) throws Exception
    {
        waitFor("screen " + screen + " (at " + game.screen + ")", new Condition() {
            public boolean holds() { return game.screen == screen; }
        });
    }

    /** Taps a game key once the screen is ready to read it (RaceCanvas waits 15 frames between keys). */
    void press(int gameAction) throws Exception
    {
        // Waits until tickCounter is past 16, so the canvas is ready to take the key.
        waitFor("the key delay", new Condition() {
            public boolean holds() throws Exception { return intField("tickCounter") > 16; }
        });
        int code = game.getKeyCode(gameAction);
        display().keyPressed(code);
        display().keyReleased(code);
        waitFor("the key to be taken and its frame done", new Condition() {
            public boolean holds() throws Exception
            {
                int ticks = intField("tickCounter");
                // The key counts as taken once tickCounter has dropped to 1..16. It also counts if
                // the counter is 0 and the display has moved away from the canvas, for example to
                // a form, where the counter may not advance.
                return ticks >= 1 && ticks <= 16 || ticks == 0 && midlet.getDisplay().getCurrent() != game;
            }
        });
    }

    void keyDown(int gameAction)
    {
        display().keyPressed(game.getKeyCode(gameAction));
    }

    void keyUp(int gameAction)
    {
        display().keyReleased(game.getKeyCode(gameAction));
    }

    /** From the title menu: Play, a mode, a track; returns when the race has started. */
    void race(int mode, int track) throws Exception
    {
        waitForScreen(0);
        press(Canvas.FIRE);
        waitForScreen(1);
        for (int n = 0; n < mode; n++)
            press(Canvas.DOWN);
        press(Canvas.FIRE);
        waitForScreen(7);
        for (int n = 0; n < track; n++)
            press(Canvas.DOWN);
        press(Canvas.FIRE);
        // The stretch from screen 15 to screen 11 is timed and kept as countdownMillis.
        waitForScreen(15);
        long counting = System.currentTimeMillis();
        waitForScreen(11);
        countdownMillis = System.currentTimeMillis() - counting;
    }

    void softKey() throws Exception
    {
        // The soft key has no game action, so raw key code -6 is pressed and released directly.
        display().keyPressed(-6);
        display().keyReleased(-6);
    }

    /** Presses the form's Resume soft key. */
    void resume() throws Exception
    {
        final Displayable form = midlet.getDisplay().getCurrent();
        assertTrue("a form is shown", form instanceof Form);
        waitFor("the form's Resume command", new Condition() {
            // The Resume command is fired only once the form's command listener has been set.
            public boolean holds() throws Exception { return field(form, "listener") != null; }
        });
        // The command object is RRMidlet's private resumeCommand, delivered as if pressed on the
        // form.
        display().commandAction((Command) field(midlet, "resumeCommand"), form);
    }

    Form form()
    {
        Displayable d = midlet.getDisplay().getCurrent();
        return d instanceof Form ? (Form) d : null;
    }

    String[] menu() throws Exception
    {
        // menuItems can hold more entries than are shown; only the first menuItemCount are
        // returned.
        String[] items = (String[]) field(game, "menuItems");
        String[] shown = new String[intField("menuItemCount")];
        System.arraycopy(items, 0, shown, 0, shown.length);
        return shown;
    }

    int intField(String name) throws Exception
    {
        return ((Integer) field(game, name)).intValue();
    }

    static Object field(Object o, String name) throws Exception
    {
        Class c = o.getClass();
        // Walks up the superclasses until one declares the field. If none does, getDeclaredField
        // on Object throws NoSuchFieldException.
        while (c.getSuperclass() != null && !hasField(c, name))
            c = c.getSuperclass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static boolean hasField(Class c, String name)
    {
        try
        {
            c.getDeclaredField(name);
            return true;
        }
        catch (NoSuchFieldException e)
        {
            return false;
        }
    }

    private DisplayAccess display()
    {
        // Looked up on each call, since midlet changes after restart.
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }
}
