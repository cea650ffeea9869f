/*
 * Maps touches on a fixed grid of on-screen buttons to key codes and feeds them to KeyState as if
 * a key had been pressed or released. findButton scans the button rectangles and mapKey turns the
 * matching row into a key code. Drags only record the pointer position.
 */
package module.ekernel.input;

import javax.microedition.lcdui.Graphics;

public class SoftKeyPad
{
    private static SoftKeyPad instance;
    private int pointerFlags;
    public int x;
    public int y;
    // x, y, width, height, key flag of each on-screen button
    private static final int KEY_ARRAY[][] = {
        {0, 320, 76, 25, 1024},
        {82, 320, 76, 25, 4},
        {164, 320, 76, 25, 4096},
        {0, 347, 76, 25, 1},
        {82, 347, 76, 25, 16},
        {164, 347, 76, 25, 2},
        {0, 374, 76, 25, 32768},
        {82, 374, 76, 25, 8},
        {164, 374, 76, 25, 131072},
        {0, 401, 76, 25, 128},
        {82, 401, 76, 25, 512},
        {164, 401, 76, 25, 256},
        {0, 295, 76, 25, 262144},
        {164, 295, 76, 25, 524288}
    };
    /**
     * Code chosen by the latest hit in findButton, or 1000 after a release; it is kept between
     * calls.
     */
    int lastKeyCode;
    private static final int ADV_MAP[][] = {
        {0, 12}, {1, 13}, {2, 14}, {3, 15}, {4, 16}, {5, 17}, {6, 18}, {7, 19}, {8, 20},
        {9, 21}, {10, 22}, {11, 23}
    };

    public static SoftKeyPad getInstance() {
        if (instance == null) {
            instance = new SoftKeyPad();
        }
        return instance;
    }

    public final void onPointerPressed(int x, int y) {
        int btn = findButton(x, y);
        // Going through KeyState makes a tap feed the same queue as a hardware key; a tap at (100,
        // 330) hits row 1, which gives code 50 and then flag 4.
        KeyState.getInstance().pressKey(btn);
    }

    public final void onPointerReleased(int x, int y) {
        int btn = findButton(x, y);
        KeyState.getInstance().releaseKey(btn);
        // Set after the release is handled, so a later press that hits no button reports 1000,
        // which keyToFlag turns into flag 0.
        lastKeyCode = 1000;
    }

    public final void onPointerDragged(int x, int y) {
        pointerFlags |= 4;
        this.x = x;
        this.y = y;
    }

    /**
     * Rows 0 to 11 give the Canvas key constants KEY_NUM1 to KEY_NUM9, KEY_STAR, KEY_NUM0 and
     * KEY_POUND, and rows 12 and 13 give the soft key codes -6 and -7; for every row, keyToFlag of
     * the code equals the flag in that row's fifth column.
     */
    public void mapKey(int i) {
        switch (i) {
            case 0: lastKeyCode = 49; break;
            case 1: lastKeyCode = 50; break;
            case 2: lastKeyCode = 51; break;
            case 3: lastKeyCode = 52; break;
            case 4: lastKeyCode = 53; break;
            case 5: lastKeyCode = 54; break;
            case 6: lastKeyCode = 55; break;
            case 7: lastKeyCode = 56; break;
            case 8: lastKeyCode = 57; break;
            case 9: lastKeyCode = 42; break;
            case 10: lastKeyCode = 48; break;
            case 11: lastKeyCode = 35; break;
            case 12: lastKeyCode = -6; break;
            case 13: lastKeyCode = -7; break;
        }
    }

    protected int findButton(int x, int y) {
        // Bounds are strict, so a point on a button's edge misses it; when no button contains the
        // point, the previous lastKeyCode is returned unchanged.
        for (int i = 0; i < 14; i++) {
            if (x > KEY_ARRAY[i][0]
                    && x < KEY_ARRAY[i][0] + KEY_ARRAY[i][2]
                    && y > KEY_ARRAY[i][1]
                    && y < KEY_ARRAY[i][1] + KEY_ARRAY[i][3]) {
                mapKey(i);
            }
        }
        return lastKeyCode;
    }

    public final void paintPad(Graphics g) {
    }
}
