/*
 * Drives the title screen, the opening of a new game and movement on map 1 through real ticks and
 * key codes, then checks positions, camera and screen states. Map 1 is 20 tiles of 16 pixels wide,
 * so tile index = row × 20 + column and a pixel position is a tile coordinate × 16. The npc helper
 * looks NPCs up by type in the loaded map and is also used by EventScriptTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;

/**
 * The title screen, a new game, the opening script and walking on map 1.
 */
public class FieldMapTest {

    @Test
    public void titleLeadsFromLogoThroughSoundPromptToMainMenu() throws Exception {
        MainCanvas c = Game.toTitle();
        // Forcing state 0 restarts the logo, so the test sees every step from the logo on.
        c.titleScreen.changeState(c.titleScreen.state, (byte) 0);
        assertTrue(Game.until(c.titleScreen, 6, 200));
        Game.press(-5, 1);
        assertTrue(Game.until(c.titleScreen, 7, 200));
        Game.press(-5, 1);
        assertEquals(1, c.titleScreen.state);
        Game.press(-4, 1);
        assertEquals(1, c.titleScreen.selection);
        // Two left presses from selection 1 go to 0 and then wrap to 6, the last entry.
        Game.press(-3, 1);
        Game.press(-3, 1);
        assertEquals(6, c.titleScreen.selection);
    }

    @Test
    public void newGameRunsOpeningAndPlacesLeaderOnTile142() throws Exception {
        MainCanvas c = Game.newGame();
        assertEquals(1, GameScreen.mapManager.mapId);
        assertEquals(1, Actor.storyStep);
        assertEquals(0, c.gameScreen.state);
        Hero leader = BaseScreen.party[0];
        // 142 = 7 × 20 + 2: row 7, column 2.
        assertEquals(142, leader.tileIndex);
        assertEquals(2, leader.facing);
        assertEquals(1, GameScreen.mapManager.mapData.decorations.length);
    }

    @Test
    public void arrowWalksFourPixelsATickAndWallStops() throws Exception {
        MainCanvas c = Game.newGame();
        Hero leader = BaseScreen.party[0];
        int y = leader.posY;
        c.keyPressed(-2);
        // Four ticks at four pixels a tick cover one 16-pixel tile. The four ticks after release
        // let any step in progress finish, so posY lands on a tile boundary.
        Game.ticks(4);
        c.keyReleased(-2);
        Game.ticks(4);
        assertTrue(leader.posY > y);
        assertEquals(0, leader.posY % 16);
        // walk up column 8 into the wall at row 4
        leader.warpTo((short) (6 * 20 + 8), (byte) 0);
        c.keyPressed(-1);
        // Holding up for 30 ticks would cover far more than the one free row, so the leader must
        // be held at row 5 (5 × 16 = 80) below the wall.
        Game.ticks(30);
        c.keyReleased(-1);
        Game.ticks(4);
        assertEquals(5 * 16, leader.posY);
        assertTrue(leader.isBlockedAhead());
    }

    @Test
    public void leaderStopsWhenTheMenuOpensWhileWalking() throws Exception {
        MainCanvas c = Game.newGame();
        Hero leader = BaseScreen.party[0];
        c.keyPressed(-2);
        Game.ticks(2);
        // The menu opens while the down key is still held, and the release comes while it is open.
        Game.press(-7, 1);
        c.keyReleased(-2);
        Game.ticks(1);
        Game.press(-7, 2);
        assertEquals(0, c.gameScreen.state);
        int y = leader.posY;
        Game.ticks(8);
        // Eight ticks without movement show that walking did not resume after the menu closed.
        assertEquals(y, leader.posY);
    }

    @Test
    public void cameraFollowsLeaderWithinMapBounds() throws Exception {
        MainCanvas c = Game.newGame();
        Hero leader = BaseScreen.party[0];
        leader.warpTo((short) (23 * 20 + 18), (byte) 2);
        Game.ticks(3);
        // At row 23, column 18 the camera is clamped at the far edge: 320 − 240 = 80 across and
        // 400 − 320 = 80 down.
        assertEquals(320 - 240, Hero.cameraX);
        assertEquals(400 - 320, Hero.cameraY);
        leader.warpTo((short) (1 * 20 + 2), (byte) 2);
        Game.ticks(3);
        assertEquals(0, Hero.cameraX);
        assertFalse(Hero.cameraY < 0);
    }

    /**
     * Returns the first NPC of this type on the current map, or null when there is none, which
     * makes the caller fail on first use.
     */
    static Npc npc(int typeId) {
        Npc[] npcs = GameScreen.mapManager.mapData.npcs;
        for (int i = 0; i < npcs.length; i++) {
            if (npcs[i].typeId == typeId) {
                return npcs[i];
            }
        }
        return null;
    }

    @Test
    public void wandererStaysInItsBoxAndStartsItsScriptWhenWalkedInto() throws Exception {
        MainCanvas c = Game.newGame();
        // The villager wanders at random; a fixed seed makes its path, and so this test, repeatable.
        Field random = MainCanvas.class.getDeclaredField("random");
        random.setAccessible(true);
        ((Random) random.get(null)).setSeed(1);
        Npc villager = npc(9);
        boolean moved = false;
        for (int i = 0; i < 300; i++) {
            Game.ticks(1);
            // The box spans columns 3 to 6 (48 to 96 px) and rows 13 to 16 (208 to 256 px), and
            // every tick is checked against it.
            assertTrue(villager.posX >= 3 * 16 && villager.posX <= 6 * 16);
            assertTrue(villager.posY >= 13 * 16 && villager.posY <= 16 * 16);
            // The villager starts at column 4, row 14, so any other position counts as a move.
            moved |= villager.posX != 4 * 16 || villager.posY != 14 * 16;
        }
        assertTrue(moved);
        Hero leader = BaseScreen.party[0];
        // The leader is placed one column west of the villager's current tile, facing 1, and walks
        // into it by holding the key.
        leader.warpTo((short) ((villager.posY / 16) * 20 + villager.posX / 16 - 1), (byte) 1);
        c.keyPressed(-4);
        Game.ticks(6);
        c.keyReleased(-4);
        assertEquals(3, c.gameScreen.state);
    }

    @Test
    public void chaserMovesTowardLeaderInsideItsBox() throws Exception {
        MainCanvas c = Game.newGame();
        Npc bandit = npc(5);
        Hero leader = BaseScreen.party[0];
        leader.warpTo((short) (14 * 20 + 13), (byte) 1);
        int before = Math.abs(bandit.posX - leader.posX) + Math.abs(bandit.posY - leader.posY);
        Game.ticks(4);
        int after = Math.abs(bandit.posX - leader.posX) + Math.abs(bandit.posY - leader.posY);
        // The Manhattan distance in pixels must shrink within four ticks.
        assertTrue(after < before);
        // Still on the game screen: closing in has not yet started a battle.
        assertEquals(c.gameScreen, MainCanvas.currentScreen);
    }
}
