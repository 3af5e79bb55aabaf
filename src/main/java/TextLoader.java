/*
 * Reads /text.txt once as UTF-8 into a table mapping the number before '=' on each line to the
 * rest of that line as an array of chars. Unknown ids give an empty array. width sums glyph widths
 * in Painter's font, and number turns an int into the same form.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class TextLoader {

	private static Hashtable texts;

	/** A line "id=text" of /text.txt, as chars. */
	public static short[] load(int id) {
		if (texts == null) {
			texts = new Hashtable();
			try {
				InputStream in = TextLoader.class.getResourceAsStream("/text.txt");
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				for (int n; (n = in.read(buffer)) > 0;) {
					bytes.write(buffer, 0, n);
				}
				in.close();
				String all = new String(bytes.toByteArray(), "UTF-8");
				for (int start = 0, end; start < all.length(); start = end + 1) {
					end = all.indexOf('\n', start);
					if (end < 0) {
						end = all.length();
					}
					int eq = all.indexOf('=', start);
					// Lines with no '=', or with '=' first, are skipped.
					if (eq > start && eq < end) {
						texts.put(Integer.valueOf(all.substring(start, eq)), toShorts(all.substring(eq + 1, end)));
					}
				}
			} catch (IOException e) {}
		}
		short[] text = (short[]) texts.get(new Integer(id));
		return text == null ? new short[0] : text;
	}

	public static int width(short[] text) {
		int w = 0;
		for (int i = 0; i < text.length; i++) {
			w += Painter.getFont().charWidth((char) text[i]);
		}
		return w;
	}

	public static short[] number(int n) {
		return toShorts(String.valueOf(n));
	}

	private static short[] toShorts(String s) {
		short[] text = new short[s.length()];
		for (int i = 0; i < text.length; i++) {
			text[i] = (short) s.charAt(i);
		}
		return text;
	}
}
