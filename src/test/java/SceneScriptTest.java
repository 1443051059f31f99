import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The scripted scene parts of page 1, reached as a player reaches them (README: forest path): the
 * tests walk one route along the upper row of NPCs and back along the lower row, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneScriptTest {
    /**
     * KEY7 is the character code of '7'.
     */
    static final int RET = -5, F1 = -6, F2 = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, KEY7 = 55;
    static final int BOX = 0x0e1d3b; // popup and text page fill

    @BeforeClass
    public static void toPage1() throws Exception {
        final Page first = Emu.newGame();
        // Return until the first page has run 3 frames, then Right until the page changes.
        for (int i = 0; i < 40 && first.frameCounter < 3; ++i) {
            Emu.tap(RET); // closes the opening dialog
            Thread.sleep(300);
        }
        for (int n = 0; n < 150 && Game.currentScreen == first; ++n) {
            Emu.tap(RIGHT); // the exit at x 296
        }
        Emu.waitFor(() -> Game.currentScreen != first && Game.currentScreen != null && Game.currentScreen.frameCounter > 2, 10000);
    }

    static Page page() { return Game.currentScreen; }
    static Sprite2 me() { return Game.currentScreen.currentActor; }
    static int px(int[] p, int x, int y) { return p[y * 176 + x] & 0xffffff; }
    static int px(int x, int y) throws Exception { return px(Emu.pixels(), x, y); }

    /** Walks the leader to (x, y): first up or down, then along the corridor. */
    /** Walks beside NPC actor a (upper row from y 96, lower row from y 128) and presses Return. */
    static void talk(int a) throws Exception {
        Sprite2 npc = page().actors[a];
        // Stands on the row beside the NPC, at its x.
        Emu.walkTo(npc.x, npc.y < 112 ? 96 : 128);
        key(RET);
    }

    /** A key held long enough for one frame to see it (a tap can fall between two frames' reads). */
    static void key(int code) throws Exception { Emu.press(code); }

    /** Waits until the page loop stands still (a prompt holds the game thread). */
    static void waitHeld() throws Exception {
        // 50 checks of 300 ms: 15 s at most.
        for (int n = 0; n < 50; ++n) {
            int f = page().frameCounter;
            Thread.sleep(300);
            if (f == page().frameCounter) {
                return;
            }
        }
        throw new AssertionError("the page loop never stopped");
    }

    static void until(Emu.Check c) throws Exception { Emu.waitFor(c, 20000); }

    /**
     * The popup is detected by its fill at (20, 80).
     */
    static boolean popup() throws Exception { return px(20, 80) == BOX; }

    static int[] band(int y0, int y1) throws Exception { return java.util.Arrays.copyOfRange(Emu.pixels(), y0 * 176, y1 * 176); }

    interface Px { boolean is(int c); }

    /** Pixels in the rectangle whose colour passes t. */
    static int count(int x0, int y0, int x1, int y1, Px t) throws Exception {
        int[] p = Emu.pixels();
        int n = 0;
        for (int y = y0; y < y1; ++y) {
            for (int x = x0; x < x1; ++x) {
                n += t.is(px(p, x, y)) ? 1 : 0;
            }
        }
        return n;
    }

    /** Yellow text (blended at the glyph edges): red and green above g, little blue. */
    static int yellow(int x0, int y0, int x1, int y1, int g) throws Exception {
        // px drops alpha, so c >> 16 is red alone.
        return count(x0, y0, x1, y1, c -> c >> 16 > g && (c >> 8 & 255) > g && (c & 255) < 60);
    }

    static int mask() throws Exception {
        java.lang.reflect.Field f = Page.class.getDeclaredField("effectMask");
        f.setAccessible(true);
        return f.getInt(page());
    }

    /** The popup that follows an answer, and the map again after it. */
    static int[] popupAfter() throws Exception {
        until(() -> popup());
        // The band is sampled 400 ms after the popup appears.
        Thread.sleep(400);
        int[] shown = band(76, 95);
        Emu.frames(2);
        return shown;
    }

    @Test
    public void t1_cutSceneMovesActorsFiresMarkedEntriesAndGivesControlBack() throws Exception {
        final Page p = page();
        final Sprite2 npc = p.actors[2];
        talk(2);
        final int x = me().x, y = me().y;
        // Bars at the top and bottom; the NPC walks up to its keyframe at y 40, actor 3 blinks.
        until(() -> npc.y == 40 && px(88, 2) == 0 && px(88, 205) == 0);
        // The entry of the keyframe marked at frame 8 (a popup) holds the script on that frame.
        until(() -> popup());
        // The script is held at frame 9, one past the marked frame 8, and the second entry has not
        // run yet.
        assertEquals(9, p.scriptFrame);
        assertEquals(0, Game.vars[20]);
        until(() -> p.actors[3].action == 8);
        // The second marked keyframe (frame 16) runs the second entry.
        until(() -> Game.vars[20] == 1);
        Emu.frames(3);
        assertTrue(p.scriptDone && npc.y == 64 && px(88, 2) != 0); // bars gone
        assertEquals(1, Sprite2.mode);
        assertTrue(me() == p.actors[0] && p.focusActor == me());
        // Control comes back with the leader where the cut scene found him.
        assertTrue(x == me().x && y == me().y);
        for (int n = 0; n < 5 && me().x == x; ++n) {
            Emu.tap(LEFT); // the leader walks again
        }
        // One tap moves 4 px.
        assertEquals(x - 4, me().x);
    }

    @Test
    public void t2_textsPopupTypedBoxAndTextPage() throws Exception {
        // 27: a popup for 25 frames.
        talk(3);
        until(() -> popup());
        long shown = System.currentTimeMillis();
        Emu.frames(1);
        // The popup lasted more than 1.5 s and is gone.
        assertTrue(System.currentTimeMillis() - shown > 1500 && !popup());
        // 28: typed cell by cell; a full box waits for a key, the page is drawn again, the rest follows.
        talk(4);
        int a = typed();
        Thread.sleep(500);
        assertTrue(typed() > a);
        int full = settle();
        key(RET);
        Thread.sleep(150);
        // After Return the box is drawn again with fewer glyphs than when full.
        assertTrue(typed() < full);
        settle();
        waitHeld();
        key(RET);
        Emu.frames(2);
        // 46: a text page over the whole screen; Down scrolls it, F2 leaves.
        talk(5);
        until(() -> px(168, 100) == BOX);
        // One text line high, so a one-line scroll changes it.
        int[] top = band(10, 10 + GameCanvas.lineHeight);
        key(DOWN);
        Thread.sleep(200);
        assertFalse(java.util.Arrays.equals(top, band(10, 10 + GameCanvas.lineHeight)));
        key(F2);
        Emu.frames(2);
        assertTrue(px(168, 100) != BOX);
    }

    /** The typed text (0xffd400) in the box. */
    static int typed() throws Exception { return yellow(18, 18, 158, 158, 170); }

    /** Waits until the box stops growing. */
    static int settle() throws Exception {
        int n = typed();
        for (int i = 0; i < 100; ++i) {
            Thread.sleep(400);
            int m = typed();
            if (m == n && m > 0) {
                return m;
            }
            n = m;
        }
        throw new AssertionError("typing never stopped");
    }

    @Test
    public void t3_choicesGoToVarsAndBranch() throws Exception {
        talk(6);
        waitHeld();
        key(F1);
        int[] yes = popupAfter();
        assertEquals(1, Game.vars[21]);
        key(RET);
        waitHeld();
        key(F2);
        int[] no = popupAfter();
        assertEquals(0, Game.vars[21]);
        // The yes and no branches must show different popups.
        assertFalse(java.util.Arrays.equals(yes, no));
        // The list: Down, Return picks the second option.
        talk(7);
        waitHeld();
        key(DOWN);
        key(RET);
        int[] west = popupAfter();
        assertEquals(1, Game.vars[22]);
        key(RET);
        waitHeld();
        key(RET);
        int[] east = popupAfter();
        assertEquals(0, Game.vars[22]);
        assertFalse(java.util.Arrays.equals(west, east));
    }

    @Test
    public void t4_effects() throws Exception {
        final Page p = page();
        // 34/35: rain, snow, stars, none, one step per Return.
        talk(8);
        // effectMask for each step. vars[23] is (i + 1) % 4, so the last step gives 0 with mask 0.
        int[] masks = {4, 16, 2, 0};
        for (int i = 0; i < 4; ++i) {
            if (i > 0) {
                key(RET);
            }
            Emu.frames(3);
            assertEquals((i + 1) % 4, Game.vars[23]);
            assertEquals(masks[i], mask());
            // White or 0xe6e6e6 pixels appear only for the first three steps.
            assertEquals(i < 3, count(0, 0, 176, 208, c -> c == 0xffffff || c == 0xe6e6e6) > 0); // the particles
        }
        // 33: the screen shakes for 12 frames.
        talk(9);
        until(() -> GameCanvas.shakeFrames > 0);
        until(() -> GameCanvas.shakeFrames == 0);
        // 32 then 31: wiped to black and back.
        talk(10);
        // Every pixel black: the wipe is complete.
        until(() -> count(0, 0, 176, 208, c -> c != 0) == 0);
        Emu.frames(2);
        assertTrue(px(88, 2) != 0 && (mask() & 1) == 0);
        // 29: the portrait sweep over a red band in the middle of the screen.
        talk(11);
        // The clip is rows 72 to 136, a 64 px band around row 104. Its left pixel must be pure red
        // at 0x64 or more.
        until(() -> GameCanvas.clipTop == 72 && GameCanvas.clipBottom == 136 && (px(0, 104) & 0xffff) == 0 && px(0, 104) >= 0x640000);
        Emu.frames(2);
        assertEquals(0, GameCanvas.clipTop);
        // 30: actor 12 blinks alone on black, then the screen flashes red.
        talk(12);
        until(() -> px(0, 0) == 0xff0000 && px(175, 207) == 0xff0000);
        Emu.frames(2);
        assertEquals(0, p.actors[12].action);
        // 77/78: the picture over the whole screen, hidden after the popup.
        talk(13);
        until(() -> p.overlayVisible && px(88, 40) == 0x705030);
        Emu.frames(2);
        assertFalse(p.overlayVisible);
        assertTrue(px(88, 40) != 0x705030);
        // 40: the music changes, and back.
        talk(14);
        Emu.frames(2);
        assertEquals(2, GameAudioUtil.musicId);
        assertTrue(GameAudioUtil.musicLoop);
        key(RET);
        Emu.frames(2);
        assertEquals(0, GameAudioUtil.musicId);
    }

    static boolean tutorial(int colour) throws Exception { return px(88, 50) == colour; }

    @Test
    public void t5_tutorialPagesLeaveOnReturnOrF2() throws Exception {
        talk(15);
        until(() -> tutorial(0x305070));
        // This Return comes inside the first 30 frames, so the page stays.
        key(RET); // too early: ignored for 30 frames
        Thread.sleep(600);
        assertTrue(tutorial(0x305070));
        Thread.sleep(2200);
        key(RET);
        Emu.frames(2);
        key(RET);
        // The second page follows once the first page's text has scrolled through.
        Emu.waitFor(() -> tutorial(0x507030), 40000);
        Thread.sleep(2600);
        key(F2);
        Emu.frames(2);
        assertFalse(tutorial(0x507030));
    }

    /** Non-fill pixels of side quest row k in the quest log's list box (fill 0x52929f). */
    static int questRow(int k) throws Exception { return count(30, 102 + 24 * k, 146, 116 + 24 * k, c -> c != 0x52929f); }

    @Test
    public void t6_questLogListsActiveQuestsAndMainText() throws Exception {
        key(KEY7);
        waitHeld();
        // No side quest rows before the quest starts.
        assertEquals(0, questRow(0));
        int[] before = band(30, 64);
        key(KEY7);
        Emu.frames(2);
        talk(16);
        Emu.frames(2);
        assertEquals(1, Game.vars[4]);
        assertEquals(2, Game.vars[6]);
        assertEquals("帮林中人解决三件麻烦事。", Game.pendingText);
        key(KEY7);
        waitHeld();
        assertTrue(questRow(0) > 0 && questRow(1) > 0 && questRow(2) > 0);
        assertFalse(java.util.Arrays.equals(before, band(30, 64)));
        // Return opens the selected quest's text page; F2 goes back to the log, 7 closes it.
        key(RET);
        until(() -> px(168, 100) == BOX);
        key(F2);
        until(() -> questRow(1) > 0);
        key(KEY7);
        Emu.frames(2);
    }

    @Test
    public void t7_trialPromptStaysInForce() throws Exception {
        talk(17);
        waitHeld();
        key(F1);
        int[] unpaid = popupAfter();
        // While unpaid, the answer leaves vars[25] and activation at 0.
        assertEquals(0, Game.vars[25]);
        assertEquals(0, Game.activation);
        SmsBilling.setPaid(true);
        try {
            key(RET);
            waitHeld();
            key(F1);
            assertFalse(java.util.Arrays.equals(unpaid, popupAfter())); // the other branch
            assertEquals(1, Game.vars[25]);
            assertEquals(2, Game.activation);
            Game.activation = 0;
            // Zeroed in memory, then reloaded: 2 must come back from settings.
            Game.reloadSettings();
            assertEquals(2, Game.activation);
        } finally {
            // Paid is cleared even on failure, so later tests run unpaid.
            SmsBilling.setPaid(false);
        }
    }

    @Test
    public void t8_toBeContinuedReturnsToTheTitle() throws Exception {
        talk(18);
        until(() -> yellow(40, 80, 136, 128, 100) > 20);
        Thread.sleep(5000); // it fades in over 60 frames, then waits for a key
        key(RET);
        until(() -> Game.currentScreen == null);
    }
}
