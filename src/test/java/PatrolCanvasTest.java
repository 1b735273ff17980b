/*
 * Checks PatrolCanvas, which holds its own GameScene in its game field: pound pauses it, and it
 * paints the same pixels as GameCanvas with the ground line fixed at y 172.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PatrolCanvasTest extends Program {
    @Test
    public void theOtherVersionsScreenDrawsAndDrivesTheSameGame() throws Exception {
        menu();
        final PatrolCanvas canvas = new PatrolCanvas();
        final GameScene scene = (GameScene) Emulator.field(canvas, "game");
        Display.getDisplay(AlienPatrolMidlet.instance).setCurrent(canvas);
        Emulator.waitFor(() -> Emulator.current() == canvas);
        Emulator.press(Canvas.KEY_POUND);
        assertEquals(4, scene.state);

        Emulator.serially(() -> {
            scene.viewport.left = 200;
            scene.player.position.left = 220;
        });
        final Image screen = paint(canvas);
        assertEquals(0x5AA0DC, rgb(screen, 25, 172 + scene.player.position.top + 5));
        assertEquals(0x3CC83C, rgb(screen, 52, 172 + 12));
        assertEquals(0x4B28, rgb(screen, 5, 172 + 24) & 0xFFFF);

        // Pound resumes, the first STAR asks and the second confirms leaving.
        Emulator.press(Canvas.KEY_POUND);
        Emulator.press(Canvas.KEY_STAR);
        Emulator.press(Canvas.KEY_STAR);
        Emulator.waitFor(() -> Emulator.current() instanceof MainCanvas);
    }
}
