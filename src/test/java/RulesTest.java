/*
 * Checks the inventory, requirement, recipe, forging, yield, combining and quest rules by calling
 * the static game classes directly, with no emulator. Settings holds the shared static player
 * state (inventory, equipment slots, levels, money, quests) that Checksum and ProgressData read
 * and change. Each test therefore depends on the reset in newPlayer and sets only the fields it
 * needs.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules of Item, Settings, Checksum, Recipes and ProgressData, without a display. */
public class RulesTest {
    /**
     * Narrows each argument to the width Item's constructor takes, with count left an int; a value
     * outside the byte or short range would wrap.
     */
    private static Item it(int id, int attribute, int quality, int level, int count) {
        return new Item((short) id, (byte) attribute, (byte) quality, (byte) level, count);
    }

    /**
     * Returns the first slot that Item.compare calls equal to kind, or -1 if there is none. The
     * merge check looks up a stack of 12 with a count-1 kind, so count plays no part in the match
     * there.
     */
    private static int find(Item kind) {
        for (int i = 0; i < Settings.inventory.length; i++) {
            if (Item.compare(Settings.inventory[i], kind) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Settings is static, so without this reset each test would see the inventory, levels and
     * quests left by the test before it.
     */
    @Before
    public void newPlayer() {
        Settings.reset();
    }

    @Test
    public void stacksMergeAndRemovalMovesEquipmentSlots() {
        // Two more of item 8 end as a stack of 12, so they merge with the new player's 10. Item 7
        // with attribute 1 matches no stack, so it becomes the one added slot.
        int n = Settings.inventory.length;
        Settings.addItem(it(8, -10, -20, -10, 2));
        Settings.addItem(it(7, 1, 0, -10, 1));
        assertEquals(n + 1, Settings.inventory.length);
        assertEquals(12, Settings.inventory[find(it(8, -10, -20, -10, 1))].count);
        // Attribute takes part in the comparison: attributes 1 and 0 differ, yet a kind given as
        // -10/-20 compares equal to attribute 2, quality 1.
        assertTrue(Item.compare(it(7, 1, 0, -10, 1), it(7, 0, 0, -10, 1)) != 0);
        assertEquals(0, Item.compare(it(7, -10, -20, -10, 1), it(7, 2, 1, -10, 1)));

        // Equipment slots hold inventory indexes; slot 2 points at n-1, past index 0, so removing
        // index 0 must shift it.
        Settings.equipSlots[0] = 0;
        Settings.equipSlots[1] = 1;
        Settings.equipSlots[2] = n - 1;
        Settings.recalcStats();
        int attack = Settings.attack;
        // Taking 3 from slot 2 fails while taking the single item at index 0 succeeds. Removal
        // then clears the slot that held 0, moves 1 to 0 and n-1 to n-2, and lowers attack by 5
        // without another recalcStats call.
        assertFalse(Settings.removeItem(Settings.inventory[2], 3));
        assertTrue(Settings.removeItem(Settings.inventory[0], 1));
        assertEquals(-1, Settings.equipSlots[0]);
        assertEquals(0, Settings.equipSlots[1]);
        assertEquals(n - 2, Settings.equipSlots[2]);
        assertEquals(attack - 5, Settings.attack);
    }

    @Test
    public void requirementsMarkWhatIsUnmet() {
        Item potion = it(30, -10, -20, 3, 1);
        // Item 8 has no requirements at all, while the level-3 potion is out of a new player's
        // reach.
        assertNull(Checksum.requirementsOf(it(8, -10, -20, -10, 1)));
        assertFalse(Checksum.meetsRequirement(potion));
        // Only the level entry, the one the new player fails, is wrapped in the %c1% ... %c% pair.
        assertEquals("%c1%等级 3%c%%n%制作等级 1", Checksum.formatRequirements(Checksum.requirementsOf(potion), false));
        Settings.level[0] = 3;
        assertTrue(Checksum.meetsRequirement(potion));
        assertEquals("制作等级 1%n%每批多产 1", Checksum.formatRequirements(Checksum.requirementsOf(it(11, -10, -20, 1, 1)), true));

        Item steel = it(14, -10, -20, 1, 1);
        // Steel shows both of its entries wrapped. Adding item 12 and setting craft level 3
        // together meet them, and category 1's list grows from 9..11 to 7..11.
        assertFalse(Checksum.isUnlocked(steel));
        assertEquals("%c1%制作等级 3%c%%n%%c1%工具等级 1%c%", Checksum.formatRequirements(Checksum.requirementsOf(steel), true));
        assertArrayEquals(new int[] {9, 10, 11}, Checksum.categoriesFor(1));
        Settings.addItem(it(12, -10, -20, 1, 1));
        Settings.craftLevel = 3;
        assertTrue(Checksum.meetsRequirement(steel));
        assertArrayEquals(new int[] {7, 8, 9, 10, 11}, Checksum.categoriesFor(1));
    }

    @Test
    public void everyCategoryHasRecipesInItsGroup() {
        int[] g = Recipes.groupStarts;
        // Pins the group start table to recipe indexes: g[7] is exactly 88, g[10] is at most 124,
        // and g[11] lies in 129..133.
        assertTrue(1 < g[1] && 3 < g[1] && g[10] <= 124 && 128 < g[11] && 133 >= g[11] && g[7] == 88);
        int[] categories = {0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 11};
        for (int i = 0; i < categories.length; i++) {
            assertTrue(Checksum.recipesFor(categories[i]).length > 0);
        }
        // Category 5 gives recipes 8 and 9, and recipe 9 falls in group 6, since g[6] <= 9 < g[7].
        assertArrayEquals(new int[] {8, 9}, Checksum.recipesFor(5));
        assertTrue(9 >= g[6] && 9 < g[7]);
        // GameScreen reads the extra yield of groups 1..5 from the product's requirements.
        for (int r = g[1]; r < g[6]; r++) {
            // Empty product rows are skipped; the others give the product id at [0] and its level
            // at [1].
            if (Recipes.products[r] != null) {
                assertNotNull(Checksum.requirementsOf(it(Recipes.products[r][0], -10, -20, Recipes.products[r][1], 1)));
            }
        }
    }

    @Test
    public void forgeFusesAndGainsSkill() {
        // The sword takes attribute 2 and quality 1, the values of the item-7 input.
        Item sword = Checksum.forge(0, 1, new Item[] {it(8, -10, -20, -10, 2), it(7, 2, 1, -10, 1)});
        assertEquals(2, sword.attribute);
        assertEquals(1, sword.quality);
        // Recipe 6 yields attribute 4 from inputs with attributes 1 and 2, and nothing from inputs
        // with attributes 1 and 1.
        assertEquals(4, Checksum.forge(0, 6, new Item[] {it(7, 1, 0, -10, 1), it(16, 2, 0, -10, 1)}).attribute);
        assertNull(Checksum.forge(0, 6, new Item[] {it(7, 1, 0, -10, 1), it(16, 1, 0, -10, 1)}));
        assertEquals(2, Checksum.gainSkillExp(0, 2, 1));
        assertEquals(0, Checksum.gainSkillExp(0, 5, 1));
    }

    @Test
    public void yieldsFollowConditionSkillAndCraftLevel() {
        // The new player gets 6 here; after condition is set to 5, the other arguments give 1.
        assertEquals(6, Checksum.yieldFor(0, 1, 3));
        Settings.condition[0] = 5;
        assertEquals(1, Checksum.yieldFor(0, 0, 3));
        assertEquals(4, Checksum.brewYield(0, 0, 1, 4));
        assertEquals(2, Checksum.brewYield(0, 0, 2, 4));
        Checksum.gainCraftExp(0, 3, 7);
        assertEquals(2, Settings.craftLevel);
    }

    @Test
    public void combineUpgradesOrEnchants() {
        // Item 10 of quality 1 raises the sword's level from 3 to 4, while quality 0 is refused.
        // Item 7 sets the sword's attribute to 3, but a level-1 sword with attribute 0 takes
        // nothing.
        Item sword = it(1, 5, 15, 3, 1);
        assertEquals(4, Checksum.combine(new Item[] {sword, it(10, -10, 1, -10, 1)}).level);
        assertNull(Checksum.combine(new Item[] {sword, it(10, -10, 0, -10, 1)}));
        assertEquals(3, Checksum.combine(new Item[] {sword, it(7, 3, 2, -10, 1)}).attribute);
        assertNull(Checksum.combine(new Item[] {it(1, 0, 0, 1, 1), it(7, 3, 2, -10, 1)}));
    }

    @Test
    public void questsAreHandedInOnlyWhenMetAndRewardedOnce() {
        Item herb = it(9, -10, -20, -10, 1);
        // Quest 50 cannot be claimed before it is handed in, and once 6 of item 9 are gone it
        // cannot be handed in either.
        assertFalse(ProgressData.claim(50, 0));
        Settings.removeItem(herb, 6);
        assertFalse(ProgressData.canSubmit(50));
        assertFalse(ProgressData.submit(50));

        assertFalse(ProgressData.canSubmit(51));
        Settings.craftLevel = 2;
        assertTrue(ProgressData.submit(51));
        assertFalse(ProgressData.canSubmit(51));
        assertTrue(ProgressData.isComplete(51));
        int money = Settings.money;
        // The claim leaves a stack of 6 of item 28 and 200 more money. A second claim fails, and
        // only quest 50 stays listed.
        assertTrue(ProgressData.claim(51, 5));
        assertEquals(6, Settings.inventory[find(it(28, -10, -20, 1, 1))].count);
        assertEquals(money + 200, Settings.money);
        assertFalse(ProgressData.claim(51, 0));
        assertEquals(1, Settings.questCount);
        assertEquals(50, Settings.questIds[0]);
    }
}
