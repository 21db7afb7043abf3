/*
 * Drives the party menu through real key presses: tutorials, equipment, items, skills, training
 * and quitting to the title. openEntry and openMenu open the menu and confirm an entry, and the
 * tests then follow screen states, popups and hero stats. train and confirmTraining add soul
 * stones and confirm training of the first skill.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The party menu: tutorials, status, equipment, items and the system menu's quit.
 */
public class PartyMenuTest {

    /** Opens the party menu and confirms entry n, its tutorial already seen. */
    static MainCanvas openEntry(int n) throws Exception {
        return openMenu(Game.newGame(), n);
    }

    /** Opens the party menu of the running game and confirms entry n. */
    static MainCanvas openMenu(MainCanvas c, int n) {
        // Marking every tutorial as seen makes a confirmed entry open its screen directly.
        for (int i = 0; i < GameData.tutorialsShown.length; i++) {
            GameData.tutorialsShown[i] = 1;
        }
        Game.press(-7, 2);
        // The right soft key opens the menu in state 2.
        assertEquals(2, c.gameScreen.state);
        // Right presses move the cursor until it reaches n; an n the cursor never reaches loops
        // forever.
        while (GameScreen.menuCursor != n) {
            Game.press(-4, 1);
        }
        Game.press(-5, 2);
        return c;
    }

    @Test
    public void firstVisitShowsTwoTutorialPagesThenStatus() throws Exception {
        MainCanvas c = Game.newGame();
        GameData.tutorialsShown[1] = 0;
        Game.press(-7, 2);
        while (GameScreen.menuCursor != 0) {
            Game.press(-4, 1);
        }
        Game.press(-5, 2);
        assertEquals(51, c.gameScreen.state);
        // Key 48 turns a tutorial page: the first press stays in state 51 and the second opens
        // status, state 9.
        Game.press(48, 2);
        assertEquals(51, c.gameScreen.state);
        Game.press(48, 2);
        assertEquals(9, c.gameScreen.state);
        Game.press(-7, 2);
        Game.press(-7, 2);
        assertEquals(0, c.gameScreen.state);
    }

    @Test
    public void equippingAddsBonusOnceOnly() throws Exception {
        // Emptying the inventory first makes the item added afterwards the only one listed.
        BaseScreen.inventory.removeAllElements();
        MainCanvas c = openEntry(1);
        // The item is added after the menu opens, and the list built on confirm still includes it.
        BaseScreen.addItem(0);
        int strength = BaseScreen.party[0].attack;
        assertEquals(10, c.gameScreen.state);
        Game.press(-5, 2);
        assertEquals(11, c.gameScreen.state);
        Game.press(-5, 2);
        assertEquals(0, BaseScreen.party[0].weapon);
        assertEquals(strength + 5, BaseScreen.party[0].attack);
        Game.press(-5, 2);
        Game.press(-5, 2);
        // Confirming the same weapon again leaves attack at strength + 5, so the bonus is not
        // added twice.
        assertEquals(strength + 5, BaseScreen.party[0].attack);
    }

    @Test
    public void returnOnAnEmptyEquipmentListGoesOn() throws Exception {
        BaseScreen.inventory.removeAllElements();
        MainCanvas c = openEntry(1);
        Game.press(-2, 2);
        // A confirm opens the list (state 11) even when nothing is listed, and the next confirm
        // returns to state 10.
        Game.press(-5, 2);
        assertEquals(11, c.gameScreen.state);
        Game.press(-5, 2);
        assertEquals(10, c.gameScreen.state);
    }

    @Test
    public void helmetRowListsAndEquipsHelmets() throws Exception {
        BaseScreen.inventory.removeAllElements();
        MainCanvas c = openEntry(1);
        BaseScreen.addItem(11);
        int maxHp = BaseScreen.party[0].maxHp;
        Game.press(-2, 2);
        // Two down presses select the helmet row.
        Game.press(-2, 2);
        Game.press(-5, 2);
        assertEquals(11, c.gameScreen.state);
        Game.press(-5, 2);
        assertEquals(11, BaseScreen.party[0].helmet);
        // Helmet 11 adds 20 to maxHp.
        assertEquals(maxHp + 20, BaseScreen.party[0].maxHp);
    }

    @Test
    public void potionHealsOnceThenIsRefusedOnFullTarget() throws Exception {
        MainCanvas c = openEntry(2);
        BaseScreen.addItem(64);
        BaseScreen.addItem(64);
        Hero h = BaseScreen.party[0];
        h.hp = h.maxHp - 60;
        // Right presses step through the item tabs until tab 4, the one holding potion 64.
        while (c.gameScreen.tabIndex != 4) {
            Game.press(-4, 2);
        }
        Game.press(-5, 2);
        Game.press(-5, 2);
        Game.press(-5, 2);
        // The potion heals 50: maxHp − 60 becomes maxHp − 10, and one of the two potions is spent.
        assertEquals(h.maxHp - 10, h.hp);
        assertEquals(1, EventScriptTest.count(64));
        // The 40 ticks let the result popup clear before the next use.
        Game.ticks(40);
        h.hp = h.maxHp;
        Game.press(-5, 2);
        Game.press(-5, 2);
        Game.press(-5, 2);
        // On a full-HP target the use is refused with popup 2, and the potion count stays at 1.
        assertEquals(2, c.gameScreen.popupId);
        assertEquals(1, EventScriptTest.count(64));
    }

    @Test
    public void lastPotionUsedEmptiesTheList() throws Exception {
        MainCanvas c = openEntry(2);
        BaseScreen.addItem(64);
        BaseScreen.party[0].hp = 1;
        while (c.gameScreen.tabIndex != 4) {
            Game.press(-4, 2);
        }
        Game.press(-5, 2);
        Game.press(-5, 2);
        Game.press(-5, 2);
        // Using the only potion removes its row, so the list is empty.
        assertEquals(0, BaseScreen.itemList.size());
    }

    @Test
    public void systemMenuQuitsToTitle() throws Exception {
        MainCanvas c = openEntry(6);
        assertEquals(39, c.gameScreen.state);
        for (int i = 0; i < 4; i++) {
            // Four down presses reach the quit row.
            Game.press(-2, 1);
        }
        Game.press(-5, 2);
        assertEquals(true, Game.until(c.titleScreen, 1, 100));
        // Quitting resets the story step to 0.
        assertEquals(0, Actor.storyStep);
    }

    @Test
    public void healSkillSpendsMpAndRaisesHp() throws Exception {
        MainCanvas c = openEntry(3);
        Hero h = BaseScreen.party[0];
        h.hp = 10;
        Game.press(-5, 2);
        Game.press(-5, 2);
        Game.press(-5, 2);
        // A new game starts with full MP, so MP reads maxMp minus the cost of skill 1.
        assertEquals(h.maxMp - GameData.skills[1].mpCost, h.mp);
        assertEquals(true, h.hp > 10);
        assertEquals(26, c.gameScreen.state);
    }

    @Test
    public void healSkillIsRefusedWithoutMp() throws Exception {
        MainCanvas c = openEntry(3);
        Hero h = BaseScreen.party[0];
        h.hp = 10;
        h.mp = 0;
        Game.press(-5, 2);
        // With no MP the first confirm gives popup 1 and no healing.
        assertEquals(1, c.gameScreen.popupId);
        assertEquals(10, h.hp);
    }

    /** Opens training with the given soul stones and confirms training of the first skill. */
    static MainCanvas train(int stones) throws Exception {
        MainCanvas c = Game.newGame();
        for (int i = 0; i < stones; i++) {
            BaseScreen.addItem(53);
        }
        return confirmTraining(c);
    }

    /** Opens training in the running game and confirms training of the first skill. */
    static MainCanvas confirmTraining(MainCanvas c) {
        openMenu(c, 4);
        Game.press(-5, 2);
        Game.press(-5, 2);
        Game.press(-5, 2);
        // The 40 ticks let the training result show before the state is checked.
        Game.ticks(40);
        return c;
    }

    @Test
    public void trainingSpendsSoulStonesToRaiseTheSkill() throws Exception {
        MainCanvas c = train(5);
        assertEquals(34, c.gameScreen.state);
        // One stone raises the skill from level 1 to 2, leaving 5 − 1 = 4.
        assertEquals(2, BaseScreen.party[0].skills[0][2]);
        assertEquals(4, EventScriptTest.count(53));
    }

    @Test
    public void trainingPaysTheCostAcrossSoulStoneKinds() throws Exception {
        MainCanvas c = Game.newGame();
        // At level 3, two stones of each kind (4 in all) are held, and one is left afterwards, so
        // 3 were spent across both kinds.
        BaseScreen.party[0].skills[0][2] = 3;
        BaseScreen.addItem(54);
        BaseScreen.addItem(53);
        BaseScreen.addItem(53);
        BaseScreen.addItem(54);
        confirmTraining(c);
        assertEquals(34, c.gameScreen.state);
        assertEquals(1, EventScriptTest.count(53) + EventScriptTest.count(54));
    }

    @Test
    public void trainingWithoutSoulStonesChangesNothing() throws Exception {
        MainCanvas c = train(0);
        // With no stones training fails (state 35) and the skill stays at level 1.
        assertEquals(35, c.gameScreen.state);
        assertEquals(1, BaseScreen.party[0].skills[0][2]);
    }
}
