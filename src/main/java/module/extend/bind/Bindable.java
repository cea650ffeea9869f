/*
 * Receives positions and value arrays from BindingManager and draws itself, identified by its id.
 */
package module.extend.bind;

import javax.microedition.lcdui.Graphics;

public interface Bindable {
	public void setValues(int[] values, int count);
	public void setPosition(int sequenceId, int frameId, int offsetX, int offsetY);
	public int getId();
	public void render(Graphics g, int clipX, int clipY, boolean inBinding);
}
