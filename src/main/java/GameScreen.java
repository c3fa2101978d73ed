import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Main canvas of the game. Runs the frame loop, draws every screen from
 * paint(), and holds the world, actor, input, resource and sound state.
 */
public final class GameScreen extends Canvas implements Runnable, PlayerListener {

    // ========== Screen Navigation ==========

    /** Current screen ID -- drives the paint() dispatch */
    static int screenId = 1;

    /** Currently selected level index */
    static int currentLevel;

    /** Whether the letterbox overlay is drawn over the game */
    static boolean letterboxVisible;

    /** Frame counter, incremented each repaint; reset on every screen switch */
    static int frameCounter;

    /** Set true to leave the main loop */
    static boolean exitRequested;

    /** Set true while the app is hidden */
    static boolean paused;

    /** Saved choice of the confirmation menu (also stored in the record) */
    static int lastMenuCursor;

    /** Number of retries used on the current level */
    static int retryCount;

    // ========== Timing ==========

    /** Level start time in milliseconds, shifted forward by paused periods */
    static long playTimeAccum;

    /** Timestamp when the app was paused */
    static long pauseStamp;

    // ========== Score System ==========

    /** Solo mode result rows; index 6 holds the total */
    static int[] resultValues = new int[7];

    /** Weight multipliers for each solo result row */
    static final int[] scoreWeights = {-100, -5, 50, 100, 10, -1};

    /** Per-level best scores (solo mode) */
    static int[] bestScores;

    /** Sum of the best scores of all levels */
    static int totalScore;

    /** Versus mode result rows; index 4 holds the total */
    static int[] versusResults = new int[5];

    /** Weight multipliers for each versus result row */
    static final int[] versusWeights = {10, 20, 10, 1};

    /** Best versus scores: last level and other levels */
    static int bestVersusScore;
    static int bestSoloScore;

    /** Set true when a versus round ends */
    static boolean roundOver;

    // ========== Rendering Flags ==========

    /** Requests a full repaint of the status bar */
    static boolean repaintRequested = false;

    /** Animation tick counter for blinking and text reveal */
    static int animTick = 0;

    /** Timer for the blinking status bar indicator */
    static int blinkTimer = 0;

    /** Flash frame index for the status bar color cycling */
    static int flashFrame = 0;

    /** Frames remaining for the combo highlight on the status bar */
    static int hitFlashTimer = 0;

    /** Actor whose flags drive the health bar blinking */
    static Actor healthBlinkActor;

    // ========== Menu Definitions ==========

    /** Pause menu items (string table indices) */
    static final int[] pauseMenu = {17, 18, 19, 15, 16, 13, 14};

    /** Main menu shown once more than one level is unlocked */
    static int[] fullMenu = {8, 9, 10, 0, 11, 13, 12, 14};

    /** Main menu shown while only the first level is unlocked */
    static int[] shortMenu = {8, 10, 0, 11, 13, 12, 14};

    /** Confirmation menu items */
    static final int[] confirmItems = {23, 24};

    /** Settings menu items: 15 = sound on/off, 16 = music on/off */
    static final int[] settingsItems = {15, 16};

    // ========== Font Charset Indices ==========

    /** Index of '0' in the font charset */
    static final int digitBase = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef#~$\u00c1"
            .indexOf('0');

    /** Index of 'A' in the font charset */
    static final int upperBase = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef#~$\u00c1"
            .indexOf('A');

    /** Index of 'a' in the font charset */
    static final int lowerBase = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef#~$\u00c1"
            .indexOf('a');

    /** Total number of characters in the font charset */
    static final int charsetLength = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef#~$\u00c1"
            .length();

    // ========== Text Rendering State ==========

    /** Start index of the current message text */
    static int messageStart;

    /** Next text position after drawText() returns (-1 if finished) */
    static int nextTextPos;

    /** Font style (glyph block offset) of the text being drawn */
    static int textStyle;

    /** Pixel width of the last measured text line */
    static int lastTextWidth;

    /** Width of the widest line from the last drawText() call */
    static int maxLineWidth;

    /** Buffer for resolved glyph indices during drawLine() */
    static short[] glyphBuffer = new short[50];

    // ========== Menu / Message State ==========

    /** Selected menu item index in the current menu */
    static int menuCursor;

    /** Toggled each time the selected pause menu item is drawn */
    static int menuDirection;

    /** Text of the currently displayed message, or null */
    static String currentMessage;

    /** Style of the current message display */
    static int messageStyle;

    /** Picture shown with style-0 messages */
    static Image splashImage;

    /** "New" marker drawn beside the first menu item (null once opened) */
    Image adImage;

    /** Whether the first menu item has been opened before */
    static boolean adsSeen;

    /** Horizontal scroll position for the long first menu item */
    int textScroll = 0;

    /** Scroll direction of the long first menu item (1 or -1) */
    int scrollDir = 1;

    /** Key sequence that toggles the full level list on the main menu */
    final int[] cheatKeys = {256, 512, 256, 512};

    /** Position in the cheatKeys sequence */
    static int cheatKeyIndex;

    /** Trace string for the sound lifecycle */
    public static String debugLog;

    /** Current Graphics context, set at start of each paint() call */
    static Graphics currentGraphics;

    /** Recursion guard -- true while paint() is executing */
    static boolean painting;

    /** Current entry of the dialogue script */
    static int levelPageIndex;

    /** Whether messages cover the screen */
    static boolean messageFullScreen;

    /** Set while a covering message is shown */
    static boolean messagePending;

    /** Screen to return to from sub-screens */
    static int returnScreen;

    /** Current page in the help screen (0-2) */
    static int helpPage;

    /** Whether a confirmation is pending */
    static boolean confirmPending;

    /** Time of the last painted frame */
    static long lastActiveTime;

    /** Frame gap in ms that is treated as a resume */
    static long idleTimeout;

    // ========== Letterbox Animation ==========

    /** Letterbox slide offset */
    static int slideOffset;

    /** Letterbox slide direction: 1 = opening, -1 = closing, 0 = none */
    static int slideState;

    /** Whether the hint sprite is shown inside the letterbox */
    static boolean showHint;

    // ========== Stripes ==========

    /** Colors of the decorative stripe bands */
    static final int[] stripeColors;

    /** Widths of each stripe band */
    static final int[] stripeWidths;

    /** Shared random number generator */
    static Random random;

    // ========== Resource Loading State ==========

    /** Stream of the open (decompressed) resource pack */
    static DataInputStream resourceStream;

    /** Current loading progress (0-100) */
    static int loadProgress;

    /** Current resource index being processed */
    static int resourceIndex;

    /** Offset already read in the current pack */
    static int streamPos;

    /** Number of resources in the current pack */
    static int resourceCount;

    /** Offset table of the current pack */
    static int[] resourceOffsets;

    /** Main string table */
    static String[] strings;

    /** Sprite sheets */
    static SpriteRenderer[] sheets;

    /** Sheet images stored as plain images */
    static Image[] sheetImages;

    /** Sheet image decoders */
    static SpriteDecoder[] sheetDecoders;

    /** Map resource index of each level */
    static byte[] levelIndexes;

    /** Sheet index of each sprite kind */
    static byte[] sheetIds;

    /** Per-kind ranges */
    static byte[] ranges;

    /** Per-kind flags */
    static byte[] kindFlags;

    /** Total number of levels */
    static int levelCount;

    /** Number of sprite sheets */
    static int sheetCount;

    /** Number of sheets loaded for every level */
    static int sharedSheetCount;

    /** Per-level bitmasks of the level-specific sheets to load */
    static int[] levelMasks;

    /** Font decoder used by all text rendering */
    static SpriteDecoder fontDecoder;

    /** Arctangent lookup table (Q12) */
    static short[] atanTable;

    /** Sine lookup table (Q12) */
    static short[] sinTable;

    /** Cosine lookup table (Q12) */
    static short[] cosTable;

    // ========== Input ==========

    /** Key state of the current frame */
    static int keyStateCurrent;

    /** Keys pressed this frame */
    static int keyPressedEdge;

    /** Keys pressed twice within a short window */
    static int keyTapEdge;

    /** Keys waiting for a second press */
    static int keyPendingEdge;

    /** Frames since the last press */
    static int keyEdgeCounter;

    /** Keys currently held down */
    static int heldKeyMask;

    /** Circular queue of key states */
    private static int[] keyQueue;
    /**
     * Next write slot. Head equal to tail means the queue is empty.
     */
    private static int keyQueueTail;
    private static int keyQueueHead;

    /** Last raw key code received */
    static int lastKeyCode;

    // ========== World & Tile Cache ==========

    /** Whether the world background is drawn */
    static boolean worldReady;

    /** Whether the tile cache must be refreshed */
    static boolean cameraDirty;

    /** Tile bounds currently held in the offscreen cache */
    static int tileLeft;
    static int tileRight;
    static int tileTop;
    static int tileBottom;

    /** Offscreen cache dimensions */
    static int cacheWidth;
    static int cacheHeight;

    /** Offscreen image holding the tile cache and menu backgrounds */
    static Image offscreenImage;

    /** Graphics context of the offscreen image */
    static Graphics offscreenGraphics;

    /** Number of map layers */
    static int layerCount;

    /** Per-layer width in tiles */
    static int[] layerWidths;

    /** Per-layer height in tiles */
    static int[] layerHeights;

    /** Per-layer width in pixels */
    static int[] pixelWidths;

    /** Per-layer height in pixels */
    static int[] pixelHeights;

    /** Per-layer tile data (bit 7 = flip) */
    static byte[][] layerTiles;

    /** Tile sheet width in tiles per layer */
    static int[] tileSheetWidths;

    /** Tile sheet resource of each layer */
    static int[] layerSheets;

    /** Raw tile sheet data for image-based tiles */
    static byte[][] rawSheetData;

    /** Tile sheet images for image-based tiles */
    static Image[] sheetTileImages;

    /** Tile sheet decoders */
    static SpriteDecoder[] sheetTiles;

    /** Whether tile sheets use decoders instead of images */
    static boolean useDecoders;

    // ========== Camera ==========

    static int viewX;
    static int viewY;

    /** Viewport rectangle [left, top, right, bottom] */
    static short[] viewRect;

    // ========== Actor System ==========

    /** All actor slots (index 0 = player) */
    static Actor[] actors;

    /** Linked list: next actor (-1 = end) */
    static int[] nextActor;

    /** Linked list: previous actor (-1 = start) */
    static int[] prevActor;

    /** Head of the active actor list */
    static int firstActor;

    /** Head of the free actor list */
    static int freeActor;

    /** Depth-sorted draw list */
    static int[] drawNext;

    /** Actor being iterated */
    static int currentActor;

    // ========== Map Data ==========

    /** Map feature flags */
    static int mapFlags;

    /** Completion time (seconds) below which the best time bonus is given */
    static int timeMin;

    /** Completion time (seconds) above which the lowest time bonus is given */
    static int timeMax;

    /** Number of map objects */
    static int objectCount;

    /** Object attribute memory */
    static short[] memory;

    /** Per-object base offset into memory */
    static short[] memBase;

    /** Per-object actor slot (or -1) */
    static short[] slotIndex;

    /** Per-object mask of the map areas it touches */
    static long[] objectAreaMask;

    /** Dialogue strings of the current level */
    static String[] levelStrings;

    /** Dialogue script to show after the level (-1 = none) */
    static int pendingDialogue;

    /** Dialogue script: pairs of (style, string index) */
    static byte[] messageScript;

    /** Object that the player starts as */
    static int startObject;

    /** Player actor */
    static PlayerSprite player;

    /** Shows every level in the level list */
    static boolean showAllLevels;

    /** Game updates since the level was set up */
    static int levelTicks;

    /** Vertical offset of the world view below the status bar */
    static int viewOffsetY;

    // ========== Versus Mode ==========

    static boolean versusMode;
    /**
     * Counts down from 300, one per game update outside scripts; the round ends at 0.
     */
    static int roundTimer;
    static int versusElapsed;
    static int scoreA;
    static int killsA;
    static int scoreB;
    static int ticksSinceSpawn;
    static int liveEnemyCount;

    /** Object memory snapshots: checkpoint and level start */
    static short[] savedMemory;
    static short[] initialMemory;

    /** Stats saved with the checkpoint */
    static short[] savedStats;

    /** Set when the last level is finished */
    static int finalLevelFlag;

    /** Banner message id and remaining frames */
    static int messageId;
    static int messageTimer;

    // ========== Screen Shake ==========

    static boolean shakeActive;
    static int shakeTimer;
    static boolean cameraLocked = false;
    static boolean extendedTiming = false;
    static int effectCount = 0;
    /**
     * The sign flips on every shaken frame.
     */
    static int shakeOffset;

    /** Point the camera follows */
    static int focusX;
    static int focusY;

    // ========== Scripted Sequences ==========

    /** Running script (-1 = none) */
    static int activeScript;

    /** Frame of the running script (-1 = not started) */
    static int scriptFrame;

    /** Tick counter of the running script */
    static int scriptTick;

    /** Number of scripts */
    static int scriptCount;

    /** Length of each script */
    static short[] groupLengths;

    /** Member count of each script */
    static byte[] groupCounts;

    /** Member object ids of each script */
    static short[][] groupMembers;

    /** Animation data of each script member */
    static byte[][][] animData;

    /** Object that triggered the running script */
    static int activeGroup;

    /** Actor that triggered the running script */
    static Actor activeActor;

    static boolean isOpen;

    /** Slow motion mode */
    static boolean slowMode;

    /** Frames spent in slow motion */
    static int slowModeTicks;

    /** Number of active actors */
    static int activeCount;

    /** Actor whose position is corrected by snapFocusActor() */
    static Actor focusActor;

    // ========== Star Burst ==========

    static int[] starLife;
    static int[] starVelX;
    static int[] starVelY;
    static int starsReady;

    /** Number of unlocked levels */
    static int maxLevel;

    /** Level to preselect in the level list */
    static int savedLevel;

    static boolean sfxEnabled;
    static boolean musicEnabled;

    // ========== Sound ==========

    static int soundNeedsLoad;
    static byte[] soundData;
    static int[] soundOffsets;
    static Player currentPlayer;
    static int currentSoundId;
    static Player jinglePlayer;
    public static int pendingSoundResume;
    public static int resumeSoundId;

    // ========== Range Decoder ==========

    static byte[] compressed;
    static int compressedSize;
    /**
     * Both are longs so the unsigned 32-bit range and code never turn negative.
     */
    static long rangeRange;
    static long rangeCode;
    static byte[] decoded;
    static int inputPos;
    /**
     * 11-bit adaptive probabilities, one per coded decision.
     */
    private static short[] probs;

    static {
        adsSeen = false;
        debugLog = "";
        lastActiveTime = 0L;
        idleTimeout = 3000L;
        // Colours are 0xRRGGBB values; the widths below sum to 120.
        stripeColors = new int[]{0, 2893585, 4472090, 6708007, 8944180, 10325052, 11772228, 13349964, 14271059, 16638816};
        stripeWidths = new int[]{27, 12, 7, 16, 7, 7, 8, 7, 6, 23};
        atanTable = new short[33];
        sinTable = new short[65];
        cosTable = new short[65];
        keyQueue = new int[6];
        lastKeyCode = 0;
        viewRect = new short[4];
        // 50 slots. nextActor, prevActor, drawNext and the loops in resetSprites all depend on
        // this count.
        actors = new Actor[50];
        nextActor = new int[50];
        prevActor = new int[50];
        drawNext = new int[50];
        // Slot 0 is the player
        actors[0] = player = new PlayerSprite();
        for (int i = 1; i < 50; i++) {
            actors[i] = new Actor();
            actors[i].index = i;
        }
        worldReady = true;
        // The offscreen image exists before the first paint; logos and menu backgrounds draw into
        // it too.
        createWorldCache();
        // 4000 words is the largest object memory a level may have.
        savedMemory = new short[4000];
        initialMemory = new short[4000];
        savedStats = new short[32];
        finalLevelFlag = 0;
        shakeActive = false;
        shakeTimer = 0;
        // Shake amplitude in pixels.
        shakeOffset = 4;
        // Focus 120, 147 is the view centre, so the camera starts at the map origin.
        focusX = 120;
        focusY = 147;
        starLife = new int[30];
        starVelX = new int[30];
        starVelY = new int[30];
        starsReady = 0;
        soundNeedsLoad = 1;
        pendingSoundResume = 0;
        resumeSoundId = 0;
    }

    /**
     * Canvas constructor. Initializes the in-game promotion module and drops
     * its menu entry when that module is not available.
     */
    public GameScreen() {
        Portal.initialize(GloftPPTT.app);
        System.out.println("IGP.initialize():" + Portal.isAvailable);
        // Without the promotion module, item 0 is removed from both main menus.
        if (!Portal.isAvailable) {
            int[] fullItems = {8, 9, 10, 11, 12, 13, 14};
            int[] shortItems = {8, 10, 11, 12, 13, 14};
            fullMenu = fullItems;
            shortMenu = shortItems;
        }
    }

    // ========== Lifecycle ==========

    /**
     * Starts the main loop thread.
     */
    final void startGame() {
        setFullScreenMode(false);
        loadProgress = 0;
        new Thread(this).start();
    }

    /**
     * First call stops the main loop; the loop then calls it again to
     * destroy the MIDlet.
     */
    private static void exitApp() {
        // Destroying must wait for the loop to end, so the first call only raises the flag.
        if (!exitRequested) {
            exitRequested = true;
            return;
        }
        GloftPPTT.app.notifyDestroyed();
    }

    /**
     * Called when the canvas is hidden. Releases the player and remembers
     * whether its sound has to be resumed.
     */
    protected final void hideNotify() {
        System.out.println("in Hide notify " + screenId);
        // Same monitor as stopSound and the sound thread, so a player is never being created while
        // it is torn down here.
        synchronized (GameScreen.class) {
            if (currentPlayer != null) {
                System.out.println(" in null");
                // A playing sound is flagged for resume. A sound that was only realized is closed
                // without resume.
                if (currentPlayer.getState() == Player.STARTED) {
                    try {
                        currentPlayer.stop();
                    } catch (Exception e) {}
                    currentPlayer.deallocate();
                    currentPlayer.close();
                    currentPlayer = null;
                    debugLog = debugLog + "H";
                    pendingSoundResume = 1;
                    resumeSoundId = currentSoundId;
                } else if (currentPlayer.getState() == Player.REALIZED) {
                    currentPlayer.close();
                    currentPlayer = null;
                    debugLog = debugLog + "H";
                    pendingSoundResume = 0;
                    resumeSoundId = currentSoundId;
                }
            }
        }
        paused = true;
        // showNotify adds the hidden span to playTimeAccum.
        pauseStamp = System.currentTimeMillis();
        System.gc();
    }

    /**
     * Called when the canvas is shown again. Resumes menu music, shifts the
     * play time past the pause and opens the pause menu during gameplay.
     */
    protected final void showNotify() {
        debugLog = debugLog + "s";
        // Only the title screen and the main menu restart their music here. During a level, pause
        // menu item 17 resumes it.
        if (pendingSoundResume == 1 && (screenId == 26 || screenId == 7)) {
            playSound(currentSoundId);
            debugLog = debugLog + "S";
            pendingSoundResume = 0;
        }
        System.out.println(" In show notify");
        paused = false;
        repaintRequested = true;
        // Moves the level start forward by the time spent hidden.
        playTimeAccum += System.currentTimeMillis() - pauseStamp;
        // Gameplay always comes back in the pause menu.
        if (screenId == 10) {
            switchScreen(11);
        }
        if (screenId == 99999) {
            menuCursor = 0;
        }
        // Keeps paint from treating the hidden span as a second gap.
        lastActiveTime = System.currentTimeMillis();
        resetInputState();
        System.gc();
    }

    /**
     * Main loop: repaints while not paused and sleeps 50 ms per frame.
     */
    public final void run() {
        while (!exitRequested) {
            if (!paused) {
                // serviceRepaints makes paint finish before the sleep, so each pass draws one
                // frame.
                repaint();
                serviceRepaints();
            }
            long frameStart = System.currentTimeMillis() + 5L - 60L;
            if (System.currentTimeMillis() - frameStart < 60L && System.currentTimeMillis() >= frameStart) {
                Thread.yield();
            }
            try {
                // A fixed 50 ms sleep follows each frame, and the frame's own time adds to it.
                Thread.sleep(50L);
            } catch (Exception e) {
                System.out.println(e);
            }
        }
        exitApp();
    }

    // ========== Screen Navigation ==========

    /**
     * Switches to the given screen. Entering the results screen (19)
     * computes and saves the scores.
     *
     * @param nextScreen the screen ID to switch to
     */
    static void switchScreen(int nextScreen) {
        if (screenId == 7) {
            stopSound();
        }
        frameCounter = 0;
        // Entering or leaving screen 3 keeps the cursor, so the menu behind it is not reset.
        if (nextScreen != 3 && screenId != 3) {
            menuCursor = 0;
        }
        // The game over screen never switches to the pause menu.
        if (screenId == 24 && nextScreen == 11) {
            return;
        }
        // playTimeAccum is the level start time. Moving it forward by the paused span removes the
        // pause from the elapsed time.
        if (screenId == 11) {
            playTimeAccum += System.currentTimeMillis() - pauseStamp;
        }
        if (nextScreen == 11) {
            pauseStamp = System.currentTimeMillis();
        }
        // In versus mode the game over screen is replaced by the results
        if (versusMode && nextScreen == 24) {
            nextScreen = 19;
            roundOver = true;
        }
        if (nextScreen == 19) {
            if (versusMode) {
                versusResults[0] = scoreA;
                versusResults[1] = scoreB;
                versusResults[2] = PlayerSprite.sandCount;
                // Whole seconds since the level start, with paused time excluded.
                versusResults[3] = (int) ((System.currentTimeMillis() - playTimeAccum) / 1000L);
                versusResults[4] = 0;
                for (int i = 0; i < 4; i++) {
                    // Total = 10 * scoreA + 20 * scoreB + 10 * sand + seconds. For example, 5, 3,
                    // 12 and 90 give 50 + 60 + 120 + 90 = 320.
                    versusResults[4] += versusResults[i] * versusWeights[i];
                }
                // The last level holds versus scores. Versus totals from any other level go to
                // bestSoloScore.
                if (currentLevel == levelCount - 1) {
                    if (bestVersusScore < versusResults[4]) {
                        bestVersusScore = versusResults[4];
                        saveRecords();
                    }
                } else if (bestSoloScore < versusResults[4]) {
                    bestSoloScore = versusResults[4];
                    saveRecords();
                }
            } else {
                resultValues[0] = retryCount;
                // Damage taken, counted from full health.
                resultValues[1] = PlayerSprite.maxHealth - player.health;
                resultValues[4] = PlayerSprite.sandCount;
                resultValues[5] = (int) ((System.currentTimeMillis() - playTimeAccum) / 1000L);
                resultValues[6] = 0;
                // The time row is scored by getTimeBonus instead of its weight
                for (int i = 0; i < 6; i++) {
                    if (i != 5) {
                        // Example: 1 retry, 10 damage, 2 and 1 in rows 2 and 3, 15 sand and a fast
                        // time give -100 - 50 + 100 + 100 + 150 + 5000 = 5200.
                        resultValues[6] += resultValues[i] * scoreWeights[i];
                    }
                }
                resultValues[6] += getTimeBonus(resultValues[5]);
                if (bestScores[currentLevel] < resultValues[6]) {
                    // Adding only the improvement keeps totalScore equal to the sum of bestScores.
                    totalScore += resultValues[6] - bestScores[currentLevel];
                    bestScores[currentLevel] = resultValues[6];
                    saveRecords();
                }
            }
        }
        screenId = nextScreen;
        // A solo level load records the level for the level list cursor.
        if (screenId == 9 && !versusMode) {
            savedLevel = currentLevel;
            saveRecords();
        }
        if (screenId == 22) {
            helpPage = 0;
        }
    }

    /**
     * Time bonus for the level completion time.
     *
     * @param elapsedSeconds time taken to complete the level in seconds
     * @return 5000 when fast, 2000 when slow, else 3000
     */
    private static int getTimeBonus(int elapsedSeconds) {
        // Both bounds are exclusive. With 60 and 120, 59 seconds gives 5000, 121 gives 2000, and
        // 60 or 120 give 3000.
        if (elapsedSeconds < timeMin) {
            return 5000;
        }
        if (elapsedSeconds > timeMax) {
            return 2000;
        }
        return 3000;
    }

    // ========== Geometry ==========

    /**
     * Tests whether two [left, top, right, bottom] rectangles overlap.
     * Rectangles of zero width never overlap.
     */
    static boolean rectsOverlap(short[] rectA, short[] rectB) {
        // Comparisons are strict, so rectangles that only share an edge do not overlap. Only zero
        // width is tested.
        if (rectA[0] != rectA[2] && rectB[0] != rectB[2] && rectA[0] < rectB[2] && rectA[2] > rectB[0]
                && rectA[1] < rectB[3] && rectA[3] > rectB[1]) {
            return true;
        }
        return false;
    }

    /**
     * Expands the first rectangle to cover both rectangles.
     */
    static void unionRect(short[] rectA, short[] rectB) {
        rectA[0] = (rectA[0] < rectB[0] ? rectA : rectB)[0];
        rectA[1] = (rectA[1] < rectB[1] ? rectA : rectB)[1];
        rectA[2] = (rectA[2] > rectB[2] ? rectA : rectB)[2];
        rectA[3] = (rectA[3] > rectB[3] ? rectA : rectB)[3];
    }

    /**
     * Offsets a rectangle by (dx, dy).
     */
    static void offsetRect(short[] rect, int dx, int dy) {
        rect[0] += dx;
        rect[2] += dx;
        rect[1] += dy;
        rect[3] += dy;
    }

    /**
     * Tests whether a point is inside a rectangle (inclusive).
     */
    static boolean containsPoint(short[] rect, int x, int y) {
        if (rect[0] <= x && rect[2] >= x && rect[1] <= y && rect[3] >= y) {
            return true;
        }
        return false;
    }

    /**
     * Approximates the length of the vector (dx, dy) without a square root.
     */
    static int approxMagnitude(int dx, int dy) {
        int absX = dx >= 0 ? dx : -dx;
        int absY = dy >= 0 ? dy : -dy;
        int minDist = absX > absY ? absY : absX;
        // max plus 3/8 of min, with each shift truncating. (100, 100) gives 200 - 50 - 25 + 12 =
        // 137 against a true 141.
        return absX + absY - (minDist >> 1) - (minDist >> 2) + (minDist >> 3);
    }

    /**
     * Checks if the straight line between two world points crosses no
     * tile of type 10, stepping at half-tile intervals.
     */
    static boolean lineOfSightClear(int fromX, int fromY, int toX, int toY) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        // Two samples per 20-pixel tile along the major axis. dx 100, dy 0 gives 10 steps of 10
        // pixels.
        int steps = Math.max(Math.abs(dx / 20), Math.abs(dy / 20)) << 1;
        if (steps < 1) {
            steps = 1;
        }
        // 8 bits of fraction
        int stepX = (dx << 8) / steps;
        int stepY = (dy << 8) / steps;
        int px = fromX << 8;
        int py = fromY << 8;
        // The first sample is one step past the start and the last is the end point, so the start
        // tile is not tested.
        for (int i = 0; i < steps; i++) {
            px += stepX;
            py += stepY;
            // 10 is the value the level loader writes for layer-2 byte 3.
            if (10 == Actor.tileAt((px >> 8) / 20, (py >> 8) / 20)) {
                return false;
            }
        }
        return true;
    }

    // ========== Drawing -- Status Bar ==========

    /**
     * Draws the status bar at the top of the screen: timer or slow-motion
     * bar, health bar and score.
     */
    private static void drawStatusBar(Graphics g) {
        if (versusMode) {
            repaintRequested = true;
        }
        // Only the 25-pixel bar is redrawn. The world is drawn below y 25, so an undrawn bar keeps
        // the last frame's pixels.
        SpriteRenderer hudSheet = sheets[sheetIds[10]];
        hudSheet.drawSprite(10, 120, 0, false);
        // The combo ends when hitFlashTimer counts down to exactly 0.
        if (PlayerSprite.comboCount > 0 && --hitFlashTimer == 0) {
            PlayerSprite.comboCount = 0;
            repaintRequested = true;
        }
        if (repaintRequested || slowMode) {
            g.setClip(0, 0, 240, 25);
            g.setColor(1143422);
            g.fillRect(26, 9, 163, 16);
            if (!slowMode) {
                if (!versusMode) {
                    if (PlayerSprite.comboCount > 0) {
                        g.setColor(702413);
                    } else {
                        g.setColor(1143422);
                    }
                    g.fillRect(26, 9, 163, 16);
                } else {
                    // Versus timer: red, yellow, then green as time remains
                    int[] barColors = {16711680, 16776960, 702413};
                    // Dividing by 301 keeps the index below 3 at the full 300. With 150 left: 3 *
                    // 150 / 301 = 1.
                    int barZone = barColors.length * roundTimer / 301;
                    g.setColor(0);
                    g.fillRect(64, 11, 124, 10);
                    g.setColor(barColors[barZone]);
                    // 124 pixels stand for the full 300 updates.
                    g.fillRect(64, 11, 124 * roundTimer / 300, 10);
                }
            } else {
                int flashColor;
                switch (++flashFrame) {
                    case 1:
                        flashColor = 702413;
                        break;
                    case 2:
                        flashColor = 3992063;
                        break;
                    case 3:
                        flashColor = 7274495;
                        break;
                    case 4:
                        flashColor = 16777215;
                        break;
                    default:
                        flashFrame = 0;
                        flashColor = 1143422;
                        break;
                }
                g.setColor(flashColor);
                g.fillRect(26, 9, 38, 16);
                // Remaining slow-motion time
                int progressW = (60 - slowModeTicks) * 124 / 60 - 1;
                // At 30 of 60 ticks: 30 * 124 / 60 - 1 = 61 pixels.
                g.setColor(3992063);
                g.fillRect(64, 11, progressW, 10);
            }
            g.setColor(5384232);
            g.fillRect(56, 3, 110, 6);
            // 60 health fills 110 pixels, so 30 fills 55. A negative value still draws 1 pixel.
            int healthWidth = (player.health < 0 ? 1 : player.health) * 110 / 60;
            if (animTick % 2 == 0) {
                g.setColor(16672872);
            } else {
                g.setColor(16777215);
            }
            g.drawLine(56, 5, 56 + healthWidth, 5);
            g.drawLine(56, 6, 56 + healthWidth, 6);
            if (animTick % 2 == 0) {
                g.setColor(16711680);
            } else {
                g.setColor(16777215);
            }
            g.drawLine(56, 3, 56 + healthWidth, 3);
            g.drawLine(56, 4, 56 + healthWidth, 4);
            g.drawLine(56, 7, 56 + healthWidth, 7);
            g.drawLine(56, 8, 56 + healthWidth, 8);
            hudSheet.drawSprite(9, 120, 0, false);
            int score = PlayerSprite.sandCount;
            // Digits are sprites 11..20, so only two digits are drawn. The value must stay below
            // 100 for both to be digit sprites.
            hudSheet.drawSprite(11 + score / 10, 120, 0, false);
            hudSheet.drawSprite(11 + score % 10, 130, 0, false);
            // Blink the health bar while the flag is set
            if (healthBlinkActor.hasFlag(1073758208)) {
                // The blink stops after four more frames and resets the counter.
                if (animTick == 4) {
                    healthBlinkActor.clearFlag(1073758208);
                    animTick = 0;
                } else {
                    animTick++;
                }
            } else if (!slowMode) {
                // Redraws continue every frame while blinking or in slow motion. Otherwise the bar
                // keeps its pixels until repaintRequested is set again.
                repaintRequested = false;
            }
        }
        // Sprite 2 shows while the counter is 40..43, then sprite 1 for one frame: a 44-frame
        // cycle.
        if (blinkTimer > 42) {
            blinkTimer = 0;
            hudSheet.drawSprite(1, 120, 0, false);
        } else if (++blinkTimer >= 40) {
            hudSheet.drawSprite(2, 120, 0, false);
        }
        if (versusMode) {
            hudSheet.drawSprite(21, 120, 0, false);
        }
    }

    /**
     * Creates the actor whose flags drive the health bar blinking.
     */
    private static void initHealthBlinkActor() {
        healthBlinkActor = Actor.spawnActor(10, 1, 30720, 0, false);
        animTick = 0;
        repaintRequested = true;
    }

    // ========== Drawing -- Text ==========

    private static boolean drawText(String text, int start, int x, int y, int anchor, int maxLines, int lineChars,
            boolean pipeBreaks, int style, int palette) {
        return drawText(text, start, x, y, anchor, maxLines, lineChars, pipeBreaks, style, palette, false);
    }

    private static boolean drawText(String text, int start, int x, int y, int anchor, int maxLines, int lineChars,
            boolean pipeBreaks, int style, int palette, boolean measureOnly) {
        return drawText(text, start, x, y, anchor, maxLines, lineChars, pipeBreaks, style, palette, measureOnly, true);
    }

    /**
     * Draws up to maxLines lines of text, 18 pixels apart.
     *
     * Lines end at '|' when pipeBreaks is set, else they are wrapped at the
     * last space within lineChars characters. Lines above the screen are
     * skipped. The position after the last drawn line is left in
     * nextTextPos (-1 when the text is finished).
     *
     * @param anchor      1 = centered, 4 = left, 8 = right aligned
     * @param measureOnly only measure the lines, do not draw them
     * @param resetClip   set the clip to the full screen first
     * @return true if the last line ended above the screen
     */
    private static boolean drawText(String text, int start, int x, int y, int anchor, int maxLines, int lineChars,
            boolean pipeBreaks, int style, int palette, boolean measureOnly, boolean resetClip) {
        maxLineWidth = 0;
        textStyle = style;
        if (!measureOnly) {
            if (resetClip) {
                currentGraphics.setClip(0, 0, 240, 320);
            }
            fontDecoder.selectPalette(palette);
        }
        int pos = start;
        int length = text.length();
        // A line ends at the next '|', or when wrapping, just after the last space within
        // lineChars characters. With lineChars 23 and a space at 20, the line is [0, 21) and the
        // next starts at 21.
        for (; maxLines > 0; maxLines--) {
            if (pipeBreaks) {
                while (pos < length && text.charAt(pos) != '|') {
                    pos++;
                }
            } else if ((pos += lineChars) < length) {
                // Back up to the last space
                while (pos > start && text.charAt(pos) != ' ') {
                    pos--;
                }
                if (pos > start) {
                    pos++;
                }
            } else {
                pos = length;
            }
            if (y > 320) {
                return false;
            }
            // Lines at or above the top edge are not drawn but still consume text, so scrolling
            // text can start above the screen.
            if (y > 0) {
                drawLine(text, start, pos, x, y, anchor, measureOnly);
                if (maxLineWidth < lastTextWidth) {
                    maxLineWidth = lastTextWidth;
                }
            }
            if (pos == length) {
                nextTextPos = -1;
                if (y < 0) {
                    return true;
                }
                return false;
            }
            y += 18;
            // Skips the '|' so it does not begin the next line.
            if (pipeBreaks) {
                pos++;
            }
            start = pos;
        }
        // Lines ran out with text left; callers resume from nextTextPos.
        nextTextPos = start;
        if (y < 0) {
            return true;
        }
        return false;
    }

    /**
     * Counts how many lines drawText() would split the text into.
     */
    private static int countLines(String text, int start, int lineChars, boolean pipeBreaks) {
        // Must split exactly like drawText, because callers use the count to centre the text that
        // drawText then draws.
        int pos = start;
        int length = text.length();
        int lineCount = 0;
        while (true) {
            if (pipeBreaks) {
                while (pos < length && text.charAt(pos) != '|') {
                    pos++;
                }
            } else if ((pos += lineChars) < length) {
                while (pos > start && text.charAt(pos) != ' ') {
                    pos--;
                }
                if (pos > start) {
                    pos++;
                }
            } else {
                pos = length;
            }
            lineCount++;
            if (pos == length) {
                return lineCount;
            }
            if (pipeBreaks) {
                pos++;
            }
            start = pos;
        }
    }

    /**
     * Draws the characters [start, end) of the text as one line and leaves
     * its width in lastTextWidth. Unknown characters use glyph 0, which is
     * not drawn.
     */
    private static void drawLine(String text, int start, int end, int x, int y, int anchor, boolean measureOnly) {
        int drawX = x;
        int lineWidth = 0;
        // A line can hold at most 50 characters, the size of glyphBuffer.
        for (int i = start; i < end; i++) {
            char ch = text.charAt(i);
            int glyphIdx;
            // Letters and digits are mapped by arithmetic, since each forms one run in the
            // charset. For example, 'c' becomes lowerBase + 2.
            if ((glyphIdx = ch >= 'a' && ch <= 'z' ? ch - 97 + lowerBase
                    : ch >= 'A' && ch <= 'Z' ? ch - 65 + upperBase
                    : ch >= '0' && ch <= '9' ? ch - 48 + digitBase
                    : " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef#~$\u00c1"
                    .indexOf(ch)) < 0) {
                // Glyph 0 is the space, so unknown characters take a space's width and are not
                // drawn.
                glyphIdx = 0;
            }
            // Each style uses its own block of glyphs
            glyphBuffer[i - start] = (short) (glyphIdx + textStyle * charsetLength);
            // Width is only summed when the anchor is not LEFT, so left-aligned lines leave
            // lastTextWidth at 0. Styles above 0 add one pixel after each glyph.
            if (glyphIdx >= 0 && anchor != Graphics.LEFT) {
                lineWidth += fontDecoder.frameSizes[(glyphIdx + textStyle * charsetLength) * 2];
                if (textStyle > 0) {
                    lineWidth++;
                }
            }
        }
        lastTextWidth = lineWidth;
        if (!measureOnly) {
            if (anchor == Graphics.RIGHT) {
                drawX = x - lineWidth;
            } else if (anchor == Graphics.HCENTER) {
                drawX = x - lineWidth / 2;
            }
            for (int i = start; i < end; i++) {
                short glyph = glyphBuffer[i - start];
                // glyph % charsetLength is 0 for the space of every style, which only advances the
                // position.
                if (glyph % charsetLength != 0) {
                    fontDecoder.drawFrame(currentGraphics, glyph, drawX, y, Sprite.TRANS_NONE, Graphics.BOTTOM | Graphics.LEFT);
                }
                if (glyph >= 0) {
                    // frameSizes holds two entries per frame, and the first is used as the advance
                    // width.
                    drawX += fontDecoder.frameSizes[glyph << 1];
                    if (textStyle > 0) {
                        drawX++;
                    }
                }
            }
        }
    }

    // ========== Drawing -- Menus ==========

    /**
     * Draws a vertical menu centered on the screen. The settings items get
     * their on/off state appended; item 0 is drawn by drawMenuItem().
     */
    private void drawMenuItems(int[] itemIds) {
        int totalLines = itemIds.length;
        for (int i = 0; i < totalLines; i++) {
            // Centres the block vertically. With 8 items, (320 - 144) / 2 = 88, so item 0 sits at
            // 124 and item 7 at 250.
            int y = (320 - totalLines * 18) / 2 + (i + 2) * 18;
            String label = strings[itemIds[i]];
            if (itemIds == settingsItems) {
                if (i == 0) {
                    label = label + " : " + strings[sfxEnabled ? 30 : 32];
                } else {
                    label = label + " : " + strings[musicEnabled ? 30 : 32];
                }
            }
            if (itemIds[i] == 0) {
                drawMenuItem(itemIds[menuCursor], y);
            } else if (menuCursor == i) {
                drawText("~ " + label + " $", 0, 120, y, Graphics.HCENTER, 1, 23, false, 0, 0);
            } else {
                drawText(label, 0, 120, y, Graphics.HCENTER, 1, 23, false, 0, 0);
            }
        }
    }

    /**
     * Draws the two soft key labels at the bottom corners.
     *
     * @param rightText label of the right soft key
     * @param leftText  label of the left soft key
     */
    private static void drawSoftKeys(String rightText, String leftText) {
        // Both labels sit at the bottom corners, bottom-anchored at y 320, in style 1.
        drawText(leftText, 0, 0, 320, Graphics.LEFT, 1, 36, false, 1, 0);
        drawText(rightText, 0, 240, 320, Graphics.RIGHT, 1, 36, false, 1, 0);
    }

    /**
     * Draws the letterbox and only the selected menu item at its bottom.
     */
    private static void drawSelectedItem(int[] itemIds) {
        drawLetterbox();
        menuDirection = 2 - menuDirection;
        String label = strings[itemIds[menuCursor]];
        if (itemIds[menuCursor] == 15) {
            label = label + " : " + strings[sfxEnabled ? 30 : 32];
        }
        if (itemIds[menuCursor] == 16) {
            label = label + " : " + strings[musicEnabled ? 30 : 32];
        }
        drawText("$ " + label + " ~", 0, 120, 311, Graphics.HCENTER, 1, 23, false, 0, 0);
    }

    /**
     * Moves the menu cursor with wrapping on up/left and down/right.
     *
     * @param count total number of menu items
     * @return true if the cursor was moved
     */
    private static boolean moveMenuCursor(int count) {
        // Mask 5 covers the keys mapped to 1 and 4, and mask 10 those mapped to 2 and 8.
        if (isKeyPressed(5)) {
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = count - 1;
            }
            return true;
        }
        if (isKeyPressed(10)) {
            menuCursor++;
            if (menuCursor >= count) {
                menuCursor = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Runs the action of the selected menu item when select is pressed.
     *
     * @param itemId the string table index of the selected menu item
     */
    private void handleMenuAction(int itemId) {
        // Either key of mask 16384 or 8192 selects.
        if (isKeyPressed(24576)) {
            frameCounter = -1;
            // Items are string indices, and the index itself selects the action.
            switch (itemId) {
                case 0:
                    // Opens the promotion screen; remembers that it was opened
                    switchScreen(99999);
                    MainCanvas.state = 2;
                    Portal.open(" ", 0);
                    lastKeyCode = 0;
                    if (!adsSeen) {
                        try {
                            // The store only has to exist; loadAdsFlag checks for it at start-up.
                            RecordStore.openRecordStore("ADS_OPENED", true).closeRecordStore();
                        } catch (Exception e) {
                            return;
                        } finally {
                            // The marker is dropped whether or not the store could be created.
                            adImage = null;
                        }
                        return;
                    }
                    return;
                case 8:
                    currentLevel = 0;
                    switchScreen(21);
                    menuCursor = lastMenuCursor;
                    returnScreen = 7;
                    return;
                case 9:
                    switchScreen(8);
                    menuCursor = savedLevel;
                    return;
                case 10:
                    // Versus always plays the last level, which the level list never offers.
                    currentLevel = levelCount - 1;
                    menuCursor = 0;
                    versusMode = true;
                    switchScreen(9);
                    return;
                case 11:
                    switchScreen(18);
                    return;
                case 12:
                    switchScreen(6);
                    return;
                case 13:
                    switchScreen(22);
                    return;
                case 14:
                    System.gc();
                    switchScreen(3);
                    return;
                case 15:
                    System.out.println("msound ");
                    sfxEnabled = !sfxEnabled;
                    if (sfxEnabled) {
                        // Falls through to sound 5 only when the setting was turned on. Sound 5
                        // plays even with music off.
                        break;
                    }
                    return;
                case 16:
                    System.out.println("music sound ");
                    musicEnabled = !musicEnabled;
                    if (musicEnabled) {
                        break;
                    }
                    return;
                case 17:
                    repaintRequested = true;
                    // Restarts the music that was stopped when the pause menu opened.
                    if (pendingSoundResume == 1) {
                        playSound(resumeSoundId);
                        pendingSoundResume = 0;
                    }
                    switchScreen(10);
                    return;
                case 18:
                    switchScreen(27);
                    return;
                case 19:
                    // Screen 12 shows the confirmation while confirmPending is set, and restarts
                    // the level once it is cleared.
                    confirmPending = true;
                    switchScreen(12);
                    return;
                default:
                    return;
            }
            playSound(5);
        }
    }

    // ========== Drawing -- Message Display ==========

    /**
     * Draws the current dialogue message, revealing it line by line.
     *
     * Style 1: text at the top, style 2: text at the bottom,
     * style 0: picture with the text below it.
     */
    private void drawMessageScreen(int mode) {
        if (mode == 1) {
            drawSoftKeys(strings[26], strings[33]);
            if (currentMessage != null) {
                animTick++;
                if (messageStyle == 1) {
                    // One more line appears every 4 frames, up to 4 lines. The counter is then
                    // held so the lines stay revealed.
                    if (animTick >= 16) {
                        animTick = 15;
                    }
                    drawText(currentMessage, messageStart, 58, 38, Graphics.LEFT, animTick / 4 + 1, 19, false, 0, 0);
                    drawStripes(11, 15);
                    drawStripes(101, 15);
                    drawStripes(185, -15);
                    drawStripes(275, -15);
                    return;
                }
                if (messageStyle == 2) {
                    if (animTick >= 16) {
                        animTick = 15;
                    }
                    drawText(currentMessage, messageStart, 12, 212, Graphics.LEFT, animTick / 4 + 1, 19, false, 0, 0);
                    drawStripes(11, 15);
                    drawStripes(101, 15);
                    drawStripes(185, -15);
                    drawStripes(275, -15);
                    return;
                }
                if (messageStyle == 0) {
                    currentGraphics.setClip(0, 0, 240, 320);
                    // Centres the picture plus 40 pixels of text. A 100-pixel picture starts at
                    // 160 - 70 = 90.
                    int splashY = 160 - (splashImage.getHeight() + 4 + 36) / 2;
                    drawStripes(splashY - 1, 0);
                    drawStripes(splashY + splashImage.getHeight(), 0);
                    currentGraphics.drawImage(splashImage, 120, splashY, Graphics.TOP | Graphics.HCENTER);
                    // Up to 3 lines are shown under the picture.
                    if (animTick >= 12) {
                        animTick = 11;
                    }
                    int textY = splashY + splashImage.getHeight() + 8 + 18;
                    drawText(currentMessage, messageStart, 120, textY, Graphics.HCENTER, animTick / 4 + 1, 23, false, 0, 0);
                }
            }
        }
    }

    /**
     * Checks the "ADS_OPENED" record store; if it does not exist, loads the
     * "new" marker image.
     */
    private void loadAdsFlag() throws IOException {
        try {
            // The store exists only once item 0 has been opened.
            RecordStore.openRecordStore("ADS_OPENED", false).closeRecordStore();
            adsSeen = true;
        } catch (RecordStoreNotFoundException e) {
            adImage = Image.createImage("/new.png");
        } catch (Exception e) {}
    }

    /**
     * Draws menu item 0. Text too wide for the space is scrolled back and
     * forth; the "new" marker blinks beside it.
     *
     * @param selectedItem item id under the cursor (0 when this item is selected)
     * @param y            vertical position
     */
    private void drawMenuItem(int selectedItem, int y) {
        String label = strings[0];
        // This is a measure-only pass. It is centered so the width gets summed, and the width
        // decides between static and scrolling display.
        drawText(label, 0, 120, y - 10, Graphics.HCENTER, 1, 23, true, 0, 1, true);
        int textWidth = maxLineWidth;
        int extraWidth = 0;
        if (adImage == null) {
            extraWidth = 60;
        }
        int adX;
        // Without the marker the text gets 60 more pixels before it has to scroll.
        if (textWidth < 125 + extraWidth) {
            if (selectedItem == 0) {
                drawText("~ " + label + " $", 0, 120, y, Graphics.HCENTER, 1, 23, true, 0, 1);
            } else {
                drawText(label, 0, 120, y, Graphics.HCENTER, 1, 23, true, 0, 1);
            }
            // The marker goes 3 pixels past the right end of the centered text. A 100-pixel line
            // gives 240 - 70 + 3 = 173.
            adX = 240 - (240 - lastTextWidth >> 1) + 3;
        } else {
            // The scrolling text is clipped to a 126-pixel window starting at x 57.
            currentGraphics.setClip(57, y - 18, 126, 36);
            drawText(label, 0, 57 - textScroll, y, Graphics.LEFT, 1, 23, true, 0, 1, false, false);
            if (0 == selectedItem) {
                currentGraphics.setClip(0, 0, 240, 320);
                drawText("~", 0, 48, y, Graphics.RIGHT, 1, 23, true, 0, 1, false, false);
                drawText("$", 0, 192, y, Graphics.LEFT, 1, 23, true, 0, 1, false, false);
            }
            // Scrolls one pixel per frame and bounces between -3 and 3 pixels past the end of the
            // text.
            if (textScroll > textWidth - 125 + 3 || textScroll < -3) {
                scrollDir *= -1;
            }
            textScroll += scrollDir;
            adX = 204;
        }
        // The marker shows for 9 frames out of every 18.
        if (adImage != null && frameCounter % 18 >= 9) {
            currentGraphics.setClip(0, 0, 240, 320);
            currentGraphics.drawImage(adImage, adX, y, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    // ========== Core Paint Loop ==========

    /**
     * Draws the current screen and handles its input.
     */
    protected final void paint(Graphics graphics) {
        // Skips a nested call while a frame is being drawn.
        if (painting) {
            return;
        }
        // A long gap between frames means the app was suspended without notice
        if (lastActiveTime != 0L && System.currentTimeMillis() - lastActiveTime > idleTimeout
                && (10 == screenId || 11 == screenId || 99999 == screenId || 20 == screenId)) {
            // The gap is counted as paused from the last painted frame.
            pauseStamp = lastActiveTime;
            showNotify();
        }
        lastActiveTime = System.currentTimeMillis();
        painting = true;
        currentGraphics = graphics;
        frameCounter++;
        // Input is sampled once per frame, before any screen logic runs.
        updateInput();
        // Any exception ends this frame's drawing. painting is still cleared afterwards, so the
        // next frame runs.
        try {
            switch (screenId) {
                case 0: {
                    // Logos while the common resources load, then the sound question
                    fillRect(graphics, 0, 0, 320);
                    // Loading advances one step per frame while the logos show.
                    if (loadProgress < 100) {
                        loadProgress = loadStage();
                    }
                    if (frameCounter < 20) {
                        if (frameCounter == 1) {
                            Image image = Image.createImage("/logo.png");
                            fillRect(offscreenGraphics, 0, 0, 320);
                            offscreenGraphics.drawImage(image, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        graphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        loadAdsFlag();
                        break;
                    }
                    if (frameCounter < 40) {
                        int lineCount = countLines(strings[36], 0, 36, true);
                        drawText(strings[36], 0, 120, (320 - lineCount * 18) / 2 + 18, Graphics.HCENTER, 20, 36, true, 1, 0);
                        break;
                    }
                    if (frameCounter < 75) {
                        if (frameCounter == 40) {
                            Image image = Image.createImage("/ubi.png");
                            fillRect(offscreenGraphics, 0, 0, 320);
                            offscreenGraphics.drawImage(image, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        graphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    if (frameCounter < 95) {
                        int lineCount = countLines(strings[37], 0, 23, true);
                        drawText(strings[37], 0, 120, (320 - lineCount * 18) / 2, Graphics.HCENTER, 20, 23, true, 1, 0);
                        break;
                    }
                    loadProgress = 0;
                    drawText(strings[38], 0, 120, 160, Graphics.HCENTER, 20, 23, false, 0, 0);
                    drawSoftKeys(strings[32], strings[30]);
                    if (isKeyPressed(24576)) {
                        System.out.println("key pressed in sound screen ");
                        sfxEnabled = true;
                        musicEnabled = true;
                        switchScreen(26);
                        // Frames of all loaded sheets are created when the start-up screens are
                        // left.
                        createSheetFrames();
                        break;
                    }
                    if (isKeyPressed(4096)) {
                        sfxEnabled = false;
                        musicEnabled = false;
                        switchScreen(26);
                        createSheetFrames();
                    }
                    break;
                }
                case 1:
                    // If this throws, paint catches it and the screen retries on the next frame.
                    loadFontAndGraphics();
                    switchScreen(0);
                    frameCounter = 0;
                    break;
                case 3:
                    // Exit confirmation
                    if (returnScreen == 7) {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawText(strings[41], 0, 120, 160, Graphics.HCENTER, 1, 23, false, 1, 0);
                    } else {
                        graphics.translate(0, viewOffsetY);
                        drawWorld(graphics);
                        graphics.translate(0, -viewOffsetY);
                        drawStatusBar(graphics);
                        drawLetterbox();
                        drawText(strings[41], 0, 120, 311, Graphics.HCENTER, 1, 23, false, 1, 0);
                    }
                    drawSoftKeys(strings[32], strings[30]);
                    if (isKeyPressed(24576)) {
                        // The first call only stops the main loop; run() then destroys the MIDlet.
                        exitApp();
                        break;
                    }
                    if (isKeyPressed(4096)) {
                        menuCursor = 0;
                        switchScreen(returnScreen);
                    }
                    break;
                case 6: {
                    // Scrolling about text
                    fillRect(graphics, 0, 0, 320);
                    int lineCount = countLines(strings[39], 0, 23, true);
                    // Text rises 2 pixels per frame from the bottom and restarts once frameCounter
                    // * 2 - 320 reaches lineCount * 18.
                    drawText(strings[39], 0, 120, 320 - frameCounter * 2, Graphics.HCENTER, lineCount, 23, true, 1, 0);
                    if (frameCounter * 2 - 320 >= lineCount * 18) {
                        frameCounter = 0;
                    }
                    // Blank bands at top and bottom keep the text out of the soft key rows.
                    fillRect(graphics, 0, 0, 18);
                    fillRect(graphics, 0, 302, 18);
                    drawSoftKeys(strings[29], strings[26]);
                    if (isKeyPressed(4096)) {
                        System.out.println("************************************************************************ ");
                        if (finalLevelFlag == 1) {
                            playSound(6);
                            finalLevelFlag = 0;
                        }
                        switchScreen(7);
                    }
                    break;
                }
                case 7: {
                    // Main menu
                    if (frameCounter == 1) {
                        loadBackground(1);
                    }
                    letterboxVisible = false;
                    // Masks 256 and 512 come from KEY_NUM7 and KEY_NUM9, so 7, 9, 7, 9 toggles
                    // showAllLevels. Any other key restarts the sequence.
                    if (isKeyPressed(cheatKeys[cheatKeyIndex])) {
                        // Post-increment: the toggle happens when the fourth key matches.
                        if (cheatKeyIndex++ >= 3) {
                            showAllLevels = !showAllLevels;
                            cheatKeyIndex = 0;
                        }
                    } else if (isAnyKeyPressed()) {
                        cheatKeyIndex = 0;
                    }
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // The level list entry (9) appears once a second level is unlocked.
                    int[] menuItems = maxLevel > 1 ? fullMenu : shortMenu;
                    if (showAllLevels) {
                        menuItems = fullMenu;
                    }
                    drawMenuItems(menuItems);
                    moveMenuCursor(menuItems.length);
                    handleMenuAction(menuItems[menuCursor]);
                    drawSoftKeys(strings[26], strings[27]);
                    returnScreen = 7;
                    break;
                }
                case 8: {
                    // Level list
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // Even with showAllLevels, the last level is left out of the list; versus uses
                    // it.
                    int levelsShown = maxLevel;
                    if (showAllLevels) {
                        levelsShown = levelCount - 1;
                    }
                    for (int li = 0; li < levelsShown; li++) {
                        int y = (320 - levelsShown * 18) / 2 + (li + 2) * 18;
                        if (menuCursor == li) {
                            drawText("~ " + strings[52] + " " + (li + 1) + " $", 0, 120, y, Graphics.HCENTER, 1, 23, true, 0, 0);
                        } else {
                            drawText(strings[52] + " " + (li + 1), 0, 120, y, Graphics.HCENTER, 1, 23, true, 0, 0);
                        }
                    }
                    drawSoftKeys(strings[29], strings[27]);
                    moveMenuCursor(levelsShown);
                    if (isKeyPressed(24576)) {
                        currentLevel = menuCursor;
                        switchScreen(21);
                        menuCursor = lastMenuCursor;
                        returnScreen = 8;
                        versusMode = false;
                        break;
                    }
                    if (isKeyPressed(4096)) {
                        menuCursor = 0;
                        switchScreen(7);
                    }
                    break;
                }
                case 9: {
                    // Level loading
                    int progress = loadLevelStep(currentLevel);
                    if (progress >= 100) {
                        loadProgress = 0;
                        // The blink actor is spawned after resetWorld, because resetSprites frees
                        // every slot.
                        resetWorld(1);
                        setupLevel();
                        initHealthBlinkActor();
                        resetInputState();
                        playSound(2);
                        switchScreen(10);
                        break;
                    }
                    SpriteRenderer loadingSheet = sheets[sheetIds[20]];
                    fillRect(graphics, 0, 0, 320);
                    loadingSheet.decoder.selectPalette(frameCounter % 4);
                    Actor.drawTarget(graphics, Actor.TARGET_COLORS[frameCounter % 4], 120, 160);
                    loadingSheet.drawSprite(0, 120, 217, false);
                    drawText(strings[40], 0, 120, 167, Graphics.HCENTER, 1, 23, false, 0, 0);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(5592405);
                    graphics.drawLine(0, 288, 240, 288);
                    graphics.setColor(16777215);
                    // The progress bar is 240 pixels wide at 100.
                    graphics.drawLine(0, 288, 240 * loadProgress / 100, 288);
                    break;
                }
                case 10: {
                    // Gameplay
                    boolean scriptRunning = activeScript >= 0;
                    updateGame();
                    graphics.translate(0, viewOffsetY);
                    drawWorld(graphics);
                    if (versusMode) {
                        int versusTotal = scoreA + killsA + scoreB;
                        drawText(strings[51] + " : " + versusTotal, 0, 237, 15, Graphics.RIGHT, 1, 23, false, 0, 0);
                    }
                    graphics.translate(0, -viewOffsetY);
                    // Once a covering message is gone, the whole status bar is redrawn.
                    if (messagePending && currentMessage == null) {
                        messagePending = false;
                        repaintRequested = true;
                    }
                    drawStatusBar(graphics);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    // Banner message slides in over two frames
                    if (messageTimer > 0) {
                        // Timer values 20 and 19 draw a growing black strip. The text then shows
                        // for the remaining 18 frames.
                        if (messageTimer >= 20) {
                            graphics.fillRect(0, viewOffsetY, 80, 18);
                        } else if (messageTimer >= 19) {
                            graphics.fillRect(0, viewOffsetY, 160, 18);
                        } else {
                            graphics.fillRect(0, viewOffsetY, 240, 18);
                            drawText(strings[messageId], 0, 120, 18 + viewOffsetY, Graphics.HCENTER, 1, 23, false, 0, 0);
                        }
                        messageTimer--;
                    }
                    drawText("#", 0, 3, 317, Graphics.LEFT, 1, 23, false, 0, 0);
                    if (letterboxVisible) {
                        drawLetterbox();
                    }
                    if (currentMessage != null) {
                        if (messageFullScreen && lastMenuCursor != 2) {
                            fillRect(currentGraphics, 0, 0, 64);
                            messagePending = true;
                        }
                        if (!messageFullScreen || lastMenuCursor != 2) {
                            int lineCount = countLines(currentMessage, messageStart, 36, false);
                            // The text sits in the top five line slots. Two lines start at 18 * 3
                            // / 2 = 27.
                            drawText(currentMessage, messageStart, 120, 18 * (5 - lineCount) / 2, Graphics.HCENTER, lineCount, 36, false, 1, 0);
                            if (scriptRunning && isKeyPressed(4096)) {
                                // Runs the game until the message is cleared.
                                while (currentMessage != null) {
                                    updateGame();
                                }
                            }
                        }
                    }
                    if (activeActor != null && activeActor.readAttr((short) 16394) == 0 && scriptRunning) {
                        drawSoftKeys(strings[currentMessage == null ? 26 : 33], strings[35]);
                        if (isKeyPressed(24576)) {
                            skipScript();
                        }
                    }
                    // Pausing is blocked while a script runs. A playing sound is stopped and
                    // flagged for item 17 to resume.
                    if (isKeyPressed(8192) && !scriptRunning) {
                        synchronized (GameScreen.class) {
                            if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
                                stopSound();
                                pendingSoundResume = 1;
                                resumeSoundId = currentSoundId;
                            }
                        }
                        switchScreen(11);
                        break;
                    }
                    if (roundOver) {
                        // Level data is freed before the results screen.
                        unloadLevel();
                        roundOver = false;
                        switchScreen(19);
                    }
                    break;
                }
                case 11: {
                    // Pause menu
                    graphics.translate(0, viewOffsetY);
                    drawWorld(graphics);
                    graphics.translate(0, -viewOffsetY);
                    drawStatusBar(graphics);
                    if (letterboxVisible) {
                        drawLetterbox();
                    }
                    drawSelectedItem(pauseMenu);
                    drawSoftKeys(strings[26], strings[27]);
                    moveMenuCursor(pauseMenu.length);
                    handleMenuAction(pauseMenu[menuCursor]);
                    returnScreen = 11;
                    break;
                }
                case 12:
                    // Restart confirmation, then restart of the level
                    if (confirmPending) {
                        graphics.translate(0, viewOffsetY);
                        drawWorld(graphics);
                        graphics.translate(0, -viewOffsetY);
                        drawStatusBar(graphics);
                        drawLetterbox();
                        drawText(strings[20], 0, 120, 311, Graphics.HCENTER, 1, 36, false, 1, 0);
                        drawSoftKeys(strings[32], strings[30]);
                        if (isKeyPressed(24576)) {
                            confirmPending = false;
                            break;
                        }
                        if (isKeyPressed(4096)) {
                            confirmPending = false;
                            switchScreen(11);
                        }
                        break;
                    }
                    resetWorld(1);
                    setupLevel();
                    initHealthBlinkActor();
                    resetInputState();
                    playSound(2);
                    switchScreen(10);
                    break;
                case 15:
                    // Star burst around the player
                    if (frameCounter < 6) {
                        // For the first 5 frames the world background is black.
                        worldReady = false;
                    } else {
                        PlayerSprite.cursor.setFlag(1073742080);
                        if (isAnyKeyPressed()) {
                            worldReady = true;
                            setSlowMode(false);
                            switchScreen(10);
                            player.handleAttack();
                        } else if (frameCounter > 20) {
                            worldReady = true;
                            switchScreen(10);
                            break;
                        }
                    }
                    graphics.translate(0, viewOffsetY);
                    drawWorld(currentGraphics);
                    // Centres on the player: 8.8 positions are converted to pixels relative to the
                    // view.
                    drawStarBurst(graphics, (player.posX >> 8) - viewX,
                            (player.posY >> 8) - viewY
                                    + (player.readAttr((short) 8221) + player.readAttr((short) 8223)) / 2);
                    graphics.translate(0, -viewOffsetY);
                    drawStatusBar(graphics);
                    break;
                case 16: {
                    // Dialogue after a level
                    fillRect(graphics, 0, 0, 320);
                    if (messageStyle != 0) {
                        drawMenuBackdrop(2);
                    }
                    drawMessageScreen(1);
                    if (isKeyPressed(24576)) {
                        // More text remains in this message, so the next page continues where the
                        // last one stopped.
                        if (nextTextPos > 0) {
                            animTick = 0;
                            messageStart = nextTextPos;
                            break;
                        }
                        levelPageIndex++;
                        messageStart = 0;
                        int scriptPos = levelPageIndex * 2;
                        // Script entries are (style, string) pairs; only a non-negative style
                        // starts a page.
                        if (levelPageIndex < messageScript.length / 2 && messageScript[scriptPos] >= 0) {
                            animTick = 0;
                            messageStyle = messageScript[scriptPos];
                            byte textIdx = messageScript[scriptPos + 1];
                            if (levelStrings != null && textIdx < levelStrings.length) {
                                currentMessage = levelStrings[textIdx];
                            }
                            break;
                        }
                        // Past the last pair, the next level follows.
                        if (levelPageIndex >= messageScript.length / 2) {
                            animTick = 0;
                            nextLevel();
                        }
                    }
                    break;
                }
                case 17: {
                    // Dialogue loading
                    if (pendingDialogue < 0) {
                        nextLevel();
                        break;
                    }
                    int progress = loadDialogueStep(pendingDialogue);
                    if (progress >= 100) {
                        loadProgress = 0;
                        beginDialogue();
                        switchScreen(16);
                        break;
                    }
                    fillRect(graphics, 0, 0, 320);
                    graphics.setColor(5592405);
                    graphics.drawLine(0, 288, 240, 288);
                    graphics.setColor(16777215);
                    graphics.drawLine(0, 288, 240 * loadProgress / 100, 288);
                    break;
                }
                case 18: {
                    // Sound settings
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawMenuItems(settingsItems);
                    drawSoftKeys(strings[29], strings[34]);
                    moveMenuCursor(2);
                    // Toggles the selected setting. Turning one on plays a sample; turning music
                    // off stops it.
                    if (isKeyPressed(8192)) {
                        if (menuCursor == 0) {
                            sfxEnabled = !sfxEnabled;
                            if (sfxEnabled) {
                                playSound(5);
                            }
                            break;
                        }
                        musicEnabled = !musicEnabled;
                        if (musicEnabled) {
                            playSound(6);
                            break;
                        }
                        stopSound();
                        break;
                    }
                    if (isKeyPressed(4096)) {
                        switchScreen(7);
                    }
                    break;
                }
                case 19: {
                    // Level results
                    if (confirmPending && versusMode) {
                        fillRect(graphics, 0, 0, 320);
                        drawText(strings[45], 0, 120, 160, Graphics.HCENTER, 1, 36, false, 1, 0);
                        drawSoftKeys(strings[32], strings[30]);
                        if (isKeyPressed(4096)) {
                            playSound(6);
                            switchScreen(7);
                            confirmPending = false;
                            break;
                        }
                        if (isKeyPressed(8192)) {
                            currentLevel = levelCount - 1;
                            versusMode = true;
                            switchScreen(9);
                            confirmPending = false;
                        }
                        break;
                    }
                    if (frameCounter == 1) {
                        loadBackground(1);
                    }
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    int titleId;
                    int revealFrames;
                    int rowCount;
                    int timeRow;
                    int[] scores;
                    int[] weights;
                    if (versusMode) {
                        titleId = 62;
                        revealFrames = 20;
                        rowCount = 4;
                        timeRow = 3;
                        scores = versusResults;
                        weights = versusWeights;
                    } else {
                        titleId = 54;
                        revealFrames = 28;
                        rowCount = 6;
                        timeRow = 5;
                        scores = resultValues;
                        weights = scoreWeights;
                    }
                    drawText(strings[titleId], 0, 120, 106, Graphics.HCENTER, 1, 36, false, 1, 0);
                    // Rows appear one every four frames
                    for (int row = 0; row < (frameCounter >= revealFrames ? rowCount : frameCounter / 4); row++) {
                        drawText(strings[titleId + 1 + row], 0, 12, 142 + row * 14, Graphics.LEFT, 1, 36, false, 1, 0);
                        String val;
                        if (row == timeRow) {
                            // H:MM:SS
                            int totalSeconds = scores[row];
                            int hours = totalSeconds / 3600;
                            int remainingSec = totalSeconds - hours * 3600;
                            String hoursPart = hours + ":";
                            int minutes = remainingSec / 60;
                            int seconds = remainingSec - minutes * 60;
                            if (minutes < 10) {
                                hoursPart = hoursPart + "0";
                            }
                            String hoursMinutesPart = hoursPart + minutes + ":";
                            if (seconds < 10) {
                                hoursMinutesPart = hoursMinutesPart + "0";
                            }
                            val = hoursMinutesPart + seconds;
                        } else {
                            val = scores[row] + "";
                        }
                        drawText(val, 0, 180, 142 + row * 14, Graphics.RIGHT, 1, 23, false, 1, 0);
                        String points;
                        // Solo time scores the time bonus; versus time is worth one point per
                        // second.
                        if (row == timeRow && !versusMode) {
                            points = getTimeBonus(scores[row]) + "";
                        } else {
                            points = scores[row] * weights[row] + "";
                        }
                        drawText(points, 0, 228, 142 + row * 14, Graphics.RIGHT, 1, 36, false, 1, 0);
                    }
                    // The total and the prompt appear once all rows are shown.
                    if (frameCounter > revealFrames) {
                        drawText(strings[61], 0, 12, 288, Graphics.LEFT, 1, 36, false, 1, 0);
                        drawText(scores[rowCount] + "", 0, 228, 288, Graphics.RIGHT, 1, 36, false, 1, 0);
                        graphics.setColor(0);
                        graphics.fillRect(0, 306, 240, 14);
                        if (frameCounter % 8 >= 4) {
                            drawText(strings[49], 0, 120, 317, Graphics.HCENTER, 3, 28, false, 1, 0);
                        }
                        if (isAnyKeyPressed()) {
                            if (versusMode) {
                                confirmPending = true;
                                break;
                            }
                            // Solo results lead to the level's dialogue.
                            switchScreen(17);
                        }
                    }
                    break;
                }
                case 21: {
                    // Confirmation menu before a level
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawMenuItems(confirmItems);
                    drawSoftKeys(strings[29], strings[27]);
                    moveMenuCursor(confirmItems.length);
                    if (isKeyPressed(24576)) {
                        // The confirmation choice is saved. Choice 1 limits retries on the game
                        // over screen.
                        lastMenuCursor = menuCursor;
                        menuCursor = 0;
                        switchScreen(9);
                        versusMode = false;
                        saveRecords();
                        break;
                    }
                    if (isKeyPressed(4096)) {
                        System.out.println("5555555555555555555555555555 ");
                        switchScreen(returnScreen);
                        // Returning to the main menu starts at the top; returning to the level
                        // list keeps the level.
                        menuCursor = returnScreen == 7 ? 0 : currentLevel;
                    }
                    break;
                }
                case 22: {
                    // Help pages
                    fillRect(graphics, 0, 0, 320);
                    drawMenuBackdrop(1);
                    switch (helpPage) {
                        case 0:
                            drawText(strings[67], 0, 120, 61, Graphics.HCENTER, 14, 23, true, 1, 0);
                            break;
                        case 1:
                            drawText(strings[71], 0, 120, 61, Graphics.HCENTER, 14, 23, true, 1, 0);
                            break;
                        case 2:
                            drawText(strings[73], 0, 120, 61, Graphics.HCENTER, 14, 23, true, 1, 0);
                            break;
                        default:
                            break;
                    }
                    drawText("$   " + (helpPage + 1) + " / 3" + "   ~", 0, 120, 319, Graphics.HCENTER, 1, 23, false, 1, 0);
                    drawSoftKeys(strings[29], strings[26]);
                    if (isKeyPressed(4096)) {
                        switchScreen(returnScreen);
                        break;
                    }
                    if (isKeyPressed(4)) {
                        // Adding 2 mod 3 steps back without going negative.
                        helpPage = (helpPage + 2) % 3;
                        break;
                    }
                    if (isKeyPressed(8)) {
                        helpPage = (helpPage + 1) % 3;
                    }
                    break;
                }
                case 24: {
                    // Game over: retry or quit
                    fillRect(graphics, 0, 0, 320);
                    drawText(strings[43], 0, 120, 36, Graphics.HCENTER, 4, 24, false, 0, 0);
                    drawText(strings[lastMenuCursor == 1 && retryCount + 1 >= 4 ? 48 : 46], 0, 120, 160, Graphics.HCENTER, 20, 20,
                            false, 0, 0);
                    // With choice 1, after 1 retry the screen shows 2 remaining. After the fourth
                    // retry the level restarts from its start and the count returns to 0.
                    if (lastMenuCursor != 0 && 4 - retryCount - 1 > 0) {
                        drawText(strings[47] + " - " + (4 - retryCount - 1), 0, 120, 232, Graphics.HCENTER, 20, 20, false, 0, 0);
                    }
                    drawSoftKeys(strings[32], strings[30]);
                    if (isKeyPressed(8192)) {
                        retryCount++;
                        int resetMode;
                        // Out of retries: restart from the level start
                        if (lastMenuCursor == 1 && retryCount >= 4) {
                            retryCount = 0;
                            resetMode = 1;
                        } else {
                            resetMode = 0;
                        }
                        // Mode 0 restores the checkpoint; mode 1 restores the level start.
                        resetWorld(resetMode);
                        setupLevel();
                        initHealthBlinkActor();
                        resetInputState();
                        switchScreen(10);
                        break;
                    }
                    if (isKeyPressed(4096)) {
                        unloadLevel();
                        createSheetFrames();
                        System.out.println("777777777777777777777 ");
                        playSound(6);
                        switchScreen(7);
                    }
                    break;
                }
                case 26:
                    // Title screen
                    if (frameCounter == 1) {
                        loadBackground(0);
                        // Title music starts on the first frame.
                        playSound(6);
                    }
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    if (frameCounter % 8 >= 4) {
                        drawText(strings[49], 0, 120, 284, Graphics.HCENTER, 3, 28, false, 0, 0);
                    }
                    if (isAnyKeyPressed()) {
                        switchScreen(7);
                    }
                    break;
                case 27: {
                    // Quit to main menu confirmation
                    graphics.translate(0, viewOffsetY);
                    drawWorld(graphics);
                    graphics.translate(0, -viewOffsetY);
                    drawStatusBar(graphics);
                    drawLetterbox();
                    drawText(strings[42], 0, 120, 311, Graphics.HCENTER, 1, 36, false, 1, 0);
                    drawSoftKeys(strings[32], strings[30]);
                    if (isKeyPressed(24576)) {
                        unloadLevel();
                        createSheetFrames();
                        System.out.println("back to main menu 11111111111");
                        playSound(6);
                        switchScreen(7);
                        break;
                    }
                    if (isKeyPressed(4096)) {
                        switchScreen(11);
                    }
                    break;
                }
                case 99999: {
                    // Promotion screen
                    Portal.paint(graphics);
                    MainCanvas.pressedKey = MainCanvas.mapKey(lastKeyCode);
                    MainCanvas.update();
                    if (MainCanvas.state == 1) {
                        playSound(6);
                        switchScreen(7);
                    }
                    try {
                        if (Portal.pendingUrl != null) {
                            GloftPPTT.app.platformRequest(Portal.pendingUrl);
                            Portal.pendingUrl = null;
                        }
                    } catch (Exception e) {
                        System.out.println("EXCEPTION E" + e);
                    }
                    lastKeyCode = 0;
                    break;
                }
                default:
                    break;
            }
        } catch (Exception ignored) {}
        painting = false;
    }

    /**
     * Starts the dialogue script and loads the picture for style-0 messages.
     */
    private static void beginDialogue() {
        messageStyle = messageScript[0];
        if (levelStrings != null) {
            currentMessage = levelStrings[messageScript[1]];
        }
        animTick = 0;
        levelPageIndex = 0;
        messageStart = 0;
        if (messageStyle == 0) {
            try {
                // Pictures exist for levels 0, 2 and 4 only.
                if (currentLevel == 0) {
                    splashImage = Image.createImage("/g1.png");
                    return;
                }
                if (currentLevel == 2) {
                    splashImage = Image.createImage("/g2.png");
                    return;
                }
                if (currentLevel == 4) {
                    splashImage = Image.createImage("/g3.png");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws the black letterbox bars at the top and bottom of the screen and
     * animates their sliding.
     */
    private static void drawLetterbox() {
        boolean fullSlide = false;
        boolean showHintText = false;
        // Opening lowers the offset by 1 per frame, back to the base bars.
        if (slideState == 1) {
            slideOffset--;
            if (slideOffset < 0) {
                slideOffset = 0;
                slideState = 0;
            }
            showHint = false;
        } else if (slideState == -1) {
            // Closing adds 2 per frame. The bars stop growing at 8, but the offset keeps rising to
            // time the hint text.
            slideOffset += 2;
            if (slideOffset > 8) {
                fullSlide = true;
            }
            // The hint text appears from offset 34, 17 frames after closing starts from 0. Only
            // level levelCount - 2, the last before the one kept for versus, shows it.
            if (slideOffset > 32 && currentLevel == levelCount - 2) {
                showHintText = true;
            }
        } else {
            slideOffset = 0;
            showHint = false;
        }
        int clampedOffset = slideOffset > 8 ? 8 : slideOffset;
        // At offset 8 the bars are 64 + 97 = 161 and 32 + 129 = 161 pixels, 322 together, covering
        // the 320-pixel screen.
        int topHeight = 64 + clampedOffset * 97 / 8;
        int bottomHeight = 32 + clampedOffset * 129 / 8;
        currentGraphics.setClip(0, 0, 240, 320);
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, 240, topHeight);
        currentGraphics.fillRect(0, 320 - bottomHeight, 240, bottomHeight);
        // The grey edge lines are drawn only while the bars do not meet.
        if (clampedOffset != 8) {
            currentGraphics.setColor(4276545);
            currentGraphics.drawLine(0, topHeight, 240, topHeight);
            currentGraphics.drawLine(0, 320 - bottomHeight - 1, 240, 320 - bottomHeight - 1);
            currentGraphics.setColor(6974058);
            currentGraphics.drawLine(0, topHeight + 1, 240, topHeight + 1);
            currentGraphics.drawLine(0, 320 - bottomHeight - 2, 240, 320 - bottomHeight - 2);
        }
        if (showHint && fullSlide) {
            SpriteRenderer hintSheet = sheets[sheetIds[39]];
            hintSheet.drawSprite(0, 120, 160, false);
            if (showHintText) {
                drawText(strings[50], 0, 120, 202, Graphics.HCENTER, 1, 23, false, 0, 0);
            }
        }
    }

    /**
     * Fills a full-width horizontal band with a color.
     */
    private static void fillRect(Graphics g, int color, int y, int height) {
        g.setClip(0, y, 240, height);
        g.setColor(color);
        g.fillRect(0, y, 240, height);
    }

    /**
     * Draws the menu frame sprites.
     *
     * @param type 1 = top and bottom frame, otherwise the corner decorations
     */
    private static void drawMenuBackdrop(int type) {
        SpriteRenderer hud = sheets[sheetIds[10]];
        if (type == 1) {
            hud.drawSprite(3, 120, 0, false);
            hud.drawSprite(4, 120, 302, false);
        } else {
            hud.drawSprite(6, 12, 26, false);
            hud.drawSprite(7, 206, 214, false);
        }
    }

    /**
     * Draws the menu background from "/splash.gli" into the offscreen image
     * using the given palette.
     */
    private static void loadBackground(int palette) throws Exception {
        // This pack is stored uncompressed, so it goes through setResourceStream instead of
        // openResource.
        setResourceStream(new DataInputStream("".getClass().getResourceAsStream("/splash.gli")));
        SpriteDecoder backdrop = new SpriteDecoder();
        backdrop.m_cacheIndex = 1;
        backdrop.load();
        backdrop.createFrames(0, -1);
        SpriteDecoder.resetCache(1, -1);
        backdrop.selectPalette(palette);
        offscreenGraphics.setClip(0, 0, 240, 320);
        // 12 x 16 tiles of 20 pixels
        for (int tile = 191; tile >= 0; tile--) {
            backdrop.drawFrame(offscreenGraphics, tile, tile % 12 * 20, tile / 12 * 20, Sprite.TRANS_NONE, Graphics.TOP | Graphics.LEFT);
        }
        SpriteDecoder.resetCache(1, 0);
        openResource(null);
    }

    /**
     * Draws one horizontal line of color bands, mirrored after the middle.
     *
     * @param y stripe y position
     * @param x starting x
     */
    private static void drawStripes(int y, int x) {
        int lineX = x;
        currentGraphics.setClip(0, 0, 240, 320);
        // Ten bands totalling 120 pixels, drawn out and then mirrored back: 240 pixels, the full
        // width when x is 0.
        for (int i = 0; i < stripeColors.length; i++) {
            currentGraphics.setColor(stripeColors[i]);
            currentGraphics.drawLine(lineX, y, lineX + stripeWidths[i] - 1, y);
            lineX += stripeWidths[i];
        }
        for (int i = stripeColors.length - 1; i >= 0; i--) {
            currentGraphics.setColor(stripeColors[i]);
            currentGraphics.drawLine(lineX, y, lineX + stripeWidths[i] - 1, y);
            lineX += stripeWidths[i];
        }
    }

    // ========== Math ==========

    /**
     * Returns a random integer in the range [min, max] (inclusive).
     */
    static int randomRange(int min, int max) {
        // Inclusive: randomRange(2, 4) gives 2, 3 or 4. max must not be below min.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Angle of the vector (dx, dy) in 0..255, where 256 is a full circle.
     */
    static int atan2Angle(int dx, int dy) {
        // A zero vector has no direction, so 0 is returned.
        if (dx == 0 && dy == 0) {
            return 0;
        }
        int absDx = dx >= 0 ? dx : -dx;
        int absDy = dy >= 0 ? dy : -dy;
        // Uses the ratio of the smaller to the larger component in Q12, so the lookup stays within
        // one octant (index 0..32). Steep vectors use 64 minus the mirrored angle.
        int angle = absDx >= absDy ? atanLookup((absDy << 12) / absDx) : 64 - atanLookup((absDx << 12) / absDy);
        // Mirrors the first-quadrant angle a into the other quadrants. For example, a = 20 becomes
        // 108, 148 or 236.
        if (dx >= 0) {
            if (dy >= 0) {
                return angle;
            }
            return 256 - angle;
        }
        if (dy >= 0) {
            return 128 - angle;
        }
        return 128 + angle;
    }

    /**
     * Binary search for the arctangent table entry nearest to a Q12 ratio.
     *
     * @return angle index 0..32
     */
    private static int atanLookup(int val) {
        int lo = 0;
        int hi = 32;
        int mid = 16;
        int step = 16;
        // Steps halve from 8 down to 1 around the middle, so the table must be ascending. The
        // nearer of lo and hi is returned.
        while (step > 0) {
            step >>= 1;
            if (atanTable[mid] > val) {
                hi = mid;
                mid -= step;
                continue;
            }
            lo = mid;
            mid += step;
        }
        if (atanTable[hi] - val < val - atanTable[lo]) {
            return hi;
        }
        return lo;
    }

    /**
     * Returns r * cos(ang) with ang in 0..255.
     */
    static int cosScaled(int r, int ang) {
        int angle = ang;
        // Folds the angle into 0..64 by symmetry. For example, 200 becomes 56 and 100 becomes 28.
        if (ang >= 128) {
            angle = 256 - angle;
        }
        if (angle > 64) {
            angle = 128 - angle;
        }
        // The table is Q12, so the product is shifted down 12 bits.
        int result = r * cosTable[angle] >> 12;
        // Cosine is negative strictly between a quarter turn and three quarters of a turn.
        if (ang > 64 && ang < 192) {
            return -result;
        }
        return result;
    }

    /**
     * Returns r * sin(ang) with ang in 0..255.
     */
    static int sinScaled(int r, int ang) {
        int angle = ang;
        if (ang >= 128) {
            angle = 256 - angle;
        }
        if (angle > 64) {
            angle = 128 - angle;
        }
        int result = r * sinTable[angle] >> 12;
        // Sine is negative past half a turn.
        if (ang <= 128) {
            return result;
        }
        return -result;
    }

    // ========== Resource Streams ==========

    /**
     * Closes the current pack and opens the given compressed one.
     * Null only closes the current pack.
     */
    private static void openResource(DataInputStream data) throws Exception {
        if (resourceStream != null) {
            resourceOffsets = null;
            resourceStream.close();
        }
        if (data == null) {
            resourceStream = null;
            return;
        }
        try {
            byte[] buf = new byte[31000];
            int size = 0, n;
            while ((n = data.read(buf, size, buf.length - size)) > 0) {
                size += n;
            }
            data.close();
            decompressResource(buf);
            resourceStream = new DataInputStream(new ByteArrayInputStream(decoded));
            decoded = null;
        } catch (Exception e) {}
    }

    /**
     * Closes the current pack and uses the given uncompressed stream.
     */
    private static void setResourceStream(DataInputStream data) throws Exception {
        if (resourceStream != null) {
            resourceOffsets = null;
            resourceStream.close();
        }
        resourceStream = data;
    }

    /**
     * Reads the offset table at the start of the current pack.
     */
    private static void loadResourceIndex() throws Exception {
        // Offsets count from the first byte after the table, so streamPos 0 means the stream sits
        // at resource 0.
        streamPos = 0;
        resourceIndex = 0;
        resourceCount = readShort();
        // Entry 0 is always 0 and entry i + 1 is the end of resource i, so a resource's size is
        // offsets[i + 1] - offsets[i].
        resourceOffsets = new int[resourceCount + 1];
        resourceOffsets[0] = 0;
        for (int i = 1; i < resourceCount + 1; i++) {
            resourceOffsets[i] = readInt();
        }
    }

    private static void skipBytes(long count) throws Exception {
        resourceStream.skip(count);
    }

    static byte readByte() throws Exception {
        return resourceStream.readByte();
    }

    static void readBytes(byte[] buffer) throws Exception {
        resourceStream.readFully(buffer);
    }

    static short readShort() throws Exception {
        return resourceStream.readShort();
    }

    static short combineBytes(byte high, byte low) {
        // The low byte is masked so its sign does not spread into the high byte. For example, 0x01
        // and 0xFF give 0x01FF = 511.
        return (short) (high << 8 | low & 0xff);
    }

    static int readInt() throws Exception {
        return resourceStream.readInt();
    }

    /** Reads a big-endian int from the array. */
    private static int getInt(byte[] data, int pos) {
        // Big-endian, matching putInt. For example, bytes 00 00 01 2C read as 300.
        return (data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8 | data[pos] & 0xff;
    }

    /** Writes a big-endian int into the array. */
    private static void putInt(byte[] data, int pos, int value) {
        data[pos++] = (byte) (0xff & value >> 24);
        data[pos++] = (byte) (0xff & value >> 16);
        data[pos++] = (byte) (0xff & value >> 8);
        data[pos] = (byte) (0xff & value);
    }

    /**
     * Loads the string table with the given index from "/t".
     */
    private static String[] loadStringTable(int resourceIdx) throws Exception {
        openResource(new DataInputStream("".getClass().getResourceAsStream("/t")));
        loadResourceIndex();
        skipBytes(resourceOffsets[resourceIdx]);
        short count = readShort();
        String[] table = new String[count];
        for (int i = 0; i < count; i++) {
            table[i] = resourceStream.readUTF();
        }
        openResource(null);
        return table;
    }

    /**
     * Loads the main strings and the font. The MIDlet version is put into
     * the "|VERS" field of string 39.
     */
    private static void loadFontAndGraphics() throws Exception {
        random = new Random();
        strings = loadStringTable(0);
        String version = GloftPPTT.app.getAppProperty("MIDlet-Version");
        String aboutText = strings[39];
        int versionStart = aboutText.indexOf("|VERS");
        int versionEnd = aboutText.indexOf('|', versionStart + 1);
        // Keeps the first 9 characters from the '|' and replaces the rest, up to the next '|',
        // with MIDlet-Version. The text must contain both marks.
        aboutText = aboutText.substring(0, versionStart + 9) + version + aboutText.substring(versionEnd);
        strings[39] = aboutText;
        openResource(new DataInputStream("".getClass().getResourceAsStream("/font.gli")));
        fontDecoder = new SpriteDecoder();
        fontDecoder.load();
        fontDecoder.m_cacheIndex = 2;
        fontDecoder.createFrames(0, -1);
        SpriteDecoder.resetCache(2, -1);
        openResource(null);
    }

    /**
     * Loads the common resources, one step per call.
     *
     *   0-7:    game configuration and lookup tables ("/c")
     *   7-8:    saved records
     *   8-61:   sheet images ("/ia")
     *   61-91:  sprite sheets ("/aa")
     *   91-100: sheet post-processing
     *
     * @return current loading progress (0-100)
     */
    private static int loadStage() {
        // One step runs per frame so the logo screens keep painting. /c must come first: it
        // supplies levelCount for the records and sheetCount for the sheet arrays.
        try {
            if (loadProgress < 5) {
                loadProgress++;
            } else if (loadProgress < 7) {
                openResource(new DataInputStream("".getClass().getResourceAsStream("/c")));
                sheetCount = readByte();
                sharedSheetCount = readByte();
                levelCount = readByte();
                levelIndexes = new byte[levelCount];
                levelMasks = new int[levelCount];
                readBytes(levelIndexes);
                for (int i = 0; i < levelCount; i++) {
                    levelMasks[i] = readInt();
                }
                byte kindCount = readByte();
                sheetIds = new byte[kindCount];
                ranges = new byte[kindCount];
                kindFlags = new byte[kindCount];
                readBytes(sheetIds);
                readBytes(ranges);
                readBytes(kindFlags);
                // 33 arctangent entries cover an eighth of a turn; 65 sine and 65 cosine entries
                // cover a quarter turn.
                for (int i = 0; i < 33; i++) {
                    atanTable[i] = combineBytes(readByte(), readByte());
                }
                for (int i = 0; i < 65; i++) {
                    sinTable[i] = combineBytes(readByte(), readByte());
                }
                for (int i = 0; i < 65; i++) {
                    cosTable[i] = combineBytes(readByte(), readByte());
                }
                openResource(null);
                loadProgress = 7;
            } else if (loadProgress < 8) {
                loadRecords();
                loadProgress = 8;
            } else if (loadProgress < 9) {
                sheetImages = new Image[sheetCount];
                sheetDecoders = new SpriteDecoder[sheetCount];
                openResource(new DataInputStream("".getClass().getResourceAsStream("/ia")));
                loadProgress = 9;
            } else if (loadProgress < 10) {
                loadResourceIndex();
                loadProgress = 10;
            } else if (loadProgress < 60) {
                // Sheets are read back to back without skipping, so each load must consume exactly
                // its own resource.
                loadSheet(resourceIndex, resourceIndex);
                // Spreads the remaining progress over the remaining resources. The last one
                // divides by 1 and lands exactly on 60. For example, from 10 with 5 sheets: 20,
                // 30, 40, 50, 60.
                loadProgress += (60 - loadProgress) / (resourceCount - resourceIndex++);
            } else if (loadProgress < 61) {
                openResource(null);
                loadProgress = 61;
            } else if (loadProgress < 62) {
                sheets = new SpriteRenderer[sheetCount];
                openResource(new DataInputStream("".getClass().getResourceAsStream("/aa")));
                loadProgress = 62;
            } else if (loadProgress < 63) {
                loadResourceIndex();
                loadProgress = 63;
            } else if (loadProgress < 90) {
                sheets[resourceIndex] = new SpriteRenderer();
                sheets[resourceIndex].load();
                loadProgress += (90 - loadProgress) / (resourceCount - resourceIndex++);
            } else if (loadProgress < 91) {
                openResource(null);
                loadProgress = 91;
                resourceIndex = 0;
            } else if (loadProgress < 100) {
                processSheet(resourceIndex, true, false);
                loadProgress += (100 - loadProgress) / (resourceCount - resourceIndex++);
            }
        } catch (Exception e) {}
        return loadProgress;
    }

    /**
     * Loads a level, one step per call: level sheets ("/ib", "/ab"), map
     * layers ("/m"), tile sheets ("/l") and objects and scripts ("/s").
     *
     * @return current loading progress (0-100)
     */
    private static int loadLevelStep(int levelIdx) {
        try {
            if (loadProgress < 1) {
                unloadLevel();
                loadProgress = 1;
                // No level-specific sheets exist, so loading jumps straight to the map.
                if (sharedSheetCount == sheetCount) {
                    loadProgress = 33;
                }
            } else if (loadProgress < 2) {
                openResource(new DataInputStream("".getClass().getResourceAsStream("/ib")));
                loadProgress = 2;
            } else if (loadProgress < 3) {
                loadResourceIndex();
                loadProgress = 3;
            } else if (loadProgress < 20) {
                int sheet = resourceIndex + sharedSheetCount;
                // levelMasks has one bit per absolute sheet index, so sheet indices must stay
                // below 32.
                if ((levelMasks[currentLevel] & 1 << sheet) != 0) {
                    // The stream only moves forward. Skip from the current position to the wanted
                    // resource, then record that resource's end as the new position. Resources
                    // outside the mask are never read.
                    skipBytes(resourceOffsets[resourceIndex] - streamPos);
                    loadSheet(sheet, resourceIndex);
                    streamPos = resourceOffsets[resourceIndex + 1];
                }
                loadProgress += (20 - loadProgress) / (resourceCount - resourceIndex++);
            } else if (loadProgress < 21) {
                openResource(null);
                loadProgress = 21;
            } else if (loadProgress < 22) {
                openResource(new DataInputStream("".getClass().getResourceAsStream("/ab")));
                loadResourceIndex();
                loadProgress = 22;
            } else if (loadProgress < 32) {
                int sheet = resourceIndex + sharedSheetCount;
                if ((levelMasks[currentLevel] & 1 << sheet) != 0) {
                    skipBytes(resourceOffsets[resourceIndex] - streamPos);
                    sheets[sheet] = new SpriteRenderer();
                    sheets[sheet].load();
                    streamPos = resourceOffsets[resourceIndex + 1];
                }
                loadProgress += (32 - loadProgress) / (resourceCount - resourceIndex++);
            } else if (loadProgress < 33) {
                openResource(null);
                loadProgress = 33;
            } else if (loadProgress < 34) {
                openResource(new DataInputStream("".getClass().getResourceAsStream("/m")));
                loadResourceIndex();
                // The map pack is indexed through levelIndexes, unlike /s, which uses the level
                // number directly.
                skipBytes(resourceOffsets[levelIndexes[levelIdx]]);
                loadProgress = 34;
            } else if (loadProgress < 35) {
                readByte();
                layerCount = readByte();
                layerWidths = new int[layerCount];
                layerHeights = new int[layerCount];
                pixelWidths = new int[layerCount];
                pixelHeights = new int[layerCount];
                layerTiles = new byte[layerCount][];
                tileSheetWidths = new int[layerCount];
                layerSheets = new int[layerCount];
                loadProgress = 35;
                resourceIndex = 0;
            } else if (loadProgress < 40) {
                int layer = resourceIndex;
                layerSheets[layer] = readByte();
                layerWidths[layer] = readShort();
                layerHeights[layer] = readShort();
                readByte();
                readByte();
                skipBytes(10L);
                // Tiles are 20 pixels square.
                pixelWidths[layer] = layerWidths[layer] * 20;
                pixelHeights[layer] = layerHeights[layer] * 20;
                int size = layerWidths[layer] * layerHeights[layer];
                layerTiles[layer] = new byte[size];
                readBytes(layerTiles[layer]);
                // Spreading the progress needs layerCount of at least 1.
                loadProgress += (40 - loadProgress) / (layerCount - resourceIndex++);
            } else if (loadProgress < 41) {
                openResource(null);
                loadProgress = 41;
            } else if (loadProgress < 42) {
                // Layer 2 holds collision types: -1 becomes 0, 3 becomes 10
                for (int t = 0; t < layerTiles[2].length; t++) {
                    if (layerTiles[2][t] == -1) {
                        layerTiles[2][t] = 0;
                    } else if (layerTiles[2][t] == 3) {
                        layerTiles[2][t] = 10;
                    }
                }
                useDecoders = true;
                if (useDecoders) {
                    sheetTiles = new SpriteDecoder[layerCount];
                } else {
                    rawSheetData = new byte[layerCount][];
                    sheetTileImages = new Image[layerCount];
                }
                loadProgress = 42;
            } else if (loadProgress < 43) {
                openResource(new DataInputStream("".getClass().getResourceAsStream("/l")));
                loadResourceIndex();
                loadProgress = 43;
            } else if (loadProgress < 61) {
                int layer = resourceIndex;
                // Layer 2 has no tile sheet and is never drawn.
                if (layer != 2) {
                    if (useDecoders) {
                        // Layers naming the same sheet resource share one decoder, so each sheet
                        // resource is read once.
                        int shared = findSharedLayer(layer);
                        if (shared != layer) {
                            sheetTiles[layer] = sheetTiles[shared];
                        } else {
                            int res = layerSheets[layer];
                            // New sheets must appear in ascending resource order across layers,
                            // since the stream cannot move backwards.
                            skipBytes(resourceOffsets[res] - streamPos);
                            sheetTiles[layer] = new SpriteDecoder();
                            sheetTiles[layer].m_cacheIndex = 1;
                            sheetTiles[layer].load();
                            streamPos = resourceOffsets[res + 1];
                        }
                    } else if (findSharedLayer(layer) == layer) {
                        int res = layerSheets[layer];
                        skipBytes(resourceOffsets[res] - streamPos);
                        rawSheetData[layer] = new byte[resourceOffsets[res + 1] - resourceOffsets[res]];
                        readBytes(rawSheetData[layer]);
                        streamPos = resourceOffsets[res + 1];
                    }
                }
                loadProgress += (61 - loadProgress) / (layerCount - resourceIndex++);
            } else if (loadProgress < 62) {
                openResource(null);
                loadProgress = 62;
                resourceIndex = 0;
            } else if (loadProgress < 65) {
                int layer = resourceIndex;
                if (layer != 2) {
                    if (useDecoders) {
                        if (sheetTiles[layer] != null) {
                            sheetTiles[layer].createFrames(0, -1);
                        }
                    } else if (rawSheetData[layer] != null) {
                        sheetTileImages[layer] = Image.createImage(rawSheetData[layer], 0, rawSheetData[layer].length);
                        tileSheetWidths[layer] = sheetTileImages[layer].getWidth() / 20;
                        rawSheetData[layer] = null;
                    } else {
                        int shared = findSharedLayer(layer);
                        sheetTileImages[layer] = sheetTileImages[shared];
                        tileSheetWidths[layer] = tileSheetWidths[shared];
                    }
                }
                loadProgress += (65 - loadProgress) / (layerCount - resourceIndex++);
            } else if (loadProgress < 66) {
                openResource(new DataInputStream("".getClass().getResourceAsStream("/s")));
                loadResourceIndex();
                skipBytes(resourceOffsets[levelIdx]);
                loadProgress = 66;
            } else if (loadProgress < 70) {
                mapFlags = readInt();
                timeMin = readShort();
                timeMax = readShort();
                objectCount = readShort();
                memBase = new short[objectCount];
                slotIndex = new short[objectCount];
                objectAreaMask = new long[objectCount];
                // The size is given in bytes, while memory holds shorts.
                memory = new short[readShort() / 2];
                loadProgress = 70;
            } else if (loadProgress < 77) {
                // Each object has 10 attributes plus a variable number of extras
                short offset = 0;
                for (int obj = 0; obj < objectCount; obj++) {
                    int base = offset / 2;
                    memBase[obj] = (short) base;
                    byte extra = readByte();
                    // For example, extra 2 gives 12 words, so the next object starts 12 words
                    // later.
                    int attrCount = extra + 10;
                    for (int a = 0; a < attrCount; a++) {
                        memory[base + a] = readShort();
                    }
                    offset += attrCount * 2;
                }
                startObject = readShort();
                loadProgress = 77;
            } else if (loadProgress < 80) {
                scriptCount = readByte();
                groupLengths = new short[scriptCount];
                groupCounts = new byte[scriptCount];
                groupMembers = new short[scriptCount][];
                animData = new byte[scriptCount][][];
                for (int grp = 0; grp < scriptCount; grp++) {
                    groupLengths[grp] = readShort();
                    byte members = readByte();
                    groupCounts[grp] = members;
                    groupMembers[grp] = new short[members];
                    animData[grp] = new byte[members][];
                    for (int m = 0; m < members; m++) {
                        groupMembers[grp][m] = readShort();
                        byte frames = readByte();
                        // Each animation frame of a script member takes 8 bytes.
                        animData[grp][m] = new byte[frames * 8];
                        readBytes(animData[grp][m]);
                    }
                }
                loadProgress = 80;
            } else if (loadProgress < 81) {
                loadProgress = 81;
            } else if (loadProgress < 82) {
                // resourceIndex now holds the level's string table; a negative value means none.
                resourceIndex = readByte();
                pendingDialogue = readByte();
                openResource(null);
                loadProgress = 82;
            } else if (loadProgress < 86) {
                if (resourceIndex >= 0) {
                    levelStrings = loadStringTable(resourceIndex);
                }
                loadProgress = 86;
            } else if (loadProgress < 88) {
                // Level-start snapshot for resetWorld(1). memory must not exceed the 4000 words of
                // initialMemory.
                System.arraycopy(memory, 0, initialMemory, 0, memory.length);
                loadProgress = 88;
            } else if (loadProgress < 100) {
                createSheetFrames();
                SpriteDecoder.resetCache(1, -1);
                SpriteDecoder.resetCache(2, -1);
                loadProgress = 100;
            }
        } catch (Exception e) {}
        return loadProgress;
    }

    /**
     * Creates the frames of all loaded sprite sheets.
     */
    private static void createSheetFrames() {
        SpriteDecoder.resetCache(0, 0);
        for (int i = 0; i < sheetCount; i++) {
            processSheet(i, false, false);
        }
        SpriteDecoder.resetCache(0, -1);
    }

    /**
     * Releases the data of the current level and its sheets.
     */
    private static void unloadLevel() {
        clearLevelArrays();
        memory = null;
        memBase = null;
        slotIndex = null;
        objectAreaMask = null;
        groupLengths = null;
        groupCounts = null;
        groupMembers = null;
        animData = null;
        activeScript = -1;
        scriptFrame = -1;
        activeGroup = -1;
        letterboxVisible = false;
        levelStrings = null;
        currentMessage = null;
        messageScript = null;
        splashImage = null;
        SpriteDecoder.pixels = null;
        SpriteDecoder.resetCache(0, 0);
        SpriteDecoder.resetCache(1, 0);
        SpriteDecoder.resetCache(2, -1);
        // Level-specific sheets are dropped before createSheetFrames rebuilds the frames of the
        // shared ones.
        for (int i = sheetCount - 1; i >= 0; i--) {
            processSheet(i, false, true);
        }
        createSheetFrames();
    }

    /**
     * Releases a level-specific sheet, or creates the frames of a sheet.
     *
     * @param sheetIdx   sheet index to process
     * @param skipFrames do not create frames
     * @param release    release the sheet if it is level-specific
     */
    private static void processSheet(int sheetIdx, boolean skipFrames, boolean release) {
        SpriteRenderer sheet;
        if ((sheet = sheets[sheetIdx]) == null) {
            return;
        }
        if (release) {
            // Sheets below sharedSheetCount stay loaded for every level.
            if (sheetIdx >= sharedSheetCount) {
                sheets[sheetIdx] = null;
                sheetDecoders[sheetIdx] = null;
                sheetImages[sheetIdx] = null;
                return;
            }
        } else if (sheet.decoder != null && !skipFrames) {
            sheetDecoders[sheetIdx].createFrames(0, -1);
        }
    }

    /**
     * Loads the dialogue script shown after a level, one step per call.
     *
     * @return current loading progress (0-100)
     */
    private static int loadDialogueStep(int dialogueIdx) {
        try {
            if (loadProgress < 1) {
                // The level is freed before the dialogue strings are loaded.
                unloadLevel();
                loadProgress = 1;
            } else if (loadProgress < 50) {
                openResource(new DataInputStream("".getClass().getResourceAsStream("/st")));
                loadResourceIndex();
                skipBytes(resourceOffsets[dialogueIdx]);
                resourceIndex = readByte();
                // The count is of (style, string) pairs, two bytes each.
                messageScript = new byte[readShort() << 1];
                readBytes(messageScript);
                openResource(null);
                loadProgress = 50;
            } else if (loadProgress < 88) {
                levelStrings = loadStringTable(resourceIndex);
                loadProgress = 88;
            } else if (loadProgress < 100) {
                loadProgress = 100;
            }
        } catch (Exception e) {}
        return loadProgress;
    }

    /**
     * Loads one sheet from the current pack: either decoder data or, after a
     * zero flag byte, a plain image.
     *
     * @param sheetIdx    sheet slot to fill
     * @param resourceIdx resource index in the pack
     */
    private static void loadSheet(int sheetIdx, int resourceIdx) throws Exception {
        // A non-zero flag byte means decoder data follows. Zero means the rest of the resource,
        // one byte shorter than it, is image data.
        if (readByte() != 0) {
            sheetDecoders[sheetIdx] = new SpriteDecoder();
            sheetDecoders[sheetIdx].m_cacheIndex = 0;
            sheetDecoders[sheetIdx].load();
            return;
        }
        byte[] sprData = new byte[resourceOffsets[resourceIdx + 1] - resourceOffsets[resourceIdx] - 1];
        readBytes(sprData);
        sheetImages[sheetIdx] = Image.createImage(sprData, 0, sprData.length);
    }

    // ========== Input ==========

    /**
     * Clears all key state.
     */
    static void resetInputState() {
        keyStateCurrent = 0;
        keyPressedEdge = 0;
        keyTapEdge = 0;
        keyPendingEdge = 0;
        keyEdgeCounter = 0;
        heldKeyMask = 0;
        for (int i = 0; i < 6; i++) {
            keyQueue[i] = 0;
        }
        keyQueueHead = 0;
        keyQueueTail = 0;
    }

    /**
     * Queues a key state; drops it when the queue is full.
     */
    private static boolean pushKeyState(int state) {
        // One slot always stays empty so that full and empty can be told apart. At most 5 states
        // are queued, and further changes are dropped.
        if ((keyQueueTail + 1) % 6 == keyQueueHead) {
            return false;
        }
        keyQueue[keyQueueTail] = state;
        keyQueueTail = (keyQueueTail + 1) % 6;
        return true;
    }

    /**
     * Takes the next queued key state, or the held keys if the queue is empty.
     */
    private static int popKeyState() {
        if (keyQueueTail == keyQueueHead) {
            // With the queue drained, the held keys are read directly, so a held key stays down
            // every frame.
            return heldKeyMask;
        }
        int bits = keyQueue[keyQueueHead];
        keyQueueHead = (keyQueueHead + 1) % 6;
        return bits;
    }

    /**
     * Updates the key state for one frame. A key pressed again within four
     * frames is reported in keyTapEdge.
     */
    private static void updateInput() {
        // One queued state is taken per frame. A press and release within one frame still give one
        // frame with the key down.
        int current = popKeyState();
        keyPressedEdge = ~keyStateCurrent & current;
        keyStateCurrent = current;
        keyEdgeCounter++;
        if (keyPressedEdge != 0) {
            // The same keys pressed again while keyEdgeCounter is below 4 count as a tap. A repeat
            // 3 frames after the first press is a tap; 4 frames after, it starts a new pending
            // press.
            if (keyPendingEdge != 0 && keyEdgeCounter < 4 && keyPendingEdge == keyPressedEdge) {
                keyTapEdge = keyPressedEdge;
                keyPendingEdge = 0;
                return;
            }
            keyEdgeCounter = 0;
            keyTapEdge = 0;
            keyPendingEdge = keyPressedEdge;
            return;
        }
        // A tap is reported for one frame only.
        if (keyTapEdge != 0) {
            keyTapEdge = 0;
        }
    }

    /** Checks if a key is held down. */
    static boolean isKeyDown(int mask) {
        if ((keyStateCurrent & mask) != 0) {
            return true;
        }
        return false;
    }

    /** Checks if any key was pressed this frame. */
    static boolean isAnyKeyPressed() {
        if (keyPressedEdge != 0) {
            return true;
        }
        return false;
    }

    /** Checks if a key was pressed twice in a row. */
    static boolean isKeyTapped(int mask) {
        if ((keyTapEdge & mask) != 0) {
            return true;
        }
        return false;
    }

    /** Checks if a key was pressed this frame. */
    static boolean isKeyPressed(int mask) {
        // Masks combine key groups from keyToMask. For example, 24576 is 16384 | 8192.
        if ((keyPressedEdge & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Records the key and queues the new key state. The soft keys are
     * released at once.
     */
    protected final void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        try {
            MainCanvas.update();
        } catch (Exception e) {}
        // Each queued value is the whole held mask, so a state holds every key that is down.
        heldKeyMask |= keyToMask(keyCode);
        pushKeyState(heldKeyMask);
        // Soft keys get a release queued right after the press. They only ever register as a
        // one-frame press, and isKeyDown never sees them held.
        if (keyCode == -21 || keyCode == -22) {
            keyReleased(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        heldKeyMask &= ~keyToMask(keyCode);
        pushKeyState(heldKeyMask);
    }

    /**
     * Maps a raw key code to the internal key bitmask.
     */
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            case -22:
            case 22:
                return 4096;
            case -21:
            case 21:
                return 8192;
            case -5:
            case 20:
            case KEY_NUM5:
                return 16384;
            case -4:
            case 5:
            case KEY_NUM6:
                return 8;
            case -3:
            case 2:
            case KEY_NUM4:
                return 4;
            case -2:
            case 6:
            case KEY_NUM8:
                return 2;
            case -1:
            case 1:
            case KEY_NUM2:
                return 1;
            case KEY_POUND:
                return 2048;
            case KEY_STAR:
                return 1024;
            case KEY_NUM0:
                return 16;
            case KEY_NUM1:
                return 32;
            case KEY_NUM3:
                return 64;
            case KEY_NUM7:
                return 256;
            case KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }

    // ========== Level Setup ==========

    /**
     * Puts all actor slots into the free list.
     */
    private static void resetSprites() {
        activeCount = 0;
        // All 50 slots form one free chain 0..49. Slot 0 comes out first, so setupLevel's first
        // allocation gets the PlayerSprite.
        for (int si = 0; si < 50; si++) {
            nextActor[si] = si + 1;
            prevActor[si] = si - 1;
            actors[si].index = -1;
        }
        prevActor[0] = -1;
        nextActor[49] = -1;
        firstActor = -1;
        freeActor = 0;
    }

    /**
     * Sets up the loaded level: resets state, places the player and the
     * camera and runs the first update.
     */
    private static void setupLevel() {
        Actor.initMap();
        viewOffsetY = 25;
        if (versusMode) {
            versusElapsed = 0;
            roundTimer = 300;
            scoreA = 0;
            killsA = 0;
            scoreB = 0;
            ticksSinceSpawn = 10000;
            liveEnemyCount = 0;
            Actor.spawnedRanged = 0;
            Actor.spawnedMelee = 0;
        }
        messageTimer = 0;
        roundOver = false;
        currentMessage = null;
        // Forcing slowMode true makes setSlowMode(false) run in full, so the tile palettes are set
        // even if slow motion was already off.
        slowMode = true;
        setSlowMode(false);
        activeScript = -1;
        scriptFrame = -1;
        activeGroup = -1;
        activeActor = null;
        letterboxVisible = false;
        slideState = 0;
        // Area masks come from the starting bounds and are not recomputed later.
        for (int i = 0; i < objectCount; i++) {
            slotIndex[i] = -1;
            getObjectBounds(i, Actor.boxA);
            objectAreaMask[i] = tileMaskOf(Actor.boxA);
        }
        worldReady = true;
        // Slot 0 is the first free slot after resetSprites, so the start object becomes the
        // player.
        allocActor(startObject, true);
        player.reset();
        // Snaps the camera, draws the whole cache, then runs one update so nearby objects spawn
        // before the first frame.
        updateCamera(false);
        updateTileCache(viewX, viewY, true);
        levelTicks = 0;
        setSlowMode(false);
        repaintRequested = true;
        updateGame();
    }

    /**
     * Saves the checkpoint: stats, object memory and cleared actor flags.
     */
    static void saveCheckpoint() {
        // Slots 20..23 hold the checkpoint stats that resetWorld(0) restores.
        savedStats[20] = (short) resultValues[3];
        savedStats[21] = (short) resultValues[2];
        savedStats[22] = (short) PlayerSprite.comboCount;
        savedStats[23] = (short) PlayerSprite.sandCount;
        int index = firstActor;
        while (index >= 0) {
            actors[index].clearFlag(-2147483646);
            actors[index].writeAttr((short) 16385, actors[index].flags & 0x300000ff);
            index = nextActor[index];
        }
        // memory must not exceed the 4000 words of savedMemory.
        System.arraycopy(memory, 0, savedMemory, 0, memory.length);
    }

    /**
     * Resets the world to the checkpoint (0) or to the level start (other).
     */
    private static void resetWorld(int mode) {
        resetSprites();
        // A checkpoint retry keeps the level timer and retry count running.
        if (mode == 0) {
            System.arraycopy(savedMemory, 0, memory, 0, memory.length);
            resultValues[3] = savedStats[20];
            resultValues[2] = savedStats[21];
            PlayerSprite.comboCount = savedStats[22];
            PlayerSprite.sandCount = savedStats[23];
            return;
        }
        System.arraycopy(initialMemory, 0, memory, 0, memory.length);
        retryCount = 0;
        playTimeAccum = System.currentTimeMillis();
        resultValues[3] = 0;
        resultValues[2] = 0;
        PlayerSprite.comboCount = 0;
        PlayerSprite.sandCount = 0;
        // The level start stays the checkpoint until a new one is saved.
        saveCheckpoint();
    }

    /**
     * Advances the game by one frame: timers, object activation near the
     * view, actor updates, scripts and camera.
     */
    private static void updateGame() {
        levelTicks++;
        // The round timer stops while a script runs.
        if (versusMode && activeScript < 0) {
            versusElapsed++;
            ticksSinceSpawn++;
            roundTimer--;
            if (roundTimer <= 0) {
                switchScreen(24);
                return;
            }
        }
        if (slowMode) {
            slowModeTicks++;
            if (slowModeTicks >= 60) {
                setSlowMode(false);
            }
        }
        // Spawn objects that came into view, release those that left it
        long viewMask = tileMaskOf(viewRect);
        for (int obj = objectCount - 1; obj >= 0; obj--) {
            short objFlags = memory[1 + memBase[obj]];
            // Objects with flag 4 stay active everywhere. The others need area bits shared with
            // the view and an exact rectangle overlap.
            boolean visible = (objFlags & 4) == 4
                    || ((objectAreaMask[obj] & viewMask) != 0L && rectsOverlap(viewRect, getObjectBounds(obj, Actor.boxA)));
            short slot = slotIndex[obj];
            Actor spawned;
            // An allocation that fails, such as with all 50 slots in use, is tried again on the
            // next update.
            if (visible && slot < 0 && (spawned = allocActor(obj, false)) != null) {
                spawned.reset();
            }
            if (!visible) {
                Actor released;
                if (slot >= 0 && (released = releaseActor(slot)) != null) {
                    released.unlink();
                }
                // When bits 0x10 and 0x02 are both set, 0x02 is cleared once the object leaves
                // view.
                if ((objFlags & 0x12) == 18) {
                    // 16385 is 0x4000 | 1, word 1 of the object memory: its flags.
                    setObjectAttr(obj, (short) 16385, objFlags & ~2);
                }
            }
        }
        boolean scriptFrozen = scriptFrame >= 0 && activeScript >= 0;
        int index = firstActor;
        while (index >= 0) {
            // The successor is read before update() so the walk stays valid if this actor leaves
            // the list during its update.
            currentActor = nextActor[index];
            Actor actor = actors[index];
            actor.advanceFrame();
            // Members of a started script follow their paths instead of updating normally.
            if (scriptFrozen && actor.pathIndex >= 0) {
                actor.followPath();
            } else {
                if ((kindFlags[actor.kind] & 0x10) != 0) {
                    setFocusActor(actor);
                }
                actor.update();
            }
            index = currentActor;
        }
        if (activeScript >= 0) {
            if (scriptFrame < 0) {
                startScript();
            } else {
                // Scripts run at a third of the speed in slow motion
                if (slowMode) {
                    // In slow motion a 30-frame script takes 90 updates.
                    scriptTick++;
                    if (scriptTick % 3 == 0) {
                        scriptFrame++;
                    }
                } else {
                    scriptTick += 3;
                    scriptFrame++;
                }
                if (scriptFrame >= groupLengths[activeScript]) {
                    finishScript();
                } else {
                    boolean smooth;
                    if (activeActor.readAttr((short) 16394) == 2) {
                        smooth = true;
                    } else {
                        focusX = activeActor.posX >> 8;
                        focusY = activeActor.posY >> 8;
                        smooth = activeActor.segment == 0;
                    }
                    updateCamera(smooth);
                    if (activeActor.state == 3 && isAnyKeyPressed()) {
                        activeActor.setFacing(-1);
                        if (!isKeyPressed(2)) {
                            finishScript();
                        }
                    }
                }
            }
        } else {
            updateCamera(true);
        }
        // The tile cache follows the camera; cameraDirty forces one full redraw.
        updateTileCache(viewX, viewY, cameraDirty);
        cameraDirty = false;
    }

    /**
     * Advances to the next level after its dialogue; after the last level
     * the about screen is shown.
     */
    private static void nextLevel() {
        if (versusMode) {
            return;
        }
        currentLevel++;
        int next;
        // Finishing level levelCount - 2 reaches the level kept for versus. The about screen (6)
        // follows instead, and savedLevel goes back to 0.
        if (currentLevel == levelCount - 1) {
            if (maxLevel < levelCount - 1) {
                maxLevel = levelCount - 1;
            }
            savedLevel = 0;
            System.out.println("555555555555555555555555555555555555555555555555555555555555555555555555 ");
            finalLevelFlag = 1;
            next = 6;
        } else {
            savedLevel = currentLevel;
            // Unlocks the next level in the list.
            if (maxLevel < currentLevel + 1) {
                maxLevel = currentLevel + 1;
            }
            next = 9;
        }
        switchScreen(next);
        saveRecords();
    }

    /**
     * Shows a banner message for 20 frames.
     */
    static void showMessage(int id) {
        messageId = id;
        messageTimer = 20;
    }

    /**
     * Ends the banner shown by showMessage.
     */
    static void clearMessage() {
        messageTimer = 0;
    }

    /**
     * Shakes the view for a few frames.
     */
    static void shakeScreen() {
        shakeActive = true;
        shakeTimer = 4;
    }

    /**
     * Draws the background and the visible actors sorted by depth.
     */
    private static void drawWorld(Graphics g) {
        if (shakeActive) {
            // Alternate frames shift by +4 and -4. The sign flips before the second translate
            // below, which undoes the shift. A shake lasts 5 frames from shakeTimer 4.
            g.translate(0, shakeOffset);
            shakeOffset = -shakeOffset;
        }
        drawBackground(g, viewX, viewY);
        int sortedHead = -1;
        int index = firstActor;
        while (index >= 0) {
            int depth;
            // Only actors with range >= 0 and the tested flags are drawn.
            if ((depth = actors[index].range) >= 0 && actors[index].hasFlag(-2147483640)) {
                // Insert into the sorted draw list
                int cursor = sortedHead;
                int previous = -1;
                // Insertion keeps the list ascending by range, with a new actor placed before
                // others of equal range. Lower ranges are drawn first and higher ones on top.
                for (; cursor >= 0 && actors[cursor].range < depth; cursor = drawNext[cursor]) {
                    previous = cursor;
                }
                if (previous < 0) {
                    sortedHead = index;
                } else {
                    drawNext[previous] = index;
                }
                drawNext[index] = cursor;
            }
            index = nextActor[index];
        }
        int drawIndex = sortedHead;
        while (true) {
            currentActor = drawIndex;
            if (currentActor < 0) {
                break;
            }
            actors[currentActor].render(g);
            drawIndex = drawNext[currentActor];
        }
        if (shakeActive) {
            g.translate(0, shakeOffset);
            if (shakeTimer-- == 0) {
                shakeActive = false;
            }
            repaintRequested = true;
        }
    }

    static void setFocus(int x, int y) {
        focusX = x;
        focusY = y;
    }

    /**
     * Moves the camera towards the focus point, clamped to the map. Smooth
     * movement goes half the way, at most 30 pixels along the major axis.
     */
    private static void updateCamera(boolean smooth) {
        int targetX;
        // The focus sits 120, 147 from the view corner, the centre of the 240 x 295 world view.
        if ((targetX = focusX - 120) < 0) {
            targetX = 0;
        }
        // Clamped to layer 1's size. The -1 keeps the view one pixel short of the edge.
        if (targetX >= pixelWidths[1] - 240) {
            targetX = pixelWidths[1] - 240 - 1;
        }
        int targetY;
        if ((targetY = focusY - 147) < 0) {
            targetY = 0;
        }
        if (targetY >= pixelHeights[1] - 295) {
            targetY = pixelHeights[1] - 295 - 1;
        }
        if (smooth) {
            int dx = targetX - viewX;
            int dy = targetY - viewY;
            int absDx = dx >= 0 ? dx : -dx;
            int absDy = dy >= 0 ? dy : -dy;
            // The major axis is limited to 30 and the other axis scaled by the same slope, then
            // half is applied. dx 100, dy 50 becomes 30, 15 and moves the view 15, 7.
            if (absDx > absDy) {
                if (absDx > 30) {
                    int slope = (dy << 8) / dx;
                    dy = (dx = dx > 0 ? 30 : -30) * slope >> 8;
                }
            } else if (absDx < absDy && absDy > 30) {
                int slope = (dx << 8) / dy;
                dx = (dy = dy > 0 ? 30 : -30) * slope >> 8;
            }
            viewX += dx / 2;
            viewY += dy / 2;
        } else {
            // Snapping also moves the focus, so a later smooth update has no leftover distance.
            viewX = targetX;
            viewY = targetY;
            focusX = targetX + 120;
            focusY = targetY + 147;
        }
        viewRect[0] = (short) viewX;
        viewRect[1] = (short) viewY;
        viewRect[2] = (short) (viewX + 240);
        // 295 is 320 minus the 25-pixel status bar (viewOffsetY).
        viewRect[3] = (short) (viewY + 295);
    }

    /**
     * Returns the script that the object belongs to, or -1.
     */
    static int findGroup(int objectId) {
        // The first script listing the object wins.
        for (int grp = 0; grp < scriptCount; grp++) {
            for (int m = 0; m < groupCounts[grp]; m++) {
                if (groupMembers[grp][m] == objectId) {
                    return grp;
                }
            }
        }
        return -1;
    }

    /**
     * Starts the script in activeScript and activates its members.
     */
    private static void startScript() {
        setSlowMode(false);
        int index = firstActor;
        while (index >= 0) {
            // Every path is cleared first; then each member gets its index in the script.
            actors[index].pathIndex = -1;
            index = nextActor[index];
        }
        scriptFrame = 0;
        scriptTick = 0;
        for (int m = 0; m < groupCounts[activeScript]; m++) {
            short objectId = groupMembers[activeScript][m];
            Actor member = actorFor(objectId);
            member.pathIndex = m;
            member.segment = 0;
            member.followPath();
        }
        if (player.pathIndex >= 0) {
            PlayerSprite.target = null;
        }
        currentMessage = null;
        // Attribute 16394 values 0 and 3 show the letterbox.
        if (activeActor.readAttr((short) 16394) == 0 || activeActor.readAttr((short) 16394) == 3) {
            letterboxVisible = true;
        }
    }

    /**
     * Ends the running script and returns the player to a normal state.
     */
    static void finishScript() {
        activeScript = -1;
        scriptFrame = -1;
        short slot;
        // The object that triggered the script is killed if it still has an actor.
        if ((slot = slotIndex[activeGroup]) >= 0) {
            actors[slot].kill(false);
        }
        activeGroup = -1;
        activeActor = null;
        letterboxVisible = false;
        currentMessage = null;
        if (player.pathIndex >= 0) {
            int state;
            if ((state = player.state) == 1 || state == 2 || state == 3) {
                player.enterState(state == 2 ? 1 : 0);
                player.setState(player.nextState);
                player.aimCamera();
            }
            if (state == 4 || state == 5) {
                player.enterState(2);
                player.aimCamera();
            }
            if (state == 121) {
                player.enterState(36);
                player.aimCamera();
            }
            // Keeps only the bits 0x300000ff of the player flags.
            player.flags &= 0x300000ff;
            player.setFlag(1107296256);
        }
        repaintRequested = true;
    }

    /**
     * Runs the game until the current script has ended.
     */
    private static void skipScript() {
        // Each update advances scriptFrame at least every third call, so the loop ends within
        // three times the script length.
        while (activeScript >= 0 && scriptFrame >= 0) {
            updateGame();
        }
    }

    static void setOpen(boolean open) {
        isOpen = open;
    }

    /**
     * Switches slow motion on or off and changes the tile palettes.
     */
    static void setSlowMode(boolean enabled) {
        // No change means no work.
        if (slowMode == enabled) {
            return;
        }
        slowMode = enabled;
        slowModeTicks = 0;
        if (enabled) {
            for (int i = 0; i < 5; i++) {
                Actor.spawnDrifter();
            }
            repaintRequested = true;
        }
        for (int i = 0; sheetTiles != null && i < sheetTiles.length; i++) {
            if (sheetTiles[i] != null) {
                // Palette 1 in slow motion; otherwise 2 on maps with flag 0x80, else 0.
                sheetTiles[i].selectPalette(enabled ? 1 : (mapFlags & 0x80) != 0 ? 2 : 0);
            }
        }
        // A palette change invalidates the tile cache.
        cameraDirty = true;
    }

    // ========== Actor Slots ==========

    /**
     * Takes an actor from the free list and spawns it for the object.
     *
     * @return the actor, or null if none is free or spawning failed
     */
    static Actor allocActor(int objectId, boolean persistent) {
        short slot;
        // Pops the head of the free list and pushes the slot onto the front of the active list.
        // Both lists share nextActor and prevActor.
        if ((slot = (short) freeActor) < 0) {
            return null;
        }
        // The slot is linked only if activation succeeds.
        if (actors[slot].activate(slot, objectId, persistent)) {
            if (objectId >= 0) {
                slotIndex[objectId] = slot;
            }
            freeActor = nextActor[slot];
            if (freeActor >= 0) {
                prevActor[freeActor] = -1;
            }
            nextActor[slot] = firstActor;
            if (firstActor >= 0) {
                prevActor[firstActor] = slot;
            }
            firstActor = slot;
            activeCount++;
            return actors[slot];
        }
        return null;
    }

    /**
     * Moves an actor back to the free list if it allows it.
     *
     * @return the released actor, or null
     */
    static Actor releaseActor(int slot) {
        int objectId = actors[slot].group;
        // The actor stays active when deactivate refuses.
        if (actors[slot].deactivate()) {
            if (objectId >= 0) {
                slotIndex[objectId] = -1;
            }
            // Unlinks the slot from the active list, then pushes it onto the head of the free
            // list.
            if (prevActor[slot] >= 0) {
                nextActor[prevActor[slot]] = nextActor[slot];
            } else {
                firstActor = nextActor[slot];
            }
            if (nextActor[slot] >= 0) {
                prevActor[nextActor[slot]] = prevActor[slot];
            }
            prevActor[slot] = -1;
            nextActor[slot] = freeActor;
            if (freeActor >= 0) {
                prevActor[freeActor] = slot;
            }
            freeActor = slot;
            activeCount--;
            return actors[slot];
        }
        return null;
    }

    /**
     * Returns the actor of an object, spawning it if needed.
     */
    static Actor actorFor(int objectId) {
        if (slotIndex[objectId] < 0) {
            Actor actor = allocActor(objectId, true);
            actor.reset();
        }
        return actors[slotIndex[objectId]];
    }

    /**
     * Copies the object's bounding rectangle into the array.
     */
    static short[] getObjectBounds(int objectId, short[] out) {
        System.arraycopy(memory, memBase[objectId] + 6, out, 0, 4);
        return out;
    }

    /**
     * Writes an object attribute. Attributes with bit 0x4000 live in the
     * object memory, the others in the actor.
     */
    private static void setObjectAttr(int objectId, short attr, int value) {
        short[] target;
        int offset;
        // 0x4000 addresses object memory: 16385 is word memBase + 1. Attributes without it go to
        // the object's actor, which must be spawned.
        if ((attr & 0x4000) == 16384) {
            target = memory;
            offset = (attr & 0xff) + memBase[objectId];
        } else {
            target = actors[slotIndex[objectId]].attrs;
            offset = attr & 0xff;
        }
        target[offset] = (short) value;
    }

    /**
     * Returns a bitmask of the 512-pixel map areas the rectangle touches.
     */
    static long tileMaskOf(short[] rect) {
        // Areas are 512 pixels square and numbered row by row. Columns times rows of layer 1 must
        // not exceed the 64 bits. A 2000 x 1000 map has 4 x 2 areas, and area (2, 1) is bit 6.
        long mask = 0L;
        int maxCol = pixelWidths[1] - 1 >> 9;
        int maxRow = pixelHeights[1] - 1 >> 9;
        int right;
        if ((right = rect[2] >> 9) > maxCol) {
            right = maxCol;
        }
        int bottom;
        if ((bottom = rect[3] >> 9) > maxRow) {
            bottom = maxRow;
        }
        int top;
        // Negative edges are clamped to area 0.
        if ((top = rect[1] >> 9) < 0) {
            top = 0;
        }
        int left;
        if ((left = rect[0] >> 9) < 0) {
            left = 0;
        }
        int rowStride = maxCol + 1;
        long rowBit = 1L << top * rowStride;
        for (; top <= bottom; top++) {
            for (int col = left; col <= right; col++) {
                mask |= rowBit << col;
            }
            rowBit <<= rowStride;
        }
        return mask;
    }

    // ========== Tile Cache ==========

    private static void createWorldCache() {
        // 260 x 320 holds 13 x 16 tiles of 20 pixels. That is exactly the columns left..left + 12
        // and rows top..top + 15 kept by updateTileCache, so the cache wraps without overlap.
        cacheWidth = 260;
        cacheHeight = 320;
        offscreenImage = Image.createImage(cacheWidth, cacheHeight);
        offscreenGraphics = offscreenImage.getGraphics();
    }

    private static void clearLevelArrays() {
        layerWidths = null;
        layerHeights = null;
        pixelWidths = null;
        pixelHeights = null;
        layerTiles = null;
        tileSheetWidths = null;
        layerSheets = null;
        rawSheetData = null;
        sheetTileImages = null;
        sheetTiles = null;
    }

    /**
     * Brings the tile cache up to date for the view at (x, y), drawing
     * only the rows and columns that came into view.
     *
     * @param full redraw the whole view
     */
    private static void updateTileCache(int x, int y, boolean full) {
        int left;
        // 13 columns and 16 rows cover a 240 x 295 view at any sub-tile offset.
        int right = (left = x / 20) + 12;
        int top;
        int bottom = (top = y / 20) + 14 + 1;
        if (full) {
            // A full redraw is needed after the shared offscreen image has held a menu background,
            // and after a tile palette change.
            renderTiles(left, top, right, bottom);
            tileLeft = left;
            tileTop = top;
            tileRight = right;
            tileBottom = bottom;
        }
        // Columns are brought up to date first, using the new rows; then rows across the new
        // columns. A diagonal move therefore also fills the corner.
        if (tileLeft != left || tileRight != right) {
            int from;
            int to;
            // Only the strip that came into view is drawn.
            if (tileLeft < left) {
                from = tileRight + 1;
                to = right;
            } else {
                from = left;
                to = tileLeft - 1;
            }
            renderTiles(from, top, to, bottom);
            tileLeft = left;
            tileRight = right;
        }
        if (tileTop != top || tileBottom != bottom) {
            int from;
            int to;
            if (tileTop < top) {
                from = tileBottom + 1;
                to = bottom;
            } else {
                from = top;
                to = tileTop - 1;
            }
            renderTiles(left, from, right, to);
            tileTop = top;
            tileBottom = bottom;
        }
    }

    /**
     * Draws the view from the wrapping tile cache, in up to four parts.
     */
    private static void drawBackground(Graphics g, int x, int y) {
        // While worldReady is false, the view is cleared to black instead.
        if (!worldReady) {
            g.setColor(0);
            g.setClip(0, 0, 240, 295);
            g.fillRect(0, 0, 240, 295);
            return;
        }
        // Cache coordinates wrap, so the view lands in one, two or four pieces. For x 100: srcX is
        // 100 and endX is 80, so cache 100..259 goes to screen 0 and cache 0..79 to screen 160.
        int srcX = x % cacheWidth;
        int srcY = y % cacheHeight;
        int endX = (x + 240) % cacheWidth;
        int endY = (y + 295) % cacheHeight;
        // endX never equals srcX because 240 differs from 260, and the same holds for 295 and 320.
        if (endX > srcX) {
            if (endY > srcY) {
                blitCache(g, srcX, srcY, 240, 295, 0, 0);
            } else {
                blitCache(g, srcX, srcY, 240, 295 - endY, 0, 0);
                blitCache(g, srcX, 0, 240, endY, 0, 295 - endY);
            }
        } else if (endY > srcY) {
            blitCache(g, srcX, srcY, 240 - endX, 295, 0, 0);
            blitCache(g, 0, srcY, endX, 295, 240 - endX, 0);
        } else {
            blitCache(g, srcX, srcY, 240 - endX, 295 - endY, 0, 0);
            blitCache(g, srcX, 0, 240 - endX, endY, 0, 295 - endY);
            blitCache(g, 0, srcY, endX, 295 - endY, 240 - endX, 0);
            blitCache(g, 0, 0, endX, endY, 240 - endX, 295 - endY);
        }
    }

    /**
     * Draws a block of map tiles into the tile cache. Layers 2 and 3 are
     * not drawn.
     */
    private static void renderTiles(int left, int top, int right, int bottom) {
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        // Bounds are clamped to layer 0, but each drawn layer is indexed with its own width, so
        // every drawn layer must be at least as large as layer 0.
        if (right >= layerWidths[0]) {
            right = layerWidths[0] - 1;
        }
        if (bottom >= layerHeights[0]) {
            bottom = layerHeights[0] - 1;
        }
        int cacheY = top * 20 % cacheHeight;
        for (int row = top; row <= bottom; row++) {
            int cacheX = left * 20 % cacheWidth;
            for (int col = left; col <= right; col++) {
                // The clip is limited to one 20 x 20 cell so a frame cannot spill into
                // neighbouring cells of the wrapping cache.
                offscreenGraphics.setClip(cacheX, cacheY, 20, 20);
                for (int layer = 0; layer < layerCount; layer++) {
                    // Layers 2 and 3 are not drawn. The others are stacked in index order, later
                    // layers on top.
                    if (layer != 2 && layer != 3) {
                        int cell = layerWidths[layer] * row + col;
                        int tile = layerTiles[layer][cell] & 0xff;
                        int flip = Sprite.TRANS_NONE;
                        // Bit 7 mirrors the tile. Frame 127 means empty and is skipped.
                        if ((tile & 0x80) != 0) {
                            flip = Sprite.TRANS_MIRROR;
                        }
                        int frame;
                        if ((frame = tile & 0x7f) != 127 && useDecoders) {
                            sheetTiles[layer].drawFrame(offscreenGraphics, frame, cacheX, cacheY, flip, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                cacheX += 20;
                if (cacheX >= cacheWidth) {
                    cacheX -= cacheWidth;
                }
            }
            cacheY += 20;
            if (cacheY >= cacheHeight) {
                cacheY -= cacheHeight;
            }
        }
    }

    /**
     * Copies a rectangle of the tile cache to the screen.
     */
    private static void blitCache(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
        // The clip selects the piece, and the whole image is placed so that srcX, srcY lands on
        // destX, destY.
        g.setClip(destX, destY, width, height);
        g.drawImage(offscreenImage, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    static void setFocusActor(Actor actor) {
        focusActor = actor;
    }

    /**
     * Pushes the focus actor out of collisions and aligns it to whole pixels.
     */
    static int snapFocusActor() {
        focusActor.copyBox(1, Actor.boxB);
        Actor.slideBox(null, Actor.boxB, true);
        if (Actor.snapX != 0) {
            focusActor.posX += Actor.snapX;
            // Positions are 8.8 fixed point; clearing the low byte aligns them to a whole pixel.
            focusActor.posX &= ~0xff;
        }
        if (Actor.snapY != 0) {
            focusActor.posY += Actor.snapY;
            focusActor.posY &= ~0xff;
        }
        focusActor.copyBox(1, Actor.boxB);
        Actor.analyzeGround(Actor.boxB, focusActor.facingSign());
        return 0;
    }

    /**
     * Returns the first layer that uses the same tile sheet as the given one.
     */
    private static int findSharedLayer(int layer) {
        int i;
        // Returns the layer itself when no earlier layer uses the same sheet.
        for (i = 0; i < layer && layerSheets[i] != layerSheets[layer]; i++) {}
        return i;
    }

    /**
     * Draws 30 star streaks flying out from (x, y) in four shades.
     */
    private static void drawStarBurst(Graphics g, int x, int y) {
        if (starsReady == 0) {
            starsReady = 1;
            for (int i = 0; i < 30; i++) {
                // Velocity 768 is 3 pixels in 8.8 fixed point, so a 15-frame life reaches 45
                // pixels.
                int angle = Math.abs(random.nextInt()) % 256;
                starVelX[i] = sinScaled(768, angle);
                starVelY[i] = cosScaled(768, angle);
                starLife[i] = Math.abs(random.nextInt()) % 15;
            }
        }
        for (int i = 0; i < 30; i++) {
            starLife[i]--;
            if (starLife[i] <= 0) {
                int angle = Math.abs(random.nextInt()) % 256;
                starVelX[i] = sinScaled(768, angle);
                starVelY[i] = cosScaled(768, angle);
                starLife[i] = 15;
            }
        }
        g.setClip(0, 0, 240, 320);
        // Four shades start at 0xFFFFFF and step down by 0x111111. The 30 stars split 7, 8, 7, 8
        // between them.
        for (int band = 0; band < 4; band++) {
            g.setColor(16777215 - 1118481 * band);
            for (int s = band * 30 / 4; s < (band + 1) * 30 / 4; s++) {
                int life = starLife[s];
                int offX = life * starVelX[s] >> 8;
                int offY = life * starVelY[s] >> 8;
                // Each streak runs from the offset to 1.5 times it, pointing away from the centre.
                g.drawLine(x + offX, y + offY, x + offX + (offX >> 1), y + offY + (offY >> 1));
            }
        }
    }

    // ========== Records ==========

    /**
     * Saves or loads progress and scores in the record store "r". Loading
     * first resets the values to their defaults.
     */
    private static void accessRecords(boolean save) {
        RecordStore store = null;
        // Record layout: byte 0 lastMenuCursor, 1 maxLevel, 2 savedLevel, 3..6 bestVersusScore,
        // 7..10 bestSoloScore, 11..14 totalScore, then 4 bytes per level. Six levels give 39
        // bytes.
        int size = 15 + levelCount * 4;
        // Defaults are set before reading, so a missing or short record leaves defaults for
        // whatever could not be read.
        if (!save) {
            lastMenuCursor = 0;
            maxLevel = 1;
            savedLevel = 0;
            // levelCount must already be known, which is why loadStage reads the records only
            // after /c.
            bestScores = new int[levelCount];
            bestVersusScore = 0;
            bestSoloScore = 0;
            for (int i = 0; i < levelCount; i++) {
                bestScores[i] = 0;
            }
            totalScore = 0;
        }
        try {
            RecordEnumeration records = (store = RecordStore.openRecordStore("r", true))
                    .enumerateRecords(null, null, false);
            if (save) {
                byte[] data = new byte[size];
                data[0] = (byte) lastMenuCursor;
                data[1] = (byte) maxLevel;
                data[2] = (byte) savedLevel;
                putInt(data, 3, bestVersusScore);
                putInt(data, 7, bestSoloScore);
                putInt(data, 11, totalScore);
                int pos = 15;
                for (int i = 0; i < levelCount; i++) {
                    putInt(data, pos, bestScores[i]);
                    pos += 4;
                }
                // Only the first record is used, and it is overwritten in place.
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), data, 0, size);
                } else {
                    store.addRecord(data, 0, size);
                }
            } else if (records.hasNextElement()) {
                byte[] record = store.getRecord(records.nextRecordId());
                lastMenuCursor = record[0];
                maxLevel = record[1];
                savedLevel = record[2];
                bestVersusScore = getInt(record, 3);
                bestSoloScore = getInt(record, 7);
                // The stored total is recomputed from the level scores
                totalScore = 0;
                int pos = 15;
                for (int i = 0; i < levelCount; i++) {
                    bestScores[i] = getInt(record, pos);
                    pos += 4;
                    totalScore += bestScores[i];
                }
            }
            records.destroy();
        } catch (Exception e) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
    }

    private static void saveRecords() {
        accessRecords(true);
    }

    private static void loadRecords() throws Exception {
        accessRecords(false);
    }

    // ========== Sound ==========

    private static void loadJingle() {
        System.out.println(" in load sounddddddddddddddddd");
        try {
            InputStream stream = "".getClass().getResourceAsStream("/sfx_enemy_hurt.mid");
            jinglePlayer = Manager.createPlayer(stream, "audio/midi");
            // The jingle player is realized and prefetched once, and playJingle reuses it without
            // closing it.
            jinglePlayer.realize();
            jinglePlayer.prefetch();
        } catch (Exception e) {
            System.out.println("An Error Occured in Load Sound due to :" + e.getMessage());
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.END_OF_MEDIA) {
            stopSound();
        }
    }

    public static void playJingle() {
        if (!sfxEnabled) {
            return;
        }
        try {
            System.out.println("sound 11111111111111111111 ");
            ((VolumeControl) jinglePlayer.getControl("VolumeControl")).setLevel(70);
            jinglePlayer.start();
        } catch (Exception e) {}
    }

    /**
     * Creates the player for a sound. The sound pack "/sou" is read into
     * memory on first use.
     */
    static void loadSound(int soundId) {
        try {
            // The whole /sou pack is read once and kept; each sound is sliced from soundData by
            // its offsets.
            if (soundNeedsLoad == 1) {
                // Opening /sou replaces whatever pack is open, so the first sound must not be
                // played while another pack is being read.
                openResource(new DataInputStream("".getClass().getResourceAsStream("/sou")));
                loadResourceIndex();
                soundNeedsLoad = 0;
                byte[] data = new byte[resourceOffsets[resourceCount]];
                // Copied before openResource(null), which clears resourceOffsets.
                int[] offsets = resourceOffsets;
                readBytes(data);
                openResource(null);
                System.gc();
                soundData = data;
                soundOffsets = offsets;
                loadJingle();
            }
            InputStream stream;
            // Sound soundId spans soundOffsets[soundId] to soundOffsets[soundId + 1].
            currentPlayer = Manager.createPlayer(stream = new ByteArrayInputStream(soundData, soundOffsets[soundId],
                    soundOffsets[soundId + 1] - soundOffsets[soundId]), "audio/midi");
            // Closing a ByteArrayInputStream has no effect, so the player can still read the data.
            stream.close();
            debugLog = debugLog + "X";
            currentPlayer.realize();
            debugLog = debugLog + "Y";
            currentPlayer.prefetch();
            // At end of media, playerUpdate releases the player.
            currentPlayer.addPlayerListener(GloftPPTT.screen);
            debugLog = debugLog + "Z";
        } catch (Exception e) {
            debugLog = debugLog + " L " + e.getMessage().toString();
        }
    }

    /**
     * Plays a sound on a new thread. Ids up to 6 are music (5 plays even
     * when music is off); the others are effects.
     */
    static void playSound(final int id) {
        // Each call runs on its own thread. The class lock orders it against stopSound and
        // hideNotify.
        try {
            new Thread() {
                private final int soundId;

                {
                    soundId = id;
                }

                public final void run() {
                    System.out.println(" play sound id isssss :" + soundId);
                    // Ids up to 6 follow the music switch, except 5, which plays regardless.
                    // Higher ids follow the effects switch.
                    if (soundId <= 6) {
                        if (!GameScreen.musicEnabled && soundId != 5) {
                            return;
                        }
                    } else if (!GameScreen.sfxEnabled) {
                        return;
                    }
                    synchronized (GameScreen.class) {
                        // The old player is stopped before currentPlayer is replaced.
                        GameScreen.stopSound();
                        GameScreen.currentSoundId = soundId;
                        GameScreen.loadSound(soundId);
                        try {
                            if (GameScreen.currentPlayer != null) {
                                ((VolumeControl) GameScreen.currentPlayer.getControl("VolumeControl")).setLevel(60);
                                GameScreen.debugLog = GameScreen.debugLog + "RR";
                                GameScreen.currentPlayer.start();
                            }
                        } catch (Exception e) {
                            System.out.println("exception :" + e);
                            GameScreen.debugLog = "p " + e.toString();
                        }
                    }
                }
            }.start();
        } catch (Exception e) {}
    }

    /**
     * Stops the current sound and releases its player.
     */
    static synchronized void stopSound() {
        // static synchronized locks GameScreen.class, the same monitor used by the sound thread
        // and hideNotify.
        if (currentPlayer == null) {
            return;
        }
        try {
            if (currentPlayer.getState() == Player.STARTED) {
                currentPlayer.stop();
            }
        } catch (MediaException e) {
            debugLog = debugLog + "SS1";
        }
        try {
            // The player is released only once it is no longer started. If stop failed, it is
            // kept.
            if (currentPlayer.getState() != Player.STARTED) {
                currentPlayer.deallocate();
                currentPlayer.close();
                currentPlayer = null;
                System.out.println("sound is nULL ");
            }
        } catch (Exception e) {
            debugLog = debugLog + "SS2";
        }
    }

    // ========== Range Decoder (LZMA) ==========

    private static int nextInputByte() {
        // Past the end of input the decoder is fed 0xFF bytes instead of throwing, so the array is
        // never read beyond compressedSize.
        if (inputPos == compressedSize) {
            return 255;
        }
        return compressed[inputPos++] & 0xff;
    }

    private static void initDecoder(byte[] inputBuffer, int size) {
        compressed = inputBuffer;
        compressedSize = size;
        inputPos = 0;
        rangeCode = 0L;
        rangeRange = 4294967295L;
        // Five bytes are primed. The first byte of an LZMA stream is zero, so the code fits in 32
        // bits.
        for (int i = 0; i < 5; i++) {
            rangeCode = rangeCode << 8 | nextInputByte();
        }
    }

    private static int decodeBit(int index) {
        // Probabilities are 11-bit, with 2048 meaning certain zero. The bound splits the range in
        // proportion to the chance of a 0.
        long bound = (rangeRange >> 11) * probs[index];
        if (rangeCode < bound) {
            rangeRange = bound;
            int delta = 2048 - probs[index];
            // Each decoded bit moves its probability 1/32 of the way towards the value just seen.
            probs[index] += delta >> 5;
            // Once the range drops below 2^24, another input byte is shifted in so that at least
            // 24 bits of precision remain.
            if (rangeRange < 16777216L) {
                rangeCode = rangeCode << 8 | nextInputByte();
                rangeRange <<= 8;
            }
            return 0;
        }
        rangeRange -= bound;
        rangeCode -= bound;
        probs[index] -= probs[index] >> 5;
        if (rangeRange < 16777216L) {
            rangeCode = rangeCode << 8 | nextInputByte();
            rangeRange <<= 8;
        }
        return 1;
    }

    /**
     * Decodes a literal byte using the byte at the match distance as context.
     */
    private static int decodeLiteral(int base, byte matchByte) {
        int symbol = 1;
        do {
            // Bit 7 of the match byte picks the 0x100 or the 0x200 half of the literal block for
            // this bit.
            int matchBit = matchByte >> 7 & 1;
            matchByte <<= 1;
            int bit = decodeBit(base + (1 + matchBit << 8) + symbol);
            symbol = symbol << 1 | bit;
            if (matchBit != bit) {
                // After the first mismatch, the plain tree decodes the remaining bits.
                while (symbol < 256) {
                    symbol = symbol << 1 | decodeBit(base + symbol);
                }
                return symbol;
            }
        } while (symbol < 256);
        return symbol;
    }

    private static int decodeTree(int base) {
        int symbol = 1;
        // Eight bits go through a binary tree whose leading 1 marks the depth. The result is
        // 0x100..0x1FF, and callers mask it with 0xff.
        while ((symbol = symbol << 1 | decodeBit(base + symbol)) < 256) {}
        return symbol;
    }

    private static int readBits(int base, int numBits) {
        int symbol = 1;
        for (int i = numBits; i > 0; i--) {
            symbol = (symbol << 1) + decodeBit(base + symbol);
        }
        // Removes the leading marker bit. For 6 bits the walk ends at 64..127, giving 0..63.
        return symbol - (1 << numBits);
    }

    private static int decodeLength(int base, int posState) {
        // Choice bit 0 gives 0-7 from a 3-bit tree per posState. Otherwise a second bit chooses
        // 8-15 from the set at +130, or 16-271 from the 8-bit tree at +258.
        if (decodeBit(base + 0) == 0) {
            return readBits(base + 2 + (posState << 3), 3);
        }
        if (decodeBit(base + 1) == 0) {
            return 8 + readBits(base + 130 + (posState << 3), 3);
        }
        return 16 + readBits(base + 258, 8);
    }

    /**
     * The first decoded bit is the least significant bit of the result.
     */
    private static int decodeReverseBits(int base, int numBits) {
        int symbol = 1;
        int result = 0;
        for (int i = 0; i < numBits; i++) {
            int bit = decodeBit(base + symbol);
            symbol = (symbol << 1) + bit;
            result |= bit << i;
        }
        return result;
    }

    /**
     * Direct bits use fixed even odds: each step halves the range and takes the upper half as a 1,
     * with no probability to update.
     */
    private static int decodeDirect(int numBits) {
        long range = rangeRange;
        long code = rangeCode;
        int result = 0;
        for (int i = numBits; i > 0; i--) {
            range >>= 1;
            result <<= 1;
            if (code >= range) {
                code -= range;
                result |= 1;
            }
            if (range < 16777216L) {
                range <<= 8;
                code = code << 8 | nextInputByte();
            }
        }
        rangeRange = range;
        rangeCode = code;
        return result;
    }

    /**
     * Decodes an LZMA stream into the decoded buffer.
     *
     * @param probCapacity   size of the probability table (in bytes)
     * @param literalContext literal context bits
     * @param literalPos     literal position bits
     * @param posBits        position bits
     * @param inputBuffer    compressed data
     * @param outSize        number of bytes to decode
     */
    private static void decodeLz(int probCapacity, int literalContext, int literalPos, int posBits,
            byte[] inputBuffer, int outSize) {
        int inputLength = inputBuffer.length;
        // One probability per short: 1846 fixed entries plus 768 per literal context. With
        // literalContext 3 and literalPos 0 that is 1846 + 768 * 8 = 7990.
        int probTotal = 1846 + (768 << literalContext + literalPos);
        short[] probTable = probs;
        int state = 0;
        int prevWasMatch = 0;
        int prevByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int outPos = 0;
        int posMask = (1 << posBits) - 1;
        int literalPosMask = (1 << literalPos) - 1;
        // probCapacity counts bytes, two per short. If the table is too small nothing is decoded
        // and the output stays zero-filled.
        if (probCapacity < probTotal * 2) {
            return;
        }
        // 1024 is half of the 2048 scale used by decodeBit, so every bit starts at even odds.
        for (int i = 0; i < probTotal; i++) {
            probTable[i] = 1024;
        }
        initDecoder(inputBuffer, inputLength);
        // Exactly outSize bytes are produced. No end marker is looked for, and a match that would
        // run past outSize is cut short by the copy loop.
        while (outPos < outSize) {
            int posState = outPos & posMask;
            // Probability layout by offset, as the branches below use it: 0 is-match (16 per
            // state), 192 is-rep, 204, 216 and 228 the rep choices, 240 rep0-long, 432 distance
            // slot trees (64 per length state), 688 distance bits, 802 align bits, 818 match
            // lengths, 1332 rep lengths, 1846 literals.
            if (decodeBit(0 + (state << 4) + posState) == 0) {
                // Literal
                int litBase = 1846 + 768 * (((outPos & literalPosMask) << literalContext)
                        + ((prevByte & 0xff) >> 8 - literalContext));
                // States 0-6 mean the last packet was a literal. A literal moves the state towards
                // 0: states 0-3 become 0, 4-9 drop by 3, and 10-11 drop by 6.
                if (state < 4) {
                    state = 0;
                } else if (state < 10) {
                    state -= 3;
                } else {
                    state -= 6;
                }
                // Right after a match, the byte at distance rep0 guides the literal tree until the
                // first bit that differs from it.
                if (prevWasMatch != 0) {
                    prevByte = decodeLiteral(litBase, decoded[outPos - rep0]) & 0xff;
                    prevWasMatch = 0;
                } else {
                    prevByte = decodeTree(litBase) & 0xff;
                }
                decoded[outPos++] = (byte) prevByte;
                continue;
            }
            prevWasMatch = 1;
            int length;
            // A set is-rep bit reuses one of the last four distances instead of reading a new one.
            if (decodeBit(192 + state) == 1) {
                // Repeated match
                if (decodeBit(204 + state) == 0) {
                    // A zero here means a one-byte copy from rep0 with no length field.
                    if (decodeBit(240 + (state << 4) + posState) == 0) {
                        // Single byte at rep0
                        state = state < 7 ? 9 : 11;
                        prevByte = decoded[outPos - rep0] & 0xff;
                        decoded[outPos++] = (byte) prevByte;
                        continue;
                    }
                } else {
                    // Using rep1, rep2 or rep3 moves that distance to the front and shifts the
                    // others back, so the four distances stay in order of last use.
                    int distance;
                    if (decodeBit(216 + state) == 0) {
                        distance = rep1;
                    } else {
                        if (decodeBit(228 + state) == 0) {
                            distance = rep2;
                        } else {
                            distance = rep3;
                            rep3 = rep2;
                        }
                        rep2 = rep1;
                    }
                    rep1 = rep0;
                    rep0 = distance;
                }
                length = decodeLength(1332, posState);
                state = state < 7 ? 8 : 11;
            } else {
                // New match
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                state = state < 7 ? 7 : 10;
                length = decodeLength(818, posState);
                int posSlot;
                int distance;
                // The slot tree is chosen by length capped at 3, so lengths 0, 1, 2 and 3+ keep
                // separate slot statistics.
                if ((posSlot = readBits(432 + ((length < 4 ? length : 3) << 6), 6)) >= 4) {
                    // Slots from 4 up encode a range. Slot 9 gives directBits 3 and base (2 | 1)
                    // << 3 = 24, so distances 24..31.
                    int directBits = (posSlot >> 1) - 1;
                    int distBase = (2 | posSlot & 1) << directBits;
                    // Below slot 14, all low bits come from reverse bit trees. From slot 14 the
                    // middle bits are direct bits, and only the low 4 use the align tree at 802.
                    distance = posSlot < 14 ? distBase + decodeReverseBits(688 + distBase - posSlot - 1, directBits)
                            : distBase + (decodeDirect(directBits - 4) << 4) + decodeReverseBits(802, 4);
                } else {
                    distance = posSlot;
                }
                rep0 = distance;
                // Distances are stored one-based so copies can read decoded[outPos - rep0]. rep0
                // starts at 1 for the same reason.
                rep0++;
            }
            // Decoded lengths start at 0, so the shortest match copies 2 bytes. decodeLength gives
            // 0..271, which is 2..273 bytes.
            length += 2;
            // Copying byte by byte lets a match overlap its own output. For example, rep0 1 with 5
            // bytes repeats the previous byte five times.
            do {
                prevByte = decoded[outPos - rep0] & 0xff;
                decoded[outPos++] = (byte) prevByte;
            } while (--length > 0 && outPos < outSize);
        }
    }

    /**
     * Decompresses an LZMA resource (13-byte header) into the decoded buffer.
     */
    private static void decompressResource(byte[] inputBuffer) throws Exception {
        byte[] header = new byte[13];
        // Everything after the 13-byte header is passed on, including any unused tail of the read
        // buffer. Decoding stops after decodedSize output bytes regardless.
        byte[] data = new byte[inputBuffer.length - 13];
        System.arraycopy(inputBuffer, 0, header, 0, 13);
        System.arraycopy(inputBuffer, 13, data, 0, data.length);
        int[] properties = new int[5];
        for (int i = 0; i < 5; i++) {
            properties[i] = header[i] & 0xff;
        }
        int decodedSize = 0;
        for (int i = 0; i < 4; i++) {
            // Header bytes 5..8 give the output size, least significant byte first. For example,
            // 00 10 00 00 is 4096.
            decodedSize += (header[i + 5] & 0xff) << (i << 3);
        }
        // properties[0] = (posBits * 5 + literalPos) * 9 + literalContext
        int remainder = properties[0];
        int posBits = 0;
        // For example, 93 = 2 * 45 + 3 gives posBits 2, literalPos 0 and literalContext 3.
        for (; remainder >= 45; remainder -= 45) {
            posBits++;
        }
        int literalPos = 0;
        for (; remainder >= 9; remainder -= 9) {
            literalPos++;
        }
        int literalContext = remainder;
        int probTotal = 1846 + (768 << literalContext + literalPos);
        // The probability table is sized exactly to probTotal. It and the input are released after
        // decoding, leaving only decoded.
        decoded = new byte[decodedSize];
        probs = new short[probTotal];
        decodeLz(probTotal * 2, literalContext, literalPos, posBits, data, decodedSize);
        probs = null;
        compressed = null;
        System.gc();
    }
}
