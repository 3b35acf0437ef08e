/*
 * Shared fonts for text: a plain medium system font, a bold large one, and the plain font's line
 * height in pixels.
 */
import javax.microedition.lcdui.Font;

public final class Fonts {

    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
    public static Font boldFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE);
    public static final int fontHeight = smallFont.getHeight();

}
