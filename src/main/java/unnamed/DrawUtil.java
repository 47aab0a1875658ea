package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing primitives, resource loaders and small helpers.
 * <p>
 * Every drawing primitive ignores the caller's clip (image parts are clipped to their own
 * rectangle) and leaves the clip at the full 240x320 screen, so callers cull rows themselves.
 * <p>
 * Resource formats (all read from the jar with getResourceAsStream):
 * <ul>
 * <li>readLines: UTF-8 text, one entry per line; '\r' is dropped and empty lines are skipped.</li>
 * <li>loadShorts / loadInts: header-less big-endian binary, the whole file is the array
 * (2 or 4 bytes per value).</li>
 * <li>loadTable / loadShortTable / loadShortsFromText / loadColorTable: UTF-8 text, one row per
 * line, values separated by commas, spaces or tabs; empty lines and lines starting with '#' are
 * skipped.</li>
 * </ul>
 */
public final class DrawUtil {
	private static final int SCREEN_W = 240;
	private static final int SCREEN_H = 320;
	private static final Random RANDOM = new Random();
	/** One row of ARGB pixels reused by the translucent fills. */
	private static int[] rowBuffer = new int[SCREEN_W];
	/** Colours from /script/color.txt (see loadColorTable). */
	private static int[] colorTable;

	private DrawUtil() {
	}

	private static void resetClip(Graphics g) {
		g.setClip(0, 0, SCREEN_W, SCREEN_H);
	}

	/** Solid fill. */
	public static void fillRect(Graphics g, int x, int y, int w, int h, int rgb) {
		resetClip(g);
		g.setColor(rgb);
		g.fillRect(x, y, w, h);
	}

	/** Filled box with its corners cut by r pixels. */
	public static void fillRoundRect(Graphics g, int x, int y, int w, int h, int rgb, int r) {
		resetClip(g);
		g.setColor(rgb);
		g.fillRect(x + r, y, w - 2 * r, h);
		g.fillRect(x, y + r, w, h - 2 * r);
	}

	/** Solid box (fillRectBox draws a frame as an outer box with a white box inside). */
	public static void fillBox(Graphics g, int x, int y, int w, int h, int rgb) {
		fillRect(g, x, y, w, h, rgb);
	}

	/** Selected-row fill: rounded box with a lighter top line. */
	public static void fillHighlight(Graphics g, int x, int y, int w, int h, int rgb) {
		fillRoundRect(g, x, y, w, h, rgb, 1);
		g.setColor(blend(rgb, 0xFFFFFF, 128));
		g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
	}

	/**
	 * Translucent gradient: colour c1 at alpha a1 fades to c2 at alpha a2 across the box, left to
	 * right when horizontal, otherwise top to bottom.
	 */
	public static void drawHighlight(Graphics g, int c1, int c2, int a1, int a2, int x, int y, int w, int h, boolean horizontal) {
		if (w <= 0 || h <= 0) {
			return;
		}
		int span = horizontal ? w : h;
		int[] px = new int[w * h];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int k = horizontal ? i : j;
				int a = a1 + (a2 - a1) * k / span;
				px[j * w + i] = (a << 24) | (blend(c1, c2, 255 * k / span) & 0xFFFFFF);
			}
		}
		resetClip(g);
		g.drawRGB(px, 0, w, x, y, w, h, true);
	}

	/** Fills a box with rgb at the given alpha (0 transparent, 255 opaque). */
	public static void fillTranslucentRect(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
		if (w <= 0 || h <= 0) {
			return;
		}
		if (rowBuffer.length < w) {
			rowBuffer = new int[w];
		}
		int argb = (alpha << 24) | (rgb & 0xFFFFFF);
		for (int i = 0; i < w; i++) {
			rowBuffer[i] = argb;
		}
		resetClip(g);
		for (int j = 0; j < h; j++) {
			g.drawRGB(rowBuffer, 0, w, x, y + j, w, 1, true);
		}
	}

	/**
	 * Gradient bar from c1 to c2 (c2 to c1 when reverse). Horizontal: the colour runs over width
	 * pixels along x, length columns are drawn, each height + 1 pixels tall. Vertical: the colour
	 * runs over height pixels along y, length rows are drawn, each width + 1 pixels wide.
	 */
	public static void drawGradient(Graphics g, int c1, int c2, int x, int y, int width, int length, int height, boolean horizontal, boolean reverse) {
		int span = horizontal ? width : height;
		if (span <= 0 || length <= 0) {
			return;
		}
		if (reverse) {
			int c = c1;
			c1 = c2;
			c2 = c;
		}
		resetClip(g);
		for (int i = 0; i < length; i++) {
			g.setColor(blend(c1, c2, 255 * i / span));
			if (horizontal) {
				g.drawLine(x + i, y, x + i, y + height);
			} else {
				g.drawLine(x, y + i, x + width, y + i);
			}
		}
	}

	/** Rectangle outline thick pixels wide, drawn inside the box. */
	public static void drawFrame(Graphics g, int x, int y, int w, int h, int rgb, int thick) {
		resetClip(g);
		g.setColor(rgb);
		for (int i = 0; i < thick; i++) {
			g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
		}
	}

	public static void drawImage(Graphics g, Image img, int x, int y) {
		if (img == null) {
			return;
		}
		resetClip(g);
		g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws the w x h part of img at (sx, sy) with its top-left corner at (x, y). */
	public static void drawImagePart(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h) {
		if (img == null || w <= 0 || h <= 0) {
			return;
		}
		g.setClip(x, y, w, h);
		g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
		resetClip(g);
	}

	/** drawImagePart with the source rectangle given as {sx, sy, w, h}; shorter arrays draw nothing. */
	public static void drawRegion(Graphics g, Image img, int x, int y, short[] r) {
		if (r == null || r.length < 4) {
			return;
		}
		drawImagePart(g, img, x, y, r[0], r[1], r[2], r[3]);
	}

	/** Decimal digits of |n|, most significant first. */
	public static byte[] toDigits(int n) {
		String s = Integer.toString(Math.abs(n));
		byte[] d = new byte[s.length()];
		for (int i = 0; i < d.length; i++) {
			d[i] = (byte) (s.charAt(i) - '0');
		}
		return d;
	}

	/** Straight-line distance, rounded down. */
	public static int distance(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		return (int) Math.sqrt(dx * dx + dy * dy);
	}

	/** Random integer in lo..hi inclusive. */
	public static int random(int lo, int hi) {
		if (hi <= lo) {
			return lo;
		}
		return lo + RANDOM.nextInt(hi - lo + 1);
	}

	/**
	 * Moves list.selected one row up or down, wrapping at the ends when wrap is set, otherwise
	 * stopping there. When pageSize &gt; 0 the window follows: first &lt;= selected &lt;=
	 * lastVisible = first + pageSize - 1. mode is the list's display mode (not used for moving).
	 */
	public static void moveSelection(ObjectList list, boolean up, boolean wrap, int mode) {
		int n = list.size();
		if (n == 0) {
			list.selected = 0;
			return;
		}
		int s = list.selected + (up ? -1 : 1);
		if (s < 0) {
			s = wrap ? n - 1 : 0;
		} else if (s >= n) {
			s = wrap ? 0 : n - 1;
		}
		list.selected = s;
		if (list.pageSize > 0) {
			if (s < list.first) {
				list.first = s;
			} else if (s > list.first + list.pageSize - 1) {
				list.first = s - list.pageSize + 1;
			}
			list.lastVisible = list.first + list.pageSize - 1;
		}
	}

	/** Loads a PNG from the jar; null (after printing the error) if it cannot be read. */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			System.out.println("loadImage " + path + ": " + e);
			return null;
		}
	}

	/** UTF-8 text lines of a resource, empty lines skipped. */
	public static String[] readLines(String path) {
		Vector v = new Vector();
		String text = readText(path);
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			if (line.length() > 0) {
				v.addElement(line);
			}
			start = end + 1;
		}
		String[] lines = new String[v.size()];
		v.copyInto(lines);
		return lines;
	}

	/** The row of a loadTable table whose first column is id, or null. */
	public static String[] findRow(String[][] rows, int id) {
		for (int i = 0; i < rows.length; i++) {
			if (Integer.parseInt(rows[i][0]) == id) {
				return rows[i];
			}
		}
		return null;
	}

	/** Column c of the row whose first column is id, as a number; 0 when there is no such row. */
	public static int findInt(String[][] rows, int id, int c) {
		String[] r = findRow(rows, id);
		return r == null ? 0 : Integer.parseInt(r[c]);
	}

	/** Column c of the row whose first column is id; "" when there is no such row. */
	public static String findText(String[][] rows, int id, int c) {
		String[] r = findRow(rows, id);
		return r == null ? "" : r[c];
	}

	/** Rows of comma- or whitespace-separated values; '#' lines are comments. */
	public static String[][] loadTable(String path) {
		String[] lines = readLines(path);
		Vector rows = new Vector();
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().length() == 0 || lines[i].trim().startsWith("#")) {
				continue;
			}
			rows.addElement(split(lines[i]));
		}
		String[][] table = new String[rows.size()][];
		rows.copyInto(table);
		return table;
	}

	/** loadTable with every value parsed as a short. */
	public static short[][] loadShortTable(String path) {
		String[][] t = loadTable(path);
		short[][] out = new short[t.length][];
		for (int i = 0; i < t.length; i++) {
			out[i] = new short[t[i].length];
			for (int j = 0; j < t[i].length; j++) {
				out[i][j] = (short) Integer.parseInt(t[i][j]);
			}
		}
		return out;
	}

	/** All values of a text table, row after row, as one short array. */
	public static short[] loadShortsFromText(String path) {
		short[][] t = loadShortTable(path);
		int n = 0;
		for (int i = 0; i < t.length; i++) {
			n += t[i].length;
		}
		short[] out = new short[n];
		n = 0;
		for (int i = 0; i < t.length; i++) {
			System.arraycopy(t[i], 0, out, n, t[i].length);
			n += t[i].length;
		}
		return out;
	}

	/** Header-less big-endian shorts: the file size / 2 is the length. */
	public static short[] loadShorts(String path) {
		byte[] b = readBytes(path);
		short[] out = new short[b.length / 2];
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(b));
		try {
			for (int i = 0; i < out.length; i++) {
				out[i] = in.readShort();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out;
	}

	/** Header-less big-endian ints: the file size / 4 is the length. */
	public static int[] loadInts(String path) {
		byte[] b = readBytes(path);
		int[] out = new int[b.length / 4];
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(b));
		try {
			for (int i = 0; i < out.length; i++) {
				out[i] = in.readInt();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out;
	}

	/**
	 * Reads the colour table: hex RRGGBB values (optionally prefixed by 0x), several per line
	 * allowed. The values are kept in this class.
	 */
	public static void loadColorTable(String path) {
		String[][] t = loadTable(path);
		int n = 0;
		for (int i = 0; i < t.length; i++) {
			n += t[i].length;
		}
		colorTable = new int[n];
		n = 0;
		for (int i = 0; i < t.length; i++) {
			for (int j = 0; j < t[i].length; j++) {
				String c = t[i][j];
				if (c.startsWith("0x") || c.startsWith("0X")) {
					c = c.substring(2);
				}
				colorTable[n++] = Integer.parseInt(c, 16);
			}
		}
	}

	/** Mixes a (t = 0) and b (t = 255) channel by channel. */
	private static int blend(int a, int b, int t) {
		int red = ((a >> 16) & 255) + ((((b >> 16) & 255) - ((a >> 16) & 255)) * t) / 255;
		int green = ((a >> 8) & 255) + ((((b >> 8) & 255) - ((a >> 8) & 255)) * t) / 255;
		int blue = (a & 255) + (((b & 255) - (a & 255)) * t) / 255;
		return (red << 16) | (green << 8) | blue;
	}

	private static String[] split(String line) {
		Vector v = new Vector();
		int start = -1;
		for (int i = 0; i <= line.length(); i++) {
			char c = i < line.length() ? line.charAt(i) : ',';
			boolean sep = c == ',' || c == ' ' || c == '\t' || c == '\r';
			if (sep) {
				if (start >= 0) {
					v.addElement(line.substring(start, i));
					start = -1;
				}
			} else if (start < 0) {
				start = i;
			}
		}
		String[] out = new String[v.size()];
		v.copyInto(out);
		return out;
	}

	private static byte[] readBytes(String path) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = DrawUtil.class.getResourceAsStream(path);
		if (in == null) {
			System.out.println("missing resource " + path);
			return new byte[0];
		}
		try {
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}

	static String readText(String path) {
		byte[] b = readBytes(path);
		try {
			String s = new String(b, "UTF-8");
			// a UTF-8 byte order mark is dropped
			return s.length() > 0 && s.charAt(0) == '\uFEFF' ? s.substring(1) : s;
		} catch (java.io.UnsupportedEncodingException e) {
			return new String(b);
		}
	}
}
