/*
 * Drives the title menu's Options, Help, Records and Quit entries with key presses on a new phone
 * per test, starting each test on the title screen. open presses DOWN item times and FIRE, then
 * waits for the given screen. Results are read back through the shown menu text, the canvas's
 * fields or the form on display. The Quit test also restarts the MIDlet to show that the chosen
 * settings came back.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Options, Help, Records and Quit, reached from the title menu with the phone's keys. */
public class TitleMenuTest extends OnThePhone
{
    @Before
    public void waitForTheMenu() throws Exception
    {
        phone.waitForScreen(0);
    }

    /**
     * item counts down from the top entry. Options (3) opens screen 4, Records (2) screen 3 and
     * Quit (5) screen 6.
     */
    private void open(int item, int screen) throws Exception
    {
        for (int n = 0; n < item; n++)
            phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        phone.waitForScreen(screen);
    }

    private void down(int items) throws Exception
    {
        for (int n = 0; n < items; n++)
            phone.press(Canvas.DOWN);
    }

    @Test
    public void optionsCycleTheLanguagesAndToggleVibrationAndView() throws Exception
    {
        open(3, 4);
        String[] names = { "English", "Deutsch", "Español", "Français", "Italiano", "简体中文", "繁體中文(香港)", "繁體中文(台灣)" };
        String[] languageWords = { "Language", "Sprache", "Idioma", "Langue", "Lingua", "语言", "語言", "語言" };
        // Each FIRE steps the language. n % 8 makes the eighth press expect English again, so all
        // eight are visited and the cycle wraps.
        for (int n = 1; n <= names.length; n++)
        {
            phone.press(Canvas.FIRE);
            int lang = n % names.length;
            assertEquals(languageWords[lang] + ": " + names[lang], phone.menu()[0]);
        }
        down(1);
        phone.press(Canvas.FIRE);
        assertEquals("Vibration off", phone.menu()[1]);
        phone.press(Canvas.FIRE);
        assertEquals("Vibration on", phone.menu()[1]);
        down(1);
        phone.press(Canvas.FIRE);
        assertTrue(((Boolean) Phone.field(phone.game, "firstPersonView")).booleanValue());
        down(1);
        phone.press(Canvas.FIRE);
        // Back passes through screen 888 on its way to screen 0.
        phone.waitForScreen(888);
        phone.waitForScreen(0);
        assertEquals("Play", phone.menu()[0]);
    }

    @Test
    public void helpShowsTheHelpTextAndResumeReturnsToTheMenu() throws Exception
    {
        down(4);
        phone.press(Canvas.FIRE);
        phone.waitFor("the help form", new Phone.Condition() {
            public boolean holds() { return phone.form() != null; }
        });
        Form form = phone.form();
        assertEquals("Help", form.getTitle());
        assertTrue(((StringItem) form.get(0)).getText().startsWith("Left and right steer"));
        phone.resume();
        phone.waitFor("the game canvas", new Phone.Condition() {
            public boolean holds() { return phone.midlet.getDisplay().getCurrent() == phone.game; }
        });
        phone.waitFor("the menu redrawn", new Phone.Condition() {
            // A few frames are waited out so the menu has been redrawn before it is read.
            public boolean holds() throws Exception { return phone.intField("tickCounter") > 2; }
        });
        assertEquals(0, phone.game.screen);
        assertEquals("Play", phone.menu()[0]);
    }

    @Test
    public void recordsCycleThroughTheModesAndFireGoesBack() throws Exception
    {
        open(2, 3);
        phone.waitFor("the title of the third mode", new Phone.Condition() {
            // Records moves through the modes on its own; it waits until the third mode's title is
            // shown.
            public boolean holds() throws Exception { return phone.intField("titleFrame") == 2; }
        });
        phone.press(Canvas.FIRE);
        phone.waitForScreen(888);
        phone.waitForScreen(0);
    }

    @Test
    public void quitNoGoesBackAndYesSavesTheSettingsForTheNextStart() throws Exception
    {
        open(5, 6);
        // Quit opens with item 1 highlighted, and FIRE on it goes straight back to the title.
        assertEquals(1, phone.intField("selectedItem"));
        phone.press(Canvas.FIRE);
        phone.waitForScreen(0);

        open(3, 4);
        // One FIRE selects German, so the vibration label that follows is in German.
        phone.press(Canvas.FIRE);
        down(1);
        phone.press(Canvas.FIRE);
        assertEquals("Vibration aus", phone.menu()[1]);
        down(2);
        phone.press(Canvas.FIRE);
        phone.waitForScreen(0);
        open(5, 6);
        // One step down moves the highlight off item 1; FIRE there ends the MIDlet.
        down(1);
        phone.press(Canvas.FIRE);
        phone.waitFor("the MIDlet to end", new Phone.Condition() {
            public boolean holds() { return MIDletBridge.getCurrentMIDlet() != phone.midlet; }
        });
        phone.stop();

        phone.restart();
        phone.waitForScreen(0);
        // After the restart, the German menu, vibration off and language index 1 show that the
        // settings were saved on quitting.
        assertEquals("Spielen", phone.menu()[0]);
        open(3, 4);
        assertEquals("Vibration aus", phone.menu()[1]);
        assertEquals(1, phone.midlet.getStrings().getCurrentIndex());
    }
}
