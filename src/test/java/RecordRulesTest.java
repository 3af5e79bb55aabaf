/*
 * Forces championship results on one level and checks what is recorded: second place clears it
 * without opening the next, a worse place changes nothing, an equal place with more laps updates
 * the laps, and first opens the next.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RecordRulesTest {

	/** A championship race on level 1 that ends in this place after these laps. */
	private static void finish(int place, int laps) {
		Game.startRace(true, 2);
		RaceState race = CMainApp.app.levels;
		race.finished = true;
		race.place = place;
		race.laps = laps;
		// One frame lets the forced finish be handled before FIRE leaves the result.
		Game.frames(1);
		Game.press(Game.FIRE);
	}

	@Test
	public void onlyFirstPlaceOpensTheNextLevelAndOnlyABetterResultIsKept() throws Exception {
		Game.start();
		MenuItem record = CMainApp.app.items[0];
		finish(2, 2);
		assertTrue(record.cleared);
		assertEquals(2, record.rank);
		assertFalse(CMainApp.app.items[1].open);

		finish(3, 5);
		assertEquals(2, record.rank);
		assertEquals(2, record.laps);

		finish(2, 3);
		assertEquals(3, record.laps);

		finish(1, 2);
		assertEquals(1, record.rank);
		assertTrue(CMainApp.app.items[1].open);
	}
}
