/*
 * Checks losing a life. A walker that touches the player explodes it, the blast is painted step by
 * step, a life is taken and play resumes at the section reached. A bomb under the wheels kills as
 * well, and with no lives left the game ends. Emulator.countVibrations counts vibrations so the
 * VIBRA setting can be checked.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LifeTest extends Program {
    @Test
    public void touchingAWalkerCostsALifeAfterTheExplosionAndFiveRetriesAtTheSectionReached() throws Exception {
        final GameScene scene = newGame();
        final int[] vibrations = Emulator.countVibrations();
        // a walker with a start frame other than 0 is scenery
        Emulator.serially(() -> {
            scene.walkers[1].sprite.startFrame = 1;
            scene.walkers[1].sprite.collisionBox = new Rect(scene.player.position);
        });
        // Gives the game time to react; player mode 1 shows that the scenery walker did not hit.
        Thread.sleep(200);
        assertEquals(1, scene.player.mode);

        final Canvas canvas = (Canvas) Emulator.current();
        Emulator.serially(() -> {
            // Section 1 counts as reached, so the retry must start there.
            scene.sectionIndex = 1;
            scene.walkers[0].sprite.collisionBox = new Rect(scene.player.position);
        });
        final Object[] frame = new Object[2];
        Emulator.waitFor(() -> {
            // The step and the painted frame are taken in one serial block, so they belong to the
            // same step.
            Emulator.serially(() -> {
                frame[0] = scene.player.stepCount;
                frame[1] = paintQuietly(canvas);
            });
            return scene.player.mode == 3 && (Integer) frame[0] > 0 && (Integer) frame[0] < 7;
        });
        // the blast frame of this step stands on the player's centre
        final int step = (Integer) frame[0];
        // For step 3 the expected colour is 0xFF0000 | 140 << 8, that is 0xFF8C00.
        assertEquals(0xFF0000 | (200 - 20 * step) << 8, rgb((Image) frame[1], scene.player.position.getCenterX() - scene.viewport.left,
                canvas.getHeight() - 32 + scene.player.position.getCenterY()));
        assertEquals(3, scene.walkers[0].mode);

        Emulator.waitFor(() -> scene.state == 1);
        assertEquals(7, vibrations[0]);
        assertEquals(2, scene.livesLeft);
        Emulator.press(FIRE);
        assertEquals(0, scene.state);
        // The viewport restarts at section 1 with the player 10 px in from its left edge.
        assertEquals(1, scene.viewport.left / 480);
        assertEquals(scene.viewport.left + 10, scene.player.position.left);
    }

    @Test
    public void aBombOrACraterUnderTheWheelsKillsTooAndWithNoLivesLeftTheGameIsOver() throws Exception {
        final GameScene scene = newGame();
        // with VIBRA OFF the explosion does not vibrate
        final int[] vibrations = Emulator.countVibrations();
        AlienPatrolMidlet.vibraOn = false;
        Emulator.serially(() -> {
            scene.hazards[0] = bomb(scene.player.position.left + 8);
            // Two pixels below the player's top, the bomb overlaps the player.
            scene.hazards[0].position.top = scene.player.position.top + 2;
        });
        Emulator.waitFor(() -> scene.player.mode == 3);
        assertEquals(3, scene.hazards[0].mode);
        Emulator.waitFor(() -> scene.state == 1);
        assertEquals(0, vibrations[0]);
        AlienPatrolMidlet.vibraOn = true;
        Emulator.press(FIRE);

        Emulator.serially(() -> {
            scene.livesLeft = 0;
            scene.killScore = 0;
            for (int column = 0; column < 20; column++) {
                // Image 39 on the first 20 ground tiles lies under the wheels; with no lives left
                // the game must end in state 2 with score 0.
                scene.levelMap.tiles[1][column].imageIndex = 39;
            }
        });
        Emulator.waitFor(() -> scene.state == 2);
        assertEquals(0, scene.score);
        Emulator.press(Canvas.KEY_NUM1);
        Emulator.waitFor(() -> Emulator.current() instanceof MainCanvas);
    }
}
