/*
 * Boots the game through Game, walks the main menu and its screens with key codes, and asserts on
 * the game's static fields read through Game.get. Each key takes effect a frame later, so the
 * tests follow a press by a wait on a state, dialog or field rather than reading at once. The
 * record store outlives a test, so any test that depends on saved data writes its own record
 * first, and the @After method empties it again.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/* The main menu and the screens it opens, walked with keys from a booted game. */
public class MenuTest {
	/**
	 * BACK is -7, which Game.hold's table maps to key index 19, a soft key.
	 */
	static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, BACK = -7;

	@After
	public void stop() throws Exception {
		// Stopping first waits for the loop to end (loopState below 0), so nothing writes the
		// record while it is emptied below.
		Game.stop();
		// Only the About test puts this property; removing it keeps other tests from seeing a
		// version.
		Emu.app.remove("MIDlet-Version");
		Game.record(null);
	}

	static int sel() throws Exception {
		return (Integer) Game.get("selectedIndex");
	}

	static int item() throws Exception {
		// The top four bits of an entry carry flags (entry 2 is 0x60000000 | 39, and a disabled
		// entry is negative), so masking leaves the label id.
		return ((int[]) Game.get("menuEntries"))[sel()] & 0x0FFFFFFF;
	}

	/** Waits (the loop sees keys a frame later) until got answers want, then asserts it. */
	static void expect(Object want, Callable<Object> got) throws Exception {
		// The wait's result is ignored on purpose: the assertion after it gives the failure
		// message with both values.
		Emu.until(() -> want.equals(got.call()), 5000);
		assertEquals(want, got.call());
	}

	static void expect(Object want, String field) throws Exception {
		expect(want, () -> Game.get(field));
	}

	static void open(int id, int state) throws Exception {
		// The cap of 9 stops the loop if id never comes up as the cursor wraps; the wrong item is
		// then confirmed and waitState fails.
		for (int i = 0; i < 9 && item() != id; i++) Game.key(DOWN);
		Game.key(FIRE);
		Game.waitState(state);
	}

	static void keys(int... codes) throws Exception {
		for (int c : codes) Game.key(c);
	}

	static void waitClosed() throws Exception {
		assertTrue(Emu.until(() -> !Game.dialog() && (Integer) Game.get("fadeDirection") == 0, 10000));
	}

	static void waitMessage(int label) throws Exception {
		// Compares by reference: messageText must be the very String held in labels.
		assertTrue(Emu.until(() -> Game.dialog() && Game.label(label) == Game.get("messageText"), 10000));
	}

	/** The 89-byte record: unlock, run in progress, character, opponent index, 9 opponents, total, 2 x 9 scores. */
	static byte[] saved(int unlock, int chara, int total, int arcadeScore, int versusScore) {
		byte[] r = new byte[89];
		r[0] = (byte) unlock;
		r[1] = 1;
		r[2] = (byte) chara;
		r[3] = 2;
		for (int i = 0; i < 9; i++) r[4 + i] = (byte) (i + 1);
		int[] v = { total, arcadeScore, versusScore };
		// Scores are little-endian ints: the total at 13, arcade scores at 17 + 4 * (chara - 1),
		// versus 36 bytes later; chara 5 with arcade 5000 (0x1388) writes 0x88 at 33 and 0x13 at
		// 34.
		int[] at = { 13, 17 + 4 * (chara - 1), 17 + 36 + 4 * (chara - 1) };
		for (int k = 0; k < 3; k++)
			for (int i = 0; i < 4; i++) r[at[k] + i] = (byte) (v[k] >> 8 * i);
		return r;
	}

	@Test
	public void cursorWrapsScrollsThreeRowsAndIsRemembered() throws Exception {
		Game.toMenu(false);
		// Up from the first item wraps to the last (77), which scrolls the list to offset 5.
		Game.key(UP);
		expect(77, MenuTest::item);
		expect(5, "scrollOffset");
		Game.key(DOWN);
		expect(68, MenuTest::item);
		expect(0, "scrollOffset");
		keys(DOWN, DOWN, DOWN);
		expect(1, "scrollOffset");
		open(75, 14);
		Game.key(BACK);
		Game.waitState(6);
		expect(75, MenuTest::item);
		expect(3, "scrollOffset");
	}

	@Test
	public void soundItemsOfTheOptionsSwitchSoundAndBackReturns() throws Exception {
		Game.start();
		Game.waitDialog(9);
		// Back leaves the sound question open; only fire answers it.
		Game.key(BACK);
		assertTrue(Game.dialog());
		Game.key(FIRE);
		Game.waitState(5);
		Game.key(FIRE);
		Game.waitState(6);
		open(73, 7);
		expect(10, MenuTest::item);
		Game.key(FIRE);
		Game.waitState(9);
		expect(16, MenuTest::item);
		Game.key(UP);
		Game.key(FIRE);
		Game.waitState(7);
		expect(true, "soundEnabled");
		expect(16, "currentTrack");
		Game.key(FIRE);
		Game.waitState(9);
		expect(15, MenuTest::item);
		keys(DOWN, FIRE);
		Game.waitState(7);
		expect(false, "soundEnabled");
		Game.key(BACK);
		Game.waitState(6);
		expect(73, MenuTest::item);
	}

	@Test
	public void resetDataIsDisabledWithoutSavedData() throws Exception {
		Game.record(null);
		Game.toMenu(false);
		open(73, 7);
		Game.key(DOWN);
		// With no saved data, down cannot reach the reset item, so the cursor stays on entry 0.
		expect(0, MenuTest::sel);
		assertTrue(((int[]) Game.get("menuEntries"))[1] < 0);
	}

	@Test
	public void resetDataAsksThenWipesAndSavesTheRecord() throws Exception {
		byte[] before = saved(1, 5, 1234, 5000, 700);
		Game.record(before);
		Game.toMenu(false);
		open(73, 7);
		Game.key(DOWN);
		expect(45, MenuTest::item);
		Game.key(FIRE);
		Game.waitDialog(48);
		// Back and then fire on the default answer both leave the record unchanged; only down
		// (actionResult 1) and fire wipe it.
		Game.key(BACK);
		waitClosed();
		Game.key(FIRE);
		Game.waitDialog(48);
		Game.key(FIRE);
		waitClosed();
		assertArrayEquals(before, Game.record());
		Game.key(FIRE);
		Game.waitDialog(48);
		Game.key(DOWN);
		expect(1, "actionResult");
		Game.key(FIRE);
		waitMessage(49);
		byte[] after = Game.record();
		assertEquals(0, after[0]);
		assertEquals(0, after[1]);
		// Bytes 2..12 are not checked here.
		for (int i = 13; i < 89; i++) assertEquals(0, after[i]);
		assertFalse((Boolean) Game.get("chara9Unlocked") || (Boolean) Game.get("hasProgress"));
		Game.key(FIRE);
		assertTrue(Game.dialog());
		Game.key(BACK);
		waitClosed();
		assertEquals(7, Game.state());
		expect(0, MenuTest::sel);
		assertTrue(((int[]) Game.get("menuEntries"))[1] < 0);
	}

	@Test
	public void helpPagesStopAtBothEndsAndBackReturnsToTheMenu() throws Exception {
		Game.toMenu(false);
		open(75, 14);
		Game.key(UP);
		expect(126, "helpLabel");
		Game.key(DOWN);
		expect(Game.label(127), "shownText");
		// Twenty presses are more than the pages, so the label must stop at the last one, 146.
		for (int i = 0; i < 20; i++) Game.key(Canvas.KEY_NUM8);
		expect(146, "helpLabel");
		Game.key(BACK);
		Game.waitState(6);
	}

	@Test
	public void aboutShowsTheMidletVersionScrollingAndBackReturns() throws Exception {
		Emu.app.put("MIDlet-Version", "1.0.0");
		Game.toMenu(false);
		open(76, 15);
		assertTrue(((String) Game.get("shownText")).contains("Version 1.0.0"));
		assertTrue(Emu.until(() -> (Integer) Game.get("m_ScrollOffset") >= 2, 10000));
		Game.key(BACK);
		Game.waitState(6);
		assertNull(Game.get("m_scrollImage"));
	}

	@Test
	public void highScoresOpenOnTheSavedCharacterAndSwitchTables() throws Exception {
		Game.record(saved(1, 5, 0, 5000, 700));
		Game.toMenu(false);
		open(74, 19);
		// The high-score grid is three by three: saved character 5 sits at cell (1, 1), and right
		// then down reaches (2, 2), character 9.
		expect(5, "m_PlayerCharaHighscore");
		expect(1, "m_hiScoreSelectX");
		expect(1, "m_hiScoreSelectY");
		int[][] scores = (int[][]) Game.get("m_hiScoreValues");
		// Row 0 holds arcade scores, row 1 versus, indexed by character - 1.
		assertEquals(5000, scores[0][4]);
		assertEquals(700, scores[1][4]);
		Game.key(Canvas.KEY_STAR);
		expect(1, "m_hiScoreMode");
		Game.key(Canvas.KEY_POUND);
		expect(0, "m_hiScoreMode");
		keys(RIGHT, DOWN);
		expect(9, "m_PlayerCharaHighscore");
		Game.key(BACK);
		Game.waitState(6);
	}

	@Test
	public void highScoresWithoutSavedCharacterFollowTheCursorAndSkipTheLockedNinth() throws Exception {
		Game.record(null);
		Game.toMenu(false);
		open(74, 19);
		expect(1, "m_PlayerCharaHighscore");
		keys(UP, RIGHT);
		// Up wraps to the bottom row, character 7; right goes to 8, then past the locked 9 back to
		// 7 at column 0.
		expect(8, "m_PlayerCharaHighscore");
		Game.key(RIGHT);
		expect(7, "m_PlayerCharaHighscore");
		expect(0, "m_hiScoreSelectX");
		Game.key(BACK);
		Game.waitState(6);
	}

	@Test
	public void exitDialogCancelAndNoReturnYesEndsTheMidlet() throws Exception {
		Game.toMenu(false);
		for (int i = 0; i < 9 && item() != 77; i++) Game.key(DOWN);
		Game.key(FIRE);
		Game.waitDialog(21);
		Game.key(BACK);
		waitClosed();
		// Back cancels the exit question with actionResult 2, and fire on the default answer keeps
		// the midlet running.
		expect(2, "actionResult");
		Game.key(FIRE);
		Game.waitDialog(21);
		Game.key(FIRE);
		waitClosed();
		assertEquals(6, Game.state());
		assertFalse(Emu.destroyed);
		Game.key(FIRE);
		Game.waitDialog(21);
		Game.key(DOWN);
		Game.key(FIRE);
		assertTrue(Emu.until(() -> Emu.destroyed, 10000));
	}

	@Test
	public void cheatSequencesShowTheirMessagesAndTheThirdUnlocksCharacterNine() throws Exception {
		Game.record(null);
		Game.toMenu(false);
		keys(Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM3, Canvas.KEY_NUM3);
		waitMessage(50);
		Game.key(FIRE);
		waitClosed();
		keys(Canvas.KEY_NUM6, Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM1, Canvas.KEY_NUM4, Canvas.KEY_NUM2);
		// This sequence opens no dialog, unlike the ones before and after it.
		assertFalse(Game.dialog());
		keys(Canvas.KEY_NUM6, Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM2);
		waitMessage(51);
		Game.key(FIRE);
		waitClosed();
		assertFalse((Boolean) Game.get("chara9Unlocked"));
		keys(Canvas.KEY_NUM1, Canvas.KEY_NUM9, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
		expect(true, "chara9Unlocked");
	}

	@Test
	public void moreGamesItemOpensTheRendererScreenAndBackReturns() throws Exception {
		Game.toMenu(false);
		assertEquals(0x60000000 | 39, ((int[]) Game.get("menuEntries"))[2]);
		open(39, 20);
		// The renderer screen shows label 17 through the Renderer class's static text; up, right
		// and fire do not leave it.
		expect(Game.label(17), () -> Emu.get(Emu.cls("Renderer"), "text"));
		keys(UP, RIGHT, FIRE);
		assertEquals(20, Game.state());
		Game.key(BACK);
		Game.waitState(6);
	}

	@Test
	public void afterTheCreditsTheNoticeLeadsToTheRendererScreen() throws Exception {
		Game.record(saved(0, 5, 1234, 0, 0));
		Game.toMenu(false);
		Emu.set(Game.gc, "endingCredits", true);
		open(76, 15);
		Game.key(FIRE);
		Game.waitState(25);
		expect(Game.label(159), "shownText");
		Game.hold(FIRE, 0);
		Game.waitState(20);
		// The saved total of 1234 (0x04D2) has a low byte of 0xD2, so a zero here shows the total
		// was cleared.
		assertEquals(0, Game.record()[13]);
		Game.key(BACK);
		Game.waitState(6);
	}
}
