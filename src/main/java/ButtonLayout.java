/**
 * Touch rectangles {x, y, w, h} by button id, set as the screens draw their buttons. An
 * unregistered rectangle stays {0, 0, 0, 0}, which GameCanvas.isTapped's strict test never hits.
 */
public class ButtonLayout {

    public static int[][] buttonRects = new int[28][4];

    /**
     * Ids run from 0 to 27. Each rectangle is overwritten in place.
     */
    public static void register(int id, int x, int y, int w, int h) {
        int[] r = buttonRects[id];
        r[0] = x;
        r[1] = y;
        r[2] = w;
        r[3] = h;
    }
}
