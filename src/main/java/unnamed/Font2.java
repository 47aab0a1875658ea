package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text engine: measures, wraps and draws text with the phone's own fonts. A palette is 6 ARGB
 * ints: [1] text colour, [3] outline colour (alpha 0 means no outline).
 *
 * Text files (/script/word.txt) are UTF-8 lines. A line "#N" starts section N. Inside a section a
 * line "key=value" is a keyed entry ("\n" in a value is a line break); loadText(path, section)
 * takes every line of the section, joined with line breaks.
 */
public class Font2 {
	private static final int[] DEFAULT_COLORS = {0, -1, 0, 0xFF000000, 0, 0};
	/** Parsed /UI/lfc.cfg files by path: int[]{lineGap, titleSize}. */
	private static Hashtable configs = new Hashtable();

	/** First line shown by draw. */
	public int firstLine;
	private Font font;
	private Font titleFont;
	private int lineGap = 3;
	private int left, top, right;
	private int width = 240, height = 320;
	private int[] colors = DEFAULT_COLORS;
	private String text = "";
	private String[] lines = new String[0];

	/**
	 * files comes from /UI/fCatalog: pairs of (face, size) names, e.g. "system", "small". The
	 * first pair is the body font. dir and flag are not used.
	 */
	public Font2(String dir, String[] files, boolean flag) {
		int face = Font.FACE_SYSTEM, size = Font.SIZE_SMALL;
		if (files != null && files.length >= 2 && files[0] != null && files[1] != null) {
			if (files[0].equals("proportional")) face = Font.FACE_PROPORTIONAL;
			else if (files[0].equals("monospace")) face = Font.FACE_MONOSPACE;
			if (files[1].equals("medium")) size = Font.SIZE_MEDIUM;
			else if (files[1].equals("large")) size = Font.SIZE_LARGE;
		}
		font = Font.getFont(face, Font.STYLE_PLAIN, size);
		titleFont = font;
	}

	/** lfc.cfg: byte line gap, byte MIDP size (0 medium, 8 small, 16 large) for styles 3 and up. */
	public void loadConfig(String path) {
		int[] cfg = (int[]) configs.get(path);
		if (cfg == null) {
			cfg = new int[]{3, Font.SIZE_MEDIUM};
			try {
				DataInputStream in = new DataInputStream(Font2.class.getResourceAsStream(path));
				cfg[0] = in.readByte();
				cfg[1] = in.readByte();
				in.close();
			} catch (Exception e) {
				System.out.println("Font2.loadConfig " + path + ": " + e);
			}
			configs.put(path, cfg);
		}
		lineGap = cfg[0];
		titleFont = Font.getFont(font.getFace(), Font.STYLE_PLAIN, cfg[1]);
	}

	/** Drops the parsed configs; fonts made afterwards read them again. */
	public static void clearCache() {
		configs = new Hashtable();
	}

	private Font fontFor(byte style) {
		return style >= 3 ? titleFont : font;
	}

	/** One line at an MIDP anchor (VCENTER allowed), in palette[1], outlined in palette[3] if outline. */
	public void drawString(Graphics g, String s, int x, int y, byte style, int[] palette, boolean outline, int anchor) {
		if (s == null) return;
		Font f = fontFor(style);
		if ((anchor & Graphics.HCENTER) != 0) x -= f.stringWidth(s) / 2;
		else if ((anchor & Graphics.RIGHT) != 0) x -= f.stringWidth(s);
		if ((anchor & Graphics.VCENTER) != 0) y -= f.getHeight() / 2;
		else if ((anchor & Graphics.BOTTOM) != 0) y -= f.getHeight();
		else if ((anchor & Graphics.BASELINE) != 0) y -= f.getBaselinePosition();
		g.setClip(0, 0, 240, 320);
		g.setFont(f);
		if (palette == null) palette = DEFAULT_COLORS;
		if (outline && (palette[3] >>> 24) != 0) {
			g.setColor(palette[3] & 0xFFFFFF);
			g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(palette[1] & 0xFFFFFF);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public int stringWidth(String s, byte style) {
		return s == null ? 0 : fontFor(style).stringWidth(s);
	}

	public int getHeight() {
		return font.getHeight();
	}

	/** New text to wrap; also restores the default colours (white, black outline). */
	public void setText(String s) {
		text = s == null ? "" : s;
		colors = DEFAULT_COLORS;
		wrap();
	}

	/** The whole section of a text file. */
	public void loadText(String path, int section) {
		StringBuffer sb = new StringBuffer();
		String[] all = readSection(path, section);
		for (int i = 0; i < all.length; i++) {
			if (i > 0) sb.append('\n');
			sb.append(all[i]);
		}
		setText(sb.toString());
	}

	/** The entry key of a section of a text file. */
	public void loadText(String path, int section, String key) {
		String[] all = readSection(path, section);
		String value = "";
		for (int i = 0; i < all.length; i++) {
			if (all[i].startsWith(key + "=")) {
				value = all[i].substring(key.length() + 1);
				break;
			}
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length() && value.charAt(i + 1) == 'n') {
				sb.append('\n');
				i++;
			} else sb.append(c);
		}
		setText(sb.toString());
	}

	private static String[] readSection(String path, int section) {
		Vector out = new Vector();
		String all = DrawUtil.readText(path);
		int cur = -1;
		int start = 0;
		while (start <= all.length()) {
			int end = all.indexOf('\n', start);
			if (end < 0) end = all.length();
			String line = all.substring(start, end);
			if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
			start = end + 1;
			if (line.startsWith("#")) {
				if (cur == section) break;
				try {
					cur = Integer.parseInt(line.substring(1).trim());
				} catch (NumberFormatException e) {
					cur = -1;
				}
			} else if (cur == section) out.addElement(line);
		}
		while (out.size() > 0 && ((String) out.lastElement()).length() == 0) out.removeElementAt(out.size() - 1);
		String[] r = new String[out.size()];
		out.copyInto(r);
		return r;
	}

	public void reset() {
		firstLine = 0;
		setText("");
	}

	/** Wrap box; the text is wrapped to w minus the left and right margins. */
	public void setBounds(int w, int h) {
		width = w;
		height = h;
		wrap();
	}

	/** left, top: offsets of the text; lineGap: pixels between lines; right: kept free at the right. */
	public void setMargins(int left, int top, int lineGap, int right) {
		this.left = left;
		this.top = top;
		this.lineGap = lineGap;
		this.right = right;
		wrap();
	}

	private void wrap() {
		Vector v = new Vector();
		int max = width - left - right;
		StringBuffer line = new StringBuffer();
		int w = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				v.addElement(line.toString());
				line.setLength(0);
				w = 0;
				continue;
			}
			int cw = font.charWidth(c);
			if (w + cw > max && line.length() > 0) {
				v.addElement(line.toString());
				line.setLength(0);
				w = 0;
			}
			line.append(c);
			w += cw;
		}
		if (line.length() > 0) v.addElement(line.toString());
		lines = new String[v.size()];
		v.copyInto(lines);
	}

	public int getLineCount() {
		return lines.length;
	}

	public int getTextHeight() {
		return lines.length == 0 ? 0 : top + lines.length * (font.getHeight() + lineGap) - lineGap;
	}

	public int measureWidth() {
		int w = 0;
		for (int i = 0; i < lines.length; i++) w = Math.max(w, font.stringWidth(lines[i]));
		return left + w + right;
	}

	/** style 0: white text with a black outline; other styles: plain text that contrasts with bg. */
	public void setStyle(int style, int bg) {
		if (style == 0) colors = DEFAULT_COLORS;
		else {
			int lum = ((bg >> 16) & 255) * 3 + ((bg >> 8) & 255) * 6 + (bg & 255);
			colors = new int[]{0, lum > 1280 ? 0xFF000000 : -1, 0, 0, 0, 0};
		}
	}

	public void setColors(int[] palette) {
		if (palette != null) colors = palette;
	}

	/** Draws count lines (0: all that fit the bounds height) from line firstLine + from. */
	public void draw(Graphics g, int from, int x, int y, int count) {
		int start = firstLine + from;
		int last = count > 0 ? start + count - 1 : start + (height - top + lineGap) / (font.getHeight() + lineGap) - 1;
		drawLines(g, x, y, start, last, -1, -1);
	}

	/** Draws lines from..to (inclusive); color/outline -1 keep the current palette. */
	public void drawLines(Graphics g, int x, int y, int from, int to, int color, int outline) {
		int[] p = colors;
		if (color != -1 || outline != -1) p = new int[]{0, color != -1 ? color : colors[1], 0, outline != -1 ? outline : colors[3], 0, 0};
		if (from < 0) from = 0;
		for (int i = from; i <= to && i < lines.length; i++)
			drawString(g, lines[i], x + left, y + top + (i - from) * (font.getHeight() + lineGap), (byte) 0, p, true, Graphics.TOP | Graphics.LEFT);
	}

	public char[] getChars() {
		return text.toCharArray();
	}
}
