/*
 * Checks saving and loading against the record store and against snapshots of the game state.
 * state() writes the heroes, the three item lists and the map objects through GameCanvas's own
 * private writers, called by reflection. It then adds the party, the position and the map path, so
 * two snapshots match only when all of these match. record() reads a raw slot record from the
 * record store, to show whether a step wrote anything. Each test depends on what the one before it
 * saved or loaded.
 */
package dream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.ColorScheme;
import unnamed.Hero;
import unnamed.ObjectList;
import unnamed.Unit;

/**
 * Save and continue. The tests run in name order on one game (the record store lives in memory):
 * a saves slot 1 from the system menu, b checks the slot rules on the options menu, c saves, loads
 * and quits through the options menu, d continues slot 1 from the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
	/** The game as saved in slot 1 (see state()). */
	private static String slot1;

	@Test
	public void a_systemMenuSavesIntoAnEmptySlotAtOnce() throws Exception {
		Game.newGame();
		// Take the box's gold and medicine, so that the lists and the box record hold something.
		Game.canvas.player.posX = ColorScheme.tileToPixelX(27);
		Game.canvas.player.posY = ColorScheme.tileToPixelY(3);
		Thread.sleep(300);
		Game.press('5');
		untilFree();
		Game.press(-4);
		// The snapshot is taken before saving; d compares the continued game with it.
		slot1 = state();

		Game.press(-7);
		assertTrue(Game.waitField("phase", Byte.valueOf((byte) 1), 3000));
		// Four downs move from entry 0 to entry 4, the system menu.
		for (int i = 0; i < 4; i++)
			Game.press(-2);
		Game.press(-5);
		assertTrue(Game.waitScreen(22, 3000));
		assertTrue(Game.waitField("phase", Byte.valueOf((byte) 1), 3000));
		Game.press(-5);
		assertEquals("the slot panel", Boolean.TRUE, Game.get("savePanelOpen"));
		// Slot 1 is empty, so it saves without the overwrite question.
		Game.press(-5);
		assertTrue(((boolean[]) Game.get("slotSaved"))[0]);
		assertEquals(0, Game.get("menuStep"));
		// The record's first byte is the 0-based slot number, so slot 1 stores 0 in record 1.
		assertEquals("slot byte of the record", 0, record(1)[0]);
		Game.press(-7);
		Game.press(-7);
		assertTrue(Game.waitScreen(15, 3000));
		assertTrue(Game.waitField("phase", Byte.valueOf((byte) 1), 3000));
		Game.press(-7);
		assertTrue(Game.waitScreen(10, 3000));
	}

	@Test
	public void b_usedSlotAsksBeforeOverwriteAndEmptySlotDoesNotLoad() throws Exception {
		openOptions(4);
		Game.press(-5);
		// Option 4 is save. The panel opens on slot 1, which is used now.
		byte[] before = record(1);
		Game.press(-5);
		assertEquals("是否覆盖？ is up", 1, Game.get("menuStep"));
		assertArrayEquals("nothing written yet", before, record(1));
		Game.press(-7);
		Thread.sleep(500);
		assertEquals(0, Game.get("menuStep"));
		assertArrayEquals("cancel writes nothing", before, record(1));
		Game.press(-5);
		// The first confirm opens the question again and the second answers yes, which rewrites
		// record 1.
		Game.press(-5);
		assertEquals(0, Game.get("menuStep"));
		assertFalse("confirm overwrites", java.util.Arrays.equals(before, record(1)));
		Game.press(-7);

		row(5);
		Game.press(-5);
		assertEquals("load panel", Boolean.TRUE, Game.get("loadPanelOpen"));
		Game.press(-2);
		Game.press(-2);
		Game.press(-5);
		Thread.sleep(500);
		// Two downs reach slot 3. With nothing saved there, the options screen (16) stays and no
		// loading starts.
		assertEquals("slot 3 is empty", 16, GameCanvas.currentScreen);
		assertEquals(Boolean.TRUE, Game.get("loadPanelOpen"));
		Game.press(-7);
		Game.press(-7);
		assertTrue(Game.waitScreen(10, 3000));
	}

	@Test
	public void c_optionsMenuSavesLoadsSwitchesMusicAndQuits() throws Exception {
		// Steps the player up, so that the state differs from slot 1.
		Game.press(-1);
		String slot2 = state();
		openOptions(6);
		Object music = Game.get("musicOn");
		Game.press(-5);
		assertEquals(Boolean.valueOf(!((Boolean) music).booleanValue()), Game.get("musicOn"));
		Game.press(-5);

		row(4);
		Game.press(-5);
		Game.press(-2);
		Game.press(-5);
		// One down reaches slot 2, which is still empty and so is written at once.
		assertTrue("an empty slot saves at once", ((boolean[]) Game.get("slotSaved"))[1]);
		Game.press(-7);
		Game.press(-7);
		assertTrue(Game.waitScreen(10, 3000));
		Game.press(-1);
		Game.press(-1);
		// Moving after the save makes the loaded state distinguishable from the current one.
		assertFalse(slot2.equals(state()));

		openOptions(5);
		Game.press(-5);
		Game.press(-2);
		Game.press(-5);
		// Screen 1 is the loading screen, entered as soon as slot 2 is chosen.
		assertEquals(1, GameCanvas.currentScreen);
		loaded();
		assertEquals(slot2, state());

		openOptions(7);
		Game.press(-5);
		assertTrue("quit to the title", Game.waitScreen(2, 10000));
	}

	@Test
	public void d_titleContinuesSlot1() throws Exception {
		Game.title();
		int[] ids = (int[]) Game.get("menuItemIds");
		// Steps through the title menu until the entry with id 1, trying at most one press per
		// menu entry.
		for (int i = 0; i < ids.length && ids[((Integer) Game.get("titleMenuIndex")).intValue()] != 1; i++)
			Game.press(-4);
		Game.press(-5);
		assertEquals("slot panel", Boolean.TRUE, Game.get("loadPanelOpen"));
		Game.press(-5);
		loaded();
		assertEquals(slot1, state());
		ColorScheme map = GameCanvas.colorScheme;
		// The opened status of box 20 comes back from the save, not from the map file.
		assertEquals("the box stays opened", 1, ((Unit) map.actors.elementAt(map.findBox(20))).status);
	}

	/** Waits out the loading screen, then frees the map. */
	private static void loaded() throws Exception {
		// At most 250 polls of 40 ms, about 10 s, while the title (2) or loading (1) screen is up.
		for (int i = 0; i < 250 && (GameCanvas.currentScreen == 2 || GameCanvas.currentScreen == 1); i++)
			Thread.sleep(40);
		untilFree();
		assertEquals(10, GameCanvas.currentScreen);
	}

	/** Presses 5 until the map takes keys again (scenes, messages, box loot). */
	private static void untilFree() throws Exception {
		// At most 20 rounds of about 700 ms each: a 200 ms press, a 200 ms wait, then 300 ms.
		for (int i = 0; i < 20 && (GameCanvas.currentScreen != 10 || Game.get("inEvent").equals(Boolean.TRUE)
				|| Game.get("boxOpening").equals(Boolean.TRUE)); i++) {
			Game.press('5');
			Thread.sleep(300);
		}
		Thread.sleep(300);
	}

	/** Opens the options menu from the map (left soft key) and moves to the row of option id. */
	private static void openOptions(int id) throws Exception {
		Game.press(-6);
		// Screen 16 is the options menu; phase 1 means it now takes keys.
		assertTrue(Game.waitScreen(16, 3000));
		assertTrue(Game.waitField("phase", Byte.valueOf((byte) 1), 3000));
		row(id);
	}

	private static void row(int id) throws Exception {
		// GameConfig.optionIds maps a row index to an option id. Giving up after 10 presses leaves
		// the cursor wherever it stopped.
		for (int i = 0; i < 10 && GameConfig.optionIds[((Integer) Game.get("selectedIndex")).intValue()] != id; i++)
			Game.press(-2);
	}

	/** What a slot holds, written as the save writes it: heroes, the three lists, map objects; and the place. */
	private static String state() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		ObjectList heroes = (ObjectList) Game.get("heroes");
		for (int i = 0; i < heroes.size(); i++)
			method("writeHero", Hero.class, DataOutputStream.class).invoke(null, heroes.elementAt(i), out);
		String[] lists = {"consumables", "equipmentList", "bagList"};
		for (int i = 0; i < lists.length; i++)
			method("writeList", DataOutputStream.class, ObjectList.class).invoke(null, out, Game.get(lists[i]));
		method("writeMapObjects", DataOutputStream.class).invoke(null, out);
		ObjectList party = (ObjectList) Game.get("partyList");
		String ids = "";
		for (int i = 0; i < party.size(); i++)
			ids += ((Hero) party.elementAt(i)).typeId + " ";
		// Arrays.toString turns the bytes into a string, so equals compares contents; the party
		// ids, position and map path are added because the writers above do not cover them.
		return java.util.Arrays.toString(bytes.toByteArray()) + " party " + ids + "player " + Game.canvas.player.posX
				+ "," + Game.canvas.player.posY + " " + GameCanvas.currentMapPath;
	}

	private static byte[] record(int id) throws Exception {
		// Passing false opens an existing store only. Record ids count from 1, so record 1 holds
		// slot 1.
		RecordStore store = RecordStore.openRecordStore("prin_char_save", false);
		byte[] data = store.getRecord(id);
		store.closeRecordStore();
		return data;
	}

	private static Method method(String name, Class a, Class b) throws Exception {
		// A null second class means a one-parameter method. The writers are static, so they are
		// invoked with a null receiver.
		Method m = GameCanvas.class.getDeclaredMethod(name, b == null ? new Class[]{a} : new Class[]{a, b});
		m.setAccessible(true);
		return m;
	}

	private static Method method(String name, Class a) throws Exception {
		return method(name, a, null);
	}
}
