/*
 * Runs a single shared dialogue scene that shows one of four views, picked by state: paged speaker
 * text, a timed or dismissible popup, groups of option lines, or a scrolling message. Each show
 * method sets state, lays out its view and resets input. render then draws the current view and
 * runs its update in the same frame. An update calls release() when its view is finished. Paged
 * text goes through TextUtils.stripHighlightMarks first, and the shared index list it fills is
 * read back by TextUtils.drawHighlightedText while the pages are revealed a few characters per
 * frame.
 */
package rpg.extend.gameUtils;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.SpriteAnimation;
import rpg.basic.gameUtil.BaseScene;
import rpg.basic.gameUtil.SceneHandler;
import rpg.basic.info.GameData;
import rpg.basic.util.DrawUtil;
import rpg.extend.game.App;
import rpg.extend.game.Effect;

public class DialogBox extends BaseScene{
	
	/**
	 * Selects the view in render: 0 paged text, 1 popup, 2 option groups, 4 scrolling message; any
	 * other value draws nothing.
	 */
	public int state;
        public static DialogBox instance;
	
	private int animId;
	private String speakerName;
        private int animStyle;
	private int mode;
        private String[] lines;
	private SpriteAnimation animation;
	/**
	 * Number of pages filled in lines by splitText; it is at least 1 even for empty text.
	 */
	private int lineCount;
        private int lineIndex;
        /**
         * Characters of the current page revealed so far; it grows by 2 every frame and jumps by
         * 10 more on key 16.
         */
        private int charCount;
        /**
         * Set by drawText to whether the whole current page is revealed; updateText reads it in
         * the same frame to decide whether key 16 turns the page.
         */
        private boolean lineDone;
	private int boxX;
	private int boxY;
        private int boxWidth;
        private int boxHeight;
        private int charsPerLine;
        private int textX;
        private int textY;
        private int lineSpacing;
	private int panelX;
	private int panelY;
        private int panelWidth;
        private int panelHeight;
	private int popupTextY;
	private int popupHeight;
	private int popupY;
	private int popupX;
	private int popupTextX;
        private int popupWidth;
        private int popupLineCount;
        private int popupCharsPerLine;
        private int popupTimer;
	private int popupDuration = 0;
	private boolean popupForever = false;
	private String messageText;
	private boolean messageDone;
    private int optionX;
    private int optionY;
    private int optionLineHeight;
    private int[] optionCounts;
    private String[][] options;
    /**
     * Index of the option group being shown, not a selected line; each key press moves to the next
     * group.
     */
    private int optionIndex;
	private Effect portrait;
	private String popupText;
	private boolean autoAdvance;
        private int frameIndex;
	
	
	/**
	 * The page buffer has room for 100 pages. computeBoxLayout is private and runs only from here,
	 * so the box geometry is fixed from GameData when the singleton is first built.
	 */
	private DialogBox() {
                lines = new String[100];
		setup();
	}
	private final void setup() {
		computeBoxLayout();
	}
	public final void render(Graphics g) {
		// Each view is drawn before it is updated, so flags such as lineDone and messageDone come
		// from the frame just drawn.
		switch (state) {
		case 0:
			drawModeText(g);
			updateText();
			break;
		case 1:
			drawPopup(g);
			updatePopup();
			break;
		case 2:
			drawOptions(g);
			updateOptions();
			break;
		case 4:
			drawMessage(g);
			updateMessage();
			break;
		default:
                    System.out.print("");
                    break;
		}
	}
        /**
         * Builds the singleton on first use and rebinds its scene handler on every call, so the
         * latest caller receives release().
         */
        public static final DialogBox getInstance(SceneHandler switcher) {
		if (instance == null) {
			instance = new DialogBox();
		}
		instance.setHandler(switcher);
		return instance;
	}

	/**
	 * Key order: mode and speakerName must be set before computePanelLayout, which reads both, and
	 * splitText must fill the pages before resetLines moves to page 0.
	 */
	public final void show(int animId, String speaker,String content, int animIdx, int dialogMode) {
		state = 0;
		mode = dialogMode;
		
		this.animId = animId;
		// A null speaker fails here with a NullPointerException, before any state other than state
		// and mode has changed.
		this.speakerName = speaker.trim();
		animStyle = animIdx;

		// An animId of -1 clears the animation, and drawPanel then skips drawing it.
		if (animId != -1) {
			animation = SpriteAnimation.get(animId);
		} else {
			animation = null;
		}

		// The portrait effect is created only once and then reused by later dialogues.
		if (portrait == null) {
			portrait = new Effect(0, SpriteAnimation.get(108));
		}
		computePanelLayout();
		splitText(content);
		resetLines();
		resetInput();
		setAutoAdvance(false);
	}

        /**
         * The name panel is one character wider than the speaker name, plus textX. Mode 2 puts it
         * 2 pixels from the left edge; every other mode aligns it 2 pixels in from the box's right
         * edge. It sits directly on top of the box.
         */
        public final void computePanelLayout() {
		panelWidth = textX + DrawUtil.cjkCharWidth * (1 + speakerName.length());
		panelHeight = DrawUtil.lineHeight+4;
		if (mode == 2) {
			panelX = 2;
		} else {
			panelX = boxWidth - panelWidth-2;
		}
		panelY = boxY - panelHeight;
	}

        private final void splitText(String text) {
            String dialog = TextUtils.stripHighlightMarks(text);

            lineCount = 0;
            int length = dialog.length();
            int end;
            int start = 0;
            // A page holds lineSpacing (2) display rows of charsPerLine characters. For example,
            // with charsPerLine 10 the page length is 20, so a 45-character text gives pages 0–20,
            // 20–40 and 40–45, and lineCount is 3.
            int lineLength = charsPerLine * lineSpacing;
            // A do-while is used so that empty text still gives one empty page.
            do {
                end = Math.min(start + lineLength, length);
                lines[lineCount++] = dialog.substring(start, end);
                start = end;
            } while (start < length);
	}

        private final void resetLines() {
		lineIndex = -1;
		nextLine();
	}
	/**
	 * Moves to the next page, hides all of its characters, and marks it as not yet complete.
	 */
	private final void nextLine() {
		lineIndex++;
		charCount = 0;
		lineDone = false;
	}
	public final void setAutoAdvance(boolean mode) {
		autoAdvance = mode;
	}
	/**
	 * True while a page after the current one exists; drawText uses it for the page-turn icon and
	 * updateText uses it to choose between turning the page and releasing.
	 */
	private final boolean hasMoreLines() {
		return lineIndex < lineCount - 1;
	}
	
	/**
	 * The box spans the full GameData.count width and sits on the bottom edge of GameData.index.
	 * Its height is two text rows plus 12 pixels of padding top and bottom plus 4; with lineHeight
	 * 16 that is 32 + 24 + 4 = 60.
	 */
	private final void computeBoxLayout() {
		int textXPadding = 13;
        int boxYPadding = 12;
		boxHeight = DrawUtil.lineHeight*2 +boxYPadding*2+4;
		boxX = 0;
		boxY = GameData.index-boxHeight;
		boxWidth = GameData.count;
		lineSpacing = 2;
		textY = boxY + boxYPadding;
		textX = boxX + textXPadding;
        // Characters per row use the CJK character width and leave 13 pixels of padding on each
        // side.
        charsPerLine = (boxWidth - textXPadding * 2) / DrawUtil.cjkCharWidth;
	}
        private final void drawModeText(Graphics g) {
		drawPanel(g);
		drawBox(g);
		drawText(g);
	}
	private final void drawBox(Graphics g) {
		UiDraw.drawClippedFrame(g, boxX, boxY, boxWidth,
				boxHeight);
	}

    /**
     * frameIndex is one field shared by every animation drawn here and is never reset in show. It
     * steps through 0..partCount-1 and wraps, so the animation loops.
     */
    public final void drawAnimation(Graphics g,SpriteAnimation anim,int x, int y, int transFlag) {
        short partCount=anim.getPartCount(animStyle);
        //播放到最后一帧后从头循环
        if(frameIndex<partCount-1)
            frameIndex++;
        else
            frameIndex=0;
        anim.drawFrame(g, x, y+2, transFlag, frameIndex, 0);
    }

        private final void drawPanel(Graphics g) {
        g.setClip(0, 0, GameData.count, GameData.index);
        // Checking animId also keeps the null animation that show sets for -1 from being drawn.
        if (animId != -1) {
        	switch(mode)
        	{
        	case 2:
                    // In mode 2 the animation is drawn from the right screen edge with the top bit
                    // added to animStyle; mode 4 draws it near the left, and other modes draw no
                    // animation.
                    drawAnimation(g,animation, GameData.count + animation.boundX, boxY - 50,
                            animStyle|0x80000000);
        		break;
        	case 4:
                    drawAnimation(g,animation, animation.boundY - 8,
                            boxY - 50,animStyle);
        		break;
        	default:
                    break;
        	}
        }
        UiDraw.drawPanel(g, panelX, panelY, panelWidth,
                panelHeight);
        DrawUtil.drawOutlinedString(g, speakerName, panelX + panelWidth / 2, panelY + 2, 1
        				| Graphics.TOP, 0,
        		UiDraw.accentColor-2000);
	}
        private final void drawText(Graphics g) {
		int tempX = textX;
		// 通过模式画文字
		switch (mode){
		// Only modes 2 and 4 draw text. In any other mode lineDone stays false after nextLine, so
		// key 16 never turns the page.
		case 2:
			lineDone = TextUtils.drawHighlightedText(g,
					tempX, textY, DrawUtil.cjkCharWidth, DrawUtil.lineHeight,
                    lines[lineIndex], charCount, charsPerLine,
					16777215, lineIndex);
			break;
		case 4:
			lineDone = TextUtils.drawHighlightedText(g,
					tempX, textY, DrawUtil.cjkCharWidth, DrawUtil.lineHeight,
                    lines[lineIndex], charCount, charsPerLine,
					16777215, lineIndex);
			break;
		default:
                    break;
		}
		// 还有下一页时画翻页提示
		if (hasMoreLines()) {
			UiDraw.iconFont.draw(g, boxX + (boxWidth >> 1), boxY + boxHeight - 2, 1073741915, 20);
		}
	}
	/**
	 * The reveal grows even under autoAdvance; in that mode input is left unread and this method
	 * never turns the page or releases.
	 */
	private final void updateText() {
		charCount += 2;
		if (autoAdvance) {
			return;
		}
		int key = App.getKeyState();
		// Input is cleared right after it is read, so one press acts only once.
		App.resetInput();
		switch (key) {
		case 16:
			charCount+=10;
			// A key press on a page still being revealed only speeds up the reveal; a second press
			// after the page is complete turns the page or releases.
			if (lineDone) {
				if (hasMoreLines()) {
					nextLine();
				} else {
					release();
				}
			}
			break;
		}
	}
	/**
	 * The popup is three quarters of the screen width and centred. Its rows leave one character
	 * width of margin on each side, and it has one lineHeight of padding above and below the text.
	 */
	private final void computePopupLayout() {
		int popupTextPadding = DrawUtil.lineHeight;
		popupWidth = GameData.count*3/4;
		popupCharsPerLine = (popupWidth - DrawUtil.cjkCharWidth * 2)
				/ DrawUtil.cjkCharWidth;
		// Rows needed are length / charsPerLine + 1; for example 25 characters at 10 per row gives
		// 3 rows.
		popupLineCount = popupText.length() / popupCharsPerLine + 1;
		popupHeight = DrawUtil.lineHeight
				* popupLineCount + popupTextPadding * 2;
		popupX = (GameData.count - popupWidth) / 2;
		popupY = (GameData.index - popupHeight) / 2;
		// A single row is centred. With 10 characters per row, 4 characters and width 12, the text
		// starts at popupX + 6*12/2 + 12 = popupX + 48.
		if (popupLineCount == 1) {
			popupTextX = popupX
					+ (popupCharsPerLine - popupText
							.length())
					* DrawUtil.cjkCharWidth / 2
					+ DrawUtil.cjkCharWidth;
		} else {
			popupTextX = popupX + DrawUtil.cjkCharWidth;
		}
		popupTextY = popupY + popupTextPadding;
	}
	/**
	 * popupTimer 2 gives one frame of opening animation. A duration of zero or less keeps the
	 * popup until key 16 is pressed.
	 */
	public final void showPopup(String text, int duration) {
		popupTimer = 2;
		this.popupDuration = duration;
		if (duration <= 0) {
			popupForever = true;
		} else {
			popupForever = false;
		}
		state = 1;
		popupText = text;
		computePopupLayout();
		resetInput();
	}
	private final void drawPopup(Graphics g) {
		// At timer 2 the panel is drawn at half size, offset by a quarter of its width and height,
		// which centres it inside the final area. The next frame draws it full size with its text.
		if (popupTimer > 1) {
            UiDraw.drawClippedPanel(g, popupX+ popupWidth * popupTimer  / 8,
                    popupY+popupHeight * popupTimer / 8,
					popupWidth / popupTimer, popupHeight / popupTimer);
			popupTimer--;
		} else {
			UiDraw.drawClippedPanel(g, popupX, popupY, popupWidth,
					popupHeight);
			TextUtils.drawWrappedText(g, popupText, popupTextX,
					popupTextY, DrawUtil.cjkCharWidth, DrawUtil.lineHeight,
					popupCharsPerLine, UiDraw.accentColor);
		}
	}
	/**
	 * This uses the scene's resetInput, not App.resetInput as the text view does.
	 */
	private final void updatePopup() {
		int key = App.getKeyState();

		resetInput();
		if (popupForever) {
			if (key == 16) {
				release();
			}
		} else {
			// A timed popup closes once the counter drops below zero, so duration 3 takes 4
			// updates: 2, 1, 0, then -1 releases.
			popupDuration--;
			if(popupDuration < 0){
                            popupDuration = 0;
                            release();
			}

		}
	}



	/**
	 * The scroll offset is reset here because TextUtils keeps it in static state shared with other
	 * scrolling text.
	 */
	public void showMessage(String text) {
		state = 4;
		messageText = text;
		messageDone = false;
		TextUtils.resetScroll();
	}

	private void drawMessage(Graphics g) {
		// The message scrolls in a 100-pixel-high band at x 50, y 100; it is done once its last
		// line has passed the top.
		messageDone = TextUtils.isScrollingDone(g, messageText, 50, 100, 100, 16777215);
	}

	private void updateMessage() {
		if (messageDone) {
			release();
		}
	}



	/**
	 * 显示选项
	 * 
	 * @param options
	 *            选项
	 */
	public void showOptions(String[] options, int optionCount) {
		// Wraps a single option list as a group of one.
		showOptionGroups(new String[][] { options }, new int[] { optionCount });
	}
	/**
	 * 显示选项
	 * 
	 * @param optionGroups
	 *            选项组
	 */
	public void showOptionGroups(String[][] optionGroups, int[] optionCounts) {
		state = 2;
		this.optionCounts = optionCounts;
        // Lines are centred horizontally. The top row is derived from the screen width,
        // GameData.count, not the height.
        optionX = GameData.count >>1;
		optionY = GameData.count /3 + 20;
		optionLineHeight = DrawUtil.lineHeight;
		options = optionGroups;

		// Sets a backdrop tint once, when the options open; it is not set again each frame.
		TextUtils.drawBackdrop();

		optionIndex = 0;
	}

	private void drawOptions(Graphics g) {

		// Only the current group is drawn, on a divider band 20 pixels taller than its rows.
		TextUtils.drawDivider(g, optionY - 5, optionCounts[optionIndex]  * DrawUtil.lineHeight + 20);
		for (int i = 0; i < optionCounts[optionIndex]; i++) {

				DrawUtil.drawOutlinedString(g, options[optionIndex][i], optionX, 
						optionY + i * optionLineHeight,
						Graphics.TOP | Graphics.HCENTER, 0, 16777215);
		}

	}

	/**
	 * Any non-zero key moves to the next group only if that group exists and has a positive count;
	 * otherwise the options are cleared and the scene is released. With counts {3, 0}, the first
	 * press releases.
	 */
	private void updateOptions() {
		if (App.getKeyState() != 0) {
            if (optionIndex < (options.length - 1)
					&& optionCounts[optionIndex+ 1] > 0) {
				optionIndex++;
			} else {
				options = null;
				release();
			}
		}
		App.resetInput();
	}
}
