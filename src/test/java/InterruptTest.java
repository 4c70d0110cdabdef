/*
 * Hides the canvas behind a Form and shows it again in the menu, the demo and the game, each time
 * checking that the music stops and then restarts; the sound question is answered "yes". In the
 * demo and in the game, coming back also leaves the pause menu open.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class InterruptTest {

	private static void hideAndShow(String what) throws Exception {
		// Making another screen current hides the canvas, as an incoming call would.
		GameMidlet.display.setCurrent(new Form("call"));
		Device.waitFor("the music to stop in " + what, () -> !GameLevel.soundOn);
		GameMidlet.display.setCurrent(GameMidlet.gameCanvas);
		// soundOn alone is not enough; musicPlays reads the MIDI sequencer through reflection to
		// check real playback.
		Device.waitFor("the music to restart in " + what, () -> GameLevel.soundOn && Device.musicPlays());
	}

	@Test
	public void hidingStopsTheMusicAndPausesShowingRestartsIt() throws Exception {
		Device.start();
		Device.toMenu(true);
		hideAndShow("the menu");
		Device.choose(0);
		Device.waitFor("the demo", () -> GameCanvas.state == 9 && GameLevel.demoMode && GameLevel.entType != null);
		hideAndShow("the demo");
		Device.waitFor("the pause menu", () -> GameCanvas.paused);
		// Fire on the pause menu's first item resumes the demo.
		Device.press(Device.FIRE);
		Device.waitFor("the demo to resume", () -> !GameCanvas.paused);
		assertTrue(GameLevel.demoMode);
		// Fire in the demo ends it and loads the playable level.
		Device.press(Device.FIRE);
		Device.waitForPlay();
		hideAndShow("the game");
		Device.waitFor("the pause menu", () -> GameCanvas.paused);
		assertTrue(!GameLevel.demoMode);
	}
}
