/*
 * Writes a JAD with a URL property and starts the MIDlet from it with level 2 saved. It checks
 * that the menu grows to eight rows, each with an icon. "No" on the more page must return with no
 * platform request, while "yes" must hand the URL to the emulator, which reports it as a message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class MoreTest {

	/**
	 * Collects the text of every emulator message, so the test can tell whether a platform request
	 * was made.
	 */
	private static final StringBuffer messages = new StringBuffer();

	@Test
	public void moreRowHasItsIconAndYesHandsTheUrlToTheDevice() throws Exception {
		File jad = File.createTempFile("more", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-1: Jelly, , GameMidlet\nMIDlet-Name: Jelly\nMIDlet-Vendor: Jelly\nMIDlet-Version: 1.0.0\n"
				+ "URL_ECAP_GMG: http://localhost:8080/more\n");
		out.close();
		// Registered before start so that the request's message is captured.
		Message.addListener((level, title, text, throwable) -> messages.append(text).append('\n'));
		Device.start("--propertiesjad", jad.getPath());
		Device.waitFor("the sound question", () -> GameCanvas.state == 3);
		RecordStorage.putEntry("level", new byte[]{2});
		RecordStorage.saveToStore();
		Device.toMenu(false);
		// continue, new game, high scores, sound, help, about, more, exit: every row has an icon
		assertEquals(8, MainMenu.menuTexts.length);
		assertEquals(8, MainMenu.menuIcons.length);
		// waitForPixel polls, because drawing can lag behind the menu state.
		Device.waitForPixel(120, 226, 0xa03ca0);
		Device.waitForPixel(120, 124, 0x1e6428);

		Device.choose(6);
		Device.waitFor("the more page", () -> MainMenu.moreState == 2);
		Device.press(Device.DOWN);
		Device.press(Device.FIRE);
		Device.waitForMenu();
		assertEquals(8, MainMenu.moreState);
		// Empty message text shows that "no" made no request.
		assertEquals("", messages.toString());

		Device.choose(6);
		Device.waitFor("the more page", () -> MainMenu.moreState == 2);
		Device.press(Device.FIRE);
		Device.waitFor("the platform request", () -> messages.toString().indexOf("http://localhost:8080/more") >= 0);
		Device.waitForMenu();
		// After the request, the game canvas is current again.
		assertTrue(GameMidlet.display.getCurrent() == GameMidlet.gameCanvas);
	}
}
