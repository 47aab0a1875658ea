package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import dream.GameCanvas;

/**
 * The battle system (screen 11). GameCanvas builds the party and the monster list while loading
 * (screen 12), calls start, then paint and handleKeys once per frame, and reads the static outcome
 * flags finished, victory and escaped after each frame.
 *
 * States: 0 choose a command for the current hero, 1 choose a target monster, 2 show the queued
 * messages, 3 battle over (the result message is shown, then finished is set), 4 locked: GameCanvas
 * sets it when the full-game offer (charge entry 0) is refused while !unlocked. A locked battle shows
 * a message and then ends as a defeat; the lock holds for that one battle. Nothing in this class
 * sets unlocked.
 */
public class Assets {
	public static final int CHOOSE = 0, TARGET = 1, MESSAGE = 2, END = 3, LOCKED = 4;

	private static final int MESSAGE_FRAMES = 12; // about one second at 80 ms per frame
	private static final int LOCKED_FRAMES = 40;
	private static final String[] COMMANDS = { "攻击", "逃跑" };

	public static boolean finished, victory, escaped;
	public static Image numberImage, statusImage;
	/** Frames spent in the current message or end state. GameCanvas resets it when it locks the battle. */
	public static long timer;
	/** Pending battle messages (String). GameCanvas empties it when it locks the battle. */
	public static Vector queue = new Vector();

	public boolean scripted, autoBattle, unlocked;
	public int rewardGold;
	public int state;
	public ObjectList units = new ObjectList();

	private final GameCanvas canvas;
	private final Random random = new Random();
	private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private Image background;
	private ObjectList party, monsters;
	private int actor;      // 0..party-1 heroes, then monsters
	private int command;    // cursor in COMMANDS
	private int target;     // cursor over living monsters (index into monsters)
	private int outcome;    // 0 running, 1 victory, 2 defeat, 3 escaped
	private int expGained;
	private String message;
	// Floating numbers: x, y, value, colour kind, frames left.
	private final int[][] popups = new int[6][5];

	public Assets(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public void start(Image bg, ObjectList party, ObjectList monsters) {
		background = bg;
		this.party = new ObjectList();
		for (int i = 0; party != null && i < party.size() && this.party.size() < 3; i++) {
			this.party.add(party.elementAt(i));
		}
		this.monsters = new ObjectList();
		for (int i = 0; monsters != null && i < monsters.size(); i++) {
			this.monsters.add(monsters.elementAt(i));
		}
		finished = victory = escaped = false;
		rewardGold = 0;
		expGained = 0;
		outcome = 0;
		message = null;
		queue.removeAllElements();
		timer = 0;
		for (int i = 0; i < popups.length; i++) popups[i][4] = 0;
		if (state == LOCKED) {
			return; // the refused full-game offer locks the battle that follows it
		}
		queue.addElement(this.monsters.size() > 0 ? "遭遇敌人！" : "没有敌人");
		actor = -1;
		state = MESSAGE;
	}

	public void dispose() {
		background = null;
		party = null;
		monsters = null;
		queue.removeAllElements();
		units.removeAllElements();
		numberImage = null;
	}

	// ---------------------------------------------------------------- logic

	public void handleKeys(KeyState keys) {
		if (party == null || finished) {
			return;
		}
		timer++;
		boolean ok = keys.isPressed(266272);
		switch (state) {
			case CHOOSE:
				if (keys.isPressed(16388) || keys.isPressed(131328)) {
					command = 1 - command;
					message = null;
				} else if (ok) {
					if (command == 0) {
						target = firstLivingMonster();
						state = TARGET;
					} else {
						tryFlee();
					}
				}
				break;
			case TARGET:
				if (keys.isPressed(16388)) {
					target = nextLivingMonster(target, -1);
				} else if (keys.isPressed(131328)) {
					target = nextLivingMonster(target, 1);
				} else if (keys.isPressed(8192)) {
					state = CHOOSE;
				} else if (ok) {
					heroAttack(hero(actor), target);
				}
				break;
			case MESSAGE:
				if (message == null || ok || timer >= MESSAGE_FRAMES) {
					nextMessage();
				}
				break;
			case END:
				if (ok || timer >= 2 * MESSAGE_FRAMES) {
					victory = outcome == 1;
					escaped = outcome == 3;
					finished = true;
				}
				break;
			case LOCKED:
				// Refused full-game offer: no command is accepted and the battle is lost.
				if (timer >= LOCKED_FRAMES) {
					victory = false;
					escaped = false;
					finished = true;
					state = END;
				}
				break;
			default:
				break;
		}
	}

	/** Shows the next queued message, or runs the next actor once the queue is empty. */
	private void nextMessage() {
		timer = 0;
		if (!queue.isEmpty()) {
			message = (String) queue.elementAt(0);
			queue.removeElementAt(0);
			return;
		}
		message = null;
		if (checkOutcome()) {
			return;
		}
		int total = party.size() + monsters.size();
		for (int n = 0; n < total; n++) {
			actor = (actor + 1) % total;
			if (actor < party.size()) {
				Hero h = hero(actor);
				if (h.hp > 0) {
					command = 0;
					if (autoBattle) {
						heroAttack(h, firstLivingMonster());
					} else {
						state = CHOOSE;
					}
					return;
				}
			} else if (monster(actor - party.size()).hp > 0) {
				monsterAttack(monster(actor - party.size()));
				return;
			}
		}
	}

	/** Ends the battle if one side is down or the party fled; true when it did. */
	private boolean checkOutcome() {
		if (outcome == 0 && firstLivingMonster() < 0) {
			outcome = 1;
			int gold = 0;
			for (int i = 0; i < monsters.size(); i++) {
				gold += monster(i).gold;
				expGained += monster(i).exp;
			}
			rewardGold = gold;
			for (int i = 0; i < party.size(); i++) {
				if (hero(i).hp > 0) {
					hero(i).addExp(expGained);
				}
			}
			message = "胜利！金钱+" + gold + " 经验+" + expGained;
		} else if (outcome == 0 && firstLivingHero() < 0) {
			outcome = 2;
			message = "全军覆没……";
		} else if (outcome == 3) {
			message = "成功逃脱！";
		} else {
			return false;
		}
		if (outcome != 2) {
			// The map expects living heroes (map damage never goes below 1 HP either).
			for (int i = 0; i < party.size(); i++) {
				if (hero(i).hp <= 0) hero(i).hp = 1;
			}
		}
		timer = 0;
		state = END;
		return true;
	}

	private void heroAttack(Hero h, int index) {
		Monster m = monster(index);
		int dmg = damage(h.attack, m.defense);
		m.hp = Math.max(0, m.hp - dmg);
		popup(monsterX(index), monsterY(index) - 20, dmg, 0);
		queue.addElement(h.name + "攻击，造成" + dmg + "点伤害");
		if (m.hp == 0) {
			queue.addElement(monsterName(index) + "被打倒了！");
		}
		enterMessages();
	}

	private void monsterAttack(Monster m) {
		int living = 0;
		for (int i = 0; i < party.size(); i++) {
			if (hero(i).hp > 0) living++;
		}
		int pick = random.nextInt(living);
		int index = firstLivingHero();
		for (int i = 0; i < party.size(); i++) {
			if (hero(i).hp > 0 && pick-- == 0) index = i;
		}
		Hero h = hero(index);
		int dmg = damage(m.attack, h.defense);
		h.hp = Math.max(0, h.hp - dmg);
		popup(heroX(index), heroY(index) - 20, dmg, 1);
		String name = monsterName(monsters.indexOf(m));
		queue.addElement(name + "攻击" + h.name + "，造成" + dmg + "点伤害");
		if (h.hp == 0) {
			queue.addElement(h.name + "倒下了！");
		} else if (h.status != 2 && random.nextInt(100) < m.poison) {
			h.status = 2;
			queue.addElement(h.name + "中毒了！");
		}
		enterMessages();
	}

	private void tryFlee() {
		Hero h = hero(actor);
		if (scripted) {
			message = "无法逃跑！"; // the hero keeps the turn
			return;
		}
		int enemyAgility = 0, count = 0;
		for (int i = 0; i < monsters.size(); i++) {
			if (monster(i).hp > 0) {
				enemyAgility += monster(i).agility;
				count++;
			}
		}
		int chance = 50 + 2 * (h.agility - enemyAgility / Math.max(1, count));
		if (random.nextInt(100) < Math.max(10, Math.min(95, chance))) {
			outcome = 3;
			queue.addElement(h.name + "逃跑了……");
		} else {
			queue.addElement(h.name + "逃跑失败！");
		}
		enterMessages();
	}

	private void enterMessages() {
		state = MESSAGE;
		message = null;
		timer = 0;
		nextMessage();
	}

	private int damage(int attack, int defense) {
		int spread = 1 + attack / 10;
		return Math.max(1, attack - defense / 2 + random.nextInt(2 * spread + 1) - spread);
	}

	private Hero hero(int i) {
		return (Hero) party.elementAt(i);
	}

	private Monster monster(int i) {
		return (Monster) monsters.elementAt(i);
	}

	private int firstLivingHero() {
		for (int i = 0; i < party.size(); i++) {
			if (hero(i).hp > 0) return i;
		}
		return -1;
	}

	private int firstLivingMonster() {
		return nextLivingMonster(-1, 1);
	}

	private int nextLivingMonster(int from, int step) {
		int n = monsters.size();
		for (int k = 1; k <= n; k++) {
			int i = ((from + step * k) % n + n) % n;
			if (monster(i).hp > 0) return i;
		}
		return -1;
	}

	private String monsterName(int index) {
		return "怪物" + (char) ('A' + index);
	}

	private void popup(int x, int y, int value, int kind) {
		for (int i = 0; i < popups.length; i++) {
			if (popups[i][4] <= 0) {
				popups[i] = new int[] { x, y, value, kind, 10 };
				return;
			}
		}
	}

	// ---------------------------------------------------------------- drawing

	private int monsterX(int i) {
		return monster(i).backRow ? 40 : 90;
	}

	private int monsterY(int i) {
		return 40 + (monsters.size() <= 1 ? 60 : i * 120 / (monsters.size() - 1));
	}

	private int heroX(int i) {
		return 190;
	}

	private int heroY(int i) {
		return 60 + i * 45;
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setFont(font);
		if (background != null) {
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(0x203050);
			g.fillRect(0, 0, 240, 184);
		}
		int fh = font.getHeight();
		if (state == LOCKED) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0xFFFFFF);
			g.drawString("试玩已结束", 120, 140, Graphics.TOP | Graphics.HCENTER);
			g.drawString("请购买完整版继续游戏", 120, 140 + fh + 4,
					Graphics.TOP | Graphics.HCENTER);
			return;
		}
		if (party == null) {
			return;
		}
		for (int i = 0; i < monsters.size(); i++) {
			Monster m = monster(i);
			if (m.hp <= 0) continue;
			int x = monsterX(i), y = monsterY(i);
			g.setColor(0x802020 + ((m.id * 37) & 0x7F) * 0x100);
			g.fillRect(x - 16, y - 32, 32, 32);
			g.setColor(0xFFFFFF);
			g.drawString(monsterName(i), x, y + 2, Graphics.TOP | Graphics.HCENTER);
			bar(g, x - 16, y + 3 + fh, 32, m.hp, m.maxHp, 0xE04040);
			if (state == TARGET && i == target && (timer & 2) == 0) {
				g.setColor(0xFFFF00);
				g.drawRect(x - 19, y - 35, 37, 37);
			}
		}
		for (int i = 0; i < party.size(); i++) {
			Hero h = hero(i);
			int x = heroX(i), y = heroY(i);
			if (h.sprite != null && h.hp > 0) {
				h.sprite.paint(g, x, y);
			} else {
				g.setColor(h.hp > 0 ? 0x4080E0 : 0x606060);
				g.fillRect(x - 10, y - 28, 20, 28);
			}
			if (i == actor && (state == CHOOSE || state == TARGET)) {
				g.setColor(0xFFFF00);
				g.fillTriangle(x - 22, y - 18, x - 14, y - 14, x - 22, y - 10);
			}
		}
		for (int i = 0; i < popups.length; i++) {
			if (popups[i][4] > 0) {
				drawNumber(g, popups[i][2], popups[i][0], popups[i][1] + popups[i][4], popups[i][3] == 0 ? 0 : 1, 0);
				popups[i][4]--;
			}
		}
		// Bottom panel: message line, hero rows, commands.
		g.setColor(0x101828);
		g.fillRect(0, 184, 240, 136);
		g.setColor(0x8090C0);
		g.drawRect(0, 184, 239, 135);
		g.drawLine(0, 206, 239, 206);
		g.setColor(0xFFFFFF);
		String line = message;
		if (state == TARGET || (state == CHOOSE && message == null)) {
			line = hero(actor).name + (state == CHOOSE ? "的行动" : "：选择目标");
		}
		if (line != null) {
			g.drawString(line, 6, 188, Graphics.TOP | Graphics.LEFT);
		}
		for (int i = 0; i < party.size(); i++) {
			Hero h = hero(i);
			int y = 210 + i * 22;
			g.setColor(h.hp <= 0 ? 0x808080 : (h.status == 2 ? 0x80FF80 : 0xFFFFFF));
			g.drawString(h.name, 6, y, Graphics.TOP | Graphics.LEFT);
			g.drawString("HP " + h.hp + "/" + h.maxHp, 70, y, Graphics.TOP | Graphics.LEFT);
			g.drawString("MP " + h.mp + "/" + h.maxMp, 160, y, Graphics.TOP | Graphics.LEFT);
			bar(g, 70, y + fh, 80, h.hp, h.maxHp, 0x40E040);
			if (h.status == 2 && statusImage != null) {
				g.drawImage(statusImage, 222, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		int y = 278;
		if (state == CHOOSE) {
			for (int i = 0; i < COMMANDS.length; i++) {
				g.setColor(i == command ? 0xFFFF00 : 0xC0C0C0);
				g.drawString((i == command ? "▶" : "  ") + COMMANDS[i], 10, y + i * (fh + 2), Graphics.TOP | Graphics.LEFT);
			}
		} else if (state == TARGET) {
			g.setColor(0xC0C0C0);
			g.drawString("上下选择  5键确定  右软键返回", 10, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void bar(Graphics g, int x, int y, int w, int value, int max, int colour) {
		g.setColor(0x404040);
		g.fillRect(x, y, w, 3);
		if (max > 0 && value > 0) {
			g.setColor(colour);
			g.fillRect(x, y, Math.min(w, value * w / max), 3);
		}
	}

	/**
	 * Draws a number centred on x with its bottom at y. kind: 0 white, 1 red (damage), 2 green
	 * (healing). digits: minimum number of digits (zero padded), 0 for none.
	 */
	public void drawNumber(Graphics g, int value, int x, int y, int kind, int digits) {
		StringBuffer s = new StringBuffer(Integer.toString(Math.abs(value)));
		while (s.length() < digits) s.insert(0, '0');
		if (value < 0) s.insert(0, '-');
		String text = s.toString();
		g.setFont(font);
		g.setColor(0);
		g.drawString(text, x + 1, y + 1, Graphics.BOTTOM | Graphics.HCENTER);
		g.setColor(kind == 1 ? 0xFF4040 : kind == 2 ? 0x40FF40 : 0xFFFFFF);
		g.drawString(text, x, y, Graphics.BOTTOM | Graphics.HCENTER);
	}
}
