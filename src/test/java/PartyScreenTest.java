import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The party screen (F2 on the map) driven by keys, over the party of a new game
 * (hero 1 joined on page 0, the bag from page 0's opening script). The tests share the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartyScreenTest {
    static Hero h0, h1;

    @BeforeClass
    public static void newGameWithTwoHeroes() throws Exception {
        final Page page = Emu.newGame();
        // Return until vars[14] shows the opening dialog closed, then up to y 96 and right to x
        // 112, then Return until hero 1 has joined.
        for (int i = 0; i < 40 && Game.vars[14] == 0; ++i) {
            Emu.tap(-5);
        }
        Emu.frames(3);
        for (int i = 0; i < 40 && page.currentActor.y > 96; ++i) {
            Emu.tap(-1);
        }
        for (int i = 0; i < 80 && page.currentActor.x < 112; ++i) {
            Emu.tap(-4);
        }
        for (int i = 0; i < 20 && Game.party.memberCount < 2; ++i) {
            Emu.tap(-5);
            Thread.sleep(300);
        }
        h0 = Game.heroes[0];
        h1 = Game.heroes[1];
    }

    static int px(int x, int y) throws Exception {
        return Emu.pixels()[y * 176 + x] & 0xffffff;
    }

    static int img(String name, int x, int y) throws Exception {
        int[] a = new int[1];
        // Expected colours come from the image files, so the checks follow changes to the art.
        Image.createImage(name).getRGB(a, 0, 1, x, y, 1, 1);
        return a[0] & 0xffffff;
    }

    static void see(final int x, final int y, final int rgb) throws Exception {
        Emu.waitFor(() -> px(x, y) == rgb, 3000);
    }

    static void until(Emu.Check c) throws Exception {
        Emu.waitFor(c, 3000);
    }

    /** Tab t drawn lit (u_13's left column). */
    static void tab(int t) throws Exception {
        // Tabs sit 25 px apart from x 36; the lit look of tab t is sampled at row 20 * t + 10 of
        // u_13.
        see(36 + 25 * t, 20, img("/u_13.png", 12, 20 * t + 10));
    }

    /** Icon code (u_24 strip) drawn at (x, y), the slot frame's corner. */
    static void icon(int code, int x, int y) throws Exception {
        // Strip icons are 16 px wide; the sample is the icon's centre, 10 px inside the frame
        // corner.
        see(x + 10, y + 10, img("/u_24.png", code * 16 + 8, 8));
    }

    /** A key held until the game has polled it (released then, as a player's press is). */
    static void key(int code) throws Exception {
        final int[] p = {polls()};
        Emu.display().keyPressed(code);
        Emu.waitFor(() -> {
            int n = polls();
            // If the count restarts, the baseline drops with it. From 5 it restarts at 0, and the
            // wait then ends at 2.
            p[0] = Math.min(p[0], n);    // GameCanvas.resetInput restarts the count
            return n >= p[0] + 2;
        }, 3000);
        Emu.display().keyReleased(code);
        Thread.sleep(100);
    }

    static int polls() throws Exception {
        // pollCount is static, hence getInt(null).
        Field f = GameCanvas.class.getDeclaredField("pollCount");
        f.setAccessible(true);
        return f.getInt(null);
    }

    static void key(int code, int n) throws Exception {
        for (int i = 0; i < n; ++i) key(code);
    }

    static void open() throws Exception {
        key(-7);
        tab(0);
    }

    static void close() throws Exception {
        key(-7);
        Emu.frames(2);
    }

    /** White glyph runs of a digit row of the hero card. */
    static int glyphs(int row) throws Exception {
        int[] p = Emu.pixels();
        int n = 0;
        boolean in = false;
        for (int x = 110; x < 176; ++x) {
            // Digit rows are 18 px apart from y 44. Each character is taken as one white run, so
            // the run count must equal the string length.
            boolean w = (p[(44 + 18 * row) * 176 + x] & 0xffffff) == 0xffffff;
            if (w && !in) ++n;
            in = w;
        }
        return n;
    }

    /** Distinct looks of the description box in four samples 150 ms apart. */
    static int descLooks() throws Exception {
        HashSet<Integer> looks = new HashSet<Integer>();
        for (int i = 0; i < 4; ++i) {
            int[] p = Emu.pixels();
            int s = 0;
            // A wrapping hash of the box; equal pixels always give equal values.
            for (int y = 142; y < 172; ++y) for (int x = 8; x < 168; ++x) s = s * 31 + p[y * 176 + x];
            looks.add(s);
            Thread.sleep(150);
        }
        return looks.size();
    }

    /** Card by hero (portrait, six value rows incl. exp/levelCaps), key 0 cycles, arrows and 4/6 switch tabs. */
    @Test
    public void a_heroCardTabsAndHeroes() throws Exception {
        assertSame(Game.party, Game.arena);
        open();
        int male = img("/biaoqing_nan.png", 27, 36), female = img("/biaoqing_nv.png", 27, 36);
        see(30, 70, male);
        String[] rows = {"" + h0.level, h0.hp + "/" + h0.maxHp, h0.mp + "/" + h0.maxMp, h0.atk + "/" + h0.def, "" + h0.spd, h0.exp + "/" + Game.levelCaps[h0.level]};
        for (int r = 0; r < 6; ++r) {
            final int row = r, n = rows[r].length();
            until(() -> glyphs(row) == n);
        }
        // 48 is '0', which moves to the next hero.
        key(48);
        see(30, 70, female);
        key(48);
        see(30, 70, male);
        // Right goes to tab 1, '4' goes back, and Left from tab 0 wraps to tab 4.
        key(-4);
        tab(1);
        key(52);
        tab(0);
        key(-3);
        tab(4);
        close();
    }

    /** Skills tab: Hero.skills() icons per hero; the long description scrolls, a short one stands. */
    @Test
    public void b_skillsWithIconsAndScrollingText() throws Exception {
        open();
        key(54);
        tab(1);
        // Skill icons are strip code 13 + skill id, in rows 26 px apart.
        icon(13 + h0.skillIds[0], 66, 35);
        icon(13 + h0.skillIds[1], 66, 61);
        // At least three looks in four samples means the text moved. Two at most allows one change
        // as the description swaps.
        assertTrue("long description scrolls", descLooks() >= 3);
        key(-2);
        assertTrue("short one stands", descLooks() <= 2);
        key(48);
        icon(13 + h1.skillIds[0], 66, 35);
        close();
    }

    /** Equipment tab: Return, row 1 wears the bag's 铁剑 (atk +6, bag -1); row 0 takes it off again. */
    @Test
    public void c_equipFromTheSlotList() throws Exception {
        final int atk = h0.atk;
        open();
        key(-4, 2);
        tab(2);
        icon(0, 66, 35);
        key(-5);
        key(-2);
        key(-5);
        until(() -> h0.itemAt(0) != null);
        assertEquals(0, h0.itemAt(0).typeId);
        assertEquals(atk + 6, h0.atk);
        assertEquals(0, Game.party.countItem(1, 0));
        key(-5);
        key(-5);
        until(() -> h0.itemAt(0) == null);
        assertEquals(atk, h0.atk);
        assertEquals(1, Game.party.countItem(1, 0));
        close();
    }

    /** Bag tab: rows by id; 罗裙 on 苏月; 铁剑 on her refused (不能装备); 布衣 sold for its sell price. */
    @Test
    public void d_bagEquipRefuseAndSell() throws Exception {
        final int maxHp = h1.maxHp, gold = Game.party.money;
        open();
        key(-3, 2);
        tab(3);
        // Bag rows are 28 px apart, listed by id: 0, 2, 3.
        icon(0, 24, 32);
        icon(2, 24, 60);
        icon(3, 24, 88);
        key(-2, 2);
        key(-5);
        key(-5);
        key(-2);
        key(-5);
        until(() -> h1.itemAt(1) != null);
        assertEquals(3, h1.itemAt(1).typeId);
        assertEquals(maxHp + 10, h1.maxHp);
        assertEquals(0, Game.party.countItem(1, 3));
        key(-1);
        key(-5);
        key(-5);
        key(-2);
        key(-5);
        until(() -> "\u4e0d\u80fd\u88c5\u5907".equals(h1.failMsg));
        key(-5);
        assertNull(h1.itemAt(0));
        assertEquals(1, Game.party.countItem(1, 0));
        key(-2);
        key(-5);
        key(-2);
        key(-5);
        key(-5);
        until(() -> Game.party.countItem(1, 2) == 0);
        assertEquals(gold + 30, Game.party.money);
        close();
    }

    /** Items tab: 金创药 on one hero, 回春散 on all (clamped at max), two 清心丹 sold. */
    @Test
    public void e_itemsUseOneAllAndSell() throws Exception {
        final int gold = Game.party.money;
        h0.hp = 30;
        h1.hp = h1.maxHp - 20;
        open();
        key(-3);
        tab(4);
        key(-5);
        key(-5);
        key(-5);
        // Item 0 goes from 3 to 2, and hp from 30 to 80.
        until(() -> Game.party.countItem(0, 0) == 2);
        assertEquals(80, h0.hp);
        key(-2, 2);
        key(-5);
        key(-5);
        until(() -> Game.party.countItem(0, 2) == 0);
        assertEquals(h0.maxHp, h0.hp);
        assertEquals(h1.maxHp, h1.hp);
        key(-5);
        key(-2);
        key(-5);
        key(-2);
        key(-5);
        until(() -> Game.party.countItem(0, 1) == 0);
        // Two sold at 15 each.
        assertEquals(gold + 2 * 15, Game.party.money);
        close();
    }

    /** Script opcodes act on the objects the party screen shows. */
    @Test
    public void f_scriptChangesShowOnTheScreen() throws Exception {
        Page p = new Page();
        // Opcode 60 with equipment 1, count 2; it must show in the second bag row.
        p.currentCode = new short[] {0, 1, 0, 1, 0, 2};
        p.execOpcode(60);
        open();
        key(-3, 2);
        tab(3);
        icon(0, 24, 32);
        icon(1, 24, 60);
        close();
    }
}
