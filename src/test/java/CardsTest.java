/*
 * Plays blackjack at the town's card table through Game's emulated keys and checks gold and item
 * counts against Battle.value and Battle.payout. Every test shares the one game that Game.start
 * launches once. Each table test sits down with 100 gold through Game.sit and gets up again
 * through leave. The challenge test checks that the challenge's own gold gives way to the saved
 * game's gold. The last test calls Battle directly, putting chosen hands on a table built off
 * screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The card table in the town: a round of blackjack pays what its hands say; a bet above the gold is refused. */
public class CardsTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
    }

    /**
     * The right soft key gets up from the table, and mode 0 after half a second means the town
     * runs again.
     */
    private static void leave() throws Exception {
        Game.press(Game.RIGHT_SOFT);
        Thread.sleep(500);
        assertEquals("back in the town", 0, Game.world().mode);
    }

    @Test
    public void roundPaysWhatTheHandsSay() throws Exception {
        GameWorld world = Game.world();
        Battle table = Game.sit(4, 2, 100);
        // Item counts before the round; the winning or losing line must grow by exactly the amount
        // won or lost.
        int[] counted = {world.itemCounts[0], world.itemCounts[1]};
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.closePopups();
        // stands on the first two cards, unless a blackjack ended the round
        if (table.screen == 0) {
            Game.press(Game.DOWN);
            Game.press(Game.FIRE);
        }
        // Waits up to five seconds for screen 100, the table at rest with no round under way.
        for (int i = 0; i < 50 && table.screen != 100; i++) {
            Thread.sleep(100);
        }
        int mine = Battle.value(table.hands[0], table.counts[0]);
        int theirs = Battle.value(table.hands[1], table.counts[1]);
        // A natural is 21 in exactly two cards.
        boolean natural = mine == 21 && table.counts[0] == 2;
        boolean dealerNatural = theirs == 21 && table.counts[1] == 2;
        assertTrue("the dealer draws to 17", theirs >= 17 || natural);
        // Differing naturals pay +15 or cost -10; otherwise a dealer bust or a higher hand wins
        // 10, equal hands give 0, else -10. For example, 19 against 18 gives +10, so gold goes to
        // 110.
        int gain = natural != dealerNatural ? (natural ? 15 : -10) : theirs > 21 || mine > theirs ? 10 : mine == theirs ? 0 : -10;
        assertEquals("a $10 bet", 100 + gain, world.gold);
        assertEquals("the money line", counted[gain > 0 ? 0 : 1] + Math.abs(gain), world.itemCounts[gain > 0 ? 0 : 1]);
        leave();
    }

    @Test
    public void betAboveTheGoldIsRefused() throws Exception {
        Battle table = Game.sit(4, 2, 100);
        table.selectedItem = 6;
        // a press may first take away the message bar (an achievement of the last round)
        for (int i = 0; i < 3 && Game.world().popup == null; i++) {
            Game.press(Game.FIRE);
        }
        assertEquals(Pending.getString(237), Game.world().popup.lines[0][0]);
        assertEquals(100, Game.world().gold);
        assertEquals("no cards dealt", 100, table.screen);
        Game.closePopups();
        leave();
    }

    @Test
    public void challengeComesBackToTheSavedGame() throws Exception {
        synchronized (Pending.canvas) {
            // Done under the canvas lock, like Game.sit, so the game thread never sees the gold
            // change half way; adding 30 minus the current gold leaves exactly 30.
            Game.world().addGold(30 - Game.world().gold, true);
        }
        Game.place(15, 16);
        Game.openMenu();
        // the pause menu's Challenge row, then the cards
        for (int i = 0; i < 7; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        assertSame(Pending.challengeMenu, Game.world().currentMenu);
        Game.press(Game.FIRE);
        Game.settle();
        Game.closePopups();
        assertTrue("a challenge at the cards", Game.world().battleScreen.isChallenge && Game.world().battleScreen.page == 0);
        // The challenge plays with its own 1000 gold.
        assertEquals(1000, Game.world().gold);
        Game.press(Game.RIGHT_SOFT);
        Game.settle();
        assertSame("the challenge menu again", Pending.challengeMenu, Game.world().currentMenu);
        // Leaving the challenge brings back the saved game's 30 gold.
        assertEquals("the saved game's gold", 30, Game.world().gold);
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.RIGHT_SOFT);
        Thread.sleep(800);
        assertEquals("menu closed", 0, Game.world().mode);
    }

    @Test
    public void handValuesAndPayouts() throws Exception {
        // a card's rank is card % 13: 0 the ace, 1..9 two to ten, 10..12 jack, queen, king
        assertEquals("ace and king", 21, Battle.value(new int[]{0, 12}, 2));
        // One ace counts 11 and the other 1.
        assertEquals("two aces", 12, Battle.value(new int[]{0, 13}, 2));
        assertEquals("the ace counts 1 past 21", 17, Battle.value(new int[]{0, 5, 9}, 3));
        // 11 + 1 + 1 + 1 + 7 = 21.
        assertEquals("four aces and a seven", 21, Battle.value(new int[]{0, 13, 26, 39, 6}, 5));
        assertEquals("bust", 22, Battle.value(new int[]{9, 10, 1}, 3));
        Battle table;
        synchronized (Pending.canvas) {
            table = new Battle(Game.world(), 0, 0, false);
        }
        table.bet = 10;
        // Payout includes the stake: on a bet of 10, a blackjack returns 25, a tie 10, a win 20
        // and a loss 0.
        assertEquals("blackjack beats 21 in three cards, 3:2", 25, pay(table, new int[]{0, 12}, new int[]{9, 5, 4}));
        assertEquals("two blackjacks tie", 10, pay(table, new int[]{0, 12}, new int[]{10, 0}));
        assertEquals("a bust loses though the dealer busts too", 0, pay(table, new int[]{9, 10, 1}, new int[]{9, 5, 6}));
        assertEquals("the dealer's bust pays 1:1", 20, pay(table, new int[]{9, 5}, new int[]{9, 5, 6}));
        assertEquals("the lower hand loses", 0, pay(table, new int[]{9, 5}, new int[]{9, 7}));
    }

    /**
     * Replaces both hands on the table; each count is its array's length.
     */
    private static int pay(Battle table, int[] mine, int[] theirs) {
        table.hands = new int[][]{mine, theirs};
        table.counts = new int[]{mine.length, theirs.length};
        return table.payout();
    }
}
