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

    public byte npcTrigger = -1;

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
     * Adds the stats of up to four GameData.items entries to this hero,
     * clamps the stats and sets hp and mp to their maxima.
     * The accessory also sets the element.
     *
     * @param weaponId    index into GameData.items (-1 = none)
     * @param armorId     index into GameData.items (-1 = none)
     * @param helmetId    index into GameData.items (-1 = none)
     * @param accessoryId index into GameData.items (-1 = none)
     */
    public final void applyEquipment(short weaponId, short armorId, short helmetId, short accessoryId) {
        // typeId 0 gives 3, typeId 1 gives 2.
        turnTieBreak = (byte) (3 - typeId);
        // Bonuses add to the current stats, so calling this twice stacks them. Unit fields map as
        // health→maxHp, mana→maxMp, and the others to the stats of the same name.
        if (weaponId >= 0) {
            maxHp += GameData.items[weaponId].health;
            maxMp += GameData.items[weaponId].mana;
            attack += GameData.items[weaponId].attack;
            defense += GameData.items[weaponId].defense;
            skillAttack += GameData.items[weaponId].skillAttack;
            skillDefense += GameData.items[weaponId].skillDefense;
            agility += GameData.items[weaponId].agility;
            critRate += GameData.items[weaponId].critRate;
        }
        if (armorId >= 0) {
            maxHp += GameData.items[armorId].health;
            maxMp += GameData.items[armorId].mana;
            attack += GameData.items[armorId].attack;
            defense += GameData.items[armorId].defense;
            skillAttack += GameData.items[armorId].skillAttack;
            skillDefense += GameData.items[armorId].skillDefense;
            agility += GameData.items[armorId].agility;
            critRate += GameData.items[armorId].critRate;
        }
        if (helmetId >= 0) {
            maxHp += GameData.items[helmetId].health;
            maxMp += GameData.items[helmetId].mana;
            attack += GameData.items[helmetId].attack;
            defense += GameData.items[helmetId].defense;
            skillAttack += GameData.items[helmetId].skillAttack;
            skillDefense += GameData.items[helmetId].skillDefense;
            agility += GameData.items[helmetId].agility;
            critRate += GameData.items[helmetId].critRate;
        }
        if (accessoryId >= 0) {
            maxHp += GameData.items[accessoryId].health;
            maxMp += GameData.items[accessoryId].mana;
            attack += GameData.items[accessoryId].attack;
            defense += GameData.items[accessoryId].defense;
            skillAttack += GameData.items[accessoryId].skillAttack;
            skillDefense += GameData.items[accessoryId].skillDefense;
            agility += GameData.items[accessoryId].agility;
            critRate += GameData.items[accessoryId].critRate;
            // Only the accessory sets the element; with accessoryId -1 it keeps its previous
            // value.
            element = GameData.items[accessoryId].slot;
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
        // The vertical view size is GameData.screenHeight, the same value moveAndClamp uses for
        // vertical scrolling.
        cameraY = (short) (posY - GameData.screenHeight / 2);
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY + GameData.screenHeight > GameScreen.mapManager.mapData.pixelHeight) {
            cameraY = (short) (GameScreen.mapManager.mapData.pixelHeight - GameData.screenHeight);
        }
    }

    /**
     * Increments the level, counts the skills whose learning level it
     * reaches (at most six), then adds this type's stat gains and
     * recalculates the stats.
     */
    public final void levelUp() {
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
