/*
 * Drives the running MIDlet with Phone's key presses and screen taps, then checks the title
 * scene's fields by name: state, scrollOffset, cursor and selectedIndex. The setup backs out to
 * state 0 and resets scrolling and the cursor, so no test relies on another having run first. The
 * state values the tests expect are 0 for the title list, 1 for the slot list, 2 for volume, 3 for
 * help and 4 for about.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/** The title menu and its pages, in the running MIDlet. */
public class TitleMenuTest {
    /**
     * The StringTable singleton, which the canvas holds as its scene while the title menu shows.
     */
    private final StringTable title = StringTable.getInstance();

    @Before
    public void start() throws Exception {
        Phone.start();
        // Leaves any page an earlier test left open; the loop only ends if the right soft key
        // leads back to state 0.
        while (state() != 0) {
            Phone.press(Phone.SOFT_RIGHT);
        }
        // Starts each test at the top of the list with row 0 selected.
        Phone.set(title, "scrollOffset", (byte) 0);
        Phone.set(title, "cursor", (byte) 0);
    }

    private int state() {
        return Phone.getInt(title, "state");
    }

    @Test
    public void startShowsTheTitleMenu() throws Exception {
        assertSame(Phone.canvas, javax.microedition.lcdui.Display.getDisplay(Midlet.instance).getCurrent());
        assertSame(title, Phone.get(Phone.canvas, "scene"));
        // The frame count must grow over three frames, showing the game loop is running.
        int frames = MainCanvas.frameCount;
        Phone.frames(3);
        assertTrue("the loop runs", MainCanvas.frameCount > frames);
    }

    @Test
    public void listScrollsWithinItsEntriesAndOpensTheChosenOne() throws Exception {
        // Five entries without links: four rows show, so the offset stops at 1.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.getInt(title, "scrollOffset"));
        // A tap near the top scrolls up one row and a tap near the bottom scrolls down one, so the
        // offset goes 1, 0, then 1.
        Phone.tap(500, 40);
        assertEquals(0, Phone.getInt(title, "scrollOffset"));
        Phone.tap(500, 330);
        assertEquals(1, Phone.getInt(title, "scrollOffset"));
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(0, Phone.getInt(title, "scrollOffset"));
        // A first tap on row 1 only selects it; the second opens its entry, the volume page.
        Phone.tap(500, 60 + 61 + 20);
        assertEquals(0, state());
        assertEquals(1, Phone.getInt(title, "cursor"));
        Phone.tap(500, 60 + 61 + 20);
        assertEquals(2, state());
        Phone.press(Phone.SOFT_RIGHT);
        // Fire opens the row under the cursor: row 0 is the slot list.
        Phone.set(title, "cursor", (byte) 0);
        Phone.press(Phone.FIRE);
        assertEquals(1, state());
    }

    @Test
    public void volumeStepsFrom0To8WithItsBar() throws Exception {
        Phone.set(title, "cursor", (byte) 1);
        Phone.press(Phone.FIRE);
        assertEquals(2, state());
        // Ten presses overshoot the eight steps, so the volume must stop at 8; the left presses
        // likewise stop at 0.
        for (int i = 0; i < 10; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(8, Display.volume);
        // A tap at x 230 lowers the volume one step and a tap at x 380 raises it one step.
        Phone.tap(230, 170);
        assertEquals(7, Display.volume);
        for (int i = 0; i < 10; i++) {
            Phone.press(Phone.LEFT);
        }
        assertEquals(0, Display.volume);
        Phone.tap(380, 170);
        assertEquals(1, Display.volume);
        Phone.tap(380, 250);
        assertEquals(0, state());
    }

    @Test
    public void helpAndAboutScrollWithinTheirTextAndGoBack() throws Exception {
        // An offset of 1 plus cursor 1 points at the third entry, the help page.
        Phone.set(title, "scrollOffset", (byte) 1);
        Phone.set(title, "cursor", (byte) 1);
        Phone.press(Phone.FIRE);
        assertEquals(3, state());
        int helpLines = GameScreen.getInstance().helpTexts.length;
        // Overshoots by three presses; with 20 help lines the index must stop at 15, as five lines
        // show at once.
        for (int i = 0; i < helpLines + 3; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(helpLines - 5, Phone.getInt(title, "selectedIndex"));
        Phone.tap(420, 120);
        assertEquals(helpLines - 6, Phone.getInt(title, "selectedIndex"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, state());

        Phone.set(title, "cursor", (byte) 2);
        Phone.press(Phone.FIRE);
        assertEquals(4, state());
        for (int i = 0; i < 8; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(StringTable.infoLines.length - 5, Phone.getInt(title, "selectedIndex"));
        for (int i = 0; i < 8; i++) {
            Phone.press(Phone.UP);
        }
        assertEquals(0, Phone.getInt(title, "selectedIndex"));
        Phone.tap(420, 290);
        assertEquals(0, state());
    }

    @Test
    public void hidingTheCanvasPausesUntilAKey() throws Exception {
        StringBuffer calls = new StringBuffer();
        // Swaps in a sound tracker that records each call into calls.
        Display.current = Phone.track(calls);
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(Midlet.instance);
        // Showing another screen hides the canvas, which must set the paused flag.
        display.setCurrent(new Form("call"));
        Phone.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return MainCanvas.paused;
            }
        });
        display.setCurrent(Phone.canvas);
        Phone.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !MainCanvas.paused;
            }
        });
        assertTrue("the pause text waits for a key", ((Boolean) Phone.get(MainCanvas.class, "resumePending")).booleanValue());
        int frames = MainCanvas.frameCount;
        Phone.frames(3);
        assertEquals("nothing advances while paused", frames, MainCanvas.frameCount);
        // With cursor 0 a passed-on FIRE would open the slot list, so state 0 proves this key only
        // cleared the pause.
        Phone.press(Phone.FIRE);
        assertFalse(((Boolean) Phone.get(MainCanvas.class, "resumePending")).booleanValue());
        assertEquals("the resuming key is not passed on", 0, state());
        // The track must be started again, ending the log with "start ", and never closed.
        assertTrue("the same track starts again: " + calls, calls.toString().endsWith("start ")
                && calls.indexOf("close") < 0);
    }
}
