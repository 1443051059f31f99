/**
 * Fixed texts of the game's menus, prompts, tips, tutorials and quests.
 */
public class StringTable {

    /** System menu rows; row i runs GameUi.runSystemMenu case menuOrder[i] = {0,1,5,4,6,7,2,3}. */
    public static String[] menuItems = {
        "存档", "读取记录", "获得金钱", "开通全部关卡", "商店半价", "阴气护体", "音乐开关", "回主菜单"
    };

    public static String[] optionItems = { "开启", "关闭" };

    public static String[] equipActions = { "装备", "出售" };

    public static String[] itemActions = { "使用", "出售" };

    /** By Game.musicMode. */
    public static String[] loadingTexts = { "正在加载……", "正在读取……" };

    /** Unlock slots: 0 all stages, 1 gold, 2 half price, 3 shadow, 4 revive, 5 battle shop, 6 full-screen strike. */
    public static String[] unlockPrompts = {
        "开通全部关卡,继续后面的冒险。",
        "立即获得5000金钱。",
        "开通后商店购买价格减半。",
        "开通阴气护体,可在菜单中随时开关。",
        "我方全军覆没!|是否让全体队员原地复活?",
        "开通战斗商店,战斗中可随时购买物品。",
        "发动全屏必杀,所有敌人一击必中。"
    };

    /**
     * Entry i is the message for the slot that unlockPrompts[i] offers; the two tables pair up one
     * to one, so keep their orders in step.
     */
    public static String[] unlockMessages = {
        "全部关卡已开通!",
        "获得5000金钱!",
        "商店价格已减半!",
        "阴气护体已开通!",
        "全体队员复活!",
        "战斗商店已开通!",
        "全屏必杀发动!"
    };

    /** Only the first entry opens the goods. */
    public static String[] shopCategories = { "购买", "离开" };

    public static String[] tips = {
        "提示:左软键打开系统菜单,可以随时存档。",
        "提示:右软键查看队伍、装备和物品。",
        "提示:战斗中按9键可切换自动战斗。",
        "提示:按7键查看任务日志。"
    };

    /** [t][0] image paths, [t][1] page texts. */
    public static String[][][] tutorialPages = {
        {
            { "/u_tut1.png", "/u_tut2.png" },
            {
                "行走|用方向键或2、4、6、8键在地图上行走,走到人物旁按确定键即可对话。",
                "战斗|轮到我方时用方向键选择指令,确定键执行,右软键返回。按9键可自动战斗。"
            }
        }
    };

    /** [q][0][0] title, [q][1][0] text; quest q is active while Game.vars[q + 4] is 1 or 2. */
    public static String[][][] quests = {
        { { "寻找失物" }, { "村口的老人丢了一只木匣,|据说落在了村外的树林里。" } },
        { { "采集草药" }, { "药铺老板需要三株草药,|林中的溪边或许能找到。" } },
        { { "夜半怪声" }, { "每到深夜,村后的古井便传出怪声,|去查看一下究竟。" } }
    };

    /** Written by scene opcode 79. */
    public static String labelText = "";
}
