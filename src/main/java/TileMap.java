import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A row of square tiles, each as wide as the image is high; tile i starts at x = i * size.
 */
public final class TileMap {
    private Image image;
    private int size;

    public static TileMap load(String path) {
        TileMap map = new TileMap();
        map.image = ResourceLoader.loadImage(path);
        map.size = map.image.getHeight();
        return map;
    }

    public void drawTile(Graphics g, int tile, int x, int y) {
        DrawUtil.drawRegion(g, image, tile * size, 0, size, size, 0, x, y);
    }
}
