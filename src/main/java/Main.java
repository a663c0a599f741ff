import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the canvas once, shows it and runs its loop on a thread of its own.
 */
public class Main extends MIDlet {
    public GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this, Display.getDisplay(this));
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    /**
     * Called by the canvas loop when the game quits, so it tells the host at the end.
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
