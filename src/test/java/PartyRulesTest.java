/*
 * Each test starts from a fresh game with hero 1 added to the party, then checks equipping,
 * canUse, item use and the party opcodes straight against Hero, Arena and Game.vars. The op helper
 * runs an opcode on a bare Page, and the asserts show how its operands read: a pair (2, n) names
 * Game.vars[n], and a pair (0, n) carries n itself.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Party rules: equipping, canUse, item use, and the party opcodes on Game.vars. */
public class PartyRulesTest {
    /**
     * Tests compare Hero.failMsg with these three refusal texts by equality, so any change to the
     * game's wording has to be copied here.
     */
    static final String NO_EQUIP = "\u4e0d\u80fd\u88c5\u5907", LOW_LEVEL = "\u7b49\u7ea7\u4e0d\u8db3", NO_USE = "\u4e0d\u80fd\u4f7f\u7528";
    Hero h0, h1;
    Arena a;

    @Before
    public void newParty() throws Exception {
        Emu.init();
        // startNewGame resets Game.vars and the heroes, so state from one test never reaches the
        // next.
        Game.startNewGame();
        a = Game.party;
        a.addMember((short) 1);
        h0 = Game.heroes[0];
        h1 = Game.heroes[1];
    }

    static Item get(int kind, int id) {
        return ItemRepo.itemsFor((short) kind, new short[] {(short) id})[0];
    }

    /** Runs one opcode with its operand codes on a Page built here. */
    static void op(int opcode, int... code) {
        Page p = new Page();
        p.currentCode = new short[code.length];
        for (int i = 0; i < code.length; ++i) p.currentCode[i] = (short) code[i];
        p.execOpcode(opcode);
    }

    @Test
    public void equippingChangesStatsAndSwapsTheOldPieceBack() {
        a.addEquipment(2, 1);
        a.addEquipment(3, 1);
        int def = h0.def, maxHp = h0.maxHp;
        // The asserts show how equipping works: the worn piece leaves the bag, and its bonus goes
        // on the hero's stats.
        h0.setItem(1, get(0, 2));
        assertEquals(def + 4, h0.def);
        assertEquals(0, a.countItem(1, 2));
        // Row is the change that wearing piece 3 would make from what hero 0 has on now: maxHp +10
        // and def -1, so def ends at the starting def +3.
        assertArrayEquals(new int[] {10, 0, 0, 0, -1, 0}, h0.statChanges(get(0, 3)));
        h0.setItem(1, get(0, 3));
        assertEquals(1, a.countItem(1, 2));
        assertEquals(0, a.countItem(1, 3));
        assertEquals(def + 3, h0.def);
        assertEquals(maxHp + 10, h0.maxHp);
        h0.hp = h0.maxHp;
        // Unequipping clamps hp to the lowered maxHp, and the piece goes back to the bag.
        h0.setItem(1, null);
        assertEquals(maxHp, h0.hp);
        assertEquals(1, a.countItem(1, 3));
    }

    @Test
    public void canUseRefusesByGenderLevelSlotAndLife() {
        assertFalse(h1.canUse(0, get(0, 0)));
        assertEquals(NO_EQUIP, h1.failMsg);
        Item knife = get(0, 1);
        knife.requiredLevel = 3;
        assertFalse(h1.canUse(0, knife));
        assertEquals(LOW_LEVEL, h1.failMsg);
        h1.level = 3;
        assertTrue(h1.canUse(0, knife));
        a.addEquipment(0, 1);
        a.addEquipment(1, 1);
        a.addEquipment(3, 1);
        // With pieces 0, 1 and 3 in the bag, only piece 1 fits hero 1's slot 0.
        Item[] wearable = h1.itemsForSlot(null, 0);
        assertEquals(1, wearable.length);
        assertEquals(1, wearable[0].typeId);
        h0.alive = false;
        assertFalse(h0.canUse(1, get(1, 0)));
        assertEquals(NO_USE, h0.failMsg);
    }

    @Test
    public void itemUseClampsHpAndMpAtTheirMaximum() {
        h0.hp = h0.maxHp - 10;
        h0.applyItem(a, get(1, 0));
        assertEquals(h0.maxHp, h0.hp);
        h1.mp = 5;
        h1.applyItem(a, get(1, 1));
        // Item (1,1) restores 30 mp, so 5 becomes 35; a second use would overshoot and is clamped
        // to maxMp.
        assertEquals(35, h1.mp);
        h1.applyItem(a, get(1, 1));
        assertEquals(h1.maxMp, h1.mp);
    }

    @Test
    public void goldAndBagOpcodes() {
        Game.vars[30] = 25;
        // Gold is raised by 100 and then by vars[30] (25); the asserts expect 125 in vars[40] and
        // in money.
        op(56, 0, 100);
        op(56, 2, 30);
        op(55, 2, 40);
        assertEquals(125, Game.vars[40]);
        assertSame(Game.party, Game.arena);
        assertEquals(125, Game.arena.money);
        op(60, 0, 0, 0, 1, 0, 3);
        op(60, 0, 1, 0, 2, 0, 2);
        // Taking 5 of a stack of 3 leaves 0, not -2, as vars[41] shows.
        op(60, 0, 0, 0, 1, 0, -5);
        op(59, 2, 41, 0, 0, 0, 1);
        op(59, 2, 42, 0, 1, 0, 2);
        assertEquals(0, Game.vars[41]);
        assertEquals(2, Game.vars[42]);
        assertEquals(2, a.listEquipment(new int[] {0, 1, 2, 3})[0].count);
    }

    @Test
    public void heroOpcodes() {
        a.addEquipment(0, 1);
        h0.setItem(0, get(0, 0));
        op(51, 2, 40, 0, 0);
        assertEquals(0, Game.vars[40]);
        op(52, 0, 0);
        assertNull(h0.itemAt(0));
        assertEquals(1, a.countItem(1, 0));
        op(54, 0, 1, 0, 35);
        op(53, 2, 41, 0, 1);
        assertEquals(35, Game.vars[41]);
        a.addEquipment(3, 1);
        h1.setItem(1, get(0, 3));
        int hp = h1.maxHp;
        op(58, 0, 1, 0, 2, 0, 20);
        op(57, 2, 42, 0, 1, 0, 2);
        assertEquals(hp + 20, Game.vars[42]);
        op(61, 0, 0, 0, 7);
        assertEquals(7, h0.power);
        op(62, 0, 0, 0, 3);
        // The same skill given twice is kept once.
        op(62, 0, 0, 0, 3);
        assertArrayEquals(new short[] {1, 2, 3}, h0.skillIds);
        // Morale is clamped at 10; the drop of 3 that follows is also recorded in moraleLoss.
        op(74, 0, 0, 0, 14);
        assertEquals(10, h0.morale);
        op(74, 0, 0, 0, -3);
        assertEquals(7, h0.morale);
        assertEquals(3, h0.moraleLoss);
    }

    @Test
    public void memberOpcodesAndRestore() {
        // Opcode 66 gives 1 while hero 1 stands second, and 0 once hero 0 has been removed and
        // hero 1 stands first.
        op(66, 2, 40, 0, 1);
        assertEquals(1, Game.vars[40]);
        op(69, 0, 0);
        assertSame(h1, a.members[0]);
        op(66, 2, 40, 0, 1);
        assertEquals(0, Game.vars[40]);
        op(68, 0, 0);
        // Adding hero 0 twice keeps one copy, placed after hero 1.
        op(68, 0, 0);
        assertEquals(2, a.memberCount);
        assertSame(h0, a.members[1]);
        h0.hp = 0;
        h0.alive = false;
        h1.mp = 1;
        // Opcode 64 takes no operands: it revives the dead and fills hp and mp.
        op(64);
        assertTrue(h0.alive);
        assertEquals(h0.maxHp, h0.hp);
        assertEquals(h1.maxMp, h1.mp);
    }
}
