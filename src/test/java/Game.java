import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/* Starts the game canvas behind the protection check, as GloftSUPU.loadGame()/runGame() do after the intro. */
public final class Game {
	static MIDlet midlet;
	static Class gc;

	/** Creates and starts the game canvas with the start counter raised, as the intro would. */
	static void start() throws Exception {
		midlet = Emu.create("GloftSUPU");
		gc = Emu.cls("GameCanvas");
		Emu.set(gc, "midlet", midlet);
		// The count the intro would leave behind; hideCanvas later sets 2, the count once the one
		// hideNotify the game ignores has been used up.
		Emu.set(gc, "startedCount", 1);
		Emu.call(midlet, "loadGame");
		Emu.call(midlet, "runGame");
	}

	/** Starts the game and goes through splash, loader, sound question (answered yes or no) and title to the main menu. */
	static void toMenu(boolean sound) throws Exception {
		start();
		waitDialog(9);
		if (sound) key(-1);
		Emu.key(Canvas.KEY_NUM5);
		waitState(5);
		Emu.key(Canvas.KEY_NUM5);
		waitState(6);
	}

	static void stop() throws Exception {
		if (midlet != null) Emu.stop();
		// Waits up to 3 s for the loop to report its end (loopState below 0), so the next test
		// does not start beside a running loop. A timeout is not reported.
		Emu.until(() -> (Integer) get("loopState") < 0, 3000);
		midlet = null;
	}

	static Object get(String field) throws Exception {
		return Emu.get(gc, field);
	}

	static int state() throws Exception {
		return (Integer) get("currentState");
	}

	static boolean dialog() throws Exception {
		return (Boolean) get("dialogOpen");
	}

	static void waitState(int s) throws Exception {
		// Also waits for initPending to clear, so the new state has finished setting up. The extra
		// 100 ms lets a frame pass. The error names the state actually reached.
		if (!Emu.until(() -> state() == s && !(Boolean) get("initPending"), 20000)) throw new AssertionError("state " + state() + ", not " + s);
		Thread.sleep(100);
	}

	static void waitDialog(int id) throws Exception {
		// Also waits for the fade to settle (fadeDirection 0), so the next key meets an open
		// dialog.
		if (!Emu.until(() -> dialog() && (Integer) get("actionId") == id && (Integer) get("fadeDirection") == 0, 20000))
			throw new AssertionError("no dialog " + id + " in state " + state());
	}

	/** Presses and releases a key, then lets the game loop see it. */
	static void key(int code) throws Exception {
		Emu.key(code);
		// 150 ms lets the game loop run a frame and see both the press and the release.
		Thread.sleep(150);
	}

	static String label(int id) throws Exception {
		return ((String[]) get("labels"))[id];
	}

	// --- record store, keys held over a frame, the match, hide/show ---
	static final String STORE = "SampleApp_v003";

	/** Record 1 of the game's record store (MicroEmulator's memory store, shared by the whole test JVM), or null. */
	static byte[] record() throws Exception {
		// The emulator must be set up before RecordStore can be used, even before any start.
		emulator();
		// Opening with create true makes a missing store empty, so the result is null, never an
		// exception.
		javax.microedition.rms.RecordStore s = javax.microedition.rms.RecordStore.openRecordStore(STORE, true);
		try {
			return s.getNumRecords() > 0 ? s.getRecord(1) : null;
		} finally {
			s.closeRecordStore();
		}
	}

	/** Empties the game's record store, then stores data (if not null) as record 1. */
	static void record(byte[] data) throws Exception {
		emulator();
		try {
			// A missing store already counts as empty.
			javax.microedition.rms.RecordStore.deleteRecordStore(STORE);
		} catch (javax.microedition.rms.RecordStoreNotFoundException e) {
		}
		javax.microedition.rms.RecordStore s = javax.microedition.rms.RecordStore.openRecordStore(STORE, true);
		// The store was just created again, so this first record gets id 1, the one record()
		// reads.
		if (data != null) s.addRecord(data, 0, data.length);
		s.closeRecordStore();
	}

	/** Sets up the emulator (as Emu.create does first), so that the record store can be reached before a start. */
	private static void emulator() throws Exception {
		// init is private, so it is called by reflection. It is static, hence the null target.
		java.lang.reflect.Method m = Emu.class.getDeclaredMethod("init");
		m.setAccessible(true);
		m.invoke(null);
	}


	/**
	 * The platform hiding the game canvas (an incoming call, another screen): its hideNotify. On the device the intro canvas's
	 * own hideNotify used up the one the game ignores (startedCount 1 -> 2); the harness starts without the intro, so the count
	 * is raised the same way here.
	 */
	static void hideCanvas() throws Exception {
		// Must be raised before hideNotify, or the game would take this call as the one it
		// ignores.
		Emu.set(gc, "startedCount", 2);
		Emu.call(get("instance"), "hideNotify");
	}

	/** The platform showing the game canvas again: its showNotify. */
	static void showCanvas() throws Exception {
		Emu.call(get("instance"), "showNotify");
	}

	// ---- the match: keys held over frames, its sub-state, known gems in the well ----

	static org.microemu.DisplayAccess display() {
		return org.microemu.MIDletBridge.getMIDletAccess(Emu.midlet).getDisplayAccess();
	}

	/** Presses a key until the game has seen it held (a quick tap inside one frame is only "released"), ms more, then releases it. */
	static void hold(int code, long ms) throws Exception {
		// the game's key index: arrows and fire 1..5, '0'..'9' 6..15, '*' 16, '#' 17, soft keys 18, 19
		int k = code < 0 ? (code >= -5 ? -code : 12 - code) : code == 42 ? 16 : code == 35 ? 17 : code - 42;
		display().keyPressed(code);
		// The wait result is not checked; a key the game never sees shows up later as a failed
		// wait or assertion.
		Emu.until(() -> ((byte[]) get("keyStates"))[k] > 0, 5000);
		Thread.sleep(ms);
		display().keyReleased(code);
		// Gives the loop time to see the release before the next key.
		Thread.sleep(150);
	}

	/** The match sub-state (screenMode): 0 falling, 1 intro, 4 landing, 5 lost, 6 won, 14 ready. */
	static int sub() throws Exception {
		return (Byte) get("screenMode");
	}

	static void waitSub(int s) throws Exception {
		// The match is state 13. A sub-state seen in any other state does not count.
		if (!Emu.until(() -> state() == 13 && sub() == s, 30000)) throw new AssertionError("sub-state " + sub() + " in state " + state() + ", not " + s);
	}

	/** From the main menu to character select: Arcade (a saved run answered "new run") or Versus. */
	static void toSelect(boolean versus) throws Exception {
		// Down moves the cursor from Arcade to Versus.
		if (versus) key(-2);
		key(-5);
		// A saved run opens dialog 20 before character select (21).
		Emu.until(() -> state() == 21 || dialog(), 20000);
		if (dialog()) {
			waitDialog(20);
			// Dialog 20 starts on "continue". Down picks no, a new run.
			key(-2);
			key(-5);
		}
		waitState(21);
	}

	/** From the main menu to the first falling pair (in versus the opponent is the next cell). */
	static void toMatch(boolean versus) throws Exception {
		toSelect(versus);
		key(-5);
		// The second fire picks the opponent, one cell right of the player.
		if (versus) key(-5);
		waitState(13);
		// Fire skips the intro banner (sub-state 1), so the pair starts falling.
		key(-5);
		waitSub(0);
	}

	static void set(String field, Object v) throws Exception {
		Emu.set(gc, field, v);
	}

	/** A new gem of colour 2..5 (red, green, blue, yellow) and kind (0 plain, 1..5 counter, 6 crash, 7 diamond) at (col, row). */
	static Object gem(int col, int row, int color, int type) throws Throwable {
		// a method handle: Class.newInstance, used often, makes the JDK define an accessor class in the MIDlet loader, which fails
		Object t = java.lang.invoke.MethodHandles.publicLookup().findConstructor(Emu.cls("Tile"), java.lang.invoke.MethodType.methodType(void.class)).invoke();
		Emu.set(t, "column", (byte) col);
		Emu.set(t, "row", (byte) row);
		Emu.set(t, "color", (byte) color);
		Emu.set(t, "type", (byte) type);
		return t;
	}

	/** Puts a new well in place, from rows like "..rr.." (bottom row last; r g b y plain, R G B Y crash gems). */
	static Object[][] well(String... rows) throws Throwable {
		// Tile[6][27], indexed [column][row]; row 26 is the bottom.
		Object[][] b = (Object[][]) java.lang.reflect.Array.newInstance(Emu.cls("Tile"), 6, 27);
		for (int i = 0; i < rows.length; i++)
			for (int c = 0; c < 6; c++) {
				int k = "rgbyRGBY".indexOf(rows[i].charAt(c));
				// Rows are aligned to the bottom. For example, well("rr....") puts two red plain
				// gems (colour 2, type 0) at (0, 26) and (1, 26). 'R' gives k 4, so colour 2 and
				// type 6, a crash gem.
				if (k >= 0) b[c][27 - rows.length + i] = gem(c, 27 - rows.length + i, 2 + k % 4, k / 4 * 6);
			}
		set("board", b);
		return b;
	}

	/** Gives the falling pair's pivot A (lower) and B known gems, hard-drops it and waits until the landing is resolved. */
	static void drop(int colorA, int typeA, int colorB, int typeB) throws Exception {
		set("attackGauge", 0); // keeps the opponent's gauge from dropping counter gems meanwhile
		Object a = get("activePieceA"), b = get("activePieceB");
		Emu.set(a, "color", (byte) colorA);
		Emu.set(a, "type", (byte) typeA);
		Emu.set(b, "color", (byte) colorB);
		Emu.set(b, "type", (byte) typeB);
		// Counted before the drop; a higher count proves this pair landed.
		int n = (Integer) get("placedCount");
		// The up key is a hard drop.
		hold(-1, 0);
		// Sub-state 4 is the landing, so anything else in state 13 means it has been resolved.
		if (!Emu.until(() -> (Integer) get("placedCount") > n && state() == 13 && sub() != 4, 30000)) throw new AssertionError("no landing");
	}

	/** Holds a direction key until the pair starts its one-column slide, then waits for the slide to end. */
	static void step(int code) throws Exception {
		Object a = get("activePieceA");
		display().keyPressed(code);
		// A non-zero offX means the slide has begun. Releasing now gives exactly one column.
		Emu.until(() -> tileInt(a, "offX") != 0, 5000);
		display().keyReleased(code);
		Emu.until(() -> tileInt(a, "offX") == 0, 5000);
	}

	/** Waits for the win (6) or lose (5) frames to show their result animation, then confirms. */
	static void confirmResult(int s) throws Exception {
		waitSub(s);
		// 8 after a win, 10 after a loss. The wait result is not checked before the confirm key.
		Emu.until(() -> (Integer) Emu.get(get("effectSprite"), "anim") == (s == 6 ? 8 : 10), 10000);
		key(-5);
	}

	static Object tile(int col, int row) throws Exception {
		return ((Object[][]) get("board"))[col][row];
	}

	static int tileInt(Object t, String f) throws Exception {
		return ((Number) Emu.get(t, f)).intValue();
	}
}
