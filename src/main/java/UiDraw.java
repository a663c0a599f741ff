import javax.microedition.lcdui.Graphics;

/** Drawing of panels, popups, rows, arrows, gauges and icons, and small array helpers. */
public class UiDraw {
    private static final int EDGE = 4796180;
    private static final int BAND = 0x6B4423;
    private static final int HEADER = 0x8F6B3E;
    private static final int BODY = 0xF2E8D0;
    private static final int LIGHT = 16514043;
    private static final int HIGHLIGHT = 8308732;
    private static final int DIMMED = 0x808080;
    /** The label cell colour of drawRowFrame for styles 0, 1 and 2. */
    private static final int[] CELL = {0xC8A878, BAND, HEADER};

    /**
     * Draws a triangle arrow in the box x, y, w, h pointing up (1), right (2), down (4) or left
     * (8), filled with fill (1 gives a dimmed grey arrow) and outlined with edge.
     */
    public static void drawArrow(Graphics g, int x, int y, int w, int h, int dir, int fill, int edge) {
        int r = x + w - 1;
        int b = y + h - 1;
        int x1, y1, x2, y2, x3, y3;
        if (dir == 1) {
            x1 = x + (w >> 1); y1 = y; x2 = x; y2 = b; x3 = r; y3 = b;
        } else if (dir == 4) {
            x1 = x + (w >> 1); y1 = b; x2 = x; y2 = y; x3 = r; y3 = y;
        } else if (dir == 8) {
            x1 = x; y1 = y + (h >> 1); x2 = r; y2 = y; x3 = r; y3 = b;
        } else {
            x1 = r; y1 = y + (h >> 1); x2 = x; y2 = y; x3 = x; y3 = b;
        }
        g.setColor(fill == 1 ? DIMMED : fill);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.setColor(edge);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x2, y2, x3, y3);
        g.drawLine(x3, y3, x1, y1);
    }

    /**
     * Draws a row of w × h with a label cell cellWidth wide at its left in the colour of style
     * (0 light, 1 dark, 2 mid); the rest is light, or the highlight colour when highlighted.
     */
    public static void drawRowFrame(Graphics g, int x, int y, int w, int h, int cellWidth, int style, boolean highlighted) {
        g.setColor(highlighted ? HIGHLIGHT : LIGHT);
        g.fillRect(x, y, w, h);
        g.setColor(CELL[style]);
        g.fillRect(x, y, cellWidth, h);
        g.setColor(EDGE);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawLine(x + cellWidth, y, x + cellWidth, y + h - 1);
    }

    /** Draws the w × h panel: a 26-px title band, a 20-px header band and a light body. */
    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(BODY);
        g.fillRect(x, y, w, h);
        g.setColor(BAND);
        g.fillRect(x, y, w, 26);
        g.setColor(HEADER);
        g.fillRect(x, y + 26, w, 20);
        g.setColor(EDGE);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /** Draws the 114-px-wide popup of height h with a 20-px title band. */
    public static void drawPopup(Graphics g, int x, int y, int h) {
        g.setColor(LIGHT);
        g.fillRect(x, y, 114, h);
        g.setColor(BAND);
        g.fillRect(x, y, 114, 20);
        g.setColor(EDGE);
        g.drawRect(x, y, 113, h - 1);
    }

    /** Draws the 16 × 16 icon of an item: cell item.type of the item strip. */
    public static void drawItemIcon(Graphics g, Item item, int x, int y) {
        drawCell(g, GameCanvas.itemId, item.type, x, y);
    }

    /** Draws the 16 × 16 icon of a status effect: cell effect of the ui0 strip. */
    public static void drawEffectIcon(Graphics g, byte effect, int x, int y) {
        drawCell(g, GameCanvas.ui0Id, effect, x, y);
    }

    private static void drawCell(Graphics g, int imageId, int cell, int x, int y) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, 16, 16);
        g.drawImage(ImageStore.images[imageId], x - (cell << 4), y, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Draws the screen-change wipe over x, y, w, h in color: blinds of 16 px that close while the
     * timer counts down to 1 (wipe out, fully shut from 8 frames on) and open while it counts up
     * from -8 to 0 (wipe in).
     */
    public static void drawWipe(Graphics g, int x, int y, int w, int h, int color, int timer) {
        int shut = timer > 0 ? 8 - timer : -timer;
        if (shut <= 0) {
            return;
        }
        shut = Math.min(8, shut) << 1;
        g.setClip(x, y, w, h);
        g.setColor(color);
        for (int top = y; top < y + h; top += 16) {
            g.fillRect(x, top, w, shut);
        }
    }

    /** Draws a w × h gauge: back colour, value / max of it in fill, outlined in edge. */
    public static void drawGauge(Graphics g, int x, int y, int w, int h, int back, int fill, int edge, int value, int max) {
        g.setColor(back);
        g.fillRect(x, y, w, h);
        g.setColor(fill);
        g.fillRect(x, y, w * Math.max(0, Math.min(value, max)) / max, h);
        g.setColor(edge);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Draws the loading caption and bar on the 240 × 320 screen, done of total filled. */
    public static void drawLoadBar(Graphics g, int done, int total) {
        int filled = total > 0 ? 158 * done / total : 0;
        g.setColor(0xFFFFFF);
        g.drawString("正在载入…", 120, 270 - g.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
        g.drawRect(40, 276, 159, 7);
        g.setColor(0xF0C040);
        g.fillRect(41, 277, filled, 6);
    }

    /** The first index whose item is the same kind as item (Item.compare 0), or -1. */
    public static int indexOf(Item[] items, Item item) {
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null && Item.compare(items[i], item) == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** A copy of array (null counts as empty) with value added at the end. */
    public static int[] appendInt(int[] array, int value) {
        int n = array == null ? 0 : array.length;
        int[] out = new int[n + 1];
        if (n > 0) {
            System.arraycopy(array, 0, out, 0, n);
        }
        out[n] = value;
        return out;
    }

    /** A copy of array (null counts as empty) with item added at the end. */
    public static Item[] appendItem(Item[] array, Item item) {
        int n = array == null ? 0 : array.length;
        Item[] out = new Item[n + 1];
        if (n > 0) {
            System.arraycopy(array, 0, out, 0, n);
        }
        out[n] = item;
        return out;
    }

    /** What one unit sells for: a tenth of its price, as the sell list shows it. */
    public static int sellPrice(int price) {
        return price / 10;
    }
}
