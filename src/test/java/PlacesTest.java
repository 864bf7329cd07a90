import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The places beyond the town: warps lead there and back, the travel tab moves the player unless travel is locked. */
public class PlacesTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
    }

    private static void assertAt(int level, int row, int col) {
        assertEquals(level, Game.world().levelId);
        assertEquals(row, Game.player().tileRow(0));
        assertEquals(col, Game.player().tileCol());
    }

    private static void openTravelTab() throws Exception {
        Game.openMenu();
        for (int i = 0; i < 2; i++) {
            Game.press(Game.RIGHT);
            Game.closeHint();
        }
    }

    @Test
    public void walkIntoTheHarbourAndTravelBack() throws Exception {
        Game.place(10, 22);
        Game.hold(Game.RIGHT, 500);
        Game.settle();
        assertAt(2, 5, 1);
        openTravelTab();
        // the first row is the town square
        Game.press(Game.FIRE);
        Game.settle();
        assertEquals(0, Game.world().mode);
        assertAt(0, 10, 12);
    }

    // the table's rows make one walk from the town through every warp and back
    @Test
    public void everyWarpLeadsToItsDestination() throws Exception {
        int[] keys = {Game.UP, Game.RIGHT, Game.DOWN, Game.LEFT};
        for (int i = 0; i < Pending.warpTable.length; i++) {
            byte[] warp = Pending.warpTable[i];
            // the way in, which the player faces on arrival
            int way = warp[8] / 2;
            Game.place(warp[2] + (way == 0 ? 1 : way == 2 ? -1 : 0), warp[1] + (way == 1 ? -1 : way == 3 ? 1 : 0));
            Game.hold(keys[way], 500);
            Game.settle();
            assertAt(warp[5], warp[7], warp[6]);
        }
        assertEquals(0, Game.world().levelId);
    }

    @Test
    public void travelTabIsRefusedWhileTravelIsLocked() throws Exception {
        Game.place(12, 16);
        Game.world().travelLocked = true;
        try {
            openTravelTab();
            assertEquals(Pending.getString(64), Game.world().currentMenu.items[0]);
            Game.press(Game.FIRE);
            assertEquals(2, Game.world().mode);
            assertAt(0, 12, 16);
        } finally {
            Game.world().travelLocked = false;
            for (int i = 0; i < 10 && Game.world().mode != 0; i++) {
                Game.press(Game.RIGHT_SOFT);
            }
        }
    }
}
