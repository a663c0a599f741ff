import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.junit.Test;

/**
 * Main-menu item 5 (state -12) from the suite's properties (src/main/jad/game.jad): confirm opens
 * Link-URL and quits. Quitting releases the images, so each link screen has its own class (JVM).
 */
public class GameMenuLinkTest {
    /** Starts the game with the host's platformRequest recording the URLs it is asked to open. */
    static Emulator start(final List<String> urls) {
        Emulator emu = new Emulator();
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(GameMenuLinkTest.class.getClassLoader(), new Class<?>[] {MicroEmulator.class},
                (proxy, m, args) -> m.getName().equals("platformRequest") ? urls.add((String) args[0]) : m.invoke(host, args)));
        emu.toMainMenu(false);
        return emu;
    }

    @Test
    public void confirmOpensTheLinkAndQuits() {
        List<String> urls = new ArrayList<String>();
        Emulator emu = start(urls);
        for (int i = 0; i < 4; i++) {
            emu.press(Emulator.DOWN);
        }
        emu.press(Emulator.FIRE);
        emu.until("link screen", 100, () -> GameCanvas.currentState == -12 && GameCanvas.stateTimer == 0);
        emu.press(Emulator.FIRE);
        assertTrue(emu.destroyed);
        assertEquals("[http://example.com/]", urls.toString());
    }
}
