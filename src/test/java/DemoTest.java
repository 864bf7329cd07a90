import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;

/** The demo build: closed places, its end, and its progress taken into the full game through the pause menu's row 903. */
public class DemoTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
    }

    // the other tests find the full build with a new game in the town
    @AfterClass
    public static void fullBuild() throws Exception {
        restart("MANIFEST.MF");
        Game.newGame();
    }

    // the MIDlet starts again with the attributes of a manifest
    private static void restart(String manifest) throws Exception {
        Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        JadProperties attributes = (JadProperties) jad.get(MIDletBridge.getMicroEmulator());
        attributes.clear();
        attributes.read(new FileInputStream("target/classes/META-INF/" + manifest));
        Main main = Main.instance;
        main.destroyApp(true);
        Thread.sleep(300);
        Main.instance = null;
        main.startApp();
        // the emulator may hide the old screen after it shows the new one: the game waits for startApp
        Thread.sleep(1000);
        main.startApp();
        Game.settle();
    }

    private static String demoEnd() throws Exception {
        for (int i = 0; i < 50 && !(Display.getDisplay(Main.instance).getCurrent() instanceof List); i++) {
            Thread.sleep(100);
        }
        return Display.getDisplay(Main.instance).getCurrent().getTitle();
    }

    private static void talkToMayor() throws Exception {
        Game.place(12, 16);
        Game.talk();
        Game.finishTalk();
    }

    @Test
    public void demoEndsAndTheFullGameTakesItsProgressIn() throws Exception {
        restart("DEMO.MF");
        // the hotel's gate is closed
        Game.place(1, 12);
        Game.hold(Game.UP, 400);
        Game.settle();
        assertEquals(0, Game.world().levelId);
        assertTrue(Pending.getString(894).startsWith(Game.world().popup.lines[0][0]));
        Game.press(Game.FIRE);
        // episode 1: the mayor's coin from the sand pit
        talkToMayor();
        Game.place(13, 5);
        Game.hold(Game.DOWN, 100);
        for (int i = 0; i < 3 && Game.world().triggerAreas.get(new Integer(1)) != null; i++) {
            Game.press(Game.FIRE);
        }
        Game.finishTalk();
        talkToMayor();
        assertEquals(Pending.getString(897), demoEnd());
        int gold = Game.world().gold;
        restart("MANIFEST.MF");
        assertEquals("the demo's progress found", 2, Pending.profileOffer);
        // the last row, its text, then Yes
        Game.openMenu();
        Game.press(Game.UP);
        assertEquals(Pending.getString(903), Pending.pauseMenu.items[Pending.pauseMenu.selected]);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.settle();
        assertEquals(2, Game.world().episode);
        assertEquals(gold, Game.world().gold);
        assertEquals("offered once", 0, Pending.profileOffer);
    }

    @Test
    public void demoLeftByExitLeavesNoProgress() throws Exception {
        restart("DEMO.MF");
        Game.openMenu();
        // Exit, the seventh row, and Yes
        for (int i = 0; i < 6; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(Pending.getString(898), demoEnd());
        restart("MANIFEST.MF");
        assertEquals(0, Pending.profileOffer);
        assertEquals("no row 903", 8, Pending.pauseMenu.items.length);
    }
}
