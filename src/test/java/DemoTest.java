/*
 * The three tests share one emulator and run in name order, so each starts where the previous one
 * stopped. a_ watches the demo play and hand over to level 1. b_ returns to the menu and leaves a
 * new demo with fire. c_ ends that level with the key sequence. Running one test alone, or in
 * another order, does not give the state it expects.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest {

	@BeforeClass
	public static void startToMenu() throws Exception {
		Device.start();
		Device.toMenu(false);
	}

	private static void newGame() throws Exception {
		Device.choose(0);
		// State 9 with demoMode set marks the demo, and a non-null entType means its entities are
		// loaded.
		Device.waitFor("the demo", () -> GameCanvas.state == 9 && GameLevel.demoMode && GameLevel.entType != null);
	}

	@Test
	public void a_demoPlaysItselfAndItsEndLoadsTheLevel() throws Exception {
		newGame();
		// its script walks entity 3 to its twin 2, then entity 0 to its twin 1
		Device.waitFor("the first burst", () -> GameLevel.entType[3] < 0 && GameLevel.entType[2] < 0);
		assertTrue(GameLevel.demoMode);
		Device.waitFor("the second burst", () -> GameLevel.entType[1] < 0 && GameLevel.entType[0] < 0);
		// By Device.cellOf, 0xb3 = 11 × 16 + 3, that is row 11, column 3.
		assertEquals(0xb3, Device.cellOf(0));
		Device.waitForPlay();
		// After the demo, level 1 loads in full: 7 entities, against the demo's 4 seen in
		// NewGameTest.
		assertEquals(7, GameLevel.entityCount);
		assertEquals(1, GameLevel.levelNo);
	}

	@Test
	public void b_fireLeavesTheDemo() throws Exception {
		// back to the menu through the pause menu, and a new game again
		Device.pauseAndPick(4);
		Device.waitForMenu();
		newGame();
		// Fire cuts the demo short, and killCount 0 shows that no pair burst before the level
		// loaded.
		Device.press(Device.FIRE);
		Device.waitForPlay();
		assertEquals(7, GameLevel.entityCount);
		assertEquals(0, GameLevel.killCount);
	}

	@Test
	public void c_typedCodeEndsTheLevel() throws Exception {
		// The same sequence as CompleteTest.CODE.
		int[] code = {56, 55, 50, 50, 51, 50, 52, 56};
		for (int i = 0; i < code.length; i++) {
			Device.press(code[i]);
		}
		Device.waitFor("the level to end", () -> GameLevel.levelDone);
		// Level 2 is saved as soon as level 1 ends.
		assertArrayEquals(new byte[]{2}, RecordStorage.getEntry("level"));
	}
}
