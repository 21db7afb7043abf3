import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Field map data loader.
 * Reads a map binary, builds pre-composed tile images, reads the tile grid,
 * builds the walkability grid from an object binary, and spawns its NPCs.
 */
public final class MapLoader {

    // -------------------------------------------------------------------------
    // Static state
    // -------------------------------------------------------------------------

    /** Source image index whose tiles are pre-composed into ImageCache.images. */
    public static byte baseTileId;

    // -------------------------------------------------------------------------
    // Per-instance data
    // -------------------------------------------------------------------------

    /** Raw tile-map grid [row][col] of tile IDs. */
    public short[][] tileMap;

    /** Walkability mask indexed by (row * mapCols + col). */
    public boolean[] walkable;

    /** NPC actors spawned from the object binary. */
    public Npc[] npcs;

    public ImageCache[] decorations;

    // -------------------------------------------------------------------------
    // Private loading scratch
    // -------------------------------------------------------------------------

    /** Raw bytes of one NPC record from /bin/eventNPC.bin, read on demand. */
    private byte[] eventScript = null;

    // -------------------------------------------------------------------------
    // Constructor / loader
    // -------------------------------------------------------------------------

    /**
     * Creates a map layer and immediately loads all data from the two binary files.
     *
     * @param mapFilename    resource path of the map binary
     * @param objectFilename resource path of the object/NPC binary
     * @param mapIndex       unused
     */
    public MapLoader(String mapFilename, String objectFilename, short mapIndex) {
        load(mapFilename, objectFilename);
    }

    /**
     * Loads all map data from the two binaries.
     *
     *     Map binary order:
     *       1. two bytes (skipped), baseTileId (short)
     *       2. source image count (short) + image numbers (short, "/mapImg/N.png")
     *       3. tile count (short) + per tile: length (byte) + shorts
     *          (source image, x, y, width, height, optional transform)
     *       4. frame sequence count (short) + per sequence: short (skipped),
     *          length (short) + shorts
     *       5. mapRows (byte) + mapCols (byte)
     *       6. tile-ID grid (unsigned byte per cell)
     *       7. ImageCache record count (short) + per record: short, byte, byte
     *
     *     Object binary order:
     *       1. blocked-cell count (short) + per cell: row (byte) + col (byte)
     *       2. NPC count (short) + per NPC: typeId (short) + row (byte) + col (byte)
     */
    private void load(String mapFilename, String objectFilename) {
        // Both streams are opened before reading; any exception below is printed by the outer
        // catch and loading stops there.
        DataInputStream mapIn = new DataInputStream(getClass().getResourceAsStream(mapFilename));
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(objectFilename));
        try {
            mapIn.readByte();
            mapIn.readByte();
            // Read as a short, stored as a byte.
            baseTileId = (byte) mapIn.readShort();
            // Load source images
            short imgCount = mapIn.readShort();
            ImageCache.sourceImages = new Image[imgCount];
            for (int i = 0; i < imgCount; i++) {
                short mapID = mapIn.readShort();

                // Image number 7 loads /mapImg/7.png.
                ImageCache.sourceImages[i] = BaseScreen.loadImage("/mapImg/" + mapID + ".png");
            }
            // Read tile composition rules
            short tileCount = mapIn.readShort();
            ImageCache.regionData = new short[tileCount][];
            ImageCache.images = new Image[tileCount];
            for (int i = 0; i < tileCount; i++) {
                byte len = mapIn.readByte();
                ImageCache.regionData[i] = new short[len];
                for (int j = 0; j < len; j++) {
                    ImageCache.regionData[i][j] = mapIn.readShort();
                }
                // src: 0-image 1,2-point 3,4-wh
                if (ImageCache.regionData[i][0] == baseTileId) {
                    // Only tiles cut from the baseTileId image are pre-composed; other entries of
                    // images stay null. Records shorter than 6 shorts draw without a transform.
                    ImageCache.images[i] = Image.createImage(ImageCache.regionData[i][3], ImageCache.regionData[i][4]);
                    Graphics g = ImageCache.images[i].getGraphics();
                    g.drawRegion(
                            ImageCache.sourceImages[ImageCache.regionData[i][0]],
                            ImageCache.regionData[i][1],
                            ImageCache.regionData[i][2],
                            ImageCache.regionData[i][3],
                            ImageCache.regionData[i][4],
                            len < 6 ? 0 : ImageCache.regionData[i][5],
                            0,
                            0,
                            0);
                }
            }
            // Drop the source image once its tiles are composed; baseTileId must be a valid index
            // into sourceImages.
            ImageCache.sourceImages[baseTileId] = null;
            // Load frame sequences
            short animCount = mapIn.readShort();
            ImageCache.layouts = new short[animCount][];
            for (int i = 0; i < animCount; i++) {
                mapIn.readShort();
                short len = mapIn.readShort();
                ImageCache.layouts[i] = new short[len];
                for (int j = 0; j < len; j++) {
                    ImageCache.layouts[i][j] = mapIn.readShort();
                }
            }
            // Signed bytes: 20 columns give pixelWidth 320; sizes above 127 would read negative.
            mapRows = mapIn.readByte();
            mapCols = mapIn.readByte();
            pixelWidth = (short) (mapCols << 4);
            pixelHeight = (short) (mapRows << 4);
            tileMap = new short[mapRows][mapCols];
            for (int i = 0; i < mapRows; i++) {
                for (int j = 0; j < mapCols; j++) {
                    // Unsigned, so IDs run 0–255; 255 marks an empty cell for drawTiles.
                    int data = mapIn.readUnsignedByte();
                    tileMap[i][j] = (short) data;
                }
            }
            // Release the previous array and collect before allocating the new one.
            decorations = null;
            System.gc();
            short decorationCount = mapIn.readShort();
            decorations = new ImageCache[decorationCount];
            for (int i = 0; i < decorationCount; i++) {
                decorations[i] = new ImageCache(mapIn.readShort(), mapIn.readByte(), mapIn.readByte());
            }

            // Build walkability grid from the object binary
            mapIn.close();
            // Every cell starts walkable; only cells listed in the object binary are blocked.
            walkable = new boolean[mapRows * mapCols];
            for (int i = 0; i < walkable.length; i++) {
                walkable[i] = true;
            }
            // Mark blocked cells from the object list
            short blockedCount = in.readShort();
            for (int i = 0; i < blockedCount; i++) {
                byte row = in.readByte();
                byte col = in.readByte();
                // Same flat index as Actor.tileIndex: row * mapCols + col.
                walkable[row * mapCols + col] = false;
            }

            // Spawn NPCs from the remainder of the object binary
            npcs = new Npc[in.readShort()];
            for (int i = 0; i < npcs.length; i++) {
                npcs[i] = new Npc();
                npcs[i].typeId = in.readShort();
                byte row = in.readByte();
                byte col = in.readByte();
                // spawnIndex keeps the home tile for initFromSpawn while tileIndex follows
                // movement.
                npcs[i].tileIndex = npcs[i].spawnIndex = (short) (col + row * mapCols);
                npcs[i].posX = (short) (col << 4);
                npcs[i].posY = (short) (row << 4);
                DataInputStream din = null;
                // The NPC file is reopened for each NPC; its first short is skipped and the second
                // is the record length, so record n starts at byte 4 + n * stride.
                DataInputStream isLang = new DataInputStream(this.getClass().getResourceAsStream("/bin/eventNPC.bin"));
                try {
                    isLang.readShort();
                    short stride = isLang.readShort();
                    isLang.skipBytes(npcs[i].typeId * stride);
                    eventScript = new byte[stride];
                    isLang.readFully(eventScript, 0, eventScript.length);
                    isLang.close();
                } catch (Exception e) {
                    // ignored
                }
                din = new DataInputStream(new ByteArrayInputStream(eventScript));
                try {
                    din.readShort();
                    // Record layout after one skipped short: facing, frame count, frame width and
                    // height, animation, variant, frame, box width and height, behaviour, then
                    // three event shorts.
                    npcs[i].facing = din.readByte();
                    npcs[i].eventGroup = din.readByte();
                    npcs[i].mapImageId = din.readShort();
                    npcs[i].mapSheetId = din.readShort();
                    npcs[i].animId = din.readByte();
                    npcs[i].animVariant = din.readByte();
                    npcs[i].animFrame = din.readByte();
                    npcs[i].width = din.readByte();
                    npcs[i].height = din.readByte();
                    npcs[i].behavior = din.readByte();

                    // Fill event parameters still marked -2
                    for (int k = 0; k < Npc.eventData[npcs[i].typeId].length; k++) {
                        if (Npc.eventData[npcs[i].typeId][k] == -2) {
                            Npc.eventData[npcs[i].typeId][k] = din.readShort();
                        } else {
                            din.readShort();
                        }
                    }

                    // A wander box is built only when both sizes are positive; otherwise the box
                    // and the limits stay zero.
                    if (npcs[i].width > 0 && npcs[i].height > 0) {
                        npcs[i].initFromSpawn(mapCols);
                    }

                    // Set initial facing and animation
                    npcs[i].setFacing(npcs[i].facing);
                    // No refresh here: the recorded animation and variant are applied next instead
                    // of ones derived from facing.
                    npcs[i].setMode((byte) 0, false);
                    npcs[i].chooseAnimation(npcs[i].animId, npcs[i].animVariant);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Cleared after every NPC, whether or not its record parsed.
                    eventScript = null;
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public short pixelHeight;
    public short pixelWidth;
    private byte mapRows;
    public byte mapCols;

}
