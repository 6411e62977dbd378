package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which the emulator lacks: only the image
 * drawing the game calls, done through MIDP's Graphics (see DirectUtils).
 */
public interface DirectGraphics {
   int FLIP_HORIZONTAL = 8192;

   void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
