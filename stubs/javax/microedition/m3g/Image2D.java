/* Stand-in for the handset's M3G (JSR-184) implementation: no renderer, only what the game calls. */
package javax.microedition.m3g;

public class Image2D extends Object3D
{
    public static final int RGB = 99;

    Image2D()
    {
    }

    /** image is an lcdui Image, as on the handset; the stand-in draws nothing, so keeps no pixels. */
    public Image2D(int format, Object image)
    {
    }
}
