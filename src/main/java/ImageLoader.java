/*
 * Loads a PNG resource by number into a SpriteFrame of ARGB pixels, once per id. The table keeps
 * every frame for the program's life, so later calls return the same object. A missing resource
 * becomes an unchecked RuntimeException.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageLoader {

	private static Hashtable cache = new Hashtable();

	/** Loads /img/<id>.png once and keeps it. */
	public static SpriteFrame load(int id) {
		Integer key = new Integer(id);
		SpriteFrame frame = (SpriteFrame) cache.get(key);
		if (frame == null) {
			Image image;
			try {
				image = Image.createImage("/img/" + id + ".png");
			} catch (IOException e) {
				throw new RuntimeException("missing image " + id);
			}
			frame = new SpriteFrame();
			frame.width = (short) image.getWidth();
			frame.height = (short) image.getHeight();
			frame.pixels = new int[frame.width * frame.height];
			image.getRGB(frame.pixels, 0, frame.width, 0, 0, frame.width, frame.height);
			cache.put(key, frame);
		}
		return frame;
	}
}
