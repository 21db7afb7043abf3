/**
 * Plain data holder. slots starts with three entries; every other field starts at Java's default
 * of zero or false.
 */
public final class UnitData {
    public short power;
    public byte speed;
    public byte team;
    public byte stance;
    public byte level;
    public short bonus;
    public boolean visible;
    public byte moveType;
    public byte kind;
    public byte defense;
    public short range;
    public byte mana;
    public byte row;
    public short maxHp;
    public short sight;
    public byte col;
    public byte facing;
    public short minX;
    public byte exp;
    public short[] slots = new short[3];
    public short minY;
    public boolean alive;
    public byte rage;
    public short maxX;
    public short maxY;
    public short timer;
    public short cooldown;
    public byte ammo;
    public byte stars;
    public short shieldHp;
    public int score;
    public byte target;
    public boolean ready;
    public boolean fled;
    public boolean locked;
    public boolean selected;
}
