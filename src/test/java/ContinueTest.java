/*
 * Finishes level 1 with one burst and the key sequence, returns to the main menu from level 2's
 * pause menu, and checks that the first menu entry resumes level 2 with its saved score and 6
 * entities.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {

	@Test
	public void afterLevelOneTheMenuResumesAtTheSavedLevelAndScore() throws Exception {
		Device.start();
		Device.continueAt(1);
		Device.select(2);
		Device.walk(Device.RIGHT);
		Device.waitFor("a burst", () -> GameLevel.killCount == 2);
		CompleteTest.typeCode();
		Device.waitFor("the completion screen", () -> GameLevel.levelDone && GameLevel.retryCount == 0);
		Device.press(Device.FIRE);
		Device.waitForPlay();
		// to the menu through the pause menu
		Device.pauseAndPick(4);
		Device.waitForMenu();
		// Seven entries, because a saved level above 1 adds the continue entry.
		assertEquals(7, MainMenu.menuTexts.length);
		Device.choose(0);
		Device.waitForPlay();
		assertEquals(2, GameLevel.levelNo);
		// Two kills and no restart give 2 points.
		assertEquals(2, GameLevel.score);
		assertEquals(6, GameLevel.entityCount);
	}
}
