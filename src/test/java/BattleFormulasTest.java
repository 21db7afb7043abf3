/*
 * Checks the BattleFormulas results against ranges, since every roll varies. Each test sets only
 * the Hero, Trigger and SkillData fields a formula reads, samples the random cases 50 times, and
 * pushes one input far enough that the result should stop at its floor or cap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The combat formulas, checked against their bounds (every roll comes from randomRange).
 */
public class BattleFormulasTest {

    static void between(int low, int high, int value) {
        // The failure message carries the value and the band, so a bad roll can be read straight
        // from the report.
        assertTrue(value + " not in " + low + ".." + high, value >= low && value <= high);
    }

    @Test
    public void baseDamageScalesWithCritAndNeverFallsBelowOne() {
        Hero src = new Hero();
        Trigger tgt = new Trigger();
        src.attack = 30;
        tgt.defense = 10;
        for (int i = 0; i < 50; i++) {
            // With attack 30 and defense 10 the expected band is 18..22, and the critical band
            // 27..33 is those bounds times 1.5.
            between(18, 22, BattleFormulas.baseDamage(src, tgt, false));
            between(27, 33, BattleFormulas.baseDamage(src, tgt, true));
        }
        tgt.defense = 50;
        // Defense far above attack must still deal 1, never zero or less.
        assertEquals(1, BattleFormulas.baseDamage(src, tgt, false));
    }

    @Test
    public void skillDamageFollowsTheElementMatrix() {
        Hero src = new Hero();
        Trigger tgt = new Trigger();
        SkillData skill = new SkillData();
        skill.power = 20;
        tgt.element = 1;
        for (int i = 0; i < 50; i++) {
            skill.element = 4;
            // Against target element 1, element 4 should give 1.5 times the neutral band of
            // element 0 (27..33 against 18..22), and element 2 about half of it.
            between(27, 33, BattleFormulas.skillDamage(src, tgt, skill, false, 1));
            skill.element = 2;
            between(10, 13, BattleFormulas.skillDamage(src, tgt, skill, false, 1));
            skill.element = 0;
            between(18, 22, BattleFormulas.skillDamage(src, tgt, skill, false, 1));
        }
        skill.power = 0;
        tgt.skillDefense = 10;
        assertEquals(1, BattleFormulas.skillDamage(src, tgt, skill, false, 1));
    }

    @Test
    public void healAddsScaledSpellAttackToPower() {
        Hero src = new Hero();
        SkillData skill = new SkillData();
        skill.power = 30;
        src.skillAttack = 10;
        for (int i = 0; i < 50; i++) {
            between(120, 140, BattleFormulas.healAmount(src, skill, 1));
        }
    }

    @Test
    public void totalPowerClampsEachEnemyAndIsAtLeastOne() {
        Hero target = new Hero();
        target.level = 20;
        Trigger enemy = new Trigger();
        enemy.exp = 100;
        enemy.level = 22;
        // Exp stays 100 while the enemy level moves: 22 against target level 20 gives 130, level 1
        // stops at 10, level 60 at 150, and exp 0 is raised to 1.
        assertEquals(130, BattleFormulas.totalPower(new Actor[] {enemy}, target));
        enemy.level = 1;
        assertEquals(10, BattleFormulas.totalPower(new Actor[] {enemy}, target));
        enemy.level = 60;
        assertEquals(150, BattleFormulas.totalPower(new Actor[] {enemy}, target));
        enemy.exp = 0;
        assertEquals(1, BattleFormulas.totalPower(new Actor[] {enemy}, target));
    }

    @Test
    public void levelUpGainSpendsExperienceLevelByLevel() {
        Hero hero = new Hero();
        hero.level = 1;
        // 50 and 140 are the expected costs of levels 2 and 3, and the extra 5 must remain after
        // both are paid.
        hero.experience = 50 + 140 + 5;
        assertEquals(2, BattleFormulas.levelUpGain(hero));
        assertEquals(5, hero.experience);
        assertEquals(100 + 3 * 20, hero.nextLevelExp);
        // The second call has 5 against the 160 now needed, so it gains nothing.
        assertEquals(0, BattleFormulas.levelUpGain(hero));
    }
}
