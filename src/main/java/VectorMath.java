/**
 * Dot product, length and normalisation for three-component float vectors; normalize returns a new
 * array, e.g. (3,0,4) has length 5 and becomes (0.6,0,0.8).
 */
public final class VectorMath {

  public static final float dot( float[] v1, float[] v2 )
  {
  return (v1[0] * v2[0] + v1[1]*v2[1] + v1[2]*v2[2]);
  }

  public static final float length ( float[] v1 )
  {
  return (float) Math.sqrt(v1[0]*v1[0]+v1[1]*v1[1]+v1[2]*v1[2]);
  }

  public static final float[] normalize( float[] v1 )
  {
   float length = VectorMath.length( v1 );
   float[] retVal = { v1[0]/length, v1[1]/length, v1[2]/length };
   return retVal;
  }

}
