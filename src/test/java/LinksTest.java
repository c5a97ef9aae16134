import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Job 8: with both links set, entries 6 and 7 appear and hand their URL to platformRequest. */
public class LinksTest {
    @Test
    public void linkEntriesHandTheirUrlToThePhone() throws Exception {
        File jad = File.createTempFile("links", ".jad");
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-Name: 2012\nMIDlet-Vendor: 2012\nMIDlet-Version: 1.0.0\nMIDlet-1: 2012, , Midlet\n"
                + "Link-1: http://localhost/first\nLink-2: http://localhost/second\n");
        w.close();
        final Vector urls = new Vector();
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
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.UP);
        }
        Phone.set(title, "cursor", (byte) 1);
        Phone.press(Phone.FIRE);
        Phone.frames(3);
        assertEquals(0, Phone.getInt(title, "state"));
        assertTrue("the game pauses while the phone shows the page", MainCanvas.paused);
        // The phone's browser hides the canvas and shows it again; a key then resumes.
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(Midlet.instance);
        display.setCurrent(new javax.microedition.lcdui.Form("browser"));
        display.setCurrent(Phone.canvas);
        Phone.frames(2);
        Phone.press(Phone.FIRE);
        Phone.set(title, "cursor", (byte) 2);
        Phone.press(Phone.FIRE);
        Phone.frames(3);
        assertTrue(urls.toString(), urls.toString().indexOf("http://localhost/first") > 0);
        assertTrue(urls.toString(), urls.toString().indexOf("http://localhost/second") > 0);
    }
}
