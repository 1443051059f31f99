import java.util.Vector;

/** An enemy in battle; its AI (act alone) also drives heroes in auto battle. */
public class Monster extends BattleUnit {

    public Monster() {
    }

    /** A fresh fighter from a loaded record, at full health. */
    public Monster(Monster m) {
        super(m);
        // Stats are derived before resetForBattle, so the copy starts at full health.
        applyBaseStats();
        resetForBattle();
    }

    public int chooseAction(UnitGroup p, UnitGroup e, boolean auto) {
        // A monster always acts automatically, whatever auto is.
        return takeTurn(this, p, e, true);
    }

    /**
     * One unit's turn: a stunned unit loses it, a confused one attacks its own side; status
     * counters run down after the turn, which marks the unit as done (pendingDeath). 0 = the
     * player went back to choose another unit.
     */
    static int takeTurn(BattleUnit u, UnitGroup p, UnitGroup e, boolean auto) {
        // A stunned unit loses its turn but still yields 1.
        int r = 1;
        if (u.stunTurns > 0) {
            u.stunTurns--;
        } else {
            boolean confused = u.confuseTurns > 0;
            // A confused unit targets its own side and acts automatically.
            r = u.runBattleTurn(p, confused ? p : e, auto || confused);
            // Returns before any counter runs, so going back costs no status turns and leaves the
            // unit not done.
            if (r == 0) return 0;
            if (confused) u.confuseTurns--;
            // Slow only counts down on turns actually taken; rally counts down on stunned turns
            // too.
            if (u.slowTurns > 0) u.slowTurns--;
        }
        if (u.rallyTurns > 0) u.rallyTurns--;
        u.pendingDeath = true;
        return r;
    }

    /** A skill (4) with the chance curSkillRate when one is affordable, else an attack (1). */
    static int autoAction(BattleUnit u) {
        // With curSkillRate 30 about 30 rolls in 100 try a skill. A confused unit never casts.
        // Without an affordable skill it attacks.
        if (u.confuseTurns == 0 && GameAudioUtil.randomBelow(100) < u.curSkillRate && randomSkill(u) != null) return 4;
        return 1;
    }

    /** A random one of the unit's skills it can afford, or null. */
    static Item randomSkill(BattleUnit u) {
        Item[] skills = ItemRepo.itemsFor((short) 2, u.skillIds);
        Vector v = new Vector();
        for (int i = 0; i < skills.length; i++) {
            if (u.canAffordSkill(2, skills[i])) v.addElement(skills[i]);
        }
        // Each affordable skill is equally likely.
        return v.size() == 0 ? null : (Item) v.elementAt(GameAudioUtil.randomBelow(v.size()));
    }

    public int pickActionType(boolean auto) {
        return autoAction(this);
    }

    public Item pickSkill(boolean auto) {
        return randomSkill(this);
    }

    /** Monsters carry no items. */
    public Item pickSkillFor(UnitGroup p, boolean auto) {
        return null;
    }

    /** A fallen monster vanishes once its hit animation has played. */
    public void onAfterAttack(UnitGroup targetGroup, UnitGroup attackerGroup, BattleUnit attacker) {
        // Animation 3 plays once and then hides the sprite.
        if (!alive) sprite.play(3, true, true, false, false, sprite.x, sprite.y);
    }

    /** Key = animation of the unit sprite; idle loops at the unit's home place, the others play once where it stands. */
    public void setAnimation(int key) {
        sprite.play(key, key == 0, false, key == 0, false, key == 0 ? posX : sprite.x, key == 0 ? posY : sprite.y);
    }
}
