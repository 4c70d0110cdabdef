import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu: resume, restart, skip level, sound, main menu (level 2, see Level2Test). */
public class PauseTest {

	@Test
	public void resumeRestartSoundSkipAndMainMenu() throws Exception {
		Device.start();
		Device.waitFor("the sound question", () -> GameCanvas.state == 3);
		RecordStorage.putEntry("score", new byte[]{0, 60});
		Device.continueAt(2);
		assertEquals(60, GameLevel.score);
		assertArrayEquals(new byte[]{0, 1}, RecordStorage.getEntry("retry"));

		Device.pauseAndPick(0);
		Device.waitFor("the game to resume", () -> !GameCanvas.paused);

		// restart puts the moved jelly back and counts a retry
		Device.select(1);
		Device.walk(Device.RIGHT);
		assertEquals(0xb6, Device.cellOf(1));
		Device.pauseAndPick(1);
		Device.waitFor("the game to resume", () -> !GameCanvas.paused);
		assertEquals(0xb5, Device.cellOf(1));
		assertArrayEquals(new byte[]{0, 2}, RecordStorage.getEntry("retry"));

		// sound on, stored; the menu comes back at its first item and fire resumes
		assertEquals(0, SoundManager.soundFlags);
		Device.pauseAndPick(3);
		Device.waitFor("sound on, stored", () -> RecordStorage.getEntry("sound")[0] == 3);
		assertEquals(3, SoundManager.soundFlags);
		assertTrue(GameCanvas.paused);
		Device.waitFor("the game music", () -> GameLevel.soundOn && Device.musicPlays());
		Thread.sleep(300);
		Device.press(Device.FIRE);
		Device.waitFor("the game to resume", () -> !GameCanvas.paused);

		// with 60 points the skip is taken, and the completion screen charges 50
		Device.pauseAndPick(2);
		Device.waitFor("the completion screen", () -> GameLevel.levelDone && GameLevel.retryCount == 0);
		assertEquals(10, GameLevel.score);
		assertArrayEquals(new byte[]{3}, RecordStorage.getEntry("level"));
		Device.press(Device.FIRE);
		Device.waitForPlay();
		assertEquals(3, GameLevel.levelNo);

		// with 10 points it is refused
		Device.pauseAndPick(2);
		Thread.sleep(300);
		assertTrue(GameCanvas.paused);
		assertTrue(!GameLevel.levelDone);
		assertEquals(0, GameLevel.menuIndex);

		Device.press(Device.FIRE);
		Device.waitFor("the game to resume", () -> !GameCanvas.paused);
		Device.pauseAndPick(4);
		Device.waitForMenu();
		assertEquals(7, MainMenu.menuTexts.length);
	}
}
