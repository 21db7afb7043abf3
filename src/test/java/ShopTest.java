/*
 * Drives the merchant's shop through key presses. openShop forces shopMode 0, sets the gold and
 * places the hero at tile 149 on map 1. It then talks with key -6 and confirms until the shop
 * opens in state 18. Item 2 costs 100 to buy (1000 drops to 900) and sells for 100/4 = 25. Items
 * the first party member wears are left out of the sell list, which only offers spare copies.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The merchant's shop: buying, refusing for want of gold, selling.
 */
public class ShopTest {

    /** Talks to the merchant and stops in the shop (state 18). */
    static MainCanvas openShop(int gold) throws Exception {
        MainCanvas c = Game.newGame();
        c.gameScreen.shopMode = 0;
        Hero.gold = gold;
        BaseScreen.party[0].warpTo((short) (7 * 20 + 9), (byte) 1);
        Game.ticks(2);
        Game.press(-6, 2);
        // Up to ten confirms step through the dialogue; the assert fails if state 18 never comes.
        for (int i = 0; i < 10 && c.gameScreen.state != 18; i++) {
            Game.press(-5, 3);
        }
        assertEquals(18, c.gameScreen.state);
        return c;
    }

    @Test
    public void buyTakesThePriceAndAddsTheItem() throws Exception {
        MainCanvas c = openShop(1000);
        Game.press(-5, 3);
        assertEquals(19, c.gameScreen.state);
        // The next two confirms pick the first item and buy it.
        Game.press(-5, 3);
        Game.press(-5, 3);
        assertEquals(900, Hero.gold);
        assertEquals(1, EventScriptTest.count(2));
        // Two presses of -7 followed by confirms lead back to normal play, state 0.
        Game.press(-7, 3);
        Game.press(-7, 3);
        for (int i = 0; i < 5 && c.gameScreen.state != 0; i++) {
            Game.press(-5, 3);
        }
        assertEquals(0, c.gameScreen.state);
    }

    @Test
    public void buyIsRefusedWithoutEnoughGold() throws Exception {
        MainCanvas c = openShop(50);
        Game.press(-5, 3);
        Game.press(-5, 3);
        // With 50 gold against a price of 100 the shop shows popup 10 in state 23, leaving gold
        // and inventory as they were.
        assertEquals(23, c.gameScreen.state);
        assertEquals(10, c.gameScreen.popupId);
        assertEquals(50, Hero.gold);
        assertEquals(0, BaseScreen.inventory.size());
    }

    @Test
    public void sellPaysAQuarterAndRemovesTheLastOne() throws Exception {
        MainCanvas c = openShop(0);
        BaseScreen.addItem(2);
        if (c.gameScreen.shopMode == 0) {
            // Key -2 moves the choice off buying, so the next confirm opens the sell list, state
            // 20.
            Game.press(-2, 1);
        }
        Game.press(-5, 3);
        assertEquals(20, c.gameScreen.state);
        assertEquals(1, BaseScreen.itemList.size());
        Game.press(-5, 3);
        Game.press(-5, 3);
        assertEquals(100 / 4, Hero.gold);
        assertEquals(0, EventScriptTest.count(2));
        assertEquals(0, BaseScreen.itemList.size());
    }

    @Test
    public void wornItemIsNotOfferedForSale() throws Exception {
        MainCanvas c = openShop(0);
        BaseScreen.addItem(0);
        // Setting weapon to 0 equips the only copy of item 0, so it must not appear in itemList.
        BaseScreen.party[0].weapon = 0;
        if (c.gameScreen.shopMode == 0) {
            Game.press(-2, 1);
        }
        Game.press(-5, 3);
        for (int i = 0; i < BaseScreen.itemList.size(); i++) {
            assertFalse(((Record) BaseScreen.itemList.elementAt(i)).itemId == 0);
        }
    }

    @Test
    public void sellingTheSpareCopyStopsOfferingTheWornOne() throws Exception {
        MainCanvas c = openShop(0);
        BaseScreen.addItem(0);
        BaseScreen.addItem(0);
        BaseScreen.party[0].weapon = 0;
        if (c.gameScreen.shopMode == 0) {
            Game.press(-2, 1);
        }
        Game.press(-5, 3);
        // Of two copies one is worn, so only one is offered; after the sale the worn copy stays
        // and the list is empty.
        assertEquals(1, BaseScreen.itemList.size());
        Game.press(-5, 3);
        Game.press(-5, 3);
        assertEquals(0, BaseScreen.itemList.size());
        assertEquals(1, EventScriptTest.count(0));
    }
}
