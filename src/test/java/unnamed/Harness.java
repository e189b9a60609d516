package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

import app.App;

/**
 * Starts app.App in MicroEmulator's headless device, then parks the engine's frame thread so
 * that each test gives the frames and keys itself.
 */
public abstract class Harness {
	protected static Engine engine;
	protected static short[] keys;
	protected static Graphics g;

	@BeforeClass
	public static void start() throws Exception {
		if (engine != null) return;
		Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system", "app.App" });
		for (int i = 0; i < 200 && (App.game == null || !App.mainMenu.visible); i++)
			Thread.sleep(50);
		engine = Engine.instance;
		engine.frameTime = Integer.MAX_VALUE;
		Thread.sleep(200);
		keys = engine.keyCodes;
		g = Image.createImage(240, 320).getGraphics();
	}

	/** The screen the engine shows: the one whose onShow ran last. */
	protected static GameScreen current() {
		GameScreen[] all = { App.mainMenu.help, App.textScreen, App.game, App.mainMenu };
		for (int i = 0; i < all.length; i++)
			if (all[i] != null && all[i].visible) return all[i];
		return null;
	}

	protected static void frames(int n) {
		for (int i = 0; i < n; i++) {
			current().update();
			engine.paint(g);
		}
	}

	protected static void press(int index) {
		engine.keyPressed(keys[index]);
		engine.keyReleased(keys[index]);
	}

	/** Frames until the logos have given way to the title menu. */
	protected static void title() {
		for (int i = 0; i < 400 && App.mainMenu.textY == 0; i++)
			frames(1);
	}

	/** Steps right through the title menu to an item. */
	protected static void select(int item) {
		for (int i = 0; i < 20 && App.mainMenu.cursor != item; i++)
			press(11);
	}

	/** From the title: a tournament (size 0..2) or, with size -1, a friendly, up to the walk-on. */
	protected static MatchScreen newMatch(int size, int country) {
		title();
		if (current() != App.mainMenu) App.game.setState(15);
		select(size < 0 ? 1 : 0);
		press(12);
		for (int i = 0; i < size; i++)
			press(11);
		if (size >= 0) press(12);
		press(12);
		press(12);
		for (int i = 0; i < country; i++)
			press(11);
		press(12);
		press(12);
		return App.game;
	}

	/** From the walk-on: a key to the set banner, another to the serve. */
	protected static void toServe() {
		press(12);
		frames(1);
		press(0);
		frames(1);
	}

	/** Charges and aims the serve, then frames until the ball is in play. */
	protected static void serve() {
		engine.keyPressed(keys[12]);
		frames(5);
		engine.keyReleased(keys[12]);
		frames(1);
		engine.keyPressed(keys[12]);
		frames(4);
		engine.keyReleased(keys[12]);
		for (int i = 0; i < 200 && App.game.state != 3; i++)
			frames(1);
	}

	/** Puts the ball just above the sand at x, falling, and gives one frame. */
	protected static void land(int x) {
		Goalkeeper ball = App.game.ball;
		ball.posX = x;
		ball.posY = 5;
		ball.stepX = 0;
		ball.stepY = 0;
		ball.time = 10;
		ball.prevTimeSq = 81;
		frames(1);
	}
}
