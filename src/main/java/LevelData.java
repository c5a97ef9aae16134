import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The game's tables, loaded once from /d/lv.hy, and the saves: "2012_lv" holds the two slots'
 * headers, "2012_1" and "2012_2" one game each.
 */
public final class LevelData {
    private static LevelData instance;
    /** Per form: {max hp, stat 0, speed, stat 1, stat 2}. */
    public static short[][] heroStats;
    /** Per upgrade: {type, ?, base}. */
    public static short[][] bonusTable;
    /** Per form: pairs of computeValue arguments. */
    public static short[][] spawnTable;
    /** Per travel point: {map, x, y}. */
    public static short[][] mapPoints;
    /** Per skill: entry 7 is the upgrade cost. */
    public static short[][] skillCosts;
    public static short[][] skillNames;
    public static short[][] skillTexts;
    /** Two glyph rows a scene: its short and its long name. */
    public static short[][] sceneNames;
    public static short[][] mainNames;
    public static short[][] mainTexts;
    public static short[][] sideNames;
    public static short[][] sideTexts;
    public static short[][] extraNames;
    public static short[][] extraTexts;
    /** Per reward: rows {kind, id, count}. */
    public static short[][][] rewards;
    /** Per bubble sequence: glyph rows, or a single id 200..208 that groups the next rows. */
    public static short[][][] sequences;
    /** Per shop category: rows {kind, id}. */
    public static short[][][] shopItems;
    /** Per drop group: rows {kind, id, count, chance per mille}. */
    public static short[][][] spawnData;
    /**
     * Per map: row 0 {width, height, hero x, hero y, music, name characters...}, then one row an actor
     * {type, subType, x, y, action, parameters...}.
     */
    public static short[][][] maps;
    /** The loading tips, as character codes. */
    public static short[][] tips;
    private static short[][] startStates;

    public static int[] mainStates;
    public static int[] sideStates;
    public static int[] extraStates;
    public static boolean[] mapUnlocked;
    public static int[] flags = new int[256];
    /** Per slot: {used, scene, level}. */
    public static int[][] saveSlots = new int[2][3];
    public static byte levelIndex;
    public static byte currentSlot;
    public static int heroIndex;
    public static int currentMap;
    public static int targetMap = -1;
    public static int targetX;
    public static int targetY;

    public static LevelData getInstance() {
        if (instance == null) {
            instance = new LevelData();
        }
        return instance;
    }

    private static short[][][] readTables(DataInputStream in) throws Exception {
        short[][][] tables = new short[in.readShort()][][];
        for (int i = 0; i < tables.length; i++) {
            tables[i] = ResourceLoader.readShorts(in, null);
        }
        return tables;
    }

    /**
     * /d/lv.hy: the 2D tables in the order of the fields above (ResourceLoader.readShorts), then
     * the 3D ones (a short count of 2D tables), then tips and the start states (main, side, extra,
     * unlocked map points).
     */
    public static void loadTables() {
        if (heroStats != null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(LevelData.class.getResourceAsStream("/d/lv.hy"));
            heroStats = ResourceLoader.readShorts(in, null);
            bonusTable = ResourceLoader.readShorts(in, null);
            spawnTable = ResourceLoader.readShorts(in, null);
            mapPoints = ResourceLoader.readShorts(in, null);
            skillCosts = ResourceLoader.readShorts(in, null);
            skillNames = ResourceLoader.readShorts(in, null);
            skillTexts = ResourceLoader.readShorts(in, null);
            sceneNames = ResourceLoader.readShorts(in, null);
            mainNames = ResourceLoader.readShorts(in, null);
            mainTexts = ResourceLoader.readShorts(in, null);
            sideNames = ResourceLoader.readShorts(in, null);
            sideTexts = ResourceLoader.readShorts(in, null);
            extraNames = ResourceLoader.readShorts(in, null);
            extraTexts = ResourceLoader.readShorts(in, null);
            rewards = readTables(in);
            sequences = readTables(in);
            shopItems = readTables(in);
            spawnData = readTables(in);
            maps = readTables(in);
            tips = ResourceLoader.readShorts(in, null);
            startStates = ResourceLoader.readShorts(in, null);
            in.close();
        } catch (Exception e) {
            throw new RuntimeException("/d/lv.hy");
        }
        ItemTable.loadRawData();
        ItemTable.loadItems();
        getInstance().reset();
    }

    private static int[] copy(short[] row, int length) {
        int[] states = new int[length];
        for (int i = 0; i < row.length; i++) {
            states[i] = row[i];
        }
        return states;
    }

    /** A new game in the slot picked on the title: journal states, flags and map points as the data starts them, on map 0. */
    public final void reset() {
        loadTables();
        mainStates = copy(startStates[0], mainNames.length);
        sideStates = copy(startStates[1], sideNames.length);
        extraStates = copy(startStates[2], extraNames.length);
        mapUnlocked = new boolean[mapPoints.length];
        for (int i = 0; i < mapUnlocked.length; i++) {
            mapUnlocked[i] = startStates[3][i] != 0;
        }
        flags = new int[256];
        currentSlot = levelIndex;
        currentMap = 0;
        targetMap = -1;
    }

    /** Clears the slot headers before they are read again. */
    public final void resetLevel() {
        saveSlots = new int[2][3];
    }

    public static void load() {
        getInstance().load("2012_lv");
    }

    private static byte[] read(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean write(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** "2012_lv" reads the slot headers; a slot's name loads its game. False where nothing is stored. */
    public final boolean load(String name) {
        byte[] data = read(name);
        if (data == null) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (name.equals("2012_lv")) {
                for (int i = 0; i < saveSlots.length; i++) {
                    for (int j = 0; j < saveSlots[i].length; j++) {
                        saveSlots[i][j] = in.readInt();
                    }
                }
                return true;
            }
            reset();
            PlayerData.resetPlayer();
            PlayerData.read(in);
            currentMap = in.readInt();
            targetMap = currentMap;
            targetX = in.readInt();
            targetY = in.readInt();
            readInts(in, mainStates);
            readInts(in, sideStates);
            readInts(in, extraStates);
            readInts(in, flags);
            for (int i = 0; i < mapUnlocked.length; i++) {
                mapUnlocked[i] = in.readBoolean();
            }
            currentSlot = (byte) (name.equals("2012_1") ? 0 : 1);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** "2012_lv" writes the slot headers; a slot's name writes the game and marks its header used. */
    public final boolean save(String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if (name.equals("2012_lv")) {
                for (int i = 0; i < saveSlots.length; i++) {
                    for (int j = 0; j < saveSlots[i].length; j++) {
                        out.writeInt(saveSlots[i][j]);
                    }
                }
                return write(name, bytes.toByteArray());
            }
            PlayerData.write(out);
            out.writeInt(currentMap);
            out.writeInt(PlayerData.hero.x);
            out.writeInt(PlayerData.hero.y);
            writeInts(out, mainStates);
            writeInts(out, sideStates);
            writeInts(out, extraStates);
            writeInts(out, flags);
            for (int i = 0; i < mapUnlocked.length; i++) {
                out.writeBoolean(mapUnlocked[i]);
            }
            if (!write(name, bytes.toByteArray())) {
                return false;
            }
            int slot = name.equals("2012_1") ? 0 : 1;
            saveSlots[slot][0] = 1;
            saveSlots[slot][1] = currentMap;
            saveSlots[slot][2] = PlayerData.heroLevel;
            return save("2012_lv");
        } catch (Exception e) {
            return false;
        }
    }

    static void readInts(DataInputStream in, int[] values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
    }

    static void writeInts(DataOutputStream out, int[] values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }
}
