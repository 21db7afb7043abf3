import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Scripted and random battles, victory and defeat.
 */
public class BattleTest {

    /**
     * Plays a battle as a player who always picks the first command and target, and continues
     * the tutorials with key 0. Returns the screen the battle ended on.
     */
    static BaseScreen fight(MainCanvas c, int max) {
        boolean fought = false;
        for (int i = 0; i < max; i++) {
            BaseScreen s = MainCanvas.currentScreen;
            if (s == c.battleScreen) {
                fought = true;
            } else if (fought && s != c.loadingScene && (s.state == 0 || s == c.titleScreen)) {
                return s;
            }
            if (s == c.battleScreen && s.state == 19) {
                Game.press(48, 1);
            } else if (i % 5 == 0) {
                Game.press(-5, 1);
            } else {
                Game.ticks(1);
            }
        }
        return null;
    }

    @Test
    public void scriptedBattleIsWonAndTheScriptGoesOn() throws Exception {
        MainCanvas c = Game.newGame();
        BaseScreen.party[0].warpTo((short) (11 * 20 + 5), (byte) 1);
        Game.ticks(2);
        Game.press(-6, 2);
        for (int i = 0; i < 20 && MainCanvas.currentScreen != c.battleScreen; i++) {
            Game.press(-5, 3);
        }
        assertTrue(Game.until(c.battleScreen, 1, 60));
        assertEquals(2, c.battleScreen.monsters.length);
        assertEquals(1, c.battleScreen.heroes.length);
        assertEquals(c.gameScreen, fight(c, 6000));
        assertEquals(10 + 12, Hero.totalSteps);
        assertEquals(1, GameScreen.mapManager.tileCount);
    }

    @Test
    public void chaserTouchingLeaderStartsRandomBattle() throws Exception {
        MainCanvas c = Game.newGame();
        BaseScreen.party[0].warpTo((short) (16 * 20 + 14), (byte) 1);
        for (int i = 0; i < 300 && MainCanvas.currentScreen != c.battleScreen; i++) {
            Game.ticks(1);
        }
        assertTrue(Game.until(c.battleScreen, 1, 100));
        int n = c.battleScreen.monsters.length;
        assertTrue(n >= 1 && n <= 3);
    }

    @Test
    public void defeatReturnsToTitle() throws Exception {
        MainCanvas c = Game.newGame();
        BaseScreen.party[0].attackTotal = 1;
        BaseScreen.party[0].warpTo((short) (11 * 20 + 5), (byte) 1);
        Game.ticks(2);
        Game.press(-6, 2);
        for (int i = 0; i < 20 && MainCanvas.currentScreen != c.battleScreen; i++) {
            Game.press(-5, 3);
        }
        assertTrue(Game.until(c.battleScreen, 1, 60));
        for (int i = 0; i < c.battleScreen.monsters.length; i++) {
            c.battleScreen.monsters[i].critRate = 100;
        }
        assertEquals(c.titleScreen, fight(c, 6000));
        assertEquals(0, Actor.globalTick);
    }
}
