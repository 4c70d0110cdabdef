/*
 * Opens the exit question twice from the menu. Moving to "no" and firing returns to the menu;
 * firing on the first item, "yes", ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

	/** The highlight bar's centre lies on the icon drawn from y top, 14 pixels high. */
	private static void assertBarOn(String icon, int top) {
		// With icons at 224 and 240, a bar centre of 224 to 237 means "yes" and 240 to 253 means
		// "no".
		assertTrue("bar at " + MainMenu.panelTargetY + " on " + icon, MainMenu.panelTargetY >= top && MainMenu.panelTargetY < top + 14);
	}

	@Test
	public void noReturnsToTheMenuAndYesEndsTheMidlet() throws Exception {
		Device.start();
		Device.toMenu(false);
		Device.choose(5);
		Device.waitFor("the exit question", () -> MainMenu.exitState == 2);
		assertBarOn("yes", 224);
		Device.press(Device.DOWN);
		assertBarOn("no", 240);
		Device.press(Device.FIRE);
		Device.waitForMenu();
		// 8 is the state the page keeps after it closes back to the menu.
		assertEquals(8, MainMenu.exitState);

		Device.choose(5);
		Device.waitFor("the exit question", () -> MainMenu.exitState == 2);
		Device.press(Device.FIRE);
		Device.waitFor("the MIDlet to end", () -> GameMidlet.instance == null);
		// The canvas state becomes -1 once the MIDlet has ended.
		assertEquals(-1, GameCanvas.state);
	}
}
