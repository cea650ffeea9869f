/*
 * Loads sprite sheets into a static cache indexed by sprite id and draws their parts. loadSprite
 * reads part rectangles from a data stream, then builds frame images through ImageStrip from a
 * shared image file; later calls with the same id return the cached object. A state per id, set
 * through setState or loadSprite, decides whether releaseUnused frees it. Drawing decodes one
 * modifiers int: the low 12 bits pick a part, bits 12-13 a rotation, and bits 14-15 and 30-31 a
 * flip, with bits 30-31 also moving the drawing point. initCache must run before loadSprite,
 * setState or releaseUnused.
 */
package module.ekernel.sptset.midp2image;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import module.ekernel.object.ImageStrip;
import module.ekernel.object.ResourceHeader;
import module.utils.ResourceUtils;

public class SpriteSet extends ResourceHeader {

	// Sprite transform for each rotation (bits 12-13 of the modifiers) and flip index
	public static final int[][] drawOrder = { { 0, 2, 1, 3 }, { 5, 4, 7, 6 }, { 3, 1, 2, 0 }, { 6, 7, 4, 5 } };
	/**
	 * Both arrays are indexed by sprite id and sized by initCache. setState never changes a state
	 * of 1, while a state of 0 or 2 lets releaseUnused free the sprite.
	 */
	protected static SpriteSet[] cache;
	protected static int[] states;
	public static void initCache(int sprites) {
		cache = new SpriteSet[sprites];
		states = new int[sprites];
	}

	/**
	 * Each part's source rectangle within a frame image, read by load; all four arrays share the
	 * part index.
	 */
	protected short srcX[], srcY[], widths[], heights[];
	private short poolIndex;
	protected short partCount;
	protected int frameCount;
	private Image[] images;
	protected int frameWidth, frameHeight;
	public int index;

	protected SpriteSet(DataInputStream input, int spriteId) throws Exception {
		super();
		load(input, spriteId);
	}

	public final int getPartWidth(int i) {
		return widths[i];
	}

	public final int getPartHeight(int i) {
		return heights[i];
	}

	/**
	 * Returns null before initCache, and also when the sprite is not loaded or was released.
	 */
	public static final SpriteSet getSprite(int i) {
		if (cache == null) {
			return null;
		}
		return cache[i];
	}

	public static final void releaseUnused() {
		for (int i = 0; i < states.length; i++) {
			if ((states[i] == 0 || states[i] == 2) && cache[i] != null) {
				cache[i].release();
				cache[i] = null;
			}
		}
	}

	/**
	 * Once a sprite's state is 1, this method cannot change it; only loadSprite on a cache miss
	 * overwrites it.
	 */
	public static final void setState(int spriteId, int state) {
		if (states[spriteId] != 1) {
			states[spriteId] = state;
		}
	}

	public void drawTopLeft(Graphics g, int x, int y, int modifiers, int frame) {
		drawFrame(g, x, y, modifiers, frame, Graphics.TOP | Graphics.LEFT);
	}

	public void draw(Graphics g, int x, int y, int modifiers, int anchor) {
		drawFrame(g, x, y, modifiers, 0, anchor);
	}

	public void drawFrame(Graphics g, int x, int y, int modifiers, int frame, int anchor) {
		try {
			int width, height, drawOrder, flipIndex = 0;
			// flipIndex puts the horizontal flip (bit 31 XOR bit 15) in bit 0 and the vertical
			// flip (bit 30 XOR bit 14) in bit 1. For example, 0x80000005 gives flipIndex 1, since
			// only bit 31 is set.
			switch ((((modifiers >> 31) & 1) ^ ((modifiers >> 15) & 1)) | ((((modifiers >> 30) & 1) ^ ((modifiers >> 14) & 1)) << 1)) {

				case 1:
					flipIndex = 1;
					break;

				case 2:
					flipIndex = 2;
					break;

				case 3:
					flipIndex = 3;
					break;

			}
			int spriteIndex = modifiers & 0xfff;
			// A part index past the table prints a message and draws nothing.
			if (spriteIndex >= widths.length) {
				System.out.println("ArrayIndexOutOfBondsException");
				return;
			}
			width = widths[spriteIndex];
			height = heights[spriteIndex];
			// Quarter turns swap width and height so that the later shifts use the drawn size. The
			// default case is never taken, since the mask yields only these four values. For
			// example, flipIndex 1 with no rotation picks drawOrder[0][1] = 2, which is
			// Sprite.TRANS_MIRROR in MIDP 2.
			switch (modifiers & 0x3000) {

				case 0:
					drawOrder = SpriteSet.drawOrder[0][flipIndex];
					break;

				case 4096:
					width = heights[spriteIndex];
					height = widths[spriteIndex];
					drawOrder = SpriteSet.drawOrder[3][flipIndex];
					break;

				case 8192:
					drawOrder = SpriteSet.drawOrder[2][flipIndex];
					break;

				case 12288:
					width = heights[spriteIndex];
					height = widths[spriteIndex];
					drawOrder = SpriteSet.drawOrder[1][flipIndex];
					break;

				default:
					drawOrder = SpriteSet.drawOrder[0][flipIndex];
					break;

			}
			// Bits 31 and 30 move the point left or up by the drawn size, so x and y name the
			// right or bottom edge. For example, 0x80000005 with a part 20 wide at x 100 draws
			// from x 80.
			if ((modifiers & 0x80000000) != 0) {
				x -= width;
			}
			if ((modifiers & 0x40000000) != 0) {
				y -= height;
			}
			g.drawRegion(images[frame], srcX[spriteIndex], srcY[spriteIndex], widths[spriteIndex], heights[spriteIndex], drawOrder, x, y, anchor);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes modifiers the same way as drawFrame, but always anchors top-left and limits drawing
	 * to the clip rectangle. Unlike drawFrame, an out-of-range part index throws and is caught by
	 * the handler.
	 */
	public void drawClipped(Graphics g, int x, int y, int modifiers, int frame, int dummy, int clipX, int clipY, int clipW, int clipH) {
		try {
			int width, height, drawOrder, flipIndex = 0;
			switch ((((modifiers >> 31) & 1) ^ ((modifiers >> 15) & 1)) | ((((modifiers >> 30) & 1) ^ ((modifiers >> 14) & 1)) << 1)) {

				case 1:
					flipIndex = 1;
					break;

				case 2:
					flipIndex = 2;
					break;

				case 3:
					flipIndex = 3;
					break;

			}
			int spriteIndex = modifiers & 0xfff;
			width = widths[spriteIndex];
			height = heights[spriteIndex];
			switch (modifiers & 0x3000) {

				case 0:
					drawOrder = SpriteSet.drawOrder[0][flipIndex];
					break;

				case 4096:
					width = heights[spriteIndex];
					height = widths[spriteIndex];
					drawOrder = SpriteSet.drawOrder[3][flipIndex];
					break;

				case 8192:
					drawOrder = SpriteSet.drawOrder[2][flipIndex];
					break;

				case 12288:
					width = heights[spriteIndex];
					height = widths[spriteIndex];
					drawOrder = SpriteSet.drawOrder[1][flipIndex];
					break;

				default:
					drawOrder = SpriteSet.drawOrder[0][flipIndex];
					break;

			}
			if ((modifiers & 0x80000000) != 0) {
				x -= width;
			}
			if ((modifiers & 0x40000000) != 0) {
				y -= height;
			}
			{
				int nx = x, nw = width, ny = y, nh = height;
				// Draws nothing when the sprite box lies wholly outside the clip rectangle; edges
				// that only touch count as outside.
				if (x + width <= clipX || x >= clipX + clipW || y + height <= clipY || y >= clipY + clipH) {
					return;
				}
				// Intersects the box with the clip. For example, x 10, width 20, clipX 15 and
				// clipW 100 give nx 15 and nw 15.
				if (nx < clipX) {
					nx = clipX;
					nw = width - (clipX - x);
				}
				if (x + width > clipX + clipW) {
					nw = clipX + clipW - nx;
				}
				if (ny < clipY) {
					ny = clipY;
					nh = height - (clipY - y);
				}
				if (y + height > clipY + clipH) {
					nh = clipY + clipH - ny;
				}
				// The clip stays set on g after the call; the whole region is drawn at x, y and
				// the clip trims it.
				g.setClip(nx, ny, nw, nh);
				g.drawRegion(images[frame], srcX[spriteIndex], srcY[spriteIndex], widths[spriteIndex], heights[spriteIndex], drawOrder, x, y, Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void release() {
		srcX = null;
		srcY = null;
		widths = null;
		heights = null;
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
		images = null;
	}

	private void load(DataInputStream buffer, int spriteId) throws Exception {
		readHeader(buffer);
		// One byte after the header is read and discarded before the part count.
		buffer.read();
		poolIndex = (short) spriteId;
		partCount = (short) buffer.readShort();
		srcX = new short[partCount];
		srcY = new short[partCount];
		widths = new short[partCount];
		heights = new short[partCount];
		for (int i = 0; i < partCount; i++) {
			srcX[i] = (short) buffer.readShort();
			srcY[i] = (short) buffer.readShort();
			// Width and height are read as unsigned bytes, so -1 becomes 255 and sizes range from
			// 0 to 255.
			widths[i] = (short) buffer.readByte();
			if (widths[i] < 0) {
				widths[i] += 256;
			}
			heights[i] = (short) buffer.readByte();
			if (heights[i] < 0) {
				heights[i] += 256;
			}
		}
		// frameCount is a signed byte. With one frame there is no patch block, so frameData stays
		// null and loadFrames decodes only the base image.
		frameCount = buffer.readByte();
		int offset = 0, patchLength = 0;
		byte frameData[] = null;
		images = new Image[frameCount];
		if (frameCount > 1) {
			offset = buffer.readShort();
			patchLength = buffer.readShort();
			frameData = new byte[patchLength * (frameCount - 1)];
			buffer.readFully(frameData);
		}
		// Ten sprites share one image file; for example, spriteId 23 asks for index 3 in
		// /res/sptpng2.bin.
		ImageStrip strip = ResourceUtils.loadImageStrip("/res/sptpng" + (spriteId / 10) + ".bin", spriteId % 10);
		strip.loadFrames(buffer, frameData, offset, patchLength, frameCount);
		images = strip.frames;
		// Frame width and height are taken from frame 0.
		this.frameWidth = images[0].getWidth();
		frameHeight = images[0].getHeight();
	}

	/**
	 * On a hit the state changes through setState, so a state of 1 is kept. On a miss the sprite
	 * is read from the stream and its state is set directly. If loading throws, the trace is
	 * printed and the slot stays empty, so null is returned and a later call tries again.
	 */
	public static SpriteSet loadSprite(String filename, int spriteId, int reuseState) {
		if (cache[spriteId] != null) {
			setState(spriteId, reuseState);
			return cache[spriteId];
		}
		try {
			DataInputStream buffer = ResourceUtils.openResourceStream(filename, spriteId);
			cache[spriteId] = new SpriteSet(buffer, spriteId);
			buffer.close();
			cache[spriteId].index = spriteId;
			states[spriteId] = reuseState;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cache[spriteId];
	}

}
