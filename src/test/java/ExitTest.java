/*
 * Walks the EXIT entry of the menu. FIRE must write the sound and vibra flags to AP_STATE, show
 * the goodbye ad and log it in AdCache1, and loadSettings must later read the stored flags back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends Program {
    @Test
    public void exitSavesTheSettingsShowsTheExitAdAndQuitsAndTheNextStartReadsThem() throws Exception {
        final MainCanvas canvas = menu();
        final AlienPatrolMidlet midlet = AlienPatrolMidlet.instance;
        AlienPatrolMidlet.soundOn = false;
        // LEFT from NEW GAME wraps round to EXIT.
        Emulator.press(canvas.getKeyCode(Canvas.LEFT));
        Emulator.waitFor(() -> canvas.controller.flashTicks == 0);
        Emulator.press(FIRE);
        assertEquals(0, record("AP_STATE", 1)[0]);
        assertEquals(1, record("AP_STATE", 1)[1]);

        final AppContext ads = adShown();
        assertEquals("en-goodbye1", ads.transactionId);
        assertEquals("1", new String(record("AdCache1", 4)));
        Emulator.choose("OK");
        Emulator.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof WRAPPER));

        // Set opposite to the saved value, so the assertion below passes only if loadSettings
        // overwrites it from the store.
        AlienPatrolMidlet.soundOn = true;
        midlet.loadSettings();
        assertFalse(AlienPatrolMidlet.soundOn);
        assertTrue(AlienPatrolMidlet.vibraOn);
    }
}
