/* Stand-in for the handset's M3G (JSR-184) implementation: no renderer, only what the game calls. */
package javax.microedition.m3g;

public class Mesh extends Node
{
    VertexBuffer vertexBuffer;
    Appearance[] appearances = new Appearance[0];

    public VertexBuffer getVertexBuffer()
    {
        return vertexBuffer;
    }

    public int getReferences(Object3D[] references)
    {
        int count = fill(references, new Object3D[] { vertexBuffer }, 0);
        return fill(references, appearances, count);
    }
}
