/*
 * Shared helpers that bring the emulated program to a known screen and read its results. menu
 * passes the start ad and splash, newGame leaves any running game and starts another, and paint,
 * rgb and record read pixels and stored records. Other helpers reach private scene fields by
 * reflection. Tests run one after another under the Emulator runner, so each starts from whatever
 * screen the previous one left.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.rms.RecordStore;

import org.junit.runner.RunWith;

/** Paths through the running program that the tests share. */
@RunWith(Emulator.class)
public abstract class Program {
    /**
     * The centre key serves as FIRE.
     */
    static final int FIRE = Canvas.KEY_NUM5;

    /** Waits for the ad form to show an ad. */
    static AppContext adShown() throws Exception {
        return Emulator.waitFor(() -> {
            final Object form = Emulator.current();
            // The ad counts as shown once the form holds exactly one item and that item is an
            // image.
            return form instanceof AppContext && ((AppContext) form).size() == 1
                    && ((AppContext) form).get(0) instanceof ImageItem ? (AppContext) form : null;
        });
    }

    /** Passes the start ad and the splash and opens the menu bar at NEW GAME. */
    static MainCanvas menu() throws Exception {
        // Before view exists, the start ad still waits for OK.
        if (AlienPatrolMidlet.view == null) {
            Emulator.choose("OK");
        }
        final MainCanvas canvas = Emulator.waitFor(() -> Emulator.current() == AlienPatrolMidlet.view
                && AlienPatrolMidlet.view.controller.state != 7 ? AlienPatrolMidlet.view : null);
        // State 0 is the splash, which any key closes.
        if (canvas.controller.state == 0) {
            Emulator.press(Canvas.KEY_NUM1);
        }
        // Forced to the main menu at NEW GAME, whatever the previous test left selected.
        canvas.controller.state = 1;
        canvas.controller.menuLabels = canvas.menuItems;
        canvas.controller.selected = 0;
        return canvas;
    }

    /** Leaves a running game through QUIT GAME? and starts a new one from the menu. */
    static GameScene newGame() throws Exception {
        if (Emulator.current() instanceof GameCanvas) {
            final GameScene old = scene();
            Emulator.serially(() -> {
                // A zero score leaves without asking for a name, and STAR confirms the QUIT GAME?
                // prompt of state 5.
                old.score = 0;
                old.state = 5;
            });
            Emulator.press(Canvas.KEY_STAR);
        }
        menu();
        Emulator.press(FIRE);
        return scene();
    }

    static GameScene scene() throws Exception {
        final GameCanvas canvas = Emulator.waitFor(() -> Emulator.current() instanceof GameCanvas ? (GameCanvas) Emulator.current() : null);
        return (GameScene) Emulator.field(canvas, "model");
    }

    static Image paint(final Canvas canvas) throws Exception {
        final Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        // getMethod finds only public methods, so this works for canvases that declare paint
        // public.
        canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, image.getGraphics());
        return image;
    }

    static int rgb(final Image image, final int x, final int y) {
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte.
        return rgb[0] & 0xFFFFFF;
    }

    static byte[] record(final String store, final int id) throws Exception {
        // false opens only an existing store; it is closed again even when reading the record
        // throws.
        final RecordStore records = RecordStore.openRecordStore(store, false);
        try {
            return records.getRecord(id);
        } finally {
            records.closeRecordStore();
        }
    }

    /** Moves the player's hit boxes to the height top. */
    static void hitBoxes(final GameScene scene, final int top) {
        try {
            ((Rect) Emulator.field(scene, "bodyBox")).top = top;
            ((Rect) Emulator.field(scene, "footBox")).top = top;
        } catch (final Exception e) {
            // Checked exceptions are wrapped, so callers need not declare them.
            throw new RuntimeException(e);
        }
    }

    static void hazardCount(final GameScene scene, final int count) {
        try {
            final Field field = GameScene.class.getDeclaredField("hazardCount");
            field.setAccessible(true);
            // setInt, since hazardCount is an int field.
            field.setInt(scene, count);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A falling bomb whose bottom touches the ground. */
    static Agent bomb(final int left) {
        final Agent bomb = new Agent(16, GameCanvas.explosionFrames);
        bomb.mode = 1;
        bomb.position.left = left;
        // Top 11 with height 5 puts the bottom at y 16.
        bomb.position.top = 11;
        bomb.position.width = 5;
        bomb.position.height = 5;
        return bomb;
    }

    static Image paintQuietly(final Canvas canvas) {
        try {
            return paint(canvas);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }
}
