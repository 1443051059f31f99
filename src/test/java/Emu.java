import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Iterator;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Test helper: the headless emulator set up as org.microemu.app.Headless does, and key input. */
public class Emu {
    private static boolean ready;
    static Midlet midlet;

    public static synchronized void init() throws Exception {
        // Later calls return at once, so every test class in the JVM shares one device.
        if (ready) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Emu.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        // Record stores live in memory, so saves disappear when the JVM exits.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        DeviceImpl device = DeviceImpl.create(context, Emu.class.getClassLoader(), DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class);
        common.setDevice(device);
        ((DeviceDisplayImpl) device.getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 176, 208));
        ready = true;
    }

    /** Starts the MIDlet the way the host does and waits for the game canvas to be shown. */
    public static Midlet start() throws Exception {
        init();
        // The MIDlet is started once and reused, so test classes and tests run against one game
        // that keeps its state between them.
        if (midlet == null) {
            midlet = new Midlet();
            MIDletBridge.getMIDletAccess(midlet).startApp();
            waitFor(new Check() { public boolean ok() { return display().getCurrent() == Game.canvas; } }, 5000);
        }
        return midlet;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key by its key code (see HOST.md), holding it for ms. */
    public static void press(int code, long ms) throws InterruptedException {
        DisplayAccess display = display();
        display.keyPressed(code);
        Thread.sleep(ms);
        display.keyReleased(code);
        // The pause after release keeps the next press from merging with this one.
        Thread.sleep(120);
    }

    public static void press(int code) throws InterruptedException {
        press(code, 120);
    }

    /** A press seen by exactly one frame (the release waits for the frame's end). */
    public static void tap(int code) throws InterruptedException {
        DisplayAccess display = display();
        display.keyPressed(code);
        display.keyReleased(code);
        Thread.sleep(150);
    }

    public static void tap(int code, int times) throws InterruptedException {
        for (int i = 0; i < times; ++i) {
            tap(code);
        }
    }

    /** Starts the MIDlet and chooses the title's first entry; returns once page 0 has begun. */
    public static Page newGame() throws Exception {
        start();
        // The pause gives the title screen time to be ready for the key.
        Thread.sleep(500);
        // -5 is OK, which picks the title's first entry.
        tap(-5);
        waitFor(new Check() { public boolean ok() { return Game.currentScreen != null && Game.currentScreen.currentActor != null; } }, 10000);
        return Game.currentScreen;
    }

    /** Waits until the running page's frame loop has moved on by a few frames. */
    public static void frames(int n) throws Exception {
        final Page page = Game.currentScreen;
        final int until = page.frameCounter + n;
        // The timeout grows by 200 ms for each frame waited.
        waitFor(new Check() { public boolean ok() { return page.frameCounter >= until; } }, 5000 + n * 200);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitFor(Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The check runs before the deadline test, so a condition met exactly at the deadline
        // still passes.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Walks the scene's leader to (x, y), first up or down, then sideways, one tap a step. */
    public static void walkTo(int x, int y) throws Exception {
        // The walk stops after 200 taps, which catches a leader that is blocked and never arrives.
        for (int n = 0; n < 200; ++n) {
            Sprite2 me = Game.currentScreen.currentActor;
            if (me.x == x && me.y == y) {
                return;
            }
            // -2 is down, -1 up, -4 right and -3 left. The vertical move comes first.
            tap(me.y != y ? (me.y < y ? -2 : -1) : (me.x < x ? -4 : -3));
        }
        throw new AssertionError("leader not at " + x + "," + y);
    }

    /** The game thread's frames, top first, one "Class.method:line" a line ("" when it is not running). */
    public static String gameStack() {
        for (Iterator i = Thread.getAllStackTraces().values().iterator(); i.hasNext(); ) {
            StackTraceElement[] frames = (StackTraceElement[]) i.next();
            StringBuffer b = new StringBuffer();
            for (int k = 0; k < frames.length; ++k) {
                b.append(frames[k].getClassName() + "." + frames[k].getMethodName() + ":" + frames[k].getLineNumber() + "\n");
            }
            // The leading newline lets "Game.run:" match the top frame and also only as a whole
            // class name.
            if (("\n" + b).indexOf("\nGame.run:") >= 0) {
                return b.toString();
            }
        }
        return "";
    }

    /** Whether the game thread is inside the method, named "Class.method" or by its name alone. */
    public static boolean inside(String method) {
        // A bare name matches that method in any class. A qualified name must start a frame, so
        // its class name matches whole.
        String key = method.indexOf('.') < 0 ? "." + method + ":" : "\n" + method + ":";
        return ("\n" + gameStack()).indexOf(key) >= 0;
    }

    /** The canvas back buffer's pixels. */
    public static int[] pixels() throws Exception {
        Field f = GameCanvas.class.getDeclaredField("backBuffer");
        f.setAccessible(true);
        Image image = (Image) f.get(Game.canvas);
        int[] rgb = new int[176 * 208];
        // getRGB gives ARGB values, so callers mask out alpha.
        image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        return rgb;
    }
}
