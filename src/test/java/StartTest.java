/*
 * Drives the app through an Emulator from launch to the main menu, and checks the sound prompt,
 * the volume screen, help scrolling, the about screen and how record 2 keeps the volume across
 * starts. The open helper finds an item's row in menuItems, steps the selection there with DOWN or
 * UP and confirms with FIRE. The backToMenu helper presses a key and waits for the settled main
 * menu. Every check reads GameCanvas static fields and its recordStore. After restart the new
 * Emulator still sees what the previous run wrote to the store.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The app's own screens: start, sound setting, help and about; record 2 across starts.
 * (Exit from the main menu and pause run through the real Main in HostTest and HostPauseTest.)
 */
public class StartTest {
    /** Selects main-menu item n (GameCanvas.menuItems) and confirms it. */
    static void open(Emulator emu, int item) {
        // Scans menuItems for the row holding the item; the assert fails once row reaches
        // menuCount, so an absent item stops the test instead of reading past the listed entries.
        int row = 0;
        while (emu.canvas.menuItems[row] != item) {
            assertTrue("no menu item " + item, ++row < emu.canvas.menuCount);
        }
        // At most one of the two loops runs, each press moving the selection by one row toward the
        // target.
        while (emu.canvas.menuSelected < row) {
            emu.press(Emulator.DOWN);
        }
        while (emu.canvas.menuSelected > row) {
            emu.press(Emulator.UP);
        }
        emu.press(Emulator.FIRE);
        // State -6 is the main menu, so leaving it within 20 frames shows the item opened.
        emu.until("menu item " + item, 20, () -> GameCanvas.currentState != -6);
    }

    static void backToMenu(Emulator emu, int key) {
        emu.press(key);
        // menuPhase goes from 0 to 2 as the menu slides in, so waiting for 2 keeps later key
        // presses off a half-drawn menu.
        emu.until("main menu", 20, () -> GameCanvas.currentState == -6 && emu.canvas.menuPhase == 2);
    }

    @Test
    public void startReachesTheMainMenu() {
        Emulator emu = new Emulator();
        // Before any frame the state is -1; a single frame moves it to -2 with the background
        // image already loaded.
        assertEquals(-1, GameCanvas.currentState);
        emu.frame();
        assertEquals(-2, GameCanvas.currentState);
        assertNotNull(ImageStore.images[GameCanvas.backgroundId]);

        // Waits for state -3 with stateTimer at 0 before sending keys to the sound prompt.
        emu.until("sound prompt", 200, () -> GameCanvas.currentState == -3 && GameCanvas.stateTimer == 0);
        // RIGHT turns sound off and LEFT turns it back on, so the prompt is left with sound
        // chosen.
        emu.press(Emulator.RIGHT);
        assertFalse(GameCanvas.soundOn);
        emu.press(Emulator.LEFT);
        assertTrue(GameCanvas.soundOn);
        emu.press(Emulator.FIRE);

        emu.until("loading", 3, () -> GameCanvas.currentState == -4);
        emu.until("title", 500, () -> GameCanvas.currentState == -5);
        assertNotNull(ImageStore.images[GameCanvas.itemId]);
        assertNotNull(ImageStore.images[GameCanvas.nameIds[14]]);
        // Choosing sound gives volume 6, and record 2 holds {volume, 1}.
        assertEquals(6, GameCanvas.volumeLevel);
        assertArrayEquals(new byte[] {6, 1}, GameCanvas.recordStore.read(2));
        assertEquals(50, GameCanvas.recordStore.read(8).length);
        assertNull(GameCanvas.recordStore.read(9));

        emu.press(Emulator.FIRE);
        emu.until("main menu", 5, () -> GameCanvas.currentState == -6);
        // The phase sampled on the first main-menu frame must still be 0, proving the slide-in
        // starts from the beginning.
        int phase = emu.canvas.menuPhase;
        emu.until("menu slid in", 100, () -> emu.canvas.menuPhase == 2);
        assertEquals(0, phase);
        assertTrue(emu.canvas.menuCount >= 6);
    }

    @Test
    public void soundSettingIsKeptForTheNextStart() throws Exception {
        Emulator emu = new Emulator();
        emu.toMainMenu(true);
        open(emu, 3);
        assertEquals(2, GameCanvas.currentState);
        // Starting from 6, six presses of '6' end at 11, so the level does not rise past 11 here;
        // the two LEFT presses then take it to 9.
        for (int i = 0; i < 6; i++) {
            emu.press('6');
        }
        assertEquals(11, GameCanvas.volumeLevel);
        emu.press(Emulator.LEFT);
        emu.press(Emulator.LEFT);
        backToMenu(emu, Emulator.SOFT_RIGHT);
        // Leaving the screen writes {9, 1} to record 2, which the restarted run reads back as
        // volume 9.
        assertArrayEquals(new byte[] {9, 1}, GameCanvas.recordStore.read(2));

        emu = emu.restart();
        emu.toMainMenu(true);
        assertEquals(9, GameCanvas.volumeLevel);
        open(emu, 3);
        // Ten LEFT presses from 9 end at 0, so the level stops at 0.
        for (int i = 0; i < 10; i++) {
            emu.press(Emulator.LEFT);
        }
        assertEquals(0, GameCanvas.volumeLevel);
        backToMenu(emu, Emulator.FIRE);
        // Confirming with volume 0 turns sound off and stores {0, 1}.
        assertFalse(GameCanvas.soundOn);
        assertArrayEquals(new byte[] {0, 1}, GameCanvas.recordStore.read(2));
    }

    @Test
    public void helpScrollsAndAboutGoesBack() {
        Emulator emu = new Emulator();
        emu.toMainMenu(false);
        open(emu, 2);
        assertEquals(1, GameCanvas.currentState);
        // The help text fits its view at the emulator's font; a taller one shows the scrolling.
        GameCanvas.messageBox.setText("1%n%2%n%3%n%4%n%5%n%6%n%7%n%8%n%9%n%10%n%11%n%12");
        // The largest scroll offset, where the text's last line meets the view's bottom.
        int bottom = GameCanvas.messageBox.contentHeight() - GameCanvas.messageBox.viewHeight;
        assertTrue(bottom > 0);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.DOWN);
        // Two DOWN presses must bring the scroll to rest exactly at bottom, so the offset is
        // clamped there.
        emu.until("text scrolled down", 100, () -> GameCanvas.scrollOffset == bottom && GameCanvas.scrollSpeed == 0);
        emu.press(Emulator.UP);
        emu.until("text scrolled up", 100, () -> GameCanvas.scrollOffset == 0 && GameCanvas.scrollSpeed == 0);
        backToMenu(emu, Emulator.SOFT_RIGHT);

        open(emu, 4);
        assertEquals(4, GameCanvas.currentState);
        backToMenu(emu, Emulator.SOFT_RIGHT);
    }

    @Test
    public void record2FirstRunAndVolumeAcrossStarts() throws Exception {
        Emulator emu = new Emulator();
        emu.toMainMenu(false);
        // A first run without sound keeps volume 0, sets firstRun and stores {0, 1}.
        assertEquals(0, GameCanvas.volumeLevel);
        assertTrue(GameCanvas.firstRun);
        assertArrayEquals(new byte[] {0, 1}, GameCanvas.recordStore.read(2));

        emu = emu.restart();
        emu.toMainMenu(true);
        assertEquals("a stored 0 is raised when sound is chosen", 6, GameCanvas.volumeLevel);

        // A stored {9, 0} started without sound gives volume 0, firstRun false, and record 2
        // rewritten as {0, 0}.
        GameCanvas.recordStore.write(2, new byte[] {9, 0});
        emu = emu.restart();
        emu.toMainMenu(false);
        assertEquals(0, GameCanvas.volumeLevel);
        assertFalse(GameCanvas.firstRun);
        assertArrayEquals(new byte[] {0, 0}, GameCanvas.recordStore.read(2));
    }
}
