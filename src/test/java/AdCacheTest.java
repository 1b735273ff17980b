/*
 * Checks the cache's table of contents in store AdCacheTOC while the ad server is down, so no
 * fetched ad fills it first. saveToc stores nothing while its revision argument is null.
 * readTocInfo returns language, then menu size, then revision. An empty record 3 makes the cache
 * incomplete again. saveAdEntry appends entries to record 5, separated by spaces, each as
 * name=value@time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The cache's records, with no ads fetched: the program starts while the ad server is down. */
@Emulator.ServerDown
public class AdCacheTest extends Program {
    @Test
    public void theTableOfContentsHoldsLanguageMenuSizeAndRevisionAndTheHistoryTimesEachEntry() throws Exception {
        // Nothing is saved yet, so there is no table and the cache counts as incomplete.
        assertNull(AdCache.readTocInfo());
        assertFalse(AdCache.isCacheComplete());
        AdCache.saveAdEntry('a', "0");
        // With a null second argument saveToc returns false and keeps no table.
        assertFalse(AdCache.saveToc("en", null, "3"));
        assertNull(AdCache.readTocInfo());

        assertTrue(AdCache.saveToc("en", "r7", "3"));
        // readTocInfo reorders the arguments: first, third, then second.
        assertArrayEquals(new String[] { "en", "3", "r7" }, AdCache.readTocInfo());
        assertTrue(AdCache.isCacheComplete());
        final RecordStore store = RecordStore.openRecordStore("AdCacheTOC", false);
        // An empty record 3 reads back as a null revision and makes the cache incomplete.
        AdCache.writeString(store, 3, "");
        store.closeRecordStore();
        assertFalse(AdCache.isCacheComplete());
        assertArrayEquals(new String[] { "en", "3", null }, AdCache.readTocInfo());

        // the entry made while there was no table was dropped
        final long before = System.currentTimeMillis();
        AdCache.saveAdEntry('a', "0");
        // A null value adds no entry, so only the a and v entries remain.
        AdCache.saveAdEntry('c', null);
        AdCache.saveAdEntry('v', "12");
        final String[] entries = new String(record("AdCacheTOC", 5)).split(" ");
        assertEquals(2, entries.length);
        assertTrue(entries[0].startsWith("a=0@"));
        // substring(4) skips "a=0@" to parse the millisecond time stamped after the @.
        assertTrue(Long.parseLong(entries[0].substring(4)) >= before);
        assertTrue(entries[1].startsWith("v=12@"));
    }
}
