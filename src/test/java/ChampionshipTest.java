/*
 * Plays a championship on the first level in MicroEmulator's headless device. It checks that the
 * second level cannot be entered yet, drives the race to first place, then restarts on the same
 * in-memory store. After the restart it checks that the level record survived saving and loading,
 * that only the next level opened, and what the records screen shows.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ChampionshipTest {

	@Test
	public void winningLevelOneOpensLevelTwoAndKeepsTheRecord() throws Exception {
		Game.start();
		Game.press(Game.FIRE);
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		assertEquals(false, Game.field(CMainApp.screen, "detailMode"));  // level 2 is locked
		Game.press(Game.LEFT);
		Game.press(Game.FIRE);
		Game.press(Game.LEFT);
		Game.press(Game.FIRE);
		Game.frames(36);
		RaceScreen screen = (RaceScreen) CMainApp.screen;
		assertEquals(0, screen.level);
		assertEquals(4, screen.car);
		assertTrue(screen.championship);

		Game.drive();
		RaceState race = CMainApp.app.levels;
		assertTrue(race.finished);
		assertEquals(1, race.place);
		assertEquals("Place: 1", Game.text(Game.lines("subMenu").elementAt(0)));
		Game.press(Game.FIRE);
		assertTrue(CMainApp.screen instanceof GameScreen);

		Game.restart();
		MenuItem record = CMainApp.app.items[0];
		assertTrue(CMainApp.app.items[1].open);
		assertFalse(CMainApp.app.items[2].open);
		assertTrue(record.cleared);
		assertEquals(1, record.rank);
		// score holds the finishing time in frames, as RaceState.time does.
		assertEquals(race.time, record.score);
		assertEquals(race.laps, record.laps);
		assertEquals(4, record.carId);

		for (int i = 0; i < 5; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
		java.util.Vector lines = Game.lines("textScroller");
		assertEquals("Place: 1", Game.text(lines.elementAt(1)));
		assertEquals("Time: " + race.time / 10, Game.text(lines.elementAt(2)));
		assertEquals("Car: Rocket", Game.text(lines.elementAt(4)));
		assertEquals("Not cleared yet", Game.text(lines.elementAt(6)));
		assertEquals("Not open yet", Game.text(lines.elementAt(8)));
	}
}
