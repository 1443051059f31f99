import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under cut-scenes, scene code and the scene's drawing and sprite data, on pages built
 * here and run on the test thread.
 */
public class CutSceneRulesTest {
    /**
     * This is the always-true condition that code() puts in front of its entry count.
     */
    static final short[] TRUE = {0, 0, 1, 0, 0, 1};

    @BeforeClass
    public static void setUp() throws Exception {
        Emu.init();
        Game.getInstance(); // the canvas runScript draws on (no game thread)
        Game.startNewGame();
    }

    @Before
    public void clearVars() {
        // Each test gets fresh variables so values set by one test cannot be read by the next.
        Game.vars = new int[100];
    }

    /** A page with n bare actors, a 176x208 view and no map. */
    static Page page(int n) {
        Page p = new Page();
        p.actors = new Sprite2[n];
        p.visibleBuffer = new Sprite2[n];
        p.sortedActors = new Sprite2[n];
        for (int i = 0; i < n; ++i) (p.actors[i] = new Sprite2(p)).active = true;
        p.actorCount = n;
        p.currentActor = p.actors[0];
        // With no layer indices the page has no map to draw.
        p.layerIndices = new byte[0];
        p.viewWidth = 176;
        p.viewHeight = 208;
        return p;
    }

    static short[] s(int... v) {
        short[] r = new short[v.length];
        for (int i = 0; i < v.length; ++i) r[i] = (short) v[i];
        return r;
    }

    static short[] cat(short[]... parts) {
        short[] r = new short[0];
        for (short[] q : parts) {
            r = java.util.Arrays.copyOf(r, r.length + q.length);
            System.arraycopy(q, 0, r, r.length - q.length, q.length);
        }
        return r;
    }

    // Entries as tools/gen_data.py writes them: byte-size header, opcode, operands.
    static short[] setv(int i, int v) { return s(10, 1, 2, i, 0, v); }
    static short[] plus1(int i, int from) { return s(18, 3, 2, i, 2, from, 0, 0, 0, 1); } // vars[i] = vars[from] + 1
    static short[] cut(int script) { return s(10, 24, 0, 0, 0, script); }
    static short[] stop() { return s(6, 36, 0, 0); }
    /**
     * The entry count comes right after the condition and before the entries.
     */
    static short[] code(short[]... entries) { return cat(TRUE, s(entries.length), cat(entries)); }

    @Test
    public void keyframesAreApproachedByTheFramesLeftAndSetActionFlipAndVisibility() {
        Page p = page(1);
        Sprite2 a = p.actors[0];
        a.x = 10;
        a.y = 20;
        p.scriptDone = false;
        // keyframes {frame, x, y, flags|action, marker}: flipX + action 3 at 0, action 7 at 10, hide + deactivate at 12
        short[] track = s(0, 0, 10, 20, 0x2003, -1, 10, 40, 50, 7, -1, 12, 40, 50, 0xc000, -1);
        // Each frame moves the actor by (target - current) / frames left. At frame 0 that is (40 -
        // 10) / 10 = 3, so x = 13, and x = 13 + 3f after that.
        for (int f = 0; f < 10; ++f) {
            p.stepScript(track, f, true);
            assertEquals(13 + 3 * f, a.x);
            assertEquals(23 + 3 * f, a.y);
            assertEquals(3, a.action);
            assertTrue(a.flipX);
        }
        // The track continues past frame 10, so scriptDone stays false. Flags of 0 clear flipX.
        p.stepScript(track, 10, true);
        assertTrue(a.x == 40 && a.action == 7 && !a.flipX && !p.scriptDone);
        p.stepScript(s(0, 10, 40, 50, 0, -1, 11, 40, 50, 0, -1), 10, true); // one frame apart, no map
        p.stepScript(track, 12, true);
        assertFalse(a.visible || a.active);
        assertTrue(p.scriptDone);
        // Uneven steps round toward zero and still land on the keyframe one frame early.
        a.x = 0;
        a.y = 0;
        // For x over three frames: 10 / 3 = 3, then (10 - 3) / 2 = 3, then 4 to reach 10. y goes
        // -3, -6, -10 the same way.
        short[] uneven = s(0, 0, 0, 0, 0, -1, 3, 10, -10, 0, -1);
        int[] xs = {3, 6, 10};
        int[] ys = {-3, -6, -10};
        for (int f = 0; f < 3; ++f) {
            p.stepScript(uneven, f, false);
            assertEquals(xs[f], a.x);
            assertEquals(ys[f], a.y);
        }
    }

    @Test
    public void actorsSpawnedPastTheSpareSlotsAreSorted() {
        Page p = page(1);
        p.actors[0].y = 40;
        // The spawns get y = 30 down to 19, all above the leader's 40. Sorting by y puts the last
        // spawn first and the leader last.
        for (int i = 0; i < 12; ++i) p.spawnActor(p.actors[0], 0, 0, 30 - i);
        p.sortActors();
        assertEquals(13, p.sortedCount);
        assertTrue(p.sortedActors[0] == p.actors[12] && p.sortedActors[12] == p.actors[0]);
    }

    @Test
    public void imageRegionsStayInsideTheCallersClip() throws Exception {
        javax.microedition.lcdui.Image red = javax.microedition.lcdui.Image.createImage(20, 20);
        javax.microedition.lcdui.Graphics g = red.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 20, 20);
        g = Game.canvas.getBackGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setClip(0, 0, 10, 10);
        // A 20x20 draw under a 10x10 clip must fill only the clipped corner.
        Game.canvas.drawImageRegion(red, 0, 0, 20, 20, 0, 0, 0, 0);
        g.setClip(0, 0, 176, 208);
        int[] px = Emu.pixels();
        assertEquals(0xff0000, px[5 * 176 + 5] & 0xffffff);
        assertEquals(0, px[15 * 176 + 15] & 0xffffff);
    }

    @Test
    public void aPackEntryReadsItsWholePaletteWhenTheStreamGivesLess() throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeUTF("a");
        out.writeBoolean(true);
        out.writeShort(3);
        out.write(new byte[] {0, 4, 0, 0, 0, 5}); // palette length and bytes
        out.writeInt(0); // no frames
        out.write(new byte[] {0, 1, 0, 0, 10, 0, 11, 0}); // no sequences; one tile: no indices, anchors 10, 11
        Sprite sprite = new Sprite();
        sprite.readFrom(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()) {
            public synchronized int read(byte[] b, int off, int len) {
                // One byte per call means a single read returns short. Only a read loop fills the
                // 4-byte palette, whose last byte is 5.
                return super.read(b, off, Math.min(len, 1)); // one byte a call
            }
        }));
        assertTrue(sprite.paletteData[3] == 5 && sprite.anchorOffsets[0] == 10 && sprite.anchorOffsets[1] == 11);
    }

    @Test
    public void markedKeyframesRunTheNextCodeEntryOnTheirExactFrame() {
        Page p = page(2);
        p.currentCode = cat(s(0), setv(30, 7), setv(31, 8), setv(32, 9));
        p.codePos = 1;
        short[][] tracks = {
            s(0, 0, 0, 0, 0, -1, 2, 0, 0, 0, 0, 6, 0, 0, 0, -1),
            s(1, 0, 0, 0, 0, -1, 2, 0, 0, 0, 0, 4, 0, 0, 0, 0, 6, 0, 0, 0, -1)};
        // Frames 1, 3 and 5 are skipped: a marker between played frames fires nothing.
        p.playTrack(tracks, 0);
        p.playTrack(tracks, 3);
        p.playTrack(tracks, 5);
        // Only skipped frames have been played, so no entry has run yet.
        assertEquals(1, p.codePos);
        assertEquals(0, Game.vars[30]);
        // Played frame by frame: frame 2 fires entries 0 and 1 in track order, frame 4 entry 2.
        p.playTrack(tracks, 2);
        assertEquals(7, Game.vars[30]);
        assertEquals(8, Game.vars[31]);
        p.playTrack(tracks, 3);
        assertEquals(0, Game.vars[32]);
        p.playTrack(tracks, 4);
        assertEquals(9, Game.vars[32]);
        // All three entries have now run.
        assertEquals(p.currentCode.length, p.codePos);
    }

    @Test
    public void nestedCutScenesResumeTheCodeThatStartedThem() {
        Page p = page(2);
        p.partnerActors[0] = p.actors[0]; // the leader, as Game.runPages links it
        // Script 0 marks frame 2 on both tracks: entry 0 runs script 1, entry 1 counts on from its value.
        p.scripts = new short[][][] {
            {s(0, 0, 0, 0, 0, -1, 2, 0, 0, 0, 0), s(1, 0, 0, 0, 0, -1, 2, 0, 0, 0, 0)},
            {s(1, 0, 5, 5, 0, -1, 2, 5, 5, 0, 0, 4, 5, 5, 0, -1)}};
        p.scriptData = new short[][] {cat(s(0), cut(1), plus1(43, 42)), cat(s(0), setv(42, 3))};
        p.triggerKeys = new byte[][] {{9}};
        p.triggerCode = new short[][] {code(setv(40, 1), cut(0), plus1(41, 43))};
        Sprite2.mode = 1;
        p.runTrigger(9);
        // The trigger sets 40 = 1 and runs script 0. At frame 2, entry 0 runs script 1, which sets
        // 42 = 3, and entry 1 sets 43 = 4. The trigger then resumes and sets 41 = 5.
        assertEquals("1 5 3 4", Game.vars[40] + " " + Game.vars[41] + " " + Game.vars[42] + " " + Game.vars[43]);
        // After the nested scripts the stack is empty, the mode is unchanged and the focus is back
        // on the leader.
        assertTrue(p.stackDepth == 0 && p.currentCode == null && Sprite2.mode == 1 && p.focusActor == p.actors[0]);
    }

    @Test
    public void opcode36StopsOnlyTheRunningCodeList() {
        Page p = page(1);
        p.scripts = new short[][][] {{s(0, 0, 0, 0, 0, -1, 2, 0, 0, 0, 0, 4, 0, 0, 0, -1)}};
        p.scriptData = new short[][] {cat(s(0), stop())};
        short[] ifBlock = cat(s(0), TRUE, s(0, 2), stop(), setv(53, 1), s(0, 0));
        p.triggerKeys = new byte[][] {{9}, {9}, {10}, {11}};
        p.triggerCode = new short[][] {
            code(setv(50, 1), stop(), setv(51, 1)),
            code(setv(52, 1)),
            code(cat(s(2 * ifBlock.length + 2, 4), ifBlock), setv(54, 1)),
            code(cut(0), setv(55, 1))};
        p.runTrigger(9); // the next trigger starts uninterrupted
        assertEquals("1 0 1", Game.vars[50] + " " + Game.vars[51] + " " + Game.vars[52]);
        p.runTrigger(10); // inside an if block the block's own entries still run; the list around it stops
        assertEquals("1 0", Game.vars[53] + " " + Game.vars[54]);
        p.runTrigger(11); // set by a cut-scene's entry, it stops the code that ran the cut-scene
        assertTrue(p.scriptDone && Game.vars[55] == 0 && p.stackDepth == 0);
    }
}
