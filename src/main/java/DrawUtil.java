/*
 * Provides the drawing helpers the screens share: filled rectangles, panels, arrows, image
 * regions, glyph-sheet text and font text placed by MIDP anchors. Each text helper turns its
 * anchor into a top-left point through left and top, then draws from there. The glyph sheet loads
 * on first use and stays cached. The clip fields only hold a rectangle for Sprite2 to read.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers. The short[] texts are glyph ids: each id is a 22 x 22 cell of the glyph sheet
 * /u/glyphs, 16 cells a row, drawn as it is.
 */
public final class DrawUtil {
    public static final int GLYPH = 22;
    /**
     * drawSymbol picks one character by index: 0 '+', 1 '-', 2 '/', 3 the multiplication sign, 4
     * ':'.
     */
    private static final String SYMBOLS = "+-/\u00d7:";
    private static Image glyphs;
    /** While clipping is on, Sprite2.drawFrame draws inside the rectangle set by clip. */
    public static boolean clipping;
    public static int clipX, clipY, clipW, clipH;

    public static void setClipping(boolean on) {
        clipping = on;
    }

    public static void clip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    public static void fillRect(Graphics g, int colour, int x, int y, int w, int h) {
        g.setColor(colour);
        g.fillRect(x, y, w, h);
    }

    /** Moves x, y from the anchor point to the top left of a w x h box. */
    private static int left(int x, int w, int anchor) {
        // HCENTER takes half the width off, RIGHT all of it, anything else keeps x; for x 320, w
        // 100 and HCENTER the box starts at 270.
        return (anchor & Graphics.HCENTER) != 0 ? x - (w >> 1) : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
    }

    private static int top(int y, int h, int anchor) {
        // Anchors other than VCENTER and BOTTOM, BASELINE included, keep y as the top.
        return (anchor & Graphics.VCENTER) != 0 ? y - (h >> 1) : (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
    }

    public static void drawGlyph(Graphics g, int id, int style, int x, int y) {
        if (glyphs == null) {
            glyphs = ResourceLoader.loadImage("/u/glyphs");
        }
        // Columns come from the sheet's width; an id past the last whole cell draws nothing.
        int cells = glyphs.getWidth() / GLYPH;
        if (id < 0 || id >= cells * (glyphs.getHeight() / GLYPH)) {
            return;
        }
        // Example with 16 columns: id 20 is column 4, row 1, so the source is 88, 22.
        drawRegion(g, glyphs, id % cells * GLYPH, id / cells * GLYPH, GLYPH, GLYPH, 0, x, y);
    }

    public static void drawText(Graphics g, short[] ids, int style, int x, int y, int anchor) {
        // The text is ids.length * 22 wide; five glyphs centred on 320 start at 265.
        x = left(x, ids.length * GLYPH, anchor);
        y = top(y, GLYPH, anchor);
        for (int i = 0; i < ids.length; i++) {
            drawGlyph(g, ids[i], style, x + i * GLYPH, y);
        }
    }

    public static void drawText(Graphics g, String text, int x, int y, int anchor, int colour) {
        Font font = g.getFont();
        g.setColor(colour);
        // The anchor is resolved here and drawString gets TOP | LEFT, because MIDP's drawString
        // does not accept VCENTER.
        g.drawString(text, left(x, font.stringWidth(text), anchor), top(y, font.getHeight(), anchor),
                Graphics.TOP | Graphics.LEFT);
    }

    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int outline, int colour) {
        // The outline colour is drawn at four one-pixel offsets, then the main colour on top.
        drawText(g, text, x - 1, y, anchor, outline);
        drawText(g, text, x + 1, y, anchor, outline);
        drawText(g, text, x, y - 1, anchor, outline);
        drawText(g, text, x, y + 1, anchor, outline);
        drawText(g, text, x, y, anchor, colour);
    }

    /** Style 7 keeps the colour the caller set; the others draw white. */
    public static void drawNumber(Graphics g, int value, int x, int y, int style, int anchor) {
        // Any style other than 7 draws white.
        drawText(g, String.valueOf(value), x, y, anchor, style == 7 ? g.getColor() : 0xffffff);
    }

    public static void drawRatio(Graphics g, int value, int max, int x, int y) {
        drawText(g, value + "/" + max, x, y, Graphics.HCENTER | Graphics.VCENTER, 0xffffff);
    }

    public static void drawSymbol(Graphics g, int id, int x, int y, int style, int anchor) {
        // Ids outside 0..4 throw StringIndexOutOfBoundsException.
        drawText(g, SYMBOLS.substring(id, id + 1), x, y, anchor, 0xffffff);
    }

    public static void drawIndexIcon(Graphics g, int index, int x, int y, int style, int anchor) {
        g.setColor(0xffffff);
        // A 16 px circle centred on x, y around the one-based index.
        g.drawArc(x - 8, y - 8, 16, 16, 0, 360);
        drawNumber(g, index + 1, x, y, style, anchor);
    }

    public static void drawImage(Graphics g, Image image, int transform, int x, int y, int anchor) {
        // Anchor 0 is treated as TOP | LEFT.
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y) {
        g.drawRegion(image, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** A filled triangle pointing left (dir 0) or right (dir 1), its tip at x, y. */
    public static void drawArrow(Graphics g, int x, int y, int size, int dir) {
        int back = dir == 0 ? x + size : x - size;
        // The base is size px behind the tip and 2 * size tall.
        g.fillTriangle(x, y, back, y - size, back, y + size);
    }

    public static void drawFrame(Graphics g, int x, int y, int w, int h, boolean light) {
        g.setColor(light ? 0x8c8c8c : 0x3c3c3c);
        g.drawRect(x, y, w, h);
    }

    public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean light) {
        fillRect(g, light ? 0x404040 : 0x150011, x, y, w, h);
        // The frame is one pixel smaller because drawRect covers w + 1 by h + 1 pixels, so it
        // stays inside the fill.
        drawFrame(g, x, y, w - 1, h - 1, true);
    }
}
