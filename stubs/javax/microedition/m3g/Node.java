/* Stand-in for the handset's M3G (JSR-184) implementation: no renderer, only what the game calls. */
package javax.microedition.m3g;

public abstract class Node extends Transformable
{
    boolean rendering = true;
    boolean picking = true;
    int scope = -1;
    Node parent;

    void copied()
    {
        super.copied();
        parent = null;
    }

    public void setRenderingEnable(boolean enable)
    {
        rendering = enable;
    }

    public void setPickingEnable(boolean enable)
    {
        picking = enable;
    }

    public void setScope(int scope)
    {
        this.scope = scope;
    }
}
