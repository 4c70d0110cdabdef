import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 1 (see PlayTest): the rules a walk rests on. */
public class Level1RulesTest {

	@Test
	public void gatesHolesEntitiesAndKindsDecideWalksAndBursts() throws Exception {
		Device.start();
		Device.continueAt(1);
		// the gate at row 11 column 3 lets a jelly in from either side but not out to the right
		Device.select(6);
		Device.walk(Device.RIGHT);
		assertEquals(0xb3, Device.cellOf(6));
		Device.walk(Device.RIGHT);
		assertEquals(0xb3, Device.cellOf(6));
		Device.walk(Device.LEFT);
		assertEquals(0xb2, Device.cellOf(6));

		// a jelly over a hole walks neither way
		Device.select(3);
		Device.walk(Device.LEFT);
		assertEquals(0xb9, Device.cellOf(3));
		Device.walk(Device.RIGHT);
		assertEquals(0xb9, Device.cellOf(3));

		// another entity refuses the walk; a block beside a jelly, or two kinds side by side, stay
		Device.select(4);
		Device.walk(Device.LEFT);
		assertEquals(0xb7, Device.cellOf(4));
		Device.select(5);
		Device.walk(Device.LEFT);
		assertEquals(0xb4, Device.cellOf(5));
		assertEquals(0, GameLevel.killCount);
		for (int i = 0; i < GameLevel.entityCount; i++) {
			assertTrue(GameLevel.entType[i] >= 0);
		}
		// a jelly dropping onto another takes its column and rests on it
		Device.select(2);
		Device.walk(Device.RIGHT);
		Device.waitFor("the dropped pair to burst", () -> GameLevel.entType[2] < 0);
		assertEquals(0xa9, Device.cellOf(2));
		assertEquals(2, GameLevel.killCount);
	}
}
