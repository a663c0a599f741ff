/*
 * Checks text layout, the shared record list and what the game's screens draw, by painting into a
 * recording Graphics. Screen forwards every call to the Graphics of a real 240×320 image. For each
 * string whose box meets the clip it notes the text, its left edge, right edge, y and colour.
 * Arrow triangles are noted as a direction letter plus "+" for yellow or "-" for grey. The look
 * helper paints one game frame onto a fresh Screen, and lines paints a MessageBox either whole or
 * as one page. The game-screen tests reach each screen through key presses on an Emulator, then
 * compare the recorded texts, boxes and arrows.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Wrapping, paging, the shared list and its text table; what help, about and the game's lists show. */
public class UiTest {
    /** Draws into an image and notes the texts left visible by the clip, and the arrows. */
    static class Screen extends Graphics {
        /**
         * A real image's Graphics supplies the font metrics and clip that the visibility test
         * below relies on.
         */
        final Graphics g = Image.createImage(240, 320).getGraphics();
        final List<String> texts = new ArrayList<>();
        /**
         * Parallel to texts: entry i describes texts[i].
         */
        final List<int[]> boxes = new ArrayList<>(); // x, right, y, colour of each text
        String arrows = "";

        void text(String s, int x, int y, int a) {
            int w = g.getFont().stringWidth(s);
            // Moves x to the text's left edge by its horizontal anchor: for a 40-pixel string with
            // HCENTER at x 120 the left edge is 100; RIGHT subtracts the full width; otherwise x
            // stays.
            x -= (a & HCENTER) != 0 ? w / 2 : (a & RIGHT) != 0 ? w : 0;
            // Keeps a string only if its box, treating y as the top and the font height as the
            // extent, overlaps the clip rectangle; clipped-away text is not recorded.
            if (x < g.getClipX() + g.getClipWidth() && x + w > g.getClipX() && y < g.getClipY() + g.getClipHeight() && y + g.getFont().getHeight() > g.getClipY()) {
                texts.add(s);
                boxes.add(new int[] {x, x + w, y, g.getColor()});
            }
        }

        /** The lines of text drawn, pieces at one height joined. */
        List<String> lines() {
            List<String> out = new ArrayList<>();
            for (int i = 0; i < texts.size(); i++) {
                // Only consecutive pieces sharing a y are joined, so a line drawn in several
                // colours comes back as one string.
                if (i > 0 && boxes.get(i)[2] == boxes.get(i - 1)[2]) out.set(out.size() - 1, out.get(out.size() - 1) + texts.get(i));
                else out.add(texts.get(i));
            }
            return out;
        }

        public void drawString(String s, int x, int y, int a) { text(s, x, y, a); g.drawString(s, x, y, a); }
        /**
         * Records just the drawn substring, so callers see the visible slice rather than the whole
         * source string.
         */
        public void drawSubstring(String s, int o, int n, int x, int y, int a) { text(s.substring(o, o + n), x, y, a); g.drawSubstring(s, o, n, x, y, a); }
        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
            // Only yellow and grey triangles count as arrows; triangles of any other colour are
            // drawn but not recorded.
            String lit = g.getColor() == 0xFFFF00 ? "+" : g.getColor() == 0x808080 ? "-" : null;
            // Equal y2 and y3 mean a horizontal base, so the apex y1 decides U or D; otherwise x1
            // against x2 decides L or R. For example, "U-D+" is a grey up arrow followed by a lit
            // down arrow.
            if (lit != null) arrows += (y2 == y3 ? (y1 < y2 ? "U" : "D") : (x1 < x2 ? "L" : "R")) + lit;
            g.fillTriangle(x1, y1, x2, y2, x3, y3);
        }
        public void setColor(int c) { g.setColor(c); }
        public int getColor() { return g.getColor(); }
        public void setFont(Font f) { g.setFont(f); }
        public Font getFont() { return g.getFont(); }
        public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
        public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
        public int getClipX() { return g.getClipX(); }
        public int getClipY() { return g.getClipY(); }
        public int getClipWidth() { return g.getClipWidth(); }
        public int getClipHeight() { return g.getClipHeight(); }
        public void drawImage(Image i, int x, int y, int a) { g.drawImage(i, x, y, a); }
        public void drawRegion(Image i, int a, int b, int c, int d, int e, int f, int h, int k) { g.drawRegion(i, a, b, c, d, e, f, h, k); }
        public void drawLine(int a, int b, int c, int d) { g.drawLine(a, b, c, d); }
        public void drawRect(int a, int b, int c, int d) { g.drawRect(a, b, c, d); }
        public void fillRect(int a, int b, int c, int d) { g.fillRect(a, b, c, d); }
        public void drawRoundRect(int a, int b, int c, int d, int e, int f) { g.drawRoundRect(a, b, c, d, e, f); }
    }

    /** One frame of the game, painted onto a Screen. */
    static Screen look(Emulator emu) {
        Screen s = new Screen();
        s.setClip(0, 0, 240, 320);
        GameCanvas.lastMillis = System.currentTimeMillis();
        emu.canvas.paint(s);
        return s;
    }

    static List<String> lines(MessageBox box, int page) {
        Screen s = new Screen();
        s.setClip(0, 0, 240, 320);
        // A negative page paints the whole box; otherwise only that page is painted.
        if (page < 0) box.paint(s, 0, 0); else box.paintPage(s, 0, 0, page);
        return s.lines();
    }

    @Test
    public void messageBoxWrapsMarksAndPages() {
        // The Emulator is built only so that GameCanvas fonts and lineSpacing are set up.
        new Emulator();
        Font f = GameCanvas.fontMain;
        int ls = GameCanvas.lineSpacing;
        MessageBox box = new MessageBox();
        box.setFont(f);
        // Width is exactly eight CJK characters plus "12", and the height is two lines.
        box.setSize(f.stringWidth("一二三四五六七八12"), ls * 2);
        box.setText("一二三四五六七八12345");
        // The break falls after 八 and the digits stay together on the second line.
        assertEquals(Arrays.asList("一二三四五六七八", "12345"), lines(box, -1));
        box.setText("一二三四五六七八九？");
        // The break falls after 八, and 九 stays on one line with the question mark.
        assertEquals(Arrays.asList("一二三四五六七八", "九？"), lines(box, -1));

        // %c1% switches to red and %c% back to black; the ten red characters wrap as eight plus
        // two, giving four separate draws.
        box.setText("黑%c1%红红红红红红红红红红%c%黑");
        Screen s = new Screen();
        s.setClip(0, 0, 240, 320);
        box.paint(s, 0, 0);
        assertEquals(Arrays.asList("黑", "红红红红红红红红", "红红", "黑"), s.texts);
        int[] colours = new int[4];
        // Only the low 24 bits are compared, ignoring any high bits getColor may carry.
        for (int i = 0; i < 4; i++) colours[i] = s.boxes.get(i)[3] & 0xFFFFFF;
        assertArrayEquals(new int[] {0, 0xFF0000, 0xFF0000, 0}, colours);

        // Two lines fill the two-line view, so 丙 opens page 1; %p% opens page 2; a trailing %p% none.
        box.setText("甲%n%乙%n%丙%p%丁%p%");
        // The four text lines make the content height, while the page marks add none.
        assertEquals(4 * ls, box.contentHeight());
        assertEquals(3, box.pageCount());
        assertEquals(Arrays.asList("丙"), lines(box, 1));
        assertEquals(Arrays.asList("丁"), lines(box, 2));
    }

    @Test
    public void listCursorFollowsAndTextIdsAreReused() {
        new Emulator();
        RecordList list = new RecordList();
        list.setup(100, 68, GameCanvas.fontMain, 100, 20, 4, 1);
        // With these settings, the 68-pixel height and 20-pixel rows give 3 visible rows.
        assertEquals(3, list.visibleRows);
        for (int i = 0; i < 5; i++) list.addRow(i, new String[] {"行" + i, "多余"}, new int[] {60});
        // Only one width is passed, so only one text id is kept and the extra string is dropped.
        assertEquals(1, list.rows[4].textIds.length);
        // Each step moves the cursor down one row; scroll changes only when the cursor would leave
        // the three visible rows, and past the last row the cursor wraps to row 0 with scroll 0.
        int[][] cursorScroll = {{1, 0}, {2, 0}, {3, 1}, {4, 2}, {0, 0}};
        for (int[] cs : cursorScroll) {
            list.moveCursor(8);
            assertArrayEquals(cs, new int[] {list.cursor, list.scroll});
        }
        // From row 0 this moves upward and wraps to the last row, scrolling it into view.
        list.moveCursor(2);
        assertArrayEquals(new int[] {4, 2}, new int[] {list.cursor, list.scroll});

        int freed = list.rows[4].textIds[0];
        list.removeRow(4);
        // Removing the last row leaves 4 rows, pulls the cursor back to 3 and scroll to 1.
        assertArrayEquals(new int[] {4, 3, 1}, new int[] {list.count, list.cursor, list.scroll});
        // The next added text gets the id just freed, so ids are reused.
        assertEquals(freed, list.addText("新的一行文字很长很长", 60));

        // The field replaces the clip (callers clip to an icon cell first); a wider text is cut
        // at the field when not highlighted and scrolls sideways when highlighted.
        Screen s = new Screen();
        s.setClip(0, 0, 16, 16);
        // A fixed frameTick makes the highlighted text's sideways offset repeatable.
        GameCanvas.frameTick = 5;
        RecordList.drawText(s, freed, 40, 0, 60, 20, 20, false);
        RecordList.drawText(s, freed, 40, 30, 60, 20, 20, true);
        // Both strings are recorded even though the clip was 16×16 at the origin, which shows
        // drawText sets its own clip.
        assertEquals(Arrays.asList("新的一行文字很长很长", "新的一行文字很长很长"), s.texts);
        assertEquals(40, s.boxes.get(0)[0]);
        // The unhighlighted text starts at the field's x of 40; the highlighted one has moved left
        // of it.
        assertTrue(s.boxes.get(1)[0] < 40);
    }

    /** Job 2: help and about wrap inside the panel; arrows light only where scrolling can go. */
    @Test
    public void helpAndAboutTextsFitAndArrowsFollowTheScroll() {
        Emulator emu = new Emulator();
        emu.toMainMenu(false);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.FIRE);
        // One DOWN from the first menu row and FIRE opens help, which is state 1.
        emu.until("help", 100, () -> GameCanvas.currentState == 1 && GameCanvas.stateTimer == 0);
        Screen s = look(emu);
        assertTrue(s.texts.contains("帮助"));
        assertTrue(s.texts.contains("1/3/7/9键-使用道具"));
        // The real help text fits its view, so no arrows are drawn.
        assertEquals("", s.arrows);

        StringBuffer longText = new StringBuffer();
        for (int i = 0; i < 12; i++) longText.append("第").append(i).append("行%n%");
        GameCanvas.messageBox.setText(longText.toString());
        // With twelve lines the text overflows, so the up arrow is grey and the down arrow is lit.
        assertEquals("U-D+", look(emu).arrows);
        // Holding DOWN scrolls until the scroll speed is 0 past the top; after the release the
        // arrows swap.
        emu.canvas.keyPressed(Emulator.DOWN);
        emu.until("the end", 200, () -> GameCanvas.scrollSpeed == 0 && GameCanvas.scrollOffset > 0);
        emu.canvas.keyReleased(Emulator.DOWN);
        assertEquals("U+D-", look(emu).arrows);

        emu.press(Emulator.SOFT_RIGHT);
        emu.until("menu", 100, () -> GameCanvas.currentState == -6 && emu.canvas.menuPhase == 2);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.FIRE);
        emu.until("about", 100, () -> GameCanvas.currentState == 4 && GameCanvas.stateTimer == 0);
        s = look(emu);
        assertTrue(s.texts.contains("关于"));
        assertTrue(s.texts.contains("support@studio.example"));
        // Every drawn text lies between x 32 and 208, inside the panel.
        for (int[] b : s.boxes) assertTrue(b[0] >= 32 && b[1] <= 208);
    }

    /** The status menu's help (row 4) and settings (row 5) screens are titled by their own rows. */
    @Test
    public void helpAndSettingsScreensNameThemselves() {
        Emulator emu = new Emulator();
        emu.toMainMenu(false);
        emu.toField();
        emu.press(Emulator.SOFT_LEFT);
        // Four DOWN presses from the top select row 4; after backing out, one more DOWN reaches
        // row 5.
        for (int i = 0; i < 4; i++) emu.press(Emulator.DOWN);
        emu.press(Emulator.FIRE);
        Screen s = look(emu);
        assertTrue(s.texts.contains("帮助"));
        assertFalse(s.texts.contains("设置"));
        emu.press(Emulator.SOFT_RIGHT);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.FIRE);
        s = look(emu);
        assertTrue(s.texts.contains("设置"));
        assertFalse(s.texts.contains("帮助"));
    }

    /** Job 3: the game's list screens show their rows, n/m counter and page arrows. */
    @Test
    public void listScreensShowRowsCountersAndArrows() {
        Emulator emu = new Emulator();
        emu.toMainMenu(false);
        emu.toField();
        emu.press(Emulator.SOFT_LEFT);
        String[] menuRows = {"装备", "任务", "物品"};
        String[][] shown = {{"装备", "无"}, {"任务", "1/2", "名称", "采集草药", "铁匠的委托"}, {"物品", "1/8", "名称", "数量", "铁剑"}};
        String[] arrows = {"", "U-D-", "R+"};
        // Each pass goes one row further down the status menu. The list on the third pass is left
        // open, so the RIGHT press below pages inside it.
        for (int i = 0; i < 3; i++) {
            emu.press(Emulator.DOWN);
            emu.press(Emulator.FIRE);
            Screen s = look(emu);
            for (String t : shown[i]) assertTrue(menuRows[i] + " shows " + t, s.texts.contains(t));
            assertEquals(menuRows[i], arrows[i], s.arrows);
            // The equipment screen shows six "无" rows.
            if (i == 0) assertEquals(6, s.texts.stream().filter("无"::equals).count());
            if (i < 2) emu.press(Emulator.SOFT_RIGHT);
        }
        emu.press(Emulator.RIGHT);
        Screen s = look(emu);
        // After one RIGHT the counter reads 7/8 and only a lit left arrow remains.
        assertTrue(s.texts.contains("7/8"));
        assertEquals("L+", s.arrows);
        // Two SOFT_RIGHT presses close the list and the status menu, back to the field.
        emu.press(Emulator.SOFT_RIGHT);
        emu.press(Emulator.SOFT_RIGHT);

        // To the crafting station left above the start: the category popup, then a recipe list.
        emu.hold(Emulator.LEFT, 14);
        emu.hold(Emulator.UP, 10);
        emu.press(Emulator.FIRE);
        assertTrue(look(emu).texts.containsAll(Arrays.asList("冶炼", "制药", "精炼", "研磨", "药剂", "返回")));
        emu.press(Emulator.FIRE);
        s = look(emu);
        assertTrue(s.texts.containsAll(Arrays.asList("冶炼", "1/1", "铁锭", "铁矿 × 3", "需求：")));
        assertEquals("R+", s.arrows);
        emu.press(Emulator.SOFT_RIGHT);
        emu.press(Emulator.SOFT_RIGHT);

        // Right into the town, to the shop: buy list, then sell list.
        emu.hold(Emulator.RIGHT, 57);
        emu.hold(Emulator.UP, 4);
        emu.press(Emulator.FIRE);
        emu.press(Emulator.FIRE);
        s = look(emu);
        assertTrue(s.texts.containsAll(Arrays.asList("购买", "1/12", "价格", "天赋丹", "400")));
        assertEquals("R+", s.arrows);
        emu.press(Emulator.SOFT_RIGHT);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.FIRE);
        s = look(emu);
        assertTrue(s.texts.containsAll(Arrays.asList("出售", "1/8", "价格", "铁剑", "10")));
        assertEquals("R+", s.arrows);
    }

    /** Job 1: the save list's rows, counter, popup and message; a used row's level, place and h:mm:ss. */
    @Test
    public void saveListShowsEmptyAndUsedRows() {
        Emulator emu = new Emulator();
        emu.toMainMenu(false);
        emu.toField();
        // This key sequence leads from the field through the status menu to the save list, which
        // is state -11.
        for (int key : new int[] {Emulator.SOFT_LEFT, Emulator.UP, Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.FIRE}) emu.press(key);
        emu.until("save list", 100, () -> GameCanvas.currentState == -11 && GameCanvas.stateTimer == 0);
        Screen s = look(emu);
        assertTrue(s.texts.containsAll(Arrays.asList("保存", "1/5")));
        // Three of the five rows are empty.
        assertEquals(3, s.texts.stream().filter("- 新记录 -"::equals).count());
        assertEquals(5, GameCanvas.recordList.count);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.FIRE);
        // FIRE on the second row opens a popup with its counter and the save and cancel options.
        assertTrue(look(emu).texts.containsAll(Arrays.asList("2/5", "保存", "取消")));
        emu.press(Emulator.UP);
        emu.press(Emulator.FIRE);
        List<String> lines = look(emu).lines();
        // The message wraps over the last two drawn lines, so joining them must give the whole
        // option text.
        String message = lines.get(lines.size() - 2) + lines.get(lines.size() - 1);
        assertEquals(GameStrings.saveLoadOptions[4], message);
        // The second line must not begin with the full-width question mark.
        assertFalse(lines.get(lines.size() - 1).startsWith("？"));

        // 3,723,000 ms is 3,723 s, or 1 h 2 min 3 s, so the row shows 1:02:0 followed by a single
        // digit.
        GameCanvas.playedMillis = 3723000; // plus the few seconds since the start
        emu.press(Emulator.FIRE);
        s = look(emu);
        assertTrue(s.texts.containsAll(Arrays.asList("等级1", "青石村")));
        assertTrue(s.texts.stream().anyMatch(t -> t.matches("1:02:0\\d")));
        // Saving fills one row, leaving two empty ones.
        assertEquals(2, s.texts.stream().filter("- 新记录 -"::equals).count());

        // Main-menu item 0 now opens the load list, which shows the same row.
        emu.press(Emulator.SOFT_RIGHT);
        emu.press(Emulator.FIRE);
        emu.until("title", 200, () -> GameCanvas.currentState == -5);
        emu.press(Emulator.FIRE);
        emu.until("main menu", 200, () -> GameCanvas.currentState == -6 && emu.canvas.menuPhase == 2);
        emu.press(Emulator.FIRE);
        emu.until("load list", 100, () -> GameCanvas.currentState == -11 && GameCanvas.stateTimer == 0);
        s = look(emu);
        assertTrue(s.texts.containsAll(Arrays.asList("读取", "等级1", "青石村")));
        assertTrue(s.texts.stream().anyMatch(t -> t.matches("1:02:0\\d")));
    }
}
