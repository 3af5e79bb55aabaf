/** A closed track: one point per unit of road. */
public final class Track {

	public int pointCount;
	public short[] xs;
	public short[] ys;
	public short[] headings;   // 每点的行驶方向（度）
	public int[] checkpoints;  // 每个弯道前路标出现的点
	public int[] kinds;        // 1/2 左右弯，3/4 左右急弯
	public int markerIndex;    // 起点线
}
