/*
 * Runs RaceState directly, without screens, feeding control bits each frame to check lap counting
 * and finish time, rival placing, and how leaving the road cuts speed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RaceRulesTest {

	private final RaceState race = new RaceState();

	/**
	 * Zeroes laps, checkpoint and countdown after setup so polling races from the first lap at
	 * once.
	 */
	private void start(int level, int car, boolean championship) {
		race.setup(level, car, championship);
		race.lapsDone = 0;
		race.checkpoint = 0;
		race.countdown = 0;
	}

	/** Polls with the given controls, steering back to the middle when asked; returns the frames run. */
	private int run(int controls, boolean steer, int frames) {
		int i = 0;
		for (; i < frames && !race.finished; i++) {
			// Bit 4 pulls back from an offset above 10 and bit 8 from one below -10; for example,
			// offset 15 with controls 1 gives 5.
			int side = race.player.offset > 10 ? 4 : (race.player.offset < -10 ? 8 : 0);
			race.player.controls = controls | (steer ? side : 0);
			race.poll();
		}
		return i;
	}

	@Test
	public void theRaceEndsWhenItsLapsAreDoneWithTheTimeInFrames() {
		start(0, 2, false);
		// Drives until one lap is left so the final stretch can be counted on its own.
		while (race.lapsDone < race.laps - 1) {
			run(1, true, 1);
		}
		assertFalse(race.finished);
		int frames = race.countdown + run(1, true, 3000);
		assertTrue(race.finished);
		assertEquals(race.laps, race.lapsDone);
		assertEquals(frames, race.time);
		assertEquals(1, race.place);
		// Polling after the finish must not add to the recorded time.
		run(1, true, 50);
		assertEquals(frames, race.time);
	}

	@Test
	public void theRivalsBeatAnIdleOrCarelessDriverAndLoseToAGoodOne() {
		start(0, 2, true);
		run(0, false, 3000);
		assertFalse(race.finished);
		assertEquals(6, race.place);
		start(0, 2, true);
		run(1, false, 3000);
		assertEquals(6, race.place);
		start(0, 2, true);
		run(1, true, 3000);
		assertTrue(race.finished);
		assertEquals(1, race.place);
	}

	@Test
	public void anUnsteeredCarLeavesTheRoadInABendAndSlowsThere() {
		start(0, 4, false);
		run(1, true, 200);
		int top = race.player.speed;
		run(1, false, 200);
		assertTrue(Math.abs(race.player.offset) > 100);
		assertTrue(race.player.speed <= top / 3);
		run(1, true, 200);
		assertEquals(top, race.player.speed);
	}
}
