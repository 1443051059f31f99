import java.util.Vector;

/** The player's party: its heroes, money and bag. */
public class Arena extends UnitGroup {
    public int money;
    public Hero[] members = new Hero[0];
    public int memberCount;
    /** Counts held by id: [0] equipment, [1] items (the kinds of ItemRepo). */
    public int[][] bag = { new int[0], new int[0] };

    /**
     * Adding a hero who is already a member does nothing. Otherwise the array grows by one, so
     * members holds no nulls and its length equals memberCount. Game.heroes must be loaded first.
     */
    public void addMember(short id) {
        Hero h = Game.heroes[id];
        for (int i = 0; i < memberCount; i++) {
            if (members[i] == h) return;
        }
        Hero[] a = new Hero[memberCount + 1];
        System.arraycopy(members, 0, a, 0, memberCount);
        a[memberCount++] = h;
        members = a;
    }

    /**
     * An id that is not in the party leaves it unchanged.
     */
    public void removeMember(short id) {
        for (int i = 0; i < memberCount; i++) {
            if (members[i] == Game.heroes[id]) {
                Hero[] a = new Hero[memberCount - 1];
                System.arraycopy(members, 0, a, 0, i);
                System.arraycopy(members, i + 1, a, i, memberCount - 1 - i);
                members = a;
                memberCount--;
                return;
            }
        }
    }

    /**
     * Grows the kind's row to id + 1 when needed. A count never drops below 0: removing 5 when 2
     * are held leaves 0.
     */
    private void change(int kind, int id, int n) {
        if (id >= bag[kind].length) {
            int[] a = new int[id + 1];
            System.arraycopy(bag[kind], 0, a, 0, bag[kind].length);
            bag[kind] = a;
        }
        bag[kind][id] = Math.max(0, bag[kind][id] + n);
    }

    /**
     * Ids past the end of the row count as 0 held.
     */
    private int held(int kind, int id) {
        return id < bag[kind].length ? bag[kind][id] : 0;
    }

    /** Script kinds: 0 items, 1 equipment. */
    public int countItem(int kind, int id) {
        // Script kind 0 reads row 1 and any other kind reads row 0, the reverse of the bag's
        // order.
        return held(kind == 0 ? 1 : 0, id);
    }

    public void addItem(int id, int n) {
        change(1, id, n);
    }

    public void removeItem(short id, int n) {
        change(1, id, -n);
    }

    public void addEquipment(int id, int n) {
        change(0, id, n);
    }

    public void removeEquipment(int id, int n) {
        change(0, id, -n);
    }

    /** How many can be sold (all held) or bought (up to 99 held); kind 0 equipment, 1 items. */
    public int tradeLimit(short id, int kind, boolean selling) {
        // Buying is capped so the total stays at 99: with 40 held, 59 more can be bought.
        return selling ? held(kind, id) : 99 - held(kind, id);
    }

    /** Equipment in the bag for the given slots. */
    public Item[] listEquipment(int[] slots) {
        return list(0, slots, true);
    }

    /** Items in the bag of the given types; all = false keeps consumables (category 0) only. */
    public Item[] listItems(int[] types, boolean all) {
        return list(1, types, all);
    }

    private Item[] list(int kind, int[] filter, boolean all) {
        // Held ids are gathered in ascending order. items[i] below is paired with held[i], so
        // itemsFor must return one item per id, in that order.
        short[] ids = new short[bag[kind].length];
        int n = 0;
        for (int i = 0; i < ids.length; i++) {
            if (bag[kind][i] > 0) ids[n++] = (short) i;
        }
        short[] held = new short[n];
        System.arraycopy(ids, 0, held, 0, n);
        Item[] items = ItemRepo.itemsFor((short) kind, held);
        Vector v = new Vector();
        for (int i = 0; i < items.length; i++) {
            for (int j = 0; j < filter.length; j++) {
                // Equipment matches the filter by slot and items by type. The break adds an item
                // only once, even when several filter entries match.
                if (filter[j] == (kind == 0 ? items[i].slot : items[i].type) && (all || items[i].category == 0)) {
                    items[i].count = bag[kind][held[i]];
                    v.addElement(items[i]);
                    break;
                }
            }
        }
        Item[] r = new Item[v.size()];
        v.copyInto(r);
        return r;
    }

    /** Fighters of the next battle: the living members, in a fresh array. */
    public void prepareForBattle() {
        Vector v = new Vector();
        for (int i = 0; i < memberCount; i++) {
            if (members[i].alive) v.addElement(members[i]);
        }
        // units holds only the living members, so fallen heroes sit out the battle.
        units = new BattleUnit[v.size()];
        v.copyInto(units);
        extraCount = (short) units.length;
    }

    /**
     * Rewards of a battle: experience (10 per level of each fallen enemy) for the living heroes,
     * with level-ups past Game.levelCaps[level], and the squad's gold (its header) on victory.
     */
    public void finish() {
        UnitGroup foes = Battle.instance.sideB;
        int exp = 0;
        for (int i = 0; i < foes.units.length; i++) {
            // Experience is not split: every living hero gets the full sum. Two fallen level-3
            // foes give each hero 60.
            if (!foes.units[i].alive) exp += foes.units[i].level * 10;
        }
        // Gold counts only when the result is 1.
        int gold = Battle.result == 1 ? foes.header : 0;
        money += gold;
        String text = "\u83b7\u5f97\u7ecf\u9a8c" + exp + "|\u91d1\u94b1" + gold;
        for (int i = 0; i < units.length; i++) {
            Hero h = (Hero) units[i];
            if (!h.alive) continue;
            h.exp += exp;
            // Stops at the last level, whose cap is never read. A hero at level 1 with 85 exp
            // passes 30 and 80 and stops at level 3.
            while (h.level < Game.levelCaps.length - 1 && h.exp >= Game.levelCaps[h.level]) {
                h.levelUp();
                text += "|" + h.name + "\u5347\u5230" + h.level + "\u7ea7";
            }
        }
        GameUi.showTimedText(Game.mainGraphics, text, 20, 3);
    }

    /** The hero to act next: the player picks among those that take commands. */
    public BattleUnit selectUnit(int flags) {
        // For flags 22 the player chooses only when two or more heroes can act. A single hero is
        // returned directly, and none gives null.
        if (flags != 22) return findAvailable(flags);
        Vector v = new Vector();
        for (int i = 0; i < units.length; i++) {
            if (!units[i].pendingDeath && units[i].canAct(flags)) v.addElement(units[i]);
        }
        if (v.size() < 2) return v.size() == 0 ? null : (BattleUnit) v.elementAt(0);
        BattleUnit[] c = new BattleUnit[v.size()];
        v.copyInto(c);
        // The picker is asked again until it returns a unit.
        BattleUnit[] picked = null;
        while (picked == null || picked.length == 0) picked = GameUi.pickUnits(c, 1, false);
        return picked[0];
    }
}
