import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start: the MIDlet starts as the host starts it and runs its title screen. */
public class TitleTest {
    static int[] rowColors = new int[6];

    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
        Image labels = Image.createImage("/logo_3.png");
        // The label image stacks six rows of equal height; each is sampled once at its centre.
        int h = labels.getHeight() / 6;
        for (int i = 0; i < 6; ++i) {
            int[] px = new int[1];
            labels.getRGB(px, 0, 1, labels.getWidth() / 2, i * h + h / 2, 1, 1);
            // Alpha is dropped here and in shownRow, so only RGB is compared.
            rowColors[i] = px[0] & 0xffffff;
        }
    }

    /** The label row shown under the logo (tabOrder {0,1,3,2,4,5} maps entries to rows). */
    static int shownRow() throws Exception {
        int[] px = Emu.pixels();
        int[] votes = new int[6];
        for (int dx = -20; dx <= 20; dx += 4) {
            // Row 188 of a 176-pixel-wide screen, with eleven samples from x 68 to 108.
            int c = px[(208 - 60 + 2 * 16 + 8) * 176 + 88 + dx] & 0xffffff;
            for (int i = 0; i < 6; ++i) {
                if (c == rowColors[i]) {
                    votes[i]++;
                }
            }
        }
        int best = -1;
        for (int i = 0; i < 6; ++i) {
            // More than 5 of the 11 samples must match; with no match, -1 is returned, as on a
            // text page.
            if (votes[i] > 5) {
                best = i;
            }
        }
        return best;
    }

    static void expectRow(final int row) throws Exception {
        Emu.waitFor(new Emu.Check() { public boolean ok() throws Exception { return shownRow() == row; } }, 3000);
    }

    @Test
    public void titleMenuWrapsAndOpensItsEntries() throws Exception {
        expectRow(0);
        Emu.press(-4);
        expectRow(1);
        // From row 1, two steps wrap past row 0 to row 5.
        Emu.press(-3);
        Emu.press(-3);
        expectRow(5);
        Emu.press(-2);
        expectRow(0);
        // The help and about entries open a text page that F2 closes.
        Emu.press(-4);
        Emu.press(-4);
        expectRow(3);
        Emu.press(-5);
        Emu.waitFor(new Emu.Check() { public boolean ok() throws Exception { return shownRow() == -1; } }, 3000);
        Emu.press(-7);
        expectRow(3);
        Emu.press(-3);
        Emu.press(-3);
        expectRow(0);
        // Entry 1 (continue) with no save stays on the title.
        Emu.press(-4);
        expectRow(1);
        assertTrue(!Game.hasSave());
        Emu.press(-5);
        // Gives a wrongly opened screen time to appear before the checks.
        Thread.sleep(2000);
        expectRow(1);
        assertEquals(null, Game.currentScreen);
        // Exit ends the MIDlet.
        Emu.press(-3);
        Emu.press(-3);
        expectRow(5);
        Emu.press(-5);
        Emu.waitFor(new Emu.Check() { public boolean ok() { return Midlet.canvas == null; } }, 3000);
    }
}
