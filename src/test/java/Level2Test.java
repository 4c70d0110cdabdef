import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 2. Entities: 5 (kind 2) beside a lift that rises to a ledge holding 4 (kind 2); 3 (kind 6)
 * beside a crusher with 2 (kind 6) below; 1 (kind 5) beside a teleporter whose twin stands by 0
 * (kind 5).
 */
public class Level2Test {

	@Test
	public void teleporterCrusherAndLiftBringTwinsTogether() throws Exception {
		Device.start();
		Device.continueAt(2);

		// the teleporter moves the jelly to its twin's cell, and it bursts there
		Device.select(1);
		Device.walk(Device.LEFT);
		Device.waitFor("the teleported pair to burst", () -> GameLevel.entType[1] < 0 && GameLevel.entType[0] < 0);
		assertEquals(0x6a, Device.cellOf(1));

		// the crusher breaks under the jelly, which falls and lands by its twin
		Device.select(3);
		Device.walk(Device.LEFT);
		Device.waitFor("the crusher to break", () -> GameLevel.crushState[0] >= 2 || GameLevel.crushState[0] < 0);
		Device.waitFor("the fallen pair to burst", () -> GameLevel.entType[3] < 0 && GameLevel.entType[2] < 0);
		assertEquals(0xb8, Device.cellOf(3));

		// the lift carries its rider up, turns back, and the rider walks off to its twin
		Device.select(5);
		Device.waitFor("the lift resting at the bottom", () -> GameLevel.liftY[0] == 176
				&& (GameLevel.liftMode[0] & 3) == 1 && (GameLevel.liftMode[0] & 0xff) >> 2 > 30);
		Device.walk(Device.RIGHT);
		assertEquals(0xa3, Device.cellOf(5));
		Device.waitFor("the lift at the top", () -> GameLevel.liftY[0] == 112 && (GameLevel.liftMode[0] & 3) == 0);
		assertEquals(0x63, Device.cellOf(5));
		assertEquals(GameLevel.liftY[0] - 8, GameLevel.entY[5]);
		Device.walk(Device.RIGHT);
		Device.walk(Device.RIGHT);
		Device.waitFor("the level to end", () -> GameLevel.levelDone);
		assertTrue(GameLevel.entType[4] < 0);
		assertEquals(6, GameLevel.killCount);
	}
}
