import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements GameConstants, Levels, Runnable {
   private static byte bonusTimer;
   private static int menuTicks;
   private static int gameMode;
   private static boolean fieldReady;
   private static int frameCount;
   private static int hitCount;
   private static int score;
   private static int maxChain;
   private static int[] bestGroups;
   private static Tile activePieceB;
   private static int highScoreSlot;
   private static int state;
   private static int lastKey;
   private static int levelIndex;
   private static int[] characterLevels;
   private static Sprite activeSprite;
   private static Sprite backgroundSprite;
   private static Sprite activeItem;
   private boolean needsRedraw;
   private static int[][] hiScores;
   private static int hudX;
   private static int hudY;
   private static int msgId;
   private int cursorX;
   private int cursorY;
   private int cursorIndex;
   private static int unlockCount;
   private static Random random;
   private static boolean initialized;
   private static int menuX2;
   private static int endTick;
   private static int hitFlash;
   private static int comboTimer;
   private static Image backgroundImage;
   private static Animation bgLayer;
   private static Animation fgLayer;
   private static Animation bannerSprite;
   private static Animation effectSprite;
   private static boolean hasSave;
   private static boolean ready;
   private static int ballX;
   private static boolean musicOn;
   private static boolean initPending;
   private static boolean commandPending;
   private static int[] keyMapB;
   private static int[] frameWidths;
   private static int[] bonusOrder;
   private static int[] hardOrder;
   private static int[] easyOrder;
   private static int[] keyMapI;
   private static int[] activeKeys;
   private static int delayFrames;
   private static boolean isPaused2;
   private static boolean isOver;
   private static boolean isWin;
   private static int[] rowHeights;
   private static int[] colWidths;
   private static int[] frameOffsets;
   private static int[] cellFlags;
   private static int boardW;
   private static int nextState;
   private static int subPhase;
   private static boolean gameActive;
   private static boolean actionPending;
   private static int actionId;
   private static int actionResult;
   private static boolean hasSaveData;
   private static Sprite fontBody;
   private static boolean isDemo;
   private static boolean gameOver;
   private static boolean finished;
   private static boolean isCutscene;
   private static boolean isHolding;
   private static boolean hasExtra;
   private static Animation[] layers;
   public static Sprite[] spriteSheets;
   private static int inputMode;
   private static int inputTimer;
   private static boolean flagF;
   public static Graphics screenGraphics;
   private static boolean dirty;
   private static int screenWidth;
   private static int screenHeight;
   private static boolean isStarted;
   static int frameDeltaMs;
   private static byte[] archiveBytes;
   private static boolean enabled;
   private static boolean hasLogo;
   private static boolean recordOpen;

   private void runPlayStep(int step) {
      if (step == 0) {
         resetSlots();
         setSelection(2, 0, false);
         setStateFlagged(1, true);
      }

      if (step == 1) {
         int delta = 0;
         // bonusTimer 13 is a modal state. Any of these confirm or back keys closes it and
         // restores the selection. No grid movement is processed until it closes.
         if (bonusTimer == 13) {
            if (isReleased(18) || isReleased(5) || isReleased(19) || isReleased(11)) {
               bonusTimer = 0;
               setSelection(0, 2, false);
            }
         } else {
            // The selection is kept as a slot number with its column (0..2) and row (0..2), so
            // slot = row * 3 + column + 1. The working copies are taken from the second selector
            // when gameMode 1 is on its second pick (menuTicks 1). Otherwise they come from the
            // player's own selector.
            int savedState = highScoreSlot;
            int savedWin = menuX2;
            int savedLevel = endTick;
            if (gameMode == 1 && menuTicks == 1) {
               savedState = state;
               savedWin = hitFlash;
               savedLevel = comboTimer;
            }

            if (isReleased(19)) {
               hasExtra = false;
               // In gameMode 1, back on the second pick only returns to the first pick. Otherwise
               // it leaves this screen.
               if (gameMode == 1 && menuTicks == 1) {
                  menuTicks = 0;
               } else {
                  nextState = 0;
                  activeKeys = hardOrder;
                  delayFrames = 6;
                  setState(4);
               }
            } else if (isReleased(5) || isReleased(11) || isReleased(18)) {
               // In gameMode 1 the first confirm only opens the second pick. isHolding forces one
               // step right on the next pass so the second cursor does not start on the player's
               // slot.
               if (gameMode == 1 && menuTicks == 0) {
                  menuTicks = 1;
                  hasExtra = true;
                  isHolding = true;
               } else {
                  if (gameMode == 1) {
                     fgLayer.setAnimation(1, 1);
                  } else {
                     bgLayer.setAnimation(0, 1);
                  }

                  hasExtra = false;
                  nextState = 1;
                  delayFrames = 13;
                  activeKeys = frameWidths;
                  // On the second pick, levelIndex is clamped back to 1 if it went past 9, so
                  // characterLevels[levelIndex] stays in range. The chosen opponent is written
                  // into that slot and its previous value is kept in lastKey.
                  if (menuTicks == 1) {
                     if (levelIndex > 9) {
                        levelIndex = 1;
                     }

                     lastKey = characterLevels[levelIndex];
                     characterLevels[levelIndex] = state;
                  }

                  setState(4);
               }
            } else if (isReleased(1) || isReleased(8)) {
               // Up moves one row (slot - 3) and wraps from the top row to the bottom (slot + 6).
               // When gameOver is false, slot 9 cannot be selected and the move steps back one
               // more row. Example: column 2, row 0 (slot 3) moving up gives row 2, slot 9, which
               // is then pulled back to row 1, slot 6.
               if (savedLevel != 0) {
                  --savedLevel;
                  savedState -= 3;
               } else {
                  savedLevel += 2;
                  savedState += 6;
                  if (!gameOver && savedState == 9) {
                     --savedLevel;
                     savedState -= 3;
                  }
               }

               // When hasExtra is set, the second cursor may not rest on the player's slot, so the
               // same move is applied once more. This second step repeats the slot 9 check.
               if (hasExtra && savedState == highScoreSlot) {
                  if (savedLevel != 0) {
                     --savedLevel;
                     savedState -= 3;
                  } else {
                     savedLevel += 2;
                     savedState += 6;
                     if (!gameOver && savedState == 9) {
                        --savedLevel;
                        savedState -= 3;
                     }
                  }
               }

               delta = 1;
            } else if (isReleased(2) || isReleased(14)) {
               // Down wraps from the bottom row to the top. Example with gameOver false: column 2,
               // row 1 (slot 6) gives slot 9, which is redirected to row 0, slot 3.
               if (savedLevel != 2) {
                  ++savedLevel;
                  savedState += 3;
                  if (!gameOver && savedState == 9) {
                     savedLevel -= 2;
                     savedState -= 6;
                  }
               } else {
                  savedLevel -= 2;
                  savedState -= 6;
               }

               if (hasExtra && savedState == highScoreSlot) {
                  if (savedLevel != 2) {
                     ++savedLevel;
                     savedState += 3;
                     if (!gameOver && savedState == 9) {
                        savedLevel -= 2;
                        savedState -= 6;
                     }
                  } else {
                     savedLevel -= 2;
                     savedState -= 6;
                  }
               }

               delta = 1;
            } else if (isReleased(3) || isReleased(10)) {
               // Left and right move by one slot within a row and wrap across its three columns.
               // When gameOver is false, slot 9 is skipped the same way as for vertical moves.
               if (savedWin != 0) {
                  --savedWin;
                  --savedState;
               } else {
                  savedWin += 2;
                  savedState += 2;
                  if (!gameOver && savedState == 9) {
                     --savedWin;
                     --savedState;
                  }
               }

               if (hasExtra && savedState == highScoreSlot) {
                  if (savedWin != 0) {
                     --savedWin;
                     --savedState;
                  } else {
                     savedWin += 2;
                     savedState += 2;
                     if (!gameOver && savedState == 9) {
                        --savedWin;
                        --savedState;
                     }
                  }
               }

               delta = 1;
            } else if (isReleased(4) || isReleased(12)) {
               if (savedWin != 2) {
                  ++savedWin;
                  ++savedState;
                  if (!gameOver && savedState == 9) {
                     savedWin -= 2;
                     savedState -= 2;
                  }
               } else {
                  savedWin -= 2;
                  savedState -= 2;
               }

               if (hasExtra && savedState == highScoreSlot) {
                  if (savedWin != 2) {
                     ++savedWin;
                     ++savedState;
                     if (!gameOver && savedState == 9) {
                        savedWin -= 2;
                        savedState -= 2;
                     }
                  } else {
                     savedWin -= 2;
                     savedState -= 2;
                  }
               }

               delta = 1;
            }

            // This is the forced step right requested when the second pick opens. It follows the
            // same wrap and skip rules as a right press and is consumed after one use.
            if (isHolding) {
               if (savedWin != 2) {
                  ++savedWin;
                  ++savedState;
                  if (!gameOver && savedState == 9) {
                     savedWin -= 2;
                     savedState -= 2;
                  }
               } else {
                  savedWin -= 2;
                  savedState -= 2;
               }

               if (hasExtra && savedState == highScoreSlot) {
                  if (savedWin != 2) {
                     ++savedWin;
                     ++savedState;
                     if (!gameOver && savedState == 9) {
                        savedWin -= 2;
                        savedState -= 2;
                     }
                  } else {
                     savedWin -= 2;
                     savedState -= 2;
                  }
               }

               delta = 1;
               isHolding = false;
            }

            // Results are written back only after a move, into whichever selector was read above.
            if (delta != 0) {
               if (gameMode == 1 && menuTicks == 1) {
                  state = savedState;
                  hitFlash = savedWin;
                  comboTimer = savedLevel;
               } else {
                  highScoreSlot = savedState;
                  menuX2 = savedWin;
                  endTick = savedLevel;
               }
            }
         }
      }

      if (step == 2) {
         setClipRect(0, 0, screenWidth, screenHeight);
         screenGraphics.setColor(0);
         fillRectOnCanvas(0, 0, screenWidth, screenHeight);
         drawSelection(menuX2, endTick);
         if (bonusTimer == 13) {
            this.drawHeader();
         }

         activeSprite.setPalette(0);
         // highScoreSlot is 1-based, hence the - 1 when indexing CHARACTER_NAMES.
         activeSprite.drawString(screenGraphics, CHARACTER_NAMES[highScoreSlot - 1], 22, 33, 20);
         if (gameMode == 1 && menuTicks == 1) {
            activeSprite.drawString(screenGraphics, CHARACTER_NAMES[state - 1], 78, 33, 4);
         }

         activeSprite.drawString(screenGraphics, getText(109), SCREEN_WIDTH / 2, 14, 3);
         if (gameMode == 0) {
            activeSprite.drawString(screenGraphics, getText(68), SCREEN_WIDTH >> 1, 24, 3);
         } else if (gameMode == 1) {
            activeSprite.drawString(screenGraphics, getText(69), SCREEN_WIDTH >> 1, 24, 3);
         }
      }

      if (step == 4 && hasSaveData) {
         setStateFlagged(0, true);
      }

      if (step == 3) {
         if (gameMode != 1) {
            for(step = 0; step < characterLevels.length; ++step) {
               characterLevels[step] = 0;
            }

            // Shuffle the opponents 1..8 into slots 1..8; slot 9 always holds character 9.
            for(step = 1; step < 9; ++step) {
               for(initialized = true; initialized; characterLevels[step] = unlockCount) {
                  initialized = false;
                  unlockCount = random.nextInt() % 9;
                  if (unlockCount < 0) {
                     unlockCount = -unlockCount;
                  }

                  for(int level = 0; level < step; ++level) {
                     if (characterLevels[level] == unlockCount) {
                        initialized = true;
                        break;
                     }
                  }
               }
            }

            characterLevels[9] = 9;
            levelIndex = 1;
            // Opponents run from levelIndex 1 upward. If the first one drawn is the player's own
            // character, it is skipped.
            if (highScoreSlot == characterLevels[levelIndex]) {
               ++levelIndex;
            }
         }

         startPhase(0);
      }

   }

   private void runEndStep(int step) {
      if (step == 0) {
         if (!Animation.isPlaying(0) && hasSaveData) {
            setStateFlagged(14, false);
         }

         if (ballX == 13) {
            bonusTimer = 7;
         }

         nextState = 0;
         inputMode = 1;
         inputTimer = 0;
         flagF = true;
         ready = false;
      }

      if (step == 1) {
         if (hasSave) {
            effectSprite.update(frameDeltaMs);
         }

         // ready makes sure action 156 is queued only once, on the first frame effectSprite
         // reports complete.
         if (!ready && isComplete(effectSprite)) {
            nextState = 2;
            queueAction(156, 1, false);
            hasSave = false;
            ready = true;
         }

         if (actionPending) {
            actionPending = false;
            inputTimer = 0;
            inputMode = 1;
            // The returns end this frame's handling, so the bonusTimer 8 check below does not also
            // start a transition.
            if (actionId == 156 && actionResult == 1) {
               nextState = 1;
               activeKeys = bonusOrder;
               delayFrames = 13;
               setState(4);
               return;
            }

            if (actionId == 156 && actionResult == 0) {
               bonusTimer = 8;
               nextState = 3;
               return;
            }
         } else {
            pollKeys();
            applyInput(true);
         }

         if (bonusTimer == 8) {
            nextState = 0;
            activeKeys = hardOrder;
            delayFrames = 6;
            setState(4);
         } else {
            hasSave = true;
         }
      }

      if (step == 2) {
         drawPanel();
         System.out.println("WIN_LOSE_POS_X: " + WIN_LOSE_POS_X);
         System.out.println("WIN_LOSE_POS_Y: " + WIN_LOSE_POS_Y);
      }

      if (step == 3) {
         startPhase(0);
      }

   }

   private void runScoreStep(int step) {
      int lineY;
      if (step == 0) {
         // Bonus breakdown. Example: levelIndex 3, maxChain 4, best group 6 and a previous score
         // of 1000 give 5000 + 2000 + 600 + 1000 = 8600. hudY is clamped at 0 when hitCount
         // exceeds 180, and it is not added to score.
         frameCount += hitCount;
         hudX = (levelIndex + 2) * 1000;
         hudY = (180 - hitCount) * 100;
         if (hudY < 0) {
            hudY = 0;
         }

         cursorIndex = 0;

         // cursorIndex ends as the largest of the four bestGroups entries, or 0 if all of them are
         // 0 or below.
         for(lineY = 0; lineY < 4; ++lineY) {
            if (bestGroups[lineY] > cursorIndex) {
               cursorIndex = bestGroups[lineY];
            }
         }

         msgId = maxChain * 500;
         cursorX = cursorIndex * 100;
         cursorY = score;
         // cursorY keeps the pre-bonus score for display before score is overwritten.
         score = cursorY + hudX + msgId + cursorX;
         setSelection(-1, 4, false);
         bonusTimer = 9;
         if (!Animation.isPlaying(0) && hasSaveData) {
            setStateFlagged(13, true);
         }
      }

      if (step == 1) {
         switch(bonusTimer) {
         case 9:
            // From state 9 a confirm jumps straight to 12. States 10 and 11 are only reached if
            // bonusTimer is set to them directly.
            if (isReleased(5) || isReleased(11) || isReleased(18)) {
               bonusTimer = 12;
            }
            break;
         case 10:
            if (isReleased(5) || isReleased(11) || isReleased(18)) {
               bonusTimer = 11;
            }
            break;
         case 11:
            if (isReleased(5) || isReleased(11) || isReleased(18)) {
               bonusTimer = 12;
            }
            break;
         case 12:
            if (gameMode == 1) {
               nextState = 0;
               activeKeys = hardOrder;
               delayFrames = 6;
               System.out.println("State Gamemode vs score:" + score);
               System.out.println("m_PlayerChara VS: " + highScoreSlot);
               // A new high score in gameMode 1 changes which transition and delay are used.
               if (updateHiScore()) {
                  System.out.println("State Gamemode vs update high score");
                  delayFrames = 19;
                  activeKeys = easyOrder;
               }

               setState(4);
            } else {
               updateHiScore();
               // This moves to the next opponent and again skips the player's own character. The
               // levelIndex < 10 check comes first so characterLevels is never indexed past slot
               // 9.
               ++levelIndex;
               if (levelIndex < 10 && highScoreSlot == characterLevels[levelIndex]) {
                  ++levelIndex;
               }

               // After slot 9 the run is over and a separate transition (delay 23) is used in
               // place of the next match.
               if (levelIndex < 10) {
                  nextState = 1;
                  delayFrames = 13;
                  activeKeys = frameWidths;
                  setState(4);
               } else {
                  nextState = 1;
                  delayFrames = 23;
                  activeKeys = keyMapI;
                  setState(4);
               }
            }
         }
      }

      if (step == 2) {
         drawPanel();
         // Each label and value row is one font height plus 2 pixels apart.
         lineY = activeSprite.getHeight() + 2;
         switch(bonusTimer) {
         case 9:
            drawFrame(14, 18, 100, 123);
            drawScrollingText(activeSprite, screenGraphics, getText(110), 24, 28, 92, 4, 0, 30, 20);
            activeSprite.drawString(screenGraphics, formatNumber(hudX), 100, 28 + lineY, 8);
            drawScrollingText(activeSprite, screenGraphics, getText(113), 24, 28 + 2 * lineY, 92, 4, 0, 30, 20);
            activeSprite.drawString(screenGraphics, formatNumber(msgId), 100, 28 + 3 * lineY, 8);
            drawScrollingText(activeSprite, screenGraphics, getText(114), 24, 28 + 4 * lineY, 92, 4, 0, 30, 20);
            activeSprite.drawString(screenGraphics, formatNumber(cursorX), 100, 28 + 5 * lineY, 8);
            drawScrollingText(activeSprite, screenGraphics, getText(155), 24, 28 + 6 * lineY, 76, 4, 0, 30, 20);
            activeSprite.drawString(screenGraphics, formatNumber(cursorY), 100, 28 + 7 * lineY, 8);
            activeSprite.setPalette(1);
            drawScrollingText(activeSprite, screenGraphics, getText(116), 24, 28 + 8 * lineY, 76, 4, 0, 30, 20);
            activeSprite.drawString(screenGraphics, formatNumber(score), 100, 28 + 9 * lineY, 8);
            break;
         case 10:
            drawFrame(14, 18, 100, 83);
            drawScrollingText(activeSprite, screenGraphics, getText(113), 24, 28, 76, 4, 0, 30, 20);
            activeSprite.drawString(screenGraphics, msgId + "", 100, 28 + lineY, 8);
            drawScrollingText(activeSprite, screenGraphics, getText(114), 24, 28 + 2 * lineY, 76, 4, 0, 30, 20);
            activeSprite.drawString(screenGraphics, cursorX + "", 100, 28 + 3 * lineY, 8);
            drawScrollingText(activeSprite, screenGraphics, getText(155), 24, 28 + 4 * lineY, 76, 4, 0, 30, 20);
            activeSprite.drawString(screenGraphics, cursorY + "", 100, 28 + 5 * lineY, 8);
            break;
         case 11:
            drawFrame(14, 18, 100, 123);
            drawScrollingText(activeSprite, screenGraphics, getText(116), 24, 28, 76, 4, 0, 30, 20);
            activeSprite.drawString(screenGraphics, score + "", 100, 28 + lineY, 8);
            drawScrollingText(activeSprite, screenGraphics, getText(117), 24, 28 + 2 * lineY, 76, 4, 0, 30, 20);
            activeSprite.drawString(screenGraphics, maxChain + "", 100, 28 + 3 * lineY, 8);
            drawScrollingText(activeSprite, screenGraphics, getText(118), 24, 28 + 4 * lineY, 76, 4, 0, 30, 20);
            activeSprite.drawString(screenGraphics, frameCount + "", 100, 28 + 5 * lineY, 8);
            drawScrollingText(activeSprite, screenGraphics, getText(119), 24, 28 + 6 * lineY, 76, 4, 0, 30, 20);
            setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            activeSprite.drawString(screenGraphics, cursorIndex + "", 100, 28 + 7 * lineY, 8);
         }
      }

      if (step == 3) {
         startPhase(0);
      }

   }

   private void runStartStep(int step) {
      if (step == 0) {
         setSelection(-1, 4, false);
         selectBackgroundSprite();
         isDemo = true;
         setStateFlagged(1, true);
      }

      if (step == 1) {
         gameOver = true;
         finished = false;
         if (isReleased(5) || isReleased(11) || isReleased(18)) {
            nextState = 0;
            activeKeys = hardOrder;
            delayFrames = 15;
            setState(4);
         }
      }

      if (step == 2) {
         drawPanel();
         spriteSheets[9].drawImageFrame(screenGraphics, highScoreSlot - 1, PORTRAIT_X, PORTRAIT_Y, 0);
         Sprite textSprite = spriteSheets[16];
         String text = getText(157);
         textSprite.drawTextBlock(screenGraphics, text, textSprite.measureText(text, INTRO_TEXT_WIDTH, false), INTRO_TEXT_X, 36, 0, 5, 1);
         activeSprite.drawString(screenGraphics, CHARACTER_NAMES[highScoreSlot - 1], NAME_X, NAME_Y, 1);
      }

   }

   private static void selectBackgroundSprite() {
      // highScoreSlot is 1-based, so character 1 maps to spriteSheets[7].
      backgroundSprite = spriteSheets[7 + (highScoreSlot - 1)];
   }

   private void runTitleStep(int step) {
      if (step == 0) {
         layers[0] = new Animation(spriteSheets[4], 0, 0);
         layers[1] = new Animation(spriteSheets[4], 0, 0);
         setSelection(-1, -1, false);
         queueAction(9, 0, false);
         gameActive = true;
         inputMode = 1;
         inputTimer = 0;
      }

      if (step == 1) {
         if (actionPending) {
            actionPending = false;
            if (actionId == 9) {
               if (actionResult == 1) {
                  hasSaveData = true;
               } else {
                  hasSaveData = false;
               }
            }
         }

         // This always moves to state 5 after one step. The load result is recorded only if action
         // 9 has already answered by then.
         setState(5);
      }

      if (step == 2) {
         drawImageSafe(backgroundImage, 0, 0, 20);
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

   private void runSetupStep(int step) {
      int key;
      if (step == 0) {
         loadTable(1, colWidths, 3);
         applyFlag(45, true);
         setSelection(2, 0, false);
         inputMode = 1;
         inputTimer = 0;
         flagF = true;
      }

      if (step == 3) {
         frameOffsets[1] = boardW;
      }

      if (step == 1) {
         pollKeys();
         if ((key = findReleasedKey()) == 18 || key == 5 || key == 11) {
            // The mask keeps the low 28 bits of the cell value (0x0FFFFFFF) before it is compared.
            // The upper bits are ignored.
            if ((cellFlags[boardW] & 268435455) == 10) {
               nextState = 4;
               delayFrames = 12;
               // subPhase 1 is what allows the retry screen to act on the confirm that follows.
               subPhase = 1;
            }
         } else if (key == 19) {
            nextState = 4;
            delayFrames = 10;
         }

         applyInput(true);
      }

      // Drawing happens only when flagF is set on entry or dirty is set, so unchanged frames are
      // not redrawn.
      if (step == 2 && (flagF || dirty)) {
         this.prepareFrame();
         drawColorBox(-2147482328, -16711936, 100, MENU_Y);
         drawPromptAt(MENU_Y + 50);
         setClipRect(0, 0, screenWidth, screenHeight);
         flagF = false;
      }

   }

   private void runRetryStep(int step) {
      int key;
      if (step == 0) {
         loadTable(-1, rowHeights, 3);
         // Without save data the cursor starts on entry 1 instead of entry 0.
         boardW = hasSaveData ? 0 : 1;
         setSelection(2, 0, false);
         inputMode = 1;
         inputTimer = 0;
         flagF = true;
      }

      if (step == 1) {
         pollKeys();
         // Any confirm key leaves the screen with delay 10. The save is only changed when the
         // selected entry is 15 or 16 and subPhase is 1.
         if ((key = findReleasedKey()) != 18 && key != 5 && key != 11) {
            if (key == 19) {
               nextState = 4;
               delayFrames = 10;
            }
         } else {
            if ((cellFlags[boardW] & 268435455) == 15) {
               switch(subPhase) {
               case 1:
                  hasSaveData = true;
                  advanceRound();
                  setStateFlagged(16, false);
                  break;
               default:
                  break;
               }
            } else if ((cellFlags[boardW] & 268435455) == 16) {
               switch(subPhase) {
               case 1:
                  clearRound();
                  hasSaveData = false;
                  advanceRound();
                  break;
               default:
                  break;
               }
            }

            nextState = 4;
            delayFrames = 10;
         }

         applyInput(true);
      }

      if (step == 2 && (flagF || dirty)) {
         this.prepareFrame();
         drawColorBox(-2147482328, -16711936, 100, MENU_Y);
         spriteSheets[16].drawString(screenGraphics, getText(10), SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2 - 30, 1);
         drawPromptAt(MENU_Y + 50);
         setClipRect(0, 0, screenWidth, screenHeight);
         flagF = false;
      }

   }
}
