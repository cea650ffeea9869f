/*
 * Static drawing helpers for a MIDP Graphics context: bordered panels, buttons, list rows, number
 * strings made of digit sprites, segmented gauges, a marquee text line and a loading bar. Most
 * shapes are built from layered fillRect/drawRect calls in the shared colour fields, plus frames
 * from the SpriteSet fields loaded when the class initialises. Higher-level routines such as the
 * character and player cards combine the frame helpers with the gauge helpers, and the gauges in
 * turn use drawSegmentedBar and drawSignedNumber. Several methods reset the clip to the full
 * GameData.count by GameData.index area so that a clip left by an earlier call does not cut them
 * off. The marquee offset and the loading-bar layout are static state shared by every caller.
 */
package rpg.extend.gameUtils;

import javax.microedition.lcdui.Graphics;
import module.ekernel.animation.SpriteAnimation;
import module.ekernel.sptset.midp2image.SpriteSet;
import rpg.basic.info.GameData;
import rpg.basic.util.DrawUtil;
import rpg.extend.game.Effect;

public class UiDraw {
	// Fetched with loadSprite rather than getSprite: it hands back the copy App.loadResources stage 2
	// preloads, and loads it itself should UiDraw be touched before that stage, so no field is null.
	public final static SpriteSet listFont = SpriteSet.loadSprite("/res/spt.bin", 120, 1);// 菜单列表
	public final static SpriteSet  iconFont= SpriteSet.loadSprite("/res/spt.bin", 121, 1);//图标
	public final static SpriteSet frameFont = SpriteSet.loadSprite("/res/spt.bin", 129, 1);
	public final static SpriteSet numberFont = SpriteSet.loadSprite("/res/spt.bin", 132, 1);// 数字
	public final static SpriteSet tinyFont = SpriteSet.loadSprite("/res/spt.bin", 130, 1);
	public static SpriteSet statFont = SpriteSet.loadSprite("/res/spt.bin", 133, 1);
	public static SpriteSet labelFont = SpriteSet.loadSprite("/res/spt.bin", 145, 1);
	public static SpriteSet emblemFont = SpriteSet.loadSprite("/res/spt.bin", 146, 1);
	
	/**
	 * Background fills: entry 0 is used by drawTopPanel and entry 1 by drawBottomPanel.
	 */
	public static int[] fillColors = {0x42ff, 0x160129};
	
	public final static int[] tabIconIds = {
		58, 61 , 56, 57, 59, 60
	};
	
	public final static int[] barIconIds = {
		74, 76, 75, 71, 72, 73
	};
	
	private final static int[] menuIconIds = {
			70, 66, 68
	};
	
	private final static int[] panelIconIds = {
			62, 63, 65
	};
	private final static int[] cornerIconIds = {
		121, 64
	};
	
	private final static int[] sliderIconIds = {
			122, 69
	};
	
	public static int[] pairIconIds = {
		 38, 37
	};
	
	static int counter = 0;

	private static final int[] cornerIds = {
		41, 44, 45, 46
	};

	public static int frameColor = 0xb93b15;
	public static int altColor =  0x782c12;
	public static int panelColor = 0x047aa5;
	public static int accentColor =  0xf9df70;
	public static int shadeColor = 0x19a0b4;
	public static int secondaryColor =  0x747474;  
	public static int tintColor = 0xcc471a;         
	public static int bottomBarColor= 0x25adc0;
	public static int barColor= 0x62d8e9;
	public static int topGradientColor = 0xffa34a;
	public static int bottomGradientColor = 0xde6300;  
	/**
	 * The light screen background drawBackground paints, for strips that carry black text, such as
	 * the pause menu's bottom marquee.
	 */
	public static int bgColor = 0xb8f2ff;

	
	static Effect[] widgets = new Effect[3];

	public static int scrollOffset = 0;

	public static final int[] tabIds = {
		32, 30, 25, 29, 31
	};

	public static final int[] mapIds = {
		16, 18, 20, 15, 17, 19
	};
	
	public static final int[] rankIds = {
		33, 35, 37, 39, 41
	};
	
	public static final int[][] pairIds = {
		{66, 67}, {64, 65}, {58, 59}, {62, 63}, {60, 61}
	};
	
	public static final int[][] cornerPairIds = {
		{6, 8}, {13, 14}
	};
	
	/**
	 * Each row holds one colour per pixel row of a drawSegmentedBar gauge, so it has six entries
	 * to match barPalette. Row 0 is used by drawGaugeTop and drawGaugePlain, row 1 by
	 * drawGaugeSecond and drawGaugeThird, and row 3 by drawConditionalGauge.
	 */
	public static int[][] gradientPalettes = {
		{0xcb2400, 0xffab9f, 0xff5136, 0xd11a00, 0xb90e14, 0xcb2400},
		{0x0c93cd, 0x33cfff, 0x0db4ff, 0x0c93cd, 0x0e4895, 0x0c93cd},
		{0x49a300, 0x59c600, 0x49a300, 0x337200, 0x245000, 0x49a300},
		{0xd9a422, 0xfdf928, 0xad7200, 0xad7200, 0x6e502a, 0xd9a422}
	};
	
	private static int baseScale = 1;

	private static int progressSpan = 10;
	
	public static final int[] skillIconIds = {
		26, 44, 25, 22, 43, 21
	};
	
	
	static int[] cursorIds = {
			109, 111, 110
		};
	
	static int[] cursorAltIds = {
	    106, 107, 108
	};	

	/**
	 * Row 0 holds the normal icon and row 1 the selected icon for each of the five cells in
	 * drawUnitGrid; the length of row 0 sets the cell count.
	 */
	private static int[][] stepIconIds = {
		{00, 02, 04, 9, 11}, {1, 3, 5, 10, 12}
	};

	/**
	 * Indexed by stats[4] in the card methods, so that value must be 0 to 4.
	 */
	private static int[] levelIconIds = {
		33, 35, 37, 39, 41
	};
	
	/**
	 * Entries 0 to 9 are the iconFont frames for the digits 0 to 9, and entry 10 is the glyph
	 * drawLevelNumber places right of the number.
	 */
	public final static int[] digitIds = {
		
		89, 80, 81, 82, 83, 84, 85, 86, 87, 88,
		90
	};
	
	/**
	 * Colours for the unfilled part of each pixel row in drawSegmentedBar; a colorMap longer than
	 * these six entries would index past the end.
	 */
	public static int[] barPalette = {
		0xb5b7bf, 0xb5b7bf, 0x939d9e, 0x939d9e, 0x666a73, 0x666a73
	};
	
	public static int[] tintPalette = {
		0xf8594f,0xf8594f,
		0xce2c22,0xce2c22,
		0xa41711,0xa41711
	};
	
	/**
	 * The progress fields below are filled once by initResources from the class's static
	 * initialiser.
	 */
	private static int selectionIndex = 0;
	
	 private static SpriteSet progressFont;
	
	 private static  int progressWidth;
	 
	 private static  int progressStep;
	 
	 private static  int progressStartX;
	 
	 private static  int progressY;
	
	 private int level = 3;

	 private static Effect progressBar;

	// 加载进度条资源
	static {
		// Runs at class load, after the field initialisers above it, so GameData.count and
		// GameData.index must already hold their final values when UiDraw is first touched; later
		// changes do not move the loading bar.
		initResources();
	}

	public UiDraw() {
		init();
	}
	 
    private void init() {}     
    
	/**
	 * Fills the area with fillColors[0] and tiles frame 5 across it, using count/tileWidth + 1
	 * tiles so a partial tile covers the remainder. Shift binds looser than addition, so the tile
	 * row is at (27 + index - tileHeight) >> 1; for an index of 320 and a tile 40 high that gives
	 * 153. Frames 2 to 4 then run left to right from y, each placed after the widths of the ones
	 * before it.
	 */
	public final static void drawTopPanel(final Graphics g, int y) {
		g.setColor(fillColors[0]);
		g.fillRect(0, 0, GameData.count, GameData.index);
		int tileWidth = statFont.getPartWidth(5);
	    for (int i = 0; i < GameData.count / tileWidth + 1; i++) {
	    	statFont.draw(g, 0 + tileWidth * i, 27 + ((GameData.index - statFont.getPartHeight(5))) >> 1, 5, Graphics.TOP | Graphics.LEFT);
	    }
	    
	    statFont.draw(g, 30, statFont.getPartHeight(0)+ 10, 0, Graphics.TOP | Graphics.LEFT);
		statFont.draw(g, statFont.getPartWidth(0) + 30, statFont.getPartHeight(1) - 10, 1, Graphics.TOP | Graphics.LEFT);
		
        statFont.draw(g, 0, y, 2, Graphics.TOP | Graphics.LEFT);
        statFont.draw(g, statFont.getPartWidth(2), y + 20, 3, Graphics.TOP | Graphics.LEFT);
    	statFont.draw(g, statFont.getPartWidth(2) + statFont.getPartWidth(3), y + 22, 4, Graphics.TOP | Graphics.LEFT);
    
	}
	
	 /**
	  * Same scheme with labelFont: frame 7 is tiled at (index - tileHeight) >> 1, which centres it
	  * vertically. Frames 0 to 5 are laid end to end along y, and frame 6 goes directly under
	  * frame 0.
	  */
	 public static final void drawBottomPanel(final Graphics g, int y) {
			g.setColor(fillColors[1]);
			g.fillRect(0, 0, GameData.count, GameData.index);
			int tileWidth = labelFont.getPartWidth(7);
		    for (int i = 0; i < GameData.count / tileWidth + 1; i++) {
		    	labelFont.draw(g, 0 + tileWidth * i, GameData.index - labelFont.getPartHeight(7) >> 1, 7, Graphics.TOP | Graphics.LEFT);
		    }
		    int x = 0;
	        for (int i = 0; i < 6 ; i ++) {
	        	labelFont.draw(g, x, y, i , Graphics.TOP | Graphics.LEFT);
	        	x+= labelFont.getPartWidth(i);
	        }
	        labelFont.draw(g, 0, labelFont.getPartHeight(0)+ y, 6, Graphics.TOP | Graphics.LEFT);
		}
	
	public static void drawDividerPair(final Graphics g, final int x, final int y, final int w) {
		iconFont.draw(g, x, y, 74, Graphics.TOP | Graphics.LEFT);
		iconFont.draw(g, x + w, y, -2147483574, Graphics.TOP | Graphics.LEFT);
	}  

	public static void drawPanel(final Graphics g, final int x, final int y, final int w, final int h) {
		drawBorderedPanel(g, x, y, w, h);
	}

	/**
	 * Chooses between the two bar styles; both take the same rectangle.
	 */
	public static void drawHighlight(final Graphics g, final int x, final int y, final int w, final int h, final boolean isExpanded) {
		if (isExpanded) {
			drawGradientBar(g, x, y, w, h);
		} else {
			drawRoundedButton(g, x, y, w, h);
		}
	} 

	/**
	 * Splits the height into two bands of (h - 2) / 2. For h = 20 each band is 9 high, starting at
	 * y + 1 and y + 10, so odd or small heights leave a pixel row unpainted.
	 */
	public static void drawGradientBar(final Graphics g, final int x, final int y, final int w, final int h) {
		g.setColor(topGradientColor);
		g.fillRoundRect(x + 1, y + 1, w, (h - 2) / 2, 0, 0);
		g.setColor(bottomGradientColor);
		g.fillRoundRect(x + 1, y + 1 + (h - 2) / 2, w, (h - 2) / 2, 0, 0x6);
	}

	 /**
	  * Builds a three-line border: black at offsets 0 and 2, accent at offset 1. The fill starts
	  * inside at offset 3, and because MIDP drawRect covers w + 1 by h + 1 pixels the outer line
	  * reaches x + w.
	  */
	 public static void drawBorderedPanel(final Graphics g, final int x, final int y, final int w, final int h) {
			g.setColor(panelColor);
			g.fillRect(x + 3, y + 3, w - 5, h - 5);
			g.setColor(0);
			g.drawRect(x, y, w, h);
			g.drawRect(x + 2, y + 2, w - 4, h - 4);
			g.setColor(accentColor);
			g.drawRect(x + 1, y + 1, w - 2, h - 2);
			
	 }

	/**
	 * Pale fill with a frameColor outline and a black line one pixel inside it.
	 */
	public static void drawOutlinedBox(final Graphics g, final int x, final int y, final int w, final int h) {
		g.setColor(0xffffdd);
		g.fillRect(x, y, w, h);
		g.setColor(frameColor);
		g.drawRect(x, y, w, h);
		g.setColor(0);
		g.drawRect(x + 1, y + 1, w - 2, h - 2);
	} 

	/**
	 * The clip is reset first so a clip left by drawScrollingText or another caller does not cut
	 * the panel.
	 */
	public static void drawClippedPanel(final Graphics g, final int x, final int y, final int w, final int h) {
		g.setClip(0, 0, GameData.count, GameData.index);
		drawBorderedPanel(g, x, y, w, h);
	}

	public static void drawClippedFrame(final Graphics g, final int x, final int y, final int w, final int h) {
		g.setClip(0, 0, GameData.count, GameData.index);
		drawBorderedPanel(g, x, y, w, h);
	}

	public static void drawNumberDefault(final Graphics g, final int x, final int y, final int high, final int low) {
		drawSignedNumber(g, x, y, high, low, 45, 55);
	}  

	/**
	 * Digits are drawn right-anchored from x leftward, one slotWidth (digit 0 width + 1) per slot:
	 * first the digits of low, then separatorId, then the digits of high. Signs are dropped first.
	 * Example: high 12, low 345 fill slots 0 to 2 with 5, 4, 3, slot 3 with the separator and
	 * slots 4 to 5 with 2, 1, which reads 12, separator, 345. Every digit frame is digitBase +
	 * digit.
	 */
	public static void drawSignedNumber(final Graphics g, final int x, final int y, int high, int low, final int digitBase, final int separatorId) {
		if (high < 0) {
			high = -high;
		}
		
		if (low < 0) {
			low = -low;
		}
		int slot = 0;
		final int slotWidth = iconFont.getPartWidth(digitBase) + 1;
		
		// A zero value would never enter the loop below, so a single zero glyph is drawn to keep a
		// slot occupied.
		if (low <= 0) {//低位为0
			iconFont.draw(g, x - slotWidth * slot, y, digitBase, Graphics.RIGHT | Graphics.TOP);
			slot += 1;
		}
		while (low > 0) {
			final int digit = low % 10;
			low /= 10;
			iconFont.draw(g, x - slotWidth * slot, y, digitBase + digit, Graphics.RIGHT | Graphics.TOP);
			++slot;
		}
		iconFont.draw(g, x - slotWidth * slot, y, separatorId, Graphics.RIGHT | Graphics.TOP);
		++slot;
		if (high <= 0) {
			iconFont.draw(g, x - slotWidth * slot, y, digitBase, Graphics.RIGHT | Graphics.TOP);
		}
		while (high > 0) {
			final int digit2 = high % 10;
			high /= 10;
			iconFont.draw(g, x - slotWidth * slot, y, digitBase + digit2, Graphics.RIGHT | Graphics.TOP);
			++slot;
		}
	}

	public static void drawNumber(final Graphics g, final int x, final int y, final int value, final int digits) {
		drawNumberWithFont(g, numberFont, x, y, value, digits);
	} 

	public static void drawMiss(final Graphics g, final int x, final int y) {
		numberFont.drawTopLeft(g, x - numberFont.getPartWidth(30), y, 30, 0);
	}  

	/**
	 * The digits parameter is the frame of digit 0: its width sets the slot pitch and digits + n
	 * is the frame for n. Digits go right to left from x; for 307 that means 7 at x, 0 at x -
	 * slotWidth and 3 at x - 2 * slotWidth. Zero or negative values draw only the zero frame.
	 */
	public static void drawNumberWithFont(final Graphics g, final SpriteSet font, final int x, final int y, int value, final int digits) {
		int slot = 0;
		int slotWidth = font.getPartWidth(digits) + 1;
		if (value <= 0) {
			font.draw(g, x - slotWidth * slot, y, digits, Graphics.RIGHT | Graphics.TOP);
			++slot;
		}  
		while (value > 0) {
			final int digit = value % 10;
			value /= 10;
			
			font.draw(g, x - slot * slotWidth, y, digits + digit, Graphics.RIGHT | Graphics.TOP);
			++slot;
		}
	}
	
	/**
	 * Clears both this class's marquee offset and the separate one kept by TextUtils.
	 */
	public static void resetScroll() {
		scrollOffset = 0;
		TextUtils.resetScroll();
	}
	
	/**
	 * Marquee: the text starts at the middle of the box minus scrollOffset and moves left 2 pixels
	 * per call. Once its start is more than its estimated length (length * cjkCharWidth) left of
	 * x, the offset snaps back to 0. scrollOffset is static, so every marquee on screen shares it.
	 * Anchor 0x20 is Graphics.BOTTOM, and the clip spans 20 pixels above y and 10 below.
	 */
	public static void drawScrollingText(final Graphics g, final String text, final int x, final int y, final int width) {
		g.setClip(x, y - 20, width, 30);
		g.setColor(0);
		if (x + width / 2 - scrollOffset < x - text.length() * DrawUtil.cjkCharWidth) {
			scrollOffset = 0;
		}
		else {
			++scrollOffset;
			++scrollOffset;
		}
		g.drawString(text, x + width / 2 - scrollOffset, y, 0x20 | Graphics.LEFT);
		g.setClip(0, 0, GameData.count, GameData.index);
	}

	public static void drawWrappedText(final Graphics g, final String text, final int x, final int y, final int width) {
		TextUtils.drawScrollingText(g, text, x, y - 2, width, 0);
	}  

	public static void drawTextBox(final Graphics g, final String text, final int x, final int y, final int width, final int color) {
		TextUtils.drawScrollingText(g, text, x, y - 2, width, color);
	}

	/**
	 * Only the number of items matters; each row gets a button step - 5 high, which leaves a
	 * 5-pixel gap before the next row.
	 */
	public static void drawPanelList(final Graphics g, final String[] items, final int x, final int y, final int step, final int width) {
		for (int i = 0; i < items.length; ++i) {
			drawRoundedButton(g, x, y + i * step, width, step - 5);
		}
	}  

	/**
	 * Always paints five rows, whatever the caller needs.
	 */
	public static void drawRowGrid(final Graphics g, final int x, final int y, final int rowH, final int width) {
		g.setColor(panelColor);
		for (int i = 0; i < 5; ++i) { 
			g.fillRect(x + 0,   y + i * rowH, width, rowH);
		}
	}  

	/**
	 * The selected row is drawn in accentColor; with RIGHT|TOP anchoring the cursor sprite also
	 * goes three character widths left of x. A selected index outside the array highlights
	 * nothing.
	 */
	public static void drawSelectableList(final Graphics g, final int x, final int y, final String[] items, final int rowH, final int selected, final int align) {
		g.setClip(0, 0, GameData.count, GameData.index);
		for (int i = 0; i < items.length; ++i) {
			if (i == selected) {
				g.setColor(accentColor);
				g.drawString(items[i], x + 10, y + i * rowH  + 8, align);
				if (align == (Graphics.RIGHT | Graphics.TOP)) {
					drawSpriteAt(g, x - DrawUtil.cjkCharWidth * 3, y + i * rowH + DrawUtil.lineHeight / 2, align);
				}
			}
			else {
				g.setColor(0x55D5E7);	
				g.drawString(items[i], x + 10,  y + i * rowH + 8, align);	
			}	
		}
	}
	
	 /**
	  * Rows have a pitch of rowH + 8 and begin 10 pixels down, the same pitch and offset
	  * drawSelectableListSpaced and drawIndexedList use, so text and icons line up with these
	  * buttons when given the same x, y and rowH.
	  */
	 public static void drawPanelStrip(final Graphics g, final String[] items, final int x, final int y, final int rowH, final int width) {
	        for (int i = 0; i < items.length; ++i) {
				drawRoundedButton(g, x + 5, y + i * (rowH + 8) + 10, width - 10, rowH + 3);
			}
	}
	    
	    /**
	     * The cursor is placed 20 pixels into the row here, unlike the half line height used by
	     * drawSelectableList.
	     */
	    public static void drawSelectableListSpaced(final Graphics g, final int x, final int y, final String[] items, final int rowH, final int selected, final int align) {
	        g.setClip(0, 0, GameData.count, GameData.index);
	        for (int i = 0; i < items.length; ++i) {
	            if (i == selected) {
	                g.setColor(accentColor);
	                g.drawString(items[i], x + 10, y + i * (rowH + 8) + 10, align);
	                if (align == (Graphics.RIGHT | Graphics.TOP)) {
	                    drawSpriteAt(g, x - DrawUtil.cjkCharWidth * 3, y + i * (rowH + 8) + 20, align);
	                }
	            }
	            else {
	                g.setColor(0x000000);
	                g.drawString(items[i], x + 10,  y + +i * (rowH + 8) + 10, align);	
	            }	
	        }
	    }

	/**
	 * Each entry of from is a listFont frame id, drawn at the spaced pitch rowH + 8.
	 */
	public static void drawIndexedList(final Graphics g, final int x, final int y, final int rowH, final int[] from) {
		for (int i = 0; i < from.length; ++i) {
			if (i == 49) {
				System.out.println();
			}
			listFont.drawTopLeft(g, x + 6, y + i * (rowH + 8) + 1, from[i], 0);
		}
	}
	
	/**
	 * The selected row is nudged to x + 2, y + 1 while other rows sit at x, y + 2, so the
	 * highlight shifts slightly.
	 */
	public static void drawTextList(final Graphics g, final int x, final int y, final String[] items, final int rowH, final int selected, final int align) {
		g.setClip(0, 0, GameData.count, GameData.index);
		for (int i = 0; i < items.length; ++i) {
			if (i == selected) {
				g.setColor(accentColor);
				g.drawString(items[i], x + 2, y + i * rowH  + 1, align);
				if (align == (Graphics.RIGHT | Graphics.TOP)) {
					drawSpriteAt(g, x - DrawUtil.cjkCharWidth * 3, y + i * rowH + DrawUtil.lineHeight / 2, align);
				}
			}
			else {
				g.setColor(0x2c3e7e);
				g.drawString(items[i], x ,  y + i * rowH + 2, align);	
			}	
		}
	}
	
	/**
	 * enabled is read at i + firstIndex, so firstIndex is the index of the first shown item and enabled
	 * needs at least firstIndex + items.length entries. Items whose entry is false are greyed; a null
	 * array draws every item in the normal colour.
	 */
	public static void drawTextListChecked(final Graphics g, final int x, final int y, final String[] items, final int rowH, final int firstIndex, final int align, final boolean[] enabled) {
		g.setClip(0, 0, GameData.count, GameData.index);
		for (int i = 0; i < items.length; ++i) {
			
			if ( enabled != null && !enabled[i + firstIndex]) {
				g.setColor(0xa89c95);
			}
			else {
				g.setColor(0x2c3e7e);
			}
			g.drawString(items[i], x, y + i * rowH, align);		
		}
	}

	public static void drawNumberList(final Graphics g, final int x, final int y, final int rowH, final int[] from) {
		for (int i = 0; i < from.length; ++i) {
			if (i == 49) {
				System.out.println();
			}
			listFont.drawTopLeft(g, x + 1, y + 1 + rowH * i, from[i], 0);
		}
	}
	
	/**
	 * Frame 77 marks positive entries and 92 marks zero or negative ones, one row each.
	 */
	public static void drawStatusList(final Graphics g, final int x, final int y, final int rowH, final int[] statusArr) {
		g.setClip(0, 0, GameData.count, GameData.index);
		for (int i = 0; i < statusArr.length; ++i) {
			if (statusArr[i] > 0) {
				iconFont.draw(g, x, y + i * rowH, 77, Graphics.TOP | Graphics.LEFT);
			}
			else {
				iconFont.draw(g, x, y + i * rowH, 92, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Cell positions come from GameData.count: cellWidth = (count - 5) / 5 and cells step by
	 * cellWidth - 1. For a count of 240 that is 47 and 46, so cell 2's icon sits at 103. The
	 * selected cell also gets the divider pair 51 wide under it.
	 */
	public static void drawUnitGrid(final Graphics g, final int x, final int y, final int w, final int h, final int selected) {
		final int cellWidth = (GameData.count - 5) / 5;
		for (int cell = 0; cell < stepIconIds[0].length; ++cell) {
			if (cell == selected) {
				drawDividerPair(g, (cellWidth - 1) * cell + 3, y + 10, 51);
				iconFont.draw(g, (cellWidth - 1) * cell + 11, y + 5, stepIconIds[1][cell], Graphics.TOP | Graphics.LEFT);
			}
			else {
				iconFont.draw(g, (cellWidth - 1) * cell + 11, y + 5, stepIconIds[0][cell], Graphics.TOP | Graphics.LEFT);
			}
		}
	}  

	/**
	 * 3-pixel black border with a black bar at y + 29 splitting off a header, then two 20-pixel
	 * bands from y + 32 and y + 52, then corner sprites.
	 */
	public static void drawFramedBox(final Graphics g, final int x, final int y, final int w, final int h) {
		g.setColor(panelColor);
		g.fillRect(x, y, w, h);
		g.setColor(0);
		g.fillRect(x, y, w, 3);
		g.fillRect(x, y + h - 3, w, 3);
		g.fillRect(x, y, 3, h);
		g.fillRect(x + w - 3, y, 3, h);
		g.fillRect(x + 3, y + 29, w - 6, 3);
		g.setColor(accentColor);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
		g.drawLine(x + 2, y + 30, w - 2, y + 30);
		g.setColor(barColor);
		g.fillRect(x + 3, y + 32, w - 6, 20);
		g.setColor(0x93e6f3);
		g.fillRect(x + 3, y + 52, w - 6, 20);
		iconFont.draw(g, x, y - 1, 64, Graphics.TOP | Graphics.LEFT);
		iconFont.draw(g, GameData.count, y - 1, -2147483584, Graphics.TOP | Graphics.LEFT);
		iconFont.draw(g, GameData.count, GameData.index, -1073741760, Graphics.TOP | Graphics.LEFT);
		iconFont.draw(g, 0, GameData.index, 1073741888, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * stats needs at least seven entries: 5 and 6 feed the clamped top gauge, 0 and 2 the left
	 * gauge, 1 and 3 the right gauge, and 4 picks the level icon.
	 */
	public static void drawCharacterCard(final Graphics g, final int x, final int y, final int w, final int h, final String name, final int rank, final int[] stats, final int value) {
		int textY = 5;
		g.setColor(0); 
		g.drawString("Tên", x + 10,  y + textY, 20);
		DrawUtil.drawOutlinedString(g, name, x + 6 + (DrawUtil.cjkCharWidth + 2) * 2, y + textY, 20, 0, 0x71b432);
		g.setColor(0);
		g.drawString( "Cấp", x + 105,  y + textY, 20);
		DrawUtil.drawOutlinedString(g, Integer.toString(rank), x + 110 + (DrawUtil.cjkCharWidth + 2) * 2, y + textY, 20, 0, 0x71b432);
		
		drawConditionalGauge(g, x + 3, y + 22, GameData.count - 7, stats[5], stats[6]);
		
		g.setColor(0xfff5c2);
        g.fillRoundRect(x + 1, y +50, w - 2, h - 1, 1, 1);       	
        g.setColor(0x45b5c6);
        g.drawRoundRect(x, y +49, w - 1, h, 5, 5);
        
		drawGaugeTop(g, x + 15, y + 33, 93, stats[0], stats[2]);
		drawGaugeThird(g, x + 134, y + 33, 93, stats[1], stats[3]);
		
		g.setColor(0);
		iconFont.draw(g, x + w - 50, y + 6, levelIconIds[stats[4] ], 24);
		drawLevelNumber(g, x + w - 7, y + 8, value);
	}

	/**
	 * Draws right to left from x: first the trailing glyph digitIds[10], then each digit, stepping
	 * left by that digit's own width. For 42 the order is trailing glyph, 2, then 4. The last
	 * digit is drawn after the loop so a value of 0 still shows one zero. Anchor 24 is TOP|RIGHT.
	 */
	public static void drawLevelNumber(final Graphics g, final int x, final int y, final int value) {
		int digit = 0;
		iconFont.draw(g, x, y, digitIds[10], 24);
		int num = x - iconFont.getPartWidth(digitIds[10]);
		int i = value;
		while (i / 10 > 0) {
			digit = i % 10;
			iconFont.draw(g, num, y, digitIds[digit], 24);
			num -= iconFont.getPartWidth(digitIds[digit]);
			i /= 10;
		}
		iconFont.draw(g, num, y, digitIds[i % 10], 24);
	}  

	/**
	 * The gauge frame here is drawn inline, the same shapes drawGaugeTop uses, and is then filled
	 * with drawGaugePlain, so no number appears. stats[0] and stats[2] are the fill and total, and
	 * stats[4] selects the level icon.
	 */
	public static void drawInfoCard(final Graphics g, final int x, final int y, final int w, final int h, final String name, final int rank, final int[] stats, final int level) {
		g.setColor(0);
		g.fillRect(x, y, w, 3);
		g.fillRect(x, y + h - 3, w, 3);
		g.fillRect(x, y, 3, h);
		g.fillRect(x + w - 3, y, 3, h);
		g.setColor(accentColor);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
		g.setColor(barColor);
		g.fillRect(x + 3, y + 3, w - 6, 18);
		g.setColor(0x93e6f3);
		g.fillRect(x + 3, y + 20, w - 6, 15);
		iconFont.draw(g, x, y - 1, 64, Graphics.TOP | Graphics.LEFT);
		iconFont.draw(g, GameData.count, y - 1, -2147483584, Graphics.TOP | Graphics.LEFT);
		
		int textY = 3;
		g.setColor(0);
		g.drawString("Tên", x + 12,  y + textY, 20);
		DrawUtil.drawOutlinedString(g, name, x + 25 + (DrawUtil.cjkCharWidth + 2) * 2, y + textY, 20, 0, 0x71b432);
		g.setColor(0);
		g.drawString("Cấp", x + 130,  y + textY, 20);
		DrawUtil.drawOutlinedString(g, Integer.toString(rank), x + 160 + (DrawUtil.cjkCharWidth + 2) * 2, y + textY, 20, 0, 0x71b432);
		
			g.setColor(0x29548b); 
		g.fillRoundRect(x + 10 - 2, y+ 25, 95, 7, 12, 12);
		g.setColor(0x26554a);
		g.fillRoundRect(x + 10 - 4, y + 25 - 3, 101, 13, 12, 12);
		g.setColor(0xb8f2ff);
		g.drawRoundRect(x+ 10 - 3, y + 25 -2, 100, 10, 12, 12);
		iconFont.draw(g, x + 10 + 91, y + 25 - 3, 61, Graphics.TOP | Graphics.LEFT );
		
		drawGaugePlain(g, x + 10, y + 25, 93, stats[0], stats[2]);
		iconFont.draw(g, x + w - 60, y + 20, levelIconIds[stats[4]], 24);	
		drawLevelNumber(g, x + w - 7, y + 22, level);		
	}

	/**
	 * Both icons sit 8 pixels in from the sides and 5 above the bottom edge.
	 */
	public static void drawSoftKeys(final Graphics g, final int leftId, final int rightId) {
		iconFont.draw(g, 8, GameData.index - 5, leftId, Graphics.LEFT | Graphics.BOTTOM);
		iconFont.draw(g, GameData.count - 8, GameData.index - 5, rightId, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * While a screen is busy (an evolution playing) only the right soft key acts, so only rightId
	 * is drawn, in the right corner; leftId is left out.
	 */
	public static void drawBusySoftKeys(final Graphics g, final int leftId, final int rightId) {
		iconFont.draw(g, GameData.count - 8, GameData.index - 5, rightId, Graphics.RIGHT | Graphics.BOTTOM);
	}  

	/**
	 * The cursor frame 72, placed next to selected rows by the list methods.
	 */
	public static final void drawSpriteAt(final Graphics g, final int x, final int y, final int anchor) {
		iconFont.draw(g, x, y, 72, anchor);
	}  

	/**
	 * Main-menu entry 0 to 6 (GameScreen.drawMenu has 7) selects its label icon, centred above the
	 * bottom edge; case 2 instead uses anchor
	 * 0 at a fixed offset, and any other value draws nothing.
	 */
	public static final void drawMainMenu(final Graphics g, final int direction, final boolean isUpperHand, final boolean isUpperLeg) {
		final int level1 = 1 + (isUpperHand ? 1 : 0);
		final int level2 = 1 + (isUpperLeg ? 1 : 0);
		int x = GameData.count / 2; 
		int y = GameData.index - 8;
		switch (direction) {
			case 0: {
				iconFont.draw(g, x, y, 66, Graphics.HCENTER | Graphics.BOTTOM);
				break;
			}
			case 1: {
				iconFont.draw(g, x, y, 67, Graphics.HCENTER | Graphics.BOTTOM);
				break;
				
			}
			case 2: {
				iconFont.draw(g, x -30, y-15, 95, 0);
				break;

			}
			case 3: {
				iconFont.draw(g, x, y, 68, Graphics.HCENTER | Graphics.BOTTOM);
				break;
			
			}
			case 4: {
				iconFont.draw(g, x, y, 24, Graphics.HCENTER | Graphics.BOTTOM);
				break;
				
			}
			case 5: {
				iconFont.draw(g, x, y, 23, Graphics.HCENTER | Graphics.BOTTOM);
				break;
				
			}
			case 6: {
				iconFont.draw(g, x, y, 79, Graphics.HCENTER | Graphics.BOTTOM);
			    break;
			}
	}

	}
	
	/**
	 * index and count are shifted down by one when count > 1, and the thumb is then placed at y +
	 * 10 + index * (h - 19 - thumbHeight) / count. For count 5, h 100 and a thumb 10 high, index 1
	 * gives y + 10 and index 3 gives y + 45. The last index is pinned to y + h - 6 - thumbHeight.
	 * count of 1 keeps the divisor at 1, and count <= 0 draws nothing.
	 */
	public static void drawScrollBar(final Graphics g, final int x, final int y, final int h, final int index, final int count) {
		if (count <= 0) {
			return;
		}
		int x2 = x;
		int y2 = y + 4;
		int w = 8;
		int h2 = h - 8;
		int arcWidth = 12;
		int arcH = 12;
		int slot = index;
		int lastSlot = count;
		if (lastSlot > 1) {
			--slot;
			--lastSlot;
		}

		g.setColor(0x29548b);
		g.fillRoundRect(x2, y2, w, h2, arcWidth, arcH);
		g.setColor(0xb8f2ff);
		g.drawLine(x2, y2 + 2, x2, h + 30);
		g.drawLine(x2 + 8, y2 + 2, x2 + 8, h + 30);
		iconFont.draw(g, x2, y + h, 1073741915, Graphics.TOP | Graphics.LEFT );
		iconFont.draw(g, x2, y, 91, 20);
		if (slot == lastSlot) {
			iconFont.drawTopLeft(g, x2 + 2, y + h - 6 - iconFont.getPartHeight(69), 69, 0);
		}
		else {
			iconFont.drawTopLeft(g, x2 + 2, y + 10 + slot * (h - 19 - iconFont.getPartHeight(69)) / lastSlot, 69, 0);
		}
	}

	 /**
	  * Unlike drawBorderedPanel the fill covers the whole rectangle, and corner sprites are added
	  * at the top.
	  */
	 public static void drawWindowFrame(final Graphics g, final int x, final int y, final int w, final int h) {
			g.setColor(panelColor);
			g.fillRect(x, y, w, h);
			g.setColor(0);
			g.drawRect(x, y, w, h);
			g.drawRect(x + 2, y + 2, w - 4, h - 4);
			g.setColor(accentColor);
			g.drawRect(x + 1, y + 1, w - 2, h - 2);
			g.drawRect(x + 1, y + 1, w - 2, h - 2);
			
			iconFont.draw(g, x + w + 15, y - 1, -2147483584, Graphics.RIGHT | Graphics.TOP);
			iconFont.draw(g, x, y - 1, 64, Graphics.LEFT | Graphics.TOP);	
	 }
	
	
	 /**
	  * Two-tone body: the upper (h - 1) / 2 rows in barColor and the rest in bottomBarColor. For h
	  * = 20 that is 9 rows from y - 1 and 10 from y + 8. Then an accent outline and two black
	  * outlines, one outside it and one inside.
	  */
	 public static void drawRoundedButton(final Graphics g, final int x, final int y, final int w, final int h) {
			g.setColor(barColor);
			g.fillRoundRect(x - 1, y - 1, w + 2, (h - 1) / 2, 0, 0);
			g.setColor(bottomBarColor);
			g.fillRoundRect(x - 1, y - 1 + (h - 1) / 2, w + 2, (h - 1) / 2 + 1, 0, 6);
			g.setColor(accentColor);
			g.drawRoundRect(x - 1, y - 1, w + 2, h, 8, 6);
			g.setColor(0);
			g.drawRoundRect(x - 2, y - 2, w + 4, h + 2, 8, 6);
			g.drawRoundRect(x, y, w, h - 2, 2, 2);
		}

		
		 /**
		  * Paints the whole area with a 3-pixel black border and a header band 28 high. Below the
		  * band is a black bar from row 28 to 30 with an accent line at row 29, and a corner
		  * sprite goes at each corner.
		  */
		 public static void drawBackground(final Graphics g) {
			g.setColor(0xb8f2ff);
			g.fillRect(0, 0, GameData.count, GameData.index);
			g.setColor(0);
			g.fillRect(0, 0, GameData.count, 3);
			g.fillRect(0, GameData.index - 3, GameData.count, 3);
			g.fillRect(0, 0, 3, GameData.index);
			g.fillRect(GameData.count - 3, 0, 3, GameData.index);
			g.setColor(accentColor);
			g.drawRect(1, 1, GameData.count - 3, GameData.index - 3);
			g.setColor(panelColor);
			g.fillRect(3, 0, GameData.count - 6, 28);
			g.setColor(0);
			g.drawLine(0, 0, GameData.count, 0);
			g.setColor(0);
			g.fillRect(3, 28, GameData.count - 6, 3);
			g.setColor(accentColor);
			g.drawLine(3, 29, GameData.count - 3, 29);
			iconFont.draw(g, 0, -1, 64, 20);
			iconFont.draw(g, GameData.count, -1, -2147483584, 20);
			iconFont.draw(g, 0, GameData.index, 1073741888, Graphics.TOP | Graphics.LEFT );
			iconFont.draw(g, GameData.count, GameData.index, -1073741760, Graphics.TOP | Graphics.LEFT);
		}
		
		 /**
		  * The first half of from holds normal frames and the second half the highlighted ones, so
		  * from.length must be even. Column i is centred at x + w/len + 2*w*i/len; with 6 entries
		  * and w = 120 the three centres are x + 20, x + 60 and x + 100.
		  */
		 public static void drawTabs(final Graphics g, final int x, final int w, final int[] from, final int current) {
				for (int i = 0; i < from.length / 2; ++i) {
					if (current == i) {
									iconFont.draw(g, x + w / from.length + w * 2 * i / from.length, 10, from[i + from.length / 2], Graphics.HCENTER | Graphics.TOP);
					}
					else {
							iconFont.draw(g, x + w / from.length + w * 2 * i / from.length, 10, from[i], Graphics.HCENTER | Graphics.TOP);
					}
				}
				
			}
		 
		 /**
		  * rank indexes rankIds and must be 0 to 4. The lower 32 pixels hold the two gauges,
		  * stacked about 15 pixels apart.
		  */
		 public static void drawStatusBars(final Graphics g, final int x, final int y, final int w, final int h, final int stat1, final int rate1, final int stat2, final int rate2, final int rank, final int lvl) {
				g.setColor(0);
				g.fillRect(x - 3, y -3,  w+6, h+6);
				g.setColor(accentColor);
				g.drawRect(x - 2, y -2,  w+3, h+3);	
				g.setColor(0x55D5E7);
				g.fillRect(x, y,   w, h);
				g.setColor(0x000000);
				
				g.drawLine(x , y + h -  33, w + 10, y + h -  33);
				g.drawString("Cấp", x + 40, y -1, 20 );
				g.drawString(""+ lvl, x + 85, y , 20 );
				iconFont.draw(g, x + 10, y + 1, rankIds[rank], Graphics.TOP | Graphics.LEFT);
				
				g.setColor(0xfff5c2);
				g.fillRect(x, y + h -  32, w, 32);
				
				drawGaugeTop(g, x + 4, y + 4 + h - 30, 95, stat1, rate1);
				drawGaugeSecond(g, x + 4, y + 4 + 20 + h - 35, 95, stat2, rate2);	
			}
		 
		 /**
		  * Draws one pixel row per colorMap entry, so the bar is colorMap.length high, and y
		  * advances per row. Each row paints the unfilled part from barPalette, then the filled
		  * part from colorMap. filledWidth = width * index / total, and a total of 0 counts as
		  * full. For width 93, index 30 and total 100, 27 pixels are filled.
		  */
		 public static void drawSegmentedBar(final Graphics g, final int x, int y, final int width, final int index, final int total, final int[] colorMap, final boolean withNumber) {
				 int filledWidth = 0;
				 if (total == 0) {
					 filledWidth = width;
				 }
				 else {
					 filledWidth = width * index / total;	 
				 }
				 g.setColor(0);
				 for (int i = 0; i < colorMap.length; i++) {
					 // The first and last rows stop the unfilled line one pixel short, at x +
					 // width - 1.
					 if (i == 0 || i == colorMap.length - 1) {
						 g.setColor(barPalette[i]);
						 g.drawLine(x + filledWidth, y, x + width - 1, y);
						 if (filledWidth == 0) {
							 g.setColor(barPalette[i]);
						 }
						 else {
							 g.setColor(colorMap[i]);	
						 }
						 if (filledWidth == width) {
							g.drawLine(x, y, x + width, y);		 
						 }
						 else {
							g.drawLine(x, y, x + filledWidth, y);
						 }					 	
					 }
					 else {
						 g.setColor(barPalette[i]);
						 g.drawLine(x + filledWidth, y, x + width, y);
						 if (filledWidth == 0) {
							 g.setColor(barPalette[i]);
						 }
						 else {
							 g.setColor(colorMap[i]);	
						 }
						 g.drawLine(x, y, x + filledWidth, y);
					 }
					 y += 1;
				 }
				 // y has already moved down by the bar height, so y - 8 places the index and total
				 // numbers just above the bar's right end.
				 if (withNumber) {
					 drawNumberDefault(g, x + width - 3, y - 8, index, total);
				 }
				
		 }
		 
		 /**
		  * Layout depends on GameData.count and GameData.index: the bar spans three quarters of
		  * the width, starting about one eighth in, at two thirds of the height. Tiles are placed
		  * half a tile width apart, so adjacent tiles overlap.
		  */
		 private static void initResources() {
			 progressFont = SpriteSet.loadSprite("/res/spt.bin", 148, 1);
			 progressWidth = GameData.count * 3 / 4;
			 progressStep = progressFont.getPartWidth(0) >> 1;
			 progressStartX = 2 + GameData.count / 8;
			 progressY = GameData.index * 2/ 3;			 	
				progressBar = new Effect(0, SpriteAnimation.get(147));
		 }

		/**
		 * Draws value + 1 tiles, where value = progressWidth * percent / (100 * progressStep). For
		 * a count of 240 and a tile 20 wide (step 10), 50 percent gives 180 * 50 / 1000 = 9, so 10
		 * tiles from x = 32. The effect follows the front edge at startX + progressWidth * percent
		 * / 100 - 20, which is 102 in that example.
		 */
		public final static void drawProgressBar(final Graphics g, final int percent) {
			    g.setColor(0);
				g.fillRect(0, 0, GameData.count, GameData.index);
				final int value = progressWidth * percent / (100 * progressStep);
				for (int i = 0; i <= value; i++) {
					progressFont.draw(g, progressStartX + i * progressStep, progressY + 40, 0, Graphics.HCENTER | Graphics.BOTTOM);
				}
				progressBar.draw(g, progressStartX + progressWidth  * percent / 100 - 20, progressY + 20);
		}   

		/**
		 * The shared gauge frame: a dark round track, an outline box and an end icon, then a
		 * segmented bar with index and total shown above it.
		 */
		public static void drawGaugeTop(final Graphics g, final int x, final int y, final int w, final int index, final int total) {
			g.setColor(0x29548b);
			g.fillRoundRect(x - 2, y, 95, 7, 12, 12);
			g.setColor(0x26554a);
			g.fillRoundRect(x - 4, y - 3, 101, 13, 12, 12);
			g.setColor(0xb8f2ff);
			g.drawRoundRect(x - 3, y - 2, 100, 10, 12, 12);
			iconFont.draw(g, x + 91, y - 3, 61, Graphics.TOP | Graphics.LEFT );
			
			drawSegmentedBar(g, x, y, w, index, total, gradientPalettes[0], true);
		}  

		public static void drawGaugePlain(final Graphics g, final int x, final int y, final int w, final int index, final int total) {
			drawSegmentedBar(g, x, y, w, index, total, gradientPalettes[0], false);
		}  

		/**
		 * Clamps index to total so an overfull value draws a full bar instead of overrunning it.
		 */
		public static void drawConditionalGauge(final Graphics g, final int x, final int y, final int w, final int index, final int total) {
			if (index > total) {
				drawSegmentedBar(g, x, y, w, total, total, gradientPalettes[3], false);
			}
			else {
				drawSegmentedBar(g, x, y, w, index, total, gradientPalettes[3], false);	
			}
		}  

		public static void drawGaugeSecond(final Graphics g, final int x, final int y, final int w, final int index, final int total) {
			g.setColor(0x29548b);
			g.fillRoundRect(x - 2, y, 95, 7, 12, 12);
			g.setColor(0x26554a);
			g.fillRoundRect(x - 4, y - 3, 101, 13, 12, 12);
			g.setColor(0xb8f2ff);
			g.drawRoundRect(x - 3, y - 2, 100, 10, 12, 12);
			iconFont.draw(g, x + 91, y - 3, 61, Graphics.TOP | Graphics.LEFT );
		
			drawSegmentedBar(g, x, y, w, index, total, gradientPalettes[1], true);
		}
		
		/**
		 * Same frame as drawGaugeSecond, but the end icon is placed at the left end, x + 3.
		 */
		public static void drawGaugeThird(final Graphics g, final int x, final int y, final int w, final int index, final int total) {
			g.setColor(0x29548b);
			g.fillRoundRect(x - 2, y, 95, 7, 12, 12);
			g.setColor(0x26554a);
			g.fillRoundRect(x - 4, y - 3, 101, 13, 12, 12);
			g.setColor(0xb8f2ff);
			g.drawRoundRect(x - 3, y - 2, 100, 10, 12, 12);
			iconFont.draw(g, x + 3, y - 3, -2147483587, Graphics.TOP | Graphics.LEFT );
			drawSegmentedBar(g, x, y, w, index, total, gradientPalettes[1], true);
		}

    /**
     * id indexes cornerPairIds and must be 0 or 1; isAlt picks the second frame of the pair.
     */
    public final static void drawButton(final Graphics g, final int x, final int y, final int w, final int h, final int id, final boolean isAlt) {
        if (isAlt) {
            iconFont.draw(g, x, y, cornerPairIds[id][1], 20);
        }
        else {
            iconFont.draw(g, x, y, cornerPairIds[id][0], Graphics.TOP | Graphics.LEFT);
        }
    } 

    /**
     * Copies are spaced by the frame's width plus one pixel.
     */
    public final static void drawRepeatedIcon(final Graphics g, final int x, final int y, final int count) {
        for (int i = 0; i < count; i ++) {
    	iconFont.draw(g, x + i * (iconFont.getPartWidth(73) + 1), y, 73, Graphics.TOP | Graphics.LEFT);        
        }
    }
    
    /**
     * Draws a 2-pixel border just outside the rectangle at (left, top) sized width by height, in
     * the given colour. For left 10, top 10 and size 50 by 20 the strips cover 8 to 61 across and 8 to 31
     * down.
     */
    public static void drawBorderRect(final Graphics g, final int color, final int left, final int top, final int width,
			final int height) {
		g.setColor(color);
		g.fillRect(left - 2, top - 2, width + 4, 2);
		g.fillRect(left - 2, top - 2, 2, height + 4);
		g.fillRect(left + width, top - 2, 2, height + 4);
		g.fillRect(left - 2, top + height, width + 4, 2);
	}

}
