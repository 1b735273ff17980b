/*
 * Runs one level of a side-scrolling shooter as a Runnable that is re-posted through
 * Display.callSerially once per frame while state is 0. run() moves the viewport and player, steps
 * the jump phases, and moves bullets, fireballs, enemy bombs, enemies and walkers. It resolves
 * their collisions, checks the ground tiles under the player's feet, then repaints. onKeyPressed
 * switches the integer state (0 playing, 1 life lost, 2 out of lives, 3 level finished, 4 paused,
 * 5 after the star key, 6 after the last level) and restarts the frame loop where needed. Best
 * times per level are kept as five ints in the record store "RS_SEC_REC". The fields scanIndex and
 * innerIndex are loop counters shared by every method.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScene implements Runnable {

	/**
	 * Repaint target whose size sets the viewport; saveAndFinish casts it to GameCanvas or
	 * PatrolCanvas to stop music.
	 */
	private Canvas canvas;
	/**
	 * Loaded from "/b<levelIndex+1>.png"; its width sizes the goal flags and its height bounds how
	 * far bullets may rise.
	 */
	Image levelImage;
	/**
	 * Entry 0 is the tile map, entry 1 the goal sprites and entry 2 the spawn sprites; entries 1
	 * and 2 are nulled once copied.
	 */
	private StageData levelData;
	/**
	 * Tile grid; row 1 holds the tiles that bombs break and that isSolidTile tests under the
	 * player's feet.
	 */
	ImageEntry levelMap;
	/**
	 * Mode 1 means moving and alive, mode 3 exploding; stepCount counts explosion frames.
	 */
	Agent player;
	/**
	 * One per goal sprite; mode 1 active, 3 exploding, 0 finished.
	 */
	PageScreen[] walkers;
	/**
	 * Ten slots each; a null slot is free and is reused by the next shot.
	 */
	Rect[] bullets, fireballs;
	/**
	 * Two per occupied spawn slot of the current section, or null when the section has none.
	 */
	SteeringAgent[] enemies;
	/**
	 * Five sections of four spawn slots each, filled by loadLevel from the first null slot.
	 */
	private SteeringAgent[][] sectionTiles;

	/**
	 * Left is the world x of the screen's left edge; it grows by scrollSpeed each frame.
	 */
	Rect viewport;
	/**
	 * Inset copies of the player's rectangle used for collisions; every move of the player is
	 * applied to both so they stay aligned.
	 */
	private Rect bodyBox, footBox;
	int levelIndex;
	int sectionIndex;
	/**
	 * Starts at 3 and drops once per death while positive, so the fourth death ends the game.
	 */
	int livesLeft;
	/**
	 * Pixels the viewport advances per frame (1 or 2); jumpDurations is indexed with scrollSpeed -
	 * 1, so it must stay 1 or 2.
	 */
	int scrollSpeed;
	/**
	 * The player is placed this many pixels right of the viewport's left edge and drifts back to
	 * it under direction 1.
	 */
	private int scrollMargin;
	private int forwardLimit;
	/**
	 * 0 until a key is pressed, then 2 after key 6 or 1 after key 4; it stays set until
	 * resetPlayer.
	 */
	private int scrollDirection;
	/**
	 * Jump state: 0 on ground, 1 rising, 2 hanging, 3 falling.
	 */
	private int phase;
	private int phaseTicks;
	private int phaseIndex;
	/**
	 * Frames to wait before each one-pixel step of a jump; 12 steps take 1*8 + 2*3 + 3 = 17
	 * frames, rising 12 pixels.
	 */
	private int[] phaseDurations;
	/**
	 * Hang time at the top of a jump: 15 frames at scroll speed 1, 10 at speed 2.
	 */
	private int[] jumpDurations;
	int state;
	/**
	 * Set 2000 ms ahead on entering a new section and reset to 0 once that time has passed.
	 */
	long effectEndTime;
	boolean redraw;
	/**
	 * Cycles 2, 1, 0 while the player is on the ground.
	 */
	int blinkCounter;
	/**
	 * Up to three falling bombs; hazardTypes holds the first frame of the enemy that dropped each,
	 * and hazardCount the number of non-null slots.
	 */
	Agent[] hazards;
	private int[] hazardTypes;
	private int hazardCount;
	private long frameTime;
	/**
	 * Enforces a 600 ms gap between shots.
	 */
	private long lastShotTime;
	/**
	 * Animation steps (frameTick) occur at most once per 75 ms.
	 */
	private long nextFrameTime;
	boolean frameTick;
	private int groundY;

	/**
	 * Set when a level beats its stored best time; only then does saveAndFinish write the record
	 * store.
	 */
	private boolean newRecord;
	/**
	 * Best finish time in whole seconds for each of the five levels.
	 */
	int[] bestTimes;
	Rect[] goalFlags;
	int score;
	/**
	 * 50 per enemy shot and 10 per bomb destroyed; added to score when the level ends or the game
	 * is lost.
	 */
	int killScore;
	int timeBonus;
	/**
	 * Frames spent in state 3; key 5 is accepted there only after 17.
	 */
	int finishTicks;
	private int deathTicks;
	/**
	 * Holds the start timestamp while playing and elapsed milliseconds while stopped; each pause
	 * or resume subtracts it from the current time. Example: start at 1000 ms, pause at 5000 gives
	 * 4000, resume at 9000 gives 5000, finish at 10000 measures 5000 ms, leaving out the 4 s
	 * paused.
	 */
	long levelTime;

	/**
	 * Shared loop counters: a method that calls another method using them cannot rely on their
	 * values afterwards.
	 */
	private int scanIndex;
	private int innerIndex;

	/**
	 * Order matters: loadLevel sets levelImage, walkers and groundY, which resetPlayer reads; the
	 * first frame is only queued after setup is done.
	 */
	public GameScene(Canvas canvas) {
		this.newRecord = false;
		this.deathTicks = 0;
		this.levelImage = null;
		this.levelIndex = 0;
		this.sectionIndex = 0;
		this.livesLeft = 3;
		// Same durations are walked forward while rising and backward while falling, so the fall
		// mirrors the rise.
		this.phaseDurations = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 3 };
		this.jumpDurations = new int[] { 15, 10 };
		this.blinkCounter = 2;
		this.bestTimes = new int[5];
		this.canvas = canvas;
		this.state = 0;
		this.viewport = new Rect();
		this.player = new Agent(8, GameCanvas.explosionFrames);
		bodyBox = new Rect();
		footBox = new Rect();
		sectionTiles = new SteeringAgent[5][4];
		(goalFlags = new Rect[2])[0] = new Rect();
		this.goalFlags[1] = new Rect();
		this.loadLevel();
		this.resetPlayer();
		this.loadBestTimes();
		this.score = 0;
		// Starts the frame loop; each run() in state 0 queues the next.
		Display.getDisplay(AlienPatrolMidlet.instance).callSerially(this);
	}

	/**
	 * Drops the previous level's references and requests garbage collection before loading, so
	 * both levels' data need not be held at once.
	 */
	private void loadLevel() {
		levelImage = null;
		levelData = null;
		levelMap = null;
		System.gc();
		try {
			// For levelIndex 0 this is "/b1.png"; a load failure is swallowed and leaves
			// levelImage null.
			levelImage = Image
					.createImage(new StringBuffer().append("/b").append(String.valueOf(levelIndex + 1)).append(".png")
							.toString());
		} catch (Exception e2) {
		}
		loadLevelData();
		groundY = -73;
		levelMap = (ImageEntry) levelData.entries[0];
		final RectEntry goals = (RectEntry) levelData.entries[1];
		final RectEntry spawns = (RectEntry) levelData.entries[2];
		// the level is split into sections 480 pixels wide, each holding up to four spawn points
		scanIndex = 0;
		while (scanIndex < spawns.sprites.length) {
			int sectionIdx;
			final Sprite sprite = spawns.sprites[scanIndex];
			// Example: a spawn at x 1000 falls in section 2 (1000 / 480).
			sectionIdx = sprite.bounds.left / 480;
			innerIndex = 0;
			innerIndex = 0;
			// Finds the first free slot of that section; a full section leaves innerIndex at 4 and
			// the spawn is skipped.
			while (innerIndex < sectionTiles[0].length && sectionTiles[sectionIdx][innerIndex] != null) {
				++innerIndex;
			}
			if (sectionIdx < 5 && innerIndex < 4) {
				(sectionTiles[sectionIdx][innerIndex] = new SteeringAgent(sprite.imageIndex, null, 0)).position.left = sprite.bounds.left;
				// Each enemy start height is groundY plus a random offset, chosen once per level
				// load.
				sectionTiles[sectionIdx][innerIndex].position.top = groundY + AlienPatrolMidlet.randomUpTo40(40);
				sectionTiles[sectionIdx][innerIndex].position.width = sprite.bounds.width;
				sectionTiles[sectionIdx][innerIndex].position.height = sprite.bounds.height;
			}
			++scanIndex;
		}
		// Each goal sprite becomes a walker that resetPlayer revives.
		walkers = new PageScreen[goals.sprites.length];
		scanIndex = 0;
		while (scanIndex < goals.sprites.length) {
			walkers[scanIndex] = new PageScreen(goals.sprites[scanIndex]);
			++scanIndex;
		}
		levelData.entries[1] = null;
		levelData.entries[2] = null;
		finishTicks = 0;
		killScore = 0;
		// Level clock starts here; see levelTime.
		levelTime = System.currentTimeMillis();
	}

	private void loadLevelData() {
		// Builds StageData keyed by the level number as a string.
		levelData = new StageData(String.valueOf(levelIndex));
	}

	/**
	 * Puts the player back at the start of the current section (viewport.left = sectionIndex *
	 * 480) with empty projectile and bomb slots, revived walkers and fresh enemies. It is used on
	 * level start and after a lost life. It needs walkers, levelImage and groundY from loadLevel.
	 */
	private void resetPlayer() {
		redraw = true;
		effectEndTime = 0L;
		bullets = new Rect[10];
		fireballs = new Rect[10];
		hazards = new Agent[3];
		hazardTypes = new int[hazards.length];
		hazardCount = 0;
		scanIndex = 0;
		while (scanIndex < walkers.length) {
			walkers[scanIndex].mode = 1;
			walkers[scanIndex].stepCount = 0;
			++scanIndex;
		}
		viewport.left = sectionIndex * 480;
		viewport.top = 0;
		viewport.width = canvas.getWidth();
		viewport.height = canvas.getHeight();
		goalFlags[0].top = groundY;
		goalFlags[0].height = 40;
		goalFlags[0].left = viewport.left + 5;
		goalFlags[0].width = levelImage.getWidth() / 2;
		goalFlags[1].top = groundY;
		goalFlags[1].height = 40;
		goalFlags[1].left = viewport.left + levelImage.getWidth() / 2 - 5;
		goalFlags[1].width = levelImage.getWidth() / 2 - 15;
		scrollSpeed = 1;
		scrollDirection = 0;
		scrollMargin = 10;
		// Half the screen width: with a 176-pixel screen, direction 2 lets the player advance
		// until 88 pixels from the left edge.
		forwardLimit = viewport.width / 2;
		player.position.left = viewport.left + scrollMargin;
		player.position.top = -4;
		player.position.width = AlienPatrolMidlet.frameBank.getImage(8).getWidth();
		player.position.height = AlienPatrolMidlet.frameBank.getImage(8).getHeight();
		player.mode = 1;
		player.stepCount = 0;
		// Body box is inset 4 pixels on each side and 2 on top and bottom: a 24x20 frame gives a
		// 16x16 box at offset (4, 2).
		bodyBox = new Rect(player.position);
		bodyBox.left += 4;
		bodyBox.top += 2;
		bodyBox.width -= 8;
		bodyBox.height -= 4;
		// Foot box is a narrow strip 10 pixels in from each side, starting 2 pixels above the
		// frame's bottom.
		footBox = new Rect(player.position);
		footBox.left += 10;
		footBox.top += AlienPatrolMidlet.frameBank.getImage(8).getHeight() - 2;
		footBox.width -= 20;
		footBox.height = AlienPatrolMidlet.frameBank.getImage(9).getHeight() + 1;
		phaseTicks = 0;
		phaseIndex = 0;
		phase = 0;
		nextFrameTime = 0L;
		// Enemies depend on sectionIndex, so they are rebuilt after the viewport is placed.
		buildSectionEnemies();
	}

	// every spawn point of the current section yields two enemies, one per side of the screen
	private void buildSectionEnemies() {
		// Counts occupied spawn slots of the current section to size the enemy array.
		int slots = 0;
		for (scanIndex = 0; scanIndex < sectionTiles[sectionIndex].length; ++scanIndex) {
			if (sectionTiles[sectionIndex][scanIndex] != null) {
				++slots;
			}
		}
		if (slots > 0) {
			// Two enemies per slot: one slot gives an array of 2.
			enemies = new SteeringAgent[slots << 1];
			int enemyIdx = 0;
			scanIndex = 0;
			while (scanIndex < sectionTiles[sectionIndex].length) {
				if (sectionTiles[sectionIndex][scanIndex] != null) {
					// Spawns with frame 26 get a three-frame animation 26, 27, 28; others keep
					// their single frame. The third constructor argument is the enemy's team (0 or
					// 1).
					if (sectionTiles[sectionIndex][scanIndex].frames[0] == 26) {
						enemies[enemyIdx] = new SteeringAgent(new int[] { sectionTiles[sectionIndex][scanIndex].frames[0],
								sectionTiles[sectionIndex][scanIndex].frames[0] + 1,
								sectionTiles[sectionIndex][scanIndex].frames[0] + 2 },
								GameCanvas.explosionFrames, 0);
						enemies[enemyIdx + 1] = new SteeringAgent(
								new int[] { sectionTiles[sectionIndex][scanIndex].frames[0],
										sectionTiles[sectionIndex][scanIndex].frames[0] + 1,
										sectionTiles[sectionIndex][scanIndex].frames[0] + 2 },
								GameCanvas.explosionFrames, 1);
					} else {
						enemies[enemyIdx] = new SteeringAgent(
								sectionTiles[sectionIndex][scanIndex].frames[0], GameCanvas.explosionFrames, 0);
						enemies[enemyIdx + 1] = new SteeringAgent(
								sectionTiles[sectionIndex][scanIndex].frames[0], GameCanvas.explosionFrames, 1);
					}
					enemies[enemyIdx].position.left = sectionTiles[sectionIndex][scanIndex].position.left;
					enemies[enemyIdx].position.top = sectionTiles[sectionIndex][scanIndex].position.top;
					enemies[enemyIdx].position.width = sectionTiles[sectionIndex][scanIndex].position.width;
					enemies[enemyIdx].position.height = sectionTiles[sectionIndex][scanIndex].position.height;
					++enemyIdx;
					// The team 1 twin starts one screen width plus its own width further right:
					// spawn x 500, screen 176, width 20 gives x 696.
					enemies[enemyIdx].position.left = sectionTiles[sectionIndex][scanIndex].position.left + viewport.width
							+ sectionTiles[sectionIndex][scanIndex].position.width;
					enemies[enemyIdx].position.top = sectionTiles[sectionIndex][scanIndex].position.top;
					enemies[enemyIdx].position.width = sectionTiles[sectionIndex][scanIndex].position.width;
					enemies[enemyIdx].position.height = sectionTiles[sectionIndex][scanIndex].position.height;
					++enemyIdx;
				}
				++scanIndex;
			}
		} else {
			enemies = null;
		}
	}

	/**
	 * In state 0 each call runs one full frame and queues the next; states 1 and 3 run short
	 * animations; the rest repaint once and stop.
	 */
	public final void run() {
		switch (state) {
		case 0: {
			frameTime = System.currentTimeMillis();
			frameTick = false;
			// animations advance at most every 75 ms
			if (nextFrameTime < frameTime) {
				nextFrameTime = frameTime + 75L;
				frameTick = true;
			}
			final GameScene gameScene = this;
			// Only modes 1 and 3 act here; other modes leave the player unchanged.
			switch (gameScene.player.mode) {
			case 1: {
				// The viewport advances by the speed chosen on the previous frame; the branches
				// below pick the speed for the next.
				gameScene.viewport.left += gameScene.scrollSpeed;
				// With direction 2 and the player left of forwardLimit, the screen scrolls 1
				// while the player moves 2. The player creeps forward 1 pixel per frame until
				// mid-screen.
				if (gameScene.scrollDirection == 2
						&& gameScene.player.position.left < gameScene.viewport.left + gameScene.forwardLimit) {
					gameScene.scrollSpeed = 1;
					final Agent player = gameScene.player;
					player.position.left += 2;
					final Rect bodyBox = gameScene.bodyBox;
					bodyBox.left += 2;
					final Rect footBox = gameScene.footBox;
					footBox.left += 2;
					break;
				}
				// Direction 1 scrolls 2 while the player moves 1, so the player drifts back 1
				// pixel per frame: from 5 pixels past scrollMargin it reaches the margin in 5
				// frames.
				if (gameScene.scrollDirection == 1
						&& gameScene.player.position.left > gameScene.viewport.left + gameScene.scrollMargin) {
					gameScene.scrollSpeed = 2;
					final Agent player = gameScene.player;
					++player.position.left;
					final Rect bodyBox = gameScene.bodyBox;
					++bodyBox.left;
					final Rect footBox = gameScene.footBox;
					++footBox.left;
					break;
				}
				// Once the player has reached the limit for its direction, the scroll speed equals
				// the direction (1 or 2) and the player keeps pace with the screen.
				if (gameScene.scrollDirection != 0) {
					gameScene.scrollSpeed = gameScene.scrollDirection;
					final Agent player = gameScene.player;
					player.position.left += gameScene.scrollSpeed;
					final Rect bodyBox = gameScene.bodyBox;
					bodyBox.left += gameScene.scrollSpeed;
					final Rect footBox = gameScene.footBox;
					footBox.left += gameScene.scrollSpeed;
					break;
				}
				gameScene.scrollDirection = 0;
				final Agent player = gameScene.player;
				player.position.left += gameScene.scrollSpeed;
				final Rect bodyBox = gameScene.bodyBox;
				bodyBox.left += gameScene.scrollSpeed;
				final Rect footBox = gameScene.footBox;
				footBox.left += gameScene.scrollSpeed;
				break;
			}
			case 3: {
				// The explosion advances once per animation tick and vibrates each time; on its
				// last frame a life is spent or, with none left, the game ends.
				if (gameScene.frameTick) {
					final Agent player = gameScene.player;
					++player.stepCount;
					GameCanvas.vibrate();
					if (gameScene.player.stepCount == GameCanvas.explosionFrames.length) {
						if (gameScene.livesLeft > 0) {
							--gameScene.livesLeft;
							gameScene.state = 1;
							// Converts levelTime to elapsed time so the time spent dead is
							// excluded; the matching resume is on key 5 in state 1.
							gameScene.levelTime = System.currentTimeMillis() - gameScene.levelTime;
							break;
						}
						final GameScene lostScene = gameScene;
						gameScene.state = 2;
						// killScore is added at game over because the level never finishes.
						lostScene.score += lostScene.killScore;
					}
					break;
				}
				break;
			}
			}
			// Goal flags move with the screen, staying fixed relative to it.
			gameScene.goalFlags[0].left += gameScene.scrollSpeed;
			gameScene.goalFlags[1].left += gameScene.scrollSpeed;
			if (gameScene.effectEndTime < gameScene.frameTime) {
				gameScene.effectEndTime = 0L;
			}
			// Jump: phase 1 climbs one pixel per entry of phaseDurations (12 pixels over 17
			// frames), phase 2 hangs for jumpDurations[scrollSpeed - 1] frames, phase 3 walks
			// phaseIndex back from 11 to 0 to descend the same 12 pixels.
			if (gameScene.phase == 0) {
				--gameScene.blinkCounter;
				if (gameScene.blinkCounter == -1) {
					gameScene.blinkCounter = 2;
				}
			} else if (gameScene.phase == 1) {
				++gameScene.phaseTicks;
				if (gameScene.phaseTicks >= gameScene.phaseDurations[gameScene.phaseIndex]) {
					final Agent player = gameScene.player;
					--player.position.top;
					final Rect bodyBox = gameScene.bodyBox;
					--bodyBox.top;
					final Rect footBox = gameScene.footBox;
					--footBox.top;
					gameScene.phaseTicks = 0;
					++gameScene.phaseIndex;
					if (gameScene.phaseIndex == gameScene.phaseDurations.length) {
						gameScene.phase = 2;
						gameScene.phaseIndex = gameScene.phaseDurations.length - 1;
					}
				}
			} else if (gameScene.phase == 2) {
				++gameScene.phaseTicks;
				if (gameScene.phaseTicks >= gameScene.jumpDurations[gameScene.scrollSpeed - 1]) {
					gameScene.phase = 3;
					gameScene.phaseTicks = 0;
				}
			} else if (gameScene.phase == 3) {
				++gameScene.phaseTicks;
				if (gameScene.phaseTicks >= gameScene.phaseDurations[gameScene.phaseIndex]) {
					final Agent player = gameScene.player;
					++player.position.top;
					final Rect bodyBox = gameScene.bodyBox;
					++bodyBox.top;
					final Rect footBox = gameScene.footBox;
					++footBox.top;
					gameScene.phaseTicks = 0;
					--gameScene.phaseIndex;
					if (gameScene.phaseIndex < 0) {
						gameScene.phase = 0;
						gameScene.phaseIndex = 0;
					}
				}
			}
			// A new section starts when the player's center crosses a 480-pixel boundary: center
			// 960 means section 2.
			if (gameScene.player.position.getCenterX() / 480 > gameScene.sectionIndex) {
				gameScene.sectionIndex = gameScene.player.position.getCenterX() / 480;
				gameScene.redraw = true;
				gameScene.effectEndTime = gameScene.frameTime + 2000L;
				// Sections 0 to 4 get enemies; reaching section 5 ends the level.
				if (gameScene.sectionIndex < 5) {
					gameScene.buildSectionEnemies();
				}
				if (gameScene.sectionIndex == 5) {
					final GameScene finishedScene = gameScene;
					gameScene.state = 3;
					// From here on levelTime is whole seconds. A finish in 100 s earns (131 - 100)
					// * 100 = 3100 bonus; above 130 s the bonus is 0.
					finishedScene.levelTime = (System.currentTimeMillis() - finishedScene.levelTime) / 1000L;
					if (130L >= finishedScene.levelTime) {
						finishedScene.timeBonus = (int) (131L - finishedScene.levelTime) * 100;
					} else {
						finishedScene.timeBonus = 0;
					}
					final GameScene scoredScene = finishedScene;
					scoredScene.score = scoredScene.score + finishedScene.killScore + finishedScene.timeBonus;
					// With the default best time of 130, any finish under 130 s counts as a
					// record.
					if (finishedScene.levelTime < finishedScene.bestTimes[finishedScene.levelIndex]) {
						finishedScene.bestTimes[finishedScene.levelIndex] = (int) finishedScene.levelTime;
						finishedScene.newRecord = true;
					}
				}
			}
			final GameScene bulletScene = gameScene;
			gameScene.scanIndex = 0;
			while (bulletScene.scanIndex < bulletScene.bullets.length) {
				if (bulletScene.bullets[bulletScene.scanIndex] != null) {
					final Rect rect = bulletScene.bullets[bulletScene.scanIndex];
					// Bullets move right by 2 under direction 2, 1 under direction 1, otherwise by
					// scrollSpeed, and rise 2 pixels per frame.
					rect.left += ((bulletScene.scrollDirection == 2) ? 2 : ((bulletScene.scrollDirection == 1) ? 1
							: bulletScene.scrollSpeed));
					bulletScene.bullets[bulletScene.scanIndex].top -= 2;
					// Removed once above viewport.top by more than the level image height minus
					// 32.
					if (bulletScene.bullets[bulletScene.scanIndex].top < bulletScene.viewport.top
							- (bulletScene.levelImage.getHeight() - 32)) {
						bulletScene.bullets[bulletScene.scanIndex] = null;
					} else {
						if (bulletScene.enemies != null) {
							for (bulletScene.innerIndex = 0; bulletScene.innerIndex < bulletScene.enemies.length; ++bulletScene.innerIndex) {
								if (bulletScene.enemies[bulletScene.innerIndex] != null) {
									// Only enemies that are active and not already exploding can
									// be hit; the hit consumes the bullet and starts the enemy's
									// explosion.
									if (bulletScene.enemies[bulletScene.innerIndex].mode != 0) {
										if (bulletScene.enemies[bulletScene.innerIndex].mode != 3
												&& bulletScene.bullets[bulletScene.scanIndex]
														.intersects(bulletScene.enemies[bulletScene.innerIndex].position)) {
											bulletScene.bullets[bulletScene.scanIndex] = null;
											bulletScene.enemies[bulletScene.innerIndex].mode = 3;
											bulletScene.killScore += 50;
											break;
										}
									}
								}
							}
						}
						// A bullet that missed every enemy can still destroy one bomb.
						if (bulletScene.bullets[bulletScene.scanIndex] != null) {
							for (bulletScene.innerIndex = 0; bulletScene.innerIndex < bulletScene.hazards.length; ++bulletScene.innerIndex) {
								if (bulletScene.hazards[bulletScene.innerIndex] != null) {
									if (bulletScene.hazards[bulletScene.innerIndex].position
											.intersects(bulletScene.bullets[bulletScene.scanIndex])) {
										bulletScene.hazards[bulletScene.innerIndex] = null;
										bulletScene.hazardCount--;
										bulletScene.bullets[bulletScene.scanIndex] = null;
										bulletScene.killScore += 10;
										break;
									}
								}
							}
						}
					}
				}
				++bulletScene.scanIndex;
			}
			final GameScene fireballScene = gameScene;
			gameScene.scanIndex = 0;
			while (fireballScene.scanIndex < fireballScene.fireballs.length) {
				if (fireballScene.fireballs[fireballScene.scanIndex] != null) {
					// Fireballs fly right 3 pixels per frame and vanish past the right edge. Only
					// walkers in mode 1 with sprite.startFrame at 0 can be hit, and hitting one scores
					// nothing.
					fireballScene.fireballs[fireballScene.scanIndex].left += 3;
					// Removed once its left edge passes the screen's right edge.
					if (fireballScene.fireballs[fireballScene.scanIndex].left <= fireballScene.viewport.getRight()) {
						for (fireballScene.innerIndex = 0; fireballScene.innerIndex < fireballScene.walkers.length; ++fireballScene.innerIndex) {
							if (fireballScene.walkers[fireballScene.innerIndex].mode == 1
									&& fireballScene.fireballs[fireballScene.scanIndex]
											.intersects(fireballScene.walkers[fireballScene.innerIndex].sprite.collisionBox)
									&& fireballScene.walkers[fireballScene.innerIndex].sprite.startFrame == 0) {
								fireballScene.walkers[fireballScene.innerIndex].mode = 3;
								fireballScene.fireballs[fireballScene.scanIndex] = null;
								break;
							}
						}
						// A fireball that hit no walker can still destroy one bomb.
						if (fireballScene.fireballs[fireballScene.scanIndex] != null) {
							for (fireballScene.innerIndex = 0; fireballScene.innerIndex < fireballScene.hazards.length; ++fireballScene.innerIndex) {
								if (fireballScene.hazards[fireballScene.innerIndex] != null) {
									if (fireballScene.hazards[fireballScene.innerIndex].position
											.intersects(fireballScene.fireballs[fireballScene.scanIndex])) {
										fireballScene.hazards[fireballScene.innerIndex] = null;
										fireballScene.hazardCount--;
										fireballScene.fireballs[fireballScene.scanIndex] = null;
										fireballScene.killScore += 10;
										break;
									}
								}
							}
						}
					} else {
						fireballScene.fireballs[fireballScene.scanIndex] = null;
					}
				}
				++fireballScene.scanIndex;
			}
			final GameScene hazardScene = gameScene;
			gameScene.scanIndex = 0;
			while (hazardScene.scanIndex < hazardScene.hazards.length) {
				if (hazardScene.hazards[hazardScene.scanIndex] != null) {
					switch (hazardScene.hazards[hazardScene.scanIndex].mode) {
					// Falling bombs move with the screen and drop 1 pixel per frame until their
					// bottom passes 16.
					case 1: {
						hazardScene.hazards[hazardScene.scanIndex].position.left += hazardScene.scrollSpeed;
						final Rect position = hazardScene.hazards[hazardScene.scanIndex].position;
						++position.top;
						if (hazardScene.hazards[hazardScene.scanIndex].position.getBottom() > 16) {
							// Only bombs from enemies with frame 26 explode on landing; any other
							// bomb is just removed.
							if (hazardScene.hazardTypes[hazardScene.scanIndex] == 26) {
								// the bomb lands on the ground and breaks the tile below it
								hazardScene.hazards[hazardScene.scanIndex].mode = 3;
								// Snaps the explosion to the center of the tile column: center x
								// 100 with 16-pixel tiles gives column 6 and left 96 + 8 - width /
								// 2.
								final int column = Math
										.abs(hazardScene.hazards[hazardScene.scanIndex].position.getCenterX()
												/ hazardScene.levelMap.tileWidth);
								hazardScene.hazards[hazardScene.scanIndex].position.left = column * hazardScene.levelMap.tileWidth
										+ hazardScene.levelMap.tileWidth / 2
										- hazardScene.hazards[hazardScene.scanIndex].position.width / 2;
								// Breaks the tile below: indices 1 to 5 become 6, 22 becomes 23,
								// 24 becomes 25, 36 to 38 become 39. These results are the values
								// isSolidTile tests, so walking onto them kills the player.
								if (hazardScene.levelMap.tiles[1][column].imageIndex >= 1
										&& hazardScene.levelMap.tiles[1][column].imageIndex <= 5) {
									hazardScene.levelMap.tiles[1][column].imageIndex = 6;
									hazardScene.levelMap.tiles[1][column].sheet = AlienPatrolMidlet.frameBank.frames[6];
								} else if (hazardScene.levelMap.tiles[1][column].imageIndex == 22) {
									hazardScene.levelMap.tiles[1][column].imageIndex = 23;
									hazardScene.levelMap.tiles[1][column].sheet = AlienPatrolMidlet.frameBank.frames[23];
								} else if (hazardScene.levelMap.tiles[1][column].imageIndex == 24) {
									hazardScene.levelMap.tiles[1][column].imageIndex = 25;
									hazardScene.levelMap.tiles[1][column].sheet = AlienPatrolMidlet.frameBank.frames[25];
								}
								if (hazardScene.levelMap.tiles[1][column].imageIndex >= 36
										&& hazardScene.levelMap.tiles[1][column].imageIndex <= 38) {
									hazardScene.levelMap.tiles[1][column].imageIndex = 39;
									hazardScene.levelMap.tiles[1][column].sheet = AlienPatrolMidlet.frameBank.frames[39];
								}
								// Arms the countdown that state 1 uses before calling
								// loadLevelData.
								hazardScene.deathTicks = 2;
								break;
							}
							hazardScene.hazards[hazardScene.scanIndex] = null;
							hazardScene.hazardCount--;
							break;
						}
						// A falling bomb touching the living player's body destroys both.
						if (hazardScene.player.mode == 1) {
							if (hazardScene.hazards[hazardScene.scanIndex].position
									.intersects(hazardScene.bodyBox)) {
								hazardScene.hazards[hazardScene.scanIndex].mode = 3;
								hazardScene.player.mode = 3;
								break;
							}
						}
						break;
					}
					case 3: {
						if (hazardScene.frameTick) {
							// Removed after its last explosion frame; otherwise one frame per
							// animation tick.
							if (hazardScene.hazards[hazardScene.scanIndex].stepCount >= hazardScene.hazards[hazardScene.scanIndex].explosionFrames.length - 1) {
								hazardScene.hazards[hazardScene.scanIndex] = null;
								hazardScene.hazardCount--;
								break;
							}
							final Agent agent = hazardScene.hazards[hazardScene.scanIndex];
							++agent.stepCount;
						}
						break;
					}
					}
				}
				++hazardScene.scanIndex;
			}
			final GameScene enemyScene = gameScene;
			if (gameScene.enemies != null) {
				// World x where the current section ends: section 1 ends at 960.
				final int sectionEnd = (enemyScene.sectionIndex + 1) * 480;
				enemyScene.scanIndex = 0;
				while (enemyScene.scanIndex < enemyScene.enemies.length) {
					if (enemyScene.enemies[enemyScene.scanIndex] != null) {
						switch (enemyScene.enemies[enemyScene.scanIndex].mode) {
						// Mode 0 waits: team 0 activates once its right edge is left of the
						// screen, team 1 once it is within one width of the screen's right edge.
						case 0: {
							if (enemyScene.enemies[enemyScene.scanIndex].team == 0) {
								if (enemyScene.enemies[enemyScene.scanIndex].position.getRight() < enemyScene.viewport.left) {
									enemyScene.enemies[enemyScene.scanIndex].mode = 1;
									break;
								}
								break;
							} else {
								if (enemyScene.enemies[enemyScene.scanIndex].position.getRight() < enemyScene.viewport
										.getRight() + enemyScene.enemies[enemyScene.scanIndex].position.width) {
									enemyScene.enemies[enemyScene.scanIndex].mode = 1;
									break;
								}
								break;
							}
						}
						case 1: {
							// Each tick, an enemy fully on screen may drop a bomb when
							// randomInt(25) returns 0 and fewer than three bombs exist.
							if (enemyScene.frameTick && enemyScene.hazardCount < enemyScene.hazards.length
									&& AlienPatrolMidlet.randomInt(25) == 0
									&& enemyScene.enemies[enemyScene.scanIndex].position.left > enemyScene.viewport.left
									&& enemyScene.enemies[enemyScene.scanIndex].position.getRight() < enemyScene.viewport
											.getRight()) {
								// hazardCount below the array length means a null slot exists, so
								// this search stops on one.
								enemyScene.innerIndex = 0;
								while (enemyScene.innerIndex < enemyScene.hazards.length) {
									if (enemyScene.hazards[enemyScene.innerIndex] == null) {
										break;
									}
									++enemyScene.innerIndex;
								}
								(enemyScene.hazards[enemyScene.innerIndex] = new Agent(16, GameCanvas.explosionFrames))
										.mode = 1;
								enemyScene.hazards[enemyScene.innerIndex].position.left = enemyScene.enemies[enemyScene.scanIndex].position
										.getCenterX();
								enemyScene.hazards[enemyScene.innerIndex].position.top = enemyScene.enemies[enemyScene.scanIndex].position
										.getBottom();
								enemyScene.hazards[enemyScene.innerIndex].position.width = AlienPatrolMidlet.frameBank
										.getImage(16).getWidth();
								enemyScene.hazards[enemyScene.innerIndex].position.height = AlienPatrolMidlet.frameBank
										.getImage(16).getHeight();
								// Records the dropping enemy's first frame, which decides at
								// landing whether the bomb breaks tiles.
								enemyScene.hazardTypes[enemyScene.innerIndex] = enemyScene.enemies[enemyScene.scanIndex].frames[0];
								final GameScene spawnScene = enemyScene;
								++spawnScene.hazardCount;
							}
							// Both teams switch to mode 2 once the screen's right edge passes the
							// section end.
							if (enemyScene.enemies[enemyScene.scanIndex].team == 0) {
								if (enemyScene.viewport.getRight() > sectionEnd) {
									enemyScene.enemies[enemyScene.scanIndex].mode = 2;
								}
							} else if (enemyScene.viewport.getRight() > sectionEnd) {
								enemyScene.enemies[enemyScene.scanIndex].mode = 2;
							}
							enemyScene.enemies[enemyScene.scanIndex].update(enemyScene);
							break;
						}
						case 2: {
							enemyScene.enemies[enemyScene.scanIndex].update(enemyScene);
							break;
						}
						case 3: {
							enemyScene.enemies[enemyScene.scanIndex].update(enemyScene);
							// The enemy is removed when its explosion count reaches the number of
							// explosion frames.
							if (enemyScene.enemies[enemyScene.scanIndex].stepCount == GameCanvas.explosionFrames.length) {
								enemyScene.enemies[enemyScene.scanIndex] = null;
								break;
							}
							break;
						}
						}
					}
					++enemyScene.scanIndex;
				}
			}
			final GameScene walkerScene = gameScene;
			gameScene.scanIndex = 0;
			while (walkerScene.scanIndex < walkerScene.walkers.length) {
				switch (walkerScene.walkers[walkerScene.scanIndex].mode) {
				case 1: {
					// A walker with startFrame 0 touching the player's body or feet kills both;
					// others never collide.
					if ((walkerScene.bodyBox.intersects(walkerScene.walkers[walkerScene.scanIndex].sprite.collisionBox)
							|| walkerScene.footBox
									.intersects(walkerScene.walkers[walkerScene.scanIndex].sprite.collisionBox))
							&& walkerScene.walkers[walkerScene.scanIndex].sprite.startFrame == 0) {
						walkerScene.player.mode = 3;
						walkerScene.walkers[walkerScene.scanIndex].mode = 3;
						break;
					}
					break;
				}
				case 3: {
					if (walkerScene.frameTick) {
						final PageScreen pageScreen = walkerScene.walkers[walkerScene.scanIndex];
						++pageScreen.stepCount;
					}
					if (walkerScene.walkers[walkerScene.scanIndex].stepCount == GameCanvas.explosionFrames.length) {
						walkerScene.walkers[walkerScene.scanIndex].mode = 0;
						break;
					}
					break;
				}
				}
				++walkerScene.scanIndex;
			}
			final GameScene tileScene = gameScene;
			// Tile row under the feet; only row 1 is tested, at the foot box's left and right
			// edges.
			final int row = gameScene.footBox.getBottom() / gameScene.levelMap.tileHeight;
			if (row == 1 && tileScene.player.mode == 1) {
				// Example: foot box left 70 with 16-pixel tiles tests column 4.
				if (isSolidTile(tileScene.levelMap, tileScene.footBox.left / tileScene.levelMap.tileWidth, row)) {
					tileScene.player.mode = 3;
				}
				if (isSolidTile(tileScene.levelMap, tileScene.footBox.getRight() / tileScene.levelMap.tileWidth, row)) {
					tileScene.player.mode = 3;
				}
			}
			// Repaints once per frame, after all updates.
			canvas.repaint();
			final GameScene timingScene = gameScene;
			// keep at least 25 ms per frame
			final long spent = System.currentTimeMillis() - timingScene.frameTime;
			if (spent < 25L) {
				try {
					Thread.sleep(25L - spent);
				} catch (Exception ex) {
				}
			}
			// Queues the next frame even after a state change, so the frame that first shows the
			// new state still runs here; later calls take that state's own branch.
			Display.getDisplay(AlienPatrolMidlet.instance).callSerially(this);
			break;
		}
		case 1: {
			// Counts down deathTicks once per call, repainting and re-queuing each time; at 0 it
			// reloads level data and stops. With no countdown it repaints once and waits for key
			// 5.
			final GameScene deathScene = this;
			if (deathScene.deathTicks > 0) {
				--deathScene.deathTicks;
				if (deathScene.deathTicks == 0) {
					deathScene.loadLevelData();
					break;
				}
				canvas.repaint();
				Display.getDisplay(AlienPatrolMidlet.instance).callSerially(deathScene);
				break;
			} else {
				canvas.repaint();
				break;
			}
		}
		// Shows the finish screen for 17 frames, then stops queuing.
		case 3: {
			final GameScene finishScene = this;
			++finishScene.finishTicks;
			canvas.repaint();
			if (finishScene.finishTicks < 17) {
				Display.getDisplay(AlienPatrolMidlet.instance).callSerially(finishScene);
				break;
			}
			break;
		}
		case 2:
		case 4:
		case 5:
		case 6: {
			canvas.repaint();
			break;
		}
		}
	}

	/**
	 * True for tile indices 6, 23, 25 and 39, the values that bomb landings write into row 1.
	 */
	private static boolean isSolidTile(final ImageEntry map, final int column, final int row) {
		return map.tiles[row][column].imageIndex == 6
				|| map.tiles[row][column].imageIndex == 23
				|| map.tiles[row][column].imageIndex == 25
				|| map.tiles[row][column].imageIndex == 39;
	}

	/**
	 * Handles one key press for the current state; states that resume play re-queue run()
	 * themselves because the frame loop stops outside state 0.
	 */
	public final void onKeyPressed(final int key) {
		final GameScene gameScene = this;
		switch (gameScene.state) {
		case 0: {
			if (gameScene.player.mode == 1) {
				// A jump only starts from the ground (phase 0).
				if (key == Canvas.KEY_NUM2 && gameScene.phase == 0) {
					gameScene.phase = 1;
				}
				// Key 5 fires one bullet and one fireball at once, each into its first free slot;
				// either is skipped when its ten slots are full.
				if (key == Canvas.KEY_NUM5 && gameScene.lastShotTime + 600L < System.currentTimeMillis()) {
					gameScene.lastShotTime = System.currentTimeMillis();
					gameScene.scanIndex = 0;
					while (gameScene.scanIndex < gameScene.bullets.length && gameScene.bullets[gameScene.scanIndex] != null) {
						++gameScene.scanIndex;
					}
					if (gameScene.scanIndex < gameScene.bullets.length) {
						gameScene.bullets[gameScene.scanIndex] = new Rect();
						// The bullet starts 13 pixels into the player, just above it.
						gameScene.bullets[gameScene.scanIndex].left = gameScene.player.position.left + 13;
						gameScene.bullets[gameScene.scanIndex].top = gameScene.player.position.top
								- AlienPatrolMidlet.frameBank.getImage(12).getHeight();
						gameScene.bullets[gameScene.scanIndex].width = AlienPatrolMidlet.frameBank.getImage(12)
								.getWidth();
						gameScene.bullets[gameScene.scanIndex].height = AlienPatrolMidlet.frameBank.getImage(12)
								.getHeight();
					}
					gameScene.scanIndex = 0;
					while (gameScene.scanIndex < gameScene.fireballs.length && gameScene.fireballs[gameScene.scanIndex] != null) {
						++gameScene.scanIndex;
					}
					if (gameScene.scanIndex < gameScene.fireballs.length) {
						gameScene.fireballs[gameScene.scanIndex] = new Rect();
						// The fireball starts at the player's right edge, 10 pixels below its top.
						gameScene.fireballs[gameScene.scanIndex].left = gameScene.player.position.getRight();
						gameScene.fireballs[gameScene.scanIndex].top = gameScene.player.position.top + 10;
						gameScene.fireballs[gameScene.scanIndex].width = AlienPatrolMidlet.frameBank.getImage(11)
								.getWidth();
						gameScene.fireballs[gameScene.scanIndex].height = AlienPatrolMidlet.frameBank.getImage(11)
								.getHeight();
					}
				}
				if (key == Canvas.KEY_NUM6) {
					gameScene.scrollDirection = 2;
				}
				if (key == Canvas.KEY_NUM4) {
					gameScene.scrollDirection = 1;
				}
				if (key == Canvas.KEY_POUND) {
					pauseLevel();
				}
				if (key == Canvas.KEY_STAR) {
					// State 5 does not touch levelTime, so the clock keeps running.
					gameScene.state = 5;
				}
				break;
			}
			break;
		}
		case 1: {
			if (key == Canvas.KEY_NUM5) {
				gameScene.state = 0;
				// Respawns at the start of the current section; the time subtraction restores the
				// clock stopped at death.
				gameScene.resetPlayer();
				gameScene.levelTime = System.currentTimeMillis() - gameScene.levelTime;
				Display.getDisplay(AlienPatrolMidlet.instance).callSerially(gameScene);
				return;
			}
			return;
		}
		case 2: {
			// Any key ends the game after the last life.
			saveAndFinish();
			break;
		}
		case 6: {
			if (key == Canvas.KEY_NUM5) {
				saveAndFinish();
				return;
			}
			break;
		}
		case 3: {
			if (key == Canvas.KEY_NUM5 && gameScene.finishTicks >= 17) {
				// Moves to the next level; after the fifth (index 5) the game goes to state 6
				// instead.
				++gameScene.levelIndex;
				if (gameScene.levelIndex < 5) {
					gameScene.sectionIndex = 0;
					gameScene.loadLevel();
					gameScene.resetPlayer();
					gameScene.state = 0;
					Display.getDisplay(AlienPatrolMidlet.instance).callSerially(gameScene);
					return;
				}
				gameScene.state = 6;
				Display.getDisplay(AlienPatrolMidlet.instance).callSerially(gameScene);
				break;
			}
			break;
		}
		case 4: {
			// Either # or 5 resumes; the subtraction shifts the start time past the pause.
			if (key == Canvas.KEY_POUND || key == Canvas.KEY_NUM5) {
				gameScene.state = 0;
				gameScene.levelTime = System.currentTimeMillis() - gameScene.levelTime;
				Display.getDisplay(AlienPatrolMidlet.instance).callSerially(gameScene);
				break;
			}
			break;
		}
		case 5: {
			// # resumes from state 5 and * ends the game through saveAndFinish.
			if (key == Canvas.KEY_POUND) {
				gameScene.state = 0;
				gameScene.redraw = true;
				Display.getDisplay(AlienPatrolMidlet.instance).callSerially(gameScene);
			}
			if (key == Canvas.KEY_STAR) {
				saveAndFinish();
				break;
			}
			break;
		}
		}
	}

	/**
	 * Stops the clock by storing elapsed time; onKeyPressed in state 4 restarts it.
	 */
	public final void pauseLevel() {
		state = 4;
		levelTime = System.currentTimeMillis() - levelTime;
	}

	/**
	 * Writes the five best times as 20 bytes into the store's first record (or adds one), ignoring
	 * any store error. It then stops music and opens the high-score form when the score beats the
	 * last highScores entry, else returns to the screen shown by showScreen.
	 */
	private void saveAndFinish() {
		if (newRecord) {
			try {
				final ByteArrayOutputStream stream = new ByteArrayOutputStream();
				final DataOutputStream dataOutputStream = new DataOutputStream(stream);
				final RecordStore openRecordStore = RecordStore.openRecordStore("RS_SEC_REC", true);
				for (scanIndex = 0; scanIndex < 5; ++scanIndex) {
					dataOutputStream.writeInt(bestTimes[scanIndex]);
				}
				if (openRecordStore.getNumRecords() == 0) {
					openRecordStore.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
				} else {
					innerIndex = openRecordStore.enumerateRecords(null, null, true)
							.nextRecordId();
					openRecordStore.setRecord(innerIndex, stream.toByteArray(), 0, stream.toByteArray().length);
				}
				openRecordStore.closeRecordStore();
			} catch (Exception ex) {
			}
		}
		if (canvas instanceof GameCanvas) ((GameCanvas) canvas).stopMusic();
		else ((PatrolCanvas) canvas).stopMusic();
		final int score = this.score;
		boolean isHighScore;
		if (score > ((HighScoreEntry) AlienPatrolMidlet.highScores.elementAt(AlienPatrolMidlet.highScores.size() - 1)).score) {
			isHighScore = true;
		} else {
			isHighScore = false;
		}
		if (isHighScore) {
			final HighScoreForm current = new HighScoreForm(this.score);
			Display.getDisplay(AlienPatrolMidlet.instance).setCurrent(current);
			return;
		}
		AlienPatrolMidlet.showScreen();
	}

	private void loadBestTimes() {
		try {
			// Opening without creation throws when the store does not exist, so a first run falls
			// into the catch and gets 130 s for every level.
			final RecordStore openRecordStore = RecordStore.openRecordStore("RS_SEC_REC", false);
			final RecordEnumeration enumerateRecords = openRecordStore.enumerateRecords(null, null, false);
			// An existing but empty store leaves bestTimes at its initial zeros.
			if (enumerateRecords.hasNextElement()) {
				final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(
						enumerateRecords.nextRecord()));
				for (scanIndex = 0; scanIndex < 5; ++scanIndex) {
					bestTimes[scanIndex] = dataInputStream.readInt();
				}
			}
			openRecordStore.closeRecordStore();
		} catch (Exception ex) {
			for (scanIndex = 0; scanIndex < 5; ++scanIndex) {
				bestTimes[scanIndex] = 130;
			}
		}
	}
}
