/*
 * These tests play whole battles through the running MIDlet, driven by emulated key presses, while
 * the game runs on its own thread. The tests run in name order and share one game: a1 starts a new
 * game and a battle, a2 and a3 carry on in that same battle, and a4 and a5 walk to battles on the
 * same map. a6 starts a new game in which a second hero joins, and a7 reuses that party. Each step
 * waits for the game thread's stack to contain or leave a named method, and fields are read by
 * reflection. Outcomes are read from Game.vars 11–13 only after Battle.runBattle has left the
 * stack.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles played through the game: page 0's monsters start them (opcode 63), keys drive them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * These are the emulator key codes for directions and soft keys. 57 is the character code of
     * '9'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, F1 = -6, F2 = -7, NINE = 57;

    /**
     * Checks the game thread's current stack, not the test thread's.
     */
    static boolean in(String m) { return Emu.inside(m); }  // the game thread runs in it

    static Emu.Check at(String m) { return () -> in(m); }

    /**
     * Waits up to 30 s. On a timeout it rethrows with the game thread's stack, so a hang shows
     * where the game stopped. The 250 ms pause lets the game settle in the state just reached
     * before the next key.
     */
    static void until(Emu.Check c) throws Exception {
        try { Emu.waitFor(c, 30000); } catch (AssertionError e) { throw new AssertionError(Emu.gameStack()); }
        Thread.sleep(250);
    }

    /**
     * Emu.press holds the key for 100 ms and then sleeps 120 ms, and this adds another 200 ms.
     */
    static void key(int code) throws Exception {
        Emu.press(code, 100);
        Thread.sleep(200);
    }

    /** Pressed again (a menu may lose the press's edge to the units' painting) until c holds. */
    static void key(int code, Emu.Check c) throws Exception {
        // Makes up to three presses, each followed by a 2 s wait for c. After that comes one last
        // 30 s wait with no further press. A first press that worked but shows late is still
        // followed by another press.
        for (int i = 0; i < 3; i++) {
            key(code);
            try { Emu.waitFor(c, 2000); Thread.sleep(250); return; } catch (AssertionError e) { }
        }
        until(c);
    }

    static void key(int code, String m) throws Exception { key(code, at(m)); }

    /**
     * Because the field is looked up on class c, o may be null for a static field, and private
     * fields can be read.
     */
    static Object get(Object o, Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Holds when the battle panel sprite's action equals a, which is the command the wheel shows.
     */
    static Emu.Check wheel(int a) {
        return () -> ((Sprite2) get(null, GameUi.class, "battlePanel")).action == a;
    }
    /**
     * Also requires that the battle loop has returned, so the variable is read at its final value.
     */
    static Emu.Check var(int i, int v) {
        return () -> Game.vars[i] == v && !in("Battle.runBattle");
    }
    static Hero hero() { return Game.heroes[0]; }
    static BattleUnit foe(int i) { return Battle.instance.sideB.units[i]; }
    /**
     * Reads the back buffer as 176 pixels a row and drops the alpha byte.
     */
    static int px(int x, int y) throws Exception { return Emu.pixels()[y * 176 + x] & 0xffffff; }

    /** Walks to (x, y), presses Return (a battle below the path). */
    static void walkAndPress(int x, int y) throws Exception {
        // Below y = 112 a battle dialog is awaited; above it, the scene's frame wait is awaited.
        Emu.walkTo(x, y);
        key(OK, y < 112 ? "Game.sleepFrames" : "Battle.showDialog");
    }

    static void nextWheel() throws Exception {
        // Waits until the party has taken at least one more action and the command wheel is up
        // again, which lets any enemy turns in between play out.
        int n = Battle.instance.sideA.actionCount;
        until(() -> Battle.instance.sideA.actionCount > n && in("GameUi.pickCommand"));
    }

    static void newGame() throws Exception {
        // Emu.newGame returns once page 0 has begun. The OK press then moves past the first pause
        // at sleepFrames.
        Emu.newGame();
        until(at("Game.sleepFrames"));
        key(OK);
    }

    @Test
    public void a1_sceneMonsterOpensTheBattleScreen() throws Exception {
        // Every hero is expected right of x = 88 and every foe at or left of it. The pixel checks
        // are taken at fixed points relative to each unit's position.
        newGame();
        walkAndPress(112, 128);
        assertEquals("\u906d\u9047", Battle.instance.title);   // the intro
        for (BattleUnit u : Battle.instance.units) assertEquals(u instanceof Hero, u.posX > 88);
        assertEquals(0x304830, px(100, 40));                    // /b_bat1.png
        assertEquals(0x9050c0, px(foe(0).posX, foe(0).posY - 9));
        assertEquals(0xff0000, px(foe(0).posX - 5, foe(0).posY - foe(0).height - 4));
        assertEquals(0x3060d0, px(hero().posX, hero().posY - 15));
        key(OK, "GameUi.pickCommand");
        assertTrue(!foe(0).statusSprite.visible && !hero().statusSprite.visible);
    }

    @Test
    public void a2_wheelChoosesGoesBackAndAttacks() throws Exception {
        // RIGHT moves the wheel to command 2 and LEFT back to command 1 before OK opens target
        // picking.
        key(RIGHT, wheel(2));
        key(LEFT, wheel(1));
        key(OK, "GameUi.pickUnits");
        assertEquals(0xe03030, px(20, 185));                    // the hero's HP badge
        key(F2, "GameUi.pickCommand");                            // back, no one struck
        assertEquals(30, foe(0).hp);
        key(OK, "GameUi.pickUnits");
        key(DOWN);
        assertTrue(foe(1).showHighlight && !foe(0).showHighlight);
        hero().evadeRate = 0;                                   // a miss: 闪
        key(OK);
        until(() -> foe(1).popupTimers[0] > 0);
        assertEquals(Boolean.TRUE, get(foe(1), BattleUnit.class, "isHit"));
        assertEquals(24, foe(1).hp);
        // These settings force the next hit to land as a critical, since the foe cannot dodge with
        // curInt 0. curLuck is restored at the end of the test.
        hero().evadeRate = 100;
        hero().curLuck = 10000;                                 // a critical hit
        foe(1).curInt = 0;
        nextWheel();
        assertTrue(Math.abs(foe(0).sprite.x - foe(0).posX) <= 4); // the wolf struck and came back
        key(OK, "GameUi.pickUnits");
        key(DOWN);
        key(OK);
        until(() -> ((Integer) get(null, GameUi.class, "flashTicks")).intValue() > 0);
        int shown = ((int[]) get(foe(1), BattleUnit.class, "damageNums"))[foe(1).popupIndex];
        assertTrue(!foe(1).alive && shown <= -34 && shown >= -40);  // 14..20 + 20
        hero().curLuck = hero().luck;
    }

    @Test
    public void a3_skillsStatusAndItems() throws Exception {
        // This runs in the same battle a2 left at the wheel. With 5 MP the skill fails and shows
        // failMsg; 40 MP is then enough for the skill to the right, which costs 10.
        nextWheel();
        hero().mp = 5;
        key(LEFT, wheel(4));
        key(OK, "GameUi.pickItemFor");
        key(OK, "GameUi.showTimedText");
        assertEquals("\u7cbe\u529b\u4e0d\u8db3", hero().failMsg);
        key(OK);
        hero().mp = 40;
        key(RIGHT);                                             // 定身术: stun 2 turns
        key(OK, "GameUi.pickUnits");
        key(OK);
        until(() -> hero().mp == 30 && get(foe(0), BattleUnit.class, "flashEffect") != null);
        nextWheel();                                            // the stunned wolf lost its turn
        assertEquals(1, foe(0).stunTurns);
        assertTrue(foe(0).statusSprite.visible && foe(0).statusSprite.action == 0);
        hero().hp = 50;
        hero().slowTurns = 2;
        hero().confuseTurns = 1;                                // its next turn goes by itself
        // The party's action count has to rise by 2 before the wheel returns: the item use, then
        // the confused hero's turn, which plays by itself.
        int round = Battle.instance.sideA.actionCount;
        key(DOWN, wheel(3));                                    // 金创药 on the hero
        key(OK, "GameUi.pickItemFor");
        key(LEFT);
        key(OK, "GameUi.pickUnits");
        key(OK);
        until(() -> Game.party.bag[1][0] == 2);
        assertEquals(100, hero().hp);
        // This adds one unit of bag slot 3, the escape item used below. The final check proves the
        // item was consumed.
        Game.party.addItem(3, 1);
        nextWheel();
        assertEquals(round + 2, Battle.instance.sideA.actionCount);
        assertTrue(hero().slowTurns == 0 && hero().confuseTurns == 0 && foe(0).stunTurns == 0);
        key(DOWN, wheel(3));                                    // 烟雾弹: the party escapes
        key(OK, "GameUi.pickItemFor");
        key(RIGHT);
        key(RIGHT);
        key(OK, () -> !in("GameUi.pickItemFor"));
        until(var(11, 3));
        assertEquals(0, Game.party.bag[1][3]);
    }

    @Test
    public void a4_autoBattleAndVictory() throws Exception {
        // The hero starts at 25 experience and earns 20 here, which gives the checked 45 and level
        // 2. The first 9 press starts automatic play, shown by Battle.paused and a green pixel.
        // The second press stops it. The third press, after a wheel turn, lets the battle run to
        // victory.
        hero().exp = 25;
        int atk = hero().baseAtk, money = Game.party.money;
        walkAndPress(112, 128);
        key(OK, "GameUi.pickCommand");
        key(NINE, () -> Battle.paused && px(88, 180) == 0x40c040);
        key(NINE);                                              // off: the wheel comes back
        nextWheel();
        key(NINE, () -> Battle.paused);
        until(var(12, 1));
        assertEquals(1, Game.vars[11]);
        assertEquals(money + 50, Game.party.money);
        assertEquals(45, hero().exp);
        assertEquals(2, hero().level);
        assertTrue(hero().baseAtk > atk);
        // After the battle the leader stands near x 112 on row 128, and actor 5 has been moved to
        // x = -100.
        Sprite2 a = Game.currentScreen.currentActor;
        assertTrue(a.x >= 100 && a.x <= 124 && a.y == 128);
        assertEquals(-100, Game.currentScreen.actors[5].x);
    }

    @Test
    public void a5_strongSquadRefusesEscapeAndPaidActionsThenDefeat() throws Exception {
        // The escape item is given back here so that the refusal can be seen: the bag still holds
        // it afterward.
        walkAndPress(208, 128);
        key(OK, "GameUi.pickCommand");
        Game.party.addItem(3, 1);
        key(DOWN, wheel(3));
        key(OK, "GameUi.pickItemFor");
        key(RIGHT);
        key(RIGHT);
        key(OK, "GameUi.showTimedText");                        // 不能逃跑
        key(OK, "GameUi.pickCommand");
        assertEquals(1, Game.party.bag[1][3]);
        // Without payment, strike and shop each end in a failure message. That leaves the foe's
        // 9999 HP untouched.
        for (int k = 0; k < 2; k++) {                           // strike (6), shop (5): unpaid
            key(k == 0 ? RIGHT : UP, wheel(k == 0 ? 2 : 5));
            key(OK, "GameUi.showMessage");
            key(F1, "GameUi.showTimedText");                    // 开启失败
            key(OK, "GameUi.pickCommand");
        }
        assertEquals(9999, foe(0).hp);
        // With curInt 0 the hero cannot dodge, so the party falls and the revive prompt appears.
        // F1 on it fails as well, and the battle ends with Game.vars[13] at 2.
        hero().curInt = 0;
        key(OK, "GameUi.pickUnits");
        key(OK);
        until(at("GameUi.drawSaveMenu"));                       // revive prompt (4)
        key(F1, "GameUi.showTimedText");
        key(OK);
        until(() -> !in("Battle.runBattle") && in("GameUi.showTimedText"));
        assertEquals(2, Game.vars[13]);                         // 为何美梦如此短暂……
        key(OK, () -> Game.currentScreen == null);
    }

    @Test
    public void a6_enemyFleesFromAMuchStrongerParty() throws Exception {
        // The pause lets the defeat screen close before the MIDlet is driven to a new game.
        Thread.sleep(1500);
        newGame();
        walkAndPress(112, 96);                                  // 苏月 joins
        key(OK, () -> Game.party.memberCount == 2);
        // At level 200 the two heroes make the enemy flee, so var 11 reaches 4 and var 12 stays 0.
        // The levels are put back afterward for a7.
        hero().level = Game.heroes[1].level = 200;
        walkAndPress(112, 128);
        key(OK);
        until(var(11, 4));
        assertEquals(0, Game.vars[12]);
        hero().level = Game.heroes[1].level = 1;
    }

    @Test
    public void a7_paidStrikeAndBattleShopAndHealingSkill() throws Exception {
        // Once payment is on, the paid strike and the battle shop both go through.
        SmsBilling.setPaid(true);
        walkAndPress(112, 128);
        key(OK, "GameUi.pickUnits");                            // two heroes: who acts first
        key(OK, "GameUi.pickCommand");
        key(RIGHT, wheel(2));
        key(OK, "GameUi.showMessage");
        key(F1, "GameUi.showTimedText");
        key(OK);
        until(var(11, 1));                                      // every enemy struck down
        // One shop purchase costs 20 gold and adds one unit to bag slot 0.
        int money = Game.party.money, held = Game.party.bag[1][0];
        walkAndPress(208, 128);
        key(OK, "GameUi.pickUnits");
        key(OK, "GameUi.pickCommand");
        key(UP, wheel(5));
        key(OK, "GameUi.showMessage");
        key(F1, "GameUi.showTimedText");
        key(OK, "GameUi.runBattleShop");
        key(OK, "GameUi.tradeItem");
        key(OK, () -> Game.party.bag[1][0] == held + 1 && !in("GameUi.tradeItem"));
        assertEquals(money - 20, Game.party.money);
        key(F2, "GameUi.pickCommand");
        // F2 from the wheel returns to hero choice, and DOWN selects the second hero. That hero's
        // skill heals the first hero from 50 to 110 HP and leaves the second hero with 50 MP.
        hero().hp = 50;                                         // F2: another hero; 苏月's 回春术 on 凌风
        key(F2, "GameUi.pickUnits");
        key(DOWN);
        key(OK, "GameUi.pickCommand");
        key(LEFT, wheel(4));
        key(OK, "GameUi.pickItemFor");
        key(OK, "GameUi.pickUnits");
        key(OK);
        until(() -> hero().hp == 110);
        assertEquals(50, Game.heroes[1].mp);
    }
}
