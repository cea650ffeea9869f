package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import rpg.basic.info.GameData;
import rpg.basic.util.DrawUtil;

/**
 * Hint box over the bottom of the map (GameScene state 20). The text is cut into rows and the
 * rows into pages; activate reveals the current page one character a frame. getState is 0 while
 * the page is still being revealed, 1 when the last page is shown in full and 2 when another
 * page follows; nextPage turns to that page and starts revealing it.
 */
public class HintPanel {
    private static final int ROWS_PER_PAGE = 3;
    private String[] rows;
    private int page;
    private int shown;
    private int state;

    public HintPanel(String text) {
        this.rows = DrawUtil.splitString(text, (GameData.count - 20) / DrawUtil.cjkCharWidth);
        this.page = 0;
        this.shown = 0;
        this.state = 0;
    }

    public int getState() {
        return this.state;
    }

    // Turns to the next page; called when getState is 2
    public void nextPage() {
        this.page++;
        this.shown = 0;
        this.state = 0;
    }

    public void activate() {
        if (this.state != 0) {
            return;
        }
        int first = this.page * ROWS_PER_PAGE;
        int last = Math.min(first + ROWS_PER_PAGE, this.rows.length);
        int length = 0;
        for (int i = first; i < last; i++) {
            length += this.rows[i].length();
        }
        if (this.shown < length) {
            this.shown++;
            return;
        }
        this.state = last < this.rows.length ? 2 : 1;
    }

    public void draw(Graphics g) {
        int height = DrawUtil.lineHeight * ROWS_PER_PAGE + 10;
        int top = GameData.index - DrawUtil.softKeyHeight - height;
        g.setClip(0, 0, GameData.count, GameData.index);
        g.setColor(0);
        g.fillRect(4, top, GameData.count - 8, height);
        g.setColor(16777215);
        g.drawRect(4, top, GameData.count - 9, height - 1);
        int first = this.page * ROWS_PER_PAGE;
        int last = Math.min(first + ROWS_PER_PAGE, this.rows.length);
        int left = this.shown;
        for (int i = first; i < last && left > 0; i++) {
            String row = this.rows[i];
            if (left < row.length()) {
                row = row.substring(0, left);
            }
            left -= row.length();
            g.drawString(row, 10, top + 5 + (i - first) * DrawUtil.lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }
}
