/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no
 * package registry serves: a plain MIDP Canvas shown in full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
