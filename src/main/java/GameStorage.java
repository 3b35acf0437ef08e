/*
 * Persists settings, names and scores in three record stores, with default values held in fields
 * until loaded. load reads settings and then records. When a store is empty it is filled from the
 * current fields, so the first run writes the defaults. Each value is stored as UTF-8 text in a
 * fixed record number, and the save methods only rewrite those records when the store already has
 * some. Every method returns false on any exception instead of throwing.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameStorage implements Runnable{

  private String serverName = "";
  private String playerName = "";
  private int language = 0;
  private int vibration = 12;
  private int speed = 14;
  /**
   * Three ints kept as Settings records 4 to 6.
   */
  private int[] flags = { 0, -1, -1 };
  /**
   * Three tables of six names, stored flat as Names records 1 to 18; index n maps to table n/6,
   * slot n%6.
   */
  private String[][] names = { { "W900","W900","W900","W900","W900","W900" },{ "W900","W900","W900","W900","W900","W900" }, { "W900","W900","W900","W900","W900","W900" } };
  /**
   * Same layout as names, in the Scores store.
   */
  private int[][] scores = { {300000,300000,300000,300000,300000,300000},{300000,300000,300000,300000,300000,300000},{0,0,0,0,0,0} };

  public GameStorage()
  {
  }

 public final void load()
 {
  loadSettings();
  loadRecords();
 }

  public final void run()
  {

  }

  public final boolean loadRecords()
  {
   try
   {
    RecordStore names_recordStore = RecordStore.openRecordStore("Names", true);
    if ( names_recordStore.getNumRecords() == 0 )
    {
     // A new store numbers records from 1, so element n goes to record n+1, e.g. n=7 is table 1,
     // slot 1, record 8.
     for ( int n = 0; n < 18; n ++ )
    {
     byte[] data = new StringBuffer().append(names[n/6][n%6]).append("").toString().getBytes("UTF-8");
    names_recordStore.addRecord(data, 0, data.length);
    }
    }
    else
    {
     for ( int n = 0; n < 18; n ++ )
     {
      byte[] data = names_recordStore.getRecord(n+1);
      // A record stored with no data comes back null and is read as an empty name.
      String raw = data == null ? "" : new String( data,"UTF-8");
     names[n/6][n%6] = raw;
     }
    }
     names_recordStore.closeRecordStore();
    RecordStore scores_recordStore = RecordStore.openRecordStore("Scores", true);
    if ( scores_recordStore.getNumRecords() == 0 )
    {
     for ( int n = 0; n < 18; n ++ )
    {
     byte[] data = new StringBuffer().append(scores[n/6][n%6]).append("").toString().getBytes("UTF-8");
    scores_recordStore.addRecord(data, 0, data.length);
    }
    }
    else
    {
     for ( int n = 0; n < 18; n ++ )
     {
      // No null check here, so each record must hold decimal text; a parse failure returns false
      // with earlier entries already replaced.
      String raw = new String( scores_recordStore.getRecord(n+1),"UTF-8");
     scores[n/6][n%6] = Integer.parseInt( raw );
     }
    }
     scores_recordStore.closeRecordStore();
   }
   catch (Exception e)
   {
    return false;
   }
    return true;
  }

  public final int[][] getScores()
    {
     return scores;
    }

  public final String[][] getNames()
    {
     return names;
    }

  public final boolean saveRecords()
  {
   try
   {
    RecordStore names_recordStore = RecordStore.openRecordStore("Names", true);
    // Only overwrites existing records; on an empty store nothing is written, so loadRecords must
    // have created the 18 records first.
    if ( names_recordStore.getNumRecords()  != 0 )
    {
    for ( int n = 0; n < 18; n ++ )
    {
       byte[] data = names[n/6][n%6].getBytes( "UTF-8" );
       names_recordStore.setRecord(n+1, data, 0, data.length);
       }
    }
     names_recordStore.closeRecordStore();
    RecordStore scores_recordStore = RecordStore.openRecordStore("Scores", true);
    if ( scores_recordStore.getNumRecords()  != 0 )
    {
    for ( int n = 0; n < 18; n ++ )
    {
       byte[] data = new StringBuffer().append(scores[n/6][n%6]).append("").toString().getBytes( "UTF-8" );
       scores_recordStore.setRecord(n+1, data, 0, data.length);
       }
    }
     scores_recordStore.closeRecordStore();
   }
   catch (Exception e)
   {
    return false;
   }
   return true;
  }

   /**
    * Eight records in fixed order: language, speed, vibration, the three flags, player name,
    * server name.
    */
   public final boolean loadSettings()
  {
   try
   {
    RecordStore recordStore = RecordStore.openRecordStore("Settings", true);
    if ( recordStore.getNumRecords() == 0 )
    {
     byte[] data = new StringBuffer().append("").append(language).toString().getBytes("UTF-8");
    recordStore.addRecord(data, 0, data.length);
    data = new StringBuffer().append("").append( speed ).toString().getBytes("UTF-8");
    recordStore.addRecord(data, 0, data.length);
    data = new StringBuffer().append("").append( vibration ).toString().getBytes("UTF-8");
    recordStore.addRecord(data, 0, data.length);
    data = new StringBuffer().append("").append(flags[0]).toString().getBytes("UTF-8");
    recordStore.addRecord(data, 0, data.length);
    data = new StringBuffer().append("").append(flags[1]).toString().getBytes("UTF-8");
    recordStore.addRecord(data, 0, data.length);
    data = new StringBuffer().append("").append(flags[2]).toString().getBytes("UTF-8");
    recordStore.addRecord(data, 0, data.length);
    byte[] raw = playerName.getBytes("UTF-8");
    recordStore.addRecord(raw, 0, raw.length);
    raw = serverName.getBytes("UTF-8");
    recordStore.addRecord(raw, 0, raw.length);
    }
    else
    {
     // A record that is not a number throws, so the method returns false with the fields read so
     // far already updated.
     language = Integer.parseInt( new String( recordStore.getRecord(1),"UTF-8") );
  speed = Integer.parseInt( new String( recordStore.getRecord(2),"UTF-8") );
  vibration = Integer.parseInt( new String( recordStore.getRecord(3),"UTF-8") );
  flags[0] = Integer.parseInt( new String( recordStore.getRecord(4),"UTF-8") );
  flags[1] = Integer.parseInt( new String( recordStore.getRecord(5),"UTF-8") );
  flags[2] = Integer.parseInt( new String( recordStore.getRecord(6),"UTF-8") );
  playerName = new String(recordStore.getRecord(7),"UTF-8");
  serverName = new String(recordStore.getRecord(8),"UTF-8");
    }
     recordStore.closeRecordStore();
    return true;
   }
   catch (RecordStoreFullException e)
   {
    return false;
   }
   catch (RecordStoreNotFoundException e)
   {
    return false;
   }
   catch (RecordStoreException e)
   {
    return false;
   }
   catch (Exception e)
   {
    return false;
   }
  }

  public final int getLanguage()
    {
     return language;
    }

  public final int getVibration()
    {
     return vibration;
    }

  /**
   * Returns the live array, so changes by the caller change what saveSettings writes.
   */
  public final int[] getFlags()
    {
     return flags;
    }

   public final void setLanguage( int lang )
    {
     language = lang;
    }

  public final void setVibration( int vib )
    {
     vibration = vib;
    }

 /**
  * Keeps the given array itself; saveSettings needs at least three elements.
  */
 public final void setFlags( int[] f )
    {
     flags = f;
    }
   /**
    * Returns false without writing when the store is empty, so loadSettings must have created the
    * eight records; otherwise it rewrites them in the order loadSettings reads them.
    */
   public final boolean saveSettings()
  {
   try
   {
    RecordStore recordStore = RecordStore.openRecordStore("Settings", true);
    if ( recordStore.getNumRecords() == 0 )
    {
     recordStore.closeRecordStore();
     return false;
    }
    else
    {
    byte[] data = new StringBuffer().append("").append(language).toString().getBytes("UTF-8");
    recordStore.setRecord(1, data, 0, data.length);
    data = new StringBuffer().append("").append( speed ).toString().getBytes("UTF-8");
    recordStore.setRecord(2, data, 0, data.length);
    data = new StringBuffer().append("").append( vibration ).toString().getBytes("UTF-8");
    recordStore.setRecord(3, data, 0, data.length);
    data = new StringBuffer().append("").append(flags[0]).toString().getBytes("UTF-8");
    recordStore.setRecord(4, data, 0, data.length);
    data = new StringBuffer().append("").append(flags[1]).toString().getBytes("UTF-8");
    recordStore.setRecord(5, data, 0, data.length);
    data = new StringBuffer().append("").append(flags[2]).toString().getBytes("UTF-8");
    recordStore.setRecord(6, data, 0, data.length);
    byte[] raw = playerName.getBytes("UTF-8");
    recordStore.setRecord(7, raw, 0, raw.length );
    raw = serverName.getBytes("UTF-8");
    recordStore.setRecord(8, raw, 0, raw.length );
    }
    recordStore.closeRecordStore();
   }
   catch (RecordStoreFullException e)
   {
    return false;
   }
   catch (RecordStoreNotFoundException e)
   {
    return false;
   }
   catch (RecordStoreException e)
   {
    return false;
   }
   catch (Exception e)
   {
    return false;
   }
   return true;
  }





}
