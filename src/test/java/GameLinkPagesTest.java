import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The link pages behind the main menu's right soft key (state -13): confirm opens the page's URL and quits. */
public class GameLinkPagesTest {
    @Test
    public void confirmOpensThePageAndQuits() {
        List<String> urls = new ArrayList<String>();
        Emulator emu = GameMenuLinkTest.start(urls);
        emu.press(Emulator.SOFT_RIGHT);
        emu.until("link pages", 100, () -> GameCanvas.currentState == -13 && GameCanvas.stateTimer == 0);
        emu.press(Emulator.RIGHT);
        emu.press(Emulator.FIRE);
        assertTrue(emu.destroyed);
        assertEquals("[http://example.com/2]", urls.toString());
    }
}
