/* Stand-in for the handset's M3G (JSR-184) implementation: no renderer, only what the game calls. */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D
{
    public static final int RGB = 99;

    int format;
    int width;
    int height;

    Image2D(int format, int width, int height)
    {
        this.format = format;
        this.width = width;
        this.height = height;
    }

    /** image is an lcdui Image, as on the handset. */
    public Image2D(int format, Object image)
    {
        this(format, ((Image) image).getWidth(), ((Image) image).getHeight());
    }
}
