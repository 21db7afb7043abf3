import javax.microedition.lcdui.Image;

/**
 * Party member actor. Also holds the camera offsets shared by all actors.
 */
public final class Hero extends Actor {

    // -------------------------------------------------------------------------
    // Static camera state (shared across all Heroes)
    // -------------------------------------------------------------------------

    /** Scroll offset of the map layer, subtracted from a sprite's pixel position for screen coordinates. */
    public static short cameraX;

    /** Scroll offset of the map layer on the vertical axis. */
    public static short cameraY;

    public static short viewWidth;

    public static short viewHeight;

    public static int totalSteps;

    public byte lastDirection = -1;

    /** Must be set for NPCs to detect contact with this hero. */
    public boolean inBattle;

    public short level;

    public short xp;

    public short gold;

    public short keyCount;

    public byte hpBonus;

    public byte mpBonus;

    public byte mpMaxBonus;

    public byte shieldLevel;

    public short mapIndex;

    public short startX;

    public short startY;

    public short spawnCount;

    public Image sprite;

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    /**
     * Creates a Hero (kind = 0), clears the camera, sets speed 4,
     * faces south and stands still.
     */
    public Hero() {
        // Every new Hero resets the shared camera to the map's top-left corner.
        kind = 0;
        cameraX = 0;
        cameraY = 0;
        // Speed 4 is also stored as default; the hero then faces south with the standing
        // animation.
        setSpeed((byte) 4, true);
        setFacing((byte) 2);
        setMode((byte) 0, true);
    }

    // -------------------------------------------------------------------------
    // Maintenance methods
    // -------------------------------------------------------------------------

    /**
     * Adds the stats of up to four GameData.units entries to this hero,
     * clamps the stats and copies attack and defense into their totals.
     * The last entry also sets the weapon type.
     *
     * @param head      index into GameData.units (-1 = none)
     * @param body      index into GameData.units (-1 = none)
     * @param hand      index into GameData.units (-1 = none)
     * @param accessory index into GameData.units (-1 = none)
     */
    public final void applyEquipment(short head, short body, short hand, short accessory) {
        // typeId 0 gives 3, typeId 1 gives 2.
        opponentIndex = (byte) (3 - typeId);
        // Bonuses add to the current stats, so calling this twice stacks them. Unit fields map as
        // health→attack, mana→defense, strength→agility, agility→magic, intellect→luck,
        // constitution→wisdom.
        if (head >= 0) {
            attack += GameData.units[head].health;
            defense += GameData.units[head].mana;
            agility += GameData.units[head].strength;
            magic += GameData.units[head].agility;
            luck += GameData.units[head].intellect;
            wisdom += GameData.units[head].constitution;
            critRate += GameData.units[head].critRate;
            dodgeRate += GameData.units[head].dodgeRate;
        }
        if (body >= 0) {
            attack += GameData.units[body].health;
            defense += GameData.units[body].mana;
            agility += GameData.units[body].strength;
            magic += GameData.units[body].agility;
            luck += GameData.units[body].intellect;
            wisdom += GameData.units[body].constitution;
            critRate += GameData.units[body].critRate;
            dodgeRate += GameData.units[body].dodgeRate;
        }
        if (hand >= 0) {
            attack += GameData.units[hand].health;
            defense += GameData.units[hand].mana;
            agility += GameData.units[hand].strength;
            magic += GameData.units[hand].agility;
            luck += GameData.units[hand].intellect;
            wisdom += GameData.units[hand].constitution;
            critRate += GameData.units[hand].critRate;
            dodgeRate += GameData.units[hand].dodgeRate;
        }
        if (accessory >= 0) {
            attack += GameData.units[accessory].health;
            defense += GameData.units[accessory].mana;
            agility += GameData.units[accessory].strength;
            magic += GameData.units[accessory].agility;
            luck += GameData.units[accessory].intellect;
            wisdom += GameData.units[accessory].constitution;
            critRate += GameData.units[accessory].critRate;
            dodgeRate += GameData.units[accessory].dodgeRate;
            // Only the accessory slot sets weaponType; with accessory -1 it keeps its previous
            // value.
            weaponType = GameData.units[accessory].slot;
        }
        // Clamp before copying so the totals always lie within range.
        clampStats();
        attackTotal = attack;
        defenseTotal = defense;
    }

    /**
     * Places the hero on a tile of the current map, facing the given way and
     * standing, and centres the camera on it within the map bounds.
     *
     * @param destTile flat tile index on the current map
     * @param facing   direction to face after the move
     */
    public final void warpTo(short destTile, byte facing) {
        setFacing(facing);
        setMode((byte) 0, true);
        tileIndex = destTile;
        // % binds before <<, so this is column * 16; tile 130 with mapCols 20 gives posX 160, posY
        // 96.
        posX = (short) (this.tileIndex % GameScreen.mapManager.mapData.mapCols << 4);
        posY = (short) (this.tileIndex / GameScreen.mapManager.mapData.mapCols << 4);
        // Centre the 240-pixel-wide view on the hero, then clamp to 0..pixelWidth - 240; e.g. posX
        // 288 on a 320-pixel map gives 168, clamped to 80.
        cameraX = (short) (posX - 120);
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX + 240 > GameScreen.mapManager.mapData.pixelWidth) {
            cameraX = (short) (GameScreen.mapManager.mapData.pixelWidth - 240);
        }
        // The vertical view size is GameData.screenWidth, the same value moveAndClamp uses for
        // vertical scrolling.
        cameraY = (short) (posY - GameData.screenWidth / 2);
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY + GameData.screenWidth > GameScreen.mapManager.mapData.pixelHeight) {
            cameraY = (short) (GameScreen.mapManager.mapData.pixelHeight - GameData.screenWidth);
        }
    }

    /**
     * Increments ageTicks, counts the effectTable entries whose threshold it
     * reaches (at most six), then adds this type's stat gains and
     * recalculates the stats.
     */
    public final void tick() {
        // ageTicks is a byte, so after 127 it wraps to -128. An entry is counted only on the tick
        // equal to its threshold, and the count stops at 6.
        ageTicks++;
        for (int i = 0; i < this.effectTable.length; i++) {
            if (this.ageTicks == this.effectTable[i][1] && triggeredEffects < 6) {
                triggeredEffects++;
            }
        }
        // statTable columns 0–7 follow the same stat order as clampStats.
        attack += GameData.statTable[typeId][0];
        defense += GameData.statTable[typeId][1];
        agility += GameData.statTable[typeId][2];
        magic += GameData.statTable[typeId][3];
        luck += GameData.statTable[typeId][4];
        wisdom += GameData.statTable[typeId][5];
        critRate += GameData.statTable[typeId][6];
        dodgeRate += GameData.statTable[typeId][7];
        clampStats();
        attackTotal = attack;
        defenseTotal = defense;
    }

    /**
     * Fully heals the hero: attackTotal (HP) to attack and defenseTotal (MP) to defense.
     */
    public final void restore() {
        attackTotal = attack;
        defenseTotal = defense;
    }

    /**
     * Clamps all stats to their allowed ranges after bonuses have been applied.
     */
    public final void clampStats() {
        // attack is an int and needs no cast; the rest are shorts. Rates stay in 0–100, other
        // stats in 0–9999.
        this.attack = Math.max(0, Math.min(this.attack, 9999));
        this.defense = (short) Math.max(0, Math.min(this.defense, 9999));
        this.agility = (short) Math.max(0, Math.min(this.agility, 9999));
        this.magic = (short) Math.max(0, Math.min(this.magic, 9999));
        this.luck = (short) Math.max(0, Math.min(this.luck, 9999));
        this.wisdom = (short) Math.max(0, Math.min(this.wisdom, 9999));
        this.critRate = (short) Math.max(0, Math.min(this.critRate, 100));
        this.dodgeRate = (short) Math.max(0, Math.min(this.dodgeRate, 100));
    }
}
