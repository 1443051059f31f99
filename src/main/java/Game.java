/*
 * Runs the game thread: run loads the stored settings, then loops between the title screen and
 * runPages, starting either a fresh game or the saved one. Control between pages passes through
 * static fields: transition writes nextPage, nextX, nextY and nextDir and stops the current page,
 * and runPages reads them to open the next one. Images are cached under a key made from the name
 * and any palette, each tagged with a release group that setScene or releaseImage later frees.
 * Settings and the saved game are each kept as record 1 of their own RMS store, and the saveGame
 * and loadGame field orders must stay identical.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game thread: title screen, page loop, image cache, frame timing, save and settings.
 */
public class Game implements Runnable {
    private static Game instance;
    public static GameCanvas canvas;
    /**
     * The drawing surface obtained from the canvas in the private constructor; getInstance must
     * run before anything draws through it.
     */
    public static Graphics mainGraphics;

    // Script variables; quest i is active while vars[i + 4] is 1 or 2.
    public static int[] vars = new int[100];
    // One Arena under both names.
    public static Arena party;
    /**
     * startNewGame and loadGame both assign party and arena together, so the two names never point
     * at different parties.
     */
    public static Arena arena;
    /**
     * Indexed by hero id as read from data4.sys; Arena.addMember looks heroes up here, so this
     * array must be filled before members are added.
     */
    public static Hero[] heroes;
    // Per shop: [0][0] kind (0 equipment, 1 items), [1] the ids on sale; row 0 is also the battle
    // shop's stock.
    public static short[][][] shopItemsTable = {
        {{1}, {0, 1, 2, 3}},
        {{0}, {0, 1, 2, 3, 4, 5, 6, 7}},
    };
    // Experience needed to leave each level.
    public static int[] levelCaps = {0, 30, 80, 150, 250, 400, 600, 850, 1200, 1600, 2100, 9999999};
    public static String pendingText = "";
    public static int pendingValue;
    /**
     * Set to 2 by unlockHero slot 2 and stored in both the settings and the save; loadGame keeps
     * the larger of the stored and current values.
     */
    public static int multiplier = 1;
    public static int clearedStages;
    public static boolean shadowUnlocked;
    public static boolean shadowOn;
    public static boolean skipConfirm;
    public static int activation;
    public static int menuState;
    public static int musicMode;
    public static int playMode;
    public static int tipIndex;
    public static int screen;

    /**
     * The page inside runPages, and null outside it; transition and exitGame stop it through its
     * running flag.
     */
    public static Page currentScreen;
    public static MessageBox messageBox = new MessageBox();
    public static Sprite2 loadingScreen;
    public static BattleGroups battleGroups = new BattleGroups();

    // The page to run next and where the leader stands in it; x < 0 keeps the page's own place.
    static int nextPage;
    /**
     * Copied from nextPage as each page opens, so saveGame records the page actually running.
     */
    static int pageId;
    static int nextX = -1;
    static int nextY = -1;
    static int nextDir;
    static boolean toTitle;
    static boolean newGame;
    static boolean exiting;

    /**
     * The key is the name, "name#pal" or "name@palId"; imageGroups holds the release group under
     * the same key, and the two tables are always changed together.
     */
    private static Hashtable images = new Hashtable();
    private static Hashtable imageGroups = new Hashtable();
    /**
     * Start time of the current frame, reset by each flushFrame.
     */
    private static long frameStart;

    private Game() {
        canvas = new GameCanvas();
        mainGraphics = canvas.getBackGraphics();
    }

    public static Game getInstance() {
        if (instance == null) {
            instance = new Game();
        }
        return instance;
    }

    /**
     * Settings load first, so soundOn and the unlocks are known before the title screen appears.
     */
    public void run() {
        try {
            reloadSettings();
            loadingScreen = new Sprite2("loading", 0, true, 1);
            loadingScreen.x = 88;
            loadingScreen.y = 104;
            GameUi.showLoading(0);
            while (!exiting) {
                GameUi.initLayout();
                // Cleared on every pass, so only a quit() during this title visit starts a new
                // game.
                newGame = false;
                GameUi.showTitle(mainGraphics);
                // exitGame may have been chosen from the title.
                if (exiting) {
                    break;
                }
                // If loadGame finds no save, toTitle stays true, runPages does nothing, and the
                // title shows again.
                toTitle = true;
                if (newGame) {
                    startNewGame();
                } else {
                    loadGame();
                }
                runPages();
            }
        } catch (Exception e) {
            // Any exception that escapes ends the game thread.
            GameAudioUtil.logException(e);
        }
    }

    /**
     * Runs page after page until a transition leads back to the title.
     */
    static void runPages() {
        while (!toTitle && !exiting) {
            pageId = nextPage;
            Page page = Page.load(pageId, 176, 208);
            currentScreen = page;
            // Copies actors into partnerActors up to the shorter of the two counts.
            for (int i = 0; i < page.partnerActors.length && i < page.actorCount; ++i) {
                page.partnerActors[i] = page.actors[i];
            }
            // The first party member is the leader, and its actorSlot selects which partner actor
            // is moved.
            if (nextX >= 0) {
                // The leader is placed before the links are built, so followers start at its feet.
                page.placeActor(page.partnerActors[party.members[0].actorSlot], nextDir, nextX, nextY);
            }
            page.rebuildActorLinks();
            Sprite2.mode = 1;
            // Menus are enabled only while a page runs; MessageBox.suspend and resume save and
            // restore this flag.
            menuState = 1;
            page.run();
            menuState = 0;
            page.releaseAssets();
        }
        // Cleared so transition and exitGame leave a finished page alone.
        currentScreen = null;
    }

    /**
     * Resets the script variables, the heroes and the party, which holds only hero 0. The paid
     * unlocks kept in the settings are not reset.
     */
    static void startNewGame() {
        vars = new int[100];
        pendingText = "";
        heroes = loadHeroes();
        party = new Arena();
        arena = party;
        party.addMember((short) 0);
        nextPage = 0;
        nextX = -1;
        toTitle = false;
    }

    /**
     * The file starts with a short count followed by that many hero records; on an IOException the
     * error is logged and an empty array is returned.
     */
    static Hero[] loadHeroes() {
        try {
            DataInputStream in = new DataInputStream(open("/data4.sys"));
            Hero[] list = new Hero[in.readShort()];
            for (int i = 0; i < list.length; ++i) {
                list[i] = new Hero();
                list[i].loadFrom(in);
            }
            in.close();
            return list;
        } catch (IOException e) {
            GameAudioUtil.logException(e);
            return new Hero[0];
        }
    }

    /**
     * Reads the monster records and keeps those whose ids are listed, indexed by id.
     */
    public static Monster[] loadMonsters(short[] ids) {
        // ids must be ascending, and duplicates are skipped. For ids {2, 2, 5}, records 0 and 1
        // are read and dropped, record 2 is kept, next steps past both 2s, record 5 is kept, and
        // the loop stops once next reaches 3. Unlisted slots stay null. The result is null if the
        // count itself can't be read.
        Monster[] list = null;
        try {
            DataInputStream in = new DataInputStream(open("/data5.sys"));
            list = new Monster[in.readShort()];
            int next = 0;
            for (int i = 0; i < list.length && next < ids.length; ++i) {
                Monster m = new Monster();
                m.loadFrom(in);
                if (ids[next] == i) {
                    list[i] = m;
                    while (next < ids.length && ids[next] == i) {
                        ++next;
                    }
                }
            }
            in.close();
        } catch (IOException e) {
            GameAudioUtil.logException(e);
        }
        return list;
    }

    static InputStream open(String path) throws IOException {
        // path.getClass() is String.class; with an absolute path, the class it is looked up from
        // does not matter.
        InputStream in = path.getClass().getResourceAsStream(path);
        // Turns a missing resource into an IOException so callers' catch blocks handle it.
        if (in == null) {
            throw new IOException(path);
        }
        return in;
    }

    // ------------------------------------------------------------------
    // Flow
    // ------------------------------------------------------------------

    /**
     * Ends the running page; the page loop then opens the given page with the leader at (x, y)
     * facing dir. A negative x from page 0 leads back to the title.
     */
    public static void transition(int page, int x, int y, int dir) {
        // Only page 0 with a negative x returns to the title; on other pages a negative x just
        // keeps the page's own placement.
        if (page == 0 && x < 0) {
            toTitle = true;
        }
        nextPage = page;
        nextX = x;
        nextY = y;
        nextDir = dir;
        if (currentScreen != null) {
            // page.run then returns, and runPages opens nextPage on its next pass.
            currentScreen.running = false;
        }
    }

    /** Title entry "new game": the title returns and a new game starts. */
    public static void quit() {
        // run reads newGame after GameUi.showTitle returns.
        newGame = true;
    }

    public static void exitGame() {
        // Set first, so the loops in runPages, holdForPrompt and waitForKey end.
        exiting = true;
        GameAudioUtil.stopMusic();
        if (currentScreen != null) {
            currentScreen.running = false;
        }
        Midlet.instance.destroyApp(true);
    }

    /** Title entry: the music setting, kept in the settings store. */
    public static void openStats() {
        // The answer replaces soundOn and is written to the settings straight away.
        GameAudioUtil.soundOn = GameAudioUtil.checkOption("\u662f\u5426\u5f00\u542f\u97f3\u4e50?", GameAudioUtil.soundOn);
        writeSettings();
        if (GameAudioUtil.soundOn) {
            // Restarts the last requested track, looping.
            GameAudioUtil.playMusic(GameAudioUtil.musicId, true);
        } else {
            GameAudioUtil.stopMusic();
        }
    }

    public static void openMenu() {
        GameUi.runSystemMenu(mainGraphics, currentScreen);
    }

    public static void setScreen(int s) {
        screen = s;
    }

    /** Releases the cached images of a group (1 map, 2 title, 3 battle). */
    public static void setScene(int group) {
        // The keys are copied first so the Hashtable is not changed while it is being enumerated.
        Object[] keys = new Object[images.size()];
        int n = 0;
        for (java.util.Enumeration e = images.keys(); e.hasMoreElements(); ) {
            keys[n++] = e.nextElement();
        }
        for (int i = 0; i < n; ++i) {
            if (((Integer) imageGroups.get(keys[i])).intValue() == group) {
                images.remove(keys[i]);
                imageGroups.remove(keys[i]);
            }
        }
    }

    public static void reportError(String where, Exception e) {
        System.out.println(where + e);
        GameAudioUtil.logException(e);
    }

    /** Applies a paid unlock and keeps it in the settings store. */
    public static void unlockHero(int slot) {
        // Every slot, including the unhandled ones, ends by writing the settings. The money from
        // slot 1 is not part of the settings and reaches storage only through saveGame.
        switch (slot) {
            case 0:
                clearedStages = 2;
                break;
            case 1:
                party.money += 5000;
                break;
            case 2:
                multiplier = 2;
                break;
            case 3:
                shadowUnlocked = true;
                break;
            case 5:
                skipConfirm = true;
                break;
        }
        writeSettings();
    }

    // ------------------------------------------------------------------
    // Timing
    // ------------------------------------------------------------------

    public static void sleep(long ms) {
        try {
            // An interrupt just cuts the sleep short.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * The game stands still while the exit prompt is up (and after it ended the MIDlet); keys
     * pressed on the prompt are not passed on.
     */
    static void holdForPrompt() {
        if (GameCanvas.exitPrompt) {
            // While the prompt is up, or Midlet.canvas is null, the canvas is refreshed every 100
            // ms. Input is then reset so the prompt's keys do not leak into the game.
            while ((GameCanvas.exitPrompt || Midlet.canvas == null) && !exiting) {
                canvas.refresh();
                sleep(100);
            }
            GameCanvas.resetInput();
        }
    }

    /** Waits out the rest of an 80 ms frame. */
    public static void flushFrame() {
        holdForPrompt();
        // For example, with frameStart 1000 and the clock at 1030 the thread sleeps 50 ms; at 1100
        // it does not wait. frameStart is taken after the sleep, so each frame counts from here.
        long wait = frameStart + 80 - System.currentTimeMillis();
        if (wait > 0) {
            sleep(wait);
        }
        frameStart = System.currentTimeMillis();
    }

    /** Waits up to ms, or until a key of the mask is pressed. */
    public static void sleepFrames(int ms, int keyMask) {
        // ms is milliseconds. The key is checked once per 80 ms frame, by latching edges, testing,
        // then ending the frame.
        long end = System.currentTimeMillis() + ms;
        GameCanvas.resetInput();
        while (System.currentTimeMillis() < end) {
            GameCanvas.latchKeyEdges();
            boolean pressed = GameCanvas.isKeyPressed(keyMask);
            GameCanvas.endFrame();
            if (pressed) {
                break;
            }
            flushFrame();
        }
    }

    public static void waitForKey() {
        GameCanvas.resetInput();
        boolean pressed = false;
        while (!pressed && !exiting) {
            GameCanvas.latchKeyEdges();
            pressed = GameCanvas.isAnyInput();
            GameCanvas.endFrame();
            flushFrame();
        }
        // Reset again so the key that ended the wait is not also seen by the caller.
        GameCanvas.resetInput();
    }

    // ------------------------------------------------------------------
    // Images: cached by name (and palette), each in a release group
    // ------------------------------------------------------------------

    public static Image loadImage(String name) {
        // Plain images go in group 0, palette variants in group 1, strict loads in group 2 and
        // cached loads in group 3. If a key is already cached, its first group is kept, whatever
        // group a later call passes.
        return cache(name, name, null, 0);
    }

    public static Image loadImage(String name, int pal) {
        return cache(name + "#" + pal, name, null, 1);
    }

    public static Image loadImage(String name, int pal, int group) {
        return cache(name + "#" + pal, name, null, group);
    }

    public static Image loadImage(String name, int palId, byte[] palette) {
        return cache(name + "@" + palId, name, palette, 1);
    }

    public static Image loadImageStrict(String name) {
        return cache(name, name, null, 2);
    }

    public static Image loadCachedImage(String name) {
        return cache(name, name, null, 3);
    }

    public static void releaseImage(String name, int group) {
        release(name, group);
    }

    public static void releaseImage(String name, int pal, int group) {
        release(name + "#" + pal, group);
    }

    public static void releaseImage(String name, int palId, byte[] palette, int group) {
        release(name + "@" + palId, group);
    }

    /**
     * Frees the entry only when the group matches, so a shared image tagged with another group
     * survives.
     */
    private static void release(String key, int group) {
        Integer g = (Integer) imageGroups.get(key);
        if (g != null && g.intValue() == group) {
            images.remove(key);
            imageGroups.remove(key);
        }
    }

    private static Image cache(String key, String name, byte[] palette, int group) {
        Image image = (Image) images.get(key);
        if (image == null) {
            try {
                // A leading slash is added so the resource is looked up from the root.
                String path = name.startsWith("/") ? name : "/" + name;
                if (palette == null) {
                    image = Image.createImage(path);
                } else {
                    // Palette images are read as raw bytes and patched before decoding.
                    byte[] png = readAll(open(path));
                    image = Image.createImage(png = withPalette(png, palette), 0, png.length);
                }
            } catch (IOException e) {
                // Load failures surface as unchecked exceptions naming the file.
                throw new RuntimeException(name + ": " + e);
            }
            images.put(key, image);
            imageGroups.put(key, new Integer(group));
        }
        return image;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Puts the palette bytes (RGB triples) into the PNG's PLTE chunk. */
    static byte[] withPalette(byte[] png, byte[] palette) {
        // PNG layout: an 8-byte signature, then chunks of length (4 bytes), type (4), data (len)
        // and CRC (4), so the next chunk starts at pos + len + 12. The array is patched in place
        // and returned unchanged if it has no PLTE chunk.
        for (int pos = 8; pos + 8 <= png.length; ) {
            int len = ((png[pos] & 0xff) << 24) | ((png[pos + 1] & 0xff) << 16) | ((png[pos + 2] & 0xff) << 8) | (png[pos + 3] & 0xff);
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                // A 6-byte palette written into a 12-byte PLTE replaces only the first two
                // colours.
                System.arraycopy(palette, 0, png, pos + 8, Math.min(len, palette.length));
                // The chunk CRC covers its type and data (len + 4 bytes from pos + 4) and is
                // written big-endian right after the data.
                int crc = crc(png, pos + 4, len + 4);
                for (int i = 0; i < 4; ++i) {
                    png[pos + 8 + len + i] = (byte) (crc >>> (24 - 8 * i));
                }
                break;
            }
            pos += len + 12;
        }
        return png;
    }

    /**
     * CRC-32 with the reflected polynomial 0xEDB88320, a start value of all ones and a final
     * inversion, as PNG requires.
     */
    static int crc(byte[] data, int off, int len) {
        int c = 0xffffffff;
        for (int i = off; i < off + len; ++i) {
            c ^= data[i] & 0xff;
            for (int k = 0; k < 8; ++k) {
                // -(c & 1) is all ones when the low bit is set, so the polynomial is XORed in only
                // then.
                c = (c >>> 1) ^ (0xedb88320 & -(c & 1));
            }
        }
        return ~c;
    }

    // ------------------------------------------------------------------
    // Storage (RMS): "settings" and "save"
    // ------------------------------------------------------------------

    public static void reloadSettings() {
        // A missing store keeps the defaults. Fields are read in writeSettings' order, so a short
        // record keeps whatever was read before the failure.
        byte[] data = readStore("settings");
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            GameAudioUtil.soundOn = in.readBoolean();
            activation = in.readInt();
            clearedStages = in.readInt();
            multiplier = in.readInt();
            shadowUnlocked = in.readBoolean();
            skipConfirm = in.readBoolean();
        } catch (IOException e) {
            GameAudioUtil.logException(e);
        }
    }

    static void writeSettings() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeBoolean(GameAudioUtil.soundOn);
            out.writeInt(activation);
            out.writeInt(clearedStages);
            out.writeInt(multiplier);
            out.writeBoolean(shadowUnlocked);
            out.writeBoolean(skipConfirm);
        } catch (IOException e) {
            GameAudioUtil.logException(e);
        }
        writeStore("settings", bytes.toByteArray());
    }

    public static void saveActivation(int value) {
        activation = value;
        writeSettings();
    }

    /**
     * Writes the game state to the "save" record store: page and leader, script variables,
     * unlocks, every hero, the party and its bag.
     */
    public static void saveGame(int slot) {
        // Requires a running page, since the leader's position comes from currentScreen.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            Sprite2 leader = currentScreen.currentActor;
            out.writeShort(pageId);
            out.writeShort(leader.x);
            out.writeShort(leader.y);
            // The low two bits of action are stored as the facing that loadGame passes to
            // transition.
            out.writeShort(leader.action & 3);
            for (int i = 0; i < vars.length; ++i) {
                out.writeInt(vars[i]);
            }
            out.writeUTF(pendingText);
            out.writeInt(pendingValue);
            out.writeInt(clearedStages);
            out.writeInt(multiplier);
            out.writeBoolean(shadowUnlocked);
            out.writeBoolean(shadowOn);
            out.writeBoolean(skipConfirm);
            out.writeShort(heroes.length);
            for (int i = 0; i < heroes.length; ++i) {
                Hero h = heroes[i];
                // This order must match the reads in loadGame.
                int[] stats = {h.level, h.exp, h.hp, h.mp, h.baseMaxHp, h.baseMaxMp, h.baseAtk, h.baseDef, h.baseSpd, h.baseLuck, h.baseMoveRange, h.morale, h.moraleLoss, h.power};
                for (int k = 0; k < stats.length; ++k) {
                    out.writeInt(stats[k]);
                }
                out.writeBoolean(h.alive);
                writeShorts(out, h.skillIds);
                for (int k = 0; k < h.equipped.length; ++k) {
                    // -1 marks an empty slot; otherwise the item's typeId is written, and loadGame
                    // resolves it through ItemRepo kind 0.
                    out.writeShort(h.equipped[k] == null ? -1 : h.equipped[k].typeId);
                }
            }
            out.writeInt(party.money);
            out.writeShort(party.memberCount);
            for (int i = 0; i < party.memberCount; ++i) {
                // Members are written as hero ids, found by matching each member against the
                // heroes array.
                for (short id = 0; id < heroes.length; ++id) {
                    if (heroes[id] == party.members[i]) {
                        out.writeShort(id);
                    }
                }
            }
            // For each bag (0 equipment, 1 items), its length is followed by one int count per id.
            for (int kind = 0; kind < 2; ++kind) {
                out.writeShort(party.bag[kind].length);
                for (int i = 0; i < party.bag[kind].length; ++i) {
                    out.writeInt(party.bag[kind][i]);
                }
            }
        } catch (IOException e) {
            GameAudioUtil.logException(e);
        }
        writeStore("save", bytes.toByteArray());
    }

    /**
     * Reads the "save" record store back; the page loop then opens the saved page with the leader
     * where it stood. A short or broken record is refused and nothing changes.
     */
    public static void loadGame() {
        // Everything is parsed into locals and a new Arena, and globals are assigned only after
        // the last read, so a failure restores only heroes.
        byte[] data = readStore("save");
        if (data == null) {
            return;
        }
        Hero[] kept = heroes;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int page = in.readShort();
            int x = in.readShort();
            int y = in.readShort();
            int dir = in.readShort();
            int[] savedVars = new int[vars.length];
            for (int i = 0; i < savedVars.length; ++i) {
                savedVars[i] = in.readInt();
            }
            String text = in.readUTF();
            int value = in.readInt();
            int stages = in.readInt();
            int mult = in.readInt();
            boolean shadow = in.readBoolean();
            boolean shadowState = in.readBoolean();
            boolean skip = in.readBoolean();
            // Fresh heroes come from data4.sys; the first count of them are then overwritten with
            // saved values, in list order.
            Hero[] list = loadHeroes();
            int count = in.readShort();
            for (int i = 0; i < count; ++i) {
                Hero h = list[i];
                h.level = (short) in.readInt();
                h.exp = in.readInt();
                int hp = in.readInt();
                int mp = in.readInt();
                h.baseMaxHp = in.readInt();
                h.baseMaxMp = in.readInt();
                h.baseAtk = in.readInt();
                h.baseDef = in.readInt();
                h.baseSpd = in.readInt();
                h.baseLuck = in.readInt();
                h.baseMoveRange = (short) in.readInt();
                h.morale = in.readInt();
                h.moraleLoss = (byte) in.readInt();
                h.power = in.readInt();
                h.alive = in.readBoolean();
                h.skillIds = readShorts(in);
                for (int k = 0; k < h.equipped.length; ++k) {
                    short id = in.readShort();
                    h.equipped[k] = id < 0 ? null : ItemRepo.itemsFor((short) 0, new short[] {id})[0];
                }
                // hp and mp are set after refreshStats, so the saved values win over anything the
                // refresh sets.
                h.refreshStats();
                h.hp = hp;
                h.mp = mp;
            }
            Arena team = new Arena();
            team.money = in.readInt();
            // Assigned before the addMember calls, because addMember looks heroes up in
            // Game.heroes.
            heroes = list;
            for (int i = in.readShort(); i > 0; --i) {
                team.addMember(in.readShort());
            }
            for (int kind = 0; kind < 2; ++kind) {
                team.bag[kind] = new int[in.readShort()];
                for (int i = 0; i < team.bag[kind].length; ++i) {
                    team.bag[kind][i] = in.readInt();
                }
            }
            party = team;
            arena = team;
            vars = savedVars;
            pendingText = text;
            pendingValue = value;
            // Unlocks paid after the save was written stay.
            clearedStages = Math.max(stages, clearedStages);
            multiplier = Math.max(mult, multiplier);
            shadowUnlocked |= shadow;
            shadowOn = shadowState;
            // A switched-on aura gets 8 wisps.
            Page.aura.rate = shadowOn ? 8 : 0;
            skipConfirm |= skip;
            transition(page, x, y, dir);
            // Cleared after transition, because a save on page 0 with a negative x would otherwise
            // send the player to the title.
            toTitle = false;
        } catch (Exception e) {
            heroes = kept;
            GameAudioUtil.logException(e);
        }
    }

    /**
     * Length-prefixed short array, read back by readShorts.
     */
    static void writeShorts(DataOutputStream out, short[] values) throws IOException {
        out.writeShort(values.length);
        for (int i = 0; i < values.length; ++i) {
            out.writeShort(values[i]);
        }
    }

    static short[] readShorts(DataInputStream in) throws IOException {
        short[] values = new short[in.readShort()];
        for (int i = 0; i < values.length; ++i) {
            values[i] = in.readShort();
        }
        return values;
    }

    public static boolean hasSave() {
        return readStore("save") != null;
    }

    static byte[] readStore(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Only record 1 is used. Opening without create makes a missing store throw, and any
            // error reads as null.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    static void writeStore(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The first write adds the record, which is record 1 in an empty store; later writes
            // overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            GameAudioUtil.logException(e);
        }
    }

    /** Small types behind Game's fields. */
    public static class MessageBox {
        private int savedMenuState;

        /** Shows a titled message in the dialog box; -1 places it at the bottom of the screen. */
        public void show(int x, int y, String title, String text) {
            // With x and y both -1, the 176x53 box sits at (0, 155) and reaches the 208-pixel
            // screen bottom.
            GameUi.typeDialog(mainGraphics, title, text, 100, x < 0 ? 0 : x, y < 0 ? 155 : y, 176, 53, false, null);
        }

        /** Keeps the map's menus closed while a battle runs. */
        public void suspend() {
            // Only one saved value exists, so a second suspend before resume overwrites it.
            savedMenuState = menuState;
            menuState = 0;
        }

        public void resume() {
            menuState = savedMenuState;
        }
    }

    public static class BattleGroups {
        public int groupCount;
        public UnitGroup[] groups = new UnitGroup[2];
    }
}
