/**
 * The recipe table, indexed by recipe id; unused ids are null. groupStarts[g] is the first id of
 * group g (the last entry ends the table). Crafting category c lists group c, except that
 * category 5 also lists group 6 (brewing), which has no category of its own. The yield rule of
 * each group is applied by GameScreen: 0 forging (Checksum.forge), 1..5 Checksum.yieldFor,
 * 6 Checksum.brewYield, 7..9 the recipe's product with craft experience, 10 and 11
 * Checksum.combine.
 */
public class Recipes {
    public static int[] groupStarts = {0, 4, 5, 6, 7, 8, 9, 88, 89, 90, 124, 129, 130};
    /** The two ingredients of each recipe, with the count one batch takes. */
    public static Item[][] ingredients = new Item[130][];
    /** Product id and product level of each recipe. */
    public static short[][] products = new short[130][];

    static {
        put(0, any(8, 2), any(7, 1), 1, 1);
        put(1, any(11, 1), any(7, 1), 3, 1);
        put(3, any(7, 1), any(16, 1), 6, -10);
        put(4, any(8, 2), any(8, 1), 11, 1);
        put(5, any(9, 2), any(8, 1), 13, -10);
        put(6, any(11, 2), any(9, 1), 14, 1);
        put(7, any(16, 1), any(9, 2), 15, 1);
        put(8, any(9, 1), any(8, 1), 15, 1);
        Item fire = any(7, 1);
        fire.attribute = 0;
        put(9, any(9, 2), fire, 28, 1);
        put(88, any(11, 3), any(14, 1), 2, 3);
        put(89, any(11, 2), any(9, 2), 4, 1);
        put(90, any(8, 1), any(16, 1), 5, 1);
        put(124, any(1, 1), any(10, 1), 1, -10);
        put(129, any(1, 1), any(7, 1), 1, -10);
    }

    private static Item any(int id, int count) {
        return new Item((short) id, (byte) -10, (byte) -20, (byte) -10, count);
    }

    private static void put(int recipe, Item first, Item second, int product, int level) {
        ingredients[recipe] = new Item[] {first, second};
        products[recipe] = new short[] {(short) product, (short) level};
    }
}
