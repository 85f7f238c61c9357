/*
 * Checks the boot path. Starting the real MIDlet through the emulator ends with notifyDestroyed,
 * recorded in Emu.destroyed. The game canvas moves on from state 1. Keys lead through state 2,
 * dialog 9, state 5 and state 6, where the menu entries and their labels are compared.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class BootTest {
	@After
	public void stop() throws Exception {
		Game.stop();
	}

	@Test
	public void realStartEndsAtTheProtectionCheck() throws Exception {
		Emu.start(Emu.create("GloftSUPU"));
		assertTrue(Emu.destroyed);
	}

	@Test
	public void gameCanvasLeavesTheFirstState() throws Exception {
		Game.start();
		assertTrue(Emu.until(() -> Game.state() != 1, 5000));
	}

	@Test
	public void bootsThroughSplashLoaderSoundQuestionAndTitleToTheMainMenu() throws Exception {
		Game.start();
		Game.waitState(2);
		Game.waitDialog(9);
		assertEquals(4, Game.get("previousState"));
		assertEquals(0, Game.get("actionResult"));
		Game.key(-1);
		assertEquals(1, Game.get("actionResult"));
		Game.key(Canvas.KEY_NUM5);
		Game.waitState(5);
		assertTrue((Boolean) Game.get("soundEnabled"));
		Game.key(Canvas.KEY_NUM5);
		Game.waitState(6);
		int[] items = (int[]) Game.get("menuEntries");
		int[] want = { 68, 69, 39, 73, 74, 75, 76, 77 };
		assertEquals(want.length, Game.get("entryCount"));
		// The mask clears the top four bits of each entry before its id is compared.
		for (int i = 0; i < want.length; i++) assertEquals(want[i], items[i] & 0x0FFFFFFF);
		assertEquals("Arcade", Game.label(68));
		assertEquals("Exit", Game.label(77));
	}
}
