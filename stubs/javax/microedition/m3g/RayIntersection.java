/* Stand-in for the handset's M3G (JSR-184) implementation: no renderer, only what the game calls. */
package javax.microedition.m3g;

/** Filled by Group.pick, which finds nothing in the placeholder scene. */
public class RayIntersection
{
    public float getDistance()
    {
        return 0;
    }

    /**
     * Always null, unlike M3G.
     */
    public Node getIntersected()
    {
        return null;
    }

    public float getNormalX()
    {
        return 0;
    }

    public float getNormalZ()
    {
        return 0;
    }
}
