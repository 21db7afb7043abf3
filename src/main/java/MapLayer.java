import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Field map background layer.
 * Holds the map data and draws tile rows into a wrapping off-screen buffer.
 */
public final class MapLayer {

    // -------------------------------------------------------------------------
    // State
    // -------------------------------------------------------------------------

    public short mapId;

    public int firstCol,  firstRow , lastCol, lastRow;

    // -------------------------------------------------------------------------
    // Asset references
    // -------------------------------------------------------------------------

    /** Primary map layer (tile indices + walkability + NPC placements). */
    public MapLoader mapData;

    public MapLoader previousMap;

    /** Image used by drawRegion. */
    public Image tileset;

    Graphics graphics;

    public boolean needsRedraw;

    // -------------------------------------------------------------------------
    // Rendering
    // -------------------------------------------------------------------------

    /**
     * Draws tiles in the given tile rectangle into a buffer that wraps at
     * 272 pixels horizontally and GameData.bufferHeight pixels vertically.
     * Only tiles with ID != 255 are drawn (255 = transparent / empty cell).
     *
     * @param startX first column to draw (0-based)
     * @param startY first row to draw
     * @param endX   last column to draw (inclusive)
     * @param endY   last row to draw (inclusive)
     */
    public final void drawTiles(int startX, int startY, int endX, int endY) {
        // Buffer coordinates wrap: column 20 starts at 320 % 272 = 48; 272 pixels hold 17 tile
        // columns.
        int px = (startX << 4) % 272;
        int sy = (startY << 4) % GameData.bufferHeight;

        // Rows and columns past the map are skipped whatever endX and endY say.
        for (int ty = startY; ty <= endY && ty < mapData.tileMap.length; ty++) {
            int sx = px;
            for (int tx = startX; tx <= endX && tx < mapData.tileMap[ty].length; tx++) {
                short tileID;
                // Cells are read as unsigned bytes, so 255 is the largest ID and is reserved for
                // empty.
                if ((tileID = mapData.tileMap[ty][tx]) != 255) {
                    graphics.drawImage(ImageCache.images[tileID], sx, sy, 0);
                }
                // wrap X
                sx += 16;
                if (sx >= 272) {
                    sx -= 272;
                }
            }
            sy += 16;
            if (sy >= GameData.bufferHeight) {
                sy -= GameData.bufferHeight;
            }
        }
    }

    /**
     * Blits a rectangular region of the tileset image to the given screen position.
     * Thin wrapper over BaseScreen.drawImageRegion to keep call sites short.
     *
     * @param srcX  source X in the tileset image
     * @param srcY  source Y
     * @param w     width in pixels
     * @param h     height in pixels
     * @param destX destination screen X
     * @param destY destination screen Y
     */
    public final void drawRegion(int srcX, int srcY, int w, int h, int destX, int destY) {
        // Arguments go destination first, then size, then source, unlike this method's own order.
        BaseScreen.drawImageRegion(tileset, destX, destY, w, h, srcX, srcY);
    }

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    /**
     * @param app game screen reference (unused)
     */
    public MapLayer(GameScreen app) {
    }
}
