/*
 * Software renderer over one int buffer of RGB pixels sized by init, which must run before any
 * drawing. Each drawing routine clips to the buffer and writes into it, and BaseCanvas.paint
 * copies the whole buffer to the screen. Text is drawn with the platform font into an off-screen
 * image one line high, read back, and copied pixel by pixel.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {

	private static int width;
	private static int height;
	private static int[] pixels;     // 帧缓冲，每帧由BaseCanvas复制到屏幕
	private static Font font;
	private static Image textImage;  // 文字先画在这里再拷入帧缓冲
	private static int[] textPixels;

	static void init(int w, int h) {
		width = w;
		height = h;
		pixels = new int[w * h];
		font = Font.getDefaultFont();
		// One screen-wide font line: longer or taller text is clipped to it.
		textImage = Image.createImage(w, font.getHeight());
		textPixels = new int[w * font.getHeight()];
	}

	public static int getWidth() { return width; }

	public static int getHeight() { return height; }

	public static int[] getPixels() { return pixels; }

	public static Font getFont() { return font; }

	public static int getFontHeight() { return font.getHeight(); }

	/** mode 0: solid colour; any other mode darkens what is there. */
	public static void fillRect(int x, int y, int w, int h, int mode, int colour, int unused) {
		fill(x, y, w, h, mode == 0 ? 0 : 1, colour);
	}

	/** Mixes the colour half and half with what is there. */
	public static void fillRectAlpha(int x, int y, int w, int h, int unused, int colour) {
		fill(x, y, w, h, 2, colour);
	}

	private static void fill(int x, int y, int w, int h, int kind, int colour) {
		int x1 = Math.max(x, 0);
		int y1 = Math.max(y, 0);
		int x2 = Math.min(x + w, width);
		int y2 = Math.min(y + h, height);
		for (int row = y1; row < y2; row++) {
			for (int i = row * width + x1, end = row * width + x2; i < end; i++) {
				// Clearing each channel's low bit before the shift keeps bits from spilling into
				// the channel below: 0x808080 becomes 0x404040.
				int half = (pixels[i] & 0xFEFEFE) >> 1;
				// Kind 2 adds two halves, so no channel can pass 0xFE.
				pixels[i] = kind == 0 ? colour : (kind == 1 ? half : half + ((colour & 0xFEFEFE) >> 1));
			}
		}
	}

	/** mode bit 1: skip transparent pixels, bit 2: mirror, bit 8: blend by alpha / 32. */
	public static void drawSprite(int x, int y, int w, int h, SpriteFrame sprite, int srcX, int srcY, int mode, int alpha, int unused) {
		for (int row = 0; row < h; row++) {
			int dy = y + row;
			if (dy < 0 || dy >= height || srcY + row >= sprite.height) {
				continue;
			}
			for (int col = 0; col < w; col++) {
				// Mirroring reverses the destination column while the source is read forward.
				int dx = x + ((mode & 2) != 0 ? w - 1 - col : col);
				if (dx < 0 || dx >= width || srcX + col >= sprite.width) {
					continue;
				}
				int p = sprite.pixels[(srcY + row) * sprite.width + srcX + col];
				// Pixels with alpha under 0x80 are skipped only when bit 1 is set.
				if ((mode & 1) != 0 && (p >>> 24) < 0x80) {
					continue;
				}
				int i = dy * width + dx;
				if ((mode & 8) != 0) {
					int q = pixels[i];
					// alpha runs 0..32, so 16 averages sprite and background, again with red and
					// blue in one multiply.
					p = ((((p & 0xFF00FF) * alpha + (q & 0xFF00FF) * (32 - alpha)) >> 5) & 0xFF00FF)
							| ((((p & 0xFF00) * alpha + (q & 0xFF00) * (32 - alpha)) >> 5) & 0xFF00);
				}
				// The alpha byte is dropped, so the buffer holds plain RGB.
				pixels[i] = p & 0xFFFFFF;
			}
		}
	}

	/** len -1 draws the whole text; a null font is the default one. */
	public static void drawText(short[] text, int start, int len, int x, int y, Font f, int colour, boolean unused1, boolean unused2) {
		if (len < 0) {
			len = text.length - start;
		}
		char[] chars = new char[len];
		for (int i = 0; i < len; i++) {
			chars[i] = (char) text[start + i];
		}
		Font use = f == null ? font : f;
		int w = Math.min(use.charsWidth(chars, 0, len), width);
		int h = Math.min(use.getHeight(), textImage.getHeight());
		// The background is set to differ from the text colour, and pixels equal to it are treated
		// as transparent when copied.
		int back = colour == 0 ? 0xFFFFFF : 0;
		Graphics g = textImage.getGraphics();
		g.setColor(back);
		g.fillRect(0, 0, width, h);
		g.setColor(colour);
		g.setFont(use);
		g.drawChars(chars, 0, len, 0, 0, Graphics.TOP | Graphics.LEFT);
		textImage.getRGB(textPixels, 0, width, 0, 0, width, h);
		for (int row = 0; row < h; row++) {
			if (y + row < 0 || y + row >= height) {
				continue;
			}
			for (int col = 0; col < w; col++) {
				int p = textPixels[row * width + col] & 0xFFFFFF;
				if (p != back && x + col >= 0 && x + col < width) {
					pixels[(y + row) * width + x + col] = p;
				}
			}
		}
	}

	public static int[] getScreenshot() {
		// Pairs with drawPixels, which copies a saved buffer back and needs an array at least the
		// buffer's length.
		int[] copy = new int[pixels.length];
		System.arraycopy(pixels, 0, copy, 0, pixels.length);
		return copy;
	}

	public static void drawPixels(int[] copy) {
		System.arraycopy(copy, 0, pixels, 0, pixels.length);
	}

	public static void drawDot(int x, int y, int r, int colour) {
		for (int dy = -r; dy <= r; dy++) {
			for (int dx = -r; dx <= r; dx++) {
				// Fills a disc of radius r, clipped to the buffer.
				if (dx * dx + dy * dy <= r * r && x + dx >= 0 && x + dx < width && y + dy >= 0 && y + dy < height) {
					pixels[(y + dy) * width + x + dx] = colour;
				}
			}
		}
	}
}
