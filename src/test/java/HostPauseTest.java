import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 5, pause, through the real Main with its own loop thread (alone in this class, like
 * HostTest): the host hides the canvas during play and shows it again; the hidden time is not
 * played time.
 */
public class HostPauseTest {
    @Test
    public void hidingDuringPlayPausesUntilLeftSoftKey() throws Exception {
        HostTest host = new HostTest();
        GameCanvas canvas = host.toMainMenu().canvas;
        host.pressUntil("intro", Emulator.FIRE, () -> GameCanvas.currentState == 3);
        host.pressUntil("field", Emulator.SOFT_RIGHT, () -> GameCanvas.currentState == -7 && GameCanvas.session.state == 41);
        canvas.keyPressed(Emulator.RIGHT);
        host.pressUntil("walking", 0, () -> GameCanvas.session.heldKeys[2] != 0);
        long hiddenAt = System.currentTimeMillis();
        canvas.hideNotify();
        long played = GameCanvas.playedMillis;
        Thread.sleep(1000);
        canvas.showNotify();
        long hidden = System.currentTimeMillis() - hiddenAt;
        host.pressUntil("pause screen", 0, () -> GameCanvas.currentState == -10);
        host.pressUntil("frames after showing", 0, () -> GameCanvas.frameTick > 5);
        assertArrayEquals("held keys dropped", new int[4], GameCanvas.session.heldKeys);
        canvas.keyPressed(Emulator.FIRE);
        canvas.keyReleased(Emulator.FIRE);
        int tick = GameCanvas.frameTick;
        host.pressUntil("frames after fire", 0, () -> GameCanvas.frameTick > tick + 3);
        assertEquals(-10, GameCanvas.currentState);
        host.pressUntil("field again", Emulator.SOFT_LEFT, () -> GameCanvas.currentState == -7);
        assertEquals(41, GameCanvas.session.state);
        long wall = System.currentTimeMillis() - hiddenAt;
        canvas.hideNotify();
        assertEquals("play time between the two hides", wall - hidden, GameCanvas.playedMillis - played, hidden / 2);
    }
}
