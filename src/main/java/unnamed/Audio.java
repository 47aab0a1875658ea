package unnamed;

/**
 * The skill table (built as new Audio("skill")), read from /script/&lt;name&gt;.txt: one row per
 * skill "id,fixed,base,step,name". The value of a skill at level lvl is base + step * lvl (mp
 * cost); fixed skills show no value on the skill page.
 */
public class Audio {
	private String[][] rows;

	public Audio(String name) {
		rows = DrawUtil.loadTable("/script/" + name + ".txt");
	}

	public String getName(int id) {
		return DrawUtil.findText(rows, id, 4);
	}

	/** base + step * lvl, 0 for an unknown id. */
	public int getValue(int id, int lvl) {
		String[] r = DrawUtil.findRow(rows, id);
		return r == null ? 0 : Integer.parseInt(r[2]) + Integer.parseInt(r[3]) * lvl;
	}

	/** Same as getValue(id, lvl); the first argument (the list cursor at the caller) is ignored. */
	public int getValue(int index, int id, int lvl) {
		return getValue(id, lvl);
	}

	public boolean isFixed(int id) {
		return DrawUtil.findInt(rows, id, 1) != 0;
	}
}
