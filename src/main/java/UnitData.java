/**
 * Plain data holder. values starts with three entries; every other field starts at Java's default
 * of zero or false.
 */
public final class UnitData {
    /**
     * The byte fields hold -128 to 127 and the short fields -32768 to 32767; a value outside that
     * range wraps around when narrowed by a cast.
     */
    public short type;
    public byte fromStep;
    public byte toStep;
    public byte step;
    public byte targetKind;
    public short targetId;
    public boolean interactive;
    public byte direction;
    public byte moveMode;
    public byte animation;
    public short repeat;
    public byte flip;
    public byte keepPose;
    public short tile;
    public short dialogId;
    public byte panDirection;
    public byte panSpeed;
    public short panSteps;
    public byte enemyCount;
    /**
     * The only field with an initializer: each new UnitData gets its own three-element array, not
     * a shared one, with all three entries at zero.
     */
    public short[] values = new short[3];
    public short mapId;
    public boolean shake;
    public byte effect;
    public short tileX;
    public short tileY;
    public short imageId;
    public short dataId;
    public byte shopId;
    public byte sign;
    public short subject;
    public int amount;
    public byte emotion;
    public boolean enabled;
    public boolean chained;
    public boolean done;
    public boolean started;
}
