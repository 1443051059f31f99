import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game played through the running game with keys (one game shared by the tests, in name
 * order): new game, walking, talking, leaving the scene. Positions follow the README.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    /**
     * Arrow and fire keys go in as negative codes; digit keys go in as their character codes (50
     * to 56 below).
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    static Sprite2 leader() {
        return Game.currentScreen.currentActor;
    }

    /**
     * Dialog state is read from the GameUi method being run, so renaming typeDialog breaks every
     * dialog wait here.
     */
    static boolean inUi(String method) {
        return Emu.inside("GameUi." + method);
    }

    static void waitDialog() throws Exception {
        Emu.waitFor(new Emu.Check() { public boolean ok() { return inUi("typeDialog"); } }, 10000);
    }

    static void closeDialog() throws Exception {
        // At most 20 taps, so a dialog that never closes fails the assertion instead of hanging
        // the run.
        for (int i = 0; i < 20 && inUi("typeDialog"); ++i) {
            Emu.tap(FIRE);
        }
        assertFalse(inUi("typeDialog"));
    }

    /**
     * Taps toward (x, y), x first. Key events reach the game on the emulator's event thread, so a
     * tap may now and then be lost or seen by two frames: steer by the position, not by counts.
     */
    /** One tap of code moves the leader by a multiple of 4 px along (sx, sy) only. */
    static void step(int code, int sx, int sy) throws Exception {
        int x = leader().x;
        int y = leader().y;
        // Up to three taps, stopping once the leader has moved, because a tap can be lost.
        for (int i = 0; i < 3 && x == leader().x && y == leader().y; ++i) {
            Emu.tap(code);
        }
        // Two frames let a tap seen twice land before the move is measured.
        Emu.frames(2);
        int mx = leader().x - x;
        int my = leader().y - y;
        // The move must point along (sx, sy): dot product at least 4, cross product zero, both
        // parts multiples of 4. For (0, 1), a move of (0, 8) passes: 8 >= 4 and 0 == 0.
        assertTrue(mx * sx + my * sy >= 4 && mx * sy == my * sx && mx % 4 == 0 && my % 4 == 0);
    }

    /** Taps until the running page ends, then waits for the next one to run. */
    static Page walkOut(int code) throws Exception {
        final Page old = Game.currentScreen;
        for (int i = 0; i < 100 && old.running; ++i) {
            Emu.tap(code);
        }
        Emu.waitFor(new Emu.Check() { public boolean ok() {
            // frameCounter above 2 makes sure the new page has run a few frames before the test
            // reads it.
            return Game.currentScreen != old && Game.currentScreen != null && Game.currentScreen.frameCounter > 2; } }, 8000);
        return old;
    }

    static int field(Page page, String name) throws Exception {
        // effectMask is read by name through reflection; renaming it fails with
        // NoSuchFieldException.
        Field f = Page.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(page);
    }

    static int pixel(int x, int y) throws Exception {
        // Rows are 176 px wide; the mask drops alpha so colours compare as 0xRRGGBB.
        return Emu.pixels()[y * 176 + x] & 0xffffff;
    }

    static void waitPixel(final int x, final int y, final int rgb) throws Exception {
        Emu.waitFor(new Emu.Check() { public boolean ok() throws Exception { return pixel(x, y) == rgb; } }, 3000);
    }

    /** 1: the loading gauge, page 0 with the speaker's opening dialog, then its banner over the map. */
    @Test
    public void p1NewGameLoadsSceneZero() throws Exception {
        Emu.start();
        Thread.sleep(500);
        final boolean[] gauge = new boolean[1];
        // The gauge shows only while loading, so a second thread samples row 167 every 5 ms until
        // the leader exists, while this thread starts the game.
        Thread sampler = new Thread() {
            public void run() {
                try {
                    while (Game.currentScreen == null || Game.currentScreen.currentActor == null) {
                        int[] px = Emu.pixels();
                        for (int x = 13; x < 163; ++x) {
                            gauge[0] |= (px[167 * 176 + x] & 0xffffff) == 0x033f87;
                        }
                        Thread.sleep(5);
                    }
                } catch (Exception e) {
                }
            }
        };
        sampler.start();
        Emu.tap(FIRE);
        waitDialog();
        // join waits at most 5 s; gauge[0] decides either way.
        sampler.join(5000);
        assertTrue("loading gauge", gauge[0]);
        Page page = Game.currentScreen;
        assertEquals(0, Game.pageId);
        assertEquals("\u9752\u77f3\u6751", page.title);
        assertTrue(page.background != null && page.background.overlay != null);
        assertEquals(32, leader().x);
        assertEquals(112, leader().y);
        waitPixel(100, 140, 0x0e1d3b); // the speaker's name box over the text box
        closeDialog();
        // vars[14] turns 1 only once the opening dialog is closed; PartyScreenTest waits on the
        // same value.
        assertEquals(1, Game.vars[14]);
        final Page p = page;
        Emu.waitFor(new Emu.Check() { public boolean ok() { return p.showBanner && p.bannerTimer >= 20; } }, 3000);
        int[] shown = Emu.pixels();
        Emu.waitFor(new Emu.Check() { public boolean ok() { return !p.showBanner; } }, 6000);
        int[] gone = Emu.pixels();
        int differ = 0;
        for (int x = 0; x < 176; ++x) {
            // Row 10 before and after the banner: more than 150 of its 176 pixels must differ.
            differ += shown[10 * 176 + x] != gone[10 * 176 + x] ? 1 : 0;
        }
        assertTrue("banner over the map", differ > 150);
    }

    /** 2: four directions (arrows and 2/4/6/8), walk action while held, walls, camera, follower. */
    @Test
    public void p2LeaderWalksAndPartnerFollows() throws Exception {
        Page page = Game.currentScreen;
        assertEquals(0, page.cameraX);
        assertEquals(8, page.cameraY);
        step(56, 0, 1);        // '8' down
        step(50, 0, -1);       // '2' up
        step(54, 1, 0);        // '6' right
        step(52, -1, 0);       // '4' left
        Emu.walkTo(32, 112);
        Emu.display().keyPressed(RIGHT);
        Emu.frames(3);
        // Action 7 while the key is held, 3 once released, and x then stays put.
        assertEquals(7, leader().action);
        Emu.display().keyReleased(RIGHT);
        Emu.frames(2);
        int x = leader().x;
        assertEquals(3, leader().action);
        Emu.frames(3);
        assertEquals(x, leader().x);
        Emu.walkTo(16, 112);
        Emu.tap(LEFT, 4);      // the left wall column (type-3 attribute)
        assertEquals(16, leader().x);
        Emu.walkTo(16, 32);
        Emu.tap(UP, 4);        // the top wall rows
        assertEquals(32, leader().y);
        assertEquals(0, page.cameraY); // held at the map's top edge
        Emu.walkTo(16, 96);
        Emu.walkTo(112, 96);
        // The camera follows the leader at half the 176 px screen: 112 - 88 = 24.
        assertEquals(112 - 88, page.cameraX);
        Emu.tap(FIRE);         // 苏月 joins (opcode 68)
        waitDialog();
        closeDialog();
        Emu.frames(2);
        assertEquals(2, Game.party.memberCount);
        Sprite2 partner = page.partnerActors[1];
        assertTrue(partner.active && partner.leader == leader());
        Emu.walkTo(112, 112);
        Emu.press(RIGHT, 600); // a held key: one step a frame
        Emu.frames(2);         // the follower moves before the leader in a frame
        // The follower trails one 16 px tile behind on the same row.
        assertEquals(leader().x - 16, partner.x);
        assertEquals(112, partner.y);
    }

    /** 3: Return next to the villager opens his dialog; Return away from anyone does nothing. */
    @Test
    public void p3ReturnTalksOnlyNextToSomeone() throws Exception {
        Emu.tap(FIRE);
        int f = Game.currentScreen.frameCounter;
        Emu.frames(4);
        assertFalse(inUi("typeDialog"));
        // The frame counter still advancing shows no prompt is holding the game thread.
        assertTrue(Game.currentScreen.frameCounter >= f + 4);
        Emu.walkTo(64, 112);
        Emu.walkTo(64, 96);
        Emu.tap(FIRE);
        waitDialog();
        waitPixel(100, 140, 0x0e1d3b);
        waitPixel(3, 145, 0x40a040); // the villager drawn beside the box
        closeDialog();
        Emu.walkTo(64, 112);
    }

    /** 4: the exit runs transition(1, 40, 112, 3) with the wipe; back and forth; 0,-1,-1,-1 is the title. */
    @Test
    public void p4ExitChangesScene() throws Exception {
        Page old = walkOut(RIGHT);
        // Bit 1 of effectMask is the wipe.
        assertTrue("wipe", (field(old, "effectMask") & 1) != 0);
        assertEquals(1, Game.pageId);
        assertEquals(40, leader().x);
        assertEquals(112, leader().y);
        assertEquals(3, leader().action);
        assertEquals(1, Sprite2.mode);
        walkOut(LEFT);         // page 1's exit: page 0 at 272,112 facing left
        assertEquals(0, Game.pageId);
        assertEquals(272, leader().x);
        assertEquals(1, leader().action);
        // 320 - 176 = 144, the largest camera x on this map.
        assertEquals(320 - 176, Game.currentScreen.cameraX); // held at the map's right edge
        Sprite2 partner = Game.currentScreen.partnerActors[1];
        assertTrue("partner with the leader", Math.abs(partner.x - 272) <= 16 && partner.y == 112);
        walkOut(RIGHT);
        assertEquals(1, Game.pageId);
        Emu.walkTo(40, 128);
        Emu.walkTo(288, 128);
        final Page page = Game.currentScreen;
        Emu.tap(FIRE);         // "to be continued" (opcode 50), then transition(0, -1, -1, -1)
        Emu.waitFor(new Emu.Check() { public boolean ok() { return Emu.inside("Game.waitForKey"); } }, 10000);
        Emu.tap(FIRE);
        Emu.waitFor(new Emu.Check() { public boolean ok() { return inUi("showTitle"); } }, 5000);
        assertFalse(page.running);
        assertNull(Game.currentScreen);
    }
}
