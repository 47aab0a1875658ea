package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;

/** Starts the real MIDlet once in MicroEmulator's headless host and drives it with key codes. */
final class Game {
	static GameCanvas canvas;
	static Display display;

	static synchronized GameCanvas start() throws Exception {
		if (canvas == null) {
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
					"dream.MainMidlet"});
			long end = System.currentTimeMillis() + 20000;
			while (canvas == null && System.currentTimeMillis() < end) {
				Thread.sleep(50);
				if (MainMidlet.mid != null && Display.getDisplay(MainMidlet.mid).getCurrent() instanceof GameCanvas) {
					display = Display.getDisplay(MainMidlet.mid);
					canvas = (GameCanvas) display.getCurrent();
				}
			}
		}
		return canvas;
	}

	/**
	 * Presses and releases a key, holding it for two frames. The events go through the display's
	 * event thread, as the emulator's own keys do, so none lands in the middle of a frame.
	 */
	static void press(int keyCode) throws InterruptedException {
		hold(keyCode, 200);
		Thread.sleep(200);
	}

	/** Holds a key down for the given time, e.g. to walk. */
	static void hold(int keyCode, long millis) throws InterruptedException {
		key(keyCode, true);
		Thread.sleep(millis);
		key(keyCode, false);
	}

	/** Presses (down) or releases a key through the display's event thread. */
	static void key(final int keyCode, final boolean down) {
		display.callSerially(new Runnable() {
			public void run() {
				if (down) canvas.keyPressed(keyCode);
				else canvas.keyReleased(keyCode);
			}
		});
	}

	/** From the launch page (left soft key) or the title: the title menu, shown in full. */
	static void title() throws Exception {
		start();
		if (GameCanvas.currentScreen == 0) {
			Thread.sleep(500);
			press(-6);
		}
		assertTrue("title", waitScreen(2, 10000));
		Thread.sleep(1000);
		if (!Integer.valueOf(2).equals(get("titlePage")))
			press('5'); // on the menu page 5 would confirm
		assertTrue("menu page", waitField("titlePage", Integer.valueOf(2), 5000));
		Thread.sleep(500);
	}

	/** title(), then menu id 0 (new game) and the loading screen, up to the opening cutscene (screen 34). */
	static void openingScene() throws Exception {
		title();
		while (((Integer) get("titleMenuIndex")).intValue() != 0)
			press(-4);
		press(-5);
		assertTrue("loading screen", waitScreen(1, 3000));
		assertTrue("opening cutscene", waitScreen(34, 10000));
	}

	/** openingScene(), then confirm until the map (screen 10) is free: no event, no talk pending. */
	static void newGame() throws Exception {
		openingScene();
		for (int i = 0; i < 20 && (GameCanvas.currentScreen != 10 || Boolean.TRUE.equals(get("inEvent"))
				|| Boolean.TRUE.equals(get("actionPending"))); i++)
			press(-5);
		assertEquals(10, GameCanvas.currentScreen);
		assertEquals(Boolean.FALSE, get("inEvent"));
	}

	/** newGame(), unless this JVM's game is on the map already. */
	static void reachMap() throws Exception {
		if (canvas == null || GameCanvas.currentScreen != 10 || get("player") == null)
			newGame();
	}

	/** Holds the arrow key towards v until the player's x (or y) is within 3 px of it, the map is left, or 8 s pass. */
	static void walkAxis(boolean x, int v) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		int key = 0;
		for (int d; GameCanvas.currentScreen == 10 && System.currentTimeMillis() < end
				&& Math.abs(d = v - (x ? canvas.player.posX : canvas.player.posY)) > 3; Thread.sleep(10)) {
			int k = x ? (d > 0 ? -4 : -3) : (d > 0 ? -2 : -1);
			if (k != key) {
				if (key != 0) key(key, false);
				key(key = k, true);
			}
		}
		if (key != 0) key(key, false);
		Thread.sleep(100);
	}

	static boolean waitScreen(int screen, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (GameCanvas.currentScreen != screen && System.currentTimeMillis() < end)
			Thread.sleep(40);
		return GameCanvas.currentScreen == screen;
	}

	static boolean waitField(String name, Object value, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!value.equals(get(name)) && System.currentTimeMillis() < end)
			Thread.sleep(40);
		return value.equals(get(name));
	}

	static Object get(String name) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(canvas);
	}
}
