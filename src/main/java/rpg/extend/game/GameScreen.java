/*
 * Runs the title-side screens of the game as a state machine keyed on screenState. paint calls one
 * draw routine per state, and most routines read App's shared key state, act on it and call
 * App.resetInput so each press is handled in one frame only. The intro logo scene leads to the
 * loading screen (1), which polls controller.loadResources. Then the sound step (14) and the logo
 * animation (15) lead to the main menu (2), which opens text pages, a save-load dialog, a sound
 * dialog or the quit prompts. Dialog answers come back through onResult, which branches on
 * screenState and menuIndex. Starting or loading a game calls finish, which moves to state 4.
 * There controller.updateSubState runs every frame behind a progress bar. The static fields
 * settingValues, sessionActive, hasSave and saveSlotUsed are shared state that code outside this
 * class can read or set.
 */
package rpg.extend.game;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import cmcc.sinaflying.game.EventSource;
import cmcc.sinaflying.game.LogoScene;
import cmcc.sinaflying.game.ResourceLoader;
import module.ekernel.container.GameMIDlet;
import module.ekernel.container.Scene;
import module.ekernel.input.KeyState;
import module.ekernel.input.SoftKeyPad;
import module.utils.ResourceUtils;
import rpg.basic.gameUtil.SceneHandler;
import rpg.basic.gameUtil.SceneListener;
import rpg.basic.info.GameData;
import rpg.basic.scene.MapScene;
import rpg.basic.util.DrawUtil;
import rpg.extend.gameUtils.DialogBox;
import rpg.extend.gameUtils.SelectionPanel;
import rpg.extend.gameUtils.TextUtils;
import rpg.extend.gameUtils.UiDraw;

/**
 * Serves as scene, scene listener, event source and scene handler at once, so the same instance is
 * handed to LogoScene, SelectionPanel and DialogBox.
 */
public class GameScreen implements SceneListener, Scene,EventSource,SceneHandler{

    /**
     * Mirrors progress after each advanceProgress call and is zeroed with it in resetProgress.
     */
    private int progressShown;
    private int progress;
    App controller;

    private static Image[] images = new Image[4];
    /**
     * Filled by ResourceUtils.loadHeaderedString. Entry 0 is compared with entry 1 and used as the
     * total for the page count, entry 1 is the scroll step per page, and entries 3 and 4 go to
     * drawWrappedText.
     */
    private static int[] textMeta = new int[5];

    /**
     * Main menu cursor in the range 0 to 6. onResult also reads it to know which menu item opened
     * the dialog.
     */
    private int menuIndex;
    /**
     * Decides where the right soft key of the quit prompts goes: true hands control to
     * controller.setState(1), false returns to the menu. Menu item 6 clears it before opening the
     * quit prompt.
     */
    public static boolean hasSave;
    int counter = 0;
    private boolean started;
    Image logo;
    private int previousState;
    private boolean moveDown;
    private boolean moveUp;
    /**
     * Entry 0 turns sound on when the sound dialog answers with result 0; any other result turns
     * it off.
     */
    public String[] openCloseOptions = new String[]{"Mở", "Đóng"};
    /**
     * Eight rows of the settings screen. drawSettings reads settingValues at the same indexes, so
     * that array needs at least this many entries.
     */
    private static String[] settingLabels = new String[] {
            "Quái vật kích hoạt chiến đấu",
                "Chuyển cảnh",
                "Điều khiển nhân vật chính trong cảnh",
                "Điều khiển nhân vật chính trong chiến đấu",
                "Chỉnh sửa cốt truyện",
                "Cấp độ nhân vật chính",
                "Kinh nghiệm nhân vật chính",
                "Nhân dân tệ",
    };
    /**
     * Edited digit by digit in drawSettings. Leaving that screen with every entry zero sets
     * sessionActive false and allZero true.
     */
    public static int[] settingValues;
    private int screenState;
    public static boolean sessionActive;
    public static boolean allZero;

    public static boolean isSessionActive() {
        return sessionActive;
    }

    private int selectedSetting;
    private int editMode;

    private int labelX;
    private int labelY;

    private LogoScene logoScene;

    private int[] fontSizes = {8};
    private int cursor = 0;
    public static boolean soundOn = false;

    public GameScreen (App controller) {
        this.controller = controller;
        progressShown = 0;
        screenState = 0;
        // Face 0, style 0 and size 8 are the MIDP system face, plain style and small size.
        font = Font.getFont(0, 0, 8);
    }

    // 依畫面狀態繪製
    public final void paint(Graphics g) {
        // States with no case, such as 6, draw nothing, but the soft key pad and any dialog below
        // are still painted.
        switch (screenState) {
            case 0:
                started = true;
                if (started) {
                    drawIntro(g);
                }
                break;
            case 1:
                drawLoading(g);
                break;
            case 2:
                drawMenu(g);
                break;
            case 3:
                drawPaused(g);
                break;
            case 4:
                drawWithErrorGuard(g);
                break;
            case 5:
                drawEmptyState(g);
                break;
            case 7:
                drawHome(g);
                break;
            case 8:
                drawCredits(g);
                break;
            case 10:
                drawTitleBar(g);
                drawTextPage(g);
                // Right soft key leaves either text page back to the menu. Input is cleared every
                // frame here, so page scrolling reads its key before this reset.
                if (App.isRightSoftPressed()) {
                    screenState = 2;
                }
                App.resetInput();
                break;
            case 11:
                drawTitleBar(g);
                drawStoryPage(g);
                if (App.isRightSoftPressed()) {
                    screenState = 2;
                }
                App.resetInput();
                break;
            case 14:
                updateAudioChoice(g);
                break;
            case 15:
                drawLogoScreen(g);
                animateLogo(g);
                break;
            case 16:
                drawBackdrop(g);
                break;
            case 17:
                drawExitConfirm(g);
                break;
            case 18:
                drawPlaceholder(g);
                break;
            case 24:
                drawEmpty(g);
                break;
            case 30:
                drawSettings(g);
                break;
            case 31:
                askLoadSave();
                break;
            case 33:
                drawNetworkPage(g);
                break;
            case 34:
                drawQuitPrompt(g);
                break;
            case 35:
                drawPromo(g);
                break;
            default:
                break;
        }
        // Later draws land on top, so the soft key pad covers the screen, the selection dialog
        // covers the pad and the message box covers everything.
        SoftKeyPad.getInstance().paintPad(g);
        if (dialog != null) {
            dialog.render(g);
            // The two soft key labels 70 and 71 swap sides depending on whether the left soft key
            // reports code 262144. The same test decides label placement in the other prompts.
            if (App.getLeftSoftKeyCode() == 262144) {
                UiDraw.drawSoftKeys(g, 70, 71);
            } else {
                UiDraw.drawSoftKeys(g, 71, 70);
            }
        }
        if (messageBox != null) {
            messageBox.render(g);
        }
    }

    public void pause() {
        // Remembers the interrupted state so drawPaused can return to it. A second pause while
        // already paused would record 3 as the state to return to.
        previousState = screenState;
        screenState = 3;
    }

    public void drawPaused(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, GameData.count, GameData.index);
        g.setColor(0x00ff00);
        g.drawString("Trò chơi tạm dừng", GameData.count >> 1, (GameData.index >> 1) - 20, Graphics.TOP | Graphics.HCENTER);
        if (App.getLeftSoftKeyCode() == 262144) {
            g.drawString("Quay lại", GameData.count - 2, GameData.index, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            g.drawString("Quay lại", 2, GameData.index, Graphics.BOTTOM | Graphics.LEFT);
        }
        // On the resume key the controller restores its own state first, then this screen returns
        // to the state saved by pause, and the key is cleared so the resumed screen does not see
        // it.
        if (isResumeKey()) {
            controller.restorePreviousState();
            screenState = previousState;
            App.resetInput();
        }
    }

    protected boolean isResumeKey() {
        return App.getKeyState() == 524288;
    }

    private void drawSettings(Graphics g) {
        // The selected row is drawn white on a black outline and the others black on white. Values
        // are right-aligned at the mirror of labelX.
        DrawUtil.fillRect(g, 0, 0, GameData.count, GameData.index, 0x000000);
        for (int i = 0; i < settingLabels.length; i++) {
            if (selectedSetting == i) {
                DrawUtil.drawOutlinedString(g, settingLabels[i], labelX, labelY + i * DrawUtil.lineHeight, Graphics.TOP | Graphics.LEFT, 0xffffff, 0x000000);
                DrawUtil.drawOutlinedString(g, String.valueOf(settingValues[i]), GameData.count - labelX, labelY + i * DrawUtil.lineHeight, Graphics.TOP | Graphics.RIGHT, 0xffffff, 0x000000);
            } else {
                DrawUtil.drawOutlinedString(g, settingLabels[i], labelX, labelY + i * DrawUtil.lineHeight, Graphics.TOP | Graphics.LEFT, 0x000000, 0xffffff);
                DrawUtil.drawOutlinedString(g, String.valueOf(settingValues[i]), GameData.count - labelX, labelY + i * DrawUtil.lineHeight, Graphics.TOP | Graphics.RIGHT, 0x000000, 0xffffff);
            }
        }
        DrawUtil.drawOutlinedString(g, "Mục tiếp theo", 2, GameData.index - 2, Graphics.BOTTOM | Graphics.LEFT, 0xffffff, 0x000000);
        DrawUtil.drawOutlinedString(g, "Tiếp tục", GameData.count - 2, GameData.index - 2, Graphics.BOTTOM | Graphics.RIGHT, 0xffffff, 0x000000);

        int key = App.getKeyState();
        switch (key) {
            // Moving to the next row wraps from the last row to row 0, and editMode 1 makes the
            // first digit typed on the new row replace its value.
            case 262144:
                if (++selectedSetting > settingLabels.length - 1) {
                    selectedSetting = 0;
                }
                editMode = 1;
                App.resetInput();
                break;
            case 524288:
                int i;
                // Stops at the first non-zero value. If the loop runs off the end, every value was
                // zero, which marks the session inactive before returning to the menu.
                for (i = 0; i < settingValues.length; i++) {
                    if (settingValues[i] != 0) {
                        break;
                    }
                }

                if (i >= settingValues.length) {
                    sessionActive = false;
                    allZero = true;
                }
                setState(2);
                App.resetInput();
                break;
            default:
                // Every other key state, including no key, goes through keyToDigit. Unmapped codes
                // give -1, which applyDigit ignores.
                applyDigit(keyToDigit(key));
                App.resetInput();
                break;
        }
    }

    private void applyDigit(int digit) {
        if (digit < 0) {
            return;
        }
        // Mode 1 replaces the value and mode 0 appends a digit, then the mode flips. Starting from
        // a fresh row, typing 4 then 7 gives 4 and then 4*10+7 = 47, and a third digit replaces it
        // again, so entry yields at most two digits at a time.
        switch (editMode) {
            case 0:
                settingValues[selectedSetting] = digit + settingValues[selectedSetting] * 10;
                break;
            case 1:
                settingValues[selectedSetting] = digit;
                break;
            default:
                break;
        }
        if(editMode==0) {
            editMode=1;
        }else {
            editMode=0;
        }
    }

    private int keyToDigit(int key) {
        // Maps each listed key state code to one digit, for example 16 to 5 and 512 to 0. Any code
        // not listed returns -1.
        switch (key) {
            case 1:
                return 4;
            case 2:
                return 6;
            case 4:
                return 2;
            case 8:
                return 8;
            case 16:
                return 5;
            case 512:
                return 0;
            case 1024:
                return 1;
            case 4096:
                return 3;
            case 32768:
                return 7;
            case 131072:
                return 9;
            default:
                return -1;
        }
    }
/**
     * 游戏logo需要使用的图像
     */
    private Image[] gameLogoParts;
    /**
     * Positions driven by animateLogo: index 1 slides the three slices, index 2 spreads parts 2
     * and 3, index 4 is the y of part 4 and index 5 the x of part 5.
     */
    private int[] logoOffsets;
    /**
     * Three equal horizontal strips of logo part 1, each 240 wide, drawn separately by
     * drawLogoParts.
     */
    private Image[] logoSlices;
    private int sliceHeight;
    protected Image gameLogo;
    /**
     * Alpha of the tint drawn over the logo background. It starts at 255 and drops by 120 per step
     * down to 0.
     */
    private int fadeAlpha;
    /**
     * Starts at -1 so the first animateLogo call runs step 0. Some steps jump it forward or back.
     */
    private int animStep;
    private int introStage = 0;
    public void drawIntro(Graphics g) {

        // 設定繪圖範圍
        g.setClip(0, 0, GameData.count, GameData.index);
        g.setColor(0xFFFFFF);// 填色
        g.fillRect(0, 0, GameData.count, GameData.index);// 畫矩形

        // The logo scene is created once on the first paint in state 0. Later frames only paint it
        // until it reports finished, which hands over to the loading screen.
        if (introStage == 0) {
            // 建立logo 場景
            logoScene = LogoScene.create(0, this, DrawUtil.getBgmId(),
                    GameData.count, GameData.index, GameMIDlet.getInstance());
            introStage++;
        } else if (introStage == 1) {
            logoScene.paint(g);

            // 如果logo 動畫結束 下一步
            if (logoScene.isFinished()) {
                DrawUtil.fillRect(g, 0, 0, GameData.count, GameData.index, 0x000000);
                startLoading();
            }
        }
    }


    public void setState(int newState) {
        // screenState is set before the per-state setup runs, so the setup code already sees the
        // new state.
        screenState = newState;
        switch (newState) {
            case 2:
                // Entering the menu through setState starts music id 1. Code that assigns
                // screenState = 2 directly returns to the menu without this call.
                DrawUtil.playMusicId(1, -1);
                break;
            case 8:
                initCredits();
                screenState = newState;
                break;
            case 10:
                this.initTextPage();
                break;
            case 11:
                loadNextTextPage();
                break;
            default:
                screenState = newState;
                break;
        }
    }

    private void drawMenu(Graphics g) {
        // The menu is drawn before the dialog check, so it stays visible under an open dialog
        // while its keys are left for the dialog.
        drawTitleBar(g);
        int k = 0;
        k = App.getKeyState();

        // moveUp and moveDown still hold the values set on the previous frame, so a move is shown
        // for the one frame after the key press.
        UiDraw.drawMainMenu(g, menuIndex, moveUp, moveDown);

        UiDraw.drawDividerPair(g, GameData.count - 110 >> 1, GameData.index - 22, 110);

        if (dialog != null) {
            return;
        }

        // 按鍵處理
        this.moveUp = false;
        this.moveDown = false;
        int menuCount = 7;
        // Confirm acts on the index before this frame's up or down key is applied. k was read
        // before the reset below, so the move still takes effect.
        if (App.isConfirmPressed()) {
            onMenuSelect(menuIndex);
        }
        App.resetInput();

        // Key state 1 moves up and 2 moves down, both wrapping over seven items: up from 0 goes to
        // 6, down from 6 goes to 0.
        if (k == 1) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = menuCount - 1;
            }
            this.moveUp = true;

        } else if (k == 2) {
            menuIndex++;
            if (menuIndex >= menuCount) {
                menuIndex = 0;
            }
            this.moveDown = true;
        }

    }

    private final void resetGame() {
        // 遊戲重置
        TextUtils.resetGameState();
        finish();
    }

    private final void onMenuSelect(int selection) {

        switch (selection) {

            case 0:
                // 如有存檔 顯示訊問面版
                if (isSaveSlotUsed(0)) {
                    dialog = SelectionPanel.getInstance(this);
                    dialog.showDialog("Có muốn đọc file lưu không?", LocationTable.yesNoOptions);
                } else {
                    // 遊戲重置並顯示載入畫面
                    resetGame();
                    // Dropping the title image makes drawTitleBar load it again the next time the
                    // title bar is drawn.
                    gameLogo = null;
                }
                break;
            case 1:
                // Input has not been reset yet when this runs from drawMenu, so askLoadSave sees
                // the same confirm press and can open its dialog in this frame.
                resetMode();

                // 處理是否有存檔問題
                askLoadSave();
                break;
            case 2:
                // 開啟網页
                openUrl("http://games.example", true);
                break;
            case 3:
                dialog = SelectionPanel.getInstance(this);

                // The answer is applied in onResult under menuIndex 3: result 0 turns sound on and
                // plays music, any other result turns it off.
                dialog.showDialog("Bật âm thanh?", openCloseOptions);
                break;
            case 4:
                setState(10);
                break;
            case 5:
                setState(11);
                break;
            case 6:
                screenState = 34;
                // With hasSave false, the quit prompt's right soft key returns to the menu instead
                // of handing control to the controller.
                hasSave = false;
                break;
            default:
                break;
        }
    }
    private void drawNetworkPage(Graphics g) {
        drawBackground(g);
        // draw page border.
        g.setColor(0xFAE535);
        g.drawRect(4, 4, GameData.count - 8, GameData.index - 8);
        g.setColor(0xD8F9CA);
        g.drawRect(5, 5, GameData.count - 10, GameData.index - 10);

        // 繪製文字說明
        DrawUtil.drawOutlinedString(g, "Có kết nối tới", GameData.count >> 1, (GameData.index >> 1) - 20, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0xDC143C);
        DrawUtil.drawOutlinedString(g, "Trung tâm Trò chơi QQ", GameData.count >> 1, GameData.index >> 1, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0xDC143C);

        // 繪製熱鍵區
        int hotkys_Y = GameData.index - 5;
        String leftKey;
        String rightKey;
        // The yes and no labels follow the soft key layout: with left code 262144 yes goes left,
        // otherwise the two are swapped.
        if (App.getLeftSoftKeyCode() == 262144) {
            leftKey = LocationTable.yesNoOptions[0];
            rightKey = LocationTable.yesNoOptions[1];
        } else {
            leftKey = LocationTable.yesNoOptions[1];
            rightKey = LocationTable.yesNoOptions[0];
        }

        DrawUtil.drawOutlinedString(g, leftKey, 7, hotkys_Y, Graphics.LEFT | Graphics.BOTTOM, 0xff, 0xffffff);
        DrawUtil.drawOutlinedString(g, rightKey, (GameData.count - 7), hotkys_Y, Graphics.RIGHT | Graphics.BOTTOM, 0xff, 0xffffff);

        if (App.isConfirmPressed()) {
            try {
                // Opens the URL read from the application property GameCenterUrl. Under MIDP a
                // true result means the MIDlet must exit before the request is served, so it then
                // destroys itself. Any exception is only printed.
                if (((MIDlet) App.midlet).platformRequest(((MIDlet) App.midlet).getAppProperty("GameCenterUrl"))) {
                    ((MIDlet) App.midlet).notifyDestroyed();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (App.isRightSoftPressed()) {
            setState(2);
        }
    }

    private boolean isLoadDone() {
        // Polled once per loading frame. A true result from the controller ends the loading
        // screen.
        return controller.loadResources();
    }

    private final void beginTitle() {
        menuIndex = 0;
        // State 14 applies the stored sound flag and moves straight on to the logo animation.
        screenState = 14;
    }

    private String pageText;
    private int scrollOffset;

    public void initTextPage() {

        // Lays out the text panel for the current screen: at 240x320 it gives panelHeight 280,
        // panelX 5 and panelY 30. It then loads text entry 0 and restarts scrolling at the top.
        panelHeight = 280 * GameData.index / 320;
        panelX = (GameData.count - panelWidth) / 2;
        panelY = GameData.index - panelHeight - 10;
        pageText = ResourceUtils.loadHeaderedString("/res/string.bin", 0, textMeta);
        scrollOffset = 0;
        DrawUtil.setTint(0, 70);
    }
    /**
     * The initializer uses GameData.index at construction time, and initTextPage recomputes the
     * height from the current value.
     */
    int panelWidth=230,panelHeight=280*GameData.index/320,panelX,panelY;

    public final void drawTextPage(Graphics g) {

        UiDraw.drawWindowFrame(g, 0, 0, GameData.count, GameData.index);
        UiDraw.drawPanel(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight);

        // 繪製分頁資訊文
        if (textMeta[0] > textMeta[1]) {

            int index = scrollOffset / textMeta[1] + 1;
            int total = (textMeta[0] / textMeta[1]) + 1;

            StringBuffer str = new StringBuffer().append(index).append(
                    "/").append(total);

            // 繪製文字
            g.setColor(0x000000);
            g.drawString(str.toString(), (GameData.count >> 1), panelY + panelHeight, Graphics.BOTTOM | Graphics.HCENTER);
        }

        // drawWrappedText returns true once the page drawn reaches the end of the text, which
        // stops key 2 from scrolling further.
        boolean done = DrawUtil.drawWrappedText(g, pageText, scrollOffset, textMeta[1],
                (GameData.count >> 1), textMeta[3], textMeta[4],
                Graphics.HCENTER | Graphics.TOP);

        // 取得送出按鍵值
        int key = App.getKeyState();

        // 如還有下一分頁
        if (key == 2) {

            // Key 2 advances one step only while more text remains, and key 1 goes back one step
            // only while the offset is above 0, so the offset stays between 0 and the last page
            // start.
            if (!done) {
                scrollOffset += textMeta[1];
            }
        } else if (key == 1 && scrollOffset > 0) {
            scrollOffset -= textMeta[1];
        }

        if (App.getLeftSoftKeyCode() == 262144) {
            UiDraw.drawSoftKeys(g, 70, 71);
        } else {
            UiDraw.drawSoftKeys(g, 71, 70);
        }
    }

    public void loadNextTextPage() {
        // Runs initTextPage for the panel layout and reset, then replaces its entry 0 text with
        // entry 1, so state 11 shows the second text block.
        initTextPage();

        pageText = ResourceUtils.loadHeaderedString("/res/string.bin", 1, textMeta);
        scrollOffset = 0;
    }

    /**
     * Draws the same panel, page counter and scrolling as drawTextPage, over whatever text
     * loadNextTextPage put in pageText.
     */
    public final void drawStoryPage(Graphics g) {

        UiDraw.drawWindowFrame(g, 0, 0, GameData.count, GameData.index);


        UiDraw.drawPanel(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight);

        if (textMeta[0] > textMeta[1]) {

            int index = scrollOffset / textMeta[1] + 1;
            int total = (textMeta[0] / textMeta[1]) + 1;

            StringBuffer str = new StringBuffer().append(index).append(
                    "/").append(total);

            // 繪製文字
            g.setColor(0x000000);
            g.drawString(str.toString(), (GameData.count >> 1), panelY + panelHeight, Graphics.BOTTOM | Graphics.HCENTER);
        }

        boolean done = DrawUtil.drawWrappedText(g, pageText, scrollOffset, textMeta[1],
                (GameData.count >> 1), textMeta[3], textMeta[4],
                Graphics.HCENTER | Graphics.TOP);

        // 取得送出按鍵值
        int key = App.getKeyState();

        // 如還有下一分頁
        if (key == 2) {

            if (!done) {
                scrollOffset += textMeta[1];
            }
        } else if (key == 1 && scrollOffset > 0) {
            scrollOffset -= textMeta[1];
        }

        if (App.getLeftSoftKeyCode() == 262144) {
            UiDraw.drawSoftKeys(g, 70, 71);
        } else {
            UiDraw.drawSoftKeys(g, 71, 70);
        }
    }


    public void onShow() {
    }

    private final void resetState() {
        // Both the loading screen and the game start path reach this through finishTitle or
        // finish, so each begins with a zero tick and an empty progress bar.
        this.loadTick = 0;
        resetProgress();
    }

    private void drawEmpty(Graphics g) {
    }

    public int loadTick;

    private void drawLoading(Graphics g) {
        // Cycles 0 to 6 and back to 0, giving a trail of up to six dots after the loading text.
        dotFrame++;
        if (dotFrame > 6) {
            dotFrame = 0;
        }
        DrawUtil.fillRect(g, 0, 0, GameData.count, GameData.index, 0x000000);
        DrawUtil.drawOutlinedString(g, "Đang tải dữ liệu", GameData.count >> 1, GameData.index * 3 / 4, Graphics.HCENTER | Graphics.TOP, 0xffffff, 0xff);

        // The first dot sits two and a half CJK character widths right of centre, and each further
        // dot half a character width after the last.
        int parW = (GameData.count >> 1) + DrawUtil.cjkCharWidth * 5 / 2;
        for (int i = 0; i < dotFrame; i++) {
            DrawUtil.drawOutlinedString(g, ".", parW + i * DrawUtil.cjkCharWidth / 2, GameData.index * 3 / 4, Graphics.LEFT | Graphics.TOP, 0xffffff, 0xff);
        }
        if (isLoadDone()) {
            // Switches to state 14 on the frame where loading reports done. The dots above are
            // still drawn on that frame.
            beginTitle();
        }
    }

    /**
     * Must have run before state 15 is painted, since drawLogoScreen and animateLogo read
     * gameLogoParts, logoOffsets and logoSlices.
     */
    protected void loadLogoImages() {
        try {
            gameLogoParts = new Image[6];
            logoOffsets = new int[6];

            for (int i = 0; i < gameLogoParts.length; i++) {
                gameLogoParts[i] = ResourceUtils.loadImage("/res/gamelogo.bin", i);
            }

            // Part 4 starts at y 320 and part 5 at x 240, so both begin at the edge of a 240x320
            // screen. The slices start at offset 0 and parts 2 and 3 at -10.
            logoOffsets[4] = 320;
            logoOffsets[5] = 240;
            logoOffsets[1] = 0;
            logoOffsets[2] = -10;
            DrawUtil.setTint(0, fadeAlpha);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        logoSlices = new Image[3];
        // Splits part 1 into three strips of a third of its height. A 150-pixel image gives three
        // 50-pixel strips at y 0, 50 and 100. The whole image is then dropped and only the strips
        // are kept.
        sliceHeight = gameLogoParts[1].getHeight() / 3;//分为3分
        logoSlices[0] = Image.createImage(gameLogoParts[1], 0, 0, 240, sliceHeight, 0);
        logoSlices[1] = Image.createImage(gameLogoParts[1], 0, sliceHeight, 240, sliceHeight, 0);
        logoSlices[2] = Image.createImage(gameLogoParts[1], 0, sliceHeight * 2, 240, sliceHeight, 0);
        gameLogoParts[1] = null;

        // Set after the tint call above, so the first logo frame starts fully covered and the fade
        // begins from 255.
        fadeAlpha = 255;
        animStep = -1;
    }

    private void drawLogoScreen(Graphics g) {

        // 繪製背景logo
        g.setColor(0x000000);
        g.fillRect(0, 0, GameData.count, GameData.index);

        // Part 0 is the background. The tint drawn over it with fadeAlpha makes it fade in as the
        // alpha falls toward 0.
        g.drawImage(gameLogoParts[0], 0, 0, Graphics.TOP | Graphics.LEFT);

        DrawUtil.setTint(0, fadeAlpha);
        DrawUtil.drawTinted(g, 0, 0, GameData.count, GameData.index);

        drawLogoParts(g);

        // Part 2 is anchored by its right edge at x = logoOffsets[2] and part 3 by its left edge
        // at 230 minus that offset. As the offset grows from 0 to 140 the two move toward the
        // centre from opposite sides.
        g.drawImage(gameLogoParts[2], logoOffsets[2], 2, Graphics.TOP | Graphics.RIGHT);

        g.drawImage(gameLogoParts[3], 240 - logoOffsets[2] - 10, 2, Graphics.TOP | Graphics.LEFT);

        g.drawImage(gameLogoParts[4], ((240 - gameLogoParts[4].getWidth()) / 2) + 10, logoOffsets[4] + 2, Graphics.TOP | Graphics.LEFT);


        // Part 5 stays at x 240 until step 26 centres it horizontally.
        g.drawImage(gameLogoParts[5], logoOffsets[5],
                gameLogoParts[2].getHeight() - 20, Graphics.TOP | Graphics.LEFT);
    }


    public void drawLogoParts(Graphics g) {
        // Slices 0 and 2 are left-anchored at 240 minus the offset and slice 1 is right-anchored
        // at the offset plus 1. As the offset runs from 0 to 240 the outer strips slide in from
        // the right and the middle strip from the left, meeting across x 0 to 240.
        g.drawImage(logoSlices[2], 240 - logoOffsets[1], sliceHeight * 2 - 26, Graphics.TOP | Graphics.LEFT);
        g.drawImage(logoSlices[1], logoOffsets[1] + 1, sliceHeight - 17, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(logoSlices[0], 240 - logoOffsets[1], -7, Graphics.TOP | Graphics.LEFT);
    }

    // 依步數推進logo動畫: 淡入、條紋滑入、色塊移動
    private void animateLogo(Graphics g) {
        // Incremented before the switch, so a step assigned inside a case is followed next frame
        // by the step after it. Setting 25 leads to 26 and setting 26 leads to 27.
        animStep++;
        switch (animStep) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // From 255 the alpha goes 135, 15 and then is clamped to 0 on the third step, so
                // steps 3 and 4 keep it at 0.
                fadeAlpha -= 120;
                if (fadeAlpha < 0) {
                    fadeAlpha = 0;
                }
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                // Starting at 0, the offset passes 240 on the seventh step and is clamped there.
                // At that moment parts 2 and 3 are reset to 0 so their spreading starts cleanly.
                logoOffsets[1] += 40;
                if (logoOffsets[1] > 240) {
                    logoOffsets[1] = 240;
                    logoOffsets[2] = 0;
                }
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                // From 0 the offset reaches 150 on step 18, which clamps it to 140 and jumps to
                // 25, so the next frame runs step 26.
                logoOffsets[2] += 25;
                if (logoOffsets[2] > 140) {
                    logoOffsets[2] = 140;
                    animStep = 25;
                }
                break;
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                // Part 4 moves up 30 per frame until its bottom lines up with the bottom of part
                // 2. The clamp then sets 26, so the next frame runs 27, which does nothing, and
                // the one after runs 28.
                logoOffsets[4] -= 30;
                if (logoOffsets[4] < gameLogoParts[2].getHeight() - gameLogoParts[4].getHeight()) {
                    logoOffsets[4] = gameLogoParts[2].getHeight() - gameLogoParts[4].getHeight();
                    animStep = 26;
                }
                break;
            case 26:
                // Centres part 5 and restarts part 4 at the height of part 3. Setting 19 makes the
                // next frame step 20, which begins the upward slide.
                logoOffsets[5] = (240 - gameLogoParts[5].getWidth()) / 2;
                logoOffsets[4] = gameLogoParts[3].getHeight();
                animStep = 19;
                break;
            case 28:
                // The menu is entered through setState so its music starts, and the logo images
                // are released since nothing reads them after this step.
                setState(2);
                releaseLogoImages();
                return;
            default:
                break;
        }
    }

    private void releaseLogoImages() {
        for (int i = 0; i < gameLogoParts.length; i++) {
            gameLogoParts[i] = null;
        }
        gameLogoParts = null;
        logoOffsets = null;
        logoSlices[0] = null;
        logoSlices[1] = null;
        logoSlices[2] = null;
        logoSlices = null;
    }


    public void drawTitleBar(Graphics graphics) {
        // The title image is loaded lazily on first use and kept, so later frames reuse it. A load
        // failure is only printed and leaves it null. The drawImage anchor 20 is TOP | LEFT.
        if (gameLogo == null) {
            try {
                gameLogo = ResourceUtils.loadImage("/res/gamelogo.bin", 7);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        graphics.drawImage(gameLogo,-2, -2, 20);

        graphics.setColor(0x000000);
        // At 240 wide the black bar spans x 57 to 183 and the coloured panel x 60 to 180, with the
        // accent frame between them, along the bottom 29 pixels.
        graphics.fillRect( GameData.count / 2 - 60 - 3, GameData.index - 29, 126, 29);
        graphics.setColor(UiDraw.panelColor);
        graphics.fillRect(GameData.count / 2 - 60, GameData.index - 27, 120, 23);
        graphics.setColor(UiDraw.accentColor);
        graphics.drawRect(GameData.count / 2 - 60 - 2, GameData.index - 28, 123, 25);

        UiDraw.iconFont.draw(graphics, GameData.count / 2 - 64, GameData.index - 30, 63, 20);
        UiDraw.iconFont.draw(graphics, GameData.count / 2 + 64, GameData.index - 30, -2147483585, 20);
        UiDraw.iconFont.draw(graphics, GameData.count / 2 - 63, GameData.index, 1073741888, 20);
        UiDraw.iconFont.draw(graphics, GameData.count / 2 + 63, GameData.index, -1073741760, 20);
    }
    private void drawBackdrop(Graphics g) {
        drawBackground(g);
    }


    public void drawBackground(Graphics g) {
        DrawUtil.fillRect(g, 0, 0, GameData.count, GameData.index, 0x000000);
    }


    private void updateAudioChoice(Graphics g) {
        boolean change = false;
        // Either branch sets change, so this state lasts one frame: it applies the stored sound
        // flag and moves to the logo animation in state 15.
        if (soundOn) {
            DrawUtil.setSoundOn(true);
            DrawUtil.playMusicId(1, -1);
            change = true;

        } else if (!soundOn) {
            if (DrawUtil.isSoundOn()) {
                DrawUtil.setSoundOn(false);
            }
            change = true;
        }
        if (change) {
            App.resetInput();
            setState(15);
        }
        App.resetInput();
    }

    private int mode = 0;


    public void onExit() {
        messageBox = null;
    }

    public void resetMode() {
        mode = 0;
    }

    public static boolean isSaveSlotUsed(int slot) {
        // saveSlotUsed is allocated in initLayout, so restart must have run before any call. It
        // has one slot, so only index 0 is valid.
        return saveSlotUsed[slot];
    }

    public void setModeActive() {
        this.mode = 1;
    }

    public void askLoadSave () {

        // While a dialog is open its own key handling runs, so this returns without touching or
        // clearing input.
        if (dialog != null) {
            return;
        }


        if (App.isConfirmPressed()) {
            // With a save present, confirm opens a yes/no dialog whose answer arrives in onResult.
            // Without one, a message box says there is no save and the screen stays where it is.
            if (isSaveSlotUsed(saveSlot)) {
                dialog = SelectionPanel.getInstance(this);
                dialog.showDialog("Có muốn đọc file lưu không?", LocationTable.yesNoOptions);
            } else {
                messageBox = DialogBox.getInstance(this);
                messageBox.showPopup("Không có bản lưu", 18);
            }
        } else if (App.isRightSoftPressed()) {
            // Right soft key goes back to the menu without setState, so menu music is not
            // restarted.
            screenState = 2;
            App.resetInput();
            return;
        }

        App.resetInput();
    }

    // A save that cannot be read leaves the menu up with a popup
    private void loadSave() {
        if (TextUtils.loadGame(saveSlot)) {
            finish();
        } else {
            screenState = 2;
            messageBox = DialogBox.getInstance(this);
            messageBox.showPopup("Đọc bản lưu không thành công", 18);
        }
    }

    public static final String[] saveMenuLabels = new String[] { "Đọc lưu", "Lưu", "Âm thanh" };
    /**
     * Always 0 here, which matches the single entry in saveSlotUsed.
     */
    private int saveSlot = 0;
    private int contentX;
    private int contentY;
    /**
     * Static, so it is shared across instances and allocated only once, with one entry, by
     * initLayout.
     */
    private static boolean[] saveSlotUsed;
    private SelectionPanel dialog;
    private DialogBox messageBox;
    private int dialogX;
    private int dialogY;
    private int dialogWidth;
    private int dialogHeight;

    private void initLayout () {
        dialogWidth = 230;
        dialogHeight = 280;
        // Centres a 230x280 box horizontally and places it 10 pixels above the bottom: at 240x320
        // that is x 5 and y 30, giving content at 15,50.
        dialogX = (GameData.count - dialogWidth) / 2;
        dialogY = GameData.index - dialogHeight - 10;

        if (saveSlotUsed == null) {
            saveSlotUsed = new boolean[1];
        }
        contentX = dialogX + 10;
        contentY = dialogY + 20;
    }

    public void restart() {
        // initLayout must come first because refreshSaveSlots writes into the array it allocates.
        initLayout();
        refreshSaveSlots();
    }

    public void refreshSaveSlots() {

        int i = 0;
        // Checks slot 0 only and records whether TextUtils reports a save there.
        while (i < 1) {
            if (!TextUtils.hasSave(i)) {
                saveSlotUsed[i] = false;
            } else {
                saveSlotUsed[i] = true;
            }
            ++i;
        }
    }

    public int getSaveSlot() {
        return saveSlot;
    }

    public void markSaveSlot(int index) {
        // Throws for any index other than 0, since the array has one entry.
        saveSlotUsed[index] = true;
    }

    public void onFinish() {
        dialog = null;
    }

    public void onResult(int result) {

        // 關閉面板
        dialog = null;

        // 依面板選擇執行操作
        switch (screenState) {
            case 2:

                if (menuIndex == 0) {

                    // Result 0 (yes) switches to state 31 and sets menuIndex to 1. The menuIndex 1
                    // block below then runs for the same result, so with a save present it calls
                    // loadSave in this same call.
                    if (result == 0) {

                        menuIndex = 1;
                        screenState = 31;
                        resetMode();

                    } else {
                        // 遊戲重置並顯示載入畫面
                        resetGame();
                    }

                } else if (menuIndex == 3) {
                    if (result == 0) {
                        DrawUtil.setSoundOn(true);
                        DrawUtil.playMusicId(1, -1);
                    } else {
                        DrawUtil.setSoundOn(false);
                    }
                }


                // 處理選項 1 - 載入遊戲
                if (menuIndex == 1) {

                    // With no save present, no dialog was opened by askLoadSave, so only the popup
                    // path applies and nothing happens here.
                    if (isSaveSlotUsed(saveSlot)) {

                        if (result == 0 && menuIndex == 1) {

                            // 讀取遊戲
                            loadSave();
                        }
                        // 回到標題畫面
                        if (result == 1) {
                            screenState = 2;
                            App.resetInput();
                        }
                    }
                }
                break;
            case 8:
                // Result 0 returns from the credits screen to the menu. Any other result leaves
                // the credits running.
                if (result == 0) {
                    setState(2);
                }
                break;
            case 31:
                // State 31 is where menu item 0 parks after a yes. askLoadSave runs there every
                // frame, and its dialog's answer is handled here the same way as under menu item
                // 1.
                if (isSaveSlotUsed(saveSlot)) {

                    if (result == 0 && menuIndex == 1) {

                        // 讀取遊戲
                        loadSave();
                    }
                    // 回到標題畫面
                    if (result == 1) {
                        screenState = 2;
                        App.resetInput();
                    }
                }
                break;
            default:
                break;
        }
    }

    private Font font;

    public void render(Graphics g) {
        paint(g);
    }

    public int nextEvent() {
        // Reads and clears the key in one call, so each press produces one event. Codes 262144 and
        // 524288 are remapped to 65536 and 131072 and all other codes pass through unchanged.
        int key = App.getKeyState();
        App.resetInput();
        if (key == 262144) {
            key = 65536;
        } else if (key == 524288) {
            key = 131072;
        }
        return key;
    }

    private void drawQuitPrompt(Graphics g) {

        // 清除螢幕底圖
        DrawUtil.fillRect(g, 0, 0, GameData.count, GameData.index, 0x000000);

        // 繪製文字
        DrawUtil.drawOutlinedString(g, "Có muốn thoát không?", (GameData.count >> 1), (GameData.index >> 1),
                Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);

        // 繪製按鍵
        int hotkeyYPos = GameData.index - 2;
        DrawUtil.drawOutlinedString(g, "Có", 2, hotkeyYPos, Graphics.LEFT | Graphics.BOTTOM,
                0xffffff, 0x000000);
        DrawUtil.drawOutlinedString(g, "Không", GameData.count - 2, hotkeyYPos,
                Graphics.RIGHT | Graphics.BOTTOM, 0xffffff, 0x000000);
        // Confirm silences sound and moves to the promo screen in state 35, which ends the
        // application.
        if (App.isConfirmPressed()) {
            if (DrawUtil.isSoundOn()) {
                DrawUtil.setSoundOn(false);
            }
            screenState = 35;

        } else if (App.isRightSoftPressed()) {

            // hasSave true hands control to the controller's state 1. Otherwise setState(2)
            // returns to the menu and restarts its music.
            if (hasSave) {
                controller.setState(1);
            } else {
                setState(2);
            }
        }
        App.resetInput();
    }

    public static String[] promoLines = {"Thêm game hấp dẫn", "Tất cả có tại kênh game", "games.example"};

    private void drawPromo(Graphics g) {

        try {
            // The promo image is loaded again on each frame this state is painted. A load failure
            // is only printed, and logo is then used as last set.
            logo = ResourceLoader.loadImage("/res/logoPng.bin", 14);
        } catch (IOException e) {
            e.printStackTrace();
        }

        g.setColor(0x0000);
        // The layout uses fixed coordinates for a 240x320 screen with its centre at 120,160, not
        // GameData's screen size.
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x95FDFE);
        g.drawRect(0, 0, 239, 319);
        g.setColor(0x105EED);
        g.drawRect(1, 1, 237, 317);

        g.drawImage(logo, 120 - logo.getWidth() / 2, 160 - logo.getHeight() / 2, 0);

        DrawUtil.drawOutlinedString(g, "Thêm game hấp dẫn", 120, 140, Graphics.TOP | Graphics.HCENTER, 0, 0xffffff);
        DrawUtil.drawOutlinedString(g, "Tất cả có tại kênh game", 120, 160, Graphics.TOP | Graphics.HCENTER, 0, 0xffffff);
        DrawUtil.drawOutlinedString(g, "games.example", 120, 180, Graphics.TOP | Graphics.HCENTER, 0, 0xffffff);

        DrawUtil.drawOutlinedString(g, "Xác nhận", 20, 290, Graphics.TOP | Graphics.HCENTER, 0, 0xffffff);

        DrawUtil.drawOutlinedString(g, "Thoát", 220, 290, Graphics.TOP | Graphics.HCENTER, 0, 0xffffff);


        switch (App.getKeyState()) {
            // Key state 262144 opens the promo address through openUrl with exit set, and 524288
            // exits directly. Either way the MIDlet is destroyed.
            case 262144:

                openUrl("http://games.example", true);
                ((MIDlet) App.midlet).notifyDestroyed();
                App.resetInput();
                break;
            case 524288:
                ((MIDlet) App.midlet).notifyDestroyed();
                App.resetInput();
                break;
            default:
                break;
        }
    }

    public void openUrl(String url, boolean isExit) {
        try {
            // Both the result of platformRequest and any exception are ignored, so the exit below
            // depends only on isExit.
            if (((MIDlet) GameMIDlet.getInstance()).platformRequest(url)) {
            }
        } catch (Exception ex) {
        }
        if (isExit) {
            ((MIDlet) GameMIDlet.getInstance()).notifyDestroyed();
        }
    }

    public void handleKeys (KeyState keyState) {

    }
    public void handlePointer(SoftKeyPad pad) {

    }
    /**
     * Sets the state without setState's hooks, so no music starts and no credits or text page is
     * set up.
     */
    public void setStateDirect (int state) {
        screenState = state;
    }


    private int dotFrame = 0;
    private final void drawEmptyState(Graphics g) {
    }

    public void finishTitle() {
        // Moves to the loading screen and zeroes loadTick and the progress counters.
        screenState = 1;
        resetState();
    }


    public int getProgress() {

        return progress;
    }

    public void resetProgress() {
        progress = 0;
        progressShown = 0;
    }

    private final void drawProgress(Graphics g) {

        // 更新读取进度
        advanceProgress();

        // 初始化底色
        g.setColor(0x000000);
        g.fillRect(0, 0, GameData.count, GameData.index);

        //绘制进度条
        UiDraw.drawProgressBar(g, progress);
    }


    private void drawPlaceholder(Graphics g) {

    }
    private void drawWithErrorGuard(Graphics g) {
        try {

            // Runs one step of the controller's sub-state work before the bar is drawn. Any
            // exception from it or the drawing turns the frame into the error screen below.
            controller.updateSubState();

            // 繪製讀取進度條
            drawProgress(g);
        } catch (Exception ex2) {
            // The state stays 4, so updateSubState is tried again on every later frame, and any
            // further exception again shows the controller sub-state, MapScene.loadPhase and the
            // exception text.
            g.setColor(0x000000);
            g.fillRect(0, 0, GameData.count, GameData.index);
            g.setColor(0xff0000);
            String text = "error:" + controller.getSubState();
            g.drawString(text, 10, 30, Graphics.TOP | Graphics.LEFT);
            text = "error:" + MapScene.loadPhase;
            g.drawString(text, 10, 70, Graphics.TOP | Graphics.LEFT);
            g.drawString(ex2.toString(), 10, 100, Graphics.TOP | Graphics.LEFT);
        }

    }

    public void finish() {
        // Enters the game-start state and zeroes the progress, so the bar starts empty whether a
        // new game or a loaded save led here.
        screenState = 4;
        resetState();
    }

    /**
     * Called when the intro logo scene finishes and leads straight into the loading screen.
     */
    public void startLoading() {
        finishTitle();
    }

    private void advanceProgress() {
        progress += 4;
        if (progress >= 100) {
            progress = 100;
        }
        progressShown = progress;
    }

    private void drawExitConfirm(Graphics g) {
        DrawUtil.fillRect(g, 0, 0, GameData.count, GameData.index, 0x000000);
        DrawUtil.drawOutlinedString(g, "Có muốn thoát không?", (GameData.count >> 1), (GameData.index >> 1), Graphics.TOP | Graphics.HCENTER, 0xff, 0xffffff);
        int hotkeyYPos = GameData.index - 2;
        DrawUtil.drawOutlinedString(g, "Có", 2, hotkeyYPos, Graphics.LEFT | Graphics.BOTTOM,
                0xff, 0xffffff);
        DrawUtil.drawOutlinedString(g, "Không", GameData.count - 2, hotkeyYPos,
                Graphics.RIGHT | Graphics.BOTTOM, 0xff, 0xffffff);
        // Confirm moves on to the second quit prompt in state 34. Right soft goes back like the
        // quit prompt does, but assigns state 2 directly, so menu music is not restarted.
        if (App.isConfirmPressed()) {
            screenState = 34;
        } else if (App.isRightSoftPressed()) {
            if (hasSave) {
                controller.setState(1);
            } else {
                screenState = 2;
            }
        }
        App.resetInput();
    }

    private int creditsLeftX;
    private int creditsLeftY;
    private int creditsRightX;
    private int creditsRightY;
    private int creditsTick;
    private int creditsLength;

    public void initCredits() {

        // Draws a tint over App.getGraphics() once at setup rather than each frame. The credits
        // screen then repaints a black background every frame.
        DrawUtil.setTint(0, 50);
        DrawUtil.drawTinted(App.getGraphics(), 0, 0, GameData.count, GameData.index);
        // labelsA lines are right-aligned at 3/5 of the width starting at y 42, and labelsB lines
        // are left-aligned at 2/5 of the width starting at y 82.
        creditsLeftX = GameData.count * 2 / 5;
        creditsLeftY = 2;
        creditsRightY = creditsLeftY + 40;
        creditsRightX = GameData.count * 3 / 5;
        creditsTick = 0;
        // Sets the running time to five ticks per credit line. The screen closes ten ticks after
        // that.
        creditsLength = (GameData.labelsA.length + GameData.labelsB.length) * 5;
    }

    public final void drawCredits(Graphics g) {

        DrawUtil.fillRect(g, 0, 0, GameData.count, GameData.index, 0x000000);
        for (int i = 0; i < GameData.labelsB.length; i++) {
            // A labelsB line appears only after every labelsA line has its turn: line i shows once
            // the tick exceeds 3 times (i plus the labelsA count).
            if (creditsTick > (i + GameData.labelsA.length) * 3) {
                DrawUtil.drawOutlinedString(g, GameData.labelsB[i], creditsLeftX, creditsRightY + 40 + (i * (DrawUtil.lineHeight + 1)), Graphics.TOP | Graphics.LEFT, 0xF46B21, 0xFFE957);
            }
        }
        for (int i = 0; i < GameData.labelsA.length; i++) {
            if (creditsTick > (i * 3)) {
                DrawUtil.drawOutlinedString(g, GameData.labelsA[i], creditsRightX, creditsLeftY + 40 + (i * (DrawUtil.lineHeight + 1)), Graphics.TOP | Graphics.RIGHT, 0xF46B21, 0xFFE957);
            }
        }
        creditsTick++;
        App.resetInput();
        // With 2 labelsA and 3 labelsB lines the length is 25: the last line appears at tick 13
        // and the menu returns once the tick passes 35. menuIndex is set after setState so the
        // cursor lands on item 1.
        if (creditsTick > creditsLength + 10) {
            creditsTick = creditsLength + 10;
            setState(2);
            menuIndex = 1;
            App.resetInput();
            resetMode();
        }
    }

    public void drawHome(Graphics g) {
        // State 7 does no drawing of its own. On its first paint it switches to state 4, the same
        // path as starting a game.
        finish();
    }

    public void onHide() {
        // Hiding this screen pauses the game through the controller. Showing it again (onShow)
        // does nothing.
        controller.pauseGame();
    }

}
