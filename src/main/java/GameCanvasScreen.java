/*
 * Runs the game on one MIDP Canvas. The constructor starts a thread whose run loop snapshots the
 * key bits and repaints synchronously, and paint then dispatches on screenState to one update
 * method and one draw method. Nearly all state is static and shared by these steps: level grids,
 * balls, Tower objects, capsules, menus, HUD redraw bits and the sound player. Pack data must be
 * loaded with loadResource, read by index with readResource, and released with resetResourceState,
 * in that order. Progress lives in a single record that writeSaveRecord writes and loadSaveRecord
 * reads back.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The instance methods are the Canvas callbacks, run, and a few screen updaters. Everything else
 * is static so the helpers can reach the shared fields directly.
 */
public final class GameCanvasScreen extends Canvas implements Runnable {
    /**
     * Filled from the MIDlet-Version property in runIntro. drawCardText puts it in place of xxx in
     * the mode 1 page text.
     */
    public static String appVersion;
    /**
     * Milliseconds since the previous gameplay frame while the level clock runs. updateGameplay
     * subtracts it from timeRemaining.
     */
    public static int pendingScore;
    /**
     * speedBase, speedCurrent, limitFlag and resetTimestamp hold the speed ramp state used by
     * computeSpeed. checkCompletion resets them after the last ball is lost.
     */
    public static int speedBase;
    public static int speedCurrent;
    public static boolean limitFlag;
    public static long resetTimestamp;
    /**
     * Paddle width in pixels for each Paddle.level. It is used to clamp attached balls and to
     * place shots at the paddle ends.
     */
    public static int[] paddleWidths;
    public static long totalScore;
    public static Random random;
    /**
     * Counts gameplay frames. When it passes 128, every free ball's xVel grows by 64 and the count
     * restarts.
     */
    public static int frameCounter;
    public static int currentLevel;
    public static Paddle player;
    public static Hud[] sprites;
    /**
     * Balls in play. Only the first projectileCount slots are used, and removal moves the last
     * used slot into the gap.
     */
    public static Mover[] projectiles;
    public static int projectileCount;
    /**
     * Clamped to 99 at the start of every paint.
     */
    public static byte lives;
    /**
     * Kept between 0 and 9999999999999 by addMoney and spendMoney. It is saved as eight
     * little-endian bytes.
     */
    public static long money;
    /**
     * Screen that updateTitle switches to when the splash text is confirmed.
     */
    public static int nextScreenState;
    public static boolean timerActive;
    public static boolean timerVisible;
    /**
     * Level clock in milliseconds. Each level starts with 180000, shown as 3:00.
     */
    public static long timeRemaining;
    public static long startTimestamp;
    /**
     * Strength of the barrier at y 113 px in updateProjectiles. Each bounce uses one level while
     * it is below 4, and level 4 instead runs down after 100 frames.
     */
    public static byte comboLevel;
    public static byte comboStep;
    public static byte comboTicks;
    public static int comboOffset;
    /**
     * One row per comboLevel from 1 to 4. drawGameplay reads only column 0 of the chosen row.
     */
    public static int[][] bannerColors;
    /**
     * Entries 0 to 8 are copied into soundLengths as a priority per sound. soundDurations gives
     * the play time in ms after which soundActive treats that sound as finished.
     */
    public static final byte[] soundIds;
    public static final int[] soundDurations;
    /**
     * Key masks built from keyToAction bits. keysDown is written by the key callbacks, keysHeld
     * and keysPressed are the per-frame snapshot, and keysReleased holds releases deferred until a
     * frame has seen the press.
     */
    public static int keysHeld;
    public static int keysPressed;
    public static int keysDown;
    public static int keysReleased;
    /**
     * Path, offset table and entry count of the pack opened by the last loadResource. resourceData
     * caches every entry only when the pack was loaded with keepData.
     */
    public static String resourcePath;
    public static int[] resourceOffsets;
    public static int resourceCount;
    public static byte[][] resourceData;
    /**
     * A 106 by 103 image of the play area, blitted at (0, 12) under the 12 px top bar.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static short[] pixelMap;
    /**
     * Bits for pending redraws. The value 1 means nothing is pending, and the drawing code writes
     * 1 back once it has drawn.
     */
    public static int redrawFlags;
    public static int[] menuColors;
    public static int colorIndex;
    public static int lastSecond;
    /**
     * One entry per world. A value above 0 makes that world selectable on the board and is saved
     * as one byte.
     */
    public static short[] unlockedLevels;
    public static byte[] saveData;
    public static boolean soundEnabled;
    /**
     * playSoundAt only records soundIndex and soundLoops and sets soundPending. run starts the
     * player after paint has returned.
     */
    public static boolean soundPending;
    public static int soundIndex;
    public static int soundLoops;
    public static ByteArrayInputStream[] soundStreams;
    public static Player currentPlayer;
    public static long soundStartTime;
    public static byte[] soundLengths;
    public static String[] mimeTypes;
    /**
     * Shared scratch for ball collision. collideTiles and checkOverlap write hitFlags,
     * evaluateHits copies any probe that touched something into the saved* fields, and collideBall
     * reads those after its contact search.
     */
    public static int hitFlags;
    public static int combinedHits;
    public static int savedHits;
    public static int tileHits;
    public static int[] tileSprites;
    public static int[] savedTileSprites;
    public static int edgeHits;
    public static int savedEdgeHits;
    public static int cardHits;
    public static int savedCardHits;
    public static boolean[] cardHitNow;
    public static boolean[] cardHitSaved;
    public static boolean[] cardBounced;
    public static int[] sideTiles;
    public static int[] touchedTiles;
    public static int[] hitTiles;
    public static int[] hitX;
    public static int[] hitY;
    /**
     * Each list names sample points of one corner quadrant of the ball, in a 3 by 3 grid numbered
     * row by row from the top-left. A is top-left, B top-right, C bottom-left and D bottom-right;
     * each list ends with the centre, point 4.
     */
    public static byte[] directionsA;
    public static byte[] directionsB;
    public static byte[] directionsC;
    public static byte[] directionsD;
    /**
     * Sample offsets inside the ball on each axis: 1 px in (256), the centre and the far edge.
     * Entries 1 and 2 are refreshed for each ball by collideTiles.
     */
    public static int[] hitOffsets;
    public static long nowMillis;
    public static long elapsedMillis;
    /**
     * Milliseconds since the previous loop pass. run replaces values above 83 or below 0 with 83.
     */
    public static long frameDelta;
    public static long lastFrameMillis;
    public static long actionStartMillis;
    public static boolean quitRequested;
    public static boolean paused;
    public static boolean hidden;
    /**
     * Level grids indexed [x][y], with cells 4 px square. levelTileA holds cell ids plus 1,
     * tileMapB a second layer swapped in later, tileMapC tile frame numbers plus 1, and tileMapD
     * the enemies slot covering each cell or -1.
     */
    public static short[][] levelTileA;
    public static short[][] tileMapB;
    public static short[][] tileMapC;
    public static short[][] tileMapD;
    /**
     * For each cell id, the low nibble is a type and the high nibble a group. findTileType matches
     * the pair to a towerTable row.
     */
    public static byte[] tileData;
    public static Tower[] enemies;
    public static int enemyCount;
    public static boolean firstFrame;
    /**
     * Tower counts from countTowers. liveEnemies counts every tower and activeEnemies the grounded
     * ones. peakEnemies is the count when play began, which computeSpeed compares against.
     */
    public static int peakEnemies;
    public static int activeEnemies;
    public static int liveEnemies;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapLayers;
    /**
     * Groups of four ints: layer, cell x, cell y and capsule value. They hold capsules for towers
     * of a later layer until updateEnemyTransition attaches them.
     */
    public static int[] spawnTable;
    public static Hud spriteSheet;
    /**
     * Progress of the staged layer swap. pendingTiles is the phase and tileTransitionIndex is the
     * column or row reached in that phase.
     */
    private static int pendingTiles;
    private static boolean tileTransition;
    private static int tileTransitionIndex;
    /**
     * Set by damageEnemy so that drawBackground recounts towers on the next frame.
     */
    public static boolean dirty;
    public static long lastFireMillis;
    public static boolean fireToggle;
    public static Actor[] shots;
    public static int shotCount;
    public static Actor[] capsules;
    public static int capsuleCount;
    /**
     * Grounded towers left, recounted every gameplay frame by checkEnemyCount. It is -1 before the
     * first count, which makes spawnCapsule refuse.
     */
    public static int breakableCount;
    /**
     * Floating messages: at most 5 are shown and 5 more wait in messageQueue. messageCounter
     * counts calls since the last one appeared.
     */
    public static Actor[] messages;
    public static int messageCount;
    public static String[] messageQueue;
    public static int queueCount;
    public static int messageCounter;
    public static int messageLimit;
    public static boolean scrollUp;
    public static boolean scrollDown;
    /**
     * Card round grid of 2 rows by 4 columns. Card (r, c) uses slot r * 4 + c in cardHitNow,
     * cardHitSaved and cardBounced.
     */
    public static Actor[][] cardGrid;
    public static Actor cardCursor;
    public static long nextSpawnMillis;
    public static int[] cardRows;
    public static int cardState;
    /**
     * Two text table slots. getText reads only slot 0.
     */
    public static byte[][] textData;
    public static short[][] textIndex;
    /**
     * Frames since the last screen or menu change. Many staged steps fire on exact values of it.
     */
    public static int frameTicks;
    /**
     * Selects the update and draw pair in renderScreen. Change it through setScreenState so that
     * the per-screen setup runs.
     */
    public static int screenState;
    public static boolean gameWon;
    public static boolean maxLevelReached;
    public static long introStartMillis;
    public static byte levelSelect;
    /**
     * 3 marks a lost game and -1 means none; it is read when the death sequence reaches frame 9.
     */
    public static int endState;
    /**
     * Frames since the player entered the death sequence, marked by player flag 32.
     */
    public static byte winTicks;
    public static int[] menuIndices;
    public static int selectedLevel;
    public boolean textReady = false;
    /**
     * Step counter for the staged loaders on screens 1 and 13. -1 means the loader has not
     * started.
     */
    public static int textTimer;
    /**
     * Set to 1 by menu action 21 so that the reload on screen 1 goes straight to level loading
     * instead of the board.
     */
    public static int returnFlag;
    /**
     * Tables parsed from entry 1 of /l by loadLevelData. towerTable rows are found by findTileType
     * and give tower sizes (columns 5 and 6) and overlay data (columns 7, 9 and 10).
     */
    public static int[][] towerTable;
    public static int[][] cellTable;
    public static int[][] groundTable;
    public static int[][] wallTable;
    public static int[][] pathTable;
    public static int[][] decorTable;
    /**
     * Each menu has a title text id at index 0, item ids from 1 to length - 3, then the left and
     * right soft key ids. The bits above 0xFFFF are flags; for example 0x10000 marks an item that
     * cannot be chosen.
     */
    public static int[] soundPromptMenu;
    public static int[] mainMenu;
    public static int[] optionsMenu;
    public static int[] resetMenu;
    public static int[] gameOverMenu;
    public static int[] quitMenu;
    public static int[] pauseMenu;
    public static int[] exitMenu;
    public static int[] currentMenu;
    public static int menuFocus;
    /**
     * Stack of up to 5 saved screen, menu and focus triples, used by pushMenu and popMenu.
     * menuDepth -1 means it is empty.
     */
    public static int[] menuStateStack;
    public static int[][] menuMenuStack;
    public static int[] menuFocusStack;
    public static int menuDepth;
    public static boolean hasMenu;
    /**
     * Text ids of the two soft key labels. The value 4 means no label and no action.
     */
    public static int softKeyLeft;
    public static int softKeyRight;
    public static boolean menuPopupShown;
    public static boolean repeatMenu;
    /**
     * Pager state for screen 6. menuScroll is the page shown, menuCount the number of pages, and
     * menuMode picks the text set.
     */
    public static int menuScroll;
    public static int menuCount;
    public static int menuMode;
    public static boolean menuDrawn;
    /**
     * Layout state for the scrolling status text drawn on screen 15.
     */
    public static int textWidth;
    public static int textOffset;
    public static String statusText;
    public static int textLine;
    public static int textExtra;

    static {
        appVersion = "x.x.x";
        pendingScore = 0;
        speedBase = 0;
        speedCurrent = 0;
        limitFlag = true;
        resetTimestamp = 0L;
        paddleWidths = new int[]{16, 19, 23, 28, 34, 38};
        random = new Random();
        money = 0L;
        nextScreenState = 16;
        timerActive = false;
        timerVisible = true;
        timeRemaining = 180000L;
        comboStep = 1;
        comboOffset = 0;
        bannerColors = new int[][]{{3182832, 53488, 15790320, 53488, 3182832},
            {9870080, 13686786, 16776960, 13686786, 9870080}, {6767616, 11367168, 16755203, 11367168, 6767616},
            {7602176, 12387075, 16711680, 12387075, 7602176}};
        soundIds = new byte[]{1, 2, 2, 4, 4, 4, 3, 4, 4, 4, 4, 4};
        soundDurations = new int[]{14270, 4170, 6280, 143, 160, 73, 70, 16, 30, 14, 24, 20};
        keysHeld = 0;
        keysPressed = 0;
        keysDown = 0;
        keysReleased = 0;
        redrawFlags = 1;
        menuColors = new int[]{4926886, 4926886, 4926886, 4926886};
        unlockedLevels = new short[]{1, 0, 0, 0, 0, 0};
        soundEnabled = true;
        soundPending = false;
        soundIndex = -1;
        soundStartTime = 0L;
        mimeTypes = new String[]{"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
        tileSprites = new int[]{0, 0, 0, 0};
        savedTileSprites = new int[]{0, 0, 0, 0};
        cardHitNow = null;
        cardHitSaved = null;
        cardBounced = null;
        sideTiles = new int[]{0, 0, 0, 0};
        touchedTiles = new int[]{0, 0, 0, 0};
        hitTiles = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        hitX = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        hitY = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        directionsA = new byte[]{0, 1, 3, 4};
        directionsB = new byte[]{2, 1, 5, 4};
        directionsC = new byte[]{6, 7, 3, 4};
        directionsD = new byte[]{8, 5, 7, 4};
        hitOffsets = new int[]{256, 0, 0};
        nowMillis = 0L;
        elapsedMillis = 0L;
        frameDelta = 0L;
        lastFrameMillis = 0L;
        actionStartMillis = 0L;
        quitRequested = false;
        paused = false;
        hidden = false;
        firstFrame = true;
        peakEnemies = 0;
        spriteSheet = null;
        tileTransition = false;
        lastFireMillis = 0L;
        fireToggle = false;
        shotCount = 0;
        capsuleCount = 0;
        breakableCount = -1;
        messageCount = 0;
        cardGrid = null;
        cardCursor = null;
        cardRows = new int[]{3, 3, 2, 2, 1};
        textData = new byte[2][];
        textIndex = new short[2][];
        maxLevelReached = false;
        menuIndices = new int[]{0, 1, 2, 3, 4};
        selectedLevel = 0;
        textTimer = -1;
        soundPromptMenu = new int[]{23, 17, 18, 4, 43};
        // 131093 is item 21 with bit 0x20000 set. setMenu clears that bit when the main menu
        // opens.
        mainMenu = new int[]{4, 19, 131093, 22, 26, 27, 28, 4, 43};
        optionsMenu = new int[]{4, 34, 52, 42, 43};
        resetMenu = new int[]{14, 15, 16, 4, 43};
        gameOverMenu = new int[]{85, 86, 87, 4, 43};
        quitMenu = new int[]{5, 6, 7, 42, 43};
        pauseMenu = new int[]{4, 32, 34, 35, 28, 42, 43};
        exitMenu = new int[]{8, 9, 10, 42, 43};
        // Menus can nest at most 5 deep before the stack arrays overflow.
        menuStateStack = new int[5];
        menuMenuStack = new int[5][];
        menuFocusStack = new int[5];
        menuDepth = -1;
        menuDrawn = false;
        statusText = null;
    }

    /**
     * Runs on the UI thread. It is synchronized with the loop's snapshot methods so that no bit is
     * lost between their read and write.
     */
    public final synchronized void keyPressed(int keyCode) {
        keysDown |= keyToAction(keyCode);
    }

    /**
     * Sets the same bit again, so a key held across a clearKeyState in renderScreen becomes
     * visible again.
     */
    public final synchronized void keyRepeated(int keyCode) {
        keysDown |= keyToAction(keyCode);
    }

    /**
     * If a frame has already seen the key (it is in keysHeld), the bit is dropped now. Otherwise
     * the release waits in keysReleased, so a press and release between two frames still counts as
     * pressed for one frame.
     */
    public final synchronized void keyReleased(int keyCode) {
        if ((keysHeld & keyToAction(keyCode)) != 0) {
            keysDown &= ~keyToAction(keyCode);
        } else {
            keysReleased |= keyToAction(keyCode);
        }

    }

    /**
     * keysPressed gets only the bits that are new since the last frame. Example: a key held for
     * three frames is in keysPressed on the first of them only.
     */
    private synchronized void updateKeyState() {
        keysPressed = ~keysHeld & keysDown;
        keysHeld = keysDown;
    }

    /**
     * Runs after paint, removing the deferred releases that keyReleased could not apply before the
     * frame saw the press.
     */
    private synchronized void clearReleasedKeys() {
        keysDown &= ~keysReleased;
        keysReleased = 0;
    }

    /**
     * Gives each key one bit so that keys can be tested in groups with a mask. Codes 48 to 57 are
     * the Canvas constants KEY_NUM0 to KEY_NUM9, 42 is KEY_STAR and 35 is KEY_POUND. Codes -7 and
     * -11 share one bit, and any other code maps to 0, which sets nothing.
     */
    private static int keyToAction(int keyCode) {
        switch (keyCode) {
            case -14:
                return 4194304;
            case -13:
                return 2097152;
            case -11:
            case -7:
                return 1048576;
            case -10:
                return 32;
            case -6:
                return 524288;
            case -5:
                return 16;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            default:
                switch (keyCode) {
                    case 35:
                        return 262144;
                    case 42:
                        return 131072;
                    case 48:
                        return 65536;
                    case 49:
                        return 128;
                    case 50:
                        return 256;
                    case 51:
                        return 512;
                    case 52:
                        return 1024;
                    case 53:
                        return 2048;
                    case 54:
                        return 4096;
                    case 55:
                        return 8192;
                    case 56:
                        return 16384;
                    case 57:
                        return 32768;
                    default:
                        return 0;
                }
        }
    }

    /**
     * Forgets every key, including keys still physically down. A held key comes back only through
     * keyRepeated or a new press.
     */
    private static void clearKeyState() {
        keysHeld = 0;
        keysPressed = 0;
        keysDown = 0;
        keysReleased = 0;
    }

    /**
     * The pack header is a 2-byte little-endian count followed by that many 4-byte little-endian
     * offsets; entry i spans offsets i to i + 1, so the last offset only marks the end. With
     * keepData every entry is read into resourceData now; otherwise readResource reopens the pack
     * for each entry. Returns false if anything throws.
     */
    private static boolean loadResource(String path, boolean keepData) {
        resetResourceState();
        resourcePath = path;
        try {
            System.gc();
            // "a".getClass() is String.class, and a name starting with / is looked up from the
            // root of the application's resources.
            InputStream stream = "a".getClass().getResourceAsStream(path);
            System.gc();
            resourceCount = stream.read() & 255;
            resourceCount += (stream.read() & 255) << 8;
            resourceOffsets = new int[resourceCount];

            int i;
            for (i = 0; i < resourceCount; ++i) {
                resourceOffsets[i] = stream.read() & 255;
                resourceOffsets[i] += (stream.read() & 255) << 8;
                resourceOffsets[i] += (stream.read() & 255) << 16;
                resourceOffsets[i] += (stream.read() & 255) << 24;
            }

            if (keepData) {
                resourceData = new byte[resourceCount][];

                // Entries are read back to back in index order, so the data must follow the header
                // with no gap. An entry whose size is 0 stays null.
                for (i = 0; i < resourceCount - 1; ++i) {
                    int size;
                    if ((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
                        resourceData[i] = new byte[size];
                        new DataInputStream(stream).readFully(resourceData[i]);
                    }
                }
            }

            stream.close();
            System.gc();
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * After this, readResource returns null for every index until the next loadResource.
     */
    private static void resetResourceState() {
        resourcePath = null;
        resourceOffsets = null;
        resourceData = null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Valid indices run from 0 to resourceCount - 2. Example: offsets 0, 10, 10 give entry 0 with
     * 10 bytes and entry 1 empty, which returns null. Without cached data the stream skips the
     * 2-byte count, the 4-byte offsets and the entry's offset before reading, and read errors are
     * swallowed.
     */
    private static byte[] readResource(int index) {
        if (index >= 0 && index < resourceCount - 1) {
            byte[] data = null;
            int size;
            if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {
                return null;
            } else {
                if (resourceData != null) {
                    data = resourceData[index];
                } else {
                    try {
                        InputStream stream;
                        (stream = "a".getClass().getResourceAsStream(resourcePath)).skip(2 + 4 * resourceCount + resourceOffsets[index]);
                        data = new byte[size];
                        new DataInputStream(stream).readFully(data);
                        stream.close();
                    } catch (Exception exception) {
                    }

                    System.gc();
                }

                return data;
            }
        } else {
            return null;
        }
    }

    /**
     * Creates the back buffer once and paints background sprite 109 into it. The sprite is loaded
     * from /bg only if it is missing, and that pack is released straight after.
     */
    private static void drawLoadingBg() {
        try {
            if (backBuffer == null) {
                backBuffer = Image.createImage(106, 103);
                backGraphics = backBuffer.getGraphics();
            }

            if (sprites[109] == null) {
                loadResource("/bg", true);
                loadSprite(109, 0);
                resetResourceState();
                System.out.println("reload");
            }

            sprites[109].drawFrame(backGraphics, 0, 0, 0, 0);
        } catch (Exception exception) {
        }

        System.gc();
    }

    /**
     * Adds up to count balls but stops at 5 in all. Each new ball copies ball 0, takes the xVel of
     * a random earlier ball plus random jitter, and is forced to move up.
     */
    private static void splitBalls(int count) {
        if (projectileCount <= 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            if (projectileCount >= 5) {
                return;
            }
            projectiles[projectileCount] = new Mover();
            projectiles[projectileCount].copyFrom(projectiles[0]);
            // projectileCount - i equals the count before the loop, because both grow by one per
            // pass, so the source ball is always one of the original balls. The jitter is speed -
            // r % (2 * speed), with r from 0 to 4095, which lands between -speed + 1 and speed.
            projectiles[projectileCount].xVel = projectiles[(random.nextInt() & 0xfff) % (projectileCount - i)].xVel + (computeSpeed() - (random.nextInt() & 0xfff) % (computeSpeed() * 2));
            projectiles[projectileCount].yVel = -Math.abs(projectiles[0].yVel);
            projectiles[projectileCount].normalizeSpeed();
            projectiles[projectileCount].onPlayer = false;
            projectileCount++;
        }
    }

    public final synchronized void paint(Graphics g) {
        renderScreen(g);
    }

    /**
     * Redraws the frame around the play area whenever redrawFlags is not 1. That frame is the 12
     * px top bar with money, the right column with timer and lives, and the 13 px bottom bar with
     * the soft key labels.
     */
    private static void drawFrame(Graphics g) {
        String timerText = formatTime(timeRemaining, true);
        if (redrawFlags != 1) {
            g.setColor(menuColors[colorIndex]);
            Hud.clipArea(g);
            g.fillRect(0, 0, 128, 12);
            g.fillRect(106, 12, 22, 103);
            g.fillRect(111, 60, 21, 20);
            sprites[31].drawFrame(9, 111, 60, 0);
            sprites[1].drawText(new StringBuffer().append("").append(lives).toString(), 115, 70, 17);
            g.fillRect(43, 0, 50, 12);
            sprites[31].drawFrame(10, 31, 2, 0);
            sprites[1].drawText(new StringBuffer().append("").append(formatNumber(money)).toString(), 43, 5, 20);
            g.fillRect(107, 25, 22, 20);
            sprites[31].drawFrame(11, 112, 25, 0);
            sprites[1].drawText(timerText, 116, 39, 17);
            g.setColor(0);
            g.fillRect(0, 115, 128, 13);
            drawPair(g, softKeyLeft, softKeyRight);
            // drawGameplay sets bit 256 on 4 of every 8 frames while timerVisible is true, so text
            // 83 blinks until the clock starts.
            if ((redrawFlags & 256) != 0) {
                sprites[1].drawText(new String(getText(83)), 64, 96, 3);
            }

            drawMessages(g);
            // Marks the frame as drawn so that nothing is repainted until some code sets a redraw
            // bit again.
            redrawFlags = 1;
        }

    }

    /**
     * Formats milliseconds as minutes and two-digit seconds. Example: 125000 gives 125 s, minutes
     * 2 and seconds 5, so "2:05"; 45000 gives "0:45".
     */
    private static String formatTime(long ms, boolean dropHours) {
        int totalSeconds = (int) ms / 1000;
        // Bit 16 is raised only when the whole second changes, so the timer is not redrawn on
        // every frame.
        if (totalSeconds != lastSecond) {
            lastSecond = totalSeconds;
            redrawFlags |= 16;
        }

        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        int tensMinutes = minutes / 10 % 10;
        int ones = minutes % 10;
        int tensSeconds = seconds / 10 % 10;
        int onesSeconds = seconds % 10;
        String text;
        if (tensMinutes + ones == 0 && dropHours) {
            text = new StringBuffer().append("0:").append(tensSeconds).append(onesSeconds).toString();
        } else {
            text = new StringBuffer().append(tensMinutes + ones).append(":").append(tensSeconds).append(onesSeconds).toString();
        }

        return text;
    }

    /**
     * Inserts separators (text 223) every three digits and, beyond 7 digits, drops whole thousands
     * groups and appends a suffix: K for 8 to 10 digits, M up to 13, B up to 16, T above. Example:
     * 12345678 has exp 1, so its last three digits are dropped, one separator goes between 12 and
     * 345, and K is appended. Zero or a negative value gives "0".
     */
    private static String formatNumber(long n) {
        if (n > 0L) {
            StringBuffer sb;
            // segs is the number of separators for the full number: 6 digits give 1, 7 digits give
            // 2.
            int segs = (sb = new StringBuffer(String.valueOf(n))).length() / 3 - (sb.length() % 3 == 0 ? 1 : 0);
            int exp = 0;
            if (sb.length() > 16) {
                exp = 4;
            } else if (sb.length() > 13) {
                exp = 3;
            } else if (sb.length() > 10) {
                exp = 2;
            } else if (sb.length() > 7) {
                exp = 1;
            }
            sb.reverse();
            // The string is reversed, so deleting from the front removes the lowest 3 * exp
            // digits.
            sb.delete(0, 3 * exp);

            for (int i = 0; i < segs - exp; ++i) {
                // In the reversed string each earlier insert adds one character, so the next gap
                // is at 3, 7, 11 and so on; this assumes text 223 is one character long.
                sb.insert(i + i * 3 + 3, new String(getText(223)));
            }

            sb.reverse();

            if (exp == 2) {
                sb.append("M");
            } else if (exp == 1) {
                sb.append("K");
            } else if (exp == 3) {
                sb.append("B");
            } else if (exp == 4) {
                sb.append("T");
            }

            return sb.toString();
        } else {
            return "0";
        }
    }

    /**
     * The upper clamp keeps money at no more than 13 digits, which formatNumber shows with a B
     * suffix. Bit 8 asks for a HUD redraw.
     */
    public static void addMoney(long amount) {
        money += amount;
        if (money > 9999999999999L) {
            money = 9999999999999L;
        }

        redrawFlags |= 8;
    }

    /**
     * Money never drops below 0, whatever the penalty.
     */
    private static void spendMoney(long amount) {
        money -= amount;
        if (money < 0L) {
            money = 0L;
        }

        redrawFlags |= 8;
    }

    /**
     * Returns the ball speed used by updateGameplay each frame and by new balls. It starts from a
     * base that grows with currentLevel and, once towers are counted, moves toward a target
     * derived from how many of the starting towers are left. The change is either rate-limited
     * every 500 ms or ramped over 25 s after a lost ball.
     */
    public static int computeSpeed() {
        // Example: level 0 gives 1152, and level 34 gives 1152 + 8704 / 100 = 1239.
        int speed = 1152 + 256 * currentLevel / 100;
        int timeAdjust;
        if ((timeAdjust = (int) ((180000L - timeRemaining) * 0L / 180000L)) > 0) {
            timeAdjust = 0;
        }

        speed += timeAdjust;
        if (peakEnemies == 0) {
            return speed;
        } else {
            int newSpeed;
            // Example at level 0 with timeAdjust 0 and 10 starting towers: with none left the
            // factor is 0 - 10 * 4 / 5 = -8, giving 1024 - (-128 * -8 / 10) = 922. With all 10
            // left the result is 1152, capped to 1024.
            if ((newSpeed = 1024 - (1024 - speed + timeAdjust) * (liveEnemies - (peakEnemies - liveEnemies) * 4 / 5) / peakEnemies) > 1024) {
                newSpeed = 1024;
            }

            if (limitFlag) {
                // The rise over speedBase per refresh is capped at (1024 - speed + timeAdjust) /
                // peakEnemies. At level 0 with 10 towers that limit is -128 / 10 = -12.
                if (newSpeed - speedBase > (1024 - speed + timeAdjust) / peakEnemies) {
                    newSpeed = speedBase + (1024 - speed + timeAdjust) / peakEnemies;
                }

                // speedBase is refreshed at most every 500 ms. Between refreshes the held value is
                // returned, raised to at least the base speed.
                if (nowMillis - resetTimestamp > 500L) {
                    resetTimestamp = nowMillis;
                    speedBase = newSpeed;
                    return newSpeed;
                } else {
                    if (speedBase < speed) {
                        speedBase = speed;
                    }

                    return speedBase;
                }
            } else if (resetTimestamp == 0L) {
                return speed;
            } else {
                int elapsed;
                int delta;
                if ((elapsed = (int) ((nowMillis - resetTimestamp) / 1000L)) <= 25) {
                    // Per-second step of the ramp from the base speed to newSpeed. Example at
                    // level 0: newSpeed 973 gives (973 - 1152)/25 = -7 per second.
                    delta = (newSpeed - (1152 + 256 * currentLevel / 100)) / 25;
                    speedCurrent = 1152 + 256 * currentLevel / 100 + delta * elapsed;
                    speedBase = speedCurrent;
                } else {
                    limitFlag = true;
                    resetTimestamp = nowMillis;
                }

                return speedCurrent;
            }
        }
    }

    /**
     * Scales a per-frame amount by the real frame length against the 83 ms ceiling. Example: base
     * 1024 with frameDelta 66 gives 1024 * 66 / 83 = 814.
     */
    public static int scaleSpeed(int base) {
        return (int) ((long) base * frameDelta / 83L);
    }

    /**
     * Reads record 1 of store BBD2. The layout is a marker byte 15, currentLevel, selectedLevel, 6
     * unlock bytes, 8 bytes of money and then lives. Any exception leaves the current values in
     * place.
     */
    private static void loadSaveRecord() {
        byte[] data = new byte[600];
        try {
            RecordStore rs;
            if ((rs = RecordStore.openRecordStore("BBD2", true)).getNumRecords() > 0) {
                rs.getRecord(1, data, 0);
                int pos = 0 + 1;
                // A record that does not start with 15 makes resetSaveRecord delete the store and
                // restore the defaults.
                if (data[0] != 15) {
                    rs.closeRecordStore();
                    resetSaveRecord();
                    return;
                }

                currentLevel = data[pos++];
                selectedLevel = data[pos++];

                for (int i = 0; i < unlockedLevels.length; ++i) {
                    unlockedLevels[i] = (short) data[pos++];
                }

                comboStep = 1;
                money = readLong(data, pos);
                // pos is 9 after the unlock bytes, so money is read from bytes 9 to 16 and lives
                // from byte 17, matching writeSaveRecord.
                lives = data[pos += 8];
            }

            rs.closeRecordStore();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Writes the same 18-byte layout that loadSaveRecord reads (1 + 1 + 1 + 6 + 8 + 1 bytes). A
     * new store gets it through addRecord, whose first record id in a record store is 1, so later
     * saves overwrite record 1.
     */
    private static void writeSaveRecord() {
        byte[] data = new byte[600];
        int pos = 0 + 1;
        data[0] = 15;

        try {
            RecordStore rs = RecordStore.openRecordStore("BBD2", true);
            data[pos++] = (byte) currentLevel;
            data[pos++] = (byte) selectedLevel;

            for (int i = 0; i < unlockedLevels.length; ++i) {
                data[pos++] = (byte) unlockedLevels[i];
            }

            int end = writeLong(data, pos, money);
            data[end++] = lives;
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, end);
            } else {
                rs.setRecord(1, data, 0, end);
            }

            rs.closeRecordStore();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Deletes the whole store and restores the starting progress: world 0 unlocked, level 0, no
     * money and 10 lives.
     */
    private static void resetSaveRecord() {
        try {
            RecordStore.deleteRecordStore("BBD2");
            currentLevel = 0;
            unlockedLevels = new short[]{1, 0, 0, 0, 0, 0};
            selectedLevel = 0;
            saveData = new byte[3];

            for (int i = 0; i < saveData.length; ++i) {
                saveData[i] = 0;
            }

            unlockedLevels[0] = 1;
            comboStep = 1;
            money = 0L;
            lives = 10;
        } catch (Exception exception) {
        }

    }

    /**
     * Stores the value little-endian and returns the next free index. Example: pos 9 fills bytes 9
     * to 16 and returns 17.
     */
    private static int writeLong(byte[] buf, int pos, long value) {
        buf[pos++] = (byte) (value & 255L);
        buf[pos++] = (byte) (value >>> 8 & 255L);
        buf[pos++] = (byte) (value >>> 16 & 255L);
        buf[pos++] = (byte) (value >>> 24 & 255L);
        buf[pos++] = (byte) (value >>> 32 & 255L);
        buf[pos++] = (byte) (value >>> 40 & 255L);
        buf[pos++] = (byte) (value >>> 48 & 255L);
        buf[pos++] = (byte) (value >>> 56 & 255L);
        return pos;
    }

    /**
     * Reverses writeLong. Each byte is masked to 0 to 255 and the upper bytes are widened to long
     * before shifting, so no sign bits leak in.
     */
    private static long readLong(byte[] buf, int pos) {
        return buf[pos++] & 255 | (buf[pos++] & 255) << 8 | (buf[pos++] & 255) << 16 | (long) (buf[pos++] & 255) << 24
                | (long) (buf[pos++] & 255) << 32 | (long) (buf[pos++] & 255) << 40 | (long) (buf[pos++] & 255) << 48 | (long) (buf[pos] & 255) << 56;
    }

    /**
     * Runs once, while soundLengths is null. Entries 0 to 8 of /snd are wrapped in
     * ByteArrayInputStreams so that startSound can reset and replay them; the pack is released
     * afterwards.
     */
    private static void loadSounds() {
        if (soundLengths == null) {
            soundLengths = new byte[9];
            loadResource("/snd", true);
            soundStreams = new ByteArrayInputStream[9];

            for (int i = 0; i < 9; ++i) {
                soundLengths[i] = soundIds[i];

                try {
                    byte[] data = readResource(i);
                    soundStreams[i] = new ByteArrayInputStream(data);
                } catch (Exception exception) {
                }

                System.gc();
            }

            resetResourceState();
        }

    }

    /**
     * A pending request counts as active. A started player counts as active until
     * soundDurations[soundIndex] ms have passed, whether or not it is still audible.
     */
    private static boolean soundActive() {
        if (soundPending) {
            return true;
        } else {
            if (currentPlayer != null) {
                try {
                    if (System.currentTimeMillis() - soundStartTime >= soundDurations[soundIndex]) {
                        return false;
                    }

                    return true;
                } catch (Exception exception) {
                }
            }

            return false;
        }
    }

    /**
     * While a sound is active, a request is dropped unless its priority value is lower than the
     * playing one. Example: with sound 3 (value 4) playing, a request for sound 0 (value 1)
     * replaces it, but a request for sound 4 (value 4) is ignored.
     */
    private static void playSoundAt(int index, int loops) {
        System.out.println("play sound..back to main menu");
        if (soundEnabled && index >= 0 && soundStreams != null) {
            if (soundActive() && soundIndex >= 0 && soundLengths[soundIndex] <= soundLengths[index]) {
                return;
            }

            soundLoops = loops;
            soundIndex = index;
            soundPending = true;
        }
    }

    /**
     * Closes any previous player and rewinds the chosen stream to its start. Every sound is played
     * with mimeTypes[2], audio/midi. realize and prefetch come before setLoopCount and start, and
     * any failure leaves no sound playing.
     */
    private static void startSound() {
        if (soundEnabled && soundIndex >= 0) {
            stopSound();
            soundPending = false;

            try {
                soundStreams[soundIndex].reset();
                currentPlayer = Manager.createPlayer(soundStreams[soundIndex], mimeTypes[2]);
                currentPlayer.realize();
                currentPlayer.prefetch();
                currentPlayer.setLoopCount(soundLoops);
                currentPlayer.start();
                soundStartTime = System.currentTimeMillis();
            } catch (Exception exception) {
            }

        }
    }

    /**
     * Closing releases the player. currentPlayer is set to null only if close did not throw.
     */
    private static void stopSound() {
        if (currentPlayer != null) {
            try {
                currentPlayer.close();
                currentPlayer = null;
            } catch (Exception exception) {
            }
        }

    }

    /**
     * Gives 0 to bound - 1, because the remainder's magnitude is always below bound.
     */
    public static int randomInt(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Floor square root, found one result bit at a time from bit 15 down. Example: for x 10, the
     * steps above bit 1 fail, bit 1 tests 4 (root 2, x 6) and bit 0 tests 5 (root 3, x 1), so the
     * result is 3.
     */
    public static int integerSqrt(int x) {
        int root = 0;
        int shift = 15;

        for (int remainder = 1 << 15; remainder != 0; --shift) {
            // Shift binds looser than addition, so candidate = (2 * root + bit) << shift, which
            // equals (root + bit)^2 - root^2.
            int candidate = root + root + remainder << shift;
            if (x >= candidate) {
                root += remainder;
                x -= candidate;
            }

            remainder >>= 1;
        }

        return root;
    }

    /**
     * Tests the ball against each card's 10 by 5 px box. Cards with params[2] equal to 2 only set
     * cardHitSaved; other cards report their quadrant bits. Returns 0 when no card round is set
     * up.
     */
    private static int checkCardHits(Mover mover) {
        int hits = 0;
        int slot = -1;
        if (cardHitNow == null) {
            return 0;
        } else {
            for (int r = 0; r < 2; ++r) {
                for (int c = 0; c < 4; ++c) {
                    ++slot;
                    cardHitNow[slot] = false;
                    if (cardGrid[r][c] != null && checkOverlap(mover, cardGrid[r][c].x, cardGrid[r][c].y, 2560, 1280)) {
                        if (cardGrid[r][c].params[2] == 2) {
                            cardHitSaved[slot] = true;
                        } else {
                            hits |= hitFlags;
                        }

                        cardHitNow[slot] = true;
                    }
                }
            }

            return hits;
        }
    }

    /**
     * Samples 9 points of the ball in map cells and returns quadrant bits: 8 top-left, 4
     * top-right, 2 bottom-left and 1 bottom-right. sideTiles gets the first tower id found in each
     * quadrant's list.
     */
    private static int collideTiles(Mover mover, int offsetX, int offsetY, short[][] map) {
        int id = -1;
        hitFlags = 0;
        hitOffsets[1] = mover.halfsize;
        hitOffsets[2] = mover.size;

        for (int ty = 0; ty < 3; ++ty) {
            for (int tx = 0; tx < 3; ++tx) {
                ++id;
                // Cells are 1024 units (4 px). Example: a ball edge 24 px right of the map origin
                // falls in cell column 6.
                hitX[id] = (offsetX + hitOffsets[tx]) / 1024;
                hitY[id] = (offsetY + hitOffsets[ty]) / 1024;
                hitTiles[id] = tileAt(hitX[id], hitY[id], map);
            }
        }

        // The corner samples are moved to the midpoint of their two neighbouring edge samples. The
        // ball's square box thus reports corners only where a diagonal point touches.
        hitX[0] = hitX[1] + hitX[3] >> 1;
        hitY[0] = hitY[1] + hitY[3] >> 1;
        hitTiles[0] = tileAt(hitX[0], hitY[0], map);
        hitX[2] = hitX[1] + hitX[5] >> 1;
        hitY[2] = hitY[1] + hitY[5] >> 1;
        hitTiles[2] = tileAt(hitX[2], hitY[2], map);
        hitX[6] = hitX[3] + hitX[7] >> 1;
        hitY[6] = hitY[3] + hitY[7] >> 1;
        hitTiles[6] = tileAt(hitX[6], hitY[6], map);
        hitX[8] = hitX[5] + hitX[7] >> 1;
        hitY[8] = hitY[5] + hitY[7] >> 1;
        hitTiles[8] = tileAt(hitX[8], hitY[8], map);

        int anyHit = 0;
        for (int i = 0; i < 9; ++i) {
            if (hitTiles[i] >= 0) {
                anyHit = 1;
            }
        }

        if (anyHit == 0) {
            return hitFlags;
        }

        // Each quadrant takes the first hit from its list. If nothing is found, the slot keeps the
        // last value checked, which is the centre sample's value.
        for (int i = 0; i < 4; ++i) {
            byte dir = directionsA[i];
            if ((sideTiles[0] = hitTiles[dir]) >= 0) {
                hitFlags = 8;
                break;
            }
        }

        for (int i = 0; i < 4; ++i) {
            byte dir = directionsB[i];
            if ((sideTiles[1] = hitTiles[dir]) >= 0) {
                hitFlags |= 4;
                break;
            }
        }

        for (int i = 0; i < 4; ++i) {
            byte dir = directionsC[i];
            if ((sideTiles[2] = hitTiles[dir]) >= 0) {
                hitFlags |= 2;
                break;
            }
        }

        for (int i = 0; i < 4; ++i) {
            byte dir = directionsD[i];
            if ((sideTiles[3] = hitTiles[dir]) >= 0) {
                hitFlags |= 1;
                break;
            }
        }

        return hitFlags;
    }

    /**
     * Overlap test of the ball, inset 1 px on its left and top, against a box. hitFlags gets 8, 4,
     * 2 or 1 for each ball corner inside the box, in the same order as collideTiles. Returns true
     * only if at least one corner is inside.
     */
    private static boolean checkOverlap(Mover mover, int boxX, int boxY, int boxW, int boxH) {
        hitFlags = 0;
        int left = mover.x - mover.halfsize;
        int top = mover.y - mover.halfsize;
        if (left + mover.size >= boxX && left + 256 < boxX + boxW && top + mover.size >= boxY && top + 256 < boxY + boxH) {
            int inside;
            if (left + 256 >= boxX && left + 256 <= boxX + boxW && top + 256 >= boxY && top + 256 <= boxY + boxH) {
                inside = 1;
            } else {
                inside = 0;
            }

            hitFlags = inside != 0 ? 8 : 0;
            if (left + mover.size >= boxX && left + mover.size <= boxX + boxW && top + 256 >= boxY && top + 256 <= boxY + boxH) {
                inside = 1;
            } else {
                inside = 0;
            }

            hitFlags |= inside != 0 ? 4 : 0;
            if (left + 256 >= boxX && left + 256 <= boxX + boxW && top + mover.size >= boxY && top + mover.size <= boxY + boxH) {
                inside = 1;
            } else {
                inside = 0;
            }

            hitFlags |= inside != 0 ? 2 : 0;
            if (left + mover.size >= boxX && left + mover.size <= boxX + boxW && top + mover.size >= boxY && top + mover.size <= boxY + boxH) {
                inside = 1;
            } else {
                inside = 0;
            }

            hitFlags |= inside != 0 ? 1 : 0;
            return hitFlags != 0;
        } else {
            return false;
        }
    }

    /**
     * Resolves one ball against towers, cards and screen edges after it has moved. It returns the
     * tower id it bounced from, or -1. mover.delay remembers the tower last bounced from, so one
     * tower is not damaged on consecutive contacts.
     */
    private static int collideBall(Mover mover) {
        int shooterHit = 0;
        combinedHits = 0;
        // Makes the ball's top-left corner relative to the map origin at 7 px, 15 px, the same
        // origin damageEnemy uses for overlays.
        int testX = mover.x - mover.halfsize - 1792;
        int testY = mover.y - mover.halfsize - 3840;
        int moveX = mover.x - mover.origx;
        int moveY = mover.y - mover.origy;
        mover.origx = mover.x;
        mover.origy = mover.y;
        evaluateHits(mover, testX, testY);
        if (combinedHits == 0) {
            mover.delay = -1;
            return -1;
        }

        // step back and forth by halving the movement to find the contact point
        if (mover.size != 2817 && (mover.flags & 9) == 0) {
            while (moveX != 0 || moveY != 0) {
                moveX /= 2;
                moveY /= 2;
                if (combinedHits == 0) {
                    mover.x += moveX;
                    mover.y += moveY;
                    testX += moveX;
                    testY += moveY;
                } else {
                    mover.x -= moveX;
                    mover.y -= moveY;
                    testX -= moveX;
                    testY -= moveY;
                }

                evaluateHits(mover, testX, testY);
            }
        }

        if ((mover.flags & 8) != 0) {
            --mover.waitleftright;
        }

        // Takes the state of the last probe that touched something, which may come from before the
        // final step of the search.
        applyHitState(mover);
        // Pure screen-edge contacts are handled by bounceOffEdges alone. If it returns false, the
        // ball goes back to where this call began.
        if (savedEdgeHits > 0) {
            int edgeOnly = 1;

            for (int i = 0; i < 4; ++i) {
                if (touchedTiles[i] >= 0) {
                    edgeOnly = 0;
                }
            }

            if (savedCardHits > 0) {
                edgeOnly = 0;
            }

            if (edgeOnly != 0) {
                if (mover.bounceOffEdges(savedEdgeHits)) {
                    mover.origx = mover.x;
                    mover.origy = mover.y;
                } else {
                    mover.x = mover.origx;
                    mover.y = mover.origy;
                }

                mover.delay = -1;
                return mover.delay;
            }
        }

        // Card contacts bounce using the saved quadrant bits and skip tower damage.
        if (savedCardHits > 0) {
            mover.bounce(mover.lastState, 1024, 1024, false);
            mover.delay = -1;
            return mover.delay;
        }

        // Mask 73 is bits 1, 8 and 64. For such balls, touching a shooter tile still allows the
        // bounce below, and bit 8 also zeroes waitleftright.
        if ((mover.flags & 73) != 0) {
            for (int i = 0; i < 4; ++i) {
                if (touchedTiles[i] >= 0 && enemies[touchedTiles[i]].isShooter()) {
                    shooterHit = 1;
                    if ((mover.flags & 8) != 0) {
                        mover.waitleftright = 0;
                    }
                }
            }
        }

        int last = mover.delay;
        int tmp;
        int tmp2;
        // Reorders the four quadrant slots by getDirection: 1 reverses them, 2 swaps the top and
        // bottom pairs, and 4 swaps left and right. This sets the order in which towers are
        // damaged below.
        switch (mover.getDirection()) {
            case 1:
                tmp = touchedTiles[0];
                touchedTiles[0] = touchedTiles[3];
                touchedTiles[3] = tmp;
                tmp2 = touchedTiles[1];
                touchedTiles[1] = touchedTiles[2];
                touchedTiles[2] = tmp2;
                break;
            case 2:
                tmp = touchedTiles[0];
                touchedTiles[0] = touchedTiles[2];
                touchedTiles[2] = tmp;
                tmp2 = touchedTiles[1];
                touchedTiles[1] = touchedTiles[3];
                touchedTiles[3] = tmp2;
                break;
            case 4:
                tmp = touchedTiles[0];
                touchedTiles[0] = touchedTiles[1];
                touchedTiles[1] = tmp;
                tmp2 = touchedTiles[3];
                touchedTiles[3] = touchedTiles[2];
                touchedTiles[2] = tmp2;
                break;
            default:
                break;
        }

        // When both side quadrants 1 and 2 are hit, quadrant 0 is ignored.
        if (touchedTiles[1] >= 0 && touchedTiles[2] >= 0) {
            touchedTiles[0] = -1;
        }

        // The same tower in several quadrants is kept only once, so it takes one hit per call.
        for (int i = 0; i < 3; ++i) {
            if (touchedTiles[i] != -1) {
                for (int k = i + 1; k < 4; ++k) {
                    if (touchedTiles[i] == touchedTiles[k]) {
                        touchedTiles[k] = -1;
                    }
                }
            }
        }

        // Balls of type 1 never damage towers. For other balls, each damageEnemy call adds 0 or 5
        // to numBounce.
        if (mover.type != 1) {
            for (int i = 0; i < 4; ++i) {
                int target;
                if (touchedTiles[i] >= 0 && (target = touchedTiles[i]) != last) {
                    mover.numBounce += damageEnemy(target, false, mover, -1, 0);
                    last = target;
                }
            }
        }

        // Balls with flags 1 or 8 pass through towers unless they touched a shooter. A bounce
        // happens only when a tower other than the remembered one was hit; otherwise the ball
        // returns to where this call began.
        if (((mover.flags & 9) == 0 || shooterHit != 0) && mover.numBounce >= 4) {
            if (last != mover.delay) {
                mover.origx = mover.x;
                mover.origy = mover.y;
                mover.delay = last;
                mover.bounce(mover.lastState, 1024, 1024, false);
                return last;
            }

            mover.x = mover.origx;
            mover.y = mover.origy;
        }

        return -1;
    }

    /**
     * One collision probe at a trial position. It combines tower, card and edge bits, and
     * snapshots them only when something was touched, so a later clear probe keeps the last
     * contact.
     */
    private static void evaluateHits(Mover mover, int x, int y) {
        combinedHits = 0;
        tileHits = 0;
        edgeHits = 0;
        tileHits = collideTiles(mover, x, y, tileMapD);
        int i;
        if (tileHits > 0) {
            for (i = 0; i < 4; ++i) {
                tileSprites[i] = sideTiles[i];
            }
        } else {
            for (i = 0; i < 4; ++i) {
                tileSprites[i] = -1;
            }
        }

        combinedHits |= tileHits;
        cardHits = checkCardHits(mover);
        combinedHits |= cardHits;
        edgeHits = mover.getEdgeMask();
        combinedHits |= edgeHits;
        if (combinedHits != 0) {
            savedHits = combinedHits;

            for (i = 0; i < 4; ++i) {
                savedTileSprites[i] = tileSprites[i];
            }

            savedEdgeHits = edgeHits;
            savedCardHits = cardHits;
            if (cardHitNow != null) {
                for (i = 0; i < 8; ++i) {
                    cardHitSaved[i] = cardHitNow[i];
                }
            }
        }

    }

    /**
     * Copies the snapshot from the last touching probe into the ball and into touchedTiles for
     * collideBall.
     */
    private static void applyHitState(Mover mover) {
        mover.lastState = savedHits;

        for (int i = 0; i < 4; ++i) {
            touchedTiles[i] = savedTileSprites[i];
        }

    }

    /**
     * Cells outside the map read as -1, the same value as an empty cell in tileMapD.
     */
    public static short tileAt(int x, int y, short[][] map) {
        return x >= 0 && x < mapWidth && y >= 0 && y < mapHeight ? map[x][y] : -1;
    }

    /**
     * Called on the loop thread from paint. It runs the update method for the screen and then
     * draws it, with no separate update pass.
     */
    private synchronized void renderScreen(Graphics g) {
        if (lives > 99) {
            lives = 99;
        }

        if (frameTicks == 0) {
            elapsedMillis = 0L;
        }

        // elapsedMillis adds frameDelta each frame and restarts on the first frame of a screen.
        elapsedMillis += frameDelta;
        ++frameTicks;
        switch (screenState) {
            case 0:
                runIntro();
                drawLogo(g);
                break;
            case 1:
                updateModeSelect();
                if (textTimer < 0) {
                    return;
                }

                g.setColor(0);
                g.setClip(0, 0, 128, 128);
                g.fillRect(0, 0, 128, 128);
                drawProgressBar(g, 64, textTimer, 11);
                break;
            case 6:
                updateModeSelectKeys();
                drawModeScreen(g);
                break;
            case 13:
                updateTextScreen();
                drawTransition(g);
                break;
            case 14:
                updateGameplay();
                drawGameplay(g);
                break;
            case 15:
                updateTitle();
                drawSplash(g);
                break;
            case 16:
                startIntro();
                drawMenuScreen(g, false);
                break;
            case 18:
                drawMenuScreen(g, true);
                updateTimerTick();
                break;
            case 24:
                drawBackground(g);
                drawFrame(g);
                drawScreen(g);
                handleMenuKeys();
                break;
            case 26:
                updateBoard();
                drawLevelSelect(g);
                break;
            case 29:
                g.setColor(5068702);
                // The main menu background is drawn only while bit 2048 is set, which
                // setScreenState(29) and menu keys set. Its sprites are loaded from /bg on first
                // use.
                if ((redrawFlags & 2048) != 0) {
                    g.fillRect(0, 0, 128, 128);
                    if (sprites[111] == null) {
                        loadResource("/bg", true);
                        loadSprite(111, 2);
                        loadSprite(110, 1);
                        resetResourceState();
                    }

                    Hud.clipArea(g);
                    sprites[111].drawFrame(0, 11, 1, 0);
                    g.fillRect(0, 41, 128, 74);
                    sprites[111].drawFrame(1, 0, 41, 0);
                    sprites[110].drawFrame(g, 1, -11, 58, 0);
                    g.setColor(0);
                    g.fillRect(0, 115, 128, 13);
                    drawPair(g, softKeyLeft, softKeyRight);
                }

                drawMenuItems(g, true);
                redrawFlags = 1;
                handleMenuKeys();
                break;
            case 30:
                // After the app was hidden, the sound question is reset with focus on its second
                // item.
                if (hidden) {
                    setMenu(soundPromptMenu, 2);
                    hidden = false;
                }

                Hud.clipArea(g);
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                drawMenuItems(g, false);
                handleMenuKeys();
                break;
            default:
                break;
        }

        if (screenState == 3 && currentMenu == mainMenu) {
            playSoundAt(0, 1);
        }

        // During play, held movement keys (KEY_NUM4, KEY_NUM6, codes -3 and -4) keep the whole key
        // state alive so the paddle keeps moving. On other frames it is cleared, so a key counts
        // for one frame unless it repeats.
        if (screenState == 14) {
            if ((keysDown & 5132) != 0) {
                return;
            }

            clearKeyState();
        } else {
            clearKeyState();
        }

    }

    /**
     * Starts the loop thread and shows the canvas. Display.getDisplay is given the MIDlet instance
     * GloftBLB2.instance.
     */
    public GameCanvasScreen() {
        this.setFullScreenMode(true);
        (new Thread(this)).start();
        Display.getDisplay(GloftBLB2.instance).setCurrent(this);
        this.setFullScreenMode(true);
    }

    /**
     * The game loop. It runs until quitRequested, then saves and tells the MIDlet to destroy
     * itself.
     */
    public final void run() {
        setScreenState(0);

        boolean tickGameplay;
        while (!quitRequested) {
            nowMillis = System.currentTimeMillis();
            frameDelta = nowMillis - lastFrameMillis;
            // A clock jump or a long stall is counted as one 83 ms frame, so movement never jumps
            // by more than that.
            if (frameDelta > 83L || frameDelta < 0L) {
                frameDelta = 83L;
            }

            lastFrameMillis = nowMillis;
            Thread.yield();
            if (!paused) {
                updateKeyState();
                // serviceRepaints blocks until paint has finished. Each frame's update and draw
                // therefore completes before the deferred key releases are applied.
                this.repaint();
                this.serviceRepaints();
                clearReleasedKeys();
                // Sound starts here, outside paint, after the frame's requests are known.
                if (soundPending) {
                    startSound();
                }

                tickGameplay = true;
                // Loading screens 13 and 1 skip the frame wait, so their staged steps follow each
                // other with no delay.
                if (screenState == 13 || screenState == 1) {
                    tickGameplay = false;
                }

                if (tickGameplay) {
                    try {
                        // Busy-yields until 66 ms have passed since the frame began. It stops
                        // early if the clock goes backwards.
                        for (long now = System.currentTimeMillis(); now - nowMillis < 66L && now >= nowMillis; now = System.currentTimeMillis()) {
                            Thread.yield();
                        }
                    } catch (Exception exception) {
                    }
                }
            }
        }

        writeSaveRecord();
        GloftBLB2.instance.destroyApp(true);
    }

    /**
     * Makes this canvas the current displayable again.
     */
    public final void showDisplay() {
        Display.getDisplay(GloftBLB2.instance).setCurrent(this);
    }

    /**
     * Pausing on a two-choice popup moves focus to its second option. During play, handleBack
     * opens pauseMenu on screen 24.
     */
    public final void pauseGame() {
        // Sound stops and keys are cleared, so nothing keeps playing or stays held while paused.
        // run does no frames until showNotify clears paused.
        paused = true;
        stopSound();
        clearKeyState();
        switch (screenState) {
            case 3:
            case 24:
            case 29:
                if (isTextMenu(currentMenu)) {
                    menuFocus = 2;
                    return;
                }
                break;
            case 14:
                handleBack();
                break;
            default:
                break;
        }

    }

    /**
     * Called by the platform when the canvas leaves the screen. hidden makes screen 30 reset its
     * prompt once shown again.
     */
    public final void hideNotify() {
        hidden = true;
        Thread.yield();
        this.pauseGame();
    }

    /**
     * Restarts frames and forces a full redraw. Bit 128 is needed for the splash on screen 15,
     * which repaints only with it, and menuDrawn false makes the pager repaint.
     */
    public final void showNotify() {
        Thread.yield();
        paused = false;
        redrawFlags = 56892;
        if (screenState == 15) {
            redrawFlags |= 128;
        }

        menuDrawn = false;
    }

    /**
     * Stops sound and saves progress without changing it.
     */
    public static void resetGame() {
        stopSound();
        writeSaveRecord();
    }

    /**
     * Moves free balls, resolves collisions, handles the paddle, barrier and ball loss, and keeps
     * attached balls inside the paddle's width.
     */
    private static void updateProjectiles() {
        for (int i = 0; i < projectileCount; ++i) {
            if (!projectiles[i].onPlayer) {
                projectiles[i].move();
                collideBall(projectiles[i]);
                // active turns true once the ball's bottom has passed the paddle line. It stops a
                // ball that is already below the paddle from being sent back up.
                projectiles[i].active |= projectiles[i].y + projectiles[i].halfsize > player.yint;
                if (player != null && projectiles[i].overlaps(player)) {
                    // A ball whose top is below the paddle line only has its xVel flipped, once,
                    // while moving down. Otherwise hitPaddle gets the offset from the paddle
                    // centre times 2 * speed / width.
                    if (projectiles[i].y - projectiles[i].halfsize > player.yint) {
                        if (!projectiles[i].active && projectiles[i].yVel > 0) {
                            projectiles[i].active = true;
                            projectiles[i].xVel = -projectiles[i].xVel;
                        }
                    } else {
                        projectiles[i].active = false;
                        projectiles[i].hitPaddle(player, (projectiles[i].x - player.xint) * 2 * projectiles[i].speed / player.width, true);
                    }
                }

                // The barrier at 113 px reflects falling balls not of type 1 and sets delay to
                // 1007 so that the next tower contact counts as new.
                if (comboLevel > 0 && projectiles[i].yVel > 0 && projectiles[i].type != 1 && projectiles[i].y + projectiles[i].halfsize > 28928) {
                    projectiles[i].yVel = -projectiles[i].yVel;
                    projectiles[i].y = 28928 - projectiles[i].halfsize;
                    if (comboLevel < 4) {
                        --comboLevel;
                    }

                    projectiles[i].delay = 1007;
                }

                // A ball whose top passes 128 px is lost and replaced by the last ball in the
                // list. Losing the final ball costs 1000 if grounded towers remain, and the loop
                // then ends.
                if (projectiles[i].y - projectiles[i].halfsize > 32768) {
                    --projectileCount;
                    if (projectileCount <= 0) {
                        projectileCount = 0;
                        if (activeEnemies > 0) {
                            spendMoney(1000L);
                        }

                        return;
                    }

                    projectiles[i] = projectiles[projectileCount];
                    projectiles[projectileCount] = null;
                    --i;
                }
            } else {
                // Attached balls stay within half of paddleWidths[level] pixels either side of the
                // paddle centre, e.g. 16 gives plus or minus 8 px (2048 units).
                int minX = player.xint - (paddleWidths[player.level] / 2 << 8);
                int maxX = player.xint + (paddleWidths[player.level] / 2 << 8);
                if (minX > projectiles[i].x) {
                    projectiles[i].x = minX;
                }

                if (maxX < projectiles[i].x) {
                    projectiles[i].x = maxX;
                }
            }
        }

    }

    /**
     * Only for a tower with stats[0] equal to 2 whose buildTicks is not above 0. It damages every
     * distinct tower touching its rectangle, 20 each with mode 2, and returns 1; otherwise it
     * returns -1. Setting buildTicks to 0 makes drawGameplay remove this tower after its next
     * render.
     */
    public static int damageNeighbors(int index, short[][] owners) {
        if (enemies[index].stats[0] == 2) {
            if (enemies[index].buildTicks > 0) {
                return -1;
            }
            enemies[index].buildTicks = 0;
            int cellX = enemies[index].gridX;
            int cellY = enemies[index].gridY;
            int cellWidth = enemies[index].width;
            int cellHeight = enemies[index].height;
            // Holds up to 20 distinct tower ids already damaged, so a tower along several edges is
            // hit once.
            int[] seen = new int[20];

            for (int i = 0; i < seen.length; ++i) {
                seen[i] = -1;
            }

            // The row above and the row below are scanned from one cell left of the tower to one
            // cell right of it, which includes the diagonal corners.
            for (int x = cellX - 1; x <= cellX + cellWidth; ++x) {
                if (x >= 0 && x < owners.length) {
                    if (cellY - 1 >= 0 && cellY - 1 < owners[0].length && owners[x][cellY - 1] > -1) {
                        short owner = owners[x][cellY - 1];
                        int found = 0;
                        for (int k = 0; k < seen.length; ++k) {
                            if (owner == seen[k]) {
                                found = 1;
                            }
                        }
                        if (found == 0) {
                            for (int k = 0; k < seen.length; ++k) {
                                if (seen[k] == -1) {
                                    seen[k] = owner;
                                    break;
                                }
                            }
                            damageEnemy(owner, true, null, 20, 2);
                        }
                    }

                    if (cellY + cellHeight >= 0 && cellY + cellHeight < owners[0].length && owners[x][cellY + cellHeight] > -1) {
                        short owner = owners[x][cellY + cellHeight];
                        int found = 0;
                        for (int k = 0; k < seen.length; ++k) {
                            if (owner == seen[k]) {
                                found = 1;
                            }
                        }
                        if (found == 0) {
                            for (int k = 0; k < seen.length; ++k) {
                                if (seen[k] == -1) {
                                    seen[k] = owner;
                                    break;
                                }
                            }
                            damageEnemy(owner, true, null, 20, 2);
                        }
                    }
                }
            }

            // The left and right columns are scanned over the tower's own rows only, because the
            // corners were covered above.
            for (int y = cellY; y < cellY + cellHeight; ++y) {
                if (y >= 0 && y < owners[0].length) {
                    if (cellX - 1 >= 0 && cellX - 1 < owners.length && owners[cellX - 1][y] > -1) {
                        short owner = owners[cellX - 1][y];
                        int found = 0;
                        for (int k = 0; k < seen.length; ++k) {
                            if (owner == seen[k]) {
                                found = 1;
                            }
                        }
                        if (found == 0) {
                            for (int k = 0; k < seen.length; ++k) {
                                if (seen[k] == -1) {
                                    seen[k] = owner;
                                    break;
                                }
                            }
                            damageEnemy(owner, true, null, 20, 2);
                        }
                    }

                    if (cellX + cellWidth >= 0 && cellX + cellWidth < owners.length && owners[cellX + cellWidth][y] > -1) {
                        short owner = owners[cellX + cellWidth][y];
                        int found = 0;
                        for (int k = 0; k < seen.length; ++k) {
                            if (owner == seen[k]) {
                                found = 1;
                            }
                        }
                        if (found == 0) {
                            for (int k = 0; k < seen.length; ++k) {
                                if (seen[k] == -1) {
                                    seen[k] = owner;
                                    break;
                                }
                            }
                            damageEnemy(owner, true, null, 20, 2);
                        }
                    }
                }
            }

            return 1;
        }
        return -1;
    }

    /**
     * Applies one hit to tower index and returns 5, or 0 for a negative index. damage -1 means the
     * default: 10, or mover.getDelay() when a ball hits. Towers at 0 hp or below start their
     * buildTicks countdown, and drawGameplay removes a tower once that reaches 0.
     */
    public static int damageEnemy(int index, boolean chained, Mover mover, int damage, int mode) {
        int result = 0;
        if (index >= 0) {
            short[][] owners = tileMapD;
            // Only towers of typeId 10 or 11 record the ball's hitCounter as scoreBonus, check
            // one-sided hits and start buildTicks on any hit.
            if (enemies[index].typeId == 10 || enemies[index].typeId == 11) {
                if (mover != null) {
                    enemies[index].scoreBonus = mover.hitCounter;
                    ++mover.hitCounter;
                    if (enemies[index].stats[0] == 15) {
                        // stats 15 to 18 are one-sided. 15 takes damage only from a ball at or
                        // below its bottom edge, 16 only from above its top, 17 only from at or
                        // right of its right edge, and 18 only from at or left of its left edge.
                        // Rejected hits still return 5.
                        if (mover.y < 3840 + (enemies[index].gridY + enemies[index].height) * 1024) {
                            return 5;
                        }
                    } else if (enemies[index].stats[0] == 16) {
                        if (mover.y > 3840 + enemies[index].gridY * 1024) {
                            return 5;
                        }
                    } else if (enemies[index].stats[0] == 17) {
                        if (mover.x < 1792 + (enemies[index].gridX + enemies[index].width) * 1024) {
                            return 5;
                        }
                    } else if (enemies[index].stats[0] == 18 && mover.x > 1792 + enemies[index].gridX * 1024) {
                        return 5;
                    }
                } else if (mode == 1 && (enemies[index].stats[0] == 16 || enemies[index].stats[0] == 17 || enemies[index].stats[0] == 18)) {
                    return 5;
                }

                // The countdown starts once, at 5 frames for stats 2 and 1 for the rest. A
                // buildTicks below 0 means it has not started.
                if (enemies[index].stats[0] != -1 && enemies[index].buildTicks < 0) {
                    if (enemies[index].stats[0] == 2) {
                        enemies[index].buildTicks = 5;
                    } else {
                        enemies[index].buildTicks = 1;
                    }
                }
            }

            if (damage == -1) {
                damage = 10;
                if (mover != null) {
                    damage = mover.getDelay();
                }
            }

            dirty = true;
            // Only grounded towers lose hp. The rest of the method still runs for others,
            // including upgrade and the overlay.
            if (enemies[index].grounded) {
                enemies[index].hp -= damage;
            }

            if (enemies[index].hp <= 0) {
                // A broken stats-12 tower frees its cells. If a second layer exists, the staged
                // layer swap starts, and updateGameplay does nothing else until it finishes.
                if (enemies[index].stats[0] == 12) {
                    for (int dx = 0; dx < enemies[index].width; ++dx) {
                        for (int dy = 0; dy < enemies[index].height; ++dy) {
                            owners[enemies[index].gridX + dx][enemies[index].gridY + dy] = -1;
                        }
                    }

                    if (tileMapB != null && tileMapB[0] != null) {
                        tileTransition = true;
                        pendingTiles = 0;
                        tileTransitionIndex = 0;
                    }
                }

                if (enemies[index].hp <= 0 && enemies[index].buildTicks < 0) {
                    enemies[index].buildTicks = 1;
                    if (mover != null) {
                        enemies[index].scoreBonus = mover.hitCounter;
                        ++mover.hitCounter;
                    }
                }
            } else {
                enemies[index].upgrade();
            }

            if (index >= 0 && enemies[index] != null) {
                // A non-negative towerTable column 9 gives the tower a new overlay Actor at the
                // tower's screen position: 4 px per cell from the origin at 7 px, 15 px.
                if (towerTable[enemies[index].type][9] >= 0) {
                    enemies[index].overlay = new Actor((byte) 1, 0, 0, new int[]{towerTable[enemies[index].type][10], 0, 0}, (short) ((byte) (71 + (byte) towerTable[enemies[index].type][7])));
                    enemies[index].overlay.setPosition(enemies[index].gridX * 4 + 7 << 8, enemies[index].gridY * 4 + 15 << 8);
                }

                enemies[index].onTouch(enemies[index].gridX * 4 + 7, enemies[index].gridY * 4 + 15);
            }

            dirty = true;
            result = 5;
        }

        return result;
    }

    /**
     * Clears the previous level, resets the combo and clock, loads the map or the card round, and
     * gives the player one ball attached to a new paddle.
     */
    private static void startLevel(int level) {
        firstFrame = true;
        limitFlag = true;
        clearLevel();
        comboLevel = 0;
        comboTicks = 0;
        timeRemaining = 180000L;
        // Levels below 95 become the current level. currentLevel 35 and above selects the card
        // round instead of a level map.
        if (level < 90 || level >= 90 && level < 95) {
            currentLevel = level;
        }

        if (currentLevel >= 35) {
            setupCards();
        } else {
            loadLevel(level);
        }

        // Every level gets new arrays: 7 ball slots though splitBalls stops at 5, 50 shot slots
        // though spawnShot stops at 6, 50 capsules and 5 messages.
        projectiles = new Mover[7];
        shots = new Actor[50];
        capsules = new Actor[50];
        messages = new Actor[5];
        Actor.labels = new String[5];
        messageQueue = new String[5];
        queueCount = 0;
        messageCounter = 0;
        messageLimit = 0;
        timerActive = false;
        timerVisible = true;
        player = new Paddle();
        // clearLevel has set projectileCount to 0, so this first ball goes in slot 0, at y 108.5
        // px, with xVel speed / 3.
        projectiles[projectileCount] = new Mover(player.xint, 27776, computeSpeed() / 3, computeSpeed(), (byte) 0);
        projectiles[projectileCount].onPlayer = true;
        ++projectileCount;
        keysDown = 0;
        keysPressed = 0;
        System.gc();
    }

    /**
     * Draws a block of tiles whose frames come from tileMapC. Without a cell, it searches for the
     * last cell whose tileData entry equals group << 4 ^ type, the same nibble pair findTileType
     * uses.
     */
    public static void drawTileBlock(Graphics g, int type, int group, int x, int y, int cols, int rows, int cellX, int cellY) {
        byte key = (byte) ((byte) ((byte) group << 4) ^ (byte) type);
        if (cellX < 0 || cellY < 0) {
            for (int i = 0; i < tileMapC.length; ++i) {
                for (int k = 0; k < tileMapC[0].length; ++k) {
                    if ((tileMapC[i][k] & 255) > 0 && (tileData[(tileMapC[i][k] & 255) - 1] & 255) == (key & 255)) {
                        cellX = i;
                        cellY = k;
                    }
                }
            }
        }

        if (cellX >= 0) {
            // Groups 7 to 10 with type below 5 draw only two frames, the cell and its right
            // neighbour, 4 px apart.
            if (group >= 7 && group <= 10 && type < 5) {
                spriteSheet.drawFrame(g, tileMapC[cellX][cellY] - 1, x, y, 0);
                spriteSheet.drawFrame(g, tileMapC[cellX + 1][cellY] - 1, x + 4, y, 0);
                return;
            }

            // Other blocks are drawn as 9-slice from a 3 by 3 frame layout starting at the cell:
            // first, middle or last part per column and row. Example: 4 columns use parts 0, 1, 1,
            // 2, and 2 rows use parts 0 and 2.
            for (int col = 0; col < cols; ++col) {
                for (int row = 0; row < rows; ++row) {
                    int partX;
                    if (col == 0) {
                        partX = 0;
                    } else if (col == cols - 1) {
                        partX = 2;
                    } else {
                        partX = 1;
                    }

                    int partY;
                    if (row == 0) {
                        partY = 0;
                    } else if (row == rows - 1) {
                        partY = 2;
                    } else {
                        partY = 1;
                    }

                    if (tileMapC[cellX + partX][cellY + partY] > 0) {
                        spriteSheet.drawFrame(g, tileMapC[cellX + partX][cellY + partY] - 1, x + col * 4, y + row * 4, 0);
                    }
                }
            }
        }
    }

    /**
     * Puts a Tower in the first free slot and marks its cells in owners. enemyCount is raised to
     * cover the highest slot used.
     */
    private static void spawnTower(int x, int y, int width, int height, int cell, short[][] owners, int group) {
        if (enemies == null) {
            return;
        }

        int slot;
        for (slot = 0; slot < enemies.length && enemies[slot] != null; ++slot) {
            ;
        }

        int type;
        // cell is an id plus 1, so tileData[cell - 1] holds its type (low nibble) and group (high
        // nibble).
        if ((type = findTileType(tileData[cell - 1] & 15, (tileData[cell - 1] & 255) >> 4)) >= 0) {
            enemies[slot] = new Tower(x, y, width, height, type);
            enemies[slot].tileId = slot;
            enemies[slot].upgradeLevel = group;
            if (group < 0) {
                enemies[slot].upgradeLevel = 0;
            }
        }

        byte key = tileData[cell - 1];

        // matchX and matchY end at the last tileMapC cell whose tileData equals this cell's, the
        // same search drawTileBlock does.
        for (int i = 0; i < tileMapC.length; ++i) {
            for (int k = 0; k < tileMapC[0].length; ++k) {
                if ((tileMapC[i][k] & 255) > 0 && (tileData[(tileMapC[i][k] & 255) - 1] & 255) == (key & 255)) {
                    enemies[slot].matchX = i;
                    enemies[slot].matchY = k;
                }
            }
        }

        enemies[slot].markOccupied(owners);
        if (slot >= enemyCount) {
            enemyCount = slot + 1;
        }

    }

    /**
     * Linear search; the first row with column 1 equal to low and column 2 equal to high wins, or
     * -1.
     */
    public static int findTileType(int low, int high) {
        for (int i = 0; i < towerTable.length; ++i) {
            if (low == towerTable[i][1] && high == towerTable[i][2]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Swaps in the second layer over many frames. Phase 0 removes the towers of one tileMapD
     * column per frame, phase 1 places one tileMapB row per frame, and phase 2 attaches the
     * spawnTable capsules whose layer is index + 1, then ends the swap.
     */
    private static void updateEnemyTransition(int index) {
        if (pendingTiles == 0) {
            if (tileTransitionIndex < tileMapD.length) {
                for (int i = 0; i < tileMapD[tileTransitionIndex].length; ++i) {
                    removeEnemy(tileMapD[tileTransitionIndex][i]);
                }

                ++tileTransitionIndex;
            } else {
                tileTransitionIndex = 0;
                ++pendingTiles;
            }
        } else if (pendingTiles == 1) {
            if (tileTransitionIndex < tileMapB[0].length) {
                placeTiles(tileMapB, tileMapD, 0, tileTransitionIndex);
                ++tileTransitionIndex;
            } else {
                ++pendingTiles;
            }
        } else if (pendingTiles == 2) {
            // Each capsule goes into the first empty of the tower's four capsule slots. If all
            // four are taken, the value is dropped.
            for (int i = 0; i < spawnTable.length / 4; ++i) {
                if (spawnTable[i * 4] == index + 1 && tileMapD[spawnTable[i * 4 + 1]][spawnTable[i * 4 + 2]] >= 0) {
                    for (int k = 0; k < 4; ++k) {
                        if (enemies[tileMapD[spawnTable[i * 4 + 1]][spawnTable[i * 4 + 2]]].capsuleKinds[k] == 0) {
                            enemies[tileMapD[spawnTable[i * 4 + 1]][spawnTable[i * 4 + 2]]].capsuleKinds[k] = (short) spawnTable[i * 4 + 3];
                            break;
                        }
                    }
                }
            }

            tileTransition = false;
            tileMapB = null;
        }

    }

    /**
     * Clears the tower object and every tileMapD cell that holds its id.
     */
    private static void removeEnemy(int id) {
        if (id >= 0 && enemies[id] != null) {
            enemies[id].highlightCells();
            enemies[id].sprite = null;
            enemies[id].overlay = null;
            enemies[id] = null;
        }

        for (int x = 0; x < tileMapD.length; ++x) {
            for (int y = 0; y < tileMapD[x].length; ++y) {
                if (tileMapD[x][y] == id) {
                    tileMapD[x][y] = -1;
                }
            }
        }

    }

    /**
     * Places towers from source into target. With onlyRow -1, every y is scanned; otherwise
     * only y = onlyRow. A tower's size comes from towerTable columns 5 and 6. A 0 there means
     * stretch along x to a tile of group 14, or down y to a tile of group 15.
     */
    private static void placeTiles(short[][] source, short[][] target, int group, int onlyRow) {
        // With a single row, an onlyRow past the end does nothing, which lets the staged swap call
        // it row by row without a bound check.
        int endRow;
        if (onlyRow != -1) {
            if (onlyRow >= source[0].length) {
                return;
            }

            endRow = onlyRow + 1;
        } else {
            onlyRow = 0;
            endRow = source[0].length;
        }

        for (int y = onlyRow; y < endRow; ++y) {
            for (int x = 0; x < source.length; ++x) {
                int cell;
                int type;
                // Empty cells (0) and cells whose type has no towerTable row are skipped.
                if ((cell = (source[x][y] & 255) - 1) >= 0 && (type = findTileType(tileData[cell] & 15, (tileData[cell] & 255) >> 4)) >= 0) {
                    int endX;
                    int endY;
                    if (towerTable[type][5] == 0 && towerTable[type][6] == 0) {
                        // A stretch includes its marker cell. Example: a tower at x 2 with a
                        // group-14 cell at x 5 gets width 5 - 2 + 1 = 4; with no marker it runs to
                        // the map edge.
                        for (endX = x; endX < source.length && (source[endX][y] <= 0 || (tileData[source[endX][y] - 1] & 255) >> 4 != 14); ++endX) {
                            ;
                        }

                        for (endY = y; endY < source[0].length && (source[x][endY] <= 0 || (tileData[source[x][endY] - 1] & 255) >> 4 != 15); ++endY) {
                            ;
                        }
                    } else if (towerTable[type][5] == 0) {
                        endY = y;

                        for (endX = x; endX < source.length && (source[endX][y] <= 0 || (tileData[source[endX][y] - 1] & 255) >> 4 != 14); ++endX) {
                            ;
                        }
                    } else if (towerTable[type][6] == 0) {
                        endX = x;

                        for (endY = y; endY < source[0].length && (source[x][endY] <= 0 || (tileData[source[x][endY] - 1] & 255) >> 4 != 15); ++endY) {
                            ;
                        }
                    } else {
                        endX = x + towerTable[type][5] - 1;
                        endY = y + towerTable[type][6] - 1;
                    }

                    spawnTower(x, y, endX - x + 1, endY - y + 1, source[x][y] & 255, target, group);
                }
            }
        }

    }

    /**
     * Builds a level from pack /l, which is read entry by entry without caching: entry 0 is
     * tileData, entry 80 the frame layout for tileMapC, and entry 13 + level the map, e.g. entry
     * 13 for level 0. On any exception levelTileA is left null.
     */
    private static void loadLevel(int level) {
        activeEnemies = 1;
        pixelMap = null;
        enemies = null;
        enemies = new Tower[80];
        enemyCount = 0;
        levelTileA = null;
        tileMapD = null;

        try {
            mapLayers = 0;
            loadResource("/l", false);
            tileData = readResource(0);

            for (int i = 0; i < tileData.length; ++i) {
                tileData[i] = (byte) (tileData[i] & 255);
            }

            byte[] cellBytes;
            // Map entries start with width and height bytes, then a layer count byte (read only
            // for level maps), with cells from byte 4.
            byte width = (cellBytes = readResource(80))[0];
            byte height = cellBytes[1];
            tileMapC = new short[width][height];
            byte[] cells = new byte[width * height];
            System.arraycopy(cellBytes, 4, cells, 0, width * height);

            for (int y = 0; y < height; ++y) {
                for (int x = 0; x < width; ++x) {
                    // Cells are stored row by row (x + y * width) and turned into [x][y].
                    // nextTileByte shifts every id up by one, so 0 means empty.
                    tileMapC[x][y] = (short) (nextTileByte(cells[x + y * width]) & 255);
                }
            }

            byte[] levelBytes;
            mapWidth = (levelBytes = readResource(13 + level))[0];
            mapHeight = levelBytes[1];
            mapLayers = levelBytes[2];
            byte[] bodyCells = new byte[mapWidth * mapHeight];
            System.arraycopy(levelBytes, 4, bodyCells, 0, mapWidth * mapHeight);
            levelTileA = new short[mapWidth][mapHeight];
            tileMapD = new short[mapWidth][mapHeight];

            for (int x = 0; x < tileMapD.length; ++x) {
                for (int y = 0; y < tileMapD[0].length; ++y) {
                    tileMapD[x][y] = -1;
                }
            }

            peakEnemies = 0;

            for (int y = 0; y < mapHeight; ++y) {
                for (int x = 0; x < mapWidth; ++x) {
                    levelTileA[x][y] = (short) (nextTileByte(bodyCells[x + y * mapWidth]) & 255);
                    // peakEnemies counts non-empty cells here. drawBackground later replaces it
                    // with the real tower count.
                    if (levelTileA[x][y] != 0) {
                        ++peakEnemies;
                    }
                }
            }

            int length = levelBytes.length;
            tileMapB = null;
            // Only the block after the first layer is read into tileMapB, however large mapLayers
            // is.
            if (mapLayers > 0) {
                int layerStart = 4 + mapWidth * mapHeight;
                byte[] layerCells = new byte[mapWidth * mapHeight];
                System.arraycopy(levelBytes, layerStart, layerCells, 0, mapWidth * mapHeight);
                tileMapB = new short[mapWidth][mapHeight];

                for (int y = 0; y < mapHeight; ++y) {
                    for (int x = 0; x < mapWidth; ++x) {
                        tileMapB[x][y] = (short) (nextTileByte(layerCells[x + y * mapWidth]) & 255);
                    }
                }
            }

            placeTiles(levelTileA, tileMapD, 0, -1);
            spawnTable = new int[100];
            int spawnCount = 0;
            int spawnStart;
            // Spawn records start after the 4-byte header, mapLayers + 1 cell blocks and 3 more
            // bytes.
            if ((spawnStart = 4 + mapWidth * mapHeight * (mapLayers + 1) + 3) < length) {
                byte[] spawnData = new byte[length - spawnStart];
                System.arraycopy(levelBytes, spawnStart, spawnData, 0, length - spawnStart);
                int p = 0;

                while (p < spawnData.length) {
                    // Records 20 and 21 describe capsules. Record 22 is skipped as 21 bytes and
                    // record 1 moves on 3 bytes.
                    if (spawnData[p] != 20 && spawnData[p] != 21) {
                        if (spawnData[p] == 22) {
                            p += 21;
                            continue;
                        }

                        if (spawnData[p] == 1) {
                            p += 3;
                        }

                        continue;
                    }

                    int bonus = 0;
                    if (spawnData[p] == 21) {
                        bonus = 1;
                    }

                    p += 2;
                    // Coordinates are 16-bit little-endian values made signed by subtracting 65536
                    // above 32768. Dividing by 4 turns pixels into 4 px cells.
                    int rawX = (spawnData[p++] & 255) + ((spawnData[p++] & 255) << 8);
                    int rawY = (spawnData[p++] & 255) + ((spawnData[p++] & 255) << 8);
                    if (rawX > 32768) {
                        rawX -= 65536;
                    }

                    if (rawY > 32768) {
                        rawY -= 65536;
                    }

                    int layer = 0;
                    int cellX = rawX / 4;
                    int cellY = rawY / 4;
                    ++p;
                    // Capsule value is the stored 16-bit number plus 1, plus 50 for record 21.
                    // Example: a stored 3 in a record 21 gives 54.
                    int value = (spawnData[p++] & 255) + ((spawnData[p++] & 255) << 8) + 1 + bonus * 50;
                    if (cellY >= 0 && cellX >= 0) {
                        // A y past the map height addresses a later layer stacked below. Example:
                        // height 20 and cell y 25 give layer 1, row 5, which waits in spawnTable.
                        if (cellY >= mapHeight) {
                            int targetLayer = cellY / mapHeight;
                            int targetY = cellY % mapHeight;
                            spawnTable[spawnCount * 4] = targetLayer;
                            spawnTable[spawnCount * 4 + 1] = cellX;
                            spawnTable[spawnCount * 4 + 2] = targetY;
                            spawnTable[spawnCount * 4 + 3] = value;
                            ++spawnCount;
                            continue;
                        }

                        if (cellX >= mapWidth) {
                            layer = cellX / mapWidth;
                            cellX %= mapWidth;
                        }

                        // Layer-0 capsules attach at once to the tower covering the cell. Entries
                        // whose x was past the width have a layer above 0 and are not attached.
                        if (layer == 0 && tileMapD[cellX][cellY] >= 0) {
                            for (int k = 0; k < 4; ++k) {
                                if (enemies[tileMapD[cellX][cellY]].capsuleKinds[k] == 0) {
                                    enemies[tileMapD[cellX][cellY]].capsuleKinds[k] = (short) value;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            resetResourceState();
        } catch (Exception exception) {
            levelTileA = null;
            exception.printStackTrace();
        }

        System.gc();
    }

    /**
     * Adds 1 with byte wrap-around, so a stored 0xFF becomes 0 (empty) and any other byte b
     * becomes b + 1. Readers subtract 1 before indexing tileData.
     */
    private static byte nextTileByte(byte value) {
        return value == 255 ? 0 : (byte) (value + 1);
    }

    /**
     * Blits the back buffer under the HUD. On the first frame after a level load it takes the
     * starting tower count, and after damage it recounts.
     */
    private static void drawBackground(Graphics g) {
        if (pixelMap == null) {
            try {
                int w = mapWidth * 4 >> 1;
                int h = mapHeight * 4 - 13;
                Image.createImage(w, h).getGraphics().drawImage(backBuffer, -7, -3, 0);
                pixelMap = new short[w * h];
            } catch (Exception exception) {
            }

            // Counting with resetPeak sets peakEnemies to the towers present at start, which is
            // the figure computeSpeed measures progress against.
            activeEnemies = -1;
            liveEnemies = -1;
            peakEnemies = 0;
            countTowers(true);
            dirty = false;
        } else if (dirty) {
            Hud.clipArea(backGraphics);
            countTowers(false);
            dirty = false;
        }

        g.drawImage(backBuffer, 0, 12, 0);
    }

    /**
     * activeEnemies counts grounded towers and liveEnemies all towers in the first enemyCount
     * slots. Nothing changes when there is no tower array.
     */
    private static void countTowers(boolean resetPeak) {
        if (enemies != null) {
            activeEnemies = 0;
            liveEnemies = 0;

            for (int i = 0; i < enemyCount; ++i) {
                if (enemies[i] != null) {
                    if (enemies[i].grounded) {
                        ++activeEnemies;
                    }

                    ++liveEnemies;
                }
            }

            if (resetPeak) {
                peakEnemies = liveEnemies;
            }

        }
    }

    /**
     * Passes its argument as the shot kind with yOffset 0, so the 200 ms limit and the alternating
     * ends apply.
     */
    public static void fireShot(int score) {
        spawnShot(score, 0);
    }

    /**
     * At most 6 shots exist at once. Calls with yOffset 0 are limited to one per 200 ms and
     * alternate between the paddle's two ends, 2 px in from each edge.
     */
    private static void spawnShot(int kind, int yOffset) {
        if (shotCount >= 6) {
            return;
        }

        if (yOffset == 0 && System.currentTimeMillis() - lastFireMillis <= 200L) {
            return;
        }

        lastFireMillis = System.currentTimeMillis();
        fireToggle = !fireToggle;
        int x = 0;
        if (kind == 0) {
            if (fireToggle) {
                // Example: paddle centre at 50 px and width 16 place shots at 56 px and 44 px.
                // Kinds other than 0 start at x 0.
                x = (player.xint >> 8) + paddleWidths[player.level] / 2;
                x = x - 2 << 8;
            } else {
                x = (player.xint >> 8) - paddleWidths[player.level] / 2;
                x = x + 2 << 8;
            }
        }

        int y = player.yint;
        Actor shot = new Actor((byte) 4, x, y + yOffset, new int[]{kind}, (short) -1);
        shots[shotCount++] = shot;
    }

    /**
     * Updates every shot and removes those that reach state 0 by moving the last shot into the gap
     * and revisiting that slot.
     */
    private static void updateShots() {
        for (int i = 0; i < shotCount; ++i) {
            shots[i].update();
            if (shots[i].state == 0) {
                --shotCount;
                shots[i] = shots[shotCount];
                shots[shotCount] = null;
                --i;
            }
        }

    }

    private static void drawShots(Graphics g) {
        for (int i = 0; i < shotCount; ++i) {
            shots[i].drawShadow(g);
        }

    }

    /**
     * Also drops the array, so spawnShot needs startLevel to make a new one.
     */
    private static void clearShots() {
        for (int i = 0; i < shotCount; ++i) {
            shots[i] = null;
        }

        shots = null;
        shotCount = 0;
    }

    /**
     * Needs at least 2 breakable enemies left (breakableCount holds that count) and a free slot
     * among 50. Kind 10 picks a kind from 1 to 10 at random. Returns -1 when refused.
     */
    public static int spawnCapsule(int kind, int x, int y, int vel, int srcHeight) {
        if (kind == 0) {
            return -1;
        } else if (breakableCount < 2) {
            return -1;
        } else if (capsuleCount >= 50 && kind != 51) {
            return -1;
        } else {
            int index = 0;
            // Only kinds 1 to 10 create a capsule, placed vel px right and srcHeight px below the
            // given point. Higher kinds return 0 without adding one.
            if (kind <= 10) {
                int bx = x + (vel << 8);
                int by = y + (srcHeight << 8);
                if (kind == 10) {
                    index = randomInt(10) + 1;
                } else {
                    index = kind;
                }

                Actor capsule = new Actor((byte) 2, bx, by, new int[]{index}, (short) 33);
                capsules[capsuleCount++] = capsule;
            }

            return index;
        }
    }

    /**
     * Capsules are removed below 189 - params[4] px. They are collected on touching the paddle
     * while player flag 32 is clear and they are above 128 px. collectCapsule swap-removes the
     * capsule, so the same index is visited again.
     */
    private static void updateCapsules() {
        for (int i = 0; i < capsuleCount; ++i) {
            capsules[i].applyMotion();
            if (capsules[i].y >> 8 > 117 - capsules[i].params[4] + 72) {
                --capsuleCount;
                capsules[i] = capsules[capsuleCount];
                capsules[capsuleCount] = null;
                --i;
            } else if ((player.flags & 32) == 0 && capsules[i].overlaps(player) && capsules[i].y < 32768) {
                collectCapsule(i);
                --i;
            }
        }

    }

    /**
     * Applies a collected capsule by kind, shows text entry 66 + kind, then swap-removes it. Kind 4
     * releases any attached balls before splitting.
     */
    private static void collectCapsule(int index) {
        addMessage(new String(getText(67 + capsules[index].params[0] - 1)), 0, 4);
        switch (capsules[index].params[0]) {
            case 1:
                // Kind 1 is an extra life up to 99. Bit 4 is raised wherever lives change.
                if (lives < 99) {
                    lives++;
                }

                redrawFlags |= 4;
                break;
            case 2:
                player.increaseLevel();
                break;
            case 3:
                player.decreaseLevel();
                break;
            case 4:
                for (int i = 0; i < projectileCount; ++i) {
                    if (projectiles[i].onPlayer) {
                        projectiles[i].launch();
                    }
                }

                splitBalls(2);
                break;
            case 5:
                addMoney(500L);
                break;
            case 6:
                // Kind 6 sets player flag 4, which checkCompletion clears again after a lost ball.
                player.addFlag(4);
                player.actor.setAnimation((byte) 0);
                break;
            // Kind 7 raises the barrier to comboStep. Starting from an empty barrier also restarts
            // the bar's grow animation in drawGameplay.
            case 7:
                if (comboLevel < comboStep) {
                    if (comboLevel <= 0) {
                        comboOffset = 0;
                    }

                    comboLevel = comboStep;
                }
                break;
            // Kind 8 affects only balls of type 0.
            case 8:
                for (int i = 0; i < projectileCount; ++i) {
                    if (projectiles[i].type == 0) {
                        projectiles[i].clearFlags();
                        projectiles[i].scaleUp();
                    }
                }
                break;
            // Kind 9 gives every ball flag 1. In collideBall that flag skips the contact search
            // and lets the ball pass through towers other than shooters.
            case 9:
                for (int i = 0; i < projectileCount; ++i) {
                    projectiles[i].addFlags(1);
                }
                break;
            default:
                break;
        }

        // Swap-removal. The caller steps its index back so the moved capsule is not skipped.
        --capsuleCount;
        capsules[index] = capsules[capsuleCount];
        capsules[capsuleCount] = null;
    }

    private static void drawCapsules(Graphics g) {
        for (int i = 0; i < capsuleCount; ++i) {
            capsules[i].drawIcon(g);
        }

    }

    /**
     * Shows text at once if at least 2 frames passed since the last one and fewer than 5 are
     * shown; otherwise it queues up to 5. While a message is showing, priorities above
     * messageLimit are dropped. With messageLimit 0, capsule texts (priority 4) are dropped while
     * another message is up.
     */
    public static void addMessage(String text, int style, int priority) {
        if (messageCount > 0) {
            if (priority > messageLimit) {
                return;
            }

            if (priority <= messageLimit) {
                messageCounter = 2;
            }
        }

        if (messageCount < 5) {
            for (int i = 0; i < messageCount; ++i) {
                // Duplicates are compared by reference, so only the same String object counts as
                // already shown.
                if (Actor.labels[i] == text) {
                    return;
                }
            }

            if (messageCounter >= 2) {
                Actor.labels[messageCount] = text;
                messages[messageCount] = new Actor((byte) 3, player.xint, 51200, new int[]{messageCount, style}, (short) -1);
                ++messageCount;
                messageCounter = 0;
            } else if (queueCount < 5) {
                messageQueue[queueCount] = text;
                ++queueCount;
            }

            redrawFlags = 8192;
        }

    }

    /**
     * Promotes at most one queued text per call, and only when 2 calls have passed since the last
     * message appeared. It then lets every shown message age.
     */
    private static void updateMessageQueue() {
        int i;
        ++messageCounter;
        if (messageCounter >= 2 && queueCount > 0 && messageCount < 5) {
            Actor.labels[messageCount] = messageQueue[0];
            messages[messageCount] = new Actor((byte) 3, player.xint, 51200, new int[]{messageCount}, (short) -1);
            ++messageCount;
            messageCounter = 0;
            --queueCount;

            for (i = 0; i < queueCount; ++i) {
                messageQueue[i] = messageQueue[i + 1];
            }

            messageQueue[queueCount] = null;
        }

        // Expired messages are swap-removed. The moved one gets its new slot in params[0], and
        // Actor.labels moves with it so slot and label stay matched.
        for (i = 0; i < messageCount; ++i) {
            messages[i].expire();
            if (messages[i].state == 0) {
                --messageCount;
                messages[i] = messages[messageCount];
                messages[i].params[0] = i;
                Actor.labels[i] = Actor.labels[messageCount];
                messages[messageCount] = null;
                Actor.labels[messageCount] = null;
                --i;
                redrawFlags = 32;
            }
        }

    }

    /**
     * Only the first message slot is drawn.
     */
    private static void drawMessages(Graphics g) {
        if (messageCount > 0) {
            messages[0].drawMessage();
        }

    }

    /**
     * Drives the card round. cardState 0 waits for the timer to start, 1 runs the cards, and 2
     * closes the round and moves to screen 18. The card cursor restarts its animation every 5 to
     * 10 seconds.
     */
    private static void updateCardRound() {
        if ((player.flags & 32) != 0) {
            return;
        }

        if (nowMillis > nextSpawnMillis) {
            nextSpawnMillis = nowMillis + 5000 + randomInt(5000);
            cardCursor.setAnimation((byte) 0);
        }

        Mover mover = projectiles[0];
        switch (cardState) {
            case 0:
                if (mover == null) {
                    return;
                }

                if (timerActive) {
                    cardState = 1;
                    return;
                }
                break;
            case 1:
                if (mover == null) {
                    return;
                }

                moveCards();
                return;
            case 2:
                closeCards();
                setScreenState(18);
                break;
            default:
                break;
        }

    }

    /**
     * Moves every card. A card touching the paddle costs a life and pauses the round, and any ball
     * contact flagged in cardHitSaved starts its fall. When no card is left the round moves to
     * state 2.
     */
    private static void moveCards() {
        boolean allEmpty = true;
        int step;
        // Cards move 1 px (256) per frame, with a positive step while scrollUp is set.
        if (scrollUp) {
            step = 256;
        } else {
            step = -256;
        }

        int index = -1;

        for (int r = 0; r < 2; ++r) {
            for (int c = 0; c < 4; ++c) {
                ++index;
                if (cardGrid[r][c] != null) {
                    cardGrid[r][c].move(step, scrollDown);
                    // The paddle is hit. The card is removed, the death sequence starts, and at 0
                    // lives the 10000 penalty and game over follow. The round waits in state 0
                    // until the clock restarts.
                    if (cardGrid[r][c].overlapsBox(player)) {
                        cardGrid[r][c] = null;
                        player.addFlag(32);
                        resetLevelState();
                        --lives;
                        if (lives <= 0) {
                            spendMoney(10000L);
                            endState = 3;
                        }

                        redrawFlags |= 4;
                        cardState = 0;
                        timerActive = false;
                        return;
                    }

                    // A hit starts the fall only when the previous frame had none. cardBounced
                    // alternates during steady contact, so startFalling runs at most every other
                    // frame.
                    if (cardHitSaved[index]) {
                        cardHitSaved[index] = false;
                        if (!cardBounced[index]) {
                            cardBounced[index] = true;
                            cardGrid[r][c].startFalling();
                        } else {
                            cardBounced[index] = false;
                        }
                    } else {
                        cardBounced[index] = false;
                    }

                    // A card is dropped when params[1] goes negative or it falls below 128 px. The
                    // round still counts it this frame, so the end comes one frame after the last
                    // card goes.
                    if (cardGrid[r][c].params[1] < 0) {
                        cardGrid[r][c] = null;
                    } else if (cardGrid[r][c].y > 32768) {
                        cardGrid[r][c] = null;
                    }

                    allEmpty = false;
                }
            }
        }

        if (allEmpty) {
            cardState = 2;
            return;
        }

        // scrollDown is cleared, then checkBounds runs on the remaining cards until scrollDown is
        // true again.
        scrollDown = false;

        for (int r = 0; r < 2; ++r) {
            for (int c = 0; c < 4; ++c) {
                if (cardGrid[r][c] != null) {
                    cardGrid[r][c].checkBounds();
                    if (scrollDown) {
                        break;
                    }
                }
            }

            if (scrollDown) {
                return;
            }
        }
    }

    /**
     * Cards are drawn with drawLinked, which receives the graphics context; cards share the cursor
     * set in resetCards.
     */
    private static void drawCards(Graphics g) {
        for (int r = 0; r < 2; ++r) {
            for (int c = 0; c < 4; ++c) {
                if (cardGrid[r][c] != null) {
                    cardGrid[r][c].drawLinked(g);
                }
            }
        }

    }

    /**
     * The sprite and flag arrays are created only while sprite 112 is absent. closeCards drops
     * them, so the next round creates them again.
     */
    private static void setupCards() {
        if (sprites[112] == null) {
            loadResource("/bg", true);
            loadSprite(112, 3);
            resetResourceState();
            cardCursor = new Actor((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 112);
            cardGrid = new Actor[2][4];
            cardHitNow = new boolean[8];
            cardHitSaved = new boolean[8];
            cardBounced = new boolean[8];
        }

        resetCards();
    }

    /**
     * Places 8 cards, 4 per row, at x 33.5 px plus 11 px per column, with rows at 18 px and 25 px.
     * Both rows use cardRows value 3.
     */
    private static void resetCards() {
        cardState = 0;
        scrollUp = true;
        scrollDown = false;
        int spawnY = 4608;

        for (int r = 0; r < 2; ++r) {
            for (int c = 0; c < 4; ++c) {
                cardGrid[r][c] = new Actor((byte) 13, 8576 + c * 2816, spawnY, new int[]{cardRows[r]}, (short) 112);
                cardGrid[r][c].linked = cardCursor;
            }

            spawnY += 1792;
        }

        for (int i = 0; i < 8; ++i) {
            cardBounced[i] = false;
        }

        nextSpawnMillis = nowMillis + 5000 + randomInt(5000);
        cardCursor.setAnimation((byte) 0);
    }

    /**
     * Frees sprite 112 and the card arrays. clearLevel calls it on every level change, so sprites
     * must already exist.
     */
    private static void closeCards() {
        sprites[112] = null;
        cardCursor = null;
        cardHitNow = null;
        cardHitSaved = null;
        cardBounced = null;
        System.gc();
    }

    /**
     * The index form is a 2-byte little-endian count followed by that many 2-byte little-endian
     * end offsets. It has the same meaning as the table buildTextIndex produces.
     */
    private static void loadTextTable(int slot, byte[] data, byte[] index) {
        textData[slot] = data;
        if (index != null) {
            int count = index[0] & 255 | (index[1] & 255) << 8;
            textIndex[slot] = new short[count];

            for (int i = 0; i < count; ++i) {
                textIndex[slot][i] = (short) ((index[i * 2 + 2] & 255) + ((index[i * 2 + 3] & 255) << 8));
            }
        } else {
            buildTextIndex(slot);
        }

    }

    /**
     * Builds end offsets by scanning for 0 terminators. A byte 1 or 2 shields the byte after it
     * from being read as a terminator. Each recorded end is the terminator position + 1, matching
     * the -1 in getText. Example: bytes A B 0 C 0 give ends 3 and 5, so the entries are "AB" and
     * "C".
     */
    private static void buildTextIndex(int slot) {
        int length = textData[slot].length;
        int count = 0;

        int i;
        int value;
        for (i = 0; i < length; ++i) {
            if ((value = textData[slot][i]) == 1 || value == 2) {
                ++i;
            } else if (value == 0) {
                ++count;
            }
        }

        textIndex[slot] = new short[count];
        count = 0;

        for (i = 0; i < length; ++i) {
            if ((value = textData[slot][i]) == 1 || value == 2) {
                ++i;
            } else if (value == 0) {
                textIndex[slot][count++] = (short) (i + 1);
            }
        }

    }

    /**
     * A null array counts as empty, so the result is never null.
     */
    private static byte[] concatBytes(byte[] a, byte[] b) {
        int la = 0;
        int lb = 0;
        if (a != null) {
            la = a.length;
        }

        if (b != null) {
            lb = b.length;
        }

        byte[] out = new byte[la + lb];
        if (a != null) {
            System.arraycopy(a, 0, out, 0, la);
        }

        if (b != null) {
            System.arraycopy(b, 0, out, la, lb);
        }

        return out;
    }

    /**
     * Returns entry index of text slot 0 without its 0 terminator. End offsets are read unsigned
     * up to 65535. An empty entry gives null, and a missing table or out-of-range index gives a
     * single space byte (32).
     */
    public static byte[] getText(int index) {
        if (textData[0] != null && index >= 0 && index < textIndex[0].length) {
            int start = index == 0 ? 0 : textIndex[0][index - 1] & 0xFFFF;
            int size;
            if ((size = (textIndex[0][index] & 0xFFFF) - start - 1) == 0) {
                return null;
            } else {
                byte[] bs;
                System.arraycopy(textData[0], start, bs = new byte[size], 0, size);
                return bs;
            }
        } else {
            return new byte[]{32};
        }
    }

    private static void setScreenState(int state) {
        // Entering the current screen again does nothing, so per-screen setup such as textTimer -1
        // does not rerun.
        if (state == screenState) {
            return;
        }
        screenState = state;
        repeatMenu = false;
        frameTicks = 0;
        elapsedMillis = 0L;

        switch (state) {
            // Both loading screens stop sound, empty the menu stack, hide the soft keys and
            // restart the loader at step -1.
            case 1:
            case 13:
                stopSound();
                clearMenuState();
                softKeyLeft = 4;
                softKeyRight = 4;
                textTimer = -1;
                break;
            // Starting play restarts the clock base, so time spent on other screens is not
            // charged.
            case 14:
                actionStartMillis = System.currentTimeMillis();
                softKeyLeft = 4;
                softKeyRight = 49;
                redrawFlags |= 4148;
                break;
            // statusText must be set before this screen is entered. Its lines are measured 114 px
            // wide for drawStatus.
            case 15:
                textWidth = statusText.length() << 8;
                textOffset = 512;
                byte[] source = statusText.getBytes();
                sprites[1].setFont(1);
                Hud.lineData = sprites[1].measureLines(source, 114);
                textOffset = 512;
                if (Hud.lineData[0] % 10 == 0) {
                    --textExtra;
                }

                softKeyLeft = 4;
                softKeyRight = 56;
                break;
            case 16:
            case 18:
                softKeyLeft = 4;
                softKeyRight = 44;
                break;
            case 20:
                softKeyLeft = 4;
                softKeyRight = 44;
                startTimestamp = System.currentTimeMillis();
                break;
            case 22:
                byte[] version = getText(219 + selectedLevel);
                sprites[1].setFont(1);
                Hud.lineData = sprites[1].measureLines(version, 114);
                break;
            case 24:
            case 27:
                break;
            case 29:
                redrawFlags = 2048;
                repeatMenu = true;
                break;
            default:
                break;
        }

    }

    /**
     * Advances after a cleared level. Worlds have 7 stages: stages 6, 13, 20 and 27 unlock the
     * next world and return to the board, stage 34 leads to the card round at 35, and clearing 35
     * ends the game.
     */
    private static void updateCounter() {
        maxLevelReached = currentLevel + 1 >= 35;
        // The board sets currentLevel = selectedLevel * 7 when the new world is picked, so
        // currentLevel is not raised here.
        if (currentLevel % 7 == 6 && !maxLevelReached) {
            if (unlockedLevels[selectedLevel + 1] != 1) {
                unlockedLevels[selectedLevel + 1] = 1;
            }

            setScreenState(1);
        } else {
            ++currentLevel;
            if (currentLevel > 35) {
                gameWon = true;
                enterMode(1);
                currentLevel = 35;
            } else {
                gameWon = false;
                setScreenState(13);
            }

            // setScreenState(13) has set textTimer to -1, so this starts the loader at step 10.
            // That skips the sprite loads of steps 0 to 4, which are still in memory, and step 11
            // loads the level.
            textTimer = 10;
        }

    }

    /**
     * On a confirm key, remaining time turns into money. From 1 to 21 seconds after
     * startTimestamp, one second becomes 10. After 21 seconds, each whole 10 seconds left becomes
     * 100. Each ball adds 1000 and each capsule 300, then the game advances and saves. Without a
     * key, one ball is cashed for 1000 every third frame.
     */
    private void updateTimerTick() {
        if ((keysPressed & 0x80810) != 0) {
            if (System.currentTimeMillis() - startTimestamp > 1000L && System.currentTimeMillis() - startTimestamp <= 21000L) {
                int elapsed;
                if ((elapsed = (int) (System.currentTimeMillis() - startTimestamp)) > 0) {
                    if (timeRemaining - 1000L >= 0L) {
                        timeRemaining -= 1000L;
                        addMoney(10L);
                    } else {
                        addMoney(10 * (int) (timeRemaining / 100L));
                        timeRemaining = 0L;
                    }
                } else {
                    timeRemaining = 0L;
                }
            } else if (System.currentTimeMillis() - startTimestamp > 21000L) {
                addMoney(timeRemaining / 10000L * 100L);
                timeRemaining = 0L;
            }

            if (projectileCount != 0) {
                addMoney(projectileCount * 1000);
            }

            for (int i = 0; i < capsuleCount; ++i) {
                addMoney(300L);
            }

            updateCounter();
            writeSaveRecord();
        }

        // Without a key, one ball per frame is cashed when frameTicks is a multiple of 3 above 1.
        for (int i = projectileCount - 1; i >= 0; --i) {
            if (projectiles[i] != null && frameTicks % 3 == 0 && frameTicks > 1) {
                projectiles[i] = null;
                --projectileCount;
                addMoney(1000L);
                break;
            }
        }

        // Capsules are cashed at 300 each on frames where frameTicks % 3 is 2, and only while
        // capsules[0].params[6] is 0.
        for (int i = capsuleCount - 1; i >= 0; --i) {
            if (capsules[i] != null && capsules[0].params[6] == 0 && frameTicks % 3 == 2) {
                addMoney(300L);
                --capsuleCount;
                capsules[i] = null;
                return;
            }
        }

    }

    /**
     * Startup is spread over frames so the logo appears before loading: the font pack at frame 3,
     * sounds at 6, then the save and text table at 7. The save is written back at once so the
     * store always has a record. After 3 seconds the sound question opens with sound off.
     */
    private static void runIntro() {
        if (frameTicks == 1) {
            redrawFlags = 1024;
            appVersion = GloftBLB2.instance.getAppProperty("MIDlet-Version");
        } else if (frameTicks == 2) {
            return;
        } else if (frameTicks == 3) {
            sprites = new Hud[120];
            // /d1 stays loaded across frames 3 to 5, because loadSprite and readResource both read
            // the pack loaded last.
            loadResource("/d1", true);
        } else if (frameTicks == 4) {
            loadSprite(1, 1);
        } else if (frameTicks == 5) {
            Hud.fontData = readResource(12);
            resetResourceState();
        } else if (frameTicks == 6) {
            loadSounds();
        } else if (frameTicks == 7) {
            lives = 10;
            saveData = new byte[3];
            loadSaveRecord();
            writeSaveRecord();
            loadResource("/s", true);
            loadTextTable(0, readResource(0), readResource(1));
            resetResourceState();
            introStartMillis = System.currentTimeMillis();
        } else {
            if (System.currentTimeMillis() - introStartMillis > 3000L) {
                showMenu(soundPromptMenu);
                setScreenState(30);
                soundEnabled = false;
            }
        }

    }

    /**
     * Shows image /g centred on white while bit 1024 is set. Anchor 3 is HCENTER | VCENTER.
     */
    private static void drawLogo(Graphics g) {
        if ((redrawFlags & 1024) != 0) {
            Image logo = null;

            try {
                logo = Image.createImage("/g");
            } catch (Exception exception) {
            }

            g.setColor(16777215);
            g.fillRect(0, 0, 128, 128);
            g.drawImage(logo, 64, 64, 3);
            redrawFlags = 1;
        }

    }

    /**
     * Update order matters. A running layer swap takes the whole frame. Enemies tick before balls
     * move, and shots, capsules and balls all move before completion is checked.
     */
    private void updateGameplay() {
        // The bit of code -6 opens the pause menu and ends this frame's update.
        if ((keysPressed & 524288) != 0 && handleBack()) {
            return;
        }

        // While the layer swap runs, towers, balls and the clock are frozen.
        if (tileTransition) {
            updateEnemyTransition(0);
            return;
        }

        if (currentLevel < 35) {
            for (int i = 0; i < enemyCount; ++i) {
                if (enemies[i] != null) {
                    enemies[i].tick();
                }
            }
        }

        if (!timerActive) {
            // The clock starts on the first KEY_NUM5 or -5 press, or at once on levels 80 to 84.
            // Starting it hides the blinking prompt.
            if ((keysPressed & 2064) != 0 || currentLevel >= 80 && currentLevel <= 84) {
                timerVisible = false;
                redrawFlags = 32;
                timerActive = true;
                actionStartMillis = System.currentTimeMillis();
            }
        } else {
            long now;
            // pendingScore is the real time since the last frame. The clock is charged in real
            // milliseconds, not in frame steps.
            pendingScore = (int) ((now = System.currentTimeMillis()) - actionStartMillis);
            timeRemaining -= pendingScore;
            if (timeRemaining < 0L) {
                timeRemaining = 0L;
            }

            actionStartMillis = now;
        }

        if (++frameCounter > 128) {
            if (player != null) {
                for (int i = 0; i < projectileCount; ++i) {
                    if (!projectiles[i].onPlayer) {
                        projectiles[i].xVel += 64;
                    }
                }
            }

            frameCounter = 0;
        }

        // peakEnemies only grows during play, so computeSpeed never sees more towers left than at
        // start.
        if (liveEnemies > peakEnemies) {
            peakEnemies = liveEnemies;
        }

        // Free balls take the current computeSpeed value every frame. Attached balls keep theirs.
        for (int i = 0; i < projectileCount; ++i) {
            if (projectiles[i] != null && !projectiles[i].onPlayer) {
                projectiles[i].speed = computeSpeed();
            }
        }

        if ((player.flags & 32) == 0) {
            // KEY_NUM4 or -3 calls accelerate(false), and KEY_NUM6 or -4 calls accelerate(true).
            if ((keysDown & 1028) != 0) {
                if (player != null) {
                    player.accelerate(false);
                }
            } else if ((keysDown & 4104) != 0 && player != null) {
                player.accelerate(true);
            }

            // The first fire press of a life sets resetTimestamp, which starts the speed ramp
            // after a lost ball. Fire launches attached balls, and only when none is attached does
            // it shoot.
            if (timerActive && (keysPressed & 2064) != 0) {
                if (resetTimestamp == 0L) {
                    resetTimestamp = System.currentTimeMillis();
                }

                boolean launched = false;

                for (int i = 0; i < projectileCount; ++i) {
                    if (projectiles[i].onPlayer) {
                        launched = true;
                        projectiles[i].launch();
                    }
                }

                if (!launched) {
                    player.fireIfReady();
                }
            }
        } else {
            ++winTicks;
            // After 9 frames, gameOverMenu opens if endState is 3. Otherwise a new attached ball
            // appears, with extra flags chosen by levelSelect.
            if (winTicks == 9) {
                if (endState == 3) {
                    setScreenState(24);
                    showMenu(gameOverMenu);
                } else {
                    // The replacement ball starts attached at 64 px, 104 px. levelSelect picks the
                    // extra flags it starts with.
                    projectiles[projectileCount] = new Mover(16384, 26624, computeSpeed() / 3, computeSpeed(), (byte) 0);
                    projectiles[projectileCount].onPlayer = true;
                    switch (levelSelect) {
                        case 1:
                            projectiles[projectileCount].addFlags(1792);
                            break;
                        case 2:
                            projectiles[projectileCount].addFlags(2);
                            break;
                        case 3:
                            projectiles[projectileCount].addFlags(1);
                            break;
                        default:
                            break;
                    }

                    ++projectileCount;
                    player.flags = 1;
                }

                // The paddle is put back at 54 px with level 3 at the end of every death sequence.
                player.xint = 13824;
                player.level = 3;
            }
        }

        // Attached balls move first. updateProjectiles then clamps them inside the paddle width.
        for (int i = 0; i < projectileCount; ++i) {
            if (projectiles[i].onPlayer) {
                projectiles[i].move();
            }
        }

        if (player != null) {
            player.reset();
        }

        updateShots();
        updateCapsules();
        updateProjectiles();
        // Level 4 of the barrier lasts 100 frames per step, then drops to 3, where each bounce
        // uses a level.
        if (comboLevel == 4) {
            ++comboTicks;
            if (comboTicks > 100) {
                comboTicks = 0;
                --comboLevel;
            }
        }

        // Runs after the balls have moved, so a ball lost this frame starts the death sequence on
        // the same frame.
        checkCompletion();
        if (currentLevel >= 35) {
            updateCardRound();
        } else {
            checkEnemyCount();
        }

        updateMessageQueue();
    }

    /**
     * Draws the play area in layers: background, HUD, towers or cards, shots, capsules, barrier,
     * paddle and balls. The clip keeps everything but the HUD inside the 106 by 103 area.
     */
    private void drawGameplay(Graphics g) {
        drawBackground(g);
        if (timerVisible) {
            redrawFlags |= 4148;
            if (frameTicks % 8 < 4) {
                redrawFlags |= 256;
            }
        }

        drawFrame(g);
        if (currentLevel >= 35) {
            g.setClip(0, 12, 106, 103);
            drawCards(g);
        } else {
            for (int i = 0; i < enemyCount; ++i) {
                if (enemies[i] != null) {
                    enemies[i].render(g);
                    // A tower whose buildTicks has reached 0 is rendered one last time and then
                    // removed.
                    if (enemies[i].buildTicks == 0) {
                        enemies[i] = null;
                    }
                }
            }

            g.setClip(0, 12, 106, 103);
        }

        drawShots(g);
        drawCapsules(g);
        int bx;
        // The barrier bar grows from the centre over 8 frames and then stays 92 px wide from x 7.
        // Example: comboOffset 2 gives bx 48, a 32 px bar from x 37.
        if (comboLevel > 0) {
            bx = comboOffset < 8 ? 64 - comboOffset * 8 : 18;
            if (comboLevel < 10) {
                g.setColor(bannerColors[comboLevel - 1][0]);
            } else {
                g.setColor(bannerColors[3][0]);
            }

            g.fillRect(bx - 11, 113, 128 - 2 * bx, 2);
            ++comboOffset;
        }

        // In the death sequence the paddle is shown, as a shadow, only for its first 3 frames.
        if ((player.flags & 32) != 0) {
            if (winTicks < 3) {
                player.drawShadow(g);
            }
        } else if (player != null) {
            player.draw(g);
        }

        for (bx = 0; bx < projectileCount; ++bx) {
            if (projectiles[bx] != null) {
                projectiles[bx].draw(g);
            }
        }

        redrawFlags = 1;
    }

    /**
     * Only gameplay can be paused this way. It returns whether the pause menu opened.
     */
    private static boolean handleBack() {
        if (screenState != 14) {
            return false;
        } else {
            stopSound();
            showMenu(pauseMenu);
            setScreenState(24);
            return true;
        }
    }

    /**
     * Clips to the screen above the 13 px soft key bar.
     */
    public static void setClipArea(Graphics g) {
        g.setClip(0, 0, 128, 115);
    }

    /**
     * Starts the death sequence when no ball is left and the player is not already in one. A life
     * is lost only if grounded towers remain.
     */
    private static void checkCompletion() {
        if (projectileCount == 0 && (player.flags & 32) == 0) {
            // The speed ramp is reset so the next ball starts at 1152 and ramps up over 25 s once
            // play resumes.
            if (activeEnemies != 0) {
                redrawFlags |= 4;
                --lives;
                speedBase = computeSpeed();
                limitFlag = false;
                speedCurrent = 1152;
                resetTimestamp = 0L;
            }

            player.flags &= -5;
            player.addFlag(32);
            resetLevelState();
            timerActive = false;
            // At 0 lives, 10000 is spent and endState 3 makes the death sequence open the game
            // over menu.
            if (lives <= 0) {
                spendMoney(10000L);
                resetLevelState();
                endState = 3;
            }
        }

    }

    /**
     * breakableCount is recounted every frame as the number of breakable enemies. At 0 the level is
     * cleared.
     */
    private static void checkEnemyCount() {
        breakableCount = 0;

        for (int i = 0; i < enemyCount; ++i) {
            if (enemies[i] != null && enemies[i].grounded) {
                ++breakableCount;
            }
        }

        if (breakableCount == 0) {
            setScreenState(18);
            redrawFlags |= 32;
            playSoundAt(3, 1);
        }

    }

    /**
     * Drops every ball and resets the paddle. It keeps lives, money and towers.
     */
    private static void resetLevelState() {
        endState = -1;
        winTicks = 0;

        for (int i = 0; i < projectiles.length; ++i) {
            if (projectiles[i] != null) {
                projectiles[i] = null;
            }
        }

        projectileCount = 0;
        player.reset();
    }

    /**
     * Prepares the board: right soft key 43, both board redraw bits and sound 1.
     */
    private static void showBannerOk() {
        softKeyRight = 43;
        redrawFlags |= 49152;
        playSoundAt(1, 1);
    }

    /**
     * Moves the selection among unlocked worlds. Left from world 0 goes to the last world if it is
     * unlocked, and right from the last world wraps to world 0.
     */
    private static void updateBoard() {
        if ((keysPressed & 1028) != 0) {
            redrawFlags |= 49152;
            if (selectedLevel - 1 < 0) {
                selectedLevel = unlockedLevels[menuIndices.length - 1] > 0 ? menuIndices.length - 1 : 0;
            } else if (unlockedLevels[selectedLevel - 1] > 0) {
                --selectedLevel;
            }
        }

        if ((keysPressed & 4104) != 0) {
            redrawFlags |= 49152;
            if (selectedLevel >= menuIndices.length - 1) {
                selectedLevel = 0;
            } else if (unlockedLevels[selectedLevel + 1] > 0) {
                ++selectedLevel;
            }
        }

        // Confirm or code -6 starts the chosen world at its first stage. Example: world 2 starts
        // at level 14.
        if (((keysPressed & 2064) != 0 || (keysPressed & 524288) != 0) && unlockedLevels[selectedLevel] > 0) {
            currentLevel = selectedLevel * 7;
            setScreenState(13);
        }

    }

    /**
     * Redraws only what the bits ask for. The selected world's region blinks every frame, bit
     * 0x8000 repaints the whole map, and bit 16384 repaints the name and arrows.
     */
    private static void drawLevelSelect(Graphics g) {
        if ((redrawFlags & 49152) != 0) {
            g.setColor(0);
            g.fillRect(0, 100, 128, 28);
        }

        // The highlight is shown on 3 frames out of every 6.
        boolean blinkOn = frameTicks % 6 < 3;
        g.setClip(sprites[39].clipX(selectedLevel, 0), sprites[39].clipY(selectedLevel, 0), sprites[39].clipWidth(selectedLevel), sprites[39].clipHeight(selectedLevel));
        sprites[38].drawFrame(g, 0, 0, 0, 0);
        if (blinkOn) {
            sprites[39].drawFrame(g, selectedLevel, 0, 0, 0);
        }

        if ((redrawFlags & 0x8000) != 0) {
            g.setClip(0, 0, 128, 128);
            sprites[38].drawFrame(g, 0, 0, 0, 0);

            for (int i = 0; i < menuIndices.length; ++i) {
                if (unlockedLevels[i] > 0 && i != selectedLevel) {
                    sprites[39].drawFrame(g, i, 0, 0, 0);
                }
            }
        }

        if ((redrawFlags & 16384) != 0) {
            g.setColor(214867);
            g.fillRect(0, 100, 128, 31);
            sprites[1].drawText(getText(76 + selectedLevel), 64, 108, 3);
            if (selectedLevel - 1 < 0) {
                if (unlockedLevels[menuIndices.length - 1] > 0) {
                    sprites[1].drawFrame(g, 132, 10, 103, 0);
                }
            } else if (unlockedLevels[selectedLevel - 1] > 0) {
                sprites[1].drawFrame(g, 132, 10, 103, 0);
            }

            if (selectedLevel >= menuIndices.length - 1) {
                if (unlockedLevels[0] > 0) {
                    sprites[1].drawFrame(g, 133, 118, 103, 0);
                }
            } else if (unlockedLevels[selectedLevel + 1] > 0) {
                sprites[1].drawFrame(g, 133, 118, 103, 0);
            }

            drawPair(g, softKeyLeft, softKeyRight);
        }

        redrawFlags = 1;
    }

    /**
     * Confirming the stage intro starts play with sound 2 looped 50 times.
     */
    private static void startIntro() {
        if ((keysPressed & 0x80810) != 0) {
            redrawFlags = 6716;
            setScreenState(14);
            playSoundAt(2, 50);
        }

    }

    /**
     * The screen between stages. showAlt shows texts 46 and 38 after a clear; otherwise it shows
     * the world name and stage number over the play area.
     */
    private static void drawMenuScreen(Graphics gr, boolean showAlt) {
        redrawFlags = 6716;
        Hud.clipArea(gr);
        gr.drawImage(backBuffer, 0, 12, 0);
        drawFrame(gr);
        drawPanel(gr, 44, 44);
        if (showAlt) {
            sprites[1].drawText(new String(getText(46)), 64, 55, 3);
            sprites[1].drawText(new String(getText(38)), 64, 73, 3);
        } else {
            String levelName = new String(getText(76 + selectedLevel));
            sprites[1].drawText(levelName, 64, 55, 3);
            maxLevelReached = currentLevel >= 35;
            // Stage number is currentLevel % 7 + 1, e.g. level 9 shows 3, and the card round shows
            // 8.
            sprites[1].drawText(new StringBuffer().append(new String(getText(82))).append(" ").append(maxLevelReached ? 8 : currentLevel % 7 + 1).toString(), 64, 73, 3);
        }

    }

    /**
     * Loads a level over many frames, one step per textTimer value. Steps 0 to 4 swap board
     * sprites for play sprites, step 11 builds the level, step 15 paints the background, and step
     * 17 picks the next screen.
     */
    private void updateTextScreen() {
        if (textTimer == 0) {
            textReady = false;
            sprites[39] = null;
            sprites[38] = null;
        } else if (textTimer == 2) {
            loadResource("/si", true);
            loadSprite(52, 0);
            loadSprite(60, 8);
        } else if (textTimer == 3) {
            loadSprite(79, 27);
            loadSprite(84, 32);
            loadSprite(88, 36);
        } else if (textTimer == 4) {
            loadSprite(69, 17);
            loadSprite(107, 55);
            resetResourceState();
        } else if (textTimer == 11) {
            // A run that ended with no lives starts this level with 10.
            startLevel(currentLevel);
            lives = lives <= 0 ? 10 : lives;
        } else if (textTimer == 15) {
            textReady = true;
            drawLoadingBg();
        } else if (textTimer == 17) {
            int stage;
            // The first stage of a world shows that world's text (89 + selectedLevel) on screen 15
            // before the stage intro. Other stages go straight to screen 16.
            if ((stage = currentLevel % 7) == 0) {
                if (sprites[110] == null) {
                    loadResource("/bg", true);
                    loadSprite(110, 1);
                    resetResourceState();
                }

                colorIndex = stage / 3;
                textReady = false;
                statusText = new String(getText(89 + selectedLevel));
            }

            redrawFlags = 1;
            if (!textReady) {
                nextScreenState = 16;
                redrawFlags |= 4256;
                setScreenState(15);
            } else {
                redrawFlags |= 4652;
                setScreenState(16);
            }

            hasMenu = true;
            System.gc();
        }

        ++textTimer;
    }

    /**
     * The bar reaches full at textTimer 22, drawn as textTimer / 2 out of 11.
     */
    private static void drawTransition(Graphics g) {
        if (textTimer < 0) {
            return;
        }

        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        drawProgressBar(g, 64, textTimer / 2, 11);
    }

    private static void disposeLevel() {
        clearLevel();
        spriteSheet = null;
    }

    /**
     * Drops the player, balls, capsules, messages, towers, shots and card state. The tower array
     * itself is kept.
     */
    private static void clearLevel() {
        player = null;
        int i;
        if (projectiles != null) {
            for (i = 0; i < projectileCount; ++i) {
                projectiles[i] = null;
            }

            projectiles = null;
        }

        if (capsules != null) {
            for (i = 0; i < capsuleCount; ++i) {
                capsules[i] = null;
            }

            capsules = null;
        }

        if (messages != null) {
            for (i = 0; i < messageCount; ++i) {
                messages[i] = null;
            }

            messages = null;
            Actor.labels = null;
            messageQueue = null;
        }

        if (enemies != null) {
            for (i = 0; i < enemies.length; ++i) {
                enemies[i] = null;
            }
        }

        clearShots();
        closeCards();
        projectileCount = 0;
        capsuleCount = 0;
        messageCount = 0;
    }

    /**
     * Parses entry 1 of the currently loaded pack in two passes. The first counts records and the
     * widest field count per type to size the tables; the second fills tables for types 2, 3, 5, 6
     * and 13. A record is a type byte, 4 more bytes for type 9, a field count, and 16-bit
     * little-endian fields stored as short, so values above 32767 become negative.
     */
    private static void loadLevelData() {
        int pos = 0;
        int recordCount = 0;
        int[][] sizes = new int[15][2];
        byte[] data = readResource(1);

        while (pos < data.length) {
            int type;
            if ((type = data[pos++] & 255) == 9) {
                pos += 4;
            }

            int fieldCount = data[pos++] & 255;
            ++sizes[type][0];
            if (fieldCount > sizes[type][1]) {
                sizes[type][1] = fieldCount;
            }

            pos += fieldCount * 2;
            ++recordCount;
        }

        int read = 0;
        sizes[9][1] += 2;
        towerTable = new int[sizes[2][0]][sizes[2][1]];
        cellTable = new int[sizes[3][0]][sizes[3][1]];
        groundTable = new int[sizes[5][0]][sizes[5][1]];
        wallTable = new int[sizes[6][0]][sizes[6][1]];
        decorTable = new int[sizes[13][0]][sizes[13][1]];

        for (int i = 0; i < sizes.length; ++i) {
            sizes[i][0] = 0;
        }

        for (int i = 0; i < recordCount; ++i) {
            switch (data[read++] & 255) {
                case 2: {
                    int fieldCount = data[read++] & 255;
                    for (int k = 0; k < fieldCount; ++k) {
                        towerTable[sizes[2][0]][k] = (short) ((data[read++] & 255) + ((data[read++] & 255) << 8));
                    }
                    ++sizes[2][0];
                    break;
                }
                case 3: {
                    int fieldCount = data[read++] & 255;
                    for (int k = 0; k < fieldCount; ++k) {
                        cellTable[sizes[3][0]][k] = (short) ((data[read++] & 255) + ((data[read++] & 255) << 8));
                    }
                    ++sizes[3][0];
                    break;
                }
                case 5: {
                    int fieldCount = data[read++] & 255;
                    for (int k = 0; k < fieldCount; ++k) {
                        groundTable[sizes[5][0]][k] = (short) ((data[read++] & 255) + ((data[read++] & 255) << 8));
                    }
                    ++sizes[5][0];
                    break;
                }
                case 6: {
                    int fieldCount = data[read++] & 255;
                    for (int k = 0; k < fieldCount; ++k) {
                        wallTable[sizes[6][0]][k] = (short) ((data[read++] & 255) + ((data[read++] & 255) << 8));
                    }
                    ++sizes[6][0];
                    break;
                }
                case 13: {
                    int fieldCount = data[read++] & 255;
                    for (int k = 0; k < fieldCount; ++k) {
                        decorTable[sizes[13][0]][k] = (short) ((data[read++] & 255) + ((data[read++] & 255) << 8));
                    }
                    ++sizes[13][0];
                    break;
                }
                default:
                    break;
            }
        }

        byte[] extra;
        int firstByte;
        if ((firstByte = (extra = readResource(2))[0] & 255) == 11) {
            return;
        }

    }

    /**
     * Reload sequence for screen 1, one step per frame. It frees level data, reloads sounds,
     * tables and board sprites, then opens the board or, after the continue item, the level
     * loader.
     */
    private void updateModeSelect() {
        ++textTimer;
        switch (textTimer) {
            case 0:
                sprites[111] = null;
                sprites[110] = null;
                disposeLevel();
                System.gc();
                return;
            case 5:
                backBuffer = null;
                backGraphics = null;
                pixelMap = null;
                return;
            // /l is cached here so that loadLevelData can read entry 1 from memory, and it is
            // released straight after.
            case 10:
                loadSounds();
                loadResource("/l", true);
                loadLevelData();
                resetResourceState();
                return;
            case 13:
                loadResource("/sm", true);
                return;
            case 15:
                loadSprite(31, 20);
                return;
            case 17:
                loadSprite(38, 27);
                loadSprite(39, 28);
                resetResourceState();
                return;
            // Step 20 picks the board unless returnFlag is 1, in which case it goes to the level
            // loader.
            case 20:
                if (returnFlag != 1) {
                    showBannerOk();
                    setScreenState(26);
                } else {
                    returnFlag = 0;
                    setScreenState(13);
                }

                hasMenu = false;
                break;
            default:
                break;
        }

    }

    /**
     * Draws a 100 px bar at y, with text 94 above it except on the logo screen. Example: progress
     * 5 of 11 fills 45 px.
     */
    private static void drawProgressBar(Graphics g, int y, int progress, int max) {
        if (screenState != 0) {
            Hud.clipArea(g);
            sprites[1].drawText(getText(94), 64, y - 10, 3);
        }

        g.setColor(-16777216);
        g.fillRect(13, y - 1, 102, 4);
        g.setColor(-12550000);
        g.drawRect(12, y - 2, 103, 5);
        int percent;
        if ((percent = 100 * progress / max) > 100) {
            percent = 100;
        }

        g.setColor(-1);
        g.fillRect(14, y, percent, 2);
    }

    /**
     * Reads from the pack loaded last, so a loadResource must come first. A filled slot is left
     * untouched.
     */
    private static void loadSprite(int slot, int resource) {
        if (sprites[slot] == null) {
            sprites[slot] = new Hud();
            sprites[slot].load(readResource(resource), 0);
        }

    }

    /**
     * Saves the current screen, menu and focus, then focuses item 1 and restarts the frame
     * counters.
     */
    private static void pushMenu() {
        ++menuDepth;
        menuStateStack[menuDepth] = screenState;
        menuMenuStack[menuDepth] = currentMenu;
        menuFocusStack[menuDepth] = menuFocus;
        menuFocus = 1;
        frameTicks = 0;
        elapsedMillis = 0L;
    }

    private static void popMenu() {
        // Returning to gameplay restarts the looping music and leaves no menu shown. Other screens
        // get their saved menu and focus back.
        if (menuStateStack[menuDepth] == 14) {
            stopSound();
            playSoundAt(2, 50);
        }

        if (menuStateStack[menuDepth] != 14) {
            setMenu(menuMenuStack[menuDepth], menuFocusStack[menuDepth]);
        }

        setScreenState(menuStateStack[menuDepth]);
        --menuDepth;
        frameTicks = 0;
        elapsedMillis = 0L;
        redrawFlags = 6204;
        menuPopupShown = false;
    }

    /**
     * Empties the stack without restoring anything.
     */
    private static void clearMenuState() {
        menuDepth = -1;
        frameTicks = 0;
        elapsedMillis = 0L;

        for (int i = 0; i < 5; ++i) {
            menuMenuStack[i] = null;
            menuFocusStack[i] = 0;
        }

    }

    /**
     * The main menu replaces the current menu without being pushed. Two-choice popups
     * (isTextMenu) start on their second option.
     */
    private static void showMenu(int[] menu) {
        if (menu != mainMenu) {
            pushMenu();
        } else {
            frameTicks = 0;
            elapsedMillis = 0L;
        }

        menuPopupShown = isTextMenu(menu);
        if (menuPopupShown) {
            setMenu(menu, 2);
        } else {
            setMenu(menu, 1);
        }

    }

    /**
     * Searches only the item slots, 1 to length - 3, comparing the low 16 bits. Returns -1 if the
     * action is absent.
     */
    private static int findMenuItem(int[] menu, int action) {
        for (int i = 1; i < menu.length - 2; ++i) {
            if ((menu[i] & 0xFFFF) == action) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Entering optionsMenu clears bits 0x10000 and 0x80000 of item 52. Entering mainMenu clears
     * bit 0x20000 of item 21 and focuses that item when focus 1 was asked for. optionsMenu must
     * contain item 52.
     */
    private static void setMenu(int[] menu, int focus) {
        if (menu == optionsMenu) {
            menu[findMenuItem(menu, 52)] &= -589825;
        }

        int index;
        if (menu == mainMenu && (index = findMenuItem(menu, 21)) != -1) {
            menu[index] &= -131073;
            if (focus == 1) {
                focus = index;
            }
        }

        // The soft keys always come from the menu's last two entries.
        currentMenu = menu;
        menuFocus = focus;
        softKeyLeft = currentMenu[currentMenu.length - 2];
        softKeyRight = currentMenu[currentMenu.length - 1];
    }

    /**
     * The right key's label is drawn at x 1, 2 px lower for text 49, and the left key's at x 127.
     * Id 4 draws nothing.
     */
    private static void drawPair(Graphics g, int left, int right) {
        if (right != 4) {
            sprites[1].drawLabel(g, getText(right), 1, 125 + (right == 49 ? 2 : 0), 36);
        }

        if (left != 4) {
            sprites[1].drawLabel(g, getText(left), 127, 125, 40);
        }

    }

    /**
     * These menus are shown as a popup with a question and two choices side by side.
     */
    private static boolean isTextMenu(int[] menu) {
        return menu == soundPromptMenu || menu == resetMenu || menu == quitMenu || menu == gameOverMenu || menu == exitMenu;
    }

    /**
     * Item 34 adds text 24 or 25 depending on soundEnabled. Item 85 builds the game over text from
     * texts 84 and 85.
     */
    private static byte[] getMenuText(int id) {
        if (id == 34) {
            return concatBytes(getText(id), getText(soundEnabled ? 24 : 25));
        } else {
            if (id == 85) {
                totalScore = 0L;
                String text = new StringBuffer().append(new String(getText(84))).append("\n").toString();
                if (totalScore != 0L) {
                    text = new StringBuffer().append(text).append(new String(getText(202))).append(" ").append(formatNumber(totalScore)).append("\n").toString();
                }

                text = new StringBuffer().append(text).append(new String(getText(85))).toString();
                return text.getBytes();
            }

            return getText(id);
        }
    }

    /**
     * The main and options menus move with codes -1/-2 and 50/56; other menus use -3/-4 and 52/54.
     * Focus wraps around, except in repeatMenu mode where it stops at either end. Items with bit
     * 0x10000 cannot be chosen.
     */
    private static void handleMenuKeys() {
        int prevKeys = currentMenu != mainMenu && currentMenu != optionsMenu ? 0x404 : 0x101;
        int nextKeys = currentMenu != mainMenu && currentMenu != optionsMenu ? 0x1008 : 0x4002;
        if ((keysPressed & prevKeys) != 0) {
            --menuFocus;
            if (!repeatMenu) {
                if (menuFocus <= 0) {
                    menuFocus = currentMenu.length - 3;
                }
            } else if (menuFocus <= 0) {
                menuFocus = 1;
            }
        } else if ((keysPressed & nextKeys) != 0) {
            ++menuFocus;
            if (!repeatMenu) {
                if (menuFocus > currentMenu.length - 3) {
                    menuFocus = 1;
                }
            } else if (menuFocus > currentMenu.length - 3) {
                menuFocus = currentMenu.length - 3;
            }
        }

        // 0x100000 is the bit of codes -7 and -11 and runs the left soft key, 0x80000 is code -6
        // and runs the right one, and 0x810 is KEY_NUM5 or -5 and picks the focused item.
        if ((keysPressed & 0x100000) != 0) {
            if (softKeyLeft != 4) {
                handleAction(softKeyLeft);
            }
        } else if ((keysPressed & 0x80000) != 0) {
            redrawFlags |= 0x800;
            if (softKeyRight != 4) {
                handleAction(softKeyRight);
            }
        } else if ((keysPressed & 0x810) != 0) {
            redrawFlags |= 0x800;
            if ((currentMenu[menuFocus] & 0x10000) == 0) {
                handleAction(currentMenu[menuFocus]);
            }
        }
    }

    /**
     * Runs one menu action id. Ids with bit 0x10000 do nothing, and only the low 16 bits select
     * the action.
     */
    private static void handleAction(int action) {
        if ((action & 65536) != 0) {
            return;
        }

        // 43 runs the focused item, so a soft key can act as select.
        if ((action &= 0xFFFF) == 43) {
            handleAction(currentMenu[menuFocus]);
        } else if (action == 32) {
            popMenu();
            stopSound();
            playSoundAt(2, 50);
        } else if (action == 35) {
            showMenu(quitMenu);
        } else if (action == 6) {
            showMenu(mainMenu);
            setScreenState(29);
            disposeLevel();
            backBuffer = null;
            backGraphics = null;
            playSoundAt(0, 1);
        } else if (action == 19) {
            setScreenState(1);
        } else if (action == 22) {
            stopSound();
            showMenu(optionsMenu);
        } else if (action == 193) {
            // nextScreenState here is read by updateTitle as the next screen state.
            if (lives < 99) {
                statusText = new String(getText(200));
                setScreenState(15);
                nextScreenState = 3;
            } else {
                setScreenState(15);
                nextScreenState = 3;
            }
        } else if (action != 197) {
            if (action == 28) {
                showMenu(exitMenu);
            } else if (action == 86) {
                spendMoney(totalScore);
                lives = 10;
                setScreenState(13);
                textTimer = 10;
                writeSaveRecord();
            } else if (action == 87) {
                spendMoney(totalScore);
                setScreenState(1);
                playSoundAt(0, 1);
                if (lives < 1) {
                    lives = 10;
                }

                writeSaveRecord();
            } else if (action == 12) {
                setScreenState(13);
            } else if (action != 13 && action != 3 && action != 10 && action != 42 && action != 16 && action != 7) {
                if (action == 49) {
                    popMenu();
                } else if (action == 21) {
                    returnFlag = 1;
                    setScreenState(1);
                } else if (action == 34) {
                    soundEnabled = !soundEnabled;
                    if (soundEnabled) {
                        if (currentMenu == optionsMenu) {
                            playSoundAt(8, 1);
                        } else {
                            playSoundAt(8, 1);
                        }
                    } else {
                        stopSound();
                    }
                } else if (action == 52) {
                    showMenu(resetMenu);
                } else if (action == 15) {
                    resetSaveRecord();
                    popMenu();
                } else if (action != 26 && action != 27) {
                    // 9 ends the run loop, which then saves and destroys the MIDlet.
                    if (action == 9) {
                        quitRequested = true;
                    } else if (action == 17) {
                        soundEnabled = true;
                        playSoundAt(0, 1);
                        writeSaveRecord();
                        clearMenuState();
                        setMenu(mainMenu, 1);
                        menuPopupShown = false;
                        setScreenState(29);
                    } else if (action == 18) {
                        soundEnabled = false;
                        writeSaveRecord();
                        clearMenuState();
                        setMenu(mainMenu, 1);
                        menuPopupShown = false;
                        setScreenState(29);
                    }
                } else {
                    stopSound();
                    enterMode(action == 26 ? 0 : 1);
                }
            } else {
                if (currentMenu == optionsMenu) {
                    writeSaveRecord();
                }

                popMenu();
            }
        }
    }

    /**
     * A full-width band with a 3 px border in a second colour.
     */
    private static void drawPanel(Graphics g, int y, int height) {
        g.setColor(8239872);
        g.fillRect(0, y, 128, height);
        g.setColor(-2130683819);
        g.fillRect(0, y + 3, 128, height - 6);
    }

    /**
     * Refreshes the soft keys from the menu and hides any select key (43) while the focused item
     * cannot be chosen.
     */
    private static void drawMenuCursor(Graphics g) {
        softKeyLeft = currentMenu[currentMenu.length - 2];
        softKeyRight = currentMenu[currentMenu.length - 1];
        if ((currentMenu[menuFocus] & 65536) != 0) {
            if (softKeyLeft == 43) {
                softKeyLeft = 4;
            }

            if (softKeyRight == 43) {
                softKeyRight = 4;
            }
        }

        drawMenuItems(g, false);
        drawPair(g, softKeyLeft, softKeyRight);
    }

    /**
     * Draws the current menu in one of three layouts: popup, boxed list or single-item carousel.
     * It then draws the soft key bar, except during play or for a boxed list that is not a popup.
     */
    private static void drawMenuItems(Graphics g, boolean boxed) {
        g.setClip(0, 0, 128, 128);
        measureMenu(1, currentMenu);
        // Popup: the title text is wrapped at 128 px in a panel from y 75, and the two choices sit
        // at x 47 and x 82 with the cursor before the focused one.
        if (menuPopupShown) {
            drawPanel(g, 75, 40);
            sprites[1].setFont(3);
            byte[] text = new String(getMenuText(currentMenu[0] & 0xFFFF)).getBytes();
            short[] lines = sprites[1].measureLines(text, 128);
            sprites[1].drawLines(text, lines, 64, 89, 0, 10, 3, -1);
            sprites[1].drawLabel(g, getMenuText(currentMenu[1] & 0xFFFF), 47, 102, 17);
            sprites[1].drawLabel(g, getMenuText(currentMenu[2] & 0xFFFF), 82, 102, 17);
            int cursorX = menuFocus == 1 ? 47 : 82;
            sprites[1].drawFrame(g, 133, cursorX - 20, 100, 0);
        } else if (boxed) {
            int last = currentMenu.length - 3;
            int y = 46;

            for (int item = 1; item <= last; ++item) {
                // Without bit 2048 only the focused item and its neighbours are redrawn. With it,
                // only the labels are redrawn.
                if ((redrawFlags & 2048) == 0) {
                    if (item <= menuFocus + 1 && item >= menuFocus - 1 || menuFocus == 0 || menuFocus == currentMenu.length - 1) {
                        int boxWidth;
                        if ((boxWidth = sprites[1].measureText(new String(getMenuText(currentMenu[item] & 0xFFFF))) + 5) < 72) {
                            boxWidth = 72;
                        }

                        if (item == menuFocus) {
                            g.setColor(9764125);
                            g.fillRect(128 - boxWidth, y - 2 - 1, 94, 10);
                            g.setColor(7385180);
                            g.fillRect(128 - boxWidth + 2, y - 1 - 1, 90, 8);
                        } else {
                            g.setColor(5068702);
                            g.fillRect(128 - boxWidth, y - 2 - 1, 94, 10);
                        }

                        sprites[1].drawLabel(g, getMenuText(currentMenu[item] & 0xFFFF), 125, y, 24);
                    }
                } else {
                    sprites[1].drawLabel(g, getMenuText(currentMenu[item] & 0xFFFF), 125, y, 24);
                }

                y += 10;
            }
        } else {
            drawPanel(g, 95, 20);
            int shift = frameTicks % 4 < 2 ? 3 : 0;
            sprites[1].drawFrame(g, 132, 10 + shift, 100, 0);
            sprites[1].drawFrame(g, 133, 118 - shift, 100, 0);
            sprites[1].drawLabel(g, getMenuText(currentMenu[menuFocus] & 0xFFFF), 64, 102, 17);
        }

        if ((menuPopupShown || !boxed) && screenState != 14) {
            g.setColor(0);
            g.fillRect(0, 115, 128, 13);
            drawPair(g, softKeyLeft, softKeyRight);
        }

    }

    /**
     * hasMenu selects the carousel style, and otherwise the boxed list.
     */
    private static void drawScreen(Graphics g) {
        if (hasMenu) {
            drawMenuCursor(g);
        } else {
            drawMenuItems(g, true);
        }

    }

    /**
     * Returns the width of the widest item label. The first item is measured with the given font
     * and the rest with font 1.
     */
    private static int measureMenu(int font, int[] row) {
        int last = row.length - 3;
        String first = new String(getMenuText(row[1] & 0xFFFF));
        int longest = sprites[font].measureText(first);

        for (int i = 2; i <= last; ++i) {
            if (longest < sprites[1].measureText(new String(getMenuText(row[i] & 0xFFFF)))) {
                longest = sprites[1].measureText(new String(getMenuText(row[i] & 0xFFFF)));
            }
        }

        return longest;
    }

    /**
     * Opens the pager on screen 6 with the current menu pushed, so closing it returns there. Mode
     * 0 has 7 pages and mode 1 has one.
     */
    private static void enterMode(int mode) {
        pushMenu();
        setScreenState(6);
        menuScroll = 0;
        menuCount = 1;
        menuMode = mode;
        menuCount = mode == 0 ? 7 : 1;
        menuDrawn = false;
    }

    /**
     * Keys for KEY_NUM4 or -3 page back, and KEY_NUM6, -4 or -6 page forward, both wrapping
     * around.
     */
    private static void updateModeSelectKeys() {
        if ((keysPressed & 1028) != 0) {
            --menuScroll;
            if (menuScroll < 0) {
                menuScroll = menuCount - 1;
            }
        }

        if ((keysPressed & 528392) != 0) {
            ++menuScroll;
            if (menuScroll >= menuCount) {
                menuScroll = 0;
            }
        }

        // The bit of codes -7 and -11 closes the pager. After the game has been won it goes to the
        // main menu and frees the level instead.
        if ((keysPressed & 1048576) != 0) {
            if (gameWon) {
                setMenu(mainMenu, 1);
                setScreenState(29);
                disposeLevel();
                backBuffer = null;
                backGraphics = null;
                return;
            }

            popMenu();
        }

    }

    /**
     * Draws the page title and text. Mode 0 uses texts 185 and 186 plus the page at x 0; mode 1
     * uses texts 105 and 106 at x 62. A page counter and arrows appear when there is more than one
     * page.
     */
    private static void drawCardText(Graphics g) {
        int textId;
        int titleId;
        int textX;
        if (menuMode == 0) {
            textId = 186;
            titleId = 185;
            textX = 0;
        } else {
            textId = 106;
            titleId = 105;
            textX = 62;
        }

        sprites[1].setFont(1);
        String text = new String(getText(textId + menuScroll));
        if (menuMode != 0) {
            int indexOf = text.indexOf("xxx");
            text = new StringBuffer().append(text.substring(0, indexOf)).append(appVersion)
                    .append(text.substring(indexOf + 3, text.length() - 1)).toString();
        }

        sprites[1].setFont(5);
        byte[] title = getText(titleId);
        short[] titleLines = sprites[1].measureLines(title, 128);
        sprites[1].drawLines(title, titleLines, 64, 7, 0, 10, 3, -1);
        byte[] bytes = text.getBytes();
        short[] lines = sprites[1].measureLines(bytes, 128);
        sprites[1].drawLines(bytes, lines, textX, 64, 0, 10, menuMode == 0 ? 6 : 3, -1);
        if (menuCount > 1) {
            sprites[1].drawText(new StringBuffer().append("").append(menuScroll + 1).append("/").append(menuCount).toString(), 69, 123, 3);
            sprites[1].drawFrame(g, 132, 51, 118, 0);
            sprites[1].drawFrame(g, 133, 82, 118, 0);
        }
    }

    /**
     * With one page the screen is drawn once, until showNotify clears menuDrawn; with several
     * pages it is redrawn every frame.
     */
    private static void drawModeScreen(Graphics g) {
        if (menuCount > 1 || !menuDrawn) {
            g.setColor(5068702);
            g.fillRect(0, 0, 128, 128);
            sprites[1].setFont(2);
            drawPair(g, 42, menuMode == 0 ? 197 : 4);
            drawCardText(g);
        }

        menuDrawn = true;
    }

    /**
     * nextScreenState holds the next screen: 16 after a stage intro, 3 after action 193.
     */
    private static void updateTitle() {
        if ((keysPressed & 0x80810) != 0) {
            setScreenState(nextScreenState);
            redrawFlags |= 4668;
        }

    }

    /**
     * Drawn only when bit 128 is set. Sprite 110 is loaded for this drawing and dropped straight
     * after, and the status text goes over a panel at the top.
     */
    private static void drawSplash(Graphics g) {
        if ((redrawFlags & 128) != 0) {
            drawFrame(g);
            g.drawImage(backBuffer, 0, 12, 0);
            drawPanel(g, 0, 60);
            if (sprites[110] == null) {
                loadResource("/bg", true);
                loadSprite(110, 1);
                resetResourceState();
            }

            sprites[110].drawFrame(g, 0, 128 - sprites[110].getFrameWidth(0), 128 - sprites[110].getFrameHeight(0) - 13, 0);
            drawStatus();
            sprites[110] = null;
            redrawFlags = 1;
        }

    }

    /**
     * Lines are measured 114 px wide and drawn from x 12, starting at line textLine * 10, 10 px
     * apart.
     */
    private static void drawStatus() {
        byte[] source = statusText.getBytes();
        sprites[1].setFont(1);
        Hud.lineData = sprites[1].measureLines(source, 114);
        short offset = 0;
        if (textLine != 0) {
            offset = Hud.lineData[textLine * 10 * 2 - 1];
        }

        textWidth = statusText.length() << 8;
        sprites[1].drawLines(source, Hud.lineData, 12, (textOffset >> 8) + 6 - 2, textLine * 10, 10, 20, offset + (textWidth >> 8));
    }
}
