import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 1. Row 11: kind 1 at columns 2 (entity 6) and 5 (5), the block 0 at 6, kind 2 at 7 (4) and
 * 9 (3, over a hole); kind 3 on a ledge at row 8 column 8 (2) and at row 10 column 10 (1).
 */
public class PlayTest {

	@Test
	public void cursorSelectWalkBurstAndTheLevelEnds() throws Exception {
		Device.start();
		Device.continueAt(1);
		assertEquals(7, GameLevel.entityCount);
		int camX = GameLevel.targetCamX;
		Device.press(Device.LEFT);
		assertEquals(camX - 16, GameLevel.targetCamX);
		Device.press(Device.RIGHT);
		assertEquals(camX, GameLevel.targetCamX);
		int camY = GameLevel.targetCamY;
		Device.press(Device.DOWN);
		assertEquals(camY + 16, GameLevel.targetCamY);

		// fire picks the jelly nearest the cursor; up deselects
		Device.select(5);
		Device.press(Device.UP);
		assertEquals(-1, GameLevel.selectedIndex);
		Device.select(5);
		Device.walk(Device.LEFT);
		assertEquals(0xb4, Device.cellOf(5));
		Device.walk(Device.LEFT);
		// arriving next to its twin bursts both, and their HUD pieces with them
		assertEquals(-1, GameLevel.entType[5]);
		assertEquals(-1, GameLevel.entType[6]);
		assertEquals(-1, GameLevel.selectedIndex);
		assertEquals(2, GameLevel.killCount);
		Device.waitFor("the HUD pieces to burst", () -> GameLevel.pieceKind[0] < 0 && GameLevel.pieceKind[1] < 0);

		// off the ledge: it falls onto the jelly over the hole, beside its twin, and both burst
		Device.select(2);
		Device.walk(Device.RIGHT);
		Device.waitFor("the dropped pair to burst", () -> GameLevel.entType[2] < 0 && GameLevel.entType[1] < 0);
		assertEquals(0xa9, Device.cellOf(2));
		assertTrue(!GameLevel.levelDone);
		Device.select(4);
		Device.walk(Device.RIGHT);
		Device.waitFor("the level to end", () -> GameLevel.levelDone);
		assertEquals(-1, GameLevel.entType[3]);
		assertEquals(6, GameLevel.killCount);
		assertArrayEquals(new byte[]{2}, RecordStorage.getEntry("level"));
	}
}
