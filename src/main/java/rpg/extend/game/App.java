/*
 * Singleton that owns the top-level state machine and screen wiring. A state number selects both
 * the sound action in setState and the MainCanvas layer shown, so the game screen, map scene,
 * battle screen and menu are switched by changing state. loadResources and updateSubState are
 * polled, each call doing one stage and returning true when the sequence ends. The static key
 * helpers wrap the shared KeyState for other screens.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import module.ekernel.animation.SpriteAnimation;
import module.ekernel.container.GameMIDlet;
import module.ekernel.container.MainCanvas;
import module.ekernel.input.KeyState;
import module.ekernel.sptset.midp2image.SpriteSet;
import rpg.basic.info.GameData;
import rpg.basic.scene.MapScene;
import rpg.basic.scene.ScriptRunner;
import rpg.basic.util.DrawUtil;
import rpg.extend.db.Database;
import rpg.extend.gameUI.ScreenManager;

public class App {
    private static App instance;
    public MainCanvas container;
    public GameScreen gameScene;
    public GameScene mainScene;
    public BattleScreen menuScene;
    protected static KeyState input;
    private int state;
    private int previousState;
    private int pausedPreviousState;
    private int subState;
    private int subStateArg;
    public static RPGGameMidlet midlet;
    private boolean started = false;
    private int loadStep;
    private long lastTimeSeconds;

    private App(GameMIDlet appMidlet) {
    }

    private void init() {
        SpriteSet.initCache(160);
        this.gameScene = new GameScreen(instance);

        this.container = MainCanvas.getInstance();

        this.container.setLayer(0, this.gameScene);

        setState(0);
    }

    public static final App start(GameMIDlet appMidlet) {
        // instance is assigned before init because init hands it to the GameScreen constructor;
        // swapping the lines would pass null.
        instance = new App(appMidlet);
        instance.init();
        midlet = (RPGGameMidlet) appMidlet;
        // MenuCursor.layout reads these as width and bottom edge, and BattleRules computes static
        // fields from count when it loads, so they must be set first.
        GameData.count = 240;
        GameData.index = 320;
        input = KeyState.getInstance();
        return instance;
    }

    public GameScreen getGameScene() {
        return this.gameScene;
    }

    public ScreenManager getMenuUI() {
        return ScreenManager.getInstance();
    }

    public boolean isMenuState() {
        return 2 == this.state;
    }

    public void pauseGame() {
        // The guard stops a second pause from overwriting previousState with 3, so
        // restorePreviousState still returns to the state that was active before pausing.
        if (this.state != 3) {
            this.gameScene.pause();
            this.pausedPreviousState = this.previousState;
            setState(3);
        }
    }

    /**
     * Every setState rewrites previousState, so this swaps between the last two states: after 0
     * then 2, a restore returns to 0 and leaves 2 as previous. Leaving the pause (state 3) puts
     * back the previous state from before the pause, so a menu resumed from it still closes to the
     * state under it and not to the pause screen.
     */
    public void restorePreviousState() {
        boolean resuming = this.state == 3;
        setState(this.previousState);
        if (resuming) {
            this.previousState = this.pausedPreviousState;
        }
    }

    public static Graphics getGraphics() {
        return MainCanvas.getCurrentGraphics();
    }

    /**
     * State 1 reads music from mainScene's location, so mainScene must be set before entering it.
     * Unlisted states change no sound but still record the old state and show the layer of the
     * same number.
     */
    public void setState(int newState) {
        switch (newState) {
            case 0:
                DrawUtil.resumeMusic();
                break;
            case 1:
                DrawUtil.playMusicId(LocationTable.getLocationType(this.mainScene.getSelectedId()), -1);
                break;
            case 2:
                DrawUtil.playMusicId(3, -1);
                break;
            case 3:
            case 4:
            case 5:
                DrawUtil.stopSound();
                break;
        }
        this.previousState = this.state;
        this.state = newState;
        this.container.showLayer(this.state);
    }

    public final void enterPlayState() {
        setState(1);
    }

    /**
     * Forwards the code to the game screen, runs the follow-up tied to that code and always ends
     * in state 0. Codes 31 and 25 choose resetMode or setModeActive from previousState, read
     * before the final setState changes it.
     */
    public final void showScreen(int screenState) {
        this.gameScene.setState(screenState);
        if (screenState == 31) {
            if (this.previousState == 0) {
                this.gameScene.resetMode();
            } else {
                this.gameScene.setModeActive();
            }
        }
        if (screenState == 10) {
            this.gameScene.initTextPage();
        } else if (screenState == 11) {
            this.gameScene.loadNextTextPage();
        } else if (screenState == 8) {
            DrawUtil.stopSound();
        } else if (screenState == 24) {
            this.gameScene.onShow();
        } else if (screenState == 25) {
            if (this.previousState == 0) {
                this.gameScene.resetMode();
            } else {
                this.gameScene.setModeActive();
            }
        }
        setState(0);
    }

    public GameScene getMainScene() {
        return this.mainScene;
    }

    public BattleScreen getBattleScreen() {
        return this.menuScene;
    }

    /**
     * True while the battle screen waits behind the shop it opened (BattleScreen.pause), so the
     * shop's exit resumes it through getBattleScreen.
     */
    public boolean hasPendingScreen() {
        return this.menuScene != null && this.menuScene.isPaused();
    }

    /**
     * One loading stage per call. Steps run 0, 1, 2, 4, 7, 8; step 4 only jumps to 7. At 8 each
     * call stamps the time and returns true without advancing.
     */
    public boolean loadResources() {
        switch (this.loadStep) {
            case 0:
                SpriteAnimation.allocate(160);
                DrawUtil.initSounds(LocationTable.musicPaths);
                this.loadStep += 1;
                break;
            case 1:
                this.gameScene.restart();
                this.loadStep += 1;
                break;
            case 2:
                this.container.setLayer(4, getMenuUI());

                SpriteSet.loadSprite("/res/spt.bin", 120, 1);
                SpriteSet.loadSprite("/res/spt.bin", 121, 1);
                SpriteSet.loadSprite("/res/spt.bin", 129, 1);
                SpriteSet.loadSprite("/res/spt.bin", 130, 1);
                SpriteSet.loadSprite("/res/spt.bin", 132, 1);
                SpriteSet.loadSprite("/res/spt.bin", 133, 1);
                SpriteSet.loadSprite("/res/spt.bin", 144, 1);
                SpriteSet.loadSprite("/res/spt.bin", 145, 1);
                SpriteSet.loadSprite("/res/spt.bin", 140, 1);
                SpriteSet.loadSprite("/res/spt.bin", 148, 1);
                SpriteSet.loadSprite("/res/spt.bin", 146, 1);

                Database.init(7);
                GameData.loadScript();
                this.loadStep = 4;
                break;
            case 4:
                this.loadStep = 7;
                break;
            case 7:
                this.gameScene.loadLogoImages();
                for (int i = 0; i < 150; i++) {
                    SpriteAnimation.load("/res/ani.bin", i, 1);
                }
                this.loadStep += 1;
                break;
            case 8:
                updateTimestamp();
                return true;
        }
        return false;
    }

    /**
     * Stage 0 reads the target map id and, once a main scene exists, clears scripts and releases
     * it; stage 1 repeats GameScene.runLoadStep until done; stage 2 shows the scene, resets to
     * stage 0 and returns true.
     */
    protected boolean updateSubState() {
        switch (this.subState) {
            case 0:
                this.subStateArg = PetCenter.getInstance().getMapId();
                MapScene.loadPhase = 0;
                if (this.started) {
                    ScriptRunner.getInstance().clear();
                    this.mainScene.releaseResources();
                    this.subState = 1;
                } else {
                    this.subState = 1;
                }
                break;
            case 1:
                if (GameScene.runLoadStep(this, this.subStateArg)) {
                    this.mainScene = GameScene.getInstance();
                    this.subState = 2;
                }
                break;
            case 2:
                startMainScene();
                this.subState = 0;
                return true;
        }
        return false;
    }

    protected int getSubState() {
        return this.subState;
    }

    /**
     * The layer is replaced before setState(1) so showLayer shows the new scene; stage 1 of
     * updateSubState has already set mainScene, which setState(1) needs.
     */
    protected void startMainScene() {
        this.started = true;
        this.container.setLayer(1, this.mainScene);
        setState(1);
        this.mainScene.loadScene();
    }

    /**
     * Puts the BattleScreen singleton on layer 2 and enters state 2, which plays music id 3,
     * before starting it.
     */
    public void startBattle(boolean rewardEnabled, boolean autoPlay) {
        this.menuScene = BattleScreen.getInstance();
        this.container.setLayer(2, this.menuScene);
        setState(2);
        this.menuScene.start(rewardEnabled, autoPlay);
    }

    public void startBattleAt(boolean rewardEnabled, boolean autoPlay, int stage) {
        this.menuScene = BattleScreen.getInstance();
        // Copies the map scene's active flag into BattleScreen before startWithStage runs.
        BattleScreen.loaded = GameScene.getInstance().active;
        this.container.setLayer(2, this.menuScene);
        setState(2);
        this.menuScene.startWithStage(rewardEnabled, autoPlay, stage);
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * The selector is fixed at 0, so only the case 0 path runs: it falls to the end and compares
     * with 262144.
     */
    public static final boolean isLeftSoftPressed() {
        switch (0) {
            default:
                return false;
            case 2:
            case 3:
                return input.getCurrentKey() == 524288;
            case 0:
            case 1:
            case 4:
            case 5:
        }
        return input.getCurrentKey() == 262144;
    }

    /**
     * With selector 0 this is always the comparison with 524288.
     */
    public static final boolean isRightSoftPressed() {
        switch (0) {
            default:
                return false;
            case 0:
            case 1:
            case 4:
            case 5:
                return input.getCurrentKey() == 524288;
            case 2:
            case 3:
        }
        return input.getCurrentKey() == 262144;
    }

    /**
     * Always 262144, via case 0.
     */
    public static final int getLeftSoftKeyCode() {
        switch (0) {
            default:
                return 0;
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return 262144;
            case 1:
        }
        return 524288;
    }

    public static final boolean isActionPressed() {
        return isFirePressed() || isConfirmPressed();
    }

    public static final boolean isRightSoftKeyDown() {
        return checkRightSoftKey();
    }

    /**
     * Selector 0 makes this the 524288 test, the same as isRightSoftPressed.
     */
    public static boolean checkRightSoftKey() {
        switch (0) {
            default:
                return false;
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
                return input.getCurrentKey() == 524288;
            case 1:
        }
        return input.getCurrentKey() == 262144;
    }

    public static int getAltLeftSoftKeyCode() {
        switch (0) {
            default:
                return 0;
            case 0:
            case 1:
            case 4:
            case 5:
                return 262144;
            case 2:
            case 3:
        }
        return 524288;
    }

    public static final boolean isFirePressed() {
        return input.getCurrentKey() == 16;
    }

    /**
     * Selector 0 makes this the 262144 test, matching isLeftSoftPressed, so isActionPressed also
     * fires on that key.
     */
    public static final boolean isConfirmPressed() {
        switch (0) {
            default:
                return false;
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
                return input.getCurrentKey() == 262144;
            case 1:
        }
        return input.getCurrentKey() == 524288;
    }

    public static final int getKeyState() {
        return input.getCurrentKey();
    }

    public static final void resetInput() {
        input.reset();
    }

    public void updateTimestamp() {
        this.lastTimeSeconds = System.currentTimeMillis() / 1000L;
    }
}
