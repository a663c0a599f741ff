import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The shared list behind the save rows and every in-game list: rows holding an id and text ids,
 * a cursor, and a scroll that follows the cursor. Texts are kept by id in one static table, so
 * drawText can draw any of them anywhere.
 */
public class RecordList {
    /** One row: the caller's id and the ids of its texts. */
    public static class Row {
        public int id;
        public int[] textIds;
    }

    /** Pixels between the end of a scrolling text and its next copy. */
    private static final int GAP = 24;
    private static String[] table = new String[16];

    public Row[] rows = new Row[8];
    public int count;
    public int cursor;
    public int scroll;
    public int visibleRows;
    public int width;
    public int height;
    private int rowHeight;
    private int gap;

    /**
     * Empties the list and lays it out: the list area (width, height), the font and row width the
     * caller draws rows with, the row height, the gap between rows and the number of text
     * columns. The rows that fit, visibleRows, follow from the height, row height and gap.
     */
    public void setup(int width, int height, Font font, int rowWidth, int rowHeight, int gap, int columns) {
        clear();
        this.rowHeight = rowHeight;
        this.gap = gap;
        resize(width, height);
    }

    /** Changes the list area and counts again the rows that fit in it. */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        visibleRows = (height + gap) / (rowHeight + gap);
    }

    /** Adds a row with the given id and one text per width given (extra texts are ignored). */
    public void addRow(int id, String[] texts, int[] widths) {
        if (count == rows.length) {
            Row[] grown = new Row[count << 1];
            System.arraycopy(rows, 0, grown, 0, count);
            rows = grown;
        }
        Row row = new Row();
        row.id = id;
        row.textIds = new int[widths.length];
        for (int i = 0; i < widths.length; i++) {
            row.textIds[i] = addText(texts[i], widths[i]);
        }
        rows[count++] = row;
    }

    /**
     * Keeps a text for a field of width w and returns its id, which stays valid until release.
     * The width is given again to drawText, which fits the text then.
     */
    public int addText(String s, int w) {
        int id = 0;
        while (id < table.length && table[id] != null) {
            id++;
        }
        if (id == table.length) {
            String[] grown = new String[id << 1];
            System.arraycopy(table, 0, grown, 0, id);
            table = grown;
        }
        table[id] = s;
        return id;
    }

    /** Frees a text id; -1 is ignored. */
    public void release(int id) {
        if (id >= 0) {
            table[id] = null;
        }
    }

    /** Removes row i and frees its texts; the cursor and scroll stay within the shorter list. */
    public void removeRow(int i) {
        releaseRow(rows[i]);
        System.arraycopy(rows, i + 1, rows, i, count - i - 1);
        rows[--count] = null;
        cursor = Math.max(0, Math.min(cursor, count - 1));
        scroll = Math.max(0, Math.min(scroll, count - visibleRows));
        follow();
    }

    /** Removes every row, frees their texts and puts cursor and scroll back to 0. */
    public void clear() {
        for (int i = 0; i < count; i++) {
            releaseRow(rows[i]);
            rows[i] = null;
        }
        count = 0;
        cursor = 0;
        scroll = 0;
    }

    /**
     * Moves the cursor up (key 2) or down (key 8), wrapping from one end to the other, and
     * scrolls so the cursor row is shown.
     */
    public void moveCursor(int key) {
        if (count == 0) {
            return;
        }
        if (key == 2) {
            cursor = cursor > 0 ? cursor - 1 : count - 1;
        } else if (key == 8) {
            cursor = cursor < count - 1 ? cursor + 1 : 0;
        }
        follow();
    }

    private void follow() {
        if (cursor < scroll) {
            scroll = cursor;
        } else if (cursor >= scroll + visibleRows) {
            scroll = cursor - visibleRows + 1;
        }
    }

    private void releaseRow(Row row) {
        for (int t = row.textIds.length - 1; t >= 0; t--) {
            release(row.textIds[t]);
        }
    }

    /**
     * Draws text id in the field x, y, w, h in the current colour and font. A text that fits is
     * placed by anchor (LEFT, HCENTER or RIGHT; 0 counts as LEFT). A wider one is clipped, or,
     * when highlighted, scrolls sideways with GameCanvas.frameTick. The field replaces the clip
     * while the text is drawn (callers draw it right after clipping to an icon cell).
     */
    public static void drawText(Graphics g, int id, int x, int y, int w, int h, int anchor, boolean highlighted) {
        String s = table[id];
        int tw = g.getFont().stringWidth(s);
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setClip(x, y, w, h);
        if (tw <= w) {
            if ((anchor & Graphics.HCENTER) != 0) {
                x += w - tw >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x += w - tw;
            }
        } else if (highlighted) {
            x -= (GameCanvas.frameTick << 1) % (tw + GAP);
            g.drawString(s, x + tw + GAP, y, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }
}
