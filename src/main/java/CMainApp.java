/*
 * MIDlet entry point. The first startApp loads saved records, creates the first screen, sizes
 * Painter's buffer to it and starts it. Any startApp without a live loop starts a thread that
 * calls the screen's frame about every 100 ms. pauseApp and destroyApp stop that thread by
 * clearing loop, and save writes every level record and both settings into the record store
 * "racing".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class CMainApp extends MIDlet implements Runnable {

	public static CMainApp app;
	public static BaseCanvas screen;
	public RaceState levels = new RaceState();
	public MenuItem[] items = new MenuItem[8];   // 8个关卡的记录
	public short[][] texts;                      // 启动时载入的文字
	public boolean soundOn = true;
	public boolean vibrateOn = true;
	private Thread loop;

	public CMainApp() {
		app = this;
		screen = null;
	}

	protected void startApp() {
		if (screen == null) {
			load();
			texts = new short[][] { TextLoader.load(1409) };
			screen = new GameScreen();
			// Runs after the screen exists, because its constructor switches to full screen and so
			// fixes the size the buffer takes.
			Painter.init(screen.getWidth(), screen.getHeight());
			screen.start();
		}
		if (loop == null) {
			loop = new Thread(this);
			loop.start();
		}
	}

	protected void pauseApp() {
		loop = null;
	}

	protected void destroyApp(boolean unconditional) {
		loop = null;
		save();
	}

	/** The game loop: one frame each 100 ms. */
	public void run() {
		Thread me = Thread.currentThread();
		// A thread left from before a pause stops here once loop names another thread or none.
		while (loop == me) {
			long start = System.currentTimeMillis();
			screen.frame();
			// Example: a 30 ms frame sleeps 70 ms; a frame over 100 ms starts the next at once.
			long wait = start + 100 - System.currentTimeMillis();
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {}
			}
		}
	}

	public static void setSound(boolean on) {
		app.soundOn = on;
		save();
	}

	public static void setVibrate(boolean on) {
		app.vibrateOn = on;
		save();
	}

	/** Writes the eight level records and both settings to one record. */
	public static void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Ten bytes per level and two for the settings, 82 in all; load must read the same
			// fields in the same order.
			for (int i = 0; i < 8; i++) {
				MenuItem item = app.items[i];
				out.writeBoolean(item.open);
				out.writeBoolean(item.cleared);
				out.writeByte(item.rank);
				out.writeShort(item.score);
				out.writeInt(item.laps);
				out.writeByte(item.carId);
			}
			out.writeBoolean(app.soundOn);
			out.writeBoolean(app.vibrateOn);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("racing", true);
			// The single record gets id 1 when added, so later saves overwrite it.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {}
	}

	/** Level 0 open on a first start; afterwards what save() wrote. */
	private void load() {
		for (int i = 0; i < 8; i++) {
			items[i] = new MenuItem();
		}
		// If reading fails partway, the levels already read keep their stored values and the rest
		// keep these defaults.
		items[0].open = true;
		try {
			RecordStore store = RecordStore.openRecordStore("racing", false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			store.closeRecordStore();
			for (int i = 0; i < 8; i++) {
				MenuItem item = items[i];
				item.open = in.readBoolean();
				item.cleared = in.readBoolean();
				item.rank = in.readByte();
				item.score = in.readShort();
				item.laps = in.readInt();
				item.carId = in.readByte();
			}
			soundOn = in.readBoolean();
			vibrateOn = in.readBoolean();
		} catch (Exception e) {}
	}
}
