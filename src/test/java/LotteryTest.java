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

    // somebody to talk to beside the place the player scratches from: a press would talk to him instead
    // (the mayor of episode 1 stands next to a spot)
    private static boolean talkerNear(int row, int col) {
        for (int i = 0; i < Game.world().actors.size(); i++) {
            Dialog actor = (Dialog) Game.world().actors.elementAt(i);
            if (actor.kind == 1 && actor.talkScript[0] != null && Math.abs(actor.tileRow(0) - row) <= 2 && Math.abs(actor.tileCol() - col) <= 2) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void scratchCostsOneGoldAndTheSpotComesBack() throws Exception {
        GameWorld world = Game.world();
        int[] spot = null;
        for (int row = 0; row < 20 && spot == null; row++) {
            for (int col = 1; col < 24 && spot == null; col++) {
                if ((world.tileAt(row, col) == 80 || world.tileAt(row, col) == 94) && !talkerNear(row, col - 1)) {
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
