/*
 * Checks the "More ads" command, which is built from the options menu. Choosing it loads its url
 * with the label as title and a gauge above the shown ad. The ad then comes back alone, and the
 * commit time is newer.
 */
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.ImageItem;

import org.junit.Test;

public class AdMenuTest extends Program {
    @Test
    public void theMenuEntryOfTheOptionsIsACommandOnTheAdFormThatLoadsItsUrl() throws Exception {
        final AppContext form = adShown();
        final long committed = Long.parseLong(new String(record("AdCacheTOC", 6)));
        // The pause lets the next commit time exceed the one just read.
        Thread.sleep(5);

        final CountDownLatch held = Emulator.holdAds();
        Emulator.choose("More ads");
        // There are two items: the gauge inserted at index 0, above the ad image.
        Emulator.waitFor(() -> form.size() == 2 && form.get(0) instanceof Gauge && "More ads".equals(form.getTitle()));
        held.countDown();
        Emulator.waitFor(() -> form.size() == 1);
        assertTrue(form.get(0) instanceof ImageItem);
        // Only a later commit can raise record 6 above the earlier value.
        Emulator.waitFor(() -> Long.parseLong(new String(record("AdCacheTOC", 6))) > committed);
    }
}
