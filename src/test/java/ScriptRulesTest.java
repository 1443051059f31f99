/*
 * Checks Page's script interpreter against bytecode assembled here. Small builders turn opcodes,
 * operands, conditions and blocks into int arrays, s() narrows them to the short[] Page reads, and
 * at() or the trigger tables give them to a fresh Page. Conditions go through evalCondition,
 * operands through readValue, the if opcode through execOpcode, and triggers through runTrigger.
 * Tests that run opcodes set Game.vars first, because that array is static and the opcodes write
 * into it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The script rules the scenes rest on (Page.evalCondition, readValue, opcode 4, runTrigger), on
 * a Page built directly, in the layout tools/gen_data.py writes.
 */
public class ScriptRulesTest {
    /**
     * Relation codes, which go in the fourth field of a relation condition; code 6 is unknown and
     * tests false.
     */
    static final int EQ = 0, NE = 1, LT = 2, GT = 3, LE = 4, GE = 5;
    /**
     * Constant conditions 1 == 1 and 1 != 1, each six shorts long.
     */
    static final int[] TRUE = rel(1, EQ, 1);
    static final int[] FALSE = rel(1, NE, 1);

    @BeforeClass
    public static void init() throws Exception {
        Emu.init();
    }

    /**
     * Joins the parts in order into one new array, and the first pass only sizes it; {{1, 2}, {3}}
     * gives {1, 2, 3}.
     */
    static int[] cat(int[][] parts) {
        int n = 0;
        for (int i = 0; i < parts.length; ++i) {
            n += parts[i].length;
        }
        int[] all = new int[n];
        n = 0;
        for (int i = 0; i < parts.length; ++i) {
            System.arraycopy(parts[i], 0, all, n, parts[i].length);
            n += parts[i].length;
        }
        return all;
    }

    /** An entry: its header (bytes after it), the opcode, the operands. */
    static int[] ent(int op, int[] args) {
        // The header counts two bytes for the opcode and two for each operand short, so setv(50,
        // 1) gives {10, 1, 2, 50, 0, 1}.
        return cat(new int[][] {{2 + 2 * args.length, op}, args});
    }

    static int[] setv(int i, int v) {
        // Opcode 1 with the operand pairs (2, i) and (0, v); as readValue shows, type 2 names
        // Game.vars[i] and type 0 is a literal.
        return ent(1, new int[] {2, i, 0, v});
    }

    static int[] add(int i, int n) {
        // Opcode 3 with four operand pairs; the trigger test relies on it raising Game.vars[i] by
        // n (1 + 10 + 10 = 21).
        return ent(3, new int[] {2, i, 2, i, 0, 0, 0, n});
    }

    static int[] block(int[][] entries) {
        // A block is a zero, the entry count, then the entries back to back.
        return cat(new int[][] {{0, entries.length}, cat(entries)});
    }

    static int[] if_(int[] cond, int[][] then, int[][] other) {
        // Opcode 4 takes a zero, the condition, the then-block and the else-block, and its
        // header's byte count covers all of them, nested ifs included.
        return ent(4, cat(new int[][] {{0}, cond, block(then), block(other)}));
    }

    static int[] code(int[] cond, int[][] entries) {
        // Trigger code is the condition, the entry count, then the entries, with no header of its
        // own.
        return cat(new int[][] {cond, {entries.length}, cat(entries)});
    }

    static short[] s(int[] v) {
        short[] out = new short[v.length];
        for (int i = 0; i < v.length; ++i) {
            // Every value built here fits in a short, so the cast keeps it unchanged.
            out[i] = (short) v[i];
        }
        return out;
    }

    static Page at(int[] v) {
        Page page = new Page();
        page.currentCode = s(v);
        // Reading starts at the first short; runIf moves codePos on itself.
        page.codePos = 0;
        return page;
    }

    static boolean eval(int[] cond) {
        Page page = at(cond);
        boolean r = page.evalCondition();
        // Every relation, AND and OR must consume its whole encoding, even when its result is
        // already settled, or later entries would be read out of step.
        assertEquals("whole condition read", cond.length, page.codePos);
        return r;
    }

    static int[] rel(int a, int r, int b) {
        // Kind 0 (a relation), then literal a, the relation r and literal b, each operand written
        // as a type-value pair.
        return new int[] {0, 0, a, r, 0, b};
    }

    static int[] and(int[][] c) {
        // Kind 1 with a child count and then the children; or() has the same shape with kind 2.
        return cat(new int[][] {{1, c.length}, cat(c)});
    }

    static int[] or(int[][] c) {
        return cat(new int[][] {{2, c.length}, cat(c)});
    }

    @Test
    public void sixRelationsAgainstLessEqualGreater() {
        int[] rels = {EQ, NE, LT, GT, LE, GE};
        // One row per relation in rels order and one column per left value 3, 5, 7; the LE row is
        // {true, true, false}, since 3 <= 5 and 5 <= 5 but 7 > 5.
        boolean[][] expect = { // left 3, 5, 7 against 5
            {false, true, false}, {true, false, true}, {true, false, false},
            {false, false, true}, {true, true, false}, {false, true, true}};
        for (int r = 0; r < 6; ++r) {
            for (int k = 0; k < 3; ++k) {
                // The left value 3 + 2 * k runs 3, 5, 7 as k goes from 0 to 2.
                assertEquals("rel " + r + " left " + (3 + 2 * k), expect[r][k], eval(rel(3 + 2 * k, rels[r], 5)));
            }
        }
        assertEquals(false, eval(rel(5, 6, 5))); // an unknown relation is false
    }

    @Test
    public void andOrReadEveryChild() {
        assertEquals(true, eval(and(new int[][] {TRUE, TRUE, TRUE})));
        assertEquals(false, eval(and(new int[][] {FALSE, TRUE})));   // a false first child still reads the rest
        assertEquals(true, eval(or(new int[][] {FALSE, TRUE})));
        assertEquals(false, eval(or(new int[][] {FALSE, FALSE})));
        // Nested: OR(AND(true, false), AND(true, OR(false, true))) — the talk band's shape.
        assertEquals(true, eval(or(new int[][] {and(new int[][] {TRUE, FALSE}),
            and(new int[][] {TRUE, or(new int[][] {FALSE, TRUE})})})));
    }

    @Test
    public void readValueByOperandType() {
        Game.vars = new int[100];
        Game.vars[7] = -42;
        // Ten operands as type-value pairs, twenty shorts in all, which the final codePos check
        // confirms.
        Page page = at(new int[] {0, 7, 2, 7, 1, 0, 1, 3, 1, 18, 1, 17, 1, 24, 1, 25, 1, 40, 9, 11});
        page.frameCounter = 99;
        page.scriptVar3 = 12;
        GameCanvas.resetInput();
        GameCanvas.keyState = 256;           // Return pressed this frame: page variable 18
        // Latches keyState so the reads below see bit 8 (value 256) as set.
        GameCanvas.latchKeyEdges();
        assertEquals(7, page.readValue());   // literal
        assertEquals(-42, page.readValue()); // Game.vars[7]
        assertEquals(99, page.readValue());  // page variable 0: the frame counter
        assertEquals(12, page.readValue());  // page variable 3
        assertEquals(1, page.readValue());   // 18: key bit 8 (Return)
        assertEquals(0, page.readValue());   // 17: key bit 7, up
        assertEquals(176, page.readValue());
        assertEquals(208, page.readValue());
        assertEquals(40, page.readValue());  // an unlisted page variable is its own id
        assertEquals(11, page.readValue());  // any other type is a literal
        assertEquals(20, page.codePos);
        // Clears input again so the pressed key does not carry into other tests.
        GameCanvas.resetInput();
    }

    static void runIf(boolean cond) {
        // Fresh vars, so results from the previous call do not carry over.
        Game.vars = new int[100];
        int[] then = setv(50, 1);
        // The then-block holds a nested if, so when the outer condition is false both of that if's
        // blocks must be passed over with the rest.
        int[] nested = if_(TRUE, new int[][] {setv(54, 1)}, new int[][] {setv(55, 1), setv(56, 1)});
        int[] v = cat(new int[][] {if_(cond ? TRUE : FALSE, new int[][] {then, nested}, new int[][] {setv(51, 1), setv(52, 1)}),
            setv(53, 1)});
        Page page = at(v);
        page.codePos = 2;                    // past the header and opcode, as runCode leaves it
        page.execOpcode(4);
        page.codePos += 1;                   // the next entry's header
        page.execOpcode(page.readCode());
        // Ending at the array length shows the if left codePos just past its whole entry,
        // whichever branch ran.
        assertEquals(v.length, page.codePos);
        assertEquals(1, Game.vars[53]);      // the entry after the if still runs
    }

    @Test
    public void ifRunsThenOrElseAndSkipsTheOther() {
        runIf(true);
        assertEquals(1, Game.vars[50]);
        assertEquals(1, Game.vars[54]);
        // The nested if took its then-branch, so neither else-block ran, and the outer else did
        // not run either.
        assertEquals(0, Game.vars[55] + Game.vars[51] + Game.vars[52]);
        runIf(false);                        // the then-block (with a nested if) is skipped by headers
        assertEquals(0, Game.vars[50] + Game.vars[54] + Game.vars[55]);
        assertEquals(1, Game.vars[51]);
        assertEquals(1, Game.vars[52]);
    }

    @Test
    public void aPromptOfAnotherTypeIsPassedOverWhole() {
        Game.vars = new int[100];
        Page page = new Page();
        page.triggerKeys = new byte[][] {{8}};
        page.triggerCode = new short[][] {
            s(code(TRUE, new int[][] {ent(37, new int[] {1, 60, 0, 0, 0, 0, 0, 1, 0, 2}), setv(61, 1)}))};
        page.runTrigger(8);
        assertEquals(1, Game.vars[61]);
    }

    @Test
    public void triggersRunInOrderAndResumeTheCallersCode() {
        Game.vars = new int[100];
        Page page = new Page();
        // Key 8 selects triggers 0, 2 (listed twice) and 3; key 3 selects trigger 1 only.
        page.triggerKeys = new byte[][] {{8}, {3}, {8, 8}, {8}};
        page.triggerCode = new short[][] {
            s(code(TRUE, new int[][] {add(50, 1), ent(36, new int[] {0, 0}), setv(51, 1)})),
            s(code(TRUE, new int[][] {setv(52, 1)})),
            s(code(TRUE, new int[][] {add(50, 10)})),
            s(code(rel(1, EQ, 2), new int[][] {setv(53, 1)}))};
        // The caller's code and position, set before runTrigger, which it must restore afterward.
        short[] outer = {9, 9, 9};
        page.currentCode = outer;
        page.codePos = 2;
        page.runTrigger(8);
        assertEquals(21, Game.vars[50]);     // trigger 0 once, trigger 2 twice (its key listed twice)
        assertEquals(0, Game.vars[51]);      // opcode 36 ended trigger 0 only
        assertEquals(0, Game.vars[52]);      // another key
        assertEquals(0, Game.vars[53]);      // its condition is false
        // Once every trigger has run, runTrigger must put back the caller's array, position and
        // stack depth.
        assertSame(outer, page.currentCode);
        assertEquals(2, page.codePos);
        assertEquals(0, page.stackDepth);
    }
}
