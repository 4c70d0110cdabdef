/*
 * Tests RecordStorage, ResourceReader, SpriteSheet and BitmapFont on the bundled resources, with
 * the MIDlet started only once for all the tests. Most expected values come from reading the raw
 * resource bytes directly, so each loader is checked against a separate parse of the same file.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shared classes as the MIDlet loads them, run while it waits on the sound question (which
 * touches none of them).
 */
public class SharedClassesTest {

	@BeforeClass
	public static void startToTheSoundQuestion() throws Exception {
		Device.start();
		Device.waitFor("the sound question", () -> GameCanvas.state == 3 && GameCanvas.frame > 5);
	}

	/**
	 * Reads into a single 4096-byte buffer. When the buffer fills, the next read asks for 0 bytes
	 * and returns 0, so any longer resource is cut off at 4096 bytes.
	 */
	private static byte[] raw(String name) throws Exception {
		InputStream in = SharedClassesTest.class.getResourceAsStream("/" + name);
		byte[] buf = new byte[4096];
		int n = 0;
		for (int r; (r = in.read(buf, n, buf.length - n)) > 0; n += r) {
		}
		byte[] out = new byte[n];
		System.arraycopy(buf, 0, out, 0, n);
		return out;
	}

	@Test
	public void recordStoragePutsReplacesRemovesAndReloads() throws Exception {
		// k1 is written twice so the second value must replace the first. The null put for k2 must
		// remove it. k3 checks that an empty value survives, and k4 checks a larger value.
		RecordStorage.putEntry("k1", new byte[]{1});
		RecordStorage.putEntry("k2", new byte[]{2, 3});
		RecordStorage.putEntry("k3", new byte[0]);
		RecordStorage.putEntry("k4", new byte[200]);
		RecordStorage.putEntry("k1", new byte[]{9});
		RecordStorage.putEntry("k2", null);
		assertArrayEquals(new byte[]{9}, RecordStorage.getEntry("k1"));
		assertNull(RecordStorage.getEntry("k2"));
		// "k" is a prefix of every stored key, so the lookup must match whole keys only.
		assertNull(RecordStorage.getEntry("k"));
		RecordStorage.saveToStore();
		// Nulling the private keys field throws away the in-memory table, so the lookups that
		// follow must come from what saveToStore wrote.
		Field keys = RecordStorage.class.getDeclaredField("keys");
		keys.setAccessible(true);
		keys.set(null, null);
		assertArrayEquals(new byte[]{9}, RecordStorage.getEntry("k1"));
		assertArrayEquals(new byte[0], RecordStorage.getEntry("k3"));
		assertArrayEquals(new byte[200], RecordStorage.getEntry("k4"));
		assertNull(RecordStorage.getEntry("k2"));
	}

	@Test
	public void resourceReaderReadsBigEndianAndFailsOnShortStreams() throws Exception {
		byte[] bytes = raw("sin.0.dat");
		short[] table = ResourceReader.readShortResource("sin.0.dat");
		// Each pair of bytes becomes one short, and the DataInputStream loop confirms they are
		// read big-endian.
		assertEquals(bytes.length / 2, table.length);
		DataInputStream in = new DataInputStream(SharedClassesTest.class.getResourceAsStream("/sin.0.dat"));
		for (int i = 0; i < table.length; i++) {
			assertEquals(in.readShort(), table[i]);
		}
		// an odd length leaves out the first byte
		byte[] odd = raw("sin.2.dat");
		assertEquals(1, odd.length & 1);
		// For a 5-byte file, the first short is built from bytes 1 and 2, and byte 0 is skipped.
		assertEquals((short) ((odd[1] & 0xff) << 8 | odd[2] & 0xff), ResourceReader.readShortResource("sin.2.dat")[0]);

		ResourceReader.openResource("sin.0.dat");
		// Skipping 4 bytes passes two shorts, so the next read returns table[2].
		ResourceReader.skipBytes(4);
		assertEquals(table[2], ResourceReader.readShort());
		ResourceReader.closeResource();
		ResourceReader.openResource("sin.2.dat");
		try {
			// The request is one byte longer than the file, so readFully must throw rather than
			// return a short read.
			ResourceReader.readFully(new byte[odd.length + 1], 0, odd.length + 1);
			fail("read past the end");
		} catch (Exception expected) {
		}
		ResourceReader.closeResource();
		assertTrue(ResourceReader.resourceExists("text.dat"));
		assertFalse(ResourceReader.resourceExists("level.9.dat"));
	}

	@Test
	public void spriteSheetRebuildsFramesLastRecordFirst() throws Exception {
		byte[] file = raw("teleport.anim.spr");
		// The first record starts after a 2-byte big-endian length, that many bytes, then 4 more
		// bytes and 1 more. Its bytes 2–3 give the width and 4–5 the height.
		int firstRecord = 2 + ((file[0] & 0xff) << 8 | file[1] & 0xff) + 4 + 1;
		int width = (file[firstRecord + 2] & 0xff) << 8 | file[firstRecord + 3] & 0xff;
		int height = (file[firstRecord + 4] & 0xff) << 8 | file[firstRecord + 5] & 0xff;
		SpriteSheet sheet = SpriteSheet.loadSprite("teleport.anim");
		assertEquals(4, sheet.frameCount);
		// Because records are placed from last to first, the first record in the file ends up as
		// frames[3] when there are four frames.
		assertEquals(width, sheet.frames[3].getWidth());
		assertEquals(height, sheet.frames[3].getHeight());
		assertEquals(20, sheet.frames[0].getWidth());
		assertEquals(4, sheet.frames[0].getHeight());
		assertEquals(10, sheet.offsetX[0]);
		assertEquals(16, sheet.offsetY[3]);

		// a tinted load recolours the palette and still decodes
		Image plain = SpriteSheet.loadSprite("m.stand").firstFrame();
		Image tinted = SpriteSheet.loadTintedSprite("m.stand", 120, 0, 0).firstFrame();
		int[] p = new int[1];
		int[] t = new int[1];
		plain.getRGB(p, 0, 1, 10, 10, 1, 1);
		tinted.getRGB(t, 0, 1, 10, 10, 1, 1);
		// The plain pixel has more red than green. The tinted copy of the same pixel has more
		// green than red.
		assertTrue((p[0] >> 16 & 0xff) > (p[0] >> 8 & 0xff));
		assertTrue((t[0] >> 8 & 0xff) > (t[0] >> 16 & 0xff));
	}

	@Test
	public void bitmapFontLooksUpWrapsAndMeasures() throws Exception {
		byte[][] yes = BitmapFont.lookupText("yes");
		assertEquals(2, yes.length);
		assertArrayEquals(BitmapFont.toGlyphIndices("OFF"), yes[1]);

		Image[] glyphs = SpriteSheet.loadSprite("font.1").getFrames();
		// A glyph index is the character code minus 32.
		byte a = (byte) ('A' - 32);
		byte w = (byte) ('W' - 32);
		// With 1 as the second argument, a glyph advances by its frame width plus one pixel.
		assertEquals(glyphs[a].getWidth() + 1, BitmapFont.getGlyphWidth(a, 1));
		assertEquals(BitmapFont.getGlyphWidth(a, 1) * 2 + BitmapFont.getGlyphWidth(w, 1),
				BitmapFont.getTextWidth(BitmapFont.toGlyphIndices("AWA"), 1));

		// breaks at the space that keeps the line within the width; words stay whole
		int width = BitmapFont.getTextWidth(BitmapFont.toGlyphIndices("AAAA BBBB "), 1);
		byte[][] lines = BitmapFont.wrapText(new byte[][]{BitmapFont.toGlyphIndices("AAAA BBBB CCCC")}, width, 1);
		assertEquals(2, lines.length);
		assertArrayEquals(BitmapFont.toGlyphIndices("AAAA BBBB"), lines[0]);
		assertArrayEquals(BitmapFont.toGlyphIndices("CCCC"), lines[1]);
		lines = BitmapFont.wrapText(new byte[][]{BitmapFont.toGlyphIndices("AAAA BBBB CCCC"), BitmapFont.toGlyphIndices("DD")}, 236, 1);
		// Each input line that fits within 236 stays a line of its own.
		assertEquals(2, lines.length);
		assertArrayEquals(BitmapFont.toGlyphIndices("AAAA BBBB CCCC"), lines[0]);
	}
}
