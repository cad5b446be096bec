// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas that takes the full screen. */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
