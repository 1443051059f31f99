/*
 * Drives the running game through the emulator to test the system menu on the map. Each test
 * presses keys, waits for the game thread to be inside or outside a named method, then checks Game
 * state, stored data or screen pixels. The tests run in name order and build on one another: a
 * starts a new game, b saves the state that c loads and f continues, and e leaves paid unlocks
 * that f expects to survive. The static page and leader are refreshed by onMap after every return
 * to the map, because a load replaces Game.currentScreen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The system menu (F1 on the map), save, load, continue, music, unlocks, exit prompt. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemMenuTest {
    /**
     * Shared across tests; onMap reassigns both.
     */
    static Page page;
    static Sprite2 leader;
    /**
     * Item 0's count at save time, so c can check that the load restored it.
     */
    static int bagCount;

    static boolean in(String method) {
        return Emu.inside(method);
    }

    /**
     * Polls for up to five seconds until the game thread's presence in the method matches inside.
     */
    static void waitIn(final String method, final boolean inside) throws Exception {
        Emu.waitFor(new Emu.Check() { public boolean ok() { return in(method) == inside; } }, 5000);
    }

    static void onMap() throws Exception {
        // Waits for the menu to close, then rereads the current page and its leader, since a load
        // or a continue from the title brings new ones; two frames pass before callers read
        // positions.
        waitIn("runSystemMenu", false);
        page = Game.currentScreen;
        leader = page.currentActor;
        Emu.frames(2);
    }

    /** Walks right until the leader stands at x (a tap landing mid-frame can be lost). */
    static void walkTo(int x) throws Exception {
        // Key -4 is Right; after at most twenty taps the assertion fails if the leader overshot or
        // was blocked.
        for (int i = 0; i < 20 && leader.x < x; ++i) {
            Emu.tap(-4);
        }
        assertEquals(x, leader.x);
    }

    /** Opens the menu and picks a row (Down from row 0). */
    static void pick(int row) throws Exception {
        // -6 (F1) opens the menu, -2 moves down one row, and -5 confirms.
        Emu.press(-6);
        waitIn("runSystemMenu", true);
        for (int i = 0; i < row; ++i) {
            Emu.press(-2);
        }
        Emu.press(-5);
    }

    /** Answers the question the game thread waits in with the key. */
    static void answer(String method, int key) throws Exception {
        waitIn(method, true);
        Emu.press(key);
    }

    @Test
    public void a_loadWithNoSaveSaysNoRecord() throws Exception {
        Emu.newGame();
        waitIn("sleepFrames", true); // the opening dialog, typed out
        Emu.tap(-5);
        // Waits up to ten seconds for the script to set Game.vars[14] to 1 before using the map.
        Emu.waitFor(new Emu.Check() { public boolean ok() { return Game.vars[14] == 1; } }, 10000);
        onMap();
        pick(1);
        // F1 (-6) accepts the load question; with no save, the popup below appears and the menu
        // stays open.
        answer("showChoice", -6);
        waitIn("showTimedText", true); // 没有记录!
        waitIn("showTimedText", false);
        assertTrue(in("runSystemMenu"));
        // F2 (-7) leaves the menu.
        Emu.press(-7);
        onMap();
        assertFalse(Game.hasSave());
    }

    @Test
    public void b_saveWritesTheState() throws Exception {
        walkTo(56);
        Game.party.money = 321;
        Game.party.addItem(0, 3);
        bagCount = Game.party.countItem(0, 0);
        // Money, a bag count and Game.vars[30] get distinct values so test c can tell the saved
        // ones from later changes.
        Game.vars[30] = 7;
        pick(0);
        answer("showChoice", -6);
        waitIn("showTimedText", true); // 存盘完成!
        onMap();
        assertTrue(Game.hasSave());
        byte[] data = Game.readStore("save");
        // Bytes 3 and 5 hold 56 and 112, the leader's x and y that test c expects back after
        // loading.
        assertEquals(0, data[1]);
        assertEquals(56, data[3]);
        assertEquals(112, data[5]);
    }

    @Test
    public void c_loadRestoresTheSavedPlace() throws Exception {
        // Moves away and changes money and var 30, so only a real load can bring back 56, 321 and
        // 7.
        walkTo(72);
        Game.party.money = 5;
        Game.vars[30] = 0;
        final Page old = Game.currentScreen;
        pick(1);
        answer("showChoice", -6);
        // The load replaces Game.currentScreen, so the test waits for a new non-null page before
        // reading the leader.
        Emu.waitFor(new Emu.Check() { public boolean ok() { return Game.currentScreen != old && Game.currentScreen != null; } }, 5000);
        onMap();
        assertEquals(56, leader.x);
        assertEquals(112, leader.y);
        assertEquals(321, Game.party.money);
        assertEquals(7, Game.vars[30]);
        assertEquals(bagCount, Game.party.countItem(0, 0));
    }

    @Test
    public void d_musicToggleIsKept() throws Exception {
        assertTrue(GameAudioUtil.soundOn);
        // Row 6 toggles music off.
        pick(6);
        onMap();
        assertFalse(GameAudioUtil.soundOn);
        GameAudioUtil.soundOn = true;
        // Setting the field back and reloading shows the toggle was stored, not just held in
        // memory.
        Game.reloadSettings();
        assertFalse(GameAudioUtil.soundOn);
        // Toggles again so music is on for the later tests, and checks that this also survives a
        // reload.
        pick(6);
        onMap();
        GameAudioUtil.soundOn = false;
        Game.reloadSettings();
        assertTrue(GameAudioUtil.soundOn);
    }

    /** Rows 2-5: gold (slot 1), all stages (0), half price (2), shadow (3). */
    static void tryUnlocks() throws Exception {
        // The menu stays open between unlocks, so after each popup closes one more Down reaches
        // the next row.
        Emu.press(-6);
        waitIn("runSystemMenu", true);
        for (int row = 2; row <= 5; ++row) {
            Emu.press(-2);
            if (row == 2) {
                // Row 2 needs two Downs from row 0.
                Emu.press(-2);
            }
            Emu.press(-5);
            // F1 accepts the offer and Return closes the result popup.
            answer("showMessage", -6);
            answer("showTimedText", -5);
            waitIn("showTimedText", false);
        }
    }

    @Test
    public void e_unlocksNeedPaymentAndApply() throws Exception {
        tryUnlocks(); // each says 开启失败
        Emu.press(-7);
        onMap();
        Game.reloadSettings(); // nothing stored either
        assertEquals(321, Game.party.money);
        assertEquals(0, Game.clearedStages);
        assertEquals(1, Game.multiplier);
        assertFalse(Game.shadowUnlocked);
        // Marks billing as paid; finally sets it back so later tests see it unpaid even if this
        // part fails.
        SmsBilling.setPaid(true);
        try {
            tryUnlocks();
            Emu.press(-5); // shadow unlocked: the same row now switches the aura on
            waitIn("showTimedText", true);
            waitIn("showTimedText", false);
            Emu.press(-7);
            onMap();
        } finally {
            SmsBilling.setPaid(false);
        }
        // Paying adds 5000 gold to the 321 saved in b.
        assertEquals(5321, Game.party.money);
        assertEquals(2, Game.clearedStages);
        assertEquals(2, Game.multiplier);
        assertTrue(Game.shadowUnlocked && Game.shadowOn);
        assertEquals(8, Page.aura.rate);
        // Counts aura-coloured pixels in the 32-by-20 box that ends at the leader's screen y and
        // is centred on its screen x, at 176 pixels per row.
        int[] px = Emu.pixels();
        int aura = 0;
        for (int y = leader.y - page.cameraY - 20; y < leader.y - page.cameraY; ++y) {
            for (int x = leader.x - page.cameraX - 16; x < leader.x - page.cameraX + 16; ++x) {
                aura += (px[y * 176 + x] & 0xffffff) == 0x6a3d9a ? 1 : 0;
            }
        }
        assertTrue(aura > 0);
        // Clears the fields in memory, so the reload must bring the unlocks back from storage.
        Game.clearedStages = 0;
        Game.multiplier = 1;
        Game.shadowUnlocked = false;
        Game.reloadSettings();
        assertEquals(2, Game.clearedStages);
        assertEquals(2, Game.multiplier);
        assertTrue(Game.shadowUnlocked);
    }

    @Test
    public void f_backToTitleThenContinue() throws Exception {
        // Once F1 confirms, row 7 returns to the title, and the page becomes null.
        pick(7);
        answer("showChoice", -6);
        Emu.waitFor(new Emu.Check() { public boolean ok() { return Game.currentScreen == null; } }, 5000);
        waitIn("showTitle", true);
        // The pause lets the title take input; Right then Return picks continue.
        Thread.sleep(500);
        Emu.press(-4);
        Emu.press(-5);
        Emu.waitFor(new Emu.Check() { public boolean ok() { return Game.currentScreen != null && Game.currentScreen.currentActor != null; } }, 5000);
        onMap();
        // The saved place and gold from b come back.
        assertEquals(56, leader.x);
        assertEquals(112, leader.y);
        assertEquals(321, Game.party.money);
        // Unlocks paid after the save stay.
        assertEquals(2, Game.clearedStages);
        assertTrue(Game.shadowUnlocked);
    }

    @Test
    public void g_leavingTheMenuWithF2ReturnsToTheMap() throws Exception {
        int x = leader.x;
        Emu.press(-6);
        waitIn("runSystemMenu", true);
        // F2 on row 1 must close the menu without acting on the row or opening the party screen.
        Emu.press(-2);
        Emu.press(-7);
        waitIn("runSystemMenu", false);
        Emu.frames(3);
        assertSame(page, Game.currentScreen);
        assertEquals(x, leader.x);
        assertFalse(in("runPartyScreen"));
    }

    @Test
    public void h_exitPromptAfterAnInterruption() throws Exception {
        // Showing a Form over the canvas, as an incoming call would, must raise the exit prompt.
        Display display = Display.getDisplay(Emu.midlet);
        display.setCurrent(new Form("call"));
        Emu.waitFor(new Emu.Check() { public boolean ok() { return GameCanvas.exitPrompt; } }, 3000);
        display.setCurrent(Game.canvas);
        Emu.waitFor(new Emu.Check() { public boolean ok() { return Emu.display().getCurrent() == Game.canvas; } }, 3000);
        // While the prompt shows, Right taps must neither move the leader nor advance the frame
        // counter.
        Thread.sleep(300);
        int x = leader.x;
        int frame = page.frameCounter;
        Emu.tap(-4, 3);
        Thread.sleep(300);
        assertEquals(x, leader.x);
        assertEquals(frame, page.frameCounter);
        Emu.press(-6); // 返回游戏
        // F1 closes the prompt and, as checked below, does not also open the system menu.
        assertFalse(GameCanvas.exitPrompt);
        Emu.frames(3);
        assertFalse(in("runSystemMenu"));
        assertEquals(x, leader.x);
        // Paused by the phone: the same prompt; F2 leaves the game.
        MIDletBridge.getMIDletAccess(Emu.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(Emu.midlet).startApp();
        assertTrue(GameCanvas.exitPrompt);
        Emu.press(-7);
        // F2 on the prompt quits the game, which leaves Midlet.canvas null.
        Emu.waitFor(new Emu.Check() { public boolean ok() { return Midlet.canvas == null; } }, 3000);
    }
}
