import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements GameConstants, Levels, Runnable {
	private static byte m_GoalTimer;
	private static int m_GameMode;
	private static int m_Amount;
	private static boolean m_Suspend;
	private static int m_WScore;
	private static int m_PlayerScore;
	private static int m_AttackTotal;
	private static int m_Level;
	private static int m_BiggestBlock;
	private static int m_IsTurn;
	private static int m_DamageContact;
	private static int[] m_BlockRecords;
	private static int[] m_MatrixPos;
	private static int m_AllClearCount;
	private static Tile[][] m_Wells;
	private static Tile m_Item;
	private static int m_Destroy;
	private static int m_PlayerCharaHighscore;
	private static int m_EnemyHp;
	private static int m_Defense;
	private static int m_PlayerChara;
	private static int[] m_CharaLevels;
	private static boolean m_HalveAttack;
	private static Sprite m_MenuFont;
	private static Sprite m_FaceSprite;
	private boolean m_Started;
	private static byte m_Flash;
	private static int[][] m_RankingScore;
	private static int m_hiScoreSelectX;
	private static int m_hiScoreSelectY;
	private static boolean m_Paused;
	private static int m_Combo;
	private static int m_Renda;
	private static Animation m_AnimPlayer;
	private static Animation m_AnimEnemy;
	private static Animation m_AnimGameEvent;
	private static boolean m_SoundOn;
	private static boolean m_VibrateOn;
	private static boolean m_NeedsRepaint;
	private static int[] m_MainMenu;
	private static int[] m_TitleMenu;
	private static int[] m_CurrentMenu;
	private static int m_TimerLimit;
	private static boolean m_KeyLocked;
	private static boolean m_KeyRepeat;
	private static int[] m_OptionMenu;
	private static int[] m_MenuCursors;
	private static int[] m_MenuItems;
	private static int m_MenuCursor;
	private static int m_SubState;
	private static int m_Transition;
	private static boolean m_Status;
	private static boolean m_HasScroll;
	private static int m_Drop;
	private static int m_Line;
	private static boolean m_Blinking;
	private static boolean m_Shaking;
	private static int[] m_EffectX;
	private static int[] m_EffectY;
	private static Sprite m_EffectSprite;
	private static int m_ScrollY;
	private static int m_ScrollLine;
	private static int m_ScrollCount;
	private static int m_ScrollOffset;
	private static Image m_Image;
	private static Graphics m_Graphics;
	private static boolean m_IsSmall;
	private static boolean m_MusicOn;
	private static int m_Level2;
	private static int[] m_CharaFrames;
	private static boolean m_IsPlus;
	public static Sprite[] m_Sprites;
	private static String m_SystemMessage;
	private static int m_ControlMode;
	private static int m_OrderCount;
	private static short[] m_LineBreaks;
	private static boolean m_Show;
	public static Graphics m_Screen;
	private static boolean m_Redraw;
	private static int m_ScreenWidth;
	private static int m_ScreenHeight;
	private static byte[] m_TextData;

	/**
	 * Scores the tiles marked for clearing in the 6x27 well: 100 per marked tile in a group-2..5
	 * colour, 10 per marked kind 1..5 tile, then size, colour and all-clear bonuses. In modes 0..2
	 * the attack part of the score is applied to m_EnemyHp.
	 */
	private static void calculateScore() {
		byte b = 0;
		byte b2 = 0;
		for (int i = 0; i < 4; i++) {
			m_MatrixPos[i] = 0;
		}
		for (int i = 0; i < 6; i++) {
			for (int i2 = 0; i2 < 27; i2++) {
				// Marked tiles of group 2..5 land here whatever their kind. The else branch only
				// catches marked tiles of kind 1..5 that failed this test, so no tile is counted
				// twice.
				if (m_Wells[i][i2] != null && m_Wells[i][i2].m_Marked) {
					if (m_Wells[i][i2].m_Piece == 7) {
						// measure the block from its corner piece
						byte w = 0;
						byte h = 0;
						// Walks right until piece 9 and down until piece 1. These loops assume a
						// well-formed block; a missing edge piece would run past the well bounds.
						while (m_Wells[i + w][i2].m_Piece != 9) {
							w++;
						}
						while (m_Wells[i][i2 + h].m_Piece != 1) {
							h++;
						}
						// Area of the block, e.g. w=2 and h=1 give 3*2 = 6 cells. m_IsTurn holds
						// it only briefly.
						m_IsTurn = (w + 1) * (h + 1);
						m_DamageContact += m_IsTurn;
						// Group must be 2..5 here, or the index falls outside m_MatrixPos.
						m_MatrixPos[m_Wells[i][i2].m_Group - 2] += m_IsTurn;
					}
					m_Destroy++;
					m_Amount++;
					// Each bit records that a group took part. Later tiles of the same group fall
					// through all branches and leave b2 unchanged.
					if (m_Wells[i][i2].m_Group == 2 && (b2 & 1) == 0) {
						b2 = (byte) (b2 | 1);
					} else if (m_Wells[i][i2].m_Group == 3 && (b2 & 2) == 0) {
						b2 = (byte) (b2 | 2);
					} else if (m_Wells[i][i2].m_Group == 4 && (b2 & 4) == 0) {
						b2 = (byte) (b2 | 4);
					} else if (m_Wells[i][i2].m_Group == 5 && (b2 & 8) == 0) {
						b2 = (byte) (b2 | 8);
					}
					m_WScore += 100;
					m_PlayerScore += 100;
				} else if (m_Wells[i][i2] != null
						&& m_Wells[i][i2].m_Kind >= 1
						&& m_Wells[i][i2].m_Kind <= 5
						&& m_Wells[i][i2].m_Marked) {
					m_Destroy++;
					m_Amount++;
					m_WScore += 10;
					m_PlayerScore += 10;
				}
				if (m_Wells[i][i2] != null) {
					// Counts every tile still in the well, marked or not. Marked tiles are removed
					// only after this runs, so b is 0 only when the well was already empty.
					b++;
				}
			}
		}
		for (int i = 0; i < 4; i++) {
			if (m_BlockRecords[i] < m_MatrixPos[i]) {
				m_BlockRecords[i] = m_MatrixPos[i];
			}
			if (m_BiggestBlock < m_MatrixPos[i]) {
				m_BiggestBlock = m_MatrixPos[i];
			}
		}
		// Chain bonus, e.g. 5 tiles destroyed give (5-2)*10 = 30. When m_Destroy is exactly 2,
		// this adds (2-2)*10 = 0.
		if (m_Destroy > 1) {
			m_WScore += (m_Destroy - 2) * 10;
			m_PlayerScore += (m_Destroy - 2) * 10;
		}
		int colors = 0;
		if ((b2 & 1) != 0) {
			colors++;
		}
		if ((b2 & 2) != 0) {
			colors++;
		}
		if ((b2 & 4) != 0) {
			colors++;
		}
		if ((b2 & 8) != 0) {
			colors++;
		}
		// A multi-colour bonus needs at least two groups, e.g. three give 600.
		if (colors > 1) {
			m_WScore += colors * 200;
			m_PlayerScore += colors * 200;
		}
		int rate;
		// The bracket is set by total block area: 8 cells give 100 each (800), while 20 cells give
		// 200 each (4000).
		if (m_DamageContact <= 8) {
			rate = 100;
		} else if (m_DamageContact <= 15) {
			rate = 150;
		} else if (m_DamageContact <= 24) {
			rate = 200;
		} else if (m_DamageContact <= 35) {
			rate = 250;
		} else if (m_DamageContact <= 48) {
			rate = 300;
		} else {
			rate = 350;
		}
		m_WScore += rate * m_DamageContact;
		m_PlayerScore += rate * m_DamageContact;
		// Block area is also counted as destroyed tiles. It must be reset to zero afterwards,
		// because the field accumulates across calls.
		m_Destroy += m_DamageContact;
		m_Amount += m_DamageContact;
		m_DamageContact = 0;
		if (b == 0) {
			m_AllClearCount++;
			// The all-clear bonus grows with each all-clear: 600, then 1200, and so on.
			m_WScore += m_AllClearCount * 600;
			m_PlayerScore += m_AllClearCount * 600;
		}
		if (m_GameMode == 0 || m_GameMode == 1 || m_GameMode == 2) {
			if (m_HalveAttack) {
				m_PlayerScore /= 2;
				m_HalveAttack = false;
			}
			// Small attacks are scaled down by bracket. For example, a score of 100 gives 100/10 =
			// 10 ≤ 12, so it becomes 100*500/1000 = 50. Scores of 310 and above pass through
			// unchanged.
			if (m_PlayerScore / 10 <= 12) {
				m_PlayerScore = m_PlayerScore * 500 / 1000;
			} else if (m_PlayerScore / 10 <= 18) {
				m_PlayerScore = m_PlayerScore * 625 / 1000;
			} else if (m_PlayerScore / 10 <= 24) {
				m_PlayerScore = m_PlayerScore * 750 / 1000;
			} else if (m_PlayerScore / 10 <= 30) {
				m_PlayerScore = m_PlayerScore * 875 / 1000;
			}
			if (m_Defense > 0) {
				// defense absorbs part of the attack
				int reduced = m_PlayerScore - m_Defense * 50;
				if (reduced < 0) {
					m_PlayerScore = 0;
				} else {
					m_PlayerScore = reduced;
					if (m_Defense <= 0) {
						m_Defense = 0;
					}
				}
			}
			// The character rate is applied in thousandths, so a rate of 1000 deals the score
			// unchanged. The enemy HP is clamped at 0 below.
			m_EnemyHp -= m_PlayerScore * getCharaRate(m_CharaLevels[m_PlayerChara], 2, m_PlayerChara) / 1000;
			m_AttackTotal += m_PlayerScore;
			m_PlayerScore = 0;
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
				if (m_Wells[i][i2] != null && m_Wells[i][i2].m_Marked) {
					m_Wells[i][i2] = null;
					m_Flash = 1;
				}
			}
		}
	}
	
	/**
	 * True from the last frame onward, so a one-frame animation counts as complete immediately.
	 */
	private static boolean isComplete(Animation animFx) {
		if (animFx.frame() >= animFx.frameCount() - 1) {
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
				if (m_Wells[i][i2] != null && m_Wells[i][i2].m_Kind == 6) {
					// Neighbours are found from the tile's stored m_Col and m_Row, not from the
					// loop indices, so these must stay in sync with the tile's position in
					// m_Wells.
					byte col = m_Wells[i][i2].m_Col;
					byte row = m_Wells[i][i2].m_Row;
					byte group = m_Wells[i][i2].m_Group;
					if (m_Wells[i][i2].m_Row > 0 && m_Wells[col][row - 1] != null
							&& m_Wells[col][row - 1].m_Group == group
							&& (m_Wells[col][row - 1].m_Kind < 1 || m_Wells[col][row - 1].m_Kind > 5)
							&& m_Wells[col][row - 1].m_Kind != 10) {
						return true;
					} else if (m_Wells[i][i2].m_Row < 26 && m_Wells[col][row + 1] != null
							&& m_Wells[col][row + 1].m_Group == group
							&& (m_Wells[col][row + 1].m_Kind < 1 || m_Wells[col][row + 1].m_Kind > 5)
							&& m_Wells[col][row + 1].m_Kind != 10) {
						return true;
					} else if (m_Wells[i][i2].m_Col < 5 && m_Wells[col + 1][row] != null
							&& m_Wells[col + 1][row].m_Group == group
							&& (m_Wells[col + 1][row].m_Kind < 1 || m_Wells[col + 1][row].m_Kind > 5)
							&& m_Wells[col + 1][row].m_Kind != 10) {
						return true;
					} else if (m_Wells[i][i2].m_Col > 0 && m_Wells[col - 1][row] != null
							&& m_Wells[col - 1][row].m_Group == group
							&& (m_Wells[col - 1][row].m_Kind < 1 || m_Wells[col - 1][row].m_Kind > 5)
							&& m_Wells[col - 1][row].m_Kind != 10) {
						return true;
					}
				} else if (m_Wells[i][i2] != null && m_Wells[i][i2].m_Kind == 7) {
					return true;
				}
			}
		}
		return false;
	}

	private void updateState(int flag) {
		switch (flag) {
		case 0:
			setupMenu(1, m_OptionMenu, 3);
			changeState(2, 0, false);
			m_ControlMode = 1;
			m_OrderCount = 0;
			m_Show = true;
			break;
		case 3:
			m_MenuCursors[1] = m_MenuCursor;
			break;
		case 1:
			if (m_HasScroll) {
				m_HasScroll = false;
				m_OrderCount = 0;
				m_ControlMode = 1;
				// Only this m_Drop/m_Line result wipes the stored settings and rankings. A 2x9
				// array is zeroed before saving.
				if (m_Drop == 48 && m_Line == 1) {
					m_MusicOn = false;
					m_IsSmall = false;
					m_Level = 0;
					for (int i2 = 0; i2 < 2; i2++) {
						for (int i3 = 0; i3 < 9; i3++) {
							m_RankingScore[i2][i3] = 0;
						}
					}
					saveRecords();
					saveRecords();
					m_MenuCursor = 0;
					showMessage(getText(49));
					m_Status = true;
				}
			} else {
				updateKeys();
				int j = findReleasedKey();
				if (j == 18 || j == 5 || j == 11) {
					// The top four bits of a menu item are masked off, so only the low 28 bits
					// identify the entry.
					if ((m_MenuItems[m_MenuCursor] & 0xfffffff) == 45) {
						m_SubState = 2;
						showDialog(48, 0, true);
					} else if ((m_MenuItems[m_MenuCursor] & 0xfffffff) == 10) {
						m_SubState = 4;
						m_TimerLimit = 9;
						m_Transition = 1;
					}
				} else if (j == 19) {
					m_SubState = 4;
					m_TimerLimit = 6;
				}
			}
			refreshScreen(true);
			break;
		case 2:
			if (m_Show || m_Redraw) {
				setClipRect(0, 0, m_ScreenWidth, m_ScreenHeight);
				m_Screen.setColor(0);
				fillRectOnCanvas(0, 0, m_ScreenWidth, m_ScreenHeight);
				if (!m_Status) {
					m_Sprites[16].setFrame(1);
					m_Sprites[16].drawLabel(m_Screen,
							getText(73), GameConstants.SCREEN_WIDTH / 2, 5, 1);
					m_Sprites[16].setFrame(0);
					drawBar(-2147482328, -16711936, 100, GameConstants.MENU_BASE_Y);
					drawMenuItems(GameConstants.MENU_BASE_Y + 50);
					setClipRect(0, 0, m_ScreenWidth, m_ScreenHeight);
				}
				m_Show = false;
			}
			break;
		}
	}

	private static void drawScrollBackground() {
		if (m_Graphics == null) {
			return;
		}
		// Clipping keeps the scrolled buffer inside the 124-pixel band that starts at y=20.
		m_Screen.setClip(0, 20, GameConstants.SCREEN_WIDTH, 124);
		
		// the buffer is drawn twice so the scroll wraps around
		m_Screen.drawImage(m_Image, 0, 8 - m_ScrollY, 20);
		
		// The second copy sits one buffer height (136) further down, so the area the first copy
		// leaves uncovered is filled.
		m_Screen.drawImage(m_Image, 0, 8 + (136 - m_ScrollY), 20);
		
		m_Screen.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
	}
	
	private static void drawScrollText() {
		if (m_Graphics == null) {
			return;
		}
		m_Graphics.setColor(-805305048);
		// Clears the 14-pixel strip at m_ScrollY before the next line is drawn into it.
		m_Graphics.fillRect(0, m_ScrollY, GameConstants.SCREEN_WIDTH, 14);
		m_Sprites[16].setFrame(0);
		m_Sprites[16].drawLines(m_Graphics, m_SystemMessage,
				m_LineBreaks, GameConstants.SCREEN_WIDTH / 2, m_ScrollLine
						* 12, m_ScrollOffset, 1,
				17);
		m_ScrollOffset++;
		m_ScrollCount++;
	}

	private static void initScrollBuffer() {
		// Height 136 must match the wrap offset used in drawScrollBackground.
		m_Image = Image.createImage(GameConstants.BUFFER_WIDTH, 136);
		m_Graphics = m_Image.getGraphics();
		m_Graphics.setColor(-805305048);
		m_Graphics
				.fillRect(0, 0, GameConstants.BUFFER_WIDTH, 136);
		m_ScrollY = 0;
		m_ScrollLine = 0;
		m_ScrollCount = 0;
		m_ScrollOffset = 0;
	}
	
	private static void releaseScrollBuffer() {
		// Both fields are nulled so the draw methods return early and the buffer can be collected.
		m_Graphics = null;
		m_Image = null;
		System.gc();
	}

	private void updateMenu(int flag) {
		switch (flag) {
		case 0:
			loadRecords();
			System.out.println("m_PlayerCharaHighscore: " + m_PlayerCharaHighscore);
			System.out.println("m_hiScoreSelectX: " + m_hiScoreSelectX);
			System.out.println("m_hiScoreSelectY: " + m_hiScoreSelectY);
			System.out.println("MODE " + m_Level2);
			if (m_PlayerCharaHighscore != 0) {
				// m_PlayerCharaHighscore runs 1..9 across a 3x3 grid. For example, 5 gives row 1,
				// column 1.
				m_hiScoreSelectY = (m_PlayerCharaHighscore - 1) / 3;
				m_hiScoreSelectX = (m_PlayerCharaHighscore - 1) % 3;
			}
			m_FaceSprite = m_Sprites[9];
			prepareMenu();
			changeState(2, -1, false);
			break;

		case 1:
			if (m_GoalTimer == 13) {
				if (isReleased(18)
						|| isReleased(5)
						|| isReleased(19)
						|| isReleased(11)) {
					m_GoalTimer = 0;
					changeState(0, 2, false);
				}
				break;
			}
			if (isReleased(19)) {
				m_SubState = 0;
				m_TimerLimit = 6;
				m_CurrentMenu = m_TitleMenu;
				changeScene(4);
				break;
			}
			if (isReleased(17)) {
				// Both keys flip m_Level2 between the two ranking tables.
				m_Level2 = (m_Level2 == 1) ? 0 : 1;
				break;
			}
			if (isReleased(16)) {
				m_Level2 = (m_Level2 == 1) ? 0 : 1;
				break;
			}
			// cursor up; the ninth slot is skipped while it is locked
			if (isReleased(1)
					|| isReleased(8)) {
				// The cursor moves wrap around the grid, and each change to x or y keeps
				// m_PlayerCharaHighscore in step (±1 per column, ±3 per row). When m_IsSmall is
				// false, slot 9 is stepped past.
				if (m_hiScoreSelectY != 0) {
					m_hiScoreSelectY--;
					m_PlayerCharaHighscore -= 3;
				} else {
					m_hiScoreSelectY += 2;
					m_PlayerCharaHighscore += 6;
					if (!m_IsSmall && m_PlayerCharaHighscore == 9) {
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
					if (!m_IsSmall && m_PlayerCharaHighscore == 9) {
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
					if (!m_IsSmall && m_PlayerCharaHighscore == 9) {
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
					if (!m_IsSmall && m_PlayerCharaHighscore == 9) {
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
			GameCanvas instance = this;
			drawBackground();
			m_MenuFont.setFrame(1);
			m_MenuFont.drawLabel(m_Screen, getText(74), GameConstants.SCREEN_WIDTH >> 1,
					14, 3);
			m_MenuFont.setFrame(0);
			if (m_Level2 == 0) {
				m_MenuFont.drawLabel(m_Screen,
						getText(68), GameConstants.SCREEN_WIDTH >> 1, 24,
						3);
			} else {
				m_MenuFont.drawLabel(m_Screen,
						getText(69), GameConstants.SCREEN_WIDTH >> 1, 24,
						3);
			}
			drawText(16, 0,
					Levels.levelNames[m_PlayerCharaHighscore - 1], 22, 33,
					20);
			drawText(16, 0, "" + formatScore(m_RankingScore[m_Level2][m_PlayerCharaHighscore - 1]),
					GameConstants.RANKING_LEFT_X, 33, 20);
			drawSelection(m_hiScoreSelectX, m_hiScoreSelectY);
			m_Sprites[3].paint(m_Screen, 0, 32, 17, 0);
			m_Sprites[3].paint(m_Screen, 1, GameConstants.RANKING_RIGHT_X, 17, 0);
			if (m_GoalTimer == 13) {
				instance.drawPopup();
			}
			break;

		case 3:
			closeScene(0);
			break;
		}
	}

	private static void drawSelection(int x, int y) {
		int col = 45;
		for (int i = 0; i < 3; i++) {
			int row = 22;
			for (int i2 = 0; i2 < 3; i2++) {
				// Grid cells are 28 pixels apart and start at (22,45). These are the same offsets
				// used for the cursor position below.
				m_FaceSprite.setFrame(m_CharaFrames[i * 3 + i2]);
				m_FaceSprite.paint(m_Screen, i * 3 + i2, row, col,
						0);
				// When m_IsSmall is false, frame index 9 is drawn on top of cell 8 as well.
				if ((i * 3) + i2 == 8 && !m_IsSmall) {
					m_FaceSprite.paint(m_Screen, (i * 3) + i2 + 1,
							row, col, 0);
				}
				row += 28;
			}
			col += 28;
		}

		m_AnimPlayer.setPosition(22 + x * 28, 45 + y * 28);
		m_AnimPlayer.refresh();

		if (m_GameMode == 1 && m_IsPlus) {
			m_AnimEnemy.setPosition(22 + 28 * m_Combo, 45
					+ 28 * m_Renda);
			m_AnimEnemy.refresh();
		}
	}
}
