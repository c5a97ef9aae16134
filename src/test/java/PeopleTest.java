/*
 * Checks person actions by placing the hero beside a person of a given sub-type and tapping it,
 * then reading the game's static flags and private fields by reflection. The tests use sub-type 1
 * for talk, 2 for bubbles, 3 for the shop, 4 and 8 for travel, 5 for story, 6 for progress and 7
 * for the challenge. Setup starts the MIDlet once, enters a game if the canvas isn't already in
 * play, and returns to map 0. Helpers find people, count bag items and poll flags until they
 * change.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** A tap on a person runs the action the map's data gives it. */
public class PeopleTest {
    /**
     * Audio's singleton is the in-play scene, so comparing it with the canvas's scene tells
     * whether a game is running.
     */
    private final Audio game = Audio.getInstance();

    @Before
    public void enter() throws Exception {
        Phone.start();
        if (Phone.get(Phone.canvas, "scene") != game) {
            Phone.enterGame(0);
        }
        travelTo(0);
    }

    /**
     * Does nothing when already on the map. Otherwise it sets the target map and state 0, then
     * waits for state 1, the same state enterGame treats as the map being in play.
     */
    private void travelTo(int map) throws Exception {
        if (LevelData.currentMap != map) {
            LevelData.targetMap = map;
            game.setState(0);
            Phone.waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return Phone.getInt(game, "state") == 1;
                }
            });
        }
    }

    /**
     * Returns the first entity of type 2 with the sub-type, scanning only the first entityCount
     * slots. A missing person fails the test and names the sub-type.
     */
    private static Entity person(int subType) {
        for (int i = 0; i < Audio.entityCount; i++) {
            if (Audio.entities[i].type == 2 && Audio.entities[i].subType == subType) {
                return Audio.entities[i];
            }
        }
        throw new AssertionError("no person " + subType);
    }

    /**
     * Puts the hero 60 units left of the person on the same row and waits two frames so the camera
     * settles. It then taps the person's screen point 20 pixels above its base.
     */
    private static void tapOn(Entity e) throws Exception {
        PlayerData.hero.x = e.x - 60;
        PlayerData.hero.y = e.y;
        Phone.frames(2);
        Phone.tap(e.x - Audio.cameraX, e.y - Audio.cameraY - 20);
    }

    /**
     * Sums the count column (index 2) of every bag 1 row whose kind and id columns match, so a
     * stack split over rows is added up.
     */
    private static int count(int kind, int id) {
        int n = 0;
        for (int i = 0; i < PlayerData.bags[1].length; i++) {
            if (PlayerData.bags[1][i][0] == kind && PlayerData.bags[1][i][1] == id) {
                n += PlayerData.bags[1][i][2];
            }
        }
        return n;
    }

    /**
     * Polls a static boolean by name until it equals value. loadingActive is read from GameScreen;
     * any other name is read from Audio.
     */
    private static void waitFor(final String flag, final boolean value) throws Exception {
        Phone.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ((Boolean) Phone.get(flag.equals("loadingActive") ? (Object) GameScreen.class : Audio.class,
                        flag)).booleanValue() == value;
            }
        });
    }

    @Test
    public void talkTypesTheTextWithPortraitAndNameAndClosesAfterTheLastPage() throws Exception {
        // Person 1 opens a text with a portrait and message mode -1.
        tapOn(person(1));
        assertTrue(Audio.popupOpen);
        assertNotNull("the speaker's portrait", GameScreen.portraitSprite);
        assertEquals(-1, ((Number) Phone.get(MessageBox.getInstance(), "mode")).intValue());
        // The text types out over ticks. The first fire completes the page, and the second closes
        // the box and clears the portrait.
        Phone.press(Phone.FIRE);
        assertTrue("the first key finishes the page", Audio.popupOpen);
        Phone.press(Phone.FIRE);
        assertFalse(Audio.popupOpen);
        assertNull(GameScreen.portraitSprite);
    }

    @Test
    public void longTextsTurnPagesAndCarryTheirColour() throws Exception {
        MessageBox box = MessageBox.getInstance();
        // The text is twice the per-tick length with a backslash and r at positions 3 and 4. The
        // test expects the first page to end at perPage + 2 and colour 0xff0000 to carry into the
        // next page.
        int perPage = ((Number) Phone.get(box, "charsPerTick")).intValue();
        char[] text = new char[perPage * 2];
        java.util.Arrays.fill(text, 'a');
        text[3] = '\\';
        text[4] = 'r';
        box.startText(0, text);
        // Each draw goes to a throwaway 640 by 360 image, the screen size the emulator is started
        // with.
        box.draw(Image.createImage(640, 360).getGraphics());
        Phone.press(Phone.FIRE);
        assertEquals(perPage + 2, Phone.getInt(box, "charPos"));
        box.draw(Image.createImage(640, 360).getGraphics());
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.getInt(box, "pageCount"));
        assertEquals(perPage + 2, Phone.getInt(box, "pageStart"));
        assertEquals("the escape's red goes on to the next page", 0xff0000, Phone.getInt(box, "color"));
        // Two more fires finish the second page and close the box.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertFalse(Audio.popupOpen);
        // The same text in mode 6 closes on a single fire.
        box.startText(6, text);
        Phone.press(Phone.FIRE);
        assertFalse("a mode 6 text is shown whole and closes on the first key", Audio.popupOpen);
    }

    @Test
    public void bubblesPlayTheirSequenceOverThePeopleAndEnd() throws Exception {
        // The first bubble, over the person at the screen's right edge, is drawn whole: its frame's
        // left edge stands left of its tiles.
        Entity edge = person(2);
        // With the hero at 300, 300, person 2 sits at the screen's right edge. Its screen point x,
        // y is tapped 20 pixels above.
        PlayerData.hero.x = 300;
        PlayerData.hero.y = 300;
        Phone.frames(2);
        int x = edge.x - Audio.cameraX, y = edge.y - Audio.cameraY;
        Phone.tap(x, y - 20);
        Image screen = Image.createImage(640, 360);
        Phone.canvas.paint(screen.getGraphics());
        int[] pixel = new int[1];
        // Samples one pixel 35 left of and 70 above the person's point. It is expected to be the
        // frame's 0xc8c8c8, with alpha masked off.
        screen.getRGB(pixel, 0, 1, x - 35, y - 70, 1, 1);
        assertEquals(0xc8c8c8, pixel[0] & 0xffffff);
        final BubbleText bubble = (BubbleText) Phone.get(game, "bubble");
        // The bubble holds two speakers, person 2 then person 1, compared by identity.
        assertEquals(2, bubble.bubbles.length);
        assertTrue(bubble.bubbles[0] == person(2) && bubble.bubbles[1] == person(1));
        // Marker 200 shows the next two entries together.
        Phone.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Phone.getInt(bubble, "visibleCount") == 2;
            }
        });
        assertEquals(3, Phone.getInt(bubble, "sequencePos"));
        // Lifting the frame throttle lets the rest of the sequence finish within waitUntil's 5000
        // ms. The finally block restores the throttle even on a timeout, because every later test
        // shares the canvas.
        MainCanvas.setUnthrottled(true);
        try {
            Phone.waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return bubble.finished;
                }
            });
        } finally {
            MainCanvas.setUnthrottled(false);
        }
    }

    @Test
    public void shopBuysAtOneAndAHalfTimesAndSellsPartOfAStack() throws Exception {
        // An empty bag of 30 five-column rows and 1000 money give known prices and counts.
        PlayerData.money = 1000;
        PlayerData.bags[1] = new short[30][5];
        tapOn(person(3));
        assertTrue(Audio.shopOpen);
        GameScreen shop = GameScreen.getInstance();
        // The empty bag: fire on a cell past its last item is refused, as a tap there is.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(0, shop.subState);
        // Right again reaches the shop's goods. Fire twice opens the quantity page at 750 each,
        // 1.5 times the 500 the sale below pays.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("the weapon of this shop's category", 750, Phone.getInt(shop, "totalPrice"));
        // Right raises the quantity to 2, costing 1500, more than the 1000 in hand.
        Phone.press(Phone.RIGHT);
        assertEquals(2 * 750, Phone.getInt(shop, "totalPrice"));
        Phone.press(Phone.FIRE);
        assertTrue("money short", Audio.popupOpen);
        Phone.press(Phone.FIRE);
        // Short money opens the pay dialog; unpaid, its failure is shown, then the quantity page.
        assertTrue(DialogManager.getInstance().isActive());
        // Fire confirms payment in the dialog. It comes back unpaid, and its failure popup shows
        // before the quantity page returns.
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        assertTrue(Audio.popupOpen);
        Phone.press(Phone.FIRE);
        assertFalse(DialogManager.getInstance().isActive());
        assertEquals(3, shop.subState);
        // Left drops the quantity back to 1, and buying it leaves 1000 - 750 = 250.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(250, PlayerData.money);
        // The added record joins the bought weapon in row 0, making the stack of 3 the sale draws
        // from.
        PlayerData.getInstance().addItem(ItemTable.buildRecord(1, 0, 2));
        // The bag: a weapon stack of 3 can only be sold; sell 2 at the base price.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // A bag item leads to sub-state 4 rather than the buy page's 3.
        assertEquals(4, shop.subState);
        // Left sets the quantity to 2. Selling them at 500 each gives 250 + 1000 and leaves 1 in
        // row 0.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(250 + 2 * 500, PlayerData.money);
        assertEquals(1, PlayerData.bags[1][0][2]);
        // The tap near the bottom-right corner, at 600, 330, closes the shop.
        Phone.tap(600, 330);
        assertFalse(Audio.shopOpen);
    }

    @Test
    public void travelListsTheCurrentMapFirstAndLeadsThroughTheLoadingScreen() throws Exception {
        // Person 4 lists points 0 and 1. Down and fire pick point 1, which passes through loading
        // state 0 and then to map 3 in state 1.
        tapOn(person(4));
        assertTrue(Audio.mapOpen);
        assertArrayEquals(new short[] {0, 1}, (short[]) Phone.get(GameScreen.getInstance(), "slotList"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.getInt(game, "state"));
        Phone.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Phone.getInt(game, "state") == 1;
            }
        });
        assertEquals(3, LevelData.currentMap);
        // The hero lands on columns 1 and 2 of point 1's row in mapPoints.
        assertEquals(LevelData.mapPoints[1][1], PlayerData.hero.x);
        assertEquals(LevelData.mapPoints[1][2], PlayerData.hero.y);
        assertTrue("the map's name in the banner", Audio.bubbleShown);
        // From map 3 the list starts with its own point.
        tapOn(person(8));
        assertArrayEquals(new short[] {1, 0}, (short[]) Phone.get(GameScreen.getInstance(), "slotList"));
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(Audio.mapOpen);
    }

    @Test
    public void storyPlaysToItsEndOrIsSkipped() throws Exception {
        // The story runs on map 3. The first run is cancelled with the right soft key. The second
        // holds fire down until loading ends, and finally releases it so no key stays held for
        // later tests.
        travelTo(3);
        tapOn(person(5));
        assertTrue(GameScreen.loadingActive);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(GameScreen.loadingActive);
        tapOn(person(5));
        Phone.canvas.keyPressed(Phone.FIRE);
        try {
            waitFor("loadingActive", false);
        } finally {
            Phone.canvas.keyReleased(Phone.FIRE);
        }
    }

    /** The slider's white mark somewhere on the bar, the first counter's box full, the last one empty. */
    private static boolean progressDrawn() {
        Image screen = Image.createImage(640, 360);
        Phone.canvas.paint(screen.getGraphics());
        // Reads one row of 131 pixels at y 214 from x 255 for the slider, and one row of 97 pixels
        // at y 150 from x 272 for the boxes.
        int[] bar = new int[131];
        screen.getRGB(bar, 0, 131, 255, 214, 131, 1);
        int[] boxes = new int[97];
        screen.getRGB(boxes, 0, 97, 272, 150, 97, 1);
        boolean mark = false;
        for (int i = 0; i < bar.length; i++) {
            mark |= (bar[i] & 0xffffff) == 0xffffff;
        }
        // Only RGB is compared: the first box pixel must be white and the last must not be.
        return mark && (boxes[0] & 0xffffff) == 0xffffff && (boxes[96] & 0xffffff) != 0xffffff;
    }

    @Test
    public void progressRunsUntilItsFiveCountersAreFull() throws Exception {
        travelTo(3);
        // Runs the panel twice, checking the drawing only on the first run, once the first counter
        // reaches 2. Both runs expect all five counters at 2 when the panel closes.
        for (int run = 0; run < 2; run++) {
            tapOn(person(6));
            assertTrue(Audio.progressOpen);
            if (run == 0) {
                Phone.waitUntil(new Callable<Boolean>() {
                    public Boolean call() {
                        return GameScreen.getInstance().holdCounts[0] == 2;
                    }
                });
                assertTrue("the panel's slider and counters", progressDrawn());
            }
            MainCanvas.setUnthrottled(true);
            try {
                waitFor("progressOpen", false);
            } finally {
                MainCanvas.setUnthrottled(false);
            }
            assertArrayEquals(new int[] {2, 2, 2, 2, 2}, GameScreen.getInstance().holdCounts);
        }
    }

    @Test
    public void challengeIsLostWhileMonstersStandAndWonWhenNoneDo() throws Exception {
        travelTo(3);
        // Person 7 starts a battle. Saving is locked, and the hero's level is set to stageIds[1].
        tapOn(person(7));
        assertTrue(PlayerData.inBattle);
        assertEquals(PlayerData.stageIds[1], PlayerData.hero.level);
        assertTrue(game.saveLocked);
        // With hp at 2 and monsters standing, the game reaches state 4, a loss: the battle ends
        // and the level goes back to stageIds[0].
        PlayerData.hp = 2;
        Phone.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Phone.getInt(game, "state") == 4;
            }
        });
        assertFalse(PlayerData.inBattle);
        assertEquals(PlayerData.stageIds[0], PlayerData.hero.level);
        // Two fires and one frame bring up message mode 9, and the next fire returns to play in
        // state 1.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.frames(1);
        assertEquals("the rewards missed", 9, ((Number) Phone.get(MessageBox.getInstance(), "mode")).intValue());
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.getInt(game, "state"));

        // Marking every non-person entity finished leaves no monsters, so the second try reaches
        // state 3, a win.
        for (int i = 0; i < Audio.entityCount; i++) {
            if (Audio.entities[i].type != 2) {
                Audio.entities[i].finished = true;
            }
        }
        int potions = count(3, 0);
        tapOn(person(7));
        PlayerData.hp = 2;
        Phone.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Phone.getInt(game, "state") == 3;
            }
        });
        assertTrue(Audio.victory);
        assertTrue(DialogManager.getInstance().isActive());
        assertEquals("the rewards are added", potions + 3, count(3, 0));
        // The closing fire returns to play, unlocks saving and sets the current slot's first
        // column to 1.
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.getInt(game, "state"));
        assertFalse(game.saveLocked);
        assertEquals("the won stage is saved", 1, LevelData.saveSlots[LevelData.currentSlot][0]);
    }
}
