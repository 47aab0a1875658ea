package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.Assets;
import unnamed.ColorScheme;
import unnamed.Hero;
import unnamed.MapObject;
import unnamed.Monster;
import unnamed.Npc;
import unnamed.ObjectList;
import unnamed.Unit;

/**
 * Battles from the encounter symbol of /map/1.j11 (record E 30: it roams in tiles 4..12 x 22..26,
 * south of the wall row 20, so it is reached round column 16). The battle is driven with its keys:
 * confirm (attack, then the target) and down + confirm (flee). One game runs through the
 * tests in name order: the loss ends on the title, so the next test starts a new game; fleeing
 * leaves the symbol spent until map 1 is entered again, so the won battle goes out by the exit to
 * map 2 and back first (a won symbol stays cleared for good, so it comes last).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	static Hero player() throws Exception {
		return (Hero) Game.get("player");
	}

	static Assets battle() throws Exception {
		return (Assets) Game.get("battle");
	}

	static Npc symbol() throws Exception {
		return (Npc) ((ObjectList) Game.get("mapEntries")).elementAt(0);
	}

	/** Walks tile by tile along the map's own path search towards tile tx,ty (none if it is a wall); steps stops it early. */
	static void walkTo(int tx, int ty, int steps) throws Exception {
		Unit u = new Unit();
		u.posX = player().posX;
		u.posY = player().posY;
		ColorScheme.findPath(u, tx, ty, 30);
		for (int i = u.path == null ? -1 : u.path.size() - 2; i >= 0 && steps-- > 0 && GameCanvas.currentScreen == 10; i--) {
			int[] n = (int[]) u.path.elementAt(i);
			Game.walkAxis(true, ColorScheme.tileToPixelX(n[0]));
			Game.walkAxis(false, ColorScheme.tileToPixelY(n[1]));
		}
	}

	/** Follows the roaming symbol until touching it starts the battle (wipe, loading 12, battle 11). */
	static void walkIntoTheSymbol() throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (GameCanvas.currentScreen == 10 && System.currentTimeMillis() < end) {
			Npc n = symbol();
			if ((n.posX >> 4) == (player().posX >> 4) && (n.posY >> 4) == (player().posY >> 4)) {
				Game.walkAxis(true, n.posX);
				Game.walkAxis(false, n.posY);
			} else walkTo(n.posX >> 4, n.posY >> 4, 3); // the symbol may roam over the wall at column 6
			Thread.sleep(40);
		}
		assertTrue("battle loading", Game.waitScreen(12, 5000));
		assertTrue("battle", Game.waitScreen(11, 10000));
	}

	/** Confirms (attack, first living target) until the battle shows its result. */
	static void attackUntilTheEnd() throws Exception {
		for (int i = 0; i < 100 && battle().state != Assets.END && !Assets.finished; i++)
			Game.press(-5);
		assertEquals(Assets.END, battle().state);
	}

	@Test
	public void a_aLostBattleShowsTheGameOverPageThenTheTitle() throws Exception {
		Game.newGame();
		walkIntoTheSymbol();
		player().hp = 1;
		attackUntilTheEnd();
		assertTrue("game over", Game.waitScreen(38, 5000));
		assertFalse(Assets.victory);
		assertEquals(0, player().hp);
		assertTrue("title", Game.waitScreen(2, 10000));
	}

	@Test
	public void b_fleeingReturnsToTheMap() throws Exception {
		Game.newGame();
		walkIntoTheSymbol();
		int gold = GameCanvas.getGold();
		player().agility = 500;
		for (int i = 0; i < 10 && battle().state != Assets.END; i++) {
			while (battle().state != Assets.CHOOSE && battle().state != Assets.END)
				Thread.sleep(40);
			if (battle().state == Assets.END) break;
			Game.press(-2);
			Game.press(-5);
		}
		assertTrue("back to the map", Game.waitScreen(10, 10000));
		assertTrue(Assets.escaped);
		assertEquals(gold, GameCanvas.getGold());
		assertTrue("the symbol is spent", symbol().done);
	}

	@Test
	public void c_aWonBattleAddsItsGoldAndExperienceAndClearsTheSymbol() throws Exception {
		if (GameCanvas.currentScreen == 2) Game.newGame();
		else {
			walkTo(7, 19, 100); // the exit to map 2, and back by its exit to map 1
			assertTrue(Game.waitScreen(35, 10000));
			assertTrue(Game.waitScreen(10, 10000));
			assertEquals("/map/2.j11", GameCanvas.currentMapPath);
			Thread.sleep(500);
			walkTo(7, 0, 100);
			assertTrue(Game.waitScreen(35, 10000));
			assertTrue(Game.waitScreen(10, 10000));
			assertEquals("/map/1.j11", GameCanvas.currentMapPath);
			Thread.sleep(500);
		}
		walkIntoTheSymbol();
		int gold = GameCanvas.getGold();
		player().exp = 79; // one point short of level 3 in /script/exp
		player().attack = 500;
		attackUntilTheEnd();
		assertTrue("back to the map", Game.waitScreen(10, 10000));
		assertTrue(Assets.victory);
		int reward = battle().rewardGold;
		assertTrue("reward " + reward, reward > 0);
		assertEquals(gold + reward, GameCanvas.getGold());
		assertTrue("experience", player().exp > 79);
		assertEquals("level by /script/exp", 3, player().level);
		ObjectList maps = ((ColorScheme) Game.get("colorScheme")).mapObjects;
		MapObject m = null;
		for (int i = 0; i < maps.size(); i++)
			if (((MapObject) maps.elementAt(i)).mapName.equals("/map/1.j11")) m = (MapObject) maps.elementAt(i);
		boolean cleared = false;
		for (int i = 0; i < m.cleared.length; i++)
			cleared |= m.coords[2 * i] == 8 && m.coords[2 * i + 1] == 24 && m.cleared[i];
		assertTrue("cell of the symbol cleared", cleared);
		assertTrue("the symbol is gone", symbol().hidden);
	}

	@Test
	public void d_twoBackRowMonstersInAGroupOfFourNeverStandSideBySide() throws Exception {
		Game.reachMap();
		Method build = GameCanvas.class.getDeclaredMethod("buildEnemyGroup", String.class, boolean.class, int.class);
		build.setAccessible(true);
		// Row 1 of /script/mons.txt: the leader 2004, then three of 2001..2003, where only 2002 stands in the back row.
		for (int n = 0; n < 300; n++) {
			build.invoke(Game.canvas, "1", true, 4);
			ObjectList group = (ObjectList) Game.get("battleMonsters");
			String rows = "";
			for (int i = 0; i < group.size(); i++)
				rows += ((Monster) group.elementAt(i)).backRow ? "B" : "F";
			if (rows.indexOf('B') != rows.lastIndexOf('B') && rows.indexOf('F') != rows.lastIndexOf('F'))
				assertFalse(rows, rows.indexOf("BB") >= 0);
		}
	}
}
