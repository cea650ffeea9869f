/*
 * Keeps a static, de-duplicated record of reached story tasks and shows it as a paged list, a
 * detail box and a completion percentage. rebuildTaskLists passes each id from the PetCenter story
 * history to addCompletedTask, which snaps it onto an entry of the sorted taskIds table, and then
 * maps the recorded ids to titles. reset hands those columns to the PagedMenu. activate and open
 * turn the menu's selected row back into an id through completedIds and look up its detail text
 * for the hint box. draw paints the frame and progress bar, has the menu draw the list (the menu
 * holds this panel as its callback), and then draws the hint text. completedIds and completedCount
 * are static, so every instance shares the same record.
 */
package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

/**
 * One instance serves as both the panel and the render callback of the PagedMenu it creates.
 */
public class QuestPanel implements UiPanel, RenderCallback {
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;

    /**
     * Vertical position of the dividing line; draw fills the upper area from y=30 down to this
     * value.
     */
    private int separatorY;
    private int buttonHeight;
    private int margin;
    /**
     * Top of the rounded hint box, which draw places below the separator.
     */
    private int hintBoxY;
    private int hintBoxWidth;
    private int hintBoxHeight;
    private int progressBarHeight;
    /**
     * Set to 0 by open and to 1 by close, and read through getState.
     */
    private int state;

    private PagedMenu menu;

    private String hint; // detail text of the selected task
    /**
     * Parallel to taskStatuses and to the first completedCount slots of completedIds, so row i
     * describes completedIds[i].
     */
    public String[] taskNames;
    public String[] taskStatuses;
    /**
     * Must stay sorted ascending for the binary search in addCompletedTask. Only these ids can be
     * recorded, and the last entry, 101, serves as an exclusive upper bound and is never recorded
     * itself. The length, 34, is also the denominator of the progress percentage.
     */
    public static final int[] taskIds = new int[]{
            5, 7, 8, 9, 12, 13, 15, 25, 28, 31,
            32, 33, 36, 37, 38, 39, 46, 47, 49, 50,
            61, 65, 66, 67, 68, 69, 71,
            72, 77, 81, 84, 87, 91, 101

    };
    /**
     * Recorded ids in the order they were added, with each taskIds entry at most once. Slots past
     * completedCount hold 0, and both text lookups return their default string for 0.
     */
    public static int[] completedIds = new int[QuestPanel.taskIds.length];
    /**
     * Count of valid slots in completedIds; no method here ever lowers it.
     */
    public static int completedCount = 0;

    public QuestPanel() {
        this.init();
    }

    private void init() {

        this.buttonHeight = 180;

        this.margin = 12;

        // Vertical metrics scale GameData.index against 320 and horizontal ones scale
        // GameData.count against 240. This matches draw, which uses index as the vertical extent
        // and count as the horizontal one. With index 320 the hint box spans y 205 to 295.
        this.hintBoxY = 205 * rpg.basic.info.GameData.index / 320;
        this.hintBoxHeight = 90 * rpg.basic.info.GameData.index / 320;
        this.progressBarHeight = rpg.basic.util.DrawUtil.lineHeight + 4; // behind the completion line at the bottom


        // With count 240 the list is 204 pixels wide.
        this.listWidth = 204 * rpg.basic.info.GameData.count / 240;
        this.listHeight = 150 * rpg.basic.info.GameData.index / 320;
        // Subtraction binds tighter than the shift, so this is half the leftover width minus 6.
        // With count 240: (240-204)>>1 = 18, so listX is 12.
        this.listX = (rpg.basic.info.GameData.count - this.listWidth >> 1) - 6;
        this.listY = 35;
        // The box is inset by margin on both sides; with count 240 it is 240 - 24 = 216 wide.
        this.hintBoxWidth = rpg.basic.info.GameData.count - this.margin * 2;
        this.separatorY = 195 * rpg.basic.info.GameData.index / 320;

        // Created after the layout fields are set; the menu receives this panel as its render
        // callback.
        this.menu = new PagedMenu(this);
    }

    public int getState() {
        return this.state;
    }

    /**
     * Case blocks without a return fall through to the next case that has one, so several ids
     * share a title. Id 5 gets case 6's text, 9 and 10 get case 11's, and 15 through 23 get case
     * 24's. Ids with no case at all reach the default below.
     */
    public String getTaskTitle(int id) {
        switch (id) {
            case 5: {
            }
            case 6: {
                return "Đến đại điện tìm sư phụ";
            }
            case 7: {
                return "Lấy lại yêu thú";
            }
            case 8: {
                return "Đến đại điện gặp sư phụ";
            }
            case 9: {
            }
            case 10: {
            }
            case 11: {
                return "Tiến đến Làng chài Đông Hải";
            }
            case 12: {
                return "Đến cửa hàng";
            }
            case 13: {
            }
            case 14: {
                return "Quay về Ngũ Long Sơn";
            }
            case 15: {
            }
            case 16: {
            }
            case 17: {
            }
            case 18: {
            }
            case 19: {
            }
            case 20: {
            }
            case 21: {
            }
            case 22: {
            }
            case 23: {
            }
            case 24: {
                return "Đến điểm tập hợp";
            }
            case 25: {
            }
            case 26: {
            }
            case 27: {
                return "Truy đuổi kẻ áo đen";
            }
            case 28: {
            }
            case 29: {
            }
            case 30: {
                return "Tiếp tục truy đuổi";
            }
            case 31: {
                return "Rời Phong Nguyệt Cốc";
            }
            case 32: {
                return "Tiến đến Trấn Lãm Tiên";
            }
            case 33: {
            }
            case 34: {
            }
            case 35: {
                return "Trả lời ông lão";
            }
            case 36: {
                return "Tiến đến Bồng Lai Tiên Cảnh";
            }
            case 37: {
                return "Tiến đến Miếu Hiên Viên";
            }
            case 38: {
                return "Quay về Bồng Lai Tiên Cảnh";
            }
            case 39: {
            }
            case 40: {
            }
            case 41: {
            }
            case 42: {
            }
            case 43: {
            }
            case 44: {
            }
            case 45: {
                return "Tiếp tục hành trình";
            }
            case 46: {
                return "Đi xem tình hình";
            }
            case 47: {
            }
            case 48: {
                return "Tiến đến đỉnh Côn Luân Sơn";
            }
            case 49: {
                return "Giúp giải vây";
            }
            case 50: {
            }
            case 51: {
            }
            case 52: {
            }
            case 53: {
            }
            case 54: {
            }
            case 55: {
            }
            case 56: {
            }
            case 57: {
            }
            case 58: {
            }
            case 59: {
            }
            case 60: {
                return "Lên núi tìm sư phụ";
            }
            case 61: {
            }
            case 62: {
            }
            case 63: {
            }
            case 64: {
                return "Xuống núi tìm sư đệ";
            }
            case 65: {
                return "Tiến đến Thiên Dung Thành";
            }
            case 66: {
                return "Chặn yêu thú";
            }
            case 67: {
                return "Quay về Côn Luân Sơn";
            }
            case 68: {
                return "Đi xem tình hình";
            }
            case 69: {
            }
            case 70: {
                return "Quay về Côn Luân Sơn";
            }
            case 71: {
                return "Đến đại điện Côn Luân tìm sư phụ";
            }
            case 72: {
            }
            case 73: {
            }
            case 74: {
            }
            case 75: {
            }
            case 76: {
                return "Tiến đến đấu trường";
            }
            case 77: {
            }
            case 78: {
            }
            case 79: {
            }
            case 80: {
                return "Lên đài thi đấu";
            }
            case 81: {
            }
            case 82: {
            }
            case 83: {
                return "Hỏi Mặc Tâm lý do";
            }
            case 84: {
            }
            case 85: {
            }
            case 86: {
                return "Tới nơi tham gia chung kết";
            }
            case 87: {
            }
            case 88: {
            }
            case 89: {
            }
            case 90: {
                return "Đến đại điện Côn Luân tìm sư phụ";
            }
            case 91: {
            }
            case 92: {
            }
            case 93: {
            }
            case 94: {
            }
            case 95: {
            }
            case 96: {
            }
            case 97: {
            }
            case 98: {
            }
            case 99: {
            }
            case 100: {
                return "Hạ sơn theo mệnh sư phụ";
            }
        }
        // Reached for ids with no case, for example 0 from an unused completedIds slot, or 101.
        return "Trống";
    }

    /**
     * Uses the same fall-through grouping as getTaskTitle, so title and detail always come from
     * the same case. For example, id 28 falls through 29 to case 30's detail.
     */
    public String getTaskDetail(int id) {
        switch (id) {
            case 5: {
            }
            case 6: {
                return "Sư phụ sai người truyền thỉnh, đến đại điện gặp sư phụ.";
            }
            case 7: {
                return "Đến khách phòng tìm sư đệ Hiểu Phong lấy lại luyện yêu hũ đã mất.";
            }
            case 8: {
                return "Đã thu phục yêu thú, đến đại điện hỏi sư phụ.";
            }
            case 9: {
            }
            case 10: {
            }
            case 11: {
                return "Tới làng chài Đông Hải xử lý vụ yêu thú tấn công.";
            }
            case 12: {
                return "Cùng Mặc Tâm đến cửa hàng xem xét.";
            }
            case 13: {
            }
            case 14: {
                return "Vụ làng chài Đông Hải bị tấn công đã xử lý xong, trở về Ngũ Long Sơn báo cáo sư phụ.";
            }
            case 15: {
            }
            case 16: {
            }
            case 17: {
            }
            case 18: {
            }
            case 19: {
            }
            case 20: {
            }
            case 21: {
            }
            case 22: {
            }
            case 23: {
            }
            case 24: {
                return "Sư phụ đã đến Côn Luân Sơn tham gia Đại hội Ngự Yêu, tới Côn Luân Sơn hội hợp với sư phụ.";
            }
            case 25: {
            }
            case 26: {
            }
            case 27: {
                return "Gặp người áo đen chặn đường, đuổi kịp để nhìn rõ mặt họ.";
            }
            case 28: {
            }
            case 29: {
            }
            case 30: {
                return "Vừa đuổi kịp người áo đen thì hắn chạy thoát, tiếp tục truy đuổi.";
            }
            case 31: {
                return "Cùng Mặc Tâm rời Phong Nguyệt Cốc tiếp tục tiến về Côn Luân Sơn.";
            }
            case 32: {
                return "Qua Ngọa Long Phổ, đi qua ngoại vi Trấn Lãm Tiên, tiến vào Trấn Lãm Tiên xử lý yêu thú tấn công.";
            }
            case 33: {
            }
            case 34: {
            }
            case 35: {
                return "Báo cho lão già ở Bàn Câu Động rằng đã xử lý xong vụ tấn công ở Trấn Lãm Tiên.";
            }
            case 36: {
                return "Tới Bồng Lai Tiên Cảnh tìm đường lên Côn Luân Sơn.";
            }
            case 37: {
                return "Đường lên Côn Luân Sơn bị cơ chế chắn, theo chỉ điểm tới Hiên Viên Miếu gỡ cơ chế.";
            }
            case 38: {
                return "Có vẻ cơ chế đã được gỡ, quay lại Bồng Lai Tiên Cảnh xem tình hình.";
            }
            case 39: {
            }
            case 40: {
            }
            case 41: {
            }
            case 42: {
            }
            case 43: {
            }
            case 44: {
            }
            case 45: {
                return "Cơ chế đã gỡ, tiếp tục lên đường tới Côn Luân Sơn.";
            }
            case 46: {
                return "Trên núi có người đánh nhau, tới xem tình hình.";
            }
            case 47: {
            }
            case 48: {
                return "Bảo vệ Mặc Tâm, cùng Mặc Tâm lên đỉnh Côn Luân Sơn.";
            }
            case 49: {
                return "Vân Tiêu và Quảng Dương Tử bị phục kích, tới giúp họ giải vây.";
            }
            case 50: {
            }
            case 51: {
            }
            case 52: {
            }
            case 53: {
            }
            case 54: {
            }
            case 55: {
            }
            case 56: {
            }
            case 57: {
            }
            case 58: {
            }
            case 59: {
            }
            case 60: {
                return "Liên tiếp bị tấn công, lên núi báo tình hình gặp trên đường cho sư phụ.";
            }
            case 61: {
            }
            case 62: {
            }
            case 63: {
            }
            case 64: {
                return "Thiên Dung Thành bị tấn công, nhận mệnh sư phụ, xuống chân núi gặp sư đệ.";
            }
            case 65: {
                return "Băng qua quan đạo nhanh đến Thiên Dung Thành, chặn yêu thú tiến về thành.";
            }
            case 66: {
                return "Chặn yêu thú tiến đến, ngăn chúng tấn công Thiên Dung Thành.";
            }
            case 67: {
                return "Đã chặn thành công yêu thú định tấn công Thiên Dung Thành, trở về Côn Luân Sơn báo cáo sư phụ.";
            }
            case 68: {
                return "Nghe nói có người mặc đen tấn công, đi xem tình hình.";
            }
            case 69: {
            }
            case 70: {
                return "Giúp Mặc Tâm giải vây, cùng Mặc Tâm trở về Côn Luân Sơn.";
            }
            case 71: {
                return "Báo cho sư phụ chuyện Thiên Dung Thành, đến đại điện Côn Luân báo cáo tình hình.";
            }
            case 72: {
            }
            case 73: {
            }
            case 74: {
            }
            case 75: {
            }
            case 76: {
                return "Tiến về Côn Luân Sơn đài thi để tham gia Đại hội Ngự Yêu.";
            }
            case 77: {
            }
            case 78: {
            }
            case 79: {
            }
            case 80: {
                return "Chuẩn bị xong thì lên sàn thi đấu.";
            }
            case 81: {
            }
            case 82: {
            }
            case 83: {
                return "Mặc Tâm đột nhiên rút lui khỏi cuộc thi, đi tìm Mặc Tâm hỏi rõ nguyên nhân.";
            }
            case 84: {
            }
            case 85: {
            }
            case 86: {
                return "Tiến lên đài tranh tài chung kết.";
            }
            case 87: {
            }
            case 88: {
            }
            case 89: {
            }
            case 90: {
                return "Sư phụ truyền thỉnh, đến đại điện Côn Luân gặp sư phụ.";
            }
            case 91: {
            }
            case 92: {
            }
            case 93: {
            }
            case 94: {
            }
            case 95: {
            }
            case 96: {
            }
            case 97: {
            }
            case 98: {
            }
            case 99: {
            }
            case 100: {
                return "Theo sư mệnh xuống núi.";
            }
        }
        return "Trống";
    }

    /**
     * Paint order matters. The background comes first, then the upper area, separator and progress
     * bar, then the list and its scroll bar on top of them. The hint box is drawn last so its text
     * stays on top.
     */
    public void draw(Graphics g) {
        rpg.extend.gameUtils.UiDraw.drawBackground(g);
        g.setColor(9692915);
        g.fillRect(3, 30, rpg.basic.info.GameData.count - 6, this.separatorY - 30);
        g.setColor(rpg.extend.gameUtils.UiDraw.barColor);
        g.drawLine(3, this.separatorY, rpg.basic.info.GameData.count - 4, this.separatorY);
        this.drawProgressBar(g);
        this.menu.draw(g);


        // The scroll bar sits 3 pixels right of the list's right edge and is positioned from the
        // menu's current page and page count.
        rpg.extend.gameUtils.UiDraw.drawScrollBar(g, this.listX + this.listWidth + 3, this.listY, this.listHeight, this.menu.getPage(), this.menu.getPageCount());


        g.setColor(rpg.extend.gameUtils.UiDraw.panelColor);
        g.fillRoundRect(this.margin, this.hintBoxY, this.hintBoxWidth, this.hintBoxHeight, 8, 8);
        // Before the first open or activate, the hint is null and only the empty box is shown.
        // close sets it to an empty string, which still continues on to the text call.
        if (this.hint == null) {
            return;
        }

        // Text starts 10 pixels inside the box and 2 below its top, is limited to the box height,
        // and is drawn in white (0xFFFFFF).
        rpg.extend.gameUtils.TextUtils.drawScrollingText(g, this.hint, this.margin + 10, this.hintBoxY + 2, this.hintBoxHeight, 16777215);
    }

    /**
     * Rebuilds the rows from the story history and reloads the menu with them. The menu is given
     * 50 pixels less height than listHeight, while drawList still fills a background of the full
     * listHeight.
     */
    public void reset() {
        this.rebuildTaskLists();

        this.menu.setColumns(this.taskNames, this.taskStatuses, null, this.listX, this.listY, this.listWidth, this.listHeight - 50);
        this.menu.setSelected(QuestPanel.completedCount);
    }

    /**
     * Repeated calls add nothing for ids already recorded, because addCompletedTask skips
     * duplicates. Newly reached story ids are appended after the older ones.
     */
    public void rebuildTaskLists() {
        taskNames = null;
        this.taskStatuses = null;
        int index = 0;
        // Every history id is offered. addCompletedTask ignores ids below 5 or at 101 and above,
        // and snaps the rest to a taskIds entry.
        while (index < rpg.extend.game.PetCenter.getInstance().storyCount) {
            this.addCompletedTask(rpg.extend.game.PetCenter.getInstance().storyHistory[index]);
            ++index;
        }
        // The arrays are sized to the whole static record, not only this pass's additions, so
        // earlier records stay listed.
        this.taskNames = new String[QuestPanel.completedCount];
        this.taskStatuses = new String[QuestPanel.completedCount];
        index = 0;
        while (index < QuestPanel.completedCount) {
            this.taskNames[index] = this.getTaskTitle(QuestPanel.completedIds[index]);
            this.taskStatuses[index] = "Đã hoàn thành";
            // The last recorded entry gets an empty status instead of the completed label. With
            // completedCount 0 the loop does not run and both arrays are empty.
            if (index == QuestPanel.completedCount - 1) {
                this.taskStatuses[index] = "";
            }
            ++index;
        }
    }

    // Binary search over taskIds: an exact match is recorded once and returns true;
    // an id between two entries records the preceding entry instead and returns false.
    public boolean addCompletedTask(int taskId) {
        // The search keeps taskIds[left] <= taskId < taskIds[right]; the two guards below
        // establish this for left 0 (value 5) and right 33 (value 101).
        int left = 0;
        int right = QuestPanel.taskIds.length - 1;
        int mid = (right - left) / 2;
        // 5 is taskIds[0], so any smaller id lies below the table.
        if (taskId < 5) {
            return false;
        }
        // Ids of 101 and above are rejected, so the last entry is never recorded.
        if (taskId >= QuestPanel.taskIds[right]) {
            return false;
        }
        // Stops once left and right are adjacent. mid always falls strictly between them, so index
        // 0 is never probed. An exact 5 therefore goes through the fallback below, which records 5
        // but returns false.
        while (left + 1 != right) {
            mid = left + (right - left) / 2;
            if (taskId == QuestPanel.taskIds[mid]) {
                // This linear scan keeps each entry at most once. Since only the 33 entries below
                // 101 can be recorded, completedIds (34 slots) never fills past its length.
                for (int index = 0; index < QuestPanel.completedCount; ++index) {
                    if (taskId == QuestPanel.completedIds[index]) {
                        return false;
                    }
                }
                QuestPanel.completedIds[QuestPanel.completedCount++] = taskId;
                System.out.println(new StringBuffer().append("Thêm mô tả nhiệm vụ").append(taskId).toString());
                return true;
            }
            // Narrowing preserves the invariant: right only moves to entries above taskId, and
            // left only to entries below it.
            if (taskId < QuestPanel.taskIds[mid]) {
                right = mid;
                continue;
            }
            if (taskId > QuestPanel.taskIds[mid]) {
                left = mid;
            }
        }
        // Trace for taskId 10. Mids 16 (46), 8 (28) and 4 (12) pull right down to 4. Mids 2 (8)
        // and 3 (9) push left up to 3. The loop then ends and taskIds[3] = 9 is recorded.
        for (int index = 0; index < QuestPanel.completedCount; ++index) {
            if (QuestPanel.taskIds[left] == QuestPanel.completedIds[index]) {
                return false;
            }
        }
        // The preceding entry is recorded even without an exact match, and the method returns
        // false in this case.
        QuestPanel.completedIds[QuestPanel.completedCount++] = QuestPanel.taskIds[left];
        return false;
    }

    public void activate() {
        int key = rpg.extend.game.App.getKeyState();
        boolean allowQuit = rpg.extend.game.App.isRightSoftPressed();
        // If a save is pending, the screen is refreshed and the flag cleared; otherwise the main
        // screen is opened. In both cases, processing continues below.
        if (allowQuit) {
            if (rpg.extend.game.GameScene.getInstance().saveRequested) {
                ScreenManager.refresh();
                rpg.extend.game.GameScene.getInstance().saveRequested = false;
            } else {
                ScreenManager.openMain();
            }
        }

        this.menu.handleAction(key);
        // The selected row index is mapped back through completedIds. A slot past completedCount
        // holds 0, which yields the default text.
        this.hint = this.getTaskDetail(QuestPanel.completedIds[this.menu.getSelected()]);
        rpg.extend.game.App.resetInput();
    }

    // Opened straight from the map: show the selected task's detail at once.
    public void open() {
        this.hint = this.getTaskDetail(QuestPanel.completedIds[this.menu.getSelected()]);
        this.state = 0;
    }

    public void close() {
        // Set to an empty string rather than null, so a later draw still calls the text routine,
        // with empty text.
        this.hint = "";
        this.state = 1;
    }

    /**
     * The bar sits flush with the bottom edge, one pixel in from each side, and is lineHeight + 4
     * tall.
     */
    private void drawProgressBar(Graphics g) {
        g.setColor(16760449);
        g.fillRoundRect(1, rpg.basic.info.GameData.index - this.progressBarHeight, rpg.basic.info.GameData.count - 2, this.progressBarHeight, 5, 5);
        g.setColor(0);
        // The percentage leaves out one recorded entry, matching the last row's empty status, and
        // divides by all 34 taskIds entries using integer division. For example, 10 recorded gives
        // 9*100/34 = 26. The anchor is Graphics.BOTTOM|HCENTER, 2 pixels above the bottom edge.
        g.drawString(new StringBuffer().append("Tỷ lệ hoàn thành nhiệm vụ：").append(Math.max(QuestPanel.completedCount - 1, 0) * 100 / QuestPanel.taskIds.length).append("%").toString(), rpg.basic.info.GameData.count / 2, rpg.basic.info.GameData.index - 2, 32 | 1);
    }

    /**
     * The background is filled to the full listHeight regardless of the height the menu was given.
     * Rows are itemHeight + 8 apart, and the highlight starts 8 pixels below y.
     */
    public void drawList(Graphics g, int x, int y, int width, String[] names, String[] values, int[] priorities, int itemHeight, int selectedIndex) {
        g.setColor(rpg.extend.gameUtils.UiDraw.panelColor);
        g.fillRect(x, y, width, this.listHeight);
        rpg.extend.gameUtils.UiDraw.drawPanelStrip(g, names, x + 1, y - 2, itemHeight, width - 2);
        // The strip is drawn even for an empty list; the highlight, names and status column appear
        // only when the menu has rows.
        if (!this.menu.isEmpty()) {
            // With itemHeight 20 and row 2 selected, the highlight top is at y + 8 + 2*28 = y +
            // 64.
            rpg.extend.gameUtils.UiDraw.drawHighlight(g, x + 6, y + 8 + selectedIndex * (itemHeight + 8), width - 12, itemHeight + 3, true);
            // Anchor 16|4 is Graphics.TOP|LEFT.
            rpg.extend.gameUtils.UiDraw.drawSelectableListSpaced(g, x + 18, y, names, itemHeight, selectedIndex, 16 | 4);
            this.drawTextLines(g, x + 10, y, values, itemHeight, selectedIndex, width, 16 | 4);
        }
    }

    /**
     * Draws every string in lines, not only the visible page, in one column at x + width/2 + 30,
     * with row i at y + i*(itemHeight + 8) + 10. For example, itemHeight 20 puts row 2 at y + 66.
     */
    public void drawTextLines(Graphics g, int x, int y, String[] lines, int itemHeight, int selectedIndex, int width, int anchor) {
        // The clip is reset to the whole screen first, so no clip left by earlier drawing cuts the
        // column.
        g.setClip(0, 0, rpg.basic.info.GameData.count, rpg.basic.info.GameData.index);
        int index = 0;
        while (index < lines.length) {
            rpg.basic.util.DrawUtil.drawOutlinedString(g, lines[index], x + width / 2 + 30, y + index * (itemHeight + 8) + 10, anchor, 0, 16711680);
            ++index;
        }
    }
}
