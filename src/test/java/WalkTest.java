/*
 * Checks the town a new game opens and how the player moves: with keys, by touch, against walls,
 * on slow ground and beside a backdrop tile. Positions are fixed point with 8 fraction bits, so
 * tests shift right by 8 for pixels. field opens a private GameWorld field through reflection. The
 * backdrop test uses it to patch the tile array under the canvas lock, draw the world into an
 * off-screen image, and restore the tiles afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** A new game opens the town, and the player walks in it. */
public class WalkTest {

    private static Field field(String name) throws Exception {
        Field field = GameWorld.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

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
            // The clerk is id 9 in column 10, and the drunk guy is id 17 at row 8, column 18.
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
        // The scroll is added to a world position to get a screen position, so a camera following
        // the player right makes it smaller.
        assertTrue("camera followed", Game.world().scrollX() < scroll);
        int y = player.y;
        x = player.x;
        // Key code 51 held alone must move the player both up and right.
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
        // Screen position is the scaled pixel position plus the scroll. The touch lands 60 pixels
        // right of and below the player.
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
        // Held up long enough from row 3, the player ends on row 1 and moves no further.
        assertEquals("stands on the first row below the wall", 1, player.tileRow(0));
        Game.hold(Game.UP, 500);
        assertEquals("does not go into the wall", y, player.y);
    }

    @Test
    public void slowGroundHalvesTheSpeed() throws Exception {
        Game.place(9, 20);
        // At 9,20 a frame moves 4 pixels, and at 13,5 it moves half that, 2.
        assertEquals(4, step(Game.DOWN));
        Game.place(13, 5);
        assertEquals(2, step(Game.DOWN));
    }

    // a level's backdrop tile (-2) shows the sky behind it and is no ground to walk on
    @Test
    public void backdropTileShowsTheSkyAndStopsThePlayer() throws Exception {
        Game.place(1, 12);
        Thread.sleep(500);
        GameWorld world = Game.world();
        byte[] tiles = (byte[]) field("tiles").get(world);
        int cols = field("levelCols").getInt(world);
        // Tiles are stored row by row, so index 10 is row 0, column 10, and cols+14 is row 1,
        // column 14. Both are kept for restoring.
        byte wall = tiles[10];
        byte ground = tiles[cols + 14];
        Image screen = Image.createImage(240, 320);
        int[] pixel = new int[1];
        try {
            synchronized (Pending.canvas) {
                tiles[10] = -2;
                tiles[cols + 14] = -2;
                field("hasBackdrop").setBoolean(world, true);
                world.draw(screen.getGraphics());
            }
            // The pixel sampled is the middle of row 0, column 10 on 32-pixel tiles, shifted by
            // the scroll.
            screen.getRGB(pixel, 0, 1, 10 * 32 + 16 + world.scrollX(), 16 + world.scrollY(), 1, 1);
            assertTrue("sky, not black", (pixel[0] & 0xffffff) != 0);
            Game.hold(Game.RIGHT, 1500);
            // Walking right along row 1 from column 12, the player stops at column 13 because
            // column 14 is now backdrop.
            assertEquals(13, Game.player().tileCol());
            int x = Game.player().x;
            Game.hold(Game.LEFT, 300);
            assertTrue("walks back", Game.player().x < x);
        } finally {
            synchronized (Pending.canvas) {
                tiles[10] = wall;
                tiles[cols + 14] = ground;
                field("hasBackdrop").setBoolean(world, false);
            }
        }
    }
}
