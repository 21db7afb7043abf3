/**
 * Non-player character actor.
 * It idles or wanders inside a box around its spawn tile; with
 * <code>behavior</code> 1 it also chases the party leader while the leader
 * is inside that box.
 */
public final class Npc extends Actor {

    // -------------------------------------------------------------------------
    // Data read from the NPC record
    // -------------------------------------------------------------------------

    public byte eventGroup;

    public byte animFrame;

    /** Wander-area width in tiles. */
    public byte width;

    /** Wander-area height in tiles. */
    public byte height;

    /** Behaviour mode: 1 also chases the party leader. */
    public byte behavior;

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    /** Cleared when the chasing NPC reaches the party leader; the NPC is then no longer drawn. */
    public boolean alive;

    /** Flat tile index of this NPC's home position, used to seed the wander box. */
    public short spawnIndex;

    // -------------------------------------------------------------------------
    // Private AI state
    // -------------------------------------------------------------------------

    /** Left boundary of the wander box in pixels. */
    private short minX;

    /** Top boundary of the wander box in pixels. */
    private short minY;

    /** Right boundary of the wander box in pixels. */
    private short maxX;

    /** Bottom boundary of the wander box in pixels. */
    private short maxY;

    /**
     * AI state:
     * 0 = idle, 1 = wander, 2 = chase party leader, 3 = reset and pick a new state.
     */
    private byte state;

    /** How many ticks to continue in the current movement direction. */
    private short stepLimit;

    /** Tick counter within the current stepLimit window. */
    private short stepCounter;

    /** How many ticks to stand idle. */
    private short idleLimit;

    /** Tick counter within the idle window. */
    private short idleCounter;

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    /**
     * Creates an NPC (kind 1) with alive=true and default speed 2.
     */
    public Npc() {
        // A new NPC starts alive and walks 2 pixels per tick; passing true also stores 2 as the
        // speed that state 3 and the catch restore.
        alive = true;
        kind = 1;
        setSpeed((byte) 2, true);
    }

    // -------------------------------------------------------------------------
    // Initialisation
    // -------------------------------------------------------------------------

    /**
     * Computes the wander box from <code>spawnIndex</code>, sets the first
     * random step and idle limits, and switches to state 1 (wander).
     */
    public final void initFromSpawn(byte mapCols) {
        // Spawn tile to column and row; e.g. spawnIndex 130 with mapCols 20 gives column 10, row
        // 6.
        int tx = spawnIndex % mapCols;
        int ty = spawnIndex / mapCols;
        // The box is width × height tiles centred on the spawn tile; with width 5 and height 3 the
        // example gives minX 128, minY 80, maxX 208, maxY 128. Integer halving centres an
        // odd-sized box exactly on the tile.
        minX = (short) ((tx - width / 2) << 4);
        minY = (short) ((ty - height / 2) << 4);
        maxX = (short) (minX + (width << 4));
        maxY = (short) (minY + (height << 4));
        // A straight run lasts at most the smaller box side divided by speed: a 5×3 box at speed 2
        // allows up to 48 / 2 = 24 ticks. Speed must be nonzero here.
        stepLimit = (short) MainCanvas.randomRange(1, (Math.min(width, height) << 4) / speed);
        idleLimit = (short) MainCanvas.randomRange(10, 40);
        state = 1;
    }

    // -------------------------------------------------------------------------
    // AI tick
    // -------------------------------------------------------------------------

    /**
     * Main AI update. For behaviour mode 1, switches to chasing (state 2)
     * while the party leader is inside the wander box and to state 3 when
     * the leader leaves it.
     */
    public final void update() {
        // Detect whether the party leader is inside the wander box
        if (behavior == 1) {
            // Compare centres: +8 moves the leader's top-left pixel to the middle of its 16-pixel
            // cell.
            int pcx = BaseScreen.party[0].posX + 8;
            int pcy = BaseScreen.party[0].posY + 8;
            int ncx = minX + (width << 4) / 2;
            int ncy = minY + (height << 4) / 2;

            // The leader counts as inside when its 16-pixel cell overlaps the box; for width 5 the
            // horizontal centre distance must be under (16 + 80) / 2 = 48.
            boolean inRange = Math.abs(pcx - ncx) < (16 + (width << 4)) / 2
                           && Math.abs(pcy - ncy) < (16 + (height << 4)) / 2;

            // With flags[1] set, the chase state only changes while slotLevels[4] is 0; otherwise
            // the state is left as it is.
            if (GameData.flags[1]) {
                if (GameData.slotLevels[4] != 1 && GameData.slotLevels[4] == 0) {
                    // Leaving the box moves only a chasing NPC to state 3; idle and wandering NPCs
                    // are not interrupted.
                    if (inRange) state = 2;
                    else if (state == 2) state = 3;
                }
            } else {
                if (inRange) state = 2;
                else if (state == 2) state = 3;
            }
        }

        switch (state) {

            case 0:
                // Idle
                setMode((byte) 0, true);
                // Stand still until idleLimit ticks have passed, then draw a new idle length.
                idleCounter++;
                if (idleCounter >= idleLimit) {
                    idleCounter = 0;
                    idleLimit = (short) MainCanvas.randomRange(10, 40);
                    // Folding 2 into 0 and 3 into 1 means a new pick is only ever idle (0) or
                    // wander (1), never chase or reset.
                    int r = MainCanvas.randomRange(0, 100) % 4;
                    if (r == 2) r = 0;
                    state = (byte) (r == 3 ? 1 : r);
                }
                break;

            // Wander pauses for this tick when the leader touches the NPC head-on, that is when
            // the leader's facing is opposite to this NPC's.
            case 1: {
                // Random wander
                if (touchesPlayer() && (BaseScreen.party[0].facing + 2) % 4 == facing) break;

                // A step is taken only if it does not touch the leader, hits no blocked tile and
                // keeps the sprite inside the wander box.
                if (!touchesPlayer() && !isBlockedAhead() && !isBlocked((int) posX, (int) posY)) {
                    setMode((byte) 1, true);
                    moveAndClamp();
                    stepCounter++;
                    // At the end of a run: new run length, new random facing (which also resets
                    // stepX/stepY at the current speed) and a new idle-or-wander pick.
                    if (stepCounter >= stepLimit) {
                        stepCounter = 0;
                        stepLimit = (short) MainCanvas.randomRange(1, (Math.min(width, height) << 4) / speed);
                        setFacing((byte) (MainCanvas.randomRange(0, 100) % 4));
                        int r = MainCanvas.randomRange(0, 100) % 4;
                        if (r == 2) r = 0;
                        state = (byte) (r == 3 ? 1 : r);
                    }
                } else {
                    // Try other directions in random order until one is free
                    int[] order = MainCanvas.shuffledIndices(3);
                    // Each try turns from the facing set by the previous try, so the offsets
                    // accumulate; at most three new facings are tested.
                    int i;
                    for (i = 0; i < 3; i++) {
                        setFacing((byte) ((facing + order[i]) % 4));
                        if (touchesPlayer() && (BaseScreen.party[0].facing + 2) % 4 == facing) {
                            // Facing the leader head-on ends the tick but keeps the new facing.
                            return;
                        }
                        if (!touchesPlayer() && !isBlockedAhead() && !isBlocked((int) posX, (int) posY)) {
                            break;
                        }
                    }
                    // No free facing found: the NPC stays put this tick, left facing the last
                    // direction tried.
                    if (i == 3) {
                        break;
                    }
                    setMode((byte) 1, true);
                    moveAndClamp();
                    stepCounter++;
                    if (stepCounter >= stepLimit) {
                        stepCounter = 0;
                        stepLimit = (short) MainCanvas.randomRange(1, (Math.min(width, height) << 4) / speed);
                        setFacing((byte) (MainCanvas.randomRange(0, 100) % 4));
                        int r = MainCanvas.randomRange(0, 100) % 4;
                        if (r == 2) r = 0;
                        state = (byte) (r == 3 ? 1 : r);
                    }
                }
                break;
            }

            case 2: {
                // Chase the party leader
                setSpeed((byte) 4, false);
                // Vector from the leader to this NPC; the +8 offsets cancel.
                int dx = posX + 8 - (BaseScreen.party[0].posX + 8);
                int dy = posY + 8 - (BaseScreen.party[0].posY + 8);

                // Only touching the leader ends the chase; sharing the exact spot without touching
                // (leader inBattle clear) just waits. touchesPlayer tests the position after the
                // previous tick's step.
                if ((dx == 0 && dy == 0) || touchesPlayer()) {
                    if (touchesPlayer()) {
                        // Reached the party leader
                        setSpeed(defaultSpeed, false);
                        // Once cleared the NPC is no longer drawn, and the type's event data is
                        // handed to the game screen.
                        alive = false;
                        BaseScreen.app.gameScreen.startBattle(false, -1, eventData[typeId]);
                    }
                    break;
                }

                // Compute step vector scaled by speed
                int signX = (dx < 0) ? 1 : -1;
                int signY = (dy < 0) ? 1 : -1;
                // -sign*d*-sign*d equals d², so each axis gets 2 * sign * (d² * speed / (dx² +
                // dy²)), truncated; e.g. dx -30, dy -40, speed 4: stepX = 2 * (3600 / 2500) = 2,
                // stepY = 2 * (6400 / 2500) = 4.
                stepX = (byte) (signX * (-signX * dx * -signX * dx * speed / (dx * dx + dy * dy)) << 1);
                stepY = (byte) (signY * (-signY * dy * -signY * dy * speed / (dx * dx + dy * dy)) << 1);

                // Choose walk animation based on dominant axis
                if (Math.abs(stepX) >= Math.abs(stepY)) {
                    if (stepX >= 0) chooseAnimation((byte) 3, (byte) 0);
                    else            chooseAnimation((byte) 3, (byte) 1);
                } else {
                    if (stepY >= 0) chooseAnimation((byte) 5, (byte) 0);
                    else            chooseAnimation((byte) 4, (byte) 0);
                }

                // Blocked: slide along the smaller offset only, forcing at least one pixel toward
                // the leader, and recheck. With dx or dy zero a blocked NPC stays put.
                if (isBlockedAhead()) {
                    if (dx != 0 && dy != 0) {
                        if (Math.abs(dx) >= Math.abs(dy)) {
                            stepX = 0;
                            stepY = (byte) (Math.abs(stepY) > 0 ? stepY : signY);
                            if (!isBlockedAhead()) posY += stepY;
                        } else {
                            stepX = (byte) (Math.abs(stepX) > 0 ? stepX : signX);
                            stepY = 0;
                            if (!isBlockedAhead()) posX += stepX;
                        }
                    }
                } else {
                    posX += stepX;
                    posY += stepY;
                }

                // Clamp to map bounds
                int mapMaxX = GameScreen.mapManager.mapData.pixelWidth  - 16;
                int mapMaxY = GameScreen.mapManager.mapData.pixelHeight - 16;
                posX = (short) (posX < 0 ? 0 : (posX > mapMaxX ? mapMaxX : posX));
                posY = (short) (posY < 0 ? 0 : (posY > mapMaxY ? mapMaxY : posY));

                // Clamp to wander box
                int boxMaxX = maxX - 16;
                int boxMaxY = maxY - 16;
                posX = (short) (posX < minX ? minX : (posX > boxMaxX ? boxMaxX : posX));
                posY = (short) (posY < minY ? minY : (posY > boxMaxY ? boxMaxY : posY));

                // Update tile index
                tileIndex = (short) (posX / 16 + posY / 16 * GameScreen.mapManager.mapData.mapCols);
                break;
            }

            case 3:
                // Restore speed, reset the counters and pick a new random state
                setSpeed(defaultSpeed, false);
                idleCounter = 0;
                idleLimit = (short) MainCanvas.randomRange(10, 40);
                stepCounter = 0;
                stepLimit = (short) MainCanvas.randomRange(1, (Math.min(width, height) << 4) / speed);
                setFacing((byte) (MainCanvas.randomRange(0, 100) % 4));
                int r = MainCanvas.randomRange(0, 100) % 4;
                if (r == 2) r = 0;
                state = (byte) (r == 3 ? 1 : r);
                break;
        }
    }

    // -------------------------------------------------------------------------
    // Collision helpers
    // -------------------------------------------------------------------------

    /**
     * Returns true if (x, y) plus the pending step falls outside the wander box.
     */
    private boolean isBlocked(int x, int y) {
        // The 16 keeps the whole 16-pixel sprite inside the box; for box 128–208 the stepped x
        // must lie in 128–192.
        return !(x + stepX <= maxX - 16
              && x + stepX >= minX
              && y + stepY <= maxY - 16
              && y + stepY >= minY);
    }

    /**
     * Returns true if the party leader's inBattle flag is set and its
     * position overlaps this NPC's predicted position.
     */
    private boolean touchesPlayer() {
        // Contact with the leader counts only while its inBattle flag is set.
        return BaseScreen.party[0].inBattle && overlaps(BaseScreen.party[0]);
    }

    // -------------------------------------------------------------------------
    // Rendering
    // -------------------------------------------------------------------------

    /**
     * Draws the NPC sprite if it is active: behaviour-0 NPCs only need
     * <code>active</code>, behaviour-1 NPCs must also be alive, other
     * behaviours are not drawn.
     */
    public final void updateSprite() {
        boolean mustDraw = false;

        if (behavior == 0) {
            mustDraw = active[typeId];
        } else if (behavior == 1) {
            mustDraw = active[typeId] && alive;
        }

        if (!mustDraw) {
            return;
        }
        // A changed animation restarts playback from its first frame.
        if (lastAnim != animId) {
            lastAnim = (short) animId;
            animCursor = 0;
        }
        if (animVariant == 1) {
            // Drawn at the centre of the 16-pixel cell in screen coordinates; the last argument
            // mirrors the frame for variant 1.
            animCursor = SpriteSheet.instance.drawFrame(posX - Hero.cameraX + 8, posY - Hero.cameraY + 8, mapImageId, mapSheetId, animId, animCursor, true);
        } else {
            animCursor = SpriteSheet.instance.drawFrame(posX - Hero.cameraX + 8, posY - Hero.cameraY + 8, mapImageId, mapSheetId, animId, animCursor, false);
        }

        // loopsLeft starts at -1, so it only counts down after being set positive; one decrement
        // per completed loop of the animation.
        if (loopsLeft > 0 && animCursor == 0) {
            loopsLeft--;
        }
        // Overlay animation; drawEmotion ignores emotion -1.
        drawEmotion(emotion);
    }

    // -------------------------------------------------------------------------
    // Static tables (indexed by typeId, 0-249)
    // -------------------------------------------------------------------------

    /** Per-type flags; an NPC is only drawn while its flag is set. */
    public static boolean[] active = new boolean[250];

    public static boolean[] seen = new boolean[250];

    /**
     * Per-type event parameters; entries set to -2 are filled from the NPC
     * record when the map is loaded.
     */
    public static short[][] eventData = new short[250][3];
}
