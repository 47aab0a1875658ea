package unnamed;

/**
 * Equipment (ids 100-199), read from /script/&lt;name&gt;.txt: one row per item
 * "id,slot,grade,stars,level,price,classMask,hp,agility,attack,mp,defense,name". slot 0-2 is the
 * hero's equipment slot, grade 0-2 the rarity, level the required hero level, classMask bit c
 * allows class index c. The five bonuses are in the order of icons 29-33 (hp, agility, attack,
 * mp, defense).
 */
public class EquipTable {
	private String[][] rows;

	public EquipTable(String name) {
		rows = DrawUtil.loadTable("/script/" + name + ".txt");
	}

	/** Name, "" for an empty slot or unknown id. */
	public String getName(int id) {
		return DrawUtil.findText(rows, id, 12);
	}

	public int getPrice(int id) {
		return DrawUtil.findInt(rows, id, 5);
	}

	public int getGrade(int id) {
		return DrawUtil.findInt(rows, id, 2);
	}

	/** The value shown beside the level icon: the required level. */
	public int getValue(int id) {
		return DrawUtil.findInt(rows, id, 4);
	}

	public int getStarLevel(int id) {
		return DrawUtil.findInt(rows, id, 3);
	}

	/** Stat bonuses {hp, agility, attack, mp, defense}; zeros for an unknown id. */
	public int[] getBonuses(int id) {
		int[] b = new int[5];
		String[] r = DrawUtil.findRow(rows, id);
		for (int i = 0; r != null && i < 5; i++) {
			b[i] = Integer.parseInt(r[7 + i]);
		}
		return b;
	}

	/** Equipment slot 0-2, -1 for an unknown id. */
	public int slotOf(int id) {
		String[] r = DrawUtil.findRow(rows, id);
		return r == null ? -1 : Integer.parseInt(r[1]);
	}

	/** True if hero's class may wear id and, when checkLevel is set, the hero's level is high enough. */
	public boolean canEquip(Hero hero, int id, boolean checkLevel) {
		String[] r = DrawUtil.findRow(rows, id);
		if (r == null || (Integer.parseInt(r[6]) & (1 << hero.getClassIndex())) == 0) {
			return false;
		}
		return !checkLevel || hero.level >= getRequiredLevel(id);
	}

	/**
	 * Puts id into its slot (replacing what was there), or with a negative value -slot-1 empties
	 * that slot. The hero's stats follow the bonuses; inventory is the caller's business.
	 */
	public void equip(int id, Hero hero) {
		int slot = id < 0 ? -id - 1 : slotOf(id);
		if (slot < 0 || slot > 2) {
			return;
		}
		apply(hero, hero.equipment[slot], -1);
		hero.equipment[slot] = id < 0 ? 0 : id;
		apply(hero, hero.equipment[slot], 1);
	}

	void apply(Hero hero, int id, int sign) {
		if (id <= 0) {
			return;
		}
		int[] b = getBonuses(id);
		hero.maxHp += sign * b[0];
		hero.agility += sign * b[1];
		hero.attack += sign * b[2];
		hero.maxMp += sign * b[3];
		hero.defense += sign * b[4];
		hero.hp = Math.max(1, Math.min(hero.hp, hero.maxHp));
		hero.mp = Math.max(0, Math.min(hero.mp, hero.maxMp));
	}

	/** Required hero level. */
	public int getRequiredLevel(int id) {
		return DrawUtil.findInt(rows, id, 4);
	}

	/** Stat change {hp, agility, attack, mp, defense} of wearing id instead of curId (-1 = empty slot). */
	public int[] previewFor(int id, int curId) {
		int[] b = getBonuses(id);
		int[] c = getBonuses(curId);
		for (int i = 0; i < 5; i++) {
			b[i] -= c[i];
		}
		return b;
	}

	/** Unit sellPrice price, or -1 if the item cannot be sold. */
	public int sellPrice(int id) {
		int p = getPrice(id);
		return p > 0 ? p : -1;
	}
}
