/*
 * Runs the title menu as a singleton scene: loadResources picks the menu entries and loads images
 * and level data, update reads key codes and moves between numbered states, render draws the
 * backdrop, four visible menu rows and the active state's panel, and handleTouch turns a touch
 * into one of those key codes or 0. state, subState and selectedIndex are shared by all three, and
 * setState resets the last two on every change. In state 0 the chosen entry's byte value becomes
 * the next state number, so entries is also the table of states the menu can reach.
 */
import javax.microedition.lcdui.Graphics;

public final class StringTable implements Scene2 {
   public static final short[][] titles = new short[][]{new short[0], {114, 115, 25, 26}, {64, 65}, {101, 102}, {169, 170}, {103, 67}, {138, 139, 137, 109}, {140, 12, 108, 109}, {134, 134, 25, 26, 27, 141}, {128, 129, 142, 143}, {144, 145, 146, 147}, {148, 149, 25, 26, 27, 141}, {150, 151, 144, 145}, {134, 134, 137, 109}, {150, 151, 144, 145}};
   /**
    * 0 is the scrolling menu; states 6, 7, 8 and 11 act once and return to 0.
    */
   private byte state;
   /**
    * Only read in state 1, where 0, 1 and 2 select successive confirmation pages.
    */
   private byte subState;
   private int selectedIndex;
   /**
    * Row among the four visible menu rows; only handleTouch changes it, and the chosen entry is
    * entries[cursor + scrollOffset].
    */
   private byte cursor;
   private byte highlight = 0;
   /**
    * First entry shown in the four-row window, kept between 0 and entries.length - 4.
    */
   private byte scrollOffset;
   /**
    * Static and built only while null, so the list chosen on the first loadResources stays for
    * later calls.
    */
   private static byte[] entries;
   private static StringTable instance;
   public static String[] infoLines = new String[]{"<\u5f00\u53d1\u5546>", "\u661f\u8fb0\u5de5\u4f5c\u5ba4", "<\u6e38\u620f\u540d\u79f0>", "2012-\u672b\u65e5\u4f20\u8bf4", "\u7248\u672c\uff1a1.00", "", "<\u5ba2\u670d\u7535\u8bdd>", "010-00000000-000", "<\u5ba2\u670d\u90ae\u7bb1>", "support@studio.example"};
   public boolean needsRedraw = false;
   public static boolean skipIntro = false;
   private int[] pixelBuffer;
   public int frameCounter;

   private StringTable() {
   }

   public static StringTable getInstance() {
      if (instance == null) {
         instance = new StringTable();
      }

      return instance;
   }

   /**
    * Clears the three shared images and the buffer but keeps arrowSprite and entries, so the next
    * loadResources reloads only what is cleared here.
    */
   public final void releaseResources() {
      SceneFactory.backdrop = null;
      SceneFactory.menuImage = null;
      SceneFactory.buttonImage = null;
      this.pixelBuffer = null;
   }

   public final void loadResources() {
      // menu entries depend on which external links are configured
      if (entries == null) {
         if (DialogManager.firstLink.equals("")) {
            if (DialogManager.secondLink.equals("")) {
               entries = new byte[]{1, 2, 3, 4, 5};
            } else {
               entries = new byte[]{1, 7, 2, 3, 4, 5};
            }
         } else if (DialogManager.secondLink.equals("")) {
            entries = new byte[]{1, 6, 2, 3, 4, 5};
         } else {
            entries = new byte[]{1, 6, 7, 2, 3, 4, 5};
         }
      }

      if (SceneFactory.backdrop == null) {
         SceneFactory.backdrop = ResourceLoader.loadImage("/l/cv");
      }

      if (SceneFactory.menuImage == null) {
         SceneFactory.menuImage = ResourceLoader.loadImage("/l/menu");
      }

      if (SceneFactory.buttonImage == null) {
         SceneFactory.buttonImage = ResourceLoader.loadImage("/l/bn");
      }

      if (SceneFactory.arrowSprite == null) {
         SceneFactory.arrowSprite = Sprite2.load("/l/jiantou");
      }

      this.pixelBuffer = new int[3600];

      for(int i = 0; i < this.pixelBuffer.length; ++i) {
         this.pixelBuffer[i] = -1728053197;
      }

      GameScreen.needRedraw = true;
      Display.show(Display.load("/m/0"));
      LevelData.getInstance().resetLevel();
      LevelData.getInstance().load("2012_lv");
      // When skipIntro is set, the current state and selection are kept and the flag is cleared so
      // it applies to one load; otherwise the menu restarts at state 0.
      if (skipIntro) {
         skipIntro = false;
      } else {
         this.setState(0);
      }
   }

   public final void render(Graphics graphics) {
      switch(this.state) {
      case 0:
         break;
      default:
         if (this.needsRedraw) {
            this.needsRedraw = false;
         }
      }

      DrawUtil.fillRect(graphics, 0, 0, 0, 640, 360);
      if (SceneFactory.backdrop != null) {
         DrawUtil.drawImage(graphics, SceneFactory.backdrop, 0, 320, 180, Graphics.VCENTER | Graphics.HCENTER);
      }

      // Counts 0 to 9 and wraps back to 0.
      ++this.frameCounter;
      if (this.frameCounter >= 10) {
         this.frameCounter = 0;
      }

      SceneFactory.arrowSprite.drawFrame(graphics, 2, 500, 50);
      SceneFactory.arrowSprite.drawFrame(graphics, 3, 500, 350);

      // All four row markers are first drawn with frame 0 when highlight is 1 and frame 1
      // otherwise; the next loop redraws each, giving frame 0 only to the cursor row.
      for(int i = 0; i < 4; ++i) {
         SceneFactory.arrowSprite.drawFrame(graphics, this.highlight == 1 ? 0 : 1, 460, 105 + i * 68);
      }

      graphics.setClip(0, 0, 640, 360);

      for(int i = 0; i < 4; ++i) {
         if (this.cursor == i) {
            SceneFactory.arrowSprite.drawFrame(graphics, 0, 460, 105 + i * 68);
         } else {
            SceneFactory.arrowSprite.drawFrame(graphics, 1, 460, 105 + i * 68);
         }

         // show only the strip of the menu image that belongs to this entry
         graphics.setClip(0, 60 + i * 68, 640, 39);
         // Rows are 68 pixels apart and each entry's strip is 38 pixels tall, with 2 more per
         // entry above 5; for row 0 showing entry 2 the image top lands at 100 - 76 = 24, so the
         // clip from 60 to 98 shows image rows 36 to 74.
         graphics.drawImage(SceneFactory.menuImage, 527, 100 + i * 68 - entries[this.scrollOffset + i] * 38 - (entries[this.scrollOffset + i] >= 5 ? (entries[this.scrollOffset + i] - 5) * 2 : 0), Graphics.TOP | Graphics.HCENTER);
         graphics.setClip(0, 0, 640, 360);
      }

      MainCanvas.getInstance().ensureSprites();
      // States 1 to 5 draw their panel over the menu; state 0 and other values show the menu
      // alone.
      switch(this.state) {
      case 1:
         GameScreen.getInstance().drawMenuPage(graphics, this.subState, this.selectedIndex, false);
         return;
      case 2:
         GameScreen.getInstance().drawDetailPanel(graphics);
         return;
      case 3:
         GameScreen.getInstance().drawHelpList(graphics, this.selectedIndex);
         return;
      case 4:
         GameScreen.getInstance().drawKeyList(graphics, this.selectedIndex);
         return;
      case 5:
         GameScreen.getInstance();
         GameScreen.drawPanel(graphics, 232, 76, 176, 208);
         GameScreen.getInstance().drawFramedBox(graphics, 237, 76, 166, 203);
         DrawUtil.drawText(graphics, GameScreen.spriteIds[10][12], 0, 320, 169, 2);
      default:
      }
   }

   public final void update() {
      // Any pending key forces a redraw, even when no state consumes it.
      if (MainCanvas.keyMask != 0) {
         GameScreen.needRedraw = true;
      }

      outer:
      switch(this.state) {
      case 0:
         // Codes 8 or 2 move the window back one entry, 4 or 1 forward one, and 16 or 4096 open
         // the entry under the cursor.
         if (!MainCanvas.consumeKey(8) && !MainCanvas.consumeKey(2)) {
            if (!MainCanvas.consumeKey(4) && !MainCanvas.consumeKey(1)) {
               if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(4096)) {
                  this.setState(entries[this.cursor + this.scrollOffset]);
               }

            } else {
               // Clamps at entries.length - 4 so the window never runs past the end; with seven
               // entries scrollOffset stops at 3, with five at 1.
               this.scrollOffset = ++this.scrollOffset >= entries.length - 4 ? (byte)(entries.length - 4) : this.scrollOffset;
            }
         } else {
            this.scrollOffset = --this.scrollOffset < 0 ? 0 : this.scrollOffset;
         }
      case 9:
      case 10:
      default:
         break;
      case 1:
         switch(this.subState) {
         case 0:
            // Codes 8 and 4 pick slot 0 or 1, and 4112, which is 4096 plus 16, confirms.
            if (MainCanvas.consumeKey(8)) {
               this.selectedIndex = 0;
            } else if (MainCanvas.consumeKey(4)) {
               this.selectedIndex = 1;
            } else {
               if (MainCanvas.consumeKey(4112)) {
                  LevelData.levelIndex = (byte)this.selectedIndex;
                  // A slot whose first value is 0 starts fresh: level and player are reset and the
                  // Audio scene is queued in mode 0; any other slot goes on to subState 1 with
                  // option 0 selected.
                  if (this.selectedIndex != -1 && LevelData.saveSlots[LevelData.levelIndex][0] == 0) {
                     LevelData.getInstance().reset();
                     PlayerData.resetPlayer();
                     MainCanvas.getInstance().queueScene(Audio.getInstance());
                     Audio.getInstance().setMode(0);
                  } else {
                     this.selectedIndex = 0;
                     this.subState = 1;
                  }
                  break;
               }

               if (MainCanvas.consumeKey(8192)) {
                  this.setState(0);
               }
            }
         default:
            break;
         case 1:
            // Option 0 loads the slot's level data, 2012_1 or 2012_2, and queues the Audio scene;
            // option 1 moves to subState 2; 8192 returns to subState 0 with the slot still
            // selected.
            if (MainCanvas.consumeKey(8)) {
               this.selectedIndex = 0;
            } else if (MainCanvas.consumeKey(4)) {
               this.selectedIndex = 1;
            } else if (MainCanvas.consumeKey(8192)) {
               this.subState = 0;
               this.selectedIndex = LevelData.levelIndex;
            } else {
               if (MainCanvas.consumeKey(4112)) {
                  switch(this.selectedIndex) {
                  case 0:
                     switch(LevelData.levelIndex) {
                     case 0:
                        LevelData.getInstance().load("2012_1");
                        break;
                     case 1:
                        LevelData.getInstance().load("2012_2");
                     }

                     MainCanvas.getInstance().queueScene(Audio.getInstance());
                     Audio.getInstance().setMode(0);
                     break;
                  case 1:
                     this.subState = 2;
                     this.selectedIndex = 0;
                  }
               }
            }
            break;
         case 2:
            if (MainCanvas.consumeKey(8)) {
               this.selectedIndex = 0;
            } else if (MainCanvas.consumeKey(4)) {
               this.selectedIndex = 1;
            } else if (MainCanvas.consumeKey(8192)) {
               this.selectedIndex = 0;
               this.subState = 1;
            } else {
               if (MainCanvas.consumeKey(4112)) {
                  switch(this.selectedIndex) {
                  case 0:
                     // Clearing the slot's first value and saving makes the next confirm on that
                     // slot in subState 0 take the fresh path; break outer leaves the whole state
                     // switch.
                     LevelData.saveSlots[LevelData.levelIndex][0] = 0;
                     LevelData.getInstance().save("2012_lv");
                     this.selectedIndex = LevelData.levelIndex;
                     this.subState = 0;
                     break outer;
                  case 1:
                     this.subState = 1;
                     this.selectedIndex = 1;
                  }
               }
            }
         }
         break;
      case 2:
         // 12304 is the sum of 8192, 4096 and 16; updateVolume still runs in the same frame after
         // setState(0).
         if (MainCanvas.consumeKey(12304)) {
            this.setState(0);
         }

         GameScreen.updateVolume();
         break;
      case 3:
         if (MainCanvas.consumeKey(4)) {
            // The first visible help line stops at helpTexts.length - 5, or 0 with five lines or
            // fewer; 12 lines give a limit of 7.
            this.selectedIndex = ++this.selectedIndex > GameScreen.getInstance().helpTexts.length - 5 ? (GameScreen.getInstance().helpTexts.length - 5 > 0 ? (byte)(GameScreen.getInstance().helpTexts.length - 5) : 0) : this.selectedIndex;
         } else if (MainCanvas.consumeKey(8)) {
            this.selectedIndex = --this.selectedIndex < 0 ? 0 : this.selectedIndex;
         } else if (MainCanvas.consumeKey(8192)) {
            this.setState(0);
         }
         break;
      case 4:
         if (MainCanvas.consumeKey(4)) {
            // infoLines has 10 entries, so the first shown line stops at 5.
            this.selectedIndex = ++this.selectedIndex > infoLines.length - 5 ? (infoLines.length - 5 > 0 ? (byte)(infoLines.length - 5) : 0) : this.selectedIndex;
         } else if (MainCanvas.consumeKey(8)) {
            this.selectedIndex = --this.selectedIndex < 0 ? 0 : this.selectedIndex;
         } else if (MainCanvas.consumeKey(8192)) {
            this.setState(0);
         }
         break;
      case 5:
         if (!MainCanvas.consumeKey(4096) && !MainCanvas.consumeKey(16)) {
            if (MainCanvas.consumeKey(8192)) {
               this.setState(0);
            }
         } else {
            MainCanvas.getInstance().stopLoop();
         }
         break;
      case 6:
         // The state returns to 0 before the request, so this state acts for a single pass; a null
         // or empty link makes no request.
         this.setState(0);
         if (DialogManager.firstLink != null && !DialogManager.firstLink.equals("")) {
            MainCanvas.getInstance().requestUrl(DialogManager.firstLink);
         }
         break;
      case 7:
      case 8:
      case 11:
         this.setState(0);
         if (DialogManager.secondLink != null && !DialogManager.secondLink.equals("")) {
            MainCanvas.getInstance().requestUrl(DialogManager.secondLink);
         }
      }

   }

   /**
    * Every state change resets subState and selectedIndex to 0 and forces a redraw.
    */
   private void setState(int newState) {
      GameScreen.needRedraw = true;
      this.state = (byte)newState;
      this.subState = 0;
      this.selectedIndex = 0;
   }

   /**
    * Returns a code in the numbering update consumes, plus 1 and 2 in state 2, or 0 when the touch
    * hits nothing; selection changes happen here directly.
    */
   public final int handleTouch(int x, int y) {
      switch(this.state) {
      case 0:
         // Four rows of 61 pixels from y 60: y 60 to 120 is row 0 and 243 to 303 is row 3.
         // Touching the row under the cursor returns 16 to open it; another row only moves the
         // cursor.
         if (MainCanvas.isPointInRect(x, y, 447, 60, 160, 244)) {
            byte row = (byte)((y - 60) / 61);
            if (this.cursor == row) {
               return 16;
            }

            this.cursor = row;
            this.highlight = 1;
         } else {
            // The areas above and below the list return 8 and 4, the codes update uses to move the
            // window back and forward.
            if (MainCanvas.isPointInRect(x, y, 475, 10, 55, 55)) {
               return 8;
            }

            if (MainCanvas.isPointInRect(x, y, 475, 305, 55, 55)) {
               return 4;
            }
         }
         break;
      case 1:
         // Both bottom buttons are tested before the page areas, so they take precedence on every
         // subState.
         if (MainCanvas.isPointInRect(x, y, 391, 282, 58, 58)) {
            return 8192;
         }

         if (MainCanvas.isPointInRect(x, y, 192, 282, 58, 58)) {
            return 4096;
         }

         switch(this.subState) {
         case 0:
            if (MainCanvas.isPointInRect(x, y, 227, 107, 183, 160)) {
               // Two rows of 80 pixels from y 107: y 107 to 186 picks slot 0 and 187 to 266 slot
               // 1; a second touch on the selected row returns 16.
               byte row = (byte)((y - 107) / 80);
               if (this.selectedIndex == row) {
                  return 16;
               }

               this.selectedIndex = row;
            }
            break;
         case 1:
            if (MainCanvas.isPointInRect(x, y, 240, 90, 160, 180)) {
               // Rows of 90 pixels from y 90 here and of 69 from y 129 in subState 2, each split
               // into two options the same way.
               byte row = (byte)((y - 90) / 90);
               if (this.selectedIndex == row) {
                  return 16;
               }

               this.selectedIndex = row;
            }
            break;
         case 2:
            if (MainCanvas.isPointInRect(x, y, 239, 129, 160, 138)) {
               byte row = (byte)((y - 129) / 69);
               if (this.selectedIndex == row) {
                  return 16;
               }

               this.selectedIndex = row;
            }
         }
      case 7:
      case 8:
      case 9:
      case 10:
      default:
         break;
      case 2:
         // The two side areas return 1 and 2, codes no other state's touch areas produce, and the
         // lower area returns 8192.
         if (MainCanvas.isPointInRect(x, y, 363, 143, 54, 61)) {
            return 1;
         }

         if (MainCanvas.isPointInRect(x, y, 224, 143, 54, 61)) {
            return 2;
         }

         if (MainCanvas.isPointInRect(x, y, 361, 225, 56, 56)) {
            return 8192;
         }
         break;
      case 3:
         // States 3 and 4 share these areas: back returns 8192, the upper area 8 and the lower
         // area 4, matching the codes their update cases use to scroll.
         if (MainCanvas.isPointInRect(x, y, 399, 265, 50, 50)) {
            return 8192;
         }

         if (MainCanvas.isPointInRect(x, y, 398, 88, 67, 94)) {
            return 8;
         }

         if (MainCanvas.isPointInRect(x, y, 398, 183, 69, 80)) {
            return 4;
         }
         break;
      case 4:
         if (MainCanvas.isPointInRect(x, y, 399, 265, 50, 50)) {
            return 8192;
         }

         if (MainCanvas.isPointInRect(x, y, 398, 88, 67, 94)) {
            return 8;
         }

         if (MainCanvas.isPointInRect(x, y, 398, 183, 69, 80)) {
            return 4;
         }
         break;
      case 5:
         // 4096 leads update to call stopLoop, while 8192 returns to the menu.
         if (MainCanvas.isPointInRect(x, y, 223, 234, 60, 60)) {
            return 4096;
         }

         if (MainCanvas.isPointInRect(x, y, 359, 234, 60, 60)) {
            return 8192;
         }
      }

      return 0;
   }
}
