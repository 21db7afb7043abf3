/*
 * Drives the SMS mall and the paid story gate through SmsBilling.paid, which decides whether a
 * request is paid. requestGold opens the mall and asks for feature 3, and the tests then check
 * paymentFeature, paymentStep, GameData.flags and gold. The bought flags are static, so each test
 * that sets one clears it before it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The SMS mall and the story gate, through the billing stand-in.
 */
public class MallTest {

    /**
     * Runs after every test so that a paid answer never carries over into the next test.
     */
    @After
    public void unpaid() {
        SmsBilling.paid = false;
    }

    /** Opens the mall with F1 twice away from NPCs and confirms the row of feature 3. */
    static MainCanvas requestGold() throws Exception {
        MainCanvas c = Game.newGame();
        // Marking tutorial 0 as seen makes the second F1 open the mall directly.
        GameData.tutorialsShown[0] = 1;
        for (int i = 1; i <= 4; i++) {
            // Clearing flags 1 to 4 keeps every feature on offer, so the third row is always
            // feature 3.
            GameData.flags[i] = false;
        }
        // Row 20, column 2 is away from every NPC, so F1 opens the mall instead of a conversation.
        BaseScreen.party[0].warpTo((short) (20 * 20 + 2), (byte) 2);
        Game.ticks(2);
        Game.press(-6, 2);
        Game.press(-6, 2);
        assertEquals(67, c.gameScreen.state);
        Game.press(-2, 1);
        Game.press(-2, 1);
        Game.press(-5, 2);
        assertEquals(3, BaseScreen.paymentFeature);
        // The 20 ticks give the billing request time to finish.
        Game.press(-5, 20);
        return c;
    }

    @Test
    public void unpaidRequestFailsAndGrantsNothing() throws Exception {
        MainCanvas c = requestGold();
        // Unpaid, the request stops at payment step 2, and one more confirm clears paymentFeature
        // to −1.
        assertEquals(2, BaseScreen.paymentStep);
        Game.press(-5, 2);
        assertEquals(-1, BaseScreen.paymentFeature);
        assertFalse(GameData.flags[3]);
        assertEquals(0, Hero.gold);
        assertEquals(67, c.gameScreen.state);
    }

    @Test
    public void paidFeatureIsGrantedAndListedNoMore() throws Exception {
        SmsBilling.paid = true;
        MainCanvas c = requestGold();
        Game.press(-5, 2);
        assertTrue(GameData.flags[3]);
        assertEquals(20000, Hero.gold);
        // reopened, the third row now asks for feature 4
        Game.press(-7, 2);
        Game.press(-6, 2);
        Game.press(-6, 2);
        Game.press(-2, 1);
        Game.press(-2, 1);
        Game.press(-5, 2);
        assertEquals(4, BaseScreen.paymentFeature);
        // The flag is cleared so later tests see feature 3 as unbought.
        GameData.flags[3] = false;
    }

    @Test
    public void storyGateAtStep8StaysShutUnpaid() throws Exception {
        MainCanvas c = Game.newGame();
        GameData.flags[0] = false;
        EventScriptTest.talk(c, 21 * 20 + 10, 2);
        assertEquals(2, GameScreen.mapManager.mapId);
        // Row 10, column 4 on map 2, facing 3: in front of the gate.
        BaseScreen.party[0].warpTo((short) (10 * 15 + 4), (byte) 3);
        Game.ticks(2);
        Game.press(-6, 2);
        for (int i = 0; i < 10 && BaseScreen.paymentFeature < 0; i++) {
            Game.press(-5, 3);
        }
        assertEquals(0, BaseScreen.paymentFeature);
        assertEquals(8, Actor.storyStep);
        Game.press(-5, 20);
        Game.press(-5, 2);
        Game.ticks(5);
        assertEquals(0, BaseScreen.paymentFeature);
        // With the payment still unpaid, feature 0 stays requested and the screen is left in state
        // 1.
        assertEquals(1, c.gameScreen.state);
    }

    @Test
    public void levelRowIsRefusedAboveLevel96() throws Exception {
        MainCanvas c = Game.newGame();
        GameData.tutorialsShown[0] = 1;
        for (int i = 1; i <= 4; i++) {
            GameData.flags[i] = false;
        }
        // Level 97 on the third member is what makes the level row refuse.
        BaseScreen.party[2].level = 97;
        BaseScreen.party[0].warpTo((short) (20 * 20 + 2), (byte) 2);
        Game.ticks(2);
        Game.press(-6, 2);
        Game.press(-6, 2);
        for (int i = 0; i < 3; i++) {
            Game.press(-2, 1);
        }
        Game.press(-5, 2);
        // Three down presses select the fourth row, and state 68 opens without any payment
        // request.
        assertEquals(68, c.gameScreen.state);
        assertEquals(-1, BaseScreen.paymentFeature);
    }

    @Test
    public void boughtFlagIsReadBackAtStart() throws Exception {
        SmsBilling.paid = true;
        requestGold();
        Game.press(-5, 2);
        GameData.flags[3] = false;
        // The flag is cleared in memory first, so only initMenu can set it true again.
        MainCanvas.currentScreen.initMenu();
        assertTrue(GameData.flags[3]);
        GameData.flags[3] = false;
    }
}
