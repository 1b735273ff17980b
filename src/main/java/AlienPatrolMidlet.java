/*
 * Holds the game's shared static state: the running midlet, the image bank, the font image, the
 * sound and vibration flags, the high-score list and the single main canvas. loadSettings records
 * the instance and reads the two flags from the first record of the "AP_STATE" store, and
 * destroyApp writes them back in the same order. Text is drawn from a bitmap font laid out as
 * three rows of 13 glyphs. drawString, drawRightString and drawCenteredString all use one width
 * rule, through getStringWidth. Fixed texts come from a table indexed by id.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Alien Patrol game.
 */
public class AlienPatrolMidlet extends MIDlet {
    /**
     * Set by loadSettings and read by showScreen and exitApp; exitApp sets it back to null after
     * the exit hand-over.
     */
    static AlienPatrolMidlet instance;

    static ImageBank frameBank;
    
    static Image splashImage = null;
    private static Image fontImage = null;
    private static Random random = new Random();
    /**
     * A Vector of HighScoreEntry objects filled by loadResources; HighScoreForm inserts into it
     * and saves it.
     */
    static Vector highScores = null;
    /** Glyph widths of the bitmap font, 13 glyphs per row. */
    private static final int[][] charWidths = { 
        {6, 6, 6, 6, 6, 6, 6, 6, 2, 3, 6, 3, 6},
        {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6},
        {6, 3, 6, 6, 6, 6, 6, 6, 6, 6},
    };
    
    static MainCanvas view = null;
    static boolean soundOn = true;
    static boolean vibraOn = true;
    /**
     * Callers pass fixed indices, so the order is part of the contract, for example 23 to 25 for
     * the quit prompt and its YES and NO.
     */
    private static String[] strings = { 
"NEW GAME",
"OPTIONS",
"EXIT",
"LIFE LOST",
"GAME OVER",
"SECTOR COMPLETE",
"LEVEL",
"COMPLETE",
"BONUS TIME",
"YOUR TIME",
"BEST TIME",
"SECTOR SCORE",
"SECTOR BONUS",
"TOTAL SCORE",
"INSTRUCTIONS",
"HIGH SCORE",
"Your name:",
"OK", 
"PAUSE",
"VIBRA",
"ON",
"OFF", 
"BACK", 
"QUIT GAME?",
"YES", 
"NO",
"SCORE SENT", 
"SENT FAILED", 
"SEND SCORE",
"SENDING",
"CONGRATULATION",
"YOU WINNER!",
"SOUND",
"ABOUT"
    };

    public final void loadSettings() {
        instance = this;
        
        try {
        splashImage = Image.createImage("/about.png");
        } catch (Exception e) {}

        // Opening with create set to false fails when no store exists yet, as on a first run; the
        // exception is swallowed and both flags keep their default of true.
        try {
            // load state
            final RecordStore recordStore = RecordStore.openRecordStore("AP_STATE", false);

            // read first record
            final RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                final byte[] bytes = enumeration.nextRecord();
                final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));

                // The read order must match the write order in destroyApp: sound first, then
                // vibration.
                soundOn = dis.readBoolean();
                vibraOn = dis.readBoolean();
            }

            // close
            recordStore.closeRecordStore();
        } catch (final Exception ee) {
        }
    }

    /**
     * loadResources
     */
    static void loadResources() {
        
        
        try {
        splashImage = Image.createImage("/s.png");
        } catch (Exception e) {}

        try {
            fontImage = Image.createImage("/f.png");
        } catch (Exception e) {}

        // loadResources must run after view is set, because the next line reads view.controller.
        frameBank = new ImageBank("g", null, false);
        
        highScores = view.controller.loadHighScores();
    }

    /** 
     * startApp
     */
    public void startApp() {
        showScreen();
    }

    /** 
     * pauseApp
     */
    public void pauseApp() {
    }

    /** 
     * destroyApp 
     * @param param boolean
     */
    public void destroyApp(final boolean param) {
        // save settings to persistent record
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(bos);

            // open
            final RecordStore recordStore = RecordStore.openRecordStore("AP_STATE", true);

            dos.writeBoolean(soundOn);
            dos.writeBoolean(vibraOn);

            // save
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
            } else {
                // replace first record
                final RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, true);
                recordStore.setRecord(enumeration.nextRecordId(), bos.toByteArray(), 0, bos.toByteArray().length);
            }

            // close
            recordStore.closeRecordStore();
        } catch (final Exception e) {
        }
}
    
    /**
     * Each character is looked up in the 36-character alphabet, and anything else, including lower
     * case, only advances x by 3. Glyph z sits in row z / 13 and column z % 13 of the font image,
     * and each row is 10 pixels high. The clip is set to the glyph's cell and is left on the last
     * glyph when the method returns.
     */
    static void drawString(final String s, int x, final int y, final Graphics graphics) {
        if (fontImage == null) return;

        for (int n = 0; n < s.length(); n++) {
            final int z = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(s.charAt(n));

            if (z < 0) {
                // space
                x += 3;
            } else {
                final int j = z / 13;
                final int i = z % 13;

                // clip
                graphics.setClip(x, y, charWidths[j][i], 10);

                int shift = 0;
                for (int k = 0; k < i; k++) shift += charWidths[j][k];
                // The image is shifted left by the widths of the glyphs before this one and up by
                // the row height. For example, 'N' is index 13, which is row 1 and column 0, so
                // the shift is 0 and the image is drawn at y - 10.
                graphics.drawImage(fontImage, x - shift, y - j * 10, Graphics.LEFT | Graphics.TOP);

                x += charWidths[j][i] + 1;
            }
        }
    }

    /**
     * drawRightString
     * @param s String
     * @param x int
     * @param y int
     * @param graphics Graphics
     */
    static void drawRightString(final String s, final int x, final int y, final Graphics graphics) {
        // Ends the text at x by starting it x minus its measured width.
        drawString(s, x - getStringWidth(s), y, graphics);
    }

    /**
     * drawCenteredString
     * @param graphics
     * @param s
     * @param y
     */
    static void drawCenteredString(final Graphics graphics, final String s, final int y, final Canvas view) {
        // Centres the text across the full width of the canvas.
        drawString(s, (view.getWidth() - getStringWidth(s)) / 2, y, graphics);
    }

    /**
     * getStringWidth
     * @param s String
     * @return int
     */
    private static int getStringWidth(final String s) {
        // Follows the same rule as drawString: 3 pixels for an unknown character, or the glyph
        // width plus a 1-pixel gap. For example, "EXIT" gives 7 + 7 + 3 + 7 = 24.
        int k = 0;
        for (int n = 0; n < s.length(); n++) {
            final int z = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(s.charAt(n));

            if (z < 0) {
                // space
                k += 3;
            } else {
                final int j = z / 13;
                final int i = z % 13;

                k += charWidths[j][i] + 1;
            }
        }

        return k;
    }
    
    /** showScreen */
    public static void showScreen() {
        // The canvas is created once and reused on later calls.
        if (view == null) view = new MainCanvas();
        
        Display.getDisplay(instance).setCurrent(view);
    }

    /**
     * Saves the settings through destroyApp before WRAPPER.launch either starts the exit flow or
     * destroys the midlet.
     */
    public static void exitApp() {
        instance.destroyApp(true);
        WRAPPER.launch(instance);
        instance = null;
    }

    /**
     * randomInt
     * @param n int
     * @return int
     */
    static int randomInt(final int n) {
        // nextInt can be negative, and Java's % keeps the sign of the dividend, so the result lies
        // between -n and n; for n = 40 that is -40 to 40.
        return random.nextInt() % (n + 1);
    }
    
    static int randomUpTo40(final int n) {
        // Taking the magnitude of randomInt(40) gives 0 to 40.
        return Math.abs(AlienPatrolMidlet.randomInt(40));
    }
    
    /**
     * An id outside the table throws ArrayIndexOutOfBoundsException.
     */
    public static String getString(final int id) {
        return strings[id]; 
    }
}
