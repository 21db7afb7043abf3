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

    public static short panX;

    public static short panY;

    public static int gold;

    public byte lastDirection = -1;

    /** Must be set for NPCs to detect contact with this hero. */
    public boolean inBattle;

    public short weapon;

    public short armor;

    public short helmet;

    public short accessory;

    public byte hpBonus;

    public byte mpBonus;

    public byte mpMaxBonus;

    public byte shieldLevel;

    public short defaultWeapon;

    public short defaultArmor;

    public short defaultHelmet;

    public short defaultAccessory;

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
     * clamps the stats and sets hp and mp to their maxima.
     * The accessory also sets the element.
     *
     * @param weaponId    index into GameData.units (-1 = none)
     * @param armorId     index into GameData.units (-1 = none)
     * @param helmetId    index into GameData.units (-1 = none)
     * @param accessoryId index into GameData.units (-1 = none)
     */
    public final void applyEquipment(short weaponId, short armorId, short helmetId, short accessoryId) {
        // typeId 0 gives 3, typeId 1 gives 2.
        opponentIndex = (byte) (3 - typeId);
        // Bonuses add to the current stats, so calling this twice stacks them. Unit fields map as
        // health→maxHp, mana→maxMp, and the others to the stats of the same name.
        if (weaponId >= 0) {
            maxHp += GameData.units[weaponId].health;
            maxMp += GameData.units[weaponId].mana;
            attack += GameData.units[weaponId].strength;
            defense += GameData.units[weaponId].agility;
            skillAttack += GameData.units[weaponId].intellect;
            skillDefense += GameData.units[weaponId].constitution;
            agility += GameData.units[weaponId].critRate;
            critRate += GameData.units[weaponId].dodgeRate;
        }
        if (armorId >= 0) {
            maxHp += GameData.units[armorId].health;
            maxMp += GameData.units[armorId].mana;
            attack += GameData.units[armorId].strength;
            defense += GameData.units[armorId].agility;
            skillAttack += GameData.units[armorId].intellect;
            skillDefense += GameData.units[armorId].constitution;
            agility += GameData.units[armorId].critRate;
            critRate += GameData.units[armorId].dodgeRate;
        }
        if (helmetId >= 0) {
            maxHp += GameData.units[helmetId].health;
            maxMp += GameData.units[helmetId].mana;
            attack += GameData.units[helmetId].strength;
            defense += GameData.units[helmetId].agility;
            skillAttack += GameData.units[helmetId].intellect;
            skillDefense += GameData.units[helmetId].constitution;
            agility += GameData.units[helmetId].critRate;
            critRate += GameData.units[helmetId].dodgeRate;
        }
        if (accessoryId >= 0) {
            maxHp += GameData.units[accessoryId].health;
            maxMp += GameData.units[accessoryId].mana;
            attack += GameData.units[accessoryId].strength;
            defense += GameData.units[accessoryId].agility;
            skillAttack += GameData.units[accessoryId].intellect;
            skillDefense += GameData.units[accessoryId].constitution;
            agility += GameData.units[accessoryId].critRate;
            critRate += GameData.units[accessoryId].dodgeRate;
            // Only the accessory sets the element; with accessoryId -1 it keeps its previous
            // value.
            element = GameData.units[accessoryId].slot;
        }
        // Clamp before copying so the totals always lie within range.
        clampStats();
        hp = maxHp;
        mp = maxMp;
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
     * Increments the level, counts the skills whose learning level it
     * reaches (at most six), then adds this type's stat gains and
     * recalculates the stats.
     */
    public final void tick() {
        // level is a byte, so after 127 it wraps to -128. An entry is counted only on the tick
        // equal to its threshold, and the count stops at 6.
        level++;
        for (int i = 0; i < this.skills.length; i++) {
            if (this.level == this.skills[i][1] && skillCount < 6) {
                skillCount++;
            }
        }
        // statTable columns 0–7 follow the same stat order as clampStats.
        maxHp += GameData.statTable[typeId][0];
        maxMp += GameData.statTable[typeId][1];
        attack += GameData.statTable[typeId][2];
        defense += GameData.statTable[typeId][3];
        skillAttack += GameData.statTable[typeId][4];
        skillDefense += GameData.statTable[typeId][5];
        agility += GameData.statTable[typeId][6];
        critRate += GameData.statTable[typeId][7];
        clampStats();
        hp = maxHp;
        mp = maxMp;
    }

    /**
     * Fully heals the hero: hp to maxHp and mp to maxMp.
     */
    public final void restore() {
        hp = maxHp;
        mp = maxMp;
    }

    /**
     * Clamps all stats to their allowed ranges after bonuses have been applied.
     */
    public final void clampStats() {
        // maxHp is an int and needs no cast; the rest are shorts. Rates stay in 0–100, other
        // stats in 0–9999.
        this.maxHp = Math.max(0, Math.min(this.maxHp, 9999));
        this.maxMp = (short) Math.max(0, Math.min(this.maxMp, 9999));
        this.attack = (short) Math.max(0, Math.min(this.attack, 9999));
        this.defense = (short) Math.max(0, Math.min(this.defense, 9999));
        this.skillAttack = (short) Math.max(0, Math.min(this.skillAttack, 9999));
        this.skillDefense = (short) Math.max(0, Math.min(this.skillDefense, 9999));
        this.agility = (short) Math.max(0, Math.min(this.agility, 100));
        this.critRate = (short) Math.max(0, Math.min(this.critRate, 100));
    }
}
