/*
 * Checks that key codes become the bit flags the screens test, and that the splash leads through
 * the music choice to a title menu whose cursor wraps.
 */
package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import unnamed.KeyState;

public class TitleTest {
	@Test
	public void keyCodesBecomeTheBitsTheScreensTest() {
		// Each key maps to its own bit: the soft keys, the four directions, fire, and the '5', '*'
		// and '#' keys.
		assertEquals(4096, KeyState.keyCodeToFlag(-6));
		assertEquals(8192, KeyState.keyCodeToFlag(-7));
		assertEquals(16384, KeyState.keyCodeToFlag(-1));
		assertEquals(131072, KeyState.keyCodeToFlag(-2));
		assertEquals(32768, KeyState.keyCodeToFlag(-3));
		assertEquals(65536, KeyState.keyCodeToFlag(-4));
		assertEquals(262144, KeyState.keyCodeToFlag(-5));
		assertEquals(1 << 5, KeyState.keyCodeToFlag('5'));
		assertEquals(1024, KeyState.keyCodeToFlag('*'));
		assertEquals(2048, KeyState.keyCodeToFlag('#'));
	}

	@Test
	public void splashAsksForMusicThenTitleMenuMoves() throws Exception {
		Game.start();
		assertTrue(Game.waitScreen(0, 5000));
		Thread.sleep(500);
		Game.press(-6);
		assertTrue("title after the music choice", Game.waitScreen(2, 5000));
		assertEquals(Boolean.TRUE, Game.get("musicOn"));
		Thread.sleep(1000);
		Game.press('5');
		assertTrue("menu page", Game.waitField("titlePage", Integer.valueOf(2), 5000));
		Thread.sleep(500);
		int before = ((Integer) Game.get("titleMenuIndex")).intValue();
		Game.press(-4);
		// Right adds one and left subtracts one, both modulo 8. From 0, right gives 1, and two
		// lefts give 7.
		assertEquals((before + 1) % 8, ((Integer) Game.get("titleMenuIndex")).intValue());
		Game.press(-3);
		Game.press(-3);
		assertEquals((before + 7) % 8, ((Integer) Game.get("titleMenuIndex")).intValue());
		assertEquals(Boolean.TRUE, Game.get("musicOn"));
	}
}
