import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Level 3. Entities: 4 (kind 7) beside a switch; 2 (kind 2) below the switch's magnet, 1 (kind 2)
 * on a ledge beside the magnet; 3 (kind 6) beside a bomb, with the block 0 on it.
 */
public class Level3Test {

	@Test
	public void switchMagnetBombAndBlock() throws Exception {
		Device.start();
		Device.continueAt(3);
		Device.select(4);
		Device.walk(Device.RIGHT);
		// standing on the switch makes the magnet pull the jelly below it up, next to its twin
		Device.waitFor("the pulled pair to burst", () -> GameLevel.entType[2] < 0 && GameLevel.entType[1] < 0);
		assertEquals(0x48, Device.cellOf(2));

		// onto the bomb: it arms, then blasts the eight cells around it
		Device.select(4);
		Device.walk(Device.RIGHT);
		Device.waitFor("the bomb to arm", () -> GameLevel.bombFuse[0] > 0 || GameLevel.bombX[0] < 0);
		Device.waitFor("the blast", () -> GameLevel.bombX[0] < 0);
		assertEquals(-1, GameLevel.entType[4]);
		assertEquals(-1, GameLevel.entType[3]);
		// the block stays
		assertEquals(9, GameLevel.entType[0]);
		Device.waitFor("the level to end", () -> GameLevel.levelDone);
	}
}
