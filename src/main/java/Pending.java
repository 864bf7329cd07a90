import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's main class: the loop, the key state, texts and fonts, resources, records,
 * the menus and the tables the game reads.
 */
public final class Pending implements Runnable, CommandListener {

    // Program state
    public static MIDlet midlet;
    public static GameCanvas canvas;
    public static int pendingEpisode;
    public static int pendingChallenge = -1;
    public static int transitionDelay;
    public static int resumeMenuIndex = -1;
    public static int pauseSelection;
    public static int profileOffer;
    public static byte[] savedProfile;
    public static int freeEpisodes = 2;
    public static int soundEffect;
    public static boolean paused;
    public static boolean hidden;
    public static boolean softKeysSwapped;
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    public static boolean overlayVisible;
    public static boolean loading;
    private static int status;
    // the demo build: the MIDlet attribute Demo
    private static boolean demo;

    // Menus
    public static Menu pauseMenu;
    public static Menu optionsMenu;
    public static Menu helpMenu;
    public static Menu controlsMenu;
    public static Menu exitMenu;
    public static Menu saveMenu;
    public static Menu titleMenu;
    public static Menu restartMenu;
    public static Menu challengeMenu;
    public static Menu profileMenu;

    // Touch
    public static HitArea closeButton;
    public static HitArea menuWidget;
    public static HitArea helpWidget;
    public static HitArea messagePanel;
    private static HitArea touchedArea;

    // Keys: bits held down, and presses not yet taken
    public static int lastKey = -1;
    private static int keysDown;
    private static int keysPressed;

    // Text
    private static String[] strings;
    // font 4: the menu row for the demo's progress, which stands out from the others
    private static final int[] fontColors = {0x000000, 0xffffff, 0xffffff, 0xffff00, 0xffc060};
    public static int[] fontMetrics = new int[5];

    // Resources
    private static byte[] archive;
    private static int archiveId = -1;
    public static Sprite[] softkeySprites;

    // Fades: the dark overlay's alpha and where it goes
    private static int fadeLevel;
    private static int fadeTarget;
    private static boolean fading;

    private static final Random random = new Random();

    // Tables
    public static final String[] spriteData = {"health", "hud", "player", "lamp", "dealer", "people_a", "people_b", "people_c", "people_d",
        "crate", "flowers", "bushes", "people_e", "plants", "people_f", "grass", "sign", "bench", "fountain", "statue", "barrel", "banner",
        "bird", "cards", "wheel", "dice", "chips", "mood", "camera"};
    public static final String[] levelNames = {"Town", "Casino", "Harbour", "Park", "Hotel", "Roof"};
    public static final String[] overlaySheets = {"Tables"};
    public static final byte[] goldDigitWidths = {7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 3};
    // ints each script action takes, by action type
    public static final byte[] actionSizes = {1, 5, 8, 2, 5, 1, 3, 7, 3, 2, 2, 7, 2, 4, 1, 2, 1, 4, 1, 4, 7, 1, 1, 1};
    // {type, 0 turns to the player, stand up/right/down/left, walk up/right/down/left, idle} by character
    public static final byte[][] characterTable = new byte[28][];
    public static final byte[] floorTiles = {0, 0, 0, 0, 0, 0};
    public static final byte[] doorTiles = {40, 41, 42, 43, 44, 45, 46, 47};
    public static final byte[] blockingTiles = {40, 41, 42, 43, 44, 45, 46, 47};
    public static final byte[] skyTiles = {39};
    public static final byte[] spawnLevels = {0, 2, 3, 5};
    public static final byte[] demoLevels = {0};
    public static final byte[] demoLockedTiles = {40, 41, 42, 43, 44};
    // {level, venue} pairs
    public static final byte[] battleLevels = {0, 0};
    // {level, col, row} rows
    public static final byte[] questGivers = {0, 5, 5, 0, 21, 12};
    public static final byte[] questAreas = {0, 3, 17, 0, 20, 3};
    // {type, frame, placement, category, group} rows
    public static final byte[] decorTable = {15, 0, 0, 1, 0, 15, 1, 1, 1, 0, 10, 0, 0, 3, 1, 10, 1, 1, 3, 1};
    public static final byte[][] decorByDirection = {{0}, {1}, {0}, {1}, {0}, {1}, {0}, {1}};
    // {level, row, col, label} rows: the town, hotel, harbour, park and casino (tools/make_data.py)
    public static final int[] travelTable = {0, 10, 12, 150, 4, 7, 5, 151, 2, 5, 3, 152, 3, 3, 6, 153, 1, 6, 5, 154};
    // {level, fromCol, fromRow, toCol, toRow, toLevel, col, row, dir, walkIn} rows, in the order of one walk: the town's top gate to
    // the hotel, its stairs to the roof and back, the hotel's door to the town, then the park, the casino and the harbour, there and back
    public static final byte[][] warpTable = {{0, 12, 0, 13, 0, 4, 4, 8, 0, 1}, {4, 2, 0, 3, 0, 5, 4, 7, 0, 1}, {5, 4, 8, 5, 8, 4, 2, 1, 4, 1},
        {4, 4, 9, 5, 9, 0, 12, 1, 4, 1}, {0, 12, 19, 13, 19, 3, 5, 1, 4, 1}, {3, 5, 0, 6, 0, 0, 12, 18, 0, 1}, {0, 0, 10, 0, 11, 1, 8, 5, 6, 1},
        {1, 9, 5, 9, 6, 0, 1, 10, 2, 1}, {0, 23, 10, 23, 11, 2, 1, 5, 2, 1}, {2, 0, 5, 0, 6, 0, 22, 10, 6, 1}};
    public static final int[] episodeRewards = {500, 1000, 1500, 2000, 2500, 3000, 5000};
    public static final int[] rankThresholds = {100, 500, 1000, 2500, 5000, 10000, 25000, 50000, 100000, 250000, 500000, 1000000, 2500000,
        5000000};
    // the dice bets' help texts by item: 0 the field, 1 seven, 2 eleven (39 and 40, big 6 and 8, take string 238)
    public static final int[] itemStringIds = {348, 349, 350};
    // The wheel's bets: {x, y, width, height of the bet's spot on the table, the colour of its box (-1: a line or corner between
    // numbers, no box), its label (0 none, 1 its numbers, 2 what it pays, else a string id), the numbers it covers...}.
    // 0-36 single numbers, 37-93 splits, 94-105 streets, 106-128 corners (the last 0, 1, 2, 3), 129 red, 130 black, 131 even,
    // 132 odd, 133 1-18, 134 19-36, 135-137 dozens, 138-140 columns, 141-151 six lines. The table: 0 left of three rows of
    // twelve numbers (1, 2, 3 upwards in the first column), the columns right of them, streets and six lines on their lower
    // edge, the dozens and the even bets below.
    public static final int[][] itemData = new int[152][];
    private static int bets;

    static {
        for (int i = 0; i < characterTable.length; i++) {
            int type = i == 0 ? 2 : i == 1 || i == 2 || i == 9 || i == 10 || i == 19 ? 4 : i == 27 ? 22 : new int[]{5, 6, 7, 8, 12, 14}[i % 6];
            characterTable[i] = new byte[]{(byte) type, 0, 0, 1, 2, 3, 4, 5, 6, 7, 2};
        }
        int[] red = new int[18];
        int[] black = new int[18];
        bet(36, 178, 16, 42, 0x20a040, 1, range(0, 1, 1));
        for (int n = 1, reds = 0; n <= 36; n++) {
            // red: the odd numbers of 1-10 and 19-28, the even ones of 11-18 and 29-36
            boolean isRed = (n % 2 == 1) == (n <= 10 || n >= 19 && n <= 28);
            if (isRed) {
                red[reds++] = n;
            } else {
                black[n - 1 - reds] = n;
            }
            bet(52 + (n - 1) / 3 * 14, 206 - (n - 1) % 3 * 14, 14, 14, isRed ? 0xc02020 : 0x202020, 1, range(n, 1, 1));
        }
        for (int n = 1; n <= 36; n++) {
            if (n <= 33) {
                bet(62 + (n - 1) / 3 * 14, 208 - (n - 1) % 3 * 14, 8, 10, -1, 0, range(n, 3, 2));
            }
            if (n % 3 != 0) {
                bet(54 + (n - 1) / 3 * 14, 202 - (n - 1) % 3 * 14, 10, 8, -1, 0, range(n, 1, 2));
            }
        }
        for (int c = 0; c < 12; c++) {
            bet(52 + c * 14, 216, 14, 8, -1, 0, range(3 * c + 1, 1, 3));
        }
        for (int n = 1; n <= 32; n++) {
            if (n % 3 != 0) {
                bet(62 + (n - 1) / 3 * 14, 202 - (n - 1) % 3 * 14, 8, 8, -1, 0, new int[]{n, n + 1, n + 3, n + 4});
            }
        }
        bet(48, 216, 8, 8, -1, 0, range(0, 1, 4));
        bet(108, 231, 28, 11, 0xc02020, 0, red);
        bet(136, 231, 28, 11, 0x202020, 0, black);
        bet(80, 231, 28, 11, 0x307040, 244, range(2, 2, 18));
        bet(164, 231, 28, 11, 0x307040, 245, range(1, 2, 18));
        bet(52, 231, 28, 11, 0x307040, 1, range(1, 1, 18));
        bet(192, 231, 28, 11, 0x307040, 1, range(19, 1, 18));
        for (int k = 0; k < 3; k++) {
            bet(52 + k * 56, 220, 56, 11, 0x307040, 1, range(12 * k + 1, 1, 12));
        }
        for (int k = 0; k < 3; k++) {
            bet(220, 206 - k * 14, 16, 14, 0x307040, 2, range(k + 1, 3, 12));
        }
        for (int c = 0; c < 11; c++) {
            bet(62 + c * 14, 216, 8, 8, -1, 0, range(3 * c + 1, 1, 6));
        }
    }

    private static void bet(int x, int y, int width, int height, int colour, int label, int[] numbers) {
        int[] row = new int[6 + numbers.length];
        System.arraycopy(new int[]{x, y, width, height, colour, label}, 0, row, 0, 6);
        System.arraycopy(numbers, 0, row, 6, numbers.length);
        itemData[bets++] = row;
    }

    private static int[] range(int from, int step, int count) {
        int[] numbers = new int[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = from + i * step;
        }
        return numbers;
    }

    // Start and loop

    public static void start(MIDlet owner) {
        midlet = owner;
        demo = "true".equals(owner.getAppProperty("Demo"));
        loadStrings();
        // the five fonts share the small system face and differ in colour
        for (int i = 0; i < fontMetrics.length; i++) {
            fontMetrics[i] = GameCanvas.fonts[0].getHeight();
        }
        loadRecord(0);
        // the full game looks for the progress the demo left at its end (2 found, 0 none)
        savedProfile = demo ? null : readStore("demo2");
        profileOffer = savedProfile == null ? 0 : 2;
        canvas = new GameCanvas();
        createMenus();
        Display.getDisplay(owner).setCurrent(canvas);
        openArchive(1);
        softkeySprites = new Sprite("softkeys.png").split(2);
        closeArchive();
        pendingEpisode = -1;
        transitionDelay = 1;
        new Thread(new Pending()).start();
    }

    public void run() {
        while (midlet != null) {
            long began = System.currentTimeMillis();
            if (!paused) {
                synchronized (canvas) {
                    if (transitionDelay > 0) {
                        if (--transitionDelay == 0) {
                            GameWorld.instance = null;
                            System.gc();
                            // the saved game continues; with none saved, a new one begins
                            if (pendingEpisode == -1 && pendingChallenge == -1) {
                                loadRecord(1);
                                pendingEpisode = GameWorld.savedState == null ? 1 : -1;
                                GameWorld.savedState = null;
                            }
                            new GameWorld();
                        }
                    } else {
                        // key 0 shows the quest's target while held
                        GameWorld.instance.showTarget = isKeyDown(16384);
                        canvas.deliverPointerEvents();
                        GameWorld.instance.update();
                        updateFade();
                    }
                }
                canvas.repaint();
                canvas.serviceRepaints();
            }
            try {
                Thread.sleep(Math.max(1, 60 - (System.currentTimeMillis() - began)));
            } catch (InterruptedException e) {
            }
        }
    }

    public static void resume() {
        paused = false;
        SoundManager.pause(false);
    }

    public static void exitApp() {
        MIDlet owner = midlet;
        midlet = null;
        SoundManager.stop();
        owner.notifyDestroyed();
    }

    public static String getAppProperty(String key) {
        return midlet.getAppProperty(key);
    }

    public static boolean isDemoMode() {
        return demo;
    }

    // the demo ends at the end of its last episode (3), leaving its progress for the full game, or on Exit (4)
    public static void showDemoEnd(int reason) {
        if (reason == 3) {
            GameWorld.instance.save(2);
        }
        List end = new List(getString(reason == 3 ? 897 : 898), List.IMPLICIT, new String[]{purchaseLabel(), getString(9)}, null);
        end.setCommandListener(new Pending());
        Display.getDisplay(midlet).setCurrent(end);
    }

    // the demo end's rows: the purchase, exit
    public void commandAction(Command command, Displayable end) {
        if (((List) end).getSelectedIndex() == 0) {
            openPurchase();
        } else {
            exitApp();
        }
    }

    public static String purchaseLabel() {
        return getString(899);
    }

    public static void openPurchase() {
        Main.instance.store.open();
    }

    // the demo's progress carried into the full game's episode after the demo's, never into a paid one; offered once
    public static void loadProfile(byte[] profile) {
        GameWorld.savedState = profile;
        saveRecord(2);
        pendingEpisode = Math.min(GameWorld.savedState[0] + 1, freeEpisodes);
        GameWorld.savedState = null;
        try {
            RecordStore.deleteRecordStore("demo2");
        } catch (Exception e) {
        }
        savedProfile = null;
        profileOffer = 0;
        pauseMenu.items = texts(3, 10);
        transitionDelay = 50;
    }

    public static void playSound(int sound, int loops) {
        // loops 0: once
        SoundManager.play(sound, 100, loops + 1);
    }

    // Keys

    public static void pressKey(int mask) {
        keysDown |= mask;
        keysPressed |= mask;
        lastKey = mask;
    }

    public static void releaseKey(int mask) {
        keysDown &= ~mask;
    }

    public static boolean isKeyDown(int mask) {
        return (keysDown & mask) != 0;
    }

    // a press taken once; the key stays held
    public static boolean isKeyPressedOnce(int mask) {
        if ((keysPressed & mask) == 0) {
            return false;
        }
        keysPressed &= ~mask;
        return true;
    }

    // a press taken whole: the key counts as let go
    public static boolean consumeKey(int mask) {
        if (!isKeyPressedOnce(mask)) {
            return false;
        }
        releaseKey(mask);
        return true;
    }

    public static boolean consumeActionKey() {
        return consumeKey(16) || consumeKey(64);
    }

    public static void clearInput() {
        keysDown = 0;
        keysPressed = 0;
    }

    public static void setInputMode(boolean blocked) {
        loading = blocked;
        clearInput();
    }

    // a touch acts when it lands on an area, not again while it stays there
    public static boolean dispatchTouch(Vector areas, int x, int y) {
        for (int i = 0; i < areas.size(); i++) {
            HitArea area = (HitArea) areas.elementAt(i);
            if (area.contains(x, y)) {
                if (area != touchedArea) {
                    touchedArea = area;
                    if (area.keyMask != -1) {
                        pressKey(area.keyMask);
                    } else if (area.type == 1) {
                        GameWorld.instance.updateMenuHighlight(area.index);
                    } else if (GameWorld.instance.currentMenu != null) {
                        Menu menu = GameWorld.instance.currentMenu;
                        if (menu.kind != 2 && menu.scroll + area.index < menu.items.length) {
                            menu.select(menu.scroll + area.index);
                            GameWorld.instance.selectMenuItem();
                        }
                    }
                }
                return true;
            }
        }
        touchedArea = null;
        return false;
    }

    public static void releaseTouch() {
        touchedArea = null;
    }

    // Text

    private static void loadStrings() {
        Vector ids = new Vector();
        Vector texts = new Vector();
        int max = 0;
        byte[] data = loadResource("strings.txt");
        String all;
        try {
            all = new String(data, "UTF-8");
        } catch (IOException e) {
            all = new String(data);
        }
        int at = 0;
        while (at < all.length()) {
            int end = all.indexOf('\n', at);
            if (end == -1) {
                end = all.length();
            }
            String line = all.substring(at, end);
            int eq = line.indexOf('=');
            if (eq > 0) {
                int id = Integer.parseInt(line.substring(0, eq));
                ids.addElement(new Integer(id));
                texts.addElement(replace(line.substring(eq + 1), "\\n", "\n"));
                max = Math.max(max, id);
            }
            at = end + 1;
        }
        strings = new String[max + 1];
        for (int i = 0; i <= max; i++) {
            strings[i] = "";
        }
        for (int i = 0; i < ids.size(); i++) {
            strings[((Integer) ids.elementAt(i)).intValue()] = (String) texts.elementAt(i);
        }
    }

    private static String replace(String text, String from, String to) {
        StringBuffer out = new StringBuffer();
        int at = 0;
        int found;
        while ((found = text.indexOf(from, at)) != -1) {
            out.append(text.substring(at, found)).append(to);
            at = found + from.length();
        }
        return out.append(text.substring(at)).toString();
    }

    public static String getString(int id) {
        return strings[id];
    }

    // %0, %1 ... stand for the arguments
    public static String formatString(int id, String[] args) {
        String text = getString(id);
        for (int i = 0; i < args.length; i++) {
            text = replace(text, "%" + i, args[i]);
        }
        return text;
    }

    public static String[] wrapText(String text, int width, int font) {
        Vector lines = new Vector();
        int at = 0;
        // one line a piece between line breaks; a break at the end opens no further line
        do {
            int end = text.indexOf('\n', at);
            if (end == -1) {
                end = text.length();
            }
            String rest = text.substring(at, end);
            while (stringWidth(font, rest) > width) {
                int cut = rest.length();
                while (cut > 0 && stringWidth(font, rest.substring(0, cut)) > width) {
                    cut = rest.lastIndexOf(' ', cut - 1);
                }
                if (cut <= 0) {
                    cut = Math.max(1, rest.length() - 1);
                    while (cut > 1 && stringWidth(font, rest.substring(0, cut)) > width) {
                        cut--;
                    }
                }
                lines.addElement(rest.substring(0, cut));
                rest = rest.substring(cut).trim();
            }
            lines.addElement(rest);
            at = end + 1;
        } while (at < text.length());
        return toStringArray(lines);
    }

    public static int stringWidth(int font, String text) {
        return GameCanvas.fonts[0].stringWidth(text);
    }

    // drawString takes no VCENTER: the middle is worked out here
    public static void drawText(int font, Graphics g, String text, int x, int y, int anchor) {
        g.setFont(GameCanvas.fonts[0]);
        g.setColor(fontColors[font]);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= fontMetrics[font] / 2;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        g.drawString(text, x, y, anchor);
    }

    public static String formatNumber(int value) {
        String digits = String.valueOf(Math.abs(value));
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                out.append(',');
            }
            out.append(digits.charAt(i));
        }
        return value < 0 ? "-" + out : out.toString();
    }

    public static String padLeft(String text, int width) {
        StringBuffer out = new StringBuffer();
        for (int i = text.length(); i < width; i++) {
            out.append('0');
        }
        return out.append(text).toString();
    }

    // the right margin of the menu's header line
    public static int statusWidth() {
        return 3;
    }

    // Resources

    // an archive is: int count, count + 1 int offsets from the file's start, then the entries;
    // named entries are listed in its entry 0: one name a line, the line number being the entry
    public static void openArchive(int id) {
        archive = loadResource("archive" + id);
        archiveId = id;
    }

    public static void closeArchive() {
        archive = null;
        archiveId = -1;
    }

    public static byte[] loadResource(String name) {
        if (archive != null) {
            String[] names = split(new String(entry(0)));
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(name)) {
                    return entry(i + 1);
                }
            }
        }
        try {
            InputStream in = Pending.class.getResourceAsStream("/" + name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] loadResource(int id) {
        if (archive == null || archiveId != id >> 16) {
            openArchive(id >> 16);
        }
        return entry(id & 0xFFFF);
    }

    private static int readInt(int at) {
        return (archive[at] & 0xff) << 24 | (archive[at + 1] & 0xff) << 16 | (archive[at + 2] & 0xff) << 8 | archive[at + 3] & 0xff;
    }

    private static byte[] entry(int index) {
        int start = readInt(4 + 4 * index);
        byte[] data = new byte[readInt(8 + 4 * index) - start];
        System.arraycopy(archive, start, data, 0, data.length);
        return data;
    }

    private static String[] split(String text) {
        Vector parts = new Vector();
        int at = 0;
        int end;
        while ((end = text.indexOf('\n', at)) != -1) {
            parts.addElement(text.substring(at, end));
            at = end + 1;
        }
        return toStringArray(parts);
    }

    // Records: 0 options, 1 the game, 2 the episode carry-over; game bytes pass through GameWorld.savedState.
    // The demo is the same suite as the full game (as after an update) and keeps its stores apart.
    private static String storeName(int slot) {
        return (demo ? "demo" : "slot") + slot;
    }

    public static boolean saveRecord(int slot) {
        try {
            byte[] data = GameWorld.savedState;
            if (slot == 0) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeBoolean(soundEnabled);
                out.writeBoolean(vibrationEnabled);
                out.writeBoolean(softKeysSwapped);
                data = bytes.toByteArray();
            }
            RecordStore store = RecordStore.openRecordStore(storeName(slot), true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] readStore(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void loadRecord(int slot) {
        GameWorld.savedState = null;
        byte[] data = readStore(storeName(slot));
        try {
            if (slot == 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                soundEnabled = in.readBoolean();
                vibrationEnabled = in.readBoolean();
                softKeysSwapped = in.readBoolean();
            } else {
                GameWorld.savedState = data;
            }
        } catch (Exception e) {
        }
    }

    // Menus

    private static void createMenus() {
        Menu.visibleItems = (205 - 3 * fontMetrics[2]) / fontMetrics[2];
        String[] rows = texts(3, demo || profileOffer != 0 ? 11 : 10);
        // a row more: the demo's purchase, or in the full game the demo's progress while it is offered
        if (rows.length > 8) {
            rows[8] = demo ? purchaseLabel() : getString(903);
        }
        pauseMenu = new Menu(getString(2), rows, 0, true);
        optionsMenu = new Menu(getString(6), new String[2], 1, true);
        refreshOptions();
        helpMenu = new Menu(getString(7), new String[]{getString(24), getString(26), getString(28), getString(30)}, 1, true);
        controlsMenu = new Menu(getString(30), texts(38, 40), 1, true);
        challengeMenu = new Menu(getString(10), texts(38, 40), 1, true);
        exitMenu = new Menu(getString(9), texts(13, 14), 1, true);
        saveMenu = new Menu(getString(4), texts(13, 14), 1, true);
        titleMenu = new Menu(getString(5), texts(13, 14), 1, true);
        restartMenu = new Menu(getString(3), texts(13, 14), 1, true);
        profileMenu = new Menu(getString(903), texts(13, 14), 1, true);
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        menuWidget = new HitArea(0, 0, width, height, 16);
        helpWidget = new HitArea(0, 0, width, height, 128);
        messagePanel = new HitArea(0, height - 26, width, 26, 16);
    }

    private static String[] texts(int first, int last) {
        String[] out = new String[last - first + 1];
        for (int i = 0; i < out.length; i++) {
            out[i] = getString(first + i);
        }
        return out;
    }

    public static Menu createMenu(String title, String[] lines) {
        return new Menu(title, lines, 2, false);
    }

    public static void refreshOptions() {
        optionsMenu.items[0] = getString(soundEnabled ? 41 : 42);
        optionsMenu.items[1] = getString(vibrationEnabled ? 43 : 44);
    }

    // Screen

    public static void beginLoading() {
        loading = true;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public static void endLoading() {
        status = 0;
        setInputMode(false);
    }

    // 3 saving, 4 saved, 5 loading, 6 not saved: the text shows on the loading screen
    public static void setStatus(int value) {
        status = value;
        beginLoading();
    }

    public static void drawLoading(Graphics g) {
        clear(g, 0);
        if (strings != null) {
            drawText(1, g, getString(905 + (status == 0 ? 5 : status)), GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public static void clear(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public static void tileHorizontally(Graphics g, Sprite sprite, int x, int y, int width) {
        for (int at = x; at < width; at += sprite.width) {
            sprite.draw(g, at, y);
        }
    }

    // Moves pos toward the target, kept inside the level or centred on a level smaller than the view;
    // speed -1 follows closely, otherwise it is the pixels a frame.
    public static void followCamera(int[] pos, int viewW, int viewH, int minX, int minY, int targetX, int targetY, int levelW, int levelH,
            boolean snap, boolean fitsW, boolean fitsH, int speed) {
        int[] goal = {fitsW ? minX - (viewW - levelW) / 2 : Math.max(minX, Math.min(levelW - viewW, targetX)),
            fitsH ? minY - (viewH - levelH) / 2 : Math.max(minY, Math.min(levelH - viewH, targetY))};
        for (int i = 0; i < 2; i++) {
            int diff = goal[i] - pos[i];
            if (snap) {
                pos[i] = goal[i];
            } else if (speed == -1) {
                pos[i] += Math.abs(diff) < 4 ? diff : diff / 2;
            } else {
                pos[i] += Math.max(-speed, Math.min(speed, diff));
            }
        }
    }

    // instant true: the view goes dark at once; false: it darkens, then GameWorld.endWait(0)
    public static void setOverlay(boolean instant) {
        fade(255, instant);
    }

    // instant true: the view is clear at once; false: it lightens, then GameWorld.endWait(1)
    public static void setCinematic(boolean instant) {
        fade(0, instant);
    }

    private static void fade(int target, boolean instant) {
        fadeTarget = target;
        if (instant) {
            fadeLevel = target;
        }
        fading = true;
    }

    private static void updateFade() {
        if (fading) {
            fadeLevel += Math.max(-32, Math.min(32, fadeTarget - fadeLevel));
            if (fadeLevel == fadeTarget) {
                fading = false;
                GameWorld.instance.endWait(fadeTarget == 0 ? 1 : 0);
            }
        }
    }

    public static void drawOverlay(Graphics g) {
        GameCanvas.fillAlpha(g, fadeLevel << 24, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // flags: 1 the right soft key is shown, 2 the left
    public static void drawSoftkeys(Graphics g, int flags) {
        if ((flags & 2) != 0) {
            softkeySprites[0].draw(g, 0, GameCanvas.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        }
        if ((flags & 1) != 0) {
            softkeySprites[1].draw(g, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    // Utilities

    public static int randomInt(int bound) {
        return random.nextInt(bound);
    }

    // from -range to range
    public static int randomRange(int range) {
        return random.nextInt(2 * range + 1) - range;
    }

    public static int indexOf(byte[] table, int value) {
        for (int i = 0; i < table.length; i++) {
            if (table[i] == value) {
                return i;
            }
        }
        return -1;
    }

    // the value paired with key in a table of {key, value} pairs
    public static int lookup(byte[] table, int key) {
        for (int i = 0; i < table.length; i += 2) {
            if (table[i] == key) {
                return table[i + 1];
            }
        }
        return 0;
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    public static int interpolate(int from, int to, int t, int max) {
        return from + (to - from) * t / max;
    }

    public static int[] toIntArray(Vector values) {
        int[] out = new int[values.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = ((Integer) values.elementAt(i)).intValue();
        }
        return out;
    }

    public static String[] toStringArray(Vector values) {
        String[] out = new String[values.size()];
        values.copyInto(out);
        return out;
    }

    // Arrays are written with their length first; a missing one is written empty

    public static void write(byte[] values, DataOutputStream out) throws IOException {
        out.writeShort(values.length);
        out.write(values);
    }

    public static void write(int[] values, DataOutputStream out) throws IOException {
        out.writeShort(values == null ? 0 : values.length);
        for (int i = 0; values != null && i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    public static void write(boolean[] values, DataOutputStream out) throws IOException {
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeBoolean(values[i]);
        }
    }

    public static void write(short[] values, DataOutputStream out) throws IOException {
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }

    public static void write(int[][] values, DataOutputStream out) throws IOException {
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            write(values[i], out);
        }
    }

    public static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] values = new byte[in.readShort()];
        in.readFully(values);
        return values;
    }

    public static int[] readInts(DataInputStream in) throws IOException {
        int[] values = new int[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    public static boolean[] readBools(DataInputStream in) throws IOException {
        boolean[] values = new boolean[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readBoolean();
        }
        return values;
    }

    public static short[] readShorts(DataInputStream in) throws IOException {
        short[] values = new short[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    public static int[][] readIntMatrix(DataInputStream in) throws IOException {
        int[][] values = new int[in.readShort()][];
        for (int i = 0; i < values.length; i++) {
            values[i] = readInts(in);
        }
        return values;
    }
}
