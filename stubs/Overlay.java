import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing module. It never sends or charges anything: every send runs
 * its "发送中" countdown and is then answered unpaid.
 */
public class Overlay {
    /** Frames left of the "发送中" panel; the canvas counts it down while it waits. */
    public int sendProgress;
    /** The send has been answered. */
    public boolean finished;
    /** The answer; always false here. */
    public boolean paid;

    public Overlay(MIDlet midlet, String name, int kind, int count) {
    }

    /**
     * Starts a send.
     */
    public void send(int index) {
        sendProgress = 48;
        finished = false;
        paid = false;
    }

    /**
     * Returns true while the send still waits for its answer; once the countdown has run down
     * the send is finished, unpaid, and this returns false.
     */
    public boolean tryDismiss() {
        if (sendProgress > 0) {
            return true;
        }
        sendProgress = 0;
        finished = true;
        return false;
    }
}
