/*
 * Checks the pause menu's save, continue and restart rows by pressing keys in one game that all
 * tests share, so each test first places the player where it needs. confirm picks a row and
 * confirms its question. One test saves at tile 15,16, walks off to 4,4, then continues the save
 * and expects a new world with the player back at 15,16. The other adds 50 gold, restarts, and
 * expects a new world with no gold and the player at 10,12.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pause menu saves the game, continues the saved one and starts a new one. */
public class SaveTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
    }

    // picks a row of the pause menu and answers its question with Yes
    private static void confirm(int row) throws Exception {
        assertSame(Pending.pauseMenu, Game.world().currentMenu);
        for (int i = 0; i < row; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        // UP moves the question's selection, and the assert checks it is on string 13 before FIRE
        // confirms.
        Game.press(Game.UP);
        assertEquals(Pending.getString(13), Game.world().currentMenu.items[Game.world().currentMenu.selected]);
        Game.press(Game.FIRE);
    }

    @Test
    public void savedGameContinues() throws Exception {
        Game.place(15, 16);
        Game.openMenu();
        confirm(1);
        // Gives the save time to run before the right soft key closes the menu.
        Thread.sleep(2000);
        Game.press(Game.RIGHT_SOFT);
        Thread.sleep(800);
        assertEquals("menu closed", 0, Game.world().mode);
        Game.place(4, 4);
        GameWorld saved = Game.world();
        Game.openMenu();
        confirm(2);
        Game.settle();
        // A different world object shows the save was loaded, not the world where the player stood
        // at 4,4.
        assertNotSame("a new world", saved, Game.world());
        assertEquals(15, Game.player().tileRow(0));
        assertEquals(16, Game.player().tileCol());
    }

    @Test
    public void restartBeginsANewGame() throws Exception {
        Game.place(4, 4);
        synchronized (Pending.canvas) {
            Game.world().addGold(50, true);
        }
        GameWorld old = Game.world();
        Game.openMenu();
        confirm(0);
        Game.settle();
        assertNotSame(old, Game.world());
        assertEquals(0, Game.world().gold);
        assertEquals(10, Game.player().tileRow(0));
        assertEquals(12, Game.player().tileCol());
    }
}
