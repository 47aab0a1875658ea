package unnamed;

import dream.GameCanvas;

/**
 * A battle enemy. Its row of {@link #dataLength} shorts in GameCanvas.enemyData (/script/enemy):
 * [0] id, [1] level, [2] hp, [3] mp, [4] attack, [5] defense, [6] agility, [7] experience,
 * [8] gold, [9] skill id, [10] drop item id, [11] drop chance %, [12] model id (/enemy/NNN.j10),
 * [13] 1 = back row, [14] poison chance %, [15] 2 = special (leader) enemy.
 */
public class Monster {
	/** Shorts per monster row. */
	public static int dataLength = 16;
	/** Placed in the back row. */
	public boolean backRow;
	public int id;
	public int hp;
	public int maxHp;
	public int attack;
	public int defense;
	public int agility;
	/** Experience and gold it gives when beaten. */
	public int exp;
	public int gold;
	/** Chance in percent that its attack poisons. */
	public int poison;

	/** Reads monster id's row; an unknown id gives a monster with all values 0 except id. */
	public Monster(int id) {
		this.id = id;
		short[] d = GameCanvas.enemyData;
		for (int i = 0; d != null && i + dataLength <= d.length; i += dataLength) {
			if (d[i] == id) {
				maxHp = hp = d[i + 2];
				attack = d[i + 4];
				defense = d[i + 5];
				agility = d[i + 6];
				exp = d[i + 7];
				gold = d[i + 8];
				backRow = d[i + 13] == 1;
				poison = d[i + 14];
				return;
			}
		}
	}
}
