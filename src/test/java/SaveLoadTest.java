/*
 * Drives save, load, continue-from-title, empty-slot refusal, record store persistence and the
 * sound toggle through simulated key presses. The helper saveInSlot0 is the shared setup: it
 * reaches the save slot screen (state 5) through PartyMenuTest.openMenu with entry 6 and saves
 * into slot 0. Later tests then load that save from the game or the title. slotSteps marks an
 * empty slot with -1 and a filled one with a value of 0 or more.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Saving and loading through the system menu, continuing from the title, and sound on and off.
 */
public class SaveLoadTest {

    /** Saves the running game into slot 0 through the system menu's save entry. */
    static MainCanvas saveInSlot0(MainCanvas c) throws Exception {
        PartyMenuTest.openMenu(c, 6);
        Game.press(-5, 2);
        assertEquals(5, c.gameScreen.state);
        GameScreen.saveSlot = 0;
        // Confirming a slot enters state 7; Game.until then waits up to 60 for the return to state
        // 5.
        Game.press(-5, 2);
        assertEquals(7, c.gameScreen.state);
        assertTrue(Game.until(c.gameScreen, 5, 60));
        assertTrue(BaseScreen.slotSteps[0] >= 0);
        return c;
    }

    @Test
    public void loadRestoresTheSavedGame() throws Exception {
        MainCanvas c = saveInSlot0(Game.newGame());
        // Every change below comes after the save, so a correct load must undo all of them.
        Hero.gold = 777;
        BaseScreen.addItem(64);
        BaseScreen.party[0].warpTo((short) 150, (byte) 3);
        Actor.storyStep = 5;
        // These three presses lead from the save slot screen to state 6, where a slot is picked
        // for loading.
        Game.press(-7, 2);
        Game.press(-2, 1);
        Game.press(-5, 2);
        assertEquals(6, c.gameScreen.state);
        GameScreen.saveSlot = 0;
        Game.press(-5, 2);
        assertTrue(Game.until(c.gameScreen, 0, 200));
        // The expected values are those of the new game at save time: no gold, no item 64, story
        // step 1, tile 142, facing 2.
        assertEquals(0, Hero.gold);
        assertEquals(0, EventScriptTest.count(64));
        assertEquals(1, Actor.storyStep);
        assertEquals(142, BaseScreen.party[0].tileIndex);
        assertEquals(2, BaseScreen.party[0].facing);
    }

    @Test
    public void continueFromTitleLandsOnSavedMapAndTile() throws Exception {
        MainCanvas c = Game.newGame();
        // Setting map 1 and tile 150 before saving gives continue a position that differs from a
        // fresh start.
        BaseScreen.party[0].warpTo((short) 150, (byte) 1);
        saveInSlot0(c);
        c = Game.toTitle();
        c.titleScreen.selection = 1;
        Game.press(-5, 2);
        assertEquals(3, c.titleScreen.state);
        GameScreen.saveSlot = 0;
        Game.press(-5, 2);
        assertTrue(Game.until(c.gameScreen, 0, 200));
        assertEquals(1, GameScreen.mapManager.mapId);
        assertEquals(150, BaseScreen.party[0].tileIndex);
    }

    @Test
    public void emptySlotRefusesToLoad() throws Exception {
        MainCanvas c = Game.toTitle();
        // Marking slot 2 empty makes the load request fail, so the title stays current in state 3.
        BaseScreen.slotSteps[2] = -1;
        c.titleScreen.selection = 1;
        Game.press(-5, 2);
        GameScreen.saveSlot = 2;
        Game.press(-5, 2);
        assertEquals(c.titleScreen, MainCanvas.currentScreen);
        assertEquals(3, c.titleScreen.state);
    }

    @Test
    public void saveSurvivesReopeningTheStore() throws Exception {
        saveInSlot0(Game.newGame());
        // The save is written as record 1 of the store named "save".
        RecordStore store = RecordStore.openRecordStore("save", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertTrue(record.length > 0);
        BaseScreen.slotSteps[0] = -1;
        // initMenu rebuilds slotSteps from the store, so the cleared entry comes back as 0 or
        // more.
        MainCanvas.currentScreen.initMenu();
        assertTrue(BaseScreen.slotSteps[0] >= 0);
    }

    @Test
    public void soundOffStopsAndOnStartsTheMapTrack() throws Exception {
        BaseScreen.soundOn = true;
        MainCanvas c = PartyMenuTest.openEntry(6);
        // Two steps down from the first entry reach the sound option, which opens state 40.
        Game.press(-2, 1);
        Game.press(-2, 1);
        Game.press(-5, 2);
        assertEquals(40, c.gameScreen.state);
        GameScreen.menuCursor = 1;
        Game.press(-5, 2);
        assertFalse(BaseScreen.soundOn);
        // Turning sound off also stops the music and sets currentTrack to -1; turning it back on
        // restarts track 1.
        assertEquals(-1, BaseScreen.currentTrack);
        GameScreen.menuCursor = 0;
        Game.press(-5, 2);
        assertTrue(BaseScreen.soundOn);
        assertEquals(1, BaseScreen.currentTrack);
    }
}
