package unnamed;

/**
 * Consumable items (ids 0-99, plus the special ids 250 and 260), read from /script/&lt;name&gt;.txt:
 * one row per item "id,price,effect,amount,name". Effects: 1 heal amount hp, 2 heal amount mp,
 * 3 cure poison, 4 restore hp and mp fully (and cure poison), 5 raise every skill below level 10
 * by amount.
 */
public class ItemDatabase {
	private String[][] rows;

	public ItemDatabase(String name) {
		rows = DrawUtil.loadTable("/script/" + name + ".txt");
	}

	public String getName(int id) {
		return DrawUtil.findText(rows, id, 4);
	}

	public int getPrice(int id) {
		return DrawUtil.findInt(rows, id, 1);
	}

	/** Applies the item's effect to hero (the caller removes the item from the bag). */
	public void useItem(int id, Hero hero) {
		int amount = DrawUtil.findInt(rows, id, 3);
		switch (DrawUtil.findInt(rows, id, 2)) {
			case 1:
				hero.hp = Math.min(hero.maxHp, hero.hp + amount);
				break;
			case 2:
				hero.mp = Math.min(hero.maxMp, hero.mp + amount);
				break;
			case 3:
				if (hero.status == 2) {
					hero.status = 0;
					hero.poisonTurnsLeft = 0;
				}
				break;
			case 4:
				hero.hp = hero.maxHp;
				hero.mp = hero.maxMp;
				if (hero.status == 2) {
					hero.status = 0;
					hero.poisonTurnsLeft = 0;
				}
				break;
			case 5:
				for (int i = 0; i < hero.skillList.size(); i++) {
					int[] skill = (int[]) hero.skillList.elementAt(i);
					if (skill[1] < 10) {
						skill[1] = Math.min(10, skill[1] + amount);
					}
				}
				break;
			default:
				break;
		}
	}

	/** Unit sellPrice price, or -1 if the item cannot be sold (unknown or price 0). */
	public int sellPrice(int id) {
		int p = getPrice(id);
		return p > 0 ? p : -1;
	}
}
