public final class TrigTable {

	private static final int[] SIN = new int[360];

	static {
		for (int i = 0; i < 360; i++) {
			SIN[i] = (int) (Math.sin(Math.toRadians(i)) * 65536);
		}
	}

	/** sin of an angle in degrees, any sign, 16.16 fixed point. */
	public static int sin(int degrees) {
		return SIN[((degrees % 360) + 360) % 360];
	}

	public static int cos(int degrees) {
		return sin(degrees + 90);
	}
}
