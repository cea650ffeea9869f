/*
 * Runs a shop screen. In modes other than 3 it first shows a buy/sell choice (state 0) and then
 * the chosen item list (state 1), while mode 3 goes straight to a single list. Each frame, draw
 * paints the part for the current state and activate routes keys to the matching handler.
 * loadItems copies the current AttributeTable into per-group arrays of names, price strings, icons
 * and descriptions, which are handed to a PagedMenu built with this screen as its callback.
 * Confirming a quantity applies the trade through the table and shows a popup through DialogBox.
 */
package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import module.ekernel.input.KeyState;
import rpg.basic.gameUtil.SceneHandler;
import rpg.basic.info.GameData;
import rpg.basic.other.AttributeTable;
import rpg.basic.util.DrawUtil;
import rpg.extend.game.App;
import rpg.extend.game.BattleScreen;
import rpg.extend.game.GameScene;
import rpg.extend.game.PetCenter;
import rpg.extend.gameUtils.DialogBox;
import rpg.extend.gameUtils.TextUtils;
import rpg.extend.gameUtils.UiDraw;

public class TradeScreen implements RenderCallback, SceneHandler, UiPanel {

    /**
     * Passed on to applyIndex, computeLabel and computeStat. The value 3 means a single list with
     * no buy/sell choice.
     */
    private int mode;
    private AttributeTable buyList;
    private AttributeTable sellList;
    /**
     * The table that loadItems reads from: buyList or sellList after confirm, or the list given to
     * setList in mode 3.
     */
    private AttributeTable currentList;
    /**
     * 0 paints and handles the buy/sell choice; 1 handles the item list.
     */
    private int state;
    private int leftX;
    private int topY;
    protected PagedMenu controller;
    public static final String[] SHOP_TITLE = {"Cửa hàng"};// Tab Names
    public static final String[] MESSAGES = {"Không đủ tiền!",
        "Giao dịch thành công!", "Không đủ tiền hoặc đã đạt lượng mua tối đa"};
    protected String[][] itemDescriptions = new String[3][];
    protected String[][] itemNames = new String[3][];
    protected String[][] itemPrices = new String[3][];
    protected int[][] itemIcons = new int[3][];
    protected int tabIndex;
    /**
     * A copy of the menu selection, refreshed after each trade-input pass and used to look up the
     * price in the quantity box.
     */
    protected int itemIndex;
    protected boolean inTransaction;
    protected int quantity;
    protected KeyState input = KeyState.getInstance();
    private boolean maxReached;
    protected DialogBox dialog;
    private int panelWidth;
    private int[] colWidths = new int[]{190, 20, 60};
    private int panelX;
    private int descY;
    private int panelInnerW;
    private int panelH;
    private int listW;
    private int listH;
    private int footerY;
    private static final String[] LABELS = {"Mua", "Bán", "Giá", "Số lượng", "Tiền:", "Đang có:"};
    public static int selectedIndex;

    /**
     * Khởi tạo màn hình với danh sách cửa hàng và hành trang, cùng chế độ hoạt động
     */
    public TradeScreen(AttributeTable buyList, AttributeTable sellList,
            int mode) {
        // mode 3 shows a single list without the buy/sell choice
        if (mode == 3) {
            // setList forces mode 3 and leaves buyList and sellList unset, so this mode depends on
            // reset opening the list state directly. No PagedMenu exists until reset runs, so
            // reset must come before draw or activate.
            setList(buyList);
        } else {
            init(buyList, sellList, mode);
        }

    }

    protected void showMessage(String message) {
        // The popup gets this screen as its handler, and draw keeps rendering it until onExit
        // clears dialog.
        dialog = DialogBox.getInstance(this);
        dialog.showPopup(message, 18);
    }

    protected final void init(AttributeTable buyList, AttributeTable sellList,
            int mode) {
        this.buyList = buyList;
        this.sellList = sellList;
        this.mode = mode;
        initLayout();
    }

    public void setList(AttributeTable list) {
        this.currentList = list;
        this.mode = 3;
        initLayout();
    }

    protected void initLayout() {
        panelWidth = 180;
        panelX = 12;
        // Vertical sizes scale from a base of 320 by GameData.index, and listW scales from a base
        // of 240 by GameData.count. With index 640, descY is 205*640/320 = 410 and panelH is 180.
        descY = 205 * GameData.index / 320;
        panelH = 90 * GameData.index / 320;
        leftX = 12;
        topY = 35;
        listW = 204 * GameData.count / 240;
        listH = 100 * GameData.index / 320;
        selectedIndex = 0;
        // Leaves panelX on both sides; with GameData.count at 240 the inner width is 240 - 24 =
        // 216.
        panelInnerW = GameData.count - 2 * panelX;
        footerY = 195 * GameData.index / 320;
    }

    public void draw(Graphics g) {
        switch (state) {
            case 0:
                paintTabOne(g);
                break;
            case 1:
                paintTabTwo(g);
                break;
        }
        if (dialog != null) {
            dialog.render(g);
        }
    }

    protected void paintTabOne(Graphics g) {
        GameScene.getInstance().renderBackground(g);
        g.setClip(0, 0, GameData.count, GameData.index);
        UiDraw.drawPanel(g, GameData.count / 4, GameData.index / 3,
                GameData.count / 2, GameData.index / 4);

        int mX = GameData.count / 2;
        int mY = GameData.index * 3 / 8;
        // The icon marks the selected row. It sits beside the buy label at mY when tabIndex is 0,
        // and one line lower beside the sell label otherwise.
        if (tabIndex == 0) {
            UiDraw.iconFont.draw(g, mX - 15, mY + 2,
                    -2147483574, Graphics.RIGHT | Graphics.TOP);


            g.setColor(UiDraw.accentColor);
            g.drawString(LABELS[0], mX, mY,
                    Graphics.HCENTER | Graphics.TOP);
            g.setColor(UiDraw.accentColor);
            g.drawString(LABELS[1], mX, mY + DrawUtil.lineHeight,
                    Graphics.HCENTER | Graphics.TOP);

        } else {

            g.setColor(UiDraw.accentColor);
            g.drawString(LABELS[1], mX, mY + DrawUtil.lineHeight,
                    Graphics.HCENTER | Graphics.TOP);

            g.setColor(UiDraw.accentColor);
            g.drawString(LABELS[0], mX, mY,
                    Graphics.HCENTER | Graphics.TOP);

            UiDraw.iconFont.draw(g, mX - 15, mY + DrawUtil.lineHeight + 2,
                    -2147483574, Graphics.RIGHT | Graphics.TOP);
        }
    }

    protected void paintTabTwo(Graphics g) {
        UiDraw.drawBackground(g);
        UiDraw.drawTabs(g, (GameData.count - panelWidth) >> 1,
                panelWidth, UiDraw.tabIconIds, controller.getGroup());

        g.setColor(0x93e6f3);
        g.fillRect(3, 30, GameData.count - 6, footerY - 30);
        g.setColor(UiDraw.barColor);
        g.drawLine(3, footerY, GameData.count - 4, footerY);

        controller.draw(g);
        paintDescription(g);

        if (inTransaction) {
            if (hasItems()) {
                // The box is four lines tall and centered in the list area, offset (listH -
                // 4*lineHeight)/2 below topY.
                paintQuantityBox(g, leftX + 10, topY + ((listH - DrawUtil.lineHeight * 4) / 2),
                        listW - 20, DrawUtil.lineHeight * 4);
            }

        }
        // draw scroll bar beside the list
        UiDraw.drawScrollBar(g, leftX + listW + 3, topY,
                listH + 50 * GameData.index / 320, controller.getPage(),
                controller.getPageCount());
        if (dialog != null) {
            dialog.render(g);
        }

        paintStats(g);
    }

    public void paintStats(Graphics g) {
        // getExtra yields the item id of the selection. A negative id shows a held count of 0
        // without querying PetCenter.
        int item = currentList.getExtra(controller.getGroup(), controller.getSelected());
        int count;
        if (item < 0) {
            count = 0;
        } else {
            count = PetCenter.getInstance().getItemCount(item);
        }
        UiDraw.iconFont.draw(g, leftX + 15,
                GameData.index - DrawUtil.lineHeight - 3,
                78, Graphics.LEFT | Graphics.TOP);
        g.setColor(0x000000);
        g.drawString("" + PetCenter.getInstance().getMoney(),
                leftX + 18 + UiDraw.iconFont.getPartWidth(78),
                GameData.index - DrawUtil.lineHeight - 3, Graphics.LEFT
                | Graphics.TOP);
        g.drawString(LABELS[5] + count, leftX + listW - 15,
                GameData.index - DrawUtil.lineHeight - 3, Graphics.RIGHT | Graphics.TOP);
    }

    public void paintQuantityBox(Graphics g, int x, int y, int w, int h) {
        UiDraw.drawPanel(g, x, y, w, h);

        g.setColor(UiDraw.accentColor);
        g.drawString(LABELS[3], x + DrawUtil.cjkCharWidth, y + DrawUtil.lineHeight, Graphics.LEFT
                | Graphics.TOP);
        g.drawString(String.valueOf(quantity), x + w - DrawUtil.cjkCharWidth * 3, y + DrawUtil.lineHeight,
                Graphics.HCENTER | Graphics.TOP);
        UiDraw.drawDividerPair(g, x + w - 5 * DrawUtil.cjkCharWidth, y
                + DrawUtil.lineHeight + 2, DrawUtil.cjkCharWidth * 4);
        g.drawString(LABELS[2], x + DrawUtil.cjkCharWidth,
                y + h - DrawUtil.lineHeight / 2, Graphics.LEFT
                | Graphics.BOTTOM);
        // The total is quantity times the stored price string parsed back to an int; for quantity
        // 3 and price "25" it shows 75. itemIndex must lie inside the current group's price array.
        g.drawString(
                String.valueOf(quantity
                * Integer.parseInt(itemPrices[controller.getGroup()][itemIndex])), x
                + w - DrawUtil.cjkCharWidth * 2,
                y + h - DrawUtil.lineHeight / 2, Graphics.RIGHT
                | Graphics.BOTTOM);
    }

    public void paintDescription(Graphics g) {
        g.setColor(UiDraw.panelColor);
        g.fillRoundRect(panelX, descY - 4, panelInnerW, panelH,
                8, 8);
        // Skips the text when the selection is past the group's descriptions, as with an empty
        // group. The wrap width in characters is (panelInnerW - 20) / cjkCharWidth; with 216 and a
        // width of 12 that gives 16.
        if (controller.getSelected() < itemDescriptions[controller.getGroup()].length) {
            TextUtils.drawWrappedText(g, itemDescriptions[controller.getGroup()][controller.getSelected()],
                    panelX + 10,
                    descY + 2,
                    DrawUtil.cjkCharWidth, DrawUtil.lineHeight, (panelInnerW - 20) / DrawUtil.cjkCharWidth, 0);
        }
    }

    public void activate() {
        switch (state) {
            case 0:
                handleTabInput();
                break;
            case 1:
                handleTradeInput();
                break;
        }
        App.resetInput();
    }

    /**
     * Rebuilds the layout and a fresh PagedMenu, and clears the tab, the selection and any open
     * transaction. Mode 3 loads currentList at once and opens the list; other modes start at the
     * buy/sell choice and load only on confirm.
     */
    public void reset() {
        initLayout();
        controller = new PagedMenu(this);
        tabIndex = 0;
        itemIndex = 0;
        inTransaction = false;


        if (mode == 3) {
            state = 1;
            loadItems();
        } else {
            state = 0;
        }
    }

    protected void loadItems() {
        // Any pending amount is dropped whenever the lists are rebuilt.
        quantity = 0;
        currentList.applyIndex(mode);
        // Fills all three groups, each sized by currentList.getValue. A size of 0 gives empty
        // arrays, which hasItems reports as having no items.
        for (int i = 0; i < itemNames.length; i++) {
            itemNames[i] = new String[currentList.getValue(i)];
            itemPrices[i] = new String[currentList.getValue(i)];
            itemIcons[i] = new int[currentList.getValue(i)];
            itemDescriptions[i] = new String[currentList.getValue(i)];
            for (int j = 0; j < itemNames[i].length; j++) {
                itemNames[i][j] = currentList.getLabelAt(i, j);
                // Prices are kept as strings for the menu's detail column and are parsed again in
                // paintQuantityBox.
                itemPrices[i][j] = String.valueOf(currentList.getValueAt(i, j));
                itemIcons[i][j] = currentList.getLevel(i, j);
                itemDescriptions[i][j] = currentList.getName(i, j);
            }
        }

        controller.setColumnPages(itemNames, itemPrices, itemIcons, leftX, topY, listW, listH);
    }

    protected boolean isTradeState() {
        return (App.getKeyState() == 262144
                || App.getKeyState() == 16);
    }

    protected boolean isExitState() {
        return (App.getKeyState() == 524288);
    }

    /**
     * Drops the lists and the menu, then resumes a paused battle or else restores the App's
     * previous state through ScreenManager.refresh. After this, controller is null.
     */
    protected void exit() {
        controller = null;
        buyList = null;
        sellList = null;
        itemDescriptions[0] = null;
        itemNames = null;
        itemPrices = null;
        itemIcons = null;
        if (BattleScreen.getInstance().isPaused()) {
            BattleScreen.getInstance().resume();
        } else {
            ScreenManager.refresh();
        }
    }

    public void drawList(Graphics g, int x, int y, int w, String[] names,
            String[] details, int iconIds[], int itemH, int selected) {
        g.setColor(UiDraw.panelColor);
        // The background covers the list plus the same extra 50-per-320 height used for the scroll
        // bar.
        g.fillRect(x, y, w, listH + 50 * GameData.index / 320);
        UiDraw.drawPanelStrip(g, names, x + 1, y - 2, itemH, w - 2);

        if (!controller.isEmpty()) {
            // The row top is y + 8 + selected*(itemH + 8); for itemH 20 and selected 2 that is y +
            // 64. There is no highlight when the menu is empty.
            UiDraw.drawHighlight(g, x + 6, y + 8 + selected * (itemH + 8), w - 12, itemH + 3,
                    true);
        }
        // draw ten va gia
        UiDraw.drawSelectableListSpaced(g, x + (18) + 5, y,
                names, itemH, selected, Graphics.LEFT | Graphics.TOP);
        UiDraw.drawSelectableListSpaced(g, x + w - 2 * DrawUtil.cjkCharWidth, y, details, itemH,
                selected, Graphics.RIGHT | Graphics.TOP);
        UiDraw.drawIndexedList(g, x + 2, y - 1 + 10, itemH, iconIds);
    }

    protected void handleTabInput() {
        if (isTradeState()) {
            // Loads the list for the chosen tab and moves to state 1.
            confirm();
        }
        if (isExitState()) {
            if (App.getInstance().hasPendingScreen()) {
                // With a pending screen, the battle screen resumes directly and exit's cleanup
                // does not run.
                App.getInstance().getBattleScreen().resume();
            } else {
                exit();
            }
        }
        // Key codes 4 and 8 step tabIndex down and up, wrapping between 0 and 1.
        switch (input.getCurrentKey()) {
            case 4:
                tabIndex--;
                if (tabIndex < 0) {
                    tabIndex = 1;
                }
                break;
            case 8:
                tabIndex++;
                if (tabIndex > 1) {
                    tabIndex = 0;
                }
                break;
        }
    }

    protected void confirm() {

        if (tabIndex == 0) {
            currentList = buyList;
        } else {
            currentList = sellList;
        }
        loadItems();
        state = 1;

    }

    protected void handleTradeInput() {
        if (inTransaction) {
            if (isTradeState() && hasItems()) {
                // A confirm with an amount of 0 is ignored and the box stays open.
                if (quantity > 0) {
                    currentList.computeLabel(mode, controller.getGroup(),
                            controller.getSelected(), quantity);

                    // A BagItemList is reloaded so its entries reflect the trade. loadItems also
                    // zeroes quantity, which other lists do directly.
                    if (currentList instanceof BagItemList) {
                        loadItems();
                    } else {
                        quantity = 0;
                    }

                    showMessage(MESSAGES[1]);
                    inTransaction = false;
                }

            }
            // Closes the box and discards the chosen amount.
            if (isExitState()) {
                inTransaction = false;
                quantity = 0;
            }
            switch (input.getCurrentKey()) {
                case 1:
                case 8:
                    quantity--;
                    if (quantity < 0) {
                        quantity = 0;
                    }
                    break;
                case 2:
                case 4:
                    quantity++;
                    // The amount is capped at computeStat for the selection: with a cap of 5, a
                    // press at 5 goes to 6 and is pulled back to 5. For a ShopItemList, reaching
                    // the cap also shows the not-enough-money message and sets maxReached.
                    if (quantity > currentList.computeStat(mode,
                            controller.getGroup(), controller.getSelected())) {
                        quantity = currentList.computeStat(mode,
                                controller.getGroup(), controller.getSelected());
                        if (currentList instanceof ShopItemList) {
                            showMessage(MESSAGES[0]);
                            maxReached = true;
                        }
                    }
                    break;
            }

        } else {
            if (isTradeState() && hasItems()) {
                inTransaction = true;
            }
            if (isExitState()) {
                // Mode 3 has no choice screen to go back to, so the shop closes and the method
                // returns before the now-null controller would be read.
                if (mode == 3) {
                    exit();
                    input.reset();
                    return;
                }
                // Other modes return to the buy/sell choice.
                state = 0;
            }
            // Any remaining key moves the selection in the paged menu.
            controller.handleAction(input.getCurrentKey());
        }
        itemIndex = controller.getSelected();
        input.reset();
    }

    protected boolean hasItems() {
        // True when the current group holds at least one item. Opening or confirming a quantity
        // requires it.
        return itemNames[controller.getGroup()].length > 0;
    }

    public void onExit() {
        // Clears maxReached and drops the popup so draw stops rendering it.
        if (maxReached) {
            maxReached = false;
        }
        dialog = null;
    }
}
