import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The title music: one MIDI player for resource "/music" + variant + ".mid". Without audio or
 * without the file it stays silent; no call throws.
 */
public class SoundManager {
    private Player player;
    private int variant = -1;
    /** No sound device: not tried again, since every try prints the host's failure. */
    private boolean noDevice;

    /**
     * Prepares the music of that variant, at the volume (0..11) when its player is made; a player
     * already made keeps the volume the player chose. Returns true when it is ready.
     */
    public boolean checkSound(int variant, int volume) {
        if (!noDevice && (player == null || this.variant != variant)) {
            close();
            try {
                InputStream in = getClass().getResourceAsStream("/music" + variant + ".mid");
                if (in != null) {
                    player = Manager.createPlayer(in, "audio/midi");
                    // A player that could not open the sound device never reaches UNREALIZED.
                    if (player.getState() != Player.UNREALIZED) {
                        close();
                        noDevice = true;
                    } else {
                        player.prefetch();
                        this.variant = variant;
                        setVolume(volume);
                    }
                }
            } catch (Throwable e) {
                close();
            }
        }
        return player != null;
    }

    /**
     * Sets the volume from level 0..11 onto the player's 0..100.
     */
    public void setVolume(int level) {
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(level * 100 / 11);
        } catch (Throwable e) {
        }
    }

    /**
     * Plays the music count times; -1 loops it forever.
     */
    public void playLoop(int count) {
        try {
            player.setLoopCount(count);
            player.start();
        } catch (Throwable e) {
        }
    }

    public void stop() {
        try {
            player.stop();
        } catch (Throwable e) {
        }
    }

    /**
     * Moves the music to a time in milliseconds.
     */
    public void rewind(long ms) {
        try {
            player.setMediaTime(ms * 1000L);
        } catch (Throwable e) {
        }
    }

    private void close() {
        try {
            player.close();
        } catch (Throwable e) {
        }
        player = null;
        variant = -1;
    }
}
