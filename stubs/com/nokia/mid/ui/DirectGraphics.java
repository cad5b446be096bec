// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/** Image drawing with a manipulation, such as a horizontal flip. */
public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
