/**
 * An actor part: the sheet /a/<name>, four frames a facing (up, down, left, right).
 */
public final class Sprite {
    public Sprite2 sheet;

    public static Sprite load(String name) {
        Sprite sprite = new Sprite();
        sprite.sheet = Sprite2.load("/a/" + name);
        return sprite;
    }
}
