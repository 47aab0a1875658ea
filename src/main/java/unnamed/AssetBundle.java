package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;

/**
 * A .j10 sprite bundle, read with DataInputStream: the PNG sheet path (UTF); a short frame count
 * and per frame six shorts x, y, w, h, anchorX, anchorY (the frame is drawn with its top-left at
 * position minus anchor); a short animation count and per animation a short frame count and that
 * many shorts of frame indices. Bundles are cached by path until release().
 */
public class AssetBundle {
	private static Hashtable cache = new Hashtable();

	Image image;
	/** Per frame: x, y, w, h, anchorX, anchorY on the sheet. */
	short[][] frames;
	/** Per animation: frame indices. */
	short[][] animations;

	public AssetBundle(String path) {
		Object[] data = (Object[]) cache.get(path);
		if (data == null) {
			data = load(path);
			cache.put(path, data);
		}
		image = (Image) data[0];
		frames = (short[][]) data[1];
		animations = (short[][]) data[2];
	}

	private static Object[] load(String path) {
		try {
			DataInputStream in = new DataInputStream(AssetBundle.class.getResourceAsStream(path));
			String sheet = in.readUTF();
			Image img = null;
			try {
				img = Image.createImage(sheet);
			} catch (Exception e) {
				System.out.println("AssetBundle " + path + ": " + e);
			}
			short[][] f = new short[in.readShort()][6];
			for (int i = 0; i < f.length; i++)
				for (int j = 0; j < 6; j++) f[i][j] = in.readShort();
			short[][] a = new short[in.readShort()][];
			for (int i = 0; i < a.length; i++) {
				a[i] = new short[in.readShort()];
				for (int j = 0; j < a[i].length; j++) a[i][j] = in.readShort();
			}
			in.close();
			if (f.length > 0 && a.length > 0) return new Object[]{img, f, a};
		} catch (Exception e) {
			System.out.println("AssetBundle " + path + ": " + e);
		}
		// A missing or broken bundle draws nothing: one empty frame in one animation. A missing
		// sheet only leaves image null, so the animations still count frames.
		return new Object[]{null, new short[1][6], new short[][]{{0}}};
	}

	/** Drops the shared cache; existing bundles keep their data. */
	public static void release() {
		cache = new Hashtable();
	}
}
