import java.lang.reflect.Field;

import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless device and plays it frame by frame. */
final class Game {

	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;

	static void start() {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "CMainApp" });
		// The game loop stops; each test runs the same frames itself.
		CMainApp.app.pauseApp();
		frames(5);
	}

	/** Runs frames as the game loop does, each once the screen is shown (a new one shows a moment later). */
	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			for (int wait = 0; !CMainApp.screen.isShown() && wait < 100; wait++) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {}
			}
			CMainApp.screen.frame();
		}
	}

	/** Presses and releases a key, then lets the screen's fades and slides finish. */
	static void press(int keyCode) {
		down(keyCode);
		up(keyCode);
		frames(12);
	}

	/** From the main menu: championship or time trial on level 1 with the given car, past the intro. */
	static RaceScreen startRace(boolean championship, int car) {
		if (!championship) {
			press(DOWN);
		}
		press(FIRE);
		press(FIRE);
		for (int i = 0; i < car; i++) {
			press(RIGHT);
		}
		press(FIRE);
		frames(36);
		return (RaceScreen) CMainApp.screen;
	}

	/** Accelerates once, then keeps the car in the middle of the road with LEFT and RIGHT. */
	static void drive() {
		RaceState race = CMainApp.app.levels;
		press(UP);
		int held = 0;
		for (int i = 0; i < 3000 && !race.finished; i++) {
			int want = race.player.offset > 10 ? LEFT : (race.player.offset < -10 ? RIGHT : 0);
			if (want != held) {
				if (held != 0) {
					CMainApp.screen.keyReleased(held);
				}
				if (want != 0) {
					CMainApp.screen.keyPressed(want);
				}
				held = want;
			}
			frames(1);
		}
		if (held != 0) {
			CMainApp.screen.keyReleased(held);
		}
		frames(1);
	}

	/** Closes the game and starts it again on the same record store. */
	static void restart() {
		CMainApp.app.destroyApp(false);
		CMainApp.screen = null;
		CMainApp.app.startApp();
		CMainApp.app.pauseApp();
		frames(5);
	}

	static String text(Object line) {
		short[] chars = (short[]) line;
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < chars.length; i++) {
			s.append((char) chars[i]);
		}
		return s.toString();
	}

	static void down(int keyCode) {
		CMainApp.screen.keyPressed(keyCode);
		frames(1);
	}

	static void up(int keyCode) {
		CMainApp.screen.keyReleased(keyCode);
		frames(1);
	}

	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static int digit(int n) {
		return javax.microedition.lcdui.Canvas.KEY_NUM0 + n;
	}

	/** The text lines that a screen's TextScroller holds. */
	static java.util.Vector lines(String scroller) throws Exception {
		return (java.util.Vector) field(field(CMainApp.screen, scroller), "lines");
	}
}
