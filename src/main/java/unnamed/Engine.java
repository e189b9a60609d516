/*
 * Runs a J2ME game from one full-screen canvas. init makes the single instance, shows it and
 * starts a thread whose run loop calls the current GameScreen's update, repaints, waits out the
 * rest of frameTime, and ends the MIDlet once running is cleared. The update step, paint,
 * setScreen and the key handlers all lock the engine, so a screen switch or key event never lands
 * in the middle of an update or paint. Key events set held flags by their index in keyCodes and
 * are then passed to the screen. Static helpers load PNG images and rewrite or read record stores,
 * and the music methods wrap MMAPI Players behind Object handles, swallowing every failure.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that runs the frames: the current screen's update, then a repaint, once
 * every frameTime milliseconds while running holds. Keys, sound, images and the record store are
 * reached through it.
 */
public final class Engine extends Canvas implements Runnable {
	public static Engine instance;

	/**
	 * Target frame length in milliseconds; run sleeps whatever part of it the frame did not use,
	 * so a very large value parks the loop after its current frame.
	 */
	public int frameTime;
	/**
	 * Cleared to end the loop; run then calls notifyDestroyed.
	 */
	public boolean running;
	public int pendingLoads;
	/**
	 * Counts key presses: keyPressed adds one each time, and nothing in this class resets it.
	 */
	public int screenDelay;
	/**
	 * Raw key codes: 0..7 the number keys 2, 8, 4, 6, 1, 5, 3, 7; 8..12 up, down, left, right and
	 * fire; 13 and 14 the left and right soft keys.
	 */
	public short[] keyCodes;

	private MIDlet midlet;
	private GameScreen screen;
	/**
	 * One flag per keyCodes index, 15 to match its length; markKey writes them and isKeyDown reads
	 * them.
	 */
	private boolean[] held = new boolean[15];

	private Engine(MIDlet m) {
		midlet = m;
		setFullScreenMode(true);
		// The number keys use the fixed MIDP codes, the four directions and fire are asked of the
		// device through getKeyCode, and the two soft keys are fixed at -6 and -7.
		keyCodes = new short[] { KEY_NUM2, KEY_NUM8, KEY_NUM4, KEY_NUM6, KEY_NUM1, KEY_NUM5, KEY_NUM3, KEY_NUM7,
				(short) getKeyCode(UP), (short) getKeyCode(DOWN), (short) getKeyCode(LEFT), (short) getKeyCode(RIGHT),
				(short) getKeyCode(FIRE), -6, -7 };
	}

	public static void init(MIDlet m) {
		instance = new Engine(m);
		Display.getDisplay(m).setCurrent(instance);
		instance.running = true;
		// running is set before the thread starts, so the loop's first test passes.
		new Thread(instance).start();
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			synchronized (this) {
				// Before the first setScreen the screen is null, and the loop then only repaints.
				if (screen != null) screen.update();
			}
			repaint();
			// serviceRepaints blocks until paint has run, so the time measured below covers
			// painting too.
			serviceRepaints();
			// Example: with frameTime 50, a 12 ms frame sleeps 38 ms, and a 60 ms frame sleeps 1
			// ms instead of a negative wait.
			long wait = frameTime - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException ex) {
			}
		}
		midlet.notifyDestroyed();
	}

	public void setPaused(boolean p) {
		if (screen != null) screen.setPaused(p);
	}

	/**
	 * The old screen gets onHide before the new one gets onShow and then init, all under the lock,
	 * so no update or paint sees a half-switched screen; s is used without a null check.
	 */
	public synchronized void setScreen(GameScreen s) {
		if (screen != null) screen.onHide();
		screen = s;
		s.onShow();
		s.init();
	}

	protected synchronized void paint(Graphics g) {
		if (screen != null) screen.paint(g);
		// The overlay is drawn after the screen, so its entries sit on top.
		DebugOverlay.render(g);
	}

	public boolean isKeyDown(int index) {
		return held[index];
	}

	/**
	 * Every index whose code matches is set, so two indexes sharing a code both change; an unknown
	 * code changes nothing.
	 */
	private void markKey(int code, boolean down) {
		for (int i = 0; i < keyCodes.length; i++)
			if (keyCodes[i] == code) held[i] = down;
	}

	protected synchronized void keyPressed(int code) {
		markKey(code, true);
		screenDelay++;
		if (screen != null) screen.onKeyPressed(code);
	}

	protected synchronized void keyReleased(int code) {
		markKey(code, false);
		if (screen != null) screen.onKeyReleased(code);
	}

	public static Image loadImage(String name) {
		try {
			// name is given without its extension; any failure, a missing resource included,
			// returns null, so callers must check.
			return Image.createImage(name + ".png");
		} catch (Exception ex) {
			return null;
		}
	}

	public static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
		// read may return fewer bytes than asked, hence the loop; end of stream before len bytes
		// throws IOException, and len 0 reads nothing.
		while (len > 0) {
			int n = in.read(b, off, len);
			if (n < 0) throw new IOException();
			off += n;
			len -= n;
		}
	}

	public static void saveRecord(String name, byte[][] rows) {
		try {
			try {
				// The old store is deleted first, so the new rows replace what was there instead
				// of adding to it; a missing store on a first save is ignored.
				RecordStore.deleteRecordStore(name);
			} catch (Exception ex) {
			}
			RecordStore rs = RecordStore.openRecordStore(name, true);
			// Rows go into the fresh store in order, so row 0 gets record ID 1, as loadRecord
			// expects.
			for (int i = 0; i < rows.length; i++)
				rs.addRecord(rows[i], 0, rows[i].length);
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	public static byte[][] loadRecord(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			byte[][] rows = new byte[rs.getNumRecords()][];
			for (int i = 0; i < rows.length; i++)
				rows[i] = rs.getRecord(i + 1);
			rs.closeRecordStore();
			return rows;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * A player that does not come up unrealized could not open its device, and gives null.
	 */
	public Object loadMusic(String resource, String type) {
		try {
			Player p = Manager.createPlayer(getClass().getResourceAsStream(resource), type);
			// Only an unrealized player is realized and prefetched, so playMusic gets a player
			// already in the PREFETCHED state.
			if (p.getState() == Player.UNREALIZED) {
				p.realize();
				p.prefetch();
				return p;
			}
			p.close();
		} catch (Exception ex) {
		}
		return null;
	}

	public void playMusic(Object music, int loops, int startTime) {
		try {
			Player p = (Player) music;
			// Stopping first lets a playing player be restarted; setLoopCount takes -1 for endless
			// play, and startTime goes to setMediaTime, which counts in microseconds.
			p.stop();
			p.setLoopCount(loops);
			p.setMediaTime(startTime);
			p.start();
		} catch (Exception ex) {
		}
	}

	public void stopMusic(Object music) {
		// A null handle from a failed loadMusic fails inside the try and is ignored.
		try {
			((Player) music).stop();
		} catch (Exception ex) {
		}
	}

	public void closeMusic(Object music) {
		// A null handle is ignored by the same catch.
		try {
			((Player) music).close();
		} catch (Exception ex) {
		}
	}
}
