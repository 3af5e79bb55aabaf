/*
 * Starts a time trial and checks that digit 2 speeds up, digit 8 slows down, digit 4 and RIGHT
 * move the offset down and up, and releasing the keys leaves no control bits set.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RacingKeysTest {

	@Test
	public void theNumberKeysAndArrowsAccelerateBrakeAndSteer() throws Exception {
		Game.start();
		Game.startRace(false, 1);
		Car car = CMainApp.app.levels.player;
		Game.press(Game.digit(2));
		assertTrue(car.speed > 20);

		int offset = car.offset;
		Game.down(Game.digit(4));
		Game.frames(3);
		Game.up(Game.digit(4));
		assertTrue(car.offset < offset - 20);
		offset = car.offset;
		Game.down(Game.RIGHT);
		Game.frames(3);
		Game.up(Game.RIGHT);
		assertTrue(car.offset > offset + 20);

		int speed = car.speed;
		Game.down(Game.digit(8));
		Game.frames(3);
		Game.up(Game.digit(8));
		assertTrue(car.speed < speed - 20);
		assertEquals(0, car.controls);
	}
}
