/**
 * One stack of items: the kind (id, attribute, quality, level) and how many. An attribute of
 * -10, a quality of -20 or a level of -10 means "none"; in a recipe ingredient it means "any".
 */
public class Item {
    public short id;
    public byte attribute;
    public byte quality;
    public byte level;
    public byte count;
    /** 0 weapon (ids 1, 2), 1 armour (3, 4), 7 accessory (5), 3 usable (28..31, 40), 9 material (the rest). */
    public byte type;

    public Item(short id, byte attribute, byte quality, byte level, int count) {
        this.id = id;
        this.attribute = attribute;
        this.quality = quality;
        this.level = level;
        this.count = (byte) count;
        type = (byte) (id == 1 || id == 2 ? 0 : id == 3 || id == 4 ? 1 : id == 5 ? 7 : id >= 28 && id <= 31 || id == 40 ? 3 : 9);
    }

    /**
     * Returns 0 when both are the same kind: same id, and same attribute, quality and level, where
     * a "none" value on either side matches any value. A kind either always has a field or never,
     * so for two stacks this is plain equality; for an ingredient it picks the stacks it accepts.
     */
    public static int compare(Item a, Item b) {
        if (a.id != b.id) {
            return a.id - b.id;
        }
        if (a.attribute != b.attribute && a.attribute != -10 && b.attribute != -10) {
            return a.attribute - b.attribute;
        }
        if (a.quality != b.quality && a.quality != -20 && b.quality != -20) {
            return a.quality - b.quality;
        }
        if (a.level != b.level && a.level != -10 && b.level != -10) {
            return a.level - b.level;
        }
        return 0;
    }
}
