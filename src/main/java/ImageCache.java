import javax.microedition.lcdui.Image;

/**
 * Map image tables and map decorations.
 * The static tables belong to the current map: MapLoader fills them from the map binary and
 * LoadingScene rebuilds the images after a battle. Each instance is one decoration placed on the
 * map; GameScreen.paint fills its per-part scratch fields while drawing it.
 */
public final class ImageCache {

    // -------------------------------------------------------------------------
    // Static map tables
    // -------------------------------------------------------------------------

    /**
     * Composed tiles indexed by tile ID. An entry is null unless its region was cut from the
     * MapLoader.baseTileId source image.
     */
    public static Image[] images;

    /**
     * Source images (/mapImg/N.png) in the order of the map binary's image list. The
     * baseTileId entry is null once its tiles are composed.
     */
    public static Image[] sourceImages;

    /** Per region: source image index, x, y, width, height and an optional transform. */
    public static short[][] regionData;

    /** Per decoration layout: triples of region index, offsetX and offsetY, one per part. */
    public static short[][] layouts;

    // -------------------------------------------------------------------------
    // One decoration
    // -------------------------------------------------------------------------

    /** Layout index into layouts. */
    public short type;

    /** Tile column and row of the decoration's cell. */
    public byte tileX, tileY;

    /** Region index and offsets of the part being drawn. */
    public short frame, offsetX, offsetY;

    /** Source image index and crop of the part being drawn, copied from regionData. */
    public short imageIndex, srcX, srcY, width, height;

    /** Map position of the part being drawn. */
    public int drawX, drawY;

    /**
     * Creates a decoration in the order the map binary stores it.
     *
     * @param type layout index into layouts
     * @param row  tile row
     * @param col  tile column
     */
    public ImageCache(short type, byte row, byte col) {
        this.type = type;
        this.tileY = row;
        this.tileX = col;
    }
}
