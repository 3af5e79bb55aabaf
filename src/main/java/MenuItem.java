/** One level's record. */
public final class MenuItem {

	public boolean open;
	public boolean cleared;
	public byte rank;         // 名次
	public short score;       // 用时，0.1秒
	public int laps;          // 圈数
	public byte carId;        // 所用赛车
}
