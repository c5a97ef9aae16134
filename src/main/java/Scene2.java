import javax.microedition.lcdui.Graphics;

/**
 * A screen scene run by MainCanvas: loaded when it becomes current, released when replaced.
 */
public interface Scene2 {
    void loadResources();

    void releaseResources();

    void update();

    void render(Graphics g);

    /** Returns the key bits a tap at x, y stands for, 0 when it hits nothing. */
    int handleTouch(int x, int y);
}
