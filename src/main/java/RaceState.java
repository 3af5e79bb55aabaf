/**
 * The race: tracks, the player's car and five opponents. tick() is a plain stand-in renderer
 * of the race view (sky, ground, road, the cars ahead), not the game's own art.
 */
public final class RaceState {

	// 8条赛道的折点（x, y），每段为8个方向之一，转角45度为弯，90度为急弯
	private static final short[][] TRACKS = {
		{ 200, 0, 600, 0, 800, 200, 800, 500, 600, 700, 200, 700, 0, 500, 0, 200 },
		{ 0, 0, 800, 0, 800, 600, 0, 600 },
		{ 0, 0, 500, 0, 800, 300, 800, 700, 0, 700 },
		{ 0, 0, 800, 0, 800, 800, 400, 800, 400, 400, 0, 400 },
		{ 0, 0, 300, 0, 500, 200, 800, 200, 800, 700, 0, 700 },
		{ 0, 700, 0, 0, 200, 0, 400, 200, 600, 0, 800, 0, 800, 700 },
		{ 0, 0, 500, 0, 800, 300, 800, 800, 500, 800, 500, 500, 0, 500 },
		{ 0, 700, 0, 0, 200, 0, 400, 200, 600, 0, 800, 200, 800, 700 },
	};
	private static final int SIGN_LEAD = 60;   // 路标在弯前多少点出现
	private static final int ROAD = 100;       // 路面半宽（横向单位）

	/**
	 * Indexed by carId. Example: the first car has top speed 180 / 4 = 45 position units per frame
	 * and gains 110 / 20 = 5 per frame.
	 */
	public CarModel[] stats = {
		new CarModel(180, 110, 45), new CarModel(220, 90, 40), new CarModel(240, 70, 35),
		new CarModel(260, 60, 30), new CarModel(300, 40, 20),
	};
	public Track track;
	public Car player;
	public Car[] cars;
	public boolean finished;
	public int place;
	public int time;          // 0.1秒
	public int laps;          // 本场圈数
	public int lapsDone;      // 玩家已跑完的圈数
	public int checkpoint;    // 玩家正在或将要通过的弯道
	public int countdown;     // 比赛开始后的帧数
	public int screenWidth;
	public int screenHeight;
	private boolean championship;
	private int level;
	/**
	 * Each level's track is built once and reused.
	 */
	private Track[] built = new Track[8];

	/**
	 * Returns x, y pairs sampled every 32 track points, centred on the outline's bounding box and
	 * divided by 10.
	 */
	public int[] getLevelData(int level) {
		Track t = buildTrack(level);
		short[] v = TRACKS[level];
		int[] min = { 10000, 10000 };
		int[] max = { -10000, -10000 };
		for (int i = 0; i < v.length; i++) {
			min[i & 1] = Math.min(min[i & 1], v[i]);
			max[i & 1] = Math.max(max[i & 1], v[i]);
		}
		// 折点坐标最大跨度800，缩放到±40
		int[] data = new int[2 * (t.pointCount / 32)];
		for (int i = 0; i < data.length; i += 2) {
			// i counts ints in pairs, so i * 16 is point 32 for the second pair, 64 for the third.
			data[i] = (t.xs[i * 16] - (min[0] + max[0]) / 2) / 10;
			data[i + 1] = (t.ys[i * 16] - (min[1] + max[1]) / 2) / 10;
		}
		return data;
	}

	public void setup(int level, int car, boolean championship) {
		this.championship = championship;
		this.level = level;
		track = buildTrack(level);
		// Levels 0..3 run 2 laps and levels 4..7 run 3.
		laps = 2 + level / 4;
		finished = false;
		place = 1;
		time = 0;
		player = new Car();
		player.carId = car;
		cars = new Car[5];
		for (int i = 0; i < 5; i++) {
			cars[i] = new Car();
			cars[i].carId = i;
			// 对手排在起点线前，越快的越靠后
			cars[i].progress = (5 - i) * 100;
			// Opponents stand at lateral offsets -80, -40, 0, 40 and 80.
			cars[i].offset = (i - 2) * 40;
			locate(cars[i]);
		}
		locate(player);
	}

	/** One step of the race. */
	public void poll() {
		// position is ten times a point index, so one lap is pointCount * 10 units.
		int lap = track.pointCount * 10;
		if (championship) {
			for (int i = 0; i < 5; i++) {
				Car c = cars[i];
				// 对手速度由关卡决定
				c.speed = Math.min(c.speed + 3, 30 + level * 3 + i * 3);
				c.progress += c.speed;
				locate(c);
			}
		}
		CarModel model = stats[player.carId];
		int top = model.time / 4;
		boolean offRoad = player.offset > ROAD || player.offset < -ROAD;
		int controls = finished ? 0 : player.controls;
		if ((controls & 1) != 0) {
			// Off the road the top speed drops to a third.
			player.speed = Math.min(player.speed + model.moves / 20, offRoad ? top / 3 : top);
		} else if ((controls & 2) != 0) {
			player.speed -= 6;
		} else {
			player.speed--;
		}
		if (offRoad && player.speed > top / 3) {
			player.speed -= 4;
		}
		if (player.speed < 0) {
			player.speed = 0;
		}
		// Steering grows with speed: stars 20 at speed 50 moves (4 + 5) * 50 / 50 = 9 per frame.
		int steer = (4 + model.stars / 4) * player.speed / 50;
		if ((controls & 4) != 0) {
			player.offset -= steer;
		}
		if ((controls & 8) != 0) {
			player.offset += steer;
		}
		// 弯道把快车推向外侧
		int index = player.position / 10;
		// Skips bends already behind the player, but never past the last one.
		while (checkpoint < track.kinds.length - 1 && index >= bendEnd(checkpoint)) {
			checkpoint++;
		}
		if (index >= bendStart(checkpoint) && index < bendEnd(checkpoint)) {
			// Speed 30 pushes 900 / 300 = 3 per frame; a left bend (side -1) raises the offset.
			player.offset -= bendSide(checkpoint) * player.speed * player.speed / 300;
		}
		player.offset = Math.max(-2 * ROAD, Math.min(2 * ROAD, player.offset));
		player.progress += player.speed;
		locate(player);
		// A new lap resets the bend counter, since bends are counted from the lap's start.
		if (player.progress / lap != lapsDone) {
			lapsDone = player.progress / lap;
			checkpoint = 0;
		}
		if (!finished) {
			countdown++;
			place = 1;
			// Counts opponents ahead; in a time trial place stays 1.
			for (int i = 0; championship && i < 5; i++) {
				if (cars[i].progress > player.progress) {
					place++;
				}
			}
			if (lapsDone >= laps) {
				finished = true;
				// time is kept in frames; with the loop at 100 ms a frame is 0.1 s.
				time = countdown;
			}
		}
	}

	/** Draws the race view: sky, ground, the road as it bends ahead, the cars ahead. */
	public void tick() {
		int w = screenWidth;
		int h = screenHeight;
		int horizon = h / 3;
		Painter.fillRect(0, 0, w, horizon, 0, 0x5080E0, 0);
		int index = player.position / 10;
		int toBend = bendStart(checkpoint) - index;
		int bendLeft = bendEnd(checkpoint) - index;
		for (int y = horizon; y < h; y++) {
			int depth = y - horizon + 1;
			// Rows near the horizon look far ahead: depth 1 sees 1200 points and depth 120 sees
			// 10.
			int ahead = 1200 / depth;
			// The road's half width grows with depth and reaches three quarters of the screen
			// width on the bottom row.
			int half = depth * w / (h - horizon) * 3 / 4;
			int centre = w / 2 - player.offset * half / ROAD;
			// Rows that look past the start of the bend shift by the square of how far into it
			// they see: 40 points in gives 1600 / 80 = 20 pixels.
			if (ahead > toBend && bendLeft > 0) {
				int into = Math.min(ahead, bendLeft) - Math.max(toBend, 0);
				centre += bendSide(checkpoint) * into * into / 80;
			}
			// Bands switch every 12 points of distance and move as progress grows.
			boolean stripe = ((player.progress / 10 + ahead) / 12 & 1) == 0;
			Painter.fillRect(0, y, w, 1, 0, stripe ? 0x30A030 : 0x289028, 0);
			Painter.fillRect(centre - half, y, 2 * half, 1, 0, stripe ? 0x707070 : 0x646464, 0);
			Painter.fillRect(centre - half, y, half / 12 + 1, 1, 0, stripe ? 0xFFFFFF : 0xE00000, 0);
			Painter.fillRect(centre + half - half / 12 - 1, y, half / 12 + 1, 1, 0, stripe ? 0xFFFFFF : 0xE00000, 0);
		}
		for (int i = 0; championship && i < 5; i++) {
			int ahead = (cars[i].progress - player.progress) / 10;
			if (ahead > 4 && ahead < 300) {
				// Inverts ahead = 1200 / depth to find the car's screen row.
				int depth = 1200 / ahead;
				int half = depth * w / (h - horizon) * 3 / 4;
				int size = half / 3 + 2;
				int x = w / 2 + (cars[i].offset - player.offset) * half / ROAD;
				// Each opponent takes 0x300000 less red than the one before.
				Painter.fillRect(x - size, horizon + depth - size, 2 * size, size, 0, 0xFFD000 - i * 0x300000, 0);
			}
		}
	}

	private int bendStart(int bend) {
		// checkpoints sit SIGN_LEAD before each arc, so this is the first point of the arc.
		return track.checkpoints[bend] + SIGN_LEAD;
	}

	/** Where a bend ends: a sharp one turns 90 degrees over 180 points, a plain one 45 over 90. */
	private int bendEnd(int bend) {
		return bendStart(bend) + (track.kinds[bend] > 2 ? 180 : 90);
	}

	/** -1 for a left bend, 1 for a right one. */
	private int bendSide(int bend) {
		return (track.kinds[bend] & 1) == 1 ? -1 : 1;
	}

	private void locate(Car c) {
		int lap = track.pointCount * 10;
		// Progress counts from the start line at markerIndex and wraps once per lap.
		c.position = (track.markerIndex * 10 + c.progress) % lap;
		c.heading = track.headings[c.position / 10];
	}

	/** Rounds the corners of a level's outline with arcs of one degree per two points. */
	private Track buildTrack(int level) {
		if (built[level] != null) {
			return built[level];
		}
		short[] v = TRACKS[level];
		int n = v.length / 2;
		int[] dirs = new int[n];
		int[] lengths = new int[n];
		int[] turns = new int[n];
		int[] straights = new int[n];   // 每段去掉两端弧线后的直道长
		for (int i = 0; i < n; i++) {
			// The last segment wraps back to the first vertex, closing the loop.
			int dx = v[(2 * i + 2) % v.length] - v[2 * i];
			int dy = v[(2 * i + 3) % v.length] - v[2 * i + 1];
			dirs[i] = dx > 0 ? (dy > 0 ? 45 : dy < 0 ? 315 : 0) : dx < 0 ? (dy > 0 ? 135 : dy < 0 ? 225 : 180) : (dy > 0 ? 90 : 270);
			// 181 / 128 is about √2: a diagonal with |dx| 200 is 282 points long.
			lengths[i] = dx != 0 && dy != 0 ? Math.abs(dx) * 181 / 128 : Math.abs(dx + dy);
		}
		int total = 0;
		for (int i = 0; i < n; i++) {
			// Turn into segment i, kept in -180..179: from heading 315 to 0, (0 - 315 + 540) % 360
			// - 180 = 45.
			turns[i] = ((dirs[i] - dirs[(i + n - 1) % n]) + 540) % 360 - 180;
		}
		for (int i = 0; i < n; i++) {
			// Each corner's arc takes its tangent length off both segments it joins.
			straights[i] = lengths[i] - tangent(turns[i]) - tangent(turns[(i + 1) % n]);
			total += straights[i] + 2 * Math.abs(turns[(i + 1) % n]);
		}
		Track t = new Track();
		t.pointCount = total;
		t.xs = new short[total];
		t.ys = new short[total];
		t.headings = new short[total];
		t.checkpoints = new int[n];
		t.kinds = new int[n];
		int heading = dirs[0];
		// Coordinates are 16.16 fixed point, starting where the arc at vertex 0 ends.
		int x = (v[0] << 16) + tangent(turns[0]) * TrigTable.cos(heading);
		int y = (v[1] << 16) + tangent(turns[0]) * TrigTable.sin(heading);
		int startX = x;
		int startY = y;
		int k = 0;
		for (int i = 0; i < n; i++) {
			int turn = turns[(i + 1) % n];
			int straight = straights[i];
			t.checkpoints[i] = k + straight - SIGN_LEAD;
			// Turns over 45 degrees are sharp (3/4), others plain (1/2); a positive turn adds 1,
			// making it a right bend.
			t.kinds[i] = (Math.abs(turn) > 45 ? 3 : 1) + (turn > 0 ? 1 : 0);
			for (int j = 0; j < straight + 2 * Math.abs(turn); j++, k++) {
				// During an arc the heading changes by one degree every second point.
				if (j > straight && (j - straight) % 2 == 0) {
					heading += turn > 0 ? 1 : -1;
				}
				t.xs[k] = (short) (x >> 16);
				t.ys[k] = (short) (y >> 16);
				t.headings[k] = (short) ((heading + 360) % 360);
				// cos and sin are 16.16, so each point moves one unit along the heading.
				x += TrigTable.cos(heading);
				y += TrigTable.sin(heading);
			}
		}
		// 抹平首尾的累积误差，使赛道闭合
		for (int i = 0; i < total; i++) {
			// Shifts point i by i / total of the final gap, so the last point meets the first;
			// long keeps the product in range.
			t.xs[i] -= (short) ((long) (x - startX) * i / total >> 16);
			t.ys[i] -= (short) ((long) (y - startY) * i / total >> 16);
		}
		built[level] = t;
		return t;
	}

	/** Length of straight road that an arc of this turn takes from each side of its corner. */
	private static int tangent(int turn) {
		// An arc of 2 points per degree has a radius near 115, so a 90-degree corner takes 115 and
		// a 45-degree one about 47.
		return turn == 0 ? 0 : (Math.abs(turn) > 45 ? 115 : 47);
	}
}
