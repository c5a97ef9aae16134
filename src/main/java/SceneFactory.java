/*
 * Holds the shared menu images and arrow sheet, and gives the first screen scene, the StringTable
 * singleton.
 */
import javax.microedition.lcdui.Image;

public final class SceneFactory {
    public static Image backdrop;
    public static Image menuImage;
    public static Image buttonImage;
    public static Sprite2 arrowSprite;

    public static Scene2 createStartScene() {
        return StringTable.getInstance();
    }
}
