/* Stand-in for the handset's M3G (JSR-184) implementation: no renderer, only what the game calls. */
package javax.microedition.m3g;

public class Appearance extends Object3D
{
    Texture2D[] textures = new Texture2D[0];

    public int getReferences(Object3D[] references)
    {
        return fill(references, textures, 0);
    }
}
