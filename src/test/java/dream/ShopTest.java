package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import org.junit.Test;
import unnamed.ObjectList;

/** The merchant on /map/1.j11 opens the shop (shopOpen, DataLoader) that sells for gold; the bag sells back. */
public class ShopTest {
	/** Presses key until done holds (a tap that lands while a frame runs its keys can be dropped). */
	static boolean press(int key, Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 3; i++) {
			Game.press(key);
			for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(40))
				if (done.call().booleanValue()) return true;
		}
		return false;
	}

	/** Sets the gold through the game's own consumeItem/addItem on id -1. */
	static void setGold(int n) throws Exception {
		Game.canvas.consumeItem(-1, GameCanvas.getGold());
		GameCanvas.addItem(-1, n);
		assertEquals(n, GameCanvas.getGold());
	}

	static int count(int item) {
		for (int i = 0; i < GameCanvas.consumables.size(); i++)
			if (((int[]) GameCanvas.consumables.elementAt(i))[0] == item)
				return ((int[]) GameCanvas.consumables.elementAt(i))[1];
		return 0;
	}

	static int intField(String name) throws Exception {
		return ((Integer) Game.get(name)).intValue();
	}

	static ObjectList list() throws Exception {
		return (ObjectList) Game.get("currentList");
	}

	/** Walks to the merchant (S 11 at tile 24,9) and talks with FIRE: the shop opens on tab 0, potions first. */
	static void openShop() throws Exception {
		Game.reachMap();
		Game.walkAxis(false, 150);
		Game.walkAxis(true, 24 * 16 + 8 - 19); // 16..22 px west of the merchant, within its talk range of 24
		assertTrue("shop opens", press(-5, () -> Boolean.TRUE.equals(Game.get("shopOpen"))));
		long end = System.currentTimeMillis() + 3000;
		while (GameCanvas.dataLoader.state != 4 && System.currentTimeMillis() < end)
			Thread.sleep(40);
		assertEquals(4, GameCanvas.dataLoader.state);
		assertEquals(0, intField("categoryTab"));
		assertEquals(1, ((int[]) list().elementAt(0))[0]);
	}

	/** Back on the goods list: the panel closes and the map is back. */
	static void closeShop() throws Exception {
		assertTrue("shop closes", press(-7, () -> GameCanvas.dataLoader.state != 4));
		assertTrue(Game.waitField("shopOpen", Boolean.FALSE, 3000));
		assertEquals(0, GameCanvas.dataLoader.state);
		assertEquals(10, GameCanvas.currentScreen);
	}

	@Test
	public void buyTwoPotionsTakesTheGold() throws Exception {
		Game.reachMap();
		setGold(100);
		int potions = count(1);
		openShop();
		assertTrue("quantity", press(-5, () -> intField("menuStep") == 2));
		Thread.sleep(200);
		// Up adds 10 but is held to what 100 gold buys at 20 each; left takes one off.
		assertTrue(press(-1, () -> intField("displayCount") == 5));
		for (int n = 4; n >= 2; n--) {
			int want = n;
			assertTrue(press(-3, () -> intField("displayCount") == want));
		}
		assertTrue("bought", press(-5, () -> count(1) != potions));
		assertEquals(potions + 2, count(1));
		assertEquals(60, GameCanvas.getGold());
		assertTrue(Game.waitField("menuStep", Integer.valueOf(0), 2000));
		closeShop();
	}

	@Test
	public void buyShortOfGoldShowsTheMessageAndChangesNothing() throws Exception {
		Game.reachMap();
		setGold(59);
		int potions = count(2);
		openShop();
		assertTrue(press(-2, () -> list().selected == 1));
		assertTrue("quantity", press(-5, () -> intField("menuStep") == 2));
		Thread.sleep(200);
		assertTrue(press(-5, () -> intField("menuStep") == 0));
		java.lang.reflect.Field m = unnamed.DialogBox.class.getDeclaredField("message");
		m.setAccessible(true);
		assertEquals("金钱不足！", m.get(GameCanvas.messageBox));
		assertEquals(59, GameCanvas.getGold());
		assertEquals(potions, count(2));
		closeShop();
	}

	@Test
	public void tabsTurnOverTheGoodsAndWrap() throws Exception {
		openShop();
		assertTrue(press(-4, () -> intField("categoryTab") == 1));
		assertEquals(101, ((int[]) list().elementAt(0))[0]);
		assertTrue(press(-3, () -> intField("categoryTab") == 0));
		assertTrue(press(-3, () -> intField("categoryTab") == 3));
		assertEquals(107, ((int[]) list().elementAt(0))[0]);
		closeShop();
	}

	/** Selects the entry of item in the bag list shown. */
	static void selectInBag(int item) throws Exception {
		ObjectList bag = list();
		while (((int[]) bag.elementAt(bag.selected))[0] != item) {
			int sel = bag.selected;
			assertTrue(press(-2, () -> bag.selected != sel));
		}
	}

	static int held(int item) {
		for (int i = 0; i < GameCanvas.equipmentList.size(); i++)
			if (((int[]) GameCanvas.equipmentList.elementAt(i))[0] == item)
				return ((int[]) GameCanvas.equipmentList.elementAt(i))[1];
		return 0;
	}

	@Test
	public void sellFromTheBagPaysThePriceAndKeepsTheRest() throws Exception {
		Game.reachMap();
		setGold(0);
		GameCanvas.addItem(1, 2);
		GameCanvas.addItem(101, 3);
		int potions = count(1);
		assertTrue("menu", press(-7, () -> GameCanvas.currentScreen == 15));
		assertTrue(Game.waitField("phase", Byte.valueOf((byte) 1), 3000));
		assertTrue(press(-2, () -> intField("selectedIndex") == 1));
		assertTrue(press(-2, () -> intField("selectedIndex") == 2));
		assertTrue("bag", press(-5, () -> GameCanvas.currentScreen == 20));
		Thread.sleep(1500);
		selectInBag(1);
		assertTrue("action menu", press(-5, () -> intField("menuStep") == 1));
		assertTrue("卖出", press(-2, () -> intField("subCursor") == 1));
		assertTrue("quantity", press(-5, () -> intField("menuStep") == 2));
		Thread.sleep(200);
		assertTrue("sold", press(-5, () -> count(1) != potions));
		assertEquals(potions - 1, count(1));
		assertEquals(20, GameCanvas.getGold());
		// One of three swords (tab 1, price 100): two stay in the bag and in its list.
		assertTrue(Game.waitField("menuStep", Integer.valueOf(0), 2000));
		assertTrue(press(-4, () -> intField("categoryTab") == 1));
		selectInBag(101);
		assertTrue("action menu", press(-5, () -> intField("menuStep") == 1));
		assertTrue("卖出", press(-1, () -> intField("subCursor") == 0));
		assertTrue("quantity", press(-5, () -> intField("menuStep") == 2));
		Thread.sleep(200);
		assertTrue("sold", press(-5, () -> GameCanvas.getGold() != 20));
		assertEquals(120, GameCanvas.getGold());
		assertEquals(2, held(101));
		assertEquals(2, ((int[]) list().elementAt(list().selected))[1]);
		// Back to the menu and the map for the shop tests.
		assertTrue(Game.waitField("menuStep", Integer.valueOf(0), 2000));
		assertTrue(press(-7, () -> GameCanvas.currentScreen == 15));
		assertTrue(Game.waitField("phase", Byte.valueOf((byte) 1), 3000));
		assertTrue(press(-7, () -> GameCanvas.currentScreen == 10));
		Thread.sleep(500);
	}
}
