import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The real start: Main in the headless emulator, with its own loop thread (alone in this class:
 * quitting frees the game's static images). Job 4: exit from the main menu.
 */
public class HostTest {
    GameCanvas canvas;

    /**
     * Presses a key (0: none) and polls the condition; presses again only after 2 s without it,
     * since the loop thread may drop a press that lands while it reads the last one.
     */
    void pressUntil(String what, int keyCode, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        for (long retry = 0; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("no " + what, System.currentTimeMillis() < end);
            if (keyCode != 0 && System.currentTimeMillis() >= retry) {
                canvas.keyPressed(keyCode);
                canvas.keyReleased(keyCode);
                retry = System.currentTimeMillis() + 2000;
            }
        }
    }

    /** The real Main from its start to the main menu. */
    Main toMainMenu() throws InterruptedException {
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system",
                "Main", "--propertiesjad", "src/main/jad/game.jad"});
        Main main = (Main) MIDletBridge.getCurrentMIDlet();
        canvas = main.canvas;
        pressUntil("sound prompt", 0, () -> GameCanvas.currentState == -3 && GameCanvas.stateTimer == 0);
        pressUntil("loading", Emulator.FIRE, () -> GameCanvas.currentState != -3);
        pressUntil("title", 0, () -> GameCanvas.currentState == -5);
        pressUntil("main menu", Emulator.FIRE, () -> GameCanvas.currentState == -6);
        pressUntil("menu slid in", 0, () -> canvas.menuPhase == 2);
        return main;
    }

    @Test
    public void realMainStartsAndExitQuitsIt() throws Exception {
        Main main = toMainMenu();
        int exitRow = canvas.menuCount - 1;
        assertEquals(7, canvas.menuItems[exitRow]);
        for (int row = 1; row <= exitRow; row++) {
            int next = row;
            pressUntil("row " + row, Emulator.DOWN, () -> canvas.menuSelected == next);
        }
        pressUntil("exit prompt", Emulator.FIRE, () -> GameCanvas.currentState == -8);
        pressUntil("back to the menu", Emulator.SOFT_RIGHT, () -> GameCanvas.currentState == -6);
        pressUntil("exit prompt again", Emulator.FIRE, () -> GameCanvas.currentState == -8);
        pressUntil("quit", Emulator.FIRE, () -> !canvas.running);
        pressUntil("host told", 0, () -> MIDletBridge.getCurrentMIDlet() != main);
    }
}
