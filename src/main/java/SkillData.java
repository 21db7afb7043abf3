/**
 * One entry of the skill table (GameData.skills), indexed by skill ID.
 * Skill 0 is the normal attack and is also borrowed by item use in battle. Every field starts at
 * zero until assigned; maxHits and hitInterval must be at least 1.
 */
public final class SkillData {

    /** Base power added in the damage and heal formulas. */
    public short power;

    /** Element 0-5, the column of the type matrix in BattleFormulas. */
    public byte element;

    /** MP spent on each use. */
    public short mpCost;

    /** 0 = aimed at the opposing side (damage), 1 = aimed at the own side (restore). */
    public byte side;

    /** 0 = single target, 1 = all targets. */
    public byte targetMode;

    /** How the caster moves: 0 stays, 1 walks to the target, 2 goes to the screen centre. */
    public byte moveMode;

    /** Formula: 0 base damage, 1 skill damage, 2 heal, 3 ranged damage. */
    public byte formula;

    /** Background effect mode while the hits land; 4 lasts 9 frames, the others 6. */
    public byte backgroundMode;

    /** Number of hits; the total is split evenly over them. */
    public byte maxHits;

    /** Ticks between two hits. */
    public byte hitInterval;

    /** Effect sheet image ID (/sprite/N.png). */
    public short spriteId;

    /** Effect sheet data ID (/sprite/N.bsprite); its animation 0 times the effect. */
    public short sheetId;

    /** Caster's battle animation, indexed by Actor.stance. */
    public byte[] animTable;

    /** Base of the per-level index a hero's skill row keeps in its fourth column. */
    public short levelBase;
}
