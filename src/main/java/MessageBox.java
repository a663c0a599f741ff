import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A block of text wrapped to the width given to setSize. Chinese wraps between any two
 * characters, but a closing mark (，。？ ...) never opens a line; a run of Latin letters, digits
 * or signs stays whole where it fits on a line. Markers: %n% starts a new line, %p% a new page,
 * and %c1% ... %c% draws the text between them in red. A page also ends when it holds as many
 * lines as fit in the view height. Lines are GameCanvas.lineSpacing apart, each drawn
 * textBaseline below its top.
 */
public class MessageBox {
    private static final char RED_ON = '\u0001';
    private static final char RED_OFF = '\u0002';
    private static final int RED = 0xFF0000;
    /** Marks that may not open a line. */
    private static final String CLOSING = "，。、？！：；）」』》…";

    /** The height of the view, as given to setSize. */
    public int viewHeight;
    private int width;
    private Font font;
    private int textColor;
    private String text;
    private String[] lines = new String[8];
    private int lineCount;
    private int[] pageStarts = new int[4];
    private int pages = 1;

    /** Sets the font; the text is wrapped again with it. */
    public void setFont(Font font) {
        this.font = font;
        wrap();
    }

    /** Sets the wrap width and the view height; the text is wrapped again. */
    public void setSize(int width, int height) {
        this.width = width;
        this.viewHeight = height;
        wrap();
    }

    /** Sets the colour of the text outside red spans. */
    public void setTextColor(int color) {
        textColor = color;
    }

    /** Replaces the text and wraps it. */
    public void setText(String text) {
        this.text = text;
        wrap();
    }

    /** Drops the text; font, size and colour stay. */
    public void reset() {
        text = null;
        lineCount = 0;
        pages = 1;
    }

    /** Sets line i directly, without wrapping. */
    public void setLine(int i, String s) {
        text = null;
        if (i >= lines.length) {
            String[] grown = new String[i + 8];
            System.arraycopy(lines, 0, grown, 0, lineCount);
            lines = grown;
        }
        lines[i] = s;
        lineCount = Math.max(lineCount, i + 1);
    }

    /** The height of all lines: lines × lineSpacing. */
    public int contentHeight() {
        return lineCount * GameCanvas.lineSpacing;
    }

    /** The number of pages (%p% or a full view starts one); a trailing %p% opens no page. */
    public int pageCount() {
        return pages;
    }

    /** Draws every line, the first row starting at y. */
    public void paint(Graphics g, int x, int y) {
        paintRows(g, x, y, 0, lineCount, Graphics.LEFT);
    }

    /** Draws the lines of one page, the first row starting at y. */
    public void paintPage(Graphics g, int x, int y, int page) {
        paintRows(g, x, y, pageStarts[page], pageEnd(page), Graphics.LEFT);
    }

    /**
     * Draws one page inside the box at x, y of the setSize width and viewHeight. anchor places
     * the lines in the box: HCENTER centres each line, VCENTER the block (20 = TOP | LEFT). With
     * clip set, nothing is drawn outside the box.
     */
    public void paintWrapped(Graphics g, int x, int y, int anchor, int page, boolean clip) {
        int from = pageStarts[page];
        int to = pageEnd(page);
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        if (clip) {
            g.clipRect(x, y, width, viewHeight);
        }
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top += Math.max(0, viewHeight - (to - from) * GameCanvas.lineSpacing) >> 1;
        }
        paintRows(g, x, top, from, to, anchor);
        g.setClip(cx, cy, cw, ch);
    }

    private int pageEnd(int page) {
        return page + 1 < pages ? pageStarts[page + 1] : lineCount;
    }

    private void paintRows(Graphics g, int x, int y, int from, int to, int anchor) {
        g.setFont(font);
        for (int i = from; i < to; i++) {
            String s = lines[i];
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lx += width - lineWidth(s) >> 1;
            }
            int ly = y + (i - from) * GameCanvas.lineSpacing + GameCanvas.textBaseline;
            int start = 0;
            g.setColor(textColor);
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                if (c == RED_ON || c == RED_OFF) {
                    lx = drawPart(g, s, start, k, lx, ly);
                    g.setColor(c == RED_ON ? RED : textColor);
                    start = k + 1;
                }
            }
            drawPart(g, s, start, s.length(), lx, ly);
        }
    }

    private int drawPart(Graphics g, String s, int from, int to, int x, int y) {
        if (to > from) {
            g.drawSubstring(s, from, to - from, x, y, Graphics.TOP | Graphics.LEFT);
            x += font.substringWidth(s, from, to - from);
        }
        return x;
    }

    /** The pixel width of a line without its colour markers. */
    private int lineWidth(String s) {
        StringBuffer plain = new StringBuffer();
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c != RED_ON && c != RED_OFF) {
                plain.append(c);
            }
        }
        return font.stringWidth(plain.toString());
    }

    /** A character that belongs to an unbreakable Latin run (letters, digits, signs). */
    private static boolean isWordChar(char c) {
        return c > ' ' && c < 127 && c != '%';
    }

    /** Breaks the text into lines and pages. */
    private void wrap() {
        if (text == null || font == null) {
            return;
        }
        lineCount = 0;
        pages = 1;
        StringBuffer line = new StringBuffer();
        int used = 0;
        boolean red = false;
        int n = text.length();
        int i = 0;
        while (i < n) {
            if (text.startsWith("%n%", i)) {
                endLine(line, red);
                used = 0;
                i += 3;
            } else if (text.startsWith("%p%", i)) {
                if (used > 0) {
                    endLine(line, red);
                    used = 0;
                }
                newPage();
                i += 3;
            } else if (text.startsWith("%c1%", i)) {
                line.append(RED_ON);
                red = true;
                i += 4;
            } else if (text.startsWith("%c%", i)) {
                line.append(RED_OFF);
                red = false;
                i += 3;
            } else {
                int j = i + 1;
                if (isWordChar(text.charAt(i))) {
                    while (j < n && isWordChar(text.charAt(j))) {
                        j++;
                    }
                }
                int w = font.substringWidth(text, i, j - i);
                if (w <= width) {
                    used = place(line, i, j, w, used, red);
                } else {
                    // A run wider than a whole line is broken per character.
                    for (int k = i; k < j; k++) {
                        used = place(line, k, k + 1, font.charWidth(text.charAt(k)), used, red);
                    }
                }
                i = j;
            }
        }
        if (used > 0) {
            endLine(line, red);
        }
        if (pages > 1 && pageStarts[pages - 1] == lineCount) {
            pages--;
        }
    }

    /**
     * Puts the text from..to, w wide, on the line, ending the line first when it would not fit
     * (a space that would open the next line is dropped). Returns the new width of the line.
     */
    private int place(StringBuffer line, int from, int to, int w, int used, boolean red) {
        if (used > 0 && used + w > width) {
            // A closing mark never starts a line: the character before it goes down with it.
            String carry = "";
            int last = line.length() - 1;
            if (CLOSING.indexOf(text.charAt(from)) >= 0 && last > 0 && line.charAt(last) > 127) {
                carry = line.toString().substring(last);
                line.setLength(last);
            }
            endLine(line, red);
            if (text.charAt(from) == ' ') {
                return 0;
            }
            line.append(carry);
            used = font.stringWidth(carry);
        }
        line.append(text.substring(from, to));
        return used + w;
    }

    /** Starts a page at the next line, unless the current page is still empty. */
    private void newPage() {
        if (lineCount > pageStarts[pages - 1]) {
            if (pages == pageStarts.length) {
                int[] grown = new int[pages << 1];
                System.arraycopy(pageStarts, 0, grown, 0, pages);
                pageStarts = grown;
            }
            pageStarts[pages++] = lineCount;
        }
    }

    /**
     * Ends the current line, first starting a page when the current one holds as many lines as
     * the view does; a red span open at the break goes on in the next line.
     */
    private void endLine(StringBuffer line, boolean red) {
        int perPage = viewHeight / GameCanvas.lineSpacing;
        if (perPage > 0 && lineCount - pageStarts[pages - 1] == perPage) {
            newPage();
        }
        if (lineCount == lines.length) {
            String[] grown = new String[lineCount << 1];
            System.arraycopy(lines, 0, grown, 0, lineCount);
            lines = grown;
        }
        lines[lineCount++] = line.toString();
        line.setLength(0);
        if (red) {
            line.append(RED_ON);
        }
    }
}
