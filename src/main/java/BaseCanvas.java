/*
 * Base for the full-screen game screens. Key callbacks on the UI thread only queue events.
 * frame(), run by the game loop, drains that queue, keeps a bitmask of held keys and calls the
 * subclass's handleKey and update. It then advances any fade and message timer and repaints. paint
 * has the subclass render into Painter's buffer, dims it for a fade, overlays the message box and
 * copies the buffer to the screen. frame's state changes and paint both hold the canvas lock.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends Canvas {

	protected int tick;          // 画面计数，由子类的update推进
	protected int transition;    // 淡出结束后的目标
	private int fadeType;        // 1淡入 2淡出
	private int fadeStep;
	/**
	 * Length of the running fade in frames; 0 means no fade is running.
	 */
	private int fadeSteps;
	private int fadeTarget;
	private boolean keyLock;
	private short[] message;
	private int messageFrames;
	/**
	 * Each entry is (type << 8) | key, where type 0 is pressed and 2 is released; at most 32 wait
	 * between frames.
	 */
	private int[] keyQueue = new int[32];
	private int keyCount;
	/**
	 * One bit per key code 1..21 while that key is held.
	 */
	private int keysDown;
	private boolean hidden;

	public BaseCanvas() {
		setFullScreenMode(true);
	}

	protected abstract boolean isLoaded();

	protected abstract boolean onStart();

	protected abstract boolean render();

	protected abstract boolean update();

	protected abstract boolean handleKey(int type, int key);

	protected abstract boolean release();

	protected abstract boolean onTransition();

	/**
	 * onStart runs before the display is switched to this canvas.
	 */
	public final void start() {
		onStart();
		Display.getDisplay(CMainApp.app).setCurrent(this);
	}

	public final void onExit() {
		release();
	}

	protected final void startTransition(int type, int steps, int target, boolean lock) {
		fadeType = type;
		fadeStep = 0;
		fadeSteps = steps;
		fadeTarget = target;
		keyLock = lock;
	}

	protected final void showMessage(int type, int frames, short[] text) {
		message = text;
		messageFrames = frames;
	}

	/** One frame of the game loop: keys, update, transition, message, repaint. */
	final void frame() {
		synchronized (this) {
			if (hidden) {
				hidden = false;
				isLoaded();
			}
			int[] queue;
			// Snapshot under the queue's own lock, so callbacks can keep adding keys while
			// handlers run.
			synchronized (keyQueue) {
				queue = new int[keyCount];
				System.arraycopy(keyQueue, 0, queue, 0, keyCount);
				keyCount = 0;
			}
			boolean locked = keyLock && fadeSteps > 0;
			for (int i = 0; i < queue.length; i++) {
				int type = queue[i] >> 8;
				int key = queue[i] & 0xFF;
				if (type == 0) {
					// Held bits change even while keys are locked, so a release during a fade
					// still clears its bit.
					keysDown |= 1 << key;
				} else {
					keysDown &= ~(1 << key);
				}
				if (!locked) {
					handleKey(type, key);
				}
			}
			// Every held key is reported again as type 1 each frame, until its release arrives.
			for (int key = 1; key < 32 && !locked; key++) {
				if ((keysDown & (1 << key)) != 0) {
					handleKey(1, key);
				}
			}
			update();
			// Example: with 8 steps the fade ends on the eighth frame. A fade-out then hands its
			// target to transition and onTransition, and a false result skips the message
			// countdown and the repaint.
			if (fadeSteps > 0 && ++fadeStep >= fadeSteps) {
				fadeSteps = 0;
				if (fadeType == 2) {
					transition = fadeTarget;
					if (!onTransition()) {
						return;
					}
				}
			}
			if (messageFrames > 0) {
				messageFrames--;
			}
		}
		// Done outside the lock: serviceRepaints waits for paint, which needs the same lock.
		repaint();
		serviceRepaints();
	}

	protected final synchronized void paint(Graphics g) {
		int width = Painter.getWidth();
		int height = Painter.getHeight();
		render();
		int[] pixels = Painter.getPixels();
		if (fadeSteps > 0) {
			// 黑色遮罩：淡入由黑变亮，淡出由亮变黑
			int light = fadeType == 1 ? fadeStep * 256 / fadeSteps : (fadeSteps - fadeStep) * 256 / fadeSteps;
			for (int i = width * height - 1; i >= 0; i--) {
				int p = pixels[i];
				// Red and blue share one multiply through the 0xFF00FF mask and green takes
				// another; 0x804020 at light 128 becomes 0x402010.
				pixels[i] = ((((p & 0xFF00FF) * light) >> 8) & 0xFF00FF) | ((((p & 0xFF00) * light) >> 8) & 0xFF00);
			}
		}
		if (messageFrames > 0 && message != null) {
			int lineHeight = Painter.getFontHeight();
			int boxW = TextLoader.width(message) + 16;
			int boxY = (height - lineHeight) / 2 - 6;
			Painter.fillRect((width - boxW) / 2, boxY, boxW, lineHeight + 12, 0, 0x202040, 0);
			Painter.drawText(message, 0, -1, (width - boxW) / 2 + 8, boxY + 6, null, 0xFFFFFF, false, false);
		}
		g.drawRGB(pixels, 0, width, 0, 0, width, height, false);
	}

	protected final void hideNotify() {
		// 由游戏循环在下一帧调用isLoaded（比赛中会暂停）
		hidden = true;
	}

	protected final void keyPressed(int keyCode) {
		queueKey(0, keyCode);
	}

	protected final void keyReleased(int keyCode) {
		queueKey(2, keyCode);
	}

	/**
	 * Digits map to 1..10, '*' to 11, '#' to 12, codes -6 and -7 to 13 and 20, and game actions to
	 * 14..17 and 21. Anything else gives 0 and is dropped, so menus see '2' as 3 and '8' as 9.
	 */
	private void queueKey(int type, int keyCode) {
		int key = 0;
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			key = keyCode - KEY_NUM0 + 1;
		} else if (keyCode == KEY_STAR) {
			key = 11;
		} else if (keyCode == KEY_POUND) {
			key = 12;
		} else if (keyCode == -6) {
			key = 13;
		} else if (keyCode == -7) {
			key = 20;
		} else {
			switch (getGameAction(keyCode)) {
			case LEFT:
				key = 14;
				break;
			case RIGHT:
				key = 15;
				break;
			case UP:
				key = 16;
				break;
			case DOWN:
				key = 17;
				break;
			case FIRE:
				key = 21;
				break;
			}
		}
		synchronized (keyQueue) {
			if (key != 0 && keyCount < keyQueue.length) {
				keyQueue[keyCount++] = (type << 8) | key;
			}
		}
	}
}
