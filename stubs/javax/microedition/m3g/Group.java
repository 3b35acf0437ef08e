/* Stand-in for the handset's M3G (JSR-184) implementation: no renderer, only what the game calls. */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node
{
    Vector children = new Vector();

    void copied()
    {
        super.copied();
        Vector originals = children;
        children = new Vector();
        for (int i = 0; i < originals.size(); i++)
            addChild((Node) ((Node) originals.elementAt(i)).duplicate());
    }

    public void addChild(Node child)
    {
        child.parent = this;
        children.addElement(child);
    }

    public void removeChild(Node child)
    {
        if (child != null && children.removeElement(child))
            child.parent = null;
    }

    public int getReferences(Object3D[] references)
    {
        Object3D[] kids = new Object3D[children.size()];
        children.copyInto(kids);
        return fill(references, kids, 0);
    }

    /** The placeholder scene holds no triangles, so no ray ever hits one. */
    public boolean pick(int scope, float ox, float oy, float oz, float dx, float dy, float dz, RayIntersection ri)
    {
        return false;
    }
}
