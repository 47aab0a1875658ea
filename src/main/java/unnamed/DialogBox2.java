package unnamed;

import dream.GameCanvas;

/** Modal text of the scripted-scene screen (GameCanvas field dialogBox): shown until confirmed. */
public class DialogBox2 {
	private Font2 font;
	private String message;
	private int page;
	private int lastFrame = -1;

	public void show(String s) {
		message = s;
		page = 0;
	}

	/** Also runs update(): the scene screen calls update() itself only on the failure path. */
	public boolean isDone() {
		update();
		return message == null;
	}

	/** Once per frame the confirm key (266272) turns the page; the box is drawn on every call. */
	public void update() {
		if (message == null) return;
		if (font == null) font = GameCanvas.loadFont(true);
		DialogBox.layout(font, message);
		if (lastFrame != GameCanvas.frameCounter) {
			lastFrame = GameCanvas.frameCounter;
			KeyState keys = GameCanvas.inputHandler;
			if (keys != null && keys.isPressed(266272)) {
				keys.reset();
				if (++page * DialogBox.LINES >= font.getLineCount()) {
					message = null;
					return;
				}
			}
		}
		if (GameCanvas.screenGraphics != null) DialogBox.drawBox(GameCanvas.screenGraphics, font, page, false, null, null);
	}
}
