/*
 * Checks how cached ads are shown. Each start or exit run picks only the ads of its own kind,
 * counts down record 4 of the ad shown and takes the next id of record 2 as transactionId. Once
 * the ads are used up or expired, loadCachedAds returns false and drops every AdCache store except
 * the table, so runExit quits at once.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ImageItem;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.junit.Test;

public class AdShowTest extends Program {
    @Test
    public void eachShowingCountsDownAndTakesTheNextTransactionIdUntilNoAdIsLeft() throws Exception {
        final AppContext start = adShown();
        // The first start showing takes the first id of AdCache2's list "st-welcome1,st-welcome2".
        assertEquals("st-welcome1", start.transactionId);
        assertEquals(150, ((ImageItem) start.get(0)).getImage().getWidth());
        menu();
        // One showing so far leaves AdCache2's remaining count at 1.
        assertEquals("1", new String(record("AdCache2", 4)));

        // exit ads leave the start ad out, and the other way round
        assertArrayEquals(new byte[] { 1 }, show(false).ids);
        assertEquals("1", new String(record("AdCache1", 4)));
        // The second start showing takes the next id and leaves AdCache2 with 0.
        final Shown again = show(true);
        assertArrayEquals(new byte[] { 2 }, again.ids);
        assertEquals("st-welcome2", again.context.transactionId);
        assertEquals("0", new String(record("AdCache2", 4)));

        // used up, or expired: nothing is left to show, and the cached ads are dropped
        final RecordStore exitAd = RecordStore.openRecordStore("AdCache1", false);
        // Setting placement 3 to "mx" and expiry 5 to "1" takes the exit ad out of use, as
        // AdCache2 already is.
        AdCache.writeString(exitAd, 3, "mx");
        AdCache.writeString(exitAd, 5, "1");
        exitAd.closeRecordStore();
        final AppContext none = context();
        assertFalse(new AdCache(none).loadCachedAds(none, true));
        for (final String store : RecordStore.listRecordStores()) {
            assertFalse(store.startsWith("AdCache") && !store.equals("AdCacheTOC"));
        }
        // so at exit the MIDlet quits at once
        none.runExit();
        Emulator.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof WRAPPER));
    }

    /**
     * Pairs a context with the ad numbers it was given to show.
     */
    private static final class Shown {
        AppContext context;
        byte[] ids;
    }

    private static Shown show(final boolean startAds) throws Exception {
        final Shown shown = new Shown();
        shown.context = context();
        assertTrue(new AdCache(shown.context).loadCachedAds(shown.context, startAds));
        // adIds is private to AppContext, so it is read by reflection.
        shown.ids = (byte[]) Emulator.field(shown.context, "adIds");
        return shown;
    }

    /**
     * The context is tied to the running MIDlet and becomes current only once ads are set.
     */
    private static AppContext context() {
        final AppContext context = new AppContext(AlienPatrolMidlet.instance);
        context.setMidlet((WRAPPER) AlienPatrolMidlet.instance);
        return context;
    }
}
