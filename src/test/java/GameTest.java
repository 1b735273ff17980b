/*
 * Drives a running game in the emulator and checks its scene: the level's contents, the key
 * handlers, the painted pixels, the flyers waking and leaving, the scores for shots, and bombs
 * that crater the ground. Scene fields are changed inside Emulator.serially blocks and results are
 * awaited with Emulator.waitFor. The shared frame bank is put back after it is altered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameTest extends Program {
    @Test
    public void aLevelLoadsAndTheKeysScrollJumpAndFireThenTheSceneIsDrawn() throws Exception {
        final GameScene scene = newGame();
        assertEquals(162, scene.levelMap.columnCount);
        assertEquals(10, scene.walkers.length);
        assertEquals(4, scene.enemies.length);
        assertEquals(28, scene.enemies[0].frames[2]);

        Emulator.press(Canvas.KEY_NUM6);
        assertEquals(2, Emulator.field(scene, "scrollDirection"));
        Emulator.press(Canvas.KEY_NUM4);
        assertEquals(1, Emulator.field(scene, "scrollDirection"));
        // KEY_NUM2 jumps; position.top is measured from the ground line, so it goes negative as
        // the player rises.
        Emulator.press(Canvas.KEY_NUM2);
        Emulator.waitFor(() -> scene.player.position.top < -4);
        Emulator.press(FIRE);
        assertNotNull(scene.bullets[0]);
        assertNotNull(scene.fireballs[0]);

        // Pauses the game, so the positions set below stay put while the screen is painted.
        Emulator.press(Canvas.KEY_POUND);
        Emulator.serially(() -> {
            // With the viewport at 200, the player at 220 is drawn at screen x 20 and the enemy at
            // 300 at x 100, so x 25 and x 105 fall 5 px inside each.
            scene.viewport.left = 200;
            scene.player.position.left = 220;
            scene.enemies[0].mode = 1;
            scene.enemies[0].position.left = 300;
        });
        final Canvas canvas = (Canvas) Emulator.current();
        final Image screen = paint(canvas);
        final int ground = canvas.getHeight() - 32;
        assertEquals(0x5AA0DC, rgb(screen, 25, ground + scene.player.position.top + 5));
        assertEquals(0x3CC83C, rgb(screen, 52, ground + 12));
        assertEquals(0xC82828, rgb(screen, 105, ground + scene.enemies[0].position.top + 5));
        // The mask keeps only the green and blue bytes of this pixel.
        assertEquals(0x4B28, rgb(screen, 5, ground + 24) & 0xFFFF);
    }

    @Test
    public void anAnimatedSpriteLeavesTheClipAsItWasAndASpriteWithNoSheetIsNotDrawn() throws Exception {
        menu();
        final Frame[] frames = AlienPatrolMidlet.frameBank.frames;
        final Frame sheet = frames[1];
        final Image image = Image.createImage(64, 64);
        final Graphics g = image.getGraphics();
        // The shared sheet and its bank slot are altered here and put back in finally, since later
        // tests use the same frame bank.
        sheet.columns = 2;
        try {
            new Sprite(null, 1, 0, 0, 16, 16).paint(g);
            frames[1] = null;
            // Bank entry 1 is null at this point, so this paint must return without drawing or
            // throwing.
            new Sprite(null, 1, 1, 1, 16, 16).paint(g);
        } finally {
            sheet.columns = 1;
            frames[1] = sheet;
        }
        // A fill outside the sprites' area shows only if paint put the clip back.
        g.setColor(0x3CC83C);
        g.fillRect(40, 40, 4, 4);
        assertEquals(0x3CC83C, rgb(image, 41, 41));
    }

    @Test
    public void flyersWakeDropBombsAndLeaveAtTheSectionEnd() throws Exception {
        final GameScene scene = newGame();
        final Field random = AlienPatrolMidlet.class.getDeclaredField("random");
        random.setAccessible(true);
        // Random's nextInt() now always returns 0, fixing the choices the game makes with it.
        random.set(null, new Random() {
            public int nextInt() {
                return 0;
            }
        });
        // nothing can hit the player, who drives on
        Emulator.serially(() -> {
            for (int i = 0; i < scene.walkers.length; i++) {
                scene.walkers[i].mode = 0;
            }
            hitBoxes(scene, -1000);
        });
        Emulator.waitFor(() -> scene.enemies[0].mode == 1 && scene.enemies[1].mode == 1);
        Emulator.waitFor(() -> scene.hazards[0] != null);
        // 26 is the type the first dropped bomb gets with this random source.
        assertEquals(26, ((int[]) Emulator.field(scene, "hazardTypes"))[0]);
        Emulator.press(Canvas.KEY_NUM6);
        // Sections are 480 px wide; once the viewport's right edge passes the first one, both
        // flyers must be in mode 2.
        Emulator.waitFor(() -> scene.viewport.getRight() > 480 && scene.enemies[0].mode == 2 && scene.enemies[1].mode == 2);
    }

    @Test
    public void bulletsKillFlyersForFiftyAndBombsForTenAndShotBombsFreeTheirSlot() throws Exception {
        final GameScene scene = newGame();
        Emulator.serially(() -> {
            scene.player.mode = 2;
            scene.enemies[0].mode = 1;
            // Each shot is placed on its target's rectangle: the flyer and two bombs, the last of
            // them hit by a fireball.
            scene.bullets[0] = new Rect(scene.enemies[0].position);
            scene.hazards[1] = bomb(60);
            scene.bullets[1] = new Rect(scene.hazards[1].position);
            scene.hazards[2] = bomb(150);
            scene.fireballs[0] = new Rect(scene.hazards[2].position);
            // Matches the two bombs placed, so the count is 0 once both are shot.
            hazardCount(scene, 2);
        });
        // 50 for the flyer plus 10 for each of the two bombs gives 70.
        Emulator.waitFor(() -> scene.killScore == 70);
        assertNull(scene.hazards[1]);
        assertNull(scene.hazards[2]);
        assertEquals(0, Emulator.field(scene, "hazardCount"));
        assertEquals(3, scene.enemies[0].mode);
        Emulator.waitFor(() -> scene.enemies[0] == null);
    }

    @Test
    public void aBombOfTheBomberCratersTheGroundAndOtherBombsVanish() throws Exception {
        final GameScene scene = newGame();
        final int[] types = (int[]) Emulator.field(scene, "hazardTypes");
        Emulator.serially(() -> {
            scene.player.mode = 2;
            scene.hazards[0] = bomb(190);
            // Type 26 is the bomb that craters on landing; type 13 vanishes.
            types[0] = 26;
            scene.hazards[1] = bomb(290);
            types[1] = 13;
        });
        Emulator.waitFor(() -> scene.hazards[0].mode == 3 && scene.hazards[1] == null);
        // Row 1 of the map is read at the column under the bomb's centre, 16 px per column.
        final Sprite tile = scene.levelMap.tiles[1][(scene.hazards[0].position.getCenterX()) / 16];
        assertEquals(6, tile.imageIndex);
        assertTrue(tile.sheet == AlienPatrolMidlet.frameBank.frames[6]);
        assertEquals(2, Emulator.field(scene, "deathTicks"));
        Emulator.waitFor(() -> scene.hazards[0] == null);
    }
}
