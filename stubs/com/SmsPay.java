package com;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the listener interface of an SMS billing SDK that cannot be had. The game's canvas
 * implements it; PayCanvas reports each request's result through updateSmsPay (1 paid, 0 not).
 */
public interface SmsPay {
    void updateSmsPay(int result);

    void drawOther(Graphics g);

    void keyPointerOther();
}
