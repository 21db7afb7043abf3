/**
 * Plain stat holder. Every field starts at zero until assigned.
 */
public final class BattleUnit
{
    short attackPower;
    byte level;
    byte rarity;
    public byte slot;
    short health;
    short mana;
    short strength;
    short agility;
    short intellect;
    short constitution;
    short critRate;
    short dodgeRate;
    short experience;
    byte quality;
}
