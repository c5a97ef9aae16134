import javax.microedition.lcdui.Font;

public final class Fonts {
    public static final Font main = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /** Width of one CJK glyph; every text is laid out in cells of this width. */
    public static final int charWidth = Math.max(main.charWidth('\u56fd'), main.charWidth('W'));
    public static final int lineHeight = main.getHeight();
    public static final int lineSpacing = lineHeight + 4;
    /** Offset from a line's centre to its top. */
    public static final int baseline = lineHeight >> 1;

    /** The colour a "\x" escape in a text stands for. */
    public static int colorFor(char code, int fallback) {
        switch (code) {
            case 'r':
                return 0xff0000;
            case 'g':
                return 0x00ff00;
            case 'b':
                return 0x00a0ff;
            case 'y':
                return 0xffff00;
            case 'w':
                return 0xffffff;
            default:
                return fallback;
        }
    }
}
