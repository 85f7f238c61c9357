import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements GameConstants, Levels, Runnable {

    private static int hintFrameCount;
    private static byte screenMode;
    private static int menuTicks;
    private static int gameMode;
    private static int m_widgetSeed;
    private static int m_doorPhase;
    private static int m_levelValue;
    private static int m_optionCount;
    private static boolean m_debugKeysEnabled;
    private static boolean[] keyDown;
    private static int totalPlaySeconds;
    private static int playSeconds;
    private static int score;
    private static int attackPoints;
    private static int m_AttackTotal;
    private static int m_totalScore;
    private static int bestChain;
    private static int comboCount;
    private static int maxChain;
    private static int m_BiggestBlock;
    private static int m_blockArea;
    private static int m_totalBlockArea;
    private static int[] bestGroups;
    private static int[] groupCounts;
    private static int m_AllClearCount;
    private static int spawnColumnTopRow;
    private static Tile[][] board;
    private static Tile[] nextPieces;
    private static Tile activePieceA;
    private static Tile activePieceB;
    private static int m_Destroy;
    private static int placedCount;
    private static int m_playerChara;
    private static int m_totalHiScoreRanking;
    private static int m_flagPlayerCharacterPic;
    private static int displacedOpponent;
    private static int m_EnemyHp;
    private static int attackGauge;
    private static int counterGems;
    private static int opponentIndex;
    private static int[] opponentIds;
    private static boolean m_HalveAttack;
    private static Sprite m_fontMain;
    private static Sprite backgroundSprite;
    private static Sprite g_fieldSprite;
    private static Sprite portraits;
    private static Sprite g_extraSprite;
    private int frameCounter;
    private boolean crashSoundPending;
    private boolean landSoundPending;
    private static int cycleIndex;
    private static byte animStep;
    private static int[][] m_hiScoreValues;
    private static int m_hiScoreSelectX;
    private static int m_hiScoreSelectY;
    private static int stageBonus;
    private static int timeBonus;
    private static int chainBonus;
    private int gemBonus;
    private int scoreBeforeBonus;
    private int biggestGem;
    private static int drawnOpponent;
    private static Random shuffleRandom;
    private static boolean drawRepeated;
    private static int playerCursorColumn;
    private static int playerCursorRow;
    private static int rivalCursorColumn;
    private static int rivalCursorRow;
    private int spawnScanFrames;
    private int blinkPhase;
    private static int helpLabel;
    private static Image backgroundImage;
    private static Graphics backGraphics;
    private static Animation cursorAnim;
    private static Animation rivalCursorAnim;
    private static Animation bannerSprite;
    private static Animation effectSprite;
    private static boolean hasSave;
    private static boolean continueAsked;
    private static int previousState;
    private static int currentState;
    private static int pendingState;
    private static boolean m_stateChangeRequested;
    private static boolean initPending;
    private static int stateFrames;
    private static int stateElapsedMs;
    private static int g_leftSoftkey;
    private static int g_rightSoftkey;
    private static boolean g_bsoftkeyFlag;
    private static int[] m_currentItemInSlot;
    private static int[] bootSteps;
    private static int[] charaSelectSteps;
    private static int[] matchSteps;
    private static int[] resultSteps;
    private static int[] continueSteps;
    private static int[] rematchSteps;
    private static int[] mainMenuSteps;
    private static int[] hiScoreSteps;
    private static int[] endingSteps;
    private static int[] g_loadingSteps;
    private static int targetState;
    private static int g_loadingStep;
    private static int g_loadingStepCount;
    private static boolean g_bloadingActive;
    private static boolean g_bloadingDone;
    private static boolean g_bloadingBusy;
    private static int g_loadingWaitFrames;
    private static int g_loadingRequestCount;
    private static int g_opponentTrack;
    private static int g_backgroundVariant;
    private static int[] g_slotFlags;
    private static short[] g_slotPaletteMasks;
    private static int[][] g_slotModuleLists;
    private static int[][] g_slotFrameLists;
    private static byte[] soundRequestFlags;
    private static int[] menuItems;
    private static int[] pauseMenuItems;
    private static int[] soundMenuItems;
    private static int[] optionsMenuItems;
    private static int[] settingsDefaults;
    private static int[] menuSelections;
    private static int[] currentMenu;
    private static int[] menuEntries;
    private static int selectedIndex;
    private static int scrollOffset;
    private static int entryCount;
    private static int visibleRows;
    private static int pendingTransition;
    private static int subPhase;
    private static boolean dialogOpen;
    private static boolean actionPending;
    private static int messageType;
    private static int actionId;
    private static String messageText;
    private static int actionResult;
    private static boolean dialogCancelable;
    private static int messageHeight;
    private static int defaultAnswer;
    private static boolean soundEnabled;
    private static int currentTrack;
    private static int[][] trackPriorities;
    static boolean shiftBusy;
    private static boolean pressHintShown;
    private static boolean winSoundPending;
    private static boolean musicStartPending;
    private static int barWidth;
    private static int hudHeight;
    private static int energy;
    private static int health;
    private static int barAccum;
    private static int barPhase;
    private static boolean probingDrop;
    private static int[] clipArr;
    private static int[] secretCode1;
    private static int[] secretCode2;
    private static int[] secretCode3;
    private static int secretCode1Pos;
    private static int secretCode2Pos;
    private static int secretCode3Pos;
    private String creditsText;
    private static Sprite loadingBarSprite;
    private static int m_ScrollY;
    private static int m_ScrollLine;
    private static int m_ScrollCount;
    private static int m_ScrollOffset;
    private static Image m_scrollImage;
    private static Graphics m_scrollGraphics;
    private static int aboutLineCount;
    private static boolean endingCredits;
    private static boolean chara9Unlocked;
    private static boolean hasProgress;
    private static boolean boardShown;
    private static int m_hiScoreMode;
    private static int[] m_charaPalettes;
    private static boolean rivalStepPending;
    private static boolean rivalCursorShown;
    private static Animation[] layers;
    private static long holdStartTime;
    private static int g_language;
    private static Image[] images;
    public static Sprite[] spriteSheets;
    private static String shownText;
    private static int fadeDirection;
    private static int fadeLevel;
    private static short[] textLayout;
    private static boolean fullRepaint;
    private static boolean clearPending;
    private static long lastTickTime;
    public static Graphics screenGraphics;
    private static Graphics backBuffer;
    static boolean suspended;
    private static int loopState;
    private static long frameTime;
    private static boolean dirty;
    private static int screenWidth;
    private static int screenHeight;
    private static Display display;
    private static boolean paintLocked;
    private static MIDlet appMidlet;
    private static int framePeriodMs;
    private long lastLoopTime;
    private static int frameSleepMs;
    private static Image m_screenImage;
    private static Graphics m_screenImageGraphics;
    private static boolean m_flagScreenDirty;
    static int frameDeltaMs;
    private static long lastFrameTime;
    private static int accumulatedTime;
    private static int elapsedFrames;
    static GameCanvas instance;
    private static byte[] keyStates;
    private static byte[] keyPending;
    private static int m_currentSound;
    private static int m_soundVolume;
    private static Hashtable keyMap;
    private static Hashtable defaultKeyMap;
    private static int keyCount;
    private static int m_bufferWidth;
    private static Random rangeRandom;
    private static int m_bufferHeight;
    private static int m_dataSize;
    private static String archiveName;
    private static InputStream archiveStream;
    private static int sourceType;
    private static byte[] archiveBytes;
    private static int archiveBytesOffset;
    private static int streamPosition;
    private static short totalEntries;
    private static int[] entryOffsets;
    private static short chunkCount;
    private static short[] entryStarts;
    private static int currentChunk;
    static int entryType;
    private static boolean compressed;
    private static byte[] skipBuffer;
    private static byte[][] textTable;
    private static byte[] inputBuffer;
    private static int inputLength;
    private static long range;
    private static long code;
    private static byte[] outputBuffer;
    private static int inputPosition;
    private static short[] probabilities;
    private static int bytesRead;
    private static int stringCount;
    private static String encoding;
    private static byte[] stringBytes;
    private static int[] stringOffsets;
    private static String[] labels;
    private static String langCodeEN;
    private static String langCodeDE;
    private static String langCodeFR;
    private static String langCodeIT;
    private static String langCodeES;
    private static String langCodeBR;
    private static String langCodePT;
    private static String langCodeJP;
    private static String langCodeCN;
    private static String langCodeKR;
    private static String langCodeRU;
    private static String langCodeTR;
    private static String langCodePL;
    private static String langCodeCZ;
    private static String langCodeNL;
    private static RecordStore recordStore;
    private static int lastColor;
    private static int[] colorRow;
    private static Image glowImage;
    private static boolean hasLogo;
    /**
     * FEATURE_ENABLED is a blank static final, so the static initializer must assign it exactly
     * once.
     */
    static final boolean FEATURE_ENABLED;
    private static boolean recordOpen;
    private static int effectFlags;
    private static int[][] m_effectParams;
    static boolean resultHasAlpha;
    static int lastWidth;
    static int lastHeight;
    private static Image m_overlayImage;
    private static Graphics m_overlayGraphics;
    private static int flagMask;
    private static int m_overlayY;
    private static String[] introLines;
    private static byte[] data;
    private int instanceCounter = 0;
    private int frameDelayMs;
    private long endTime;
    private static long introTime;
    private static MIDlet midlet;
    private Image cachedImage;
    private byte magicByte = 2;
    /**
     * This is a fixed 256-byte work buffer, allocated once per instance and never replaced because
     * the field is final.
     */
    private final byte[] lookupTable = new byte[256];
    private int rc4I;
    private int rc4J;
    private int sha1H0;
    private int sha1H1;
    private int sha1H2;
    private int sha1H3;
    private int sha1H4;
    private long sha1ByteCount;
    private int sha1BufLen;
    private byte[] sha1Buffer;
    private int[] sha1Words;
    private static int startedCount;
    private static int m_auxInt0 = 3172254;
    private static long m_auxLong1 = 1545012694;
    private static int expectedKey2 = -2096045722;
    private static long expectedKey3 = -779149751;
    private static int m_auxInt4 = -2036665408;
    private static long m_auxLong5 = 73531244;
    private static int expectedKey6 = -2096045722;
    private static long m_auxLong7 = 448096727;
    private static int m_auxInt8 = -810920916;
    private static long m_auxLong9 = 391151628;
    private static int m_auxInt10 = 19545;
    private static long m_auxLong11 = 19545;
    private static int m_auxInt12 = 1121050167;
    private static long m_auxLong13 = 3172254;
    private static int m_auxInt14 = 424351071;
    private static long m_auxLong15 = -353283240;
    private static int m_auxInt16 = 456141970;
    private static long m_auxLong17 = 1121050167;
    private static int m_auxInt18 = 1606508706;
    private static long m_auxLong19 = 466150582;

    static {
        // The static initializer runs once per class load and sets the defaults every later method
        // relies on. Fields not set here keep Java's defaults of 0, false or null.
        introLines = new String[20];
        data = new byte[510];
        startedCount = 0;
        screenGraphics = null;
        backBuffer = null;
        // These are default screen dimensions in pixels, used until real sizes are known.
        screenWidth = SCREEN_WIDTH;
        screenHeight = SCREEN_HEIGHT;
        framePeriodMs = 83;
        frameSleepMs = -1;
        m_screenImage = null;
        m_screenImageGraphics = null;
        m_flagScreenDirty = true;
        m_currentSound = -9999;
        keyCount = 24;
        m_bufferWidth = 256;
        m_bufferHeight = 256;
        m_dataSize = 804;
        bytesRead = 0;
        encoding = "UTF-8";
        langCodeEN = "EN";
        langCodeDE = "DE";
        langCodeFR = "FR";
        langCodeIT = "IT";
        langCodeES = "ES";
        langCodeBR = "BR";
        langCodePT = "PT";
        langCodeJP = "JP";
        langCodeCN = "CN";
        langCodeKR = "KR";
        langCodeRU = "RU";
        langCodeTR = "TR";
        langCodePL = "PL";
        langCodeCZ = "CZ";
        langCodeNL = "NL";
        hasLogo = true;
        FEATURE_ENABLED = true;
        recordOpen = false;
        effectFlags = 0;
        // The effect parameters that setEntry writes and applyEffects reads: a row for each flag bit.
        m_effectParams = new int[13][6];
        m_overlayImage = null;
        m_overlayGraphics = null;
        flagMask = 0;
        m_overlayY = 0;
        hintFrameCount = 0;
        menuTicks = 0;
        m_widgetSeed = GameConstants.DEFAULT_WIDGET_SEED;
        m_doorPhase = 17;
        m_levelValue = 0;
        m_debugKeysEnabled = true;
        // There are four key slots, so indexes into keyDown must stay within 0 to 3.
        keyDown = new boolean[4];
        bestGroups = new int[4];
        groupCounts = new int[4];
        // Two preview tiles are held for the next pieces, indexes 0 and 1.
        nextPieces = new Tile[2];
        m_Destroy = 0;
        opponentIds = new int[10];
        backgroundSprite = null;
        g_fieldSprite = null;
        g_extraSprite = null;
        cycleIndex = 0;
        animStep = 0;
        m_hiScoreValues = null;
        drawnOpponent = 0;
        shuffleRandom = new Random();
        playerCursorColumn = 0;
        playerCursorRow = 0;
        rivalCursorColumn = 0;
        rivalCursorRow = 0;
        helpLabel = 0;
        backgroundImage = null;
        backGraphics = null;
        cursorAnim = null;
        rivalCursorAnim = null;
        bannerSprite = null;
        effectSprite = null;
        hasSave = true;
        continueAsked = false;
        // -1: no softkey icon on the left or right.
        g_leftSoftkey = -1;
        g_rightSoftkey = -1;
        g_bsoftkeyFlag = false;
        m_currentItemInSlot = null;
        bootSteps = new int[]{35, 38, 30, 1, 31, 32, 0, 33, 36, 95, 100, 140, 0, 112, 117, 39, 141, 34};
        charaSelectSteps = new int[]{93, 89, 48, 140, 94, 97, 108, 140, 0, 2, 40, 140, 0, 94, 43};
        matchSteps = new int[]{93, 44, 89, 48, 140, 94, 44, 118, 140, 94, 96, 101, 140, 0, 94, 113, 114, 140, 94, 121, 141, 94,
                2, 111, 140, 41, 141, 0, 94, 99, 104, 140, 0, 94, 98, 103, 140, 0, 94, 42, 109};
        resultSteps = new int[]{93, 118, 140, 94, 96, 101, 140, 0, 94, 113, 114, 140, 94};
        // The continue and rematch loader lists are the same array object as matchSteps.
        // Changing an element through any of the three references changes all of them.
        continueSteps = matchSteps;
        rematchSteps = matchSteps;
        mainMenuSteps = new int[]{93, 45, 47, 89, 140, 46, 33, 0, 95, 37, 140, 0, 94, 117, 37};
        hiScoreSteps = new int[]{93, 45, 47, 89, 140, 46, 33, 0, 95, 140, 0, 94, 97, 108, 140, 0, 2, 40, 140, 0, 94, 117, 43};
        endingSteps = new int[]{93, 98, 140, 0, 96, 101, 140, 0, 97, 106, 140, 0, 94, 142, 143};
        // -1: no opponent music track requested yet.
        g_opponentTrack = -1;
        g_backgroundVariant = 0;
        menuItems = new int[]{68, 69, 39, 42, 73, 74, 75, 76, 77};
        pauseMenuItems = new int[]{55, 10, 78, 75, 36, 77};
        soundMenuItems = new int[]{15, 16};
        optionsMenuItems = new int[]{10, 45};
        settingsDefaults = new int[]{10};
        menuSelections = new int[4];
        menuEntries = new int[20];
        // -1: no track started yet.
        currentTrack = -1;
        // Each row has two numbers, so code reading this table must use index 0 or 1 on a row.
        // There are 16 rows.
        trackPriorities = new int[][]{{0, 1}, {1, 1}, {4, 1}, {5, 1}, {6, 1}, {7, 1}, {8, 1}, {9, 1}, {10, 1}, {11, 1}, {12, 1},
                {13, 1}, {14, 1}, {16, 2}, {18, 2}, {20, 2}};
        shiftBusy = false;
        pressHintShown = false;
        winSoundPending = false;
        musicStartPending = false;
        barWidth = 0;
        hudHeight = 0;
        energy = 0;
        health = 0;
        barAccum = 0;
        barPhase = 0;
        probingDrop = true;
        clipArr = new int[4];
        // The three secret key sequences (key indexes). Code indexing them must stay within the
        // array lengths of 6, 5 and 4.
        secretCode1 = new int[]{8, 14, 13, 14, 9, 9};
        secretCode2 = new int[]{12, 8, 10, 10, 8};
        secretCode3 = new int[]{7, 15, 14, 11};
        m_ScrollY = 0;
        m_ScrollLine = 0;
        m_ScrollCount = 0;
        m_ScrollOffset = 0;
        m_scrollImage = null;
        m_scrollGraphics = null;
        aboutLineCount = 0;
        endingCredits = false;
        boardShown = false;
        m_hiScoreMode = 0;
        m_charaPalettes = new int[9];
        rivalStepPending = false;
        rivalCursorShown = false;
        layers = new Animation[2];
        holdStartTime = 0L;
        Object emptyObject = null;
        byte[] scratch = new byte[510];
        try {
            // The resource is read with a single read call into the 510-byte data array. That call
            // may fill fewer bytes than the array holds.
            InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
            resourceAsStream.read(data);
            resourceAsStream.close();
        } catch (Exception e) {}
    }

    // Stores a new hi-score for the current player character; returns true when the record was beaten.
    private static boolean updateHiScore() {
        // Mode 0 ranks the accumulated total across rounds. Mode 1 ranks only the single round's
        // score.
        if (gameMode == 0) {
            // The compound assignment adds this round's score to the running total before the
            // comparison. The total therefore grows on every call, whether or not the record is
            // beaten, so call this once per finished round.
            if ((m_totalScore += score) > m_hiScoreValues[0][m_playerChara - 1]) {
                // m_playerChara is 1-based here. A value of 0, or one above the row length, throws
                // ArrayIndexOutOfBoundsException. The table must also be loaded, because it starts
                // out null.
                m_hiScoreValues[0][m_playerChara - 1] = m_totalScore;
                // The table is saved only when a record changes, so scores that are not records
                // cause no storage write.
                saveGame();
                return true;
            }
        } else if (gameMode == 1) {
            // This console line is printed on every mode-1 call, even when no record is set.
            System.out.println(new StringBuffer().append("m_hiScoreValues[GAMEMODE_VS][m_PlayerChara - 1]: ")
                    .append(m_hiScoreValues[1][m_playerChara - 1]).toString());
            if (score > m_hiScoreValues[1][m_playerChara - 1]) {
                m_hiScoreValues[1][m_playerChara - 1] = score;
                saveGame();
                return true;
            }
        }
        return false;
    }

    // Draws a text line; text that does not fit the given width scrolls horizontally inside a clip.
    private static void drawScrollingText(Sprite font, Graphics graphics, String text, int x, int y, int width, int height, int scrollOffset, int anchor, int style) {
        font.setText(text);
        // getTextWidth is static and reports the width of the text last set, so setText must come
        // first.
        int textWidth = Sprite.getTextWidth();
        int textHeight = font.getHeight();
        // Only text at least as wide as the box is clipped, and the clip is restored afterwards.
        // Shorter text is drawn at x and keeps whatever clip the Graphics already had.
        if (textWidth >= width) {
            int clipX = graphics.getClipX(), clipY = graphics.getClipY(), clipW = graphics.getClipWidth(), clipH = graphics.getClipHeight();
            graphics.setClip(x, y, width, textHeight);
            // A zero or negative offset draws the text still, at its starting position, without
            // the scrolling copies. This lets callers hold the text in place before scrolling
            // starts.
            if (scrollOffset <= 0) {
                font.drawString(graphics, text, x + 20, y, 4);
                graphics.setClip(clipX, clipY, clipW, clipH);
                return;
            }
            // The repeat period is the text width plus a 30-pixel gap, so the start of the text
            // reappears 30 pixels after its end has passed. For example, with textWidth 100 the
            // period is 130. With x = 24, a scrollOffset of 150 then gives 150 % 130 = 20, which puts
            // the first copy at 44 - 20 = 24 and the second at 24 + 130 = 154.
            int period = textWidth + 30;
            // Two copies are drawn so that when the first copy scrolls off to the left, the next
            // one is already entering from the right. One period later the modulo wraps and the
            // pattern repeats seamlessly.
            for (int copy = 0; copy < 2; copy++) {
                font.drawString(graphics, text, x + 20 - scrollOffset % period + copy * period, y, 4);
            }
            graphics.setClip(clipX, clipY, clipW, clipH);
        } else {
            font.drawString(graphics, text, x, y, 4);
        }
    }

    /**
     * Columns above 2 return -1 as a "no value" result instead of indexing the tables. Negative
     * columns are not checked here and index the arrays directly.
     */
    private static int getLevelValue(int row, int column, int offsetRow) {
        if (column > 2) {
            return -1;
        }
        // The value is a base entry for the row plus an offset entry chosen by offsetRow, both
        // taken from the same column.
        return Levels.BASE_VALUES[row][column] + Levels.LEVEL_OFFSETS[offsetRow][column];
    }

    private static boolean hasHiScore() {
        // This scans 2 modes by 9 characters, so m_hiScoreValues must be at least [2][9] and
        // non-null before the call. It returns true as soon as any nonzero entry is found.
        for (int mode = 0; mode < 2; mode++) {
            for (int chara = 0; chara < 9; chara++) {
                if (m_hiScoreValues[mode][chara] != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This only records the request. The state itself is expected to change later, when the flag
     * is checked, so calling it several times before then keeps just the last nextState.
     */
    private static void requestState(int nextState) {
        pendingState = nextState;
        m_stateChangeRequested = true;
    }


    private static int   m_PlayerCharaHighscore;
    private int     exitCode;

    // Passes a message to the handler of the current state.
    private void dispatchMessage(int messageID) {
        try {
            // The switch value is the current state id and messageID selects the phase handled
            // inside it: 0 enter, 1 update, 2 paint, 3 leave, 4 and 5 are extra notifications some
            // states handle. Any state or message not matched falls through to the end without
            // effect.
            switch (currentState) {
            case 1: {
                switch (messageID) {
                case 0: {
                        // State 1 runs once at startup: it allocates the resource tables with
                        // fixed capacities (20 sprite slots, 61 bytes) that later states index
                        // directly, so these sizes bound the valid slot numbers.
                        encoding = "UTF-8";
                        images = new Image[2];
                        spriteSheets = new Sprite[20];
                        g_slotFlags = new int[20];
                        g_slotPaletteMasks = new short[20];
                        g_slotModuleLists = new int[20][];
                        g_slotFrameLists = new int[20][];
                        soundRequestFlags = new byte[61];
                        soundEnabled = false;
                        g_language = 10;
                        // The score table is created only when absent but is zeroed on every
                        // entry, so re-entering this state wipes any scores already held.
                        if (m_hiScoreValues == null) {
                            m_hiScoreValues = new int[2][9];
                        }

                        for (int i = 0; i < 2; ++i) {
                            for (int j = 0; j < 9; ++j) {
                                m_hiScoreValues[i][j] = 0;
                            }
                        }
                        break;
                    }
                case 1: {
                        requestState(2);
                        break;
                    }
                }

                return;
            }
            case 2: {
                switch (messageID) {
                case 0: {
                        // Sprite slots 15 and 16 and loadingBarSprite must be loaded here before state 2
                        // paints them; slot 16 is the text font used by most later screens.
                        openArchive("/4");
                        spriteSheets[15] = createSprite(0, 1, true, true);
                        loadingBarSprite = createSprite(1, 1, true, true);
                        closeArchive();
                        openArchive("/2");
                        spriteSheets[16] = createSprite(0, 7, true, false);
                        // The glyph table read from the archive must be attached to the font
                        // sprite before layoutText or drawWrapped are called on it.
                        short[] glyphs = (short[]) loadObject(1);
                        spriteSheets[16].setCharMap(glyphs);
                        closeArchive();
                        // fullRepaint forces one full repaint on the next paint message; the paint
                        // branches clear it after drawing.
                        fullRepaint = true;
                        break;
                    }
                case 1: {
                        // The splash stays for more than 4000 ms of elapsed time, then the loader
                        // state 4 runs the bootSteps step list.
                        if (stateElapsedMs > 4000) {
                            g_loadingSteps = bootSteps;
                            requestState(4);
                        }
                        break;
                    }
                case 2: {
                        if (fullRepaint || dirty) {
                            setColor(0);
                            fillRect(0, 0, getScreenWidth(), getScreenHeight());
                            // The logo is centred horizontally and placed 30 pixels above the
                            // vertical centre; the shift binds before the subtraction, so it is
                            // (screen - width) / 2.
                            spriteSheets[15].paintFrame(screenGraphics, 0, getScreenWidth() - spriteSheets[15].getFrameWidth(0) >> 1, (getScreenHeight() - spriteSheets[15].getFrameHeight(0) >> 1) - 30, 0);
                            short[] lines = spriteSheets[16].layoutText(creditsText, getScreenWidth() - 20, getScreenHeight());
                            spriteSheets[16].drawWrapped(screenGraphics, creditsText, lines, getScreenWidth() >> 1, getScreenHeight() - 40, 0, 6, 3);
                            fullRepaint = false;
                        }
                        break;
                    }
                case 3: {
                        // Dropping the logo sprite on leave lets it be collected, so slot 15 must
                        // not be painted after this state.
                        spriteSheets[15] = null;
                        break;
                    }
                }

                return;
            }
            case 3: {
                runSoundPromptStep(messageID);
                return;
            }
            case 4: {
                switch (messageID) {
                case 0: {
                        // State 4 is the step-wise loader: g_loadingSteps must hold the step list
                        // before requestState(4), because its length becomes g_loadingStepCount here and a null
                        // list would throw.
                        stopAllChannels();
                        setSoftkeys(-1, -1, false);
                        g_bloadingDone = false;
                        g_bloadingActive = true;
                        g_loadingStep = 0;
                        // g_loadingStep counts completed steps from 0 to g_loadingStepCount.
                        g_loadingStepCount = g_loadingSteps.length;
                        g_bloadingBusy = false;
                        setFrameSleep(1);
                        break;
                    }
                case 3: {
                        setFrameSleep(-1);
                        // The step list is dropped on leave so the next entry must supply a fresh
                        // one.
                        g_loadingSteps = null;
                        break;
                    }
                case 1: {
                        runScriptStep();
                        // When the loader reports it is done, control moves to the state number
                        // stored in targetState, which callers set beside g_loadingSteps; -1 marks
                        // that no target is pending.
                        if (g_bloadingActive && g_bloadingDone) {
                            requestState(targetState);
                            g_bloadingActive = false;
                            targetState = -1;
                        }
                        break;
                    }
                case 2: {
                        setClip(0, 0, getScreenWidth(), getScreenHeight());
                        setColor(0);
                        fillRect(0, 0, getScreenWidth(), getScreenHeight());
                        fillGradientRect(0, LOADING_BAR_Y - 40, SCREEN_WIDTH, 40, 0, 16084981, 32);
                        fillGradientRect(0, LOADING_BAR_Y, SCREEN_WIDTH, 40, 0, 16084981, 16);
                        int filled;
                        // The bar fills by whole steps, and during a step that has sub-pages the
                        // share of the next step is split across pages. Example: 10 steps,
                        // g_loadingStep 2, g_loadingRequestCount 4, g_loadingWaitFrames 1:
                        // stepStart 30, stepEnd 40, part 2, filled 34.
                        if (g_bloadingBusy && g_loadingRequestCount > 0) {
                            int nextStep = g_loadingStep + 2 < g_loadingStepCount ? g_loadingStep + 2 : g_loadingStepCount;
                            int stepStart = LOADING_BAR_WIDTH * (g_loadingStep + 1) / g_loadingStepCount;
                            int stepEnd = LOADING_BAR_WIDTH * nextStep / g_loadingStepCount;
                            int span = stepEnd - stepStart;
                            int part = span / g_loadingRequestCount;
                            filled = LOADING_BAR_WIDTH * (g_loadingStep + 1) / g_loadingStepCount + part * (g_loadingWaitFrames + 1);
                            // Rounding of part times pages can overshoot the next step boundary,
                            // so the fill is capped at stepEnd.
                            if (filled > stepEnd) {
                                filled = stepEnd;
                            }
                        } else {
                            filled = LOADING_BAR_WIDTH * (g_loadingStep + 1) / g_loadingStepCount;
                        }

                        // A full bar is clamped to the bar width and the end-cap frame is drawn
                        // only then.
                        if (filled > LOADING_BAR_WIDTH || filled == LOADING_BAR_WIDTH) {
                            filled = LOADING_BAR_WIDTH;
                            loadingBarSprite.paintFrame(screenGraphics, 2, LOADING_BAR_X + (filled - 2) - 1, LOADING_BAR_Y - 5, 0);
                        }

                        // The clip limits the bar image to the filled width minus a 1 pixel border
                        // on each side; it is restored right after so later drawing is not cut
                        // off.
                        screenGraphics.setClip(LOADING_BAR_X + 1, LOADING_BAR_Y, filled - 2, 13);
                        loadingBarSprite.paintFrame(screenGraphics, 0, LOADING_BAR_X + 1, LOADING_BAR_Y + 1, 0);
                        screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        loadingBarSprite.paintFrame(screenGraphics, 1, 5, LOADING_BAR_Y - 9, 0);
                        loadingBarSprite.paintFrame(screenGraphics, 3, LOADING_BAR_X + (filled - 2) - 5, LOADING_BAR_Y - 1, 0);
                        break;
                    }
                }

                return;
            }
            case 5: {
                switch (messageID) {
                case 0: {
                        setSoftkeys(-1, -1, false);
                        fadeDirection = 1;
                        fadeLevel = 0;
                        // The title music (track 0, looped) starts only when sound is on.
                        if (soundEnabled) {
                            playTrack(0, true);
                        }
                        break;
                    }
                case 1: {
                        int key;
                        // Key codes 11 and 5 both confirm on the title screen and open the main
                        // menu state 6.
                        if ((key = findReleasedKey()) == 11 || key == 5) {
                            requestState(6);
                        }
                        break;
                    }
                case 2: {
                        drawImage(backgroundImage, 0, 0, 20);
                        spriteSheets[1].paintFrame(screenGraphics, 0, getScreenWidth() >> 1, getScreenHeight() >> 2, 0);
                        spriteSheets[6].paintFrame(screenGraphics, 0, 0, 0, 0);
                        drawTextLine(16, 0, getString(124), getScreenWidth() >> 1, TITLE_TEXT_Y, 33);
                        // Bit 512 of the millisecond clock toggles about every half second, making
                        // the prompt blink.
                        if ((getTimeMillis() & 512L) != 0L) {
                            setClip(0, 0, getScreenWidth(), getScreenHeight());
                            drawTextLine(16, 0, getString(19), getScreenWidth() >> 1, getScreenHeight() - 30, 3);
                        }
                        break;
                    }
                case 4: {
                        if (soundEnabled) {
                            playTrack(0, true);
                        }
                        break;
                    }
                case 5: {
                        stopAllChannels();
                        break;
                    }
                }

                return;
            }
            case 6: {
                switch (messageID) {
                case 0: {
                        // The menu music (track 0) restarts unless the previous state was 14 or 15
                        // (help and about) or a track is still playing.
                        if (previousState != 14 && previousState != 15 && !Animation.isPlaying(0) && soundEnabled) {
                            playTrack(0, true);
                        }

                        setMenu(0, menuItems, 3);
                        setSoftkeys(-1, 0, false);
                        setSlotFlags(6, '\uffff', 1, 0);
                        executeSpriteRequests();
                        fadeDirection = 1;
                        fadeLevel = 0;
                        fullRepaint = true;
                        // A non-zero displacedOpponent puts back the opponent id that the versus pick
                        // displaced from opponentIds once, then is cleared so it is not applied again.
                        if (displacedOpponent > 0) {
                            opponentIds[opponentIndex] = displacedOpponent;
                            displacedOpponent = 0;
                        }

                        // The menu item style follows the renderer's current choice; -1 hides the
                        // item instead.
                        switch (Renderer.getChoice()) {
                        case -1: {
                                disableMenuEntry(39, true);
                                break;
                            }
                        case 0: {
                                replaceMenuEntry(39, 1610612775);
                                break;
                            }
                        case 1: {
                                replaceMenuEntry(39, 1610612777);
                                break;
                            }
                        case 2: {
                                replaceMenuEntry(39, 1610612776);
                            }
                        }

                        if (!Renderer.hasChoice()) {
                            disableMenuEntry(42, true);
                        } else {
                            replaceMenuEntry(42, 536870954);
                        }
                        break;
                    }
                case 3: {
                        stopChannel(0);
                        // The current menu cursor is remembered in slot 0 so returning to this
                        // menu restores it.
                        menuSelections[0] = selectedIndex;
                        break;
                    }
                case 1: {
                        // A pending action is the answer to a confirmation dialog started with
                        // setLabelById; actionId names the dialog and actionResult the button chosen.
                        if (actionPending) {
                            actionPending = false;
                            fadeLevel = 0;
                            fadeDirection = 1;
                            // Dialog 20 with answer 1 continues the saved run with its character
                            // (m_PlayerCharaHighscore); answer 0 starts a new run and clears hasProgress.
                            if (actionId == 20 && actionResult == 1) {
                                pendingTransition = 1;
                                targetState = 13;
                                g_loadingSteps = continueSteps;
                                m_playerChara = m_PlayerCharaHighscore;
                                requestState(4);
                            } else if (actionId == 20 && actionResult == 0) {
                                hasProgress = false;
                                m_totalScore = 0;
                                pendingTransition = 1;
                                targetState = 21;
                                g_loadingSteps = charaSelectSteps;
                                requestState(4);
                            }

                            // Dialog 21 accepted resets the main loop; the break skips the
                            // selection update for this frame.
                            if (actionId == 21 && actionResult == 1) {
                                resetLoopState();
                                break;
                            }
                        } else {
                            // Checks the released key against the three key sequences.
                            keySequences: {
                                int codeKey;
                                if ((codeKey = findReleasedKey()) == secretCode1[secretCode1Pos]) {
                                    if (++secretCode1Pos == secretCode1.length) {
                                        secretCode1Pos = 0;
                                        pendingTransition = 2;
                                        setLabel(getString(50));
                                        break keySequences;
                                    }
                                } else if (codeKey != -1) {
                                    secretCode1Pos = 0;
                                }

                                if (codeKey == secretCode2[secretCode2Pos]) {
                                    if (++secretCode2Pos == secretCode2.length) {
                                        secretCode2Pos = 0;
                                        pendingTransition = 2;
                                        setLabel(getString(51));
                                        break keySequences;
                                    }
                                } else if (codeKey != -1) {
                                    secretCode2Pos = 0;
                                }

                                if (codeKey == secretCode3[secretCode3Pos]) {
                                    if (++secretCode3Pos == secretCode3.length) {
                                        secretCode3Pos = 0;
                                        // Only the third sequence unlocks character 9; all three
                                        // show a message dialog (pendingTransition 2).
                                        chara9Unlocked = true;
                                        pendingTransition = 2;
                                        setLabel(getString(51));
                                    }
                                } else if (codeKey != -1) {
                                    secretCode3Pos = 0;
                                }
                            }

                            updateSelection();
                            int key;
                            // Keys 18, 5 and 11 all activate the highlighted item.
                            if ((key = findReleasedKey()) == 18 || key == 5 || key == 11) {
                                // Menu entries are identified by their cell flag value with the
                                // top four bits masked off by 268435455; the remaining number is
                                // the item's label id.
                                if ((menuEntries[selectedIndex] & 268435455) == 68) {
                                    // With a saved run (hasProgress), starting asks for confirmation
                                    // through dialog 20 instead of starting directly.
                                    if (hasProgress) {
                                        gameMode = 0;
                                        setLabelById(20, 1, true);
                                        pendingTransition = 2;
                                    } else {
                                        gameMode = 0;
                                        pendingTransition = 1;
                                        targetState = 21;
                                        g_loadingSteps = charaSelectSteps;
                                        requestState(4);
                                    }
                                } else if ((menuEntries[selectedIndex] & 268435455) == 69) {
                                    gameMode = 1;
                                    menuTicks = 0;
                                    pendingTransition = 1;
                                    targetState = 21;
                                    g_loadingSteps = charaSelectSteps;
                                    requestState(4);
                                } else if ((menuEntries[selectedIndex] & 268435455) == 39 || (menuEntries[selectedIndex] & 268435455) == 40 || (menuEntries[selectedIndex] & 268435455) == 41) {
                                    pendingTransition = 4;
                                    targetState = 20;
                                } else if ((menuEntries[selectedIndex] & 268435455) == 42) {
                                    Renderer.refresh();
                                    stopAllChannels();
                                } else if ((menuEntries[selectedIndex] & 268435455) == 73) {
                                    pendingTransition = 4;
                                    targetState = 7;
                                    menuSelections[1] = 0;
                                } else if ((menuEntries[selectedIndex] & 268435455) == 74) {
                                    pendingTransition = 1;
                                    targetState = 19;
                                    g_loadingSteps = hiScoreSteps;
                                    requestState(4);
                                    menuSelections[1] = 0;
                                } else if ((menuEntries[selectedIndex] & 268435455) == 75) {
                                    pendingTransition = 4;
                                    targetState = 14;
                                } else if ((menuEntries[selectedIndex] & 268435455) == 76) {
                                    pendingTransition = 4;
                                    targetState = 15;
                                } else if ((menuEntries[selectedIndex] & 268435455) == 77) {
                                    pendingTransition = 2;
                                    setLabelById(21, 0, true);
                                }
                            }
                        }

                        updateFade(true);
                        break;
                    }
                case 2: {
                        // A pending clear turns into a forced repaint here, on the paint message.
                        if (clearPending) {
                            fullRepaint = true;
                            clearPending = false;
                        }

                        if (fullRepaint || dirty) {
                            drawBackgroundTop();
                            if (!dialogOpen) {
                                spriteSheets[1].paintFrame(screenGraphics, 0, getScreenWidth() >> 1, getScreenHeight() >> 2, 0);
                                drawOptionList(98);
                                setClip(0, 0, getScreenWidth(), getScreenHeight());
                            }

                            fullRepaint = false;
                        }
                        break;
                    }
                case 4: {
                        if (soundEnabled) {
                            playTrack(0, true);
                        }

                        fullRepaint = true;
                        break;
                    }
                case 5: {
                        stopAllChannels();
                        break;
                    }
                }

                return;
            }
            case 7: {
                runOptionsStep(messageID);
                return;
            }
            case 9: {
                switch (messageID) {
                case 0: {
                        setMenu(-1, soundMenuItems, 3);
                        // The sound menu opens with the cursor on the current setting: item 0 when
                        // sound is on, item 1 when off.
                        selectedIndex = soundEnabled ? 0 : 1;
                        setSoftkeys(2, 0, false);
                        fadeDirection = 1;
                        fadeLevel = 0;
                        fullRepaint = true;
                        break;
                    }
                case 1: {
                        updateSelection();
                        int key;
                        if ((key = findReleasedKey()) == 18 || key == 5 || key == 11) {
                            // Items 15 and 16 switch sound on and off, but only while subPhase is
                            // 1; in any case the menu then returns to state 7.
                            if ((menuEntries[selectedIndex] & 268435455) == 15) {
                                switch (subPhase) {
                                case 1: {
                                        soundEnabled = true;
                                        playTrack(16);
                                        break;
                                    }
                                }
                            } else if ((menuEntries[selectedIndex] & 268435455) == 16) {
                                switch (subPhase) {
                                case 1: {
                                        stopAllChannels();
                                        soundEnabled = false;
                                        break;
                                    }
                                }
                            }

                            pendingTransition = 4;
                            targetState = 7;
                        } else if (key == 19) {
                            pendingTransition = 4;
                            targetState = 7;
                        }

                        updateFade(true);
                        break;
                    }
                case 2: {
                        if (fullRepaint || dirty) {
                            setClip(0, 0, getScreenWidth(), getScreenHeight());
                            setColor(0);
                            fillRect(0, 0, getScreenWidth(), getScreenHeight());
                            drawMenuPanel(-2147482328, -16711936, 100, MENU_BASE_Y);
                            spriteSheets[16].setPalette(1);
                            spriteSheets[16].drawText(screenGraphics, getString(10), SCREEN_WIDTH / 2, 5, 1);
                            spriteSheets[16].setPalette(0);
                            drawOptionList(MENU_BASE_Y + 50);
                            setClip(0, 0, getScreenWidth(), getScreenHeight());
                            fullRepaint = false;
                        }
                        break;
                    }
                }

                return;
            }
            case 10: {
                switch (messageID) {
                case 0: {
                        setMenu(2, pauseMenuItems, 3);
                        setSoftkeys(2, 0, false);
                        fadeDirection = 1;
                        fadeLevel = 0;
                        pendingTransition = 0;
                        fullRepaint = true;
                        // Coming from the game state 13 resets the cursor to the first item.
                        if (previousState == 13) {
                            scrollOffset = 0;
                            selectedIndex = 0;
                        }
                        break;
                    }
                case 3: {
                        // The pause menu cursor is stored in slot 2 for the next entry.
                        menuSelections[2] = selectedIndex;
                        break;
                    }
                case 1: {
                        if (actionPending) {
                            actionPending = false;
                            fadeLevel = 0;
                            fadeDirection = 1;
                            // Dialog 57 accepted goes to the loader with the mainMenuSteps steps and
                            // then state 6; the break skips later checks.
                            if (actionId == 57 && actionResult == 1) {
                                g_loadingSteps = mainMenuSteps;
                                targetState = 6;
                                requestState(4);
                                break;
                            }

                            if (actionId == 78 && actionResult == 1) {
                                pendingTransition = 1;
                                g_loadingSteps = rematchSteps;
                                targetState = 13;
                                requestState(4);
                            }

                            if (actionId == 21 && actionResult == 1) {
                                resetLoopState();
                                break;
                            }
                        } else {
                            updateSelection();
                            int key;
                            if ((key = findReleasedKey()) == 18 || key == 5 || key == 11) {
                                playTrack(16);
                                if ((menuEntries[selectedIndex] & 268435455) == 55) {
                                    pendingTransition = 4;
                                    targetState = 13;
                                } else if ((menuEntries[selectedIndex] & 268435455) == 10) {
                                    // Opening the sound menu from here sets subPhase 1 so its
                                    // on/off items take effect.
                                    pendingTransition = 4;
                                    targetState = 12;
                                    subPhase = 1;
                                } else if ((menuEntries[selectedIndex] & 268435455) == 78) {
                                    pendingTransition = 2;
                                    setLabelById(78, 0, true);
                                } else if ((menuEntries[selectedIndex] & 268435455) == 75) {
                                    pendingTransition = 4;
                                    targetState = 14;
                                } else if ((menuEntries[selectedIndex] & 268435455) == 36) {
                                    pendingTransition = 2;
                                    setLabelById(57, 0, true);
                                } else if ((menuEntries[selectedIndex] & 268435455) == 77) {
                                    pendingTransition = 2;
                                    setLabelById(21, 0, true);
                                }
                            } else if (key == 19) {
                                pendingTransition = 4;
                                targetState = 13;
                            }

                            updateFade(true);
                        }
                        break;
                    }
                case 2: {
                        if (fullRepaint || dirty) {
                            this.drawGameScreen();
                            if (!dialogOpen) {
                                drawMenuPanel(-2147482328, -16711936, 120, PAUSE_MENU_Y);
                                drawOptionList(PAUSE_MENU_Y + 60);
                                setClip(0, 0, getScreenWidth(), getScreenHeight());
                            }

                            fullRepaint = false;
                        }
                        break;
                    }
                }

                return;
            }
            case 11: {
                runGameOptionsStep(messageID);
                return;
            }
            case 12: {
                runPauseSoundStep(messageID);
                return;
            }
            case 13: {
                switch (messageID) {
                case 0: {
                        // State 13 is the game; entering it clears the four-key combination
                        // progress and restarts the piece cycle at 1.
                        hintFrameCount = 0;

                        for (int i = 0; i < 4; ++i) {
                            keyDown[i] = false;
                        }

                        cycleIndex = 1;
                        energy = 0;
                        health = 0;
                        break;
                    }
                case 1: {
                        // screenMode 1 is the intro animation, during which the board does not
                        // update.
                        if (screenMode != 1) {
                            // About every 20 frames, with roughly even odds, up to 1 to 6 unlocked
                            // type 0 tiles flash; the labelled break stops the scan once the limit
                            // is reached.
                            if (elapsedFrames % 20 == 0 && randomInRange(0, 100) <= 50) {
                                int flashLimit = randomInRange(1, 6);
                                int flashed = 0;
                                flashLoop: for (int col = 0; col < 6; ++col) {
                                    for (int row = 0; row < 27; ++row) {
                                        if (board[col][row] != null && board[col][row].type == 0 && randomInRange(0, 30) >= 20 && !board[col][row].shimmering) {
                                            ++flashed;
                                            board[col][row].flash();
                                            if (flashed >= flashLimit) {
                                                break flashLoop;
                                            }
                                        }
                                    }
                                }
                            }

                            setSoftkeys(-1, -2, false);
                            // The progress bars run only in modes 0 to 2; phase 0 fills the enemy
                            // HP bar by 35 units a frame until it reaches the 1200 cap.
                            if (gameMode == 0 || gameMode == 1 || gameMode == 2) {
                                switch (barPhase) {
                                case 0: {
                                        barAccum += 35;
                                        if (barAccum >= 1200) {
                                            barAccum = 1200;
                                            barPhase = 1;
                                        }

                                        // The bar is scaled from 0..1200 into 0..barWidth
                                        // pixels. Example: barAccum 600 with barWidth 60 gives
                                        // 30.
                                        health = barAccum * barWidth / 1200;
                                        break;
                                    }
                                default: {
                                        if (attackGauge < 830) {
                                            // attackGauge runs 0..830 and maps to the bar width; 830
                                            // or more is drawn full.
                                            energy = (attackGauge * barWidth - 1) / 830;
                                        } else {
                                            energy = barWidth;
                                        }

                                        if (m_EnemyHp < 1200) {
                                            health = m_EnemyHp * barWidth / 1200;
                                        } else {
                                            health = barWidth;
                                        }
                                    }
                                }
                            }

                            // The board is 6 columns by 27 rows; every present tile animates each
                            // frame, plus the two preview and two falling pieces.
                            for (int col = 0; col < 6; ++col) {
                                for (int row = 0; row < 27; ++row) {
                                    if (board[col][row] != null) {
                                        board[col][row].update();
                                    }
                                }
                            }

                            if (nextPieces[0] != null) {
                                nextPieces[0].update();
                            }

                            if (nextPieces[1] != null) {
                                nextPieces[1].update();
                            }

                            if (activePieceB != null) {
                                activePieceB.update();
                            }

                            if (activePieceA != null) {
                                activePieceA.update();
                            }
                        }

                        // During play (not the intro, win or loss), pressing four keys (each checked
                        // only until pressed) wins the level at once (screenMode 6). The offsets map index 0..3
                        // to key codes 7, 15, 14 and 12.
                        if (m_debugKeysEnabled && boardShown && screenMode != 6 && screenMode != 5) {
                            int keyOffset = 0;

                            int i;
                            for (i = 0; i < 4; ++i) {
                                if (!keyDown[i]) {
                                    if (i == 1) {
                                        keyOffset = 8;
                                    } else if (i == 2) {
                                        keyOffset = 7;
                                    } else if (i == 3) {
                                        keyOffset = 5;
                                    }

                                    keyDown[i] = isPressedOnce(keyOffset + 7);
                                }
                            }

                            if (keyDown[0] && keyDown[1] && keyDown[2] && keyDown[3]) {
                                screenMode = 6;
                                effectSprite.setAnimation(1, 1);

                                for (i = 0; i < 4; ++i) {
                                    keyDown[i] = false;
                                }
                            }
                        }

                        // screenMode is the game sub-state: 0 falling, 1 intro, 4 landing and
                        // clearing, 5 lost, 6 won, 14 level start.
                        switch (screenMode) {
                        case 0: {
                                if (counterGems > 0) {
                                    bannerSprite.update(frameDeltaMs);
                                    if (counterGems <= 10) {
                                        bannerSprite.setAnimation(4, -1);
                                    } else if (counterGems <= 30) {
                                        bannerSprite.setAnimation(5, -1);
                                    } else {
                                        bannerSprite.setAnimation(6, -1);
                                    }
                                }

                                if (isReleased(18)) {
                                    stopAllChannels();
                                    requestState(10);
                                }

                                comboCount = 0;
                                // Highest key index that is currently down, or -1.
                                int heldKey = keyCount;
                                while (true) {
                                    if (--heldKey < 0) {
                                        heldKey = -1;
                                        break;
                                    }
                                    if (keyStates[heldKey] > 0) {
                                        break;
                                    }
                                }

                                // shiftBusy (busy) allows one sideways move at a time: a Tile clears it
                                // when its slide ends, and state 4 clears it. Keys 3 or 10 move left,
                                // 4 or 12 right, only if both halves fit and stay in columns 0..5.
                                if (heldKey == 3 && !shiftBusy || heldKey == 10 && !shiftBusy) {
                                    if (activePieceA.column > 0 && activePieceB.column > 0 && canPlace(activePieceB, -1, 0) && canPlace(activePieceA, -1, 0)) {
                                        shiftBusy = true;
                                        activePieceA.shift(-1);
                                        activePieceB.shift(-1);
                                    }
                                } else if ((heldKey == 4 && !shiftBusy || heldKey == 12 && !shiftBusy) && activePieceA.column < 5 && activePieceB.column < 5 && canPlace(activePieceB, 1, 0) && canPlace(activePieceA, 1, 0)) {
                                    shiftBusy = true;
                                    activePieceA.shift(1);
                                    activePieceB.shift(1);
                                }

                                // Key 16 rotates the pair one way and 5, 11 or 17 the other; piece
                                // A is the pivot. When the turn is blocked against a wall, the
                                // pivot itself is moved so the pair still turns.
                                if (isPressedOnce(16)) {
                                    if (activePieceA.column == activePieceB.column) {
                                        if (activePieceA.row < activePieceB.row) {
                                            if (activePieceA.column != 5 && canPlace(activePieceA, 1, 0)) {
                                                ++activePieceB.column;
                                                --activePieceB.row;
                                            } else if (activePieceA.column != 0 && canPlace(activePieceA, -1, 0)) {
                                                --activePieceA.column;
                                                --activePieceB.row;
                                            } else {
                                                ++activePieceA.row;
                                                --activePieceB.row;
                                            }
                                        } else if (activePieceA.column != 0 && canPlace(activePieceA, -1, 0)) {
                                            --activePieceB.column;
                                            ++activePieceB.row;
                                        } else if (activePieceA.column != 5 && canPlace(activePieceA, 1, 0)) {
                                            ++activePieceA.column;
                                            ++activePieceB.row;
                                        } else {
                                            --activePieceA.row;
                                            ++activePieceB.row;
                                        }
                                    } else if (activePieceA.column < activePieceB.column) {
                                        if (canPlace(activePieceA, 0, -1)) {
                                            --activePieceB.column;
                                            --activePieceB.row;
                                        } else if (activePieceA.row != 26 && canPlace(activePieceA, 0, 1)) {
                                            ++activePieceA.row;
                                            --activePieceB.column;
                                        }
                                    } else if (activePieceA.row != 26 && canPlace(activePieceA, 0, 1)) {
                                        ++activePieceB.column;
                                        ++activePieceB.row;
                                    } else if (canPlace(activePieceA, 0, -1)) {
                                    }
                                } else if (isPressedOnce(5) || isPressedOnce(11) || isPressedOnce(17)) {
                                    if (activePieceA.column == activePieceB.column) {
                                        if (activePieceA.row < activePieceB.row) {
                                            if (activePieceA.column != 0 && canPlace(activePieceA, -1, 0)) {
                                                --activePieceB.column;
                                                --activePieceB.row;
                                            } else if (activePieceA.column != 5 && canPlace(activePieceA, 1, 0)) {
                                                ++activePieceA.column;
                                                --activePieceB.row;
                                            } else {
                                                ++activePieceA.row;
                                                --activePieceB.row;
                                            }
                                        } else if (activePieceA.column != 5 && canPlace(activePieceA, 1, 0)) {
                                            ++activePieceB.column;
                                            ++activePieceB.row;
                                        } else if (activePieceA.column != 0 && canPlace(activePieceA, -1, 0)) {
                                            --activePieceA.column;
                                            ++activePieceB.row;
                                        } else {
                                            --activePieceA.row;
                                            ++activePieceB.row;
                                        }
                                    } else if (activePieceA.column > activePieceB.column) {
                                        if (canPlace(activePieceA, 0, -1)) {
                                            ++activePieceB.column;
                                            --activePieceB.row;
                                        } else if (activePieceA.row != 26 && canPlace(activePieceA, 0, 1)) {
                                            ++activePieceA.row;
                                            ++activePieceB.column;
                                        }
                                    } else if (activePieceA.row != 26 && canPlace(activePieceA, 0, 1)) {
                                        --activePieceB.column;
                                        ++activePieceB.row;
                                    } else if (canPlace(activePieceA, 0, -1)) {
                                    }
                                }

                                // Keys 2 or 14 soft-drop, 1 or 8 hard-drop; with neither, both
                                // halves take their normal gravity step.
                                if (heldKey != 2 && heldKey != 14) {
                                    if (heldKey != 1 && heldKey != 8) {
                                        activePieceA.fall();
                                        activePieceB.fall();
                                    } else if (!shiftBusy) {
                                        // probingDrop is raised while canPlace is probed for the drop;
                                        // the hard drop adds 10 points and goes straight to
                                        // landing.
                                        probingDrop = true;

                                        while (canPlace(activePieceB, 0, 1) && canPlace(activePieceA, 0, 1)) {
                                            ++activePieceB.row;
                                            ++activePieceA.row;
                                        }

                                        probingDrop = false;
                                        this.landSoundPending = true;
                                        screenMode = 4;
                                        score += 10;
                                    }
                                } else {
                                    System.out.println("holdTimeDown: " + holdStartTime);
                                    // A held soft-drop steps once at once, then steps each frame;
                                    // held for 300 ms or more it becomes a hard drop.
                                    if (holdStartTime == 0L) {
                                        if (canPlace(activePieceB, 0, 1) && canPlace(activePieceA, 0, 1)) {
                                            activePieceA.softDrop();
                                            activePieceB.softDrop();
                                        }

                                        holdStartTime = getTimeMillis();
                                    } else {
                                        if (getTimeMillis() - holdStartTime >= 300L) {
                                            if (!shiftBusy) {
                                                probingDrop = true;

                                                while (canPlace(activePieceB, 0, 1) && canPlace(activePieceA, 0, 1)) {
                                                    ++activePieceB.row;
                                                    ++activePieceA.row;
                                                }

                                                probingDrop = false;
                                                this.landSoundPending = true;
                                                screenMode = 4;
                                                score += 10;
                                                holdStartTime = 0L;
                                            }
                                        } else if (canPlace(activePieceB, 0, 1) && canPlace(activePieceA, 0, 1)) {
                                            activePieceA.softDrop();
                                            activePieceB.softDrop();
                                        }
                                    }
                                }

                                activePieceA.setActive(true);
                                activePieceB.setActive(false);
                                if (isReleased(2) || isReleased(14)) {
                                    holdStartTime = 0L;
                                }

                                // probingDrop is set while probing whether both halves can still fall;
                                // if not, their last move is undone and landing starts.
                                probingDrop = true;
                                if (canPlace(activePieceB, 0, 1) && canPlace(activePieceA, 0, 1)) {
                                    System.out.println("How aerkljhfla;jldfk");
                                    activePieceA.settle();
                                    activePieceB.settle();
                                } else {
                                    activePieceA.revert();
                                    activePieceB.revert();
                                    this.landSoundPending = true;
                                    screenMode = 4;
                                    activePieceA.setActive(false);
                                    activePieceB.setActive(false);
                                }

                                probingDrop = false;
                                ++this.spawnScanFrames;
                                if (gameMode == 0 || gameMode == 1 || gameMode == 2) {
                                    // The attack gauge fills each frame at the opponent's rate
                                    // (Levels column 0).
                                    attackGauge += getLevelValue(opponentIds[opponentIndex], 0, opponentIndex);
                                }

                                long now = getTimeMillis();
                                // playSeconds counts elapsed seconds of play, taken once per second
                                // of clock time.
                                if (now - lastTickTime > 1000L) {
                                    lastTickTime = now;
                                    ++playSeconds;
                                }
                                break;
                            }
                        case 1: {
                                if (musicStartPending) {
                                    playTrack(3, false);
                                    musicStartPending = false;
                                }

                                effectSprite.update(frameDeltaMs);
                                if (isReleased(5) || isReleased(11)) {
                                    setSoftkeys(-1, 0, false);
                                    effectSprite.setAnimation(1, 1);
                                    pressHintShown = false;
                                }

                                // When the intro animation ends on frame 1, play starts: mode 0
                                // saves the run as in progress.
                                if (effectSprite.isAtEnd() && effectSprite.getAnimation() == 1) {
                                    musicStartPending = true;
                                    screenMode = 14;
                                    setSoftkeys(-1, -2, false);
                                    if (gameMode == 0) {
                                        hasProgress = true;
                                        saveGame();
                                    }

                                    pressHintShown = true;
                                    boardShown = true;
                                    effectSprite.setSprite(spriteSheets[13]);
                                    effectSprite.setPosition(BANNER_OFFSET_X, BANNER_OFFSET_Y);
                                    effectSprite.setAnimation(0, 1);
                                    bannerSprite = new Animation(spriteSheets[13], 0, 0);
                                    bannerSprite.setPosition(16, 6);
                                    g_loadingSteps = null;
                                    cursorAnim = new Animation(spriteSheets[9], 0, 0);
                                    cursorAnim.setAnimation(2, -1);
                                    rivalCursorAnim = new Animation(spriteSheets[9], 0, 0);
                                    rivalCursorAnim.setAnimation(3, -1);
                                    g_fieldSprite = spriteSheets[11];
                                    backgroundSprite = spriteSheets[7 + g_backgroundVariant];
                                    drawItemPreview();
                                    stopChannel(0);
                                }
                                break;
                            }
                        case 4: {
                                shiftBusy = false;
                                long now = getTimeMillis();
                                holdStartTime = 0L;
                                if (now - lastTickTime > 1000L) {
                                    lastTickTime = now;
                                    ++playSeconds;
                                }

                                if (isReleased(18)) {
                                    requestState(10);
                                }

                                // On the first landing frame the pair is written into the board,
                                // the preview pieces become the new pair, and it spawns at rows 13
                                // and 14.
                                if (animStep == 0) {
                                    board[activePieceA.column][activePieceA.row] = activePieceA;
                                    board[activePieceB.column][activePieceB.row] = activePieceB;
                                    ++placedCount;
                                    activePieceB = nextPieces[0];
                                    activePieceA = nextPieces[1];
                                    activePieceA.row = 14;
                                    activePieceB.row = 13;
                                    tickTimers();
                                }

                                // The landing sound plays once per landing when no moves remain
                                // and sound is on.
                                if (!hasPossibleMoves()) {
                                    if (this.landSoundPending && soundEnabled) {
                                        playTrack(20);
                                        this.landSoundPending = false;
                                        System.out.println("Testttttttttttttt Helooooooooooo");
                                    }
                                } else {
                                    this.landSoundPending = false;
                                }

                                // At step 6 gravity is applied and specials resolve: type 6 tiles
                                // join neighbours; a type 7 tile (diamond) clears every gem of the
                                // colour of the tile beneath it, or scores 10000 when in the bottom row 26.
                                if (animStep == 6) {
                                    applyGravity(0, 0, 6, 26);
                                    this.formPowerGems();

                                    for (int col = 0; col < 6; ++col) {
                                        for (int row = 26; row >= 0; --row) {
                                            if (board[col][row] != null && board[col][row].type == 6) {
                                                this.markConnected(board[col][row]);
                                            } else if (board[col][row] != null && board[col][row].type == 7) {
                                                board[col][row].markRemoved();
                                                this.crashSoundPending = true;
                                                if (row < 26) {
                                                    clearColor(board[col][row + 1].color);
                                                } else {
                                                    score += 10000;
                                                }

                                                this.markConnected(board[col][row]);
                                                board[col][row].markRemoved();
                                            }
                                        }
                                    }

                                    if (this.crashSoundPending && soundEnabled) {
                                        playTrack(18);
                                        this.crashSoundPending = false;
                                    }
                                }

                                // Step 11 waits until the board stops moving, then scores and
                                // removes marked tiles; a removal sends animStep back to 1 to
                                // chain again.
                                if (++animStep == 11) {
                                    if (!this.isClearAnimationDone()) {
                                        --animStep;
                                        break;
                                    }

                                    calculateScore();
                                    removeMarkedTiles();
                                    if (animStep == 1) {
                                        ++comboCount;
                                    }
                                }

                                if (animStep == 12) {
                                    if (comboCount > 0) {
                                        // Each chain after the first is worth 200 points, capped
                                        // at 4000. Example: a chain of 5 adds 800.
                                        if ((comboCount - 1) * 200 > 4000) {
                                            score += 4000;
                                            attackPoints += 4000;
                                        } else {
                                            score += (comboCount - 1) * 200;
                                            attackPoints += (comboCount - 1) * 200;
                                        }
                                    }

                                    if (comboCount > maxChain) {
                                        maxChain = comboCount;
                                    }

                                    comboCount = 0;
                                    if (maxChain > bestChain) {
                                        bestChain = maxChain;
                                    }

                                    attackPoints = 0;
                                    animStep = 0;
                                    screenMode = 0;
                                    // A tile left in column 3, row 14 (the spawn point) ends the
                                    // game.
                                    if (board[3][14] != null) {
                                        screenMode = 5;
                                        effectSprite.setAnimation(1, 1);
                                    } else {
                                        nextPieces[0] = new Tile();
                                        nextPieces[1] = new Tile();
                                        ++cycleIndex;
                                        // Every 24th pair gives a type 7 special as the second
                                        // piece; the cycle wraps after 25.
                                        if (cycleIndex == 24) {
                                            nextPieces[1].type = 7;
                                            nextPieces[1].setActive(false);
                                        }

                                        if (cycleIndex == 25) {
                                            cycleIndex = 0;
                                        }

                                        nextPieces[0].showAsPreview(65, 6);
                                        nextPieces[1].showAsPreview(65, 16);
                                    }

                                    m_Destroy = 0;
                                    if (gameMode == 0 || gameMode == 1 || gameMode == 2) {
                                        if (counterGems > 0) {
                                            this.dropCounterGems();
                                        }

                                        // When the attack gauge is full (830), counter gems are added
                                        // (Levels column 1) and the gauge restarts.
                                        if (attackGauge >= 830) {
                                            attackGauge = 0;
                                            counterGems += getLevelValue(opponentIds[opponentIndex], 1, opponentIndex);
                                        }

                                        // An empty bar ends the level with a win.
                                        if (m_EnemyHp == 0 || health == 0) {
                                            screenMode = 6;
                                            effectSprite.setAnimation(1, 1);
                                            stopChannel(0);
                                            playTrack(19);
                                        }
                                    }
                                }
                                break;
                            }
                        case 5: {
                                setSoftkeys(-1, -1);
                                effectSprite.update(frameDeltaMs);
                                // After the ending animation reaches frame 1 the result frames
                                // play; a confirm key then goes through the loader to state 24.
                                if (isComplete(effectSprite) && effectSprite.getAnimation() == 1) {
                                    effectSprite.setAnimation(10, 1);
                                    effectSprite.setPosition(WIN_LOSE_POS_X - 4, WIN_LOSE_POS_Y);
                                }

                                if (effectSprite.getAnimation() != 1 && (isComplete(effectSprite) || effectSprite.getAnimation() != 1) && (isReleased(5) || isReleased(11))) {
                                    pendingTransition = 1;
                                    targetState = 24;
                                    g_loadingSteps = resultSteps;
                                    requestState(4);
                                }
                                break;
                            }
                        case 6: {
                                setSoftkeys(-1, -1);
                                effectSprite.update(frameDeltaMs);
                                if (isComplete(effectSprite) && effectSprite.getAnimation() == 1) {
                                    effectSprite.setAnimation(8, 1);
                                    effectSprite.setPosition(WIN_LOSE_POS_X - 2, WIN_LOSE_POS_Y);
                                    winSoundPending = true;
                                }

                                if (effectSprite.getAnimation() != 1 && (isComplete(effectSprite) || effectSprite.getAnimation() != 1)) {
                                    if (winSoundPending) {
                                        playTrack(23);
                                        winSoundPending = false;
                                    }

                                    if (!isReleased(5) && !isReleased(11)) {
                                        break;
                                    }

                                    pendingTransition = 1;
                                    targetState = 22;
                                    g_loadingSteps = resultSteps;
                                    requestState(4);
                                }
                                break;
                            }
                        case 14: {
                                if (isReleased(18)) {
                                    stopAllChannels();
                                    requestState(10);
                                }

                                if (musicStartPending && soundEnabled) {
                                    playTrack(3 + opponentIds[opponentIndex], false);
                                    musicStartPending = false;
                                }

                                effectSprite.update(frameDeltaMs);
                                // Play resumes once the start animation ends and the HP bar
                                // has reached its full width (65).
                                if (effectSprite.isAtEnd() && health >= 65) {
                                    screenMode = 0;
                                    winSoundPending = true;
                                }
                                break;
                            }
                        }
                        break;
                    }
                case 2: {
                        this.drawGameScreen();
                        break;
                    }
                case 4: {
                        // Leaving the game pauses into state 10 except during intro, win or loss.
                        if (screenMode != 1 && screenMode != 6 && screenMode != 5) {
                            requestState(10);
                        }
                        break;
                    }
                }

                return;
            }
            case 14: {
                switch (messageID) {
                case 0: {
                        setSoftkeys(2, -1, false);
                        helpLabel = 126;
                        shownText = getString(126);
                        textLayout = spriteSheets[16].layoutText(shownText, getScreenWidth() - 10, 0);
                        break;
                    }
                case 1: {
                        boolean pageChanged = false;
                        int key;
                        if ((key = findReleasedKey()) == 19) {
                            if (previousState == 6) {
                                playTrack(0, true);
                                requestState(6);
                            } else {
                                requestState(10);
                            }
                        }

                        if (key == 1 || key == 8) {
                            pageChanged = true;
                            // Help pages are labels 126 to 146, 21 pages; paging stops at either
                            // end.
                            if (helpLabel > 126) {
                                --helpLabel;
                            }
                        }

                        if (key == 2 || key == 14) {
                            pageChanged = true;
                            if (helpLabel < 146) {
                                ++helpLabel;
                            }
                        }

                        if (pageChanged) {
                            shownText = getString(helpLabel);
                            textLayout = spriteSheets[16].layoutText(shownText, getScreenWidth() - 10, 0);
                        }
                        break;
                    }
                case 2: {
                        setClip(0, 0, getScreenWidth(), getScreenHeight());
                        setColor(0);
                        fillRect(0, 0, getScreenWidth(), getScreenHeight());
                        // The page shown is 1-based. Example: label 130 shows 5/21.
                        int page = helpLabel - 126 + 1;
                        m_fontMain.drawText(screenGraphics, (page + "/" + 21), 12, 10, 3);
                        if (helpLabel == 126) {
                            // The up arrow is hidden on the first page and the down arrow on the
                            // last.
                            spriteSheets[3].paintFrame(screenGraphics, 3, getScreenWidth() >> 1, HELP_DOWN_ARROW_Y, 0);
                        } else if (helpLabel < 146) {
                            spriteSheets[3].paintFrame(screenGraphics, 2, getScreenWidth() >> 1, 5, 0);
                            spriteSheets[3].paintFrame(screenGraphics, 3, getScreenWidth() >> 1, HELP_DOWN_ARROW_Y, 0);
                        } else {
                            spriteSheets[3].paintFrame(screenGraphics, 2, getScreenWidth() >> 1, 5, 0);
                        }

                        spriteSheets[16].setPalette(0);
                        spriteSheets[16].drawWrapped(screenGraphics, shownText, textLayout, getScreenWidth() >> 1, HELP_TEXT_Y, 0, 11, 3);
                        break;
                    }
                }

                return;
            }
            case 15: {
                switch (messageID) {
                case 0: {
                        initScrollBuffer();
                        if (!endingCredits) {
                            setSoftkeys(2, -1, false);
                        } else {
                            setSoftkeys(-1, 4);
                        }

                        shownText = getString(123);
                        // The about text gets the application version from the MIDlet-Version
                        // property.
                        shownText = formatString(shownText, (new String[] {
                                appMidlet.getAppProperty("MIDlet-Version")
                        }));
                        textLayout = spriteSheets[16].layoutText(shownText, getScreenWidth() - 20, 0);
                        aboutLineCount = textLayout[0];
                        g_loadingStep = 50;
                        break;
                    }
                case 1: {
                        int key = findReleasedKey();
                        int speed = 1;
                        if (isHeld(2) || isHeld(14)) {
                            speed = 2;
                        }

                        if (!endingCredits) {
                            if (key == 19) {
                                playTrack(0, true);
                                requestState(6);
                                releaseScrollBuffer();
                            }
                        } else if (isReleased(5) || isReleased(11) || isReleased(18)) {
                            // When the credits follow the ending, a confirm key leaves them: to
                            // state 25 when the portal is ready, else to the high scores (19) on a
                            // new record, else to the main menu (6).
                            if (Renderer.isReady()) {
                                requestState(25);
                            } else if (updateHiScore()) {
                                System.out.println("HEllo1111111111111");
                                pendingTransition = 0;
                                targetState = 19;
                                g_loadingSteps = hiScoreSteps;
                                m_totalScore = 0;
                                saveGame();
                                requestState(4);
                            } else {
                                System.out.println("HEllo22222222222222");
                                m_totalScore = 0;
                                saveGame();
                                pendingTransition = 0;
                                targetState = 6;
                                g_loadingSteps = mainMenuSteps;
                                requestState(4);
                            }

                            endingCredits = false;
                        }

                        if (m_ScrollOffset >= aboutLineCount + 3) {
                            m_ScrollOffset = 0;
                        }

                        m_ScrollY += speed;
                        // m_ScrollY runs 0..135 and m_ScrollLine is its twelfth, 0..11; a text line
                        // is drawn when m_ScrollLine equals m_ScrollCount, which wraps at 11.
                        if (m_ScrollY >= 136) {
                            m_ScrollY = 0;
                        }

                        m_ScrollLine = m_ScrollY / 12;
                        if (m_ScrollCount == 11) {
                            m_ScrollCount = 0;
                        }

                        if (m_ScrollLine == m_ScrollCount) {
                            drawScrollText();
                        }
                        break;
                    }
                case 2: {
                        drawBackgroundTop();
                        spriteSheets[16].setPalette(1);
                        spriteSheets[16].drawText(screenGraphics, getString(76), SCREEN_WIDTH / 2, 5, 1);
                        spriteSheets[16].setPalette(0);
                        setClip(0, 10, SCREEN_WIDTH, SCREEN_HEIGHT - 30);
                        drawScrollBackground();
                        break;
                    }
                case 3: {
                        releaseScrollBuffer();
                        break;
                    }
                }

                return;
            }
            case 19: {
                runHighScoreStep(messageID);
                return;
            }
            case 20: {
                runMoreGamesStep(messageID);
                return;
            }
            case 21: {
                runCharacterSelectStep(messageID);
                return;
            }
            case 22: {
                runScoreStep(messageID);
                return;
            }
            case 23: {
                runEndingStep(messageID);
                return;
            }
            case 24: {
                runContinueStep(messageID);
                return;
            }
            case 25: {
                runPortalNoticeStep(messageID);
                return;
            }
            }
        } catch (Exception ex) {
            // Every exception from any state handler is caught here so one failing frame does not
            // stop the loop; only the stack trace is printed.
            ex.printStackTrace();
        }

    }



    private static int m_totalDestroyed;

    private static int g_iframeshalt;

    // versus (gameMode 1): character of the second pick (1-based)

    private static int m_rivalChara;
    private static int g_restoreboardheight;
    private static int g_boardCounter;

    private static boolean g_bpopuped;

    private static int[] g_workTable;
    private static int[] g_tempTable;

    // Step 142 of the ending list: its loads are done by the steps before it, and the loader
    // ends by itself when the list runs out.
    private static void finishLoading() {
    }

    private static boolean g_bloaded;

    private static boolean g_bquit;

    private static void setSoftkeys(int right, int left, boolean flag) {
        g_leftSoftkey = left;
        g_rightSoftkey = right;
        g_bsoftkeyFlag = flag;
    }

    private static void setSoftkeys(int right, int left) {
        setSoftkeys(right, left, false);
    }

    private static void drawSoftkeys() {
        if (spriteSheets != null && spriteSheets[16] != null) {
            spriteSheets[16].setPalette(0);
            if (g_leftSoftkey != -1) {
                if (g_leftSoftkey == -2) {
                    screenGraphics.setColor(8092539);
                    fillTriangle(1, screenHeight - 10, 11, screenHeight - 10, 6, screenHeight - 1 - 1);
                    screenGraphics.setColor(16777215);
                    fillTriangle(3, screenHeight - 10 + 2 - 1, 9, screenHeight - 10 + 2 - 1, 6, screenHeight - 4);
                } else if (g_leftSoftkey == 0) {
                    spriteSheets[0].paintFrame(screenGraphics, 0, 1, GameConstants.SCREEN_HEIGHT - 10, 0);
                } else if (g_leftSoftkey == 4) {
                    spriteSheets[0].paintFrame(screenGraphics, 2, 1, GameConstants.SCREEN_HEIGHT - 10, 0);
                }
            }
            if (g_rightSoftkey != -1) {
                if (g_rightSoftkey == -2) {
                    screenGraphics.setColor(16777215);
                    fillTriangle(screenWidth - 10 + 1, screenHeight - 10 + 1, screenWidth - 1, screenHeight - 10 + 1, screenWidth - 5 + 1, screenHeight - 1);
                    return;
                }
                spriteSheets[0].paintFrame(screenGraphics, 1, GameConstants.SCREEN_WIDTH - 11 - 1, GameConstants.SCREEN_HEIGHT - 10, 0);
            }
        }
    }

    /**
     * Runs the loading-script entry at g_loadingStep. A step that sets g_bloadingBusy is repeated
     * on the next call instead of advancing, and any exception is printed and the script moves on
     * as if the step had finished.
     */
    private static void runScriptStep() {
        try {
            // The step codes are sparse. A code with no case falls to default, does nothing and
            // still counts as one step.
            switch (g_loadingSteps[g_loadingStep]) {
                case 0:
                    closeArchive();
                    break;
                case 1:
                    openArchive("/2");
                    break;
                case 2:
                    openArchive("/10");
                    break;
                case 20:
                    for (int i = 0; i < 15; i++) {
                        // Every one of the first 15 slots whose flags have neither 0x04 nor 0x40
                        // set gets a full unload request with all 16 palette bits.
                        if ((g_slotFlags[i] & 0x44) == 0) {
                            setSlotFlags(i, 65535, 1, 0);
                        }
                    }
                    // findNextActiveSlot(slot) starts at the slot it just returned, so it only
                    // moves on once processSpriteRequest clears that slot's request bits. A slot
                    // whose request bits stay set keeps this loop going.
                    for (int slot = findNextActiveSlot(0); slot != -1; slot = findNextActiveSlot(slot)) {
                        processSpriteRequest(slot);
                    }
                    break;
                case 30:
                    {
                        StringBuffer buffer = new StringBuffer().append("/");
                        String langFile;
                        switch (g_language) {
                            case 0:
                                langFile = langCodeEN;
                                break;
                            case 1:
                                langFile = langCodeDE;
                                break;
                            case 2:
                                langFile = langCodeFR;
                                break;
                            case 3:
                                langFile = langCodeIT;
                                break;
                            case 4:
                                langFile = langCodeES;
                                break;
                            case 5:
                                langFile = langCodeBR;
                                break;
                            case 6:
                                langFile = langCodePT;
                                break;
                            case 7:
                                langFile = langCodeJP;
                                break;
                            case 8:
                                langFile = langCodeCN;
                                break;
                            case 9:
                                langFile = langCodeKR;
                                break;
                            case 10:
                                langFile = langCodeRU;
                                break;
                            case 11:
                                langFile = langCodeTR;
                                break;
                            case 12:
                                langFile = langCodePL;
                                break;
                            case 13:
                                langFile = langCodeCZ;
                                break;
                            case 14:
                                langFile = langCodeNL;
                                break;
                            default:
                                langFile = null;
                                break;
                        }
                        // A g_language outside 0..14 leaves langFile null, and
                        // StringBuffer.append(null) adds the text "null" to the path.
                        String path = buffer.append(langFile).toString();
                        // The old strings are freed before the new archive is opened, so if the
                        // open fails no strings stay loaded.
                        clearStrings();
                        openArchive(path);
                        seekToEntry(0);
                        // Packed strings are read into a byte array and parsed from memory.
                        // Otherwise they are parsed straight from the open archive stream, which
                        // must stay open until closeArchive below.
                        if (compressed) {
                            byte[] data = loadResource(0);
                            readStringTable(new ByteArrayInputStream(data));
                        } else {
                            readStringTable(archiveStream);
                        }
                        closeArchive();
                        cacheStrings();
                        break;
                    }
                case 31:
                    // Slots 16 and 17 are loaded from the archive that is already open and are not
                    // built or released. Step 32 relies on slot 16 existing because it attaches
                    // the char map to it.
                    spriteSheets[16] = createSprite(0, 7, false, false);
                    spriteSheets[17] = createSprite(0, 7, false, false);
                    Sprite.setTextSpacing(0, 30);
                    spriteSheets[16].setPalette(0);
                    m_fontMain = spriteSheets[16];
                    break;
                case 32:
                    {
                        short[] charMap = (short[]) loadObject(1);
                        spriteSheets[16].setCharMap(charMap);
                        break;
                    }
                case 33:
                    queueSlot(1, 1, 24);
                    break;
                case 34:
                    {
                        openArchive("/5");
                        byte[] data = loadResource(0);
                        images[1] = Image.createImage(data, 0, data.length);
                        closeArchive();
                        // The renderer is initialised only after the image in "/5" has been
                        // decoded and its archive closed.
                        Renderer.init(GloftSUPU.display, instance, screenWidth, screenHeight);
                        break;
                    }
                case 36:
                    // The second assignment always overwrites the first, so the loader's target
                    // state ends up as 3.
                    targetState = 5;
                    targetState = 3;
                    break;
                case 38:
                    loadGame();
                    break;
                case 39:
                    loadTextTable("/0");
                    Animation.setCapacity(61);
                    Animation.setVolume(100);
                    requestSound(0, 0);
                    requestSound(2, 0);
                    requestSound(1, 0);
                    requestSound(16, 0);
                    break;
                case 40:
                    queueSlot(9, 1, 24);
                    queueSlot(10, 3, 24);
                    break;
                case 41:
                    {
                        loadTextTable("/0");
                        // Slot number for the opponent: characters are 1-based and start at slot
                        // 4. For example, opponent character 3 gives slot 6.
                        g_opponentTrack = 4 + opponentIds[opponentIndex] - 1;
                        requestSound(g_opponentTrack, 0);
                        requestSound(3, 0);
                        requestSound(13, 0);
                        requestSound(14, 0);
                        requestSound(15, 0);
                        requestSound(17, 0);
                        requestSound(18, 0);
                        requestSound(19, 0);
                        requestSound(21, 0);
                        requestSound(22, 0);
                        requestSound(23, 0);
                        requestSound(24, 0);
                        requestSound(20, 0);

                        // four character-specific slots per character, starting at 25
                        int slot = 25 + (m_playerChara - 1 << 2);
                        for (int k = 0; k < 4; k++) {
                            requestSound(slot++, 0);
                        }
                        // The same four-slot block for the opponent. If both characters are the
                        // same, each block is marked twice, which does no harm.
                        slot = 25 + (opponentIds[opponentIndex] - 1 << 2);
                        for (int k = 0; k < 4; k++) {
                            requestSound(slot++, 0);
                        }
                        break;
                    }
                case 42:
                    setupPlayfield();
                    break;
                case 43:
                    // Any selection other than 6 keeps the current position and mode as the saved
                    // values. Selection 6 clears them and starts over with character 1.
                    if (previousState != 6) {
                        m_hiScoreSelectX = playerCursorColumn;
                        m_hiScoreSelectY = playerCursorRow;
                        m_hiScoreMode = gameMode;
                        System.out.println(new StringBuffer().append("m_PlayerChara Loading: ").append(m_playerChara).toString());
                    } else {
                        m_hiScoreMode = 0;
                        playerCursorColumn = 0;
                        m_hiScoreSelectX = 0;
                        playerCursorRow = 0;
                        m_hiScoreSelectY = 0;
                        rivalCursorColumn = 0;
                        rivalCursorRow = 0;
                        m_playerChara = 1;
                        m_rivalChara = 1;
                    }
                    // Both layers use slot 9, so that sprite must be loaded before this step.
                    // Background is animation 2 and foreground is animation 3, both with a loop
                    // count of -1.
                    cursorAnim = new Animation(spriteSheets[9], 0, 0);
                    cursorAnim.setAnimation(2, -1);
                    rivalCursorAnim = new Animation(spriteSheets[9], 0, 0);
                    rivalCursorAnim.setAnimation(3, -1);
                    break;
                case 46:
                    // Only the references are dropped here; the sprites stay reachable through
                    // spriteSheets. The gc call frees only what has no other reference.
                    backgroundSprite = null;
                    g_fieldSprite = null;
                    portraits = null;
                    g_extraSprite = null;
                    System.gc();
                    break;
                case 47:
                    setSlotFlags(12, 65535, 1, 0);
                    setSlotFlags(13, 65535, 1, 0);
                    setSlotFlags(11, 65535, 1, 0);
                    setSlotFlags(9, 65535, 1, 0);
                    // The background slot is 7 or 8, picked by g_backgroundVariant, which step 101 sets.
                    setSlotFlags(7 + g_backgroundVariant, 65535, 1, 0);
                    break;
                case 48:
                    setSlotFlags(1, 65535, 1, 0);
                    setSlotFlags(6, 65535, 1, 0);
                    break;
                case 89:
                    setSlotFlags(9, 65535, 1, 0);
                    setSlotFlags(10, 65535, 1, 0);
                    break;
                case 90:
                    setSlotFlags(14, 65535, 1, 0);
                    break;
                case 94:
                    System.gc();
                    break;
                case 95:
                    openArchive("/7");
                    break;
                case 96:
                    openArchive("/8");
                    break;
                case 97:
                    openArchive("/9");
                    break;
                case 98:
                    openArchive("/11");
                    break;
                case 99:
                    openArchive("/12");
                    break;
                case 100:
                    queueSlot(0, 1, 24);
                    queueSlot(2, 1, 24);
                    queueSlot(3, 1, 24);
                    queueSlot(4, 1, 24);
                    queueSlot(5, 1, 24);
                    queueSlot(6, 1, 24);
                    break;
                case 101:
                    // Index 10 is pulled back to 9 before it indexes opponentIds and LEVEL_OFFSETS.
                    if (opponentIndex == 10) {
                        opponentIndex = 9;
                    }
                    // Character 9 (0-based 8) uses the second background slot, 8. Every other
                    // character uses slot 7.
                    g_backgroundVariant = opponentIds[opponentIndex] - 1 == 8 ? 1 : 0;
                    queueSlot(7 + g_backgroundVariant, 1, 24);
                    queueSlot(2, 1, 24);
                    break;
                case 103:
                    queueSlot(12, 15, 24);
                    queueSlot(11, 1, 24);
                    queueSlot(13, 1, 24);
                    break;
                case 104:
                    queueSlot(14, 1, 24);
                    break;
                case 107:
                    queueSlot(7 + (m_playerChara - 1), 1, 24);
                    queueSlot(2, 1, 24);
                    break;
                case 109:
                    pressHintShown = true;
                    boardShown = false;
                    spawnColumnTopRow = 27;
                    screenMode = 1;
                    setSoftkeys(-1, 0, false);
                    // Modes 0..2 show the slot-14 banner at the base position. Every other mode
                    // shows the slot-13 banner with an extra offset.
                    if (gameMode != 0 && gameMode != 1 && gameMode != 2) {
                        effectSprite = new Animation(spriteSheets[13], GameConstants.BANNER_X, GameConstants.BANNER_Y);
                        effectSprite.setPosition(GameConstants.BANNER_OFFSET_X, GameConstants.BANNER_OFFSET_Y);
                        effectSprite.setAnimation(0, 1);
                        break;
                    }
                    effectSprite = new Animation(spriteSheets[14], GameConstants.BANNER_X, GameConstants.BANNER_Y);
                    effectSprite.setAnimation(0, 1);
                    break;
                case 110:
                    setSoftkeys(-1, -2, false);
                    if (gameMode == 0) {
                        hasProgress = true;
                        saveGame();
                    }
                    pressHintShown = true;
                    boardShown = true;
                    effectSprite.setSprite(spriteSheets[13]);
                    effectSprite.setPosition(GameConstants.BANNER_OFFSET_X, GameConstants.BANNER_OFFSET_Y);
                    effectSprite.setAnimation(0, 1);
                    bannerSprite = new Animation(spriteSheets[13], 0, 0);
                    bannerSprite.setPosition(16, 6);
                    // Clearing the script here means any steps after 110 cannot run. The next call
                    // of runScriptStep would fail to read the script, throw, and have that
                    // exception caught.
                    g_loadingSteps = null;
                    break;
                case 111:
                    {
                        System.out.println(new StringBuffer().append("m_PlayerChara: ").append(m_playerChara).toString());
                        // Frames to build for slot 9 are: the player's 0-based character, the
                        // opponent's 0-based character, and 11.
                        int[] frames = {m_playerChara - 1, opponentIds[opponentIndex] - 1, 11};
                        g_slotFrameLists[9] = frames;
                        // 1048 is 0x418. The 0x400 bit makes processSpriteRequest build only the
                        // frames in g_slotFrameLists[9] for palettes 0 and 1.
                        setSlotFlags(9, 1, 0, 1048);
                        break;
                    }
                case 112:
                    // Makes an off-screen image the size of the screen. Steps 113 and 117 paint
                    // into it through backGraphics, so this step must run before them.
                    backGraphics = (backgroundImage = Image.createImage(screenWidth, screenHeight)).getGraphics();
                    break;
                case 113:
                    (backgroundSprite = spriteSheets[7 + g_backgroundVariant]).paintFrame(backGraphics, 0, 0, 0, 0);
                    break;
                case 114:
                    setSlotFlags(7 + g_backgroundVariant, 65535, 1, 0);
                    break;
                case 115:
                    setSlotFlags(7 + g_backgroundVariant, 65535, 1, 0);
                    setSlotFlags(11, 65535, 1, 0);
                    break;
                case 116:
                    resetPortraits();
                    g_fieldSprite = spriteSheets[11];
                    backgroundSprite = spriteSheets[7 + g_backgroundVariant];
                    drawItemPreview();
                    break;
                case 117:
                    spriteSheets[2].paintFrame(backGraphics, 1, 0, 0, 0);
                    break;
                case 118:
                    setSlotFlags(12, 65535, 1, 0);
                    setSlotFlags(11, 65535, 1, 0);
                    break;
                case 121:
                    if (g_opponentTrack >= 0) {
                        requestSound(g_opponentTrack, 1);
                    }
                    break;
                case 140:
                    if (!g_bloadingBusy) {
                        g_bloadingBusy = true;
                        // The request count is taken only on the first pass of a busy step. Later
                        // passes repeat the step until nothing is pending.
                        g_loadingRequestCount = countPendingLoads();
                    }
                    g_bloadingBusy = executeSpriteRequests();
                    break;
                case 141:
                    if (!g_bloadingBusy) {
                        g_bloadingBusy = true;
                        g_loadingRequestCount = countPendingSoundLoads();
                    }
                    g_bloadingBusy = executeSoundRequests();
                    break;
                case 142:
                    finishLoading();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Once g_bloadingDone is true, the step index stops advancing. Reaching g_loadingStepCount
        // ends the script.
        if (!g_bloadingDone) {
            if (g_bloadingBusy) {
                g_loadingWaitFrames++;
                return;
            }
            g_loadingStep++;
            g_loadingWaitFrames = 0;
            if (g_loadingStep >= g_loadingStepCount) {
                g_bloadingDone = true;
            }
        }
    }

    private static Sprite createSprite(int resource, int palettes, boolean build, boolean release) {
        return loadSprite(resource, palettes, 0, 0, build, release, false);
    }

    /**
     * unusedA and unusedB are ignored. The palettes value is a bit mask, and a frame cache is
     * built for each set bit only when build is true. Data is released only when both build and
     * release are true.
     */
    private static Sprite loadSprite(int resource, int palettes, int unusedA, int unusedB, boolean build, boolean release, boolean cacheMode) {
        Sprite sprite = new Sprite();
        sprite.load(loadResource(resource), 0);
        if (cacheMode) {
            sprite.setCacheMode(true);
        }
        // The loop runs up to the highest set bit. For example, a mask of 5 builds palettes 0 and
        // 2. A mask of 0 builds nothing.
        for (int pal = 0; palettes >> pal != 0; pal++) {
            if ((palettes >> pal & 1) != 0 && build) {
                sprite.buildFrameCache(pal, 0, -1, -1);
            }
        }
        if (build && release) {
            sprite.releaseData();
        }
        return sprite;
    }

    private static void setupPlayfield() {
        score = 0;
        g_iframeshalt = 0;
        g_fieldSprite = spriteSheets[11];
        barWidth = 65;
        hudHeight = 13;
        barPhase = 0;
        barAccum = 0;
        playSeconds = 0;
        animStep = 0;
        g_restoreboardheight = 0;
        g_boardCounter = 0;
        cycleIndex = 0;
        resetPortraits();
        // The board is 6 columns by 27 rows, indexed [column][row]. Every cell starts empty.
        board = new Tile[6][27];
        for (int col = 0; col < 6; col++) {
            for (int row = 0; row < 27; row++) {
                board[col][row] = null;
            }
        }
        spawnColumnTopRow = 27;
        placedCount = 0;
        for (int i = 0; i < 4; i++) {
            bestGroups[i] = 0;
        }
        nextPieces[0] = new Tile();
        nextPieces[1] = new Tile();
        comboCount = 0;
        maxChain = 0;
        m_BiggestBlock = 0;
        m_AllClearCount = 0;
        m_HalveAttack = false;
        attackPoints = 0;
        counterGems = 0;
        m_totalDestroyed = 0;
        m_Destroy = 0;
        m_EnemyHp = 1200;
        attackGauge = 0;
        // The two previews become the current pair. Fresh previews are then placed at x 65,
        // y 6 and 16.
        activePieceA = nextPieces[0];
        activePieceB = nextPieces[1];
        activePieceA.row = 15;
        activePieceA.setActive(true);
        nextPieces[0] = new Tile();
        nextPieces[1] = new Tile();
        nextPieces[0].showAsPreview(65, 6);
        nextPieces[1].showAsPreview(65, 16);
        // If both new previews are type 7, the second one is changed to type 0 and not outlined.
        if (nextPieces[0].type == 7 && nextPieces[1].type == 7) {
            nextPieces[1].type = 0;
            nextPieces[1].setActive(false);
        }
        screenMode = 14;
    }

    private static void resetPortraits() {
        portraits = spriteSheets[9];
        for (int i = 0; i < m_charaPalettes.length; i++) {
            m_charaPalettes[i] = 0;
        }
    }

    // Returns true while some sprite slot still has work pending.
    private static boolean executeSpriteRequests() {
        int slot;
        int failed;
        // Processes slots in order. It stops after the first load, so at most one load runs per
        // pass, or when no active slot is left.
        for (int done = (slot = findNextActiveSlot(0)) == -1 ? 1 : 0; done == 0; done = failed == 0 && slot != -1 ? 0 : 1) {
            failed = done == 0 && processSpriteRequest(slot) ? 0 : 1;
            slot = findNextActiveSlot(slot + 1);
        }
        // A slot number of zero or more means requests are left after that load, so the caller
        // must run this step again.
        if (slot >= 0) {
            return true;
        }
        return false;
    }

    // Maps a slot number to the resource index inside its archive.
    private static int getResourceIndex(int slot) {
        // Slots 0..6 map to themselves. Higher slots are made relative to the start of their
        // group, for example slot 12 gives 1 and slot 15 gives 1. The second branch can never
        // match because slot cannot be both at least 9 and below 9.
        if (slot < 0 || slot >= 7) {
            if (slot >= 7 && slot < 9) {
                slot -= 7;
            } else if (slot >= 9 && slot < 9) {
                slot -= 9;
            } else if (slot >= 9 && slot < 11) {
                slot -= 9;
            } else if (slot >= 11 && slot < 14) {
                slot -= 11;
            } else if (slot >= 14) {
                slot -= 14;
            }
        }
        // Any result outside 0..19 falls back to resource 0.
        if (slot < 0 || slot >= 20) {
            slot = 0;
        }
        return slot;
    }

    /**
     * Returns true when the slot has an unload to do or is still waiting (bit 2). A load clears
     * bits 0..2 and returns false. A load for a slot that already has a sprite does nothing and
     * leaves the bits set.
     */
    private static boolean processSpriteRequest(int slot) {
        boolean busy = false;
        if ((g_slotFlags[slot] & 1) != 0) {
            if (spriteSheets[slot] == null) {
                boolean build = (g_slotFlags[slot] & 8) != 0;
                boolean release = (g_slotFlags[slot] & 0x10) != 0;
                boolean cacheMode = (g_slotFlags[slot] & 0x20) != 0;
                if ((g_slotFlags[slot] & 0x400) != 0) {
                    int resource = getResourceIndex(slot);
                    int[] frames = g_slotFrameLists[slot];
                    Sprite sprite = new Sprite();
                    sprite.load(loadResource(resource), 0);
                    // Palette mask 3 builds the listed frames for palettes 0 and 1.
                    for (int pal = 0; 3 >> pal != 0; pal++) {
                        if ((3 >> pal & 1) != 0) {
                            for (int k = 0; k < frames.length; k++) {
                                sprite.buildFrame(pal, frames[k]);
                            }
                        }
                    }
                    sprite.releaseData();
                    spriteSheets[slot] = sprite;
                } else if ((g_slotFlags[slot] & 0x80) != 0) {
                    int resource = getResourceIndex(slot);
                    int[] modules = g_slotModuleLists[slot];
                    Sprite sprite = new Sprite();
                    sprite.load(loadResource(resource), 0);
                    // Mask 1 builds the listed modules for palette 0 only.
                    for (int pal = 0; 1 >> pal != 0; pal++) {
                        if ((1 >> pal & 1) != 0) {
                            for (int k = 0; k < modules.length; k++) {
                                sprite.buildModule(pal, modules[k]);
                            }
                        }
                    }
                    sprite.releaseData();
                    spriteSheets[slot] = sprite;
                } else {
                    int resource = getResourceIndex(slot);
                    short palettes = g_slotPaletteMasks[slot];
                    spriteSheets[slot] = loadSprite(resource, palettes, 0, 0, build, release, cacheMode);
                }
                g_slotFlags[slot] &= ~7;
            }
        } else if ((g_slotFlags[slot] & 2) != 0) {
            // A mask with all 16 bits set frees the whole sprite and clears the slot. Any other
            // mask frees only those palette caches that are both loaded and requested.
            if ((g_slotPaletteMasks[slot] & 0xffff) == 65535) {
                spriteSheets[slot].release();
                spriteSheets[slot] = null;
                g_slotFlags[slot] = 0;
            } else {
                int loaded = getLoadedPaletteMask(slot);
                // The short mask widens with its sign, but this loop tests only bits 0..15.
                for (int pal = 0; pal < 16; pal++) {
                    if ((loaded & g_slotPaletteMasks[slot] & 1 << pal) != 0) {
                        spriteSheets[slot].freeCache(pal, -1);
                    }
                }
                g_slotFlags[slot] &= ~2;
            }
            g_slotPaletteMasks[slot] = 0;
            busy = true;
        } else if ((g_slotFlags[slot] & 4) != 0) {
            busy = true;
        }
        return busy;
    }

    private static void queueSlot(int slot, int palettes, int unused) {
        setSlotFlags(slot, palettes, 0, 24);
    }

    // action 0 requests a load (flag bit 0), action 1 an unload (flag bit 1)
    private static void setSlotFlags(int slot, int palettes, int action, int flags) {
        if (action == 0) {
            // A load request is skipped when the sprite already exists, has every requested
            // palette and already carries every requested flag bit above bit 2.
            int missingPalettes = (~getLoadedPaletteMask(slot) & palettes) != 0 ? 1 : 0;
            int newFlags = (~(g_slotFlags[slot] & ~7) & flags) != 0 ? 1 : 0;
            if (spriteSheets[slot] != null && missingPalettes == 0 && newFlags == 0) {
                return;
            }
        } else if (action == 1) {
            // An unload cancels a pending load. If there is no sprite, the request stops there.
            if ((g_slotFlags[slot] & 1) != 0) {
                g_slotFlags[slot] = 0;
            }
            if (spriteSheets[slot] == null) {
                return;
            }
        }
        // This overwrites the old flags: bit 0 means load, bit 1 means unload. The palette mask is
        // stored in a short, so 65535 is read back through & 0xffff.
        g_slotFlags[slot] = 1 << action | flags;
        g_slotPaletteMasks[slot] = (short) palettes;
    }

    private static int findNextActiveSlot(int start) {
        // Only slots 0..19 are scanned. Slots 20 and above are never processed here.
        for (int i = start; i < 20; i++) {
            if ((g_slotFlags[i] & 3) != 0) {
                return i;
            }
        }
        return -1;
    }

    private static int countPendingLoads() {
        int count = 0;
        for (int i = 0; i < 20; i++) {
            if ((g_slotFlags[i] & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    private static int getLoadedPaletteMask(int slot) {
        if (spriteSheets[slot] == null) {
            return 0;
        }
        int mask = 0;
        for (int pal = 0; pal < 16; pal++) {
            // Palettes that are held only as modules count as loaded only when the slot has the
            // 0x20 cache flag.
            if (spriteSheets[slot].isFrameCached(pal) || (g_slotFlags[slot] & 0x20) != 0 && spriteSheets[slot].isModuleCached(pal)) {
                mask |= 1 << pal;
            }
        }
        return mask;
    }

    // Returns true while some sound request still has work pending.
    private static boolean executeSoundRequests() {
        int request;
        int failed;
        // Works the same way as executeSpriteRequests, but over sound requests.
        for (int done = (request = findNextSoundRequest(0)) == -1 ? 1 : 0; done == 0; done = failed == 0 && request != -1 ? 0 : 1) {
            failed = done == 0 && processSoundRequest(request) ? 0 : 1;
            request = findNextSoundRequest(request + 1);
        }
        if (request >= 0) {
            return true;
        }
        return false;
    }


    private static int opponentLabelX;
    private static int playerLabelX;
    private static boolean exitRequested;
    private static boolean menuActive;
    private static boolean vibrationEnabled;
    private static int[] keyCodes;

    // bits 0 and 2 request loading, bits 1 and 3 request unloading
    private static boolean processSoundRequest(int flag) {
        boolean loaded = false;

        if (soundRequestFlags[flag] == 0) {
            return true;
        }

        // Mask 5 covers both load bits, mask 0xa both unload bits; a load request is checked
        // first, so it wins when both kinds are set.
        if ((soundRequestFlags[flag] & 5) != 0) {
            if (Animation.isLoaded(flag)) {
                return true;
            }

            try {
                Animation.load("/3", flag);
                // Only bit 0 is cleared after loading; a bit 2 request stays set, which
                // requestSound case 1 relies on to leave a loaded entry alone.
                soundRequestFlags[flag] &= ~1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // After a load attempt, successful or not, the result is false, so the caller checks
            // the entry again on a later pass.
            loaded = false;
        } else if ((soundRequestFlags[flag] & 0xa) != 0) {
            if (!Animation.isLoaded(flag)) {
                return true;
            }
            try {
                Animation.unload(flag);
            } catch (Exception e) {
                e.printStackTrace();
            }
            loaded = true;
        }
        return loaded;
    }

    /**
     * Records a single request bit for the entry, 1 << action, replacing any earlier bits; actions 0
     * and 3 give values 1 and 8.
     */
    private static void requestSound(int id, int action) {
        switch (action) {
            case 0:
                if (Animation.isLoaded(id)) {
                    return;
                }
                break;
            case 1:
                // A loaded entry that still carries bit 2 keeps that request and is not switched
                // to bit 1.
                if (Animation.isLoaded(id) && (soundRequestFlags[id] & 4) == 4) {
                    return;
                }
                if (!Animation.isLoaded(id)) {
                    if ((soundRequestFlags[id] & 5) != 0) {
                        // For an entry that is not loaded, an outstanding load request is dropped
                        // instead of being turned into an unload request.
                        soundRequestFlags[id] = 0;
                    }
                    return;
                }
                break;
            case 3:
                if (!Animation.isLoaded(id)) {
                    if ((soundRequestFlags[id] & 5) != 0) {
                        soundRequestFlags[id] = 0;
                    }
                    return;
                }
                break;
            default:
                break;
        }
        soundRequestFlags[id] = (byte) (1 << action);
    }

    private static int findNextSoundRequest(int start) {
        // Scans only the first 61 entries of soundRequestFlags; -1 means no entry from start onward
        // has any request bit.
        for (int i = start; i < 61; i++) {
            if (soundRequestFlags[i] != 0) {
                return i;
            }
        }
        return -1;
    }

    private static int countPendingSoundLoads() {
        int count = 0;
        for (int i = 0; i < 61; i++) {
            if ((soundRequestFlags[i] & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * The menuId argument picks the remembered selection from menuSelections; a negative menuId starts
     * at the first entry. menuEntries must hold at least entries.length slots.
     */
    private static void setMenu(int menuId, int[] entries, int style) {
        currentMenu = entries;
        entryCount = entries.length;
        for (int i = 0; i < entryCount; i++) {
            menuEntries[i] = entries[i];
        }
        scrollOffset = 0;
        visibleRows = 3;

        // A saved index past the last entry resets to 0.
        if ((selectedIndex = menuId < 0 ? 0 : menuSelections[menuId]) >= entryCount) {
            selectedIndex = 0;
        }

        // Scrolls so the selection is on the last visible row, e.g. selectedIndex 4 with 3 rows
        // gives scrollOffset 2.
        if (selectedIndex > visibleRows - 1) {
            scrollOffset = selectedIndex - (visibleRows - 1);
        }
    }

    // marks an entry as disabled; with remove it is also removed from the list
    private static void disableMenuEntry(int entry, boolean remove) {
        boolean removed = false;
        for (int i = 0; i < entryCount; i++) {
            // Setting the top bit makes the value negative, so a later call with the same value no
            // longer matches it.
            if (menuEntries[i] == entry) {
                menuEntries[i] |= 0x80000000;
                if (remove) {
                    removed = true;
                }
            }
            // From the matching entry on, each slot is shifted down by one, which reads
            // menuEntries[entryCount], so the array needs one slot beyond the entry count.
            if (removed) {
                menuEntries[i] = menuEntries[i + 1];
            }
        }
        if (removed) {
            entryCount--;
            if (selectedIndex >= entryCount) {
                selectedIndex = 0;
            }
            if (selectedIndex > visibleRows - 1) {
                scrollOffset = selectedIndex - (visibleRows - 1);
            }
        }
    }

    private static void replaceMenuEntry(int oldValue, int newValue) {
        for (int i = 0; i < entryCount; i++) {
            if (menuEntries[i] == oldValue) {
                menuEntries[i] = newValue;
                return;
            }
        }
    }

    private static void updateSelection() {
        int key = findReleasedKey();

        // On the resume menu with neither saved progress nor a high score, up and down are
        // ignored.
        if (currentMenu == optionsMenuItems && !hasProgress && !hasHiScore()) {
            return;
        }
        // Key values 1 and 8 both mean up, and 2 and 14 both mean down.
        if (key == 1 || key == 8) {
            // move up, skipping disabled entries
            do {
                if (--selectedIndex < scrollOffset) {
                    scrollOffset--;
                }
                if (selectedIndex < 0) {
                    selectedIndex = entryCount - 1;
                    // Wrapping from the top to the last entry shows the final page, never a
                    // negative offset, e.g. 5 entries and 3 rows give offset 2.
                    scrollOffset = 0 > entryCount - visibleRows ? 0 : entryCount - visibleRows;
                }
            } while ((menuEntries[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);
            fullRepaint = true;
        }
        if (key == 2 || key == 14) {
            // move down, skipping disabled entries
            do {
                if (++selectedIndex > scrollOffset + visibleRows - 1) {
                    scrollOffset++;
                }
                if (selectedIndex == entryCount) {
                    selectedIndex = 0;
                    scrollOffset = 0;
                }
            } while ((menuEntries[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);
            fullRepaint = true;
        }
        updateMenuScroll();
        updateMenuCursor();
    }

    // Keeps the cursor row inside the visible window of visibleRows rows.
    private static void updateMenuScroll() {
        if (selectedIndex < scrollOffset) {
            scrollOffset = selectedIndex;
        } else if (selectedIndex >= scrollOffset + visibleRows) {
            scrollOffset = selectedIndex - visibleRows + 1;
        }
    }

    // The cursor is drawn from selectedIndex by drawOptionList: nothing to move here.
    private static void updateMenuCursor() {
    }

    /**
     * Advances the fade by frameDeltaMs between 0 and 300 and returns true on the frame where a
     * fade ends.
     */
    private static boolean updateFade(boolean immediate) {
        // A queued transition always begins by fading out.
        if (pendingTransition != 0 && fadeDirection == 0) {
            fadeDirection = -1;
        }
        if (fadeDirection > 0) {
            fadeLevel += frameDeltaMs;
            fullRepaint = true;
            if (fadeLevel > 300) {
                fadeLevel = 300;
                fadeDirection = 0;
                return true;
            }
        } else if (fadeDirection < 0) {
            fadeLevel -= frameDeltaMs;
            fullRepaint = true;
            if (fadeLevel <= 0) {
                fadeLevel = 0;
                fadeDirection = 0;
                // The queued transition takes effect only once the fade-out reaches 0: 4 switches
                // to the state in targetState, 1 to state 4, and 2 or 3 set dialogOpen and then fade
                // back in.
                if (pendingTransition == 4) {
                    requestState(targetState);
                } else if (pendingTransition == 1) {
                    requestState(4);
                } else if (pendingTransition == 2) {
                    dialogOpen = true;
                    fadeDirection = 1;
                } else if (pendingTransition == 3) {
                    dialogOpen = false;
                    fadeDirection = 1;
                }
                pendingTransition = 0;
                return true;
            }
        }
        return false;
    }

    private static void drawMenuPanel(int glowColor, int color, int height, int y) {
        // The panel is revealed from the center outward as the fade goes on, e.g. a width of 240
        // at fadeLevel 150 gives a clip 120 wide from x 60.
        int width = screenWidth * fadeLevel / 300;
        setClip(screenWidth - width >> 1, 0, width, screenHeight);
        buildGlowImage(glowColor);
        paintClipped(screenGraphics, GameConstants.PANEL_X, y, GameConstants.PANEL_WIDTH, height);
        screenGraphics.setColor(color);
        drawRect(GameConstants.PANEL_X, y, GameConstants.PANEL_WIDTH, height);
    }

    // groups digits by three, separated by spaces
    private static String formatNumber(int value) {
        String result = "";
        String reversed = "";
        int digits = 0;

        do {
            reversed = new StringBuffer().append(reversed).append(value % 10).toString();
            value /= 10;
            // The check on value > 0 keeps a separator off the front, so 123456 gives "123 456".
            if (++digits == 3 && value > 0) {
                digits = 0;
                reversed = new StringBuffer().append(reversed).append(" ").toString();
            }
        } while (value > 0);

        for (int i = reversed.length() - 1; i >= 0; i--) {
            result = new StringBuffer().append(result).append(reversed.charAt(i)).toString();
        }
        return result;
    }

    // entry flags: 0x80000000 disabled, 0x40000000 shows an icon, 0x20000000 highlighted
    private static void drawOptionList(int centerY) {
        if (currentMenu == optionsMenuItems && !hasProgress && !hasHiScore()) {
            disableMenuEntry(45, false);
        }
        // Centers the visible rows, which are 15 pixels apart, on centerY; the half step of 7
        // rounds down.
        int y = centerY - ((entryCount < visibleRows ? entryCount : visibleRows) - 1) * 7;

        if (entryCount > 2) {
            screenGraphics.setColor(-1525512);

            drawArrow(screenWidth >> 1, y - 8 - 3, 0, 5);
        }

        for (int row = 0; row < (entryCount < visibleRows ? entryCount : visibleRows); row++) {
            int entry;
            // The modulo never gives a negative entry here, so this test always passes while
            // entryCount is above 0.
            if ((entry = (scrollOffset + row) % entryCount) >= 0) {
                String label;
                if (currentMenu != null) {
                    // The mask 0xfffffff removes the three flag bits and the bit below them before
                    // the string lookup.
                    label = getString(menuEntries[entry] & 0xfffffff);
                } else {
                    label = new StringBuffer().append(getString(0)).append(" ").append(entry + 1).toString();
                }

                spriteSheets[16].setText(label.toUpperCase());
                int textWidth = Sprite.getTextWidth();
                int textHeight = Sprite.textHeight();

                if ((menuEntries[entry] & 0x80000000) == Integer.MIN_VALUE) {
                    spriteSheets[16].setPalette(2);
                } else if (row + scrollOffset == selectedIndex) {
                    spriteSheets[16].setPalette(0);
                    if ((menuEntries[entry] & 0x20000000) == 0x20000000) {
                        spriteSheets[16].setPalette(1);
                    }
                    int left = (screenWidth >> 1) - textWidth / 2;
                    buildGlowImage(0x40ffffff);
                    screenGraphics.setColor(0xff0000);

                    drawArrow(left - 9 - 1, y - (textHeight >> 1) + 3, 3, 5);
                    // The right arrow is placed symmetrically from the left one, offset by the
                    // text width plus a fixed margin.
                    drawArrow(left - 9 - 1 + (textWidth + 9 + 3) + 8, y - (textHeight >> 1) + 3, 2, 5);
                } else {
                    spriteSheets[16].setPalette(0);
                    if ((menuEntries[entry] & 0x20000000) == 0x20000000) {
                        spriteSheets[16].setPalette(1);
                    }
                }
                if ((menuEntries[entry] & 0x40000000) == 0x40000000) {
                    clearPending = Renderer.drawImage(screenGraphics, images[1], GameConstants.PANEL_WIDTH + 20, y - 5, 24);
                }
                spriteSheets[16].drawString(screenGraphics, label.toUpperCase(), screenWidth >> 1, y, 3);
            }
            y += 15;
        }
        // Steps back to the last drawn row so the down arrow sits just below it.
        y -= 15;

        if (entryCount > 2) {
            screenGraphics.setColor(-1525512);

            drawArrow(screenWidth >> 1, y + 8 + 3, 1, 5);
        }
    }

    private static void setLabel(String title) {
        messageType = 0;
        actionId = -1;
        messageText = title;
        shownText = spriteSheets[16].wrapText(messageText, GameConstants.MESSAGE_WIDTH - 20);
        spriteSheets[16].setText(shownText);
        messageHeight = Sprite.textHeight();
        fullRepaint = true;
    }

    private static void setLabelById(int id, int defaultChoice, boolean flag) {
        messageType = 1;
        dialogCancelable = flag;
        actionId = id;
        messageText = getString(id);
        actionResult = defaultChoice;
        defaultAnswer = defaultChoice;

        shownText = spriteSheets[16].wrapText(messageText, GameConstants.MESSAGE_WIDTH - 20);
        spriteSheets[16].setText(shownText);
        messageHeight = Sprite.textHeight();
        if (actionId == 20) {
            messageHeight += 50;
        }
        fullRepaint = true;
    }

    private static String getLabelText(int id) {
        return getString(id);
    }

    private static void saveGame() {
        System.out.println("save + " + m_playerChara);

        if (gameMode == 0) {
            m_PlayerCharaHighscore = m_playerChara;
        }
        // Record layout, 89 bytes: 4 flag and index bytes, 9 opponent ids, a 4-byte high score,
        // and 2 by 9 stage scores of 4 bytes each.
        byte[] data = new byte[89];
        int pos = 0;
        data[pos++] = (byte) (chara9Unlocked ? 1 : 0);
        data[pos++] = (byte) (hasProgress ? 1 : 0);
        // The values are stored as signed bytes, so anything outside -128 to 127 changes when it
        // is read back.
        data[pos++] = (byte) m_PlayerCharaHighscore;
        data[pos++] = (byte) opponentIndex;
        for (int i = 0; i < 9; i++) {
            // Stores opponentIds 1 to 9; index 0 is never saved.
            data[pos++] = (byte) opponentIds[i + 1];
        }

        writeInt32(data, pos, m_totalScore);
        pos += 4;

        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 9; j++) {
                writeInt32(data, pos, m_hiScoreValues[i][j]);
                pos += 4;
            }
        }
        writeRecord("SampleApp_v003", data, 0, data.length);
    }

    private static void loadGame() {
        System.out.println("load");
        byte[] data;
        // A record that is missing or shorter than 89 bytes is replaced by a save of the current
        // values.
        if ((data = readRecord("SampleApp_v003")) != null && data.length >= 89) {
            g_language = settingsDefaults[0];
            int pos = 0;
            chara9Unlocked = data[pos++] == 1;
            hasProgress = data[pos++] == 1;
            m_PlayerCharaHighscore = data[pos++];
            opponentIndex = data[pos++];

            if (hasProgress) {
                for (int i = 0; i < 9; i++) {
                    opponentIds[i + 1] = data[pos++];
                }
            } else {
                // Without progress, the stored opponent ids are skipped and the ids in memory are
                // kept.
                pos += 9;
            }

            m_totalScore = readInt32(data, pos);
            pos += 4;

            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 9; j++) {
                    m_hiScoreValues[i][j] = readInt32(data, pos);
                    pos += 4;
                }
            }
            return;
        }
        saveGame();
    }

    // little-endian int
    private static void writeInt32(byte[] buffer, int pos, int value) {
        for (int i = 0; i < 4; i++) {
            buffer[i + pos] = (byte) value;
            value >>= 8;
        }
    }

    private static int readInt32(byte[] data, int pos) {
        int val = 0;
        for (int i = 0; i < 4; i++) {
            // Masking with 0xff stops sign extension of each byte, so this reverses writeInt32
            // exactly, negative values included.
            val += (data[pos + i] & 0xff) << i * 8;
        }
        return val;
    }

    /**
     * The fontId and palette arguments are not used; every line is drawn with sheet 16 in palette
     * 0.
     */
    private static void drawTextLine(int fontId, int palette, String text, int x, int y, int anchor) {
        spriteSheets[16].setPalette(0);
        spriteSheets[16].drawString(screenGraphics, text, x, y, anchor);
    }

    private static void drawTextLineOn(Graphics g, int fontId, int palette, String text, int x, int y, int anchor) {
        spriteSheets[16].setPalette(0);
        spriteSheets[16].drawString(g, text, x, y, anchor);
    }

    // filled triangle of lines: direction 0 up, 1 down, 2 left, 3 right
    private static void drawArrow(int x, int y, int direction, int len) {
        if (direction == 0 || direction == 1) {
            int left = x - 5;
            int right = x + 5;
            int lineY = y;

            while (left <= right) {
                drawLine(left, lineY, right, lineY);
                left++;
                right--;
                lineY += direction == 0 ? -1 : 1;
            }
        } else {
            int lineX = x;
            int top = y - 5;
            int bottom = y + 5;

            while (top <= bottom) {
                drawLine(lineX, top, lineX, bottom);
                top++;
                bottom--;
                lineX += direction == 2 ? -1 : 1;
            }
        }
    }

    private static void drawBackgroundTop() {
        drawImage(backgroundImage, 0, 0, 20);
    }

    private static void drawBackgroundBottom() {
        drawImage(backgroundImage, 0, 0, 20);
    }

    private static void drawItemPreview() {
        Graphics g = backGraphics;

        // Portrait frames are indexed from zero, while character ids start at 1.
        int frameWidth = portraits.getFrameWidth(m_playerChara - 1);
        int frameHeight = portraits.getFrameHeight(m_playerChara - 1);

        portraits.paintFrame(g, m_playerChara - 1, 60, 28, 0);
        if ((gameMode == 0 || gameMode == 1 || gameMode == 2) && portraits != null) {
            drawTextLineOn(g, 16, 0, Levels.CHARACTER_NAMES[m_playerChara - 1], 62, frameHeight + 27 + 2, 20);
            drawTextLineOn(g, 16, 0, Levels.CHARACTER_NAMES[opponentIds[opponentIndex] - 1],
                    GameConstants.SCREEN_WIDTH - 2, GameConstants.OPPONENT_PORTRAIT_Y - 9, 24);
            portraits.paintFrame(g, opponentIds[opponentIndex] - 1, GameConstants.SCREEN_WIDTH - frameWidth - 1,
                    GameConstants.OPPONENT_PORTRAIT_Y, 0);
        }

        buildGlowImage(-1442840576);
        paintClipped(backGraphics, 0, 0, 57, 116);
        backGraphics.setColor(8092539);
        backGraphics.drawRect(1, -1, 55, 116);
        backGraphics.setColor(8092539);
        backGraphics.drawRect(0, -1, 58, 118);
        backGraphics.setColor(0xffffff);
        backGraphics.drawRect(0, -1, 57, 117);

        buildGlowImage(-1442840576);
        paintClipped(backGraphics, 62, 3, 15, 24);
        backGraphics.setColor(0xffffff);
        backGraphics.drawRect(63, 4, 12, 22);

        g_fieldSprite.paintFrame(backGraphics, 0, GameConstants.SCREEN_WIDTH, 0, 1);
    }

    private void drawFooterNotice() {
        drawFrame(10, GameConstants.FOOTER_Y - m_fontMain.getHeight(), GameConstants.SCREEN_WIDTH - 20, m_fontMain.getHeight() << 1);

        m_fontMain.drawString(screenGraphics, getString(79), GameConstants.SCREEN_WIDTH / 2,
                GameConstants.FOOTER_Y - m_fontMain.getHeight() / 2, 1);
    }

    /**
     * Returns the priority stored for a track id, or 999 for -1 or an unknown id; a lower value
     * means a higher priority.
     */
    private static int getTrackPriority(int id) {
        if (id == -1) {
            return 999;
        }
        for (int i = 0; i < trackPriorities.length; i++) {
            if (id == trackPriorities[i][0]) {
                return trackPriorities[i][1];
            }
        }
        return 999;
    }

    private static void playTrack(int id) {
        startTrack(id, false);
    }

    private static void playTrack(int id, boolean loop) {
        startTrack(id, loop);
    }

    private static void startTrack(int id, boolean loop) {
        // With sound turned off, no track is ever started and currentTrack stays unchanged.
        if (!soundEnabled) {
            return;
        }
        boolean match = false;
        for (int i = 0; i < trackPriorities.length; i++) {
            if (id == trackPriorities[i][0]) {
                match = true;
                break;
            }
        }
        if (match) {
            boolean start = true;
            try {
                // keep the current track unless the new one has a higher priority
                if (Animation.isPlaying(0)
                        && (getTrackPriority(id) > getTrackPriority(currentTrack) || id == currentTrack)) {
                    start = false;
                }
            } catch (Exception e) {
                start = false;
            }
            if (start) {
                stopChannel(0);
                // With loop set, the track repeats (loops 0), otherwise it plays once.
                Animation.play(0, id, loop ? 0 : 1, 100, 0);
                currentTrack = id;
            }
        }
    }

    private static void stopChannel(int channel) {
        if (soundEnabled) {
            Animation.stop(channel);
        }
    }

    private static void stopAllChannels() {
        stopChannel(0);
        stopChannel(1);
    }

    private void drawGameScreen() {
        drawBackgroundBottom();
        if (screenMode == 1) {
            if (gameMode == 0 || gameMode == 1 || gameMode == 2) {
                playerLabelX = GameConstants.SCREEN_WIDTH / 22 + 45;
                if (opponentIds[opponentIndex] == 9) {
                    opponentLabelX = GameConstants.SCREEN_WIDTH / 22 + 45;
                } else {
                    opponentLabelX = GameConstants.SCREEN_WIDTH
                            - (GameConstants.SCREEN_WIDTH / 2 + GameConstants.SCREEN_WIDTH / 22) + 45;
                }
                m_fontMain.drawString(screenGraphics, Levels.CHARACTER_NAMES[m_playerChara - 1], 2, 56, 4);
                m_fontMain.drawString(screenGraphics, Levels.CHARACTER_NAMES[opponentIds[opponentIndex] - 1],
                        GameConstants.OPPONENT_NAME_X, GameConstants.OPPONENT_NAME_Y, 8);
                spriteSheets[9].paintFrame(screenGraphics, m_playerChara - 1, 2, 27, 0);
                spriteSheets[9].paintFrame(screenGraphics, opponentIds[opponentIndex] - 1,
                        GameConstants.OPPONENT_PORTRAIT_X, GameConstants.OPPONENT_PORTRAIT_Y, 0);
                effectSprite.draw();
                if (pressHintShown) {
                    // blinking hint
                    if ((getTimeMillis() & 0x200L) != 0L) {
                        drawTextLine(16, 0, getString(153), screenWidth >> 1, GameConstants.HINT_Y + 5, 3);
                    }
                }
            }
            return;
        }
        if (!boardShown) {
            return;
        }
        // Caps the score so its formatted text keeps a fixed maximum width.
        if (score > 9999999) {
            score = 9999999;
        }
        int fontHeight = spriteSheets[16].getHeight();
        drawTextLine(16, 0, formatNumber(score).toUpperCase(), GameConstants.SCREEN_WIDTH - 2, fontHeight - 2, 10);
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 27; j++) {
                if (board[i][j] != null) {
                    board[i][j].draw();
                }
            }
        }
        if (screenMode == 14 || screenMode == 5 || screenMode == 6) {
            effectSprite.draw();
        }
        if (nextPieces[0] != null && screenMode != 6) {
            nextPieces[0].draw();
        }
        if (nextPieces[1] != null && screenMode != 6) {
            nextPieces[1].draw();
        }
        if (activePieceB != null && activePieceA != null) {
            activePieceB.draw();
            activePieceA.draw();
        }
        screenGraphics.setColor(0xffffff);
        drawRect(1, 0, 27, 9);
        drawRect(38, 0, 18, 9);
        screenGraphics.setColor(8092539);
        drawRect(2, 1, 25, 7);
        drawRect(39, 1, 16, 7);
        if (counterGems > 0) {
            bannerSprite.draw();
            drawTextLine(16, 0, "" + counterGems, 47, 5, 3);
        }
        if (gameMode == 0 || gameMode == 1 || gameMode == 2) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(GameConstants.BAR_X, GameConstants.BAR_Y - hudHeight / 2 + 3, 65, 5);
            screenGraphics.setColor(0xff0000);
            screenGraphics.fillRect(GameConstants.BAR_X, GameConstants.BAR_Y - hudHeight / 2 + 3, health, 5);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(GameConstants.BAR_X, GameConstants.BAR_Y - hudHeight / 2 + 10, 65, 5);
            screenGraphics.setColor(0x0000ff);
            screenGraphics.fillRect(GameConstants.BAR_X, GameConstants.BAR_Y - hudHeight / 2 + 10, energy, 5);
        }
        if (screenMode == 5) {
            // The hint blinks on a 512 ms cycle and appears only while the animation rests on number 10;
            // once more than 15 frames have been counted, the pointer stays visible.
            if ((getTimeMillis() & 0x200L) != 0L && isComplete(effectSprite) && effectSprite.getAnimation() == 10) {
                drawTextLine(16, 0, getString(153), screenWidth >> 1, screenHeight - 5, 3);
                if (hintFrameCount <= 15) {
                    cursorAnim.setPosition(GameConstants.OPPONENT_PORTRAIT_X, GameConstants.OPPONENT_PORTRAIT_Y);
                    cursorAnim.draw();
                    hintFrameCount++;
                }
            }
            if (hintFrameCount > 15) {
                cursorAnim.setPosition(GameConstants.OPPONENT_PORTRAIT_X, GameConstants.OPPONENT_PORTRAIT_Y);
                cursorAnim.draw();
            }
            portraits.setPalette(1);
            portraits.paintFrame(screenGraphics, m_playerChara - 1, 60, 28, 0);
            portraits.setPalette(0);
            return;
        }
        if (screenMode == 6) {
            // The same as screen mode 5, but this depends on animation 8 and points at the
            // player's portrait.
            if ((getTimeMillis() & 0x200L) != 0L && isComplete(effectSprite) && effectSprite.getAnimation() == 8) {
                drawTextLine(16, 0, getString(153), screenWidth >> 1, screenHeight - 5, 3);
                if (hintFrameCount <= 15) {
                    cursorAnim.setPosition(60, 28);
                    cursorAnim.draw();
                    hintFrameCount++;
                }
            }
            if (hintFrameCount > 15) {
                cursorAnim.setPosition(60, 28);
                cursorAnim.draw();
            }
            portraits.setPalette(1);
            portraits.paintFrame(screenGraphics, opponentIds[opponentIndex] - 1, GameConstants.OPPONENT_PORTRAIT_X,
                    GameConstants.OPPONENT_PORTRAIT_Y, 0);
            portraits.setPalette(0);
            return;
        }
        screenGraphics.setColor(16513024);
        if (comboCount > 1) {
            m_fontMain.setText(getString(82) + ": " + comboCount);
            int fullWidth = Sprite.getTextWidth();
            // The width without ": " is measured so the centered text can be positioned within the
            // box.
            m_fontMain.setText(getString(82) + comboCount);
            int shortWidth = Sprite.getTextWidth();
            drawFrame((GameConstants.SCREEN_WIDTH - (fullWidth + 2 + 10)) / 2, GameConstants.COMBO_Y,
                    fullWidth + 2 + 10, m_fontMain.getHeight() << 1);
            screenGraphics.setColor(16513024);
            m_fontMain.drawString(screenGraphics, getString(82) + ": " + comboCount,
                    (GameConstants.SCREEN_WIDTH - (fullWidth + 2 + 10)) / 2 + 10 + shortWidth / 2 + 1,
                    GameConstants.COMBO_Y + 5, 1);
        }
        // The row 3 scan runs only once every five frames; when the row is empty, spawnColumnTopRow
        // ends at 27.
        if (spawnScanFrames >= 5) {
            // first occupied column of row 3
            spawnColumnTopRow = 27;
            int column = 0;
            while (column < 27) {
                if (board[3][column] == null) {
                    column++;
                    continue;
                }
                if (spawnColumnTopRow > column) {
                    spawnColumnTopRow = column;
                }
                break;
            }
            spawnScanFrames = 0;
        }
        blinkPhase++;
        // blinkPhase alternates between 0 and 1 on every frame that reaches this point.
        if (blinkPhase > 1) {
            blinkPhase = 0;
        }
    }


    private static int animTimer;
    private static Sprite tmpSpr;
    private static Sprite auxSprite;
    private static boolean rotStart;
    private static int[] hiTablePos;
    private static int[] hiScores;
    private static int[] dragonLevels;

    public static void paintClipped(Graphics g, int clipX, int clipY, int clipW, int clipH) {
        // fills the area with frame 0 of sprite 5, limited to the current clip
        int scrClipX = g.getClipX();
        int scrClipY = g.getClipY();
        int scrClipW = g.getClipWidth();
        int scrClipH = g.getClipHeight();

        int dx = (clipX > scrClipX ? clipX : scrClipX);
        int dy = (clipY > scrClipY ? clipY : scrClipY);
        // dw and dh are the size of the intersection of the requested rectangle and the current
        // clip; either can be zero or negative when the two do not overlap.
        int dw = (clipX + clipW < scrClipX + scrClipW ?
                clipX + clipW : scrClipX + scrClipW) - dx;
        int dh = (clipY + clipH < scrClipY + scrClipH ?
                clipY + clipH : scrClipY + scrClipH) - dy;

        int x;
        int y;

        // One extra 24-pixel cell per axis covers a partial tile at the far edge, e.g. clipW 50
        // gives 50/24+1 = 3 columns, 72 pixels, trimmed back by the clip.
        int xMax = clipW / 24 + 1;
        int yMax = clipH / 24 + 1;

        // The previous clip is saved in clipArr and restored after drawing, so callers keep their
        // own clip; clipArr must hold at least four ints before this is called.
        clipArr[0] = g.getClipX();
        clipArr[1] = g.getClipY();
        clipArr[2] = g.getClipWidth();
        clipArr[3] = g.getClipHeight();

        setClip(g, dx, dy, dw, dh);

        for (x = 0; x < xMax; x++) {
            for (y = 0; y < yMax; y++) {

                spriteSheets[5].paintFrame(g, 0, clipX + x * 24, clipY + y * 24, 0);

            }
        }

        g.setClip(clipArr[0], clipArr[1], clipArr[2], clipArr[3]);
    }

    private static void drawFrame(int x, int y, int width, int height) {
        int rectW = 3;

        screenGraphics.setColor(0x191E2F);
        fillRect(x, y, width, height);

        screenGraphics.setColor(0xFFFFFF);
        drawRect(x + rectW - 2, y + rectW - 2, width - rectW,
                height - rectW);
        screenGraphics.setColor(0x7B7B7B);
        drawRect(x + rectW - 1, y + rectW - 1, width - 2 * rectW + 1,
                height - 2 * rectW + 1);
    }


    private static boolean canPlace(Tile piece, int dx, int dy) {
        int col = piece.column + dx;
        int row = piece.row + dy;

        // While not rotated, an offY strictly between 0 and 8 means the piece sits partly into the
        // next row, so the test is made one row lower.
        if ((!probingDrop) && (piece.offY > 0) && (piece.offY < 9)) {
            row++;
        }

        if (piece.offX != 0) {
            col += piece.offX;
        }

        if (col < 0 || col >= 6) {
            return false;
        }

        // Only the bottom edge is checked; a negative row is not rejected here and would index
        // outside board.
        if (row >= 27) {
            return false;
        }

        if (board[col][row] != null) {
            return false;
        }

        return true;
    }

    private void markConnected(Tile tile) {
        byte col = tile.column;
        byte row = tile.row;
        byte color = tile.color;

        // A marked tile returns here, so the neighbour marking of types 1..5 below is reached
        // only if marked changes during the recursion.
        if (tile.marked) {
            return;
        }

        // joining
        if ((tile.row > 0)
                && (board[col][row - 1] != null)
                && (board[col][row - 1].color == color)
                && (board[col][row - 1].type < 1 || board[col][row - 1].type > 5)
                && (board[col][row - 1].type != 10)) {
            tile.markRemoved();

            // Recursion continues only into neighbours below type 9; this and the type test
            // above bound how far one call spreads.
            if (board[col][row - 1].type < 9) {
                markConnected(board[col][row - 1]);
            }
        }

        if ((tile.row < 26)
                && (board[col][row + 1] != null)
                && (board[col][row + 1].color == color)
                && (board[col][row + 1].type < 1 || board[col][row + 1].type > 5)
                && (board[col][row + 1].type != 10)) {
            tile.markRemoved();

            if (board[col][row + 1].type < 9) {
                markConnected(board[col][row + 1]);
            }
        }

        if ((tile.column < 5)
                && (board[col + 1][row] != null)
                && (board[col + 1][row].color == color)
                && (board[col + 1][row].type < 1 || board[col + 1][row].type > 5)
                && (board[col + 1][row].type != 10)) {
            tile.markRemoved();

            if (board[col + 1][row].type < 9) {
                markConnected(board[col + 1][row]);
            }
        }

        if ((tile.column > 0)
                && (board[col - 1][row] != null)
                && (board[col - 1][row].color == color)
                && (board[col - 1][row].type < 1 || board[col - 1][row].type > 5)
                && (board[col - 1][row].type != 10)) {
            tile.markRemoved();

            if (board[col - 1][row].type < 9) {
                markConnected(board[col - 1][row]);
            }
        }

        // neighbours of types 1..5 are marked as well
        if (tile.marked) {
            if ((tile.row > 0)
                    && (board[col][row - 1] != null)
                    && (board[col][row - 1].type >= 1 && board[col][row - 1].type <= 5)) {
                board[col][row - 1].markRemoved();
            }

            if ((tile.row < 26)
                    && (board[col][row + 1] != null)
                    && (board[col][row + 1].type >= 1 && board[col][row + 1].type <= 5)) {
                board[col][row + 1].markRemoved();
            }

            if ((tile.column < 5)
                    && (board[col + 1][row] != null)
                    && (board[col + 1][row].type >= 1 && board[col + 1][row].type <= 5)) {
                board[col + 1][row].markRemoved();
            }

            if ((tile.column > 0)
                    && (board[col - 1][row] != null)
                    && (board[col - 1][row].type >= 1 && board[col - 1][row].type <= 5)) {
                board[col - 1][row].markRemoved();
            }
        }

        // crashSoundPending is set only when the tile is marked at this point.
        if (tile.marked) {
            crashSoundPending = true;
        }
    }

    /**
     * Returns false as soon as one marked tile is still clearing; an empty board returns true.
     */
    private boolean isClearAnimationDone() {
        for (int x = 0; x < 6; x++) {
            for (int y = 0; y < 27; y++) {
                if (board[x][y] != null && board[x][y].marked) {
                    if (board[x][y].clearing) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * tryFormPowerGem can grow blocks that make further merges possible, so the whole board is rescanned
     * until one full pass changes nothing.
     */
    private void formPowerGems() {
        // repeats block joining until nothing changes

        boolean changed; // true if at least one block changed

        do {
            changed = false;
            // Rows run bottom-up (26 to 0) so a block's lower rows are formed before the rows
            // above are tested.
            for (int j = 26; j >= 0; j--) {
                for (int i = 0; i < 6; i++) {
                    if (board[i][j] == null) {
                        continue;
                    }
                    if (tryFormPowerGem(board[i][j])) {
                        changed = true;
                    }
                }
            }
        } while (changed);
    }

    /**
     * Returns true if any tile's state or phase was changed. Phases within a block are laid out as
     * 1..3 bottom row, 4..6 middle, 7..9 top, left to right.
     */
    private boolean tryFormPowerGem(Tile block) {
        // joins same-colored tiles into big blocks (type 8, phase 1..9 is the position inside the block,
        // 1..3 bottom row, 7..9 top row)

        byte col = block.column;
        byte row = block.row;
        byte color = block.color;
        // 28 is one more than the 27 rows and marks that no run height has been recorded yet.
        int blockHeight = 28;
        int count = 0;
        boolean att = true;
        boolean result = false;

        // plain tiles: look for a rectangle of the same color above and to the right
        if (board[col][row].type == 0) {
            // For each column from col rightwards, counts upward how many same-colored state-0
            // tiles stand over row; a column with a run of one or fewer stops the scan.
            for (int i = col; i < 6; i++) {
                // If j reaches -1 without a break, that column counts neither toward count nor
                // blockHeight, so a run reaching the top row adds nothing.
                for (int j = row; j >= 0; j--) {
                    if (board[i][j] == null || color != board[i][j].color || board[i][j].type != 0) {
                        if ((row - j < blockHeight) && (row - j > 1)) {
                            blockHeight = row - j;
                        }
                        if (row - j > 1) {
                            count++;
                        } else {
                            att = false;
                        }

                        break;
                    }
                }
                if (!att) {
                    break;
                }
            }

            // A block needs at least two columns and two rows; its height is the shortest run
            // found, e.g. runs of 3 and 2 give a block two rows high.
            if (count > 1 && blockHeight > 1 && blockHeight != 28) {
                byte rightVal = 1;
                // Phases are written bottom row first: the left column gets 1 or 7, middle columns
                // share the value, and the right column takes the next value and resets to 4 for
                // middle rows.
                for (int j = row; j > row - blockHeight; j--) {
                    for (int i = col; i < col + count; i++) {
                        board[i][j].type = 8;
                        if (i == col) {
                            if (j == row - blockHeight + 1) {
                                rightVal = 7;
                            }
                            board[i][j].phase = rightVal;
                            rightVal++;
                        } else if (i == col + count - 1) {
                            rightVal++;
                            board[i][j].phase = rightVal;

                            if (j != row - blockHeight + 1) {
                                rightVal = 4;
                            }
                        } else {
                            board[i][j].phase = rightVal;
                        }

                        board[i][j].setActive(false);
                    }
                }

                result = true;
            }
        }

        int countCont = 0;
        if (board[col][row].type == 8) {
            int i;
            int j;

            int contVal = 0;
            byte neighbourType = 0;

            // From a bottom-left corner, the block tries to grow first left, then downward; for a
            // top-left corner it tries upward, and for bottom-right, rightward.
            if (board[col][row].phase == 1) {
                // bottom-left corner: try to grow into the column on the left

                if (col != 0 && board[col - 1][row] != null) {
                    // neighbourType holds the state of the first neighbour, not a color; every later
                    // neighbour in the line must have that same state, so plain tiles and block
                    // tiles are never mixed in one growth.
                    neighbourType = board[col - 1][row].type;
                }

                for (j = row; j >= 0; j--) {
                    if (col != 0 && board[col - 1][j] != null && board[col - 1][j].type == 8) {
                        contVal = 1;
                    }

                    if (col == 0 || board[col - 1][j] == null ||
                            board[col - 1][j].type >= 1 && board[col - 1][j].type <= 7 ||
                            board[col - 1][j].color != color ||
                            (board[col - 1][j].type == 8 && board[col - 1][j].phase != 3 && board[col][j].phase == 1) ||
                            (board[col - 1][j].type == 8 && board[col - 1][j].phase != 9 && board[col][j].phase == 7) ||
                            neighbourType != board[col - 1][j].type) {
                        // otherwise try to grow into the row below
                        if (row < 26 && board[col][row + 1] != null) {
                            neighbourType = board[col][row + 1].type;
                        }
                        int contVal2 = 0;
                        if (row < 26) {
                            for (i = col; i < 6; i++) {
                                if (board[i][row + 1] != null && board[i][row + 1].type == 8) {
                                    contVal2 = 1;
                                }

                                if (board[i][row + 1] == null ||
                                        board[i][row + 1].type >= 1 && board[i][row + 1].type <= 7 ||
                                        board[i][row + 1].color != color ||
                                        (board[i][row + 1].type == 8 && board[i][row + 1].phase != 7 && board[i][row].phase == 1) ||
                                        (board[i][row + 1].type == 8 && board[i][row + 1].phase != 9 && board[i][row].phase == 3) ||
                                        neighbourType != board[i][row + 1].type) {
                                    break;
                                }

                                // countCont above 1 means the edge touches more than one other
                                // block's corner, and growth stops.
                                if (countCont > 1) {
                                    break;
                                }

                                if (board[i][row + 1] != null && board[i][row + 1].type == 8 &&
                                        board[i][row + 1].phase == 7) {
                                    countCont++;
                                }

                                // Reaching phase 3 means the whole bottom edge matched: the row
                                // below joins the block and the old bottom row's phases move up by
                                // 3.
                                if (board[i][row].phase == 3) {
                                    for (int h = col; h <= i; h++) {
                                        board[h][row + 1].type = 8;
                                        if (contVal2 != 0) {
                                            // If the row below already belongs to a block
                                            // (contVal2), its phases shift by -3 to fit this
                                            // block's numbering; otherwise it copies this row's
                                            // phases.
                                            board[h][row + 1].phase -= 3;
                                        } else {
                                            board[h][row + 1].phase = board[h][row].phase;
                                        }
                                        board[h][row].phase += 3;
                                        board[h][row + 1].setActive(false);
                                        board[h][row].setActive(false);
                                    }
                                    // The call on the new corner lets the block keep growing; its
                                    // result is not used because true is returned anyway.
                                    tryFormPowerGem(board[col][row + 1]);
                                    return true;
                                }
                            }
                        }
                        return result;
                    }

                    if (col != 0 && board[col - 1][j] != null && board[col - 1][j].type == 8
                            && board[col - 1][j].phase == 9) {
                        countCont++;
                    }

                    // Phase 7 marks the top of this block's left column, so the whole left edge
                    // matched and the column on the left is absorbed.
                    if (board[col][j].phase == 7) {
                        for (int h = row; h >= j; h--) {
                            board[col - 1][h].type = 8;
                            if (contVal != 0) {
                                board[col - 1][h].phase -= 1;
                            } else {
                                board[col - 1][h].phase = board[col][h].phase;
                            }
                            board[col][h].phase++;
                            board[col - 1][h].setActive(false);
                            board[col][h].setActive(false);
                        }
                        tryFormPowerGem(board[col - 1][row]);

                        return true;
                    }
                }
            } else if (board[col][row].phase == 3) {
                // The rightmost column (5) has nothing on its right, so growth is skipped.
                if (col != 5) {
                    // bottom-right corner: try to grow into the column on the right

                    if (board[col + 1][row] != null) {
                        neighbourType = board[col + 1][row].type;
                    }
                    for (j = row; j >= 0; j--) {
                        if (board[col + 1][j] != null && board[col + 1][j].type == 8) {
                            contVal = 1;
                        }

                        if (board[col + 1][j] == null
                                || board[col + 1][j].type >= 1 && board[col + 1][j].type <= 7
                                || board[col + 1][j].color != color
                                || (board[col + 1][j].type == 8 && board[col + 1][j].phase != 1 && board[col][j].phase == 3)
                                || (board[col + 1][j].type == 8 && board[col + 1][j].phase != 7 && board[col][j].phase == 9)
                                || neighbourType != board[col + 1][j].type
                                || countCont > 1) {
                            return result;
                        }

                        if (col != 5 && board[col + 1][j] != null && board[col + 1][j].type == 8
                                && board[col + 1][j].phase == 7) {
                            countCont++;
                        }

                        if (board[col][j].phase == 9) {
                            for (int h = row; h >= j; h--) {
                                board[col + 1][h].type = 8;
                                if (contVal != 0) {
                                    board[col + 1][h].phase += 1;
                                } else {
                                    board[col + 1][h].phase = board[col][h].phase;
                                }
                                board[col][h].phase -= 1;

                                board[col + 1][h].setActive(false);
                                board[col][h].setActive(false);
                            }
                            tryFormPowerGem(board[col + 1][row]);

                            return true;
                        }
                    }
                }
            } else if (board[col][row].phase == 7) {
                // Row 0 has nothing above it, so upward growth is skipped.
                if (row != 0) {
                    // top-left corner: try to grow into the row above

                    if (board[col][row - 1] != null) {
                        neighbourType = board[col][row - 1].type;
                    }
                    for (i = col; i < 6; i++) {
                        if (board[i][row - 1] != null && board[i][row - 1].type == 8) {
                            contVal = 1;
                        }
                        if (board[i][row - 1] == null ||
                                board[i][row - 1].type >= 1 && board[i][row - 1].type <= 7 ||
                                board[i][row - 1].color != color ||
                                board[i][row - 1].type == 8 && board[i][row - 1].phase != 1 && board[i][row].phase == 7 ||
                                board[i][row - 1].type == 8 && board[i][row - 1].phase != 3 && board[i][row].phase == 9 ||
                                neighbourType != board[i][row - 1].type ||
                                countCont > 1) {
                            return result;
                        }
                        if (board[i][row - 1] != null && board[i][row - 1].type == 8 &&
                                board[i][row - 1].phase == 1) {
                            countCont++;
                        }
                        if (board[i][row].phase == 9) {
                            for (int h = col; h <= i; h++) {
                                board[h][row - 1].type = 8;
                                if (contVal != 0) {
                                    board[h][row - 1].phase += 3;
                                } else {
                                    board[h][row - 1].phase = board[h][row].phase;
                                }
                                board[h][row].phase -= 3;
                                board[h][row - 1].setActive(false);
                                board[h][row].setActive(false);
                            }
                            tryFormPowerGem(board[col][row - 1]);
                            return true;
                        }
                    }
                }
            }
        }

        return result;
    }

    private static void clearColor(int color) {
        // marks every tile of the given color
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 27; j++) {
                if (board[i][j] != null && board[i][j].color == color) {
                    board[i][j].markRemoved();
                }
            }
        }
        // m_HalveAttack is set after every call, even when no tile of that color exists.
        m_HalveAttack = true;
    }

    private static void tickTimers() {
        // counts down the tile types 1..5

        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 27; j++) {
                if (board[i][j] != null) {
                    // Each call lowers types 1..5 by one, so a tile of type 5 reaches 0 after
                    // five calls.
                    if (board[i][j].type <= 5 && board[i][j].type > 0) {
                        board[i][j].type--;
                        board[i][j].setActive(false);
                    }
                }
            }
        }
    }

    private static void applyGravity(int x, int y, int w, int h) {
        // brings down all floating tiles

        byte k;
        boolean blocked;
        // Rows run bottom-up so each empty cell is filled from the nearest tile above it before
        // higher cells are handled.
        for (byte j = 26; j >= 0; j--) {
            nextColumn:
            for (byte i = 0; i < 6; i++) {
                if (board[i][j] != null) {
                    continue;
                }

                k = j;
                do {
                    if (k <= 0) {
                        continue nextColumn;
                    }
                    k--;

                    // A cell in a block's bottom row (phase 1..3) is not pulled down singly: from
                    // phase 1 the whole bottom row moves down one row at a time while every cell
                    // below it is empty.
                    if (k < 26 && board[i][k] != null && board[i][k].type == 8 && board[i][k].phase <= 3) {
                        // bottom row of a big block: let it drop while the row below is free
                        if (board[i][k].phase == 1) {
                            blocked = false;
                            // k < 26 above keeps r + 1 inside the 27 rows.
                            for (byte r = k; r < j && !blocked; r++) {
                                int m = i;
                                do {
                                    if (m >= 6) {
                                        break;
                                    }

                                    if (board[m][r + 1] != null) {
                                        blocked = true;
                                        break;
                                    }

                                    // m walks right from the phase-1 corner to the phase-3 corner;
                                    // only when it reaches the corner is that row segment moved,
                                    // and it is moved as one piece.
                                    if (board[m][r].phase != 3) {
                                        m++;
                                        continue;
                                    }

                                    for (byte n = i; n <= m; n++) {
                                        // Moved tiles are new Tile objects carrying the old color,
                                        // state and phase; the old slot is cleared.
                                        board[n][r + 1] = new Tile();
                                        board[n][r + 1].column = n;
                                        board[n][r + 1].row = (byte) (r + 1);
                                        board[n][r + 1].color = board[n][r].color;
                                        board[n][r + 1].type = board[n][r].type;
                                        board[n][r + 1].phase = board[n][r].phase;
                                        board[n][r + 1].setActive(false);
                                        board[n][r] = null;
                                    }

                                    break;
                                } while (true);
                            }
                        }

                        // After a block is handled, the rest of this column's search is dropped,
                        // so other empty cells are filled on later calls.
                        continue nextColumn;
                    }
                } while (board[i][k] == null);
                board[i][j] = new Tile();
                board[i][j].column = i;
                board[i][j].row = j;
                board[i][j].color = board[i][k].color;
                board[i][j].type = board[i][k].type;
                board[i][j].phase = board[i][k].phase;
                board[i][j].setActive(false);
                board[i][k] = null;

            }
        }
    }

    private void dropCounterGems() {

        byte col;

        // Bonus tiles fill columns 0,1,2 then 5,4,3 (8 - i%6), one row higher for every six, e.g.
        // i = 7 gives column 1 at row 3.
        for (byte i = 0; i < counterGems; i++) {
            int ypoint = 4 - i / 6;
            if (i % 6 < 3) {
                col = (byte) (i % 6);
            } else {
                col = (byte) (8 - i % 6);
            }

            System.out.println("ypoint: " + ypoint);
            System.out.println("jempnt: " + col);

            board[col][ypoint] = new Tile();
            board[col][ypoint].column = col;
            // row is always set to 4 even when ypoint is a higher row, so column and row of a tile
            // above row 4 differ from its slot until it is moved.
            board[col][ypoint].row = 4;
            // The tile color comes from level data at index 3 of the column's entry for the
            // current character level.
            board[col][ypoint].color = Levels.levelData[opponentIds[opponentIndex]][col][3];
            board[col][ypoint].type = 5;
            board[col][ypoint].phase = 0;
            board[col][ypoint].setActive(false);
        }

        // Bonus tiles are placed once; resetting to 0 keeps later calls from adding them again.
        counterGems = 0;

        boolean moved = false;

        do {
            moved = false;
            for (byte j = 0; j < 6; j++) {
                for (byte i = 26; i >= 0; i--) {

                    if (board[j][i] == null) {
                        continue;
                    }

                    // Type-5 tiles are dropped one row per pass until canPlace finds the row
                    // below taken or the bottom reached.
                    if (board[j][i].type == 5 && canPlace(board[j][i], 0, 1)) {

                        board[j][i + 1] = new Tile();
                        board[j][i + 1].column = j;
                        board[j][i + 1].row = (byte) (i + 1);
                        board[j][i + 1].color = board[j][i].color;
                        board[j][i + 1].type = board[j][i].type;
                        board[j][i + 1].phase = board[j][i].phase;
                        board[j][i + 1].setActive(false);
                        board[j][i] = null;

                        moved = true;
                    }
                }
            }
        } while (moved);

        animTimer = 0;
    }


	private static Tile m_Item;
	private boolean m_Started;
	private static Animation m_AnimGameEvent;
	private static boolean m_SoundOn;
	private static boolean m_VibrateOn;
	private static boolean m_NeedsRepaint;
	private static int[] m_MainMenu;
	private static boolean m_KeyLocked;
	private static boolean m_KeyRepeat;
	private static boolean m_Blinking;
	private static boolean m_Shaking;
	private static int[] m_EffectX;
	private static int[] m_EffectY;
	private static byte[] m_TextData;

	/**
	 * Scores the tiles marked for clearing in the 6x27 well: 100 per marked tile in a group-2..5
	 * colour, 10 per marked kind 1..5 tile, then size, colour and all-clear bonuses. In modes 0..2
	 * the attack part of the score is applied to m_EnemyHp.
	 */
	private static void calculateScore() {
		byte tileCount = 0;
		byte groupMask = 0;
		for (int i = 0; i < 4; i++) {
			groupCounts[i] = 0;
		}
		for (int i = 0; i < 6; i++) {
			for (int i2 = 0; i2 < 27; i2++) {
				// Marked tiles of group 2..5 land here whatever their kind. The else branch only
				// catches marked tiles of kind 1..5 that failed this test, so no tile is counted
				// twice.
				if (board[i][i2] != null && board[i][i2].marked) {
					if (board[i][i2].phase == 7) {
						// measure the block from its corner piece
						byte w = 0;
						byte h = 0;
						// Walks right until piece 9 and down until piece 1. These loops assume a
						// well-formed block; a missing edge piece would run past the well bounds.
						while (board[i + w][i2].phase != 9) {
							w++;
						}
						while (board[i][i2 + h].phase != 1) {
							h++;
						}
						// Area of the block, e.g. w=2 and h=1 give 3*2 = 6 cells. m_blockArea holds
						// it only briefly.
						m_blockArea = (w + 1) * (h + 1);
						m_totalBlockArea += m_blockArea;
						// Group must be 2..5 here, or the index falls outside groupCounts.
						groupCounts[board[i][i2].color - 2] += m_blockArea;
					}
					m_Destroy++;
					m_totalDestroyed++;
					// Each bit records that a group took part. Later tiles of the same group fall
					// through all branches and leave groupMask unchanged.
					if (board[i][i2].color == 2 && (groupMask & 1) == 0) {
						groupMask = (byte) (groupMask | 1);
					} else if (board[i][i2].color == 3 && (groupMask & 2) == 0) {
						groupMask = (byte) (groupMask | 2);
					} else if (board[i][i2].color == 4 && (groupMask & 4) == 0) {
						groupMask = (byte) (groupMask | 4);
					} else if (board[i][i2].color == 5 && (groupMask & 8) == 0) {
						groupMask = (byte) (groupMask | 8);
					}
					score += 100;
					attackPoints += 100;
				} else if (board[i][i2] != null
						&& board[i][i2].type >= 1
						&& board[i][i2].type <= 5
						&& board[i][i2].marked) {
					m_Destroy++;
					m_totalDestroyed++;
					score += 10;
					attackPoints += 10;
				}
				if (board[i][i2] != null) {
					// Counts every tile still in the well, marked or not. Marked tiles are removed
					// only after this runs, so tileCount is 0 only when the well was already empty.
					tileCount++;
				}
			}
		}
		for (int i = 0; i < 4; i++) {
			if (bestGroups[i] < groupCounts[i]) {
				bestGroups[i] = groupCounts[i];
			}
			if (m_BiggestBlock < groupCounts[i]) {
				m_BiggestBlock = groupCounts[i];
			}
		}
		// Chain bonus, e.g. 5 tiles destroyed give (5-2)*10 = 30. When m_Destroy is exactly 2,
		// this adds (2-2)*10 = 0.
		if (m_Destroy > 1) {
			score += (m_Destroy - 2) * 10;
			attackPoints += (m_Destroy - 2) * 10;
		}
		int colors = 0;
		if ((groupMask & 1) != 0) {
			colors++;
		}
		if ((groupMask & 2) != 0) {
			colors++;
		}
		if ((groupMask & 4) != 0) {
			colors++;
		}
		if ((groupMask & 8) != 0) {
			colors++;
		}
		// A multi-colour bonus needs at least two groups, e.g. three give 600.
		if (colors > 1) {
			score += colors * 200;
			attackPoints += colors * 200;
		}
		int rate;
		// The bracket is set by total block area: 8 cells give 100 each (800), while 20 cells give
		// 200 each (4000).
		if (m_totalBlockArea <= 8) {
			rate = 100;
		} else if (m_totalBlockArea <= 15) {
			rate = 150;
		} else if (m_totalBlockArea <= 24) {
			rate = 200;
		} else if (m_totalBlockArea <= 35) {
			rate = 250;
		} else if (m_totalBlockArea <= 48) {
			rate = 300;
		} else {
			rate = 350;
		}
		score += rate * m_totalBlockArea;
		attackPoints += rate * m_totalBlockArea;
		// Block area is also counted as destroyed tiles. It must be reset to zero afterwards,
		// because the field accumulates across calls.
		m_Destroy += m_totalBlockArea;
		m_totalDestroyed += m_totalBlockArea;
		m_totalBlockArea = 0;
		if (tileCount == 0) {
			m_AllClearCount++;
			// The all-clear bonus grows with each all-clear: 600, then 1200, and so on.
			score += m_AllClearCount * 600;
			attackPoints += m_AllClearCount * 600;
		}
		if (gameMode == 0 || gameMode == 1 || gameMode == 2) {
			if (m_HalveAttack) {
				attackPoints /= 2;
				m_HalveAttack = false;
			}
			// Small attacks are scaled down by bracket. For example, a score of 100 gives 100/10 =
			// 10 ≤ 12, so it becomes 100*500/1000 = 50. Scores of 310 and above pass through
			// unchanged.
			if (attackPoints / 10 <= 12) {
				attackPoints = attackPoints * 500 / 1000;
			} else if (attackPoints / 10 <= 18) {
				attackPoints = attackPoints * 625 / 1000;
			} else if (attackPoints / 10 <= 24) {
				attackPoints = attackPoints * 750 / 1000;
			} else if (attackPoints / 10 <= 30) {
				attackPoints = attackPoints * 875 / 1000;
			}
			if (counterGems > 0) {
				// defense absorbs part of the attack
				int reduced = attackPoints - counterGems * 50;
				if (reduced < 0) {
					attackPoints = 0;
				} else {
					attackPoints = reduced;
					if (counterGems <= 0) {
						counterGems = 0;
					}
				}
			}
			// The character rate is applied in thousandths, so a rate of 1000 deals the score
			// unchanged. The enemy HP is clamped at 0 below.
			m_EnemyHp -= attackPoints * getLevelValue(opponentIds[opponentIndex], 2, opponentIndex) / 1000;
			m_AttackTotal += attackPoints;
			attackPoints = 0;
			if (m_EnemyHp <= 0) {
				m_EnemyHp = 0;
			}
		}
		// m_AttackTotal is reset on every call, so it never carries over between calls.
		m_AttackTotal = 0;
	}

	/**
	 * Must run after calculateScore. Once the marked tiles are nulled, they can no longer be
	 * scored.
	 */
	private static void removeMarkedTiles() {
		for (int i = 0; i < 6; i++) {
			for (int i2 = 0; i2 < 27; i2++) {
				if (board[i][i2] != null && board[i][i2].marked) {
					board[i][i2] = null;
					animStep = 1;
				}
			}
		}
	}
	
	/**
	 * True from the last frame onward, so a one-frame animation counts as complete immediately.
	 */
	private static boolean isComplete(Animation animFx) {
		if (animFx.getFrame() >= animFx.getFrameCount() - 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * A move exists if any kind-6 tile has a neighbour (up, down, left or right) in its own group
	 * that is neither kind 1..5 nor kind 10, or if any kind-7 tile exists at all.
	 */
	private static boolean hasPossibleMoves() {
		for (int i = 0; i < 6; i++) {
			for (int i2 = 26; i2 >= 0; i2--) {
				if (board[i][i2] != null && board[i][i2].type == 6) {
					// Neighbours are found from the tile's stored column and row, not from the
					// loop indices, so these must stay in sync with the tile's position in
					// board.
					byte col = board[i][i2].column;
					byte row = board[i][i2].row;
					byte group = board[i][i2].color;
					if (board[i][i2].row > 0 && board[col][row - 1] != null
							&& board[col][row - 1].color == group
							&& (board[col][row - 1].type < 1 || board[col][row - 1].type > 5)
							&& board[col][row - 1].type != 10) {
						return true;
					} else if (board[i][i2].row < 26 && board[col][row + 1] != null
							&& board[col][row + 1].color == group
							&& (board[col][row + 1].type < 1 || board[col][row + 1].type > 5)
							&& board[col][row + 1].type != 10) {
						return true;
					} else if (board[i][i2].column < 5 && board[col + 1][row] != null
							&& board[col + 1][row].color == group
							&& (board[col + 1][row].type < 1 || board[col + 1][row].type > 5)
							&& board[col + 1][row].type != 10) {
						return true;
					} else if (board[i][i2].column > 0 && board[col - 1][row] != null
							&& board[col - 1][row].color == group
							&& (board[col - 1][row].type < 1 || board[col - 1][row].type > 5)
							&& board[col - 1][row].type != 10) {
						return true;
					}
				} else if (board[i][i2] != null && board[i][i2].type == 7) {
					return true;
				}
			}
		}
		return false;
	}

	private void runOptionsStep(int step) {
		switch (step) {
		case 0:
			setMenu(1, optionsMenuItems, 3);
			setSoftkeys(2, 0, false);
			fadeDirection = 1;
			fadeLevel = 0;
			fullRepaint = true;
			break;
		case 3:
			menuSelections[1] = selectedIndex;
			break;
		case 1:
			if (actionPending) {
				actionPending = false;
				fadeLevel = 0;
				fadeDirection = 1;
				// Only a yes to dialog 48 wipes the saved progress and high scores;
				// m_hiScoreValues (2x9) is zeroed before saving.
				if (actionId == 48 && actionResult == 1) {
					hasProgress = false;
					chara9Unlocked = false;
					m_totalScore = 0;
					for (int i2 = 0; i2 < 2; i2++) {
						for (int i3 = 0; i3 < 9; i3++) {
							m_hiScoreValues[i2][i3] = 0;
						}
					}
					saveGame();
					saveGame();
					selectedIndex = 0;
					setLabel(getString(49));
					dialogOpen = true;
				}
			} else {
				updateSelection();
				int j = findReleasedKey();
				if (j == 18 || j == 5 || j == 11) {
					// The top four bits of a menu item are masked off, so only the low 28 bits
					// identify the entry.
					if ((menuEntries[selectedIndex] & 0xfffffff) == 45) {
						pendingTransition = 2;
						setLabelById(48, 0, true);
					} else if ((menuEntries[selectedIndex] & 0xfffffff) == 10) {
						pendingTransition = 4;
						targetState = 9;
						subPhase = 1;
					}
				} else if (j == 19) {
					pendingTransition = 4;
					targetState = 6;
				}
			}
			updateFade(true);
			break;
		case 2:
			if (fullRepaint || dirty) {
				setClip(0, 0, screenWidth, screenHeight);
				screenGraphics.setColor(0);
				fillRect(0, 0, screenWidth, screenHeight);
				if (!dialogOpen) {
					spriteSheets[16].setPalette(1);
					spriteSheets[16].drawText(screenGraphics,
							getString(73), GameConstants.SCREEN_WIDTH / 2, 5, 1);
					spriteSheets[16].setPalette(0);
					drawMenuPanel(-2147482328, -16711936, 100, GameConstants.MENU_BASE_Y);
					drawOptionList(GameConstants.MENU_BASE_Y + 50);
					setClip(0, 0, screenWidth, screenHeight);
				}
				fullRepaint = false;
			}
			break;
		}
	}

	private static void drawScrollBackground() {
		if (m_scrollGraphics == null) {
			return;
		}
		// Clipping keeps the scrolled buffer inside the 124-pixel band that starts at y=20.
		screenGraphics.setClip(0, 20, GameConstants.SCREEN_WIDTH, 124);
		
		// the buffer is drawn twice so the scroll wraps around
		screenGraphics.drawImage(m_scrollImage, 0, 8 - m_ScrollY, 20);
		
		// The second copy sits one buffer height (136) further down, so the area the first copy
		// leaves uncovered is filled.
		screenGraphics.drawImage(m_scrollImage, 0, 8 + (136 - m_ScrollY), 20);
		
		screenGraphics.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
	}
	
	private static void drawScrollText() {
		if (m_scrollGraphics == null) {
			return;
		}
		m_scrollGraphics.setColor(-805305048);
		// Clears the 14-pixel strip at m_ScrollY before the next line is drawn into it.
		m_scrollGraphics.fillRect(0, m_ScrollY, GameConstants.SCREEN_WIDTH, 14);
		spriteSheets[16].setPalette(0);
		spriteSheets[16].drawWrapped(m_scrollGraphics, shownText,
				textLayout, GameConstants.SCREEN_WIDTH / 2, m_ScrollLine
						* 12, m_ScrollOffset, 1,
				17);
		m_ScrollOffset++;
		m_ScrollCount++;
	}

	private static void initScrollBuffer() {
		// Height 136 must match the wrap offset used in drawScrollBackground.
		m_scrollImage = Image.createImage(GameConstants.BUFFER_WIDTH, 136);
		m_scrollGraphics = m_scrollImage.getGraphics();
		m_scrollGraphics.setColor(-805305048);
		m_scrollGraphics
				.fillRect(0, 0, GameConstants.BUFFER_WIDTH, 136);
		m_ScrollY = 0;
		m_ScrollLine = 0;
		m_ScrollCount = 0;
		m_ScrollOffset = 0;
	}
	
	private static void releaseScrollBuffer() {
		// Both fields are nulled so the draw methods return early and the buffer can be collected.
		m_scrollGraphics = null;
		m_scrollImage = null;
		System.gc();
	}

	private void runHighScoreStep(int step) {
		switch (step) {
		case 0:
			loadGame();
			System.out.println("m_PlayerCharaHighscore: " + m_PlayerCharaHighscore);
			System.out.println("m_hiScoreSelectX: " + m_hiScoreSelectX);
			System.out.println("m_hiScoreSelectY: " + m_hiScoreSelectY);
			System.out.println("MODE " + m_hiScoreMode);
			if (m_PlayerCharaHighscore != 0) {
				// m_PlayerCharaHighscore runs 1..9 across a 3x3 grid. For example, 5 gives row 1,
				// column 1.
				m_hiScoreSelectY = (m_PlayerCharaHighscore - 1) / 3;
				m_hiScoreSelectX = (m_PlayerCharaHighscore - 1) % 3;
			} else {
				// Without a saved character the cursor stays where step 43 put it, and the
				// character shown follows it.
				m_PlayerCharaHighscore = m_hiScoreSelectY * 3 + m_hiScoreSelectX + 1;
			}
			portraits = spriteSheets[9];
			resetPortraits();
			setSoftkeys(2, -1, false);
			break;

		case 1:
			if (screenMode == 13) {
				if (isReleased(18)
						|| isReleased(5)
						|| isReleased(19)
						|| isReleased(11)) {
					screenMode = 0;
					setSoftkeys(0, 2, false);
				}
				break;
			}
			if (isReleased(19)) {
				pendingTransition = 0;
				targetState = 6;
				g_loadingSteps = mainMenuSteps;
				requestState(4);
				break;
			}
			if (isReleased(17)) {
				// Both keys flip m_hiScoreMode between the two ranking tables.
				m_hiScoreMode = (m_hiScoreMode == 1) ? 0 : 1;
				break;
			}
			if (isReleased(16)) {
				m_hiScoreMode = (m_hiScoreMode == 1) ? 0 : 1;
				break;
			}
			// cursor up; the ninth slot is skipped while it is locked
			if (isReleased(1)
					|| isReleased(8)) {
				// The cursor moves wrap around the grid, and each change to x or y keeps
				// m_PlayerCharaHighscore in step (±1 per column, ±3 per row). While character 9 is
				// locked, slot 9 is stepped past.
				if (m_hiScoreSelectY != 0) {
					m_hiScoreSelectY--;
					m_PlayerCharaHighscore -= 3;
				} else {
					m_hiScoreSelectY += 2;
					m_PlayerCharaHighscore += 6;
					if (!chara9Unlocked && m_PlayerCharaHighscore == 9) {
						m_hiScoreSelectY--;
						m_PlayerCharaHighscore -= 3;
					}
				}
				break;
			}
			// cursor down
			if (isReleased(2)
					|| isReleased(14)) {
				if (m_hiScoreSelectY != 2) {
					m_hiScoreSelectY++;
					m_PlayerCharaHighscore += 3;
					if (!chara9Unlocked && m_PlayerCharaHighscore == 9) {
						m_hiScoreSelectY -= 2;
						m_PlayerCharaHighscore -= 6;
					}
				} else {
					m_hiScoreSelectY -= 2;
					m_PlayerCharaHighscore -= 6;
				}
				break;
			}
			// cursor left
			if (isReleased(3)
					|| isReleased(10)) {
				if (m_hiScoreSelectX != 0) {
					m_hiScoreSelectX--;
					m_PlayerCharaHighscore--;
				} else {
					m_hiScoreSelectX += 2;
					m_PlayerCharaHighscore += 2;
					if (!chara9Unlocked && m_PlayerCharaHighscore == 9) {
						m_hiScoreSelectX--;
						m_PlayerCharaHighscore--;
					}
				}
				break;
			}
			// cursor right
			if (isReleased(4)
					|| isReleased(12)) {
				if (m_hiScoreSelectX != 2) {
					m_hiScoreSelectX++;
					m_PlayerCharaHighscore++;
					if (!chara9Unlocked && m_PlayerCharaHighscore == 9) {
						m_hiScoreSelectX -= 2;
						m_PlayerCharaHighscore -= 2;
					}
				} else {
					m_hiScoreSelectX -= 2;
					m_PlayerCharaHighscore -= 2;
				}
			}
			break;

		case 2:
			drawBackgroundTop();
			m_fontMain.setPalette(1);
			m_fontMain.drawText(screenGraphics, getString(74), GameConstants.SCREEN_WIDTH >> 1,
					14, 3);
			m_fontMain.setPalette(0);
			if (m_hiScoreMode == 0) {
				m_fontMain.drawText(screenGraphics,
						getString(68), GameConstants.SCREEN_WIDTH >> 1, 24,
						3);
			} else {
				m_fontMain.drawText(screenGraphics,
						getString(69), GameConstants.SCREEN_WIDTH >> 1, 24,
						3);
			}
			drawTextLine(16, 0,
					Levels.CHARACTER_NAMES[m_PlayerCharaHighscore - 1], 22, 33,
					20);
			drawTextLine(16, 0, formatNumber(m_hiScoreValues[m_hiScoreMode][m_PlayerCharaHighscore - 1]),
					GameConstants.RANKING_LEFT_X, 33, 20);
			drawSelection(m_hiScoreSelectX, m_hiScoreSelectY);
			spriteSheets[3].paintFrame(screenGraphics, 0, 32, 17, 0);
			spriteSheets[3].paintFrame(screenGraphics, 1, GameConstants.RANKING_RIGHT_X, 17, 0);
			if (screenMode == 13) {
				drawFooterNotice();
			}
			break;

		case 3:
			stopChannel(0);
			// The cursor moved m_PlayerCharaHighscore, which is also the saved run's character
			// that "continue" (dialog 20) plays with, so the saved values are read back.
			loadGame();
			break;
		}
	}

	private static void drawSelection(int x, int y) {
		int cellY = 45;
		for (int i = 0; i < 3; i++) {
			int cellX = 22;
			for (int i2 = 0; i2 < 3; i2++) {
				// Grid cells are 28 pixels apart and start at (22,45). These are the same offsets
				// used for the cursor position below.
				portraits.setPalette(m_charaPalettes[i * 3 + i2]);
				portraits.paintFrame(screenGraphics, i * 3 + i2, cellX, cellY,
						0);
				// While character 9 is locked, frame index 9 is drawn on top of cell 8 as well.
				if ((i * 3) + i2 == 8 && !chara9Unlocked) {
					portraits.paintFrame(screenGraphics, (i * 3) + i2 + 1,
							cellX, cellY, 0);
				}
				cellX += 28;
			}
			cellY += 28;
		}

		cursorAnim.setPosition(22 + x * 28, 45 + y * 28);
		cursorAnim.draw();

		if (gameMode == 1 && rivalCursorShown) {
			rivalCursorAnim.setPosition(22 + 28 * rivalCursorColumn, 45
					+ 28 * rivalCursorRow);
			rivalCursorAnim.draw();
		}
	}


   private static boolean isStarted;

   private void runCharacterSelectStep(int step) {
      if (step == 0) {
         resetPortraits();
         setSoftkeys(2, 0, false);
         playTrack(1, true);
      }

      if (step == 1) {
         int delta = 0;
         // screenMode 13 is a modal state. Any of these confirm or back keys closes it and
         // restores the selection. No grid movement is processed until it closes.
         if (screenMode == 13) {
            if (isReleased(18) || isReleased(5) || isReleased(19) || isReleased(11)) {
               screenMode = 0;
               setSoftkeys(0, 2, false);
            }
         } else {
            // The selection is kept as a slot number with its column (0..2) and row (0..2), so
            // slot = row * 3 + column + 1. The working copies are taken from the second selector
            // when gameMode 1 is on its second pick (menuTicks 1). Otherwise they come from the
            // player's own selector.
            int cursorSlot = m_playerChara;
            int cursorColumn = playerCursorColumn;
            int cursorRow = playerCursorRow;
            if (gameMode == 1 && menuTicks == 1) {
               cursorSlot = m_rivalChara;
               cursorColumn = rivalCursorColumn;
               cursorRow = rivalCursorRow;
            }

            if (isReleased(19)) {
               rivalCursorShown = false;
               // In gameMode 1, back on the second pick only returns to the first pick. Otherwise
               // it leaves this screen.
               if (gameMode == 1 && menuTicks == 1) {
                  menuTicks = 0;
               } else {
                  pendingTransition = 0;
                  g_loadingSteps = mainMenuSteps;
                  targetState = 6;
                  requestState(4);
               }
            } else if (isReleased(5) || isReleased(11) || isReleased(18)) {
               // In gameMode 1 the first confirm only opens the second pick. rivalStepPending forces one
               // step right on the next pass so the second cursor does not start on the player's
               // slot.
               if (gameMode == 1 && menuTicks == 0) {
                  menuTicks = 1;
                  rivalCursorShown = true;
                  rivalStepPending = true;
               } else {
                  if (gameMode == 1) {
                     rivalCursorAnim.setAnimation(1, 1);
                  } else {
                     cursorAnim.setAnimation(0, 1);
                  }

                  rivalCursorShown = false;
                  pendingTransition = 1;
                  targetState = 13;
                  g_loadingSteps = matchSteps;
                  // On gameMode 1's second pick, opponentIndex is clamped back to 1 if it went past 9,
                  // so opponentIds[opponentIndex] stays in range. The chosen opponent is written
                  // into that slot and its previous value is kept in displacedOpponent.
                  if (gameMode == 1 && menuTicks == 1) {
                     if (opponentIndex > 9) {
                        opponentIndex = 1;
                     }

                     displacedOpponent = opponentIds[opponentIndex];
                     opponentIds[opponentIndex] = m_rivalChara;
                  }

                  requestState(4);
               }
            } else if (isReleased(1) || isReleased(8)) {
               // Up moves one row (slot - 3) and wraps from the top row to the bottom (slot + 6).
               // When chara9Unlocked is false, slot 9 cannot be selected and the move steps back one
               // more row. Example: column 2, row 0 (slot 3) moving up gives row 2, slot 9, which
               // is then pulled back to row 1, slot 6.
               if (cursorRow != 0) {
                  --cursorRow;
                  cursorSlot -= 3;
               } else {
                  cursorRow += 2;
                  cursorSlot += 6;
                  if (!chara9Unlocked && cursorSlot == 9) {
                     --cursorRow;
                     cursorSlot -= 3;
                  }
               }

               // When rivalCursorShown is set, the second cursor may not rest on the player's slot, so the
               // same move is applied once more. This second step repeats the slot 9 check.
               if (rivalCursorShown && cursorSlot == m_playerChara) {
                  if (cursorRow != 0) {
                     --cursorRow;
                     cursorSlot -= 3;
                  } else {
                     cursorRow += 2;
                     cursorSlot += 6;
                     if (!chara9Unlocked && cursorSlot == 9) {
                        --cursorRow;
                        cursorSlot -= 3;
                     }
                  }
               }

               delta = 1;
            } else if (isReleased(2) || isReleased(14)) {
               // Down wraps from the bottom row to the top. Example with chara9Unlocked false: column 2,
               // row 1 (slot 6) gives slot 9, which is redirected to row 0, slot 3.
               if (cursorRow != 2) {
                  ++cursorRow;
                  cursorSlot += 3;
                  if (!chara9Unlocked && cursorSlot == 9) {
                     cursorRow -= 2;
                     cursorSlot -= 6;
                  }
               } else {
                  cursorRow -= 2;
                  cursorSlot -= 6;
               }

               if (rivalCursorShown && cursorSlot == m_playerChara) {
                  if (cursorRow != 2) {
                     ++cursorRow;
                     cursorSlot += 3;
                     if (!chara9Unlocked && cursorSlot == 9) {
                        cursorRow -= 2;
                        cursorSlot -= 6;
                     }
                  } else {
                     cursorRow -= 2;
                     cursorSlot -= 6;
                  }
               }

               delta = 1;
            } else if (isReleased(3) || isReleased(10)) {
               // Left and right move by one slot within a row and wrap across its three columns.
               // When chara9Unlocked is false, slot 9 is skipped the same way as for vertical moves.
               if (cursorColumn != 0) {
                  --cursorColumn;
                  --cursorSlot;
               } else {
                  cursorColumn += 2;
                  cursorSlot += 2;
                  if (!chara9Unlocked && cursorSlot == 9) {
                     --cursorColumn;
                     --cursorSlot;
                  }
               }

               if (rivalCursorShown && cursorSlot == m_playerChara) {
                  if (cursorColumn != 0) {
                     --cursorColumn;
                     --cursorSlot;
                  } else {
                     cursorColumn += 2;
                     cursorSlot += 2;
                     if (!chara9Unlocked && cursorSlot == 9) {
                        --cursorColumn;
                        --cursorSlot;
                     }
                  }
               }

               delta = 1;
            } else if (isReleased(4) || isReleased(12)) {
               if (cursorColumn != 2) {
                  ++cursorColumn;
                  ++cursorSlot;
                  if (!chara9Unlocked && cursorSlot == 9) {
                     cursorColumn -= 2;
                     cursorSlot -= 2;
                  }
               } else {
                  cursorColumn -= 2;
                  cursorSlot -= 2;
               }

               if (rivalCursorShown && cursorSlot == m_playerChara) {
                  if (cursorColumn != 2) {
                     ++cursorColumn;
                     ++cursorSlot;
                     if (!chara9Unlocked && cursorSlot == 9) {
                        cursorColumn -= 2;
                        cursorSlot -= 2;
                     }
                  } else {
                     cursorColumn -= 2;
                     cursorSlot -= 2;
                  }
               }

               delta = 1;
            }

            // This is the forced step right requested when the second pick opens. It follows the
            // same wrap and skip rules as a right press and is consumed after one use.
            if (rivalStepPending) {
               if (cursorColumn != 2) {
                  ++cursorColumn;
                  ++cursorSlot;
                  if (!chara9Unlocked && cursorSlot == 9) {
                     cursorColumn -= 2;
                     cursorSlot -= 2;
                  }
               } else {
                  cursorColumn -= 2;
                  cursorSlot -= 2;
               }

               if (rivalCursorShown && cursorSlot == m_playerChara) {
                  if (cursorColumn != 2) {
                     ++cursorColumn;
                     ++cursorSlot;
                     if (!chara9Unlocked && cursorSlot == 9) {
                        cursorColumn -= 2;
                        cursorSlot -= 2;
                     }
                  } else {
                     cursorColumn -= 2;
                     cursorSlot -= 2;
                  }
               }

               delta = 1;
               rivalStepPending = false;
            }

            // Results are written back only after a move, into whichever selector was read above.
            if (delta != 0) {
               if (gameMode == 1 && menuTicks == 1) {
                  m_rivalChara = cursorSlot;
                  rivalCursorColumn = cursorColumn;
                  rivalCursorRow = cursorRow;
               } else {
                  m_playerChara = cursorSlot;
                  playerCursorColumn = cursorColumn;
                  playerCursorRow = cursorRow;
               }
            }
         }
      }

      if (step == 2) {
         setClip(0, 0, screenWidth, screenHeight);
         screenGraphics.setColor(0);
         fillRect(0, 0, screenWidth, screenHeight);
         drawSelection(playerCursorColumn, playerCursorRow);
         if (screenMode == 13) {
            this.drawFooterNotice();
         }

         m_fontMain.setPalette(0);
         // m_playerChara is 1-based, hence the - 1 when indexing CHARACTER_NAMES.
         m_fontMain.drawString(screenGraphics, CHARACTER_NAMES[m_playerChara - 1], 22, 33, 20);
         if (gameMode == 1 && menuTicks == 1) {
            m_fontMain.drawString(screenGraphics, CHARACTER_NAMES[m_rivalChara - 1], 78, 33, 4);
         }

         m_fontMain.drawString(screenGraphics, getString(109), SCREEN_WIDTH / 2, 14, 3);
         if (gameMode == 0) {
            m_fontMain.drawString(screenGraphics, getString(68), SCREEN_WIDTH >> 1, 24, 3);
         } else if (gameMode == 1) {
            m_fontMain.drawString(screenGraphics, getString(69), SCREEN_WIDTH >> 1, 24, 3);
         }
      }

      if (step == 4 && soundEnabled) {
         playTrack(0, true);
      }

      if (step == 3) {
         if (gameMode != 1) {
            for(step = 0; step < opponentIds.length; ++step) {
               opponentIds[step] = 0;
            }

            // Shuffle the opponents 1..8 into slots 1..8; slot 9 always holds character 9.
            for(step = 1; step < 9; ++step) {
               for(drawRepeated = true; drawRepeated; opponentIds[step] = drawnOpponent) {
                  drawRepeated = false;
                  drawnOpponent = shuffleRandom.nextInt() % 9;
                  if (drawnOpponent < 0) {
                     drawnOpponent = -drawnOpponent;
                  }

                  for(int level = 0; level < step; ++level) {
                     if (opponentIds[level] == drawnOpponent) {
                        drawRepeated = true;
                        break;
                     }
                  }
               }
            }

            opponentIds[9] = 9;
            opponentIndex = 1;
            // Opponents run from opponentIndex 1 upward. If the first one drawn is the player's own
            // character, it is skipped.
            if (m_playerChara == opponentIds[opponentIndex]) {
               ++opponentIndex;
            }
         }

         stopChannel(0);
      }

   }

   private void runContinueStep(int step) {
      if (step == 0) {
         if (!Animation.isPlaying(0) && soundEnabled) {
            playTrack(14, false);
         }

         if (previousState == 13) {
            screenMode = 7;
         }

         pendingTransition = 0;
         fadeDirection = 1;
         fadeLevel = 0;
         fullRepaint = true;
         continueAsked = false;
      }

      if (step == 1) {
         if (hasSave) {
            effectSprite.update(frameDeltaMs);
         }

         // continueAsked makes sure action 156 is queued only once, on the first frame effectSprite
         // reports complete.
         if (!continueAsked && isComplete(effectSprite)) {
            pendingTransition = 2;
            setLabelById(156, 1, false);
            hasSave = false;
            continueAsked = true;
         }

         if (actionPending) {
            actionPending = false;
            fadeLevel = 0;
            fadeDirection = 1;
            // The returns end this frame's handling, so the screenMode 8 check below does not also
            // start a transition.
            if (actionId == 156 && actionResult == 1) {
               pendingTransition = 1;
               g_loadingSteps = rematchSteps;
               targetState = 13;
               requestState(4);
               return;
            }

            if (actionId == 156 && actionResult == 0) {
               screenMode = 8;
               pendingTransition = 3;
               return;
            }
         } else {
            updateSelection();
            updateFade(true);
         }

         if (screenMode == 8) {
            pendingTransition = 0;
            g_loadingSteps = mainMenuSteps;
            targetState = 6;
            requestState(4);
         } else {
            hasSave = true;
         }
      }

      if (step == 2) {
         drawGameScreen();
         System.out.println("WIN_LOSE_POS_X: " + WIN_LOSE_POS_X);
         System.out.println("WIN_LOSE_POS_Y: " + WIN_LOSE_POS_Y);
      }

      if (step == 3) {
         stopChannel(0);
      }

   }

   private void runScoreStep(int step) {
      int lineY;
      if (step == 0) {
         // Bonus breakdown. Example: opponentIndex 3, maxChain 4, best group 6 and a previous score
         // of 1000 give 5000 + 2000 + 600 + 1000 = 8600. timeBonus is clamped at 0 when playSeconds
         // exceeds 180, and it is not added to score.
         totalPlaySeconds += playSeconds;
         stageBonus = (opponentIndex + 2) * 1000;
         timeBonus = (180 - playSeconds) * 100;
         if (timeBonus < 0) {
            timeBonus = 0;
         }

         biggestGem = 0;

         // biggestGem ends as the largest of the four bestGroups entries, or 0 if all of them are
         // 0 or below.
         for(lineY = 0; lineY < 4; ++lineY) {
            if (bestGroups[lineY] > biggestGem) {
               biggestGem = bestGroups[lineY];
            }
         }

         chainBonus = maxChain * 500;
         gemBonus = biggestGem * 100;
         scoreBeforeBonus = score;
         // scoreBeforeBonus keeps the pre-bonus score for display before score is overwritten.
         score = scoreBeforeBonus + stageBonus + chainBonus + gemBonus;
         setSoftkeys(-1, 4, false);
         screenMode = 9;
         if (!Animation.isPlaying(0) && soundEnabled) {
            playTrack(13, true);
         }
      }

      if (step == 1) {
         switch(screenMode) {
         case 9:
            // From state 9 a confirm jumps straight to 12. States 10 and 11 are only reached if
            // screenMode is set to them directly.
            if (isReleased(5) || isReleased(11) || isReleased(18)) {
               screenMode = 12;
            }
            break;
         case 10:
            if (isReleased(5) || isReleased(11) || isReleased(18)) {
               screenMode = 11;
            }
            break;
         case 11:
            if (isReleased(5) || isReleased(11) || isReleased(18)) {
               screenMode = 12;
            }
            break;
         case 12:
            if (gameMode == 1) {
               pendingTransition = 0;
               g_loadingSteps = mainMenuSteps;
               targetState = 6;
               System.out.println("State Gamemode vs score:" + score);
               System.out.println("m_PlayerChara VS: " + m_playerChara);
               // A new high score in gameMode 1 changes which transition and delay are used.
               if (updateHiScore()) {
                  System.out.println("State Gamemode vs update high score");
                  targetState = 19;
                  g_loadingSteps = hiScoreSteps;
               }

               requestState(4);
            } else {
               updateHiScore();
               // This moves to the next opponent and again skips the player's own character. The
               // opponentIndex < 10 check comes first so opponentIds is never indexed past slot
               // 9.
               ++opponentIndex;
               if (opponentIndex < 10 && m_playerChara == opponentIds[opponentIndex]) {
                  ++opponentIndex;
               }

               // After slot 9 the run is over and a separate transition (delay 23) is used in
               // place of the next match.
               if (opponentIndex < 10) {
                  pendingTransition = 1;
                  targetState = 13;
                  g_loadingSteps = matchSteps;
                  requestState(4);
               } else {
                  pendingTransition = 1;
                  targetState = 23;
                  g_loadingSteps = endingSteps;
                  requestState(4);
               }
            }
         }
      }

      if (step == 2) {
         drawGameScreen();
         // Each label and value row is one font height plus 2 pixels apart.
         lineY = m_fontMain.getHeight() + 2;
         switch(screenMode) {
         case 9:
            drawFrame(14, 18, 100, 123);
            drawScrollingText(m_fontMain, screenGraphics, getString(110), 24, 28, 92, 4, 0, 30, 20);
            m_fontMain.drawString(screenGraphics, formatNumber(stageBonus), 100, 28 + lineY, 8);
            drawScrollingText(m_fontMain, screenGraphics, getString(113), 24, 28 + 2 * lineY, 92, 4, 0, 30, 20);
            m_fontMain.drawString(screenGraphics, formatNumber(chainBonus), 100, 28 + 3 * lineY, 8);
            drawScrollingText(m_fontMain, screenGraphics, getString(114), 24, 28 + 4 * lineY, 92, 4, 0, 30, 20);
            m_fontMain.drawString(screenGraphics, formatNumber(gemBonus), 100, 28 + 5 * lineY, 8);
            drawScrollingText(m_fontMain, screenGraphics, getString(155), 24, 28 + 6 * lineY, 76, 4, 0, 30, 20);
            m_fontMain.drawString(screenGraphics, formatNumber(scoreBeforeBonus), 100, 28 + 7 * lineY, 8);
            m_fontMain.setPalette(1);
            drawScrollingText(m_fontMain, screenGraphics, getString(116), 24, 28 + 8 * lineY, 76, 4, 0, 30, 20);
            m_fontMain.drawString(screenGraphics, formatNumber(score), 100, 28 + 9 * lineY, 8);
            break;
         case 10:
            drawFrame(14, 18, 100, 83);
            drawScrollingText(m_fontMain, screenGraphics, getString(113), 24, 28, 76, 4, 0, 30, 20);
            m_fontMain.drawString(screenGraphics, chainBonus + "", 100, 28 + lineY, 8);
            drawScrollingText(m_fontMain, screenGraphics, getString(114), 24, 28 + 2 * lineY, 76, 4, 0, 30, 20);
            m_fontMain.drawString(screenGraphics, gemBonus + "", 100, 28 + 3 * lineY, 8);
            drawScrollingText(m_fontMain, screenGraphics, getString(155), 24, 28 + 4 * lineY, 76, 4, 0, 30, 20);
            m_fontMain.drawString(screenGraphics, scoreBeforeBonus + "", 100, 28 + 5 * lineY, 8);
            break;
         case 11:
            drawFrame(14, 18, 100, 123);
            drawScrollingText(m_fontMain, screenGraphics, getString(116), 24, 28, 76, 4, 0, 30, 20);
            m_fontMain.drawString(screenGraphics, score + "", 100, 28 + lineY, 8);
            drawScrollingText(m_fontMain, screenGraphics, getString(117), 24, 28 + 2 * lineY, 76, 4, 0, 30, 20);
            m_fontMain.drawString(screenGraphics, maxChain + "", 100, 28 + 3 * lineY, 8);
            drawScrollingText(m_fontMain, screenGraphics, getString(118), 24, 28 + 4 * lineY, 76, 4, 0, 30, 20);
            m_fontMain.drawString(screenGraphics, totalPlaySeconds + "", 100, 28 + 5 * lineY, 8);
            drawScrollingText(m_fontMain, screenGraphics, getString(119), 24, 28 + 6 * lineY, 76, 4, 0, 30, 20);
            setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            m_fontMain.drawString(screenGraphics, biggestGem + "", 100, 28 + 7 * lineY, 8);
         }
      }

      if (step == 3) {
         stopChannel(0);
      }

   }

   private void runEndingStep(int step) {
      if (step == 0) {
         setSoftkeys(-1, 4, false);
         selectBackgroundSprite();
         endingCredits = true;
         playTrack(1, true);
      }

      if (step == 1) {
         chara9Unlocked = true;
         hasProgress = false;
         if (isReleased(5) || isReleased(11) || isReleased(18)) {
            pendingTransition = 0;
            g_loadingSteps = mainMenuSteps;
            targetState = 15;
            requestState(4);
         }
      }

      if (step == 2) {
         drawGameScreen();
         spriteSheets[9].paintFrame(screenGraphics, m_playerChara - 1, PORTRAIT_X, PORTRAIT_Y, 0);
         Sprite textSprite = spriteSheets[16];
         String text = getString(157);
         textSprite.drawWrapped(screenGraphics, text, textSprite.layoutText(text, INTRO_TEXT_WIDTH, 0), INTRO_TEXT_X, 36, 0, 5, 1);
         m_fontMain.drawString(screenGraphics, CHARACTER_NAMES[m_playerChara - 1], NAME_X, NAME_Y, 1);
      }

   }

   private static void selectBackgroundSprite() {
      // m_playerChara is 1-based, so character 1 maps to spriteSheets[7].
      backgroundSprite = spriteSheets[7 + (m_playerChara - 1)];
   }

   private void runSoundPromptStep(int step) {
      if (step == 0) {
         layers[0] = new Animation(spriteSheets[4], 0, 0);
         layers[1] = new Animation(spriteSheets[4], 0, 0);
         setSoftkeys(-1, -1, false);
         setLabelById(9, 0, false);
         dialogOpen = true;
         fadeDirection = 1;
         fadeLevel = 0;
      }

      if (step == 1) {
         if (actionPending) {
            actionPending = false;
            if (actionId == 9) {
               if (actionResult == 1) {
                  soundEnabled = true;
               } else {
                  soundEnabled = false;
               }
            }
         }

         // This always moves to state 5 after one step. The load result is recorded only if action
         // 9 has already answered by then.
         requestState(5);
      }

      if (step == 2) {
         drawImage(backgroundImage, 0, 0, 20);
      }

   }

   private static void tickLayers() {
      layers[0].update(frameDeltaMs);
      layers[1].update(frameDeltaMs);
   }

   private static void stopLayers() {
      layers[0].stop();
      layers[1].stop();
   }

   private void runGameOptionsStep(int step) {
      int key;
      if (step == 0) {
         setMenu(1, optionsMenuItems, 3);
         disableMenuEntry(45, true);
         setSoftkeys(2, 0, false);
         fadeDirection = 1;
         fadeLevel = 0;
         fullRepaint = true;
      }

      if (step == 3) {
         menuSelections[1] = selectedIndex;
      }

      if (step == 1) {
         updateSelection();
         if ((key = findReleasedKey()) == 18 || key == 5 || key == 11) {
            // The mask keeps the low 28 bits of the cell value (0x0FFFFFFF) before it is compared.
            // The upper bits are ignored.
            if ((menuEntries[selectedIndex] & 268435455) == 10) {
               pendingTransition = 4;
               targetState = 12;
               // subPhase 1 is what allows the retry screen to act on the confirm that follows.
               subPhase = 1;
            }
         } else if (key == 19) {
            pendingTransition = 4;
            targetState = 10;
         }

         updateFade(true);
      }

      // Drawing happens only when fullRepaint is set on entry or dirty is set, so unchanged frames are
      // not redrawn.
      if (step == 2 && (fullRepaint || dirty)) {
         this.drawBackgroundTop();
         drawMenuPanel(-2147482328, -16711936, 100, MENU_BASE_Y);
         drawOptionList(MENU_BASE_Y + 50);
         setClip(0, 0, screenWidth, screenHeight);
         fullRepaint = false;
      }

   }

   private void runPauseSoundStep(int step) {
      int key;
      if (step == 0) {
         setMenu(-1, soundMenuItems, 3);
         // Without save data the cursor starts on entry 1 instead of entry 0.
         selectedIndex = soundEnabled ? 0 : 1;
         setSoftkeys(2, 0, false);
         fadeDirection = 1;
         fadeLevel = 0;
         fullRepaint = true;
      }

      if (step == 1) {
         updateSelection();
         // Any confirm key leaves the screen with delay 10. The save is only changed when the
         // selected entry is 15 or 16 and subPhase is 1.
         if ((key = findReleasedKey()) != 18 && key != 5 && key != 11) {
            if (key == 19) {
               pendingTransition = 4;
               targetState = 10;
            }
         } else {
            if ((menuEntries[selectedIndex] & 268435455) == 15) {
               switch(subPhase) {
               case 1:
                  soundEnabled = true;
                  saveGame();
                  playTrack(16, false);
                  break;
               default:
                  break;
               }
            } else if ((menuEntries[selectedIndex] & 268435455) == 16) {
               switch(subPhase) {
               case 1:
                  stopAllChannels();
                  soundEnabled = false;
                  saveGame();
                  break;
               default:
                  break;
               }
            }

            pendingTransition = 4;
            targetState = 10;
         }

         updateFade(true);
      }

      if (step == 2 && (fullRepaint || dirty)) {
         this.drawBackgroundTop();
         drawMenuPanel(-2147482328, -16711936, 100, MENU_BASE_Y);
         spriteSheets[16].drawString(screenGraphics, getString(10), SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2 - 30, 1);
         drawOptionList(MENU_BASE_Y + 50);
         setClip(0, 0, screenWidth, screenHeight);
         fullRepaint = false;
      }

   }


    private static int[] playerData;
    private static int inputLockMs;

    private static void runMoreGamesStep(int step) {
        if(step == 0)
        {
            setSoftkeys(-1, -1, false);
            stopAllChannels();
            Renderer.showText(getString(17), 0);
        }

        if(step == 1)
        {
            int key = findReleasedKey();
            int command = 0;

            switch(key)
            {
            case 1:
            case 8:
                command = 21;
                break;
            case 2:
            case 14:
                command = 32;
                break;
            case 3:
            case 10:
                command = 23;
                break;
            case 4:
            case 12:
                command = 24;
                break;
            case 5:
            case 11:
            case 18:
                command = 25;
                break;
            case 19:
                command = 26;
                requestState(6);
                break;
            default:
                break;
            }

            if(Renderer.handleCommand(command))
            {
                loopState = -1;
            }
        }

        if(step == 2)
        {
            Renderer.draw(screenGraphics);
        }

        if(step == 4)
        {
            Renderer.setPaused(false);
        }

        if(step == 5)
        {
            Renderer.setPaused(true);
        }

    }
    
    private static void runPortalNoticeStep(int step) {
        if(step == 0)
        {
            setSoftkeys(-1, 4, false);
            shownText = getString(159);
            textLayout = spriteSheets[16].layoutText(shownText, screenWidth - 20, 0);
        }

        if(step == 1)
        {
            int i = keyCount;

            int key;
            while(true)
            {
                --i;
                if(i < 0)
                {
                    key = -1;
                    break;
                }

                if(keyStates[i] == 1)
                {
                    key = i;
                    break;
                }
            }

            if(key == 18 || key == 5 || key == 11)
            {
                m_totalScore = 0;
                saveGame();
                requestState(20);
            }
        }

        if(step == 2)
        {
            drawBackgroundTop();
            spriteSheets[16].setPalette(0);
            spriteSheets[16].drawWrapped(screenGraphics, shownText, textLayout, screenWidth >> 1, screenHeight >> 1, 0, -1, 3);
        }

    }

    GameCanvas(Object midlet , Object d) {
      super();
      
      instance = this;
      loopState = -1;
      
      paintLocked = true;
      appMidlet = (MIDlet) midlet;
      display = (Display) d;
      
      setupDisplay();

      defaultKeyMap = new Hashtable();
      keyMap = new Hashtable();
      
      keyMap.put(new Integer(Canvas.KEY_NUM0), new Integer(6));
      keyMap.put(new Integer(Canvas.KEY_NUM1), new Integer(7));
      keyMap.put(new Integer(Canvas.KEY_NUM2), new Integer(1));
      keyMap.put(new Integer(Canvas.KEY_NUM3), new Integer(9));
      keyMap.put(new Integer(Canvas.KEY_NUM4), new Integer(3));
      keyMap.put(new Integer(Canvas.KEY_NUM5), new Integer(5));
      keyMap.put(new Integer(Canvas.KEY_NUM6), new Integer(4));
      keyMap.put(new Integer(Canvas.KEY_NUM7), new Integer(13));
      keyMap.put(new Integer(Canvas.KEY_NUM8), new Integer(2));
      keyMap.put(new Integer(Canvas.KEY_NUM9), new Integer(15));
      keyMap.put(new Integer(Canvas.KEY_POUND), new Integer(17));
      keyMap.put(new Integer(Canvas.KEY_STAR), new Integer(16));
      keyMap.put(new Integer(-6), new Integer(18));
      keyMap.put(new Integer(-7), new Integer(19));
      
      defaultKeyMap.put(new Integer(-5), new Integer(5));
      defaultKeyMap.put(new Integer(-1), new Integer(1));
      defaultKeyMap.put(new Integer(-2), new Integer(2));
      defaultKeyMap.put(new Integer(-3), new Integer(3));
      defaultKeyMap.put(new Integer(-4), new Integer(4));
      
      lastFrameTime = getTime();
      lastLoopTime  = lastFrameTime;  crashSoundPending = false; landSoundPending = false;
      spawnScanFrames = 0; blinkPhase = 0; creditsText = "Super Puzzle Fighter II Turbo © HILLTOP GAMES K.K. 1996, 2010 © HILLTOP GAMES WEST LLC 1996, 2010 ALL RIGHTS RESERVED.";
      
      putKeyMapping(false, Canvas.KEY_NUM2, 8);
      putKeyMapping(false, Canvas.KEY_NUM4, 10);
      putKeyMapping(false, Canvas.KEY_NUM6, 12);
      putKeyMapping(false, Canvas.KEY_NUM8, 14);
      putKeyMapping(false, Canvas.KEY_NUM5, 11);
      
      currentState = 1; previousState = -1; pendingState = -1; m_stateChangeRequested = false; initPending = true; stateFrames = 0; stateElapsedMs = 0;
      
      Sprite.init(2);
    }
    
    public final void hideNotify() {
        if(startedCount == 1)
        {
            ++startedCount;
        } else
        {
            pauseGame();
            dispatchMessage(5);
        }
    }

    public final void showNotify() {
        this.resumeGame();
        dispatchMessage(4);
    }

    protected final void startGameLoop() {
        
        if (loopState >= 0) return;
      
        screenWidth = SCREEN_WIDTH; screenHeight = SCREEN_HEIGHT;
        
        keyStates = new byte[keyCount]; keyPending = new byte[keyCount];
        
        long seed = getTime();
        
        if(rangeRandom == null)
        {
            rangeRandom = new Random(seed);
        } else
        {
            rangeRandom.setSeed(seed);
        }
        
        loopState = 0;
        
        new Thread(this).start();
    }
    
    protected static void pauseGame() {
        if(!suspended)
        {
            suspended = true;
            Animation.stopAll();
        }
    }
    
    protected final void resumeGame() {
        
        if(suspended)
        {
            long now = getTime();
            frameTime = now;
            
            lastLoopTime = lastFrameTime = now;
            
            suspended = false;
            setupDisplay();
            dirty = true;
            if(!paintLocked)
            {
                repaint();
            }

            clearInput();
        }
    }

    public final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    private void setupDisplay() {
      
        setFullScreenMode(true);
        if(display != null && getCurrentDisplayable() != this)
        {
            display.setCurrent(this);
        }
       
    }
    
    protected static final void resetLoopState() {
        loopState = -1;
    }

    // The intro's clock advances in run() and paint() shows its lines: nothing else runs per frame.
    private void updateIntro() {
    }

    // The dialog's keys are read in run() before this; the answer is passed on by updateFade.
    private static void processDialogInput() {
    }

    // Keeps the background layers moving behind an open dialog.
    private static void animateDialog() {
        if (layers[0] != null) {
            tickLayers();
        }
    }

    public final void run() {
        if (startedCount < 1) {
            
            while (introTime < endTime) {                
                
                if (isShown()) {
                    long elapsedMsm = System.currentTimeMillis();
                    updateIntro();

                    repaint();
                    serviceRepaints();

                    int ms = (int) (System.currentTimeMillis() - elapsedMsm);

                    if( ms < frameDelayMs) {
                        try {
                            Thread.sleep(frameDelayMs - ms);
                        } catch (Exception e1) {
                        }

                        introTime += frameDelayMs;
                    } else {
                        introTime += frameDelayMs;
                    }
                }
            }

            markStarted();
            try{
                startGame();
            } catch (Exception e) {}
        } else {
            long elapsedMsm;

            try {
                setupDisplay();                    
                paintLocked = false;
                
                while (loopState >= 0) {
                    
                    if(suspended)
                    {
                        lastLoopTime = Math.min(lastLoopTime, System.currentTimeMillis());
                        Thread.sleep(1L);
                        continue;
                    }
                    
                    repaint();
                    serviceRepaints();
                    
                    if(m_stateChangeRequested)
                    {
                        dispatchMessage(3);
                        m_stateChangeRequested = false;
                        initPending = true;
                        previousState = currentState;
                        currentState = pendingState;
                        pendingState = -1;
                    }
                    
                    if(initPending)
                    {
                        initPending = false;
                        stateFrames = 0;                            
                        stateElapsedMs = 0;
                        dispatchMessage(0);
                    }
                    
                    if(dialogOpen)
                    {
                        int keyPressed = findReleasedKey();
                        
                        if(messageType == 1)
                        {                              
                            if(keyPressed == 2 || keyPressed == 14 || keyPressed == 1 || keyPressed == 8 )
                            {
                                if(!actionPending)
                                {
                                    System.out.println("HElooooooooooooooooooo");
                                    actionResult = (actionResult + 1)%2;
                                    fullRepaint = true;
                                }                                  
                            }
                        }
                                                  
                        if (  messageText != getString(49))
                        {
                            if(keyPressed == 18 || keyPressed == 5 || keyPressed == 11)
                            {
                                pendingTransition = 0x00000003;
                                actionPending = true;
                            }
                        }
                        else 
                        {
                            if( 19 == keyPressed )
                            {
                                pendingTransition = 0x00000003;
                                actionPending = true;
                            }                           
                        }
                        
                        if(messageType == 1 &&  dialogCancelable)
                        {
                            if (keyPressed == 19 )
                            {
                                actionPending = true;
                                pendingTransition     = 3;
                                actionResult = 2;
                            }
                        }
                        
                        processDialogInput();
                        animateDialog();
                        updateFade(true);
                        
                        if(!dialogOpen)
                        {
                            clearInput();
                            dispatchMessage(1);
                        }
                    } else
                    {
                        dispatchMessage(1);
                    }
                    
                    stateFrames += 1;
                    stateElapsedMs += frameDeltaMs;
                    
                    Animation.updateAll();
                    
                    dirty = false;                        
                    
                    elapsedMsm = System.currentTimeMillis();
                    lastLoopTime = Math.min(lastLoopTime, elapsedMsm);
                    
                    if(frameSleepMs >= 0)
                    {
                        if(frameSleepMs == 0)
                        {
                            Thread.yield();
                        } else
                        {
                            Thread.sleep(frameSleepMs);
                        }
                    } else
                    {
                        Thread.sleep(  Math.max(1L, framePeriodMs - (elapsedMsm - lastLoopTime))  );
                    }
                    
                    lastLoopTime = System.currentTimeMillis();
                }
            } catch (Exception e) {
                loopState = -1;
            }
            
            keyStates = null;
            keyPending = null;
            textTable = null;
            
            Runtime.getRuntime().gc();
            appMidlet.notifyDestroyed();
        }
    }
    
    public final void paint(Graphics offscreen) {        
        
        if (startedCount < 1) {
            if(instanceCounter < 20) {  // decode the text messages
                introLines[instanceCounter] = decodeString(introLines[instanceCounter]);
                instanceCounter ++;
            }
                   
            offscreen.setColor(0);
            offscreen.fillRect(0, 0, getWidth() , getHeight());
            
            offscreen.setColor(0xffffff);
            if(cachedImage != null)  offscreen.drawImage(cachedImage, getWidth()/2, getHeight()/2, Graphics.HCENTER|Graphics.VCENTER);
            
            return;
        }  
               
        if(suspended || paintLocked)
        {
            return;
        }
        
        paintLocked = true;        
        // key states: positive while held, negated on release, cleared one frame later
        for(int index = 0; index < keyCount; index++)
        {
            keyStates[index] = keyPending[index];
            if(keyPending[index] != 0)
            {
                if(keyPending[index] < 0)
                {
                    keyPending[index] = 0;
                } else if(keyPending[index] < 126)
                {
                    ++keyPending[index];
                    if(index >= 18)
                    {
                        keyPending[index] = (byte) (-keyPending[index]);
                    }
                }
            }
        }
        
        if(inputLockMs > 0)
        {
            if(inputLockMs != Integer.MAX_VALUE)
            {
                inputLockMs -= frameDeltaMs;
            }
            
            clearInput();
        }

        if((frameDeltaMs = (int)((frameTime = System.currentTimeMillis()) - lastFrameTime)) < 0)
        {
            frameDeltaMs = 0;
        }

        if(frameDeltaMs > 1000)
        {
            frameDeltaMs = 1000;
        }

        lastFrameTime = frameTime;
        accumulatedTime += frameDeltaMs;
        ++elapsedFrames;
        
        try{
            if(hasLogo && (flagMask != 0))
            {
                screenGraphics = backBuffer = null;
            } else
            {
                screenGraphics = backBuffer = offscreen;
            }
            
            if(dialogOpen)
            {
                if(fullRepaint || dirty)
                {
                    dispatchMessage(2);
                    
                    if(dirty)
                    {
                        actionResult = defaultAnswer;
                    }
                    
                    System.out.println("Heloooooooooooooooooo11111111111111");
                    
                    int width = screenWidth * fadeLevel / 300;
                    setClip( (screenWidth - width) >> 1, 0, width, screenHeight);
                    
                    int centerY = GameConstants.PANEL_CENTER_Y; 
                    int height_ = messageHeight + 32;
                    
                    if(messageType == 0)
                    {
                        buildGlowImage(0x80000528);
                        paintClipped(screenGraphics, GameConstants.PANEL_X, GameConstants.PANEL_CENTER_Y - (height_ >> 1), GameConstants.PANEL_WIDTH, height_);
                        screenGraphics.setColor(0xFF00FF00);
                        drawRect(GameConstants.PANEL_X, GameConstants.PANEL_CENTER_Y - (height_ >> 1), GameConstants.PANEL_WIDTH, height_);
                        spriteSheets[16].drawString(screenGraphics, shownText, screenWidth >> 1, centerY, Graphics.HCENTER|Graphics.VCENTER);
                        
                        if(messageText == getString(49))
                        {
                            spriteSheets[0].paintFrame(screenGraphics, 1, GameConstants.SCREEN_WIDTH - 11 - 1, GameConstants.SCREEN_HEIGHT - 10, 0);
                        }
                        
                    } else if(messageType == 1) {
                        height_ += 46;

                        if(actionId == 57 || actionId == 78 || actionId == 21)
                        {
                            buildGlowImage(0x80000528);
                            paintClipped(screenGraphics, GameConstants.PANEL_X, GameConstants.PANEL_CENTER_Y - (height_ >> 1), GameConstants.PANEL_WIDTH, height_);
                            screenGraphics.setColor(0xFF00FF00);
                            drawRect(GameConstants.PANEL_X, GameConstants.PANEL_CENTER_Y - (height_ >> 1), GameConstants.PANEL_WIDTH, height_);
                        }
                        
                        int y = (centerY - (height_ >> 1) + 16 + (messageHeight >> 1));
                        
                        if(actionId == 20)
                        {
                            spriteSheets[16].drawString(screenGraphics, shownText, screenWidth >> 1, y - 30, Graphics.HCENTER|Graphics.VCENTER);
                            spriteSheets[16].setPalette(0);
                            spriteSheets[16].drawString(screenGraphics, getString(24), screenWidth >> 1, y - 13, Graphics.HCENTER|Graphics.VCENTER);
                            spriteSheets[16].setPalette(0);
                            String wrapped = spriteSheets[16].wrapText(getString(25), GameConstants.PANEL_WIDTH - 20);
                            spriteSheets[16].setText(wrapped);
                            spriteSheets[16].drawString(screenGraphics, wrapped, screenWidth >> 1, y + 15, Graphics.HCENTER|Graphics.VCENTER);
                        }  else if(actionId == 78) {
                            spriteSheets[16].drawString(screenGraphics, shownText + "?", screenWidth >> 1, y, Graphics.HCENTER|Graphics.VCENTER);
                        } else
                        {
                            
                            if(actionId == 48)
                            {
                                spriteSheets[16].setPalette(1);
                                spriteSheets[16].drawText(screenGraphics, getString(45), GameConstants.SCREEN_WIDTH / 2, 5, 1);
                                spriteSheets[16].setPalette(0);
                            }
                            
                            spriteSheets[16].drawString(screenGraphics,shownText, screenWidth >> 1, y, Graphics.HCENTER|Graphics.VCENTER);
                        }

                        y = y + ((messageHeight >> 1) + 8 + 15);
                        spriteSheets[16].setText(getString(6));
                        height_ = Sprite.textHeight();
                        if(actionResult != 2)
                        {
                            screenGraphics.setColor(0);
                            if(actionId == 21 || actionId == 78 || actionId == 57)
                            {
                                screenGraphics.fillRect(1, y - (height_ >> 1) + (actionResult == 1?0:15) - 4, screenWidth - 2, 17);
                                screenGraphics.setColor(255);
                                screenGraphics.fillRect(1, y - (height_ >> 1) + (actionResult == 1?0:15) - 2, screenWidth - 2, 13);
                            } else
                            {
                                screenGraphics.fillRect(0, y - (height_ >> 1) + (actionResult == 1?0:15) - 4, screenWidth, 17);
                                screenGraphics.setColor(255);
                                screenGraphics.fillRect(0, y - (height_ >> 1) + (actionResult == 1?0:15) - 2, screenWidth, 13);
                            }
                        }

                        spriteSheets[16].setPalette(0);
                        spriteSheets[16].drawText(screenGraphics, getString(6), screenWidth >> 1, y, Graphics.HCENTER|Graphics.VCENTER);
                        y += 15;
                        spriteSheets[16].setPalette(0);
                        spriteSheets[16].drawText(screenGraphics, getString(7), screenWidth >> 1, y, Graphics.HCENTER|Graphics.VCENTER);
                    }
                    
                    int savedLeft = g_leftSoftkey; int savedRight = g_rightSoftkey;
                    boolean savedFlag = g_bsoftkeyFlag;
                    if(messageType == 1)
                    {
                        if(dialogCancelable)
                        {
                            setSoftkeys(2, 0, true);                            
                        } else
                        {
                            setSoftkeys(-1, 0, true);                            
                        }
                    } else
                    {
                        setSoftkeys(-1, 1, false);
                    }
                    
                    drawSoftkeys();
                    setSoftkeys(savedRight, savedLeft, savedFlag);
                    fullRepaint = false;
                }
                
            } else
            {
                dispatchMessage(2);
                if(screenMode != 1)
                {
                    drawSoftkeys();
                }
            }

            if(frameCounter < 12)
            {
                ++frameCounter;
            } else
            {
                frameCounter = 0;
            }
            
        }catch (Exception e) {
            loopState = -1;
        }
        
        paintLocked = false;
    }

    private static void setFrameSleep(int sleep) {
        frameSleepMs = sleep;
    }

    protected final void keyPressed(int key) {
        byte btn = getKeyMapping(key); 
        
        if(keyPending == null) {
            return;
        }
        
        if(keyPending[btn] > 0) {
            return;
        } else {
            if(keyPending[btn] < 0) {
                keyPending[btn] = 0;
            }
            
            if(keyPending[btn] < 126) {
                ++keyPending[btn];
            }
        }
    }

    protected final void keyReleased(int key) {
        byte btn = getKeyMapping(key); 
        
        if(keyPending == null) {
            return;
        }
        
        if(keyPending[btn] > 0) {
            keyPending[btn] = (byte) -keyPending[btn];
            
        }
    }

    private static void putKeyMapping(boolean pressed, int keyCode, int gameKeyCode) {
        Integer keycode = new Integer(keyCode);
        
        if(keyMap.get(keycode) != null) {
            keyMap.remove(keycode);
        }
        
        keyMap.put(keycode, new Integer(gameKeyCode));
    }

    private static byte getKeyMapping(int keyCode) {
        Integer keycode = new Integer(keyCode);
        
        if(keyMap == null) {
            return 0;
        }
        
        Integer gKeyCode;
        
        if((gKeyCode = (Integer) keyMap.get(keycode)) != null) {
            return gKeyCode.byteValue();
        }
        
        if((gKeyCode = (Integer) defaultKeyMap.get(keycode)) != null) {
            return gKeyCode.byteValue();
        }
        
        return 0;
     }
    
    private static void clearInput() {
        int i;
        if(keyStates != null && keyPending != null)
        {
            for(i = 0; i < keyCount; ++i)
            {
                keyStates[i] = 0;
                keyPending[i] = 0;
            }
        }
    }

    private static boolean isHeld(int keyIndex) {
        if(keyStates[keyIndex] > 0)
        {
            return true;
        }
        return false;
    }
    
    private static int findReleasedKey() {
        int key = keyCount;

        while(--key >= 0)
        {
            if(keyStates[key] < 0)
            {
                return key;
            }
        }
        
        return -1;
    }
    
    private static boolean isPressedOnce(int keyIndex) {
        
        if(keyStates[keyIndex] == 1)
        {
            return true;
        }
        return false;
    }
    
    private static boolean isReleased(int keyIndex) {
        
        if(keyStates[keyIndex] < 0)
        {
            return true;
        }

        return false;
    }
    
    private static int randomInRange(int min, int max) {
        
        if(max != min)
        {
            int r = rangeRandom.nextInt();
            if(r < 0)
            {
                r = -r;
            }

            return min + r % (max - min);
        } else
        {
            return max;
        }
    }

    // rounded fixed-point ratio with 8 fractional bits
    private static int scaleRatio(int value, int divisor) {
        
        long scaled = (long)value << 8;

        return (int) ((scaled << 1) / divisor + 1L) >> 1;
    }


    private static int[] values;
    private static Tile currentActor;
    private static Sprite primarySprite;
    private static Sprite secondarySprite;
    private static Animation controller;
    private static int[] palette;
    private static int[] shadowPalette;
    private static int[] rowBuffer;
    private static int[] columnBuffer;
    private static int[] pixelBuffer;
    private static byte[] scratchBuffer;
    private int canvasWidth;
    private int canvasHeight;

    // Reads one archive entry, unpacking it with the LZMA decoder when it is stored compressed.
    private static byte[] loadCompressedResource(int index) {
        // On return the stream sits just past the type byte, and entrySize excludes that byte.
        int entrySize = seekToEntry(index);
        byte[] entryBytes = null;
        if (compressed) {
            try {
                // One spare byte past the packed data. It is set to 0xff below, so a range-coder
                // read one step past the end gets a defined byte.
                byte[] packed = new byte[entrySize + 1];
                readFully(archiveStream, packed, 0, entrySize);
                // Header: properties byte, then the unpacked size as little-endian bytes 5..8
                int unpackedSize = 0;
                for (int i = 0; i < 4; i++) {
                    unpackedSize += (packed[i + 5] & 0xff) << (i << 3);
                }
                // The properties byte packs lc, lp and pb as (pb * 5 + lp) * 9 + lc. For example,
                // 93 gives pb=2, lp=0, lc=3.
                int properties = packed[0] & 0xff;
                int pb = properties / 45;
                int remainder = properties % 45;
                int lp = remainder / 9;
                int lc = remainder % 9;
                // 1846 probability slots come before the literal coders. Each literal context adds
                // 768 slots. With lc=3 and lp=0 that is 1846 + 6144 = 7990 shorts.
                int probabilityCount = 1846 + (768 << lc + lp);
                outputBuffer = new byte[unpackedSize];
                probabilities = new short[probabilityCount];
                int total = 1846 + (768 << lc + lp);
                short[] probs = probabilities;
                int state = 0;
                int afterMatch = 0;
                int previousByte = 0;
                // rep0..rep3 hold the four most recent match distances. They are used as back
                // offsets into outputBuffer.
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;
                int position = 0;
                int posStateMask = (1 << pb) - 1;
                int literalPosMask = (1 << lp) - 1;
                if (probabilityCount << 1 >= total << 1) {
                    for (int i = 0; i < total; i++) {
                        // 1024 is half of the 11-bit probability scale (2048), so every bit starts
                        // equally likely.
                        probs[i] = 1024;
                    }
                    inputBuffer = packed;
                    inputLength = packed.length;
                    // The 13-byte header is 1 properties byte, 4 dictionary-size bytes and 8 size
                    // bytes. Range-coded data starts after it.
                    inputPosition = 13;
                    code = 0L;
                    range = 4294967295L;
                    packed[inputLength - 1] = -1;
                    // The range coder is primed with 5 bytes, and the first of them is always zero
                    // in a valid stream.
                    for (int i = 0; i < 5; i++) {
                        code = code << 8 | inputBuffer[inputPosition++] & 0xff;
                    }
                    while (position < unpackedSize) {
                        int posState = position & posStateMask;
                        // The is-match flags start at 0 and are indexed by state * 16 + posState,
                        // so pb can be at most 4.
                        if (decodeBit(0 + (state << 4) + posState) == 0) {
                            // literal
                            int literalBase = 1846 + 768 * (((position & literalPosMask) << lc) + ((previousByte & 0xff) >> 8 - lc));
                            // State update after a literal. States 0-6 mean the last packet was a
                            // literal, and 7-11 mean it was a match or rep.
                            if (state < 4) {
                                state = 0;
                            } else if (state < 10) {
                                state -= 3;
                            } else {
                                state -= 6;
                            }
                            // Right after a match, the byte at distance rep0 steers the literal
                            // decoding. Once a decoded bit differs from that byte's bit, decoding
                            // falls back to the plain literal tree.
                            if (afterMatch != 0) {
                                // Needs position >= rep0. A distance beyond the data written so
                                // far would make this index negative.
                                byte matchByte = outputBuffer[position - rep0];
                                int symbol = 1;
                                do {
                                    int matchBit = matchByte >> 7 & 1;
                                    matchByte <<= 1;
                                    int bit = decodeBit(literalBase + (matchBit + 1 << 8) + symbol);
                                    symbol = symbol << 1 | bit;
                                    if (matchBit != bit) {
                                        for (; symbol < 256; symbol = symbol << 1 | decodeBit(literalBase + symbol)) {}
                                        break;
                                    }
                                } while (symbol < 256);
                                previousByte = symbol & 0xff;
                                afterMatch = 0;
                            } else {
                                int symbol = 1;
                                while ((symbol = symbol << 1 | decodeBit(literalBase + symbol)) < 256) {}
                                previousByte = symbol & 0xff;
                            }
                            outputBuffer[position++] = (byte) previousByte;
                            continue;
                        }
                        afterMatch = 1;
                        int length;
                        // Slots 192, 204, 216, 228 and 240 hold the isRep, isRepG0, isRepG1,
                        // isRepG2 and isRep0Long flags. Each is indexed by state, and the last
                        // also by posState.
                        if (decodeBit(state + 192) == 1) {
                            // repeated match
                            if (decodeBit(state + 204) == 0) {
                                if (decodeBit(240 + (state << 4) + posState) == 0) {
                                    // Short rep: one byte copied from distance rep0, with no
                                    // length decoded.
                                    state = state < 7 ? 9 : 11;
                                    previousByte = outputBuffer[position - rep0] & 0xff;
                                    outputBuffer[position++] = (byte) previousByte;
                                    continue;
                                }
                            } else {
                                // Moves the chosen older distance to the front and shifts the more
                                // recent ones down one slot.
                                int distance;
                                if (decodeBit(state + 216) == 0) {
                                    distance = rep1;
                                } else {
                                    if (decodeBit(state + 228) == 0) {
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
                            // 1332 is the base of the rep-match length coder, and 818 below is the
                            // base of the match length coder.
                            length = decodeLength(1332, posState);
                            state = state < 7 ? 8 : 11;
                        } else {
                            // new match
                            rep3 = rep2;
                            rep2 = rep1;
                            rep1 = rep0;
                            state = state < 7 ? 7 : 10;
                            length = decodeLength(818, posState);
                            int posSlot;
                            // The distance slot is picked by length, capped at 3, giving 4 trees
                            // of 64 slots starting at 432.
                            if ((posSlot = decodeBitTree(432 + ((length < 4 ? length : 3) << 6), 6)) >= 4) {
                                // For slots 4 and up, the distance is (2 | low bit) << directBits
                                // plus the extra bits. For example, slot 6 has directBits 2 and
                                // base 8, which covers distances 8..11.
                                int directBits = (posSlot >> 1) - 1;
                                int distanceBase = (2 | posSlot & 1) << directBits;
                                if (posSlot < 14) {
                                    // Slots below 14 code all their extra bits with reverse bit
                                    // trees that live at 688 - posSlot - 1 plus the base.
                                    rep0 = distanceBase + decodeReverseBits(distanceBase + 688 - posSlot - 1, directBits);
                                } else {
                                    // Large slots send their high bits as fixed-probability direct
                                    // bits. Only the low 4 bits use the adaptive align coder at
                                    // 802.
                                    int bitCount = directBits - 4;
                                    long localRange = range;
                                    long localCode = code;
                                    int directValue = 0;
                                    for (int i = bitCount; i > 0; i--) {
                                        localRange >>= 1;
                                        directValue <<= 1;
                                        if (localCode >= localRange) {
                                            localCode -= localRange;
                                            directValue |= 1;
                                        }
                                        if (localRange < 16777216L) {
                                            localRange <<= 8;
                                            localCode = localCode << 8 | inputBuffer[inputPosition++] & 0xff;
                                        }
                                    }
                                    range = localRange;
                                    code = localCode;
                                    rep0 = distanceBase + (directValue << 4) + decodeReverseBits(802, 4);
                                }
                            } else {
                                // Slots 0-3 are their own distance.
                                rep0 = posSlot;
                            }
                            // The stored distance is zero-based, and the increment makes rep0 the
                            // actual back offset.
                            rep0++;
                        }
                        // Decoded lengths run 0..271, so matches copy 2..273 bytes.
                        length += 2;
                        do {
                            previousByte = outputBuffer[position - rep0] & 0xff;
                            outputBuffer[position++] = (byte) previousByte;
                        } while (--length > 0 && position < unpackedSize);
                    }
                }
                // The decoder tables are released before returning so their memory can be
                // reclaimed.
                probabilities = null;
                inputBuffer = null;
                System.gc();
                // streamPosition must follow the bytes taken from the archive stream, because
                // seekToEntry uses it to skip or reopen.
                streamPosition += entrySize;
                entryBytes = outputBuffer;
                outputBuffer = null;
            } catch (Exception e) {}
        } else {
            readFully(entryBytes = new byte[entrySize], 0, entryBytes.length);
        }
        return entryBytes;
    }

    // Reads the entry offset table of the current chunk.
    private static void readOffsetTable() {
        int count;
        // The last chunk runs to totalEntries, and every other chunk ends where the next one
        // starts.
        if (currentChunk == chunkCount - 1) {
            count = totalEntries - entryStarts[currentChunk];
        } else {
            count = entryStarts[currentChunk + 1] - entryStarts[currentChunk];
        }
        // count + 1 little-endian offsets, so each entry's size is the difference between adjacent
        // offsets.
        entryOffsets = new int[count + 1];
        for (int i = 0; i < count + 1; i++) {
            entryOffsets[i] = readByte() & 0xff | (readByte() & 0xff) << 8 | ((readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
        }
    }

    static final void openArchive(String name) {
        sourceType = 1;
        // The archive is reopened only when the name changes. Passing the same name keeps the
        // current stream and tables.
        if (archiveName == null || name == null || name.compareTo(archiveName) != 0) {
            closeArchive();
            archiveName = name;
            archiveBytes = null;
            archiveBytesOffset = 0;
            archiveStream = openStream(archiveName);
            // The archive header is the entry count, the chunk count, then the first global entry
            // index of each chunk, all as little-endian 16-bit values.
            totalEntries = (short) readShort();
            entryStarts = new short[chunkCount = (short) readShort()];
            for (int i = 0; i < chunkCount; i++) {
                entryStarts[i] = (short) readShort();
            }
            currentChunk = 0;
            readOffsetTable();
        }
    }

    private static InputStream openStream(String name) {
        InputStream stream = null;
        if (sourceType == 3) {
            stream = new ByteArrayInputStream(archiveBytes, archiveBytesOffset, archiveBytes.length - archiveBytesOffset);
        } else if (sourceType == 1) {
            stream = openResource("".getClass(), name);
        }
        return stream;
    }

    private static void closeArchive() {
        closeStream();
        if (sourceType == 3) {
            archiveBytes = null;
        }
        System.gc();
    }

    private static final void closeStream() {
        if (archiveStream != null) {
            try {
                archiveStream.close();
            } catch (Exception e) {}
            archiveStream = null;
        }
        streamPosition = 0;
    }

    // Positions the archive stream at the given entry and returns its data size.
    private static int seekToEntry(int index) {
        int chunk;
        // Finds the last chunk whose first entry is at or below index. Chunks other than 0 are
        // stored as name.N.
        for (chunk = chunkCount - 1; chunk >= 0 && entryStarts[chunk] > index; chunk--) {}
        if (currentChunk != chunk) {
            currentChunk = chunk;
            closeArchive();
            // Chunk 0 carries the archive header, so it is reopened through openArchive. Clearing
            // archiveName forces that reopen.
            if (currentChunk == 0) {
                String name = archiveName;
                archiveName = null;
                openArchive(name);
            } else {
                archiveStream = openStream(new StringBuffer().append(archiveName).append(".").append(currentChunk).toString());
                readOffsetTable();
            }
        } else if (archiveStream == null) {
            if (currentChunk == 0) {
                String name = archiveName;
                archiveName = null;
                openArchive(name);
            } else {
                archiveStream = openStream(new StringBuffer().append(archiveName).append(".").append(currentChunk).toString());
            }
        }
        int localIndex = index - entryStarts[currentChunk];
        int size = entryOffsets[localIndex + 1] - entryOffsets[localIndex];
        int skip = entryOffsets[localIndex];
        // Streams only move forward. Seeking backward reopens the chunk, and the skip then starts
        // from offset 0.
        if (streamPosition != skip) {
            if (streamPosition > skip) {
                closeStream();
                if (currentChunk == 0) {
                    archiveStream = openStream(archiveName);
                } else {
                    archiveStream = openStream(new StringBuffer().append(archiveName).append(".").append(currentChunk).toString());
                }
            } else {
                skip -= streamPosition;
            }
            skipBytes(skip);
        }
        compressed = false;
        // The first byte of a non-empty entry is its type byte, and values of 127 and up mark it
        // as compressed.
        if (size > 0) {
            setEntryType(readByte() & 0xff);
            size--;
        }
        return size;
    }

    private static void setEntryType(int value) {
        entryType = value;
        // For example, 130 gives type 3 with compressed set.
        if (value >= 127) {
            entryType -= 127;
            compressed = true;
        }
    }

    static final byte[] loadResource(int index) {
        return loadCompressedResource(index);
    }

    private static void skipBytes(int count) {
        if (count == 0) {
            return;
        }
        if (sourceType == 3) {
            streamPosition += count;
            try {
                // skip may move fewer bytes than asked, so it loops until count reaches zero.
                for (; count > 0; count = (int) (count - archiveStream.skip(count))) {}
                return;
            } catch (Exception e) {
                return;
            }
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        // Other sources are skipped by reading into a 256-byte buffer, so no stream skip support
        // is needed.
        for (; count > 256; count -= 256) {
            readFully(skipBuffer, 0, 256);
        }
        if (count > 0) {
            readFully(skipBuffer, 0, count);
        }
    }

    private static int readByte() {
        int value = 0;
        try {
            value = archiveStream.read();
        } catch (Exception e) {}
        // The position is counted even when the read fails, so it follows the requested byte
        // count.
        streamPosition++;
        return value;
    }

    private static int readShort() {
        return readByte() & 0xff | (readByte() & 0xff) << 8;
    }

    private static int readFully(byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = archiveStream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception e) {}
        // Advances by the requested length rather than the bytes actually read.
        streamPosition += length;
        return length;
    }

    private static Object loadObject(int index) {
        seekToEntry(index);
        bytesRead = 0;
        Object result;
        if (compressed) {
            result = readObject(new ByteArrayInputStream(loadCompressedResource(index)));
        } else {
            result = readObject(archiveStream);
            streamPosition += bytesRead;
        }
        return result;
    }

    private static void loadTextTable(String name) {
        if (textTable == null) {
            // The archive stream and its position are saved and restored so the archive position
            // survives loading the text table.
            InputStream savedStream = archiveStream;
            int savedPosition = streamPosition;
            archiveStream = openStream(name);
            int count;
            // The text file holds a count byte, then for each string a length byte and that many
            // UTF-8 bytes. Both values are at most 255.
            textTable = new byte[count = readByte()][];
            for (int i = 0; i < count; i++) {
                int length = readByte();
                textTable[i] = new byte[length];
                readFully(textTable[i], 0, length);
            }
            try {
                archiveStream.close();
            } catch (Exception e) {}
            archiveStream = savedStream;
            streamPosition = savedPosition;
        }
    }

    static String getText(int index) {
        // An index past the table or undecodable bytes both give an empty string.
        if (index >= textTable.length) {
            return "";
        }
        try {
            return new String(textTable[index], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // Range decoder: decodes one bit with the adaptive probability at the given index.
    private static int decodeBit(int index) {
        // The 11-bit probability scales the range. A 0 bit keeps the lower part, and a 1 bit keeps
        // the rest.
        long bound = (range >> 11) * probabilities[index];
        if (code < bound) {
            range = bound;
            // Adaptation moves the probability 1/32 of the way toward the bit just seen.
            probabilities[index] += 2048 - probabilities[index] >> 5;
            // Renormalizes once range drops below 2^24, keeping it in 32 bits with at least 24
            // significant.
            if (range < 16777216L) {
                code = code << 8 | inputBuffer[inputPosition++] & 0xff;
                range <<= 8;
            }
            return 0;
        }
        range -= bound;
        code -= bound;
        probabilities[index] -= probabilities[index] >> 5;
        if (range < 16777216L) {
            code = code << 8 | inputBuffer[inputPosition++] & 0xff;
            range <<= 8;
        }
        return 1;
    }

    private static int decodeBitTree(int base, int bitCount) {
        int symbol = 1;
        for (int i = bitCount; i > 0; i--) {
            symbol = (symbol << 1) + decodeBit(base + symbol);
        }
        // Tree symbols start at 1, so the leading marker bit is removed. For example, 3 bits
        // ending at symbol 13 return 5.
        return symbol - (1 << bitCount);
    }

    private static int decodeLength(int base, int posState) {
        if (decodeBit(base) == 0) {
            // The low (0..7) and mid (8..15) trees each have 8 slots per posState, and the high
            // tree (16..271) is shared.
            return decodeBitTree(base + 2 + (posState << 3), 3);
        }
        if (decodeBit(base + 1) == 0) {
            return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
        }
        return 16 + decodeBitTree(base + 258, 8);
    }

    private static int decodeReverseBits(int base, int bitCount) {
        int symbol = 1;
        int result = 0;
        // Bits come least significant first, while the tree index still grows from the root.
        for (int i = 0; i < bitCount; i++) {
            int bit = decodeBit(base + symbol);
            symbol = (symbol << 1) + bit;
            result |= bit << i;
        }
        return result;
    }

    static final long getTime() {
        return System.currentTimeMillis();
    }

    static final int getScreenWidth() {
        return screenWidth;
    }

    static final int getScreenHeight() {
        return screenHeight;
    }

    static final void collectGarbage() {
        System.gc();
    }

    private static void setColor(int color) {
        screenGraphics.setColor(color);
    }

    private static void setColor(int red, int green, int blue) {
        screenGraphics.setColor(0xff000000 | red << 16 | green << 8 | blue);
    }

    private static void setClip(int x, int y, int width, int height) {
        setClip(screenGraphics, x, y, width, height);
    }

    static final int getClipX(Graphics g) {
        return g.getClipX();
    }

    static final int getClipY(Graphics g) {
        return g.getClipY();
    }

    static final int getClipWidth(Graphics g) {
        return g.getClipWidth();
    }

    static final int getClipHeight(Graphics g) {
        return g.getClipHeight();
    }

    private static void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    static final boolean hasGraphics(Graphics g) {
        if (g != null) {
            return true;
        }
        return false;
    }

    private static void drawLine(int x1, int y1, int x2, int y2) {
        drawLine(screenGraphics, x1, y1, x2, y2);
    }

    static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    private static void fillRect(int x, int y, int width, int height) {
        fillRect(screenGraphics, x, y, width, height);
    }

    static final void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    static final void drawRect(int x, int y, int width, int height) {
        screenGraphics.drawRect(x, y, width, height);
    }

    private static void drawImage(Image image, int x, int y, int anchor) {
        try {
            screenGraphics.drawImage(image, x, y, anchor);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        screenGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static final Image createRgbImage(int[] rgb, int width, int height, boolean processAlpha) {
        return Image.createRGBImage(rgb, width, height, processAlpha);
    }

    static final void drawRgbSprite(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean processAlpha) {
        drawRgbSpriteTransformed(g, rgb, offset, scan, x, y, w, h, processAlpha, true, 0);
    }

    static final void drawRgbSpriteTransformed(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean processAlpha,
            boolean allocate, int transform) {
        drawRgbSpriteFull(g, rgb, offset, scan, x, y, w, h, processAlpha, allocate, transform, -1);
    }

    static final void drawRgbSpriteFull(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean processAlpha,
            boolean allocate, int transform, int v) {
        // Transform value 4 (rotation) swaps width and height, and the row length then becomes the new
        // width.
        if (transform != 0) {
            if ((transform & 4) != 0) {
                int tmp = w;
                w = h;
                h = tmp;
                scan = w;
            }
            rgb = Sprite.transformArgb(rgb, w, h, transform);
        }
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        // The translation is removed and added back into the coordinates, so drawRGB gets the same
        // on-screen position.
        g.translate(-translateX, -translateY);
        g.drawRGB(rgb, offset, scan, x + translateX, y + translateY, w, h, processAlpha);
        g.translate(translateX, translateY);
    }

    public static final void getRGB(Image img, int[] rgbData, int offset, int scanline, int x, int y, int width, int height) {
        img.getRGB(rgbData, offset, scanline, x, y, width, height);
    }

    // Reads a serialized array: a header byte (element width, length size flag, type), a length, then the elements.
    private static Object readObject(InputStream stream) {
        Object result = null;
        try {
            int header;
            // Header bits 4 and up give the element width (0 byte, 1 short, other int), bit 3
            // selects a 16-bit length, and bits 0-2 give the type.
            int elementWidth = (header = readByte(stream)) >> 4;
            int type = header & 7;
            int length;
            if ((header & 8) != 0) {
                length = readShort(stream);
            } else {
                length = readByte(stream);
            }
            switch (type) {
                case 0:
                    {
                        byte[] bytes = new byte[length];
                        for (int i = 0; i < length; i++) {
                            bytes[i] = (byte) readByte(stream);
                        }
                        result = bytes;
                        break;
                    }
                case 1:
                    {
                        short[] shorts = new short[length];
                        if (elementWidth == 0) {
                            for (int i = 0; i < length; i++) {
                                // One-byte values are sign-extended into the wider array.
                                shorts[i] = (byte) readByte(stream);
                            }
                        } else {
                            for (int i = 0; i < length; i++) {
                                shorts[i] = (short) readShort(stream);
                            }
                        }
                        result = shorts;
                        break;
                    }
                case 2:
                    {
                        int[] ints = new int[length];
                        if (elementWidth == 0) {
                            for (int i = 0; i < length; i++) {
                                ints[i] = (byte) readByte(stream);
                            }
                        } else if (elementWidth == 1) {
                            for (int i = 0; i < length; i++) {
                                ints[i] = (short) readShort(stream);
                            }
                        } else {
                            for (int i = 0; i < length; i++) {
                                ints[i] = readInt(stream);
                            }
                        }
                        result = ints;
                        break;
                    }
                default:
                    {
                        // Types 4-7 are nested arrays whose elements are read recursively. A width
                        // of 2 gives arrays of 1-D arrays, and any other width gives 2-D arrays.
                        Object[] array;
                        switch (type & 3) {
                            case 0:
                                {
                                    if (elementWidth == 2) {
                                        array = new byte[length][];
                                        break;
                                    }
                                    array = new byte[length][][];
                                    break;
                                }
                            case 1:
                                {
                                    if (elementWidth == 2) {
                                        array = new short[length][];
                                        break;
                                    }
                                    array = new short[length][][];
                                    break;
                                }
                            default:
                                {
                                    if (elementWidth == 2) {
                                        array = new int[length][];
                                        break;
                                    }
                                    array = new int[length][][];
                                    break;
                                }
                        }
                        for (int i = 0; i < length; i++) {
                            array[i] = readObject(stream);
                        }
                        result = array;
                        break;
                    }
            }
        } catch (Exception e) {}
        return result;
    }

    private static int readByte(InputStream stream) {
        try {
            int read;
            if ((read = stream.read()) >= 0) {
                // Only successful reads are counted, so uncompressed object loads can move
                // streamPosition on by the bytes consumed.
                bytesRead++;
            }
            return read;
        } catch (Throwable thrown) {
            // Passes checked I/O exceptions up unchecked. readObject catches them and returns what
            // it has, or null.
            throw rethrow(thrown);
        }
    }

    private static int readShort(InputStream stream) {
        return readByte(stream) & 0xff | (readByte(stream) & 0xff) << 8;
    }

    private static int readInt(InputStream stream) {
        return readByte(stream) & 0xff | (readByte(stream) & 0xff) << 8
                | ((readByte(stream) & 0xff) << 16 | (readByte(stream) & 0xff) << 24);
    }

    private static int readFully(InputStream stream, byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = stream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception e) {}
        bytesRead += length;
        return length;
    }



	 private static int[] blitTransformed(Graphics g, int[] src, int[] dest, int x, int y, int w,
	            int h, int transform, boolean additive, boolean multiply, boolean hasAlpha) {
	        int offsetX = 0;
	        int offsetY = 0;
	        int fullW = w;
	        int fullH = h;
	        int clipLeft = g.getClipX();
	        int clipTop = g.getClipY();
	        int clipW = g.getClipWidth();
	        int clipH = g.getClipHeight();
	        // Rotated 90/270: swap width and height so rect math uses the rotated footprint.
	        if ((transform & 4) != 0) {
	            fullW = fullH;
	            fullH = w;
	        }
	        int drawW = fullW;
	        int drawH = fullH;
	        // Crop against the clip rectangle.
	        if (y + drawH > clipTop + clipH) drawH = (clipTop + clipH) - y;
	        if (x + drawW > clipLeft + clipW) drawW = (clipLeft + clipW) - x;
	        if (x < clipLeft) {
	            offsetX = clipLeft - x;
	            drawW -= offsetX;
	            x = clipLeft;
	        }
	        if (y < clipTop) {
	            offsetY = clipTop - y;
	            drawH -= offsetY;
	            y = clipTop;
	        }
	        if (fullW <= 0 || drawW <= 0 || fullH <= 0 || drawH <= 0) {
	            return src;
	        }
	        if (hasLogo) {
	            getRGB(null, dest, 0, drawW, x, y, drawW, drawH);
	        }
	        // The crop loop runs bottom-up so that rows moved to larger offsets in the same array
	        // never overwrite rows not yet moved.
	        if (drawW != fullW || drawH != fullH) {
	            // Spread the cropped rows back out to the full row stride
	            for (int yy = drawH - 1; yy >= 0; yy--) {
	                System.arraycopy(dest, yy * drawW, dest, offsetX + (yy + offsetY) * fullW, drawW);
	            }
	        }
	        if ((transform & 4) != 0) { // rotated orientation
	            int pre = 0;
	            int stop = fullH;
	            int preInc = 1;
	            if ((transform & 1) != 0) {
	                pre = fullH - 1;
	                stop = -1;
	                preInc = -1;
	            }
	            int postEnd = fullW - 1;
	            int postDir = -fullH;
	            int postStart = (fullW - 1) * fullH;
	            if ((transform & 2) != 0) {
	                postDir = fullH;
	                postStart = 0;
	            }
	            int rowStep = preInc;
	            int rowStart = pre;
	            if (additive) {
	                blendAdditive(src, rowStart, postStart, rowStep, dest, pre, preInc, stop, postEnd, postDir);
	            }
	            if (multiply) {
	                blendMultiply(src, rowStart, postStart, rowStep, dest, pre, preInc, stop, postEnd, postDir);
	            }
	        } else {
	            int pre = 0;
	            int stop = fullH;
	            int preInc = 1;
	            if ((transform & 2) != 0) {
	                pre = fullH - 1;
	                stop = -1;
	                preInc = -1;
	            }
	            int postEnd = fullW - 1;
	            int postDir = 1;
	            int postStart = 0;
	            if ((transform & 1) != 0) {
	                postDir = -1;
	                postStart = fullW - 1;
	            }
	            // When not rotated, source rows advance by the original width w, because the
	            // source keeps its unrotated stride.
	            int rowStep = preInc * w;
	            int rowStart = pre * w;
	            if (additive) {
	                blendAdditive(src, rowStart, postStart, rowStep, dest, pre, preInc, stop, postEnd, postDir);
	            }
	            if (multiply) {
	                blendMultiply(src, rowStart, postStart, rowStep, dest, pre, preInc, stop, postEnd, postDir);
	            }
	        }
	        // The final footprint is recorded after rotation, so for rotated draws the width and
	        // height are swapped.
	        lastWidth = fullW;
	        lastHeight = fullH;
	        resultHasAlpha = false;
	        return dest;
	    }

	    public static void fillGradientRect(int x, int y, int w, int h, int colorFrom, int colorTo, int direction) {
	        int r0 = (colorFrom >> 16) & 0xFF;
	        int g0 = (colorFrom >> 8) & 0xFF;
	        int b0 = colorFrom & 0xFF;
	        int r1 = (colorTo >> 16) & 0xFF;
	        int g1 = (colorTo >> 8) & 0xFF;
	        int b1 = colorTo & 0xFF;
	        int dr = r1 - r0, dg = g1 - g0, db = b1 - b0;
	        int xEnd = x + w - 1;
	        int yEnd = y + h - 1;
	        int r = r0 << 16, g = g0 << 16, b = b0 << 16;
	        if (direction == 4) {
	            int len = xEnd > x ? xEnd - x : 1;
	            // The per-pixel step is in 16.16 fixed point. For example, dr = 255 over len = 100
	            // gives 167116, which is about 2.55 per column.
	            int sr = (dr << 16) / len, sg = (dg << 16) / len, sb = (db << 16) / len;
	            for (int xx = xEnd; xx >= x; xx--) {
	                setColor(r >> 16, g >> 16, b >> 16);
	                drawLine(xx, y, xx, yEnd);
	                r += sr; g += sg; b += sb;
	            }
	        } else if (direction == 8) {
	            int len = xEnd > x ? xEnd - x : 1;
	            int sr = (dr << 16) / len, sg = (dg << 16) / len, sb = (db << 16) / len;
	            for (int xx = x; xx <= xEnd; xx++) {
	                setColor(r >> 16, g >> 16, b >> 16);
	                drawLine(xx, y, xx, yEnd);
	                r += sr; g += sg; b += sb;
	            }
	        } else if (direction == 16) {
	            int len = yEnd > y ? yEnd - y : 1;
	            int sr = (dr << 16) / len, sg = (dg << 16) / len, sb = (db << 16) / len;
	            for (int yy = yEnd; yy >= y; yy--) {
	                setColor(r >> 16, g >> 16, b >> 16);
	                drawLine(x, yy, xEnd, yy);
	                r += sr; g += sg; b += sb;
	            }
	        } else if (direction == 32) {
	            int len = yEnd > y ? yEnd - y : 1;
	            int sr = (dr << 16) / len, sg = (dg << 16) / len, sb = (db << 16) / len;
	            for (int yy = y; yy <= yEnd; yy++) {
	                setColor(r >> 16, g >> 16, b >> 16);
	                drawLine(x, yy, xEnd, yy);
	                r += sr; g += sg; b += sb;
	            }
	        }
	    }

	private static void drawGradientLine(Graphics g, int x0, int y0, int x1, int y1, int rgb, int c0,
	            int c1) {
	        // c0 and c1 are the intensities at the two ends, interpolated in 16.16 fixed point
	        int intensity;
	        int intensityStep;
	        int step;
	        int [] row;
	        
	        if (Math.abs(x1 - x0) > Math.abs(y1 - y0)) {
	        	// Dominant axis is horizontal (X)
				if (x1 < x0) { // Make (x0, y0) the left end
	                int t;
	                t = x0; x0 = x1; x1 = t;
				    t = y0; y0 = y1; y1 = t;
				    t = c0; c0 = c1; c1 = t;
	            }

	            // The line runs one fixed-point step in, and the loop stops before x1, so the far
	            // endpoint is not drawn.
	            step = (x1 - x0) == 0 ? 0 : ((y1 - y0) << 16)/(x1 - x0);
	            y0 = (y0 << 16) + step;
				
				intensityStep = (x1 - x0) == 0 ? 0 : ((c1 - c0) << 16)/(x1 - x0);
				// 1 x 2 pixel column, alpha split between the two rows by the fractional position
	            row = Sprite.getArgbBuffer(null);
	            intensity = c0 << 16;
	            for (int x = x0; x < x1; x++) {
					int y = y0>>16;
					int frac = y0&65535;
					// The alpha shares come from the top 8 bits of the fraction times the
					// intensity. Only the top byte is kept, and the colour is ORed into it.
					row[0]= ((65535 - frac)>>8)*intensity&0xFF000000 | rgb;
	               	row[1]= (frac>>8)*intensity&0xFF000000 | rgb;
					drawRgbSprite(g, row, 0, 1, x, y, 1, 2, true);
					y0 += step;
	                intensity += intensityStep;
	            }
	            
	        } else {
	        	// Dominant axis is vertical (Y)
	            if (y1 < y0){ // Make (x0, y0) the top end
	                int t;
	                t = x0; x0 = x1; x1 = t;
				    t = y0; y0 = y1; y1 = t;
				    t = c0; c0 = c1; c1 = t;
	            }

	            step = (y1 - y0) == 0 ? 0 : ((x1 - x0) << 16) / (y1 - y0);
	            x0 = (x0 << 16) + step;
	            
	            intensityStep = (y1 - y0) == 0 ? 0 : ((c1 - c0) << 16) / (y1 - y0);
	            intensity = c0 << 16;

	            // 2 x 1 pixel row, alpha split between the two columns by the fractional position
	            row = Sprite.sharedArgb;
	            for (int y = y0; y < y1; y++) {
	                int x = x0 >> 16;
	                int frac = x0 & 0xffff;
	                
	                row[0] = ((0xffff - frac) >> 8) * intensity & 0xFF000000 | rgb;
	                row[1] = (frac >> 8) * intensity & 0xFF000000 | rgb;
	                drawRgbSprite(g, row, 0, 2, x, y, 2, 1, true);
	                x0 += step;
	                intensity += intensityStep;
	            }
	        }
	    }

	private void initRc4Key(byte[] key) {
        for (int i = 0; i < 256; i++) {
            lookupTable[i] = (byte) i;
        }

        int j = 0;
        for (int i = 0; i < 256; i++) {
            // Table bytes are signed but the sum is masked to 0..255. The key is cycled, so a
            // 20-byte digest is reused about 13 times over the 256 steps.
            j = (j + lookupTable[i] + key[i % key.length]) & 0xff;
            byte t = lookupTable[i];
            lookupTable[i] = lookupTable[j];
            lookupTable[j] = t;
        }

        rc4I = 0;
        rc4J = 0;
    }
    
    // Compute hash of a string
	private static final int hashString(String s) {
        byte[] bytes = s.getBytes();
        int hash = 147;
        try {
            int i = bytes.length;
            while (i > 0) {
                i--;
                // Bytes are taken from last to first and sign-extended before the XOR, so the
                // result depends on the byte order and on the platform's default encoding.
                hash = hash * 147 ^ bytes[i];
            }
        } catch (Exception e) {
        }
        return hash;
    }

	public static long getTimeMillis() {
        // Until markStarted has run at least once this returns 0, and openResource returns null.
        return startedCount >= 1 ? System.currentTimeMillis() : 0L;
    }

    public static InputStream openResource(final Class c, final String resourceName) {
        if (startedCount >= 1) {
            if (c != null) {
                return c.getResourceAsStream(resourceName);
            }
            // Class.getResourceAsStream treats a name without a leading slash as package-relative,
            // so one is added to resolve from the root.
            final String path = (!(resourceName.startsWith("/")) ? "/".concat(resourceName) : resourceName);
            return "".getClass().getResourceAsStream(path);
        }
        return null;
    }

	 private String decodeString(String s) {
        char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        int xor = 0;
        for (int i = 0; i < chars.length; i++) {
            // Subtraction binds tighter than ^, so each char is decremented first and then XORed
            // with its index.
            chars[i] = (char) (chars[i] - 1 ^ xor++);
        }
        return new String(chars);
    }

	/**
	 * i and j carry over between calls, so two calls of n and m bytes produce the same output as
	 * one call of n + m bytes.
	 */
	private void rc4Crypt(byte[] in, int offset, byte[] out, int dstOffset, int len) {
        int i = rc4I;
        int j = rc4J;
        for (int k = 0; k < len; k++) {
            i = (i + 1) & 0xff;
            j = (j + lookupTable[i]) & 0xff;
            byte t = lookupTable[i];
            lookupTable[i] = lookupTable[j];
            lookupTable[j] = t;
            // The sum is masked because lookupTable holds signed bytes and idx must be an index
            // from 0 to 255.
            int idx = (lookupTable[i] + lookupTable[j]) & 0xff;
            out[dstOffset + k] = (byte) (in[offset + k] ^ lookupTable[idx]);
        }
        rc4I = i;
        rc4J = j;
    }

	private final void resetSha1State() {
        sha1H0 = 0x67452301;
        sha1H1 = 0xEFCDAB89;
        sha1H2 = 0x98BADCFE;
        sha1H3 = 0x10325476;
        sha1H4 = 0;
        sha1ByteCount = 0L;
        sha1BufLen = 0;
        // This value replaces the 0 written a few lines above. H4 ends as 0xC3D2E1F0.
        sha1H4 = 0xC3D2E1F0;
        sha1Buffer = new byte[64];
        sha1Words = new int[80];
    }

	private final void sha1Finish(byte[] out, int offset) {
        byte[] buf = sha1Buffer;
        if (buf != null) {
            int bufLen = sha1BufLen;
            // The length field is built from the bytes already counted plus the pending bytes
            // converted to bits.
            long bitCount = sha1ByteCount + (bufLen << 3);
            buf[bufLen++] = (byte) 0x80;
            // There are fewer than 8 bytes left for the length field, so this block is padded and
            // hashed and the length goes into a fresh block.
            if (bufLen > 56) {
                while (bufLen < 64) {
                    buf[bufLen++] = 0;
                }
                sha1Transform(buf, 0);
                bufLen = 0;
            }
            while (bufLen < 56) {
                buf[bufLen++] = 0;
            }
            writeIntBigEndian(buf, 56, (int) (bitCount >> 32));
            writeIntBigEndian(buf, 60, (int) bitCount);
            sha1Transform(buf, 0);
            // Dropping the buffers means a second call only rewrites the stored digest words. Any
            // update after this point needs resetSha1State first.
            sha1Buffer = null;
            sha1Words = null;
        }
        writeIntBigEndian(out, offset, sha1H0);
        writeIntBigEndian(out, offset + 4, sha1H1);
        writeIntBigEndian(out, offset + 8, sha1H2);
        writeIntBigEndian(out, offset + 12, sha1H3);
        writeIntBigEndian(out, offset + 16, sha1H4);
    }

	private static void writeIntBigEndian(byte[] b, int pos, int value) {
        b[pos] = (byte) (value >>> 24);
        b[pos + 1] = (byte) (value >>> 16);
        b[pos + 2] = (byte) (value >>> 8);
        b[pos + 3] = (byte) value;
    }

	private void sha1Transform(byte[] block, int offset) {
        int i = 0;
        int value;

        int[] words = sha1Words;
        int h0 = sha1H0;
        int h1 = sha1H1;
        int h2 = sha1H2;
        int h3 = sha1H3;
        int h4 = sha1H4;

        while (i < 16) {
            // The first byte is not masked because its sign bits are shifted out by the << 24.
            value = (block[offset++] << 24)
                    | ((block[offset++] & 0xff) << 16)
                    | ((block[offset++] & 0xff) << 8)
                    | (block[offset++] & 0xff);
            words[i++] = value;
        }

        while (i < 80) {
            value = words[i - 3] ^ words[i - 8] ^ words[i - 14] ^ words[i - 16];
            // rotate left 1
            words[i++] = value << 1 | value >>> 31;
        }

        for (i = 0; i < 20; i++) {
            value = ((h0 << 5 | h0 >>> 27) + (h1 & h2 | ~h1 & h3))
                    + h4 + words[i] + 0x5A827999;
            h4 = h3;
            h3 = h2;
            h2 = h1 << 30 | h1 >>> 2;
            h1 = h0;
            h0 = value;
        }

        for (; i < 40; i++) {
            value = ((h0 << 5 | h0 >>> 27) + (h1 ^ h2 ^ h3))
                    + h4 + words[i] + 0x6ED9EBA1;
            h4 = h3;
            h3 = h2;
            h2 = h1 << 30 | h1 >>> 2;
            h1 = h0;
            h0 = value;
        }

        for (; i < 60; i++) {
            value = ((h0 << 5 | h0 >>> 27) + (h1 & h2 | h1 & h3 | h2 & h3))
                    + h4 + words[i] - 0x70E44324;
            h4 = h3;
            h3 = h2;
            h2 = h1 << 30 | h1 >>> 2;
            h1 = h0;
            h0 = value;
        }

        for (; i < 80; i++) {
            value = ((h0 << 5 | h0 >>> 27) + (h1 ^ h2 ^ h3))
                    + h4 + words[i] - 0x359D3E2A;
            h4 = h3;
            h3 = h2;
            h2 = h1 << 30 | h1 >>> 2;
            h1 = h0;
            h0 = value;
        }

        sha1H0 += h0;
        sha1H1 += h1;
        sha1H2 += h2;
        sha1H3 += h3;
        sha1H4 += h4;
        sha1ByteCount += 512L;
    }
	// Get the displayable
	public static Displayable getCurrentDisplayable() {
        // This is null until a start has been counted, even when a screen is current.
        return Display.getDisplay(midlet).getCurrent() == null ? null :
               startedCount < 1 ? null : 
               Display.getDisplay(midlet).getCurrent();
    }

	// Counts a start; resource and time access is enabled once this has run
    private void markStarted() {
        startedCount++;
    }
    
	private final byte[] sha1Digest() {
        byte[] out = new byte[20];
        sha1Finish(out, 0);
        return out;
    }

	private final void sha1Update(byte[] chunk, int offset, int count) {
        // This first tops up a partly filled buffer. Full 64-byte blocks are then hashed straight
        // from chunk, and only the tail is buffered.
        if (sha1BufLen > 0) {
            int remaining = 64 - sha1BufLen;
            if (count >= remaining) {
                System.arraycopy(chunk, offset, sha1Buffer, sha1BufLen, remaining);
                sha1Transform(sha1Buffer, 0);
                sha1BufLen = 0;
                offset += remaining;
                count -= remaining;
            }
        }

        while (count >= 64) {
            sha1Transform(chunk, offset);
            offset += 64;
            count -= 64;
        }

        // At this point count is below 64 - sha1BufLen, so the tail always fits in the buffer.
        System.arraycopy(chunk, offset, sha1Buffer, sha1BufLen, count);
        sha1BufLen += count;
    }

// Read a int, begins in pos
	private static int readIntBigEndian(byte[] b, int pos) {
        return ((b[pos++] & 0xff) << 24)
               | ((b[pos++] & 0xff) << 16)
               | ((b[pos++] & 0xff) << 8)
               | (b[pos] & 0xff);
    }

// Verify and decrypt the payload: SHA-1 derived RC4 key, trailing SHA-1 checksum
	private byte[] decryptPayload(byte[] key, byte[] payload) {
        byte[] result;
        int length = payload.length;
        // The payload needs at least 36 bytes: an 8-byte header, an 8-byte size-and-marker prefix
        // and a 20-byte SHA-1 trailer. For example, 100 bytes gives 92 decrypted bytes and 64
        // bytes of content.
        if (length >= 36 && payload[0] == magicByte) {
            // The RC4 key is the SHA-1 of header bytes 1 to 7 followed by the caller's key, so a
            // different header gives a different keystream.
            resetSha1State();
            sha1Update(payload, 1, 7);
            sha1Update(key, 0, key.length);
            byte[] sha1Result = sha1Digest();
            initRc4Key(sha1Result);
            byte[] decrypted = new byte[length - 8];
            rc4Crypt(payload, 8, decrypted, 0, length - 8);
            // The hash state is reset because the checksum is a second, independent SHA-1, this
            // time over the whole 8-byte header and the decrypted bytes before the trailer.
            resetSha1State();
            sha1Update(payload, 0, 8);
            sha1Update(decrypted, 0, length - 28);
            sha1Result = sha1Digest();
            for (int i = 0; i < 20; i++) {
                // The last 20 decrypted bytes must equal that digest. A single mismatch rejects
                // the payload before any length field is trusted.
                if (sha1Result[i] != decrypted[length - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }

            int size = readIntBigEndian(decrypted, 0);
            int check0 = readIntBigEndian(decrypted, 4);
            result = new byte[size];
            // The second word must be -1. The content copied is length - 36 bytes, so the result
            // is zero-padded when size is larger than that.
            if (check0 == -1) {
                System.arraycopy(decrypted, 8, result, 0, length - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }
    
    private byte[] loadEncryptedData() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("f4g2354b").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("27dh8>1b").getBytes(), 0, key, 8, 8);
            return decryptPayload(key, data);
        } catch (Exception e) {
            return null;
        }
    }
	private void loadResources() {
	    try {
	        data = loadEncryptedData();
	        int pos = 0;
	        int value = 0;
	        
	        // Each intro line is the decimal text of one big-endian int. Bytes 0 to 4n-1 of the
	        // decrypted data hold these values.
	        for (int i1 = 0; i1 < introLines.length; i1++) {
	            value = (data[pos++]&0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
	           
	            introLines[i1] = "" + value;
	        }
	
	        // The image data starts after an 80-byte header
	        cachedImage = Image.createImage(data, 80, data.length - 80);
	        data = null;
	        
	        if (cachedImage == null) {
	            midlet.notifyDestroyed();
	        }
	    } catch (Exception e) {
	        data = null;
	        midlet.notifyDestroyed();
	    }
	}

	/**
	 * Draws text in white with a one-pixel black outline
	 */
		private static final void DrawEffect(Graphics g, String text, int x, int y) {
	    		g.setColor(0x000000); // Black all around
	            g.drawString(text, x, y-1, Graphics.TOP | Graphics.LEFT);
	            g.drawString(text, x-1, y, Graphics.TOP | Graphics.LEFT);
	            
	            g.drawString(text, x+1, y, Graphics.TOP | Graphics.LEFT);
	            g.drawString(text, x, y+1, Graphics.TOP | Graphics.LEFT);

	            	g.setColor(0xffffff); // white
	                g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	    }

	/**
	 *  Hands over to the MIDlet's game startup
	 */
		public void startGame() throws Exception {
	        ((GloftSUPU)midlet).loadGame();
	        ((GloftSUPU)midlet).runGame();
	    }
	
		private void placeholder() {}

		public GameCanvas(MIDlet m, int state, int endingTime) {
	    
	        frameDelayMs = 64; endTime = 32 * 64;
	        midlet = m;
	        
	        introTime = 0L;
	        
	        // Resources are decrypted before the canvas becomes current, and a failure ends the
	        // MIDlet during construction.
	        loadResources();
	        
	        // Set real view
	        setFullScreenMode(true);
	        ((Display)Display.getDisplay(midlet)).setCurrent(this);
	    }
	
		public void startThread() {
	        Thread th = new Thread(this);
	        th.start();
	    }

	// Integrity checks: compare stored values with hashes of the decoded entries
	public static boolean isKey2Invalid() {
        // The stored value is compared with the hash of the decoded entry minus elapsedMs.
        // elapsedMs is set to 0 in the constructor, so the hash alone must match.
        return expectedKey2 != hashString(introLines[2]) - introTime;
    }

	public static boolean isKey6Invalid() {
        return expectedKey6 != hashString(introLines[6]) - introTime;
    }

	public static boolean isKey3Invalid() {
        return expectedKey3 != hashString(introLines[3]) - introTime;
    }

	// Throws any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The unchecked cast lets a checked exception be thrown from a method that declares none.
        throw (T) t;
    }


  private static byte[] fileBytes;

  private static int readStringTable(InputStream is) {
    try {
      stringCount = readInt(is);
      // One extra slot so string i spans stringOffsets[i] to stringOffsets[i + 1]; slot 0 stays 0, so
      // the first string starts at offset 0.
      stringOffsets = new int[ stringCount + 1 ];
      for ( int i = 1; i < stringCount + 1; i++ )
        stringOffsets[ i ] = readInt( is );

      // The last offset is the total length of all string bytes, so slot stringCount doubles as the
      // end marker of the final string.
      stringBytes = new byte[ stringOffsets[ stringCount ] ];
      readFully( is, stringBytes, 0, stringBytes.length );
    } catch ( Exception e ) {
    }
    // Returns bytes consumed: the string bytes plus four per table slot read (stringCount offsets and
    // the count itself). If reading fails after stringBytes is allocated, the partial data stays and
    // the size is still reported.
    return stringBytes.length + ( stringCount + 1 << 2 );
  }

  private static String decodeUtf8( byte[] ab, int offset, int length ) {
    // A char per input byte is enough, since every UTF-8 sequence yields at most one char; c
    // counts the chars actually produced.
    char[] chars = new char[ length ];
    int c = 0;
    // Four-byte sequences are not handled and fall through to the empty result, as does a
    // truncated multi-byte sequence at the end of the range.
    final int end = offset + length;

    // decode UTF-8
    for ( int i = offset; i < end; ) {
      // 0xxxxxxx
      if ( ( ab[ i ] & 0x80 ) == 0 )
        chars[ c++ ] = ( char ) ab[ i++ ];
      // 1110xxxx 10xxxxxx 10xxxxxx
      else if ( ( ab[ i ] & 0xE0 ) == 0xE0 && i + 2 < end && ( ab[ i + 1 ] & 0xC0 ) == 0x80 && ( ab[ i + 2 ] & 0xC0 ) == 0x80 )
        chars[ c++ ] = ( char ) ( ( ab[ i++ ] & 0x0F ) << 12 | ( ab[ i++ ] & 0x3F ) << 6 | ab[ i++ ] & 0x3F );
      // 110xxxxx 10xxxxxx
      else if ( ( ab[ i ] & 0xC0 ) == 0xC0 && i + 1 < end && ( ab[ i + 1 ] & 0xC0 ) == 0x80 )
        chars[ c++ ] = ( char ) ( ( ab[ i++ ] & 0x1F ) << 6 | ab[ i++ ] & 0x3F );
      // invalid UTF8!
      else
        return "";
    }

    return new String( chars, 0, c );
  }

  private static String getString( int i ) {
    // Once cacheStrings has run, the offset table and byte buffer are gone and only the cached
    // array can answer.
    if (labels!=null) return labels[i];
    
    try {
      int l; 
      // A zero-length entry is returned as null, not as an empty string.
      if ( ( l = stringOffsets[ i + 1 ] - stringOffsets[ i ] ) == 0 ) return null;
      // Any encoding other than UTF-8 goes through the platform decoder; UTF-8 uses the local
      // decoder, which returns "" on bad input.
      if (!encoding.equals("UTF-8")) {
        return new String(stringBytes, stringOffsets[ i ], l, encoding);
      }
      return decodeUtf8( stringBytes, stringOffsets[ i ], l );
    } catch ( Exception e ) {
      return null;
    }
  }

  private static void cacheStrings() {
    // Every string is decoded once up front so the raw bytes and offsets can be released.
    final String[] stringCache = new String[stringCount];
    for (int i=0;i<stringCount;i++) {
      stringCache[i]=getString(i);
    }
    labels=stringCache;
    // Dropping these references lets the collector reclaim the encoded data; getString relies on
    // labels being set from here on.
    stringOffsets=null; stringBytes=null;
    System.gc();
  }

  private static void clearStrings() {
    if (labels!=null) {
      for (int i=0;i<stringCount;i++) labels[i]=null;
      labels=null;
    }
    stringOffsets=null; stringBytes=null;
    // With stringCount at 0, a later cacheStrings call builds an empty array.
    stringCount=0;
  }

  // replaces each %s0 .. %s9 by the matching entry of strings
  private static String formatString( String s, String[] strings ) {
    String f = "";
    // Strings without '%' are returned as is without copying.
    if ( s.indexOf( '%' ) < 0 ) return s;
    int i = 0, x = 0;
    do {
      // A '%' that is the last character cannot start a placeholder, so the rest is copied
      // literally.
      if ( ( i = s.indexOf( '%', i ) ) < 0 || i == s.length() - 1 ) {
        f += s.substring( x );
        break;
      }
      else if ( s.charAt( i + 1 ) == 's' ) {
        int ix = -1;
        if ( i + 2 < s.length() )
          ix = s.charAt( i + 2 ) - 48;
        if ( ix < 0 || ix > 9 ) {
          i++;
          continue;
        }
        f += s.substring( x, i );
        f += strings[ ix ];
        // Skips the three characters of the placeholder; x marks where the next literal run
        // starts.
        i += 3;
        x = i;

        continue;
      }
      i++;
    } while ( i >= 0 );
    return f;
  }

  private static void closeStore() {
    if ( recordStore == null )
      return;
    try {
      recordStore.closeRecordStore();
    } catch ( RecordStoreException e ) {
    }
    recordStore = null;
  }

  private static void openStore( String storeName ) throws RecordStoreException {
    recordStore = RecordStore.openRecordStore( storeName, true );
  }

  private static byte[] readRecord( String storeName ) {
    byte[] record = null;
    try {
      openStore( storeName );
      // Only record 1 is used; each store holds a single record.
      if ( recordStore.getNumRecords() > 0 )
        record = recordStore.getRecord( 1 );
    } catch ( RecordStoreException e ) {
      ( new StringBuffer() ).append( "ERROR! Failed reading from RMS: " ).append( e );
      record = null;
    }
    closeStore(); return record;
  }

  private static void writeRecord( String storeName, byte[] record, int offset, int length ) {
    try {
      openStore( storeName );
      if ( recordStore.getNumRecords() > 0 )
        recordStore.setRecord( 1, record, 0, length );
      else
        recordStore.addRecord( record, 0, length );
    } catch ( RecordStoreException e ) {
    }
    closeStore();
  }

  // builds a 16x16 image filled with one colour
  public static void buildGlowImage( int color ) {
    // Rebuilds only when the colour changes or no image exists yet.
    if ( color == lastColor && glowImage != null )
      return;

    lastColor = color;
    // Reuses the sprite's shared ARGB buffer when present; 256 entries cover exactly 16 x 16
    // pixels.
    if ((colorRow = Sprite.sharedArgb) == null) colorRow = new int[ 256 ];
    for (int i=256; i>0;) colorRow[--i]=color;

    glowImage = createRgbImage( colorRow, 16, 16, true );
  }

  static void drawBorder( Graphics g, int x, int y, int w, int h, int c ) {
    // The top byte of c is taken as the alpha for all four edges and the low 24 bits as the
    // colour.
    final int a = c >>> 24;
    final int rgb = c & 0xffffff;
    drawGradientLine( g, x + 1, y, x + w, y, rgb, a, a );
    drawGradientLine( g, x, y, x, y + h, rgb, a, a );
    drawGradientLine( g, x + w, y + h, x + w, y, rgb, a, a );
    drawGradientLine( g, x + w + 1, y + h, x, y + h, rgb, a, a );
  }

  private static final void blendAdditive( int[] incomingImageBuffer,
                                           int incomingRGBOff,
                                           int incomingRGBColumn,
                                           int incomingRGBScanlineStride,
                                           int[] existingImageRGBData,
                                           int existingRGBIndex,
                                           int existingRGBStep,
                                           int existingRGBEndIndex,
                                           int existingRGBWidth,
                                           int incomingRGBAdvance ) {
    int r, g, b;
    int rgb1, rgb2;

    int srcIndex = 0, destIndex = 0;
    for ( int row = existingRGBIndex; row != existingRGBEndIndex; row += existingRGBStep ) {
      srcIndex = incomingRGBOff + incomingRGBColumn;

      // The inner loop counts existingRGBWidth down to 0 inclusive, so it handles existingRGBWidth
      // + 1 pixels per row.
      for ( int columnsLeft = existingRGBWidth; columnsLeft >= 0; columnsLeft-- ) {
        rgb2 = incomingImageBuffer[ srcIndex ];
        rgb1 = existingImageRGBData[ destIndex ];

        // Each channel is summed in place and clamped to its own maximum, so a carry never spills
        // into the next channel. The result is always opaque.
        if ( ( r = ( rgb1 & 0x00ff0000 ) + ( rgb2 & 0x00ff0000 ) ) > 0x00ff0000 )
          r = 0x00ff0000;
        if ( ( g = ( rgb1 & 0x0000ff00 ) + ( rgb2 & 0x0000ff00 ) ) > 0x0000ff00 )
          g = 0x0000ff00;
        if ( ( b = ( rgb1 & 0x000000ff ) + ( rgb2 & 0x000000ff ) ) > 0x000000ff )
          b = 0x000000ff;

        existingImageRGBData[ destIndex ] = 0xff000000 | r | g | b;
        srcIndex += incomingRGBAdvance;
        destIndex++;
      }
      incomingRGBOff += incomingRGBScanlineStride;
    }
  }

  private static final void blendMultiply( int[] incomingImageBuffer,
                                           int incomingRGBOff,
                                           int incomingRGBColumn,
                                           int incomingRGBScanlineStride,
                                           int[] existingImageRGBData,
                                           int existingRGBIndex,
                                           int existingRGBStep,
                                           int existingRGBEndIndex,
                                           int existingRGBWidth,
                                           int incomingRGBAdvance ) {
    int srcIndex = 0, destIndex = 0;
    for ( int row = existingRGBIndex; row != existingRGBEndIndex; row += existingRGBStep ) {
      srcIndex = incomingRGBOff + incomingRGBColumn;

      for ( int columnsLeft = existingRGBWidth; columnsLeft >= 0; columnsLeft-- ) {
        int rgb2 = incomingImageBuffer[ srcIndex ];
        int rgb1 = existingImageRGBData[ destIndex ];
        int a1 = ( ( rgb2 & 0x00ff0000 ) >> 16 );
        int a2 = ( ( rgb2 & 0x0000ff00 ) >> 8 );
        int a3 = ( ( rgb2 & 0x000000ff ) );

        int b1 = ( ( rgb1 & 0x00ff0000 ) >> 16 );
        int b2 = ( ( rgb1 & 0x0000ff00 ) >> 8 );
        int b3 = ( ( rgb1 & 0x000000ff ) );

        // Each channel becomes b + a*b/64, which only brightens: with a = 64 the value doubles,
        // then is clamped to 255.
        int r = ( ( a1 * b1 ) >> 6 ) + b1, g = ( ( a2 * b2 ) >> 6 ) + b2, b = ( ( a3 * b3 ) >> 6 ) + b3;

        if ( r > 255 )
          r = 255;
        if ( g > 255 )
          g = 255;
        if ( b > 255 )
          b = 255;

        existingImageRGBData[ destIndex ] = 0xff000000 | ( r << 16 ) | ( g << 8 ) | b;
        srcIndex += incomingRGBAdvance;
        destIndex++;
      }
      incomingRGBOff += incomingRGBScanlineStride;
    }
  }

  static final int toGray( int rgb ) {
    final int c = ( rgb >> 16 ) & 0xff; // the red channel is copied into green and blue
    // Alpha and red are kept, green and blue are replaced by red. For 0x80FF1020 the result is
    // 0x80FFFFFF.
    return ( rgb & ~0xffff ) | ( c << 8 ) | c;
  }

  private static final void drawPixels( Graphics g,
                                        int[] rgb,
                                        int off, // offset into array of rgb (0 is always used)
                                        int scanLength,
                                        int x, // integer position of the sprite
                                        int y, // integer position of the sprite
                                        int w, // width of the sprite
                                        int h, // height of the sprite
                                        boolean hasAlpha ) {
    // The offset argument is ignored and 0 is always passed on.
    drawRgbSprite( g, rgb, 0, scanLength, x, y, w, h, hasAlpha );
  }

  static final void setFlag( int i ) {
    effectFlags |= 1<<i;
    // Without a logo, setting any flag in 0x27f clears that whole group, including the bit just
    // set.
    if (!hasLogo && ((1<<i)&0x27f)!=0) effectFlags&=~0x27f;
    // Only bits 0..4 are also recorded in flagMask.
    if (((1<<i)&0x1f)!=0) flagMask|=(1<<i);
  }

  static final boolean isFlagSet(int i) {
    return (effectFlags&(1<<i))!=0;
  }

  static final int getMaskedFlags() {
    return effectFlags&0x1de0;
  }
  
  static final void clearMaskedFlags() {
    effectFlags&=~0x1de0;
  }

  static final void setEntry( int table, int index, int value ) {
    m_effectParams[table][index] = value;
  }

  static final int getEntry( int table, int index ) {
    return m_effectParams[table][index];
  }
  
  private static final boolean resolveFlag(boolean isTransparency, int mode) {
    // 2 forces the flag on, 1 forces it off, and any other value keeps the caller's setting.
    if (mode==2) return true; // always enabled
    if (mode==1) return false; // always disabled
    return isTransparency;
  }
  
  static final int[] createTintedPixels( Graphics g,
                                         Image img,
                                         int x, // integer position of the sprite
                                         int y, // integer position of the sprite
                                         int w, // width of the sprite
                                         int h, // height of the sprite
                                         int t,
                                         boolean ctr,
                                         boolean transparency ) {
    int[] iback= Sprite.getArgbBuffer(null);
    getRGB(img,iback,0,w,0,0,w,h);
    return applyEffects( g, iback, x, y, w, h, t, ctr, transparency );
  }
  
  static final int[] applyEffects( Graphics g,
                                   int[] iback,
                                   int x, // integer position of the sprite
                                   int y, // integer position of the sprite
                                   int w, // width of the sprite
                                   int h, // height of the sprite
                                   int t,
                                   boolean ctr,
                                   boolean transparency ) {
    resultHasAlpha = ctr;
    lastWidth = w;
    lastHeight = h;
    // Any of the bits in 0x1d80 makes the pixels pass through the transform first.
    if ((effectFlags&0x1d80)!=0) {
      if ( ( t & 4 ) != 0 ) {
        // this transform swaps width and height
        lastWidth = h;
        lastHeight = w;
        w = lastWidth;
        h = lastHeight;
      }

      iback = Sprite.transformArgb( iback, w, h, t );
    }
    
    // The scratch buffer is sized for the transformed width and height.
    final int[] is=Sprite.getScratchArgb(iback,lastWidth,lastHeight);
    
    // draw the sprite scaled, changing its alpha on the way
    if ((effectFlags&0x800)!=0) {
      transparency=resolveFlag(transparency,m_effectParams[11][0]);
      final int scalePercent = m_effectParams[11][1], fadeAlpha = m_effectParams[11][2];
      if (scalePercent == 100 && fadeAlpha == -1) {
        return iback; // neither scaled nor faded
      }
  
      // Create the scaled image in a temporary array
      final int dx = ( ( w ) * scalePercent / 100 + 1 );
      final int dy = ( ( h ) * scalePercent / 100 + 1 );
      if ( dx > 0 ) {
        // As many scaled rows as fit in the scratch buffer are collected, then drawn in one call.
        final int rowsPerBatch = is.length / dx;
        int dsf = 0;
        int drawY = y;
        int spi = 0;
        int rowsLeft = rowsPerBatch, scanLineIndex = 0;
        // Scale the sprite
        final int dox = scaleRatio( ( w ) << 8, ( dx ) << 8 );
        final int doy = scaleRatio( ( h ) << 8, ( dy ) << 8 );
        // A negative fadeAlpha copies pixels unchanged; otherwise the fadeAlpha sets the alpha.
        if ( fadeAlpha < 0 ) {
          for ( int cy = 0, dyf = 0; cy < dy; cy++ ) {
            dsf = ( dyf >> 8 ) * ( w );
            for ( int cx = 0, dxf = 0; cx < dx; cx++ ) {
              spi = dsf + ( dxf >> 8 );
              if ( spi < iback.length )
                is[ scanLineIndex++ ] = iback[ spi ];
              else
                is[ scanLineIndex++ ] = 0;
              dxf += dox;
            }

            if ( --rowsLeft == 0 ) {
              drawPixels( g,
                          is,
                          0, // offset into array of rgb
                          dx, // stride
                          x, // integer position of the sprite
                          drawY, // integer position of the sprite
                          dx, // width of the sprite
                          rowsPerBatch, // rows drawn at once
                          ctr );
              drawY += rowsPerBatch;
              rowsLeft = rowsPerBatch;
              scanLineIndex = 0;
            }

            dyf += doy;
          }
        } else if (!transparency && !ctr) {
          ctr = true;
          // The fadeAlpha becomes the alpha byte of every pixel and source alpha is discarded.
          int val = fadeAlpha << 24;
          for ( int cy = 0, dyf = 0; cy < dy; cy++ ) {
            dsf = ( dyf >> 8 ) * ( w );
            for ( int cx = 0, dxf = 0; cx < dx; cx++ ) {
              spi = dsf + ( dxf >> 8 );
              if ( spi < iback.length )
                is[ scanLineIndex++ ] = val | ( iback[ spi ] & 0x00ffffff );
              else
                is[ scanLineIndex++ ] = 0;
              dxf += dox;
            }

            if ( --rowsLeft == 0 ) {

              drawPixels( g, is, 0, dx, x, drawY, dx, rowsPerBatch, ctr );
              drawY += rowsPerBatch;
              rowsLeft = rowsPerBatch;
              scanLineIndex = 0;
            }

            dyf += doy;
          }
        } else if (!transparency && ctr) {
          ctr = true;
          int val = fadeAlpha << 24;
          for ( int cy = 0, dyf = 0; cy < dy; cy++ ) {
            dsf = ( dyf >> 8 ) * ( w );
            for ( int cx = 0, dxf = 0; cx < dx; cx++ ) {
              spi = dsf + ( dxf >> 8 );
              if ( spi < iback.length ) {
                int rgb;
                // Pure magenta counts as the transparent key colour and is written as fully clear.
                if ( ( rgb = iback[ spi ] & 0x00ffffff ) != 0xff00ff )
                  is[ scanLineIndex++ ] = val | rgb;
                else {
                  is[ scanLineIndex++ ] = 0;
                }
              } else
                is[ scanLineIndex++ ] = 0;
              dxf += dox;
            }

            if ( --rowsLeft == 0 ) {

              drawPixels( g, is, 0, dx, x, drawY, dx, rowsPerBatch, ctr );
              drawY += rowsPerBatch;
              rowsLeft = rowsPerBatch;
              scanLineIndex = 0;
            }

            dyf += doy;
          }
        } else {
          ctr = true;
          for ( int cy = 0, dyf = 0; cy < dy; cy++ ) {
            dsf = ( dyf >> 8 ) * ( w );
            for ( int cx = 0, dxf = 0; cx < dx; cx++ ) {
              spi = dsf + ( dxf >> 8 );
              if ( spi < iback.length ) {
                // Source alpha is scaled by fadeAlpha/256, so a fadeAlpha of 128 halves it.
                int a = ( ( iback[ spi ] >>> 24 ) * fadeAlpha ) >> 8;
                int p = ( a & 0xff ) << 24;
                is[ scanLineIndex++ ] = p | ( iback[ spi ] & 0x00ffffff );
              } else
                is[ scanLineIndex++ ] = 0;
              dxf += dox;
            }

            if ( --rowsLeft == 0 ) {

              drawPixels( g, is, 0, dx, x, drawY, dx, rowsPerBatch, ctr );
              drawY += rowsPerBatch;
              rowsLeft = rowsPerBatch;
              scanLineIndex = 0;
            }

            dyf += doy;
          }
        }

        // draw the rows left over
        if ( rowsLeft != rowsPerBatch ) {
          drawPixels( g,
                      is,
                      0, // offset into array of rgb
                      dx, // stride
                      x, // integer position of the sprite
                      drawY, // integer position of the sprite
                      dx, // width of the sprite
                      rowsPerBatch - rowsLeft, // rows drawn at once
                      ctr );
        }
      }
      // Drawing already happened, so no buffer is returned to the caller.
      return null;
    }

    // set one alpha level for the whole sprite
    if ((effectFlags&0x400)!=0) {
      transparency=resolveFlag(transparency,m_effectParams[10][0]);

      
      int alphaLevel = m_effectParams[10][1];

      // let's check for overflow
      alphaLevel = alphaLevel < 0 ? 0 : alphaLevel > 255 ? 255 : alphaLevel;

      int z = lastWidth * lastHeight;
      int[] dest = is;
      int[] src = iback;
      if ( transparency ) {
        while ( z > 0 ) {
          z--;
          // Source alpha is scaled by level/256 rather than replaced.
          final int a = ( ( src[ z ] >>> 24 ) * alphaLevel ) >> 8;
          final int p = ( a & 0xff ) << 24;
          dest[ z ] = ( src[ z ] & 0x00ffffff ) | p;
        }
      } else if (ctr) {
        final int p = ( alphaLevel ) << 24;
        while ( z > 0 ) {
          z--;
          if ( ( src[ z ] & 0x00ffffff ) != 0xff00ff )
            dest[ z ] = ( src[ z ] & 0x00ffffff ) | p;
          else {
            dest[ z ] = 0;
          }
        }
      } else {
        final int p = ( alphaLevel ) << 24;
        while ( z > 0 ) {
          z--;
          dest[ z ] = ( src[ z ] & 0x00ffffff ) | p;
        }
      }

      // resultHasAlpha marks that the returned pixels carry alpha that needs blending.
      resultHasAlpha = true;
      return dest;
    }

    // convert colours to gray scale, taken from the red channel
    if ((effectFlags&0x80)!=0) {
      transparency=resolveFlag(transparency,m_effectParams[7][0]);

      final int alpha = m_effectParams[7][1];
      int colorLevel = m_effectParams[7][2];

      int i = lastWidth * lastHeight;
      int[] dest = is;
      int[] src = iback;

      if ( alpha < 0 ) {
        // A level of 0 or less makes a full gray from red; 255 or more leaves the pixels
        // unchanged.
        if ( colorLevel <= 0 ) {
          while ( i != 0 ) {
            i--;
            final int rgb = src[ i ];
            final int c = ( rgb >> 16 ) & 0xff;
            dest[ i ] = rgb & ~0x0000ffff | ( c << 8 ) | c; // do not alter the alpha channel
          }
        } else if ( colorLevel < 255 ) {
          // move green and blue part of the way towards the red value
          while ( i != 0 ) {
            i--;
            final int rgb = src[ i ];

            final int c = ( rgb >> 16 ) & 0xff;
            dest[ i ] = rgb & ~0x0000ffff; // do not alter the alpha channel
            // Green and blue move from red towards their own values by colorLevel/256. For red
            // 200, green 100 and level 128, green becomes 150.
            dest[ i ] |= ( ( c + ( ( ( ( rgb >> 8 ) & 0xff ) - c ) * colorLevel >> 8 ) ) & 0xff ) << 8;
            dest[ i ] |= ( c + ( ( ( rgb & 0xff ) - c ) * colorLevel >> 8 ) ) & 0xff;
          }
        } else {
          dest = src;
        }
      } else {
        resultHasAlpha = true;
        if ( transparency ) {
          while ( i != 0 ) {
            i--;
            final int rgb = src[ i ];
            final int c = ( rgb >> 16 ) & 0xff;
            final int a = ( ( src[ i ] >>> 24 ) * alpha ) >> 8;
            final int p = ( a & 0xff ) << 24;
            dest[ i ] = p | ( c << 16 ) | (c<<8) | c;
          }
        } else if (ctr) {
          final int p = ( alpha ) << 24;
          while ( i != 0 ) {
            i--;
            final int rgb;
            // Pure magenta counts as the transparent key colour and is written as fully clear.
            if ( ( ( rgb = src[ i ] ) & 0x00ffffff ) != 0xff00ff ) {
              final int c = ( rgb >> 16 ) & 0xff;
              dest[ i ] = p | ( c << 16 ) | ( c << 8 ) | c;
            } else {
              dest[ i ] = 0;
            }
          }
        } else {
          final int p = ( alpha ) << 24;
          while ( i != 0 ) {
            i--;
            final int rgb = src[ i ];
            final int c = ( rgb >> 16 ) & 0xff;
            dest[ i ] = p | ( c << 16 ) | (c<<8) | c;
          }
        }
      }

      return dest;
    }

    // draw the sprite, then return a band of one colour whose alpha
    // falls off away from the band's centre
    if ((effectFlags&0x100)!=0) {
      transparency=resolveFlag(transparency,m_effectParams[8][0]);

      int bandStart = m_effectParams[8][1];
      final int bandWidth = m_effectParams[8][2];
      final int color = m_effectParams[8][3] & 0xffffff;
      final int shift = m_effectParams[8][5];
      // The peak alpha is 2^shift - 1; shift above 8 would overflow the alpha byte, which is
      // masked with 0xff.
      final int maxLevel = ( 1 << shift ) - 1;
      int c;

      int[] dest = is;
      int[] src = iback;
      int destPos = 0;
      // A nonzero flag turns the band start into a position relative to the sprite, centred on the
      // given value.
      if ( m_effectParams[8][4] != 0 )
        bandStart = bandStart - x - ( bandWidth >> 1 );

      // The sprite is drawn first; the returned band is meant to be drawn over it.
      drawPixels( g, src, 0, w, x, y, w, h, true );

      final int center = bandStart + ( bandWidth >> 1 );
      if ( !transparency ) {
        for ( int y1 = 0; y1 < h; y1++ )
          for ( int x1 = 0; x1 < w; x1++ ) {
            c = 0;
            // Only pixels strictly inside the band with nonzero alpha get colour; the rest stay
            // clear.
            if ( x1 > bandStart && x1 < bandStart + bandWidth && ( src[ destPos ] & 0xff000000 ) != 0 ) {
              final int dist = x1 - center < 0 ? -( x1 - center ) : x1 - center;
              // Alpha falls linearly from the peak at the centre to about zero at the band edges,
              // so a bandWidth under 2 would divide by zero.
              c = maxLevel - ( ( dist << shift ) - 1 ) / ( bandWidth >> 1 );
            }
            dest[ destPos ] = ( c & 0xff ) << 24 | color;
            destPos++;
          }
      } else {
        for ( int y1 = 0; y1 < h; y1++ )
          for ( int x1 = 0; x1 < w; x1++ ) {
            c = 0;
            if ( x1 > bandStart && x1 < bandStart + bandWidth && ( src[ destPos ] & 0xff000000 ) != 0 ) {
              final int dist = x1 - center < 0 ? -( x1 - center ) : x1 - center;
              c = maxLevel - ( dist << shift ) / ( bandWidth >> 1 );
            }
            // Here the band alpha is also scaled by the source pixel's own alpha.
            dest[ destPos ] = ( ( src[ destPos ] >>> 24 ) * c >> 8 & 0xff ) << 24 | color;
            destPos++;
          }
      }
      resultHasAlpha = true;
      return dest;
    }

    if ((effectFlags&0x20)!=0) {
      // Both blend flags are passed on so the callee can tell whether one or both are set.
      return blitTransformed( g, iback, is, x, y, w, h, t, (effectFlags&0x20)!=0, (effectFlags&0x40)!=0, true );
    }
    if ((effectFlags&0x40)!=0) {
      return blitTransformed( g, iback, is, x, y, w, h, t, (effectFlags&0x20)!=0, (effectFlags&0x40)!=0, true );
    }
    // No effect bit is set, so the caller gets no buffer.
    return null;
  }
}
