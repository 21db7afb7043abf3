import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite sheets: a PNG keyed by image ID and parsed animation data keyed by data ID.
 *
 *     .bsprite layout (big-endian):
 *       1. animation count (short)
 *       2. per animation: frame count (short)
 *       3. per frame: part count (unsigned byte)
 *       4. per part: srcX, srcY, width, height, dx, dy (shorts); dx and dy place the
 *          unmirrored part relative to the anchor point
 *
 * Loading is idempotent and unloading has no reference count, so sheets that are unloaded
 * separately must not share an ID.
 */
public final class SpriteSheet {

    /** The only instance. */
    public static final SpriteSheet instance = new SpriteSheet();

    /** Images keyed by Integer image ID. */
    private Hashtable images = new Hashtable();

    /**
     * Animation data keyed by Integer data ID: short[anim][frame][part * 6 + k] with k = srcX,
     * srcY, width, height, dx, dy.
     */
    private Hashtable sheets = new Hashtable();

    private SpriteSheet() {
    }

    /**
     * Loads the image and the animation data unless they are already held.
     *
     * @param imagePath resource path of the PNG
     * @param dataPath  resource path of the .bsprite
     * @param imageId   key of the image
     * @param dataId    key of the animation data
     */
    public void loadSprite(String imagePath, String dataPath, int imageId, int dataId) {
        Integer imageKey = new Integer(imageId);
        if (!images.containsKey(imageKey)) {
            images.put(imageKey, BaseScreen.loadImage(imagePath));
        }
        Integer dataKey = new Integer(dataId);
        if (!sheets.containsKey(dataKey)) {
            try {
                sheets.put(dataKey, readSheet(dataPath));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses a .bsprite file.
     *
     * @param dataPath resource path
     * @return the animations
     */
    private short[][][] readSheet(String dataPath) throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(dataPath));
        short[][][] anims = new short[in.readShort()][][];
        for (int a = 0; a < anims.length; a++) {
            anims[a] = new short[in.readShort()][];
            for (int f = 0; f < anims[a].length; f++) {
                short[] parts = new short[in.readUnsignedByte() * 6];
                for (int k = 0; k < parts.length; k++) {
                    parts[k] = in.readShort();
                }
                anims[a][f] = parts;
            }
        }
        in.close();
        return anims;
    }

    /**
     * Frees the image and the animation data. Absent keys are ignored.
     *
     * @param imageId key of the image
     * @param dataId  key of the animation data
     */
    public void unload(int imageId, int dataId) {
        images.remove(new Integer(imageId));
        sheets.remove(new Integer(dataId));
    }

    /**
     * Number of frames of one animation.
     *
     * @param dataId key of the animation data
     * @param anim   animation index
     * @return the frame count
     */
    public int getFrameCount(int dataId, int anim) {
        return ((short[][][]) sheets.get(new Integer(dataId)))[anim].length;
    }

    /**
     * Draws frame cursor of an animation on the screen Graphics, with every part placed relative
     * to the anchor (x, y). Mirroring flips the parts about the vertical line through x.
     *
     * @param x       anchor x on screen
     * @param y       anchor y on screen
     * @param imageId key of the image
     * @param dataId  key of the animation data
     * @param anim    animation index
     * @param cursor  frame to draw
     * @param flip    true to mirror horizontally
     * @return the next frame, 0 when the animation wraps
     */
    public int drawFrame(int x, int y, int imageId, int dataId, int anim, int cursor, boolean flip) {
        Image img = (Image) images.get(new Integer(imageId));
        short[][][] anims = (short[][][]) sheets.get(new Integer(dataId));
        int frames = anims[anim].length;
        Graphics g = BaseScreen.graphics;
        // Earlier draws may leave the clip narrowed to a small region.
        g.setClip(0, 0, 240, GameData.screenHeight);
        short[] parts = anims[anim][cursor];
        for (int p = 0; p < parts.length; p += 6) {
            if (flip) {
                g.drawRegion(img, parts[p], parts[p + 1], parts[p + 2], parts[p + 3], Sprite.TRANS_MIRROR,
                        x - parts[p + 4] - parts[p + 2], y + parts[p + 5], Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawRegion(img, parts[p], parts[p + 1], parts[p + 2], parts[p + 3], Sprite.TRANS_NONE,
                        x + parts[p + 4], y + parts[p + 5], Graphics.TOP | Graphics.LEFT);
            }
        }
        cursor++;
        if (cursor >= frames) {
            return 0;
        }
        return cursor;
    }
}
