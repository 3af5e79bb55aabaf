/*
 * Turns sound off through the menu, goes back to state 0, and checks that the setting is still off
 * after the game restarts.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest {

	@Test
	public void theSoundSettingFlipsAndIsKeptAcrossStarts() throws Exception {
		Game.start();
		assertTrue(CMainApp.app.soundOn);
		for (int i = 0; i < 4; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertFalse(CMainApp.app.soundOn);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(0, Game.field(CMainApp.screen, "state"));

		Game.restart();
		assertFalse(CMainApp.app.soundOn);
	}
}
