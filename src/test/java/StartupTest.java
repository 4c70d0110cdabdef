import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest {

	@Test
	public void soundYesReachesTheMenuWithItsMusic() throws Exception {
		Device.start();
		Device.toMenu(true);
		assertEquals(3, RecordStorage.getEntry("sound")[0]);
		assertEquals(3, SoundManager.soundFlags);
		Device.waitFor("the menu music", () -> GameLevel.soundOn && Device.musicPlays());
		// no saved level: new game, high scores, sound, help, about, exit
		assertEquals(6, MainMenu.menuTexts.length);
		// the new-game icon heads the list
		Device.waitForPixel(120, 158, 0x28a03c);
	}
}
