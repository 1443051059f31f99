import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Blinds effect: the image shows through horizontal bands that grow one pixel a frame until the
 * whole picture is drawn at frame STEPS.
 */
public class Painter {

    private static final int STEPS = 8;

    /** A picture revealed over frames (same effect as drawTransition). */
    public static void draw(Graphics g, Image img, int frame, int x, int y, int anchor) {
        drawTransition(g, img, frame, x, y, anchor);
    }

    /** Draws the image at the given frame of the effect; true once it is fully shown. */
    public static boolean drawTransition(Graphics g, Image img, int frame, int x, int y, int anchor) {
        int w = img.getWidth();
        int h = img.getHeight();
        // At frame STEPS or later the whole image is drawn in one call.
        if (frame >= STEPS) {
            g.drawImage(img, x, y, anchor);
            return true;
        }
        // Turns the anchor into a top-left corner, since the band clip rectangles need absolute
        // coordinates.
        int left = x - ((anchor & Graphics.HCENTER) != 0 ? w / 2 : (anchor & Graphics.RIGHT) != 0 ? w : 0);
        int top = y - ((anchor & Graphics.VCENTER) != 0 ? h / 2 : (anchor & Graphics.BOTTOM) != 0 ? h : 0);
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // With frame 3 and a 32 px image, rows 0-2, 8-10, 16-18 and 24-26 show.
        for (int band = 0; band < h; band += STEPS) {
            // The caller's clip is restored before each band because clipRect can only narrow it.
            g.setClip(cx, cy, cw, ch);
            g.clipRect(left, top + band, w, frame);
            g.drawImage(img, left, top, Graphics.TOP | Graphics.LEFT);
        }
        // Leaves the caller's clip as it found it.
        g.setClip(cx, cy, cw, ch);
        return false;
    }
}
