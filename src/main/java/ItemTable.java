/*
 * Loads item tables and a raw byte table from packaged resources, then uses the item rows to pick
 * colors, build inventory records and drop reward sprites around an entity. loadItems must run
 * before getColor, computeThreshold, buildRecord or spawnRandomSprites, since each of them indexes
 * the shared items array.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ItemTable {
   public static final int[] palette = new int[]{16777215, 16777215, 16777215, 16777215, 16777215};
   public static short[][][] names;
   public static short[][][] items;
   public static byte[][][] rawData;
   private static int[] levelThresholds = new int[]{90, 160, 250, 360, 430, 500, 600};

   public static void loadRawData() {
      // Returns early once the table is set, so the resource is read at most once per successful
      // load.
      if (rawData != null) {
         return;
      }

      DataInputStream stream = new DataInputStream(MainCanvas.getInstance().getClass().getResourceAsStream("/d/es.hy"));

      try {
         rawData = ResourceLoader.loadArray(stream, rawData);
         stream.close();
      } catch (IOException e) {
      }
   }

   /**
    * Type 0 is a placeholder; types 1 to 4 are read in turn, names then items for each, so
    * the file order must match.
    */
   public static void loadItems() {
      try {
         DataInputStream stream = new DataInputStream(MainCanvas.getInstance().getClass().getResourceAsStream("/d/i.hy"));
         items = new short[5][][];
         names = new short[5][][];
         names[0] = new short[][]{{0}};
         items[0] = new short[][]{{0}};

         for(int i = 1; i < 5; ++i) {
            names[i] = ResourceLoader.loadArray(stream, names[i]);
            items[i] = ResourceLoader.loadArray(stream, items[i]);
         }

         stream.close();
      } catch (IOException e) {
      }
   }

   public static int getColor(int type, int index) {
      // Column 3 of the item row indexes the five-entry palette, so it must lie in 0 to 4.
      return palette[items[type][index][3]];
   }

   public static void spawnRandomSprites(int group, Entity origin) {
      // Each spawnData row holds type, id, amount and a per-mille chance in columns 0 to 3. A row
      // that passes its roll both places a sprite near origin and adds the item to the player.
      for(int i = 0; i < LevelData.spawnData[group].length; ++i) {
         // spawn chance is given per mille
         if (ResourceLoader.randomInt(0, 999) < LevelData.spawnData[group][i][3]) {
            int radius = ResourceLoader.randomInt(10, 20);
            int angle = ResourceLoader.randomInt(0, 359);
            // Type 7 has no items row and always uses sprite 27.
            short spriteId = LevelData.spawnData[group][i][0] == 7 ? 27 : items[LevelData.spawnData[group][i][0]][LevelData.spawnData[group][i][1]][0];
            Sprite3 sprite = SoundManager.getInstance().newSprite();
            // The offset is radius times the fixed-point sine or cosine, shifted right by 10,
            // which divides by 1024; radius 20 with a lookup value of 512 gives 10. Row i passes
            // 14 + 4*i, so rows get 14, 18, 22 and so on.
            sprite.setup(GameScreen.mapSprites, spriteId, -1, 0, 0, origin.x + (radius * ResourceLoader.sinFixed(angle) >> 10), origin.y + (radius * ResourceLoader.cosFixed(angle) >> 10), 14 + (i << 2), 0);
            sprite.tintIndex = PlayerData.tintColor;
            sprite.setAnimation(3, -1, 2, 0, 0);
            short amount = LevelData.spawnData[group][i][2];
            PlayerData.getInstance().addItem(buildRecord(LevelData.spawnData[group][i][0], LevelData.spawnData[group][i][1], amount));
            sprite.setPose(LevelData.spawnData[group][i][0], LevelData.spawnData[group][i][1], amount);
         }
      }

   }

   public static int computeThreshold(int index) {
      int value = items[1][0][index];

      // Adds the first PlayerData.counts[0][3] step values to the base from items[1][0]; a count
      // of 2 gives base + 90 + 160.
      for(int i = 0; i < PlayerData.counts[0][3]; ++i) {
         value += levelThresholds[i];
      }

      return value;
   }

   public static short[] buildRecord(int type, int id, int count) {
      // Column 4 of the item row adds that many zeroed slots after the five header slots; a value
      // of 3 gives length 8 with record[4] = 3.
      short[] record = new short[5 + (type == 7 ? 0 : items[type][id][4])];
      record[0] = (short)type;
      record[1] = (short)id;
      record[2] = (short)count;
      record[3] = 0;
      record[4] = type == 7 ? 0 : items[type][id][4];
      return record;
   }
}
