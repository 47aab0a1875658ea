package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.ColorScheme;
import unnamed.Hero;
import unnamed.ObjectList;

/** New game from the title, then walking on map 1 (30x30 tiles; the player starts on tile 7,13). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
	/** Title menu id 0, the loading screen, then the opening cutscene dismissed with confirm. */
	@BeforeClass
	public static void startNewGame() throws Exception {
		Game.title();
		assertEquals(0, ((Integer) Game.get("titleMenuIndex")).intValue());
		Game.newGame();
	}

	static Hero player() throws Exception {
		return (Hero) Game.get("player");
	}

	/** Holds a key until the player has not moved for 400 ms (at most 10 s). */
	static void walk(int keyCode) throws Exception {
		Game.key(keyCode, true);
		long end = System.currentTimeMillis() + 10000;
		int last = -1;
		while (System.currentTimeMillis() < end && last != player().posX * 10000 + player().posY) {
			last = player().posX * 10000 + player().posY;
			Thread.sleep(400);
		}
		Game.key(keyCode, false);
		Thread.sleep(200);
	}

	@Test
	public void a_newGameReachesTheMapWithThePartyTheCodeBuilds() throws Exception {
		assertEquals(10, GameCanvas.currentScreen);
		assertEquals(Boolean.FALSE, Game.get("inEvent"));
		assertEquals(Boolean.FALSE, Game.get("locked"));
		ObjectList heroes = (ObjectList) Game.get("heroes");
		assertEquals(4, heroes.size());
		for (int i = 0; i < 4; i++) {
			Hero h = (Hero) heroes.elementAt(i);
			assertEquals(1001 + i, h.typeId);
			assertEquals(h.typeId == 1001 ? 2 : 1, h.level);
			assertEquals(h.typeId == 1001, h.inParty);
			assertEquals(h.typeId == 1001, h.inBattleTeam);
		}
		ObjectList party = (ObjectList) Game.get("partyList");
		assertEquals(1, party.size());
		assertEquals(heroes.elementAt(0), party.elementAt(0));
		assertEquals(heroes.elementAt(0), player());
		assertEquals("/map/1.j11", GameCanvas.currentMapPath);
		assertEquals(7, player().posX >> 4);
		assertEquals(13, player().posY >> 4);
	}

	/** East of the start, column 15 is a wall from row 11 to row 18. */
	@Test
	public void b_aWalkIntoAWallStops() throws Exception {
		int y = player().posY;
		walk(-4);
		int x = player().posX;
		assertTrue("walked east: " + x, x > 200);
		assertTrue("stopped before the wall: " + x, x + 6 <= 15 * 16);
		Game.press('6');
		assertEquals(x, player().posX);
		assertEquals(y, player().posY);
	}

	@Test
	public void c_aWalkAcrossTheMapMovesTheCamera() throws Exception {
		int camY = ColorScheme.cameraY, y = player().posY;
		assertTrue(camY > 0);
		Game.walkAxis(false, y - 36); // six 6 px steps
		assertTrue("walked north", player().posY < y - 30);
		assertTrue("camera followed: " + ColorScheme.cameraY, ColorScheme.cameraY < camY);
		assertEquals(player().posY - 160, ColorScheme.cameraY);
	}

	/** Key 9 toggles walking through walls only when freeMoveUnlocked is set (column 15 is a wall at rows 0-8). */
	@Test
	public void d_freeWalkOnKey9OnlyInHardMode() throws Exception {
		walk(-1);
		assertTrue(player().posY < 9 * 16);
		Game.press('9');
		walk(-4);
		assertTrue(player().posX < 15 * 16);
		GameCanvas.freeMoveUnlocked = true;
		try {
			Game.press('9');
			Game.walkAxis(true, player().posX + 48); // six 8 px steps of free walking
			assertTrue("through the wall: " + player().posX, player().posX > 16 * 16);
			Game.press('9');
			assertEquals(Boolean.FALSE, Game.get("freeMove"));
		} finally {
			GameCanvas.freeMoveUnlocked = false;
		}
	}
}
