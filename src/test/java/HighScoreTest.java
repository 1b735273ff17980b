/*
 * Checks the high score board. A game ended with a qualifying score asks for a name and stores the
 * entry in AP_HS, the board panel is painted as it grows, and FIRE on the board sends the top
 * score and reports success or failure. endGameWith and board reach these points through the same
 * keys a player would use.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HighScoreTest extends Program {
    @Test
    public void aScoreAboveTheLastEntryAsksForANameAndSavesTheBoard() throws Exception {
        // Two equal scores: ACE enters first, so BOB's tie must land below it.
        endGameWith(500, "ace");
        endGameWith(500, "bob");
        // A zero score asks for no name and only returns to the menu.
        endGameWith(0, null);
        Emulator.waitFor(() -> Emulator.current() instanceof MainCanvas);
        // a tie goes below the entry it ties with
        final HighScoreEntry first = (HighScoreEntry) AlienPatrolMidlet.highScores.elementAt(0);
        // Names are stored in upper case.
        assertEquals("ACE", first.name);
        assertEquals("BOB", ((HighScoreEntry) AlienPatrolMidlet.highScores.elementAt(1)).name);
        assertEquals(6, AlienPatrolMidlet.highScores.size());

        // Each record holds the score as an int followed by the name as UTF.
        final DataInputStream saved = new DataInputStream(new ByteArrayInputStream(record("AP_HS", first.recordId)));
        assertEquals(500, saved.readInt());
        assertEquals("ACE", saved.readUTF());
        final RecordStore store = RecordStore.openRecordStore("AP_HS", false);
        assertEquals(6, store.getNumRecords());
        store.closeRecordStore();
        // Reading the board back from the store gives the second 500 at index 1 too.
        assertEquals(500, ((HighScoreEntry) AlienPatrolMidlet.view.controller.loadHighScores().elementAt(1)).score);
    }

    @Test
    public void theBoardShowsItsSixEntriesInTheAnimatedPanel() throws Exception {
        final MainCanvas canvas = board();
        // The 84 px panel is centred vertically; the sampled y is its sixth row, as in the results
        // panel.
        final int top = (canvas.getHeight() - 84) / 2;
        assertEquals(0xA23900, rgb(paint(canvas), 5, top + 17 + 55 + 2));
        // five ticks in, the left bar had grown 60 px
        canvas.controller.splashTicks = 5;
        // At 12 px per tick, x 55 lies on the bar and x 65 just beyond it.
        assertEquals(0x692605, rgb(paint(canvas), 55, top + 40));
        assertEquals(0x0A143C, rgb(paint(canvas), 65, top + 40));
        // Restores the tick count board() waited for, leaving the panel fully grown.
        canvas.controller.splashTicks = 17;
    }

    @Test
    public void fireOnTheBoardSendsTheTopScoreOrTellsThatItFailed() throws Exception {
        final MainCanvas canvas = board();
        Emulator.press(FIRE);
        Alert alert = Emulator.waitFor(() -> Emulator.current() instanceof Alert ? (Alert) Emulator.current() : null);
        assertEquals("SCORE SENT", alert.getString());
        Emulator.waitFor(() -> canvas.controller.state == 2);

        // With the server down, the same FIRE must end in the failure alert.
        Emulator.stopServer();
        // Brings the board back on screen before the next key.
        Display.getDisplay(AlienPatrolMidlet.instance).setCurrent(canvas);
        Emulator.waitFor(() -> Emulator.current() == canvas);
        Emulator.press(FIRE);
        alert = Emulator.waitFor(() -> Emulator.current() instanceof Alert ? (Alert) Emulator.current() : null);
        assertEquals("SENT FAILED", alert.getString());
        Emulator.waitFor(() -> canvas.controller.state == 2);
        Emulator.startServer();
        Display.getDisplay(AlienPatrolMidlet.instance).setCurrent(canvas);
        Emulator.waitFor(() -> Emulator.current() == canvas);

        // while the score server is slow to answer, the screen still takes its events
        final CountDownLatch answer = Emulator.holdScores();
        try {
            Emulator.press(FIRE);
            // events posted after the key's own run too
            Emulator.settle();
            // State 3 holds while the request waits for its answer.
            assertEquals(3, canvas.controller.state);
        } finally {
            answer.countDown();
        }
        alert = Emulator.waitFor(() -> Emulator.current() instanceof Alert ? (Alert) Emulator.current() : null);
        assertEquals("SCORE SENT", alert.getString());
    }

    /** Opens the HIGH SCORE board from the menu and waits for its panel to fill. */
    private static MainCanvas board() throws Exception {
        // NUM6 moves from NEW GAME to HIGH SCORE.
        final MainCanvas canvas = menu();
        Emulator.press(Canvas.KEY_NUM6);
        Emulator.press(FIRE);
        assertEquals(2, canvas.controller.state);
        Emulator.waitFor(() -> canvas.controller.splashTicks == 17);
        return canvas;
    }

    /** Ends a new game with this score through QUIT GAME? and enters the name if it is asked. */
    private static void endGameWith(final int score, final String name) throws Exception {
        final GameScene scene = newGame();
        Emulator.serially(() -> {
            scene.score = score;
            // State 5 is the QUIT GAME? prompt, and KEY_STAR confirms it.
            scene.state = 5;
        });
        Emulator.press(Canvas.KEY_STAR);
        if (name != null) {
            final HighScoreForm form = Emulator.waitFor(() -> Emulator.current() instanceof HighScoreForm ? (HighScoreForm) Emulator.current() : null);
            ((TextField) Emulator.field(form, "nickField")).setString(name);
            Emulator.choose("OK");
        }
    }
}
