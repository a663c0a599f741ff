import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: logo, sound prompt, loading bar, title, main menu sliding in. */
public class StartTest {
    @Test
    public void startReachesTheMainMenu() {
        Emulator emu = new Emulator();
        assertEquals(-1, GameCanvas.currentState);
        emu.frame();
        assertEquals(-2, GameCanvas.currentState);
        assertNotNull(ImageStore.images[GameCanvas.backgroundId]);

        emu.until("sound prompt", 200, () -> GameCanvas.currentState == -3 && GameCanvas.stateTimer == 0);
        emu.press(Emulator.RIGHT);
        assertFalse(GameCanvas.soundOn);
        emu.press(Emulator.LEFT);
        assertTrue(GameCanvas.soundOn);
        emu.press(Emulator.FIRE);

        emu.until("loading", 3, () -> GameCanvas.currentState == -4);
        emu.until("title", 500, () -> GameCanvas.currentState == -5);
        assertNotNull(ImageStore.images[GameCanvas.itemId]);
        assertNotNull(ImageStore.images[GameCanvas.nameIds[14]]);
        assertEquals(6, GameCanvas.volumeLevel);
        assertArrayEquals(new byte[] {6, 1}, GameCanvas.recordStore.read(2));
        assertEquals(50, GameCanvas.recordStore.read(8).length);
        assertNull(GameCanvas.recordStore.read(9));

        emu.press(Emulator.FIRE);
        emu.until("main menu", 5, () -> GameCanvas.currentState == -6);
        int phase = emu.canvas.menuPhase;
        emu.until("menu slid in", 100, () -> emu.canvas.menuPhase == 2);
        assertEquals(0, phase);
        assertTrue(emu.canvas.menuCount >= 6);
    }
}
