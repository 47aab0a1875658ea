package unnamed;

import dream.GameCanvas;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Message box of the map and menus (GameCanvas field messageBox), plus the state scripts set for
 * the picture (CG) mode, the mosaic effect and scripted battles. update() steps the box once per
 * frame (time-outs, confirm key 266272 turns the page) and draws it at the bottom of the screen.
 */
public class DialogBox {
	static final int LINES = 3;
	private static final int[] TEXT_COLORS = {0, 0xFF3A2410, 0, 0, 0, 0};
	/** Event records by id: int[]{a, b, c} of recordEvent. */
	private static Hashtable events = new Hashtable();

	public Font2[] fonts;
	public int fontCount;
	/** Actors that int[] action frames refer to by id. */
	public ObjectList units;
	/** Scripted battle: party hero ids (first value 1001 = the default team) and monster ids (null = the map's). */
	public int[] partyIds = {1001};
	public int[] monsterIds;
	public boolean mosaicActive;
	public int mosaicX, mosaicY, mosaicWidth = 240, mosaicHeight = 320, cellWidth = 4, cellHeight = 4;
	/** Picture mode: image shown full screen, phase 0 slide, 1 flash, 2 centred. */
	public boolean pictureActive;
	public int phase, imageX, imageY;
	public Image image;
	/** When false the box is not drawn, but it still times out and takes keys. */
	public boolean visible = true;
	public Image faceImage, panelImage;

	private Vector queue = new Vector();
	private String message;
	private int page;
	private int duration;
	private int timer;
	private boolean keyClose;
	private boolean atTop;
	private int wait;
	private int lastFrame = -1;

	public DialogBox() {
		fontCount = 1;
		fonts = new Font2[]{GameCanvas.loadFont(true)};
	}

	/** One message for time*2 frames; keyClose lets the confirm key close it early. */
	public void showMessage(String s, int time, boolean keyClose) {
		queue.removeAllElements();
		queue.addElement(s);
		start(time * 2, keyClose, 0);
	}

	/** The elements of msgs one after another, time*2 frames each; pos 0 bottom, else top. */
	public void show(ObjectList msgs, int time, int pos) {
		queue.removeAllElements();
		for (int i = 0; i < msgs.size(); i++) queue.addElement(String.valueOf(msgs.elementAt(i)));
		start(time * 2, true, pos);
	}

	/** One message that stays until confirmed. */
	public void show(String s) {
		queue.removeAllElements();
		queue.addElement(s);
		start(0, true, 0);
	}

	private void start(int frames, boolean keyClose, int pos) {
		duration = frames;
		this.keyClose = keyClose;
		atTop = pos != 0;
		next();
	}

	private void next() {
		page = 0;
		timer = duration;
		message = null;
		if (queue.size() > 0) {
			message = (String) queue.elementAt(0);
			queue.removeElementAt(0);
		}
	}

	/** Steps the box (once per frame), draws it and returns isReady(). */
	public boolean update() {
		if (lastFrame != GameCanvas.frameCounter) {
			lastFrame = GameCanvas.frameCounter;
			// Picture mode needs a picture; without one the map is shown.
			if (pictureActive && image == null) pictureActive = false;
			if (wait > 0) wait--;
			if (message != null) {
				KeyState keys = GameCanvas.inputHandler;
				if (keyClose && keys != null && keys.isPressed(266272)) {
					keys.reset();
					if (++page * LINES >= layout(fonts[0], message).getLineCount()) next();
					else timer = duration;
				} else if (duration > 0 && --timer <= 0) next();
			}
		}
		if (message != null && visible && GameCanvas.screenGraphics != null)
			drawBox(GameCanvas.screenGraphics, layout(fonts[0], message), page, atTop, faceImage, panelImage);
		return isReady();
	}

	/** True when no message is up and the last action frame has finished. */
	public boolean isReady() {
		return message == null && wait <= 0;
	}

	/**
	 * Runs one action frame: a String is said (show); an int[]{unitId, action, waitFrames} sets the
	 * action of that unit of units and waits; an Integer waits that many frames.
	 */
	public void play(Object frame) {
		if (frame instanceof String) show((String) frame);
		else if (frame instanceof Integer) wait = ((Integer) frame).intValue();
		else if (frame instanceof int[]) {
			int[] a = (int[]) frame;
			if (a.length >= 2 && units != null)
				for (int i = 0; i < units.size(); i++)
					if (units.elementAt(i) instanceof Unit && ((Unit) units.elementAt(i)).id == a[0])
						((Unit) units.elementAt(i)).setAction(a[1]);
			if (a.length >= 3) wait = a[2];
		}
	}

	public void recordEvent(int id, int a, int b, int c) {
		events.put(new Integer(id), new int[]{a, b, c});
	}

	static Font2 layout(Font2 f, String s) {
		f.setText(s);
		f.setMargins(0, 0, 3, 0);
		f.setBounds(216, 1000);
		f.setColors(TEXT_COLORS);
		return f;
	}

	/** Box of LINES lines at the bottom (or top) of the 240x320 screen, showing page of f's text. */
	static void drawBox(Graphics g, Font2 f, int page, boolean atTop, Image face, Image panel) {
		int h = LINES * (f.getHeight() + 3) + 11;
		int y = atTop ? 4 : 316 - h;
		g.setClip(0, 0, 240, 320);
		if (panel != null) g.drawImage(panel, 120, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
		else {
			g.setColor(6890006);
			g.fillRect(4, y, 232, h);
			g.setColor(16774566);
			g.fillRect(6, y + 2, 228, h - 4);
		}
		if (face != null) g.drawImage(face, 8, y, Graphics.BOTTOM | Graphics.LEFT);
		f.firstLine = page * LINES;
		f.draw(g, 0, 12, y + 6, LINES);
		if ((page + 1) * LINES < f.getLineCount()) {
			g.setColor(6890006);
			g.fillTriangle(222, y + h - 10, 230, y + h - 10, 226, y + h - 5);
		}
	}
}
