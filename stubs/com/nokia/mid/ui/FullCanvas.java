package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone maker's full-screen Canvas (not served by any registry): a MIDP 2.0
 * Canvas switched to full-screen mode.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
