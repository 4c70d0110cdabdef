import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {

	@Test
	public void noReturnsToTheMenuAndYesEndsTheMidlet() throws Exception {
		Device.start();
		Device.toMenu(false);
		Device.choose(5);
		Device.waitFor("the exit question", () -> MainMenu.exitState == 2);
		Device.press(Device.DOWN);
		Device.press(Device.FIRE);
		Device.waitForMenu();
		assertEquals(8, MainMenu.exitState);

		Device.choose(5);
		Device.waitFor("the exit question", () -> MainMenu.exitState == 2);
		Device.press(Device.FIRE);
		Device.waitFor("the MIDlet to end", () -> GameMidlet.instance == null);
		assertEquals(-1, GameCanvas.state);
	}
}
