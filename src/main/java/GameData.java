/*
 * Builds the game's shared static tables once, when the class loads. These are text metrics taken
 * from the small system font, panel layout for a 240 by 320 screen, direction steps, shop stock,
 * an item table generated from that stock, and a three-entry skill table. Other code reads these
 * fields directly. The metric fields must be set in the order shown, since each reads the ones
 * before it. Every item ID in shopLists must be below 81, and every kind in it must index the
 * local price table.
 */
import javax.microedition.lcdui.Font;

/**
 * Shared static tables and layout values, computed once in the static block for a 240-pixel-wide,
 * 320-pixel-high screen.
 */
public final class GameData
{
    /**
     * Five entries each, left false or zero by the static block.
     */
    static boolean[] flags = new boolean[5];
    static byte[] slotTypes = new byte[5];
    static byte[] slotLevels = new byte[5];
    public static String[] menuTitles;
    public static String[] menuHints;
    /**
     * featureNames and featureLabels hold the same sixteen strings. Entries 5 to 15 repeat one
     * placeholder.
     */
    public static String[] featureNames = {"开启完整剧情", "隐身之术", "极品套装", "两万金币", "连升3级", "无", "无", "无", "无", "无", "无", "无", "无", "无", "无", "无"};
    /**
     * Only entries 0 to 4 pair with the five named offers in featureNames. Entries 5 to 10 are
     * short status texts, so this array has 11 entries, not 16. featureTips holds the same text.
     */
    public static String[] featureDescriptions = {"精彩剧情即将展开，是否要开启后续所有关卡，并赠送惊喜超值大礼包(可获得提升属性上限的药品四个)，成功开启后，重新开始游戏无需再次付费。只需支付信息费2元，需发送1条短信，2元/条(不含通信费)", "启动隐身之术，可无视地图上的怪物，畅通无阻。并可再次点击选项“隐身之术”开启与关闭隐身。并赠送惊喜超值大礼包（可获得提升属性上限的药品四个），只需支付信息费2元，需发送1条短信，2元/条（不含通信费）", "您是否需要极品武器套装来打倒董卓和曹操这些奸贼？获得刘关张三人的极品武器阴阳戒尺、无敌钢凳、神僧扫把来一举成为三国神人！并赠送惊喜超值大礼包(可获得提升属性上限的药品四个)，只需支付信息费2元，需发送1条短信，2元/条(不含通信费)", "瞬间获得金钱20000，并赠送惊喜超值大礼包(可获得提升属性上限的药品四个)，只需支付信息费2元，需发送1条短信，2元/条(不含通信费)", "您是否需要我方所有角色连升3级？最高可达99级，让您打怪不手软！并赠送惊喜超值大礼包(可获得提升属性上限的药品四个)，只需支付信息费2元，需发送1条短信，2元/条(不含通信费)", "短信发送中", "短信发送成功", "短信发送失败", "短信功能已存储", "开启隐身之术", "关闭隐身之术"};
    public static String[] featureLabels = {"开启完整剧情", "隐身之术", "极品套装", "两万金币", "连升3级", "无", "无", "无", "无", "无", "无", "无", "无", "无", "无", "无"};
    public static String[] featureTips = {"精彩剧情即将展开，是否要开启后续所有关卡，并赠送惊喜超值大礼包(可获得提升属性上限的药品四个)，成功开启后，重新开始游戏无需再次付费。只需支付信息费2元，需发送1条短信，2元/条(不含通信费)", "启动隐身之术，可无视地图上的怪物，畅通无阻。并可再次点击选项“隐身之术”开启与关闭隐身。并赠送惊喜超值大礼包（可获得提升属性上限的药品四个），只需支付信息费2元，需发送1条短信，2元/条（不含通信费）", "您是否需要极品武器套装来打倒董卓和曹操这些奸贼？获得刘关张三人的极品武器阴阳戒尺、无敌钢凳、神僧扫把来一举成为三国神人！并赠送惊喜超值大礼包(可获得提升属性上限的药品四个)，只需支付信息费2元，需发送1条短信，2元/条(不含通信费)", "瞬间获得金钱20000，并赠送惊喜超值大礼包(可获得提升属性上限的药品四个)，只需支付信息费2元，需发送1条短信，2元/条(不含通信费)", "您是否需要我方所有角色连升3级？最高可达99级，让您打怪不手软！并赠送惊喜超值大礼包(可获得提升属性上限的药品四个)，只需支付信息费2元，需发送1条短信，2元/条(不含通信费)", "短信发送中", "短信发送成功", "短信发送失败", "短信功能已存储", "开启隐身之术", "关闭隐身之术"};
    static byte mode;
    public static String[] introTexts;
    static final Font smallFont;
    static final byte cellWidth;
    static final byte lineHeight;
    static final byte lineSpacing;
    static final byte textOffsetY;
    static byte panelMargin;
    static short screenHeight;
    static short panelTop;
    static short bufferHeight;
    static final int visibleRows;
    static int panelY;
    static int panelWidth;
    static final String[] heroNames;
    static final String[] continueHint;
    static final byte[] dirX;
    static final byte[] dirY;
    static SkillData[] skills;
    static final int[] palette;
    static final byte[] glyphWidths;
    static BattleUnit[] items;
    static final short[][][] shopLists;
    static final short[][] statTable;
    static final String[] systemMenu;
    static final String[] teamMenu;
    static final String[][] shopHelp;
    static final String[][] tutorialTexts;
    static byte[] tutorialsShown;
    
    static {
        GameData.introTexts = new String[] { "本游戏在特效和场景表现上非常好，超越日韩游戏的特效给玩家带来超赞的三国视觉盛宴。系统超级丰富，刷装备，刷材料，打造武器，挑战BOSS，关卡任务，任务评价等一样不少，绝对是手机上的“DNF”！" };
        // Arguments 0, 0 and 8 are the MIDP constants FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
        smallFont = Font.getFont(0, 0, 8);
        // Measured on a full-width CJK character, so every column and row width built from
        // cellWidth assumes glyphs of that width. The byte cast holds only while the width stays
        // below 128.
        cellWidth = (byte) smallFont.charWidth('正');
        lineHeight = (byte) GameData.smallFont.getHeight();
        // Rows are two pixels taller than the font. textOffsetY then works out to (lineHeight + 2
        // - lineHeight) / 2 = 1, which places each line one pixel down inside its row.
        lineSpacing = (byte) (lineHeight + 2);
        textOffsetY = (byte)((GameData.lineSpacing - GameData.lineHeight) / 2);
        GameData.panelMargin = 14;
        GameData.screenHeight = 320;
        // Centres a 204-pixel-high panel vertically: (320 - 204) / 2 = 58.
        GameData.panelTop = (short)((GameData.screenHeight - 204) / 2);
        // two more than the number of 16-pixel tiles down the screen, in pixels
        GameData.bufferHeight = (short)((GameData.screenHeight / 16 + 2) << 4);
        // Integer division drops the remainder. With a 12-pixel cell, 210 / 12 gives 17 rows, and
        // 6 pixels go unused.
        visibleRows = 210 / GameData.cellWidth;
        // Centres the rows across the 240-pixel width, e.g. 17 * 12 = 204 gives (240 - 204) / 2 =
        // 18.
        GameData.panelY = (240 - GameData.visibleRows * GameData.cellWidth) / 2;
        // Takes 12 pixels and two line heights from 320. With a 14-pixel font this gives 320 - 12
        // - 28 = 280.
        GameData.panelWidth = GameData.screenHeight - 12 - (GameData.lineHeight << 1);
        heroNames = new String[] { "\u5218\u5907", "\u5173\u7fbd", "\u5f20\u98de", "\u66f9\u64cd", "\u5b59\u6743", "\u5415\u5e03", "\u8463\u5353", "\u8c82\u8749", "\u8bf8\u845b\u4eae", "\u590f\u4faf\u60c7", "\u5218\u590710", "\u5218\u590711", "\u5173\u7fbd12", "\u5173\u7fbd13", "\u5f20\u98de14", "\u5f20\u98de15", "\u5415\u5e0316" };
        continueHint = new String[] { "\u8bf7\u6309\u786e\u5b9a\u952e\u7ee7\u7eed" };
        // Index d gives the step (dirX[d], dirY[d]): 0 is (0, -1), 1 is (1, 0), 2 is (0, 1) and 3
        // is (-1, 0). Each higher index turns a quarter clockwise on a screen whose y grows
        // downward.
        dirX = new byte[] { 0, 1, 0, -1 };
        dirY = new byte[] { -1, 0, 1, 0 };
        palette = new int[] { 16711680, 0, 16777215 };
        glyphWidths = new byte[] { 15, 16, 7, 9, 7, 7, 7, 7, 9, 12, 10, 9, 17, 6, 12, 10, 5, 5, 11, 14, 6, 17, 13, 6 };
        // Three stock lists of {item ID, kind} pairs. The loop below uses a list's index as the
        // slot of each weapon in it. The third list holds only kinds 8 and 10, and its ID 80 is
        // the highest index the 81-entry items array allows.
        shopLists = new short[][][] { { { 2, 0 }, { 3, 0 }, { 21, 1 }, { 22, 1 }, { 11, 2 }, { 12, 2 }, { 30, 3 }, { 36, 4 }, { 42, 5 }, { 48, 6 }, { 53, 7 }, { 54, 7 }, { 55, 7 }, { 56, 7 } }, { { 5, 0 }, { 6, 0 }, { 14, 2 }, { 15, 2 }, { 24, 1 }, { 25, 1 }, { 32, 3 }, { 38, 4 }, { 44, 5 }, { 50, 6 }, { 58, 7 }, { 59, 7 }, { 60, 7 }, { 61, 7 }, { 62, 7 } }, { { 64, 8 }, { 65, 8 }, { 66, 8 }, { 67, 8 }, { 68, 8 }, { 69, 8 }, { 70, 8 }, { 71, 8 }, { 80, 10 } } };
        statTable = new short[][] { { 14, 8, 3, 2, 2, 2, 0, 0 }, { 9, 13, 8, 6, 3, 3, 0, 0 }, { 11, 10, 2, 3, 2, 6, 0, 0 } };
        systemMenu = new String[] { "\u53ef\u5b58\u50a8\u6e38\u620f\u8fdb\u5ea6", "\u8bfb\u53d6\u4e4b\u524d\u7684\u6e38\u620f\u8fdb\u5ea6", "\u8bbe\u7f6e\u97f3\u6548\u5f00\u5173", "\u67e5\u770b\u6e38\u620f\u7684\u5e2e\u52a9\u6587\u5b57", "\u9000\u51fa\u5230\u6e38\u620f\u4e3b\u83dc\u5355" };
        teamMenu = new String[] { "\u67e5\u770b\u6211\u65b9\u961f\u53cb\u5c5e\u6027\u72b6\u6001", "\u67e5\u770b\u5e76\u66f4\u6362\u961f\u53cb\u7684\u88c5\u5907", "\u67e5\u770b\u884c\u56ca\u4e2d\u62e5\u6709\u7684\u7269\u54c1", "\u67e5\u770b\u89d2\u8272\u5f53\u524d\u7684\u6cd5\u672f", "\u7528\u9b42\u77f3\u63d0\u5347\u6280\u80fd\u7684\u5a01\u529b", "\u5728\u6b64\u67e5\u770b\u5f53\u524d\u4efb\u52a1\u65e5\u5fd7", "\u53ef\u5b58\u53d6\u6863\u6848\uff0c\u67e5\u770b\u5e2e\u52a9" };
        shopHelp = new String[][] { { "\u5728\u5546\u57ce\u4e2d\uff0c\u53ef\u4ee5\u4efb\u541b\u6311\u9009\u66f4\u5f3a\u5927\u7684\u529f\u80fd\u3002\u70b9\u51fb\u5546\u57ce\u4e2d\u7684\u9009\u9879\u53ef\u67e5\u770b\u8bf4\u660e\u3002" }, { "\u751f\u547d\uff1a\u503c\u4e3a0\u65f6\u89d2\u8272\u6b7b\u4ea1\u3002\u6cd5\u529b\uff1a\u4f7f\u7528\u6280\u80fd\u6d88\u8017\u6cd5\u529b\u3002\u529b\u91cf\uff1a\u51b3\u5b9a\u7269\u7406\u653b\u51fb\u529b\u3002\u4f53\u9b44\uff1a\u51b3\u5b9a\u7269\u7406\u9632\u5fa1\u529b\u3002\u672f\u653b\uff1a\u51b3\u5b9a\u6280\u80fd\u653b\u51fb\u529b\u3002\u672f\u9632\uff1a\u51b3\u5b9a\u6280\u80fd\u9632\u5fa1\u529b\u3002", "\u654f\u6377\uff1a\u51b3\u5b9a\u6218\u6597\u987a\u5e8f\u548c\u547d\u4e2d\u7387\u53ca\u56de\u907f\u7387\u3002\u72c2\u66b4\uff1a\u51b3\u5b9a\u66b4\u51fb\u7387\u3002\u7ecf\u9a8c\uff1a\u8fbe\u5230\u4e00\u5b9a\u503c\u4e4b\u540e\u89d2\u8272\u5347\u4e00\u7ea7\u3002" }, { "\u53ef\u67e5\u770b\u6216\u66f4\u6362\u88c5\u5907\u3002\u6b66\u5668\uff1a\u4e3b\u8981\u51b3\u5b9a\u653b\u51fb\u529b\u3002\u76d4\u7532\uff1a\u4e3b\u8981\u51b3\u5b9a\u9632\u5fa1\u529b\u3002\u9774\u5b50\uff1a\u51b3\u5b9a\u654f\u6377\u548c\u66b4\u51fb\u3002\u9970\u54c1\uff1a\u53ef\u8c03\u8282\u5404\u9879\u5c5e\u6027\u3002" }, { "\u53ef\u5206\u7c7b\u67e5\u770b\u6211\u65b9\u62e5\u6709\u7684\u7269\u54c1\uff0c\u5e76\u53ef\u4ee5\u4f7f\u7528\u836f\u54c1\u6062\u590d\u751f\u547d\u548c\u6cd5\u529b\u503c\u3002" }, { "\u53ef\u67e5\u770b\u6211\u65b9\u89d2\u8272\u5f53\u524d\u7684\u6cd5\u672f\uff0c\u5e76\u53ef\u4ee5\u4f7f\u7528\u6cbb\u7597\u578b\u6cd5\u672f\u6062\u590d\u961f\u53cb\u7684\u751f\u547d\u548c\u503c\u3002\u4f7f\u7528\u6cd5\u672f\u5c06\u6d88\u8017\u6cd5\u529b\u503c\u3002\u6ce8\u610f\uff01\u6280\u80fd\u6709\u4e94\u884c\u5c5e\u6027\uff01", "\u6b63\u786e\u5229\u7528\u4e94\u884c\u76f8\u514b\u662f\u6218\u6597\u5236\u654c\u7684\u5173\u952e\u3002" }, { "\u6211\u65b9\u6240\u6709\u6280\u80fd\u90fd\u53ef\u4fee\u70bc\u4ece\u800c\u83b7\u5f97\u66f4\u5f3a\u5a01\u529b\uff0c\u4fee\u70bc\u9700\u8981\u6d88\u8017\u9b42\u77f3\u4f5c\u4e3a\u89e6\u5a92\uff0c\u9b42\u77f3\u53ef\u901a\u8fc7\u6740\u6b7b\u602a\u7269\u6216\u4ece\u5b9d\u7bb1\u4e2d\u83b7\u5f97\u3002" }, { "\u5bf9\u654c\u8fdb\u884c\u7269\u7406\u653b\u51fb\uff0c\u4e0d\u6d88\u8017\u6cd5\u529b\u503c\u3002\u8bf7\u9009\u62e9\u653b\u51fb\u5bf9\u8c61\u3002" }, { "\u5728\u6218\u6597\u4e2d\uff0c\u53ef\u4f7f\u7528\u653b\u51fb\u578b\u6cd5\u672f\u653b\u51fb\u654c\u4eba\uff0c\u4e5f\u53ef\u4f7f\u7528\u6cbb\u7597\u578b\u6cd5\u672f\u6062\u590d\u961f\u53cb\u7684\u751f\u547d\u3002\u4f7f\u7528\u6cd5\u672f\u5c06\u6d88\u8017\u6cd5\u529b\u503c\u3002\u8bf7\u9009\u62e9\u8981\u4f7f\u7528\u7684\u6cd5\u672f" }, { "\u5728\u6218\u6597\u4e2d\uff0c\u53ef\u4f7f\u7528\u836f\u54c1\u589e\u52a0\u6211\u65b9\u89d2\u8272\u7684\u5c5e\u6027\u3002\u5305\u62ec\u6062\u590d\u72b6\u6001\uff0c\u589e\u52a0\u5c5e\u6027\u4e0a\u9650\uff0c\u590d\u6d3b\u6211\u65b9\u961f\u53cb\u7b49\u7b49" } };
        tutorialTexts = new String[][] { { "\u4ecb\u7ecd-\u77ed\u4ee3\u5546\u57ce" }, { "\u4ecb\u7ecd\u8bf4\u660e-\u89d2\u8272\u72b6\u6001", "\u4ecb\u7ecd\u8bf4\u660e-\u89d2\u8272\u72b6\u6001" }, { "\u4ecb\u7ecd\u8bf4\u660e-\u88c5\u5907" }, { "\u4ecb\u7ecd\u8bf4\u660e-\u7269\u54c1" }, { "\u4ecb\u7ecd\u8bf4\u660e-\u6cd5\u672f", "\u4ecb\u7ecd\u8bf4\u660e-\u4e94\u884c\u76f8\u514b" }, { "\u4ecb\u7ecd\u8bf4\u660e-\u4fee\u70bc" }, { "\u6218\u6597\u8bf4\u660e-\u653b\u51fb" }, { "\u6218\u6597\u8bf4\u660e-\u6cd5\u672f" }, { "\u6218\u6597\u8bf4\u660e-\u7269\u54c1" } };
        // Nine counters start at zero, one for each row of tutorialTexts and of shopHelp. Both
        // arrays have nine rows, and rows 1 and 4 have two strings in each.
        GameData.tutorialsShown = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        // Item table, indexed by item ID. kind: 0 weapon, 1 armour,
        // 2 helmet, 3-6 accessories (slot is the element), 7 material (soul stone), 8 potion;
        // a weapon's slot is the typeId of the hero who may wear it.
        // 9 (raises maxima) and 10 (revives) are the other usable kinds.
        items = new BattleUnit[81];
        // Only items 0 and 1 and the IDs named in shopLists get an entry. Every other index stays
        // null: items[4], for example, is never assigned, so lookups by ID must skip nulls.
        BattleUnit item;
        // Item 0 is a weapon built by hand, so its slot stays 0, the same slot the loop gives
        // weapons from list 0.
        item = items[0] = new BattleUnit();
        item.id = 0;
        item.kind = 0;
        item.attack = 5;
        item.price = 100;
        item = items[1] = new BattleUnit();
        item.id = 1;
        item.kind = 1;
        item.defense = 5;
        item.price = 100;
        // The shop stock ({item ID, kind} pairs of shopLists) names the other items: soul
        // stones are 53-56 and potions 64-71.
        short[] prices = { 100, 100, 80, 120, 120, 120, 120, 40, 20, 60, 80 };
        // prices is indexed by kind and covers kinds 0 to 10. For example, the entry {80, 10} gets
        // prices[10] = 80, and a potion of kind 8 gets 20. Each item's stats come from its kind
        // alone, so all items of one kind are identical apart from ID and, for weapons, slot.
        for (int g = 0; g < shopLists.length; g++) {
            for (int i = 0; i < shopLists[g].length; i++) {
                short id = shopLists[g][i][0];
                byte kind = (byte) shopLists[g][i][1];
                item = items[id] = new BattleUnit();
                item.id = id;
                item.kind = kind;
                item.price = prices[kind];
                // A weapon's slot is the index of the list it came from. ID 2 in list 0 gets slot
                // 0; ID 5 in list 1 gets slot 1.
                if (kind == 0) {
                    item.slot = (byte) g;
                    item.attack = 5;
                } else if (kind == 1) {
                    item.defense = 5;
                } else if (kind == 2) {
                    item.health = 20;
                } else if (kind < 7) {
                    item.slot = (byte) (kind - 3);
                    item.skillAttack = 3;
                } else if (kind > 7) {
                    item.health = 50;
                }
            }
        }
        // Skill table, indexed by skill ID (an actor's skills[i][0]). Skill 0 is the normal attack and
        // also the item-use action. animTable is indexed by stance (one entry per hero).
        skills = new SkillData[3];
        SkillData skill;
        // 0: normal attack, walks to one foe, base damage.
        skill = skills[0] = new SkillData();
        // power, element and mpCost are left at zero, so this action costs nothing and takes its
        // damage from the formula 0 base alone.
        skill.side = 0;
        skill.targetMode = 0;
        // Skill 0 is the only one with moveMode 1. The two spells are cast with moveMode 0.
        skill.moveMode = 1;
        skill.formula = 0;
        skill.maxHits = 1;
        skill.hitInterval = 1;
        skill.spriteId = 300;
        skill.sheetId = 300;
        skill.animTable = new byte[] { 4, 4, 4 };
        // levelBase rises 0, 10, 20 across the three skills in ID order.
        skill.levelBase = 0;
        // 1: heal, one ally, usable from the skill menu.
        skill = skills[1] = new SkillData();
        // Restores 30 for a cost of 8. side 1 aims it at the caster's own side, where skills 0 and
        // 2 use side 0.
        skill.power = 30;
        skill.mpCost = 8;
        skill.side = 1;
        skill.targetMode = 0;
        skill.moveMode = 0;
        // Each skill uses a different formula value: 0 for the attack, 1 for fire and 2 for this
        // heal.
        skill.formula = 2;
        skill.maxHits = 1;
        skill.hitInterval = 1;
        skill.spriteId = 302;
        skill.sheetId = 302;
        skill.animTable = new byte[] { 4, 4, 4 };
        skill.levelBase = 10;
        // 2: fire, one foe, skill damage of element 1.
        skill = skills[2] = new SkillData();
        skill.power = 20;
        // Only skill 2 sets an element. Skills 0 and 1 keep element 0.
        skill.element = 1;
        // Costs 10, two more than the heal, and deals power 20 through formula 1.
        skill.mpCost = 10;
        skill.side = 0;
        skill.targetMode = 0;
        skill.moveMode = 0;
        skill.formula = 1;
        skill.maxHits = 1;
        skill.hitInterval = 1;
        skill.spriteId = 303;
        skill.sheetId = 303;
        skill.animTable = new byte[] { 4, 4, 4 };
        skill.levelBase = 20;
    }
}
