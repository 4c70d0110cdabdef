/*
 * Opens help and then about from the menu, scrolls each page one line per arrow press, and closes
 * it with the right soft key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpAboutTest {

	@Test
	public void pagesScrollAndCloseWithBack() throws Exception {
		Device.start();
		Device.toMenu(false);
		Device.choose(3);
		Device.waitFor("the help page", () -> MainMenu.helpState == 2);
		Device.press(Device.DOWN);
		Device.press(Device.DOWN);
		assertEquals(2, MainMenu.textScroll);
		Device.press(Device.UP);
		assertEquals(1, MainMenu.textScroll);
		Device.press(Device.RIGHT_SOFT);
		Device.waitForMenu();
		assertEquals(8, MainMenu.helpState);
		// Closing resets the scroll, so the next page opens at its top.
		assertEquals(0, MainMenu.textScroll);

		Device.choose(4);
		Device.waitFor("the about page", () -> MainMenu.aboutState == 2);
		Device.press(Device.UP);
		// Up at the top leaves the scroll at 0, its floor.
		assertEquals(0, MainMenu.textScroll);
		// Twenty presses go past the page's range, so the scroll is held at its ceiling.
		for (int i = 0; i < 20; i++) {
			Device.press(Device.DOWN);
		}
		// stops with the last line on the page
		assertEquals(MainMenu.infoLines.length - MainMenu.visibleLines, MainMenu.textScroll);
		Device.press(Device.RIGHT_SOFT);
		Device.waitForMenu();
		assertEquals(8, MainMenu.aboutState);
	}
}
