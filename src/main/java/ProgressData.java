import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/**
 * The quest table and its rules (static), and the two link screens of the main menu (instance),
 * read from the suite's properties (JAD or manifest):
 * <ul>
 * <li>{@code Link-Title}, {@code Link-Text}, {@code Link-URL}: main-menu item 5, shown only when
 * Link-URL is set; confirming opens Link-URL.</li>
 * <li>{@code Link-Count} (n), then for N = 1..n {@code Link-N-Label}, {@code Link-N-Text},
 * {@code Link-N-URL}: the pages behind the right soft key; confirming opens the page's URL.</li>
 * </ul>
 * Quest progress lives in Settings.questState, parallel to Settings.questIds.
 */
public class ProgressData {
    /** One quest: type 2 hands in items, type 3 reaches a craft level. */
    public static class Quest {
        public byte type;
        /** 2: the player picks one of the rewards; otherwise all are given. */
        public byte rewardMode;
        public Item[] rewards;
        public String text;
        /** The item to hand in (type 2). */
        public Item target;
        /** How many to hand in (type 2) or the craft level to reach (type 3). */
        public int amount;
        public int money;

        Quest(int type, int rewardMode, String text, Item target, int amount, int money, Item[] rewards) {
            this.type = (byte) type;
            this.rewardMode = (byte) rewardMode;
            this.text = text;
            this.target = target;
            this.amount = amount;
            this.money = money;
            this.rewards = rewards;
        }
    }

    /** The quests by id; ids below 50 are unused. */
    public static Quest[] quests = new Quest[52];

    static {
        quests[50] = new Quest(2, 2, "采五株草药交给药师。", new Item((short) 9, (byte) -10, (byte) -20, (byte) -10, 1), 5, 100,
                new Item[] {new Item((short) 2, (byte) 5, (byte) 15, (byte) 3, 1), new Item((short) 4, (byte) 5, (byte) 15, (byte) 2, 1)});
        quests[51] = new Quest(3, 0, "铁匠要你把制作等级练到2。", null, 2, 200,
                new Item[] {new Item((short) 28, (byte) -10, (byte) -20, (byte) 1, 3)});
    }

    private MIDlet midlet;

    public ProgressData(MIDlet midlet) {
        this.midlet = midlet;
    }

    private static int indexOf(int id) {
        int i = Settings.questCount - 1;
        while (i >= 0 && Settings.questIds[i] != id) {
            i--;
        }
        return i;
    }

    /** How many of the kind the inventory holds. */
    static int heldCount(Item kind) {
        int n = 0;
        for (int i = Settings.inventory == null ? -1 : Settings.inventory.length - 1; i >= 0; i--) {
            if (Item.compare(Settings.inventory[i], kind) == 0) {
                n += Settings.inventory[i].count;
            }
        }
        return n;
    }

    /** True when the quest is handed in and its reward not yet taken. */
    public static boolean isComplete(int id) {
        int i = indexOf(id);
        return i >= 0 && Settings.questState[i] == 1;
    }

    /** True when the quest is held, not handed in, and its condition is met. */
    public static boolean canSubmit(int id) {
        int i = indexOf(id);
        if (i < 0 || Settings.questState[i] != 0) {
            return false;
        }
        Quest q = quests[id];
        return q.type == 2 ? heldCount(q.target) >= q.amount : Settings.craftLevel >= q.amount;
    }

    /** Hands the quest in (type 2 gives up its items). Returns false when it cannot be handed in. */
    public static boolean submit(int id) {
        if (!canSubmit(id)) {
            return false;
        }
        Quest q = quests[id];
        if (q.type == 2) {
            Settings.removeItem(q.target, q.amount);
        }
        Settings.questState[indexOf(id)] = 1;
        return true;
    }

    /**
     * Gives a handed-in quest's reward (with rewardMode 2 only rewards[choice]) and its money, and
     * drops the quest. Returns false when there is no reward to take.
     */
    public static boolean claim(int id, int choice) {
        if (!isComplete(id)) {
            return false;
        }
        Quest q = quests[id];
        for (int i = 0; i < q.rewards.length; i++) {
            if (q.rewardMode != 2 || i == choice) {
                Item r = q.rewards[i];
                Settings.addItem(new Item(r.id, r.attribute, r.quality, r.level, r.count));
            }
        }
        Settings.money += q.money;
        abandon(id);
        return true;
    }

    /** Drops the quest from the player's list. */
    public static void abandon(int id) {
        int i = indexOf(id);
        if (i < 0) {
            return;
        }
        Settings.questCount--;
        System.arraycopy(Settings.questIds, i + 1, Settings.questIds, i, Settings.questCount - i);
        System.arraycopy(Settings.questState, i + 1, Settings.questState, i, Settings.questCount - i);
    }

    private String property(String name) {
        return midlet.getAppProperty(name);
    }

    private void open(String url) {
        if (url != null) {
            try {
                midlet.platformRequest(url);
            } catch (ConnectionNotFoundException e) {
            }
        }
    }

    /** True when main-menu item 5 has a link (Link-URL). */
    public boolean hasLink() {
        return property("Link-URL") != null;
    }

    /** The text of main-menu item 5: Link-Title, then Link-Text on the next line. */
    public String getTitle() {
        String title = property("Link-Title");
        String text = property("Link-Text");
        if (text == null) {
            return title == null ? "" : title;
        }
        return title == null ? text : title + "%n%" + text;
    }

    /** Opens Link-URL. */
    public void confirm() {
        open(property("Link-URL"));
    }

    /** The number of link pages (Link-Count), 0 without one. */
    public int linkCount() {
        String n = property("Link-Count");
        try {
            return n == null ? 0 : Integer.parseInt(n.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The label of page i (0-based): Link-(i+1)-Label. */
    public String getLabel(int i) {
        String s = property("Link-" + (i + 1) + "-Label");
        return s == null ? "" : s;
    }

    /** The text of page i (0-based): Link-(i+1)-Text. */
    public String getText(int i) {
        String s = property("Link-" + (i + 1) + "-Text");
        return s == null ? "" : s;
    }

    /** Opens the URL of page i (0-based): Link-(i+1)-URL. */
    public void choose(int i) {
        open(property("Link-" + (i + 1) + "-URL"));
    }
}
