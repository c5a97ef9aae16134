import javax.microedition.lcdui.Graphics;

/**
 * A dropped item: it shows its tile where it fell, waits its delay, then flies to the hero and is
 * finished on reaching it.
 */
public final class Sprite3 extends Entity {
    private TileMap map;
    private int tile;
    private int delay;
    private int step;
    public int tintIndex;
    public short[] pose = new short[3];

    public final void setup(TileMap map, int tile, int a, int b, int c, int x, int y, int delay, int d) {
        this.map = map;
        this.tile = tile;
        this.x = x;
        this.y = y;
        this.delay = delay;
        finished = false;
    }

    /** The flight: step pixels a tick toward the hero once the delay is over. */
    public final void setAnimation(int step, int a, int b, int c, int d) {
        this.step = step;
    }

    /** What the sprite carries: kind, id and count. */
    public final void setPose(int kind, int id, int count) {
        pose[0] = (short) kind;
        pose[1] = (short) id;
        pose[2] = (short) count;
    }

    public final void update() {
        if (finished) {
            return;
        }
        if (delay > 0) {
            delay--;
            return;
        }
        int dx = PlayerData.hero.x - x;
        int dy = PlayerData.hero.y - 32 - y;
        int speed = step * 4;
        if (Math.abs(dx) <= speed && Math.abs(dy) <= speed) {
            finished = true;
            return;
        }
        x += dx > speed ? speed : dx < -speed ? -speed : dx;
        y += dy > speed ? speed : dy < -speed ? -speed : dy;
    }

    public final void paint(Graphics g) {
        if (!finished) {
            map.drawTile(g, tile, x - Audio.cameraX, y - Audio.cameraY);
        }
    }
}
