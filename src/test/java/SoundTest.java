import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sound switched off in the options stays off when the MIDlet starts again; switched on, track 3 plays; a pause stops the music. */
public class SoundTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
    }

    // the MIDlet started again continues the saved game, wherever it stands: the other tests find a new game in the town
    @AfterClass
    public static void newGame() throws Exception {
        Game.newGame();
    }

    // the options are the pause menu's fourth row
    private static void openOptions() throws Exception {
        Game.openMenu();
        for (int i = 0; i < 3; i++) {
            Game.press(Game.DOWN);
        }
        // a press may first take away the message bar
        for (int i = 0; i < 3 && Game.world().currentMenu != Pending.optionsMenu; i++) {
            Game.press(Game.FIRE);
        }
        assertSame(Pending.optionsMenu, Game.world().currentMenu);
    }

    @Test
    public void soundOffIsKeptAfterARestart() throws Exception {
        openOptions();
        Game.press(Game.FIRE);
        assertFalse(Pending.soundEnabled);
        Game.press(Game.RIGHT_SOFT);
        // the MIDlet ends and starts again, its sound on until record 0 is read, as in a new run
        Main main = Main.instance;
        main.destroyApp(true);
        Thread.sleep(300);
        Main.instance = null;
        Pending.soundEnabled = true;
        main.startApp();
        // the emulator hides the old screen after it shows the new one: the game waits for startApp
        for (int i = 0; i < 40 && !Pending.hidden; i++) {
            Thread.sleep(50);
        }
        assertTrue(Pending.paused);
        main.startApp();
        Game.settle();
        assertFalse(Pending.soundEnabled);
        assertEquals("no track", 0, GameCanvas.dispatch(2));
        openOptions();
        Game.press(Game.FIRE);
        assertEquals("track 3", 1, GameCanvas.dispatch(2));
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.RIGHT_SOFT);
        Thread.sleep(800);
        assertEquals("the town's track", 1, GameCanvas.dispatch(2));
        main.pauseApp();
        assertEquals(0, GameCanvas.dispatch(2));
        main.startApp();
        assertEquals(1, GameCanvas.dispatch(2));
    }
}
