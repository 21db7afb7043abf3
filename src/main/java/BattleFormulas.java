/**
 * Integer combat formulas; randomRange supplies every roll.
 */
public final class BattleFormulas {
    /**
     * Rows are the target's element and columns the skill element, in tenths: 10 is neutral, 15
     * is 1.5 times, 6 is 0.6 times.
     */
    private static byte[][] TYPE_MATRIX = {
        { 10, 10, 10, 10, 10, 10 },
        { 10, 10,  6, 10, 15, 10 },
        { 10, 15, 10, 10, 10,  6 },
        { 10, 10, 10, 10,  6, 15 },
        { 10,  6, 10, 15, 10, 10 },
        { 10, 10, 15,  6, 10, 10 }
    };
    
    public static boolean rollChance(Actor target) {
        int roll = MainCanvas.randomRange(0, 99);
        if (roll < target.critRate) {
            return true;
        }
        return false;
    }
    
    public static boolean rollEvade(Actor attacker, Actor defender) {
        // The attacker's share of the combined agility, scaled to 120, plus 35. With equal values
        // only rolls above 95 return true.
        int share = attacker.agility * 120 / (attacker.agility + defender.agility);
        int rollSum = share + 35;
        int roll = MainCanvas.randomRange(0, 99);
        if (roll > rollSum) {
            return true;
        }
        return false;
    }

    public static int baseDamage(Actor src, Actor tgt, boolean crit) {
        int attackDiff = src.attack - tgt.defense;
        int critMul = crit ? 3 : 2;
        byte base = 90;
        int variance = MainCanvas.randomRange(0, 20);
        // The multiplier over 200 gives about 0.9–1.1 times the difference, or 1.35–1.65 times on
        // a crit. A difference of 20 with variance 10 gives 20. The result is never below 1.
        int dmg = Math.max(1, (attackDiff * critMul * (base + variance) / 200));
        return dmg;
    }

    public static int skillDamage(Actor src, Actor tgt, SkillData scr, boolean crit, int bonusLevel) {
        int baseDmg = scr.power + src.skillAttack - tgt.skillDefense;
        byte elemMul = TYPE_MATRIX[tgt.element][scr.element];
        int critMul = crit ? 3 : 2;
        byte base = 90;
        int variance = MainCanvas.randomRange(0, 20);
        int levelFactor = bonusLevel + 3;
        // Dividing by 2000 removes both the tenths from TYPE_MATRIX and the 200 scale. The level
        // factor is applied after that truncation, and bonusLevel 1 leaves the value unchanged.
        int dmg = Math.max(1, baseDmg * elemMul * critMul * (base + variance) / 2000 * levelFactor / 4);
        return dmg;
    }

    public static int rangedDamage(Actor src, Actor tgt, SkillData scr, boolean crit, int bonusLevel) {
        int baseDmg = scr.power + src.attack - tgt.defense;
        byte elemMul = TYPE_MATRIX[tgt.element][scr.element];
        int critMul = crit ? 3 : 2;
        byte base = 90;
        int variance = MainCanvas.randomRange(0, 20);
        int levelFactor = bonusLevel + 3;
        int dmg = Math.max(1, baseDmg * elemMul * critMul * (base + variance) / 2000 * levelFactor / 4);
        return dmg;
    }

    public static int healAmount(Actor src, SkillData scr, int bonusLevel) {
        byte base = 90;
        int variance = MainCanvas.randomRange(0, 20);
        // Unlike the damage formulas, healing has no floor of 1.
        int scaled = 10 * src.skillAttack * (base + variance) / 100;
        int levelFactor = bonusLevel + 3;
        int dmg = scr.power + scaled * levelFactor / 4;
        return dmg;
    }

    public static int totalPower(Actor[] actors, Actor target) {
        int total = 0;
        for (int i = 0; i < actors.length; i++) {
            int scaled = ((Trigger) actors[i]).exp * (100 + 15 * (actors[i].level - target.level)) / 100;
            // Each enemy's exp (base experience) moves 15% per level of difference, clamped between
            // one tenth and 1.5 times exp. exp 100 at two levels above the target gives 130.
            // The total is at least 1.
            total += Math.max(((Trigger) actors[i]).exp / 10, Math.min(((Trigger) actors[i]).exp * 150 / 100, scaled));
        }
        int result = Math.max(total, 1);
        return result;
    }

    public static int levelUpGain(Actor actor) {
        // Spends experience level by level and leaves nextLevelExp at the next requirement. level
        // itself is not changed; the number of levels gained is returned.
        int level = actor.level;
        while (true) {
            int needed;
            if (level == 1) {
                needed = 50;
                actor.nextLevelExp = 50;
            } else {
                needed = (actor.typeId == 0 ? 100 : 110) + level * 20;
                actor.nextLevelExp = needed;
            }
            if (actor.experience < needed) {
                break;
            }
            level++;
            actor.experience -= needed;
        }
        return level - actor.level;
    }

    public static boolean rollFirstStrike(Actor[] allies, Actor[] foes) {
        int roll = MainCanvas.randomRange(1, 100);
        int allyLevel = 0;
        int foeLevel = 0;
        for (int i = 0; i < allies.length; i++) {
            if (allies[i].visible) {
                allyLevel = Math.max(allyLevel, allies[i].level);
            }
        }
        for (int i = 0; i < foes.length; i++) {
            if (foes[i].visible) {
                foeLevel = Math.max(foeLevel, foes[i].level);
            }
        }
        // A 20% chance plus 2% per level by which the highest visible ally exceeds the highest
        // visible foe.
        if (roll <= 2 * (allyLevel - foeLevel) + 20) {
            return true;
        }
        return false;
    }
}
