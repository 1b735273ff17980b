/*
 * Renders the game held by a GameScene on a MIDP canvas and turns key presses into the number-key
 * codes the scene handles. Each frame, paint reads the scene's state, level and section indices,
 * viewport, player, projectiles, hazards, enemies and walkers. It draws the world in translated
 * world coordinates, then lays a state-specific overlay on top in screen coordinates. The
 * constructor creates the scene through initLayout, which also derives spacings from frameBank
 * image sizes, so those images must already be loaded. Background MIDI is loaded only if sound is
 * on at construction, is started by showNotify and is stopped by stopMusic, while hideNotify
 * pauses the level.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Game canvas that draws the world, the top status strip, overlays for each game state, and
 * forwards key presses to GameScene. It owns the looping background music player.
 */
public final class PatrolCanvas extends Canvas {
    /**
     * Built in initLayout with this canvas passed in; paint, keyPressed and hideNotify all read
     * from or forward to it.
     */
    private GameScene game;
    /**
     * RGB triples for the status strip background, indexed by game.levelIndex; there are five
     * rows, so levelIndex must stay within 0 to 4.
     */
    private int[][] levelColors = new int[][]{
            {0, 0, 0},
            {18, 21, 74},
            {43, 62, 28},
            {224, 91, 60},
            {180, 214, 132}};
    /**
     * Seven explosion frame ids; paint uses only the length of this array to time when the
     * player's body and burst stop being drawn.
     */
    static final int[] explosionFrames = new int[]{29, 30, 31, 32, 33, 34, 35};
    /**
     * Horizontal step between life icons: the width of image 17 plus a one-pixel gap.
     */
    private int lifeSpacing;
    /**
     * Step between the three image-9 sprites drawn under the player: their width plus one.
     */
    private int slotSpacing;
    /**
     * Tile columns drawn per frame: viewport width over tile width plus two, which covers partly
     * visible tiles at both edges; for example, a 176-wide view with 16-pixel tiles gives 13.
     */
    private int visibleCols;
    /**
     * Loop index for drawObjects, kept as a field rather than a local.
     */
    private int actorIndex;
	/**
	 * Looping MIDI player; it stays null when sound is off at construction.
	 */
	private Player music;

    public PatrolCanvas() {
		try {
			// Failures are swallowed both here and inside enableFullScreen, so construction
			// carries on in normal mode.
			this.enableFullScreen();
		}
		catch (Throwable e) {
		}
        // Must run before paint or keyPressed, which both dereference game.
        this.initLayout();

		// The sound flag is read only here, so turning sound on later never creates a player.
		if(AlienPatrolMidlet.soundOn)
		this.loadMusic();
    }

    public final void refresh() {
        this.repaint();
    }

	public final void paint(Graphics g) {
		Graphics graphics = g;
		PatrolCanvas canvas = this;
		// State 6 replaces the whole frame with two centered lines on black and returns before
		// anything else is drawn, so redraw is not cleared on that frame.
		if(canvas.game.state == 6)
		{
			Graphics gfx = graphics;
			PatrolCanvas other = canvas;
			gfx.setColor(0, 0, 0);
			gfx.fillRect(0, 0, other.getWidth(), other.getHeight());
			AlienPatrolMidlet.drawCenteredString(gfx, AlienPatrolMidlet.getString(30), other.getHeight() / 2 - 5, other);
			AlienPatrolMidlet.drawCenteredString(gfx, AlienPatrolMidlet.getString(31), other.getHeight() / 2 + 5, other);
			return;
		}
		// The top 20-pixel strip and the area below y=128 are repainted only when GameScene flags
		// them, and paint clears the flag at the end.
		if(canvas.game.redraw)
		{
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 128, canvas.getWidth(), canvas.getHeight() - 128);
			graphics.setColor(canvas.levelColors[canvas.game.levelIndex][0], canvas.levelColors[canvas.game.levelIndex][1], canvas.levelColors[canvas.game.levelIndex][2]);
			graphics.fillRect(0, 0, canvas.getWidth(), 20);			
			// Five copies of image 0, laid side by side from x=30, form the progress track under
			// the strip.
			for(int i = 0; i < 5; ++i)
			{
				graphics.drawImage(AlienPatrolMidlet.frameBank.getImage(0), 30 + i * AlienPatrolMidlet.frameBank.getImage(0).getWidth(), 15, 20);
				graphics.drawImage(AlienPatrolMidlet.frameBank.getImage(10), 29, 1, 20);
			}
	
			PatrolCanvas other = canvas;
			// The bar grows 23 pixels per level and 4 per section, plus one; for example, level 2
			// section 3 gives 1 + 46 + 12 = 59 pixels.
			int i = 1 + other.game.levelIndex * 23 + (other.game.sectionIndex << 2);
			graphics.setColor(236, 92, 35);
			graphics.fillRect(30, 11, i, 2);
			graphics.setColor(154, 50, 10);
			graphics.fillRect(30, 13, i, 1);
			
			// Fixed letter marks along the track, spaced about 23 pixels apart, which matches the
			// per-level step of the bar.
			AlienPatrolMidlet.drawString("E", 49, 1, graphics);
			AlienPatrolMidlet.drawString("J", 73, 1, graphics);
			AlienPatrolMidlet.drawString("O", 97, 1, graphics);
			AlienPatrolMidlet.drawString("U", 120, 1, graphics);
			AlienPatrolMidlet.drawString("Z", 143, 1, graphics);
		}

		// Reset to the full screen because the clip set further down this method excludes the top
		// strip.
		graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
		// Anchor 20 is TOP|LEFT, so the level image starts just below the 20-pixel strip.
		graphics.drawImage(canvas.game.levelImage, 0, 20, 20);
		
		for(int i = 0; i < canvas.game.livesLeft; ++i)
		{
			graphics.drawImage(AlienPatrolMidlet.frameBank.getImage(17), 30 + i * canvas.lifeSpacing, 22, 20);
		}
	
		// A nonzero effectEndTime shows a banner with the section's code letter.
		if(canvas.game.effectEndTime != 0L)
		{
			int i;
			// The index is levelIndex*5 + sectionIndex - 1, and values from 17 upward shift by
			// one, so the letter at 17 is never shown; for example, level 3 section 3 gives 17,
			// which is displayed as 'S'.
			if((i = canvas.game.levelIndex * 5 + (canvas.game.sectionIndex - 1)) > 16)
			{
				++i;
			}
	
			char charAt = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(i);
			AlienPatrolMidlet.drawCenteredString(graphics, (new StringBuffer()).append(AlienPatrolMidlet.getString(6)).append(" ").append(charAt).toString(), canvas.getHeight() / 2 - 5, canvas);
			AlienPatrolMidlet.drawCenteredString(graphics, AlienPatrolMidlet.getString(7), canvas.getHeight() / 2 + 7, canvas);
			graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
		}
	
		// From here on, the clip excludes the status strip so world drawing cannot overwrite it.
		graphics.setClip(0, 20, canvas.getWidth(), canvas.getHeight());
		// Shifts into world coordinates, scrolled by the view. The translate after the objects
		// reverses it, so state overlays are drawn in screen coordinates.
		graphics.translate(-canvas.game.viewport.left, 172);
		canvas.drawTerrain(graphics);
		canvas.drawObjects(graphics);
		// Mode 1 draws the body plus three sprites beneath it, mode 3 draws the explosion, and
		// every other mode draws nothing.
		switch(canvas.game.player.mode)
		{
			case 1:
				graphics.drawImage(AlienPatrolMidlet.frameBank.getImage(8), canvas.game.player.position.left, canvas.game.player.position.top, 20);
	
				for(int i = 0; i < 3; ++i)
				{
					// The sprite whose index equals blinkCounter is raised one pixel, so the bump
					// moves across the three as blinkCounter changes.
					graphics.drawImage(AlienPatrolMidlet.frameBank.getImage(9), canvas.game.player.position.left + i * canvas.slotSpacing + 9, canvas.game.player.position.top + AlienPatrolMidlet.frameBank.getImage(8).getHeight() + (canvas.game.blinkCounter == i ? -1 : 0), 20);
				}
				break;
			case 2:
			default:
				break;
			case 3:
				// With seven explosion frames, the body shows for frames 0 to 2 and the burst sprite for
				// frames 0 to 6.
				if(canvas.game.player.stepCount < explosionFrames.length / 2)
				{
					graphics.drawImage(AlienPatrolMidlet.frameBank.getImage(canvas.game.player.frames[canvas.game.player.frameIndex]), canvas.game.player.position.left, canvas.game.player.position.top, 20);
	
					for(int i = 0; i < 3; ++i)
					{
						graphics.drawImage(AlienPatrolMidlet.frameBank.getImage(9), canvas.game.player.position.left + i * canvas.slotSpacing + 9, canvas.game.player.position.top + AlienPatrolMidlet.frameBank.getImage(8).getHeight(), 20);
					}
				}
	
				if(canvas.game.player.stepCount < explosionFrames.length)
				{
					// Anchor 3 is HCENTER|VCENTER, so the burst centers on the player's box; the
					// frame id comes from the player's own explosionFrames, while the bound comes
					// from this class's array length.
					graphics.drawImage(AlienPatrolMidlet.frameBank.getImage(canvas.game.player.explosionFrames[canvas.game.player.stepCount]), canvas.game.player.position.getCenterX(), canvas.game.player.position.getCenterY(), 3);
				}
		}
	
		// Null slots in the bullet, fireball and hazard arrays are empty and are skipped.
		for(int i = 0; i < canvas.game.bullets.length; ++i)
		{
			if(canvas.game.bullets[i] != null)
			{
				graphics.drawImage(AlienPatrolMidlet.frameBank.getImage(12), canvas.game.bullets[i].left, canvas.game.bullets[i].top, 20);
			}
		}
	
		for(int i = 0; i < canvas.game.fireballs.length; ++i)
		{
			if(canvas.game.fireballs[i] != null)
			{
				graphics.drawImage(AlienPatrolMidlet.frameBank.getImage(11), canvas.game.fireballs[i].left, canvas.game.fireballs[i].top, 20);
			}
		}
	
		for(int i = 0; i < canvas.game.hazards.length; ++i)
		{
			if(canvas.game.hazards[i] != null)
			{
				// Hazards draw image 16 in mode 1, an explosion frame centered on them in mode 3,
				// and nothing otherwise.
				switch(canvas.game.hazards[i].mode)
				{
					case 1:
						graphics.drawImage(AlienPatrolMidlet.frameBank.getImage(16), canvas.game.hazards[i].position.left, canvas.game.hazards[i].position.top, 20);
						break;
					case 2:
					default:
						break;
					case 3:
						graphics.drawImage(AlienPatrolMidlet.frameBank.getImage(canvas.game.hazards[i].explosionFrames[canvas.game.hazards[i].stepCount]), canvas.game.hazards[i].position.getCenterX(), canvas.game.hazards[i].position.getCenterY(), 3);
				}
			}
		}
	
		// Unlike the other arrays here, enemies can be null, so it is checked before the loop.
		if(canvas.game.enemies != null)
		{
			for(int i = 0; i < canvas.game.enemies.length; ++i)
			{
				if(canvas.game.enemies[i] != null)
				{
					switch(canvas.game.enemies[i].mode)
					{
						case 1:
						case 2:
							graphics.drawImage(AlienPatrolMidlet.frameBank.getImage(canvas.game.enemies[i].frames[canvas.game.enemies[i].frameIndex]), canvas.game.enemies[i].position.left, canvas.game.enemies[i].position.top, 20);
							break;
						case 3:
							// An exploding enemy keeps its body visible for the first four steps,
							// then only the centered burst is drawn.
							if(canvas.game.enemies[i].stepCount < 4)
							{
								graphics.drawImage(AlienPatrolMidlet.frameBank.getImage(canvas.game.enemies[i].frames[canvas.game.enemies[i].frameIndex]), canvas.game.enemies[i].position.left, canvas.game.enemies[i].position.top, 20);
							}
	
							graphics.drawImage(AlienPatrolMidlet.frameBank.getImage(canvas.game.enemies[i].explosionFrames[canvas.game.enemies[i].stepCount]), canvas.game.enemies[i].position.getCenterX(), canvas.game.enemies[i].position.getCenterY(), 3);
					}
				}
			}
		}

		// Undoes the world translation, so the overlays below are placed in screen coordinates.
		graphics.translate(canvas.game.viewport.left, -172);
		switch(canvas.game.state)
		{
			case 1:
				AlienPatrolMidlet.drawCenteredString(graphics, AlienPatrolMidlet.getString(3), canvas.getHeight() / 2, canvas);
				break;
			case 2:
				AlienPatrolMidlet.drawCenteredString(graphics, AlienPatrolMidlet.getString(4), canvas.getHeight() / 2, canvas);
				break;
			case 3:
				// The level-end panel is animated by finishTicks; bestTimes is indexed by
				// levelIndex in the same way as levelColors.
				drawPanel(graphics, canvas.game.finishTicks, canvas, AlienPatrolMidlet.getString(5), AlienPatrolMidlet.getString(8), String.valueOf(130), AlienPatrolMidlet.getString(9), String.valueOf(canvas.game.levelTime), AlienPatrolMidlet.getString(10), String.valueOf(canvas.game.bestTimes[canvas.game.levelIndex]), AlienPatrolMidlet.getString(11), String.valueOf(canvas.game.killScore), AlienPatrolMidlet.getString(12), String.valueOf(canvas.game.timeBonus), AlienPatrolMidlet.getString(13), String.valueOf(canvas.game.score));
				break;
			case 4:
				AlienPatrolMidlet.drawCenteredString(graphics, AlienPatrolMidlet.getString(18), canvas.getHeight() / 2, canvas);
				break;
			case 5:

			// The overlay draws on the full screen, then the clip is set back to the one that excludes
			// the status strip.
			graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, canvas.getHeight() - 14, canvas.getWidth(), canvas.getHeight());
			graphics.setColor(255, 255, 255);
			graphics.drawRect(0, 0, canvas.getWidth() - 1, canvas.getHeight() - 1);
			graphics.drawLine(0, canvas.getHeight() - 14, canvas.getWidth(), canvas.getHeight() - 14);
	
			AlienPatrolMidlet.drawCenteredString(graphics, AlienPatrolMidlet.getString(23), canvas.getHeight() / 2, canvas);
			// The left and right labels sit in the 14-pixel bar drawn along the bottom edge.
			AlienPatrolMidlet.drawString(AlienPatrolMidlet.getString(24), 3, canvas.getHeight() - 13, graphics);				
			AlienPatrolMidlet.drawRightString(AlienPatrolMidlet.getString(25), canvas.getWidth() - 2, canvas.getHeight() - 13, graphics);
	
			graphics.setClip(0, 20, canvas.getWidth(), canvas.getHeight());
	
		}
		// Clearing redraw here means the strip and the lower area repaint again only after the
		// scene sets the flag.
		canvas.game.redraw = false;
	}


    // draws only the tile columns currently visible in the view
    private void drawTerrain(Graphics g) {
        // The left column is the view's left edge divided by the tile width; for example, left=40
        // with 16-pixel tiles starts at column 2, and the end is capped at columnCount.
        int leftTile = Math.abs(this.game.viewport.left / this.game.levelMap.tileWidth);
        int rightTile = Math.min(leftTile + this.visibleCols, this.game.levelMap.columnCount);
        for (int col = leftTile; col < rightTile; ++col) {
            // Only row 1 of the tile grid is painted.
            this.game.levelMap.tiles[1][col].paint(g);
        }
    }

    private void drawObjects(Graphics g) {
        for (actorIndex = 0; actorIndex < this.game.walkers.length; ++actorIndex) {
            // Walkers outside the viewport are skipped before their mode is examined.
            if (!this.game.walkers[actorIndex].sprite.bounds.intersects(this.game.viewport)) continue;
            switch (this.game.walkers[actorIndex].mode) {
                case 1: {
                    if (!this.game.viewport.intersects(this.game.walkers[actorIndex].sprite.bounds)) break;
                    this.game.walkers[actorIndex].sprite.paint(g);
                    break;
                }
                case 3: {
                    // An exploding walker shows its body for steps 0 and 1 only, while the burst
                    // follows every step.
                    if (this.game.walkers[actorIndex].stepCount < 2) {
                        this.game.walkers[actorIndex].sprite.paint(g);
                    }
                    g.drawImage(AlienPatrolMidlet.frameBank.getImage(this.game.walkers[actorIndex].explosionFrames[this.game.walkers[actorIndex].stepCount]), this.game.walkers[actorIndex].sprite.bounds.getCenterX(), this.game.walkers[actorIndex].sprite.bounds.getCenterY(), 3);
                }
            }
        }
    }

    private void enableFullScreen() {
		try
		{
       		this.setFullScreenMode(true);
		}
		catch(Throwable err){}
    }

    // soft keys and directions are mapped to the number keys the game expects
    public final void keyPressed(int keyCode) {
        // Raw codes 21 and 22 are rewritten to star and pound before the game action lookup.
        if (keyCode == 21) {
            keyCode = KEY_STAR;
        }
        if (keyCode == 22) {
            keyCode = KEY_POUND;
        }
        // Left, right, up and fire are rewritten to 4, 6, 2 and 5, so the scene gets the same code
        // from a direction key or the matching digit; down is passed through unchanged.
        int gameAction = getGameAction(keyCode);
        if (gameAction == LEFT) {
            keyCode = KEY_NUM4;
        }
        if (gameAction == RIGHT) {
            keyCode = KEY_NUM6;
        }
        if (gameAction == UP) {
            keyCode = KEY_NUM2;
        }
        if (gameAction == FIRE) {
            keyCode = KEY_NUM5;
        }
        this.game.onKeyPressed(keyCode);
    }

    /**
     * Image 17 and image 9 must be loaded in frameBank, because the spacings are read from their
     * widths.
     */
    private void initLayout() {
        this.game = new GameScene(this);
        this.lifeSpacing = AlienPatrolMidlet.frameBank.getImage(17).getWidth() + 1;
        this.slotSpacing = AlienPatrolMidlet.frameBank.getImage(9).getWidth() + 1;
        this.visibleCols = this.game.viewport.width / this.game.levelMap.tileWidth + 2;
    }


    /**
     * Phase is a tick counter. Below 10, the left and right bars grow by 12 and 6 pixels per tick
     * (108 and 54 at phase 9), then they stay at 122 and 54. Phase 11 adds the title strip, each
     * later tick adds an 11-pixel row, and the text appears from phase 17.
     */
    public static void drawPanel(Graphics g, int phase, Canvas canvas, String title, String item1Label, String item1Value, String item2Label, String item2Value, String item3Label, String item3Value, String item4Label, String item4Value, String item5Label, String item5Value, String item6Label, String item6Value) {
        // The panel is 84 pixels tall and vertically centered; barHeight comes out as 85 when the
        // canvas height is odd, for example 207 gives y0=61 and a barHeight of 85.
        int y0 = (canvas.getHeight() - 84) / 2;
        int barHeight = canvas.getHeight() - (y0 << 1);
        int textY = y0 + 1;
        if (phase < 10) {
            g.setColor(105, 38, 5);
            g.fillRect(0, y0, phase * 12, barHeight);
            g.setColor(81, 28, 2);
            g.fillRect(canvas.getWidth() - phase * 6, y0, phase * 6, barHeight);
            return;
        }
        g.setColor(105, 38, 5);
        g.fillRect(0, y0, 122, barHeight);
        g.setColor(81, 28, 2);
        g.fillRect(canvas.getWidth() - 54, y0, 54, barHeight);
        g.setColor(162, 57, 0);
        if (phase > 10) {
            g.fillRect(0, y0, canvas.getWidth(), 12);
        }
        if (phase > 11) {
            for (int i = 0; i < phase - 11; ++i) {
                g.fillRect(0, y0 + 17 + i * 11, 120, 10);
                g.fillRect(124, y0 + 17 + i * 11, 56, 10);
            }
        }
        if (phase > 16) {
            g.setColor(0, 0, 0);
            g.drawLine(0, y0 - 1, canvas.getWidth(), y0 - 1);
            g.drawLine(0, canvas.getHeight() - y0, canvas.getWidth(), canvas.getHeight() - y0);
            AlienPatrolMidlet.drawCenteredString(g, title, textY, canvas);
            // Labels are right-aligned at x=116 and values left-aligned at x=130, straddling the
            // gap between the row fills that end at 120 and start at 124.
            AlienPatrolMidlet.drawRightString(item1Label, 116, y0 + 17, g);
            AlienPatrolMidlet.drawString(item1Value, 130, y0 + 17, g);
            AlienPatrolMidlet.drawRightString(item2Label, 116, y0 + 17 + 11, g);
            AlienPatrolMidlet.drawString(item2Value, 130, y0 + 17 + 11, g);
            AlienPatrolMidlet.drawRightString(item3Label, 116, y0 + 17 + 22, g);
            AlienPatrolMidlet.drawString(item3Value, 130, y0 + 17 + 22, g);
            AlienPatrolMidlet.drawRightString(item4Label, 116, y0 + 17 + 33, g);
            AlienPatrolMidlet.drawString(item4Value, 130, y0 + 17 + 33, g);
            AlienPatrolMidlet.drawRightString(item5Label, 116, y0 + 17 + 44, g);
            AlienPatrolMidlet.drawString(item5Value, 130, y0 + 17 + 44, g);
            AlienPatrolMidlet.drawRightString(item6Label, 116, y0 + 17 + 55, g);
            AlienPatrolMidlet.drawString(item6Value, 130, y0 + 17 + 55, g);
        }
    }

    public static void vibrate() {
        // Vibrates for 10 milliseconds through the Display of the running midlet.
        Display.getDisplay(AlienPatrolMidlet.instance).vibrate(10);
    }

    public final void hideNotify() {
        // Pauses gameplay when the canvas is hidden; the music is not stopped here.
        this.game.pauseLevel();
    }

    public final void showNotify() {
		if(AlienPatrolMidlet.soundOn)
		{
			try
			{
				// Exceptions from start are ignored, so a sound problem never stops the canvas
				// from showing.
				this.music.start();
			}
			catch(Exception e) {
			}
		}        
    }

    public final void stopMusic() {
        try {
			if(this.music != null)
			{
	            this.music.stop();
			}

            // Releases the player's resources after stopping it; all exceptions are swallowed.
            this.music.deallocate();
        } catch (Exception e) {

        }
    }

	private void loadMusic()
    {
        try
        {
			// Loads the MIDI resource from the jar. Realize and prefetch are done up front so that
			// start in showNotify has less to do, and a loop count of -1 repeats forever.
			this.music = Manager.createPlayer(this.getClass().getResourceAsStream("/ap.mid"), "audio/midi");
			this.music.realize();
			this.music.prefetch();
			this.music.setLoopCount(-1);
        } catch (Exception e) {
            return;
        }
    }
}
