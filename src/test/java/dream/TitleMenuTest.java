/*
 * Drives the title menu entries besides new game and continue through the running game, using the
 * Game helpers to press keys and to read its fields by name. The toMenu method starts the game
 * only once per run and brings it to the menu page. The choose method steps the menu cursor to an
 * entry and fires it. The requests vector is shared state: a host message listener fills it, and
 * the tests read it back through waitRequest. The tests run in name order, so the exit test, named
 * with z, comes last.
 */
package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.microedition.media.Player;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The title menu entries besides new game and continue. Exit runs last: it ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
	/** URLs the headless host was asked to open (it reports each request as an info message). */
	private static final Vector requests = new Vector();

	/** Starts the game once and reaches the title menu. */
	private static void toMenu() throws Exception {
		// A null canvas means the game has not been started yet, so later tests skip the start and
		// reuse the running game.
		if (Game.canvas == null) {
			// The listener is added before the start so that no URL request is missed; it keeps
			// only the text after the first ": ".
			Message.addListener(new MessageListener() {
				public void showMessage(int level, String title, String text, Throwable t) {
					if (text != null && text.startsWith("MIDlet requests that the device handle the following URL: "))
						requests.addElement(text.substring(text.indexOf(": ") + 2));
				}
			});
			Game.start();
			assertTrue(Game.waitScreen(0, 5000));
			Thread.sleep(500);
			// The left soft key answers the splash's music question, as TitleTest also shows.
			Game.press(-6);
		}
		assertTrue("title " + GameCanvas.currentScreen, Game.waitScreen(2, 8000));
		// The '5' key turns the title over to its menu page; it is skipped when titlePage already
		// reads 2.
		if (!Integer.valueOf(2).equals(Game.get("titlePage"))) {
			Thread.sleep(500);
			Game.press('5');
		}
		assertTrue("menu page", Game.waitField("titlePage", Integer.valueOf(2), 5000));
		Thread.sleep(500);
	}

	/** Runs the title menu item with this id. */
	private static void choose(int id) throws Exception {
		toMenu();
		// The cursor wraps modulo 8 (see TitleTest), so this loop ends for any id from 0 to 7.
		while (((Integer) Game.get("titleMenuIndex")).intValue() != id)
			Game.press(-4);
		Game.press(-5);
	}

	private static int intField(String name) throws Exception {
		return ((Integer) Game.get(name)).intValue();
	}

	/**
	 * Polls up to 50 times at 40 ms, about two seconds, before giving up.
	 */
	private static boolean waitRequest(String url) throws InterruptedException {
		for (int i = 0; i < 50 && !requests.contains(url); i++)
			Thread.sleep(40);
		return requests.contains(url);
	}

	@Test
	public void aHelpScrollsAndWrapsThenBackToTitle() throws Exception {
		choose(4);
		assertTrue(Game.waitScreen(4, 2000));
		assertEquals("帮助", Game.get("pageTitle"));
		// The wrap checks below need more lines than fit on one page.
		int lines = intField("lineCount"), shown = intField("linesPerPage");
		assertTrue("help longer than a page", lines > shown);
		Game.press(-2);
		assertEquals(1, intField("scrollPos"));
		Game.press(-1);
		Game.press(-1);
		// From scrollPos 1, the first up goes to 0 and the second wraps. With 30 lines and 10
		// shown, it lands on 20.
		assertEquals("up from the top wraps to the last page", lines - shown, intField("scrollPos"));
		Game.press(-2);
		assertEquals("down past the end wraps to the top", 0, intField("scrollPos"));
		Game.press(-7);
		assertTrue(Game.waitScreen(2, 2000));
	}

	@Test
	public void bAboutShowsSectionOneThenBackToTitle() throws Exception {
		choose(5);
		assertTrue(Game.waitScreen(5, 2000));
		assertEquals("关于", Game.get("pageTitle"));
		assertTrue("about longer than a page", intField("lineCount") > intField("linesPerPage"));
		assertEquals(0, intField("scrollPos"));
		Game.press(-5);
		assertTrue(Game.waitScreen(2, 2000));
		// The wait lets a leftover key reach the title screen, which would move it off screen 2.
		Thread.sleep(300);
		assertEquals("the back key does not reopen the page", 2, GameCanvas.currentScreen);
	}

	@Test
	public void cMusicBarsWrapAndTheRightSoftKeyReturns() throws Exception {
		choose(3);
		assertTrue(Game.waitScreen(25, 2000));
		// The starting bar is saved so the loop at the end can put the volume back for the later
		// tests.
		int level = intField("volumeIndex");
		while (intField("volumeIndex") != 5)
			Game.press(-4);
		assertEquals(Boolean.TRUE, Game.get("musicOn"));
		assertEquals(Player.STARTED, ((Player) Game.get("midiPlayer")).getState());
		Game.press(-4);
		assertEquals("right wraps to 0", 0, intField("volumeIndex"));
		assertEquals("bar 0 turns the music off", Boolean.FALSE, Game.get("musicOn"));
		assertTrue("the player stops", Player.STARTED != ((Player) Game.get("midiPlayer")).getState());
		Game.press(-3);
		assertEquals("left wraps to the top", 5, intField("volumeIndex"));
		assertEquals(Boolean.TRUE, Game.get("musicOn"));
		assertEquals(Player.STARTED, ((Player) Game.get("midiPlayer")).getState());
		while (intField("volumeIndex") != level)
			Game.press(-3);
		Game.press(-7);
		assertTrue(Game.waitScreen(2, 2000));
	}

	@Test
	public void dGameChannelRequestsItsUrlThenCancelReturns() throws Exception {
		choose(6);
		assertTrue(Game.waitScreen(48, 2000));
		// The left soft key asks the host to open the channel link but stays on this page.
		Game.press(-6);
		assertTrue(waitRequest("http://games.example/gamecms/go/jpgd"));
		assertEquals(48, GameCanvas.currentScreen);
		Game.press(-7);
		assertTrue(Game.waitScreen(2, 2000));
	}

	@Test
	public void ePortalEntryRequestsItsUrl() throws Exception {
		choose(2);
		assertTrue(waitRequest("http://portal.example/forward.jsp?from=kjavagame&bid=4"));
		assertEquals(2, GameCanvas.currentScreen);
	}

	@Test
	public void fGameOverPageSpellsOutThenReturnsToTitle() throws Exception {
		toMenu();
		// The page is entered directly; it must go back to the title by itself, with titlePage
		// reset to 0.
		Game.canvas.setScreen(38);
		assertTrue(Game.waitScreen(38, 1000));
		assertTrue(Game.waitScreen(2, 8000));
		assertTrue("title loaded afresh", Game.waitField("titlePage", Integer.valueOf(0), 1000));
	}

	@Test
	public void gNotSupportedPageReturnsOnAnyKey() throws Exception {
		toMenu();
		// The cursor rests on the music entry (id 3), so a key that leaks through to the title
		// would open the music screen.
		while (intField("titleMenuIndex") != 3)
			Game.press(-4);
		Game.canvas.setScreen(45);
		assertTrue(Game.waitScreen(45, 1000));
		Thread.sleep(300);
		assertEquals(45, GameCanvas.currentScreen);
		Game.press(-5);
		assertTrue(Game.waitScreen(2, 2000));
		Thread.sleep(300);
		assertEquals("the key does not also pick the music item", 2, GameCanvas.currentScreen);
	}

	@Test
	public void zExitNoReturnsYesAsksThenTheLinkKeyRequestsAndEnds() throws Exception {
		choose(7);
		assertTrue(Game.waitScreen(47, 2000));
		// The first round takes the left soft key (否) back to the title. The second round takes
		// the right soft key, which sets linkPrompted before the link is requested and the game
		// ends.
		Game.press(-6);
		assertTrue("否 returns", Game.waitScreen(2, 2000));
		choose(7);
		assertTrue(Game.waitScreen(47, 2000));
		Game.press(-7);
		assertEquals(Boolean.TRUE, Game.get("linkPrompted"));
		assertEquals(47, GameCanvas.currentScreen);
		Game.press(-6);
		assertTrue(waitRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel"));
		assertEquals(Boolean.FALSE, Game.get("running"));
		Thread.sleep(500);
		assertFalse("MIDlet destroyed", org.microemu.MIDletBridge.getCurrentMIDlet() == MainMidlet.mid);
	}
}
