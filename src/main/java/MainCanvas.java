/*
 * Draws and drives the menu screen. keyPressed maps keys to left, fire and right, then changes the
 * shared fields of the controller: state, selected index, current label array, tick counters, busy
 * flag and logo. It then either repaints or queues the controller with callSerially, and paint
 * draws according to controller.state. Menu actions are chosen by comparing the selected label's
 * text with getString results, so labels and those strings must stay in step. The menu music is a
 * looping MIDI player, started and stopped by the sound toggle and by showNotify.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MainCanvas extends FullCanvas {
    /**
     * Holds the state that paint and keyPressed both read and change. It is created after both
     * label arrays exist.
     */
    HighScoreTask controller;
    /**
     * keyPressed identifies entries by their text (strings 0, 15, 1, 14, 33 and 2), so the order
     * here only sets display order.
     */
    String[] menuItems;
    /**
     * Settings labels: the vibration toggle, the sound toggle and string 22, which switches back
     * to menuItems.
     */
    String[] subMenuItems;
    /**
     * Null until startMusic first assigns it. stopMusic keeps the object so that the next
     * startMusic can close it.
     */
    private Player player;

    public MainCanvas() {
        menuItems = new String[6];
        menuItems[0] = AlienPatrolMidlet.getString(0);
        menuItems[1] = AlienPatrolMidlet.getString(15);
        menuItems[2] = AlienPatrolMidlet.getString(1);
        menuItems[3] = AlienPatrolMidlet.getString(14);
        menuItems[4] = AlienPatrolMidlet.getString(33);
        menuItems[5] = AlienPatrolMidlet.getString(2);
        subMenuItems = new String[3];
        // Built as string 19, a space, then string 20 if vibraOn is set or 21 if not. keyPressed
        // rebuilds it the same way and finds it by prefix.
        subMenuItems[0] = new StringBuffer().append(AlienPatrolMidlet.getString(19)).append(" ").append(AlienPatrolMidlet.vibraOn ? AlienPatrolMidlet.getString(20) : AlienPatrolMidlet.getString(21)).toString();
        // Built like the vibration entry, from string 32 and soundOn. keyPressed finds it by the
        // string-32 prefix.
        subMenuItems[1] = new StringBuffer().append(AlienPatrolMidlet.getString(32)).append(" ").append(AlienPatrolMidlet.soundOn ? AlienPatrolMidlet.getString(20) : AlienPatrolMidlet.getString(21)).toString();
        subMenuItems[2] = AlienPatrolMidlet.getString(22);
        controller = new HighScoreTask(this);
    }

    /**
     * The splash image is centred on the canvas. With no splash image only black is drawn.
     */
    public final void drawBackground(Graphics g) {
        // The whole canvas is cleared first, so the splash sits on black even when it is smaller
        // than the screen.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (AlienPatrolMidlet.splashImage != null) {
            g.drawImage(AlienPatrolMidlet.splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
    }

    /**
     * The bar sits 16 pixels above the bottom. Images 19 and 18 cap its two ends.
     */
    public final void drawScreen(Graphics g) {
        drawBackground(g);
        g.setColor(0, 0, 0);
        // The fill spans x 10 to width-10, and its height comes from image 19, so the bar is as
        // tall as its end caps.
        g.fillRect(10, getHeight() - 16, getWidth() - 20, AlienPatrolMidlet.frameBank.getImage(19).getHeight());
        g.drawImage(AlienPatrolMidlet.frameBank.getImage(19), 10, getHeight() - 16, Graphics.TOP | Graphics.LEFT);
        g.drawImage(AlienPatrolMidlet.frameBank.getImage(18), getWidth() - 10, getHeight() - 16, Graphics.TOP | Graphics.RIGHT);
        // A counter outside 0 to 4 leaves its value at 0, which puts that arrow against the screen
        // edge.
        int leftArrowX = 0;
        int rightArrowOffset = 0;
        // The left arrow rests at x 19 when flashTicks is 0. Values 1 to 4 give x 13, 15, 17 and
        // 18, so a LEFT press (tick 1) first shows it 6 pixels nearer the edge.
        switch (controller.flashTicks) {
            case 0: {
                leftArrowX = 19;
                break;
            }
            case 1: {
                leftArrowX = 13;
                break;
            }
            case 2: {
                leftArrowX = 15;
                break;
            }
            case 3: {
                leftArrowX = 17;
                break;
            }
            case 4: {
                leftArrowX = 18;
                break;
            }
        }
        // blinkTicks does the same for the right arrow, measured in from the right edge because
        // that arrow is anchored at RIGHT.
        switch (controller.blinkTicks) {
            case 0: {
                rightArrowOffset = 19;
                break;
            }
            case 1: {
                rightArrowOffset = 13;
                break;
            }
            case 2: {
                rightArrowOffset = 15;
                break;
            }
            case 3: {
                rightArrowOffset = 17;
                break;
            }
            case 4: {
                rightArrowOffset = 18;
                break;
            }
        }
        // Both arrows sit 13 pixels above the bottom, 3 pixels below the top of the bar.
        g.drawImage(AlienPatrolMidlet.frameBank.getImage(21), leftArrowX, getHeight() - 13, Graphics.TOP | Graphics.LEFT);
        g.drawImage(AlienPatrolMidlet.frameBank.getImage(20), getWidth() - rightArrowOffset, getHeight() - 13, Graphics.TOP | Graphics.RIGHT);
        // selected must stay a valid index into menuLabels. keyPressed wraps it and resets it to 0
        // whenever the label array is swapped.
        AlienPatrolMidlet.drawCenteredString(g, controller.menuLabels[controller.selected], getHeight() - 14, this);
    }

    /**
     * Dispatches on controller.state, and states with no case here draw nothing. Any exception
     * while drawing, such as a missing image or a short score list, ends the frame quietly.
     */
    public final void paint(Graphics g) {
        try {
            switch (controller.state) {
                case 0: {
                    drawBackground(g);
                    break;
                }
                case 1: {
                    drawScreen(g);
                    break;
                }
                // States 2 and 3 draw the menu bar, then blank its middle from x 25 to width-25
                // and write string 28 (state 2) or string 29 (state 3) over the label.
                case 2:
                case 3: {
                    drawScreen(g);
                    // The clip is reset to the whole canvas so that neither the fill nor the
                    // results table is cut by an earlier clip.
                    g.setClip(0, 0, getWidth(), getHeight());
                    g.setColor(0, 0, 0);
                    g.fillRect(25, getHeight() - 16, getWidth() - 50, AlienPatrolMidlet.frameBank.getImage(19).getHeight());
                    if (controller.state == 3) {
                        AlienPatrolMidlet.drawCenteredString(g, AlienPatrolMidlet.getString(29), getHeight() - 14, this);
                    } else {
                        AlienPatrolMidlet.drawCenteredString(g, AlienPatrolMidlet.getString(28), getHeight() - 14, this);
                    }
                    g.setClip(0, 0, getWidth(), getHeight());
                    // Reads entries 0 to 5 of highScores, so the list must hold at least six.
                    // splashTicks and string 15 are passed first, then the name and score text of
                    // each entry.
                    GameCanvas.drawSectorResults(g, controller.splashTicks, this, AlienPatrolMidlet.getString(15), ((HighScoreEntry) AlienPatrolMidlet.highScores.elementAt(0)).name, String.valueOf(((HighScoreEntry) AlienPatrolMidlet.highScores.elementAt(0)).score), ((HighScoreEntry) AlienPatrolMidlet.highScores.elementAt(1)).name, String.valueOf(((HighScoreEntry) AlienPatrolMidlet.highScores.elementAt(1)).score), ((HighScoreEntry) AlienPatrolMidlet.highScores.elementAt(2)).name, String.valueOf(((HighScoreEntry) AlienPatrolMidlet.highScores.elementAt(2)).score), ((HighScoreEntry) AlienPatrolMidlet.highScores.elementAt(3)).name, String.valueOf(((HighScoreEntry) AlienPatrolMidlet.highScores.elementAt(3)).score), ((HighScoreEntry) AlienPatrolMidlet.highScores.elementAt(4)).name, String.valueOf(((HighScoreEntry) AlienPatrolMidlet.highScores.elementAt(4)).score), ((HighScoreEntry) AlienPatrolMidlet.highScores.elementAt(5)).name, String.valueOf(((HighScoreEntry) AlienPatrolMidlet.highScores.elementAt(5)).score));
                    break;
                }
                case 4: {
                    int clipY = 0;
                    int clipHeight = 0;
                    // reveal the image a tenth at a time, rising from the bottom bar
                    if (controller.splashTicks < 10) {
                        // Example: a logo 95 high gives 95/10 = 9 rows per tick, so tick 3 shows
                        // 27 rows. Integer division drops rows until tick 10 shows all 95.
                        clipY = getHeight() - 16 - controller.logo.getHeight() / 10 * controller.splashTicks;
                        clipHeight = controller.logo.getHeight() / 10 * controller.splashTicks;
                    } else {
                        clipY = getHeight() - 16 - controller.logo.getHeight();
                        clipHeight = controller.logo.getHeight();
                    }
                    // Anchored at its top centre at clipY, the visible rows are the top of the
                    // image with their lower edge on the bar. The clip starts at x 10.
                    g.setClip(10, clipY, getWidth(), clipHeight);
                    g.drawImage(controller.logo, getWidth() / 2, clipY, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                // Draws the splash over black, then queues the controller, so each paint in this
                // state schedules one more controller run.
                case 7: {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    g.drawImage(AlienPatrolMidlet.splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    Display.getDisplay(AlienPatrolMidlet.instance).callSerially(controller);
                }
            }
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * A MediaException from stop skips deallocate and is ignored.
     */
    public final void stopMusic() {
        try {
            if (player != null) {
                player.stop();
                player.deallocate();
            }
        } catch (MediaException e) {
        }
    }

    public final void startMusic() {
        try {
            // The previous player is closed first. Loop count -1 makes the MIDI repeat until
            // stopped. Any failure while creating or starting it is swallowed, leaving no music.
            if (player != null) player.close();
            // /menu.mid is read again on each call, so every start builds a fresh player that
            // begins at the top of the tune.
            player = Manager.createPlayer(getClass().getResourceAsStream("/menu.mid"), "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(-1);
            player.start();
        } catch (Exception exception) {
        }
    }

    /**
     * Normalises the key, then acts only while controller.busy is false. In state 0 any key,
     * mapped or not, moves to state 1. In states 1, 2 and 5, LEFT and RIGHT move the selection
     * with wrap-around and FIRE runs the selected label's action. Other states ignore keys.
     */
    public final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        // soft keys and FIRE map to '5', LEFT to '4', RIGHT to '6'
        if (keyCode == -6 || keyCode == -7 || action == FIRE) {
            keyCode = KEY_NUM5;
        } else {
            if (action == LEFT)
                keyCode = KEY_NUM4;
            if (action == RIGHT)
                keyCode = KEY_NUM6;
        }
        // The start-game branch below sets busy around building GameCanvas.
        if (!controller.busy) {
            boolean left = keyCode == KEY_NUM4;
            boolean fire = keyCode == KEY_NUM5;
            boolean right = keyCode == KEY_NUM6;
            switch (controller.state) {
                case 0: {
                    controller.state = 1;
                    repaint();
                    break;
                }
                case 1:
                case 2:
                case 5: {
                    // LEFT and RIGHT also return states 2 and 5 to state 1. Example with six
                    // labels: selected 0 and LEFT gives -1, which wraps to 5.
                    if (left) {
                        controller.selected--;
                        if (controller.selected < 0)
                            controller.selected = controller.menuLabels.length - 1;
                        controller.state = 1;
                        // Tick 1 starts the left-arrow offset drawn by drawScreen, and the
                        // controller is queued to run on the event thread.
                        controller.flashTicks = 1;
                        Display.getDisplay(AlienPatrolMidlet.instance).callSerially(controller);
                    } else {
                        if (right) {
                            controller.selected++;
                            // With six labels, selected 5 and RIGHT gives 6, which equals the
                            // length and wraps to 0. For the three settings labels the wrap
                            // happens at 3.
                            if (controller.selected == controller.menuLabels.length)
                                controller.selected = 0;
                            controller.state = 1;
                            controller.blinkTicks = 1;
                            Display.getDisplay(AlienPatrolMidlet.instance).callSerially(controller);
                        } else {
                            if (fire) {
                                // Exit is tested first, then start, then the rest in order. If two
                                // strings had the same text, the earlier branch would win.
                                if (controller.menuLabels[controller.selected].equals(AlienPatrolMidlet.getString(2))) {
                                    AlienPatrolMidlet.exitApp();
                                } else {
                                    if (controller.menuLabels[controller.selected].equals(AlienPatrolMidlet.getString(0))) {
                                        // The logo is dropped and the music stopped before
                                        // System.gc so their memory can be reclaimed before
                                        // GameCanvas is built. The return skips the repaint below,
                                        // since another screen is now current.
                                        controller.busy = true;
                                        controller.logo = null;
                                        stopMusic();
                                        System.gc();
                                        GameCanvas gc = new GameCanvas();
                                        controller.busy = false;
                                        Display.getDisplay(AlienPatrolMidlet.instance).setCurrent(gc);
                                        return;
                                    }
                                    if (controller.menuLabels[controller.selected].equals(AlienPatrolMidlet.getString(15))) {
                                        // FIRE from state 1 opens the scores in state 2 with
                                        // splashTicks reset. FIRE from state 2 or 5 moves to state
                                        // 3, which sends on a thread of its own.
                                        if (controller.state == 1) {
                                            controller.state = 2;
                                            controller.splashTicks = 0;
                                            Display.getDisplay(AlienPatrolMidlet.instance).callSerially(controller);
                                        } else {
                                            controller.state = 3;
                                            // The repaint is requested before the thread starts,
                                            // so string 29 shows while it runs.
                                            repaint();
                                            new Thread(controller).start();
                                        }
                                    } else if (controller.menuLabels[controller.selected].equals(AlienPatrolMidlet.getString(1))) {
                                        // selected resets to 0 because the old index may be past
                                        // the end of the shorter array, for example 5 with three
                                        // labels.
                                        controller.menuLabels = subMenuItems;
                                        controller.selected = 0;
                                    } else if (controller.menuLabels[controller.selected].equals(AlienPatrolMidlet.getString(14))) {
                                        // Instructions and About open only from state 1, so in
                                        // states 2 and 5 FIRE on them does nothing. If the image
                                        // fails to load, logo keeps its previous value.
                                        if (controller.state == 1) {
                                            try {
                                                controller.logo = Image.createImage("/ins.png");
                                            } catch (Exception exception) {
                                            }
                                            controller.state = 4;
                                            controller.splashTicks = 0;
                                            Display.getDisplay(AlienPatrolMidlet.instance).callSerially(controller);
                                        }
                                    } else if (controller.menuLabels[controller.selected].equals(AlienPatrolMidlet.getString(33))) {
                                        if (controller.state == 1) {
                                            try {
                                                controller.logo = Image.createImage("/about.png");
                                            } catch (Exception exception) {
                                            }
                                            controller.state = 4;
                                            controller.splashTicks = 0;
                                            Display.getDisplay(AlienPatrolMidlet.instance).callSerially(controller);
                                        }
                                    } else if (controller.menuLabels[controller.selected].equals(AlienPatrolMidlet.getString(22))) {
                                        controller.menuLabels = menuItems;
                                        controller.selected = 0;
                                    } else if (controller.menuLabels[controller.selected].startsWith(AlienPatrolMidlet.getString(19))) {
                                        // The assignment flips vibraOn first, and the if then
                                        // tests the new value.
                                        if (AlienPatrolMidlet.vibraOn = !AlienPatrolMidlet.vibraOn) {
                                            // When menuLabels is subMenuItems, this write also
                                            // updates subMenuItems, so the new label is still
                                            // there after going back and returning.
                                            controller.menuLabels[controller.selected] = new StringBuffer().append(AlienPatrolMidlet.getString(19)).append(" ").append(AlienPatrolMidlet.getString(20)).toString();
                                        } else {
                                            controller.menuLabels[controller.selected] = new StringBuffer().append(AlienPatrolMidlet.getString(19)).append(" ").append(AlienPatrolMidlet.getString(21)).toString();
                                        }
                                    } else if (controller.menuLabels[controller.selected].startsWith(AlienPatrolMidlet.getString(32))) {
                                        // Besides the label, this toggle starts or stops the menu
                                        // music. showNotify also checks soundOn.
                                        if (AlienPatrolMidlet.soundOn = !AlienPatrolMidlet.soundOn) {
                                            controller.menuLabels[controller.selected] = new StringBuffer().append(AlienPatrolMidlet.getString(32)).append(" ").append(AlienPatrolMidlet.getString(20)).toString();
                                            startMusic();
                                        } else {
                                            controller.menuLabels[controller.selected] = new StringBuffer().append(AlienPatrolMidlet.getString(32)).append(" ").append(AlienPatrolMidlet.getString(21)).toString();
                                            stopMusic();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Branches that moved to state 2, 3 or 4 have already repainted or queued the
                    // controller.
                    if (controller.state == 1) {
                        repaint();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Restarts the menu music whenever the canvas is shown again, if soundOn is set.
     */
    public final void showNotify() {
        if (AlienPatrolMidlet.soundOn)
            startMusic();
    }
}
