/*
 * Tile map made of several layers, loaded from a stream and drawn through an off-screen buffer
 * slightly larger than the view. load reads the inherited resource header, loads the images and
 * external tile sets it lists, reads the tile grid and layers, and then allocates the buffer. That
 * order matters because the buffer size depends on the tile size read with the layers. drawAt
 * scrolls by redrawing only newly exposed tile strips into the buffer and copying it to the screen
 * with wrap-around, while collision and cell queries ask the layers in index order.
 */
package module.ekernel.map.mutilayers;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import module.ekernel.object.ResourceHeader;
import module.utils.ResourceUtils;

public class MultiLayerMap extends ResourceHeader {

    /**
     * View size in pixels, given to the constructor; the buffer is sized from it.
     */
    public int width;
    public int height;
    /**
     * Scroll position in map pixels, applied on the next drawAt or drawClipped.
     */
    public int scrollX;
    public int scrollY;
    public int columns;
    public int rows;
    public int tileWidth;
    public int tileHeight;
    protected int layerCount;
    protected Image[] images;
    protected TileInfo[] externalTiles;
    protected MapLayer[] layers;
    /**
     * Tile-aligned bounds last drawn into the buffer; lastLeft below 0 marks the buffer as stale
     * and forces a full redraw.
     */
    private int lastLeft;
    private int lastTop;
    private int lastRight;
    private int lastBottom;
    private Image buffer;
    private Graphics bufferGraphics;

    public MultiLayerMap(int w, int h) {
        this.width = w;
        this.height = h;
    }

    public void load(DataInputStream input, int baseType) {
        try {
            readHeader(input);
            loadImages(baseType);
            readLayers(input);
            ensureBuffer(width, height);
        } catch (IOException e) {
            // A failed read is only printed, which leaves the map partly loaded.
            e.printStackTrace();
        }
    }

    protected void loadImages(int baseType) throws IOException {
        // A first pass counts header entries of type 1 and type 22 so both arrays get exact sizes;
        // the second pass fills them in header order.
        int imageCount = 0;
        int externalTileCount = 0;
        for (int i = 0; i < values.length; i++) {
            switch (values[i]) {
                case 1:
                    imageCount++;
                    break;
                case 22:
                    externalTileCount++;
                    break;
            }
        }
        externalTiles = null;
        images = null;
        images = new Image[imageCount];
        externalTiles = new TileInfo[externalTileCount];

        int imgIdx = 0;
        int tileIdx = 0;
        for (int i = 0; i < names.length; i++) {
            switch (values[i]) {
                case 1:
                    // Each name is prefixed with "/res" to form the resource path.
                    images[imgIdx++] = loadFrameImage("/res" + names[i], baseType);
                    break;
                case 22:
                    externalTiles[tileIdx++] = loadExternalTile("/res" + names[i]);
                    break;
            }
        }
    }

    private Image loadPlainImage(String resName) throws IOException {
        // getClass on a String gives String's class, and the leading "/" makes the lookup absolute
        // from the root of the application's resources.
        DataInputStream dis = new DataInputStream(resName.getClass().getResourceAsStream(resName));
        int dataSize = dis.readInt();
        // Two more ints and a short after the size are skipped, so the image bytes start 14 bytes
        // into the resource.
        dis.readInt();
        dis.readInt();
        dis.readShort();
        byte[] data = new byte[dataSize];
        dis.readFully(data);
        Image image = Image.createImage(data, 0, data.length);
        dis.close();
        dis = null;
        return image;
    }

    // the number after the first 'm' in the name selects the format; 0 means an image with patchable frames
    private Image loadFrameImage(String resName, int baseType) throws IOException {
        // The digits between the first 'm' after position 0 and the first '.' are parsed; e.g.
        // "/res/m3.png" yields 3 and is read as a plain image.
        int frameChar = Integer.parseInt(resName.substring(resName.indexOf("m", 1) + 1, resName.indexOf(".")));
        if (frameChar != 0) {
            return loadPlainImage(resName);
        }
        DataInputStream dis = new DataInputStream(resName.getClass().getResourceAsStream(resName));
        int offset = 0;
        int length = 0;
        boolean hasPalette = dis.readByte() > 0;
        if (hasPalette) {
            dis.readByte();
        }
        byte[] patchData = null;
        // After the flag byte, and one more byte when that flag is positive, comes a count of
        // alternative blocks; all the blocks share one offset and length.
        int numFrames = dis.readByte();
        if (numFrames > 0) {
            offset = ResourceUtils.readInt32(dis);
            length = ResourceUtils.readInt32(dis);
            if (baseType >= 0) {
                patchData = new byte[length];
            }
            for (int i = 0; i < numFrames; i++) {
                // Only the block whose index equals baseType is kept; e.g. baseType 2 with four
                // blocks skips blocks 0, 1 and 3. A negative baseType keeps none, and the image is
                // built unpatched.
                if (baseType == i) {
                    dis.readFully(patchData);
                } else {
                    dis.skipBytes(length);
                }
            }
        }
        int dataSize = ResourceUtils.readInt32(dis);
        byte[] data = new byte[dataSize];
        dis.readFully(data);
        if (patchData != null) {
            // The kept block overwrites length bytes of the image data, starting at offset, before
            // decoding.
            System.arraycopy(patchData, 0, data, offset, length);
            patchData = null;
        }
        Image image = Image.createImage(data, 0, data.length);
        dis.close();
        dis = null;
        return image;
    }

    private TileInfo loadExternalTile(String filename) throws IOException {
        TileInfo tile = new TileInfo();
        tile.load(filename);
        return tile;
    }

    /**
     * Layers are asked in index order and the first non-zero answer wins, so a lower index takes
     * precedence; 0 means no layer found anything.
     */
    public int findBlockingTile(int x, int y, int left, int right,
                                int top, int bottom) {
        for (int i = 0; i < layerCount; i++) {
            int tileType = layers[i].findBlockingTile(x, y, left, right, top, bottom);
            if (tileType != 0) {
                return tileType;
            }
        }
        return 0;
    }

    public int hasSpecialTile(int x, int y, int left, int right,
                              int top, int bottom) {
        for (int i = 0; i < layerCount; i++) {
            int tileType = layers[i].hasSpecialTile(x, y, left, right, top, bottom);
            if (tileType != 0) {
                return tileType;
            }
        }
        return 0;
    }

    protected void readLayers(DataInputStream input) throws IOException {
        columns = input.readShort();
        rows = input.readShort();
        tileWidth = input.readByte();
        tileHeight = input.readByte();
        // The tile sizes and the layer count are single bytes. Each layer then starts with a type
        // byte, 0 for a TileLayer and 1 for a SpriteLayer, followed by data the layer reads
        // itself.
        layerCount = input.readByte();
        layers = new MapLayer[layerCount];
        for (int i = 0; i < layerCount; i++) {
            switch (input.readByte()) {
                case 0:
                    layers[i] = new TileLayer(this);
                    break;
                case 1:
                    layers[i] = new SpriteLayer(this);
                    break;
            }
            // A type byte other than 0 or 1 leaves the slot null and reads none of that layer's
            // data.
            if (layers[i] != null) {
                layers[i].load(input);
            }
        }
    }

    public void setScroll(int sx, int sy) {
        scrollX = sx;
        scrollY = sy;
    }

    public void resetCache() {
        // Only lastLeft is tested in drawTiled; lastTop is cleared along with it.
        lastLeft = -1;
        lastTop = -1;
    }

    public int getMapPixelWidth() {
        return tileWidth * columns;
    }

    public int getMapPixelHeight() {
        return tileHeight * rows;
    }

    /**
     * Pixel coordinates are divided by the tile size; e.g. with 16-pixel tiles, (40, 20) is column
     * 2, row 1. The first layer with a positive type ends the search; otherwise the value from the
     * last layer is returned.
     */
    public int getCellAt(int x, int y) {
        int result = 0;
        for (int i = 0; i < layerCount; i++) {
            result = layers[i].getCellType(x / tileWidth, y / tileHeight);
            if (result > 0) {
                break;
            }
        }
        return result;
    }

    public void drawAt(Graphics g, int offset) {
        // The same offset is added to both scroll axes.
        drawTiled(g, scrollX + offset, scrollY + offset, width, height);
        for (int i = 0; i < layerCount; i++) {
            // Each layer's init runs after the frame has been drawn.
            layers[i].init();
        }
    }

    /**
     * Draws straight into g without the buffer, passing the scroll, the view size and the clip
     * rectangle to each layer.
     */
    public void drawClipped(Graphics g, int clipLeft, int clipTop, int clipRight, int clipBottom) {
        g.setClip(0, 0, width, height);
        for (int i = 0; i < layerCount; i++) {
            layers[i].drawArea(g, scrollX, scrollY, width, height, clipLeft, clipTop, clipRight, clipBottom);
        }
    }

    /**
     * Clears the layers, images, external tile sets and the inherited header arrays, but keeps the
     * off-screen buffer.
     */
    public void release() {
        for (int i = 0; i < layerCount; i++) {
            layers[i].clear();
            layers[i] = null;
        }
        layers = null;
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        images = null;
        for (int i = 0; i < externalTiles.length; i++) {
            externalTiles[i].release();
            externalTiles[i] = null;
        }
        externalTiles = null;
        names = null;
        values = null;
        offsets = null;
    }

    // the buffer is used as a ring: only newly exposed tile rows/columns are redrawn,
    // and the visible area may wrap across the buffer's edges
    protected void drawTiled(Graphics g, int srcX, int srcY, int viewWidth, int viewHeight) {
        int bw = buffer.getWidth();
        int bh = buffer.getHeight();
        bufferGraphics.setColor(0xFFFFFF);
        bufferGraphics.setClip(0, 0, bw, bh);

        // left and top are the scroll position rounded down to a tile; right and bottom are the
        // start of the last tile that fits in the buffer. With 16-pixel tiles, a 192-pixel buffer
        // and srcX 40, left is 32 and right is 40+192-16 = 216 rounded down to 208, so columns 32
        // to 208 cover 12 tiles, exactly the buffer width.
        int left = srcX - srcX % tileWidth;
        int top = srcY - srcY % tileHeight;
        int right = srcX + bw - tileWidth - (srcX + bw - tileWidth) % tileWidth;
        int bottom = srcY + bh - tileHeight - (srcY + bh - tileHeight) % tileHeight;

        if (lastLeft < 0) {
            drawLayers(bufferGraphics, left, top, right, bottom, bw, bh);
            lastLeft = left;
            lastTop = top;
            lastRight = right;
            lastBottom = bottom;
        } else {
            // Only the columns that came into view are drawn. Scrolling from srcX 40 to 56 moves
            // left from 32 to 48 and right to 224, so startX = 208+16 = 224 and endX = 224, one
            // new column. Scrolling back draws from the new left up to one tile before the old
            // left.
            if (lastLeft != left) {
                int startX;
                int endX;
                if (lastLeft < left) {
                    startX = lastRight + tileWidth;
                    endX = right;
                } else {
                    startX = left;
                    endX = lastLeft - tileWidth;
                }
                drawLayers(bufferGraphics, startX, top, endX, bottom, bw, bh);
                lastLeft = left;
                lastRight = right;
            }

            // Rows are handled the same way, using the already updated left and right, so a
            // diagonal scroll draws both strips.
            if (lastTop != top) {
                int startY;
                int endY;
                if (lastTop < top) {
                    startY = lastBottom + tileHeight;
                    endY = bottom;
                } else {
                    startY = top;
                    endY = lastTop - tileHeight;
                }
                drawLayers(bufferGraphics, left, startY, right, endY, bw, bh);
                lastTop = top;
                lastBottom = bottom;
            }
        }

        // Buffer coordinates wrap modulo its size. When the view's end lands at or before its
        // start on an axis, the view straddles the buffer edge on that axis and is copied in two
        // pieces, giving up to four pieces in all.
        int sx1 = srcX % bw;
        int sy1 = srcY % bh;
        int sx2 = (srcX + viewWidth) % bw;
        int sy2 = (srcY + viewHeight) % bh;

        g.setClip(0, 0, viewWidth, viewHeight);
        if (sx2 > sx1) {
            if (sy2 > sy1) {
                drawImageRegion(g, sx1, sy1, viewWidth, viewHeight, 0, 0);
            } else {
                drawImageRegion(g, sx1, sy1, viewWidth, viewHeight - sy2, 0, 0);
                drawImageRegion(g, sx1, 0, viewWidth, sy2, 0, viewHeight - sy2);
            }
        } else {
            if (sy2 > sy1) {
                // E.g. bw 192, srcX 150 and a 176-pixel view give sx1 = 150 and sx2 = 326 % 192 =
                // 134, so buffer x 150..191 goes to screen x 0..41 and buffer x 0..133 fills
                // screen x 42..175.
                drawImageRegion(g, sx1, sy1, viewWidth - sx2, viewHeight, 0, 0);
                drawImageRegion(g, 0, sy1, sx2, viewHeight, viewWidth - sx2, 0);
            } else {
                drawImageRegion(g, sx1, sy1, viewWidth - sx2, viewHeight - sy2, 0, 0);
                drawImageRegion(g, sx1, 0, viewWidth - sx2, sy2, 0, viewHeight - sy2);
                drawImageRegion(g, 0, sy1, sx2, viewHeight - sy2, viewWidth - sx2, 0);
                drawImageRegion(g, 0, 0, sx2, sy2, viewWidth - sx2, viewHeight - sy2);
            }
        }
    }

    protected void drawLayers(Graphics g, int clipLeft, int clipTop, int clipRight, int clipBottom, int w, int h) {
        for (int i = 0; i < layerCount; i++) {
            layers[i].draw(g, clipLeft, clipTop, clipRight, clipBottom, w, h);
        }
    }

    /**
     * The clip limits drawing to the destination rectangle, and the whole buffer is drawn shifted
     * so that buffer point (sx, sy) lands at (dx, dy).
     */
    private final void drawImageRegion(Graphics g, int sx, int sy, int sw, int sh, int dx, int dy) {
        g.setClip(dx, dy, sw, sh);
        g.drawImage(buffer, dx - sx, dy - sy, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * The buffer is created only once. It is one tile larger than the view on an axis when the
     * view is a multiple of the tile, and otherwise rounded down and two tiles larger; e.g. with
     * 16-pixel tiles, 176 wide gives 192 and 180 wide gives 208.
     */
    private void ensureBuffer(int requestWidth, int requestHeight) {
        if (buffer == null) {
            int bw;
            int bh;
            if (requestWidth % tileWidth == 0) {
                bw = requestWidth + tileWidth;
            } else {
                bw = requestWidth - requestWidth % tileWidth + tileWidth * 2;
            }
            if (requestHeight % tileHeight == 0) {
                bh = height + tileHeight;
            } else {
                bh = requestHeight - requestHeight % tileHeight + tileHeight * 2;
            }
            buffer = Image.createImage(bw, bh);
            bufferGraphics = buffer.getGraphics();
        }
        // Runs on every call, so even a reused buffer is fully redrawn on the next drawAt.
        resetCache();
    }
}
