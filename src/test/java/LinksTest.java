/*
 * Writes a temporary JAD with two Link attributes, starts the phone with it and records every
 * message the emulator shows, where the requested URLs are expected to appear. It then checks
 * scrolling over the longer title list, follows the first link, confirms the game pauses, hides
 * and shows the canvas as a browser would, resumes with a key and follows the second link.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** With both links set, entries 6 and 7 appear and hand their URL to platformRequest. */
public class LinksTest {
    @Test
    public void linkEntriesHandTheirUrlToThePhone() throws Exception {
        File jad = File.createTempFile("links", ".jad");
        FileWriter w = new FileWriter(jad);
        // MIDlet-1 names the Midlet class; Link-1 and Link-2 are the attributes that add the two
        // extra entries.
        w.write("MIDlet-Name: 2012\nMIDlet-Vendor: 2012\nMIDlet-Version: 1.0.0\nMIDlet-1: 2012, , Midlet\n"
                + "Link-1: http://localhost/first\nLink-2: http://localhost/second\n");
        w.close();
        final Vector urls = new Vector();
        // Registered before the phone starts, so the message from the first link is caught too.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                urls.addElement(text);
            }
        });
        Phone.start(jad.getPath());
        StringTable title = StringTable.getInstance();
        // Seven entries: 1, 6, 7, 2, 3, 4, 5; four rows show, so the offset stops at 3.
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(3, Phone.getInt(title, "scrollOffset"));
        // Three ups bring the cursor back to the top rows before it is set to index 1, which in
        // the order 1, 6, 7 is the first link.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.UP);
        }
        Phone.set(title, "cursor", (byte) 1);
        Phone.press(Phone.FIRE);
        // A few frames let the request run and the title go back to state 0.
        Phone.frames(3);
        assertEquals(0, Phone.getInt(title, "state"));
        assertTrue("the game pauses while the phone shows the page", MainCanvas.paused);
        // The phone's browser hides the canvas and shows it again; a key then resumes.
        final javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(Midlet.instance);
        final javax.microedition.lcdui.Form browser = new javax.microedition.lcdui.Form("browser");
        display.setCurrent(browser);
        // MicroEmulator queues the canvas's hideNotify once the form is current; showing the canvas
        // before that would be undone by it.
        Phone.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return display.getCurrent() == browser;
            }
        });
        display.setCurrent(Phone.canvas);
        Phone.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !MainCanvas.paused;
            }
        });
        // The first key after showing only resumes; the test waits until resumePending clears
        // before selecting again.
        Phone.press(Phone.FIRE);
        Phone.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !((Boolean) Phone.get(Phone.canvas, "resumePending")).booleanValue();
            }
        });
        Phone.set(title, "cursor", (byte) 2);
        Phone.press(Phone.FIRE);
        Phone.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return urls.toString().indexOf("http://localhost/second") > 0;
            }
        });
        // The first link's message must still be in the list once the second one has arrived.
        assertTrue(urls.toString(), urls.toString().indexOf("http://localhost/first") > 0);
    }
}
