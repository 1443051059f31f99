/**
 * One entry of /data7.sys: a piece of equipment (kind 0), a consumable item (kind 1) or a skill
 * (kind 2). Costs are negative deltas; restores and bonuses positive ones.
 */
public class Item {
    /** Index of the record within its kind. */
    public short typeId;
    public String name;
    public String description;
    /** Number held, filled in by the lists of Arena. */
    public int count;
    public int price;
    public int sellPrice;
    /** Items: 0 consumable, 1 permanent booster (needs requiredLevel), 2 cannot be used. */
    public int category;
    /**
     * Equipping needs this to equal Hero.gender.
     */
    public int gender;
    /** Equipment slot 0-3. */
    public int slot;
    public int requiredLevel;
    /** Skills: 0 damage, 1 support. Items: 0 restore, 2 cure. */
    public int type;
    /** 0 one ally, 1 targetCount allies, 2 all allies, 3 one foe, 4 targetCount foes, 5 all foes. */
    public int targetMode;
    public int targetCount;
    /**
     * Costs are negative deltas, so an mpCost of -5 takes 5 energy.
     */
    public int hpCost, mpCost, rageCost, hpCostPercent, mpCostPercent, rageCostPercent;
    public int hpRestore, mpRestore, rageRestore, hpRestorePercent, mpRestorePercent, rageRestorePercent;
    public int buffTurns, buffPercent, speedBuffPercent, stunTurns, slowTurns, confuseTurns;
    public int damageBonus, focusTiming, hitDelay, flashMode, fadeMode;
    /** Stat bonus of equipment and boosters: maxHp, atk, maxMp, spd, def, luck. */
    public int[] bonus = new int[6];
    /**
     * Each flag is one boolean byte in the record, read in this order.
     */
    public boolean locked, revives, escapes, endsTurn, curesStun, curesSlow, curesConfuse;
    public boolean blankScreen, highlightAllies, highlightFoes, resetPositions;
}
