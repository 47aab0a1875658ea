package unnamed;

import dream.GameCanvas;

/**
 * A party member. Base stats come from GameCanvas.heroData (/script/hero), one row of
 * {@link #COLUMNS} shorts per hero: typeId, class index, hp, mp, attack, defense, agility, then
 * the gain per level of hp, mp, attack, defense, agility, then up to three starting skill ids
 * (0 = none). Name and description come from GameCanvas.heroDescriptions (/script/hero_des.txt,
 * lines in triples id, name, description); the experience curve from GameCanvas.expTable.
 */
public class Hero extends Unit {
	private static final int COLUMNS = 15;

	public int level = 1;
	public int exp;
	public int hp;
	public int maxHp;
	public int mp;
	public int maxMp;
	public int attack;
	public int defense;
	public int agility;
	public int usedPoints;
	public String name = "";
	public String description = "";
	/** Equipped item id per slot 0-2, 0 = empty. */
	public int[] equipment = new int[3];
	/** Skills: int[]{skillId, level, experience}. */
	public ObjectList skillList = new ObjectList();
	/** Member of the party roster. */
	public boolean inParty;
	/** One of the (at most 3) fighters. */
	public boolean inBattleTeam;
	/** Sprite bundle name under /hero/, null for the default /hero/NN.j10. */
	public String spriteName;
	/** This hero's row of heroData. */
	private short[] row = new short[COLUMNS];

	/** Builds hero typeId at map position (x, y) facing direction; call init() for a new hero. */
	public Hero(int typeId, int x, int y, int direction) {
		this.typeId = typeId;
		this.id = typeId;
		this.portrait = typeId;
		this.posX = x;
		this.posY = y;
		this.direction = direction;
		if (GameCanvas.heroData == null) {
			GameCanvas.heroData = DrawUtil.loadShorts("/script/hero");
		}
		short[] data = GameCanvas.heroData;
		for (int i = 0; i + COLUMNS <= data.length; i += COLUMNS) {
			if (data[i] == typeId) {
				System.arraycopy(data, i, row, 0, COLUMNS);
				break;
			}
		}
	}

	/** Name, description, level-1 stats and starting skills of a new hero. */
	public void init() {
		if (GameCanvas.heroDescriptions == null) {
			GameCanvas.heroDescriptions = DrawUtil.readLines("/script/hero_des.txt");
		}
		String[] d = GameCanvas.heroDescriptions;
		for (int i = 0; i + 2 < d.length; i += 3) {
			if (d[i].trim().equals(Integer.toString(typeId))) {
				name = d[i + 1];
				description = d[i + 2];
			}
		}
		status = 0;
		skillList.removeAllElements();
		for (int i = 12; i < COLUMNS; i++) {
			if (row[i] > 0) {
				skillList.add(new int[]{row[i], 1, 0});
			}
		}
		setLevel(1);
	}

	/** Sets the level: stats = base + gain * (level - 1) + equipment bonuses, hp and mp full. */
	public void setLevel(int lv) {
		level = lv;
		maxHp = row[2] + row[7] * (lv - 1);
		maxMp = row[3] + row[8] * (lv - 1);
		attack = row[4] + row[9] * (lv - 1);
		defense = row[5] + row[10] * (lv - 1);
		agility = row[6] + row[11] * (lv - 1);
		for (int s = 0; s < 3; s++) {
			if (GameCanvas.equipStore != null) {
				GameCanvas.equipStore.apply(this, equipment[s], 1);
			}
		}
		hp = maxHp;
		mp = maxMp;
		int[] t = expTable();
		exp = lv - 1 < t.length ? t[lv - 1] : exp;
	}

	/** Adds experience and levels up while the curve allows (each level adds the gains, hp/mp full). */
	public void addExp(int n) {
		exp += n;
		int[] t = expTable();
		while (level < t.length && exp >= t[level]) {
			level++;
			maxHp += row[7];
			maxMp += row[8];
			attack += row[9];
			defense += row[10];
			agility += row[11];
			hp = maxHp;
			mp = maxMp;
		}
	}

	/** Experience still needed for the next level, 0 at the top of the curve. */
	public int getExpToNext() {
		int[] t = expTable();
		return level < t.length ? Math.max(0, t[level] - exp) : 0;
	}

	/** Points earned so far: 2 per level above 1. */
	public int maxPoints() {
		return (level - 1) * 2;
	}

	public int getEquipment(int slot) {
		return equipment[slot];
	}

	/** Class index 0-3 (icon frameRects[8 + index]). */
	public int getClassIndex() {
		return row[1];
	}

	/**
	 * Loads the hero sprite (/hero/&lt;spriteName&gt;.j10 or /hero/NN.j10, NN = typeId - 1000 in
	 * two digits). Mode 2 is the map, mode 3 the battle (action reset to idle).
	 */
	public void loadSprite(int mode) {
		String file = spriteName;
		if (file == null) {
			int n = typeId % 1000;
			file = (n < 10 ? "0" : "") + n;
		}
		sprite = new AnimatedSprite(new AssetBundle("/hero/" + file + ".j10"));
		if (mode == 3) {
			action = 0;
		}
		setDirection(direction);
	}

	/**
	 * Script access to an attribute. key: 0 hp, 1 maxHp, 2 mp, 3 maxMp, 4 attack, 5 defense,
	 * 6 agility, 7 level (recomputes stats), 8 experience (may level up), 9 status. mode 0 sets
	 * the value, any other mode adds it.
	 */
	public void setValue(int key, int val, int mode) {
		boolean add = mode != 0;
		switch (key) {
			case 0:
				hp = Math.min(add ? hp + val : val, maxHp);
				break;
			case 1:
				maxHp = add ? maxHp + val : val;
				break;
			case 2:
				mp = Math.min(add ? mp + val : val, maxMp);
				break;
			case 3:
				maxMp = add ? maxMp + val : val;
				break;
			case 4:
				attack = add ? attack + val : val;
				break;
			case 5:
				defense = add ? defense + val : val;
				break;
			case 6:
				agility = add ? agility + val : val;
				break;
			case 7:
				setLevel(add ? level + val : val);
				break;
			case 8:
				addExp(add ? val : val - exp);
				break;
			case 9:
				status = add ? status + val : val;
				break;
			default:
				break;
		}
	}

	private static int[] expTable() {
		if (GameCanvas.expTable == null) {
			GameCanvas.expTable = DrawUtil.loadInts("/script/exp");
		}
		return GameCanvas.expTable;
	}
}
