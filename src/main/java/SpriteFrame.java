/**
 * Decoded image: size plus row-major ARGB pixels, filled by ImageLoader.
 */
public final class SpriteFrame {

	public short width;
	public short height;
	public int[] pixels;    // ARGB，按行存放
}
