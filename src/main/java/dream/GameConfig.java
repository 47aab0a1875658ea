package dream;

/** Music of the field and battle, and the options list of screen 16. */
public final class GameConfig {
	/** [0] field music, [1] battle music. */
	public static String[] musicNames = {"/sound2.mid", "/sound3.mid"};
	/** Option ids shown on screen 16, top to bottom (2 exp and 3 gold offers, 4 save, 5 load, 6 music, 7 quit). */
	public static int[] optionIds = {2, 3, 4, 5, 6, 7};
	/** Label of each option id 0-8. */
	public static String[] optionLabels = {"战斗动画", "游戏提示", "经验倍数", "金钱倍数", "保存游戏", "读取进度", "游戏音乐", "退出游戏", "自动战斗"};

	private GameConfig() {
	}
}
