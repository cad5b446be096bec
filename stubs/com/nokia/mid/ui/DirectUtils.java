// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    /** Draws through g; FLIP_HORIZONTAL mirrors the whole image, which then starts at (x, y). */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                // Like the phone's API, an anchor without a vertical part is not a legal one.
                if ((anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM)) == 0)
                    throw new IllegalArgumentException("illegal anchor " + anchor);
                if ((manipulation & FLIP_HORIZONTAL) != 0)
                    g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
                else
                    g.drawImage(image, x, y, anchor);
            }
        };
    }
}
