/*
 * Drives the main menu by key presses and reads the screen's private dialog fields by reflection.
 * It checks that one entry opens dialog type 2, which the right soft key closes, and that two
 * right soft key presses open type 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DialogsTest {

	@Test
	public void moreGamesGoesBackAndExitAsksTwice() throws Exception {
		Game.start();
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(true, Game.field(CMainApp.screen, "showingDialog"));
		assertEquals(2, Game.field(CMainApp.screen, "dialogType"));
		Game.press(Game.SOFT_RIGHT);
		assertEquals(false, Game.field(CMainApp.screen, "showingDialog"));

		Game.press(Game.SOFT_RIGHT);
		assertEquals(0, Game.field(CMainApp.screen, "dialogType"));
		Game.press(Game.SOFT_LEFT);
		assertEquals(false, Game.field(CMainApp.screen, "showingDialog"));
		Game.press(Game.SOFT_RIGHT);
		Game.press(Game.SOFT_RIGHT);
		assertEquals(1, Game.field(CMainApp.screen, "dialogType"));
	}
}
