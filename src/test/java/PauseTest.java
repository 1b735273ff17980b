/*
 * Checks pausing: pound toggles between state 0 and state 4, paused time is left out of the level
 * time, hiding the canvas pauses it, and STAR asks in state 5 before leaving.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest extends Program {
    @Test
    public void poundPausesWithoutCountingThePauseAndStarAsksBeforeLeaving() throws Exception {
        final GameScene scene = newGame();
        final Canvas canvas = (Canvas) Emulator.current();
        final long started = scene.levelTime;
        Emulator.press(Canvas.KEY_POUND);
        assertEquals(4, scene.state);
        final int left = scene.viewport.left;
        Thread.sleep(1000);
        // No scrolling while paused.
        assertEquals(left, scene.viewport.left);
        Emulator.press(Canvas.KEY_POUND);
        assertEquals(0, scene.state);
        // Resuming moves levelTime, the start time, forward by the pause, so the paused second is
        // not counted.
        assertTrue(scene.levelTime - started >= 1000);

        // leaving the screen pauses too
        Display.getDisplay(AlienPatrolMidlet.instance).setCurrent(new Form("call"));
        Emulator.waitFor(() -> scene.state == 4);
        Display.getDisplay(AlienPatrolMidlet.instance).setCurrent(canvas);
        Emulator.waitFor(() -> Emulator.current() == canvas);
        // FIRE resumes from a pause.
        Emulator.press(FIRE);
        assertEquals(0, scene.state);

        Emulator.press(Canvas.KEY_STAR);
        assertEquals(5, scene.state);
        // Pound cancels the prompt.
        Emulator.press(Canvas.KEY_POUND);
        assertEquals(0, scene.state);
        Emulator.press(Canvas.KEY_STAR);
        // The second STAR confirms and leaves to the menu.
        Emulator.press(Canvas.KEY_STAR);
        Emulator.waitFor(() -> Emulator.current() instanceof MainCanvas);
    }
}
