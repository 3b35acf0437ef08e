/*
 * Checks that each of the eight languages has text for every entry the game shows, and that
 * out-of-range indexes are refused.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LanguageStringsTest
{
    private final LanguageStrings strings = new LanguageStrings();

    @Test
    public void everyLanguageFileHoldsTheEntriesTheGameShows()
    {
        assertEquals(8, strings.languageCount);
        for (int lang = 0; lang < strings.languageCount; lang++)
        {
            strings.selectLanguage(lang);
            // String indexes the game displays; each one must be non-empty in every language.
            int[] used = { 0, 1, 2, 70, 4, 5, 6, 7, 8, 9, 64, 12, 13, 88, 20, 17, 18, 22, 23, 27, 32, 45, 46, 56, 62, 71, 72, 74, 79, 86, 89 };
            for (int i = 0; i < used.length; i++)
                assertTrue("language " + lang + " entry " + used[i], strings.getString(used[i]).length() > 0);
        }
    }

    @Test
    public void indexesOutsideTheTablesAreRefused()
    {
        assertNull(strings.getString(-1));
        assertNull(strings.getString(90));
        assertEquals("Loading", strings.getString(89));
        // Refused selections return -1 and leave the current index at 0. Selecting 7 succeeds, and
        // nextLanguage from 7 wraps back to 0.
        assertEquals(-1, strings.selectLanguage(8));
        assertEquals(-1, strings.selectLanguage(-1));
        assertEquals(0, strings.getCurrentIndex());
        assertEquals(0, strings.selectLanguage(7));
        strings.nextLanguage();
        assertEquals(0, strings.getCurrentIndex());
    }
}
