/*
 * Builds a played game, writes it with Game.saveGame, and checks the stored "save" record in three
 * ways. Read back, it restores position, party and stats, and rewritten from the loaded state it
 * matches byte for byte. A missing or cut-short record changes nothing when loaded. Unlocks bought
 * from the save menu are all refused while unpaid, with gold unchanged and no "settings" record
 * written.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Save rules: the save record, refused records, unlocks while unpaid. */
public class SaveRulesTest {

    @BeforeClass
    public static void init() throws Exception {
        Emu.init();
        Game.getInstance();
    }

    /** A game in page 0 with two heroes, levels, equipment, skills, gold, bag and unlocks. */
    static byte[] playedAndSaved(boolean unlocked) {
        Game.startNewGame();
        // The page is loaded by hand and set as currentScreen, because placeActor and the save
        // both read currentScreen.
        Page page = Game.currentScreen = Page.load(0, 176, 208);
        Game.party.addMember((short) 1);
        // The partner slots are filled from the first page actors before relinking, so the second
        // party member has an actor on the map.
        System.arraycopy(page.actors, 0, page.partnerActors, 0, page.partnerActors.length);
        page.rebuildActorLinks();
        // Direction 2 at (100, 96) is what loadGame must hand back as nextDir, nextX and nextY.
        Game.currentScreen.placeActor(Game.currentScreen.currentActor, 2, 100, 96);
        Game.vars[5] = 1;
        Game.vars[40] = -3;
        Game.pendingText = "\u4efb\u52a1";
        Game.pendingValue = 9;
        Hero h = Game.heroes[0];
        h.level = 3;
        h.exp = 95;
        h.baseAtk = 30;
        h.setSkill((short) 4);
        Game.party.addEquipment(0, 2);
        h.setItem(0, ItemRepo.itemsFor((short) 0, new short[] {0})[0]);
        h.hp = 50;
        Game.heroes[1].alive = false;
        Game.party.money = 777;
        Game.party.addItem(2, 4);
        // With unlocked false, every unlock is cleared before the save, so the second half of the
        // first test can show that unlocks paid later survive a load.
        Game.clearedStages = unlocked ? 2 : 0;
        Game.multiplier = unlocked ? 2 : 1;
        Game.shadowUnlocked = Game.shadowOn = Game.skipConfirm = unlocked;
        Game.saveGame(1);
        return Game.readStore("save");
    }

    @Test
    public void aSaveReadsBackAsSaved() throws Exception {
        byte[] saved = playedAndSaved(true);
        Game.startNewGame();
        Game.clearedStages = 0;
        Game.multiplier = 1;
        Game.shadowUnlocked = Game.shadowOn = Game.skipConfirm = false;
        Game.loadGame();
        assertFalse(Game.toTitle);
        assertEquals(0, Game.nextPage);
        assertEquals(100, Game.nextX);
        assertEquals(96, Game.nextY);
        assertEquals(2, Game.nextDir);
        assertEquals(2, Game.party.memberCount);
        assertSame(Game.heroes[1], Game.party.members[1]);
        // 36 is baseAtk 30 plus the bonus of weapon (0,0) worn during play.
        assertEquals(36, Game.heroes[0].atk);
        assertEquals(8, Page.aura.rate);
        // Written again from the loaded state, the record is the same byte for byte.
        Game.currentScreen.placeActor(Game.currentScreen.currentActor, Game.nextDir, Game.nextX, Game.nextY);
        Game.saveGame(1);
        assertArrayEquals(saved, Game.readStore("save"));

        // Unlocks paid after a save was written stay when it is loaded.
        playedAndSaved(false);
        Game.clearedStages = 2;
        Game.multiplier = 2;
        Game.shadowUnlocked = Game.skipConfirm = true;
        Game.loadGame();
        assertEquals(2, Game.clearedStages);
        assertEquals(2, Game.multiplier);
        assertTrue(Game.shadowUnlocked && Game.skipConfirm);
    }

    @Test
    public void aMissingOrShortSaveIsRefused() throws Exception {
        byte[] saved = playedAndSaved(false);
        RecordStore.deleteRecordStore("save");
        assertFalse(Game.hasSave());
        // A cut of -1 writes nothing, leaving the store deleted just above; 0 writes an empty
        // record; the rest cut the record short at various lengths.
        int[] cuts = {-1, 0, 3, 200, saved.length - 40, saved.length - 1};
        for (int i = 0; i < cuts.length; ++i) {
            if (cuts[i] >= 0) {
                Game.writeStore("save", Arrays.copyOf(saved, cuts[i]));
            }
            Object vars = Game.vars;
            Object party = Game.party;
            Object heroes = Game.heroes;
            // The two sentinel values and the object identities below prove that a refused load
            // returns without touching the game state.
            Game.toTitle = true;
            Game.nextPage = 1;
            Game.loadGame();
            assertTrue(Game.toTitle);
            assertEquals(1, Game.nextPage);
            assertSame(vars, Game.vars);
            assertSame(party, Game.party);
            assertSame("cut at " + cuts[i], heroes, Game.heroes);
        }
    }

    @Test
    public void unlocksAreRefusedWhileUnpaid() throws Exception {
        Game.startNewGame();
        Game.clearedStages = 0;
        Game.multiplier = 1;
        Game.shadowUnlocked = Game.skipConfirm = false;
        int money = Game.party.money;
        final boolean[] results = new boolean[7];
        // drawSaveMenu waits for keys, so the seven prompts run on their own thread while this
        // thread sends the keys.
        Thread prompts = new Thread() {
            public void run() {
                for (int slot = 0; slot < 7; ++slot) {
                    results[slot] = GameUi.drawSaveMenu(Game.mainGraphics, slot);
                }
            }
        };
        prompts.start();
        // Each slot: F1 answers yes to the prompt, F1 again closes 开启失败.
        for (int i = 0; i < 100 && prompts.isAlive(); ++i) {
            Game.canvas.keyPressed(-6);
            Thread.sleep(150);
            Game.canvas.keyReleased(-6);
            Thread.sleep(150);
        }
        assertFalse(prompts.isAlive());
        // A new boolean array is all false, so no slot may report success.
        assertArrayEquals(new boolean[7], results);
        assertEquals(money, Game.party.money);
        assertEquals(0, Game.clearedStages);
        assertEquals(1, Game.multiplier);
        assertFalse(Game.shadowUnlocked || Game.skipConfirm);
        assertNull(Game.readStore("settings"));
    }
}
