/**
 * Turns the host's key codes into the game's keys: 2/4/6/8 up/left/right/down, 5 fire, 0..9
 * digits, 10 left soft key, 11 right soft key.
 */
public class KeyMapper {

    /**
     * Returns the game key for a key code, or -1 for a key the game does not use.
     */
    public static int map(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            return keyCode - 48;
        }
        switch (keyCode) {
            case -1:
                return 2;
            case -2:
                return 8;
            case -3:
                return 4;
            case -4:
                return 6;
            case -5:
                return 5;
            case -6:
                return 10;
            case -7:
                return 11;
        }
        return -1;
    }

    /**
     * Returns the name the player reads for a game key, for example "0键".
     */
    public String keyName(int key) {
        return key + "键";
    }
}
