/*
 * Checks movement, the camera, drawing order, attacks, drops and the form change on map 0. Keys
 * and taps are driven on the emulated phone, and hero and entity fields are read directly. Setup
 * starts the MIDlet once, enters a game only if none is in play, and keeps the shared hero. Tests
 * set its x and y so positions are known. Entities are taken by index, so the tests rely on map
 * 0's order: 0 and 2 in the attack bands, and 1 reached by a tap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Walking, attacking, drops and the change of form on map 0. */
public class PlayTest {
    private BattleScene hero;

    @Before
    public void enter() throws Exception {
        Phone.start();
        if (Phone.get(Phone.canvas, "scene") != Audio.getInstance()) {
            Phone.enterGame(0);
        }
        hero = PlayerData.hero;
    }

    /**
     * Returns an entity by slot index without checking entityCount.
     */
    private static Entity actor(int i) {
        return Audio.entities[i];
    }

    @Test
    public void dpadMovesAndTurnsTheHeroAndTheCameraFollows() throws Exception {
        // Holding right for 4 frames sets mode 3 and moves the hero by whole multiples of speed.
        // Holding up sets mode 0.
        int x = hero.x;
        Phone.hold(Phone.RIGHT, 4);
        assertEquals(3, hero.mode);
        assertTrue(hero.x > x);
        assertEquals(0, (hero.x - x) % hero.speed);
        int y = hero.y;
        Phone.hold(Phone.UP, 2);
        assertEquals(0, hero.mode);
        assertTrue(hero.y < y);
        // At 1200, 700 the camera stops at 1280 - 640 and 720 - 360 against the 640 by 360 screen.
        // At 300, 300 it comes back to 0.
        hero.x = 1200;
        hero.y = 700;
        Phone.frames(2);
        assertEquals("the camera stops at the map's edge", 1280 - 640, Audio.cameraX);
        assertEquals(720 - 360, Audio.cameraY);
        hero.x = 300;
        hero.y = 300;
        Phone.frames(2);
        assertEquals(0, Audio.cameraX);
        // A frame drawn: actors in depth order, the one nearest the bottom last.
        Phone.canvas.paint(Image.createImage(640, 360).getGraphics());
        int[] order = Audio.getInstance().indices;
        for (int i = 1; i < Audio.entityCount; i++) {
            assertTrue(actor(order[i - 1]).y <= actor(order[i]).y);
        }
    }

    @Test
    public void fireDefeatsTheMonstersInTheBandAndTheirDropsReachTheBag() throws Exception {
        hero.x = 300;
        hero.y = 300;
        // One frame of right turns the hero to face right, and x is reset because that frame also
        // moved it.
        Phone.hold(Phone.RIGHT, 1);
        hero.x = 300;
        int money = PlayerData.money;
        Phone.press(Phone.FIRE);
        // Facing right, the band is the hero's row: the monster at 420, 300 falls, not the one below.
        assertTrue(actor(0).finished);
        assertFalse(actor(2).finished);
        // Each monster defeated adds 50: 50 after the first and 100 after the second.
        assertEquals(money + 50, PlayerData.money);
        // The drops fly to the hero and are gone on reaching it.
        final java.util.Vector drops = (java.util.Vector) Phone.get(SoundManager.getInstance(), "sprites");
        assertFalse(((Sprite3) drops.elementAt(0)).finished);
        Phone.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < drops.size(); i++) {
                    if (!((Sprite3) drops.elementAt(i)).finished) {
                        return false;
                    }
                }
                return true;
            }
        });
        // Facing down, the band is the hero's column: the monster at 300, 520 falls.
        Phone.hold(Phone.DOWN, 1);
        hero.x = 300;
        hero.y = 300;
        Phone.press(Phone.FIRE);
        assertTrue(actor(2).finished);
        assertEquals(money + 100, PlayerData.money);
    }

    @Test
    public void aTapOnAMonsterDefeatsIt() throws Exception {
        Entity monster = actor(1);
        hero.x = 600;
        hero.y = 300;
        Phone.frames(2);
        Phone.tap(monster.x - Audio.cameraX, monster.y - Audio.cameraY - 20);
        assertTrue(monster.finished);
        int money = PlayerData.money;
        // The second tap must leave the money unchanged, so a finished monster gives no reward.
        Phone.tap(monster.x - Audio.cameraX, monster.y - Audio.cameraY - 20);
        assertEquals("a defeated monster is not hit again", money, PlayerData.money);
    }

    @Test
    public void key0ChangesTheFormAndItsStats() throws Exception {
        // KEY0 switches the form between 0 and 3. Each switch loads speed from column 2 of
        // heroStats and flips autoFire.
        Phone.press(Phone.KEY0);
        assertEquals(3, hero.level);
        assertEquals(LevelData.heroStats[3][2], hero.speed);
        assertTrue("form 3 burns hp", Audio.autoFire);
        Phone.press(Phone.KEY0);
        assertEquals(0, hero.level);
        assertEquals(LevelData.heroStats[0][2], hero.speed);
        assertFalse(Audio.autoFire);
    }
}
