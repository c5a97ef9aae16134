import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The in-game menu's status, skill, item and journal pages and their rules. */
public class MenuTest {
    private GameScreen menu;

    @Before
    public void open() throws Exception {
        Phone.start();
        if (Phone.get(Phone.canvas, "scene") != Audio.getInstance()) {
            Phone.enterGame(0);
        }
        menu = GameScreen.getInstance();
        Audio.popupOpen = false;
        Audio.getInstance().setState(1);
        PlayerData.resetPlayer();
        LevelData.getInstance().reset();
    }

    /** Dismisses the popup a page opened, asserting it was open. */
    private static void dismiss() throws Exception {
        assertTrue("a popup", Audio.popupOpen);
        Phone.press(Phone.FIRE);
        assertFalse(Audio.popupOpen);
    }

    @Test
    public void weaponUpgradeHasALevelGateACostAndAGradeCap() throws Exception {
        Phone.openMenuTab(0);
        assertEquals(1, menu.screen);
        Phone.press(Phone.FIRE);
        assertEquals(1, menu.subState);
        // The upgrade panel is drawn whole: its lower edge is below the hero picture's clip.
        Image screen = Image.createImage(640, 360);
        GameScreen.needRedraw = true;
        menu.render(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 320, 304, 1, 1);
        assertEquals(300212, pixel[0] & 0xffffff);
        Phone.press(Phone.FIRE);
        dismiss();
        assertEquals("level 1 is below the gate", 0, PlayerData.equipment[0][3]);
        PlayerData.heroLevel = 10;
        PlayerData.money = 6999;
        Phone.press(Phone.FIRE);
        dismiss();
        assertEquals(0, PlayerData.equipment[0][3]);
        // The short money has opened the pay dialog; unpaid, its failure is shown, then the panel.
        assertTrue(DialogManager.getInstance().isActive());
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        dismiss();
        assertEquals(1, menu.subState);
        PlayerData.money = 7000;
        Phone.press(Phone.FIRE);
        dismiss();
        assertEquals(1, PlayerData.equipment[0][3]);
        assertEquals(0, PlayerData.money);
        assertEquals(0, menu.subState);
        // The next grade needs level 25.
        PlayerData.money = 100000;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        dismiss();
        assertEquals(1, PlayerData.equipment[0][3]);
        Phone.press(Phone.SOFT_RIGHT);
        PlayerData.equipment[0][3] = 7;
        Phone.press(Phone.FIRE);
        dismiss();
        assertEquals("grade 7 opens no panel", 0, menu.subState);
    }

    @Test
    public void skillsUpgradeUpToTheCapAndSetHotkeysAndStyles() throws Exception {
        Phone.openMenuTab(1);
        assertEquals(2, menu.screen);
        Phone.press(Phone.FIRE);
        dismiss();
        assertEquals("skill 0 is closed on maps 0 to 5", 0, menu.subState);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(4, menu.subState);
        Phone.press(Phone.FIRE);
        dismiss();
        assertEquals(1, PlayerData.skillLevels[1]);
        // The pay dialog that short money opened: a tap on its back corner closes it.
        Phone.tap(600, 330);
        assertFalse(DialogManager.getInstance().isActive());
        PlayerData.money = 5000;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        dismiss();
        assertEquals(2, PlayerData.skillLevels[1]);
        assertEquals(5000 - 1000 - LevelData.skillCosts[1][7], PlayerData.money);
        PlayerData.skillLevels[1] = 6;
        Phone.press(Phone.FIRE);
        dismiss();
        assertEquals("level 6 is the cap", 0, menu.subState);

        // Key 3 opens the hotkey choice; right picks the second hotkey.
        Phone.press(javax.microedition.lcdui.Canvas.KEY_NUM3);
        assertEquals(2, menu.subState);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        dismiss();
        assertArrayEquals(new short[] {8, 1, 1}, PlayerData.items[1]);
        Phone.press(Phone.SOFT_RIGHT);

        // The style side: the first style needs main entry 198 at 1 or more.
        Phone.tap(160, 260);
        Phone.tap(360, 125);
        dismiss();
        Phone.frames(2);
        LevelData.mainStates[198] = 1;
        Phone.tap(360, 125);
        Phone.press(Phone.SOFT_LEFT);
        dismiss();
        assertTrue(PlayerData.styleFirst);
        assertFalse(PlayerData.styleSecond);
        // The closed second style: its tap leaves the choice, so key 1 cannot apply it.
        Phone.tap(505, 125);
        dismiss();
        Phone.press(javax.microedition.lcdui.Canvas.KEY_NUM1);
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(PlayerData.styleSecond);
    }

    @Test
    public void itemsAreBoughtSoldAndUsedWithTheirRefusals() throws Exception {
        Phone.openMenuTab(2);
        assertEquals(3, menu.screen);
        // The bag is empty: fire on its first cell is refused.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(0, menu.subState);
        Phone.press(Phone.RIGHT);
        // Buy the potion (base 50): 1.5 times the base, quantity wrapping within 1..100.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(3, menu.subState);
        Phone.press(Phone.LEFT);
        assertEquals(100 * 75, Phone.getInt(menu, "totalPrice"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(150, Phone.getInt(menu, "totalPrice"));
        Phone.press(Phone.FIRE);
        dismiss();
        assertEquals(850, PlayerData.money);
        assertArrayEquals(new short[] {3, 0, 2}, java.util.Arrays.copyOf(PlayerData.bags[1][0], 3));

        // The bag side: use refuses a potion at full hp.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        dismiss();
        assertEquals(2, PlayerData.bags[1][0][2]);
        PlayerData.hero.hp = 1;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        dismiss();
        assertEquals(1, PlayerData.bags[1][0][2]);
        assertEquals(PlayerData.hero.getStat((byte) 3), PlayerData.hero.hp);

        // Sell by taps: a tap on the selected cell opens the actions there; the second one sells
        // at the base price.
        PlayerData.getInstance().addItem(ItemTable.buildRecord(3, 0, 3));
        Phone.tap(280, 55);
        assertEquals(2, menu.subState);
        Phone.tap(260, 55 - 10 + 54 + 5);
        assertEquals(4, menu.subState);
        assertEquals(4 * 50, Phone.getInt(menu, "totalPrice"));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        dismiss();
        assertEquals(850 + 3 * 50, PlayerData.money);
        assertEquals(1, PlayerData.bags[1][0][2]);
    }

    @Test
    public void useItemRefusesByType() throws Exception {
        PlayerData data = PlayerData.getInstance();
        PlayerData.energy = PlayerData.maxEnergy - 10;
        assertTrue(data.useItem(3, 1));
        assertEquals("energy stops at its maximum", PlayerData.maxEnergy, PlayerData.energy);
        PlayerData.heroLevel = 36;
        assertTrue(data.useItem(3, 3));
        assertEquals(37, PlayerData.heroLevel);
        assertFalse("type 22 stops after level 36", data.useItem(3, 3));
        assertTrue(data.useItem(3, 4));
        PlayerData.heroLevel = 63;
        assertFalse("type 24 stops at level 63", data.useItem(3, 4));
        assertFalse("type 23 is never used", data.useItem(3, 5));
    }

    @Test
    public void journalListsEntriesInProgressThenDone() throws Exception {
        Phone.openMenuTab(3);
        assertEquals(4, menu.screen);
        assertArrayEquals(new short[] {2, 1, 4, 3}, (short[]) Phone.get(menu, "slotList"));
        Phone.tap(150, 170);
        assertArrayEquals(new short[] {1, 2}, (short[]) Phone.get(menu, "slotList"));
        Phone.tap(150, 245);
        assertArrayEquals(new short[] {3, 1, 2}, (short[]) Phone.get(menu, "slotList"));
    }
}
