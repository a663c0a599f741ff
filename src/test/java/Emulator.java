import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless emulator, in this JVM, with the suite's properties
 * (src/main/jad/game.jad) and record stores in memory. The canvas loop thread is not started:
 * frame() runs one pass of it on the calling thread, so tests step frames deterministically.
 * Keys are MicroEmulator key codes (the constants below and '0'..'9'), mapped by KeyMapper.
 * A new Emulator starts with no record stores (restart() copies them over); the game's statics
 * carry over within a JVM, so surefire gives every test class a fresh JVM.
 */
public class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Main without the loop thread. The canvas is not made current either: the host would then
     * paint it (run a frame) on a thread of its own.
     */
    public static class Midlet extends Main {
        static Midlet started;

        protected void startApp() {
            if (canvas == null) {
                started = this;
                canvas = new GameCanvas(this, Display.getDisplay(this));
            }
        }
    }

    public final Midlet midlet;
    public final GameCanvas canvas;
    /** Set once the game has quit and called destroyApp. */
    public boolean destroyed;
    public int frames;
    /** What the last frame drew. */
    public final Image screen;
    private final Graphics graphics;

    /** Starts the MIDlet and returns with the canvas before its first frame. */
    public Emulator() {
        Midlet.started = null;
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system",
                Midlet.class.getName(), "--propertiesjad", "src/main/jad/game.jad"});
        midlet = Midlet.started;
        if (midlet == null) {
            throw new IllegalStateException("the MIDlet did not start");
        }
        canvas = midlet.canvas;
        screen = Image.createImage(240, 320);
        graphics = screen.getGraphics();
    }

    /**
     * The next start: a new game in a new emulator that holds copies of this one's record stores
     * (a new emulator otherwise starts with none). Not after the game has quit: quitting frees the
     * images that the canvas's static ids still name.
     */
    public Emulator restart() throws Exception {
        String[] names = javax.microedition.rms.RecordStore.listRecordStores();
        byte[][][] records = new byte[names == null ? 0 : names.length][][];
        for (int n = 0; n < records.length; n++) {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(names[n], false);
            records[n] = new byte[store.getNextRecordID() - 1][];
            for (int id = 1; id <= records[n].length; id++) {
                records[n][id - 1] = store.getRecord(id);
            }
        }
        Emulator next = new Emulator();
        for (int n = 0; n < records.length; n++) {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(names[n], true);
            for (int id = 0; id < records[n].length; id++) {
                byte[] data = records[n][id];
                store.addRecord(data, 0, data == null ? 0 : data.length);
            }
        }
        return next;
    }

    /** One pass of the canvas loop: stamp the time, paint (which runs the state machine). */
    public void frame() {
        if (destroyed) {
            throw new IllegalStateException("the game has quit");
        }
        if (!canvas.paused) {
            GameCanvas.lastMillis = System.currentTimeMillis();
            graphics.setClip(0, 0, 240, 320);
            canvas.paint(graphics);
            frames++;
        }
        if (!canvas.running) {
            destroyed = true;
            GameCanvas.midlet.destroyApp(true);
        }
    }

    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Presses and releases each key in turn, each followed by the frame that handles it. */
    public void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            canvas.keyPressed(keyCode);
            canvas.keyReleased(keyCode);
            frame();
        }
    }

    /** Holds a key for some frames (a direction key walks one step each), then releases it. */
    public void hold(int keyCode, int frames) {
        canvas.keyPressed(keyCode);
        frames(frames);
        canvas.keyReleased(keyCode);
        frame();
    }

    /** How many pixels of the last frame have this colour (0xRRGGBB). */
    public int pixels(int colour) {
        int[] rgb = new int[240 * 320];
        screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        int n = 0;
        for (int pixel : rgb) {
            n += (pixel & 0xFFFFFF) == colour ? 1 : 0;
        }
        return n;
    }

    /** Steps frames until the condition holds; fails after maxFrames. */
    public void until(String what, int maxFrames, BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == maxFrames) {
                throw new AssertionError("no " + what + " after " + maxFrames + " frames");
            }
            frame();
        }
    }

    /** From a fresh start to the main menu: logo, sound prompt (answer yes or no), loading, title. */
    public void toMainMenu(boolean sound) {
        until("sound prompt", 200, () -> GameCanvas.currentState == -3 && GameCanvas.stateTimer == 0);
        press(sound ? LEFT : RIGHT);
        press(FIRE);
        until("title", 500, () -> GameCanvas.currentState == -5);
        press(FIRE);
        until("main menu", 200, () -> GameCanvas.currentState == -6 && canvas.menuPhase == 2);
    }

    /** From the main menu (no save row used) through a new game and a skipped intro to the field. */
    public void toField() {
        press(FIRE);
        until("intro", 100, () -> GameCanvas.currentState == 3 && GameCanvas.stateTimer == 0);
        press(SOFT_RIGHT);
        until("field", 100, () -> GameCanvas.currentState == -7 && GameCanvas.session.state == 41);
    }
}
