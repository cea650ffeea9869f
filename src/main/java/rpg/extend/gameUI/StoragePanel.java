/*
 * Lists the player's pets that are not in the active team, previews the selected one and lets the
 * player view it or move it into the team. reset reads the pet Hashtable and team ids from
 * PetCenter, filters out team members and fills parallel arrays of names, ids, animation ids and
 * frame values indexed the same way as the PagedMenu selection. activate moves the cursor,
 * re-reads the selected pet's cached details, and opens the view/withdraw dialog on confirm.
 * onResult then opens the evolve screen, or adds the pet to the team and rebuilds through reset.
 * listHidden starts true in reset and is cleared by isInTeam, and tells draw and activate whether
 * any stored pet exists.
 */
package rpg.extend.gameUI;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.SpriteAnimation;
import module.ekernel.input.KeyState;
import rpg.basic.gameUtil.SceneHandler;
import rpg.basic.gameUtil.SceneListener;
import rpg.basic.info.GameData;
import rpg.basic.util.DrawUtil;
import rpg.extend.game.App;
import rpg.extend.game.GameScene;
import rpg.extend.game.Pet;
import rpg.extend.game.PetCenter;
import rpg.extend.gameUtils.DialogBox;
import rpg.extend.gameUtils.SelectionPanel;
import rpg.extend.gameUtils.UiDraw;

/**
 * StoragePanel - Screen UI for pet storage.
 *
 * Displays the player's stored pets with preview animations and allows
 * viewing details or withdrawing pets back to the team.
 *
 * Acts as both UI screen and SceneHandler.
 */
public class StoragePanel implements SceneHandler, UiPanel, SceneListener, RenderCallback {

    // =========================================================================
    // Input & Navigation
    // =========================================================================

    /** Singleton key input handler */
    public KeyState keyInput = KeyState.getInstance();

    /** Pet names in storage */
    private String[] names;

    /** Pet animation IDs for preview icons */
    private int[] animIds;

    /** Pet IDs in storage */
    private int[] petIds;

    /** Preview animation frame per stored pet */
    private int[] values;

    /** Cursor for navigating the storage list */
    private PagedMenu cursor;

    /** Preview animation for the currently selected pet */
    private SpriteAnimation previewAnim;

    /** Whether the list is hidden (empty storage) */
    private boolean listHidden;

    /** Pet data source */
    PetCenter bag;

    /** All pets by ID */
    private Hashtable itemMap;

    /** Pet IDs in the active team */
    private int[] teamIds;

    // =========================================================================
    // Dialogs
    // =========================================================================

    /** Message dialog */
    protected DialogBox msgBox;

    /** Confirmation selection dialog */
    protected SelectionPanel dialog;

    // =========================================================================
    // Layout
    // =========================================================================

    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;

    private int marginX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;

    private int animX;
    private int animY;

    private int separatorY;

    private int buttonHeight;
    private int buttonWidth;
    private int buttonX;
    private int buttonY;

    private int textPad;

    // =========================================================================
    // Selected Pet Info
    // =========================================================================

    private String selectedName;
    private Pet selectedItem;
    private int selectedKind;
    private int selectedLevel;

    // =========================================================================
    // Constants
    // =========================================================================

    /** Options: view, withdraw */
    public static final String[] choices = {"Xem", "Lấy ra"};

    // =========================================================================
    // Constructor
    // =========================================================================

    public StoragePanel() {
        // Layout and cursor exist after construction, but pet data and the selection stay unset
        // until reset runs.
        initLayout();
        cursor = new PagedMenu(this);
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    protected void showMessage(String message) {
        // msgBox stays set, and draw keeps painting it, until onExit clears it.
        msgBox = DialogBox.getInstance(this);
        msgBox.showPopup(message, 18);
    }

    // =========================================================================
    // Layout
    // =========================================================================

    protected void initLayout() {
        marginX = 20;

        panelY = 130;
        panelWidth = 110;
        panelHeight = 50;

        animX = 70;
        animY = 108;

        separatorY = 210;

        buttonHeight = 100;
        buttonWidth = 220;
        // The 220x100 text box is centred in the area below the separator; at 240x320 it lands at
        // x = 10, y = 210 + (320 - 210 - 100)/2 = 215.
        buttonX = (GameData.count - buttonWidth) >> 1;
        buttonY = separatorY + ((GameData.index - separatorY - buttonHeight) >> 1);

        listWidth = 90;
        // The list is anchored 30 pixels from the right edge: 240 - 30 - 90 = 120 on a 240-wide
        // screen.
        listX = GameData.count - 30 - listWidth;
        listY = 45;
        listHeight = 145;

        textPad = 25;
    }

    // =========================================================================
    // Drawing
    // =========================================================================

    public void draw(Graphics g) {
        UiDraw.drawBackground(g);

        g.setColor(0x93E6F3);
        g.fillRect(3, 30, GameData.count - 6, separatorY - 30);
        g.setColor(UiDraw.barColor);
        g.drawLine(3, separatorY, GameData.count - 4, separatorY);

        // The cursor is drawn even for an empty storage, before the listHidden check.
        cursor.draw(g);

        // With no stored pets, nothing past the cursor is drawn.
        if (listHidden) {
            return;
        }

        UiDraw.iconFont.draw(g, 23, 40, 62, 20);
        UiDraw.drawScrollBar(g, listX + listWidth - 10, listY - 5,
                listHeight + 8, cursor.getPage(), cursor.getPageCount());

        // selectedName is only set once a pet has been selected in reset or activate.
        if (selectedName == null) {
            return;
        }

        // The bars show current HP against stats[0] and current MP against stats[1], plus the kind
        // and level cached at selection time.
        UiDraw.drawStatusBars(g, marginX - 10, panelY, panelWidth, panelHeight,
                           selectedItem.getHp(),
                           selectedItem.getStats()[0],
                           selectedItem.getMp(),
                           selectedItem.getStats()[1],
                           selectedKind, selectedLevel);

        g.setColor(UiDraw.panelColor);
        g.fillRoundRect(buttonX, buttonY, buttonWidth, buttonHeight, 8, 8);

        UiDraw.drawTextBox(g, selectedName, buttonX + 10, buttonY, buttonWidth - 20, buttonHeight);

        // values holds each pet's getSizeClass result, passed as the last drawFrame argument for
        // the selected row.
        previewAnim.drawFrame(g, animX - 10, animY, 0, 3,
                values[cursor.getSelected()]);

        if (msgBox != null) {
            msgBox.render(g);
        }
        if (dialog != null) {
            dialog.render(g);
        }
    }

    // =========================================================================
    // Data Loading
    // =========================================================================

    public void reset() {
        initLayout();

        // PetCenter data is read again on every reset, so changes made elsewhere show up when the
        // panel is rebuilt.
        bag = PetCenter.getInstance();
        itemMap = bag.getPets();
        teamIds = bag.getTeamIds();

        // isInTeam clears this as soon as one pet outside the team is found, so it stays true only
        // when every pet is in the team or there are none.
        listHidden = true;

        int count = 0;
        // The scratch buffers hold up to 80 non-team pets before being trimmed to the real count.
        String[] nameBuf = new String[80];
        int[] valueBuf = new int[80];
        int[] subtextBuf = new int[80];
        int[] extraBuf = new int[80];

        // Hashtable key order is unspecified, so the listing order can differ between resets.
        Enumeration enumerator = itemMap.keys();
        while (enumerator.hasMoreElements()) {
            Integer key = (Integer) enumerator.nextElement();

            if (isInTeam(key.intValue())) {
                continue;
            }

            // The copies below map getKey into petIds, getBaseValue into animIds and getSizeClass
            // into values.
            nameBuf[count] = ((Pet) itemMap.get(key)).getName();
            valueBuf[count] = ((Pet) itemMap.get(key)).getKey();
            subtextBuf[count] = ((Pet) itemMap.get(key)).getBaseValue();
            extraBuf[count] = ((Pet) itemMap.get(key)).getSizeClass();
            count++;
        }

        names = new String[count];
        petIds = new int[count];
        values = new int[count];
        animIds = new int[count];

        System.arraycopy(nameBuf, 0, names, 0, count);
        System.arraycopy(valueBuf, 0, petIds, 0, count);
        System.arraycopy(subtextBuf, 0, animIds, 0, count);
        System.arraycopy(extraBuf, 0, values, 0, count);

        // Row height is the text line height plus 2 pixels.
        cursor.setRows(names, listX, listY, listWidth, listHeight,
                DrawUtil.lineHeight + 2);

        // When at least one pet is listed, the first one is preselected so draw has details to
        // show.
        if (!listHidden) {
            selectedItem = (Pet) itemMap.get(new Integer(petIds[0]));
            previewAnim = SpriteAnimation.get(animIds[0]);

            selectedName = selectedItem.getDescription();
            selectedKind = selectedItem.getKind();
            selectedLevel = selectedItem.getLevel();
        }
    }

    /**
     * Checks if the given pet ID is already in the active team.
     * Clears listHidden when it is not.
     */
    public boolean isInTeam(int key) {
        // Only the first getPetCount entries of teamIds are compared.
        for (int idx = 0; idx < bag.getPetCount(); idx++) {
            if (teamIds[idx] == key) {
                return true;
            }
        }
        // reset relies on this side effect to learn that the storage list is not empty.
        listHidden = false;
        return false;
    }

    // =========================================================================
    // Activation & Input
    // =========================================================================

    public void activate() {
        // This input drops the lists, refreshes the screen manager and returns the game scene to
        // idle.
        if (isUseMode()) {
            releaseLists();
            ScreenManager.refresh();
            GameScene.getInstance().returnToIdle();
        }

        if (listHidden) {
            return;
        }

        // Confirm opens the view/withdraw choice; the answer arrives in onResult.
        if (isDepositMode()) {
            dialog = SelectionPanel.getInstance(this);
            dialog.showDialog("Có lấy ra không?", choices);
        }

        switch (keyInput.getCurrentKey()) {
            // Keys 4 and 8 move the cursor; the selected pet, its preview animation and the cached
            // name, kind and level are then re-read for the new position.
            case 4:
            case 8:
                cursor.handleAction(keyInput.getCurrentKey());
                selectedItem = (Pet) itemMap.get(new Integer(petIds[cursor.getSelected()]));
                previewAnim = SpriteAnimation.get(animIds[cursor.getSelected()]);
                selectedName = selectedItem.getDescription();
                selectedKind = selectedItem.getKind();
                selectedLevel = selectedItem.getLevel();
                break;

            default:
                break;
        }

        App.resetInput();
    }

    protected boolean isDepositMode() {
        return App.getKeyState() == 262144
                || App.getKeyState() == 16;
    }

    protected boolean isUseMode() {
        return App.getKeyState() == 524288;
    }

    // =========================================================================
    // Dialog Results (SceneListener)
    // =========================================================================

    public void onExit() {
        msgBox = null;
    }

    public void onResult(int result) {
        dialog = null;

        switch (result) {
            case 0:
                // Choice 0 ("Xem") opens the evolve screen with the pet id, its list position and
                // the constant 3.
                ScreenManager.openEvolveScreen(petIds[cursor.getSelected()],
                        cursor.getSelected(), 3);
                break;

            case 1:
                // Move pet from storage to team
                if (bag.getPetCount() == 5) {
                    showMessage("Hành trang đã đầy");
                    return;
                }

                PetCenter.getInstance().addFren(petIds[cursor.getSelected()]);
                reset();
                break;
        }
    }

    public void onFinish() {
        dialog = null;
    }

    // =========================================================================
    // Internal
    // =========================================================================

    public void releaseLists() {
        // Drops the references to PetCenter data; reset must run again before the list arrays are
        // used.
        bag = null;
        itemMap = null;
        names = null;
        animIds = null;
        petIds = null;
        teamIds = null;
        listHidden = false;
    }

    // =========================================================================
    // RenderCallback
    // =========================================================================

    /**
     * Draws the pet list background and names.
     */
    public void drawList(Graphics g, int x, int y, int width,
            String[] texts, String[] subtexts, int[] codes, int rowHeight, int selectedOffset) {

        g.setColor(UiDraw.panelColor);
        // subtexts and codes are ignored here; only names are drawn, centred slightly left of the
        // list's middle.
        g.fillRect(x + 5, y, width - 20, listHeight);

        if (!cursor.isEmpty()) {
            UiDraw.drawTextList(g, x + width / 2 - 12, y,
                    texts, rowHeight, selectedOffset,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }
}
