/* Stand-in for the handset's M3G (JSR-184) implementation: no renderer, only what the game calls. */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D
{
    float[] translation = new float[3];
    float[] scale = { 1, 1, 1 };
    /** Orientation as a unit quaternion x, y, z, w. */
    float[] orientation = { 0, 0, 0, 1 };

    void copied()
    {
        translation = (float[]) translation.clone();
        scale = (float[]) scale.clone();
        orientation = (float[]) orientation.clone();
    }

    public void setTranslation(float x, float y, float z)
    {
        translation[0] = x;
        translation[1] = y;
        translation[2] = z;
    }

    public void translate(float x, float y, float z)
    {
        setTranslation(translation[0] + x, translation[1] + y, translation[2] + z);
    }

    public void getTranslation(float[] xyz)
    {
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    public void scale(float sx, float sy, float sz)
    {
        scale[0] *= sx;
        scale[1] *= sy;
        scale[2] *= sz;
    }

    public void setOrientation(float angle, float ax, float ay, float az)
    {
        orientation = quaternion(angle, ax, ay, az);
    }

    public void postRotate(float angle, float ax, float ay, float az)
    {
        float[] q = orientation;
        float[] r = quaternion(angle, ax, ay, az);
        orientation = new float[] {
            q[3] * r[0] + q[0] * r[3] + q[1] * r[2] - q[2] * r[1],
            q[3] * r[1] - q[0] * r[2] + q[1] * r[3] + q[2] * r[0],
            q[3] * r[2] + q[0] * r[1] - q[1] * r[0] + q[2] * r[3],
            q[3] * r[3] - q[0] * r[0] - q[1] * r[1] - q[2] * r[2]
        };
    }

    private static float[] quaternion(float angle, float ax, float ay, float az)
    {
        float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // An axis of zero length gives the identity orientation here even when the angle is
        // nonzero, whereas JSR-184 throws IllegalArgumentException in that case.
        if (angle == 0 || length == 0)
            return new float[] { 0, 0, 0, 1 };
        float half = (float) Math.toRadians(angle) / 2;
        float s = (float) Math.sin(half) / length;
        return new float[] { ax * s, ay * s, az * s, (float) Math.cos(half) };
    }
}
