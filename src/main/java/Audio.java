/*
 * Runs the map scene: update advances a small state machine (enter map, play, in-game menu,
 * victory, failure) and render draws the matching screen for that state each frame. Entering a map
 * copies the actor rows of LevelData.maps into the static entities array, with a parallel indices
 * array that render sorts for depth. The static flags popupOpen, shopOpen, mapOpen, progressOpen
 * and dialogActive are shared with other classes and decide which overlay takes keys, touches and
 * drawing. Play then moves the hero, and the camera is clamped to a 640 x 360 view of the map.
 */
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The game scene. States: 0 enters the map (the loading screen with a tip), 1 play, 2 the in-game
 * menu (GameScreen), 3 victory and 4 failure, which return to play when their dialog or message is
 * dismissed.
 */
public final class Audio implements Scene2 {
    private static Audio instance;
    /**
     * Read by DialogManager.isVictory; rebuilt by enterMap and emptied by releaseResources.
     */
    public static Entity[] entities = new Entity[0];
    /**
     * Equals the array length after enterMap; loops use it rather than entities.length.
     */
    public static int entityCount;
    /** entities in drawing order, nearest last. */
    public int[] indices = new int[0];
    /**
     * Top left of the 640 x 360 view in map coordinates, set at the end of each update that
     * reaches it.
     */
    public static int cameraX;
    public static int cameraY;
    public static boolean popupOpen;
    public static boolean dialogActive;
    public static boolean shopOpen;
    public static boolean mapOpen;
    public static boolean progressOpen;
    public static boolean bubbleShown;
    public static boolean victory;
    public static boolean autoFire;
    /**
     * Set when a challenge battle starts and cleared in update once the battle is over.
     */
    public boolean saveLocked;
    /**
     * Built once in loadResources, before setState(0) needs its length to pick tipIndex.
     */
    public static char[][] loadingTips;
    public static int tipIndex;
    /** One byte an event of the hero's: 0 a change of form. */
    public final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private int state;
    /**
     * Frames since the last setState; state 0 builds the map on tick 1 and leaves after tick 10.
     */
    private int ticks;
    /**
     * Dropped on each map entry and painted only in state 1.
     */
    private BubbleText bubble;
    /** A challenge's battle is running; tryChallenge decides it when the battle ends. */
    private boolean challenge;
    /**
     * Lets state 4 show the reward list once before returning to play; setState clears it.
     */
    private boolean resultShown;
    /**
     * From the map's row 0; they bound the hero's position and the camera.
     */
    private int mapWidth;
    private int mapHeight;

    public static Audio getInstance() {
        if (instance == null) {
            instance = new Audio();
        }
        return instance;
    }

    public final void loadResources() {
        // The menu singleton is created before anything else of the scene runs.
        GameScreen.getInstance();
        // Tips are converted only on the first load; later loads reuse them.
        if (loadingTips == null) {
            loadingTips = new char[LevelData.tips.length][];
            for (int i = 0; i < loadingTips.length; i++) {
                loadingTips[i] = toChars(LevelData.tips[i], 0);
            }
        }
        if (PlayerData.hero == null) {
            PlayerData.resetPlayer();
        }
        // State 0 makes the next update build the map, so the map is never built here.
        setState(0);
    }

    public final void releaseResources() {
        Display.suspend();
        entities = new Entity[0];
        entityCount = 0;
        // Every overlay flag is closed so the next load starts with no overlay taking input.
        popupOpen = dialogActive = shopOpen = mapOpen = progressOpen = bubbleShown = false;
        GameScreen.loadingActive = false;
    }

    /** 0 plays as usual, -1 is a battle stage, 3 the form that burns hp while it lasts. */
    public final void setMode(int mode) {
        // Only mode 3 turns autoFire on; any other value, 0 and -1 included, turns it off.
        autoFire = mode == 3;
    }

    public final void setState(int state) {
        this.state = state;
        // Resetting ticks makes each state count its frames from its own start.
        ticks = 0;
        resultShown = false;
        if (state == 3) {
            // A victory routes input and update to DialogManager until its dialog closes.
            dialogActive = true;
        }
        GameScreen.needRedraw = true;
        if (state == 0) {
            // A new tip is picked each time the loading screen starts.
            tipIndex = ResourceLoader.randomInt(0, loadingTips.length - 1);
        }
    }

    public static void resume() {
        GameScreen.needRedraw = true;
    }

    public static void resumeAfterDialog() {
        // Display.show gets the track already playing, so it only reapplies the volume and starts
        // it again.
        Display.show(Display.current);
    }

    public final void save() {
        // Slot 0 saves under the first name; any other slot value uses the second.
        LevelData.getInstance().save(LevelData.currentSlot == 0 ? "2012_1" : "2012_2");
    }

    /** Builds the map's actors; travel puts the hero at the target point, else at the map's start. */
    private void enterMap() {
        // A target at 0 or above means travel, or a loaded game, since LevelData.load sets
        // targetMap to the saved map.
        if (LevelData.targetMap >= 0) {
            LevelData.currentMap = LevelData.targetMap;
        }
        short[][] map = LevelData.maps[LevelData.currentMap];
        mapWidth = map[0][0];
        mapHeight = map[0][1];
        if (LevelData.targetMap >= 0) {
            PlayerData.hero.x = LevelData.targetX;
            PlayerData.hero.y = LevelData.targetY;
            // Cleared so the next entry without travel places the hero at the map's start.
            LevelData.targetMap = -1;
            // The map name starts at index 5 of row 0, after width, height, start x, start y and
            // music.
            MessageBox.getInstance().setTitle(new String(toChars(map[0], 5)), "", 40, 0);
        } else {
            PlayerData.hero.x = map[0][2];
            PlayerData.hero.y = map[0][3];
        }
        bubble = null;
        // Row 0 is the header, so a map with only a header has no actors.
        entityCount = map.length - 1;
        entities = new Entity[entityCount];
        indices = new int[entityCount];
        for (int i = 0; i < entityCount; i++) {
            Scene actor = new Scene();
            actor.type = map[i + 1][0];
            actor.subType = map[i + 1][1];
            actor.x = map[i + 1][2];
            actor.y = map[i + 1][3];
            // Persons (type 2) load scene "p"; every other type loads "m".
            actor.loadScene(actor.type == 2 ? "p" : "m");
            entities[i] = actor;
            // Identity order to start; render re-sorts the indices by y.
            indices[i] = i;
        }
        // Row 0 index 4 names the music file; show stops the old track even when load returns
        // null.
        Display.show(Display.load("/m/" + map[0][4]));
    }

    /** The character codes of a data row from index start on. */
    private static char[] toChars(short[] codes, int start) {
        // Example: a row of 8 codes read from start 5 gives 3 chars.
        char[] chars = new char[codes.length - start];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) codes[start + i];
        }
        return chars;
    }

    /** The data row of an actor: {type, subType, x, y, action, parameters...}. */
    private static short[] rowOf(Entity e) {
        // Lookup is by identity; actor i owns row i + 1 because row 0 is the header. An entity not
        // in the list gives null.
        for (int i = 0; i < entityCount; i++) {
            if (entities[i] == e) {
                return LevelData.maps[LevelData.currentMap][i + 1];
            }
        }
        return null;
    }

    private void defeat(Entity monster) {
        // A finished monster is no longer painted and no longer counts against isVictory.
        monster.finished = true;
        // Row index 5 of the monster's row picks its drop group.
        ItemTable.spawnRandomSprites(rowOf(monster)[5], monster);
    }

    /**
     * The monsters that the flash band touches fall: facing up or down (modes 0, 1) the band is the
     * column x - 11..x + 20, facing left or right the row y - 36..y - 5, as BattleScene draws it.
     * A monster stands in a 40 x 64 box on its feet.
     */
    private void attack() {
        BattleScene hero = PlayerData.hero;
        hero.triggerFlash();
        for (int i = 0; i < entityCount; i++) {
            Entity e = entities[i];
            // Example, facing up with hero x 100: the band is 89..120; a monster at x 125 spans
            // 105..145 and falls, one at x 145 spans 125..165 and stays.
            if ((e.type == 4 || e.type == 5) && !e.finished && (hero.mode < 2
                    ? e.x + 20 >= hero.x - 11 && e.x - 20 <= hero.x + 20
                    : e.y >= hero.y - 36 && e.y - 64 <= hero.y - 5)) {
                defeat(e);
            }
        }
    }

    /** A person's action, from its data row. */
    private void act(Entity person) {
        short[] row = rowOf(person);
        GameScreen menu = GameScreen.getInstance();
        // Row index 4 is the action; its parameters start at index 5.
        switch (row[4]) {
            case 1:
                // Codes from index 9 on hold a name of row[8] chars, then the text; for row[8] = 3
                // and 10 chars the name is 3 chars and the text 7.
                char[] chars = toChars(row, 9);
                char[] text = new char[chars.length - row[8]];
                System.arraycopy(chars, row[8], text, 0, text.length);
                MessageBox.getInstance().startTextWithMessage(
                        MessageBox.lookupMode((byte) row[5], (byte) row[6], (byte) row[7]), text,
                        new String(chars, 0, row[8]));
                break;
            case 2:
                // Every code from index 8 to the end of the row goes to the bubble.
                int[] pairs = new int[row.length - 8];
                for (int i = 0; i < pairs.length; i++) {
                    pairs[i] = row[8 + i];
                }
                bubble = new BubbleText();
                bubble.subType = row[5];
                bubble.start(row[6], row[7], pairs);
                break;
            case 3:
                menu.openShop(LevelData.currentMap, row[5]);
                break;
            case 4:
                menu.openMapSelect();
                break;
            case 5:
                menu.startStory((byte) row[5], (byte) row[6]);
                break;
            case 6:
                menu.openProgress(LevelData.currentMap, 0);
                break;
            case 7:
                // The reward is kept for the victory or failure dialog that decides the challenge.
                DialogManager.reward = row[5];
                PlayerData.hero.nextLevel();
                PlayerData.hp = PlayerData.maxHp;
                BattleScene.startBattle();
                // With challenge set, update calls tryChallenge once PlayerData.inBattle turns
                // false; saveLocked stays on until then.
                challenge = true;
                saveLocked = true;
                break;
            default:
                break;
        }
    }

    private void move() {
        BattleScene hero = PlayerData.hero;
        // Facings: 0 up, 1 down, 2 left, 3 right.
        int[] keys = {8, 4, 2, 1};
        // The first held key in this order wins, so the hero moves one step a frame and never
        // diagonally.
        for (int mode = 0; mode < 4; mode++) {
            if (MainCanvas.isKeyHeld(keys[mode])) {
                hero.mode = mode;
                hero.x += mode == 2 ? -hero.speed : mode == 3 ? hero.speed : 0;
                hero.y += mode == 0 ? -hero.speed : mode == 1 ? hero.speed : 0;
                // The hero stays within 0..mapWidth and 0..mapHeight.
                hero.x = Math.max(0, Math.min(mapWidth, hero.x));
                hero.y = Math.max(0, Math.min(mapHeight, hero.y));
                // The walk animation advances only on frames with movement.
                hero.frameIndex++;
                return;
            }
        }
    }

    private void play() {
        GameScreen menu = GameScreen.getInstance();
        // Open overlays take the frame in this order: map select, progress, story; each blocks the
        // hero.
        if (mapOpen) {
            if (menu.updateMapSelect() >= 0) {
                // A chosen map goes back through state 0 so enterMap builds it.
                setState(0);
            }
            return;
        }
        if (progressOpen) {
            // The progress screen stays open while updateProgress returns true.
            progressOpen = menu.updateProgress();
            return;
        }
        if (GameScreen.loadingActive) {
            menu.updateStory();
            return;
        }
        // Key 8192 opens the in-game menu on its first screen.
        if (MainCanvas.consumeKey(8192)) {
            GameScreen.getInstance().switchScreen(0);
            setState(2);
            return;
        }
        if (MainCanvas.consumeKey(16)) {
            attack();
        }
        // Attack and form change do not return, so the hero can still move in the same frame.
        if (MainCanvas.consumeKey(512)) {
            PlayerData.hero.changeScene(LevelData.heroIndex);
        }
        move();
    }

    public final void update() {
        // Counted before the switch, so state 0's first update sees tick 1.
        ticks++;
        if (dialogActive) {
            // The dialog updates every frame it is active, whatever the state.
            DialogManager.getInstance().update();
        }
        switch (state) {
            case 0:
                if (ticks == 1) {
                    enterMap();
                } else if (ticks > 10) {
                    setState(1);
                }
                // States 0 and 2 return here, so actors, the challenge check and the camera stay
                // frozen there.
                return;
            case 2:
                // The menu pauses while a dialog is open on top of it.
                if (!dialogActive || !DialogManager.getInstance().isActive()) {
                    GameScreen.getInstance().updateState();
                }
                return;
            case 3:
                if (!DialogManager.getInstance().isActive()) {
                    dialogActive = false;
                    victory = false;
                    // The stage is finished only after the victory dialog closes.
                    PlayerData.hero.finishStage();
                    setState(1);
                }
                break;
            case 4:
                // The failure message, then the list of the rewards missed.
                if (popupOpen) {
                    // The failure message pages on keys first; only then is the result shown.
                    MessageBox.getInstance().advanceOnKey();
                } else if (!resultShown) {
                    resultShown = true;
                    MessageBox.getInstance().showResult(DialogManager.reward);
                } else {
                    setState(1);
                }
                break;
            default:
                // In state 1 the shop, then a popup, then a dialog each hold the hero still.
                if (shopOpen) {
                    GameScreen.getInstance().updateShop();
                } else if (popupOpen) {
                    MessageBox.getInstance().advanceOnKey();
                } else if (!dialogActive) {
                    play();
                }
        }
        // Checked after the state switch, so it runs in states 1, 3 and 4.
        if (challenge && !PlayerData.inBattle) {
            challenge = false;
            saveLocked = false;
            PlayerData.hero.tryChallenge();
        }
        PlayerData.hero.update();
        for (int i = 0; i < entityCount; i++) {
            entities[i].update();
        }
        if (bubble != null) {
            bubble.update();
        }
        SoundManager.getInstance().update();
        // Example: mapWidth 1000 and hero x 900 give min(360, 580) = 360. A map narrower than 640
        // gives a negative bound, and max raises it to 0.
        cameraX = Math.max(0, Math.min(mapWidth - 640, PlayerData.hero.x - 320));
        cameraY = Math.max(0, Math.min(mapHeight - 360, PlayerData.hero.y - 180));
    }

    public final void render(Graphics g) {
        switch (state) {
            case 0:
                // The loading screen replaces everything, even popups and the dialog overlay.
                GameScreen.getInstance().drawLoadingScreen(g, ticks);
                return;
            case 2:
                GameScreen.getInstance().render(g);
                break;
            default:
                // States 1, 3 and 4 draw the map with its overlays.
                DrawUtil.fillRect(g, 0x203020, 0, 0, 640, 360);
                // Painted from the back: smaller y first.
                for (int i = 1; i < entityCount; i++) {
                    for (int j = i; j > 0 && entities[indices[j - 1]].y > entities[indices[j]].y; j--) {
                        int swap = indices[j];
                        indices[j] = indices[j - 1];
                        indices[j - 1] = swap;
                    }
                }
                boolean heroDrawn = false;
                for (int i = 0; i < entityCount; i++) {
                    // The hero is drawn just before the first actor lower on screen; actors at the
                    // hero's y come before the hero. Finished actors still place the hero but are
                    // not painted.
                    if (!heroDrawn && entities[indices[i]].y > PlayerData.hero.y) {
                        PlayerData.hero.paint(g);
                        heroDrawn = true;
                    }
                    if (!entities[indices[i]].finished) {
                        entities[indices[i]].paint(g);
                    }
                }
                // With no actor below the hero, the hero is drawn last.
                if (!heroDrawn) {
                    PlayerData.hero.paint(g);
                }
                SoundManager.getInstance().paint(g);
                GameScreen menu = GameScreen.getInstance();
                if (shopOpen) {
                    DrawUtil.fillRect(g, 0, 0, 0, 640, 360);
                    menu.drawShop(g, true);
                } else if (mapOpen) {
                    menu.drawMapSelect(g);
                } else if (progressOpen) {
                    menu.drawLoading(g);
                    // The slider's mark on the bar, and a box for each counter, filled by halves up to 2.
                    g.setColor(0xffffff);
                    g.fillRect(menu.sliderPos - 1, 206, 3, 16);
                    for (int i = 0; i < menu.holdCounts.length; i++) {
                        g.drawRect(262 + i * 24, 140, 19, 20);
                        // Boxes sit 24 px apart from x 262 and fill up from y 160; a count of 1
                        // fills 10 px and 2 the whole box.
                        g.fillRect(262 + i * 24, 160 - menu.holdCounts[i] * 10, 20, menu.holdCounts[i] * 10);
                    }
                } else if (GameScreen.loadingActive) {
                    menu.drawStory(g);
                }
                if (bubbleShown) {
                    MessageBox.getInstance().drawTitle(g);
                }
        }
        // Popups and the dialog overlay are drawn on top in every state but 0.
        if (popupOpen) {
            MessageBox.getInstance().draw(g);
        }
        if (dialogActive) {
            GameScreen.drawOverlay(g);
        }
        if (bubble != null && state == 1) {
            bubble.paint(g);
        }
    }

    public final int handleTouch(int x, int y) {
        // Touches go to the first of: dialog, menu state, shop, popup; a popup turns any touch
        // into code 16.
        if (dialogActive) {
            return DialogManager.getInstance().touch(x, y);
        }
        if (state == 2) {
            return GameScreen.getInstance().menuTouch(x, y);
        }
        if (shopOpen) {
            return GameScreen.getInstance().shopTouch(x, y);
        }
        if (popupOpen) {
            return 16;
        }
        BattleScene hero = PlayerData.hero;
        // Tapping acts only in play with no overlay open; findHitTarget sets either hitMonster or
        // hitUnit.
        if (state == 1 && !mapOpen && !progressOpen && !GameScreen.loadingActive && hero.findHitTarget(x, y)) {
            if (hero.hitMonster != null) {
                hero.triggerFlash();
                defeat(hero.hitMonster);
            } else {
                act(hero.hitUnit);
            }
        }
        return 0;
    }
}
