import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * This is the single game canvas. It holds nearly all game, menu, font, sound and storage state in
 * static fields shared by every instance, and runs the frame loop through Runnable.
 */
public final class GameCanvas extends Canvas implements GameConstants, Levels, Runnable {
    private static int m_menuFrameTimer;
    private static byte m_key3FrameTimer;
    private static int m_mapFrameTimer;
    private static int m_gameMode;
    private static int m_widgetSeed;
    private static int m_doorPhase;
    private static int m_levelValue;
    private static int m_optionCount;
    private static boolean m_debugFrames;
    private static boolean[] m_key;
    private static int m_numBattle;
    private static int m_gameState;
    private static int m_score;
    private static int m_frameTimer;
    private static int m_totalMaxChainLength;
    private static int m_totalScore;
    private static int m_key3State;
    private static int m_key0State;
    private static int m_key0Pressed;
    private static int m_stageClear;
    private static int m_material3Amount;
    private static int m_scrollSpeed;
    private static int[] m_totalMaxGroupsCleared;
    private static int[] m_totalMaxGroupSizes;
    private static int m_continueGroupSize;
    private static int m_continueMaxGroupSize;
    private static Tile[][] m_tilesBoard;
    private static Tile[] m_tileNext;
    private static Tile m_runningTile1;
    private static Tile m_runningTile2;
    private static int m_maxSameColorCount;
    private static int m_chainPower;
    private static int m_playerChara;
    private static int m_totalHiScoreRanking;
    private static int m_flagPlayerCharacterPic;
    private static int m_state;
    private static int m_key1State;
    private static int m_scrollTimeMsec;
    private static int m_difficulty;
    private static int m_material2Amount;
    private static int[] m_materialAmounts;
    private static boolean m_flagPlayInfoFrame;
    private static BitmapFont m_fontMain;
    private static BitmapFont m_fontSub;
    private static BitmapFont m_fontMenu;
    private static BitmapFont m_fontDigits;
    private static BitmapFont m_fontTitle;
    private int m_skipFrames;
    private boolean m_enable;
    private boolean m_doLogic;
    private static int m_menuNameCount;
    private static byte m_enableShockCount;
    private static int[][] m_hiScoreValues;
    private static int m_maxLevel;
    private static int m_stageInfo;
    private static int m_slideDelay;
    private static int m_page;
    private static int m_chainIcons;
    private int m_scrollX;
    private int m_scrollY;
    private int m_shockYAdj;
    private static int m_bubbleAlpha;
    private static Random m_rand;
    private static boolean m_startingGame;
    private static int m_keyStateR;
    private static int m_bubbleTimer;
    private static int m_bubbleCount;
    private static int m_continueNumBattle;
    private int m_selectionIndex;
    private int m_selectionTop;
    private static int m_chainAlpha;
    private static Image m_backBuffer;
    private static Graphics m_backBufferGraphics;
    private static Animation m_aniCountDown;
    private static Animation m_aniWarning;
    private static Animation m_aniBlock;
    private static Animation m_aniCharaCheer;
    private static boolean m_flagFirstFrame;
    private static boolean m_flagPausing;
    private static int m_numOpenStage;
    private static int m_materialClearAmount;
    private static int m_nextState;
    private static boolean m_stateChangeRequested;
    private static boolean m_flagOpen;
    private static int m_helpIndex;
    private static int m_generateColorNum;
    private static int m_menuCursor;
    private static int m_menuCursorPrev;
    private static boolean m_zoomOut;
    private static int[] m_currentItemInSlot;
    private static int[] m_menuTitleItems;
    private static int[] m_menuOptionItems;
    private static int[] m_menuPauseItems;
    private static int[] m_menuPauseShortItems;
    private static int[] m_menuPauseItemsVs;
    private static int[] m_menuPauseItems2P;
    private static int[] m_menuResultItems;
    private static int[] m_menuResultContinueItems;
    private static int[] m_menuEndItems;
    private static int[] m_menuItems;
    private static int m_menuTop;
    private static int m_menuCount;
    private static int m_menuHeight;
    private static boolean m_zoomIn;
    private static boolean m_flagBlockDown;
    private static boolean m_flagMenuChanged;
    private static int m_menuMode;
    private static int m_menuNum;
    private static int m_selectedItem;
    private static int m_selectedItemTimer;
    private static int[] m_pageInfo;
    private static short[] m_textOffsets;
    private static int[][] m_levelLockState;
    private static int[][] m_rank;
    private static byte[] m_textData;
    private static int[] m_helpItems;
    private static int[] m_creditItems;
    private static int[] m_yesNoItems;
    private static int[] m_retryItems;
    private static int[] m_okItems;
    private static int[] m_chainPowers;
    private static int[] m_chainPowersNext;
    private static int[] m_commentDiffs;
    private static int m_deadLineY;
    private static int m_boardX;
    private static int m_boardY;
    private static int m_nextX;
    private static int m_nextY;
    private static int m_blockSpeed;
    private static boolean m_flagClear;
    private static boolean m_flagWin;
    private static int m_winPoint;
    private static int m_loseCount;
    private static String m_strWaiting;
    private static int m_waitingFrame;
    private static boolean m_flagContinue;
    private static int m_continueTime;
    private static int m_continueCount;
    private static boolean m_flagResult;
    private static int m_resultIndex;
    private static int[][] m_iconTable;
    static boolean m_isForBusy;
    private static boolean m_flagSpeedUp;
    private static boolean m_flagAttack;
    private static boolean m_flagDefence;
    private static int m_attackFrame;
    private static int m_attackCount;
    private static int m_enemyValue;
    private static int m_enemyValueOverflow;
    private static int m_enemyMaxBlockValue;
    private static int m_enemyAttackFrame;
    private static boolean m_boardVisible;
    private static int[] m_maxSameColorNum;
    private static int[] m_charaFrameCounts;
    private static int[] m_cheerFrameCounts;
    private static int[] m_endFrameCounts;
    private static int m_scrollTextWidth;
    private static int m_scrollTextOffset;
    private static int m_scrollTextTimer;
    private String m_scrollText;
    private static BitmapFont m_fontScroll;
    private static int m_fadeFrame;
    private static int m_fadeColor;
    private static int m_fadeStep;
    private static int m_fadeTarget;
    private static Image m_fadeImage;
    private static Graphics m_fadeGraphics;
    private static int m_fadeMode;
    private static boolean m_flagFading;
    private static boolean m_flagFadeIn;
    private static boolean m_flagFadeOut;
    private static boolean m_flagFadeEnd;
    private static int m_levelCount;
    private static int[] m_levelStages;
    private static boolean m_flagEnding;
    private static boolean m_flagCredit;
    private static Animation[] m_aniCharaSymbol;
    private static long m_lastFrameTime;
    private static int m_frameDelay;
    private static Image[] m_images;
    public static BitmapFont[] m_fonts;
    private static String m_language;
    private static int m_languageIndex;
    private static int m_stringCount;
    private static short[] m_stringOffsets;
    private static boolean m_soundEnabled;
    private static boolean m_vibrateEnabled;
    private static long m_vibrateEnd;
    public static Graphics m_graphics;
    private static Graphics m_screenGraphics;
    static boolean m_isPaused;
    private static int m_pauseCount;
    private static long m_pauseTime;
    private static boolean m_flagRepaint;
    private static int m_screenWidth;
    private static int m_screenHeight;
    private static Display m_display;
    private static boolean m_flagShown;
    private static MIDlet m_midlet;
    private static int m_loadingStep;
    private long m_lastPaintTime;
    private static int m_soundIndex;
    private static Image m_screenImage;
    private static Graphics m_screenImageGraphics;
    private static boolean m_flagScreenDirty;
    static int m_keyStates;
    private static long m_startTime;
    private static int m_keyPressed;
    private static int m_keyReleased;
    static GameCanvas m_instance;
    private static byte[] m_soundData;
    private static byte[] m_musicData;
    private static int m_currentSound;
    private static int m_soundVolume;
    private static Hashtable m_imageCache;
    private static Hashtable m_soundCache;
    private static int m_lineHeight;
    private static int m_bufferWidth;
    private static Random m_randomGenerator;
    private static int m_bufferHeight;
    private static int m_dataSize;
    private static String m_resourceName;
    private static InputStream m_resourceStream;
    private static int m_resourceOffset;
    private static byte[] m_resourceBuffer;
    private static int m_resourcePos;
    private static int m_resourceLength;
    private static short m_paletteSize;
    private static int[] m_palette;
    private static short m_imageCount;
    private static short[] m_imageOffsets;
    private static int m_imageIndex;
    static int m_keyCode;
    private static boolean m_flagLoaded;
    private static byte[] m_recordData;
    private static byte[][] m_packData;
    private static byte[] m_packBuffer;
    private static int m_packCount;
    private static long m_randomSeed;
    private static long m_randomState;
    private static byte[] m_stringData;
    private static int m_stringDataLength;
    private static short[] m_stringIndex;
    private static int m_stringTableIndex;
    private static int m_stringTableCount;
    private static String m_encoding;
    private static byte[] m_saveData;
    private static int[] m_settings;
    private static String[] m_strings;
    private static String m_langEn;
    private static String m_langDe;
    private static String m_langFr;
    private static String m_langIt;
    private static String m_langEs;
    private static String m_langBr;
    private static String m_langPt;
    private static String m_langJp;
    private static String m_langCn;
    private static String m_langKr;
    private static String m_langRu;
    private static String m_langTr;
    private static String m_langPl;
    private static String m_langCz;
    private static String m_langNl;
    private static RecordStore m_recordStore;
    private static int m_recordId;
    private static int[] m_rgbBuffer;
    private static Image m_tileImage;
    private static boolean m_flagSoundReady;
    /**
     * FEATURE_ENABLED is a blank static final, so the static initializer must assign it exactly
     * once.
     */
    static final boolean FEATURE_ENABLED;
    private static boolean m_flagMenuBack;
    private static int m_loadStep;
    private static int[][] m_imageRegions;
    static boolean m_isFullScreen;
    static int m_viewWidth;
    static int m_viewHeight;
    private static Image m_overlayImage;
    private static Graphics m_overlayGraphics;
    private static int m_overlayX;
    private static int m_overlayY;
    private static String[] m_auxStrings;
    private static byte[] data;
    private int m_auxCounter = 0;
    private int m_auxValue;
    private long m_auxTime;
    private static long m_auxStartTime;
    private static MIDlet m_auxMidlet;
    private Image m_auxImage;
    private byte m_auxMode = 2;
    /**
     * This is a fixed 256-byte work buffer, allocated once per instance and never replaced because
     * the field is final.
     */
    private final byte[] m_auxBuffer = new byte[256];
    private int m_auxX;
    private int m_auxY;
    private int m_auxWidth;
    private int m_auxHeight;
    private int m_auxIndex;
    private int m_auxStep;
    private int m_auxCount;
    private long m_auxDeadline;
    private int m_auxLength;
    private byte[] m_auxBytes;
    private int[] m_auxPixels;
    private static int m_auxState;
    private static int m_auxInt0 = 3172254;
    private static long m_auxLong1 = 1545012694;
    private static int m_auxInt2 = -2096045722;
    private static long m_auxLong3 = -779149751;
    private static int m_auxInt4 = -2036665408;
    private static long m_auxLong5 = 73531244;
    private static int m_auxInt6 = -2096045722;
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
        m_auxStrings = new String[20];
        data = new byte[510];
        m_auxState = 0;
        m_graphics = null;
        m_screenGraphics = null;
        // These are default screen dimensions in pixels, used until real sizes are known.
        m_screenWidth = 128;
        m_screenHeight = 160;
        m_loadingStep = 83;
        m_soundIndex = -1;
        m_screenImage = null;
        m_screenImageGraphics = null;
        m_flagScreenDirty = true;
        m_currentSound = -9999;
        m_lineHeight = 24;
        m_bufferWidth = 256;
        m_bufferHeight = 256;
        m_dataSize = 804;
        m_stringTableIndex = 0;
        m_encoding = "UTF-8";
        m_langEn = "EN";
        m_langDe = "DE";
        m_langFr = "FR";
        m_langIt = "IT";
        m_langEs = "ES";
        m_langBr = "BR";
        m_langPt = "PT";
        m_langJp = "JP";
        m_langCn = "CN";
        m_langKr = "KR";
        m_langRu = "RU";
        m_langTr = "TR";
        m_langPl = "PL";
        m_langCz = "CZ";
        m_langNl = "NL";
        m_flagSoundReady = true;
        FEATURE_ENABLED = true;
        m_flagMenuBack = false;
        m_loadStep = 0;
        m_imageRegions = null;
        m_overlayImage = null;
        m_overlayGraphics = null;
        m_overlayX = 0;
        m_overlayY = 0;
        m_menuFrameTimer = 0;
        m_mapFrameTimer = 0;
        m_widgetSeed = GameConstants.DEFAULT_WIDGET_SEED;
        m_doorPhase = 17;
        m_levelValue = 0;
        m_debugFrames = true;
        // There are four key slots, so indexes into m_key must stay within 0 to 3.
        m_key = new boolean[4];
        m_totalMaxGroupsCleared = new int[4];
        m_totalMaxGroupSizes = new int[4];
        // Two preview tiles are held for the next pieces, indexes 0 and 1.
        m_tileNext = new Tile[2];
        m_maxSameColorCount = 0;
        m_materialAmounts = new int[10];
        m_fontSub = null;
        m_fontMenu = null;
        m_fontTitle = null;
        m_menuNameCount = 0;
        m_enableShockCount = 0;
        m_hiScoreValues = null;
        m_bubbleAlpha = 0;
        m_rand = new Random();
        m_keyStateR = 0;
        m_bubbleTimer = 0;
        m_bubbleCount = 0;
        m_continueNumBattle = 0;
        m_chainAlpha = 0;
        m_backBuffer = null;
        m_backBufferGraphics = null;
        m_aniCountDown = null;
        m_aniWarning = null;
        m_aniBlock = null;
        m_aniCharaCheer = null;
        m_flagFirstFrame = true;
        m_flagPausing = false;
        // -1 marks that no menu entry is currently under the cursor. The previous cursor uses the
        // same marker.
        m_menuCursor = -1;
        m_menuCursorPrev = -1;
        m_zoomOut = false;
        m_currentItemInSlot = null;
        m_menuTitleItems = new int[]{35, 38, 30, 1, 31, 32, 0, 33, 36, 95, 100, 140, 0, 112, 117, 39, 141, 34};
        m_menuOptionItems = new int[]{93, 89, 48, 140, 94, 97, 108, 140, 0, 2, 40, 140, 0, 94, 43};
        m_menuPauseItems = new int[]{93, 44, 89, 48, 140, 94, 44, 118, 140, 94, 96, 101, 140, 0, 94, 113, 114, 140, 94, 121, 141, 94,
                2, 111, 140, 41, 141, 0, 94, 99, 104, 140, 0, 94, 98, 103, 140, 0, 94, 42, 109};
        m_menuPauseShortItems = new int[]{93, 118, 140, 94, 96, 101, 140, 0, 94, 113, 114, 140, 94};
        int[] altMenuItems = {93, 90, 140, 94, 98, 103, 140, 0, 94, 2, 111, 140, 0, 94, 43, 116, 115, 140, 42, 91, 94, 110};
        // The versus and two-player pause menus share the same array object as m_menuPauseItems.
        // Changing an element through any of the three references changes all of them.
        m_menuPauseItemsVs = m_menuPauseItems;
        int[] altPauseItems = {93, 44, 89, 48, 140, 94, 97, 102, 140, 0, 94, 96, 101, 140, 0, 94, 98, 103, 104, 140, 0, 94, 2,
                111, 140, 0, 94, 109, 42, 91, 94, 110};
        m_menuPauseItems2P = m_menuPauseItems;
        int[] shortItems = {44, 109, 42, 110};
        m_menuResultItems = new int[]{93, 45, 47, 89, 140, 46, 33, 0, 95, 37, 140, 0, 94, 117, 37};
        m_menuResultContinueItems = new int[]{93, 45, 47, 89, 140, 46, 33, 0, 95, 140, 0, 94, 97, 108, 140, 0, 2, 40, 140, 0, 94, 117, 43};
        m_menuEndItems = new int[]{93, 98, 140, 0, 96, 101, 140, 0, 97, 106, 140, 0, 94, 142, 143};
        // -1 means no menu item has been chosen yet.
        m_selectedItem = -1;
        m_selectedItemTimer = 0;
        m_helpItems = new int[]{68, 69, 39, 42, 73, 74, 75, 76, 77};
        m_creditItems = new int[]{55, 10, 78, 75, 36, 77};
        m_yesNoItems = new int[]{15, 16};
        int[] pairItems = {6, 7};
        m_retryItems = new int[]{10, 45};
        m_okItems = new int[]{10};
        m_chainPowers = new int[4];
        m_commentDiffs = new int[20];
        // -1 means no result entry is selected.
        m_resultIndex = -1;
        // Each row has two numbers, so code reading this table must use index 0 or 1 on a row.
        // There are 16 rows.
        m_iconTable = new int[][]{{0, 1}, {1, 1}, {4, 1}, {5, 1}, {6, 1}, {7, 1}, {8, 1}, {9, 1}, {10, 1}, {11, 1}, {12, 1},
                {13, 1}, {14, 1}, {16, 2}, {18, 2}, {20, 2}};
        m_isForBusy = false;
        m_flagSpeedUp = false;
        m_flagAttack = false;
        m_flagDefence = false;
        m_attackFrame = 0;
        m_attackCount = 0;
        m_enemyValue = 0;
        m_enemyValueOverflow = 0;
        m_enemyMaxBlockValue = 0;
        m_enemyAttackFrame = 0;
        m_boardVisible = true;
        m_maxSameColorNum = new int[4];
        // These are per-character frame counts, one entry per array slot. Code indexing them must
        // stay within the array lengths of 6, 5 and 4.
        m_charaFrameCounts = new int[]{8, 14, 13, 14, 9, 9};
        m_cheerFrameCounts = new int[]{12, 8, 10, 10, 8};
        int[] altFrameCounts = {7, 15, 14, 12};
        m_endFrameCounts = new int[]{7, 15, 14, 11};
        m_fadeFrame = 0;
        m_fadeColor = 0;
        m_fadeStep = 0;
        m_fadeTarget = 0;
        m_fadeImage = null;
        m_fadeGraphics = null;
        m_fadeMode = 0;
        m_flagFading = false;
        m_flagFadeEnd = false;
        m_levelCount = 0;
        m_levelStages = new int[9];
        m_flagEnding = false;
        m_flagCredit = false;
        m_aniCharaSymbol = new Animation[2];
        m_lastFrameTime = 0L;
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
        if (m_gameMode == 0) {
            // The compound assignment adds this round's score to the running total before the
            // comparison. The total therefore grows on every call, whether or not the record is
            // beaten, so call this once per finished round.
            if ((m_totalScore += m_score) > m_hiScoreValues[0][m_playerChara - 1]) {
                // m_playerChara is 1-based here. A value of 0, or one above the row length, throws
                // ArrayIndexOutOfBoundsException. The table must also be loaded, because it starts
                // out null.
                m_hiScoreValues[0][m_playerChara - 1] = m_totalScore;
                // The table is saved only when a record changes, so scores that are not records
                // cause no storage write.
                saveHiScores();
                return true;
            }
        } else if (m_gameMode == 1) {
            // This console line is printed on every mode-1 call, even when no record is set.
            System.out.println(new StringBuffer().append("m_hiScoreValues[GAMEMODE_VS][m_PlayerChara - 1]: ")
                    .append(m_hiScoreValues[1][m_playerChara - 1]).toString());
            if (m_score > m_hiScoreValues[1][m_playerChara - 1]) {
                m_hiScoreValues[1][m_playerChara - 1] = m_score;
                saveHiScores();
                return true;
            }
        }
        return false;
    }

    // Draws a text line; text that does not fit the given width scrolls horizontally inside a clip.
    private static void drawScrollingText(BitmapFont font, Graphics graphics, String text, int x, int y, int width, int height, int scrollOffset, int anchor, int style) {
        m_fontMain.setText(text);
        // The width and height come from m_fontMain after setText, not from the font argument.
        // getTextWidth is static and reports the width of the text last set, so setText must come
        // first.
        int textWidth = BitmapFont.getTextWidth();
        int textHeight = m_fontMain.getHeight();
        // Only text at least as wide as the box is clipped. Shorter text is drawn at x = 24 and
        // keeps whatever clip the Graphics already had.
        if (textWidth >= width) {
            graphics.setClip(24, y, width, textHeight);
            // A zero or negative offset draws the text still, at its starting position, without
            // the scrolling copies. This lets callers hold the text in place before scrolling
            // starts.
            if (scrollOffset <= 0) {
                font.drawString(graphics, text, 44, y, 4);
                return;
            }
            // The repeat period is the text width plus a 30-pixel gap, so the start of the text
            // reappears 30 pixels after its end has passed. For example, with textWidth 100 the
            // period is 130. A scrollOffset of 150 then gives 150 % 130 = 20, which puts the first
            // copy at x = 44 - 20 = 24 and the second at 24 + 130 = 154.
            int period = textWidth + 30;
            // Two copies are drawn so that when the first copy scrolls off to the left, the next
            // one is already entering from the right. One period later the modulo wraps and the
            // pattern repeats seamlessly.
            for (int copy = 0; copy < 2; copy++) {
                font.drawString(graphics, text, 44 - scrollOffset % period + copy * period, y, 4);
            }
        } else {
            font.drawString(graphics, text, 24, y, 4);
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
        m_nextState = nextState;
        m_stateChangeRequested = true;
    }
}
