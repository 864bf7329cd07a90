import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The town's lottery spots: a scratch costs one gold, and the spot comes back. */
public class LotteryTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
    }

    @Test
    public void scratchCostsOneGoldAndTheSpotComesBack() throws Exception {
        GameWorld world = Game.world();
        int[] spot = null;
        for (int row = 0; row < 20 && spot == null; row++) {
            for (int col = 1; col < 24 && spot == null; col++) {
                if (world.tileAt(row, col) == 80 || world.tileAt(row, col) == 94) {
                    spot = new int[]{row, col};
                }
            }
        }
        synchronized (Pending.canvas) {
            world.addGold(10, true);
        }
        int gold = world.gold;
        Game.place(spot[0], spot[1] - 1);
        Game.hold(Game.RIGHT, 100);
        // a press may first take away the message bar
        for (int i = 0; i < 3 && world.gold == gold; i++) {
            Game.press(Game.FIRE);
        }
        int scratched = world.tileAt(spot[0], spot[1]);
        assertTrue("being scratched", scratched == 81 || scratched == 82);
        Thread.sleep(2000);
        assertFalse(world.isBusy());
        int tile = world.tileAt(spot[0], spot[1]);
        assertEquals("one gold, and 100 back on a lucky ticket", tile == 94 ? gold + 99 : gold - 1, world.gold);
        assertTrue(tile == 80 || tile == 94);
    }
}
