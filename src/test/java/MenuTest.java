/*
 * Checks the bottom menu bar. LEFT and RIGHT cycle its labels with wrap-around while its arrows
 * ease back, the options submenu toggles vibra and sound and returns, and the two text pages rise
 * over ten ticks before keys reach the menu again. Tests set the controller's counters directly to
 * paint chosen moments, then put them back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

public class MenuTest extends Program {
    @Test
    public void leftAndRightCycleTheLabelsWithWrapAroundAndTheArrowsEaseBack() throws Exception {
        final MainCanvas canvas = menu();
        final HighScoreTask menu = canvas.controller;
        // LEFT from the first label wraps to the last, EXIT.
        Emulator.press(canvas.getKeyCode(Canvas.LEFT));
        assertEquals("EXIT", menu.menuLabels[menu.selected]);
        Emulator.waitFor(() -> menu.flashTicks == 0);
        Emulator.press(canvas.getKeyCode(Canvas.RIGHT));
        assertEquals("NEW GAME", menu.menuLabels[menu.selected]);
        Emulator.waitFor(() -> menu.blinkTicks == 0);
        // KEY_NUM6 steps right just as RIGHT does.
        Emulator.press(Canvas.KEY_NUM6);
        assertEquals("HIGH SCORE", menu.menuLabels[menu.selected]);
        Emulator.waitFor(() -> menu.blinkTicks == 0);
        // at rest the arrows stand 19 px in from the edges; while easing they stand further out
        assertEquals(0xFFFFFF, rgb(paint(canvas), 20, canvas.getHeight() - 10));
        menu.flashTicks = 1;
        // One tick from rest, the arrow is drawn at x 14 instead of x 20.
        assertEquals(0xFFFFFF, rgb(paint(canvas), 14, canvas.getHeight() - 10));
        menu.flashTicks = 0;
    }

    @Test
    public void optionsToggleVibraAndSoundAndBackReturnsToTheMenu() throws Exception {
        final MainCanvas canvas = menu();
        final HighScoreTask menu = canvas.controller;
        // Two steps right reach the options entry, whose FIRE opens the submenu at VIBRA ON.
        Emulator.press(Canvas.KEY_NUM6);
        Emulator.press(Canvas.KEY_NUM6);
        Emulator.press(FIRE);
        assertEquals("VIBRA ON", menu.menuLabels[menu.selected]);
        Emulator.press(FIRE);
        assertEquals("VIBRA OFF", menu.menuLabels[menu.selected]);
        assertFalse(AlienPatrolMidlet.vibraOn);
        assertTrue(AlienPatrolMidlet.soundOn);
        Emulator.press(Canvas.KEY_NUM6);
        Emulator.press(FIRE);
        assertEquals("SOUND OFF", menu.menuLabels[menu.selected]);
        assertFalse(AlienPatrolMidlet.soundOn);
        Emulator.press(FIRE);
        assertEquals("SOUND ON", menu.menuLabels[menu.selected]);
        assertTrue(AlienPatrolMidlet.soundOn);
        // shown again, the menu closes the music player it had before starting a new one
        final Player music = (Player) Emulator.field(canvas, "player");
        // Showing a form hides the menu; showing it again must swap in a new player.
        Display.getDisplay(AlienPatrolMidlet.instance).setCurrent(new Form(""));
        Emulator.waitFor(() -> Emulator.current() instanceof Form);
        Display.getDisplay(AlienPatrolMidlet.instance).setCurrent(canvas);
        Emulator.waitFor(() -> Emulator.field(canvas, "player") != music);
        // The old player must be closed, not only replaced.
        assertEquals(Player.CLOSED, music.getState());
        // The third submenu entry goes back to the main menu at NEW GAME.
        Emulator.press(Canvas.KEY_NUM6);
        Emulator.press(FIRE);
        assertEquals("NEW GAME", menu.menuLabels[menu.selected]);
        // the toggled label stays in the options menu
        assertEquals("VIBRA OFF", canvas.subMenuItems[0]);
    }

    @Test
    public void instructionsAndAboutRiseOverTenTicksThenTheMenuTakesKeysAgain() throws Exception {
        final MainCanvas canvas = menu();
        final HighScoreTask menu = canvas.controller;
        // Label 3 opens a page whose image is 180 px high.
        menu.selected = 3;
        Emulator.press(FIRE);
        Emulator.waitFor(() -> menu.state == 5);
        assertEquals(10, menu.splashTicks);
        assertEquals(180, menu.logo.getHeight());
        // the last frame showed the whole image on the bar; three ticks in, only its lowest tenths
        final int top = canvas.getHeight() - 16 - 180;
        // State 4 is the rising page; at splashTicks 10 the image already reaches y top + 1.
        menu.state = 4;
        assertEquals(0x3C1E64, rgb(paint(canvas), 88, top + 1));
        menu.splashTicks = 3;
        assertEquals(0xFFFFFF, rgb(paint(canvas), 88, top + 1));
        assertEquals(0x3C1E64, rgb(paint(canvas), 88, canvas.getHeight() - 17));
        // Keys still move the selection while the page is shown.
        Emulator.press(Canvas.KEY_NUM6);
        assertEquals("INSTRUCTIONS", menu.menuLabels[menu.selected]);
        // Puts back the finished state before the next key.
        menu.splashTicks = 10;
        menu.state = 5;

        Emulator.press(Canvas.KEY_NUM6);
        // In state 5 a key returns control to the menu in state 1.
        assertEquals(1, menu.state);
        Emulator.press(FIRE);
        // The next page has a 150 px image and also rises to state 5.
        assertEquals(150, menu.logo.getHeight());
        Emulator.waitFor(() -> menu.state == 5);
    }
}
