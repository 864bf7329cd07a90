/*
 * Plays the story by placing the player, talking, and reading state kept in private fields through
 * reflection. begin sets a pending episode and settles. Past episode 1 it first saves record 2, so
 * the next world can carry over what the current one holds. quest pulls one quest's int array out
 * of the private quest log. The tests finish episode 1 into episode 2, stop after the last free
 * episode until the store's license is flipped to unlocked, and open episodes 2 to 7 in turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The story: episode 1 carries over into episode 2, and the unpaid store stops it after the free episodes. */
public class StoryTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
    }

    // the other tests find a new game in the town
    @AfterClass
    public static void newGame() throws Exception {
        Game.newGame();
    }

    // starts an episode; past the first, with what the world standing now carries over
    private static void begin(int episode) throws Exception {
        // The canvas lock is held, as for other world changes in these tests, so the save, the
        // episode and the delay are all set together.
        synchronized (Pending.canvas) {
            if (episode > 1) {
                Game.world().save(2);
            }
            Pending.pendingEpisode = episode;
            Pending.transitionDelay = 1;
        }
        Game.settle();
    }

    /**
     * Returns the first non-null entry whose element 0 equals the id, or null when none does.
     * Element 2 is read as 0 while the quest is open and 1 once it is done.
     */
    private static int[] quest(int id) throws Exception {
        Field log = GameWorld.class.getDeclaredField("questLog");
        // The field is read with getDeclaredField, so setAccessible is what lets the test read it.
        log.setAccessible(true);
        Vector quests = (Vector) log.get(Game.world());
        for (int i = 0; i < quests.size(); i++) {
            int[] quest = (int[]) quests.elementAt(i);
            if (quest != null && quest[0] == id) {
                return quest;
            }
        }
        return null;
    }

    private static String talkToMayor() throws Exception {
        Game.place(12, 16);
        Game.talk();
        return Game.finishTalk();
    }

    @Test
    public void episodeOneEndsInEpisodeTwoWithItsGold() throws Exception {
        begin(1);
        talkToMayor();
        assertEquals("a quest, open", 0, quest(1)[2]);
        // Only the first 20 characters of string 403 are compared with the mayor's reply.
        assertTrue("no coin yet: the mayor waits", talkToMayor().startsWith(Pending.getString(403).substring(0, 20)));
        assertEquals(0, Game.world().gold);
        // in the sand pit, facing more of it
        Game.place(13, 5);
        Game.hold(Game.DOWN, 100);
        // the first press may take away the message bar
        for (int i = 0; i < 3 && Game.world().triggerAreas.get(new Integer(1)) != null; i++) {
            Game.press(Game.FIRE);
        }
        Game.finishTalk();
        assertEquals("coin found: quest done", 1, quest(1)[2]);
        // The world and its gold are kept before the talk that ends the episode, to compare after
        // settle.
        GameWorld first = Game.world();
        int gold = first.gold;
        talkToMayor();
        Game.settle();
        assertNotSame(first, Game.world());
        assertEquals(2, Game.world().episode);
        assertEquals("gold and episode 1's reward carried over", gold + Pending.episodeRewards[0], Game.world().gold);
        assertNotNull("and the quest", quest(1));
    }

    @Test
    public void unpaidStoreStopsTheStoryAfterTheFreeEpisodes() throws Exception {
        begin(Pending.freeEpisodes);
        talkToMayor();
        // through the north gate to the hotel, to the manager
        Game.place(1, 12);
        Game.hold(Game.UP, 400);
        Game.settle();
        assertEquals(4, Game.world().levelId);
        Game.place(5, 6);
        Game.talk();
        // Up to 20 presses, stopping as soon as mode reaches 3.
        for (int i = 0; i < 20 && Game.world().mode != 3; i++) {
            Game.press(Game.FIRE);
        }
        assertEquals("the cutscene shows", 3, Game.world().mode);
        Game.finishTalk();
        assertEquals("and ends", 0, Game.world().mode);
        GameWorld world = Game.world();
        // After 3.5 seconds, the same world and a delay of 0 show that no episode switch was
        // started.
        Thread.sleep(3500);
        assertSame("the story stops", world, Game.world());
        assertEquals(0, Pending.transitionDelay);
        // Setting the stub's private flag makes isUnlocked answer true. finally clears it so other
        // tests see the store unpaid.
        Field unlocked = Store.License.class.getDeclaredField("unlocked");
        unlocked.setAccessible(true);
        unlocked.setBoolean(Main.instance.store.license, true);
        try {
            Game.place(5, 6);
            Game.talk();
            Game.finishTalk();
            Game.settle();
            assertEquals("paid, it goes on", Pending.freeEpisodes + 1, Game.world().episode);
        } finally {
            unlocked.setBoolean(Main.instance.store.license, false);
        }
    }

    @Test
    public void everyEpisodeOpensInItsPlaceTheLastWithoutTheClerk() throws Exception {
        // places is indexed by episode minus 2: episode 2 opens in level 0, 3 in level 2, 4 in 0,
        // 5 in 4, 6 in 1 and 7 in 0.
        int[] places = {0, 2, 0, 4, 1, 0};
        for (int episode = 2; episode <= 7; episode++) {
            begin(episode);
            assertEquals(episode, Game.world().episode);
            assertEquals(places[episode - 2], Game.world().levelId);
        }
        // After the loop the world is episode 7's, and no actor may carry id 9 in state[8].
        for (int i = 0; i < Game.world().actors.size(); i++) {
            assertTrue("no clerk", ((Dialog) Game.world().actors.elementAt(i)).state[8] != 9);
        }
    }
}
