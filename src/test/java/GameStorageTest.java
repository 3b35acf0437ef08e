/*
 * Checks GameStorage against the RMS of one phone shared by the whole class. The phone's game is
 * stopped at once, so only its record store is used. Records persist from test to test, and a test
 * that needs a first load deletes its stores first.
 */
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** GameStorage against the phone's RMS. */
public class GameStorageTest
{
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception
    {
        phone = new Phone();
        // The game is stopped straight away; the tests use only the phone's record store.
        phone.stop();
    }

    @AfterClass
    public static void stop()
    {
        phone.stop();
    }

    @Test
    public void settingsAreOnlySavedOnceLoadHasCreatedTheirRecords() throws Exception
    {
        // With the Settings store gone, saveSettings is refused until loadSettings has created the
        // records. After the load, the language set earlier still reads 4, and vibration reads 12.
        RecordStore.deleteRecordStore("Settings");
        GameStorage fresh = new GameStorage();
        fresh.setLanguage(4);
        assertFalse(fresh.saveSettings());
        assertTrue(fresh.loadSettings());
        assertEquals(4, fresh.getLanguage());
        assertEquals(12, fresh.getVibration());
        assertTrue(fresh.saveSettings());
    }

    @Test
    public void settingsAndAllEighteenRecordsReadBackInTheirSlots() throws Exception
    {
        GameStorage storage = new GameStorage();
        storage.load();
        storage.setLanguage(6);
        storage.setVibration(13);
        storage.setFlags(new int[] { 5, 3, 1 });
        for (int n = 0; n < 18; n++)
        {
            // n / 6 and n % 6 spread 0..17 over three rows of six; for example n = 7 gives [1][1],
            // which gets an empty name. Scores run 7, 1007, up to 17007 at [2][5].
            storage.getNames()[n / 6][n % 6] = n == 7 ? "" : "P" + n;
            storage.getScores()[n / 6][n % 6] = 1000 * n + 7;
        }
        assertTrue(storage.saveSettings());
        assertTrue(storage.saveRecords());

        // A second instance reads everything back from the store rather than from the first one's
        // arrays.
        GameStorage again = new GameStorage();
        again.load();
        assertEquals(6, again.getLanguage());
        assertEquals(13, again.getVibration());
        assertArrayEquals(new int[] { 5, 3, 1 }, again.getFlags());
        for (int n = 0; n < 18; n++)
        {
            assertEquals(n == 7 ? "" : "P" + n, again.getNames()[n / 6][n % 6]);
            assertEquals(1000 * n + 7, again.getScores()[n / 6][n % 6]);
        }
    }

    @Test
    public void aFirstLoadWritesTheDefaultRecords() throws Exception
    {
        RecordStore.deleteRecordStore("Names");
        RecordStore.deleteRecordStore("Scores");
        assertTrue(new GameStorage().loadRecords());
        GameStorage again = new GameStorage();
        // The score is set to 1 before loadRecords, so reading 300000 afterwards shows that the
        // stored default replaced it.
        again.getScores()[0][0] = 1;
        assertTrue(again.loadRecords());
        assertEquals("W900", again.getNames()[1][5]);
        assertEquals(300000, again.getScores()[0][0]);
        assertEquals(0, again.getScores()[2][3]);
    }
}
