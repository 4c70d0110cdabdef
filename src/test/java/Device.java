import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.sound.midi.Sequencer;

import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator headless in this JVM and drives it the way a player does:
 * key presses through the game canvas, then waits on the game's own state or on the screen.
 */
public final class Device {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public interface Condition {
		boolean holds() throws Exception;
	}

	private Device() {
	}

	/** Starts the MIDlet; extra arguments (such as --propertiesjad FILE) go before its class name. */
	public static void start(String... extra) throws Exception {
		String[] args = new String[extra.length + 8];
		String[] base = {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320"};
		System.arraycopy(base, 0, args, 0, base.length);
		System.arraycopy(extra, 0, args, base.length, extra.length);
		args[args.length - 1] = "GameMidlet";
		Headless.main(args);
	}

	/** Answers the sound question, passes the press-a-key screen and waits for the main menu. */
	public static void toMenu(boolean sound) throws Exception {
		waitFor("the sound question", () -> GameCanvas.state == 3 && GameCanvas.frame > 20);
		// the question opens on "no"; an arrow moves to "yes"
		if (sound) {
			press(DOWN);
		}
		press(FIRE);
		waitFor("the press-a-key screen", () -> GameCanvas.state == 4 && GameCanvas.pressFrame > 26);
		press(FIRE);
		waitForMenu();
	}

	public static void waitForMenu() throws Exception {
		waitFor("the main menu", () -> GameCanvas.state == 7 && MainMenu.menuState == 2);
	}

	/** Moves the menu cursor to the entry and confirms it. */
	public static void choose(int entry) throws Exception {
		while (MainMenu.menuCursor != entry) {
			press(DOWN);
		}
		press(FIRE);
	}

	public static void press(int keyCode) throws Exception {
		GameMidlet.gameCanvas.keyPressed(keyCode);
		Thread.sleep(60);
		GameMidlet.gameCanvas.keyReleased(keyCode);
		Thread.sleep(150);
	}

	/** Saves the level as reached before the menu loads, then continues it from the menu. */
	public static void continueAt(final int level) throws Exception {
		waitFor("the sound question", () -> GameCanvas.state == 3);
		RecordStorage.putEntry("level", new byte[]{(byte) level});
		RecordStorage.saveToStore();
		toMenu(false);
		choose(0);
		waitForPlay();
		if (GameLevel.levelNo != level) {
			throw new AssertionError("continued at level " + GameLevel.levelNo);
		}
	}

	public static void waitForPlay() throws Exception {
		waitFor("a playable level", () -> GameCanvas.state == 9 && !GameLevel.demoMode && GameLevel.entType != null
				&& GameLevel.hudY == 2 && !GameLevel.levelDone);
	}

	/** Moves the cursor onto the entity a cell per press and selects it with fire. */
	public static void select(final int entity) throws Exception {
		if (GameLevel.selectedIndex >= 0) {
			press(UP);
		}
		for (int i = 0; GameLevel.targetCamX != GameLevel.entX[entity] || GameLevel.targetCamY != GameLevel.entY[entity]; i++) {
			if (i > 30 || GameLevel.selectedIndex >= 0) {
				throw new AssertionError("the cursor does not reach entity " + entity);
			}
			if (GameLevel.targetCamX != GameLevel.entX[entity]) {
				press(GameLevel.targetCamX < GameLevel.entX[entity] ? RIGHT : LEFT);
			} else {
				press(GameLevel.targetCamY < GameLevel.entY[entity] ? DOWN : UP);
			}
		}
		waitFor("the cursor", () -> !GameLevel.cameraMoving);
		press(FIRE);
		waitFor("entity " + entity + " selected", () -> GameLevel.selectedIndex == entity && !GameLevel.cameraMoving);
	}

	/** Opens the pause menu with the left soft key and picks an item. */
	public static void pauseAndPick(int item) throws Exception {
		press(LEFT_SOFT);
		waitFor("the pause menu", () -> GameCanvas.paused && GameLevel.menuIndex == 0);
		for (int i = 0; i < item; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** Walks the selected entity with LEFT or RIGHT and waits until it rests or is gone. */
	public static void walk(int keyCode) throws Exception {
		final int entity = GameLevel.selectedIndex;
		press(keyCode);
		waitFor("entity " + entity + " to rest", () -> GameLevel.entType[entity] < 0 || GameLevel.entState[entity] == 0);
	}

	public static int cellOf(int entity) {
		return (GameLevel.entY[entity] >> 4) * 16 + (GameLevel.entX[entity] >> 4);
	}

	/** The colour of a pixel of the screen the game draws. */
	public static int pixel(int x, int y) {
		int[] rgb = new int[1];
		Image buffer = GameCanvas.buffer;
		buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/** Whether the MIDI sequencer behind SoundManager's current player runs (the host's private field). */
	public static boolean musicPlays() throws Exception {
		Field current = SoundManager.class.getDeclaredField("currentPlayer");
		current.setAccessible(true);
		Object player = current.get(null);
		if (player == null) {
			return false;
		}
		Field sequencer = player.getClass().getDeclaredField("sequencer");
		sequencer.setAccessible(true);
		Sequencer midi = (Sequencer) sequencer.get(player);
		return midi != null && midi.isRunning();
	}

	public static void waitForPixel(final int x, final int y, final int rgb) throws Exception {
		waitFor("colour " + Integer.toHexString(rgb) + " at " + x + "," + y, () -> pixel(x, y) == rgb);
	}

	public static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
