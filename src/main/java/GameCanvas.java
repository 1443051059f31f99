/*
 * Renders each frame into a 176x208 off-screen buffer and copies it to the full-screen canvas in
 * paint, adding a horizontal shake, a scene transition or an exit prompt on top. Keys and pointer
 * touches are gathered as bits in static fields by the event callbacks. Each frame should call
 * updateInput before reading input, so that keys newly down are latched into pressedThisFrame, and
 * endFrame after, so that deferred releases are applied. All input and effect state is static and
 * shared through the one instance the constructor records.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {
    public static GameCanvas instance;
    public static int clipTop = 0;
    public static int clipBottom = 0;
    /**
     * Small font height plus two pixels, set once by the constructor.
     */
    public static int lineHeight;
    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static final Font largeFont = Font.getFont(0, 0, 16);
    private Image backBuffer;
    private Graphics backGraphics;
    private DirectGraphics directGraphics;
    /**
     * Counts down by one on each paint while above zero; shakeOffset is the horizontal shift used
     * for that paint.
     */
    public static int shakeFrames = 0;
    public static int shakeOffset = 0;
    public static int transitionFrame = 0;
    public static boolean transitioning = false;
    public static int savedClipX;
    public static int savedClipY;
    public static int savedClipWidth;
    public static int savedClipHeight;
    /**
     * Set by hideNotify; while true, paint draws only the prompt and keyPressed reacts only to the
     * two soft keys.
     */
    public static boolean exitPrompt = false;
    /**
     * Frame counter advanced by latchKeyEdges; keyPressed uses it to time presses.
     */
    private static int pollCount = 0;
    /**
     * Bits of keys currently held, written by the event callbacks and read by the isKey methods.
     */
    public static int keyState = 0;
    private static int pressedThisFrame = 0;
    private static int lastKeyState = 0;
    /**
     * Releases that arrived before any latch saw the key down; consumeReleases applies them later.
     */
    private static int releasedKeys = 0;
    final int touchLeftEdge = 54;
    final int touchTopEdge = 30;
    final int touchRightEdge = 94;
    final int touchBottomEdge = 156;
    public static int touchX = -1;
    public static int touchY = -1;
    public static int lastTouchX = -1;
    public static int lastTouchY = -1;
    /**
     * Shared repeat counter for isKeyTapped and isTapped; zero means the next tap is accepted.
     */
    public static int holdFrames = 0;
    /**
     * Indexed by bitIndex of a key mask, so 14 slots cover the masks 1 through 8192.
     */
    public static int[] lastPressTick = new int[14];
    public static boolean[] keyHeld = new boolean[14];
    public static int[] pressIntervals = new int[14];
    public static boolean trackingPresses = false;
    public static final int fontCharWidth = smallFont.charWidth('\u6655');

    public GameCanvas() {
        clipBottom = 208;
        lineHeight = smallFont.getHeight() + 2;
        // The buffer size matches the fixed 176x208 rectangles used in paint.
        backBuffer = Image.createImage(176, 208);
        backGraphics = backBuffer.getGraphics();
        directGraphics = DirectUtils.getDirectGraphics(backGraphics);
        backGraphics.setFont(smallFont);
        instance = this;
    }

    
    public Graphics getBackGraphics() {
        return backGraphics;
    }

    
    public DirectGraphics getDirectGraphics() {
        return directGraphics;
    }

    
    public static void setTransitioning(boolean on) {
        if (on) {
            // Starting from zero means the first transition paint passes frame 1 to the painter.
            transitionFrame = 0;
            transitioning = true;
        } else {
            transitioning = false;
        }
    }

    public void paint(Graphics g) {
        if (exitPrompt) {
            // Ask user whether to return to game or exit
            g.setFont(smallFont);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(16777215);
            // Anchor 17 is TOP|HCENTER, centring the question on x 88, half the width; 24 is
            // TOP|RIGHT, right-aligning the second label at the screen edge.
            g.drawString("是否返回游戏?", 88, 104, 17);
            g.drawString("返回游戏", 0, 182, 0);
            g.drawString("退出游戏", 176, 182, 24);
        } else {
            if (shakeFrames > 0) {
                // Screen shake effect
                shakeFrames--;
                // Decrementing first makes the shift alternate: 4 becomes 3, odd, so -3; then 2,
                // even, so +3, and so on.
                shakeOffset = (shakeFrames & 1) == 0 ? 3 : -3;
                g.drawImage(backBuffer, shakeOffset, 0, 0);
            } else if (transitioning) {
                // Scene transition effect
                transitionFrame++;
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                // The effect continues until drawTransition returns true, after which paint falls
                // back to the plain copy.
                transitioning = !Painter.drawTransition(g, backBuffer, transitionFrame, 0, 0, 0);
            } else {
                // Normal rendering
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(backBuffer, 0, 0, 0);
            }
        }
    }

    
    /**
     * Only one saved clip is kept, so each call must be paired with restoreClip before the next
     * save or the first clip is lost.
     */
    public static void saveAndClip(Graphics g, int x, int y, int width, int height) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
        g.setClip(x, y, width, height);
        g.clipRect(x, y, width, height);
    }

    
    public static void restoreClip(Graphics g) {
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        g.clipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    
    public void refresh() {
        // serviceRepaints blocks until the pending paint has run, so refresh returns only after
        // the frame is on screen.
        repaint();
        serviceRepaints();
    }

    
    /**
     * Draws a region of the image under a transform by clipping to the destination rectangle and
     * offsetting the whole transformed image so that the region lands at destX, destY; the clip is
     * read from backGraphics, so dg must draw into it.
     */
    public void drawTransformedImage(DirectGraphics dg, Image image, int srcX, int srcY, int srcWidth, int srcHeight, int destX, int destY, int transform, int anchor) {
        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();

        // Save original clip region
        int clipX = backGraphics.getClipX();
        int clipY = backGraphics.getClipY();
        int clipW = backGraphics.getClipWidth();
        int clipH = backGraphics.getClipHeight();

        // Check overlap
        if (!rectsOverlap(clipX, clipY, clipX + clipW, clipY + clipH, destX, destY, destX + srcWidth, destY + srcHeight)) {
            return;
        }

        // The caller's clip is narrowed to the destination rectangle, so only the chosen region of
        // the whole image appears, and only inside that clip; the caller's clip is put back after
        // the draw.
        backGraphics.clipRect(destX, destY, srcWidth, srcHeight);

        // Map the source region into the transformed image's coordinates
        int oldX = srcX;
        int oldY = srcY;
        switch (transform) {
            case DirectGraphics.ROTATE_90:
                srcY = srcX;
                srcX = imgHeight - (oldY + srcHeight);
                break;
            case DirectGraphics.ROTATE_180:
                srcX = imgWidth - (srcX + srcWidth);
                srcY = imgHeight - (srcY + srcHeight);
                break;
            case DirectGraphics.ROTATE_270:
                srcX = srcY;
                srcY = imgWidth - (oldX + srcWidth);
                break;
            case DirectGraphics.FLIP_HORIZONTAL:
                srcX = imgWidth - (srcX + srcWidth);
                break;
            case DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90:
                srcX = imgHeight - (srcY + srcHeight);
                srcY = imgWidth - (oldX + srcWidth);
                break;
            case DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270:
                srcX = srcY;
                srcY = oldX;
                break;
            case DirectGraphics.FLIP_VERTICAL:
                srcY = imgHeight - (srcY + srcHeight);
                break;
        }

        dg.drawImage(image, destX - srcX, destY - srcY, anchor, transform);
        // setClip restores the exact rectangle saved above, undoing the clipRect narrowing.
        backGraphics.setClip(clipX, clipY, clipW, clipH);
    }

    
    public static boolean rectsOverlap(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        // Inclusive on both axes: (0,0,10,10) and (10,5,20,15) overlap because 10 >= 10.
        return ax1 <= bx2 && ax2 >= bx1 && ay1 <= by2 && ay2 >= by1;
    }

    
    public static int transformFlags(boolean flipX, boolean flipY) {
        int result = 0;
        // Flipping both ways equals a half turn, so ROTATE_180 is returned instead of both flip
        // flags.
        if (flipX && flipY) {
            result = DirectGraphics.ROTATE_180;
        } else {
            result |= (flipX ? DirectGraphics.FLIP_HORIZONTAL : 0) | (flipY ? DirectGraphics.FLIP_VERTICAL : 0);
        }
        return result;
    }

    
    public void drawImageRegion(Image image, int srcX, int srcY, int srcWidth, int srcHeight, int transform, int destX, int destY, int anchor) {
        // Trims the region at the right and bottom image edges: image width 40, srcX 30, width 16
        // gives width 10.
        if (srcX + srcWidth > image.getWidth()) {
            srcWidth = image.getWidth() - srcX;
        }
        if (srcY + srcHeight > image.getHeight()) {
            srcHeight = image.getHeight() - srcY;
        }
        drawTransformedImage(directGraphics, image, srcX, srcY, srcWidth, srcHeight, destX, destY, transform, anchor);
    }

    protected void hideNotify() {
        // When the canvas is hidden, music stops and the exit prompt is shown once it returns.
        exitPrompt = true;
        GameAudioUtil.stopMusic();
    }

    protected void showNotify() {
        repaint();
    }

    
    /**
     * Clears key, release and touch state, but not the press-timing arrays.
     */
    public static void resetInput() {
        pollCount = 0;
        keyState = 0;
        pressedThisFrame = 0;
        lastKeyState = 0;
        releasedKeys = 0;
        holdFrames = 0;
        touchX = -1;
        touchY = -1;
    }

    
    public static void updateInput() {
        Game.holdForPrompt();
        latchKeyEdges();
    }

    
    public static void endFrame() {
        consumeReleases();
    }

    
    public static void latchKeyEdges() {
        // lastKeyState 0101 and keyState 0111 give 0010, only the key that went down since the
        // last latch.
        pressedThisFrame = ~lastKeyState & keyState;
        lastKeyState = keyState;
        pollCount++;
    }

    
    private static void consumeReleases() {
        // Deferred releases are applied only after a frame has read the key, so quick taps are not
        // lost.
        int read = releasedKeys & lastKeyState;
        keyState &= ~read;
        releasedKeys &= ~read;
        if (read != 0) {
            holdFrames = 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int bitMask = keyCodeToMask(keyCode);
        keyState |= bitMask;
        if (exitPrompt) {
            // Mask 8192 (code 7) leaves the application; mask 4096 (code 6) resumes the current
            // music.
            if (bitMask == 8192) {
                exitPrompt = false;
                Midlet.instance.destroyApp(true);
            } else if (bitMask == 4096) {
                exitPrompt = false;
                GameAudioUtil.playMusic(GameAudioUtil.musicId, true);
            }
        } else {
            // Track press timing
            if (trackingPresses && (bitMask == 64 || bitMask == 1 || bitMask == 16 || bitMask == 4)) {
                int index = bitIndex(bitMask);
                // Both ticks are measured at pollCount - 5: with pollCount 20 and a stored tick of
                // 10, the interval is 5 and the new tick is 15.
                pressIntervals[index] = (pollCount - 5) - lastPressTick[index];
                lastPressTick[index] = pollCount - 5;
                keyHeld[index] = true;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int bitMask = keyCodeToMask(keyCode);
        // If a latch has already seen the key down, the release applies at once; otherwise it
        // waits in releasedKeys.
        if ((lastKeyState & bitMask) != 0) {
            keyState &= ~bitMask;
            holdFrames = 0;
        } else {
            releasedKeys |= bitMask;
        }
    }

    
    public static boolean isTapped(int index) {
        if (holdFrames == 0) {
            // The touch must be strictly inside buttonRects[index], read as x, y, width, height; a
            // hit raises holdFrames, so later checks fail until it is cleared.
            if (touchX > ButtonLayout.buttonRects[index][0] && touchX < ButtonLayout.buttonRects[index][0] + ButtonLayout.buttonRects[index][2] && touchY > ButtonLayout.buttonRects[index][1] && touchY < ButtonLayout.buttonRects[index][1] + ButtonLayout.buttonRects[index][3]) {
                holdFrames++;
                return true;
            }
            return false;
        }
        return false;
    }

    protected void pointerPressed(int x, int y) {
        touchX = x;
        touchY = y;
        // Corner zones act as keys: bottom-left gives code 6, bottom-right (x over 122, mirroring
        // 54 on a 176-wide screen) gives code 7, top-left gives KEY_NUM7.
        if (x < 54 && y > 178) {
            keyPressed(6);
        }
        if (x > 122 && y > 178) {
            keyPressed(7);
        }
        if (x < 54 && y < 30) {
            keyPressed(KEY_NUM7);
        }
        // A tap in button 27 acts as code 5 (mask 256) and clears the last touch position.
        if (isTapped(27)) {
            keyPressed(5);
            lastTouchX = -1;
            lastTouchY = -1;
        } else {
            lastTouchX = x;
            lastTouchY = y;
        }
    }

    protected void pointerReleased(int x, int y) {
        // resetInput clears keyState and lastKeyState first, so the corner releases below only add
        // deferred bits to releasedKeys.
        resetInput();
        if (x < 54 && y > 178) {
            keyReleased(6);
        }
        if (x > 122 && y > 178) {
            keyReleased(7);
        }
        if (x < 54 && y < 30) {
            keyReleased(KEY_NUM7);
        }
    }

    
    public static boolean isKeyDown(int bitMask) {
        return (keyState & bitMask) != 0;
    }

    
    public static boolean isKeyPressed(int bitMask) {
        return (pressedThisFrame & bitMask) != 0;
    }

    
    public static boolean isKeyTapped(int bitMask) {
        // The first call with the key down returns true; the next ten calls return false while
        // counting up; after holdFrames passes 10, each call returns true while the key is held.
        // The counter is shared by all masks.
        if (holdFrames == 0) {
            if ((keyState & bitMask) == 0) {
                return false;
            }
            holdFrames++;
            return true;
        }
        if (holdFrames > 10) {
            return (keyState & bitMask) != 0;
        }
        holdFrames++;
        return false;
    }

    
    public static int bitIndex(int bitMask) {
        int index = 0;
        // Returns the position of the highest set bit: 4096 gives 12, 1 gives 0, and 0 also gives
        // 0.
        while (bitMask >> 1 != 0) {
            bitMask >>= 1;
            index++;
        }
        return index;
    }

    
    public static boolean isAnyInput() {
        // 16383 sets all 14 mask bits from 1 to 8192.
        return isKeyPressed(16383) || (touchX != -1 && touchY != -1);
    }

    // Maps a key code (soft keys arrive negated) to its input bit
    private static int keyCodeToMask(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        // Unknown codes give 0, so keyPressed leaves keyState unchanged for them.
        switch (keyCode) {
            case 1:
            case KEY_NUM2:
                return 1;
            case 2:
            case KEY_NUM8:
                return 16;
            case 3:
            case KEY_NUM4:
                return 64;
            case 4:
            case KEY_NUM6:
                return 4;
            case 5:
            case KEY_NUM5:
                return 256;
            case 6:
                return 4096;
            case 7:
                return 8192;
            case KEY_POUND:
                return 512;
            case KEY_STAR:
                return 2048;
            case KEY_NUM0:
                return 1024;
            case KEY_NUM1:
                return 128;
            case KEY_NUM3:
                return 2;
            case KEY_NUM7:
                return 32;
            case KEY_NUM9:
                return 8;
            default:
                return 0;
        }
    }

    
    public static boolean isRightSoftPressed() {
        return isKeyPressed(8192);
    }

    
    public static boolean isFirePressed() {
        // True when either mask 256 (centre or 5 key) or the left soft key went down this frame.
        return isKeyPressed(256 | 4096);
    }

    
    public static boolean isLeftSoftPressed() {
        return isKeyPressed(4096);
    }

    
    /**
     * Converts the anchor to a top-left position by hand, using fixed 12 and 6 pixel vertical
     * offsets rather than the font height. If the text contains U+3010, the colour is set to red
     * before drawing and stays red afterwards.
     */
    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        int adjustedX = x;
        if ((anchor & Graphics.RIGHT) != 0) {
            adjustedX = x - g.getFont().stringWidth(text);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            adjustedX = x - (g.getFont().stringWidth(text) >> 1);
        }
        int adjustedY = y;
        if ((anchor & Graphics.BOTTOM) != 0) {
            adjustedY = y - 12;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            adjustedY = y - 6;
        }
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u3010') {
                g.setColor(255, 0, 0);
                break;
            }
        }
        g.drawString(text, adjustedX, adjustedY, Graphics.TOP | Graphics.LEFT);
    }
}
