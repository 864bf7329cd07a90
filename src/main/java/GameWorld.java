/*
 * Runs the world side of the game. GameWorld owns the tile map, the actors (all held as Dialog
 * objects), the camera, the HUD, the pause menu, cutscenes and the byte-coded scripts that drive
 * story events, and it hands each tick to a Battle while one is active. update advances one tick
 * and draw paints one frame; both switch on mode (world, battle, menu, cutscene). In world mode
 * update moves the player, ticks actors, applies queued actor changes and steps every active
 * script through runScripts. Scripts are int[][] arrays whose row 0 is a header holding the action
 * pointer and a wait counter; a waiting action is released later by updateSpeech, centerCamera,
 * endWait or the popup handling in update. save and load write and read the whole state in one
 * fixed field order, so the two must change together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld {

    /**
     * Set by the constructor. Dialog.world is set to the same object, and static helpers such as
     * sortVisible reach the camera and battle offsets through it.
     */
    public static GameWorld instance;
    /**
     * Actor id of the player in actorsById. Ids are String.hashCode values, so scripts can name
     * actors by number.
     */
    public static final int HASH_PLAYER = "player".hashCode();

    // Script ids of generated characters and areas
    private static int HASH_RANDOM_QUEST_CHARACTER = "random_quest_character".hashCode();
    /**
     * Key in triggerAreas for the random quest's target tile. save with slot 2 carries only this
     * area across episodes, and draw marks it red when showTarget is set.
     */
    private static int HASH_RANDOM_QUEST_AREA = "random_quest_area".hashCode();
    /**
     * Quest-log ids of the two stages of the random quest. runScripts places them around a null
     * separator and leaves questTargetName untouched for them.
     */
    private static int HASH_RANDOM_QUEST_ID1 = "random_quest_id1".hashCode();
    private static int HASH_RANDOM_QUEST_ID2 = "random_quest_id2".hashCode();
    /**
     * These two ids, with HASH_PLAYER and the quest giver, are the only actors that save(2) writes
     * for the next episode.
     */
    private static int HASH_DRUNK_GUY = "drunk_guy".hashCode();
    private static int HASH_INFORMATION_GUY = "information_clerk".hashCode();

    // 0 = world, 1 = battle, 2 = menu, 3 = cutscene
    public int mode;
    /**
     * Height of the top banner. World rows are drawn this far down, and scrollY and the pointer
     * math add or subtract it.
     */
    public int viewYOffset;
    /**
     * Height of the world view: the canvas height minus viewYOffset. Used for the camera limits
     * and for the range of rows drawn.
     */
    public static int screenHeight;

    // Camera
    private int[] cameraPos = new int[2];
    /**
     * True when the level is no wider than the screen. Passed to Pending.followCamera together
     * with fitsHeight.
     */
    private boolean fitsWidth;
    private boolean fitsHeight;
    /**
     * -1 means the default camera speed. Script action 1 sets 1, 3 or 5, and centerCamera puts it
     * back to -1 once the camera stops moving.
     */
    private int cameraSpeed = -1;

    // Level state
    public int episode;
    /**
     * -1 until a level is loaded. Actor levels (state[0]), trigger areas and recorded tile changes
     * are compared against it.
     */
    public int levelId = -1;
    /**
     * Index into Pending.levelNames and Pending.floorTiles. Theme 5 also turns on extra decoration
     * and sky tiles.
     */
    private int levelTheme;
    /**
     * Selects the overlay sheet in Pending.overlaySheets, which is loaded only when the map has
     * tiles 40 to 79.
     */
    public int levelVariant;
    /**
     * Row-major map with one byte per cell: tile / 40 picks the sprite sheet and tile % 40 the
     * frame. Negative values are empty cells and are never walkable.
     */
    private byte[] tiles;
    private int levelRows;
    private int levelCols;
    /**
     * Map size in drawn pixels (columns or rows times tileSize, which is 32), not in the 24-pixel
     * units of actor positions.
     */
    private int levelPixelWidth;
    private int levelPixelHeight;
    /**
     * Set by loadLevel when any cell is -2 or is a sky tile of theme 5. draw then paints the
     * parallax sky before the tiles.
     */
    private boolean hasBackdrop;

    // Actors
    public Dialog player;
    /**
     * Actors of the current level only, ticked in update. Additions and removals go through
     * pendingAdds and pendingRemovals.
     */
    public Vector actors;
    private Vector pendingAdds;
    private Vector pendingRemovals;
    /**
     * Actors on screen, sorted by depth and rebuilt by updateVisible. draw and onPointer read it.
     */
    private Dialog[] visibleActors;
    /**
     * Actor the camera follows. It defaults to the player and moves to speakers and to script
     * targets.
     */
    private Dialog focusActor;
    /**
     * Actor whose talk script the player started. Cleared by endInteraction.
     */
    private Dialog interactTarget;
    /**
     * Actors whose boxes touch a 60-pixel square around the player, rebuilt each world tick by
     * refreshNearby.
     */
    private Vector nearbyActors;
    private Dialog nearestTarget;
    /**
     * Tile the player can act on, as {row, col, tile}. Read by the HUD indicator, interactTile,
     * onPointer and leaveBattle.
     */
    private int[] targetTile;
    /**
     * Trigger area the player picked with a tile action. Condition type 2 compares it by reference
     * with the area in triggerAreas.
     */
    private int[] hoverTile;
    /**
     * Persistent actors by id. This is the set save writes and load restores.
     */
    private Hashtable actorsById;
    /**
     * Tile changes per level id, each as {row, col, tile} shorts. loadLevel and load apply them
     * again.
     */
    private Hashtable levelPickups;
    /**
     * Script-defined areas keyed by id, each {level, top, left, bottom, right} with tile bounds
     * inclusive.
     */
    public Hashtable triggerAreas;
    /**
     * Scripts advanced by runScripts each tick. Each is an int[][] whose first row is its header.
     */
    private Vector activeScripts;
    private int[][][] episodeScripts;
    /**
     * Every persistent actor grouped by level id, so loadLevel can bring back the residents of a
     * level.
     */
    private Hashtable actorsByLevel;
    /**
     * Quest entries {id, nameId, done}. A null entry is a blank separator in front of the random
     * quest.
     */
    private Vector questLog;

    // Sliding message bar
    private Vector messageQueue;
    /**
     * Text shown in the sliding bar. messageState 0 waits for text, 1 slides up, 2 holds, 3
     * scrolls sideways, 4 holds again and 5 slides out.
     */
    private String activeMessage;
    private int messageY;
    private int messageTargetY;
    /**
     * Horizontal text offset in 1/256 pixels. messageTargetX is where the scrolling stops.
     */
    private int messageSlideX;
    private int messageTargetX;
    private int messageTimer;
    private int messageState;

    // Tile sprite sheets
    private static int tileSize;
    /**
     * Per-sheet tables of single-frame animations: index 0 is the level sheet, 1 the overlay sheet
     * (tiles 40-79), 2 the shared sheet (tiles 80 and up).
     */
    private static Animation[][] spriteTable;
    private static Animation levelSprite;
    private static Animation themeSprite;
    private static Animation sharedSprite;

    // UI sprites
    public static Sprite topBanner = null;
    public static Sprite bottomBanner = null;
    private static Sprite[] goldDigits;
    public static Sprite[] arrowSprites;
    public static Sprite[] scrollArrows;
    private static Sprite[] categoryIcons;
    private static Sprite[] menuBorder;
    private static Sprite[] clockIcons;
    private static Sprite backdropTile;
    private static Sprite[] skyBackdrops;
    public static Sprite[] portraits;
    private static Sprite closeIcon;
    private Sprite[] cutsceneFrames;
    private String[] cutsceneCaptions;

    /**
     * Shared animations built from Pending.spriteData. Entry 0 feeds the health bar and entry 1
     * the HUD widgets; entry 28 is loaded only for the camera overlay.
     */
    public static Animation[] sprites;

    // HUD widgets
    private Animation menuButtonAnim;
    private Animation panelSprite;
    private Animation messageSprite;
    private Animation indicatorSprite;
    private Animation healthBar;

    // Scripts waiting for something to finish
    private int[] cameraScript;
    /**
     * Each of these holds the header of a script waiting on one event. The code that ends the
     * event sets header[5] to -1 and clears the field, which lets the script continue.
     */
    private int[] cutsceneScript;
    private int[] waitScript;
    private int[] messageScript;
    private int[] clerkScript;
    /**
     * Maps a script's file offset to its trigger id, for action 16.
     */
    private Hashtable scriptIndexTable;

    /**
     * Soft-key flags rebuilt from 0 each tick and passed to Pending.drawSoftkeys.
     */
    public static int hudFlags;

    // Player state
    public int gold;
    /**
     * Gold shown in the HUD. update moves it a third of the way toward gold each tick.
     */
    private int displayedGold;
    private int experience;
    /**
     * Stat counts by index. Index 14 is the random quest item, which statName names from
     * questNameParts.
     */
    private byte[] stats = new byte[15];
    public int health;
    public int[] itemCounts = new int[8];
    private boolean[] achievements = new boolean[38];
    public int mood;
    /**
     * Battle kind queued by interactTile. enterBattle runs once battleDelay counts down to zero.
     */
    private int pendingBattle;
    private int battleDelay;

    public Battle battleScreen;
    /**
     * Ticks left before a dig finishes. lucky decides the tile it leaves.
     */
    private int digTimer;
    private boolean lucky;

    /**
     * Set while a speech action is pending this tick, so the end of runScripts does not advance
     * the bubble itself.
     */
    private boolean scriptWait;
    public Dialog speechBubble;
    private Dialog speaker;
    /**
     * Hints already shown by showHint. They are saved, so each hint appears once per game.
     */
    private boolean[] hints = new boolean[13];

    private int[][][] randomQuestScripts;
    private int[] questNameParts;
    private int[][][] drunkGuyScripts;
    private int[][][] clerkScripts;

    /**
     * Last quest giver and area index chosen, kept so the next random quest picks different ones.
     */
    private int randomQuestChar = -1;
    private int randomQuestArea = -1;

    /**
     * busy, interacting and scriptLocked together make isBusy.
     */
    private boolean busy;
    private boolean interacting;
    private boolean scriptLocked;
    public boolean locked;
    private PathNode pathNode;
    private Dialog dialogPanel;
    /**
     * String id the player says instead of using a door tile. -1 means doors work.
     */
    public int rideMessage = -1;
    public Dialog popup;
    private Calendar calendar;
    private Hashtable decorCounts;
    /**
     * Buffer handed to Pending.saveRecord and filled by Pending.loadRecord. Cleared after each
     * use.
     */
    public static byte[] savedState;
    /**
     * True while a script waits for the player to open the menu. The menu button changes frame and
     * the save, title, restart and challenge items are refused meanwhile.
     */
    private boolean clerkWaiting;
    private int skyScroll;
    private int spawnTimer;
    /**
     * Ticks during which the menu key is ignored after a bubble or popup.
     */
    private int inputCooldown;
    /**
     * String id the clerk names as the current target. -1 when there is none.
     */
    private int questTargetName = -1;
    public boolean travelLocked;
    private boolean noSpawns;
    private boolean cameraOverlay;
    /**
     * Screen rows of the two scan lines drawn over the camera overlay. barLineA moves down one row
     * per tick and wraps.
     */
    private int barLineA;
    private int barLineB;
    private boolean noiseEnabled;
    private Image[] noiseFrames;
    private int noiseFrame;
    /**
     * Index into Pending.warpTable; no code in this class sets it other than the reset. update
     * performs the warp and sets it back to -1.
     */
    public int pendingTeleport = -1;
    public boolean showTarget;
    private boolean helpPopup;
    /**
     * Pointer position in screen pixels that the player walks toward. -1 when there is none.
     */
    public int moveTargetX = -1;
    public int moveTargetY = -1;

    // Menu panel
    private int menuMode;
    /**
     * Selected tab, 0 to 5: pause menu, quests, travel, stats, experience, achievements.
     */
    private int menuTab;
    /**
     * Top of the panel on screen. It eases toward slideTargetY.
     */
    private int slideY;
    private int slideTargetY;
    public Menu currentMenu;
    private Menu travelMenu;

    // Cutscene
    private int cutsceneFrame;
    /**
     * Counts down to the next cutscene step. cutsceneFrame is the number of panels drawn,
     * cutsceneProgress the newest panel's fade up to cutsceneMax.
     */
    private int cutsceneTimer;
    private int cutsceneProgress;
    private int cutsceneMax;

    // Touch areas
    private Vector touchAreas;
    /**
     * Action button in the top-right corner. It is in touchAreas only while there is a target.
     */
    private HitArea hudButton;
    private HitArea menuButton;
    /**
     * Hit areas for the menu panel. Built once in buildHudWidgets and added to touchAreas while
     * the menu is open.
     */
    private Vector menuAreas;

    /**
     * Builds the world for one of three starts, read from Pending before anything loads. A saved
     * game (no episode and no challenge pending) resumes from slot 0. A new game starts at episode
     * 1, and a later episode also reads the carry-over slot 2. A challenge goes straight to
     * battle. Shared UI sprites are built only on the first construction, because topBanner stays
     * set afterwards.
     */
    public GameWorld() {
        Pending.beginLoading();
        // Neither an episode nor a challenge pending means resuming from save slot 0.
        boolean loadingSave = Pending.pendingEpisode == -1 && Pending.pendingChallenge == -1;
        boolean firstInit = topBanner == null;
        boolean newGame = Pending.pendingEpisode == 1;
        boolean challenge = Pending.pendingChallenge != -1;
        Pending.openArchive(1);
        GameWorld.instance = this;
        Dialog.world = this;
        GameWorld.tileSize = 32;
        // The UI sprites are static, so later worlds reuse them.
        if (firstInit) {
            topBanner = new Sprite(65619);
            bottomBanner = new Sprite(65620);
            // Cut the digit strip into glyphs by width. drawNumber uses 0-9 for digits, 10 for
            // other characters and 11 for commas.
            goldDigits = frameSprites(new Sprite(65621), Pending.goldDigitWidths);
            portraits = new Sprite(65625).split(5);
            Sprite pointer = new Sprite(65641);
            // Four pointer variants from one sprite. drawBubble uses 0 for a pointer below the
            // box, 1 above it, 2 on the left and 3 on the right.
            arrowSprites = new Sprite[4];
            arrowSprites[0] = pointer;
            arrowSprites[1] = new Sprite(pointer, 1);
            arrowSprites[2] = new Sprite(pointer, 5);
            arrowSprites[3] = new Sprite(pointer, 6);
            Sprite arrow = new Sprite(65605);
            scrollArrows = new Sprite[4];
            scrollArrows[0] = arrow;
            scrollArrows[1] = new Sprite(arrow, 1);
            scrollArrows[2] = new Sprite(arrow, 6);
            scrollArrows[3] = new Sprite(arrow, 5);
            categoryIcons = new Sprite(65624).split(12);
            Sprite[] border = new Sprite(65622).split(2);
            // Entries 0 and 1 are the scroll arrows and 2 and 3 the tab-row ends, as drawMenu and
            // buildHudWidgets place them.
            menuBorder = new Sprite[4];
            menuBorder[0] = border[0];
            menuBorder[1] = new Sprite(border[0], 1);
            menuBorder[2] = border[1];
            menuBorder[3] = new Sprite(border[1], 2);
            clockIcons = new Sprite(65623).split(4);
            backdropTile = new Sprite(65638);
            skyBackdrops = new Sprite[2];
            skyBackdrops[0] = new Sprite(65639);
            skyBackdrops[1] = new Sprite(65640);
            closeIcon = new Sprite(65618);
            // Close button in the top-right corner. It raises code 4096, which update also reads
            // as the help key.
            Pending.closeButton = new HitArea(GameCanvas.screenWidth - closeIcon.width, 0, closeIcon.width, closeIcon.height, 4096);
        }
        if (topBanner != null) {
            this.viewYOffset = topBanner.height;
        } else {
            this.viewYOffset = 0;
        }
        GameWorld.screenHeight = GameCanvas.screenHeight - this.viewYOffset;
        // Menu rows that fit the 205-pixel panel after three header lines: with 16-pixel lines,
        // (205 - 48) / 16 = 9.
        Menu.visibleItems = (205 - 3 * Pending.fontMetrics[2]) / Pending.fontMetrics[2];
        // A challenge keeps only sprites[0], which the health bar needs. Otherwise any missing
        // entries are loaded.
        if (challenge) {
            unloadSprites();
        } else if (sprites == null || sprites[1] == null) {
            loadSprites();
        }
        buildHudWidgets();
        // Challenges get no world HUD widgets and no actor containers.
        if (!challenge) {
            menuButtonAnim = new Animation(sprites[1]);
            menuButtonAnim.set(7, 1);
            menuButton = new HitArea(GameCanvas.screenWidth - menuButtonAnim.width(), GameCanvas.screenHeight - menuButtonAnim.height(), menuButtonAnim.width(), menuButtonAnim.height(), 128);
            indicatorSprite = new Animation(sprites[1]);
            panelSprite = new Animation(sprites[1]);
            panelSprite.set(5, 1);
            messageSprite = new Animation(sprites[1]);
            messageSprite.set(6, 1);
        }
        // The health bar is used in every mode, so it is built even for challenges.
        this.healthBar = new Animation(sprites[0]);
        this.healthBar.set(0, 0);
        if (!challenge) {
            actors = new Vector();
            pendingAdds = new Vector();
            pendingRemovals = new Vector();
            nearbyActors = new Vector();
            actorsByLevel = new Hashtable();
            actorsById = new Hashtable();
            triggerAreas = new Hashtable();
            levelPickups = new Hashtable();
            questLog = new Vector();
            activeScripts = new Vector();
            messageQueue = new Vector();
            calendar = Calendar.getInstance();
        }
        // A new game creates the player at the origin; scripts or the save place it later.
        if (newGame) {
            this.player = Dialog.spawn(1, 0, 0);
            this.player.setType(2);
            this.player.idle();
            this.player.state[0] = -1;
            this.player.setBounds(16, 12);
            this.registerById(this.player, GameWorld.HASH_PLAYER);
        }
        // Episode scripts load here for new starts. A resumed game loads them inside load, once
        // the saved episode is known.
        if (!loadingSave && Pending.pendingChallenge == -1) {
            loadEpisodeScript(Pending.pendingEpisode);
        }
        // Resume reads slot 0. A later episode reads slot 2 for what carries over.
        if (loadingSave) {
            if (Pending.resumeMenuIndex == -1) {
                Pending.setStatus(5);
            }
            load(0);
        } else if (Pending.pendingEpisode > 1) {
            load(2);
        }
        Pending.closeArchive();
        // On a new game the generated quest giver, drunk and clerk are created. The clerk is
        // spawned only if missing, and its talk script, id -20, is what getScript returns as
        // clerkScripts[0].
        if (newGame) {
            setupRandomQuest();
            setupDrunkGuy();
            Dialog clerk;
            if ((clerk = actorById(HASH_INFORMATION_GUY)) == null) {
                clerk = spawnActor(9, 0, 16, 10);
                clerk.flags[0] = true;
                registerById(clerk, HASH_INFORMATION_GUY);
                addToLevel(clerk, 0);
            }
            clerkScripts = new int[1][][];
            clerkScripts[0] = new int[3][];
            // Header layout: id, autostart, owner id, repeat flag, action index, wait counter,
            // advance flag, target type. The repeat flag of 1 keeps the clerk's script available
            // after each talk.
            clerkScripts[0][0] = new int[]{-20, 0, HASH_INFORMATION_GUY, 1, 0, -1, 0, 0};
            clerkScripts[0][1] = new int[]{20, HASH_PLAYER, 273};
            clerkScripts[0][2] = new int[]{20, HASH_INFORMATION_GUY, 276};
            clerk.talkScript[0] = clerkScripts[0];
        } else if (Pending.pendingEpisode == 7) {
            deleteActor(HASH_INFORMATION_GUY);
        }
        // A challenge goes into battle with a fixed 1000 gold. Otherwise the autostart scripts
        // take their first steps at once.
        if (Pending.pendingChallenge != -1) {
            gold = 1000;
            enterBattle(Pending.pendingChallenge, true);
        } else {
            runScripts();
        }
        if (!challenge) {
            updateVisible();
        }
        // Returning from a challenge reopens the pause menu on the challenge list at the
        // remembered entry.
        if (Pending.resumeMenuIndex != -1) {
            openMenu(true);
            Pending.pauseMenu.selected = Pending.pauseSelection;
            setMenu(Pending.challengeMenu, true, Pending.resumeMenuIndex);
            Pending.resumeMenuIndex = -1;
        } else if (!challenge) {
            // Outside challenges the canvas gets message 3 with argument 1, as when leaving a
            // battle or the menu.
            GameCanvas.dispatchWithArgs(3, new int[]{1});
        }
        Pending.endLoading();
    }

    /**
     * Slices src left to right into widths.length frames of the given widths and full height;
     * widths {5, 7} give frames at x 0 and x 5.
     */
    private static Sprite[] frameSprites(Sprite src, byte[] widths) {
        int count = widths.length;
        Sprite[] result = new Sprite[count];
        int x = 0;
        for (int i = 0; i < count; i++) {
            result[i] = new Sprite(src, x, 0, widths[i], src.height);
            x += widths[i];
        }
        return result;
    }

    /**
     * Creates the missing entries 0 to 22 of the shared table. Entry 28 stays empty until script
     * action 15 with code 14 loads it.
     */
    private static void loadSprites() {
        if (GameWorld.sprites == null) {
            GameWorld.sprites = new Animation[29];
        }
        for (int i = 0; i < 23; i++) {
            if (GameWorld.sprites[i] == null) {
                GameWorld.sprites[i] = new Animation(Pending.spriteData[i]);
            }
        }
    }

    /**
     * Frees entries 1 to 22 so a challenge battle has room, keeping entry 0 for the health bar.
     * loadSprites rebuilds them for the next world.
     */
    private static void unloadSprites() {
        if (GameWorld.sprites != null) {
            for (int i = 1; i < 23; i++) {
                GameWorld.sprites[i].dispose();
                GameWorld.sprites[i] = null;
            }
        }
    }

    /**
     * Makes spriteTable match the current level. Sheet 0 comes from the theme name, sheet 1 from
     * the variant's overlay only when some tile is 40 to 79, and sheet 2 is shared and loaded
     * once. A sheet is replaced only when its name changes, so moving between levels of one theme
     * reuses it. enterBattle frees all three, and leaveBattle calls this again to restore them.
     */
    private void prepareTiles() {
        String levelName = Pending.levelNames[this.levelTheme];

        boolean hasWaterTile = false;
        // Tiles 40 to 79 map to sheet 1. Without any of them the overlay sheet is not loaded.
        for (int i = 0; i < this.tiles.length; i++) {
            if (this.tiles[i] >= 40 && this.tiles[i] < 80) {
                hasWaterTile = true;
                break;
            }
        }
        String liquid = hasWaterTile ? Pending.overlaySheets[this.levelVariant] : null;
        if (GameWorld.spriteTable == null) {
            GameWorld.spriteTable = new Animation[3][];
        }

        // Primary level sheet
        if (GameWorld.levelSprite == null || !GameWorld.levelSprite.name.equals(levelName)) {
            // Drop the old sheet and its frame table before loading the new one.
            if (GameWorld.levelSprite != null) {
                GameWorld.spriteTable[0] = null;
                GameWorld.levelSprite.dispose();
                GameWorld.levelSprite = null;
            }
            GameWorld.levelSprite = new Animation(levelName);
            int n = GameWorld.levelSprite.frames.length;
            GameWorld.spriteTable[0] = new Animation[n];
            // One Animation per frame, each fixed on frame i, so tileAnim(tile) can tick and draw
            // any tile on its own.
            for (int i = 0; i < n; i++) {
                GameWorld.spriteTable[0][i] = new Animation(GameWorld.levelSprite);
                GameWorld.spriteTable[0][i].set(i, 0);
            }
        }

        // Overlay sheet, only when the level has such tiles
        if (GameWorld.themeSprite == null || !GameWorld.themeSprite.name.equals(liquid)) {
            // When liquid is null, the old overlay is freed and sheet 1 stays null.
            if (GameWorld.themeSprite != null) {
                GameWorld.spriteTable[1] = null;
                GameWorld.themeSprite.dispose();
                GameWorld.themeSprite = null;
            }
            if (liquid != null) {
                GameWorld.themeSprite = new Animation(liquid);
                int n = GameWorld.themeSprite.frames.length;
                GameWorld.spriteTable[1] = new Animation[n];
                for (int i = 0; i < n; i++) {
                    GameWorld.spriteTable[1][i] = new Animation(GameWorld.themeSprite);
                    GameWorld.spriteTable[1][i].set(i, 0);
                }
            }
        }

        // Shared sheet
        if (GameWorld.sharedSprite == null) {
            GameWorld.sharedSprite = new Animation("Shared");
            int n = GameWorld.sharedSprite.frames.length;
            GameWorld.spriteTable[2] = new Animation[n];
            for (int i = 0; i < n; i++) {
                GameWorld.spriteTable[2][i] = new Animation(GameWorld.sharedSprite);
                GameWorld.spriteTable[2][i].set(i, 0);
            }
        }
    }

    /**
     * Reads episode_N.script: a count byte, then for each script a header block (trigger short,
     * offset int, autostart flag, owner int, repeat flag, target type byte, parameter shorts) and
     * its actions via readScriptEntry. The header becomes row 0, with index 0, wait -1 and advance
     * 0 inserted and the parameters appended from position 8; runScripts treats those as ids of
     * chained scripts. Autostart scripts join activeScripts except while a save loads, since the
     * save supplies the running scripts. A read error stops quietly and keeps the scripts read so
     * far; getScript skips the null rows.
     */
    private void loadEpisodeScript(int episode) {
        this.scriptIndexTable = null;
        this.episodeScripts = null;
        try {
            this.scriptIndexTable = new Hashtable();
            this.episode = episode;
            String name = new StringBuffer().append("episode_").append(episode).append(".script").toString();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Pending.loadResource(name)));
            byte numScripts = in.readByte();
            this.episodeScripts = new int[numScripts][][];
            for (int i = 0; i < numScripts; i++) {
                short triggerId = in.readShort();
                int scriptOffset = in.readInt();
                boolean autoStart = in.readBoolean();
                int userData = in.readInt();
                boolean locked = in.readBoolean();
                byte targetType = in.readByte();
                // Offsets of -1 are not indexed, so action 16 cannot reach those scripts.
                if (scriptOffset != -1) {
                    this.scriptIndexTable.put(new Integer(scriptOffset), new Integer(triggerId));
                }

                // Row 0 layout read by runScripts: [0] id, [1] autostart, [2] owner actor id or
                // -1, [3] repeat, [4] action index, [5] wait counter, [6] advance flag, [7] target
                // type.
                Vector cmd = new Vector();
                cmd.addElement(new Integer(triggerId));
                cmd.addElement(new Integer(autoStart ? 1 : 0));
                cmd.addElement(new Integer(userData));
                cmd.addElement(new Integer(locked ? 1 : 0));
                cmd.addElement(new Integer(0));
                cmd.addElement(new Integer(-1));
                cmd.addElement(new Integer(0));
                cmd.addElement(new Integer(targetType));
                byte numParams = in.readByte();
                for (int j = 0; j < numParams; j++) {
                    cmd.addElement(new Integer(in.readShort()));
                }
                byte numActions = in.readByte();
                // One extra row for the header, so action j is stored at script[j + 1].
                int[][] script = new int[numActions + 1][];
                script[0] = Pending.toIntArray(cmd);

                for (int j = 0; j < numActions; j++) {
                    script[j + 1] = readScriptEntry(in);
                }
                this.episodeScripts[i] = script;
                if (autoStart && Pending.pendingEpisode != -1) {
                    this.activeScripts.addElement(script);
                }
            }
            in.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads one action: a type byte, then Pending.actionSizes[type] ints. The result holds the
     * type at [0] and the arguments after it.
     */
    private static int[] readScriptEntry(DataInputStream in) throws IOException {
        byte actionType = in.readByte();
        int[] entry = new int[Pending.actionSizes[actionType] + 1];
        entry[0] = actionType;
        for (int i = 1; i < entry.length; i++) {
            entry[i] = in.readInt();
        }
        return entry;
    }

    /**
     * Text of hint index for showHint. 0-5 belong to the menu tabs. 6-8 each join two strings with
     * blank lines and add a shared key line naming '*' and '0'. 9-11 share one line formatted with
     * '*', and 12 is the random quest hint. Any other index gives null, which showMessage ignores.
     */
    private static String menuText(int index) {
        switch (index) {
            case 0:
                return Pending.getString(268);
            case 1:
                return Pending.getString(267);
            case 2:
                return Pending.getString(266);
            case 3:
                return Pending.getString(265);
            case 4:
                return Pending.getString(269);
            case 5:
                return Pending.getString(264);
            case 6:
            case 7:
            case 8: {
                String head;
                if (index == 6) {
                    head = new StringBuffer().append(Pending.getString(38)).append("\n\n").append(Pending.getString(338)).append("\n\n").toString();
                } else if (index == 8) {
                    head = new StringBuffer().append(Pending.getString(40)).append("\n\n").append(Pending.getString(337)).append("\n\n").toString();
                } else {
                    head = new StringBuffer().append(Pending.getString(39)).append("\n\n").append(Pending.getString(336)).append("\n\n").toString();
                }
                String keys = Pending.formatString(322, new String[]{Pending.getString(321), Pending.formatString(320, new String[]{"*", "0"})});
                return new StringBuffer().append(head).append(keys).toString();
            }
            case 9:
            case 10:
            case 11:
                return Pending.formatString(323, new String[]{"*"});
            case 12:
                return Pending.getString(852);
            default:
                return null;
        }
    }

    /**
     * Shows a hint once. The flag is set before showing, so a null text still marks the hint as
     * used.
     */
    public final void showHint(int i) {
        if (!this.hints[i]) {
            this.hints[i] = true;
            showMessage(GameWorld.menuText(i));
        }
    }

    /**
     * Builds help text for a battle item. While a target is being chosen it gives a fixed notice.
     * Items 129 and 130 have fixed texts; other items join entries 6 onward of Pending.itemData
     * with commas. A line naming the item follows.
     */
    private String describeItem(int itemId) {
        if (this.battleScreen.targetMode != -1) {
            return Pending.getString(235);
        }

        StringBuffer buf = new StringBuffer();
        if (itemId == 129) {
            buf.append(Pending.getString(232));
        } else if (itemId == 130) {
            buf.append(Pending.getString(233));
        } else {
            for (int i = 6; i < Pending.itemData[itemId].length; i++) {
                buf.append(Pending.itemData[itemId][i]);
                if (i < Pending.itemData[itemId].length - 1) {
                    buf.append(", ");
                }
            }
        }

        buf.append("\n");
        buf.append(Pending.formatString(234, new String[]{new StringBuffer().append(Battle.itemName(itemId)).append(":1").toString()}));

        return buf.toString();
    }

    /**
     * Advances one tick. While a popup is up, only the popup updates. Otherwise help, bubbles, the
     * gold counter and the message bar update first. The tick then goes to the battle, menu or
     * cutscene by mode. In world mode it runs, in order, pending battles, the menu key, movement,
     * actors, tile animation, scripts, flyer spawns, camera and warps.
     */
    public final void update() {
        // The action button is added again at the end of a world tick only when a target exists,
        // so it is removed first every tick.
        touchAreas.removeElement(hudButton);
        // Rebuilt from zero each tick by whichever part is active.
        hudFlags = 0;
        if (inputCooldown > 0) {
            inputCooldown--;
        }
        // Ticked with 60, like every animation in this class.
        this.healthBar.tick(60);

        if (popup == null) {
            // Key 4096 (also the close button) opens context help: in battle by screen and page,
            // in the menu by tab.
            if (Pending.consumeKey(4096)) {
                helpPopup = true;
                String msg;
                if (mode == 1) {
                    if (battleScreen.screen == 103) {
                        msg = battleScreen.page == 0
                                ? new StringBuffer().append(Pending.getString(345)).append("\n").append(Pending.getString(346)).append("\n")
                                        .append(Pending.formatString(347, new String[]{new StringBuffer().append(GameCanvas.leftSoftLabel()).append("/").append(GameCanvas.rightSoftLabel()).toString()}))
                                        .toString()
                                : battleScreen.page == 1
                                ? new StringBuffer().append(Pending.getString(339)).append("\n").append(Pending.getString(340)).append("\n")
                                        .append(Pending.formatString(341, new String[]{GameCanvas.leftSoftLabel()})).toString()
                                : new StringBuffer().append(Pending.getString(342)).append("\n").append(Pending.getString(343)).append("\n")
                                        .append(Pending.formatString(344, new String[]{GameCanvas.leftSoftLabel()})).toString();
                    } else {
                        // Battle screens 100 and 0 have fixed texts on page 0. On screen 100, page
                        // 1 describes the selected item; other pages show the item's own string,
                        // and items 39 and 40 format string 238 with 6 and 8.
                        int page = battleScreen.page;
                        int screen = battleScreen.screen;
                        if (page == 0) {
                            if (screen == 100) {
                                msg = Pending.getString(230);
                            } else if (screen == 0) {
                                msg = Pending.getString(231);
                            } else {
                                msg = null;
                            }
                        } else if (screen == 100) {
                            int item = battleScreen.selectedItem;
                            if (page == 1) {
                                msg = describeItem(item);
                            } else {
                                msg = item == 39 ? Pending.formatString(238, new String[]{"6"})
                                        : item == 40 ? Pending.formatString(238, new String[]{"8"})
                                        : Pending.itemStringIds[item] != -1 ? Pending.getString(Pending.itemStringIds[item]) : null;
                            }
                        } else {
                            msg = null;
                        }
                    }
                } else if (mode == 2 && menuMode == 1) {
                    // Tabs map to hint texts 3→0, 1→1, 4→2, 5→3, 2→4 and 0→5, the same pairs
                    // showTabHint uses.
                    if (menuTab == 3) {
                        msg = menuText(0);
                    } else if (menuTab == 1) {
                        msg = menuText(1);
                    } else if (menuTab == 4) {
                        msg = menuText(2);
                    } else if (menuTab == 5) {
                        msg = menuText(3);
                    } else if (menuTab == 2) {
                        msg = menuText(4);
                    } else if (menuTab == 0) {
                        msg = menuText(5);
                    } else {
                        msg = null;
                    }
                } else {
                    msg = null;
                }
                // A null message is dropped by showMessage, so screens without help do nothing.
                showMessage(msg);
            }

            // A bubble keeps the menu key blocked for five ticks after it closes.
            if (speechBubble != null) {
                speechBubble.tick();
                inputCooldown = 5;
            }

            // A fully shown dialog panel sets soft-key bit 2.
            if (this.dialogPanel != null) {
                dialogPanel.tick();
                inputCooldown = 5;
                if (dialogPanel.isFinished()) {
                    GameWorld.hudFlags |= 2;
                }
            }

            // The gold counter eases by a third of the gap: from 0 to 100 it shows 33, 55, 70, 80
            // and so on, then snaps once the gap is under 3.
            int diff = (this.gold - this.displayedGold) / 3;
            if (this.gold != this.displayedGold && diff == 0) {
                this.displayedGold = this.gold;
            } else {
                this.displayedGold += diff;
            }

            // With no queue, the message panel's hit area must not linger.
            if (this.messageQueue == null) {
                if (this.touchAreas.contains(Pending.messagePanel)) {
                    this.touchAreas.removeElement(Pending.messagePanel);
                }
            } else {
                switch (this.messageState) {
                    case 0:
                        // Start the next message below the screen. Text up to 170 pixels wide
                        // holds for 60 ticks; wider text waits 20 ticks and then scrolls until its
                        // end shows.
                        if (this.messageQueue.size() > 0) {
                            this.activeMessage = (String) this.messageQueue.elementAt(0);
                            this.messageY = GameCanvas.screenHeight + 52;
                            this.messageTargetY = GameCanvas.screenHeight;
                            this.messageSlideX = 0;
                            if (Pending.stringWidth(2, this.activeMessage) <= 170) {
                                this.messageTargetX = this.messageSlideX;
                                this.messageTimer = 60;
                            } else {
                                // Scroll target in 1/256 pixels: a 250-pixel text gives -(250 -
                                // 170 + 4) << 8 = -21504, reached at 384 per tick in 56 ticks.
                                this.messageTargetX = -(Pending.stringWidth(2, this.activeMessage) - 170 + 4) << 8;
                                this.messageTimer = 20;
                            }
                            this.messageQueue.removeElementAt(0);
                            this.messageState = 1;
                            break;
                        }
                        if (this.touchAreas.contains(Pending.messagePanel)) {
                            this.touchAreas.removeElement(Pending.messagePanel);
                        }
                        break;
                    case 1:
                    case 5:
                        // Halve the distance each tick and snap within 2 pixels. From 52 pixels
                        // below, the bar arrives in about seven ticks.
                        if (this.messageY != this.messageTargetY) {
                            this.messageY += (this.messageTargetY - this.messageY) / 2;
                            if (Math.abs(this.messageY - this.messageTargetY) < 2) {
                                this.messageY = this.messageTargetY;
                                // Once up, the message becomes tappable. Once down, it is cleared
                                // so state 0 can take the next one.
                                if (this.messageState == 1) {
                                    this.messageState = 2;
                                    this.touchAreas.addElement(Pending.messagePanel);
                                    break;
                                }
                                this.activeMessage = null;
                                this.messageState = 0;
                            }
                        }
                        break;
                    case 2:
                    case 4:
                        // State 2 ends in scrolling, state 4 in sliding out.
                        this.messageTimer--;
                        if (this.messageTimer <= 0) {
                            if (this.messageState == 2) {
                                this.messageState = 3;
                                break;
                            }
                            this.messageTargetY = GameCanvas.screenHeight + 52;
                            this.messageState = 5;
                        }
                        break;
                    case 3:
                        // For short text the target is 0, so this state ends on its first tick and
                        // a 20-tick hold follows.
                        this.messageSlideX -= 384;
                        if (this.messageSlideX <= this.messageTargetX) {
                            this.messageSlideX = this.messageTargetX;
                            this.messageTimer = 20;
                            this.messageState = 4;
                        }
                        break;
                    default:
                        break;
                }

                // While the message is up, the action key dismisses it and is released, so other
                // handlers do not see it.
                if (this.messageState == 2 || this.messageState == 3 || this.messageState == 4) {
                    if (Pending.consumeActionKey()) {
                        Pending.releaseKey(16);
                        Pending.releaseKey(64);
                        this.messageTargetY = GameCanvas.screenHeight + 52;
                        this.messageState = 5;
                        this.touchAreas.removeElement(Pending.messagePanel);
                    }
                    GameWorld.hudFlags |= 2;
                }
            }

            // Kept current for the menu clock and the choice of day or night sky.
            if (this.calendar != null) {
                this.calendar.setTime(new Date(System.currentTimeMillis()));
            }
            if (mode == 1) {
                battleScreen.update();
                return;
            }
            if (mode == 2) {
                // The tabs react to keys only while the panel is fully open.
                if (menuMode != 0 && menuMode != 2) {
                    if (Pending.consumeKey(128)) {
                        // Back on tab 0 while currentMenu.kind is not 0 returns to the parent
                        // menu. Otherwise the panel slides out and releases a waiting clerk
                        // script.
                        if (menuTab == 0 && currentMenu.kind != 0) {
                            closeMenu();
                        } else {
                            slideTargetY = GameCanvas.screenHeight - panelSprite.minY();
                            centerCamera(true);
                            menuMode = 2;
                            // Leaving the menu is the event the clerk script waits for.
                            if (clerkWaiting) {
                                clerkWaiting = false;
                                busy = false;
                                menuButtonAnim.set(7, 1);
                                clerkScript[5] = -1;
                                clerkScript = null;
                            }
                            touchAreas.removeElement(Pending.closeButton);
                        }
                    } else if (Pending.isKeyPressedOnce(4)) {
                        // Tabs wrap: left from 0 goes to 5, right from 5 goes to 0.
                        int nextTab = menuTab - 1;
                        if (nextTab < 0) {
                            nextTab = 5;
                        }
                        updateMenuHighlight(nextTab);
                    } else if (Pending.isKeyPressedOnce(8)) {
                        int nextTab = menuTab + 1;
                        if (nextTab > 5) {
                            nextTab = 0;
                        }
                        updateMenuHighlight(nextTab);
                    } else if (Pending.consumeActionKey()) {
                        selectMenuItem();
                    }

                    // Soft-key bits 3 for most menus. Kind 2 menus get bit 1, except on the
                    // profile offer screen.
                    if (currentMenu != null) {
                        currentMenu.update();
                        if (currentMenu.kind != 2
                                || Pending.profileOffer != 0 && Pending.getString(903).equals(currentMenu.title) && Pending.profileOffer == 2 && Pending.savedProfile != null) {
                            GameWorld.hudFlags |= 3;
                            return;
                        }
                        GameWorld.hudFlags |= 1;
                    }
                } else {
                    // The panel eases by halves and snaps within 6 pixels. Finishing the slide in
                    // enables the tabs; finishing the slide out calls leaveMenu.
                    slideY += (slideTargetY - slideY) / 2;
                    if (Math.abs(slideY - slideTargetY) < 6) {
                        slideY = slideTargetY;
                        if (menuMode == 0) {
                            Pending.clearInput();
                            menuMode = 1;
                            showTabHint();
                            touchAreas.addElement(Pending.closeButton);
                            touchAreas.removeElement(menuButton);
                            return;
                        }
                        leaveMenu();
                        return;
                    }
                }
                return;
            }
            if (mode == 3) {
                // A key or timeout first completes a fading panel, then shows the next.
                // cutsceneTimer starts at 0, so the first tick completes an empty fade and the
                // second shows panel one. Each later panel waits 100 ticks unless a key is
                // pressed, and after the last one the cutscene ends and its script resumes.
                if (Pending.consumeActionKey() || --cutsceneTimer <= 0) {
                    if (cutsceneProgress < cutsceneMax) {
                        cutsceneProgress = cutsceneMax;
                    } else {
                        cutsceneFrame++;
                        // cutsceneFrame counts panels drawn, so it reaches the array length before
                        // the cutscene ends.
                        if (cutsceneFrame <= cutsceneFrames.length) {
                            cutsceneProgress = 0;
                            cutsceneTimer = 100;
                        } else {
                            cutsceneFrames = null;
                            cutsceneCaptions = null;
                            cutsceneScript[5] = -1;
                            cutsceneScript = null;
                            Pending.setCinematic(false);
                            mode = 0;
                            touchAreas.removeElement(Pending.menuWidget);
                        }
                    }
                }
                if (cutsceneProgress < cutsceneMax) {
                    cutsceneProgress++;
                }
                GameWorld.hudFlags |= 2;
                return;
            }
            // interactTile schedules battles. The countdown lets the player's animation play
            // before the battle starts.
            if (battleDelay > 0 && --battleDelay <= 0) {
                enterBattle(pendingBattle, false);
                return;
            }
            // The menu opens only when no message, cooldown or busy state blocks it, or while the
            // clerk waits for it.
            if (Pending.consumeKey(128) && activeMessage == null && inputCooldown == 0 && (clerkWaiting || !isBusy())) {
                if (player.isMoving()) {
                    player.stop();
                }
                openMenu(false);
                return;
            }
            refreshNearby();
            updateMovement();
            // Actors may queue additions and removals while ticking. These are applied after the
            // loop.
            for (int i = 0; i < actors.size(); i++) {
                ((Dialog) actors.elementAt(i)).tick();
            }
            flushRemovals();
            flushAdds();
            updateVisible();

            // Tick every tile frame so that animated tiles advance. Skipped before any level is
            // loaded.
            if (levelId != -1) {
                for (int i = 0; i < spriteTable.length; i++) {
                    if (spriteTable[i] != null) {
                        for (int j = 0; j < spriteTable[i].length; j++) {
                            spriteTable[i][j].tick(60);
                        }
                    }
                }
            }

            // The menu button's hit area follows the same condition under which draw shows the
            // button.
            if (mode == 0 && activeMessage == null && inputCooldown == 0 && (clerkWaiting || !isBusy())) {
                if (!touchAreas.contains(menuButton)) {
                    touchAreas.addElement(menuButton);
                }
            } else if (touchAreas.contains(menuButton)) {
                touchAreas.removeElement(menuButton);
            }

            menuButtonAnim.tick(60);
            indicatorSprite.tick(60);

            // The scan line moves one row per tick and wraps to the top.
            if (cameraOverlay) {
                sprites[28].tick(60);
                barLineA++;
                if (barLineA >= GameCanvas.screenHeight) {
                    barLineA = 0;
                }
            }

            runScripts();

            // Spawns a flyer just beyond the right edge on the bottom row, with a route to column
            // -5. The next one comes 100 plus randomInt(200) ticks later.
            if (!noSpawns && spawnTimer != -1 && --spawnTimer <= 0) {
                Dialog flyer = spawnActor(27, levelId, levelRows - 1, levelCols + 4);
                int[] route = {levelRows - 1, -5};
                flyer.script[0] = route;
                addActor(flyer, true);
                spawnTimer = 100 + Pending.randomInt(200);
            }

            centerCamera(false);
            if (pendingTeleport != -1) {
                // Warp entry layout: [0] source level, [1] to [4] source span as from column, from
                // row, to column, to row, [5] target level, [6] and [7] arrival column and row,
                // [8] direction, [9] walk-in flag.
                byte fromCol = Pending.warpTable[pendingTeleport][1];
                byte fromRow = Pending.warpTable[pendingTeleport][2];
                byte toCol = Pending.warpTable[pendingTeleport][3];
                byte toRow = Pending.warpTable[pendingTeleport][4];
                byte level = Pending.warpTable[pendingTeleport][5];
                byte col = Pending.warpTable[pendingTeleport][6];
                byte row = Pending.warpTable[pendingTeleport][7];
                byte dir = Pending.warpTable[pendingTeleport][8];
                boolean walkIn = Pending.warpTable[pendingTeleport][9] == 1;
                // Demo builds refuse warps into levels outside Pending.demoLevels.
                if (Pending.isDemoMode() && Pending.indexOf(Pending.demoLevels, level) == -1) {
                    showMessage(Pending.getString(894));
                } else {
                    Pending.beginLoading();
                    moveActorToLevelTo(fromRow, fromCol, toRow, toCol, level, row, col, dir, walkIn);
                    // Each warp autosaves to slot 1.
                    save(1);
                    Pending.setInputMode(false);
                }
                pendingTeleport = -1;
            }

            if (targetTile != null || nearestTarget != null) {
                touchAreas.addElement(hudButton);
            }
            return;
        }
        // While a popup is up only it updates. Help popups close with back or help, the others
        // with the action key.
        popup.tick();
        inputCooldown = 5;
        if (popup.isFinished()) {
            if (helpPopup && (Pending.consumeKey(128) || Pending.consumeKey(4096)) || !helpPopup && Pending.consumeActionKey()) {
                Pending.clearInput();
                // A waiting clerk keeps busy set until the menu releases it.
                if (!clerkWaiting) {
                    busy = false;
                }
                popup = null;
                helpPopup = false;
                // A stat message from action 8 resumes its script here.
                if (messageScript != null) {
                    messageScript[5] = -1;
                    messageScript = null;
                }
                touchAreas.removeElement(Pending.menuWidget);
                touchAreas.removeElement(Pending.helpWidget);
                return;
            }
            if (helpPopup) {
                GameWorld.hudFlags |= 1;
                return;
            }
            GameWorld.hudFlags |= 2;
        }
    }

    /**
     * Steps every active script once per tick. A script whose header[5] is not -1 is waiting:
     * counters above 0 count down, and speech, condition and panel actions check whether to let it
     * go. Otherwise the loop runs the current action and marks it done with header[6] = 1. The
     * next pass advances header[4], repeating until an action sets a wait or the actions run out.
     * A finished script ends its interaction and leaves activeScripts unless it repeats, then
     * starts the scripts listed from header[8] on.
     */
    private void runScripts() {
        scriptWait = false;
        Enumeration scripts = activeScripts.elements();
        while (scripts.hasMoreElements()) {
            int[][] script = (int[][]) scripts.nextElement();
            int[] header = script[0];
            // Actions are stored at script[header[4] + 1]. previous and next are the neighbouring
            // actions, null at either end.
            int[] previous = header[4] > 0 ? script[header[4]] : null;
            int[] current = script[header[4] + 1];
            int[] next = header[4] + 2 < script.length ? script[header[4] + 2] : null;
            if (header[5] != -1) {
                // Waiting on the current action
                if (header[5] > 0) {
                    // A countdown of N ticks ends by turning into -1. A value of 0 waits until
                    // something releases it.
                    header[5]--;
                    if (header[5] == 0) {
                        header[5] = -1;
                    }
                }
                switch (current[0]) {
                    // Wait modes 1 and 2 also end on the action key. Mode 1 starts at 0, so only
                    // the key ends it.
                    case 3:
                        if (current[1] == 1 || current[1] == 2) {
                            if (header[5] == -1 || Pending.consumeActionKey()) {
                                header[5] = -1;
                            }
                        }
                        break;
                    case 6:
                    // Speech waits until updateSpeech closes the bubble and resets header[5].
                    case 20:
                        updateSpeech(script);
                        scriptWait = true;
                        break;
                    // Consecutive condition actions starting at the current one are tested as a
                    // group, and all must hold. On success header[4] moves to the last condition,
                    // so the next step runs the action after the group. On failure the script
                    // keeps waiting and may speak condition[5].
                    case 7: {
                        boolean allMet = true;
                        int lastMet = -1;
                        int index = header[4];
                        int[] condition;
                        while (index < script.length - 1 && (condition = script[index + 1])[0] == 7) {
                            int failMessage = condition[5];
                            if (checkCondition(condition)) {
                                // A passed condition other than the area types clears the owner's
                                // flags[2]. An area condition with condition[3] set undoes the
                                // player's step and stops it.
                                if (condition[1] != 1 && condition[1] != 2) {
                                    Dialog owner;
                                    if ((owner = actorById(header[2])) != null) {
                                        owner.flags[2] = false;
                                    }
                                } else if (condition[1] == 1 && condition[3] == 1) {
                                    Pending.clearInput();
                                    player.moveX(-player.dx);
                                    player.moveY(-player.dy);
                                    player.stop();
                                }
                                lastMet = index;
                                index++;
                                continue;
                            }
                            if (header[2] != -1 && interactTarget != null) {
                                endInteraction();
                            }
                            // The fail text is spoken only when no bubble is up. For an owned
                            // script it is spoken only once owner.flags[2] is set or condition[6]
                            // is 1, and flags[2] is set afterwards, so a later failure speaks.
                            // condition[7], when not -1, names another speaker.
                            if (speechBubble == null && failMessage != -1) {
                                if (header[2] != -1) {
                                    Dialog owner = actorById(header[2]);
                                    if ((owner.flags[2] || condition[6] == 1) && failMessage != -1) {
                                        say(failMessage, condition[7] == -1 ? header[2] : condition[7], true);
                                    }
                                    if (!owner.flags[2]) {
                                        owner.flags[2] = true;
                                    }
                                } else {
                                    say(failMessage, condition[7] == -1 ? HASH_PLAYER : condition[7], true);
                                }
                            }
                            allMet = false;
                            break;
                        }
                        if (allMet) {
                            header[4] = lastMet;
                            header[5] = -1;
                        } else {
                            header[5] = 0;
                        }
                        break;
                    }
                    case 14:
                        // The dialog panel stays until it is fully shown and the action key is
                        // pressed.
                        if (dialogPanel.isFinished() && Pending.consumeActionKey()) {
                            Pending.clearInput();
                            dialogPanel = null;
                            busy = false;
                            script[0][5] = -1;
                            touchAreas.removeElement(Pending.menuWidget);
                        }
                        break;
                    default:
                        break;
                }
                continue;
            }
            // Runs actions back to back until one sets a wait. Each action first runs with
            // header[6] at 0, and the following pass advances.
            while (header[5] == -1) {
                if (header[6] == 1) {
                    previous = current;
                    current = next;
                    header[4]++;
                    next = header[4] + 2 < script.length ? script[header[4] + 2] : null;
                    header[6] = 0;
                }
                if (current != null) {
                    if (header[6] == 0) {
                        int[] action = current;
                        switch (action[0]) {
                            // Action 0 loads level action[1] with the archive open.
                            case 0:
                                Pending.beginLoading();
                                Pending.openArchive(1);
                                loadLevel(action[1]);
                                Pending.closeArchive();
                                Pending.endLoading();
                                break;
                            // Action 1 aims the camera. It targets an actor on tile (action[2]
                            // row, action[3] col), or actor id action[3] when action[2] is -1, and
                            // uses a placeholder actor if none is found. action[4] 1 waits for
                            // arrival, action[5] picks speed 1, 3 or 5, and action[1] 1 snaps.
                            case 1: {
                                Dialog target;
                                if (action[2] != -1) {
                                    target = null;
                                    for (int i = 0; i < actors.size(); i++) {
                                        Dialog candidate = (Dialog) actors.elementAt(i);
                                        if (candidate.tileRow(0) == action[2] && candidate.tileCol() == action[3]) {
                                            target = candidate;
                                            break;
                                        }
                                    }
                                } else {
                                    target = actorById(action[3]);
                                }
                                if (target != null) {
                                    focusActor = target;
                                } else {
                                    focusActor = Dialog.createAt(0, action[2], action[3]);
                                }
                                if (action[4] == 1) {
                                    cameraScript = header;
                                    cameraScript[5] = 0;
                                }
                                if (action[5] == 1) {
                                    cameraSpeed = 1;
                                } else if (action[5] == 2) {
                                    cameraSpeed = 3;
                                } else if (action[5] == 3) {
                                    cameraSpeed = 5;
                                }
                                if (action[1] == 1) {
                                    centerCamera(true);
                                }
                                break;
                            }
                            // Action 2 moves actor action[2] to level action[3] (-1 for the
                            // current one). With action[1] 1 it is placed directly; otherwise it
                            // walks a found path (action[7] 1) or straight to one tile. With
                            // action[6] 1 this header goes into the actor's script[2] and the
                            // script waits with no countdown.
                            case 2: {
                                Dialog actor = actorById(action[2]);
                                int level;
                                if ((level = action[3]) == -1) {
                                    level = levelId;
                                }
                                moveToLevel(actor, level);
                                if (action[1] == 1) {
                                    if (action[4] != -1) {
                                        actor.setRow(action[4]);
                                        actor.setCol(action[5]);
                                    }
                                } else {
                                    if (action[7] == 1) {
                                        actor.script[0] = Dialog.world.findPath(actor.tileRow(0), actor.tileCol(), action[4], action[5]);
                                        actor.state[5] = 0;
                                    } else {
                                        actor.script[0] = new int[]{action[4], action[5]};
                                        actor.state[5] = 0;
                                    }
                                    if (action[8] == 1) {
                                        actor.flags[5] = true;
                                    }
                                    if (action[6] == 1) {
                                        actor.script[2] = header;
                                    }
                                }
                                header[5] = action[6] == 1 ? 0 : -1;
                                break;
                            }
                            // Action 3: modes 0 and 2 wait action[2] / 60 ticks (500 gives 8);
                            // other modes wait for the key.
                            case 3:
                                if (action[1] != 0 && action[1] != 2) {
                                    header[5] = 0;
                                    break;
                                }
                                header[5] = action[2] / 60;
                                break;
                            // Action 4 spawns character action[2] as actor id action[1] at row
                            // action[4], col action[5]. On the current level it first removes
                            // actors within 2 tiles whose flags[0] is false, the player excepted.
                            // Character 21 gets a 140x24 box raised 10 pixels; characters 7, 12,
                            // 14 and 26 move 13 pixels down.
                            case 4: {
                                int level = action[3] == -1 ? levelId : action[3];
                                if (levelId == level) {
                                    for (int i = 0; i < actors.size(); i++) {
                                        Dialog other;
                                        if ((other = (Dialog) actors.elementAt(i)) != player && !other.flags[0]
                                                && distance(action[4], action[5], other.tileRow(-3072), other.tileCol()) <= 2) {
                                            removeActor(other, false);
                                        }
                                    }
                                    flushRemovals();
                                }
                                Dialog spawned = spawnActor(action[2], level, action[4], action[5]);
                                spawned.flags[0] = true;
                                if (action[2] == 21) {
                                    spawned.setBounds(140, 24);
                                    spawned.boxY -= 2560;
                                } else if (action[2] == 7 || action[2] == 12 || action[2] == 14 || action[2] == 26) {
                                    spawned.moveY(3328);
                                }
                                registerById(spawned, action[1]);
                                addToLevel(spawned, level);
                                break;
                            }
                            // Action 5 deletes an actor by id from every registry.
                            case 5:
                                deleteActor(action[1]);
                                break;
                            // Action 6 says string action[1] as actor action[2], pointing at it
                            // when action[3] is 1, and waits for the bubble to close.
                            case 6:
                                say(action[1], action[2], action[3] == 1);
                                header[5] = 0;
                                break;
                            case 7:
                                header[5] = 0;
                                break;
                            // Action 8 gives gold (action[1] 100, where -1 means the episode
                            // reward), experience (101) or a stat. For stats, action[3] names a
                            // popup message that the script waits on.
                            case 8:
                                if (action[1] == 100) {
                                    if (action[2] == -1) {
                                        addGold(Pending.episodeRewards[episode - 1], false);
                                        break;
                                    }
                                    addGold(action[2], false);
                                    break;
                                }
                                if (action[1] == 101) {
                                    addExperience(action[2]);
                                    break;
                                }
                                stats[action[1]] += action[2];
                                if (action[3] != -1) {
                                    header[5] = 0;
                                    showMessage(Pending.formatString(action[3], new String[]{statName(action[1])}));
                                    messageScript = header;
                                }
                                break;
                            // Action 9 takes gold, experience or a stat; stats stop at 0.
                            case 9:
                                if (action[1] == 100) {
                                    addGold(-action[2], false);
                                    break;
                                }
                                if (action[1] == 101) {
                                    addExperience(-action[2]);
                                    break;
                                }
                                stats[action[1]] = (byte) Math.max(0, stats[action[1]] - action[2]);
                                break;
                            case 10:
                                actorById(action[1]).face(action[2]);
                                break;
                            // Action 11 adds area action[2] as {level, top, left, bottom, right}
                            // when action[1] is 0, and removes it otherwise.
                            case 11:
                                if (action[1] == 0) {
                                    int[] area = {action[3], action[4], action[5], action[6], action[7]};
                                    triggerAreas.put(new Integer(action[2]), area);
                                    break;
                                }
                                triggerAreas.remove(new Integer(action[2]));
                                break;
                            // Action 12: action[1] 2 sets the overlay and makes it visible, 1 sets
                            // cinematic mode. With action[2] 0 the script waits until endWait.
                            case 12:
                                if (action[1] == 2) {
                                    Pending.setOverlay(action[2] == 1);
                                    Pending.overlayVisible = true;
                                } else if (action[1] == 1) {
                                    Pending.setCinematic(action[2] == 1);
                                }
                                header[5] = action[2] == 1 ? -1 : 0;
                                waitScript = header;
                                break;
                            // Action 13: action[1] 0 adds quest action[2] named by action[3], 1
                            // marks it done, anything else removes it. Name ids -1 and -2 format
                            // the random quest item's name.
                            case 13: {
                                int[] quest;
                                int nameId;
                                if (action[1] == 0) {
                                    quest = new int[]{action[2], action[3], 0};
                                    nameId = action[3];
                                } else {
                                    if ((quest = findQuest(action[2])) == null) {
                                        break;
                                    }
                                    nameId = quest[1];
                                }
                                String questName;
                                if (nameId == -1) {
                                    questName = Pending.formatString(847, new String[]{statName(14)});
                                } else if (nameId == -2) {
                                    questName = Pending.formatString(848, new String[]{statName(14)});
                                } else {
                                    questName = Pending.getString(nameId);
                                }
                                if (action[1] == 0) {
                                    int position = 0;
                                    // Stage one of the random quest is appended after a new null
                                    // separator. Stage two goes just before the last entry, where
                                    // stage one sits.
                                    if (action[2] == HASH_RANDOM_QUEST_ID1 || action[2] == HASH_RANDOM_QUEST_ID2) {
                                        if (action[2] == HASH_RANDOM_QUEST_ID1) {
                                            questLog.insertElementAt(null, questLog.size());
                                            position = questLog.size();
                                        } else if (action[2] == HASH_RANDOM_QUEST_ID2) {
                                            position = questLog.size() - 1;
                                        } else {
                                            position = questLog.size();
                                        }
                                    }
                                    questLog.insertElementAt(quest, position);
                                    queueMessage(new StringBuffer().append(Pending.getString(161)).append(": ").append(questName).toString());
                                    if (action[4] != -1) {
                                        questTargetName = action[4];
                                    }
                                    break;
                                }
                                if (action[1] == 1) {
                                    quest[2] = 1;
                                    queueMessage(new StringBuffer().append(Pending.getString(162)).append(": ").append(questName).toString());
                                } else {
                                    questLog.removeElement(quest);
                                    // Stage one is removed before stage two, so the last entry is
                                    // then the separator, which goes too.
                                    if (action[2] == HASH_RANDOM_QUEST_ID2) {
                                        questLog.removeElementAt(questLog.size() - 1);
                                    }
                                }
                                // Only regular quests clear the clerk's target name.
                                if (action[2] != HASH_RANDOM_QUEST_ID1 && action[2] != HASH_RANDOM_QUEST_ID2) {
                                    questTargetName = -1;
                                }
                                break;
                            }
                            // Action 14 shows a centred panel with string action[1]; the script
                            // waits until it is read.
                            case 14:
                                Pending.clearInput();
                                player.stop();
                                busy = true;
                                dialogPanel = createBubble(Pending.getString(action[1]), GameCanvas.screenWidth / 2 << 8, GameCanvas.screenHeight / 2 << 8, -1, -1, Graphics.HCENTER | Graphics.VCENTER, 2, -1);
                                header[5] = 0;
                                touchAreas.insertElementAt(Pending.menuWidget, 0);
                                break;
                            // Action 15 switches: 0 and 1 set or clear the door refusal text, 2
                            // rerolls the random quest, 3 waits for the menu, 4 and 5 set locked,
                            // 6 rerolls the drunk's lines, 7 and 8 travel lock, 9 and 10 flyer
                            // spawns, 13 plays a sound, 14 and 15 the camera overlay, 16 and 17
                            // noise with new scan lines, 18 and 19 build or drop the noise frames.
                            case 15:
                                switch (action[1]) {
                                    case 0:
                                        rideMessage = action[2];
                                        break;
                                    case 1:
                                        rideMessage = -1;
                                        break;
                                    case 2:
                                        if (!Pending.isDemoMode()) {
                                            setupRandomQuest();
                                        }
                                        break;
                                    case 3:
                                        clerkWaiting = true;
                                        busy = true;
                                        menuButtonAnim.set(8, 0);
                                        showMessage(Pending.formatString(313, new String[]{Pending.getString(50)}));
                                        clerkScript = header;
                                        header[5] = 0;
                                        break;
                                    case 4:
                                        locked = true;
                                        break;
                                    case 5:
                                        locked = false;
                                        break;
                                    case 6:
                                        setupDrunkGuy();
                                        break;
                                    case 7:
                                        travelLocked = true;
                                        break;
                                    case 8:
                                        travelLocked = false;
                                        break;
                                    case 9:
                                        noSpawns = true;
                                        break;
                                    case 10:
                                        noSpawns = false;
                                        break;
                                    case 13:
                                        Pending.playSound(Pending.soundEffect, 0);
                                        break;
                                    case 14:
                                        Pending.openArchive(1);
                                        sprites[28] = new Animation(Pending.spriteData[28]);
                                        Pending.closeArchive();
                                        sprites[28].set(0, 0);
                                        cameraOverlay = true;
                                        break;
                                    case 15:
                                        sprites[28].dispose();
                                        sprites[28] = null;
                                        cameraOverlay = false;
                                        break;
                                    case 16:
                                        noiseEnabled = true;
                                        barLineA = Pending.randomInt(GameCanvas.screenHeight);
                                        barLineB = Pending.randomInt(GameCanvas.screenHeight);
                                        break;
                                    case 17:
                                        noiseEnabled = false;
                                        barLineA = Pending.randomInt(GameCanvas.screenHeight);
                                        barLineB = Pending.randomInt(GameCanvas.screenHeight);
                                        break;
                                    case 18:
                                        createNoise();
                                        break;
                                    case 19:
                                        noiseFrames = null;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // Action 16 stops the script whose file offset is action[1], looked up
                            // in scriptIndexTable.
                            case 16:
                                stopScript(((Integer) scriptIndexTable.get(new Integer(action[1]))).intValue());
                                break;
                            // Action 17 is a two-panel cutscene from cutscene_N.png images with
                            // optional captions. Mode 3 runs it and releases the script at the
                            // end.
                            case 17:
                                Pending.beginLoading();
                                Pending.openArchive(1);
                                cutsceneFrames = new Sprite[]{
                                    new Sprite(new StringBuffer().append("cutscene_").append(action[1]).append(".png").toString()),
                                    new Sprite(new StringBuffer().append("cutscene_").append(action[2]).append(".png").toString())};
                                Pending.closeArchive();
                                cutsceneCaptions = new String[]{action[3] == -1 ? null : Pending.getString(action[3]),
                                    action[4] == -1 ? null : Pending.getString(action[4])};
                                cutsceneFrame = 0;
                                cutsceneProgress = 0;
                                cutsceneTimer = 0;
                                cutsceneMax = 15;
                                mode = 3;
                                touchAreas.insertElementAt(Pending.menuWidget, 0);
                                cutsceneScript = header;
                                header[5] = 0;
                                Pending.endLoading();
                                break;
                            // Action 18 moves on to episode action[1] after saving the carry-over
                            // slot 2. Demo builds and locked episodes show their end or store
                            // screen instead.
                            case 18:
                                if (Pending.isDemoMode()) {
                                    Pending.showDemoEnd(3);
                                    break;
                                }
                                if (!Main.instance.store.license.isUnlocked() && action[1] > Pending.freeEpisodes) {
                                    Main.instance.store.open();
                                    break;
                                }
                                save(2);
                                Pending.pendingEpisode = action[1];
                                Pending.transitionDelay = 50;
                                break;
                            // Action 19 records a tile change for level action[1] and applies it
                            // now if that level is loaded.
                            case 19: {
                                Vector pickups;
                                if ((pickups = (Vector) levelPickups.get(new Integer(action[1]))) == null) {
                                    pickups = new Vector();
                                    levelPickups.put(new Integer(action[1]), pickups);
                                }
                                pickups.addElement(new short[]{(short) action[2], (short) action[3], (short) action[4]});
                                if (action[1] == levelId) {
                                    setTile(action[2], action[3], action[4]);
                                }
                                break;
                            }
                            // Action 20 builds speech from string ids. 273 picks 273 or 274. 276
                            // picks 276 to 278 with the clerk's target, or 275 without one. 885,
                            // 886 and 849 fill two, five and two slots; others fill one slot with
                            // three joined words.
                            case 20:
                                if (action[2] == 273) {
                                    say(action[2] + Pending.randomInt(2), action[1], true);
                                } else if (action[2] == 276) {
                                    if (questTargetName == -1) {
                                        say(Pending.getString(275), action[1], true);
                                    } else {
                                        String target = Pending.getString(questTargetName);
                                        say(Pending.formatString(action[2] + Pending.randomInt(3), new String[]{target, target, target}), action[1], true);
                                    }
                                } else if (action[2] == 885) {
                                    say(Pending.formatString(action[2], new String[]{Pending.getString(action[3]), Pending.getString(action[4])}), action[1], true);
                                } else if (action[2] == 886) {
                                    say(Pending.formatString(action[2],
                                            new String[]{Pending.getString(action[3]), Pending.getString(action[4]), Pending.getString(action[5]), Pending.getString(action[6]),
                                                Pending.getString(action[7])}), action[1], true);
                                } else if (action[2] == 849) {
                                    say(Pending.formatString(action[2],
                                            new String[]{new StringBuffer().append(Pending.getString(action[3])).append(" ")
                                                .append(Pending.getString(action[4])).append(" ").append(Pending.getString(action[5])).toString(),
                                                Pending.getString(action[6])}), action[1], true);
                                } else {
                                    say(Pending.formatString(action[2],
                                            new String[]{new StringBuffer().append(Pending.getString(action[3])).append(" ")
                                                .append(Pending.getString(action[4])).append(" ").append(Pending.getString(action[5])).toString()}),
                                            action[1], true);
                                }
                                header[5] = 0;
                                break;
                            // Action 21: action[1] 0 sets scriptLocked, which makes isBusy true;
                            // other values clear it.
                            case 21:
                                scriptLocked = action[1] == 0;
                                Pending.clearInput();
                                break;
                            case 22:
                                unlockAchievement(action[1]);
                                break;
                            case 23:
                                showHint(action[1]);
                                break;
                            default:
                                break;
                        }
                        // Mark the action done; the next pass of the while loop advances past it.
                        header[6] = 1;
                    }
                    continue;
                }
                // Script ran out of actions
                if (header[2] != -1 && (actorsById.get(new Integer(header[2])) == interactTarget || actorsById.get(new Integer(header[2])) == null)) {
                    endInteraction();
                }
                // After a speech action, the camera goes back to the player.
                if (previous[0] == 6 || previous[0] == 20) {
                    focusActor = player;
                }
                if (activeScripts.contains(script) && header[3] != 1) {
                    activeScripts.removeElement(script);
                }
                // Repeating scripts rewind to their first action and stay active.
                if (header[3] == 1) {
                    header[4] = 0;
                    header[5] = -1;
                    break;
                }
                Dialog owner;
                // A finished one-shot script leaves its owner with no talk script.
                if (header[2] != -1 && (owner = (Dialog) actorsById.get(new Integer(header[2]))) != null) {
                    owner.talkScript[0] = null;
                }
                // Chained script ids start at header[8]. Owned ones become their owner's talk
                // script; the rest start running.
                int chained = header.length - 7;
                if (chained > 0) {
                    for (int i = 8; i < header.length; i++) {
                        int[][] follow;
                        if ((follow = getScript(header[i]))[0][2] != -1) {
                            ((Dialog) actorsById.get(new Integer(follow[0][2]))).talkScript[0] = follow;
                        } else {
                            activeScripts.addElement(follow);
                        }
                    }
                }
                break;
            }
        }
        // A bubble that no script waited on this tick is still paged and closed here.
        if (speechBubble != null && !scriptWait) {
            updateSpeech(null);
        }
    }

    /**
     * Tests one condition action. Type 0 compares gold (100), experience (101) or a stat with
     * condition[3]: below it when condition[4] is 1, otherwise at least it. Type 1 asks whether
     * the player's next step (x + dx, y + dy) overlaps area condition[2] on this level. Type 2
     * asks whether the player picked that area. A missing area fails, and other types pass.
     */
    private boolean checkCondition(int[] condition) {
        if (condition[1] == 0) {
            int threshold = condition[3];
            boolean below = condition[4] == 1;
            int value;
            if (condition[2] == 100) {
                value = this.gold;
            } else if (condition[2] == 101) {
                value = experience;
            } else {
                value = stats[condition[2]];
            }
            if (below) {
                return value < threshold;
            }
            return value >= threshold;
        }
        if (condition[1] == 1) {
            int[] area;
            if ((area = (int[]) triggerAreas.get(new Integer(condition[2]))) == null) {
                return false;
            }
            if (levelId == area[0]) {
                // Probe one step ahead, then put the position back.
                int oldX = player.x;
                int oldY = player.y;
                player.x += player.dx;
                player.y += player.dy;
                boolean inside = playerInArea(area[1], area[2], area[3], area[4]);
                player.x = oldX;
                player.y = oldY;
                return inside;
            }
            return false;
        }
        if (condition[1] == 2) {
            int[] area;
            if ((area = (int[]) triggerAreas.get(new Integer(condition[2]))) == null) {
                return false;
            }
            if (levelId == area[0]) {
                return hoverTile == area;
            }
            return false;
        }
        return true;
    }

    /**
     * True while busy (popups, panels, digs, pending battles, the clerk wait), interacting (a
     * talk) or scriptLocked (action 21) holds the player.
     */
    public final boolean isBusy() {
        return busy || interacting || scriptLocked;
    }

    /**
     * Area bounds are inclusive tile indices on the 24-pixel grid, compared in 1/256 pixels: left
     * 2 and right 3 start at 12288 and span 12288, which is 48 pixels.
     */
    public final boolean playerInArea(int top, int left, int bottom, int right) {
        int areaX = left * 24 << 8;
        int areaY = top * 24 << 8;
        return Pending.intersects(player.x + player.boxX, player.y + player.boxY, player.boxW, player.boxH, areaX, areaY,
                ((right + 1) * 24 << 8) - areaX, ((bottom + 1) * 24 << 8) - areaY);
    }

    /**
     * Pages the speech bubble once it is fully shown: the action key moves to the next page or,
     * after the last page, closes the bubble and releases the script. An owned script keeps the
     * camera on its speaker. An unowned one returns the camera to the player unless the next
     * action is more speech.
     */
    private void updateSpeech(int[][] script) {
        if (speechBubble.isFinished()) {
            if (Pending.consumeActionKey()) {
                Pending.clearInput();
                // state[2] is the first visible line and state[3] the lines per page: 7 lines at 3
                // per page show pages starting at 0, 3 and 6.
                if (speechBubble.state[2] + speechBubble.state[3] < speechBubble.lines[0].length) {
                    speechBubble.state[2] += speechBubble.state[3];
                    return;
                }
                speechBubble = null;
                speaker = null;
                touchAreas.removeElement(Pending.menuWidget);
                if (script != null) {
                    script[0][5] = -1;
                }
                int nextIndex;
                int[] nextAction;
                // Keep the camera on the speaker when another line follows
                if (script == null || script[0][2] == -1 && !((nextIndex = script[0][4] + 1) < script.length - 1
                        && ((nextAction = script[nextIndex + 1])[0] == 6 || nextAction[0] == 20))) {
                    focusActor = player;
                }
            } else {
                // Not yet fully shown: keep soft-key bit 2.
                hudFlags |= 2;
            }
        }
    }

    /**
     * Finds a script by header id. -1 to -9 index randomQuestScripts, -10 to -19 drunkGuyScripts,
     * -20 and below clerkScripts (so -5 is randomQuestScripts[4]). Other ids search episodeScripts
     * and give null when absent.
     */
    public final int[][] getScript(int id) {
        if (id < 0) {
            if (id <= -20) {
                return clerkScripts[-id - 20];
            }
            if (id <= -10) {
                return drunkGuyScripts[-id - 10];
            }
            return randomQuestScripts[-id - 1];
        }
        for (int i = 0; i < episodeScripts.length; i++) {
            if (episodeScripts[i] != null && episodeScripts[i][0][0] == id) {
                return episodeScripts[i];
            }
        }
        return null;
    }

    /**
     * Stops every running copy of script id and detaches it from any actor that has it as its talk
     * script.
     */
    private void stopScript(int id) {
        Enumeration scripts = activeScripts.elements();
        while (scripts.hasMoreElements()) {
            int[][] script;
            if ((script = (int[][]) scripts.nextElement())[0][0] == id) {
                activeScripts.removeElement(script);
            }
        }
        Enumeration owners = actorsById.elements();
        while (owners.hasMoreElements()) {
            Dialog owner;
            int[][] script;
            if ((script = (owner = (Dialog) owners.nextElement()).talkScript[0]) != null && script[0][0] == id) {
                owner.talkScript[0] = null;
            }
        }
    }

    /**
     * First quest-log entry with this id, skipping null separators; null if none.
     */
    private int[] findQuest(int id) {
        Enumeration quests = questLog.elements();
        while (quests.hasMoreElements()) {
            int[] quest;
            if ((quest = (int[]) quests.nextElement()) != null && quest[0] == id) {
                return quest;
            }
        }
        return null;
    }

    /**
     * Registers a persistent actor on a level: live at once when that level is loaded, listed in
     * actorsByLevel, with state[0] set to the level.
     */
    private void addToLevel(Dialog actor, int level) {
        if (levelId == level) {
            addActor(actor, true);
        }
        Vector list;
        if (actorsByLevel.containsKey(new Integer(level))) {
            list = (Vector) actorsByLevel.get(new Integer(level));
        } else {
            list = new Vector();
            actorsByLevel.put(new Integer(level), list);
        }
        list.addElement(actor);
        actor.state[0] = (byte) level;
    }

    /**
     * Removes actor id from the id map, from the live list when on the current level, from its
     * level list and from the camera focus. The id must be registered.
     */
    private void deleteActor(int id) {
        Dialog actor = actorById(id);
        actorsById.remove(new Integer(id));
        // Clearing props[4] drops the id that registerById stored on character actors.
        if (actor.kind == 1) {
            actor.props[4] = -1;
        }
        if (levelId != -1 && actor.state[0] == levelId) {
            removeActor(actor, true);
        }
        Enumeration lists = actorsByLevel.elements();
        while (lists.hasMoreElements()) {
            Vector list;
            if ((list = (Vector) lists.nextElement()).contains(actor)) {
                list.removeElement(actor);
                break;
            }
        }
        if (actor == focusActor) {
            focusActor = player;
        }
    }

    /**
     * Moves an actor between level lists, adding it to or removing it from the live list as it
     * enters or leaves the current level. Does nothing when it is already on that level.
     */
    private void moveToLevel(Dialog actor, int level) {
        if (actor.state[0] != level) {
            if (actor.state[0] == levelId) {
                removeActor(actor, true);
            } else if (level == levelId) {
                addActor(actor, true);
            }
            Vector oldList;
            if ((oldList = (Vector) actorsByLevel.get(new Integer(actor.state[0]))) != null) {
                oldList.removeElement(actor);
            }
            Vector newList;
            if ((newList = (Vector) actorsByLevel.get(new Integer(level))) == null) {
                newList = new Vector();
                actorsByLevel.put(new Integer(level), newList);
            }
            newList.addElement(actor);
            actor.state[0] = (byte) level;
        }
    }

    /**
     * Loads level and places the player there. With all four span values -1 the player lands on
     * (row, col). Otherwise it keeps its offset along the warp edge and moves 12 pixels in: down
     * for directions 0 and 4, right otherwise. It is then clamped to the arrival span. walkIn
     * stops it facing dir and ends cinematic mode; without walkIn the player idles.
     */
    private void moveActorToLevelTo(int fromRow, int fromCol, int toRow, int toCol, int level, int row, int col, int dir, boolean walkIn) {
        Pending.openArchive(1);
        loadLevel(level);
        Pending.closeArchive();
        moveToLevel(player, level);
        if (fromRow == -1 && fromCol == -1 && toRow == -1 && toCol == -1) {
            player.setRow(row);
            player.setCol(col);
        } else {
            int oldX = player.x;
            int oldY = player.y;
            player.setX(col * 24 << 8);
            player.setY(row * 24 << 8);
            if (dir != 0 && dir != 4) {
                player.moveY(oldY - (fromRow * 24 << 8));
                player.moveX(3072);
            } else {
                player.moveX(oldX - (fromCol * 24 << 8));
                player.moveY(3072);
            }
            // Keep the player inside the arrival span
            int minX = (col * 24 << 8) - player.boxX + 256;
            int maxX = ((col + toCol - fromCol + 1) * 24 << 8) + player.boxX - 256;
            int minY = (row * 24 << 8) - player.boxY + 256;
            int maxY = ((row + toRow - fromRow + 1) * 24 << 8) + player.boxY - 256;
            player.setX(Math.max(player.x, minX));
            player.setX(Math.min(player.x, maxX));
            player.setY(Math.max(player.y, minY));
            player.setY(Math.min(player.y, maxY));
        }
        if (walkIn) {
            player.stop();
            player.face(dir);
        } else {
            player.idle();
        }
        centerCamera(true);
        updateVisible();
        if (walkIn) {
            Pending.clearInput();
            Pending.setCinematic(false);
        }
    }

    /**
     * Releases the script waiting on action 12; result 1 also hides the overlay.
     */
    public final void endWait(int result) {
        if (waitScript != null) {
            waitScript[5] = -1;
            waitScript = null;
            if (result == 1) {
                Pending.overlayVisible = false;
            }
        }
    }

    /**
     * Rolls a new random quest: a giver unlike the last, a target area unlike the last and allowed
     * in demos, a three-part item name, a quest item string and a reward. questGivers rows hold
     * level, col, row, and questAreas rows hold level, col, row. It then builds five linked
     * scripts. -1 is the giver's first talk and chains -2 (find the area) and -5 (the giver's
     * repeat line). -2 chains -3 (hand in), which chains -4 (remove the giver and roll again).
     */
    private void setupRandomQuest() {
        int character;
        // Redraw until the pick differs from the previous giver.
        while ((character = Pending.randomInt(Pending.questGivers.length / 3)) == randomQuestChar) {
        }
        randomQuestChar = character;
        byte giverLevel = Pending.questGivers[3 * randomQuestChar];
        byte giverCol = Pending.questGivers[3 * randomQuestChar + 1];
        Dialog giver = spawnActor(23, giverLevel, Pending.questGivers[3 * randomQuestChar + 2], giverCol);
        giver.flags[0] = true;
        registerById(giver, HASH_RANDOM_QUEST_CHARACTER);
        addToLevel(giver, giverLevel);
        int area;
        // Redraw until the area differs from the previous one and, in demos, lies on a demo level.
        while ((area = Pending.randomInt(Pending.questAreas.length / 3)) == randomQuestArea
                || Pending.isDemoMode() && Pending.indexOf(Pending.demoLevels, Pending.questAreas[area * 3]) == -1) {
        }
        randomQuestArea = area;
        byte areaLevel = Pending.questAreas[3 * randomQuestArea];
        byte areaCol = Pending.questAreas[3 * randomQuestArea + 1];
        byte areaRow = Pending.questAreas[3 * randomQuestArea + 2];
        questNameParts = new int[3];
        // Name parts come from three string ranges starting at 716, 750 and 775; statName(14)
        // joins them.
        questNameParts[0] = 716 + Pending.randomInt(34);
        questNameParts[1] = 750 + Pending.randomInt(25);
        questNameParts[2] = 775 + Pending.randomInt(23);
        int questItem;
        // Until achievement 5 is unlocked, randomInt(100) <= 10 picks the rare item 816, whose
        // hand-in unlocks achievement 5 instead of 4.
        if (!achievements[5] && Pending.randomInt(100) <= 10) {
            questItem = 816;
        } else {
            questItem = 798 + Pending.randomInt(48);
        }
        boolean rareItem = questItem == 816;
        int roll;
        int reward;
        // Reward by roll: 0 gives 50000, 1 to 6 give 10000, 7 to 16 give 5000, otherwise 100 to
        // 1000 in steps of 100. Experience is a tenth of it.
        if ((roll = Pending.randomInt(100)) <= 0) {
            reward = 50000;
        } else if (roll <= 6) {
            reward = 10000;
        } else if (roll <= 16) {
            reward = 5000;
        } else {
            reward = 100 * (1 + Pending.randomInt(10));
        }
        randomQuestScripts = new int[5][][];
        randomQuestScripts[0] = new int[5][];
        // Giver's first talk: describe the item, show panel 850, add quest stage one and show hint
        // 12.
        randomQuestScripts[0][0] = new int[]{-1, 0, HASH_RANDOM_QUEST_CHARACTER, 0, 0, -1, 0, 0, -2, -5};
        randomQuestScripts[0][1] = new int[]{20, HASH_RANDOM_QUEST_CHARACTER, 849, questNameParts[0], questNameParts[1], questNameParts[2], questItem};
        randomQuestScripts[0][2] = new int[]{14, 850};
        randomQuestScripts[0][3] = new int[]{13, 0, HASH_RANDOM_QUEST_ID1, -1, -1};
        randomQuestScripts[0][4] = new int[]{23, 12};
        giver.talkScript[0] = randomQuestScripts[0];
        randomQuestScripts[4] = new int[2][];
        // Repeat line (header[3] 1) that becomes the giver's talk script after the first talk.
        randomQuestScripts[4][0] = new int[]{-5, 0, HASH_RANDOM_QUEST_CHARACTER, 1, 0, -1, 0, 0};
        randomQuestScripts[4][1] = new int[]{20, HASH_RANDOM_QUEST_CHARACTER, 849, questNameParts[0], questNameParts[1], questNameParts[2], questItem};
        randomQuestScripts[1] = new int[7][];
        // Unowned search script: mark the area, wait until the player picks it, give one quest
        // item (stat 14), remove the area, finish stage one and add stage two.
        randomQuestScripts[1][0] = new int[]{-2, 0, -1, 0, 0, -1, 0, 0, -3};
        randomQuestScripts[1][1] = new int[]{11, 0, HASH_RANDOM_QUEST_AREA, areaLevel, areaRow, areaCol, areaRow, areaCol};
        randomQuestScripts[1][2] = new int[]{7, 2, HASH_RANDOM_QUEST_AREA, 0, 0, -1, 0, -1};
        randomQuestScripts[1][3] = new int[]{8, 14, 1, -1};
        randomQuestScripts[1][4] = new int[]{11, 1, HASH_RANDOM_QUEST_AREA};
        randomQuestScripts[1][5] = new int[]{13, 1, HASH_RANDOM_QUEST_ID1};
        randomQuestScripts[1][6] = new int[]{13, 0, HASH_RANDOM_QUEST_ID2, -2, -1};
        randomQuestScripts[2] = new int[9][];
        // Giver's hand-in: take the item, speak string 851, close both stages, pay gold and
        // experience, unlock an achievement.
        randomQuestScripts[2][0] = new int[]{-3, 0, HASH_RANDOM_QUEST_CHARACTER, 0, 0, -1, 0, 0, -4};
        randomQuestScripts[2][1] = new int[]{9, 14, 1};
        randomQuestScripts[2][2] = new int[]{20, HASH_RANDOM_QUEST_CHARACTER, 851, questNameParts[0], questNameParts[1], questNameParts[2]};
        randomQuestScripts[2][3] = new int[]{13, 1, HASH_RANDOM_QUEST_ID2};
        randomQuestScripts[2][4] = new int[]{13, 2, HASH_RANDOM_QUEST_ID1};
        randomQuestScripts[2][5] = new int[]{13, 2, HASH_RANDOM_QUEST_ID2};
        randomQuestScripts[2][6] = new int[]{8, 100, reward, -1};
        randomQuestScripts[2][7] = new int[]{8, 101, reward / 10, -1};
        if (rareItem) {
            randomQuestScripts[2][8] = new int[]{22, 5};
        } else {
            randomQuestScripts[2][8] = new int[]{22, 4};
        }
        randomQuestScripts[3] = new int[5][];
        // Unowned ending: between two action-12 calls, delete the giver and roll a new quest.
        randomQuestScripts[3][0] = new int[]{-4, 0, -1, 0, 0, -1, 0, 0};
        randomQuestScripts[3][1] = new int[]{12, 2, 0};
        randomQuestScripts[3][2] = new int[]{5, HASH_RANDOM_QUEST_CHARACTER};
        randomQuestScripts[3][3] = new int[]{15, 2};
        randomQuestScripts[3][4] = new int[]{12, 1, 0};
    }

    /**
     * Makes sure the drunk exists on level 0 and rebuilds its talk script. The script speaks lines
     * with random parts from ranges starting at 853 and 868 and a random item name, with waits,
     * overlay calls, a panel and achievement 3. Its chained script -11 calls this method again, so
     * each talk rerolls the lines.
     */
    private void setupDrunkGuy() {
        Dialog drunk;
        if ((drunk = actorById(HASH_DRUNK_GUY)) == null) {
            drunk = spawnActor(17, 0, 8, 18);
            drunk.flags[0] = true;
            registerById(drunk, HASH_DRUNK_GUY);
            addToLevel(drunk, 0);
        }
        int first = 853 + Pending.randomInt(15);
        int second = 868 + Pending.randomInt(15);
        int name1 = 716 + Pending.randomInt(34);
        int name2 = 750 + Pending.randomInt(25);
        int name3 = 775 + Pending.randomInt(23);
        int third = 853 + Pending.randomInt(15);
        int fourth = 868 + Pending.randomInt(15);
        drunkGuyScripts = new int[2][][];
        drunkGuyScripts[0] = new int[13][];
        drunkGuyScripts[0][0] = new int[]{-10, 0, HASH_DRUNK_GUY, 0, 0, -1, 0, 0, -11};
        drunkGuyScripts[0][1] = new int[]{6, 883, HASH_DRUNK_GUY, 1};
        drunkGuyScripts[0][2] = new int[]{3, 0, 500};
        drunkGuyScripts[0][3] = new int[]{6, 884, HASH_PLAYER, 1};
        drunkGuyScripts[0][4] = new int[]{20, HASH_DRUNK_GUY, 885, first, second};
        drunkGuyScripts[0][5] = new int[]{12, 2, 0};
        drunkGuyScripts[0][6] = new int[]{3, 0, 1000};
        drunkGuyScripts[0][7] = new int[]{12, 1, 0};
        drunkGuyScripts[0][8] = new int[]{20, HASH_DRUNK_GUY, 886, name1, name2, name3, third, fourth};
        drunkGuyScripts[0][9] = new int[]{6, 887, HASH_DRUNK_GUY, 1};
        drunkGuyScripts[0][10] = new int[]{3, 0, 500};
        drunkGuyScripts[0][11] = new int[]{14, 888};
        drunkGuyScripts[0][12] = new int[]{22, 3};
        drunkGuyScripts[1] = new int[2][];
        drunkGuyScripts[1][0] = new int[]{-11, 0, -1, 0, 0, -1, 0, 0};
        drunkGuyScripts[1][1] = new int[]{15, 6};
        drunk.talkScript[0] = drunkGuyScripts[0];
    }

    /**
     * Ends a talk. A character whose table entry [1] is 0 returns to the animation in column 10.
     * The talk script leaves activeScripts and the camera returns to the player.
     */
    private void endInteraction() {
        if (interactTarget != null) {
            if (interactTarget.kind == 1 && Pending.characterTable[interactTarget.state[8]][1] == 0) {
                interactTarget.anim.set(Pending.characterTable[interactTarget.state[8]][10], 0);
            }
            activeScripts.removeElement(interactTarget.talkScript[0]);
        }
        interactTarget = null;
        focusActor = player;
        interacting = false;
    }

    /**
     * Opens a centred popup and keeps the player busy until update closes it. Help popups get the
     * help touch widget, others the menu one.
     */
    public final void showMessage(String text) {
        if (text == null) {
            return;
        }
        Pending.clearInput();
        if (player != null) {
            player.stop();
        }
        busy = true;
        popup = createBubble(text, GameCanvas.screenWidth / 2 << 8, GameCanvas.screenHeight / 2 << 8, -1, -1, Graphics.HCENTER | Graphics.VCENTER, 2, -1);
        touchAreas.insertElementAt(helpPopup ? Pending.helpWidget : Pending.menuWidget, 0);
    }

    /**
     * Looks up string stringId and speaks it.
     */
    private void say(int stringId, int speakerId, boolean pointAtSpeaker) {
        say(Pending.getString(stringId), speakerId, pointAtSpeaker);
    }

    /**
     * Opens a speech bubble at the bottom centre for actor speakerId. With pointAtSpeaker the
     * bubble points at the actor's position and the camera moves to it. scriptWait keeps the end
     * of runScripts from paging it this tick.
     */
    private void say(String text, int speakerId, boolean pointAtSpeaker) {
        Pending.clearInput();
        player.stop();
        speaker = (Dialog) actorsById.get(new Integer(speakerId));
        speechBubble = createBubble(text, GameCanvas.screenWidth / 2 << 8, GameCanvas.screenHeight << 8, pointAtSpeaker ? speaker.x : -1,
                pointAtSpeaker ? speaker.y : -1, Graphics.HCENTER | Graphics.BOTTOM, 1, speakerId);
        scriptWait = true;
        if (pointAtSpeaker) {
            focusActor = speaker;
        }
        touchAreas.insertElementAt(Pending.menuWidget, 0);
    }

    public final void addGold(int amount) {
        addGold(amount, false);
    }

    /**
     * Clamps gold to 0..1,000,000. instant skips the HUD count-up. Reaching the cap unlocks
     * achievement 13.
     */
    public final void addGold(int amount, boolean instant) {
        gold = Math.min(1000000, gold + amount);
        gold = Math.max(0, gold);
        if (instant) {
            displayedGold = gold;
        }
        checkAchievement(13);
    }

    /**
     * Adds experience up to the last rank threshold and queues a rank-up message when the rank
     * name changes.
     */
    public final void addExperience(int amount) {
        String oldRank = rankName();
        experience = Math.min(experience + amount, maxExperience());
        checkAchievements();
        String newRank;
        if (!(newRank = rankName()).equals(oldRank)) {
            queueMessage(Pending.formatString(120, new String[]{newRank}));
        }
    }

    private static int maxExperience() {
        return Pending.rankThresholds[Pending.rankThresholds.length - 1];
    }

    /**
     * Clamps health to 0..100 and sets the bar frame to health / 20, capped at 4, so 59 gives 2
     * and 100 gives 4. The frame changes only on a step change or when amount is 0, which load
     * uses to refresh. Health of 80 or more also sets the battle's mood animation.
     */
    public final void changeHealth(int amount) {
        int oldStep = health / 20;
        health = Math.max(0, Math.min(100, health + amount));
        int newStep = health / 20;
        if (amount == 0 || newStep != oldStep) {
            healthBar.set(Math.min(4, newStep), 0);
        }
        if (health >= 80 && battleScreen != null) {
            battleScreen.moodAnim.set(17, 1);
        }
    }

    public final void checkAchievements() {
        for (int i = 0; i < 38; i++) {
            if (!achievements[i]) {
                checkAchievement(i);
            }
        }
    }

    /**
     * Ids 8 to 12 are experience milestones and 13 the gold cap; 14 and up come from the battle.
     * Ids 0 to 7 unlock only through script action 22. Nothing unlocks during a challenge battle.
     */
    private void checkAchievement(int id) {
        if (battleScreen != null && battleScreen.isChallenge) {
            return;
        }
        boolean unlocked = false;
        if (id >= 14) {
            if (battleScreen != null) {
                unlocked = battleScreen.hasAchievement(id);
            }
        } else {
            switch (id) {
                case 8:
                    unlocked = experience >= 1000;
                    break;
                case 9:
                    unlocked = experience >= 10000;
                    break;
                case 10:
                    unlocked = experience >= 100000;
                    break;
                case 11:
                    unlocked = experience >= 1000000;
                    break;
                case 12:
                    unlocked = experience >= maxExperience();
                    break;
                case 13:
                    unlocked = gold >= 1000000;
                    break;
                default:
                    unlocked = false;
                    break;
            }
        }
        if (unlocked) {
            unlockAchievement(id);
        }
    }

    /**
     * Unlocks once and queues a message naming the achievement.
     */
    private void unlockAchievement(int id) {
        if (achievements[id]) {
            return;
        }
        achievements[id] = true;
        queueMessage(Pending.formatString(52, new String[]{achievementName(id)}));
    }

    /**
     * Handles the player's input when no speech, panel, player route or camera wait is active. It
     * picks the nearest talkable actor or, failing that, a tile to act on, and sets the HUD
     * indicator. Pointer or key input becomes dx and dy, digs and battle delays count down, and
     * the action key starts a talk or calls interactTile.
     */
    private void updateMovement() {
        if (speechBubble == null && dialogPanel == null && this.player.script[0] == null && cameraScript == null) {
            if (isBusy()) {
                this.nearestTarget = null;
                hoverTile = null;
            } else {
                // Remember whether a target existed, so the indicator animation restarts only when
                // one appears.
                boolean hadNoTile = targetTile == null;
                boolean hadNoTarget = this.nearestTarget == null;
                int playerRow = this.player.tileRow(0);
                int playerCol = this.player.tileCol();
                int best = -1;
                Dialog closest = null;
                // Closest character with a talk script by tile distance. On ties the first one
                // found stays.
                for (int i = 0; i < nearbyActors.size(); i++) {
                    Dialog candidate;
                    if ((candidate = (Dialog) nearbyActors.elementAt(i)).kind == 1 && candidate.talkScript[0] != null
                            && (closest == null || distance(playerRow, playerCol, candidate.tileRow(0), candidate.tileCol()) < best)) {
                        best = distance(playerRow, playerCol, candidate.tileRow(0), candidate.tileCol());
                        closest = candidate;
                    }
                }
                this.nearestTarget = closest;
                targetTile = null;
                hoverTile = null;
                if (this.nearestTarget == null) {
                    // The facing tile comes first. If there is none, a tile in front that lies in
                    // a waiting tap area; failing that, the player's own tile.
                    targetTile = this.player.facingTile(true);
                    if (targetTile == null) {
                        Enumeration scripts = activeScripts.elements();
                        while (scripts.hasMoreElements()) {
                            int[][] script = (int[][]) scripts.nextElement();
                            int[] current = currentAction(script);
                            int[] next = nextAction(script);
                            // Counts a tap condition that is the current action, and one that
                            // follows a current condition which already holds.
                            boolean waitsHere = current[0] == 7 && current[1] == 2;
                            boolean waitsNext = current[0] == 7 && next != null && next[0] == 7 && next[1] == 2 && checkCondition(current);
                            if (!waitsHere && !waitsNext) {
                                continue;
                            }
                            int[] condition = waitsHere ? current : next;
                            int[] area;
                            if ((area = (int[]) triggerAreas.get(new Integer(condition[2])))[0] != levelId) {
                                continue;
                            }
                            int[] front;
                            if ((front = this.player.facingTile(false))[0] >= area[1] && front[0] <= area[3] && front[1] >= area[2] && front[1] <= area[4]) {
                                targetTile = this.player.facingTile(false);
                                break;
                            }
                        }
                        if (targetTile == null) {
                            targetTile = this.player.currentTile(true);
                        }
                    } else if (Pending.indexOf(Pending.blockingTiles, targetTile[2]) != -1 && this.player.state[1] != 0) {
                        targetTile = null;
                    }
                    if (hadNoTile && targetTile != null) {
                        // Indicator frame by tile group: 43 and 44 frame 0, 40 to 42 frame 4, 45
                        // to 47 frame 1, others 3. An actor target uses frame 2.
                        if (targetTile[2] == 43 || targetTile[2] == 44) {
                            indicatorSprite.set(0, 1);
                        } else if (targetTile[2] == 40 || targetTile[2] == 42 || targetTile[2] == 41) {
                            indicatorSprite.set(4, 1);
                        } else if (targetTile[2] == 45 || targetTile[2] == 46 || targetTile[2] == 47) {
                            indicatorSprite.set(1, 1);
                        } else {
                            indicatorSprite.set(3, 1);
                        }
                    }
                } else if (hadNoTarget) {
                    indicatorSprite.set(2, 1);
                }
            }
            if (!isBusy() && (targetTile != null || this.nearestTarget != null)) {
                hudFlags |= 2;
            }
            // Movement is rebuilt from input every tick.
            this.player.dx = 0;
            this.player.dy = 0;
            if (moveTargetX != -1) {
                // Walk toward the pointer position
                int goalX = (moveTargetX + cameraPos[0]) << 8;
                int goalY = (moveTargetY + cameraPos[1] - viewYOffset) << 8;
                int screenX = scale(this.player.x);
                int screenY = scale(this.player.y);
                if (goalX > screenX) {
                    this.player.dx = Math.min(goalX - screenX, 1024);
                } else if (goalX < screenX) {
                    this.player.dx = Math.max(goalX - screenX, -1024);
                }
                if (Math.abs(this.player.dx) < 1024) {
                    this.player.dx = 0;
                }
                if (goalY > screenY) {
                    this.player.dy = Math.min(goalY - screenY, 1024);
                } else if (goalY < screenY) {
                    this.player.dy = Math.max(goalY - screenY, -1024);
                }
                if (Math.abs(this.player.dy) < 1024) {
                    this.player.dy = 0;
                }
            }
            if (isBusy()) {
                // While a battle is pending, the action key skips the wait to its last tick.
                if (battleDelay > 0) {
                    if (Pending.consumeActionKey()) {
                        battleDelay = 1;
                        return;
                    }
                } else if (digTimer > 0 && --digTimer <= 0) {
                    Pending.releaseKey(16);
                    Pending.releaseKey(64);
                    busy = false;
                    if (lucky) {
                        setTile(targetTile[0], targetTile[1], 94);
                        GameCanvas.vibrate(1000);
                    } else {
                        setTile(targetTile[0], targetTile[1], 80);
                    }
                    if (lucky) {
                        addGold(100, false);
                        return;
                    }
                }
            } else {
                // Keys 256, 512, 1024 and 2048 are the diagonals and set both axes. Keys read
                // later win, so right overrides left and down overrides up.
                if (Pending.isKeyDown(4) || Pending.isKeyDown(256) || Pending.isKeyDown(1024)) {
                    this.player.dx = -1024;
                }
                if (Pending.isKeyDown(8) || Pending.isKeyDown(512) || Pending.isKeyDown(2048)) {
                    this.player.dx = 1024;
                }
                int speed = 1024;
                int tile;
                // A tile whose frame data is 30 halves the vertical speed.
                if ((tile = tileAt(this.player.tileRow(0), this.player.tileCol())) != -1 && tileAnim(tile).frameData(tile % 40) == 30) {
                    speed = 512;
                }
                if (Pending.isKeyDown(1) || Pending.isKeyDown(256) || Pending.isKeyDown(512)) {
                    this.player.dy = -speed;
                }
                if (Pending.isKeyDown(2) || Pending.isKeyDown(1024) || Pending.isKeyDown(2048)) {
                    this.player.dy = speed;
                }
                if (speechBubble == null && Pending.consumeActionKey()) {
                    if (this.nearestTarget != null && this.nearestTarget.talkScript[0] != null) {
                        this.player.stop();
                        Dialog target = this.nearestTarget;
                        interactTarget = target;
                        // A character with table entry [1] 0 turns to face the player, using table
                        // columns 2 to 5 for directions 0, 2, 4 and 6.
                        if (target.kind == 1 && Pending.characterTable[target.state[8]][1] == 0) {
                            switch (snapDirection(direction(target.tileRow(0), target.tileCol(), player.tileRow(0), player.tileCol()))) {
                                case 0:
                                    target.anim.set(Pending.characterTable[target.state[8]][2], 1);
                                    break;
                                case 2:
                                    target.anim.set(Pending.characterTable[target.state[8]][3], 1);
                                    break;
                                case 4:
                                    target.anim.set(Pending.characterTable[target.state[8]][4], 1);
                                    break;
                                case 6:
                                    target.anim.set(Pending.characterTable[target.state[8]][5], 1);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The talk script runs through runScripts. interacting keeps the player
                        // busy until endInteraction.
                        if (!activeScripts.contains(interactTarget.talkScript[0])) {
                            activeScripts.addElement(interactTarget.talkScript[0]);
                        }
                        interacting = true;
                        player.face(snapDirection(direction(player.tileRow(0), player.tileCol(), target.tileRow(0), target.tileCol())));
                        return;
                    }
                    if (targetTile != null) {
                        this.player.stop();
                        interactTile(targetTile);
                    }
                }
            }
            return;
        }
        this.nearestTarget = null;
        hoverTile = null;
    }

    /**
     * Eight-way direction from one tile to another, with rows growing downward: 0 up, 2 right, 4
     * down, 6 left, 1 up-right, 3 down-right, 5 down-left, 7 up-left. From (5,5) to (3,7) gives 1;
     * the same tile gives 6.
     */
    private static int direction(int fromRow, int fromCol, int toRow, int toCol) {
        if (fromRow == toRow) {
            if (fromCol < toCol) {
                return 2;
            }
            return 6;
        }
        if (fromCol == toCol) {
            if (fromRow < toRow) {
                return 4;
            }
            return 0;
        }
        if (toRow < fromRow) {
            if (toCol < fromCol) {
                return 7;
            }
            return 1;
        }
        if (toCol < fromCol) {
            return 5;
        }
        return 3;
    }

    /**
     * Folds diagonals into left or right: 1 and 3 become 2, 5 and 7 become 6; the four main
     * directions pass through.
     */
    public static int snapDirection(int dir) {
        switch (dir) {
            case 1:
            case 3:
                return 2;
            case 5:
            case 7:
                return 6;
            default:
                return dir;
        }
    }

    /**
     * Groups directions into up (0), the right side (1 to 3), down (4) and the left side (5 to 7);
     * other values give -1.
     */
    public static int directionQuadrant(int dir) {
        switch (dir) {
            case 0:
                return 0;
            case 1:
            case 2:
            case 3:
                return 1;
            case 4:
                return 2;
            case 5:
            case 6:
            case 7:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * Manhattan distance in tiles: (1,1) to (3,4) is 5.
     */
    private static int distance(int row1, int col1, int row2, int col2) {
        return Math.abs(row1 - row2) + Math.abs(col1 - col2);
    }

    /**
     * Name of a stat from strings 131 on. Stat 14 is the generated quest item: its three parts
     * joined, with the first letter capitalised.
     */
    private String statName(int stat) {
        if (stat == 14) {
            String first = Pending.getString(questNameParts[0]);
            String capitalized = new StringBuffer().append(first.substring(0, 1).toUpperCase()).append(first.substring(1)).toString();
            return new StringBuffer().append(capitalized).append(" ").append(Pending.getString(questNameParts[1])).append(" ")
                    .append(Pending.getString(questNameParts[2])).toString();
        }
        return Pending.getString(stat + 131);
    }

    private static String achievementName(int id) {
        return Pending.getString(id + 67);
    }

    /**
     * Collects actors whose collision box meets a 60-pixel square around the player's position
     * (7680, i.e. 30 pixels, each way in 1/256 units).
     */
    private void refreshNearby() {
        int left = player.x - 7680;
        int top = player.y - 7680;
        nearbyActors.removeAllElements();
        for (int i = 0; i < actors.size(); i++) {
            Dialog actor;
            if ((actor = (Dialog) actors.elementAt(i)) != player
                    && Pending.intersects(left, top, 15360, 15360, actor.x + actor.boxX, actor.y + actor.boxY, actor.boxW, actor.boxH)) {
                nearbyActors.addElement(actor);
            }
        }
    }

    private void updateVisible() {
        visibleActors = sortVisible(actors);
    }

    /**
     * Marks and returns the drawable actors of list, sorted by compareDepth. Type 27 and kinds 2,
     * 3, 5, 6, 7 and 8 are always drawn, kind 3 only with props[4] above 0. The rest are drawn
     * when their animation bounds, shifted by the camera or battle offset, overlap the screen. The
     * method is static and reaches the world through Dialog.world.
     */
    public static Dialog[] sortVisible(Vector list) {
        Dialog[] visible = new Dialog[list.size()];
        int count = 0;
        for (int i = 0; i < list.size(); i++) {
            Dialog actor;
            if ((actor = (Dialog) list.elementAt(i)) != null) {
                boolean shown;
                if (actor.type == 27 || actor.kind == 3 || actor.kind == 2 || actor.kind == 6 || actor.kind == 8 || actor.kind == 5
                        || actor.kind == 7) {
                    shown = actor.kind == 3 ? actor.props[4] > 0 : true;
                } else {
                    int offsetX = Dialog.world.mode == 1 ? Dialog.world.battleScreen.offset[0] : -Dialog.world.cameraPos[0];
                    int offsetY = Dialog.world.mode == 1 ? Dialog.world.battleScreen.offset[1] : Dialog.world.scrollY();
                    // Characters are drawn offset by state[7], set in spawnActor, so the
                    // visibility test includes it.
                    if (actor.kind == 1) {
                        offsetY += actor.state[7];
                    }
                    shown = actor.anim.minX() + offsetX <= GameCanvas.screenWidth && actor.anim.maxX() + offsetX >= 0
                            && actor.anim.minY() + offsetY <= GameCanvas.screenHeight && actor.anim.maxY() + offsetY >= 0;
                }
                actor.visible = shown;
                if (actor.visible) {
                    visible[count++] = actor;
                }
            }
        }
        // Trim to the visible count before sorting.
        Dialog[] result = new Dialog[count];
        if (count > 0) {
            System.arraycopy(visible, 0, result, 0, count);
            sortByDepth(result, 0, result.length - 1);
        }
        return result;
    }

    /**
     * In-place quicksort by compareDepth between low and high, with list[low] as the pivot.
     */
    private static void sortByDepth(Dialog[] list, int low, int high) {
        int left = low;
        int right = high + 1;
        Dialog pivot = list[low];
        while (true) {
            left++;
            if (left < list.length && list[left].compareDepth(pivot) < 0) {
                continue;
            }
            do {
                right--;
            } while (list[right].compareDepth(pivot) > 0);
            if (left < right) {
                Dialog swap = list[left];
                list[left] = list[right];
                list[right] = swap;
            }
            if (left > right) {
                Dialog swap = list[low];
                list[low] = list[right];
                list[right] = swap;
                if (low < right) {
                    sortByDepth(list, low, right);
                }
                if (left < high) {
                    sortByDepth(list, left, high);
                }
                return;
            }
        }
    }

    /**
     * Moves the camera toward centring focusActor through Pending.followCamera, kept inside the
     * level and moving at cameraSpeed; snap jumps at once. When the camera did not move, it counts
     * as arrived: a waiting camera script is released, or else the speed returns to the default.
     */
    private void centerCamera(boolean snap) {
        if (focusActor != null) {
            // focusActor.x >> 8 is on the 24-pixel grid, and scale converts it to drawn pixels.
            int targetX = scale(focusActor.x >> 8) - GameCanvas.screenWidth / 2;
            int targetY = scale(focusActor.y >> 8) - GameCanvas.screenHeight / 2;
            int oldX = cameraPos[0];
            int oldY = cameraPos[1];
            Pending.followCamera(cameraPos, GameCanvas.screenWidth, screenHeight, 0, 0, targetX, targetY, levelPixelWidth, levelPixelHeight, snap,
                    fitsWidth, fitsHeight, cameraSpeed);
            // arrived when the camera, kept inside the level, moves no more
            if (cameraPos[0] == oldX && cameraPos[1] == oldY) {
                if (cameraScript != null) {
                    cameraScript[5] = -1;
                    cameraScript = null;
                } else {
                    cameraSpeed = -1;
                }
            }
        }
    }

    /**
     * Queues an actor to join the live list; now applies it at once. flushAdds activates each
     * actor as it joins.
     */
    private void addActor(Dialog actor, boolean now) {
        pendingAdds.addElement(actor);
        if (now) {
            flushAdds();
        }
    }

    private void flushAdds() {
        for (int i = 0; i < pendingAdds.size(); i++) {
            Dialog actor = (Dialog) pendingAdds.elementAt(i);
            actor.activate();
            actors.addElement(actor);
        }
        pendingAdds.removeAllElements();
    }

    /**
     * Queues an actor to leave the live list; now applies it at once.
     */
    public final void removeActor(Dialog actor, boolean now) {
        pendingRemovals.addElement(actor);
        if (now) {
            flushRemovals();
        }
    }

    private void flushRemovals() {
        for (int i = 0; i < pendingRemovals.size(); i++) {
            actors.removeElement(pendingRemovals.elementAt(i));
        }
        pendingRemovals.removeAllElements();
    }

    /**
     * Converts a 1/256-pixel coordinate to a tile on the 24-pixel grid, stepping negatives down:
     * 6144 gives 1 and -256 gives -1.
     */
    public static int toTile(int fixed) {
        int pixels;
        return (pixels = fixed >> 8) / 24 - (pixels < 0 ? 1 : 0);
    }

    /**
     * Loads levelN and rebuilds the world around it. The file holds theme, variant, row and column
     * bytes, the tile map, props (a type byte plus two position shorts) and groups of walkers and
     * decoration spots. After reading, recorded tile changes and level residents return, doors and
     * decoration spawn, some 80 tiles become 94, and the backdrop flag and flyer timer are set.
     * Queued actors join at the end. Any error stops loading at that point without a message.
     */
    private void loadLevel(int level) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Pending.loadResource(new StringBuffer()
                    .append("level").append(level).toString())));
            // The live lists are emptied here; persistent actors come back from actorsByLevel
            // below.
            this.levelId = level;
            this.actors.removeAllElements();
            pendingAdds.removeAllElements();
            pendingRemovals.removeAllElements();
            nearbyActors.removeAllElements();
            levelTheme = in.readByte();
            levelVariant = in.readByte();
            levelRows = in.readByte();
            levelCols = in.readByte();
            // Pixel size in drawn units: 20 columns give 640.
            levelPixelWidth = levelCols * tileSize;
            levelPixelHeight = levelRows * tileSize;
            // A downward warp whose span lies below the last row gives the camera 5 extra pixels
            // of height.
            for (int i = 0; i < Pending.warpTable.length; i++) {
                byte warpLevel = Pending.warpTable[i][0];
                if (warpLevel == level) {
                    byte fromRow = Pending.warpTable[i][2];
                    byte toRow = Pending.warpTable[i][4];
                    byte dir = Pending.warpTable[i][8];
                    if (dir == 4 && fromRow >= levelRows && toRow >= levelRows) {
                        levelPixelHeight += 5;
                        break;
                    }
                }
            }
            fitsWidth = levelPixelWidth <= GameCanvas.screenWidth;
            this.fitsHeight = levelPixelHeight <= screenHeight;
            tiles = new byte[levelRows * levelCols];
            in.readFully(tiles);
            prepareTiles();
            byte propCount = in.readByte();
            for (int i = 0; i < propCount; i++) {
                byte propType = in.readByte();
                Dialog prop = Dialog.createProp(0, in.readShort(), in.readShort());
                prop.flags[0] = true;
                // Prop types 0 to 10 map to actor types. Types 2, 3 and 10 start on a random
                // frame, and type 2 picks frame 1 or 2 with 15% chance each except on level 18.
                // Unknown types are skipped.
                if (propType == 0) {
                    prop.setType(3);
                    prop.anim.play();
                } else if (propType == 1) {
                    prop.setBounds(24, 24);
                    prop.setType(9);
                    prop.anim.set(0, 0);
                } else if (propType == 2) {
                    prop.setBounds(4, 4);
                    prop.setType(10);
                    int frame;
                    if (level != 18) {
                        int roll;
                        if ((roll = Pending.randomInt(100)) < 15) {
                            frame = 1;
                        } else if (roll < 30) {
                            frame = 2;
                        } else {
                            frame = 0;
                        }
                    } else {
                        frame = 0;
                    }
                    prop.anim.set(frame, 0);
                    prop.anim.randomizeFrame();
                } else if (propType == 3) {
                    prop.setBounds(4, 4);
                    prop.setType(15);
                    prop.anim.set(Pending.randomInt(2), 0);
                    prop.anim.randomizeFrame();
                } else if (propType == 4) {
                    prop.setType(16);
                    prop.anim.set(0, 0);
                } else if (propType == 5) {
                    prop.setType(17);
                    prop.anim.set(0, 0);
                } else if (propType == 6) {
                    prop.setType(18);
                    prop.anim.set(0, 0);
                } else if (propType == 7) {
                    prop.setType(20);
                    prop.anim.set(0, 0);
                } else if (propType == 8) {
                    prop.setType(21);
                    prop.anim.set(0, 0);
                } else if (propType == 9) {
                    prop.setType(19);
                    prop.anim.set(0, 0);
                } else {
                    if (propType != 10) {
                        continue;
                    }
                    prop.setType(11);
                    prop.anim.set(Pending.randomInt(3), 0);
                    prop.anim.randomizeFrame();
                }
                addActor(prop, false);
            }
            Vector pickups;
            // Recorded tile changes are applied before doors and decoration scan the map.
            if ((pickups = (Vector) levelPickups.get(new Integer(level))) != null) {
                for (int i = 0; i < pickups.size(); i++) {
                    short[] pickup = (short[]) pickups.elementAt(i);
                    setTile(pickup[0], pickup[1], pickup[2]);
                }
            }
            if (actorsByLevel.containsKey(new Integer(level))) {
                Vector residents = (Vector) actorsByLevel.get(new Integer(level));
                for (int i = 0; i < residents.size(); i++) {
                    addActor((Dialog) residents.elementAt(i), false);
                }
            }
            // Per-group decoration counts exist only during this load, and spawnDecor needs them.
            decorCounts = new Hashtable();
            byte groupCount = in.readByte();
            for (int i = 0; i < groupCount; i++) {
                byte groupType;
                if ((groupType = in.readByte()) == 0) {
                    // Walker following a closed route
                    Dialog walker = null;
                    Vector segments = new Vector();
                    int pointCount = 0;
                    byte waypointCount = in.readByte();
                    byte firstRow = 0;
                    byte firstCol = 0;
                    byte lastRow = 0;
                    byte lastCol = 0;
                    for (int j = 0; j < waypointCount; j++) {
                        byte row = in.readByte();
                        byte col = in.readByte();
                        if (j == 0) {
                            walker = spawnActor(22, level, row, col);
                            walker.setBounds(0, 0);
                            addActor(walker, false);
                            firstRow = row;
                            firstCol = col;
                        } else {
                            int[] segment = findPath(lastRow, lastCol, row, col);
                            segments.addElement(segment);
                            pointCount += segment.length / 2;
                        }
                        lastRow = row;
                        lastCol = col;
                    }
                    if (waypointCount > 0) {
                        int[] segment = findPath(lastRow, lastCol, firstRow, firstCol);
                        segments.addElement(segment);
                        int total = pointCount + segment.length / 2;
                        walker.script[0] = new int[total << 1];
                        walker.script[1] = new int[total];
                        int k = 0;
                        for (int s = 0; s < segments.size(); s++) {
                            int[] points = (int[]) segments.elementAt(s);
                            for (int p = 0; p < points.length; p += 2) {
                                if (p == 0) {
                                    walker.script[1][k / 2] = 50;
                                }
                                walker.script[0][k++] = points[p];
                                walker.script[0][k++] = points[p + 1];
                            }
                        }
                        walker.flags[1] = true;
                    }
                } else if (groupType == 1) {
                    // Type 1 spots: decoration in the rows above and below each spot, 45% per
                    // cell, never on the player's tile, facing the spot.
                    int playerRow = player.tileRow(0);
                    int playerCol = this.player.tileCol();
                    byte spotCount = in.readByte();
                    for (int j = 0; j < spotCount; j++) {
                        byte row = in.readByte();
                        byte col = in.readByte();
                        for (int r = row - 1; r <= row + 1; r++) {
                            for (int c = col - 1; c <= col + 1; c++) {
                                if ((r != playerRow || c != playerCol) && r != row && Pending.randomInt(100) < 45) {
                                    spawnDecor(r, c, direction(r, c, row, col), new byte[]{1});
                                }
                            }
                        }
                    }
                }
            }
            spawnDoors();
            decorCounts = null;
            hasBackdrop = false;
            for (int i = 0; i < levelRows; i++) {
                for (int j = 0; j < levelCols; j++) {
                    int tile;
                    if ((tile = tileAt(i, j)) == 80) {
                        // Each 80 tile becomes 94 with 20% chance.
                        setTile(i, j, Pending.randomInt(100) < 20 ? 94 : 80);
                    } else if (tile == -2 || levelTheme == 5 && Pending.indexOf(Pending.skyTiles, tile) != -1) {
                        hasBackdrop = true;
                    }
                }
            }
            // Flyers visit only levels in Pending.spawnLevels, the first one within randomInt(300)
            // ticks.
            if (Pending.indexOf(Pending.spawnLevels, level) != -1) {
                spawnTimer = Pending.randomInt(300);
            } else {
                spawnTimer = -1;
            }
            flushAdds();
            centerCamera(true);
            updateVisible();
            in.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Picks one decoration from Pending.decorTable, whose rows are type, frame, placement,
     * category and group. It must match categories, suit direction dir, and belong to a group used
     * fewer than twice on this level. The pick is placed on (row, col) with an offset by kind.
     * Category {1} alone is floating decoration, shifted 6 pixels sideways for diagonals and 12
     * pixels vertically by dir, plus a random 6-pixel variation. Category 3 sits 12 pixels up.
     * Others sit 8 up, or 6 sideways and 4 down for directions 3 and 5.
     */
    private void spawnDecor(int row, int col, int dir, byte[] categories) {
        boolean floating = categories.length == 1 && categories[0] == 1;
        Vector choices = new Vector();
        for (int i = 0; i < Pending.decorTable.length; i += 5) {
            if (Pending.indexOf(categories, Pending.decorTable[i + 3]) != -1) {
                byte placement = Pending.decorTable[i + 2];
                if (Pending.indexOf(Pending.decorByDirection[dir], placement) != -1) {
                    byte group = Pending.decorTable[i + 4];
                    Integer used;
                    // At most two decorations of a group per level
                    if ((used = (Integer) decorCounts.get(new Integer(group))) == null || used.intValue() < 2) {
                        byte decorType = Pending.decorTable[i];
                        byte decorFrame = Pending.decorTable[i + 1];
                        choices.addElement(new byte[]{decorType, decorFrame, group});
                    }
                }
            }
        }
        if (choices.size() > 0) {
            byte[] pick = (byte[]) choices.elementAt(Pending.randomInt(choices.size()));
            Dialog decor = Dialog.createAt(0, row, col);
            decor.setType(pick[0]);
            decor.anim.set(pick[1], 0);
            addActor(decor, true);
            if (floating) {
                if (dir != 3 && dir != 7) {
                    if (dir == 5 || dir == 1) {
                        decor.moveX(1536);
                    }
                } else {
                    decor.moveX(-1536);
                }
                if (dir != 3 && dir != 5) {
                    if (dir == 1 || dir == 0 || dir == 7) {
                        decor.moveY(-3072);
                    }
                } else {
                    decor.moveY(3072);
                }
                decor.moveY(Pending.randomRange(1536));
                decor.anim.randomizeFrame();
            } else if (Pending.indexOf(categories, 3) == -1) {
                if (dir != 3 && dir != 5) {
                    decor.moveY(-2048);
                } else {
                    if (dir == 3) {
                        decor.moveX(-1536);
                    } else {
                        decor.moveX(1536);
                    }
                    decor.moveY(1024);
                }
            } else {
                decor.moveY(-3072);
                decor.anim.randomizeFrame();
            }
            byte group = pick[2];
            Integer used;
            // Count the pick against its group.
            if ((used = (Integer) decorCounts.get(new Integer(group))) == null) {
                used = new Integer(0);
            }
            decorCounts.put(new Integer(group), new Integer(used.intValue() + 1));
        }
    }

    /**
     * True when no spot lies within 2 tiles by Manhattan distance.
     */
    private static boolean farFrom(int row, int col, Vector spots) {
        for (int i = 0; i < spots.size(); i++) {
            int[] spot = (int[]) spots.elementAt(i);
            if (distance(row, col, spot[0], spot[1]) <= 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans the map in row order to create door actors and scatter decoration. Tiles 43, 45 and 40
     * start a door one row above (character 1 for 43, otherwise 2) and open a cell list. Door
     * tiles add their cells to the open list, and 44, 47 or 41 close it into the door's script[3],
     * which doorAt searches. Tiles 80 may turn into 95 with a character-4 actor. On theme 5,
     * decoration avoids cells within 2 tiles of type-4 residents.
     */
    private void spawnDoors() {
        Dialog door = null;
        Vector doorCells = null;
        Vector blockers = new Vector();
        Vector residents;
        if ((residents = (Vector) actorsByLevel.get(new Integer(levelId))) != null) {
            Enumeration e = residents.elements();
            while (e.hasMoreElements()) {
                Dialog resident;
                if ((resident = (Dialog) e.nextElement()).type == 4) {
                    int[] spot = new int[2];
                    spot[0] = resident.tileRow(0);
                    spot[1] = resident.tileCol();
                    blockers.addElement(spot);
                }
            }
        }
        int playerRow = this.player.tileRow(0);
        int playerCol = this.player.tileCol();
        for (int i = 0; i < levelRows; i++) {
            for (int j = 0; j < levelCols; j++) {
                int tile;
                if ((tile = tileAt(i, j)) != -1) {
                    if (tile == 43 || tile == 45 || tile == 40) {
                        door = spawnActor(tile == 43 ? 1 : 2, levelId, i - 1, j);
                        door.flags[3] = true;
                        if (tile == 43) {
                            door.moveX(3072);
                            // Default cells, two for 43 and three otherwise, until a closing tile
                            // replaces them.
                            door.script[3] = new int[]{i, j, i, j + 1};
                        } else {
                            door.moveX(6144);
                            door.script[3] = new int[]{i, j, i, j + 1, i, j + 2};
                        }
                        door.setBounds(0, 0);
                        addActor(door, false);
                        doorCells = new Vector();
                    }
                    if (Pending.indexOf(Pending.doorTiles, tile) != -1) {
                        doorCells.addElement(new Integer(i));
                        doorCells.addElement(new Integer(j));
                    }
                    if (tile == 44 || tile == 47 || tile == 41) {
                        door.script[3] = Pending.toIntArray(doorCells);
                        door = null;
                        doorCells = null;
                    }
                    // Below each tile, 65% chance, except where the player stands.
                    if (i + 1 != playerRow || j != playerCol) {
                        if (Pending.randomInt(100) < 65) {
                            if (tile == 43 || tile == 45 || tile == 40) {
                                spawnDecor(i + 1, j, 1, new byte[]{});
                            } else if (tile == 46 || tile == 42) {
                                spawnDecor(i + 1, j, 0, new byte[]{});
                            } else if (tile == 44 || tile == 47 || tile == 41) {
                                spawnDecor(i + 1, j, 7, new byte[]{});
                            } else if (tile == 80 && Pending.randomInt(2) == 0) {
                                // Together with the 65% roll, about a third of 80 tiles get a
                                // character-4 actor and become 95.
                                addActor(spawnActor(4, levelId, i, j), false);
                                setTile(i, j, 95);
                            }
                        }
                    }
                    // Above door ends, 40% chance.
                    if (i - 1 != playerRow || j != playerCol) {
                        if (Pending.randomInt(100) < 40) {
                            if (tile == 43 || tile == 45 || tile == 40) {
                                spawnDecor(i - 1, j, 3, new byte[]{});
                            } else if (tile == 44 || tile == 47 || tile == 41) {
                                spawnDecor(i - 1, j, 5, new byte[]{});
                            }
                        }
                    }
                    // On theme 5, tile 18 grows a plant down-left when randomInt(100) <= 20.
                    if ((i + 1 != playerRow || j != playerCol) && levelTheme == 5 && tile == 18 && Pending.randomInt(100) <= 20) {
                        Dialog plant = Dialog.createAt(0, i + 1, j - 1);
                        plant.setType(13);
                        plant.activate();
                        plant.moveY(-2048);
                        plant.anim.set(Pending.randomInt(2), 1);
                        addActor(plant, false);
                    }
                    if (levelTheme == 5 && Pending.randomInt(100) < 50 && farFrom(i + 1, j, blockers)) {
                        if (tile == 32 || tile == 15) {
                            spawnDecor(i + 1, j, 4, new byte[]{3});
                        } else if (tile == 34 || tile == 17) {
                            spawnDecor(i + 1, j, 0, new byte[]{3});
                        } else if (tile == 31) {
                            spawnDecor(i + 1, j, 5, new byte[]{3});
                        } else if (tile == 33) {
                            spawnDecor(i + 1, j, 7, new byte[]{3});
                        } else if (tile == 14) {
                            spawnDecor(i + 1, j, 3, new byte[]{3});
                        } else if (tile == 16) {
                            spawnDecor(i + 1, j, 1, new byte[]{3});
                        }
                    }
                }
            }
        }
    }

    /**
     * Character actor flagged as a door (flags[3]) whose cell list in script[3] holds (row, col);
     * null if none.
     */
    private Dialog doorAt(int row, int col) {
        for (int i = 0; i < actors.size(); i++) {
            Dialog actor;
            if ((actor = (Dialog) actors.elementAt(i)).kind == 1 && actor.flags[3]) {
                int[] cells = actor.script[3];
                for (int j = 0; j < cells.length; j += 2) {
                    if (cells[j] == row && cells[j + 1] == col) {
                        return actor;
                    }
                }
            }
        }
        return null;
    }

    private boolean inBounds(int row, int col) {
        return row >= 0 && row <= levelRows - 1 && col >= 0 && col <= levelCols - 1;
    }

    /**
     * -1 outside the map. Inside, the raw byte, which can itself be negative for empty cells.
     */
    public final int tileAt(int row, int col) {
        if (!inBounds(row, col)) {
            return -1;
        }
        return tiles[row * levelCols + col];
    }

    /**
     * Writes without a bounds check, so callers must pass map cells.
     */
    private void setTile(int row, int col, int tile) {
        tiles[row * levelCols + col] = (byte) tile;
    }

    /**
     * Animation for a tile: sheet tile / 40, frame tile % 40, so tile 43 is sheet 1, frame 3.
     */
    private static Animation tileAnim(int tile) {
        return spriteTable[tile / 40][tile % 40];
    }

    /**
     * Walkable when inside the map, not negative, and its tile's frame data is 10 or 30; 30 also
     * slows vertical movement.
     */
    public final boolean isWalkable(int row, int col) {
        if (!inBounds(row, col)) {
            return false;
        }
        byte tile;
        if ((tile = tiles[row * levelCols + col]) >= 0) {
            int kind;
            return (kind = tileAnim(tile).frameData(tile % 40)) == 10 || kind == 30;
        }
        return false;
    }

    public static boolean isBlocking(int tile) {
        for (int i = 0; i < Pending.blockingTiles.length; i++) {
            if (tile == Pending.blockingTiles[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts 24-pixel-grid units to drawn units at tileSize: with tileSize 32, 24 becomes 32 and
     * 36 becomes 48.
     */
    public static int scale(int value) {
        if (tileSize == 24) {
            return value;
        }
        return value * tileSize / 24;
    }

    /**
     * Acts on the target tile {row, col, tile}. Demo locks come first, then the ride and no-gold
     * refusals for door tiles. Doors 43/44, 40 to 42 and 45 to 47 start battles 0, 2 and 1 after
     * the player's animation. Dig tiles 80 and 94 cost 1 gold. Any other tile may select a waiting
     * area condition.
     */
    private void interactTile(int[] tile) {
        if (Pending.isDemoMode() && Pending.indexOf(Pending.demoLockedTiles, tile[2]) != -1) {
            String game;
            if (tile[2] != 43 && tile[2] != 44) {
                game = Pending.getString(40);
            } else {
                game = Pending.getString(38);
            }
            showMessage(Pending.formatString(895, new String[]{game}));
            return;
        }
        if (rideMessage != -1 && Pending.indexOf(Pending.doorTiles, tile[2]) != -1) {
            say(rideMessage, HASH_PLAYER, true);
            return;
        }
        if (gold == 0 && Pending.indexOf(Pending.doorTiles, tile[2]) != -1) {
            say(281, HASH_PLAYER, true);
            return;
        }
        if (tile[2] == 43 || tile[2] == 44) {
            Pending.clearInput();
            player.stop();
            player.anim.set(9, 1);
            doorAt(tile[0], tile[1]).anim.set(14, 1);
            pendingBattle = 0;
            // Delay in ticks: the animation's frame data divided by 60, plus 5.
            battleDelay = player.anim.frameData(9) / 60 + 5;
            busy = true;
            return;
        }
        if (tile[2] == 40 || tile[2] == 42 || tile[2] == 41) {
            Pending.clearInput();
            player.stop();
            player.anim.set(8, 1);
            pendingBattle = 2;
            battleDelay = player.anim.frameData(8) / 60 + 5;
            busy = true;
            return;
        }
        if (tile[2] == 45 || tile[2] == 46 || tile[2] == 47) {
            Pending.clearInput();
            player.stop();
            player.anim.set(9, 1);
            pendingBattle = 1;
            battleDelay = player.anim.frameData(9) / 60 + 5;
            busy = true;
            return;
        }
        if (tile[2] == 80 || tile[2] == 94) {
            if (gold >= 1) {
                Pending.clearInput();
                player.stop();
                player.anim.setSequence(new byte[]{}, 0);
                // randomInt(100) <= 10 makes a lucky dig. The tile shows 81 or 82 while digging,
                // for its frame data / 60 - 1 ticks.
                lucky = Pending.randomInt(100) <= 10;
                int newTile = lucky ? 81 : 82;
                setTile(tile[0], tile[1], newTile);
                Animation anim;
                (anim = tileAnim(newTile)).restart();
                busy = true;
                digTimer = anim.frameData(newTile % 40) / 60 - 1;
                addGold(-1, false);
                return;
            }
            say(Pending.getString(271), HASH_PLAYER, true);
            return;
        }
        // Store the area under this tile for condition type 2, which the next runScripts checks.
        Enumeration scripts = activeScripts.elements();
        while (scripts.hasMoreElements()) {
            int[][] script = (int[][]) scripts.nextElement();
            int[] current = currentAction(script);
            int[] next = nextAction(script);
            boolean waitsHere = current[0] == 7 && current[1] == 2;
            boolean waitsNext = current[0] == 7 && next != null && next[0] == 7 && next[1] == 2 && checkCondition(current);
            if (!waitsHere && !waitsNext) {
                continue;
            }
            int[] condition = waitsHere ? current : next;
            int[] area;
            if ((area = (int[]) triggerAreas.get(new Integer(condition[2])))[0] == levelId && tile[0] >= area[1]
                    && tile[0] <= area[3] && tile[1] >= area[2] && tile[1] <= area[4]) {
                hoverTile = area;
                return;
            }
        }
    }

    /**
     * Action at the header's pointer.
     */
    private static int[] currentAction(int[][] script) {
        return script[script[0][4] + 1];
    }

    /**
     * Action after the current one, or null when the current one is last.
     */
    private static int[] nextAction(int[][] script) {
        if (script[0][4] + 2 > script.length - 1) {
            return null;
        }
        return script[script[0][4] + 2];
    }

    /**
     * Frees the tile sheets, creates the Battle and switches to mode 1. Challenges use venue 2;
     * otherwise the venue is looked up from the level in Pending.battleLevels.
     */
    private void enterBattle(int kind, boolean challenge) {
        Pending.beginLoading();
        GameCanvas.dispatch(1);
        spriteTable = null;
        levelSprite.dispose();
        levelSprite = null;
        if (themeSprite != null) {
            themeSprite.dispose();
            themeSprite = null;
        }
        sharedSprite.dispose();
        sharedSprite = null;
        int venue;
        if (challenge) {
            venue = 2;
        } else {
            venue = Pending.lookup(Pending.battleLevels, levelId);
        }
        battleScreen = new Battle(this, kind, venue, challenge);
        Pending.setCinematic(false);
        mode = 1;
        System.gc();
        GameCanvas.dispatchWithArgs(3, new int[]{2});
        Pending.endLoading();
    }

    /**
     * Returns to the world: reloads the tile sheets, resets the door at targetTile, and clears the
     * battle and busy state. targetTile must still hold the door tile that started the battle.
     */
    public final void leaveBattle() {
        player.anim.set(0, 1);
        GameCanvas.dispatch(1);
        Pending.openArchive(1);
        prepareTiles();
        Pending.closeArchive();
        int[] tile = targetTile;
        doorAt(tile[0], tile[1]).reset();
        battleScreen = null;
        busy = false;
        Pending.setCinematic(false);
        mode = 0;
        Pending.endLoading();
        GameCanvas.dispatchWithArgs(3, new int[]{1});
    }

    /**
     * A* search over walkable cells using the four orthogonal neighbours, with step cost 256 and a
     * Manhattan estimate shifted left by 8, keeping the open list sorted by estimate. It gives up
     * after 100 expansions or when the open list empties, returning null. A neighbour equal to the
     * goal ends the search even if the goal cell is not walkable. The result is row, col pairs
     * from the first step to the goal, or just the start when start equals goal.
     */
    private int[] findPath(int startRow, int startCol, int goalRow, int goalCol) {
        if (startRow == goalRow && startCol == goalCol) {
            return new int[]{startRow, startCol};
        }
        try {
            int originRow = startRow;
            int originCol = startCol;
            pathNode = new PathNode(null, startRow, startCol, 0, 0);
            Hashtable visited = new Hashtable();
            // Visited cells are keyed by row * levelCols + col as a Short.
            visited.put(new Short((short) (startRow * levelCols + startCol)), pathNode);
            Vector open = new Vector();
            for (int step = 0; step < 100; step++) {
                if (pathNode == null) {
                    return null;
                }
                // State 2 marks a node as expanded; expanded cells are not revisited.
                pathNode.state = 2;
                for (int dr = -1; dr <= 1; dr++) {
                    for (int dc = -1; dc <= 1; dc++) {
                        if (Math.abs(dr) + Math.abs(dc) != 2) {
                            int row = pathNode.row + dr;
                            int col = pathNode.col + dc;
                            if (row == goalRow && col == goalCol) {
                                return buildPath(originRow, originCol, row, col);
                            }
                            PathNode known;
                            if (row >= 0 && row < levelRows && col >= 0 && col < levelCols
                                    && ((known = (PathNode) visited.get(new Short((short) (row * levelCols + col)))) == null || known.state != 2)) {
                                if (isWalkable(row, col)) {
                                    int cost;
                                    if (Math.abs(dc) + Math.abs(dr) == 2) {
                                        cost = pathNode.cost + 361;
                                    } else {
                                        cost = pathNode.cost + 256;
                                    }
                                    int estimate = cost + ((Math.abs(row - goalRow) + Math.abs(col - goalCol)) << 8);
                                    if (known == null || known.state != 1) {
                                        PathNode node = new PathNode(pathNode, row, col, cost, estimate);
                                        visited.put(new Short((short) (row * levelCols + col)), node);
                                        boolean inserted = false;
                                        for (int k = 0; k < open.size(); k++) {
                                            PathNode other = (PathNode) open.elementAt(k);
                                            if (node.estimate < other.estimate) {
                                                open.insertElementAt(node, k);
                                                inserted = true;
                                                break;
                                            }
                                        }
                                        if (!inserted) {
                                            open.addElement(node);
                                        }
                                        continue;
                                    }
                                    // A cheaper route to a node in state 1 updates its parent,
                                    // cost and estimate in place.
                                    if (cost < known.cost) {
                                        known.parent = pathNode;
                                        known.cost = cost;
                                        known.estimate = estimate;
                                    }
                                } else if (row == goalRow && col == goalCol) {
                                    return buildPath(originRow, originCol, row, col);
                                }
                            }
                        }
                    }
                }
                if (open.size() == 0) {
                    pathNode = null;
                } else {
                    pathNode = (PathNode) open.elementAt(0);
                    open.removeElementAt(0);
                }
            }
        } catch (Exception e) {
        }
        pathNode = null;
        return null;
    }

    /**
     * Walks parents back from pathNode, the node being expanded, to the start, then reverses the
     * list; the start itself is left out. From start (2,2), expanding (2,3) toward goal (2,4)
     * gives {2, 3, 2, 4}.
     */
    private int[] buildPath(int startRow, int startCol, int endRow, int endCol) {
        Vector reversed = new Vector();
        reversed.addElement(new int[]{endRow, endCol});
        while (pathNode != null && (pathNode.row != startRow || pathNode.col != startCol)) {
            reversed.addElement(new int[]{pathNode.row, pathNode.col});
            pathNode = pathNode.parent;
        }
        pathNode = null;
        int[] path = new int[reversed.size() << 1];
        int i = reversed.size() - 1;
        int j = 0;
        while (i >= 0) {
            int[] point = (int[]) reversed.elementAt(i);
            path[j] = (short) point[0];
            path[j + 1] = (short) point[1];
            i--;
            j += 2;
        }
        return path;
    }

    /**
     * Creates a text actor at (x, y) in 1/256 pixels, storing anchor, style, portrait and pointer
     * target on it before laying out the text. A pointer of -1 means none.
     */
    public static Dialog createBubble(String text, int x, int y, int pointerX, int pointerY, int anchor, int style, int portrait) {
        Dialog bubble = Dialog.spawn(4, x, y);
        bubble.props[6] = anchor;
        bubble.state[6] = (byte) style;
        bubble.props[9] = portrait;
        bubble.setText(text, 1);
        bubble.props[7] = pointerX;
        bubble.props[8] = pointerY;
        bubble.layoutText();
        bubble.flags[1] = true;
        return bubble;
    }

    /**
     * Creates a character actor from Pending.characterTable[character] on a tile and level. Type-4
     * characters 1, 2 and 9 move one tile down and 10 and 19 two tiles. state[7] becomes -48 for
     * all of them but 9, which gets -16, and sortVisible adds it to the vertical offset.
     */
    public static Dialog spawnActor(int character, int level, int row, int col) {
        byte type = Pending.characterTable[character][0];
        Dialog actor = Dialog.createAt(1, row, col);
        actor.state[8] = (byte) character;
        actor.state[2] = -1;
        actor.state[3] = -1;
        actor.state[4] = -1;
        actor.state[0] = (byte) level;
        actor.setType(type);
        if (type == 4) {
            if (character == 19) {
                actor.moveY(12288);
                actor.state[7] = (byte) -(3 * tileSize / 2);
            } else if (character != 1 && character != 2) {
                if (character == 9) {
                    actor.moveY(6144);
                    actor.state[7] = (byte) -(tileSize / 2);
                } else if (character == 10) {
                    actor.moveY(12288);
                    actor.state[7] = (byte) -(3 * tileSize / 2);
                }
            } else {
                actor.moveY(6144);
                actor.state[7] = (byte) -(3 * tileSize / 2);
            }
        }
        actor.reset();
        return actor;
    }

    /**
     * Writes the game to a record. Slot 0 is the manual save, with status messages and a
     * 1.5-second pause; slot 1 is the automatic save on warps and challenges. Both go to record 1
     * with every area, every running episode header and every registered actor. Slot 2 carries
     * over between episodes into record 2, with only the quest area and the four persistent
     * characters. Demo builds write only slot 2. Failures are caught, and slot 0 then shows status
     * 6. load reads the same fields in the same order.
     */
    public final void save(int slot) {
        if (Pending.isDemoMode() && slot != 2) {
            return;
        }
        if (slot == 0) {
            Pending.setStatus(3);
        }
        boolean saved = false;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(episode);
            out.writeByte(levelId);
            out.writeInt(gold);
            out.writeInt(experience);
            out.writeByte(health);
            Pending.write(stats, out);
            Pending.write(itemCounts, out);
            Pending.write(achievements, out);
            Pending.write(hints, out);
            out.writeByte(randomQuestChar);
            out.writeByte(randomQuestArea);
            out.writeInt(rideMessage);
            out.writeInt(questTargetName);
            out.writeBoolean(travelLocked);
            out.writeByte(mood);
            // Slot 2 keeps only the random quest area.
            if (slot != 0 && slot != 1) {
                int[] area;
                if ((area = (int[]) triggerAreas.get(new Integer(HASH_RANDOM_QUEST_AREA))) != null) {
                    out.writeBoolean(true);
                    Pending.write(area, out);
                } else {
                    out.writeBoolean(false);
                }
            } else {
                out.writeByte(triggerAreas.size());
                Enumeration keys = triggerAreas.keys();
                while (keys.hasMoreElements()) {
                    Integer key = (Integer) keys.nextElement();
                    int[] area = (int[]) triggerAreas.get(key);
                    out.writeInt(key.intValue());
                    Pending.write(area, out);
                }
            }
            out.writeByte(levelPickups.size());
            Enumeration pickupLevels = levelPickups.keys();
            while (pickupLevels.hasMoreElements()) {
                Integer key = (Integer) pickupLevels.nextElement();
                Vector pickups = (Vector) levelPickups.get(key);
                out.writeByte(key.intValue());
                out.writeByte(pickups.size());
                for (int i = 0; i < pickups.size(); i++) {
                    Pending.write((short[]) pickups.elementAt(i), out);
                }
            }
            out.writeByte(questLog.size());
            Enumeration quests = questLog.elements();
            while (quests.hasMoreElements()) {
                Pending.write((int[]) quests.nextElement(), out);
            }
            // The giver's current animation is written after the random quest scripts; the giver
            // must be registered.
            Dialog giver = actorById(HASH_RANDOM_QUEST_CHARACTER);
            Pending.write(questNameParts, out);
            out.writeByte(randomQuestScripts.length);
            for (int i = 0; i < randomQuestScripts.length; i++) {
                Pending.write(randomQuestScripts[i], out);
                out.writeBoolean(activeScripts.contains(randomQuestScripts[i]));
            }
            out.writeShort(giver.anim.currentAnimation);
            out.writeByte(drunkGuyScripts.length);
            for (int i = 0; i < drunkGuyScripts.length; i++) {
                Pending.write(drunkGuyScripts[i], out);
            }
            out.writeByte(clerkScripts.length);
            for (int i = 0; i < clerkScripts.length; i++) {
                Pending.write(clerkScripts[i], out);
            }
            // Only episode scripts (id >= 0) are saved, as headers. Generated scripts are written
            // whole above with their active flag.
            if (slot == 0 || slot == 1) {
                Vector running = new Vector();
                Enumeration scripts = activeScripts.elements();
                while (scripts.hasMoreElements()) {
                    int[][] script;
                    if ((script = (int[][]) scripts.nextElement())[0][0] >= 0) {
                        running.addElement(script);
                    }
                }
                out.writeByte(running.size());
                Enumeration runningScripts = running.elements();
                while (runningScripts.hasMoreElements()) {
                    Pending.write(((int[][]) runningScripts.nextElement())[0], out);
                }
            }
            Enumeration toSave;
            if (slot != 0 && slot != 1) {
                // Only the persistent characters carry over between episodes
                Vector kept = new Vector();
                Enumeration all = actorsById.elements();
                while (all.hasMoreElements()) {
                    Dialog actor;
                    if ((actor = (Dialog) all.nextElement()).props[4] != HASH_PLAYER && actor.props[4] != HASH_RANDOM_QUEST_CHARACTER
                            && actor.props[4] != HASH_DRUNK_GUY && actor.props[4] != HASH_INFORMATION_GUY) {
                        continue;
                    }
                    kept.addElement(actor);
                }
                toSave = kept.elements();
                out.writeByte(kept.size());
            } else {
                toSave = actorsById.elements();
                out.writeByte(actorsById.size());
            }
            while (toSave.hasMoreElements()) {
                out.write(((Dialog) toSave.nextElement()).serialize());
            }
            // saveRecord reads savedState; the buffer is cleared right after.
            savedState = bytes.toByteArray();
            saved = Pending.saveRecord(slot == 2 ? 2 : 1);
            savedState = null;
            bytes.close();
        } catch (Exception e) {
        }
        if (slot == 0) {
            Pending.setStatus(saved ? 4 : 6);
            try {
                Thread.sleep(1500L);
            } catch (Exception e) {
            }
            Pending.endLoading();
        }
    }

    /**
     * Reads a record written by save with the same slot kind, field by field. Slots 0 and 1 also
     * restore the episode, every area and the episode scripts with their saved headers, then
     * reload the saved level. Slot 2 restores only what carries over onto the freshly started
     * episode.
     */
    private void load(int slot) {
        Pending.loadRecord(slot == 2 ? 2 : 1);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(savedState));
            byte savedEpisode = in.readByte();
            byte savedLevel = in.readByte();
            if (slot == 0 || slot == 1) {
                episode = savedEpisode;
            }
            gold = in.readInt();
            displayedGold = gold;
            experience = in.readInt();
            health = in.readByte();
            // Refresh the health bar from the loaded value.
            changeHealth(0);
            stats = Pending.readBytes(in);
            itemCounts = Pending.readInts(in);
            achievements = Pending.readBools(in);
            hints = Pending.readBools(in);
            randomQuestChar = in.readByte();
            randomQuestArea = in.readByte();
            rideMessage = in.readInt();
            questTargetName = in.readInt();
            travelLocked = in.readBoolean();
            mood = in.readByte();
            if (slot != 0 && slot != 1) {
                if (in.readBoolean()) {
                    triggerAreas.put(new Integer(HASH_RANDOM_QUEST_AREA), Pending.readInts(in));
                }
            } else {
                byte areaCount = in.readByte();
                for (int i = 0; i < areaCount; i++) {
                    int key = in.readInt();
                    int[] area = Pending.readInts(in);
                    triggerAreas.put(new Integer(key), area);
                }
            }
            byte pickupLevelCount = in.readByte();
            for (int i = 0; i < pickupLevelCount; i++) {
                byte pickupLevel = in.readByte();
                byte pickupCount = in.readByte();
                Vector pickups = new Vector();
                for (int j = 0; j < pickupCount; j++) {
                    short[] pickup = Pending.readShorts(in);
                    pickups.addElement(pickup);
                    // During start-up levelId is still -1, so these changes take effect when
                    // loadLevel runs later.
                    if (pickupLevel == levelId) {
                        setTile(pickup[0], pickup[1], pickup[2]);
                    }
                }
                levelPickups.put(new Integer(pickupLevel), pickups);
            }
            byte questCount = in.readByte();
            for (int i = 0; i < questCount; i++) {
                int[] quest = Pending.readInts(in);
                // An empty array stands for the null separator.
                questLog.addElement(quest.length == 0 ? null : quest);
            }
            questNameParts = Pending.readInts(in);
            byte randomCount = in.readByte();
            randomQuestScripts = new int[randomCount][][];
            for (int i = 0; i < randomCount; i++) {
                randomQuestScripts[i] = Pending.readIntMatrix(in);
                if (in.readBoolean()) {
                    activeScripts.addElement(randomQuestScripts[i]);
                }
            }
            short giverAnimation = in.readShort();
            byte drunkCount = in.readByte();
            drunkGuyScripts = new int[drunkCount][][];
            for (int i = 0; i < drunkCount; i++) {
                drunkGuyScripts[i] = Pending.readIntMatrix(in);
            }
            byte clerkCount = in.readByte();
            clerkScripts = new int[clerkCount][][];
            for (int i = 0; i < clerkCount; i++) {
                clerkScripts[i] = Pending.readIntMatrix(in);
            }
            if (slot == 0 || slot == 1) {
                loadEpisodeScript(episode);
            }
            if (slot == 0 || slot == 1) {
                byte runningCount = in.readByte();
                for (int i = 0; i < runningCount; i++) {
                    // The saved header replaces row 0 of the freshly loaded script, restoring its
                    // position and wait state.
                    int[] header = Pending.readInts(in);
                    int[][] script = getScript(header[0]);
                    script[0] = header;
                    activeScripts.addElement(script);
                }
            }
            // Actors are registered under their saved id and put back on their saved level. The
            // player gets props[5] of 300 and idles.
            byte actorCount = in.readByte();
            for (int i = 0; i < actorCount; i++) {
                Dialog actor = Dialog.read(in, slot == 0 || slot == 1);
                registerById(actor, actor.props[4]);
                addToLevel(actor, actor.state[0]);
                if (actor.props[4] == HASH_PLAYER) {
                    player = actor;
                    player.props[5] = 300;
                    player.idle();
                }
            }
            // The giver's saved animation is replayed; the giver must be among the loaded actors.
            actorById(HASH_RANDOM_QUEST_CHARACTER).anim.set(giverAnimation, 1);
            if (slot == 0 || slot == 1) {
                loadLevel(savedLevel);
            }
            in.close();
            savedState = null;
        } catch (Exception e) {
            // a saved game that can't be read gives way to a new one, and none of its scripts runs
            activeScripts.removeAllElements();
            Pending.pendingEpisode = 1;
            Pending.transitionDelay = 1;
        }
        // The camera starts on the player in every case.
        focusActor = player;
        centerCamera(true);
    }

    /**
     * Maps id to actor. Character actors (kind 1) also keep their id in props[4], which save(2)
     * uses to pick the persistent ones.
     */
    private void registerById(Dialog actor, int id) {
        actorsById.put(new Integer(id), actor);
        if (actor.kind == 1) {
            actor.props[4] = id;
        }
    }

    private Dialog actorById(int id) {
        return (Dialog) actorsById.get(new Integer(id));
    }

    /**
     * Screen offset of world x.
     */
    public final int scrollX() {
        return -cameraPos[0];
    }

    /**
     * Screen offset of world y, shifted down below the top banner.
     */
    public final int scrollY() {
        return -cameraPos[1] + viewYOffset;
    }

    /**
     * Paints one frame in layers: the battle, the cutscene panels or the map with actors, then the
     * HUD, noise, camera overlay, menu button, menu, speech, overlay, panels, popup and soft keys.
     * The map is skipped while the menu is fully open or noise is on.
     */
    public final void draw(Graphics g) {
        boolean withHud = false;
        if (mode == 1) {
            battleScreen.draw(g);
            withHud = true;
        } else if (mode == 3) {
            Pending.clear(g, 0);
            int y = 0;
            // Panels stack top to bottom, and only the newest fades in.
            for (int i = 0; i < cutsceneFrame; i++) {
                cutsceneFrames[i].draw(g, 0, y);
                if (cutsceneCaptions[i] != null) {
                    drawBubble(g, 0, y, -1, -1, new String[]{cutsceneCaptions[i]}, 1, 0, Graphics.LEFT | Graphics.TOP, -1, -1, true, -1);
                }
                if (i == cutsceneFrame - 1) {
                    // Fade in the newest panel
                    GameCanvas.fillAlpha(g, Pending.interpolate(255, 0, cutsceneProgress, cutsceneMax) << 24, 0, y, GameCanvas.screenWidth, cutsceneFrames[i].height);
                }
                y += cutsceneFrames[i].height;
            }
        } else if (mode != 2 || menuMode != 1) {
            if (!this.noiseEnabled) {
                int offsetX = -cameraPos[0];
                int offsetY = scrollY();
                int nextActor = 0;
                Pending.clear(g, 0);
                if (hasBackdrop) {
                    if (fitsHeight) {
                        g.clipRect(0, offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                    // The backdrop scrolls at a third of the camera's x. Level 10 adds a drift of
                    // half a pixel per frame (128 in 1/256 units).
                    int scroll = cameraPos[0] / 3 % backdropTile.width;
                    if (levelId == 10) {
                        skyScroll += 128;
                        if (skyScroll > backdropTile.width << 8) {
                            skyScroll = 0;
                        }
                        scroll += skyScroll >> 8;
                    }
                    int rise = cameraPos[1] / 8;
                    int hour;
                    // Day sky from hour 6 to 18, night sky otherwise.
                    Pending.tileHorizontally(g, skyBackdrops[(hour = calendar.get(Calendar.HOUR_OF_DAY)) >= 6 && hour <= 18 ? 0 : 1], -scroll,
                            viewYOffset - rise, GameCanvas.screenWidth);
                    Pending.tileHorizontally(g, backdropTile, -scroll, viewYOffset + skyBackdrops[0].height - rise, GameCanvas.screenWidth);
                    if (fitsHeight) {
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                }
                int markRow = -1;
                int markCol = -1;
                int[] area;
                if (showTarget && (area = (int[]) triggerAreas.get(new Integer(HASH_RANDOM_QUEST_AREA))) != null && area[0] == levelId) {
                    markRow = area[1];
                    markCol = area[2];
                }
                // Draw only the rows and columns under the camera plus one, clamped to the map.
                int row = Math.max(0, cameraPos[1] / tileSize);
                int firstCol = Math.max(0, cameraPos[0] / tileSize);
                int lastRow = Math.min(levelRows - 1, (cameraPos[1] + screenHeight) / tileSize + 1);
                int lastCol = Math.min(levelCols - 1, (cameraPos[0] + GameCanvas.screenWidth) / tileSize + 1);
                for (; row <= lastRow; row++) {
                    for (int col = firstCol; col <= lastCol; col++) {
                        byte tile;
                        if ((tile = tiles[row * levelCols + col]) >= 0) {
                            int sheet = tile / 40;
                            int frame;
                            if ((frame = tile % 40) < spriteTable[sheet].length) {
                                // A tile whose frame data is divisible by 20 has the theme's floor
                                // tile drawn underneath first.
                                if (tileAnim(tile).frameData(frame % 40) % 20 == 0) {
                                    spriteTable[0][Pending.floorTiles[levelTheme]].draw(g, col * tileSize + tileSize / 2 + offsetX, row * tileSize + tileSize + offsetY);
                                }
                                spriteTable[sheet][frame].draw(g, col * tileSize + tileSize / 2 + offsetX, row * tileSize + tileSize + offsetY);
                            }
                        } else if (hasBackdrop && tile == -1) {
                            g.setColor(0);
                            g.fillRect(col * tileSize + offsetX, row * tileSize + offsetY, tileSize, tileSize);
                        }
                        if (showTarget && row == markRow && col == markCol) {
                            g.setColor(0xff0000);
                            g.fillRect(col * tileSize + offsetX, row * tileSize + offsetY, tileSize, tileSize);
                        }
                    }
                    Dialog actor;
                    // Actors are interleaved with tile rows: each is drawn once the current row
                    // reaches its tileRow(1536), so rows after it cover it. visibleActors is
                    // depth-sorted for this.
                    for (; nextActor < visibleActors.length && (actor = visibleActors[nextActor]).tileRow(1536) <= row; nextActor++) {
                        actor.draw(g, offsetX, offsetY);
                    }
                }
                for (; nextActor < visibleActors.length; nextActor++) {
                    visibleActors[nextActor].draw(g, offsetX, offsetY);
                }
            }
            withHud = true;
        }
        if (withHud) {
            drawHud(g);
        }
        // Noise frames are half the screen in each direction and are drawn six times: left and
        // right halves, three rows down.
        if (this.noiseEnabled) {
            g.drawImage(noiseFrames[noiseFrame], 0, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(noiseFrames[noiseFrame], GameCanvas.screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
            g.drawImage(noiseFrames[noiseFrame], 0, noiseFrames[noiseFrame].getHeight(), Graphics.LEFT | Graphics.TOP);
            g.drawImage(noiseFrames[noiseFrame], GameCanvas.screenWidth, noiseFrames[noiseFrame].getHeight(), Graphics.RIGHT | Graphics.TOP);
            g.drawImage(noiseFrames[noiseFrame], 0, 2 * noiseFrames[noiseFrame].getHeight(), Graphics.LEFT | Graphics.TOP);
            g.drawImage(noiseFrames[noiseFrame], GameCanvas.screenWidth, 2 * noiseFrames[noiseFrame].getHeight(), Graphics.RIGHT | Graphics.TOP);
            noiseFrame = (noiseFrame + 1) % noiseFrames.length;
        }
        if (cameraOverlay) {
            if (topBanner != null) {
                sprites[28].draw(g, 0, topBanner.height + bottomBanner.height);
            } else {
                sprites[28].draw(g, 0, 0);
            }
            g.setColor(0xd8d8d8);
            g.drawLine(0, barLineA, GameCanvas.screenWidth, barLineA);
            g.setColor(0xbebebe);
            g.drawLine(0, barLineB, GameCanvas.screenWidth, barLineB);
            // Viewfinder corners
            int top = topBanner.height + bottomBanner.height + 3;
            int right = GameCanvas.screenWidth - 3;
            int bottom = GameCanvas.screenHeight - Pending.softkeySprites[0].height - 3;
            g.setColor(0xffffff);
            g.fillRect(3, top, 12, 3);
            g.fillRect(3, top, 3, 12);
            g.fillRect(right - 12, top, 12, 3);
            g.fillRect(right - 3, top, 3, 12);
            g.fillRect(3, bottom - 12, 3, 12);
            g.fillRect(3, bottom - 3, 12, 3);
            g.fillRect(right - 12, bottom - 3, 12, 3);
            g.fillRect(right - 3, bottom - 12, 3, 12);
        }
        // The same condition update uses for the menu button's hit area.
        if (mode == 0 && activeMessage == null && inputCooldown == 0 && (clerkWaiting || !isBusy())) {
            menuButtonAnim.draw(g, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1);
        }
        if (mode == 2) {
            drawMenu(g);
        }
        if (speechBubble != null) {
            speechBubble.draw(g, -cameraPos[0], scrollY());
        }
        if (Pending.overlayVisible) {
            Pending.drawOverlay(g);
        }
        if (dialogPanel != null) {
            dialogPanel.draw(g, 0, 0);
        }
        if (popup != null) {
            popup.draw(g, 0, 0);
        }
        Pending.drawSoftkeys(g, hudFlags);
    }

    /**
     * Draws a framed box for text. Width -1 fits the first line plus 10, and height -1 fits up to
     * maxLines lines plus 10. The anchor moves the box, and x is pulled 3 pixels inside the
     * screen. With a pointer, an arrow on pointerSide (4 below, 0 above, 6 left, 2 right) is
     * clamped inside the box's margin. Text starts at firstLine; with a portrait it is
     * left-aligned after the portrait. Without a pointer, arrows show when lines lie beyond either
     * end.
     */
    public static void drawBubble(Graphics g, int x, int y, int width, int height, String[] lines, int maxLines, int firstLine, int anchor,
            int pointer, int pointerSide, boolean withText, int portrait) {
        if (width == -1) {
            width = Pending.stringWidth(0, lines[0]) + 10;
        }
        if (height == -1) {
            height = Math.min(lines.length, maxLines) * Pending.fontMetrics[0] + 10;
        }
        if ((anchor & Graphics.RIGHT) > 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) > 0) {
            x -= width / 2;
        }
        if ((anchor & Graphics.BOTTOM) > 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) > 0) {
            y -= height / 2;
        }
        if (x < 0) {
            x = 3;
        } else if (x + width > GameCanvas.screenWidth) {
            x = GameCanvas.screenWidth - 3 - width;
        }
        g.setColor(0);
        g.fillRect(x, y, width, height);
        g.setColor(0xe6e6e6);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        if (withText && pointer != -1) {
            int margin = Math.min(height / 2, arrowSprites[0].height / 2 + 2);
            if (pointerSide == 4) {
                pointer = Math.min(x + width - margin, Math.max(x + margin, pointer));
                arrowSprites[0].draw(g, pointer, y + height - 2, Graphics.HCENTER | Graphics.TOP);
            } else if (pointerSide == 0) {
                pointer = Math.min(x + width - margin, Math.max(x + margin, pointer));
                arrowSprites[1].draw(g, pointer, y + 2, Graphics.HCENTER | Graphics.BOTTOM);
            } else if (pointerSide == 6) {
                pointer = Math.min(y + height - margin, Math.max(y + margin, pointer));
                arrowSprites[2].draw(g, x + 2, pointer, Graphics.RIGHT | Graphics.VCENTER);
            } else if (pointerSide == 2) {
                pointer = Math.min(y + height - margin, Math.max(y + margin, pointer));
                arrowSprites[3].draw(g, x + width - 2, pointer, Graphics.LEFT | Graphics.VCENTER);
            }
        }
        if (withText) {
            if (portrait != -1 && portraits != null) {
                portraits[portrait].draw(g, 2, GameCanvas.screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
            }
            int lineY = y + 5;
            int shown = 0;
            for (int i = firstLine; shown < maxLines && i < lines.length; i++, shown++) {
                short portraitWidth = 0;
                if (portraits != null) {
                    portraitWidth = portraits[0].width;
                }
                Pending.drawText(0, g, lines[i], x + (portrait == -1 ? width / 2 : portraitWidth + 5), lineY, portrait == -1 ? Graphics.HCENTER | Graphics.TOP : Graphics.LEFT | Graphics.TOP);
                lineY += Pending.fontMetrics[0];
            }
        }
        if (withText && pointer == -1 && maxLines < lines.length) {
            if (firstLine > 0) {
                scrollArrows[0].draw(g, GameCanvas.screenWidth / 2, y - 2, Graphics.HCENTER | Graphics.BOTTOM);
            }
            if (firstLine + maxLines < lines.length) {
                scrollArrows[1].draw(g, GameCanvas.screenWidth / 2, y + height + 2, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Draws the top banner, gold and health, then the target indicator in the world or the close
     * icon in battle, and the message bar.
     */
    public final void drawHud(Graphics g) {
        if (topBanner != null) {
            topBanner.draw(g, 0, 0);
        } else {
            g.setColor(0x005e2d);
            g.fillRect(0, 0, GameCanvas.screenWidth, 0);
        }
        if (bottomBanner != null) {
            bottomBanner.draw(g, GameCanvas.screenWidth, topBanner.height, Graphics.RIGHT | Graphics.TOP);
        }
        drawNumber(g, goldDigits, false, -2, new StringBuffer().append("$").append(Pending.formatNumber(displayedGold)).toString(), GameCanvas.screenWidth / 6, 0, Graphics.LEFT | Graphics.TOP);
        healthBar.draw(g, 0, 0);
        if (battleScreen == null) {
            if (targetTile != null && targetTile[2] != -1 || nearestTarget != null && nearestTarget.kind == 1 && nearestTarget.talkScript[0] != null) {
                indicatorSprite.draw(g, GameCanvas.screenWidth, 0);
            }
        } else {
            closeIcon.draw(g, GameCanvas.screenWidth - 3, 3, Graphics.RIGHT | Graphics.TOP);
        }
        if (activeMessage != null) {
            // Message bar: a 170-pixel panel centred, dark bands on both sides, text clipped to
            // the panel and shifted by messageSlideX.
            int left = (GameCanvas.screenWidth - 170) / 2;
            int top = messageY - 26;
            g.setColor(0x5f8f74);
            g.fillRect(left, top, 170, 26);
            g.setColor(0x2b2b2b);
            g.fillRect(0, messageY - 26, left, messageY - 26);
            g.fillRect(GameCanvas.screenWidth - left, messageY - 26, left, messageY - 26);
            Pending.setClip(g, left, top, 170, 205);
            Pending.drawText(2, g, activeMessage, left + (messageSlideX >> 8) + 2, top + 13, Graphics.LEFT | Graphics.VCENTER);
            Pending.resetClip(g);
            messageSprite.draw(g, GameCanvas.screenWidth / 2, messageY);
        }
    }

    /**
     * Draws text with digit glyphs: digits map to 0-9, ',' to glyph 11, anything else to glyph 10.
     * narrowOne halves the advance after a '1'. spacing is added after each glyph (-2 for gold).
     */
    public static void drawNumber(Graphics g, Sprite[] digits, boolean narrowOne, int spacing, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) > 0) {
            x -= numberWidth(digits, text, narrowOne) / 2;
        } else if ((anchor & Graphics.RIGHT) > 0) {
            x -= numberWidth(digits, text, narrowOne);
        }
        if ((anchor & Graphics.VCENTER) > 0) {
            y -= digits[0].height / 2;
        }
        for (int i = 0; i < text.length(); i++) {
            char ch;
            int glyph;
            if ((ch = text.charAt(i)) >= '0' && ch <= '9') {
                glyph = ch - '0';
            } else if (ch == ',') {
                glyph = 11;
            } else {
                glyph = 10;
            }
            digits[glyph].draw(g, x, y);
            int nextX;
            if (glyph == 1 && narrowOne) {
                nextX = x + digits[glyph].width / 2;
            } else {
                nextX = x + digits[glyph].width;
            }
            x = nextX + spacing;
        }
    }

    /**
     * Width of text counted as digits, used only for centred or right-anchored numbers.
     */
    private static int numberWidth(Sprite[] digits, String text, boolean narrowOne) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            int digit = text.charAt(i) - '0';
            width += digit == 1 && narrowOne ? digits[digit].width / 2 : digits[digit].width;
        }
        return width;
    }

    /**
     * Adds text to the sliding bar queue; it shows when the bar is free.
     */
    private void queueMessage(String text) {
        messageQueue.addElement(text);
    }

    /**
     * Number of thresholds met, in order: with thresholds {0, 100, 500} and 150 experience, rank
     * 2.
     */
    private int rank() {
        int rank = 0;
        for (int i = 0; i < Pending.rankThresholds.length && experience >= Pending.rankThresholds[i]; i++) {
            rank++;
        }
        return rank;
    }

    private String rankName() {
        return Pending.getString(105 + rank());
    }

    /**
     * Opens the pause panel, sliding up from below unless instant, and adds its hit areas. It
     * builds the travel menu from Pending.travelTable rows of level, row, col and label, then
     * selects tab 0.
     */
    private void openMenu(boolean instant) {
        slideTargetY = (GameCanvas.screenHeight - 205) / 2;
        if (instant) {
            slideY = slideTargetY;
        } else {
            slideY = GameCanvas.screenHeight - panelSprite.minY();
        }
        for (int i = 0; i < menuAreas.size(); i++) {
            touchAreas.addElement(menuAreas.elementAt(i));
        }
        Vector labels = new Vector();
        Vector destinations = new Vector();
        for (int i = 0; i < Pending.travelTable.length; i += 4) {
            int level = Pending.travelTable[i];
            if (!Pending.isDemoMode() || Pending.indexOf(Pending.demoLevels, level) != -1) {
                int label;
                // From episode 7 the label 154 is shown as 155.
                if ((label = Pending.travelTable[i + 3]) == 154 && episode >= 7) {
                    label = 155;
                }
                labels.addElement(Pending.getString(label));
                // values hold the table row, which selectMenuItem reads back as row << 2.
                destinations.addElement(new Integer(i / 4));
            }
        }
        travelMenu = new Menu(Pending.getString(57), Pending.toStringArray(labels), 0, false);
        travelMenu.values = Pending.toIntArray(destinations);
        updateMenuHighlight(0);
        GameCanvas.dispatch(1);
        Pending.lastKey = -1;
        if (instant) {
            menuMode = 1;
        } else {
            menuMode = 0;
        }
        mode = 2;
    }

    /**
     * Closes the panel: removes its hit areas, drops the menus and recentres the camera before
     * world mode resumes.
     */
    private void leaveMenu() {
        Pending.clearInput();
        for (int i = 0; i < menuAreas.size(); i++) {
            touchAreas.removeElement(menuAreas.elementAt(i));
        }
        currentMenu = null;
        travelMenu = null;
        centerCamera(true);
        GameCanvas.dispatchWithArgs(3, new int[]{1});
        mode = 0;
    }

    /**
     * Selects a tab and builds its content: 0 the pause menu, 1 the quest log, 2 travel or a lock
     * notice, 3 owned stats, 4 experience, rank, points to the next rank and eight item counts, 5
     * achievements in four sections.
     */
    public final void updateMenuHighlight(int tab) {
        currentMenu = null;
        menuTab = tab;
        switch (menuTab) {
            case 0:
                setMenu(Pending.pauseMenu, false, 0);
                break;
            case 1: {
                Vector lines = new Vector();
                if (questLog.size() == 0) {
                    lines.addElement(Pending.getString(60));
                } else {
                    Enumeration quests = questLog.elements();
                    while (quests.hasMoreElements()) {
                        int[] quest;
                        if ((quest = (int[]) quests.nextElement()) == null) {
                            addWrapped(lines, "");
                            continue;
                        }
                        // The two marker characters tell open and done quests apart.
                        String mark = quest[2] == 0 ? "}" : "[";
                        String line;
                        if (quest[1] == -1) {
                            line = new StringBuffer().append(mark).append(" ").append(Pending.formatString(847, new String[]{statName(14)})).toString();
                        } else if (quest[1] == -2) {
                            line = new StringBuffer().append(mark).append(" ").append(Pending.formatString(848, new String[]{statName(14)})).toString();
                        } else {
                            line = new StringBuffer().append(mark).append(" ").append(Pending.getString(quest[1])).toString();
                        }
                        addWrapped(lines, line);
                    }
                }
                showList(Pending.getString(55), Pending.toStringArray(lines));
                break;
            }
            case 2:
                if (travelLocked) {
                    showList(Pending.getString(57), new String[]{Pending.getString(64)});
                    break;
                }
                setMenu(travelMenu, false, 0);
                break;
            case 3: {
                Vector lines = new Vector();
                boolean any = false;
                for (int i = 0; i < stats.length; i++) {
                    if (stats[i] > 0) {
                        any = true;
                        addWrapped(lines, new StringBuffer().append("{ ").append(statName(i)).toString());
                    }
                }
                if (!any) {
                    addWrapped(lines, Pending.getString(58));
                }
                showList(Pending.getString(53), Pending.toStringArray(lines));
                break;
            }
            case 4: {
                Vector lines = new Vector();
                addWrapped(lines, new StringBuffer().append(Pending.getString(59)).append(": ").append(Pending.formatNumber(experience)).toString());
                addWrapped(lines, new StringBuffer().append(Pending.getString(61)).append(": ").append(rankName()).toString());
                int currentRank;
                // At the top rank no threshold remains, so string 63 replaces the number.
                int toNext = (currentRank = rank()) == Pending.rankThresholds.length ? -1 : Pending.rankThresholds[currentRank] - experience;
                addWrapped(lines, new StringBuffer().append(Pending.getString(62)).append(": ")
                        .append(toNext == -1 ? Pending.getString(63) : Pending.formatNumber(toNext)).toString());
                for (int i = 0; i < 8; i++) {
                    addWrapped(lines, new StringBuffer().append(Pending.getString(i + 122)).append(": $").append(Pending.formatNumber(itemCounts[i])).toString());
                }
                showList(Pending.getString(54), Pending.toStringArray(lines));
                break;
            }
            case 5: {
                Vector lines = new Vector();
                addWrapped(lines, Pending.getString(65));
                for (int i = 0; i < 38; i++) {
                    if (i == 14) {
                        addWrapped(lines, "");
                        addWrapped(lines, Pending.getString(38).toUpperCase());
                    } else if (i == 22) {
                        addWrapped(lines, "");
                        addWrapped(lines, Pending.getString(39).toUpperCase());
                    } else if (i == 29) {
                        addWrapped(lines, "");
                        addWrapped(lines, Pending.getString(40).toUpperCase());
                    }
                    addWrapped(lines, new StringBuffer().append(achievements[i] ? "[" : "}").append(" ").append(achievementName(i)).toString());
                }
                showList(Pending.getString(56), Pending.toStringArray(lines));
                break;
            }
            default:
                break;
        }
        if (menuMode == 1) {
            showTabHint();
        }
    }

    public final void showText(String title, String text) {
        Vector lines = new Vector();
        addWrapped(lines, text);
        showList(title, Pending.toStringArray(lines));
    }

    private void showList(String title, String[] lines) {
        setMenu(Pending.createMenu(title, lines), true, 0);
    }

    /**
     * keepParent links the new menu back to the current one for closeMenu; a selection of -1 keeps
     * the menu's own selection.
     */
    private void setMenu(Menu menu, boolean keepParent, int selection) {
        if (keepParent) {
            menu.parent = this.currentMenu;
        }
        this.currentMenu = menu;
        if (selection != -1) {
            this.currentMenu.select(selection);
        }
    }

    /**
     * Wraps text to the panel width minus the scroll bar and appends each line.
     */
    private static void addWrapped(Vector lines, String text) {
        String[] wrapped = Pending.wrapText(text, 210 - menuBorder[0].width, 2);
        for (int i = 0; i < wrapped.length; i++) {
            lines.addElement(wrapped[i]);
        }
    }

    /**
     * Shows the hint for the current tab, using the same pairs as the help key in update.
     */
    private void showTabHint() {
        switch (menuTab) {
            case 0:
                showHint(5);
                break;
            case 1:
                showHint(1);
                return;
            case 2:
                showHint(4);
                return;
            case 3:
                showHint(0);
                return;
            case 4:
                showHint(2);
                return;
            case 5:
                showHint(3);
                return;
            default:
                break;
        }
    }

    /**
     * Handles the action key on the current menu by comparing the selected text with known
     * strings. Confirm dialogs accept string 13 and close on anything else. Save, title, restart
     * and challenge are refused while the clerk waits. Title and restart set a pending episode (-1
     * or 1) with a 50-tick transition, travel warps the player, and a challenge autosaves and sets
     * the challenge index.
     */
    public final void selectMenuItem() {
        if (currentMenu == null) {
            return;
        }
        String item = currentMenu.items[currentMenu.selected];
        if (Pending.isDemoMode() && item == Pending.purchaseLabel()) {
            Pending.openPurchase();
        }
        if (Pending.profileOffer != 0) {
            if (currentMenu == Pending.profileMenu) {
                if (item.equals(Pending.getString(13))) {
                    Pending.loadProfile(Pending.savedProfile);
                } else {
                    closeMenu();
                }
            } else if (item.equals(Pending.getString(903))) {
                showText(Pending.getString(903), Pending.getString(904));
            } else if (Pending.getString(903).equals(currentMenu.title) && Pending.profileOffer == 2 && Pending.savedProfile != null) {
                setMenu(Pending.profileMenu, true, 1);
            }
        }
        if (currentMenu == Pending.pauseMenu) {
            if (Pending.getString(9).equals(item)) {
                setMenu(Pending.exitMenu, true, 1);
                return;
            }
            if (Pending.getString(8).equals(item)) {
                showText(Pending.getString(8), Pending.formatString(23, new String[]{Pending.getString(1), Pending.getAppProperty("MIDlet-Version")}));
                return;
            }
            if (Pending.getString(7).equals(item)) {
                setMenu(Pending.helpMenu, true, 0);
                return;
            }
            if (Pending.getString(6).equals(item)) {
                Pending.refreshOptions();
                setMenu(Pending.optionsMenu, true, 0);
                return;
            }
            if (Pending.getString(4).equals(item)) {
                if (clerkWaiting) {
                    showMessage(Pending.getString(20));
                    return;
                }
                setMenu(Pending.saveMenu, true, 1);
                return;
            }
            if (Pending.getString(5).equals(item)) {
                if (clerkWaiting) {
                    showMessage(Pending.getString(20));
                    return;
                }
                setMenu(Pending.titleMenu, true, 1);
                return;
            }
            if (Pending.getString(3).equals(item)) {
                if (clerkWaiting) {
                    showMessage(Pending.getString(20));
                    return;
                }
                setMenu(Pending.restartMenu, true, 1);
                return;
            }
            if (Pending.getString(10).equals(item)) {
                if (clerkWaiting) {
                    showMessage(Pending.getString(20));
                    return;
                }
                setMenu(Pending.challengeMenu, true, 0);
                return;
            }
        } else if (currentMenu == Pending.optionsMenu) {
            if (Pending.getString(41).equals(item)) {
                currentMenu.setSelectedText(Pending.getString(42));
                Pending.soundEnabled = false;
                GameCanvas.dispatch(1);
                return;
            }
            if (Pending.getString(42).equals(item)) {
                currentMenu.setSelectedText(Pending.getString(41));
                Pending.soundEnabled = true;
                GameCanvas.dispatchWithArgs(3, new int[]{3});
                return;
            }
            if (Pending.getString(43).equals(item)) {
                currentMenu.setSelectedText(Pending.getString(44));
                Pending.vibrationEnabled = false;
                return;
            }
            if (Pending.getString(44).equals(item)) {
                currentMenu.setSelectedText(Pending.getString(43));
                Pending.vibrationEnabled = true;
                GameCanvas.vibrate(200);
                return;
            }
        } else {
            if (currentMenu == Pending.exitMenu) {
                if (Pending.getString(13).equals(item)) {
                    if (Pending.isDemoMode()) {
                        Pending.showDemoEnd(4);
                        return;
                    }
                    Pending.exitApp();
                    return;
                }
                closeMenu();
                return;
            }
            if (currentMenu == Pending.saveMenu) {
                if (Pending.getString(13).equals(item)) {
                    save(0);
                }
                closeMenu();
                return;
            }
            if (currentMenu == Pending.titleMenu) {
                if (Pending.getString(13).equals(item)) {
                    Pending.pendingEpisode = -1;
                    Pending.transitionDelay = 50;
                    return;
                }
                closeMenu();
                return;
            }
            if (currentMenu == Pending.restartMenu) {
                if (Pending.getString(13).equals(item)) {
                    Pending.pendingEpisode = 1;
                    Pending.transitionDelay = 50;
                    return;
                }
                closeMenu();
                return;
            }
            if (currentMenu == Pending.helpMenu) {
                String title = null;
                Vector lines = new Vector();
                if (Pending.getString(24).equals(item)) {
                    title = item;
                    addWrapped(lines, Pending.getString(25));
                } else if (Pending.getString(26).equals(item)) {
                    title = item;
                    addWrapped(lines, Pending.formatString(27, new String[]{
                        Pending.formatString(36, new String[]{Pending.getString(31), Pending.getString(37)}),
                        Pending.formatString(36, new String[]{Pending.getString(32),
                            new StringBuffer().append(GameCanvas.leftSoftLabel()).append("/").append(GameCanvas.rightSoftLabel()).toString()}),
                        Pending.formatString(36, new String[]{Pending.getString(33), GameCanvas.fireLabel()}),
                        Pending.formatString(36, new String[]{Pending.getString(34), "0"}),
                        Pending.formatString(36, new String[]{Pending.getString(35), "*"})}));
                } else if (Pending.getString(28).equals(item)) {
                    title = item;
                    addWrapped(lines, Pending.formatString(29, new String[]{"*", "0"}));
                } else if (Pending.getString(30).equals(item)) {
                    setMenu(Pending.controlsMenu, true, 0);
                }
                if (title != null) {
                    showList(title, Pending.toStringArray(lines));
                }
                return;
            }
            if (currentMenu == Pending.controlsMenu) {
                Vector lines = new Vector();
                if (currentMenu.selected == 0) {
                    addWrapped(lines, Pending.getString(333));
                    addWrapped(lines, "\n");
                    addWrapped(lines, Pending.getString(334));
                    addWrapped(lines, "\n");
                    addWrapped(lines, Pending.formatString(335, new String[]{Pending.getString(48), Pending.getString(47), Pending.getString(46), Pending.getString(45),
                        new StringBuffer().append(GameCanvas.leftSoftLabel()).append("/").append(GameCanvas.rightSoftLabel()).toString()}));
                    addWrapped(lines, "\n");
                    addWrapped(lines, Pending.getString(345));
                    addWrapped(lines, "\n");
                    addWrapped(lines, Pending.getString(346));
                    addWrapped(lines, "\n");
                    addWrapped(lines, Pending.formatString(347, new String[]{new StringBuffer().append(GameCanvas.leftSoftLabel()).append("/").append(GameCanvas.rightSoftLabel()).toString()}));
                } else if (currentMenu.selected == 1) {
                    addWrapped(lines, Pending.getString(324));
                    addWrapped(lines, "\n");
                    addWrapped(lines, Pending.getString(325));
                    addWrapped(lines, "\n");
                    addWrapped(lines, Pending.getString(326));
                    addWrapped(lines, "\n");
                    addWrapped(lines, Pending.formatString(327, new String[]{GameCanvas.leftSoftLabel(), "#", GameCanvas.rightSoftLabel()}));
                    addWrapped(lines, "\n");
                    addWrapped(lines, Pending.formatString(328, new String[]{Pending.getString(47)}));
                    addWrapped(lines, "\n");
                    addWrapped(lines, Pending.getString(339));
                    addWrapped(lines, "\n");
                    addWrapped(lines, Pending.getString(340));
                    addWrapped(lines, "\n");
                    addWrapped(lines, Pending.formatString(341, new String[]{GameCanvas.leftSoftLabel()}));
                } else {
                    addWrapped(lines, Pending.getString(329));
                    addWrapped(lines, "\n");
                    addWrapped(lines, Pending.getString(330));
                    addWrapped(lines, "\n");
                    addWrapped(lines, Pending.getString(331));
                    addWrapped(lines, "\n");
                    addWrapped(lines, Pending.formatString(332, new String[]{GameCanvas.leftSoftLabel(), "#", GameCanvas.rightSoftLabel()}));
                    addWrapped(lines, "\n");
                    addWrapped(lines, Pending.getString(342));
                    addWrapped(lines, "\n");
                    addWrapped(lines, Pending.getString(343));
                    addWrapped(lines, "\n");
                    addWrapped(lines, Pending.formatString(344, new String[]{GameCanvas.leftSoftLabel()}));
                }
                showList(item, Pending.toStringArray(lines));
                return;
            }
            if (currentMenu == travelMenu) {
                // values map the selected row back to its travel table entry of four bytes.
                int destination = currentMenu.values[currentMenu.selected];
                int level = Pending.travelTable[destination << 2];
                int row = Pending.travelTable[(destination << 2) + 1];
                int col = Pending.travelTable[(destination << 2) + 2];
                Pending.beginLoading();
                moveActorToLevelTo(-1, -1, -1, -1, level, row, col, 4, true);
                leaveMenu();
                Pending.setInputMode(false);
                return;
            }
            if (currentMenu == Pending.challengeMenu) {
                if (Pending.isDemoMode()) {
                    showMessage(Pending.getString(896));
                    return;
                }
                Pending.beginLoading();
                save(1);
                Pending.pendingEpisode = -1;
                Pending.pendingChallenge = currentMenu.selected;
                Pending.transitionDelay = 50;
                Pending.endLoading();
            }
        }
    }

    /**
     * Returns to the parent menu, saving options to record 0 when leaving the options menu. A menu
     * without a parent stays open.
     */
    private void closeMenu() {
        if (currentMenu == Pending.optionsMenu) {
            Pending.saveRecord(0);
        }
        if (currentMenu.parent != null) {
            setMenu(currentMenu.parent, false, -1);
        }
    }

    /**
     * Draws the 218x205 panel at slideY: shaded backdrop, clock and status icons, six tab icons (i
     * for the selected tab, i + 6 otherwise), title, the visible rows from scroll, and a scroll
     * bar when the items exceed Menu.visibleItems. The layout must match buildHudWidgets.
     */
    private void drawMenu(Graphics g) {
        int left = (GameCanvas.screenWidth - 218) / 2;
        int lineHeight = Pending.fontMetrics[2];
        g.setColor(0x2b2b2b);
        int shadeTop = slideY - 82;
        g.fillRect(0, shadeTop, GameCanvas.screenWidth, GameCanvas.screenHeight - shadeTop);
        g.setColor(0x5f8f74);
        g.fillRect(left, slideY, 218, 205);
        g.setColor(0x3b3b3b);
        g.fillRect(left, slideY, 218, lineHeight);
        Pending.drawText(3, g,
                new StringBuffer().append(Pending.padLeft(new StringBuffer().append(calendar.get(Calendar.HOUR_OF_DAY)).toString(), 2))
                        .append(":").append(Pending.padLeft(new StringBuffer().append(calendar.get(Calendar.MINUTE)).toString(), 2))
                        .toString(), left + 7, slideY + lineHeight / 2 - 1, 6);
        int iconX = left + 218 - Pending.statusWidth() - 3 * clockIcons[0].width;
        int iconY = slideY + lineHeight / 2;
        for (int i = 0; i < clockIcons.length; i++) {
            clockIcons[i].draw(g, iconX, iconY, Graphics.LEFT | Graphics.VCENTER);
            // Only one of the two sound icons is shown
            if (Pending.soundEnabled && i == 1 || !Pending.soundEnabled && i == 0) {
                // With sound on, icons 0, 1 and 3 are drawn; with sound off, 0, 2 and 3.
                i++;
            }
            iconX += clockIcons[0].width;
        }
        int tabX = left + 4 + menuBorder[0].width;
        int tabY = slideY + lineHeight;
        menuBorder[2].draw(g, left + 2, tabY + categoryIcons[0].height / 2, Graphics.LEFT | Graphics.VCENTER);
        for (int i = 0; i < 6; i++) {
            categoryIcons[i == menuTab ? i : i + 6].draw(g, tabX, tabY);
            tabX += categoryIcons[0].width;
        }
        menuBorder[3].draw(g, tabX + 2, tabY + categoryIcons[0].height / 2, Graphics.LEFT | Graphics.VCENTER);
        int textX = left + 3;
        int titleY = tabY + categoryIcons[0].height;
        g.drawLine(left, titleY, left + 218, titleY);
        g.drawLine(left, titleY + lineHeight, left + 218, titleY + lineHeight);
        Pending.drawText(2, g, currentMenu.title, textX, titleY, Graphics.LEFT | Graphics.TOP);
        int lineY = titleY + lineHeight;
        int index = currentMenu.scroll;
        int shown = 0;
        for (; index < currentMenu.items.length && shown < Menu.visibleItems; index++, shown++) {
            String line = currentMenu.items[index];
            if (currentMenu.kind != 2 && index == currentMenu.selected) {
                if (Pending.profileOffer != 0 && line.equals(Pending.getString(903))) {
                    g.setColor(0x1e1e1e);
                } else {
                    g.setColor(0x3b3b3b);
                }
                if (currentMenu.items.length > Menu.visibleItems) {
                    g.fillRect(left, lineY + 1, 216 - menuBorder[0].width, lineHeight);
                } else {
                    g.fillRect(left, lineY + 1, 218, lineHeight);
                }
                Pending.drawText(3, g, currentMenu.items[index], textX, lineY, Graphics.LEFT | Graphics.TOP);
            } else if (Pending.profileOffer != 0 && line.equals(Pending.getString(903))) {
                Pending.drawText(4, g, line, textX, lineY, Graphics.LEFT | Graphics.TOP);
            } else {
                Pending.drawText(2, g, line, textX, lineY, Graphics.LEFT | Graphics.TOP);
            }
            lineY += lineHeight;
        }
        if (currentMenu.items.length > Menu.visibleItems) {
            // Scroll bar
            int upY = slideY + categoryIcons[0].height + (lineHeight << 1) + 2;
            menuBorder[0].draw(g, left + 218 - 1, upY, Graphics.RIGHT | Graphics.TOP);
            menuBorder[1].draw(g, left + 218 - 1, slideY + 205 - 2, Graphics.RIGHT | Graphics.BOTTOM);
            g.setColor(0x3b3b3b);
            int trackTop = upY + (menuBorder[0].height + 2);
            int trackBottom = slideY + 205 - 2 - menuBorder[1].height - 2;
            int barX = left + 218 - 1 - menuBorder[0].width;
            int trackHeight = trackBottom - trackTop;
            // The bar shares the track among scroll positions: 20 items with 9 visible give 12
            // positions, so a 120-pixel track gives a 10-pixel bar. The last position pins it to
            // the bottom.
            int barHeight = (trackBottom - trackTop) / (currentMenu.items.length - Menu.visibleItems + 1);
            int percent = 100 * currentMenu.scroll / (currentMenu.items.length - Menu.visibleItems);
            int barY;
            if (currentMenu.scroll == currentMenu.items.length - Menu.visibleItems) {
                barY = trackBottom - barHeight;
            } else {
                barY = trackTop + percent * trackHeight / 100;
            }
            g.fillRect(barX, barY, menuBorder[0].width, barHeight);
        }
        panelSprite.draw(g, GameCanvas.screenWidth / 2, slideY);
        if (menuMode == 1) {
            closeIcon.draw(g, GameCanvas.screenWidth - 3, 3, Graphics.RIGHT | Graphics.TOP);
        }
    }

    /**
     * Builds four half-screen images of 2x2 blocks, each block left black or filled dark or light
     * grey at random.
     */
    private void createNoise() {
        int width = GameCanvas.screenWidth / 2;
        int height = GameCanvas.screenHeight / 2;
        noiseFrames = new Image[4];
        for (int i = 0; i < noiseFrames.length; i++) {
            Image image = Image.createImage(width, height);
            Graphics g = image.getGraphics();
            Pending.clear(g, 0);
            for (int y = 0; y < image.getHeight(); y += 2) {
                for (int x = 0; x < image.getWidth(); x += 2) {
                    int shade;
                    if ((shade = Pending.randomInt(3)) == 0) {
                        g.setColor(0x9a9999);
                        g.fillRect(x, y, 2, 2);
                    } else if (shade == 1) {
                        g.setColor(0xdddddd);
                        g.fillRect(x, y, 2, 2);
                    }
                }
            }
            noiseFrames[i] = image;
        }
    }

    /**
     * Creates the touch areas: the action button and the menu panel's areas (scroll arrows, tab
     * ends, six indexed tabs, one per visible row), at the positions drawMenu uses for a centred
     * panel.
     */
    private void buildHudWidgets() {
        touchAreas = new Vector();
        hudButton = new HitArea(GameCanvas.screenWidth - 30, 0, 30, topBanner.height + bottomBanner.height, 16);
        menuAreas = new Vector();
        int top = (GameCanvas.screenHeight - 205) / 2;
        int lineHeight = Pending.fontMetrics[2];
        int left = (GameCanvas.screenWidth - 218) / 2;
        int upY = top + categoryIcons[0].height + (lineHeight << 1) + 2;
        int downY = top + 205 - 2;
        int arrowX = left + 218 - 1 - menuBorder[0].width;
        menuAreas.addElement(new HitArea(arrowX, upY, menuBorder[0].width, menuBorder[0].height, 1));
        menuAreas.addElement(new HitArea(arrowX, downY - menuBorder[0].height, menuBorder[0].width, menuBorder[0].height, 2));
        int tabX = left + 4 + menuBorder[0].width;
        int tabY = top + lineHeight;
        menuAreas.addElement(new HitArea(left + 2, tabY, menuBorder[2].width, menuBorder[2].height, 4));
        for (int i = 0; i < 6; i++) {
            menuAreas.addElement(new HitArea(tabX, tabY, categoryIcons[0].width, categoryIcons[0].height, 1, i));
            tabX += categoryIcons[0].width;
        }
        menuAreas.addElement(new HitArea(tabX + 2, tabY, menuBorder[3].width, menuBorder[3].height, 8));
        int rowX = left;
        int rowY = top + categoryIcons[0].height + (lineHeight << 1);
        for (int i = 0; i < Menu.visibleItems; i++) {
            menuAreas.addElement(new HitArea(rowX, rowY, 216 - menuBorder[0].width, lineHeight, 0, i));
            rowY += lineHeight;
        }
    }

    /**
     * Handles touch. Hit areas come first, then battle input. In the idle world, a tap on a
     * talkable nearby actor or on the target tile acts like key 16, and any other tap sets a walk
     * target; releasing clears it.
     */
    public final void onPointer(int x, int y, boolean pressed) {
        if (!Pending.dispatchTouch(touchAreas, x, y)) {
            if (mode == 1) {
                battleScreen.onPointer(x, y, pressed);
                return;
            }
            if (mode == 0 && pressed && !isBusy() && speechBubble == null) {
                boolean handled = false;
                // Screen to tile: subtract the banner offset and add the camera.
                int row = (y + cameraPos[1] - viewYOffset) / tileSize;
                int col = (x + cameraPos[0]) / tileSize;
                for (int i = 0; i < visibleActors.length; i++) {
                    Dialog actor = visibleActors[i];
                    int actorRow = actor.tileRow(0);
                    int actorCol = visibleActors[i].tileCol();
                    // A tap on the actor's tile or the tile above it counts.
                    if ((actorRow == row || actorRow == row + 1) && actorCol == col && nearbyActors.contains(visibleActors[i]) && visibleActors[i].kind == 1
                            && visibleActors[i].talkScript[0] != null) {
                        Pending.pressKey(16);
                        handled = true;
                        break;
                    }
                }
                if (!handled && targetTile != null && (row == targetTile[0] || row + 1 == targetTile[0]) && col == targetTile[1]) {
                    Pending.pressKey(16);
                    handled = true;
                }
                if (handled) {
                    this.moveTargetX = -1;
                    this.moveTargetY = -1;
                    return;
                }
                this.moveTargetX = x;
                this.moveTargetY = y;
                return;
            }
            if (!pressed) {
                this.moveTargetX = -1;
                this.moveTargetY = -1;
            }
        }
    }
}
