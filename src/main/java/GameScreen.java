/*
 * Runs the menu pages for status and weapon upgrade, skills, items, journal and system options,
 * plus a category shop, a progress counter, a map travel list, a story crawl and loading screens,
 * all on one lazily created instance. Update methods read key codes through MainCanvas.consumeKey
 * and step per-page state machines kept in screen, subState and shared cursor fields. render
 * repaints only while needRedraw is set. menuTouch and shopTouch turn a tap into the same codes
 * the update methods test, setting cursor fields first. PlayerData holds the money, bags and
 * levels changed here, and LevelData the lists and stock read here.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds a single instance that getInstance creates. That instance keeps all cursor and page state;
 * the drawing helpers, sprite sheets and tables are static and shared.
 */
public final class GameScreen {
    /**
     * Created on the first getInstance call, which loads the sprites and tables at the same
     * moment.
     */
    private static GameScreen instance;
    /**
     * Selects the update and draw pair: 0 and 1 the status pair, 2 skills, 3 items, 4 journal, 5
     * system. A tab tap sets it to selectedSlot plus one, so tabs reach 1 to 5 and never 0.
     */
    public int screen;
    /**
     * Step within the current page. Each update method's switch gives it its own meaning. On the
     * status, item and skill pages, 5 waits for the pay dialog to close.
     */
    public int subState;
    /**
     * Which half of the skill page takes touches: 0 the four upgradable skills, 1 the style
     * toggles. Only the two side tabs in menuTouch set it.
     */
    public int focusSide = 0;
    /**
     * Layer of the skill page: 0 for normal choice, 2 for the style confirm panel that a style tap
     * opens.
     */
    private int subTab = 0;
    /**
     * Rows read once from the h.hy resource and indexed by map id. Entries 0 to 3 of a row place
     * that map on the travel view, and openMapSelect and drawMapSelect read them.
     */
    public static short[][] gameData;
    /**
     * Left-column tab hit by the last tab tap, computed as (y - 5) / 70. updateState then opens
     * screen selectedSlot + 1.
     */
    public int selectedSlot;
    /**
     * Shared cursor whose meaning depends on the page: the tab on the item page (0 shop, 1 bag),
     * the skill position 0 to 3, the system row 0 to 4, the journal column, or the position in the
     * map list.
     */
    private int cursorIndex;
    /**
     * Row of the item grid within the three visible rows. On other pages it holds a two-way
     * choice, the help scroll position, or the journal flag that a touch moved the cursor.
     */
    private int pageRow;
    /**
     * Column 0 to 5 of the item grid. The item index is (pageRow + scrollOffset) * 6 + pageCol, so
     * row 1, column 2 at scroll 1 is index 14. The hotkey step of the skill page reuses it as the
     * key slot 0 to 3.
     */
    private int pageCol;
    /**
     * Row of actionTable shown in the action popup. The item page uses 1 plus the tab. The shop
     * uses row 1 for stock and row 2, 3 or 4 for a bag item, chosen by its type.
     */
    private int actionMenu;
    /**
     * Entry of the popup row under the cursor. The popup hit tests set it and every exit from the
     * popup puts it back to 0.
     */
    private int menuIndex;
    /**
     * Count shown in the buy or sell panel. Buying wraps between 1 and 100, selling between 1 and
     * the stack size.
     */
    private int quantity;
    /**
     * Amount charged or paid for quantity. It is recomputed on every quantity change, so the panel
     * and the payment always use the same figure.
     */
    private int totalPrice;
    /**
     * Tells the next popup dismissal what to do: 1 after a failed payment opens the pay dialog, 2
     * after a purchase returns to the grid, and 0 does nothing extra.
     */
    private int confirmState;
    /**
     * Side tab highlighted on the skill page, swapped by code 3. Only drawSkillScreen reads it, to
     * choose the tab frame.
     */
    private int sideIndex;
    /**
     * 1 makes drawSkillScreen show the four upgradable skills and -1 the style page. The side tabs
     * in menuTouch set it, and a left-column tap puts it back to 1.
     */
    private int sideDir = 1;
    /**
     * 1 while the skill upgrade cost panel is open, 0 otherwise.
     */
    private static int skillMode = 0;
    /**
     * System button to highlight, stored as row plus one, with 0 for none. Only touches set it, so
     * moving the row by keys changes cursorIndex without moving the highlight.
     */
    private int menuChoice = 0;
    /**
     * Choice on the left style toggle: 0 or 1 once tapped, -1 until then.
     */
    private static int subChoiceA = -1;
    /**
     * Choice on the right style toggle: 0 or 1 once tapped, -1 until then.
     */
    private static int subChoiceB = -1;
    /**
     * Style picked by the last style tap, 0 or 1. The confirm in updateSkillScreen applies it, and
     * any other value leaves the style flags unchanged.
     */
    private static int subChoiceC = -1;
    /**
     * List the journal shows: 0 the mainStates entries, 1 the sideStates entries, 2 the
     * extraStates entries.
     */
    public static int journalTab = 0;
    /**
     * Picks the arrow frames in drawJournalScreen: 67 and 71 when 0, 70 and 68 when 1. menuTouch
     * only ever sets it to 0.
     */
    public static int equipSlot = 0;
    /**
     * Item kind under the grid cursor, refreshed by every grid draw for the name, price and
     * description. In map select it holds the horizontal view offset instead.
     */
    private int selX;
    /**
     * Item index under the grid cursor. In map select it holds the vertical view offset instead.
     */
    private int selY;
    /**
     * Shared index list. It holds the journal entry indices, the skill ids, the map point order,
     * or, while selling or using, the bag record itself: kind, index and count.
     */
    private short[] slotList;
    /**
     * Tap point of the last confirming tap on the selected item cell. The item popup is drawn and
     * hit-tested relative to it.
     */
    private static int touchX;
    private static int touchY;
    /**
     * Glyph id sequences grouped by page and drawn through DrawUtil: the first index picks the
     * group and the second the label.
     */
    public static final short[][][] spriteIds;
    public static Sprite2 portraitSprite;
    /**
     * Hero animation for the status pages. switchScreen or drawStatusScreen loads it on demand,
     * and the close tap in updateState drops it.
     */
    public static Sprite2 heroSprite;
    public static Sprite2 shopSprite;
    public static Sprite2 iconSprite;
    /**
     * Frame sheet behind nearly every panel. loadResources loads it, so getInstance must run
     * before any draw method.
     */
    public static Sprite2 uiSprites;
    public static Sprite2 itemSprites;
    public static Sprite2 phoneSprite;
    public static Sprite2 shopIcons;
    /**
     * Tile sheet for item icons. drawTile picks a tile through entry 0 of the item's ItemTable
     * row.
     */
    public static TileMap mapSprites;
    /**
     * Set by updates and key presses, and cleared by render after one repaint. Screens 0 to 3 set
     * it on every update, so those pages repaint every frame.
     */
    public static boolean needRedraw;
    /**
     * Number of entries in the current list. For the bag it is one past the last slot with a
     * non-zero count, so empty slots in between still count.
     */
    private int listCount = 0;
    /**
     * First visible row of the six-wide item grid, or first visible entry of the five-entry
     * journal list. drawStory also overwrites it as scratch.
     */
    private int scrollOffset = 0;
    /**
     * Loaded once and kept across later loadResources calls.
     */
    public static Image frameImage;
    /**
     * Upgrade count used for the hero-level gate in updateStatusScreen. Each weapon upgrade raises
     * it together with equipment[0][3].
     */
    public static int weaponLevel;
    /**
     * One row per actionMenu value (0..5). Each byte is both an action code for the key-16 switch
     * in updateItemScreen and updateShop (2 sell, 7 buy, 11 back, 16 use) and the index of its
     * label in spriteIds[8]. A row's length sets the popup height (length * 56 + 4) in both the
     * drawing and the touch code.
     */
    private static final byte[][] actionTable;
    /**
     * Position that drawLoading moves back and forth, clamped to 260..380.
     */
    public int sliderPos;
    /**
     * Step per drawLoading call. It starts at 4, so the first reroll uses the wider random range.
     */
    public int sliderSpeed;
    /**
     * Number of drawLoading calls so far. It forces a direction flip every 20th call and a speed
     * reroll every 5th.
     */
    public int sliderTick;
    public boolean sliderForward;
    /**
     * Lines of the help list. drawHelpList shows six lines from pageRow, and the scroll stops at
     * length - 5.
     */
    public final String[] helpTexts;
    /**
     * Display levels for the four skill positions, in reading order. Values 1 to 6 each pick a
     * level frame in drawSkillScreen, and other values draw none.
     */
    public static int skillLevel0;
    public static int skillLevel1;
    public static int skillLevel2;
    public static int skillLevel3;
    /**
     * Blink phase 0 to 6 for drawCursorBox. Every style 0 or 1 box advances it, so two such boxes
     * in one frame step it twice.
     */
    private int animTick;
    /**
     * Six-step cycle 0 to 5 advanced once per grid draw. The quantity arrows move 2 px inward on
     * steps 0 and 5.
     */
    private int frameCounter;
    /**
     * Width of the bar in drawLoading. That method sets it to 50 on each call.
     */
    private int barWidth;
    /**
     * Shown in the weapon upgrade panel and indexed by the weapon level equipment[0][3], 0 to 6.
     */
    private static int[] upgradeCosts;
    /**
     * Also indexed by the weapon level. Its values equal the hero levels 10 to 75 that
     * updateStatusScreen requires for each upgrade.
     */
    private static int[] upgradeBonus;
    /**
     * Stat ids passed to hero.getStat. Entries 0 and 1 are drawn on the status page, and entry 4
     * is the hp maximum used by both the ratio text and the bar.
     */
    public int[] statIds;
    public boolean hasSave;
    /**
     * Incremented once per drawShopIcons call.
     */
    public int animCounter;
    /**
     * One-shot flag set by skipNextBackdrop: the next drawFramedBox leaves out frame 73 and clears
     * the flag.
     */
    private boolean skipBackdrop;
    /**
     * Colour rows for drawGradientBox, indexed by style. For styles 15 to 17, 19 and 26, entry 0
     * is another style number that is drawn inside.
     */
    private static final int[][] colorTable;
    private Image loadingImageA;
    private Image loadingImageB;
    /**
     * True from startStory until endStory.
     */
    public static boolean loadingActive;
    /**
     * Story lines as glyph ids, one short array per line. A screen shows five of them.
     */
    private short[][] textPages;
    /**
     * Amount textPos advances per updateStory call. It advances four times as much while code 16
     * is held.
     */
    private byte textSpeed;
    /**
     * Length of the crawl in textPos steps: 5 per glyph across all lines, or 60 when there is no
     * text.
     */
    private short textLength;
    /**
     * Steps taken so far. Once it reaches textLength - 2, the crawl ends.
     */
    private short textPos;
    /**
     * Index of the current line in textPages. Lines are shown in blocks of five.
     */
    private byte textPage;
    /**
     * Index of the last glyph shown on the current line, so one more glyph than its value is
     * visible.
     */
    private byte textLine;
    private Image textBackground;
    private int mapIndex;
    /**
     * Row of LevelData.shopItems that the shop lists and sells.
     */
    private int category;
    /**
     * Calls since the last counter step. updateProgress makes a step on the 21st call.
     */
    public int holdCounter;
    /**
     * Five counters that updateProgress fills to 2, one after another.
     */
    public int[] holdCounts;
    /**
     * Counter currently being filled. When it reaches 5, updateProgress reports completion.
     */
    public int holdIndex;
    /**
     * Five rows of four entries. The constructor sets entry 0 of each row to -1.
     */
    private short[][] actionGrid;
    /**
     * Set by a tap on the left tab column or the close corner, and cleared by any other tap or by
     * updateState. While it is set, updateState and updateShop treat codes 16 and 8192 as
     * navigation.
     */
    public boolean touchedNav;
    /**
     * Flipped by code 4 on the status page, outside the upgrade panel.
     */
    public boolean toggleFlag;

    static {
        // Groups by page: 0 holds the shared panels, with the left tab labels at entries 8 to 12;
        // 1 the status page; 3 the journal placeholder; 4 the skill page; 5 the journal tabs; 6
        // the item tabs; 7 the system buttons and save titles; 8 the item panels and popup labels;
        // 9 and 10 the save slots; 13 the story footer.
        spriteIds = new short[][][]{{{99, 100}, {113, 55, 64, 65}, {101, 102}, {110, 111, 99, 100, 112}, {110}, {111},
                {110, 111, 103, 67, 25, 26, 112}, {112, 112, 112}, {226, 23}, {4, 5}, {227, 212}, {8, 9}, {228, 229},
                {232, 61}, {186, 233}, {234, 235, 236}, {217, 229, 61, 19, 20}, {19, 20}},
                {{39, 36}, {96, 38}, {54, 55}, {57, 58}, {59, 60}, {179, 18}, {46, 47}, {214, 54}, {179, 180},
                {179, 181}, {182, 179, 181}, {179, 6}, {179, 183}, {179, 184}, {179, 185}, {187, 178}, {188, 178},
                {189, 178}, {190, 178}, {191, 178}, {192, 178}, {193, 178}, {194, 178}, {195, 178}, {186, 164, 181},
                {187, 89}, {188, 89}, {189, 89}, {190, 89}, {191, 89}, {192, 89}, {193, 89}, {194, 89}, {195, 89},
                {219, 40, 39, 36, 220, 221}, {110, 111, 222, 223, 112}, {218}, {14}, {54}, {59}, {57},
                {230, 231, 178, 232}, {243}, {16}, {243, 55, 130, 251}, {246}, {247, 66, 248}, {249}, {247, 66},
                {24, 14}},
                {{43, 17}, {44, 45}, {46, 47}, {48, 49}, {50, 51}, {52, 47}, {53, 17}, {15, 16}, {54, 55}, {56, 54},
                {57, 58}, {59, 60}, {63, 62}, {61, 62}, {52, 62}, {53, 62}, {15, 16}},
                {{64, 65}, {66, 14}, {67, 68}, {41, 55}, {69, 70}, {64, 65, 71, 58, 30}, {42, 38, 24, 14}, {72, 73},
                {74, 75}, {76, 77, 24, 14}, {66, 14, 37, 38}, {78, 43}, {79}, {80, 81}, {39, 36}, {2, 3}, {66, 14}},
                {{4, 5}, {238, 239, 240}, {110, 111, 252, 166, 253, 4, 5}, {110}, {111}, {253, 69, 248, 238, 240, 27},
                {220, 221, 250, 37}, {249}, {255, 28}, {258, 259}, {234, 28}, {256, 257, 240}, {260, 261, 239, 240},
                {262, 238}}, {{8, 9}, {118, 233}, {234, 235}}, {{236, 237, 13}, {227, 212}},
                {{99, 100}, {241, 242, 99, 100}, {113, 55}, {101, 102}, {103, 67}, {114, 115, 25, 26}, {12, 13},
                {99, 100}, {113, 55}, {101, 102}, {103, 67}, {12, 13}, {99, 100}, {101, 102}, {103, 67}},
                {{64, 65}, {66, 14}, {67, 68}, {41, 55}, {69, 70}, {64, 65, 71, 58, 30}, {42, 38, 24, 14}, {72, 73},
                {74, 75}, {76, 77, 24, 14}, {66, 14, 37, 38}, {78, 43}, {79}, {80, 81}, {39, 36}, {2, 3}, {96, 38},
                {232, 61}},
                {{114, 115, 25, 26}, {116, 117, 99, 100}, {118, 25, 26}, {116, 117, 99, 100, 112}, {119, 120}},
                {{97, 98, 10, 11}, {99, 100}, {64, 65}, {101, 102}, {103, 67}, {104, 105, 12, 13}, {106, 107, 108, 109},
                {101, 102}, {110, 111, 99, 100, 112}, {110}, {111}, {113, 55, 64, 65}, {110, 111, 103, 67, 25, 26, 112}},
                {{198}, {208}, {199}, {200}, {201}, {202}, {203}, {204}, {205}, {206}, {207}},
                {{197, 89, 196, 164}, {187, 89, 196, 164}, {188, 89, 196, 164}, {189, 89, 196, 164},
                {190, 89, 196, 164}, {191, 89, 196, 164}, {192, 89, 196, 164}, {193, 89, 196, 164}, {194, 89, 196, 164},
                {195, 89, 196, 164}}, {{119, 120}}, {{82, 83}, {84, 85}, {86, 87}, {88, 89}, {90, 136}},
                {{39, 36}, {92, 93}, {94, 95}, {2, 3}, {96, 38}, {71, 58, 30}, {67, 68}},
                {{39, 36, 40, 41}, {39, 36, 37, 38}, {80, 81, 41, 55}, {92, 93, 37, 38}},
                {{97, 98, 10, 11}, {99, 100}, {64, 65}, {101, 102}, {103, 67}, {104, 105, 12, 13}, {106, 107, 108, 109},
                {101, 102}, {110, 111, 99, 100, 112}, {110}, {111}, {113, 55, 64, 65}, {110, 111, 103, 67, 25, 26, 112}},
                {{114, 115, 25, 26}, {116, 117, 99, 100}, {118, 25, 26}, {116, 117, 99, 100, 112}, {119, 120}},
                {new short[0], {121, 122, 123, 124}, {125, 126, 127}, {128, 129, 130, 131}, {134, 134, 137, 109}}};
        needRedraw = true;
        weaponLevel = 0;
        actionTable = new byte[][]{{16, 11}, {7, 11}, {16, 2, 11}, {2, 11}, {16, 2, 11}, {17, 11}};
        // Skill display levels start at 1, so the level-1 frames show before any upgrade.
        skillLevel0 = 1;
        skillLevel1 = 1;
        skillLevel2 = 1;
        skillLevel3 = 1;
        upgradeCosts = new int[]{90, 160, 250, 360, 430, 500, 600};
        upgradeBonus = new int[]{10, 25, 35, 45, 55, 65, 75};
        colorTable = new int[][]{{6629906, 9000244, 12424296, 14794634, 15914139},
                {2165765, 2889999, 4008735, 4732969, 5127726}, {987146, 1318687, 1783613, 2115154, 2313820},
                {6316906, 9339775, 11246738, 13024168}, {1, 0, 7034414, 0}, {2, 0, 7034414, 0},
                {0, 11510399, 7034414, 0, 2889999, 4008735, 4732969, 5127726}, {14, 16777215, 15914139, 0},
                {8939581, 13742458, 16777215}, {3823706, 6651771, 14931887},
                {6621456, 15642240, 14507264, 11278080, 6621456}, {6621456, 16706433, 16635651, 14507264, 6621456},
                {80480, 8437998, 32989, 89249, 80480}, {3, 0, 7034414, 0},
                {5579535, 7683613, 9129767, 9129767, 9852972}, {20, 0, 7034414, 0}, {20, 0, 7034414, 0},
                {20, 0, 8158332, 0}, {269110, 402499, 602712, 736101, 802924}, {24, 0, 0, 0},
                {13277014, 11224610, 8468579, 4926052, 13277014}, {7680013, 9914628, 12083200, 13859584, 15111170},
                {21, 0, 8158332, 0}, {18, 0, 8158332, 0}, {0, 0, 0, 0, 0}, {24, 0, 8158332, 0}, {25, 0, 8158332, 0}};
        loadingActive = false;
    }

    /**
     * Returns to screen 0 with the grid cursor at the top. Unlike resetAll, it keeps subState,
     * selectedSlot and the popup fields.
     */
    public final void resetState() {
        screen = 0;
        cursorIndex = 0;
        pageRow = 0;
        pageCol = 0;
    }

    /**
     * Forces a repaint and sets Audio state 1. It leaves the state alone while a DialogManager
     * dialog is active.
     */
    public static void openMainMenu() {
        needRedraw = true;
        if (!DialogManager.getInstance().isActive()) {
            Audio.getInstance().setState(1);
        }
    }

    /**
     * Confirm panel with a title and two option labels 60 px apart. drawSystemScreen shows it in
     * subState 5, where pageRow chooses between the options.
     */
    private void drawStatusPanel(Graphics graphics) {
        drawPanel(graphics, 240, 90, 160, 180);
        DrawUtil.drawText(graphics, spriteIds[0][6], 3, 320, 130, 3);
        for (byte i = 0; i < 2; i++) {
            DrawUtil.drawText(graphics, spriteIds[0][4 + i], 0, 320, 180 + i * 60, 3);
        }
    }

    /**
     * Same layout with another title. drawSystemScreen uses it for subState 2, the save step.
     */
    private void drawStatusPanelAlt(Graphics graphics) {
        drawPanel(graphics, 240, 90, 160, 180);
        DrawUtil.drawText(graphics, spriteIds[0][3], 3, 320, 130, 3);
        for (byte i = 0; i < 2; i++) {
            DrawUtil.drawText(graphics, spriteIds[0][4 + i], 0, 320, 180 + i * 60, 3);
        }
    }

    public static void drawOverlay(Graphics graphics) {
        DialogManager.getInstance().draw(graphics);
    }

    /**
     * Draws one of three save-slot pages. Page 0 shows the two slots with the selected one framed,
     * page 1 a two-way choice with a rounded cursor, page 2 a confirm panel. loading only changes
     * the page-0 title.
     */
    public final void drawMenuPage(Graphics graphics, int page, int selected, boolean loading) {
        switch (page) {
            case 0:
                drawPanel(graphics, 200, 30, 240, 300);
                drawFramedBox(graphics, 205, 30, 230, 295);
                if (loading) {
                    DrawUtil.drawText(graphics, spriteIds[7][1], 1, 320, 90, 3);
                } else {
                    DrawUtil.drawText(graphics, spriteIds[7][5], 1, 320, 90, 3);
                }
                // Slots are 85 px apart. A slot whose saveSlots[slot][0] is 0 is drawn as empty
                // with its number only. A filled slot shows its number, entry 2, and the scene
                // named by entry 1.
                for (byte slot = 0; slot < 2; slot++) {
                    graphics.setColor(2237484);
                    graphics.fillRect(230, 110 + slot * 85, 180, 70);
                    DrawUtil.drawFrame(graphics, 230, 110 + slot * 85, 180, 70, true);
                    if (slot == selected) {
                        drawCursorBox(graphics, 0, 181, 71, 229, 109 + slot * 85);
                    }
                    // The selected slot and the other slot get different text colours.
                    graphics.setColor(selected == slot ? 16705972 : 8164493);
                    if (LevelData.saveSlots[slot][0] == 0) {
                        DrawUtil.drawText(graphics, spriteIds[9][2], -1, 312, 145 + slot * 85, 2);
                        DrawUtil.drawNumber(graphics, slot + 1, 345, 144 + slot * 85, 4, 6);
                    } else {
                        DrawUtil.drawText(graphics, spriteIds[10][1], -1, 242, 123 + slot * 85, 0);
                        DrawUtil.drawNumber(graphics, slot + 1, 295, 126 + slot * 85 + 3, 4, 0);
                        DrawUtil.drawNumber(graphics, LevelData.saveSlots[slot][2], 340, 135 + slot * 85, 4, 3);
                        DrawUtil.drawText(graphics, spriteIds[1][37], 3, 353, 123 + slot * 85, 0);
                        // Scene names come in pairs: this page uses the odd entry of the pair and
                        // drawMapSelect the even one.
                        DrawUtil.drawText(graphics, LevelData.sceneNames[LevelData.saveSlots[slot][1] * 2 + 1], 2, 280,
                                123 + slot * 85 + 25, 0);
                    }
                }
                return;
            case 1:
                drawPanel(graphics, 240, 90, 160, 180);
                for (byte i = 0; i < 2; i++) {
                    DrawUtil.drawText(graphics, spriteIds[9][i], selected == i ? 3 : 0, 320, 155 + i * 50, 2);
                }
                // The rounded cursor moves 50 px per option, in step with the labels.
                drawCursorBox(graphics, 2, 90, 22, 275, 144 + selected * 50);
                return;
            case 2:
                drawPanel(graphics, 240, 90, 160, 180);
                DrawUtil.drawText(graphics, spriteIds[9][3], 3, 320, 130, 3);
                for (byte i = 0; i < 2; i++) {
                    DrawUtil.drawText(graphics, spriteIds[0][4 + i], 0, 320, 180 + i * 60, 3);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets up the slider, the help lines and the per-instance arrays. Sprites and data are loaded
     * afterwards, when getInstance calls loadResources.
     */
    private GameScreen() {
        // Starts at 255, below the 260 floor, so the first drawLoading call flips the direction
        // and clamps the position to 260.
        sliderPos = 255;
        sliderSpeed = 4;
        sliderForward = true;
        helpTexts = new String[]{"<\u64cd\u4f5c\u8bf4\u660e>", "", "\u65b9\u5411\u952e", "\u4e0a\u4e0b\u5de6\u53f3",
                "\u63a7\u5236\u65b9\u5411", "", "\u53f3\u4e0b\u5927\u56fe\u6807", "\u653b\u51fb",
                "\u89e6\u6478\u4efb\u610f\u533a\u57df", "\u5bf9\u8bdd", "", "\u53f3\u4e0b4\u5c0f\u56fe\u6807",
                "\u4f7f\u7528\u6280\u80fd", "0\u5996\u773c", "", "\u5de6\u8f6f\u952e", "\u786e\u5b9a",
                "\u53f3\u8f6f\u952e", "\u8fd4\u56de"};
        animTick = 0;
        frameCounter = 0;
        barWidth = 20;
        statIds = new int[]{4, 7, 6, 0, 3};
        hasSave = false;
        skipBackdrop = false;
        textSpeed = 1;
        textLength = 0;
        textPos = 0;
        holdCounts = new int[5];
        actionGrid = new short[5][4];
        // Marks every action row with -1 in entry 0.
        for (int i = 0; i < actionGrid.length; i++) {
            actionGrid[i][0] = -1;
        }
    }

    /**
     * Creates the instance and loads its resources on the first call. Later calls return the same
     * object without loading again.
     */
    public static GameScreen getInstance() {
        if (instance == null) {
            instance = new GameScreen();
            instance.loadResources();
        }
        return instance;
    }

    /**
     * Reads h.hy into gameData once. If readShorts throws, the trace is printed and gameData stays
     * null, so a later call tries to read it again.
     */
    private void loadGameData() {
        if (gameData != null) {
            return;
        }
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/s/h.hy"));
        try {
            gameData = ResourceLoader.readShorts(stream, gameData);
            stream.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Loads gameData, the sprite sheets and the LevelData tables, then resetAll puts every cursor
     * at the top. frameImage and the two loading images are loaded only while they are still null.
     */
    private void loadResources() {
        loadGameData();
        needRedraw = true;
        uiSprites = Sprite2.load("/u/uf");
        itemSprites = Sprite2.load("/u/us");
        phoneSprite = Sprite2.load("/u/shouji");
        if (frameImage == null) {
            frameImage = ResourceLoader.loadImage("/u/bf");
        }
        mapSprites = TileMap.load("/u/shop");
        shopIcons = Sprite2.load("/u/s_shop");
        LevelData.getInstance();
        LevelData.loadTables();
        resetAll();
        if (loadingImageA == null) {
            loadingImageA = ResourceLoader.loadImage("/u/loading1");
            loadingImageB = ResourceLoader.loadImage("/u/loading2");
        }
    }

    /**
     * Update entry point for the menu pages. A pending tab or close tap is handled first, then the
     * current screen's update runs. Screens 0 to 3 request a repaint on every call; screens 4 and
     * 5 request one only while keyMask is non-zero.
     */
    public final void updateState() {
        if (MainCanvas.keyMask != 0) {
            needRedraw = true;
        }
        if (touchedNav) {
            // One tap's worth: keys pressed afterwards act on the page again.
            touchedNav = false;
            // The tab tap returned 16, so this opens the tapped tab's page. A tap at y 150 gives
            // tab 2 and screen 3.
            if (MainCanvas.consumeKey(16)) {
                switchScreen(selectedSlot + 1);
            } else if (MainCanvas.consumeKey(8192)) {
                if (heroSprite != null) {
                    heroSprite = null;
                }
                if (shopSprite != null) {
                    shopSprite = null;
                }
                if (Audio.popupOpen) {
                    Audio.popupOpen = false;
                }
                Audio.getInstance().setState(1);
            }
        }
        switch (screen) {
            case 0:
            case 1:
                needRedraw = true;
                updateStatusScreen();
                return;
            case 2:
                needRedraw = true;
                updateSkillScreen();
                return;
            case 3:
                needRedraw = true;
                updateItemScreen();
                return;
            case 4:
                updateJournalScreen();
                break;
            case 5:
                updateSystemScreen();
                return;
            default:
                break;
        }
    }

    /**
     * Adds 200, 400 and so on up to level * 200, which equals 100 * level * (level + 1). Level 3
     * gives 1200 and level 0 gives 0.
     */
    public static int cumulativeExp(int level) {
        int total = 0;
        for (int i = 0; i < level; i++) {
            total += (i + 1) * 200;
        }
        return total;
    }

    /**
     * Weapon upgrade flow: subState 0 shows the weapon, 1 the upgrade panel, and 5 waits for the
     * pay dialog. While Audio.popupOpen is set, only the dismiss code is read.
     */
    private void updateStatusScreen() {
        switch (subState) {
            case 0:
                if (Audio.popupOpen) {
                    if (MainCanvas.consumeKey(12304)) {
                        Audio.popupOpen = false;
                        return;
                    }
                    break;
                }
                if (MainCanvas.consumeKey(4)) {
                    toggleFlag = !toggleFlag;
                    return;
                }
                if (MainCanvas.consumeKey(16)) {
                    // equipment[0][3] is the weapon's upgrade level. Above 6 the panel stays
                    // closed and the message is shown instead.
                    if (PlayerData.equipment[0][3] > 6) {
                        MessageBox.getInstance().startText(5,
                                "\u6b66\u5668\u5df2\u8fbe\u6700\u9ad8\u7ea7\u522b".toCharArray());
                        return;
                    }
                    subState = 1;
                    return;
                }
                break;
            case 1:
                if (Audio.popupOpen) {
                    if (MainCanvas.consumeKey(16)) {
                        Audio.popupOpen = false;
                        if (confirmState == 1) {
                            DialogManager.getInstance().show(DialogManager.payDialog, 2);
                            Audio.dialogActive = true;
                            confirmState = 0;
                            subState = 5;
                            return;
                        }
                    }
                    break;
                }
                if (MainCanvas.consumeKey(16)) {
                    // Passes exactly when heroLevel has reached the threshold for the current
                    // weaponLevel: 10, 25, 35, 45, 55, 65 or 75 for levels 0 to 6, since meeting a
                    // higher threshold also meets every lower one. weaponLevel 2 needs 35, and a
                    // weaponLevel of 7 or more never passes.
                    if (weaponLevel == 0 && PlayerData.heroLevel >= 10 || weaponLevel <= 1 && PlayerData.heroLevel >= 25
                            || weaponLevel <= 2 && PlayerData.heroLevel >= 35 || weaponLevel <= 3 && PlayerData.heroLevel >= 45
                            || weaponLevel <= 4 && PlayerData.heroLevel >= 55 || weaponLevel <= 5 && PlayerData.heroLevel >= 65
                            || weaponLevel <= 6 && PlayerData.heroLevel >= 75) {
                        // The price is (1 + L * L) * 1000 + 6000 for weapon level L, so L 0 costs
                        // 7000 and L 2 costs 11000.
                        if (PlayerData.money >= (1 + PlayerData.equipment[0][3] * PlayerData.equipment[0][3]) * 1000
                                + 6000) {
                            PlayerData.money -= (1 + PlayerData.equipment[0][3] * PlayerData.equipment[0][3]) * 1000
                                    + 6000;
                            // Both level counters rise together. The hero's stats are then
                            // reapplied and energy is refilled to the maximum.
                            PlayerData.equipment[0][3]++;
                            weaponLevel++;
                            MessageBox.getInstance().startText(5, "\u5f3a\u5316\u6210\u529f".toCharArray());
                            PlayerData.hero.applyLevelStats();
                            PlayerData.setEnergy(PlayerData.maxEnergy);
                            subState = 0;
                            return;
                        }
                        // Not enough money. confirmState 1 makes the next popup confirm open the
                        // pay dialog and move to subState 5.
                        MessageBox.getInstance().startText(5, "\u91d1\u94b1\u4e0d\u8db3".toCharArray());
                        confirmState = 1;
                        return;
                    }
                    MessageBox.getInstance().startText(5,
                            "\u7b49\u7ea7\u4e0d\u591f,\u65e0\u6cd5\u4f7f\u7528\u66f4\u9ad8\u7ea7\u6b66\u5668."
                            .toCharArray());
                    return;
                }
                if (MainCanvas.consumeKey(8192)) {
                    subState = 0;
                }
                break;
            // Goes back to the upgrade panel once the pay dialog has closed.
            case 5:
                if (!DialogManager.getInstance().isActive()) {
                    Audio.dialogActive = false;
                    subState = 1;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets up the bag tab. listCount becomes one past the last bag slot with a non-zero count: if
     * only slots 2 and 5 are filled, it is 6. The cursor goes to the top.
     */
    private void resetItemList() {
        listCount = 0;
        for (int i = PlayerData.bags[1].length - 1; i >= 0; i--) {
            if (PlayerData.bags[1][i][2] != 0) {
                listCount = i + 1;
                break;
            }
        }
        scrollOffset = 0;
        pageRow = 0;
        pageCol = 0;
        selX = 0;
        selY = 0;
    }

    /**
     * Same count as resetItemList, but the cursor stays where it is. An all-empty bag leaves
     * listCount at 0.
     */
    private void recountItems() {
        listCount = 0;
        for (int i = PlayerData.bags[1].length - 1; i >= 0; i--) {
            if (PlayerData.bags[1][i][2] != 0) {
                listCount = i + 1;
                return;
            }
        }
    }

    /**
     * Input for screen 4. Code 32 comes from menuTouch after it set journalTab, and rebuilds the
     * list for that tab. Keys 4 and 8 scroll the five-row list.
     */
    private void updateJournalScreen() {
        if (MainCanvas.consumeKey(32)) {
            // Any value other than 0 or 1 becomes 2, so an out-of-range tab falls back to the
            // third list.
            journalTab = journalTab == 0 ? 0 : journalTab == 1 ? 1 : 2;
            if (journalTab == 0) {
                buildMainList(0);
                return;
            }
            if (journalTab == 1) {
                buildSideList(0);
                return;
            }
            if (journalTab == 2) {
                buildExtraList(0);
                return;
            }
        } else if (MainCanvas.consumeKey(4)) {
            // Five entries are visible, so scrolling stops once the last entry is shown. With
            // listCount 7, scrollOffset ranges from 0 to 2.
            if (scrollOffset + 5 < listCount) {
                scrollOffset++;
                return;
            }
        } else if (MainCanvas.consumeKey(8) && scrollOffset > 0) {
            scrollOffset--;
        }
    }

    /**
     * Lists the entries whose extraStates value is 1 to 98 or -1. Group 0 scans indices 1 to 89,
     * and group 1 scans from 200 to the end. Entries with states 3 at indices 5 and 10 and -1 at
     * index 7 give {10, 5, 7}.
     */
    public final void buildExtraList(int group) {
        listCount = 0;
        resetCursorState();
        for (int i = group == 0 ? 1 : 200; i < (group == 0 ? 90 : LevelData.extraNames.length); i++) {
            if (LevelData.extraStates[i] > 0 && LevelData.extraStates[i] < 99 || LevelData.extraStates[i] == -1) {
                listCount++;
            }
        }
        slotList = new short[listCount];
        int count = 0;
        // The bound 0 + group * 199 stops above index 0 for group 0 and above 199 for group 1,
        // matching the counting loop, so the array is filled exactly.
        for (int i = group == 0 ? 89 : LevelData.extraNames.length - 1; i > 0 + group * 199; i--) {
            if (LevelData.extraStates[i] > 0 && LevelData.extraStates[i] < 99) {
                slotList[count] = (short) i;
                count++;
            }
        }
        // Second pass appends the -1 entries after the active ones. drawJournalScreen colours these
        // two kinds differently.
        for (int i = group == 0 ? 89 : LevelData.extraNames.length - 1; i > 0 + group * 199; i--) {
            if (LevelData.extraStates[i] == -1) {
                slotList[count] = (short) i;
                count++;
            }
        }
    }

    /**
     * Puts the journal and item cursors, the popup row and the scroll back at the top.
     */
    private void resetCursorState() {
        cursorIndex = 0;
        pageRow = 0;
        pageCol = 0;
        actionMenu = 0;
        menuIndex = 0;
        scrollOffset = 0;
    }

    /**
     * Same selection and order as buildExtraList, over sideStates and sideNames. It also resets
     * the cursor.
     */
    public final void buildSideList(int group) {
        listCount = 0;
        resetCursorState();
        for (int i = group == 0 ? 1 : 200; i < (group == 0 ? 90 : LevelData.sideNames.length); i++) {
            if (LevelData.sideStates[i] > 0 && LevelData.sideStates[i] < 99 || LevelData.sideStates[i] == -1) {
                listCount++;
            }
        }
        slotList = new short[listCount];
        int count = 0;
        for (int i = group == 0 ? 89 : LevelData.sideNames.length - 1; i > 0 + group * 199; i--) {
            if (LevelData.sideStates[i] > 0 && LevelData.sideStates[i] < 99) {
                slotList[count] = (short) i;
                count++;
            }
        }
        for (int i = group == 0 ? 89 : LevelData.sideNames.length - 1; i > 0 + group * 199; i--) {
            if (LevelData.sideStates[i] == -1) {
                slotList[count] = (short) i;
                count++;
            }
        }
    }

    /**
     * Same ordering as buildExtraList over the main tables, but the cursor is not reset here.
     * Callers that need the cursor at the top must reset it themselves; switchScreen does.
     */
    public final void buildMainList(int group) {
        listCount = 0;
        for (int i = group == 0 ? 1 : 200; i < (group == 0 ? 90 : LevelData.mainNames.length); i++) {
            if (LevelData.mainStates[i] > 0 && LevelData.mainStates[i] < 99 || LevelData.mainStates[i] == -1) {
                listCount++;
            }
        }
        slotList = new short[listCount];
        int count = 0;
        for (int i = group == 0 ? 89 : LevelData.mainNames.length - 1; i > 0 + group * 199; i--) {
            if (LevelData.mainStates[i] > 0 && LevelData.mainStates[i] < 99) {
                slotList[count] = (short) i;
                count++;
            }
        }
        for (int i = group == 0 ? 89 : LevelData.mainNames.length - 1; i > 0 + group * 199; i--) {
            if (LevelData.mainStates[i] == -1) {
                slotList[count] = (short) i;
                count++;
            }
        }
    }

    /**
     * Sets up the shop tab with row 0 of shopItems and the cursor at the top. openShop and
     * updateShop replace listCount afterwards for other categories.
     */
    private void resetItemCursor() {
        listCount = LevelData.shopItems[0].length;
        scrollOffset = 0;
        pageRow = 0;
        pageCol = 0;
        selX = 0;
        selY = 0;
    }

    /**
     * Item page state machine: 0 is the grid, 2 the action popup, 3 the buy panel, 4 the sell
     * panel, 5 waits for the pay dialog, and 10 waits for one confirm before going back to the
     * grid. Buying draws on row 0 of shopItems and selling on bag row 1.
     */
    private void updateItemScreen() {
        outer: switch (subState) {
            case 0:
                // Code 3 switches between the shop tab and the bag tab and rebuilds that tab's
                // list.
                if (MainCanvas.consumeKey(3)) {
                    cursorIndex = cursorIndex == 1 ? 0 : 1;
                    if (cursorIndex == 0) {
                        resetItemCursor();
                        return;
                    }
                    resetItemList();
                    return;
                }
                if (MainCanvas.consumeKey(4)) {
                    // Scrolls while the last visible row, scrollOffset + 2, is above the last row,
                    // (listCount - 1) / 6. With 20 items the rows are 0 to 3, so scrolling stops
                    // at 1. If the cursor cell then lies past the end, the cursor moves up one
                    // row.
                    if (scrollOffset + 2 < (listCount - 1) / 6) {
                        scrollOffset++;
                        if ((pageRow + scrollOffset) * 6 + pageCol >= listCount) {
                            pageRow--;
                            return;
                        }
                    }
                    break;
                }
                if (MainCanvas.consumeKey(8)) {
                    if (scrollOffset > 0) {
                        scrollOffset--;
                        return;
                    }
                    break;
                }
                // Opens the popup only on a filled cell. actionMenu 1 selects the buy row on the
                // shop tab and 2 the use row on the bag tab.
                if (MainCanvas.consumeKey(16) && (pageRow + scrollOffset) * 6 + pageCol < listCount) {
                    actionMenu = 1 + cursorIndex;
                    menuIndex = 0;
                    subState = 2;
                    return;
                }
                break;
            case 1:
                return;
            case 2:
                if (Audio.popupOpen) {
                    if (MainCanvas.consumeKey(12304)) {
                        Audio.popupOpen = false;
                        menuIndex = 0;
                        confirmState = 0;
                        subState = 0;
                        return;
                    }
                    break;
                }
                if (MainCanvas.consumeKey(16)) {
                    switch (actionTable[actionMenu][menuIndex]) {
                        case 0:
                            subState = 6;
                            break;
                        case 2:
                            // Selling starts with the whole stack. slotList now refers to the bag
                            // record, and the sell panel reads the stack size from it.
                            slotList = PlayerData.bags[1][(pageRow + scrollOffset) * 6 + pageCol];
                            quantity = slotList[2];
                            totalPrice = ItemTable.items[slotList[0]][slotList[1]][2] * quantity;
                            subState = 4;
                            break outer;
                        case 7:
                            quantity = 1;
                            // Buying starts at one unit for 1.5 times the table price, truncated:
                            // a table price of 7 gives 10.
                            totalPrice = ItemTable.items[LevelData.shopItems[0][(pageRow + scrollOffset) * 6
                                    + pageCol][0]][LevelData.shopItems[0][(pageRow + scrollOffset) * 6 + pageCol][1]][2]
                                    * 15 / 10;
                            subState = 3;
                            break outer;
                        case 11:
                            menuIndex = 0;
                            subState = 0;
                            break outer;
                        case 16:
                            // Refuses before calling useItem in three cases: type 8 (entry 6) with
                            // hp at getStat(3), type 0 with energy at maxEnergy, and type 20 while
                            // stats[13][0] is above 0. Each case shows a message and keeps the
                            // popup open.
                            slotList = PlayerData.bags[1][(pageRow + scrollOffset) * 6 + pageCol];
                            if (ItemTable.items[slotList[0]][slotList[1]][6] == 8
                                    && PlayerData.hero.hp >= PlayerData.hero.getStat((byte) 3)) {
                                MessageBox.getInstance().startText(5, "\u751f\u547d\u503c\u5df2\u6ee1\uff01".toCharArray());
                                break outer;
                            }
                            if (ItemTable.items[slotList[0]][slotList[1]][6] == 0
                                    && PlayerData.energy >= PlayerData.maxEnergy) {
                                MessageBox.getInstance().startText(5, "\u7535\u91cf\u5df2\u6ee1\uff01".toCharArray());
                                break outer;
                            }
                            if (ItemTable.items[slotList[0]][slotList[1]][6] == 20
                                    && PlayerData.hero.stats[13][0] > 0) {
                                MessageBox.getInstance().startText(5, "\u51b7\u5374\u4e2d\uff01".toCharArray());
                                break outer;
                            }
                            if (!PlayerData.getInstance().useItem(slotList[0], slotList[1])) {
                                // useItem failed. The message depends on whether heroLevel has
                                // reached 100.
                                if (PlayerData.heroLevel >= 100) {
                                    MessageBox.getInstance().startText(5, "\u7b49\u7ea7\u5df2\u6ee1\uff01".toCharArray());
                                    return;
                                }
                                MessageBox.getInstance().startText(5,
                                        "\u6b64\u65f6\u4e0d\u80fd\u4f7f\u7528\uff01".toCharArray());
                                return;
                            }
                            // Recounts the bag after a use. If the cursor now lies past the end,
                            // it steps back one cell, wrapping to column 5 of the row above. When
                            // listCount drops from 7 to 6 with the cursor on index 6 at scroll 0,
                            // the cursor moves to row 0, column 5.
                            listCount = 0;
                            for (int i = PlayerData.bags[1].length - 1; i >= 0; i--) {
                                if (PlayerData.bags[1][i][2] != 0) {
                                    listCount = i + 1;
                                    break;
                                }
                            }
                            // An emptied bag closes the popup and returns to the grid.
                            if (listCount <= 0) {
                                menuIndex = 0;
                                subState = 0;
                            } else if ((pageRow + scrollOffset) * 6 + pageCol >= listCount) {
                                pageCol--;
                                if (pageCol < 0) {
                                    if (scrollOffset > 0) {
                                        scrollOffset--;
                                    } else {
                                        pageRow--;
                                    }
                                    pageCol = 5;
                                }
                            }
                            MessageBox.getInstance().startText(5, "\u7269\u54c1\u4f7f\u7528\u6210\u529f\uff01".toCharArray());
                            if (cursorIndex == 1) {
                                recountItems();
                                break outer;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 3:
                // Popup dismissed after a buy attempt. confirmState 1 (money short) opens the pay
                // dialog and waits in subState 5; confirmState 2 (bought) returns to the grid.
                if (Audio.popupOpen) {
                    if (MainCanvas.consumeKey(12304)) {
                        Audio.popupOpen = false;
                        switch (confirmState) {
                            case 1:
                                subState = 2;
                                DialogManager.getInstance().show(DialogManager.payDialog, 2);
                                Audio.dialogActive = true;
                                confirmState = 0;
                                subState = 5;
                                break outer;
                            case 2:
                                menuIndex = 0;
                                confirmState = 0;
                                subState = 0;
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    break;
                }
                if (MainCanvas.consumeKey(2)) {
                    // Quantity wraps between 1 and 100. The total is multiplied before the
                    // division, so 3 units at price 7 cost 3 * 7 * 15 / 10 = 31, not 3 * 10.
                    quantity = --quantity < 1 ? 100 : quantity;
                    totalPrice = quantity * ItemTable.items[LevelData.shopItems[0][(scrollOffset + pageRow) * 6
                            + pageCol][0]][LevelData.shopItems[0][(scrollOffset + pageRow) * 6 + pageCol][1]][2] * 15 / 10;
                    return;
                }
                if (MainCanvas.consumeKey(1)) {
                    quantity = ++quantity > 100 ? 1 : quantity;
                    totalPrice = quantity * ItemTable.items[LevelData.shopItems[0][(scrollOffset + pageRow) * 6
                            + pageCol][0]][LevelData.shopItems[0][(scrollOffset + pageRow) * 6 + pageCol][1]][2] * 15 / 10;
                    return;
                }
                // Charges the money and adds the items but keeps the panel open. confirmState 2
                // sends the next dismissal back to the grid.
                if (MainCanvas.consumeKey(4112)) {
                    if (PlayerData.money < totalPrice) {
                        MessageBox.getInstance().startText(5, "\u91d1\u94b1\u4e0d\u8db3\uff01".toCharArray());
                        confirmState = 1;
                        return;
                    }
                    MessageBox.getInstance().startText(5, "\u8d2d\u4e70\u6210\u529f\uff01".toCharArray());
                    PlayerData.getInstance();
                    PlayerData.addMoney(-totalPrice);
                    PlayerData.getInstance().addItem(ItemTable.buildRecord(
                            LevelData.shopItems[0][(scrollOffset + pageRow) * 6 + pageCol][0],
                            LevelData.shopItems[0][(scrollOffset + pageRow) * 6 + pageCol][1], quantity));
                    confirmState = 2;
                    return;
                }
                if (MainCanvas.consumeKey(8192)) {
                    subState = 2;
                    return;
                }
                break;
            case 4:
                if (Audio.popupOpen) {
                    if (MainCanvas.consumeKey(12304)) {
                        Audio.popupOpen = false;
                        if (listCount <= 0) {
                            menuIndex = 0;
                            subState = 0;
                            return;
                        }
                        menuIndex = 0;
                        subState = 0;
                        return;
                    }
                    break;
                }
                if (MainCanvas.consumeKey(2)) {
                    // Sell quantity wraps between 1 and the stack count in slotList[2]. The total
                    // is the plain table price times the count, with no markup.
                    quantity = --quantity < 1 ? slotList[2] : quantity;
                    totalPrice = ItemTable.items[slotList[0]][slotList[1]][2] * quantity;
                    return;
                }
                if (MainCanvas.consumeKey(1)) {
                    quantity = ++quantity > slotList[2] ? 1 : quantity;
                    totalPrice = ItemTable.items[slotList[0]][slotList[1]][2] * quantity;
                    return;
                }
                // Pays out, removes the items, recounts the bag and pulls the cursor back inside
                // the list, with the same steps as after a use.
                if (MainCanvas.consumeKey(4112)) {
                    PlayerData.getInstance();
                    PlayerData.addMoney(totalPrice);
                    PlayerData.getInstance().removeItem(slotList[0], slotList[1], quantity);
                    listCount = 0;
                    for (int i = PlayerData.bags[1].length - 1; i >= 0; i--) {
                        if (PlayerData.bags[1][i][2] != 0) {
                            listCount = i + 1;
                            break;
                        }
                    }
                    if (listCount > 0 && (pageRow + scrollOffset) * 6 + pageCol >= listCount) {
                        pageCol--;
                        if (pageCol < 0) {
                            if (scrollOffset > 0) {
                                scrollOffset--;
                            } else {
                                pageRow--;
                            }
                            pageCol = 5;
                        }
                    }
                    if (cursorIndex == 1) {
                        recountItems();
                    }
                    MessageBox.getInstance().startText(5, "\u51fa\u552e\u6210\u529f\uff01".toCharArray());
                    return;
                }
                if (MainCanvas.consumeKey(8192)) {
                    menuIndex = 0;
                    subState = 2;
                    return;
                }
                break;
            case 5:
                // Returns to the buy panel once the pay dialog has closed.
                if (!DialogManager.getInstance().isActive()) {
                    Audio.dialogActive = false;
                    subState = 3;
                    return;
                }
                break;
            case 10:
                if (MainCanvas.consumeKey(16)) {
                    menuIndex = 0;
                    subState = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * System page: subState 0 chooses a row, 1 loads a slot, 2 saves, 3 sets the volume, 4 scrolls
     * the help, 5 confirms the player reset, and 6 waits for a dialog.
     */
    private void updateSystemScreen() {
        outer: switch (subState) {
            case 0:
                if (MainCanvas.consumeKey(8192)) {
                    Audio.getInstance().setState(1);
                    return;
                }
                if (MainCanvas.consumeKey(4)) {
                    // The row cursor wraps between 0 and 4.
                    cursorIndex = ++cursorIndex > 4 ? 0 : cursorIndex;
                    return;
                }
                if (MainCanvas.consumeKey(8)) {
                    cursorIndex = --cursorIndex < 0 ? 4 : cursorIndex;
                    return;
                }
                if (MainCanvas.consumeKey(4112)) {
                    // Rows do not map to sub-steps in order: row 0 opens 2, row 1 opens 1, and
                    // rows 2 to 4 open 3 to 5.
                    switch (cursorIndex) {
                        case 0:
                            subState = 2;
                            break outer;
                        case 1:
                            subState = 1;
                            break outer;
                        case 2:
                            subState = 3;
                            break outer;
                        case 3:
                            subState = 4;
                            break outer;
                        case 4:
                            subState = 5;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 1:
                if (Audio.popupOpen) {
                    if (MainCanvas.consumeKey(12304)) {
                        Audio.popupOpen = false;
                        pageRow = 0;
                        return;
                    }
                    break;
                }
                if (MainCanvas.consumeKey(8)) {
                    pageRow = 0;
                    return;
                }
                if (MainCanvas.consumeKey(4)) {
                    pageRow = 1;
                    return;
                }
                if (MainCanvas.consumeKey(4112)) {
                    // The highlighted slot becomes LevelData.currentSlot before the check, so
                    // choosing an empty slot still changes it.
                    LevelData.currentSlot = (byte) pageRow;
                    // A filled slot is loaded from its record, after which the Audio scene is
                    // queued with state 0. An empty slot only shows a message.
                    if (pageRow != -1 && LevelData.saveSlots[LevelData.currentSlot][0] != 0) {
                        switch (LevelData.currentSlot) {
                            case 0:
                                LevelData.getInstance().load("2012_1");
                                break;
                            case 1:
                                LevelData.getInstance().load("2012_2");
                                break;
                            default:
                                break;
                        }
                        MainCanvas.getInstance().queueScene(Audio.getInstance());
                        Audio.getInstance().setState(0);
                        return;
                    }
                    MessageBox.getInstance().startText(5,
                            "\u6ca1\u6709\u5b58\u6863\u53ef\u4ee5\u8bfb\u53d6!".toCharArray());
                    subState = 1;
                    return;
                }
                if (MainCanvas.consumeKey(8192)) {
                    pageRow = 0;
                    subState = 0;
                    return;
                }
                break;
            case 2:
                if (Audio.popupOpen) {
                    if (MainCanvas.consumeKey(12304)) {
                        Audio.popupOpen = false;
                        pageRow = 0;
                        subState = 0;
                        return;
                    }
                    break;
                }
                if (MainCanvas.consumeKey(8)) {
                    pageRow = 0;
                    return;
                }
                if (MainCanvas.consumeKey(4)) {
                    pageRow = 1;
                    return;
                }
                if (MainCanvas.consumeKey(4112)) {
                    switch (pageRow) {
                        case 0:
                            // Saving is refused while Audio.saveLocked is set, on maps 0 to 5
                            // other than 3, and on maps 7, 11, 29 and 30. Maps 3 and 12 may save;
                            // maps 4 and 29 may not. The record name follows currentSlot.
                            if (!Audio.getInstance().saveLocked
                                    && (LevelData.currentMap < 0 || LevelData.currentMap > 5 || LevelData.currentMap == 3)
                                    && LevelData.currentMap != 7 && LevelData.currentMap != 11
                                    && LevelData.currentMap != 29 && LevelData.currentMap != 30) {
                                if (LevelData.getInstance().save(LevelData.currentSlot == 0 ? "2012_1" : "2012_2")) {
                                    MessageBox.getInstance().startText(5, "\u5b58\u6863\u6210\u529f!".toCharArray());
                                    break outer;
                                }
                                MessageBox.getInstance().startText(5, "\u5b58\u6863\u5931\u8d25!".toCharArray());
                                break outer;
                            }
                            MessageBox.getInstance().startText(5,
                                    "\u5f53\u524d\u573a\u666f\u4e0d\u80fd\u5b58\u6863".toCharArray());
                            break outer;
                        case 1:
                            pageRow = 0;
                            subState = 0;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (MainCanvas.consumeKey(8192)) {
                    pageRow = 0;
                    subState = 0;
                    return;
                }
                break;
            case 3:
                updateVolume();
                if (MainCanvas.consumeKey(8192)) {
                    subState = 0;
                    return;
                }
                break;
            case 4:
                if (MainCanvas.consumeKey(8)) {
                    // The help scroll is clamped, not wrapped: it runs from 0 to helpTexts.length
                    // - 5, which is 14 for the 19 lines.
                    pageRow = --pageRow < 0 ? 0 : pageRow;
                    return;
                }
                if (MainCanvas.consumeKey(4)) {
                    pageRow = ++pageRow >= helpTexts.length - 5 ? helpTexts.length - 5 : pageRow;
                    return;
                }
                if (MainCanvas.consumeKey(8192)) {
                    pageRow = 0;
                    subState = 0;
                    return;
                }
                break;
            case 5:
                if (MainCanvas.consumeKey(8)) {
                    pageRow = 0;
                    return;
                }
                if (MainCanvas.consumeKey(4)) {
                    pageRow = 1;
                    return;
                }
                if (MainCanvas.consumeKey(4112)) {
                    switch (pageRow) {
                        case 0:
                            // Confirming clears the hero, queues the StringTable scene and resets
                            // the player data.
                            PlayerData.hero.clear();
                            MainCanvas.getInstance().queueScene(StringTable.getInstance());
                            PlayerData.resetPlayer();
                            break outer;
                        case 1:
                            pageRow = 0;
                            subState = 0;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (MainCanvas.consumeKey(8192)) {
                    pageRow = 0;
                    subState = 0;
                }
                break;
            case 6:
                // Once the dialog closes, this calls Audio.resumeAfterDialog and goes back to the
                // row list.
                needRedraw = true;
                if (!DialogManager.getInstance().isActive()) {
                    Audio.dialogActive = false;
                    Audio.resumeAfterDialog();
                    subState = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws five buttons 60 px apart, highlighting the one at menuChoice, with labels from
     * spriteIds[7], then the panel for the current subState on top. The mute icon is left out
     * while subState 6 shows the dialog.
     */
    private void drawSystemScreen(Graphics graphics) {
        drawBackdrop(graphics, 4);
        uiSprites.drawFrame(graphics, menuChoice == 1 ? 4 : 3, 300, 80);
        uiSprites.drawFrame(graphics, menuChoice == 2 ? 4 : 3, 300, 140);
        uiSprites.drawFrame(graphics, menuChoice == 3 ? 4 : 3, 300, 200);
        uiSprites.drawFrame(graphics, menuChoice == 4 ? 4 : 3, 300, 260);
        uiSprites.drawFrame(graphics, menuChoice == 5 ? 4 : 3, 300, 320);
        for (int i = 0; i < spriteIds[7][0].length; i++) {
            DrawUtil.drawGlyph(graphics, spriteIds[7][0][i], 5, 350 + i * 40, 47);
        }
        for (int i = 0; i < spriteIds[7][1].length; i++) {
            DrawUtil.drawGlyph(graphics, spriteIds[7][1][i], 5, 330 + i * 28, 107);
        }
        for (int i = 0; i < spriteIds[7][2].length; i++) {
            DrawUtil.drawGlyph(graphics, spriteIds[7][2][i], 5, 350 + i * 40, 167);
        }
        for (int i = 0; i < spriteIds[7][3].length; i++) {
            DrawUtil.drawGlyph(graphics, spriteIds[7][3][i], 5, 350 + i * 40, 227);
        }
        for (int i = 0; i < spriteIds[7][4].length; i++) {
            DrawUtil.drawGlyph(graphics, spriteIds[7][4][i], 5, 350 + i * 40, 287);
        }
        switch (subState) {
            case 1:
                drawMenuPage(graphics, 0, pageRow, true);
                break;
            case 2:
                drawStatusPanelAlt(graphics);
                break;
            case 3:
                drawDetailPanel(graphics);
                break;
            case 4:
                drawHelpList(graphics, pageRow);
                break;
            case 5:
                drawStatusPanel(graphics);
                break;
            case 6:
                DialogManager.getInstance().draw(graphics);
                break;
            default:
                break;
        }
        if (screen == 5 && subState == 6) {
            return;
        }
        MainCanvas.getInstance();
        MainCanvas.drawMuteIcon(graphics, true);
    }

    /**
     * Fills slotList with 0 to 3 for the four cursor positions and 5 for entry 4. The skill page
     * takes the skill id from slotList[scrollOffset + cursorIndex].
     */
    private void initSkillSelect() {
        listCount = 5;
        slotList = new short[listCount];
        for (short i = 0; i < slotList.length - 1; i++) {
            slotList[i] = i;
        }
        slotList[4] = 5;
        selX = 0;
        selY = 0;
    }

    /**
     * Skill page. subTab 0 runs subState 0 to choose, 2 to bind a skill to a hotkey slot, 3 and 5
     * to wait for a dialog, and 4 to confirm an upgrade. subTab 2 confirms a style choice.
     */
    private void updateSkillScreen() {
        outer: switch (subTab) {
            case 0:
                switch (subState) {
                    case 0:
                        if (MainCanvas.consumeKey(3)) {
                            // Code 3 swaps sideIndex, which only selects the highlighted side tab
                            // frame.
                            sideIndex = sideIndex == 1 ? 0 : 1;
                            break outer;
                        }
                        if (Audio.popupOpen) {
                            if (MainCanvas.consumeKey(12304)) {
                                Audio.popupOpen = false;
                                if (confirmState == 1) {
                                    DialogManager.getInstance().show(DialogManager.payDialog, 2);
                                    Audio.dialogActive = true;
                                    confirmState = 0;
                                    subState = 5;
                                    break outer;
                                }
                            }
                            break;
                        }
                        if (MainCanvas.consumeKey(8192)) {
                            Audio.getInstance().setState(1);
                            break outer;
                        }
                        if (MainCanvas.consumeKey(32)) {
                            subTab = 2;
                            break outer;
                        }
                        // Key 3 opens the hotkey choice (subState 2) for the selected skill.
                        if (MainCanvas.consumeKey(64)) {
                            pageCol = 0;
                            subState = 2;
                            break outer;
                        }
                        if (MainCanvas.consumeKey(4)) {
                            // The cursor wraps over the four skill positions.
                            cursorIndex = ++cursorIndex > 3 ? 0 : cursorIndex;
                            break outer;
                        }
                        if (MainCanvas.consumeKey(8)) {
                            cursorIndex = --cursorIndex < 0 ? 3 : cursorIndex;
                            break outer;
                        }
                        if (MainCanvas.consumeKey(4112)) {
                            // The upgrade panel opens for positions 1 and 3 on any map, but for
                            // positions 0 and 2 only when currentMap is outside 0 to 5. Otherwise
                            // the closed message is shown.
                            if (cursorIndex != 0 && cursorIndex != 2 || LevelData.currentMap < 0
                                    || LevelData.currentMap > 5) {
                                // With pageRow at 0, as switchScreen leaves it, level 6 is the cap
                                // and the panel does not open.
                                if (pageRow == 0 && PlayerData.skillLevels[slotList[scrollOffset + cursorIndex]] >= 6) {
                                    MessageBox.getInstance().startText(5,
                                            "\u8be5\u6280\u80fd\u5df2\u6ee1\u7ea7".toCharArray());
                                    subState = 0;
                                    skillMode = 0;
                                    break outer;
                                }
                                // skillMode 1 makes drawSkillScreen show the cost panel.
                                subState = 4;
                                skillMode = 1;
                                break outer;
                            }
                            MessageBox.getInstance().startText(5, "\u8be5\u6280\u80fd\u672a\u5f00\u542f".toCharArray());
                            break outer;
                        }
                        break;
                    case 2:
                        if (Audio.popupOpen) {
                            if (MainCanvas.consumeKey(12304)) {
                                Audio.popupOpen = false;
                                break outer;
                            }
                            break;
                        }
                        if (MainCanvas.consumeKey(8192)) {
                            subState = 0;
                            break outer;
                        }
                        if (MainCanvas.consumeKey(1)) {
                            // The hotkey slot wraps between 0 and 3. Confirming binds the current
                            // skill id to that slot and stays in this step.
                            pageCol = ++pageCol > 3 ? 0 : pageCol;
                            break outer;
                        }
                        if (MainCanvas.consumeKey(2)) {
                            pageCol = --pageCol < 0 ? 3 : pageCol;
                            break outer;
                        }
                        if (MainCanvas.consumeKey(4112)) {
                            PlayerData.getInstance();
                            PlayerData.setHotkey(pageCol, 8, slotList[scrollOffset + cursorIndex]);
                            MessageBox.getInstance().startText(5, "\u8bbe\u7f6e\u6210\u529f\uff01".toCharArray());
                            break outer;
                        }
                        break;
                    case 3:
                        if (!DialogManager.getInstance().isActive()) {
                            Audio.dialogActive = false;
                            subState = 0;
                        }
                        break;
                    case 4:
                        if (MainCanvas.consumeKey(4112)) {
                            pageCol = 0;
                            subState = pageRow + 1;
                            // Cost is (1 + (L - 1)^2) * 1000 plus entry 7 of the skill's cost row,
                            // for current level L. L 1 gives 1000 plus that entry, and L 3 gives
                            // 5000 plus it. drawSkillScreen computes the same value for display.
                            int cost = (1 + (PlayerData.skillLevels[slotList[cursorIndex]] - 1)
                                    * (PlayerData.skillLevels[slotList[cursorIndex]] - 1)) * 1000
                                    + LevelData.skillCosts[slotList[cursorIndex]][7];
                            if (PlayerData.money >= cost) {
                                PlayerData.money -= cost;
                                PlayerData.skillLevels[slotList[cursorIndex]]++;
                                PlayerData.hero.applyLevelStats();
                                MessageBox.getInstance().startText(5, "\u6280\u80fd\u5347\u7ea7\u6210\u529f".toCharArray());
                                // The four counters mirror the levels of the four cursor positions
                                // and drive the level frame in drawSkillScreen, so they are raised
                                // together with skillLevels.
                                switch (cursorIndex) {
                                    case 0:
                                        skillLevel0++;
                                        break;
                                    case 1:
                                        skillLevel1++;
                                        break;
                                    case 2:
                                        skillLevel2++;
                                        break;
                                    case 3:
                                        skillLevel3++;
                                        break;
                                    default:
                                        break;
                                }
                                skillMode = 0;
                                subState = 0;
                                break outer;
                            }
                            // Not enough money. confirmState 1 makes the next popup dismissal in
                            // subState 0 open the pay dialog.
                            MessageBox.getInstance().startText(5, "\u91d1\u94b1\u4e0d\u8db3".toCharArray());
                            confirmState = 1;
                            subState = 0;
                            skillMode = 0;
                            break outer;
                        }
                        if (MainCanvas.consumeKey(8192)) {
                            subState = 0;
                            skillMode = 0;
                            break outer;
                        }
                        break;
                    case 5:
                        // Once the pay dialog closes, this calls Audio.resumeAfterDialog and
                        // returns to choosing.
                        if (!DialogManager.getInstance().isActive()) {
                            Audio.dialogActive = false;
                            Audio.resumeAfterDialog();
                            subState = 0;
                            break outer;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                if (Audio.popupOpen) {
                    // The non-short-circuit or evaluates both consumeKey calls, so both codes are
                    // consumed even when the first one matches.
                    if (MainCanvas.consumeKey(16) | MainCanvas.consumeKey(8192)) {
                        Audio.popupOpen = false;
                        return;
                    }
                    break;
                }
                if (MainCanvas.consumeKey(4096)) {
                    // Only 0 or 1 changes the style flags, setting one and clearing the other. The
                    // initial -1 leaves both as they were.
                    switch (subChoiceC) {
                        case 0:
                            PlayerData.styleFirst = true;
                            PlayerData.styleSecond = false;
                            break;
                        case 1:
                            PlayerData.styleSecond = true;
                            PlayerData.styleFirst = false;
                            break;
                        default:
                            break;
                    }
                    MessageBox.getInstance().startText(5, "\u8bbe\u7f6e\u6210\u529f\uff01".toCharArray());
                    subState = 0;
                    subTab = 0;
                    return;
                }
                if (MainCanvas.consumeKey(8192)) {
                    subState = 0;
                    subTab = 0;
                    return;
                }
                if (MainCanvas.consumeKey(8192)) {
                    subState = 0;
                    subTab = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a page's list the way switchScreen does, but leaves screen, subState and the cursors
     * alone. Pages 0, 1 and 5 need nothing here.
     */
    public final void changeScreen(int target) {
        switch (target) {
            case 2:
                initSkillSelect();
                return;
            case 3:
                resetItemCursor();
                break;
            case 4:
                if (journalTab == 0) {
                    buildMainList(0);
                    return;
                }
                if (journalTab == 1) {
                    buildSideList(0);
                    return;
                }
                buildExtraList(0);
                return;
            default:
                break;
        }
    }

    /**
     * Code 1 raises and code 2 lowers Display.volume within 0 to 8 and applies it to
     * Display.current at once. At either limit nothing changes.
     */
    public static void updateVolume() {
        if (MainCanvas.consumeKey(1)) {
            if (Display.volume < 8) {
                Display.volume++;
                Display.applyVolume(Display.current);
                return;
            }
        } else if (MainCanvas.consumeKey(2) && Display.volume > 0) {
            Display.volume--;
            Display.applyVolume(Display.current);
        }
    }

    /**
     * Returns to screen 0 and step 0 with every cursor at the top. scrollOffset and listCount keep
     * their values.
     */
    private void resetAll() {
        screen = 0;
        subState = 0;
        selectedSlot = 0;
        cursorIndex = 0;
        pageRow = 0;
        pageCol = 0;
        actionMenu = 0;
        menuIndex = 0;
    }

    /**
     * Enters a page. It clears the cursor fields and any popup, then prepares the page's data: the
     * hero sprite for 0 and 1, the skill ids for 2, the shop list for 3 and the journal list for
     * 4. Finally it requests a repaint.
     */
    public final void switchScreen(int target) {
        screen = target;
        frameCounter = 0;
        subState = 0;
        cursorIndex = 0;
        pageRow = 0;
        pageCol = 0;
        actionMenu = 0;
        menuIndex = 0;
        scrollOffset = 0;
        if (Audio.popupOpen) {
            Audio.popupOpen = false;
        }
        switch (target) {
            case 0:
            case 1:
                if (heroSprite == null) {
                    heroSprite = Sprite2.load("/f/hero0");
                    heroSprite.setAction(0);
                }
                break;
            case 2:
                initSkillSelect();
                break;
            case 3:
                resetItemCursor();
                break;
            case 4:
                if (journalTab == 0) {
                    buildMainList(0);
                    break;
                }
                if (journalTab == 1) {
                    buildSideList(0);
                    break;
                }
                buildExtraList(0);
                break;
            default:
                break;
        }
        needRedraw = true;
    }

    /**
     * Draws the current page only when needRedraw is set, then clears the flag. Calls in between
     * draw nothing.
     */
    public final void render(Graphics graphics) {
        if (needRedraw) {
            switch (screen) {
                case 0:
                    drawStatusScreen(graphics);
                    break;
                case 1:
                    drawStatusScreen(graphics);
                    break;
                case 2:
                    drawSkillScreen(graphics);
                    break;
                case 3:
                    drawItemScreen(graphics);
                    break;
                case 4:
                    drawJournalScreen(graphics);
                    break;
                case 5:
                    drawSystemScreen(graphics);
                    break;
                default:
                    break;
            }
            needRedraw = false;
        }
    }

    /**
     * Shows up to six helpTexts lines from first, 25 px apart, skipping lines past the end.
     * skipNextBackdrop makes the box leave out frame 73.
     */
    public final void drawHelpList(Graphics graphics, int first) {
        skipNextBackdrop();
        drawPanel(graphics, 190, 55, 260, 250);
        drawFramedBox(graphics, 195, 55, 250, 245);
        drawSlotFrame(graphics, 160, 419, 99);
        DrawUtil.drawText(graphics, StringTable.titles[3], 1, 320, 92, 3);
        graphics.setColor(5206952);
        for (byte line = 0; line < 6; line++) {
            if (line + first < helpTexts.length) {
                graphics.drawString(helpTexts[line + first], 302, 105 + line * 25, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Same layout with StringTable.infoLines and another title. This method does not set the skip
     * flag, so frame 73 is drawn.
     */
    public final void drawKeyList(Graphics graphics, int first) {
        drawPanel(graphics, 190, 55, 260, 250);
        drawFramedBox(graphics, 195, 55, 250, 245);
        drawSlotFrame(graphics, 160, 419, 99);
        DrawUtil.drawText(graphics, StringTable.titles[4], 1, 320, 92, 3);
        graphics.setColor(5206952);
        for (byte line = 0; line < 6; line++) {
            if (line + first < StringTable.infoLines.length) {
                graphics.drawString(StringTable.infoLines[line + first], 302, 105 + line * 25,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Covers the area with 24 px blocks of one alpha-blended colour, drawing only whole blocks,
     * then outlines the full rectangle. A 336 by 120 area takes 14 by 5 blocks. The pixel buffer
     * is rebuilt on every call.
     */
    private static void drawCheckerPanel(Graphics graphics, int x, int y, int width, int height) {
        int[] pixels = new int[576];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 587137024;
        }
        for (int col = 0; col < width / 24; col++) {
            for (int row = 0; row < height / 24; row++) {
                graphics.drawRGB(pixels, 0, 24, x + col * 24, y + row * 24, 24, 24, true);
            }
        }
        graphics.setColor(7483719);
        graphics.drawRect(x, y, width, height);
    }

    /**
     * Draws the item page: tabs, the six-by-three grid of shop or bag cells, the selected item's
     * name, price and description, money, the cursor frame, and the popup or quantity panel for
     * the current subState.
     */
    private void drawItemScreen(Graphics graphics) {
        drawBackdrop(graphics, 2);
        uiSprites.drawFrame(graphics, cursorIndex == 0 ? 7 : 8, 150, 160);
        uiSprites.drawFrame(graphics, cursorIndex == 1 ? 7 : 8, 150, 310);
        for (int i = 0; i < 4; i++) {
            uiSprites.drawFrame(graphics, 58, 210, 120 + i * 74);
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 6; col++) {
                uiSprites.drawFrame(graphics, 54, 250 + col * 62, 75 + row * 62);
            }
        }
        for (int i = 0; i < spriteIds[6][0].length; i++) {
            DrawUtil.drawGlyph(graphics, spriteIds[6][0][i], 5, 155, 65 + i * 27);
        }
        for (int i = 0; i < spriteIds[6][1].length; i++) {
            DrawUtil.drawGlyph(graphics, spriteIds[6][1][i], 5, 155, 220 + i * 47);
        }
        uiSprites.drawFrame(graphics, 44, 260, 220);
        for (int i = 0; i < 31; i++) {
            uiSprites.drawFrame(graphics, 45, 275 + i * 10, 220);
        }
        uiSprites.drawFrame(graphics, 47, 585, 220);
        for (int i = 0; i < 7; i++) {
            uiSprites.drawFrame(graphics, 46, 261, 240 + i * 10 - 10);
        }
        uiSprites.drawFrame(graphics, 51, 261, 300);
        for (int i = 0; i < 7; i++) {
            uiSprites.drawFrame(graphics, 48, 586, 240 + i * 10 - 10);
        }
        uiSprites.drawFrame(graphics, 50, 585, 300);
        for (int i = 0; i < 31; i++) {
            uiSprites.drawFrame(graphics, 49, 270 + i * 10, 299);
        }
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 31; col++) {
                uiSprites.drawFrame(graphics, 64, 275 + col * 10, 245 + row * 10 - 10);
            }
        }
        // The visible items are the three rows from scrollOffset, cut off at listCount. With 20
        // items at scroll 1, indices 6 to 19 are shown.
        int end = listCount;
        if ((scrollOffset + 3) * 6 < listCount) {
            end = (scrollOffset + 3) * 6;
        }
        if (cursorIndex == 0) {
            for (int i = scrollOffset * 6; i < end; i++) {
                // The cell position comes from the index: column i % 6 and row i / 6 minus the
                // scroll, in 62 px steps.
                drawTile(graphics, LevelData.shopItems[0][i][0], LevelData.shopItems[0][i][1], 275 + i % 6 * 62,
                        55 + (i / 6 - scrollOffset) * 62);
            }
            // Takes the kind and index under the cursor for the name, price and description drawn
            // below.
            selX = LevelData.shopItems[0][(pageRow + scrollOffset) * 6 + pageCol][0];
            selY = LevelData.shopItems[0][(pageRow + scrollOffset) * 6 + pageCol][1];
        } else {
            for (int i = scrollOffset * 6; i < end; i++) {
                drawItemCell(graphics, PlayerData.bags[1][i][0], PlayerData.bags[1][i][1], PlayerData.bags[1][i][2],
                        275 + i % 6 * 62, 55 + (i / 6 - scrollOffset) * 62);
            }
            short[] entry = PlayerData.bags[1][(pageRow + scrollOffset) * 6 + pageCol];
            selX = entry[0];
            selY = entry[1];
        }
        if (listCount > 0) {
            drawItemName(graphics, selX, selY, 275, 223, 0);
            DrawUtil.drawText(graphics, spriteIds[8][8], 3, 420, 223, 0);
            // The shop tab shows 1.5 times the table price and the bag tab the table price itself,
            // since dividing by 15 cancels the factor.
            DrawUtil.drawNumber(graphics, ItemTable.items[selX][selY][2] * 15 / (cursorIndex == 0 ? 10 : 15), 470, 223,
                    7, 0);
            drawItemDesc(graphics, selX, selY, 275, 250, 14);
        }
        uiSprites.drawFrame(graphics, 30, 310, 340);
        uiSprites.drawFrame(graphics, 31, 488, 341);
        itemSprites.drawFrame(graphics, 1, 380, 339);
        DrawUtil.drawNumber(graphics, PlayerData.money, 435, 320, 4, 20);
        // The cursor frame moves in the same 62 px steps as the cells.
        uiSprites.drawFrame(graphics, 53, 248 + pageCol * 62, 50 + pageRow * 62);
        frameCounter++;
        if (frameCounter > 5) {
            frameCounter = 0;
        }
        switch (subState) {
            case 2:
                // The popup is anchored at the tap point stored by menuTouch. It has one 56 px row
                // per action, labelled from spriteIds[8] by the action code.
                drawPanel(graphics, touchX - 60, touchY - 20, 80, actionTable[actionMenu].length * 56 + 4);
                for (int i = 0; i < actionTable[actionMenu].length; i++) {
                    DrawUtil.drawText(graphics, spriteIds[8][actionTable[actionMenu][i]], 3, touchX - 20,
                            touchY + i * 56 + 12, 2);
                }
                break;
            case 3:
                drawPanel(graphics, 220, 60, 200, 240);
                drawFramedBox(graphics, 225, 60, 190, 235);
                DrawUtil.drawText(graphics, spriteIds[8][7], 3, 320, 92, 3);
                DrawUtil.drawText(graphics, spriteIds[8][3], 0, 275, 150, 3);
                DrawUtil.drawText(graphics, spriteIds[8][4], 0, 275, 210, 3);
                DrawUtil.drawNumber(graphics, quantity, 350, 140, 4, 3);
                DrawUtil.drawNumber(graphics, totalPrice, 350, 200, 4, 3);
                // The arrows move 2 px inward on steps 0 and 5 of the six-step cycle.
                DrawUtil.drawArrow(graphics, 322 + (frameCounter % 5 == 0 ? 2 : 0), 133, 5, 0);
                DrawUtil.drawArrow(graphics, 377 - (frameCounter % 5 == 0 ? 2 : 0), 133, 5, 1);
                break;
            case 4:
                drawPanel(graphics, 220, 60, 200, 240);
                drawFramedBox(graphics, 225, 60, 190, 235);
                DrawUtil.drawText(graphics, spriteIds[8][2], 3, 320, 92, 3);
                DrawUtil.drawText(graphics, spriteIds[8][3], 0, 275, 150, 3);
                DrawUtil.drawText(graphics, spriteIds[8][4], 0, 275, 210, 3);
                DrawUtil.drawNumber(graphics, quantity, 350, 140, 4, 3);
                DrawUtil.drawNumber(graphics, totalPrice, 350, 200, 4, 3);
                DrawUtil.drawArrow(graphics, 322 + (frameCounter % 5 == 0 ? 2 : 0), 133, 5, 0);
                DrawUtil.drawArrow(graphics, 377 - (frameCounter % 5 == 0 ? 2 : 0), 133, 5, 1);
                break;
            default:
                break;
        }
        MainCanvas.getInstance();
        MainCanvas.drawMuteIcon(graphics, true);
    }

    /**
     * Draws the tabs, five vertical title columns starting at scrollOffset, and the text of the
     * entry under the cursor, all for the list chosen by journalTab. Empty columns and an empty
     * list show spriteIds[3][12].
     */
    public final void drawJournalScreen(Graphics graphics) {
        skipNextBackdrop();
        drawBackdrop(graphics, 3);
        uiSprites.drawFrame(graphics, journalTab == 0 ? 65 : 66, 127, 120);
        uiSprites.drawFrame(graphics, journalTab == 1 ? 65 : 66, 127, 190);
        uiSprites.drawFrame(graphics, journalTab == 2 ? 65 : 66, 127, 260);
        uiSprites.drawFrame(graphics, equipSlot == 0 ? 67 : 70, 270, 110);
        uiSprites.drawFrame(graphics, equipSlot == 1 ? 68 : 71, 585, 110);
        for (int i = 0; i < 4; i++) {
            uiSprites.drawFrame(graphics, 58, 243, 125 + i * 72);
        }
        for (int i = 0; i < 5; i++) {
            uiSprites.drawFrame(graphics, 8, 310 + i * 57, 150);
        }
        // pageRow stays 0 until a touch moves the cursor. Until then the first column is
        // highlighted whatever cursorIndex holds.
        if (pageRow == 0) {
            uiSprites.drawFrame(graphics, 7, 310, 150);
        } else {
            uiSprites.drawFrame(graphics, 7, 310 + cursorIndex * 57, 150);
        }
        uiSprites.drawFrame(graphics, 44, 270, 205);
        for (int i = 0; i < 30; i++) {
            uiSprites.drawFrame(graphics, 45, 275 + i * 11, 205);
        }
        uiSprites.drawFrame(graphics, 47, 604, 205);
        for (int i = 0; i < 8; i++) {
            uiSprites.drawFrame(graphics, 46, 271, 220 + i * 10);
        }
        uiSprites.drawFrame(graphics, 51, 271, 306);
        for (int i = 0; i < 8; i++) {
            uiSprites.drawFrame(graphics, 48, 605, 219 + i * 10);
        }
        uiSprites.drawFrame(graphics, 50, 604, 306);
        for (int i = 0; i < 30; i++) {
            uiSprites.drawFrame(graphics, 49, 275 + i * 11, 305);
        }
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 32; col++) {
                uiSprites.drawFrame(graphics, 64, 285 + col * 10, 220 + row * 11);
            }
        }
        for (int i = 0; i < spriteIds[5][0].length; i++) {
            DrawUtil.drawGlyph(graphics, spriteIds[5][0][i], 5, 150 + i * 40, 90);
        }
        for (int i = 0; i < spriteIds[5][1].length; i++) {
            DrawUtil.drawGlyph(graphics, spriteIds[5][1][i], 5, 150 + i * 40, 160);
        }
        for (int i = 0; i < spriteIds[5][2].length; i++) {
            DrawUtil.drawGlyph(graphics, spriteIds[5][2][i], 5, 150 + i * 40, 230);
        }
        if (journalTab == 0) {
            for (int i = 0; i < 5; i++) {
                if (i + scrollOffset < listCount) {
                    // Entries in state -1 get a different colour from active entries.
                    if (LevelData.mainStates[slotList[i + scrollOffset]] == -1) {
                        graphics.setColor(6519725);
                    } else {
                        graphics.setColor(16104448);
                    }
                    for (int j = 0; j < LevelData.mainNames[slotList[i + scrollOffset]].length; j++) {
                        // Titles run downwards at 22 px per glyph, centred near y 95. A four-glyph
                        // title starts at y 51.
                        DrawUtil.drawGlyph(graphics, LevelData.mainNames[slotList[i + scrollOffset]][j], -1,
                                315 + i * 57, 95 - LevelData.mainNames[slotList[i + scrollOffset]].length * 11 + j * 22);
                    }
                } else {
                    DrawUtil.drawText(graphics, spriteIds[3][12], 14, 315 + i * 57, 95, 1);
                }
            }
            // The body shows the entry at cursorIndex + scrollOffset, or the placeholder when that
            // index is past the list. The text wraps every 15 glyphs in 22 px steps.
            if (cursorIndex + scrollOffset < listCount) {
                for (int i = 0; i < LevelData.mainTexts[slotList[scrollOffset + cursorIndex]].length; i++) {
                    DrawUtil.drawGlyph(graphics, LevelData.mainTexts[slotList[scrollOffset + cursorIndex]][i], 1,
                            275 + i % 15 * 22, 200 + i / 15 * 22);
                }
            } else {
                DrawUtil.drawText(graphics, spriteIds[3][12], 14, 280, 200, 0);
            }
        } else if (journalTab == 1) {
            for (int i = 0; i < 5; i++) {
                if (i + scrollOffset < listCount) {
                    if (LevelData.sideStates[slotList[i + scrollOffset]] == -1) {
                        graphics.setColor(6519725);
                    } else {
                        graphics.setColor(16104448);
                    }
                    for (int j = 0; j < LevelData.sideNames[slotList[i + scrollOffset]].length; j++) {
                        DrawUtil.drawGlyph(graphics, LevelData.sideNames[slotList[i + scrollOffset]][j], -1,
                                315 + i * 57, 95 - LevelData.sideNames[slotList[i + scrollOffset]].length * 11 + j * 22);
                    }
                } else {
                    DrawUtil.drawText(graphics, spriteIds[3][12], 14, 315 + i * 57, 95, 1);
                }
            }
            if (cursorIndex + scrollOffset < listCount) {
                for (int i = 0; i < LevelData.sideTexts[slotList[scrollOffset + cursorIndex]].length; i++) {
                    DrawUtil.drawGlyph(graphics, LevelData.sideTexts[slotList[scrollOffset + cursorIndex]][i], 1,
                            275 + i % 15 * 22, 200 + i / 15 * 22);
                }
            } else {
                DrawUtil.drawText(graphics, spriteIds[3][12], 14, 280, 200, 0);
            }
        } else if (journalTab == 2) {
            for (int i = 0; i < 5; i++) {
                if (i + scrollOffset < listCount) {
                    if (LevelData.extraStates[slotList[i + scrollOffset]] == -1) {
                        graphics.setColor(6519725);
                    } else {
                        graphics.setColor(16104448);
                    }
                    for (int j = 0; j < LevelData.extraNames[slotList[i + scrollOffset]].length; j++) {
                        DrawUtil.drawGlyph(graphics, LevelData.extraNames[slotList[i + scrollOffset]][j], -1,
                                315 + i * 57, 95 - LevelData.extraNames[slotList[i + scrollOffset]].length * 11 + j * 22);
                    }
                } else {
                    DrawUtil.drawText(graphics, spriteIds[3][12], 14, 315 + i * 57, 95, 1);
                }
            }
            if (cursorIndex + scrollOffset < listCount) {
                for (int i = 0; i < LevelData.extraTexts[slotList[scrollOffset + cursorIndex]].length; i++) {
                    DrawUtil.drawGlyph(graphics, LevelData.extraTexts[slotList[scrollOffset + cursorIndex]][i], 1,
                            275 + i % 15 * 22, 200 + i / 15 * 22);
                }
            } else {
                DrawUtil.drawText(graphics, spriteIds[3][12], 14, 280, 200, 0);
            }
        }
        MainCanvas.getInstance();
        MainCanvas.drawMuteIcon(graphics, true);
    }

    /**
     * Draws the skill page. With sideDir 1 it shows four skills with level frames and names, the
     * selected skill's text and, in skillMode 1, the cost panel. With sideDir -1 it shows the
     * style page. The money line follows, and for subTab 2 the style confirm panel.
     */
    private void drawSkillScreen(Graphics graphics) {
        drawBackdrop(graphics, 1);
        uiSprites.drawFrame(graphics, sideIndex == 0 ? 7 : 8, 150, 160);
        uiSprites.drawFrame(graphics, sideIndex == 1 ? 7 : 8, 150, 310);
        for (int i = 0; i < 4; i++) {
            uiSprites.drawFrame(graphics, 58, 220, 120 + i * 74);
        }
        uiSprites.drawFrame(graphics, 44, 260, 220);
        for (int i = 0; i < 31; i++) {
            uiSprites.drawFrame(graphics, 45, 275 + i * 10, 220);
        }
        uiSprites.drawFrame(graphics, 47, 585, 220);
        for (int i = 0; i < 7; i++) {
            uiSprites.drawFrame(graphics, 46, 261, 240 + i * 10 - 10);
        }
        uiSprites.drawFrame(graphics, 51, 261, 300);
        for (int i = 0; i < 7; i++) {
            uiSprites.drawFrame(graphics, 48, 586, 240 + i * 10 - 10);
        }
        uiSprites.drawFrame(graphics, 50, 585, 300);
        for (int i = 0; i < 31; i++) {
            uiSprites.drawFrame(graphics, 49, 270 + i * 10, 299);
        }
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 31; col++) {
                uiSprites.drawFrame(graphics, 64, 275 + col * 10, 245 + row * 10 - 10);
            }
        }
        for (int i = 0; i < spriteIds[4][0].length; i++) {
            DrawUtil.drawGlyph(graphics, spriteIds[4][0][i], 5, 157, 75 + i * 28);
        }
        for (int i = 0; i < spriteIds[4][1].length; i++) {
            DrawUtil.drawGlyph(graphics, spriteIds[4][1][i], 5, 157, 215 + i * 28);
        }
        if (sideDir == 1) {
            itemSprites.drawFrame(graphics, 4, 230, 120);
            itemSprites.drawFrame(graphics, 5, 450, 120);
            itemSprites.drawFrame(graphics, 6, 335, 165);
            itemSprites.drawFrame(graphics, 7, 500, 105);
            // Levels 1 to 5 use frames 77 to 81 and level 6 uses frame 90. Any other value draws
            // no level frame. The same mapping repeats for the other three positions.
            switch (skillLevel0) {
                case 1:
                    uiSprites.drawFrame(graphics, 77, 295, 101);
                    break;
                case 2:
                    uiSprites.drawFrame(graphics, 78, 295, 101);
                    break;
                case 3:
                    uiSprites.drawFrame(graphics, 79, 295, 101);
                    break;
                case 4:
                    uiSprites.drawFrame(graphics, 80, 295, 101);
                    break;
                case 5:
                    uiSprites.drawFrame(graphics, 81, 295, 101);
                    break;
                case 6:
                    uiSprites.drawFrame(graphics, 90, 295, 101);
                    break;
                default:
                    break;
            }
            switch (skillLevel1) {
                case 1:
                    uiSprites.drawFrame(graphics, 77, 455, 101);
                    break;
                case 2:
                    uiSprites.drawFrame(graphics, 78, 455, 101);
                    break;
                case 3:
                    uiSprites.drawFrame(graphics, 79, 455, 101);
                    break;
                case 4:
                    uiSprites.drawFrame(graphics, 80, 455, 101);
                    break;
                case 5:
                    uiSprites.drawFrame(graphics, 81, 455, 101);
                    break;
                case 6:
                    uiSprites.drawFrame(graphics, 90, 455, 101);
                    break;
                default:
                    break;
            }
            switch (skillLevel2) {
                case 1:
                    uiSprites.drawFrame(graphics, 77, 295, 201);
                    break;
                case 2:
                    uiSprites.drawFrame(graphics, 78, 295, 201);
                    break;
                case 3:
                    uiSprites.drawFrame(graphics, 79, 295, 201);
                    break;
                case 4:
                    uiSprites.drawFrame(graphics, 80, 295, 201);
                    break;
                case 5:
                    uiSprites.drawFrame(graphics, 81, 295, 201);
                    break;
                case 6:
                    uiSprites.drawFrame(graphics, 90, 295, 201);
                    break;
                default:
                    break;
            }
            switch (skillLevel3) {
                case 1:
                    uiSprites.drawFrame(graphics, 77, 455, 201);
                    break;
                case 2:
                    uiSprites.drawFrame(graphics, 78, 455, 201);
                    break;
                case 3:
                    uiSprites.drawFrame(graphics, 79, 455, 201);
                    break;
                case 4:
                    uiSprites.drawFrame(graphics, 80, 455, 201);
                    break;
                case 5:
                    uiSprites.drawFrame(graphics, 81, 455, 201);
                    break;
                case 6:
                    uiSprites.drawFrame(graphics, 90, 455, 201);
                    break;
                default:
                    break;
            }
            for (int col = 0; col < 2; col++) {
                for (int row = 0; row < 2; row++) {
                    uiSprites.drawFrame(graphics, 28, 412 + col * 160, 96 + row * 100);
                }
            }
            // Shows the text of the cursor position, wrapped every 15 glyphs.
            for (int i = 0; i < LevelData.skillTexts[cursorIndex].length; i++) {
                DrawUtil.drawGlyph(graphics, LevelData.skillTexts[cursorIndex][i], 11, 265 + i % 15 * 22,
                        220 + i / 15 * 22);
            }
            for (int i = 0; i < 2; i++) {
                DrawUtil.drawText(graphics, LevelData.skillNames[i], 10, 395 + i * 160, 68, 3);
                DrawUtil.drawText(graphics, LevelData.skillNames[2 + i], 10, 395 + i * 160, 168, 3);
            }
            // Recomputes the upgrade cost from the same formula as updateSkillScreen so the number
            // shown matches the amount charged.
            if (skillMode == 1) {
                int cost = (1 + (PlayerData.skillLevels[slotList[cursorIndex]] - 1)
                        * (PlayerData.skillLevels[slotList[cursorIndex]] - 1)) * 1000
                        + LevelData.skillCosts[slotList[cursorIndex]][7];
                drawPanel(graphics, 220, 55, 150, 150);
                DrawUtil.drawText(graphics, spriteIds[4][6], 3, 250, 65, 0);
                DrawUtil.drawNumber(graphics, cost, 265, 95, 4, 0);
                DrawUtil.drawText(graphics, spriteIds[4][7], 3, 305, 90, 0);
                for (int i = 0; i < spriteIds[4][3].length; i++) {
                    DrawUtil.drawGlyph(graphics, spriteIds[4][3][i], 10, 280, 125);
                }
                for (int i = 0; i < spriteIds[4][4].length; i++) {
                    DrawUtil.drawGlyph(graphics, spriteIds[4][4][i], 10, 280, 165);
                }
            }
        } else if (sideDir == -1) {
            itemSprites.drawFrame(graphics, 2, 400, 100);
            for (int i = 0; i < spriteIds[4][1].length; i++) {
                DrawUtil.drawGlyph(graphics, spriteIds[4][1][i], 5, 395 + i * 25, 110);
            }
            for (int i = 0; i < 2; i++) {
                uiSprites.drawFrame(graphics, 28, 345 + i * 155, 130);
            }
            // Each toggle is drawn twice. At 0 both calls draw frame 12, at 1 both draw 13, and at
            // the starting -1 frame 13 is drawn and then 12 over it. The right toggle does the
            // same with frames 14 and 15.
            itemSprites.drawFrame(graphics, subChoiceA == 0 ? 12 : 13, 280, 140);
            itemSprites.drawFrame(graphics, subChoiceA == 1 ? 13 : 12, 280, 140);
            itemSprites.drawFrame(graphics, subChoiceB == 0 ? 14 : 15, 535, 140);
            itemSprites.drawFrame(graphics, subChoiceB == 1 ? 15 : 14, 535, 140);
            // The style page reads skillTexts entries 4 to 7.
            for (int i = 0; i < LevelData.skillTexts[cursorIndex + 4].length; i++) {
                DrawUtil.drawGlyph(graphics, LevelData.skillTexts[cursorIndex + 4][i], 11, 265 + i % 15 * 22,
                        220 + i / 15 * 22);
            }
        }
        uiSprites.drawFrame(graphics, 30, 310, 340);
        uiSprites.drawFrame(graphics, 31, 488, 341);
        itemSprites.drawFrame(graphics, 1, 380, 339);
        DrawUtil.drawNumber(graphics, PlayerData.money, 435, 320, 4, 20);
        MainCanvas.getInstance();
        MainCanvas.drawMuteIcon(graphics, true);
        switch (subTab) {
            case 2:
                drawPanel(graphics, 300, 100, 200, 150);
                for (int i = 0; i < spriteIds[4][2].length; i++) {
                    DrawUtil.drawGlyph(graphics, spriteIds[4][2][i], 5, 325 + i * 22, 110);
                }
                for (int i = 0; i < spriteIds[4][5].length; i++) {
                    DrawUtil.drawGlyph(graphics, spriteIds[4][5][i], 5, 335 + i * 22, 135);
                }
                for (int i = 0; i < spriteIds[4][8].length; i++) {
                    DrawUtil.drawGlyph(graphics, spriteIds[4][8][i], 5, 345 + i * 22, 160);
                }
                for (int i = 0; i < spriteIds[4][10].length; i++) {
                    DrawUtil.drawGlyph(graphics, spriteIds[4][10][i], 5, 345 + i * 22, 185);
                }
                // Which two labels appear depends on the pending style choice in subChoiceC.
                if (subChoiceC == 0) {
                    for (int i = 0; i < spriteIds[4][9].length; i++) {
                        DrawUtil.drawGlyph(graphics, spriteIds[4][9][i], 5, 400 + i * 22, 160);
                    }
                    for (int i = 0; i < spriteIds[4][11].length; i++) {
                        DrawUtil.drawGlyph(graphics, spriteIds[4][11][i], 5, 400 + i * 22, 185);
                    }
                } else if (subChoiceC == 1) {
                    for (int i = 0; i < spriteIds[4][13].length; i++) {
                        DrawUtil.drawGlyph(graphics, spriteIds[4][13][i], 5, 400 + i * 22, 160);
                    }
                    for (int i = 0; i < spriteIds[4][12].length; i++) {
                        DrawUtil.drawGlyph(graphics, spriteIds[4][12][i], 5, 400 + i * 22, 185);
                    }
                }
                for (int i = 0; i < spriteIds[4][3].length; i++) {
                    DrawUtil.drawGlyph(graphics, spriteIds[4][3][i], 10, 330, 215);
                }
                for (int i = 0; i < spriteIds[4][4].length; i++) {
                    DrawUtil.drawGlyph(graphics, spriteIds[4][4][i], 10, 460, 215);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the panel and a fixed 50 px bar centred on x 320, then advances the slider. The
     * direction flips at 260 or 380 and every 20th tick, the speed is rerolled every fifth tick,
     * and the position is clamped to 260..380.
     */
    public final void drawLoading(Graphics graphics) {
        barWidth = 50;
        drawPanel(graphics, 240, 100, 160, 160);
        graphics.setColor(11346242);
        graphics.fillRect(255, 210, 130, 8);
        graphics.setColor(6519725);
        graphics.drawRect(255, 210, 130, 8);
        graphics.setColor(65280);
        graphics.fillRect(320 - (barWidth >> 1), 211, barWidth, 7);
        graphics.setColor(8855416);
        // (50 >> 1) * 15 / 100 is 3 and 50 * 15 / 100 is 7, so the inner part is 7 px wide from x
        // 317.
        graphics.fillRect(320 - (barWidth >> 1) * 15 / 100, 211, barWidth * 15 / 100, 7);
        if (sliderPos >= 380 || sliderPos <= 260 || sliderTick % 20 == 0) {
            sliderForward = !sliderForward;
        }
        sliderTick++;
        if (sliderTick % 5 == 0) {
            // Below 5 the wider random range is used. The speed starts at 4, so the first reroll
            // takes this branch.
            if (sliderSpeed < 5) {
                sliderSpeed = 5 + ResourceLoader.randomInt(0, 20);
            } else {
                sliderSpeed = 5 + ResourceLoader.randomInt(0, 10);
            }
        }
        if (sliderForward) {
            sliderPos += sliderSpeed;
        } else {
            sliderPos -= sliderSpeed;
        }
        if (sliderPos >= 380) {
            sliderPos = 380;
        }
        if (sliderPos <= 260) {
            sliderPos = 260;
        }
    }

    /**
     * Kinds 0 and 8 draw nothing. Any other kind draws the tile named by entry 0 of its ItemTable
     * row.
     */
    private static void drawTile(Graphics graphics, int kind, int index, int x, int y) {
        switch (kind) {
            case 0:
                return;
            case 8:
                return;
            default:
                mapSprites.drawTile(graphics, ItemTable.items[kind][index][0], x, y);
                return;
        }
    }

    /**
     * Draws the count next to the tile. An empty slot falls through to kind 0, which draws
     * nothing.
     */
    private void drawItemCell(Graphics graphics, int kind, int index, int count, int x, int y) {
        if (count > 0) {
            drawTile(graphics, kind, index, x, y);
            DrawUtil.drawNumber(graphics, count, x + 10, y + 5, 5, 24);
            return;
        }
        drawTile(graphics, 0, 0, x, y);
    }

    /**
     * Draws the status page: exp, hp and energy as ratio text and clipped bars, the animated hero,
     * two stats, the weapon and money. subState 1 adds the upgrade panel on top.
     */
    private void drawStatusScreen(Graphics graphics) {
        drawBackdrop(graphics, 0);
        uiSprites.drawFrame(graphics, 41, 410, 73);
        uiSprites.drawFrame(graphics, 34, 455, 68);
        DrawUtil.drawRatio(graphics, PlayerData.exp, PlayerData.expToNext(), 410, 55);
        // Max hp is the stat at statIds[4]; the bar below uses the same stat so text and bar agree.
        DrawUtil.drawRatio(graphics, PlayerData.hero.hp, PlayerData.hero.getStat((byte) statIds[4]), 380,
                112);
        DrawUtil.drawRatio(graphics, PlayerData.energy, PlayerData.maxEnergy, 570, 112);
        uiSprites.drawFrame(graphics, 26, 255, 125);
        uiSprites.drawFrame(graphics, 9, 300, 124);
        for (int i = 0; i < 7; i++) {
            uiSprites.drawFrame(graphics, 11, 314 + i * 16, 124);
        }
        uiSprites.drawFrame(graphics, 10, 425, 124);
        uiSprites.drawFrame(graphics, 26, 452, 125);
        uiSprites.drawFrame(graphics, 9, 497, 124);
        for (int i = 0; i < 7; i++) {
            uiSprites.drawFrame(graphics, 11, 314 + i * 16 + 190, 124);
        }
        uiSprites.drawFrame(graphics, 10, 606, 124);
        DrawUtil.setClipping(true);
        // Each bar is clipped to its share of the full width. Exp 300 of 1200 gives 64 of 256 px.
        DrawUtil.clip(282, 0, 256 * PlayerData.exp / PlayerData.expToNext(), 90);
        uiSprites.drawFrame(graphics, 38, 410, 73);
        DrawUtil.clip(305, 0, 132 * PlayerData.hero.hp / PlayerData.hero.getStat((byte) statIds[4]), 150);
        uiSprites.drawFrame(graphics, 12, 305, 123);
        DrawUtil.clip(502, 0, 116 * PlayerData.energy / PlayerData.maxEnergy, 150);
        uiSprites.drawFrame(graphics, 18, 502, 123);
        DrawUtil.setClipping(false);
        for (int i = 0; i < 2; i++) {
            uiSprites.drawFrame(graphics, 26, 255 + i * 190, 185);
            uiSprites.drawFrame(graphics, 9, 302 + i * 190, 184);
            for (int j = 0; j < 7; j++) {
                uiSprites.drawFrame(graphics, 11, 310 + j * 16 + i * 190, 184);
            }
            uiSprites.drawFrame(graphics, 10, 413 + i * 190, 184);
            uiSprites.drawFrame(graphics, 15, 497, 183);
            uiSprites.drawFrame(graphics, 24, 307, 183);
        }
        // Reloads the hero when switchScreen has not loaded it or the close tap in updateState
        // dropped it.
        if (heroSprite == null) {
            heroSprite = Sprite2.load("/f/hero0");
            heroSprite.setAction(0);
        }
        // The clip keeps the hero inside its box. nextFrame advances the animation once per draw.
        graphics.setClip(120, 0, 130, 200);
        heroSprite.setPosition(122, 165);
        heroSprite.paint(graphics);
        heroSprite.nextFrame();
        uiSprites.drawFrame(graphics, 27, 255, 58);
        DrawUtil.drawText(graphics, "LV.", 275, 35, 0, 16777215);
        DrawUtil.drawNumber(graphics, PlayerData.heroLevel, 305, 43, 4, 3);
        DrawUtil.drawText(graphics, spriteIds[1][42], 15, 467, 100, 0);
        DrawUtil.drawText(graphics, spriteIds[1][43], 15, 270, 100, 0);
        for (int i = 0; i < 2; i++) {
            DrawUtil.drawText(graphics, spriteIds[1][38 + i], 15, 270 + i * 190, 160, 0);
            DrawUtil.drawNumber(graphics, PlayerData.hero.getStat((byte) statIds[i]), 365 + i * 190, 163, 4, 3);
        }
        uiSprites.drawFrame(graphics, 44, 130, 230);
        for (int i = 0; i < 45; i++) {
            uiSprites.drawFrame(graphics, 45, 138 + i * 10 + 5, 230);
        }
        uiSprites.drawFrame(graphics, 47, 598, 230);
        for (int i = 0; i < 5; i++) {
            uiSprites.drawFrame(graphics, 46, 131, 250 + i * 10 - 5);
        }
        uiSprites.drawFrame(graphics, 51, 131, 295);
        for (int i = 0; i < 5; i++) {
            uiSprites.drawFrame(graphics, 48, 599, 250 + i * 10 - 5);
        }
        uiSprites.drawFrame(graphics, 50, 598, 295);
        for (int i = 0; i < 45; i++) {
            uiSprites.drawFrame(graphics, 49, 135 + i * 10 + 8, 294);
        }
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 45; col++) {
                uiSprites.drawFrame(graphics, 64, 146 + col * 10, 245 + row * 10);
            }
        }
        uiSprites.drawFrame(graphics, 54, 545, 285);
        itemSprites.drawFrame(graphics, 0, 232, 292);
        uiSprites.drawFrame(graphics, 30, 310, 340);
        uiSprites.drawFrame(graphics, 31, 488, 341);
        itemSprites.drawFrame(graphics, 1, 380, 339);
        DrawUtil.drawNumber(graphics, PlayerData.money, 435, 320, 4, 20);
        DrawUtil.drawText(graphics, spriteIds[1][0], 13, 570, 270, 3);
        // The weapon frame follows the upgrade level: frame 82 plus equipment[0][3].
        uiSprites.drawFrame(graphics, 82 + PlayerData.equipment[0][3], 350, 285);
        DrawUtil.drawText(graphics, ItemTable.names[1][0], 5, 380, 255, 2);
        switch (subState) {
            case 1:
                drawPanel(graphics, 190, 55, 260, 250);
                drawFramedBox(graphics, 195, 55, 250, 245);
                DrawUtil.drawText(graphics, ItemTable.names[1][0], 10, 265, 85, 0);
                DrawUtil.drawText(graphics, spriteIds[1][44], 3, 238, 174, 0);
                // Shows ((L + 1)^2 + (L + 1)) * 100 for weapon level L, the same value as
                // cumulativeExp(L + 1). L 2 shows 1200.
                DrawUtil.drawNumber(graphics, ((PlayerData.equipment[0][3] + 1) * (PlayerData.equipment[0][3] + 1)
                        + (PlayerData.equipment[0][3] + 1)) * 100, 333, 179, 1, 0);
                // Shows the price updateStatusScreen will charge, before the player confirms.
                DrawUtil.drawNumber(graphics, (1 + PlayerData.equipment[0][3] * PlayerData.equipment[0][3]) * 1000 + 6000,
                        340, 232, 1, 0);
                DrawUtil.drawText(graphics, spriteIds[1][47], 3, 370, 225, 0);
                DrawUtil.drawText(graphics, spriteIds[1][2], 3, 290, 149, 0);
                DrawUtil.drawNumber(graphics, upgradeCosts[PlayerData.equipment[0][3]], 350, 157, 1, 0);
                DrawUtil.drawText(graphics, spriteIds[1][34], 3, 240, 200, 0);
                DrawUtil.drawText(graphics, spriteIds[1][45], 3, 235, 124, 0);
                DrawUtil.drawText(graphics, spriteIds[1][46], 3, 295, 124, 0);
                DrawUtil.drawText(graphics, spriteIds[1][48], 3, 238, 149, 0);
                DrawUtil.drawNumber(graphics, upgradeBonus[PlayerData.equipment[0][3]], 290, 230, 1, 0);
                DrawUtil.drawText(graphics, spriteIds[1][37], 3, 305, 225, 0);
                DrawUtil.drawText(graphics, spriteIds[1][49], 3, 240, 224, 0);
                graphics.setColor(16711680);
                DrawUtil.drawNumber(graphics, PlayerData.equipment[0][3], 260, 124, 7, 0);
                DrawUtil.drawNumber(graphics, PlayerData.equipment[0][3] + 1, 365, 124, 7, 17);
                DrawUtil.drawText(graphics, spriteIds[1][35], 3, 270, 250, 0);
                for (int i = 0; i < 2; i++) {
                    DrawUtil.drawText(graphics, spriteIds[1][37], 3, 270 + i * 105, 124, 0);
                }
                break;
            default:
                break;
        }
        MainCanvas.getInstance();
        MainCanvas.drawMuteIcon(graphics, true);
    }

    /**
     * Fills the box black and adds a 2 px border on all four sides. The left strip starts one
     * pixel left of x.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(300212);
        graphics.fillRect(x, y, width, 2);
        graphics.fillRect(x, y + height - 2, width, 2);
        graphics.fillRect(x - 1, y, 2, height);
        graphics.fillRect(x + width - 2, y, 2, height);
    }

    /**
     * Resets every cursor to the top and forces a repaint.
     */
    public final void resetAndRedraw() {
        resetAll();
        needRedraw = true;
    }

    /**
     * Draws a 2 by 2 icon grid with icons 100 px apart. selected, from 0 to 3, sits at column
     * selected % 2 and row selected / 2, and its label uses frame 8 to 11 instead of 4 to 7.
     */
    public final void drawShopIcons(Graphics graphics, int selected) {
        drawPanel(graphics, 190, 55, 260, 250);
        drawFramedBox(graphics, 195, 55, 250, 245);
        for (int col = 0; col < 2; col++) {
            for (int row = 0; row < 2; row++) {
                graphics.fillRoundRect(245 + col * 100 + 2, 80 + row * 100 + 2, 47, 47, 7, 7);
                shopIcons.drawFrame(graphics, col + row * 2, 250 + col * 100, 125 + row * 100);
                shopIcons.drawFrame(graphics, (selected == col + row * 2 ? 8 : 4) + col + row * 2,
                        270 + col * 100 - 22, 144 + row * 100 + 5);
            }
        }
        drawCursorBox(graphics, 1, 45, 45, 246 + selected % 2 * 100 + 1, 81 + selected / 2 * 100 + 1);
        shopIcons.drawFrame(graphics, 12, 375, 94);
        animCounter++;
    }

    /**
     * Volume panel with eight bars, each 2 px taller than the last and bottom-aligned at y 182.
     * The first Display.volume bars get the first colour. Each arrow is hidden at its limit, 0 or
     * 8.
     */
    public final void drawDetailPanel(Graphics graphics) {
        skipNextBackdrop();
        drawPanel(graphics, 220, 76, 200, 208);
        drawFramedBox(graphics, 225, 76, 190, 203);
        DrawUtil.drawText(graphics, spriteIds[0][1], 1, 276, 96, 0);
        for (int i = 0; i < 8; i++) {
            DrawUtil.fillRect(graphics, i < Display.volume ? 16776960 : 16777215, 280 + i * 10 + 4,
                    166 + (7 - i) * 2, 9, (1 + i) * 2);
        }
        graphics.setColor(16711680);
        if (Display.volume != 0) {
            DrawUtil.drawArrow(graphics, 275, 167, 8, 0);
        }
        if (Display.volume != 8) {
            DrawUtil.drawArrow(graphics, 375, 167, 8, 1);
        }
    }

    /**
     * Shared frame behind every menu page: tiled strips, borders and the five left tabs. Tab
     * activeTab is highlighted and each tab is labelled from spriteIds[0][8 + i]. The tabs are
     * about 70 px apart, matching the 70 px bands menuTouch uses for selectedSlot.
     */
    private static void drawBackdrop(Graphics graphics, int activeTab) {
        for (int i = 0; i < 10; i++) {
            uiSprites.drawFrame(graphics, 0, 0 + i * 80, 135);
            uiSprites.drawFrame(graphics, 1, 0 + i * 80, 267);
            uiSprites.drawFrame(graphics, 2, 0 + i * 80, 360);
        }
        uiSprites.drawFrame(graphics, 56, 530, 225);
        uiSprites.drawFrame(graphics, 55, 565, 90);
        uiSprites.drawFrame(graphics, 57, 111, 95);
        uiSprites.drawFrame(graphics, 55, 125, 340);
        uiSprites.drawFrame(graphics, 29, 120, 80);
        uiSprites.drawFrame(graphics, 36, 120, 10);
        uiSprites.drawFrame(graphics, 32, 210, 30);
        uiSprites.drawFrame(graphics, 61, 0, 360);
        for (int i = 0; i < 19; i++) {
            uiSprites.drawFrame(graphics, 63, 40 + i * 30, 360);
        }
        uiSprites.drawFrame(graphics, 62, 590, 360);
        for (int i = 0; i < 15; i++) {
            uiSprites.drawFrame(graphics, 35, 250 + i * 30, 30);
        }
        for (int i = 0; i < 17; i++) {
            uiSprites.drawFrame(graphics, 37, 150 + i * 30, 10);
        }
        for (int i = 0; i < 4; i++) {
            uiSprites.drawFrame(graphics, 58, 112, 95 + i * 85);
        }
        for (int i = 0; i < 8; i++) {
            uiSprites.drawFrame(graphics, 59, 0 + i * 80, 350);
        }
        for (int i = 0; i < 5; i++) {
            uiSprites.drawFrame(graphics, activeTab == i ? 5 : 6, 2, 69 * i + 65);
            DrawUtil.drawText(graphics, spriteIds[0][8 + i], 5, 60, 55 + i * 70, 3);
        }
        uiSprites.drawFrame(graphics, 60, 580, 352);
    }

    /**
     * The next drawFramedBox call leaves out frame 73.
     */
    private void skipNextBackdrop() {
        skipBackdrop = true;
    }

    /**
     * Always draws frame 33 at the lower right. Frame 73 is drawn at the lower left only when no
     * skip is pending, and a pending skip is used up here. drawJournalScreen sets the flag without
     * drawing a box, so the flag stays set for the next box drawn.
     */
    public final void drawFramedBox(Graphics graphics, int x, int y, int width, int height) {
        if (!skipBackdrop) {
            uiSprites.drawFrame(graphics, 73, x - 3, y + height);
        } else {
            skipBackdrop = false;
        }
        uiSprites.drawFrame(graphics, 33, x + width - 34, y + height);
    }

    /**
     * Styles 0 and 1 blink. On phases 0 and 6 of the 0 to 6 cycle only a rounded outline at the
     * box edge is drawn; on the other phases a rectangle at the edge and a rounded outline 1 px
     * outside are drawn. Style 1 adds two inner lines, and style 2 is a plain rounded outline.
     */
    public final void drawCursorBox(Graphics graphics, int style, int width, int height, int x, int y) {
        switch (style) {
            case 0:
                graphics.setColor(16777215);
                graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
                if (animTick % 6 == 0) {
                    graphics.setColor(16772897);
                    graphics.drawRoundRect(x, y, width, height, 2, 2);
                } else {
                    graphics.drawRect(x, y, width, height);
                    graphics.setColor(16772897);
                    graphics.drawRoundRect(x - 1, y - 1, width + 2, height + 2, 2, 2);
                }
                graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
                animTick++;
                if (animTick > 6) {
                    animTick = 0;
                    return;
                }
                break;
            case 1:
                graphics.setColor(16777215);
                graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
                if (animTick % 6 == 0) {
                    graphics.setColor(16772897);
                    graphics.drawRoundRect(x, y, width, height, 2, 2);
                } else {
                    graphics.drawRect(x, y, width, height);
                    graphics.setColor(16772897);
                    graphics.drawRoundRect(x - 1, y - 1, width + 2, height + 2, 2, 2);
                }
                graphics.setColor(16772897);
                graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
                graphics.setColor(12999168);
                graphics.drawRect(x + 3, y + 3, width - 6, height - 6);
                animTick++;
                if (animTick > 6) {
                    animTick = 0;
                    return;
                }
                break;
            case 2:
                graphics.setColor(16772897);
                graphics.drawRoundRect(x, y, width, height, 2, 2);
                break;
            default:
                break;
        }
    }

    /**
     * Draws frame 91 24 px below y and frame 92 50 px above y + height, both at x - 10.
     */
    private static void drawSlotFrame(Graphics graphics, int height, int x, int y) {
        uiSprites.drawFrame(graphics, 91, x - 10, y + 24);
        uiSprites.drawFrame(graphics, 92, x - 10, y + height - 50);
    }

    /**
     * Each style picks a colorTable row. Styles 0 to 3, 14, 18, 21 and 24 draw nested fills; 4, 5,
     * 7, 13, 20, 22, 23 and 25 a plain panel; 6 a bevel; 8 and 9 stripes; 10 to 12 slanted lines;
     * 15 to 17 and 19 a ring around another style; 26 redirects to another style; 100 and 101
     * centred outlines.
     */
    public final void drawGradientBox(Graphics graphics, int style, int x, int y, int width, int height) {
        switch (style) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 14:
            case 18:
            case 21:
            case 24:
                graphics.setColor(colorTable[style][0]);
                graphics.fillRect(x, y, width, 1);
                graphics.setColor(colorTable[style][1]);
                graphics.fillRect(x, y + 1, width, 1);
                // Each further colour fills a rectangle 1 px narrower on each side that starts one
                // row lower.
                for (int i = 2; i < colorTable[style].length; i++) {
                    graphics.setColor(colorTable[style][i]);
                    graphics.fillRect(x + (i - 2), y + i, width - 2 * (i - 2), height - i);
                }
                return;
            case 4:
            case 5:
            case 7:
            case 13:
            case 20:
            case 22:
            case 23:
            case 25:
                drawPanel(graphics, x, y, width, height);
                return;
            case 6:
                graphics.setColor(colorTable[style][0]);
                graphics.fillRect(x, y, width, height);
                graphics.setColor(colorTable[style][1]);
                graphics.fillRect(x + 1, y + 1, width - 2, 1);
                graphics.fillRect(x + 1, y + 1, 1, height - 2);
                graphics.setColor(colorTable[style][2]);
                graphics.fillRect(x + 2, y + height - 2, width - 3, 1);
                graphics.fillRect(x + width - 2, y + 2, 1, height - 3);
                graphics.setColor(colorTable[style][3]);
                graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
                graphics.setColor(colorTable[style][4]);
                graphics.fillRect(x + 4, y + 4, width - 8, 1);
                for (int i = 5; i < colorTable[style].length; i++) {
                    graphics.setColor(colorTable[style][i]);
                    graphics.fillRect(x + (i - 5) + 3, y + 3 + (i - 5), width - 2 * (i - 5) - 6, height - 6 - (i - 5));
                }
                return;
            case 8:
            case 9:
                for (int i = 0; i < colorTable[style].length; i++) {
                    graphics.setColor(colorTable[style][i]);
                    graphics.fillRect(x, y + i, width, 1);
                }
                return;
            case 10:
            case 11:
            case 12:
                if (width <= 0) {
                    return;
                }
                for (int i = 0; i < colorTable[style].length; i++) {
                    graphics.setColor(colorTable[style][i]);
                    // Each row is shifted 1 px left, giving a slanted left edge. Row 0 runs from x
                    // + 5 to x + 4 + width.
                    graphics.drawLine(x + 5 - i, y + i, x - i + 4 + width, y + i);
                }
                return;
            case 15:
            case 16:
            case 17:
            case 19:
                // Ring styles trim 7 px from the top and 6 from the bottom, paint nested
                // rectangles from entries 1 onward, then draw the style named in entry 0 inside
                // them. Style 15 names 20, the plain panel, inset by 3 px.
                y += 7;
                height -= 13;
                for (int i = 0; i < colorTable[style].length - 1; i++) {
                    graphics.setColor(colorTable[style][i + 1]);
                    graphics.fillRect(x + i, y + i, width - (i << 1), height - (i << 1));
                }
                drawGradientBox(graphics, colorTable[style][0], x + (colorTable[style].length - 1),
                        y + (colorTable[style].length - 1), width - 2 * (colorTable[style].length - 1),
                        height - 2 * (colorTable[style].length - 1));
                return;
            case 26:
                // Row 26 names style 25, so this draws the plain panel.
                drawGradientBox(graphics, colorTable[style][0], x, y, width, height);
                return;
            case 100:
                graphics.setColor(16777215);
                // Here x and y are the centre. A 20 by 10 box at (100, 50) spans x 90 to 109 and y
                // 45 to 54.
                graphics.drawRect(x - (width >> 1), y - (height >> 1), width - 1, height - 1);
                graphics.setColor(15914139);
                graphics.drawRect(x - (width >> 1) + 1, y - (height >> 1) + 1, width - 3, height - 3);
                return;
            case 101:
                graphics.setColor(38539);
                graphics.drawRect(x - (width >> 1), y - (height >> 1), width - 1, height - 1);
                graphics.setColor(7077876);
                graphics.drawRect(x - (width >> 1) + 1, y - (height >> 1) + 1, width - 3, height - 3);
                break;
            default:
                break;
        }
    }

    /**
     * Names sit at even indices of ItemTable.names[kind], and each description at the odd index
     * after its name. Kind 0 draws nothing.
     */
    public static void drawItemName(Graphics graphics, int kind, int index, int x, int y, int anchor) {
        if (kind == 0) {
            return;
        }
        DrawUtil.drawText(graphics, ItemTable.names[kind][index << 1], 12, x, y, anchor);
    }

    /**
     * Wraps after perLine glyphs in 22 px steps. With 14 glyphs per line, glyph 14 starts the
     * second line.
     */
    private static void drawItemDesc(Graphics graphics, int kind, int index, int x, int y, int perLine) {
        if (kind == 0) {
            return;
        }
        for (int i = 0; i < ItemTable.names[kind][(index << 1) + 1].length; i++) {
            DrawUtil.drawGlyph(graphics, ItemTable.names[kind][(index << 1) + 1][i], 12, x + i % perLine * 22,
                    y + i / perLine * 22);
        }
    }

    /**
     * Places the count 12 px after the name, counting 12 px per name glyph. Anchors 1 and 2 lift
     * it 6 px, and anchor 2 also shifts it left by half the name width. A four-glyph name at x 100
     * with anchor 0 puts the count at x 160.
     */
    public final void drawItemNameWithCount(Graphics graphics, int kind, int index, int x, int y, int count,
            int anchor) {
        drawItemName(graphics, kind, index, x, y, anchor);
        switch (anchor) {
            case 1:
                y -= 6;
                break;
            case 2:
                y -= 6;
                x -= ItemTable.names[kind][index << 1].length * 6;
                break;
            default:
                break;
        }
        int countX = x + ItemTable.names[kind][index << 1].length * 12;
        y += 6;
        countX += 12;
        DrawUtil.drawSymbol(graphics, 3, countX, y, 1, 10);
        DrawUtil.drawNumber(graphics, count, countX, y, 1, 6);
    }

    /**
     * progress 0 to 10 reveals the second image over the first through a clip 262 * progress / 10
     * px wide from x 180, so 5 gives 131 px. The current tip is centred when it fits in 634 px and
     * otherwise starts at x 3. It wraps every 634 / charWidth characters and moves up 8 px once it
     * fills a whole line.
     */
    public final void drawLoadingScreen(Graphics graphics, int progress) {
        DrawUtil.fillRect(graphics, 0, 0, 0, 640, 360);
        graphics.drawImage(loadingImageA, 320, 180, Graphics.VCENTER | Graphics.HCENTER);
        graphics.setClip(180, 0, 262 * progress / 10, 360);
        graphics.drawImage(loadingImageB, 320, 180, Graphics.VCENTER | Graphics.HCENTER);
        graphics.setClip(0, 0, 640, 360);
        graphics.setColor(16777215);
        byte perLine = (byte) (634 / Fonts.charWidth);
        for (byte i = 0; i < Audio.loadingTips[Audio.tipIndex].length; i++) {
            graphics.drawChar(Audio.loadingTips[Audio.tipIndex][i],
                    320 - (Audio.loadingTips[Audio.tipIndex].length * Fonts.charWidth < 634
                            ? Audio.loadingTips[Audio.tipIndex].length * Fonts.charWidth / 2 : 317)
                            + Fonts.charWidth * (i % perLine),
                    280 - (Audio.loadingTips[Audio.tipIndex].length / perLine >= 1 ? 8 : 0)
                            + Fonts.lineHeight * (i / perLine), 20);
        }
    }

    /**
     * A story of 0 or more reads tt<story>.hy into textPages and sets textLength from it. A
     * negative story means no text and a fixed length of 60.
     */
    private void loadStory(byte story, byte background) {
        if (story >= 0) {
            DataInputStream stream = new DataInputStream(getClass()
                    .getResourceAsStream(new StringBuffer().append("/s/tt").append(story).append(".hy").toString()));
            try {
                textPages = ResourceLoader.readShorts(stream, textPages);
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            textLength = 0;
            // Counts 5 steps per glyph: lines of 10 and 6 glyphs give 80.
            for (int i = 0; i < textPages.length; i++) {
                textLength += textPages[i].length * 5;
            }
            textPage = 0;
            textLine = 0;
        } else {
            textLength = 60;
        }
        textPos = 0;
        // A negative background keeps the previous image, and endStory clears that image.
        if (background >= 0) {
            textBackground = ResourceLoader.loadImage(new StringBuffer().append("/u/tt").append(background).toString());
        }
    }

    /**
     * Orders the unlocked travel points with the one on currentMap first, taking the last such
     * point if several match, and then the others in index order. It puts the cursor on the first
     * point and centres the view there. When no point matches, point 0 goes first.
     */
    public final void openMapSelect() {
        needRedraw = true;
        Audio.mapOpen = true;
        listCount = 0;
        cursorIndex = -1;
        for (int i = 0; i < LevelData.mapPoints.length; i++) {
            if (LevelData.mapUnlocked[i]) {
                listCount++;
                if (LevelData.mapPoints[i][0] == LevelData.currentMap) {
                    cursorIndex = i;
                }
            }
        }
        slotList = new short[listCount];
        if (cursorIndex == -1) {
            slotList[0] = 0;
        } else {
            slotList[0] = (short) cursorIndex;
        }
        // Fills again from position 1, skipping the point already placed first.
        listCount = 1;
        for (short i = 0; i < LevelData.mapPoints.length; i++) {
            if (LevelData.mapUnlocked[i] && i != slotList[0]) {
                slotList[listCount] = i;
                listCount++;
            }
        }
        cursorIndex = 0;
        // View offset from the row of gameData for the selected map: half of entry 0 plus a
        // quarter of entry 2, minus 320 (and 196 for y). Entries {800, 400, 200, 100} give selX
        // 130 and selY 29.
        selX = -320 + (gameData[LevelData.mapPoints[slotList[0]][0]][0] >> 1)
                + (gameData[LevelData.mapPoints[slotList[0]][0]][2] >> 2);
        selY = -196 + (gameData[LevelData.mapPoints[slotList[0]][0]][1] >> 1)
                + (gameData[LevelData.mapPoints[slotList[0]][0]][3] >> 2);
    }

    /**
     * Moves the cursor without wrapping and recentres the view. Confirming closes the list, stores
     * the chosen point's target position and returns its map id, or -1 if that map is the current
     * one. Every other call returns -1, and code 8192 closes the list.
     */
    public final int updateMapSelect() {
        if (MainCanvas.keyMask != 0) {
            needRedraw = true;
        }
        if (MainCanvas.consumeKey(8)) {
            // The cursor stops at both ends instead of wrapping.
            cursorIndex = --cursorIndex < 0 ? 0 : cursorIndex;
            selX = -320 + (gameData[LevelData.mapPoints[slotList[cursorIndex]][0]][0] >> 1)
                    + (gameData[LevelData.mapPoints[slotList[cursorIndex]][0]][2] >> 2);
            selY = -196 + (gameData[LevelData.mapPoints[slotList[cursorIndex]][0]][1] >> 1)
                    + (gameData[LevelData.mapPoints[slotList[cursorIndex]][0]][3] >> 2);
        } else if (MainCanvas.consumeKey(4)) {
            cursorIndex = ++cursorIndex >= listCount ? listCount - 1 : cursorIndex;
            selX = -320 + (gameData[LevelData.mapPoints[slotList[cursorIndex]][0]][0] >> 1)
                    + (gameData[LevelData.mapPoints[slotList[cursorIndex]][0]][2] >> 2);
            selY = -196 + (gameData[LevelData.mapPoints[slotList[cursorIndex]][0]][1] >> 1)
                    + (gameData[LevelData.mapPoints[slotList[cursorIndex]][0]][3] >> 2);
        } else {
            if (MainCanvas.consumeKey(4112)) {
                Audio.mapOpen = false;
                if (LevelData.mapPoints[slotList[cursorIndex]][0] != LevelData.currentMap) {
                    LevelData.targetX = LevelData.mapPoints[slotList[cursorIndex]][1];
                    LevelData.targetY = LevelData.mapPoints[slotList[cursorIndex]][2];
                    LevelData.targetMap = LevelData.mapPoints[slotList[cursorIndex]][0];
                    return LevelData.mapPoints[slotList[cursorIndex]][0];
                }
                return -1;
            }
            if (MainCanvas.consumeKey(8192)) {
                Audio.mapOpen = false;
            }
        }
        return -1;
    }

    /**
     * The travel list: each listed point's map at its place on the world view, shifted by selX,
     * selY so the one under the cursor sits in the middle, with its name.
     */
    public final void drawMapSelect(Graphics graphics) {
        drawPanel(graphics, 20, 20, 600, 320);
        for (int i = 0; i < listCount; i++) {
            short[] view = gameData[LevelData.mapPoints[slotList[i]][0]];
            // Subtracting the centring offset puts the point under the cursor at (320, 196).
            int x = (view[0] >> 1) + (view[2] >> 2) - selX;
            int y = (view[1] >> 1) + (view[3] >> 2) - selY;
            if (i == cursorIndex) {
                drawCursorBox(graphics, 0, 30, 30, x - 15, y - 15);
            }
            graphics.setColor(16777215);
            graphics.fillRect(x - 5, y - 5, 10, 10);
            DrawUtil.drawText(graphics, LevelData.sceneNames[LevelData.mapPoints[slotList[i]][0] * 2], -1, x, y + 12, 1);
        }
    }

    /**
     * Marks the crawl active and then loads its text and background.
     */
    public final void startStory(byte story, byte background) {
        loadingActive = true;
        loadStory(story, background);
    }

    /**
     * Darkens the screen with 24 px blocks, draws the background centred, and then draws the
     * current block of up to five lines: earlier lines in full and the current line up to
     * textLine. listCount and scrollOffset are overwritten as scratch.
     */
    public final void drawStory(Graphics graphics) {
        int[] pixels = new int[576];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = -16777216;
        }
        // 27 x 16 tiles of 24 px cover the 640 x 360 screen; the last column and row are pulled
        // back inside it, since drawRGB on MicroEmulator does not clip.
        for (int col = 0; col < 27; col++) {
            for (int row = 0; row < 16; row++) {
                graphics.drawRGB(pixels, 0, 24, Math.min(col * 24, 616), Math.min(row * 24, 336), 24, 24, true);
            }
        }
        if (textBackground != null) {
            DrawUtil.drawImage(graphics, textBackground, 0, 320, 180, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (textPages != null) {
            listCount = textPage % 5;
            scrollOffset = textPage / 5 * 5;
            graphics.setColor(0);
            for (int line = 0; line <= listCount; line++) {
                if (line == listCount) {
                    for (int i = 0; i <= textLine; i++) {
                        graphics.setColor(0);
                        // Each glyph is drawn four times 1 px off in the first colour and once on
                        // top in the second, forming an outline. Lines are centred, starting at
                        // 320 - length * 11, and spaced 30 px apart from y 112.
                        DrawUtil.drawGlyph(graphics, textPages[scrollOffset + line][i], -1,
                                320 - textPages[scrollOffset + line].length * 22 / 2 + i * 22, 112 + line * 30 - 1);
                        DrawUtil.drawGlyph(graphics, textPages[scrollOffset + line][i], -1,
                                320 - textPages[scrollOffset + line].length * 22 / 2 + i * 22, 112 + line * 30 + 1);
                        DrawUtil.drawGlyph(graphics, textPages[scrollOffset + line][i], -1,
                                320 - textPages[scrollOffset + line].length * 22 / 2 + i * 22 - 1, 112 + line * 30);
                        DrawUtil.drawGlyph(graphics, textPages[scrollOffset + line][i], -1,
                                320 - textPages[scrollOffset + line].length * 22 / 2 + i * 22 + 1, 112 + line * 30);
                        graphics.setColor(16777215);
                        DrawUtil.drawGlyph(graphics, textPages[scrollOffset + line][i], -1,
                                320 - textPages[scrollOffset + line].length * 22 / 2 + i * 22, 112 + line * 30);
                    }
                } else {
                    for (int i = 0; i < textPages[scrollOffset + line].length; i++) {
                        graphics.setColor(0);
                        DrawUtil.drawGlyph(graphics, textPages[scrollOffset + line][i], -1,
                                320 - textPages[scrollOffset + line].length * 22 / 2 + i * 22, 112 + line * 30 - 1);
                        DrawUtil.drawGlyph(graphics, textPages[scrollOffset + line][i], -1,
                                320 - textPages[scrollOffset + line].length * 22 / 2 + i * 22, 112 + line * 30 + 1);
                        DrawUtil.drawGlyph(graphics, textPages[scrollOffset + line][i], -1,
                                320 - textPages[scrollOffset + line].length * 22 / 2 + i * 22 - 1, 112 + line * 30);
                        DrawUtil.drawGlyph(graphics, textPages[scrollOffset + line][i], -1,
                                320 - textPages[scrollOffset + line].length * 22 / 2 + i * 22 + 1, 112 + line * 30);
                        graphics.setColor(16777215);
                        DrawUtil.drawGlyph(graphics, textPages[scrollOffset + line][i], -1,
                                320 - textPages[scrollOffset + line].length * 22 / 2 + i * 22, 112 + line * 30);
                    }
                }
            }
        }
        graphics.setColor(16777215);
        DrawUtil.drawText(graphics, spriteIds[13][0], -1, 595, 360 - Fonts.lineHeight - 2, 0);
    }

    /**
     * Moves the crawl one step per call and ends it when it is done. With text it ends once
     * textPos reaches textLength - 2 or the last line is finished. Without text it ends when
     * textPos has reached 58 and code 4112 arrives. Code 8192 ends it early.
     */
    public final void updateStory() {
        if (textPos >= textLength - 2) {
            if (textPages != null) {
                endStory();
                return;
            }
            if (MainCanvas.consumeKey(4112)) {
                endStory();
                return;
            }
        } else {
            if (MainCanvas.consumeKey(8192)) {
                endStory();
            } else if (MainCanvas.isKeyHeld(16) && textPages != null) {
                // Holding code 16 reveals a glyph on every call and advances textPos four times as
                // fast. Otherwise a glyph appears when textPos is a multiple of 5, which is every
                // fifth call at speed 1.
                textPos += textSpeed << 2;
                textLine++;
            } else {
                textPos += textSpeed;
                if (textPos % 5 == 0) {
                    textLine++;
                }
            }
            // A finished line moves on to the next one. After every fifth line, and after the
            // last, the calling thread sleeps 1000 ms before continuing.
            if (textPages != null && textLine >= textPages[textPage].length) {
                textLine = 0;
                textPage++;
                if (textPage % 5 == 0 || textPage >= textPages.length) {
                    if (textPage >= textPages.length) {
                        endStory();
                    }
                    // pause between pages of the story text
                    try {
                        Thread.sleep(1000L);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Clears the crawl data and the loadingActive flag. The background is dropped too, so a later
     * loadStory with a negative background shows none.
     */
    private void endStory() {
        loadingActive = false;
        textBackground = null;
        textPages = null;
    }

    /**
     * Opens the shop for a category. resetItemCursor and resetAll put the cursor at the top, and
     * listCount is taken from that category's stock.
     */
    public final void openShop(int map, int shopCategory) {
        mapIndex = map;
        category = shopCategory;
        resetItemCursor();
        listCount = LevelData.shopItems[shopCategory].length;
        resetAll();
        Audio.shopOpen = true;
        subState = 0;
    }

    /**
     * Starts the progress counter from zero.
     */
    public final void openProgress(int map, int shopCategory) {
        mapIndex = map;
        category = shopCategory;
        resetAll();
        Audio.progressOpen = true;
        holdCounter = 0;
        holdIndex = 0;
        for (int i = 0; i < holdCounts.length; i++) {
            holdCounts[i] = 0;
        }
    }

    /**
     * Counts in steps of 21 calls. Three steps fill a counter, which is clamped at 2, and move on
     * to the next one, so all five are done on the 315th call, which returns false. Calls before
     * that return true.
     */
    public final boolean updateProgress() {
        holdCounter++;
        if (holdCounter > 20) {
            holdCounts[holdIndex]++;
            holdCounter = 0;
            if (holdCounts[holdIndex] > 2) {
                holdCounts[holdIndex] = 2;
                holdIndex++;
            }
        }
        if (holdIndex == holdCounts.length) {
            return false;
        }
        return true;
    }

    /**
     * Input for the shop opened by openShop. Same grid and steps as updateItemScreen, but it
     * reads the chosen category and picks the bag action row by item type.
     */
    public final void updateShop() {
        // A close tap ends the shop at any step, and the current step still runs below.
        if (touchedNav && MainCanvas.consumeKey(8192)) {
            Audio.shopOpen = false;
        }
        outer: switch (subState) {
            case 0:
                // Switching to the shop tab resets to row 0 of shopItems, then replaces listCount
                // with this category's count.
                if (MainCanvas.consumeKey(3)) {
                    cursorIndex = cursorIndex == 1 ? 0 : 1;
                    if (cursorIndex == 0) {
                        resetItemCursor();
                        listCount = LevelData.shopItems[category].length;
                        return;
                    }
                    resetItemList();
                    return;
                }
                if (MainCanvas.consumeKey(4)) {
                    if (scrollOffset + 2 < (listCount - 1) / 6) {
                        scrollOffset++;
                        if ((pageRow + scrollOffset) * 6 + pageCol >= listCount) {
                            pageRow--;
                            return;
                        }
                    }
                    break;
                }
                if (MainCanvas.consumeKey(8)) {
                    if (scrollOffset > 0) {
                        scrollOffset--;
                        return;
                    }
                    break;
                }
                if (MainCanvas.consumeKey(16) && (pageRow + scrollOffset) * 6 + pageCol < listCount) {
                    actionMenu = 1 + cursorIndex;
                    if (cursorIndex == 1) {
                        // On the bag tab the row depends on the item. Kinds other than 3 get row
                        // 3. Kind 3 also gets row 3 for type 23 or 25, for type 22 above hero
                        // level 36, and for type 24 at level 36 or below or at 63 and above. Other
                        // kind-3 items get row 2 for types 8 and 21 and row 4 for the rest.
                        slotList = PlayerData.bags[1][(pageRow + scrollOffset) * 6 + pageCol];
                        if (slotList[0] != 3) {
                            actionMenu = 3;
                        } else if (ItemTable.items[slotList[0]][slotList[1]][6] != 23
                                && ItemTable.items[slotList[0]][slotList[1]][6] != 25
                                && (ItemTable.items[slotList[0]][slotList[1]][6] != 22 || PlayerData.heroLevel <= 36)
                                && (ItemTable.items[slotList[0]][slotList[1]][6] != 24
                                        || PlayerData.heroLevel > 36 && PlayerData.heroLevel < 63)) {
                            if (ItemTable.items[slotList[0]][slotList[1]][6] != 8
                                    && ItemTable.items[slotList[0]][slotList[1]][6] != 21) {
                                actionMenu = 4;
                            } else {
                                actionMenu = 2;
                            }
                        } else {
                            actionMenu = 3;
                        }
                    }
                    subState = 2;
                    return;
                }
                break;
            case 1:
                return;
            case 2:
                if (Audio.popupOpen) {
                    if (MainCanvas.consumeKey(16)) {
                        Audio.popupOpen = false;
                        return;
                    }
                    break;
                }
                if (MainCanvas.consumeKey(16)) {
                    switch (actionTable[actionMenu][menuIndex]) {
                        case 0:
                            subState = 6;
                            break;
                        case 2:
                            slotList = PlayerData.bags[1][(pageRow + scrollOffset) * 6 + pageCol];
                            quantity = slotList[2];
                            totalPrice = ItemTable.items[slotList[0]][slotList[1]][2] * quantity;
                            subState = 4;
                            break outer;
                        case 7:
                            quantity = 1;
                            totalPrice = ItemTable.items[LevelData.shopItems[category][(pageRow + scrollOffset) * 6
                                    + pageCol][0]][LevelData.shopItems[category][(pageRow + scrollOffset) * 6 + pageCol][1]][2]
                                    * 15 / 10;
                            subState = 3;
                            break outer;
                        case 11:
                            menuIndex = 0;
                            subState = 0;
                            break outer;
                        case 16:
                            // slotList still holds the bag record taken when the popup opened.
                            if (ItemTable.items[slotList[0]][slotList[1]][6] == 8
                                    && PlayerData.hero.hp >= PlayerData.hero.getStat((byte) 3)) {
                                MessageBox.getInstance().startText(5, "\u751f\u547d\u503c\u5df2\u6ee1\uff01".toCharArray());
                                break outer;
                            }
                            if (ItemTable.items[slotList[0]][slotList[1]][6] == 20
                                    && PlayerData.hero.stats[13][0] > 0) {
                                MessageBox.getInstance().startText(5, "\u51b7\u5374\u4e2d\uff01".toCharArray());
                                break outer;
                            }
                            if (!PlayerData.getInstance().useItem(slotList[0], slotList[1])) {
                                // Here the failure message switches at hero level 63.
                                if (PlayerData.heroLevel >= 63) {
                                    MessageBox.getInstance().startText(5, "\u7b49\u7ea7\u5df2\u6ee1\uff01".toCharArray());
                                    return;
                                }
                                MessageBox.getInstance().startText(5,
                                        "\u6b64\u65f6\u4e0d\u80fd\u4f7f\u7528\uff01".toCharArray());
                                return;
                            }
                            // Recount and cursor pull-back after use, the same steps as
                            // updateItemScreen.
                            listCount = 0;
                            for (int i = PlayerData.bags[1].length - 1; i >= 0; i--) {
                                if (PlayerData.bags[1][i][2] != 0) {
                                    listCount = i + 1;
                                    break;
                                }
                            }
                            if (listCount <= 0) {
                                menuIndex = 0;
                                subState = 0;
                            } else if ((pageRow + scrollOffset) * 6 + pageCol >= listCount) {
                                pageCol--;
                                if (pageCol < 0) {
                                    if (scrollOffset > 0) {
                                        scrollOffset--;
                                    } else {
                                        pageRow--;
                                    }
                                    pageCol = 5;
                                }
                            }
                            MessageBox.getInstance().startText(5, "\u7269\u54c1\u4f7f\u7528\u6210\u529f\uff01".toCharArray());
                            if (cursorIndex == 1) {
                                recountItems();
                                break outer;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 3:
                if (Audio.popupOpen) {
                    if (MainCanvas.consumeKey(12304)) {
                        Audio.popupOpen = false;
                        switch (confirmState) {
                            case 1:
                                subState = 2;
                                DialogManager.getInstance().show(DialogManager.payDialog, 2);
                                Audio.dialogActive = true;
                                confirmState = 0;
                                subState = 5;
                                break outer;
                            case 2:
                                menuIndex = 0;
                                subState = 0;
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    break;
                }
                if (MainCanvas.consumeKey(2)) {
                    quantity = --quantity < 1 ? 100 : quantity;
                    totalPrice = quantity * ItemTable.items[LevelData.shopItems[category][(scrollOffset + pageRow) * 6
                            + pageCol][0]][LevelData.shopItems[category][(scrollOffset + pageRow) * 6 + pageCol][1]][2]
                            * 15 / 10;
                    return;
                }
                if (MainCanvas.consumeKey(1)) {
                    quantity = ++quantity > 100 ? 1 : quantity;
                    totalPrice = quantity * ItemTable.items[LevelData.shopItems[category][(scrollOffset + pageRow) * 6
                            + pageCol][0]][LevelData.shopItems[category][(scrollOffset + pageRow) * 6 + pageCol][1]][2]
                            * 15 / 10;
                    return;
                }
                if (MainCanvas.consumeKey(4112)) {
                    if (PlayerData.money < totalPrice) {
                        MessageBox.getInstance().startText(5, "\u91d1\u94b1\u4e0d\u8db3\uff01".toCharArray());
                        confirmState = 1;
                        return;
                    }
                    MessageBox.getInstance().startText(5, "\u8d2d\u4e70\u6210\u529f\uff01".toCharArray());
                    PlayerData.getInstance();
                    PlayerData.addMoney(-totalPrice);
                    PlayerData.getInstance().addItem(ItemTable.buildRecord(
                            LevelData.shopItems[category][(scrollOffset + pageRow) * 6 + pageCol][0],
                            LevelData.shopItems[category][(scrollOffset + pageRow) * 6 + pageCol][1], quantity));
                    confirmState = 2;
                    return;
                }
                if (MainCanvas.consumeKey(8192)) {
                    subState = 2;
                    return;
                }
                break;
            case 4:
                if (Audio.popupOpen) {
                    if (MainCanvas.consumeKey(12304)) {
                        Audio.popupOpen = false;
                        if (listCount <= 0) {
                            menuIndex = 0;
                            subState = 0;
                            return;
                        }
                        menuIndex = 0;
                        subState = 0;
                        return;
                    }
                    break;
                }
                if (MainCanvas.consumeKey(2)) {
                    quantity = --quantity < 1 ? slotList[2] : quantity;
                    totalPrice = ItemTable.items[slotList[0]][slotList[1]][2] * quantity;
                    return;
                }
                if (MainCanvas.consumeKey(1)) {
                    quantity = ++quantity > slotList[2] ? 1 : quantity;
                    totalPrice = ItemTable.items[slotList[0]][slotList[1]][2] * quantity;
                    return;
                }
                if (MainCanvas.consumeKey(4112)) {
                    PlayerData.getInstance();
                    PlayerData.addMoney(totalPrice);
                    PlayerData.getInstance().removeItem(slotList[0], slotList[1], quantity);
                    listCount = 0;
                    for (int i = PlayerData.bags[1].length - 1; i >= 0; i--) {
                        if (PlayerData.bags[1][i][2] != 0) {
                            listCount = i + 1;
                            break;
                        }
                    }
                    if (listCount > 0 && (pageRow + scrollOffset) * 6 + pageCol >= listCount) {
                        pageCol--;
                        if (pageCol < 0) {
                            if (scrollOffset > 0) {
                                scrollOffset--;
                            } else {
                                pageRow--;
                            }
                            pageCol = 5;
                        }
                    }
                    if (cursorIndex == 1) {
                        recountItems();
                    }
                    MessageBox.getInstance().startText(5, "\u51fa\u552e\u6210\u529f\uff01".toCharArray());
                    return;
                }
                if (MainCanvas.consumeKey(8192)) {
                    menuIndex = 0;
                    subState = 2;
                    return;
                }
                break;
            case 5:
                if (!DialogManager.getInstance().isActive()) {
                    Audio.dialogActive = false;
                    subState = 3;
                }
                break;
            default:
                break;
        }
    }

    /**
     * full adds the frame lines, the checker panel and the tab labels. The grid, the selection
     * details, the cursor box, and the popup or quantity panel for the current subState are drawn
     * on every call.
     */
    public final void drawShop(Graphics graphics, boolean full) {
        if (full) {
            DrawUtil.setClipping(true);
            DrawUtil.clip(116, 0, 640, 360);
            graphics.setColor(2883585);
            graphics.fillRect(635, 175, 5, 185);
            graphics.fillRect(116, 0, 5, 185);
            graphics.fillRect(335, 355, 305, 5);
            graphics.fillRect(116, 0, 305, 5);
            DrawUtil.setClipping(false);
            drawCheckerPanel(graphics, 217, 228, 336, 120);
            graphics.setColor(1703945);
            graphics.drawLine(177, 5, 177, 355);
            graphics.setColor(6494757);
            graphics.drawLine(176, 5, 176, 355);
            graphics.setColor(1507851);
            graphics.fillRect(587, 42, 24, 230);
            graphics.setColor(6691366);
            graphics.drawLine(588, 42, 588, 272);
            graphics.drawLine(609, 42, 609, 272);
        }
        if (full) {
            for (int i = 0; i < spriteIds[6][0].length; i++) {
                DrawUtil.drawGlyph(graphics, spriteIds[6][0][i], 5, 144, 37 + i * 47);
            }
            for (int i = 0; i < spriteIds[6][1].length; i++) {
                DrawUtil.drawGlyph(graphics, spriteIds[6][1][i], 5, 144, 166 + i * 47);
            }
        }
        // Same visible range as drawItemScreen: three rows from scrollOffset, cut at listCount.
        int end = listCount;
        if ((scrollOffset + 3) * 6 < listCount) {
            end = (scrollOffset + 3) * 6;
        }
        if (cursorIndex == 0) {
            for (int i = scrollOffset * 6; i < end; i++) {
                drawTile(graphics, LevelData.shopItems[category][i][0], LevelData.shopItems[category][i][1],
                        256 + i % 6 * 62, 80 + (i / 6 - scrollOffset) * 62);
            }
            selX = LevelData.shopItems[category][(pageRow + scrollOffset) * 6 + pageCol][0];
            selY = LevelData.shopItems[category][(pageRow + scrollOffset) * 6 + pageCol][1];
        } else {
            for (int i = scrollOffset * 6; i < end; i++) {
                drawItemCell(graphics, PlayerData.bags[1][i][0], PlayerData.bags[1][i][1], PlayerData.bags[1][i][2],
                        256 + i % 6 * 62, 80 + (i / 6 - scrollOffset) * 62);
            }
            short[] entry = PlayerData.bags[1][(pageRow + scrollOffset) * 6 + pageCol];
            selX = entry[0];
            selY = entry[1];
        }
        if (listCount > 0) {
            drawItemName(graphics, selX, selY, 228, 243, 0);
            DrawUtil.drawText(graphics, spriteIds[8][8], 3, 378, 243, 0);
            DrawUtil.drawNumber(graphics, ItemTable.items[selX][selY][2] * 15 / (cursorIndex == 0 ? 10 : 15), 420, 243,
                    7, 0);
            drawItemDesc(graphics, selX, selY, 228, 265, 14);
        }
        // The cursor box moves in 62 px steps from (203, 25).
        drawCursorBox(graphics, 2, 57, 57, 203 + pageCol * 62, 25 + pageRow * 62);
        frameCounter++;
        if (frameCounter > 5) {
            frameCounter = 0;
        }
        switch (subState) {
            case 2:
                // The popup is centred on y 180. With two rows the top is at 104 and the height
                // 116, and the labels sit at y 135 and 191.
                drawPanel(graphics, 280, 180 - actionTable[actionMenu].length * 56 / 2 - 20, 80,
                        actionTable[actionMenu].length * 56 + 4);
                for (int i = 0; i < actionTable[actionMenu].length; i++) {
                    DrawUtil.drawText(graphics, spriteIds[8][actionTable[actionMenu][i]], 3, 320,
                            180 - actionTable[actionMenu].length * 56 / 2 + 11 + i * 56, 2);
                }
                break;
            case 3:
                drawPanel(graphics, 220, 60, 200, 240);
                drawFramedBox(graphics, 225, 60, 190, 235);
                DrawUtil.drawText(graphics, spriteIds[8][7], 3, 320, 92, 3);
                DrawUtil.drawText(graphics, spriteIds[8][3], 0, 275, 150, 3);
                DrawUtil.drawText(graphics, spriteIds[8][4], 0, 275, 210, 3);
                DrawUtil.drawNumber(graphics, quantity, 350, 140, 4, 3);
                DrawUtil.drawNumber(graphics, totalPrice, 350, 200, 4, 3);
                // Arrows are hidden at the quantity limits: 1 and 100 when buying.
                if (quantity > 1) {
                    DrawUtil.drawArrow(graphics, 322 + (frameCounter % 5 == 0 ? 2 : 0), 133, 5, 0);
                }
                if (quantity < 100) {
                    DrawUtil.drawArrow(graphics, 377 - (frameCounter % 5 == 0 ? 2 : 0), 133, 5, 1);
                }
                break;
            case 4:
                drawPanel(graphics, 220, 60, 200, 240);
                drawFramedBox(graphics, 225, 60, 190, 235);
                DrawUtil.drawText(graphics, spriteIds[8][2], 3, 320, 92, 3);
                DrawUtil.drawText(graphics, spriteIds[8][3], 0, 275, 150, 3);
                DrawUtil.drawText(graphics, spriteIds[8][4], 0, 275, 210, 3);
                DrawUtil.drawNumber(graphics, quantity, 350, 140, 4, 3);
                DrawUtil.drawNumber(graphics, totalPrice, 350, 200, 4, 3);
                if (quantity > 1) {
                    DrawUtil.drawArrow(graphics, 322 + (frameCounter % 5 == 0 ? 2 : 0), 133, 5, 0);
                }
                // When selling, the upper limit is the stack size in slotList[2].
                if (quantity < slotList[2]) {
                    DrawUtil.drawArrow(graphics, 377 - (frameCounter % 5 == 0 ? 2 : 0), 133, 5, 1);
                }
                break;
            default:
                break;
        }
        MainCanvas.getInstance();
        MainCanvas.drawMuteIcon(graphics, true);
    }

    /**
     * Maps a tap to the code updateShop tests, moving the grid cursor along the way, and returns 0
     * when nothing was hit. The close corner sets touchedNav, and any other tap clears it.
     */
    public final int shopTouch(int x, int y) {
        if (MainCanvas.isPointInRect(x, y, 580, 300, 60, 60)) {
            touchedNav = true;
            return 8192;
        }
        touchedNav = false;
        switch (subState) {
            case 0:
                // The tab areas respond only when the other tab is current: the top area returns 2
                // from the bag and the bottom area returns 1 from the shop.
                if (MainCanvas.isPointInRect(x, y, 124, 12, 61, 122)) {
                    if (cursorIndex == 1) {
                        return 2;
                    }
                    break;
                }
                if (MainCanvas.isPointInRect(x, y, 124, 137, 61, 122)) {
                    if (cursorIndex == 0) {
                        return 1;
                    }
                    break;
                }
                if (MainCanvas.isPointInRect(x, y, 200, 22, 372, 186)) {
                    // Cells are 62 px from (200, 22), so x 330, y 100 is row 1, column 2. A second
                    // tap on the selected cell returns 16 to open the popup; a first tap moves the
                    // cursor and returns 512.
                    int row = (y - 22) / 62;
                    int col = (x - 200) / 62;
                    if (listCount > (scrollOffset + row) * 6 + col) {
                        if (row == pageRow && col == pageCol) {
                            return 16;
                        }
                        pageRow = row;
                        pageCol = col;
                        return 512;
                    }
                    break;
                }
                if (MainCanvas.isPointInRect(x, y, 577, 17, 50, 141)) {
                    return 8;
                }
                if (MainCanvas.isPointInRect(x, y, 577, 158, 50, 141)) {
                    return 4;
                }
                break;
            case 2:
                if (MainCanvas.isPointInRect(x, y, 280, 180 - actionTable[actionMenu].length * 56 / 2 - 20, 80,
                        actionTable[actionMenu].length * 56 + 4)) {
                    // Finds the row under the tap at 54 px per row from the popup top, capped at
                    // the last row. With two rows, y 170 gives (170 - 104) / 54 = 1.
                    menuIndex = (y - (180 - actionTable[actionMenu].length * 56 / 2 - 20)) / 54;
                    if (menuIndex >= actionTable[actionMenu].length) {
                        menuIndex = actionTable[actionMenu].length - 1;
                    }
                    return 16;
                }
                break;
            case 3:
            case 4:
                if (MainCanvas.isPointInRect(x, y, 357, 111, 50, 50)) {
                    return 1;
                }
                if (MainCanvas.isPointInRect(x, y, 295, 111, 50, 50)) {
                    return 2;
                }
                if (MainCanvas.isPointInRect(x, y, 221, 237, 60, 60)) {
                    return 16;
                }
                if (MainCanvas.isPointInRect(x, y, 358, 237, 60, 60)) {
                    return 8192;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Turns a tap on a menu page into the code that page's update method tests, setting the cursor
     * it refers to first, and returns 0 when nothing was hit. The left column and the close corner
     * are checked first. While a popup is open, any other tap returns 16.
     */
    public final int menuTouch(int x, int y) {
        if (MainCanvas.isPointInRect(x, y, 0, 5, 110, 350)) {
            // Ignored during the system dialog (screen 5, subState 6). Otherwise it resets the
            // per-page flags and picks the tab from 70 px bands, so y 150 gives selectedSlot 2.
            if (screen != 5 || subState != 6) {
                sideIndex = 0;
                sideDir = 1;
                skillMode = 0;
                journalTab = 0;
                equipSlot = 0;
                menuChoice = 0;
                selectedSlot = (y - 5) / 70;
                touchedNav = true;
                return 16;
            }
        } else if (MainCanvas.isPointInRect(x, y, 580, 320, 60, 60)) {
            if (screen != 5 || subState != 6) {
                touchedNav = true;
                return 8192;
            }
        } else if (Audio.popupOpen && MainCanvas.isPointInRect(x, y, 0, 0, 640, 360)) {
            return 16;
        }
        touchedNav = false;
        switch (screen) {
            case 0:
            case 1:
                switch (subState) {
                    case 0:
                        if (MainCanvas.isPointInRect(x, y, 540, 240, 50, 55)) {
                            return 16;
                        }
                        break;
                    case 1:
                        if (MainCanvas.isPointInRect(x, y, 192, 246, 55, 55)) {
                            return 16;
                        }
                        if (MainCanvas.isPointInRect(x, y, 391, 246, 55, 55)) {
                            return 8192;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (subTab) {
                    case 0:
                        switch (subState) {
                            case 0:
                                if (MainCanvas.isPointInRect(x, y, 150, 55, 35, 145)) {
                                    sideDir = 1;
                                    focusSide = 0;
                                    if (sideIndex == 1) {
                                        return 2;
                                    }
                                    break;
                                }
                                if (MainCanvas.isPointInRect(x, y, 150, 200, 35, 145)) {
                                    sideDir = -1;
                                    focusSide = 1;
                                    if (sideIndex == 0) {
                                        return 1;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        if (focusSide == 0) {
                            switch (subState) {
                                case 0:
                                    // Code 4 reaches the branch in updateSkillScreen that moves
                                    // the cursor forward with wrap. Each icon therefore stores the
                                    // position one before its own, and the icons end at 0 to 3 in
                                    // reading order: the top-left stores 3, which becomes 0.
                                    if (MainCanvas.isPointInRect(x, y, 285, 35, 50, 50)) {
                                        cursorIndex = 3;
                                        return 4;
                                    }
                                    if (MainCanvas.isPointInRect(x, y, 450, 35, 50, 50)) {
                                        cursorIndex = 0;
                                        return 4;
                                    }
                                    if (MainCanvas.isPointInRect(x, y, 285, 125, 50, 50)) {
                                        cursorIndex = 1;
                                        return 4;
                                    }
                                    if (MainCanvas.isPointInRect(x, y, 450, 125, 50, 50)) {
                                        cursorIndex = 2;
                                        return 4;
                                    }
                                    // The name areas select a skill directly and return 16.
                                    if (MainCanvas.isPointInRect(x, y, 395, 70, 50, 50)) {
                                        cursorIndex = 0;
                                        return 16;
                                    }
                                    if (MainCanvas.isPointInRect(x, y, 555, 70, 50, 50)) {
                                        cursorIndex = 1;
                                        return 16;
                                    }
                                    if (MainCanvas.isPointInRect(x, y, 395, 170, 50, 50)) {
                                        cursorIndex = 2;
                                        return 16;
                                    }
                                    if (MainCanvas.isPointInRect(x, y, 555, 170, 50, 50)) {
                                        cursorIndex = 3;
                                        return 16;
                                    }
                                    break;
                                case 4:
                                    // The two buttons of the cost panel.
                                    if (MainCanvas.isPointInRect(x, y, 260, 125, 50, 20)) {
                                        return 4096;
                                    }
                                    if (MainCanvas.isPointInRect(x, y, 260, 160, 50, 20)) {
                                        return 8192;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        if (focusSide == 1) {
                            // The style toggles set a choice and, like the skill icons, store the
                            // position one before the one that ends up selected.
                            if (MainCanvas.isPointInRect(x, y, 245, 120, 30, 50) || MainCanvas.isPointInRect(x, y, 280, 140, 10, 35)) {
                                cursorIndex = 3;
                                subChoiceA = 0;
                                return 4;
                            }
                            if (MainCanvas.isPointInRect(x, y, 280, 90, 50, 30) || MainCanvas.isPointInRect(x, y, 280, 90, 35, 10)) {
                                cursorIndex = 0;
                                subChoiceA = 1;
                                return 4;
                            }
                            if (MainCanvas.isPointInRect(x, y, 585, 140, 30, 35) || MainCanvas.isPointInRect(x, y, 585, 125, 30, 15)
                                    || MainCanvas.isPointInRect(x, y, 570, 140, 10, 35)) {
                                cursorIndex = 1;
                                subChoiceB = 0;
                                return 4;
                            }
                            if (MainCanvas.isPointInRect(x, y, 535, 90, 45, 35) || MainCanvas.isPointInRect(x, y, 535, 125, 30, 15)) {
                                cursorIndex = 2;
                                subChoiceB = 1;
                                return 4;
                            }
                            if (MainCanvas.isPointInRect(x, y, 335, 100, 50, 50)) {
                                // Style choice 0 needs state 1 or more at main entry 198, and
                                // choice 1 needs 3 or more. A closed choice shows the message
                                // and returns 0 with subChoiceC unchanged, so key 1 cannot open it.
                                if (LevelData.mainStates[198] >= 1) {
                                    subTab = 2;
                                } else {
                                    MessageBox.getInstance().startText(5,
                                            "\u8be5\u7ec4\u6280\u80fd\u672a\u5f00\u542f!!".toCharArray());
                                    return 0;
                                }
                                subChoiceC = 0;
                                return 32;
                            }
                            if (MainCanvas.isPointInRect(x, y, 480, 100, 50, 50)) {
                                if (LevelData.mainStates[198] >= 3) {
                                    subTab = 2;
                                } else {
                                    MessageBox.getInstance().startText(5,
                                            "\u8be5\u7ec4\u6280\u80fd\u672a\u5f00\u542f!!".toCharArray());
                                    return 0;
                                }
                                subChoiceC = 1;
                                return 32;
                            }
                        }
                        break;
                    case 2:
                        if (MainCanvas.isPointInRect(x, y, 300, 210, 65, 35)) {
                            return 4096;
                        }
                        if (MainCanvas.isPointInRect(x, y, 430, 210, 65, 35)) {
                            return 8192;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (subState) {
                    case 0:
                        if (MainCanvas.isPointInRect(x, y, 150, 55, 35, 145)) {
                            if (cursorIndex == 1) {
                                return 2;
                            }
                            break;
                        }
                        if (MainCanvas.isPointInRect(x, y, 150, 200, 35, 145)) {
                            if (cursorIndex == 0) {
                                return 1;
                            }
                            break;
                        }
                        if (MainCanvas.isPointInRect(x, y, 250, 25, 355, 175)) {
                            // Item cells here are 60 px from (250, 25), so x 380, y 100 is row 1,
                            // column 2.
                            int row = (y - 25) / 60;
                            int col = (x - 250) / 60;
                            if (listCount > (scrollOffset + row) * 6 + col) {
                                if (row == pageRow && col == pageCol) {
                                    // These coordinates anchor the popup drawn in drawItemScreen
                                    // and the hit test in case 2 below.
                                    touchX = x;
                                    touchY = y;
                                    return 16;
                                }
                                pageRow = row;
                                pageCol = col;
                                return 512;
                            }
                        }
                        break;
                    case 2:
                        if (MainCanvas.isPointInRect(x, y, touchX - 60, touchY - 20, 80,
                                actionTable[actionMenu].length * 56 + 4)) {
                            // Finds the row under the tap from touchY - 10 at 54 px per row,
                            // capped at the last action. touchY 100 with y 160 gives 1.
                            menuIndex = (y - (touchY - 10)) / 54;
                            if (menuIndex >= actionTable[actionMenu].length) {
                                menuIndex = actionTable[actionMenu].length - 1;
                            }
                            return 16;
                        }
                        break;
                    case 3:
                    case 4:
                        if (MainCanvas.isPointInRect(x, y, 357, 111, 50, 50)) {
                            return 1;
                        }
                        if (MainCanvas.isPointInRect(x, y, 295, 111, 50, 50)) {
                            return 2;
                        }
                        if (MainCanvas.isPointInRect(x, y, 221, 237, 60, 60)) {
                            return 16;
                        }
                        if (MainCanvas.isPointInRect(x, y, 358, 237, 60, 60)) {
                            return 8192;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                // Tab taps set journalTab and return 32, which updateJournalScreen uses to rebuild the
                // list.
                if (MainCanvas.isPointInRect(x, y, 130, 80, 110, 40)) {
                    journalTab = 0;
                    return 32;
                }
                if (MainCanvas.isPointInRect(x, y, 130, 155, 110, 40)) {
                    journalTab = 1;
                    return 32;
                }
                if (MainCanvas.isPointInRect(x, y, 130, 230, 110, 40)) {
                    journalTab = 2;
                    return 32;
                }
                if (MainCanvas.isPointInRect(x, y, 310, 45, 270, 120)) {
                    pageRow = 1;
                    // Picks the journal column from 55 px bands. pageRow 1 makes drawJournalScreen
                    // follow cursorIndex.
                    cursorIndex = (x - 310) / 55;
                    return 512;
                }
                if (MainCanvas.isPointInRect(x, y, 270, 90, 30, 30)) {
                    pageRow = 1;
                    return 8;
                }
                if (MainCanvas.isPointInRect(x, y, 585, 90, 30, 30)) {
                    pageRow = 1;
                    return 4;
                }
                break;
            case 5:
                switch (subState) {
                    case 0:
                        // Each row sets cursorIndex for updateSystemScreen and menuChoice (one higher)
                        // for the button highlight in drawSystemScreen.
                        if (MainCanvas.isPointInRect(x, y, 300, 40, 160, 45)) {
                            cursorIndex = 0;
                            menuChoice = 1;
                            return 16;
                        }
                        if (MainCanvas.isPointInRect(x, y, 300, 95, 160, 45)) {
                            cursorIndex = 1;
                            menuChoice = 2;
                            return 16;
                        }
                        if (MainCanvas.isPointInRect(x, y, 300, 155, 160, 45)) {
                            cursorIndex = 2;
                            menuChoice = 3;
                            return 16;
                        }
                        if (MainCanvas.isPointInRect(x, y, 300, 215, 160, 45)) {
                            cursorIndex = 3;
                            menuChoice = 4;
                            return 16;
                        }
                        if (MainCanvas.isPointInRect(x, y, 300, 275, 160, 45)) {
                            cursorIndex = 4;
                            menuChoice = 5;
                            return 16;
                        }
                        break;
                    case 1:
                        // Tapping a slot row puts pageRow on that slot.
                        if (MainCanvas.isPointInRect(x, y, 230, 131, 185, 80)) {
                            pageRow = 0;
                            return 16;
                        }
                        if (MainCanvas.isPointInRect(x, y, 230, 195, 185, 80)) {
                            pageRow = 1;
                            return 16;
                        }
                        if (MainCanvas.isPointInRect(x, y, 200, 290, 35, 45)) {
                            return 4096;
                        }
                        if (MainCanvas.isPointInRect(x, y, 400, 295, 35, 45)) {
                            return 8192;
                        }
                        break;
                    case 2:
                    case 5:
                        if (MainCanvas.isPointInRect(x, y, 244, 131, 154, 67)) {
                            pageRow = 0;
                            return 16;
                        }
                        if (MainCanvas.isPointInRect(x, y, 244, 198, 154, 67)) {
                            pageRow = 1;
                            return 16;
                        }
                        break;
                    case 3:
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
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return 0;
    }
}
