import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements GameConstants, Levels, Runnable {
    private static int   dropCounter;
    private static byte  bonusTimer;
    private static int   menuTicks;
    private static int   gameMode;
    private static boolean fieldReady;
    private static boolean[] keyDown;
    private static int   hitCount;
    private static int   score;
    private static int   lineScore;
    private static int   stage;
    private static int   bestChain;
    private static int   animTick;
    private static int   maxChain;
    private static int[] bestGroups;
    private static int[] groupCounts;
    private static Tile[][] board;
    private static Tile[] nextPieces;
    private static Tile activePieceA;
    private static Tile activePieceB;
    private static int   cellCount;
    private static int   placedCount;
    private static int   highScoreSlot;
    private static int   savedLevel;
    private static int   lastKey;
    private static int   cameraLimit;
    private static int   animFrame;
    private static int   bonusLevel;
    private static int   levelIndex;
    private static int[] characterLevels;
    private static boolean isPaused;
    private static Sprite activeSprite;
    private static Sprite backgroundSprite;
    private static Sprite fontIcon;
    private static Sprite activeItem;
    private static Sprite cachedSprite;
    private boolean needsRedraw;
    private boolean flashPending;
    private static int   cycleIndex;
    private static byte  animStep;
    private static int[][] hiScores;
    private static boolean initialized;
    private int     cursorX2;
    private static int   bgOffset;
    private static Image backgroundImage;
    private static Animation bgLayer;
    private static Animation fgLayer;
    private static Animation bannerSprite;
    private static Animation effectSprite;
    private static boolean hasSave;
    private static int ballX;
    private static int ballY;
    private static boolean musicOn;
    private static boolean initPending;
    private static int   elapsedMs2;
    private static boolean commandPending;
    private static int[] boardLayout;
    private static int[] keyMapB;
    private static int[] dropOrder;
    private static int[] keyMapE;
    private static int[] bonusOrder;
    private static int[] hardOrder;
    private static int[] easyOrder;
    private static int[] activeKeys;
    private static int   delayFrames;
    private static int   fpsCap;
    private static int   maxFrame;
    private static boolean isPaused2;
    private static boolean isOver;
    private static boolean isWin;
    private static int   pageIndex;
    private static int   pageCount;
    private static int   characterVariant;
    private static int[] chunkIds;
    private static short[] shortTable;
    private static int[][] spriteFrames;
    private static int[][] animFrames;
    private static byte[] byteTable;
    private static int[] menuItems;
    private static int[] musicIds;
    private static int[] rowHeights;
    private static int[] colWidths;
    private static int[] lineCounts;
    private static int[] frameOffsets;
    private static int[] bestScores;
    private static int[] cellFlags;
    private static int   boardW;
    private static int   boardH;
    private static int   nextState;
    private static int   subPhase;
    private static boolean gameActive;
    private static boolean actionPending;
    private static int   actionId;
    private static int   actionResult;
    private static boolean hasSaveData;
    static boolean debugFlag;
    private static boolean cursorVisible;
    private static boolean comboShown;
    private static boolean isLocked;
    private static int   boardWidth;
    private static int   barWidth;
    private static int   barTarget;
    private static int   barAccum;
    private static int   barPhase;
    private static boolean flipped;
    private static int[] keyCodesA;
    private static int[] animFrames2;
    private static int[] animDelays;
    private static int   gridX;
    private static int   gridY;
    private static int   gridCount;
    private String  creditsText;
    private static Sprite fontBody;
    private static int   blinkTicks;
    private static int   ammo;
    private static int   blinkTarget;
    private static int   drawLine;
    private static int   frameCount2;
    private static boolean isDemo;
    private static boolean sequenceDone;
    private static boolean finished;
    private static boolean isCutscene;
    private static boolean isHolding;
    private static long  holdStartTime;
    private static int   maxBlocks;
    private static Image[] images;
    public static Sprite[] spriteSheets;
    private static String currentLabel2;
    private static int   inputMode;
    private static int   inputTimer;
    private static short[] labelWidths;
    private static boolean flagF;
    private static boolean clearPending;
    private static long  lastTickTime;
    public static Graphics screenGraphics;
    private static Graphics backBuffer;
    private static boolean dirty;
    private static boolean isFirstRun;
    private static MIDlet midlet2;
    private long    lastKeyTime;
    static int      frameDeltaMs;
    private static int    frameCount3;
    private static byte[] activeLines;
    private static int   keyCount;
    private static String encoding;
    private int     exitCode;

    // Passes a message to the handler of the current state.
    private void dispatchMessage(int messageID) {
        try {
            // The switch value is the current state id and messageID selects the phase handled
            // inside it: 0 enter, 1 update, 2 paint, 3 leave, 4 and 5 are extra notifications some
            // states handle. Any state or message not matched falls through to the end without
            // effect.
            switch (ballY) {
            case 1: {
                switch (messageID) {
                case 0: {
                        // State 1 runs once at startup: it allocates the resource tables with
                        // fixed capacities (20 sprite slots, 61 bytes) that later states index
                        // directly, so these sizes bound the valid slot numbers.
                        encoding = "UTF-8";
                        images = new Image[2];
                        spriteSheets = new Sprite[20];
                        chunkIds = new int[20];
                        shortTable = new short[20];
                        spriteFrames = new int[20][];
                        animFrames = new int[20][];
                        byteTable = new byte[61];
                        hasSaveData = false;
                        maxBlocks = 10;
                        // The score table is created only when absent but is zeroed on every
                        // entry, so re-entering this state wipes any scores already held.
                        if (hiScores == null) {
                            hiScores = new int[2][9];
                        }

                        for (int i = 0; i < 2; ++i) {
                            for (int j = 0; j < 9; ++j) {
                                hiScores[i][j] = 0;
                            }
                        }
                        break;
                    }
                case 1: {
                        setState(2);
                        break;
                    }
                }

                return;
            }
            case 2: {
                switch (messageID) {
                case 0: {
                        // Sprite slots 15 and 16 and fontBody must be loaded here before state 2
                        // paints them; slot 16 is the text font used by most later screens.
                        openResourceArchive("/4");
                        spriteSheets[15] = createSprite(0, 1, true, true);
                        fontBody = createSprite(1, 1, true, true);
                        closeAndCollect();
                        openResourceArchive("/2");
                        spriteSheets[16] = createSprite(0, 7, true, false);
                        // The glyph table read from the archive must be attached to the font
                        // sprite before layoutText or drawWrapped are called on it.
                        short[] glyphs = (short[]) readObject(1);
                        spriteSheets[16].setGlyphs(glyphs);
                        closeAndCollect();
                        // flagF forces one full repaint on the next paint message; the paint
                        // branches clear it after drawing.
                        flagF = true;
                        break;
                    }
                case 1: {
                        // The splash stays for more than 4000 ms of elapsed time, then the loader
                        // state 4 runs the boardLayout step list.
                        if (elapsedMs2 > 4000) {
                            activeKeys = boardLayout;
                            setState(4);
                        }
                        break;
                    }
                case 2: {
                        if (flagF || dirty) {
                            setDrawColor(0);
                            fillRectOnCanvas(0, 0, getScreenWidth(), getScreenHeight());
                            // The logo is centred horizontally and placed 30 pixels above the
                            // vertical centre; the shift binds before the subtraction, so it is
                            // (screen - width) / 2.
                            spriteSheets[15].paint(screenGraphics, 0, getScreenWidth() - spriteSheets[15].getWidth(0) >> 1, (getScreenHeight() - spriteSheets[15].getHeight(0) >> 1) - 30, 0);
                            short[] lines = spriteSheets[16].layoutText(creditsText, getScreenWidth() - 20, getScreenHeight());
                            spriteSheets[16].drawWrapped(screenGraphics, creditsText, lines, getScreenWidth() >> 1, getScreenHeight() - 40, 0, 6, 3);
                            flagF = false;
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
                updateLogo(messageID);
                return;
            }
            case 4: {
                switch (messageID) {
                case 0: {
                        // State 4 is the step-wise loader: activeKeys must hold the step list
                        // before setState(4), because its length becomes maxFrame here and a null
                        // list would throw.
                        resetScreen();
                        setSelection(-1, -1, false);
                        isOver = false;
                        isPaused2 = true;
                        fpsCap = 0;
                        // fpsCap counts completed steps from 0 to maxFrame.
                        maxFrame = activeKeys.length;
                        isWin = false;
                        setFrameSleep(1);
                        break;
                    }
                case 3: {
                        setFrameSleep(-1);
                        // The step list is dropped on leave so the next entry must supply a fresh
                        // one.
                        activeKeys = null;
                        break;
                    }
                case 1: {
                        runScriptStep();
                        // When the loader reports it is done, control moves to the state number
                        // stored in delayFrames, which callers set beside activeKeys; -1 marks
                        // that no target is pending.
                        if (isPaused2 && isOver) {
                            setState(delayFrames);
                            isPaused2 = false;
                            delayFrames = -1;
                        }
                        break;
                    }
                case 2: {
                        setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                        setDrawColor(0);
                        fillRectOnCanvas(0, 0, getScreenWidth(), getScreenHeight());
                        fillGradientRect(0, LOADING_BAR_Y - 40, SCREEN_WIDTH, 40, 0, 16084981, 32);
                        fillGradientRect(0, LOADING_BAR_Y, SCREEN_WIDTH, 40, 0, 16084981, 16);
                        int filled;
                        // The bar fills by whole steps, and during a step that has sub-pages the
                        // share of the next step is split across pages. Example: width 200, 10
                        // steps, fpsCap 2, pageCount 4, pageIndex 1: stepStart 60, stepEnd 80,
                        // part 5, filled 70.
                        if (isWin && pageCount > 0) {
                            int nextStep = fpsCap + 2 < maxFrame ? fpsCap + 2 : maxFrame;
                            int stepStart = LOADING_BAR_WIDTH * (fpsCap + 1) / maxFrame;
                            int stepEnd = LOADING_BAR_WIDTH * nextStep / maxFrame;
                            int span = stepEnd - stepStart;
                            int part = span / pageCount;
                            filled = LOADING_BAR_WIDTH * (fpsCap + 1) / maxFrame + part * (pageIndex + 1);
                            // Rounding of part times pages can overshoot the next step boundary,
                            // so the fill is capped at stepEnd.
                            if (filled > stepEnd) {
                                filled = stepEnd;
                            }
                        } else {
                            filled = LOADING_BAR_WIDTH * (fpsCap + 1) / maxFrame;
                        }

                        // A full bar is clamped to the bar width and the end-cap frame is drawn
                        // only then.
                        if (filled > LOADING_BAR_WIDTH || filled == LOADING_BAR_WIDTH) {
                            filled = LOADING_BAR_WIDTH;
                            fontBody.paint(screenGraphics, 2, LOADING_BAR_X + (filled - 2) - 1, LOADING_BAR_Y - 5, 0);
                        }

                        // The clip limits the bar image to the filled width minus a 1 pixel border
                        // on each side; it is restored right after so later drawing is not cut
                        // off.
                        screenGraphics.setClip(LOADING_BAR_X + 1, LOADING_BAR_Y, filled - 2, 13);
                        fontBody.paint(screenGraphics, 0, LOADING_BAR_X + 1, LOADING_BAR_Y + 1, 0);
                        screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        fontBody.paint(screenGraphics, 1, 5, LOADING_BAR_Y - 9, 0);
                        fontBody.paint(screenGraphics, 3, LOADING_BAR_X + (filled - 2) - 5, LOADING_BAR_Y - 1, 0);
                        break;
                    }
                }

                return;
            }
            case 5: {
                switch (messageID) {
                case 0: {
                        setSelection(-1, -1, false);
                        inputMode = 1;
                        inputTimer = 0;
                        // The sound-dependent flag is only set when sound (hasSaveData) is on.
                        if (hasSaveData) {
                            setVisibleFlag(0, true);
                        }
                        break;
                    }
                case 1: {
                        int key;
                        // Key codes 11 and 5 both confirm on the title screen and open the main
                        // menu state 6.
                        if ((key = findReleasedKey()) == 11 || key == 5) {
                            setState(6);
                        }
                        break;
                    }
                case 2: {
                        drawImageSafe(backgroundImage, 0, 0, 20);
                        spriteSheets[1].paint(screenGraphics, 0, getScreenWidth() >> 1, getScreenHeight() >> 2, 0);
                        spriteSheets[6].paint(screenGraphics, 0, 0, 0, 0);
                        drawLabel(16, 0, getLabel(124), getScreenWidth() >> 1, TITLE_TEXT_Y, 33);
                        // Bit 512 of the millisecond clock toggles about every half second, making
                        // the prompt blink.
                        if ((getTimeMillis() & 512L) != 0L) {
                            setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                            drawLabel(16, 0, getLabel(19), getScreenWidth() >> 1, getScreenHeight() - 30, 3);
                        }
                        break;
                    }
                case 4: {
                        if (hasSaveData) {
                            setVisibleFlag(0, true);
                        }
                        break;
                    }
                case 5: {
                        resetScreen();
                        break;
                    }
                }

                return;
            }
            case 6: {
                switch (messageID) {
                case 0: {
                        // Visibility is restored unless the previous state was 14 or 15 (help and
                        // about return here themselves) or an animation is already playing.
                        if (ballX != 14 && ballX != 15 && !Animation.isPlaying(0) && hasSaveData) {
                            setVisibleFlag(0, true);
                        }

                        applyMenu(0, menuItems, 3);
                        setSelection(-1, 0, false);
                        setSlotFlags(6, '\uffff', 1, 0);
                        hasPendingSprites();
                        inputMode = 1;
                        inputTimer = 0;
                        flagF = true;
                        // A non-zero lastKey carries a pending level choice into the per-character
                        // level table once, then is cleared so it is not applied again.
                        if (lastKey > 0) {
                            characterLevels[levelIndex] = lastKey;
                            lastKey = 0;
                        }

                        // The menu item style follows the renderer's current choice; -1 hides the
                        // item instead.
                        switch (Renderer.getChoice()) {
                        case -1: {
                                toggleItem(39, true);
                                break;
                            }
                        case 0: {
                                setItemStyle(39, 1610612775);
                                break;
                            }
                        case 1: {
                                setItemStyle(39, 1610612777);
                                break;
                            }
                        case 2: {
                                setItemStyle(39, 1610612776);
                            }
                        }

                        if (!Renderer.hasChoice()) {
                            toggleItem(42, true);
                        } else {
                            setItemStyle(42, 536870954);
                        }
                        break;
                    }
                case 3: {
                        refreshLayout(0);
                        // The current menu cursor is remembered in slot 0 so returning to this
                        // menu restores it.
                        frameOffsets[0] = boardW;
                        break;
                    }
                case 1: {
                        // A pending action is the answer to a confirmation dialog started with
                        // startFlow; actionId names the dialog and actionResult the button chosen.
                        if (actionPending) {
                            actionPending = false;
                            inputTimer = 0;
                            inputMode = 1;
                            // Dialog 20 with answer 1 continues the saved game at savedLevel;
                            // answer 0 starts over from stage 0 and clears the finished flag.
                            if (actionId == 20 && actionResult == 1) {
                                nextState = 1;
                                delayFrames = 13;
                                activeKeys = keyMapE;
                                highScoreSlot = savedLevel;
                                setState(4);
                            } else if (actionId == 20 && actionResult == 0) {
                                finished = false;
                                stage = 0;
                                nextState = 1;
                                delayFrames = 21;
                                activeKeys = keyMapB;
                                setState(4);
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
                                if ((codeKey = findReleasedKey()) == keyCodesA[gridX]) {
                                    if (++gridX == keyCodesA.length) {
                                        gridX = 0;
                                        nextState = 2;
                                        showText(getLabel(50));
                                        break keySequences;
                                    }
                                } else if (codeKey != -1) {
                                    gridX = 0;
                                }

                                if (codeKey == animFrames2[gridY]) {
                                    if (++gridY == animFrames2.length) {
                                        gridY = 0;
                                        nextState = 2;
                                        showText(getLabel(51));
                                        break keySequences;
                                    }
                                } else if (codeKey != -1) {
                                    gridY = 0;
                                }

                                if (codeKey == animDelays[gridCount]) {
                                    if (++gridCount == animDelays.length) {
                                        gridCount = 0;
                                        // Only the third sequence sets sequenceDone; all three
                                        // open the dialog state 2 with a message.
                                        sequenceDone = true;
                                        nextState = 2;
                                        showText(getLabel(51));
                                    }
                                } else if (codeKey != -1) {
                                    gridCount = 0;
                                }
                            }

                            pollInput();
                            int key;
                            // Keys 18, 5 and 11 all activate the highlighted item.
                            if ((key = findReleasedKey()) == 18 || key == 5 || key == 11) {
                                // Menu entries are identified by their cell flag value with the
                                // top four bits masked off by 268435455; the remaining number is
                                // the item's label id.
                                if ((cellFlags[boardW] & 268435455) == 68) {
                                    // With a game already finished, starting asks for confirmation
                                    // through dialog 20 instead of starting directly.
                                    if (finished) {
                                        gameMode = 0;
                                        startFlow(20, 1, true);
                                        nextState = 2;
                                    } else {
                                        gameMode = 0;
                                        nextState = 1;
                                        delayFrames = 21;
                                        activeKeys = keyMapB;
                                        setState(4);
                                    }
                                } else if ((cellFlags[boardW] & 268435455) == 69) {
                                    gameMode = 1;
                                    menuTicks = 0;
                                    nextState = 1;
                                    delayFrames = 21;
                                    activeKeys = keyMapB;
                                    setState(4);
                                } else if ((cellFlags[boardW] & 268435455) == 39 || (cellFlags[boardW] & 268435455) == 40 || (cellFlags[boardW] & 268435455) == 41) {
                                    nextState = 4;
                                    delayFrames = 20;
                                } else if ((cellFlags[boardW] & 268435455) == 42) {
                                    Renderer.refresh();
                                    resetScreen();
                                } else if ((cellFlags[boardW] & 268435455) == 73) {
                                    nextState = 4;
                                    delayFrames = 7;
                                    frameOffsets[1] = 0;
                                } else if ((cellFlags[boardW] & 268435455) == 74) {
                                    nextState = 1;
                                    delayFrames = 19;
                                    activeKeys = easyOrder;
                                    setState(4);
                                    frameOffsets[1] = 0;
                                } else if ((cellFlags[boardW] & 268435455) == 75) {
                                    nextState = 4;
                                    delayFrames = 14;
                                } else if ((cellFlags[boardW] & 268435455) == 76) {
                                    nextState = 4;
                                    delayFrames = 15;
                                } else if ((cellFlags[boardW] & 268435455) == 77) {
                                    nextState = 2;
                                    startFlow(21, 0, true);
                                }
                            }
                        }

                        applySelection(true);
                        break;
                    }
                case 2: {
                        // A pending clear turns into a forced repaint here, on the paint message.
                        if (clearPending) {
                            flagF = true;
                            clearPending = false;
                        }

                        if (flagF || dirty) {
                            prepareFrame();
                            if (!gameActive) {
                                spriteSheets[1].paint(screenGraphics, 0, getScreenWidth() >> 1, getScreenHeight() >> 2, 0);
                                drawCaption(98);
                                setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                            }

                            flagF = false;
                        }
                        break;
                    }
                case 4: {
                        if (hasSaveData) {
                            setVisibleFlag(0, true);
                        }

                        flagF = true;
                        break;
                    }
                case 5: {
                        resetScreen();
                        break;
                    }
                }

                return;
            }
            case 7: {
                updateState(messageID);
                return;
            }
            case 9: {
                switch (messageID) {
                case 0: {
                        applyMenu(-1, rowHeights, 3);
                        // The sound menu opens with the cursor on the current setting: item 0 when
                        // sound is on, item 1 when off.
                        boardW = hasSaveData ? 0 : 1;
                        setSelection(2, 0, false);
                        inputMode = 1;
                        inputTimer = 0;
                        flagF = true;
                        break;
                    }
                case 1: {
                        pollInput();
                        int key;
                        if ((key = findReleasedKey()) == 18 || key == 5 || key == 11) {
                            // Items 15 and 16 switch sound on and off, but only while subPhase is
                            // 1; in any case the menu then returns to state 7.
                            if ((cellFlags[boardW] & 268435455) == 15) {
                                switch (subPhase) {
                                case 1: {
                                        hasSaveData = true;
                                        playSound(16);
                                        break;
                                    }
                                }
                            } else if ((cellFlags[boardW] & 268435455) == 16) {
                                switch (subPhase) {
                                case 1: {
                                        resetScreen();
                                        hasSaveData = false;
                                        break;
                                    }
                                }
                            }

                            nextState = 4;
                            delayFrames = 7;
                        } else if (key == 19) {
                            nextState = 4;
                            delayFrames = 7;
                        }

                        applySelection(true);
                        break;
                    }
                case 2: {
                        if (flagF || dirty) {
                            setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                            setDrawColor(0);
                            fillRectOnCanvas(0, 0, getScreenWidth(), getScreenHeight());
                            drawTitleBar(-2147482328, -16711936, 100, SOUND_MENU_Y);
                            spriteSheets[16].setPalette(1);
                            spriteSheets[16].drawText(screenGraphics, getLabel(10), SCREEN_WIDTH / 2, 5, 1);
                            spriteSheets[16].setPalette(0);
                            drawCaption(SOUND_MENU_Y + 50);
                            setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                            flagF = false;
                        }
                        break;
                    }
                }

                return;
            }
            case 10: {
                switch (messageID) {
                case 0: {
                        applyMenu(2, musicIds, 3);
                        setSelection(2, 0, false);
                        inputMode = 1;
                        inputTimer = 0;
                        nextState = 0;
                        flagF = true;
                        // Coming from the game state 13 resets the cursor to the first item.
                        if (ballX == 13) {
                            boardH = 0;
                            boardW = 0;
                        }
                        break;
                    }
                case 3: {
                        // The pause menu cursor is stored in slot 2 for the next entry.
                        frameOffsets[2] = boardW;
                        break;
                    }
                case 1: {
                        if (actionPending) {
                            actionPending = false;
                            inputTimer = 0;
                            inputMode = 1;
                            // Dialog 57 accepted goes to the loader with the hardOrder steps and
                            // then state 6; the break skips later checks.
                            if (actionId == 57 && actionResult == 1) {
                                activeKeys = hardOrder;
                                delayFrames = 6;
                                setState(4);
                                break;
                            }

                            if (actionId == 78 && actionResult == 1) {
                                nextState = 1;
                                activeKeys = bonusOrder;
                                delayFrames = 13;
                                setState(4);
                            }

                            if (actionId == 21 && actionResult == 1) {
                                resetLoopState();
                                break;
                            }
                        } else {
                            pollInput();
                            int key;
                            if ((key = findReleasedKey()) == 18 || key == 5 || key == 11) {
                                playSound(16);
                                if ((cellFlags[boardW] & 268435455) == 55) {
                                    nextState = 4;
                                    delayFrames = 13;
                                } else if ((cellFlags[boardW] & 268435455) == 10) {
                                    // Opening the sound menu from here sets subPhase 1 so its
                                    // on/off items take effect.
                                    nextState = 4;
                                    delayFrames = 12;
                                    subPhase = 1;
                                } else if ((cellFlags[boardW] & 268435455) == 78) {
                                    nextState = 2;
                                    startFlow(78, 0, true);
                                } else if ((cellFlags[boardW] & 268435455) == 75) {
                                    nextState = 4;
                                    delayFrames = 14;
                                } else if ((cellFlags[boardW] & 268435455) == 36) {
                                    nextState = 2;
                                    startFlow(57, 0, true);
                                } else if ((cellFlags[boardW] & 268435455) == 77) {
                                    nextState = 2;
                                    startFlow(21, 0, true);
                                }
                            } else if (key == 19) {
                                nextState = 4;
                                delayFrames = 13;
                            }

                            applySelection(true);
                        }
                        break;
                    }
                case 2: {
                        if (flagF || dirty) {
                            this.flush();
                            if (!gameActive) {
                                drawTitleBar(-2147482328, -16711936, 120, PAUSE_MENU_Y);
                                drawCaption(PAUSE_MENU_Y + 60);
                                setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                            }

                            flagF = false;
                        }
                        break;
                    }
                }

                return;
            }
            case 11: {
                updateOptions(messageID);
                return;
            }
            case 12: {
                updateHelp(messageID);
                return;
            }
            case 13: {
                switch (messageID) {
                case 0: {
                        // State 13 is the game; entering it clears the four-key combination
                        // progress and restarts the piece cycle at 1.
                        dropCounter = 0;

                        for (int i = 0; i < 4; ++i) {
                            keyDown[i] = false;
                        }

                        cycleIndex = 1;
                        barWidth = 0;
                        barTarget = 0;
                        break;
                    }
                case 1: {
                        // Bonus phase 1 is the intro animation, during which the board does not
                        // update.
                        if (bonusTimer != 1) {
                            // About every 20 frames, with roughly even odds, up to 1 to 6 unlocked
                            // type 0 tiles flash; the labelled break stops the scan once the limit
                            // is reached.
                            if (frameCount3 % 20 == 0 && randomInRange(0, 100) <= 50) {
                                int flashLimit = randomInRange(1, 6);
                                int flashed = 0;
                                flashLoop: for (int col = 0; col < 6; ++col) {
                                    for (int row = 0; row < 27; ++row) {
                                        if (board[col][row] != null && board[col][row].type == 0 && randomInRange(0, 30) >= 20 && !board[col][row].locked) {
                                            ++flashed;
                                            board[col][row].flash();
                                            if (flashed >= flashLimit) {
                                                break flashLoop;
                                            }
                                        }
                                    }
                                }
                            }

                            setSelection(-1, -2, false);
                            // The progress bars run only in modes 0 to 2; phase 0 animates the
                            // target bar up by 35 units a frame until it reaches the 1200 cap.
                            if (gameMode == 0 || gameMode == 1 || gameMode == 2) {
                                switch (barPhase) {
                                case 0: {
                                        barAccum += 35;
                                        if (barAccum >= 1200) {
                                            barAccum = 1200;
                                            barPhase = 1;
                                        }

                                        // The bar is scaled from 0..1200 into 0..boardWidth
                                        // pixels. Example: barAccum 600 with boardWidth 60 gives
                                        // 30.
                                        barTarget = barAccum * boardWidth / 1200;
                                        break;
                                    }
                                default: {
                                        if (animFrame < 830) {
                                            // animFrame runs 0..830 and maps to the bar width; 830
                                            // or more is drawn full.
                                            barWidth = (animFrame * boardWidth - 1) / 830;
                                        } else {
                                            barWidth = boardWidth;
                                        }

                                        if (cameraLimit < 1200) {
                                            barTarget = cameraLimit * boardWidth / 1200;
                                        } else {
                                            barTarget = boardWidth;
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

                        // During a cutscene, pressing four keys (each checked only until pressed)
                        // ends the level early through bonus state 6. The offsets map index 0..3
                        // to key codes 7, 15, 14 and 12.
                        if (fieldReady && isCutscene && bonusTimer != 6 && bonusTimer != 5) {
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
                                bonusTimer = 6;
                                effectSprite.setFrames(1, 1);

                                for (i = 0; i < 4; ++i) {
                                    keyDown[i] = false;
                                }
                            }
                        }

                        // bonusTimer is the game sub-state: 0 falling, 1 intro, 4 landing and
                        // clearing, 5 lost, 6 won, 14 level start.
                        switch (bonusTimer) {
                        case 0: {
                                if (bonusLevel > 0) {
                                    bannerSprite.setSpeed(frameDeltaMs);
                                    if (bonusLevel <= 10) {
                                        bannerSprite.setFrames(4, -1);
                                    } else if (bonusLevel <= 30) {
                                        bannerSprite.setFrames(5, -1);
                                    } else {
                                        bannerSprite.setFrames(6, -1);
                                    }
                                }

                                if (isReleased(18)) {
                                    resetScreen();
                                    setState(10);
                                }

                                animTick = 0;
                                // Highest key index that is currently down, or -1.
                                int heldKey = keyCount;
                                while (true) {
                                    if (--heldKey < 0) {
                                        heldKey = -1;
                                        break;
                                    }
                                    if (activeLines[heldKey] > 0) {
                                        break;
                                    }
                                }

                                // debugFlag allows one sideways move per landing cycle; state 4
                                // clears it. Keys 3 or 10 move left, 4 or 12 right, only if both
                                // halves fit and stay in columns 0..5.
                                if (heldKey == 3 && !debugFlag || heldKey == 10 && !debugFlag) {
                                    if (activePieceA.col > 0 && activePieceB.col > 0 && canPlace(activePieceB, -1, 0) && canPlace(activePieceA, -1, 0)) {
                                        debugFlag = true;
                                        activePieceA.shift(-1);
                                        activePieceB.shift(-1);
                                    }
                                } else if ((heldKey == 4 && !debugFlag || heldKey == 12 && !debugFlag) && activePieceA.col < 5 && activePieceB.col < 5 && canPlace(activePieceB, 1, 0) && canPlace(activePieceA, 1, 0)) {
                                    debugFlag = true;
                                    activePieceA.shift(1);
                                    activePieceB.shift(1);
                                }

                                // Key 16 rotates the pair one way and 5, 11 or 17 the other; piece
                                // A is the pivot. When the turn is blocked against a wall, the
                                // pivot itself is moved so the pair still turns.
                                if (isPressedOnce(16)) {
                                    if (activePieceA.col == activePieceB.col) {
                                        if (activePieceA.row < activePieceB.row) {
                                            if (activePieceA.col != 5 && canPlace(activePieceA, 1, 0)) {
                                                ++activePieceB.col;
                                                --activePieceB.row;
                                            } else if (activePieceA.col != 0 && canPlace(activePieceA, -1, 0)) {
                                                --activePieceA.col;
                                                --activePieceB.row;
                                            } else {
                                                ++activePieceA.row;
                                                --activePieceB.row;
                                            }
                                        } else if (activePieceA.col != 0 && canPlace(activePieceA, -1, 0)) {
                                            --activePieceB.col;
                                            ++activePieceB.row;
                                        } else if (activePieceA.col != 5 && canPlace(activePieceA, 1, 0)) {
                                            ++activePieceA.col;
                                            ++activePieceB.row;
                                        } else {
                                            --activePieceA.row;
                                            ++activePieceB.row;
                                        }
                                    } else if (activePieceA.col < activePieceB.col) {
                                        if (canPlace(activePieceA, 0, -1)) {
                                            --activePieceB.col;
                                            --activePieceB.row;
                                        } else if (activePieceA.row != 26 && canPlace(activePieceA, 0, 1)) {
                                            ++activePieceA.row;
                                            --activePieceB.col;
                                        }
                                    } else if (activePieceA.row != 26 && canPlace(activePieceA, 0, 1)) {
                                        ++activePieceB.col;
                                        ++activePieceB.row;
                                    } else if (canPlace(activePieceA, 0, -1)) {
                                    }
                                } else if (isPressedOnce(5) || isPressedOnce(11) || isPressedOnce(17)) {
                                    if (activePieceA.col == activePieceB.col) {
                                        if (activePieceA.row < activePieceB.row) {
                                            if (activePieceA.col != 0 && canPlace(activePieceA, -1, 0)) {
                                                --activePieceB.col;
                                                --activePieceB.row;
                                            } else if (activePieceA.col != 5 && canPlace(activePieceA, 1, 0)) {
                                                ++activePieceA.col;
                                                --activePieceB.row;
                                            } else {
                                                ++activePieceA.row;
                                                --activePieceB.row;
                                            }
                                        } else if (activePieceA.col != 5 && canPlace(activePieceA, 1, 0)) {
                                            ++activePieceB.col;
                                            ++activePieceB.row;
                                        } else if (activePieceA.col != 0 && canPlace(activePieceA, -1, 0)) {
                                            --activePieceA.col;
                                            ++activePieceB.row;
                                        } else {
                                            --activePieceA.row;
                                            ++activePieceB.row;
                                        }
                                    } else if (activePieceA.col > activePieceB.col) {
                                        if (canPlace(activePieceA, 0, -1)) {
                                            ++activePieceB.col;
                                            --activePieceB.row;
                                        } else if (activePieceA.row != 26 && canPlace(activePieceA, 0, 1)) {
                                            ++activePieceA.row;
                                            ++activePieceB.col;
                                        }
                                    } else if (activePieceA.row != 26 && canPlace(activePieceA, 0, 1)) {
                                        --activePieceB.col;
                                        ++activePieceB.row;
                                    } else if (canPlace(activePieceA, 0, -1)) {
                                    }
                                }

                                // Keys 2 or 14 soft-drop, 1 or 8 hard-drop; with neither, both
                                // halves take their normal gravity step.
                                if (heldKey != 2 && heldKey != 14) {
                                    if (heldKey != 1 && heldKey != 8) {
                                        activePieceA.drop();
                                        activePieceB.drop();
                                    } else if (!debugFlag) {
                                        // flipped is raised while canPlace is probed for the drop;
                                        // the hard drop adds 10 points and goes straight to
                                        // landing.
                                        flipped = true;

                                        while (canPlace(activePieceB, 0, 1) && canPlace(activePieceA, 0, 1)) {
                                            ++activePieceB.row;
                                            ++activePieceA.row;
                                        }

                                        flipped = false;
                                        this.flashPending = true;
                                        bonusTimer = 4;
                                        score += 10;
                                    }
                                } else {
                                    System.out.println("holdTimeDown: " + holdStartTime);
                                    // A held soft-drop steps once at once, then steps each frame;
                                    // held for 300 ms or more it becomes a hard drop.
                                    if (holdStartTime == 0L) {
                                        if (canPlace(activePieceB, 0, 1) && canPlace(activePieceA, 0, 1)) {
                                            activePieceA.step();
                                            activePieceB.step();
                                        }

                                        holdStartTime = getTimeMillis();
                                    } else {
                                        if (getTimeMillis() - holdStartTime >= 300L) {
                                            if (!debugFlag) {
                                                flipped = true;

                                                while (canPlace(activePieceB, 0, 1) && canPlace(activePieceA, 0, 1)) {
                                                    ++activePieceB.row;
                                                    ++activePieceA.row;
                                                }

                                                flipped = false;
                                                this.flashPending = true;
                                                bonusTimer = 4;
                                                score += 10;
                                                holdStartTime = 0L;
                                            }
                                        } else if (canPlace(activePieceB, 0, 1) && canPlace(activePieceA, 0, 1)) {
                                            activePieceA.step();
                                            activePieceB.step();
                                        }
                                    }
                                }

                                activePieceA.setActive(true);
                                activePieceB.setActive(false);
                                if (isReleased(2) || isReleased(14)) {
                                    holdStartTime = 0L;
                                }

                                // flipped is set while probing whether both halves can still fall;
                                // if not, their last move is undone and landing starts.
                                flipped = true;
                                if (canPlace(activePieceB, 0, 1) && canPlace(activePieceA, 0, 1)) {
                                    System.out.println("How aerkljhfla;jldfk");
                                    activePieceA.settle();
                                    activePieceB.settle();
                                } else {
                                    activePieceA.revert();
                                    activePieceB.revert();
                                    this.flashPending = true;
                                    bonusTimer = 4;
                                    activePieceA.setActive(false);
                                    activePieceB.setActive(false);
                                }

                                flipped = false;
                                ++this.cursorX2;
                                if (gameMode == 0 || gameMode == 1 || gameMode == 2) {
                                    // The level progress advances each frame by an amount that
                                    // depends on the character and level.
                                    animFrame += combineOffsets(characterLevels[levelIndex], 0, levelIndex);
                                }

                                long now = getTimeMillis();
                                // hitCount counts elapsed seconds of play, taken once per second
                                // of clock time.
                                if (now - lastTickTime > 1000L) {
                                    lastTickTime = now;
                                    ++hitCount;
                                }
                                break;
                            }
                        case 1: {
                                if (isLocked) {
                                    setVisibleFlag(3, false);
                                    isLocked = false;
                                }

                                effectSprite.setSpeed(frameDeltaMs);
                                if (isReleased(5) || isReleased(11)) {
                                    setSelection(-1, 0, false);
                                    effectSprite.setFrames(1, 1);
                                    cursorVisible = false;
                                }

                                // When the intro animation ends on frame 1, play starts: mode 0
                                // marks the run finished and resets it, and the level sprites and
                                // layers are built.
                                if (effectSprite.isAtEnd() && effectSprite.getFrame() == 1) {
                                    isLocked = true;
                                    bonusTimer = 14;
                                    setSelection(-1, -2, false);
                                    if (gameMode == 0) {
                                        finished = true;
                                        resetRun();
                                    }

                                    cursorVisible = true;
                                    isCutscene = true;
                                    effectSprite.setSprite(spriteSheets[13]);
                                    effectSprite.setPosition(START_EFFECT_X, START_EFFECT_Y);
                                    effectSprite.setFrames(0, 1);
                                    bannerSprite = new Animation(spriteSheets[13], 0, 0);
                                    bannerSprite.setPosition(16, 6);
                                    activeKeys = null;
                                    bgLayer = new Animation(spriteSheets[9], 0, 0);
                                    bgLayer.setFrames(2, -1);
                                    fgLayer = new Animation(spriteSheets[9], 0, 0);
                                    fgLayer.setFrames(3, -1);
                                    fontIcon = spriteSheets[11];
                                    backgroundSprite = spriteSheets[7 + characterVariant];
                                    setupLevel();
                                    refreshLayout(0);
                                }
                                break;
                            }
                        case 4: {
                                debugFlag = false;
                                long now = getTimeMillis();
                                holdStartTime = 0L;
                                if (now - lastTickTime > 1000L) {
                                    lastTickTime = now;
                                    ++hitCount;
                                }

                                if (isReleased(18)) {
                                    setState(10);
                                }

                                // On the first landing frame the pair is written into the board,
                                // the preview pieces become the new pair, and it spawns at rows 13
                                // and 14.
                                if (animStep == 0) {
                                    board[activePieceA.col][activePieceA.row] = activePieceA;
                                    board[activePieceB.col][activePieceB.row] = activePieceB;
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
                                    if (this.flashPending && hasSaveData) {
                                        playSound(20);
                                        this.flashPending = false;
                                        System.out.println("Testttttttttttttt Helooooooooooo");
                                    }
                                } else {
                                    this.flashPending = false;
                                }

                                // At step 6 gravity is applied and specials resolve: type 6 tiles
                                // join neighbours; a type 7 tile clears the level of the tile
                                // beneath it, or scores 10000 when in the bottom row 26.
                                if (animStep == 6) {
                                    applyGravity(0, 0, 6, 26);
                                    this.settleAll();

                                    for (int col = 0; col < 6; ++col) {
                                        for (int row = 26; row >= 0; --row) {
                                            if (board[col][row] != null && board[col][row].type == 6) {
                                                this.joinNeighbors(board[col][row]);
                                            } else if (board[col][row] != null && board[col][row].type == 7) {
                                                board[col][row].markRemoved();
                                                this.needsRedraw = true;
                                                if (row < 26) {
                                                    clearType(board[col][row + 1].level);
                                                } else {
                                                    score += 10000;
                                                }

                                                this.joinNeighbors(board[col][row]);
                                                board[col][row].markRemoved();
                                            }
                                        }
                                    }

                                    if (this.needsRedraw && hasSaveData) {
                                        playSound(18);
                                        this.needsRedraw = false;
                                    }
                                }

                                // Step 11 waits until the board stops moving, then scores and
                                // removes marked tiles; a removal sends animStep back to 1 to
                                // chain again.
                                if (++animStep == 11) {
                                    if (!this.isBoardClear()) {
                                        --animStep;
                                        break;
                                    }

                                    calculateScore();
                                    removeMarkedTiles();
                                    if (animStep == 1) {
                                        ++animTick;
                                    }
                                }

                                if (animStep == 12) {
                                    if (animTick > 0) {
                                        // Each chain after the first is worth 200 points, capped
                                        // at 4000. Example: a chain of 5 adds 800.
                                        if ((animTick - 1) * 200 > 4000) {
                                            score += 4000;
                                            lineScore += 4000;
                                        } else {
                                            score += (animTick - 1) * 200;
                                            lineScore += (animTick - 1) * 200;
                                        }
                                    }

                                    if (animTick > maxChain) {
                                        maxChain = animTick;
                                    }

                                    animTick = 0;
                                    if (maxChain > bestChain) {
                                        bestChain = maxChain;
                                    }

                                    lineScore = 0;
                                    animStep = 0;
                                    bonusTimer = 0;
                                    // A tile left in column 3, row 14 (the spawn point) ends the
                                    // game.
                                    if (board[3][14] != null) {
                                        bonusTimer = 5;
                                        effectSprite.setFrames(1, 1);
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

                                        nextPieces[0].init('A', 6);
                                        nextPieces[1].init('A', 16);
                                    }

                                    cellCount = 0;
                                    if (gameMode == 0 || gameMode == 1 || gameMode == 2) {
                                        if (bonusLevel > 0) {
                                            this.applyBonusLevel();
                                        }

                                        // When progress fills (830) the bonus level rises and
                                        // progress restarts.
                                        if (animFrame >= 830) {
                                            animFrame = 0;
                                            bonusLevel += combineOffsets(characterLevels[levelIndex], 1, levelIndex);
                                        }

                                        // An empty bar ends the level with a win.
                                        if (cameraLimit == 0 || barTarget == 0) {
                                            bonusTimer = 6;
                                            effectSprite.setFrames(1, 1);
                                            refreshLayout(0);
                                            playSound(19);
                                        }
                                    }
                                }
                                break;
                            }
                        case 5: {
                                selectOption(-1, -1);
                                effectSprite.setSpeed(frameDeltaMs);
                                // After the ending animation reaches frame 1 the result frames
                                // play; a confirm key then goes through the loader to state 24 or
                                // 22.
                                if (isAnimationDone(effectSprite) && effectSprite.getFrame() == 1) {
                                    effectSprite.setFrames(10, 1);
                                    effectSprite.setPosition(RESULT_X - 4, RESULT_Y);
                                }

                                if (effectSprite.getFrame() != 1 && (isAnimationDone(effectSprite) || effectSprite.getFrame() != 1) && (isReleased(5) || isReleased(11))) {
                                    nextState = 1;
                                    delayFrames = 24;
                                    activeKeys = dropOrder;
                                    setState(4);
                                }
                                break;
                            }
                        case 6: {
                                selectOption(-1, -1);
                                effectSprite.setSpeed(frameDeltaMs);
                                if (isAnimationDone(effectSprite) && effectSprite.getFrame() == 1) {
                                    effectSprite.setFrames(8, 1);
                                    effectSprite.setPosition(RESULT_X - 2, RESULT_Y);
                                    comboShown = true;
                                }

                                if (effectSprite.getFrame() != 1 && (isAnimationDone(effectSprite) || effectSprite.getFrame() != 1)) {
                                    if (comboShown) {
                                        playSound(23);
                                        comboShown = false;
                                    }

                                    if (!isReleased(5) && !isReleased(11)) {
                                        break;
                                    }

                                    nextState = 1;
                                    delayFrames = 22;
                                    activeKeys = dropOrder;
                                    setState(4);
                                }
                                break;
                            }
                        case 14: {
                                if (isReleased(18)) {
                                    resetScreen();
                                    setState(10);
                                }

                                if (isLocked && hasSaveData) {
                                    setVisibleFlag(3 + characterLevels[levelIndex], false);
                                    isLocked = false;
                                }

                                effectSprite.setSpeed(frameDeltaMs);
                                // Play resumes once the start animation ends and the target bar
                                // has grown to at least 65.
                                if (effectSprite.isAtEnd() && barTarget >= 65) {
                                    bonusTimer = 0;
                                    comboShown = true;
                                }
                                break;
                            }
                        }
                        break;
                    }
                case 2: {
                        this.flush();
                        break;
                    }
                case 4: {
                        // Leaving the game pauses into state 10 except during intro, win or loss.
                        if (bonusTimer != 1 && bonusTimer != 6 && bonusTimer != 5) {
                            setState(10);
                        }
                        break;
                    }
                }

                return;
            }
            case 14: {
                switch (messageID) {
                case 0: {
                        setSelection(2, -1, false);
                        bgOffset = 126;
                        currentLabel2 = getLabel(126);
                        labelWidths = spriteSheets[16].layoutText(currentLabel2, getScreenWidth() - 10, 0);
                        break;
                    }
                case 1: {
                        boolean pageChanged = false;
                        int key;
                        if ((key = findReleasedKey()) == 19) {
                            if (ballX == 6) {
                                setVisibleFlag(0, true);
                                setState(6);
                            } else {
                                setState(10);
                            }
                        }

                        if (key == 1 || key == 8) {
                            pageChanged = true;
                            // Help pages are labels 126 to 146, 21 pages; paging stops at either
                            // end.
                            if (bgOffset > 126) {
                                --bgOffset;
                            }
                        }

                        if (key == 2 || key == 14) {
                            pageChanged = true;
                            if (bgOffset < 146) {
                                ++bgOffset;
                            }
                        }

                        if (pageChanged) {
                            currentLabel2 = getLabel(bgOffset);
                            labelWidths = spriteSheets[16].layoutText(currentLabel2, getScreenWidth() - 10, 0);
                        }
                        break;
                    }
                case 2: {
                        setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                        setDrawColor(0);
                        fillRectOnCanvas(0, 0, getScreenWidth(), getScreenHeight());
                        // The page shown is 1-based. Example: label 130 shows 5/21.
                        int page = bgOffset - 126 + 1;
                        activeSprite.drawText(screenGraphics, (page + "/" + 21), 12, 10, 3);
                        if (bgOffset == 126) {
                            // The up arrow is hidden on the first page and the down arrow on the
                            // last.
                            spriteSheets[3].paint(screenGraphics, 3, getScreenWidth() >> 1, HELP_DOWN_ARROW_Y, 0);
                        } else if (bgOffset < 146) {
                            spriteSheets[3].paint(screenGraphics, 2, getScreenWidth() >> 1, 5, 0);
                            spriteSheets[3].paint(screenGraphics, 3, getScreenWidth() >> 1, HELP_DOWN_ARROW_Y, 0);
                        } else {
                            spriteSheets[3].paint(screenGraphics, 2, getScreenWidth() >> 1, 5, 0);
                        }

                        spriteSheets[16].setPalette(0);
                        spriteSheets[16].drawWrapped(screenGraphics, currentLabel2, labelWidths, getScreenWidth() >> 1, HELP_TEXT_Y, 0, 11, 3);
                        break;
                    }
                }

                return;
            }
            case 15: {
                switch (messageID) {
                case 0: {
                        initScrollArea();
                        if (!isDemo) {
                            setSelection(2, -1, false);
                        } else {
                            selectOption(-1, 4);
                        }

                        currentLabel2 = getLabel(123);
                        // The about text gets the application version from the MIDlet-Version
                        // property.
                        currentLabel2 = formatString(currentLabel2, (new String[] {
                                midlet2.getAppProperty("MIDlet-Version")
                        }));
                        labelWidths = spriteSheets[16].layoutText(currentLabel2, getScreenWidth() - 20, 0);
                        frameCount2 = labelWidths[0];
                        fpsCap = 50;
                        break;
                    }
                case 1: {
                        int key = findReleasedKey();
                        int speed = 1;
                        if (isHeld(2) || isHeld(14)) {
                            speed = 2;
                        }

                        if (!isDemo) {
                            if (key == 19) {
                                setVisibleFlag(0, true);
                                setState(6);
                                releaseScrollBuffer();
                            }
                        } else if (isReleased(5) || isReleased(11) || isReleased(18)) {
                            // In demo mode a confirm key ends the demo and starts a new run from
                            // stage 0, choosing the route by renderer readiness and the high-score
                            // check.
                            if (Renderer.isReady()) {
                                setState(25);
                            } else if (updateHiScore()) {
                                System.out.println("HEllo1111111111111");
                                nextState = 0;
                                delayFrames = 19;
                                activeKeys = easyOrder;
                                stage = 0;
                                resetRun();
                                setState(4);
                            } else {
                                System.out.println("HEllo22222222222222");
                                stage = 0;
                                resetRun();
                                nextState = 0;
                                delayFrames = 6;
                                activeKeys = hardOrder;
                                setState(4);
                            }

                            isDemo = false;
                        }

                        if (drawLine >= frameCount2 + 3) {
                            drawLine = 0;
                        }

                        blinkTicks += speed;
                        // blinkTicks runs 0..135 and ammo is its twelfth, 0..11; the scroll text
                        // advances when ammo equals blinkTarget, which wraps at 11.
                        if (blinkTicks >= 136) {
                            blinkTicks = 0;
                        }

                        ammo = blinkTicks / 12;
                        if (blinkTarget == 11) {
                            blinkTarget = 0;
                        }

                        if (ammo == blinkTarget) {
                            drawScrollText();
                        }
                        break;
                    }
                case 2: {
                        prepareFrame();
                        spriteSheets[16].setPalette(1);
                        spriteSheets[16].drawText(screenGraphics, getLabel(76), SCREEN_WIDTH / 2, 5, 1);
                        spriteSheets[16].setPalette(0);
                        setClipRect(0, 10, SCREEN_WIDTH, SCREEN_HEIGHT - 30);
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
                updateMenu(messageID);
                return;
            }
            case 20: {
                runMenuStep(messageID);
                return;
            }
            case 21: {
                updateBonus(messageID);
                return;
            }
            case 22: {
                updateEnding(messageID);
                return;
            }
            case 23: {
                updateCredits(messageID);
                return;
            }
            case 24: {
                updateSummary(messageID);
                return;
            }
            case 25: {
                runResultStep(messageID);
                return;
            }
            }

            // The StringBuffer is built but never printed or stored, so an undefined state
            // produces no visible output.
            new StringBuffer().append("State [").append(ballY).append("] is undefined. Message sent was: ").append(messageID);
        } catch (Exception ex) {
            // Every exception from any state handler is caught here so one failing frame does not
            // stop the loop; only the stack trace is printed.
            new StringBuffer().append("Exception from StateMachine messageID[").append(messageID).append("] and stateID[").append(ballY).append("]");
            ex.printStackTrace();
        }

    }

}
