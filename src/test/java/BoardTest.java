import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/* Board rules in a running arcade match: known gems are put in the well, the falling pair is given known gems and
 * hard-dropped with the up key (+10), then the game's own landing cycle resolves the well. Colours: 2 red, 3 green,
 * 4 blue, 5 yellow. Kinds: 0 plain, 1..5 counter, 6 crash, 7 diamond, 8 power gem cell. */
public class BoardTest {
	@Before
	public void match() throws Exception {
		// Each test starts from the menu in a fresh arcade match.
		Game.toMenu(false);
		Game.toMatch(false);
	}

	@After
	public void stop() throws Exception {
		Game.stop();
	}

	/** Column c from row `top` to the bottom: r g b y plain, R G B Y crash, 1..5 counter, P power gem, . empty. */
	static String col(int c, int top) throws Exception {
		StringBuilder s = new StringBuilder();
		for (int r = top; r < 27; r++) {
			Object t = Game.tile(c, r);
			// Colour minus 2 indexes the letter strings.
			int k = t == null ? -1 : Game.tileInt(t, "type"), i = t == null ? 0 : Game.tileInt(t, "color") - 2;
			s.append(k < 0 ? '.' : k == 0 ? "rgby".charAt(i) : k == 6 ? "RGBY".charAt(i) : k == 8 ? 'P' : (char) ('0' + k));
		}
		return s.toString();
	}

	static String phases(int row) throws Exception {
		String s = "";
		for (int c = 0; c < 6; c++)
			s += Game.tile(c, row) == null ? "." : "" + Game.tileInt(Game.tile(c, row), "phase");
		return s;
	}

	static int score() throws Exception {
		return (Integer) Game.get("score");
	}

	static int hp() throws Exception {
		return (Integer) Game.get("m_EnemyHp");
	}

	/** The opponent's attack rate (Levels column 2 for this opponent and stage), in 1/1000. */
	static int rate() throws Exception {
		int[][] base = (int[][]) Emu.get(Emu.cls("Levels"), "BASE_VALUES"), off = (int[][]) Emu.get(Emu.cls("Levels"), "LEVEL_OFFSETS");
		int i = (Integer) Game.get("opponentIndex");
		return base[((int[]) Game.get("opponentIds"))[i]][2] + off[i][2];
	}

	@Test
	public void crashGemClearsItsColourGroupAndWhatFallsChainsOn() throws Throwable {
		// a red crash gem lands beside three joined reds; then the green crash gem falls onto the green at column 3
		Game.well("..G...", "..r...", ".rrg..");
		int hp = hp();
		Game.drop(2, 6, 4, 0);
		// Rows 22..26 give five cells.
		for (int c = 0; c < 3; c++) assertEquals(".....", col(c, 22));
		assertEquals("....b", col(3, 22));
		assertEquals(2, Game.get("maxChain"));
		// 4 gems 400 + (4-2)*10; then 2 more 200 + (6-2)*10, and the empty last pass (6-2)*10 again; chain 2 = +200; drop +10
		assertEquals(420 + 240 + 40 + 200 + 10, score());
		// each pass attacks: 420 as is, 240 (<= 240) at 3/4, 40 (<= 120) at 1/2, times the opponent's rate
		int r = rate();
		// Integer division is done per pass, so the parts are summed separately: 240 * 3/4 is 180
		// and 40 * 1/2 is 20.
		assertEquals(420 * r / 1000 + 180 * r / 1000 + 20 * r / 1000, hp - hp());
	}

	@Test
	public void sameColourRectangleBecomesAPowerGemThatGrowsAndClearsForMore() throws Throwable {
		Game.well("..r...", "..rr..");
		Game.drop(2, 0, 4, 0); // red onto column 3 completes a 2 x 2
		// The phase gives each cell's place in the power gem: 7..9 along its top row and 1..3
		// along its bottom row, left to right.
		assertEquals("..79..", phases(25));
		assertEquals("..13..", phases(26));
		assertEquals("..bPP", col(3, 22));
		Game.step(-4);
		Game.drop(2, 0, 2, 0); // two reds upright in column 4 widen it to 3 x 2
		assertEquals("..789.", phases(25));
		assertEquals("..123.", phases(26));
		Game.step(-4);
		Game.step(-4);
		// Raised so the opponent cannot be beaten before the assertions run.
		Game.set("m_EnemyHp", 100000);
		int s = score();
		Game.drop(2, 6, 4, 0); // a red crash gem beside it at column 5
		assertEquals("...b", col(3, 23));
		assertEquals("....", col(4, 23));
		assertEquals("...b", col(5, 23));
		// 7 gems 700 + (7-2)*10 + power gem area 6 * 100; the last pass adds (7+6-2)*10; drop +10
		assertEquals(700 + 50 + 600 + 110 + 10, score() - s);
		assertEquals(6, ((int[]) Game.get("bestGroups"))[0]);
	}

	@Test
	public void diamondComesEvery24thPairAndClearsTheColourItLandsOn() throws Throwable {
		// The next pair generated is the 24th.
		Game.set("cycleIndex", 23);
		Game.drop(2, 0, 4, 0);
		Object d = ((Object[]) Game.get("nextPieces"))[1];
		assertEquals(7, Game.tileInt(d, "type"));
		Game.drop(2, 0, 4, 0); // it becomes the pivot of the next pair
		assertSame(d, Game.get("activePieceA"));
		Game.well("gr.g.g");
		int s = score(), hp = hp();
		Game.drop(4, 7, 2, 0); // a blue diamond onto the green at column 3
		assertEquals(".r.r..", "" + col(0, 26) + col(1, 26) + col(2, 26) + col(3, 26) + col(4, 26) + col(5, 26));
		// 4 gems 400 + 20, two colours +400, the empty last pass +20, drop +10; a diamond halves the attack
		assertEquals(850, score() - s);
		assertEquals(410 * rate() / 1000 + 10 * rate() / 1000, hp - hp());
	}

	@Test
	public void opponentsFullGaugeDropsCounterGemsThatCountDownAndClearBesideAClear() throws Throwable {
		int[] opp = (int[]) Game.get("opponentIds");
		int who = opp[(Integer) Game.get("opponentIndex")];
		int[][] base = (int[][]) Emu.get(Emu.cls("Levels"), "BASE_VALUES"), off = (int[][]) Emu.get(Emu.cls("Levels"), "LEVEL_OFFSETS");
		int gain = base[who][0] + off[(Integer) Game.get("opponentIndex")][0];
		Game.set("attackGauge", 0);
		Thread.sleep(300);
		int g = (Integer) Game.get("attackGauge"); // the gauge fills by the opponent's column-0 value each frame
		// Only whole per-frame gains can have been added.
		assertTrue(g > 0 && g % gain == 0);
		Game.well("......");
		Game.set("attackGauge", 830);
		Game.hold(-1, 0); // the gauge is full when this pair has landed: counter gems are due
		assertTrue(Emu.until(() -> (Integer) Game.get("counterGems") > 0 && Game.sub() == 0, 30000));
		int n = (Integer) Game.get("counterGems");
		Game.well("......");
		Game.drop(2, 0, 2, 0); // ... and fall after the next landing, one per column 0, 1, 2, 5, 4, 3, in the opponent's colours
		byte[][][] colours = (byte[][][]) Emu.get(Emu.cls("Levels"), "levelData");
		// The order in which counter gems fill the columns.
		int[] order = { 0, 1, 2, 5, 4, 3 };
		for (int i = 0; i < 6; i++) {
			int c = order[i], r = 0;
			while (r < 26 && Game.tile(c, r) == null) r++;
			Object t = Game.tile(c, r);
			if (i < n) {
				assertEquals(5, Game.tileInt(t, "type"));
				// The column's colour is taken from index 3 of the opponent's level data.
				assertEquals(colours[who][c][3], Game.tileInt(t, "color"));
			} else if (c != 3) assertNull(t); // column 3 holds the pair
		}
		assertEquals(0, Game.get("counterGems"));
		Game.drop(2, 0, 2, 0);
		// The counter drops from 5 to 4.
		assertEquals(4, Game.tileInt(Game.tile(0, 26), "type")); // one landing later
		int c = Game.tileInt(Game.tile(1, 26), "color");
		Object[][] b = Game.well("......");
		// Column, row, colour and kind of gem.
		b[1][26] = Game.gem(1, 26, c, 2);
		b[2][26] = Game.gem(2, 26, c, 0);
		Game.drop(c, 6, c, 0); // a crash gem clears the gem at column 2: the counter gem next to it goes too
		assertNull(Game.tile(1, 26));
		assertNull(Game.tile(2, 26));
	}
}
