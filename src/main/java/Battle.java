import javax.microedition.lcdui.Graphics;

/**
 * The three table games: 0 cards, 1 the wheel, 2 dice. Not written yet: for now the table shows
 * its game's name and the right soft key leaves it.
 */
public final class Battle {
    public int screen;
    public int page;
    public int selectedItem;
    public int targetMode = -1;
    public Animation moodAnim;
    public boolean isChallenge;
    public int[] offset = new int[2];
    private GameWorld world;
    private int venue;

    public Battle(GameWorld world, int kind, int venue, boolean challenge) {
        this.world = world;
        this.page = kind;
        this.venue = venue;
        this.isChallenge = challenge;
        this.screen = 100;
        moodAnim = new Animation(GameWorld.sprites[0]);
    }

    public static String itemName(int item) {
        return String.valueOf(item);
    }

    public boolean hasAchievement(int id) {
        return false;
    }

    public void update() {
        if (Pending.consumeKey(128)) {
            leave();
        }
    }

    private void leave() {
        if (!isChallenge) {
            world.leaveBattle();
            return;
        }
        // the saved game comes back with the challenge menu open on this game
        Pending.pendingChallenge = -1;
        Pending.pendingEpisode = -1;
        Pending.resumeMenuIndex = page;
        Pending.pauseSelection = Pending.pauseMenu.selected;
        Pending.transitionDelay = 50;
    }

    public void draw(Graphics g) {
        Pending.clear(g, 0x205020);
        Pending.drawText(1, g, Pending.getString(38 + page), GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
    }

    public void onPointer(int x, int y, boolean pressed) {
    }
}
