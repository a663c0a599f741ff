import javax.microedition.lcdui.Image;

/**
 * Images by id. idFor gives each name one id (image file "/name.png") without loading it;
 * retain loads it, unload frees it again. count is the highest id handed out.
 */
public class ImageStore {
    public static Image[] images = new Image[32];
    public static int count = -1;
    private static String[] names = new String[32];

    /**
     * Returns the id of a name, registering it if it is new.
     */
    public static int idFor(String name) {
        if (images == null) {
            images = new Image[32];
            names = new String[32];
            count = -1;
        }
        for (int id = count; id >= 0; --id) {
            if (names[id].equals(name)) {
                return id;
            }
        }
        if (++count == names.length) {
            String[] newNames = new String[count << 1];
            Image[] newImages = new Image[count << 1];
            System.arraycopy(names, 0, newNames, 0, count);
            System.arraycopy(images, 0, newImages, 0, count);
            names = newNames;
            images = newImages;
        }
        names[count] = name;
        return count;
    }

    /**
     * Frees the image of an id; -1 is ignored.
     */
    public static void unload(int id) {
        if (id >= 0 && images != null) {
            images[id] = null;
        }
    }

    /**
     * Lets the freed images go.
     */
    public static void compact() {
        System.gc();
    }

    /**
     * Loads the image of an id now. The slot stays null if the file is missing.
     */
    public void retain(int id) {
        if (images[id] == null) {
            try {
                images[id] = Image.createImage("/" + names[id] + ".png");
            } catch (Exception e) {
                images[id] = null;
            }
        }
    }

    /**
     * Frees every image and forgets every name.
     */
    public void releaseAll() {
        images = null;
        names = null;
        count = -1;
    }
}
