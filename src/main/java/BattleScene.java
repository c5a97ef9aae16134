/*
 * Runs the player's hero during a battle scene. paint draws a flash strip whose direction depends
 * on mode, then the base scene, then an animated overlay that costs 2 hp every fifth frame while
 * PlayerData.inBattle is set, and then the HUD. initScene loads the scene and a sprite set chosen
 * by LevelData.heroIndex. changeScene and nextLevel switch the level and call applyLevelStats,
 * which rebuilds statValues row 0 from LevelData, equipment and upgrade tables. All of these share
 * static PlayerData fields such as hp, maxHp, inBattle and hasSave, so the order of calls decides
 * which level's stats are in force.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleScene extends Scene {
    /**
     * Row index into LevelData.heroStats and LevelData.spawnTable. changeScene sets it to 0, 3 or
     * 4, and nextLevel sets it from PlayerData.stageIds.
     */
    public int level = 0;
    /**
     * Cycles 0 to 4 in paint, and each wrap back to 0 drains hp.
     */
    public int animFrame;
    /**
     * Counts down one per paint call. The 6 set by triggerFlash gives two frames each of the wide,
     * medium and narrow strip.
     */
    public int flashTimer;
    /**
     * Written only by findHitTarget, which clears both fields first, so after a call at most one
     * of the two is non-null.
     */
    public Entity hitMonster;
    public Entity hitUnit;
    /**
     * Filled by loadSprites according to LevelData.heroIndex and left unassigned for some indexes.
     * changeScene and loadSprites put them into sprite slots 0 to 3.
     */
    public Sprite altHeadSprite;
    public Sprite headSprite;
    public Sprite weaponHeadSprite;
    public Sprite skillSprite;
    public Sprite weaponSprite;
    public Sprite bodySprite;

    public BattleScene() {
        this.stage = 1;
    }

    public final void onLoaded(byte[] data) {
        // The data is ignored and only loadState is marked.
        loadState = 1;
    }

    public final void triggerFlash() {
        this.flashTimer = 6;
    }

    public final void paint(Graphics g) {
        // Traced for mode 0 or 1: while the timer is 6 or 5, a full-height strip 31 wide starts at
        // x - cameraX - 11. At 4 or 3 it is 17 wide at -7, and at 2 or 1 it is 6 wide at -5. Modes
        // 2 and 3 draw a 640-wide band above y instead. Any other mode draws nothing, but the
        // timer still counts down.
        if (this.flashTimer > 0) {
            g.setColor(16777130);
            switch (this.mode) {
                case 0:
                case 1:
                    if (this.flashTimer > 4) {
                        g.fillRect(((this.x - Audio.cameraX) - 16) + 5, 0, 31, 360);
                    } else if (this.flashTimer > 2) {
                        g.fillRect(((this.x - Audio.cameraX) - 12) + 5, 0, 17, 360);
                    } else {
                        g.fillRect(((this.x - Audio.cameraX) - 10) + 5, 0, 6, 360);
                    }
                    break;
                case 2:
                case 3:
                    if (this.flashTimer > 4) {
                        g.fillRect(0, (this.y - Audio.cameraY) - 31 - 5, 640, 31);
                    } else if (this.flashTimer > 2) {
                        g.fillRect(0, ((this.y - Audio.cameraY) - 24) - 5, 640, 17);
                    } else {
                        g.fillRect(0, ((this.y - Audio.cameraY) - 19) - 5, 640, 6);
                    }
                    break;
            }
            this.flashTimer--;
        }
        // Called after the flash, so anything the base class draws lies over the strip.
        super.paint(g);
        if (PlayerData.inBattle) {
            drawSprite(g, 37, this.animFrame, this.x, this.y);
            this.animFrame++;
            // hp falls by 2 every fifth paint call unless godMode is set. Example: with hp 10, it
            // reaches 0 after 25 paints.
            if (this.animFrame >= 5) {
                this.animFrame = 0;
                if (!PlayerData.godMode) {
                    PlayerData.hp -= 2;
                }
                if (PlayerData.hp <= 0 && PlayerData.inBattle) {
                    // hp is clamped at 0 before nextLevel. When stageIds[1] is set, nextLevel
                    // clears inBattle and so ends the drain.
                    PlayerData.hp = 0;
                    nextLevel();
                }
            }
        }
        // The HUD is drawn last, so it sits above the flash and the overlay.
        MainCanvas.getInstance().drawHud(g);
    }

    private void drainHealth(int amount) {
        // Applies the loss only while stats[0][0] is zero or below; otherwise the call has no
        // effect.
        if (this.stats[0][0] <= 0) {
            adjustHp(-amount);
        }
    }

    public final void update() {
        // While stats[12][0] is positive and stats[2][0] is zero, slot 1 shows the hero image for
        // the current mode at frame stats[12][1].
        if (this.stats[12][0] > 0 && this.stats[2][0] == 0) {
            setSprite(1, HeroData.getHeroImage(this.mode), this.stats[12][1]);
        }
        updateEffects();
        // Every 25th frame while autoFire is on and hp is positive, 20 is drained through
        // drainHealth.
        if (MainCanvas.frameCount % 25 == 0 && Audio.autoFire && this.hp > 0) {
            drainHealth(20);
        }
    }

    public final boolean findHitTarget(int x, int y) {
        Audio sys = Audio.getInstance();
        this.hitMonster = null;
        this.hitUnit = null;
        // Walks entities in the order given by sys.indices, and the first hit on a type 2, 4 or 5
        // entity wins. Other types are skipped. When false is returned, both fields stay null.
        for (int i = 0; i < Audio.entityCount; i++) {
            switch (Audio.entities[sys.indices[i]].type) {
                case 2:
                    if (hitTest(x, y, Audio.entities[sys.indices[i]])) {
                        this.hitUnit = Audio.entities[sys.indices[i]];
                        return true;
                    }
                    continue;
                case 4:
                case 5:
                    if (hitTest(x, y, Audio.entities[sys.indices[i]])) {
                        this.hitMonster = Audio.entities[sys.indices[i]];
                        return true;
                    } else {
                        continue;
                    }
                default:
                    break;
            }
        }
        return false;
    }

    public static void initScene(BattleScene scene, String name, int heroId) {
        scene.loadScene(name);
        // Six slots, of which this class uses indices 0 to 4.
        scene.sprites = new Sprite[6];
        // The checks run 3 before 4, so a 4 becomes 3 and stops there. With the checks swapped, a
        // 4 would end as 2. In loadSprites, 2 selects weaponHeadSprite and 3 selects bodySprite.
        if (heroId == 3) {
            heroId = 2;
        }
        if (heroId == 4) {
            heroId = 3;
        }
        scene.loadSprites(heroId);
    }

    public static void startBattle() {
        PlayerData.inBattle = true;
    }

    public final void nextLevel() {
        // Does nothing when stageIds[1] is -1. In battle, it clears slot 4, uses stageIds[0] and
        // leaves battle. Out of battle, it uses stageIds[1] with save mode -1.
        if (PlayerData.stageIds[1] != -1) {
            if (PlayerData.inBattle) {
                setSprite(4, null);
                PlayerData.getSave().setMode(0);
                this.level = PlayerData.stageIds[0];
                applyLevelStats();
                PlayerData.inBattle = false;
                return;
            }
            PlayerData.getSave().setMode(-1);
            this.level = PlayerData.stageIds[1];
            applyLevelStats();
        }
    }

    public final void changeScene(int heroId) {
        // Toggles PlayerData.hasSave. When the flag is set, it loads "hero3" as level 3 with the
        // weapon and armour slots and clears the flag. Otherwise it sets the flag and loads level
        // 4 for heroId 4 or level 0 for any other id.
        SoundManager.getInstance().stopAll();
        if (PlayerData.hasSave) {
            setSprite(0, this.weaponHeadSprite);
            setSprite(1, this.skillSprite);
            setSprite(2, this.weaponSprite);
            setSprite(3, this.armorSprite);
            PlayerData.getSave().setMode(3);
            loadScene("hero3");
            this.level = 3;
            PlayerData.hasSave = false;
        } else {
            PlayerData.hasSave = true;
            if (heroId == 4) {
                setSprite(0, this.bodySprite);
                setSprite(1, this.skillSprite);
                setSprite(2, null);
                setSprite(3, null);
                loadScene("hero4");
                this.level = 4;
            } else {
                setSprite(0, this.headSprite);
                setSprite(1, this.skillSprite);
                setSprite(2, null);
                setSprite(3, null);
                loadScene("hero0");
                this.level = 0;
                PlayerData.getSave().setMode(0);
            }
        }
        this.frameIndex = 0;
        // Must follow the level assignment, because applyLevelStats and computeStat both read
        // heroStats and spawnTable at this.level.
        applyLevelStats();
        PlayerData.getSave().log.write((byte) 0);
        this.baseStat = computeStat(0);
    }

    private void loadSprites(int heroId) {
        // Leaves battle before reloading. A heroIndex from 1 to 4 or above 7 also fills slots 2
        // and 3. A negative index matches no case and loads none of the switch's sprites.
        PlayerData.inBattle = false;
        if (LevelData.heroIndex <= 7) {
            switch (LevelData.heroIndex) {
                case 0:
                    this.headSprite = Sprite.load("h0");
                    this.altHeadSprite = Sprite.load("h1");
                    break;
                case 1:
                    this.altHeadSprite = null;
                    this.headSprite = Sprite.load("h0");
                    this.weaponHeadSprite = Sprite.load("h2");
                    this.weaponSprite = Sprite.load("w0");
                    setSprite(2, this.weaponSprite);
                    this.armorSprite = Sprite.load("e0");
                    setSprite(3, this.armorSprite);
                    break;
                case 2:
                    this.headSprite = Sprite.load("h0");
                    this.bodySprite = Sprite.load("h3");
                    this.weaponHeadSprite = Sprite.load("h2");
                    this.weaponSprite = Sprite.load("w0");
                    setSprite(2, this.weaponSprite);
                    this.armorSprite = Sprite.load("e0");
                    setSprite(3, this.armorSprite);
                    break;
                case 3:
                    this.bodySprite = Sprite.load("h3");
                    this.weaponHeadSprite = Sprite.load("h2");
                    this.weaponSprite = Sprite.load("w0");
                    setSprite(2, this.weaponSprite);
                    this.armorSprite = Sprite.load("e0");
                    setSprite(3, this.armorSprite);
                    break;
                case 4:
                    this.bodySprite = null;
                    this.headSprite = Sprite.load("h0");
                    this.weaponHeadSprite = Sprite.load("h2");
                    this.weaponSprite = Sprite.load("w0");
                    setSprite(2, this.weaponSprite);
                    this.armorSprite = Sprite.load("e0");
                    setSprite(3, this.armorSprite);
                    break;
                case 5:
                case 6:
                case 7:
                    this.headSprite = Sprite.load("h0");
                    break;
            }
        } else {
            this.headSprite = Sprite.load("h0");
            this.weaponHeadSprite = Sprite.load("h2");
            this.weaponSprite = Sprite.load("w0");
            setSprite(2, this.weaponSprite);
            this.armorSprite = Sprite.load("e0");
            setSprite(3, this.armorSprite);
        }
        // Slot 0 is chosen by the mapped heroId: 0 gives head, 2 gives weaponHead, 3 gives body,
        // and any other value gives altHead.
        if (heroId == 0) {
            setSprite(0, this.headSprite);
        } else if (heroId == 2) {
            setSprite(0, this.weaponHeadSprite);
        } else if (heroId == 3) {
            setSprite(0, this.bodySprite);
        } else {
            setSprite(0, this.altHeadSprite);
        }
        this.skillSprite = Sprite.load("s0");
        setSprite(1, this.skillSprite);
    }

    public final void addStat(int index, int value) {
        // Adds to row 1 of statValues. applyLevelStats writes only row 0, so these additions are
        // not reset by it.
        this.statValues[1][index] += value;
    }

    public final void applyLevelStats() {
        // Columns 0 to 4 of the level's heroStats row give maxHp, stats 0 to 2 and speed. maxHp is
        // replaced again further down.
        PlayerData.maxHp = LevelData.heroStats[this.level][0];
        this.statValues[0][0] = LevelData.heroStats[this.level][1];
        this.speed = LevelData.heroStats[this.level][2];
        this.statValues[0][1] = LevelData.heroStats[this.level][3];
        this.statValues[0][2] = LevelData.heroStats[this.level][4];
        this.statValues[0][3] = ResourceLoader.attackOf(PlayerData.heroLevel);
        this.statValues[0][4] = ResourceLoader.defenseOf(PlayerData.heroLevel);
        this.statValues[0][5] = ResourceLoader.attackOf(PlayerData.heroLevel);
        this.statValues[0][6] = ResourceLoader.critOf(PlayerData.heroLevel);
        this.statValues[0][7] = ResourceLoader.luckOf(PlayerData.heroLevel);
        // Integer division. Example: a critOf of 170 adds (170+30)/100 = 2 to stat 2 and
        // (170+20)/200 = 0 to stat 1.
        this.statValues[0][2] += (this.statValues[0][6] + 30) / 100;
        this.statValues[0][1] += (this.statValues[0][6] + 20) / 200;
        applyBonuses(PlayerData.equipment[0]);
        GameScreen.getInstance();
        // maxHp is recomputed from equipment[0][3], and hp is cut down to it before the upgrade
        // bonuses are applied.
        PlayerData.maxHp = 500 + GameScreen.cumulativeExp(PlayerData.equipment[0][3]);
        if (PlayerData.hp > PlayerData.maxHp) {
            PlayerData.hp = PlayerData.maxHp;
        }
        applyItemBonuses();
        adjustHp(0);
    }

    private void applyBonuses(short[] equip) {
        // A zero in equip[0] means the slot is empty. In the item row, column 5 counts the (stat,
        // amount) pairs that start at column 6. Example: a count of 2 with 3,10,7,5 adds 10 to
        // stat 3 and 5 to stat 7.
        if (equip[0] != 0) {
            for (int i = 0; i < ItemTable.items[equip[0]][equip[1]][5]; i++) {
                this.statValues[0][ItemTable.items[equip[0]][equip[1]][(i * 2) + 6]] = this.statValues[0][ItemTable.items[equip[0]][equip[1]][(i * 2) + 6]] + ItemTable.items[equip[0]][equip[1]][(i * 2) + 7];
            }
        }
    }

    private void applyItemBonuses() {
        // Only entries with an upgrade level above 0 count. The bonus is base column 2 plus
        // (level-1) times a step: 110 for stat 7, 300 for stat 8 and 140 for stat 4. Example: type
        // 3, base 500 and level 3 give 1100. Other types add nothing.
        for (int i = 0; i < LevelData.bonusTable.length; i++) {
            if (PlayerData.upgradeLevels[i] > 0) {
                switch (LevelData.bonusTable[i][0]) {
                    case 1:
                    case 2:
                        this.statValues[0][7] = this.statValues[0][7] + (LevelData.bonusTable[i][2] + ((PlayerData.upgradeLevels[i] - 1) * 110));
                        break;
                    case 3:
                        this.statValues[0][8] = this.statValues[0][8] + (LevelData.bonusTable[i][2] + ((PlayerData.upgradeLevels[i] - 1) * 300));
                        break;
                    case 4:
                        this.statValues[0][4] = this.statValues[0][4] + (LevelData.bonusTable[i][2] + ((PlayerData.upgradeLevels[i] - 1) * 140));
                        break;
                }
            }
        }
    }

    public final void tryChallenge() {
        // A win sets Audio.victory, shows the victory dialog and sets state 3. Otherwise a message
        // is shown and state 4 is set.
        if (DialogManager.isVictory()) {
            Audio.victory = true;
            DialogManager.getInstance().show(DialogManager.victoryDialog, 2);
            Audio.getInstance().setState(3);
            return;
        }
        MessageBox.getInstance().startText(1, "\u6311\u6218\u5931\u8d25!".toCharArray());
        Audio.getInstance().setState(4);
    }

    public final void finishStage() {
        PlayerData.getSave().save();
    }

    public final int computeStat(int index) {
        // A negative index is returned unchanged. Index i reads columns 2i and 2i+1 of the level's
        // spawnTable row, so index 1 uses columns 2 and 3.
        if (index < 0) {
            return index;
        }
        return computeValue(LevelData.spawnTable[this.level][index << 1], LevelData.spawnTable[this.level][(index << 1) + 1]);
    }
}
