/**
 * An actor with hit points.
 */
public abstract class HeroData extends Entity {
    private static Sprite[] heroImages = new Sprite[4];
    public int hp;
    public int loadState;

    /** The hero's own look for a facing, shown while effect 12 runs. */
    public static Sprite getHeroImage(int mode) {
        if (heroImages[mode] == null) {
            heroImages[mode] = Sprite.load("h" + mode);
        }
        return heroImages[mode];
    }
}
