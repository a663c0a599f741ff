/**
 * The game's rules and item tables: names, descriptions, prices, requirements, the shop, crafting
 * (stations, recipes, yields, skills) and the player's derived values.
 */
public class Checksum {
    /** The item ids of the table; the other arrays run parallel to it. */
    private static final short[] IDS = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 28, 29, 30, 31, 40, 71, 74, 75};
    private static final short[] PRICES = {100, 300, 80, 250, 150, 120, 20, 10, 10, 40, 30, 200, 15, 80, 25, 20, 30, 30, 25, 25, 50, 300, 100, 400};
    /** Attack, defense or agility-and-luck of the equipment (the first five ids). */
    private static final byte[] POWER = {5, 9, 4, 8, 3};
    /** Craft level needed to make or use the item. */
    private static final byte[] CRAFT = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 3, 1, 0, 1, 1, 1, 1, 0, 0, 0, 0};
    /** Tool level needed to make the item; 0 or below needs none and its negation is the extra yield per batch. */
    private static final byte[] TOOL = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 1, -2, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /** Item names; id 16 is named by GameStrings.partNames[2]. */
    private static final String[] NAMES = {"铁剑", "钢刀", "皮甲", "锁子甲", "护身符", "灵石", "精华", "铁矿", "草药", "强化石", "铁锭", "锻造锤",
        "草药膏", "精铁", "灵药粉", null, "红药水", "蓝药水", "解毒药", "醒神药", "回城符", "聚宝盆", "回春丹", "天赋丹"};
    private static final String[] DESCS = {"普通的铁剑。", "锋利的钢刀。", "轻便的皮甲。", "坚固的锁子甲。", "带来好运的护身符。",
        "相反属性交融而成的奇石。", "蕴含属性之力的精华。", "可炼成铁锭的矿石。", "常见的药草。", "强化装备用的石头，品级须与装备等级相称。",
        "炼好的铁锭。", "有了它才能锻造武器和护甲。", "止血的药膏。", "千锤百炼的精铁。", "研磨而成的药粉。", "带有属性的结晶。",
        "恢复生命。", "恢复体力。", "解除中毒。", "解除昏睡。", "在野外使用，立刻回到城镇。", "带在身上时，使用的物品不会消耗。",
        "买下立刻恢复状态与体力。", "买下立刻使四项能力达到200。"};
    private static final String[] ATTRIBUTES = {"火", "风", "土", "水", "雷"};
    private static final String[] QUALITIES = {"下品", "中品", "上品"};

    /** The stock of each shop. Ids 71 and up are sold one at a time. */
    public static Item[][] shopStock = {{of(1, 5, 15, 1), of(3, 5, 15, 1), of(8, -10, -20, -10), of(9, -10, -20, -10),
        of(7, 1, 0, -10), of(10, -10, 0, -10), of(12, -10, -20, 1), of(30, -10, -20, 3), of(40, -10, -20, -10),
        of(71, -10, -20, -10), of(74, -10, -20, -10), of(75, -10, -20, -10)}};

    private static Item of(int id, int attribute, int quality, int level) {
        return new Item((short) id, (byte) attribute, (byte) quality, (byte) level, 1);
    }

    private static int row(int id) {
        int i = IDS.length - 1;
        while (i >= 0 && IDS[i] != id) {
            i--;
        }
        return i;
    }

    /** The name: quality, attribute, base name, and "+n" for equipment above level 1. */
    public static String nameOf(Item item) {
        StringBuffer sb = new StringBuffer();
        if (item.quality >= 0 && item.quality <= 2) {
            sb.append(QUALITIES[item.quality]);
        }
        if (item.attribute >= 0 && item.attribute <= 4) {
            sb.append(ATTRIBUTES[item.attribute]);
        }
        int row = row(item.id);
        sb.append(item.id == 16 ? GameStrings.partNames[2] : NAMES[row]);
        if (row < 5 && item.level > 1) {
            sb.append('+').append(item.level - 1);
        }
        return sb.toString();
    }

    /** The description shown under key 10: name, kind, power, text, requirements and price. */
    public static String describe(Item item) {
        StringBuffer sb = new StringBuffer(nameOf(item)).append("%n%");
        int row = row(item.id);
        sb.append(item.type == 0 ? "武器" : item.type == 1 ? "护甲" : item.type == 7 ? "饰品" : item.type == 3 ? "道具" : item.id >= 71 ? "宝物" : "材料");
        if (row < 5) {
            sb.append(item.type == 0 ? "  攻击+" : item.type == 1 ? "  防御+" : "  敏捷幸运+").append(powerOf(item));
        }
        sb.append("%n%").append(DESCS[row]);
        int[] r = requirementsOf(item);
        String req = r == null ? null : formatRequirements(r, false);
        if (req != null) {
            sb.append("%n%").append(req);
        }
        return sb.append("%n%价格 ").append(priceOf(item)).toString();
    }

    /** The attack, defense or agility-and-luck an equipment item adds; 0 for other items. */
    public static int powerOf(Item item) {
        int row = row(item.id);
        if (row >= 5) {
            return 0;
        }
        return POWER[row] + (Math.max(1, item.level) - 1) * 2 + (item.quality >= 0 && item.quality <= 2 ? item.quality : 0);
    }

    /** The shop price: the base price plus 10 per level above 1 and per quality grade. */
    public static int priceOf(Item item) {
        return PRICES[row(item.id)] + (Math.max(1, item.level) - 1) * 10 + (item.quality >= 0 && item.quality <= 2 ? item.quality * 10 : 0);
    }

    /**
     * The requirements {player level, craft level, tool level} of an item, or null when it has
     * none. Equipment and usables need their level; a tool level of 0 or below needs no tool,
     * and its negation is the extra yield per batch.
     */
    public static int[] requirementsOf(Item item) {
        int row = row(item.id);
        int level = item.type != 9 && item.level > 1 ? item.level : 0;
        if (level == 0 && CRAFT[row] == 0 && TOOL[row] == 0) {
            return null;
        }
        return new int[] {level, CRAFT[row], TOOL[row]};
    }

    /**
     * The requirements as lines separated by %n%, each unmet one wrapped in %c1%..%c%. With
     * recipe set the extra yield is listed too. Null when there is nothing to show.
     */
    public static String formatRequirements(int[] req, boolean recipe) {
        StringBuffer sb = new StringBuffer();
        if (req[0] > 0) {
            line(sb, "等级 ", req[0], Settings.level[0] >= req[0]);
        }
        if (req[1] > 0) {
            line(sb, "制作等级 ", req[1], Settings.craftLevel >= req[1]);
        }
        if (req[2] > 0) {
            line(sb, "工具等级 ", req[2], toolLevel(0) >= req[2]);
        } else if (recipe && req[2] < 0) {
            line(sb, "每批多产 ", -req[2], true);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private static void line(StringBuffer sb, String label, int value, boolean met) {
        if (sb.length() > 0) {
            sb.append("%n%");
        }
        sb.append(met ? "" : "%c1%").append(label).append(value).append(met ? "" : "%c%");
    }

    /** True when the player meets every requirement of the item. */
    public static boolean meetsRequirement(Item item) {
        int[] req = requirementsOf(item);
        return req == null || Settings.level[0] >= req[0] && Settings.craftLevel >= req[1] && (req[2] <= 0 || toolLevel(0) >= req[2]);
    }

    /** A recipe's product is listed once the craft level is at most one below its need. */
    public static boolean isUnlocked(Item product) {
        int[] req = requirementsOf(product);
        return req == null || Settings.craftLevel + 1 >= req[1];
    }

    /** The categories of a crafting station: 0 the stove, 1 the forge (7 and 8 need a tool), 2 the anvil. */
    public static int[] categoriesFor(int station) {
        if (station == 0) {
            return new int[] {1, 2, 3, 4, 5};
        }
        if (station == 1) {
            return toolLevel(0) < 0 ? new int[] {9, 10, 11} : new int[] {7, 8, 9, 10, 11};
        }
        return new int[] {0};
    }

    /** The recipe ids of a category (see Recipes). */
    public static int[] recipesFor(int category) {
        int from = Recipes.groupStarts[category];
        int to = Recipes.groupStarts[category == 5 ? 7 : category + 1];
        int n = 0;
        for (int r = from; r < to; r++) {
            if (Recipes.ingredients[r] != null) {
                n++;
            }
        }
        int[] ids = new int[n];
        for (int r = to - 1; r >= from; r--) {
            if (Recipes.ingredients[r] != null) {
                ids[--n] = r;
            }
        }
        return ids;
    }

    /** The skill level 1..9 of an attribute 0..4; 0 for other attributes. */
    public static byte skillLevel(int who, int attribute) {
        if (attribute < 0 || attribute > 4) {
            return 0;
        }
        return (byte) Math.min(9, 1 + Settings.skillExp[attribute] / 10);
    }

    /** Adds skill experience for one forged item of that attribute and quality; returns the gain, 0 at level 9. */
    public static int gainSkillExp(int who, int attribute, int quality) {
        if (skillLevel(who, attribute) == 0 || skillLevel(who, attribute) == 9) {
            return 0;
        }
        int gain = quality >= 0 && quality <= 2 ? quality + 1 : 1;
        Settings.skillExp[attribute] += gain;
        return gain;
    }

    /** Adds craft experience for batches of a product of that level; the craft level follows, up to 9. */
    public static void gainCraftExp(int who, int level, int batches) {
        Settings.craftExp += batches * Math.max(1, level);
        Settings.craftLevel = Math.min(9, 1 + Settings.craftExp / 20);
    }

    /** Yield of batches of a hand-made product: each batch gives 1 + extra, scaled by condition (10 = full). */
    public static int yieldFor(int who, int extra, int batches) {
        return Math.max(1, batches * (1 + extra) * Settings.condition[who] / 10);
    }

    /** Yield of batches of a potion of that kind (attribute) and level: a skill above the level gives more, below less. */
    public static int brewYield(int who, int kind, int level, int batches) {
        return Math.max(1, batches * (2 + skillLevel(who, kind) - Math.max(1, level)) / 2);
    }

    /**
     * Forges a product from the two chosen items. Product 6 fuses opposite attributes (a and 3 - a)
     * into attribute 4; other products take the second item's attribute and quality. Null when
     * the attributes do not fit.
     */
    public static Item forge(int who, int product, Item[] slots) {
        int a = slots[0].attribute;
        int b = slots[1].attribute;
        if (product == 6) {
            if (a < 0 || a > 3 || a + b != 3) {
                return null;
            }
            return new Item((short) 6, (byte) 4, (byte) Math.min(slots[0].quality, slots[1].quality), (byte) -10, 1);
        }
        if (b < 0 || b > 4) {
            return null;
        }
        return new Item((short) product, (byte) b, slots[1].quality, (byte) 1, 1);
    }

    /**
     * Combines an equipment item with a second item: a strengthening stone of quality
     * min(2, level / 3) raises its level (up to 9); an essence gives a plain (attribute 5) item its
     * attribute and quality. Null when that does not apply.
     */
    public static Item combine(Item[] slots) {
        Item gear = slots[0];
        Item other = slots[1];
        if (other.id == 10 && gear.level < 9 && other.quality == Math.min(2, gear.level / 3)) {
            return new Item(gear.id, gear.attribute, gear.quality, (byte) (gear.level + 1), 1);
        }
        if (other.id == 7 && gear.attribute == 5) {
            return new Item(gear.id, other.attribute, other.quality, gear.level, 1);
        }
        return null;
    }

    /** The level of the best tool (id 12) held; -1 without one. */
    public static int toolLevel(int who) {
        int best = -1;
        for (int i = Settings.inventory == null ? -1 : Settings.inventory.length - 1; i >= 0; i--) {
            if (Settings.inventory[i].id == 12) {
                best = Math.max(best, Settings.inventory[i].level);
            }
        }
        return best;
    }

    public static int attackBase() {
        return 5 + 2 * Settings.level[0];
    }

    /** Stat bonuses are stat / 20. */
    public static int attackBonus(int who) {
        return Settings.stats[who][0] / 20;
    }

    public static int defenseBase() {
        return 3 + 2 * Settings.level[0];
    }

    public static int defenseBonus(int who) {
        return Settings.stats[who][1] / 20;
    }

    public static int agilityBase() {
        return 5 + Settings.level[0];
    }

    public static int agilityBonus(int who) {
        return Settings.stats[who][2] / 20;
    }

    public static int luckBase() {
        return 5 + Settings.level[0];
    }

    public static int luckBonus(int who) {
        return Settings.stats[who][3] / 20;
    }

    /** Full stamina: 90 + 10 per level. */
    public static int maxFatigue(int who) {
        return 90 + 10 * Settings.level[who];
    }

    /** The quest detail: its task, progress, reward and state. */
    public static String questText(int id) {
        ProgressData.Quest q = ProgressData.quests[id];
        StringBuffer sb = new StringBuffer(q.text).append("%n%");
        if (q.type == 2) {
            sb.append("交付").append(nameOf(q.target)).append(' ').append(ProgressData.heldCount(q.target)).append('/').append(q.amount);
        } else {
            sb.append("制作等级 ").append(Settings.craftLevel).append('/').append(q.amount);
        }
        sb.append("%n%奖励：").append(q.rewardMode == 2 ? "任选其一 " : "");
        for (int i = 0; i < q.rewards.length; i++) {
            sb.append(nameOf(q.rewards[i])).append('×').append(q.rewards[i].count).append(' ');
        }
        sb.append("金钱").append(q.money).append("%n%");
        return sb.append(ProgressData.isComplete(id) ? "已完成，可领取奖励" : ProgressData.canSubmit(id) ? "可以交付" : "进行中").toString();
    }

    /** The help page of row 0. */
    public static String introText() {
        return "你是青石村的少年阿明。师父失踪后，只留下一本写满配方的笔记。%n%在青石村和落霞镇之间收集材料，到灶台、熔炉和铁砧制作物品，在商店买卖，替村民完成委托，一步步成为出色的工匠。";
    }

    /** The location index held in the session data: sessionData[0] (written by GameSession). */
    public static byte locationOf(byte[] sessionData) {
        return sessionData[0];
    }
}
