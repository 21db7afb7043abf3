/**
 * One entry of the item table (GameData.items), indexed by item ID: its kind, price and stat
 * bonuses. Every field starts at zero until assigned.
 */
public final class BattleUnit
{
    short id;
    byte kind;
    byte rarity;
    public byte slot;
    short health;
    short mana;
    short attack;
    short defense;
    short skillAttack;
    short skillDefense;
    short agility;
    short critRate;
    short price;
    byte count;
}
