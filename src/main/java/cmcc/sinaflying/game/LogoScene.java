/*
 * Runs a startup scene driven only by paint calls: each call advances a tick counter, may change a
 * state value from 0 to 5, then draws what that state shows. The first tick loads all images, and
 * tick 30 adds the footer and starts polling the EventSource for a sound choice. A choice switches
 * to a still three-frame picture, and five paints later to a timed animation read row by row from
 * the script table. After the last row the scene marks itself finished and drops its images, so
 * the caller keeps painting until isFinished returns true.
 */
package cmcc.sinaflying.game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import module.ekernel.container.GameMIDlet;
import module.sound.SoundPlayer;

import rpg.extend.game.GameScreen;

/**
 * Draws the fixed logo, loading, menu and short intro scenes.
 */
public class LogoScene {
    /**
     * Scene step read by drawState: 0 before loading, 1 title, 2 title with footer while waiting
     * for a command, 3 still frames, 4 scripted animation, 5 finishing.
     */
    private int state;
    /**
     * Number of full stars drawn by drawProgress, out of five; zero or less shows the single frame
     * of drawLogoBar instead.
     */
    private int progress;
    private EventSource eventSource;
    private int screenWidth;
    private int screenHeight;
    private Image logoImage;
    private int soundId;
    GameMIDlet container;
    private Image progressFrame;
    private Image starFull;
    private Image starEmpty;
    private Image footerImage;
    private Image markImageA = null;
    private Image markImageB = null;
    private Image headerImage = null;
    private Image[] frames;
    public SoundPlayer soundPlayer;
    private static final String[] soundPaths = {
            "/res/sound1.mid"
    };
    boolean finished = false;
    String resPath = "/res";
    /**
     * Counts paint calls; handleCommand resets it to 60, so the move from state 3 to 4 happens at
     * 65, five paints later, whatever tick the choice came on.
     */
    private int ticks = 0;
    /**
     * Milliseconds each script row stays on screen; every row but the last uses it in column 6.
     */
    private static int rowDuration = 40;
    /**
     * Current script row; once it reaches script.length, state 4 hands over to state 5.
     */
    private int stepIndex = 0;
    private long rowStart;
    /**
     * Horizontal centre of each of the three lanes inside a 176 pixel wide area that
     * drawAnimationRow centres on the screen.
     */
    private int[] laneCenterX = {35, 88, 140};
    /**
     * Vertical offsets added to the base line y + 100 of a lane image in drawAnimationRow.
     */
    private int[] offsets = {16, 14, 5, 1, -3, -2, 2};
    /**
     * Values that, paired with code 5, choose what a lane shows: 18 draws markImageA, 15 draws
     * frames[5], -2 draws markImageB, and 0 draws nothing because no branch matches it.
     */
    private int[] markCodes = {18, 15, -2, 0};
    /**
     * Each row holds a code and a value for lanes 0, 1 and 2 in columns 0 to 5, then its duration;
     * offsets and markCodes must stay declared above this initializer, since instance fields
     * initialize in order and a later one would still be null here.
     */
    private int[][] script = {
                    {2, this.offsets[2], 0, this.offsets[2], 1, this.offsets[2], rowDuration},
                    {2, this.offsets[1], 0, this.offsets[1], 1, this.offsets[1], rowDuration},
                    {2, this.offsets[0], 0, this.offsets[0], 1, this.offsets[0], rowDuration},

                    {-1, this.markCodes[0], -1, this.markCodes[0], -1, this.markCodes[0], rowDuration},
                    {-1, this.markCodes[0], 5, this.markCodes[0], -1, this.markCodes[0], rowDuration},
                    {-1, this.markCodes[0], 5, this.markCodes[1], -1, this.markCodes[0], rowDuration},
                    {-1, this.markCodes[0], 5, this.markCodes[2], -1, this.markCodes[0], rowDuration},
                    {-1, this.markCodes[0], 5, this.markCodes[3], -1, this.markCodes[0], rowDuration},
                    {-1, this.markCodes[0], 5, this.markCodes[0], -1, this.markCodes[0], rowDuration},
                    {-1, this.markCodes[0], 5, this.markCodes[1], 5, this.markCodes[0], rowDuration},
                    {-1, this.markCodes[0], 5, this.markCodes[2], 5, this.markCodes[1], rowDuration},
                    {5, this.markCodes[0], 5, this.markCodes[3], 5, this.markCodes[2], rowDuration},
                    {5, this.markCodes[1], 5, this.markCodes[0], 5, this.markCodes[3], rowDuration},
                    {5, this.markCodes[2], 5, this.markCodes[1], 5, this.markCodes[0], rowDuration},
                    {5, this.markCodes[3], 5, this.markCodes[2], 5, this.markCodes[1], rowDuration},
                    {5, this.markCodes[0], 5, this.markCodes[3], 5, this.markCodes[2], rowDuration},
                    {5, this.markCodes[1], 5, this.markCodes[0], 5, this.markCodes[3], rowDuration},
                    {5, this.markCodes[2], 2, this.offsets[0], 5, this.markCodes[0], rowDuration},
                    {5, this.markCodes[3], 2, this.offsets[1], 5, this.markCodes[1], rowDuration},
                    {5, this.markCodes[0], 2, this.offsets[2], 5, this.markCodes[2], rowDuration},
                    {5, this.markCodes[1], 2, this.offsets[3], 5, this.markCodes[3], rowDuration},
                    {5, this.markCodes[2], 2, this.offsets[4], 5, this.markCodes[0], rowDuration},
                    {5, this.markCodes[3], 2, this.offsets[5], 5, this.markCodes[1], rowDuration},

                    {3, this.offsets[0], 2, this.offsets[6], 5, this.markCodes[2], rowDuration},
                    {3, this.offsets[1], 2, this.offsets[6], 5, this.markCodes[3], rowDuration},
                    {3, this.offsets[2], 2, this.offsets[6], 5, this.markCodes[0], rowDuration},
                    {3, this.offsets[3], 2, this.offsets[6], 5, this.markCodes[1], rowDuration},
                    {3, this.offsets[4], 2, this.offsets[6], 5, this.markCodes[2], rowDuration},
                    {3, this.offsets[5], 2, this.offsets[6], 5, this.markCodes[3], rowDuration},

                    {4, this.offsets[0], 2, this.offsets[6], 3, this.offsets[6], rowDuration},
                    {4, this.offsets[1], 2, this.offsets[6], 3, this.offsets[6], rowDuration},
                    {4, this.offsets[2], 2, this.offsets[6], 3, this.offsets[6], rowDuration},
                    {4, this.offsets[6], 2, this.offsets[6], 3, this.offsets[6], 1000}
            };

    /**
     * Only way to build a scene, as the constructor is private.
     */
    public static LogoScene create(int progress, EventSource eventSource, int soundId, int screenWidth, int screenHeight, GameMIDlet container) {
        return new LogoScene(progress, eventSource, soundId, screenWidth, screenHeight, container);
    }

    /**
     * Only stores the arguments; images load on the first paint, not here.
     */
    private LogoScene(int progress, EventSource eventSource, int soundId, int screenWidth, int screenHeight, GameMIDlet container) {
        this.progress = progress;
        this.eventSource = eventSource;
        state = 0;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.soundId = soundId;
        this.container = container;
    }

    /**
     * Both accepted commands set the sound flag on GameScreen and move to state 3; any other code
     * is ignored, so state 2 polls again on the next paint.
     */
    private void handleCommand(int command) {
        switch (command) {
            case 65536:
                GameScreen.soundOn = true;
                // The player is created here but only starts playing when state 3 ends.
                startSound();
                state = 3;
                // Restarting the counter at 60 gives state 3 exactly five more paints before the
                // check for 65 in drawState.
                ticks = 60;
                break;
            case 131072:
                GameScreen.soundOn = false;
                state = 3;
                ticks = 60;
                break;
        }
    }

    /**
     * Runs once per paint after the tick checks; states 0 and 1 draw the same title, and states 2
     * to 4 may set the state that the next paint draws.
     */
    private void drawState(Graphics graphics) {
        switch (state) {
            case 0:
                drawTitle(graphics);
                break;
            case 1:
                drawTitle(graphics);
                break;
            case 2:
                drawFooterScreen(graphics);
                // Polled after drawing, so a choice made now shows the still frames from the next
                // paint on.
                handleCommand(eventSource.nextEvent());
                break;
            case 3:
                drawFrames(graphics);
                // paint adds one to ticks before each call, so with ticks reset to 60 this holds
                // on the fifth paint of state 3.
                if (ticks == 65) {
                    state = 4;
                    // Starts timing the first script row when the animation begins.
                    rowStart = System.currentTimeMillis();
                    // Null when the silent command was chosen, since only the sound-on command
                    // creates the player.
                    if (soundPlayer != null) {
                        soundPlayer.play(0, 1);
                    }
                }
                break;
            case 4:
                // Checked before drawing, so the paint that finds the script done draws nothing
                // and finish runs on the following paint.
                if (stepIndex >= script.length) {
                    state = 5;
                    ticks = 100;
                } else {
                    drawSequence(graphics);
                    // each row stays for its duration (column 6, in milliseconds)
                    if (System.currentTimeMillis() - rowStart >= script[stepIndex][6]) {
                        // Rows advance at most one per paint, so a slow paint rate stretches the
                        // animation beyond the sum of the row durations.
                        rowStart = System.currentTimeMillis();
                        stepIndex++;
                    }
                }
                break;
            case 5:
                // Reached on every later paint too; finish then only sets the flag again and
                // clears fields that are already null.
                finish();
        }
    }

    /**
     * Drops every image and the sound player reference so they can be collected; state, ticks and
     * the finished flag are left as they are.
     */
    public void release() {
        soundPlayer = null;
        logoImage = null;
        progressFrame = null;
        starEmpty = null;
        starFull = null;
        footerImage = null;
        markImageA = null;
        markImageB = null;
        headerImage = null;
        frames = null;
    }

    /**
     * Sets the flag that isFinished reports, then frees the images.
     */
    private void finish() {
        finished = true;
        release();
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * The logo comes straight from the jar; the rest are numbered blocks of one package: 0
     * progress frame, 1 footer, 2 header, 3 and 4 the two stars, 5 to 10 the six frames, 11 and 12
     * the two marks. An IOException is caught with nothing done, so images not loaded by then stay
     * null.
     */
    private void loadImages() {
        try {
            logoImage = Image.createImage("/res/gamelogo.png");
            progressFrame = ResourceLoader.loadImage("/res/logoPng.bin", 0);
            footerImage = ResourceLoader.loadImage("/res/logoPng.bin", 1);
            headerImage = ResourceLoader.loadImage("/res/logoPng.bin", 2);
            starEmpty = ResourceLoader.loadImage("/res/logoPng.bin", 3);
            starFull = ResourceLoader.loadImage("/res/logoPng.bin", 4);
            frames = new Image[6];
            // frames[k] is block k + 5, e.g. frames[5], used by mark code 15, is block 10.
            for (int i = 0; i < 6; i++) {
                frames[i] = ResourceLoader.loadImage("/res/logoPng.bin", i + 5);
            }
            markImageA = ResourceLoader.loadImage("/res/logoPng.bin", 11);
            markImageB = ResourceLoader.loadImage("/res/logoPng.bin", 12);
        } catch (IOException e) {
        }
    }

    /**
     * Places the frame at a fixed spot chosen by screen width and lines five stars up to its
     * right, full for indexes below progress and empty for the rest.
     */
    private void drawProgress(Graphics graphics) {
        int frameWidth = progressFrame.getWidth();
        int frameHeight = progressFrame.getHeight();
        int starWidth = starFull.getWidth();
        int starHeight = starFull.getHeight();
        int spacing = 0;

        int x;
        int y;

        // Widths 240, 176 and 208 have their own layout; any other width uses the 176 layout.
        if (screenWidth == 240) {
            spacing = 6;
            x = 30;
            y = 167;
        } else if (screenWidth == 176) {
            spacing = 2;
            x = 22;
            y = 108;
        } else if (screenWidth == 208) {
            spacing = 4;
            x = 28;
            y = 108;
        } else {
            spacing = 2;
            x = 22;
            y = 108;
        }

        // E.g. on a 240 wide screen the first star starts at 30 + 6 + frameWidth, and each next
        // one starWidth + 6 further right.
        int starX = x + spacing + frameWidth;
        // Centres the stars vertically on the frame; a star taller than the frame gives a negative
        // gap and starts above the frame's top.
        int starY = y + (frameHeight - starHeight) / 2;

        graphics.drawImage(progressFrame, x, y, Graphics.LEFT | Graphics.TOP);

        for (int i = 0; i < 5; i++) {
            if (i < progress) {
                graphics.drawImage(starFull, starX, starY, Graphics.LEFT | Graphics.TOP);
            } else {
                graphics.drawImage(starEmpty, starX, starY, Graphics.LEFT | Graphics.TOP);
            }
            starX += spacing + starWidth;
        }
    }

    /**
     * Centres the frame horizontally and puts it 20 pixels below the vertical centre; the shift
     * halves the spare width, e.g. (176 - 100) >> 1 = 38.
     */
    private void drawLogoBar(Graphics graphics) {
        int frameWidth = progressFrame.getWidth();
        int frameHeight = progressFrame.getHeight();
        int x = (screenWidth - frameWidth) >> 1;
        int y = ((screenHeight - frameHeight) >> 1) + 20;
        graphics.drawImage(progressFrame, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Clears the whole screen to the background colour, centres the logo on the line one third
     * down, then adds stars or the plain frame depending on progress.
     */
    private void drawTitle(Graphics graphics) {
        graphics.setColor(14, 18, 11);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        int x = screenWidth >> 1;
        int y = screenHeight / 3;

        graphics.drawImage(logoImage, x, y, Graphics.HCENTER | Graphics.VCENTER);

        if (progress > 0) {
            drawProgress(graphics);
        } else {
            drawLogoBar(graphics);
        }
    }

    private void drawFooterScreen(Graphics graphics) {
        drawTitle(graphics);
        // Anchored by its bottom left corner at the screen bottom, so it sits on the lower edge
        // whatever its height.
        graphics.drawImage(footerImage, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Header top is 55 on 240 wide screens, 15 on 320 wide ones and 0 otherwise.
     */
    private void drawHeader(Graphics graphics) {
        int y = 0;
        if (screenWidth == 240) {
            y = 55;
        } else if (screenWidth == 320) {
            y = 15;
        }

        // Resets the clip to the full screen before clearing, so a clip left by earlier drawing
        // cannot hide part of the background.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(14, 18, 11);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(headerImage, screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Shows frames 2, 0 and 1 around the screen centre: 52 pixels left, centred, and 50 pixels
     * right; the first script row draws the same three frames, one per lane.
     */
    private void drawFrames(Graphics graphics) {
        drawHeader(graphics);
        graphics.drawImage(frames[2], ((screenWidth / 2)) - 52, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        graphics.drawImage(frames[0], (screenWidth / 2), screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        graphics.drawImage(frames[1], ((screenWidth / 2)) + 50, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    private void drawSequence(Graphics graphics) {
        drawHeader(graphics);
        drawAnimationRow(graphics);
    }

    /**
     * Called once per repaint; the tick checks run before drawState, so the state set at tick 1 or
     * tick 30 is drawn on the same call.
     */
    public void paint(Graphics graphics) {
        ticks++;
        if (ticks == 1) {
            loadImages();
            state = 1;
        } else if (ticks == 30) {
            state = 2;
        }
        drawState(graphics);
    }

    /**
     * Called only for the sound-on command; the player stays in soundPlayer until release.
     */
    private void startSound() {
        soundPlayer = SoundPlayer.create(soundId, soundPaths);
        soundPlayer.setVolume(80);
    }

    /**
     * Draws the current script row lane by lane: code -1 skips a lane, codes 3 and 4 place the
     * image at lane 0 or lane 2 whatever lane holds them, code 5 shows a mark chosen by the value,
     * and any other code draws frames[code] with the value added to y + 100.
     */
    private void drawAnimationRow(Graphics graphics) {
        // Centres the 176 pixel lane area, e.g. on a 240 wide screen x is 32, and lane 1 lands at
        // 32 + 88 = 120, the screen centre.
        int x = (screenWidth - 176) >> 1;
        int y = 0;
        // Same per-width top offsets as drawHeader, three pixels less, so the lanes move with the
        // header.
        if (screenWidth == 240) {
            y = 52;
        } else if (screenWidth == 320) {
            y = 12;
        }

        for (int lane = 0; lane < 3; lane++) {
            if (script[stepIndex][lane * 2] == -1) {
                continue;
            }

            int laneX = laneCenterX[lane];
            if (script[stepIndex][lane * 2] == 3) {
                laneX = laneCenterX[0];
            } else if (script[stepIndex][lane * 2] == 4) {
                laneX = laneCenterX[2];
            }

            if (script[stepIndex][lane * 2] == 5) {
                // Nudges marks in lanes 1 and 2 one pixel left.
                int[] markOffsetX = new int[]{0, -1, -1};
                if (script[stepIndex][lane * 2 + 1] == markCodes[0]) {
                    graphics.drawImage(markImageA, x + laneX + markOffsetX[lane], y + 60 + 13, Graphics.HCENTER | Graphics.TOP);
                } else if (script[stepIndex][lane * 2 + 1] == markCodes[1]) {
                    // Here the lane code is 5, so this draws frames[5] centred 100 pixels below y.
                    graphics.drawImage(frames[script[stepIndex][lane * 2]], x + laneX, y + 88 + 12, Graphics.HCENTER | Graphics.VCENTER);
                } else if (script[stepIndex][lane * 2 + 1] == markCodes[2]) {
                    graphics.drawImage(markImageB, x + laneX + markOffsetX[lane], y + 60 + 12, Graphics.HCENTER | Graphics.TOP);
                }
            } else {
                // E.g. the first row draws frames[2] in lane 0 at x + 35, y + 105, since
                // offsets[2] is 5.
                graphics.drawImage(frames[script[stepIndex][lane * 2]], x + laneX,
                        y + 100 + script[stepIndex][lane * 2 + 1], Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }
}
