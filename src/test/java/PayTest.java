/*
 * Drives the shop's pay dialog on the emulated phone and checks money, dialog flags and the menu's
 * sub-state after each way out of it. Setup reaches the dialog from either a fresh or a running
 * game with too little money. Its asserts fix the path: two fire presses give sub-state 3, a third
 * opens a popup, and a fourth gives an active dialog and sub-state 5. Every test shares the one
 * running MIDlet, so setup forces the balance each time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Short money opens the pay dialog; the billing stand-in answers unpaid. */
public class PayTest {
    private GameScreen menu;

    @Before
    public void openDialog() throws Exception {
        Phone.start();
        // On the first run the title is showing, so a game is entered and tab 2 is opened.
        // Otherwise the game is already running, and only the tap on tab 2 is repeated, at y = 5 +
        // 2 * 70 + 30 = 175 as openMenuTab computes it.
        if (Phone.get(Phone.canvas, "scene") != Audio.getInstance()) {
            Phone.enterGame(0);
            Phone.openMenuTab(2);
        } else {
            Phone.tap(50, 5 + 2 * 70 + 30);
        }
        menu = GameScreen.getInstance();
        // Set after the screen is open so each test starts from the same unaffordable 10. The
        // tests below check that it stays 10 whenever nothing is paid.
        PlayerData.money = 10;
        // Buy on the item grid without the money: the refusal, then the dialog.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(3, menu.subState);
        Phone.press(Phone.FIRE);
        assertTrue(Audio.popupOpen);
        Phone.press(Phone.FIRE);
        assertTrue(DialogManager.getInstance().isActive());
        assertTrue(Audio.dialogActive);
        assertEquals(5, menu.subState);
    }

    @Test
    public void confirmAsksTheBillingStandInWhichAnswersUnpaid() throws Exception {
        // Right moves the dialog cursor from 0 to 1, the entry that fire then confirms.
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.getInt(DialogManager.getInstance(), "cursor"));
        Phone.press(Phone.FIRE);
        // Two frames let the game loop handle the payment answer before the flags are read.
        Phone.frames(2);
        assertFalse(DialogManager.getInstance().isActive());
        assertFalse(DialogManager.paying);
        assertTrue("the failure is shown", Audio.popupOpen);
        assertEquals(10, PlayerData.money);
        Phone.press(Phone.FIRE);
        assertEquals("the quantity page comes back", 3, menu.subState);
        assertFalse(Audio.dialogActive);
    }

    @Test
    public void aPaymentReportedByTheTestCreditsThePackage() throws Exception {
        // The tap at 370, 200 lands on dialog entry 3, as the cursor assert shows. No fire
        // follows; the payment result is reported straight to the canvas.
        Phone.tap(250 + 100 + 20, 80 + 100 + 20);
        assertEquals(3, Phone.getInt(DialogManager.getInstance(), "cursor"));
        // A result of 1 counts as paid: the test expects 20000 added to the 10 in hand and the
        // dialog closed.
        Phone.canvas.updateSmsPay(1);
        Phone.frames(2);
        assertEquals(10 + 20000, PlayerData.money);
        assertFalse(DialogManager.getInstance().isActive());
        Phone.press(Phone.FIRE);
        assertEquals(3, menu.subState);
    }

    @Test
    public void backClosesTheDialogWithoutPaying() throws Exception {
        // The right soft key leaves without a popup, returns to the quantity page (sub-state 3)
        // and leaves the money as it was.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.frames(2);
        assertFalse(DialogManager.getInstance().isActive());
        assertFalse(Audio.popupOpen);
        assertEquals(3, menu.subState);
        assertEquals(10, PlayerData.money);
    }
}
