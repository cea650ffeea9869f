/*
 * Keeps sprites at free positions, each a frame id plus x and y, and load indexes them in a coarse
 * grid of map cells. draw renders the sprites of one cell that meet the view into a buffer whose
 * coordinates wrap at its size, cutting a sprite into up to four pieces at the wrap. drawArea
 * collects the sprites over a cell and pulls in every later sprite that overlaps them. It then
 * sorts by load order and draws the ordinary list before the deferred (tileType 2) list. init must
 * run before drawArea, because only init allocates the deferred list.
 */
package module.ekernel.map.mutilayers;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 精灵层，分配pool用于收集需要画进屏幕的tile，再根据zOrder进行排序以达到tile的覆盖效果
 */

public class SpriteLayer extends MapLayer
{
    public SpriteLayer(MultiLayerMap map)
    {
        super(map);
    }

    public void clear()
    {
        // clear must follow load, because cellSprites is dereferenced below.
        frameIds = null;
        xs = null;
        ys = null;
        for(int i = 0; i < map.getMapPixelHeight() / map.height; i++)
            cellSprites[i] = null;

        cellSprites = null;
        drawList = null;
        deferList = null;
    }

    public void draw(Graphics g, int x, int y, int right, int bottom, int bufferWidth, int bufferHeight)
    {
        // x2 and y2 reach one tile past the given right and bottom edges, so the overlap test
        // below uses a slightly larger box.
        int x2 = right + map.tileWidth;
        int y2 = bottom + map.tileHeight;
        int mapw = map.getMapPixelWidth();
        int maph = map.getMapPixelHeight();
        int cellw = map.width;
        int cellh = map.height;
        int cells = mapw / cellw;
        // Cell pick with clamp: with maph 480, cellh 160 and y 400, i is 2. Since 400+160 > 480, i
        // drops to 1, whose list (built over a two-cell window) covers y 160..480.
        int i = y/cellh;
        int j = x/cellw;
        if(i > 0 && y + cellh > maph)
            i--;
        if(j > 0 && x + cellw > mapw)
            j--;

        // Only this one cell's list is searched. buildGrid lists every sprite touching the cell's
        // two-by-two window, which covers a view that ends within the next cell.
        short indexs[] = cellSprites[i * cells + j];
        short index;
        for(i = 0,j = indexs.length; i < j; i++)
        {
            index = indexs[i];
            int frameIndexInTileSet = frameIds[index];
            short x1 = xs[index];
            short y1 = ys[index];
            Image tileImage = map.externalTiles[frameIndexInTileSet & 0xfff].image;
            int x3 = xs[index] + tileImage.getWidth();
            int y3 = ys[index] + tileImage.getHeight();
            if(x3 > x && x1 < x2 && y3 > y && y1 < y2)
                drawSpriteParts(g, x, y, x2, y2, bufferWidth, bufferHeight, index);
        }

    }

    public void drawArea(Graphics g, int gx, int gy, int cellW, int cellH, int x, int y, int x2, int y2)
    {
        // Order matters here: ordinary sprites are painted first, and deferred ones are painted
        // over them.
        collectSprites(gx, gy, cellW, cellH, x, y, x2, y2);
        drawList(g, gx, gy, drawCount, drawList);
        drawList(g, gx, gy, deferCount, deferList);
    }

    protected void init()
    {
        clearDeferList();
    }

    /**
     * gx,gy is the cell area's top-left in map pixels and cellW by cellH is its size. x..x2, y..y2
     * is a second clip box, and a sprite must meet both. Tiles of type 0 never enter either list.
     */
    private void collectSprites(int gx, int gy, int cellW, int cellH, int x, int y, int x2, int y2)
    {
        clearDrawList();
        int mapw = map.getMapPixelWidth();
        int maph = map.getMapPixelHeight();
        int cells = mapw / cellW;
        int i = gy / cellH;
        int j = gx / cellW;
        if(i > 0 && gy + cellH > maph)
            i--;
        if(j > 0 && gx + cellW > mapw)
            j--;
        short indexs[] = cellSprites[i * cells + j];
        Image tileImage;
        int tileX;
        int tileY;
        for(int k = 0; k < indexs.length; k++)
        {
            int index = indexs[k];
            int tileIndex = frameIds[index] & 0xfff;
            if(map.externalTiles[tileIndex].tileType == 0)
                continue;
            tileImage = map.externalTiles[tileIndex].image;
            tileX = xs[index];
            tileY = ys[index];
            int spriteW = xs[index] + tileImage.getWidth();
            int spriteH = ys[index] + tileImage.getHeight();
            if(spriteW <= gx || tileX >= gx + cellW || spriteH <= gy || tileY >= gy + cellH)
                continue;
            if(spriteW <= x || tileX >= x2 || spriteH <= y || tileY >= y2)
                continue;
            // Type 2 goes to the deferred list. Any other type is kept only when tileY plus its
            // frameCount exceeds y2. Example: tileY 300, frameCount 40, y2 320 gives 340 > 320, so
            // it is added.
            if(map.externalTiles[tileIndex].tileType == 2)
                addDefer(index, k);
            else
            if(tileY + map.externalTiles[tileIndex].frameCount > y2)
                addDraw(index, k);
        }

        // Expansion and sorting run only when at least one ordinary sprite was found, so a cell
        // with deferred sprites alone keeps them in collection order.
        if(drawCount > 0)
        {
            // The sort comes after markOverlapping because column 1 (position in indexs) is read
            // only there, and the sort moves column 0 alone.
            markOverlapping(indexs, 0, gx, gy, cellW, cellH);
            sortDrawList(drawCount, drawList);
            sortDrawList(deferCount, deferList);
        }
    }

    /**
     * For drawList entry listIndex, adds every non-type-0 sprite after it in the cell list that
     * overlaps both the cell area and that entry, deferring type 2. drawCount grows while the
     * recursion walks listIndex+1, so newly added entries are expanded too, and the depth equals
     * the final drawCount.
     */
    private void markOverlapping(short cellIndexes[], int listIndex, int gx, int gy, int cellW, int cellH)
    {
        short frameIndex = drawList[listIndex][0];
        int frameIndexInTileSet = frameIds[frameIndex];
        Image tileImage = map.externalTiles[frameIndexInTileSet & 0xfff].image;
        int tileX = xs[frameIndex];
        int tileY = ys[frameIndex];
        int frameW = xs[frameIndex] + tileImage.getWidth();
        int frameH = ys[frameIndex] + tileImage.getHeight();
        // Scanning starts after the entry's own position. The cell list is in ascending index
        // order, so only sprites that paint above it after sorting are pulled in.
        for(int k = drawList[listIndex][1] + 1; k < cellIndexes.length; k++)
        {
            short other = cellIndexes[k];
            frameIndexInTileSet = frameIds[other];
            tileImage = map.externalTiles[frameIndexInTileSet & 0xfff].image;
            int otherX = xs[other];
            int otherY = ys[other];
            int otherRight = xs[other] + tileImage.getWidth();
            int otherBottom = ys[other] + tileImage.getHeight();
            if(map.externalTiles[frameIndexInTileSet & 0xfff].tileType != 0)
            {
                if(otherRight <= gx || otherX >= gx + cellW || otherBottom <= gy || otherY >= gy + cellH)
                    continue;
                if(otherRight <= tileX || otherX >= frameW || otherBottom <= tileY || otherY >= frameH)
                    continue;
                if(map.externalTiles[frameIndexInTileSet & 0xfff].tileType == 2)
                    addDefer(other, k);
                else
                    addDraw(other, k);
            }
        }

        if(listIndex + 1 < drawCount)
            markOverlapping(cellIndexes, listIndex + 1, gx, gy, cellW, cellH);
    }

    /**
     * Draws each listed sprite whole, at its position relative to gx,gy. The 0xf000 bits of its
     * frame id choose the flip.
     */
    private void drawList(Graphics g, int gx, int gy, int count, short list[][])
    {
        for(int k = 0; k < count; k++)
        {
            int sprite = list[k][0];
            int frameIndexInTileSet = frameIds[sprite];
            Image tileImage = map.externalTiles[frameIndexInTileSet & 0xfff].image;
            int x = xs[sprite];
            int y = ys[sprite];
            int trans = frameIndexInTileSet & 0xf000;
            drawRepeatedRegion(g, 0, 0, tileImage.getWidth(), tileImage.getHeight(), x - gx, y - gy, tileImage, trans);
        }

    }

    /**
     * Selection sort by sprite index, ascending, which is load order, so later-loaded sprites
     * paint over earlier ones.
     */
    private void sortDrawList(int count, short list[][])
    {
        for(int k = 0; k < count - 1; k++)
        {
            int min = k;
            for(int k2 = k + 1; k2 < count; k2++)
                if(list[k2][0] < list[min][0])
                    min = k2;

            if(k != min)
            {
                short swap = list[k][0];
                list[k][0] = list[min][0];
                list[min][0] = swap;
            }
        }

    }

    /**
     * Each row holds [sprite index, position in the cell list]. The array is allocated once at 100
     * rows and reused by resetting the count.
     */
    private void clearDrawList()
    {
        if(drawList == null)
            drawList = new short[100][2];
        drawCount = 0;
    }

    private void clearDeferList()
    {
        if(deferList == null)
            deferList = new short[100][2];
        deferCount = 0;
    }

    /**
     * A sprite that is already listed is ignored, so markOverlapping can reach the same sprite
     * from several entries without repeating it.
     */
    private void addDraw(int sprite, int position)
    {
        for(int n = 0; n < drawCount; n++)
            if(drawList[n][0] == sprite)
                return;

        drawList[drawCount][0] = (short)sprite;
        drawList[drawCount][1] = (short)position;
        drawCount++;
    }

    private void addDefer(int sprite, int position)
    {
        for(int n = 0; n < deferCount; n++)
            if(deferList[n][0] == sprite)
                return;

        deferList[deferCount][0] = (short)sprite;
        deferList[deferCount][1] = (short)position;
        deferCount++;
    }

    /**
     * The record is a count, then count triples of shorts (frame id, x, y). buildGrid reads image
     * sizes, so map.externalTiles must already hold every referenced tile.
     */
    public void load(DataInputStream input) 
        throws IOException
    {
        short len = input.readShort();
        frameIds = new short[len];
        xs = new short[len];
        ys = new short[len];
        for(int i = 0; i < frameIds.length; i++)
        {
            frameIds[i] = input.readShort();
            xs[i] = input.readShort();
            ys[i] = input.readShort();
        }

        buildGrid();
    }

    public int getCellType(int x, int y)
    {
        // This layer has no cell types and always answers -1.
        return -1;
    }

    /**
     * Clips the sprite to the view box screenX..screenX2, screenY..screenY2, then maps the clipped
     * part into buffer coordinates modulo screenW and screenH. The part is split on any axis where
     * the end wraps to or below the start.
     */
    private final void drawSpriteParts(Graphics g, int screenX, int screenY, int screenX2, int screenY2, int screenW, int screenH, int index)
    {
        int frameIndexInTileSet = frameIds[index];
        int flip = frameIndexInTileSet & 0xf000;
        Image tileImage = map.externalTiles[frameIndexInTileSet & 0xfff].image;
        int x = xs[index];
        int y = ys[index];
        int x2 = xs[index] + tileImage.getWidth();
        int y2 = ys[index] + tileImage.getHeight();
        int x_start = x < screenX ? screenX : x;
        int y_start = y < screenY ? screenY : y;
        int x_end = x2 > screenX2 ? screenX2 : x2;
        int y_end = y2 > screenY2 ? screenY2 : y2;
        int widthIn = x_end - x_start;
        int heightIn = y_end - y_start;
        int xIn = x_start - x;
        int yIn = y_start - y;
        int x_c = x_start % screenW;
        int y_c = y_start % screenH;
        int end_x_c = x_end % screenW;
        int end_y_c = y_end % screenH;
        // Example: with screenW 240, x_start 200 and x_end 260, x_c is 200 and end_x_c is 20, so
        // this test fails. The 60-pixel width then splits into 40 pixels at buffer x 200 and 20 at
        // buffer x 0. If x_end lands on a multiple of screenW, end_x_c is 0 and the second piece
        // has zero width.
        if(end_x_c > x_c)
        {
            if(end_y_c > y_c)
            {
                drawRepeatedRegion(g, xIn, yIn, widthIn, heightIn, x_c, y_c, tileImage, flip);
            } else
            {
                drawRepeatedRegion(g, xIn, yIn, widthIn, heightIn - end_y_c, x_c, y_c, tileImage, flip);
                drawRepeatedRegion(g, xIn, (yIn + heightIn) - end_y_c, widthIn, end_y_c, x_c, 0, tileImage, flip);
            }
        } else
        if(end_y_c > y_c)
        {
            drawRepeatedRegion(g, xIn, yIn, widthIn - end_x_c, heightIn, x_c, y_c, tileImage, flip);
            drawRepeatedRegion(g, (xIn + widthIn) - end_x_c, yIn, end_x_c, heightIn, 0, y_c, tileImage, flip);
        } else
        {
            // Both axes wrap, so four pieces are drawn, one per buffer quadrant.
            drawRepeatedRegion(g, xIn, yIn, widthIn - end_x_c, heightIn - end_y_c, x_c, y_c, tileImage, flip);
            drawRepeatedRegion(g, xIn, (yIn + heightIn) - end_y_c, widthIn - end_x_c, end_y_c, x_c, 0, tileImage, flip);
            drawRepeatedRegion(g, (xIn + widthIn) - end_x_c, yIn, end_x_c, heightIn - end_y_c, 0, y_c, tileImage, flip);
            drawRepeatedRegion(g, (xIn + widthIn) - end_x_c, (yIn + heightIn) - end_y_c, end_x_c, end_y_c, 0, 0, tileImage, flip);
        }
    }

    /**
     * Maps the flip bits to a Sprite transform: 0x1000 alone mirrors horizontally, 0x2000 alone
     * flips vertically, and both rotate 180. The source rectangle is mirrored on each flipped axis
     * so the same visible part is taken. Example: image width 32, xIn 4, widthIn 10 with a
     * horizontal flip gives source x 18.
     */
    private final void drawRepeatedRegion(Graphics g, int xIn, int yIn, int widthIn, int heightIn, int screenX, int screenY, Image image, int flip)
    {
        int trans = Sprite.TRANS_NONE;
        int xInn = xIn;
        int yInn = yIn;
        int cewid = image.getWidth();
        int ceheight = image.getHeight();
        if((flip & 0x1000) != 0 && (flip & 0x2000) != 0)
        {
            trans = Sprite.TRANS_ROT180;
            xInn = (cewid - xIn) - widthIn;
            yInn = (ceheight - yIn) - heightIn;
        } else
        if((flip & 0x1000) != 0)
        {
            trans = Sprite.TRANS_MIRROR;
            xInn = (cewid - xIn) - widthIn;
        } else
        if((flip & 0x2000) != 0)
        {
            trans = Sprite.TRANS_MIRROR_ROT180;
            yInn = (ceheight - yIn) - heightIn;
        }
        g.drawRegion(image, xInn, yInn, widthIn, heightIn, trans, screenX, screenY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Splits the map into cells of map.width by map.height pixels. Each cell gets, in ascending
     * order, the indexes of sprites touching a window two cells wide and high that starts at that
     * cell. The < and > tests include sprites that only touch the window edge. tmp is scratch
     * sized to the sprite count.
     */
    private final void buildGrid()
    {
        int mapw = map.getMapPixelWidth();
        int maph = map.getMapPixelHeight();
        int cellw = map.width;
        int cellh = map.height;
        int cells = mapw / cellw;
        int rows = maph / cellh;
        cellSprites = new short[cells * rows][];
        short tmp[] = new short[frameIds.length];
		int i, j;
        for(i = 0; i < rows; i++)
        {
            for(j = 0; j < cells; j++)
            {
                int x = j * cellw;
                int y = i * cellh;
                int x2 = (j + 2) * cellw;
                int y2 = (i + 2) * cellh;
                int c = 0;
                for(int k = 0; k < frameIds.length; k++)
                {
                    int frameIndexInTileSet = frameIds[k];
                    Image tileImage = map.externalTiles[frameIndexInTileSet & 0xfff].image;
                    int x1 = xs[k];
                    int y1 = ys[k];
                    int sx2 = xs[k] + tileImage.getWidth();
                    int sy2 = ys[k] + tileImage.getHeight();
                    if(sx2 < x || x1 > x2 || sy2 < y || y1 > y2)
                        continue;
                    tmp[c] = (short)k;
                    c++;
                }

                cellSprites[i * cells + j] = new short[c];
                System.arraycopy(tmp, 0, cellSprites[i * cells + j], 0, c);
            }

        }
    }

    /**
     * The low 12 bits index map.externalTiles, and bits 0x1000 and 0x2000 hold the flip.
     */
    private short frameIds[];
    private short xs[];
    private short ys[];
    /**
     * One index list per grid cell, row-major, with mapPixelWidth / width cells per row.
     */
    private short cellSprites[][];
    private int drawCount;
    private int deferCount;
    private short drawList[][];
    private short deferList[][];
}
