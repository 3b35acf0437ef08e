/*
 * Reads resources bundled with the application as raw bytes, as text in the default encoding, or
 * as a list of strings split on '$'. Each method returns null instead of throwing when the
 * resource is missing or a read fails.
 */
import java.io.InputStream;

public final class ResourceLoader {



    public static final String readText( String resourceName )
    {

        try {
        return new String( ResourceLoader.readBytes(resourceName) );
        }
        catch (Exception e)
        {
          return null;
        }
    }
    public static final byte[] readBytes( String resourceName )
    {

        try
        {
          InputStream is = ResourceLoader.class.getResourceAsStream(resourceName);
        int b;

            // Bytes are copied one at a time into a 153,600-byte buffer, then trimmed to the
            // number read.
            byte[] retVal = new byte[ 1024*150 ];
            int counter = 0;
      while ((b = is.read()) != -1) {
                  retVal[counter] = (byte)b;
                  counter++;
              }
      is.close();
            byte[] retVal2 = new byte[ counter ];
            for ( int n = 0; n < counter; n ++ )
              retVal2[n] = retVal[n];

          return retVal2;
        }
        catch (Exception e)
        {
         return null;
        }
    }

    /**
     * Skips the first character, then takes count pieces, each ending at a '$'; e.g. "$Yes$No$"
     * with count 2 gives "Yes" and "No". If fewer '$' remain, substring throws and null is
     * returned.
     */
    public static final String [] readStrings( String resourceName, String enc, int count )
    {

        try
        {

            String body = new String( readBytes(resourceName), enc );
            String[] lines = new String[count];
            int start = 1;

      int nextIndex = 0;

     for ( int n = 0; n < count; n ++ )
     {
        nextIndex = body.indexOf('$', start);
      lines[n] = body.substring( start, nextIndex );
      start = nextIndex+1;
     }

        return lines;
        }
        catch (Exception e)
        {
         e.printStackTrace();
      return null;
        }
    }

}
