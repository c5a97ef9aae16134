package com;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing SDK's pay screen, which cannot be had. It sends no message and
 * charges nothing: every request is answered unpaid (updateSmsPay(0)). No setting makes it pay.
 */
public class PayCanvas {
    private final SmsPay listener;

    public PayCanvas(MIDlet midlet, SmsPay listener, String gameId, String param, String channel, String saveName,
            int width, int height, boolean sound, boolean fullScreen) {
        this.listener = listener;
    }

    /** Asks for the payment of package index; the answer is always unpaid. */
    public void pay(int index) {
        listener.updateSmsPay(0);
    }
}
