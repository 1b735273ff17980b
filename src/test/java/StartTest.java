/*
 * Checks start-up: the start ad comes first, its OK leads to the splash with the frame bank and
 * the six high scores loaded, and any key opens the menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest extends Program {
    @Test
    public void theStartAdComesFirstThenTheSplashLoadsAndAnyKeyOpensTheMenu() throws Exception {
        adShown();
        Emulator.choose("OK");

        // waitFor returns the view once it exists.
        final MainCanvas canvas = Emulator.waitFor(() -> AlienPatrolMidlet.view);
        Emulator.waitFor(() -> canvas.controller.state == 0);
        assertEquals(40, AlienPatrolMidlet.frameBank.frames.length);
        assertEquals(6, AlienPatrolMidlet.highScores.size());
        assertEquals(0x0A143C, rgb(paint(canvas), 88, 100));

        // KEY_NUM0 serves as any key.
        Emulator.press(Canvas.KEY_NUM0);
        assertEquals(1, canvas.controller.state);
        final Image menu = paint(canvas);
        assertEquals(0x692605, rgb(menu, 12, canvas.getHeight() - 10));
        assertEquals(0xFFFFFF, rgb(menu, 21, canvas.getHeight() - 10));
    }
}
