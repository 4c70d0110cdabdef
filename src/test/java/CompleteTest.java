/*
 * Plays level 1 after a restart, bursts one pair and types the level-ending key sequence, then
 * checks the completion score, the saved level and score, the name box and the move on to level 2.
 * typeCode is shared with ContinueTest and GameOverTest, and answerName with GameOverTest, so both
 * are package-visible statics. Each run starts a fresh emulator whose record store is kept in
 * memory.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Level complete: kills, the retry penalty, the total, the name box and continue. */
public class CompleteTest {

	/**
	 * Key codes sent in this order through the canvas; the tests rely only on the whole sequence
	 * ending the current level.
	 */
	static final int[] CODE = {56, 55, 50, 50, 51, 50, 52, 56};

	/**
	 * Each Device.press holds a key for 60 ms and then waits 150 ms, so the eight presses take
	 * about 8 × 210 = 1680 ms.
	 */
	static void typeCode() throws Exception {
		for (int i = 0; i < CODE.length; i++) {
			Device.press(CODE[i]);
		}
	}

	/** Opens the name box from the completion or game-over screen and answers it. */
	static void answerName(int openKey, String name, int commandType) throws Exception {
		Device.press(openKey);
		Device.waitFor("the name box", () -> GameMidlet.display.getCurrent() instanceof TextBox);
		TextBox box = (TextBox) GameMidlet.display.getCurrent();
		// The box must accept exactly three characters, the length of every name these tests type.
		assertEquals(3, box.getMaxSize());
		box.setString(name);
		// The answer is carried by the command type alone, and the handler is called directly on
		// the MIDlet, as a soft key would trigger it.
		GameMidlet.instance.commandAction(new Command("", commandType, 1), box);
		// Waiting for the canvas to come back lets the handler finish before the caller reads the
		// record store.
		Device.waitFor("the game canvas", () -> GameMidlet.display.getCurrent() == GameMidlet.gameCanvas);
	}

	@Test
	public void scoresTheLevelSavesTheNextAndEntersTheName() throws Exception {
		Device.start();
		Device.continueAt(1);
		// a restart: the second try costs a point
		Device.pauseAndPick(1);
		// One restart gives retryCount 2, because the first play of the level counts as try 1.
		Device.waitFor("the restart", () -> !GameCanvas.paused && GameLevel.retryCount == 2);
		Device.select(2);
		Device.walk(Device.RIGHT);
		// Entity 2 walks off its ledge onto entity 1, beside its twin, so one burst makes two
		// kills.
		Device.waitFor("a burst", () -> GameLevel.killCount == 2);
		typeCode();
		Device.waitFor("the completion screen", () -> GameLevel.levelDone && GameLevel.retryCount == 0);
		// Worked: 2 kills give 2 points, and the second try costs 1, so 2 - 1 = 1.
		assertEquals(1, GameLevel.score);
		assertArrayEquals(new byte[]{2}, RecordStorage.getEntry("level"));
		// The next level is one byte, and the running score is two bytes with the high byte first,
		// so {0, 1} is 1.
		assertArrayEquals(new byte[]{0, 1}, RecordStorage.getEntry("score"));

		// cancel stores nothing, OK stores the name and enters the table
		answerName(Device.LEFT_SOFT, "ABC", Command.CANCEL);
		assertNull(RecordStorage.getEntry("cna"));
		assertNull(RecordStorage.getEntry("name0"));
		answerName(Device.LEFT_SOFT, "ABC", Command.OK);
		// The table row may appear after the canvas returns, so the test polls for it before
		// reading.
		Device.waitFor("the name stored", () -> RecordStorage.getEntry("name0") != null);
		assertArrayEquals("ABC".getBytes(), RecordStorage.getEntry("cna"));
		assertArrayEquals("ABC".getBytes(), RecordStorage.getEntry("name0"));
		// Table scores take four bytes, unlike the two-byte running score.
		assertArrayEquals(new byte[]{0, 0, 0, 1}, RecordStorage.getEntry("score0"));
		// Entering a name leaves the completion screen up; only fire moves on.
		assertTrue(GameLevel.levelDone);

		Device.press(Device.FIRE);
		Device.waitForPlay();
		assertEquals(2, GameLevel.levelNo);
		// The score carries into level 2 unchanged.
		assertEquals(1, GameLevel.score);
	}
}
