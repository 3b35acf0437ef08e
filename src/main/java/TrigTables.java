/**
 * Precomputes sine and cosine for each whole degree from 0 to 359, as floats and as fixed-point
 * ints scaled by 4096 and truncated toward zero; e.g. sinFixed[30] is 2048 and cosFixed[180] is
 * -4096.
 */
public final class TrigTables {

    static final float[] sinTable = new float[360];
    static final float[] cosTable = new float[360];
    static final int[] sinFixed = new int[360];
    static final int[] cosFixed = new int[360];

    static {
      for ( int n = 0; n < 360; n ++ )
      {
       sinTable[n] = (float)Math.sin(Math.toRadians(n));
       cosTable[n] = (float)Math.cos(Math.toRadians(n));
       sinFixed[n] = (int)( sinTable[n] * 4096 );
       cosFixed[n] = (int)( cosTable[n] * 4096 );
      }
    }

}
