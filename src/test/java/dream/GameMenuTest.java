/*
 * Drives the in-game menu of one shared emulator game, pressing key codes (-1 up, -2 down, -3
 * left, -4 right, -5 confirm, -7 back) and reading private GameCanvas fields by reflection. The
 * tests run in name order on the same game, so each one sees what earlier ones left: items sold or
 * used, equipment taken off, team changes. Most tests start on the map with enter() and end with
 * leave(), so that the next one can start there. j ends on the title screen instead, so it has to
 * stay last.
 */
package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.Hero;
import unnamed.ObjectList;

/** The game menu (right soft key on the map, screen 15) and its five entries, after a new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {
	@BeforeClass
	public static void startNewGame() throws Exception {
		// Plays the opening through to a free map; the heroes and items below are added on top of
		// that.
		Game.newGame();
		// What the elder and the road would give: three more heroes (the team takes the first
		// three), gold, potions and equipment.
		Game.canvas.activateHero(1002);
		Game.canvas.activateHero(1003);
		Game.canvas.activateHero(1004);
		// Item id -1 is the gold entry: MapEventsTest reads gold as the count of id -1. Items 1
		// and 2 feed tests f and e, and 101 and 103 feed tests b and c.
		GameCanvas.addItem(-1, 1000);
		// f needs between 3 and 9 of item 1, and these 5 meet that.
		GameCanvas.addItem(1, 5);
		GameCanvas.addItem(2, 2);
		GameCanvas.addItem(101, 1);
		GameCanvas.addItem(103, 1);
	}

	/**
	 * Compares with a Byte because waitField uses equals, and Integer 1 would never equal a byte
	 * field.
	 */
	static boolean open() throws Exception {
		return Game.waitField("phase", Byte.valueOf((byte) 1), 3000);
	}

	/** From the map: right soft key, then the entry's row and confirm; waits for its page. */
	static void enter(int entry, int screen) throws Exception {
		assertTrue(Game.waitScreen(10, 3000));
		Game.press(-7);
		// Both checks are needed: the screen number changes before the page takes keys (phase 1).
		assertTrue("game menu", Game.waitScreen(15, 2000) && open());
		choose(entry, screen);
	}

	/** On the game menu: the entry's row and confirm; waits for its page. */
	static void choose(int entry, int screen) throws Exception {
		// Never more than five presses, one per entry. If the cursor never reaches entry, the page
		// assertion below fails instead of looping.
		for (int i = 0; i < 5 && ((Integer) Game.get("selectedIndex")).intValue() != entry; i++)
			Game.press(-2);
		Game.press(-5);
		assertTrue("page " + screen, Game.waitScreen(screen, 3000) && open());
	}

	/** Back to the menu (15) and from there to the map. */
	static void leave() throws Exception {
		// The first back closes the page and returns to the menu; the second closes the menu.
		Game.press(-7);
		assertTrue("back to the menu", Game.waitScreen(15, 3000) && open());
		Game.press(-7);
		assertTrue("back to the map", Game.waitScreen(10, 3000));
	}

	static Hero hero(int id) throws Exception {
		// Returns null when no hero has this id. The callers dereference the result, so a missing
		// hero fails the test with an exception.
		ObjectList heroes = (ObjectList) Game.get("heroes");
		for (int i = 0; i < heroes.size(); i++)
			if (((Hero) heroes.elementAt(i)).id == id)
				return (Hero) heroes.elementAt(i);
		return null;
	}

	/** Moves the cursor of a hero list with key until it is on hero id. */
	static void pick(ObjectList heroes, int id, int key) throws Exception {
		// Bounded at four presses, one per hero in the party.
		for (int i = 0; i < 4 && ((Hero) heroes.elementAt(heroes.selected)).id != id; i++)
			Game.press(key);
		assertEquals(id, ((Hero) heroes.elementAt(heroes.selected)).id);
	}

	static ObjectList list() throws Exception {
		return (ObjectList) Game.get("currentList");
	}

	/** Moves the cursor of the shown list down to the entry with this id. */
	static void select(int id) throws Exception {
		// Bounded at 12 presses, so a missing id fails at the assertion.
		for (int i = 0; i < 12 && id(list()) != id; i++)
			Game.press(-2);
		assertEquals(id, id(list()));
	}

	static int id(ObjectList l) {
		// Each entry of these lists is an int array: [0] is the item id and [1] is the count.
		return ((int[]) l.elementAt(l.selected))[0];
	}

	static int count(ObjectList l, int id) {
		for (int i = 0; i < l.size(); i++)
			if (((int[]) l.elementAt(i))[0] == id)
				return ((int[]) l.elementAt(i))[1];
		return 0;
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField only sees fields declared on the object's own class, not on
		// superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void a_statusShowsEachHeroAndBackReturnsToTheMenuThenTheMap() throws Exception {
		enter(0, 17);
		ObjectList party = (ObjectList) Game.get("partyList");
		// The starting hero 1001 plus the three heroes activated in setup.
		assertEquals(4, party.size());
		assertEquals(0, party.selected);
		Game.press(-4);
		assertEquals("right: next hero tab", 1, party.selected);
		Game.press(-2);
		assertEquals("down: next equipment slot", 1, ((Integer) Game.get("subCursor")).intValue());
		Game.press(-3);
		assertEquals(0, party.selected);
		// Moving to another hero resets the slot cursor, even though it was on 1 before.
		assertEquals("a new hero starts on slot 0", 0, ((Integer) Game.get("subCursor")).intValue());
		leave();
	}

	@Test
	public void b_equipmentPutsOnAndTakesOffAnItemForTheChosenSlot() throws Exception {
		Hero h = hero(1001);
		// Read before equipping, so that the +5 from item 101 can be checked exactly.
		int attack = h.attack;
		enter(0, 17);
		Game.press(-5);
		assertTrue("slot 0 item list", Game.waitScreen(18, 3000) && open());
		select(101);
		// Index 2 of previewStats holds the attack difference shown before confirming.
		assertEquals("stat preview: attack +5", 5, ((int[]) Game.get("previewStats"))[2]);
		Game.press(-5);
		assertEquals(101, h.equipment[0]);
		assertEquals(attack + 5, h.attack);
		assertEquals("out of the bag", 0, count(GameCanvas.equipmentList, 101));
		// The list now starts with the "take off" entry.
		for (int i = 0; i < 9 && list().selected > 0; i++)
			Game.press(-1);
		assertEquals(-100, id(list()));
		Game.press(-5);
		assertEquals(0, h.equipment[0]);
		assertEquals(attack, h.attack);
		// Item 101 is back in the bag, so test e counts it in the weapon tab.
		assertEquals("back in the bag", 1, count(GameCanvas.equipmentList, 101));
		Game.press(-7);
		assertTrue(Game.waitScreen(17, 3000) && open());
		leave();
	}

	@Test
	public void c_equipmentAboveTheHerosLevelIsRefused() throws Exception {
		Hero h = hero(1001);
		// A precondition for this test: hero 1001's level must stay below what item 103 requires.
		assertTrue(h.level < GameCanvas.equipStore.getRequiredLevel(103));
		enter(0, 17);
		Game.press(-5);
		assertTrue(Game.waitScreen(18, 3000) && open());
		select(103);
		Game.press(-5);
		// Slot 0 stays empty, as b left it, because the refusal changes nothing.
		assertEquals(0, h.equipment[0]);
		assertEquals(1, count(GameCanvas.equipmentList, 103));
		assertEquals("等级不够", field(Game.get("messageBox"), "message"));
		Game.press(-7);
		assertTrue(Game.waitScreen(17, 3000) && open());
		leave();
	}

	@Test
	public void d_skillsListEachHerosSkillsFromTheSkillTable() throws Exception {
		enter(1, 19);
		ObjectList party = (ObjectList) Game.get("partyList");
		// The page shows the hero's own skillList object, not a copy, so assertSame holds.
		assertSame(((Hero) party.elementAt(party.selected)).skillList, list());
		assertEquals(3, list().size());
		Object text = Game.get("textRenderer");
		assertEquals("破风斩", field(text, "text"));
		Game.press(-2);
		assertEquals("回旋剑", field(text, "text"));
		Game.press(-4);
		assertSame("right: the next hero's skills", ((Hero) party.elementAt(1)).skillList, list());
		assertEquals("冰锥术", field(text, "text"));
		leave();
	}

	@Test
	public void e_bagUseHealsTheChosenHeroAndRemovesOne() throws Exception {
		// The assertion further down expects 160 HP after one item 2, capped at maxHp, for hero
		// 1002 as this call leaves it.
		Game.canvas.setActorValue(1002, 0, 10);
		Hero h = hero(1002);
		int potions = count(GameCanvas.consumables, 2);
		enter(2, 20);
		assertSame(GameCanvas.consumables, list());
		select(2);
		Game.press(-5);
		// menuStep 0 is the list, 1 the action menu and 2 the hero picker.
		assertEquals("使用/卖出/返回", 1, ((Integer) Game.get("menuStep")).intValue());
		Game.press(-5);
		assertEquals("hero picker", 2, ((Integer) Game.get("menuStep")).intValue());
		ObjectList targets = (ObjectList) Game.get("targetList");
		pick(targets, 1002, -2);
		Game.press(-5);
		assertEquals(Math.min(h.maxHp, 160), h.hp);
		assertEquals(potions - 1, count(GameCanvas.consumables, 2));
		assertEquals("back on the list", 0, ((Integer) Game.get("menuStep")).intValue());
		Game.press(-4);
		assertEquals("right: the weapon tab", 1, ((Integer) Game.get("categoryTab")).intValue());
		// Two entries: item 101, returned by b, and item 103, refused by c.
		assertEquals(2, list().size());
		leave();
	}

	@Test
	public void f_bagSellPaysForTheChosenCountAndNeverMoreThanHeld() throws Exception {
		int gold = GameCanvas.getGold();
		int held = count(GameCanvas.consumables, 1);
		// Setup gave 5 of item 1 and nothing has used any since.
		assertTrue(held >= 3 && held < 10);
		enter(2, 20);
		select(1);
		Game.press(-5);
		// Down moves from the first action (use) to sell; confirm then opens the quantity popup.
		Game.press(-2);
		Game.press(-5);
		assertEquals("quantity popup", 2, ((Integer) Game.get("menuStep")).intValue());
		Game.press(-4);
		Game.press(-4);
		// Quantity steps for held = 5: right twice gives 3, left gives 2, up (+10) stops at 5,
		// right past 5 wraps to 1, and left from 1 wraps to 5.
		assertEquals(3, ((Integer) Game.get("displayCount")).intValue());
		Game.press(-3);
		assertEquals(2, ((Integer) Game.get("displayCount")).intValue());
		Game.press(-1);
		assertEquals("+10 stops at what is held", held, ((Integer) Game.get("displayCount")).intValue());
		Game.press(-4);
		assertEquals("past what is held wraps to 1", 1, ((Integer) Game.get("displayCount")).intValue());
		Game.press(-3);
		assertEquals(held, ((Integer) Game.get("displayCount")).intValue());
		Game.press(-5);
		// Selling all 5 adds 5 times item 1's price and empties the entry.
		assertEquals(gold + held * GameCanvas.itemDatabase.getPrice(1), GameCanvas.getGold());
		assertEquals(0, count(GameCanvas.consumables, 1));
		assertTrue(Game.waitField("menuStep", Integer.valueOf(0), 2000));
		leave();
	}

	@Test
	public void g_bagActionMenuStartsOnUseWhateverRowTheSystemMenuWasLeftOn() throws Exception {
		enter(4, 22);
		// From the first row, up wraps to the last row (quit, 3). This leaves a non-zero subCursor
		// behind for the bag check.
		Game.press(-1);
		assertEquals("quit row", 3, ((Integer) Game.get("subCursor")).intValue());
		Game.press(-7);
		assertTrue(Game.waitScreen(15, 3000) && open());
		choose(2, 20);
		Game.press(-5);
		assertEquals(1, ((Integer) Game.get("menuStep")).intValue());
		assertEquals("使用", 0, ((Integer) Game.get("subCursor")).intValue());
		// Closes the action menu, so that leave() starts from the bag page.
		Game.press(-7);
		leave();
	}

	@Test
	public void h_teamTakesHeroesInAndOut() throws Exception {
		enter(3, 21);
		ObjectList party = (ObjectList) Game.get("partyList");
		// 1003 is in the team because the team takes the first three heroes.
		pick(party, 1003, -2);
		assertTrue(hero(1003).inBattleTeam);
		Game.press(-5);
		assertFalse("out of the team", hero(1003).inBattleTeam);
		Game.press(-5);
		assertTrue("back in", hero(1003).inBattleTeam);
		leave();
	}

	@Test
	public void i_teamHoldsOneToThreeHeroes() throws Exception {
		enter(3, 21);
		ObjectList party = (ObjectList) Game.get("partyList");
		// 1004, the fourth hero, is outside a team that is already full.
		pick(party, 1004, -2);
		assertFalse(hero(1004).inBattleTeam);
		Game.press(-5);
		assertFalse(hero(1004).inBattleTeam);
		assertEquals("队伍已达到最大人数", Game.get("message"));
		Game.press(-7);
		assertEquals("back closes the notice only", Boolean.FALSE, Game.get("showResult"));
		assertEquals(21, GameCanvas.currentScreen);
		// Take 1003 and 1002 out, then try the last one.
		for (int id = 1003; id >= 1001; id--) {
			pick(party, id, -1);
			Game.press(-5);
		}
		assertTrue(hero(1001).inBattleTeam);
		assertFalse(hero(1002).inBattleTeam || hero(1003).inBattleTeam);
		assertEquals("队伍不能为空", Game.get("message"));
		// Dismisses the notice before going back.
		Game.press(-5);
		leave();
	}

	@Test
	public void j_systemMenuHelpAndQuitToTheTitle() throws Exception {
		enter(4, 22);
		int volume = ((Integer) Game.get("volumeIndex")).intValue();
		Game.press(-2);
		Game.press(-3);
		// Volume has six steps and left wraps: from 0 it goes to 5.
		assertEquals("volume row: left", (volume + 5) % 6, ((Integer) Game.get("volumeIndex")).intValue());
		Game.press(-2);
		Game.press(-5);
		assertTrue("help", Game.waitScreen(4, 2000));
		Game.press(-7);
		assertTrue(Game.waitScreen(22, 2000));
		assertEquals("on the help row", 2, ((Integer) Game.get("subCursor")).intValue());
		Game.press(-2);
		Game.press(-5);
		// The quit confirmation is a screen of its own (49), and back cancels it onto the same
		// row.
		assertTrue("确认退出？", Game.waitScreen(49, 2000));
		Game.press(-7);
		assertTrue(Game.waitScreen(22, 2000));
		assertEquals("on the quit row", 3, ((Integer) Game.get("subCursor")).intValue());
		Game.press(-5);
		assertTrue(Game.waitScreen(49, 2000));
		Game.press(-5);
		// Confirming quit loads back to the title, which is why this test runs last.
		assertTrue("loading back", Game.waitScreen(36, 5000));
		assertTrue("title", Game.waitScreen(2, 10000));
	}
}
