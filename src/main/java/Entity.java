import javax.microedition.lcdui.Graphics;

/**
 * Anything placed on the map. type 2 is a person, 4 and 5 are monsters.
 */
public abstract class Entity {
    public int x;
    public int y;
    public int type;
    public int subType;
    public boolean finished;

    public abstract void paint(Graphics g);

    public abstract void update();
}
