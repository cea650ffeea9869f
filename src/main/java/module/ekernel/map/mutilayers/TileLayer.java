/*
 * Holds a grid of tile values and per-row block data giving each cell's type. getCellType decodes
 * a row in one of three formats and backs the blocking and special-tile scans. draw paints visible
 * tiles into a buffer that wraps at the screen size. drawArea repaints only type 2 or 19 tiles
 * whose vertical run reaches past a bottom edge.
 */
package module.ekernel.map.mutilayers;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 负责地图数据的读取，以及计算地图block信息
 * 底层，遮罩层等都没有动态内容
 */

public class TileLayer extends MapLayer
{

    public TileLayer(MultiLayerMap map)
    {
        super(map);
    }

    public void clear()
    {
        tiles = null;
        for(int i = 0; i < blockCount; i++)
            blockData[i] = null;

        blockData = null;
    }

    /**
     * Turns the pixel box x+left..x+right, y+top..y+bottom into an inclusive tile range and
     * returns the first type 6 or 7, or 0 if none. Example: x 100, left -8, right 8 and tile width
     * 16 give columns 5 and 6.
     */
    protected final int findBlockingTile(int x, int y, int left, int right, int top, int bottom)
    {
        int tilew = tileWidth;
        int tileh = tileHeight;
        left = (x + left) / tilew;
        right = (x + right) / tilew;
        top = (y + top) / tileh;
        bottom = (y + bottom) / tileh;
        for(int i = left; i <= right; i++)
        {
            for(int j = top; j <= bottom; j++)
            {
                int cellType = getCellType(i, j);
                if(isBlockingType(cellType))
                    return cellType;
            }

        }

        return 0;
    }

    /**
     * Same scan, but it looks for type 1, which every cell outside the map also returns.
     */
    protected final int hasSpecialTile(int x, int y, int left, int right, int top, int bottom)
    {
        int tilew = tileWidth;
        int tileh = tileHeight;
        left = (x + left) / tilew;
        right = (x + right) / tilew;
        top = (y + top) / tileh;
        bottom = (y + bottom) / tileh;
        for(int i = left; i <= right; i++)
        {
            for(int j = top; j <= bottom; j++)
            {
                int cellType = getCellType(i, j);
                if(cellType == 1)
                    return cellType;
            }

        }

        return 0;
    }

    public final boolean isBlockingType(int tileType)
    {
        return tileType == 6 || tileType == 7;
    }

    /**
     * Walks map pixels in tile steps and paints each tile at a buffer position that restarts at 0
     * once it reaches screenW or screenH. Values of -1 and indexes past the array are skipped.
     */
    public void draw(Graphics graphics, int left, int top, int right, int bottom, int screenW, int screenH)
    {
        int j = 0;
        int tileW = map.tileWidth;
        int tileH = map.tileHeight;
        int columns = map.columns;
        int resetY = top % screenH;
        for(int i = top;i <= bottom;i += tileH)
        {
            int resetX = left % screenW;
            for(int c = left; c <= right; c += tileW)
            {
                if((c / tileW) + (i / tileH) * columns < tiles.length)
                {
                    j = (c / tileW) + (i / tileH) * columns;
                    int v = tiles[j];
                    if(v != -1)
                        drawTile(graphics, v, resetX, resetY);
                }
                resetX += tileW;
                if(resetX >= screenW)
                    resetX = 0;
            }

            resetY += tileH;
            if(resetY >= screenH)
                resetY = 0;
        }

    }

    public void drawArea(Graphics graphics, int x, int y, int w, int h, int left, int top, int right, int bottom)
    {
        int tilew = map.tileWidth;
        int tileh = map.tileHeight;
        int columns = map.columns;
        int left1 = x / tilew;
        int top1 = y / tileh;
        int right1 = (x + w) / tilew;
        int bottom1 = (y + h) / tileh;
        if(right1 >= map.columns)
            right1 = map.columns - 1;
        if(bottom1 >= map.rows)
            bottom1 = map.rows - 1;
        for(int i = top1; i <= bottom1; i++)
        {
            for(int j = left1; j <= right1; j++)
            {
                int tileIndex = i * columns + j;
                short val = tiles[tileIndex];
                if(val != -1)
                {
                    int cellType = getCellType(j, i);
                    // A tile is repainted only if it lies inside the left..right, top..bottom tile
                    // range and its vertical run of the same type reaches past bottom.
                    if(cellType == 2 || cellType == 19)
                    {
                        if(j >= left / tilew && j <= right / tilew && i >= top / tileh && i <= bottom / tileh && isRunBeyond(j, i, cellType, left, top, right, bottom))
                        {
                            drawTile(graphics, val, j * tilew - x, i * tileh - y);
                        }
                    }
                }
            }

        }

    }

    protected void init()
    {
    }

    /**
     * Layout: columns*rows tile shorts, tile width and height bytes, blockSize, blockCount, then
     * one row per block. Each row starts with a format byte: 0 stores nothing more, 1 stores
     * blockSize raw type bytes, and 2 stores an unsigned count of (type, run length) byte pairs.
     */
    public void load(DataInputStream dis)
        throws IOException
    {
        int tot = map.columns * map.rows;
        tiles = new short[tot];
        for(int i = 0; i < tiles.length; i++)
        {
            tiles[i] = dis.readShort();
        }

        tileWidth = dis.readByte();
        tileHeight = dis.readByte();
        blockSize = dis.readShort();
        blockCount = dis.readShort();
        blockData = new byte[blockCount][];
        for(int i = 0; i < blockCount; i++)
        {
            byte rowFormat = dis.readByte();
            if(rowFormat == 0)
            {
                blockData[i] = new byte[1];
                blockData[i][0] = 0;
            } else
            if(rowFormat == 1)
            {
                blockData[i] = new byte[1 + blockSize];
                dis.readFully(blockData[i], 1, blockSize);
                blockData[i][0] = 1;
            } else
            {
                int listLength = dis.readByte();
                if(listLength < 0)
                    listLength += 256;
                // Format 2 keeps the format byte at index 0 and the pairs from index 2, leaving
                // index 1 unused.
                blockData[i] = new byte[(listLength + 1) << 1];
                dis.readFully(blockData[i], 2, listLength << 1);
                blockData[i][0] = 2;
            }
        }

    }

    /**
     * Cells outside the map or without a block row read as 1. Format 1 stores the type of column x
     * at index x+1.
     */
    public int getCellType(int x, int y)
    {
        if(x < 0 || y < 0 || x >= map.columns || y >= map.rows)
            return 1;
        if(y >= blockData.length)
            return 1;
        if(blockData[y][0] == 0)
            return 0;
        if(blockData[y][0] == 1)
            return blockData[y][x + 1];
        int w = 0;
        int i = 2;
        try
        {
			// row is stored as (type, run length) pairs; walk runs until x is covered
			do
			{
				// Example: with pairs (3,5),(0,10) and x 7, w becomes 5 and then 15, so i ends at
				// 6 and steps back to read type 0 at index 4. If the runs end before x, the index
				// overruns and the catch returns 1.
				w += blockData[y][i + 1];
				if (blockData[y][i + 1] < 0)
					w += 256;
				i += 2;
			} while (w < x + 1);
			i -= 2;
			return blockData[y][i];
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			return 1;
		}
    }

    /**
     * Walks down while the type stays linetype, adds one row if it stopped inside the map, and
     * tests that row's top pixel against bottom. Example: the run covers rows 5..7 with tile
     * height 16, so y becomes 9, and 144 > 140 is true.
     */
    private boolean isRunBeyond(int x, int y, int linetype, int left, int top, int right, int bottom)
    {
        for(; y < map.rows && getCellType(x, y) == linetype; y++);
        if(y < map.rows)
            y++;
        return y * map.tileHeight > bottom;
    }

    /**
     * Bits 12-15 pick map.images, 0x100 and 0x200 flip, and the low 8 bits number the tile row by
     * row within the image. Example: 0x1305 gives image 1, ROT180 and tile 5, so a 64-wide image
     * with 16-pixel tiles reads source (16,16).
     */
    private final void drawTile(Graphics g, int val, int x, int y)
    {
        int imageIndex = val >> 12 & 0xf;
        int tileflip = val & 0xf00;
        int tileno = val & 0xff;
        int trans = Sprite.TRANS_NONE;
        Image image = map.images[imageIndex];
        int tilesPerRow = image.getWidth() / map.tileWidth;
        if((tileflip & 0x100) != 0 && (tileflip & 0x200) != 0)
            trans = Sprite.TRANS_ROT180;
        else
        if((tileflip & 0x100) != 0)
            trans = Sprite.TRANS_MIRROR;
        else
        if((tileflip & 0x200) != 0)
            trans = Sprite.TRANS_MIRROR_ROT180;
        g.drawRegion(image, tileno % tilesPerRow * map.tileWidth, tileno / tilesPerRow * map.tileHeight, map.tileWidth, map.tileHeight, trans, x, y, Graphics.LEFT | Graphics.TOP);
    }

    private short tiles[];
    /**
     * These are read from the stream and used by the collision scans, while drawing uses
     * map.tileWidth and map.tileHeight.
     */
    private int tileWidth;
    private int tileHeight;
    private int blockSize;
    private int blockCount;
    private byte blockData[][];
}
