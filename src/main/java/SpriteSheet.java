import java.io.DataInputStream;
import java.io.InputStream;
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
     * Loads the image and the animation data unless they are already held. A half that fails to
     * load stays absent.
     *
     * @param imagePath resource path of the PNG
     * @param dataPath  resource path of the .bsprite
     * @param imageId   key of the image
     * @param dataId    key of the animation data
     */
    public void loadSprite(String imagePath, String dataPath, int imageId, int dataId) {
        Integer imageKey = new Integer(imageId);
        if (!images.containsKey(imageKey)) {
            Image img = BaseScreen.loadImage(imagePath);
            if (img != null) {
                images.put(imageKey, img);
            }
        }
        Integer dataKey = new Integer(dataId);
        if (!sheets.containsKey(dataKey)) {
            short[][][] anims = readSheet(dataPath);
            if (anims != null) {
                sheets.put(dataKey, anims);
            }
        }
    }

    /**
     * Parses a .bsprite file.
     *
     * @param dataPath resource path
     * @return the animations, or null if the file is missing or malformed
     */
    private short[][][] readSheet(String dataPath) {
        DataInputStream in = null;
        try {
            InputStream is = getClass().getResourceAsStream(dataPath);
            if (is == null) {
                return null;
            }
            in = new DataInputStream(is);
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
            return anims;
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // ignored
                }
            }
        }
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
     * @return the frame count, or 0 if the data is not loaded or anim is out of range
     */
    public int getFrameCount(int dataId, int anim) {
        short[][][] anims = (short[][][]) sheets.get(new Integer(dataId));
        if (anims == null || anim < 0 || anim >= anims.length) {
            return 0;
        }
        return anims[anim].length;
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
     * @return the next frame, 0 when the animation wraps; 0 (nothing drawn) if the sheet is not
     *         loaded or anim or cursor is out of range
     */
    public int drawFrame(int x, int y, int imageId, int dataId, int anim, int cursor, boolean flip) {
        Image img = (Image) images.get(new Integer(imageId));
        short[][][] anims = (short[][][]) sheets.get(new Integer(dataId));
        if (img == null || anims == null || anim < 0 || anim >= anims.length) {
            return 0;
        }
        int frames = anims[anim].length;
        if (cursor < 0 || cursor >= frames) {
            return 0;
        }
        Graphics g = BaseScreen.graphics;
        if (g != null) {
            // Earlier draws may leave the clip narrowed to a small region.
            g.setClip(0, 0, 240, GameData.screenWidth);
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
        }
        cursor++;
        if (cursor >= frames) {
            return 0;
        }
        return cursor;
    }
}
