/*
 * Drives a whole time trial and checks that rivals stay put, the result list shows time and laps,
 * and no level is marked cleared.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TimeTrialTest {

	@Test
	public void aTimeTrialHasNoOpponentsAndShowsTimeAndLaps() throws Exception {
		Game.start();
		RaceScreen screen = Game.startRace(false, 0);
		assertFalse(screen.championship);
		RaceState race = CMainApp.app.levels;
		int rivalStart = race.cars[0].progress;
		Game.drive();
		assertTrue(race.finished);
		assertEquals(rivalStart, race.cars[0].progress);
		java.util.Vector lines = Game.lines("subMenu");
		assertEquals(3, lines.size());
		// The shown time is frames divided by ten, so 1234 frames read as 123.
		assertEquals("Time: " + race.time / 10, Game.text(lines.elementAt(0)));
		assertEquals("Laps: " + race.laps, Game.text(lines.elementAt(1)));
		assertFalse(CMainApp.app.items[0].cleared);
		Game.press(Game.FIRE);
		assertTrue(CMainApp.screen instanceof GameScreen);
	}
}
