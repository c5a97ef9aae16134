/*
 * Every dropped sprite stays in one Vector for the whole run; newSprite reuses the first finished
 * one or appends a new one, so the Vector only grows. update and paint walk all of it, finished
 * sprites included, which return at once or draw nothing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The pool of dropped-item sprites: a finished sprite is handed out again.
 */
public final class SoundManager {
    private static SoundManager instance;
    private final Vector sprites = new Vector();

    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    public final Sprite3 newSprite() {
        for (int i = 0; i < sprites.size(); i++) {
            Sprite3 sprite = (Sprite3) sprites.elementAt(i);
            // A reused sprite keeps its old state until the caller sets it up again; setup clears
            // finished.
            if (sprite.finished) {
                return sprite;
            }
        }
        Sprite3 sprite = new Sprite3();
        sprites.addElement(sprite);
        return sprite;
    }

    public final void stopAll() {
        for (int i = 0; i < sprites.size(); i++) {
            ((Sprite3) sprites.elementAt(i)).finished = true;
        }
    }

    public final void update() {
        for (int i = 0; i < sprites.size(); i++) {
            ((Sprite3) sprites.elementAt(i)).update();
        }
    }

    public final void paint(Graphics g) {
        for (int i = 0; i < sprites.size(); i++) {
            ((Sprite3) sprites.elementAt(i)).paint(g);
        }
    }
}
