/*
 * Talks to townspeople by placing the player beside them and driving the talk with Game helpers.
 * said reads what the speech bubble shows. character finds a person by the id kept in state[8].
 * The random quest test takes the quest, holds key 0 to show its target, walks into the marked
 * trigger area to find the item, and returns to the giver for the reward.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Talking to the town's people: the clerk, the drunk guy and the random quest's giver. */
public class TalkTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
    }

    /**
     * Only actors of kind 1 are matched. The first one whose state[8] equals the id is returned,
     * or null when there is none.
     */
    private static Dialog character(int id) {
        for (int i = 0; i < Game.world().actors.size(); i++) {
            Dialog actor = (Dialog) Game.world().actors.elementAt(i);
            if (actor.kind == 1 && actor.state[8] == id) {
                return actor;
            }
        }
        return null;
    }

    private static String said() {
        // null when no bubble is up. Otherwise it is element 0 of the first line.
        return Game.world().speechBubble == null ? null : Game.world().speechBubble.lines[0][0];
    }

    @Test
    public void clerkAnswersEveryTime() throws Exception {
        for (int round = 0; round < 2; round++) {
            Game.place(16, 9);
            Game.talk();
            assertNotNull("the player greets the clerk", said());
            assertTrue("the clerk answers", Game.finishTalk().indexOf(Pending.getString(275).substring(0, 10)) != -1);
        }
    }

    @Test
    public void drunkGuyTellsHisStoryInTheDarkThenNewLines() throws Exception {
        Game.place(8, 17);
        Game.talk();
        assertTrue(Pending.getString(883).startsWith(said()));
        Game.finishTalk();
        assertTrue("the screen went dark in the story", Game.sawDark);
        assertFalse("and light again", Pending.overlayVisible);
        Game.talk();
        assertTrue("he talks again", Pending.getString(883).startsWith(said()));
        Game.finishTalk();
    }

    @Test
    public void randomQuestPaysItsReward() throws Exception {
        Dialog giver = character(23);
        int gold = Game.world().gold;
        Game.place(giver.tileRow(0), giver.tileCol() - 1);
        Game.talk();
        Game.finishTalk();
        // The quest's area is stored under the hash code of that string. Elements 1 and 2 are used
        // below as its row and column.
        int[] area = (int[]) Game.world().triggerAreas.get(new Integer("random_quest_area".hashCode()));
        assertNotNull("the quest marks its place", area);
        // Key code 48, held for 200 ms, must turn showTarget on.
        Game.down(48);
        Thread.sleep(200);
        assertTrue("key 0 shows it", Game.world().showTarget);
        Game.up(48);
        // If the tile left of the area cannot be walked on, the player starts on its right and
        // walks left, and otherwise the other way round.
        boolean fromRight = !Game.world().isWalkable(area[1], area[2] - 1);
        Game.place(area[1], area[2] + (fromRight ? 1 : -1));
        Game.hold(fromRight ? Game.LEFT : Game.RIGHT, 120);
        // the first press may take away the message bar
        for (int i = 0; i < 3 && Game.world().triggerAreas.size() > 0; i++) {
            Game.press(Game.FIRE);
        }
        Game.finishTalk();
        assertEquals("the item is found", 0, Game.world().triggerAreas.size());
        Game.place(giver.tileRow(0), giver.tileCol() - 1);
        Game.talk();
        Game.finishTalk();
        Thread.sleep(1500);
        assertTrue("reward paid", Game.world().gold > gold);
        // Once the reward is paid, an actor with id 23 still exists but is a different object.
        assertTrue("another giver stands in", character(23) != giver && character(23) != null);
    }
}
