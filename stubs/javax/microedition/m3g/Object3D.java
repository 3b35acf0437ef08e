/* Stand-in for the handset's M3G (JSR-184) implementation: no renderer, only what the game calls. */
package javax.microedition.m3g;

public abstract class Object3D implements Cloneable
{
    int userID;

    public final int getUserID()
    {
        return userID;
    }

    /**
     * Counts no animation tracks, unlike M3G.
     */
    public int getReferences(Object3D[] references)
    {
        return 0;
    }

    public final Object3D find(int id)
    {
        if (userID == id)
            return this;
        Object3D[] refs = new Object3D[getReferences(null)];
        getReferences(refs);
        for (int i = 0; i < refs.length; i++)
        {
            Object3D found = refs[i].find(id);
            if (found != null)
                return found;
        }
        return null;
    }

    public final Object3D duplicate()
    {
        try
        {
            Object3D copy = (Object3D) clone();
            copy.copied();
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new Error(e.toString());
        }
    }

    /** Gives a fresh copy the state that it must not share with the original. */
    void copied()
    {
    }

    static int fill(Object3D[] references, Object3D[] from, int count)
    {
        for (int i = 0; i < from.length; i++)
        {
            if (from[i] != null)
            {
                // Short array: no IllegalArgumentException, unlike M3G.
                if (references != null)
                    references[count] = from[i];
                count++;
            }
        }
        return count;
    }
}
