package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Per-map record of encounter cells and treasure boxes, kept in the save.
 * <p>
 * Saved form: byte name length, the name as chars (writeChars), then short n, n times
 * (short tileX, short tileY, boolean cleared), then short m, m times (short boxId, boolean flag).
 * The loader reads the name itself and then calls {@link #read}.
 */
public class MapObject {
	public String mapName;
	/** Encounter and treasure box cells as tile x, y pairs. */
	public int[] coords = new int[0];
	/** cleared[i] is true once the encounter at coords[2i], coords[2i+1] was beaten or the box there opened. */
	public boolean[] cleared = new boolean[0];
	private int[] boxIds = new int[0];
	private boolean[] boxFlags = new boolean[0];

	public MapObject(String mapName) {
		this.mapName = mapName;
	}

	/** Stores the flag of box id (GameCanvas.openBox passes false once the box is looted). */
	public void setBoxOpened(int id, boolean flag) {
		for (int i = 0; i < boxIds.length; i++) {
			if (boxIds[i] == id) {
				boxFlags[i] = flag;
				return;
			}
		}
		int[] ids = new int[boxIds.length + 1];
		boolean[] flags = new boolean[ids.length];
		System.arraycopy(boxIds, 0, ids, 0, boxIds.length);
		System.arraycopy(boxFlags, 0, flags, 0, boxFlags.length);
		ids[boxIds.length] = id;
		flags[boxIds.length] = flag;
		boxIds = ids;
		boxFlags = flags;
	}

	/** Reads the data that follows the name. */
	public void read(DataInputStream in) throws IOException {
		int n = in.readShort();
		coords = new int[n * 2];
		cleared = new boolean[n];
		for (int i = 0; i < n; i++) {
			coords[2 * i] = in.readShort();
			coords[2 * i + 1] = in.readShort();
			cleared[i] = in.readBoolean();
		}
		int m = in.readShort();
		boxIds = new int[m];
		boxFlags = new boolean[m];
		for (int i = 0; i < m; i++) {
			boxIds[i] = in.readShort();
			boxFlags[i] = in.readBoolean();
		}
	}

	/** Writes the name (byte length + chars) and the data. */
	public void write(DataOutputStream out) throws IOException {
		out.writeByte(mapName.length());
		out.writeChars(mapName);
		int n = coords.length / 2;
		out.writeShort(n);
		for (int i = 0; i < n; i++) {
			out.writeShort(coords[2 * i]);
			out.writeShort(coords[2 * i + 1]);
			out.writeBoolean(i < cleared.length && cleared[i]);
		}
		out.writeShort(boxIds.length);
		for (int i = 0; i < boxIds.length; i++) {
			out.writeShort(boxIds[i]);
			out.writeBoolean(boxFlags[i]);
		}
	}
}
