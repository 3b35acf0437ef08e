/* Stand-in for the handset's M3G (JSR-184) implementation: no renderer, only what the game calls. */
package javax.microedition.m3g;

public class CompositingMode extends Object3D
{
    public static final int MODULATE = 66;
    public static final int REPLACE = 68;

    /**
     * Stores nothing, unlike M3G.
     */
    public void setDepthTestEnable(boolean enable)
    {
    }

    public void setDepthWriteEnable(boolean enable)
    {
    }

    public void setBlending(int mode)
    {
    }
}
