/*
 * Drives a championship race through its pause menu: pausing freezes progress, resuming moves it
 * on, hiding the screen pauses again, and the menu rows open help, switch sound off and quit to
 * the menu screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {

	@Test
	public void thePauseMenuResumesShowsHelpSwitchesSoundAndQuits() throws Exception {
		Game.start();
		RaceScreen screen = Game.startRace(true, 0);
		RaceState race = CMainApp.app.levels;
		Game.press(Game.UP);
		Game.press(Game.SOFT_LEFT);
		assertEquals(2, Game.field(screen, "state"));
		int stopped = race.player.progress;
		Game.frames(10);
		assertEquals(stopped, race.player.progress);

		Game.press(Game.FIRE);
		assertEquals(1, Game.field(screen, "state"));
		assertTrue(race.player.progress > stopped);

		// Losing visibility must pause the race by the next frame, with no key press.
		screen.hideNotify();
		Game.frames(1);
		assertEquals(2, Game.field(screen, "state"));

		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(11, Game.lines("subMenu").size());
		Game.press(Game.SOFT_RIGHT);
		assertEquals(false, Game.field(screen, "inSubMenu"));

		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertFalse(CMainApp.app.soundOn);

		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertTrue(CMainApp.screen instanceof GameScreen);
	}
}
