import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements GameConstants, Levels, Runnable {

    private static byte g_bbonustimer;

    private static int g_gamemode;

    private static int g_matchcount;

    private static int g_iframeshalt;

    private static int g_ihit;
    private static int g_iscore;

    private static int g_iroundscore;

    private static int g_ianimtick;

    private static int g_imaxcombo;

    private static int g_matchgroupcnt;

    private static int[] g_imatchgroups;

    private static int[] g_imatchgroupstat;

    private static int g_iclearanim;

    private static int g_iboardsoff;

    private static Tile[][] g_aboard;

    private static Tile[] g_assnext;

    private static Tile g_sspblk;
    private static Tile g_ssbblk;

    private static int g_ibonusframe;
    private static int g_ibonuschaincnt;

    // player character index (1-based)
    private static int g_playerChara;

    private static int g_ipgstate;

    private static int g_seqidx;

    private static int g_isediagonal;

    private static int g_ibonus_level;

    private static int g_levelIndex;
    private static int[] g_characterLevels;

    private static boolean g_bilevelunlocked;

    private static Sprite g_menuSprite;
    private static Sprite g_bgSprite;
    private static Sprite g_fieldSprite;
    private static Sprite g_charaSprite;
    private static Sprite g_extraSprite;

    private boolean g_bneedsfullredraw;

    private boolean g_bgameengine;

    private static int g_idtick;
    private static byte g_sprowclearswap;
    private static int g_savedPosX;
    private static int g_savedPosY;
    private static int g_restoreboardheight;
    private static int g_boardCounter;

    private static boolean g_bigrid;

    private static int g_posX;
    private static int g_posY;
    private static int g_offsetX;
    private static int g_offsetY;

    // off-screen background buffer
    private static Image g_imbgscreen;
    private static Graphics g_bgscreen_graphics;

    private static Animation g_ansbg;
    private static Animation g_ansfg;

    private static Animation g_anife;

    private static Animation g_anbn;

    private static boolean g_bpopuped;

    // 6 selects a fresh start instead of restoring the saved position
    private static int g_menuSelection;

    private static boolean g_bpending;
    private static boolean g_bready;

    // softkey icons: -1 = none, -2 = arrow
    private static int g_leftSoftkey;
    private static int g_rightSoftkey;
    private static boolean g_bsoftkeyFlag;

    private static int[] g_workTable;
    private static int[] g_tempTable;

    // loading script: one step is executed per call of runScriptStep()
    private static int[] g_loadingSteps;
    private static int g_loadingSpeed;
    private static int g_loadingStep;
    private static int g_loadingStepCount;
    private static boolean g_bloadingDone;
    private static boolean g_bloadingBusy;
    private static int g_loadingWaitFrames;
    private static int g_loadingRequestCount;

    private static int g_pendingSlot;
    private static int g_botVariant;

    // sprite slot requests
    private static int[] g_slotFlags;
    private static short[] g_slotPaletteMasks;
    private static int[][] g_slotModuleLists;
    private static int[][] g_slotFrameLists;

    private static boolean g_bbannerVisible;

    private static int g_nextSeed;
    private static int g_dropDelay;

    private static int g_comboCount;
    private static int g_chainCount;

    private static boolean g_bfinished;
    private static boolean g_bsecondPhase;

    private static int g_savedMode;

    private static int[] g_spriteStates;

    private static int g_language;

    private static Image[] g_images;
    public static Sprite[] g_spriteSet;
    public static Graphics g_graphics;

    private static int screenWidth;
    private static int screenHeight;

    private static boolean g_bloaded;

    static GameCanvas instance;

    private static InputStream g_archiveStream;
    private static boolean g_bstringsPacked;

    // language file names, indexed by g_language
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

    private static boolean g_bquit;

    private static void setSelection(int right, int left, boolean flag) {
        g_leftSoftkey = left;
        g_rightSoftkey = right;
        g_bsoftkeyFlag = flag;
    }

    private static void setSoftkeys(int right, int left) {
        setSelection(right, left, false);
    }

    private static void drawSoftkeys() {
        if (g_spriteSet != null && g_spriteSet[16] != null) {
            g_spriteSet[16].usePalette(0);
            if (g_leftSoftkey != -1) {
                if (g_leftSoftkey == -2) {
                    g_graphics.setColor(8092539);
                    fillTriangle(1, screenHeight - 10 + 1 - 1, 11, screenHeight - 10 + 1 - 1, 6, screenHeight - 1 - 1);
                    g_graphics.setColor(16777215);
                    fillTriangle(3, screenHeight - 10 + 2 - 1, 9, screenHeight - 10 + 2 - 1, 6, screenHeight - 4);
                } else if (g_leftSoftkey == 0) {
                    g_spriteSet[0].paintFrame(g_graphics, 0, 1, GameConstants.SCREEN_HEIGHT - 10, 0);
                } else if (g_leftSoftkey == 4) {
                    g_spriteSet[0].paintFrame(g_graphics, 2, 1, GameConstants.SCREEN_HEIGHT - 10, 0);
                }
            }
            if (g_rightSoftkey != -1) {
                if (g_rightSoftkey == -2) {
                    g_graphics.setColor(16777215);
                    fillTriangle(screenWidth - 10 + 1, screenHeight - 10 + 1, screenWidth - 1, screenHeight - 10 + 1, screenWidth - 5 + 1, screenHeight - 1);
                    return;
                }
                g_spriteSet[0].paintFrame(g_graphics, 1, GameConstants.SCREEN_WIDTH - 11 - 1, GameConstants.SCREEN_HEIGHT - 10, 0);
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
                    closeAndCollect();
                    break;
                case 1:
                    openResourceArchive("/2");
                    break;
                case 2:
                    openResourceArchive("/10");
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
                        freeStrings();
                        openResourceArchive(path);
                        openEntry(0);
                        // Packed strings are read into a byte array and parsed from memory.
                        // Otherwise they are parsed straight from the open archive stream, which
                        // must stay open until closeAndCollect below.
                        if (g_bstringsPacked) {
                            byte[] data = readResource(0);
                            ByteArrayInputStream stream;
                            loadStrings(stream = new ByteArrayInputStream(data));
                        } else {
                            loadStrings(g_archiveStream);
                        }
                        closeAndCollect();
                        finishStringLoad();
                        break;
                    }
                case 31:
                    // Slots 16 and 17 are loaded from the archive that is already open and are not
                    // built or released. Step 32 relies on slot 16 existing because it attaches
                    // the char map to it.
                    g_spriteSet[16] = createSprite(0, 7, false, false);
                    g_spriteSet[17] = createSprite(0, 7, false, false);
                    Sprite.setTextSpacing(0, 30);
                    g_spriteSet[16].setPalette(0);
                    g_menuSprite = g_spriteSet[16];
                    break;
                case 32:
                    {
                        short[] charMap = (short[]) readResourceObject(1);
                        g_spriteSet[16].setCharMap(charMap);
                        break;
                    }
                case 33:
                    queueSlot(1, 1, 24);
                    break;
                case 34:
                    {
                        openResourceArchive("/5");
                        byte[] data = readResource(0);
                        g_images[1] = Image.createImage(data, 0, data.length);
                        closeAndCollect();
                        // The renderer is initialised only after the image in "/5" has been
                        // decoded and its archive closed.
                        Renderer.init(GloftSUPU.display, instance, screenWidth, screenHeight);
                        break;
                    }
                case 36:
                    // The second assignment always overwrites the first, so the speed ends up as
                    // 3.
                    g_loadingSpeed = 5;
                    g_loadingSpeed = 3;
                    break;
                case 38:
                    resetLevelState();
                    break;
                case 39:
                    loadScript("/0");
                    Animation.setCapacity(61);
                    Animation.setSpeed(100);
                    setSlotState(0, 0);
                    setSlotState(2, 0);
                    setSlotState(1, 0);
                    setSlotState(16, 0);
                    break;
                case 40:
                    queueSlot(9, 1, 24);
                    queueSlot(10, 3, 24);
                    break;
                case 41:
                    {
                        loadScript("/0");
                        // Slot number for the opponent: characters are 1-based and start at slot
                        // 4. For example, opponent character 3 gives slot 6.
                        g_pendingSlot = 4 + g_characterLevels[g_levelIndex] - 1;
                        setSlotState(g_pendingSlot, 0);
                        setSlotState(3, 0);
                        setSlotState(13, 0);
                        setSlotState(14, 0);
                        setSlotState(15, 0);
                        setSlotState(17, 0);
                        setSlotState(18, 0);
                        setSlotState(19, 0);
                        setSlotState(21, 0);
                        setSlotState(22, 0);
                        setSlotState(23, 0);
                        setSlotState(24, 0);
                        setSlotState(20, 0);

                        // four character-specific slots per character, starting at 25
                        int slot = 25 + (g_playerChara - 1 << 2);
                        for (int k = 0; k < 4; k++) {
                            setSlotState(slot++, 0);
                        }
                        // The same four-slot block for the opponent. If both characters are the
                        // same, each block is marked twice, which does no harm.
                        slot = 25 + (g_characterLevels[g_levelIndex] - 1 << 2);
                        for (int k = 0; k < 4; k++) {
                            setSlotState(slot++, 0);
                        }
                        break;
                    }
                case 42:
                    setupPlayfield();
                    break;
                case 43:
                    // Any selection other than 6 keeps the current position and mode as the saved
                    // values. Selection 6 clears them and starts over with character 1.
                    if (g_menuSelection != 6) {
                        g_savedPosX = g_posX;
                        g_savedPosY = g_posY;
                        g_savedMode = g_gamemode;
                        System.out.println(new StringBuffer().append("m_PlayerChara Loading: ").append(g_playerChara).toString());
                    } else {
                        g_savedMode = 0;
                        g_posX = 0;
                        g_savedPosX = 0;
                        g_posY = 0;
                        g_savedPosY = 0;
                        g_offsetX = 0;
                        g_offsetY = 0;
                        g_playerChara = 1;
                        g_ipgstate = 1;
                    }
                    // Both layers use slot 9, so that sprite must be loaded before this step.
                    // Background is animation 2 and foreground is animation 3, both with a loop
                    // count of -1.
                    g_ansbg = new Animation(g_spriteSet[9], 0, 0);
                    g_ansbg.setAnim(2, -1);
                    g_ansfg = new Animation(g_spriteSet[9], 0, 0);
                    g_ansfg.setAnim(3, -1);
                    break;
                case 46:
                    // Only the references are dropped here; the sprites stay reachable through
                    // g_spriteSet. The gc call frees only what has no other reference.
                    g_bgSprite = null;
                    g_fieldSprite = null;
                    g_charaSprite = null;
                    g_extraSprite = null;
                    System.gc();
                    break;
                case 47:
                    setSlotFlags(12, 65535, 1, 0);
                    setSlotFlags(13, 65535, 1, 0);
                    setSlotFlags(11, 65535, 1, 0);
                    setSlotFlags(9, 65535, 1, 0);
                    // The background slot is 7 or 8, picked by g_botVariant, which step 101 sets.
                    setSlotFlags(7 + g_botVariant, 65535, 1, 0);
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
                    openResourceArchive("/7");
                    break;
                case 96:
                    openResourceArchive("/8");
                    break;
                case 97:
                    openResourceArchive("/9");
                    break;
                case 98:
                    openResourceArchive("/11");
                    break;
                case 99:
                    openResourceArchive("/12");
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
                    // Index 10 is pulled back to 9 before it is used to index g_characterLevels.
                    if (g_levelIndex == 10) {
                        g_levelIndex = 9;
                    }
                    // Character 9 (0-based 8) uses the second background slot, 8. Every other
                    // character uses slot 7.
                    g_botVariant = g_characterLevels[g_levelIndex] - 1 == 8 ? 1 : 0;
                    queueSlot(7 + g_botVariant, 1, 24);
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
                    queueSlot(7 + (g_playerChara - 1), 1, 24);
                    queueSlot(2, 1, 24);
                    break;
                case 109:
                    g_bbannerVisible = true;
                    g_bsecondPhase = false;
                    g_iboardsoff = 27;
                    g_bbonustimer = 1;
                    setSelection(-1, 0, false);
                    // Modes 0..2 show the slot-14 banner at the base position. Every other mode
                    // shows the slot-13 banner with an extra offset.
                    if (g_gamemode != 0 && g_gamemode != 1 && g_gamemode != 2) {
                        g_anbn = new Animation(g_spriteSet[13], GameConstants.BANNER_X, GameConstants.BANNER_Y);
                        g_anbn.setPosition(GameConstants.BANNER_OFFSET_X, GameConstants.BANNER_OFFSET_Y);
                        g_anbn.setAnim(0, 1);
                        break;
                    }
                    g_anbn = new Animation(g_spriteSet[14], GameConstants.BANNER_X, GameConstants.BANNER_Y);
                    g_anbn.setAnim(0, 1);
                    break;
                case 110:
                    setSelection(-1, -2, false);
                    if (g_gamemode == 0) {
                        g_bfinished = true;
                        resetMusic();
                    }
                    g_bbannerVisible = true;
                    g_bsecondPhase = true;
                    g_anbn.setSprite(g_spriteSet[13]);
                    g_anbn.setPosition(GameConstants.BANNER_OFFSET_X, GameConstants.BANNER_OFFSET_Y);
                    g_anbn.setAnim(0, 1);
                    g_anife = new Animation(g_spriteSet[13], 0, 0);
                    g_anife.setPosition(16, 6);
                    // Clearing the script here means any steps after 110 cannot run. The next call
                    // of runScriptStep would fail to read the script, throw, and have that
                    // exception caught.
                    g_loadingSteps = null;
                    break;
                case 111:
                    {
                        System.out.println(new StringBuffer().append("m_PlayerChara: ").append(g_playerChara).toString());
                        // Frames to build for slot 9 are: the player's 0-based character, the
                        // opponent's 0-based character, and 11.
                        int[] frames = {g_playerChara - 1, g_characterLevels[g_levelIndex] - 1, 11};
                        g_slotFrameLists[9] = frames;
                        // 1048 is 0x418. The 0x400 bit makes processSpriteRequest build only the
                        // frames in g_slotFrameLists[9] for palettes 0 and 1.
                        setSlotFlags(9, 1, 0, 1048);
                        break;
                    }
                case 112:
                    // Makes an off-screen image the size of the screen. Steps 113 and 117 paint
                    // into it through g_bgscreen_graphics, so this step must run before them.
                    g_bgscreen_graphics = (g_imbgscreen = Image.createImage(screenWidth, screenHeight)).getGraphics();
                    break;
                case 113:
                    (g_bgSprite = g_spriteSet[7 + g_botVariant]).paintFrame(g_bgscreen_graphics, 0, 0, 0, 0);
                    break;
                case 114:
                    setSlotFlags(7 + g_botVariant, 65535, 1, 0);
                    break;
                case 115:
                    setSlotFlags(7 + g_botVariant, 65535, 1, 0);
                    setSlotFlags(11, 65535, 1, 0);
                    break;
                case 116:
                    resetSlots();
                    g_fieldSprite = g_spriteSet[11];
                    g_bgSprite = g_spriteSet[7 + g_botVariant];
                    setupBackground();
                    break;
                case 117:
                    g_spriteSet[2].paintFrame(g_bgscreen_graphics, 1, 0, 0, 0);
                    break;
                case 118:
                    setSlotFlags(12, 65535, 1, 0);
                    setSlotFlags(11, 65535, 1, 0);
                    break;
                case 121:
                    if (g_pendingSlot >= 0) {
                        setSlotState(g_pendingSlot, 1);
                    }
                    break;
                case 140:
                    if (!g_bloadingBusy) {
                        g_bloadingBusy = true;
                        // The request count is taken only on the first pass of a busy step. Later
                        // passes repeat the step until nothing is pending.
                        g_loadingRequestCount = countPendingLoads();
                        new StringBuffer().append("[0/").append(g_loadingRequestCount).append("] - EXECUTE SPRITE REQUESTS");
                    }
                    g_bloadingBusy = executeSpriteRequests();
                    break;
                case 141:
                    if (!g_bloadingBusy) {
                        g_bloadingBusy = true;
                        g_loadingRequestCount = countSoundRequests();
                        new StringBuffer().append("[0/").append(g_loadingRequestCount).append("] - EXECUTE SOUND REQUESTS");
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
        sprite.load(readResource(resource), 0);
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
        g_iscore = 0;
        g_iframeshalt = 0;
        g_fieldSprite = g_spriteSet[11];
        g_nextSeed = 65;
        g_dropDelay = 13;
        g_chainCount = 0;
        g_comboCount = 0;
        g_ihit = 0;
        g_sprowclearswap = 0;
        g_restoreboardheight = 0;
        g_boardCounter = 0;
        g_idtick = 0;
        resetSlots();
        // The board is 6 columns by 27 rows, indexed [y][x] as written. Every cell starts empty.
        g_aboard = new Tile[6][27];
        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 27; x++) {
                g_aboard[y][x] = null;
            }
        }
        g_iboardsoff = 27;
        g_ibonuschaincnt = 0;
        for (int i = 0; i < 4; i++) {
            g_imatchgroups[i] = 0;
        }
        g_assnext[0] = new Tile();
        g_assnext[1] = new Tile();
        g_ianimtick = 0;
        g_imaxcombo = 0;
        g_matchgroupcnt = 0;
        g_iclearanim = 0;
        g_bilevelunlocked = false;
        g_iroundscore = 0;
        g_ibonus_level = 0;
        g_matchcount = 0;
        g_ibonusframe = 0;
        g_seqidx = 1200;
        g_isediagonal = 0;
        // The two previews become the current pair. Fresh previews are then generated from seed
        // 65.
        g_sspblk = g_assnext[0];
        g_ssbblk = g_assnext[1];
        g_sspblk.state = 15;
        g_sspblk.setVisible(true);
        g_assnext[0] = new Tile();
        g_assnext[1] = new Tile();
        g_assnext[0].generate(65, 6);
        g_assnext[1].generate(65, 16);
        // If both new previews are type 7, the second one is changed to type 0 and hidden.
        if (g_assnext[0].type == 7 && g_assnext[1].type == 7) {
            g_assnext[1].type = 0;
            g_assnext[1].setVisible(false);
        }
        g_bbonustimer = 14;
    }

    private static void resetSlots() {
        g_charaSprite = g_spriteSet[9];
        for (int i = 0; i < g_spriteStates.length; i++) {
            g_spriteStates[i] = 0;
        }
    }

    // Returns true while some sprite slot still has work pending.
    private static boolean executeSpriteRequests() {
        int slot;
        int failed;
        // Processes slots in order. It stops after the first slot that still reports busy, or when
        // no active slot is left.
        for (int done = (slot = findNextActiveSlot(0)) == -1 ? 1 : 0; done == 0; done = failed == 0 && slot != -1 ? 0 : 1) {
            failed = done == 0 && processSpriteRequest(slot) ? 0 : 1;
            slot = findNextActiveSlot(slot + 1);
        }
        // A slot number of zero or more means the loop stopped early on a busy slot, so the caller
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
            if (g_spriteSet[slot] == null) {
                boolean build = (g_slotFlags[slot] & 8) != 0;
                boolean release = (g_slotFlags[slot] & 0x10) != 0;
                boolean cacheMode = (g_slotFlags[slot] & 0x20) != 0;
                if ((g_slotFlags[slot] & 0x400) != 0) {
                    Sprite[] sprites = g_spriteSet;
                    int resource = getResourceIndex(slot);
                    int[] frames = g_slotFrameLists[slot];
                    Sprite sprite = new Sprite();
                    sprite.load(readResource(resource), 0);
                    // Palette mask 3 builds the listed frames for palettes 0 and 1.
                    for (int pal = 0; 3 >> pal != 0; pal++) {
                        if ((3 >> pal & 1) != 0) {
                            for (int k = 0; k < frames.length; k++) {
                                sprite.buildFrame(pal, frames[k]);
                            }
                        }
                    }
                    sprite.releaseData();
                    sprites[slot] = sprite;
                } else if ((g_slotFlags[slot] & 0x80) != 0) {
                    Sprite[] sprites = g_spriteSet;
                    int resource = getResourceIndex(slot);
                    int[] modules = g_slotModuleLists[slot];
                    Sprite sprite = new Sprite();
                    sprite.load(readResource(resource), 0);
                    // Mask 1 builds the listed modules for palette 0 only.
                    for (int pal = 0; 1 >> pal != 0; pal++) {
                        if ((1 >> pal & 1) != 0) {
                            for (int k = 0; k < modules.length; k++) {
                                sprite.buildModule(pal, modules[k]);
                            }
                        }
                    }
                    sprite.releaseData();
                    sprites[slot] = sprite;
                } else {
                    Sprite[] sprites = g_spriteSet;
                    int resource = getResourceIndex(slot);
                    short palettes = g_slotPaletteMasks[slot];
                    sprites[slot] = loadSprite(resource, palettes, 0, 0, build, release, cacheMode);
                }
                g_slotFlags[slot] &= ~7;
            }
        } else if ((g_slotFlags[slot] & 2) != 0) {
            // A mask with all 16 bits set frees the whole sprite and clears the slot. Any other
            // mask frees only those palette caches that are both loaded and requested.
            if ((g_slotPaletteMasks[slot] & 0xffff) == 65535) {
                g_spriteSet[slot].release();
                g_spriteSet[slot] = null;
                g_slotFlags[slot] = 0;
            } else {
                int loaded = getLoadedPaletteMask(slot);
                // The short mask widens with its sign, but this loop tests only bits 0..15.
                for (int pal = 0; pal < 16; pal++) {
                    if ((loaded & g_slotPaletteMasks[slot] & 1 << pal) != 0) {
                        g_spriteSet[slot].freeCache(pal, -1);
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
            if (g_spriteSet[slot] != null && missingPalettes == 0 && newFlags == 0) {
                return;
            }
        } else if (action == 1) {
            // An unload cancels a pending load. If there is no sprite, the request stops there.
            if ((g_slotFlags[slot] & 1) != 0) {
                g_slotFlags[slot] = 0;
            }
            if (g_spriteSet[slot] == null) {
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
        if (g_spriteSet[slot] == null) {
            return 0;
        }
        int mask = 0;
        for (int pal = 0; pal < 16; pal++) {
            // Palettes that are held only as modules count as loaded only when the slot has the
            // 0x20 cache flag.
            if (g_spriteSet[slot].isFrameCached(pal) || (g_slotFlags[slot] & 0x20) != 0 && g_spriteSet[slot].isModuleCached(pal)) {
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
}
