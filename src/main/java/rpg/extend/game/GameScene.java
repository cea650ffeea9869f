/*
 * Runs one map of the RPG. A scene is built from a numbered resource file over several load calls,
 * and then each frame draws the current sceneState and advances it. sceneState switches between
 * free map play, the typewriter intro, a stripe transition, destination and healer dialogs, a hint
 * panel and cutscenes. The static instance and audioState link the staged loader to the live
 * scene. Events, battles, shops and panels are handed to ScriptRunner, PetCenter, ScreenManager
 * and the host App, and choices made in selection dialogs come back through onResult and onFinish.
 */
package rpg.extend.game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import module.ekernel.animation.SpriteAnimation;
import module.ekernel.input.KeyState;
import module.ekernel.input.SoftKeyPad;
import module.ekernel.map.mutilayers.MultiLayerMap;
import module.extend.bind.BindingManager;
import module.utils.ResourceUtils;
import rpg.basic.actor.MapActor;
import rpg.basic.info.GameData;
import rpg.basic.scene.ActorData;
import rpg.basic.scene.MapScene;
import rpg.basic.scene.SceneView;
import rpg.basic.scene.ScriptReader;
import rpg.basic.scene.ScriptRunner;
import rpg.basic.util.DrawUtil;
import rpg.extend.gameUI.BagItemList;
import rpg.extend.gameUI.HintPanel;
import rpg.extend.gameUI.PagedMenu;
import rpg.extend.gameUI.RenderCallback;
import rpg.extend.gameUI.ScreenManager;
import rpg.extend.gameUI.ShopItemList;
import rpg.extend.gameUtils.DialogBox;
import rpg.extend.gameUtils.LogoAnimator;
import rpg.extend.gameUtils.SelectionPanel;
import rpg.extend.gameUtils.UiDraw;
import rpg.extend.script.ScriptScene;

/**
 * This scene passes itself to DialogBox.getInstance, SelectionPanel.getInstance and the PagedMenu
 * constructor. onExit, onFinish and onResult are the methods here that clear the popup and dialog
 * fields those panels are stored in.
 */
public class GameScene extends MapScene implements RenderCallback
{
    public SceneView sceneScript;
    private DialogBox popup;
    private SelectionPanel dialog;
    private HintPanel hintPanel;
    protected Effect animator;
    /**
     * Holds the last option index given to onResult. It is separate from selectedIdx, which holds
     * the battle stage passed to startActionWithFlag.
     */
    private int selectedIndex;
    public static boolean paused;
    public static int loadStage;
    public static int sceneStep;
    public static int pendingScene;
    /**
     * Set to 1 by updateAudio when no script is running and to 0 while one runs; canSave reads it.
     */
    private static int audioState;
    /**
     * Created by runLoadStep in phase 0 and used by every later phase; getInstance returns it.
     */
    private static GameScene instance;
    public App gameHost;
    public boolean flashToggle;
    public boolean flashing;
    public boolean hintShown;
    /**
     * Counts update frames while hintShown is set. Past 800 both are reset, so a hint lasts about
     * 800 frames.
     */
    public int hintFrames;
    public boolean saveRequested;
    private int selectedIdx;
    /**
     * Is -1 while the paged menu is hidden and 0 while renderMenu draws it and handles its keys.
     * onMainMenu option 3 sets it to 0.
     */
    private int menuState;
    private String[] menuItems;
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int menuHeight;
    protected PagedMenu menu;
    private int hintY;
    private int hintTimer;
    /**
     * Height in pixels of the black bars at the top and bottom of the screen. It stays between 0
     * and 32 and moves in steps of 4.
     */
    private int fadeAmount;
    private boolean fadeIn;
    private Image introImage;
    private String introText;
    private int introTimer;
    private int introLineY;
    /**
     * Number of characters revealed so far. The intro and the story screen both use it, and each
     * resets it to 0 when it ends.
     */
    private int introCharIndex;
    private String visibleText;
    private String storyText;
    public boolean overlayOn;
    private LogoAnimator[] slots;
    private int transitionStep;
    private int stripeStep;
    private int stripeBase;
    public ActorData currentScene;
    /**
     * Full-screen effect chosen through onControl: 1 stripes closing, 2 solid black, 3 stripes
     * opening. With 0 nothing is drawn.
     */
    private int mode;
    public final int modeOne;
    public final int modeTwo;
    public final int modeThree;
    private static final int stripeSpacing;
    private static final int stripeHalfOffset;
    /**
     * Half-height of each black stripe, kept between 0 and stripeHalfOffset.
     */
    private int stripeOffset;
    WalkingActor pendingCutscene;
    WalkingActor activeCutscene;
    public BindingManager cutsceneRunner;
    public boolean active;
    // what the map scene is doing: 0/1 on the map, 13 intro, 17 opening the destination list, 16 choosing from it, 18 stripe transition, 20 hint panel, 21 cutscene, 22/23 healer dialogs
    private int sceneState;
    // the full-screen picture (image.bin 3) covers the map and the actors
    private boolean titleShown;
    
    /**
     * Changes the battle stage index only when the destination's type category differs from the
     * current map's, so travel within one category keeps the stage. The target tile is stored in
     * PetCenter, where refreshView later reads it to place the hero, and the host then shows
     * screen 7.
     */
    public void travelTo(final int targetMap, final int x, final int y) {
        if (BattleRules.getTypeCategory(this.getSelectedId()) != BattleRules.getTypeCategory(targetMap)) {
            BattleScreen.setStageIndex(BattleRules.getTypeCategory(targetMap));
        }
        PetCenter.getInstance().setPosition(targetMap, x, y);
        this.sceneState = 1;
        this.gameHost.showScreen(7);
    }
    
    public void setHero(final MapActor hero) {
        this.hero = hero;
    }
    
    /**
     * No block event fires while ScriptRunner is busy, so tile triggers wait until the current
     * script ends.
     */
    public void triggerBlockEvents() {
        if (ScriptRunner.getInstance().isRunning()) {
            return;
        }
        super.triggerBlockEvents();
    }
    
    public final void update() {
        // States 0, 1, 16 and 21 keep the map running: scripts step, actors move and the camera
        // follows, even while a destination list or cutscene is on screen. State 17 only moves
        // actors and opens the list, which switches the state to 16.
        switch (this.sceneState) {
            case 0:
            case 1:
            case 16:
            case 21: {
                this.triggerBlockEvents();
                this.updateAudio();
                this.updateActors();
                this.followHero();
                if (this.hintShown) {
                    ++this.hintFrames;
                    if (this.hintFrames > 800) {
                        this.hintFrames = 0;
                        this.hintShown = false;
                        break;
                    }
                    break;
                }
                break;
            }
            case 13: {
                this.updateIntro();
                break;
            }
            case 18: {
                this.updateTransition();
                break;
            }
            case 17: {
                this.updateActors();
                this.openDestinationList();
                break;
            }
        }
        // Input is handled after the state logic on every frame, but handleInput returns at once
        // unless isMapOpen holds.
        this.handleInput();
    }
    
    public boolean isMapOpen() {
        return this.checkReady();
    }
    
    /**
     * Map input and event markers need all four conditions: no story text, a movable hero, no
     * popup or dialog, and no running script.
     */
    private final boolean checkReady() {
        if (this.storyText != null) {
            return false;
        }
        if (!this.getHero().isMovable()) {
            return false;
        }
        if (!this.isNoPanelOpen()) {
            return false;
        }
        if (ScriptRunner.getInstance().isRunning()) {
            return false;
        }
        return true;
    }
    
    private final void handleInput() {
        if (!this.isMapOpen()) {
            return;
        }
        // In the free map states the right soft key opens the quest/save screen and the left soft
        // key shows screen 0. resetInput clears the press so it is not handled again on the next
        // frame.
        switch (this.sceneState) {
            case 0:
            case 1: {
                // The switch compares whole key-state values, so 512 and 1024 match only when no
                // other bit is set at the same time.
                switch (App.getKeyState()) {
                    case 512: {
                        this.saveRequested = true;
                        this.openSaveMenu();
                        break;
                    }
                    case 1024: {
                        ((FlyingHero)this.getHero()).dismount();
                        break;
                    }
                }
                if (App.isRightSoftPressed()) {
                    this.openSaveMenu();
                    App.resetInput();
                }
                if (App.isLeftSoftPressed()) {
                    this.closeMenu();
                    App.resetInput();
                    break;
                }
                break;
            }
            case 20: {
                // In the hint panel, fire turns the page while the panel reports state 2 and
                // otherwise closes the panel by returning to state 0.
                if (App.isFirePressed()) {
                    if (this.hintPanel.getState() == 2) {
                        this.hintPanel.nextPage();
                    }
                    else {
                        this.returnToIdle();
                    }
                    App.resetInput();
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Steps a running script once per call and sets audioState to 0. When no script runs,
     * audioState becomes 1 and fadeIn is cleared, so renderFade starts shrinking the letterbox
     * bars that playScript opened.
     */
    private final void updateAudio() {
        final ScriptRunner runner = ScriptRunner.getInstance();
        if (!runner.isRunning()) {
            if (GameScene.audioState != 1) {
                GameScene.audioState = 1;
            }
            this.fadeIn = false;
        }
        else {
            GameScene.audioState = 0;
            runner.step();
        }
    }
    
    /**
     * States 3 and 4 draw only the background, actors and location name, with no menus, fades or
     * panels. State 20 adds the hint panel, and state 21 advances the cutscene while drawing it.
     * Any state not listed draws nothing.
     */
    public final void renderState(final Graphics graphics) {
        switch (this.sceneState) {
            case 0:
            case 1:
            case 15:
            case 16:
            case 17:
            case 22:
            case 23: {
                this.renderGame(graphics);
                break;
            }
            case 3:
            case 4: {
                this.renderBackground(graphics);
                this.renderActors(graphics);
                this.renderHint(graphics);
                break;
            }
            case 7: {
                this.renderGame(graphics);
                break;
            }
            case 13: {
                this.renderIntro(graphics);
                break;
            }
            case 18: {
                this.renderTransition(graphics);
                break;
            }
            case 20: {
                this.renderGame(graphics);
                this.renderHud(graphics);
                break;
            }
            case 21: {
                this.renderGame(graphics);
                this.updateCutscene(graphics);
                break;
            }
        }
    }
    
    /**
     * The call order sets the layering. The map comes first, then the flash or black overlay,
     * sorted actors, event markers, soft-key icons and menu, location name, letterbox bars and the
     * stripe effect. Popups and dialogs come last, so they stay on top of every effect.
     */
    private final void renderGame(final Graphics graphics) {
        this.updateShake();
        this.renderBackground(graphics);
        this.renderOverlay(graphics);
        this.renderActors(graphics);
        this.renderObjects(graphics);
        this.renderMenu(graphics);
        this.renderHint(graphics);
        this.renderFade(graphics);
        this.renderModeEffect(graphics);
        this.renderPanels(graphics);
    }
    
    /**
     * While flashing is set, the whole screen alternates between black and white, because
     * flashToggle flips on each call.
     */
    public final void renderOverlay(final Graphics graphics) {
        if (this.flashing) {
            if (this.flashToggle) {
                DrawUtil.fillRect(graphics, 0, 0, GameData.count, GameData.index, 0);
                this.flashToggle = false;
            }
            else {
                DrawUtil.fillRect(graphics, 0, 0, GameData.count, GameData.index, 16777215);
                this.flashToggle = true;
            }
        }
        if (this.overlayOn) {
            this.fillBlack(graphics);
        }
    }
    
    /**
     * Centres a box five glyphs wide and five lines high. Subtraction binds tighter than >>, so on
     * a 240-pixel-wide screen with 12-pixel glyphs, menuX is (240 - 60) >> 1 = 90.
     */
    private void computeLayout() {
        this.menuWidth = DrawUtil.cjkCharWidth * 5;
        this.menuHeight = DrawUtil.lineHeight * 5;
        this.menuX = GameData.count - this.menuWidth >> 1;
        this.menuY = GameData.index - this.menuHeight >> 1;
    }
    
    /**
     * The two soft-key icons swap sides when the left soft key code is 262144, the same test the
     * intro and story screens use to place their skip text.
     */
    private final void renderMenu(final Graphics graphics) {
        if (App.getLeftSoftKeyCode() == 262144) {
            UiDraw.iconFont.draw(graphics, GameData.count, GameData.index, 60, 8 | 0x20);
            UiDraw.iconFont.draw(graphics, 0, GameData.index, 32, 4 | 0x20);
        }
        else {
            UiDraw.iconFont.draw(graphics, GameData.count, GameData.index, 32, 8 | 0x20);
            UiDraw.iconFont.draw(graphics, 0, GameData.index, 60, 4 | 0x20);
        }
        // The paged menu is drawn and its input handled from inside rendering, once per frame
        // while menuState is 0.
        switch (this.menuState) {
            case 0: {
                this.drawDialogBox(graphics);
                this.handleMenuSelect();
                break;
            }
        }
    }
    
    /**
     * Acts only when the key state equals one of the two codes isMenuOpen accepts; the highlighted
     * row then picks the action. Upgrading and exchanging use the same requirement: at level 2,
     * countAttrs must reach (2 + 1) * 10 = 30. Level 5 blocks both.
     */
    public void handleMenuSelect() {
        final int key = App.getKeyState();
        if (this.isMenuOpen()) {
            switch (this.menu.getSelected()) {
                case 0: {
                    if (PetCenter.getInstance().getLevel() == 5) {
                        this.showMessage("Ng\u1ef1 Y\u00eau S\u01b0 \u0111\u00e3 \u0111\u1ea1t c\u1ea5p t\u1ed1i \u0111a");
                        return;
                    }
                    if (PetCenter.getInstance().countAttrs() < (PetCenter.getInstance().getLevel() + 1) * 10) {
                        this.showMessage("Lo\u1ea1i Y\u00eau Th\u00fa c\u1ee7a b\u1ea1n ch\u01b0a \u0111\u1ee7, ch\u01b0a th\u1ec3 n\u00e2ng c\u1ea5p");
                        return;
                    }
                    this.showMessage("Ch\u00fac m\u1eebng b\u1ea1n \u0111\u00e3 n\u00e2ng c\u1ea5p th\u00e0nh c\u00f4ng");
                    PetCenter.getInstance().incrementLevel();
                    return;
                }
                case 1: {
                    if (PetCenter.getInstance().getLevel() == 5) {
                        this.showMessage("B\u1ea1n kh\u00f4ng th\u1ec3 \u0111\u1ed5i l\u1ea5y ti\u1ec1n n\u1eefa");
                        return;
                    }
                    if (PetCenter.getInstance().countAttrs() < (PetCenter.getInstance().getLevel() + 1) * 10) {
                        this.showMessage("Lo\u1ea1i Y\u00eau Th\u00fa c\u1ee7a b\u1ea1n ch\u01b0a \u0111\u1ee7, ch\u01b0a th\u1ec3 \u0111\u1ed5i l\u1ea5y ti\u1ec1n");
                        return;
                    }
                    // Exchanging adds 2000 money and leaves the level unchanged, so it can be
                    // repeated for as long as the requirement is met.
                    this.showMessage("Ch\u00fac m\u1eebng, nh\u1eadn \u0111\u01b0\u1ee3c 2000 ti\u1ec1n");
                    PetCenter.getInstance().addMoney(2000);
                    break;
                }
                case 2: {
                    // With menuState at -1, renderMenu stops drawing the box and handling its keys
                    // on later frames.
                    this.menuState = -1;
                    this.returnToIdle();
                    break;
                }
            }
        }
        // The key read at the start goes to the menu for cursor movement. Input is then cleared so
        // the same press is not handled twice.
        this.menu.handleAction(key);
        App.resetInput();
    }
    
    /**
     * Returns true only when the key state is exactly 262144 or 16; handleMenuSelect uses this as
     * its confirm test.
     */
    protected boolean isMenuOpen() {
        return App.getKeyState() == 262144 || App.getKeyState() == 16;
    }
    
    /**
     * Rows start one line below top. The highlight bar sits selected * rowHeight below that and is
     * skipped when the menu is empty. The text column starts 2 pixels right of the screen's
     * horizontal middle.
     */
    public void drawList(final Graphics graphics, final int left, final int top, final int width, final String[] names, final String[] subtexts, final int[] values, final int rowHeight, final int selectedOffset) {
        UiDraw.drawPanelList(graphics, names, left + 1, top + DrawUtil.lineHeight, rowHeight, width - 2);
        if (!this.menu.isEmpty()) {
            UiDraw.drawHighlight(graphics, left - 1, this.menu.getSelected() * rowHeight + top + DrawUtil.lineHeight, width, DrawUtil.lineHeight + 3, true);
        }
        UiDraw.drawTextList(graphics, (GameData.count >> 1) + 2, top + DrawUtil.lineHeight, names, rowHeight, selectedOffset, 0x10 | 1);
    }
    
    /**
     * Resets the clip to the full screen first, so a clip left by earlier drawing cannot cut the
     * box. The outer frame lies one pixel outside the fill, and the inner border is inset 5 pixels
     * on the left and 4 at the top and bottom.
     */
    private void drawDialogBox(final Graphics graphics) {
        graphics.setClip(0, 0, GameData.count, GameData.index);
        graphics.fillRect(this.menuX - 6, this.menuY, this.menuWidth + 20, this.menuHeight);
        graphics.setColor(5735858);
        graphics.fillRect(this.menuX - 6, this.menuY, this.menuWidth + 20, this.menuHeight);
        graphics.setColor(13499391);
        graphics.drawRect(this.menuX - 7, this.menuY - 1, this.menuWidth + 20, this.menuHeight + 1);
        UiDraw.drawBorderRect(graphics, 16774840, this.menuX - 1, this.menuY + 4, this.menuWidth + 9, this.menuHeight - 8);
        this.menu.draw(graphics);
    }
    
    /**
     * Shows screen 7, opens its quest panel and sets the host to state 4. closeMenu, openPanel,
     * openPanelAt and openInventory follow the same pattern with other screens.
     */
    private final void openSaveMenu() {
        final ScreenManager screenManager = ScreenManager.getInstance();
        ScreenManager.show(7);
        screenManager.getQuestPanel().open();
        this.gameHost.setState(4);
    }
    
    private final void renderHud(final Graphics graphics) {
        this.hintPanel.draw(graphics);
        this.hintPanel.activate();
    }
    
    public final void closeMenu() {
        ScreenManager.show(0);
        this.gameHost.setState(4);
    }
    
    public final void openPanel() {
        ScreenManager.openPetPanel(3);
        this.gameHost.setState(4);
    }
    
    public final void openPanelAt(final int n, final int n2) {
        ScreenManager.openPetPanel(4, n, n2);
        this.gameHost.setState(4);
    }
    
    private final void openInventory() {
        ScreenManager.show(8);
        this.gameHost.setState(4);
    }
    
    public final void returnToIdle() {
        this.sceneState = 0;
    }
    
    /**
     * Rebuilds actors and scripts for the map in selectedId, then places the hero and camera
     * through refreshView. Grid actors are unbound and all actor data marked dirty before the
     * scene's actors are spawned.
     */
    public void loadScene() {
        this.initActorIds();
        this.clearActors();
        this.sceneScript = null;
        this.sceneScript = new ScriptScene(App.getGraphics(), this);
        // The loop condition skips null rows of the grid.
        for (int i = 0; i < this.actorGrid.length; ++i) {
            for (int j = 0; this.actorGrid[i] != null && j < this.actorGrid[i].length; ++j) {
                this.actorGrid[i][j].sceneBound = false;
            }
        }
        this.markDirty();
        for (int length = this.actorData.length, k = 0; k < length; ++k) {
            if (this.actorData[k] != null) {
                this.actorData[k].markDirty();
            }
        }
        // Scene actors that have an info entry for this map are removed. Actors of type 110 are
        // the exception: they stay and get action 1.
        for (int l = 0; l < MapScene.sceneActorCount; ++l) {
            this.spawnActor(-1, MapScene.sceneActorIds[l]);
            final MapActor actor = this.findActor(MapScene.sceneActorIds[l]);
            if (BattleRules.hasInfoEntry(this.selectedId, MapScene.sceneActorIds[l])) {
                if (actor.getType() != 110) {
                    this.removeActor(MapScene.sceneActorIds[l]);
                }
                else {
                    actor.setAction(1);
                }
            }
        }
        // With a GameScreen session active and allZero still false, a positive settingValues[4]
        // sets story variable 0. The next block runs only once, because it sets allZero to true.
        if (GameScreen.sessionActive && !GameScreen.allZero && GameScreen.settingValues[4] > 0) {
            PetCenter.getInstance().setStoryVar(0, GameScreen.settingValues[4]);
        }
        if (GameScreen.sessionActive && !GameScreen.allZero) {
            GameScreen.allZero = true;
            // The preset is settingValues[3] modulo 5, so 7 gives preset 2. Only preset 0 assigns
            // pets here; whatever the preset, the block adds 6 of each item 0 to 48.
            final int preset = GameScreen.settingValues[3] % 5;
            final PetCenter petCenter = PetCenter.getInstance();
            switch (preset) {
                case 0: {
                    petCenter.setActivePet(0, 70);
                    petCenter.setActivePet(10, 70);
                    petCenter.setActivePet(8, 1);
                    petCenter.setActivePet(3, 1);
                    petCenter.setActivePet(33, 70);
                    break;
                }
            }
            for (int item = 0; item < 49; ++item) {
                PetCenter.getInstance().addItems(item, 6);
            }
        }
        // This check needs only settingValues to be present, so while index 5 is positive the
        // first pet's level is set on every load.
        if (GameScreen.settingValues != null && GameScreen.settingValues[5] > 0) {
            PetCenter.getInstance().getPet(0).setLevel(GameScreen.settingValues[5]);
        }
        // Map 0 with story variable 0 still at 0 starts the intro. This is the same condition that
        // sends runLoadStep through phase 5 to load the intro assets. Other maps start idle with
        // music for the location type.
        if (this.selectedId == 0 && PetCenter.getInstance().getVarValues()[0] == 0) {
            this.startIntro();
        }
        else {
            this.sceneState = 0;
            DrawUtil.playMusicId(LocationTable.getLocationType(this.getSelectedId()), -1);
        }
        this.refreshView();
    }
    
    /**
     * Moves the hero to the position saved in PetCenter, if there is one, and snaps the camera to
     * the hero within the map bounds before the map is scrolled.
     */
    public void refreshView() {
        final PetCenter petCenter = PetCenter.getInstance();
        if (petCenter.hasPosition()) {
            this.hero.setTilePos(petCenter.getPosX(), petCenter.getPosY());
        }
        this.snapCamera(this.hero, this.getMapWidth(), this.getMapHeight());
        // camera coordinates are fixed point with 10 fractional bits
        final int viewX = this.cameraX >> 10;
        final int viewY = this.cameraY >> 10;
        this.map.setScroll(viewX, viewY);
        // Gives the index of the block under the camera's top-left corner. With viewX 250, viewY
        // 130, blockCols and blockRows 100 and a 400-pixel map, the index is 130/100 * (400/100) +
        // 250/100 = 1 * 4 + 2 = 6.
        final int currentBlock = viewY / this.blockRows * (this.map.getMapPixelWidth() / this.blockCols) + viewX / this.blockCols;
        // Spawns the actors listed for that block; a null entry spawns none.
        for (int i = 0; this.blockActors[currentBlock] != null && i < this.blockActors[currentBlock].length; ++i) {
            this.spawnActor(-1, this.blockActors[currentBlock][i]);
        }
        this.currentBlock = currentBlock;
        // The remaining calls repeat one map update, so the first frame drawn already has events,
        // script state and camera in place.
        this.refreshActorList();
        this.triggerBlockEvents();
        this.updateAudio();
        this.followHero();
    }
    
    /**
     * With no extra bytes the event's script runs. With extra bytes it runs only when the first
     * byte is 1; other first bytes do nothing here.
     */
    public void handleEvent(final ActorData actorData) {
        final byte[] bytes = actorData.getExtra();
        if (bytes == null) {
            this.playScript(actorData);
            return;
        }
        switch (bytes[0]) {
            case 1: {
                this.playScript(actorData);
            }
        }
    }
    
    /**
     * Stores the stage, loads the slot values into BattleRules and asks the host to start a battle
     * at that stage with the given reward and auto-play flags.
     */
    public void startActionWithFlag(final int[] values, final int selectedIdx, final boolean rewardEnabled, final boolean autoPlay) {
        this.selectedIdx = selectedIdx;
        BattleRules.getInstance().setSlots(values);
        this.applyStateAt(rewardEnabled, autoPlay, this.selectedIdx);
    }
    
    /**
     * Same set-up as startActionWithFlag, but the battle starts through startBattle with no reward
     * and with auto-play on, and no stage is passed.
     */
    public void startAction(final int[] values, final int selectedIdx) {
        this.selectedIdx = selectedIdx;
        BattleRules.getInstance().setSlots(values);
        this.applyState(false, true);
    }
    
    private final void applyState(final boolean rewardEnabled, final boolean autoPlay) {
        this.gameHost.startBattle(rewardEnabled, autoPlay);
    }
    
    private final void applyStateAt(final boolean rewardEnabled, final boolean autoPlay, final int stage) {
        this.gameHost.startBattleAt(rewardEnabled, autoPlay, stage);
    }
    
    /**
     * An event without entries is only marked dirty. Otherwise the runner starts with sceneScript
     * as its view, currentScene keeps the event, and fadeIn opens the letterbox bars until
     * updateAudio sees the runner stop.
     */
    private final void playScript(final ActorData currentScene) {
        currentScene.markDirty();
        final ScriptReader[] scripts = currentScene.getEntries();
        if (scripts != null) {
            ScriptRunner.getInstance().start(scripts, this.sceneScript);
            this.currentScene = currentScene;
            this.fadeIn = true;
        }
    }
    
    /**
     * Loads a scene one MapScene.loadPhase per call, so the caller can draw between calls. It
     * returns true only when phase 6 finds progress at 90 or more, and then resets loadPhase to 0
     * for the next load. In an active session, a positive settingValues[1] replaces map 0 with
     * that map. An exception draws red error text and leaves loadPhase unchanged, so the same
     * phase runs again on the next call.
     */
    public static boolean runLoadStep(final App app, int sceneId) {
        if (sceneId == 0 && GameScreen.sessionActive && !GameScreen.allZero && GameScreen.settingValues[1] > 0) {
            sceneId = GameScreen.settingValues[1];
        }
        try {
            switch (MapScene.loadPhase) {
                case 0: {
                    GameScene.instance = createScene(app, sceneId);
                    GameScene.instance.selectedId = sceneId;
                    MapScene.loadPhase = 1;
                    break;
                }
                case 1: {
                    GameScene.instance.loadMapFile();
                    MapScene.loadPhase = 2;
                    break;
                }
                case 2: {
                    GameScene.instance.readEvents();
                    MapScene.loadPhase = 3;
                    break;
                }
                case 3: {
                    GameScene.instance.loadData();
                    MapScene.loadPhase = 4;
                    break;
                }
                case 4: {
                    GameScene.instance.loadAnimations();
                    GameScene.instance.onLoaded();
                    // Phase 5 is entered only under the condition loadScene uses to start the
                    // intro, so introImage is loaded before renderIntro draws it.
                    if (sceneId == 0 && PetCenter.getInstance().getVarValues()[0] == 0) {
                        MapScene.loadPhase = 5;
                        break;
                    }
                    MapScene.loadPhase = 6;
                    break;
                }
                case 5: {
                    GameScene.instance.loadIntro();
                    MapScene.loadPhase = 6;
                    break;
                }
                case 6: {
                    // Phase 6 runs one full render and one update step to settle the scene, then
                    // covers the screen with black.
                    GameScene.instance.renderState(App.getGraphics());
                    GameScene.instance.refreshActorList();
                    GameScene.instance.triggerBlockEvents();
                    GameScene.instance.updateAudio();
                    GameScene.instance.followHero();
                    App.getGraphics().setColor(0);
                    App.getGraphics().setClip(0, 0, GameData.count, GameData.index);
                    App.getGraphics().fillRect(0, 0, GameData.count, GameData.index);
                    if (app.getGameScene().getProgress() >= 90) {
                        MapScene.loadPhase = 0;
                        return true;
                    }
                    return false;
                }
            }
            return false;
        }
        catch (Exception ex) {
            App.getGraphics().setColor(16711680);
            App.getGraphics().drawString("" + MapScene.loadPhase, 20, 20, 20);
            App.getGraphics().drawString("" + ex.getMessage(), 20, 20, 20);
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * The scene id picks both the file and the entry inside it: id 23 opens entry 3 of
     * /res/scene2.bin. If the open fails, the exception is only printed and MapScene.reader keeps
     * its previous value. The battle stage index is then set from the id's type category.
     */
    public static GameScene createScene(final App app, int sceneId) {
        if (sceneId == 0 && GameScreen.sessionActive && !GameScreen.allZero && GameScreen.settingValues[1] > 0) {
            sceneId = GameScreen.settingValues[1];
        }
        final GameScene instance = new GameScene();
        instance.map = new MultiLayerMap(GameData.count, GameData.index);
        instance.gameHost = app;
        final int fileNumber = sceneId / 10;
        final int entry = sceneId % 10;
        try {
            MapScene.reader = ResourceUtils.openResourceStream("/res/scene" + fileNumber + ".bin", entry);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        BattleScreen.setStageIndex(BattleRules.getTypeCategory(sceneId));
        return instance;
    }
    
    static {
        // Stripes repeat every twelfth of the screen height, so a 240-pixel-high screen gives a
        // spacing of 20 and a half offset of 10.
        GameScene.instance = null;
        stripeSpacing = GameData.index / 12;
        stripeHalfOffset = GameScene.stripeSpacing >> 1;
    }
    
    /**
     * Linear search of the first sceneActorCount entries of MapScene.sceneActorIds.
     */
    public static boolean containsSceneId(final int n) {
        for (int i = 0; i < MapScene.sceneActorCount; ++i) {
            if (n == MapScene.sceneActorIds[i]) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Draws the shared animator effect at each event in the current block that can spawn and has
     * script entries, in screen coordinates relative to the camera. The markers are hidden
     * whenever checkReady fails, for example while a script runs.
     */
    public void renderObjects(final Graphics graphics) {
        if (this.blockZones[this.currentBlock] == null) {
            return;
        }
        for (final int eventId : this.blockZones[this.currentBlock]) {
            final ActorData script = this.findActorData(eventId);
            if (script.canSpawn() && script.getEntries() != null && this.checkReady()) {
                final int viewX = this.cameraX >> 10;
                final int viewY = this.cameraY >> 10;
                this.animator.draw(App.getGraphics(), script.getX() - viewX, script.getY() - viewY);
            }
        }
    }
    
    /**
     * Actors are sorted again on every frame before drawing, so overlap stays right as they move.
     * The clip is reset before each actor, so each one starts with the full screen.
     */
    public void renderActors(final Graphics graphics) {
        if (this.titleShown) {
            return;
        }
        final MapActor[] actorList = this.actorList;
        final int actorCount = this.actorCount;
        this.sortAll(actorList, actorCount);
        final int viewX = this.cameraX >> 10;
        final int viewY = this.cameraY >> 10;
        this.drawBackground(graphics);
        for (int i = 0; i < actorCount; ++i) {
            graphics.setClip(0, 0, GameData.count, GameData.index);
            actorList[i].draw(graphics, viewX, viewY, this.shakeOffset);
            if (!MapActor.debugDraw && actorList[i] instanceof FlyingHero) {
                actorList[i].drawTiles(graphics);
            }
        }
    }
    
    /**
     * In title mode the picture is loaded once, then centred vertically. Subtraction binds before
     * >>, so a 200-pixel image on a 320-pixel screen is drawn at y = (320 - 200) >> 1 = 60.
     * Otherwise the map layers are drawn with the current shake offset.
     */
    public void renderBackground(final Graphics graphics) {
        graphics.setClip(0, 0, GameData.count, GameData.index);
        if (this.titleShown) {
            if (this.image == null) {
                try {
                    this.image = ResourceUtils.loadImage("/res/image.bin", 3);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            DrawUtil.fillRect(graphics, 0, 0, GameData.count, GameData.index, 0);
            graphics.drawImage(this.image, 0, GameData.index - this.image.getHeight() >> 1, 0x10 | 4);
        }
        else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 240);
            this.map.drawAt(graphics, this.shakeOffset);
        }
    }
    
    // selection sort by depth, then by vertical position
    private final void sortActors(final MapActor[] array, final int n) {
        for (int i = 0; i < n - 1; ++i) {
            int n2 = i;
            for (int j = i + 1; j < n; ++j) {
                if (this.isBefore(array[j], array[n2])) {
                    n2 = j;
                }
            }
            if (i != n2) {
                final MapActor mapActor = array[i];
                array[i] = array[n2];
                array[n2] = mapActor;
            }
        }
    }
    
    /**
     * The lower state kind draws first. Within one kind, the smaller posY draws first, so actors
     * further down the screen are painted over those above them. If either actor is null the
     * result is false.
     */
    private boolean isBefore(final MapActor mapActor, final MapActor mapActor2) {
        if (mapActor == null || mapActor2 == null) {
            return false;
        }
        if (mapActor.getStateKind() < mapActor2.getStateKind()) {
            return true;
        }
        if (mapActor.getStateKind() > mapActor2.getStateKind()) {
            return false;
        }
        return mapActor.posY < mapActor2.posY;
    }
    
    public final void sortAll(final MapActor[] array, final int n) {
        this.sortActors(array, n);
    }
    
    private final void renderPanels(final Graphics graphics) {
        if (this.popup != null) {
            this.popup.render(graphics);
        }
        if (this.dialog != null) {
            this.dialog.render(graphics);
        }
    }
    
    /**
     * Popups shown here make isNoPanelOpen false, which blocks map input until onExit clears
     * popup.
     */
    public final void showMessage(final String text) {
        (this.popup = DialogBox.getInstance(this)).showPopup(text, 20);
    }
    
    public final void showNamedMessage(final int animId, final String speaker, final String content, final int animIdx, final int dialogMode) {
        (this.popup = DialogBox.getInstance(this)).show(animId, speaker, content, animIdx, dialogMode);
    }
    
    /**
     * Portrait -1 shows a plain message. Otherwise the portrait id is split into a group and an
     * offset: if getRangeGroup(57) returned 50, the animation id would be 50 and the index 7.
     */
    public void showMessageFor(final int portraitId, final String text, final int dialogMode, final int unused) {
        if (portraitId == -1) {
            (this.popup = DialogBox.getInstance(this)).showMessage(text);
            return;
        }
        final int animId = BattleRules.getRangeGroup(portraitId);
        final int animIdx = portraitId - animId;
        // The text is split at the full-width colon into speaker and line. Without a colon,
        // indexOf gives -1 and substring throws; the exception is printed and no named dialog is
        // shown.
        final int index = text.indexOf("\uff1a");
        try {
            this.showNamedMessage(animId, text.substring(0, index), text.substring(index + 1), animIdx, dialogMode);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final boolean isNoPanelOpen() {
        return this.popup == null && this.dialog == null;
    }
    
    /**
     * Stores the two-option dialog in dialog, which blocks map input until onResult or onFinish
     * clears it.
     */
    public final void showChoice(final String prompt, final String first, final String second) {
        (this.dialog = SelectionPanel.getInstance(this)).showDialog(prompt, new String[] { first, second });
    }
    
    public final int getSelectedIndex() {
        return this.selectedIndex;
    }
    
    public final void setSelectedIndex(final int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
    
    public final void onExit2() {
    }
    
    public final void onEnter() {
    }
    
    public final void onReset() {
    }
    
    /**
     * True only when every team pet id other than -1 maps to an actor that reports no path.
     */
    public final boolean allHeroesReady() {
        final PetCenter petCenter = PetCenter.getInstance();
        for (final int petId : petCenter.getPetIds()) {
            if (petId != -1 && !this.findActor(petCenter.getPetState(petId)).hasNoPath()) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Saving needs an update in which no script ran (audioState 1). In an active session it also
     * needs settingValues[0] to be 0; otherwise the result is false.
     */
    public boolean canSave() {
        if (GameScreen.isSessionActive()) {
            if (GameScreen.settingValues[0] == 0) {
                return GameScene.audioState >= 1;
            }
        }
        else {
            return GameScene.audioState >= 1;
        }
        return false;
    }
    
    public void onExit() {
        this.popup = null;
    }
    
    /**
     * Whatever the state, the dialog reference is dropped and the scene returns to 0.
     */
    public void onFinish() {
        switch (this.sceneState) {
            case 16: {
                this.returnToIdle();
                break;
            }
        }
        this.returnToIdle();
        this.dialog = null;
    }
    
    /**
     * The dialog reference is cleared before the state is checked, so map input resumes unless a
     * new dialog is opened below.
     */
    public void onResult(final int selectedIndex) {
        this.dialog = null;
        this.setSelectedIndex(selectedIndex);
        switch (this.sceneState) {
            case 16: {
                // The list index maps back to a map id through the team slots, and each known map
                // id has a fixed arrival tile. travelTo sets state 1, but the returnToIdle call
                // below leaves the scene at 0. An unknown id just returns to idle.
                final int slotByIndex = PetCenter.getInstance().getTeamSlot(selectedIndex);
                switch (slotByIndex) {
                    case 2: {
                        this.travelTo(slotByIndex, 28, 31);
                        break;
                    }
                    case 18: {
                        this.travelTo(slotByIndex, 9, 4);
                        break;
                    }
                    case 31: {
                        this.travelTo(slotByIndex, 26, 20);
                        break;
                    }
                    case 41: {
                        this.travelTo(slotByIndex, 16, 28);
                        break;
                    }
                    case 42: {
                        this.travelTo(slotByIndex, 26, 38);
                        break;
                    }
                    case 43: {
                        this.travelTo(slotByIndex, 36, 38);
                        break;
                    }
                    case 51: {
                        this.travelTo(slotByIndex, 16, 28);
                        break;
                    }
                    case 52: {
                        this.travelTo(slotByIndex, 30, 38);
                        break;
                    }
                    case 53: {
                        this.travelTo(slotByIndex, 31, 38);
                        break;
                    }
                    case 61: {
                        this.travelTo(slotByIndex, 15, 28);
                        break;
                    }
                    case 62: {
                        this.travelTo(slotByIndex, 19, 19);
                        break;
                    }
                    case 63: {
                        this.travelTo(slotByIndex, 21, 38);
                        break;
                    }
                }
                this.returnToIdle();
                break;
            }
            // Healer prompt: option 0 restores the whole party before offering storage, and option
            // 1 offers storage directly. Both go through showMenu, which moves to state 23.
            case 22: {
                switch (selectedIndex) {
                    case 0: {
                        if (PetCenter.getInstance().getMoney() >= 0) {
                            PetCenter.getInstance().spendMoney(0);
                            this.resetParty();
                            this.showMenu("Ph\u1ee5c h\u1ed3i th\u00e0nh c\u00f4ng, c\u00f3 mu\u1ed1n c\u1ea5t gi\u1eef Y\u00eau Th\u00fa?", new String[] { "R\u1eddi kh\u1ecfi", "C\u1ea5t gi\u1eef", "L\u1ea5y ra" });
                            break;
                        }
                        break;
                    }
                    case 1: {
                        this.showMenu("C\u00f3 mu\u1ed1n c\u1ea5t gi\u1eef Y\u00eau Th\u00fa kh\u00f4ng?", new String[] { "R\u1eddi kh\u1ecfi", "C\u1ea5t gi\u1eef", "L\u1ea5y ra" });
                        break;
                    }
                }
                break;
            }
            // Storage prompt: 0 leaves, 1 opens the pet panel and 2 opens the inventory screen.
            case 23: {
                switch (selectedIndex) {
                    case 0: {
                        this.returnToIdle();
                        break;
                    }
                    case 1: {
                        this.openPanel();
                        break;
                    }
                    case 2: {
                        this.openInventory();
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Uses the team pet array by position up to the pet count and then calls restoreTeamPets.
     * refreshParty instead looks up each pet through its id.
     */
    public void resetParty() {
        final Pet[] refreshPets = PetCenter.getInstance().getTeamPets();
        for (int i = 0; i < PetCenter.getInstance().getPetCount(); ++i) {
            refreshPets[i].refreshStats();
            refreshPets[i].restoreHpMp();
        }
        PetCenter.getInstance().restoreTeamPets();
    }
    
    /**
     * Switches to state 23, so the next onResult reads the choice as a storage option.
     */
    public void showMenu(final String prompt, final String[] options) {
        (this.dialog = SelectionPanel.getInstance(this)).showDialog(prompt, options);
        this.sceneState = 23;
    }
    
    /**
     * The hero must be type 0, since other code casts it to FlyingHero; types 110 and 131 get
     * their own classes, and any other type becomes a WalkingActor.
     */
    public MapActor createActor(final int type, final SpriteAnimation spriteAnimation) {
        switch (type) {
            case 0: {
                return new FlyingHero(type, spriteAnimation);
            }
            case 110: {
                return new ExtendedActor(type, spriteAnimation);
            }
            case 131: {
                return new RoamingActor(type, spriteAnimation);
            }
            default: {
                return new WalkingActor(type, spriteAnimation);
            }
        }
    }
    
    public void selectItem(final int activeId) {
        PetCenter.getInstance().setActiveId(activeId);
    }
    
    /**
     * Copies the names of non-zero team slots into a compact array. With slots {2, 0, 31} the list
     * shows two names, and onResult maps the chosen index back through getTeamSlot.
     */
    public void openDestinationList() {
        this.dialog = SelectionPanel.getInstance(this);
        int count = 0;
        final int[] mapIds = PetCenter.getInstance().getTeamSlots();
        final String[] names = new String[mapIds.length];
        for (int i = 0; i < mapIds.length; ++i) {
            if (mapIds[i] != 0) {
                names[count++] = LocationTable.getLocationName(mapIds[i]);
            }
        }
        final String[] shown = new String[count];
        System.arraycopy(names, 0, shown, 0, count);
        this.dialog.showList(shown);
        this.sceneState = 16;
    }
    
    /**
     * The list opens on the next update, where state 17 calls openDestinationList.
     */
    public void requestDestinationList() {
        this.sceneState = 17;
    }
    
    /**
     * 0 opens the shop, 1 asks about healing and moves to state 22, 3 builds the paged menu, and 4
     * and 5 open quests and storage. Option 2 and any other value do nothing.
     */
    public final void onMainMenu(final int option) {
        final ScreenManager screenManager = ScreenManager.getInstance();
        switch (option) {
            case 0: {
                screenManager.openShop(new ShopItemList(), new BagItemList(), option);
                this.gameHost.setState(4);
                break;
            }
            case 1: {
                (this.dialog = SelectionPanel.getInstance(this)).showDialog("C\u00f3 ph\u1ee5c h\u1ed3i kh\u00f4ng?", new String[] { "C\u00f3", "Kh\u00f4ng" });
                this.sceneState = 22;
                break;
            }
            case 3: {
                this.menuState = 0;
                this.menu = new PagedMenu(this);
                this.computeLayout();
                this.menu.setRows(this.menuItems, this.menuX + 3, this.menuY - 9, DrawUtil.cjkCharWidth * 5, DrawUtil.lineHeight * 8, DrawUtil.lineHeight + 8);
                App.resetInput();
                break;
            }
            case 4: {
                screenManager.openQuests();
                this.gameHost.setState(4);
                break;
            }
            case 5: {
                screenManager.openStorage();
                this.gameHost.setState(4);
                break;
            }
        }
    }
    
    /**
     * The location name stays still for 40 frames, then rises one pixel per frame until it is a
     * full line above the screen. Starting at hintY 0 with a 16-pixel line, it is gone 17 frames
     * after the pause.
     */
    private final void renderHint(final Graphics graphics) {
        if (this.sceneState == 13 || this.titleShown) {
            return;
        }
        if (this.hintTimer != 40) {
            ++this.hintTimer;
        }
        if (this.hintY > -DrawUtil.lineHeight && this.hintTimer == 40) {
            --this.hintY;
        }
        DrawUtil.drawOutlinedString(graphics, LocationTable.getLocationName(this.getSelectedId()), GameData.count / 2, this.hintY, 0x1 | 0x10, 255, 16777215);
    }
    
    /**
     * Letterbox bars grow 4 pixels per frame up to 32 while fadeIn is set. Once it clears they
     * shrink by 4: 32, 28, and so on down to 4, then 0, where the value is clamped.
     */
    private void renderFade(final Graphics graphics) {
        if (this.fadeIn) {
            if (this.fadeAmount < 32) {
                this.fadeAmount += 4;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameData.count, this.fadeAmount);
            graphics.fillRect(0, GameData.index - this.fadeAmount, GameData.count, this.fadeAmount);
        }
        else {
            this.fadeAmount -= 4;
            if (this.fadeAmount > 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameData.count, this.fadeAmount);
                graphics.fillRect(0, GameData.index - this.fadeAmount, GameData.count, this.fadeAmount);
            }
            else {
                this.fadeAmount = 0;
            }
        }
        // The story screen is drawn only while story variable 0 is 102 and no load is in phase 6.
        // Finishing or skipping it sets the variable to 5, which ends this branch.
        if (PetCenter.getInstance().getVarValues()[0] == 102 && MapScene.loadPhase != 6) {
            this.renderStory(graphics);
        }
    }
    
    /**
     * The intro text and the logo picture (gamelogo.bin entry 6) are loaded only for the first
     * visit to map 0. updateIntro drops both when the intro ends.
     */
    public void loadIntro() {
        this.introText = "Thu\u1edf xa x\u01b0a, H\u00ecnh Thi\u00ean ph\u1ea3n ngh\u1ecbch Thi\u00ean \u0110\u1ebf. Y\u00eau thu\u1eadt khi\u1ebfn Y\u00eau Th\u00fa tam gi\u1edbi bi\u1ebfn d\u1ecb, ch\u1ed1ng l\u1ea1i ch\u01b0 th\u1ea7n.";
        try {
            this.introImage = ResourceUtils.loadImage("/res/gamelogo.bin", 6);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Enters state 13 with a fresh timer and plays music id 1 until updateIntro switches to the
     * location's music.
     */
    public final void startIntro() {
        this.sceneState = 13;
        this.introTimer = 0;
        DrawUtil.playMusicId(1, -1);
    }
    
    /**
     * The whole map frame is drawn and then covered in black, so only the logo, text and skip
     * label stay visible.
     */
    private final void renderIntro(final Graphics graphics) {
        this.updateShake();
        this.renderBackground(graphics);
        this.renderOverlay(graphics);
        this.renderActors(graphics);
        this.renderObjects(graphics);
        this.renderMenu(graphics);
        this.renderHint(graphics);
        this.renderFade(graphics);
        this.renderModeEffect(graphics);
        DrawUtil.fillRect(graphics, 0, 0, GameData.count, GameData.index, 0);
        graphics.drawImage(this.introImage, GameData.count / 2, 2, 0x1 | 0x10);
        graphics.setColor(16777215);
        // typewriter effect: reveal one more character each frame
        this.visibleText = this.introText.substring(0, this.introCharIndex);
        // Each row holds (screen width - 26) / glyph width characters: 240 - 26 = 214 and 214 / 12
        // = 17. A 100-character text then gets 100 / 17 + 1 = 6 rows.
        DrawUtil.drawCharGrid(graphics, 13, this.introImage.getHeight() + 2, DrawUtil.cjkCharWidth, DrawUtil.lineHeight, this.visibleText, 0, (GameData.count - 26) / DrawUtil.cjkCharWidth, this.introText.length() / ((GameData.count - 26) / DrawUtil.cjkCharWidth) + 1, 16777215);
        if (this.introCharIndex < this.introText.length()) {
            ++this.introCharIndex;
        }
        if (App.getLeftSoftKeyCode() == 262144) {
            DrawUtil.drawOutlinedString(graphics, "B\u1ecf qua", GameData.count, GameData.index, 0x20 | 0x8, 255, 16777215);
        }
        else {
            DrawUtil.drawOutlinedString(graphics, "B\u1ecf qua", 0, GameData.index, 0x20 | 0x4, 255, 16777215);
        }
    }
    
    /**
     * The right soft key skips at once. Otherwise the timer starts only after the last character
     * is shown, and at 40 frames the intro resources are dropped and the location music starts.
     */
    private final void updateIntro() {
        if (App.isRightSoftPressed()) {
            this.sceneState = 0;
            this.introImage = null;
            this.introText = null;
            this.introCharIndex = 0;
            DrawUtil.playMusicId(LocationTable.getLocationType(this.getSelectedId()), -1);
            App.resetInput();
            return;
        }
        switch (this.introTimer) {
            case 40: {
                this.sceneState = 0;
                this.introTimer = 0;
                this.introImage = null;
                this.introText = null;
                this.introCharIndex = 0;
                DrawUtil.playMusicId(LocationTable.getLocationType(this.getSelectedId()), -1);
                break;
            }
            default: {
                if (this.introCharIndex >= this.introText.length()) {
                    ++this.introTimer;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Shows the second story text with the same typewriter layout, starting 30 pixels from the
     * top. While storyText is set, checkReady fails, so the map ignores input.
     */
    public void renderStory(final Graphics graphics) {
        final int key = App.getKeyState();
        if (App.isRightSoftPressed()) {
            this.introTimer = 0;
            this.storyText = null;
            this.visibleText = null;
            this.introCharIndex = 0;
            // Setting story variable 0 to 5 ends the 102 condition in renderFade, so the screen is
            // not shown again.
            PetCenter.getInstance().setStoryVar(0, 5);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameData.count, GameData.index);
            App.resetInput();
            return;
        }
        if (key == 1) {
            App.resetInput();
        }
        if (this.storyText == null) {
            this.storyText = "Sau \u0111\u1ea1i chi\u1ebfn, Thi\u00ean \u0110\u1ebf phong \u1ea5n H\u00ecnh Thi\u00ean. Ng\u00e0i t\u1ea1o thu\u1eadt Ng\u1ef1 Y\u00eau \u0111\u1ec3 Y\u00eau Th\u00fa nghe l\u1eddi, \u0111\u01b0a nh\u00e2n gian v\u1ec1 b\u00ecnh y\u00ean.";
        }
        DrawUtil.fillRect(graphics, 0, 0, GameData.count, GameData.index, 0);
        graphics.setColor(16777215);
        this.visibleText = this.storyText.substring(0, this.introCharIndex);
        DrawUtil.drawCharGrid(graphics, 13, 30, DrawUtil.cjkCharWidth, DrawUtil.lineHeight, this.visibleText, 0, (GameData.count - 26) / DrawUtil.cjkCharWidth, this.storyText.length() / ((GameData.count - 26) / DrawUtil.cjkCharWidth) + 1, 16777215);
        if (App.getLeftSoftKeyCode() == 262144) {
            DrawUtil.drawOutlinedString(graphics, "B\u1ecf qua", GameData.count, GameData.index, 0x20 | 0x8, 255, 16777215);
        }
        else {
            DrawUtil.drawOutlinedString(graphics, "B\u1ecf qua", 0, GameData.index, 0x20 | 0x4, 255, 16777215);
        }
        if (this.introCharIndex < this.storyText.length()) {
            ++this.introCharIndex;
        }
        // After the full text is visible the timer runs, and on the 41st frame the story ends the
        // same way a skip does.
        if (this.introCharIndex >= this.storyText.length() && ++this.introTimer > 40) {
            this.introTimer = 0;
            this.storyText = null;
            this.visibleText = null;
            this.introCharIndex = 0;
            PetCenter.getInstance().setStoryVar(0, 5);
        }
    }
    
    /**
     * Script control commands: 1 creates or clears the logo slots, 2 turns flashing on or off, 3
     * and 4 choose a stripe or black mode (any value other than 1 gives stripes opening), 5 sets
     * the black overlay, and 6 mounts or dismounts the hero.
     */
    public void onControl(final int command, final int value) {
        switch (command) {
            case 1: {
                if (value == 1) {
                    this.createSlots();
                    break;
                }
                this.clearSlots();
                break;
            }
            case 2: {
                if (value == 1) {
                    this.flashing = true;
                    break;
                }
                if (value == 2) {
                    this.flashing = false;
                    break;
                }
                break;
            }
            case 3: {
                if (value == 1) {
                    this.beginTransitionOut();
                    break;
                }
                this.setModeEnd();
                break;
            }
            case 4: {
                if (value == 1) {
                    this.setModeWait();
                    break;
                }
                this.setModeEnd();
                break;
            }
            case 5: {
                if (value == 1) {
                    this.overlayOn = true;
                    break;
                }
                if (value == 2) {
                    this.overlayOn = false;
                    break;
                }
                break;
            }
            case 6: {
                if (value == 1) {
                    ((FlyingHero)this.getHero()).mountSteed();
                    break;
                }
                if (value == 2) {
                    ((FlyingHero)this.getHero()).dismount();
                    break;
                }
                break;
            }
        }
    }
    
    public void refreshParty() {
        final PetCenter petCenter = PetCenter.getInstance();
        for (int i = 0; i < petCenter.getPetCount(); ++i) {
            petCenter.getPet(petCenter.getPetIds()[i]).refreshStats();
            petCenter.getPet(petCenter.getPetIds()[i]).restoreHpMp();
        }
    }
    
    public void fillBlack(final Graphics graphics) {
        graphics.setClip(0, 0, GameData.count, GameData.index);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameData.count, GameData.index);
    }
    
    /**
     * Fills all five slots with new LogoAnimator objects; clearSlots drops the whole array.
     */
    private void createSlots() {
        (this.slots = new LogoAnimator[5])[0] = new LogoAnimator();
        this.slots[1] = new LogoAnimator();
        this.slots[2] = new LogoAnimator();
        this.slots[3] = new LogoAnimator();
        this.slots[4] = new LogoAnimator();
    }
    
    private void clearSlots() {
        this.slots = null;
    }
    
    /**
     * Grows the stripes one pixel per frame. When transitionStep reaches stripeBase, 10 on a
     * 240-pixel screen, the stripes touch and the scene returns to state 0.
     */
    private void updateTransition() {
        ++this.transitionStep;
        if (this.transitionStep >= this.stripeBase) {
            this.transitionStep = this.stripeBase;
            this.sceneState = 0;
        }
    }
    
    /**
     * Bands are centred at stripeBase, stripeBase + stripeStep and so on past the bottom edge,
     * each reaching transitionStep pixels above and below its centre.
     */
    private void renderTransition(final Graphics graphics) {
        for (int stripeBase = this.stripeBase, i = stripeBase; i <= GameData.index + stripeBase; i += this.stripeStep) {
            graphics.setClip(0, 0, GameData.count, GameData.index);
            graphics.setColor(0);
            graphics.fillRect(0, i - this.transitionStep, GameData.count, this.transitionStep << 1);
        }
    }
    
    public boolean isActive() {
        return false;
    }
    
    public final boolean isScenePaused() {
        return this.equals(this.getHero());
    }
    
    /**
     * Positions are fixed point with 10 fractional bits, so posX >> 10 is the actor's pixel x.
     * FlyingHero and WalkingActor get the same x, range and speed through their own move methods;
     * other actor types are ignored.
     */
    public void applyTouch(final int actorId, final int speed, final int range) {
        final MapActor actor = this.findActor(actorId);
        if (actor instanceof FlyingHero) {
            final FlyingHero flyingHero = (FlyingHero)actor;
            flyingHero.startTimedMove(flyingHero.posX >> 10, range, speed);
        }
        else if (actor instanceof WalkingActor) {
            final WalkingActor npcActor = (WalkingActor)actor;
            npcActor.setTarget(npcActor.posX >> 10, range, speed);
        }
    }
    
    public static GameScene getInstance() {
        return GameScene.instance;
    }
    
    private final void beginTransitionOut() {
        this.mode = 1;
        this.resetStripe();
    }
    
    private final void setModeWait() {
        this.mode = 2;
    }
    
    public void setModeEnd() {
        this.mode = 3;
    }
    
    /**
     * Runs each frame from renderGame, so the stripe offset changes by one pixel per drawn frame.
     */
    private final void renderModeEffect(final Graphics graphics) {
        switch (this.mode) {
            case 1: {
                this.stripeIn(graphics);
                break;
            }
            case 2: {
                DrawUtil.fillRect(graphics, 0, 0, GameData.count, GameData.index, 0);
                break;
            }
            case 3: {
                this.stripeOut(graphics);
                break;
            }
        }
    }
    
    /**
     * With spacing 20 and half offset 10, bands are centred at y = 10, 30, ... and each covers
     * stripeOffset pixels above and below. At offset 10 neighbouring bands meet and the screen is
     * fully black.
     */
    private final void drawStripes(final Graphics graphics) {
        graphics.setClip(0, 0, GameData.count, GameData.index);
        graphics.setColor(0);
        for (int n = GameScene.stripeHalfOffset, i = n; i <= GameData.index + n; i += GameScene.stripeSpacing) {
            graphics.fillRect(0, i - this.stripeOffset, GameData.count, this.stripeOffset << 1);
        }
    }
    
    private final void resetStripe() {
        this.stripeOffset = 0;
    }
    
    /**
     * Closing stops at stripeHalfOffset and opening stops at 0, so staying in either mode is
     * harmless once the limit is reached.
     */
    private final void stripeIn(final Graphics graphics) {
        ++this.stripeOffset;
        if (this.stripeOffset > GameScene.stripeHalfOffset) {
            this.stripeOffset = GameScene.stripeHalfOffset;
        }
        this.drawStripes(graphics);
    }
    
    private final void stripeOut(final Graphics graphics) {
        --this.stripeOffset;
        if (this.stripeOffset < 0) {
            this.stripeOffset = 0;
        }
        this.drawStripes(graphics);
    }
    
    /**
     * When the runner reports it has finished, every cutscene reference is dropped and the scene
     * returns to state 0. Until then it draws with the camera's pixel position.
     */
    public void updateCutscene(final Graphics graphics) {
        if (this.cutsceneRunner.renderAll(graphics, this.cameraX >> 10, this.cameraY >> 10)) {
            this.activeCutscene = null;
            this.cutsceneRunner = null;
            this.pendingCutscene = null;
            this.returnToIdle();
        }
    }
    
    /**
     * Sets the static paused and pendingScene flags as a side effect, so building any scene
     * changes them for the whole game.
     */
    public GameScene() {
        this.animator = new Effect(0, SpriteAnimation.get(124));
        this.flashToggle = false;
        this.flashing = false;
        this.hintShown = false;
        this.hintFrames = 0;
        this.menuState = -1;
        this.menuItems = new String[] { "T\u0103ng c\u1ea5p", "\u0110\u1ed5i l\u1ea5y ti\u1ec1n", "R\u1eddi kh\u1ecfi" };
        // Scales 220 out of 320 to the real height: a 240-pixel-high screen gives 220 * 240 / 320
        // = 165.
        this.introLineY = 220 * GameData.index / 320;
        this.introCharIndex = 0;
        this.overlayOn = false;
        this.stripeStep = GameScene.stripeSpacing;
        this.stripeBase = GameScene.stripeHalfOffset;
        this.modeOne = 1;
        this.modeTwo = 2;
        this.modeThree = 3;
        this.gameHost = App.getInstance();
        GameScene.paused = true;
        GameScene.pendingScene = -1;
        this.active = true;
        this.hintShown = false;
        this.hintFrames = 0;
    }
    
    public void releaseResources() {
        super.releaseResources();
    }
    
    /**
     * The frame is drawn before it is updated, so what is drawn reflects the state left by the
     * previous frame.
     */
    public void render(final Graphics graphics) {
        this.renderState(graphics);
        this.update();
    }
    
    /**
     * Hiding the scene pauses the game through the host.
     */
    public void onHide() {
        this.gameHost.pauseGame();
    }
    
    public void handleKeys(final KeyState keyState) {
    }
    
    public void handlePointer(final SoftKeyPad softKeyPad) {
    }
}
