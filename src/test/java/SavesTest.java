/*
 * Checks the title's save slots and the in-game system menu, reading record 1 of the "2012_lv"
 * store to confirm what was written. Setup returns to the title from wherever the last test
 * stopped. In play, it clears the popup, sets state 1 and taps the menu's back-to-title entry and
 * its yes. It then presses the right soft key until the title's state is 0. Taps use fixed points
 * on the 640 by 360 screen: menu entries at x 380 by row, and yes at 320, 160.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The slot list, new game, continue, restart, and the system menu's save and load. */
public class SavesTest {
    private final StringTable title = StringTable.getInstance();
    private GameScreen menu;

    @Before
    public void toTitle() throws Exception {
        Phone.start();
        menu = GameScreen.getInstance();
        if (Phone.get(Phone.canvas, "scene") == Audio.getInstance()) {
            // Clearing the popup and forcing state 1 let the right soft key open the menu even
            // when a test ended mid-message.
            Audio.popupOpen = false;
            Audio.getInstance().setState(1);
            Phone.openMenuTab(4);
            Phone.tap(380, 300);
            Phone.tap(320, 160);
        }
        Phone.waitUntil(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return Phone.get(Phone.canvas, "scene") == title;
            }
        });
        while (Phone.getInt(title, "state") != 0) {
            Phone.press(Phone.SOFT_RIGHT);
        }
    }

    /**
     * Record 1 starts with two slots of three ints. The store is closed before parsing the copied
     * bytes. The test below expects used flag, map and hero level in that order.
     */
    private static int[] storedHeader(int slot) throws Exception {
        RecordStore store = RecordStore.openRecordStore("2012_lv", false);
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        int[][] slots = new int[2][3];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 3; j++) {
                slots[i][j] = in.readInt();
            }
        }
        return slots[slot];
    }

    /** Saves from the system menu: entry 0, then yes. */
    private void saveFromMenu() throws Exception {
        Phone.openMenuTab(4);
        assertEquals(5, menu.screen);
        Phone.tap(380, 60);
        Phone.tap(320, 160);
    }

    @Test
    public void newGameSaveContinueAndRestart() throws Exception {
        // Slot 1 starts fresh with 1000 money and level 1. The changed values must survive a save
        // and a load.
        Phone.enterGame(1);
        assertEquals(1000, PlayerData.money);
        assertEquals(1, PlayerData.heroLevel);
        PlayerData.money = 4321;
        PlayerData.heroLevel = 7;
        PlayerData.skillLevels[1] = 4;
        LevelData.currentMap = 3;
        saveFromMenu();
        assertTrue(Audio.popupOpen);
        // Fire dismisses the save message, after which the header holds 1, map 3 and level 7.
        Phone.press(Phone.FIRE);
        assertEquals(1, storedHeader(1)[0]);
        assertEquals(3, storedHeader(1)[1]);
        assertEquals(7, storedHeader(1)[2]);

        // Back to the title: the slot is listed as used; continue loads it.
        Phone.tap(380, 300);
        Phone.tap(320, 160);
        Phone.frames(3);
        assertSame(title, Phone.get(Phone.canvas, "scene"));
        assertEquals(1000, PlayerData.money);
        // Fire opens the slot list, and down with fire reaches sub-state 1 for a used slot. The
        // next fire continues.
        Phone.press(Phone.FIRE);
        assertEquals(1, LevelData.saveSlots[1][0]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.getInt(title, "subState"));
        Phone.press(Phone.FIRE);
        // Fifteen frames give the load time before the scene and values are checked.
        Phone.frames(15);
        assertSame(Audio.getInstance(), Phone.get(Phone.canvas, "scene"));
        assertEquals(4321, PlayerData.money);
        assertEquals(7, PlayerData.heroLevel);
        assertEquals(3, LevelData.currentMap);
        assertEquals("the skill page's level frame", 4, GameScreen.skillLevel1);

        // Restart asks yes or no; no keeps the slot, yes clears it in "2012_lv".
        Phone.openMenuTab(4);
        Phone.tap(380, 300);
        Phone.tap(320, 160);
        Phone.frames(3);
        // Down twice reaches restart, shown as sub-state 2. Answering no returns to 1 with the
        // slot kept. Restarting again and answering yes, reached with up, clears the header's
        // first int to 0.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.getInt(title, "subState"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.getInt(title, "subState"));
        assertEquals(1, storedHeader(1)[0]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.getInt(title, "subState"));
        assertEquals(0, storedHeader(1)[0]);
        // The cleared slot now starts a new game.
        Phone.press(Phone.FIRE);
        Phone.frames(15);
        assertEquals(1000, PlayerData.money);
        assertEquals(1, GameScreen.skillLevel1);
    }

    @Test
    public void backToTheTitleStopsAndClosesTheMapsTrack() throws Exception {
        Phone.enterGame(0);
        StringBuffer calls = new StringBuffer();
        // A proxy Player records the names of calls made on it. Going back to the title must end
        // with stop then close and replace the current track.
        Player mapTrack = Phone.track(calls);
        Display.current = mapTrack;
        toTitle();
        assertTrue(calls.toString(), calls.toString().endsWith("stop close "));
        assertNotSame(mapTrack, Display.current);
    }

    @Test
    public void systemMenuRefusesSavesAndEmptySlots() throws Exception {
        Phone.enterGame(0);
        int[] before = LevelData.saveSlots[0].clone();
        // Map 0 forbids saving.
        saveFromMenu();
        assertTrue(Audio.popupOpen);
        Phone.press(Phone.FIRE);
        assertEquals(before[0], LevelData.saveSlots[0][0]);
        // So does a lock on a map that allows it.
        LevelData.currentMap = 6;
        Audio.getInstance().saveLocked = true;
        // The same taps as saveFromMenu, without reopening the tab.
        Phone.tap(380, 60);
        Phone.tap(320, 160);
        Phone.press(Phone.FIRE);
        assertEquals(before[0], LevelData.saveSlots[0][0]);
        Audio.getInstance().saveLocked = false;

        // Loading an empty slot stays in the menu with a message.
        LevelData.saveSlots[1][0] = 0;
        Phone.tap(380, 120);
        assertEquals(1, menu.subState);
        Phone.tap(320, 230);
        assertTrue(Audio.popupOpen);
        // The menu is in state 2 while the message shows. The two right soft keys below step back
        // to play, state 1.
        assertEquals(2, Phone.getInt(Audio.getInstance(), "state"));
        Phone.press(Phone.FIRE);
        assertFalse(Audio.popupOpen);
        Phone.press(Phone.SOFT_RIGHT);
        // Back in play with the right soft key from the menu's first page.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, Phone.getInt(Audio.getInstance(), "state"));
    }
}
