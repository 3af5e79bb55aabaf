public final class Car {

	public int controls;   // 1加速 2刹车 4左 8右
	public int position;   // 赛道点序号的十倍
	public int heading;
	public int carId;
	int speed;             // 每帧前进的 position 值
	int offset;            // 横向位置，路面为 -100..100
	int progress;          // 自起点线起跑过的 position 值
}
