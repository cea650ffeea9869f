/*
 * Abstract base for one layer of a MultiLayerMap. Subclasses load from a stream, draw either a
 * view or a cell-sized area, and answer cell-type queries through the shared map reference.
 */
package module.ekernel.map.mutilayers;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class MapLayer {
	public MapLayer(MultiLayerMap map) {
		this.map = map;
	}

	public abstract void load(DataInputStream input) throws IOException;

	public abstract void draw(Graphics graphics, int left, int top,
							  int right, int bottom, int bufferWidth, int bufferHeight);

	public abstract void drawArea(Graphics graphics, int x, int y, int width, int height, int left, int top, int right, int bottom);

	protected abstract void init();

	public abstract int getCellType(int x, int y);

	public abstract void clear();

	/**
	 * These defaults suit layers without collision data: 0 means nothing was found.
	 */
	protected int findBlockingTile(int x, int y, int left, int right, int top, int bottom) {
		return 0;
	}

	protected int hasSpecialTile(int x, int y, int left, int right, int top, int bottom) {
		return 0;
	}

	protected MultiLayerMap map;
}
