import javax.microedition.lcdui.Font;

public final class Fonts {

    public static Font smallFont = Font.getFont(0,0,0);
    public static Font boldFont = Font.getFont(0,1,Font.SIZE_LARGE);
    public static final int fontHeight = smallFont.getHeight();

}
