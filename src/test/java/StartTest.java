/*
 * Checks that the title menu finishes sliding in with its six items and that DOWN and UP move the
 * highlight.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class StartTest extends OnThePhone
{
    @Test
    public void titleMenuSlidesInAndTheArrowsMoveTheHighlight() throws Exception
    {
        phone.waitForScreen(0);
        phone.waitFor("the slide-in", new Phone.Condition() {
            // menuSlideSpeed reaching 0 marks the end of the slide, after which the offset must be
            // back at 0.
            public boolean holds() throws Exception { return phone.intField("menuSlideSpeed") == 0; }
        });
        assertEquals(0, phone.intField("menuOffsetX"));
        assertArrayEquals(new String[] { "Play", "Multiplayer", "Records", "Options", "Help", "Quit" }, phone.menu());
        assertEquals(0, phone.intField("selectedItem"));
        phone.press(Canvas.DOWN);
        phone.press(Canvas.DOWN);
        // The highlight is polled because it may change only on a later frame.
        phone.waitFor("the highlight on Records", new Phone.Condition() {
            public boolean holds() throws Exception { return phone.intField("selectedItem") == 2; }
        });
        phone.press(Canvas.UP);
        phone.waitFor("the highlight back on Multiplayer", new Phone.Condition() {
            public boolean holds() throws Exception { return phone.intField("selectedItem") == 1; }
        });
    }
}
