import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Shops: opcode 65 from the shopkeepers of page 0, buying through tradeItem modes 2 and 3. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    /**
     * Key codes as the canvas receives them. walk treats codes below -2 (Left, Right) as moving x,
     * and the rest as moving y.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, F1 = -6, F2 = -7;
    static Vector source = new Vector();

    @BeforeClass
    public static void walkToApothecary() throws Exception {
        // GameUi's source lines, so waitPopup can check which call site put a popup up.
        BufferedReader r = new BufferedReader(new FileReader("src/main/java/GameUi.java"));
        for (String l; (l = r.readLine()) != null; ) source.addElement(l);
        r.close();
        Emu.newGame();
        closeDialog();
        Emu.waitFor(new Emu.Check() { public boolean ok() { return Sprite2.mode == 1 && Emu.gameStack().indexOf("GameUi.") < 0; } }, 8000);
        Emu.frames(10);
        walk(UP, 96);
        walk(RIGHT, 208);
        assertEquals(208, Game.currentScreen.currentActor.x);
        assertEquals(96, Game.currentScreen.currentActor.y);
    }

    /** Steps the leader until its x (Left/Right) or y (Up/Down) is there; a tap can miss a frame. */
    static void walk(int key, int to) throws Exception {
        Sprite2 a = Game.currentScreen.currentActor;
        // At most 80 taps, so a blocked path ends the loop and the caller's assert reports it.
        for (int n = 0; n < 80 && (key < -2 ? a.x : a.y) != to; ++n) Emu.tap(key);
    }

    /** Up/Down in lists: presses held past a frame (a release before the frame reads it keeps
     *  GameCanvas.holdFrames set, and isKeyTapped then drops the next presses for ten polls). */
    static void hold(int key, int n) throws Exception {
        for (int i = 0; i < n; ++i) Emu.press(key, 250);
    }

    /** The innermost GameUi loop the game thread is in (dialog, shop menu, goods list, picker, popup, prompt). */
    static String ui() {
        String s = Emu.gameStack();
        // The stack lists the innermost frame first. The 7 skips "GameUi.", and ':' ends the
        // method name.
        for (int at = s.indexOf("GameUi."); at >= 0; at = s.indexOf("GameUi.", at + 1)) {
            String m = s.substring(at + 7, s.indexOf(':', at));
            // Names are padded with spaces so that only a whole name from LOOPS matches.
            if (LOOPS.indexOf(" " + m + " ") >= 0) return m;
        }
        return "";
    }

    static final String LOOPS = " typeDialog runOptionsMenu pickBag tradeItem showTimedText showMessage ";

    /** Presses a key in the loop `from` until the game leaves it (a tap can fall between a frame's
     *  read and its end and be lost, more so on a loaded machine). */
    static void key(int code, final String from) throws Exception {
        // Up to three taps. Each wait times out after 2.5 s, and that AssertionError is swallowed
        // so the tap is retried. If all three fail, the caller's next wait reports it.
        for (int n = 0; n < 3 && ui().equals(from); ++n) {
            Emu.tap(code);
            try {
                Emu.waitFor(new Emu.Check() { public boolean ok() { return !ui().equals(from); } }, 2500);
            } catch (AssertionError e) {
            }
        }
    }

    static void waitUi(final String method) throws Exception {
        Emu.waitFor(new Emu.Check() { public boolean ok() { return ui().equals(method); } }, 5000);
    }

    /** A popup (showTimedText) is on screen, called from the GameUi line that holds this text. */
    static void waitPopup(String text) throws Exception {
        StringBuffer esc = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            esc.append(c < 128 ? String.valueOf(c) : "\\u" + Integer.toHexString(c));
        }
        final String e = esc.toString();
        Emu.waitFor(new Emu.Check() { public boolean ok() {
            String s = Emu.gameStack();
            int at = s.indexOf("GameUi.showTimedText:");
            if (at < 0) return false;
            // The frame after showTimedText is its caller, as "GameUi.method:line". Source lines
            // are 1-based, hence line - 1.
            String caller = s.substring(s.indexOf('\n', at) + 1);
            int line = Integer.parseInt(caller.substring(caller.indexOf(':') + 1, caller.indexOf('\n')));
            return caller.startsWith("GameUi.") && ((String) source.elementAt(line - 1)).indexOf(e) >= 0;
        } }, 5000);
    }

    static int px(int x, int y) throws Exception {
        // Rows are 176 pixels wide; the mask drops alpha.
        return Emu.pixels()[y * 176 + x] & 0xffffff;
    }

    /** Waits for a dialog and presses Return until it has closed (a long one pauses after each page). */
    static void closeDialog() throws Exception {
        waitUi("typeDialog");
        while (ui().equals("typeDialog")) key(FIRE, "typeDialog");
    }

    /** Talks to the shopkeeper in front of the leader and opens the goods list. */
    static void openGoods() throws Exception {
        // The empty name means the map, outside any GameUi loop.
        key(FIRE, "");
        closeDialog();
        waitUi("runOptionsMenu");
        key(FIRE, "runOptionsMenu");
        waitUi("pickBag");
    }

    /** From the goods list: picks row 0, sets the count with Down taps and confirms. */
    static void buyFirst(int downs) throws Exception {
        key(FIRE, "pickBag");
        waitUi("tradeItem");
        hold(DOWN, downs);
        key(FIRE, "tradeItem");
    }

    @Test
    public void job1_shopkeeperOpensWelcomeMenuThenGoodsWithIconsPricesAndScrollingText_F2Leaves() throws Exception {
        key(FIRE, "");
        closeDialog();
        waitUi("runOptionsMenu");
        Thread.sleep(300);
        assertEquals(0x0e1d3b, px(88, 120));                       // the 欢迎光临 box over the scene
        key(FIRE, "runOptionsMenu");
        waitUi("pickBag");
        Thread.sleep(300);
        // Row 0 is 金创药 (heals HP: icon code 9), price 20: two digit glyphs right-aligned at x 165.
        int[] icon = new int[1];
        // Icon code 9 with 16-pixel cells: the pixel at (9 * 16 + 8, 8) = (152, 8) is the centre
        // of that cell.
        Image.createImage("/u_24.png").getRGB(icon, 0, 1, 9 * 16 + 8, 8, 1, 1);
        assertEquals(icon[0] & 0xffffff, px(34, 42));
        assertTrue(px(157, 40) != px(152, 40));
        // 烟雾弹's description is wider than its box: it scrolls from frame to frame.
        hold(DOWN, 3);
        int[] a = Emu.pixels();
        Thread.sleep(300);
        int[] b = Emu.pixels();
        boolean moved = false;
        // The description box: rows 141-172, columns 8-167.
        for (int y = 141; y < 173; ++y) for (int x = 8; x < 168; ++x) moved |= a[y * 176 + x] != b[y * 176 + x];
        assertTrue(moved);
        hold(UP, 3);
        key(F2, "pickBag");
        waitUi("runOptionsMenu");
        key(F2, "runOptionsMenu");
        waitUi("");
        assertEquals(1, Sprite2.mode);
    }

    @Test
    public void job2_buyingThreeItemsFillsTheBagAndTakesTheGold() throws Exception {
        Game.party.money = 100;
        int held = Game.party.countItem(0, 0);
        openGoods();
        // The count starts at 1, so two Downs make 3: 3 * 20 = 60 gold.
        buyFirst(2);
        waitPopup("交易成功!");
        assertEquals(held + 3, Game.party.countItem(0, 0));
        assertEquals(100 - 3 * 20, Game.party.money);
        waitUi("pickBag");
    }

    @Test
    public void job3_atTheLimitNothingIsBought() throws Exception {
        // Filling to 99 leaves a limit of 0, so Return on the row buys nothing.
        Game.party.addItem(0, 99 - Game.party.countItem(0, 0));
        int gold = Game.party.money;
        key(FIRE, "pickBag");
        waitPopup("已经最大数量");
        waitUi("pickBag");
        assertEquals(99, Game.party.countItem(0, 0));
        assertEquals(gold, Game.party.money);
        // Empties the stack; job4 asserts that none are held.
        Game.party.removeItem((short) 0, 99);
    }

    @Test
    public void job4_shortOfGoldOffersTheGoldUnlockWhichFailsUnpaidAndNothingChanges() throws Exception {
        Game.party.money = 30;                                      // enough for one 金创药, not two
        // One Down makes the count 2, which costs 40, more than the 30 held.
        buyFirst(1);
        waitPopup("金钱不足!");
        waitUi("showMessage");
        assertTrue(Emu.gameStack().indexOf("GameUi.drawSaveMenu") >= 0);
        key(F1, "showMessage");
        waitPopup("开启失败");
        key(FIRE, "showTimedText");
        waitUi("pickBag");
        assertEquals(0, Game.party.countItem(0, 0));
        assertEquals(30, Game.party.money);
        key(F2, "pickBag");
        key(F2, "runOptionsMenu");
        waitUi("");
    }

    @Test
    public void job5_theBlacksmithSellsEquipmentTheApothecaryItems() throws Exception {
        assertEquals(1, Game.shopItemsTable[0][0][0]);
        assertEquals(0, Game.shopItemsTable[1][0][0]);
        walk(LEFT, 160);
        assertEquals(160, Game.currentScreen.currentActor.x);
        Game.party.money = 100;
        int sword = Game.party.bag[0].length > 0 ? Game.party.bag[0][0] : 0;
        int potions = Game.party.countItem(0, 0);
        openGoods();
        buyFirst(0);
        waitPopup("交易成功!");
        assertEquals(sword + 1, Game.party.bag[0][0]);             // 铁剑 into the equipment bag
        assertEquals(potions, Game.party.countItem(0, 0));
        // 铁剑 costs all 100.
        assertEquals(0, Game.party.money);
        waitUi("pickBag");
    }

    @Test
    public void rule1_priceIsDividedByTheMultiplierAndTheCountStaysWithinOneAndTheLimit() throws Exception {
        // The price is divided by the multiplier: 100 / 2 = 50 each, so 2 cost 100. The multiplier
        // is reset before the asserts so later tests see 1 even if one fails.
        Game.multiplier = 2;
        Game.party.money = 500;
        int held = Game.party.bag[0][0];
        // This brings the count to 97, leaving room for 2 before 99.
        Game.party.addEquipment(0, 97 - held);                      // room for 2 more 铁剑
        key(FIRE, "pickBag");
        waitUi("tradeItem");
        hold(UP, 2);                                                // stays at 1
        hold(DOWN, 5);                                              // stops at the limit, 2
        key(FIRE, "tradeItem");
        waitPopup("交易成功!");
        Game.multiplier = 1;
        assertEquals(99, Game.party.bag[0][0]);
        assertEquals(500 - 2 * (100 / 2), Game.party.money);
        waitUi("pickBag");
    }

    @Test
    public void rule2_limitsCountEachKindApartAndSalesUpToWhatIsHeld() {
        Arena a = new Arena();
        a.addEquipment(2, 99);
        a.addItem(2, 5);
        // Equipment and items with the same id are counted apart: the full equipment stack gives
        // 0, and 99 - 5 items gives 94 buyable.
        assertEquals(0, a.tradeLimit((short) 2, 0, false));
        assertEquals(94, a.tradeLimit((short) 2, 1, false));
        assertEquals(5, a.tradeLimit((short) 2, 1, true));
        assertEquals(99, a.tradeLimit((short) 3, 1, false));
    }
}
