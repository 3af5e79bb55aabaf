import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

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
		for (int wait = 0; !CMainApp.screen.isShown() && wait < 50; wait++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
		}
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			CMainApp.screen.frame();
		}
	}

	/** Presses and releases a key, then lets the screen's fade finish. */
	static void press(int keyCode) {
		down(keyCode);
		up(keyCode);
		frames(6);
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
		return Canvas.KEY_NUM0 + n;
	}
}
