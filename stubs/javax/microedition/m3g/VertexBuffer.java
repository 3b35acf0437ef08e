/* Stand-in for the handset's M3G (JSR-184) implementation: no renderer, only what the game calls. */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D
{
    int defaultColor = 0xffffffff;

    public void setDefaultColor(int argb)
    {
        defaultColor = argb;
    }
}
