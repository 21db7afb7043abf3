/**
 * Sprite effect placed on the map by an event (types 12 and 21).
 * It plays one animation of a sprite sheet at a tile centre and counts the loops still to play;
 * GameScreen marks the event done when loopsLeft reaches 0.
 */
public final class Effect {

    /** Index in GameScreen.events of the event that spawned this effect. */
    public short eventId;

    /** Map pixels of the tile's top-left corner. */
    public short x, y;

    /** Sprite sheet image and data IDs. */
    public short imageId, dataId;

    /** Animation index in the sheet. */
    public byte animation;

    /** Loops still to play. */
    public short loopsLeft;

    /** 1 = mirrored, as Actor.animVariant. */
    public byte flip;

    /** Drawn only while true. */
    public boolean active;

    /** Playback cursor for SpriteSheet.drawFrame. */
    public int cursor;

    /**
     * Draws the current frame anchored at the tile centre, in map space, and counts a loop each
     * time the animation wraps to frame 0.
     *
     * @param lastPass true when called from the pass drawn after all sprites (unused)
     */
    public void draw(boolean lastPass) {
        if (!active) {
            return;
        }
        cursor = SpriteSheet.instance.drawFrame(x - Hero.cameraX + 8, y - Hero.cameraY + 8,
                imageId, dataId, animation, cursor, flip == 1);
        if (loopsLeft > 0 && cursor == 0) {
            loopsLeft--;
        }
    }
}
