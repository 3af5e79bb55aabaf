/**
 * One car's figures, read by RaceState.poll: top speed is time / 4 and acceleration is moves / 20
 * per frame.
 */
public final class CarModel {

	public int time;    // 最高速度 150..300
	public int moves;   // 加速 0..120
	public int stars;   // 操控 0..50

	CarModel(int time, int moves, int stars) {
		this.time = time;
		this.moves = moves;
		this.stars = stars;
	}
}
