import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** The status-menu, station and shop jobs, by key presses on the real screens. */
public class GameJobsTest {
    static final int U = Emulator.UP, D = Emulator.DOWN, L = Emulator.LEFT, R = Emulator.RIGHT, F = Emulator.FIRE;
    static final int MENU = Emulator.SOFT_LEFT, BACK = Emulator.SOFT_RIGHT;
    private Emulator emu;

    private GameScreen field() {
        emu = new Emulator();
        emu.toMainMenu(false);
        emu.toField();
        return GameCanvas.session.menuScreen;
    }

    /** Opens status-menu row n. */
    private void row(int n) {
        emu.press(MENU);
        for (int i = 0; i < n; i++) {
            emu.press(D);
        }
        emu.press(F);
    }

    private static Object get(Object owner, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static String shownText() throws Exception {
        return (String) get(GameCanvas.messageBox, MessageBox.class, "text");
    }

    private static String lastNotice() throws Exception {
        String[] notices = (String[]) get(null, GameSession.class, "noticeTexts");
        return notices[notices.length - 1];
    }

    private static int count(int id) {
        int n = 0;
        for (int i = 0; Settings.inventory != null && i < Settings.inventory.length; i++) {
            n += Settings.inventory[i].id == id ? Settings.inventory[i].count : 0;
        }
        return n;
    }

    @Test
    public void statusPagesTurnAndListEffects() {
        GameScreen menu = field();
        Settings.player.effectTimers[4] = 123;
        Settings.player.effectTimers[7] = 55;
        row(0);
        assertEquals(1, menu.shownScreenId);
        emu.press(D, D); // the second of two effects, and no further
        assertEquals(1, GameCanvas.selectedOption);
        emu.press(R);
        assertEquals(1, menu.subMode);
        emu.press(R);
        assertEquals(2, menu.subMode);
        emu.press(R, L, L);
        assertEquals(1, menu.subMode);
        emu.press(BACK);
        assertEquals(0, menu.shownScreenId);
    }

    @Test
    public void equipmentSlotsChangeStatsAtOnce() throws Exception {
        GameScreen menu = field();
        int attack = Settings.attack;
        row(1);
        emu.press(F); // empty weapon slot: the fitting items
        assertEquals(1, menu.subMode);
        emu.press(MENU);
        assertTrue(shownText().startsWith("铁剑%n%武器  攻击+5"));
        emu.press(BACK, F);
        assertEquals(0, Settings.equipSlots[0]);
        assertEquals(attack + 5, Settings.attack);
        emu.press(F); // filled: change, remove, cancel
        assertEquals(3, menu.subMode);
        emu.press(D, F);
        assertEquals(-1, Settings.equipSlots[0]);
        assertEquals(attack, Settings.attack);

        Settings.removeItem(Settings.inventory[1], 1); // no armour left
        emu.press(D, F);
        assertEquals(4, menu.subMode);
        assertEquals("没有合适的物品", shownText());

        Settings.addItem(new Item((short) 5, (byte) 5, (byte) 15, (byte) 1, 1)); // an amulet, the last fitting item
        int agility = Settings.agility;
        emu.press(BACK, D, F, U, F); // slot 2: the amulet
        emu.press(D, F, U, F); // slot 3: the same amulet, which leaves slot 2
        assertEquals(-1, Settings.equipSlots[2]);
        assertEquals(Settings.inventory.length - 1, Settings.equipSlots[3]);
        assertEquals(agility + 3, Settings.agility);
    }

    @Test
    public void inventoryUsesAndEquips() throws Exception {
        GameScreen menu = field();
        Settings.hp[0] = 40;
        Settings.addItem(new Item((short) 30, (byte) -10, (byte) -20, (byte) 3, 1));
        Settings.addItem(new Item((short) 71, (byte) -10, (byte) -20, (byte) -10, 1));
        row(3);
        emu.press(D, F, D, F); // armour: equip
        assertEquals(1, Settings.equipSlots[1]);
        emu.press(D, D, D, D, D, F, D, F); // potion: use; item 71 keeps it

        assertEquals(70, Settings.hp[0]);
        assertEquals("使用红药水", lastNotice());
        assertEquals(3, count(28));
        emu.press(F, D, D, F); // potion: equip, on the slot screen
        assertEquals(10, menu.shownScreenId);
        emu.press(D, F);
        assertEquals(6, Settings.equipSlots[3]);
        assertEquals(2, menu.shownScreenId);

        emu.press(D, F, D, F); // return charm: to the town, where it is refused
        assertEquals("使用回城符", lastNotice());
        emu.press(F, D, F);
        assertEquals("这里不能使用", lastNotice());
        assertEquals(1, count(40));
        emu.press(BACK, D, F, D, F); // antidote: level 3 needed
        assertEquals(4, menu.subMode);
        assertEquals("条件不足%n%%c1%等级 3%c%%n%制作等级 1", shownText());
        assertEquals(1, count(30));
    }

    @Test
    public void equippingAnAccessoryFromTheInventoryChangesStatsAtOnce() {
        field();
        Settings.addItem(new Item((short) 5, (byte) 5, (byte) 15, (byte) 1, 1)); // an amulet, the last row
        int agility = Settings.agility;
        row(3);
        emu.press(U, F, D, F, F); // up wraps to the last row: equip, into slot 2
        assertEquals(8, Settings.equipSlots[2]);
        assertEquals(agility + 3, Settings.agility);
    }

    @Test
    public void usingUpAStackKeepsTheEquippedMarksOnTheirItems() throws Exception {
        GameScreen menu = field();
        Settings.inventory[6].count = 1; // the last potion
        Settings.equipSlots[2] = 7; // the return charm
        row(3);
        emu.press(D, D, D, D, D, D, F, D, F); // use the potion
        assertEquals(6, Settings.equipSlots[2]);
        boolean[] marks = (boolean[]) get(menu, GameScreen.class, "ownedFlags");
        assertTrue(marks[6]);
        assertFalse(marks[5]);
    }

    @Test
    public void usingUpTheLastRowOfAnUnscrolledListKeepsItShown() {
        field();
        Settings.removeItem(Settings.inventory[7], 1); // no return charm
        Settings.removeItem(Settings.inventory[5], 3); // six rows, all in view: the potion is the last
        Settings.inventory[5].count = 1;
        row(3);
        emu.press(U, F, D, F); // up wraps to the potion: use it
        assertEquals(5, Settings.inventory.length);
        assertEquals(4, GameCanvas.recordList.cursor);
        assertEquals(0, GameCanvas.recordList.scroll);
    }

    @Test
    public void questsAreAbandonedHandedInAndRewarded() throws Exception {
        GameScreen menu = field();
        int money = Settings.money;
        row(2);
        emu.press(D, F); // quest 51's detail
        assertTrue(shownText().startsWith("铁匠要你把制作等级练到2。%n%制作等级 1/2"));
        emu.press(F, F); // abandon? no
        assertEquals(2, Settings.questCount);
        emu.press(F, U, F); // abandon? yes
        assertEquals(6, menu.shownScreenId);
        assertEquals(1, Settings.questCount);
        emu.press(BACK, BACK);
        emu.hold(R, 10);
        emu.hold(D, 6);
        emu.press(F); // the quest giver: quest 50 in hand-in mode
        assertEquals(7, menu.shownScreenId);
        emu.press(F);
        assertEquals(41, GameCanvas.session.state);
        assertEquals(5, count(9));
        assertEquals("任务完成", lastNotice());
        emu.press(F, F, R); // the second reward of two, with its icon (the item strip's colour)
        assertEquals(256, emu.pixels(0x78AA5A));
        emu.press(F);
        assertEquals(1, count(4));
        assertEquals(0, count(2));
        assertEquals(money + 100, Settings.money);
        assertEquals(0, Settings.questCount);
    }

    /** Each station: stove (yield), furnace (craft experience; 附魔 refuses a pair), anvil (skill experience). */
    @Test
    public void stationsCraft() throws Exception {
        GameScreen menu = field();
        emu.hold(L, 10);
        emu.hold(U, 8);
        emu.press(F, F); // stove, smelting
        assertEquals(4, menu.shownScreenId);
        emu.press(R); // the ingredient box's second page: requirements
        assertEquals(1, GameCanvas.pageIndex);
        emu.press(F, F, F, D, F, F, MENU, R, R, F); // both ingredients, 3 batches, each yields 2

        assertEquals(6, count(11));
        assertEquals(1, count(8));
        assertEquals("获得铁锭×6", lastNotice());
        emu.press(F); // now unaffordable
        assertEquals(1, menu.overlayState);
        emu.press(BACK, BACK, D, D, D, D, D, F);
        assertEquals(41, GameCanvas.session.state);

        emu.hold(R, 79);
        emu.hold(U, 5);
        emu.press(F, F, F, F, F, D, F, F, MENU, F); // furnace, accessories: an amulet
        assertEquals(1, count(5));
        assertEquals(1, Settings.craftExp);
        Settings.addItem(new Item((short) 1, (byte) 0, (byte) 0, (byte) 1, 1)); // a sword with an attribute
        emu.press(BACK, D, D, F, F, F, F, D, F, F, MENU); // 附魔: it comes first, with fire essence
        assertEquals("refused: a message", 1, menu.overlayState);
        assertEquals("无", shownText());
        emu.press(BACK); // back to the chosen pair, nothing taken
        assertEquals(0, menu.overlayState);
        assertEquals(1, menu.subMode);
        assertEquals(2, count(1));
        assertEquals(3, count(7));
        emu.press(U, F, D, F, MENU, F); // the plain sword takes the essence's attribute
        assertEquals(2, count(7));
        emu.press(BACK, D, F);
        emu.hold(L, 8);
        emu.hold(D, 25);
        emu.press(F, D, D, F, F, F, D, F, F, MENU, F); // anvil: fire essence and water crystal fuse
        assertEquals(1, count(6));
        assertEquals(1, Settings.skillExp[4]);
        assertEquals("获得下品雷灵石", lastNotice());
    }

    @Test
    public void shopBuysWithinCapsAndSells() throws Exception {
        GameScreen menu = field();
        emu.hold(R, 40);
        emu.hold(U, 10);
        emu.press(F, F, MENU);
        assertTrue(shownText().startsWith("天赋丹%n%宝物"));
        emu.press(BACK, F, R, F); // one at a time
        assertEquals(1, count(75));
        assertArrayEquals(new int[] {200, 200, 200, 200}, Settings.stats[0]);
        int[] shown = {Settings.attack, Settings.defense, Settings.agility, Settings.luck};
        Settings.recalcStats(); // what loading the saved game computes
        assertArrayEquals("stats raised at once", new int[] {Settings.attack, Settings.defense, Settings.agility, Settings.luck}, shown);
        assertEquals(11, GameCanvas.recordList.count);
        Settings.condition[0] = 3;
        emu.press(F, F);
        assertEquals(10, Settings.condition[0]);
        assertEquals(0, Settings.money);
        Settings.money = 100;
        emu.press(D, D, D, D, D, D, F, U, U, U, F); // herbs at 10: the money allows 10
        assertEquals(20, count(9));
        assertEquals(0, Settings.money);
        Settings.money = 1000;
        Settings.inventory[3].count = 95;
        emu.press(F, U, F); // the stack allows 4
        assertEquals(99, count(9));
        assertEquals(960, Settings.money);

        emu.press(BACK, D, F); // sell
        assertEquals(12, menu.shownScreenId);
        int rows = GameCanvas.recordList.count;
        emu.press(D, D, MENU);
        assertTrue(shownText().startsWith("铁矿%n%材料"));
        emu.press(BACK, F, U, F);
        assertEquals(0, count(8));
        assertEquals(970, Settings.money);
        assertEquals(rows - 1, GameCanvas.recordList.count);
    }
}
