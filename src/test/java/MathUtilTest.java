import static org.junit.Assert.assertEquals;

import java.util.zip.CRC32;

import org.junit.Test;

public class MathUtilTest {

	@Test
	public void crc32MatchesTheZipCrcThatPngChunksUse() {
		byte[][] inputs = {"IHDR".getBytes(), "PLTE\u00ff\u0000\u0080".getBytes(), new byte[]{(byte) 0x89, 0, -1, 127, -128}};
		for (int i = 0; i < inputs.length; i++) {
			CRC32 crc = new CRC32();
			crc.update(inputs[i]);
			assertEquals((int) crc.getValue(), MathUtil.crc32(inputs[i], 0, inputs[i].length));
		}
		byte[] framed = "xxIENDyy".getBytes();
		CRC32 crc = new CRC32();
		crc.update("IEND".getBytes());
		assertEquals((int) crc.getValue(), MathUtil.crc32(framed, 2, 4));
	}

	@Test
	public void distanceIsTheRoundedEuclideanDistanceEitherWay() {
		int[][] points = {{0, 0, 0, 0}, {3, 4, 0, 0}, {0, 0, 3, 4}, {8, 8, 40, 24}, {-20, 5, 200, 100}, {0, 0, 1, 1}, {0, 0, 3000, 7}};
		for (int i = 0; i < points.length; i++) {
			int[] p = points[i];
			int expected = (int) Math.round(Math.hypot(p[0] - p[2], p[1] - p[3]));
			assertEquals(expected, MathUtil.distance(p[0], p[1], p[2], p[3]));
			assertEquals(MathUtil.distance(p[0], p[1], p[2], p[3]), MathUtil.distance(p[2], p[3], p[0], p[1]));
		}
		assertEquals(0, MathUtil.distance(5, 5, 5, 5));
		assertEquals(5, MathUtil.distance(3, 4, 0, 0));
	}

	@Test
	public void hslToRgbKeepsAColourAndShiftsItsHue() {
		MathUtil.hslToRgb(255, 0, 0, 0, 0, 0);
		assertEquals("255,0,0", rgb());
		MathUtil.hslToRgb(255, 0, 0, 120, 0, 0);
		assertEquals("0,255,0", rgb());
		MathUtil.hslToRgb(255, 0, 0, 240, 0, 0);
		assertEquals("0,0,255", rgb());
		// a shift below -240 degrees wraps like its positive twin
		MathUtil.hslToRgb(255, 0, 0, -300, 0, 0);
		assertEquals("255,255,0", rgb());
		// grey has no hue to shift
		MathUtil.hslToRgb(128, 128, 128, 90, 0, 0);
		assertEquals("128,128,128", rgb());
		// lightness down to the floor gives black
		MathUtil.hslToRgb(230, 30, 30, 315, 0, -360);
		assertEquals("0,0,0", rgb());
	}

	private static String rgb() {
		return MathUtil.red + "," + MathUtil.green + "," + MathUtil.blue;
	}
}
