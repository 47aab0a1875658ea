package dream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point: creates the one GameCanvas full-screen, shows it and starts its frame loop.
 */
public final class MainMidlet extends MIDlet {
	public static MainMidlet mid;
	private GameCanvas canvas;

	public MainMidlet() {
		mid = this;
	}

	protected void startApp() {
		if (this.canvas == null) {
			this.canvas = new GameCanvas();
			this.canvas.setFullScreenMode(true);
			Display.getDisplay(this).setCurrent(this.canvas);
			new Thread(this.canvas).start();
		} else {
			Display.getDisplay(this).setCurrent(this.canvas);
		}
	}

	/** A pause shows the "按5键继续" prompt when the game comes back. */
	protected void pauseApp() {
		GameCanvas.waitingForKey = true;
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
