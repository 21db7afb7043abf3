/*
 * Writes small map, NPC and sprite files with DataOutputStream under the test class path and loads
 * them through MapLoader and SpriteSheet. The asserts then check what the readers made of the
 * bytes: grid size, tile values, blocked cells, decorations, NPC positions and sprite frame
 * counts. The create helper is also used by EventScriptTest to write an event file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The map and sprite readers, on files the test writes onto the class path.
 */
public class ReadersTest {

    /** Creates a file at path under the test class path's root. */
    static DataOutputStream create(String path) throws Exception {
        // The file is resolved from the location of the test classes, so the game's resource
        // lookups under "/" find it. The caller must close the returned stream.
        File file = new File(new File(ReadersTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), path);
        file.getParentFile().mkdirs();
        return new DataOutputStream(new FileOutputStream(file));
    }

    @Test
    public void mapLoaderReadsTilesDecorationsBlockedCellsAndNpcs() throws Exception {
        Game.start();
        DataOutputStream out = create("t/m.ff");
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(1);
        out.writeShort(2);
        for (int r = 0; r < 2; r++) {
            out.writeByte(5);
            out.writeShort(0);
            out.writeShort(16 * r);
            out.writeShort(0);
            out.writeShort(16);
            out.writeShort(16);
        }
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(3);
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(-4);
        out.writeByte(3);
        out.writeByte(4);
        // The 12 grid bytes form 3 rows of 4 columns: byte 6 is row 1, column 2 (6 / 4 = 1, 6 % 4
        // = 2) and byte 11 is row 2, column 3.
        for (int i = 0; i < 12; i++) {
            out.writeByte(i == 6 ? 1 : i == 11 ? 255 : 0);
        }
        out.writeShort(1);
        out.writeShort(0);
        out.writeByte(1);
        out.writeByte(2);
        out.close();
        out = create("t/m.npc");
        out.writeShort(1);
        out.writeByte(1);
        out.writeByte(2);
        out.writeShort(1);
        out.writeShort(1);
        out.writeByte(2);
        out.writeByte(0);
        out.close();
        MapLoader map = new MapLoader("/t/m.ff", "/t/m.npc", (short) 1);
        assertEquals(4, map.mapCols);
        // 64 = 4 columns × 16 pixels.
        assertEquals(64, map.pixelWidth);
        assertEquals(1, map.tileMap[1][2]);
        // The byte 255 reads back as 255, so the grid is read unsigned.
        assertEquals(255, map.tileMap[2][3]);
        assertNotNull(ImageCache.images[1]);
        assertNull(ImageCache.sourceImages[0]);
        // The −4 written as a short keeps its sign.
        assertEquals(-4, ImageCache.layouts[0][2]);
        assertEquals(1, map.decorations.length);
        assertEquals(1, map.decorations[0].tileY);
        assertEquals(2, map.decorations[0].tileX);
        // Cells are indexed row × mapCols + column, so 1 × 4 + 2 is the cell holding tile 1, which
        // is blocked, while the cell next to it is open.
        assertFalse(map.walkable[1 * 4 + 2]);
        assertTrue(map.walkable[1 * 4 + 3]);
        assertEquals(1, map.npcs.length);
        assertEquals(1, map.npcs[0].typeId);
        // The NPC's row 2 becomes 2 × 16 = 32 pixels.
        assertEquals(32, map.npcs[0].posY);
        assertEquals(0, map.npcs[0].posX);
    }

    @Test
    public void spriteSheetReadsFramesAndWrapsTheCursor() throws Exception {
        Game.start();
        DataOutputStream out = create("t/s.bsprite");
        out.writeShort(2);
        out.writeShort(1);
        out.writeByte(1);
        for (int k = 0; k < 6; k++) {
            out.writeShort(k == 2 || k == 3 ? 8 : 0);
        }
        out.writeShort(2);
        for (int f = 0; f < 2; f++) {
            out.writeByte(2);
            for (int k = 0; k < 12; k++) {
                out.writeShort(k % 6 == 2 || k % 6 == 3 ? 8 : 0);
            }
        }
        out.close();
        // Id 900 is used for both ids so this sheet stays apart from the game's own sprites.
        SpriteSheet.instance.loadSprite("/sprite/0.png", "/t/s.bsprite", 900, 900);
        assertEquals(1, SpriteSheet.instance.getFrameCount(900, 0));
        assertEquals(2, SpriteSheet.instance.getFrameCount(900, 1));
        assertEquals(0, SpriteSheet.instance.drawFrame(0, 0, 900, 900, 0, 0, false));
        // drawFrame returns the frame index the cursor moves to: frame 0 of the two-frame
        // animation gives 1, frame 1 gives 0 again, and the one-frame animation stays at 0.
        assertEquals(1, SpriteSheet.instance.drawFrame(0, 0, 900, 900, 1, 0, true));
        assertEquals(0, SpriteSheet.instance.drawFrame(0, 0, 900, 900, 1, 1, false));
        // The sheet is unloaded so it does not stay in the shared instance for later tests.
        SpriteSheet.instance.unload(900, 900);
    }
}
