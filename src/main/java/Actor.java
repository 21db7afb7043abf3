/**
 * Base class for all game-world entities (heroes, NPCs, and monsters).
 * Holds common position, speed and facing state, animation state,
 * stats, and drawing helpers.
 */
public abstract class Actor {

    // -------------------------------------------------------------------------
    // Static global state
    // -------------------------------------------------------------------------

    public static byte storyStep;

    // -------------------------------------------------------------------------
    // Identity
    // -------------------------------------------------------------------------

    /**
     * Object kind: 0 = Hero, 1 = Npc, 2 = Trigger.
     */
    public byte kind;

    /** Type identifier; indexes per-type tables. */
    public short typeId;

    /** Current mode (0 = standing, 1 = walking). */
    public byte mode;

    // -------------------------------------------------------------------------
    // World position
    // -------------------------------------------------------------------------

    /** Pixel X position on the map. */
    public short posX;

    /** Pixel Y position on the map. */
    public short posY;

    /**
     * Step counter used while walking in game screen state 1; after each full
     * tile it resets and decrements the current event's repeat count.
     */
    private byte animCounter;

    // -------------------------------------------------------------------------
    // Stats
    // -------------------------------------------------------------------------

    /** Current hit points; set to maxHp after the stats are recalculated. */
    public int hp;

    /** Current magic points; set to maxMp after the stats are recalculated. */
    public short mp;

    public int maxHp;

    public short maxMp;

    public byte element;

    public byte level;

    public int experience;

    public int nextLevelExp;

    public short attack;

    public short defense;

    public short skillAttack;

    public short skillDefense;

    /** Clamped to 0–100. */
    public short agility;

    /** Clamped to 0–100. */
    public short critRate;

    public short nameId;

    public short headId;

    /** Frame width passed to SpriteSheet.drawFrame. */
    public short mapImageId;

    /** Frame height passed to SpriteSheet.drawFrame. */
    public short mapSheetId;

    public short battleImageId;

    public short battleSheetId;

    public short attackSkill;

    // -------------------------------------------------------------------------
    // Effect tracking
    // -------------------------------------------------------------------------

    /**
     * Skill table; [n][1] is the level at which skill n is learned.
     */
    public short[][] skills;

    /** Number of skills learned so far (at most 6). */
    public byte skillCount;

    /** Breaks ties in the turn order (lower acts first); set to 3 - typeId by Hero.applyEquipment. */
    public byte turnTieBreak;

    public byte ticks;

    // -------------------------------------------------------------------------
    // Targets
    // -------------------------------------------------------------------------

    /** Set by setTarget. */
    public short targetX;

    /** Set by setTarget. */
    public short targetY;

    public short homeX;

    public short homeY;

    public short moveStepX;

    public short moveStepY;

    /** Battle slot 0..2 within its side. */
    public byte slotIndex;

    // -------------------------------------------------------------------------
    // Flags
    // -------------------------------------------------------------------------

    public boolean visible = true;

    public boolean solid = true;

    public boolean fixed;

    public byte priority;

    public boolean onMap;

    /** Animation last drawn by Npc.updateSprite (-1 = none yet). */
    public short lastAnim = -1;

    // -------------------------------------------------------------------------
    // Animation state
    // -------------------------------------------------------------------------

    /** Current animation sequence index. */
    public byte animId;

    /** Animation variant: 0 = normal, 1 = mirrored. */
    public byte animVariant;

    /** Decremented while positive each time the main animation returns to frame 0. */
    public short loopsLeft = -1;

    public byte stance;

    /** Copied from a script event; non-zero holds the event's animation when the event ends. */
    public byte keepPose;

    /** Cursor used by SpriteSheet.drawFrame to track animation playback state. */
    public int animCursor;

    // -------------------------------------------------------------------------
    // Tile-space position
    // -------------------------------------------------------------------------

    /** Flat tile index: (posY / 16) * mapCols + (posX / 16). */
    public short tileIndex;

    // -------------------------------------------------------------------------
    // Movement
    // -------------------------------------------------------------------------

    /** Current facing direction: 0 = north, 1 = east, 2 = south, 3 = west. */
    public byte facing;

    /** Movement speed in pixels per tick. */
    public byte speed;

    /** Default speed, restored after a temporary speed change. */
    public byte defaultSpeed;

    /** Pixel X displacement applied each tick (negative or positive). */
    public byte stepX;

    /** Pixel Y displacement applied each tick. */
    public byte stepY;

    // -------------------------------------------------------------------------
    // Overlay animation
    // -------------------------------------------------------------------------

    /** Animation sequence index drawn by drawEmotion (-1 = none). */
    public byte emotion = -1;

    /** Playback cursor of the animation drawn by drawEmotion. */
    public int emotionCursor;

    /** Decremented while positive each time the drawEmotion animation returns to frame 0. */
    public short emotionLoops = -1;

    // -------------------------------------------------------------------------
    // Movement helpers
    // -------------------------------------------------------------------------

    /**
     * Sets the movement speed and optionally stores it as the default speed.
     *
     * @param speed        new speed in pixels per tick
     * @param setAsDefault if true, also updates <code>defaultSpeed</code>
     */
    public final void setSpeed(byte speed, boolean setAsDefault) {
        // Only speed changes: stepX/stepY keep the old speed until setFacing is called again.
        this.speed = speed;
        if (setAsDefault) {
            this.defaultSpeed = this.speed;
        }
    }

    /**
     * Sets the facing direction and derives stepX/stepY from the new direction.
     *
     * @param facing one of 0 / 1 / 2 / 3 (north, east, south, west)
     */
    public final void setFacing(byte facing) {
        this.facing = facing;
        // Direction table times speed gives the per-tick step; facing must be 0–3 to index
        // dirX/dirY.
        this.stepX = (byte) (GameData.dirX[this.facing] * this.speed);
        this.stepY = (byte) (GameData.dirY[this.facing] * this.speed);
    }

    /**
     * Applies the current stepX/stepY to posX/posY, scrolls the camera for
     * the player party (typeId 0 of kind 0), clamps to map bounds, and
     * updates the tile index.
     */
    public final void moveAndClamp() {
        // Only the party leader scrolls the camera; other actors just move.
        if (this.kind == 0 && this.typeId == 0) {
            // Camera limits: the view is 240 pixels wide and GameData.screenHeight pixels tall.
            int maxCameraX = GameScreen.mapManager.mapData.pixelWidth - 240;
            int maxCameraY = GameScreen.mapManager.mapData.pixelHeight - GameData.screenHeight;
            switch (facing) {
                case 0: {
                    // North: scroll up only while the leader is in the upper half of the view and
                    // the camera is not at the top; the test uses the position before this step.
                    if (posY - Hero.cameraY <= GameData.screenHeight / 2 && Hero.cameraY > 0) {
                        Hero.cameraY += stepY;
                        if (Hero.cameraY < 0) {
                            Hero.cameraY = 0;
                        }
                    }
                    break;
                }
                case 1: {
                    // East: scroll when the leader is at or right of screen x 120 and the camera
                    // still has room.
                    if (posX - Hero.cameraX >= 120 && Hero.cameraX < maxCameraX) {
                        Hero.cameraX += stepX;
                        if (Hero.cameraX > maxCameraX) {
                            Hero.cameraX = (short)maxCameraX;
                        }
                    }
                    break;
                }
                case 2: {
                    if (posY - Hero.cameraY >= GameData.screenHeight / 2 && Hero.cameraY < maxCameraY) {
                        Hero.cameraY += stepY;
                        if (Hero.cameraY > maxCameraY) {
                            Hero.cameraY = (short)maxCameraY;
                        }
                    }
                    break;
                }
                case 3: {
                    if (posX - Hero.cameraX <= 120 && Hero.cameraX > 0) {
                        Hero.cameraX += stepX;
                        if (Hero.cameraX < 0) {
                            Hero.cameraX = 0;
                        }
                    }
                    break;
                }
            }
        }
        // Move, then clamp so the 16-pixel sprite stays on the map: posX within 0..pixelWidth -
        // 16.
        this.posX += this.stepX;
        this.posY += this.stepY;
        int maxX = GameScreen.mapManager.mapData.pixelWidth - 16;
        int maxY = GameScreen.mapManager.mapData.pixelHeight - 16;
        this.posX = (short) (this.posX < 0 ? 0 : (this.posX > maxX ? maxX : this.posX));
        this.posY = (short) (this.posY < 0 ? 0 : (this.posY > maxY ? maxY : this.posY));
        // Tile from the top-left pixel; posX 37, posY 50 with mapCols 20 gives 2 + 3 * 20 = 62.
        this.tileIndex = (short) (this.posX / 16 + this.posY / 16 * GameScreen.mapManager.mapData.mapCols);
    }

    /**
     * Moves one step while walking; in game screen state 1 it also
     * decrements the current event's repeat count once per tile walked.
     */
    public final void updateAction() {
        if (this.mode == 1) {
            moveAndClamp();
            if (BaseScreen.app.gameScreen.state == 1) {
                animCounter++;
                // One tile takes 16 / speed ticks: 4 at speed 4, 8 at speed 2. Speed must be
                // nonzero; above 16 this fires every tick.
                if (animCounter >= 16 / speed) {
                    animCounter = 0;
                    // The event decremented is the last one of the current batch.
                    BaseScreen.app.gameScreen.events[GameScreen.eventIndex + GameScreen.eventBatchSize - 1].repeat--;
                }
            }
        }
    }

    /**
     * Sets the mode and optionally re-derives the animation from the
     * current facing.
     *
     * @param mode             new mode
     * @param refreshAnimation if true, calls chooseAnimation with sentinel (-1, -1)
     */
    public final void setMode(byte mode, boolean refreshAnimation) {
        this.mode = mode;
        if (refreshAnimation) {
            chooseAnimation((byte) -1, (byte) -1);
        }
    }

    /**
     * Picks the animation sequence and variant. Unless both arguments are
     * given, they are derived from the mode (walking or standing) and the
     * facing; east and west share a sequence, west using variant 1.
     *
     * @param anim    explicit animation index, or -1 to auto-select
     * @param variant explicit variant, or -1 to auto-select
     */
    public final void chooseAnimation(byte anim, byte variant) {
        // Both values must be given; if either is -1, both are derived from mode and facing.
        // Facing outside 0–3 leaves the animation unchanged.
        if (anim != -1 && variant != -1) {
            this.animId = anim;
            this.animVariant = variant;
        } else if (this.mode == 1) {
            switch(this.facing) {
                case 0: {
                    this.animId = 4;
                    this.animVariant = 0;
                    break;
                }
                case 1: {
                    this.animId = 3;
                    this.animVariant = 0;
                    break;
                }
                case 2: {
                    this.animId = 5;
                    this.animVariant = 0;
                    break;
                }
                case 3: {
                    this.animId = 3;
                    this.animVariant = 1;
                    break;
                }
            }
        } else {
            switch(this.facing) {
                case 0: {
                    this.animId = 1;
                    this.animVariant = 0;
                    break;
                }
                case 1: {
                    this.animId = 0;
                    this.animVariant = 0;
                    break;
                }
                case 2: {
                    this.animId = 2;
                    this.animVariant = 0;
                    break;
                }
                case 3: {
                    this.animId = 0;
                    this.animVariant = 1;
                    break;
                }
            }
        }
    }

    /**
     * Tests whether the current pixel position + pending step hits a blocking tile.
     * Checks a 3×3 neighbourhood around the actor's current tile.
     *
     * @return true if any blocked tile overlaps the actor's predicted position
     */
    public final boolean isBlockedAhead() {
        // Probe point: the actor's centre after the pending step.
        int[] probe = new int[]{this.posX + 8 + this.stepX, this.posY + 8 + this.stepY};
        int dy;
        for (dy = -1; dy < 2; dy++) {
            int dx;
            for (dx = -1; dx < 2; dx++) {
                // Neighbours in the flat index; at a map edge the index wraps to the other side of
                // the row, but the distance test below rejects such tiles because their centres
                // are far away.
                int neighbor = this.tileIndex + dy * GameScreen.mapManager.mapData.mapCols + dx;
                // Indices off either end of the map are skipped, so they never block.
                if (neighbor >= 0 && neighbor < GameScreen.mapManager.mapData.walkable.length && !GameScreen.mapManager.mapData.walkable[tileIndex + dy * GameScreen.mapManager.mapData.mapCols + dx]) {
                    neighbor = this.tileIndex + dy * GameScreen.mapManager.mapData.mapCols + dx;
                    int[] center = new int[]{(neighbor % GameScreen.mapManager.mapData.mapCols << 4) + 8, (neighbor / GameScreen.mapManager.mapData.mapCols << 4) + 8};
                    // Blocked when the probe lies within 16 pixels of a blocked tile's centre on
                    // both axes; e.g. probe (44, 40) against centre (56, 40) blocks.
                    if (Math.abs(probe[0] - center[0]) < 16 && Math.abs(probe[1] - center[1]) < 16) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true if the actor's predicted position overlaps <code>other</code>
     * within a 16-pixel radius.
     */
    public final boolean overlaps(Actor other) {
        // Compares this actor's position after its pending step with the other's current position,
        // so a.overlaps(b) and b.overlaps(a) can differ.
        if (Math.abs(other.posX + 8 - (this.posX + 8 + this.stepX)) < 16 && Math.abs(other.posY + 8 - (this.posY + 8 + this.stepY)) < 16) {
            return true;
        }
        return false;
    }

    /**
     * Sets targetX and targetY.
     */
    public final void setTarget(short x, short y) {
        this.targetX = x;
        this.targetY = y;
    }

    /**
     * Sets the animation ID and resets the sprite cursor to start from frame 0.
     *
     * @param anim animation sequence index
     */
    public final void setAnim(byte anim) {
        this.animId = anim;
        this.animCursor = 0;
    }

    /**
     * Draws one frame of the given animation sequence and decrements the emotion
     * loop count once the cursor wraps back to 0.
     *
     * @param anim  animation sequence index; negative values are ignored
     */
    public final void drawEmotion(byte anim) {
        if (anim < 0) {
            return;
        }
        // Drawn at the sprite centre; the result is the playback cursor for the next call.
        this.emotionCursor = SpriteSheet.instance.drawFrame(this.posX - Hero.cameraX + 8, this.posY - Hero.cameraY + 8, 399, 399, anim, this.emotionCursor, false);
        // emotionLoops starts at -1, so it only counts down after being set positive; one step per
        // completed loop.
        if (this.emotionLoops > 0 && this.emotionCursor == 0) {
            this.emotionLoops--;
        }
    }
}
