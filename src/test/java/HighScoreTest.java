/*
 * The two tests share one emulator and one table, and run in name order. a_ checks the empty table
 * and then inserts AAA 10 and BBB 30; b_ inserts on top of those rows. Scores go in through
 * MainMenu.insertHighScore directly. Each open() reloads the page, and the name and score arrays
 * are read after that.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest {

	@BeforeClass
	public static void startToMenu() throws Exception {
		Device.start();
		Device.toMenu(false);
	}

	private static void open() throws Exception {
		Device.choose(1);
		// The test waits for both the page and its table state before reading any arrays.
		Device.waitFor("the high-score page", () -> MainMenu.highState == 2 && MainMenu.highScoreState == 2);
	}

	private static void back() throws Exception {
		Device.press(Device.RIGHT_SOFT);
		Device.waitForMenu();
		assertEquals(8, MainMenu.highScoreState);
	}

	@Test
	public void a_emptyTableShowsTheNoScoreImageThenTheTableBestFirst() throws Exception {
		open();
		// An empty table has no name codes, and the page draws a grey image, sampled here at
		// 120,170.
		assertNull(MainMenu.highNameCodes[0]);
		Device.waitForPixel(120, 170, 0x8c8c8c);
		back();

		MainMenu.insertHighScore("AAA".getBytes(), 10);
		MainMenu.insertHighScore("BBB".getBytes(), 30);
		open();
		assertArrayEquals("BBB".getBytes(), MainMenu.highNames[0]);
		assertEquals(30, MainMenu.highScores[0]);
		assertEquals(10, MainMenu.highScores[1]);
		assertNull(MainMenu.highNames[2]);
		back();
	}

	@Test
	public void b_insertRanksEqualScoresAboveOlderOnesAndKeepsTen() throws Exception {
		MainMenu.insertHighScore("CCC".getBytes(), 20);
		MainMenu.insertHighScore("DDD".getBytes(), 20);
		open();
		// Worked: 30, then DDD's 20 above CCC's older 20, then 10.
		assertEquals("BBB DDD CCC AAA", names(4));
		back();
		// Seven new scores from 40 to 46 all rank above the four rows already in the table.
		for (int i = 0; i < 7; i++) {
			MainMenu.insertHighScore(("E" + i).getBytes(), 40 + i);
		}
		// eleven scores: the lowest (AAA, 10) drops out
		open();
		assertEquals(46, MainMenu.highScores[0]);
		assertEquals(20, MainMenu.highScores[9]);
		assertEquals("E6 E5 E4 E3 E2 E1 E0 BBB DDD CCC", names(10));
		// The tenth row is stored as the four-byte record score9.
		assertArrayEquals(new byte[]{0, 0, 0, 20}, RecordStorage.getEntry("score9"));
		back();
	}

	private static String names(int count) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < count; i++) {
			sb.append(i > 0 ? " " : "").append(new String(MainMenu.highNames[i]));
		}
		return sb.toString();
	}
}
