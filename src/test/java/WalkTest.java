import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A new game opens the town, and the player walks in it. */
public class WalkTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
    }

    // the pixels one frame moves the player while the key is held
    private static int step(int keyCode) throws Exception {
        Dialog player = Game.player();
        int last = player.y;
        int found = 0;
        Game.down(keyCode);
        for (int i = 0; i < 400 && found == 0; i++) {
            Thread.sleep(2);
            found = Math.abs(player.y - last);
        }
        Game.up(keyCode);
        return found >> 8;
    }

    @Test
    public void newGameOpensTheTownWithItsPeople() {
        assertEquals(0, Game.world().levelId);
        boolean clerk = false;
        boolean drunk = false;
        for (int i = 0; i < Game.world().actors.size(); i++) {
            Dialog actor = (Dialog) Game.world().actors.elementAt(i);
            clerk |= actor.state[8] == 9 && actor.tileCol() == 10;
            drunk |= actor.state[8] == 17 && actor.tileRow(0) == 8 && actor.tileCol() == 18;
        }
        assertTrue(clerk && drunk);
    }

    @Test
    public void directionKeysMoveThePlayerAndTheCameraFollows() throws Exception {
        Game.place(10, 12);
        // the camera catches up with the player
        Thread.sleep(500);
        Dialog player = Game.player();
        int x = player.x;
        int scroll = Game.world().scrollX();
        Game.hold(Game.RIGHT, 600);
        assertTrue("player moved right", player.x > x);
        assertTrue("camera followed", Game.world().scrollX() < scroll);
        int y = player.y;
        x = player.x;
        Game.hold(51, 300);
        assertTrue("key 3 moves up and right", player.y < y && player.x > x);
    }

    @Test
    public void playerWalksWhereTheScreenIsTouched() throws Exception {
        Game.place(10, 12);
        // the camera catches up with the player
        Thread.sleep(500);
        Dialog player = Game.player();
        int x = player.x;
        int y = player.y;
        int screenX = GameWorld.scale(x >> 8) + Game.world().scrollX();
        int screenY = GameWorld.scale(y >> 8) + Game.world().scrollY();
        Game.touch(screenX + 60, screenY + 60, 400);
        assertTrue("walked right and down", player.x > x && player.y > y);
    }

    @Test
    public void wallStopsThePlayer() throws Exception {
        Game.place(3, 14);
        Game.hold(Game.UP, 1500);
        Dialog player = Game.player();
        int y = player.y;
        assertEquals("stands on the first row below the wall", 1, player.tileRow(0));
        Game.hold(Game.UP, 500);
        assertEquals("does not go into the wall", y, player.y);
    }

    @Test
    public void slowGroundHalvesTheSpeed() throws Exception {
        Game.place(9, 20);
        assertEquals(4, step(Game.DOWN));
        Game.place(13, 5);
        assertEquals(2, step(Game.DOWN));
    }
}
