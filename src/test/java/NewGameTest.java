/*
 * Stores level 3 and score 40, then picks new game. The saved records reset to level 1 and score
 * 0, the loading label ends with the level number, and level 1's demo starts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

	@Test
	public void clearsProgressShowsTheLevelNumberAndStartsLevelOnesDemo() throws Exception {
		Device.start();
		Device.waitFor("the sound question", () -> GameCanvas.state == 3);
		RecordStorage.putEntry("level", new byte[]{3});
		RecordStorage.putEntry("score", new byte[]{0, 40});
		RecordStorage.saveToStore();
		Device.toMenu(false);
		assertEquals(7, MainMenu.menuTexts.length);
		Device.choose(1);
		Device.waitFor("the loading screen", () -> GameMidlet.titleCover != null);
		byte[] label = GameMidlet.titleCover;
		// The label stores characters less 32, so '1' (49) becomes 17.
		assertEquals('1' - 32, label[label.length - 1]);
		assertTrue(GameMidlet.sprite != null);
		Device.waitFor("the demo", () -> GameCanvas.state == 9 && GameLevel.demoMode);
		assertEquals(1, GameLevel.levelNo);
		assertEquals(0, GameLevel.score);
		// The demo has 4 entities, against 7 in the playable level 1.
		assertEquals(4, GameLevel.entityCount);
		assertArrayEquals(new byte[]{1}, RecordStorage.getEntry("level"));
		assertArrayEquals(new byte[]{0, 0}, RecordStorage.getEntry("score"));
	}
}
