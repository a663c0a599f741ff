/*
 * Plays the game through an Emulator that feeds key presses and frames to the canvas, then asserts
 * on the static fields of GameCanvas, GameSession and Settings. newGame, openSettings,
 * leaveToSaveList and choose are fixed key sequences, each starting from the screen the one before
 * it leaves. A change to a menu's row order therefore breaks every test that uses them. game()
 * turns all saved fields into one string, so a save and a later load can be compared whole. Record
 * 2 holds the volume, record 3 the save list rows, and records 4..8 the game data per row.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * GameSession, the game behind canvas state -7, driven through the canvas with keys and frames:
 * the six jobs of the session, then the save target. Each test starts its own emulator.
 */
public class SessionTest {
    /**
     * Set by each test before any helper runs, since every helper presses through it.
     */
    private Emulator emu;

    private static GameSession session() {
        return GameCanvas.session;
    }

    /** A new game in the field of a fresh emulator, sound off. */
    private void newGame() {
        emu = new Emulator();
        // false answers the sound prompt with sound off; the settings test passes true so that the
        // volume row can be changed.
        emu.toMainMenu(false);
        emu.toField();
    }

    /**
     * Scene is the session's state inside canvas state -7. A negative screen skips the menu check
     * for scenes without a menu, such as 41 and 48.
     */
    private void assertScene(int scene, int screen) {
        assertEquals(-7, GameCanvas.currentState);
        assertEquals(scene, session().state);
        if (screen >= 0) {
            assertEquals(screen, session().menuScreen.shownScreenId);
        }
    }

    /** From the field: status menu, last row (settings). */
    private void openSettings() {
        // UP from the first row wraps to the last, so this works only while settings stays the
        // last status-menu row.
        emu.press(Emulator.SOFT_LEFT, Emulator.UP, Emulator.FIRE);
        assertScene(50, 3);
    }

    /** From the field: settings, "exit", confirm: the save list over a black screen. */
    private void leaveToSaveList() {
        openSettings();
        // The two DOWNs reach exit, the first FIRE opens it and the second confirms.
        emu.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.FIRE);
        emu.until("save list", 5, () -> GameCanvas.currentState == -11);
        // Kind 0 is the save list; the load list shows kind 1.
        assertEquals(0, emu.canvas.menuKind);
        assertTrue(GameCanvas.blankScreen);
    }

    /**
     * In the save or load list: opens a row's options, moves up from the last one (cancel) and
     * confirms. Up 1 is "save" on an empty save row, "delete" on a used one, "load" in the load list.
     */
    private void choose(int row, int up) {
        // Moves one row at a time, so the row must exist or the loop never ends.
        while (GameCanvas.recordList.cursor != row) {
            emu.press(GameCanvas.recordList.cursor < row ? Emulator.DOWN : Emulator.UP);
        }
        emu.press(Emulator.FIRE);
        // Each UP moves from cancel toward the first option. The final two FIREs pick the option
        // and then confirm it.
        for (int i = 0; i < up; i++) {
            emu.press(Emulator.UP);
        }
        emu.press(Emulator.FIRE, Emulator.FIRE);
    }

    /** Everything a save holds, as text. */
    private static String game() {
        // Fields go in a fixed order, and the quest arrays are cut to questCount so unused tail
        // entries cannot make two equal games differ.
        StringBuilder s = new StringBuilder();
        s.append(GameSession.location).append(' ').append(GameSession.heroX).append(' ').append(GameSession.heroY)
                .append(" money ").append(Settings.money).append(" level ").append(Settings.level[0])
                .append(' ').append(Settings.exp[0]).append(' ').append(Settings.hp[0]).append(' ').append(Settings.maxHp[0])
                .append(Arrays.toString(Settings.stats[0])).append(Settings.alignment[0]).append(' ').append(Settings.condition[0])
                .append(' ').append(Settings.fatigue[0]).append(" craft ").append(Settings.craftLevel).append(' ').append(Settings.craftExp)
                .append(Arrays.toString(Settings.skillExp)).append(" items");
        // Writes each stack as id/attribute/quality/level x count in inventory order, so reordered
        // stacks count as a difference.
        for (Item item : Settings.inventory) {
            s.append(' ').append(item.id).append('/').append(item.attribute).append('/').append(item.quality)
                    .append('/').append(item.level).append('x').append(item.count);
        }
        s.append(" equip ").append(Arrays.toString(Settings.equipSlots)).append(" quests ").append(Settings.questCount)
                .append(Arrays.toString(Arrays.copyOf(Settings.questIds, Settings.questCount)))
                .append(Arrays.toString(Arrays.copyOf(Settings.questState, Settings.questCount))).append(Settings.currentQuest)
                .append(" effects ").append(Arrays.toString(Settings.player.effectTimers));
        return s.toString();
    }

    /**
     * Matches on id alone, whatever the attribute, quality or level; returns -1 when no stack has
     * the id.
     */
    private static int indexOf(int id) {
        for (int i = 0; i < Settings.inventory.length; i++) {
            if (Settings.inventory[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void newGameGoesThroughThePrologueToTheField() {
        emu = new Emulator();
        emu.toMainMenu(false);
        assertEquals(1, emu.canvas.menuItems[emu.canvas.menuSelected]);
        emu.press(Emulator.FIRE);
        emu.until("intro", 100, () -> GameCanvas.currentState == 3 && GameCanvas.stateTimer == 0);
        // Measures the intro scroll over 10 frames with no key, then again with FIRE held. One
        // frame is let pass first so the second measurement starts with the key in effect.
        int start = GameCanvas.scrollOffset;
        emu.frames(10);
        int slow = GameCanvas.scrollOffset - start;
        emu.canvas.keyPressed(Emulator.FIRE);
        emu.frame();
        start = GameCanvas.scrollOffset;
        emu.frames(10);
        assertTrue("fire held scrolls faster", GameCanvas.scrollOffset - start > slow);
        emu.until("second page", 500, () -> GameCanvas.stageIndex == 1 && GameCanvas.stateTimer == 0);
        emu.canvas.keyReleased(Emulator.FIRE);
        emu.press(Emulator.SOFT_RIGHT);
        emu.until("field", 100, () -> GameCanvas.currentState == -7 && session().state == 41);
        // A new game starts in location 0 with 500 money and two quests.
        assertEquals(0, GameSession.location);
        assertEquals(500, Settings.money);
        assertEquals(2, Settings.questCount);
        // resetGame runs on every frame of play but starts a player only from scene 40.
        Settings.money = 7;
        emu.frames(3);
        assertEquals(7, Settings.money);
    }

    @Test
    public void fieldWalksChangesLocationOpensTheMenuAndUsesQuickItems() {
        newGame();
        int x = GameSession.heroX, y = GameSession.heroY;
        // Five frames of RIGHT move the hero 20 pixels, so each step is 4 pixels.
        emu.hold(Emulator.RIGHT, 5);
        assertEquals(x + 20, GameSession.heroX);
        emu.frames(3);
        assertEquals("stops on release", x + 20, GameSession.heroX);
        emu.hold(Emulator.UP, 100);
        // Holding for 100 frames reaches the top bound, which is at least 40; it is kept to check
        // the same bound after two location changes.
        assertTrue(GameSession.heroY < y && GameSession.heroY >= 40);
        int top = GameSession.heroY;
        emu.hold(Emulator.DOWN, 100);
        assertTrue(GameSession.heroY > y && GameSession.heroY < 298);
        emu.hold(Emulator.LEFT, 100);
        assertEquals("the first location's left edge holds", 0, GameSession.location);
        assertEquals(0, GameSession.heroX);
        emu.canvas.keyPressed(Emulator.RIGHT);
        // Crossing into location 1 puts the hero at its left edge, within one 4-pixel step.
        emu.until("the right edge leads on", 100, () -> GameSession.location == 1);
        assertTrue(GameSession.heroX <= 4);
        emu.frames(100);
        assertEquals("the second location's right edge holds", 1, GameSession.location);
        int right = GameSession.heroX;
        emu.canvas.keyReleased(Emulator.RIGHT);
        emu.canvas.keyPressed(Emulator.LEFT);
        emu.until("the left edge leads back", 100, () -> GameSession.location == 0);
        // Coming back puts the hero at location 0's right side, no more than one step short of
        // where location 1's right bound stopped.
        assertTrue(GameSession.heroX >= right - 4);
        emu.canvas.keyReleased(Emulator.LEFT);
        emu.hold(Emulator.UP, 100);
        assertEquals(top, GameSession.heroY);

        emu.press(Emulator.SOFT_RIGHT);
        assertScene(41, -1);
        // SOFT_RIGHT in the field changes nothing, while SOFT_LEFT opens status screen 0.
        emu.press(Emulator.SOFT_LEFT);
        assertScene(50, 0);
        emu.press(Emulator.SOFT_RIGHT);
        assertScene(41, -1);

        int potion = indexOf(28);
        int count = Settings.inventory[potion].count;
        Settings.equipSlots[2] = potion;
        Settings.hp[0] = 50;
        // Key '3' leaves hp alone while key '1' heals and uses one potion, so key '1' reads
        // equipSlots[2] here.
        emu.press('3');
        assertEquals("slot 3 is empty", 50, Settings.hp[0]);
        emu.press('1');
        assertTrue(Settings.hp[0] > 50);
        assertEquals(count - 1, Settings.inventory[potion].count);
        assertTrue(Settings.player.effectTimers[4] > 0);
        // Effect timers count down in the field.
        Settings.player.effectTimers[7] = 2;
        // A 5-second wall-clock limit makes a timer that never falls fail the assertion instead of
        // hanging the test.
        long end = System.currentTimeMillis() + 5000;
        while (Settings.player.effectTimers[7] > 0 && System.currentTimeMillis() < end) {
            emu.frame();
        }
        assertEquals(0, Settings.player.effectTimers[7]);
    }

    @Test
    public void walkingToTheShopAndEachStationOpensThem() {
        newGame();
        emu.press(Emulator.FIRE);
        assertScene(41, -1);
        // 14 frames left and 11 up from the start reach station 0. FIRE there opens crafting
        // screen 11, which returns to scene 41.
        emu.hold(Emulator.LEFT, 14);
        emu.hold(Emulator.UP, 11);
        emu.press(Emulator.FIRE);
        assertScene(50, 11);
        assertEquals(0, GameSession.craftStation);
        assertEquals(41, session().returnState);
        emu.press(Emulator.SOFT_RIGHT);
        assertScene(41, -1);

        // 60 frames right reach location 1, where FIRE opens shop 0 (scene 48). The shop keeps its
        // cursor, so a second DOWN reaches the third row, which leaves the shop.
        emu.hold(Emulator.RIGHT, 60);
        assertEquals(1, GameSession.location);
        emu.press(Emulator.FIRE);
        assertScene(48, -1);
        assertEquals(0, GameSession.shopId);
        emu.press(Emulator.FIRE);
        assertScene(50, 5);
        emu.press(Emulator.SOFT_RIGHT);
        assertScene(48, -1);
        emu.press(Emulator.DOWN, Emulator.FIRE);
        assertScene(50, 12);
        assertEquals(48, session().returnState);
        emu.press(Emulator.SOFT_RIGHT);
        assertScene(48, -1);
        emu.press(Emulator.DOWN, Emulator.FIRE);
        assertScene(41, -1);

        // Station 1 lies further right; station 2 is reached by walking down and then left.
        emu.hold(Emulator.RIGHT, 30);
        emu.press(Emulator.FIRE);
        assertScene(50, 11);
        assertEquals(1, GameSession.craftStation);
        emu.press(Emulator.SOFT_RIGHT);
        emu.hold(Emulator.DOWN, 30);
        emu.hold(Emulator.LEFT, 15);
        emu.press(Emulator.FIRE);
        // Station 2 has one category, so its menu goes straight on to crafting (screen 4).
        assertScene(50, 4);
        assertEquals(2, GameSession.craftStation);
    }

    @Test
    public void notEnoughMoneyOffersMoneyAndTheUnpaidAnswerReturnsToTheList() {
        newGame();
        emu.hold(Emulator.UP, 11);
        emu.hold(Emulator.RIGHT, 45);
        // The two FIREs open the shop and its first row, the buy list (screen 5).
        emu.press(Emulator.FIRE, Emulator.FIRE);
        assertScene(50, 5);
        Settings.money = 0;
        // With no money, buying opens dialog 123 in scene 47, and SOFT_RIGHT declines it back to
        // the list.
        emu.press(Emulator.FIRE);
        assertScene(47, 5);
        assertEquals(123, session().dialogType);
        emu.press(Emulator.SOFT_RIGHT);
        assertScene(50, 5);

        emu.press(Emulator.FIRE);
        assertScene(47, 5);
        // '0' takes the paid answer: the canvas waits with pendingPurchase 0 and shows send
        // progress. SOFT_RIGHT then makes the purchase fail, which sets -1.
        emu.press('0');
        assertEquals("the canvas waits on the billing stand-in", 0, GameCanvas.pendingPurchase);
        assertTrue("\"发送中\" is shown", GameCanvas.overlay.sendProgress > 0);
        emu.press(Emulator.SOFT_RIGHT);
        emu.until("answer", 200, () -> GameCanvas.pendingPurchase == -1);
        // One more frame lets the session act on the answer: the list is back, the progress is
        // cleared, money is unchanged and notice 3 shows the failure.
        emu.frame();
        assertScene(50, 5);
        assertEquals(0, GameCanvas.overlay.sendProgress);
        assertEquals(0, Settings.money);
        assertEquals("购买失败", GameSession.noticeTexts[3]);
        assertTrue(GameSession.noticeTimes[3] > 0);
    }

    @Test
    public void inGameSettingsVolumeLoadListAndExitToTheTitle() {
        emu = new Emulator();
        emu.toMainMenu(true);
        emu.toField();
        openSettings();
        // FIRE opens volume, the two LEFTs leave it at 4, and FIRE keeps it. The value is written
        // to record 2 at once.
        emu.press(Emulator.FIRE, Emulator.LEFT, Emulator.LEFT, Emulator.FIRE);
        assertEquals(4, GameCanvas.volumeLevel);
        assertEquals(4, GameCanvas.recordStore.read(2)[0]);

        // The second row opens the load list. SOFT_RIGHT goes back to settings with
        // recordList.cursor still on row 1.
        emu.press(Emulator.DOWN, Emulator.FIRE);
        emu.until("load list", 5, () -> GameCanvas.currentState == -11);
        assertEquals(1, emu.canvas.menuKind);
        emu.press(Emulator.SOFT_RIGHT);
        emu.until("settings", 5, () -> GameCanvas.currentState == -7);
        assertScene(50, 3);
        assertEquals(1, GameCanvas.recordList.cursor);

        // The third row asks to exit; SOFT_RIGHT in the save list raises the 不用保存吗？ prompt
        // (subState 2), and FIRE leaves for the title.
        emu.press(Emulator.DOWN, Emulator.FIRE, Emulator.FIRE);
        emu.until("save list", 5, () -> GameCanvas.currentState == -11);
        assertEquals(0, emu.canvas.menuKind);
        assertTrue(GameCanvas.blankScreen);
        emu.press(Emulator.SOFT_RIGHT);
        assertEquals("不用保存吗？", 2, emu.canvas.subState);
        emu.press(Emulator.FIRE);
        emu.until("title", 5, () -> GameCanvas.currentState == -5);
    }

    @Test
    public void savedRowsLoadFromTheMainMenuAndFromInGameSettings() {
        newGame();
        // Walking right for 40 frames leads into location 1, which the save stores in byte 29 of
        // record 3.
        emu.hold(Emulator.RIGHT, 40);
        leaveToSaveList();
        // Saves row 0 with new-player values, so that row later has something to delete.
        choose(0, 1);
        // Every field a save holds, away from a new player's values.
        Settings.money = 1234;
        Settings.level[0] = 3;
        Settings.exp[0] = 77;
        Settings.hp[0] = 61;
        Settings.maxHp[0] = 120;
        Settings.stats[0] = new int[] {10, 20, 30, 50};
        Settings.alignment[0] = -5;
        Settings.condition[0] = 7;
        Settings.fatigue[0] = 33;
        Settings.craftLevel = 2;
        Settings.craftExp = 15;
        Settings.skillExp = new int[] {1, 2, 3, 4, 5};
        // Removing the first stack and adding item 29 change the inventory's order and content.
        // The third quest and the changed state check that the quest arrays are saved beyond their
        // first entries.
        Settings.removeItem(Settings.inventory[0], 1);
        Settings.addItem(new Item((short) 29, (byte) -10, (byte) -20, (byte) -10, 4));
        Settings.equipSlots[1] = indexOf(3);
        Settings.equipSlots[3] = indexOf(29);
        Settings.questIds[2] = 52;
        Settings.questCount = 3;
        Settings.questState[1] = 1;
        Settings.currentQuest = 51;
        Settings.player.effectTimers[7] = 900;
        String saved = game();
        // Row 2 starts at byte 20 of record 3: the level comes first, the played time is in bytes
        // 21..28 and the location in byte 29.
        choose(2, 1);
        byte[] rows = GameCanvas.recordStore.read(3);
        assertEquals("level", 3, rows[20]);
        assertEquals("location", 1, rows[29]);
        long time = 0;
        // Reads bytes 28 down to 21, shifting earlier ones up, so byte 21 ends lowest. Masking
        // with 255 stops a negative byte from sign-extending over the higher bytes.
        for (int i = 8; i >= 1; i--) {
            time = time << 8 | rows[20 + i] & 255;
        }
        assertEquals("time", GameCanvas.playedMillis, time);
        assertEquals(1, rows[0]);
        // On a used row the option above cancel deletes it. Byte 0 drops from the level to 0, and
        // row 2 stays.
        choose(0, 1);
        assertEquals("deleted", 0, GameCanvas.recordStore.read(3)[0]);
        assertEquals(3, GameCanvas.recordStore.read(3)[20]);

        // Leaves without saving and goes back to the main menu by way of the title.
        emu.press(Emulator.SOFT_RIGHT, Emulator.FIRE);
        emu.until("title", 5, () -> GameCanvas.currentState == -5);
        emu.press(Emulator.FIRE);
        emu.until("main menu", 200, () -> GameCanvas.currentState == -6 && emu.canvas.menuPhase == 2);
        // With a row saved, the main menu now opens on item 0, the load list, where a new game
        // opened on item 1.
        assertEquals(0, emu.canvas.menuItems[emu.canvas.menuSelected]);
        emu.press(Emulator.FIRE);
        emu.until("load list", 50, () -> GameCanvas.currentState == -11 && GameCanvas.stateTimer == 0);
        choose(2, 1);
        emu.until("loaded", 50, () -> GameCanvas.currentState == -7 && session().state == 41);
        assertEquals(saved, game());
        assertEquals(time, GameCanvas.playedMillis);

        // Money is changed first, so the second comparison shows that loading replaces the current
        // game rather than keeping its values.
        Settings.money = 1;
        openSettings();
        emu.press(Emulator.DOWN, Emulator.FIRE);
        emu.until("load list", 5, () -> GameCanvas.currentState == -11);
        choose(2, 1);
        emu.until("loaded", 50, () -> GameCanvas.currentState == -7 && session().state == 41);
        assertEquals(saved, game());
    }

    @Test
    public void usesSaveToTheRowLastSavedOrLoadedAndToNoneBefore() {
        newGame();
        // Record 4 as it is before any save serves as the empty row, and a quick use must not
        // write to any of records 4..8.
        byte[] empty = GameCanvas.recordStore.read(4);
        Settings.equipSlots[2] = indexOf(28);
        emu.press('1');
        for (int record = 4; record <= 8; record++) {
            assertArrayEquals("no row yet", empty, GameCanvas.recordStore.read(record));
        }
        leaveToSaveList();
        // Row 1's game data goes to record 5.
        choose(1, 1);
        byte[] saved = GameCanvas.recordStore.read(5);
        emu.press(Emulator.SOFT_RIGHT, Emulator.FIRE);
        emu.until("title", 5, () -> GameCanvas.currentState == -5);
        emu.press(Emulator.FIRE);
        emu.until("main menu", 200, () -> GameCanvas.currentState == -6 && emu.canvas.menuPhase == 2);
        emu.press(Emulator.FIRE);
        emu.until("load list", 50, () -> GameCanvas.currentState == -11 && GameCanvas.stateTimer == 0);
        choose(1, 1);
        emu.until("loaded", 50, () -> GameCanvas.currentState == -7 && session().state == 41);
        // After loading row 1, a quick use rewrites record 5 with the whole of sessionData and
        // leaves the other rows' records empty.
        int left = Settings.inventory[Settings.equipSlots[2]].count;
        emu.press('1');
        assertEquals(left - 1, Settings.inventory[Settings.equipSlots[2]].count);
        assertFalse(Arrays.equals(saved, GameCanvas.recordStore.read(5)));
        assertArrayEquals(GameSession.sessionData, GameCanvas.recordStore.read(5));
        for (int record : new int[] {4, 6, 7, 8}) {
            assertArrayEquals(empty, GameCanvas.recordStore.read(record));
        }
    }
}
