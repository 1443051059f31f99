/*
 * Holds one combatant's stats, status counters and on-screen effects, and runs its share of a
 * turn-based battle. Stats sit in three tiers: base values from loadFrom or the copy constructor,
 * working values set by applyBaseStats, and cur values set by commitStats and then adjusted each
 * turn by applyBuffs. Callers run refreshStats and resetForBattle before a fight and startTurn at
 * the start of each turn. runBattleTurn loops on the subclass's pickActionType choice and sends it
 * to attackTargets, runSkillTurn or runItemTurn, which change targets through attackUnit,
 * skillAttackUnit, changeHp and the status methods. Damage and heal numbers go into a five-slot
 * popup ring that paint draws and moves each frame.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/** Base class for battle participants. */
public abstract class BattleUnit {

    /**
     * Compared with 0 in attackTargets and paint: a Hero whose kind is 0 slides and draws its
     * cursor, while every other unit slides its own sprite.
     */
    public short kind;

    public String name;
    /** 描述 */
    public String description;

    /** 是否存活 */
    public boolean alive = true;

    /**
     * hp is the live value, kept within 0..maxHp by changeHp; maxHp is copied from baseMaxHp in
     * applyBaseStats.
     */
    public int baseMaxHp;
    public int hp;
    public int maxHp;

    public int baseMaxMp;
    public int mp;
    public int maxMp;

    public int baseMaxRage;
    public int rage;
    public int maxRage;

    /**
     * Combat formulas read the cur tier. Commit and buff steps overwrite it, so a change made only
     * to curAtk lasts until the next startTurn or commitStats.
     */
    public int atk;
    public int curAtk;
    public int baseAtk;

    public int baseDef;
    public int def;
    public int curDef;

    public int baseSpd;
    public int spd;
    public int curSpd;

    public int baseInt;
    public int intel;
    public int curInt;

    public int baseLuck;
    public int luck;
    public int curLuck;

    public short baseEvadeRate;
    public short evadeRate;
    public short curEvadeRate;

    /** 伤害减免(百分比) */
    public short baseDefRate;
    public short defRate;
    public short curDefRate;

    public short mpBonus;

    public short baseRageBonus;
    public short rageBonus;
    public short curRageBonus;

    public short baseSpdBonus;
    public short spdBonus;
    public short curSpdBonus;

    public short baseHitBonus;
    public short hitBonus;
    public short curHitBonus;

    public short baseCritRate;
    public short critRate;
    public short curCritRate;

    public short baseDodge;
    public short dodge;
    public short curDodge;

    public short baseTarget;
    public short target;
    public short curTarget;

    public short baseRange;
    public short range;
    public short curRange;

    public short baseSkillRate;
    public short skillRate;
    public short curSkillRate;

    public short baseMoveRange;
    public short moveRange;
    public short curMoveRange;

    public short baseLevel;
    public short level;

    /**
     * Stays -1 until loadFrom or the copy constructor sets it.
     */
    public short slot = -1;

    public short width;
    public short height;

    /**
     * Read with readUnsignedShort, so it holds 0..65535 and is never negative.
     */
    public int rawFlag = 0;
    public short[] skillIds = new short[0];
    public String portrait;
    /**
     * Defaults to 20,20 until loaded or copied. posX is compared with 88 in resetSpritePos and in
     * the confusion flip in attackTargets.
     */
    public short posX = 20;
    public short posY = 20;
    public short homeX;
    public short homeY;

    /** 攻击说话 */
    public String talkLine;
    /** 攻击说话时机 */
    public short talkTiming;
    /** 攻击说话的几率 */
    public short talkChance;

    public boolean highlighted;


    public Sprite2 sprite;

    public Sprite2 statusSprite;
    public Sprite2 highlightSprite;
    public Sprite2 cursor;

    /**
     * A positive count of turns left for each status. canAct refuses to act when the matching flag
     * bit is given, and updateStatusIcon shows stun first, then confuse, then slow, then rally.
     */
    public short confuseTurns;
    public short slowTurns;
    public short stunTurns;
    public short rallyTurns;

    /**
     * Flat bonuses that useSkill computes as a percentage of atk, def and spd. applyBuffs adds
     * them to the cur values only while buffTurns is above 0.
     */
    public int buffDef;
    public int buffAtk;
    public int buffSpd;

    /**
     * One crit flag per popup slot, so five entries to match popupTimers, popupPos and damageNums.
     */
    public boolean[] hitFlags = new boolean[5];

    public String failMsg;

    /**
     * popupStart is the oldest ring slot that paint still draws, and popupIndex is the slot that
     * new numbers are written into. Both stay in 0..4.
     */
    public int popupStart = 0;
    public int popupIndex = 0;

    public BattleUnit() {
    }

    /**
     * Copies only identity, layout, level, talk settings and base stats. Working values, cur
     * values, hp, mp and statuses stay at their defaults, so applyBaseStats and resetForBattle
     * must run before the copy fights. skillIds goes through copyShorts and sprite through copy(),
     * so the copy gets its own instances of those two.
     */
    public BattleUnit(BattleUnit s) {
        this.name = s.name;
        this.description = s.description;
        this.kind = s.kind;
        this.portrait = s.portrait;
        this.slot = s.slot;

        this.skillIds = GameAudioUtil.copyShorts(s.skillIds);
        if (s.sprite != null) {
            this.sprite = s.sprite.copy();
        }

//=== 参数
        this.level = s.level;

        rawFlag = s.rawFlag;

        this.talkLine = s.talkLine;
        this.talkTiming = s.talkTiming;
        this.talkChance = s.talkChance;

        this.width = s.width;
        this.height = s.height;
        this.posX = s.posX;
        this.posY = s.posY;

        this.baseAtk = s.baseAtk;
        this.baseDef = s.baseDef;
        this.baseSpd = s.baseSpd;
        this.baseInt = s.baseInt;
        this.baseLuck = s.baseLuck;

//===== base参数
        baseMaxHp = s.baseMaxHp;
        baseMaxMp = s.baseMaxMp;
        baseMaxRage = s.baseMaxRage;

        baseEvadeRate = s.baseEvadeRate;
        baseDefRate = s.baseDefRate;
        mpBonus = s.mpBonus;
        baseRageBonus = s.baseRageBonus;
        baseSpdBonus = s.baseSpdBonus;

        baseHitBonus = s.baseHitBonus;
        baseCritRate = s.baseCritRate;
        baseDodge = s.baseDodge;
        baseRange = s.baseRange;
        baseSkillRate = s.baseSkillRate;

        baseMoveRange = s.baseMoveRange;
        baseTarget = s.baseTarget;
    }
//=== 属性

    public void loadFrom(DataInputStream s) {
        // Reads one record in a fixed field order. Every read must match the writer's layout,
        // because a single missing or extra read shifts every field after it.
        try {
            name = s.readUTF();
            description = s.readUTF();
            kind = s.readShort();
            // These readShort results are read only to advance past the field and are discarded.
            s.readShort();
            baseAtk = s.readInt();
            baseDef = s.readInt();
            baseSpd = s.readInt();
            baseInt = s.readInt();
            baseLuck = s.readInt();
            baseMaxHp = s.readInt();

            s.readShort();
            baseEvadeRate = s.readShort();
            baseDefRate = s.readShort();
            mpBonus = s.readShort();
            s.readShort();
            s.readShort();

            baseHitBonus = s.readShort();
            baseRageBonus = s.readShort();
            baseSpdBonus = s.readShort();
            baseCritRate = s.readShort();
            baseDodge = s.readShort();
            baseTarget = s.readShort();
            baseRange = s.readShort();
            baseSkillRate = s.readShort();
            baseMoveRange = s.readShort();

            baseLevel = s.readShort();

            // Hero units always start at level 1, whatever level the record holds. Other units
            // take the stored level.
            if (this instanceof Hero) baseLevel = 1;

            level = baseLevel;

            rawFlag = s.readUnsignedShort();

            portrait = s.readUTF();
            slot = s.readShort();

            talkLine = s.readUTF();
            talkTiming = s.readShort();
            talkChance = s.readShort();

            width = s.readShort();
            height = s.readShort();

            /** 技能 */
            skillIds = new short[s.readShort()];
            for (int i = 0; i < skillIds.length; i++) {
                skillIds[i] = s.readShort();
            }
        } catch (IOException e) {
            // On a read failure the fields read so far keep their new values and the rest keep
            // their old ones.
            GameAudioUtil.logException(e);
        }
    }

    /** 重置所有属性为基础属性（base 字段） */
    public void applyBaseStats() {
        // Copies base values into the working tier only. hp, mp, rage and the cur tier are left as
        // they are.
        maxHp = baseMaxHp;
        maxMp = baseMaxMp;
        maxRage = baseMaxRage;
        atk = baseAtk;
        def = baseDef;
        spd = baseSpd;
        intel = baseInt;
        luck = baseLuck;
        evadeRate = baseEvadeRate;
        defRate = baseDefRate;
        rageBonus = baseRageBonus;
        spdBonus = baseSpdBonus;
        hitBonus = baseHitBonus;
        critRate = baseCritRate;
        dodge = baseDodge;
        range = baseRange;
        skillRate = baseSkillRate;
        moveRange = baseMoveRange;
        target = baseTarget;
    }

    /** 将修正属性复制到当前属性 */
    public void commitStats() {
        // Overwrites any buff that applyBuffs added, so call it only when buffs should be dropped
        // or re-applied afterwards.
        curAtk = atk;
        curDef = def;
        curSpd = spd;
        curInt = intel;
        curLuck = luck;
        curEvadeRate = evadeRate;
        curDefRate = defRate;
        curRageBonus = rageBonus;
        curSpdBonus = spdBonus;
        curHitBonus = hitBonus;
        curCritRate = critRate;
        curDodge = dodge;
        curRange = range;
        curSkillRate = skillRate;
        curMoveRange = moveRange;
        curTarget = target;
    }

    /** 开战前恢复状态 */
    public void resetForBattle() {
        // Needs maxHp and maxMp set by applyBaseStats first; otherwise hp and mp become 0. Setting
        // buffTurns to -1 sends applyBuffs down its no-buff branch.
        alive = true;
        hp = maxHp;
        mp = maxMp;

        buffTurns = -1;
        //===
        confuseTurns = 0;
        stunTurns = 0;
        slowTurns = 0;

        commitStats();
    }

    /** 重新计算全部属性 */
    public void refreshStats() {
        applyBaseStats();
        commitStats();
    }

    /** 判断行动 */
    public boolean canAct(int flags) {
        // Each flag bit turns on one check: 2 rejects dead units, 4 confused, 8 slowed and 0x10
        // stunned. With flags 0 the method always returns true.
        if (!alive && (flags & 2) != 0) return false;
        if (confuseTurns > 0 && (flags & 4) != 0) return false;
        if (slowTurns > 0 && (flags & 8) != 0) return false;
        if (stunTurns > 0 && (flags & 0x10) != 0) return false;
        return true;
    }

    /**
     * 开始回合
     */
    public void startTurn() {
        // Dead units keep their last animation and popups and get no buff tick.
        if (!alive) return;

        pendingDeath = false;

        showHighlight = false;
        setAnimation(0);
        // Clears the crit flags and rewinds both ring indices, so last turn's popups are no longer
        // drawn from their old slots.
        for (int i = 0; i < hitFlags.length; i++) hitFlags[i] = false;
        popupIndex = 0;
        popupStart = 0;

        applyBuffs();
    }

    private void applyBuffs() {
        // Ticks the buff down before applying it. For example, buffTurns 2 with atk 50 and buffAtk
        // 10 gives curAtk 60 and leaves 1 turn; the next call gives 60 and 0 turns, and the call
        // after that resets curAtk to 50.
        if(buffTurns > 0) {
            buffTurns--;

            curAtk = atk + buffAtk;
            curDef = def + buffDef;
            curSpd = spd + buffSpd;
        } else {
            curAtk = atk;
            curDef = def;
            curSpd = spd;
        }
    }

    /** 选择行动 */
    public abstract int chooseAction(UnitGroup p, UnitGroup e, boolean auto);

    /**
     * @return 1=行动完成 0=中止 2=战斗结果为2
     */
    public int runBattleTurn(UnitGroup p, UnitGroup e, boolean auto) {
        // An action that returns false leaves done unset, so the loop asks pickActionType again.
        // An aborted target choice or failed item therefore lets the unit choose again.
        boolean done = false;

        while (!done) {
            int action = pickActionType(auto);
//== 禁用高亮
            showHighlight = false;
//== 选择行动
            switch (action) {
            case 0://跳过
                GameUi.setMessage("");
                done = true;
                break;
            case 1:
                GameUi.setMessage("");
                done = attackTargets(p, e, auto);
                break;
            case 2:
                GameUi.setMessage("");
                // 全屏必中群伤
                done = GameUi.drawSaveMenu(Game.mainGraphics, 6);

                if(done) {
                    for (int i = 0; i < e.units.length; i++) {
                        e.units[i].showHighlight = false;
                        attackUnit(e.units[i], 9999999, true, true);
                        e.units[i].onAfterAttack(e, p, this);
                    }
                }
                break;
            case 3:
                GameUi.setMessage("");
                // runItemTurn returns the item's endsTurn, so an item that does not end the turn
                // lets this loop run again.
                done = runItemTurn(p, e, auto);
                break;
            case 4:
                GameUi.setMessage("");
                done = runSkillTurn(p, e, auto);
                break;
            case 5:
                GameUi.setMessage("");
                // When Game.skipConfirm is set the confirm menu is skipped. showCannotAct always
                // returns false, so this choice never ends the loop.
                if(!Game.skipConfirm) {
                    if (GameUi.drawSaveMenu(Game.mainGraphics, 5)) done = showCannotAct(p);
                } else {
                    done = showCannotAct(p);
                }
                break;
            case 6:
                GameUi.setMessage("");
                // Returns before releaseFlash and updateAll run, so any flash effect stays loaded.
                return 0;
            default:
                break;
            }

            // Frees the flash sprite after every action, whatever the outcome, before the battle
            // redraws all units.
            releaseFlash();
            //====画出
            Battle.instance.updateAll();

            //====结束了
            if(Battle.result == 2) {
                // A battle result of 2 ends the turn at once with return value 2. The party is
                // refreshed and the result cleared only when the menu at index 4 returns true.
                if(GameUi.drawSaveMenu(Game.mainGraphics, 4)) {
                    Game.party.refresh();
                    Battle.result = 0;
                }
                return 2;
            }
        }
        // Reached only after an action has set done to true.
        return 1;
    }

    public void releaseFlash() {
        // unload(3) frees the sprite's resources. Setting the field to null then stops paint from
        // drawing it and lets showFlashEffect build a new one.
        if(flashEffect != null) {
            flashEffect.unload(3);
            flashEffect = null;
        }
    }
    //============
    public abstract int pickActionType(boolean auto);

    /**
     * 选择技能
     */
    public abstract Item pickSkill(boolean auto);

    public abstract Item pickSkillFor(UnitGroup p, boolean auto);

    /** 检查能否承担技能消耗 */
    public boolean canAffordSkill(int type, Item skill) {

        // Only type 2 is checked; other types pass. Costs are stored as negative amounts added to
        // the pool. For example, hp 50, hpCost -20 and hpCostPercent -50 give 50 - 20 - 25 = 5,
        // which is not below 0, so the skill is allowed.
        if(type == 2) {

//检查血
        if (hp + skill.hpCost + skill.hpCostPercent * hp / 100 < 0) {
            failMsg = "生命不足";
            return false;
        }
//检查mp
        if (mp + skill.mpCost + skill.mpCostPercent * mp / 100 < 0) {
            failMsg = "精力不足";
            return false;
        }
//检查气势
        if (rage + skill.rageCost + skill.rageCostPercent * rage / 100 < 0) {
            failMsg = "";
            return false;
        }

        }
        return true;
    }

    //==================攻击流程
    /**
     * 攻击选定目标
     */
    public boolean attackTargets(UnitGroup p, UnitGroup e, boolean auto) {
        //===攻击
        GameUi.setMessage("选择人物");
        //==
        BattleUnit[] targets;
        // While the battle is paused or in auto mode, targets come from pickTargets; otherwise the
        // player picks through collectTargets. Both use flag 2 and one target.
        if (Battle.paused) targets = e.pickTargets(2, this, 1);
        else if (auto) targets = e.pickTargets(2, this, 1);
        else targets = e.collectTargets(2, this, 1);

        // A null result means the choice was cancelled. Returning false makes runBattleTurn offer
        // the action menu again.
        if (targets == null) return false;
        // An empty array skips the attack but still returns true, so the turn counts as used.
        if (targets.length > 0) {
            //===战斗前醒目说话
            if(talkLine != null&&talkTiming == TALK_BEFORE_ATTACK
                    &&GameAudioUtil.randomBelow(99)<talkChance) {
                GameUi.setMessage(talkLine);
            }
            //===混乱反转

                boolean flipped = sprite.flipX;
            // A confused attacker turns its sprite when it is nearer the centre column (88) than
            // its first target. For example, posX 40 and target posX 150 give 48 < 62, so the
            // sprite flips; the old direction is restored after the attack.
            if (confuseTurns > 0) {
                int sCenter = 88;
                if (Math.abs(posX - sCenter) < Math.abs(targets[0].posX - sCenter)) {
                    sprite.flipX = !sprite.flipX;
                }
            }

            //== 准备动画
            setAnimation(1);

            // Kind-0 heroes wait out the cursor animation and then slide the cursor. All other
            // units slide their own sprite toward the first target.
            if (this instanceof Hero) {
                if (kind == 0) {
                    GameUi.repeatFrames(cursor.getDuration());
                    if (cursor.finished) slideCursorToTarget(targets[0]);
                } else {
                    slideSpriteToTarget(targets[0]);
                }
            } else slideSpriteToTarget(targets[0]);

            //== 暴击判定
            boolean critStrike = GameAudioUtil.randomBelow(9999) < curLuck;
            // Damage is a random value between curAtk and curDef, with both halved while slowed,
            // plus curDef on a crit. For example, curAtk 40, curDef 60 and slowed gives
            // randomRange(20, 30). The crit chance rises with curLuck. One roll is shared by every
            // target.
            int baseDamage = GameAudioUtil.randomRange(slowTurns > 0 ? curAtk / 2 : curAtk, slowTurns > 0 ? curDef / 2 : curDef) + (critStrike ? curDef : 0);

            //== 攻击动画
            setAnimation(2);

            // Two frames pass between the swing animation and the hits.
            GameUi.repeatFrames(2);
            //====攻击
            for (int i = 0; i < targets.length; i++) {
                targets[i].showHighlight = false;
                // forced is false, so each target gets its own hit and dodge roll in attackUnit.
                attackUnit(targets[i], baseDamage, critStrike, false);
            }
//显示暴击提示
            if (critStrike && !targets[0].isHit)GameUi.startFade(5,0xff0000);

            // Clears the message area after the hits; the after-attack talk line below may then
            // replace it.
            GameUi.setMessage(null);

            //===战斗后醒目说话
            if(talkLine != null&&talkTiming==TALK_AFTER_ATTACK
                    &&GameAudioUtil.randomBelow(99)<talkChance) {
                GameUi.setMessage(talkLine);
            }
            // The hooks run only after every target has been hit, so each hook sees the whole
            // group's new hp.
            for (int i = 0; i < targets.length; i++) {
                targets[i].onAfterAttack(e, p, this);
            }
//还原方向
            sprite.flipX = flipped;

            // Holds five frames so the hit popups are visible before the turn ends.
            GameUi.repeatFrames(5);
        }
        return true;
    }
    //==============攻击单个目标
    public void attackUnit(BattleUnit o, int damage, boolean crit, boolean forced) {
        // isHit is set first, and changeHp sets it back to false. It therefore stays true only
        // when no damage lands, and paint then draws the dodge glyph in place of a number.
        o.isHit = true;
        o.popupTimers[o.popupIndex] = 15;
        o.initPopup();

        // 命中率随等级差修正
        curEvadeRate = (short) (evadeRate + (level - o.level) / 3);
        // When battle flag 0x40 is set and a Monster is attacking, the rate becomes 999, the value
        // the next check tests for.
        if ((Battle.flags & 0x40) != 0
                && this instanceof Monster) {
            curEvadeRate = 999;
        }

        //= 闪避,未定身时才闪避
        if (GameAudioUtil.randomBelow(99) < curEvadeRate || forced) {
            // && binds before ||, so damage lands if (the rate is below 999 and the defender's
            // curInt roll fails), or the defender is stunned, or the hit is forced. At 999 the
            // first clause is false, so only stun or forced lets damage through.
            if (curEvadeRate < 999 && GameAudioUtil.randomBelow(9999) >= o.curInt || o.stunTurns > 0 || forced) {
                // Defence reduces damage by a percentage, then mpBonus times curSpd is subtracted.
                // For example, 100 damage with curDefRate 20, mpBonus 2 and curSpd 5 gives 80 - 10
                // = 70.
                int damageOut = forced ? 9999999 : damage * (100 - o.curDefRate) / 100 - o.mpBonus * o.curSpd;

                // Only negative results become 1, so a result of exactly 0 stays 0 and changeHp
                // records no hp change.
                if (damageOut < 0) damageOut = 1;
                o.hitFlags[o.popupIndex] = crit;
                o.changeHp(-damageOut);
                o.setAnimation(3);
            } else {
                o.setAnimation(0);
                GameUi.setMessage(o.name + "闪避");
            }
        } else {
            o.setAnimation(0);
        }
    }
    /**
     * Read by paint to choose between the dodge glyph and the signed number for every live popup
     * slot.
     */
    private boolean isHit;
    /**
     * Signed amounts per popup slot: negative for damage and positive for healing. skillAttackUnit
     * stores a pending value here that runSkillTurn applies later.
     */
    private int[] damageNums = new int[5];

    public int[] popupTimers = new int[5];
    /**
     * Each slot holds x offset, height above posY, x velocity and vertical velocity, set by
     * initPopup and moved by paint.
     */
    public int[][] popupPos = new int[5][4];
    public static final int TALK_BEFORE_ATTACK = 0;
    public static final int TALK_AFTER_ATTACK = 1;

    /**
     * Writes the slot at popupIndex. The number starts at the unit's top with a sideways drift of
     * -3..3 (assuming randomRange includes both ends) and an upward speed of 1 or 2.
     */
    private void initPopup() {
        popupPos[popupIndex][0] = 0;
        popupPos[popupIndex][1] = height;
        popupPos[popupIndex][2] = GameAudioUtil.randomRange(0, 6) - 3;
        popupPos[popupIndex][3] = GameAudioUtil.randomRange(1, 2);
    }

    /**
     * Computes damage and stores it in the target's current popup slot without changing hp.
     * runSkillTurn later passes this stored value to changeHp.
     */
    public void skillAttackUnit(BattleUnit o, int damage, boolean crit, Item skill) {
        o.showFlashEffect(skill.typeId);

        int damageOut = damage * (100 - o.curDefRate) / 100 - o.mpBonus * o.curSpd;
        // Skill typeIds 0, 2 and 5 always deal 1 damage, whatever the formula gives.
        if (skill.typeId == 0 || skill.typeId == 2 || skill.typeId == 5) damageOut = 1;

        if (damageOut <= 0) damageOut = 1;//总最小为1

        o.hitFlags[o.popupIndex] = crit;
        o.damageNums[o.popupIndex] = -damageOut;
        // The status effect is applied at once, before the damage lands at the end of
        // runSkillTurn.
        o.applyStatusEffect(skill);
    }

    public void resetPopups() {
        popupStart = 0;
        popupIndex = 0;
    }

    /**
     *增减hp
     */
    public void changeHp(int delta) {

        // 标志0x40时怪物不掉血
        if((Battle.flags & 0x40) == 0
                || !(this instanceof Monster)) {

            // Skipped for monsters while battle flag 0x40 is set, but the popup value is still
            // recorded and the death check below still runs.
            hp += delta;

            if(delta > 0 && Battle.battleStarted) {
                setAnimation(7);
            }
        }


        // Recorded before clamping, so the popup shows the requested change, trimmed below for
        // overheal.
        damageNums[popupIndex] = delta;

        // Reaching 0 marks the unit dead. Revival only happens through applyEffect or useSkill
        // with an item that revives.
        if (hp <= 0) {
            hp = 0;
            alive = false;
        } else if (hp > maxHp) {
            // The popup is reduced by the overflow. For example, hp 90, maxHp 100 and delta +30
            // shows +10 and leaves hp at 100.
            damageNums[popupIndex] -= hp - maxHp;
            hp = maxHp;
        }

        // Clearing isHit turns this slot from a dodge glyph into a number, and the timer restarts
        // the popup for 15 frames.
        isHit = false;
        popupTimers[popupIndex] = 15;
        initPopup();
    }

    public abstract void onAfterAttack(UnitGroup targetGroup, UnitGroup attackerGroup, BattleUnit attacker);

    /**
     * 增减mp
     */
    public void changeMp(int delta) {
        // The result always ends within 0..maxMp whatever the sign or size of delta.
        mp += delta;
        mp = GameAudioUtil.clamp(mp, 0, maxMp);
    }

    /**
     * 增减rage
     */
    public void changeRage(int delta) {
        rage += delta;
        rage = GameAudioUtil.clamp(rage, 0, maxRage);
    }

    //=================
    public void applyStatusEffect(Item skill) {
        // Only one of stun, slow and confuse can be active, checked in that order; the one applied
        // clears the other two. A buff only sets rallyTurns and leaves the others as they are.
        if (skill.stunTurns > 0) {
            stunTurns = (short) skill.stunTurns;
            slowTurns = 0;
            confuseTurns = 0;
            GameUi.setMessage(name + "定身" + stunTurns + "回合");
        } else if (skill.slowTurns > 0) {
            slowTurns = (short) skill.slowTurns;
            confuseTurns = 0;
            stunTurns = 0;
            GameUi.setMessage(name + "减攻" + slowTurns + "回合");
        } else if (skill.confuseTurns > 0) {
            confuseTurns = (short) skill.confuseTurns;
            slowTurns = 0;
            stunTurns = 0;
            GameUi.setMessage(name + "混乱" + confuseTurns + "回合");
        } else if (skill.buffTurns > 0) {
            rallyTurns = (short) skill.buffTurns;
            GameUi.setMessage(name + "加攻" + rallyTurns + "回合");
        }
    }

    /**
     * 选择目标
     */
    public BattleUnit[] selectTargets(UnitGroup p, UnitGroup e, boolean auto, Item item) {
        // targetMode 0-2 picks from the caster's own group and 3-5 from the enemy group. Within
        // each, the modes mean one unit, targetCount units, or every unit.
        UnitGroup cand = null;
        int count = 1;
        switch (item.targetMode) {
        case 0:
            cand = p;
            count = 1;
            break;
        case 1:
            cand = p;
            count = item.targetCount;
            break;
        case 2:
            cand = p;
            count = p.units.length;
            // A whole-group pick has nothing for the player to choose, so it is forced through the
            // automatic picker.
            auto = true;
            break;
        case 3:
            cand = e;
            count = 1;
            break;
        case 4:
            cand = e;
            count = item.targetCount;
            break;
        case 5:
            cand = e;
            count = e.units.length;
            auto = true;
            break;
        default:
            break;
        }

        // Bit 2 excludes dead units unless the item revives; it is the same bit canAct uses to
        // reject units that are not alive.
        int opr = 0;
        //===能否攻击未存活者
        if(!item.revives) opr |= 2;
        // Unlike attackTargets, no acting unit is passed to the pickers here.
        if(auto) return cand.pickTargets(opr, null, count);
        return cand.collectTargets(opr, null, count);
    }
    //=======等待一定帧
    public static void pauseFrames(int time) {
        // Draws only the scene and the heroes for the given number of frames, without the full
        // battle update.
        for (int i = 0; i < time; i++) {
            GameUi.drawScene(Game.mainGraphics);
            GameUi.drawBattleHeroes(Game.mainGraphics);
            GameUi.canvas.refresh();
            Game.flushFrame();
        }
    }

    /**
     * The order is pick, target, pay costs, cast animation, compute pending damage, wait hitDelay,
     * screen effects, then apply damage. runBattleTurn reads false as a cancel and offers the menu
     * again.
     */
    public boolean runSkillTurn(UnitGroup p, UnitGroup e, boolean auto) {
        Item skill = pickSkill(auto);
        if (skill == null) return false;
        BattleUnit[] targets = selectTargets(p, e, auto, skill);
        if (targets == null || targets.length <= 0) return false;
        //===对施放者
        if(skill.hpCostPercent != 0||skill.hpCost != 0)
        changeHp(skill.hpCostPercent*hp/100 + skill.hpCost);
        // Costs are negative amounts added to the pools. hp is charged only when a cost exists, so
        // a free skill makes no heal animation or zero popup.
        changeMp(skill.mpCostPercent* mp/100 + skill.mpCost);
        changeRage(skill.rageCostPercent*rage/100 + skill.rageCost);
        //====
        for (int i = 0; i < targets.length; i++) {
            targets[i].showHighlight = false;
        }
        // Skill typeId 11 also plays flash 12 on the caster.
        if (skill.typeId == 11) {
            showFlashEffect(12);
        }

        // Type 0 (damage) skills use animation 8 and all others use animation 5; the caster's
        // sprite duration is then waited out.
        if (skill.type == 0) {
            setAnimation(8);
        } else setAnimation(5);

        GameUi.repeatFrames(sprite.getDuration());
        // focusTiming 2 applies focus and blanking before the hit, and focusTiming 1 applies them
        // after hitDelay.
        if (skill.focusTiming == 2) {
            applySkillEffects(skill, p, e, targets[0]);
        }

        if (skill.type == 0) {
            boolean critStrike = GameAudioUtil.randomBelow(9999) < curLuck;
            // Same roll as a normal attack, scaled by damageBonus percent. For example, a roll of
            // 50 with damageBonus 20 gives 50 * 120 / 100 = 60.
            int baseDamage = (GameAudioUtil.randomRange(slowTurns > 0 ? curAtk / 2 : curAtk, slowTurns > 0 ? curDef / 2 : curDef) + (critStrike ? curDef : 0)) * (100 + skill.damageBonus) / 100;
            for (int i = 0; i < targets.length; i++) {
                skillAttackUnit(targets[i], baseDamage, critStrike, skill);
            }
        } else if (skill.type == 1) {
            // Type 1 skills restore and buff each target through useSkill and play their flash one
            // after another, waiting half a flash per target.
            for (int i = 0; i < targets.length; i++) {
                targets[i].useSkill(skill);
                targets[i].showFlashEffect(skill.typeId);

                GameUi.repeatFrames(targets[0].flashEffect.getDuration() / 2);
            }
        }

        //等待生效
        int animTime = targets[0].flashEffect.getDuration();

        // The later wait is animTime minus hitDelay, so the flash, fade and effects together last
        // about one flash animation.
        GameUi.repeatFrames(skill.hitDelay);
        if (skill.focusTiming == 1) {
            applySkillEffects(skill, p, e, targets[0]);
        }
        //=====全屏打击感
        if (skill.flashMode == 1) GameUi.startFlash(true, false);
        else if (skill.flashMode == 2) GameUi.startFlash(false, true);
        else if (skill.flashMode == 3) GameUi.startFlash(true, true);

        if (skill.fadeMode == 1) GameUi.startFade(animTime - skill.hitDelay, 0xff0000);
        else if (skill.fadeMode == 2) GameUi.startFade(animTime - skill.hitDelay, 0xffffff);

        GameUi.repeatFrames(animTime - skill.hitDelay);

        if (skill.type == 0) {
            for (int i = 0; i < targets.length; i++) {
                // The damage stored by skillAttackUnit is applied only now, after the animation,
                // and after-attack hooks then run per target.
                targets[i].changeHp(targets[i].damageNums[targets[i].popupIndex]);
                targets[i].setAnimation(3);
                targets[i].onAfterAttack(e, p, this);
            }
            pauseFrames(targets[0].flashEffect.getDuration() / 2);
        }

        // Turns off any blank screen that applySkillEffects set.
        GameUi.setBlank(false);

        // Puts sprites back in step with unit positions after slides and focus changes.
        Battle.instance.syncUnitPositions();
        return true;
    }

    public boolean runItemTurn(UnitGroup p, UnitGroup e, boolean auto) {
        Item item = pickSkillFor(p, auto);
        if (item == null) return false;
        // Escape items run before target selection. When battle flag 4 is set they are refused
        // with a message, and false lets the unit choose again.
        if(item.escapes) {
            if((Battle.flags & 4) != 0){
                GameUi.showTimedText(Game.mainGraphics, "不能逃跑", -1, 3);
                return false;
            }
            // The caster applies the escape to its own group, which sets the group's finished flag
            // through applyEffect type 2, and one item is removed.
            applyEffect(p, item);
            Game.party.removeItem(item.typeId, 1);

            setAnimation(5);
            setAnimation(0);
            GameUi.repeatFrames(2);
            return true;
        }
        BattleUnit[] targets = selectTargets(p, e, auto, item);
        if (targets == null || targets.length == 0) return false;

        // The item is removed before its effect is applied, once per use however many targets it
        // hits.
        Game.party.removeItem(item.typeId, 1);
        setAnimation(5);
        for (int i = 0; i < targets.length; i++) {
            // Only hp-restoring items start a popup here, so the heal number from changeHp in
            // applyEffect has a fresh slot.
            if (item.hpRestorePercent > 0 || item.hpRestore > 0) {
                targets[i].popupTimers[targets[i].popupIndex] = 15;
                targets[i].initPopup();
            }
            targets[i].applyEffect(p, item);
            // Rewinds both ring indices after each target.
            targets[i].resetPopups();
        }

        waitForAnim(targets);

        // Items that do not end the turn return false, so runBattleTurn lets the same unit act
        // again.
        return item.endsTurn;
    }

    public boolean showCannotAct(UnitGroup p) {
        // Casts this to Hero, so a unit of any other class throws ClassCastException here.
        // Returning false keeps the action loop going.
        GameUi.runBattleShop((Hero) this, ItemRepo.itemsFor((short) 1, Game.shopItemsTable[0][1]));
        return false;
    }

    public void paint(Graphics graphics) {
        // Polls input each frame and toggles the battle pause on either of the two checks before
        // drawing.
        GameCanvas.updateInput();
//== 暂停
        if (GameCanvas.isKeyTapped(8) || GameCanvas.isTapped(18)) {
            Battle.togglePause();
        }
        GameCanvas.endFrame();

        int frameHeight = 28;
       GameUi.drawFrameWithCorners(graphics, 0, 0, 176, frameHeight, false, GameUi.panelColors, GameUi.panelFillColor);

         // While a flash is visible, each frame also sleeps 20 ms, which slows effect playback.
         if (flashEffect != null && flashEffect.sprite != null && flashEffect.visible) {
            flashEffect.paint(graphics, 0, 0);
            flashEffect.animate();

            Game.sleep(20L);
        }


        if (sprite.visible && sprite.enabled) {
            sprite.paint(graphics, 0, 0);

            if (this instanceof Monster) {
                int maxHpLength = 20;
                graphics.setColor(0x333333);
                graphics.drawRect(sprite.x - maxHpLength / 2 - 1, sprite.y - height - 5, maxHpLength + 1, 3);
                graphics.setColor(0xff0000);
                // The bar is 20 pixels at full hp and scales linearly. For example, hp 30 with
                // maxHp 120 fills 30 * 20 / 120 = 5 pixels.
                graphics.fillRect(sprite.x - maxHpLength / 2, sprite.y - height - 4, hp * maxHpLength / maxHp, 2);
            }

            if (this instanceof Hero && kind == 0 && alive) {
                cursor.paint(graphics, 0, 0);
                cursor.animate();
            }
        }

        // The highlight sprite is switched on only while showHighlight is set. Each action in
        // runBattleTurn clears the flag, which hides the sprite again.
        if (showHighlight) {
            highlightSprite.visible = true;
            highlightSprite.enabled = true;
            highlightSprite.looping = true;
            highlightSprite.paint(graphics, 0, 0);
            highlightSprite.animate();
        } else {
            highlightSprite.visible = false;
            highlightSprite.enabled = false;
        }

        if (statusSprite.visible) {
            statusSprite.paint(graphics, 0, 0);
            statusSprite.animate();
        }

        // 伤害数字以环形缓冲区保存
        int last = popupIndex;
        // The live slots run from popupStart to popupIndex through the ring. When start is past
        // index, index is shifted by 5; for example, start 3 and index 1 visit 3, 4, 0 and 1.
        if (popupStart > popupIndex) last = popupIndex + 5;
        for (int i = popupStart; i <= last; i++) {
            int at = i % 5;
            if (popupTimers[at] > 0) {
                if (isHit) GameUi.drawNumberRow(graphics, 0, 0, GameUi.encodeDigits("闪"), posX + popupPos[at][0], posY - popupPos[at][1], 2);
                else if (damageNums[at] != 0) GameUi.drawNumberRow(graphics, 0, 0, GameUi.encodeDigits((damageNums[at] > 0 ? '+' : '-') + String.valueOf(Math.abs(damageNums[at]))), posX + popupPos[at][0], posY - popupPos[at][1], 2);

                // Simple physics: drift sideways, lose 3 from vertical speed each frame, then move
                // by it.
                popupPos[at][0] += popupPos[at][2];

                popupPos[at][3] -= 3;
                popupPos[at][1] += popupPos[at][3];
                // On falling below the base line the popup bounces back up with five sixths of its
                // speed, and sideways drift drops to three quarters.
                if (popupPos[at][1] < 0) {
                    popupPos[at][1] = Math.abs(popupPos[at][1]);
                    popupPos[at][3] = Math.abs(popupPos[at][3] * 5 / 6);
                    popupPos[at][2] = popupPos[at][2] * 3 / 4;
                }

                popupTimers[at]--;
            }
        }

        // When the span covers all five slots, the oldest slot is dropped. For example, start 0
        // and index 4 gives last 4, so start becomes 1.
        if (last == popupStart + 5 - 1) {
            popupStart++;
            popupStart %= 5;
        }
        // A stunned unit's sprite stays frozen on its current frame.
        if (stunTurns <= 0) sprite.animate();
    }

    private Sprite2 flashEffect;
    public boolean showHighlight;

    //====
    public abstract void setAnimation(int key);

    /**
     * Replaces any previous flash without unloading it, and plays animation flash_<id> at the
     * sprite's current position.
     */
    public void showFlashEffect(int flashIx) {
        flashEffect = null;
        flashEffect = new Sprite2("flash_" + flashIx, 0, true, 3);
        flashEffect.play(0, false, true, false, false, sprite.x, sprite.y);
    }

    public short buffTurns;
    public short rageTurns;
    public boolean pendingDeath;

    /**
     * Shows one icon in the same priority as the statuses: stun, confuse, slow, rally. A dead unit
     * or one with no status has its icon hidden.
     */
    public void updateStatusIcon() {
        if(!alive) {
            statusSprite.setShown(false);
            return;
        }

        if (stunTurns > 0) {
            statusSprite.play(0, true, false, true, false,
                    posX, statusSprite.y);
        } else if (confuseTurns > 0) {
            statusSprite.play(2, true, false, true,
                    false, posX, statusSprite.y);
        } else if (slowTurns > 0) {
            statusSprite.play(1, true, false, true, false,
                    posX, statusSprite.y);
        } else if (rallyTurns > 0) {
            statusSprite.play(3, true, false, true,
                    false, posX, statusSprite.y);
        } else {
            statusSprite.setShown(false);
        }
    }
    //=======

    public void applySkillEffects(Item skill, UnitGroup stage, UnitGroup foe, BattleUnit target) {
        // Blanks the screen only when the skill asks for it; runSkillTurn clears the blank at the
        // end.
        GameUi.setBlank(skill.blankScreen);

        // Unfocuses every sprite on the caster's side and then focuses the caster, so only it
        // stands out.
        if (skill.highlightAllies) {
            for (int i = 0; i < stage.units.length; i++) {
                stage.units[i].sprite.setFocused(false);
            }
            sprite.setFocused(true);
        }
        // The same for the enemy side, focusing the main target, which can also be moved to its
        // side's standard spot first.
        if (skill.highlightFoes) {
            for (int i = 0; i < foe.units.length; i++) {
                foe.units[i].sprite.setFocused(false);
            }
            if (skill.resetPositions) target.resetSpritePos();
            target.sprite.setFocused(true);
        }

        if (skill.resetPositions) resetSpritePos();
    }


    //移向目标
        public void slideSpriteToTarget(BattleUnit target) {
        if (target != null) {
            int xDestination = target.posX - posX;
            int yDestination = target.posY - posY;

            // Horizontal gap to the target's near edge, signed by direction. For example, posX 40,
            // target posX 140 and both widths 20 give 100 - 10 - 10 = 80.
            int distance = (Math.abs(xDestination) - target.width / 2 - width / 2) * (xDestination > 0 ? 1 : -1);

            // Moves half the gap each frame over three frames, so the sprite sits at 0, then half,
            // then the full distance (0, 40, 80 in the example). Each step is clamped so it never
            // passes the edge.
            int xByLevel = distance >> 1;
            int yByLevel = yDestination >> 1;

            int frame = 0;

            int frameNum = 3;
            while (frame < frameNum) {

                // Positions are measured from posX and posY, not from where the sprite currently
                // is, plus one pixel down.
                sprite.x = posX + GameAudioUtil.clamp(xByLevel * frame, 0, distance);
                sprite.y = posY + GameAudioUtil.clamp(yByLevel * frame, 0, yDestination) + 1;

                GameUi.repeatFrames(1);

                frame++;
            }
        }
    }
        public void slideCursorToTarget(BattleUnit target) {

        if (target != null) {


            // The same three-step slide as slideSpriteToTarget, but measured from homeX and homeY
            // with a 40-pixel offset to the left of the target.
            int gpX = target.posX - homeX - 40;
            int gpY = target.posY - homeY;

            int distance = (Math.abs(gpX) - target.width / 2 - width / 2) * (gpX > 0 ? 1 : -1);

            int xByLevel = distance >> 1;
            int yByLevel = gpY >> 1;

            int frame = 0;

            int frameNum = 3;
            while (frame < frameNum) {

                cursor.x = homeX + GameAudioUtil.clamp(xByLevel * frame, 0, distance);
                cursor.y = homeY + GameAudioUtil.clamp(yByLevel * frame, 0, gpY) + 1;

                GameUi.repeatFrames(1);

                frame++;
            }
        }
    }

    /**
     * 还原位置
     */
        private void resetSpritePos() {
            int x = 44;
            int y = 124;
            // Units left of centre (posX below 88) go to 44,124 and all others to 132,124.
            if (posX < 88) {
                sprite.x = 44;
                sprite.y = 124;

            } else {
                sprite.x = 132;
                sprite.y = 124;

            }

    }

    /**
     * 等待动画结束(最多约30帧)
     */
    private void waitForAnim(BattleUnit[] targets) {
        boolean waiting = true;
        int tries = 0;
        // The post-increment allows 31 frames at most (tries 0 to 30) before giving up.
        while (waiting && tries++<=30) {
            GameUi.repeatFrames(1);
            // Once the caster's animation ends it returns to idle and the wait stops. Targets
            // whose animations have ended are set to idle on every pass.
            if (sprite.finished) {
                setAnimation(0);
                waiting = false;
            }
            for (int i = 0; i < targets.length; i++) {
                if (targets[i].sprite.finished) {
                    targets[i].setAnimation(0);
                }
            }
        }
//=== 再等待5帧
        GameUi.repeatFrames(5);
    }

    /**
     * 普通道具
     */
    public void applyEffect(UnitGroup p, Item skill) {
        // Only types 0 (restore) and 2 (cure or escape) do anything. Restore amounts are a
        // percentage of the maximum plus a flat amount; for example, maxHp 200, 10 percent and +5
        // heals 25.
        switch (skill.type) {
        case 0:
            changeHp(maxHp * skill.hpRestorePercent / 100 + skill.hpRestore);
            changeMp(maxMp * skill.mpRestorePercent / 100 + skill.mpRestore);
            changeRage(maxRage * skill.rageRestorePercent / 100 + skill.rageRestore);
            // Revival runs after the heal, so a dead unit healed to above 0 is marked alive with
            // its statuses and buff cleared.
            if(skill.revives) {
                alive = true;
                buffTurns = -1;
                //===
                confuseTurns = 0;
                stunTurns = 0;
                slowTurns = 0;
                setAnimation(10);

                // When a revive item leaves the turn open, pendingDeath is cleared on every unit
                // in the group.
                if(!skill.endsTurn && p.units != null) {
                    for (int i = 0; i < p.units.length; i++) {
                        p.units[i].pendingDeath = false;
                    }
                }
            }

            break;
        case 2:
            if(skill.curesStun)stunTurns = 0;
            if(skill.curesSlow)slowTurns = 0;
            if(skill.curesConfuse)confuseTurns = 0;
            // Sets the group's finished flag; runItemTurn takes this path for escape items.
            if(skill.escapes)p.finished = true;
            break;
        default:
            break;
        }
    }

    /**
     * Used for type 1 skills. It restores hp and mp but not rage, revives the same way as
     * applyEffect, and then applies any timed buff.
     */
    public void useSkill(Item skill) {
        changeHp(maxHp * skill.hpRestorePercent / 100 + skill.hpRestore);
        changeMp(maxMp * skill.mpRestorePercent / 100 + skill.mpRestore);
        if(skill.revives) {
            alive = true;
            buffTurns = -1;
//===
            confuseTurns = 0;
            stunTurns = 0;
            slowTurns = 0;
            setAnimation(10);
        }

        if(skill.buffTurns > 0) {
            buffTurns = (short)skill.buffTurns;

            // Buff amounts are taken from the working tier, not the cur tier. For example, atk 50
            // with buffPercent 20 gives buffAtk 10.
            buffAtk = atk*skill.buffPercent/100;
            buffDef = def*skill.buffPercent/100;
            buffSpd = spd*skill.speedBuffPercent/100;

            applyStatusEffect(skill);

            // Applies the buff at once and uses one of its turns. For example, buffTurns 3 leaves
            // 2 after this call, with the cur values already raised.
            applyBuffs();
        }
    }

}
