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
		Emu.set(gc, "startedCount", 1);
		Emu.call(midlet, "loadGame");
		Emu.call(midlet, "runGame");
	}

	/** Starts the game and goes through splash, loader, sound question (answered no) and title to the main menu. */
	static void toMenu() throws Exception {
		start();
		waitDialog(9);
		Emu.key(Canvas.KEY_NUM5);
		waitState(5);
		Emu.key(Canvas.KEY_NUM5);
		waitState(6);
	}

	static void stop() throws Exception {
		if (midlet != null) Emu.stop();
		Emu.until(() -> (Integer) get("loopState") < 0, 3000);
		midlet = null;
	}

	static Object get(String field) throws Exception {
		return Emu.get(gc, field);
	}

	static int state() throws Exception {
		return (Integer) get("ballY");
	}

	static boolean dialog() throws Exception {
		return (Boolean) get("gameActive");
	}

	static void waitState(int s) throws Exception {
		if (!Emu.until(() -> state() == s && !(Boolean) get("initPending"), 20000)) throw new AssertionError("state " + state() + ", not " + s);
		Thread.sleep(100);
	}

	static void waitDialog(int id) throws Exception {
		if (!Emu.until(() -> dialog() && (Integer) get("actionId") == id && (Integer) get("inputMode") == 0, 20000))
			throw new AssertionError("no dialog " + id + " in state " + state());
	}

	/** Presses and releases a key, then lets the game loop see it. */
	static void key(int code) throws Exception {
		Emu.key(code);
		Thread.sleep(150);
	}

	static String label(int id) throws Exception {
		return ((String[]) get("labels"))[id];
	}

	// --- record store, keys held over a frame, the match, hide/show (issues 4 and 6) ---
	static final String STORE = "SampleApp_v003";

	/** Record 1 of the game's record store (MicroEmulator's memory store, shared by the whole test JVM), or null. */
	static byte[] record() throws Exception {
		emulator();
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
			javax.microedition.rms.RecordStore.deleteRecordStore(STORE);
		} catch (javax.microedition.rms.RecordStoreNotFoundException e) {
		}
		javax.microedition.rms.RecordStore s = javax.microedition.rms.RecordStore.openRecordStore(STORE, true);
		if (data != null) s.addRecord(data, 0, data.length);
		s.closeRecordStore();
	}

	/** Sets up the emulator (as Emu.create does first), so that the record store can be reached before a start. */
	private static void emulator() throws Exception {
		java.lang.reflect.Method m = Emu.class.getDeclaredMethod("init");
		m.setAccessible(true);
		m.invoke(null);
	}


	/** Presses a key, keeps it down until a frame has seen it held, then releases it (for "held" and "first frame down" keys). */
	static void holdKey(int code) throws Exception {
		org.microemu.DisplayAccess d = org.microemu.MIDletBridge.getMIDletAccess(Emu.midlet).getDisplayAccess();
		d.keyPressed(code);
		Emu.until(() -> {
			for (byte b : (byte[]) get("activeLines")) if (b > 0) return true;
			return false;
		}, 5000);
		d.keyReleased(code);
		Thread.sleep(150);
	}

	/** The match's sub-state (screenMode): 1 intro, 14 ready, 0 falling, 4 landing, 5 lost, 6 won. */
	static int subState() throws Exception {
		return ((Number) get("screenMode")).intValue();
	}

	/**
	 * The platform hiding the game canvas (an incoming call, another screen): its hideNotify. On the device the intro canvas's
	 * own hideNotify used up the one the game ignores (startedCount 1 -> 2); the harness starts without the intro, so the count
	 * is raised the same way here.
	 */
	static void hideCanvas() throws Exception {
		Emu.set(gc, "startedCount", 2);
		Emu.call(get("instance"), "hideNotify");
	}

	/** The platform showing the game canvas again: its showNotify. */
	static void showCanvas() throws Exception {
		Emu.call(get("instance"), "showNotify");
	}
}
