/* Stand-in for the handset's M3G (JSR-184) implementation: no renderer, only what the game calls. */
package javax.microedition.m3g;

public class Texture2D extends Transformable
{
    Image2D image;

    public void setImage(Image2D image)
    {
        this.image = image;
    }

    public int getReferences(Object3D[] references)
    {
        return fill(references, new Object3D[] { image }, 0);
    }
}
