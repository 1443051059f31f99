import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A hero of the player's party. Its record in /data4.sys is the BattleUnit record followed by
 * s16 gender, s16 actorSlot, s32 baseMaxMp.
 */
public class Hero extends BattleUnit {
    /** 0 male, 1 female, 2 no badge. */
    public int gender;
    public short actorSlot;
    public int exp;
    /** 0..10, moraleLoss = 10 - morale. */
    public int morale;
    public byte moraleLoss;
    public int power;
    /** Equipment slots 0-3; their bonuses are added on top of the base stats. */
    public Item[] equipped = new Item[4];

    /**
     * Reads the hero fields right after the BattleUnit part, so this order must match the record
     * layout of /data4.sys.
     */
    public void loadFrom(DataInputStream s) {
        super.loadFrom(s);
        try {
            gender = s.readShort();
            actorSlot = s.readShort();
            baseMaxMp = s.readInt();
        } catch (IOException e) {
            GameAudioUtil.logException(e);
        }
        // Runs after the reads so the derived stats use the baseMaxMp just loaded. On an
        // IOException the stats are still rebuilt from whatever the fields hold.
        refreshStats();
        resetForBattle();
    }

    public void applyBaseStats() {
        // Base stats come first and the equipment bonuses go on top. Bonus indices follow
        // Item.bonus: maxHp, atk, maxMp, spd, def, luck.
        super.applyBaseStats();
        for (int i = 0; i < equipped.length; i++) {
            if (equipped[i] != null) {
                int[] b = equipped[i].bonus;
                maxHp += b[0];
                atk += b[1];
                maxMp += b[2];
                spd += b[3];
                def += b[4];
                luck += b[5];
            }
        }
    }

    /** Next level: every main stat grows by a tenth (at least 1), health and energy refill. */
    public void levelUp() {
        level++;
        // A tenth rounded down plus one, e.g. 95 grows to 95 + 9 + 1 = 105 and 5 grows to 6. Luck
        // does not grow.
        baseMaxHp += baseMaxHp / 10 + 1;
        baseMaxMp += baseMaxMp / 10 + 1;
        baseAtk += baseAtk / 10 + 1;
        baseDef += baseDef / 10 + 1;
        baseSpd += baseSpd / 10 + 1;
        refreshStats();
        // Refills only after refreshStats, so hp and mp reach the new maxima.
        hp = maxHp;
        mp = maxMp;
    }

    /** kind 0 equip, 1 use an item, 2 cast a skill; failMsg tells why not. */
    public boolean canUse(int kind, Item item) {
        failMsg = null;
        // Skills skip the gender and level checks.
        if (kind == 2) return canAffordSkill(2, item);
        // Only the first failing reason is kept in failMsg. The level check covers equipment and
        // category 1 boosters; a fallen hero can only take items that revive.
        if (kind == 0 && item.gender != gender) failMsg = "\u4e0d\u80fd\u88c5\u5907";
        else if ((kind == 0 || item.category == 1) && level < item.requiredLevel) failMsg = "\u7b49\u7ea7\u4e0d\u8db3";
        else if (kind == 1 && !alive && !item.revives) failMsg = "\u4e0d\u80fd\u4f7f\u7528";
        return failMsg == null;
    }

    /** Uses an item outside battle: category 1 raises the base stats for good. */
    public void applyItem(Arena a, Item item) {
        if (item.category == 1) {
            int[] b = item.bonus;
            baseMaxHp += b[0];
            baseAtk += b[1];
            baseMaxMp += b[2];
            baseSpd += b[3];
            baseDef += b[4];
            baseLuck += b[5];
            refreshStats();
            // failMsg also carries this success notice.
            failMsg = name + "\u80fd\u529b\u63d0\u5347";
        } else {
            applyEffect(a, item);
        }
    }

    /** Change of maxHp, atk, maxMp, spd, def, luck if item replaced the one in its slot. */
    public int[] statChanges(Item item) {
        int[] d = new int[6];
        Item cur = equipped[item.slot];
        // Example: a new atk bonus of 12 against a current 8 gives +4. An empty slot counts as all
        // zeros.
        for (int i = 0; i < d.length; i++) d[i] = item.bonus[i] - (cur == null ? 0 : cur.bonus[i]);
        return d;
    }

    /** The hero's skills. */
    public Item[] skills() {
        return ItemRepo.itemsFor((short) 2, skillIds);
    }

    public Item itemAt(int slot) {
        return equipped[slot];
    }

    /** Bag equipment the hero could put in slot instead of current. */
    public Item[] itemsForSlot(Item current, int slot) {
        Item[] all = Game.party.listEquipment(new int[] {slot});
        Vector v = new Vector();
        for (int i = 0; i < all.length; i++) {
            // Offers only pieces the hero may equip, and never one of the same type as the piece
            // already worn.
            if (canUse(0, all[i]) && (current == null || all[i].typeId != current.typeId)) v.addElement(all[i]);
        }
        Item[] items = new Item[v.size()];
        v.copyInto(items);
        return items;
    }

    /** Equips item (null: empty slot); the old piece goes back to the bag. */
    public void setItem(int slot, Item item) {
        // The old piece returns to the bag before the new one leaves it.
        if (equipped[slot] != null) Game.party.addEquipment(equipped[slot].typeId, 1);
        if (item != null) Game.party.removeEquipment(item.typeId, 1);
        equipped[slot] = item;
        refreshStats();
        // Removing a piece can lower maxHp and maxMp below the current values, so both are
        // clamped.
        if (hp > maxHp) hp = maxHp;
        if (mp > maxMp) mp = maxMp;
    }

    /** Learns a skill. */
    public void setSkill(short id) {
        // A known id is ignored, so no skill is listed twice. Otherwise the array grows by one.
        for (int i = 0; i < skillIds.length; i++) {
            if (skillIds[i] == id) return;
        }
        short[] ids = new short[skillIds.length + 1];
        System.arraycopy(skillIds, 0, ids, 0, skillIds.length);
        ids[skillIds.length] = id;
        skillIds = ids;
    }

    public int chooseAction(UnitGroup p, UnitGroup e, boolean auto) {
        return Monster.takeTurn(this, p, e, auto);
    }

    /** The command wheel, or the enemy AI in auto battle. */
    public int pickActionType(boolean auto) {
        // A confused hero is driven by the AI even under player control.
        if (auto || Battle.paused || confuseTurns > 0) return Monster.autoAction(this);
        return GameUi.pickCommand(this);
    }

    public Item pickSkill(boolean auto) {
        if (auto || Battle.paused) return Monster.randomSkill(this);
        return GameUi.pickItemFor(skills(), this, 2);
    }

    /** An item of the bag that can be used in battle. */
    public Item pickSkillFor(UnitGroup p, boolean auto) {
        // Always asks the player, whatever auto is.
        return GameUi.pickItemFor(Game.party.listItems(new int[] {0, 2}, false), this, 1);
    }

    public void onAfterAttack(UnitGroup targetGroup, UnitGroup attackerGroup, BattleUnit attacker) {
        if (!alive) GameUi.setMessage(name + "\u5012\u4e0b\u4e86");
    }

    /**
     * Key = animation of the unit sprite; idle loops at home, the others play once. The cursor of a
     * kind 0 hero replays on 1 (ready) and goes home on 0.
     */
    public void setAnimation(int key) {
        if (sprite == null) return;
        // Idle (0) loops at the home place; other animations play once where the sprite stands.
        sprite.play(key, key == 0, false, key == 0, false, key == 0 ? posX : sprite.x, key == 0 ? posY : sprite.y);
        if (kind == 0 && cursor != null) {
            if (key == 0) cursor.play(0, true, false, true, false, homeX, homeY);
            else if (key == 1) cursor.play(0, false, false, false, false, cursor.x, cursor.y);
        }
    }
}
