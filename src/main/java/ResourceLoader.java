import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    private static final Random random = new Random();

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            throw new RuntimeException(path);
        }
    }

    /** A short table: a short row count, then each row as a short length and its shorts. */
    public static short[][] readShorts(DataInputStream in, short[][] old) throws IOException {
        short[][] rows = new short[in.readShort()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new short[in.readShort()];
            for (int j = 0; j < rows[i].length; j++) {
                rows[i][j] = in.readShort();
            }
        }
        return rows;
    }

    public static short[][] loadArray(DataInputStream in, short[][] old) throws IOException {
        return readShorts(in, old);
    }

    /** A byte table: a short row count, then each row as a short length and its bytes. */
    public static byte[][] readTable(DataInputStream in, byte[][] old) throws IOException {
        byte[][] rows = new byte[in.readShort()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new byte[in.readShort()];
            in.readFully(rows[i]);
        }
        return rows;
    }

    /** A short count of byte tables, each as readTable reads it. */
    public static byte[][][] loadArray(DataInputStream in, byte[][][] old) throws IOException {
        byte[][][] tables = new byte[in.readShort()][][];
        for (int i = 0; i < tables.length; i++) {
            tables[i] = readTable(in, null);
        }
        return tables;
    }

    /** a..b, both inclusive. */
    public static int randomInt(int a, int b) {
        return a + (random.nextInt() & 0x7fffffff) % (b - a + 1);
    }

    /** sin of degrees, times 1024. */
    public static int sinFixed(int degrees) {
        return (int) (Math.sin(Math.toRadians(degrees)) * 1024);
    }

    public static int cosFixed(int degrees) {
        return (int) (Math.cos(Math.toRadians(degrees)) * 1024);
    }

    public static int attackOf(int level) {
        return 20 + level * 6;
    }

    public static int defenseOf(int level) {
        return 10 + level * 4;
    }

    public static int critOf(int level) {
        return 5 + level * 2;
    }

    public static int luckOf(int level) {
        return 5 + level;
    }
}
