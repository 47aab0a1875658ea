package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.ColorScheme;
import unnamed.Hero;
import unnamed.ObjectList;
import unnamed.Unit;

/**
 * Map events on screen 10 of a new game: talk, box, trap, exits, the pause prompt and the story
 * scripts /script/s1.txt and s2.txt. The tests run in name order, as the story goes on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapEventsTest {
	@BeforeClass
	public static void startNewGame() throws Exception {
		Game.openingScene();
	}

	static Hero player() throws Exception {
		return (Hero) Game.get("player");
	}

	static int gold() throws Exception {
		return count("equipmentList", -1);
	}

	/** Count of item id in the list field name, 0 when not held. */
	static int count(String name, int id) throws Exception {
		ObjectList l = (ObjectList) Game.get(name);
		for (int i = 0; i < l.size(); i++)
			if (((int[]) l.elementAt(i))[0] == id) return ((int[]) l.elementAt(i))[1];
		return 0;
	}

	static boolean waitMap(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while ((GameCanvas.currentScreen != 10 || Boolean.TRUE.equals(Game.get("locked")) || Boolean.TRUE.equals(Game.get("inEvent")))
				&& System.currentTimeMillis() < end)
			Thread.sleep(40);
		return GameCanvas.currentScreen == 10 && Boolean.FALSE.equals(Game.get("inEvent"));
	}

	/** Walks with held arrow keys to the centre of each tile tx,ty in turn (x first, then y). */
	static void walk(int... tiles) throws Exception {
		for (int i = 0; i < tiles.length; i += 2) {
			Game.walkAxis(true, ColorScheme.tileToPixelX(tiles[i]));
			Game.walkAxis(false, ColorScheme.tileToPixelY(tiles[i + 1]));
		}
	}

	static int tile() throws Exception {
		return (player().posX >> 4) * 100 + (player().posY >> 4);
	}

	/** The opening scene of s1 (screen 34) and its talk, each dismissed with confirm, give stage 1. */
	@Test
	public void a_newGameOpensWithTheStoryScene() throws Exception {
		assertEquals(34, GameCanvas.currentScreen);
		assertEquals(Boolean.TRUE, Game.get("inEvent"));
		Thread.sleep(500);
		for (int i = 0; i < 6 && !waitMap(300); i++)
			Game.press(-5);
		assertTrue(waitMap(2000));
		assertEquals("1", Game.get("storyStage"));
	}

	/** Villager 10 on tile 20,4: confirm shows its text, the next confirm closes it and walking works. */
	@Test
	public void b_talkToAVillager() throws Exception {
		walk(7, 9, 20, 9, 20, 5);
		assertEquals(2005, tile());
		Game.press(-5);
		assertEquals(Boolean.TRUE, Game.get("actionPending"));
		assertFalse(GameCanvas.messageBox.isReady());
		Game.press(-5);
		assertEquals(Boolean.FALSE, Game.get("actionPending"));
		assertTrue(Game.waitField("cooldown", Byte.valueOf((byte) 0), 1000));
		int y = player().posY;
		Game.press(-2);
		assertTrue("walks again", player().posY > y);
	}

	/** Box 20 on tile 27,2 holds 100 gold and 2 of item 1, one message each, and nothing a second time. */
	@Test
	public void c_openATreasureBoxOnce() throws Exception {
		int gold = gold(), potions = count("consumables", 1);
		walk(22, 5, 22, 2, 26, 2);
		assertEquals(2602, tile());
		Game.press(-5);
		assertEquals(gold + 100, gold());
		assertFalse(GameCanvas.messageBox.isReady());
		Game.press(-5);
		assertEquals(potions + 2, count("consumables", 1));
		Game.press(-5);
		assertTrue(GameCanvas.messageBox.isReady());
		Game.press(-5);
		assertTrue("opened already", GameCanvas.messageBox.isReady());
		assertEquals(gold + 100, gold());
		assertEquals(potions + 2, count("consumables", 1));
	}

	/** Hiding the canvas sets the "按5键继续" prompt; the game waits until 5 is pressed. */
	@Test
	public void d_theGameWaitsForFiveAfterAnInterruption() throws Exception {
		Display.getDisplay(MainMidlet.mid).setCurrent(new Form("call"));
		Thread.sleep(500);
		Display.getDisplay(MainMidlet.mid).setCurrent(Game.canvas);
		Thread.sleep(500);
		assertTrue(GameCanvas.waitingForKey);
		int y = player().posY;
		Game.press(-2);
		assertEquals("no walking under the prompt", y, player().posY);
		Game.press('5');
		assertFalse(GameCanvas.waitingForKey);
	}

	/**
	 * The elder (s1 slot 2, tile 9,6) asks with the two-choice box: answer 2 refuses, answer 1 (the
	 * cursor stays on the last answer) takes the quest: 3 of item 1, hero 1002 joins, stage 2.
	 */
	@Test
	public void e_theEldersQuestionHasTwoAnswers() throws Exception {
		int potions = count("consumables", 1);
		walk(22, 2, 22, 9, 9, 9, 9, 7);
		assertEquals(907, tile());
		Game.press(-5);
		assertFalse(GameCanvas.messageBox.isReady());
		Game.press(-5);
		Thread.sleep(500);
		Game.press(-2);
		Game.press(-5);
		Game.press(-5);
		assertTrue(waitMap(2000));
		assertEquals("1", Game.get("storyStage"));
		Game.press(-5);
		Game.press(-5);
		Thread.sleep(500);
		Game.press(-1);
		Game.press(-5);
		Game.press(-5);
		assertTrue(waitMap(2000));
		assertEquals("2", Game.get("storyStage"));
		assertEquals(potions + 3, count("consumables", 1));
		assertEquals(2, ((ObjectList) Game.get("partyList")).size());
	}

	/** At stage 2 the elder offers charge 3; accepting it unpaid gives no gold and the map goes on. */
	@Test
	public void f_theEldersChargeOfferStaysUnpaid() throws Exception {
		int gold = gold();
		Game.press(-5);
		Game.press(-5);
		assertTrue("offer open", Game.waitField("inCutscene", Boolean.TRUE, 2000));
		assertEquals(3, ((Integer) Game.get("pendingAction")).intValue());
		Game.press(-6);
		for (int i = 0; i < 5 && Boolean.TRUE.equals(Game.get("inCutscene")); i++)
			Game.press(-7);
		assertTrue(waitMap(2000));
		assertEquals(gold, gold());
	}

	/** Stepping onto trap 40 (tile 18,15) costs every hero of the party 10 HP, never below 1. */
	@Test
	public void g_aTrapHurtsTheParty() throws Exception {
		ObjectList party = (ObjectList) Game.get("partyList");
		int[] hp = new int[party.size()];
		for (int i = 0; i < hp.length; i++)
			hp[i] = ((Hero) party.elementAt(i)).hp;
		walk(9, 9, 18, 9, 18, 15);
		for (int i = 0; i < 100 && ((Hero) party.elementAt(0)).hp == hp[0]; i++)
			Thread.sleep(20);
		for (int i = 0; i < hp.length; i++)
			assertEquals(Math.max(1, hp[i] - 10), ((Hero) party.elementAt(i)).hp);
		walk(18, 13);
	}

	/** The exit on tile 7,19 wipes to map 2 (tile 7,2), its exit on 7,0 back to 7,17; party, bag and opened box stay. */
	@Test
	public void h_exitsLeadToTheForestAndBack() throws Exception {
		int party = ((ObjectList) Game.get("partyList")).size(), gold = gold(), potions = count("consumables", 1);
		walk(18, 9, 7, 9);
		Game.walkAxis(false, 312);
		assertTrue(Game.waitScreen(35, 3000));
		assertTrue(waitMap(8000));
		assertEquals("/map/2.j11", GameCanvas.colorScheme.mapName);
		assertEquals(702, tile());
		Game.walkAxis(false, 0);
		assertTrue(Game.waitScreen(35, 3000));
		assertTrue(waitMap(8000));
		assertEquals("/map/1.j11", GameCanvas.colorScheme.mapName);
		assertEquals(717, tile());
		assertEquals(party, ((ObjectList) Game.get("partyList")).size());
		assertEquals(gold, gold());
		assertEquals(potions, count("consumables", 1));
		int box = GameCanvas.colorScheme.findBox(20);
		assertEquals("box 20 stays opened", 1, ((Unit) GameCanvas.colorScheme.actors.elementAt(box)).status);
	}

	/**
	 * Map 2 at stage 2: near the boss (slot 4 at 184,88) s2 walks him up, he speaks, the full-game
 * offer is paid (test only), the scripted
	 * battle against 3009 (afterFadeAction 4) is won with confirm, then stage 3, the closing scene
	 * and ending 1 on screen 34, which the game takes as the end: screen 0, then the title.
	 */
	@Test
	public void i_theBossBattleEndsTheStoryAtTheTitle() throws Exception {
		walk(7, 18);
		Game.walkAxis(false, 312);
		assertTrue(waitMap(8000));
		walk(7, 4, 9, 4);
		Game.press(-4);
		assertTrue(Game.waitField("inEvent", Boolean.TRUE, 1000));
		Thread.sleep(1500);
		Game.press(-5);
		// The full-game offer stands before the boss; only the test's own billing answer pays it.
		assertTrue("full-game offer", Game.waitField("chargeStep", Integer.valueOf(2), 5000));
		assertEquals(0, ((Integer) Game.get("pendingAction")).intValue());
		billing.Billing.setPaid(true);
		try {
			Game.press(-6);
			assertTrue(Game.waitField("chargeDone", Boolean.TRUE, 3000));
			Game.press(-6);
		} finally {
			billing.Billing.setPaid(false);
		}
		assertTrue("scripted battle", Game.waitScreen(11, 8000));
		for (int i = 0; i < 300 && GameCanvas.currentScreen == 11; i++)
			Game.press(-5);
		assertTrue("closing scene", Game.waitScreen(34, 8000));
		assertEquals("3", Game.get("storyStage"));
		Thread.sleep(500);
		Game.press(-5);
		assertTrue(Game.waitField("pendingMessage", unnamed.SaveManager.ENDING_1, 3000));
		Thread.sleep(500);
		Game.press(-5);
		assertTrue("the end", Game.waitScreen(0, 3000));
		Thread.sleep(500);
		Game.press(-6);
		assertTrue(Game.waitScreen(2, 5000));
	}
}
