/**
 * Holds the interface text for eight languages, each read at construction from a '$'-separated
 * resource of 90 strings, and returns strings of the current language by ID. nextLanguage goes
 * back to 0 after the last language. selectLanguage returns the previous index, or -1 and no
 * change for an out-of-range index. getString returns null for IDs outside 0 to 89.
 */
public final class LanguageStrings {

    public int languageCount;
    private String[][] strings;
    private int currentIndex = 0;

    public LanguageStrings()
     {
      String[] fileNames = {"lang_eng.dat","lang_de.dat","lang_es.dat","lang_fr.dat","lang_it.dat","lang_sc.dat","lang_hk.dat","lang_tw.dat"};
      loadLanguages( fileNames );
     }

    public final void loadLanguages( String[] pathList )
    {
     languageCount = pathList.length;
     strings = new String[pathList.length][90];
     for ( int n = 0; n < pathList.length; n ++ )
       strings[n] = ResourceLoader.readStrings( new StringBuffer().append("/").append(pathList[n]).toString(),"UTF-8",90);

    }

    public final int getCurrentIndex()
    {
     return currentIndex;
    }

    public final void nextLanguage()
    {
     currentIndex ++;
     if ( currentIndex >= languageCount )
       currentIndex = 0;
    }

    public final int selectLanguage( int index )
     {
      int retVal = -1;
      if ( index >= 0 && index < languageCount )
      {
       retVal = currentIndex;
       currentIndex = index;
      }
      return retVal;
     }

    public final String getString( int id )
    {
     String retVal = null;
     if ( id >= 0 && id < 90 )
       {
        retVal = strings[currentIndex][id];
       }
     return retVal;
    }

}
