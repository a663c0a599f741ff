/** Every text of the game's menus, lists and messages. %n% breaks a line in a MessageBox. */
public class GameStrings {
    /** Main-menu entries; 2..6 also title their screens (5 the link screen, 6 the link pages). */
    public static String[] mainMenuItems = {
        "读取进度", "新游戏", "声音", "帮助", "关于", "更多游戏", "精品推荐", "退出"
    };

    /** Save list options, then the confirm messages; 0 and 1 also title the save and load lists. */
    public static String[] saveLoadOptions = {
        "保存", "读取", "删除", "取消",
        "确定保存到这个位置吗？", "确定读取这个进度吗？", "确定删除这个进度吗？"
    };

    /** The rows of the in-game status menu, in the order of GameScreen.handleMainKey. */
    public static String[] statusTabs = {
        "状态", "装备", "任务", "物品", "帮助", "设置"
    };

    /** The two places of the field. */
    public static String[] locationNames = {
        "青石村", "落霞镇"
    };

    /** The two intro pages. */
    public static String[] prologue = {
        "很久以前，青石村外的山中%n%住着一位远近闻名的工匠。%n%%n%他打造的兵器锋利无比，%n%他调配的药剂能起死回生。%n%%n%一天夜里，工匠不知所踪，%n%只留下一本写满配方的笔记。",
        "多年以后，少年阿明%n%在旧屋中找到了这本笔记。%n%%n%为了寻找师父的下落，%n%他决定走遍青石村和落霞镇，%n%收集材料，学习手艺，%n%帮助需要帮助的人。"
    };

    /** Names of the game's people. */
    public static String[] characterNameList = {
        "阿明", "老铁匠", "药师", "商人", "小玲"
    };

    /** Purchase prompts of the billing module. */
    public static String[] purchasePrompts = {
        "购买5000金钱，需要发送一条短信，信息费2元（不含通信费）。是否购买？",
        "立即恢复全部生命，需要发送一条短信，信息费1元（不含通信费）。是否购买？"
    };

    /** Hints followed by a key name. */
    public static String[] keyHints = {
        "返回请按", "购买金钱请按"
    };

    /**
     * Player values: 0 level, 1 experience, 2 life, 3..10 the detail grid (each stat, then its
     * base), 11 alignment, 12 condition, 13 skill, 14.. the crafting skill of attribute n - 14.
     */
    public static String[] attributeNames = {
        "等级", "经验", "生命", "攻击", "基攻", "防御", "基防", "敏捷", "基敏", "幸运",
        "基运", "善恶", "状态", "熟练", "火系", "风系", "土系", "水系", "雷系", "无系"
    };

    /** Status effects 0..13. */
    public static String[] statusEffectNames = {
        "攻击提升", "防御提升", "速度提升", "幸运提升", "生命回复", "隐身", "无敌",
        "中毒", "麻痹", "虚弱", "减速", "混乱", "疲劳", "诅咒"
    };

    /** Quest names, by quest id - 50. */
    public static String[] questNames = {
        "采集草药", "铁匠的委托", "送信", "寻找师父"
    };

    /** Crafting categories: 0 of station 2, 1..5 of station 0, 7..11 of station 1. */
    public static String[] categoryNames = {
        "锻造", "冶炼", "制药", "精炼", "研磨", "药剂", "酿造", "武器", "防具", "饰品", "强化", "附魔"
    };

    /** Parts of item names. */
    public static String[] partNames = {
        "碎片", "原石", "结晶", "精华"
    };

    /** Item actions: 0 use, 1 equip, 2 back, 3 take off, 4 look. */
    public static String[] itemActionArray = {
        "使用", "装备", "返回", "卸下", "查看"
    };

    /** Short messages shown over the field. */
    public static String[] notices = {
        "获得", "失去", "金钱不足", "背包已满", "保存成功", "等级提升！", "现在不能使用",
        "任务完成", "接受任务", "放弃任务", "制作成功", "制作失败", "购买成功", "出售成功",
        "这里不能使用"
    };

    /** Help topics; topic 0 shows the game's introduction, topic n helpTexts[n - 1]. */
    public static String[] helpTopics = {
        "游戏简介", "操作", "制作", "商店", "任务"
    };

    public static String[] helpTexts = {
        "方向键或2/4/6/8键移动。%n%5键与面前的人或物交谈、调查。%n%左功能键打开菜单，右功能键返回。%n%1/3/7/9键使用装备栏中的道具。",
        "走到工作台前按5键开始制作。%n%选择配方后放入材料，材料不足的项目以红色显示。%n%制作会提高对应属性的熟练度。",
        "走到商店前按5键。%n%购买：选择物品和数量，金钱不足时可以购买金钱。%n%出售：出售背包中的物品，售价为原价的十分之一。",
        "任务会记录在菜单的任务一栏。%n%完成目标后回到委托人处提交，%n%可以在奖励中选择一件。%n%不想做的任务可以放弃。"
    };

    /** Labels of item details; 10 heads the requirements of a recipe. */
    public static String[] detailLabels = {
        "攻击：", "防御：", "敏捷：", "幸运：", "生命：", "价格：", "品质：", "等级：", "属性：",
        "效果：", "需求："
    };

    /** Sound settings: 2 titles the volume popup. */
    public static String[] settingLabels = {
        "声音开", "声音关", "音量"
    };

    /** Labels of the in-game screens, by index as GameScreen uses them. */
    public static String[] gameLabelArray = {
        "音量设置", "离开游戏", "名称", "数量", "价格", "金钱", "没有合适的物品", "确定", "返回", "说明",
        "装备中", "未装备", "熟练度+", "经验+", "等级提升", "当前没有任务", "进行中", "可提交", "已完成", "购买",
        "出售", "制作", "恶名", "善名", "中立", "条件不足", "读取进度", "读取以前保存的进度", "数量已达上限", "背包已满",
        "金钱不足", "制作成功", "当前没有", "状态效果", "无", "任务目标", "任务奖励", "提交任务", "放弃", "选择材料",
        "制作数量", "请选择奖励", "放弃任务"
    };
}
