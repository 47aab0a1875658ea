package dream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import unnamed.Audio;
import unnamed.AssetBundle;
import unnamed.Unit;
import unnamed.Hero;
import unnamed.AnimatedSprite;
import unnamed.ObjectList;
import unnamed.Font2;
import unnamed.EquipTable;
import unnamed.DrawUtil;
import unnamed.DialogBox;
import unnamed.KeyState;
import unnamed.SplashScreen;
import unnamed.Assets;
import unnamed.Npc;
import unnamed.ColorScheme;
import unnamed.DataLoader;
import unnamed.ItemDatabase;
import unnamed.SaveManager;

/**
 * Single canvas that drives every screen. Each paint draws the screen selected by nextScreen, then
 * runs that screen's key handler, then applies the mosaic effect if one is active.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static boolean debugMode = false;
	/** Target milliseconds per frame. */
	public long frameDelay = 80L;
	/** Target frames per second, derived from {@link #frameDelay}. */
	private int fps = (int) (1000L / this.frameDelay);
	private boolean running = true;
	private boolean repaintNeeded;
	/** True while {@link #paint} is running; guards against re-entry. */
	private boolean loaded = false;
	private long lastFrameTime;
	/** Graphics handed to the screen renderers during the current frame. */
	public static Graphics screenGraphics;
	private static String saveKey = "prin_char_save";
	public int selectedIndex;
	private int selectedIndex2;
	private int menuSubIndex;
	private static String[] actionLabels = new String[]{"使用", "卖出", "返回"};
	private static String[] menuLabels = new String[]{"卖出", "返回"};
	private byte phase;
	public int offsetX;
	public int cameraY;
	public static Image iconSheet;
	private static Image backgroundImage2;
	public static Image mapOnlyImage;
	private static Image helpImage;
	private static Image backgroundImage;
	public static final short[][] buttonRects = {{101, 1, 49, 21}, {1, 1, 49, 21}, {51, 1, 49, 21}, {151, 1, 91, 21}};
	private static short[][] panelRects = {{1, 1, 49, 21}, new short[0], new short[0], {1, 23, 49, 21},
			{101, 1, 49, 21}, {51, 1, 49, 21}, {51, 23, 49, 21}, {151, 1, 49, 21}, {151, 23, 49, 21},
			{101, 23, 49, 21}, {201, 1, 119, 45}};
	private static Image iconImage;
	private static Image padImage;
	public static AnimatedSprite cursorAnim;
	private short[][] cardRects = {{0, 0, 12, 13}, {12, 5, 9, 8}};
	private Image backImage;
	public static boolean battleOver;
	public static boolean dirty;
	public static boolean[] flags;
	public static boolean[] busyFlags;
	private static int currentTick;
	/** Remaining frames for each of the three flag slots. */
	private static int[] timers;
	public static short[] heroData;
	public static String[] mapDescriptions;
	public static String[] mapColors;
	public static String[] descriptions;
	public ObjectList heroes;
	public ObjectList actorList;
	public ObjectList mapEntries;
	public String enemyModelPath;
	private AnimatedSprite animator;
	public ObjectList itemList;
	public static ItemDatabase itemDatabase;
	public static EquipTable equipStore;
	public static Audio equipDatabase;
	public ObjectList currentList;
	public Hero player;
	private static boolean pauseRequested;
	public String heroTitle = defaultName;
	private int heroX = -1;
	private boolean autoFlag = false;
	private int menuIndex = 0;
	private int menuPage = 0;
	private int maxTicks = 50;
	private int cellSize = 50;
	public static ColorScheme colorScheme;
	public static String currentMapPath;
	public static KeyState inputHandler;
	public static boolean isLoading;
	public static Font2 textRenderer;
	private static boolean cutsceneDone;
	private static boolean closeOnDone;
	public static SaveManager saveManager;
	public static DataLoader dataLoader;
	public static DialogBox dialogBox2;
	/** Id of the screen currently shown. */
	public static int nextScreen;
	private static int returnScreen;
	private byte loadProgress;
	private int[] highlightColors = {0, -1, 0, -13201483, 0, 16777215};
	private int[] colorSlots = {0, -1, 0, -1007441, 0, 0};
	/**
	 * Same array as highlightColors, not a copy. Writing to either one changes both.
	 */
	public final int[] buttonColors = highlightColors;
	private int[] colorTable = {0, -1, 0, -13324599, 0, 0};
	private int[] columnX;
	private int[] selectedColors;
	public final int[] defaultColors;
	private SplashScreen splashScreen;
	public Image snapshotImage;
	public Graphics backGraphics;
	public static boolean keepAlive;
	public static boolean fadeOut;
	/** Set when the player switches music on. */
	private boolean musicPaused;
	/** Keeps the music stopped while set, e.g. during loading. */
	private boolean isExiting;
	/** True once the current MIDI player has been set up. */
	private boolean mapLoaded;
	private String currentMusic;
	private String previousMusic;
	private Player midiPlayer;
	/** Index into {@link #volumeBars}. */
	public int volumeIndex;
	private int[] volumeBars;
	/** Shows the "press 5 to continue" prompt while set. */
	public static boolean waitingForKey;
	public static int frameCounter;
	public boolean showCursor;
	public boolean loadingScreen;
	private String pageTitle;
	public boolean exitFlag;
	public boolean actionPending;
	private byte cooldown;
	private boolean boxOpening;
	private boolean dataDirty;
	private boolean canSave;
	public boolean bulkMode;
	public boolean inEvent;
	public int afterFadeAction;
	public Assets battle;
	private static boolean showResult;
	private static String message;
	private int boxHeight;
	private int boxState;
	private int poisonTurns;
	private boolean poisonActive;
	private boolean buyPending;
	private int pendingIndex;
	private int cursorBlink;
	public boolean inCutscene;
	private int scrollPos;
	private int lineHeight;
	private int lineCount;
	public static int pendingAction;
	private Image lastImage;
	private boolean linkPrompted;

	/**
	 * Looks up an item name by id across the item tables.
	 *
	 * @param itemId -1 for gold, 0..99 for generic items, 100..199 for equipment
	 * @return the item name, or {@code null} when the id is out of range
	 */
	private static String getItemName(int itemId) {
		if (itemId == -1) return "金钱";
		if (itemId >= 0 && itemId <= 99) return itemDatabase.getName(itemId);
		if (itemId >= 100 && itemId <= 199) return equipStore.getName(itemId);
		return null;
	}

	/**
	 * Sets the busy flag for a slot and starts its countdown. paint clears both flags of the slot
	 * when the countdown reaches zero. If currentTick is 0, no countdown runs and the flag stays
	 * set.
	 */
	private static void markBusy(int slot) {
		busyFlags[slot] = true;
		timers[slot] = currentTick;
	}

	private static void markActive(int slot) {
		flags[slot] = true;
		timers[slot] = currentTick;
	}

	/**
	 * Closes any current player before creating the new one. With savePrevious set, the outgoing
	 * path is kept in previousMusic. "/sound1.mid" plays once; every other song loops forever.
	 */
	public final void playMidi(String songPath, boolean savePrevious) {
		try {
			if (this.midiPlayer != null)
				this.midiPlayer.close();
			if (savePrevious)
				this.previousMusic = this.currentMusic;
			this.currentMusic = songPath;
			this.midiPlayer = Manager.createPlayer(getClass().getResourceAsStream(songPath), "audio/midi");
			this.midiPlayer.realize();
			this.midiPlayer.prefetch();
			if (songPath.equals("/sound1.mid"))
				this.midiPlayer.setLoopCount(1);
			else
				this.midiPlayer.setLoopCount(-1);
			this.mapLoaded = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			this.mapLoaded = false;
			this.midiPlayer = null;
		}
	}

	/**
	 * Brings the player in line with the music settings. If musicPaused is clear, it stops the
	 * player. It also stops it while isExiting is set or the player was never set up. Otherwise it
	 * applies the volume at volumeBars[volumeIndex] and starts playback.
	 */
	public final void stopMusic() {
		if (this.midiPlayer == null)
			return;
		if (!this.musicPaused) {
			try {
				this.midiPlayer.stop();
				return;
			} catch (MediaException me) {
				me.printStackTrace();
				return;
			}
		}
		if (this.isExiting || !this.mapLoaded) {
			try {
				this.midiPlayer.stop();
				return;
			} catch (MediaException me) {
				me.printStackTrace();
				return;
			}
		}
		// Catching Exception here also covers a player that returns no VolumeControl.
		try {
			((VolumeControl) this.midiPlayer.getControl("VolumeControl"))
					.setLevel(this.volumeBars[this.volumeIndex]);
			this.midiPlayer.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected final void paint(Graphics graphics) {
		// Every return path must clear loaded again, as the key prompt and the normal end both do.
		// Otherwise paint never draws another frame.
		if (this.loaded) return;
		this.loaded = true;
		screenGraphics = graphics;
		// While a mosaic is active, screen renderers draw into backGraphics instead of the
		// display. The mosaic pass at the end then pixelates that buffer and shows it.
		if (dialogBox2 != null && dialogBox2.mosaicActive)
			screenGraphics = this.backGraphics;

		// Only slots 0 to 2 are counted down, so flags, busyFlags and timers need at least three
		// entries. A slot whose timer is already 0 is left alone.
		for (int i = 0; i < 3; i++) {
			if (timers[i] > 0) {
				timers[i]--;
				if (timers[i] == 0) {
					busyFlags[i] = false;
					flags[i] = false;
				}
			}
		}
		// The key prompt replaces the whole frame. No screen is drawn and no screen key handler
		// runs until the key in this mask is pressed.
		boolean busy = waitingForKey;
		if (busy) {
			DrawUtil.fillRect(graphics, 0, 0, 240, 320, 0);
			graphics.setColor(0xFFFFFF);
			drawText(graphics, "按5键继续",
					(240 - textRenderer.stringWidth("按5键继续", (byte) 0)) / 2,
					(320 - textRenderer.getHeight()) / 2,
					(byte) 0, this.highlightColors, true, 20);
			// Dismissing the prompt forces a full background redraw and re-syncs the music with
			// the current settings.
			if (inputHandler.isPressed(262176)) {
				waitingForKey = false;
				this.buyPending = true;
				dirty = true;
				stopMusic();
				inputHandler.reset();
			}
			screenGraphics = null;
			this.loaded = false;
			return;
		}
		// 400 is Player.STARTED. A player that is not running gets stopMusic every frame, which
		// restarts it only when the music settings allow it.
		if (this.midiPlayer != null && this.midiPlayer.getState() != 400)
			stopMusic();
		screens:
		switch (nextScreen) {
			case 0:
				// The first frame only creates the splash screen. Drawing starts on the next
				// frame.
				if (this.splashScreen == null) {
					this.splashScreen = new SplashScreen(this, 240, 320);
					break;
				}
				this.splashScreen.paint(graphics);
				// When the splash finishes, the title assets load and the title screen (2) takes
				// over.
				if (this.splashScreen.finished) {
					this.splashScreen = null;
					loadTitleAssets();
					setScreen(2);
				}
				if (inputHandler.isPressed(4096)) {
					this.musicPaused = true;
					this.splashScreen.onSoundChoice(4096);
				} else if (inputHandler.isPressed(8192)) {
					this.splashScreen.onSoundChoice(8192);
					this.musicPaused = false;
				}
				inputHandler.reset();
				break;

			case 1:
				handleLoadStage(graphics);
				break;

			case 2:
				drawTitle(graphics);
				break;

			case 4:
			// Screens 4 and 5 show scrollable text. Before a battle ends they return to the title.
			// After it ends they return to the system menu with the help row (index 2) selected.
			case 5: {
				if (!battleOver)
					drawSnapshot(graphics);
				else if (dirty) {
					colorScheme.drawBackground(graphics);
					dirty = false;
				}
				fillRectBox(graphics, 30, 25, 180, 240, 42683, false);
				fillRectBox(graphics, 32, 27, 176, 236, 11071991, true);
				drawSlotCounter(graphics, 30, 270, 0);
				drawSlotCounter(graphics, 170, 270, 1);
				if (!battleOver)
					drawText(graphics, this.pageTitle, 120, 35, (byte) 3, this.colorTable, true, 17);
				textRenderer.drawLines(graphics, 40, 40 + textRenderer.getHeight(),
						this.scrollPos, this.scrollPos + this.lineHeight - 1, -1, -1);
				// scroll bar track and thumb
				DrawUtil.drawBar(graphics, 200, 40 + textRenderer.getHeight(), 3, 200, 42683, 1);
				// The thumb appears only when there are more lines than fit. Example: 20 lines, 10
				// visible, scrollPos 5 puts the thumb 200*5/20 = 50 px down the track, 200*10/20 =
				// 100 px long. On the last page the thumb runs to the end of the track.
				if (this.lineHeight < this.lineCount) {
					if (this.scrollPos + this.lineHeight >= this.lineCount)
						DrawUtil.drawBar(graphics, 200, 40 + textRenderer.getHeight() + 200 * this.scrollPos / this.lineCount, 3, 200 - 200 * this.scrollPos / this.lineCount, 11071991, 1);
					else
						DrawUtil.drawBar(graphics, 200, 40 + textRenderer.getHeight() + 200 * this.scrollPos / this.lineCount, 3, 200 * this.lineHeight / this.lineCount, 11071991, 1);
				}
				if (inputHandler.isPressed(274464)) {
					if (!battleOver)
						setScreen(2);
					else {
						setScreen(22);
						this.selectedIndex2 = 2;
						dirty = true;
						inputHandler.reset();
					}
				} else if (inputHandler.isPressed(131328)) {
					// Scrolling wraps. Stepping past the last page jumps back to the top, and
					// stepping above the top jumps to the last full page.
					if (this.lineHeight < this.lineCount) {
						this.scrollPos += 1;
						if (this.scrollPos + this.lineHeight > this.lineCount)
							this.scrollPos = 0;
					}
				} else if (inputHandler.isPressed(16388)) {
					if (this.lineHeight < this.lineCount) {
						this.scrollPos -= 1;
						if (this.scrollPos < 0)
							this.scrollPos = this.lineCount - this.lineHeight;
					}
				}
				break;
			}

			case 45:
				drawNotSupported(graphics);
				break;
			case 46:
				drawNotSupported(graphics);
				break;

			case 10: {
				if (pendingAction == 6 && closeOnDone && !battleOver && this.exitFlag) {
					this.inCutscene = true;
					setScreen(nextScreen);
				}
				if (this.inCutscene) {
					drawCutscene(graphics, pendingAction);
					break;
				}
				if (!this.dataDirty && !this.bulkMode && !this.canSave && !this.inCutscene &&
						dataLoader.state != 2) {
					colorScheme.follow(this.player);
					colorScheme.drawBackground(screenGraphics);
				}
				if (this.bulkMode && dirty) {
					colorScheme.drawBackground(screenGraphics);
					this.buyPending = true;
				}
				dialogBox2.update();
				handleEvents(colorScheme.events);
				if (this.actionPending) {
					if (!dialogBox2.isReady())
						break;
					// Waits for the dialog to be ready, then advances each acting unit by one
					// frame. After a unit's last frame, its frame resets to 0, the action
					// finishes, and a cooldown of 4 is set.
					for (int k = 0; k < this.actorList.size(); k++) {
						if (((Unit) this.actorList.elementAt(k)).acting) {
							if (((Unit) this.actorList.elementAt(k)).frame + 1 >=
									((Unit) this.actorList.elementAt(k)).frames.length) {
								((Unit) this.actorList.elementAt(k)).frame = 0;
								this.finishAction(k);
								this.actionPending = false;
								this.cooldown = 4;
							} else {
								((Unit) this.actorList.elementAt(k)).frame++;
								dialogBox2.play(((Npc) this.actorList.elementAt(k)).frames[
										((Unit) this.actorList.elementAt(k)).frame]);
							}
						}
					}
				}
				if (this.boxOpening) {
					if (!this.boxOpening)
						break;
					// Each time the dialog reports done, the next loot entry is shown and added to
					// the inventory. Each entry is an item id and a count. The box closes after
					// the last entry has been handled.
					if (dialogBox2.update()) {
						if (colorScheme.lootIndex < colorScheme.loot.size() - 1) {
							colorScheme.lootIndex++;
							int[] loot = (int[]) colorScheme.loot.elementAt(colorScheme.lootIndex);
							dialogBox2.showMessage(new StringBuffer().append("获得了").append(getItemName(loot[0])).append("\u00d7").append(loot[1]).toString(), 6, true);
							addItem(loot[0], loot[1]);
						} else
							this.boxOpening = false;
					}
					break;
				}
				// While a data task is pending, the scene is not drawn until stepPendingTask
				// reports it has finished.
				if (this.dataDirty && !this.stepPendingTask())
					break;
				this.dataDirty = false;
				if (this.bulkMode)
					dataLoader.step();
				// Counts down once per frame, but not during a cutscene, where the decrement is
				// undone.
				this.poisonTurns--;
				if (this.inCutscene)
					this.poisonTurns++;
				if (this.poisonActive && dialogBox2.update())
					this.poisonActive = false;
				this.drawScene(graphics);
				this.drawActors(graphics);
				// The corner icon is drawn only when no overlay, event, load or bulk mode is
				// active and the action cooldown has run out.
				if (!keepAlive && !fadeOut && !this.inEvent && !isLoading &&
						!this.bulkMode && this.cooldown <= 0)
					DrawUtil.drawRegion(graphics, mapOnlyImage,
							240 - frameRects[42][2] - 10,
							320 - frameRects[42][3] - 10,
							frameRects[42]);
				this.drawForeground(graphics);
				break;
			}

			case 11:
				drawHud(graphics);
				break;

			case 12:
				stepLoading(graphics);
				break;

			case 14:
				stepMapTransition(graphics);
				break;

			case 15:
				drawGameMenu(graphics);
				break;

			case 16: {
				// Panels animate in phase 0 (opening), phase 1 (open) and phase 2 (closing). The
				// background is redrawn every frame while the panel changes size.
				if (dirty || this.phase == 0 || this.phase == 2) {
					colorScheme.drawBackground(graphics);
					dirty = false;
				}
				if (!this.dataDirty && !this.canSave) {
					if (this.inCutscene) {
						drawCutscene(graphics, pendingAction);
						break;
					}
					int px = 0, pHeight = 0;
					switch (this.phase) {
						case 0:
							// Opening grows 30 px per frameCounter step on each side, from a
							// centred strip twice the corner height. It is clamped at y 37 with
							// height 245. Example with corner height 10 and frameCounter 2: y =
							// 160-10-60 = 90, height = 20+120 = 140.
							px = 160 - frameRects[12][3] - frameCounter * 30;
							pHeight = frameRects[12][3] * 2 + frameCounter * 2 * 30;
							if (pHeight >= 245) {
								px = 37;
								pHeight = 245;
								this.phase++;
							}
							break;
						case 1:
							px = 37;
							pHeight = 245;
							break;
						case 2:
							px = 37 + frameCounter * 30;
							pHeight = 245 - frameCounter * 2 * 30;
							// Closing mirrors the opening. Once the height is back to twice the
							// corner height, the game returns to screen 10.
							if (pHeight <= frameRects[12][3] * 2) {
								this.phase = 0;
								cutsceneDone = true;
								setScreen(10);
								// After action 6, cutsceneDone stays false, so saveManager.update
								// does not run.
								if (this.afterFadeAction == 6)
									cutsceneDone = false;
								padImage = null;
								cursorAnim = null;
								break screens;
							}
							break;
						default:
							break;
					}
					this.drawPanel(graphics, 33, px, 173, pHeight);
					this.drawStatsPanel(graphics, 53, 67, 133, 195, px + 30, px + pHeight - 100);
					break;
				}
				if (this.stepPendingTask()) {
					this.dataDirty = false;
					this.canSave = false;
				}
				break;
			}

			case 17: {
				if (phase == 0 || this.phase == 2 || dirty)
					colorScheme.drawBackground(graphics);
				int py = 0, pHeight = 0;
				switch (this.phase) {
					case 0:
						py = 160 - frameRects[12][3] - frameCounter * 30;
						pHeight = frameRects[12][3] * 2 + frameCounter * 2 * 30;
						if (py > 37)
							break;
						py = 37;
						pHeight = 245;
						this.phase++;
						break;
					case 1:
						py = 37;
						pHeight = 245;
						break;
					case 2:
						py = 37 + frameCounter * 30;
						pHeight = 245 - frameCounter * 2 * 30;
						if (pHeight <= frameRects[12][3] * 2) {
							this.phase = 0;
							setScreen(returnScreen);
							frameCounter = 0;
							// Returning to the game menu (15) resets its selection, item list
							// position and animator, so it reopens at the top in list mode 2.
							if (nextScreen == 15) {
								this.selectedIndex = 0;
								this.selectedIndex2 = 0;
								this.itemList.selected = 0;
								this.itemList.first = 0;
								this.itemList.mode = 2;
								this.animator = null;
							}
							break screens;
						}
						break;
					default:
						break;
				}
				drawPanelBackground(graphics, 33, py, 173, pHeight);
				this.drawStatusPage(graphics, 33, 37, 173, 245, py + frameRects[12][3],
						py + pHeight - frameRects[12][3]);
				this.drawFrameCorners(graphics, 33, py, 173, pHeight);
				if (this.phase == 1)
					drawSlotCounter(graphics, 153, py + pHeight - 40, 1);
				dirty = false;
				break;
			}

			case 18: {
				if (dirty || this.phase == 0 || this.phase == 2)
					colorScheme.drawBackground(screenGraphics);
				int py2 = 0, pHeight2 = 0;
				switch (this.phase) {
					case 0:
						py2 = 160 - frameRects[12][3] - frameCounter * 30;
						pHeight2 = frameRects[12][3] * 2 + frameCounter * 2 * 30;
						if (py2 > 37)
							break;
						py2 = 37;
						pHeight2 = 245;
						this.phase++;
						break;
					case 1:
						py2 = 37;
						pHeight2 = 245;
						break;
					case 2:
						py2 = 37 + frameCounter * 30;
						pHeight2 = 245 - frameCounter * 2 * 30;
						// Unlike the other panels, screen 18 does not leave the frame here. It
						// snaps to the collapsed size and still draws this last frame before the
						// screen change takes effect.
						if (pHeight2 <= frameRects[12][3] * 2) {
							py2 = 160 - frameRects[12][3];
							pHeight2 = frameRects[12][3] * 2;
							this.phase = 0;
							setScreen(returnScreen);
							frameCounter = 0;
						}
						break;
					default:
						break;
				}
				this.drawPanel(graphics, 33, py2, 173, pHeight2);
				this.drawPopupContent(graphics, 33, 37, py2 + frameRects[12][3], py2 + pHeight2 - frameRects[12][3]);
				dialogBox2.update();
				dirty = false;
				break;
			}

			case 19: {
				if (phase == 0 || this.phase == 2 || dirty)
					colorScheme.drawBackground(graphics);
				int py3 = 0, pHeight3 = 0;
				switch (this.phase) {
					case 0:
						py3 = 160 - frameRects[12][3] - frameCounter * 30;
						pHeight3 = frameRects[12][3] * 2 + frameCounter * 2 * 30;
						if (py3 > 37)
							break;
						py3 = 37;
						pHeight3 = 245;
						this.phase++;
						break;
					case 1:
						py3 = 37;
						pHeight3 = 245;
						break;
					case 2:
						py3 = 37 + frameCounter * 30;
						// This panel finishes closing when its height drops to (320 - corner
						// height) / 2, not to twice the corner height.
						if ((pHeight3 = 245 - frameCounter * 2 * 30) <= (320 - frameRects[12][3]) / 2) {
							this.phase = 0;
							setScreen(returnScreen);
							frameCounter = 0;
							if (nextScreen == 15) {
								this.selectedIndex = 0;
								this.selectedIndex2 = 0;
								this.itemList.selected = 0;
								this.itemList.first = 0;
								this.itemList.mode = 2;
								this.animator = null;
							}
							break screens;
						}
						break;
					default:
						break;
				}
				drawPanelBackground(graphics, 33, py3, 173, pHeight3);
				int innerTop2 = py3 + frameRects[12][3];
				int innerBot2 = py3 + pHeight3 - frameRects[12][3];
				// rows are laid out from the panel top (37) and drawn only once the opening panel reaches them
				short dyBase = frameRects[12][3];
				if (dyBase + 37 >= innerTop2)
					drawButton(graphics, 1, 33 + (173 - panelRects[0][2]) / 2, dyBase + 37 + 2, false);
				int spaceY = dyBase + (panelRects[0][3] + 3);
				if (spaceY + 37 > innerTop2)
					this.drawDivider(graphics, spaceY + 37, 0);
				int charY = spaceY + (frameRects[4][3] + 10);
				if (charY + 37 > innerTop2) {
					this.drawHeroLabel(graphics, ((Hero) this.itemList.elementAt(this.itemList.selected)).name,
							1, 53 + (frameRects[8][2] - 40) / 2 + 1, charY + 37 + 3, false, 0);
					drawBorder(graphics, 53, charY + 37, 43, 41);
				}
				charY += 42;
				if (charY + 37 > innerTop2)
					DrawUtil.drawRegion(graphics, mapOnlyImage, 53, charY + 37,
							frameRects[8 + ((Hero) this.itemList.elementAt(this.itemList.selected)).getClassIndex()]);
				charY += 1 + frameRects[8][3];
				if (charY + 37 > innerTop2) {
					DrawUtil.drawRegion(graphics, mapOnlyImage, 53, charY + 37, frameRects[27]);
					drawUnderline(graphics, 53 + frameRects[27][2] + 4, charY + 37 + frameRects[27][3] - 1,
							frameRects[8][2] - frameRects[27][2]);
					drawDigitString(graphics, ((int[]) this.currentList.elementAt(this.currentList.selected))[1],
							53 + frameRects[8][2] + 2, charY + 37 + 3, (byte) 0, (byte) -1, 8, false, 0);
				}
				// Takes the list's offset from the rows above it. Rows are placed relative to the
				// panel top at 37.
				int listTop = charY + (frameRects[27][3] + 1) - (40 + frameRects[27][3] + 3 + frameRects[8][3]);
				int whi = listTop + this.drawItemList(graphics, this.currentList, 1, 143, listTop + 37, 60,
						innerTop2, innerBot2);
				if (whi + 37 > innerTop2)
					drawFrame(graphics, 120, whi + 37);
				whi += 2;
				if (whi + 37 < innerBot2 && textRenderer.getLineCount() > 0)
					drawFontText(graphics, textRenderer, 0, 53, whi + 37 + 5, 0);
				whi += 56;
				if (whi + 37 < innerBot2)
					drawFrame(graphics, 120, whi + 37);
				whi += 5;
				if (whi + 37 < innerBot2) {
					DrawUtil.drawRegion(graphics, mapOnlyImage, 45, whi + 37, frameRects[26]);
					drawUnderline(graphics, 45 + frameRects[26][2] + 1, whi + 37 + frameRects[26][3] - 1, 45);
				}
				if (this.currentList != null) {
					int[] slot = (int[]) this.currentList.elementAt(this.currentList.selected);
					if (whi + 37 < innerBot2) {
						// These slot types, and any that equipDatabase reports as fixed, show 0
						// instead of a computed value.
						if (!equipDatabase.isFixed(slot[0]) &&
								slot[0] != 5 && slot[0] != 24 && slot[0] != 8 &&
								slot[0] != 26 && slot[0] != 12) {
							this.drawNumberCentered(slot[2], equipDatabase.getValue(this.currentList.selected, slot[0], slot[1]),
									graphics, 53 + frameRects[26][2] + 45 + 10, whi + 37 + 2,
									(byte) 0, 8, false, 0);
						} else {
							this.drawNumberCentered(0, 0, graphics, 53 + frameRects[26][2] + 45 + 10, whi + 37 + 2,
									(byte) 0, 8, false, 0);
						}
					}
				}
				this.drawFrameCorners(graphics, 33, py3, 173, pHeight3);
				if (this.phase == 1)
					drawSlotCounter(graphics, 150, py3 + pHeight3 - 40, 1);
				dirty = false;
				break;
			}

			case 20: {
				if (this.inCutscene) {
					drawCutscene(graphics, pendingAction);
					break;
				}
				if (this.phase == 0 || this.phase == 2 || dirty)
					colorScheme.drawBackground(graphics);
				if (isCursorVisible())
					this.showCursor = true;
				else
					this.showCursor = false;
				ObjectList list1 = this.currentList;
				int panelY = 0, panelHeight = 0;
				panel:
				{
					switch (this.phase) {
						case 0:
							panelY = 160 - frameRects[12][3] - frameCounter * 30;
							panelHeight = frameRects[12][3] * 2 + frameCounter * 2 * 30;
							if (panelY <= 37) {
								panelY = 37;
								panelHeight = 245;
								this.phase++;
							}
							break;
						case 1:
							panelY = 37;
							panelHeight = 245;
							break;
						case 2:
							panelY = 37 + frameCounter * 30;
							panelHeight = 245 - frameCounter * 2 * 30;
							if (panelHeight <= frameRects[12][3] * 2) {
								this.phase = 0;
								setScreen(returnScreen);
								frameCounter = 0;
								if (nextScreen == 15) {
									this.selectedIndex = 0;
									this.selectedIndex2 = 0;
									this.itemList.selected = 0;
									this.itemList.first = 0;
									this.itemList.mode = 2;
									this.animator = null;
								}
								break panel;
							}
							break;
						default:
							break;
					}
					// The panel frame is redrawn only when cameraY is 0 or a full redraw is
					// pending. drawListPanel runs every frame.
					if (this.cameraY == 0 || dirty) {
						this.drawPanel(graphics, 33, panelY, 173, panelHeight);
					}
					this.drawListPanel(graphics, 33, 37, 173, 245, list1,
							2, panelY + frameRects[12][3],
							panelY + panelHeight - frameRects[12][3]);
				}
				dirty = false;
				break;
			}

			case 21: {
				if (phase == 0 || this.phase == 2 || dirty)
					colorScheme.drawBackground(graphics);
				int py4 = 0, pHeight4 = 0;
				switch (this.phase) {
					case 0:
						py4 = 160 - frameRects[12][3] - frameCounter * 30;
						pHeight4 = frameRects[12][3] * 2 + frameCounter * 2 * 30;
						if (py4 > 37)
							break;
						py4 = 37;
						pHeight4 = 245;
						this.phase++;
						break;
					case 1:
						py4 = 37;
						pHeight4 = 245;
						break;
					case 2:
						py4 = 37 + frameCounter * 30;
						pHeight4 = 245 - frameCounter * 2 * 30;
						if (pHeight4 <= frameRects[12][3] * 2) {
							this.phase = 0;
							setScreen(returnScreen);
							frameCounter = 0;
							if (nextScreen == 15) {
								this.selectedIndex = 0;
								this.selectedIndex2 = 0;
								this.itemList.selected = 0;
								this.itemList.first = 0;
								this.itemList.mode = 2;
								this.animator = null;
							}
							break screens;
						}
						break;
					default:
						break;
				}
				this.drawAffinity(graphics, py4 + frameRects[12][3], py4 + pHeight4 - frameRects[12][3]);
				if (showResult) {
					// The result box takes three frames. The first sets its height to 60, the
					// second waits, and from the third on it is drawn.
					switch (this.boxState) {
						case 0:
							this.boxState++;
							this.boxHeight = 60;
							break;
						case 1:
							this.boxState++;
							break;
						case 2:
							DrawUtil.fillRect(graphics,
									(240 - textRenderer.stringWidth(message, (byte) 3) - 40) / 2,
									(320 - this.boxHeight) / 2,
									textRenderer.stringWidth(message, (byte) 3) + 40,
									this.boxHeight, 16777215);
							drawBorder(graphics,
									(240 - textRenderer.stringWidth(message, (byte) 3) - 40) / 2,
									(320 - this.boxHeight) / 2,
									textRenderer.stringWidth(message, (byte) 3) + 40,
									this.boxHeight);
							graphics.setClip(0, 0, 240, 320);
							graphics.setColor(16777215);
							// The top byte is forced to 0xff so the colour is fully opaque.
							this.columnX[1] = 9597530 | 0xff000000;
							drawText(graphics, message,
									(240 - textRenderer.stringWidth(message, (byte) 3)) / 2,
									(320 - textRenderer.getHeight()) / 2,
									(byte) 0, this.columnX, false, 20);
							break;
						default:
							break;
					}
				}
				dirty = false;
				break;
			}

			case 22: {
				if (this.inCutscene) {
					drawCutscene(graphics, pendingAction);
					break;
				}
				if (this.phase == 0 || this.phase == 2 || dirty)
					colorScheme.drawBackground(graphics);
				int py5 = 0, pHeight5 = 0;
				switch (this.phase) {
					case 0:
						py5 = 160 - frameRects[12][3] - frameCounter * 30;
						pHeight5 = frameRects[12][3] * 2 + frameCounter * 2 * 30;
						if (py5 <= 37) {
							py5 = 37;
							pHeight5 = 245;
							this.phase++;
						}
						dirty = true;
						break;
					case 1:
						py5 = 37;
						pHeight5 = 245;
						break;
					case 2:
						py5 = 37 + frameCounter * 30;
						pHeight5 = 245 - frameCounter * 2 * 30;
						if (pHeight5 <= frameRects[12][3] * 2) {
							this.phase = 0;
							setScreen(returnScreen);
							frameCounter = 0;
							break screens;
						}
						break;
					default:
						break;
				}
				int nTop = py5 + frameRects[12][3];
				int lTop = py5 + pHeight5;
				// While a data task is pending, the menu is not drawn. Each frame only steps the
				// task until it completes.
				if (this.dataDirty) {
					if (this.stepPendingTask())
						this.dataDirty = false;
				} else {
					short dy = frameRects[12][3];
					drawPanelBackground(graphics, 33, nTop - frameRects[12][3], 173,
							lTop - nTop + frameRects[12][3]);
					if (dy + 37 >= nTop)
						drawButton(graphics, 4, (240 - panelRects[8][2]) / 2, dy + 37, false);
					int cy2 = dy + panelRects[8][3];
					cy2 += 10;
					// "save" row
					if (cy2 + 37 > nTop) {
						DrawUtil.drawRegion(graphics, iconSheet, 58, cy2 + 37, spriteRects[34]);
						DrawUtil.drawRegion(graphics, mapOnlyImage, 58 + spriteRects[34][2], cy2 + 37, frameRects[20]);
						DrawUtil.drawRegion(graphics, iconSheet, 58 + spriteRects[34][2] + frameRects[20][2], cy2 + 37, spriteRects[35]);
						drawText(graphics, "保存", 148, cy2 + 37, (byte) 3, this.selectedColors, true, 20);
						if (this.selectedIndex2 == 0)
							DrawUtil.drawRegion(graphics, iconSheet, 178, cy2 + 37 + 5, spriteRects[14]);
					}
					if (cy2 + 37 + 25 > nTop) drawFrame(graphics, 120, cy2 + 37 + 25);
					cy2 += 37;
					if (cy2 + 37 > nTop) {
						DrawUtil.drawRegion(graphics, iconSheet, 58, cy2 + 37, spriteRects[34]);
						DrawUtil.drawRegion(graphics, mapOnlyImage, 58 + spriteRects[34][2], cy2 + 37, frameRects[21]);
						DrawUtil.drawRegion(graphics, iconSheet, 57 + spriteRects[34][2] + frameRects[21][2], cy2 + 37, spriteRects[35]);
						this.drawVolume(graphics, 138, cy2 + 37 + spriteRects[34][3]);
					}
					if (this.selectedIndex2 == 1 && cy2 + 37 + 5 > nTop)
						DrawUtil.drawRegion(graphics, iconSheet, 178, cy2 + 37 + 5, spriteRects[14]);
					if (cy2 + 37 + 32 > nTop) drawFrame(graphics, 120, cy2 + 37 + 32);
					// "help" row
					short[] helpRect = new short[]{0, 0, 31, 17};
					DrawUtil.drawRegion(graphics, iconSheet, 58, cy2 + 37 + 44, spriteRects[34]);
					DrawUtil.drawRegion(graphics, helpImage, 58 + spriteRects[34][2], cy2 + 37 + 44, helpRect);
					DrawUtil.drawRegion(graphics, iconSheet, 58 + spriteRects[34][2] + helpRect[2], cy2 + 37 + 44, spriteRects[35]);
					drawText(graphics, "帮助", 148, cy2 + 37 + 44, (byte) 3, this.selectedColors, true, 20);
					if (this.selectedIndex2 == 2 && cy2 + 37 + 5 > nTop)
						DrawUtil.drawRegion(graphics, iconSheet, 178, cy2 + 37 + 47, spriteRects[14]);
					cy2 += 40;
					if (cy2 + 37 + 35 > nTop) drawFrame(graphics, 120, cy2 + 37 + 35);
					cy2 += 45;
					// "quit" row
					if (cy2 + 37 + frameRects[22][3] < lTop) {
						DrawUtil.drawRegion(graphics, mapOnlyImage, 58, cy2 + 37, frameRects[24]);
						DrawUtil.drawRegion(graphics, mapOnlyImage, 58 + frameRects[24][2], cy2 + 37, frameRects[22]);
						DrawUtil.drawRegion(graphics, mapOnlyImage, 58 + frameRects[24][2] + frameRects[22][2], cy2 + 37, frameRects[25]);
						drawText(graphics, "退出", 148, cy2 + 37, (byte) 3, this.selectedColors, true, 20);
						if (this.selectedIndex2 == 3)
							DrawUtil.drawRegion(graphics, iconSheet, 178, cy2 + 37 + 5, spriteRects[14]);
					}
					this.drawFrameCorners(graphics, 33, nTop - frameRects[12][3], 173, lTop - nTop + frameRects[12][3]);
					// The counter is drawn only once the panel's bottom edge has moved below y
					// 232.
					if (232 < lTop) drawSlotCounter(graphics, 151, 232, 1);
				}
				dirty = false;
				break;
			}

			case 25: {
				drawSnapshot(graphics);
				int bWidth = textRenderer.stringWidth("游戏音乐已开启", (byte) 3) + 24;
				int bHeight = 2 * textRenderer.getHeight();
				fillRectBox(graphics, (240 - bWidth) / 2, (320 - bHeight) / 2 - 15, bWidth, bHeight, 42683, true);
				drawText(graphics, "游戏音乐", (240 - bWidth) / 2 + textRenderer.stringWidth("游戏音乐", (byte) 3) / 2 + 6, (320 - bHeight) / 2 + 4, (byte) 3, this.buttonColors, true, 65);
				this.drawVolume(graphics, 130, 150);
				drawSlotCounter(graphics, (240 - bWidth) / 2 + bWidth - 40, (320 - bHeight) / 2 + bHeight - 5, 1);
				if (inputHandler.isPressed(8192))
					setScreen(2);
				this.adjustVolume();
				break;
			}

			case 34:
				paintGame(graphics);
				break;

			case 35: {
				drawLoading(graphics);
				// loadProgress steps through the load one frame at a time. Each stage sets the
				// value to two below the next stage, and the increment after the switch adds one
				// more. This leaves exactly one frame of plain drawing between heavy stages.
				switch (this.loadProgress) {
					case 1:
						// isExiting keeps the music stopped for the whole load, unless this is the
						// loading screen variant.
						if (!this.loadingScreen) {
							this.isExiting = true;
							stopMusic();
						}
						this.loadProgress = 8;
						break;
					case 10:
						AssetBundle.release();
						this.actorList = new ObjectList();
						dialogBox2.units = this.actorList;
						if (this.heroes != null) {
							for (int ii = 0; ii < this.heroes.size(); ii++) {
								((Unit) this.heroes.elementAt(ii)).targetId = -1;
								((Unit) this.heroes.elementAt(ii)).moveX = 0;
								((Unit) this.heroes.elementAt(ii)).moveY = 0;
							}
						}
						this.mapEntries = new ObjectList();
						System.gc();
						this.loadProgress = 18;
						break;
					case 20:
						Font2.clearCache();
						for (int ii = 0; ii < dialogBox2.fontCount; ii++)
							dialogBox2.fonts[ii] = loadFont(true);
						this.battle.dispose();
						this.battle = null;
						this.battle = new Assets(this);
						this.loadProgress = 38;
						break;
					case 40:
						colorScheme.clear();
						// Map descriptions and colours are needed only while the map loads. They
						// are dropped again in the final stage.
						mapDescriptions = DrawUtil.readLines("/script/map_des.txt");
						mapColors = DrawUtil.readLines("/script/map_color.txt");
						ColorScheme.mapData = colorScheme.loadMap(currentMapPath);
						colorScheme.layer = colorScheme.createLayer();
						this.loadProgress = 58;
						break;
					case 60:
						saveManager.start(this.heroTitle);
						this.loadProgress = 98;
						break;
					case 100:
						// Resets the counter before switching to the game. The increment below
						// leaves it at 1, so a later load starts there.
						this.loadProgress = 0;
						this.startWipeWithFlag(0, 0, 1, false);
						this.afterFadeAction = 1;
						this.inEvent = false;
						setScreen(10);
						colorScheme.setLayer(colorScheme.layer);
						saveManager.update();
						saveManager.update();
						saveManager.update();
						mapDescriptions = null;
						mapColors = null;
						assignSlot(999, -100);
						System.gc();
						if (!this.loadingScreen) {
							// Clearing isExiting lets stopMusic start the music again if it is
							// enabled.
							this.isExiting = false;
							stopMusic();
						}
						break;
					default:
						break;
				}
				this.loadProgress++;
				break;
			}

			case 36: {
				drawLoading(graphics);
				switch (this.loadProgress) {
					case 1:
						this.loadProgress = 24;
						break;
					case 25:
						this.releaseBattleResources();
						this.loadProgress = 49;
						break;
					case 50:
						this.loadTitleAssets();
						this.loadProgress = 99;
						break;
					case 100:
						this.loadProgress = 0;
						setScreen(2);
						break;
					default:
						break;
				}
				this.loadProgress++;
				break;
			}

			case 37: {
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 240, 320);
				if (textRenderer != null) {
					textRenderer.drawString(graphics, "是否打开游戏音乐", 240 / 2, 320 / 2,
							(byte) 4, this.defaultColors, false, 33);
					drawText(graphics, "开启", 10, 310, (byte) 3,
							this.buttonColors, false, 36);
					drawText(graphics, "关闭", 230, 310, (byte) 3,
							this.buttonColors, false, 40);
				}
				// Per the screen's own labels, the left choice sets musicPaused and the right one
				// clears it. The right choice also resets volumeIndex to 0. Both go to the title
				// and load its assets.
				if (inputHandler.isPressed(4096)) {
					this.musicPaused = true;
					setScreen(2);
					loadTitleAssets();
					stopMusic();
					inputHandler.reset();
					break;
				}
				if (inputHandler.isPressed(8192)) {
					this.musicPaused = false;
					this.volumeIndex = 0;
					setScreen(2);
					loadTitleAssets();
					inputHandler.reset();
					break;
				}
				break;
			}

			case 38:
				drawFailMessage(graphics);
				break;

			case 47: {
				clearScreen(screenGraphics, 0);
				screenGraphics.drawImage(this.lastImage, 240 / 2, 320 / 2, 3);
				setupClip(screenGraphics, 16777215);
				if (!this.linkPrompted) {
					screenGraphics.drawString("确认退出？", 240 / 2, 150, 17);
					screenGraphics.drawString("是", 240 - 2, 320 - 2, 40);
					screenGraphics.drawString("否", 2, 320 - 2, 36);
				} else {
					screenGraphics.drawString("更多精彩游戏", 240 / 2, 320 / 2 - 40, 17);
					screenGraphics.drawString("尽在游戏频道", 240 / 2, 320 / 2 - 10, 17);
					screenGraphics.drawString("wap.mobilegames.example", 240 / 2, 320 / 2 + 20, 17);
					screenGraphics.drawString("退出", 240 - 2, 320 - 2, 40);
					screenGraphics.drawString("确认", 2, 320 - 2, 36);
				}
				break;
			}

			case 48:
				clearScreen(graphics, 0);
				graphics.drawImage(this.lastImage, 240 / 2, 320 / 2, 3);
				setupClip(graphics, 16777215);
				graphics.drawString("你确定要访问游戏频道", 240 / 2, 320 / 2 - 20, 17);
				graphics.drawString("取消", 240 - 2, 320 - 2, 40);
				graphics.drawString("确定", 2, 320 - 2, 36);
				break;

			case 49: {
				Graphics g = screenGraphics;
				int boxTop = (75 + frameRects[12][3]) / 2;
				int boxHeight2 = 245 - frameRects[12][3] - 10;
				if (dirty) {
					colorScheme.drawBackground(g);
					dirty = false;
				}
				drawPanel(g, 33, 37, 173, 245);
				textRenderer.drawString(g, "确认退出？", 240 / 2, 320 / 2,
						(byte) 4, this.defaultColors, false, 33);
				drawSlotCounter(g, 44, boxTop + boxHeight2 - spriteRects[37][3] + 2, 0);
				drawSlotCounter(g, 185 - spriteRects[38][2], boxTop + boxHeight2 - spriteRects[38][3] + 2, 1);
				// Confirming quit closes the system menu with its phase 2 animation. It returns to
				// screen 10 with action 6 queued for after the wipe.
				if (inputHandler.isPressed(266272)) {
					this.afterFadeAction = 6;
					startWipeWithFlag(0, 0, 0, false);
					battleOver = false;
					cutsceneDone = false;
					returnScreen = 10;
					this.phase = 2;
					setScreen(22);
					inputHandler.reset();
				}
				// Backing out returns to the system menu with the quit row (index 3) selected.
				if (inputHandler.isPressed(8192)) {
					setScreen(22);
					this.selectedIndex2 = 3;
					dirty = true;
					inputHandler.reset();
				}
				break;
			}

			default:
				break;
		}

		// Runs once per frame after drawing, but only after a cutscene has finished and outside a
		// battle.
		if (saveManager != null && cutsceneDone && !battleOver)
			saveManager.update();

		// per-screen key handling
		switch (nextScreen) {
			// Key handling runs after drawing. A handler that changes screens takes effect on the
			// next frame.
			case 2:
				handleTitleKeys();
				break;
			case 10:
				handleGameKeys();
				break;
			case 15:
				handleGameMenuKeys();
				break;
			case 16:
				handleSkillKeys();
				break;
			case 17:
				handleStatusKeys();
				break;
			case 18:
				handlePopupKeys();
				break;
			case 19:
				handleEquipKeys();
				break;
			case 20:
				handleStatsKeys();
				break;
			case 21:
				handleAffinityKeys();
				break;
			case 22:
				handleSystemMenuKeys();
				break;
			case 47:
				handleExitKeys();
				break;
			case 48:
				handleLinkKeys();
				break;
			default:
				break;
		}

		// mosaic effect: fill each cell with the colour of its top-left pixel
		if (dialogBox2 != null && dialogBox2.mosaicActive) {
			// Whole cells only. Any remainder of mosaicWidth or mosaicHeight not divisible by the
			// cell size is left as drawn. cellWidth and cellHeight must be nonzero.
			for (int k = 0; k < dialogBox2.mosaicWidth / dialogBox2.cellWidth; k++) {
				for (int l = 0; l < dialogBox2.mosaicHeight / dialogBox2.cellHeight; l++) {
					// Reads a 2x2 block at the cell's top-left corner with scan length 2. Only
					// rgb[0], the top-left pixel, is used as the fill colour.
					int[] rgb = new int[4];
					this.snapshotImage.getRGB(rgb, 0, 2,
							dialogBox2.mosaicX + k * dialogBox2.cellWidth,
							dialogBox2.mosaicY + l * dialogBox2.cellHeight, 2, 2);
					this.backGraphics.setColor(rgb[0]);
					this.backGraphics.setClip(
							dialogBox2.mosaicX + k * dialogBox2.cellWidth,
							dialogBox2.mosaicY + l * dialogBox2.cellHeight,
							dialogBox2.cellWidth, dialogBox2.cellHeight);
					this.backGraphics.fillRect(
							dialogBox2.mosaicX + k * dialogBox2.cellWidth,
							dialogBox2.mosaicY + l * dialogBox2.cellHeight,
							dialogBox2.cellWidth, dialogBox2.cellHeight);
				}
			}
			// The pixelated result appears only if backGraphics draws into snapshotImage.
			graphics.drawImage(this.snapshotImage, 0, 0, 20);
		}
		// Clears the per-frame graphics reference so renderers outside paint do not draw into a
		// stale target.
		screenGraphics = null;
		this.loaded = false;
	}

}
