/*
 * Draws the game on a full-screen canvas and passes keys to a GameScene that it creates. That
 * scene holds everything the painter reads: state, level and section indices, the player, shots,
 * hazards, enemies, walkers, the viewport and the map. paint draws in layers. First come the top
 * bar when model.redraw is set, the level image and the lives. Then the world objects are drawn in
 * a coordinate system shifted by the viewport, and last the overlays chosen by model.state.
 * Entities in mode 3 step through explosion frames by stepCount. MIDI music starts in the
 * constructor when sound is on, and stopMusic ends it.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas {

    private GameScene model;

    /** Bar colors. */
    private int[][] barColors = { {0, 0, 0}, {18, 21, 53}, {55, 82, 36}, {224, 91, 60}, {166, 212, 90} };

    private int iconWidth;
    private int boxWidth;
    /**
     * A loop counter shared by paint and paintEnemies; every loop resets it before use, so no
     * count carries over between loops.
     */
    private int index;
    private int visibleColumns;

    /** The frame ids of an explosion, one per step; its length of 7 bounds the explosion steps. */
    final static int[] explosionFrames = { 29, 30, 31, 32, 33, 34, 35 };
    
    private Player music;

    public GameCanvas()  {
        this.model = new GameScene(this);
        // Frame 17 plus a 1-pixel gap spaces the life icons, and frame 9 plus a 1-pixel gap spaces
        // the three boxes under the player.
        this.iconWidth = AlienPatrolMidlet.frameBank.getImage(17).getWidth() + 1;
        this.boxWidth = AlienPatrolMidlet.frameBank.getImage(9).getWidth() + 1;

        // get number of visible columns
        this.visibleColumns = (this.model.viewport.width / this.model.levelMap.tileWidth) + 2;

        // Music depends on soundOn. Loop count -1 repeats it until stopped. Any failure leaves
        // music null, which stopMusic checks.
        if (AlienPatrolMidlet.soundOn) {
            try {
                music = Manager.createPlayer(getClass().getResourceAsStream("/ap.mid"), "audio/midi");
                music.realize();
                music.prefetch();
                music.setLoopCount(-1);
                music.start();
            } catch (Exception e) {
            }
        }
    }
    
    public final void refresh() {
        repaint();
    }
    
    /**
     * Draw playground
     * @param g Graphics
     */
    public final void paint(final Graphics g) {
        // State 6 draws strings 30 and 31 on black and returns early, so redraw is not cleared on
        // this path.
        if (model.state == 6) {
            g.setColor(0x00, 0x00, 0x00);
            g.fillRect(0, 0, getWidth(), getHeight());

            AlienPatrolMidlet.drawCenteredString(g, AlienPatrolMidlet.getString(30), getHeight()/2 - 5, this);
            AlienPatrolMidlet.drawCenteredString(g, AlienPatrolMidlet.getString(31), getHeight()/2 + 5, this);
            
            return;
        }

        // draw top bar
        if (model.redraw) {
            // The bar is 20 pixels high, and its colour comes from the current level's row of
            // barColors.
            g.setColor(barColors[model.levelIndex][0], barColors[model.levelIndex][1], barColors[model.levelIndex][2]);
            g.fillRect(0, 0, getWidth(), 20);
            // icons
            for (index = 0; index < 5; index ++) {
                g.drawImage(AlienPatrolMidlet.frameBank.getImage(0), 30 + index * AlienPatrolMidlet.frameBank.getImage(0).getWidth(), 15, Graphics.LEFT | Graphics.TOP);

                g.drawImage(AlienPatrolMidlet.frameBank.getImage(10), 29, 1, Graphics.LEFT | Graphics.TOP);
            }
            
            // The progress line grows 23 pixels per level and 4 per section; for example,
            // levelIndex 1 and sectionIndex 2 give 1 + 23 + 8 = 32.
            int w = 1 + model.levelIndex * 23 + (model.sectionIndex << 2);
            g.setColor(0xEC, 0x5C, 0x23);
            g.fillRect(30, 11, w, 2);
            g.setColor(0x9A, 0x32, 0x0A);
            g.fillRect(30, 13, w, 1);

            // print level indicator
            AlienPatrolMidlet.drawString("E", 49, 1, g);
            AlienPatrolMidlet.drawString("J", 73, 1, g);
            AlienPatrolMidlet.drawString("O", 97, 1, g);
            AlienPatrolMidlet.drawString("U", 120, 1, g);
            AlienPatrolMidlet.drawString("Z", 143, 1, g);
        }

        // Drawn on every frame just below the 20-pixel bar.
        g.drawImage(model.levelImage, 0, 20, Graphics.LEFT | Graphics.TOP);

        // icons
        for (index = 0; index < model.livesLeft; index++) {
            // One icon per remaining life, starting at x = 30.
            g.drawImage(AlienPatrolMidlet.frameBank.getImage(17), 30 + index * iconWidth, 22, Graphics.LEFT | Graphics.TOP);
        }

        if (this.model.effectEndTime != 0) {
            // Sector letters run five per level, and index 17 ('R') is skipped. For example,
            // levelIndex 3 and sectionIndex 3 give 17, which becomes 18, the letter 'S'.
            // sectionIndex must be at least 1 when levelIndex is 0, or charAt(-1) throws.
            int sector = (this.model.levelIndex * 5 + (this.model.sectionIndex - 1));
            if (sector > 16) sector++; // skip the letter R

            final char c = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(sector);

            AlienPatrolMidlet.drawCenteredString(g,
                    AlienPatrolMidlet.getString(6) + " " + c,
                    getHeight()/2 - 5, this);
            AlienPatrolMidlet.drawCenteredString(g,
                    AlienPatrolMidlet.getString(7),
                    getHeight()/2 + 7, this);
            // drawString leaves the clip on its last glyph, so the clip is reset to the whole
            // canvas; otherwise the world drawing below would be cut off.
            g.setClip(0, 0, getWidth(), getHeight());
        }

        // translate coordinate system
        g.translate(-model.viewport.left, getHeight() - 32);

        // From here on, coordinates are world coordinates: x is relative to viewport.left, and y =
        // 0 is 32 pixels above the bottom of the screen. For example, a 208-pixel-high screen puts
        // the origin at screen y = 176.
        this.paintTiles(g);
        this.paintEnemies(g);

        // Only modes 1 (normal) and 3 (exploding) draw the player; any other mode draws nothing.
        switch(model.player.mode) {
        case 1:
            g.drawImage(AlienPatrolMidlet.frameBank.getImage(8), model.player.position.left, model.player.position.top, Graphics.LEFT | Graphics.TOP);
            for (index = 0; index < 3; index ++) {
                // The box whose index equals blinkCounter is lifted by 1 pixel.
                g.drawImage(AlienPatrolMidlet.frameBank.getImage(9), model.player.position.left + index * boxWidth + 9, model.player.position.top + AlienPatrolMidlet.frameBank.getImage(8).getHeight() + (model.blinkCounter == index ? -1 : 0), Graphics.LEFT | Graphics.TOP);
            }
            break;
        case 3:
            // explosion
            if (model.player.stepCount < GameCanvas.explosionFrames.length/2) {
                // With 7 explosion frames, the body is drawn for steps 0..2 and the blast frame for
                // steps 0..6.
                g.drawImage(AlienPatrolMidlet.frameBank.getImage(model.player.frames[model.player.frameIndex]), model.player.position.left, model.player.position.top, Graphics.LEFT | Graphics.TOP);

                for (index = 0; index < 3; index ++) {
                    g.drawImage(AlienPatrolMidlet.frameBank.getImage(9), model.player.position.left + index * boxWidth + 9, model.player.position.top + AlienPatrolMidlet.frameBank.getImage(8).getHeight(), Graphics.LEFT | Graphics.TOP);
                }
            }

            if (model.player.stepCount < GameCanvas.explosionFrames.length)
                g.drawImage(AlienPatrolMidlet.frameBank.getImage(model.player.explosionFrames[model.player.stepCount]), model.player.position.getCenterX(), model.player.position.getCenterY(), Graphics.HCENTER | Graphics.VCENTER);
            break;
        }

        // draw bullets
        for (index = 0; index < model.bullets.length; index++) {
            // Null slots are free entries in the bullets array.
            if (model.bullets[index] != null)
                g.drawImage(AlienPatrolMidlet.frameBank.getImage(12), model.bullets[index].left, model.bullets[index].top, Graphics.LEFT | Graphics.TOP);
        }

        // fireballs
        for (index = 0; index < model.fireballs.length; index ++) {
            if (model.fireballs[index] != null)
                g.drawImage(AlienPatrolMidlet.frameBank.getImage(11), model.fireballs[index].left, model.fireballs[index].top, Graphics.LEFT | Graphics.TOP);
        }

        // draw hazards
        for (index = 0; index < model.hazards.length; index++) {
            // Mode 1 draws the hazard and mode 3 draws its explosion frame. The explosion frame is
            // indexed by stepCount with no bound check, so stepCount must stay below the frames'
            // length.
            if (model.hazards[index] != null) {
                switch(model.hazards[index].mode) {
                case 1:
                    g.drawImage(AlienPatrolMidlet.frameBank.getImage(16), model.hazards[index].position.left, model.hazards[index].position.top, Graphics.LEFT | Graphics.TOP);
                    break;
                case 3:
                    g.drawImage(AlienPatrolMidlet.frameBank.getImage(model.hazards[index].explosionFrames[model.hazards[index].stepCount]), model.hazards[index].position.getCenterX(), model.hazards[index].position.getCenterY(), Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
            }
        }

        // draw flyers
        if (model.enemies != null) for (index = 0; index < model.enemies.length; index++) {
            // The enemies array itself may be null, which the enclosing if checks; individual
            // slots may also be null.
            if (model.enemies[index] != null) {
                switch(model.enemies[index].mode) {
                case 1:
                case 2:
                    g.drawImage(AlienPatrolMidlet.frameBank.getImage(model.enemies[index].frames[model.enemies[index].frameIndex]), model.enemies[index].position.left, model.enemies[index].position.top, Graphics.LEFT | Graphics.TOP);
                    break;
                case 3: 
                    // explosion
                    if (model.enemies[index].stepCount < 4)
                        g.drawImage(AlienPatrolMidlet.frameBank.getImage(model.enemies[index].frames[model.enemies[index].frameIndex]), model.enemies[index].position.left, model.enemies[index].position.top, Graphics.LEFT | Graphics.TOP);

                    // The body is drawn for steps 0..3. explosionFrames is indexed by stepCount
                    // without a bound check, so the step must stay below its length.
                    g.drawImage(AlienPatrolMidlet.frameBank.getImage(model.enemies[index].explosionFrames[model.enemies[index].stepCount]), model.enemies[index].position.getCenterX(), model.enemies[index].position.getCenterY(), Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
            }
        }
        
        // Undoes the translation, so the state overlays below use screen coordinates.
        g.translate(model.viewport.left, -(getHeight() - 32));
        
        // State 1 is a lost life, 2 is game over, 3 shows the sector results, 4 is the pause
        // screen and 5 asks for quit confirmation.
        switch(model.state) {
        case 1:
            // lost life
            AlienPatrolMidlet.drawCenteredString(g, AlienPatrolMidlet.getString(3), getHeight()/2, this);
            break;
        case 2:
            // gameover
            AlienPatrolMidlet.drawCenteredString(g, AlienPatrolMidlet.getString(4), getHeight()/2, this);
            break;
        case 3: 
            // finishTicks drives the results animation. The bonus time shown is the constant 130,
            // and the best time is indexed by levelIndex.
            GameCanvas.drawSectorResults(g, model.finishTicks, this, 
                AlienPatrolMidlet.getString(5),
                AlienPatrolMidlet.getString(8), String.valueOf(130),
                AlienPatrolMidlet.getString(9), String.valueOf(model.levelTime),
                AlienPatrolMidlet.getString(10), String.valueOf(model.bestTimes[model.levelIndex]),
                AlienPatrolMidlet.getString(11), String.valueOf(model.killScore),
                AlienPatrolMidlet.getString(12), String.valueOf(model.timeBonus),
                AlienPatrolMidlet.getString(13), String.valueOf(model.score)
            );

            break;
        case 4:
            // game paused
            AlienPatrolMidlet.drawCenteredString(g, AlienPatrolMidlet.getString(18), getHeight()/2, this);
            break;
        case 5:
            // quit confirmation
            g.setColor(0x00, 0x00, 0x00);
            // Reserves a 14-pixel strip at the bottom, with YES drawn at the left and NO
            // right-aligned.
            g.fillRect(0, getHeight() - 14, getWidth(), getHeight());
            g.setColor(0xFF, 0xFF, 0xFF);
            g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
            g.drawLine(0, getHeight() - 14, getWidth(), getHeight() - 14);

            AlienPatrolMidlet.drawCenteredString(g, AlienPatrolMidlet.getString(23), getHeight()/2, this);

            AlienPatrolMidlet.drawString(AlienPatrolMidlet.getString(24), 3, getHeight() - 13, g);
            AlienPatrolMidlet.drawRightString(AlienPatrolMidlet.getString(25), getWidth() - 2, getHeight() - 13, g);

            break;
        }
        
        // The top bar is repainted only on the paint pass that follows the model setting redraw.
        model.redraw = false;
    }

    /**
     * Paint map tiles
     * @param g Graphics
     */
    private void paintTiles(final Graphics g) {
        // For example, viewport.left = 40 with 16-pixel tiles gives startColumn 2, and endColumn
        // is then 15 unless columnCount is smaller.
        int startColumn = Math.abs(this.model.viewport.left / this.model.levelMap.tileWidth);
        // visibleColumns is the number of whole tiles in the viewport plus 2, for example 176 / 16
        // + 2 = 13. The cap at columnCount keeps the loop inside tiles[1]. Only row 1 is
        // painted.
        int endColumn = Math.min(startColumn + visibleColumns,this. model.levelMap.columnCount);
        for (int column = startColumn; column < endColumn; column++) {
           this.model.levelMap.tiles[1][column].paint(g);
        }
    }

    /**
     * Paint enemies
     * @param g Graphics
     */
    private void paintEnemies(final Graphics g) {
        for (index = 0; index < this.model.walkers.length; index++) {
            // Off-screen walkers are skipped. Mode 1 paints the sprite. Mode 3 paints the body
            // only for steps 0 and 1, and the vanish frame on every step.
            if (this.model.walkers[index].sprite.bounds.intersects(this.model.viewport)) {
                switch(this.model.walkers[index].mode) {
                case 1:
                    if (this.model.viewport.intersects(this.model.walkers[index].sprite.bounds)) {
                        this.model.walkers[index].sprite.paint(g);
                    }
                    break;
                case 3:
                    // walker vanishing
                    if (this.model.walkers[index].stepCount < 2) {
                        this.model.walkers[index].sprite.paint(g);
                    }

                    g.drawImage(AlienPatrolMidlet.frameBank.getImage(this.model.walkers[index].explosionFrames[this.model.walkers[index].stepCount]), this.model.walkers[index].sprite.bounds.getCenterX(), this.model.walkers[index].sprite.bounds.getCenterY(), Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
            }
        }
    }

    /**
     * keyPressed
     * @param keyCode
     */
    public final void keyPressed(int keyCode) {
        // Key codes -6 and -7 are turned into star and pound before the game-action checks.
        if (keyCode == -6) keyCode = KEY_STAR;
        if (keyCode == -7) keyCode = KEY_POUND;
        final int originalKey = keyCode;

        if (getGameAction(keyCode) == LEFT) keyCode = KEY_NUM4;
        // These checks use originalKey because keyCode may already have been replaced by KEY_NUM4,
        // whose game action differs. Arrow and fire actions all reach the model as the number keys
        // 2, 4, 6 and 5.
        if (getGameAction(originalKey) == RIGHT) keyCode = KEY_NUM6;
        if (getGameAction(originalKey) == UP) keyCode = KEY_NUM2;
        if (getGameAction(originalKey) == FIRE) keyCode = KEY_NUM5;
        
        model.onKeyPressed(keyCode);
    }

    /**
     * drawSectorResults
     * @param g Graphics
     * @param n int
     * @param view Canvas
     * @param s1 String
     * @param s2 String
     * @param s3 String
     * @param s4 String
     * @param s5 String
     * @param s6 String
     * @param s7 String
     * @param s8 String
     * @param s9 String
     * @param s10 String
     * @param s11 String
     * @param s12 String
     * @param s13 String
     */
    public static void drawSectorResults(final Graphics g, final int n, final Canvas view, 
                final String s1, 
                final String s2, final String s3,
                final String s4, final String s5,
                final String s6, final String s7, 
                final String s8, final String s9,
                final String s10, final String s11,
                final String s12, final String s13)
    {
        // n is a tick counter, and y centres an 84-pixel panel; for a 208-pixel-high view, y = 62
        // and the panel height is 208 - 124 = 84. Until tick 10, two panels grow from the left
        // edge and from the right side, and the method returns.
        final int y = (view.getHeight() - 84) / 2;
        
        if (n < 10) {
            g.setColor(0x69, 0x26, 0x05);
            g.fillRect(0, y, n * 12, view.getHeight() - (y << 1));
            g.setColor(0x51, 0x1C, 0x02);
            g.fillRect(view.getWidth() - n * 6, y, n << 2, view.getHeight() - (y << 1));

            return;
        }

        g.setColor(0x69, 0x26, 0x05);
        // From tick 10 the panels have full size, 122 and 54 pixels wide. After tick 10 a 12-pixel
        // header bar appears. Each tick after 11 adds one 11-pixel row, so six rows show at tick
        // 17.
        g.fillRect(0, y, 122, view.getHeight() - (y << 1));
        g.setColor(0x51, 0x1C, 0x02);
        g.fillRect(view.getWidth() - 54, y, 54, view.getHeight() - (y << 1));

        g.setColor(0xA2, 0x39, 0x00);

        if (n > 10) {
            g.fillRect(0, y, view.getWidth(), 12);
        }

        if (n > 11) {
            for (int rows = 0; rows < n - 11; rows++) {
                g.fillRect(0, y + 17 + rows * 11, 120, 10);
                g.fillRect(124, y + 17 + rows * 11, 56, 10);
            }
        }

        // Text is drawn only after tick 16, when all six rows are in place. Labels end at x = 116
        // and values start at x = 130, on rows 11 pixels apart.
        if (n > 16) {
            g.setColor(0x00, 0x00, 0x00);
            g.drawLine(0, y - 1, view.getWidth(), y - 1);
            g.drawLine(0, view.getHeight() - y, view.getWidth(), view.getHeight() - y);

            AlienPatrolMidlet.drawCenteredString(g, s1, y + 1, view);
            
            AlienPatrolMidlet.drawRightString(s2, 116, y + 17, g);
            AlienPatrolMidlet.drawString(s3, 130, y + 17, g);
            AlienPatrolMidlet.drawRightString(s4, 116, y + 17 + 11, g);
            AlienPatrolMidlet.drawString(s5, 130, y + 17 + 11, g);
            AlienPatrolMidlet.drawRightString(s6, 116, y + 17 + 22, g);
            AlienPatrolMidlet.drawString(s7, 130, y + 17 + 22, g);
            AlienPatrolMidlet.drawRightString(s8, 116, y + 17 + 33, g);
            AlienPatrolMidlet.drawString(s9, 130, y + 17 + 33, g);
            AlienPatrolMidlet.drawRightString(s10, 116, y + 17 + 44, g);
            AlienPatrolMidlet.drawString(s11, 130, y + 17 + 44, g);
            AlienPatrolMidlet.drawRightString(s12, 116, y + 17 + 55, g);
            AlienPatrolMidlet.drawString(s13, 130, y + 17 + 55, g);
        }
    }

    public static void vibrate() {
        try {
            // Runs only when vibration is enabled; any exception from the device call is ignored.
            if (AlienPatrolMidlet.vibraOn) DeviceControl.startVibra(100, 2);
        } catch (Exception e) {}
    }
    
    public final void hideNotify() {
        // Pauses the level whenever the canvas stops being shown.
        model.pauseLevel();
    }
    
    /**
     * Does nothing when the player was never created, because sound was off or creation failed.
     */
    public final void stopMusic() {
        try {
            if (music != null) {
                // music keeps its reference after deallocate.
                music.stop();
                music.deallocate();
            }
        } catch (Exception ee) {}
    }
}
