/*
 * Runs the in-game pause menu as a two-page list: the first page opens the quest, pet, bag and
 * collection screens or returns to play, and the second saves, sets sound, shows help, or leaves
 * to the main menu or exits. reset() must run before draw() or activate(), because it creates the
 * PagedMenu that both read. Each frame activate() polls keys and routes by state and page group to
 * handleSelection or handleConfirm. Yes/no questions go through the shared SelectionPanel, and its
 * answer returns in onResult, matched against the row still selected.
 */
package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import module.ekernel.input.KeyState;
import rpg.basic.gameUtil.SceneHandler;
import rpg.basic.gameUtil.SceneListener;
import rpg.basic.info.GameData;
import rpg.basic.util.DrawUtil;
import rpg.extend.game.App;
import rpg.extend.game.GameScreen;
import rpg.extend.game.LocationTable;
import rpg.extend.game.PetCenter;
import rpg.extend.gameUtils.DialogBox;
import rpg.extend.gameUtils.SelectionPanel;
import rpg.extend.gameUtils.TextUtils;
import rpg.extend.gameUtils.UiDraw;

public class PauseMenu implements RenderCallback, SceneHandler, UiPanel, SceneListener {
	protected PagedMenu menu;
	/**
	 * Game scene captured at construction; it supplies the save slot, the help text page and the
	 * sound option labels.
	 */
	private GameScreen saveManager = App.getInstance().getGameScene();
	protected KeyState input; /* Trạng thái phím */
	protected DialogBox textBox; // Hộp thoại thông báo
	/**
	 * 1 while the menu is shown, 2 while the help page replaces it; 0 before reset(), when
	 * activate does nothing and draw paints only overlays and the footer.
	 */
	private int state;
	public SelectionPanel dialog; // Dialog tùy chỉnh
	/** Các tùy chọn cho menu chọn */
	protected static String[][] menuLabels = {
		{ "Xem nhiệm vụ", "Xem Yêu Thú", "Hành trang nhân vật", "Bộ sưu tập Yêu Thú","Quay lại game" },
		{ "Lưu game", "Cài đặt âm thanh", "Trợ giúp", "Quay về menu chính", "Thoát game" }
		};
	
	/** Các ID icon cho từng nhóm (thường / đang chọn) */ 
	protected static int[] menuIcons = { 31, 29, 32, 30};
	/**
	 * Pixel layout computed once by initLayout; selectedIndex caches the menu row at the start of
	 * each activate() for handleSelection.
	 */
	private int panelX, panelY, panelW, panelH, selectedIndex, textX, textY, menuWidth, menuHeight, scrollOffset, scrollTarget;
	
	public PauseMenu() {
		initLayout();
	}
	/**
	 * Keeps the popup reference so draw() keeps rendering it until onExit clears it.
	 */
	protected void showMessage(String s) {
		textBox = DialogBox.getInstance(this);
		textBox.showPopup(s, 18);
	}
	/** Khởi tạo bố cục giao diện */
	protected void initLayout() {
		this.panelW = 115;
		this.panelH = DrawUtil.lineHeight * 9 + 8;
		// Centres on a fixed 240 by 320 area rather than on GameData sizes: (240 - 115) >> 1 = 62.
		this.panelX = (240 - this.panelW) >> 1;
		// The extra lineHeight reserves room for the footer; with lineHeight 12, panelH = 116 and
		// panelY = (320 - 116 - 12) >> 1 = 96.
		this.panelY = (320 - this.panelH - DrawUtil.lineHeight) >> 1;
		
		this.scrollOffset = this.scrollTarget = 0;
		this.menuWidth = DrawUtil.cjkCharWidth * 5 + 1;
		// The list is five CJK characters wide, centred in the panel, and starts below the
		// 32-pixel header band that draw() paints.
		this.textX = this.panelX + ((this.panelW - this.menuWidth) >> 1);
		this.textY = this.panelY + 32 + 5;
		this.menuHeight = this.panelH - 30;
	}
	
	/** Vẽ giao diện chính */
	public void draw(Graphics g) {
		switch (this.state) {
		// Paints the layered border, the header band with its icons, and the list area, then falls
		// through to the overlays and footer.
		case 1:
			// Vẽ nền
			App.getInstance().getMainScene().renderBackground(g);
			
			// Đặt vùng cắt
			g.setClip(0, 0, GameData.count, GameData.index);
			
			// Vẽ khung chính
			g.fillRect(this.panelX, this.panelY, this.panelW, this.panelH);
			
			// Viền đen
			g.setColor(0x000000);
			g.drawRect(this.panelX - 3, this.panelY - 3, this.panelW + 5, this.panelH + 5);
			g.drawRect(this.panelX - 1, this.panelY - 1, this.panelW + 1, this.panelH + 1);
			// Viền màu borderColor
			g.setColor(UiDraw.accentColor);
			g.drawRect(panelX - 2, panelY - 2, panelW + 3, panelH + 3);
			// Vẽ nội dung chính
			g.setColor(UiDraw.panelColor);
			g.fillRect(this.panelX, this.panelY, this.panelW, this.panelH);
			
			//Vẽ đường phân cách
			g.setColor(UiDraw.accentColor);
			// Three one-pixel lines at 29, 30 and 31 pixels below the top separate the icon header
			// from the list.
			g.fillRect(panelX - 1, panelY + 30, panelW + 2, 1);
				
			// Đường phân cách
			g.setColor(0x000000);
			g.fillRect(this.panelX, this.panelY + 32 - 1, this.panelW, 1);
			g.fillRect(this.panelX, this.panelY + 32 - 3, this.panelW, 1);
			
			// Vẽ nền vùng menu
			g.setColor(0x93E6F0);
			g.fillRect(this.panelX, this.panelY + 32, this.panelW, this.panelH - 32);		

			// Vẽ các mục menu
			this.menu.draw(g);
			
			// Vẽ icons
			drawItems(g, (GameData.count >> 1) - 20, this.panelY + 10);   
			break;
		case 2:
				// In the help state only the help page is painted; the early return skips the
				// dialogs and footer.
				if (this.menu.getSelected() == 2) {
					this.saveManager.drawTextPage(g);
					return;
				}
				break;
		}

		// Vẽ các UI phụ
		if (this.dialog != null)
			this.dialog.render(g);
		if (textBox != null)
			this.textBox.render(g);
		// Vẽ đường phân cách
		g.setColor(0x000000);
		// The footer starts lineHeight + 8 above the bottom: a 3-pixel black bar, an accent line
		// on its middle row, then a background band for the ticker.
		g.fillRect(0, GameData.index - DrawUtil.lineHeight - 8, GameData.count,
				3);
		g.setColor(UiDraw.accentColor);
		g.drawLine(0, GameData.index - DrawUtil.lineHeight - 7, GameData.count,
				GameData.index - DrawUtil.lineHeight - 7);
		g.setColor(UiDraw.bgColor);
		g.fillRect(0, GameData.index - DrawUtil.lineHeight - 5, GameData.count, DrawUtil.lineHeight*2);
		
		// The ticker keeps a 30-pixel margin on each side.
		UiDraw.drawScrollingText(g, "Kim khắc Mộc,Mộc khắc Thổ,Thổ khắc Thủy,Thủy khắc Hỏa,Hỏa khắc Kim", 30, GameData.index - DrawUtil.lineHeight + 15, GameData.count - 30 * 2);

	}
	/**
	 * Vẽ các icon cho các nhóm
	 */
	private final void drawItems(Graphics g, int x, int y) {
		// The two group icons sit 40 pixels apart; the current group uses menuIcons[i + 2] and the
		// other uses menuIcons[i].
		for (int i = 0; i < 2; i++) {
			if (this.menu.getGroup() == i) {
				UiDraw.iconFont.draw(g, x + i * 40 - 10, y, menuIcons[i + 2],
						Graphics.TOP | Graphics.LEFT);
			} else {
				UiDraw.iconFont.draw(g, x + i * 40 - 10, y, menuIcons[i],
						Graphics.TOP | Graphics.LEFT);
			}
		}
		// Vẽ đường kẻ dưới các icon
		UiDraw.drawDividerPair(g, this.panelX + 10, y, this.panelW - 20);
	}
	
	/** Reset trạng thái */
	public void reset() {
		this.state = 1;
		this.input = KeyState.getInstance();
		// A new PagedMenu replaces the one close() cleared; each label array becomes one page,
		// with rows spaced lineHeight + 8 apart.
		this.menu = new PagedMenu(this);
		
		this.menu.setPagedRows(menuLabels, this.textX, this.textY, this.menuWidth,
				this.menuHeight, DrawUtil.lineHeight + 8);
	}
	
	/** Xử lý input */
	public void activate() {
		// The key state is read before any resetInput call clears it.
		int direction = App.getKeyState();
		this.selectedIndex = this.menu.getSelected();

		switch (this.state) {
		case 1:
			if (App.isRightSoftPressed()) {
				App.resetInput();
				close();
				return;
			}
			// Moves the cursor or the page first, then checks the action key.
			this.menu.handleAction(direction);
			if (App.isActionPressed()) {
				// The group is the page shown: 0 for the first label set, 1 for the second.
				switch (this.menu.getGroup()) {
				case 0:
					handleSelection();
					App.resetInput();
					break;
				case 1:
					handleConfirm();
					break;

				default:
					break;
				}
			}
			App.resetInput();
			break;
		case 2:
			// On the help page only the right soft key acts, returning to the menu.
			if (this.menu.getSelected() == 2) {
				if (App.isRightSoftPressed())
					this.state = 1;
				App.resetInput();
				break;
			}
			saveGame();
			break;
		}
	}
	
	/**
	 * Xử lý input lưu game
	 */
	private void saveGame() {
		if (App.isRightSoftPressed())
			this.state = 1;
		if (App.isActionPressed()) {
			// An occupied slot needs confirmation, and the write then happens in onResult under
			// choice 0; an empty slot is saved at once and the outcome shown in a popup.
			if (GameScreen.isSaveSlotUsed(this.saveManager.getSaveSlot())) {
				this.dialog = SelectionPanel.getInstance(this);
				this.dialog.showDialog("Có ghi đè bản lưu không?", LocationTable.yesNoOptions);
			} else {
				showMessage(TextUtils.saveGame(this.saveManager.getSaveSlot()) ? "Đã lưu thành công" : "Lưu không thành công");
			}
		}
		App.resetInput();
	}

	
	/** Đóng menu */
	protected void close() {
		// Once menu is null, reset() must run again before draw or activate.
		this.menu = null;
		ScreenManager.refresh();
	}
	
	/**
	 * Vẽ danh sách tùy chọn 
	 */
	public void drawList(Graphics g, int x, int y, int width, String[] options, 
			String[] subtexts, int[] values, int rowHeight, int selectedOffset) {
		// The highlight sits selectedOffset rows below y and is skipped for an empty menu; the
		// labels are centred on the screen middle, not on x.
		UiDraw.drawPanelList(g, options, x, y, rowHeight, width);
		
		if (!this.menu.isEmpty()) {
			UiDraw.drawHighlight(g, x, y + selectedOffset * rowHeight, width, DrawUtil.lineHeight + 5, true);
		}
		
		UiDraw.drawSelectableList(g, GameData.count >> 1,
				y, options, rowHeight, selectedOffset, Graphics.TOP | Graphics.HCENTER);
	}
	
	/** Xử lý khi chọn mục trong menu chính */
	protected void handleSelection() {
		// Rows follow the first label set: quests, pets, bag, collection, back to game.
		switch (this.selectedIndex) {
			case 0: 
				ScreenManager.show(7);
				break;
			case 1: 
				// With no pets it shows a popup and returns before input.reset().
				if (PetCenter.getInstance().getPetCount() == 0) {
					showMessage("Bạn hiện không có Yêu Thú!");
					return;
				}
				ScreenManager.openPetPanel(1);
				break;
			case 2: 
				ScreenManager.openItemPanel(); 
				break;
			case 3: 
				ScreenManager.show(5);
				break;
			case 4: 
				this.close();
				break;
		}
		this.input.reset();
	}
	
	/** Xử lý xác nhận menu */
	protected void handleConfirm() {
		switch (this.state) {
		case 1: 
				// activate only calls this while in state 1.
				handleSubMenu(); 
				App.resetInput();
				return;
		case 2:
				if (this.menu.getSelected() == 2) {
					if (App.isRightSoftPressed()) this.state = 1;
					App.resetInput();
				} else {
					saveGame();
				}
				break;
		}
		this.input.reset();
	}
	
	
	private void handleSubMenu() {
		switch (this.menu.getSelected()) {
		// The action key has not been reset yet, so saveGame sees it pressed and saves or asks at
		// once.
		case 0: this.saveManager.setModeActive(); saveGame(); break;
		case 1:
			this.dialog = SelectionPanel.getInstance(this);
			this.dialog.showDialog("Bật âm thanh?", this.saveManager.openCloseOptions);
			break;
		case 2: 
			// Switches draw and activate to the help page.
			this.state = 2; 
			this.saveManager.initTextPage();
			break;
		case 3: 
			this.dialog = SelectionPanel.getInstance(this);
			this.dialog.showDialog("Có quay về menu chính không?", 
				LocationTable.yesNoOptions);
			break;
		case 4: 
			this.dialog = SelectionPanel.getInstance(this);
			this.dialog.showDialog("Có thoát game không?", 
				LocationTable.yesNoOptions);
			break;
		}
	}
	
	/**
	 * Clearing the reference stops draw() rendering the popup.
	 */
	public void onExit() {
		this.textBox = null;
	}
	
	/**
	 * Clearing the reference stops draw() rendering the dialog.
	 */
	public void onFinish() {
		this.dialog = null;
	}
	
	public void onResult(int result) {	
		this.dialog = null;
		// All confirmations share this listener, so the row still selected tells which question
		// was answered; result 0 is the first option shown.
		int choice = this.menu.getSelected();
		if (choice == 3) {
			if (result == 0) {
				App.getInstance().showScreen(2);
				DrawUtil.playMusicId(1,-1);
			}
			return;
		}
		
		if (choice == 0) {
			if (result == 0) {
				showMessage(TextUtils.saveGame(this.saveManager.getSaveSlot()) ? "Bản lưu đã được cập nhật" : "Lưu không thành công");
			}
			return;
		}
		
		if (choice == 1) {
			if (result == 0) { // Mở âm thanh
				DrawUtil.setSoundOn(true);
				DrawUtil.resumeMusic();
			} else { // Tắt âm thanh
				DrawUtil.setSoundOn(false);
			}
			return;
		}
		// Exit path: sound off, app state 0, and the game scene set straight to state 35.
		if (choice == 4 && result == 0) {
			if (DrawUtil.isSoundOn()) 
				DrawUtil.setSoundOn(false);

            App.getInstance().setState(0);
            GameScreen cs = App.getInstance().getGameScene();
            App.getInstance().getGameScene();
            cs.setStateDirect(35);
		}
	}
}
