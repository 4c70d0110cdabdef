/*
 * Starts level 3 with 7 points stored and ends it with the key sequence. Past the last level, the
 * game removes the progress records and scrolls the credits. Fire then opens the name box, and
 * answering it writes the name and the score 7 into the first table row.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class GameOverTest {

	@Test
	public void afterTheLastLevelCreditsClearProgressAndTheNameIsEntered() throws Exception {
		Device.start();
		Device.waitFor("the sound question", () -> GameCanvas.state == 3);
		// Stored before continueAt, whose saveToStore writes this entry along with the level.
		RecordStorage.putEntry("score", new byte[]{0, 7});
		Device.continueAt(3);
		CompleteTest.typeCode();
		Device.waitFor("the completion screen", () -> GameLevel.levelDone && GameLevel.retryCount == 0);
		Device.press(Device.FIRE);
		// no level 4: progress is cleared and the credits scroll up from the bottom (320)
		Device.waitFor("progress to be cleared", () -> RecordStorage.getEntry("level") == null);
		assertNull(RecordStorage.getEntry("score"));
		// A value below 300 shows that the credits have started to scroll.
		Device.waitFor("the credits to scroll", () -> GameLevel.scrollFrame < 300);
		CompleteTest.answerName(Device.FIRE, "XYZ", Command.OK);
		Device.waitForMenu();
		// Six entries, because the continue entry is gone with no level saved.
		assertEquals(6, MainMenu.menuTexts.length);
		assertArrayEquals("XYZ".getBytes(), RecordStorage.getEntry("name0"));
		assertArrayEquals(new byte[]{0, 0, 0, 7}, RecordStorage.getEntry("score0"));
	}
}
