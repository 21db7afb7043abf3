/*
 * Drives NPC scripts through the running game loop and checks the static state each script leaves
 * behind: story step, gold, inventory, party, map and dialog position. Each test starts from
 * Game.newGame, places the leader with warpTo, then feeds keys and ticks through Game until the
 * script ends. The helpers count and talk are also used by the mall and party menu tests. Tile
 * indices are row × columns + column, with 20 columns on map 1 and 15 on map 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/**
 * NPC scripts: talking, the story steps, warps and the credits.
 */
public class EventScriptTest {

    /**
     * Scans the inventory for the first Record with this item id and returns its count, or 0 when
     * no record matches, so a used-up item reads the same as one never held.
     */
    static int count(int itemId) {
        for (int i = 0; i < BaseScreen.inventory.size(); i++) {
            Record r = (Record) BaseScreen.inventory.elementAt(i);
            if (r.itemId == itemId) {
                return r.count;
            }
        }
        return 0;
    }

    /** Puts the leader on a tile facing an NPC, presses F1 and plays the script through. */
    static void talk(MainCanvas c, int tile, int facing) {
        // The two ticks after the warp let the move settle before F1 is pressed.
        BaseScreen.party[0].warpTo((short) tile, (byte) facing);
        Game.ticks(2);
        Game.press(-6, 2);
        // Each confirm press is followed by six ticks, and the loop stops once the game screen is
        // current again in state 0. After 60 presses it gives up without failing, so the caller's
        // asserts report a script that never ends.
        for (int i = 0; i < 60 && !(MainCanvas.currentScreen == c.gameScreen && c.gameScreen.state == 0); i++) {
            Game.press(-5, 6);
        }
    }

    @Test
    public void guideScriptGivesPartyGoldItemsAndNextStep() throws Exception {
        MainCanvas c = Game.newGame();
        int strength = BaseScreen.party[0].attack;
        // Row 7, column 5 (index 145), facing 1: the guide's tile at story step 1.
        talk(c, 7 * 20 + 5, 1);
        assertEquals(0, c.gameScreen.state);
        assertEquals(2, Actor.storyStep);
        assertEquals(500, Hero.gold);
        assertEquals(3, count(64));
        assertEquals(5, count(53));
        assertEquals(1, count(0));
        assertEquals(3, BaseScreen.partySize);
        assertTrue(BaseScreen.party[1].inBattle && BaseScreen.party[2].inBattle);
        // The +5 matches the weapon bonus of item 0, which the script also hands over (count(0) is
        // 1).
        assertEquals(strength + 5, BaseScreen.party[0].attack);
        // the walk of two tiles west ended, and the guide was placed on row 8
        assertEquals(7 * 20 + 3, BaseScreen.party[0].tileIndex);
        // the restore left every member at full hit points
        assertEquals(BaseScreen.party[1].maxHp, BaseScreen.party[1].hp);
        // the bandit now fights monster 9 alone
        assertEquals(9, Npc.eventData[5][0]);
        // -1 in the second slot leaves monster 9 as the bandit's only opponent.
        assertEquals(-1, Npc.eventData[5][1]);
    }

    @Test
    public void scriptOutsideItsStepsDoesNothing() throws Exception {
        MainCanvas c = Game.newGame();
        // the guide's gifts are for step 1 only: at step 2 he only talks
        Actor.storyStep = 2;
        // With no gifts at step 2, gold stays at the 0 a new game starts with.
        talk(c, 7 * 20 + 5, 1);
        assertEquals(2, Actor.storyStep);
        assertEquals(0, Hero.gold);
    }

    @Test
    public void gatesWarpBetweenMapsAndElderEndsInCredits() throws Exception {
        MainCanvas c = Game.newGame();
        // The gate at row 21, column 10 on map 1 moves the party to map 2, to row 17, column 7 (17
        // × 15 + 7 = 262), facing 0.
        talk(c, 21 * 20 + 10, 2);
        assertEquals(2, GameScreen.mapManager.mapId);
        assertEquals(17 * 15 + 7, BaseScreen.party[0].tileIndex);
        assertEquals(0, BaseScreen.party[0].facing);
        // Row 6, column 7 on the 15-column map 2: in front of the elder.
        BaseScreen.party[0].warpTo((short) (6 * 15 + 7), (byte) 0);
        Game.ticks(2);
        Game.press(-6, 2);
        for (int i = 0; i < 10 && c.gameScreen.state != 41; i++) {
            Game.press(-5, 4);
        }
        assertEquals(41, c.gameScreen.state);
        // The 400 ticks let state 41 run before a confirm press leads to the title screen's main
        // menu, state 1.
        Game.ticks(400);
        Game.press(-5, 2);
        assertTrue(Game.until(c.titleScreen, 1, 100));
    }

    @Test
    public void chainedEffectRunsInTheSameBatch() throws Exception {
        MainCanvas c = Game.newGame();
        // Both effect lists are private, so they are read by reflection.
        Field top = GameScreen.class.getDeclaredField("topEffects");
        Field bottom = GameScreen.class.getDeclaredField("bottomEffects");
        top.setAccessible(true);
        bottom.setAccessible(true);
        BaseScreen.party[0].warpTo((short) (7 * 20 + 5), (byte) 1);
        Game.ticks(2);
        Game.press(-6, 2);
        boolean together = false;
        for (int i = 0; i < 400 && Actor.storyStep == 1; i++) {
            // The flag is ORed in on every press, so a single tick with both lists filled at once
            // is enough to pass.
            together |= !((Vector) top.get(c.gameScreen)).isEmpty() && !((Vector) bottom.get(c.gameScreen)).isEmpty();
            Game.press(-5, 1);
        }
        assertTrue(together);
    }

    @Test
    public void scriptChangesHpAndMpWithinTheirLimits() throws Exception {
        MainCanvas c = Game.newGame();
        // event group 7, a script for the guide: lower the leader's HP by 30, raise his MP by 5
        DataOutputStream out = ReadersTest.create("bin/event7.bin");
        out.writeShort(1);
        out.writeShort(1);
        out.writeInt(28);
        out.writeInt(0);
        // Each row's three values go, in order, into the record's third byte, its second short and
        // its int.
        int[][] changes = {{0, 2, 30}, {1, 3, 5}};
        for (int i = 0; i < changes.length; i++) {
            out.writeShort(19);
            out.writeBoolean(false);
            out.writeByte(0);
            out.writeByte(100);
            out.writeByte(changes[i][0]);
            out.writeShort(0);
            out.writeShort(changes[i][1]);
            out.writeInt(changes[i][2]);
        }
        out.close();
        FieldMapTest.npc(1).eventGroup = 7;
        BaseScreen.party[0].hp = 10;
        BaseScreen.party[0].mp = 10;
        // a group other than 1 starts its script when the leader walks into the NPC
        BaseScreen.party[0].warpTo((short) (7 * 20 + 5), (byte) 1);
        Game.ticks(2);
        // Holding the key for two ticks walks the leader, who stands facing 1, into the NPC.
        c.keyPressed(-4);
        Game.ticks(2);
        c.keyReleased(-4);
        assertTrue(Game.until(c.gameScreen, 0, 100));
        // HP goes 10 − 30 and is held at 0 rather than reaching −20; MP goes 10 + 5 = 15.
        assertEquals(0, BaseScreen.party[0].hp);
        assertEquals(15, BaseScreen.party[0].mp);
    }

    @Test
    public void dialogRevealsOnePageAtATime() throws Exception {
        MainCanvas c = Game.newGame();
        BaseScreen.party[0].warpTo((short) (7 * 20 + 9), (byte) 1);
        Game.ticks(2);
        // The 100 ticks give the first page time to reveal in full before it is checked.
        Game.press(-6, 100);
        // A page is two screens of visible rows: with visibleRows at 3, textPos would read 6, then
        // 12, then more than 12.
        int page = 2 * GameData.visibleRows;
        assertEquals(3, c.gameScreen.state);
        assertEquals(page, GameScreen.textPos);
        Game.press(-5, 100);
        assertEquals(2 * page, GameScreen.textPos);
        Game.press(-5, 100);
        assertTrue(GameScreen.textPos > 2 * page);
        assertEquals(3, c.gameScreen.state);
        Game.press(-5, 2);
        // Once the last page is showing, one more confirm leaves dialog state 3.
        assertEquals(18, c.gameScreen.state);
    }
}
