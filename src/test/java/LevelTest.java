/*
 * Plays through levels by placing the player near the end of the fifth 480 px section with nothing
 * able to hit it. It then checks level time, time bonus, best times and their saving in
 * RS_SEC_REC. finish does the placing and waits for the results screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelTest extends Program {
    @Test
    public void fiveLevelsShowTheirResultsThenTheWinScreenSavesTheBestTimesForTheNextGame() throws Exception {
        GameScene scene = newGame();
        for (int level = 0; level < 5; level++) {
            assertEquals(level, scene.levelIndex);
            assertEquals(200, scene.levelImage.getHeight());
            finish(scene, 0);
            assertTrue(scene.levelTime < 130);
            // For example, a 12 second level earns (131 - 12) * 100 = 11900.
            assertEquals((131 - scene.levelTime) * 100, scene.timeBonus);
            assertEquals(scene.levelTime, scene.bestTimes[level]);
            if (level == 0) {
                // the sixth row of the results panel
                final Canvas canvas = (Canvas) Emulator.current();
                assertEquals(0xA23900, rgb(paint(canvas), 5, (canvas.getHeight() - 84) / 2 + 17 + 55 + 2));
            }
            Emulator.press(FIRE);
        }
        // State 6 follows the fifth level; FIRE and then OK save the best times.
        assertEquals(6, scene.state);
        final int[] best = scene.bestTimes;
        Emulator.press(FIRE);
        Emulator.choose("OK");
        final DataInputStream saved = new DataInputStream(new ByteArrayInputStream(record("RS_SEC_REC", 1)));
        for (int level = 0; level < 5; level++) {
            assertEquals(best[level], saved.readInt());
        }
        scene = newGame();
        // A new game reads the saved times back.
        assertArrayEquals(best, scene.bestTimes);
    }

    @Test
    public void aSlowLevelKeepsTheBestTimeAndPastHundredThirtySecondsEarnsNoBonus() throws Exception {
        final GameScene scene = newGame();
        // a bonus an earlier level earned
        scene.timeBonus = 3100;
        // Starting the level 200 s earlier makes its time at least 200, past the 130 s limit.
        finish(scene, 200000);
        assertTrue(scene.levelTime >= 200);
        assertEquals(0, scene.timeBonus);
        assertEquals(scene.killScore, scene.score);
        assertTrue(scene.bestTimes[0] < 200);
        assertEquals(false, Emulator.field(scene, "newRecord"));
    }

    /** Drives the player across the last section of the level, started the given milliseconds ago. */
    private static void finish(final GameScene scene, final long started) throws Exception {
        Emulator.serially(() -> {
            for (int i = 0; i < scene.walkers.length; i++) {
                scene.walkers[i].mode = 0;
            }
            hitBoxes(scene, -1000);
            // levelTime holds the level's start in milliseconds while it runs, so lowering it
            // lengthens the time taken.
            scene.levelTime -= started;
            // 10 px before the end of five 480 px sections.
            scene.player.position.left = 5 * 480 - 10;
        });
        Emulator.waitFor(() -> scene.state == 3 && scene.finishTicks >= 17);
    }
}
