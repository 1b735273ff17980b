/*
 * Starts the program with the ad server down and checks the failure paths. The error form's Retry
 * shows a progress gauge, then the first ad once the server answers. handleResponse rejects a
 * non-200 code and a body without the header bytes. An AdCache given a SecurityException ends the
 * MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

@Emulator.ServerDown
public class AdErrorTest extends Program {
    @Test
    public void aFailedRequestShowsTheErrorFormWhoseRetryLoadsAgainAndASecurityErrorExits() throws Exception {
        // The error form is an AppContext titled with Labels.errorTitle, and waitFor polls until
        // it is current.
        final AppContext form = Emulator.waitFor(() -> Emulator.current() instanceof AppContext
                && Labels.errorTitle.equals(Emulator.current().getTitle()) ? (AppContext) Emulator.current() : null);
        assertEquals(Labels.errorText, ((StringItem) form.get(0)).getText());

        Emulator.startServer();
        // Holding the answer keeps the request open, so the gauge can be seen alone on the form.
        final CountDownLatch held = Emulator.holdAds();
        Emulator.choose("Retry");
        Emulator.waitFor(() -> form.size() == 1 && form.get(0) instanceof Gauge);
        held.countDown();
        // Counting down releases the response, and the ad image then replaces the gauge.
        Emulator.waitFor(() -> form.size() == 1 && form.get(0) instanceof ImageItem);
        menu();

        // answers that are no ad response fail the request
        assertThrows(RuntimeException.class, () -> form.handleResponse(500, "Internal Server Error", "text/plain", new ByteArrayInputStream(new byte[0])));
        // The empty 500 answer fails on its code, while "<html>" fails in readHeader, which needs
        // 'A','D','S',1 first.
        assertThrows(RuntimeException.class, () -> form.handleResponse(200, "OK", "text/html", new ByteArrayInputStream("<html>".getBytes())));

        // A fresh context gives onError a form and a MIDlet; once the current MIDlet is no longer
        // a WRAPPER, the program has ended.
        final AppContext denied = new AppContext(AlienPatrolMidlet.instance);
        denied.setMidlet((WRAPPER) AlienPatrolMidlet.instance);
        new AdCache(denied).onError(new SecurityException("network use denied"));
        Emulator.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof WRAPPER));
    }
}
