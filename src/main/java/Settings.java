/**
 * The player: one character, index 0 of the per-character arrays. Quest progress is kept in
 * questState, parallel to questIds (0 active, 1 handed in and reward not yet taken).
 */
public class Settings {
    public static Item[] inventory;
    /** Inventory indexes of the equipped items: 0 weapon, 1 armour, 2..5 accessories and usables; -1 empty. */
    public static int[] equipSlots = new int[6];
    public static int money;
    public static byte[] level = new byte[1];
    public static int[] exp = new int[1];
    public static int[] hp = new int[1];
    public static int[] maxHp = new int[1];
    /** The four stats 0..200 behind attack, defense, agility and luck; shown as grades stat / 40 + 1. */
    public static int[][] stats = new int[1][4];
    /** -200 (evil) .. 200 (good). */
    public static int[] alignment = new int[1];
    /** 0..10, 10 is best. */
    public static int[] condition = new int[1];
    /** Stamina left, up to Checksum.maxFatigue. */
    public static int[] fatigue = new int[1];
    public static int attack;
    public static int defense;
    public static int agility;
    public static int luck;
    /** 1..9; 0 would disable crafting. Follows craftExp. */
    public static int craftLevel;
    public static int craftExp;
    /** Experience of the skill of each attribute 0..4. */
    public static int[] skillExp = new int[5];
    public static int[] questIds = new int[8];
    public static byte[] questState = new byte[8];
    public static int questCount;
    public static short currentQuest;
    public static Settings player = new Settings();

    /** Status-effect timers in tenths of a unit, 0 when the effect is off. */
    public int[] effectTimers = new int[14];

    /** Makes a new player. */
    public static void reset() {
        level[0] = 1;
        exp[0] = 0;
        maxHp[0] = 100;
        hp[0] = 100;
        for (int i = 3; i >= 0; i--) {
            stats[0][i] = 40;
        }
        alignment[0] = 0;
        condition[0] = 10;
        fatigue[0] = Checksum.maxFatigue(0);
        money = 500;
        craftLevel = 1;
        craftExp = 0;
        skillExp = new int[5];
        player.effectTimers = new int[14];
        for (int i = 5; i >= 0; i--) {
            equipSlots[i] = -1;
        }
        inventory = null;
        addItem(new Item((short) 1, (byte) 5, (byte) 15, (byte) 1, 1));
        addItem(new Item((short) 3, (byte) 5, (byte) 15, (byte) 1, 1));
        addItem(new Item((short) 8, (byte) -10, (byte) -20, (byte) -10, 10));
        addItem(new Item((short) 9, (byte) -10, (byte) -20, (byte) -10, 10));
        addItem(new Item((short) 7, (byte) 0, (byte) 0, (byte) -10, 3));
        addItem(new Item((short) 16, (byte) 3, (byte) 0, (byte) -10, 3));
        addItem(new Item((short) 28, (byte) -10, (byte) -20, (byte) 1, 3));
        addItem(new Item((short) 40, (byte) -10, (byte) -20, (byte) -10, 1));
        questIds[0] = 50;
        questIds[1] = 51;
        questState[0] = 0;
        questState[1] = 0;
        questCount = 2;
        currentQuest = 50;
        recalcStats();
    }

    /** Adds the item to the stack of the same kind, or appends it as a new stack. */
    public static void addItem(Item item) {
        int at = UiDraw.indexOf(inventory, item);
        if (at >= 0) {
            inventory[at].count += item.count;
        } else {
            inventory = UiDraw.appendItem(inventory, item);
        }
    }

    /**
     * Takes n from the stack of the item's kind. A stack that runs out leaves the inventory, the
     * equipment slot holding it empties and slots pointing past it move down one. Returns true
     * when the stack is gone.
     */
    public static boolean removeItem(Item item, int n) {
        int at = inventory == null ? -1 : inventory.length - 1;
        while (at >= 0 && Item.compare(inventory[at], item) != 0) {
            at--;
        }
        if (at < 0) {
            return false;
        }
        inventory[at].count -= n;
        if (inventory[at].count > 0) {
            return false;
        }
        if (inventory.length == 1) {
            inventory = null;
        } else {
            Item[] rest = new Item[inventory.length - 1];
            System.arraycopy(inventory, 0, rest, 0, at);
            System.arraycopy(inventory, at + 1, rest, at, rest.length - at);
            inventory = rest;
        }
        for (int slot = 5; slot >= 0; slot--) {
            if (equipSlots[slot] == at) {
                equipSlots[slot] = -1;
            } else if (equipSlots[slot] > at) {
                equipSlots[slot]--;
            }
        }
        recalcStats();
        return true;
    }

    /** Sets attack, defense, agility and luck from the base, the stat bonus and the equipped items. */
    public static void recalcStats() {
        attack = Checksum.attackBase() + Checksum.attackBonus(0);
        defense = Checksum.defenseBase() + Checksum.defenseBonus(0);
        agility = Checksum.agilityBase() + Checksum.agilityBonus(0);
        luck = Checksum.luckBase() + Checksum.luckBonus(0);
        for (int slot = 5; slot >= 0; slot--) {
            if (equipSlots[slot] >= 0) {
                Item item = inventory[equipSlots[slot]];
                int power = Checksum.powerOf(item);
                if (item.type == 0) {
                    attack += power;
                } else if (item.type == 1) {
                    defense += power;
                } else if (item.type == 7) {
                    agility += power;
                    luck += power;
                }
            }
        }
    }
}
