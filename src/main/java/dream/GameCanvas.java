package dream;

import billing.Billing;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import unnamed.AnimatedSprite;
import unnamed.AssetBundle;
import unnamed.Assets;
import unnamed.Audio;
import unnamed.ColorScheme;
import unnamed.DataLoader;
import unnamed.DialogBox2;
import unnamed.DialogBox;
import unnamed.DrawUtil;
import unnamed.EquipTable;
import unnamed.Font2;
import unnamed.Hero;
import unnamed.ItemDatabase;
import unnamed.KeyState;
import unnamed.ListItem;
import unnamed.MapObject;
import unnamed.Monster;
import unnamed.Npc;
import unnamed.ObjectList;
import unnamed.SaveManager;
import unnamed.SplashScreen;
import unnamed.Unit;


/**
 * Single canvas that drives every screen. Each paint draws the screen selected by currentScreen, then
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
	private boolean painting = false;
	private long lastFrameTime;
	/** Graphics handed to the screen renderers during the current frame. */
	public static Graphics screenGraphics;
	private static String saveKey = "prin_char_save";
	public int selectedIndex;
	private int subCursor;
	private int menuSubIndex;
	private static String[] actionLabels = new String[]{"使用", "卖出", "返回"};
	private static String[] menuLabels = new String[]{"卖出", "返回"};
	private byte phase;
	public int choiceAnswer;
	public int menuStep;
	public static Image iconSheet;
	private static Image heroFaceImage;
	public static Image mapOnlyImage;
	private static Image helpImage;
	private static Image tpCommonImage;
	public static final short[][] buttonRects = {{101, 1, 49, 21}, {1, 1, 49, 21}, {51, 1, 49, 21}, {151, 1, 91, 21}};
	private static short[][] panelRects = {{1, 1, 49, 21}, new short[0], new short[0], {1, 23, 49, 21},
			{101, 1, 49, 21}, {51, 1, 49, 21}, {51, 23, 49, 21}, {151, 1, 49, 21}, {151, 23, 49, 21},
			{101, 23, 49, 21}, {201, 1, 119, 45}};
	private static Image conversationImage;
	private static Image padImage;
	public static AnimatedSprite cursorAnim;
	private short[][] starRects = {{0, 0, 12, 13}, {12, 5, 9, 8}};
	private Image backImage;
	public static boolean menuOpen;
	public static boolean dirty;
	public static boolean[] flags;
	public static boolean[] busyFlags;
	private static int flagDuration;
	/** Remaining frames for each of the three flag slots. */
	private static int[] timers;
	public static short[] heroData;
	public static String[] mapDescriptions;
	public static String[] mapColors;
	public static String[] heroDescriptions;
	public ObjectList heroes;
	public ObjectList actorList;
	public ObjectList mapEntries;
	public String enemyModelPath;
	private AnimatedSprite animator;
	public ObjectList partyList;
	public static ItemDatabase itemDatabase;
	public static EquipTable equipStore;
	public static Audio skillTable;
	public ObjectList currentList;
	public Hero player;
	private static boolean scanningSlots;
	public String storyStage = defaultName;
	private int savedPosX = -1;
	private boolean savedFreeMove = false;
	private int menuIndex = 0;
	private int menuPage = 0;
	private int tier3Chance = 50;
	private int tier3Range = 50;
	public static ColorScheme colorScheme;
	public static String currentMapPath;
	public static KeyState inputHandler;
	public static boolean isLoading;
	public static Font2 textRenderer;
	private static boolean cutsceneDone;
	private static boolean closeOnDone;
	public static SaveManager saveManager;
	public static DataLoader dataLoader;
	public static DialogBox messageBox;
	/** Id of the screen currently shown. */
	public static int currentScreen;
	private static int returnScreen;
	private byte loadProgress;
	private int[] highlightColors = {0, -1, 0, -13201483, 0, 16777215};
	private int[] colorSlots = {0, -1, 0, -1007441, 0, 0};
	/**
	 * Same array as highlightColors, not a copy. Writing to either one changes both.
	 */
	public final int[] buttonColors = highlightColors;
	private int[] colorTable = {0, -1, 0, -13324599, 0, 0};
	private int[] messageColors;
	private int[] selectedColors;
	public final int[] defaultColors;
	private SplashScreen splashScreen;
	public Image snapshotImage;
	public Graphics backGraphics;
	public static boolean keepAlive;
	public static boolean fadeOut;
	/** Set when the player switches music on. */
	private boolean musicOn;
	/** Keeps the music stopped while set, e.g. during loading. */
	private boolean musicHeld;
	/** True once the current MIDI player has been set up. */
	private boolean playerReady;
	/** Set when the play-once song has reached its end, so that paint does not start it again. */
	private boolean songEnded;
	private String currentMusic;
	private String previousMusic;
	private Player midiPlayer;
	/** Index into {@link #volumeBars}. */
	public int volumeIndex;
	private int[] volumeBars;
	/** Shows the "press 5 to continue" prompt while set. */
	public static boolean waitingForKey;
	public static int frameCounter;
	public boolean showDetail;
	public boolean showStoryText;
	private String pageTitle;
	public boolean exitFlag;
	public boolean actionPending;
	private byte cooldown;
	private boolean boxOpening;
	private boolean savePanelOpen;
	private boolean loadPanelOpen;
	public boolean shopOpen;
	public boolean inEvent;
	public int afterFadeAction;
	public Assets battle;
	private static boolean showResult;
	private static String message;
	private int boxHeight;
	private int boxState;
	private int poisonTimer;
	private boolean poisonActive;
	private boolean skipDetailOnce;
	private int itemBoxColor;
	private int rowShadowColor;
	public boolean inCutscene;
	private int scrollPos;
	private int linesPerPage;
	private int lineCount;
	public static int pendingAction;
	private Image lastImage;
	private boolean linkPrompted;
    public static Image starImage;
    public static boolean freeMove;
    private static long startTime;
    private int savedPosY = -1;
    private int[] menuItemIds;
    private Image titleBgImage;
    private Image menuBgImage;
    private Image[] menuIcons;
    private Image logoImage;
    private Image arrowImage;
    private Image pressAnyKeyImage;
    private final short[][] arrowRects;
    private int titleMenuIndex;
    private int titlePage;
    private static long lastTick;
    private static int detailStep;
    private int detailHeight;
    private int detailY;
    public int storyIndex;
    private boolean textPrepared;
    private int textHeight;
    private AnimatedSprite loadingSprite;
    private byte failStep;
    private int[] itemBonuses;
    private boolean showStars;
    private static int slotPanelStage;
    private long frameDuration;
	public static boolean	hardMode			= false;
	private static boolean	leaderEncounter;
	public int				categoryTab;
	public int				choiceIndex;
	public int				introStep;
	private static short[][]	faceRects	= { { 0, 0, 38, 35 }, { 76, 0, 38, 35 }, { 38, 0, 38, 35 }, { 114, 0, 38, 35 } };
	private static Image	tpMapOnlyImage;
	public static Image		digitSheet;
	public static final short[][]	digitRects = {{0, 0, 7, 9}, {7, 0, 7, 9}, {14, 0, 7, 9}, {21, 0, 7, 9}, {28, 0, 7, 9}, {35, 0, 7, 9}, {42, 0, 7, 9}, {49, 0, 7, 9}, {56, 0, 7, 9}, {63, 0, 7, 9}, {0, 27, 7, 9}, {7, 27, 7, 9}, {14, 27, 7, 9}, {21, 27, 7, 9}, {28, 27, 7, 9}, {35, 27, 7, 9}, {42, 27, 7, 9}, {49, 27, 7, 9}, {56, 27, 7, 9}, {63, 27, 7, 9}, {70, 27, 7, 9}, {77, 27, 7, 9}, {84, 27, 7, 9}, {0, 36, 9, 11}, {9, 36, 9, 11}, {18, 36, 9, 11}, {27, 36, 9, 11}, {36, 36, 9, 11}, {45, 36, 9, 11}, {54, 36, 9, 11}, {63, 36, 9, 11}, {72, 36, 9, 11}, {81, 36, 9, 11}, {90, 36, 9, 11}, {99, 36, 9, 11}, {108, 36, 9, 11}, {117, 36, 9, 11}, {0, 58, 12, 12}};
	private int transitionHeight;
	private int transitionSteps;
	private int transitionStep;
	private int transitionPhase;
	public static String	pendingMessage;
	public static Image		shadowImage;
	public static int		uiPathStride;
	public Unit				target;
	public static boolean	freeMoveUnlocked;
	public String			heroName			= defaultName;
	private static String	exitSceneName1 = SaveManager.ENDING_1;
	private static String	exitSceneName2 = SaveManager.ENDING_2;
	public static DialogBox2	sceneBox;
	private static int			previousScreen;
	private static int			olderScreen;
	private boolean				hasEvent;
	public boolean				autoMove;
	private int[]				battlePartyIds;
	private int[]				battleMonsterIds;
	private boolean				hazardHitDone;
	private int[]				damageTimers;															//	伤害数字计时器
	public boolean			locked;
    public static AnimatedSprite arrowAnimation;
    private static int[] monsterSlots;
    public static short[] enemyData; // /script/enemy 的数据，每只怪物占 Monster.dataLength 项
    private static String[][] enemyGroups; // /script/mons.txt 的解析结果
    public static int[][] monsterStats;
    public static String[] enemyDescriptions;   // /script/enemy_des.txt
    private ObjectList battleMonsters; // 本场战斗的怪物
    public short[] bossData;
    public String enemyDescription;
    private ObjectList battleTeam;
    public static ObjectList consumables;
    private int tier1Chance = 75;
    private int tier1Range = 25;
    private int tier2Chance = 60;
    private int tier2Range = 40;
    public static Font2 screenFont;
    private int[] menuColors = {0, -1, 0, -9887210, 0, 0};
    private Image battleBackground;
    private ObjectList battleParty; // 本场战斗的出战角色
    private boolean isLeaderIncluded; // 主角是否已在场景角色列表中
    private boolean animating;
    private int battleCount;
   private ObjectList targetList;
   /**
    * Null hides the stat numbers on the equip screen; only indexes 0 to 4 are drawn.
    */
   private int[] previewStats;
   private boolean refreshList;
   private int scrollOffset;
   public static int[] expTable;
   private static String[] headDescriptions;  // head descriptions
   public static short[] npcData;
   private static short[][] blueprintData;
   public static ObjectList equipmentList;
   private static ObjectList bagList;
   private static String defaultName = "";
   private static long[] playTimes;
    /** 四个栏位是否可用 */
    public boolean[] slotAvailable = new boolean[4];
   private int animStep;
   private int displayCount;                        // current selected amount of item
   private int tradeItemId;                        // id of the selected item
   private boolean canAfford;                       // whether the player can afford the selection
   private int dialogStep;
    private int poisonRise;
    private int[] labelHighlightColors;
    private int[] menuTextColors;
    private int auxValue;
    private int auxLimit;
    public static String mapKeyChar;
    public static boolean loadFlag;
    private static int[][] slotItems; // 各存档位置保存的物品编号
    private static boolean[] slotSaved; // 各存档位置是否已有存档
    private static int[] recordIds; // 各存档位置对应的RMS记录ID
    private static Font2 tempFont;
    private int[] rareColors;
    private int[] uncommonColors;
    private int[] legendaryColors;
    private int slotCount; // 存档位置个数
    private int dialogWidth;
    private int dialogHeight;
    private int highlightColor;
    private int borderColor;
    private int textColor;
    private int chargeStep;
    private static String chargeSaveName = "prin_charge_save";
    private static Font2 dialogFont;
    public static String scriptPath;
    private boolean confirmShown;
    private static boolean sending;
    private static int scrollLine;
    private static int scrollPage;
    public boolean chargeDone;
    private boolean chargeActive;
    private String[] messageLines;
    private String[] optionLines;
    private static byte[][] chargeDefaults;
    private static byte[] chargeRecord;
	private int stepCounter;
	private int menuCursor;
	private int menuTop;
	private boolean introStarted;
	private String saveTime;
	private String[][] saveKeyValues;
	public int wipeProgress;
	public int wipeSize;
	private int wipeCountY;
	private int wipeCountX;
	private int wipeCellW;
	private int wipeCellH;
	private int wipeMode;
	private int wipeColor;
	private int wipeReverse;

	/** Source rects [x, y, w, h] on /UI/ui_common.png (iconSheet). */
	public static final short[][] spriteRects = {{0, 0, 14, 14}, {14, 0, 14, 14}, {28, 0, 14, 14}, {42, 0, 14, 14}, {56, 0, 16, 16}, {72, 0, 16, 16}, {88, 0, 16, 16}, {104, 0, 16, 16}, {120, 0, 16, 16}, {136, 0, 16, 16}, {152, 0, 16, 16}, {168, 0, 16, 16}, {184, 0, 16, 16}, {200, 0, 16, 16}, {216, 0, 12, 12}, {228, 0, 8, 8}, {236, 0, 8, 8}, {244, 0, 8, 8}, {0, 16, 8, 8}, {8, 16, 16, 16}, {24, 16, 120, 20}, {144, 16, 16, 16}, {160, 16, 16, 3}, {0, 36, 90, 4}, {90, 36, 140, 8}, {0, 44, 140, 8}, {140, 44, 16, 16}, {156, 44, 16, 16}, {172, 44, 16, 16}, {188, 44, 16, 16}, {204, 44, 16, 16}, {220, 44, 16, 16}, {236, 44, 16, 16}, {0, 60, 16, 16}, {16, 60, 16, 16}, {32, 60, 16, 16}, {48, 60, 16, 16}, {64, 60, 48, 20}, {112, 60, 48, 20}};
	/** Source rects on /UI/ui_maponly.png (mapOnlyImage). */
	public static final short[][] frameRects = {{0, 0, 10, 10}, {10, 0, 10, 10}, {20, 0, 10, 10}, {30, 0, 10, 10}, {40, 0, 20, 20}, {60, 0, 20, 20}, {80, 0, 20, 20}, {100, 0, 20, 20}, {120, 0, 16, 16}, {136, 0, 16, 16}, {152, 0, 16, 16}, {168, 0, 16, 16}, {184, 0, 20, 10}, {204, 0, 20, 10}, {224, 0, 20, 10}, {0, 20, 20, 10}, {20, 20, 20, 10}, {40, 20, 20, 10}, {60, 20, 20, 10}, {80, 20, 20, 10}, {100, 20, 16, 16}, {116, 20, 16, 16}, {132, 20, 16, 16}, {148, 20, 16, 16}, {164, 20, 16, 16}, {180, 20, 16, 16}, {196, 20, 16, 16}, {212, 20, 16, 16}, {228, 20, 16, 16}, {0, 36, 14, 14}, {14, 36, 14, 14}, {28, 36, 14, 14}, {42, 36, 14, 14}, {56, 36, 14, 14}, {70, 36, 8, 8}, {78, 36, 8, 8}, {86, 36, 16, 16}, {102, 36, 16, 16}, {118, 36, 16, 16}, {134, 36, 16, 16}, {150, 36, 16, 16}, {166, 36, 16, 16}, {182, 36, 24, 24}, {206, 36, 40, 16}, {0, 60, 40, 16}, {40, 60, 40, 16}, {80, 60, 40, 16}, {120, 60, 40, 16}, {160, 60, 40, 16}, {200, 60, 40, 16}, {0, 76, 40, 16}};
	/** Source rects on /UI/ui_conversation.png (conversationImage). */
	private static final short[][] cornerRects = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16}, {64, 0, 16, 16}, {80, 0, 16, 16}, {96, 0, 16, 16}, {112, 0, 16, 16}, {0, 16, 16, 16}, {16, 16, 16, 16}, {32, 16, 16, 16}, {48, 16, 16, 16}, {64, 16, 16, 16}, {80, 16, 16, 16}, {96, 16, 16, 16}, {112, 16, 16, 16}, {0, 32, 16, 16}};

	/** Sets up what the screens use before the first frame. */
	public GameCanvas() {
		inputHandler = new KeyState();
		textRenderer = loadFont(true);
		flags = new boolean[3];
		busyFlags = new boolean[3];
		timers = new int[3];
		this.volumeBars = new int[]{0, 20, 40, 60, 80, 100};
		this.volumeIndex = 3;
		this.menuItemIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
		this.arrowRects = new short[][]{{0, 0, 12, 12}, {12, 0, 12, 12}};
		this.defaultColors = new int[]{0, -1, 0, 0, 0, 0};
		this.messageColors = this.selectedColors = this.labelHighlightColors = this.menuTextColors = this.colorTable;
		this.damageTimers = new int[4];
		this.transitionHeight = 40;
		this.transitionSteps = 8;
		monsterSlots = new int[5];
		this.slotCount = 3;
		uiPathStride = 4;
		playTimes = new long[3];
		slotItems = new int[3][5];
		slotSaved = new boolean[3];
		recordIds = new int[3];
		this.snapshotImage = Image.createImage(240, 320);
		this.backGraphics = this.snapshotImage.getGraphics();
		sceneBox = new DialogBox2();
		messageBox = new DialogBox();
		saveManager = new SaveManager(this);
		dataLoader = new DataLoader(this);
		this.battle = new Assets(this);
		loadSaveData(chargeSaveName, new byte[][]{{0, -1, 0, 1}, {1, 1, 0, 1}, {2, 1, 0, 1}, {3, 1, 0, 1},
				{4, 1, 0, 1}, {5, 1, 0, 1}, {6, 1, 0, 1}, {7, 1, 0, 1}, {8, 1, 0, 1}}, new String[0][2], 1, 0);
		this.battle.unlocked = getRecordValue(0) == -1;
	}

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
	 * when the countdown reaches zero. If flagDuration is 0, no countdown runs and the flag stays
	 * set.
	 */
	private static void markBusy(int slot) {
		busyFlags[slot] = true;
		timers[slot] = flagDuration;
	}

	private static void markActive(int slot) {
		flags[slot] = true;
		timers[slot] = flagDuration;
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
			this.songEnded = false;
			if (songPath.equals("/sound1.mid")) {
				this.midiPlayer.setLoopCount(1);
				this.midiPlayer.addPlayerListener(new PlayerListener() {
					public void playerUpdate(Player player, String event, Object data) {
						if (PlayerListener.END_OF_MEDIA.equals(event))
							songEnded = true;
					}
				});
			} else
				this.midiPlayer.setLoopCount(-1);
			this.playerReady = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			this.playerReady = false;
			this.midiPlayer = null;
		}
	}

	/**
	 * Brings the player in line with the music settings. If musicOn is clear, it stops the
	 * player. It also stops it while musicHeld is set or the player was never set up. Otherwise it
	 * applies the volume at volumeBars[volumeIndex] and starts playback.
	 */
	public final void applyMusicSetting() {
		if (this.midiPlayer == null)
			return;
		if (!this.musicOn) {
			try {
				this.midiPlayer.stop();
				return;
			} catch (MediaException me) {
				me.printStackTrace();
				return;
			}
		}
		if (this.musicHeld || !this.playerReady) {
			try {
				this.midiPlayer.stop();
				return;
			} catch (MediaException me) {
				me.printStackTrace();
				return;
			}
		}
		// A player that offers no VolumeControl still starts, at its own volume.
		try {
			VolumeControl volume = (VolumeControl) this.midiPlayer.getControl("VolumeControl");
			if (volume != null)
				volume.setLevel(this.volumeBars[this.volumeIndex]);
			this.midiPlayer.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected final void paint(Graphics graphics) {
		// Every return path must clear painting again, as the key prompt and the normal end both do.
		// Otherwise paint never draws another frame.
		if (this.painting) return;
		this.painting = true;
		screenGraphics = graphics;
		// While a mosaic is active, screen renderers draw into backGraphics instead of the
		// display. The mosaic pass at the end then pixelates that buffer and shows it.
		if (messageBox != null && messageBox.mosaicActive)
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
		if (waitingForKey) {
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
				this.skipDetailOnce = true;
				dirty = true;
				applyMusicSetting();
				inputHandler.reset();
			}
			screenGraphics = null;
			this.painting = false;
			return;
		}
		// A player that is not running gets applyMusicSetting every frame, which
		// restarts it only when the music settings allow it and it is not a play-once song that
		// has ended.
		if (this.midiPlayer != null && this.midiPlayer.getState() != Player.STARTED && !this.songEnded)
			applyMusicSetting();
		screens:
		switch (currentScreen) {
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
					inputHandler.reset();
					break;
				}
				if (inputHandler.isPressed(4096)) {
					this.musicOn = true;
					this.splashScreen.onSoundChoice(4096);
				} else if (inputHandler.isPressed(8192)) {
					this.splashScreen.onSoundChoice(8192);
					this.musicOn = false;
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
			// Screens 4 and 5 show scrollable text. Opened from the title they return to the title.
			// Opened from the map's menu they return to the system menu with the help row (index 2)
			// selected.
			case 5: {
				if (!menuOpen)
					drawSnapshot(graphics);
				else if (dirty) {
					colorScheme.drawBackground(graphics);
					dirty = false;
				}
				fillRectBox(graphics, 30, 25, 180, 240, 42683, false);
				fillRectBox(graphics, 32, 27, 176, 236, 11071991, true);
				drawSoftKey(graphics, 30, 270, 0);
				drawSoftKey(graphics, 170, 270, 1);
				if (!menuOpen)
					drawText(graphics, this.pageTitle, 120, 35, (byte) 3, this.colorTable, true, 17);
				textRenderer.drawLines(graphics, 40, 40 + textRenderer.getHeight(),
						this.scrollPos, this.scrollPos + this.linesPerPage - 1, -1, -1);
				// scroll bar track and thumb
				DrawUtil.fillRoundRect(graphics, 200, 40 + textRenderer.getHeight(), 3, 200, 42683, 1);
				// The thumb appears only when there are more lines than fit. Example: 20 lines, 10
				// visible, scrollPos 5 puts the thumb 200*5/20 = 50 px down the track, 200*10/20 =
				// 100 px long. On the last page the thumb runs to the end of the track.
				if (this.linesPerPage < this.lineCount) {
					if (this.scrollPos + this.linesPerPage >= this.lineCount)
						DrawUtil.fillRoundRect(graphics, 200, 40 + textRenderer.getHeight() + 200 * this.scrollPos / this.lineCount, 3, 200 - 200 * this.scrollPos / this.lineCount, 11071991, 1);
					else
						DrawUtil.fillRoundRect(graphics, 200, 40 + textRenderer.getHeight() + 200 * this.scrollPos / this.lineCount, 3, 200 * this.linesPerPage / this.lineCount, 11071991, 1);
				}
				if (inputHandler.isPressed(274464)) {
					if (!menuOpen) {
						setScreen(2);
						inputHandler.reset();
					} else {
						setScreen(22);
						this.subCursor = 2;
						dirty = true;
						inputHandler.reset();
					}
				} else if (inputHandler.isPressed(131328)) {
					// Scrolling wraps. Stepping past the last page jumps back to the top, and
					// stepping above the top jumps to the last full page.
					if (this.linesPerPage < this.lineCount) {
						this.scrollPos += 1;
						if (this.scrollPos + this.linesPerPage > this.lineCount)
							this.scrollPos = 0;
					}
				} else if (inputHandler.isPressed(16388)) {
					if (this.linesPerPage < this.lineCount) {
						this.scrollPos -= 1;
						if (this.scrollPos < 0)
							this.scrollPos = this.lineCount - this.linesPerPage;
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
				if (pendingAction == 6 && closeOnDone && !menuOpen && this.exitFlag) {
					this.inCutscene = true;
					setScreen(currentScreen);
				}
				if (this.inCutscene) {
					drawCutscene(graphics, pendingAction);
					break;
				}
				if (!this.savePanelOpen && !this.shopOpen && !this.loadPanelOpen && !this.inCutscene &&
						dataLoader.state != DataLoader.CLOSING) {
					colorScheme.follow(this.player);
					colorScheme.drawBackground(screenGraphics);
				}
				if (this.shopOpen && dirty) {
					colorScheme.drawBackground(screenGraphics);
					this.skipDetailOnce = true;
				}
				messageBox.update();
				handleEvents(colorScheme.events);
				if (this.actionPending) {
					if (!messageBox.isReady())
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
								messageBox.play(((Npc) this.actorList.elementAt(k)).frames[
										((Unit) this.actorList.elementAt(k)).frame]);
							}
						}
					}
				}
				if (this.boxOpening) {
					// Each time the dialog reports done, the next loot entry is shown and added to
					// the inventory. Each entry is an item id and a count. The box closes after
					// the last entry has been handled.
					if (messageBox.update()) {
						if (colorScheme.lootIndex < colorScheme.loot.size() - 1) {
							colorScheme.lootIndex++;
							int[] loot = (int[]) colorScheme.loot.elementAt(colorScheme.lootIndex);
							messageBox.showMessage(new StringBuffer().append("获得了").append(getItemName(loot[0])).append("\u00d7").append(loot[1]).toString(), 6, true);
							addItem(loot[0], loot[1]);
						} else
							this.boxOpening = false;
					}
					break;
				}
				// While a data task is pending, the scene is not drawn until stepSlotPanel
				// reports it has finished.
				if (this.savePanelOpen && !this.stepSlotPanel())
					break;
				this.savePanelOpen = false;
				if (this.shopOpen)
					dataLoader.step();
				// Counts down once per frame, but not during a cutscene, where the decrement is
				// undone.
				this.poisonTimer--;
				if (this.inCutscene)
					this.poisonTimer++;
				if (this.poisonActive && messageBox.update())
					this.poisonActive = false;
				this.updateWorld(graphics);
				this.drawTalkArrow(graphics);
				// The corner icon is drawn only when no overlay, event, load or bulk mode is
				// active and the action cooldown has run out.
				if (!keepAlive && !fadeOut && !this.inEvent && !isLoading &&
						!this.shopOpen && this.cooldown <= 0)
					DrawUtil.drawRegion(graphics, mapOnlyImage,
							240 - frameRects[42][2] - 10,
							320 - frameRects[42][3] - 10,
							frameRects[42]);
				this.drawForeground(graphics);
				break;
			}

			case 11:
				updateBattle(graphics);
				break;

			case 12:
				stepBattleLoading(graphics);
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
				if (!this.savePanelOpen && !this.loadPanelOpen) {
					if (this.inCutscene) {
						drawCutscene(graphics, pendingAction);
						break;
					}
					int py = 0, pHeight = 0;
					switch (this.phase) {
						case 0:
							// Opening grows 30 px per frameCounter step on each side, from a
							// centred strip twice the corner height. It is clamped at y 37 with
							// height 245. Example with corner height 10 and frameCounter 2: y =
							// 160-10-60 = 90, height = 20+120 = 140.
							py = 160 - frameRects[12][3] - frameCounter * 30;
							pHeight = frameRects[12][3] * 2 + frameCounter * 2 * 30;
							if (pHeight >= 245) {
								py = 37;
								pHeight = 245;
								this.phase++;
							}
							break;
						case 1:
							py = 37;
							pHeight = 245;
							break;
						case 2:
							py = 37 + frameCounter * 30;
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
					this.drawPanel(graphics, 33, py, 173, pHeight);
					this.drawOptionsPanel(graphics, 53, 67, 133, 195, py + 30, py + pHeight - 100);
					break;
				}
				if (this.stepSlotPanel()) {
					this.savePanelOpen = false;
					this.loadPanelOpen = false;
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
							if (currentScreen == 15) {
								this.selectedIndex = 0;
								this.subCursor = 0;
								this.partyList.selected = 0;
								this.partyList.first = 0;
								this.partyList.mode = 2;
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
					drawSoftKey(graphics, 153, py + pHeight - 40, 1);
				dirty = false;
				break;
			}

			case 18: {
				if (dirty || this.phase == 0 || this.phase == 2)
					colorScheme.drawBackground(screenGraphics);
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
						// Unlike the other panels, screen 18 does not leave the frame here. It
						// snaps to the collapsed size and still draws this last frame before the
						// screen change takes effect.
						if (pHeight <= frameRects[12][3] * 2) {
							py = 160 - frameRects[12][3];
							pHeight = frameRects[12][3] * 2;
							this.phase = 0;
							setScreen(returnScreen);
							frameCounter = 0;
						}
						break;
					default:
						break;
				}
				this.drawPanel(graphics, 33, py, 173, pHeight);
				this.drawEquipChoice(graphics, 33, 37, py + frameRects[12][3], py + pHeight - frameRects[12][3]);
				messageBox.update();
				dirty = false;
				break;
			}

			case 19: {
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
						// This panel finishes closing when its height drops to (320 - corner
						// height) / 2, not to twice the corner height.
						if ((pHeight = 245 - frameCounter * 2 * 30) <= (320 - frameRects[12][3]) / 2) {
							this.phase = 0;
							setScreen(returnScreen);
							frameCounter = 0;
							if (currentScreen == 15) {
								this.selectedIndex = 0;
								this.subCursor = 0;
								this.partyList.selected = 0;
								this.partyList.first = 0;
								this.partyList.mode = 2;
								this.animator = null;
							}
							break screens;
						}
						break;
					default:
						break;
				}
				drawPanelBackground(graphics, 33, py, 173, pHeight);
				int innerTop = py + frameRects[12][3];
				int innerBottom = py + pHeight - frameRects[12][3];
				// rows are laid out from the panel top (37) and drawn only once the opening panel reaches them
				short cornerHeight = frameRects[12][3];
				if (cornerHeight + 37 >= innerTop)
					drawButton(graphics, 1, 33 + (173 - panelRects[0][2]) / 2, cornerHeight + 37 + 2, false);
				int spaceY = cornerHeight + (panelRects[0][3] + 3);
				if (spaceY + 37 > innerTop)
					this.drawTabBar(graphics, spaceY + 37, 0);
				int charY = spaceY + (frameRects[4][3] + 10);
				if (charY + 37 > innerTop) {
					this.drawHeroLabel(graphics, ((Hero) this.partyList.elementAt(this.partyList.selected)).portrait,
							1, 53 + (frameRects[8][2] - 40) / 2 + 1, charY + 37 + 3, false, 0);
					drawBorder(graphics, 53, charY + 37, 43, 41);
				}
				charY += 42;
				if (charY + 37 > innerTop)
					DrawUtil.drawRegion(graphics, mapOnlyImage, 53, charY + 37,
							frameRects[8 + ((Hero) this.partyList.elementAt(this.partyList.selected)).getClassIndex()]);
				charY += 1 + frameRects[8][3];
				if (charY + 37 > innerTop) {
					DrawUtil.drawRegion(graphics, mapOnlyImage, 53, charY + 37, frameRects[27]);
					drawUnderline(graphics, 53 + frameRects[27][2] + 4, charY + 37 + frameRects[27][3] - 1,
							frameRects[8][2] - frameRects[27][2]);
					drawDigitString(graphics, ((int[]) this.currentList.elementAt(this.currentList.selected))[1],
							53 + frameRects[8][2] + 2, charY + 37 + 3, (byte) 0, (byte) -1, 8, false, 0);
				}
				// Takes the list's offset from the rows above it. Rows are placed relative to the
				// panel top at 37.
				int listTop = charY + (frameRects[27][3] + 1) - (40 + frameRects[27][3] + 3 + frameRects[8][3]);
				int rowY = listTop + this.drawItemList(graphics, this.currentList, 1, 143, listTop + 37, 60,
						innerTop, innerBottom);
				if (rowY + 37 > innerTop)
					drawFrame(graphics, 120, rowY + 37);
				rowY += 2;
				if (rowY + 37 < innerBottom && textRenderer.getLineCount() > 0)
					drawFontText(graphics, textRenderer, 0, 53, rowY + 37 + 5, 0);
				rowY += 56;
				if (rowY + 37 < innerBottom)
					drawFrame(graphics, 120, rowY + 37);
				rowY += 5;
				if (rowY + 37 < innerBottom) {
					DrawUtil.drawRegion(graphics, mapOnlyImage, 45, rowY + 37, frameRects[26]);
					drawUnderline(graphics, 45 + frameRects[26][2] + 1, rowY + 37 + frameRects[26][3] - 1, 45);
				}
				if (this.currentList != null) {
					int[] skill = (int[]) this.currentList.elementAt(this.currentList.selected);
					if (rowY + 37 < innerBottom) {
						// These skill ids, and any that skillTable reports as fixed, show 0
						// instead of a computed value.
						if (!skillTable.isFixed(skill[0]) &&
								skill[0] != 5 && skill[0] != 24 && skill[0] != 8 &&
								skill[0] != 26 && skill[0] != 12) {
							this.drawFraction(skill[2], skillTable.getValue(this.currentList.selected, skill[0], skill[1]),
									graphics, 53 + frameRects[26][2] + 45 + 10, rowY + 37 + 2,
									(byte) 0, 8, false, 0);
						} else {
							this.drawFraction(0, 0, graphics, 53 + frameRects[26][2] + 45 + 10, rowY + 37 + 2,
									(byte) 0, 8, false, 0);
						}
					}
				}
				this.drawFrameCorners(graphics, 33, py, 173, pHeight);
				if (this.phase == 1)
					drawSoftKey(graphics, 150, py + pHeight - 40, 1);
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
				this.showDetail = detailDelayPassed();
				int py = 0, pHeight = 0;
				panel:
				{
					switch (this.phase) {
						case 0:
							py = 160 - frameRects[12][3] - frameCounter * 30;
							pHeight = frameRects[12][3] * 2 + frameCounter * 2 * 30;
							if (py <= 37) {
								py = 37;
								pHeight = 245;
								this.phase++;
							}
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
								if (currentScreen == 15) {
									this.selectedIndex = 0;
									this.subCursor = 0;
									this.partyList.selected = 0;
									this.partyList.first = 0;
									this.partyList.mode = 2;
									this.animator = null;
								}
								break panel;
							}
							break;
						default:
							break;
					}
					// The panel frame is redrawn only when menuStep is 0 or a full redraw is
					// pending. drawListPanel runs every frame.
					if (this.menuStep == 0 || dirty) {
						this.drawPanel(graphics, 33, py, 173, pHeight);
					}
					this.drawListPanel(graphics, 33, 37, 173, 245, this.currentList,
							2, py + frameRects[12][3],
							py + pHeight - frameRects[12][3]);
				}
				dirty = false;
				break;
			}

			case 21: {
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
							if (currentScreen == 15) {
								this.selectedIndex = 0;
								this.subCursor = 0;
								this.partyList.selected = 0;
								this.partyList.first = 0;
								this.partyList.mode = 2;
								this.animator = null;
							}
							break screens;
						}
						break;
					default:
						break;
				}
				this.drawTeamPage(graphics, py + frameRects[12][3], py + pHeight - frameRects[12][3]);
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
							this.messageColors[1] = 9597530 | 0xff000000;
							drawText(graphics, message,
									(240 - textRenderer.stringWidth(message, (byte) 3)) / 2,
									(320 - textRenderer.getHeight()) / 2,
									(byte) 0, this.messageColors, false, 20);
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
				int py = 0, pHeight = 0;
				switch (this.phase) {
					case 0:
						py = 160 - frameRects[12][3] - frameCounter * 30;
						pHeight = frameRects[12][3] * 2 + frameCounter * 2 * 30;
						if (py <= 37) {
							py = 37;
							pHeight = 245;
							this.phase++;
						}
						dirty = true;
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
							break screens;
						}
						break;
					default:
						break;
				}
				int innerTop = py + frameRects[12][3];
				int panelBottom = py + pHeight;
				// While a data task is pending, the menu is not drawn. Each frame only steps the
				// task until it completes.
				if (this.savePanelOpen) {
					if (this.stepSlotPanel())
						this.savePanelOpen = false;
				} else {
					short cornerHeight = frameRects[12][3];
					drawPanelBackground(graphics, 33, innerTop - frameRects[12][3], 173,
							panelBottom - innerTop + frameRects[12][3]);
					if (cornerHeight + 37 >= innerTop)
						drawButton(graphics, 4, (240 - panelRects[8][2]) / 2, cornerHeight + 37, false);
					int rowY = cornerHeight + panelRects[8][3] + 10;
					// "save" row
					if (rowY + 37 > innerTop) {
						DrawUtil.drawRegion(graphics, iconSheet, 58, rowY + 37, spriteRects[34]);
						DrawUtil.drawRegion(graphics, mapOnlyImage, 58 + spriteRects[34][2], rowY + 37, frameRects[20]);
						DrawUtil.drawRegion(graphics, iconSheet, 58 + spriteRects[34][2] + frameRects[20][2], rowY + 37, spriteRects[35]);
						drawText(graphics, "保存", 148, rowY + 37, (byte) 3, this.selectedColors, true, 20);
						if (this.subCursor == 0)
							DrawUtil.drawRegion(graphics, iconSheet, 178, rowY + 37 + 5, spriteRects[14]);
					}
					if (rowY + 37 + 25 > innerTop) drawFrame(graphics, 120, rowY + 37 + 25);
					rowY += 37;
					if (rowY + 37 > innerTop) {
						DrawUtil.drawRegion(graphics, iconSheet, 58, rowY + 37, spriteRects[34]);
						DrawUtil.drawRegion(graphics, mapOnlyImage, 58 + spriteRects[34][2], rowY + 37, frameRects[21]);
						DrawUtil.drawRegion(graphics, iconSheet, 57 + spriteRects[34][2] + frameRects[21][2], rowY + 37, spriteRects[35]);
						this.drawVolume(graphics, 138, rowY + 37 + spriteRects[34][3]);
					}
					if (this.subCursor == 1 && rowY + 37 + 5 > innerTop)
						DrawUtil.drawRegion(graphics, iconSheet, 178, rowY + 37 + 5, spriteRects[14]);
					if (rowY + 37 + 32 > innerTop) drawFrame(graphics, 120, rowY + 37 + 32);
					// "help" row
					short[] helpRect = new short[]{0, 0, 31, 17};
					DrawUtil.drawRegion(graphics, iconSheet, 58, rowY + 37 + 44, spriteRects[34]);
					DrawUtil.drawRegion(graphics, helpImage, 58 + spriteRects[34][2], rowY + 37 + 44, helpRect);
					DrawUtil.drawRegion(graphics, iconSheet, 58 + spriteRects[34][2] + helpRect[2], rowY + 37 + 44, spriteRects[35]);
					drawText(graphics, "帮助", 148, rowY + 37 + 44, (byte) 3, this.selectedColors, true, 20);
					if (this.subCursor == 2 && rowY + 37 + 5 > innerTop)
						DrawUtil.drawRegion(graphics, iconSheet, 178, rowY + 37 + 47, spriteRects[14]);
					rowY += 40;
					if (rowY + 37 + 35 > innerTop) drawFrame(graphics, 120, rowY + 37 + 35);
					rowY += 45;
					// "quit" row
					if (rowY + 37 + frameRects[22][3] < panelBottom) {
						DrawUtil.drawRegion(graphics, mapOnlyImage, 58, rowY + 37, frameRects[24]);
						DrawUtil.drawRegion(graphics, mapOnlyImage, 58 + frameRects[24][2], rowY + 37, frameRects[22]);
						DrawUtil.drawRegion(graphics, mapOnlyImage, 58 + frameRects[24][2] + frameRects[22][2], rowY + 37, frameRects[25]);
						drawText(graphics, "退出", 148, rowY + 37, (byte) 3, this.selectedColors, true, 20);
						if (this.subCursor == 3)
							DrawUtil.drawRegion(graphics, iconSheet, 178, rowY + 37 + 5, spriteRects[14]);
					}
					this.drawFrameCorners(graphics, 33, innerTop - frameRects[12][3], 173, panelBottom - innerTop + frameRects[12][3]);
					// The counter is drawn only once the panel's bottom edge has moved below y
					// 232.
					if (232 < panelBottom) drawSoftKey(graphics, 151, 232, 1);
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
				drawSoftKey(graphics, (240 - bWidth) / 2 + bWidth - 40, (320 - bHeight) / 2 + bHeight - 5, 1);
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
						// musicHeld keeps the music stopped for the whole load, unless this is the
						// loading screen variant.
						if (!this.showStoryText) {
							this.musicHeld = true;
							applyMusicSetting();
						}
						this.loadProgress = 8;
						break;
					case 10:
						AssetBundle.release();
						this.actorList = new ObjectList();
						messageBox.units = this.actorList;
						if (this.heroes != null) {
							for (int ii = 0; ii < this.heroes.size(); ii++) {
								((Unit) this.heroes.elementAt(ii)).scriptSlot = -1;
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
						for (int ii = 0; ii < messageBox.fontCount; ii++)
							messageBox.fonts[ii] = loadFont(true);
						this.battle.dispose();
						this.battle = null;
						this.battle = new Assets(this);
						this.battle.unlocked = getRecordValue(0) == -1;
						this.loadProgress = 38;
						break;
					case 40:
						colorScheme.clear();
						// Map descriptions and colours are needed only while the map loads. They
						// are dropped again in the final stage.
						mapDescriptions = DrawUtil.readLines("/script/map_des.txt");
						mapColors = DrawUtil.readLines("/script/map_color.txt");
						ColorScheme.mapData = colorScheme.loadMap(currentMapPath);
						colorScheme.pendingNpcs = colorScheme.createNpcs();
						this.loadProgress = 58;
						break;
					case 60:
						saveManager.start(this.storyStage);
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
						colorScheme.placeNpcs(colorScheme.pendingNpcs);
						saveManager.update();
						saveManager.update();
						saveManager.update();
						mapDescriptions = null;
						mapColors = null;
						assignSlot(999, -100);
						System.gc();
						if (!this.showStoryText) {
							// Clearing musicHeld lets applyMusicSetting start the music again if it is
							// enabled.
							this.musicHeld = false;
							applyMusicSetting();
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
						this.releaseMapResources();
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
				// Per the screen's own labels, the left choice sets musicOn and the right one
				// clears it. The right choice also resets volumeIndex to 0. Both go to the title
				// and load its assets.
				if (inputHandler.isPressed(4096)) {
					this.musicOn = true;
					setScreen(2);
					loadTitleAssets();
					applyMusicSetting();
					inputHandler.reset();
					break;
				}
				if (inputHandler.isPressed(8192)) {
					this.musicOn = false;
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
				int innerHeight = 245 - frameRects[12][3] - 10;
				if (dirty) {
					colorScheme.drawBackground(g);
					dirty = false;
				}
				drawPanel(g, 33, 37, 173, 245);
				textRenderer.drawString(g, "确认退出？", 240 / 2, 320 / 2,
						(byte) 4, this.defaultColors, false, 33);
				drawSoftKey(g, 44, boxTop + innerHeight - spriteRects[37][3] + 2, 0);
				drawSoftKey(g, 185 - spriteRects[38][2], boxTop + innerHeight - spriteRects[38][3] + 2, 1);
				// Confirming quit closes the system menu with its phase 2 animation. It returns to
				// screen 10 with action 6 queued for after the wipe.
				if (inputHandler.isPressed(266272)) {
					this.afterFadeAction = 6;
					startWipeWithFlag(0, 0, 0, false);
					menuOpen = false;
					cutsceneDone = false;
					returnScreen = 10;
					this.phase = 2;
					setScreen(22);
					inputHandler.reset();
				}
				// Backing out returns to the system menu with the quit row (index 3) selected.
				if (inputHandler.isPressed(8192)) {
					setScreen(22);
					this.subCursor = 3;
					dirty = true;
					inputHandler.reset();
				}
				break;
			}

			default:
				break;
		}

		// Runs once per frame after drawing, but only after a cutscene has finished and while no
		// menu is open.
		if (saveManager != null && cutsceneDone && !menuOpen)
			saveManager.update();

		// per-screen key handling
		switch (currentScreen) {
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
				handleOptionKeys();
				break;
			case 17:
				handleStatusKeys();
				break;
			case 18:
				handleEquipChoiceKeys();
				break;
			case 19:
				handleSkillListKeys();
				break;
			case 20:
				handleBagKeys();
				break;
			case 21:
				handleTeamKeys();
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
		if (messageBox != null && messageBox.mosaicActive) {
			// Whole cells only. Any remainder of mosaicWidth or mosaicHeight not divisible by the
			// cell size is left as drawn. cellWidth and cellHeight must be nonzero.
			for (int k = 0; k < messageBox.mosaicWidth / messageBox.cellWidth; k++) {
				for (int l = 0; l < messageBox.mosaicHeight / messageBox.cellHeight; l++) {
					// Reads a 2x2 block at the cell's top-left corner with scan length 2. Only
					// rgb[0], the top-left pixel, is used as the fill colour.
					int[] rgb = new int[4];
					this.snapshotImage.getRGB(rgb, 0, 2,
							messageBox.mosaicX + k * messageBox.cellWidth,
							messageBox.mosaicY + l * messageBox.cellHeight, 2, 2);
					this.backGraphics.setColor(rgb[0]);
					this.backGraphics.setClip(
							messageBox.mosaicX + k * messageBox.cellWidth,
							messageBox.mosaicY + l * messageBox.cellHeight,
							messageBox.cellWidth, messageBox.cellHeight);
					this.backGraphics.fillRect(
							messageBox.mosaicX + k * messageBox.cellWidth,
							messageBox.mosaicY + l * messageBox.cellHeight,
							messageBox.cellWidth, messageBox.cellHeight);
				}
			}
			// The pixelated result appears only if backGraphics draws into snapshotImage.
			graphics.drawImage(this.snapshotImage, 0, 0, 20);
		}
		// Clears the per-frame graphics reference so renderers outside paint do not draw into a
		// stale target.
		screenGraphics = null;
		this.painting = false;
	}

    public static void drawText(final Graphics graphics, final String text, final int x, final int y, final byte style, final int[] palette, final boolean outline, final int anchor) {
        textRenderer.drawString(graphics, text, x, y, style, palette, outline, anchor);
    }

    private static void clipScreen(final Graphics graphics) {
        // Restores the clip to the full 240 x 320 screen that all drawing here assumes.
        graphics.setClip(0, 0, 240, 320);
    }

    @Override
    public final void run() {
        Thread.yield();
        while (this.running) {
            final long frameStart = System.currentTimeMillis();
            // lastFrameTime counts down by one per frame and stops at 0.
            if (this.lastFrameTime > 0L) {
                this.lastFrameTime--;
            }
            inputHandler.poll();
            this.repaint();
            this.serviceRepaints();
            // Busy-waits until frameDelay ms have passed since the frame began. At 80 ms this caps
            // the loop at about 12.5 frames per second; a frame that runs longer is not shortened.
            while (System.currentTimeMillis() - frameStart < this.frameDelay) {
                Thread.yield();
            }
            // Records how long the whole frame took, including the wait.
            this.frameDuration = System.currentTimeMillis() - frameStart;
            ++frameCounter;
        }
        // The app is destroyed once running turns false and the current frame finishes.
        MainMidlet.mid.destroyApp(true);
    }

    public static void resetTimer() {
        // This also restarts the item popup at its measuring step.
        detailStep = 0;
        lastTick = System.currentTimeMillis();
    }

    /**
     * True once more than one second has passed since resetTimer.
     */
    public static boolean detailDelayPassed() {
        return System.currentTimeMillis() - lastTick > 1000L;
    }

    // Item detail popup, built up over several calls: measure, wait one step, then draw.
    private void drawItemDetail(final Graphics graphics, final int itemId, final int x, final int y, final int panelWidth) {
        if (itemId < 0) {
            return;
        }
        // detailStep steps through 0 (measure), 1 (skip one call) and 2 (draw). Step 2 never
        // advances itself, so the popup is redrawn on every call until resetTimer sets detailStep
        // back to 0.
        switch (detailStep) {
            case 0:
                this.detailY = y;
                if (itemId >= 0 && itemId <= 99) {
                    final String text = itemDatabase.getName(itemId);
                    if (textRenderer == null) {
                        textRenderer = loadFont(true);
                    }
                    textRenderer.setText(text);
                    // The name wraps at 106 px inside the 110 px panel, and the height adds 10 px
                    // of padding. Ids outside 0–199 keep the previous detailHeight.
                    textRenderer.setBounds(106, 1000);
                    this.detailHeight = textRenderer.getTextHeight() + 10;
                }
                else if (itemId >= 100 && itemId <= 199) {
                    this.itemBonuses = equipStore.getBonuses(itemId);
                    int bonusCount = 0;
                    for (int i = 0; i < this.itemBonuses.length; ++i) {
                        if (this.itemBonuses[i] != 0) {
                            ++bonusCount;
                        }
                    }
                    // The height covers the hero-portrait strip, one row per two bonuses rounded
                    // up, and one row for the value line. For example, three non-zero bonuses give
                    // 3/2 + 3%2 + 1 = 3 rows.
                    this.detailHeight = GameCanvas.spriteRects[5][3] + GameCanvas.frameRects[29][3] * (bonusCount / 2 + bonusCount % 2 + 1) + 20;
                }
                if (this.currentList.selected - this.currentList.first > 3 && (GameCanvas.currentScreen == 18 || GameCanvas.currentScreen == 20 || GameCanvas.currentScreen == 11 || this.shopOpen)) {
                    this.detailY -= this.detailHeight + textRenderer.getHeight() - 3;
                }
                ++GameCanvas.detailStep;
                break;
            case 1: {
                ++GameCanvas.detailStep;
                break;
            }
            case 2: {
                if (itemId >= 100 && itemId <= 199) {
                    DrawUtil.fillRect(graphics, x, this.detailY, 110, this.detailHeight, 16777215);
                    drawBorder(graphics, x, this.detailY, 110, this.detailHeight);
                    DrawUtil.drawRegion(graphics, GameCanvas.iconSheet, x + 110 - 10 - GameCanvas.spriteRects[23][2], y, GameCanvas.spriteRects[23]);
                    for (int i = 0; i < this.heroes.size(); ++i) {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(8214342);
                        graphics.drawRect(x + 10 + i * (GameCanvas.spriteRects[5][2] + 1 + 5) - 1, this.detailY + 10 - 1, GameCanvas.spriteRects[5][2] + 1, GameCanvas.spriteRects[5][3] + 1);
                        // Each hero's portrait uses style 2 when that hero can equip the item, and
                        // 0 otherwise.
                        this.drawHeroLabel(graphics, ((Hero) this.heroes.elementAt(i)).portrait, 2, x + 10 + i * (GameCanvas.spriteRects[5][2] + 1 + 5), this.detailY + 10, false, (GameCanvas.equipStore.canEquip((Hero) this.heroes.elementAt(i), itemId, false) ? 2 : 0));
                    }
                    final int valueRowY = 10 + (GameCanvas.spriteRects[5][3] + 2);
                    DrawUtil.drawRegion(graphics, GameCanvas.mapOnlyImage, x + 10, this.detailY + valueRowY, GameCanvas.frameRects[27]);
                    if (this.showStars) {
                        // Draws star level + 1 stars, one card width apart, only when showStars is
                        // set.
                        for (int star = GameCanvas.equipStore.getStarLevel(itemId) + 1; star > 0; --star) {
                            DrawUtil.drawRegion(graphics, GameCanvas.starImage, x + 10 + GameCanvas.frameRects[27][2] + 1 + star * this.starRects[0][2] + 15, this.detailY + valueRowY - 1, this.starRects[0]);
                        }
                    }
                    drawUnderline(graphics, x + 10 + GameCanvas.frameRects[27][2] + 1, this.detailY + valueRowY + GameCanvas.frameRects[27][3], GameCanvas.frameRects[27][2]);
                    drawDigitString(graphics, GameCanvas.equipStore.getValue(itemId), x + 10 + GameCanvas.frameRects[27][2] + 1, this.detailY + valueRowY + 3, (byte)0, (byte)-1, 4, false, 0);
                    int bonusRowY = valueRowY + (GameCanvas.frameRects[27][3] + 2);
                    int column = 0;
                    for (int i = 0; i < this.itemBonuses.length; ++i) {
                        if (this.itemBonuses[i] != 0) {
                            // Bonus index i selects icon frameRects[29 + i], so bonus order must
                            // match the icon order from 29 on.
                            DrawUtil.drawRegion(graphics, GameCanvas.mapOnlyImage, x + 10 + column * (GameCanvas.frameRects[29][2] * 3), this.detailY + bonusRowY, GameCanvas.frameRects[i + 29]);
                            drawUnderline(graphics, x + 10 + column * (GameCanvas.frameRects[29][2] * 3) + GameCanvas.frameRects[29][2], this.detailY + bonusRowY + GameCanvas.frameRects[29][3], GameCanvas.frameRects[29][2]);
                            drawSignedNumber(graphics, this.itemBonuses[i], x + 10 + column * (GameCanvas.frameRects[29][2] * 3) + GameCanvas.frameRects[29][2], this.detailY + bonusRowY + 3, (byte)0, 4);
                            // two bonuses per row
                            if ((column = ((column == 0) ? 1 : 0)) == 0) {
                                bonusRowY += GameCanvas.frameRects[29][3] + 2;
                            }
                        }
                    }
                    return;
                }
                // Ids outside 100-199 get the text panel measured in step 0, drawn as a bordered round
                // rectangle.
                DrawUtil.fillRoundRect(graphics, x, this.detailY, 110, this.detailHeight, 6890006, 1);
                DrawUtil.fillRoundRect(graphics, x + 1, this.detailY + 1, 110 - 2, this.detailHeight - 2, 16774566, 1);
                GameCanvas.textRenderer.setStyle(2, 16774566);
                drawFontText(graphics, GameCanvas.textRenderer, 0, x + 2, this.detailY + 2, 0);
                break;
            }
            case 3: {
                GameCanvas.detailStep = 0;
                break;
            }
        }
    }

    private void drawLoading(final Graphics graphics) {
        if (!this.showStoryText) {
            // loadingSprite is created only while loadProgress is 0 or 1, so the first frame of a plain
            // loading screen has to arrive at that stage. It is recreated on both.
            if (this.loadProgress <= 1) {
                this.loadingSprite = new AnimatedSprite(new AssetBundle("/hero/map_xyz01.j10"));
                this.loadingSprite.setAnimation(4, (byte)0);
            }
            clipScreen(graphics);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            this.loadingSprite.paint(graphics, 210, 290);
            this.loadingSprite.nextFrame();
            // Reveals the caption in proportion to progress: 5 * progress / 100 characters. For
            // example, 60 gives 3 characters, and 100 shows five.
            drawText(graphics, "少女祈祷中...".substring(0, this.loadProgress * 5 / 100), 100, 290, (byte)4, this.colorSlots, true, 20);
        }
        else {
            // Story text is loaded and measured once per loading screen, then vertically centred
            // on each frame.
            if (!this.textPrepared) {
                this.textPrepared = true;
                GameCanvas.textRenderer.loadText("/script/word.txt", 7, Integer.toString(this.storyIndex));
                GameCanvas.textRenderer.setBounds(230, 320);
                this.textHeight = GameCanvas.textRenderer.getTextHeight();
            }
            clipScreen(graphics);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            drawFontText(graphics, GameCanvas.textRenderer, 0, 0, (320 - this.textHeight) / 2, 0);
        }
        // At 100 the sprite and flags are cleared, so the next loading screen starts from the
        // plain variant with fresh text.
        if (this.loadProgress >= 100) {
            this.loadingSprite = null;
            this.showStoryText = false;
            this.textPrepared = false;
        }
    }

    private void loadTitleAssets() {
        GameCanvas.iconSheet = DrawUtil.loadImage("/UI/ui_common.png");
        this.titleBgImage = DrawUtil.loadImage("/title/title_bg.png");
        this.menuBgImage = DrawUtil.loadImage("/title/title_menubg.png");
        this.logoImage = DrawUtil.loadImage("/title/title_logo.png");
        // menuIcons runs parallel to menuItemIds. Id 2 has no image and stays null, which the menu
        // page checks for. The slide-in animation reads menuIcons[0] without that check, so the
        // first menu entry needs an image.
        this.menuIcons = new Image[this.menuItemIds.length];
        for (int i = 0; i < this.menuItemIds.length; ++i) {
            switch (this.menuItemIds[i]) {
                case 0: {
                    this.menuIcons[i] = DrawUtil.loadImage("/title/title_kaishiyouxi.png");
                    break;
                }
                case 1: {
                    this.menuIcons[i] = DrawUtil.loadImage("/title/title_jixuyouxi.png");
                    break;
                }
                case 2: {
                    this.menuIcons[i] = null;
                    break;
                }
                case 3: {
                    this.menuIcons[i] = DrawUtil.loadImage("/title/title_youxisheding.png");
                    break;
                }
                case 4: {
                    this.menuIcons[i] = DrawUtil.loadImage("/title/title_youxibangzhu.png");
                    break;
                }
                case 5: {
                    this.menuIcons[i] = DrawUtil.loadImage("/title/title_guanyu.png");
                    break;
                }
                case 6: {
                    this.menuIcons[i] = DrawUtil.loadImage("/title/title_jcyx.png");
                    break;
                }
                case 7: {
                    this.menuIcons[i] = DrawUtil.loadImage("/title/title_tuichuyouxi.png");
                    break;
                }
            }
        }
        this.arrowImage = DrawUtil.loadImage("/title/title_arrow.png");
        this.pressAnyKeyImage = DrawUtil.loadImage("/title/title_renyijian.png");
        cursorAnim = new AnimatedSprite(new AssetBundle("/UI/ui.j10"));
        this.titlePage = 0;
        this.playMidi(SoundBank.tracks[0], true);
        this.applyMusicSetting();
        this.savedPosX = (this.savedPosY = -1);
    }

    private void drawSnapshot(final Graphics graphics) {
        DrawUtil.drawImage(graphics, this.snapshotImage, 0, 0);
    }

    private void drawTitle(final Graphics graphics) {
        // While loadPanelOpen is set, the title shows the frozen snapshot with the slot panel, and
        // handleTitleKeys ignores input.
        if (this.loadPanelOpen) {
            this.drawSnapshot(graphics);
            drawSlotPanel(graphics, 53, (75 + GameCanvas.frameRects[12][3]) / 2, 133, 245 - GameCanvas.frameRects[12][3] - 10);
            this.handleSaveSlotKeys();
            return;
        }
        DrawUtil.drawImage(graphics, this.titleBgImage, 0, 0);
        switch (this.titlePage) {
            case 0: {
                // The prompt blinks: it is shown when frameCounter % 8 is 5, 6 or 7.
                if (GameCanvas.frameCounter % 8 > 4) {
                    DrawUtil.drawImage(graphics, this.pressAnyKeyImage, (240 - this.pressAnyKeyImage.getWidth()) / 2, 270);
                    break;
                }
                break;
            }
            case 1: {
                // menu background slides in from the right
                int width;
                // The background slides in 30 px per frame; frameCounter is reset to 0 when this
                // page is entered.
                if ((width = GameCanvas.frameCounter * 30) > this.menuBgImage.getWidth()) {
                    width = this.menuBgImage.getWidth();
                    // The page must advance before the recursive drawTitle call below. Otherwise
                    // the nested call would reach this same branch with the same frameCounter and
                    // recurse without end. With titlePage at 2, the nested call paints the finished
                    // menu. That image is washed with white at alpha 200 and kept as the backdrop
                    // for the save-slot panel.
                    ++this.titlePage;
                    final Image image = Image.createImage(240, 320);
                    final Graphics imageGraphics = image.getGraphics();
                    this.drawTitle(imageGraphics);
                    DrawUtil.fillTranslucentRect(imageGraphics, 0, 0, image.getWidth(), image.getHeight(), 16777215, 200);
                    this.snapshotImage = image;
                }
                DrawUtil.drawImagePart(graphics, this.menuBgImage, 240 - width, 0, this.menuBgImage.getWidth() - width, 0, width, this.menuBgImage.getHeight());
                final int slideX = 240 - width;
                final int iconLeft = 240 - this.menuBgImage.getWidth() + 13;
                // Only the part of the first icon that the sliding background has uncovered is
                // drawn. Before the background reaches the icon, the icon is moved to x 240, off
                // the screen.
                int visibleWidth = this.menuIcons[0].getWidth() - slideX + iconLeft;
                int drawX = slideX;
                if (slideX < iconLeft) {
                    drawX = iconLeft;
                    visibleWidth = this.menuIcons[0].getWidth();
                }
                else if (drawX > iconLeft + this.menuIcons[0].getWidth()) {
                    drawX = 240;
                }
                DrawUtil.drawImagePart(graphics, this.menuIcons[0], drawX, 166, this.menuIcons[0].getWidth() - visibleWidth, 0, visibleWidth, this.menuIcons[0].getHeight());
                break;
            }
            case 2: {
                DrawUtil.drawImage(graphics, this.menuBgImage, 240 - this.menuBgImage.getWidth(), 0);
                if (this.menuIcons[this.titleMenuIndex] != null) {
                    DrawUtil.drawImage(graphics, this.menuIcons[this.titleMenuIndex], 240 - this.menuBgImage.getWidth() + 13, 166);
                }
                // The two arrows shift one pixel in opposite directions every four frames.
                DrawUtil.drawRegion(graphics, this.arrowImage, 240 - this.menuBgImage.getWidth() + ((GameCanvas.frameCounter % 8 > 4) ? -1 : 1), 284, this.arrowRects[1]);
                DrawUtil.drawRegion(graphics, this.arrowImage, 240 - this.arrowImage.getWidth() - 4 + ((GameCanvas.frameCounter % 8 > 4) ? 1 : -1), 260, this.arrowRects[0]);
                break;
            }
        }
        DrawUtil.drawImage(graphics, this.logoImage, 125, 15);
    }

    private void handleTitleKeys() {
        if (this.loadPanelOpen) {
            return;
        }
        switch (this.titlePage) {
            case 0: {
                if (GameCanvas.inputHandler.anyKeyPressed()) {
                    ++this.titlePage;
                    // Restarting the frame count makes the slide on page 1 begin at width 0.
                    GameCanvas.frameCounter = 0;
                }
                break;
            }
            case 2: {
                if (GameCanvas.inputHandler.isPressed(16) || GameCanvas.inputHandler.isPressed(32768)) {
                    // Previous and next wrap around the menu, and each direction accepts either of
                    // two key codes.
                    this.titleMenuIndex = ((this.titleMenuIndex - 1 < 0) ? (this.menuItemIds.length - 1) : (this.titleMenuIndex - 1));
                }
                else if (GameCanvas.inputHandler.isPressed(64) || GameCanvas.inputHandler.isPressed(65536)) {
                    this.titleMenuIndex = ((this.titleMenuIndex + 1 >= this.menuItemIds.length) ? 0 : (this.titleMenuIndex + 1));
                }
                else if (GameCanvas.inputHandler.isPressed(32) || GameCanvas.inputHandler.isPressed(262144) || GameCanvas.inputHandler.isPressed(4096)) {
                    switch (this.menuItemIds[this.titleMenuIndex]) {
                        case 0: {
                            this.releaseTitleAssets();
                            this.setScreen(1);
                            GameCanvas.scanningSlots = true;
                            this.logoImage = null;
                            GameCanvas.startTime = System.currentTimeMillis();
                            this.titleBgImage = null;
                            break;
                        }
                        case 1: {
                            // The three slots load one by one; a failing slot is logged and the
                            // rest still load.
                            for (int i = 0; i < 3; ++i) {
                                GameCanvas.scanningSlots = true;
                                try {
                                    this.loadSlot(i);
                                }
                                catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            GameCanvas.scanningSlots = false;
                            this.openSlotPanel();
                            GameCanvas.slotPanelStage = 1;
                            this.selectedIndex = 0;
                            this.loadPanelOpen = true;
                            this.savePanelOpen = false;
                            GameCanvas.cutsceneDone = false;
                            break;
                        }
                        case 2: {
                            try {
                                MainMidlet.mid.platformRequest("http://portal.example/forward.jsp?from=kjavagame&bid=4");
                            }
                            catch (Exception ex2) {
                                ex2.printStackTrace();
                            }
                            break;
                        }
                        case 3: {
                            this.setScreen(25);
                            break;
                        }
                        case 4: {
                            this.setScreen(4);
                            GameCanvas.textRenderer.reset();
                            GameCanvas.textRenderer.firstLine = 0;
                            GameCanvas.textRenderer.loadText("/script/word.txt", 0);
                            GameCanvas.textRenderer.setBounds(150, 10000);
                            this.scrollPos = 0;
                            // Holds the number of text lines that fit in 220 px, each line plus 3
                            // px spacing. For example, a 13 px line gives 220 / 16 = 13.
                            this.linesPerPage = 220 / (GameCanvas.textRenderer.getHeight() + 3);
                            this.lineCount = GameCanvas.textRenderer.getLineCount();
                            this.pageTitle = "帮助";
                            break;
                        }
                        case 5: {
                            this.setScreen(5);
                            GameCanvas.textRenderer.reset();
                            GameCanvas.textRenderer.loadText("/script/word.txt", 1);
                            GameCanvas.textRenderer.setBounds(150, 10000);
                            this.scrollPos = 0;
                            this.linesPerPage = 220 / (GameCanvas.textRenderer.getHeight() + 3);
                            this.lineCount = GameCanvas.textRenderer.getLineCount();
                            this.pageTitle = "关于";
                            break;
                        }
                        case 6: {
                            this.lastImage = DrawUtil.loadImage("/last.png");
                            GameCanvas.currentScreen = 48;
                            break;
                        }
                        case 7: {
                            GameCanvas.currentScreen = 47;
                            this.lastImage = DrawUtil.loadImage("/last.png");
                            break;
                        }
                    }
                }
                break;
            }
        }
        // Pending presses are cleared at the end of every call except the loadPanelOpen early return.
        GameCanvas.inputHandler.reset();
    }

    private void drawNotSupported(final Graphics graphics) {
        DrawUtil.fillRect(graphics, 0, 0, 240, 320, 0);
        graphics.setColor(16777215);
        graphics.drawString("not support yet", 100, 100, 20);
        if (GameCanvas.inputHandler.anyKeyPressed()) {
            this.setScreen(2);
            GameCanvas.inputHandler.reset();
        }
    }

    // Reveals the game-over text one character every ten frames, then returns to the title.
    private void drawFailMessage(final Graphics graphics) {
        final int charWidth = GameCanvas.textRenderer.stringWidth("单", (byte)0) + 2;
        // Centres four characters with a one-character gap between each, seven widths in all. For
        // example, charWidth 14 gives (240 - 98) / 2 = 71, and character k is drawn at startX + 2
        // * k * charWidth.
        final int startX = (240 - charWidth * "游戏失败".length() - charWidth * ("游戏失败".length() - 1)) / 2;
        // Step 0 only advances. Step 1 clears the screen and draws the first character. Later
        // steps draw without clearing, so the earlier characters must still be on screen.
        // Characters appear at steps 1, 10, 20 and 30, steps in between draw nothing, and step 40
        // returns to the title screen.
        switch (this.failStep) {
            case 0: {
                this.failStep = 1;
                return;
            }
            case 1: {
                DrawUtil.fillRect(graphics, 0, 0, 240, 320, 0);
                drawText(graphics, "游戏失败".substring(0, 1), startX, 160, (byte)3, this.highlightColors, true, 68);
                break;
            }
            case 10: {
                drawText(graphics, "游戏失败".substring(1, 2), startX + charWidth + charWidth, 160, (byte)3, this.highlightColors, true, 68);
                break;
            }
            case 20: {
                drawText(graphics, "游戏失败".substring(2, 3), startX + (charWidth << 1) + (charWidth << 1), 160, (byte)3, this.highlightColors, true, 68);
                break;
            }
            case 30: {
                drawText(graphics, "游戏失败".substring(3, 4), startX + charWidth * 3 + charWidth * 3, 160, (byte)3, this.highlightColors, true, 68);
                break;
            }
            case 40: {
                this.setScreen(2);
                this.loadTitleAssets();
                this.failStep = 0;
                return;
            }
        }
        ++this.failStep;
    }

    private void releaseTitleAssets() {
        this.titleBgImage = null;
        this.menuIcons = null;
        this.menuBgImage = null;
        this.pressAnyKeyImage = null;
        this.logoImage = null;
        this.snapshotImage = null;
        this.backGraphics = null;
        this.arrowImage = null;
        this.titleMenuIndex = 0;
    }

    private void drawVolume(final Graphics graphics, final int x, final int y) {
        // Bar 0 is never drawn. Bar i sits 6 * i px right of x and rises 2 * i px above y, so all
        // bars share a bottom edge; for example, bar 3 spans y-6 to y. Bars up to volumeIndex are
        // filled and later ones outlined. drawRect with height 2 * i covers the same 2 * i + 1
        // rows as the fill.
        for (int i = 1; i < this.volumeBars.length; ++i) {
            if (i <= this.volumeIndex) {
                DrawUtil.fillRect(graphics, x + i * 6, y - i * 2, 4, i * 2 + 1, 3452617);
            }
            else {
                graphics.setColor(3452617);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawRect(x + i * 6, y - i * 2, 4, i * 2);
            }
        }
    }

    private void adjustVolume() {
        // 65600 is 65536 | 64 and 32784 is 32768 | 16, the same code pairs the title menu uses for
        // next and previous.
        if (GameCanvas.inputHandler.isPressed(65600)) {
            ++this.volumeIndex;
            // The volume index wraps at both ends. A volumeBars entry of 0 clears musicOn and
            // any other value sets it; applyMusicSetting runs after every change.
            if (this.volumeIndex >= this.volumeBars.length) {
                this.volumeIndex = 0;
            }
            if (this.volumeBars[this.volumeIndex] == 0) {
                this.musicOn = false;
            }
            else {
                this.musicOn = true;
            }
            this.applyMusicSetting();
        }
        else if (GameCanvas.inputHandler.isPressed(32784)) {
            --this.volumeIndex;
            if (this.volumeIndex < 0) {
                this.volumeIndex = this.volumeBars.length - 1;
            }
            if (this.volumeBars[this.volumeIndex] == 0) {
                this.musicOn = false;
            }
            else {
                this.musicOn = true;
            }
            this.applyMusicSetting();
        }
    }

    private static void drawSprite(final Graphics graphics, final Image image, final short[] rect, final int x, final int y, final int transform) {
        drawRotatedImage(graphics, image, rect[0], rect[1], rect[2], rect[3], x, y, transform);
    }

    // Moves the unit one step along its path toward the given tile, computing the path first if needed.
    public static void moveToward(final Unit unit, final int tileX, final int tileY, final int speed) {
        // A non-positive speed, or a target with no positive tile coordinate, counts as already
        // arrived.
        if (speed > 0 && (tileX > 0 || tileY > 0)) {
            if (unit.path == null) {
                if (unit.posX == ColorScheme.tileToPixelX(tileX) && unit.posY == ColorScheme.tileToPixelY(tileY)) {
                    unit.arrived = 1;
                    return;
                }
                ColorScheme.findPath(unit, tileX, tileY, 16);
                // A null or empty result returns without setting arrived, so the search runs again
                // on the next call.
                if (unit.path == null) {
                    return;
                }
                if (unit.path.size() == 0) {
                    return;
                }
                // The path is consumed from its end: the last element is always the next node to
                // walk to, and it is removed on arrival.
                unit.pathNode = (int[])unit.path.elementAt(unit.path.size() - 1);
                unit.targetX = ColorScheme.tileToPixelX(unit.pathNode[0]);
                unit.targetY = ColorScheme.tileToPixelY(unit.pathNode[1]);
            }
            else {
                if (unit.posX == unit.targetX && unit.posY == unit.targetY) {
                    if (unit.path != null && unit.path.size() > 0) {
                        unit.path.removeAt(unit.path.size() - 1);
                    }
                    if (unit.path != null && unit.path.size() > 0) {
                        unit.pathNode = (int[])unit.path.elementAt(unit.path.size() - 1);
                        unit.targetX = ColorScheme.tileToPixelX(unit.pathNode[0]);
                        unit.targetY = ColorScheme.tileToPixelY(unit.pathNode[1]);
                    }
                    else {
                        unit.arrived = 1;
                        unit.path = null;
                    }
                }
                else if (unit.posX == unit.targetX && unit.posY != unit.targetY) {
                    unit.setAction(1);
                    // Direction codes here and in setFacing are 0 for increasing y, 3 for
                    // decreasing y, 2 for increasing x and 1 for decreasing x.
                    if (unit.posY < unit.targetY) {
                        unit.posY += speed;
                        unit.direction = 0;
                    }
                    else {
                        unit.posY -= speed;
                        unit.direction = 3;
                    }
                    // Snaps to the target once less than one step remains, so an overshooting step
                    // is pulled back onto the node. For example, at speed 4 and 3 px short, the
                    // step lands 1 px past and is snapped.
                    if (unit.posY - unit.targetY < speed && unit.posY - unit.targetY > -speed) {
                        unit.posY = unit.targetY;
                    }
                }
                else if (unit.posX != unit.targetX && unit.posY == unit.targetY) {
                    unit.setAction(1);
                    if (unit.posX < unit.targetX) {
                        unit.posX += speed;
                        unit.direction = 2;
                    }
                    else {
                        unit.posX -= speed;
                        unit.direction = 1;
                    }
                    if (unit.posX - unit.targetX < speed && unit.posX - unit.targetX > -speed) {
                        unit.posX = unit.targetX;
                    }
                }
                else {
                    // A diagonal step moves half the speed on each axis, without snapping. The y
                    // direction is set last, so a diagonal move always faces vertically.
                    unit.setAction(1);
                    if (unit.posX < unit.targetX) {
                        unit.posX += speed / 2;
                        unit.direction = 2;
                    }
                    else {
                        unit.posX -= speed / 2;
                        unit.direction = 1;
                    }
                    if (unit.posY < unit.targetY) {
                        unit.posY += speed / 2;
                        unit.direction = 0;
                    }
                    else {
                        unit.posY -= speed / 2;
                        unit.direction = 3;
                    }
                }
            }
        }
        else {
            unit.arrived = 1;
        }
    }

    public static void setFacing(final Unit unit) {
        // The axis with the larger change decides the facing; equal changes face vertically.
        if (Math.abs(unit.destY - unit.startY) < Math.abs(unit.destX - unit.startX)) {
            if (unit.destX > unit.startX) {
                unit.direction = 2;
            }
            else {
                unit.direction = 1;
            }
        }
        else if (unit.destY > unit.startY) {
            unit.direction = 0;
        }
        else {
            unit.direction = 3;
        }
        unit.setAction(1);
    }
	/**
	 * Direction codes are 0 = +y, 1 = -x, 2 = +x, 3 = -y. Within 16 px horizontally the unit turns
	 * vertically toward the player; otherwise it turns horizontally.
	 */
	public final void updateFacing( Unit unit ) {
		if( !unit.canTurn ) return;
		unit.action = 12;
		if( Math.abs( this.player.posX - unit.posX ) < 16 ) {
			if( this.player.posY < unit.posY ) {
				unit.direction = 3;
			}
			else unit.direction = 0;
		}
		else if( this.player.posX < unit.posX ) unit.direction = 1;
		else unit.direction = 2;
	}

	public static void moveActorTo( Unit unit, int destX, int destY, int speed, int mouse, int type ){
		unit.startX = unit.posX;
		unit.startY = unit.posY;
		unit.destX = destX;
		unit.destY = destY;
		unit.moveStep = 0;
		// Integer division, so the step count rounds down: a distance of 100 at speed 8 gives 12
		// steps. A distance shorter than speed gives 0 steps, so the unit lands on the target at
		// the next update. A speed of 0 throws.
		unit.moveSteps = DrawUtil.distance( unit.startX, unit.startY, unit.destX, unit.destY ) / speed;
		unit.moveType = type;
		if( type == 0 ) setFacing( unit );
	}

	/**
	 * 更新角色移动
	 */
	public static boolean stepMovement( Unit unit ){
		// A moveSteps of -1 means no move is in progress; it is set when a move completes.
		if( unit.moveSteps == -1 ) return true;
		unit.moveStep++;
		if( unit.moveStep >= unit.moveSteps ) {
			unit.posX = unit.destX;
			unit.posY = unit.destY;
			unit.moveSteps = -1;
			if( unit.moveType == 1 ){
				unit.sprite.setAnimation( unit.animIndex, 0, ( byte ) 3 );
			}
			else unit.setAction( 0 );
			unit.moving = false;
			return true;
		}
		// Multiplying before dividing keeps precision. For example, start 0, destination 100, 10
		// steps and step 3 give 30. The step-count check above runs first, so this never divides
		// by zero.
		unit.posX = unit.startX + ( unit.destX - unit.startX ) * unit.moveStep / unit.moveSteps;
		unit.posY = unit.startY + ( unit.destY - unit.startY ) * unit.moveStep / unit.moveSteps;
		return false;
	}

	/**
	 * 游戏主绘制逻辑
	 */
	private void paintGame( Graphics g )
	{
		// While this box is active it owns the whole screen, and the map is not painted.
		if( messageBox.pictureActive )
		{
			updateWipe( g );

			DrawUtil.fillRect( g, 0, 0, 240, 320, 0 );
			switch( messageBox.phase )
			{
				case 0:
					DrawUtil.drawImage( g, messageBox.image, messageBox.imageX, messageBox.imageY );
					// Stops the image once its right edge reaches the 240 px screen edge, then
					// shows it centred in phase 2.
					if( messageBox.imageX < 240 - messageBox.image.getWidth() )
					{
						messageBox.phase = 2;
						messageBox.imageX = 240 - messageBox.image.getWidth();
					}
					break;
				case 1:
					DrawUtil.fillRect( g, 0, 0, 240, 320, 16777215 );
					messageBox.phase = 2;
					break;
				case 2:
					DrawUtil.drawImage( g, messageBox.image, ( 240 - messageBox.image.getWidth() ) / 2, messageBox.imageY );
					break;
			}
			fillScreen( colorScheme.fadeActive );
			return;
		}
		if( !savePanelOpen && !shopOpen && !loadPanelOpen && !inCutscene && ( failStep == 0 ) && ( dataLoader.state == DataLoader.IDLE ) )
		{
			if( target != null ) colorScheme.follow( target );
			colorScheme.drawBackground( g );
		}

		// Phase 0 grows the black bars, phase 1 holds them, and phase 2 shrinks them. The end of
		// phase 2 raises exitFlag, which is handled once the dialog is done.
		switch( transitionPhase )
		{
			case 0:
				transitionStep++;
				DrawUtil.fillRect( screenGraphics, 0, 0, 240, transitionHeight * transitionStep / transitionSteps, 0 );
				DrawUtil.fillRect( screenGraphics, 0, 320 - ( transitionHeight * ( transitionStep / transitionSteps ) ), 240, 320, 0 );
				if( transitionStep >= transitionSteps )
				{
					transitionPhase++;
				}
				break;
			case 1:
				DrawUtil.fillRect( screenGraphics, 0, 0, 240, transitionHeight, 0 );
				DrawUtil.fillRect( screenGraphics, 0, 320 - transitionHeight, 240, transitionHeight, 0 );
				break;
			case 2:
				transitionStep--;
				DrawUtil.fillRect( screenGraphics, 0, 0, 240, transitionHeight * transitionStep / transitionSteps, 0 );
				DrawUtil.fillRect( screenGraphics, 0, 320 - ( transitionHeight * ( transitionStep / transitionSteps ) ), 240, 320, 0 );
				if( transitionStep < 0 )
				{
					transitionPhase = 0;
					exitFlag = true;
				}
				break;
		}
		if( failStep != 1 )
		{
			colorScheme.paintLayer( g, 3, 3 );
		}
		fillScreen( colorScheme.fadeActive );

		if( inCutscene ) drawCutscene( g, pendingAction );

		updateWipe( g );

		if( !sceneBox.isDone() )
		{
			// On failure, only the dialog advances until it finishes, then state 38 is entered.
			if( failStep == 1 )
			{
				sceneBox.update();
				return;
			}

		}
		else
		{
			cutsceneDone = false;
			// Once the dialog is done, held bars start to retract.
			if( transitionPhase == 1 )
			{
				transitionPhase = 2;
			}
			if( ( pendingMessage != null ) && ( pendingMessage.equals( exitSceneName1 ) || pendingMessage.equals( exitSceneName2 ) ) )
			{
				// Clearing these references drops the map and battle images before the title
				// assets are loaded.
				storyStage = heroName = null;
				releaseMapResources();
				iconSheet = mapOnlyImage = helpImage = tpCommonImage = tpMapOnlyImage = conversationImage = padImage = heroFaceImage = null;
				cursorAnim = null;
				digitSheet = backImage = null;

				loadTitleAssets();
				setScreen( 0 );

				pendingMessage = "";
				playerReady = false;
				applyMusicSetting();
				transitionPhase = 0;

			}
			else
			{
				if( failStep == 1 )
				{
					setScreen( 38 );
					return;
				}

				if( exitFlag )
				{
					// NPCs are put back at the midpoint of their x1..x2 and y1..y2 ranges before
					// returning to state 10.
					for( int i = 0; i < mapEntries.size(); i++ )
					{
						( ( Npc ) mapEntries.elementAt( i ) ).posX = ( ( ( Npc ) mapEntries.elementAt( i ) ).x1 + ( ( Npc ) mapEntries.elementAt( i ) ).x2 ) / 2;
						( ( Npc ) mapEntries.elementAt( i ) ).posY = ( ( ( Npc ) mapEntries.elementAt( i ) ).y1 + ( ( Npc ) mapEntries.elementAt( i ) ).y2 ) / 2;
					}
					setScreen( 10 );
					cutsceneDone = true;
				}

			}
		}
	}

	/**
	 * 处理玩家输入
	 */
	private void handleGameKeys()
	{
		// The decrement runs before the test, so a cooldown of n blocks input for n-1 frames; a
		// cooldown of 1 blocks none.
		if( cooldown > 0 )
		{
			cooldown--;
		}
		if( ( locked || savePanelOpen || actionPending || shopOpen || inCutscene || inEvent || isLoading ) || ( cooldown > 0 ) )
		{
			return;
		}

		movement:
		{
			// Free movement can only be toggled when freeMoveUnlocked is set. It is switched off only
			// while the player stands on a passable tile, so normal walking never starts inside a
			// wall.
			if( inputHandler.isPressed( 512 ) )
			{
				// 未开启时本帧跳过移动处理
				if( !freeMoveUnlocked )
				{
					break movement;
				}
				if( !freeMove )
				{
					freeMove = true;
					player.setAction( 17 );

					// Actors left facing the player by updateFacing (action 12) return to idle,
					// except stationary ones.
					for( int i = 0; i < actorList.size(); i++ )
					{
						( ( Unit ) actorList.elementAt( i ) ).nearby = false;
						if( ( ( Unit ) actorList.elementAt( i ) ).action == 12 && ( ( Unit ) actorList.elementAt( i ) ).stationary == false )
							( ( Unit ) actorList.elementAt( i ) ).action = 0;
					}
				}
				else if( isWalkable() )
				{
					freeMove = false;
					player.setAction( 0 );
				}
			}

			if( freeMove )
			{

				if( inputHandler.isHeld( 131328 ) )
				{
					player.direction = 0;
					if( player.posY + 8 >= colorScheme.mapHeight ) player.posY = colorScheme.mapHeight;
					else player.posY += 8;

				}
				else if( inputHandler.isHeld( 16388 ) )
				{
					player.direction = 3;
					if( player.posY - player.sprite.frameHeight( 3 ) - 8 + 10 <= -25 ) player.posY = player.sprite.frameHeight( 3 ) + 8 - 10 - 25;
					else player.posY -= 8;

				}
				else if( inputHandler.isHeld( 32784 ) )
				{
					player.direction = 1;
					// Keeps half the sprite width inside the left map edge; a 24 px frame stops at
					// x = 12.
					if( player.posX - ( player.sprite.frameWidth( 1 ) / 2 ) - 8 <= 0 ) player.posX = player.sprite.frameWidth( 1 ) / 2;
					else player.posX -= 8;
				}
				else if( inputHandler.isHeld( 65600 ) )
				{
					player.direction = 2;
					if( player.posX + ( player.sprite.frameWidth( 2 ) / 2 ) + 8 >= colorScheme.mapWidth ) player.posX = colorScheme.mapWidth
							- ( player.sprite.frameWidth( 2 ) / 2 );
					else player.posX += 8;

				}
				player.setAction( 17 );
			}
			else
			{
				if( inputHandler.isHeld( 131328 ) ) walkPlayer( 0 );
				else if( inputHandler.isHeld( 16388 ) ) walkPlayer( 3 );
				else if( inputHandler.isHeld( 32784 ) ) walkPlayer( 1 );
				else if( inputHandler.isHeld( 65600 ) ) { walkPlayer( 2 ); }
				else { if( player.action != 14 ) player.setAction( 0 ); }
			}
		}

		if( inputHandler.isPressed( 262176 ) )
		{
			if( !actionPending )
			{
				// Only the first nearby actor is handled. Showing a dialog sets actionPending,
				// which blocks all input until it is cleared.
				for( int i = 0; i < actorList.size(); i++ )
				{
					if( ( ( Unit ) actorList.elementAt( i ) ).nearby )
					{
						switch( ( ( Unit ) actorList.elementAt( i ) ).kind )
						{
							case 0:
								if( ( ( Unit ) actorList.elementAt( i ) ).dialog != null ) {
									messageBox.show( ( ( Npc ) actorList.elementAt( i ) ).messages[0] );
									actionPending = true;
								} else {
									selectActor( i );
								}
								break;
							case 1:
							case 2:
							default:
								selectActor( i );
								break;
							case 3:
								selectActor( i );
								openBox( ( ( Unit ) actorList.elementAt( i ) ).id );
								break;
							case 4:
								selectActor( i );
								openBox( ( ( Unit ) actorList.elementAt( i ) ).id );
								break;
						}
						break;
					}
				}
			}
		}
		else if( inputHandler.isPressed( 4096 ) )
		{
			setScreen( 16 );
			menuOpen = true;
			loadMenuResources();
		}
		else if( inputHandler.isPressed( 8192 ) )
		{
			setScreen( 15 );
			menuOpen = true;
			loadMenuResources();
		}
		else
		{
			boolean found = false;

			if( mapEntries != null && !freeMove && !shopOpen && !savePanelOpen && !boxOpening )
			{
				for( int entryIndex = 0; entryIndex < mapEntries.size(); entryIndex++ )
				{
					// Only entries that are neither disabled nor triggered, and within 14 px,
					// trigger. The entry is marked pending so the battle outcome can later mark it
					// done.
					if( ( !( ( Npc ) mapEntries.elementAt( entryIndex ) ).disabled && !( ( Npc ) mapEntries.elementAt( entryIndex ) ).triggered )
							&& ( DrawUtil.distance( player.posX, player.posY, ( ( Unit ) mapEntries.elementAt( entryIndex ) ).posX, ( ( Unit ) mapEntries.elementAt( entryIndex ) ).posY ) <= 14 ) )
					{
						if( ( ( Npc ) mapEntries.elementAt( entryIndex ) ).id == -12 )
						{
							leaderEncounter = true;
						}
						else
						{
							leaderEncounter = false;
						}

						( ( Npc ) mapEntries.elementAt( entryIndex ) ).activate();
						( ( Npc ) mapEntries.elementAt( entryIndex ) ).pending = true;
						found = true;
						break;
					}

				}

				if( found )
				{
					afterFadeAction = 2;
					startWipeWithFlag( 0, 0, 0, false );
				}
			}
		}

		// Units of type 906 cycle between animations 0 and 1. Animation 1 hurts the party once per
		// cycle when the player is within 10 px after frame 1. hazardHitDone stops repeat hits and is
		// reset when the animation returns to frame 0.
		if( !freeMove && !shopOpen && !savePanelOpen && !boxOpening )
		{
			for( int i = 0; i < actorList.size(); i++ )
			{
				Unit actor;
				if( ( actor = ( Unit ) actorList.elementAt( i ) ).typeId == 906 && player != null )
				{
					if( actor.sprite.getAnimation() == 0 )
					{
						if( DrawUtil.distance( player.posX, player.posY, actor.posX, actor.posY ) <= 15 )
						{
							actor.sprite.changeAnimation( ( byte ) 1 );
							actor.direction = 1;
						}
						continue;
					}
					if( actor.sprite.getAnimation() == 1 )
					{
						if( actor.sprite.getFrame() == 0 )
						{
							actor.sprite.setAnimation( 0, ( byte ) 3 );
							actor.direction = 0;
							hazardHitDone = false;
						}
						if( !hazardHitDone && actor.sprite.getFrame() > 1 && DrawUtil.distance( player.posX, player.posY, actor.posX, actor.posY ) <= 10 )
						{
							hazardHitDone = true;
							for( int heroIndex = 0; heroIndex < partyList.size(); heroIndex++ )
							{
								Hero hero;
								// Each hero loses 10 hp but is never brought below 1: 25 becomes
								// 15, and 10 becomes 1.
								if( ( hero = ( Hero ) partyList.elementAt( heroIndex ) ).hp > 10 )
								{
									hero.hp -= 10;
								}
								else
								{
									hero.hp = 1;
								}
							}

							// The red flash is drawn straight to the screen, not to the frame's
							// graphics.
							DrawUtil.fillTranslucentRect( screenGraphics, 0, 0, 240, 320, 0xFF0000, 144 );
							if( Assets.numberImage == null ) Assets.numberImage = DrawUtil.loadImage( "/ui_num.png" );
						}

					}
				}
			}
		}
	}

	private void startBattle( boolean scripted, int[] partyIds, int[] monsterIds )
	{
		hasEvent = scripted;
		// A first id of 1001 means no fixed party: the current battle team is used. partyIds must
		// not be empty.
		if( partyIds[0] == 1001 ) this.battlePartyIds = null;
		else this.battlePartyIds = partyIds;
		this.battleMonsterIds = monsterIds;

		setScreen( 12 );
		this.battle.autoBattle = this.autoMove;
	}

	public static String findBattleBackgroundPath()
	{
		// Drops the first 5 and last 4 characters of mapName, so mapName needs at least 9
		// characters. This substring lies outside the try block.
		String mapKey = colorScheme.mapName.substring( 5, colorScheme.mapName.length() - 4 );
		try
		{
			// mapDescriptions is read as rows of uiPathStride entries, with column 0 as the key
			// and column 3 as the image name. A partial trailing row is ignored, and a missing
			// match falls back to the default image.
			for( int i = 0; i < mapDescriptions.length / uiPathStride; i++ )
			{
				if( mapKey.equals( mapDescriptions[ i * uiPathStride ] ) )
				{
					return "/UI/" + mapDescriptions[uiPathStride * i + 3] + ".png";
				}
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		return "/UI/b1.png";
	}



	public final void setNpcsVisible( boolean visible )
	{
		for( int i = 0; i < mapEntries.size(); i++ )
		{
			( ( Npc ) mapEntries.elementAt( i ) ).hidden = !visible;
			// Hiding also disables the entries, but showing them does not re-enable them.
			if( !visible )
			{
				( ( Npc ) mapEntries.elementAt( i ) ).disabled = true;
			}
		}
	}

	private void drawDamageNumbers( Graphics g )
	{
		for( int i = 0; i < damageTimers.length; i++ )
		{
			if( damageTimers[i] > 0 )
			{
				damageTimers[i]--;
				// The number is drawn 20 px above the sprite plus the remaining timer, so it rises
				// as the timer runs down.
				battle.drawNumber( g, 10, this.player.posX - ColorScheme.cameraX, this.player.posY - ColorScheme.cameraY - this.player.sprite.frameHeight( this.player.animIndex ) - 20 + damageTimers[i], 1,
						0 );
			}
		}
	}

	private void updateBattle( Graphics g )
	{
		int i;
		battle.paint( g );
		battle.handleKeys( inputHandler );
		drawWipe( g );
		// Only victory clears the matching map-object cells. An escape just marks the pending
		// encounters done, and any other outcome goes to state 38.
		if( Assets.finished )
		{
			player.loadSprite( 2 );
			if( Assets.victory )
			{
				setScreen( 14 );
				for( i = 0; i < mapEntries.size(); i++ )
				{
					Npc npc;
					if( ( npc = ( Npc ) mapEntries.elementAt( i ) ).pending )
					{
						npc.pending = false;
						npc.done = true;
						for( int objIndex = 0; objIndex < colorScheme.mapObjects.size(); objIndex++ )
						{
							MapObject obj;
							if( ( obj = ( MapObject ) colorScheme.mapObjects.elementAt( objIndex ) ).mapName.equals( colorScheme.mapName ) )
							{
								for( int cellIndex = 0; cellIndex < obj.coords.length / 2; cellIndex++ )
								{
									// coords holds x,y pairs in tile units. The NPC's tile is the
									// midpoint of its x1..x2 range divided by 16, so x1=32 and
									// x2=64 give 48/16 = 3.
									if( !obj.cleared[cellIndex] && ( npc.x2 + npc.x1 ) / 32 == obj.coords[cellIndex << 1] && ( npc.y2 + npc.y1 ) / 32 == obj.coords[( cellIndex << 1 ) + 1] )
									{
										obj.cleared[cellIndex] = true;
									}
								}

							}
						}

					}
				}

			}
			else if( Assets.escaped )
			{
				setScreen( 14 );
				for( i = 0; i < mapEntries.size(); i++ )
				{
					if( ( ( Npc ) mapEntries.elementAt( i ) ).pending )
					{
						( ( Npc ) mapEntries.elementAt( i ) ).pending = false;
						( ( Npc ) mapEntries.elementAt( i ) ).done = true;
					}
				}

			}
			else
			{
				setScreen( 38 );
			}
			return;
		}
	}

	private void walkPlayer( int dir ) {

		int step = 6;
		poisonTimer--;
		player.direction = dir;
		boolean canMove = false;
		// A 6 px step is tried first, then 2 px. When tryMove returns true the step is taken. If
		// neither step works, a slope may be climbed at 2 px per frame; otherwise the player
		// slides 4 px.
		if( this.colorScheme.tryMove( this.player, 6, this.player.direction, 12, 5 ) ) {
			canMove = true;
		} else if( this.colorScheme.tryMove( this.player, 2, this.player.direction, 12, 5 ) ) {
			canMove = true;
			step = 2;
		}
		if( canMove ) {
			switch( dir ) {
				case 0:
					this.player.posY += step;
					break;
				case 1:
					this.player.posX -= step;
					break;
				case 2:
					this.player.posX += step;
					break;
				case 3:
					this.player.posY -= step;
					break;
			}
			this.player.setAction( 1 );
			this.player.sprite.setAnimation( this.player.animIndex, ( byte ) 0 );
		} else {
			int slope = this.colorScheme.slopeAt( this.player, this.player.direction, step );
			if( slope > 0 ) {
				if( this.colorScheme.climb( this.player, slope, 2 ) ) {
					switch( dir ) {
						case 0:
							this.player.posY += 2;
							break;
						case 1:
							this.player.posX -= 2;
							break;
						case 2:
							this.player.posX += 2;
							break;
						case 3:
							this.player.posY -= 2;
							break;
					}
					this.player.setAction( 16 );
				} else {
					this.colorScheme.slide( this.player, 4, dir );
					this.player.setAction( 1 );
				}
			} else {
				this.colorScheme.slide( this.player, 4, dir );
				this.player.setAction( 1 );
			}
		}
	}

	public final boolean isWalkable() {
		// Map tiles are 16 px square.
		return colorScheme.isPassable( this.player.posX / 16, this.player.posY / 16 );
	}
    private void stepBattleLoading(Graphics graphics) {
        drawLoading(graphics);
        switch (this.loadProgress) {
            case 1:
                this.musicHeld = true;
                this.applyMusicSetting();
                hardMode = false;
                this.loadProgress = 8;
                break;
            case 10:
                // The map scene is torn down before the battle tables load, which keeps both from
                // being in memory at once.
                releaseMapResources();
                padImage = null;
                tpMapOnlyImage = null;
                messageBox.faceImage = null;
                messageBox.panelImage = null;
                this.loadProgress = 18;
                break;
            case 20:
                enemyData = DrawUtil.loadShorts("/script/enemy");
                DrawUtil.loadColorTable("/script/color.txt");
                enemyDescriptions = DrawUtil.readLines("/script/enemy_des.txt");
                enemyGroups = DrawUtil.loadTable("/script/mons.txt");
                this.loadProgress = 38;
                break;
            case 40:
                if (battleMonsterIds != null) {
                    this.battleMonsters = new ObjectList();
                    for (int i = 0; i < battleMonsterIds.length; i++) {
                        this.battleMonsters.add(new Monster(battleMonsterIds[i]));
                    }
                    // The boss row is copied from enemyData, and its model path and description
                    // are looked up by id. If an id repeats, the last match wins. battleMonsterIds must
                    // not be empty here.
                    if (this.battleMonsterIds[0] == 3009) {
                        for (int i = 0; i < enemyData.length / Monster.dataLength; i++) {
                            if (enemyData[i * Monster.dataLength] == 2072) {
                                this.bossData = new short[Monster.dataLength];
                                for (int j = 0; j < Monster.dataLength; j++) {
                                    this.bossData[j] = enemyData[i * Monster.dataLength + j];
                                }
                            }
                        }
                        this.enemyModelPath = new StringBuffer().append("/enemy/").append(padId(2072, 3)).append(".j10").toString();
                        // enemyDescriptions holds triples, with the id at i*3 and the description
                        // at i*3+1.
                        for (int i = 0; i < enemyDescriptions.length / 3; i++) {
                            if ((Integer.parseInt(enemyDescriptions[i * 3])) == 2072) {
                                this.enemyDescription = enemyDescriptions[i * 3 + 1];
                            }
                        }
                    }
                } else {
                    // 未指定怪物时，按队伍人数随机决定怪物数量
                    int monsterCount = 1;
                    int roll = DrawUtil.random(0, 100);
                    // With leaderEncounter set, the count is fixed by party size: 1 gives 2, 2 gives 3,
                    // and 3 or more gives 4. A size of 0 keeps 1.
                    if (leaderEncounter) {
                        if (this.partyList.size() == 1) {
                            monsterCount = 2;
                        } else if (this.partyList.size() == 2) {
                            monsterCount = 3;
                        } else if (this.partyList.size() >= 3) {
                            monsterCount = 4;
                        }
                    } else if (this.partyList.size() == 1) {
                        if (roll <= this.tier1Chance) {
                            monsterCount = 1;
                        } else if ((roll > this.tier1Chance)
                                && (roll <= this.tier1Chance + this.tier1Range)) {
                            monsterCount = 2;
                        }
                    } else if (this.partyList.size() == 2) {
                        if (roll <= this.tier2Chance) {
                            monsterCount = 2;
                        } else if ((roll > this.tier2Chance)
                                && (roll <= this.tier2Chance + this.tier2Range)) {
                            monsterCount = 3;
                        } else if (roll <= this.tier2Chance + this.tier2Range) {
                            monsterCount = 4;
                        }
                    } else if (roll <= 0) {
                        monsterCount = 2;
                    } else if ((roll > 0)
                            && (roll <= this.tier3Chance)) {
                        monsterCount = 3;
                    } else if ((roll > this.tier3Chance)
                            && (roll <= this.tier3Chance + this.tier3Range)) {
                        monsterCount = 4;
                    }

                    // The key drops the first five and last four characters of currentMapPath, so
                    // the path must be at least nine characters long. The remainder must equal
                    // column 0 of a row in enemyGroups.
                    buildEnemyGroup(currentMapPath.substring(5, currentMapPath.length() - 4),
                                    leaderEncounter, monsterCount);
                }
                System.gc();
                this.loadProgress = 58;
                break;
            case 60:
                if (heroData == null) {
                    heroData = DrawUtil.loadShorts("/script/hero");
                }
                this.battleParty = new ObjectList();
                if (battlePartyIds != null) {
                    // elementAt(i) assumes each id in battlePartyIds matched exactly one hero, in the same order.
                    // An id that matches no hero or several heroes shifts later indexes.
                    for (int i = 0; i < this.battlePartyIds.length; i++) {
                        for (int j = 0; j < this.heroes.size(); j++) {
                            if (((Hero) this.heroes.elementAt(j)).id == this.battlePartyIds[i]) {
                                this.battleParty.add(this.heroes.elementAt(j));
                                ((Hero) this.battleParty.elementAt(i)).loadSprite(3);
                            }
                        }
                    }
                } else {
                    rebuildTeam();
                    for (int i = 0; i < this.battleTeam.size(); i++) {
                        this.battleParty.add(this.battleTeam.elementAt(i));
                    }
                    // With a three-member party led by typeId 1001, the first two positions swap
                    // before the battle.
                    if ((((Hero) this.battleParty.elementAt(0)).typeId == 1001)
                        && (this.battleParty.size() == 3)) {
                        this.battleParty.swap(0, 1);
                    }
                    for (int i = 0; i < this.battleParty.size(); i++) {
                        ((Hero) this.battleParty.elementAt(i)).loadSprite(3);
                    }
                }
                // The hero table is kept only while this step runs and is reloaded on the next
                // entry if needed.
                heroData = null;
                // This lands on 78, which the shared increment turns into 79, so case 80 runs two
                // frames later, like the other steps.
                this.loadProgress +=
                        18;
                break;
            case 80:
                battleBackground = DrawUtil.loadImage(ColorScheme.battleBackgroundPath);
                screenFont =
                        loadFont(true);
                loadProgress = 99;
                break;
            case 100:
            // This sets 0, which the shared increment below turns into 1.
            this.loadProgress = 0;
            // These flags must be set before start, because start receives the lists that are
            // cleared right after.
            this.battle.scripted = this.hasEvent;
            this.battle.autoBattle = this.autoMove;
            this.battle.start(this.battleBackground, this.battleParty,
                           this.battleMonsters);
            // The battle now holds the party and monster lists, so these references are dropped to
            // let System.gc reclaim them.
            this.battleMonsters = null;
            this.battleParty = null;
            System.gc();
            this.setScreen(11);
            inputHandler.reset();
            switch (afterFadeAction) {
                case 2:
                    playMidi(GameConfig.musicNames[1], true);
                    break;
                case 3:
                    playMidi(GameConfig.musicNames[1], true);
                    break;
                case 4:
                    playMidi(GameConfig.musicNames[1], true);
                    messageBox.visible = true;
                    break;
                default:
                    break;
        }
            this.musicHeld = false;
            this.applyMusicSetting();
            break;
        }
        ++this.loadProgress;
    
    }

    private void stepMapTransition(Graphics graphics) {
        drawLoading(graphics);
        switch (this.loadProgress) {
            case 1:
                this.musicHeld = true;
                applyMusicSetting();
                screenFont = null;
                this.loadProgress = 8;

                break;
            case 10:
                enemyDescriptions = null;
                battleBackground = null;
                monsterStats = null;
                AssetBundle.release();
                ObjectList poisonMessages = new ObjectList();
                for (int i = 0; i < this.partyList.size(); i++) {
                    // Every entry with status 2 is cast to Hero, so partyList must contain only
                    // heroes.
                    if (((Unit) this.partyList.elementAt(i)).status == 2) {
                        poisonMessages.add(new StringBuffer().append(((Hero) this.partyList.elementAt(i)).name).append("中毒了！").toString());
                    }
                }
                this.battleCount += 1;
                if (poisonMessages.size() > 0) {
                    this.animating = true;
                    // A poison message starts the poison effect after a short delay.
                    this.poisonTimer = 3;
                    this.poisonActive = true;
                    messageBox.show(poisonMessages, 20, 0);
                }
                // Scripted battles give no reward item.
                if (!this.battle.scripted) {
                    addItem(-1, this.battle.rewardGold);
                }
                this.hasEvent = false;
                this.autoMove = false;
                this.bossData = null;
                this.enemyModelPath = null;
                this.enemyDescription = null;
                System.gc();
                this.loadProgress = 28;
                break;
            case 30:
                // Map text is loaded once and kept across transitions.
                if (mapDescriptions== null) {
                    mapDescriptions =  DrawUtil.readLines("/script/map_des.txt");
                    mapColors =  DrawUtil.readLines("/script/map_color.txt");
                }
                // hardMode is read from the scheme before load replaces the map. 240 by 320
                // matches the screen size used elsewhere in this class.
                hardMode = colorScheme.getMode() == 2;
                colorScheme.load(currentMapPath, 240, 320);
                arrowAnimation= new AnimatedSprite(new AssetBundle("/UI/arrow.j10"));
                shadowImage = DrawUtil.loadImage("/UI/shadow_map.png");
                tpMapOnlyImage = DrawUtil.loadImage("/UI/ui_tp_maponly.png");
                mapOnlyImage= DrawUtil.loadImage("/UI/ui_maponly.png");
                helpImage = DrawUtil.loadImage("/UI/help.png");
                this.loadProgress = 58;
                break;
            case 60:
                if (heroData == null) {
                    heroData = DrawUtil.loadShorts("/script/hero");
                }
                colorScheme.actors = new ObjectList();
                for (int i = 0; i < this.actorList.size(); i++) {
                    // typeId 1001 to 1999 marks a hero, and every other value is treated as an
                    // Npc.
                    if ((((Unit) this.actorList.elementAt(i)).typeId < 1001)
                        || (((Unit) this.actorList.elementAt(i)).typeId > 1999)) {
                        ((Npc) this.actorList.elementAt(i)).reset();
                        colorScheme.addNpc((Npc) this.actorList.elementAt(i));
                        if (((Npc) this.actorList.elementAt(i)).sprite != null) {
                            ((Npc) this.actorList.elementAt(i)).setDirection(((Npc) this.actorList.elementAt(i)).direction);
                            ((Npc) this.actorList.elementAt(i)).sprite.setAnimation(
                                    ((Npc) this.actorList.elementAt(i)).action, 0,
                                    ((Npc) this.actorList.elementAt(i)).loopMode);
                        }
                    } else {
                        ((Hero) this.actorList.elementAt(i)).loadSprite(2);
                        colorScheme.addHero((Hero) this.actorList.elementAt(i));
                        if (((Hero) this.actorList.elementAt(i)).id == this.player.id) {
                            this.isLeaderIncluded = true;
                        }
                        ((Hero) this.actorList.elementAt(i)).setDirection(((Hero) this.actorList.elementAt(i)).direction);
                        ((Hero) this.actorList.elementAt(i)).sprite.setAnimation(
                                ((Hero) this.actorList.elementAt(i)).action, 0,
                                ((Hero) this.actorList.elementAt(i)).loopMode);
                    }
                }
                // The leader is added only if actorList did not already contain it. The flag is
                // cleared afterwards so the next transition starts fresh.
                if (!this.isLeaderIncluded) {
                    this.player.loadSprite(2);
                    colorScheme.addHero(this.player);
                }
                this.isLeaderIncluded = false;
                for (int i = 0; i < this.mapEntries.size(); i++) {
                    ((Npc) this.mapEntries.elementAt(i)).reset();
                    colorScheme.addNpc((Npc) this.mapEntries.elementAt(i));
                }
                this.loadProgress = 98;
                break;
            case 100:
                // exitFlag selects state 10, and otherwise state 34 is used.
                setScreen((this.exitFlag) ? 10 : 34);
                saveManager.update();
                this.loadProgress = 0;
                startWipeWithFlag(0, 0, 1, false);
                this.musicHeld = false;
                playMidi(this.previousMusic, true);
                applyMusicSetting();
                this.afterFadeAction = 1;
                break;
        }
        ++this.loadProgress;
    }

    /**
     * 释放地图场景相关资源
     */
    private void releaseMapResources() {
        arrowAnimation = null;
        shadowImage = null;
        colorScheme.clear();
        for (int i = 0; i < this.actorList.size(); i++) {
            ((Unit) this.actorList.elementAt(i)).sprite = null;
        }
        for (int i = 0; i < this.mapEntries.size(); i++) {
            ((Unit) this.mapEntries.elementAt(i)).sprite = null;
        }
        this.player.sprite = null;
        this.animator = null;
        AssetBundle.release();
        System.gc();
    }




    
    private void buildEnemyGroup(String key, boolean withLeader, int count) {
        int remaining = count;
        this.battleMonsters = new ObjectList();
        int tableIdx = 0;
        // If several rows match, the last one wins. With no match, row 0 is used.
        for (int i = 0; i < enemyGroups.length; i++) {
            if (key.equals(enemyGroups[i][0])) {
                tableIdx = i;
            }
        }
        if (withLeader) {
            int id;
            // Column 0 of a enemyGroups row is the key, so picks start at index 1. The loop repeats
            // until it draws a leader id, so the row must hold at least one.
            do {
                id = DrawUtil.random(1, enemyGroups[tableIdx].length - 1);
            } while (!isLeaderEnemy(Integer.parseInt(enemyGroups[tableIdx][id])));
            this.battleMonsters.add(new Monster(Integer.parseInt(enemyGroups[tableIdx][id])));
            remaining--;
        }
        // The remaining picks must be non-leader ids. The loop repeats until it draws one, so
        // the row must contain at least one such id or it never ends.
        for (int i = 0; i < remaining; i++) {
            int id;
            do {
                id = DrawUtil.random(1, enemyGroups[tableIdx].length - 1);
            } while (isLeaderEnemy(Integer.parseInt(enemyGroups[tableIdx][id])));
            this.battleMonsters.add(new Monster(Integer.parseInt(enemyGroups[tableIdx][id])));
        }
        int last = this.battleMonsters.size() - 1;
        int[][] swapTargets = {new int[0], new int[0], {2}, {3, 0}};
        // Back-row monsters are moved toward the end of the list, and last shrinks past each one.
        // The monster swapped into slot i is checked again. When the loop ends, last is the
        // highest index not taken by a moved back-row monster.
        for (int i = 0; i < last; i++) {
            if (((Monster) this.battleMonsters.elementAt(i)).backRow) {
                this.battleMonsters.swap(i, last);
                last--;
                i--;
            }
        }
        // The swaps are chosen by group size: 1 or 2 monsters means no swap, 3 swaps the last
        // front-row slot with 2, and 4 swaps it with 3 and then with 0. The group must therefore
        // hold 1 to 4 monsters, or the swapTargets index is out of range.
        for (int i = 0; i < swapTargets[this.battleMonsters.size() - 1].length; i++) {
            this.battleMonsters.swap(last,
                                  swapTargets[this.battleMonsters.size() - 1][i]);
        }
    }

    private static boolean isLeaderEnemy(int id) {
        // Each monster occupies Monster.dataLength shorts in enemyData, with its id first. Only
        // the first row with a matching id is checked, and the enemy is a leader only when
        // offset 15 of that row is 2. An unknown id yields false.
        for (int i = 0; i < enemyData.length / Monster.dataLength; i++) {
            if (enemyData[i * Monster.dataLength] == id) {
                if (enemyData[i * Monster.dataLength + 15] == 2) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    public static void drawButton(Graphics graphics, int index, int x, int y, boolean selected) {
        // Index 5 always draws the first icon-sheet rect, whether or not it is selected.
        if (index == 5) {
            DrawUtil.drawRegion(graphics, tpCommonImage, x, y, buttonRects[0]);
            return;
        }
        if (selected) {
            // The selected look draws the large frame behind at an offset of (-31, -15), then
            // panelRects[index + 5]. This means index must be 0 to 4 here.
            DrawUtil.drawRegion(graphics, tpMapOnlyImage, x - 31, y - 15, panelRects[10]);
            DrawUtil.drawRegion(graphics, tpMapOnlyImage, x, y, panelRects[index + 5]);
        } else {
            // Indexes 1 and 2 come from the icon sheet because panelRects[1] and panelRects[2] are
            // empty.
            if ((index == 1) || (index == 2)) {
                DrawUtil.drawRegion(graphics, tpCommonImage, x, y, buttonRects[
                           index]);

            } else {
                DrawUtil.drawRegion(graphics, tpMapOnlyImage, x, y, panelRects[
                           index]);

            }
        }
    }
    
      private void drawOptionsPanel(Graphics graphics, int x, int y, int w, int h, int top, int bottom) {
        DrawUtil.fillRoundRect(graphics, 54, top, 133, bottom -
                         top + 50, 6890006,
                         1);
        DrawUtil.fillRoundRect(graphics, 53, top, 133, bottom -
                         top + 50, 16774566,
                         1);
        // Each row is the font height plus 10, stacked with a 1 px gap from y 71. A 16 px font
        // gives rows at 71, 98 and 125.
        int rowHeight = textRenderer.getHeight() + 10;
        for (int i = 0; i < GameConfig.optionIds.length; i++) {
            // A row is drawn only when it lies fully between the top edge top and yi + 30,
            // so rows stay hidden while the box is still opening.
            if (((71 + i * (rowHeight + 1)) > top) &&
                ((71 + i * (rowHeight + 1) + rowHeight) < 
                 (bottom + 30))) {
                if (i == this.selectedIndex) {
                    DrawUtil.fillRect(graphics, 57, 71 + i * (rowHeight + 1) + 2,
                                 68, rowHeight - 4, 6011604);
                } else {
                    DrawUtil.fillRect(graphics, 57, 71 + i * (rowHeight + 1) + 2,
                                 68, rowHeight - 4, 16762219);
                }
                drawBorder(graphics, 55, 71 + i * (rowHeight + 1), 72, rowHeight);
                drawText(graphics, GameConfig.optionLabels[GameConfig.optionIds[i]], 91,
                                  71 + i * (rowHeight + 1) + rowHeight / 2 - 1,
                             (byte) 3, this.menuColors, true, 3);
                String valueText = null;
                switch (GameConfig.optionIds[i]) {
                    case 0:
                        valueText = "已开启";
                        break;
                    case 1:
                        valueText = "已开启";
                        break;
                    case 2:
                        // The stored value is shown one higher, so a record of 0 reads as 1倍.
                        valueText = new StringBuffer().append(
                                getRecordValue(2) + 1).append(
                                "倍").toString();
                        break;
                    case 3:
                        valueText = new StringBuffer().append(
                                getRecordValue(3) + 1).append(
                                "倍").toString();
                        break;
                    case 4:
                        valueText = "已开启";
                        break;
                    case 5:
                        break;
                    case 6:
                        if (!this.musicOn) {
                            valueText = "已关闭";
                            break;
                        }
                        valueText = "已开启";
                        break;
                    case 7:
                        break;
                    case 8:
                        valueText = "已开启";
                }
                if (valueText != null) {
                    DrawUtil.fillRoundRect(graphics, 132, 71 + i * (rowHeight + 1) + 2,
                                 52, rowHeight - 4, 16762219, 1);
                    drawText(graphics, valueText, 158, 71 + i * (rowHeight + 1) + rowHeight / 2 - 1,
                             (byte) 3, this.menuColors, true, 3);
                }
            }
        }
        if (this.phase != 1) {
            return;
        }
        drawSoftKey(graphics, 53, 262 - spriteRects[38][3] + 2, 0);
        drawSoftKey(graphics, 186 - spriteRects[38][2],
                        262 - spriteRects[38][3] + 2, 1);
    }
    
    
    
     private void handleOptionKeys() {
        if (this.inCutscene) {
            return;
        }
        if (this.phase != 1) {     // 菜单未完全展开时不处理输入
            return;
        }
        // Up and down wrap around the option list at both ends.
        if (inputHandler.isPressed(16388)) {
            this.selectedIndex -= 1;
            if (this.selectedIndex < 0) {
                this.selectedIndex = (GameConfig.optionIds.length - 1);
            }
        } else if (inputHandler.isPressed(131328)) {
            this.selectedIndex += 1;
            if (this.selectedIndex >= GameConfig.optionIds.length) {
                this.selectedIndex = 0;
            }
        } else if (inputHandler.isPressed(266272)) {
            // markBusy runs before any option takes effect.
            markBusy(0);
            switch (GameConfig.optionIds[this.selectedIndex]) {
                case 0:
                    break;
                case 1:
                    break;
                case 2:
                    this.inCutscene = true;
                    pendingAction = 2;
                    setScreen(currentScreen);
                    break;
                case 3:
                    this.inCutscene = true;
                    pendingAction = 3;
                    setScreen(currentScreen);
                    break;
                case 4:
                    this.subCursor = 0;
                    openSlotPanel();
                    this.savePanelOpen = true;
                    this.afterFadeAction = -1;
                    break;
                case 5:
                    this.subCursor = 0;
                    openSlotPanel();
                    this.savePanelOpen = false;
                    this.loadPanelOpen = true;
                    scanningSlots = false;
                    cutsceneDone = false;
                    break;
                case 6:
                    this.musicOn = (!this.musicOn);
                    applyMusicSetting();
                    break;
                case 7:
                    this.afterFadeAction = 6;
                    startWipeWithFlag(0, 0, 0, false);
                    this.phase = 2;
                    menuOpen = false;
                    cutsceneDone = false;
                    break;
                case 8:
                    break;


            }
        } else if (inputHandler.isPressed(8192)) {
            markActive(0);
            this.phase = 2;
            menuOpen = false;
            this.afterFadeAction = -1;
            frameCounter = 0;
        }
    }    
    
       /**
        * This loads the menu images. releaseMenuResources clears the same set, so anything added
        * here should be cleared there too.
        */
       public final void loadMenuResources() {
        this.selectedIndex = 0;
        this.animator = this.player.sprite;
        frameCounter = 0;
        padImage = DrawUtil.loadImage("/UI/ui_pad.png");
        digitSheet = DrawUtil.loadImage("/UI/ui_numbers.png");
        cursorAnim = new AnimatedSprite(new AssetBundle("/UI/ui.j10"));
        
        heroFaceImage= DrawUtil.loadImage("/face/ui_mapIMG.png");
        starImage = DrawUtil.loadImage("/UI/star.png");
    }
    
    private void releaseMenuResources() {
        this.selectedIndex = 0;
        frameCounter = 0;
        this.animator = null;
        padImage = null;
        digitSheet = null;
        cursorAnim = null;
        
        heroFaceImage = null;
        starImage = null;
    }
    
     private void drawGameMenu(Graphics graphics) {
        // The map behind the panel is redrawn only while the panel moves or when dirty is set.
        // dirty is cleared at the end, so one request gives one redraw.
        if ((this.phase == 0) || (this.phase == 2) || (dirty)) {
            colorScheme.drawBackground(graphics);
        }
        int panelX = 0;
        int panelY = 0;
        int panelWidth = 0;
        int panelHeight = 0;
        switch (this.phase) {
            case 0:
                panelX = 33;
                panelY = 160 - frameCounter * 30;
                // While opening, the panel grows 30 px up and down per frame around y 160. At
                // frame 4 it sits at y 40 with height 240. At frame 5, y would be 10, so it is
                // clamped to 37 and 245 and the phase becomes 1.
                panelWidth = 173;
                panelHeight = frameCounter * 30 << 1;
                if (panelY <= 37) {
                    this.phase = (byte) (this.phase + 1);
                    panelY = 37;
                    panelHeight = 245;
                }
                break;
            case 1:
                panelX = 33;
                panelY = 37;
                panelWidth = 173;
                panelHeight = 245;
                break;
            case 2:
                panelX = 33;
                // While closing, the panel shrinks 60 px per frame, for example to height 65 at
                // frame 3. Once it is shorter than twice frameRects[12][3], the selected entry
                // opens its screen.
                panelY = 37 + frameCounter * 30;
                panelWidth = 173;
                panelHeight = 245 - (frameCounter * 30 << 1);
                if (panelHeight < 2 * frameRects[12][3]) {
                    panelHeight = 2 * frameRects[12][3];
                    panelY = (320 - frameRects[12][3]) / 2;
                    switch (this.selectedIndex) {
                        case 0:
                            this.subCursor = 0;
                            this.categoryTab = 0;
                            setScreen(17);
                            this.animator = this.player.sprite;
                            this.partyList.selected = 0;
                            this.partyList.pageSize = 4;
                            this.partyList.first = 0;
                            break;
                        case 1:
                            setScreen(19);
                            this.partyList.selected = 0;
                            this.partyList.pageSize = 4;
                            this.partyList.first = 0;
                            this.partyList.lastVisible = 2;
                            showHeroSkills(-40);
                            break;
                        case 2:
                            setScreen(20);
                            this.subCursor = 0;
                            this.currentList = consumables;
                            this.categoryTab = 0;
                            this.currentList.selected = 0;
                            this.currentList.first = 0;
                            this.currentList.pageSize = 6;
                            this.currentList.lastVisible = (this.currentList.first
                                                  + this.currentList.pageSize - 1);
                            break;
                        case 3:
                            setScreen(21);
                            break;
                        case 4:
                            setScreen(22);
                            this.subCursor = 0;
                            break;
                    }
                    frameCounter = 0;
                    resetTimer();
                    this.phase = 0;
                    // afterFadeAction 6 or 1 returns to the state saved in returnScreen and frees the
                    // menu images. Value 6 skips the check for 1.
                    if (this.afterFadeAction == 6) {
                        cutsceneDone = false;
                        setScreen(returnScreen);
                        releaseMenuResources();
                        break;
                    }
                    if (this.afterFadeAction == 1) {
                        cutsceneDone = true;
                        releaseMenuResources();
                        setScreen(returnScreen);
                    }
                }
                break;
        }
        drawPanelBackground(graphics, panelX, panelY, panelWidth, panelHeight);
        for (int i = 0; i < monsterSlots.length; i++) {
            // Buttons are spaced panelRects[5][3] + 15 = 36 px apart from y 77 and centred at x
            // (240 - 49) / 2 = 95. Only those fully inside the panel are drawn.
            int buttonY = 37 + i * (panelRects[5][3] + 15) + 40;
            if ((buttonY > panelY)
                && (buttonY < 
                panelY + panelHeight - frameRects[16][3])) {
                drawButton(graphics, i,
                                (240 - panelRects[5][2]) / 2, buttonY,
                                this.selectedIndex == i);

            }
        }
        drawFrameCorners(graphics, panelX, panelY, panelWidth, panelHeight);
        if (this.phase == 1) {
            drawSoftKey(graphics, panelX + 10,
                            panelY + panelHeight - buttonRects[0][3] - 20,
                            0);
            drawSoftKey(graphics, panelX + panelWidth - 10 - buttonRects[0][2],
                            panelY + panelHeight - buttonRects[0][3] - 20,
                            1);
        }
        dirty = false;
    }
    
    
   /**
    * Acts only in phase 1. The 16388 and 131328 presses move selectedIndex through 0..4 with
    * wraparound. The other two presses advance phase and reset frameCounter, and afterFadeAction
    * records what follows.
    */
   private void handleGameMenuKeys() {
      if(this.phase == 1) {
         if(inputHandler.isPressed(16388)) {
            --this.selectedIndex;
            if(this.selectedIndex < 0) {
               this.selectedIndex = 4;
            }
         } else if(inputHandler.isPressed(131328)) {
            ++this.selectedIndex;
            if(this.selectedIndex > 4) {
               this.selectedIndex = 0;
            }
         } else {
            if(inputHandler.isPressed(266272)) {
               frameCounter = 0;
               ++this.phase;
               this.afterFadeAction = 7;
               return;
            }

            if(inputHandler.isPressed(8192)) {
               // drawEquipChoice reloads this image when it is null.
               Assets.statusImage = null;
               menuOpen = false;
               returnScreen = 10;
               this.afterFadeAction = 1;
               frameCounter = 0;
               ++this.phase;
               return;
            }
         }
      }

   }

   /**
    * Slot and hero choice on the equipment screen. subCursor is the slot, 0 to 2, and indexes
    * Hero.equipment.
    */
   private void handleStatusKeys() {
      if(inputHandler.isPressed(16388)) {
         resetTimer();
         dirty = true;
         --this.subCursor;
         if(this.subCursor < 0) {
            this.subCursor = 2;
         }
      } else if(inputHandler.isPressed(131328)) {
         resetTimer();
         dirty = true;
         ++this.subCursor;
         if(this.subCursor > 2) {
            this.subCursor = 0;
         }
      } else if(inputHandler.isPressed(32784)) {
         resetTimer();
         dirty = true;
         DrawUtil.moveSelection(this.partyList, true, true, 0);
         // Switching hero rebuilds the animator. The sprite path uses spriteName when set,
         // otherwise the id passed through padId(id, 2).
         if(((Hero)this.partyList.elementAt(this.partyList.selected)).spriteName == null) {
            System.out.println(new StringBuffer().append("/hero/").append(padId(((Hero)this.partyList.elementAt(this.partyList.selected)).id, 2)).append(".j10").toString());
            this.animator = new AnimatedSprite(new AssetBundle(new StringBuffer().append("/hero/").append(padId(((Hero)this.partyList.elementAt(this.partyList.selected)).id, 2)).append(".j10").toString()));
         } else {
            System.out.println(new StringBuffer().append("/hero/").append(((Hero)this.partyList.elementAt(this.partyList.selected)).spriteName).append(".j10").toString());
            this.animator = new AnimatedSprite(new AssetBundle(new StringBuffer().append("/hero/").append(((Hero)this.partyList.elementAt(this.partyList.selected)).spriteName).append(".j10").toString()));
         }

         // The slot resets to 0 for the new hero.
         this.subCursor = 0;
      } else if(inputHandler.isPressed(65600)) {
         resetTimer();
         dirty = true;
         DrawUtil.moveSelection(this.partyList, false, true, 0);
         if(((Hero)this.partyList.elementAt(this.partyList.selected)).spriteName == null) {
            System.out.println(new StringBuffer().append("/hero/").append(padId(((Hero)this.partyList.elementAt(this.partyList.selected)).id, 2)).append(".j10").toString());
            this.animator = new AnimatedSprite(new AssetBundle(new StringBuffer().append("/hero/").append(padId(((Hero)this.partyList.elementAt(this.partyList.selected)).id, 2)).append(".j10").toString()));
         } else {
            System.out.println(new StringBuffer().append("/hero/").append(((Hero)this.partyList.elementAt(this.partyList.selected)).spriteName).append(".j10").toString());
            this.animator = new AnimatedSprite(new AssetBundle(new StringBuffer().append("/hero/").append(((Hero)this.partyList.elementAt(this.partyList.selected)).spriteName).append(".j10").toString()));
         }

         this.subCursor = 0;
      } else if(inputHandler.isPressed(266272)) {
         resetTimer();
         dirty = true;
         this.phase = 2;
         frameCounter = 0;
         returnScreen = 18;
         this.currentList = filterItemsByType(this.subCursor, (Hero)this.partyList.elementAt(this.partyList.selected));
         this.currentList.selected = 0;
         this.currentList.pageSize = 9;
         this.currentList.first = 0;
         // Window of 9 rows: with first 0, lastVisible is 0 + 9 - 1 = 8.
         this.currentList.lastVisible = this.currentList.first + this.currentList.pageSize - 1;
         this.menuSubIndex = 0;
         // An equipped slot gets an "unequip" entry at the top
         if(((Hero)this.partyList.elementAt(this.partyList.selected)).equipment[this.subCursor] > 0) {
            // The id -100 is negative, which handleEquipChoiceKeys treats as the unequip choice.
            this.currentList.insert(new int[]{-100, 1}, 0);
            // Start on the first real item when one exists.
            if(this.currentList.size() > 1) {
               this.currentList.selected = 1;
               this.menuSubIndex = 1;
            }
         }

         if(this.currentList.size() > 0) {
            // previewFor gets -1 for an empty slot, otherwise the level value held in the slot.
            if(((Hero)this.partyList.elementAt(this.partyList.selected)).equipment[this.subCursor] == 0) {
               this.previewStats = equipStore.previewFor(((int[])this.currentList.elementAt(this.currentList.selected))[0], -1);
            } else {
               this.previewStats = equipStore.previewFor(((int[])this.currentList.elementAt(this.currentList.selected))[0], ((Hero)this.partyList.elementAt(this.partyList.selected)).equipment[this.subCursor]);
            }
         }

         detailStep = 0;
      } else if(inputHandler.isPressed(8192)) {
         resetTimer();
         markActive(this.menuStep);
         this.phase = 2;
         returnScreen = 15;
         frameCounter = 0;
      }

   }

   /**
    * clipTop and clipBottom cull rows, so each block draws only when its y falls inside them. All
    * y values carry the same 37 offset.
    */
   private void drawEquipChoice(Graphics graphics, int x, int y, int clipTop, int clipBottom) {
      if(62 > clipTop) {
         drawHeroLabel(graphics, ((Hero)this.partyList.elementAt(this.partyList.selected)).id, 1, 53, 62, false, 0);
         drawBorder(graphics, 51, 62, 43, 41);
      }

      if(109 > clipTop) {
         DrawUtil.drawRegion(screenGraphics, mapOnlyImage, 51, 109, frameRects[8 + ((Hero)this.partyList.elementAt(this.partyList.selected)).getClassIndex()]);
      }

      // Worked: if frameRects[8][3] is 20, rowY is 94 and the bar row is drawn at y 131.
      int rowY = 72 + (frameRects[8][3] + 2);
      if(rowY + 37 > clipTop) {
         DrawUtil.drawRegion(graphics, mapOnlyImage, 51, rowY + 37, frameRects[27]);
         drawUnderline(graphics, 51 + frameRects[27][2], rowY + 37 + frameRects[27][3] - 1, frameRects[8][2] - frameRects[27][2]);
         drawDigitString(graphics, ((Hero)this.partyList.elementAt(this.partyList.selected)).level, 51 + frameRects[8][2], rowY + 37 + 3, (byte)0, (byte)-1, 8, false, 0);
      }

      int statY = rowY + (frameRects[27][3] + 2);
      for(int stat = 0; stat < 5; ++stat) {
         if(statY + 37 > clipTop && statY + 37 < clipBottom) {
            DrawUtil.drawRegion(graphics, mapOnlyImage, 51, statY + 37, frameRects[stat + 29]);
            drawUnderline(graphics, 51 + frameRects[stat + 29][2] + 1, statY + 37 + frameRects[stat + 29][3] - 1, frameRects[8][2] - frameRects[stat + 29][2]);
            if(this.previewStats != null) {
               drawSignedNumber(graphics, this.previewStats[stat], 51 + frameRects[8][2] + 2, statY + 37 + 3, (byte)0, 8);
            }
         }

         // statY advances even for culled rows so later rows keep their place.
         statY += frameRects[stat + 29][3] + 2;
      }

      if(((Hero)this.partyList.elementAt(this.partyList.selected)).status == 2) {
         if(Assets.statusImage == null) {
            Assets.statusImage = DrawUtil.loadImage("/estate.png");
         }

         // Blinking status icon
         if(frameCounter % 12 > 5) {
            // frameCounter % 12 is 6..11 for half of each 12-frame cycle, so the icon shows for 6
            // frames and then hides for 6.
            DrawUtil.drawImagePart(screenGraphics, Assets.statusImage, 76, statY + 37, 0, 0, 15, 15);
         }
      }

      if(statY + 37 + 40 < clipBottom) {
         DrawUtil.drawImage(graphics, this.backImage, 61, statY + 37 + 36);
         // The frame index wraps at the frame count of animation 4.
         this.animator.paint(screenGraphics, 71, statY + 37 + 40, 4, frameCounter % this.animator.getFrameCount(4));
      }

      int listX = 25 + frameRects[8][2];
      int listY = 25 + (spriteRects[24][3] + 2);
      // The return value of drawItemList is added to the y of the scroll bar.
      drawSoftKey(graphics, listX + 33 + 50, listY + drawItemList(graphics, this.currentList, 0, listX + 33 + 40, listY + 37, 60, clipTop, clipBottom) + 37, 1);
      int cursorY = spriteRects[24][3] + 2 + 50;
      // The cursor row is relative to first, and each row is spriteRects[3][3] + 2 pixels
      // high.
      if(detailDelayPassed() && this.currentList.size() > 0 && this.currentList.selected < this.currentList.size()) {
         this.drawItemDetail(graphics, ((int[])this.currentList.elementAt(this.currentList.selected))[0], listX + 33 - 6, cursorY + 37 + (this.currentList.selected - this.currentList.first) * (spriteRects[3][3] + 2), 110);
      }

   }

   /**
    * Item list for the chosen slot.
    */
   private void handleEquipChoiceKeys() {
      if(inputHandler.isPressed(16388)) {
         resetTimer();
         DrawUtil.moveSelection(this.currentList, true, true, 4);
         if(this.currentList.size() > 0) {
            if(this.currentList.selected >= this.currentList.size()) {
               this.currentList.selected = this.currentList.size() - 1;
            }

            if(((Hero)this.partyList.elementAt(this.partyList.selected)).equipment[this.subCursor] == 0) {
               this.previewStats = equipStore.previewFor(((int[])this.currentList.elementAt(this.currentList.selected))[0], -1);
            } else {
               this.previewStats = equipStore.previewFor(((int[])this.currentList.elementAt(this.currentList.selected))[0], ((Hero)this.partyList.elementAt(this.partyList.selected)).equipment[this.subCursor]);
            }
         }
      } else if(inputHandler.isPressed(131328)) {
         resetTimer();
         DrawUtil.moveSelection(this.currentList, false, true, 4);
         if(this.currentList.size() > 0) {
            if(((Hero)this.partyList.elementAt(this.partyList.selected)).equipment[this.subCursor] == 0) {
               this.previewStats = equipStore.previewFor(((int[])this.currentList.elementAt(this.currentList.selected))[0], -1);
            } else {
               this.previewStats = equipStore.previewFor(((int[])this.currentList.elementAt(this.currentList.selected))[0], ((Hero)this.partyList.elementAt(this.partyList.selected)).equipment[this.subCursor]);
            }
         }
      } else if(inputHandler.isPressed(266272)) {
         resetTimer();
         dirty = true;
         // There is nothing to confirm on an empty list or with the cursor past its end.
         if(this.currentList.size() == 0) {
            return;
         }

         if(this.currentList.selected >= this.currentList.size()) {
            return;
         }

         // A negative id is the unequip entry. addItem reads equipment[slot] before equip runs, and
         // equip gets -slot - 1, so slot 0 becomes -1 and slot 2 becomes -3.
         if(((int[])this.currentList.elementAt(this.currentList.selected))[0] < 0) {
            addItem(((Hero)this.partyList.elementAt(this.partyList.selected)).equipment[this.subCursor], 1);
            equipStore.equip(-this.subCursor - 1, (Hero)this.partyList.elementAt(this.partyList.selected));
            if(this.currentList.selected >= this.currentList.size()) {
               this.currentList.selected = this.currentList.size() - 1;
               if(this.currentList.selected < 0) {
                  this.currentList.selected = 0;
               }
            }
         } else if(equipStore.getRequiredLevel(((int[])this.currentList.elementAt(this.currentList.selected))[0]) <= ((Hero)this.partyList.elementAt(this.partyList.selected)).level) {
            // Reached only when getRequiredLevel for the item is at most the hero's level field. A filled slot
            // first returns its old item to inventory.
            if(((Hero)this.partyList.elementAt(this.partyList.selected)).equipment[this.subCursor] > 0) {
               addItem(((Hero)this.partyList.elementAt(this.partyList.selected)).equipment[this.subCursor], 1);
            }

            equipStore.equip(((int[])this.currentList.elementAt(this.currentList.selected))[0], (Hero)this.partyList.elementAt(this.partyList.selected));
            this.consumeItem(((int[])this.currentList.elementAt(this.currentList.selected))[0], 1);
         } else {
            messageBox.showMessage("等级不够", 10, true);
         }

         // The list is rebuilt because counts changed. Cursor and window are kept so the view does
         // not jump, then the cursor is clamped to the new size.
         int savedCursor = this.currentList.selected;
         int savedTop = this.currentList.first;
         int savedBottom = this.currentList.lastVisible;
         int savedRows = this.currentList.pageSize;
         this.currentList = filterItemsByType(this.subCursor, (Hero)this.partyList.elementAt(this.partyList.selected));
         if(((Hero)this.partyList.elementAt(this.partyList.selected)).equipment[this.subCursor] > 0) {
            this.currentList.insert(new int[]{-100, 1}, 0);
         }

         this.currentList.selected = savedCursor;
         this.currentList.first = savedTop;
         this.currentList.lastVisible = savedBottom;
         this.currentList.pageSize = savedRows;
         if(this.currentList.selected >= this.currentList.size()) {
            this.currentList.selected = this.currentList.size() - 1;
            if(this.currentList.selected < 0) {
               this.currentList.selected = 0;
            }
         }

         // An empty result still gets the -100 entry, so the list is never empty after a confirm.
         if(this.currentList.size() == 0) {
            this.currentList.add(new int[]{-100, 1});
         }

         if(this.currentList.size() > 0) {
            if(((Hero)this.partyList.elementAt(this.partyList.selected)).equipment[this.subCursor] == 0) {
               this.previewStats = equipStore.previewFor(((int[])this.currentList.elementAt(this.currentList.selected))[0], -1);
            } else {
               this.previewStats = equipStore.previewFor(((int[])this.currentList.elementAt(this.currentList.selected))[0], ((Hero)this.partyList.elementAt(this.partyList.selected)).equipment[this.subCursor]);
            }
         }
      } else if(inputHandler.isPressed(8192)) {
         resetTimer();
         dirty = true;
         this.previewStats = null;
         this.phase = 2;
         // Leaving resets the preview to seven zeros rather than null.
         this.previewStats = new int[7];
         returnScreen = 17;
         frameCounter = 0;
      }

   }

   /**
    * Browsing a hero's skill list; the text panel shows the name of the skill under the cursor.
    */
   private void handleSkillListKeys() {
      if(inputHandler.isPressed(16388)) {
         resetTimer();
         DrawUtil.moveSelection(this.currentList, true, false, 1);
         if(this.currentList == null || this.currentList.size() <= 0) {
            return;
         }

         textRenderer.setText(skillTable.getName(((int[])this.currentList.elementAt(this.currentList.selected))[0]));
         textRenderer.setBounds(133, 50);
      } else if(inputHandler.isPressed(131328)) {
         resetTimer();
         DrawUtil.moveSelection(this.currentList, false, false, 1);
         if(this.currentList == null || this.currentList.size() <= 0) {
            return;
         }

         textRenderer.setText(skillTable.getName(((int[])this.currentList.elementAt(this.currentList.selected))[0]));
         textRenderer.setBounds(133, 50);
      } else if(inputHandler.isPressed(32784)) {
         resetTimer();
         DrawUtil.moveSelection(this.partyList, true, true, 0);
         // Switching hero points currentList at that hero's own list.
         this.showHeroSkills(-40);
      } else if(inputHandler.isPressed(65600)) {
         resetTimer();
         DrawUtil.moveSelection(this.partyList, false, true, 0);
         this.showHeroSkills(-40);
      } else if(inputHandler.isPressed(8192)) {
         frameCounter = 0;
         resetTimer();
         markActive(this.menuStep);
         this.phase = 2;
         returnScreen = 15;
      }

   }

   /**
    * currentList becomes the hero's skillList itself, so the cursor and window set here stay on
    * the hero. The window is 3 rows: lastVisible is 0 + 3 - 1 = 2.
    */
   private void showHeroSkills(int offset) {
      this.currentList = ((Hero)this.partyList.elementAt(this.partyList.selected)).skillList;
      this.currentList.pageSize = 3;
      this.currentList.first = 0;
      this.currentList.lastVisible = 2;
      this.currentList.selected = 0;
      if(this.currentList != null && this.currentList.size() > 0) {
         textRenderer.setText(skillTable.getName(((int[])this.currentList.elementAt(this.currentList.selected))[0]));
         textRenderer.setBounds(133, 50);
      }

   }

   /**
    * Bag menu in four steps held in menuStep: 0 is the category list, 1 the option menu, 2
    * target choice or dialog, and 3 waits for a press to go back to 2.
    */
   private void handleBagKeys() {
      switch(this.menuStep) {
      case 0:
         if(inputHandler.isPressed(16388)) {
            resetTimer();
            dirty = true;
            DrawUtil.moveSelection(this.currentList, true, true, 2);
         } else if(inputHandler.isPressed(131328)) {
            resetTimer();
            dirty = true;
            DrawUtil.moveSelection(this.currentList, false, true, 2);
         } else if(inputHandler.isPressed(32784)) {
            resetTimer();
            dirty = true;
            // categoryTab wraps over 0..3. loadCategory replaces the list, so its window is
            // reset to 6 rows, 0 to 5.
            --this.categoryTab;
            if(this.categoryTab < 0) {
               this.categoryTab = 3;
            }

            this.refreshList = true;
            this.loadCategory(this.categoryTab);
            this.currentList.selected = 0;
            this.currentList.first = 0;
            this.currentList.pageSize = 6;
            this.currentList.lastVisible = this.currentList.first + this.currentList.pageSize - 1;
         } else if(inputHandler.isPressed(65600)) {
            resetTimer();
            dirty = true;
            ++this.categoryTab;
            if(this.categoryTab > 3) {
               this.categoryTab = 0;
            }

            this.refreshList = true;
            this.loadCategory(this.categoryTab);
            this.currentList.selected = 0;
            this.currentList.first = 0;
            this.currentList.pageSize = 6;
            this.currentList.lastVisible = this.currentList.first + this.currentList.pageSize - 1;
         } else if(inputHandler.isPressed(266272)) {
            // Without a valid entry the press is dropped and the step stays 0.
            if(this.currentList.size() != 0 && this.currentList.selected < this.currentList.size()) {
               resetTimer();
               dirty = true;
               markBusy(this.menuStep);
               this.menuSubIndex = 0;
               this.refreshList = true;
               ++this.menuStep;
            } else {
               inputHandler.reset();
            }
         } else if(inputHandler.isPressed(8192)) {
            frameCounter = 0;
            resetTimer();
            dirty = true;
            markActive(this.menuStep);
            this.phase = 2;
            returnScreen = 15;
            this.categoryTab = 0;
         }
         break;
      case 1:
         if(inputHandler.isPressed(16388)) {
            resetTimer();
            --this.subCursor;
            if(this.subCursor < 0) {
               this.subCursor = this.categoryTab == 0 ? actionLabels.length - 1 : menuLabels.length - 1;
            }
         } else if(inputHandler.isPressed(131328)) {
            ++this.subCursor;
            if(this.subCursor > (this.categoryTab == 0 ? actionLabels.length - 1 : menuLabels.length - 1)) {
               this.subCursor = 0;
            }

            resetTimer();
         } else if(inputHandler.isPressed(8192)) {
            markActive(this.menuStep);
            resetTimer();
            this.refreshList = true;
            --this.menuStep;
            this.subCursor = 0;
         } else if(inputHandler.isPressed(266272)) {
            // The step is raised first and the branches below lower it again: a net of 2 moves on
            // to target choice, 1 stays on this menu, and 0 returns to the list.
            markBusy(this.menuStep);
            this.refreshList = true;
            ++this.menuStep;
            if(this.categoryTab == 0) {
               if(this.subCursor == 0) {
                  // Ids 110 to 220 inclusive stay at step 1.
                  if(((int[])this.currentList.elementAt(this.currentList.selected))[0] >= 110 && ((int[])this.currentList.elementAt(this.currentList.selected))[0] <= 220) {
                     --this.menuStep;
                  }

                  this.targetList = this.partyList;
                  // Item 250 is used on every hero at once
                  if(((int[])this.currentList.elementAt(this.currentList.selected))[0] == 250) {
                     ObjectList roster = this.partyList;
                     for(int i = 0; i < roster.size(); ++i) {
                        itemDatabase.useItem(250, (Hero)roster.elementAt(i));
                     }

                     // Worked: step 1 becomes 2 on confirm, then 1 here, then 0 if the cursor
                     // entry is no longer 250 after one is consumed.
                     --this.menuStep;
                     this.consumeItem(250, 1);
                     // Consuming the last one can shorten the list, so the cursor moves back one.
                     if(this.currentList.size() <= this.currentList.selected) {
                        this.currentList.selected = this.currentList.selected == 0 ? 0 : this.currentList.selected - 1;
                     }

                     if(((int[])this.currentList.elementAt(this.currentList.selected))[0] != 250) {
                        --this.menuStep;
                     }
                  }
               } else if(this.subCursor == 1) {
                  // A negative result keeps the option menu open.
                  if(itemDatabase.sellPrice(((int[])this.currentList.elementAt(this.currentList.selected))[0]) < 0) {
                     --this.menuStep;
                  }
               } else if(this.subCursor == 2) {
                  resetTimer();
                  this.refreshList = true;
                  // Return: 1 + 1 - 2 = 0, back to the list.
                  --this.menuStep;
                  --this.menuStep;
                  this.subCursor = 0;
               }
            } else if(this.subCursor == 0) {
               if(equipStore.sellPrice(((int[])this.currentList.elementAt(this.currentList.selected))[0]) < 0) {
                  this.targetList = null;
                  --this.menuStep;
               }
            } else if(this.subCursor == 1) {
               resetTimer();
               this.refreshList = true;
               --this.menuStep;
               --this.menuStep;
               this.subCursor = 0;
            }
         }
         break;
      case 2:
         if(this.actionPending) {
            this.handleShopKeys();
            break;
         }

         // Target choice happens only when using a category 0 item; every other option runs
         // handleShopKeys.
         if(this.subCursor == 0 && this.categoryTab == 0) {
            if(inputHandler.isPressed(16388)) {
               DrawUtil.moveSelection(this.targetList, true, true, 0);
            } else if(inputHandler.isPressed(131328)) {
               DrawUtil.moveSelection(this.targetList, false, true, 0);
            } else if(inputHandler.isPressed(266272)) {
               // Item 260 is used only if some skill of targetList's first hero is below level 10;
               // otherwise the press does nothing.
               int allFull = 1;
               if(((int[])this.currentList.elementAt(this.currentList.selected))[0] == 260) {
                  for(int i = 0; i < ((Hero)this.targetList.elementAt(0)).skillList.size(); ++i) {
                     if(((int[])((Hero)this.targetList.elementAt(0)).skillList.elementAt(i))[1] < 10) {
                        allFull = 0;
                     }
                  }
               }

               if(((int[])this.currentList.elementAt(this.currentList.selected))[0] == 260 && allFull == 0 || ((int[])this.currentList.elementAt(this.currentList.selected))[0] != 260) {
                  itemDatabase.useItem(((int[])this.currentList.elementAt(this.currentList.selected))[0], (Hero)this.targetList.elementAt(this.targetList.selected));
                  // With a count of 1 the entry leaves the list after use, so the cursor is
                  // clamped.
                  if(((int[])this.currentList.elementAt(this.currentList.selected))[1] == 1) {
                     this.consumeItem(((int[])this.currentList.elementAt(this.currentList.selected))[0], 1);
                     if(this.currentList.selected >= this.currentList.size()) {
                        this.currentList.selected = this.currentList.size() - 1;
                        if(this.currentList.size() == 0) {
                           this.currentList.selected = 0;
                        }
                     }
                  } else {
                     this.consumeItem(((int[])this.currentList.elementAt(this.currentList.selected))[0], 1);
                  }

                  // Step 2 minus 2 returns to the list, reloaded so the counts show the use.
                  --this.menuStep;
                  --this.menuStep;
                  this.loadCategory(this.categoryTab);
               }
            } else if(inputHandler.isPressed(8192)) {
               --this.menuStep;
               --this.menuStep;
            }
            break;
         }

         this.handleShopKeys();
         break;
      case 3:
         if(inputHandler.isPressed(274464)) {
            resetTimer();
            dirty = true;
            --this.menuStep;
         }
         break;
      default:
         break;
      }

      // Runs after every case, including the dialog paths.
      inputHandler.reset();
   }

   private void handleTeamKeys() {
      if(inputHandler.isPressed(16388)) {
         DrawUtil.moveSelection(this.partyList, true, true, 0);
      } else if(inputHandler.isPressed(131328)) {
         DrawUtil.moveSelection(this.partyList, false, true, 0);
      } else if(inputHandler.isPressed(8192)) {
         // While the notice is up with boxState 2, this press only dismisses it.
         if(showResult && this.boxState == 2) {
            showResult = false;
            this.boxState = 0;
            frameCounter = 0;
            return;
         }

         frameCounter = 0;
         markActive(this.menuStep);
         returnScreen = 15;
         this.phase = 2;
      } else if(inputHandler.isPressed(266272)) {
         dirty = true;
         markBusy(this.menuStep);
         if(showResult && this.boxState == 2) {
            showResult = false;
            this.boxState = 0;
            return;
         }

         // Rebuild first so battleTeam.size() reflects the current flags before the limits are
         // checked.
         this.rebuildTeam();
         if(!((Hero)this.partyList.elementAt(this.partyList.selected)).inBattleTeam) {
            // Joining is refused at 3 members and leaving at 1.
            if(this.battleTeam.size() >= 3) {
               showResult = true;
               message = "队伍已达到最大人数";
            } else {
               ((Hero)this.partyList.elementAt(this.partyList.selected)).inBattleTeam = true;
               this.rebuildTeam();
            }
         } else if(this.battleTeam.size() <= 1) {
            showResult = true;
            message = "队伍不能为空";
         } else {
            ((Hero)this.partyList.elementAt(this.partyList.selected)).inBattleTeam = false;
            this.rebuildTeam();
         }
      }

      inputHandler.reset();
   }

   /**
    * battleTeam is recreated on each call in partyList order and holds heroes that are both inBattleTeam
    * and inParty. A hero flagged inBattleTeam but not recruited does not count toward the limits.
    */
   private void rebuildTeam() {
      this.battleTeam = new ObjectList();

      for(int i = 0; i < this.partyList.size(); ++i) {
         if(((Hero)this.partyList.elementAt(i)).inBattleTeam && ((Hero)this.partyList.elementAt(i)).inParty) {
            this.battleTeam.add(this.partyList.elementAt(i));
         }
      }

   }

/**
 * Rebuilds the party list as a new object, in heroes order, keeping only heroes with inParty set.
 */
private void buildPartyList() {
    this.partyList = new ObjectList();
    for (int i = 0; i < this.heroes.size(); ++i) {
        if (!((Hero)this.heroes.elementAt(i)).inParty) continue;
        this.partyList.add(this.heroes.elementAt(i));
    }
    return;
}

/**
 * Draws four row slots 45 pixels apart, even when fewer heroes exist; empty rows get only the
 * border box and slot image. Each piece is drawn only when its y lies within clipTop..clipBottom,
 * so a partial repaint touches only that band.
 */
private void drawTeamPage(Graphics g, int clipTop, int clipBottom) {
    int row;
    short headerY = frameRects[12][3];
    // The background reaches frameRects[12][3] past both clip edges, so its height is the band
    // plus twice that.
    GameCanvas.drawPanelBackground(g, 33, clipTop - frameRects[12][3], 173, clipBottom - clipTop + (frameRects[12][3] << 1));
    if (headerY + 37 >= clipTop) {
        // Centres the button on the 240-pixel width: (240 - 49) / 2 = 95.
        this.drawButton(g, 3, (240 - panelRects[8][2]) / 2, headerY + 37, false);
    }
    // The first row starts 26 pixels below headerY (panelRects[8][3] = 21, plus 5).
    int y = headerY + (panelRects[8][3] + 5);
    for (row = 0; row < 4; ++row) {
        if (row < this.partyList.size()) {
            if (row == this.partyList.selected && y + 37 >= clipTop && y + 37 <= clipBottom) {
                DrawUtil.drawHighlight(g, 45555, 45555, 255, 0, 53, y + 37, 130, 42, true);
            }
            if (y + 37 >= clipTop && y + 37 <= clipBottom) {
                drawHeroLabel(g, ((Hero)this.partyList.elementAt(row)).portrait, 1, 53 + (frameRects[8][2] - 40) / 2 + 1, y + 37 + 3, false, 0);
                DrawUtil.drawRegion(GameCanvas.screenGraphics, mapOnlyImage, 53 + frameRects[8][2] + 3, y + 37, frameRects[8 + ((Hero)this.partyList.elementAt(row)).getClassIndex()]);
            }
            if (y + 37 + frameRects[8][3] + 2 >= clipTop && y + 37 + frameRects[8][3] + 2 <= clipBottom) {
                DrawUtil.drawRegion(g, mapOnlyImage, 53 + frameRects[8][2] + 3, y + 37 + frameRects[8][3] + 2, frameRects[27]);
                GameCanvas.drawUnderline(g, 53 + frameRects[8][2] + frameRects[27][2] + 6, y + 37 + (frameRects[8][3] << 1) + 3 - 1, 20);
                drawDigitString(g, ((Hero)this.partyList.elementAt(row)).level, 53 + frameRects[8][2] + frameRects[27][2] + 9, y + 37 + frameRects[8][3] + 6, (byte)0, (byte)-1, 4, false, 0);
            }
        }
        if (y + 37 >= clipTop && y + 37 <= clipBottom) {
            GameCanvas.drawBorder(g, 53, y + 37, 43, 41);
            DrawUtil.drawRegion(g, mapOnlyImage, 153, y + 37 + 3, frameRects[40]);
        }
        if (row < this.partyList.size()) {
            if (((Hero)this.partyList.elementAt(row)).inBattleTeam && y + 37 + 3 >= clipTop && y + 37 + 3 <= clipBottom) {
                DrawUtil.drawRegion(g, mapOnlyImage, 148, y + 37 + 3, frameRects[41]);
            }
            if (row == this.partyList.selected && y + 37 + 14 >= clipTop && y + 37 + 14 <= clipBottom) {
                DrawUtil.drawRegion(g, iconSheet, 173, y + 37 + 14, spriteRects[14]);
            }
        }
        // Separators go only between rows, after rows 0 to 2.
        if (row != 3 && y + 37 + 42 >= clipTop && y + 37 + 42 <= clipBottom) {
            this.drawFrame(g, 120, y + 37 + 42);
        }
        y += 45;
    }
    drawFrameCorners(g, 33, clipTop - frameRects[12][3], 173, clipBottom - clipTop + (frameRects[12][3] << 1));
    // After the loop y has moved 4 * 45 = 180 past the first row, so the counter sits just below
    // the last row.
    if (y + 37 - 15 >= clipTop && y + 37 - 15 <= clipBottom) {
        this.drawSoftKey(g, 151, y + 37 - 10, 1);
        return;
    }
}

/**
 * Handles menu key input.
 */
private void handleSystemMenuKeys() {
    // While option 1 is highlighted, adjustVolume runs on every call, before any key is handled.
    if (this.subCursor == 1) {
        this.adjustVolume();
    }

    // Move cursor up
    if (inputHandler.isPressed(16388)) {
        // The cursor wraps through options 0 to 3. Landing on option 1 resets its sub-choice to 0.
        --this.subCursor;
        if (this.subCursor < 0) {
            this.subCursor = 3;
        }
        if (this.subCursor == 1) {
            this.menuSubIndex = 0;
        }
    } 
    // Move cursor down
    else if (inputHandler.isPressed(131328)) {
        ++this.subCursor;
        if (this.subCursor > 3) {
            this.subCursor = 0;
        }
        if (this.subCursor == 1) {
            this.menuSubIndex = 0;
        }
    } 
    // Cancel
    else if (inputHandler.isPressed(8192)) {
        if (showResult && boxState == 2) {
            showResult = false;
            this.boxState = 0;
            return;
        }
        // Leaving the menu resets frameCounter, sets returnScreen to 15 and goes to phase 2.
        frameCounter = 0;
        markActive(this.menuStep);
        returnScreen = 15;
        this.phase = 2;
    }
    // Confirm selection
    else if (inputHandler.isPressed(266272)) {
        switch (subCursor) {
            case 0: {
                this.subCursor = 0;
                this.openSlotPanel();
                this.savePanelOpen = true;
                this.loadPanelOpen = false;
                scanningSlots = false;
                cutsceneDone = false;
                break;
            }
            case 1: {
                // Sub-choice 0 sets musicOn and any other value clears it. applyMusicSetting then runs
                // either way.
                if (this.menuSubIndex == 0) {
                    this.musicOn = true;
                } else {
                    this.musicOn = false;
                }
                this.applyMusicSetting();
                break;
            }
            case 2: {
                // Switch to help screen
                this.setScreen(4);
                textRenderer.reset();
                textRenderer.firstLine = 0;
                textRenderer.loadText("/script/word.txt", 0);
                textRenderer.setBounds(150, 10000);
                this.scrollPos = 0;
                // Lines per page: 220 divided by the line height plus 3 pixels of spacing.
                // Example: height 13 gives 220 / 16 = 13 lines.
                this.linesPerPage = 220 / (textRenderer.getHeight() + 3);
                this.lineCount = textRenderer.getLineCount();
                dirty = true;
                this.pageTitle = "\u5e2e\u52a9";
                break;
            }
            case 3: {
                this.setScreen(49);
                break;
            }
            default:
                break;
        }
    }
    inputHandler.reset();
}

/**
 * Runs one loading step per call. Every call ends with ++loadProgress, so the work stages sit at
 * 1, 30, 60 and 100, and each one sets the counter two below the next stage. That leaves one call
 * in between that only draws the loading screen. Example: stage 1 sets 28, the end of the call
 * makes it 29, the next call makes it 30. After stage 100 the counter ends at 1, so another call
 * here would start the sequence again.
 */
private void handleLoadStage(Graphics g) {
    drawLoading(g);
    switch (this.loadProgress) {
        case 1: {
            this.musicHeld = true;
            this.applyMusicSetting();
            this.mapEntries = new ObjectList();
            mapDescriptions = DrawUtil.readLines("/script/map_des.txt");
            mapColors = DrawUtil.readLines("/script/map_color.txt");
            colorScheme = new ColorScheme(this);
            currentMapPath = "/map/1.j11";
            colorScheme.load(currentMapPath, 240, 320);
            this.loadProgress = 28;
            break;
        }
        case 30: {
            iconSheet = DrawUtil.loadImage("/UI/ui_common.png");
            mapOnlyImage = DrawUtil.loadImage("/UI/ui_maponly.png");
            helpImage = DrawUtil.loadImage("/UI/help.png");
            tpCommonImage = DrawUtil.loadImage("/UI/ui_tp_common.png");
            tpMapOnlyImage = DrawUtil.loadImage("/UI/ui_tp_maponly.png");
            conversationImage = DrawUtil.loadImage("/UI/ui_conversation.png");
            this.backImage = DrawUtil.loadImage("/UI/ui_shadow_map.png");
            arrowAnimation = new AnimatedSprite(new AssetBundle("/UI/arrow.j10"));
            shadowImage = DrawUtil.loadImage("/UI/shadow_map.png");
            this.loadProgress = 58;
            break;
        }
        case 60: {
            // A collection is requested before and after the table loads.
            System.gc();
            itemDatabase = new ItemDatabase("medicien");
            equipStore = new EquipTable("equipment");
            skillTable = new Audio("skill");
            heroData = DrawUtil.loadShorts("/script/hero");
            heroDescriptions = DrawUtil.readLines("/script/hero_des.txt");
            headDescriptions = DrawUtil.readLines("/script/head_des.txt");
            blueprintData = DrawUtil.loadShortTable("/script/bp.txt");
            npcData = DrawUtil.loadShortsFromText("/script/npc_des.txt");
            expTable = DrawUtil.loadInts("/script/exp");
            System.gc();
            this.battleTeam = new ObjectList();
            this.partyList = new ObjectList();
            this.heroes = new ObjectList();
            consumables = new ObjectList();
            equipmentList = new ObjectList();
            bagList = new ObjectList();
            this.currentList = new ObjectList();
            // loadPanelOpen chooses between restoring slot subCursor and building a fresh party.
            // Menu option 0 clears it, so that path always starts fresh. saveManager slots count
            // from 1, hence subCursor + 1. startTime is moved back by the stored play time so
            // that elapsed time keeps counting from the saved total. On IOException the trace is
            // printed and the stage still moves on.
            if (this.loadPanelOpen) {
                try {
                    loadSlot(this.subCursor);
                    this.player = (Hero)this.heroes.elementAt(0);
                    this.animator = this.player.sprite;
                    this.actorList = new ObjectList();
                    this.reloadState();
                    saveManager.selectSlot(this.subCursor + 1);
                    this.loadPanelOpen = false;
                    startTime = System.currentTimeMillis() - playTimes[this.subCursor];
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // Fresh game: heroes 1001 to 1004 are created. Only 1001 becomes level 2, active
                // and in the party, so battleTeam and partyList each hold that one hero and it
                // becomes the player.
                for (int heroId = 1001; heroId <= 1004; ++heroId) {
                    Hero hero = new Hero(heroId, 0, 0, 3);
                    hero.init();
                    if (heroId == 1001) {
                        hero.setLevel(2);
                        hero.inBattleTeam = true;
                        hero.inParty = true;
                    }
                    if (hero.inBattleTeam) {
                        this.battleTeam.add(hero);
                    }
                    if (hero.inParty) {
                        this.partyList.add(hero);
                    }
                    this.heroes.add(hero);
                }
                this.player = (Hero)this.partyList.elementAt(0);
                this.animator = this.player.sprite;
                this.actorList = new ObjectList();
                equipmentList.add(new int[]{-1, 0});
                // Tries all three slots. A slot that throws is logged and skipped, and loading
                // goes on.
                for (int slot = 0; slot < 3; ++slot) {
                    try {
                        this.loadSlot(slot);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                this.reloadState();
                this.heroName = this.storyStage = defaultName;
            }
            this.loadProgress = 98;
            break;
        }
        case 100: {
            this.loadProgress = 0;
            freeMove = false;
            this.setScreen(10);
            saveManager.start(this.storyStage);
            cutsceneDone = true;
            menuOpen = false;
            // The five update calls happen only while storyStage still equals defaultName.
            if (this.storyStage.equals(defaultName)) {
                saveManager.update();
                saveManager.update();
                saveManager.update();
                saveManager.update();
                saveManager.update();
            }
            // The map description and colour tables are released once loading ends. Later reads
            // see null.
            mapDescriptions = null;
            mapColors = null;
            System.gc();
            this.musicHeld = false;
            this.applyMusicSetting();
            // savedPosX and savedPosY start at -1. The stored position and savedFreeMove apply only when both
            // were set. Otherwise freeMove stays false.
            if (this.savedPosX != -1 && this.savedPosY != -1) {
                this.player.posX = this.savedPosX;
                this.player.posY = this.savedPosY;
                freeMove = this.savedFreeMove;
                break;
            }
            break;
        }
        default:
            break;
    }
    ++this.loadProgress;
}

public final void handleShopKeys() {
    // During a cutscene this returns before inputHandler.reset(), so pressed keys are left in
    // place.
    if (this.inCutscene) {
        return;
    }
    if (this.menuStep == 0) {
        if (inputHandler.isPressed(16388)) {
            resetTimer();
            dirty = true;
            DrawUtil.moveSelection(this.currentList, true, true, 2);
        } else if (inputHandler.isPressed(131328)) {
            resetTimer();
            dirty = true;
            DrawUtil.moveSelection(this.currentList, false, true, 2);
        } else if (inputHandler.isPressed(32784)) {
            resetTimer();
            dirty = true;
            // Steps to the previous unlocked tab, wrapping from 0 to 3. slotAvailable needs at
            // least four entries and one true among 0..3, or this loop never ends.
            do {
                this.categoryTab--;
                if (this.categoryTab < 0) {
                    this.categoryTab = 3;
                }
            } while (!this.slotAvailable[this.categoryTab]);
            this.currentList = filterList(this.categoryTab, dataLoader.inventory);
            this.currentList.first = 0;
            this.currentList.selected = 0;
            this.currentList.pageSize = 6;
            // The page shows up to 6 rows and lastVisible is clamped to the last index. Example: 4
            // entries give lastVisible 3, and an empty list gives -1.
            this.currentList.lastVisible = this.currentList.first + this.currentList.pageSize;
            if (this.currentList.lastVisible >= this.currentList.size()) {
                this.currentList.lastVisible = this.currentList.size() - 1;
            }
        } else if (inputHandler.isPressed(65600)) {
            resetTimer();
            dirty = true;
            do {
                this.categoryTab++;
                if (this.categoryTab > 3) {
                    this.categoryTab = 0;
                }
            } while (!this.slotAvailable[this.categoryTab]);
            this.currentList = filterList(this.categoryTab, dataLoader.inventory);
            this.currentList.first = 0;
            this.currentList.selected = 0;
            this.currentList.pageSize = 6;
            this.currentList.lastVisible = this.currentList.first + this.currentList.pageSize;
            if (this.currentList.lastVisible >= this.currentList.size()) {
                this.currentList.lastVisible = this.currentList.size() - 1;
            }
        } else if (inputHandler.isPressed(266272)) {
            resetTimer();
            dirty = true;
            // Confirm moves from list mode (menuStep 0) to quantity mode (menuStep 2), and only when
            // the selection points at an entry.
            if (this.currentList.selected < this.currentList.size()) {
                ++this.menuStep;
                ++this.menuStep;
            }
        } else if (inputHandler.isPressed(8192)) {
            resetTimer();
            dirty = true;
            markActive(this.menuStep);
            dataLoader.state = DataLoader.CLOSING;
            this.subCursor = 0;
            this.currentList.selected = 0;
            this.categoryTab = 0;
        }
        
    // this is after you selected an item
    } else if (this.menuStep == 2) {
        if (inputHandler.isPressed(16388)) {
            resetTimer();
            this.displayCount += 10;
            if (this.shopOpen) {
                // Up adds 10 and wraps past 99 by subtracting 100. Example: 95 becomes 105, then
                // 5.
                if (this.displayCount > 99) {
                    this.displayCount -= 100;
                }
                // Buying: the count is lowered one at a time until getGold() covers the
                // cost. The loop stops at 0 at the latest when that value is not negative, because
                // calcCost of 0 items is 0. The floor below then makes it 1.
                while (GameCanvas.getGold() < GameCanvas.calcCost(this.tradeItemId, this.displayCount)) {
                    --this.displayCount;
                }
                if (this.displayCount <= 1) {
                    this.displayCount = 1;
                }
            } else if (this.displayCount > ((int[])this.currentList.elementAt(this.currentList.selected))[1]) {
                this.displayCount = ((int[])this.currentList.elementAt(this.currentList.selected))[1];
            }
            if (this.displayCount == 0) {
                this.displayCount = 1;
            }
        } else if (inputHandler.isPressed(131328)) {
            resetTimer();
            this.displayCount -= 10;
            if (this.shopOpen) {
                // Down wraps below 0 by adding 100. Example: 3 becomes -7, then 93. After that it
                // steps down by tens until affordable, which can pass below zero, so the floor of
                // 1 follows.
                if (this.displayCount < 0) {
                    this.displayCount += 100;
                }
                while (GameCanvas.getGold() < GameCanvas.calcCost(this.tradeItemId, this.displayCount)) {
                    this.displayCount -= 10;
                }
            }
            if (this.displayCount <= 0) {
                this.displayCount = 1;
            }
        } else if (inputHandler.isPressed(32784)) {
            --this.displayCount;
            // Left wraps from 0 to the largest count. When buying that is 99 reduced until
            // affordable. When selling it is the amount held, capped at 99.
            if (this.displayCount <= 0) {
                if (this.shopOpen) {
                    this.displayCount = 99;
                    while (GameCanvas.getGold() < GameCanvas.calcCost(this.tradeItemId, this.displayCount)) {
                        --this.displayCount;
                    }
                    if (this.displayCount <= 0) {
                        this.displayCount = 1;
                    }
                } else {
                    this.displayCount = ((int[])this.currentList.elementAt(this.currentList.selected))[1];
                    if (this.displayCount > 99) {
                        this.displayCount = 99;
                    }
                }
            }
        } else if (inputHandler.isPressed(65600)) {
            ++this.displayCount;
            if (this.shopOpen) {
                // Right wraps back to 1 once the count passes 99, becomes unaffordable, or exceeds
                // the amount held.
                if (GameCanvas.getGold() < GameCanvas.calcCost(this.tradeItemId, this.displayCount) || this.displayCount > 99) {
                    this.displayCount = 1;
                }
            } else if (this.displayCount > ((int[])this.currentList.elementAt(this.currentList.selected))[1]) {
                this.displayCount = 1;
            }
        } else if (inputHandler.isPressed(8192)) {
            markActive(this.menuStep);
            this.animStep = 2;
            this.skipDetailOnce = true;
        } else if (inputHandler.isPressed(266272)) {
            markBusy(this.menuStep);
            this.skipDetailOnce = true;
            this.canAfford = GameCanvas.getGold() >= GameCanvas.calcCost(((int[])this.currentList.elementAt(this.currentList.selected))[0], this.displayCount);
            if (this.shopOpen) {
                if (this.canAfford) {
                    // Id -1 is the cost side of a trade. Buying consumes it and selling adds it,
                    // with calcCost giving the amount.
                    consumeItem(-1, GameCanvas.calcCost(this.tradeItemId, this.displayCount));
                    addItem(this.tradeItemId, this.displayCount);
                } else {
                    messageBox.showMessage("\u91d1\u94b1\u4e0d\u8db3\uff01", 20, true);
                    markActive(this.menuStep);
                    this.animStep = 2;
                    this.skipDetailOnce = true;
                }
            } else {
                addItem(-1, GameCanvas.calcCost(this.tradeItemId, this.displayCount));
                consumeItem(this.tradeItemId, this.displayCount);
                // Tabs 1 to 3 list the bag's own entries (filterItemsByType), whose count
                // consumeItem has lowered already; a used-up entry leaves the shown list here.
                if (this.categoryTab != 0) {
                    if (((int[])this.currentList.elementAt(this.currentList.selected))[1] <= 0) {
                        this.currentList.removeAt(this.currentList.selected);
                    }
                }
            }
            // Keeps the selection inside the list after a removal, and at 0 when the list is
            // empty.
            if (this.currentList.selected >= this.currentList.size()) {
                this.currentList.selected = this.currentList.size() - 1;
                if (this.currentList.selected < 0) {
                    this.currentList.selected = 0;
                }
            }
            this.animStep = 2;
        }
    } 
    inputHandler.reset();

}

/**
 * Ids 0 to 99 are priced by itemDatabase and ids 100 to 199 by equipStore. Any other id costs
 * exactly count. Example: id -1 with count 30 gives 30.
 */
private static int calcCost(int itemId, int count) {
    if (itemId <= 99 && itemId >= 0) {
        return itemDatabase.getPrice(itemId) * count;
    }
    if (itemId <= 199 && itemId >= 100) {
        return GameCanvas.equipStore.getPrice(itemId) * count;
    }
    return count;
}

/**
 * Linear search that returns the first actor with a matching id, or null.
 */
public final Unit findObjectById(int id) {
    for (int i = 0; i < this.actorList.size(); ++i) {
        Unit obj = (Unit)this.actorList.elementAt(i);
        if (id != obj.id) continue;
        return obj;
    }
    return null;
}

/**
 * Codes in the listed set are ignored. Every other code is turned into a flag and pressed.
 */
public final void keyPressed(int key) {
    if (key != -12 && key != 12) {
        switch (key) {
            case -37:
            case -36:
            case -17:
            case -16:
            case -15:
            case -14:
            case -13:
            case -12:
            case -11:
            case -10:
            case -9:
            case -8:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17: {
                return;
            }
            default: {
                inputHandler.press(KeyState.keyCodeToFlag(key));
                return;
            }
        }
    }
}

/**
 * Releases are not filtered, so every code goes through keyCodeToFlag.
 */
public final void keyReleased(int key) {
    inputHandler.release(KeyState.keyCodeToFlag(key));
}

/** A hidden canvas (a call, another screen) shows the "按5键继续" prompt when it comes back. */
protected final void hideNotify() {
    waitingForKey = true;
}

/**
 * Always draws at x 33 with width 173. Only y and height come from the caller.
 */
public final void drawPanel(Graphics g, int x, int y, int width, int height) {
    drawPanelBackground(g, 33, y, 173, height);
    drawFrameCorners(g, 33, y, 173, height);
}

// Draws a horizontal bar built from tiled pieces of the map UI sheet.
private static void drawBar(Graphics g, int x, int y, int width, boolean topEdge) {
    if (mapOnlyImage == null) return;
    int repeats = 2;
    if (width > 173) {
        repeats = 3;
    }
    int styleOffset = topEdge ? 0 : 4;
    DrawUtil.drawRegion(g, mapOnlyImage, x, y, frameRects[styleOffset + 12]);
    int drawX = x + frameRects[styleOffset + 12][2];
    for (int n = 0; n < repeats; ++n) {
        DrawUtil.drawRegion(g, mapOnlyImage, drawX, y, frameRects[styleOffset + 13]);
        drawX += frameRects[styleOffset + 13][2];
        DrawUtil.drawRegion(g, mapOnlyImage, drawX, y, frameRects[styleOffset + 14]);
        drawX += frameRects[styleOffset + 14][2];
    }
    DrawUtil.drawRegion(g, mapOnlyImage, drawX, y, frameRects[styleOffset + 13]);
    drawX += frameRects[styleOffset + 13][2];
    if (width > 173) {
        DrawUtil.drawRegion(g, mapOnlyImage, x + width - frameRects[styleOffset + 15][2], y, frameRects[styleOffset + 15]);
    }
    DrawUtil.drawRegion(g, mapOnlyImage, drawX, y, frameRects[styleOffset + 15]);
}

    public final void paintDialog(final Graphics graphics, final int x, final int y, final int width, final int height, final int style, final Object image, int iconRectIndex, int labelIndex) {
        // Any failure of the sprite, including a null image or one that is not an AnimatedSprite,
        // is printed, and the rest of the dialog is still drawn.
        try {
            ((AnimatedSprite) image).paint(graphics, 0, 320);
            ((AnimatedSprite) image).nextFrame();
        } catch (Exception e) {
            System.out.println("paintDialogFrame : " + e);
        }
        drawBar(graphics, 26, y + height - frameRects[16][3] + 1, 214, false);
        // height must exceed 30 for the box to have any height.
        int boxHeight = height - 30;
        int boxWidth = 155;
        int boxY = y + 18;
        int boxX = 80;
        // The box is always 155 wide at x 80, whatever width is passed. An unknown style draws no
        // box but still draws the corner sprite, the bottom image and the label.
        switch (style) {
            case 0: {
                DrawUtil.fillRoundRect(graphics, boxX, boxY, boxWidth, boxHeight, 9534317, 1);
                DrawUtil.fillRoundRect(graphics, boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4, 16776944, 1);
                DrawUtil.drawRegion(graphics, conversationImage, boxX - cornerRects[2][2] + 2, boxY + 13, cornerRects[2]);
                break;
            }
            case 1: {
                // Style 1 builds the frame from rectangles that stop 10 px short of each corner,
                // and the corner images fill those gaps.
                DrawUtil.fillRect(graphics, boxX + 5, boxY + 5, boxWidth - 10, boxHeight - 10, 16776944);
                DrawUtil.fillRect(graphics, boxX + 10, boxY, boxWidth - 20, 5, 16776944);
                DrawUtil.fillRect(graphics, boxX + 10, boxY + boxHeight - 5, boxWidth - 20, 5, 16776944);
                DrawUtil.fillRect(graphics, boxX, boxY + 10, 5, boxHeight - 20, 16776944);
                DrawUtil.fillRect(graphics, boxX + boxWidth - 5, boxY + 10, 5, boxHeight - 20, 16776944);
                DrawUtil.fillRect(graphics, boxX + 10, boxY, boxWidth - 20, 2, 9534317);
                DrawUtil.fillRect(graphics, boxX + 10, boxY + boxHeight - 2, boxWidth - 20, 2, 9534317);
                DrawUtil.fillRect(graphics, boxX, boxY + 10, 2, boxHeight - 20, 9534317);
                DrawUtil.fillRect(graphics, boxX + boxWidth - 2, boxY + 10, 2, boxHeight - 20, 9534317);
                DrawUtil.drawRegion(graphics, conversationImage, boxX - 25, boxY + 15, cornerRects[3]);
                DrawUtil.drawRegion(graphics, conversationImage, boxX - 15, boxY + 28, cornerRects[4]);
                DrawUtil.drawRegion(graphics, conversationImage, boxX, boxY, cornerRects[5]);
                DrawUtil.drawRegion(graphics, conversationImage, boxX + boxWidth - cornerRects[6][2], boxY, cornerRects[6]);
                DrawUtil.drawRegion(graphics, conversationImage, boxX, boxY + boxHeight - cornerRects[7][3], cornerRects[7]);
                DrawUtil.drawRegion(graphics, conversationImage, boxX + boxWidth - cornerRects[8][2], boxY + boxHeight - cornerRects[8][3], cornerRects[8]);
                break;
            }
            case 2: {
                DrawUtil.fillRoundRect(graphics, boxX, boxY, boxWidth, boxHeight, 9534317, 1);
                DrawUtil.fillRoundRect(graphics, boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4, 16776944, 1);
                DrawUtil.drawRegion(graphics, conversationImage, boxX - cornerRects[9][2] + 2, boxY + 23, cornerRects[9]);
                DrawUtil.drawRegion(graphics, conversationImage, boxX - cornerRects[10][2] + 2, boxY + 25, cornerRects[10]);
                DrawUtil.drawRegion(graphics, conversationImage, boxX - 14, boxY - 18, cornerRects[11]);
                DrawUtil.drawRegion(graphics, conversationImage, boxX + 30, boxY - cornerRects[12][3] + 2, cornerRects[12]);
                DrawUtil.drawRegion(graphics, conversationImage, boxX + 75, boxY - cornerRects[13][3] + 2, cornerRects[13]);
                DrawUtil.drawRegion(graphics, conversationImage, boxX + 95, boxY - cornerRects[14][3] + 2, cornerRects[14]);
                DrawUtil.drawRegion(graphics, conversationImage, boxX + boxWidth - 15, boxY - 13, cornerRects[15]);
                DrawUtil.drawRegion(graphics, conversationImage, boxX + boxWidth - 2, boxY + 30, cornerRects[16]);
                drawSprite(graphics, conversationImage, cornerRects[10], boxX + boxWidth - 2, boxY + boxHeight - 30, 180);
                drawSprite(graphics, conversationImage, cornerRects[15], boxX + boxWidth - 18, boxY + boxHeight - 15, 270);
                drawSprite(graphics, conversationImage, cornerRects[12], boxX + boxWidth - 40, boxY + boxHeight - 2, 180);
                drawSprite(graphics, conversationImage, cornerRects[13], boxX + 10, boxY + boxHeight - 2, 180);
                drawSprite(graphics, conversationImage, cornerRects[15], boxX - 14, boxY + boxHeight - 18, 180);
                drawSprite(graphics, conversationImage, cornerRects[12], boxX - cornerRects[12][2] + 4, boxY + boxHeight - 40, 90);
                break;
            }
            default:
                break;
        }
        DrawUtil.drawRegion(graphics, iconSheet, boxX + boxWidth - spriteRects[29][2] - 5, boxY + boxHeight - spriteRects[29][3] - 5, spriteRects[29]);
        if (mapOnlyImage != null) {
            DrawUtil.drawRegion(graphics, mapOnlyImage, -11, y + height - frameRects[2][3] + 6, frameRects[2]);
        }
        drawText(graphics, labelFor(labelIndex, 1), 45, y + 85, (byte) 4, defaultColors, true, 3);
    }

    private static void drawPanelBackground(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        // The clip limits both branches to the panel. The fallback fill starts frameRects[12][3]
        // lower but keeps the full height, so its lower part is clipped.
        if (padImage != null) {
            graphics.drawImage(padImage, x, y + frameRects[12][3], Graphics.TOP | Graphics.LEFT);
            return;
        }
        DrawUtil.fillRect(graphics, x, y + frameRects[12][3], width, height, 0xFFFFFF);
    }

    private void drawFrameCorners(Graphics graphics, int x, int y, int width, int height) {
        drawBar(graphics, x + 19, y, 173, true);
        drawBar(graphics, x + 19, y + height - frameRects[12][3], 173, false);
        DrawUtil.drawRegion(graphics, mapOnlyImage, x - 18, y - 5, frameRects[0]);
        DrawUtil.drawRegion(graphics, mapOnlyImage, x + width - 19, y - 5, frameRects[1]);
        DrawUtil.drawRegion(graphics, mapOnlyImage, x - 18, y + height - 31, frameRects[2]);
        DrawUtil.drawRegion(graphics, mapOnlyImage, x + width - 19, y + height - 31, frameRects[3]);
    }

    /**
     * Draws a double-bordered box with gradient edges and corner pieces.
     */
    public static void drawBorder(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.setColor(5837317);
        // Width and height minus one keep the outer outline inside the w by h area.
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(10053187);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);

        DrawUtil.drawGradient(g, 16773745, 16572498, x + spriteRects[15][2], y + 1, w - 2 * spriteRects[15][2], w - 2 * spriteRects[15][2], 0, true, false);
        DrawUtil.drawGradient(g, 16572498, 16773745, x + spriteRects[15][2], y + h - 2, w - 2 * spriteRects[15][2], w - 2 * spriteRects[15][2], 0, true, false);
        DrawUtil.drawGradient(g, 16575081, 16438090, x + 1, y + spriteRects[15][3], 0, h - 2 * spriteRects[15][3] + 1, h - 2 * spriteRects[15][3] + 1, false, false);
        DrawUtil.drawGradient(g, 16438090, 16575081, x + w - 2, y + spriteRects[15][3], 0, h - 2 * spriteRects[15][3] + 1, h - 2 * spriteRects[15][3] + 1, false, false);

        // The corners are drawn after the gradients so that they cover the gradient ends.
        g.drawRegion(iconSheet, spriteRects[15][0], spriteRects[15][1],
                spriteRects[15][2], spriteRects[15][3], 0, x, y,
                Graphics.TOP | Graphics.LEFT);
        g.drawRegion(iconSheet, spriteRects[16][0], spriteRects[16][1],
                spriteRects[16][2], spriteRects[16][3], 0, x + w - spriteRects[16][2], y,
                Graphics.TOP | Graphics.LEFT);
        g.drawRegion(iconSheet, spriteRects[17][0], spriteRects[17][1],
                spriteRects[17][2], spriteRects[17][3], 0, x, y + h - spriteRects[17][3],
                Graphics.TOP | Graphics.LEFT);
        g.drawRegion(iconSheet, spriteRects[18][0], spriteRects[18][1],
                spriteRects[18][2], spriteRects[18][3], 0, x + w - spriteRects[16][2], y + h - spriteRects[18][3],
                Graphics.TOP | Graphics.LEFT);
    }

    private static void fillRectBox(final Graphics graphics, int x, int y, int width, int height, int color, boolean fillInsideRect) {
        GameCanvas.screenGraphics.setClip(x, y, width, height);
        GameCanvas.screenGraphics.setColor(color);
        DrawUtil.fillBox(graphics, x, y, width, height, color);
        if (fillInsideRect) {
            GameCanvas.screenGraphics.setColor(16777215);
            DrawUtil.fillBox(graphics, x + 2, y + 2, width - 4, height - 4, 16777215);
        }
    }

    /**
     * 绘制 "第一个数 分隔符 第二个数"；anchor 为 4 时自左向右，为 8 时右对齐到 rightX。
     */
    public final int drawFraction(int firstValue, int secondValue, Graphics graphics, int rightX, int y, byte digitStyle, int anchor, boolean drawShadow, int shadowColor) {
        // Mode 4 returns the x after the second number, while mode 8 returns the x where the
        // second number starts. Any other anchor draws nothing and returns 0.
        if (anchor == 4) {
            int cumulativeX = drawDigitString(graphics, firstValue, rightX, y, digitStyle, (byte) -1, anchor, drawShadow, shadowColor);
            if (digitStyle == 3) {
                if (drawShadow) {
                    DrawUtil.fillRect(graphics, cumulativeX - 2, y - 1, digitRects[36][2] + 2, digitRects[36][3] + 2, shadowColor);
                }
                DrawUtil.drawRegion(graphics, digitSheet, cumulativeX - 1, y, digitRects[36]);
                cumulativeX += digitRects[36][2];
            } else {
                DrawUtil.drawRegion(graphics, digitSheet, cumulativeX - 1, y, digitRects[13]);
                // The separator is pulled one pixel left, matching the one-pixel overlap of styles
                // 0 to 2.
                cumulativeX += digitRects[13][2] - 1;
            }
            return drawDigitString(graphics, secondValue, cumulativeX, y, digitStyle, (byte) -1, anchor, drawShadow, shadowColor);
        }
        if (anchor == 8) {
            // The width is measured as glyph width minus one for every style, including style 3.
            int startX = rightX;
            byte[] firstDigits = DrawUtil.toDigits(firstValue);
            for (int i = 0; i < firstDigits.length; ++i) {
                startX -= digitRects[firstDigits[i] + (digitStyle == 3 ? 23 : 0)][2] - 1;
            }
            int firstWidth = rightX - startX + 1;
            byte[] secondDigits = DrawUtil.toDigits(secondValue);
            for (int i = 0; i < secondDigits.length; ++i) {
                startX -= digitRects[secondDigits[i] + (digitStyle == 3 ? 23 : 0)][2] - 1;
            }
            // Example for a style other than 3, with one-digit values of glyph width 6, a
            // separator width of 5 and rightX 100: startX drops to 95 and then 90, and
            // firstWidth is 6. The first digit starts at 85, the separator at 90 and the second
            // digit at 94.
            int drawX = startX - digitRects[(digitStyle == 3 ? 33 : 10) + 3][2];
            drawDigitString(graphics, firstValue, drawX, y, digitStyle, (byte) -1, 4, drawShadow, shadowColor);
            if (digitStyle == 3) {
                if (drawShadow) {
                    DrawUtil.fillRect(graphics, drawX + firstWidth - 1, y - 1, digitRects[36][2] + 2, digitRects[36][3] + 2, shadowColor);
                }
                DrawUtil.drawRegion(graphics, digitSheet, drawX + firstWidth - 1, y, digitRects[36]);
                drawX += firstWidth + digitRects[36][2] + 1;
            } else {
                DrawUtil.drawRegion(graphics, digitSheet, drawX + firstWidth - 1, y, digitRects[13]);
                drawX += firstWidth - 2 + digitRects[13][2];
            }
            drawDigitString(graphics, secondValue, drawX, y, digitStyle, (byte) -1, 4, drawShadow, shadowColor);
            return drawX;
        }
        return 0;
    }

    private void drawSignedNumber(Graphics graphics, int value, int rightX, int y, byte number, int anchor) {
        if (value == 0) {
            return;
        }
        boolean negative = value < 0;
        // The sign picks both the glyph row and the sign glyph. For example, +5 uses style 1 with
        // digitRects[14], and -5 uses style 2 with digitRects[19]. Only an anchor of 4 or 8 draws
        // anything.
        byte digitStyle = (byte) (negative ? 2 : 1);
        drawDigitString(graphics, value, rightX, y, digitStyle, (byte) (negative ? 1 : 0), anchor, false, 0);
    }

    /**
     * 绘制数字（可带符号）；anchor 为 8 时自 x 向左绘制，为 4 时向右绘制，返回结束处的 x。
     */
    public static int drawDigitString(Graphics graphics, int value, int x, int y, byte digitStyle, byte signGlyph, int anchor, boolean drawShadow, int shadowColor) {
        // Each glyph advances by its width plus glyphGap. Styles 0 to 2 overlap their neighbours by
        // one pixel, and style 3 leaves a one-pixel gap. An unlisted digitStyle leaves all four
        // values at shadowColor.
        int sourceYOffset = 0;
        int glyphGap = 0;
        int digitOffset = 0;
        int signBase = 0;
        switch (digitStyle) {
            case 0:
            case 1:
            case 2: {
                // Styles 0 to 2 share the same glyph rects and differ only by source row, which
                // shifts down one glyph height per style step.
                sourceYOffset = digitRects[0][3] * digitStyle;
                glyphGap = -1;
                // Sign glyphs start at index 10 + 4 * style. For example, style 1 with signGlyph 1
                // uses digitRects[15], and style 3 uses 33 + signGlyph.
                signBase = 10 + digitStyle * 4;
                break;
            }
            case 3: {
                sourceYOffset = 0;
                digitOffset = 23;
                glyphGap = 1;
                signBase = digitOffset + 10;
                break;
            }
        }
        // The sign does not come from the value. Only signGlyph decides whether a sign glyph is
        // drawn and which one, and -1 means none.
        byte[] digits = DrawUtil.toDigits(Math.abs(value));
        // Mode 8 treats x as the right edge. It walks the digits from last to first, puts the
        // sign leftmost and returns the left edge.
        if (anchor == 8) {
            for (int i = digits.length - 1; i >= 0; --i) {
                x -= digitRects[digits[i] + digitOffset][2] + glyphGap;
                // drawShadow only controls a backing rectangle in colour shadowColor, one pixel larger
                // than the glyph on each side.
                if (drawShadow) {
                    DrawUtil.fillRect(graphics, x - 1, y - 1, digitRects[digits[i] + digitOffset][2] + 2, digitRects[digits[i] + digitOffset][3] + 2, shadowColor);
                }
                DrawUtil.drawImagePart(graphics, digitSheet, x, y, digitRects[digits[i] + digitOffset][0], digitRects[digits[i] + digitOffset][1] + sourceYOffset, digitRects[digits[i] + digitOffset][2], digitRects[digits[i] + digitOffset][3]);
            }
            if (signGlyph != -1) {
                x -= digitRects[signBase + signGlyph][2] + glyphGap;
                if (drawShadow) {
                    DrawUtil.fillRect(graphics, x - 1, y - 1, digitRects[signBase + signGlyph][2] + 2, digitRects[signBase + signGlyph][3] + 2, shadowColor);
                }
                DrawUtil.drawRegion(graphics, digitSheet, x, y, digitRects[signBase + signGlyph]);
            }
            return x;
        }
        // Mode 4 draws the sign, then the digits from left to right, and returns the x just past
        // the last glyph. Any other anchor draws nothing and returns x unchanged.
        if (anchor == 4) {
            if (signGlyph != -1) {
                if (drawShadow) {
                    DrawUtil.fillRect(graphics, x - 1, y - 1, digitRects[signBase + signGlyph][2] + 2, digitRects[signBase + signGlyph][3] + 2, shadowColor);
                }
                DrawUtil.drawRegion(graphics, digitSheet, x, y, digitRects[signBase + signGlyph]);
                x += digitRects[signBase + signGlyph][2] + glyphGap;
            }
            for (int i = 0; i < digits.length; ++i) {
                if (drawShadow) {
                    DrawUtil.fillRect(graphics, x - 1, y - 1, digitRects[digits[i] + digitOffset][2] + 2, digitRects[digits[i] + digitOffset][3] + 2, shadowColor);
                }
                DrawUtil.drawImagePart(graphics, digitSheet, x, y, digitRects[digits[i] + digitOffset][0], digitRects[digits[i] + digitOffset][1] + sourceYOffset, digitRects[digits[i] + digitOffset][2], digitRects[digits[i] + digitOffset][3]);
                x += digitRects[digits[i] + digitOffset][2] + glyphGap;
            }
            return x;
        }
        return x;
    }

    private void drawHeroLabel(Graphics graphics, int heroId, int mode, int x, int y, boolean drawFrame, int iconState) {
        int highlight = 0;
        // heroId must be 1001 to 1004, because slot indexes the four-entry faceRects and
        // slotAvailable.
        int slot = heroId - 1001;
        // mode 0 draws nothing, 1 draws the frame icon and 2 draws according to iconState.
        // Only iconState 0 and 2 draw; other values draw nothing.
        switch (mode) {
            case 0:
                return;
            case 1:
                DrawUtil.drawImagePart(graphics, heroFaceImage, x, y, faceRects[slot][0], faceRects[slot][1], faceRects[slot][2], faceRects[slot][3]);
                return;
            case 2:
                if (!slotAvailable[slot] && highlight != 0) {
                    DrawUtil.drawRegion(graphics, iconSheet, x, y, frameRects[slot + 8]);
                    return;
                }
                switch (iconState) {
                    case 0:
                        DrawUtil.drawRegion(graphics, mapOnlyImage, x, y, frameRects[slot + 4]);
                        return;
                    case 2:
                        DrawUtil.drawRegion(graphics, iconSheet, x, y, spriteRects[slot + 5]);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    public static void fillScreen(boolean shouldFill) {
        if (shouldFill) {
            DrawUtil.fillTranslucentRect(screenGraphics, 0, 0, 240, 320, colorScheme.fadeColor, colorScheme.fadeAlpha);
        }
    }

    public static void drawSoftKey(Graphics graphics, int x, int y, int labelIndex) {
        int backingOffsetX = 3;
        int backingOffsetY = 8;
        // Labels 1 and 2 get the backing at spriteRects[38] and animation 3. Every other label gets
        // spriteRects[37] and animation 2.
        if(labelIndex != 1 && labelIndex != 2){
            DrawUtil.drawRegion(graphics, iconSheet, x + backingOffsetX, y + backingOffsetY, spriteRects[37]);
            DrawUtil.drawRegion(graphics, iconSheet, x, y, spriteRects[labelIndex + 30]);
            // The modulo keeps the frame index inside the animation, so it loops as frameCounter
            // grows.
            cursorAnim.paint(graphics, x + 20, y + 25, 2, frameCounter % cursorAnim.getFrameCount(2));
        }else {
            DrawUtil.drawRegion(graphics, iconSheet, x + backingOffsetX, y + backingOffsetY, spriteRects[38]);
            DrawUtil.drawRegion(graphics, iconSheet, x, y, spriteRects[labelIndex + 30]);
            cursorAnim.paint(graphics, x + 20, y + 25, 3, frameCounter % cursorAnim.getFrameCount(3));
        }
    }

    private static ObjectList filterItemsByType(int type, Hero hero) {
        ObjectList filtered = new ObjectList();
        for (int i = 0; i < equipmentList.size(); ++i) {
            int itemId = ((int[]) equipmentList.elementAt(i))[0];
            // A null hero skips the equip check, so every item of the type is kept.
            if (equipStore.slotOf(itemId) == type && ( ( hero != null && equipStore.canEquip(hero, itemId, false) ) || hero == null )) {
                filtered.add(equipmentList.elementAt(i));
            }
        }
        return filtered;
    }

    public static int getGold() {
        for (int i = 0; i < equipmentList.size(); ++i) {
            // The entry whose first value is -1 is the gold, and its second value is the amount.
            // The method returns -1 when no such entry exists, which a stored amount of -1 would
            // also give.
            if (((int[]) equipmentList.elementAt(i))[0] == -1) {
                return ((int[]) equipmentList.elementAt(i))[1];
            }
        }
        return -1;
    }

    public static ObjectList loadShopItems(int shopId) {
        // Each row holds a shop id followed by item ids, and every id becomes {id, 1}.
        short[][] data = DrawUtil.loadShortTable("/script/shop.txt");
        ObjectList items = new ObjectList();
        for (int i = 0; i < data.length; ++i) {
            // Only the first row with this id is used. A row holding only the id gives an empty
            // list, while an unknown shop gives null.
            if (data[i][0] == shopId) {
                for (int j = 0; j < data[i].length - 1; ++j) {
                    items.add(new int[]{data[i][j + 1], 1});
                }
                return items;
            }
        }
        return null;
    }

    public static ObjectList filterList(int listType, ObjectList sourceList) {
        // A null list in gives null out, so callers must handle null.
        if (sourceList == null) {
            return null;
        }
        ObjectList result = new ObjectList();
        switch (listType) {
            case 0: {
                for (int i = 0; i < sourceList.size(); ++i) {
                    // Type 0 keeps ids 0 to 99 inclusive. A type n above 0 keeps items whose equip
                    // type is n - 1, matching loadCategory, where list 1 shows type 0.
                    if (((int[]) sourceList.elementAt(i))[0] >= 0 && ((int[]) sourceList.elementAt(i))[0] <= 99) {
                        result.add(sourceList.elementAt(i));
                    }
                }
                break;
            }
            default: {
                for (int i = 0; i < sourceList.size(); ++i) {
                    if (equipStore.slotOf(((int[]) sourceList.elementAt(i))[0]) == listType - 1) {
                        result.add(sourceList.elementAt(i));
                    }
                }
                break;
            }
        }
        return result;
    }

    private void loadCategory(int type) {
        switch (type) {
            case 0: {
                // Case 0 keeps the consumables list itself, so changes made through currentList
                // reach consumables. Cases 1 to 3 build a new filtered list on every call. Any
                // other type leaves currentList unchanged.
                currentList = consumables;
                break;
            }
            case 1: {
                currentList = filterItemsByType(0, null);
                break;
            }
            case 2: {
                currentList = filterItemsByType(1, null);
                break;
            }
            case 3: {
                currentList = filterItemsByType(2, null);
                break;
            }
        }
    }

    /**
     * 中毒效果：在主角头顶上移绘制特效，计时结束后更新各单位的剩余次数与状态。
     */
    private void updatePoisonEffect(Graphics graphics) {
        if (!animating) {
            return;
        }
        // While poisonRise is below 20, the effect rises 2 px per call, so starting from 0 it
        // stops after ten calls. With no player, poisonRise never moves.
        if (player != null && poisonRise < 20) {
            battle.drawNumber(graphics, 1, player.posX - ColorScheme.cameraX, player.posY - player.sprite.frameHeight(player.action) - poisonRise - ColorScheme.cameraY, 1, 0);
            poisonRise += 2;
        }
        // This check runs after the step. A reset to -6 therefore gives exactly two flash calls,
        // -6 to -4 and -4 to -2, as long as animating stays true and a player exists.
        if (poisonRise == -4 || poisonRise == -2) {
            DrawUtil.fillTranslucentRect(graphics, 0, 0, 240, 320, 65280, 144);
        }
        // The reset clears animating. It is set again only if some unit with status 2 still has
        // more than one use left, so the effect repeats once per remaining count.
        if (poisonTimer <= 0) {
            poisonTimer = 12;
            animating = false;
            poisonRise = -6;
            for (int i = 0; i < partyList.size(); ++i) {
                if (((Unit) partyList.elementAt(i)).status == 2) {
                    // A unit at 1 or less moves to status 7 instead of counting down to zero.
                    if (((Unit) partyList.elementAt(i)).poisonTurnsLeft > 1) {
                        animating = true;
                        ((Unit) partyList.elementAt(i)).poisonTurnsLeft--;
                    } else {
                        ((Unit) partyList.elementAt(i)).status = 7;
                    }
                }
            }
        }
    }

    // 属性面板：各行依次向下排列，只绘制 clipTop 以下的行
    private void drawStatusPage(Graphics g, int x, int y, int width, int height, int clipTop, int clipBottom) {
        // Layout rule for the stats panel: cy advances by every row's height whether or not the
        // row is drawn, so rows keep fixed positions and only those starting below clipTop are
        // painted.
        int cy = 37 + frameRects[12][3];

        if (cy + 2 > clipTop) {
            drawButton(g, 0, 33 + (173 - panelRects[0][2]) / 2, cy + 2, false);
        }

        cy += panelRects[0][3] + 3;

        if (cy > clipTop) {
            drawTabBar(g, cy, 0);
        }

        cy += frameRects[4][3] + 10;

        if (cy > clipTop) {
            drawHeroLabel(g, ((Hero) partyList.elementAt(partyList.selected)).portrait, 1, 53 + (frameRects[8][2] - 40) / 2 + 1, cy + 3, false, 0);
            drawBorder(g, 53, cy, 43, 41);
        }


        if (cy > clipTop) {
            DrawUtil.drawRegion(g, mapOnlyImage, 53 + frameRects[8][2] + 2, cy, frameRects[27]);
            drawUnderline(g, 53 + frameRects[8][2] + frameRects[27][2] + 4, cy + frameRects[27][3] - 1, frameRects[27][2]);
            drawDigitString(g, ((Hero) partyList.elementAt(partyList.selected)).level, 53 + frameRects[8][2] + frameRects[27][2] + 2 + frameRects[27][2], cy + 3, (byte) 0, (byte) -1, 8, false, 0);
        }
        cy += frameRects[27][3] + 1;


        if (cy > clipTop) {
            DrawUtil.drawRegion(g, mapOnlyImage, 53 + frameRects[8][2] + 2, cy, frameRects[26]);
            drawUnderline(g, 53 + frameRects[8][2] + frameRects[26][2] + 4, cy + frameRects[26][3] - 1, frameRects[26][2]);
            // The value shown is the hero's remaining points, maxPoints() minus usedPoints.
            drawDigitString(g, ((Hero) partyList.elementAt(partyList.selected)).maxPoints() - ((Hero) partyList.elementAt(partyList.selected)).usedPoints, 53 + frameRects[8][2] + (frameRects[26][2] << 1) + 4, cy + 2, (byte) 0, (byte) -1, 8, false, 0);
        }
        cy += frameRects[26][3] + 1;
        if (cy > clipTop) {
            DrawUtil.drawRegion(g, mapOnlyImage, 53 + frameRects[8][2] + 2, cy, frameRects[29]);
            DrawUtil.fillRect(g, 53 + frameRects[8][2] + frameRects[29][2] + 2, cy, 60, 10, 0xd3a66a);
            DrawUtil.fillRect(g, 53 + frameRects[8][2] + frameRects[29][2] + 2, cy + 2, 58, 6, 0x6b341a);
            DrawUtil.fillRect(g, 53 + frameRects[8][2] + frameRects[29][2] + 2 + 1, cy + 3, 56, 4, 0x9e5937);
            // The bar width scales hp into 0..56 pixels, e.g. hp 30 of maxHp 60 gives 28. A maxHp
            // of 0 would throw ArithmeticException here, and the same holds for maxMp below.
            DrawUtil.drawGradient(g, StatusBars.hpBarStart, StatusBars.hpBarEnd, 53 + frameRects[8][2] + frameRects[29][2] + 2 + 1, cy + 3, 56, ((Hero) partyList.elementAt(partyList.selected)).hp * 56 / ((Hero) partyList.elementAt(partyList.selected)).maxHp, 3, true, false);
            drawFraction(((Hero) partyList.elementAt(partyList.selected)).hp, ((Hero) partyList.elementAt(partyList.selected)).maxHp, GameCanvas.screenGraphics, 176, cy + 5, (byte) 0, 8, false, 0);
        }
        cy += frameRects[29][3] + 1;
        if (cy > clipTop) {
            DrawUtil.drawRegion(GameCanvas.screenGraphics, mapOnlyImage, 53, cy, frameRects[8 + ((Hero) partyList.elementAt(partyList.selected)).getClassIndex()]);
        }
        if (cy > clipTop) {
            DrawUtil.drawRegion(GameCanvas.screenGraphics, mapOnlyImage, 53 + frameRects[8][2] + 2, cy, frameRects[32]);
            DrawUtil.fillRect(g, 53 + frameRects[8][2] + frameRects[32][2] + 2, cy, 60, 10, 0xd3a66a);
            DrawUtil.fillRect(g, 53 + frameRects[8][2] + frameRects[32][2] + 2, cy + 2, 58, 6, 0x6b341a);
            DrawUtil.fillRect(g, 53 + frameRects[8][2] + frameRects[32][2] + 2 + 1, cy + 3, 56, 4, 0x9e5937);
            DrawUtil.drawGradient(g, StatusBars.mpBarStart, StatusBars.mpBarEnd, 53 + frameRects[8][2] + frameRects[32][2] + 2 + 1, cy + 3, 56, ((Hero) partyList.elementAt(partyList.selected)).mp * 56 / ((Hero) partyList.elementAt(partyList.selected)).maxMp, 3, true, false);
            drawFraction(((Hero) partyList.elementAt(partyList.selected)).mp, ((Hero) partyList.elementAt(partyList.selected)).maxMp, g, 176, cy + 5, (byte) 0, 8, false, 0);
        }
        cy += frameRects[32][3] + 1;
        if (cy > clipTop) {
            DrawUtil.drawRegion(g, mapOnlyImage, 52, cy, frameRects[31]);
            drawUnderline(g, 53 + frameRects[31][2] + 2, cy + frameRects[31][3] - 1, spriteRects[22][2]);
            drawDigitString(g, ((Hero) partyList.elementAt(partyList.selected)).attack, 53 + frameRects[31][2] + spriteRects[22][2] + 2, cy + 2, (byte) 0, (byte) -1, 8, false, 0);
            DrawUtil.drawRegion(g, mapOnlyImage, 53 + frameRects[8][2] + 2, cy, frameRects[33]);
            drawUnderline(g, 53 + frameRects[8][2] + frameRects[33][2] + 2, cy + frameRects[33][3] - 1, spriteRects[22][2]);
            drawDigitString(g, ((Hero) partyList.elementAt(partyList.selected)).defense, 53 + frameRects[8][2] + frameRects[33][2] + spriteRects[22][2] + 2, cy + 2, (byte) 0, (byte) -1, 8, false, 0);
            DrawUtil.drawRegion(g, mapOnlyImage, 53 + frameRects[8][2] + 4 + frameRects[33][2] + spriteRects[22][2], cy, frameRects[30]);
            drawUnderline(g, 53 + frameRects[8][2] + 4 + frameRects[33][2] + spriteRects[22][2] + frameRects[30][2], cy + frameRects[30][3] - 1, spriteRects[22][2]);
            drawDigitString(g, ((Hero) partyList.elementAt(partyList.selected)).agility, 53 + frameRects[8][2] + 4 + frameRects[33][2] + (spriteRects[22][2] << 1) + frameRects[30][2], cy + 2, (byte) 0, (byte) -1, 8, false, 0);
        }
        cy += frameRects[31][3] + 1 + 2;
        // Only the slot at subCursor shows this equipment name; the other slots look theirs
        // up by index inside the loop.
        int selectedEquip = ((Hero) partyList.elementAt(partyList.selected)).getEquipment(subCursor);
        // 三个装备槽
        for (int i = 0; i < 3; i++) {
            // Equipment slots use the opposite test from the rows above: a slot is drawn only
            // while its top lies above clipBottom.
            if (cy + i * (spriteRects[3][3] + 3) < clipBottom) {
                if (i == subCursor) {
                    DrawUtil.drawRegion(g, tpCommonImage, 53, cy + i * (spriteRects[3][3] + 3) - 2, buttonRects[3]);
                    cursorAnim.paint(g, 53, (cy + i * (spriteRects[3][3] + 3)), i + 5, frameCounter % cursorAnim.getFrameCount(cursorAnim.getAnimation()));
                    drawText(g, equipStore.getName(selectedEquip), 55 + spriteRects[3][2], cy + i * (spriteRects[3][3] + 3), (byte) 3, labelHighlightColors, true, 20);
                } else {
                    DrawUtil.drawRegion(g, iconSheet, 53, cy + i * (spriteRects[3][3] + 3), spriteRects[i]);
                    drawText(g, equipStore.getName(((Hero) partyList.elementAt(partyList.selected)).getEquipment(i)), 55 + spriteRects[3][2], cy + i * (spriteRects[3][3] + 3), (byte) 3, selectedColors, true, 20);
                }
                drawUnderline(g, 55 + spriteRects[3][2], cy + (i + 1) * (spriteRects[3][3] + 3) - 3, 60);
            }
        }
        if (cy < clipBottom && ((Hero) partyList.elementAt(partyList.selected)).status == 2) {
            // The status image is loaded on first use and kept in Assets, so later frames reuse
            // it.
            if (Assets.statusImage == null) {
                Assets.statusImage = DrawUtil.loadImage("/estate.png");
            }
            // 闪烁显示
            if (frameCounter % 12 > 5)
            {
                DrawUtil.drawImagePart(GameCanvas.screenGraphics, Assets.statusImage, 181, cy, 0, 0, 15, 15);
            }
        }
        // The animated figure sits at the fixed point (166, 232), with backImage centred on that
        // point.
        if (232 < clipBottom) {
            DrawUtil.drawImage(g, backImage, 166 - backImage.getWidth() / 2, 232 - backImage.getHeight() / 2);
            animator.paint(g, 166, 232, 4, frameCounter % animator.getFrameCount(4));
        }
        // This skips three equipment rows, each one icon high plus 3 pixels, plus a 3 pixel gap
        // before the banner.
        cy += (spriteRects[3][3] + 3) * 3 + 3;
        if (cy < clipBottom) {
            drawBanner(g, 53, cy, getGold());
        }
    }

    public final void drawBanner(Graphics g, int x, int y, int gold)
    {
        DrawUtil.drawRegion(g, iconSheet, x, y, spriteRects[20]);
        // The clip is widened to the full 240x320 screen before the underline is drawn, so a clip
        // left by the region draw does not cut it off.
        g.setClip(0, 0, 240, 320);
        g.setColor(0x9e5937);
        g.drawLine(x, y + spriteRects[20][3] - 1, x + 80, y + spriteRects[20][3] - 1);
        DrawUtil.drawRegion(g, iconSheet, x + 80, y + spriteRects[20][3] - spriteRects[21][3], spriteRects[21]);
        drawDigitString(g, gold, x + 80, y + 5, (byte) 0, (byte) -1, 8, false, 0);
    }

    /** 横向平铺条，最后一段按剩余宽度截断 */
    private static void drawUnderline(Graphics g, int x, int y, int width)
    {
        // Ceiling division gives enough tiles to cover width, and the last tile is cut to the
        // remainder. With a tile width of 10 and width 25 this draws 3 tiles, the last 5 wide.
        // When width is 0, nothing is drawn.
        int tileCount = (width + spriteRects[22][2] - 1) / spriteRects[22][2];
        int drawWidth = spriteRects[22][2];
        for (int i = 0; i < tileCount; i++) {
            if ((i + 1) * spriteRects[22][2] > width)
            {
                drawWidth = width - i * spriteRects[22][2];
            }
            DrawUtil.drawImagePart(g, iconSheet, x + i * spriteRects[22][2], y, spriteRects[22][0], spriteRects[22][1], drawWidth, spriteRects[22][3]);
        }
    }

    private void drawTabBar(Graphics g, int y, int mode)
    {
        int centerX = 120;
        // Four tab columns around CX=120 with 5 pixel gaps. For a tab width of 20 they start at
        // 70, 95, 120 and 145.
        int[] tabX = {centerX - (spriteRects[5][2] << 1) - 10, centerX - spriteRects[5][2] - 5, centerX, centerX + spriteRects[5][2] + 5};
        // The second frame sits one tab height plus 7 pixels below the first, enclosing the tab
        // row.
        drawFrame(g, centerX, y);

        drawFrame(g, centerX, y + spriteRects[5][3] + 7);
        for (int i = 0; i < 4; i++) {
            boolean isSelected = false;

            // In mode 0 the tabs page through partyList from top, and
            // the highlighted tab is the list's selected entry. In mode 2 the highlighted tab is
            // categoryTab. Any other value highlights nothing and draws no icons.
            switch (mode)
            {
                case 0:
                    isSelected = (partyList.first + i == partyList.selected);
                    break;
                case 2:
                    isSelected = (i == categoryTab);
                    break;
            }
            // The clip is reset for every tab because the icon and region draws in the previous
            // pass may leave a narrower clip.
            g.setClip(0, 0, 240, 320);
            if (isSelected)
            {
                g.setColor(0xc9bab0);
                g.fillRect(tabX[i] - 1, y + 2, spriteRects[5][2] + 4, spriteRects[5][3] + 4);
                g.setColor(0x53130e);
                g.fillRect(tabX[i] - 2, y + 1, spriteRects[5][2] + 4, spriteRects[5][3] + 4);
                g.setColor(0x71514c);
                g.fillRect(tabX[i] - 1, y + 2, spriteRects[5][2] + 1, spriteRects[5][3] + 2);

            } else
            {
                g.setColor(0xd5cdcc);
                g.drawRect(tabX[i], y + 3, spriteRects[5][2] + 1, spriteRects[5][3] + 1);
            }

            switch (mode) {
                case 0:
                    // In mode 0, tabs past the end of the list stay as empty frames.
                    if (partyList.first + i < partyList.size()) {
                        drawHeroLabel(g, ((Unit) partyList.elementAt(partyList.first + i)).portrait, 2, tabX[i] + (isSelected ? 0 : 1), y + (isSelected ? 3 : 4), false, isSelected ? 2 : 0);
                    }
                    break;

                case 2:
                    if (i == categoryTab)
                    {
                        // Each tab owns a pair of rects: 43+2i when selected, drawn one pixel up
                        // and left to match the raised frame, and 44+2i otherwise.
                        DrawUtil.drawRegion(GameCanvas.screenGraphics, mapOnlyImage, tabX[i] - 1, y + 2, frameRects[43 + (i << 1)]);
                    } else {
                        DrawUtil.drawRegion(GameCanvas.screenGraphics, mapOnlyImage, tabX[i], y + 3, frameRects[44 + (i << 1)]);
                    }
                    break;
            }


            if (isSelected)
            {
                cursorAnim.paint(g, tabX[i] - 1, y + 2, 9, frameCounter % cursorAnim.getFrameCount(9));
            }
        }

        // 左右箭头，隔帧向外偏移一像素
        int leftArrowX = tabX[0] - 3 - frameRects[34][2];
        int rightArrowX = tabX[3] + 7 + frameRects[4][2];
        switch (mode) {
            case 0:
                // The arrows move one pixel outward on 2 of every 4 frames. In mode 0 they only
                // move when there is more than one entry to page to.
                if (partyList.size() > 1 && frameCounter % 4 >= 2) {
                    leftArrowX--;
                    rightArrowX++;
                }
                break;

            case 2:
                if (frameCounter % 4 >= 2) {
                    leftArrowX--;
                    rightArrowX++;
                }
                break;
        }

        DrawUtil.drawRegion(GameCanvas.screenGraphics, mapOnlyImage, leftArrowX, y + 3, frameRects[34]);
        DrawUtil.drawRegion(GameCanvas.screenGraphics, mapOnlyImage, rightArrowX, y + 3, frameRects[35]);

    }

    public static void drawFrame(Graphics g, int x, int y)
    {
        // The left half is drawn to the left of x, and its 180 degree rotation forms the right
        // half, so the frame is symmetric about x.
        DrawUtil.drawRegion(g, iconSheet, x - spriteRects[23][2], y, spriteRects[23]);
        drawRotatedImage(g, iconSheet, spriteRects[23][0], spriteRects[23][1], spriteRects[23][2], spriteRects[23][3], x, y, 180);
    }

    public final void drawListPanel(Graphics g, int x, int y, int width, int height, ObjectList items, int mode, int clipTop, int clipBottom) {
        int detailX = 20, rowY = frameRects[12][3];
        // The base list view is repainted when menuStep is 0 or when dirty is set, so it also stays
        // behind the menu and popup.
        if (menuStep == 0 || dirty) {
            if (rowY + 37 >= clipTop) {
                if (shopOpen) {
                    drawButton(g, 5, 33 + (173 - panelRects[0][2]) / 2, rowY + 37 + 2, false);
                } else {
                    drawButton(g, 2, 33 + (173 - panelRects[0][2]) / 2, rowY + 37 + 2, false);
                }
            }
            rowY += panelRects[0][3] + 3;
            if (rowY + 37 >= clipTop) {
                drawTabBar(g, rowY + 37, 2);
            }
            drawItemList(g, items, mode, 106, rowY += frameRects[4][3] + 10 + 37, 80, clipTop, clipBottom);
            int bannerY = 242;
            if (bannerY < clipBottom)
            {
                drawBanner(g, 53, bannerY, getGold());
            }
            if (bannerY + 10 < clipBottom)
            {
                drawSoftKey(g, 143, bannerY, 1);
            }
        }

        if (menuStep == 1) {
            // The action menu opens at the row of the selected entry relative to the list's top,
            // so it appears next to that entry.
            rowY = frameRects[4][3] + spriteRects[24][3] + spriteRects[3][3] * (currentList.selected - currentList.first) + 15;
            int menuY = rowY + (panelRects[0][3] + 3);
            detailX = 66;
            // The three-entry menu (categoryTab 0) is 60 pixels tall. The two-entry menu is filled
            // 50 tall but bordered 45 tall.
            DrawUtil.fillRect(g, 99, menuY + 37, 60, categoryTab == 0 ? 60 : 50, 0xffffff);
            if (categoryTab == 0) {
                for (int i = 0; i < actionLabels.length; i++) {
                    if (i == subCursor) {
                        DrawUtil.fillRect(g, 99, menuY + 37 + (i + 1) * 15 - 2, 60, 10, 0xbca9a3);
                        drawText(g, actionLabels[i], 129, menuY + 37 + (i + 1) * 15, (byte) 3, labelHighlightColors, true, 3);
                    } else {
                        drawText(g, actionLabels[i], 129, menuY + 37 + (i + 1) * 15, (byte) 0, menuTextColors, true, 3);
                    }
                }
            } else {
                for (int i = 0; i < menuLabels.length; i++) {
                    if (i == subCursor) {
                        DrawUtil.fillRect(g, 99, menuY + 37 + 9 + i * 15, 60, 10, 0xbca9a3);
                        drawText(g, menuLabels[i], 129, menuY + 37 + (i + 1) * 15, (byte) 3, labelHighlightColors, true, 3);
                    } else {
                        drawText(g, menuLabels[i], 129, menuY + 37 + (i + 1) * 15, (byte) 0, menuTextColors, true, 3);
                    }
                }
            }
            drawBorder(g, 99, menuY + 37, 60, categoryTab == 0 ? 60 : 45);
        }

        if (menuStep == 2) {
            if (shopOpen) {
                drawPopup(g, 33, 120, 173, 100, false);
            } else if (subCursor == 0 && categoryTab == 0) {
                // 选择对象列表
                ObjectList list = this.targetList;
                DrawUtil.fillRect(g, 80, 90, 80, 140, 0xffffff);
                drawBorder(g, 80, 90, 80, 140);
                for (int i = 0; i < list.size(); i++) {
                    if (i == list.selected) {
                        DrawUtil.drawRegion(g, iconSheet, 150, 110 + i * 20, spriteRects[14]);
                    }
                    DrawUtil.drawRegion(g, mapOnlyImage, 80 + (80 - frameRects[8][2]) / 2, 110 + i * 20, frameRects[8 + ((Hero) list.elementAt(i)).getClassIndex()]);
                }
                drawSoftKey(g, 120, 200, 1);
            } else {
                drawPopup(g, 33, 120, 173, 100, true);
            }
        }

        rowY = frameRects[12][3] + 58;
        // The detail bubble needs a non-empty list and an in-range selection. It is also
        // suppressed for the frame in which skipDetailOnce is set.
        if (showDetail && menuStep == 0 && items != null && items.size() != 0 && !skipDetailOnce && items.selected < items.size()) {
            drawItemDetail(g, ((int[]) items.elementAt(items.selected))[0], detailX + 33 + 15, rowY + 37 + (items.selected - items.first) * (spriteRects[1][3] + 2) + 15, 110);
        }
        // skipDetailOnce suppresses the detail for exactly one frame and is cleared here.
        if (skipDetailOnce) {
            skipDetailOnce = false;
        }
    }

    // 交易弹窗：步骤 0 初始化，步骤 1 绘制，步骤 2 关闭并回退两级
    private void drawPopup(Graphics g, int x, int y, int width, int height, boolean isSell) {
        // animStep drives the popup. Step 0 only captures the selected entry's id and resets the
        // count to 1, so nothing is drawn until the next frame. Step 1 redraws each frame. Step 2
        // must be set elsewhere to close the popup.
        switch (animStep) {
            case 0:
                animStep++;
                displayCount = 1;
                tradeItemId = ((int[]) currentList.elementAt(currentList.selected))[0];
                return;
            case 1:
                {
                    DrawUtil.fillRect(g, 33, 120, 173, 100, 0xffffff);
                    // The bulk header uses iconSheet rects; the normal header uses
                    // mapOnlyImage rects. Both are centred in the 173 pixel popup, with the side
                    // pieces on the left and right.
                    if (shopOpen) {
                        DrawUtil.drawRegion(g, iconSheet, 33 + (173 - spriteRects[36][2]) / 2 - spriteRects[34][2], 128, spriteRects[34]);
                        DrawUtil.drawRegion(g, iconSheet, 33 + (173 - spriteRects[36][2]) / 2, 128, spriteRects[36]);
                        DrawUtil.drawRegion(g, iconSheet, 33 + (173 + spriteRects[36][2]) / 2, 128, spriteRects[35]);
                    } else {
                        DrawUtil.drawRegion(g, mapOnlyImage, 33 + (173 - frameRects[23][2]) / 2 - frameRects[24][2], 128, frameRects[24]);
                        DrawUtil.drawRegion(g, mapOnlyImage, 33 + (173 - frameRects[23][2]) / 2, 128, frameRects[23]);
                        DrawUtil.drawRegion(g, mapOnlyImage, 33 + (173 + frameRects[23][2]) / 2, 128, frameRects[25]);
                    }
                    // Tab 0 holds items and uses the item icon and itemDatabase names. Tabs 1 to 3
                    // use equipment icon categoryTab-1 and equipStore names.
                    if (categoryTab == 0) {
                        DrawUtil.drawRegion(g, iconSheet, 61, 150, spriteRects[3]);
                    } else {
                        DrawUtil.drawRegion(g, iconSheet, 61, 150, spriteRects[categoryTab - 1]);
                    }
                    String name;
                    if (categoryTab == 0) {
                        name = itemDatabase.getName(tradeItemId);
                    } else {
                        name = equipStore.getName(tradeItemId);
                    }
                    drawText(g, name, 61 + 18, 150, (byte) 3, selectedColors, true, 20);
                    drawUnderline(g, 61 + 20, 150 + 16, 50);
                    drawDigitString(g, displayCount, 148, 155, (byte) 0, (byte) 2, 4, false, 0);
                    DrawUtil.drawRegion(g, iconSheet, 153, 147, spriteRects[9]);
                    DrawUtil.drawRegion(g, iconSheet, 153, 165, spriteRects[10]);
                    DrawUtil.drawRegion(g, iconSheet, 133, 155, spriteRects[11]);
                    DrawUtil.drawRegion(g, iconSheet, 173, 155, spriteRects[12]);
                    DrawUtil.drawRegion(g, digitSheet, 93, 177, digitRects[37]);
                    // The total cost is recomputed every frame from the captured id and the
                    // current count.
                    drawDigitString(g, calcCost(tradeItemId, displayCount), 103, 175, (byte) 0, (byte) -1, 4, false, 0);
                    DrawUtil.fillRect(g, 33, 200, 173, 10, 0xbca9a3);
                    if (isSell) {
                        drawText(g, "卖出", 33 + (173 - textRenderer.stringWidth("卖出", (byte) 3)) / 2, 198, (byte) 3, labelHighlightColors, true, 20);
                    } else {
                        drawText(g, "买入", 33 + (173 - textRenderer.stringWidth("买入", (byte) 3)) / 2, 198, (byte) 3, labelHighlightColors, true, 20);
                    }
                    drawBorder(g, 33, 120, 173, 100);
                    return;
                }
            case 2:
                // Resetting animStep to 0 makes the next popup re-initialise. Two decrements take
                // menuStep from the popup state 2 back to the list state 0.
                animStep = 0;
                menuStep--;
                menuStep--;
                break;
            default:
                break;
        }
    }
    // 绘制带上下箭头的可滚动列表，只绘制位于clipTop和clipBottom之间的部分，返回列表总高度
    public final int drawItemList(Graphics g, ObjectList list, int mode, int centerX, int top, int width,
            int clipTop, int clipBottom) {
        String label = "";
        int itemId = 0;
        int animIndex = 0;
        int spriteIndex = 43;
        int indent = 0;
        boolean showIcon = false;
        boolean showValue = false;
        int value = 0;
        // Each piece is drawn only if its y lies strictly between clipTop and clipBottom. This
        // lets the caller scroll the list inside a window while heights stay unchanged.
        if (top > clipTop && top < clipBottom) {
            DrawUtil.drawRegion(g, iconSheet, centerX - spriteRects[24][2] / 2, top, spriteRects[24]);
        }
        // The up arrow switches to the highlight colour when the first entry is selected. The down
        // arrow below does the same for the last entry.
        if (list.selected == 0) {
            g.setColor(7613993);
        } else {
            g.setColor(16777215);
        }
        if (top > clipTop && top < clipBottom) {
            g.fillTriangle(centerX, top, centerX - 5, top + 5, centerX + 4, top + 5);
        }
        int offsetY = spriteRects[24][3] + 2;
        // All pageSize rows take space even past the end of the list. Those rows get an empty
        // label but still draw a separator, so the returned height does not depend on list size.
        for (int row = 0; row < list.pageSize; row++) {
            if (row + list.first < list.size()) {
                itemId = ((int[]) list.elementAt(row + list.first))[0];
                switch (mode) {
                    case 0:
                        label = equipStore.getName(itemId);
                        animIndex = 4 + equipStore.getGrade(itemId) + 1;
                        // The shift binds looser than the addition, so this is (grade + 1) * 2.
                        // Grade 0 gives sprite 46 and grade 2 gives 50, while animIndex goes 5, 6,
                        // 7.
                        spriteIndex = 44 + (equipStore.getGrade(itemId) + 1 << 1);
                        showIcon = true;
                        showValue = false;
                        // showStars is a field, so it keeps the value set by the last drawn row
                        // after this method returns.
                        showStars = true;
                        indent = 10;
                        break;
                    case 1:
                        label = skillTable.getName(itemId);
                        showIcon = false;
                        showValue = false;
                        if (currentScreen == 11) {
                            showValue = true;
                            value = skillTable.getValue(itemId, ((int[]) list.elementAt(row + list.first))[1]);
                            if (itemId == 5) {
                                value = 4;
                            }
                        }
                        showStars = false;
                        break;
                    case 2:
                    case 4:
                    case 5:
                        value = ((int[]) list.elementAt(row + list.first))[1];
                        // Ids 0 to 99 are looked up in itemDatabase and ids 100 to 199 in
                        // equipStore. Ids outside both ranges keep the label, value and sprites
                        // left from the previous row.
                        if (itemId >= 0 && itemId <= 99) {
                            label = itemDatabase.getName(itemId);
                            animIndex = 4;
                            spriteIndex = 44;
                            // In mode 5 the number shown is the unit price instead of the count
                            // stored in the entry.
                            if (mode == 5) {
                                value = itemDatabase.getPrice(itemId);
                            }
                        } else if (itemId >= 100 && itemId <= 199) {
                            label = equipStore.getName(itemId);
                            animIndex = 4 + equipStore.getGrade(itemId) + 1;
                            spriteIndex = 44 + (equipStore.getGrade(itemId) + 1 << 1);
                            if (mode == 5) {
                                value = equipStore.getPrice(itemId);
                            }
                        }
                        showIcon = true;
                        showValue = true;
                        showStars = true;
                        break;
                    default:
                        break;
                }
                // Mode 4 draws the unselected icon from the menu sheet. Consumables use sprite 3
                // and equipment uses sprite 0 plus its grade.
                if (mode == 4) {
                    if (itemId >= 0 && itemId <= 99) {
                        spriteIndex = 3;
                    } else if (itemId >= 100 && itemId <= 199) {
                        spriteIndex = equipStore.getGrade(itemId);
                    }
                }
            } else {
                label = "";
            }
            if (row + list.first == list.selected && row + list.first < list.size()) {
                if (top + offsetY > clipTop && top + offsetY < clipBottom) {
                    DrawUtil.drawRegion(g, tpCommonImage, centerX - width / 2 - 15 + indent, top + offsetY - 3,
                            buttonRects[3]);
                }
                if (showIcon && top + offsetY > clipTop && top + offsetY < clipBottom) {
                    cursorAnim.paint(g,
                            centerX - width / 2 - cursorAnim.frameWidth(cursorAnim.getAnimation()) - 2 + indent,
                            top + offsetY, animIndex,
                            frameCounter % cursorAnim.getFrameCount(cursorAnim.getAnimation()));
                }
                // The selected row uses the default colours. Equipment instead uses the colour set
                // for its grade 0, 1 or 2.
                int[] colors = this.defaultColors;
                // 装备按品级使用不同的文字颜色
                if (itemId >= 100 && itemId <= 199) {
                    switch (equipStore.getGrade(itemId)) {
                        case 0:
                            colors = rareColors;
                            break;
                        case 1:
                            colors = uncommonColors;
                            break;
                        case 2:
                            colors = legendaryColors;
                            break;
                        default:
                            break;
                    }
                }
                // When hasEvent is set in modes 2 and 5, the selected text is highlighted if its
                // id differs from the id in the battle unit at the same row.
                if (hasEvent) {
                    switch (mode) {
                        case 2:
                        case 5:
                            if (itemId != ((ListItem) battle.units.elementAt(row)).itemId) {
                                colors = highlightColors;
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (top + offsetY > clipTop && top + offsetY < clipBottom) {
                    drawText(g, label, centerX - width / 2 + indent, top + offsetY - 2, (byte) 4, colors, true, 20);
                }
                if (showValue && top + offsetY + 6 > clipTop && top + offsetY + 6 < clipBottom) {
                    drawDigitString(g, value, centerX + width / 2 + 2 + indent, top + offsetY + 6, (byte) 0,
                            (byte) 2, 4, false, 0);
                }
                // The pointer moves 7 px further right everywhere except screen 18. It also shifts
                // right by 15 px when a value is shown and 20 px in bulk mode.
                int arrowGap = 0;
                if (currentScreen != 18) {
                    arrowGap = 7;
                }
                if (top + offsetY + 3 > clipTop && top + offsetY + 3 < clipBottom) {
                    DrawUtil.drawRegion(g, iconSheet,
                            centerX + arrowGap + width / 2 + (frameCounter % 4 + 2) + indent + (showValue ? 15 : 0)
                                    + (shopOpen ? 20 : 0),
                            top + offsetY + 3, spriteRects[14]);
                }
            } else {
                if (showIcon && top + offsetY > clipTop && top + offsetY < clipBottom) {
                    if (mode != 4) {
                        DrawUtil.drawRegion(g, mapOnlyImage, centerX - width / 2 - frameRects[43][2] - 2 + indent,
                                top + offsetY, frameRects[spriteIndex]);
                    } else {
                        DrawUtil.drawRegion(g, iconSheet, centerX - width / 2 - spriteRects[3][2] - 2 + indent,
                                top + offsetY, spriteRects[spriteIndex]);
                    }
                }
                if (row + list.first < list.size()) {
                    if (top + offsetY > clipTop && top + offsetY < clipBottom) {
                        drawText(g, label, centerX - width / 2 + indent, top + offsetY, (byte) 3, selectedColors,
                                true, 20);
                    }
                    if (showValue && top + offsetY + 6 > clipTop && top + offsetY + 6 < clipBottom) {
                        drawDigitString(g, value, centerX + width / 2 + 2 + indent, top + offsetY + 6, (byte) 3,
                                (byte) 2, 4, false, 0);
                    }
                }
            }
            if (top + offsetY + spriteRects[3][3] - 1 > clipTop && top + offsetY + spriteRects[3][3] - 1 < clipBottom) {
                drawUnderline(g, centerX - width / 2 + indent, top + offsetY + spriteRects[3][3] - 1, width);
            }
            // Row pitch is the row sprite height plus 2 px. The header before the rows takes
            // sprite 24's height plus 2 px.
            offsetY += spriteRects[3][3] + 2;
        }
        offsetY += 2;
        if (top + offsetY > clipTop && top + offsetY < clipBottom) {
            DrawUtil.drawRegion(g, iconSheet, centerX - spriteRects[25][2] / 2 + indent, top + offsetY,
                    spriteRects[25]);
        }
        if (list.selected == list.size() - 1) {
            g.setColor(7613993);
        } else {
            g.setColor(16777215);
        }
        if (top + offsetY > clipTop && top + offsetY < clipBottom) {
            g.fillTriangle(centerX - 5 + indent, top + offsetY + 1, centerX + 4 + indent, top + offsetY + 1,
                    centerX + indent, top + offsetY + 5);
        }
        // The returned height includes the footer sprite and its 2 px margin, so callers can stack
        // panels below this one.
        return offsetY + (spriteRects[25][3] + 2);
    }

    private void drawSlotPanel(Graphics g, int x, int y, int w, int h) {
        int gap = 2;
        // Row height is computed as if the panel holds three rows, whatever slotCount is. The
        // (slotCount - 1) << 1 term reserves 2 px per gap between rows.
        int rowHeight = (h - spriteRects[38][3] - 15 - (slotCount - 1 << 1)) / 3 - 5;
        // Screen 2 uses a wider 6 px row gap and moves the panel up 10 px. It also uses its own
        // colour set below.
        if (currentScreen == 2) {
            gap = 6;
            y -= 10;
        }

        if (menuStep == 0) {
            // The five colour fields are rewritten for every row before drawing, so each row
            // depends only on whether it is selected and on the current screen.
            for (int row = 0; row < slotCount; ++row) {
                if (row == subCursor) {
                    if (currentScreen == 2) {
                        this.highlightColor = 16777215;
                        rowShadowColor = 10658723;
                        borderColor = 11071991;
                        itemBoxColor = 11071991;
                        textColor = 3453643;
                    } else {
                        this.highlightColor = 16774566;
                        rowShadowColor = 6890006;
                        borderColor = 16762219;
                        itemBoxColor = 16762219;
                        textColor = 15304266;
                    }
                } else if (currentScreen == 2) {
                    this.highlightColor = 3453643;
                    rowShadowColor = 10658723;
                    borderColor = 34462;
                    itemBoxColor = 34462;
                    textColor = 34462;
                } else {
                    this.highlightColor = 16764270;
                    rowShadowColor = 6890006;
                    borderColor = 15304266;
                    itemBoxColor = 15304266;
                    textColor = 11355975;
                }

                if (currentScreen == 2 && row == subCursor) {
                    DrawUtil.fillHighlight(g, 52, y + 15 + row * (rowHeight + gap) - 2, 135, rowHeight + 4, 42683);
                } else {
                    DrawUtil.fillRoundRect(g, 55, y + 15 + row * (rowHeight + gap) + 1, 131, rowHeight, rowShadowColor, 1);
                }

                DrawUtil.fillRoundRect(g, 54, y + 15 + row * (rowHeight + gap), 131, rowHeight, this.highlightColor, 1);
                drawDigitString(g, row + 1, 58,
                        y + 15 + row * (rowHeight + gap) + (rowHeight - digitRects[0][3]) / 2, (byte) 0,
                        (byte) -1, 4, false, 0);
                g.setColor(borderColor);
                // The clip is reset to the full 240x320 screen before the divider line. Any clip
                // left by the digit drawing would otherwise cut the line off.
                g.setClip(0, 0, 240, 320);
                g.drawLine(68, y + 15 + row * (rowHeight + gap) + 1, 68,
                        y + 15 + row * (rowHeight + gap) + rowHeight - 2);

                // Always four item boxes per row. Ids of 0, and columns past the stored array,
                // leave the box empty.
                for (int col = 0; col < 4; ++col) {
                    DrawUtil.fillRoundRect(g, 54 + (col + 1) * (4 + spriteRects[5][2] + 1),
                            y + 15 + row * (rowHeight + gap) + gap, spriteRects[5][2] + 1, spriteRects[5][3],
                            itemBoxColor, 1);
                    if (col < slotItems[row].length && slotItems[row][col] != 0) {
                        drawHeroLabel(g, slotItems[row][col], 2,
                                54 + (col + 1) * (4 + spriteRects[5][2] + 1),
                                y + 15 + row * (rowHeight + gap) + gap, false, 2);
                    }
                }
                long playTime = playTimes[row];
                int rowBottom = y + 15 + row * (rowHeight + gap) + rowHeight;
                int[] timeColors = {0, this.textColor, 0, 0, 0, this.highlightColor};
                this.drawText(g, "总游戏时间", 69,
                        rowBottom - textRenderer.getHeight() / 2 - 10, (byte) 0, timeColors,
                        true, 20);
                // Hours come from whole seconds divided by 3600. The returned x places the colon,
                // and the minutes follow as seconds mod 3600 divided by 60.
                int timeX = this.drawDigitString(g, (int) (playTime / 1000L / 3600L),
                        69 + textRenderer.stringWidth("总游戏时间", (byte) 0) + 2,
                        rowBottom - textRenderer.getHeight() - 1
                                + (textRenderer.getHeight() - digitRects[0][3]) / 2,
                        (byte) 0, (byte) -1, 4, false, 0);
                this.drawText(g, ":", timeX + 2,
                        rowBottom - textRenderer.getHeight() / 2 - 10, (byte) 0, timeColors,
                        true, 20);
                this.drawDigitString(g, (int) (playTime / 1000L % 3600L / 60L),
                        timeX + textRenderer.stringWidth(":", (byte) 0) + 3,
                        rowBottom - textRenderer.getHeight() - 1
                                + (textRenderer.getHeight() - digitRects[0][3]) / 2,
                        (byte) 0, (byte) -1, 4, false, 0);
            }

            if (currentScreen == 2) {
                this.drawSoftKey(g, 59, y + h + 6, 0);
                this.drawSoftKey(g, 145, y + h + 6, 1);
            } else {
                this.drawSoftKey(g, 44, y + h - spriteRects[37][3] + 2, 0);
                this.drawSoftKey(g, 185 - spriteRects[38][2],
                        y + h - spriteRects[38][3] + 2, 1);
            }
        }

        if (menuStep == 1) {
            switch (dialogStep) {
                // Step 0 shows nothing for one frame before the dialog is drawn. Steps 2 and 3
                // likewise each spend one frame before menuStep drops back to 0.
                case 0:
                    ++dialogStep;
                    break;
                case 1:
                    DrawUtil.fillRect(g, (240 - dialogWidth) / 2, (320 - dialogHeight) / 2,
                            dialogWidth, dialogHeight, 16777215);
                    this.drawBorder(g, (240 - dialogWidth) / 2, (320 - dialogHeight) / 2,
                            dialogWidth, dialogHeight);
                    this.drawText(g, "是否覆盖？", 120, (320 - dialogHeight) / 2 + 30, (byte) 3,
                            defaultColors, true, 3);
                    this.drawSoftKey(g, (240 - dialogWidth) / 2 + 10,
                            (320 + dialogHeight) / 2 - spriteRects[38][3], 0);
                    this.drawSoftKey(g, (240 + dialogWidth) / 2 - spriteRects[38][2] - 10,
                            (320 + dialogHeight) / 2 - spriteRects[38][3], 2);
                    break;
                case 2:
                    ++dialogStep;
                    break;
                case 3:
                    --menuStep;
                    dialogStep = 0;
            }
        }
    }

    private void handleSaveSlotKeys() {
        if (!inputHandler.isPressed(4) && !inputHandler.isPressed(16384)) {
            if (!inputHandler.isPressed(256) && !inputHandler.isPressed(131072)) {
                if (!inputHandler.isPressed(4096) && !inputHandler.isPressed(32)
                        && !inputHandler.isPressed(262144)) {
                    if (inputHandler.isPressed(8192)) {
                        markBusy(this.menuStep);
                        this.subCursor = 0;
                        if (currentScreen == 2) {
                            this.loadPanelOpen = false;
                            slotPanelStage = 0;
                        } else if (this.menuStep == 1) {
                            // Cancelling inside the dialog only sets step 2. drawSlotPanel then
                            // takes two more frames (2 to 3, 3 to closed) before the list
                            // reappears.
                            this.dialogStep = 2;
                        } else {
                            slotPanelStage = 2;
                        }
                        inputHandler.reset();
                    }
                } else {
                    markBusy(this.menuStep);
                    int slot;
                    if (this.savePanelOpen) {
                        // Confirming an occupied slot from the list first opens the overwrite
                        // dialog. The write happens only on a second confirm, or straight away for
                        // an empty slot.
                        if (this.menuStep == 0 && GameCanvas.slotSaved[this.subCursor]) {
                            ++this.menuStep;
                        } else {
                            // 将当前进度写入所选存档位置
                            try {
                                slot = this.subCursor;
                                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                                DataOutputStream out = new DataOutputStream(buffer);
                                int index = 0;

                                // The save record is written in a fixed order that the loader must
                                // read back field for field. The order is slot byte, item count
                                // byte, one int per item id, play time long, name and title each
                                // as a length byte plus UTF-16 chars, heroes, three lists,
                                // globals, mapKeyChar, freeMoveUnlocked, four slot flags, position,
                                // freeMove, loadFlag.
                                while (true) {
                                    // This first pass clears the first five entries of
                                    // slotItems[slot], so that row must hold at least five ints.
                                    // The second pass below then overwrites the entries that have
                                    // an item.
                                    if (index >= 5) {
                                        out.writeByte(slot);
                                        out.writeByte(this.partyList.size());
                                        index = 0;

                                        while (true) {
                                            if (index >= this.partyList.size()) {
                                                // Play time is measured from startTime on every
                                                // save, not added to the slot's previous value. The
                                                // panel shows it as hours:minutes, e.g. 5,430,000 ms
                                                // is 5430 s, which shows as 1:30.
                                                playTimes[slot] = System
                                                        .currentTimeMillis()
                                                        - startTime;
                                                out.writeLong(playTimes[slot]);
                                                // writeByte keeps only the low 8 bits of the length,
                                                // so the stored length matches the chars only for
                                                // names under 256 characters. writeChars emits two
                                                // bytes per char.
                                                out.writeByte(this.heroName.length());
                                                out.writeChars(this.heroName);
                                                out.writeByte(this.storyStage.length());
                                                out.writeChars(this.storyStage);

                                                for (index = 0; index < this.heroes.size(); ++index) {
                                                    writeHero((Hero) this.heroes.elementAt(index), out);
                                                }

                                                writeList(out, GameCanvas.consumables);
                                                writeList(out, GameCanvas.equipmentList);
                                                writeList(out, GameCanvas.bagList);
                                                writeMapObjects(out);
                                                out.writeChars(GameCanvas.mapKeyChar);
                                                out.writeBoolean(GameCanvas.freeMoveUnlocked);

                                                for (index = 0; index < this.slotAvailable.length; ++index) {
                                                    out.writeBoolean(this.slotAvailable[index]);
                                                }

                                                out.writeInt(this.player.posX);
                                                out.writeInt(this.player.posY);
                                                out.writeBoolean(GameCanvas.freeMove);
                                                out.writeBoolean(GameCanvas.loadFlag);
                                                out.close();
                                                byte[] data = buffer.toByteArray();

                                                try {
                                                    RecordStore store = RecordStore.openRecordStore(saveKey,
                                                            true);
                                                    // The first save into a slot appends a record. Later
                                                    // saves overwrite that slot's record in place.
                                                    if (!slotSaved[slot]) {
                                                        store.addRecord(data, 0, data.length);
                                                        // The new record's id is taken as the record count.
                                                        // This matches only while records are added one
                                                        // after another and none are deleted.
                                                        recordIds[slot] = store.getNumRecords();
                                                        slotSaved[slot] = true;
                                                    } else {
                                                        store.setRecord(recordIds[slot], data,
                                                                0, data.length);
                                                    }

                                                    store.closeRecordStore();

                                                    saveManager.selectSlot(this.subCursor + 1);
                                                    // Saving from the overwrite dialog returns to the
                                                    // list view directly, without going through the
                                                    // dialog's closing steps. A failed write leaves
                                                    // the dialog open.
                                                    if (this.menuStep == 1) {
                                                        --this.menuStep;
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                            }

                                            out.writeInt(((Hero) this.partyList.elementAt(index)).id);
                                            // If partyList holds more entries than slotItems[slot],
                                            // the array write throws. The outer catch then
                                            // abandons the whole save, including the record write
                                            // and selectSlot.
                                            GameCanvas.slotItems[slot][index] = ((Hero) this.partyList.elementAt(
                                                    index)).id;
                                            ++index;
                                        }
                                        break;
                                    }

                                    GameCanvas.slotItems[slot][index] = 0;
                                    ++index;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (this.loadPanelOpen && GameCanvas.slotSaved[this.subCursor]) {
                        this.releaseTitleAssets();
                        // Leaving screen 16 drops nearly all static data before setScreen(1). The
                        // font, message boxes, script runner and shop, which the loading screen
                        // does not build, are made anew.
                        if (currentScreen == 16) {
                            AssetBundle.release();
                            this.actorList = null;
                            this.heroes = null;
                            this.mapEntries = null;
                            System.gc();
                            Font2.clearCache();
                            textRenderer = loadFont(true);
                            tempFont = null;
                            screenFont = null;

                            for (slot = 0; slot < messageBox.fontCount; ++slot) {
                                messageBox.fonts[slot] = loadFont(true);
                            }

                            colorScheme.clear();
                            colorScheme = null;
                            mapDescriptions = null;
                            mapColors = null;
                            heroDescriptions = null;
                            heroData = null;
                            enemyData = null;
                            headDescriptions = null;
                            enemyGroups = null;
                            itemDatabase = null;
                            equipStore = null;
                            skillTable = null;
                            sceneBox = new DialogBox2();
                            messageBox = new DialogBox();
                            saveManager = new SaveManager(this);
                            dataLoader = new DataLoader(this);
                            this.partyList = null;
                            this.heroes = null;
                            consumables = null;
                            equipmentList = null;
                            this.currentList = null;
                            this.player = null;
                            System.gc();
                        }

                        setScreen(1);
                    }

                    // Every handled press resets the input state, so a held key does not act again
                    // on the next frame.
                    inputHandler.reset();
                }
            } else {
                // The opposite move wraps from the last slot back to 0.
                if (this.menuStep == 0) {
                    ++this.subCursor;
                    if (this.subCursor >= this.slotCount) {
                        this.subCursor = 0;
                    }
                }

                inputHandler.reset();
            }
        } else {
            // Selection moves only in the list view and wraps from the first slot to the last. It
            // is frozen while the overwrite dialog is open.
            if (this.menuStep == 0) {
                --this.subCursor;
                if (this.subCursor < 0) {
                    this.subCursor = this.slotCount - 1;
                }
            }

            inputHandler.reset();
        }
    }

    public final void requestState(int action) {
        // inCutscene and pendingAction are set before the current screen is re-entered.
        // chargeStep is cleared only after setScreen returns.
        this.inCutscene = true;
        pendingAction = action;
        setScreen(currentScreen);
        this.chargeStep = 0;
    }
    public final boolean drawCutscene(Graphics g1, int nav_index) {
        if (!this.inCutscene) {
            return true;
        }

        switch (this.chargeStep) {
            case 0:
                (dialogFont = loadFont(true)).loadText("/script/word.txt", 8, Integer.toString(nav_index));
                dialogFont.setBounds(220, 1000);
                dialogFont.setColors(buttonColors);
                scrollLine = 0;
                menuOpen = true;
                this.chargeStep++;
                break;
            case 1:
                this.chargeStep++;
                break;

            case 2:
                DrawUtil.fillRect(g1, 0, 0, 240, 320, 0);
                if (sending) {
                    drawText(g1, "\u53d1\u9001\u4e2d...", 120, 160, (byte) 3, defaultColors, true, 3);
                    break;
                }
                drawFontText(g1, dialogFont, 0, 10, 10, 0);

                if (!this.chargeDone) {
                    drawText(g1, UiText.leftLabel, 10, 310 - textRenderer.getHeight(), (byte) 0, buttonColors, false, 20);
                    drawText(g1, UiText.rightLabel, 240 - textRenderer.stringWidth(UiText.rightLabel, (byte) 0) - 10, 310 - textRenderer.getHeight(), (byte) 0, buttonColors, false, 20);
                } else {
                    drawText(g1, UiText.closeLabel, 10, 310 - textRenderer.getHeight(), (byte) 0, buttonColors, false, 20);
                }
                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.setColor(0xffffff);
                break;
            case 3:
                this.chargeStep = 0;
                restoreScreenId();
                this.inCutscene = false;

                if ((pendingAction == 0) && !(battle.unlocked)) {
                    battle.state = 4;
                    Assets.timer = 0L;
                    Assets.queue.removeAllElements();
                }
                menuOpen = false;

                if (currentScreen == 16) {
                    menuOpen = true;
                    dirty = true;
                }

                if (((currentScreen == 11)
                        || (currentScreen == 10)) && (pendingAction == 4) && this.inEvent) {
                    menuOpen = true;
                    dirty = true;
                }

                if (pendingAction == 6) {
                    pendingAction = -1;
                    if (closeOnDone) {
                        cutsceneDone = true;
                        closeOnDone = false;
                    }
                }

                chargeActive = false;
                return true;
            default:
                break;
        }


        if (sending && !Billing.send(nav_index)) {
            // Unpaid: the offer closes as a refusal does, and offer 8 sends the player back too.
            sending = false;
            this.chargeStep = 3;
            if (nav_index == 8) {
                this.player.posX = 144;
                this.player.posY = 184;
            }
        }
        if (sending) {
            updateChargeRecord(nav_index);
            // the fourth byte of each record entry holds the remaining count
            if (chargeRecord[(nav_index << 2) + 3] <= 0) {
                switch (nav_index) {
                    case 0:
                        battle.unlocked = true;
                        addItem(-1, 1500);
                        break;
                    case 2:
                        for (int dialog_i = 0; dialog_i < heroes.size(); dialog_i++) {
                            Hero tmpHero = (Hero) heroes.elementAt(dialog_i);

                            tmpHero.addExp(tmpHero.getExpToNext());

                            tmpHero.addExp(tmpHero.getExpToNext());

                            tmpHero.addExp(tmpHero.getExpToNext());

                            showResult = false;
                        }
                        break;
                    case 3:
                        addItem(-1, 2000);
                        break;
                    case 4:
                        addItem(-1, 5000);
                        break;
                    default:
                        break;
                }

                if (chargeRecord[(nav_index << 2) + 3] <= 0) {
                    chargeRecord[(nav_index << 2) + 3] = chargeDefaults[nav_index][3];
                }
                try {
                    RecordStore store = RecordStore.openRecordStore(chargeSaveName, true);
                    store.setRecord(1, chargeRecord, 0, chargeRecord.length);
                } catch (Exception localException3) {
                    localException3.printStackTrace();
                }

                dialogFont.loadText("/script/word.txt", 9, Integer.toString(nav_index));
                dialogFont.setBounds(220, 1000);
                dialogFont.setColors(this.buttonColors);
                this.chargeDone = true;
                scrollPage = 0;
                scrollLine = 0;
            }
            sending = false;
        }


        if (this.chargeStep == 2) {
            if (inputHandler.isPressed(4096)) {
                inputHandler.reset();
                this.confirmShown = false;
                if (!this.chargeDone) {
                    sending = true;
                    return false;
                }
                this.chargeStep = 3;
                this.chargeDone = false;
            } else {
                if (!inputHandler.isPressed(8192) || this.chargeDone) {
                    return false;
                }
                this.chargeStep = 3;
                this.chargeDone = false;

                if (nav_index == 8) {
                    this.player.posX = 144;
                    this.player.posY = 184;
                    return false;
                }
            }
            inputHandler.reset();
        }
        return false;
    }

    private static void writeHero(Hero hero, DataOutputStream stream) throws IOException {
        stream.writeInt(hero.typeId);
        stream.writeInt(hero.posX);
        stream.writeInt(hero.posY);
        stream.writeInt(hero.level);
        stream.writeInt(hero.exp);
        stream.writeInt(hero.maxHp);
        stream.writeInt(hero.hp);
        stream.writeInt(hero.maxMp);
        stream.writeInt(hero.mp);
        stream.writeInt(hero.attack);
        stream.writeInt(hero.defense);
        stream.writeInt(hero.agility);
        stream.writeInt(hero.status);
        for (int i = 0; i < 3; i++) {
            stream.writeInt(hero.equipment[i]);
        }
        stream.writeInt(hero.skillList.size());
        stream.writeBoolean(hero.inParty);
        stream.writeBoolean(hero.inBattleTeam);
        for (int i = 0; i < hero.skillList.size(); i++) {
            for (int j = 0; j < 3; j++) {
                stream.writeInt(((int[]) hero.skillList.elementAt(i))[j]);
            }
        }
        stream.writeUTF(hero.name);
        stream.writeUTF(hero.description);
    }

    private boolean loadSlot(int index) throws IOException {
        try {
            byte[] data = null;

            try {
                RecordStore store = RecordStore.openRecordStore(saveKey, true);
                if (scanningSlots) {
                    if (store.getNumRecords() < index + 1) {
                        store.closeRecordStore();
                        return false;
                    }
                    data = store.getRecord(index + 1);
                } else {
                    data = store.getRecord(recordIds[index]);
                }
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }

            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

            byte slot = in.readByte();
            if (scanningSlots) {
                slotSaved[slot] = true;
                recordIds[slot] = (index + 1);
            }
            byte partySize = in.readByte();
            for (int i = 0; i < partySize; i++) {
                slotItems[slot][i] = in.readInt();
            }
            playTimes[slot] = in.readLong();

            // only the header is read while scanning the save slots
            if (!scanningSlots) {
                byte nameLength = in.readByte();
                String name = "";
                for (int i = 0; i < nameLength; i++) {
                    name = new StringBuffer().append(name).append(in.readChar()).toString();
                }
                this.heroName = name;

                byte titleLength = in.readByte();
                String title = "";
                for (int i = 0; i < titleLength; i++) {
                    title = new StringBuffer().append(title).append(in.readChar()).toString();
                }
                this.storyStage = title;

                ColorScheme.mapData = colorScheme.loadMap(currentMapPath);
                hardMode = colorScheme.getMode() == 2;

                for (int i = 0; i < 4; i++) {
                    readHero(in);
                }

                readList(in, consumables);
                readList(in, equipmentList);
                readList(in, bagList);
                readMapObjects(in);

                mapKeyChar = new StringBuffer().append("").append(in.readChar()).toString();
                freeMoveUnlocked = in.readBoolean();

                for (int i = 0; i < this.slotAvailable.length; i++) {
                    this.slotAvailable[i] = in.readBoolean();
                }

                this.savedPosX = in.readInt();
                this.savedPosY = in.readInt();
                this.savedFreeMove = in.readBoolean();
                loadFlag = in.readBoolean();
            }
            in.close();
            return true;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private Hero readHero(DataInputStream stream) throws IOException {
        int[] values = new int[17];
        for (int i = 0; i < values.length; i++) {
            values[i] = stream.readInt();
        }
        boolean inParty = stream.readBoolean();
        boolean inBattleTeam = stream.readBoolean();
        // the last value is the number of three-int entries that follow
        int[] entries = new int[values[values.length - 1] * 3];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = stream.readInt();
        }
        Hero hero = new Hero(values[0], values[1], values[2], 0);
        hero.level = values[3];
        hero.exp = values[4];
        hero.maxHp = values[5];
        hero.hp = values[6];
        hero.maxMp = values[7];
        hero.mp = values[8];
        hero.attack = values[9];
        hero.defense = values[10];
        hero.agility = values[11];
        hero.status = (byte) values[12];
        for (int i = 0; i < 3; i++) {
            hero.equipment[i] = values[i + 13];
        }
        hero.inParty = inParty;
        hero.inBattleTeam = inBattleTeam;
        for (int i = 0; i < (entries.length + 1) / 3; i++) {
            int[] entry = new int[3];
            for (int j = 0; j < 3; j++) {
                entry[j] = entries[i * 3 + j];
            }
            hero.skillList.add(entry);
        }
        hero.name = stream.readUTF();
        hero.description = stream.readUTF();
        heroes.add(hero);
        if (inParty) {
            partyList.add(hero);
            hero.loadSprite(2);
        }
        return hero;
    }

    private static void writeList(DataOutputStream stream, ObjectList list) throws IOException {
        stream.writeInt(list.size());
        for (int i = 0; i < list.size(); i++) {
            stream.writeInt(((int[]) list.elementAt(i))[0]);
            stream.writeInt(((int[]) list.elementAt(i))[1]);
        }
    }

    private static void readList(DataInputStream stream, ObjectList list) throws IOException {
        int count = stream.readInt();
        for (int i = 0; i < count; i++) {
            int[] pair = new int[2];
            pair[0] = stream.readInt();
            pair[1] = stream.readInt();
            list.add(pair);
        }
    }

    private static void writeMapObjects(DataOutputStream stream) throws IOException {
        stream.writeByte(colorScheme.mapObjects.size());
        for (int i = 0; i < colorScheme.mapObjects.size(); i++) {
            ((MapObject) colorScheme.mapObjects.elementAt(i)).write(stream);
        }
    }

    private static void readMapObjects(DataInputStream stream) throws IOException {
        colorScheme.mapObjects = new ObjectList();
        byte count = stream.readByte();
        for (int i = 0; i < count; i++) {
            String objectName = "";
            byte length = stream.readByte();
            for (int i2 = 0; i2 < length; i2++) {
                objectName = new StringBuffer().append(objectName).append(stream.readChar()).toString();
            }
            MapObject mapObject = new MapObject(objectName);
            mapObject.read(stream);
            colorScheme.mapObjects.add(mapObject);
        }
    }

    public final int findActorIndex(int id) {
        for (int i = 0; i < this.actorList.size(); i++) {
            if (((Unit) this.actorList.elementAt(i)).id == id) {
                return i;
            }
        }
        return -1;
    }
    public final void layoutMessage(int[] messageData) {
        if (textRenderer == null) {
            textRenderer = loadFont(true);
        }

        layoutText(scriptPath, textRenderer, 3, messageData[0], 133, 68);
        char[] messageChars = textRenderer.getChars();
        this.messageLines = new String[5];
        this.messageLines[0] = "";
        int line = 0;
        for (int i = 0; i < messageChars.length; i++) {
            this.messageLines[line] = new StringBuffer().append(this.messageLines[line]).append(messageChars[i]).toString();

            // wrap to the next line once the text plus spacing gets too wide
            if (textRenderer.stringWidth(this.messageLines[line], (byte) 0) + this.messageLines[line].length() * 3 + (this.messageLines[line].length() - 1) * 3
                    > 173 - 3 * spriteRects[15][2] - 10)
            {
                line++;
                this.messageLines[line] = "";
            }
        }
        tempFont = loadFont(true);
        screenFont = loadFont(true);

        layoutText(scriptPath, tempFont, 3, messageData[1], 173 - 3 * spriteRects[15][2], (245 - spriteRects[38][3] - 2 - 6) / 4);
        char[] upperChars = tempFont.getChars();
        this.optionLines = new String[3];
        this.optionLines[1] = "";
        for (int i = 0; i < upperChars.length; i++) {
            this.optionLines[1] = new StringBuffer().append(this.optionLines[1]).append(upperChars[i]).toString();
        }
        layoutText(scriptPath, screenFont, 3, messageData[2], 173 - 3 * spriteRects[15][2], (245 - spriteRects[38][3] - 2 - 6) / 4);
        char[] lowerChars = screenFont.getChars();
        this.optionLines[2] = "";
        for (int i = 0; i < lowerChars.length; i++) {
            this.optionLines[2] = new StringBuffer().append(this.optionLines[2]).append(lowerChars[i]).toString();
        }
        cursorAnim = new AnimatedSprite(new AssetBundle("/UI/ui.j10"));
        padImage = DrawUtil.loadImage("/UI/ui_pad.png");
    }
    public final boolean drawMessageBox(Graphics graphics, int x, int y, int width, int height) {
        // Calculate menu item height
        int menuItemHeight = (205 - spriteRects[38][3] - 2 - 6) / 4;

        // Draw the message lines
        for (int i = 0; i < this.messageLines.length; i++) {
            if (this.messageLines[i] != null) {
                drawText(graphics, this.messageLines[i], 55 + spriteRects[15][2] + this.messageLines[i].length() / 2 - 6,
                        64 + spriteRects[15][3] + i * (textRenderer.getHeight() + 2) + textRenderer.getHeight() / 2, (byte) 0, messageColors, true, 20);
            }
        }

        // Draw selected and unselected options with proper colors
        if (this.choiceIndex == 1) {
            DrawUtil.fillRoundRect(graphics, 57, 64 + menuItemHeight * 2 + 2 + 2, 125, menuItemHeight - 4, 16774566, 1);
            DrawUtil.fillRoundRect(graphics, 57, 64 + menuItemHeight * 3 + 4 + 2, 125, menuItemHeight - 4, 16764270, 1);
        } else {
            DrawUtil.fillRoundRect(graphics, 57, 64 + menuItemHeight * 2 + 2 + 2, 125, menuItemHeight - 4, 16764270, 1);
            DrawUtil.fillRoundRect(graphics, 57, 64 + menuItemHeight * 3 + 4 + 2, 125, menuItemHeight - 4, 16774566, 1);
        }

        // Draw menu texts
        int textX1 = (240 - textRenderer.stringWidth(this.optionLines[1], (byte) 0)) / 2 + 2;
        int textY1 = 64 + menuItemHeight * 2 + 2 + (menuItemHeight - textRenderer.getHeight()) / 2;
        drawText(graphics, this.optionLines[1], textX1, textY1, (byte) 0, messageColors, true, 20);

        int textX2 = (240 - textRenderer.stringWidth(this.optionLines[2], (byte) 0)) / 2 + 2;
        int textY2 = 64 + menuItemHeight * 3 + 4 + (menuItemHeight - textRenderer.getHeight()) / 2;
        drawText(graphics, this.optionLines[2], textX2, textY2, (byte) 0, messageColors, true, 20);

        // Draw box around the selected menu item
        DrawUtil.drawFrame(graphics, 54, 64 + menuItemHeight * 2 + 2 - 2 + this.choiceIndex * (menuItemHeight + 2) + 1, 131, menuItemHeight + 4 - 2, 16776306, 2);

        drawSoftKey(graphics, 55, 267 - spriteRects[38][3], 0);

        // Check key input
        if (!inputHandler.isPressed(4096) && !inputHandler.isPressed(32) && !inputHandler.isPressed(262144)
                || dataLoader.state <= 3)
        {
            if (inputHandler.isPressed(0x4104 | 0x20000))
            {
                this.choiceIndex = (this.choiceIndex - 1 < 0 ? 1 : 0);
            }
            inputHandler.reset();
            return false;
        }
        markBusy(0);
        this.choiceAnswer = (this.choiceIndex + 1);
        tempFont = null;
        screenFont = null;
        this.messageLines = null;
        this.optionLines = null;
        return true;
    }
    public final void resetChoice() {
        this.choiceAnswer = 0;
    }
    public final void setScreen(int screenId) {
        olderScreen = previousScreen;
        previousScreen = currentScreen;
        currentScreen = screenId;

        if (screenId == 34) {
            this.exitFlag = false;
        }
    }


    public static void restoreScreenId() {
        if (previousScreen == -1) {
            currentScreen = 10;
            return;
        }

        currentScreen = previousScreen;
        previousScreen = olderScreen;
        olderScreen = -1;
    }


    public static int findIndexById(ObjectList list, int id) {
        for (int i = 0; i < list.size(); i++) {
            if (((Unit) list.elementAt(i)).id == id) {
                return i;
            }
        }
        return -1;
    }
    public final void dismissHero(int heroId) {
        int idx = findIndexById(this.partyList, heroId);

        if (idx == -1) {
            return;
        }

        Hero hero = (Hero) this.partyList.elementAt(idx);

        hero.inParty = false;
        hero.inBattleTeam = false;

        hero.status = 7;

        hero.hp = hero.maxHp;

        hero.mp = hero.maxMp;

        addItem(hero.getEquipment(0), 1);

        addItem(hero.getEquipment(1), 1);

        addItem(hero.getEquipment(2), 1);

        equipStore.equip(-1, hero);
        equipStore.equip(-2, hero);
        equipStore.equip(-3, hero);
        buildPartyList();
    }
    public final void activateHero(int id) {

        rebuildTeam();
        for (int i = 0; i < this.heroes.size(); i++) {
            if (((Hero) this.heroes.elementAt(i)).id == id) {
                ((Hero) this.heroes.elementAt(i)).inParty = true;

                if (this.battleTeam.size() < 3) {
                    ((Hero) this.heroes.elementAt(i)).inBattleTeam = true;
                }

                buildPartyList();
                rebuildTeam();
                return;
            }
        }

        for (int i = 0; i < this.actorList.size(); i++) {
            if (((Unit) this.actorList.elementAt(i)).id == id) {
                Hero hero = (Hero) this.actorList.elementAt(i);
                hero.inParty = true;

                rebuildTeam();

                if (this.battleTeam.size() < 3) {
                    hero.inBattleTeam = true;
                }

                buildPartyList();
                rebuildTeam();
                return;
            }
        }
    }
    public final void setActorValue(int id, int key, int value) {
        Hero hero;
        int index;
        if ((index = findIndexById(this.actorList, id)) < 0) {
            hero = (Hero) this.heroes.elementAt(findIndexById(this.heroes, id));
            hero.setValue(key, value, 0);

            return;
        }

        hero = (Hero) this.actorList.elementAt(index);
        hero.setValue(key, value, 0);
    }
    public final void unequipItem(int heroId, int itemId) {
        int heroIndex = findIndexById(this.actorList, heroId);

        // equipment slots 0..2 are addressed as -1..-3
        int clearSlotCode = -1;
        switch (equipStore.slotOf(itemId)) {
            case 0:
                clearSlotCode = -1;
                break;
            case 1:
                clearSlotCode = -2;
                break;
            case 2:
                clearSlotCode = -3;
                break;
            default:
                break;
        }

        if (((Hero) this.actorList.elementAt(heroIndex)).equipment[(-clearSlotCode - 1)] == itemId) {
            equipStore.equip(clearSlotCode, (Hero) this.actorList.elementAt(heroIndex));
        }
    }

    public final void equipItem(int heroId, int itemId) {
        boolean owned = false;

        int heroIndex;
        if ((heroIndex = findIndexById(this.actorList, heroId)) < 0) {
            heroIndex = findIndexById(this.partyList, heroId);
        }

        int i = 0;
        do {
            if (((int[]) equipmentList.elementAt(i))[0] == itemId) {
                owned = true;
            }
            i++;
            if (i >= equipmentList.size()) {
                break;
            }
        } while (!owned);

        if (!owned) {
            return;
        }

        System.out.println(new StringBuffer().append("equipment.getRequestLevel(itemID) = ").append(equipStore.getRequiredLevel(itemId)).toString());

        System.out.println(new StringBuffer().append("((Heros)npcList.elementAt(temp)).level = ").append(((Hero) this.actorList.elementAt(heroIndex)).level).toString());

        if (equipStore.canEquip((Hero) this.actorList.elementAt(heroIndex), itemId, true)) {
            addItem(((Hero) this.actorList.elementAt(heroIndex)).getEquipment(equipStore.slotOf(itemId)), 1);

            equipStore.equip(itemId, (Hero) this.actorList.elementAt(heroIndex));

            consumeItem(itemId, 1);
        }
    }
	public final void consumeItem(int itemId, int amount) {
		if (amount >= 0 && itemId >= -1 && itemId <= 199) {
			if (itemId > 99 || itemId < 0) {
				int remaining = amount;

				for(int i = 0; i < equipmentList.size(); ++i) {
					if (((int[])equipmentList.elementAt(i))[0] == itemId) {
						// Remaining is what the list cannot cover: holding 3 and consuming 5
						// leaves 2 to take from equipment. If the id is not in the list, all of
						// the amount is taken from equipment.
						remaining = amount - ((int[])equipmentList.elementAt(i))[1];
						int[] entry = (int[])equipmentList.elementAt(i);
						entry[1] -= amount;
						// The -1 entry stays in the list even at zero or below; other ids are
						// dropped once used up.
						if (((int[])equipmentList.elementAt(i))[1] <= 0 && itemId != -1) {
							equipmentList.removeAt(i);
						}
						break;
					}
				}

				if (remaining <= 0) {
					return;
				}

				// take the rest from what party members have equipped
				for(int member = 0; member < partyList.size(); ++member) {
					for(int slot = 0; slot < ((Hero)partyList.elementAt(member)).equipment.length; ++slot) {
						if (((Hero)partyList.elementAt(member)).getEquipment(slot) == itemId) {
							// Each equipped copy counts for one unit and is unequipped through the
							// equip table.
							equipStore.equip(-1 - slot, (Hero)partyList.elementAt(member));
							--remaining;
							if (remaining <= 0) {
								return;
							}
						}
					}
				}
			} else {
				for(int i = 0; i < consumables.size(); ++i) {
					if (((int[])consumables.elementAt(i))[0] == itemId) {
						int[] entry = (int[])consumables.elementAt(i);
						entry[1] -= amount;
						if (((int[])consumables.elementAt(i))[1] <= 0) {
							consumables.removeAt(i);
						}
						break;
					}
				}
			}
		}

	}

	public static void addItem(int itemId, int amount) {
		// A zero amount is accepted only for id -1, which can then hold an entry with count 0.
		if (amount >= 0 && (amount != 0 || itemId == -1) && itemId >= -1 && itemId <= 199) {
			ObjectList list = new ObjectList();
			if (itemId <= 99 && itemId > 0) {
				list = consumables;
			} else if (itemId <= 199 && itemId > 100 || itemId == -1) {
				list = equipmentList;
			}

			if (list == null) {
				return;
			}

			// An id already held has its count raised; otherwise a new pair {id, count} is
			// appended.
			for(int i = 0; i < list.size(); ++i) {
				if (((int[])list.elementAt(i))[0] == itemId) {
					((int[])list.elementAt(i))[1] += amount;
					return;
				}
			}

			list.add(new int[]{itemId, amount});
		}

	}

	public final void showMessage(String message) {
		pendingMessage = message;
		sceneBox.show(message);
		setScreen(34);
		if (player.action == 17) {
			player.setAction(0);
			freeMove = false;
		}

	}

	public final void assignSlot(int slot, int typeId) {
		if (typeId >= 0 && typeId <= 999) {
			for(int i = 0; i < actorList.size(); ++i) {
				// Actors are checked in list order, so an actor already on the slot stops the
				// search only if no free actor of the same type comes earlier.
				if (((Unit)actorList.elementAt(i)).scriptSlot == slot) {
					return;
				}

				if (((Unit)actorList.elementAt(i)).typeId == typeId && ((Unit)actorList.elementAt(i)).scriptSlot == -1) {
					((Unit)actorList.elementAt(i)).scriptSlot = slot;
					return;
				}
			}

			actorList.add(new Npc(slot, typeId));
			colorScheme.refreshActor((Npc)actorList.elementAt(actorList.size() - 1));
		} else if (typeId >= 1001 && typeId <= 1999) {
			for(int i = 0; i < heroes.size(); ++i) {
				if (((Hero)heroes.elementAt(i)).scriptSlot == slot) {
					// The player already placed on this slot is left as is.
					if (player.typeId == typeId && player.scriptSlot == slot) {
						return;
					}

					for(int j = 0; j < actorList.size(); ++j) {
						if (((Unit)actorList.elementAt(j)).scriptSlot == slot) {
							if (((Hero)heroes.elementAt(i)).sprite == null) {
								((Hero)heroes.elementAt(i)).loadSprite(2);
								actorList.add(heroes.elementAt(i));
								colorScheme.refreshActor((Hero)heroes.elementAt(i));
							}

							return;
						}
					}

					((Hero)heroes.elementAt(i)).loadSprite(2);
					actorList.add(heroes.elementAt(i));
					colorScheme.refreshActor((Hero)heroes.elementAt(i));
					return;
				}

				if (((Hero)heroes.elementAt(i)).typeId == typeId && ((Hero)heroes.elementAt(i)).scriptSlot == -1) {
					((Hero)heroes.elementAt(i)).scriptSlot = slot;
					((Hero)heroes.elementAt(i)).loadSprite(2);
					actorList.add(heroes.elementAt(i));
					colorScheme.refreshActor((Hero)heroes.elementAt(i));
					return;
				}
			}

			// No hero of this type is free, so a new one is built for the slot. Type ids outside
			// 0-999 and 1001-1999 do nothing.
			Hero hero;
			(hero = new Hero(typeId, 0, 0, 0)).init();
			hero.loadSprite(2);
			hero.scriptSlot = slot;
			actorList.add(hero);
			colorScheme.refreshActor(hero);
		}

	}

	public final void releaseSlot(int slot) {
		for(int i = 0; i < actorList.size(); ++i) {
			if (((Unit)actorList.elementAt(i)).scriptSlot == slot) {
				Unit unit;
				(unit = (Unit)actorList.elementAt(i)).moveX = 0;
				unit.moveY = 0;
				unit.scriptSlot = -1;
				// The refresh runs before the sprite is dropped; the collect afterwards lets the
				// sprite's images be freed.
				colorScheme.refreshActor(unit);
				unit.sprite = null;
				actorList.remove(unit);
				System.gc();
				return;
			}
		}

	}

	public final void setNpcText(int slot, String text, int[][][] paths) {
		int index = this.findActorIndex(slot);
		((Npc)actorList.elementAt(index)).dialogText = text;
		((Npc)actorList.elementAt(index)).pathData = paths;
	}

	public final void selectActor(int index) {
		for(int i = 0; i < actorList.size(); ++i) {
			if (i == index) {
				((Unit)actorList.elementAt(i)).selected = true;
			} else {
				((Unit)actorList.elementAt(i)).selected = false;
			}
		}

	}

	private void openBox(int boxId) {
		System.out.println(new StringBuffer().append("openBox(").append(boxId).append(")").toString());
		// Status 1 means the box is already open, so no second loot roll.
		if (this.findObjectById(boxId).status == 1) {
			return;
		}

		if (colorScheme.findBox(boxId) >= 0) {
			boxOpening = true;
			colorScheme.rollLoot(boxId);
			colorScheme.lootIndex = 0;
			// Only the first rolled loot entry is shown and added here.
			int[] loot = (int[])colorScheme.loot.elementAt(colorScheme.lootIndex);
			System.out.println(new StringBuffer().append("MainCanvas::openBox()  id = ").append(loot[0]).append(", 获得了").append(getItemName(loot[0])).append("×").append(loot[1]).toString());
			messageBox.showMessage(new StringBuffer().append("获得了").append(getItemName(loot[0])).append("×").append(loot[1]).toString(), 10, true);
			addItem(loot[0], loot[1]);
			messageBox.recordEvent(boxId, 1, 1, 0);

			// mark the box as opened on every object of the current map
			for(int i = 0; i < colorScheme.mapObjects.size(); ++i) {
				MapObject object;
				if ((object = (MapObject)colorScheme.mapObjects.elementAt(i)).mapName.equals(colorScheme.mapName)) {
					object.setBoxOpened(boxId, false);
				}
			}
		}

	}

	public final void openSlotPanel() {
		this.subCursor = 0;
		slotPanelStage = 0;
		this.savePanelOpen = true;
		if (digitSheet == null) {
			digitSheet = DrawUtil.loadImage("/UI/ui_numbers.png");
		}

		if (iconSheet == null) {
			iconSheet = DrawUtil.loadImage("/UI/ui_common.png");
		}

		if (cursorAnim == null) {
			cursorAnim = new AnimatedSprite(new AssetBundle("/UI/ui.j10"));
		}

		if (padImage == null) {
			padImage = DrawUtil.loadImage("/UI/ui_pad.png");
		}

	}

	public final boolean stepSlotPanel() {
		// Stage 0 sets the flags once and advances; stage 1 draws the panels each call; stage 2
		// resets and reports done without handling input.
		switch(slotPanelStage) {
		case 0:
			if (!menuOpen && !this.introStarted) {
				this.introStarted = true;
				menuOpen = true;
			}

			++slotPanelStage;
			break;
		case 1:
			if (currentScreen != 2 && this.menuStep == 0) {
				drawPanel(screenGraphics, 33, 37, 173, 245);
			}

			drawSlotPanel(screenGraphics, 53, (75 + frameRects[12][3]) / 2, 133, 245 - frameRects[12][3] - 10);
			break;
		case 2:
			this.subCursor = 0;
			if (this.introStarted && menuOpen) {
				menuOpen = false;
				this.introStarted = false;
			}

			this.savePanelOpen = false;
			// Index -1 matches no actor, so every selection is cleared.
			this.selectActor(-1);
			return true;
		}

		this.handleSaveSlotKeys();
		return false;
	}

	private static void drawRotatedImage(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int destX, int destY, int transform) {
		if (image == null) {
			return;
		}

		// shift the source region so it stays in place after the flip or rotation
		if (transform == DirectGraphics.FLIP_HORIZONTAL) {
			srcX = image.getWidth() - srcX - width;
		} else if (transform == DirectGraphics.FLIP_VERTICAL) {
			srcY = image.getHeight() - srcY - height;
		} else if (transform == 180) {
			srcX = image.getWidth() - srcX - width;
			srcY = image.getHeight() - srcY - height;
		} else {
			int swap;
			if (transform == 270) {
				swap = srcX;
				srcX = image.getHeight() - height - srcY;
				srcY = swap;
				swap = width;
				// A quarter turn swaps the width and height of the area drawn.
				width = height;
				height = swap;
			} else if (transform == 90) {
				swap = srcY;
				srcY = image.getWidth() - width - srcX;
				srcX = swap;
				swap = width;
				width = height;
				height = swap;
			}
		}

		// The clip stays set after return; setupClip restores the full screen.
		graphics.setClip(destX, destY, width, height);
		if (transform != 0 && transform != -1) {
			DirectUtils.getDirectGraphics(graphics).drawImage(image, destX - srcX, destY - srcY, 20, transform);
		} else {
			graphics.drawImage(image, destX - srcX, destY - srcY, 20);
		}
	}

	public static Font2 loadFont(boolean unused) {
		String[] fontFiles = new String[1];

		int count;
		try {
			DataInputStream stream;
			(stream = new DataInputStream("v".getClass().getResourceAsStream("/UI/fCatalog"))).readByte();
			count = stream.readByte();
			fontFiles = new String[count << 1];
			int i = 0;

			for(int total = count << 1; i < total; ++i) {
				fontFiles[i] = stream.readUTF();
			}

			stream.close();
		} catch (Exception e) {
			System.out.println(e);
		}

		Font2 font;
		(font = new Font2("/UI/", fontFiles, true)).loadConfig("/UI/lfc.cfg");
		return font;
	}

	public static int layoutSharedText(String path, int section, int key, int width, int height) {
		if (textRenderer == null) {
			textRenderer = loadFont(true);
		}

		// Sets up the shared font without drawing; returns the laid-out height.
		textRenderer.loadText(path, section, Integer.toString(key));
		textRenderer.setMargins(0, 0, 3, 0);
		textRenderer.setBounds(width, height);
		return textRenderer.getTextHeight();
	}

	public static int layoutText(String path, Font2 font, int mode, int key, int width, int height) {
		if (font == null) {
			// A font loaded here is not kept, so each call with null loads it again.
			font = loadFont(true);
		}

		// Mode 3 is always used here; returns the laid-out width.
		font.loadText(path, 3, Integer.toString(key));
		font.setMargins(0, 0, 3, 0);
		font.setBounds(width, height);
		return font.measureWidth();
	}

	public static void drawFontText(Graphics graphics, Font2 font, int fromLine, int x, int y, int unused) {
		font.draw(graphics, fromLine, x, y, 0);
	}

	private void loadSaveData(String name, byte[][] table, String[][] keyValues, int version, int flags) {
		chargeDefaults = table;
		this.saveKeyValues = keyValues;
		long now;
		int today = (int)((now = System.currentTimeMillis()) / 1000L / 60L / 60L / 24L);
		byte[] dayRecord = new byte[5];

		try {
			RecordStore store;
			int numRecords;
			if ((numRecords = (store = RecordStore.openRecordStore(chargeSaveName, true)).getNumRecords()) <= 0) {
				// first run: record 1 = item table, 2 = day stamp and counter, 3/4 = times, 5 = day, 6 = count, then key/value pairs
				int startDay = today - 3000 - 1;
				// Records are numbered from 1 in the order they are added, so this order fixes the
				// layout read back below: 1 item bytes, 2 day stamp, 3 and 4 times, 5 day, 6 pair
				// count, then key and value at 7+2i and 8+2i. Reordering the adds breaks every
				// existing store.
				chargeRecord = new byte[table.length << 2];

				for(int i = 0; i < table.length; ++i) {
					// Four bytes per table entry: byte 1 starts at 0 and holds the value read by
					// getRecordValue, byte 3 is counted down by updateChargeRecord.
					chargeRecord[i << 2] = table[i][0];
					chargeRecord[(i << 2) + 1] = 0;
					chargeRecord[(i << 2) + 2] = table[i][2];
					chargeRecord[(i << 2) + 3] = table[i][3];
				}

				store.addRecord(chargeRecord, 0, chargeRecord.length);
				dayRecord[4] = 0;
				dayRecord[3] = (byte)startDay;
				dayRecord[2] = (byte)(startDay >> 8);
				dayRecord[1] = (byte)(startDay >> 16);
				dayRecord[0] = (byte)(startDay >>> 24);
				store.addRecord(dayRecord, 0, dayRecord.length);
				this.saveTime = new StringBuffer().append("").append(now).toString();
				byte[] bytes = this.saveTime.getBytes();
				store.addRecord(bytes, 0, bytes.length);
				long later = System.currentTimeMillis();
				String laterText = new StringBuffer().append("").append(later).toString();
				bytes = laterText.getBytes();
				store.addRecord(bytes, 0, bytes.length);
				int laterDay = (int)(later / 1000L / 60L / 60L / 24L);
				byte[] laterDayBytes = new byte[4];
				laterDayBytes[3] = (byte)laterDay;
				laterDayBytes[2] = (byte)(laterDay >> 8);
				laterDayBytes[1] = (byte)(laterDay >> 16);
				laterDayBytes[0] = (byte)(laterDay >>> 24);
				store.addRecord(laterDayBytes, 0, laterDayBytes.length);
				byte[] countBytes = new byte[2];
				// The pair count is one signed byte, so more than 127 pairs cannot be read back as
				// a count.
				countBytes[0] = (byte)this.saveKeyValues.length;
				countBytes[1] = 0;
				store.addRecord(countBytes, 0, countBytes.length);

				for(int i = 0; i < this.saveKeyValues.length; ++i) {
					bytes = this.saveKeyValues[i][0].getBytes();
					store.addRecord(bytes, 0, bytes.length);
					bytes = this.saveKeyValues[i][1].getBytes();
					store.addRecord(bytes, 0, bytes.length);
				}
			} else {
				chargeRecord = store.getRecord(1);
				byte[] record;
				// On later runs the table argument is not copied into the record; only chargeDefaults
				// keeps it, for updateChargeRecord.
				if ((record = store.getRecord(2))[4] <= 3000) {
					++record[4];
					store.setRecord(2, record, 0, record.length);
				}

				record = store.getRecord(3);
				this.saveTime = new String(record);
				this.saveTime = this.saveTime.substring(0, record.length);
				this.saveKeyValues = new String[store.getRecord(6)[0]][2];

				for(int i = 0; i < this.saveKeyValues.length; ++i) {
					record = store.getRecord(7 + (i << 1));
					String value = new String(record);
					value = value.substring(0, record.length);
					this.saveKeyValues[i][0] = value;
					record = store.getRecord(7 + (i << 1) + 1);
					value = new String(record);
					value = value.substring(0, record.length);
					this.saveKeyValues[i][1] = value;
				}
			}

			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void updateChargeRecord(int index) {
		int offset;
		// When byte 3 drops to zero or below, byte 1 is set to -1 if the table says -1, else
		// raised by the table amount. With a value of 2 and an amount of 5, one call from 1 gives
		// 7. Once at or below zero, every further call applies the amount again.
		if (--chargeRecord[(offset = index << 2) + 3] <= 0) {
			if (chargeDefaults[index][1] == -1) {
				chargeRecord[offset + 1] = chargeDefaults[index][1];
			} else {
				chargeRecord[offset + 1] = (byte)(chargeRecord[offset + 1] + chargeDefaults[index][1]);
			}
		}

		try {
			RecordStore store;
			(store = RecordStore.openRecordStore(chargeSaveName, true)).setRecord(1, chargeRecord, 0, chargeRecord.length);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static int getRecordValue(int index) {
		// Signed byte, so the value is within -128 to 127.
		return chargeRecord[(index << 2) + 1];
	}

	public final void startWipeWithFlag(int mode, int color, int reverse, boolean done) {
		this.startWipe(32, mode, color, reverse);
		cutsceneDone = done;
	}

	public final void startWipe(int size, int mode, int color, int reverse) {
		// Size 0 falls back to 32. Mode 0 picks a random pattern; modes above 3 keep the previous
		// grid, so the wipe only times out.
		if (size == 0) {
			size = 32;
		}

		this.wipeProgress = 0;
		this.wipeSize = size;
		this.locked = true;
		this.wipeColor = color;
		this.wipeReverse = reverse;
		this.wipeMode = mode - 1;
		if (this.wipeMode < 0) {
			this.wipeMode = DrawUtil.random(0, 2);
		}

		// 0 = vertical bars, 1 = horizontal bars, 2 = squares
		switch(this.wipeMode) {
		case 0:
			this.wipeCountY = 1;
			// The screen is 240 by 320. With size 32: 7 bars of width 32 here, 10 of height 32
			// below.
			this.wipeCountX = 240 / size;
			this.wipeCellW = size;
			this.wipeCellH = 320;
			break;
		case 1:
			this.wipeCountY = 320 / size;
			this.wipeCountX = 1;
			this.wipeCellW = 240;
			this.wipeCellH = size;
			break;
		case 2:
			this.wipeCountY = 320 / size;
			this.wipeCountX = 240 / size;
			this.wipeCellW = size;
			this.wipeCellH = size;
		}

	}

	private void drawWipe(Graphics graphics) {
		if (this.locked) {
			// Progress grows 4 per frame, so size 32 takes 8 frames, about 640 ms at the 80 ms
			// delay.
			this.wipeProgress += 4;
			switch(this.wipeMode) {
			case 0:
				// The loops run one past the count to cover the remainder: 7 bars of 32 cover 224,
				// the eighth reaches 256 and fills 240.
				for(int col = 0; col <= this.wipeCountX; ++col) {
					for(int row = 0; row <= this.wipeCountY; ++row) {
						if (this.wipeReverse == 0) {
							DrawUtil.fillRect(graphics, col * this.wipeCellW, row * this.wipeCellH, this.wipeProgress, this.wipeCellH, this.wipeColor);
						} else {
							DrawUtil.fillRect(graphics, col * this.wipeCellW + this.wipeProgress, row * this.wipeCellH, this.wipeSize - this.wipeProgress, this.wipeCellH, this.wipeColor);
						}
					}
				}
				break;
			case 1:
				for(int col = 0; col <= this.wipeCountX; ++col) {
					for(int row = 0; row <= this.wipeCountY; ++row) {
						if (this.wipeReverse == 0) {
							DrawUtil.fillRect(graphics, col * this.wipeCellW, row * this.wipeCellH, this.wipeCellW, this.wipeProgress, this.wipeColor);
						} else {
							DrawUtil.fillRect(graphics, col * this.wipeCellW, row * this.wipeCellH + this.wipeProgress, this.wipeCellW, this.wipeSize - this.wipeProgress, this.wipeColor);
						}
					}
				}
				break;
			case 2:
				for(int col = 0; col <= this.wipeCountX; ++col) {
					for(int row = 0; row <= this.wipeCountY; ++row) {
						if (this.wipeReverse == 0) {
							DrawUtil.fillRect(graphics, col * this.wipeCellW, row * this.wipeCellH, this.wipeProgress, this.wipeProgress, this.wipeColor);
						} else {
							DrawUtil.fillRect(graphics, col * this.wipeCellW + this.wipeProgress, row * this.wipeCellH + this.wipeProgress, this.wipeSize - this.wipeProgress, this.wipeSize - this.wipeProgress, this.wipeColor);
						}
					}
				}
			}

			if (this.wipeProgress >= this.wipeSize) {
				this.locked = false;
				if (!keepAlive) {
					fadeOut = false;
				}
			}

			// Keys pressed during the wipe are dropped every frame.
			inputHandler.reset();
		}

	}

	private void updateWipe(Graphics graphics) {
		if (this.locked) {
			this.drawWipe(graphics);
			// The follow-up runs once, on the frame the wipe ends. Codes 5, 7 and others do
			// nothing.
			if (!this.locked) {
				switch(this.afterFadeAction) {
				case 0:
					setScreen(35);
					break;
				case 1:
					cutsceneDone = true;
					messageBox.pictureActive = true;
					if (closeOnDone) {
						cutsceneDone = false;
						setScreen(currentScreen);
					}
					break;
				case 2:
					this.startBattle(false, new int[]{1001}, null);
					break;
				case 3:
					this.startBattle(false, messageBox.partyIds, messageBox.monsterIds);
					break;
				case 4:
					this.startBattle(true, messageBox.partyIds, messageBox.monsterIds);
					break;
				case 6:
					setScreen(36);
					break;
				case 8:
					setScreen(44);
					break;
				}
			}

			inputHandler.reset();
		}

	}

	private static void setupClip(Graphics graphics, int color) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(color);
	}

	private static void clearScreen(Graphics graphics, int color) {
		graphics.setClip(0, 0, 240, 320);
		setupClip(graphics, 0);
		// Always fills with color 0, whatever color is passed.
		graphics.fillRect(0, 0, 240, 320);
	}

	private void handleExitKeys() {
		if (inputHandler.isPressed(4096)) {
			inputHandler.reset();
			// The first 8192 press only sets the prompt; a second one stops the loop. With the
			// prompt shown, 4096 opens the platform request and then stops the loop even if the
			// request throws.
			if (!this.linkPrompted) {
				lastImage = null;
				currentScreen = 2;
			} else {
				String url = "http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel";

				try {
					MainMidlet.mid.platformRequest(url);
				} catch (Exception e) {
				}

				this.running = false;
			}
		} else if (inputHandler.isPressed(8192)) {
			inputHandler.reset();
			if (!this.linkPrompted) {
				this.linkPrompted = true;
			} else {
				this.running = false;
			}
		}

	}

	private void handleLinkKeys() {
		if (inputHandler.isPressed(4096)) {
			inputHandler.reset();
			// The request is made and this screen stays open; 8192 returns to screen 2.
			String url = "http://games.example/gamecms/go/jpgd";

			try {
				MainMidlet.mid.platformRequest(url);
			} catch (Exception e) {
			}
		} else if (inputHandler.isPressed(8192)) {
			inputHandler.reset();
			lastImage = null;
			currentScreen = 2;
		}

	}

	/** The last digits of the number, zero-padded: padId(1001, 2) is "01", as the sprite files are named. */
	private static String padId(int id, int digits) {
		String text = String.valueOf(id);
		while (text.length() < digits)
			text = "0" + text;
		return text.substring(text.length() - digits);
	}

	/** Hands any throwable on: an IOException to the caller's catch, anything else unchecked. */
	private static RuntimeException sneakyThrow(Throwable t) throws IOException {
		if (t instanceof IOException)
			throw (IOException) t;
		return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t.toString());
	}

	/** Rebuilds what follows from a new or loaded party: the battle team and the player on the map. */
	private void reloadState() {
		rebuildTeam();
		this.player.loadSprite(2);
		this.animator = this.player.sprite;
		colorScheme.addHero(this.player);
		colorScheme.follow(this.player);
	}

	/** Speaker name drawn under a dialog portrait: the name of the hero of that type id, else none. */
	private String labelFor(int typeId, int variant) {
		for (int i = 0; this.heroes != null && i < this.heroes.size(); i++)
			if (((Hero) this.heroes.elementAt(i)).typeId == typeId)
				return ((Hero) this.heroes.elementAt(i)).name;
		return "";
	}

	/**
	 * World step of screen 10 (the map and its actors were drawn by colorScheme.drawBackground):
	 * marks the first actor in talking range as nearby, ends a plain talk (no acting actor) once its
	 * message is closed, and lets the encounter symbols roam inside their x1..x2, y1..y2 box.
	 */
	private void updateWorld(Graphics g) {
		boolean acting = false, found = false;
		for (int i = 0; i < actorList.size(); i++) {
			Unit u = (Unit) actorList.elementAt(i);
			acting |= u.acting;
			u.nearby = !found && !(u instanceof Hero) && u.typeId != 906 && !(u instanceof Npc && ((Npc) u).hidden)
					&& DrawUtil.distance(player.posX, player.posY, u.posX, u.posY) <= 24;
			found |= u.nearby;
		}
		if (actionPending && !acting && messageBox.isReady()) {
			actionPending = false;
			cooldown = 4;
		}
		for (int i = 0; !locked && i < mapEntries.size(); i++) {
			Npc n = (Npc) mapEntries.elementAt(i);
			if (n.triggered || n.hidden || (frameCounter & 1) != 0) continue;
			int x = n.posX + (n.direction == 1 ? -1 : n.direction == 2 ? 1 : 0);
			int y = n.posY + (n.direction == 0 ? 1 : n.direction == 3 ? -1 : 0);
			if (x < n.x1 || x > n.x2 || y < n.y1 || y > n.y2 || DrawUtil.random(0, 40) == 0) n.direction = DrawUtil.random(0, 3);
			else {
				n.posX = x;
				n.posY = y;
			}
		}
	}

	/** Marks the actor FIRE would talk to with the arrow (a yellow square without /UI/arrow.j10). */
	private void drawTalkArrow(Graphics g) {
		for (int i = 0; i < actorList.size(); i++) {
			Unit u = (Unit) actorList.elementAt(i);
			if (!u.nearby || actionPending) continue;
			int x = u.posX - ColorScheme.cameraX, y = u.posY - ColorScheme.cameraY - 22 - (frameCounter >> 1 & 3);
			if (arrowAnimation != null && arrowAnimation.frameWidth(0) > 0) {
				arrowAnimation.paint(g, x, y);
				arrowAnimation.nextFrame();
			} else DrawUtil.fillRect(g, x - 3, y - 6, 6, 6, 0xFFE040);
			return;
		}
	}

	/**
	 * Overlays above the map: upper layer, script tint, damage numbers (trap), poison effect, then the
	 * wipe. Screen 10 drives updateWipe only here, so its end runs afterFadeAction (0 map change → 35,
	 * 2..4 battle → 12, 6 → 36, 8 → 44).
	 */
	private void drawForeground(Graphics g) {
		colorScheme.paintLayer(g, 3, 3);
		fillScreen(colorScheme.fadeActive);
		drawDamageNumbers(g);
		updatePoisonEffect(g);
		updateWipe(g);
	}

	/**
	 * Map triggers of ColorScheme.events. Exit int[]{0, tx, ty, map, ttx, tty}: with the player on
	 * tile tx,ty, currentMapPath becomes /map/map.j11, the arrival tile goes to colorScheme.entryX/Y
	 * and a wipe starts; its end (afterFadeAction 0) enters screen 35, which loads the map and places
	 * the player (placeNpcs). Shop int[]{1, npcId, shopId}: the NPC selected with FIRE opens the shop.
	 */
	private void handleEvents(ObjectList events) {
		if (locked || inEvent || shopOpen || player == null) return;
		for (int i = 0; i < events.size(); i++) {
			int[] e = (int[]) events.elementAt(i);
			if (e[0] == 0 && player.posX >> 4 == e[1] && player.posY >> 4 == e[2]) {
				currentMapPath = "/map/" + e[3] + ".j11";
				colorScheme.entryX = ColorScheme.tileToPixelX(e[4]);
				colorScheme.entryY = ColorScheme.tileToPixelY(e[5]);
				afterFadeAction = 0;
				startWipeWithFlag(0, 0, 0, false);
				return;
			}
			Unit u = e[0] == 1 ? findObjectById(e[1]) : null;
			if (u != null && u.selected) {
				u.selected = false;
				dataLoader.open(e[2]);
			}
		}
	}

	/** Actor k played its last action frame: it stops acting and, unless stationary, goes back to idle. */
	private void finishAction(int actorIndex) {
		Unit u = (Unit) actorList.elementAt(actorIndex);
		u.acting = false;
		if (!u.stationary) u.action = 0;
	}
}
