/*
 * Runs two modal dialogs for the map scene: a 2 x 2 grid of money packages bought through the pay
 * canvas, and a list of the rewards a won challenge grants. show opens a dialog and resets its
 * cursor, update reads keys, touch turns taps into key codes for the caller, and draw paints
 * whichever dialog is open. The payment result comes back through onPaySuccess, handleFailure or
 * the failed flag, all of which close the dialog. dialog at -1 means nothing is open.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The pay dialog, where the player buys one of four money packages through the SMS billing SDK,
 * and the result dialog of a won challenge. The links and the pay parameter come from the
 * application properties, "" when unset.
 */
public final class DialogManager {
    public static final int payDialog = 0;
    public static final int victoryDialog = 1;
    /**
     * Money for each cursor index 0..3, added by onPaySuccess.
     */
    private static final int[] packages = {2000, 5000, 10000, 20000};
    private static DialogManager instance;
    public static String firstLink = "";
    public static String secondLink = "";
    public static String payParam = "";
    /**
     * While set, update ignores every key so nothing changes during a payment.
     */
    public static boolean paying;
    /** The reward of the challenge being decided. */
    public static int reward;
    public int payMode;
    /**
     * When set, the next update shows the failure message and closes the dialog.
     */
    public boolean failed;
    private int dialog = -1;
    private int cursor;

    public static DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    private static String property(String name) {
        String value = Midlet.instance.getAppProperty(name);
        // An unset property becomes "" so callers never see null.
        return value == null ? "" : value;
    }

    public static void preload() {
        firstLink = property("Link-1");
        secondLink = property("Link-2");
        payParam = property("Pay-Param");
    }

    public static void setup() {
        // Closes any open dialog.
        getInstance().dialog = -1;
    }

    /** Victory: no monster of the battle's map is left standing. */
    public static boolean isVictory() {
        // An empty map also counts as victory.
        for (int i = 0; i < Audio.entityCount; i++) {
            if ((Audio.entities[i].type == 4 || Audio.entities[i].type == 5) && !Audio.entities[i].finished) {
                return false;
            }
        }
        return true;
    }

    public final void show(int dialog, int payMode) {
        this.dialog = dialog;
        this.payMode = payMode;
        cursor = 0;
        failed = false;
        if (dialog == victoryDialog) {
            // Rewards are added when the dialog opens, so each call to show adds them again.
            for (int i = 0; i < LevelData.rewards[reward].length; i++) {
                short[] row = LevelData.rewards[reward][i];
                PlayerData.getInstance().addItem(ItemTable.buildRecord(row[0], row[1], row[2]));
            }
        }
    }

    public final boolean isActive() {
        return dialog != -1;
    }

    public final void onPaySuccess() {
        // The package bought is the one under the cursor when payment started.
        PlayerData.addMoney(packages[cursor]);
        MessageBox.getInstance().startText(5, "\u5145\u503c\u6210\u529f".toCharArray());
        dialog = -1;
    }

    public final void handleFailure(int reason) {
        MessageBox.getInstance().startText(5, "\u5145\u503c\u5931\u8d25".toCharArray());
        failed = false;
        dialog = -1;
    }

    public final void update() {
        if (dialog == -1 || paying) {
            return;
        }
        if (failed) {
            handleFailure(1);
            return;
        }
        if (dialog == victoryDialog) {
            // Any key in this mask closes the reward list.
            if (MainCanvas.consumeKey(12304)) {
                dialog = -1;
            }
            return;
        }
        if (MainCanvas.consumeKey(2)) {
            // Cells are numbered column + row * 2, so left is minus one mod 4, right plus one, and
            // up or down plus two; from 0, left wraps to 3.
            cursor = (cursor + 3) % 4;
        } else if (MainCanvas.consumeKey(1)) {
            cursor = (cursor + 1) % 4;
        } else if (MainCanvas.consumeKey(8) || MainCanvas.consumeKey(4)) {
            cursor = (cursor + 2) % 4;
        } else if (MainCanvas.consumeKey(8192)) {
            dialog = -1;
        } else if (MainCanvas.consumeKey(4112)) {
            // The package under the cursor is paid for; keys stay blocked until paying clears.
            paying = true;
            MainCanvas.getInstance().payCanvas.pay(cursor);
        }
    }

    /** The packages sit in 100 px cells from 245, 80, as drawShopIcons draws them; back below right. */
    public final int touch(int x, int y) {
        if (dialog == payDialog && MainCanvas.isPointInRect(x, y, 245, 80, 200, 200)) {
            // Example: a tap at 360, 200 gives column 1 and row 1, so package 3.
            int picked = (x - 245) / 100 + (y - 80) / 100 * 2;
            if (picked == cursor) {
                // A tap on the selected package confirms it, returned as key code 16.
                return 16;
            }
            cursor = picked;
            return 0;
        }
        // On the reward list any tap closes; on the pay dialog only the 60 x 60 corner at 580, 300
        // does.
        return dialog == victoryDialog || MainCanvas.isPointInRect(x, y, 580, 300, 60, 60) ? 8192 : 0;
    }

    public final void draw(Graphics g) {
        if (dialog == payDialog) {
            GameScreen.getInstance().drawShopIcons(g, cursor);
        } else if (dialog == victoryDialog) {
            GameScreen.drawPanel(g, 200, 100, 240, 160);
            DrawUtil.drawText(g, "\u6311\u6218\u6210\u529f!", 320, 115, Graphics.TOP | Graphics.HCENTER, 0xffff00);
            for (int i = 0; i < LevelData.rewards[reward].length; i++) {
                short[] row = LevelData.rewards[reward][i];
                // Reward rows are listed 26 px apart from y 150.
                GameScreen.getInstance().drawItemNameWithCount(g, row[0], row[1], 230, 150 + i * 26, row[2], 0);
            }
        }
    }
}
