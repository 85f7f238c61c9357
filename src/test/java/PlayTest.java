import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/* Playing from the main menu, keys through the canvas: character select, the pair's controls, winning (tally, next
 * opponent), losing (continue?), the ending after the ninth opponent, and a versus match. */
public class PlayTest {
	@Before
	public void menu() throws Exception {
		Game.toMenu(false);
	}

	@After
	public void stop() throws Exception {
		Game.stop();
	}

	/** Waits (a frame or two) for the pair to show the expected B - A offset and A's column. */
	static void pair(Object a, Object b, int column, int dx, int dy) throws Exception {
		// The wait result is ignored, and the asserts report the real offsets. dy -1 means B is
		// one row above A.
		Emu.until(() -> Game.tileInt(a, "column") == column && Game.tileInt(b, "column") - column == dx
				&& Game.tileInt(b, "row") - Game.tileInt(a, "row") == dy, 3000);
		assertEquals(column, Game.tileInt(a, "column"));
		assertEquals(dx, Game.tileInt(b, "column") - column);
		assertEquals(dy, Game.tileInt(b, "row") - Game.tileInt(a, "row"));
	}

	static int player() throws Exception {
		return (Integer) Game.get("m_playerChara");
	}

	static int opponent() throws Exception {
		return ((int[]) Game.get("opponentIds"))[(Integer) Game.get("opponentIndex")];
	}

	/** Presses the keys in turn and checks the cell (1..9) the cursor rests on after each. */
	static void moves(String field, int[] keys, int... cells) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			Game.key(keys[i]);
			int k = i;
			// The wait result is ignored; the assertion names the key that failed.
			Emu.until(() -> Game.get(field).equals(cells[k]), 3000);
			assertEquals("after key " + i, cells[i], Game.get(field));
		}
	}

	/** A red crash gem dropped beside two reds takes the last HP point: the match is won; the tally follows. */
	static void winToTally() throws Throwable {
		// Two reds at (0, 26) and (1, 26). The pair moves from column 3 to column 2, so the red
		// crash pivot A lands at (2, 26), next to them.
		Game.well("rr....");
		Game.set("m_EnemyHp", 1);
		Game.step(-3);
		Game.drop(2, 6, 4, 0);
		assertEquals(0, Game.get("m_EnemyHp"));
		Game.confirmResult(6);
		Game.waitState(22);
	}

	@Test
	public void characterSelectWrapsSkipsTheLockedNinthAndArcadeShufflesTheOpponents() throws Exception {
		Game.set("chara9Unlocked", false); // character 9 locked
		Game.toSelect(false);
		assertEquals(1, player());
		// KEY_NUM6 moves right like the arrow. From 8 the locked 9 is skipped, and the cursor
		// wraps to 7.
		moves("m_playerChara", new int[] { -3, -1, -2, -4, -1, Canvas.KEY_NUM6, Canvas.KEY_NUM6 }, 3, 6, 3, 1, 7, 8, 7);
		Game.key(-7);
		Game.waitState(6);
		Game.toSelect(false);
		Game.key(-5);
		Game.waitState(13);
		int[] ids = (int[]) Game.get("opponentIds");
		boolean[] seen = new boolean[10];
		// Cells 1..8 must all appear among ids[1..8]; the ninth opponent stays 9.
		for (int i = 1; i <= 8; i++) seen[ids[i]] = true;
		for (int c = 1; c <= 8; c++) assertTrue("opponent " + c, seen[c]);
		assertEquals(9, ids[9]);
		int first = (Integer) Game.get("opponentIndex");
		assertEquals(ids[1] == 1 ? 2 : 1, first); // the player's own character is skipped
	}

	@Test
	public void pairMovesRotatesWithWallKicksAndDrops() throws Throwable {
		Game.toMatch(false);
		Object a = Game.get("activePieceA"), b = Game.get("activePieceB");
		Emu.set(a, "type", (byte) 0);
		Emu.set(b, "type", (byte) 0);
		pair(a, b, 3, 0, -1); // B on top of the pivot A
		Game.step(-3); // a tap: one column
		pair(a, b, 2, 0, -1);
		Game.display().keyPressed(-4); // held: one column after another, up to the wall
		assertTrue(Emu.until(() -> Game.tileInt(a, "column") == 5, 10000));
		// Held on at the wall: the pair must stay in column 5.
		Thread.sleep(500);
		Game.display().keyReleased(-4);
		pair(a, b, 5, 0, -1);
		Game.hold(Canvas.KEY_STAR, 0); // one way: B turns to the left of A
		pair(a, b, 5, -1, 0);
		Game.hold(Canvas.KEY_POUND, 0); // the other way: back on top
		pair(a, b, 5, 0, -1);
		Game.hold(-5, 0); // the other way again, against the right wall: A is kicked left, B turns to its right
		pair(a, b, 4, 1, 0);
		Object[] next = ((Object[]) Game.get("nextPieces")).clone();
		int n = (Integer) Game.get("placedCount"), s = (Integer) Game.get("score");
		Game.hold(-2, 50); // a short soft drop does not land the pair
		assertEquals(n, Game.get("placedCount"));
		Game.hold(-2, 600); // held 300 ms or more: a hard drop, +10
		assertTrue(Emu.until(() -> (Integer) Game.get("placedCount") > n && Game.sub() == 0, 30000));
		assertEquals(s + 10, Game.get("score"));
		// Landed on the bottom row, A in column 4 and B in column 5.
		assertSame(a, Game.tile(4, 26));
		assertSame(b, Game.tile(5, 26));
		assertSame(next[1], Game.get("activePieceA")); // the previews are the next pair, at column 3
		assertSame(next[0], Game.get("activePieceB"));
		assertEquals(3, Game.tileInt(next[1], "column"));
		assertNotSame(next[1], ((Object[]) Game.get("nextPieces"))[1]);
		// Colours 2 and 3 match nothing, so both gems stay in column 3.
		Game.drop(2, 0, 3, 0); // the up key: a hard drop too
		assertEquals(s + 20, Game.get("score"));
		assertNotNull(Game.tile(3, 26));
		assertNotNull(Game.tile(3, 25));
	}

	@Test
	public void winningShowsTheTallyThenTheNextOpponent() throws Throwable {
		Game.toMatch(false);
		int index = (Integer) Game.get("opponentIndex"), won = (Integer) Game.get("score");
		int[][] best = (int[][]) Game.get("m_hiScoreValues");
		int before = best[0][player() - 1], total = (Integer) Game.get("m_totalScore");
		winToTally();
		// For example, index 1 gives a stage bonus of 3000.
		assertEquals((index + 2) * 1000, Game.get("stageBonus")); // stage bonus
		assertEquals((Integer) Game.get("maxChain") * 500, Game.get("chainBonus")); // chain bonus
		Object canvas = Game.get("instance");
		assertEquals(0, Emu.get(canvas, "gemBonus")); // gem bonus: no power gem
		int score = (Integer) Game.get("score");
		// The 500 is the chain bonus of a chain of 1, and the gem bonus is 0.
		assertEquals(score, (Integer) Emu.get(canvas, "scoreBeforeBonus") + (index + 2) * 1000 + 500);
		assertTrue(score > won);
		Game.key(-5);
		Game.waitState(13);
		assertEquals(total + score, Game.get("m_totalScore"));
		// The table only ever keeps the higher score.
		assertEquals(Math.max(before, total + score), best[0][player() - 1]);
		int next = (Integer) Game.get("opponentIndex");
		// An opponent equal to the player's character is skipped.
		assertEquals(((int[]) Game.get("opponentIds"))[index + 1] == player() ? index + 2 : index + 1, next);
		assertNotEquals(player(), opponent());
	}

	@Test
	public void losingAsksToContinueYesReplaysTheOpponentNoGoesToTheMenu() throws Throwable {
		Game.toMatch(false);
		int opp = opponent();
		for (int answer = 1; answer >= 0; answer--) {
			Game.well("...r..", "...g..", "...r..", "...g..", "...r..", "...g..", "...r..", "...g..", "...r..", "...g..", "...r..");
			// Colours 4 and 5 match neither r nor g in the stack (rows 16..26), so nothing clears.
			Game.drop(4, 0, 5, 0); // the pair stops at rows 15 and 14 of column 3
			Game.confirmResult(5);
			Game.waitState(24);
			Game.waitDialog(156);
			// The continue dialog starts on yes (1); up moves to no.
			assertEquals(1, Game.get("actionResult"));
			if (answer == 0) Game.key(-1);
			Game.key(-5);
			if (answer == 0) break;
			Game.waitState(13);
			assertEquals(opp, opponent());
			// A yes reloads the match with a fresh well.
			assertNull(Game.tile(3, 20));
			Game.key(-5);
			Game.waitSub(0);
		}
		Game.waitState(6);
	}

	@Test
	public void beatingTheNinthOpponentShowsTheEndingUnlocksCharacter9AndRollsTheCredits() throws Throwable {
		Game.set("chara9Unlocked", false);
		Game.toMatch(false);
		winToTally();
		Game.set("opponentIndex", 9); // as if this were the ninth opponent
		Game.key(-5);
		Game.waitState(23);
		assertTrue((Boolean) Game.get("chara9Unlocked"));
		assertFalse((Boolean) Game.get("hasProgress"));
		Game.key(-5);
		Game.waitState(15);
		assertTrue((Boolean) Game.get("endingCredits"));
		Game.key(-5);
		Game.waitState(25); // the stand-in portal is ready: its notice, then its screen
		Game.hold(-5, 0);
		Game.waitState(20);
		Game.key(-7);
		Game.waitState(6);
		Game.toSelect(false);
		// From 1, up wraps to 7, and right goes to 8, then 9.
		moves("m_playerChara", new int[] { -1, -4, -4 }, 7, 8, 9); // character 9 can be picked now
	}

	@Test
	public void versusPicksAnOpponentOffThePlayersCellPlaysOneMatchAndReturns() throws Throwable {
		Game.toSelect(true);
		assertEquals(1, Game.get("gameMode"));
		moves("m_rivalChara", new int[] { -5 }, 2); // second pick: its cursor starts one cell right of the player
		// menuTicks counts the picks made: 1 means the opponent pick.
		assertEquals(1, Game.get("menuTicks"));
		moves("m_rivalChara", new int[] { -3 }, 3); // from 2: 1 is the player's, so on to 3
		Game.key(-7); // back: to the first pick
		assertEquals(0, Game.get("menuTicks"));
		assertEquals(21, Game.state());
		moves("m_rivalChara", new int[] { -5 }, 2); // from 3 one cell right: 1, the player's, so on to 2
		Game.key(-5);
		Game.waitState(13);
		assertEquals(2, opponent());
		Game.key(-5);
		Game.waitSub(0);
		int old = ((int[][]) Game.get("m_hiScoreValues"))[1][0];
		winToTally();
		int score = (Integer) Game.get("score");
		Game.key(-5);
		Game.waitState(score > old ? 19 : 6);
		assertEquals(Math.max(old, score), ((int[][]) Game.get("m_hiScoreValues"))[1][0]);
	}
}
