import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game from Main under MicroEmulator's headless mode and walks the player in the town. */
public class WalkTest {
    private static DisplayAccess display;
    private static Dialog player;

    @BeforeClass
    public static void startGame() throws Exception {
        Headless.main(new String[]{"--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", "Main"});
        for (int i = 0; i < 200 && (GameWorld.instance == null || Pending.loading); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(500);
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        player = GameWorld.instance.player;
        assertEquals(0, GameWorld.instance.levelId);
    }

    private static void place(int row, int col) throws Exception {
        synchronized (Pending.canvas) {
            player.setRow(row);
            player.setCol(col);
        }
    }

    private static void hold(int keyCode, int ms) throws Exception {
        display.keyPressed(keyCode);
        Thread.sleep(ms);
        display.keyReleased(keyCode);
        Thread.sleep(150);
    }

    // the pixels one frame moves the player while the key is held
    private static int step(int keyCode) throws Exception {
        display.keyPressed(keyCode);
        int last = player.y;
        int found = 0;
        for (int i = 0; i < 400 && found == 0; i++) {
            Thread.sleep(2);
            found = Math.abs(player.y - last);
        }
        display.keyReleased(keyCode);
        Thread.sleep(150);
        return found >> 8;
    }

    @Test
    public void directionKeysMoveThePlayerAndTheCameraFollows() throws Exception {
        place(10, 12);
        int x = player.x;
        int scroll = GameWorld.instance.scrollX();
        hold(54, 600);
        assertTrue("player moved right", player.x > x);
        assertTrue("camera followed", GameWorld.instance.scrollX() < scroll);
        int y = player.y;
        x = player.x;
        hold(51, 300);
        assertTrue("key 3 moves up and right", player.y < y && player.x > x);
    }

    @Test
    public void wallStopsThePlayer() throws Exception {
        place(3, 12);
        hold(50, 1500);
        int y = player.y;
        assertEquals("stands on the first row below the wall", 1, player.tileRow(0));
        hold(50, 500);
        assertEquals("does not go into the wall", y, player.y);
    }

    @Test
    public void slowGroundHalvesTheSpeed() throws Exception {
        place(9, 20);
        assertEquals(4, step(56));
        place(13, 5);
        assertEquals(2, step(56));
    }
}
