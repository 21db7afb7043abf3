/*
 * Checks helper rules: randomRange keeps to its inclusive bounds and returns the first bound when
 * the two are reversed, and shuffledIndices covers 1 to n. It also checks that the save-slot and
 * system-menu cursors wrap at both ends under keys -1 and -2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Rules the jobs rest on: random ranges, shuffled turn orders and list wrapping.
 */
public class RulesTest {

    @Test
    public void randomRangeIncludesBothEndsAndNothingElse() {
        boolean low = false;
        boolean high = false;
        for (int i = 0; i < 2000; i++) {
            int r = MainCanvas.randomRange(3, 5);
            assertTrue(r >= 3 && r <= 5);
            low |= r == 3;
            high |= r == 5;
        }
        // An exclusive upper bound would leave high false and fail here.
        assertTrue(low && high);
        assertEquals(7, MainCanvas.randomRange(7, 2));
    }

    @Test
    public void shuffledIndicesIsAPermutationOfOneToN() {
        int[] order = MainCanvas.shuffledIndices(6);
        // Length 7 lets values 1 to 6 index directly; any value above 6 or below 0 throws.
        boolean[] seen = new boolean[7];
        for (int i = 0; i < order.length; i++) {
            seen[order[i]] = true;
        }
        for (int v = 1; v <= 6; v++) {
            assertTrue(seen[v]);
        }
    }

    @Test
    public void saveSlotsWrapBothWays() throws Exception {
        MainCanvas c = PartyMenuTest.openEntry(6);
        Game.press(-5, 2);
        GameScreen.saveSlot = 0;
        // From slot 0, key -1 wraps to slot 2, so the slots run 0 to 2.
        Game.press(-1, 1);
        assertEquals(2, GameScreen.saveSlot);
        Game.press(-2, 1);
        assertEquals(0, GameScreen.saveSlot);
        assertEquals(5, c.gameScreen.state);
    }

    @Test
    public void systemMenuListWrapsBothWays() throws Exception {
        PartyMenuTest.openEntry(6);
        // The cursor starts at 0, so wrapping to 4 means the list has five entries.
        Game.press(-1, 1);
        assertEquals(4, GameScreen.menuCursor);
        Game.press(-2, 1);
        assertEquals(0, GameScreen.menuCursor);
    }
}
