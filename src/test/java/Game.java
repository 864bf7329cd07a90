import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game once from Main under MicroEmulator's headless mode and plays it through the emulator's keys. */
final class Game {
    static final int UP = 50;
    static final int DOWN = 56;
    static final int LEFT = 52;
    static final int RIGHT = 54;
    static final int FIRE = 53;
    static final int RIGHT_SOFT = -7;
    private static DisplayAccess display;

    static synchronized void start() throws Exception {
        if (display == null) {
            Headless.main(new String[]{"--device", "org/microemu/device/large/device.xml", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF",
                "--appclassloader", "system", "Main"});
            settle();
            display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        }
        // whatever ran before, a class begins in a loaded world that is lit again and where nothing runs or talks
        for (int i = 0; i < 200 && !idle(); i++) {
            Thread.sleep(50);
        }
    }

    private static boolean idle() {
        synchronized (Pending.canvas) {
            GameWorld world = GameWorld.instance;
            return world != null && !Pending.loading && Pending.transitionDelay == 0 && !Pending.overlayVisible && world.mode == 0
                && world.popup == null && world.speechBubble == null && !world.isBusy();
        }
    }

    // waits until a world is loaded and has run some frames
    static void settle() throws Exception {
        for (int i = 0; i < 300 && (GameWorld.instance == null || Pending.loading || Pending.transitionDelay > 0); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(500);
    }

    // a new game in the town, as the other test classes find it
    static void newGame() throws Exception {
        synchronized (Pending.canvas) {
            Pending.pendingEpisode = 1;
            Pending.transitionDelay = 1;
        }
        settle();
    }

    static GameWorld world() {
        return GameWorld.instance;
    }

    static Dialog player() {
        return GameWorld.instance.player;
    }

    static void place(int row, int col) {
        synchronized (Pending.canvas) {
            player().setRow(row);
            player().setCol(col);
        }
    }

    static void down(int keyCode) {
        display.keyPressed(keyCode);
    }

    static void up(int keyCode) throws Exception {
        display.keyReleased(keyCode);
        Thread.sleep(150);
    }

    static void hold(int keyCode, int ms) throws Exception {
        down(keyCode);
        Thread.sleep(ms);
        up(keyCode);
    }

    // touches the screen at x, y for ms
    static void touch(int x, int y, int ms) throws Exception {
        display.pointerPressed(x, y);
        Thread.sleep(ms);
        display.pointerReleased(x, y);
        Thread.sleep(150);
    }

    static void press(int keyCode) throws Exception {
        hold(keyCode, 70);
        Thread.sleep(350);
    }

    // presses fire until somebody speaks: a press may first take away the message bar
    static void talk() throws Exception {
        for (int i = 0; i < 4 && world().speechBubble == null; i++) {
            press(FIRE);
        }
    }

    // presses fire until the talk, its panels and popups are over; gives the first line of each bubble
    static String finishTalk() throws Exception {
        StringBuffer said = new StringBuffer();
        sawDark = false;
        for (int i = 0; i < 40 && (world().isBusy() || world().speechBubble != null); i++) {
            if (world().speechBubble != null) {
                said.append(world().speechBubble.lines[0][0]).append('\n');
            }
            press(FIRE);
            sawDark |= Pending.overlayVisible;
        }
        // a press kept for a popup still typing is taken late: the scripts after it run a frame later
        Thread.sleep(300);
        return said.toString();
    }

    static boolean sawDark;

    // opens the pause menu and takes away its hint
    static void openMenu() throws Exception {
        // the menu waits for the message bar (achievements of a win) to go
        for (int i = 0; i < 40 && world().mode != 2; i++) {
            press(RIGHT_SOFT);
            Thread.sleep(300);
        }
        Thread.sleep(500);
        closeHint();
    }

    // a hint takes one press once it is written out, else the press would pick a row
    static void closeHint() throws Exception {
        for (int i = 0; i < 5 && world().popup != null; i++) {
            for (int j = 0; j < 40 && !world().popup.isFinished(); j++) {
                Thread.sleep(50);
            }
            press(FIRE);
            for (int j = 0; j < 40 && world().popup != null; j++) {
                Thread.sleep(50);
            }
        }
    }

    // with this much gold, steps up to the table above row, col and sits down; the table's hints are closed
    static Battle sit(int row, int col, int gold) throws Exception {
        GameWorld world = world();
        synchronized (Pending.canvas) {
            world.addGold(gold - world.gold, true);
        }
        place(row, col);
        hold(UP, 100);
        for (int i = 0; i < 20 && world.mode != 1; i++) {
            closePopups();
            if (!world.isBusy()) {
                press(FIRE);
            }
            Thread.sleep(200);
        }
        Thread.sleep(300);
        closePopups();
        return world.battleScreen;
    }

    // presses fire on each popup once it is written out
    static void closePopups() throws Exception {
        for (Dialog popup; (popup = world().popup) != null; ) {
            for (int j = 0; j < 200 && !popup.isFinished(); j++) {
                Thread.sleep(50);
            }
            press(FIRE);
        }
    }
}
