/*
 * Runs the whole game on one full-screen canvas. run() repaints roughly every 83 ms, and each
 * paint() first folds queued key events into edge masks, then dispatches on screen to draw and
 * update the current screen: splash, menus, level loading, play, results, credits and link pages.
 * Nearly all state is static, so the Actor and Scene code read and change camera, tile, timer and
 * text fields directly. A level loads one loadStep per frame from resource streams; updateGame
 * then advances actors, scripts and the camera, while drawMap copies a wrapping tile buffer and
 * paints queued and timer-driven overlays. Text uses a bitmap font laid out from string tables,
 * packed images are rebuilt as PNG bytes before decoding, and progress lives in one 58-byte
 * record.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas implements Runnable {

    /**
     * Cumulative end offsets of the entries in /map.bin, counted from mapDataStart; entry i spans
     * mapIndex[i-1] to mapIndex[i], and entry 0 starts at zero.
     */
    public static int[] mapIndex;
    /**
     * Offset table from the head of /fragment. loadResources uses entry 0 as the byte size of the
     * font images, and the constructor skips entry 1's bytes to reach the trig tables.
     */
    public static int[] fragmentTable;
    /**
     * Size of the /map.bin header: a two-byte count plus four bytes per offset, so ten entries
     * give 42.
     */
    public static int mapDataStart;
    /**
     * Header size of /fragment, computed the same way as mapDataStart.
     */
    public static int fragmentDataStart;
    public static Image titleImage;
    public static Image menuImage;
    /**
     * Cleared to stop the run loop, which then destroys the MIDlet.
     */
    public static boolean running = true;
    /**
     * Set by hideNotify; while true the run loop only yields, and it neither repaints nor counts
     * frames.
     */
    public static boolean paused;
    /**
     * Frames run since start or since the last unloadLevel; several blinking effects test it
     * modulo small numbers.
     */
    public static long frameCount;
    /**
     * Frames left in which a second press of the same key counts as a double press; a negative
     * value means the window has closed.
     */
    private static int repeatTimer;
    /**
     * Mask of a key pressed twice within the repeat window; it is cleared one frame after it is
     * set.
     */
    public static int repeatKeys;
    private static int lastKeys;
    /**
     * Masks waiting to be removed from heldKeys; each updateInput moves them into heldClear, so
     * they take effect one frame later.
     */
    private static int pendingClear;
    private static int heldClear;
    private static int heldKeys = 0;
    private static int prevKeys = 0;
    private static int justPressed = 0;
    private static int justReleased = 0;
    private static boolean clearRequested = false;
    /**
     * Raw key codes from the event callbacks, with 0 marking a release. At most 40 are kept per
     * frame and extra events are dropped.
     */
    private static int[] keyQueue = new int[40];
    private static int queueSize;
    public static boolean alarmOn;
    public static int progressRate;
    /**
     * Amount added to progress by each advanceProgress call; loadLevel picks the entry for
     * selectedSlot.
     */
    public static final int[] progressRates = {
        8, 14, 24, 24
    };
    /**
     * Alarm meter from 0 to 100 during play; screen 14 reuses it as the page index 0 to 3.
     */
    public static int progress;
    /**
     * Play sub-state read by updateGame and drawOverlays: 0 is normal play, 9 ends the level, 3,
     * 10, 11, 12 and 14 show text, 13 shows an icon, and 17 waits for the key mask held in
     * stateArg.
     */
    public static int state;
    private static int stateArg;
    private static int stateFrames;
    /**
     * First shown line of the laid-out text, counted from 1; scrollStep is how many lines one page
     * advance moves.
     */
    public static int scrollPos;
    public static int scrollStep;
    public static int pending;
    public static boolean mapDirty;
    public static boolean hudDirty;
    /**
     * Text ids of the main menu; ids from 128 up come from altText. The menu arrays are changed in
     * place: item 2 swaps between 13 and 14 when sound is toggled.
     */
    public static final int[] menuMain = {
        129, 130, 13, 151, 131, 134, 132, 15
    };
    public static final int[] menuDifficulties = {
        137, 138, 139, 140
    };
    public static final int[] menuMissions = {
        141, 142, 143, 144, 145, 146
    };
    public static final int[] menuPauseAlt = {
        17, 3
    };
    /**
     * The last six just-pressed masks, newest first, compared with each row of cheatCodes after
     * every new press.
     */
    public static int[] inputHistory = new int[6];
    /**
     * Bit i is toggled when cheatCodes[i] is entered. Bit 0 shows every menu entry, and bit 2 ends
     * the running level through state 9.
     */
    public static int cheatMask;
    /**
     * Rows are newest-first key masks (512 is '0', 32 is '6', 4 is '3', 1 is '1' and 64 is '7' in
     * keyToMask), so the first row matches when 0, 6, 0, 3, 1, 7 are pressed in that order. The
     * three rows differ only in the last key pressed.
     */
    public static final int[][] cheatCodes = {
        {
            64, 1, 4, 512, 32, 512
        }, {
            128, 1, 4, 512, 32, 512
        }, {
            256, 1, 4, 512, 32, 512
        }
    };
    /**
     * One line per cheat bit, drawn by drawCheatNames while that bit is set.
     */
    public static final String[] cheatTexts = {
        "", "kim is a legend", "level pass"
    };
    /**
     * The menu being shown. Code tests it by reference against the arrays above, so it must point
     * at one of them or be null.
     */
    public static int[] menu = menuMain;
    /**
     * Index into menu. After a mission or difficulty is chosen, screen 5 also reads it as the
     * level to load.
     */
    public static int menuCursor;
    /**
     * Id of the item that opened the current confirmation; screen 13 switches on it. It also
     * records whether the difficulty list was reached through new game (129) or continue.
     */
    public static int menuKind;
    /**
     * Where a sub-screen was opened from: 3 for the main menu, 16 for the pause menu, 151 for the
     * link pages and 4 for play.
     */
    public static int subState;
    public static Graphics gfx;
    public static int screen = 0;
    /**
     * When nonzero, handleMenuInput ignores cursor moves and selections.
     */
    public static int inputLock;
    public static int screenTicks;
    public static boolean skipSplash;
    /**
     * Link-page images from /IGP.bin sit in slots 0 to 4 and the badge image in slot 5;
     * unloadLevel and quitting from the link-page pause replace the array.
     */
    public static Image[] gameImages = new Image[6];
    public static Image splashImage;
    public static long timerStart;
    /**
     * Read from application properties when the class loads. A missing property gives null, which
     * the link code checks for.
     */
    public static final String[] urls = {
        GloftSCDA.instance.getAppProperty("URL-PPTT"), GloftSCDA.instance.getAppProperty("URL-ASP2"),
        GloftSCDA.instance.getAppProperty("URL-RF06"), GloftSCDA.instance.getAppProperty("URL-OPERATOR")
    };
    /**
     * A URL to open; the next paint shows screen 14, hands the URL to the platform and stops the
     * game loop.
     */
    public static String pendingUrl;
    public static int lineCount;
    public static Image scratchImage;
    /**
     * Per-frame overlay values, each slot with its own meaning: 1 letterbox height, 5 hint frames
     * left, 6 energy flash, 9 dialog kind, 12 and 13 message text ids, and 17 icon pop-up. Several
     * are cleared after one draw, so code must set them on every frame they should stay.
     */
    public static int[] timers = new int[24];
    public static int maxDraws = 20;
    /**
     * Each row holds kind, value and two coordinate pairs. Kind 1 plays a sprite animation at a
     * world position, and kind 2 draws a line for one frame.
     */
    public static int[][] drawQueue = new int[maxDraws][6];
    public static int drawCount;
    /**
     * Flash bar x and y, relative to the camera at the time of setFlash, then w, which
     * drawEnergyBar reads as a fill percentage.
     */
    public static int[] flashRect = new int[4];
    public static int lastEvent;
    /**
     * Cleared after each draw, so the name and energy bar show only on frames where it was set.
     */
    public static boolean showJamie = false;
    public static int energy = -1;
    public static Graphics scratchGfx;
    public static int blindPos;
    public static int scrollOffset;
    public static int[] menuPause = {
        17, 18, 3, 13, 19, 15
    };
    public static int hudLeft = -1;
    public static int hudRight = -1;
    public static int savedItem;
    public static int savedScroll;
    private static boolean sfxEnabled = true;
    private static Sound[] sounds;
    private static Sound currentSound;
    /**
     * Font holder: frames are the glyph sheets per palette, and glyphData has four bytes per glyph
     * (x, y, width and height in the sheet).
     */
    private static Actor fontData;
    public static String[] currentText;
    public static String[] altText;
    /**
     * All eight string tables from /fragment. currentText serves ids below 128, and the table in
     * altText serves ids from 128.
     */
    public static String[][] textTables = new String[8][];
    /**
     * Grows by two entries per line, so its 200 slots hold up to 99 lines.
     */
    public static int[] textLayout = new int[200];
    public static int lineTotal;
    /**
     * Line height per font, indexed by the font argument of drawWrappedText.
     */
    public static final int[] lineSpacing = {
        8, 20, 7
    };
    public static int restarts;
    /**
     * Two layers of mapW*mapH tile bytes in row order. Bit 7 flips the tile, and the low seven
     * bits index tileOffsets.
     */
    public static byte[][] mapLayers;
    /**
     * One byte per map tile. Bits 0x20 and 0x40 are flags that paintTiles preserves and tileByte
     * strips; the remaining bits are the tile value. The byte value 16 gets special handling in
     * paintTiles and undoTiles.
     */
    public static byte[] tileFlags;
    public static byte[] sheetColumns;
    public static Image[] tileImages;
    public static Actor[] spriteSheets;
    public static byte[] sheetFlags;
    /**
     * Per script, one entry per actor: element 0 is the actor index, 2 and 3 a position, and from
     * element 5 on come groups of four whose second and third elements are coordinates.
     */
    public static short[][][] actorScripts;
    public static byte[][] scriptBytes;
    public static int[][] tileIndexes;
    public static String[][] tileNames;
    public static short[][] tileOffsets;
    /**
     * Bit masks of which image and animation groups the level needs.
     */
    public static long imageMask;
    public static long animMask;
    /**
     * Level loading progress from 0 to 100, also drawn as the loading bar; while it is nonzero the
     * run loop skips its frame wait.
     */
    public static int loadStep;
    public static InputStream resourceStream;
    public static DataInputStream dataIn;
    public static int level;
    public static boolean inWorld;
    public static int textTableIndex;
    /**
     * Free memory after the last load step, and the total drop across steps; both are only
     * printed.
     */
    public static long memLast;
    public static long memCost;
    public static int activeScript;
    public static int scriptTicks;
    public static boolean scriptDone;
    public static boolean scriptRunning;
    public static boolean skipScript;
    public static boolean showingEnergy;
    public static int mapW;
    public static int mapH;
    /**
     * Old tile bytes and their indexes, saved by paintTiles and written back by undoTiles on
     * restart.
     */
    public static short[] undoPos;
    public static byte[] undoVal;
    public static int undoCount;
    /**
     * The tile buffer is one tile larger than the 128x112 view in each direction, so a view that
     * straddles tile edges still fits.
     */
    public static Image bufferImage;
    public static Graphics bufferGfx;
    public static int viewW;
    public static int viewH;
    public static Image hudImage;
    public static Graphics hudGfx;
    public static boolean viewDirty;
    /**
     * Inclusive tile rectangle the buffer currently holds; only strips outside it are redrawn when
     * the view scrolls.
     */
    private static int dirtyX0;
    private static int dirtyY0;
    private static int dirtyX1;
    private static int dirtyY1;
    private static int viewSrcX;
    private static int viewSrcY;
    private static int viewPortW;
    private static int viewPortH;
    /**
     * Top-left world pixel of the view.
     */
    public static int camX;
    public static int camY;
    public static int camBump;
    /**
     * Per-tick camera movement while easing toward targetX and targetY.
     */
    public static int camVelX;
    public static int camVelY;
    /**
     * Bounds for the camera's top-left corner, already reduced by the view size in
     * setCameraLimits.
     */
    public static int camLimitX0;
    public static int camLimitX1;
    public static int camLimitY0;
    public static int camLimitY1;
    /**
     * At 0, updateCamera moves the camera; any other value stops updateCamera from moving it.
     */
    public static int followMode;
    private static boolean snapCamera;
    public static Actor followActor;
    /**
     * Actor whose flag 0x20 locks the camera to screen-sized rooms and whose flag 4 adds its
     * vertical speed to the camera.
     */
    public static Actor hoverActor;
    public static int targetX;
    public static int targetY;
    private static Random rng;
    /**
     * sinTable holds 91 values for 0 to 90 degrees; atanTable holds 90 thresholds that angleOf
     * compares with a 16.16 fixed-point ratio.
     */
    public static int[] sinTable;
    public static int[] atanTable;
    public static int selectedSlot;
    /**
     * Points per unit of stats 0 to 4, multiplied again by the difficulty factor in addStat(6).
     */
    public static final int[] statMultipliers;
    /**
     * Counters for the running level. Index 3 counts alarms and 4 restarts; index 5 first holds
     * the start time in seconds and later the elapsed seconds.
     */
    public static int[] stats;
    public static int[] scores;
    /**
     * Copy of stats 0 to 2 taken by resetLevel and restored on restart.
     */
    public static int[] statsSaved;
    /**
     * When false, the next drawHudIcon call repaints the HUD background first.
     */
    public static boolean hudReady;
    public static int coinCount;
    public static boolean lockOn;
    public static int animTick;
    public static int lastActor;
    /**
     * Fields of the packed image header being decoded, and sizes derived from them. They are
     * shared by the image helpers, so only one image can be decoded at a time.
     */
    public static int imgWidth;
    public static int imgHeight;
    public static int imgBits;
    public static int imgPaletteLen;
    public static int imgFlag;
    public static int imgDataLen;
    public static int imgExtra;
    public static int imgBufSize;
    public static int imgHeaderLen;
    public static int outPos;
    /**
     * Built once, on first use.
     */
    public static int[] crcTable;
    /**
     * PNG bytes being assembled; outPos is the next write position.
     */
    public static byte[] outBuf;
    public static int imageWidth;
    public static int splashTicks;
    /**
     * The saved game as one 58-byte record; its layout is described where a level result is
     * stored.
     */
    public static byte[] saveData;

    /**
     * Settings for drawBlinds: blindPos moves 3 px per call and wraps from beyond 168 back to -40,
     * and the highlight fades from 208 by 4 per pixel until 64.
     */
    private static final int MENU_SLIDE_SPEED = 3;
    private static final int MENU_SLIDE_THRESHOLD = 168;
    private static final int MENU_SLIDE_RESET = -40;
    private static final int MENU_SLIDE_COLOR_BASE = 208;
    private static final int MENU_SLIDE_COLOR_STEP = 4;
    private static final int MENU_SLIDE_COLOR_LIMIT = 64;
    /**
     * Left margin of the soft key label that drawHud places at the left edge.
     */
    private static final int STR_MARGIN = 2;
    /**
     * Capacity of the tile undo buffer; edits beyond it are not recorded.
     */
    public static final int MAX_BACKUP_PHY_INFO = 128;

    static {
        // Two entries each, one per map layer; tileImages uses the even slots, one per layer.
        sheetColumns = new byte[2];
        tileImages = new Image[4];
        spriteSheets = new Actor[2];
        sheetFlags = new byte[2];
        tileIndexes = new int[2][];
        tileNames = new String[2][];
        tileOffsets = new short[2][];
        // -1 means no cutscene script is active.
        activeScript = -1;
        showingEnergy = false;
        undoPos = new short[MAX_BACKUP_PHY_INFO];
        undoVal = new byte[MAX_BACKUP_PHY_INFO];
        undoCount = 0;
        rng = new Random();
        // Points for stats 0 to 4; stats 3 and 4 are penalties.
        statMultipliers = new int[]{2, -1, 10, -2, -1};
        coinCount = 0;
        splashTicks = -1;
        // Record size used by loadRecordStore and saveRecordStore.
        saveData = new byte[58];
    }

    /**
     * Loads the save, then from /fragment the trig tables, all text tables, the title and menu art
     * and the menu sounds, then the /map.bin offset table and the font. A read failure is printed
     * and construction carries on with whatever was read. Text tables and images come sequentially
     * from one stream, so their order matters.
     */
    public GameScreen() {
        loadRecordStore();
        try {
            sinTable = new int[91];
            atanTable = new int[90];
            // /fragment starts with a two-byte count and that many int offsets; after this loop
            // the stream sits just past them.
            dataIn = new DataInputStream("".getClass().getResourceAsStream("/fragment"));
            int k = dataIn.readShort();
            fragmentDataStart = 2 + k * 4;
            fragmentTable = new int[k];
            for (int ii = 0; ii < k; ii++) {
                fragmentTable[ii] = dataIn.readInt();
            }
            // Skips entry 1's byte count to reach 91 sine values followed by 90 arctangent
            // thresholds.
            dataIn.skip(fragmentTable[1]);
            for (int ii = 0; ii < 91; ii++) {
                sinTable[ii] = dataIn.readInt();
            }
            for (int ii = 0; ii < 90; ii++) {
                atanTable[ii] = dataIn.readInt();
            }
            // loadTextTable scans forward for each id, so the tables must be read in ascending
            // order from one stream.
            for (int ii = 0; ii < 8; ii++) {
                loadTextTable(ii);
            }
            // Both images are read by fixed byte counts right after the text tables; mask 1
            // decodes frame 0 only.
            titleImage = readImages(dataIn, 558, 1)[0];
            menuImage = readImages(dataIn, 1343, 1)[0];
            // Mask 136 sets bits 3 and 7, so only sounds 3 and 7, which the menus play, are
            // loaded.
            loadSounds(136L);
            dataIn.close();
            DataInputStream stream;
            // Only the offset table of /map.bin is read here; the tile sheets are read per level
            // in loadStep.
            k = (stream = new DataInputStream("".getClass().getResourceAsStream("/map.bin"))).readShort();
            mapDataStart = 2 + k * 4;
            mapIndex = new int[k];
            for (int ii = 0; ii < k; ii++) {
                mapIndex[ii] = stream.readInt();
            }
            stream.close();
        } catch (Exception ex) {
            System.out.println("Load Tringle Error");
            ex.printStackTrace();
        }
        // Table 0 serves ids below 128; setTextTable(0) is the only other place that sets
        // currentText.
        currentText = textTables[0];

        // loadResources reopens /fragment and needs fragmentDataStart and fragmentTable from
        // above.
        loadResources();

        setTextTable(1);
        // Writes the application version into text 147 (table 1, entry 19) at its placeholder.
        // Characters 0, 2 and 4 of the version replace the placeholder's first, third and fifth
        // characters, so "2.1.5" fills it digit by digit and the dots stay. An exception is
        // printed, and the text stays as it was because the new string is stored only after the
        // loop.
        try {
            String version = GloftSCDA.instance.getAppProperty("MIDlet-Version");
            String text;
            char[] chars = (text = textTables[1][19]).toCharArray();
            int marker = text.indexOf("x.x.x");
            for (int ii = 0; ii < 5; ii += 2) {
                chars[marker + ii] = version.charAt(ii);
            }
            textTables[1][19] = new String(chars);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drives the game clock. Each pass repaints and then waits until 83 ms after the previous wait
     * ended, which gives about 12 frames a second when painting is fast.
     */
    public final void run() {
        final long TICK_MS = 83L;
        long nextFrame = System.currentTimeMillis() + TICK_MS;
        while (running) {
            if (paused) {
                Thread.yield();
                continue;
            }
            repaint();
            serviceRepaints();
            frameCount++;
            // The wait is skipped while loading, so load steps run back to back. It also ends if
            // the clock reads earlier than the end of the previous wait, so a clock set back does
            // not stall the loop.
            while (System.currentTimeMillis() < nextFrame && loadStep == 0) {
                if (System.currentTimeMillis() < nextFrame - TICK_MS) {
                    break;
                }
                Thread.yield();
            }
            nextFrame = System.currentTimeMillis() + TICK_MS;
        }
        // Reached after running is cleared, as the exit confirmation and the URL request do.
        GloftSCDA.instance.destroyApp(true);
        GloftSCDA.instance = null;
    }

    /**
     * Called once per paint. Only the newest queued event counts, so a press and a release within
     * one frame leave just the release. A press sets repeatTimer to 5; pressing the same key again
     * while it is still positive sets repeatKeys. Example: press '4' in frame 0, release it, press
     * it again by frame 4, and repeatKeys is 8 for that frame and cleared in the next.
     */
    private static void updateInput() {
        // Set by showNotify, so any input queued around a pause is dropped.
        if (clearRequested) {
            clearInput();
            queueSize = 0;
            clearRequested = false;
            return;
        }
        if (queueSize > 0) {
            if (keyQueue[--queueSize] != 0) {
                heldKeys = keyToMask(keyQueue[queueSize]);
                if (heldKeys == lastKeys && repeatTimer > 0) {
                    repeatKeys = heldKeys;
                    repeatTimer = 0;
                } else {
                    repeatTimer = 5;
                }
                lastKeys = heldKeys;
            } else {
                heldKeys = 0;
            }
        }
        queueSize = 0;
        // Masks in heldClear are dropped from heldKeys now, and the pending ones take their place
        // for the next frame.
        heldKeys &= ~heldClear;
        heldClear = pendingClear;
        pendingClear = 0;
        // Edge masks: a bit is just pressed when held now but not last frame, and just released
        // the other way round.
        justPressed = ~prevKeys & heldKeys;
        justReleased = prevKeys & ~heldKeys;
        prevKeys = heldKeys;
        // Once the timer runs below zero, lastKeys is forgotten, so a later press of the same key
        // starts a new window.
        if (repeatTimer >= 0) {
            repeatTimer--;
        } else {
            lastKeys = 0;
            repeatKeys = 0;
        }
    }

    /**
     * Called by the platform. Codes are only queued here; updateInput interprets them on the paint
     * thread.
     */
    public final void keyPressed(int keyCode) {
        if (queueSize < 40) {
            keyQueue[queueSize++] = keyCode;
        }
    }

    /**
     * A release is stored as 0 whatever the key, so updateInput clears every held bit on any
     * release.
     */
    public final void keyReleased(int keyCode) {
        if (queueSize < 40) {
            keyQueue[queueSize++] = 0;
        }
    }

    public static boolean isPressed(int mask) {
        if ((heldKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isJustPressed(int mask) {
        if ((justPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isPressedOrJust(int mask) {
        if (((heldKeys | justPressed) & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isReleased(int mask) {
        if ((justReleased & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True only in the frame in which a double press is detected.
     */
    public static boolean isCurrent(int mask) {
        if ((repeatKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean anyJustPressed() {
        if (justPressed != 0) {
            return true;
        }
        return false;
    }

    /**
     * Leaves repeatKeys and the repeat window untouched.
     */
    private static void clearInput() {
        heldKeys = 0;
        prevKeys = 0;
        justPressed = 0;
        justReleased = 0;
        heldClear = 0;
        pendingClear = 0;
    }

    /**
     * Removes the given bits from every mask. A key that is still held stays ignored until a new
     * key event arrives, because heldKeys only changes on events.
     */
    public static void consumeKeys(int mask) {
        int inverse = ~mask;
        heldKeys &= inverse;
        prevKeys &= inverse;
        justPressed &= inverse;
        justReleased &= inverse;
        heldClear &= inverse;
        pendingClear &= inverse;
    }

    /**
     * Gives each key one bit. Digits 1 to 9 take bits 0 to 8, '0' takes 512, '#' 1024 and '*'
     * 2048, and each pair of codes (a negative device code and a small positive code) shares one
     * of bits 12 to 18. Callers test sums of these: 20490, for example, is 16384 + 4096 + 8 + 2,
     * the keys for codes -1/1 and -3/2 plus digits 4 and 2.
     */
    private static int keyToMask(int key) {
        switch (key) {
            case -7:
            case 22:
                return 131072;
            case -6:
            case 21:
                return 262144;
            case -5:
            case 20:
                return 65536;
            case -4:
            case 5:
                return 8192;
            case -3:
            case 2:
                return 4096;
            case -2:
            case 6:
                return 32768;
            case -1:
            case 1:
                return 16384;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 512;
            case 49:
                return 1;
            case 50:
                return 2;
            case 51:
                return 4;
            case 52:
                return 8;
            case 53:
                return 16;
            case 54:
                return 32;
            case 55:
                return 64;
            case 56:
                return 128;
            case 57:
                return 256;
            default:
                return 0;
        }
    }

    /**
     * Starts play once loading is done. It records the player's start, picks the alarm rate for
     * the difficulty, plays the level sound 8+level that loadStep loaded, initialises every actor
     * and then snapshots them through resetLevel, so restarts return to this point. Two updateGame
     * calls let actors and the camera settle before the first frame is drawn.
     */
    private static void loadLevel() {
        Actor.player.startX = Actor.player.posX;
        Actor.player.startY = Actor.player.posY;
        showingEnergy = false;
        progressRate = progressRates[selectedSlot];
        playSound(8 + level);
        Actor.activeActors = new Vector<>(30);
        // Camera limits span the whole map in pixels, 8 per tile.
        setCameraLimits(0, 0, mapW << 3, mapH << 3);
        changeState((byte) 0, 0);
        for (int i = 0; i < Actor.actorCount; i++) {
            Actor.actors[i].init();
        }
        Scene.reset();
        resetLevel();
        Actor.refresh();
        updateGame();
        updateGame();
    }

    public static void advanceProgress() {
        // progress is capped at 100. Reaching it for the first time sets alarmOn, bumps stat 3
        // and plays sound 20, and this happens only once until alarmOn is cleared.
        if (progress < 100) {
            // For example, with rate 14 at 90, progress becomes 104 and is capped at 100.
            progress += progressRate;
            if (progress > 100) {
                progress = 100;
            }
        }
        if (!alarmOn && progress >= 100) {
            alarmOn = true;
            addStat(3);
            playSound(20);
        }
    }

    public static void completeLevel() {
        // Scene.marker's position becomes the checkpoint. progress is forced to 100 whether or not
        // the alarm was already up.
        Actor.checkpointX = Scene.marker.posX;
        Actor.checkpointY = Scene.marker.posY;
        if (!alarmOn) {
            alarmOn = true;
            addStat(3);
            playSound(20);
        }
        progress = 100;
    }

    public static void changeState(byte newState, int arg) {
        if (newState == 0) {
            timers[4] = 0;
            // Returning to normal play on level 5, while text 133 was the last one laid out,
            // switches to screen 6.
            if (textLayout[0] == 133 && level == 5) {
                setScreen(6);
            }
        }
        if (newState != 12 && newState != 10 && newState != 11 && newState != 14 && newState != 3) {
            if (newState == 9) {
                // State 9 finishes the level, so any running script is dropped first.
                activeScript = -1;
                playSound(5);
            }
        } else {
            layoutText(arg, 92, 0);
            scrollPos = 1;
            scrollStep = 2;
            if (newState != 3) {
                setTimer(9, newState);
            }
        }
        state = newState;
        stateArg = arg;
        stateFrames = 0;
    }

    /**
     * One game tick. The 786432 keys open the pause menu unless a script is running or being
     * skipped, or the state is 10 or 11. Text states only handle paging, and states 1, 4 and 5 do
     * nothing. Every other state runs the actors, the player, the script and the camera, then the
     * alarm meter.
     */
    private static void updateGame() {
        if (isJustPressed(786432) && !skipScript && !scriptRunning && state != 11 && state != 10) {
            subState = 4;
            menuCursor = 0;
            setScreen(7);
            return;
        }
        stateFrames++;
        switch (state) {
            case 1:
                return;
            case 3:
                // Keeps the letterbox bars up; drawOverlays clears timers[1] after each draw.
                setTimer(1, 30);
                // A paged message in timers[12]: 262144 closes it, and 131072 moves two lines on
                // and closes it after the last page. With 3 lines, lineTotal is 7 and the limit is
                // 3, so scrollPos goes 1, then 3, and the press that would make it 5 closes the
                // message.
                if (timers[12] > 0) {
                    if (isJustPressed(262144)) {
                        timers[12] = 0;
                        timers[16] = 0;
                        handleCancel();
                        return;
                    }
                    if (isJustPressed(131072)) {
                        scrollPos += 2;
                        if (scrollPos > lineTotal - 1 >> 1) {
                            timers[12] = 0;
                            timers[16] = 0;
                            handleCancel();
                            return;
                        }
                    }
                    break;
                }
                // A one-page message in timers[13] closes on any new key press.
                if (timers[13] > 0) {
                    if (anyJustPressed()) {
                        timers[13] = 0;
                        timers[1] = 0;
                        changeState((byte) 0, 0);
                        return;
                    }
                    break;
                }
                // With neither message up, state 3 ends at once.
                timers[1] = 0;
                changeState((byte) 0, 0);
                return;
            case 4:
                return;
            case 5:
                return;
            case 7:
                // Shown for at most 85 ticks, about 7 seconds, or until 65552 is pressed.
                if (!isJustPressed(65552) && stateFrames <= 85) {
                    break;
                }
                changeState((byte) 0, 0);
                return;
            case 9: {
                drawHud(26, 26);
                unloadLevel();
                addStat(6);
                setScreen(8);
                // Sums the six scores that addStat(6) just computed; the best total is stored per
                // slot and level, in hundreds of points.
                int total = 0;
                for (int ii = 0; ii < 6; ii++) {
                    total += scores[ii];
                }
                // Reloads the record, so the update starts from what is stored.
                loadRecordStore();
                int best = readScore(level);
                if (total > best) {
                    best = total;
                }
                // Save layout: byte 0 is a counter incremented on the game-info screen, bytes 1-4
                // hold the furthest mission unlocked per slot, and byte 57 holds the number of
                // slots unlocked. From byte 6, each slot has 12 bytes, two big-endian bytes per
                // level score. Level 2 of slot 1 uses bytes 22 and 23.
                saveData[level * 2 + 6 + selectedSlot * 12] = (byte) ((best & 0xff00) >> 8);
                saveData[level * 2 + 6 + selectedSlot * 12 + 1] = (byte) (best & 0xff);
                // Finishing level L makes L + 2 missions visible for the slot, capped at 7;
                // finishing mission 0 shows 2.
                if (level + 2 > saveData[1 + selectedSlot]) {
                    saveData[1 + selectedSlot] = (byte) (level + 2);
                }
                if (saveData[1 + selectedSlot] > 7) {
                    saveData[1 + selectedSlot] = 7;
                }
                // Finishing the last mission unlocks the next slot.
                if (level == menuMissions.length - 1 && selectedSlot + 2 > saveData[57]) {
                    saveData[57] = (byte) (selectedSlot + 2);
                    saveData[1 + selectedSlot + 1] = 0;
                }
                saveRecordStore();
                return;
            }
            // Text pages. Timer 9 is set again every tick because drawOverlays clears it after
            // drawing. A 131072 press, or a script being skipped, moves one page on, and the state
            // returns to 0 after the last page.
            case 10:
            case 11:
            case 12:
            case 14:
                setTimer(9, state);
                if (!skipScript && !isJustPressed(131072)) {
                    break;
                }
                if (scrollPos + scrollStep > lineTotal - 1 >> 1) {
                    changeState((byte) 0, 0);
                    return;
                }
                scrollPos += scrollStep;
                return;
            case 13:
                // Shows icon stateArg through timer 17 for up to 25 ticks or until any key is
                // pressed.
                animTick++;
                setTimer(17, stateArg);
                if (!anyJustPressed() && animTick < 25) {
                    break;
                }
                changeState((byte) 0, 0);
                setTimer(17, 0);
                animTick = 0;
                return;
            default: {
                // Every active actor gets preUpdate before any actor gets update.
                for (int ii = 0; ii < Actor.activeActors.size(); ii++) {
                    Actor.activeActors.elementAt(ii).preUpdate();
                }
                for (int ii = 0; ii < Actor.activeActors.size(); ii++) {
                    Actor actor;
                    // Type 38 actors are not updated here. When an update leaves the actor not
                    // alive, ii steps back, so that if the actor was taken out of the vector, the
                    // one moved into its slot is still visited.
                    if ((actor = Actor.activeActors.elementAt(ii)).type != 38) {
                        actor.update();
                        if (!actor.alive) {
                            ii--;
                        }
                    }
                }
                // The player is updated after every other active actor.
                Actor.player.update();
                pending = 0;
                if (activeScript >= 0) {
                    // State 17 holds the script until a key in the stateArg mask is pressed, then
                    // counts that press as one script tick.
                    if (state == 17) {
                        if (isJustPressed(stateArg)) {
                            changeState((byte) 0, 0);
                            scriptTicks++;
                        }
                    } else {
                        // When scriptDone is set, the script ends: its actors lose their script
                        // slot and the 0x40000000 flag set by enterScript and take action 33, the
                        // first actor resumes, and the camera goes back to the player.
                        hudDirty = true;
                        scriptTicks++;
                        if (scriptDone) {
                            scriptRunning = false;
                            viewDirty = true;

                            setFollow(Actor.player, 0, false);
                            short[][] script = actorScripts[activeScript];
                            activeScript = -1;
                            for (int ii = 0; ii < script.length; ii++) {
                                Actor actor;
                                (actor = Actor.actors[script[ii][0]]).scriptSlot = -1;
                                actor.flags &= 0xbfffffff;
                                actor.setAction(33, 0, 0);
                            }

                            // skipScript is saved and restored around resume, so the skipping loop
                            // in paint keeps its setting.
                            boolean savedSkip = skipScript;
                            Actor.actors[script[0][0]].resume(true);
                            skipScript = savedSkip;

                            Actor.refresh();
                            // Runs one ordinary tick at once, so the frame after a script is
                            // already normal play.
                            updateGame();
                        }
                    }

                    // During a script the camera is moved here only while it follows the player;
                    // otherwise it is not moved here.
                    if (followActor == Actor.player) {
                        updateCamera();
                    }
                } else {
                    lastEvent = 0;
                    updateCamera();
                }
                // A moved camera or a changed HUD triggers one Actor.refresh, and both flags are
                // cleared.
                if (mapDirty || hudDirty) {
                    mapDirty = false;
                    hudDirty = false;
                    Actor.refresh();
                }
                // While alarmOn is set, HUD icon 8 blinks by alternating its frame each tick.
                // Icon 7 is shown once progress drains to zero.
                if (alarmOn) {
                    drawHudIcon(8, (int) frameCount % 2);
                    if (progress <= 0) {
                        alarmOn = false;
                        drawHudIcon(7, 0);
                    }
                }
                // The meter drains by 2 each tick, so a full meter empties in 50 ticks, about 4
                // seconds. HUD icon 9 shows it as a bar progress*21/100 pixels wide.
                if (progress > 0) {
                    progress -= 2;
                    drawHudIcon(9, progress);
                }
                break;
            }
        }
    }

    /**
     * Compares only first.length elements, so second must be at least as long; both uses pass
     * six-element arrays.
     */
    private static boolean arraysEqual(int[] first, int[] second) {
        for (int ii = 0; ii < first.length; ii++) {
            if (first[ii] != second[ii]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lists the text of each set cheat bit, 8 px apart.
     */
    private static void drawCheatNames(int x, int y) {
        int lineY = y;
        for (int i = 0; i < 3; i++) {
            if ((cheatMask & 1 << i) != 0) {
                drawString(gfx, cheatTexts[i], x, lineY, 20, 0, 0);
                lineY += 8;
            }
        }
    }

    private static int menuLength() {
        int length = menu.length;
        if (menu == menuMissions) {
            // The mission list shows as many entries as are unlocked for the slot, the difficulty
            // list at least 2, and the unlock cheat (bit 0) shows everything. The result is always
            // capped at the menu length.
            length = saveData[1 + selectedSlot];
        } else if (menu == menuDifficulties && (length = saveData[57]) < 2) {
            length = 2;
        }
        if ((cheatMask & 1) != 0) {
            length = menu.length;
        }
        if (length > menu.length) {
            length = menu.length;
        }
        return length;
    }

    /**
     * Reads the menu keys once per frame. It records presses for the cheat codes, moves the cursor
     * back with 20490 and forward with 41120 (wrapping around), runs the selected item on 786432
     * and steps back a menu level on 131072. inputLock blocks moving and selecting.
     */
    private static void handleMenuInput() {
        if (anyJustPressed()) {
            for (int ii = inputHistory.length - 1; ii > 0; ii--) {
                inputHistory[ii] = inputHistory[ii - 1];
            }
            inputHistory[0] = justPressed;
            // Only the first matching code is toggled; entering the same code again toggles the
            // bit off.
            for (int ii = 0; ii < 3; ii++) {
                if (arraysEqual(inputHistory, cheatCodes[ii])) {
                    cheatMask ^= 1 << ii;
                    break;
                }
            }
        }
        if (isJustPressed(20490) && inputLock == 0) {
            int cursorMax = menuLength();
            // On slot 0, when save byte 2 is ahead of byte 1, the mission list length follows byte
            // 2, capped at 6, which matches what drawMenu shows.
            if (menu == menuMissions && selectedSlot == 0 && saveData[1] < saveData[2]) {
                cursorMax = saveData[2] > 6 ? 6 : saveData[2];
            }
            // With bytes 1, 2 and 57 all 0 and the cheat off, moving back from a sound item (13 or
            // 14) steps two places. On the main menu this skips the continue item, just as moving
            // forward from new game does.
            if (menu[menuCursor] != 13 && menu[menuCursor] != 14 || saveData[1] != 0 || saveData[2] != 0
                    || saveData[57] != 0 || (cheatMask & 1) != 0) {
                menuCursor--;
            } else {
                menuCursor -= 2;
            }
            if (menuCursor < 0) {
                // Wrapping back from the first entry lands on the last counted one, or on 0 when
                // none are counted.
                menuCursor = cursorMax == 0 ? 0 : cursorMax - 1;
                return;
            }
        } else {
            if (isJustPressed(41120) && inputLock == 0) {
                int cursorMax = menuLength();
                if (menu == menuMissions && selectedSlot == 0 && saveData[1] < saveData[2]) {
                    cursorMax = saveData[2] > 6 ? 6 : saveData[2];
                }
                if (menu[menuCursor] == 129 && saveData[1] == 0 && saveData[2] == 0 && saveData[57] == 0
                        && (cheatMask & 1) == 0) {
                    menuCursor += 2;
                } else {
                    menuCursor++;
                }
                if (cursorMax != 0) {
                    // cursorMax is 0 only for an empty count, where the modulo would fail, so the
                    // cursor resets to 0 instead.
                    menuCursor %= cursorMax;
                    return;
                }
                menuCursor = 0;
                return;
            }
            if (inputLock == 131 && screen == 7 && isJustPressed(786432)) {
                inputLock = 0;
                return;
            }
            if (inputLock == 0 && isJustPressed(786432)) {
                switch (menu[menuCursor]) {
                    case 3:
                        menuKind = 3;
                        setScreen(13);
                        break;
                    case 13: {
                        // Turns sound off. The item text flips to 14 in both the main and pause
                        // menus, so the next selection turns sound back on.
                        menuMain[2] = 14;
                        menuPause[3] = 14;
                        sfxEnabled = false;
                        stopSound();
                        break;
                    }
                    case 14: {
                        menuMain[2] = 13;
                        menuPause[3] = 13;
                        sfxEnabled = true;
                        break;
                    }
                    case 15:
                        // Exit confirmation; subState records whether Back returns to the pause
                        // menu (16) or to the main menu (3).
                        menuKind = 15;
                        if (screen == 7) {
                            subState = 16;
                        } else {
                            subState = 3;
                        }
                        setScreen(13);
                        break;
                    case 17:
                        // Resume. subState 151 means the pause came from the link pages, so those
                        // come back; otherwise play resumes on screen 4.
                        setScreen(subState != 151 ? 4 : 14);
                        // Restores the script text and scroll position that showNotify saved.
                        if (activeScript >= 0) {
                            textLayout[0] = savedItem;
                            scrollPos = savedScroll;
                            layoutText(savedItem, 92, 0);
                        }
                        // Input is cleared and one tick is run, so the resume key is not also seen
                        // by the game.
                        if (screen == 4) {
                            clearInput();
                            updateGame();
                        }
                        if ((cheatMask & 4) != 0) {
                            changeState((byte) 9, 0);
                            cheatMask &= ~4;
                        }
                        break;
                    case 18:
                        coinCount = 0;
                        menuKind = 18;
                        setScreen(13);
                        stopSound();
                        break;
                    case 19:
                        subState = 16;
                        screen = 12;
                        break;
                    case 129:
                        // New game goes straight to the difficulty list when this slot's mission
                        // count and the slot count are both 0; otherwise screen 13 first asks
                        // whether to overwrite.
                        if (saveData[1 + selectedSlot] == 0 && saveData[57] == 0) {
                            menu = menuDifficulties;
                        } else {
                            setScreen(13);
                        }
                        menuKind = 129;
                        menuCursor = 0;
                        break;
                    case 130:
                        menu = menuDifficulties;
                        menuCursor = 0;
                        menuKind = 130;
                        break;
                    case 131:
                        scrollOffset = 0;
                        subState = 3;
                        screen = 12;
                        break;
                    case 132:
                        scrollOffset = 0;
                        screen = 11;
                        break;
                    case 134:
                        setScreen(17);
                        loadRecordStore();
                        break;
                    case 137:
                    case 138:
                    case 139:
                    case 140:
                        // Menu items map to slots by cursor position, so menuDifficulties must stay
                        // in slot order.
                        selectedSlot = menuCursor;
                        menuCursor = 0;
                        // On new game, the slot count becomes the chosen slot + 1, the slot's
                        // mission count starts at 1, and loading starts with menuCursor 0, so
                        // mission 0 loads. On continue, the mission list is shown instead.
                        if (menuKind == 129) {
                            setScreen(5);
                            saveData[57] = (byte) (selectedSlot + 1);
                            saveData[1 + selectedSlot] = 1;
                            if (selectedSlot == 0) {
                                saveData[2] = 1;
                            }
                            saveRecordStore();
                        } else {
                            menu = menuMissions;
                        }
                        drawHud(26, 26);
                        break;
                    case 141:
                    case 142:
                    case 143:
                    case 144:
                    case 145:
                    case 146:
                        // menuCursor still holds the mission index, which screen 5 loads.
                        drawHud(26, 26);
                        setScreen(5);
                        break;
                    case 151:
                        setScreen(14);
                        break;
                    case 152:
                    case 153:
                    case 154:
                    case 155:
                        // Link items use the cursor position as the urls index; a missing or empty
                        // URL leaves nothing pending.
                        if (urls[menuCursor] != null && !urls[menuCursor].equals("")) {
                            pendingUrl = urls[menuCursor];
                        }
                        break;
                    default:
                        break;
                }
                // Sound 3 confirms any selection.
                playSound(3);
                return;
            }
            // Back moves from missions to difficulties, then from difficulties to the main menu.
            // The cursor returns to "new game" or "continue" depending on which led here.
            if (isJustPressed(131072) && (menu == menuMissions || menu == menuDifficulties) && menu != menuMain) {
                if (menu == menuMissions) {
                    menu = menuDifficulties;
                    menuCursor = 0;
                    return;
                }
                if (menu == menuDifficulties) {
                    menuCursor = menuKind == 129 ? 0 : 1;
                    menu = menuMain;
                    playSound(7);
                    return;
                }
                setScreen(3);
            }
        }
    }

    /**
     * Switches screens and runs the entry work for the new one; screenTicks restarts at 0. Only
     * screens 2 and 3 go on past the switch to load the splash art and play sound 7; every other
     * case, including default, returns.
     */
    public static void setScreen(int newScreen) {
        if (screen != newScreen && newScreen == 3) {
            // Entering the menu restores table 1 as altText, which unloadLevel clears.
            setTextTable(1);
        }
        // Coming back from pause, timerStart becomes the pause length and is added to stats[5],
        // which holds the level's start time in seconds. The elapsed time later computed in
        // addStat(6) therefore leaves the pause out; a 30-second pause moves the start 30 seconds
        // later.
        if (newScreen == 4 && screen == 7) {
            timerStart = System.currentTimeMillis() - timerStart;
            stats[5] += (int) (timerStart / 1000L);
        }
        screen = newScreen;
        screenTicks = 0;
        switch (screen) {
            case 2:
                break;
            case 3:
                // Arriving from another menu puts the cursor on new game (index 0) when save bytes
                // 2 and 57 are 0, and on continue (index 1) otherwise.
                if (menu != menuMain) {
                    if (saveData[2] == 0 && saveData[57] == 0) {
                        menuCursor = 0;
                    } else {
                        menuCursor = 1;
                    }
                }
                menu = menuMain;
                break;
            case 5:
                // Gives the level about to load a fresh alarm meter; this case then falls into
                // default and returns.
                progress = 0;
            default:
                return;
            case 6:
                // Plays sound 6 and stores the current time in timerStart.
                playSound(6);
                timerStart = System.currentTimeMillis();
                return;
            case 7:
                // The pause menu's sound item shows 13 or 14 to match the current setting, and a
                // pause from the link pages uses the short menu.
                stopSound();
                if (sfxEnabled) {
                    menuPause[3] = 13;
                } else {
                    menuPause[3] = 14;
                }
                menu = subState == 151 ? menuPauseAlt : menuPause;
                timerStart = System.currentTimeMillis();
                return;
            case 14: {
                // /IGP.bin holds a two-byte field, five int offsets and then the images; image i
                // spans offsets[i] to offsets[i+1], with offsets[0] taken as 0. Decoded images
                // stay cached until gameImages is replaced.
                dataIn = new DataInputStream("".getClass().getResourceAsStream("/IGP.bin"));
                try {
                    dataIn.skip(2L);
                    int[] offsets = new int[6];
                    for (int i = 1; i < 6; i++) {
                        offsets[i] = dataIn.readInt();
                    }
                    for (int i = 0; i < 5; i++) {
                        if (gameImages[i] == null) {
                            byte[] bytes = new byte[offsets[i + 1] - offsets[i]];
                            dataIn.readFully(bytes);
                            gameImages[i] = decodeImage(bytes, 0);
                        }
                    }
                    dataIn.close();
                } catch (Exception ex) {
                }
                saveData[0]++;
                saveRecordStore();
                return;
            }
        }
        if (splashImage == null) {
            resourceStream = "/splash".getClass().getResourceAsStream("/splash");
            dataIn = new DataInputStream(resourceStream);
            // The splash is read with one read call into a 20000-byte array.
            byte[] bytes = new byte[20000];
            try {
                dataIn.read(bytes);
                System.gc();
                splashImage = readImage(bytes, 0, 0);
                dataIn.close();
                System.gc();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // skipSplash is set when a key leaves the splash screen, and it suppresses sound 7 once.
        if (!skipSplash) {
            playSound(7);
        }
        skipSplash = false;
    }

    /**
     * Called for every repaint. A pending URL takes priority over drawing; otherwise input is
     * updated once and the current screen draws and reacts. Exceptions from a screen are printed,
     * and the frame still counts toward screenTicks.
     */
    public final void paint(Graphics graphics) {
        // Cheat bit 2 ends the running level at once and clears itself.
        if ((cheatMask & 4) != 0 && screen == 4) {
            changeState((byte) 9, 0);
            cheatMask &= ~4;
        }
        if (pendingUrl != null && pendingUrl.compareTo("") != 0) {
            try {
                // Screen 14 is set before the request. running is cleared so that, after the
                // platform takes the URL, the run loop ends and the app is destroyed.
                setScreen(14);
                GloftSCDA.instance.platformRequest(pendingUrl);
                running = false;
                pendingUrl = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            gfx = graphics;
            try {
                updateInput();
                switch (screen) {
                    case 0: {
                        drawHud(26, 26);
                        splashTicks++;
                        gfx.setClip(0, 0, 128, 128);
                        gfx.setColor(0);
                        gfx.fillRect(0, 0, 128, 128);
                        gfx.drawImage(titleImage, 64, 64, 3);
                        // About 3.3 seconds (40 frames) of title, then the intro text on screen
                        // 10.
                        if (screenTicks > 40) {
                            setScreen(10);
                        }
                        break;
                    }
                    case 1: {
                        clearScreen(-16777216, false);
                        drawWrappedText(gfx, 4, 64, 39, 127, 1, 1000, 1000, 0, 0, 17, 2);
                        drawHud(11, 10);
                        // The 786432 keys turn sound on and 131072 turns it off; the menu items
                        // are set to match.
                        if (isJustPressed(917504)) {
                            if (isJustPressed(786432)) {
                                sfxEnabled = true;
                                menuMain[2] = 13;
                                menuPause[3] = 13;
                            } else {
                                sfxEnabled = false;
                                menuMain[2] = 14;
                                menuPause[3] = 14;
                            }

                            setScreen(2);
                            drawHud(26, 26);
                            clearInput();
                        }
                        break;
                    }
                    case 2: {
                        clearScreen(-16777216, false);
                        Actor.setClip(gfx, 0, 0, 128, 128);
                        gfx.drawImage(splashImage, 64, 0, 17);
                        // The prompt blinks, shown on 5 frames out of 10.
                        if (frameCount % 10L < 5L) {
                            drawText(gfx, 0, 64, 108, 17, 0, 0);
                        }
                        if (heldKeys != 0) {
                            // Clearing menu makes setScreen(3) treat this as arriving from another
                            // menu and choose the starting cursor.
                            menu = null;
                            skipSplash = true;
                            setScreen(3);
                        }
                        drawText(gfx, 128, 64, 116, 17, 0, 0);
                        break;
                    }
                    case 3: {
                        drawMenu();
                        handleMenuInput();
                        break;
                    }
                    case 4: {
                        // The frame is drawn before the tick, so what is shown lags the state by
                        // one tick.
                        drawMap();
                        updateGame();
                        // Skipping a script runs ticks back to back until it ends or reaches a key
                        // wait (state 17), all within this frame.
                        if (activeScript >= 0 && (scriptRunning || level == 5) && isJustPressed(786432)) {
                            skipScript = true;
                            while (activeScript >= 0) {
                                updateGame();
                                if (state == 17) {
                                    break;
                                }
                            }
                            skipScript = false;
                            scriptRunning = false;
                            timers[9] = 0;
                        }
                        break;
                    }
                    case 5: {
                        // Drops the splash art to free memory before level data arrives.
                        resourceStream = null;
                        splashImage = null;
                        clearScreen(-16777216, false);
                        gfx.setColor(64, 64, 64);
                        gfx.drawLine(0, 5, 128, 5);
                        gfx.drawLine(0, 20, 128, 20);
                        gfx.drawRect(8, 115, 112, 6);
                        gfx.drawRoundRect(5, 25, 118, 85, 6, 6);
                        drawBlinds(7, 64, true, gfx);
                        drawBlinds(18, 64, true, gfx);
                        drawText(gfx, 41, 64, 10, 1, 0, 0);
                        Actor.setClip(gfx, 0, 0, 128, 128);
                        gfx.setClip(0, 0, 128, 128);
                        gfx.setColor(9013641);
                        // The bar is loadStep*112/100 pixels wide, e.g. 56 px at step 50, drawn as
                        // five lines in three shades.
                        gfx.drawLine(8, 116, loadStep * 112 / 100 + 8, 116);
                        gfx.drawLine(8, 120, loadStep * 112 / 100 + 8, 120);
                        gfx.setColor(10921381);
                        gfx.drawLine(8, 117, loadStep * 112 / 100 + 8, 117);
                        gfx.drawLine(8, 119, loadStep * 112 / 100 + 8, 119);
                        gfx.setColor(12698049);
                        gfx.drawLine(8, 118, loadStep * 112 / 100 + 8, 118);
                        // Mission descriptions start at text 53, indexed by the mission being
                        // loaded.
                        int textId = 53 + menuCursor;
                        drawWrappedText(gfx, textId, 64, 57, 118, 1, 1000, 32, 0, 0, 3, 2);

                        // One load step per frame, so the screen redraws between steps.
                        loadStep(menuCursor);

                        if (loadStep >= 100) {
                            loadStep = 0;
                            loadLevel();
                            setScreen(4);
                            clearScreen(-16777216, false);
                            // Starts the level timer in stats[5] only after loading, so load time
                            // is not counted.
                            addStat(5);
                        }
                        break;
                    }
                    case 6: {
                        Actor.setClip(gfx, 0, 0, 128, 128);
                        gfx.setColor(0);
                        gfx.fillRect(0, 0, 128, 128);
                        drawWrappedText(gfx, 42, 64, 40, 127, 1, 1000, 1000, 0, 1, 3, 2);
                        drawHud(11, 10);
                        // Retry returns to the resetLevel snapshot; Back unloads the level,
                        // reloads the menu sounds (mask 136) and goes to the menu.
                        if (isJustPressed(786432)) {
                            restartLevel();
                        }
                        if (isJustPressed(131072)) {
                            stopSound();
                            unloadLevel();
                            System.gc();
                            loadSounds(136L);
                            setScreen(3);
                        }
                        break;
                    }
                    case 7: {
                        drawMenu();
                        handleMenuInput();
                        drawHud(26, 74);
                        break;
                    }
                    case 8: {
                        drawStats(gfx);
                        if (anyJustPressed()) {
                            // Level 5 is the last: the credits follow, with sounds 3, 4 and 7
                            // loaded (mask 152). Otherwise the next mission loads through screen
                            // 5, with menuCursor set to it.
                            if (level == 5) {
                                unloadLevel();
                                System.gc();
                                loadSounds(152L);
                                playSound(4);
                                setTextTable(1);
                                scrollOffset = 0;
                                setScreen(11);
                            } else {
                                level++;
                                menuCursor = level;
                                setScreen(5);
                            }

                            // The counters are zeroed for the next level once the results screen
                            // is left.
                            for (int i = 0; i < stats.length; i++) {
                                stats[i] = 0;
                            }
                        }
                        break;
                    }
                    case 9:
                        restartLevel();
                        break;
                    case 10: {
                        clearScreen(-16777216, false);
                        // Intro text, rendered once into scratchImage. Text taller than 128 px
                        // shows its first half until tick 50 and the rest until tick 100, while
                        // shorter text is centred. From tick 100 a 128x128 page with texts 149 and
                        // 150 and the menu image replaces it, and after tick 110 screen 1 follows.
                        if (screenTicks < 100) {
                            if (scratchImage == null) {
                                int txt = 148;
                                layoutText(txt, 128, 0);
                                int half = lineTotal >> 1;
                                // Each line takes lineSpacing[0] + 2 = 10 px, and lineTotal >> 1
                                // is the line count.
                                scratchImage = Image.createImage(128, half * (lineSpacing[0] + 2));
                                scratchGfx = scratchImage.getGraphics();
                                scratchGfx.setClip(0, 0, 128, half * (lineSpacing[0] + 2));
                                scratchGfx.setColor(0);
                                scratchGfx.fillRect(0, 0, 128, half * (lineSpacing[0] + 2));
                                drawWrappedText(scratchGfx, txt, 64, 0, 127, 1, 1000, 1000, 0, 0, 17, 2);
                            }
                            int height;
                            if ((height = scratchImage.getHeight()) > 128) {
                                int step;
                                // i is the pixel height of the first half. For a 200 px image: 20
                                // lines, 10 in the first half, i = 100, and both halves are drawn
                                // from y 14.
                                int i = (step = height / (lineSpacing[0] + 2) >> 1) * (lineSpacing[0] + 2);
                                if (screenTicks < 50) {
                                    int top = 64 - (i >> 1);
                                    gfx.setClip(0, top, 128, i - 2);
                                    gfx.drawImage(scratchImage, 64, top, 17);
                                } else {
                                    int top = 64 - (height - i >> 1);
                                    gfx.setClip(0, top, 128, height - i);
                                    gfx.drawImage(scratchImage, 64, top - i, 17);
                                }
                            } else {
                                gfx.drawImage(scratchImage, 64, 64, 3);
                            }
                        } else if (scratchImage != null && scratchImage.getHeight() == 128) {
                            gfx.drawImage(scratchImage, 64, 64, 3);
                        } else {
                            scratchImage = null;
                            scratchImage = Image.createImage(128, 128);
                            scratchGfx = scratchImage.getGraphics();
                            scratchGfx.setClip(0, 0, 128, 128);
                            scratchGfx.setColor(0);
                            scratchGfx.fillRect(0, 0, 128, 128);
                            drawWrappedText(scratchGfx, 149, 64, 14, 127, 1, 1000, 1000, 0, 0, 17, 2);
                            scratchGfx.setClip(0, 0, 128, 128);
                            scratchGfx.drawImage(menuImage, 64, 98, 3);
                            scratchGfx.setClip(0, 0, 128, 128);
                            drawWrappedText(scratchGfx, 150, 64, 56, 127, 1, 1000, 1000, 0, 0, 17, 2);
                        }
                        if (screenTicks > 110) {
                            setScreen(1);
                            menuImage = null;
                            scratchImage = null;
                        }
                        break;
                    }
                    case 11: {
                        clearScreen(-16777216, false);
                        if (scratchImage == null) {
                            // Counts the lines of text 147, which is entry 19 of table 1, by its
                            // '|' separators.
                            int lines = 1;
                            int pos = 0;
                            while ((pos = textTables[1][19].indexOf('|', pos + 1)) != -1) {
                                lines++;
                            }
                            lineCount = lines;
                            // scratchImage is a 144-pixel ring of twelve 12-px rows.
                            scratchImage = Image.createImage(128, 12 * 12);
                            scratchGfx = scratchImage.getGraphics();
                            scratchGfx.setClip(0, 0, 128, 12 * 12);
                            scratchGfx.setColor(0);
                            scratchGfx.fillRect(0, 0, 128, 12 * 12);
                        }
                        // Every 12 px of scroll, the next credits line is drawn into ring row (132
                        // + scrollOffset) mod 144, which appears at screen y 132, just below the
                        // screen.
                        if (scrollOffset % 12 == 0) {
                            scratchGfx.setClip(0, 0, 128, 12 * 12);
                            scratchGfx.fillRect(0, (132 + scrollOffset) % (12 * 12), 128, 12);
                            drawWrappedText(scratchGfx, 147, 64, (132 + scrollOffset) % (12 * 12), 127, 1 + scrollOffset / 12, 1000, 1, 0, 0, 17, 2);
                        }
                        // The ring is drawn in two parts and scrolls up one pixel per frame. At
                        // scrollOffset 30, ring rows 30 to 143 go to y 0 and rows 0 to 29 to y
                        // 114.
                        Actor.drawRegion(gfx, scratchImage, 0, scrollOffset % (12 * 12), 128, 12 * 12 - scrollOffset % (12 * 12), 0, 0);
                        Actor.drawRegion(gfx, scratchImage, 0, 0, 128, scrollOffset % (12 * 12), 0, 12 * 12 - scrollOffset++ % (12 * 12));
                        gfx.setColor(0);
                        gfx.setClip(0, 0, 128, 128);
                        gfx.fillRect(0, 12 * 9 + 10, 128, 12 - 2);
                        drawHud(76, 26);
                        // Ends on 131072, or once every line plus one screen height has scrolled
                        // by.
                        if (isJustPressed(131072) || scrollOffset >= lineCount * 12 + 128) {
                            stopSound();
                            setScreen(3);
                            scratchImage = null;
                            scratchGfx = null;
                            System.gc();
                        }
                        break;
                    }
                    case 12: {
                        clearScreen(-16777216, false);
                        // The title is text 131 when opened from the main menu and 19 from the
                        // pause menu; Back returns the same way.
                        drawText(gfx, subState == 3 ? 131 : 19, 64, 10, 17, 2, 0);
                        drawWrappedText(gfx, 77, 64, 25, 127, 1, 1000, 1000, 0, 0, 17, 1);
                        drawHud(76, 26);
                        if (isJustPressed(131072)) {
                            if (subState == 3) {
                                setScreen(3);
                            } else {
                                setScreen(7);
                            }
                        }
                        break;
                    }
                    case 13: {
                        clearScreen(-16777216, false);
                        // Confirmation screens chosen by menuKind: 786432 confirms and 131072
                        // cancels.
                        switch (menuKind) {
                            case 3: {
                                drawWrappedText(gfx, 6, 64, 39, 127, 1, 1000, 1000, 0, 0, 17, 1);
                                if (isJustPressed(786432)) {
                                    // Quitting from the link-page pause only returns to the main
                                    // menu with the cursor on entry 3. Quitting from play also
                                    // reloads the menu sounds and unloads the level.
                                    if (subState == 151) {
                                        gameImages = new Image[6];
                                        pendingUrl = null;
                                        menuCursor = 3;
                                        menu = menuMain;
                                        screen = 3;
                                        playSound(7);
                                    } else {
                                        loadSounds(136L);
                                        unloadLevel();
                                        System.gc();
                                        setScreen(3);
                                    }
                                }
                                if (isJustPressed(131072)) {
                                    setScreen(7);
                                }
                                break;
                            }
                            case 15: {
                                drawWrappedText(gfx, 7, 64, 39, 127, 1, 1000, 1000, 0, 0, 17, 1);
                                if (isJustPressed(786432)) {
                                    running = false;
                                }
                                if (isJustPressed(131072)) {
                                    if (subState == 3) {
                                        setScreen(3);
                                    } else {
                                        setScreen(7);
                                    }
                                }
                                break;
                            }
                            case 18: {
                                drawWrappedText(gfx, 5, 64, 39, 127, 1, 1000, 1000, 0, 0, 17, 1);
                                if (isJustPressed(786432)) {
                                    restartLevel();
                                }
                                if (isJustPressed(131072)) {
                                    setScreen(7);
                                }
                                break;
                            }
                            case 129: {
                                int txt = 8;
                                drawWrappedText(gfx, txt, 64, 39, 127, 1, 1000, 1000, 0, 0, 17, 1);
                                if (isJustPressed(786432)) {
                                    // Confirming a new game clears the mission counts of slots 0
                                    // and 1 and the slot count; the stored scores stay.
                                    saveData[57] = 0;
                                    saveData[2] = 0;
                                    saveData[1] = 0;
                                    saveRecordStore();
                                    menu = menuDifficulties;
                                    screen = 3;
                                }
                                if (isJustPressed(131072)) {
                                    setScreen(3);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        drawHud(11, 10);
                        break;
                    }
                    case 14: {
                        clearScreen(-16777216, false);
                        // Link pages, with progress as the page number: pages 0 to 2 show an image
                        // and text, and page 3 shows the title. The 786432 keys leave through the
                        // short pause menu.
                        if (progress < 3) {
                            gfx.drawImage(gameImages[progress], 64, 2, 17);
                            drawWrappedText(gfx, 152 + progress, 64, 105, 127, 1, 1000, 1000, 0, 0, 17, 0);
                            // When the page has an http URL, a highlight box shows on frames 6 to
                            // 9 of every 10.
                            if (animTick % 10 > 5 && urls[progress] != null && urls[progress].indexOf("http") >= 0) {
                                gfx.setColor(-65536);
                                gfx.setClip(0, 0, 128, 128);
                                gfx.fillRect(24, 41, 78, 23);
                                drawWrappedText(gfx, 157, 64, 44, 80, 1, 1000, 1000, 0, 1, 17, 2);
                            }
                            animTick++;
                        } else {
                            drawWrappedText(gfx, 155, 64, 44, 127, 1, 1000, 1000, 0, 0, 17, 2);
                            gfx.setColor(-65536);
                            gfx.setClip(0, 0, 128, 128);
                            gfx.drawImage(titleImage, 64, 20, 3);
                            if (urls[progress] != null && urls[progress].indexOf("http") >= 0) {
                                gfx.fillRect(15, 93, 100, 10);
                                drawText(gfx, 156, 66, 94, 17, 0, 0);
                            }
                        }
                        gfx.setClip(0, 0, 128, 128);
                        // Arrow images 3 and 4 sit beside the current page image, or at the screen
                        // edges on page 3.
                        gfx.drawImage(gameImages[3], progress == 3 ? 0 : (128 - gameImages[progress].getWidth() >> 1) - 8, 53, 20);
                        gfx.drawImage(gameImages[4], progress == 3 ? 114 : (128 + gameImages[progress].getWidth() >> 1) - 3, 53, 20);
                        if (isJustPressed(4104)) {
                            animTick = 0;
                            progress--;
                        }
                        if (isJustPressed(8224)) {
                            animTick = 0;
                            progress++;
                        }
                        // Adding 4 before the modulo wraps -1 to 3 and 4 to 0.
                        progress = (progress + 4) % 4;
                        // Selecting moves on to the confirmation screen 18 only when the page has
                        // an http URL.
                        if ((isJustPressed(65552) || isJustPressed(131072)) && urls[progress] != null && urls[progress].indexOf("http") >= 0) {
                            setScreen(18);
                        }
                        if (isJustPressed(786432)) {
                            subState = 151;
                            menuCursor = 0;
                            setScreen(7);
                            pendingUrl = null;
                        }
                        if (urls[progress] != null && urls[progress].indexOf("http") >= 0) {
                            drawHud(74, 75);
                        } else {
                            drawHud(26, 75);
                        }
                        break;
                    }
                    case 17: {
                        clearScreen(-16777216, false);
                        drawText(gfx, 78, 64, 2, 17, 2, 0);
                        int y = 29;
                        int total = 0;
                        gfx.setColor(16777215);
                        gfx.setClip(0, 0, 128, 128);
                        gfx.drawRoundRect(9, 22, 110, 83, 6, 6);
                        for (int i = 0; i < 6; i++) {
                            drawString(gfx, getText(141 + i), 15, y, 20, 0, 0);
                            // Each score is an unsigned big-endian 16-bit value shown times 100:
                            // bytes 0x01 and 0x2C give 300, shown as 30000.
                            int score = ((saveData[i * 2 + 6 + selectedSlot * 12] << 8
                                    | saveData[i * 2 + 6 + 1 + selectedSlot * 12] & 0xff) & 0xffff) * 100;
                            drawString(gfx, "" + score, 113, y, 24, 0, 0);
                            total += score;
                            y += 12;
                        }
                        drawText(gfx, 137 + selectedSlot, 64, 12, 17, 0, selectedSlot);
                        y += 10;
                        drawText(gfx, 38, 15, y, 20, 0, 0);
                        drawString(gfx, "" + total, 113, y, 24, 0, 0);
                        gfx.setClip(0, 0, 128, 128);
                        gfx.setColor(16777215);
                        // The side arrows move 3 px inward on one frame in five.
                        int shift = animTick % 5 > 3 ? 3 : 0;
                        gfx.drawLine(0 + shift, 64, 0 + shift, 64);
                        gfx.drawLine(1 + shift, 63, 1 + shift, 65);
                        gfx.drawLine(2 + shift, 62, 2 + shift, 66);
                        gfx.drawLine(127 - shift, 64, 127 - shift, 64);
                        gfx.drawLine(126 - shift, 63, 126 - shift, 65);
                        gfx.drawLine(125 - shift, 62, 125 - shift, 66);
                        drawHud(76, 26);
                        if (isJustPressed(131072)) {
                            setScreen(3);
                        }
                        if (isJustPressed(4104)) {
                            selectedSlot--;
                        }
                        if (isJustPressed(8224)) {
                            selectedSlot++;
                        }
                        // Slots wrap from 0 to 3 and back.
                        selectedSlot = (selectedSlot + 4) % 4;
                        animTick++;
                        break;
                    }
                    case 18: {
                        clearScreen(-16777216, false);
                        drawWrappedText(gfx, 9, 64, 39, 127, 1, 1000, 1000, 0, 0, 17, 2);
                        drawHud(11, 10);
                        if (isJustPressed(786432)) {
                            // The URL is opened at the start of the next paint.
                            pendingUrl = urls[progress];
                        }
                        if (isJustPressed(131072)) {
                            setScreen(14);
                        }
                        break;
                    }
                    default:
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            screenTicks++;
        }
    }

    /**
     * Draws the tile view, then the actors, then the overlays, so overlays land on top; errors are
     * printed and the frame carries on.
     */
    private static void drawMap() {
        try {
            updateViewport(camX, camY);
            Actor.drawActors(gfx, camX, camY);
            drawOverlays();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void setTimer(int index, int value) {
        timers[index] = value;
    }

    /**
     * Adds a draw request; requests beyond maxDraws are dropped.
     */
    public static void queueDraw(int kind, int value, int x1, int y1, int x2, int y2) {
        if (drawCount < maxDraws) {
            drawQueue[drawCount][0] = kind;
            drawQueue[drawCount][1] = value;
            drawQueue[drawCount][2] = x1;
            drawQueue[drawCount][3] = y1;
            drawQueue[drawCount][4] = x2;
            drawQueue[drawCount][5] = y2;
            drawCount++;
        }
    }

    /**
     * Removes entry index by copying the last entry over it, so order is not kept. It returns
     * index - 1 so that the caller's i++ visits the moved entry: with three entries, removing 0
     * copies entry 2 to 0 and returns -1.
     */
    private static int removeDraw(int index) {
        drawCount--;
        if (index < drawCount) {
            System.arraycopy(drawQueue[drawCount], 0, drawQueue[index], 0, drawQueue[drawCount].length);
            index--;
        }
        return index;
    }

    /**
     * Shows an energy bar at the given world point on the next drawOverlays; w is read there as
     * the fill percentage.
     */
    public static void setFlash(int x, int y, int w, int h) {
        timers[6] = 1;
        flashRect[0] = x - camX;
        flashRect[1] = y - camY;
        flashRect[2] = w;
        flashRect[3] = h;
    }

    /**
     * Fills upward from the bottom and shifts colour from red to green as the fill grows: value 16
     * of 32 gives colour (128, 127, 0).
     */
    private static void drawEnergyBar(Graphics graphics, int x, int y, int h, int value) {
        Actor.setClip(graphics, 0, 0, 128, 128);
        int fill = 255 * value / h;
        graphics.setColor(255 - fill, fill, 0);
        graphics.fillRect(x, y + h - value, 5, value);
        graphics.setColor(-16777216);
        graphics.drawRect(x, y, 5, h);
    }

    /**
     * Draws everything over the map from per-frame state, in a fixed order: queued draws, name and
     * energy bar, flash bar, alarm border, message cancel or letterbox, dialog box, HUD strip,
     * messages, icon pop-up, hint box and script bar. Most timer-driven panels clear their timer
     * after drawing.
     */
    private static void drawOverlays() {
        boolean showBar = true;
        boolean showScriptBar = true;
        if (drawCount > 0) {
            for (int i = 0; i < drawCount; i++) {
                switch (drawQueue[i][0]) {
                    case 1: {
                        int spriteIndex = drawQueue[i][1];
                        Actor sprite = Actor.sprites[spriteIndex];
                        int flip = 0;
                        // In world levels, sprite 1 is drawn flipped.
                        if (inWorld && spriteIndex == 1) {
                            flip = 1;
                        }
                        sprite.drawFrame(gfx, drawQueue[i][4] - camX, drawQueue[i][5] - camY, false,
                                sprite.frameAt(drawQueue[i][2], drawQueue[i][3]), flip, true);
                        // Advances the animation one frame per tick and removes the entry after
                        // its last frame.
                        drawQueue[i][3]++;
                        if (drawQueue[i][3] >= sprite.frameCount(drawQueue[i][2])) {
                            drawQueue[i][3] = 0;
                            i = removeDraw(i);
                        }
                        break;
                    }
                    case 2:
                        gfx.setColor(drawQueue[i][1]);
                        // Line entries are clipped to the 128x112 play area and last one frame.
                        gfx.setClip(0, 0, 128, 112);
                        gfx.drawLine(drawQueue[i][2] - camX, drawQueue[i][3] - camY, drawQueue[i][4] - camX,
                                drawQueue[i][5] - camY);
                        i = removeDraw(i);
                        break;
                    default:
                        break;
                }
            }
        }
        // The energy bar is 80 px at full energy: energy * 80 / Actor.maxEnergy, so half energy
        // gives 40 px.
        if (showJamie && activeScript < 0 && energy > 0 && showingEnergy && state == 0) {
            drawString(gfx, "JAMIE", 22, 10, 20, 0, 1);
            gfx.setClip(0, 0, 128, 128);
            gfx.setColor(16711680);
            gfx.fillRect(21, 18, energy * 40 * 2 / Actor.maxEnergy, 6);
            gfx.setColor(-4210753);
            gfx.drawRect(6, 6, 14, 18);
            gfx.drawRect(20, 17, 81, 7);
            gfx.setColor(0);
            gfx.fillRect(7, 7, 13, 17);
            Actor.sprites[13].drawAnim(gfx, 8, 8, 18, 0, false);
            showJamie = false;
        }
        if (timers[6] > 0) {
            drawEnergyBar(gfx, flashRect[0], flashRect[1], 32, 32 * flashRect[2] / 100);
            // The flash bar stays while the pause menu is up and is cleared on the first frame of
            // any other screen.
            if (screen != 7) {
                timers[6] = 0;
            }
        }
        // While the alarm is up, the red border blinks on one frame in five, except during
        // scripts, letterboxing and pause.
        if (alarmOn && screen != 7 && activeScript < 0 && timers[1] <= 0 && frameCount % 5L == 0L) {
            gfx.setColor(16711680);
            gfx.setClip(0, 0, 128, 112);
            gfx.drawRect(0, 0, 127, 111);
            gfx.drawRect(1, 1, 125, 109);
        }
        // 786432 closes an open message and clears input, so the key does nothing else.
        if (isJustPressed(786432) && (timers[12] > 0 || timers[13] > 0)) {
            timers[12] = 0;
            timers[13] = 0;
            clearInput();
            handleCancel();
        } else if (timers[1] > 0) {
            // Bars of height timers[1] at the top and bottom: with 30, the top bar covers y 0 to
            // 29 and the bottom one starts at y 98.
            int barHeight = timers[1];
            Actor.setClip(gfx, 0, 0, 128, 128);
            gfx.setColor(-16777216);
            gfx.fillRect(0, 0, 128, barHeight);
            gfx.fillRect(0, 132 - barHeight - 8 + 4, 128, barHeight + 8);
            gfx.setColor(-9993830);
            gfx.drawLine(0, barHeight - 1, 128, barHeight - 1);
            int bottom = 132 - (barHeight - 3);
            gfx.drawLine(0, bottom - 8, 128, bottom - 8);
            timers[1] = 0;
            showBar = false;
            // Soft key labels are drawn only in normal play with no script.
            if (state == 0 && activeScript == -1) {
                drawHud(26, 75);
            }
        }
        if (timers[9] > 0) {
            Actor.setClip(gfx, 0, 0, 128, 128);
            Actor icon = Actor.sprites[13];
            gfx.setColor(0);
            int frameColor = -12566464;
            gfx.fillRect(0, 93, 128, 41);
            gfx.setColor(frameColor);
            drawBlinds(94, 64, true, gfx);
            drawBlinds(127, 64, true, gfx);
            gfx.setColor(frameColor);
            gfx.drawRect(5, 98, 18, 18);
            icon.drawAnim(gfx, 8, 100, timers[9] == 10 ? 16 : 17, 0, false);
            // timers[9] holds the text state: 10 places the text beside a portrait at the bottom,
            // and other states place it at the top. A right-side icon appears for kind 14 or 11 or
            // when lastEvent holds one of them, and kind 14 is stored in lastEvent once it is
            // seen.
            int boxKind = timers[9];
            gfx.setColor(0);
            gfx.fillRect(0, 0, 128, 29);
            drawBlinds(0, 64, true, gfx);
            drawBlinds(29, 64, true, gfx);
            gfx.setColor(frameColor);
            if (boxKind != 14 && lastEvent != 14) {
                if (timers[9] == 11 || lastEvent == 11) {
                    gfx.drawRect(106, 5, 18, 18);
                    icon.drawAnim(gfx, 110, 6, 18, 0, true);
                }
            } else {
                lastEvent = 14;
                gfx.drawRect(106, 5, 18, 18);
                icon.drawAnim(gfx, 108, 6, 20, 0, false);
            }
            int textX;
            int textY;
            if (timers[9] == 10) {
                textX = 28;
                textY = 99;
            } else {
                textX = 11;
                textY = 5;
            }
            drawWrappedText(gfx, textLayout[0], textX, textY, 92, scrollPos, 1000, scrollStep, 0, 0, 4, 2);
            timers[9] = 0;
            showBar = false;
            drawHud(22, 20);
            showScriptBar = false;
        }
        // The HUD strip is drawn unless the letterbox or the dialog box covers the bottom.
        if (showBar) {
            drawHudBar(gfx);
        }
        if (timers[12] > 0) {
            // When timers[16] is 0, the paged message also gets its title.
            if (timers[16] == 0) {
                drawText(gfx, 28, 64, 6, 3, 0, 0);
            }
            drawWrappedText(gfx, timers[12], 3, 101, 128, scrollPos, 1000, 2, 0, 0, 4, 2);
            drawHud(22, 20);
        } else if (timers[13] > 0) {
            drawText(gfx, 29, 64, 6, 3, 0, 0);
            drawWrappedText(gfx, timers[13], 3, 102, 128, 1, 1000, 2, 0, 0, 4, 3);
            drawHud(22, 20);
        }
        if (timers[17] > 0) {
            Actor icon = Actor.sprites[13];
            // The icon cycles frames 0 to 2 for 20 ticks, then holds frame 1; anim 15 gets text 73
            // and every other anim text 26.
            if (animTick < 20) {
                icon.drawAnim(gfx, 64, 56, stateArg, animTick % 3, true);
            } else {
                icon.drawAnim(gfx, 64, 56, stateArg, 1, true);
            }
            int textId = 26;
            if (stateArg == 15) {
                textId = 73;
            }
            gfx.setClip(0, 0, 128, 128);
            gfx.setColor(184, 236, 166);
            gfx.drawLine(18, 44, 109, 44);
            gfx.drawLine(18, 56, 109, 56);
            gfx.setColor(38, 67, 29);
            gfx.fillRect(18, 45, 92, 11);
            drawWrappedText(gfx, textId, 64, 48, 128, 1, 1000, 1000, 0, 0, 3, 2);
        }
        if (timers[5] > 0) {
            int top = 0;
            layoutText(59, 128, 0);
            // The hint box, 12 px per line, moves to the bottom when the player is within 30 px of
            // the view's top, or on level 5.
            if (Actor.player.posY < camY + 30 || level == 5) {
                top = 112 - 12 * (lineTotal >> 1);
            }
            gfx.setClip(0, 0, 128, 112);
            gfx.setColor(0);
            gfx.fillRect(0, top, 128, 12 * (lineTotal >> 1));
            drawWrappedText(gfx, 59, 64, top + 3, 128, 1, 1000, 1000, 0, 2, 1, 0);
            timers[5]--;
        }
        // The script bar covers the bottom only when no dialog box was drawn this frame.
        if (showScriptBar && scriptRunning) {
            gfx.setColor(-16777216);
            gfx.setClip(0, 0, 128, 128);
            gfx.fillRect(0, 98, 128, 30);
            gfx.setColor(-9993830);
            gfx.drawLine(0, 98, 128, 98);
            drawHud(26, 20);
        }
    }

    /**
     * The main menu shows only the current item under the splash image, framed by arrows; other
     * menus list their visible entries with a sliding highlight line.
     */
    private static void drawMenu() {
        Actor.setClip(gfx, 0, 0, 128, 128);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 128, 128);
        clearScreen(-16777216, false);
        if (menu == menuMain) {
            gfx.drawImage(splashImage, 64, 0, 17);
            int flags = 0;
            // Item 151 opens the link pages; until they have been visited once, a blinking badge
            // is shown beside it.
            if (menu[menuCursor] == 151) {
                flags = 3;
                if (saveData[0] == 0) {
                    try {
                        if (gameImages[5] == null) {
                            gameImages[5] = Image.createImage("/new.png");
                        }
                        if (frameCount % 8L < 4L) {
                            gfx.drawImage(gameImages[5], 108, 108, 20);
                        }
                    } catch (Exception ex) {
                    }
                }
            }
            drawText(gfx, menu[menuCursor], 64, 108, 17, 0, flags);
            drawText(gfx, 128, 64, 116, 17, 0, 0);
            drawHud(26, 74);
        } else {
            // ease the highlight bar toward the selected item
            int target;
            int distance;
            if ((distance = Math.abs((target = 39 + 10 * menuCursor + lineSpacing[0] + 3) - scrollOffset)) > 0) {
                // Moves half the distance each frame. A distance of 20 gives +10 when moving down;
                // when moving up the half is negated and one more is taken, giving -11.
                int step = distance >> 1;
                if (target < scrollOffset) {
                    if ((step = -step) == 0) {
                        step--;
                    }
                    step--;
                }
                scrollOffset += step;
            }
            drawBlinds(scrollOffset - 4, blindPos, true, gfx);
            drawBlinds(64, blindPos, false, gfx);
            drawText(gfx, menu == menuDifficulties ? 135 : menu == menuMissions ? 136 : 16, 64, 10, 1, 0, 0);
            int itemY = 39;
            // Entries beyond the unlocked count are hidden, but the first mission and the first
            // two difficulties always show unless the unlock cheat is off and the menu is empty.
            for (int i = 0; i < menu.length
                    && ((i < saveData[1 + (selectedSlot == 0 && saveData[1] < saveData[2] ? 1 : selectedSlot)]
                    || menu != menuMissions || i <= 0)
                    && (i < saveData[57] || i <= 1 || menu != menuDifficulties)
                    || (cheatMask & 1) != 0); i++) {
                int highlight = 0;
                if (i == menuCursor) {
                    highlight++;
                }
                drawText(gfx, menu[i], 64, itemY, 17, 0, highlight);
                itemY += 10;
            }
            // The pause menus get different soft key labels from the other lists.
            if (menu != menuPauseAlt && menu != menuPause) {
                drawHud(76, 74);
            } else {
                drawHud(26, 74);
            }
        }
        if (menu == menuMain) {
            int wobble = animTick % 3 == 0 ? -2 : 0;
            // Half the arrow gap is roughly 5 px per character plus 6, and every third frame it
            // grows by 2 so the arrows pulse. A 4-letter item gives 16, putting the arrows near x
            // 48 and x 77.
            int half = (getText(menu[menuCursor]).length() * 5 + 12) / 2 - wobble;
            gfx.setClip(0, 0, 128, 128);
            gfx.setColor(12566206);
            gfx.drawLine(64 - half, 109, 64 - half, 113);
            gfx.drawLine(64 - half - 1, 110, 64 - half - 1, 112);
            gfx.drawLine(64 - half - 2, 111, 64 - half - 2, 111);
            gfx.drawLine(61 + half, 109, 61 + half, 113);
            gfx.drawLine(62 + half, 110, 64 + half - 2, 112);
            gfx.drawLine(63 + half, 111, 64 + half - 1, 111);
            animTick++;
        }
        // Active cheat names are drawn on every menu.
        drawCheatNames(5, 5);
    }

    /**
     * Draws a grey line across or down the screen, with a highlight centred at step that fades
     * over 35 pixels to each side. Each call also advances the shared blindPos by 3, so how fast
     * the menu highlight slides depends on how many calls run per frame.
     */
    private static void drawBlinds(int pos, int step, boolean horizontal, Graphics graphics) {
        blindPos += MENU_SLIDE_SPEED;
        if (blindPos > MENU_SLIDE_THRESHOLD) {
            blindPos = MENU_SLIDE_RESET;
        }
        graphics.setColor(64, 64, 64);
        if (horizontal) {
            graphics.drawLine(0, pos, 128, pos);
            int spread = 0;
            int shade = MENU_SLIDE_COLOR_BASE;
            while (shade > MENU_SLIDE_COLOR_LIMIT) {
                graphics.setColor(shade, shade, shade);
                int left = step - spread;
                graphics.drawLine(left, pos, left, pos);
                int right = step + spread;
                graphics.drawLine(right, pos, right, pos);
                spread++;
                shade -= MENU_SLIDE_COLOR_STEP;
            }
        } else {
            graphics.drawLine(pos, 0, pos, 128);
            int spread = 0;
            int shade = MENU_SLIDE_COLOR_BASE;
            while (shade > MENU_SLIDE_COLOR_LIMIT) {
                graphics.setColor(shade, shade, shade);
                int top = step - spread;
                graphics.drawLine(pos, top, pos, top);
                int bottom = step + spread;
                graphics.drawLine(pos, bottom, pos, bottom);
                spread++;
                shade -= MENU_SLIDE_COLOR_STEP;
            }
        }
    }

    /**
     * With partial true only the 112 px play area is cleared; otherwise the whole screen plus 2
     * rows below it.
     */
    private static void clearScreen(int color, boolean partial) {
        gfx.setColor(color);
        if (partial) {
            Actor.setClip(gfx, 0, 0, 128, 112);
            gfx.fillRect(0, 0, 128, 112);
        } else {
            Actor.setClip(gfx, 0, 0, 128, 128);
            gfx.fillRect(0, 0, 128, 128 + 2);
        }
    }

    /**
     * Draws the soft key labels in the bottom row: text id right at the left edge and text id left
     * at the right edge. It redraws whenever the pair differs from hudLeft and hudRight.
     */
    private static void drawHud(int left, int right) {
        if (left != hudLeft || right != hudRight) {
            Actor.setClip(gfx, 0, 0, 128, 128);
            gfx.setColor(0);
            gfx.fillRect(0, 128, 128, 0);
            drawText(gfx, right, STR_MARGIN, 128 - 7, 20, 0, 0);
            drawText(gfx, left, 128, 128 - 7, 24, 0, 0);
        }
    }

    /**
     * When the canvas is hidden, the loop pauses, sound stops and held keys are dropped.
     */
    public final void hideNotify() {
        paused = true;
        stopSound();
        clearInput();
    }

    /**
     * On return, play and the link pages reopen in the pause menu. Any script text and scroll
     * position are saved so resuming restores them, and the next frame's queued input is
     * discarded.
     */
    public final void showNotify() {
        paused = false;
        clearInput();
        // Two rounds of garbage collection, each followed by ten yields.
        for (int ii = 0; ii < 2; ii++) {
            System.gc();
            for (int i = 0; i < 10; i++) {
                Thread.yield();
            }
        }
        clearRequested = true;
        if (screen == 7) {
            menuCursor = 0;
        }
        if (screen != 4 && screen != 14) {
            if (screen == 7) {
                menuCursor = 0;
            }
        } else {
            menuCursor = 0;
            if (activeScript >= 0) {
                savedItem = textLayout[0];
                savedScroll = scrollPos;
            }
            subState = screen == 14 ? 151 : 4;
            setScreen(7);
        }
        pendingUrl = null;
    }

    /**
     * /sound holds a count byte and then, per sound, a two-byte length and its bytes. Bit i of
     * mask loads sound i; the others are skipped and stay null. Each call replaces the whole
     * array, so sounds loaded under an earlier mask are dropped.
     */
    private static void loadSounds(long mask) {
        try {
            DataInputStream stream;
            int count;
            sounds = new Sound[count = (stream = new DataInputStream("/sound".getClass()
                    .getResourceAsStream("/sound"))).readUnsignedByte()];
            for (int ii = 0; ii < count; ii++) {
                int size;
                byte[] bytes = new byte[size = stream.readUnsignedShort()];
                if ((1L << ii & mask) != 0L) {
                    stream.read(bytes, 0, size);
                    sounds[ii] = new Sound(bytes, 1);
                } else {
                    stream.skip(size);
                }
            }
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drops every sound before level data loads; sounds stays null until loadSounds runs again.
     */
    private static void releaseSounds() {
        if (sounds != null) {
            for (int ii = sounds.length - 1; ii >= 0; ii--) {
                sounds[ii] = null;
            }
            sounds = null;
        }
        currentSound = null;
    }

    /**
     * Plays one sound at a time, stopping the current one first; nothing plays with sound off or
     * when that slot was not loaded.
     */
    public static void playSound(int index) {
        if (sfxEnabled && index >= 0 && sounds[index] != null) {
            if (index < 0) {
                return;
            }
            stopSound();
            currentSound = sounds[index];
            currentSound.play(1);
        }
    }

    private static void stopSound() {
        if (currentSound != null && currentSound.getState() == Sound.SOUND_PLAYING) {
            currentSound.stop();
        }
    }

    /**
     * Reads the font from /fragment past its header. Entry 0's bytes hold four palette frames
     * (mask 15, stored in even slots 0 to 6); after two skipped bytes come a glyph count and four
     * bytes per glyph.
     */
    private static void loadResources() {
        try {
            dataIn = new DataInputStream("".getClass().getResourceAsStream("/fragment"));
            fontData = new Actor();
            dataIn.skip(fragmentDataStart);
            fontData.frames = readImages(dataIn, fragmentTable[0], 15);
            dataIn.skipBytes(2);
            int count = dataIn.readUnsignedByte();
            fontData.glyphData = readBytes(dataIn, count * 4);
            System.gc();
            dataIn.close();
            dataIn = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The width is the glyph's stored width plus one pixel of spacing. Printable ASCII uses glyph
     * code - 33, and the n-th character of the extra-character string uses glyph 94 + n. Spaces
     * and unknown characters are 4 px.
     */
    private static int charWidth(int ch) {
        if (ch != 32) {
            if (ch >= 33 && ch < 127) {
                return (fontData.glyphData[(ch - 33 << 2) + 2] & 0xff) + 1;
            }
            int indexOf;
            if ((indexOf = "¡¿ÀÁÄÇÈÉÊÍÓÜßàáâäçèéêíñóôöùúûü\uffffÃãÔ".indexOf(ch)) >= 0) {
                return (fontData.glyphData[(indexOf + 126 - 33 + 1 << 2) + 2] & 0xff) + 1;
            }
        }
        return 4;
    }

    /**
     * Sums the widths from index from up to to, stopping at the end of the string.
     */
    private static int textWidth(String text, int from, int to, int font) {
        int width = 0;
        for (int i = from; i < to && i < text.length(); i++) {
            width += charWidth(text.charAt(i));
        }
        return width;
    }

    /**
     * Only table 0 can become currentText; any other index replaces altText, which serves ids from
     * 128.
     */
    private static void setTextTable(int index) {
        if (index == 0) {
            currentText = textTables[index];
            return;
        }
        altText = textTables[index];
    }

    /**
     * /fragment stores each table as an id byte and a UTF string; records that do not match are
     * skipped by their two-byte length. For the matching record, readUTF reads that same length,
     * so the record is consumed whole. Entries are separated by '~' (126).
     */
    private static void loadTextTable(int index) {
        try {
            while (dataIn.readUnsignedByte() != index) {
                dataIn.skip(dataIn.readUnsignedShort());
            }
            String raw = dataIn.readUTF();
            textTables[index] = splitString(raw, 126);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * First counts the pieces, then cuts them. Consecutive separators give empty pieces ("a~~b"
     * gives "a", "", "b"), a trailing separator adds none ("a~" gives just "a"), and an empty
     * string gives an empty array.
     */
    public static String[] splitString(String text, int separator) {
        int count = 0;
        int length = text.length();
        int indexOf;
        for (int i = 0; i < length; i = indexOf + 1) {
            indexOf = text.indexOf(separator, i);
            count++;
            if (indexOf == -1) {
                break;
            }
        }
        String[] parts = new String[count];
        int start = 0;
        int pos = 0;
        int part = 0;
        while (pos < length) {
            int end;
            // A missing separator returns -1, which is below start, and is taken as the end of the
            // string.
            if ((end = text.indexOf(separator, pos)) < start) {
                end = length;
            }
            parts[part] = text.substring(start, end);
            start = pos = end + 1;
            part++;
        }
        return parts;
    }

    // textLayout[0] holds the text id, then pairs of start/end character positions per line
    public static void layoutText(int textId, int maxWidth, int fontSet) {
        textLayout[0] = textId;
        String[] lines = splitString(getText(textId), 124);
        lineTotal = 1;
        int offset = 0;
        int textPtr = 1;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() == 0) {
                textLayout[textPtr] = -2;
                textLayout[textPtr + 1] = -2;
                textPtr += 2;
            } else {
                int lineStart = 0;
                String[] words = splitString(lines[i], 32);
                int currentWidth = 0;
                int chars = 0;
                for (int j = 0; j < words.length; j++) {
                    chars += words[j].length();
                    // Each word counts one space width in front of it.
                    currentWidth += charWidth(32) + textWidth(words[j], 0, words[j].length(), fontSet);
                    if (j <= words.length - 2) {
                        if (currentWidth + charWidth(32)
                                + textWidth(words[j + 1], 0, words[j + 1].length(), fontSet) > maxWidth) {
                            currentWidth = 0;
                            // Positions add offset (the length of earlier lines) and i (the '|'
                            // separators passed).
                            textLayout[textPtr] = offset + i + lineStart;
                            textLayout[textPtr + 1] = offset + i + chars + j;
                            lineStart = chars + j + 1;
                            textPtr += 2;
                        }
                    } else {
                        textLayout[textPtr] = offset + i + lineStart;
                        textLayout[textPtr + 1] = offset + i + chars + j;
                        textPtr += 2;
                    }
                }
                offset += lines[i].length();
            }
        }
        lineTotal = textPtr;
    }

    /**
     * Draws maxLines lines starting at line firstLine (counted from 1), with charLimit characters
     * in total for typing effects. Returns false when the limit cut a line short, and true when
     * everything asked for was drawn or textId is negative. Layout is cached by text id alone, so
     * a second call with the same id but another width reuses the earlier breaks.
     */
    public static boolean drawWrappedText(Graphics graphics, int textId, int x, int y, int maxWidth, int firstLine,
            int charLimit, int maxLines, int font, int palette, int anchor, int spacing) {
        if (textId < 0) {
            return true;
        }
        if (textId != textLayout[0]) {
            layoutText(textId, maxWidth, font);
        }
        if (firstLine > 1) {
            firstLine = (firstLine << 1) - 1;
        }
        int end = Math.min(firstLine - 1 + (maxLines << 1), lineTotal);
        for (int i = firstLine; i < end; i += 2) {
            if (textLayout[i + 1] - textLayout[i] + 1 >= charLimit) {
                drawTextLine(graphics, textId, textLayout[i], textLayout[i] + charLimit, x, y, anchor, font, palette);
                return false;
            }
            int drawn = drawTextLine(graphics, textId, textLayout[i], textLayout[i + 1], x, y, anchor, font, palette);
            charLimit -= textLayout[i + 1] - textLayout[i] + 1;
            if (drawn != -1) {
                y += lineSpacing[font] + spacing;
            }
        }
        return true;
    }

    private static int drawText(Graphics graphics, int textId, int x, int y, int anchor, int font, int palette) {
        return drawTextLine(graphics, textId, 0, 1000, x, y, anchor, font, palette);
    }

    /**
     * Puts the string into entry 27 of the current table and draws it as text 27, so every call
     * overwrites that entry.
     */
    private static int drawString(Graphics graphics, String text, int x, int y, int anchor, int font, int palette) {
        currentText[27] = text;
        return drawTextLine(graphics, 27, 0, 1000, x, y, anchor, font, palette);
    }

    /**
     * Draws characters from index from up to to along one row and returns the x after the last
     * one. Anchor bit 1 centres the text and bit 8 aligns its right edge at x. A '#' stops
     * drawing, extended characters are drawn 2 px higher, and palette selects the sheet
     * frames[palette * 2].
     */
    private static int drawTextLine(Graphics graphics, int textId, int from, int to, int x, int y, int anchor,
            int font, int palette) {
        String text;
        if ((text = getText(textId)) == null) {
            return x;
        }
        if ((anchor & 9) != 0) {
            int width = textWidth(text, from, to, font);
            if ((anchor & 1) != 0) {
                x -= width + 1 >> 1;
            } else {
                x -= width;
            }
        }
        for (int i = from; i < to && i < text.length(); i++) {
            char ch;
            if ((ch = text.charAt(i)) == '#') {
                return x;
            }
            if (ch != ' ') {
                if (ch >= '!' && ch < '\u007f') {
                    int glyph = ch - 33;
                    Actor.drawRegion(graphics, fontData.frames[palette << 1], fontData.glyphData[glyph << 2] & 0xff,
                            fontData.glyphData[(glyph << 2) + 1] & 0xff, fontData.glyphData[(glyph << 2) + 2] & 0xff,
                            fontData.glyphData[(glyph << 2) + 3] & 0xff, x, y);
                } else {
                    int indexOf;
                    if ((indexOf = "¡¿ÀÁÄÇÈÉÊÍÓÜßàáâäçèéêíñóôöùúûü\uffffÃãÔ".indexOf(ch)) >= 0) {
                        int glyph = indexOf + 126 - 33 + 1;
                        Actor.drawRegion(graphics, fontData.frames[palette << 1], fontData.glyphData[glyph << 2] & 0xff,
                                fontData.glyphData[(glyph << 2) + 1] & 0xff, fontData.glyphData[(glyph << 2) + 2] & 0xff,
                                fontData.glyphData[(glyph << 2) + 3] & 0xff, x, y - 2);
                    } else {
                        System.out.println("Counld not find the character: " + Integer.toHexString(ch));
                    }
                }
            }
            x += charWidth(ch);
        }
        return x;
    }

    /**
     * Ids from 128 up index altText after subtracting 128, so 147 reads altText[19]. -1 gives
     * null, which drawTextLine treats as nothing to draw.
     */
    public static String getText(int textId) {
        if (textId == -1) {
            return null;
        }
        String[] table;
        if (textId >= 128) {
            textId %= 128;
            table = altText;
        } else {
            table = currentText;
        }
        return table[textId];
    }

    /**
     * Takes the restart snapshot: each actor saves its state, stats 0 to 2 are copied, and the
     * tile undo list starts empty so later tile edits can be reverted.
     */
    public static void resetLevel() {
        Actor.sharedCounter = 0;
        for (int i = 0; i < Actor.actors.length; i++) {
            Actor.actors[i].saveState();
        }
        System.arraycopy(stats, 0, statsSaved, 0, 3);
        undoCount = 0;
    }

    /**
     * Returns the level to the resetLevel snapshot. The checkpoint is dropped, tile edits are
     * undone, actors are restored, stats 0 to 2 are restored while the alarm and restart counts
     * keep growing, and the alarm is cleared. Three ticks with a refresh settle actors and camera,
     * and overlay timers and queued draws are cleared so nothing from before is shown.
     */
    private static void restartLevel() {
        Actor.checkpointY = -1;
        Actor.checkpointX = -1;
        stopSound();
        restarts++;
        setCameraLimits(0, 0, mapW << 3, mapH << 3);
        clearInput();
        changeState((byte) 0, 0);
        activeScript = -1;
        scriptRunning = false;
        hudReady = false;
        Actor.activeActors.removeAllElements();
        Actor.sharedCounter = 0;
        addStat(4);
        undoTiles();

        System.arraycopy(statsSaved, 0, stats, 0, 3);

        if (alarmOn) {
            alarmOn = false;
        }
        progress = 0;
        for (int i = 0; i < Actor.actors.length; i++) {
            Actor.actors[i].restoreState();
        }
        // Sound 8 plays again only when the restored player stands in the same 8-px tile as the
        // level start.
        if (Actor.player.startX >> 3 == Actor.player.posX >> 3 && Actor.player.startY >> 3 == Actor.player.posY >> 3) {
            stopSound();
            playSound(8);
        }
        setScreen(4);
        Actor.attached = false;
        Actor.attachedActor = null;
        Scene.marker.visible = false;
        hoverActor = null;
        updateGame();
        Actor.refresh();
        updateGame();
        updateGame();
        viewDirty = true;
        timers[12] = 0;
        setTimer(5, 0);
        setTimer(17, 0);
        setTimer(23, 0);
        drawCount = 0;
    }

    /**
     * Drops every level reference so memory can be reclaimed: tiles, images, actors, sprites,
     * scripts and altText, plus timers and camera follow state. The selected slot, the level
     * number and saveData stay. Setting textLayout[0] to -1 makes the next text draw lay out
     * again.
     */
    private static void unloadLevel() {
        Actor.unloading = true;
        gameImages = new Image[6];
        progress = 0;
        inWorld = false;
        followMode = 0;
        for (int i = 0; i < 24; i++) {
            timers[i] = 0;
        }
        followActor = null;
        hoverActor = null;
        mapLayers = null;
        frameCount = 0L;
        tileFlags = null;
        for (int i = 1; i >= 0; i--) {
            tileIndexes[i] = null;
            tileNames[i] = null;
            tileOffsets[i] = null;
            spriteSheets[i] = null;
            tileImages[i] = null;
            sheetFlags[i] = 0;
        }
        bufferGfx = null;
        bufferImage = null;
        hudReady = false;
        hudImage = null;
        hudGfx = null;
        lockOn = false;
        animTick = 0;
        textLayout[0] = -1;
        lineTotal = 1;
        for (int i = 0; i < 8; i++) {
            Actor.bgObjects[i] = null;
        }
        alarmOn = false;
        restarts = 0;
        followActor = null;
        Actor.player = null;
        Actor.activeActors = null;
        Actor.spawnData = null;
        Actor.triggerData = null;
        Actor.pathData = null;
        Actor.eventData = null;
        Actor.attached = false;
        Actor.attachedActor = null;
        if (Actor.actors != null) {
            for (int i = 0; i < Actor.actors.length; i++) {
                if (Actor.actors[i] != null) {
                    Actor.actors[i] = null;
                }
            }
            Actor.actors = null;
        }
        if (Actor.sprites != null) {
            for (int i = 0; i < Actor.sprites.length; i++) {
                if (Actor.sprites[i] != null) {
                    Image[] frames;
                    if ((frames = Actor.sprites[i].frames) != null) {
                        for (int j = 0; j < frames.length; j++) {
                            frames[j] = null;
                        }
                    }
                    Actor.sprites[i].frames = null;
                    Actor.sprites[i] = null;
                }
            }
            Actor.sprites = null;
        }
        for (int i = 11; i >= 0; i--) {
            Actor.spriteCache[i] = null;
        }
        for (int i = 3; i >= 0; i--) {
            Actor.fxSlots[i] = null;
        }

        scriptBytes = null;
        actorScripts = null;
        altText = null;
        Actor.actorState = null;
        Actor.sharedCounter = 0;
        activeScript = -1;
        scriptRunning = false;
    }

    // loads the level in small steps so the loading screen keeps redrawing
    private static void loadStep(int target) {
        Actor.imageHeaderRead = false;
        try {
            System.gc();
            coinCount = 0;
            // Steps 0 to 3 only count up. At step 4 the old level is unloaded, the target becomes
            // the level, and the step jumps to 7.
            if (loadStep == 4) {
                releaseSounds();
                stats = null;
                statsSaved = null;
                unloadLevel();
                level = target;
                if (level == 2 || level == 5) {
                    inWorld = true;
                }
                loadStep = 7;
            } else if (loadStep < 8) {
                loadStep++;
            } else if (loadStep < 10) {
                // Scans /maps records (an id byte and a two-byte size) for the target and leaves
                // the stream just past the matching header. The following steps keep reading it in
                // order across frames, so nothing else may use dataIn until it is closed.
                resourceStream = "/maps".getClass().getResourceAsStream("/maps");
                dataIn = new DataInputStream(resourceStream);
                while (true) {
                    int id = dataIn.readUnsignedByte();
                    int size = dataIn.readUnsignedShort();
                    if (id == target) {
                        loadStep = 10;
                        break;
                    }
                    dataIn.skip(size);
                }
            } else if (loadStep < 14) {
                // Both masks start from a fixed set of bits. imageMask is then replaced by
                // animMask.
                imageMask = 8454L;
                imageMask |= dataIn.readLong();
                animMask = 8454L;
                animMask |= dataIn.readLong();
                imageMask = animMask;
                mapW = dataIn.readUnsignedShort();
                mapH = dataIn.readUnsignedShort();
                dataIn.skip(4L);
                mapLayers = new byte[2][];
                // Each layer and the flag array are mapW*mapH bytes, layer 1 first.
                int tiles = mapW * mapH;
                mapLayers[1] = readBytes(dataIn, tiles);
                mapLayers[0] = readBytes(dataIn, tiles);
                tileFlags = readBytes(dataIn, tiles);
                loadStep = 14;
            } else if (loadStep < 15) {
                // Layer 1's tile list is read before layer 0's; each name becomes the resource
                // path "/name.bin".
                for (int i = tileIndexes.length - 1; i >= 0; i--) {
                    int count = dataIn.readUnsignedByte();
                    tileIndexes[i] = new int[count];
                    tileNames[i] = new String[count];
                    for (int j = 0; j < count; j++) {
                        tileIndexes[i][j] = dataIn.readUnsignedByte();
                        tileNames[i][j] = "/" + dataIn.readUTF() + ".bin";
                    }
                    // The count is stored in bytes, so it is halved to give the number of shorts.
                    int n = dataIn.readUnsignedShort() >> 1;
                    tileOffsets[i] = new short[n];
                    for (int j = 0; j < n; j++) {
                        tileOffsets[i][j] = dataIn.readShort();
                    }
                }
                loadStep = 15;
            } else if (loadStep < 16) {
                dataIn.close();
                dataIn = null;
                resourceStream = null;
                loadStep = 16;
            } else if (loadStep < 17) {
                loadStep = 17;
            } else if (loadStep < 25) {
                for (int i = 0; i < tileNames.length; i++) {
                    // One tile-sheet pair per level: levels 0 and 1 use entries 0 and 1, levels 2
                    // and 5 use entries 2 and 3, and the rest use 4 and 5. For level 3, layer 1
                    // reads entry 5.
                    int index = level < 2 ? i : ((level == 2 ? 1 : 0) | (level == 5 ? 1 : 0)) != 0 ? i + 2 : i + 4;
                    dataIn = new DataInputStream("".getClass().getResourceAsStream("/map.bin"));
                    dataIn.skip(mapDataStart + (index > 0 ? mapIndex[index - 1] : 0));
                    // An entry's size is the difference of neighbouring offsets; each reopened
                    // stream skips the header and all earlier entries.
                    Image[] images = readImages(dataIn, index > 0 ? mapIndex[index] - mapIndex[index - 1] : mapIndex[index], 1);
                    tileImages[i * 2] = images[0];
                    tileImages[i * 2 + 1] = images[1];
                    dataIn.close();
                    dataIn = null;
                    resourceStream = null;
                    System.gc();
                }
                // sheetColumns is the tile-sheet width in 8-pixel tiles, used to turn a tile number
                // into a row and column.
                sheetColumns[0] = (byte) (tileImages[0].getWidth() / 8);
                sheetColumns[1] = (byte) (tileImages[2].getWidth() / 8);
                loadStep = 30;
            } else if (loadStep < 30) {
                loadStep = 30;
            } else if (loadStep < 31) {
                loadStep = 31;
            } else if (loadStep < 32) {
                loadStep = 32;
            } else if (loadStep < 33) {
                resourceStream = "/image".getClass().getResourceAsStream("/image");
                dataIn = new DataInputStream(resourceStream);
                loadStep = 33;
            } else if (loadStep < 34) {
                int count = dataIn.readUnsignedShort();
                Actor.sprites = new Actor[count];
                for (int i = 0; i < count; i++) {
                    Actor.sprites[i] = new Actor();
                }
                loadStep = 34;
            } else if (loadStep < 78) {
                // One image group per frame until loadImages reports no more, then step 78; after
                // 44 groups it moves on regardless.
                loadStep++;
                if (!Actor.loadImages(dataIn, imageMask)) {
                    loadStep = 78;
                }
            } else if (loadStep < 79) {
                dataIn.close();
                dataIn = null;
                resourceStream = null;
                loadStep = 79;
            } else if (loadStep < 80) {
                resourceStream = "/anim".getClass().getResourceAsStream("/anim");
                dataIn = new DataInputStream(resourceStream);
                loadStep = 80;
            } else if (loadStep < 88) {
                Actor.loadAnimations(dataIn, animMask);
                loadStep = 88;
            } else if (loadStep < 89) {
                dataIn.close();
                dataIn = null;
                resourceStream = null;
                loadStep = 89;
            } else if (loadStep < 90) {
                resourceStream = "/actors".getClass().getResourceAsStream("/actors");
                dataIn = new DataInputStream(resourceStream);
                loadStep = 90;
            } else if (loadStep < 91) {
                while (true) {
                    int id = dataIn.readUnsignedByte();
                    int size = dataIn.readUnsignedShort();
                    if (id == target) {
                        Actor.loadActors(dataIn);
                        // 15 ints of saved state per actor.
                        Actor.actorState = new int[Actor.actors.length * 15];
                        loadStep = 91;
                        break;
                    }
                    dataIn.skip(size);
                }
            } else if (loadStep < 92) {
                int count = dataIn.readUnsignedShort();
                scriptBytes = new byte[count][];
                for (int i = 0; i < count; i++) {
                    scriptBytes[i] = readBytes(dataIn, dataIn.readUnsignedShort());
                }
                loadStep = 92;
            } else if (loadStep < 93) {
                int count = dataIn.readUnsignedByte();
                actorScripts = new short[count][][];
                for (int i = 0; i < count; i++) {
                    int subCount = dataIn.readUnsignedByte();
                    actorScripts[i] = new short[subCount][];
                    for (int j = 0; j < subCount; j++) {
                        int n = dataIn.readUnsignedShort() >> 1;
                        actorScripts[i][j] = new short[n];
                        for (int k = 0; k < n; k++) {
                            actorScripts[i][j][k] = dataIn.readShort();
                        }
                    }
                }
                // Which text table this level uses as altText.
                textTableIndex = dataIn.readUnsignedByte();
                loadStep = 93;
            } else if (loadStep < 94) {
                dataIn.close();
                dataIn = null;
                resourceStream = null;
                loadStep = 94;
            } else if (loadStep < 95) {
                setTextTable(textTableIndex);
                loadStep = 95;
            } else if (loadStep < 96) {
                // stats are allocated only now, after step 4 set them to null.
                createBuffers();
                stats = new int[6];
                statsSaved = new int[6];
                loadStep = 96;
            } else if (loadStep < 97) {
                loadStep = 97;
            } else if (loadStep < 98) {
                if (inWorld) {
                    // Bit 8 + level adds the level's own sound, which loadLevel plays; for level 1
                    // that is bit 9.
                    loadSounds(0x10c06cL | 1L << 8 + level);
                } else {
                    loadSounds(0x1bc06aL | 1L << 8 + level);
                }
                loadStep = 98;
            } else if (loadStep < 99) {
                loadStep = 99;
            } else {
                // Steps from 99 only count up to 100, at which point screen 5 calls loadLevel.
                loadStep++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Free memory after each step is printed, along with the change since the previous step.
        System.gc();
        long freeMemory = Runtime.getRuntime().freeMemory();
        System.out.println("\t-> : Progress " + loadStep + " : " + freeMemory + ", cost : " + (memLast - freeMemory));
        memCost += memLast - freeMemory;
        memLast = freeMemory;
    }

    /**
     * Starts cutscene script index. Each listed actor gets its slot and the 0x40000000 flag, and
     * all but the first are halted. With the player involved, the camera follows the first actor
     * in mode 1, which stops updateCamera from moving it. With keepPos false, the first actor is
     * placed at its scripted position.
     */
    public static void enterScript(int index, boolean keepPos, boolean moveActors) {
        activeScript = index;
        // Net effect on level 5: showingEnergy turns on for script 1 and off for scripts above 1,
        // and script 0 leaves it unchanged.
        if (activeScript > 0 && level == 5) {
            showingEnergy = true;
        }
        if (activeScript > 1 && level == 5) {
            showingEnergy = false;
        }
        scriptTicks = -1;
        scriptDone = false;
        scriptRunning = true;
        skipScript = false;
        short[][] script = actorScripts[index];
        int leadIndex = 0;
        int dx = 0;
        int dy = 0;
        for (int i = 0; i < script.length; i++) {
            short[] entry = script[i];
            Actor actor;
            (actor = Actor.actors[entry[0]]).scriptSlot = i;
            actor.flags |= 0x40000000;
            if (i != 0) {
                actor.halt();
            }
            if (actor == Actor.player) {
                leadIndex = 1;
                scriptRunning = true;
            } else if (actor.type == 20) {
                if (actor.params[0] == 5) {
                    lastEvent = 14;
                } else if (actor.params[0] == 4) {
                    lastEvent = 11;
                }
            }
            if (i == 1 && moveActors) {
                dx = actor.posX - entry[2];
                dy = actor.posY - entry[3];
            }
            if (!keepPos && i == 0) {
                actor.posX = entry[2];
                actor.posY = entry[3];
            } else if (inWorld && (actor.type == 5 || actor.type == 38)) {
                entry[2] = (short) actor.posX;
                entry[3] = (short) actor.posY;
            }
        }
        if (leadIndex != 0) {
            setFollow(Actor.actors[script[0][0]], 1, false);
        }
        // Shifts waypoints by how far actor 1 stands from its scripted spot; the coordinates sit
        // at entry[6] and [7], [10] and [11], and so on. The script arrays are changed in place,
        // so each such call adds its offset again.
        if (moveActors) {
            for (int i = 0; i < script.length; i++) {
                short[] entry = script[i];
                for (int j = 5; j < entry.length; j += 4) {
                    entry[j + 1] += dx;
                    entry[j + 2] += dy;
                }
            }
        }
    }

    /**
     * Returns 0x20 when the tile has 0x20 set and 0x40 clear, and 0 otherwise, including outside
     * the map. x and y are pixels; the x >= 0 check is needed because -3 / 8 is 0.
     */
    public static int tileFlag(int x, int y) {
        int tx = x / 8;
        int ty = y / 8;
        if (tx < mapW && x >= 0) {
            if (ty < mapH && y >= 0) {
                int flags;
                if ((flags = tileFlags[ty * mapW + tx] & 0x60) != 0 && (flags & 0x40) == 0) {
                    return flags;
                }
                return 0;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Works over whole 8-px tiles. blocked true clears 0x40, so 0x20 counts again in tileFlag and
     * layer 0 is drawn; false sets it. Sizes round down, so w 20 covers 2 columns, and the
     * rectangle must lie inside the map.
     */
    public static void setTileBlocked(int x, int y, int w, int h, boolean blocked) {
        int tx = x / 8;
        int rowStart = y / 8 * mapW + tx;
        int rows = h / 8;
        int cols = w / 8;
        for (int r = 0; r < rows; r++) {
            for (int col = 0; col < cols; col++) {
                if (blocked) {
                    tileFlags[rowStart + col] &= ~0x40;
                } else {
                    tileFlags[rowStart + col] |= 0x40;
                }
            }
            rowStart += mapW;
        }
    }

    /**
     * The tile byte without the 0x20 and 0x40 flags; outside the map it gives -1, which isSolid
     * treats as solid.
     */
    public static byte tileByte(int x, int y) {
        int tx = x / 8;
        int ty = y / 8;
        if (tx < mapW && x >= 0) {
            if (ty < mapH && y >= 0) {
                return (byte) (tileFlags[ty * mapW + tx] & ~0x60);
            }
            return -1;
        }
        return -1;
    }

    /**
     * Writes value into a rows-by-cols block, keeping each tile's 0x20 and 0x40 flags, and records
     * the old bytes for undoTiles. Writes to or from 16 are not recorded, since undoTiles resets
     * every byte equal to 16 to 0; after 128 records, further changes are not recorded.
     */
    public static void paintTiles(int x, int y, int rows, int cols, byte value) {
        int tx = x / 8;
        int pos = y / 8 * mapW + tx;
        for (int i = 0; i < rows; i++) {
            int pos2 = pos;
            for (int j = 0; j < cols; j++) {
                byte old = tileFlags[pos2];
                if (value != 16 && old != 16) {
                    if (undoCount >= MAX_BACKUP_PHY_INFO) {
                        System.out.println("Please enlarge the MAX_BACKUP_PHY_INFO!!!");
                    } else {
                        undoPos[undoCount] = (short) pos2;
                        undoVal[undoCount] = old;
                        undoCount++;
                    }
                }
                tileFlags[pos2] = (byte) (value | tileFlags[pos2] & 0x60);
                pos2++;
            }
            pos += mapW;
        }
    }

    /**
     * Replays edits in reverse order, so a tile changed twice gets back its earliest value.
     */
    private static void undoTiles() {
        while (undoCount-- > 0) {
            try {
                tileFlags[undoPos[undoCount]] = undoVal[undoCount];
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        undoCount = 0;
        for (int i = tileFlags.length - 1; i >= 0; i--) {
            if (tileFlags[i] == 16) {
                tileFlags[i] = 0;
            }
        }
    }

    /**
     * Allocates the wrapping tile buffer and the 128x16 HUD image; viewDirty makes the next
     * updateViewport draw the whole view.
     */
    private static void createBuffers() {
        viewW = 136;
        viewH = 120;
        viewSrcX = 0;
        viewSrcY = 0;
        viewPortW = 128;
        viewPortH = 112;
        bufferImage = Image.createImage(viewW, viewH);
        bufferGfx = bufferImage.getGraphics();
        hudImage = Image.createImage(128, 16);
        hudGfx = hudImage.getGraphics();
        hudGfx.setColor(0);
        hudGfx.fillRect(0, 0, 128, 16);
        viewDirty = true;
    }

    // the tile buffer wraps around, so it is copied to the screen in up to four pieces
    private static void updateViewport(int x, int y) {
        // The view spans tiles tx0 to tx1 inclusive: at x = 3 that is tiles 0 to 16, 17 columns,
        // which is why the buffer is 136 px wide.
        int tx0 = x >> 3;
        int ty0 = y >> 3;
        int tx1 = x + viewPortW >> 3;
        int ty1 = y + viewPortH >> 3;
        if (viewDirty) {
            viewDirty = false;
            redrawTiles(tx0, ty0, tx1, ty1);
            dirtyX0 = tx0;
            dirtyY0 = ty0;
            dirtyX1 = tx1;
            dirtyY1 = ty1;
        } else {
            // Only the strip that scrolled into view is drawn: moving left redraws from tx0 up to
            // the old first column, and moving right from after the old last column up to tx1.
            if (dirtyX0 != tx0 || dirtyX1 != tx1) {
                int from;
                int to;
                if (dirtyX0 >= tx0 && dirtyX1 >= tx1) {
                    from = tx0;
                    to = dirtyX0 - 1;
                } else {
                    from = dirtyX1 + 1;
                    to = tx1;
                }
                redrawTiles(from, ty0, to, ty1);
                dirtyX0 = tx0;
                dirtyX1 = tx1;
            }
            if (dirtyY0 != ty0 || dirtyY1 != ty1) {
                int from;
                int to;
                if (dirtyY0 >= ty0 && dirtyY1 >= ty1) {
                    from = ty0;
                    to = dirtyY0 - 1;
                } else {
                    from = dirtyY1 + 1;
                    to = ty1;
                }
                redrawTiles(tx0, from, tx1, to);
                dirtyY0 = ty0;
                dirtyY1 = ty1;
            }
        }
        // Buffer positions are world positions modulo the buffer size. At x = 10 the view's left
        // edge is at buffer x 10 and its right end wraps to 2, so 126 px come from x 10 on and 2
        // px from x 0.
        int srcX0 = (x + viewW) % viewW;
        int srcY0 = (y + viewH) % viewH;
        int srcX1 = (x + viewPortW) % viewW;
        int srcY1 = (y + viewPortH) % viewH;
        if (srcX1 > srcX0) {
            if (srcY1 > srcY0) {
                Actor.drawRegion(gfx, bufferImage, srcX0, srcY0, viewPortW, viewPortH, viewSrcX, viewSrcY);
                return;
            }
            Actor.drawRegion(gfx, bufferImage, srcX0, srcY0, viewPortW, viewPortH - srcY1, viewSrcX, viewSrcY);
            Actor.drawRegion(gfx, bufferImage, srcX0, 0, viewPortW, srcY1, viewSrcX, viewSrcY + viewPortH - srcY1);
            return;
        }
        if (srcY1 > srcY0) {
            Actor.drawRegion(gfx, bufferImage, srcX0, srcY0, viewPortW - srcX1, viewPortH, viewSrcX, viewSrcY);
            Actor.drawRegion(gfx, bufferImage, 0, srcY0, srcX1, viewPortH, viewSrcX + viewPortW - srcX1, viewSrcY);
            return;
        }
        Actor.drawRegion(gfx, bufferImage, srcX0, srcY0, viewPortW - srcX1, viewPortH - srcY1, viewSrcX, viewSrcY);
        Actor.drawRegion(gfx, bufferImage, srcX0, 0, viewPortW - srcX1, srcY1, viewSrcX, viewSrcY + viewPortH - srcY1);
        Actor.drawRegion(gfx, bufferImage, 0, srcY0, srcX1, viewPortH - srcY1, viewSrcX + viewPortW - srcX1, viewSrcY);
        Actor.drawRegion(gfx, bufferImage, 0, 0, srcX1, srcY1, viewSrcX + viewPortW - srcX1, viewSrcY + viewPortH - srcY1);
    }

    /**
     * Draws map tiles tx0..tx1 by ty0..ty1 into the wrapping buffer at their world position modulo
     * its size. Layer 1 is drawn first and layer 0 over it, and layer 0 is left out where 0x40 is
     * set. Tiles outside the map, and layer 1 tiles past its table, become black.
     */
    public static void redrawTiles(int tx0, int ty0, int tx1, int ty1) {
        int index = 0;
        int startX = (tx0 * 8 + viewW) % viewW;
        int startY = (ty0 * 8 + viewH) % viewH;
        int tilesW = mapW;
        int tilesH = mapH;
        for (int ty = ty0; ty <= ty1; ty++) {
            int px = startX;
            for (int tx = tx0; tx <= tx1; tx++) {
                if (tx >= 0 && tx < tilesW && ty >= 0 && ty < tilesH) {
                    index = ty * tilesW + tx;
                } else {
                    index = -1;
                }
                Actor.setClip(bufferGfx, px, startY, 8, 8);
                if (index >= 0) {
                    int flags = tileFlags[index] & 0x60;
                    for (int layer = 1; layer >= 0; layer--) {
                        int raw;
                        int flip = ((raw = mapLayers[layer][index] & 0xff) & 0x80) != 0 ? 1 : 0;
                        int tile;
                        if ((tile = raw & 0x7f) < tileOffsets[layer].length) {
                            int mode = 0;
                            // Bit 7 of the tile byte passes mode 2 to the transformed draw.
                            if (flip != 0) {
                                mode = 2;
                            }
                            // The low byte of tileOffsets gives the tile's place in the sheet: 37
                            // with 16 columns is row 2, column 5, so the source is x 40, y 16.
                            int value = tileOffsets[layer][tile] & 0xff;
                            byte size = sheetColumns[layer];
                            int row = value / size * 8;
                            int col = value % size * 8;
                            if (layer != 0 || (flags & 0x40) == 0) {
                                Actor.drawRegionTransformed(bufferGfx, tileImages[layer * 2], col, row, 8, 8, mode, px, startY);
                            }
                        } else if (layer > 0) {
                            bufferGfx.setColor(0);
                            bufferGfx.fillRect(px, startY, 8, 8);
                        }
                    }
                } else {
                    bufferGfx.setColor(0);
                    bufferGfx.fillRect(px, startY, 8, 8);
                }
                px += 8;
                if (px >= viewW) {
                    px -= viewW;
                }
            }
            startY += 8;
            if (startY >= viewH) {
                startY -= viewH;
            }
        }
    }

    /**
     * snap true makes the next updateCamera jump straight to the target.
     */
    public static void setFollow(Actor actor, int mode, boolean snap) {
        followMode = mode;
        followActor = actor;
        snapCamera = snap;
    }

    /**
     * Centres the view on the point; 64 and 56 are half of 128x112. A negative coordinate leaves
     * that axis unchanged.
     */
    public static void setCamera(int x, int y) {
        if (x >= 0) {
            camX = x - 64;
            camX = clamp(camX, camLimitX0, camLimitX1);
        }
        if (y >= 0) {
            camY = y - 56;
            camY = clamp(camY, camLimitY0, camLimitY1);
        }
    }

    /**
     * Tile bytes -127, -1, -125, -124 and 2 count as solid; -1 is also what tileByte returns
     * outside the map.
     */
    static boolean isSolid(int flags) {
        if (flags != -127 && flags != -1 && flags != -125 && flags != -124 && flags != 2) {
            return false;
        }
        return true;
    }

    /**
     * Sets targetX and targetY from the actor's anim, position and facing, then clamps them to the
     * limits. World levels keep the actor 56 px below the top and look ahead by facing. Some anims
     * look ahead 102 or 25 px with the actor 89 px below the top, and anims 16, -29 and 15 keep
     * the previous target.
     */
    private static void computeCamera(Actor actor) {
        int kind = actor.anim;
        if (inWorld) {
            targetY = actor.posY - 56;
            if (Actor.player.onVehicle) {
                if (activeScript < 0) {
                    targetX = actor.posX - 16;
                } else {
                    targetX = camX;
                }
            } else if (actor.flipped) {
                targetX = actor.posX - 96;
            } else {
                targetX = actor.posX - 32;
            }
        } else if (kind == 17 || kind == 19 || kind == -8 || kind == 49 || kind == 54 || kind == 55 || kind == 52
                || kind == 53 || kind == -20) {
            targetY = actor.posY - 89;
            if (actor.flipped) {
                targetX = actor.posX - 102;
            } else {
                targetX = actor.posX - 25;
            }
        } else if (kind == 48 || kind == 49 || kind == 55) {
            targetY = actor.posY - 89;
            if (actor.flipped) {
                targetX = actor.posX - 64;
            } else {
                targetX = actor.posX - 64;
            }
        } else if (kind == 16 || kind == -29 || kind == 15) {
        } else {
            // Finds the first solid tile below the actor and puts it 96 px below the view top.
            // Tiles outside the map count as solid, so the search stops at the map bottom at the
            // latest. An actor at y 50 with a solid tile at 80 gets target -16, which is then
            // clamped.
            targetY = (actor.posY / 8 + 1) * 8;
            targetX = actor.posX;
            while (!isSolid(tileByte(targetX, targetY))) {
                targetY += 8;
            }
            targetY -= 96;
            if (actor.flipped) {
                targetX = actor.posX - 102;
            } else {
                targetX = actor.posX - 25;
            }
        }
        targetX = clamp(targetX, camLimitX0, camLimitX1);
        targetY = clamp(targetY, camLimitY0, camLimitY1);
    }

    /**
     * With followMode 0, eases the camera toward computeCamera's target within the limits, after
     * updating any room lock.
     */
    private static void updateCamera() {
        if (followMode == 0) {
            if (hoverActor != null) {
                Actor lead = Actor.player;
                // A room actor with flag 0x20 locks the camera to the 128x112 screen cell holding
                // the player's centre point. x 300, for example, gives the cell 256 to 384, so
                // camLimitX0 and camLimitX1 both become 256.
                if ((hoverActor.flags & 0x20) != 0 && lead.isActive()) {
                    int screenX;
                    int x2;
                    if ((screenX = lead.posX % 128) > 4 && screenX < 124 || lead.posX == 0) {
                        x2 = lead.posX + lead.facingOffset((lead.bounds[0] + lead.bounds[2]) / 2);
                    } else {
                        x2 = lead.posX + lead.facingOffset(1);
                    }
                    int left = x2 - x2 % 128;
                    int centerY;
                    int top = (centerY = lead.posY + (lead.bounds[1] + lead.bounds[3]) / 2) - centerY % 112;
                    int right = left + 128;
                    int bottom = top + 112;
                    // right - 128 and bottom - 112 are compared with the limits as stored, so the
                    // limits are set again only when the cell changes.
                    if (right - 128 != camLimitX1 || bottom - 112 != camLimitY1) {
                        setCameraLimits(left, top, right, bottom);
                    }
                }
            }
            // When neither axis has room to move, no target is computed and the camera is only
            // clamped.
            if (camLimitY1 - camLimitY0 > 0 || camLimitX1 - camLimitX0 > 0) {
                computeCamera(followActor);
                if (snapCamera) {
                    snapCamera = false;
                    camX = targetX;
                    camY = targetY;
                    viewDirty = true;
                } else {
                    int dx;
                    // Far from the target (over 16 px), the velocity ramps by 4 per tick up to 16
                    // in that direction; closer in, the camera covers half the gap. From 40 px
                    // away it moves 4, 8, 12, 16; from 10 px away it moves 5.
                    if (Math.abs(dx = targetX - camX) > 16) {
                        int step = 16 * dx / Math.abs(dx);
                        if (Math.abs(camVelX) < Math.abs(step)) {
                            camVelX += 4 * step / Math.abs(step);
                        } else {
                            camVelX = step;
                        }
                    } else {
                        camVelX = dx / 2;
                    }
                    int dy;
                    if (Math.abs(dy = targetY - camY) > 16) {
                        int step = 16 * dy / Math.abs(dy);
                        if (Math.abs(camVelY) < Math.abs(step)) {
                            camVelY += 4 * step / Math.abs(step);
                        } else {
                            camVelY = step;
                        }
                    } else {
                        camVelY = dy / 2;
                    }
                    camX += camVelX;
                    camY += camVelY;
                }
                mapDirty = true;
                hudDirty = true;
            }
            camX = clamp(camX, camLimitX0, camLimitX1);
            camY = clamp(camY, camLimitY0, camLimitY1);
            // camBump shifts the view for one tick only.
            camY += camBump;
            camBump = 0;
            // With flag 4 on the room actor, the camera moves with its vertical speed but does not
            // go above y 0.
            if (hoverActor != null && (hoverActor.flags & 4) != 0) {
                camY += hoverActor.speedY;
                if (camY < 0) {
                    camY = 0;
                    return;
                }
            }
        } else {
            // In other follow modes the camera stays where it is, but the map and HUD still
            // refresh.
            mapDirty = true;
            hudDirty = true;
        }
    }

    /**
     * Takes the pixel rectangle the view may cover and stores the bounds for the camera's corner:
     * a map 40 tiles (320 px) wide gives camLimitX1 192. Any change snaps the camera, clears the
     * checkpoint and, if an actor is being followed, moves the camera at once.
     */
    public static void setCameraLimits(int x0, int y0, int x1, int y1) {
        x1 -= 128;
        y1 -= 112;
        if (camLimitX0 != x0 || camLimitX1 != x1 || camLimitY0 != y0 || camLimitY1 != y1) {
            camLimitX0 = x0;
            camLimitX1 = x1;
            camLimitY0 = y0;
            camLimitY1 = y1;
            snapCamera = true;
            Actor.checkpointY = -1;
            Actor.checkpointX = -1;
            Actor.cameraShift = 0;
            if (followActor != null) {
                updateCamera();
            }
            mapDirty = true;
            hudDirty = true;
        }
    }

    /**
     * Reads up to count bytes with one read call into a new array of that size.
     */
    public static byte[] readBytes(DataInputStream stream, int count) throws Exception {
        byte[] bytes = new byte[count];
        stream.read(bytes);
        return bytes;
    }

    /**
     * If min exceeds max, the result is max.
     */
    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Returns a value in the inclusive range, with swapped bounds put in order: randomRange(5, 3)
     * returns 3, 4 or 5, from rand % 3 + 3.
     */
    public static int randomRange(int low, int high) {
        if (high == low) {
            return low;
        }
        if (high < low) {
            int tmp = low;
            low = high;
            high = tmp;
        }
        int rand;
        if ((rand = rng.nextInt()) < 0) {
            rand = -rand;
        }
        return rand % (high - low + 1) + low;
    }

    /**
     * Integer estimate of the straight-line distance: about 246/256 of the larger leg plus 102/256
     * of the smaller, since 256 - 8 - 2 = 246 and 64 + 32 + 4 + 2 = 102. (30, 40) gives (9840 +
     * 3060) >> 8 = 50.
     */
    public static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int small;
        int large;
        if (dx < dy) {
            small = dx;
            large = dy;
        } else {
            small = dy;
            large = dx;
        }
        return (large << 8) - (large << 3) - (large << 1) + (small << 6) + (small << 5) + (small << 2) + (small << 1) >> 8;
    }

    /**
     * A second estimate: the sum of both legs minus about 5/8 of the smaller, built from shifts.
     * (30, 40) gives 70 - 15 - 7 + 3 = 51.
     */
    public static int approxLength(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int small = dx > dy ? dy : dx;
        return dx + dy - (small >> 1) - (small >> 2) + (small >> 3);
    }

    /**
     * Looks up the sine (sine true) or cosine of a whole-degree angle in the 0 to 90 table, using
     * symmetry for the other quadrants. Sine of 210 becomes -sinTable[30]; cosine of 120 becomes
     * -sinTable[90 - 60], also -sinTable[30].
     */
    public static int sinScaled(int angle, boolean sine) {
        int sign = 1;
        if (angle > 360 || angle < -360) {
            angle %= 360;
        }
        if (angle < 0) {
            angle += 360;
        }
        if (sine) {
            if (angle > 180) {
                angle -= 180;
                sign = -1;
            }
            if (angle > 90) {
                angle = 180 - angle;
            }
            return sinTable[angle] * sign;
        }

        if (angle > 180) {
            angle = 360 - angle;
        }
        if (angle > 90) {
            angle = 180 - angle;
            sign = -1;
        }
        return sinTable[90 - angle] * sign;
    }

    /**
     * Returns the direction of (x, y) in whole degrees from 0 to 359; positive y gives 0 to 180,
     * and (0, 0) gives 0. The 16.16 ratio y/x stops the scan at the first index from 1 whose
     * threshold exceeds it, or at 90, and the quadrant then mirrors that index: negative x with
     * positive y gives 180 - idx.
     */
    public static int angleOf(int x, int y) {
        int xNeg = 0;
        int yNeg = 0;
        if (x < 0) {
            x = -x;
            xNeg = 1;
        }
        if (y < 0) {
            y = -y;
            yNeg = 1;
        }
        if (x == 0 && y == 0) {
            return 0;
        }
        if (x == 0) {
            if (yNeg == 1) {
                return 270;
            }
            return 90;
        }
        if (y == 0) {
            if (xNeg == 1) {
                return 180;
            }
            return 0;
        }
        int ratio = (y << 16) / x;
        int idx;
        for (idx = 1; idx < 90 && ratio >= atanTable[idx]; idx++) {
        }
        if (xNeg == 0) {
            if (yNeg == 0) {
                return idx;
            }
            return 360 - idx;
        }
        if (yNeg == 0) {
            return 180 - idx;
        }
        return 180 + idx;
    }

    /**
     * Kind 5 stores the start time in seconds, kind 6 turns it into elapsed seconds and fills
     * scores, and any other kind adds one to that counter.
     */
    public static void addStat(int kind) {
        switch (kind) {
            case 5:
                stats[5] = (int) (System.currentTimeMillis() / 1000L);
                return;
            case 6: {
                stats[5] = (int) (System.currentTimeMillis() / 1000L - stats[5]);
                scores = new int[6];
                // The factor doubles per slot: 1, 2, 4 or 8.
                int mult = 1;
                for (int i = 0; i < selectedSlot; i++) {
                    mult *= 2;
                }
                scores[0] = stats[0] * statMultipliers[0] * mult;
                scores[1] = stats[1] * statMultipliers[1] * mult;
                scores[2] = stats[2] * statMultipliers[2] * mult;
                int hintScore;
                // Alarm and restart penalties stop at -10 before the factor is applied. In slot 2
                // with 7 alarms, -14 is capped at -10, times 4 gives -40, shown as -4000.
                if ((hintScore = stats[3] * statMultipliers[3]) < -10) {
                    hintScore = -10;
                }
                scores[3] = hintScore * mult;
                int deathScore;
                if ((deathScore = stats[4] * statMultipliers[4]) < -10) {
                    deathScore = -10;
                }
                scores[4] = deathScore * mult;
                // A level finished in under 180 seconds earns 40 instead of 20.
                int timeScore = 20;
                if (stats[5] < 180) {
                    timeScore = 40;
                }
                scores[5] = timeScore * mult;
                return;
            }
            default:
                stats[kind]++;
                return;
        }
    }

    /**
     * Results table: each stat's count and its score times 100, then the total; the prompt blinks
     * every 4 frames.
     */
    private static void drawStats(Graphics graphics) {
        Actor.setClip(graphics, 0, 0, 128, 128);
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 128, 128);
        drawText(graphics, 43, 64, 8, 1, 0, 0);
        Actor.setClip(graphics, 0, 0, 128, 128);
        graphics.setColor(-12303292);
        graphics.drawRoundRect(4, 21, 117, 81, 6, 6);
        drawText(graphics, 31, 64, 25, 17, 0, 0);
        int total = 0;
        for (int ii = 0; ii < 6; ii++) {
            int rowY = 16 + (ii + 2) * 9;
            drawText(graphics, 32 + ii, 12, rowY, 20, 0, 0);
            drawString(graphics, "" + stats[ii], 92, rowY, 24, 0, 0);
            String scoreText = "" + (scores[ii] * 100);
            total += scores[ii] * 100;
            drawString(graphics, scoreText, 119, rowY, 24, 0, 0);
        }
        Actor.setClip(graphics, 0, 0, 128, 128);
        graphics.drawLine(4, 88, 121, 88);
        drawText(graphics, 38, 12, 92, 20, 0, 0);
        drawString(graphics, "" + total, 119, 92, 24, 0, 0);
        if ((frameCount / 4L & 1L) == 0L) {
            drawWrappedText(graphics, 39, 64, 106, 128, 1, 1000, 1000, 0, 0, 1, 1);
        }
    }

    /**
     * Copies the prepared HUD image into the bottom 16 px.
     */
    private static void drawHudBar(Graphics graphics) {
        Actor.setClip(graphics, 0, 112, 128, 16);
        graphics.drawImage(hudImage, 0, 112, 0);
    }

    /**
     * Draws one HUD element into hudImage, which drawHudBar shows; kind picks the element and
     * value its frame or fill.
     */
    public static void drawHudIcon(int kind, int value) {
        hudGfx.setClip(0, 0, 128, 16);
        hudGfx.setColor(13236664);
        hudGfx.drawLine(1, 11, 5, 11);
        hudGfx.drawLine(2, 12, 4, 12);
        hudGfx.drawLine(3, 13, 3, 13);
        // The first call after hudReady is cleared paints the background. hudReady is set before
        // the nested call, so that call paints it only once.
        if (!hudReady) {
            hudReady = !hudReady;
            drawHudIcon(0, 0);
            drawBlinds(1, 64, true, hudGfx);
            hudGfx.setColor(4737096);
            hudGfx.fillRoundRect(27, 3, 43, 14, 3, 3);
        }
        Actor icon = Actor.sprites[13];
        switch (kind) {
            case 0:
            case 1:
            case 10:
                icon.drawAnim(hudGfx, 50, 1, kind, value >= 0 ? value : 0, false);
                return;
            case 2:
                hudGfx.setColor(0);
                hudGfx.fillRect(72, 9, 55, 3);
                icon.drawAnim(hudGfx, 48, 3, kind, 0, false);
                hudGfx.setColor(81945);
                hudGfx.fillRect(82, 11, 45, 2);
                // Health bar up to 45 px, coloured by its share of maxHp: above half, above a
                // quarter, or lower. With maxHp 8 and value 3, 3 > 2 picks the middle colour and a
                // 16 px bar.
                hudGfx.setColor(value > Actor.player.maxHp / 2 ? 13171127 : value > Actor.player.maxHp / 4 ? 12222305 : 10359828);
                hudGfx.fillRect(82, 11, value * 45 / Actor.player.maxHp, 1);
                return;
            case 4:
                icon.drawAnim(hudGfx, 45, 1, kind, value >= 0 ? value : 0, false);
                return;
            case 7:
            case 8:
                icon.drawAnim(hudGfx, 48, 2, kind, value >= 0 ? value : 0, false);
                return;
            case 9:
                hudGfx.setColor(-16777216);
                hudGfx.fillRect(102, 5, 21, 2);
                icon.drawAnim(hudGfx, 48, 2, kind, 0, false);
                hudGfx.setColor(16711680);
                // Alarm bar up to 21 px; 100 fills it.
                hudGfx.fillRect(102, 5, value * 21 / 100, 2);
                return;
            case 11:
                hudGfx.setColor(0);
                hudGfx.fillRect(43, 12, 20, 1);
                hudGfx.setColor(16777215);
                if (value > 0) {
                    // A value of 10 fills the 20 px line.
                    hudGfx.drawLine(43, 12, 43 + value * 20 / 10, 12);
                    hudGfx.setColor(13236664);
                    hudGfx.drawLine(43, 13, 63, 13);
                    return;
                }
                break;
            case 13:
                hudGfx.setColor(0);
                hudGfx.fillRect(72, 10, 55, 3);
                icon.drawAnim(hudGfx, 48, 3, kind, 0, false);
                hudGfx.setColor(227984);
                hudGfx.fillRect(82, 11, 45, 2);
                hudGfx.setColor(570579);
                // Lock bar; 12 fills its 45 px.
                hudGfx.fillRect(82, 11, value * 45 / 12, 1);
                return;
            case 21:
                // The coin count is drawn when it or the previously shown count is above zero, and
                // value is kept in coinCount.
                if (coinCount > 0 || value > 0) {
                    hudGfx.setColor(4737096);
                    hudGfx.fillRect(55, 8, 13, 8);
                    drawString(hudGfx, "x" + value, 53, 9, 20, 0, 0);
                }
                coinCount = value;
                return;
            default:
                icon.drawAnim(hudGfx, 48, 0, kind, value >= 0 ? value : 0, false);
                break;
        }
    }

    /**
     * While lock-on is active and the player has health left, shows a lock bar of x / 8 steps, at
     * least 1 for any positive x (x 5 gives 1, x 40 gives 5); otherwise shows the health bar.
     */
    public static void updateLockOn(int x, boolean on) {
        lockOn = on;
        if (lockOn && Actor.player.hp > 0) {
            int step = x / 8;
            if (x > 0 && step == 0) {
                step = 1;
            } else if (x < 0) {
                step = 0;
            }
            if (step > 0) {
                drawHudIcon(13, step);
                return;
            }
            drawHudIcon(2, Actor.player.hp);
            return;
        }
        drawHudIcon(2, Actor.player.hp);
    }

    /**
     * Called after a message closes. If lastActor is a type 8 actor with parameter 4, the level
     * ends (state 9); otherwise play resumes, and with lastActor 0 nothing changes.
     */
    private static void handleCancel() {
        if (lastActor != 0) {
            Actor actor;
            if ((actor = Actor.actors[lastActor]).type == 8 && actor.params[0] == 4) {
                changeState((byte) 9, 0);
                lastActor = 0;
                return;
            }
            changeState((byte) 0, 0);
        }
    }

    /**
     * Big-endian int at offset.
     */
    private static int readInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8
                | bytes[offset + 3] & 0xff;
    }

    /**
     * Rebuilds the packed image as PNG bytes in outBuf and lets the platform decode them; on
     * failure it prints and returns null.
     */
    private static Image decodeImage(byte[] bytes, int offset) {
        try {
            outBuf = null;
            encodeImage(bytes, offset);
            Image image = Image.createImage(outBuf, 0, outBuf.length);
            outBuf = null;
            imageWidth = image.getWidth();
            return image;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Reads size bytes once and decodes each frame whose bit is set from those same bytes. The
     * array is twice (highest frame + 1) long, with images in the even slots: mask 15 gives 8
     * slots with frames at 0, 2, 4 and 6. A zero mask or a failure returns null.
     */
    public static Image[] readImages(DataInputStream stream, int size, int mask) {
        if (mask == 0) {
            return null;
        }
        int count = 0;
        for (int ii = 7; ii >= 0; ii--) {
            if ((mask & 1 << ii) != 0) {
                count = ii + 1;
                break;
            }
        }
        Image[] images = new Image[count * 2];
        try {
            byte[] bytes = new byte[size];
            stream.read(bytes);
            for (int ii = 0; ii < count; ii++) {
                if ((mask & 1 << ii) != 0) {
                    images[ii * 2] = readImage(bytes, 0, ii);
                }
            }
            return images;
        } catch (Exception ex) {
            return null;
        }
    }

    // frames above 0 swap in an alternate palette stored after the pixel data
    private static Image readImage(byte[] bytes, int offset, int frame) throws Exception {
        if (frame <= 0) {
            return decodeImage(bytes, offset);
        }
        readHeader(bytes, offset);
        int rowBytes;
        int dataBytes = ((rowBytes = (imgWidth * imgBits + 7) / 8) + 1) * imgHeight;
        byte[] saved = new byte[imgPaletteLen];
        System.arraycopy(bytes, offset + 4, saved, 0, imgPaletteLen);
        System.arraycopy(bytes, offset + 4 + dataBytes + 16 + imgPaletteLen * frame, bytes, offset + 4, imgPaletteLen);
        Image image = decodeImage(bytes, offset);
        System.arraycopy(saved, 0, bytes, offset + 4, imgPaletteLen);
        return image;
    }

    /**
     * Writes the low count bytes of value, most significant first.
     */
    private static void writeBytes(int value, int count) {
        for (; count > 0; count--) {
            outBuf[outPos++] = (byte) (value >> (count - 1) * 8);
        }
    }

    /**
     * Builds the standard CRC-32 table used by PNG, with the reflected polynomial 0xEDB88320. The
     * conditional expressions shift right with the sign bit cleared, which is the same as >>>.
     */
    private static void initCrc() {
        if (crcTable != null) {
            return;
        }
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int crc = n;
            for (int k = 0; k < 8; k++) {
                if ((crc & 1) != 0) {
                    crc = 0xedb88320 ^ (crc >> 1 >= 0 ? crc >> 1 : crc >> 1 ^ 0x80000000);
                } else {
                    crc = crc >> 1 >= 0 ? crc >> 1 : crc >> 1 ^ 0x80000000;
                }
            }
            crcTable[n] = crc;
        }
    }

    /**
     * Table-driven CRC-32 over length bytes, starting from seed (callers pass -1) and inverting
     * the result, as PNG expects. shifted is crc >>> 8 computed with signed shifts.
     */
    private static int crc32(int seed, byte[] bytes, int offset, int length) {
        int crc = seed;
        initCrc();
        for (int i = 0; i < length; i++) {
            int shifted;
            if (crc >= 0) {
                shifted = crc >> 8;
            } else {
                shifted = (crc ^ 0x80000000) >> 8 | 0x800000;
            }
            int index = (crc ^ bytes[offset + i]) & 0xff;
            crc = crcTable[index] ^ shifted;
        }
        return ~crc;
    }

    // writes a tRNS chunk marking the first palette entry transparent
    private static void writeChunk(int length) {
        writeBytes(length, 4);
        // The CRC covers the chunk type and data, starting just after the length field.
        int start = outPos;
        writeBytes(1951551059, 4);
        for (int i = 0; i < length - 1; i++) {
            writeBytes(255, 1);
        }
        writeBytes(0, 1);
        writeBytes(crc32(-1, outBuf, start, length + 4), 4);
    }

    /**
     * Unpacks the four-byte image header: bit 30 is the transparency flag, bits 26 to 29 the bit
     * depth, bits 17 to 25 the width, bits 8 to 16 the height, and the low byte the palette entry
     * count minus one. A low byte of 15 means 16 entries, 48 bytes.
     */
    private static void readHeader(byte[] bytes, int offset) {
        int header;
        imgFlag = (header = readInt(bytes, offset)) >> 30 & 1;
        imgBits = header >> 26 & 0xf;
        imgPaletteLen = ((header & 0xff) + 1) * 3;
        imgHeight = header >> 8 & 0x1ff;
        imgWidth = header >> 17 & 0x1ff;
    }

    /**
     * Each row has one leading filter byte, so width 10 at 4 bits gives 5 bytes a row and 48 bytes
     * over 8 rows. The buffer size adds the signature and header chunk, the palette chunk, the
     * optional 13-byte transparency chunk, the data chunk with 11 bytes beyond the pixels, and the
     * 12-byte end chunk.
     */
    private static int computeSizes(int width, int height, int bits, int paletteLen, int flag) {
        int rowBytes = (width * bits + 7) / 8;
        imgExtra = flag == 0 ? 0 : 13;
        imgDataLen = (rowBytes + 1) * height;
        imgBufSize = 33 + (paletteLen + 12) + imgExtra + (imgDataLen + 11 + 12) + 12;
        imgHeaderLen = 33 + paletteLen + 12 + imgExtra + 4;
        return rowBytes;
    }

    // builds the PNG signature, IHDR, PLTE, optional tRNS and the IDAT header
    private static void writeHeader(byte[] bytes, int width, int height, int bits, int paletteLen, int offset, int flag,
            int dataLen) {
        outBuf = new byte[imgBufSize];
        outPos = 0;
        writeBytes(-1991225785, 4);
        writeBytes(218765834, 4);
        writeBytes(13, 4);
        writeBytes(1229472850, 4);
        writeBytes(width, 4);
        writeBytes(height, 4);
        writeBytes(bits, 1);
        writeBytes(50331648, 4);
        // The header CRC covers its type and 13 data bytes from offset 12; the palette CRC starts
        // at 37, right after the palette chunk's length field.
        writeBytes(crc32(-1, outBuf, 12, 17), 4);
        writeBytes(paletteLen, 4);
        writeBytes(1347179589, 4);
        System.arraycopy(bytes, offset, outBuf, outPos, paletteLen);
        outPos += paletteLen;
        writeBytes(crc32(-1, outBuf, 37, paletteLen + 4), 4);
        if (flag != 0) {
            writeChunk(1);
        }
        writeBytes(11 + dataLen, 4);
        writeBytes(1229209940, 4);
        // The data chunk holds one stored, uncompressed block, so the pixel bytes are copied as
        // they are; this limits the data to 65535 bytes.
        writeBytes(7904257, 3);
        int sum;
        // The stored block's length in little-endian order, then its ones' complement: a length of
        // 48 is written as bytes 0x30 0x00, then 0xCF 0xFF.
        writeBytes(sum = (dataLen << 8 | dataLen >> 8 & 0xff) & 0xffff, 2);
        writeBytes(~sum, 2);
    }

    /**
     * Steps over the pixels already copied, then writes the two ints stored after them in the
     * source: the last four bytes of the data chunk and its CRC. No checksum is computed over the
     * pixels here. It ends with the empty end chunk.
     */
    private static void writeFooter(int length, byte[] bytes, int offset) {
        int crc1 = readInt(bytes, offset);
        outPos += length;
        writeBytes(crc1, 4);
        writeBytes(readInt(bytes, offset + 4), 4);
        writeBytes(0, 4);
        writeBytes(1229278788, 4);
        writeBytes(-1371381630, 4);
    }

    /**
     * Source layout: a four-byte header, the palette, then the pixel rows, which are copied
     * straight into outBuf after the header chunks.
     */
    private static void encodeImage(byte[] bytes, int offset) {
        int pos = offset;
        readHeader(bytes, pos);
        int w = imgWidth;
        int h = imgHeight;
        computeSizes(w, h, imgBits, imgPaletteLen, imgFlag);
        pos += 4;
        writeHeader(bytes, w, h, imgBits, imgPaletteLen, pos, imgFlag, imgDataLen);
        int dataStart;
        System.arraycopy(bytes, dataStart = pos + imgPaletteLen, outBuf, outPos, imgDataLen);
        writeFooter(imgDataLen, bytes, dataStart + imgDataLen);
    }

    /**
     * Fills saveData from record 1 of store "SC4". With no record, saveData keeps its current
     * bytes, all zero on first start.
     */
    private static void loadRecordStore() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("SC4", true)).getNumRecords() == 0) {
                store.closeRecordStore();
            } else {
                store.getRecord(1, saveData, 0);
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes all 58 bytes as record 1, adding the record when the store is empty.
     */
    private static void saveRecordStore() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("SC4", true)).getNumRecords() == 0) {
                store.addRecord(saveData, 0, 58);
            } else {
                store.setRecord(1, saveData, 0, 58);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The stored best for level index in the selected slot, read as unsigned big-endian, in
     * hundreds of points.
     */
    private static int readScore(int index) {
        return saveData[index * 2 + 6 + selectedSlot * 12] << 8 & 0xff00
                | saveData[index * 2 + 6 + selectedSlot * 12 + 1] & 0xff;
    }
}
