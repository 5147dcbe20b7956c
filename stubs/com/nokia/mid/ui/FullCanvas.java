/*
 * Stand-in for com.nokia.mid.ui.FullCanvas of the Nokia UI API, which no package registry serves:
 * a MIDP 2.0 Canvas that takes the whole screen. Only the constructor that BoardCanvas calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    /**
     * Unlike Nokia's FullCanvas, which throws on addCommand, this stub accepts commands.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
