package dream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import billing.Billing;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.Assets;
import unnamed.Hero;
import unnamed.ObjectList;

/** The charge offers (drawCutscene): unpaid they grant nothing; the full-game gate stays locked. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChargeTest {
	/** Opens offer n as the story script does (requestState) and waits for its page. */
	static void offer(int n) throws Exception {
		Game.canvas.requestState(n);
		assertTrue("offer page", Game.waitField("chargeStep", Integer.valueOf(2), 3000));
	}

	static void waitClosed() throws Exception {
		assertTrue("offer closed", Game.waitField("inCutscene", Boolean.FALSE, 3000));
		assertEquals(10, GameCanvas.currentScreen);
	}

	static byte[] record() throws Exception {
		return (byte[]) ((byte[]) Game.get("chargeRecord")).clone();
	}

	static int[] levels() throws Exception {
		ObjectList heroes = (ObjectList) Game.get("heroes");
		int[] l = new int[heroes.size()];
		for (int i = 0; i < l.length; i++)
			l[i] = ((Hero) heroes.elementAt(i)).level;
		return l;
	}

	@Test
	public void unpaidOfferIsSentGrantsNothingAndCloses() throws Exception {
		Game.reachMap();
		int gold = GameCanvas.getGold();
		byte[] record = record();
		offer(4);
		Game.press(-6);
		waitClosed();
		assertEquals(gold, GameCanvas.getGold());
		assertArrayEquals(record, record());
	}

	@Test
	public void fullGameOfferRefusedOrUnpaidLocksTheNextBattleOnly() throws Exception {
		Game.reachMap(); // first in this JVM: a new game on map 1, with its encounter symbol
		Assets battle = (Assets) Game.get("battle");
		offer(0);
		Game.press(-6);
		waitClosed();
		assertEquals(Assets.LOCKED, battle.state);
		assertFalse(battle.unlocked);
		BattleTest.walkIntoTheSymbol();
		assertTrue("locked battle lost", Game.waitScreen(38, 10000));
		assertTrue("title", Game.waitScreen(2, 10000));

		// The same battle object serves the next game: its first encounter is a normal battle.
		Game.newGame();
		BattleTest.walkIntoTheSymbol();
		assertEquals(battle, Game.get("battle"));
		assertFalse(battle.state == Assets.LOCKED);
		BattleTest.player().attack = 500;
		BattleTest.attackUntilTheEnd();
		assertTrue("won, back to the map", Game.waitScreen(10, 10000));
		assertTrue(Assets.victory);

		offer(0);
		Game.press(-7);
		waitClosed();
		assertEquals(Assets.LOCKED, battle.state);
	}

	@Test
	public void paidOffersCountDownThenGrantTheirRewards() throws Exception {
		Game.reachMap();
		Billing.setPaid(true);
		try {
			// A count of 2 goes down by one and grants nothing; the next send reaches 0 and grants.
			((byte[]) Game.get("chargeRecord"))[(3 << 2) + 3] = 2;
			int gold = GameCanvas.getGold();
			offer(3);
			Game.press(-6);
			Thread.sleep(400);
			assertEquals(1, record()[(3 << 2) + 3]);
			assertEquals(gold, GameCanvas.getGold());
			assertEquals(Boolean.FALSE, Game.get("chargeDone"));
			Game.press(-6);
			assertTrue("success text", Game.waitField("chargeDone", Boolean.TRUE, 3000));
			assertEquals(gold + 2000, GameCanvas.getGold());
			assertEquals("value shown as 2倍 on screen 16", 1, record()[(3 << 2) + 1]);
			Game.press(-6);
			waitClosed();

			offer(4);
			Game.press(-6);
			assertTrue(Game.waitField("chargeDone", Boolean.TRUE, 3000));
			assertEquals(gold + 7000, GameCanvas.getGold());
			Game.press(-6);
			waitClosed();

			int[] before = levels();
			offer(2);
			Game.press(-6);
			assertTrue(Game.waitField("chargeDone", Boolean.TRUE, 3000));
			int[] after = levels();
			for (int i = 0; i < before.length; i++)
				assertEquals(before[i] + 3, after[i]);
			Game.press(-6);
			waitClosed();

			Assets battle = (Assets) Game.get("battle");
			battle.state = 0;
			battle.unlocked = false;
			offer(0);
			Game.press(-6);
			assertTrue(Game.waitField("chargeDone", Boolean.TRUE, 3000));
			assertEquals(gold + 8500, GameCanvas.getGold());
			Game.press(-6);
			waitClosed();
			assertTrue(battle.unlocked);
			assertEquals(0, battle.state);

			// The unlock is kept in the charge record: the next map's new battle is unlocked too.
			BattleTest.walkTo(7, 19, 100); // the exit to map 2
			assertTrue("map change", Game.waitScreen(35, 15000));
			assertTrue(Game.waitScreen(10, 15000));
			assertNotSame(battle, Game.get("battle"));
			assertTrue(((Assets) Game.get("battle")).unlocked);
		} finally {
			Billing.setPaid(false);
		}
	}
}
