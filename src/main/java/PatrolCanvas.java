import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Game canvas that draws the world, the top status strip, overlays for each game state, and
 * forwards key presses to GameState. It owns the looping background music player.
 */
public final class PatrolCanvas extends Canvas {
    private GameState game;
    private int[][] levelColors = new int[][]{
            {0, 0, 0},
            {18, 21, 74},
            {43, 62, 28},
            {224, 91, 60},
            {180, 214, 132}};
    static final int[] slotIds = new int[]{29, 30, 31, 32, 33, 34, 35};
	static final int[] slotIdList = PatrolCanvas.slotIds;
    static final int[] slotIdCopy = PatrolCanvas.slotIds;
    static final int[] slotIdAlias = PatrolCanvas.slotIds;
    private int lifeSpacing;
    private int slotSpacing;
    private int visibleCols;
    private int actorIndex;
	private Player music;

    public PatrolCanvas() {
		try {
			// Failures are ignored so devices without full-screen mode still start; the layout is
			// built after the mode is requested.
			this.enableFullScreen();
		}
		catch (Throwable e) {
		}
        this.initLayout();

		if(GameUtil.soundOn)
		this.loadMusic();
    }

    public final void refresh() {
        this.repaint();
    }

	public final void paint(Graphics g) {
		Graphics graphics = g;
		PatrolCanvas canvas = this;
		// State 6 replaces the whole screen with a two-line message and returns early, so hudDirty
		// stays set for the next normal frame.
		if(canvas.game.state == 6)
		{
			Graphics gfx = graphics;
			PatrolCanvas other = canvas;
			gfx.setColor(0, 0, 0);
			gfx.fillRect(0, 0, other.getWidth(), other.getHeight());
			GameUtil.drawCentered(gfx, GameUtil.getString(30), other.getHeight() / 2 - 5, other);
			GameUtil.drawCentered(gfx, GameUtil.getString(31), other.getHeight() / 2 + 5, other);
			return;
		}
		// The top 20-pixel strip and the area below y=128 are repainted only when GameState flags
		// them, and paint clears the flag at the end.
		if(canvas.game.hudDirty)
		{
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 128, canvas.getWidth(), canvas.getHeight() - 128);
			// Strip colour comes from the current level, so level must stay within the five rows
			// of levelColors.
			graphics.setColor(canvas.levelColors[canvas.game.level][0], canvas.levelColors[canvas.game.level][1], canvas.levelColors[canvas.game.level][2]);
			graphics.fillRect(0, 0, canvas.getWidth(), 20);			
			for(int i = 0; i < 5; ++i)
			{
				graphics.drawImage(GameUtil.sprites.getImage(0), 30 + i * GameUtil.sprites.getImage(0).getWidth(), 15, 20);
				graphics.drawImage(GameUtil.sprites.getImage(10), 29, 1, 20);
			}
	
			PatrolCanvas other = canvas;
			// Bar width grows 23 pixels per level and 4 per step; level 1, step 2 gives 1 + 23 + 8
			// = 32 pixels.
			int i = 1 + other.game.level * 23 + (other.game.step << 2);
			graphics.setColor(236, 92, 35);
			graphics.fillRect(30, 11, i, 2);
			graphics.setColor(154, 50, 10);
			graphics.fillRect(30, 13, i, 1);
			
			GameUtil.drawText("E", 49, 1, graphics);
			GameUtil.drawText("J", 73, 1, graphics);
			GameUtil.drawText("O", 97, 1, graphics);
			GameUtil.drawText("U", 120, 1, graphics);
			GameUtil.drawText("Z", 143, 1, graphics);
		}

		graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
		graphics.drawImage(canvas.game.background, 0, 20, 20);
		
		for(int i = 0; i < canvas.game.lives; ++i)
		{
			graphics.drawImage(GameUtil.sprites.getImage(17), 30 + i * canvas.lifeSpacing, 22, 20);
		}
	
		if(canvas.game.timeLeft != 0L)
		{
			int i;
			// Index 17 is never used; for example, level 3 step 3 gives 17, which becomes 18.
			// Steps start at 1, and the index must stay below 36, the length of the string.
			if((i = canvas.game.level * 5 + (canvas.game.step - 1)) > 16)
			{
				++i;
			}
	
			char charAt = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(i);
			GameUtil.drawCentered(graphics, (new StringBuffer()).append(GameUtil.getString(6)).append(" ").append(charAt).toString(), canvas.getHeight() / 2 - 5, canvas);
			GameUtil.drawCentered(graphics, GameUtil.getString(7), canvas.getHeight() / 2 + 7, canvas);
			graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
		}
	
		// This clip keeps world drawing out of the top status strip.
		graphics.setClip(0, 20, canvas.getWidth(), canvas.getHeight());
		// Shifts into world coordinates, scrolled by the view. Line 195 reverses it, so state
		// overlays are drawn in screen coordinates.
		graphics.translate(-canvas.game.view.x, 172);
		canvas.drawTerrain(graphics);
		canvas.drawObjects(graphics);
		switch(canvas.game.cursor.kind)
		{
			case 1:
				graphics.drawImage(GameUtil.sprites.getImage(8), canvas.game.cursor.bounds.x, canvas.game.cursor.bounds.y, 20);
	
				for(int i = 0; i < 3; ++i)
				{
					graphics.drawImage(GameUtil.sprites.getImage(9), canvas.game.cursor.bounds.x + i * canvas.slotSpacing + 9, canvas.game.cursor.bounds.y + GameUtil.sprites.getImage(8).getHeight() + (canvas.game.selectedSlot == i ? -1 : 0), 20);
				}
				break;
			case 2:
			default:
				break;
			case 3:
				// With seven slot ids, the body shows for frames 0 to 2 and the burst sprite for
				// frames 0 to 6.
				if(canvas.game.cursor.frame < slotIdList.length / 2)
				{
					graphics.drawImage(GameUtil.sprites.getImage(canvas.game.cursor.images1[canvas.game.cursor.index]), canvas.game.cursor.bounds.x, canvas.game.cursor.bounds.y, 20);
	
					for(int i = 0; i < 3; ++i)
					{
						graphics.drawImage(GameUtil.sprites.getImage(9), canvas.game.cursor.bounds.x + i * canvas.slotSpacing + 9, canvas.game.cursor.bounds.y + GameUtil.sprites.getImage(8).getHeight(), 20);
					}
				}
	
				if(canvas.game.cursor.frame < slotIdList.length)
				{
					// Anchor 3 (HCENTER|VCENTER) centres the sprite on the bounds; anchor 20
					// elsewhere is TOP|LEFT.
					graphics.drawImage(GameUtil.sprites.getImage(canvas.game.cursor.images2[canvas.game.cursor.frame]), canvas.game.cursor.bounds.centerX(), canvas.game.cursor.bounds.centerY(), 3);
				}
		}
	
		for(int i = 0; i < canvas.game.shots.length; ++i)
		{
			if(canvas.game.shots[i] != null)
			{
				graphics.drawImage(GameUtil.sprites.getImage(12), canvas.game.shots[i].x, canvas.game.shots[i].y, 20);
			}
		}
	
		for(int i = 0; i < canvas.game.drops.length; ++i)
		{
			if(canvas.game.drops[i] != null)
			{
				graphics.drawImage(GameUtil.sprites.getImage(11), canvas.game.drops[i].x, canvas.game.drops[i].y, 20);
			}
		}
	
		for(int i = 0; i < canvas.game.bombs.length; ++i)
		{
			if(canvas.game.bombs[i] != null)
			{
				switch(canvas.game.bombs[i].kind)
				{
					case 1:
						graphics.drawImage(GameUtil.sprites.getImage(16), canvas.game.bombs[i].bounds.x, canvas.game.bombs[i].bounds.y, 20);
						break;
					case 2:
					default:
						break;
					case 3:
						graphics.drawImage(GameUtil.sprites.getImage(canvas.game.bombs[i].images2[canvas.game.bombs[i].frame]), canvas.game.bombs[i].bounds.centerX(), canvas.game.bombs[i].bounds.centerY(), 3);
				}
			}
		}
	
		if(canvas.game.mines != null)
		{
			for(int i = 0; i < canvas.game.mines.length; ++i)
			{
				if(canvas.game.mines[i] != null)
				{
					switch(canvas.game.mines[i].kind)
					{
						case 1:
						case 2:
							graphics.drawImage(GameUtil.sprites.getImage(canvas.game.mines[i].images1[canvas.game.mines[i].index]), canvas.game.mines[i].bounds.x, canvas.game.mines[i].bounds.y, 20);
							break;
						case 3:
							// The body shows for the first four frames of the burst.
							if(canvas.game.mines[i].frame < 4)
							{
								graphics.drawImage(GameUtil.sprites.getImage(canvas.game.mines[i].images1[canvas.game.mines[i].index]), canvas.game.mines[i].bounds.x, canvas.game.mines[i].bounds.y, 20);
							}
	
							graphics.drawImage(GameUtil.sprites.getImage(canvas.game.mines[i].images2[canvas.game.mines[i].frame]), canvas.game.mines[i].bounds.centerX(), canvas.game.mines[i].bounds.centerY(), 3);
					}
				}
			}
		}

		graphics.translate(canvas.game.view.x, -172);
		switch(canvas.game.state)
		{
			case 1:
				GameUtil.drawCentered(graphics, GameUtil.getString(3), canvas.getHeight() / 2, canvas);
				break;
			case 2:
				GameUtil.drawCentered(graphics, GameUtil.getString(4), canvas.getHeight() / 2, canvas);
				break;
			case 3:
				// Panel rows are, in order: a fixed 130, level score, level best, misses, kills
				// and total score.
				drawPanel(graphics, canvas.game.panelStep, canvas, GameUtil.getString(5), GameUtil.getString(8), String.valueOf(130), GameUtil.getString(9), String.valueOf(canvas.game.levelScore), GameUtil.getString(10), String.valueOf(canvas.game.bestPerLevel[canvas.game.level]), GameUtil.getString(11), String.valueOf(canvas.game.misses), GameUtil.getString(12), String.valueOf(canvas.game.kills), GameUtil.getString(13), String.valueOf(canvas.game.score));
				break;
			case 4:
				GameUtil.drawCentered(graphics, GameUtil.getString(18), canvas.getHeight() / 2, canvas);
				break;
			case 5:

			// The overlay draws on the full screen, then line 223 restores the clip that excludes
			// the status strip.
			graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, canvas.getHeight() - 14, canvas.getWidth(), canvas.getHeight());
			graphics.setColor(255, 255, 255);
			graphics.drawRect(0, 0, canvas.getWidth() - 1, canvas.getHeight() - 1);
			graphics.drawLine(0, canvas.getHeight() - 14, canvas.getWidth(), canvas.getHeight() - 14);
	
			GameUtil.drawCentered(graphics, GameUtil.getString(23), canvas.getHeight() / 2, canvas);
			GameUtil.drawText(GameUtil.getString(24), 3, canvas.getHeight() - 13, graphics);				
			GameUtil.drawTextRight(GameUtil.getString(25), canvas.getWidth() - 2, canvas.getHeight() - 13, graphics);
	
			graphics.setClip(0, 20, canvas.getWidth(), canvas.getHeight());
	
		}
		canvas.game.hudDirty = false;
	}


    // draws only the tile columns currently visible in the view
    private void drawTerrain(Graphics g) {
        // visibleCols includes two extra columns for tiles cut off at either edge; a 176-pixel
        // view with 16-pixel tiles gives 13 columns, capped at tileCount.
        int leftTile = Math.abs(this.game.view.x / this.game.map.tileWidth);
        int rightTile = Math.min(leftTile + this.visibleCols, this.game.map.tileCount);
        for (int col = leftTile; col < rightTile; ++col) {
            this.game.map.tiles[1][col].draw(g);
        }
    }

    /**
     * The loop counter is a field, so drawObjects is not reentrant.
     */
    private void drawObjects(Graphics g) {
        for (actorIndex = 0; actorIndex < this.game.actors.length; ++actorIndex) {
            if (!this.game.actors[actorIndex].body.bounds.intersects(this.game.view)) continue;
            switch (this.game.actors[actorIndex].kind) {
                case 1: {
                    // Kinds other than 1 and 3 are not drawn; kind 3 shows the body only for
                    // frames 0 and 1.
                    if (!this.game.view.intersects(this.game.actors[actorIndex].body.bounds)) break;
                    this.game.actors[actorIndex].body.draw(g);
                    break;
                }
                case 3: {
                    if (this.game.actors[actorIndex].frame < 2) {
                        this.game.actors[actorIndex].body.draw(g);
                    }
                    g.drawImage(GameUtil.sprites.getImage(this.game.actors[actorIndex].images2[this.game.actors[actorIndex].frame]), this.game.actors[actorIndex].body.bounds.centerX(), this.game.actors[actorIndex].body.bounds.centerY(), 3);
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
        if (keyCode == 21) {
            keyCode = 42;
        }
        if (keyCode == 22) {
            keyCode = 35;
        }
        // Canvas.LEFT, RIGHT, UP and FIRE are turned into KEY_NUM4, 6, 2 and 5. Codes 21 and 22
        // are remapped first, to KEY_STAR and KEY_POUND.
        int gameAction = getGameAction(keyCode);
        if (gameAction == 2) {
            keyCode = 52;
        }
        if (gameAction == 5) {
            keyCode = 54;
        }
        if (gameAction == 1) {
            keyCode = 50;
        }
        if (gameAction == 8) {
            keyCode = 53;
        }
        this.game.handleKey(keyCode);
    }

    private void initLayout() {
        this.game = new GameState(this);
        this.lifeSpacing = GameUtil.sprites.getImage(17).getWidth() + 1;
        this.slotSpacing = GameUtil.sprites.getImage(9).getWidth() + 1;
        // Sizes come from sprite widths, so sprites must be loaded before the canvas is built.
        this.visibleCols = this.game.view.viewWidth / this.game.map.tileWidth + 2;
    }


    /**
     * Animated results panel inside a centred 84-pixel band; a height of 208 gives y0 = 62. Phases
     * 0 to 9 slide bars in at 12 and 6 pixels per phase. Phase 11 adds the title strip, phases 12
     * to 17 add one 11-pixel row each, and the text appears from phase 17.
     */
    public static void drawPanel(Graphics g, int phase, Canvas canvas, String title, String item1Label, String item1Value, String item2Label, String item2Value, String item3Label, String item3Value, String item4Label, String item4Value, String item5Label, String item5Value, String item6Label, String item6Value) {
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
            GameUtil.drawCentered(g, title, textY, canvas);
            GameUtil.drawTextRight(item1Label, 116, y0 + 17, g);
            GameUtil.drawText(item1Value, 130, y0 + 17, g);
            GameUtil.drawTextRight(item2Label, 116, y0 + 17 + 11, g);
            GameUtil.drawText(item2Value, 130, y0 + 17 + 11, g);
            GameUtil.drawTextRight(item3Label, 116, y0 + 17 + 22, g);
            GameUtil.drawText(item3Value, 130, y0 + 17 + 22, g);
            GameUtil.drawTextRight(item4Label, 116, y0 + 17 + 33, g);
            GameUtil.drawText(item4Value, 130, y0 + 17 + 33, g);
            GameUtil.drawTextRight(item5Label, 116, y0 + 17 + 44, g);
            GameUtil.drawText(item5Value, 130, y0 + 17 + 44, g);
            GameUtil.drawTextRight(item6Label, 116, y0 + 17 + 55, g);
            GameUtil.drawText(item6Value, 130, y0 + 17 + 55, g);
        }
    }

    public static void vibrate2() {
        Display.getDisplay(GameUtil.midlet).vibrate(10);
    }

    public final void hideNotify() {
        this.game.pause();
    }

    public final void showNotify() {
		if(GameUtil.soundOn)
		{
			try
			{
				this.music.start();
			}
			catch(Exception e) {
			}
		}        
    }

    public final void releaseMusic() {
        try {
			if(this.music != null)
			{
	            this.music.stop();
			}

            this.music.deallocate();
        } catch (Exception e) {

        }
    }

	private void loadMusic()
    {
        try
        {
			this.music = Manager.createPlayer(this.getClass().getResourceAsStream("/ap.mid"), "audio/midi");
			this.music.realize();
			this.music.prefetch();
			// A loop count of -1 repeats forever. Any failure leaves music unplayable, and
			// showNotify ignores the resulting exception.
			this.music.setLoopCount(-1);
        } catch (Exception e) {
            return;
        }
    }
}
