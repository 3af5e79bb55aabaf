/*
 * Walks the menu with simulated key presses to open text pages, checks the first help line and how
 * far a 13-line page scrolls, and goes back to state 0 with the right soft key each time.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpAboutTest {

	@Test
	public void helpAndAboutSlideInScrollAndGoBack() throws Exception {
		Game.start();
		for (int i = 0; i < 3; i++) {
			Game.press(Game.DOWN);
		}
		// Three DOWN presses from the first row reach index 3, which opens state 3.
		Game.press(Game.FIRE);
		assertEquals(3, Game.field(CMainApp.screen, "state"));
		assertEquals("UP or 2: accelerate", Game.text(Game.lines("textScroller").elementAt(0)));
		Game.press(Game.SOFT_RIGHT);
		assertEquals(0, Game.field(CMainApp.screen, "state"));

		for (int i = 0; i < 3; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
		Object scroller = Game.field(CMainApp.screen, "textScroller");
		assertEquals(13, Game.lines("textScroller").size());
		Game.press(Game.DOWN);
		assertEquals(1, Game.field(scroller, "top"));
		// A second DOWN must leave top at 1 rather than step past the end.
		Game.press(Game.DOWN);
		assertEquals(1, Game.field(scroller, "top"));  // the last line shows
		Game.press(Game.UP);
		assertEquals(0, Game.field(scroller, "top"));
		Game.press(Game.SOFT_RIGHT);
		assertEquals(0, Game.field(CMainApp.screen, "state"));
	}
}
