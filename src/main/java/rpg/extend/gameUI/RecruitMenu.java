/*
 * Builds and runs a collection screen over record table 0 of the database. reset sorts every
 * record into one of five groups by its value 1 and fills parallel per-group arrays, showing
 * entries whose PetCenter attribute is -1 as "?" placeholders. A PagedMenu draws the names through
 * the drawList callback and tracks group, page and selection. activate feeds it key input and then
 * loads the selected record's locations and text through loadDetail. draw reads the same arrays by
 * the menu's group and selection, so reset must run before the first draw or activate.
 */
package rpg.extend.gameUI;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.SpriteAnimation;
import module.ekernel.input.KeyState;
import rpg.basic.db.RecordTable;
import rpg.basic.gameUtil.SceneHandler;
import rpg.basic.gameUtil.SceneListener;
import rpg.basic.info.GameData;
import rpg.basic.util.DrawUtil;
import rpg.extend.db.Database;
import rpg.extend.game.App;
import rpg.extend.game.LocationTable;
import rpg.extend.game.PetCenter;
import rpg.extend.gameUtils.DialogBox;
import rpg.extend.gameUtils.SelectionPanel;
import rpg.extend.gameUtils.UiDraw;

public class RecruitMenu implements SceneHandler, UiPanel, SceneListener, RenderCallback {
    
    public KeyState keyState;

    
    private String[][] itemNames;
    
    /**
     * Sprite animation ids per group and list position, from record value 14; -1 marks an
     * undiscovered entry and makes draw skip the detail view.
     */
    private int[][] animIds;
    /**
     * Record value 16 per listed entry, passed as the last argument of drawFrame.
     */
    private int[][] itemAmounts;
    /**
     * Maps a group and list position back to the record id in table 0, which activate hands to
     * loadDetail; -1 for undiscovered entries.
     */
    private int[][] itemIndexes;

    
    /**
     * PetCenter attribute per listed entry, -1 when undiscovered, given to the menu as the amounts
     * that drawList shows with drawStatusList.
     */
    private int[][] itemCounts;
	private PagedMenu listPanel;

	/**
	 * Number of records whose PetCenter attribute is above 0, recomputed by reset.
	 */
	private int rareCount;

	private String[] descLines;
	private String description;
	
    protected DialogBox dialog;
    protected SelectionPanel subPanel;

    
    
	private int listX;
	private int listY;
	private int listWidth;
	private int listHeight;
	private int frameX;
	private int frameY;
	private int frameWidth;
	private int frameHeight;
	private int imageX;
	private int imageY;
	private int separatorY;
	private int infoHeight;
	private int infoWidth;
	private int infoX;
	private int infoY;
	private int margin;
	
    
    public static final int[] tabKeys = new int[]{34, 36, 38, 40, 42, 33, 35, 37, 39, 41};

    /**
     * Only the 16-slot arrays are allocated here; itemNames and itemCounts stay empty until reset
     * sizes them to each group's real count.
     */
    public RecruitMenu() {
    	this.keyState = KeyState.getInstance();
    	this.itemNames = new String[5][];
    	this.animIds = new int[5][16];
    	this.itemAmounts = new int[5][16];
    	this.itemIndexes = new int[5][16];
    	this.itemCounts = new int[5][];
    	this.listPanel = new PagedMenu(this);
    	rareCount = 0;
    	this.initLayout();
    }

    protected void initLayout() {
    	frameX = 10;
    	frameY = 130;
    	frameWidth = 110;
    	frameHeight = 95;
    	imageX = 70;
    	imageY = 108;
    	separatorY = 230;
    	infoHeight = 70;
    	infoWidth = 220;
    	// Centres the info box on GameData.count: with GameData.count 240, infoX = (240 - 220) >>
    	// 1 = 10.
    	infoX = (GameData.count - infoWidth) >> 1;
    	// Centres the box vertically in the space between separatorY and GameData.index.
    	infoY = separatorY + ((GameData.index - separatorY - infoHeight) >> 1);
    	listWidth = 80;
    	// Places the list 30 pixels in from the GameData.count edge, for example 240 - 30 - 80 =
    	// 130.
    	listX = GameData.count - 30 - listWidth;
    	listY = 45;
    	listHeight = 175;
    	margin = 25;
    }
    
	public void draw(Graphics g) {
    	UiDraw.drawBackground(g);
    	g.setColor(9692915);
    	g.fillRect(3, 30, GameData.count - 6, separatorY - 30);
    	g.setColor(UiDraw.barColor);
    	g.drawLine(3, separatorY, GameData.count - 4, separatorY);
    	UiDraw.drawTabs(g, (GameData.count - 170) >> 1, 170, tabKeys, this.listPanel.getGroup());
    	this.listPanel.draw(g);
    	UiDraw.iconFont.draw(g, 23, 40, 62, 20);
    	UiDraw.drawScrollBar(g, listX + listWidth + 10, listY - 5, listHeight - 10, listPanel.getPage(), listPanel.getPageCount());
    	// -1 marks an entry that has not been discovered yet
    	if (!this.listPanel.isEmpty() && animIds[this.listPanel.getGroup()][this.listPanel.getSelected()] != -1) {
    		SpriteAnimation anim = SpriteAnimation.get(animIds[this.listPanel.getGroup()][this.listPanel.getSelected()]);
    		
    		anim.drawFrame(g, imageX, imageY, 0, 2, itemAmounts[this.listPanel.getGroup()][this.listPanel.getSelected()]);
    		
    		drawInfoFrame(g);
    		g.setColor(UiDraw.panelColor);
    		g.fillRoundRect(infoX, infoY - 5, infoWidth, infoHeight + 5, 8, 8);
    		UiDraw.drawTextBox(g, description, infoX + 10, infoY, infoHeight, 0);
    		if (this.dialog != null) {
                this.dialog.render(g);
            }
    		if (this.subPanel != null) {
                this.subPanel.render(g);
            }
    	} else {
    		// With nothing to show, a frame image is drawn so its right edge sits 10 pixels past
    		// imageX and its bottom on imageY.
    		UiDraw.frameFont.draw(g, imageX - UiDraw.frameFont.getPartWidth(0) + 10, imageY - UiDraw.frameFont.getPartHeight(0), 0, 20);
    	}
    }
	
	/**
	 * Draws a black double border with an accent line between, a title bar one text line tall, the
	 * heading, then one descLines entry per row spaced lineHeight + 3 apart; with lineHeight 12
	 * the first location lands at y = 130 + 6 + 15 = 151.
	 */
	private void drawInfoFrame(Graphics g) {
		
		g.setColor(0x000000);
		g.drawRect(frameX, frameY, frameWidth, frameHeight);
		g.drawRect(frameX + 2, frameY + 2, frameWidth - 4, frameHeight - 4);

		g.setColor(UiDraw.accentColor);
		g.drawRect(frameX + 1, frameY + 1, frameWidth - 2, frameHeight - 2);

		g.setColor(UiDraw.barColor);
		g.fillRect(frameX + 3, frameY + 3, frameWidth - 5, DrawUtil.lineHeight + 3);
		g.setColor(0x5785B2);

		g.drawLine(frameX + 3, frameY + DrawUtil.lineHeight + 6,
				frameWidth + 8, frameY + DrawUtil.lineHeight + 6);
		
		g.setColor(0x000000);
        g.drawString("Nơi thu phục", frameX + 5, frameY + 3, 20);
        for (int i = 0; i < descLines.length; ++i) {
        	g.drawString(descLines[i], frameX + 5, frameY + 6 + (3 + DrawUtil.lineHeight) * (i + 1), 20);
        }
		
	}

	public void reset() {
    	rareCount = 0;
    	Hashtable items = Database.getInstance().getTable(0);
    	int currentSize = 16;
    	String[][] cNames = new String[5][];
    	int[][] cAmounts = new int[5][currentSize];
    	
    	cNames[0] = new String[currentSize];
    	cNames[1] = new String[currentSize];
    	cNames[2] = new String[currentSize];
    	cNames[3] = new String[currentSize];
    	cNames[4] = new String[currentSize];
    	
    	int[] counts = new int[5];
    	// Record ids are visited from 0 up to the table size minus one; cat must be 0 to 4 and no
    	// group may collect more than 16 entries.
    	for (int i = 0; i < items.size(); ++i) {
	    	RecordTable item = Database.getInstance().getRecord(0, i);
	    	int cat = item != null ? item.getValue(1) : 0;
    		if (item != null) {
    			
    			// An attribute of -1 means undiscovered; 0 and above means discovered, and above 0
    			// also counts toward rareCount.
    			if(PetCenter.getInstance().getAttr(i) > -1) {
    				
    				if(PetCenter.getInstance().getAttr(i) > 0) {
    					rareCount++;
    				}
    				
    				cNames[cat][counts[cat]] = item.getName(0);
    				itemIndexes[cat][counts[cat]] = i;
    				cAmounts[cat][counts[cat]] = PetCenter.getInstance().getAttr(i);
    				// All four arrays are written at the same position, and only the last write
    				// advances counts[cat].
    				itemAmounts[cat][counts[cat]] = item.getValue(16);
    				animIds[cat][counts[cat]++] = item.getValue(14);
    			} else {
    				// not discovered yet: shown as "?"
    				cNames[cat][counts[cat]] = "?";
    				animIds[cat][counts[cat]] = -1;
    				cAmounts[cat][counts[cat]] = -1;
    				itemIndexes[cat][counts[cat]++] = -1;
    			}
			} else {
				
	            cNames[cat][counts[cat]] = "i?"; // no record: left out of the list (past its count)
    		}
    	}
    	// Copies just counts[i] entries, so each group's arrays match the number of listed rows.
    	for (int i = 0; i < 5; ++i) {
    		
    		this.itemNames[i] = new String[counts[i]];
    		this.itemCounts[i] = new int[counts[i]];
    		System.arraycopy(cNames[i], 0, this.itemNames[i], 0, counts[i]);
    		System.arraycopy(cAmounts[i], 0, this.itemCounts[i], 0, counts[i]);
    	}
    	this.listPanel.setColumnPages(this.itemNames, null, this.itemCounts, listX, listY, listWidth, listHeight);
    	
    	// Loads record 0's details, which need not be the entry listed first.
    	loadDetail(0);
    }

    
	public void activate() {
        // The right soft key leaves for the main screen and skips the list update.
        if (App.isRightSoftPressed()) {
        	ScreenManager.openMain();
        	App.resetInput();
        	return;
        }
        this.listPanel.handleAction(App.getKeyState());
        
        // Details are reloaded on every call from the selected entry's record id; undiscovered
        // entries carry -1 here, and draw shows no details for them.
        this.loadDetail(itemIndexes[this.listPanel.getGroup()][this.listPanel.getSelected()]);
        App.resetInput();
    }
	
	private void loadDetail(int id) {
		RecordTable record = Database.getInstance().getRecord(0, id);
    	if (record == null) {
    		this.description = "";
    		return;
    	}
    	int[] locationIds = record.getValues(17);
    	// Exactly one location with an empty name gives one fixed line instead of a list; ids {3,
    	// 5} give two lines and an empty array gives none.
    	if(locationIds.length != 1 || !"".equals(LocationTable.getLocationName(locationIds[0]))) {
    		descLines = new String[locationIds.length];
    		for (int i = 0; i < locationIds.length; ++i) {
    			descLines[i] = LocationTable.getLocationName(locationIds[i]) + " ";
    		}
    	} else {
    		descLines = new String[1];
    		descLines[0] = "Không thể thu phục";
    	}
    	
    	
        this.description = record.getName(12);
	}
	
	/**
	 * These three callbacks clear their reference so draw stops rendering that dialog or panel.
	 */
	public void onExit() {
		this.dialog = null;
	}

	public void onResult(int result) {
		this.subPanel = null;
	}

	public void onFinish() {
		this.subPanel = null;
	}

	/**
	 * Row renderer called by PagedMenu: fills a panel behind all rows, then, if the menu has
	 * entries, draws names centred in the column (anchor 17 is HCENTER|TOP) and the amounts along
	 * its left edge.
	 */
	public void drawList(Graphics g, int x, int y, int width, String[] names, String[] subtexts, int[] amounts, int rowHeight, int selectedOffset) {
		g.setColor(UiDraw.panelColor);
        g.fillRect(x + 5, y, width, rowHeight * names.length);
        
		if (!listPanel.isEmpty()) {
			
            UiDraw.drawTextList(g, x + width / 2 + 3, y, names, rowHeight, selectedOffset, 17);
            
			UiDraw.drawStatusList(g, x + 5, y, rowHeight, amounts);
			
		}
	}
}
