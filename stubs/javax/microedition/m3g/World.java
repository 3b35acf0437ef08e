/* Stand-in for the handset's M3G (JSR-184) implementation: no renderer, only what the game calls. */
package javax.microedition.m3g;

public class World extends Group
{
    Background background;
    Camera activeCamera;

    public void setBackground(Background background)
    {
        this.background = background;
    }

    /**
     * Accepts null; M3G throws.
     */
    public void setActiveCamera(Camera camera)
    {
        activeCamera = camera;
    }

    public int getReferences(Object3D[] references)
    {
        int count = super.getReferences(references);
        return fill(references, new Object3D[] { background }, count);
    }
}
