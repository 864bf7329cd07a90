import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The dice table in the town: a bet on 6 rolls until a 6 or a 7 settles it; the bets' rules. */
public class DiceTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
    }

    @Test
    public void betOnSixPaysWhatTheDiceSay() throws Exception {
        GameWorld world = Game.world();
        Battle table = Game.sit(4, 9, 100);
        for (int i = 0; i < 3; i++) {
            Game.press(Game.RIGHT);
        }
        assertEquals("big 6", 39, table.selectedItem);
        Game.press(Game.FIRE);
        assertEquals("a $10 chip", 90, world.gold);
        int total = 0;
        for (int i = 0; total != 6 && total != 7 && i < 40; i++) {
            Game.press(-6); // the left soft key rolls
            Game.closePopups();
            for (int j = 0; j < 30 && table.screen != 100; j++) {
                Thread.sleep(100);
            }
            total = table.dice[0] + table.dice[1];
            assertEquals("the roll " + total, total == 6 ? 110 : 90, world.gold);
            assertEquals("the bet stays until a 6 or a 7", total == 6 || total == 7 ? 0 : 10, table.bet);
        }
        // a win tells its achievements in the message bar: the left soft key takes each away, and rolls nothing
        for (int i = 0; total == 6 && i < 8; i++) {
            Game.press(-6);
        }
        Game.press(Game.RIGHT_SOFT);
        Thread.sleep(500);
        assertEquals("back in the town", 0, world.mode);
    }

    @Test
    public void betsRules() {
        // a bet's place: 0 the field, 1 seven, 2 eleven, 3 big 6, 4 big 8; what it gets back, stake included
        assertEquals("the field wins at once", 20, Battle.diceReturn(0, 10, 12));
        assertEquals("the field loses at once", 0, Battle.diceReturn(0, 10, 8));
        assertEquals("eleven pays 15:1", 160, Battle.diceReturn(2, 10, 11));
        assertEquals("big 8 stays on a 6", -1, Battle.diceReturn(4, 10, 6));
        assertEquals("big 8 wins on an 8", 20, Battle.diceReturn(4, 10, 8));
        assertEquals("a 7 ends big 6", 0, Battle.diceReturn(3, 10, 7));
    }
}
