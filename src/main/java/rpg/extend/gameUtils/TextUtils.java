/*
 * Static helpers for dialogue text, save slots and simple overlays. stripHighlightMarks removes
 * quote marks and fills the shared highlightIndices list, which drawHighlightedText then reads for
 * the same text, so the two must be called in that order. Saving and loading send game data
 * through PetCenter and a RecordStoreHelper. The scrolling functions share one static scrollOffset
 * and scrollTick, which resetScroll rewinds before a new message.
 */
package rpg.extend.gameUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import rpg.basic.actor.MapActor;
import rpg.basic.info.GameData;
import rpg.basic.util.DrawUtil;
import rpg.extend.game.App;
import rpg.extend.game.GameScreen;
import rpg.extend.game.PetCenter;

public class TextUtils {
	/**
	 * Carries over between calls: text that ends inside a highlight starts the next string
	 * highlighted.
	 */
	public static boolean inHighlight = false;
    public static Vector highlightIndices = new Vector();

	/**
	 *  剥离高亮标记 Strip highlight markers from text and update highlightIndices.
	 */
	public static String stripHighlightMarks(String string) {
		// Removes each opening and closing single quotation mark and records, as strings, the
		// positions in the stripped text of the characters between them. For example, "a‘bc’d"
		// becomes "abcd" with indices 1 and 2.
		StringBuffer strippedText = new StringBuffer();
		int removedCount = 0;
		highlightIndices.removeAllElements();
		for (int k = 0; k < string.length(); k++) {
			char curChar = string.charAt(k);
			if ("‘".equals(String.valueOf(curChar))) {
				removedCount++;
				inHighlight = true;
			} else if ("’".equals(String.valueOf(curChar))) {
				removedCount++;
				inHighlight = false;
			} else {
				strippedText.append(curChar);
				if (inHighlight) {
					highlightIndices.addElement(String.valueOf(k - removedCount));
				}

			}
		}
		return strippedText.toString();
	}

	/**
	 * 突出颜色
	 */
	public static final boolean drawHighlightedText(Graphics g, int drawX, int drawY, int charWidth, int lineHeight, String text, int curLen, int maxCharsPerLine, int color, int line) {
		// Converts a page-local index into a stripped-text index, using the same page length as
		// DialogBox.splitText (two rows). On page 1 with 10 characters per row, the offset is 20,
		// so character 3 is checked as index 23.
		int indexOffset = line * maxCharsPerLine * 2;
		g.setClip(0, 0, GameData.count, GameData.index);
		g.setColor(color);
		int length = text.length();
		int drawLen = Math.min(length, curLen);
		int nextX = drawX;
		int nextY = drawY;
		Font font = g.getFont();
		int xLimit = drawX + charWidth * maxCharsPerLine;
		for (int k = 0; k < drawLen; k++) {
			if (highlightIndices.contains(String.valueOf(k + indexOffset))) {
				g.setColor(16550916);
			} else {
				g.setColor(color);
			}
			char ch = text.charAt(k);
			int charWidth2 = font.charWidth(ch);
			if (charWidth2 < 1) {
				charWidth2 = 1;
			}
			// A character wraps only if it would cross the right limit and is not the first on its
			// row, so an over-wide character is still drawn.
			if (nextX > drawX && nextX + charWidth2 > xLimit) {
				nextX = drawX;
				nextY += lineHeight;
			}
			g.drawChar(ch, nextX, nextY, Graphics.LEFT | Graphics.TOP);
			nextX += charWidth2;
		}
		// True once every character of the text has been revealed.
		return drawLen >= length;
	}

	/**
	 * 保存记录; false when the game could not be saved
	 */
	public static final boolean saveGame(int index) {
		// The game state is written into memory first, so the record store is written in one call.
		// Any failure, including the RuntimeException thrown by saveRecord, returns false.
		ByteArrayOutputStream byteStream = null;
		DataOutputStream dataOutputStream = null;
		try {
			byteStream = new ByteArrayOutputStream();
			dataOutputStream = new DataOutputStream(byteStream);
			// write game data
			PetCenter.getInstance().save(dataOutputStream,index);
			
			recordStore.saveRecord(byteStream.toByteArray(),index);
			
			byteStream.close(); // 关闭字节流
			byteStream = null;
			dataOutputStream.close();
			dataOutputStream = null;
		} catch (Exception e) {
			e.printStackTrace();
			// the slot shows a save only if the store holds one
			App.getInstance().getGameScene().refreshSaveSlots();
			return false;
		}
		return true;
	}
	/**
	 * 读取记录
	 */
	public static final boolean loadGame(int index) {
		ByteArrayInputStream input = null;
		DataInputStream dataInput = null;
		try {
			/* 判断该记录是否存在 */
			if (GameScreen.isSaveSlotUsed(index)) {
				// If no record comes back, the null array makes the stream constructor throw, and
				// the catch below returns false.
				byte[] data = recordStore.loadRecord(index);
				input = new ByteArrayInputStream(data);
				dataInput = new DataInputStream(input);
				// read game data
				PetCenter.getInstance().load(dataInput);

				input.close();
				input = null;
				dataInput.close();
				dataInput = null;
			} else {
				resetGameState();
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * 重置游戏状态
	 */
	public static final void resetGameState() {
		PetCenter.getInstance().reset();
		rpg.extend.game.BattleRules.initInfo();
		rpg.extend.game.BattleRules.resetStatus();
		MapActor.debugDraw = false;
	}

	/**
	 * 判断文件是否存在
	 */
	public static final boolean hasSave(int index) {
		// Counting opens the store with creation enabled, so checking a slot creates an empty
		// store for it.
		return recordStore.getRecordCount(index) > 0;
	}

	private static RecordStoreHelper recordStore = new RecordStoreHelper();
        public static  boolean switchFlags[][] = new boolean[2][5];
	public static int slots[] = new int[2];
        public static int amounts[] = new int[2];
	public static int timers[] = new int[2];
        public static int levels[] = new int[2];
	// 纵向滚动偏移量
        private static int scrollOffset = DrawUtil.lineHeight;
	static int scrollTick = 0;

	/**
	 * 绘制文字,返回值为true，文字已经绘制完成
	 * 
	 * @param maxCharsPerLine
	 * @param lineHeight
	 */
	public static final boolean drawWrappedText(Graphics g, String text,
			int drawX, int drawY, int charWidth, int lineHeight,
			int maxCharsPerLine, int color) {
		// reset Clip
		g.setClip(0, 0, GameData.count, GameData.index);
		// 设置颜色
		g.setColor(color);
		int length = text.length();
		int nextX = drawX;
		int nextY = drawY;
		// 换行坐标
		int xLimit = drawX + charWidth * maxCharsPerLine;
		Font rfFont = g.getFont();
		for (int k = 0; k < length; k++) {
			// 设置颜色
			g.setColor(color);

			char ch = text.charAt(k);// 获得char值
			int charWidth2 = rfFont.charWidth(ch);// 获得在字号情况下char宽度
			if (charWidth2 < 1) {// 如果宽度小于1
				charWidth2 = 1;
			}
			if (nextX > drawX && nextX + charWidth2 > xLimit) {
				nextX = drawX;
				nextY += lineHeight; // 换行
			}
			g.drawChar(ch, nextX, nextY, Graphics.LEFT | Graphics.TOP);
			nextX += charWidth2;
		}
		return true;
	}

	/**
	 * 重置滚动条Y坐标偏移量
	 */
	public static void resetScroll(){
		scrollOffset = 0;
	}

	/**
	 * 滚动翻译文字
	 */
    public static void drawScrollingText(Graphics g, String text, int drawX, int drawY,
            int textHeight, int color) {
        int lineHeight = DrawUtil.lineHeight;
        int charWidth = DrawUtil.cjkCharWidth;
        // Rows hold as many CJK characters as fit between a drawX margin on each side.
        String rfScrollString[] = DrawUtil.splitString(text, (GameData.count - (drawX << 1)) / charWidth);
        int scrollingStringLength = rfScrollString.length;
        int maxDisplayableLineCount = textHeight / lineHeight;
        // Text that fits is pinned in place: when textHeight is a whole number of lines, the
        // offset cancels it and row m sits at drawY + m*lineHeight.
        if(scrollingStringLength <= maxDisplayableLineCount){
        	scrollOffset = lineHeight * maxDisplayableLineCount;
        }
        g.setClip(drawX-5, drawY, GameData.count - (drawX<<1) + 10, textHeight);
        for (int m = 0; m < scrollingStringLength; m++) {
        	g.setColor(color);
        	g.drawString(rfScrollString[m], drawX, drawY + textHeight + m * lineHeight - scrollOffset,Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, GameData.count, GameData.index);
        if(scrollingStringLength > maxDisplayableLineCount){
	        // scrollTick only ever holds multiples of 3, so this test always passes and the offset
	        // grows by one pixel per call.
	        if (scrollTick % 3 == 0) {
	        	//每帧滚动一次
	            scrollOffset +=1;
	            scrollTick = 0;
	        }
	        // After the last line has left the top, scrolling starts again from just below the
	        // band.
	        if (scrollOffset > (lineHeight*scrollingStringLength) + textHeight) {
	        	scrollOffset = 1;// 每次从头开始滚动，而不是直接消失
	        }
	        scrollTick += 3;
        }
        
    }
   
    /**
     * Unlike drawScrollingText, this scrolls even short text and does not loop; it reports true
     * once the text has passed. With lineHeight 16, 5 rows and textHeight 100 the limit is 180, so
     * after resetScroll the 181st call returns true.
     */
    public static boolean isScrollingDone(Graphics g, String text, int drawX, int drawY,
            int textHeight, int color) {
        int lineHeight = DrawUtil.lineHeight;
        int charWidth = DrawUtil.cjkCharWidth;
        String rfScrollString[] = DrawUtil.splitString(text, (GameData.count - (drawX << 1)) / charWidth);
        int scrollingStringLength = rfScrollString.length;
        int maxDisplayableLineCount = textHeight / lineHeight;
        g.setClip(drawX-5, drawY, GameData.count - (drawX<<1) + 10, textHeight);
        for (int m = 0; m < scrollingStringLength; m++) {
        	g.setColor(color);
        	g.drawString(rfScrollString[m], drawX, drawY + textHeight + m * lineHeight - scrollOffset,Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, GameData.count, GameData.index);
        if (scrollTick % 3 == 0) {
        	//每帧滚动一次
            scrollOffset +=1;
            scrollTick = 0;
        }
        /*文字滚动展示完后返回true，每调用一次滚动一个像素*/
        if (scrollOffset > (lineHeight*scrollingStringLength) + textHeight) {
            return true;
        }else{
        	scrollTick += 3;
        	return false;
        }
    }
    
	/**
	 * 显示选项
	 */
    public static void drawOptionList(Graphics g, int drawX, int drawY, String[] options,
            int lineSpaceY, int selectedOption, int anchor) {
		// The selected option is drawn outlined in the accent colour; every other option is drawn
		// as plain text.
		for (int i = 0; i < options.length; i++) {
			if (i == selectedOption) {
                DrawUtil.drawOutlinedString(g, options[i], drawX, drawY
						+ i * lineSpaceY, anchor,
						 UiDraw.accentColor,0);
			} else {
				g.setColor(16777215);
				g.drawString(options[i], drawX, drawY + i
						* lineSpaceY, anchor);
			}
		}
	}
	/**
	 * 绘制背景图片
	 */
    public static void drawBackdrop(){
        DrawUtil.setTint(0, 50);
    }
   
	/**
	 * 绘制分割线
	 */
    public static void drawDivider(Graphics g, int posY, int height){
        // Darkens a full-width band and edges it with one line on its top row and one on its
        // bottom row.
        DrawUtil.drawTinted(g,0, posY, GameData.count, height);
        g.setColor(0x86F2CC);
		g.drawLine(0, posY, GameData.count, posY);// 画实线
		
		g.setColor(0x86F2CC);
        g.drawLine(0, posY + height - 1, GameData.count, posY+height-1);// 画实线
}

}
