/*
 * Walks the sound page from the menu, checking the sound flags, volume steps and clamping, cursor
 * wrap, and the values stored on leaving.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundPageTest {

	@Test
	public void togglesSoundStepsVolumeAndStoresBothOnBack() throws Exception {
		Device.start();
		Device.toMenu(false);
		assertEquals(0, SoundManager.soundFlags);
		Device.choose(2);
		Device.waitFor("the sound page", () -> MainMenu.musicState == 2);
		// FIRE on the first item turns the sound flags from 0 to 3.
		Device.press(Device.FIRE);
		assertEquals(3, SoundManager.soundFlags);
		Device.waitFor("the menu music", () -> GameLevel.soundOn && Device.musicPlays());
		Device.press(Device.DOWN);
		assertEquals(1, MainMenu.musicCursor);
		// Each step is 20. RIGHT stops at 100, and six LEFT presses go 80, 60, 40, 20, 0, then
		// stay at 0.
		Device.press(Device.LEFT);
		assertEquals(80, SoundManager.getVolumePercent());
		Device.press(Device.RIGHT);
		Device.press(Device.RIGHT);
		assertEquals(100, SoundManager.getVolumePercent());
		for (int i = 0; i < 6; i++) {
			Device.press(Device.LEFT);
		}
		assertEquals(0, SoundManager.getVolumePercent());
		Device.press(Device.RIGHT);
		// DOWN on the last item wraps the cursor back to 0.
		Device.press(Device.DOWN);
		assertEquals(0, MainMenu.musicCursor);
		Device.press(Device.RIGHT_SOFT);
		Device.waitForMenu();
		assertEquals(8, MainMenu.musicState);
		assertEquals(3, RecordStorage.getEntry("sound")[0]);
		// The final RIGHT press left the volume at 20, which is the value stored.
		assertEquals(20, RecordStorage.getEntry("volume")[0]);
	}
}
