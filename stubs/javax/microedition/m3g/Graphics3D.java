/* Stand-in for the handset's M3G (JSR-184) implementation: no renderer, only what the game calls. */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/** Renders no geometry: render fills the viewport with the World's background colour. */
public class Graphics3D
{
    private static Graphics3D instance;
    private Graphics target;
    private int x, y, width, height;

    public static Graphics3D getInstance()
    {
        if (instance == null)
            instance = new Graphics3D();
        return instance;
    }

    public void bindTarget(Object target)
    {
        this.target = (Graphics) target;
    }

    public void setViewport(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void render(World world)
    {
        if (world.background != null)
        {
            target.setColor(world.background.color & 0xffffff);
            target.fillRect(x, y, width, height);
        }
    }

    public void releaseTarget()
    {
        target = null;
    }
}
