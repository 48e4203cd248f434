/*
 * Stand-in for the phone maker's FullCanvas, a device API that no package registry serves. It is
 * only what GameScreen (the other version's canvas) needs to compile and run: a Canvas that shows
 * itself in full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
