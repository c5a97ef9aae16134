/*
 * Starts the game: startApp makes the MainCanvas singleton current and runs it on one loop thread,
 * and instance gives other code the running MIDlet.
 */
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet {
    public static Midlet instance;
    private Thread loop;

    public Midlet() {
        instance = this;
    }

    protected void startApp() {
        MainCanvas canvas = MainCanvas.getInstance();
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
        // startApp runs again after a pause; the loop thread is started once.
        if (loop == null) {
            loop = new Thread(canvas);
            loop.start();
        }
    }

    protected void pauseApp() {
    }

    /**
     * Public, so other classes can call it to exit; it only reports the end to the platform.
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
