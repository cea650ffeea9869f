/*
 * Keeps nine panel slots in a static array and a current index, and acts as the scene that paints
 * and drives the current panel each frame. Static openers pick a slot and call reset on that
 * panel. Some also pass arguments to the panel's own open method, and four of them first save the
 * outgoing index in previousScreen. Only the private constructor creates the array, so getInstance
 * must run before any static opener is used.
 */
package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import module.ekernel.container.Scene;
import module.ekernel.input.KeyState;
import module.ekernel.input.SoftKeyPad;
import rpg.basic.other.AttributeTable;
import rpg.extend.game.App;
import rpg.extend.gameUtils.UiDraw;

public class ScreenManager implements Scene {

    private int state;
    public static int currentScreen;
    /**
     * Slots 1 and 6 start empty. Only openShop fills slot 6, and show falls back to slot 0 for any
     * empty slot.
     */
    private static UiPanel[] screens;
    public boolean active;
    private static int previousScreen;
    private static ScreenManager instance;

    private ScreenManager() {

        this.screens = new UiPanel[9];
        screens[0] = new PauseMenu();

        screens[2] = new PetActionPanel();
        screens[3] = new ItemUsePanel();
        screens[4] = new EvolveScreen();
        screens[5] = new RecruitMenu();

        screens[7] = new QuestPanel();
        screens[8] = new StoragePanel();
    }

    public static void reset() {
    }

    public static EvolveScreen getEvolveScreen() {
        return (EvolveScreen) screens[4];
    }

    public void openShop(AttributeTable buyList, AttributeTable sellList,
            int mode) {
        this.reset();
        state = 0;
        active = true;
        this.currentScreen = 6;
        // A new TradeScreen is built on each call because its lists and mode are fixed when it is
        // constructed. Reset then picks its starting state.
        screens[currentScreen] = new TradeScreen(buyList, sellList, mode);
        screens[currentScreen].reset();
    }

    public void openStorage() {
        this.reset();
        state = 0;
        active = true;
        this.currentScreen = 8;
        screens[currentScreen].reset();
    }

    public void openQuests() {
        state = 0;
        active = true;
        this.currentScreen = 7;
        screens[currentScreen].reset();
    }

    public QuestPanel getQuestPanel() {
        return (QuestPanel) screens[7];
    }

    /**
     * Switches to any slot and resets that panel. An empty slot, such as 1, or 6 before openShop,
     * prints a notice and returns to slot 0 without resetting it.
     */
    public static final void show(int index) {
        currentScreen = index;
        if (screens[currentScreen] == null) {
            currentScreen = 0;
            System.out.print("Giao diện này đang xây dựng");
            return;
        }
        screens[currentScreen].reset();
    }

    public static final void showEvolveScreen() {

        // Unlike openEvolveScreen, this selects the slot without resetting or opening the panel,
        // so whatever state the EvolveScreen already holds is shown.
        currentScreen = 4;
        if (screens[currentScreen] == null) {
            currentScreen = 0;
            System.out.print("Giao diện này đang xây dựng");
            return;
        }
    }

    static final void openItemPanel() {
        previousScreen = currentScreen;
        currentScreen = 3;
        screens[currentScreen].reset();
        ((ItemUsePanel) screens[currentScreen]).open(1);
    }

    public static final void openPetPanel(int mode, int actionIndex, int itemId) {
        previousScreen = currentScreen;
        currentScreen = 2;
        screens[currentScreen].reset();
        ((PetActionPanel) screens[currentScreen]).open(mode, actionIndex, itemId);
    }

    public static final void openPetPanel(int mode) {
        previousScreen = currentScreen;
        currentScreen = 2;
        screens[currentScreen].reset();
        ((PetActionPanel) screens[currentScreen]).openPanel(mode);

    }

    public static final void openMain() {
        currentScreen = 0;
        screens[currentScreen].reset();
    }

    public static final void openEvolveScreen(int petId, int teamIndex, int mode) {
        previousScreen = currentScreen;
        currentScreen = 4;
        screens[currentScreen].reset();
        ((EvolveScreen) screens[currentScreen]).open(petId, teamIndex, mode);
    }

    public void onHide() {
        App.getInstance().pauseGame();
    }

    public void handleKeys(KeyState key) {
    }

    public void handlePointer(SoftKeyPad pointer) {
    }

    public void render(Graphics g) {
        paintCurrent(g);

    }

    /**
     * The current panel is drawn first and then activated, so its input handling runs after
     * painting each frame. Soft-key labels 70 and 71 swap sides depending on the left soft key
     * code. While an EvolveScreen is evolving, the busy variant is drawn in both branches.
     */
    private final void paintCurrent(Graphics g) {
        screens[currentScreen].draw(g);
        screens[currentScreen].activate();
        if (App.getLeftSoftKeyCode() == 262144) {
            if (screens[currentScreen] instanceof EvolveScreen && EvolveScreen.isEvolving()) {
                UiDraw.drawBusySoftKeys(g, 70, 71);
            } else {
                UiDraw.drawSoftKeys(g, 70, 71);
            }
        } else if (screens[currentScreen] instanceof EvolveScreen && EvolveScreen.isEvolving()) {
            UiDraw.drawBusySoftKeys(g, 70, 71);
        } else {
            UiDraw.drawSoftKeys(g, 71, 70);
        }
    }

    /**
     * Creates the single manager lazily; building it also fills the shared panel array.
     */
    public static final ScreenManager getInstance() {
        if (instance == null) {
            instance = new ScreenManager();
        }
        return instance;
    }

    /**
     * Returns control to the App's previous state. TradeScreen.exit calls this when no battle is
     * paused.
     */
    public static void refresh() {
        refreshGame();
    }

    private static void refreshGame() {
        App.getInstance().restorePreviousState();
    }
}
