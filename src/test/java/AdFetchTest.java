/*
 * With the server up, checks what a fetch stores: records 4 and 6 to 11 of the table, and each
 * ad's own store. It then runs runStart again. While the answer is held, its gauge and "Loading"
 * title show, and afterwards an image replaces them. Record 6 of the table may not go back after
 * this second commit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.ImageItem;

import org.junit.Test;

public class AdFetchTest extends Program {
    @Test
    public void theRequestShowsProgressAndCachesTheOptionsAndEveryAdOfTheResponse() throws Exception {
        menu();
        // Record 4 lists the cached ad numbers as bytes, matching the stores AdCache1 and
        // AdCache2.
        assertArrayEquals(new byte[] { 1, 2 }, record("AdCacheTOC", 4));
        assertEquals("60", new String(record("AdCacheTOC", 7)));
        assertEquals("1", new String(record("AdCacheTOC", 8)));
        assertEquals("5", new String(record("AdCacheTOC", 9)));
        // Record 11 holds the menu that addMenuCommands reads, a UTF url followed by a UTF label.
        final DataInputStream menu = new DataInputStream(new ByteArrayInputStream(record("AdCacheTOC", 11)));
        assertTrue(menu.readUTF().endsWith("/ads"));
        assertEquals("More ads", menu.readUTF());
        assertEquals("en", new String(record("AdCache1", 3)));
        assertEquals("2", new String(record("AdCache1", 4)));
        assertEquals("image/png", new String(record("AdCache1", 6)));
        // The stored ad data begins with the 'A' of the header bytes, and the test expects its
        // last byte to be zero.
        final byte[] ad = record("AdCache1", 7);
        assertEquals('A', ad[0]);
        assertEquals(0, ad[ad.length - 1]);
        assertEquals("st-welcome1,st-welcome2", new String(record("AdCache2", 2)));

        final CountDownLatch held = Emulator.holdAds();
        // The time is read before the second fetch, so the commit after it can be compared.
        final long committed = Long.parseLong(new String(record("AdCacheTOC", 6)));
        final AppContext context = new AppContext(AlienPatrolMidlet.instance);
        context.setMidlet((WRAPPER) AlienPatrolMidlet.instance);
        context.runStart();
        // The held answer keeps the title set by load and the gauge on screen.
        Emulator.waitFor(() -> context.size() == 1 && context.get(0) instanceof Gauge && "Loading".equals(context.getTitle()));
        held.countDown();
        Emulator.waitFor(() -> context.size() == 1 && context.get(0) instanceof ImageItem);
        assertTrue(Long.parseLong(new String(record("AdCacheTOC", 6))) >= committed);
    }
}
