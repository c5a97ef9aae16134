/*
 * Drives the title screen through the exit prompt: the exit entry opens state 5, a tap at 380, 260
 * backs out to state 0, and after a second prompt the left soft key must stop the canvas loop and
 * clear Midlet.instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Exit asks first; back returns to the list, confirm ends the loop and the MIDlet. */
public class ExitTest {
    @Test
    public void exitConfirmEndsTheLoopAndTheMidlet() throws Exception {
        Phone.start();
        StringTable title = StringTable.getInstance();
        Phone.press(Phone.DOWN);
        // The cursor is set straight to the exit entry instead of being stepped there with keys.
        Phone.set(title, "cursor", (byte) 3);
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.getInt(title, "state"));
        Phone.tap(380, 260);
        assertEquals(0, Phone.getInt(title, "state"));
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.getInt(title, "state"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Midlet.instance == null;
            }
        });
        assertFalse(((Boolean) Phone.get(Phone.canvas, "running")).booleanValue());
        assertNull(Midlet.instance);
    }
}
