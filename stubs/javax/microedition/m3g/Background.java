/* Stand-in for the handset's M3G (JSR-184) implementation: no renderer, only what the game calls. */
package javax.microedition.m3g;

public class Background extends Object3D
{
    public static final int BORDER = 32;
    public static final int REPEAT = 33;

    int color;
    Image2D image;

    public void setColor(int argb)
    {
        color = argb;
    }

    public void setImage(Image2D image)
    {
        this.image = image;
    }

    /**
     * Ignored in this stub; M3G stores both modes.
     */
    public void setImageMode(int modeX, int modeY)
    {
    }

    public int getReferences(Object3D[] references)
    {
        return fill(references, new Object3D[] { image }, 0);
    }
}
