/*
 * Rebuilds PNG images from a compact .spr resource. It reads one palette shared by all frames and,
 * if asked, shifts its colours in HSL and recomputes its CRC. For each frame it writes the PNG
 * signature, an IHDR header from the stored size and CRC, the shared PLTE chunk, an optional tRNS
 * chunk, the IDAT chunk from the stream and a fixed IEND, then decodes the result with
 * Image.createImage. firstFrame and getFrames drop the sheet's references, so each sheet can be
 * read only once.
 */
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

	/**
	 * Entries for frames of zero length stay null.
	 */
	public Image[] frames;
	public short[] offsetX;
	public short[] offsetY;
	public int frameCount;
	
	public final Image firstFrame () {
		Image ret = frames[0];
		clear();
		return ret;
	}
	
	public final Image[] getFrames () {
		Image[] ret = frames;
		clear();
		return ret;
	}
	
	private void clear () {
		frames = null;
		offsetX = null;
		offsetY = null;
	}

	public static SpriteSheet loadSprite (String name) throws Exception {
		return loadTintedSprite(name, 0, 0, 0);
	}

	/**
	 * 读取 .spr 文件,用共享调色板为每一帧拼出完整的PNG数据
	 */
	public static SpriteSheet loadTintedSprite (String name, int hueAdd, int satAdd, int lightAdd) throws Exception {
		// ResourceReader reads from one static stream, which is closed after the last frame.
		ResourceReader.openResource(name + ".spr");
		int size = ResourceReader.readUnsignedShort();
		System.out.println("----------" + size);
		// Holds the PLTE chunk type, the size palette bytes and a 4-byte CRC, which is the whole
		// chunk except its length.
		final byte[] palette = new byte[8 + size];
		palette[0] = 80;
		palette[1] = 76;
		palette[2] = 84;
		palette[3] = 69;
		// The offset of 4 and count of 4+size fill the palette entries and then the stored CRC.
		ResourceReader.readFully(palette, 4, 4 + size);
		if ((hueAdd | satAdd | lightAdd) != 0) {
			// Walks the RGB triples from last to first; for example, with size 6, j is 3 and then
			// 0, so i is 7 and then 4.
			for (int i, j = size; (j -= 3) >= 0; ) {
				MathUtil.hslToRgb(palette[(i = 4 + j) + 0] & 0xff, palette[1 + i] & 0xff, palette[2 + i] & 0xff, hueAdd, satAdd, lightAdd);
				palette[i + 0] = (byte) MathUtil.red;
				palette[i + 1] = (byte) MathUtil.green;
				palette[i + 2] = (byte) MathUtil.blue;
			} {
				// The CRC covers the chunk type and data (4+size bytes) and is written big-endian
				// over the stored one.
				int crc = MathUtil.crc32(palette, 0, 4 + size);
				palette[4 + size + 0] = (byte) (crc >> 24);
				palette[4 + size + 1] = (byte) (crc >> 16);
				palette[4 + size + 2] = (byte) (crc >> 8);
				palette[4 + size + 3] = (byte) (crc);
			}
		}
		final int frameCount = ResourceReader.readUnsignedByte();
		final Image[] frames = new Image[frameCount];
		final short[] offsetX = new short[frameCount];
		final short[] offsetY = new short[frameCount];
		// Frames are filled from the last index down to 0.
		for (int ptr, chunkLength, k = frameCount; --k >= 0; ) {
			// Keeps the loading animation moving while frames decode.
			GameMidlet.drawFrame();
			int len = ResourceReader.readUnsignedShort();
			byte[] frame = new byte[len];
			// Nothing more is read for an empty frame, and its offsets stay 0.
			if (frame.length == 0) {
				continue;
			}
			frame[0] = -119;
			frame[1] = 80;
			frame[2] = 78;
			frame[3] = 71;
			frame[4] = 0x0d;
			frame[5] = 0x0a;
			frame[6] = 0x1a;
			frame[7] = 0x0a;
			int w = ResourceReader.readUnsignedShort();
			int h = ResourceReader.readUnsignedShort();
			// The stored CRC of the IHDR chunk.
			int bits = ResourceReader.readInt();
			// Bytes 8 to 10 stay zero from array creation, so the IHDR length reads 13; width and
			// height are 32-bit big-endian with their top two bytes left zero.
			frame[ptr = 11] = 0x0d;
			frame[++ptr] = 0x49;
			frame[++ptr] = 0x48;
			frame[++ptr] = 0x44;
			frame[++ptr] = 0x52;
			frame[ptr += 3] = (byte) (w >> 8);
			frame[++ptr] = (byte) w;
			frame[ptr += 3] = (byte) (h >> 8);
			frame[++ptr] = (byte) h;
			// Bit depth 8 and colour type 3 (indexed); compression, filter and interlace stay
			// zero.
			frame[++ptr] = 0x08;
			frame[++ptr] = 0x03;
			frame[ptr += 4] = (byte) (bits >> 24);
			frame[++ptr] = (byte) (bits >> 16);
			frame[++ptr] = (byte) (bits >> 8);
			frame[++ptr] = (byte) bits;
			frame[ptr += 3] = (byte) (size >> 8);
			frame[++ptr] = (byte) size;
			ptr += 1;
			System.arraycopy(palette, 0, frame, ptr, palette.length);
			
			// 跳过下一个块长度的高两个字节
			ptr += palette.length + 2;
			// A nonzero length means a tRNS chunk follows; the step skips its data, its CRC and
			// the zero high bytes of the next length.
			if ((chunkLength = ResourceReader.readUnsignedShort()) != 0) {
				frame[ptr++] = (byte) (chunkLength >> 8);
				frame[ptr++] = (byte) chunkLength;
				frame[ptr++] = 0x74;
				frame[ptr++] = 0x52;
				frame[ptr++] = 0x4E;
				frame[ptr++] = 0x53;
				ResourceReader.readFully(frame, ptr, chunkLength + 4);
				ptr += 4 + chunkLength + 2;
			}
			chunkLength = ResourceReader.readUnsignedShort();
			frame[ptr++] = (byte) (chunkLength >> 8);
			frame[ptr++] = (byte) chunkLength;
			frame[ptr++] = 0x49;
			frame[ptr++] = 0x44;
			frame[ptr++] = 0x41;
			frame[ptr++] = 0x54;
			ResourceReader.readFully(frame, ptr, chunkLength + 4);
			// Skips the IDAT CRC and the all-zero IEND length.
			ptr += 8 + chunkLength;
			frame[ptr++] = 0x49;
			frame[ptr++] = 0x45;
			frame[ptr++] = 0x4e;
			frame[ptr++] = 0x44;
			frame[ptr++] = (byte) 0xae;
			frame[ptr++] = 0x42;
			frame[ptr++] = 0x60;
			frame[ptr++] = (byte) 0x82;
			// len must equal the assembled size: 8 + 25 + (12+size) + optional tRNS (12+n) + IDAT
			// (12+m) + 12.
			frames[k] = Image.createImage(frame, 0, frame.length);
			offsetX[k] = ResourceReader.readShort();
			offsetY[k] = ResourceReader.readShort();
		}
		ResourceReader.closeResource();
		SpriteSheet sheet = new SpriteSheet();
		sheet.frames = frames;
		sheet.offsetX = offsetX;
		sheet.offsetY = offsetY;
		sheet.frameCount = frames.length;
		return sheet;
	}
}
