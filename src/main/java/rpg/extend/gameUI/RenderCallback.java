/*
 * Callback that PagedMenu calls to draw one page of rows and mark the selected offset.
 */
package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

public interface RenderCallback {
   void drawList(Graphics graphics, int left, int top, int width, String[] names, String[] subtexts, int[] values, int rowHeight, int selectedOffset);
}
