import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {

	@Test
	public void savedLevelAddsContinueAndTheCursorWraps() throws Exception {
		Device.start();
		// a level above 1 saved before the menu loads
		Device.waitFor("the sound question", () -> GameCanvas.state == 3);
		RecordStorage.putEntry("level", new byte[]{2});
		RecordStorage.saveToStore();
		Device.toMenu(false);
		assertEquals(7, MainMenu.menuTexts.length);
		// continue on top, with its own icon; exit at the bottom
		Device.waitForPixel(120, 141, 0x1e6428);
		Device.waitForPixel(120, 243, 0xb42828);
		assertEquals(0, MainMenu.menuCursor);
		Device.press(Device.UP);
		assertEquals(6, MainMenu.menuCursor);
		Device.press(Device.DOWN);
		assertEquals(0, MainMenu.menuCursor);
		Device.press(Device.DOWN);
		assertEquals(1, MainMenu.menuCursor);
		// a released soft key leaves no bit behind, so fire still opens the entry
		Device.press(Device.RIGHT_SOFT);
		Device.press(Device.FIRE);
		Device.waitFor("the new game", () -> GameCanvas.state == 8 || GameCanvas.state == 9);
	}
}
