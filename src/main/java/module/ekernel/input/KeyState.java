/*
 * Singleton that turns raw key codes into single-bit flags and queues them. pressKey records the
 * code, converts it with keyToFlag and pushes the flag into a small ring buffer whose oldest entry
 * is overwritten when full. releaseKey clears the current flag. Hardware keys reach it through
 * MainCanvas and screen taps through SoftKeyPad.
 */
package module.ekernel.input;

import javax.microedition.lcdui.Canvas;

public class KeyState {
    private static KeyState instance;
    protected int bufferSize;
    /**
     * Flag of the key currently down, or 0 after a release or reset.
     */
    protected int currentKey;
    /**
     * writeIndex is the next slot to fill and readIndex the oldest unread entry.
     */
    protected int writeIndex;
    protected int readIndex;
    protected int[] buffer;
    protected int heldKey;
    protected int lastKey;
    protected boolean active;

    public static KeyState getInstance() {
        if (instance == null) {
            instance = new KeyState();
        }
        return instance;
    }

    private KeyState() {
        bufferSize = 3;
        setBufferSize(bufferSize);
    }

    public void pressKey(int keyCode) {
        lastKey = keyCode;
        currentKey = keyToFlag(keyCode);
        enqueue(currentKey);
    }

    /**
     * The released code is not checked, so releasing any key clears the state of whichever key is
     * down.
     */
    public void releaseKey(int keyCode) {
        currentKey = 0;
        heldKey = 0;
    }

    public int getCurrentKey() {
        return currentKey;
    }

    /**
     * Empties the queue by resetting the indices; the stored values stay in the array but are no
     * longer reachable.
     */
    public void reset() {
        readIndex = 0;
        writeIndex = 0;
        currentKey = 0;
        active = false;
    }

    /**
     * Allocates a fresh array, so anything queued before is discarded.
     */
    public void setBufferSize(int size) {
        bufferSize = size;
        readIndex = 0;
        writeIndex = 0;
        buffer = new int[size];
    }

    // ring buffer: when full, the oldest entry is dropped
    public void enqueue(int keyCode) {
        buffer[writeIndex] = keyCode;
        writeIndex++;
        if (writeIndex >= bufferSize) {
            writeIndex = 0;
        }
        // With size 3, queuing a, b and c leaves writeIndex at 0, equal to readIndex, which then
        // moves to 1 and drops a; the ring therefore holds at most size minus one entries, here
        // two.
        if (writeIndex == readIndex) {
            readIndex++;
            if (readIndex >= bufferSize) {
                readIndex = 0;
            }
        }
    }

    /**
     * Each result is a single bit, and several codes share one, so a digit key and the matching
     * device code give the same flag; e.g. KEY_NUM5 and -5 both give 16. Codes with no case, such
     * as 1000, give 0.
     */
    protected int keyToFlag(int keyCode) {
        int result = 0;
        switch (keyCode) {
            case -1:
            case 1:
            case Canvas.KEY_NUM2:
                result = 4;
                break;
            case -2:
            case 6:
            case Canvas.KEY_NUM8:
                result = 8;
                break;
            case 2:
            case -3:
            case Canvas.KEY_NUM4:
                result = 1;
                break;
            case -4:
            case 5:
            case Canvas.KEY_NUM6:
                result = 2;
                break;
            case Canvas.KEY_POUND:
                result = 256;
                break;
            case Canvas.KEY_NUM0:
                result = 512;
                break;
            case Canvas.KEY_STAR:
                result = 128;
                break;
            case Canvas.KEY_NUM5:
            case -5:
                result = 16;
                break;
            case Canvas.KEY_NUM7:
                result = 32768;
                break;
            case Canvas.KEY_NUM9:
                result = 131072;
                break;
            case Canvas.KEY_NUM1:
                result = 1024;
                break;
            case Canvas.KEY_NUM3:
                result = 4096;
                break;
            case -6:
                result = 262144;
                break;
            case -7:
                result = 524288;
        }
        return result;
    }
}
