package dream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AnimatedSprite;
import unnamed.Audio;
import unnamed.AssetBundle;
import unnamed.Unit;
import unnamed.Hero;
import unnamed.ObjectList;
import unnamed.Font2;
import unnamed.EquipTable;
import unnamed.DrawUtil;
import unnamed.DialogBox;
import unnamed.KeyState;
import unnamed.ColorScheme;
import unnamed.DataLoader;
import unnamed.ItemDatabase;
import unnamed.SaveManager;

public final class GameCanvas extends Canvas implements Runnable {

   // game engine
   public static boolean debugMode = false;
   public long frameDelay = 80L;
   private boolean running = true;
   public static Graphics screenGraphics;
   private static String saveKey = "prin_char_save"; // save name
   
   // panel
   public int selectedIndex;
   private int selectedIndex2;                // current option index
   private int menuSubIndex;
   
   public int indexOfHero;
   private static String[] actionLabels = {"\u4f7f\u7528", "\u5356\u51fa", "\u8fd4\u56de"}; // {"Use", "Sell", "Return"}
   private static String[] menuLabels = {"\u5356\u51fa", "\u8fd4\u56de"}; // {"Sell", "Return"}
   private byte phase;
   
   public int offsetX;
   public int cameraY;
   
   // gfx
   public static Image backgroundImage;
   private static Image backgroundImage2;
   public static Image mapOnlyImage;
   private static Image helpImage;
   private static Image iconSheet;
   private static Image tileImage;
   /**
    * Each entry is a sheet region. Index 2 is read as its width and index 3 as its height. Entries
    * 1 and 2 are empty.
    */
   private static short[][] panelRects = {{1, 1, 49, 21}, new short[0], new short[0], {1, 23, 49, 21}, {101, 1, 49, 21}, {51, 1, 49, 21}, {51, 23, 49, 21}, {151, 1, 49, 21}, {151, 23, 49, 21}, {101, 23, 49, 21}, {201, 1, 119, 45}};
   private static Image iconImage;
   public static AnimatedSprite cursorAnim;
   private Image backImage;
   public static AnimatedSprite arrowAnimation;                     // animated arrow
   public static Image shadowImage;
   
   // triggers
   public static boolean battleOver;
   public static boolean autoSave;
   public static boolean dirty;
   public static boolean[] flags;
   
   // game data
   public static short[] heroData;
   public static int[] expTable;
   public static String[] mapDescriptions;     // map descriptions
   public static String[] mapColors;
   public static String[] descriptions;    // character descriptions
   private static String[] headDescriptions;  // head descriptions
   public static short[] npcData;
   private static short[][] blueprintData;
   
   // data
   public Hero player;                        // your current hero
   public ObjectList heroes;                    // all heroes
   public ObjectList actorList;
   public ObjectList mapEntries;
   private AnimatedSprite animator;            // player animation
   public ObjectList itemList;                  // heroes in the party
   private ObjectList activeList;                  // active characters
   public static ItemDatabase itemDatabase;
   public static EquipTable equipStore;
   public static Audio equipDatabase;
   public static ObjectList consumables;
   public static ObjectList itemList2;
   private static ObjectList bagList;
   public ObjectList currentList;                     // current list of items
   public static String currentMapPath;                   // current map file
   
   // status
   public static ColorScheme colorScheme;
   public static KeyState inputHandler;                    // key state
   public static Font2 textRenderer;                    // text renderer
   
   private static String defaultName;
   public String heroName = defaultName;
   public String heroTitle = defaultName;
   
   private static boolean startFlag;
   private static long startTime;
   private static long[] playTimes;
   private int heroX = -1;
   private int heroY = -1;
   private boolean autoFlag = false;
   private int savedState = 0;
   
   // temp
   private static boolean cutsceneDone;
   public static SaveManager saveManager;
   public static DataLoader dataLoader;
   public static DialogBox dialogBox2;
   private static int modeTimer;
   
   private byte loadProgress;                        // loading progress
   private int[] colorTable = {0, -1, 0, -13324599, 0, 0};
   private boolean musicPaused;
   private boolean isExiting;
   
   public static int frameCounter;
   
   /** the top page **/
   private String pageTitle;
   
   private boolean dataDirty;
   private boolean canSave;
   public boolean bulkMode;                           // true when buying, false when selling
   public boolean[] slotUnlocked;
   
   private static boolean confirmPending;
   private int confirmChoice;
   
   /* ** ITEM ** */
   
   /** buying and selling **/
   private boolean buyPending;
   private int animStep;
   private int displayCount;                        // current selected amount of item
   private int displayValue;                        // id of the selected item
   private boolean waitFlag;                       // whether the player can afford the selection
   
   private int dialogStep;
   private int pendingIndex;
   
   private int cursorBlink;
   
   public boolean inCutscene;
  
   // help text
   
   private int scrollPos;                       // help text scroll position
   private int lineHeight;                       // how many lines per page
   private int lineCount;                        // total lines
   
/**
 * Rebuilds the party list as a new object, in heroes order, keeping only heroes with inParty set.
 */
private void buildPartyList() {
    this.itemList = new ObjectList();
    for (int i = 0; i < this.heroes.size(); ++i) {
        if (!((Hero)this.heroes.elementAt(i)).inParty) continue;
        this.itemList.addElement((Hero)this.heroes.elementAt(i));
    }
    return;
}

/**
 * Draws four row slots 45 pixels apart, even when fewer heroes exist; empty rows get only the
 * border box and slot image. Each piece is drawn only when its y lies within clipTop..clipBottom,
 * so a partial repaint touches only that band.
 */
private void drawPartyPanel(Graphics g, int clipTop, int clipBottom) {
    int row;
    short caseA = frameRects[12][3];
    // The background reaches frameRects[12][3] past both clip edges, so its height is the band
    // plus twice that.
    GameCanvas.drawPanelBackground(g, 33, clipTop - frameRects[12][3], 173, clipBottom - clipTop + (frameRects[12][3] << 1));
    if (caseA + 37 >= clipTop) {
        // Centres the button on the 240-pixel width: (240 - 49) / 2 = 95.
        this.drawButton(g, 3, (240 - panelRects[8][2]) / 2, caseA + 37, false);
    }
    // The first row starts 26 pixels below caseA (panelRects[8][3] = 21, plus 5).
    int y = caseA + (panelRects[8][3] + 5);
    for (row = 0; row < 4; ++row) {
        if (row < this.itemList.size()) {
            if (row == this.itemList.selected && y + 37 >= clipTop && y + 37 <= clipBottom) {
                DrawUtil.drawHighlight(g, 45555, 45555, 255, 0, 53, y + 37, 130, 42, true);
            }
            if (y + 37 >= clipTop && y + 37 <= clipBottom) {
                drawIcon(g, ((Hero)this.itemList.elementAt(row)).headId, 1, 53 + (frameRects[8][2] - 40) / 2 + 1, y + 37 + 3, false, 0);
                DrawUtil.drawRegion(GameCanvas.screenGraphics, mapOnlyImage, 53 + frameRects[8][2] + 3, y + 37, frameRects[8 + ((Hero)this.itemList.elementAt(row)).getType()]);
            }
            if (y + 37 + frameRects[8][3] + 2 >= clipTop && y + 37 + frameRects[8][3] + 2 <= clipBottom) {
                DrawUtil.drawRegion(g, mapOnlyImage, 53 + frameRects[8][2] + 3, y + 37 + frameRects[8][3] + 2, frameRects[27]);
                GameCanvas.drawTiledBar(g, 53 + frameRects[8][2] + frameRects[27][2] + 6, y + 37 + (frameRects[8][3] << 1) + 3 - 1, 20);
                drawDigitString(g, ((Hero)this.itemList.elementAt(row)).level, 53 + frameRects[8][2] + frameRects[27][2] + 9, y + 37 + frameRects[8][3] + 6, (byte)0, (byte)-1, 4, false, 0);
            }
        }
        if (y + 37 >= clipTop && y + 37 <= clipBottom) {
            GameCanvas.drawBorderBox(g, 53, y + 37, 43, 41);
            DrawUtil.drawRegion(g, mapOnlyImage, 153, y + 37 + 3, frameRects[40]);
        }
        if (row < this.itemList.size()) {
            if (((Hero)this.itemList.elementAt(row)).active && y + 37 + 3 >= clipTop && y + 37 + 3 <= clipBottom) {
                DrawUtil.drawRegion(g, mapOnlyImage, 148, y + 37 + 3, frameRects[41]);
            }
            if (row == this.itemList.selected && y + 37 + 14 >= clipTop && y + 37 + 14 <= clipBottom) {
                DrawUtil.drawRegion(g, backgroundImage, 173, y + 37 + 14, commonRects[14]);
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
        this.drawSlotCounter(g, 151, y + 37 - 10, 1);
        return;
    }
}

/**
 * Handles menu key input.
 */
private void handleMenuInput() {
    // While option 1 is highlighted, adjustVolume runs on every call, before any key is handled.
    if (this.selectedIndex2 == 1) {
        this.adjustVolume();
    }

    // Move cursor up
    if (inputHandler.isPressed(16388)) {
        // The cursor wraps through options 0 to 3. Landing on option 1 resets its sub-choice to 0.
        --this.selectedIndex2;
        if (this.selectedIndex2 < 0) {
            this.selectedIndex2 = 3;
        }
        if (this.selectedIndex2 == 1) {
            this.menuSubIndex = 0;
        }
    } 
    // Move cursor down
    else if (inputHandler.isPressed(131328)) {
        ++this.selectedIndex2;
        if (this.selectedIndex2 > 3) {
            this.selectedIndex2 = 0;
        }
        if (this.selectedIndex2 == 1) {
            this.menuSubIndex = 0;
        }
    } 
    // Cancel
    else if (inputHandler.isPressed(8192)) {
        if (confirmPending && confirmChoice == 2) {
            confirmPending = false;
            this.confirmChoice = 0;
            return;
        }
        // Leaving the menu resets frameCounter, sets modeTimer to 15 and goes to phase 2.
        frameCounter = 0;
        markActive(this.cameraY);
        modeTimer = 0xf;
        this.phase = 2;
    }
    // Confirm selection
    else if (inputHandler.isPressed(266272)) {
        switch (selectedIndex2) {
            case 0: {
                this.selectedIndex2 = 0;
                this.loadImages();
                this.dataDirty = true;
                this.canSave = false;
                startFlag = false;
                cutsceneDone = false;
                break;
            }
            case 1: {
                // Sub-choice 0 sets musicPaused and any other value clears it. stopMusic then runs
                // either way.
                if (this.menuSubIndex == 0) {
                    this.musicPaused = true;
                } else {
                    this.musicPaused = false;
                }
                this.stopMusic();
                break;
            }
            case 2: {
                // Switch to help screen
                this.switchState(4);
                textRenderer.clear();
                textRenderer.offset = 0;
                textRenderer.load("/script/word.txt", 0);
                textRenderer.layout(150, 10000);
                this.scrollPos = 0;
                // Lines per page: 220 divided by the line height plus 3 pixels of spacing.
                // Example: height 13 gives 220 / 16 = 13 lines.
                this.lineHeight = 220 / (textRenderer.getLineHeight() + 3);
                this.lineCount = textRenderer.getLineCount();
                dirty = true;
                this.pageTitle = "\u5e2e\u52a9";
                break;
            }
            case 3: {
                this.switchState(49);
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
            this.isExiting = true;
            this.stopMusic();
            this.mapEntries = new ObjectList();
            mapDescriptions = DrawUtil.loadLines("/script/map_des.txt");
            mapColors = DrawUtil.loadLines("/script/map_color.txt");
            colorScheme = new ColorScheme(this);
            currentMapPath = "/map/1.j11";
            colorScheme.load(currentMapPath, 240, 320);
            this.loadProgress = 28;
            break;
        }
        case 30: {
            backgroundImage = DrawUtil.loadImage("/UI/ui_common.png");
            mapOnlyImage = DrawUtil.loadImage("/UI/ui_maponly.png");
            helpImage = DrawUtil.loadImage("/UI/help.png");
            iconSheet = DrawUtil.loadImage("/UI/ui_tp_common.png");
            tileImage = DrawUtil.loadImage("/UI/ui_tp_maponly.png");
            iconImage = DrawUtil.loadImage("/UI/ui_conversation.png");
            this.backImage = DrawUtil.loadImage("/UI/ui_shadow_map.png");
            arrowAnimation = new AnimatedSprite(new AssetBundle("/UI/arrow.j10"));
            shadowImage = DrawUtil.loadImage("/UI/shadow_map.png");
            this.loadProgress = 58;
            break;
        }
        case 60: {
            GameCanvas self = this;
            // A collection is requested before and after the table loads.
            System.gc();
            itemDatabase = new ItemDatabase("medicien");
            equipStore = new EquipTable("equipment");
            equipDatabase = new Audio("skill");
            heroData = DrawUtil.loadShorts("/script/hero");
            descriptions = DrawUtil.loadLines("/script/hero_des.txt");
            headDescriptions = DrawUtil.loadLines("/script/head_des.txt");
            blueprintData = DrawUtil.loadShortTable("/script/bp.txt");
            npcData = DrawUtil.loadShortsFromText("/script/npc_des.txt");
            expTable = DrawUtil.loadInts("/script/exp");
            System.gc();
            self.activeList = new ObjectList();
            self.itemList = new ObjectList();
            self.heroes = new ObjectList();
            consumables = new ObjectList();
            itemList2 = new ObjectList();
            bagList = new ObjectList();
            self.currentList = new ObjectList();
            // canSave chooses between restoring slot selectedIndex2 and building a fresh party.
            // Menu option 0 clears it, so that path always starts fresh. saveManager slots count
            // from 1, hence selectedIndex2 + 1. startTime is moved back by the stored play time so
            // that elapsed time keeps counting from the saved total. On IOException the trace is
            // printed and the stage still moves on.
            if (this.canSave) {
                try {
                    loadSlot(this.selectedIndex2);
                    this.player = (Hero)self.heroes.elementAt(0);
                    self.animator = this.player.sprite;
                    self.actorList = new ObjectList();
                    this.reloadState();
                    saveManager.selectSlot(this.selectedIndex2 + 1);
                    this.canSave = false;
                    startTime = System.currentTimeMillis() - playTimes[this.selectedIndex2];
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // Fresh game: heroes 1001 to 1004 are created. Only 1001 becomes level 2, active
                // and in the party, so activeList and itemList each hold that one hero and it
                // becomes the player.
                for (int heroId = 1001; heroId <= 1004; ++heroId) {
                    Hero hero = new Hero(heroId, 0, 0, 3);
                    hero.init();
                    if (heroId == 1001) {
                        hero.setLevel(2);
                        hero.active = true;
                        hero.inParty = true;
                    }
                    if (hero.active) {
                        self.activeList.addElement(hero);
                    }
                    if (hero.inParty) {
                        self.itemList.addElement(hero);
                    }
                    self.heroes.addElement(hero);
                }
                this.player = (Hero)self.itemList.elementAt(0);
                self.animator = this.player.sprite;
                self.actorList = new ObjectList();
                itemList2.addElement(new int[]{-1, 0});
                // Tries all three slots. A slot that throws is logged and skipped, and loading
                // goes on.
                for (int slot = 0; slot < 3; ++slot) {
                    try {
                        self.loadSlot(slot);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                this.reloadState();
                this.heroName = self.heroTitle = defaultName;
            }
            this.loadProgress = 98;
            break;
        }
        case 100: {
            this.loadProgress = 0;
            autoSave = false;
            this.switchState(10);
            saveManager.setTitle(this.heroTitle);
            cutsceneDone = true;
            battleOver = false;
            // The five advance calls happen only while heroTitle still equals defaultName.
            if (this.heroTitle.equals(defaultName)) {
                saveManager.advance();
                saveManager.advance();
                saveManager.advance();
                saveManager.advance();
                saveManager.advance();
            }
            // The map description and colour tables are released once loading ends. Later reads
            // see null.
            mapDescriptions = null;
            mapColors = null;
            System.gc();
            this.isExiting = false;
            this.stopMusic();
            // heroX and heroY start at -1. The stored position and autoFlag apply only when both
            // were set. Otherwise autoSave stays false.
            if (this.heroX != -1 && this.heroY != -1) {
                this.player.posX = this.heroX;
                this.player.posY = this.heroY;
                autoSave = this.autoFlag;
                break;
            }
            break;
        }
        default:
            break;
    }
    ++this.loadProgress;
}

public final void handleMenuKeys2() {
    // During a cutscene this returns before inputHandler.reset(), so pressed keys are left in
    // place.
    if (this.inCutscene) {
        return;
    }
    if (this.cameraY == 0) {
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
            // Steps to the previous unlocked tab, wrapping from 0 to 3. slotUnlocked needs at
            // least four entries and one true among 0..3, or this loop never ends.
            do {
                this.indexOfHero--;
                if (this.indexOfHero < 0) {
                    this.indexOfHero = 3;
                }
            } while (!this.slotUnlocked[this.indexOfHero]);
            this.currentList = filterItemsByType(this.indexOfHero, dataLoader.inventory);
            this.currentList.firstVisible = 0;
            this.currentList.selected = 0;
            this.currentList.pageSize = 6;
            // The page shows up to 6 rows and lastVisible is clamped to the last index. Example: 4
            // entries give lastVisible 3, and an empty list gives -1.
            this.currentList.lastVisible = this.currentList.firstVisible + this.currentList.pageSize;
            if (this.currentList.lastVisible >= this.currentList.size()) {
                this.currentList.lastVisible = this.currentList.size() - 1;
            }
        } else if (inputHandler.isPressed(65600)) {
            resetTimer();
            dirty = true;
            do {
                this.indexOfHero++;
                if (this.indexOfHero > 3) {
                    this.indexOfHero = 0;
                }
            } while (!this.slotUnlocked[this.indexOfHero]);
            this.currentList = filterItemsByType(this.indexOfHero, dataLoader.inventory);
            this.currentList.firstVisible = 0;
            this.currentList.selected = 0;
            this.currentList.pageSize = 6;
            this.currentList.lastVisible = this.currentList.firstVisible + this.currentList.pageSize;
            if (this.currentList.lastVisible >= this.currentList.size()) {
                this.currentList.lastVisible = this.currentList.size() - 1;
            }
        } else if (inputHandler.isPressed(266272)) {
            resetTimer();
            dirty = true;
            // Confirm moves from list mode (cameraY 0) to quantity mode (cameraY 2), and only when
            // the selection points at an entry.
            if (this.currentList.selected < this.currentList.size()) {
                ++this.cameraY;
                ++this.cameraY;
            }
        } else if (inputHandler.isPressed(8192)) {
            resetTimer();
            dirty = true;
            markActive(this.cameraY);
            dataLoader.state = 2;
            this.selectedIndex2 = 0;
            this.currentList.selected = 0;
            this.indexOfHero = 0;
        }
        
    // this is after you selected an item
    } else if (this.cameraY == 2) {
        if (inputHandler.isPressed(16388)) {
            resetTimer();
            this.displayCount += 10;
            if (this.bulkMode) {
                // Up adds 10 and wraps past 99 by subtracting 100. Example: 95 becomes 105, then
                // 5.
                if (this.displayCount > 99) {
                    this.displayCount -= 100;
                }
                // Buying: the count is lowered one at a time until findUnitItemId() covers the
                // cost. The loop stops at 0 at the latest when that value is not negative, because
                // calcCost of 0 items is 0. The floor below then makes it 1.
                while (GameCanvas.findUnitItemId() < GameCanvas.calcCost(this.displayValue, this.displayCount)) {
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
            if (this.bulkMode) {
                // Down wraps below 0 by adding 100. Example: 3 becomes -7, then 93. After that it
                // steps down by tens until affordable, which can pass below zero, so the floor of
                // 1 follows.
                if (this.displayCount < 0) {
                    this.displayCount += 100;
                }
                while (GameCanvas.findUnitItemId() < GameCanvas.calcCost(this.displayValue, this.displayCount)) {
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
                if (this.bulkMode) {
                    this.displayCount = 99;
                    while (GameCanvas.findUnitItemId() < GameCanvas.calcCost(this.displayValue, this.displayCount)) {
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
            if (this.bulkMode) {
                // Right wraps back to 1 once the count passes 99, becomes unaffordable, or exceeds
                // the amount held.
                if (GameCanvas.findUnitItemId() < GameCanvas.calcCost(this.displayValue, this.displayCount) || this.displayCount > 99) {
                    this.displayCount = 1;
                }
            } else if (this.displayCount > ((int[])this.currentList.elementAt(this.currentList.selected))[1]) {
                this.displayCount = 1;
            }
        } else if (inputHandler.isPressed(8192)) {
            markActive(this.cameraY);
            this.animStep = 2;
            this.buyPending = true;
        } else if (inputHandler.isPressed(266272)) {
            markBusy(this.cameraY);
            this.buyPending = true;
            this.waitFlag = GameCanvas.findUnitItemId() >= GameCanvas.calcCost(((int[])this.currentList.elementAt(this.currentList.selected))[0], this.displayCount);
            if (this.bulkMode) {
                if (this.waitFlag) {
                    // Id -1 is the cost side of a trade. Buying consumes it and selling adds it,
                    // with calcCost giving the amount.
                    consumeItem(-1, GameCanvas.calcCost(this.displayValue, this.displayCount));
                    addItem(this.displayValue, this.displayCount);
                } else {
                    dialogBox2.show("\u91d1\u94b1\u4e0d\u8db3\uff01", 20, true);
                    markActive(this.cameraY);
                    this.animStep = 2;
                    this.buyPending = true;
                }
            } else {
                addItem(-1, GameCanvas.calcCost(this.displayValue, this.displayCount));
                consumeItem(this.displayValue, this.displayCount);
                // Only tabs other than 0 adjust the shown entry here. Its count drops by the sold
                // amount and it is removed when it reaches 0.
                if (this.indexOfHero != 0) {
                    int[] array = (int[])this.currentList.elementAt(this.currentList.selected);
                    array[1] = array[1] - this.displayCount;
                    if (((int[])this.currentList.elementAt(this.currentList.selected))[1] <= 0) {
                        this.currentList.removeElementAt(this.currentList.selected);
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

/**
 * Always draws at x 33 with width 173. Only y and height come from the caller.
 */
public final void drawPanel(Graphics g, int x, int y, int width, int height) {
    drawPanelBackground(g, 33, y, 173, height);
    drawFrameCorners(g, 33, y, 173, height);
}

// Draws a horizontal bar built from tiled pieces of the map UI sheet.
private static void drawBar(Graphics g, int x, int y, int width, boolean highlighted) {
    if (mapOnlyImage == null) return;
    int repeats = 2;
    if (width > 173) {
        repeats = 3;
    }
    int i = highlighted ? 0 : 4;
    DrawUtil.drawRegion(g, mapOnlyImage, x, y, frameRects[i + 12]);
    int drawX = x + frameRects[i + 12][2];
    for (int n = 0; n < repeats; ++n) {
        DrawUtil.drawRegion(g, mapOnlyImage, drawX, y, frameRects[i + 13]);
        drawX += frameRects[i + 13][2];
        DrawUtil.drawRegion(g, mapOnlyImage, drawX, y, frameRects[i + 14]);
        drawX += frameRects[i + 14][2];
    }
    DrawUtil.drawRegion(g, mapOnlyImage, drawX, y, frameRects[i + 13]);
    drawX += frameRects[i + 13][2];
    if (width > 173) {
        DrawUtil.drawRegion(g, mapOnlyImage, x + width - frameRects[i + 15][2], y, frameRects[i + 15]);
    }
    DrawUtil.drawRegion(g, mapOnlyImage, drawX, y, frameRects[i + 15]);
}

}
