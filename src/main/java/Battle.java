/*
 * Runs one battle from start to finish. runBattle loads the enemy squad and its monsters, merges
 * party (sideA) and squad (sideB) into one units array, gives each unit sprites, places both sides
 * at fixed start positions, and then loops turns until the static result becomes non-zero.
 * endBattle then tears everything down. The static instance, flags, mode, result and paused fields
 * are shared state read by other code during the fight. setDialog must be called before runBattle
 * for an opening message to show, because showDialog consumes and clears it.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class Battle {

    public static Battle instance;
    private Graphics graphics = Game.mainGraphics;
    public UnitGroup sideA; // player's party
    public UnitGroup sideB; // enemy squad
    public static int flags;
    public static int mode;
    public BattleUnit[] units;
    /**
     * Screen coordinates handed to layout in runBattle: three slots for the party and five for the
     * enemy squad.
     */
    public static final int[][] startPositionsA = {{135, 114}, {144, 133}, {126, 147}};
    public static final int[][] startPositionsB = {{70, 95}, {59, 118}, {49, 141}, {38, 99}, {28, 122}};
    public static boolean battleStarted = false;
    int posX;
    int posY;
    String message = "";
    String title = "";
    // 0 none, 1 victory, 2 defeat, 3 player escaped, 4 enemy escaped
    public static int result = 0;
    public static boolean paused = false;

    public Battle() {
        instance = this;
    }

    /**
     * Returns the final result code. The order of the steps matters: mergeUnits reads sideA and
     * sideB, so both must be assigned first, and prepareUnits walks the units array that
     * mergeUnits builds.
     */
    public int runBattle(int battleId, int battleFlags, int arenaSize) {
        battleStarted = true;
        flags = battleFlags;
        mode = arenaSize;
        Game.messageBox.suspend();
        Game.setScreen(1);

        // Progressive loading
        GameUi.showLoading(10);
        Game.sleep(1000L);
        GameUi.loadBattle();

        GameUi.showLoading(20);
        Squad enemySquad = new Squad(battleId);
        enemySquad.load();

        GameUi.showLoading(30);
        // Each squad slot gets its own Monster built from the loaded entry indexed by the raw
        // extraValues[i], so two slots with value 3 become two separate Monsters copied from
        // allMonsters[3].
        Monster[] allMonsters = Game.loadMonsters(GameAudioUtil.sortedIndices(enemySquad.extraValues, true));
        for (int i = 0; i < enemySquad.extraValues.length; i++) {
            enemySquad.units[i] = new Monster(allMonsters[enemySquad.extraValues[i]]);
        }
        // The loaded monsters are dropped once copied, so only the per-slot copies stay
        // referenced.
        for (int i = 0; i < allMonsters.length; i++) {
            allMonsters[i] = null;
        }
        allMonsters = null;

        GameUi.showLoading(40);
        Game.party.prepareForBattle();

        GameUi.showLoading(50);
        sideA = Game.party;
        sideB = enemySquad;
        mergeUnits();

        GameUi.showLoading(60);
        prepareUnits();

        GameUi.showLoading(70);
        Game.party.layout(startPositionsA);
        enemySquad.layout(startPositionsB);

        GameUi.showLoading(80);
        for (int i = 0; i < units.length; i++) {
            units[i].setAnimation(0);
            units[i].refreshStats();
        }

        GameUi.showLoading(100);
        GameAudioUtil.playMusic(1, true);
        // showDialog always resets result to 0 first, so the turn loop starts with no outcome even
        // when there is no message.
        showDialog();
        runTurn();
        endBattle(result);

        GameCanvas.resetInput();
        return result;
    }

    public void setDialog(String title, int x, int y, String message) {
        this.message = message;
        this.title = title;
        posX = x;
        posY = y;
    }

    public void showDialog() {
        result = 0;
        if (message == null || message.length() == 0) {
            return;
        }
        GameUi.setMessage(null);
        GameUi.drawScene(Game.mainGraphics);
        GameUi.drawBattleHeroes(Game.mainGraphics);
        Game.messageBox.show(-1, -1, title, message);

        Game.setScreen(2);
        Game.mainGraphics.setColor(0);
        Game.mainGraphics.fillRect(0, 0, 176, 208);
        GameUi.repeatFrames(1);

        // Cleared so a later showDialog call does not show the same message again.
        message = null;
    }

    private void endBattle(int outcome) {
        GameUi.repeatFrames(6);

        // Clear temporary effects from player units
        for (int i = 0; i < sideA.units.length; i++) {
            BattleUnit unit = sideA.units[i];
            unit.slowTurns = 0;
            unit.confuseTurns = 0;
            unit.stunTurns = 0;
            unit.buffTurns = 0;
        }

        switch (outcome) {
            case 4:
                GameUi.showTimedText(graphics, "\u654c\u4eba\u9003\u8dd1", 10, 3);
            // fall through
            case 1:
                ((Arena) sideA).finish();
                break;
            case 2:
                GameUi.showTimedText(graphics, "\u6211\u65b9\u6218\u8d25", 10, 3);
                break;
            case 3:
                GameUi.showTimedText(graphics, "\u6211\u65b9\u9003\u8dd1", 10, 3);
                break;
        }

        if ((flags & 64) != 0 || mode == 1) {
            sideA.refresh();
        }

        // All unit references and both sides are released and nulled here, so sideA and sideB
        // cannot be used after endBattle returns.
        GameAudioUtil.clearArray(units);
        units = null;
        sideA.releaseUnits();
        sideB.releaseUnits();
        sideA = null;
        sideB = null;
        GameUi.unloadBattle();
        GameAudioUtil.playMusic(0, true);
        Game.messageBox.resume();
    }

    /**
     * Sprites are cached by the concatenated portrait and slot strings, so units sharing a key
     * reuse one Sprite object. If loading throws, the exception is logged, nothing is cached, and
     * the next unit with that key tries again.
     */
    private void prepareUnits() {
        Hashtable spriteCache = new Hashtable();
        Sprite2 statusSprite = new Sprite2("status", 0, true, 3);
        Sprite2 handSprite = new Sprite2("hand", 0, true, 3);
        Sprite2 roleSprite = new Sprite2("role_3", 0, true, 3);

        for (int i = 0; i < units.length; i++) {
            BattleUnit unit = units[i];
            unit.sprite = new Sprite2();

            String cacheKey = String.valueOf(unit.portrait) + String.valueOf(unit.slot);
            if (spriteCache.containsKey(cacheKey)) {
                unit.sprite.sprite = (Sprite) spriteCache.get(cacheKey);
            } else {
                try {
                    unit.sprite.sprite = new Sprite(unit.portrait, unit.slot, true, 3);
                    spriteCache.put(cacheKey, unit.sprite.sprite);
                } catch (Exception ex) {
                    GameAudioUtil.logException(ex);
                    ex.printStackTrace();
                }
            }

            // Each unit gets its own copy of the shared status and hand templates, and only Heroes
            // of kind 0 also get a cursor.
            unit.statusSprite = statusSprite.copy();
            unit.highlightSprite = handSprite.copy();
            if (unit instanceof Hero && unit.kind == 0) {
                unit.cursor = roleSprite.copy();
            }
        }
    }

    private void runTurn() {
        // The enemy may flee when the party is clearly faster
        if (sideB.averageTime + 10 < sideA.averageTime && (flags & 4) == 0
                && GameAudioUtil.randomBelow(99) < sideA.averageTime - sideB.averageTime - 10) {
            result = 4;
            return;
        }

        boolean done = false;
        // Each pass lets sideA act, then lets sideB act unless a result is already set. The scene
        // is redrawn only while the battle continues.
        while (!done) {
            sideA.act(sideB, paused);

            // With flag bit 128 set, mode serves as an action limit: the battle counts as won once
            // sideA.actionCount reaches it, and sideB does not act on that pass.
            if ((flags & 128) != 0 && sideA.actionCount >= mode) {
                result = 1;
            } else if (result == 0) {
                sideB.act(sideA, true);
            }

            if (result == 0) {
                GameUi.drawScene(graphics);
                GameUi.drawBattleHeroes(graphics);
                GameCanvas.instance.refresh();
                Game.flushFrame();
            } else {
                done = true;
            }
        }
    }

    /**
     * Checks run in priority order. A party with no marked units loses even if the enemy also has
     * none, then an empty enemy side wins, then whichever side is finished escapes.
     */
    private void checkWinner() {
        if (sideA.countMarked() == 0) {
            result = 2;
        } else if (sideB.countMarked() == 0) {
            result = 1;
        } else if (sideA.finished) {
            result = 3;
        } else if (sideB.finished) {
            result = 4;
        }
    }

    /**
     * Only the first extraCount units of each side are merged, party first. Party units are
     * unhighlighted and all their popupTimers are set to -1. Enemy units of kind 18 are
     * highlighted.
     */
    private void mergeUnits() {
        units = new BattleUnit[sideA.extraCount + sideB.extraCount];
        int index = 0;

        for (int i = 0; i < sideA.extraCount; i++) {
            sideA.units[i].highlighted = false;
            units[index++] = sideA.units[i];
            for (int j = 0; j < sideA.units[i].popupTimers.length; j++) {
                sideA.units[i].popupTimers[j] = -1;
            }
        }

        for (int i = 0; i < sideB.extraCount; i++) {
            if (sideB.units[i].kind == 18) {
                sideB.units[i].highlighted = true;
            }
            units[index++] = sideB.units[i];
        }
    }

    /**
     * Reorders the shared units array in place by ascending sprite y, using an exchange sort, then
     * paints in that order so lower units are drawn over higher ones.
     */
    public void sortUnits() {
        for (int i = 0; i < units.length - 1; i++) {
            for (int j = i + 1; j < units.length; j++) {
                if (units[i].sprite.y > units[j].sprite.y) {
                    BattleUnit temp = units[i];
                    units[i] = units[j];
                    units[j] = temp;
                }
            }
        }
        for (int i = 0; i < units.length; i++) {
            units[i].paint(graphics);
        }
    }

    /**
     * Only living units snap their sprite to the stored posX and posY and return to animation 0.
     * Dead units keep their sprites where they are.
     */
    public void syncUnitPositions() {
        for (int i = 0; i < units.length; i++) {
            if (units[i].alive) {
                units[i].sprite.moved = true;
                units[i].setAnimation(0);
                units[i].sprite.x = units[i].posX;
                units[i].sprite.y = units[i].posY;
            }
        }
    }

    /**
     * checkWinner runs after the icons are refreshed and may set result, which ends runTurn's
     * loop.
     */
    public void updateAll() {
        for (int i = 0; i < units.length; i++) {
            units[i].updateStatusIcon();
            if (units[i].alive) {
                units[i].setAnimation(0);
            }
        }
        checkWinner();
        GameUi.setMessage(null);
    }

    /**
     * runTurn passes paused to sideA.act on every pass.
     */
    public static void togglePause() {
        if (paused) {
            paused = false;
        } else {
            paused = true;
        }
    }
}
