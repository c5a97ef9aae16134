import javax.microedition.lcdui.Graphics;

/**
 * An actor drawn from parts: the form's body /f/<scene> and up to six Sprite parts. stats holds the
 * running effects, [n][0] ticks left and [n][1] value; statValues[0] the base stats and [1] the
 * lasting additions. People and monsters of a map are Scenes too.
 */
public class Scene extends HeroData {
    public Sprite[] sprites = new Sprite[6];
    private int[] partFrames = new int[6];
    public int[][] stats = new int[16][2];
    public int[][] statValues = new int[2][9];
    /** The facing: 0 up, 1 down, 2 left, 3 right. */
    public int mode = 1;
    public int speed = 4;
    public int stage;
    public int frameIndex;
    public int baseStat;
    public Sprite armorSprite;
    private Sprite2 body;

    public final void loadScene(String name) {
        body = Sprite2.load("/f/" + name);
    }

    public final void setSprite(int slot, Sprite sprite) {
        setSprite(slot, sprite, -1);
    }

    /** frame -1 follows the walk; any other frame is held. */
    public final void setSprite(int slot, Sprite sprite, int frame) {
        sprites[slot] = sprite;
        partFrames[slot] = frame;
    }

    public final void drawSprite(Graphics g, int id, int frame, int x, int y) {
        GameScreen.uiSprites.drawFrame(g, id + frame, x - Audio.cameraX, y - Audio.cameraY);
    }

    /** A tap at screen x, y hits the 48 x 64 box standing on the feet of an entity still in play. */
    public final boolean hitTest(int x, int y, Entity e) {
        x += Audio.cameraX;
        y += Audio.cameraY;
        return !e.finished && x >= e.x - 24 && x <= e.x + 24 && y >= e.y - 64 && y <= e.y;
    }

    public final void updateEffects() {
        for (int i = 0; i < stats.length; i++) {
            if (stats[i][0] > 0) {
                stats[i][0]--;
            }
        }
    }

    public final void adjustHp(int amount) {
        hp += amount;
        if (hp > getStat((byte) 3)) {
            hp = getStat((byte) 3);
        }
        if (hp < 0) {
            hp = 0;
        }
    }

    /** base plus step for each ten levels of the hero. */
    public final int computeValue(int base, int step) {
        return base + step * (PlayerData.heroLevel / 10);
    }

    public final int getStat(byte id) {
        return statValues[0][id] + statValues[1][id];
    }

    public final void clear() {
        stats = new int[16][2];
        statValues[1] = new int[9];
    }

    public void paint(Graphics g) {
        int x = this.x - Audio.cameraX;
        int y = this.y - Audio.cameraY;
        if (body != null) {
            body.drawFrame(g, mode, x, y);
        }
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                sprites[i].sheet.drawFrame(g, partFrames[i] >= 0 ? partFrames[i] : mode * 4 + frameIndex % 4, x, y);
            }
        }
    }

    public void update() {
        updateEffects();
    }
}
