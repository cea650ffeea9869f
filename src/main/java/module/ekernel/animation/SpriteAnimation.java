/*
 * Keeps one lazily loaded animation per slot of a static table sized by allocate, which must run
 * before get, load or releaseAll. load parses a package block into part lists, each part a sprite
 * id with x and y offsets, plus rows of part-list indexes with optional per-row rectangles. It
 * then loads the sprite set whose number comes from the first header name. drawFrame and
 * drawClippedFrame pick a row from the low 16 bits of the flags and a step within it, then draw
 * each part through the sprite set, mirroring offsets when the top two flag bits are set. The mode
 * stored per slot decides which animations releaseAll frees.
 */
package module.ekernel.animation;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import module.ekernel.object.ResourceHeader;
import module.ekernel.sptset.midp2image.SpriteSet;
import module.utils.ResourceUtils;

/**
 * Packed sequence animation loaded from a resource package.
 */
public final class SpriteAnimation extends ResourceHeader {

    /**
     * Mode each slot was loaded with; releaseAll frees slots in mode 0 or 2, and setMode never
     * overwrites a 1, so mode 1 keeps an animation across releaseAll.
     */
    private static int[] loadModes;
    /**
     * Loaded animations by slot; null until loaded, after releaseAll, or after a failed load.
     */
    private static SpriteAnimation[] instances;
    /**
     * Number of part lists; partCounts, partIds and both offset arrays have one entry per list.
     */
    private short sequenceCount;
    private short[] partCounts;
    /**
     * partIds[s][i] is the sprite part of item i in list s, with its offsets at the same indexes
     * of partOffsetX and partOffsetY.
     */
    private short[][] partIds;
    private byte[][] partOffsetX;
    private byte[][] partOffsetY;
    /**
     * Number of rows in frameSequences, and the length of the rect and ctrl arrays when present.
     */
    private short frameCount;
    /**
     * Length of each row of frameSequences.
     */
    private short[] frameParts;
    /**
     * frameSequences[r][f] is the part list drawn for row r at step f.
     */
    private short[][] frameSequences;
    /**
     * Present only when hasRect was read as true, otherwise null; the ctrl arrays follow the same
     * rule with hasCtrl.
     */
    public byte[] rectX;
    public byte[] rectY;
    public byte[] rectW;
    public byte[] rectH;
    public byte[] ctrlX;
    public byte[] ctrlY;
    public byte[] ctrlW;
    public byte[] ctrlH;
    public short boundX;
    public short boundY;
    public short boundW;
    public short boundH;
    public boolean hasRect;
    public boolean hasCtrl;
    /**
     * Sprite set number, parsed from the first header name and also passed to SpriteSet.setState.
     */
    private int sptIndex;
    private SpriteSet spriteSet;
    public int index;
    public int extraFlag;
    public static boolean paused = false;

    /**
     * Replaces both tables, so every animation loaded before is dropped from the registry without
     * dispose.
     */
    public static void allocate(int count) {
        instances = new SpriteAnimation[count];
        loadModes = new int[count];
    }

    private SpriteAnimation() {
    }

    public short getFrameCount() {
        return frameCount;
    }

    /**
     * Returns the length of the given row of frameSequences, that is, how many steps drawFrame
     * accepts for it.
     */
    public short getPartCount(int sequence) {
        return frameParts[sequence];
    }

    /**
     * A negative step draws nothing; the row and step lookups run before the try, so a bad index
     * there reaches the caller, while an exception while drawing parts is printed and skips the
     * remaining parts.
     */
    public final void drawFrame(Graphics graphics, int x, int y, int flags, int frame, int imageFrame) {
        int flipX;
        int flipY;
        int sequence;
        int partCount;
        if (frame < 0) {
            return;
        }
        // Bit 31 mirrors horizontally and bit 30 vertically; both stay in place so they can be
        // ORed into the part flags.
        flipX = flags & Integer.MIN_VALUE;
        flipY = flags & 1073741824;
        // E.g. flags Integer.MIN_VALUE | 3 with step 2 mirrors horizontally and draws the list at
        // frameSequences[3][2].
        sequence = frameSequences[flags & 65535][frame];
        partCount = partCounts[sequence];
        try {
            for (int i = 0; i < partCount; i++) {
                // The mask undoes sign extension of the stored short, e.g. -1 becomes 65535, and
                // keeps bits 30 and 31 clear for the flip flags ORed in below.
                int part = partIds[sequence][i] & 65535;
                int offsetX = partOffsetX[sequence][i];
                if (flipX != 0) {
                    offsetX = -offsetX;
                }
                int offsetY = partOffsetY[sequence][i];
                if (flipY != 0) {
                    offsetY = -offsetY;
                }
                spriteSet.drawTopLeft(graphics, x + offsetX, y + offsetY, part | flipX | flipY, imageFrame);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same part walk as drawFrame but through drawClipped with the given clip rectangle, without
     * the negative step check or the catch, and with part ids masked to their low 24 bits.
     */
    public final void drawClippedFrame(Graphics graphics, int x, int y, int flags, int frame, int imageFrame, int clipX, int clipY, int clipWidth, int clipHeight) {
        int flipX;
        int flipY;
        int sequence;
        int partCount;
        short[][] ids;
        byte[][] offX;
        byte[][] offY;
        SpriteSet sprites;
        flipX = flags & Integer.MIN_VALUE;
        flipY = flags & 1073741824;
        sequence = frameSequences[flags & 65535][frame];
        partCount = partCounts[sequence];
        ids = partIds;
        offX = partOffsetX;
        offY = partOffsetY;
        sprites = spriteSet;
        for (int i = 0; i < partCount; i++) {
            int part = ids[sequence][i] & 16777215;
            int offsetX = offX[sequence][i];
            if (flipX != 0) {
                offsetX = -offsetX;
            }
            int offsetY = offY[sequence][i];
            if (flipY != 0) {
                offsetY = -offsetY;
            }
            sprites.drawClipped(graphics, x + offsetX, y + offsetY, part | flipX | flipY, imageFrame, 0, clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Frees slots loaded in mode 0 or 2 and clears them, so the next get or load reads them again;
     * mode 1 slots stay, and afterwards the sprite sets no longer in use are released.
     */
    public static void releaseAll() {
        for (int i = 0; i < loadModes.length; i++) {
            if ((loadModes[i] == 0 || loadModes[i] == 2) && instances[i] != null) {
                instances[i].dispose();
                instances[i] = null;
            }
        }
        SpriteSet.releaseUnused();
    }

    /**
     * Clears all arrays and the sprite set reference; only releaseAll also clears the slot in
     * instances.
     */
    public final void dispose() {
        rectH = null;
        rectW = null;
        rectY = null;
        rectX = null;
        ctrlH = null;
        ctrlW = null;
        ctrlY = null;
        ctrlX = null;
        for (int i = 0; i < frameSequences.length; i++) {
            frameSequences[i] = null;
        }
        frameSequences = null;
        for (int i = 0; i < partIds.length; i++) {
            partIds[i] = null;
            partOffsetX[i] = null;
            partOffsetY[i] = null;
        }
        partIds = null;
        partOffsetX = null;
        partOffsetY = null;
        partCounts = null;
        frameParts = null;
        spriteSet = null;
    }

    /**
     * Loads a missing slot from the default package in mode 2; if that load fails, the slot stays
     * null and null is returned.
     */
    public static SpriteAnimation get(int index) {
        if (instances[index] == null) {
            load("/res/ani.bin", index, 2);
        }
        return instances[index];
    }

    /**
     * Only valid for a loaded slot, since it reads sptIndex from instances[index]; the sprite set
     * gets the new mode even when the stored one stays 1.
     */
    protected static void setMode(int index, int mode) {
        if (loadModes[index] != 1) {
            loadModes[index] = mode;
        }
        SpriteSet.setState(instances[index].sptIndex, mode);
    }

    /**
     * Returns the existing animation after updating its mode, or reads block index of the package;
     * any exception leaves the slot null and returns null.
     */
    public static SpriteAnimation load(String path, int index, int mode) {
        SpriteAnimation animation;
        if (instances[index] != null) {
            setMode(index, mode);
            return instances[index];
        }

        animation = new SpriteAnimation();
        try {
            DataInputStream inputStream = ResourceUtils.openResourceStream(path, index);
            animation.readHeader(inputStream);

            // One byte after the header is read and not used.
            inputStream.readByte();
            animation.sequenceCount = inputStream.readShort();

            animation.partCounts = new short[animation.sequenceCount];
            animation.partIds = new short[animation.sequenceCount][];
            animation.partOffsetX = new byte[animation.sequenceCount][];
            animation.partOffsetY = new byte[animation.sequenceCount][];

            for (int i = 0; i < animation.sequenceCount; i++) {
                // Counts are read as signed bytes, so up to 127 entries; a larger stored count
                // turns negative, the array allocation throws, and the load returns null.
                animation.partCounts[i] = (short) inputStream.readByte();
                animation.partIds[i] = new short[animation.partCounts[i]];
                animation.partOffsetX[i] = new byte[animation.partCounts[i]];
                animation.partOffsetY[i] = new byte[animation.partCounts[i]];

                for (int j = 0; j < animation.partCounts[i]; j++) {
                    animation.partIds[i][j] = inputStream.readShort();
                    animation.partOffsetX[i][j] = inputStream.readByte();
                    animation.partOffsetY[i][j] = inputStream.readByte();
                }
            }

            animation.hasRect = inputStream.readBoolean();
            animation.hasCtrl = inputStream.readBoolean();
            animation.frameCount = inputStream.readShort();
            
            if (animation.hasRect) {
                animation.rectX = new byte[animation.frameCount];
                animation.rectY = new byte[animation.frameCount];
                animation.rectW = new byte[animation.frameCount];
                animation.rectH = new byte[animation.frameCount];
            }
            
            if (animation.hasCtrl) {
            	animation.ctrlX = new byte[animation.frameCount];
            	animation.ctrlY = new byte[animation.frameCount];
            	animation.ctrlW = new byte[animation.frameCount];
            	animation.ctrlH = new byte[animation.frameCount];
            }
            
            animation.frameParts = new short[animation.frameCount];
            animation.frameSequences = new short[animation.frameCount][];

            for (int i = 0; i < animation.frameCount; i++) {
            	
                if (animation.hasRect) {
                	animation.rectX[i] = inputStream.readByte();
                	animation.rectY[i] = inputStream.readByte();
                	animation.rectW[i] = inputStream.readByte();
                	animation.rectH[i] = inputStream.readByte();
                }
                
                if (animation.hasCtrl) {
                	animation.ctrlX[i] = inputStream.readByte();
                	animation.ctrlY[i] = inputStream.readByte();
                	animation.ctrlW[i] = inputStream.readByte();
                	animation.ctrlH[i] = inputStream.readByte();
                }

                animation.frameParts[i] = (short) inputStream.readByte();
                animation.frameSequences[i] = new short[animation.frameParts[i]];

                for (int j = 0; j < animation.frameParts[i]; j++) {
                    animation.frameSequences[i][j] = inputStream.readShort();
                    // Values from -256 to -1 are shifted up by 256, e.g. a stored -56 becomes 200;
                    // lower values stay negative.
                    if (animation.frameSequences[i][j] < 0) {
                        animation.frameSequences[i][j] =
                                (short) (animation.frameSequences[i][j] + 256);
                    }
                }
            }

            animation.boundX = inputStream.readShort();
            animation.boundY = inputStream.readShort();
            animation.boundW = inputStream.readShort();
            animation.boundH = inputStream.readShort();
            animation.extraFlag = inputStream.readByte();

            if (animation.extraFlag > 0) {
            }

            // Registered before the sprite set loads; if the name parse or that load throws, the
            // catch clears the slot again.
            instances[index] = animation;
            instances[index].index = index;

            inputStream.close();
            inputStream = null;

            // The sprite set index is the numeric file name in the first header entry.
            String name = animation.names[0];
            // E.g. a first name of /res/12.png gives the text between the slash found from
            // position 2 on and the first dot, which is 12.
            animation.sptIndex = Integer.parseInt(name.substring(
                    name.indexOf("/", 2) +1, name.indexOf(".")));

            animation.spriteSet = SpriteSet.loadSprite("/res/spt.bin", animation.sptIndex, mode);
            // Recorded only after the sprite set has loaded, so a failed load never reaches this
            // line.
            loadModes[index] = mode;
        } catch (Exception e) {
            e.printStackTrace();
            instances[index] = null;
            animation = null;
        }
        return animation;
    }
}
