import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements GameConstants, Levels, Runnable {
    private static int hintFrameCount;
    private static byte screenMode;
    private static int playMode;
    private static int opponentLabelX;
    private static int playerLabelX;
    private static boolean inGame;
    private static int score;
    private static int highScore;
    private static int comboCount;
    private static int firstTileColumn;
    private static Tile[][] tiles;
    private static Tile[] sideTiles;
    private static Tile markerTile;
    private static Tile shadowTile;
    private static int selectedCharacter;
    private static int savedCharacter;
    private static int itemCount;
    private static int opponentIndex;
    private static int[] opponentIds;
    private static boolean dataLoaded;
    private static Sprite titleFont;
    private static Sprite borderSprite;
    private static Sprite portraits;
    private boolean keyLocked;
    private boolean repaintPending;
    private static int[][] stageScores;
    private int scanCounter;
    private int blinkPhase;
    private static Image backgroundImage;
    private static Graphics backGraphics;
    private static Animation pointerAnimation;
    private static Animation itemIconAnimation;
    private static Animation demoAnimation;
    private static boolean exitRequested;
    private static boolean menuActive;
    private static boolean vibrationEnabled;
    private static int[] keyCodes;
    private static int nextState;
    private static boolean loadingDone;
    private static boolean pointerPressed;
    private static boolean pointerDragged;
    private static short[] stringOffsets;
    private static byte[] resourceFlags;
    private static int[] mainMenuItems;
    private static int[] resumeMenuItems;
    private static int[] settingsDefaults;
    private static int[] menuSelections;
    private static int[] currentMenu;
    private static int[] menuEntries;
    private static int selectedIndex;
    private static int scrollOffset;
    private static int entryCount;
    private static int visibleRows;
    private static int pendingTransition;
    private static boolean toggleState;
    private static int messageType;
    private static int messageId;
    private static String messageText;
    private static int messageParam;
    private static boolean messageFlag;
    private static int messageHeight;
    private static int messageCountdown;
    private static boolean soundEnabled;
    private static int currentTrack;
    private static int[][] trackPriorities;
    private static boolean showHint;
    private static int hudHeight;
    private static int energy;
    private static int health;
    private static boolean firstRunDone;
    private static boolean hasProgress;
    private static boolean hudVisible;
    private static boolean levelComplete;
    private static boolean levelFailed;
    private static int settingValue;
    private static Image[] icons;
    public static Sprite[] spriteSheets;
    private static String wrappedMessage;
    private static int fadeDirection;
    private static int fadeLevel;
    private static boolean redraw;
    private static boolean iconDrawn;
    public static Graphics screenGraphics;
    private static int screenWidth;
    private static int screenHeight;
    static int frameDeltaMs;
    private static byte[] archiveBytes;
    private int frameCounter;

    // bits 0 and 2 request loading, bits 1 and 3 request unloading
    private static boolean emptyFlag(int flag) {
        boolean loaded = false;

        if (resourceFlags[flag] == 0) {
            return true;
        }

        // Mask 5 covers both load bits, mask 0xa both unload bits; a load request is checked
        // first, so it wins when both kinds are set.
        if ((resourceFlags[flag] & 5) != 0) {
            if (Animation.isLoaded(flag)) {
                return true;
            }

            try {
                Animation.load("/3", flag);
                // Only bit 0 is cleared after loading; a bit 2 request stays set, which
                // setEntryState case 1 relies on to leave a loaded entry alone.
                resourceFlags[flag] &= ~1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // After a load attempt, successful or not, the result is false, so the caller checks
            // the entry again on a later pass.
            loaded = false;
        } else if ((resourceFlags[flag] & 0xa) != 0) {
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
     * Records a single request bit for the entry, 1 << state, replacing any earlier bits; states 0
     * and 3 give values 1 and 8.
     */
    private static void setEntryState(int n, int state) {
        switch (state) {
            case 0:
                if (Animation.isLoaded(n)) {
                    return;
                }
                break;
            case 1:
                // A loaded entry that still carries bit 2 keeps that request and is not switched
                // to bit 1.
                if (Animation.isLoaded(n) && (resourceFlags[n] & 4) == 4) {
                    return;
                }
                if (!Animation.isLoaded(n)) {
                    if ((resourceFlags[n] & 5) != 0) {
                        // For an entry that is not loaded, an outstanding load request is dropped
                        // instead of being turned into an unload request.
                        resourceFlags[n] = 0;
                    }
                    return;
                }
                break;
            case 3:
                if (!Animation.isLoaded(n)) {
                    if ((resourceFlags[n] & 5) != 0) {
                        resourceFlags[n] = 0;
                    }
                    return;
                }
                break;
            default:
                break;
        }
        resourceFlags[n] = (byte) (1 << state);
    }

    private static int findNextNonZero(int start) {
        // Scans only the first 61 entries of resourceFlags; -1 means no entry from start onward
        // has any request bit.
        for (int i = start; i < 61; i++) {
            if (resourceFlags[i] != 0) {
                return i;
            }
        }
        return -1;
    }

    private static int countFlagged() {
        int count = 0;
        for (int i = 0; i < 61; i++) {
            if ((resourceFlags[i] & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * The col argument picks the remembered selection from menuSelections; a negative col starts
     * at the first entry. menuEntries must hold at least cells.length slots.
     */
    private static void setCells(int col, int[] cells, int style) {
        currentMenu = cells;
        entryCount = cells.length;
        for (int i = 0; i < entryCount; i++) {
            menuEntries[i] = cells[i];
        }
        scrollOffset = 0;
        visibleRows = 3;

        // A saved index equal to entryCount passes this test and points one past the last entry;
        // only larger values reset to 0.
        if ((selectedIndex = col < 0 ? 0 : menuSelections[col]) > entryCount) {
            selectedIndex = 0;
        }

        // Scrolls so the selection is on the last visible row, e.g. selectedIndex 4 with 3 rows
        // gives scrollOffset 2.
        if (selectedIndex > visibleRows - 1) {
            scrollOffset = selectedIndex - (visibleRows - 1);
        }
    }

    // marks an entry as disabled; with removeFlag2 it is also removed from the list
    private static void markCell(int removeFlag, boolean removeFlag2) {
        boolean removed = false;
        for (int i = 0; i < entryCount; i++) {
            // Setting the top bit makes the value negative, so a later call with the same value no
            // longer matches it.
            if (menuEntries[i] == removeFlag) {
                menuEntries[i] |= 0x80000000;
                if (removeFlag2) {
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
            if (selectedIndex > entryCount) {
                selectedIndex = 0;
            }
            if (selectedIndex > visibleRows - 1) {
                scrollOffset = selectedIndex - (visibleRows - 1);
            }
        }
    }

    private static void replaceCell(int oldValue, int newValue) {
        for (int i = 0; i < entryCount; i++) {
            if (menuEntries[i] == oldValue) {
                menuEntries[i] = newValue;
                return;
            }
        }
    }

    private static void updateSelection() {
        int keyHeld = keyMapB();

        // On the resume menu without saved progress, up and down are ignored unless
        // hasUpDownKeyFlag allows them.
        if (currentMenu == resumeMenuItems && !hasProgress && !hasUpDownKeyFlag()) {
            return;
        }
        // Key values 1 and 8 both mean up, and 2 and 14 both mean down.
        if (keyHeld == 1 || keyHeld == 8) {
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
            redraw = true;
        }
        if (keyHeld == 2 || keyHeld == 14) {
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
            redraw = true;
        }
        updateMenuScroll();
        updateMenuCursor();
    }

    /**
     * Advances the fade by frameDeltaMs between 0 and 300 and returns true on the frame where a
     * fade ends.
     */
    private static boolean updateProgress(boolean immediate) {
        // A queued transition always begins by fading out.
        if (pendingTransition != 0 && fadeDirection == 0) {
            fadeDirection = -1;
        }
        if (fadeDirection > 0) {
            fadeLevel += frameDeltaMs;
            redraw = true;
            if (fadeLevel > 300) {
                fadeLevel = 300;
                fadeDirection = 0;
                return true;
            }
        } else if (fadeDirection < 0) {
            fadeLevel -= frameDeltaMs;
            redraw = true;
            if (fadeLevel <= 0) {
                fadeLevel = 0;
                fadeDirection = 0;
                // The queued transition takes effect only once the fade-out reaches 0: 4 switches
                // to nextState, 1 to state 4, and 2 or 3 set toggleState and then fade back in.
                if (pendingTransition == 4) {
                    setState(nextState);
                } else if (pendingTransition == 1) {
                    setState(4);
                } else if (pendingTransition == 2) {
                    toggleState = true;
                    fadeDirection = 1;
                } else if (pendingTransition == 3) {
                    toggleState = false;
                    fadeDirection = 1;
                }
                pendingTransition = 0;
                return true;
            }
        }
        return false;
    }

    private static void drawStatBar(int glowColor, int color, int height, int y) {
        // The panel is revealed from the center outward as the fade goes on, e.g. a width of 240
        // at fadeLevel 150 gives a clip 120 wide from x 60.
        int width = screenWidth * fadeLevel / 300;
        setClipRect(screenWidth - width >> 1, 0, width, screenHeight);
        buildGlowImage(glowColor);
        paintClipped(screenGraphics, GameConstants.PANEL_X, y, GameConstants.PANEL_WIDTH, height);
        screenGraphics.setColor(color);
        drawRectOnCanvas(GameConstants.PANEL_X, y, GameConstants.PANEL_WIDTH, height);
    }

    // groups digits by three, separated by spaces
    private static String formatNumber(int p) {
        String result = "";
        String reversed = "";
        int digits = 0;

        do {
            reversed = new StringBuffer().append(reversed).append(p % 10).toString();
            p /= 10;
            // The check on p > 0 keeps a separator off the front, so 123456 gives "123 456".
            if (++digits == 3 && p > 0) {
                digits = 0;
                reversed = new StringBuffer().append(reversed).append(" ").toString();
            }
        } while (p > 0);

        for (int i = reversed.length() - 1; i >= 0; i--) {
            result = new StringBuffer().append(result).append(reversed.charAt(i)).toString();
        }
        return result;
    }

    // entry flags: 0x80000000 disabled, 0x40000000 shows an icon, 0x20000000 highlighted
    private static void drawOptionList(int centerY) {
        if (currentMenu == resumeMenuItems && !hasProgress && !hasUpDownKeyFlag()) {
            markCell(45, false);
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
                    label = getString2(menuEntries[entry] & 0xfffffff);
                } else {
                    label = new StringBuffer().append(getString2(0)).append(" ").append(entry + 1).toString();
                }

                spriteSheets[16].setText(label.toUpperCase());
                int textWidth = Sprite.textWidth();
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
                    iconDrawn = RWorld.drawImage(screenGraphics, icons[1], GameConstants.PANEL_WIDTH + 20, y - 5, 24);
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
        messageId = -1;
        messageText = title;
        wrappedMessage = spriteSheets[16].wrapText(messageText, GameConstants.MESSAGE_WIDTH - 20);
        spriteSheets[16].setText(wrappedMessage);
        messageHeight = Sprite.textHeight();
        redraw = true;
    }

    private static void setLabelById(int id, int param, boolean flag) {
        messageType = 1;
        messageFlag = flag;
        messageId = id;
        messageText = getString2(id);
        messageParam = param;
        messageCountdown = param;

        wrappedMessage = spriteSheets[16].wrapText(messageText, GameConstants.MESSAGE_WIDTH - 20);
        spriteSheets[16].setText(wrappedMessage);
        messageHeight = Sprite.textHeight();
        if (messageId == 20) {
            messageHeight += 50;
        }
        redraw = true;
    }

    private static String getLabelText(int id) {
        return getString2(id);
    }

    private static void saveGame() {
        System.out.println("save + " + selectedCharacter);

        if (playMode == 0) {
            savedCharacter = selectedCharacter;
        }
        // Record layout, 89 bytes: 4 flag and index bytes, 9 opponent ids, a 4-byte high score,
        // and 2 by 9 stage scores of 4 bytes each.
        byte[] data = new byte[89];
        int pos = 0;
        data[pos++] = (byte) (firstRunDone ? 1 : 0);
        data[pos++] = (byte) (hasProgress ? 1 : 0);
        // The values are stored as signed bytes, so anything outside -128 to 127 changes when it
        // is read back.
        data[pos++] = (byte) savedCharacter;
        data[pos++] = (byte) opponentIndex;
        for (int i = 0; i < 9; i++) {
            // Stores opponentIds 1 to 9; index 0 is never saved.
            data[pos++] = (byte) opponentIds[i + 1];
        }

        adjust(data, pos, highScore);
        pos += 4;

        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 9; j++) {
                adjust(data, pos, stageScores[i][j]);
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
            settingValue = settingsDefaults[0];
            int pos = 0;
            firstRunDone = data[pos++] == 1;
            hasProgress = data[pos++] == 1;
            savedCharacter = data[pos++];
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

            highScore = readInt32(data, pos);
            pos += 4;

            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 9; j++) {
                    stageScores[i][j] = readInt32(data, pos);
                    pos += 4;
                }
            }
            return;
        }
        saveGame();
    }

    // little-endian int
    private static void adjust(byte[] buffer, int pos, int value) {
        for (int i = 0; i < 4; i++) {
            buffer[i + pos] = (byte) value;
            value >>= 8;
        }
    }

    private static int readInt32(byte[] data, int pos) {
        int val = 0;
        for (int i = 0; i < 4; i++) {
            // Masking with 0xff stops sign extension of each byte, so this reverses adjust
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
                drawLineOnCanvas(left, lineY, right, lineY);
                left++;
                right--;
                lineY += direction == 0 ? -1 : 1;
            }
        } else {
            int lineX = x;
            int top = y - 5;
            int bottom = y + 5;

            while (top <= bottom) {
                drawLineOnCanvas(lineX, top, lineX, bottom);
                top++;
                bottom--;
                lineX += direction == 2 ? -1 : 1;
            }
        }
    }

    private static void drawBackgroundTop() {
        drawImageSafe(backgroundImage, 0, 0, 20);
    }

    private static void drawBackgroundBottom() {
        drawImageSafe(backgroundImage, 0, 0, 20);
    }

    private static void drawItemPreview() {
        Graphics g = backGraphics;

        // Portrait frames are indexed from zero, while character ids start at 1.
        int frameWidth = portraits.selectFrame(selectedCharacter - 1);
        int frameHeight = portraits.getFrameHeight(selectedCharacter - 1);

        portraits.drawFrame(g, selectedCharacter - 1, 60, 28, 0);
        if ((playMode == 0 || playMode == 1 || playMode == 2) && portraits != null) {
            drawTextLineOn(g, 16, 0, Levels.CHARACTER_NAMES[selectedCharacter - 1], 62, frameHeight + 27 + 2, 20);
            drawTextLineOn(g, 16, 0, Levels.CHARACTER_NAMES[opponentIds[opponentIndex] - 1],
                    GameConstants.SCREEN_WIDTH - 2, GameConstants.OPPONENT_PORTRAIT_Y - 9, 24);
            portraits.drawFrame(g, opponentIds[opponentIndex] - 1, GameConstants.SCREEN_WIDTH - frameWidth - 1,
                    GameConstants.OPPONENT_PORTRAIT_Y - 1 + 1, 0);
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

        borderSprite.selectFrame(0);
        borderSprite.drawFrame(backGraphics, 0, GameConstants.SCREEN_WIDTH, 0, 1);
    }

    private void drawHeader() {
        drawFrame(10, GameConstants.FOOTER_Y - titleFont.getHeight(), GameConstants.SCREEN_WIDTH - 20, titleFont.getHeight() << 1);

        titleFont.drawString(screenGraphics, getString2(79), GameConstants.SCREEN_WIDTH / 2,
                GameConstants.FOOTER_Y - titleFont.getHeight() / 2, 1);
    }

    /**
     * Returns the priority stored for a track id, or 999 for -1 or an unknown id; a lower value
     * means a higher priority.
     */
    private static int findUpgradeCost(int id) {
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

    private static void queueUpgrade(int id) {
        applyUpgrade(id, false);
    }

    private static void queueUpgradeFlag(int id, boolean enable) {
        applyUpgrade(id, enable);
    }

    private static void applyUpgrade(int id, boolean enable) {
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
                        && (findUpgradeCost(id) > findUpgradeCost(currentTrack) || id == currentTrack)) {
                    start = false;
                }
            } catch (Exception e) {
                start = false;
            }
            if (start) {
                clearUpgradeSlot(0);
                // With enable set, the mode argument is 0, otherwise 1.
                Animation.play(0, id, enable ? 0 : 1, 100, 0);
                currentTrack = id;
            }
        }
    }

    private static void clearUpgradeSlot(int id) {
        if (soundEnabled) {
            Animation.stop(id);
        }
    }

    private static void clearAllUpgrades() {
        clearUpgradeSlot(0);
        clearUpgradeSlot(1);
    }

    private void drawGameScreen() {
        drawBackgroundBottom();
        if (screenMode == 1) {
            if (playMode == 0 || playMode == 1 || playMode == 2) {
                playerLabelX = GameConstants.SCREEN_WIDTH / 22 + 45;
                if (opponentIds[opponentIndex] == 9) {
                    opponentLabelX = GameConstants.SCREEN_WIDTH / 22 + 45;
                } else {
                    opponentLabelX = GameConstants.SCREEN_WIDTH
                            - (GameConstants.SCREEN_WIDTH / 2 + GameConstants.SCREEN_WIDTH / 22) + 45;
                }
                titleFont.drawString(screenGraphics, Levels.CHARACTER_NAMES[selectedCharacter - 1], 2, 56, 4);
                titleFont.drawString(screenGraphics, Levels.CHARACTER_NAMES[opponentIds[opponentIndex] - 1],
                        GameConstants.OPPONENT_NAME_X, GameConstants.OPPONENT_NAME_Y, 8);
                spriteSheets[9].drawFrame(screenGraphics, selectedCharacter - 1, 2, 27, 0);
                spriteSheets[9].drawFrame(screenGraphics, opponentIds[opponentIndex] - 1,
                        GameConstants.OPPONENT_PORTRAIT_X, GameConstants.OPPONENT_PORTRAIT_Y, 0);
                demoAnimation.draw();
                if (showHint) {
                    // blinking hint
                    if ((getTimeMillis() & 0x200L) != 0L) {
                        drawTextLine(16, 0, getString2(153), screenWidth >> 1, GameConstants.HINT_Y + 5, 3);
                    }
                }
            }
            return;
        }
        if (!hudVisible) {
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
                if (tiles[i][j] != null) {
                    tiles[i][j].draw();
                }
            }
        }
        if (screenMode == 14 || screenMode == 5 || screenMode == 6) {
            demoAnimation.draw();
        }
        if (sideTiles[0] != null && screenMode != 6) {
            sideTiles[0].draw();
        }
        if (sideTiles[1] != null && screenMode != 6) {
            sideTiles[1].draw();
        }
        if (shadowTile != null && markerTile != null) {
            shadowTile.draw();
            markerTile.draw();
        }
        screenGraphics.setColor(0xffffff);
        drawRectOnCanvas(1, 0, 27, 9);
        drawRectOnCanvas(38, 0, 18, 9);
        screenGraphics.setColor(8092539);
        drawRectOnCanvas(2, 1, 25, 7);
        drawRectOnCanvas(39, 1, 16, 7);
        if (itemCount > 0) {
            itemIconAnimation.draw();
            drawTextLine(16, 0, "" + itemCount, 47, 5, 3);
        }
        if (playMode == 0 || playMode == 1 || playMode == 2) {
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
            // The hint blinks on a 512 ms cycle and appears only while the demo rests on frame 10;
            // once more than 15 frames have been counted, the pointer stays visible.
            if ((getTimeMillis() & 0x200L) != 0L && isAnimationActive(demoAnimation) && demoAnimation.getFrame() == 10) {
                drawTextLine(16, 0, getString2(153), screenWidth >> 1, screenHeight - 5, 3);
                if (hintFrameCount <= 15) {
                    pointerAnimation.setPosition(GameConstants.SCREEN_WIDTH - 28 - 1, GameConstants.OPPONENT_PORTRAIT_Y - 1 + 1);
                    pointerAnimation.draw();
                    hintFrameCount++;
                }
            }
            if (hintFrameCount > 15) {
                pointerAnimation.setPosition(GameConstants.SCREEN_WIDTH - 28 - 1, GameConstants.OPPONENT_PORTRAIT_Y - 1 + 1);
                pointerAnimation.draw();
            }
            portraits.setPalette(1);
            portraits.drawFrame(screenGraphics, selectedCharacter - 1, 60, 28, 0);
            portraits.setPalette(0);
            return;
        }
        if (screenMode == 6) {
            // The same as screen mode 5, but this depends on demo frame 8 and points at the
            // player's portrait.
            if ((getTimeMillis() & 0x200L) != 0L && isAnimationActive(demoAnimation) && demoAnimation.getFrame() == 8) {
                drawTextLine(16, 0, getString2(153), screenWidth >> 1, screenHeight - 5, 3);
                if (hintFrameCount <= 15) {
                    pointerAnimation.setPosition(60, 28);
                    pointerAnimation.draw();
                    hintFrameCount++;
                }
            }
            if (hintFrameCount > 15) {
                pointerAnimation.setPosition(60, 28);
                pointerAnimation.draw();
            }
            portraits.setPalette(1);
            portraits.drawFrame(screenGraphics, opponentIds[opponentIndex] - 1, GameConstants.SCREEN_WIDTH - 28 - 1,
                    GameConstants.OPPONENT_PORTRAIT_Y - 1 + 1, 0);
            portraits.setPalette(0);
            return;
        }
        screenGraphics.setColor(16513024);
        if (comboCount > 1) {
            titleFont.setText(getString2(82) + ": " + comboCount);
            int fullWidth = Sprite.textWidth();
            // The width without ": " is measured so the centered text can be positioned within the
            // box.
            titleFont.setText(getString2(82) + comboCount);
            int shortWidth = Sprite.textWidth();
            drawFrame((GameConstants.SCREEN_WIDTH - (fullWidth + 2 + 10)) / 2, GameConstants.COMBO_Y,
                    fullWidth + 2 + 10, titleFont.getHeight() << 1);
            screenGraphics.setColor(16513024);
            titleFont.drawString(screenGraphics, getString2(82) + ": " + comboCount,
                    (GameConstants.SCREEN_WIDTH - (fullWidth + 2 + 10)) / 2 + 10 + shortWidth / 2 + 1,
                    GameConstants.COMBO_Y + 5, 1);
        }
        // The row 3 scan runs only once every five frames; when the row is empty, firstTileColumn
        // ends at 27.
        if (scanCounter >= 5) {
            // first occupied column of row 3
            firstTileColumn = 27;
            int column = 0;
            while (column < 27) {
                if (tiles[3][column] == null) {
                    column++;
                    continue;
                }
                if (firstTileColumn > column) {
                    firstTileColumn = column;
                }
                break;
            }
            scanCounter = 0;
        }
        blinkPhase++;
        // blinkPhase alternates between 0 and 1 on every frame that reaches this point.
        if (blinkPhase > 1) {
            blinkPhase = 0;
        }
    }
}
