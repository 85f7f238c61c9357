import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/* The pause menu, the save record (high scores, a run left in progress), sound by priority, hide/show. */
public class PauseSaveTest {
	static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, PAUSE = -6, BACK = -7;

	@Before
	public void freshSave() throws Exception {
		// Arcade then starts at character select without dialog 20, and no run from an earlier
		// class leaks in.
		Game.record(null);
	}

	@After
	public void stop() throws Exception {
		Game.stop();
		Game.record(null);
	}

	/** Arcade from the main menu (cursor on it), the character `right` cells right of the first, into the match's intro. */
	static void arcade(int right) throws Exception {
		// The cursor must be on Arcade, and no saved run may exist, or dialog 20 comes first.
		Game.key(FIRE);
		Game.waitState(21);
		for (int i = 0; i < right; i++) Game.key(RIGHT);
		Game.key(FIRE);
		Game.waitState(13);
	}

	/** Skips the intro banner: the run is saved there (arcade), then pairs fall. */
	static void play() throws Exception {
		assertTrue(Emu.until(() -> {
			// Fire is pressed only while the banner shows, so no extra key reaches the match.
			if (Game.sub() == 1) Game.key(FIRE);
			return Game.sub() == 0;
		}, 20000));
	}

	/** Wins the match with the in-game key code 1 9 8 6 and goes on to the tally (state 22). */
	static void win() throws Exception {
		// Each key is held until the game sees it held; a tap inside one frame would only count as
		// released.
		for (int k : new int[] { Canvas.KEY_NUM1, Canvas.KEY_NUM9, Canvas.KEY_NUM8, Canvas.KEY_NUM6 }) Game.hold(k, 0);
		assertTrue(Emu.until(() -> Game.sub() == 6, 10000));
		assertTrue(Emu.until(() -> {
			// Keeps confirming until the match is left, whatever the result animation takes.
			Game.key(Canvas.KEY_NUM5);
			return Game.state() != 13;
		}, 20000));
		Game.waitState(22);
	}

	static void pause() throws Exception {
		Game.key(PAUSE);
		Game.waitState(10);
	}

	/** From the pause menu with the cursor on its first item: item i, confirmed. */
	static void pauseItem(int i) throws Exception {
		for (int k = 0; k < i; k++) Game.key(DOWN);
		Game.key(FIRE);
	}

	/** Answers the open yes/no dialog: yes (up toggles from the default no) or no. */
	static void answer(boolean yes) throws Exception {
		if (yes) Game.key(UP);
		Game.key(FIRE);
	}

	static int get(String f) throws Exception {
		return ((Number) Game.get(f)).intValue();
	}

	static int opponent() throws Exception {
		return ((int[]) Game.get("opponentIds"))[get("opponentIndex")];
	}

	static int le32(byte[] r, int at) {
		// The top byte is not masked, so its sign becomes the sign of the int.
		return r[at] & 0xff | (r[at + 1] & 0xff) << 8 | (r[at + 2] & 0xff) << 16 | r[at + 3] << 24;
	}

	@Test
	public void pauseResumeSoundAndHelpReturnToTheMatchWhereItWas() throws Exception {
		Game.toMenu(false);
		arcade(0);
		play();
		pause();
		int[] items = (int[]) Game.get("menuEntries");
		int[] want = { 55, 10, 78, 75, 36, 77 };
		assertEquals(want.length, get("entryCount"));
		for (int i = 0; i < want.length; i++) assertEquals(want[i], items[i] & 0x0FFFFFFF);
		Object board = Game.get("board"), pair = Game.get("activePieceA");
		int score = get("score");

		pauseItem(0); // resume
		Game.waitState(13);
		assertSame(board, Game.get("board"));
		assertSame(pair, Game.get("activePieceA"));
		assertEquals(score, get("score"));

		pause();
		pauseItem(1); // sound: off -> on
		Game.waitState(12);
		// The sound submenu opens on the current setting: 1 (off) here, 0 (on) later.
		assertEquals(1, get("subPhase"));
		assertEquals(1, get("selectedIndex"));
		Game.key(UP);
		Game.key(FIRE);
		Game.waitState(10);
		assertTrue((Boolean) Game.get("soundEnabled"));
		assertEquals(1, get("selectedIndex"));
		Game.key(FIRE); // sound: on -> off
		Game.waitState(12);
		assertEquals(0, get("selectedIndex"));
		Game.key(DOWN);
		Game.key(FIRE);
		Game.waitState(10);
		assertFalse((Boolean) Game.get("soundEnabled"));

		// Two downs from item 1 (sound) reach item 3, help.
		Game.key(DOWN);
		Game.key(DOWN);
		Game.key(FIRE); // help
		Game.waitState(14);
		Game.key(DOWN);
		assertEquals(127, get("helpLabel"));
		Game.key(BACK);
		Game.waitState(10);
		assertEquals(3, get("selectedIndex"));

		Game.key(BACK); // back resumes too
		Game.waitState(13);
		assertSame(pair, Game.get("activePieceA"));
		assertEquals(0, Game.sub());
	}

	@Test
	public void restartReloadsTheMatchQuitAndExitAskFirst() throws Exception {
		Game.toMenu(false);
		arcade(0);
		play();
		pause();
		Object board = Game.get("board");
		pauseItem(2);
		Game.waitDialog(78);
		// The restart dialog starts on no (0).
		assertEquals(0, get("actionResult"));
		answer(false);
		assertTrue(Emu.until(() -> !Game.dialog(), 5000));
		Game.waitState(10);
		assertSame(board, Game.get("board"));
		Game.key(FIRE);
		Game.waitDialog(78);
		answer(true);
		Game.waitState(13);
		assertNotSame(board, Game.get("board"));
		assertEquals(1, Game.sub());
		assertEquals(0, get("score"));

		play();
		pause();
		pauseItem(4); // quit to the main menu (yes: see the tests below)
		Game.waitDialog(57);
		Game.key(BACK);
		assertTrue(Emu.until(() -> !Game.dialog(), 5000));
		assertEquals(2, get("actionResult"));
		Game.waitState(10);
		// Down from quit (item 4) to exit (item 5).
		Game.key(DOWN); // exit
		Game.key(FIRE);
		Game.waitDialog(21);
		answer(false);
		assertTrue(Emu.until(() -> !Game.dialog(), 5000));
		Game.waitState(10);
		assertFalse(Emu.destroyed);
		Game.key(FIRE);
		Game.waitDialog(21);
		answer(true);
		assertTrue(Emu.until(() -> Emu.destroyed, 10000));
	}

	@Test
	public void aHighScoreAndARunInProgressAreKeptWhenTheGameIsStartedAgain() throws Exception {
		Game.toMenu(false);
		arcade(1); // character 2
		play();
		win();
		Game.key(FIRE); // tally done: high score saved, next opponent
		Game.waitState(13);
		int total = get("m_totalScore");
		assertTrue(total > 0);
		byte[] r = Game.record();
		assertEquals(89, r.length);
		// Character 2's arcade best is at 17 + 4 * (2 - 1).
		assertEquals(total, le32(r, 17 + 4 * 1));
		play(); // the run is saved as the intro ends
		int index = get("opponentIndex"), opponent = opponent();
		assertTrue(index > 1);
		r = Game.record();
		assertArrayEquals(new byte[] { 0, 1, 2, (byte) index }, new byte[] { r[0], r[1], r[2], r[3] });
		// Opponent ids 1..9 are stored at bytes 4..12, so index i is at 3 + i.
		assertEquals(opponent, r[3 + index]);
		assertEquals(total, le32(r, 13));
		pause();
		pauseItem(4);
		Game.waitDialog(57);
		answer(true);
		Game.waitState(6);
		Game.stop();

		Game.toMenu(false); // started again: fresh statics, the same record store
		// Four downs from Arcade reach high scores (74).
		for (int i = 0; i < 4; i++) Game.key(DOWN);
		Game.key(FIRE); // high scores
		Game.waitState(19);
		assertEquals(total, ((int[][]) Game.get("m_hiScoreValues"))[0][1]);
		assertEquals(0, get("m_hiScoreMode"));
		// Character 2 is cell (1, 0): 0 * 3 + 1 + 1.
		assertEquals(1, get("m_hiScoreSelectX"));
		assertEquals(0, get("m_hiScoreSelectY"));
		Game.key(RIGHT); // browsing other characters does not change the saved run
		assertEquals(3, get("m_PlayerCharaHighscore"));
		Game.key(BACK);
		Game.waitState(6);

		// Four ups back to Arcade; dialog 20 starts on continue (1).
		for (int i = 0; i < 4; i++) Game.key(UP);
		Game.key(FIRE); // arcade
		Game.waitDialog(20);
		assertEquals(1, get("actionResult"));
		Game.key(FIRE); // yes: continue
		Game.waitState(13);
		assertEquals(2, get("m_playerChara"));
		assertEquals(index, get("opponentIndex"));
		assertEquals(opponent, opponent());
		assertEquals(total, get("m_totalScore"));
		assertEquals(1, Game.sub());
	}

	@Test
	public void aVersusGameBeforeLeavesTheSavedArcadeRunsOpponentsAlone() throws Throwable {
		Game.toMenu(false);
		Game.toMatch(true);
		PlayTest.winToTally();
		Game.key(FIRE);
		// State 19 (high scores) comes first only when the versus score is a new best.
		assertTrue(Emu.until(() -> Game.state() == 19 || Game.state() == 6, 20000));
		if (Game.state() == 19) Game.key(BACK);
		Game.waitState(6);
		// Back at the menu the cursor is still on Versus.
		Game.key(UP); // from Versus
		Game.toSelect(false);
		Game.key(FIRE);
		Game.waitState(13);
		play();
		win();
		Game.key(FIRE); // the second opponent: the run is saved as its intro ends
		Game.waitState(13);
		play();
		int index = get("opponentIndex"), opponent = opponent();
		// Cloned so the comparison is made against the values of this moment.
		int[] ids = ((int[]) Game.get("opponentIds")).clone();
		pause();
		pauseItem(4);
		Game.waitDialog(57);
		answer(true);
		Game.waitState(6);
		Game.key(FIRE);
		Game.waitDialog(20);
		Game.key(FIRE); // yes: continue
		Game.waitState(13);
		assertEquals(index, get("opponentIndex"));
		assertEquals(opponent, opponent());
		assertArrayEquals(ids, (int[]) Game.get("opponentIds"));
	}

	@Test
	public void dialog20NoStartsARunOverAndBackKeepsIt() throws Exception {
		Game.toMenu(false);
		arcade(0);
		play();
		pause();
		pauseItem(4);
		Game.waitDialog(57);
		answer(true);
		Game.waitState(6);
		// Quitting leaves the run marked in progress (byte 1).
		assertEquals(1, Game.record()[1]);

		Game.key(FIRE);
		Game.waitDialog(20);
		Game.key(BACK);
		assertTrue(Emu.until(() -> !Game.dialog(), 5000));
		// Gives a wrong state change time to show before the check.
		Thread.sleep(300);
		assertEquals(6, Game.state());
		assertTrue((Boolean) Game.get("hasProgress"));
		Game.key(FIRE);
		Game.waitDialog(20);
		Game.key(DOWN);
		Game.key(FIRE); // no: a new run from character select
		Game.waitState(21);
		assertFalse((Boolean) Game.get("hasProgress"));
		assertEquals(0, get("m_totalScore"));
	}

	/** Stands in for the audio device's player on channel 0: playing until `state` is changed, closed by the game's stop. */
	static final class Channel {
		int state = Player.STARTED;
		/**
		 * getState reports `state`, and close sets it to CLOSED. A proxy may not return null for a
		 * primitive, so the long methods get 0 and the rest null.
		 */
		final Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class }, (p, m, a) -> {
			if (m.getName().equals("getState")) return state;
			if (m.getName().equals("close")) state = Player.CLOSED;
			return m.getReturnType() == long.class ? 0L : null;
		});

		Channel() throws Exception {
			// Replaces whatever the game put in channel 0.
			channels()[0] = player;
		}
	}

	static Object[] channels() throws Exception {
		return (Object[]) Emu.get(Emu.cls("Animation"), "channels");
	}

	static int track() throws Exception {
		return get("currentTrack");
	}

	/** Hard-drops the falling pair and waits until it has landed and the next one falls. */
	static void drop() throws Exception {
		int placed = get("placedCount");
		Game.hold(UP, 0);
		assertTrue(Emu.until(() -> get("placedCount") > placed && Game.sub() == 0, 10000));
	}

	@Test
	public void soundPlaysByThePriorityTableOnlyWhileOn() throws Exception {
		Game.toMenu(true);
		assertEquals(0, track()); // title music
		arcade(0);
		play();
		// The opponent's music is track 3 plus its id.
		int music = 3 + opponent();
		assertEquals(music, track()); // the opponent's music; character select asked 1 before
		Channel playing = new Channel();
		for (int i = 0; i < 2; i++) {
			drop(); // a landing effect (20, priority 2) does not cut the music (priority 1)
			assertEquals(music, track());
		}
		playing.state = Player.PREFETCHED; // the music ends: the frame's updateAll releases it
		assertTrue(Emu.until(() -> channels()[0] == null, 5000));
		// The effect plays only once the channel is free; up to three landings are tried.
		for (int i = 0; i < 3 && track() != 20; i++) drop();
		assertEquals(20, track());

		pause(); // stops the sound
		assertNull(channels()[0]);
		pauseItem(1);
		Game.waitState(12);
		assertEquals(16, track()); // the pause menu's confirm sound
		Channel effect = new Channel();
		Game.key(DOWN);
		Game.key(FIRE); // sound off stops what plays
		Game.waitState(10);
		assertEquals(Player.CLOSED, effect.state);
		assertNull(channels()[0]);
		// The cursor is back on item 1, so three downs reach quit.
		pauseItem(3);
		Game.waitDialog(57);
		answer(true);
		Game.waitState(6);
		assertEquals(16, track()); // neither the confirm sound nor the menu music while off
		assertNull(channels()[0]);
	}

	@Test
	public void hidingAndShowingTheCanvasPausesAndResumesTheMatch() throws Exception {
		Game.toMenu(true);
		arcade(0);
		Game.hideCanvas(); // during the intro banner: no pause menu afterwards
		Game.showCanvas();
		int frames = get("elapsedFrames");
		// More than five frames after showing prove the loop runs on.
		assertTrue(Emu.until(() -> get("elapsedFrames") > frames + 5, 5000));
		assertEquals(13, Game.state());
		assertEquals(1, Game.sub());

		play();
		Channel music = new Channel();
		Object pair = Game.get("activePieceA");
		Game.hideCanvas();
		assertTrue((Boolean) Game.get("suspended"));
		assertEquals(Player.CLOSED, music.state);
		assertNull(channels()[0]);
		// Frames counted after 200 ms must not change over the next 500 ms.
		Thread.sleep(200);
		int hidden = get("elapsedFrames");
		Thread.sleep(500);
		assertEquals(hidden, get("elapsedFrames")); // the loop stands still
		assertEquals(13, Game.state());

		Game.showCanvas();
		assertFalse((Boolean) Game.get("suspended"));
		Game.waitState(10); // message 4: the match pauses itself
		assertSame(pair, Game.get("activePieceA"));
		// The screen size is unchanged by hiding and showing.
		assertEquals(128, get("screenWidth"));
		assertEquals(160, get("screenHeight"));
		Game.key(FIRE);
		Game.waitState(13);
		assertSame(pair, Game.get("activePieceA"));
	}
}
