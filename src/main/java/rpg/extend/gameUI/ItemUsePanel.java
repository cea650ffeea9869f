/*
 * Shows the player's item bag as three tabs, lets the player page through each tab's items, and
 * sends a confirmed item to a yes/no dialog, a message or the pet panel. reset allocates the
 * static bagSlots table, the PagedMenu and the key handler, so it must run before open. open
 * copies the three PetCenter buffers into bagSlots and builds the current tab's list through
 * loadItems. activate runs handleInput and then clears App input, while draw paints the tabs,
 * list, description, money line and any open popup. Dialog answers come back through onResult,
 * onExit and onFinish; these clear the dialog references and, after a use, reload the bag via
 * open.
 */
package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import module.ekernel.input.KeyState;
import rpg.basic.db.RecordTable;
import rpg.basic.gameUtil.SceneHandler;
import rpg.basic.gameUtil.SceneListener;
import rpg.basic.info.GameData;
import rpg.basic.util.DrawUtil;
import rpg.extend.db.Database;
import rpg.extend.game.App;
import rpg.extend.game.GameScene;
import rpg.extend.game.PetCenter;
import rpg.extend.gameUtils.DialogBox;
import rpg.extend.gameUtils.SelectionPanel;
import rpg.extend.gameUtils.TextUtils;
import rpg.extend.gameUtils.UiDraw;

/**
 * ItemUsePanel - Item selection and usage screen UI.
 *
 * Displays the player's bag loaded from PetCenter.
 * Allows cycling through item tabs, browsing item lists,
 * and triggering item usage via SelectionPanel confirmation or ScreenManager.
 *
 * Acts as both UI screen and SceneHandler.
 */
public class ItemUsePanel implements RenderCallback, SceneHandler, UiPanel, SceneListener {

    // =========================================================================
    // Layout
    // =========================================================================

    private int listWidth;
    private int listHeight;
    private int bottomY;
    private int headerHeight;
    private int pad;
    private int descY;
    private int boxWidth;
    private int boxHeight;
    private int listX;
    private int listY;

    /** Currently selected item index in the list */
    private int selectedIndex;

    // =========================================================================
    // Controls
    // =========================================================================

    /** Paged menu cursor for item list navigation */
    protected PagedMenu cursor;

    /** Item descriptions matching bag contents */
    protected String[] descriptions;

    /** Singleton key input handler */
    protected KeyState keyInput;

    // =========================================================================
    // Dialogs & Bag Data
    // =========================================================================

    /** Message dialog for feedback */
    protected DialogBox msgBox;

    /** Confirmation selection dialog */
    protected SelectionPanel dialog;

    /** Item IDs per bag tab */
    protected static byte[][] bagSlots;

    /** Current bag tab index */
    public static int tabIndex;

    /** Index passed on when an item is used */
    private int itemIndex;

    // =========================================================================
    // Constructor
    // =========================================================================

    public ItemUsePanel() {
        // Only layout is set here; cursor, keyInput and bagSlots stay null until reset runs.
        initLayout();
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    /**
     * Shows a text message on screen.
     */
    protected void showMessage(String message) {
        // msgBox stays set, and draw keeps painting it over the screen, until onExit clears it.
        msgBox = DialogBox.getInstance(this);
        msgBox.showPopup(message, 18);
    }

    /**
     * Opens the panel with a specific index.
     * Loads bag contents from PetCenter and shows the current tab.
     */
    public final void open(int index) {
        PetCenter center = PetCenter.getInstance();

        // All three tab rows are overwritten from PetCenter on every open, so the lists reflect
        // items added or removed since the last load; bagSlots must already have been allocated by
        // reset.
        bagSlots[0] = center.getBufferA();
        bagSlots[1] = center.getBufferB();
        bagSlots[2] = center.getBufferC();
        // Kept so a confirmed item can pass it to the pet panel, and so onResult can reopen with
        // the same value.
        itemIndex = index;

        // Rebuilds the list for the tab last shown rather than returning to the first tab.
        loadItems(tabIndex);
    }

    // =========================================================================
    // Layout
    // =========================================================================

    protected void initLayout() {
        // Vertical values scale by GameData.index/320 and horizontal ones by GameData.count/240;
        // at 240x320 descY is 205 and boxHeight 90, at 480x640 they become 410 and 180.
        headerHeight = 180;
        pad = 12;
        descY = 205 * GameData.index / 320;
        boxHeight = 90 * GameData.index / 320;

        listWidth = 204 * GameData.count / 240;
        listHeight = 100 * GameData.index / 320;

        listX = 12;
        listY = 35;
        // tabIndex is static, so this resets the tab shared by every instance.
        tabIndex = 0;

        // The description box spans the width minus pad on each side: 240 - 24 = 216 on a 240-wide
        // screen.
        boxWidth = GameData.count - 2 * pad;
        bottomY = 195 * GameData.index / 320;
    }

    // =========================================================================
    // Drawing
    // =========================================================================

    public void draw(Graphics g) {
        UiDraw.drawBackground(g);
        // The 180-wide tab strip is centred: at width 240 it starts at x = 30.
        UiDraw.drawTabs(g, (GameData.count - headerHeight) >> 1,
                headerHeight, UiDraw.tabIconIds, tabIndex);

        g.setColor(0x93E6F3);
        g.fillRect(3, 30, GameData.count - 6, bottomY - 30);
        g.setColor(UiDraw.barColor);
        g.drawLine(3, bottomY, GameData.count - 4, bottomY);

        // The list is painted before the scroll bar and popups so those layer on top of it.
        cursor.draw(g);
        drawDescription(g);

        // The bar height adds the same 50*index/320 that drawList adds to the list panel, so bar
        // and panel line up.
        UiDraw.drawScrollBar(g, listX + listWidth + 3, listY,
                listHeight + 50 * GameData.index / 320,
                cursor.getPage(), cursor.getPageCount());

        drawTitle(g);

        // Popups are drawn last so they cover the list; msgBox and dialog are independent and both
        // may be visible at once.
        if (msgBox != null) {
            msgBox.render(g);
        }
        if (dialog != null) {
            dialog.render(g);
        }
    }

    /**
     * Draws the money display at the bottom of the screen.
     */
    public void drawTitle(Graphics g) {
        // Icon part 78 sits 15 pixels left of centre, and the amount is centred one icon-width
        // right of centre; both sit one text line plus 3 pixels above the bottom edge.
        UiDraw.iconFont.draw(g, (GameData.count >> 1) - 15,
                GameData.index - DrawUtil.lineHeight - 3,
                78, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0);
        g.drawString("" + PetCenter.getInstance().getMoney(),
                (GameData.count >> 1) + UiDraw.iconFont.getPartWidth(78),
                GameData.index - DrawUtil.lineHeight - 3,
                Graphics.HCENTER | Graphics.TOP);
    }

    public void drawDescription(Graphics g) {
        g.setColor(UiDraw.panelColor);
        g.fillRoundRect(pad, descY, boxWidth, boxHeight, 8, 8);

        // The bound check covers an empty tab, where descriptions has length 0 and the selection
        // would index past it.
        if (cursor.getSelected() < descriptions.length) {
            // Characters per line are the inner width over the CJK character width; e.g. 216 - 20
            // = 196 pixels with 12-pixel characters gives 16 per line.
            TextUtils.drawWrappedText(g, descriptions[cursor.getSelected()],
                    pad + 10, descY + 5,
                    DrawUtil.cjkCharWidth, DrawUtil.lineHeight,
                    (boxWidth - 20) / DrawUtil.cjkCharWidth, 0);
        }
    }

    // =========================================================================
    // Lifecycle
    // =========================================================================

    public void reset() {
        // Allocates the state that open, draw and handleInput depend on; bagSlots gets one row per
        // tab, three in all.
        initLayout();
        cursor = new PagedMenu(this);
        keyInput = KeyState.getInstance();
        bagSlots = new byte[3][];
        tabIndex = 0;
    }

    public void activate() {
        handleInput();
        App.resetInput();
    }

    protected boolean isDepositMode() {
        // These fixed App key-state codes act as the confirm input in handleInput.
        return App.getKeyState() == 262144
                || App.getKeyState() == 16;
    }

    protected boolean isUseMode() {
        // When this code is set, handleInput calls ScreenManager.openMain.
        return App.getKeyState() == 524288;
    }

    // =========================================================================
    // RenderCallback
    // =========================================================================

    /**
     * Draws the item list with icons and quantity labels.
     */
    public void drawList(Graphics g, int x, int y, int width,
            String[] texts, String[] subtexts, int[] codes, int rowHeight, int selectedOffset) {

        g.setColor(UiDraw.panelColor);
        // The panel is taller than listHeight by 50*index/320, matching the scroll bar height set
        // in draw.
        g.fillRect(x, y, width,
                listHeight + 50 * GameData.index / 320);

        UiDraw.drawPanelStrip(g, texts, x + 1, y - 2, rowHeight, width - 2);

        if (!cursor.isEmpty()) {
            // The highlight moves down rowHeight + 8 per row; with rowHeight 16 and selectedOffset
            // 2 it sits at y + 56.
            UiDraw.drawHighlight(g, x + 6, y + 8 + selectedOffset * (rowHeight + 8),
                    width - 12, rowHeight + 3, true);
        }
        UiDraw.drawSelectableListSpaced(g, x + 18 + 5, y,
                texts, rowHeight, selectedOffset, Graphics.TOP | Graphics.LEFT);
        // Quantity labels such as "x3" are right-aligned two CJK character widths in from the
        // panel's right edge.
        UiDraw.drawSelectableListSpaced(g, x + width - 2 * DrawUtil.cjkCharWidth, y,
                subtexts, rowHeight, selectedOffset, Graphics.TOP | Graphics.RIGHT);
        // codes holds each item's icon code, taken from record value 11 in loadItems.
        UiDraw.drawIndexedList(g, x + 2, y - 1 + 10, rowHeight, codes);
    }

    // =========================================================================
    // Input Handling
    // =========================================================================

    /**
     * Handles input for tab switching, list navigation, and item selection.
     */
    protected void handleInput() {
        // Keys 1 and 2 step the tab left or right, clamped to 0..2; the list is reloaded even when
        // the clamp leaves the tab unchanged.
        switch (keyInput.getCurrentKey()) {
            case 1:
                tabIndex--;
                if (tabIndex < 0) {
                    tabIndex = 0;
                }
                loadItems(tabIndex);
                break;

            case 2:
                tabIndex++;
                if (tabIndex > bagSlots.length - 1) {
                    tabIndex = bagSlots.length - 1;
                }
                loadItems(tabIndex);
                break;

            default:
                break;
        }

        // Opening the main screen does not return here; the rest of the method still runs on the
        // same key.
        if (isUseMode()) {
            ScreenManager.openMain();
        }

        // The cursor gets the same key, and selectedIndex is read after it moves so the confirm
        // branch uses the new position.
        cursor.handleAction(keyInput.getCurrentKey());
        selectedIndex = cursor.getSelected();

        // Confirm key: check and use the selected item
        if (isDepositMode()) {
            // On tab 1, record field 4 picks the route: 7 only shows the evolution message, 9
            // falls through to the pet panel, and any other value asks for confirmation, with the
            // effect applied later in onResult.
            if (tabIndex == 1) {
                RecordTable record = Database.getInstance()
                        .getRecord(2, bagSlots[tabIndex][selectedIndex]);
                if (record.getValue(4) == 7) {
                    showMessage("Vật phẩm này dùng để tiến hóa");
                    return;
                }
                if (record.getValue(4) != 9) {
                    dialog = SelectionPanel.getInstance(this);
                    dialog.showDialog("Có sử dụng không?", PetActionPanel.YES_NO_OPTIONS);
                    return;
                }
            }

            // On tab 0 only field 4 values 0 and 2 may go on; tab 2 items pass through without
            // either check.
            if (tabIndex == 0) {
                RecordTable record = Database.getInstance()
                        .getRecord(2, bagSlots[0][selectedIndex]);
                if (record.getValue(4) != 0
                        && record.getValue(4) != 2) {
                    showMessage("Không thể sử dụng vật phẩm này ở đây");
                    keyInput.reset();
                    return;
                }
            }

            // Any item that reaches the pet panel needs at least one pet to act on.
            if (PetCenter.getInstance().getPetCount() == 0) {
                showMessage("Bạn chưa có Yêu Thú!");
                return;
            }

            // Passes the selected tab's item id together with the itemIndex stored by open.
            ScreenManager.openPetPanel(0, itemIndex, bagSlots[tabIndex][selectedIndex]);
        }

        // Early returns above skip this reset, except the tab 0 rejection, which resets before
        // returning.
        keyInput.reset();
    }

    /**
     * Loads and displays items from the specified bag slot.
     */
    protected final void loadItems(int tab) {
        PetCenter center = PetCenter.getInstance();
        Database db = Database.getInstance();
        // A count of -1 leaves the previous list and descriptions in place.
        int count = center.getBufferLengthByType(tab);

        if (count == -1) {
            return;
        }

        String[] texts = new String[count];
        String[] subtexts = new String[count];
        int[] codes = new int[count];
        int[] counts = new int[count];

        descriptions = new String[count];

        // Each row reads the table-2 record for its item id: name 0 is the label, value 11 the
        // icon code, name 1 the description, and the held count becomes e.g. "x3".
        for (int idx = 0; idx < count; idx++) {
            RecordTable record = db.getRecord(2,
                    bagSlots[tab][idx]);

            texts[idx] = record.getName(0);
            counts[idx] = center.getItemCount(bagSlots[tab][idx]);
            subtexts[idx] = "x" + counts[idx];
            codes[idx] = record.getValue(11);
            descriptions[idx] = record.getName(1);
        }

        // descriptions stays index-aligned with the rows handed to the cursor, which
        // drawDescription relies on.
        cursor.setColumns(texts, subtexts, codes,
                listX, listY, listWidth, listHeight);
    }

    // =========================================================================
    // Dialog Results (SceneListener)
    // =========================================================================

    public void onExit() {
        msgBox = null;
    }

    public void onFinish() {
        dialog = null;
    }

    /**
     * Result 0 applies the item confirmed in handleInput; record field 4 chooses among the three
     * effects below, and any other value only reloads the bag.
     */
    public void onResult(int result) {
        dialog = null;

        switch (result) {
            case 0: // Yes
                RecordTable record = Database.getInstance().getRecord(
                        2,
                        bagSlots[ItemUsePanel.tabIndex][selectedIndex]);

                // Item that temporarily avoids enemy encounters
                if (record.getValue(4) == 6) {
                    // With hintShown already set, the item is kept and nothing is consumed.
                    if (GameScene.getInstance().hintShown) {
                        showMessage("Bạn hiện không cần vật phẩm này");
                        return;
                    }
                    showMessage("Bạn đang ở trạng thái tạm thời không gặp địch");
                    GameScene.getInstance().hintShown = true;

                    // One unit of the used item is removed, then refreshBuff runs.
                    PetCenter.getInstance().removeItemsIncremental(
                            bagSlots[ItemUsePanel.tabIndex][selectedIndex]);
                    PetCenter.getInstance().refreshBuff();
                }

                // Chest: needs a key (item 13)
                if (record.getValue(4) == 5) {
                    if (PetCenter.getInstance().getItemCount(13) <= 0) {
                        showMessage("Hãy tìm chìa khóa để mở rương");
                        return;
                    }
                    // The reward id comes from DrawUtil.randomInt(47, true); it is added before
                    // the chest and item 13 are each reduced by one.
                    int rewardId = DrawUtil.randomInt(47, true);
                    PetCenter.getInstance().addItemsIncremental(rewardId);
                    showMessage("Chúc mừng, bạn nhận được 1 cái  "
                            + Database.getInstance().getRecord(2, rewardId)
                            .getName(0));

                    PetCenter.getInstance().removeItemsIncremental(
                            bagSlots[ItemUsePanel.tabIndex][selectedIndex]);
                    PetCenter.getInstance().removeItemsIncremental(13);
                    PetCenter.getInstance().refreshBuff();
                }

                // Key: needs a chest (item 48)
                if (record.getValue(4) == 29) {
                    // Same flow as the chest branch with the roles swapped: this item is consumed
                    // along with one item 48.
                    if (PetCenter.getInstance().getItemCount(48) <= 0) {
                        showMessage("Bạn hiện không có rương");
                        return;
                    }
                    int rewardId = DrawUtil.randomInt(47, true);
                    PetCenter.getInstance().addItemsIncremental(rewardId);
                    showMessage("Chúc mừng, bạn nhận được 1 cái  "
                            + Database.getInstance().getRecord(2, rewardId)
                            .getName(0));

                    PetCenter.getInstance().removeItemsIncremental(
                            bagSlots[ItemUsePanel.tabIndex][selectedIndex]);
                    PetCenter.getInstance().removeItemsIncremental(48);
                    PetCenter.getInstance().refreshBuff();
                }

                // Reloads the bag so counts reflect consumed or gained items; the early returns
                // above skip this, and on those paths nothing was consumed.
                open(itemIndex);
                break;

            default:
                break;
        }
    }
}
