import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator in this JVM (one MIDlet a JVM: surefire forks per test class)
 * and presses keys and taps the screen on its canvas as the phone does.
 */
public final class Phone {
    public static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
            RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            KEY0 = Canvas.KEY_NUM0;
    public static MainCanvas canvas;

    public static MainCanvas start() throws Exception {
        return start("game.jad");
    }

    /** Starts the MIDlet with the application properties of a JAD file. */
    public static synchronized MainCanvas start(String jad) throws Exception {
        if (canvas == null) {
            Headless.main(new String[] {"--resizableDevice", "640", "360", "--rms", "memory", "--appclassloader",
                    "system", "--propertiesjad", jad, "Midlet"});
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return Midlet.instance != null && get(MainCanvas.getInstance(), "scene") != null;
                }
            });
            canvas = MainCanvas.getInstance();
            Thread.sleep(300);
        }
        return canvas;
    }

    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        if (!within(5000, condition)) {
            throw new AssertionError("timed out");
        }
    }

    private static boolean within(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(5);
        }
        return true;
    }

    /** Waits n frames of the loop. */
    public static void frames(int n) throws InterruptedException {
        Thread.sleep(n * 80L + 40);
    }

    /** Presses a key until the game has taken it, then lets it go. */
    public static void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        within(400, new Callable<Boolean>() {
            public Boolean call() {
                return (MainCanvas.keyMask & 0xffff & ~0x4000) == 0;
            }
        });
        canvas.keyReleased(keyCode);
        frames(1);
    }

    /** Holds a key for n frames. */
    public static void hold(int keyCode, int n) throws Exception {
        canvas.keyPressed(keyCode);
        frames(n);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    public static void tap(int x, int y) throws Exception {
        canvas.pointerPressed(x, y);
        frames(2);
        canvas.pointerReleased(x, y);
        frames(1);
    }

    /** From the title list: start game, then fire on a slot; waits until the map is in play. */
    public static void enterGame(int slot) throws Exception {
        StringTable title = StringTable.getInstance();
        set(title, "scrollOffset", (byte) 0);
        set(title, "cursor", (byte) 0);
        press(FIRE);
        if (slot == 1) {
            press(DOWN);
        }
        press(FIRE);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return get(canvas, "scene") == Audio.getInstance() && getInt(Audio.getInstance(), "state") == 1;
            }
        });
    }

    /** In play: the right soft key opens the menu, then the side tab of the page. */
    public static void openMenuTab(int tab) throws Exception {
        press(SOFT_RIGHT);
        tap(50, 5 + tab * 70 + 30);
    }

    /** A music track that writes the names of the methods called on it into calls. */
    public static Player track(final StringBuffer calls) {
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls.append(method.getName()).append(' ');
                        return null;
                    }
                });
    }

    public static Object get(Object owner, String name) {
        try {
            Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object owner, String name, Object value) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int getInt(Object owner, String name) {
        return ((Number) get(owner, name)).intValue();
    }
}
