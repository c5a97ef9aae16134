/*
 * Drives one shared on-screen dialog box for a 640x360 screen, plus a separate title banner. The
 * start methods (startText, startAnimated, startDoubleAnimated, startTwoLines, showResult) pick a
 * drawing mode, load the text and set Audio.popupOpen. Each draw call first runs tick, which
 * reveals one more visible character per frame until a page fills. Then advanceOnKey, on key 4112,
 * either finishes the page at once or moves on to the next page, and clears popupOpen after the
 * last one. lookupMode turns a speaker into a mode and may load the shared portrait sprite;
 * setTitle and drawTitle run the banner on their own countdown.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class MessageBox {
    /**
     * Single shared instance; every caller of getInstance sees the same mode, text and page state.
     */
    private static MessageBox instance;

    /**
     * Current text; a backslash followed by one code character changes the colour and takes no
     * column on screen.
     */
    private char[] text;
    /**
     * Second line in mode 4; in mode 5 a 5-char buffer refilled for each row.
     */
    private char[] line2;
    /**
     * In mode 5 the final 1 to 5 characters, drawn as the last row.
     */
    private char[] lastLine;
    private char[] line3;
    private char[] line4;
    /**
     * Icon strings handed to DrawUtil.drawText: icons in modes 7 and 10, leftIcons and rightIcons
     * in mode 11.
     */
    private short[] icons; private short[] leftIcons; private short[] rightIcons;
    public int selectedIndex;
    private String title;
    private String subtitle;
    /**
     * Counts pages advanced by key presses; the start methods reset it to 0.
     */
    private int pageCount;
    /**
     * Index just past the last revealed character; tick and advanceOnKey move it forward.
     */
    private int charPos;
    /**
     * Reveal steps per page: tick halts the reveal whenever tickCount is a multiple of this, so
     * with the default of two rows a page holds two lines.
     */
    private int charsPerTick;
    private int charsPerRow;
    /**
     * Left padding that centres the character grid within its area.
     */
    private int xOffset;
    /**
     * 0 while characters are being revealed, 1 while the page is complete and waiting for a key.
     */
    private int phase = 0;
    /**
     * Cycles 0 to 10 while phase is 1; the continue arrow shows only for values 6 to 10, five
     * frames out of eleven.
     */
    private int blinkTicks = 0;
    private int color = 0xffffff;
    private int iconColor = 0xffffff;
    /**
     * Colour in effect at the last drawn escape; carried into color on a page turn so a colour
     * change survives onto the next page.
     */
    private int currentColor = 0xffffff;
    private int tickCount;
    /**
     * Index where the current page begins; showResult also uses it as the reward table index for
     * mode 9.
     */
    private int pageStart;
    /**
     * Height of the mode 9 reward panel, computed in showResult.
     */
    private int boxHeight;
    /** Portrait table rows: {owner, key, sprite id} */
    public static byte[][] portraits;
    /**
     * Drawing mode chosen by the start methods; -1 means a portrait speaker, see lookupMode.
     */
    private byte mode = 0;
    /**
     * Name plate text for modes -1 and 0; only startTextWithMessage sets it, so it stays until
     * replaced.
     */
    private String message = "";
    private int titleColor;
    private int fadeTicks = 0;

    /** Title animation mode: 0=boxed title, 1=two-line slide */
    private int titleMode = 0;

    private MessageBox() {
        if (MessageBox.portraits == null) {
            // The table is static, so only the first construction reads it. If reading fails, the
            // trace is printed and portraits keeps its previous value.
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/s/nh.hy"));
            try {
                MessageBox.portraits = ResourceLoader.readTable(stream, MessageBox.portraits);
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lazily creates the instance on first use, which also triggers the one-time portrait table
     * load.
     */
    public static MessageBox getInstance() {
        if (MessageBox.instance == null) {
            MessageBox.instance = new MessageBox();
        }
        return MessageBox.instance;
    }

    /**
     * Advances the reveal before painting, so each frame shows one more character. Mode -1 paints
     * the portrait and then falls through to mode 0's name plate, which falls through to the
     * shared bottom text box of modes 2 and 3.
     */
    public final void draw(final Graphics g) {
        tick();

        switch (mode) {
            case -1:
                if (GameScreen.portraitSprite != null) {
                    // Portrait position depends on facing and sprite id: facing 0 puts it on the
                    // left (x 65 to 132), facing 1 on the right (x 526 to 589).
                    switch (GameScreen.portraitSprite.dir) {
                        case 0:
                            if (GameScreen.portraitSprite.spriteId == 3) {
                                GameScreen.portraitSprite.setPosition(132, 180);
                            } else if (GameScreen.portraitSprite.spriteId == 4) {
                                GameScreen.portraitSprite.setPosition(120, 165);
                            } else {
                                GameScreen.portraitSprite.setPosition(65, 180);
                            }
                            break;

                        case 1:
                            if (GameScreen.portraitSprite.spriteId == 2) {
                                GameScreen.portraitSprite.setPosition(526, 181);
                            } else if (GameScreen.portraitSprite.spriteId == 3) {
                                GameScreen.portraitSprite.setPosition(574, 190);
                            } else if (GameScreen.portraitSprite.spriteId == 0) {
                                GameScreen.portraitSprite.setPosition(589, 180);
                            } else {
                                GameScreen.portraitSprite.setPosition(586, 236);
                            }
                            break;
                    }

                    GameScreen.portraitSprite.paint(g);
                    GameScreen.portraitSprite.nextFrame();
                }
                // fall through

            case 0:
                if (!message.equals("")) {
                    if (GameScreen.portraitSprite != null) {
                        // The name plate goes on the side opposite the portrait. Example with a
                        // 4-char name and charWidth 16: facing 0 gives a panel at x 640-64-20 =
                        // 556, 84 wide, with its text centred at 640-32-10 = 598, the panel's
                        // middle.
                        switch (GameScreen.portraitSprite.dir) {
                            case 0:
                                GameScreen.getInstance();
                                GameScreen.drawPanel(g, 640 - message.length() * Fonts.charWidth - 10 - 10, 266, message.length() * Fonts.charWidth + 20, 30);
                                DrawUtil.drawText(g, message, 640 - (message.length() * Fonts.charWidth >> 1) - 10, 284 - Fonts.baseline, Graphics.TOP | Graphics.HCENTER, 0xffffff);
                                break;

                            case 1:
                                GameScreen.getInstance();
                                GameScreen.drawPanel(g, 0, 267, message.length() * Fonts.charWidth + 20, 30);
                                DrawUtil.drawText(g, message, (message.length() * Fonts.charWidth >> 1) + 10, 284 - Fonts.baseline, Graphics.TOP | Graphics.HCENTER, 0xffffff);
                                break;
                        }
                    } else {
                        GameScreen.getInstance().drawGradientBox(g, 25, 0, 268, message.length() * Fonts.charWidth + 20, 26);
                        DrawUtil.drawText(g, message, (message.length() * Fonts.charWidth >> 1) + 10, 280 - Fonts.baseline, Graphics.TOP | Graphics.HCENTER, 0xffffff);
                    }
                }
                // fall through

            case 2:
            case 3:
                g.setColor(0x150011);
                g.fillRect(0, 295, 640, 72);
                DrawUtil.drawPanel(g, 0, 295, 640, 65, false);

                // start counts only drawn characters, so escape sequences take no grid cell;
                // column = offset % charsPerRow, row = offset / charsPerRow, 25 px per row.
                int start = this.pageStart;
                g.setColor(color);

                for (int index = this.pageStart; index < charPos; ++index) {
                    // Check for inline color change (\x followed by code)
                    if (text[index] == '\\') {
                        currentColor = Fonts.colorFor(text[index + 1], color);
                        g.setColor(currentColor);
                        index += 2;
                    }
                    g.drawChar(text[index], 15 + xOffset + (start - pageStart) % charsPerRow * Fonts.charWidth,
                            317 - Fonts.baseline + (start - pageStart) / charsPerRow * 25,
                            Graphics.TOP | Graphics.LEFT);
                    ++start;
                }

                // Blinking arrow shows that the page is complete and a key press will continue.
                if (phase == 1 && blinkTicks > 5) {
                    g.setColor(0xff00);
                    g.fillTriangle(320, 355, 315, 352, 325, 352);
                }
                break;

            case 1:
                GameScreen.getInstance();
                GameScreen.drawPanel(g, 22, 158, 596, 52);
                g.setColor(color);

                // Single line centred at x 320; the column comes from the raw index, so escape
                // characters still take up width here.
                for (int i = 0; i < text.length; ++i) {
                    // Check for inline color change (\x followed by code)
                    if (text[i] == '\\') {
                        currentColor = Fonts.colorFor(text[i + 1], color);
                        g.setColor(currentColor);
                        i += 2;
                    }
                    // The bounds check keeps an escape near the end of the text from indexing past
                    // it.
                    if (i < text.length) {
                        g.drawChar(text[i], 320 - (Fonts.charWidth * text.length >> 1) + i * Fonts.charWidth,
                                182 - Fonts.baseline, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;

            case 4:
                GameScreen.getInstance();
                GameScreen.drawPanel(g, 0, 143, 640, 72);
                g.setColor(color);
                g.drawChars(text, 0, text.length, 320, 168 - Fonts.baseline, Graphics.TOP | Graphics.HCENTER);
                g.drawChars(line2, 0, line2.length, 320, 192 - Fonts.baseline, Graphics.TOP | Graphics.HCENTER);
                break;

            case 5:
                GameScreen.getInstance();
                // Panel height grows by lineSpacing for every further 9 characters of text.
                GameScreen.drawPanel(g, 206, 151 - (text.length - 1) / 9 * Fonts.baseline, 228, 56 + (text.length - 1) / 9 * Fonts.lineSpacing);
                g.setColor(color);

                // Full rows of 5 are copied into line2 and drawn one by one; lastLine, filled in
                // startText, adds the remaining row.
                for (int row = 0; row < (text.length - 1) / 5; ++row) {
                    for (int col = row * 5; col < (row + 1) * 5; ++col) {
                        line2[col - row * 5] = text[col];
                    }

                    g.drawChars(line2, 0, line2.length, 320, 180 - Fonts.baseline - (text.length - 1) / 5 * Fonts.baseline + row * Fonts.lineSpacing, Graphics.TOP | Graphics.HCENTER);
                }

                g.drawChars(lastLine, 0, lastLine.length, 320, 180 - Fonts.baseline + (text.length - 1) / 5 * Fonts.baseline, Graphics.TOP | Graphics.HCENTER);
                break;

            case 6:
                GameScreen.getInstance();
                GameScreen.drawPanel(g, 233, 126, 174, 101);
                g.setColor(color);

                // Grid 160 px wide starting at x 240, with no escape handling; it then falls
                // through to default's break.
                for (short i = 0; i < text.length; ++i) {
                    g.drawChar(text[i], 240 + xOffset + i % charsPerRow * Fonts.charWidth,
                            140 + i / charsPerRow * Fonts.lineSpacing, Graphics.TOP | Graphics.LEFT);
                }

            default:
                break;

            case 7:
                GameScreen.getInstance();
                GameScreen.drawPanel(g, 0, 143, 640, 72);
                g.setColor(color);
                g.drawChars(text, 0, text.length, 320, 168 - Fonts.baseline, Graphics.TOP | Graphics.HCENTER);
                g.setColor(iconColor);
                DrawUtil.drawText(g, icons, -1, 320, 192, 2);
                break;

            case 9:
                GameScreen.getInstance();
                GameScreen.drawPanel(g, 232, 180 - (boxHeight >> 1) - 10, 176, boxHeight + 12);
                g.setColor(0xffffff);
                g.drawString("\u771f\u53ef\u60dc,\u672a\u80fd\u83b7\u5f97:", 320, 180 - (boxHeight >> 1) + 4, Graphics.TOP | Graphics.HCENTER);

                // Two rewards per row: even indexes at x 285, odd ones at x 373, 13 px per row.
                for (byte i = 0; i < LevelData.rewards[this.pageStart].length; ++i) {
                    GameScreen.getInstance().drawItemNameWithCount(g,
                            LevelData.rewards[this.pageStart][i][0],
                            LevelData.rewards[this.pageStart][i][1],
                            285 + 88 * (i & 1),
                            180 - (boxHeight >> 1) + 6 + Fonts.lineSpacing + (i >> 1) * 13,
                            LevelData.rewards[this.pageStart][i][2], 0);
                }
                break;

            case 10:
                GameScreen.getInstance();
                GameScreen.drawPanel(g, 0, 143, 640, 72);
                g.setColor(color);
                g.drawChars(text, 0, text.length, 320, 168 - Fonts.baseline, Graphics.TOP | Graphics.HCENTER);
                g.setColor(iconColor);
                DrawUtil.drawText(g, icons, -1, 320, 192, 2);
                g.setColor(color);
                // The suffix is drawn at a fixed spot to the right of the centred icon line.
                g.drawChars(line4, 0, line4.length, 392, 183, Graphics.TOP | Graphics.HCENTER);
                break;

            case 11:
                GameScreen.getInstance();
                // Three rows centred on y 180: text above, lastLine with leftIcons and rightIcons
                // and the selection index in the middle, line3 below.
                GameScreen.drawPanel(g, 0, 180 - Fonts.lineSpacing - Fonts.baseline - 5, 640, Fonts.lineSpacing * 3 + 10);
                g.setColor(color);
                g.drawChars(text, 0, text.length, 320, 180 - Fonts.lineSpacing - Fonts.baseline, Graphics.TOP | Graphics.HCENTER);
                g.drawChars(lastLine, 0, lastLine.length, 320 - Fonts.charWidth - 33, 180 - Fonts.baseline, Graphics.TOP | Graphics.HCENTER);
                g.setColor(iconColor);
                DrawUtil.drawText(g, leftIcons, -1, 320, 180, 2);
                DrawUtil.drawText(g, rightIcons, -1, 320 + Fonts.charWidth + 33, 180, 2);
                DrawUtil.drawIndexIcon(g, selectedIndex, 320 + Fonts.charWidth + 39, 174, 7, 3);
                g.setColor(color);
                g.drawChars(line3, 0, line3.length, 320, 180 - Fonts.baseline + Fonts.lineSpacing, Graphics.TOP | Graphics.HCENTER);
        }

    }

    /**
     * One reveal step per frame. An escape makes charPos jump 3 (backslash, code and the visible
     * character) but still counts as one tick, matching draw.
     */
    private void tick() {
        switch (phase) {
            case 0:
                if (text[charPos] == 92) {
                    charPos += 2;  // Skip \ and control char
                }

                ++charPos;
                if (charPos >= text.length) {
                    charPos = text.length;
                }

                ++tickCount;
                // The reveal stops at a page boundary or at the end of the text, switching to the
                // waiting phase.
                if (tickCount % charsPerTick != 0 && charPos != text.length) {
                    return;
                }

                phase = 1;
                return;

            case 1:
                // The pre-increment stores the new value, and any value above 10 wraps to 0.
                blinkTicks = ++blinkTicks > 10 ? 0 : blinkTicks;
        }

    }

    /**
     * Only reacts if key 4112 is consumed. In phase 0 it runs tick's stepping loop up to the next
     * page boundary, so one press completes the page.
     */
    public final void advanceOnKey() {
        if (MainCanvas.consumeKey(4112)) {
            switch (phase) {
                case 0:
                    do {
                        if (text[charPos] == 92) {
                            charPos += 2;  // Skip \ and control char
                        }

                        ++charPos;
                        if (charPos >= text.length) {
                            charPos = text.length;
                        }

                        ++tickCount;
                    } while (tickCount % charsPerTick != 0 && charPos != text.length);

                    phase = 1;
                    return;

                case 1:
                    // Once the whole text has been shown, clearing Audio.popupOpen and the portrait
                    // marks the dialog as finished.
                    if (charPos == text.length) {
                        Audio.popupOpen = false;
                        GameScreen.portraitSprite = null;
                    }

                    // The next page starts where the reveal stopped. Phase returns to 0 even after
                    // the last page, because the popup is closed through Audio.popupOpen instead.
                    pageStart = charPos;
                    ++pageCount;
                    color = currentColor;
                    phase = 0;
                    return;
            }

        }
    }

    /**
     * Returns the dialog mode for a speaker. Owner 0 maps key 0 to 2 (red text), 1 to 3 (yellow),
     * 2 to 1 and others to 0. For any other owner, a matching portrait row yields -1; with no
     * match the result is 0.
     */
    public static byte lookupMode(byte owner, byte key, byte dir) {
        byte result = 0;
        if (owner == 0) {
            switch (key) {
                case 0:
                    result = 2;
                    break;

                case 1:
                    result = 3;
                    break;

                case 2:
                    result = 1;
                    break;
            }
        } else {
            for (int i = 0; i < MessageBox.portraits.length; ++i) {
                if (MessageBox.portraits[i][0] == owner && MessageBox.portraits[i][1] == key) {
                    // Loads "/f/<sprite id>" only when the current portrait differs, so keeping
                    // the same speaker reuses the loaded sprite.
                    if (GameScreen.portraitSprite == null || GameScreen.portraitSprite.spriteId != MessageBox.portraits[i][2]) {
                        GameScreen.portraitSprite = Sprite2.load("/f/" + MessageBox.portraits[i][2]);
                        GameScreen.portraitSprite.spriteId = MessageBox.portraits[i][2];
                    }

                    GameScreen.portraitSprite.setAction(dir);
                    GameScreen.portraitSprite.dir = dir;
                    result = -1;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Sets the mode and text colour, then, except for mode 6, resets the reveal state and sizes
     * the grid to a 610 px area.
     */
    public final void startText(int type, char[] chars) {
        // Mode 12 behaves like mode 3 but starts at the end of the text
        int origMode = type;
        if (type == 12) type = 3; // treat as scroll mode
        mode = (byte) type;
        switch (type) {
            case 2:
                color = 0xff0000;
                break;

            case 3:
                color = 0xffff00;
                break;

            case 5:
                color = 0xffffff;
                line2 = new char[5];
                // Example: 12 chars gives (12-1)/5*5 = 10, so lastLine = chars[10..11] and draw
                // prints 2 full rows first; 10 chars gives lastLine = chars[5..9] after 1 row.
                lastLine = new char[chars.length- (chars.length- 1) / 5 * 5];

                for (int i = 0; i < lastLine.length; ++i) {
                    lastLine[i] = chars[i + (chars.length- 1) / 5 * 5];
                }
                break;

            // Mode 6 shows the whole text at once (phase 1) in a 160px-wide area and returns
            // before the shared reset below. charPos at the end lets the first key close it.
            case 6:
                color = 0xffffff;
                text = chars;
                phase = 1;
                pageCount = 0;
                charPos = chars.length;
                blinkTicks = 0;
                tickCount = 0;
                // Example: charWidth 16 gives 10 chars per row, xOffset (160-160)>>1 = 0, and 20
                // chars per page.
                charsPerRow = 160 / Fonts.charWidth;
                xOffset = 160 - Fonts.charWidth * charsPerRow >> 1;
                charsPerTick = charsPerRow << 1;
                Audio.popupOpen = true;
                return;

            default:
                color = 0xffffff;
        }

        text = chars;
        currentColor = color;
        tickCount = 0;
        pageCount = 0;
        charPos = 0;
        pageStart = 0;
        phase = 0;
        blinkTicks = 0;
        // Example: charWidth 16 gives 610/16 = 38 per row, xOffset (610-608)>>1 = 1, and 76 chars
        // per page.
        charsPerRow = 610 / Fonts.charWidth;
        xOffset = 610 - Fonts.charWidth * charsPerRow >> 1;
        charsPerTick = charsPerRow << 1;
        Audio.popupOpen = true;
        // From length-1 the first tick reaches the end (unless that last character is a
        // backslash), so the whole text appears almost at once and the phase switches to waiting.
        if (origMode == 12) {
            charPos = text.length - 1; // jump to the end of the text
        }
    }

    /**
     * Example: 3 rewards give ((3+1)>>1)*14 = 28, plus lineSpacing plus 22 for the heading and
     * margins.
     */
    public final void showResult(int reward) {
        mode = 9;
        phase = 1;  // Skip animation, show full result
        boxHeight = (LevelData.rewards[reward].length + 1 >> 1) * 14 + Fonts.lineSpacing + 22;
        pageStart = reward;
        Audio.popupOpen = true;
    }

    /**
     * The message must be set before startText, since modes -1 and 0 draw it from the first frame.
     */
    public final void startTextWithMessage(int type, char[] chars, String msg) {
        message = msg;
        startText(type, chars);
    }

    /**
     * Mode 7 draws the whole text at once, but tick still advances charPos, and advanceOnKey
     * closes the popup only once charPos has reached the end.
     */
    public final void startAnimated(char[] chars, short[] icons, int iconColor) {
        mode = 7;
        pageCount = 0;
        charPos = 0;
        phase = 0;
        blinkTicks = 0;
        text = chars;
        this.icons = icons;
        currentColor = color = 0xffffff;
        this.iconColor = iconColor;
        charsPerRow = 610 / Fonts.charWidth;
        charsPerTick = charsPerRow << 1;
        Audio.popupOpen = true;
    }

    /**
     * Same as startAnimated, with an extra suffix line drawn in mode 10.
     */
    public final void startDoubleAnimated(char[] chars, short[] icons, char[] suffix, int iconColor) {
        mode = 10;
        pageCount = 0;
        charPos = 0;
        phase = 0;
        blinkTicks = 0;
        text = chars;
        this.icons = icons;
        line4 = suffix;
        currentColor = color = 0xffffff;
        this.iconColor = iconColor;
        charsPerRow = 610 / Fonts.charWidth;
        charsPerTick = charsPerRow << 1;
        Audio.popupOpen = true;
    }

    /**
     * Both lines are drawn in full at once; the reveal counters still gate closing as in the other
     * modes.
     */
    public final void startTwoLines(char[] first, char[] second) {
        mode = 4;
        pageCount = 0;
        charPos = 0;
        phase = 0;
        blinkTicks = 0;
        text = first;
        line2 = second;
        color = 0xffffff;
        charsPerRow = 610 / Fonts.charWidth;
        charsPerTick = charsPerRow << 1;
        Audio.popupOpen = true;
    }

    /**
     * Audio.bubbleShown stays true until drawTitle has counted ticks down past zero.
     */
    public final void setTitle(String titleText, String subtitleText, int ticks, int animMode) {
        titleColor = 16777215;
        title = titleText;
        subtitle = subtitleText;
        fadeTicks = ticks;
        titleMode = animMode;
        Audio.bubbleShown = true;
    }

    /**
     * Mode 1 slides by lineSpacing*min(40-fadeTicks, 20)/20. At fadeTicks 40 the offset is 0 and
     * both texts are hidden behind their clips; at 30 it is half; from 20 down the title sits
     * above the line and the subtitle below. Values above 40 give a negative offset, so the slide
     * starts only once fadeTicks drops under 40.
     */
    public final void drawTitle(Graphics g) {
        switch (titleMode) {
            case 0:
                GameScreen.getInstance().drawGradientBox(g, 26, 320 - (Fonts.charWidth << 2), 11, Fonts.charWidth << 3, 30);
                g.setColor(titleColor);
                g.drawString(title, 320, 26 - Fonts.baseline, Graphics.TOP | Graphics.HCENTER);
                break;

            case 1:
                g.setColor(0);
                g.drawLine(320 - (Fonts.charWidth << 2), 60, 320 + (Fonts.charWidth << 2), 60);
                g.drawLine(320 - (Fonts.charWidth << 2), 61, 320 + (Fonts.charWidth << 2), 61);
                // Each clip shows one half of the screen around y 60, so the texts appear to come
                // out of the dividing line; the clip is reset to the full 640x360 screen
                // afterwards.
                g.setClip(0, 0, 640, 60);
                DrawUtil.drawOutlinedText(g, title, 320, 60 + Fonts.lineSpacing - 4 - Fonts.lineSpacing * (40 - fadeTicks > 20 ? 20 : 40 - fadeTicks) / 20, Graphics.BOTTOM | Graphics.HCENTER, 3083577, 13511234);
                g.setClip(0, 60, 640, 60);
                DrawUtil.drawOutlinedText(g, subtitle, 320, 60 - Fonts.lineSpacing + 4 + Fonts.lineSpacing * (40 - fadeTicks > 20 ? 20 : 40 - fadeTicks) / 20, Graphics.TOP | Graphics.HCENTER, 3083577, 13511234);
                g.setClip(0, 0, 640, 360);
        }

        // Counts down once per call and is held at 0, so bubbleShown is cleared again on every
        // later call.
        --fadeTicks;
        if (fadeTicks < 0) {
            fadeTicks = 0;
            Audio.bubbleShown = false;
        }

    }

}
