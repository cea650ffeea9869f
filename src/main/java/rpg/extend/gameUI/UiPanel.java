/*
 * Contract for a screen panel that can be activated, reset and drawn.
 */
package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

public interface UiPanel {
   void activate();

   void reset();

   void draw(Graphics graphics);
}
