/*
 * Runs one shared modal panel whose mode field picks a sub-screen: a destination list, a
 * cursor-driven action menu, skill or item lists, an actor wait screen, a volume picker, a titled
 * option dialog, and a press-counting effect. Callers get it from getInstance(listener), configure
 * it with showDialog, showList, openMenu or setItems, then call render(g) every frame. render both
 * paints and polls keys for the current mode. Sub-screens end by calling the inherited
 * finishWithResult with a value or finish without one, and keys are cleared with App.resetInput
 * after being read.
 */
package rpg.extend.gameUtils;

import javax.microedition.lcdui.Graphics;

import rpg.basic.actor.MapActor;
import rpg.basic.db.RecordTable;
import rpg.basic.gameUtil.GameScene;
import rpg.basic.gameUtil.SceneListener;
import rpg.basic.info.GameData;
import rpg.basic.util.DrawUtil;
import rpg.extend.db.Database;
import rpg.extend.game.App;
import rpg.extend.game.BattleScreen;
import rpg.extend.game.Effect;
import rpg.extend.game.MenuCursor;
import rpg.extend.game.PetCenter;
import rpg.extend.gameUI.BagItemList;
import rpg.extend.gameUI.PagedMenu;
import rpg.extend.gameUI.RenderCallback;
import rpg.extend.gameUI.ScreenManager;
import rpg.extend.gameUI.ShopItemList;

public class SelectionPanel extends GameScene implements RenderCallback
{
	// Modes
	private static final int MODE_CONFIRM = 0;
	private static final int MODE_MENU = 1;
	private static final int MODE_SKILLS = 2;
	private static final int MODE_ITEMS = 3;
	private static final int MODE_BRUTE = 5;
	private static final int MODE_VOLUME = 6;
	private static final int MODE_LIST = 7;
	private static final int MODE_BALL = 8;
	
    /**
     * Set by the open methods; a value matching no case makes render do nothing.
     */
    public int mode;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int dlgY;
    private int count;
    private int textX;
    private int textY;
    private int descX;
    private int descY;
    private String[] itemDescs;
    private boolean[] enabledFlags;
	private PagedMenu list;
	private int menuFrames;
	private int menuSpan;
	private int boxH;
	private int frameTick;
    private int boxW;
    /**
     * Must be assigned before MODE_BRUTE is rendered, since drawActor draws through it.
     */
    public static MapActor actor;
    private int volumeOffset;
    private int effectY;
    /**
     * Five points on a circle at 72-degree steps, from DrawUtil's scaled cosine and sine divided
     * by 32.
     */
    private static final int effectOffsets[][] = {{DrawUtil.cosScaled(0)/32, DrawUtil.sinScaled(0)/32}, {DrawUtil.cosScaled(72)/32, DrawUtil.sinScaled(72)/32}, 
    	{DrawUtil.cosScaled(144)/32, DrawUtil.sinScaled(144)/32}, {DrawUtil.cosScaled(216)/32, DrawUtil.sinScaled(216)/32}, {DrawUtil.cosScaled(288)/32, DrawUtil.sinScaled(288)/32}};
    private Effect effect;
    private int effectX;
    private int effectCount;
    private String[] slots;
    private int pressCount;
    private int boxX, boxY;
	private int rowH;
    private int titleY;
    private String title;
    private String[] options;
    private int dlgX;
    private int dlgH;
    /**
     * Current row of the MODE_LIST dialog; it wraps at both ends and is the value reported on
     * confirm.
     */
    public int selectedOption;
    private int zoomStep;
    private int optionsY;
    private int dlgW;
	/**
	 * The one shared panel, created lazily by getInstance.
	 */
	public static SelectionPanel instance;
	private int volume;
	private int volumeStep;
	private int pickX;
	private int pickY;
	private int pickH;
	private int pickW;
	private int effectTimer;
	private int animFrame;
	private int listW;
	private int listH;

    
    /**
     * The panel passes itself as the list's RenderCallback, so the matching drawList below decides
     * how rows look in each mode.
     */
    public SelectionPanel() {
    	this.slots = new String[6];
    	list = new PagedMenu(this);
    	menuFrames = 0;

        initPanel();
    }
   
	public void render(Graphics g) {
		// Each frame draws the active sub-screen, then handles its input.
		switch (mode) {
			case MODE_CONFIRM:
				drawBox(g);
				handleBoxInput();
				break;
			case MODE_MENU:
				drawBlank(g);
				handleMenuKeys();
				break;
			case MODE_SKILLS:
			case MODE_ITEMS:
				drawPanel(g);
				runFrame(g);
				break;
			case MODE_BRUTE:
				drawActor(g);
				updateActorWait();
				break;
			case MODE_VOLUME:
				drawPick(g);
				handleVolume();
				break;
			case MODE_LIST:
				drawDialog(g);
				handleOptionKeys();
				break;
			case MODE_BALL:
				drawEffects(g);
				updateEffects();
				break;
		}
	}
    
    /** Khởi tạo Panel */
    public void initPanel() {
    	panelW = 176;
		panelH = 170;
		// With a 240-wide screen panelX = (240 - 176) / 2 = 32; with a 320 height panelY = (320 -
		// 170) / 4 = 37, a quarter of the free space.
		this.panelX = (GameData.count - panelW) / 2;    	
    	this.panelY = (GameData.index - panelH) / 4;
    	this.textX = this.panelX + 3;
    	this.textY = this.panelY + DrawUtil.lineHeight + 4;
    	this.listW = panelW - 6;
    	this.listH = panelH - DrawUtil.lineHeight * 2 - 4;
    	this.descX = this.textX;
    	// The description line sits 2 pixels above the panel's bottom edge.
    	this.descY = this.panelY + panelH - 2;
    	
    	initPick();
    }
    
    /** Nhập dữ liệu */
    public void setItems(int[] ids, int[] values, boolean[] enabled, int type) {
    	// type must be MODE_SKILLS or MODE_ITEMS for rows to be filled; any other type leaves the
    	// name array full of nulls.
    	this.mode = type;
    	this.enabledFlags = enabled;
        Database db = Database.getInstance();
        String[] names = new String[ids.length];
        String[] itemTexts = new String[ids.length];
        int[] values1 = new int[ids.length];
        itemDescs = new String[ids.length];
        
        if (this.mode == MODE_SKILLS) {
        	for (int i = 0; i < ids.length; i++) {
                // Skills come from table 3: name column 0, column 10 as the right-hand text,
                // column 14 as the row value, name column 6 as the description.
                RecordTable itm = db.getRecord(3, ids[i]);
                names[i] = itm.getName(0);
                itemTexts[i] = String.valueOf(itm.getValue(10));
                values1[i] = itm.getValue(14);
                itemDescs[i] = itm.getName(6);
            }
        } else if (this.mode == MODE_ITEMS) {
        	for (int i = 0; i < ids.length; i++) {
                // Items come from table 2; the right-hand text is "x" plus the count from values,
                // e.g. "x3", and the description is name column 1.
                RecordTable t = db.getRecord(2, ids[i]);
                names[i] = t.getName(0);
                itemTexts[i] = new StringBuffer().append("x").append(values[i]).toString();
                values1[i] = t.getValue(11); 
                itemDescs[i] = t.getName(1);
            }
        }
        // Rows start 3 pixels lower and are 3 pixels shorter to clear the outlined box.
        this.list.setColumns(names, itemTexts, values1, this.textX, this.textY + 3, this.listW, this.listH - 3);

    }
    
    /** Chạy khung hình */
	public void runFrame(Graphics g) {
		if (App.isActionPressed()) { /* Xử lý phím chọn */
			if (this.mode == MODE_SKILLS) {
				// A skill is accepted only if the list is non-empty and its enabledFlags entry is
				// true; otherwise the press is just cleared.
				if (!this.list.isEmpty() && this.enabledFlags[this.list.getSelected()]) {
					this.finishWithResult(this.list.getSelected());
				}	
			} else if (this.mode == MODE_ITEMS) {
				// The list row indexes PetCenter's bufferA. A zero-price item opens the pet panel
				// with that id and sets app state 4 without closing this panel; any other item
				// reports its row.
				if (getPrice(
						PetCenter.getInstance().getBufferA()[list.getSelected()]) == 0) { 
					ScreenManager.openPetPanel(0, 2, 
							PetCenter.getInstance().getBufferA()[list.getSelected()]);
					App.getInstance().setState(4);
				} else {
					this.finishWithResult(this.list.getSelected());
				}	
			}
			App.resetInput();    
			return;
		}
		if (App.isRightSoftPressed()) { 
			this.finish();
			App.resetInput();    
            return;
		}
		
		int keyCode = App.getKeyState();
		// Xử lý điều hướng
		this.list.handleAction(keyCode);
		App.resetInput();
    }
	
	/** Lấy giá cho một item theo ID */
	public int getPrice(int id) {
		Database db = Database.getInstance();
		// Price is column 3 of item table 2.
		return db.getRecord(2, id).getValue(3);
	}
    
    /** Vẽ danh sách */
    public void drawPanel(Graphics g) {
    	UiDraw.drawWindowFrame(g, this.panelX, this.panelY, panelW, panelH);
    	UiDraw.drawOutlinedBox(g, textX, textY - 1, listW, listH - 3);		
    	
    	// Vẽ danh sách với page
    	this.list.draw(g);
    		
    	// Vẽ scrollbar
    	UiDraw.drawScrollBar(g, this.textX + this.listW - 13, this.textY + 2, 
    			this.listH - 10, this.list.getPage(), this.list.getPageCount());
    	
    	drawDescription(g);
    }
    
    public void drawDescription(Graphics g) {
    	// Vẽ mô tả
    	if (this.list.getSelected() < this.itemDescs.length) { 
    		UiDraw.drawScrollingText(g, this.itemDescs[this.list.getSelected()],
    				this.descX, this.descY, this.listW);
    	}
    }
    
    /**
	 * Mở menu nhân vật
	 */
	public void openMenu() {
		// Only mode matters for input; the cursor position itself lives in MenuCursor.index.
		this.mode = MODE_MENU;
		this.menuFrames = 0;
		this.menuSpan = 5;
		this.frameTick = 36;
	}
    
    /**
	 * Xử lý input cho menu nhân vật
	 */
	public void handleMenuKeys() {
		// Xử lý phím select
		if (App.isActionPressed()) {
			// Reports the cursor slot, 0 to 4.
			finishWithResult(MenuCursor.index);
            App.resetInput();
			return;
		}
		// Xử lý phím back
		if (App.isRightSoftPressed()) {
			finish();
            App.resetInput();
            return;
		}

		int keyCode = App.getKeyState();
		
		switch (keyCode) {
			case 1:
			case 4:
				// Key codes 1 and 4 step back, 2 and 8 step forward, wrapping within 0 to 4. When
				// BattleScreen.isOver is set, slots 1 and 4 are skipped: stepping back from 0
				// wraps to 4 and then lands on 3.
				MenuCursor.index--;
				if (MenuCursor.index < 0)
					MenuCursor.index = 4;
				
				if (BattleScreen.isOver) {
					if (MenuCursor.index == 1) MenuCursor.index = 0;
					if (MenuCursor.index == 4) MenuCursor.index = 3;
				}
				
				// Slot 4 is also skipped when BattleScreen.loaded is false.
				if (!BattleScreen.loaded && MenuCursor.index == 4) MenuCursor.index = 3;
				break;

			case 2:
			case 8:
				MenuCursor.index++;
				if (MenuCursor.index > 4)
					MenuCursor.index = 0;
				
				if (BattleScreen.isOver) {
					// Forward from 0 with isOver set goes 1 to 2; from 3 it goes 4 to 0.
					if (MenuCursor.index == 1) MenuCursor.index = 2;
					if (MenuCursor.index == 4) MenuCursor.index = 0;
				}
				
				if (!BattleScreen.loaded && MenuCursor.index == 4) MenuCursor.index = 0;
				
				break;
			
			case 512:
				// Opens the shop and sets app state 4 without finishing this panel.
				ScreenManager.getInstance().openShop(new ShopItemList(), new BagItemList(), 
					1);            
				App.getInstance().setState(4);
				break;
		}
        App.resetInput();
	}
    
    /** Vẽ khoảng trống */
    public void drawBlank(Graphics g)
	{
		return;
	}
    
	//Brute
    /**
	 * Vẽ nhân vật
	 */
	public final void drawActor(Graphics g) {
		// animFrame counts drawn frames; updateActorWait gives up once it exceeds 20.
		this.animFrame++;
		MapActor ball = actor;
		ball.draw(g, 0, 0, 0);
		ball.updatePhysics();
	}

    /**
	 * Cập nhật trạng thái chờ actor
	 */
	public final void updateActorWait() {
		App.getInstance();
		int waitFrames = 5;
		
		if (App.isActionPressed()) {
			// Presses are counted: five presses raise pressCount from 0 to 5, and the sixth
			// finishes with result 0. animFrame is not reset by a press, so all six must fall
			// within the frame limit.
			if (this.pressCount < waitFrames) {
				this.pressCount++;
				App.resetInput();
			} else {
				this.pressCount = this.animFrame = 0;
				this.finishWithResult(0);
				App.resetInput();
			}
			return;
		}
		// The right soft key or the 21st frame closes without a result, and both counters are
		// reset for the next use.
		if (App.isRightSoftPressed() || this.animFrame > 20) {
			this.pressCount = this.animFrame = 0;
			this.finish();
			App.resetInput();
		}
	}
	
	
	//Ball
	/**
	 * Vẽ hiệu ứng
	 */
	private final void drawEffects(Graphics g) {
		if (this.effect == null) {
			return;
		}
		// Draws one copy per counted press at successive pentagon points around effectX, effectY;
		// the count stays below 6 while drawing.
		for (int j = 0; j < this.effectCount; j++) {
			int x = this.effectX - effectOffsets[j][0];
			int y = this.effectY - effectOffsets[j][1];
			this.effect.draw(g, x, y);
		}
	}
	
	/**
	 * Cập nhật hiệu ứng
	 */
	private final void updateEffects() {
		App.getInstance();
		if (App.isActionPressed()) {
			this.effectCount++;
			// The sixth press ends the effect with a fixed result of 5.
			if (this.effectCount >= 6) {
				this.effect = null;
				this.effectCount = this.effectTimer = 0;
				this.finishWithResult(5);
				App.resetInput();
				return;
			} else {
				App.resetInput();
			}
		}		
		// The post-increment compares the old value, so the timeout fires on the 42nd call;
		// effectCount is reported before the counters are reset.
		if (effectTimer++ > 40) {
			this.effect = null;
			this.finishWithResult(this.effectCount);
			this.effectCount = this.effectTimer = 0;
			App.resetInput();
		}
	}
	
	//Menu
	/**
	 * Hiển thị danh sách
	 */
    public final void showList(String[] slots) {
        this.openList(slots, 2);
    }
    /**
	 * Mở box danh sách
	 */
	private final void openList(String[] itemTexts, int flag) {		
    	// Shares MODE_CONFIRM handling: the box is centred and the rows are laid out inside it
    	// with a 15-pixel side margin.
    	this.mode = MODE_CONFIRM;
    	this.count = itemTexts.length;
    	
    	this.initBox();
    	this.resetInput();
    	this.list.setColumns(itemTexts, null, null, this.boxX + 15, this.boxY + 30, this.boxW - 30, this.boxH - 40);
	}
	
	/**
	 * Khởi tạo kích thước box
	 */
	private final void initBox() {
		this.boxW = 176;
		this.boxH = 208;
		this.boxX = (GameData.count - this.boxW) / 2;
		// With a 240 by 320 screen the 176 by 208 box lands at (32, 56).
		this.boxY = (GameData.index - this.boxH) / 2;
	}
	
	/**
	 * Vẽ box
	 */
	private final void drawBox(Graphics g) {
		UiDraw.drawWindowFrame(g, this.boxX, this.boxY, this.boxW , this.boxH);
        UiDraw.drawOutlinedBox(g, this.boxX + 35, this.boxY + 20, this.boxW - 30, this.boxH - 40);
        
		//Vẽ danh sách với page
    	this.list.draw(g);
    	
    	//Vẽ text tiêu đề
    	g.setColor(UiDraw.accentColor);
		g.drawString("Chọn nơi muốn đến", this.boxX + this.boxW / 2, this.boxY + 5, 
				Graphics.TOP | Graphics.HCENTER);
		 
		// Vẽ scrollbar
		UiDraw.drawScrollBar(g, this.boxX + this.boxW - 15, this.boxY + 30, 
				this.boxH - 40, this.list.getPage(), this.list.getPageCount());
	}
	
	/**
	 * Xử lý input cho box
	 */
	private final void handleBoxInput() {
		App.getInstance();
		int keyCode = App.getKeyState();

		if (App.isActionPressed()) {
			// Reports the absolute list row as the chosen destination.
			this.finishWithResult(this.list.getSelected());
			return;
		}
		
		if (App.isRightSoftPressed()) {
			this.finish();
			App.resetInput();
			return;
		}
		this.list.handleAction(keyCode);
		App.resetInput();
	}
	
	/**
	 * Mở dialog
	 */
	public void showDialog(String titleText, String[] optionTexts) {
		// zoomStep 2 makes drawDialog show one shrunken frame before the full panel.
		this.zoomStep = 2;
		this.mode = MODE_LIST;
		this.title = titleText;
		this.options = optionTexts;
		this.rowH = DrawUtil.lineHeight + 2;
		if (this.title != null) {
			// The width is the title length plus two, times cjkCharWidth; for a 13-character title
			// with cjkCharWidth 12, that is 15 * 12 = 180.
			this.dlgW = (titleText.length() + 2) * DrawUtil.cjkCharWidth;
			this.dlgX = (GameData.count - this.dlgW) >> 1;
			// One row per option plus the title row plus lineHeight of padding; with two options
			// and lineHeight 12, rowH = 14 and dlgH = 14 * 3 + 12 = 54.
			this.dlgH = this.rowH * (optionTexts.length + 1) + DrawUtil.lineHeight;
			this.dlgY = (GameData.index - this.dlgH) >> 1;
			this.titleY = this.dlgY + (DrawUtil.lineHeight >> 1);
			this.optionsY = this.titleY + this.rowH;
		} else {
			this.dlgW = 0;
			// Without a title, the widest option sets the width and there is no title row.
			for (int i = 0; i < optionTexts.length; i++) {
				this.dlgW = Math.max(this.dlgW, (optionTexts[i].length() + 2) * DrawUtil.cjkCharWidth);
			}
			this.dlgX = (GameData.count - this.dlgW) >> 1;
			this.dlgH = this.rowH * optionTexts.length + DrawUtil.lineHeight;
			this.dlgY = (GameData.index - this.dlgH) / 2;
			this.optionsY = this.dlgY + (DrawUtil.lineHeight >> 1);
		}
		this.selectedOption = 0;	
	}
	
	/**
	 * Vẽ dialog
	 */
	private void drawDialog(Graphics g) {
		if (this.zoomStep > 1) {
			// At zoomStep 2 the panel is half size and offset by a quarter on each axis, so it
			// stays centred: for dlgW 180 it starts 45 in and is 90 wide.
			UiDraw.drawClippedPanel(g, this.dlgX + this.dlgW * this.zoomStep / 8, 
					this.dlgY + this.dlgH * this.zoomStep / 8, this.dlgW / this.zoomStep, this.dlgH / this.zoomStep);
			this.zoomStep--;
		} else {
			UiDraw.drawClippedPanel(g, this.dlgX, this.dlgY, this.dlgW, this.dlgH);
			if (this.title != null) {
				g.setColor(0xffffff);
				g.drawString(title, GameData.count >> 1, this.titleY, Graphics.TOP | Graphics.HCENTER);
			}
			TextUtils.drawOptionList(g, (GameData.count >> 1), this.optionsY, 
					this.options, this.rowH, this.selectedOption, Graphics.TOP | Graphics.HCENTER);
		}
	}
	

	/**
	 * Xử lý input dialog
	 */
	private void handleOptionKeys() {
		App.getInstance();
		if (App.isActionPressed()) {
			finishWithResult(this.selectedOption);
			App.resetInput();
			return;
		}
		if (App.isRightSoftPressed()) {
			finish();
			App.resetInput();
			return;
		}
		int keyCode = App.getKeyState();
		App.resetInput();
		
		// Only codes 4 and 8 move; with two options, stepping back from 0 gives -1, which wraps to
		// 1.
		switch (keyCode) {
			case 4:
				this.selectedOption--;
				if (this.selectedOption < 0) {
					this.selectedOption = this.options.length - 1;
				}
				break;
			case 8:
				this.selectedOption++;
				if (this.selectedOption > this.options.length - 1) {
					this.selectedOption = 0;
				}
				break;
		}
	}
	
	/**
	 * Lấy instance dùng chung
	 */
	public final static SelectionPanel getInstance(SceneListener scene) {
		// Each call rebinds the listener, so only the latest caller gets the result; mode and list
		// contents persist until that caller reconfigures the panel.
		if (instance == null) {
			instance = new SelectionPanel();
		}
		instance.setListener(scene);
		return instance;
	}
	
	/**
	 * Vẽ danh sách tùy chọn 
	 */
	public void drawList(Graphics g, int x, int y, int width, String[] items, 
			String[] subtexts, int[] values, int rowHeight, int selectedOffset) {
		switch (mode) {
			case MODE_CONFIRM:		
				// Hiển thị dòng chọn
				if (!this.list.isEmpty()) {
					g.setColor(0x65D2BD);
					g.fillRect(x + 2, y + this.list.rowHeight * this.list.getOffset(), 
						width, this.list.rowHeight);
				}	
			
				// Destination labels are centred on the middle of the list width.
				UiDraw.drawSelectableList(g, x + width / 2,
					y, items, rowHeight, this.list.getOffset(), 
					Graphics.TOP | Graphics.HCENTER);				
				break;
			case MODE_SKILLS:
			case MODE_ITEMS:
				// Hiển thị dòng chọn
				if (!this.list.isEmpty()) {
					g.setColor(0x65D2BD);
					// The highlight is narrowed by cjkCharWidth + 3 so it does not cover the
					// scrollbar.
					g.fillRect(x + 2, y + this.list.rowHeight * this.list.getOffset(), 
						width - DrawUtil.cjkCharWidth - 3, this.list.rowHeight);
				}	
				
				// Vẽ cột tên
				UiDraw.drawTextListChecked(g, x + 25, y, items, rowHeight, 
					(this.list.getPage() - 1) * this.list.getPageSize(), 
					Graphics.TOP | Graphics.LEFT, this.enabledFlags);
				// Vẽ cột amount
				UiDraw.drawTextListChecked(g, x + width - DrawUtil.cjkCharWidth - 10, y, subtexts, rowHeight, 
					(this.list.getPage() - 1) * this.list.getPageSize(), 
	    			Graphics.TOP | Graphics.RIGHT, this.enabledFlags);
	    		
				// Vẽ icon vật phẩm (cột 11 của bảng vật phẩm)
				if (this.mode == MODE_ITEMS)
				{
					// Only item mode draws the per-row values, which come from item column 11.
					UiDraw.drawNumberList(g, x + 2, 
						y - 1, rowHeight, values);
				}
					
				break;																										  
		}
	}
    
    /**
	 * Khởi tạo dialog âm lượng
	 */
	private void initPick() {
		this.pickW = 140;
		this.pickH = 40;
		this.pickX = (GameData.count - pickW) / 2;
		this.pickY = (GameData.index - pickH) / 2;
		// A volumeStep of 20 moves the cursor volumeStep / 4 = 5 pixels per step.
		this.volumeStep = 20;
	}
    
    /**
	 * Vẽ dialog âm lượng
	 */
	private void drawPick(Graphics g) {
		// Vẽ khung background
        UiDraw.drawClippedPanel(g, this.pickX, this.pickY, this.pickW, this.pickH);      

        // Vẽ các khung hình của thanh âm lượng
        UiDraw.iconFont.draw(g, this.pickX + this.pickW / 2, this.pickY + this.pickH / 2, 0x79, 
        		Graphics.HCENTER | Graphics.TOP);   
        
        UiDraw.iconFont.draw(g, this.pickX + 5, this.pickY + this.pickH / 2, 0x7A, Graphics.LEFT | Graphics.VCENTER);
        UiDraw.iconFont.draw(g, this.pickX + this.pickW - 5, this.pickY + this.pickH / 2, 0x7B, Graphics.RIGHT | Graphics.VCENTER);
               
        // Vẽ con trỏ âm lượng
        UiDraw.iconFont.draw(g, this.pickX + (this.pickW - UiDraw.iconFont.getPartWidth(0x79)) / 2 + this.volumeOffset, 
        		this.pickY + this.pickH / 2, 0x1B, Graphics.LEFT | Graphics.VCENTER);
	}

	
	/**
	 * Xử lý input âm lượng
	 */
	private void handleVolume() {
		App.getInstance();
		if (App.isRightSoftPressed() || App.isActionPressed()) {
			// Both keys close the picker with result 0; the volume has already been applied.
			this.finishWithResult(0);
			App.resetInput();
			return;
		}
		int keyCode = App.getKeyState();
		App.resetInput();
		
		switch (keyCode) {
			case 1: // Giảm âm lượng
				// Volume moves in steps of 20 within 0 to 80. When a step is clamped, for example
				// 80 + 20 back down to 80, the cursor stays put, but setVolume is still called.
				this.volume -= 20;
				if (this.volume < 0) this.volume = 0;
				else this.volumeOffset -= this.volumeStep / 4;
					
				DrawUtil.setVolume(this.volume);
				break;
			case 2: // Tăng âm lượng
				this.volume += 20;
				if (this.volume > 80) this.volume = 80;
				else this.volumeOffset += this.volumeStep / 4;
				
				DrawUtil.setVolume(this.volume);
				break;
	    }
	}

}
