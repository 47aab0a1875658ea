package dream;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;

/** Starts the real MIDlet once in MicroEmulator's headless host and drives it with key codes. */
final class Game {
	static GameCanvas canvas;

	static synchronized GameCanvas start() throws Exception {
		if (canvas == null) {
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
					"dream.MainMidlet"});
			long end = System.currentTimeMillis() + 20000;
			while (canvas == null && System.currentTimeMillis() < end) {
				Thread.sleep(50);
				if (MainMidlet.mid != null && Display.getDisplay(MainMidlet.mid).getCurrent() instanceof GameCanvas)
					canvas = (GameCanvas) Display.getDisplay(MainMidlet.mid).getCurrent();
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
	static void hold(final int keyCode, long millis) throws InterruptedException {
		Display display = Display.getDisplay(MainMidlet.mid);
		display.callSerially(new Runnable() {
			public void run() {
				canvas.keyPressed(keyCode);
			}
		});
		Thread.sleep(millis);
		display.callSerially(new Runnable() {
			public void run() {
				canvas.keyReleased(keyCode);
			}
		});
	}

	static boolean waitScreen(int screen, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (GameCanvas.nextScreen != screen && System.currentTimeMillis() < end)
			Thread.sleep(40);
		return GameCanvas.nextScreen == screen;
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
