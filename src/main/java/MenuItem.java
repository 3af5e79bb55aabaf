/** One level's record. */
public final class MenuItem {

	public boolean open;
	public boolean cleared;
	public byte rank;         // 名次
	public short score;       // 用时，0.1秒
	public int value;         // 圈数
	public byte imageIndex;   // 所用赛车
}
