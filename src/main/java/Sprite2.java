import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame sheet: the image at path, and at path + ".hy" two short tables (ResourceLoader.readShorts):
 * the frames {sx, sy, w, h, dx, dy}, each drawn with its top left at x + dx, y + dy, then the
 * actions, each a list of frame ids played in a loop.
 */
public final class Sprite2 {
    private Image image;
    private short[][] frames;
    private short[][] actions;
    private int action;
    private int step;
    private int x;
    private int y;
    public short spriteId;
    public int dir;

    public static Sprite2 load(String path) {
        Sprite2 sprite = new Sprite2();
        sprite.image = ResourceLoader.loadImage(path);
        try {
            DataInputStream in = new DataInputStream(Sprite2.class.getResourceAsStream(path + ".hy"));
            sprite.frames = ResourceLoader.readShorts(in, null);
            sprite.actions = ResourceLoader.readShorts(in, null);
            in.close();
        } catch (Exception e) {
            throw new RuntimeException(path);
        }
        return sprite;
    }

    public void drawFrame(Graphics g, int frame, int x, int y) {
        short[] f = frames[frame];
        if (DrawUtil.clipping) {
            g.setClip(DrawUtil.clipX, DrawUtil.clipY, DrawUtil.clipW, DrawUtil.clipH);
        }
        g.drawRegion(image, f[0], f[1], f[2], f[3], 0, x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
        if (DrawUtil.clipping) {
            g.setClip(0, 0, 640, 360);
        }
    }

    public void setAction(int action) {
        this.action = action;
        step = 0;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Leaves the full-screen clip, as drawFrame does after a clipped draw. */
    public void paint(Graphics g) {
        drawFrame(g, actions[action][step], x, y);
        g.setClip(0, 0, 640, 360);
    }

    public void nextFrame() {
        step = (step + 1) % actions[action].length;
    }
}
