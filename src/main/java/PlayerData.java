import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The player: money, experience, level, energy, the bag, hotkeys, equipment, skills and the flags
 * of the battle in progress. bags[1] is the bag; each slot is an ItemTable record {kind, id, count,
 * 0, extra}, count 0 for an empty slot.
 */
public final class PlayerData {
    private static PlayerData instance;
    public static BattleScene hero;
    public static int money;
    public static int exp;
    public static int heroLevel;
    public static int energy;
    public static int maxEnergy;
    public static int hp;
    public static int maxHp;
    public static short[][][] bags;
    /** The four hotkeys: {kind, id, set}. */
    public static short[][] items;
    /** [0] the weapon: {kind, id, 0, grade}. */
    public static short[][] equipment;
    public static int[][] counts;
    public static int[] skillLevels;
    public static int[] upgradeLevels;
    /** {the form a battle returns to, the form it is fought in}. */
    public static int[] stageIds;
    public static int tintColor;
    public static boolean styleFirst;
    public static boolean styleSecond;
    public static boolean inBattle;
    public static boolean godMode;
    public static boolean hasSave;
    public static boolean actionMode;
    public static boolean menuMode;
    public int power;

    public static PlayerData getInstance() {
        if (instance == null) {
            instance = new PlayerData();
        }
        return instance;
    }

    public static Audio getSave() {
        return Audio.getInstance();
    }

    /** A new player, with a new hero in form 0. */
    public static void resetPlayer() {
        LevelData.loadTables();
        money = 1000;
        exp = 0;
        heroLevel = 1;
        maxEnergy = 100;
        energy = maxEnergy;
        bags = new short[2][30][];
        for (int i = 0; i < bags.length; i++) {
            for (int j = 0; j < bags[i].length; j++) {
                bags[i][j] = new short[5];
            }
        }
        items = new short[4][3];
        equipment = new short[][]{{1, 0, 0, 0}};
        counts = new int[1][4];
        skillLevels = new int[]{1, 1, 1, 1, 1, 1};
        upgradeLevels = new int[LevelData.bonusTable.length];
        stageIds = new int[]{0, 2};
        styleFirst = false;
        styleSecond = false;
        inBattle = false;
        // The hero starts in form 0 with hasSave set, so the first changeScene goes to form 3.
        hasSave = true;
        getInstance().power = 1;
        GameScreen.weaponLevel = 0;
        GameScreen.skillLevel0 = GameScreen.skillLevel1 = GameScreen.skillLevel2 = GameScreen.skillLevel3 = 1;
        hero = new BattleScene();
        BattleScene.initScene(hero, "hero0", LevelData.heroIndex);
        hero.applyLevelStats();
        hp = maxHp;
        hero.hp = hero.getStat((byte) 3);
    }

    public static int expToNext() {
        return GameScreen.cumulativeExp(heroLevel + 1) - GameScreen.cumulativeExp(heroLevel);
    }

    public static void addMoney(int amount) {
        money += amount;
    }

    public static void setEnergy(int value) {
        energy = value > maxEnergy ? maxEnergy : value;
    }

    public static void setHotkey(int slot, int kind, int id) {
        items[slot][0] = (short) kind;
        items[slot][1] = (short) id;
        items[slot][2] = 1;
    }

    /** Money (kind 7) goes to money; an item joins its stack or the first empty slot. */
    public final boolean addItem(short[] record) {
        if (record[0] == 7) {
            addMoney(record[2]);
            return true;
        }
        for (int i = 0; i < bags[1].length; i++) {
            short[] slot = bags[1][i];
            if (slot[2] != 0 && slot[0] == record[0] && slot[1] == record[1]) {
                slot[2] += record[2];
                return true;
            }
        }
        for (int i = 0; i < bags[1].length; i++) {
            if (bags[1][i][2] == 0) {
                bags[1][i] = record;
                return true;
            }
        }
        return false;
    }

    /** Takes count from the first stack of kind/id; an emptied slot is closed up from the right. */
    public final void removeItem(int kind, int id, int count) {
        for (int i = 0; i < bags[1].length; i++) {
            short[] slot = bags[1][i];
            if (slot[2] != 0 && slot[0] == kind && slot[1] == id) {
                slot[2] -= count;
                if (slot[2] <= 0) {
                    System.arraycopy(bags[1], i + 1, bags[1], i, bags[1].length - i - 1);
                    bags[1][bags[1].length - 1] = new short[5];
                }
                return;
            }
        }
    }

    /**
     * Applies one item by its use type (entry 6; entry 7 its value) and takes it from the bag: 8
     * heals, 0 restores energy, 20 starts cooldown effect 13, 22 (up to level 36) and 24 (levels
     * 37 to 62) raise the level. Any other type, or a level outside those bounds, refuses it.
     */
    public final boolean useItem(int kind, int id) {
        short[] row = ItemTable.items[kind][id];
        switch (row[6]) {
            case 8:
                hero.adjustHp(row[7]);
                break;
            case 0:
                setEnergy(energy + row[7]);
                break;
            case 20:
                hero.stats[13][0] = row[7];
                hero.stats[13][1] = row[7];
                break;
            case 22:
            case 24:
                if (row[6] == 22 && heroLevel > 36 || row[6] == 24 && (heroLevel <= 36 || heroLevel >= 63)) {
                    return false;
                }
                heroLevel++;
                hero.applyLevelStats();
                break;
            default:
                return false;
        }
        removeItem(kind, id, 1);
        return true;
    }

    public static void tapAction() {
        hero.triggerFlash();
    }

    public static void holdAction() {
        hero.changeScene(LevelData.heroIndex);
    }

    static void write(DataOutputStream out) throws Exception {
        out.writeInt(money);
        out.writeInt(exp);
        out.writeInt(heroLevel);
        out.writeInt(energy);
        out.writeInt(GameScreen.weaponLevel);
        for (int i = 0; i < bags[1].length; i++) {
            for (int j = 0; j < 3; j++) {
                out.writeShort(bags[1][i][j]);
            }
        }
        for (int i = 0; i < items.length; i++) {
            for (int j = 0; j < items[i].length; j++) {
                out.writeShort(items[i][j]);
            }
        }
        for (int j = 0; j < equipment[0].length; j++) {
            out.writeShort(equipment[0][j]);
        }
        LevelData.writeInts(out, skillLevels);
        LevelData.writeInts(out, upgradeLevels);
        out.writeBoolean(styleFirst);
        out.writeBoolean(styleSecond);
    }

    static void read(DataInputStream in) throws Exception {
        money = in.readInt();
        exp = in.readInt();
        heroLevel = in.readInt();
        energy = in.readInt();
        GameScreen.weaponLevel = in.readInt();
        for (int i = 0; i < bags[1].length; i++) {
            short kind = in.readShort();
            short id = in.readShort();
            short count = in.readShort();
            if (count != 0) {
                bags[1][i] = ItemTable.buildRecord(kind, id, count);
            }
        }
        for (int i = 0; i < items.length; i++) {
            for (int j = 0; j < items[i].length; j++) {
                items[i][j] = in.readShort();
            }
        }
        for (int j = 0; j < equipment[0].length; j++) {
            equipment[0][j] = in.readShort();
        }
        LevelData.readInts(in, skillLevels);
        GameScreen.skillLevel0 = skillLevels[0];
        GameScreen.skillLevel1 = skillLevels[1];
        GameScreen.skillLevel2 = skillLevels[2];
        GameScreen.skillLevel3 = skillLevels[3];
        LevelData.readInts(in, upgradeLevels);
        styleFirst = in.readBoolean();
        styleSecond = in.readBoolean();
        hero.applyLevelStats();
        hero.hp = hero.getStat((byte) 3);
    }
}
