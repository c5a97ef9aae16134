/*
 * Plays a scripted sequence of speech bubbles over chosen entities. start picks the speakers and
 * the timing. update counts frames down, steps through LevelData.sequences[subType] and rotates
 * the current speaker. paint draws each visible entry as a row of 22-pixel tiles inside a frame,
 * with its text. An entry that is a single code from 200 to 207 makes the next 2 to 9 entries show
 * together, and 208 gives a one-frame step. finished is set when the sequence wraps to entry 0,
 * and both paint and update skip their work while it is set.
 */
import javax.microedition.lcdui.Graphics;

public final class BubbleText extends Entity {
    /**
     * Speakers found by findBubble from the (type, subType) pairs passed to start. An entry is
     * null where no entity matches.
     */
    public Entity[] bubbles;
    public int colorIndex;
    /**
     * -1 means each entry lasts 8 frames per glyph. Any other value is used as the frame count for
     * every step.
     */
    private int fixedDelay = -1;
    private int frameCountdown;
    /**
     * Index of the newest visible entry in sequences[subType].
     */
    private int sequencePos;
    /**
     * Speaker of the oldest visible entry; it wraps around bubbles.length.
     */
    private int startIndex;
    /**
     * Entries shown at once: 1 normally, 2 to 9 after a marker code.
     */
    private int visibleCount = 1;

    public BubbleText() {
        this.frameCountdown = 20;
        // Loaded into a shared static field only once, and reused by every instance.
        if (GameScreen.frameImage == null) {
            GameScreen.frameImage = ResourceLoader.loadImage("/u/bf");
        }
    }

    private void initBubbles(int[] data) {
        this.finished = false;
        this.startIndex = 0;
        this.sequencePos = 0;
        this.visibleCount = 1;
        // An odd trailing value is dropped, so a data array of length 5 gives 2 bubbles.
        this.bubbles = new Entity[(data.length >> 1)];
        for (int i = 0; i < this.bubbles.length; i++) {
            this.bubbles[i] = findBubble(data[i << 1], data[(i << 1) + 1]);
        }
    }

    public final void start(int delay, int colorIndex, int[] data) {
        // subType must already be set here. With -1, the first step lasts entry 0's glyph count
        // times 8, so 5 glyphs give 40 frames. This call creates bubbles, which update and paint
        // index, so it must come before them.
        if (delay != -1) {
            this.fixedDelay = delay;
            this.frameCountdown = delay;
        } else {
            this.fixedDelay = -1;
            this.frameCountdown = LevelData.sequences[this.subType][0].length * 8;
        }
        this.colorIndex = colorIndex;
        initBubbles(data);
    }

    private static Entity findBubble(int type, int subType) {
        // Scans Audio.entities in array order rather than through indices, and returns the first
        // entity whose type and subType both match.
        for (int i = 0; i < Audio.entities.length; i++) {
            if (Audio.entities[i].type == type && Audio.entities[i].subType == subType) {
                return Audio.entities[i];
            }
        }
        return null;
    }

    public final void stop() {
    }

    public final void onLoaded(byte[] data) {
        this.finished = true;
    }

    public final void paint(Graphics g) {
        if (!this.finished) {
            int   idx;
            int   len;
            // One 22 by 22 tile of a single ARGB value, drawn with alpha processing and rebuilt on
            // each paint.
            int[] frame = new int[484];
            for (idx = 0; idx < frame.length; idx++) {
                frame[idx] = 1879120687;
            }
            // Values other than 0, 1 and 2 leave the current colour in place.
            switch (this.colorIndex) {
                case 0:
                    g.setColor(16646015);
                    break;
                case 1:
                    g.setColor(0);
                    break;
                case 2:
                    g.setColor(16777215);
                    break;
            }
            idx = 0;
            while (idx < this.visibleCount) {
                int startX;
                // Slot idx shows entry sequencePos - (visibleCount - idx - 1), so slot 0 is the
                // oldest. Example: 3 visible at position 7 shows entries 5, 6 and 7. Entries whose
                // first glyph equals GameScreen.spriteIds[11][1][0] are not drawn.
                if (LevelData.sequences[this.subType][this.sequencePos - ((this.visibleCount - idx) - 1)][0] != GameScreen.spriteIds[11][1][0]) {
                    int localIdx;
                    // Wraps once. Example: with 3 bubbles, startIndex 2 and idx 1, the speaker is
                    // bubble 0.
                    if (this.startIndex + idx >= this.bubbles.length) {
                        localIdx = (this.startIndex + idx) - this.bubbles.length;
                    } else {
                        localIdx = this.startIndex + idx;
                    }
                    len = LevelData.sequences[this.subType][this.sequencePos - ((this.visibleCount - idx) - 1)].length;
                    // Entries of more than 8 glyphs get two rows of 8 tiles of 22 pixels, 176 by
                    // 44. The frame adds its 3-pixel edge, making 179. Tiles are kept inside the
                    // 640 x 360 screen, since drawRGB on MicroEmulator does not clip.
                    if (len > 8) {
                        for (startX = 0; startX < 8; startX++) {
                            for (int r = 0; r < 2; r++) {
                                g.drawRGB(frame, 0, 22, Math.max(0, Math.min(((this.bubbles[localIdx].x - Audio.cameraX) - 44) + (startX * 22), 618)), Math.max(0, Math.min(((this.bubbles[localIdx].y - Audio.cameraY) - 55) - 44 + (22 * r), 338)), 22, 22, true);
                            }
                        }
                        // The frame begins 3 pixels left of the tiles and spans both rows.
                        drawFrame(g, ((this.bubbles[localIdx].x - Audio.cameraX) - 44) - 3, ((this.bubbles[localIdx].y - Audio.cameraY) - 55) - 44, 179, 44);
                    } else {
                        for (startX = 0; startX < len; startX++) {
                            // Centres the tiles on the speaker, except that entries of 5 or more
                            // glyphs shift 44 pixels right. Example: 3 glyphs start at x - 33, and
                            // 6 glyphs start at x - 22.
                            int localX = ((this.bubbles[localIdx].x - Audio.cameraX) - (len >= 5 ? ((len * 22) / 2) - 44 : (len * 22) / 2)) + (startX * 22);
                            int localY = ((this.bubbles[localIdx].y - Audio.cameraY) - 55) - 22;
                            g.drawRGB(frame, 0, 22, Math.max(0, Math.min(localX, 618)), Math.max(0, Math.min(localY, 338)), 22, 22, true);
                        }
                        drawFrame(g, ((this.bubbles[localIdx].x - Audio.cameraX) - (len >= 5 ? ((len * 22) / 2) - 44 : (len * 22) / 2)) - 3, ((this.bubbles[localIdx].y - Audio.cameraY) - 55) - 22, (len * 22) + 3, 22);
                    }
                    if (len > 8) {
                        // The first 8 glyphs go on the upper row, 22 above the rest. Both rows are
                        // anchored at speaker x + 44.
                        short[] ids = new short[8];
                        for (startX = 0; startX < 8; startX++) {
                            ids[startX] = LevelData.sequences[this.subType][this.sequencePos - ((this.visibleCount - idx) - 1)][startX];
                        }
                        DrawUtil.drawText(g, ids, -1, ((this.bubbles[localIdx].x - Audio.cameraX) + 44), ((this.bubbles[localIdx].y - Audio.cameraY) - 55) - 22, 3);
                        ids = new short[(LevelData.sequences[this.subType][this.sequencePos - ((this.visibleCount - idx) - 1)].length - 8)];
                        for (startX = 0; startX < LevelData.sequences[this.subType][this.sequencePos - ((this.visibleCount - idx) - 1)].length - 8; startX++) {
                            ids[startX] = LevelData.sequences[this.subType][this.sequencePos - ((this.visibleCount - idx) - 1)][(startX + 8)];
                        }
                        int localX = (this.bubbles[localIdx].x - Audio.cameraX) + 44;
                        int localY = (this.bubbles[localIdx].y - Audio.cameraY) - 55;
                        DrawUtil.drawText(g, ids, -1, localX, localY, 3);
                    } else {
                        // Uses the same 44-pixel shift as the tiles for entries of 5 or more
                        // glyphs.
                        int localX = (this.bubbles[localIdx].x - Audio.cameraX) + (len >= 5 ? 44 : 0);
                        int localY = (this.bubbles[localIdx].y - Audio.cameraY) - 55;
                        DrawUtil.drawText(g, LevelData.sequences[this.subType][this.sequencePos - ((this.visibleCount - idx) - 1)], -1, localX, localY, 3);
                    }
                }
                idx++;
            }
        }
    }

    /**
     * The sides and edges repeat a 3 by 12 region every 12 pixels, and one more copy is placed
     * flush with the far end to cover any remainder. Example: h 22 gives one copy at y and one at
     * y + 10. The corners use 4 by 4 regions at (4,9) with four different transforms.
     */
    private static void drawFrame(Graphics g, int x, int y, int w, int h) {
        int i;
        for (i = 0; i < h / 12; i++) {
            DrawUtil.drawRegion(g, GameScreen.frameImage, 0, 0, 3, 12, 0, x, y + (i * 12));
            DrawUtil.drawRegion(g, GameScreen.frameImage, 0, 0, 3, 12, 0, x + w, y + (i * 12));
        }
        for (i = 0; i < w / 12; i++) {
            DrawUtil.drawRegion(g, GameScreen.frameImage, 0, 0, 3, 12, 4, (x + 3) + (i * 12), y - 3);
            DrawUtil.drawRegion(g, GameScreen.frameImage, 0, 0, 3, 12, 4, (x + 3) + (i * 12), y + h);
        }
        DrawUtil.drawRegion(g, GameScreen.frameImage, 0, 0, 3, 12, 0, x, (y + h) - 12);
        DrawUtil.drawRegion(g, GameScreen.frameImage, 0, 0, 3, 12, 0, x + w, (y + h) - 12);
        DrawUtil.drawRegion(g, GameScreen.frameImage, 0, 0, 3, 12, 5, ((x + 3) + w) - 12, y - 3);
        DrawUtil.drawRegion(g, GameScreen.frameImage, 0, 0, 3, 12, 5, ((x + 3) + w) - 12, y + h);
        DrawUtil.drawRegion(g, GameScreen.frameImage, 4, 9, 4, 4, 0, (x + w) - 1, y - 3);
        DrawUtil.drawRegion(g, GameScreen.frameImage, 4, 9, 4, 4, 2, x, y - 3);
        DrawUtil.drawRegion(g, GameScreen.frameImage, 4, 9, 4, 4, 3, x, (y + h) - 1);
        DrawUtil.drawRegion(g, GameScreen.frameImage, 4, 9, 4, 4, 1, (x + w) - 1, (y + h) - 1);
        // Places an 8 by 8 piece under the bottom edge at speaker x - 1 in each layout. Example: w
        // 69 at x - 36 gives offset 35, and w 179 at x - 47 gives offset 46.
        DrawUtil.drawRegion(g, GameScreen.frameImage, 4, 0, 8, 8, 0, x + (w >= 110 ? ((((w - 3) - 88) >> 1) + 2) : (((w - 3) >> 1) + 2)), (y + h) + 2);
    }

    private void advanceBy(int count) {
        // The marker sits at sequencePos before the jump. The countdown starts from the marker's
        // own length times 8 and is raised to the longest of entries sequencePos down to
        // sequencePos - count + 2. Example: marker 200 at 4 with entry 6 of 6 glyphs gives 48
        // frames.
        this.visibleCount = count;
        this.sequencePos += this.visibleCount;
        this.frameCountdown = LevelData.sequences[this.subType][this.sequencePos - this.visibleCount].length * 8;
        for (int j = 0; j < this.visibleCount - 1; j++) {
            if (LevelData.sequences[this.subType][this.sequencePos - j].length * 8 > this.frameCountdown) {
                this.frameCountdown = LevelData.sequences[this.subType][this.sequencePos - j].length * 8;
            }
        }
    }

    public final void update() {
        if (!this.finished) {
            this.frameCountdown--;
            if (this.frameCountdown <= 0) {
                int i;
                // After a group, the speaker moves to the group's last speaker, wrapping once,
                // before the usual step of one.
                if (this.visibleCount > 1) {
                    if ((this.startIndex + this.visibleCount) - 1 >= this.bubbles.length) {
                        i = ((this.startIndex + this.visibleCount) - 1) - this.bubbles.length;
                    } else {
                        i = (this.startIndex + this.visibleCount) - 1;
                    }
                    this.startIndex = i;
                }
                i = this.startIndex + 1;
                this.startIndex = i;
                if (i >= this.bubbles.length) {
                    i = 0;
                } else {
                    i = this.startIndex;
                }
                this.startIndex = i;
                i = this.sequencePos + 1;
                this.sequencePos = i;
                // Wrapping to entry 0 ends the sequence, but entry 0's timing is still set up
                // below.
                if (i >= LevelData.sequences[this.subType].length) {
                    i = 0;
                } else {
                    i = this.sequencePos;
                }
                this.sequencePos = i;
                if (this.sequencePos == 0) {
                    this.finished = true;
                }
                // A one-glyph entry that is not a marker lasts 8 frames.
                if (LevelData.sequences[this.subType][this.sequencePos].length == 1) {
                    switch (LevelData.sequences[this.subType][this.sequencePos][0]) {
                        case 200:
                            advanceBy(2);
                            break;
                        case 201:
                            advanceBy(3);
                            break;
                        case 202:
                            advanceBy(4);
                            break;
                        case 203:
                            advanceBy(5);
                            break;
                        case 204:
                            advanceBy(6);
                            break;
                        case 205:
                            advanceBy(7);
                            break;
                        case 206:
                            advanceBy(8);
                            break;
                        case 207:
                            advanceBy(9);
                            break;
                        case 208:
                            this.visibleCount = 1;
                            this.frameCountdown = 1;
                            break;
                        default:
                            this.visibleCount = 1;
                            this.frameCountdown = LevelData.sequences[this.subType][this.sequencePos].length * 8;
                            break;
                    }
                } else {
                    this.visibleCount = 1;
                    this.frameCountdown = LevelData.sequences[this.subType][this.sequencePos].length * 8;
                }
                // A fixed delay replaces every step's timing except the one-frame step of code
                // 208.
                if (this.fixedDelay != -1 && this.frameCountdown != 1) {
                    this.frameCountdown = this.fixedDelay;
                }
            }
            // Runs on every update, so the entity tracks the current speaker with a 2-pixel offset
            // even while the step does not change.
            this.x = this.bubbles[this.startIndex].x + 2;
            this.y = this.bubbles[this.startIndex].y + 2;
        }
    }
}
