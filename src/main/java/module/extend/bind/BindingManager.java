/*
 * Each call renders every bindable, then updates it from the table entry for the context's current
 * row and column. New positions and values therefore take effect at the next render. Returns
 * whether the context reports it is finished.
 */
package module.extend.bind;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class BindingManager {

	private BindTable table;
	private BindContext context;
	private Vector bindables;
	private int[] buffer;

	public boolean renderAll(Graphics g, int clipX, int clipY) {
		for (Enumeration e = bindables.elements(); e.hasMoreElements();) {
			Bindable bindable = (Bindable) e.nextElement();
			int bindableId = bindable.getId();
			int[] data = table.lookup(context.getRow(), context.getColumn(), bindableId);
			// No entry, or a negative first value, means no update for this bindable on this call.
			if ((data == null) || (data[0] < 0)) {
				bindable.render(g, clipX, clipY, true);
			} else {
				bindable.render(g, clipX, clipY, true);
				try {
					// The entry layout is [0] sequence id, [1] and [2] x and y offsets scaled by
					// 1024 through the shift, and [3] frame id. For example, data[1] of 3 adds
					// 3072 to the context's x offset.
					bindable.setPosition(data[0], data[3], context.getOffsetX() + (data[1] << 10), context.getOffsetY() + (data[2] << 10));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// A positive [4] means [5] values follow from index 6. They are copied into the
				// shared buffer, which must hold at least that many.
				if (data[4] > 0) {
					int count = data[5];
					System.arraycopy(data, 6, buffer, 0, count);
					bindable.setValues(buffer, count);
				}
			}
		}
		
		return context.isFinished();
	}

}
