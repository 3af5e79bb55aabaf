/*
 * Checks that the game opens on a shown GameScreen whose menu has eight rows with the first
 * selected, and that DOWN and UP move the selection one row.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

	@Test
	public void opensOnTheMainMenuAndTakesKeys() throws Exception {
		Game.start();
		assertTrue(CMainApp.screen instanceof GameScreen);
		assertTrue(CMainApp.screen.isShown());
		Menu menu = (Menu) Game.field(CMainApp.screen, "menu");
		assertEquals(8, menu.rows);
		assertEquals(0, menu.selected);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		assertEquals(2, menu.selected);
		Game.press(Game.UP);
		assertEquals(1, menu.selected);
	}
}
