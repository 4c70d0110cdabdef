/*
 * Draws text from bitmap glyph sheets and loads the localized strings it draws. loadFonts reads
 * every numbered font sheet, turns each glyph's offsetX slot into an advance width, records a line
 * height per font, and then calls readTextFile. readTextFile keeps only the rows of the language
 * in the static language field. Rows are byte arrays of glyph indices in which index 0 is the
 * space: wrapText breaks them at index 0 to fit a width, and the draw methods place glyphs from
 * right to left using the stored advances.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	private static byte[][] textKeys;
	/**
	 * After readTextFile this is indexed [entry][row] for the chosen language; loadTexts fills it
	 * as [language][entry] instead, so lookupText needs readTextFile to have run last.
	 */
	private static byte[][][] textData;
	private static SpriteSheet[] fonts;
	private static byte[] lineHeights;
	/**
	 * Selects which language readTextFile keeps, so set it before loadFonts; all other languages
	 * are skipped while the file is read.
	 */
	public static int language;
	public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static void loadFonts() throws Exception {
		GameMidlet.collectGarbage();
		int cnt = 0;
		while (ResourceReader.resourceExists(new StringBuffer("font.").append(cnt).append(".spr").toString()))
			cnt++;
		fonts = new SpriteSheet[cnt];
		lineHeights = new byte[cnt];
		while (--cnt >= 0) {
			StringBuffer prefix = new StringBuffer("font.").append(cnt);
			SpriteSheet font = SpriteSheet.loadSprite(prefix.toString());
			SpriteSheet offsets = SpriteSheet.loadSprite(prefix.append(".s").toString());
			// Frame 0 is the glyph for index 0, the space, and is replaced by the first frame of
			// the matching .s sheet.
			font.frames[0] = offsets.firstFrame();
			int maxHeight = 0;
			int minOffset = Integer.MAX_VALUE;
			int j = font.offsetX.length;
			while (--j >= 0) {
				Image glyph = font.frames[j];
				if (glyph == null)
					continue;
				int h;
				if ((h = glyph.getHeight()) > maxHeight)
					maxHeight = h;
				short off;
				if ((off = font.offsetX[j]) < minOffset)
					minOffset = off;
				// minOffset was read from this slot just above, before it is overwritten. From
				// here on offsetX holds the advance: glyph width plus 1, or width minus 1 for font
				// 0, so a 7-pixel glyph advances 8, or 6 in font 0. Null frames keep their loaded
				// value.
				font.offsetX[j] = (byte) (glyph.getWidth() + 1);
				if (cnt == 0)
					font.offsetX[j] -= 2;
			}
			fonts[cnt] = font;
			lineHeights[cnt] = (byte) (maxHeight - minOffset);
		}
		readTextFile();
	}

	public static int loadTexts() throws Exception {
		ResourceReader.openResource("text.dat");
		int numLangs = ResourceReader.readUnsignedByte();
		// This short is the byte size of the per-language block read here; readTextFile uses it to
		// skip the same block.
		ResourceReader.readShort();
		int numTexts = ResourceReader.readUnsignedByte();
		if (numLangs != 1) {
			textData = new byte[numLangs][numTexts][];
			for (int l = 0; l < numLangs; l++)
				for (int t = 0; t < numTexts; t++) {
					int strLen;
					byte[] buf = new byte[strLen = ResourceReader.readShort()];
					ResourceReader.readFully(buf, 0, strLen);
					textData[l][t] = buf;
				}
		}
		ResourceReader.closeResource();
		return numLangs;
	}

	private static void readTextFile() throws Exception {
		textKeys = null;
		textData = null;
		ResourceReader.openResource("text.dat");
		int numLangs = ResourceReader.readUnsignedByte();
		int chunkSize = ResourceReader.readShort();
		ResourceReader.skipBytes(chunkSize);
		int numTexts;
		textKeys = new byte[numTexts = ResourceReader.readUnsignedByte()][];
		textData = new byte[numTexts][][];
		int t = numTexts;
		// Entries are stored from the last slot down, so the first entry in the file lands at
		// index numTexts - 1, both in textKeys and in textData.
		while (--t >= 0) {
			int keyLen = ResourceReader.readUnsignedByte();
			textKeys[t] = new byte[keyLen];
			ResourceReader.readFully(textKeys[t], 0, keyLen);
			for (int x = 0; x < numLangs; x++)
				if (x == language) {
					// For the chosen language this length short is discarded, because each row
					// carries its own length; for other languages it is used to skip the whole
					// block. If language is not below numLangs, textData[t] stays null.
					ResourceReader.readShort();
					int numElements = ResourceReader.readUnsignedByte();
					textData[t] = new byte[numElements][];
					for (int a = 0; a < numElements; a++) {
						int primitiveLen = ResourceReader.readShort();
						textData[t][a] = new byte[primitiveLen];
						ResourceReader.readFully(textData[t][a], 0, primitiveLen);
					}
				} else {
					int skipLen = ResourceReader.readShort();
					ResourceReader.skipBytes(skipLen);
				}
		}
		ResourceReader.closeResource();
	}

	// linear search for the key; the key is expected to exist
	public static byte[][] lookupText(String key) {
		// Keys are compared as bytes in the platform default encoding. A key that is not present
		// walks k past the end of textKeys and throws ArrayIndexOutOfBoundsException.
		byte[] keyBytes = key.getBytes();
		int keyLen = keyBytes.length;
		int k = -1;
		while (true) {
			int numKeys;
			if ((numKeys = textKeys[++k].length) == keyLen) {
				for (numKeys--; numKeys >= 0 && textKeys[k][numKeys] == keyBytes[numKeys]; numKeys--)
					;
				if (numKeys < 0)
					return textData[k];
			}
		}
	}

	/**
	 * Both passes apply the same breaking rules: the first counts lines to size result and the
	 * second copies them, so the two loops must stay in step. Example with every glyph 5 wide,
	 * maxWidth 20 and the row a b 0 c d: ab plus a space reaches 10 and fits; cd plus a space
	 * reaches 25, so pos backs up 3 to the space at index 2, giving the lines ab and cd.
	 */
	public static byte[][] wrapText(byte[][] texts, int maxWidth, int font) {
		int i;
		int k = i = texts.length;
		int numLines = 0;
		while (--k >= 0) {
			byte[] textRow = texts[k];
			int rowLen;
			int pos;
			int width = pos = 0;
			byte b;
			do {
				b = 0;
				int lastSpace = 0;
				while (++pos < (rowLen = textRow.length) && (b = textRow[pos]) != 0) {
					lastSpace++;
					width += getGlyphWidth(b, font);
				}
				lastSpace++;
				width += getGlyphWidth((byte) 0, font);
				if (pos < rowLen && width <= maxWidth && b == 0)
					continue;
				if (width > maxWidth)
					pos -= lastSpace;
				numLines++;
				width = 0;
			} while (pos < rowLen);
		}
		byte[][] result = new byte[numLines][];
		int line = 0;
		while (++k < i) {
			byte[] lineRow = texts[k];
			int lineLen = lineRow.length;
			int lineStart = -1;
			int wrapPos = 0;
			int wrapWidth = 0;
			do {
				int wrapSpace = 0;
				byte c = 0;
				while (++wrapPos < lineLen && (c = lineRow[wrapPos]) != 0) {
					wrapSpace++;
					wrapWidth += getGlyphWidth(c, font);
				}
				wrapSpace++;
				wrapWidth += getGlyphWidth((byte) 0, font);
				if (wrapPos < lineLen && wrapWidth <= maxWidth && c == 0)
					continue;
				if (wrapWidth > maxWidth)
					wrapPos -= wrapSpace;
				int segStart;
				if ((segStart = wrapPos - lineStart - 1) == 0) {
					result[line++] = new byte[0];
				} else {
					result[line] = new byte[segStart];
					System.arraycopy(lineRow, lineStart + 1, result[line++], 0, segStart);
				}
				wrapWidth = 0;
				lineStart = wrapPos;
			} while (wrapPos < lineLen);
		}
		return result;
	}

	public static void drawCentered(byte[] glyphs, int x, int y, Graphics g, int font) {
		SpriteSheet fontSheet = fonts[font];
		Image[] frames = fontSheet.frames;
		short[] advances = fontSheet.offsetX;
		short[] offsets = fontSheet.offsetY;
		int glen;
		int k = glen = glyphs.length;
		int totalWidth = 0;
		while (--k >= 0)
			totalWidth += advances[glyphs[k]];
		// Drawing starts half the total width to the right of x and steps left before each glyph,
		// so the run is centred on x. Anchor 0 places each image by its top-left corner.
		for (int posX = x + (totalWidth >> 1); --glen >= 0;) {
			int code;
			g.drawImage(frames[code = glyphs[glen]], posX -= advances[code], y + offsets[code], 0);
		}
	}

	public static void drawGlyphsLeft(byte[] glyphs, int x, int y, Graphics g, int font) {
		SpriteSheet fontSheet = fonts[font];
		Image[] frames = fontSheet.frames;
		short[] advances = fontSheet.offsetX;
		short[] offsets = fontSheet.offsetY;
		int glen = glyphs.length;
		while (--glen >= 0) {
			int code;
			// x is the right edge: each glyph is drawn after its advance is subtracted, last glyph
			// first, so two 6-wide glyphs drawn at x 100 land at 94 and 88.
			g.drawImage(frames[code = glyphs[glen]], x -= advances[code], y + offsets[code], 0);
		}
	}
	//绘制文本
	public static void drawString(String text, int x, int y, Graphics g, int font) {
		SpriteSheet fontSheet = fonts[font];
		Image[] frames = fontSheet.frames;
		short[] advances = fontSheet.offsetX;
		short[] offsets = fontSheet.offsetY;
		int tlen = text.length();
		while (--tlen >= 0) {
			int code = text.charAt(tlen) - 32;
			g.drawImage(frames[code], x -= advances[code], y + offsets[code], 0);
		}
	}

	public static void drawUtf8Text(byte[] bytes, int y, Graphics g, int font) {
		try {
			String s = new String(bytes, "UTF-8");
			System.out.println("绘制名字" + s);
			// The font argument and the glyph sheets are not used here; the string is drawn with
			// the Graphics object's current font, centred horizontally on x 90.
			g.drawString(s, 90, y, Graphics.TOP | Graphics.HCENTER);
		} catch (Exception e) {
			System.out.println("编码格式");
			e.printStackTrace();
		}
	}

	public static void drawGlyph(byte glyph, int x, int y, Graphics g, int font) {
		g.drawImage(fonts[font].frames[glyph], x, y + fonts[font].offsetY[glyph], 0);
	}

	public static byte[] toGlyphIndices(String text) {
		byte[] bytes;
		int len = (bytes = text.getBytes()).length;
		while (--len >= 0)
			bytes[len] -= 32;
		return bytes;
	}

	public static int getLineHeight(int font) {
		return lineHeights[font];
	}

	public static int getGlyphWidth(byte glyph, int font) {
		return fonts[font].offsetX[glyph];
	}

	public static int getTextWidth(byte[] glyphs, int font) {
		int width = 0;
		short[] advances = fonts[font].offsetX;
		int k = glyphs.length;
		while (--k >= 0)
			width += advances[glyphs[k]];
		return width;
	}
}
