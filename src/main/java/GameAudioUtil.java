import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Static helpers: music, vibration, random numbers, text wrapping and small array/maths tools.
 */
public class GameAudioUtil {

    public static int musicId = 0;
    public static boolean musicLoop = true;
    public static boolean soundOn = true;

    private static Player player;
    private static final Random random = new Random();

    // sin(0..90 degrees) x256
    private static final short[] SIN_TABLE = {
        0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79, 83, 88, 92, 96,
        100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 139, 143, 147, 150, 154, 158, 161, 165,
        168, 171, 175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217,
        219, 222, 224, 226, 228, 230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248,
        249, 250, 251, 252, 253, 254, 254, 255, 255, 255, 256, 256, 256, 256
    };

    /** Whether the SMS purchase for the slot went through (asks the billing service). */
    public static boolean checkLicense(int slot) {
        return SmsBilling.purchase(slot);
    }

    /** Ask a yes/no question; true when the player confirms. */
    public static boolean checkOption(String text, boolean initial) {
        return GameUi.showMessage(Game.mainGraphics, text, true);
    }

    public static String getInfoText(byte id) {
        switch (id) {
            case 0:
                return "操作说明||方向键或2/4/6/8:移动|5键或确定键:确认、对话|左软键:系统菜单|右软键:队伍、返回|7键:任务日志|9键:自动战斗|0键:切换人物||在地图上走到人物旁按确定键即可对话。";
            case 1:
                return "关于||角色扮演类手机游戏|适用屏幕:176x208|版本:1.0||感谢您的游玩!";
            case 2:
                return "|开通需发送一条短信,信息费2元(不含通信费)。是否开通?";
            case 20:
                return "是否退出游戏?";
            case 21:
                return "确定要离开游戏吗?|未存档的进度将会丢失。";
        }
        return "";
    }

    public static int clamp(int v, int min, int max) {
        // When min exceeds max, the result is max.
        if (v < min)
            v = min;
        if (v > max)
            v = max;
        return v;
    }

    public static void clearArray(Object[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; i++)
                array[i] = null;
        }
    }

    /** sin of an angle in degrees, x256. */
    public static int sinLookup(int degrees) {
        // Java's % keeps the sign, so -30 becomes 330 here.
        int d = degrees % 360;
        if (d < 0)
            d += 360;
        // Each quadrant mirrors the 0..90 table: 210 gives -SIN_TABLE[30], which is -128.
        if (d <= 90)
            return SIN_TABLE[d];
        if (d <= 180)
            return SIN_TABLE[180 - d];
        if (d <= 270)
            return -SIN_TABLE[d - 180];
        return -SIN_TABLE[360 - d];
    }

    /** cos of an angle in degrees, x256. */
    public static int cosLookup(int degrees) {
        // cos(0) reads sin(90), which is 256.
        return sinLookup(degrees + 90);
    }

    public static void logException(Throwable t) {
        t.printStackTrace();
    }

    /** n colours blending evenly from one RGB colour (index 0) to another (index n-1). */
    public static int[] makeGradient(int n, int from, int to) {
        int[] colors = new int[n];
        // With n of 1 the divisor stays 1 and the only colour is from; n of 0 gives an empty
        // array.
        int d = n > 1 ? n - 1 : 1;
        for (int i = 0; i < n; i++) {
            int c = 0;
            for (int shift = 16; shift >= 0; shift -= 8) {
                int a = (from >> shift) & 0xff;
                int b = (to >> shift) & 0xff;
                // Each channel is blended separately: from 0x000000 to 0xff0000 in 3 steps gives
                // 0x000000, 0x7f0000 and 0xff0000.
                c |= (a + (b - a) * i / d) << shift;
            }
            colors[i] = c;
        }
        return colors;
    }

    /** Play /m{id}.mid (looping forever when loop); only while sound is on. */
    public static void playMusic(int id, boolean loop) {
        // The id and loop are kept even with sound off, so openStats can start the current track
        // later.
        musicId = id;
        musicLoop = loop;
        if (!soundOn)
            return;
        // Only one player exists at a time.
        stopMusic();
        try {
            player = Manager.createPlayer(GameAudioUtil.class.getResourceAsStream("/m" + id + ".mid"), "audio/midi");
            player.realize();
            // -1 repeats until the player is stopped.
            if (loop)
                player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            player = null;
            logException(e);
        }
    }

    public static void stopMusic() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                logException(e);
            }
            // close runs even when stop threw.
            player.close();
            player = null;
        }
    }

    public static void vibrate(int ms) {
        if (Midlet.instance != null)
            Display.getDisplay(Midlet.instance).vibrate(ms);
    }

    /** 0 .. n-1 */
    public static int randomBelow(int n) {
        // n must be positive; Random.nextInt throws otherwise.
        return random.nextInt(n);
    }

    /** A value between the two bounds, both included (in either order). */
    public static int randomRange(int lo, int hi) {
        // randomRange(5, 2) gives a value from 2 to 5.
        return Math.min(lo, hi) + randomBelow(Math.abs(hi - lo) + 1);
    }

    /** v, or hi when it went below lo, or lo when it went above hi. */
    public static int wrapIndex(int v, int lo, int hi) {
        // A step past either end wraps to the other: wrapIndex(-1, 0, 3) is 3, and 4 gives 0.
        if (v < lo)
            return hi;
        if (v > hi)
            return lo;
        return v;
    }

    /** Split at sep, then break each part into lines no wider than px (per character). */
    public static String[] wrapText(String text, char sep, int px) {
        Font font = GameCanvas.smallFont;
        Vector lines = new Vector();
        int start = 0;
        int width = 0;
        int len = text.length();
        for (int i = 0; i <= len; i++) {
            if (i == len || text.charAt(i) == sep) {
                // A separator always ends a line, so "ab|c" with '|' gives "ab" and "c". A
                // trailing separator or empty text adds an empty line.
                lines.addElement(text.substring(start, i));
                start = i + 1;
                width = 0;
                continue;
            }
            int cw = font.charWidth(text.charAt(i));
            // The i > start test puts at least one character on every line, even a character wider
            // than px.
            if (width + cw > px && i > start) {
                lines.addElement(text.substring(start, i));
                start = i;
                width = 0;
            }
            width += cw;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Text drawn in the fill colour over a one-pixel outline. */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int outline, int fill, int anchor) {
        g.setColor(outline);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(fill);
        g.drawString(text, x, y, anchor);
    }

    /** The ids sorted ascending; with unique, each id only once. */
    public static short[] sortedIndices(short[] ids, boolean unique) {
        // An insertion sort on a copy, so ids is left unchanged.
        short[] sorted = copyShorts(ids);
        for (int i = 1; i < sorted.length; i++) {
            short v = sorted[i];
            int j = i - 1;
            while (j >= 0 && sorted[j] > v) {
                sorted[j + 1] = sorted[j];
                j--;
            }
            sorted[j + 1] = v;
        }
        if (!unique)
            return sorted;
        int n = 0;
        for (int i = 0; i < sorted.length; i++) {
            // Duplicates are adjacent after sorting, so {3, 1, 3} becomes {1, 3}.
            if (n == 0 || sorted[n - 1] != sorted[i])
                sorted[n++] = sorted[i];
        }
        short[] result = new short[n];
        System.arraycopy(sorted, 0, result, 0, n);
        return result;
    }

    public static short[] copyShorts(short[] src) {
        short[] copy = new short[src.length];
        System.arraycopy(src, 0, copy, 0, src.length);
        return copy;
    }
}
