/*
 * Plays whole battles through the real canvas by feeding key codes and ticks through Game, then
 * checks the shared static state: party, gold, items and story step. Most tests start a new game
 * and reach either the general's scripted fight or a random encounter. They follow the menus by
 * reading BattleScreen.state and popupId. heroTurn and command give the usual route to a chosen
 * action.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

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
        // Becomes true once the battle screen has been current, so screens seen before the battle
        // are not taken as its end.
        boolean fought = false;
        for (int i = 0; i < max; i++) {
            BaseScreen s = MainCanvas.currentScreen;
            if (s == c.battleScreen) {
                fought = true;
            } else if (fought && s != c.loadingScene && (s.state == 0 || s == c.titleScreen)) {
                return s;
            }
            // State 19 only moves on with key 48. On other screens key -5 goes in on every fifth
            // step, and plain ticks run otherwise.
            if (s == c.battleScreen && s.state == 19) {
                Game.press(48, 1);
            } else if (i % 5 == 0) {
                Game.press(-5, 1);
            } else {
                Game.ticks(1);
            }
        }
        // null means the battle did not end within max steps, which makes the caller's
        // assertEquals fail.
        return null;
    }

    /** Talks to the general, whose script starts a battle with monsters 3 and 9. */
    static void talkToGeneral(MainCanvas c) {
        BaseScreen.party[0].warpTo((short) (11 * 20 + 5), (byte) 1);
        Game.ticks(2);
        Game.press(-6, 2);
        // Up to 20 confirmations page through the dialogue until the battle screen takes over.
        for (int i = 0; i < 20 && MainCanvas.currentScreen != c.battleScreen; i++) {
            Game.press(-5, 3);
        }
    }

    @Test
    public void scriptedBattleIsWonAndTheScriptGoesOn() throws Exception {
        MainCanvas c = Game.newGame();
        talkToGeneral(c);
        assertTrue(Game.until(c.battleScreen, 1, 60));
        assertEquals(2, c.battleScreen.monsters.length);
        assertEquals(1, c.battleScreen.heroes.length);
        assertEquals(c.gameScreen, fight(c, 6000));
        // From a new game, winning this fight is expected to leave exactly 10 + 12 gold.
        assertEquals(10 + 12, Hero.gold);
        // Experience may be left over or already spent on a level, so either case counts as a
        // gain.
        assertTrue(BaseScreen.party[0].experience > 0 || BaseScreen.party[0].level > 1);
        // monster 9 always drops a soul stone
        assertTrue(EventScriptTest.count(53) >= 1);
        assertEquals(1, GameScreen.mapManager.mapId);
    }

    @Test
    public void chaserTouchingLeaderStartsRandomBattle() throws Exception {
        MainCanvas c = Game.newGame();
        BaseScreen.party[0].warpTo((short) (16 * 20 + 14), (byte) 1);
        // Up to 300 ticks let the chaser reach the leader at this spot.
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
        BaseScreen.party[0].hp = 1;
        talkToGeneral(c);
        assertTrue(Game.until(c.battleScreen, 1, 60));
        // Each monster gets agility 100 and the hero has 1 HP, so the hero is expected to fall.
        // Defeat must land on the title and reset storyStep to 0.
        for (int i = 0; i < c.battleScreen.monsters.length; i++) {
            c.battleScreen.monsters[i].agility = 100;
        }
        assertEquals(c.titleScreen, fight(c, 6000));
        assertEquals(0, Actor.storyStep);
    }

    /** Talks to the general and runs ticks until the leader's first command choice. */
    static MainCanvas heroTurn() throws Exception {
        MainCanvas c = Game.newGame();
        // With every tutorial marked shown, state 19 cannot interrupt the way to the command menu.
        for (int i = 0; i < GameData.tutorialsShown.length; i++) {
            GameData.tutorialsShown[i] = 1;
        }
        talkToGeneral(c);
        waitForHeroTurn(c);
        return c;
    }

    static void waitForHeroTurn(MainCanvas c) throws Exception {
        // playerTurn is private, so it is read by reflection. State 1 alone is not enough; it must
        // also be the party's turn.
        Field playerTurn = BattleScreen.class.getDeclaredField("playerTurn");
        playerTurn.setAccessible(true);
        for (int i = 0; i < 500 && !(c.battleScreen.state == 1 && playerTurn.getBoolean(c.battleScreen)); i++) {
            Game.ticks(1);
        }
        assertEquals(1, c.battleScreen.state);
    }

    /** Chooses command n (0 attack, 1 skill, 2 item, 3 flee) from the first one. */
    static void command(int n) {
        // Each -4 moves one command on before -5 confirms.
        for (int i = 0; i < n; i++) {
            Game.press(-4, 1);
        }
        Game.press(-5, 1);
    }

    @Test
    public void skillWithoutEnoughMpShowsMessage() throws Exception {
        MainCanvas c = heroTurn();
        BaseScreen.party[0].mp = 0;
        command(1);
        assertEquals(2, c.battleScreen.state);
        Game.press(-5, 1);
        // With zero MP the skill must stop at state 5 with popup 1 instead of reaching target
        // choice.
        assertEquals(5, c.battleScreen.state);
        assertEquals(1, c.battleScreen.popupId);
    }

    @Test
    public void healOnFullTargetIsRefused() throws Exception {
        MainCanvas c = heroTurn();
        Hero h = BaseScreen.party[0];
        h.hp = h.maxHp;
        command(1);
        Game.press(-5, 1);
        assertEquals(4, c.battleScreen.state);
        Game.press(-5, 1);
        assertEquals(5, c.battleScreen.state);
        assertEquals(2, c.battleScreen.popupId);
        // The refusal casts nothing, so MP must still equal maxMp.
        assertEquals(h.maxMp, h.mp);
    }

    @Test
    public void potionInBattleHealsAndIsSpent() throws Exception {
        MainCanvas c = heroTurn();
        BaseScreen.addItem(64);
        Hero h = BaseScreen.party[0];
        h.hp = 20;
        command(2);
        assertEquals(3, c.battleScreen.state);
        Game.press(-5, 1);
        Game.press(-5, 1);
        for (int i = 0; i < 60 && h.hp == 20; i++) {
            Game.ticks(1);
        }
        // Item 64 must restore exactly 50 HP, and its one copy must be gone afterwards.
        assertEquals(20 + 50, h.hp);
        assertEquals(0, EventScriptTest.count(64));
    }

    @Test
    public void scriptedBattleCannotBeFled() throws Exception {
        MainCanvas c = heroTurn();
        // Ten tries show that fleeing never works here. Each try must end in popup 0 on the battle
        // screen. HP is refilled each time so that defeat cannot end the loop.
        for (int i = 0; i < 10; i++) {
            command(3);
            assertEquals(c.battleScreen, MainCanvas.currentScreen);
            assertEquals(5, c.battleScreen.state);
            assertEquals(0, c.battleScreen.popupId);
            Game.press(-5, 1);
            BaseScreen.party[0].hp = BaseScreen.party[0].maxHp;
            waitForHeroTurn(c);
        }
    }

    @Test
    public void victoryRaisesTheLevelWhenExperienceSuffices() throws Exception {
        MainCanvas c = heroTurn();
        Hero h = BaseScreen.party[0];
        h.experience = 45;
        // 45 experience plus this fight's reward must reach level 2, and 30000 HP keeps the hero
        // alive until the end.
        h.maxHp = h.hp = 30000;
        assertEquals(c.gameScreen, fight(c, 6000));
        assertEquals(2, h.level);
    }

    @Test
    public void randomBattleCanBeFled() throws Exception {
        MainCanvas c = Game.newGame();
        // Tutorial 6 is marked shown so its prompt does not block the flee commands.
        GameData.tutorialsShown[6] = 1;
        Hero h = BaseScreen.party[0];
        h.maxHp = h.hp = 30000;
        h.warpTo((short) (16 * 20 + 14), (byte) 1);
        for (int i = 0; i < 300 && MainCanvas.currentScreen != c.battleScreen; i++) {
            Game.ticks(1);
        }
        for (int i = 0; i < 60 && MainCanvas.currentScreen == c.battleScreen; i++) {
            waitForHeroTurn(c);
            command(3);
            // Closes the popup that follows a flee attempt before waiting for the next turn.
            Game.press(-5, 1);
        }
        assertTrue(Game.until(c.gameScreen, 0, 100));
        // Fleeing must award no gold.
        assertEquals(0, Hero.gold);
    }

    @Test
    public void fireSkillSpendsMpAndHurtsTheTarget() throws Exception {
        MainCanvas c = heroTurn();
        Hero h = BaseScreen.party[0];
        Trigger first = c.battleScreen.monsters[0];
        int hp = first.hp;
        command(1);
        // -2 moves within the skill list, and the MP check below expects the choice to be
        // GameData.skills[2].
        Game.press(-2, 1);
        Game.press(-5, 1);
        assertEquals(4, c.battleScreen.state);
        Game.press(-5, 1);
        for (int i = 0; i < 200 && first.hp == hp; i++) {
            Game.ticks(1);
        }
        assertEquals(h.maxMp - GameData.skills[2].mpCost, h.mp);
        assertTrue(first.hp < hp);
    }
}
