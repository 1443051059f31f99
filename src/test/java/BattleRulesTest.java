/*
 * These tests check battle rules directly on units and squads built on the test thread, with no
 * game loop running. They cover attackUnit's damage and hit arithmetic, status effects and turn
 * gating, target picking, the winner check in Battle.updateAll, the rewards given by Arena.finish,
 * and which heroes GameUi.loadBattle puts on screen. The unit and group helpers give each piece
 * its minimal form. The tests share static state (Game.heroes, Battle.result and Game.party), so
 * each one sets what it reads, and the last test puts Game.party back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Battle rules on units built on the test thread (chances made certain by their stats). */
public class BattleRulesTest {
    @BeforeClass
    public static void setUp() throws Exception {
        // Emu.init returns at once after its first call, so the headless device is set up exactly
        // once before the Game instance is created.
        Emu.init();
        Game.getInstance();
        // The rewards test levels up Game.heroes[0] and [1] from this loaded state.
        Game.heroes = Game.loadHeroes();
    }

    /**
     * Builds a bare monster: only level and HP are set, and every other stat keeps Java's zero
     * default, which the tests rely on. Both sprites are filled in so that the battle code has
     * sprites to work on.
     */
    static Monster unit(int level, int hp) {
        Monster m = new Monster();
        m.level = (short) level;
        m.hp = m.maxHp = hp;
        m.sprite = new Sprite2();
        m.statusSprite = new Sprite2();
        return m;
    }

    /**
     * Wraps the given units in a Squad made with argument 0. Its header stays at the default
     * unless a test sets it.
     */
    static Squad group(BattleUnit[] units) {
        Squad s = new Squad(0);
        s.units = units;
        return s;
    }

    @Test
    public void damageIsReducedByPercentThenFlatAndNeverBelowOne() {
        Monster a = unit(1, 1), o = unit(1, 200);
        a.evadeRate = 100;                                      // always hits; o never dodges (curInt 0)
        o.curDefRate = 25; o.mpBonus = 2; o.curSpd = 5;
        a.attackUnit(o, 100, false, false);
        assertEquals(135, o.hp);                                // 100 * 75 % - 2 * 5
        o.mpBonus = 20;
        a.attackUnit(o, 100, false, false);
        assertEquals(134, o.hp);                                // 75 - 100 < 0 -> 1
        a.evadeRate = 0;
        a.attackUnit(o, 1, true, true);                         // the full-screen strike cannot fail
        assertTrue(!o.alive && o.hp == 0);
    }

    @Test
    public void hitChanceFollowsTheLevelGapAndDodgeSparesAllButTheStunned() {
        Monster a = unit(1, 1), o = unit(91, 100);
        a.evadeRate = 30;                                       // 30 - 90 / 3 = 0 %
        for (int i = 0; i < 20; i++) a.attackUnit(o, 10, false, false);
        assertEquals(100, o.hp);
        a.level = 91 + 300;                                     // 30 + 100 %
        o.curInt = 10000;                                       // dodges every hit...
        for (int i = 0; i < 20; i++) a.attackUnit(o, 10, false, false);
        assertEquals(100, o.hp);
        o.stunTurns = 2;                                        // ...unless stunned
        a.attackUnit(o, 10, false, false);
        assertEquals(90, o.hp);
    }

    @Test
    public void statusesBlockOnlyTheirOwnTurnsAndAStunIsSpentWaiting() {
        Monster u = unit(1, 10);
        u.slowTurns = 3;
        u.applyStatusEffect(ItemRepo.itemsFor((short) 2, new short[] {2})[0]);  // 定身术
        assertTrue(u.stunTurns == 2 && u.slowTurns == 0);
        assertTrue(!u.canAct(22) && !u.canAct(18) && u.canAct(2));
        Squad g = group(new BattleUnit[] {u});
        assertEquals(null, g.findAvailable(22));
        assertEquals(1, Monster.takeTurn(u, g, g, true));
        assertTrue(u.stunTurns == 1 && u.pendingDeath && u.hp == 10);
        u.stunTurns = 0;
        u.confuseTurns = 1;                                     // acts in the second pass (18), by itself
        assertTrue(!u.canAct(22) && u.canAct(18));
        u.alive = false;
        assertTrue(!u.canAct(2) && u.canAct(0));
    }

    @Test
    public void targetsAreLivingOthersInARun() {
        Monster[] m = {unit(1, 5), unit(1, 5), unit(1, 5), unit(1, 5)};
        m[1].alive = false;
        Squad g = group(m);
        BattleUnit[] t = g.pickTargets(2, m[0], 3);             // the attacker and the fallen left out
        assertTrue(t.length == 2 && t[0] == m[2] && t[1] == m[3]);
        assertEquals(4, g.pickTargets(0, null, 5).length);      // revive items reach the fallen
        m[0].alive = m[2].alive = m[3].alive = false;
        assertEquals(0, g.collectTargets(2, null, 1).length);  // none left: an empty pick, not a cancel
    }

    @Test
    public void winnerCheck() {
        Battle b = new Battle();
        Monster h = unit(1, 5), e = unit(1, 5);
        b.sideA = group(new BattleUnit[] {h});
        b.sideB = group(new BattleUnit[] {e});
        b.units = new BattleUnit[] {h, e};
        Battle.result = 0;
        String seen = "";
        for (int i = 0; i < 5; i++) {
            b.sideA.finished = i == 1;                          // the party escaped
            b.sideB.finished = i == 2;                          // the enemy fled
            e.alive = i < 3;
            h.alive = i < 4;
            b.updateAll();
            seen += Battle.result;
        }
        assertEquals("03412", seen);
    }

    @Test
    public void rewardsGoToLivingHeroesWhoLevelUpPastTheCaps() {
        Arena party = new Arena();
        Hero a = Game.heroes[0], b = Game.heroes[1];
        party.units = new BattleUnit[] {a, b};
        b.alive = false;
        a.exp = 20;
        Battle battle = new Battle();
        Monster[] foes = {unit(2, 0), unit(8, 0), unit(30, 5)};
        foes[0].alive = foes[1].alive = false;
        battle.sideB = group(foes);
        battle.sideB.header = 50;
        Battle.result = 1;
        int atk = a.baseAtk, hp = a.maxHp;
        party.finish();
        assertEquals(50, party.money);
        assertEquals(120, a.exp);                               // 20 + 10 * (2 + 8)
        assertEquals(3, a.level);                               // past 30 and 80, not 150
        assertTrue(a.baseAtk > atk && a.maxHp > hp && a.hp == a.maxHp);
        assertTrue(b.exp == 0 && b.level == 1);
        Battle.result = 4;                                      // the enemy fled: no gold
        party.finish();
        assertEquals(50, party.money);
    }

    @Test
    public void theFirstFourLivingHeroesEnterTheBattleScreen() throws Exception {
        Hero[] two = Game.loadHeroes(), more = Game.loadHeroes(), last = Game.loadHeroes();
        Arena party = new Arena();
        party.members = new Hero[] {two[0], two[1], more[0], more[1], last[0]};
        party.memberCount = 5;
        two[1].alive = false;
        Arena kept = Game.party;
        Game.party = party;
        GameUi.loadBattle();
        java.lang.reflect.Field f = GameUi.class.getDeclaredField("battleHeroes");
        f.setAccessible(true);
        Hero[] shown = (Hero[]) f.get(null);
        GameUi.unloadBattle();
        Game.party = kept;
        assertTrue(shown.length == 4 && shown[0] == two[0] && shown[1] == more[0] && shown[2] == more[1] && shown[3] == last[0]);
    }
}
