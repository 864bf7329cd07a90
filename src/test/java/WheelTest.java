/*
 * Checks the wheel table: placing chips by touch, spinning, the gold and money counts it settles,
 * and how bets cover numbers, pay out and are reached. Game.sit seats the player and returns the
 * Battle table. Pending.itemData gives each spot's x, y, width and height, and for a bet also the
 * numbers it covers. The last test walks the arrow moves between spots from spot 0 and taps each
 * spot's centre.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The wheel in the town: chips on a number and on red, a spin, and the gold pays what the number drawn says; the bets' rules. */
public class WheelTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
    }

    @Test
    public void spinPaysTheNumberDrawn() throws Exception {
        GameWorld world = Game.world();
        // at the wheel's right end: the quest giver may stand next to its middle
        Battle table = Game.sit(4, 7, 100);
        int[] counted = {world.itemCounts[2], world.itemCounts[3]};
        // a tap on 17 and one on red place a $1 chip each; the table's hints are closed first
        for (int item = 17; item <= 129; item += 112) {
            Game.closePopups();
            int[] spot = Pending.itemData[item];
            Game.touch(spot[0] + spot[2] / 2, spot[1] + spot[3] / 2, 100);
            assertEquals(1, table.stakes[item]);
        }
        Game.closePopups();
        // Two $1 chips leave 98 of the 100 gold.
        assertEquals(98, world.gold);
        Game.press(35);
        assertEquals("spinning", 103, table.screen);
        Game.press(-6);
        assertEquals("the left soft key skips the spin", 100, table.screen);
        int number = table.number;
        // A hit on 17 pays 36, and red pays 2, less the 2 staked. Drawing 0 gives 0 + 0 - 2 = -2,
        // which leaves 98 gold.
        int gain = (number == 17 ? 36 : 0) + (Battle.covers(129, number) ? 2 : 0) - 2;
        assertEquals("drew " + number, 100 + gain, world.gold);
        // A win adds its amount to itemCounts[2], and a loss or a draw adds it to itemCounts[3].
        // For a gain of -2, itemCounts[3] grows by 2.
        assertEquals("the money line", counted[gain > 0 ? 0 : 1] + Math.abs(gain), world.itemCounts[gain > 0 ? 2 : 3]);
        Game.press(Game.RIGHT_SOFT);
        Thread.sleep(500);
        assertEquals("back in the town", 0, world.mode);
    }

    @Test
    public void betsCoverAndPay() throws Exception {
        int[][] kinds = {{0, 35}, {37, 17}, {94, 11}, {106, 8}, {128, 8}, {129, 1}, {131, 1}, {135, 2}, {138, 2}, {141, 5}};
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(String.valueOf(kinds[i][1]), Battle.itemName(kinds[i][0]));
        }
        assertEquals(152, Pending.itemData.length);
        for (int n = 0; n <= 36; n++) {
            assertEquals("a single number", 7, Pending.itemData[n].length);
            assertTrue(Battle.covers(n, n));
            // Comparing with != means exactly one of red and black covers each number from 1 to
            // 36, and neither covers 0.
            assertEquals("red or black, not both; zero neither", n > 0, Battle.covers(129, n) != Battle.covers(130, n));
        }
        assertTrue("1 red, 2 black", Battle.covers(129, 1) && Battle.covers(130, 2) && Battle.covers(129, 36) && Battle.covers(130, 35));
        assertTrue("the first four", Battle.covers(128, 0) && Battle.covers(128, 3));
        assertFalse("no outside bet covers zero", Battle.covers(131, 0) || Battle.covers(133, 0) || Battle.covers(135, 0) || Battle.covers(138, 0));
        Battle table;
        synchronized (Pending.canvas) {
            table = new Battle(Game.world(), 1, 0, false);
        }
        table.stakes[129] = 10;
        table.stakes[130] = 10;
        table.stakes[0] = 1;
        // With 10 on red, 10 on black and 1 on 0, drawing 0 returns 36 from the single chip alone.
        // Drawing 3 returns 20 from red.
        assertEquals("zero: red and black lose", 36, table.wheelPayout(0));
        assertEquals("red wins, black loses", 20, table.wheelPayout(3));
        table.stakes[37] = 5;
        // Element 7 of the split's data is one of its numbers, and 5 chips add 90 to the 20 from
        // red.
        assertEquals("a split pays 17:1", 20 + 90, table.wheelPayout(Pending.itemData[37][7]));
    }

    @Test
    public void everySpotIsTappedAndReachedWithTheArrows() {
        boolean[] reached = new boolean[Pending.itemData.length];
        reached[0] = true;
        // Passes repeat until one adds no new spot, spreading the reached set from spot 0 along
        // the four arrow moves.
        for (int changed = 1; changed > 0; ) {
            changed = 0;
            for (int i = 0; i < reached.length; i++) {
                for (int direction = 0; reached[i] && direction < 4; direction++) {
                    int next = Battle.nextSpot(i, direction);
                    changed += reached[next] ? 0 : 1;
                    reached[next] = true;
                }
            }
        }
        for (int i = 0; i < reached.length; i++) {
            int[] spot = Pending.itemData[i];
            // Tapping a spot's centre must find that same spot.
            assertEquals("tapped", i, Battle.spotAt(spot[0] + spot[2] / 2, spot[1] + spot[3] / 2));
            assertTrue("reached " + i, reached[i]);
        }
    }
}
