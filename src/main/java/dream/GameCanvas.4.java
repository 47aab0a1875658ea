package dream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.Monster;
import unnamed.AssetBundle;
import unnamed.Unit;
import unnamed.Hero;
import unnamed.AnimatedSprite;
import unnamed.ObjectList;
import unnamed.Font2;
import unnamed.DrawUtil;
import unnamed.DialogBox;
import unnamed.KeyState;
import unnamed.Assets;
import unnamed.Npc;
import unnamed.ColorScheme;
import unnamed.SaveManager;

public final class GameCanvas extends Canvas implements Runnable {

    public static boolean debugMode = false; 
    public static boolean hardMode = false;
    public long frameDelay = 80L;  

 /**
  * This is computed once from the initial frameDelay: 1000 / 80 = 12. Later changes to frameDelay
  * do not update it, and a delay of 0 would throw.
  */
 private int fps = (int) (1000L / frameDelay);
    private long lastFrameTime;  

    public static Graphics screenGraphics;
    private static String saveKey = "prin_char_save";

    public int selectedIndex;

    private int selectedIndex2;
    public int indexOfHero;
    private static String[] actionLabels = {"使用", "卖出", "返回"};
    private static String[] menuLabels = {"卖出", "返回"};
    private byte phase;
    
    public int offsetX;
    public int cameraY;
    public static Image backgroundImage;
    private static Image backgroundImage2;
    public static Image mapOnlyImage;
    private static Image helpImage;
    private static Image iconSheet;
    public static final short[][] buttonRects = {{101, 1, 49, 21}, {1, 1, 49, 21}, {51, 1, 49, 21}, {151, 1, 91, 21}};
    private static Image tileImage;
    private static short[][] frameRects = {{1, 1, 49, 21}, new short[0], new short[0], {1, 23, 49, 21}, {101, 1, 49, 21},
            {51, 1, 49, 21}, {51, 23, 49, 21}, {151, 1, 49, 21}, {151, 23, 49, 21}, {101, 23, 49, 21},
            {201, 1, 119, 45}};
    private static Image iconImage;
    private static Image padImage;
    public static AnimatedSprite cursorAnim;
    public static Image auxSheet;
    public static Image cursorImage;
    public static AnimatedSprite arrowAnimation;
    public static Image shadowImage;
    private static int[] monsterSlots;
    public static boolean battleOver;
    public static boolean dirty;
    public static boolean[] flags;
    public static short[] heroData;  // /script/hero 的数据
    public static short[] cellLayout; // /script/enemy 的数据，每只怪物占 Monster.dataLength 项
    private static String[][] textTable; // /script/mons.txt 的解析结果
    public static int[][] monsterStats;
    
    public static String[] mapDescriptions; // 地图描述
    public static String[] mapColors; // 地图颜色
    public static String[] enemyDescriptions;   // /script/enemy_des.txt
    
    public ObjectList heroes;
    private ObjectList battleMonsters; // 本场战斗的怪物
    public ObjectList actorList;
    public ObjectList mapEntries;
    public short[] bossData;
    public String enemyModelPath;
    public String enemyDescription;
    private AnimatedSprite animator;
    public ObjectList itemList;
    private ObjectList activeList;
    public static ObjectList consumables;
    public ObjectList currentList;
    public Hero player;
    private static boolean menuOpen;
    private int tier1Chance = 75;
    private int tier1Range = 25;
    private int tier2Chance = 60;
    private int tier2Range = 40;
    private int maxTicks = 50;
    private int cellSize = 50;
    private static boolean attackFlag;
    public static ColorScheme colorScheme;
    public static String currentMapPath; // 当前地图文件路径
    public static KeyState inputHandler;
    public static Font2 textRenderer;
    public static Font2 screenFont;
    
    private static boolean cutsceneDone;
    public static SaveManager saveManager;

    public static DialogBox dialogBox2;
    public static int nextScreen;

    private static int modeTimer;  
    private byte stage;
    private int[] menuColors = {0, -1, 0, -9887210, 0, 0};
    private int[] columnX;
    private boolean musicPaused; // 选项菜单中为 true 时显示“已开启”
    private boolean isExiting;
    private String previousMusic;
    public static int frameCounter;
    public boolean exitFlag;
    private boolean dataDirty;
    private boolean canSave;

    public int afterFadeAction;
    private Image backgroundImageCopy;
    public Assets battle;
    private boolean hasEvent;
    public boolean autoMove;
    private int[] pathA;
    private int[] battleIds;  // 本场战斗指定的怪物 ID
    private ObjectList battleParty; // 本场战斗的出战角色
    private boolean isLeaderIncluded; // 主角是否已在场景角色列表中
    private boolean animating;
    private int poisonTurns;
    private boolean poisonActive;
    private int pendingIndex;
    private int cursorBlink;
    public boolean inCutscene;
    
    private int battleCount;
    public static int pendingAction;
    
    
    private void stepLoading(Graphics graphics) {
        drawLoading(graphics);
        switch (this.stage) {
            case 1:
                this.isExiting = true;
                this.stopMusic();
                hardMode = false;
                this.stage = 8;
                break;
            case 10:
                // The map scene is torn down before the battle tables load, which keeps both from
                // being in memory at once.
                releaseBattleResources();
                padImage = null;
                tileImage = null;
                dialogBox2.faceImage = null;
                dialogBox2.panelImage = null;
                this.stage = 18;
                break;
            case 20:
                cellLayout = DrawUtil.loadShorts("/script/enemy");
                DrawUtil.loadColorTable("/script/color.txt");
                enemyDescriptions = DrawUtil.loadLines("/script/enemy_des.txt");
                textTable = DrawUtil.loadTable("/script/mons.txt");
                this.stage = 38;
                break;
            case 40:
                if (battleIds != null) {
                    this.battleMonsters = new ObjectList();
                    for (int i = 0; i < battleIds.length; i++) {
                        Monster monster = new Monster(battleIds[i]);
                        this.battleMonsters.add(monster);
                    }
                    // The boss row is copied from cellLayout, and its model path and description
                    // are looked up by id. If an id repeats, the last match wins. battleIds must
                    // not be empty here.
                    if (this.battleIds[0] == 3009) {
                        for (int i = 0; i < cellLayout.length / Monster.dataLength; i++) {
                            if (cellLayout[i * Monster.dataLength] == 2072) {
                                this.bossData = new short[Monster.dataLength];
                                for (int j = 0; j < Monster.dataLength; j++) {
                                    this.bossData[j] = cellLayout[i * Monster.dataLength + j];
                                }
                            }
                        }
                        this.enemyModelPath = new StringBuffer().append("/enemy/").append(formatEnemyId(2072, 3)).append(".j10").toString();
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
                    int randVal = 1;
                    int rand = DrawUtil.random(0, 100);
                    // With attackFlag set, the count is fixed by party size: 1 gives 2, 2 gives 3,
                    // and 3 or more gives 4. A size of 0 keeps 1.
                    if (attackFlag) {
                        if (this.itemList.size() == 1) {
                            randVal = 2;
                        } else if (this.itemList.size() == 2) {
                            randVal = 3;
                        } else if (this.itemList.size() >= 3) {
                            randVal = 4;
                        }
                    } else if (this.itemList.size() == 1) {
                        if (rand <= this.tier1Chance) {
                            randVal = 1;
                        } else if ((rand > this.tier1Chance)
                                && (rand <= this.tier1Chance + this.tier1Range)) {
                            randVal = 2;
                        }
                    } else if (this.itemList.size() == 2) {
                        if (rand <= this.tier2Chance) {
                            randVal = 2;
                        } else if ((rand > this.tier2Chance)
                                && (rand <= this.tier2Chance + this.tier2Range)) {
                            randVal = 3;
                        } else if (rand <= this.tier2Chance + this.tier2Range) {
                            randVal = 4;
                        }
                    } else if (rand <= 0) {
                        randVal = 2;
                    } else if ((rand > 0)
                            && (rand <= 0 + this.maxTicks)) {
                        randVal = 3;
                    } else if ((rand > 0 + this.maxTicks)
                            && (rand <= 0 + this.maxTicks + this.cellSize)) {
                        randVal = 4;
                    }

                    // The key drops the first five and last four characters of currentMapPath, so
                    // the path must be at least nine characters long. The remainder must equal
                    // column 0 of a row in textTable.
                    buildEnemyGroup(new StringBuffer().append(
                                            currentMapPath.substring(5, currentMapPath.length() - 4)).toString(),
                                    attackFlag, randVal);
                }
                System.gc();
                this.stage = 58;
                break;
            case 60:
                if (heroData == null) {
                    heroData = DrawUtil.loadShorts("/script/hero");
                }
                this.battleParty = new ObjectList();
                if (pathA != null) {
                    // get(i) assumes each id in pathA matched exactly one hero, in the same order.
                    // An id that matches no hero or several heroes shifts later indexes.
                    for (int i = 0; i < this.pathA.length; i++) {
                        for (int j = 0; j < this.heroes.size(); j++) {
                            if (((Hero) this.heroes.get(j)).id == this.pathA[i]) {
                                this.battleParty.add((Hero) this.heroes.get(j));
                                ((Hero) this.battleParty.get(i)).setMode(3);
                            }
                        }
                    }
                } else {
                    rebuildTeam();
                    for (int i = 0; i < this.activeList.size(); i++) {
                        this.battleParty.add(this.activeList.get(i));
                    }
                    // With a three-member party led by typeId 1001, the first two positions swap
                    // before the battle.
                    if ((((Hero) this.battleParty.get(0)).typeId == 1001)
                        && (this.battleParty.size() == 3)) {
                        this.battleParty.swap(0, 1);
                    }
                    for (int i = 0; i < this.battleParty.size(); i++) {
                        ((Hero) this.battleParty.get(i)).setMode(3);
                    }
                }
                // The hero table is kept only while this step runs and is reloaded on the next
                // entry if needed.
                heroData = null;
                // This lands on 78, which the shared increment turns into 79, so case 80 runs two
                // frames later, like the other steps.
                this.stage +=
                        18;
                break;
            case 80:
                backgroundImageCopy = DrawUtil.loadImage(ColorScheme.imagePath);
                screenFont =
                        loadFont(true);
                stage = 99;
                break;
            case 100:
            // This sets 0, which the shared increment below turns into 1.
            this.stage = 0;
            // These flags must be set before start, because start receives the lists that are
            // cleared right after.
            this.battle.scripted = this.hasEvent;
            this.battle.autoBattle = this.autoMove;
            this.battle.start(this.backgroundImageCopy, this.battleParty,
                           this.battleMonsters);
            // The battle now holds the party and monster lists, so these references are dropped to
            // let System.gc reclaim them.
            this.battleMonsters = null;
            this.battleParty = null;
            System.gc();
            this.setState(11);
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
                    dialogBox2.visible = true;
                    break;
                default:
                    break;
        }
            this.isExiting = false;
            this.stopMusic();
            break;
        }this.stage = (byte) (this.stage + 1);
    
    }

    private void stepMapTransition(Graphics graphics) {
        drawLoading(graphics);
        switch (this.stage) {
            case 1:
                this.isExiting = true;
                stopMusic();
                screenFont = null;
                this.stage = 8;

                break;
            case 10:
                enemyDescriptions = null;
                backgroundImageCopy = null;
                monsterStats = null;
                AssetBundle.clearCache();
                ObjectList messages = new ObjectList();
                for (int i = 0; i < this.itemList.size(); i++) {
                    // Every entry with status 2 is cast to Hero, so itemList must contain only
                    // heroes.
                    if (((Unit) this.itemList.get(i)).status == 2) {
                        messages.add(new StringBuffer().append(((Hero) this.itemList.get(i)).name).append("中毒了！").toString());
                    }
                }
                this.battleCount += 1;
                if (messages.size() > 0) {
                    this.animating = true;
                    // A poison message starts a three-turn poison effect.
                    this.poisonTurns = 3;
                    this.poisonActive = true;
                    dialogBox2.show(messages, 20, 0);
                }
                // Scripted battles give no reward item.
                if (!this.battle.scripted) {
                    addItem(-1, this.battle.rewardItem);
                }
                this.hasEvent = false;
                this.autoMove = false;
                this.bossData = null;
                this.enemyModelPath = null;
                this.enemyDescription = null;
                System.gc();
                this.stage = 28;
                break;
            case 30:
                // Map text is loaded once and kept across transitions.
                if (mapDescriptions== null) {
                    mapDescriptions =  DrawUtil.loadLines("/script/map_des.txt");
                    mapColors =  DrawUtil.loadLines("/script/map_color.txt");
                }
                // hardMode is read from the scheme before load replaces the map. 240 by 320
                // matches the screen size used elsewhere in this class.
                hardMode = colorScheme.getMode() == 2;
                colorScheme.load(currentMapPath, 240, 320);
                arrowAnimation= new AnimatedSprite(new AssetBundle("/UI/arrow.j10"));
                shadowImage = DrawUtil.loadImage("/UI/shadow_map.png");
                tileImage = DrawUtil.loadImage("/UI/ui_tp_maponly.png");
                mapOnlyImage= DrawUtil.loadImage("/UI/ui_maponly.png");
                helpImage = DrawUtil.loadImage("/UI/help.png");
                this.stage = 58;
                break;
            case 60:
                if (heroData == null) {
                    heroData = DrawUtil.loadShorts("/script/hero");
                }
                colorScheme.actors = new ObjectList();
                for (int i = 0; i < this.actorList.size(); i++) {
                    // typeId 1001 to 1999 marks a hero, and every other value is treated as an
                    // Npc.
                    if ((((Unit) this.actorList.get(i)).typeId < 1001)
                        || (((Unit) this.actorList.get(i)).typeId > 1999)) {
                        ((Npc) this.actorList.get(i)).reset();
                        colorScheme.addNpc((Npc) this.actorList.get(i));
                        if (((Npc) this.actorList.get(i)).sprite != null) {
                            ((Npc) this.actorList.get(i)).setDirection(((Npc) this.actorList.get(i)).direction);
                            ((Npc) this.actorList.get(i)).sprite.setAction(
                                    ((Npc) this.actorList.get(i)).action, 0,
                                    ((Npc) this.actorList.get(i)).loopMode);
                        }
                    } else {
                        ((Hero) this.actorList.get(i)).setMode(2);
                        colorScheme.addHero((Hero) this.actorList.get(i));
                        if (((Hero) this.actorList.get(i)).id == this.player.id) {
                            this.isLeaderIncluded = true;
                        }
                        ((Hero) this.actorList.get(i)).setDirection(((Hero) this.actorList.get(i)).direction);
                        ((Hero) this.actorList.get(i)).sprite.setAction(
                                ((Hero) this.actorList.get(i)).action, 0,
                                ((Hero) this.actorList.get(i)).loopMode);
                    }
                }
                // The leader is added only if actorList did not already contain it. The flag is
                // cleared afterwards so the next transition starts fresh.
                if (!this.isLeaderIncluded) {
                    this.player.setMode(2);
                    colorScheme.addHero(this.player);
                }
                this.isLeaderIncluded = false;
                for (int i = 0; i < this.mapEntries.size(); i++) {
                    ((Npc) this.mapEntries.get(i)).reset();
                    colorScheme.addNpc((Npc) this.mapEntries.get(i));
                }
                this.stage = 98;
                break;
            case 100:
                // exitFlag selects state 10, and otherwise state 34 is used.
                setState((this.exitFlag) ? 10 : 34);
                saveManager.update();
                this.stage = 0;
                startWipeWithFlag(0, 0, 1, false);
                this.isExiting = false;
                playMidi(this.previousMusic, true);
                stopMusic();
                this.afterFadeAction = 1;
                break;
        }this.stage = (byte) (this.stage + 1);
    }

    /**
     * 释放地图场景相关资源
     */
    private void releaseBattleResources() {
        arrowAnimation = null;
        shadowImage = null;
        colorScheme.release();
        for (int i = 0; i < this.actorList.size(); i++) {
            ((Unit) this.actorList.get(i)).sprite = null;
        }
        for (int i = 0; i < this.mapEntries.size(); i++) {
            ((Unit) this.mapEntries.get(i)).sprite = null;
        }
        this.player.sprite = null;
        this.animator = null;
        AssetBundle.clearCache();
        System.gc();
    }




    
    private void buildEnemyGroup(String key, boolean v, int count) {
        int dis = count; //enemyCount
        this.battleMonsters = new ObjectList();
        int tableIdx = 0;
        // If several rows match, the last one wins. With no match, row 0 is used.
        for (int i = 0; i < textTable.length; i++) {
            if (key.equals(textTable[i][0])) {
                tableIdx = i;
            }
        }
        if (v) {
            int id;
            // Column 0 of a textTable row is the key, so picks start at index 1. The loop repeats
            // until it draws a selectable id, so the row must hold at least one.
            do {
                id = DrawUtil.random(1, textTable[tableIdx].length - 1);
            } while (!isSelectableEnemy(Integer.parseInt(textTable[tableIdx][id])));
            Monster monster = new Monster(Integer.parseInt(textTable[tableIdx][id]));
            this.battleMonsters.add(monster);
            dis--;
        }
        // The remaining picks must be non-selectable ids. The loop repeats until it draws one, so
        // the row must contain at least one such id or it never ends.
        for (int i = 0; i < dis; i++) {
            int id;
            do {
                id = DrawUtil.random(1, textTable[tableIdx].length - 1);
            } while (isSelectableEnemy(Integer.parseInt(textTable[tableIdx][id])));
            Monster monster = new Monster(Integer.parseInt(textTable[tableIdx][id]));
            this.battleMonsters.add(monster);
        }
        int last = this.battleMonsters.size() - 1;
        int[][] blankPos = {new int[0], new int[0], {2}, {3, 0}};
        // Back-row monsters are moved toward the end of the list, and last shrinks past each one.
        // When the loop ends, last is the highest index not taken by a moved back-row monster.
        for (int i = 0; i < last; i++) {
            if (((Monster) this.battleMonsters.get(i)).backRow) {
                this.battleMonsters.swap(i, last);
                last--;
            }
        }
        // The swaps are chosen by group size: 1 or 2 monsters means no swap, 3 swaps the last
        // front-row slot with 2, and 4 swaps it with 3 and then with 0. The group must therefore
        // hold 1 to 4 monsters, or the blankPos index is out of range.
        for (int i = 0; i < blankPos[this.battleMonsters.size() - 1].length; i++) {
            this.battleMonsters.swap(last,
                                  blankPos[this.battleMonsters.size() - 1][i]);
        }
    }

    private static boolean isSelectableEnemy(int id) {
        // Each monster occupies Monster.dataLength shorts in cellLayout, with its id first. Only
        // the first row with a matching id is checked, and the enemy is selectable only when
        // offset 15 of that row is 2. An unknown id yields false.
        for (int i = 0; i < cellLayout.length / Monster.dataLength; i++) {
            if (cellLayout[i * Monster.dataLength] == id) {
                if (cellLayout[i * Monster.dataLength + 15] == 2) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    public static void drawButton(Graphics graphics, int index, int x, int y, boolean flag) {
        // Index 5 always draws the first icon-sheet rect, whether or not it is selected.
        if (index == 5) {
            DrawUtil.drawRegion(graphics, iconSheet, x, y, buttonRects[0]);
            return;
        }
        if (flag) {
            // The selected look draws the large frame behind at an offset of (-31, -15), then
            // frameRects[index + 5]. This means index must be 0 to 4 here.
            DrawUtil.drawRegion(graphics, tileImage, x - 31, y - 15, frameRects[10]);
            DrawUtil.drawRegion(graphics, tileImage, x, y, frameRects[index + 5]);
        } else {
            // Indexes 1 and 2 come from the icon sheet because frameRects[1] and frameRects[2] are
            // empty.
            if ((index == 1) || (index == 2)) {
                DrawUtil.drawRegion(graphics, iconSheet, x, y, buttonRects[
                           index + 0]);

            } else {
                DrawUtil.drawRegion(graphics, tileImage, x, y, frameRects[
                           index + 0]);

            }
        }
    }
    
      private void drawOptionsMenu(Graphics graphics, int x, int y, int w, int h, int itemCount, int yi) {
        DrawUtil.drawBox(graphics, 54, itemCount, 133, yi -
                         itemCount + 50, 6890006,
                         1);
        DrawUtil.drawBox(graphics, 53, itemCount, 133, yi -
                         itemCount + 50, 16774566,
                         1);
        // Each row is the font height plus 10, stacked with a 1 px gap from y 71. A 16 px font
        // gives rows at 71, 98 and 125.
        int l = textRenderer.getHeight() + 10;
        for (int i = 0; i < GameConfig.optionIds.length; i++) {
            // A row is drawn only when it lies fully between the top edge itemCount and yi + 30,
            // so rows stay hidden while the box is still opening.
            if (((71 + i * (l + 1)) > itemCount) &&
                ((71 + i * (l + 1) + l) < 
                 (yi + 30))) {
                if (i == this.selectedIndex) {
                    DrawUtil.fillBox(graphics, 57, 71 + i * (l + 1) + 2,
                                 68, l - 4, 6011604);
                } else {
                    DrawUtil.fillBox(graphics, 57, 71 + i * (l + 1) + 2,
                                 68, l - 4, 16762219);
                }
                drawBorderBox(graphics, 55, 71 + i * (l + 1), 72, l);
                drawText(graphics, GameConfig.optionLabels[GameConfig.optionIds[i]], 91,
                                  71 + i * (l + 1) + l / 2 - 1,
                             (byte) 3, this.menuColors, true, 3);
                String s = null;
                switch (GameConfig.optionIds[i]) {
                    case 0:
                        s = "已开启";
                        break;
                    case 1:
                        s = "已开启";
                        break;
                    case 2:
                        // The stored value is shown one higher, so a record of 0 reads as 1倍.
                        s = new StringBuffer().append(
                                getRecordValue(2) + 1).append(
                                "倍").toString();
                        break;
                    case 3:
                        s = new StringBuffer().append(
                                getRecordValue(3) + 1).append(
                                "倍").toString();
                        break;
                    case 4:
                        s = "已开启";
                        break;
                    case 5:
                        break;
                    case 6:
                        // This shows "已开启" while musicPaused is true, matching the field's
                        // comment.
                        if (!this.musicPaused) {
                            s = "已关闭";
                            break;
                        }
                        s = "已开启";
                        break;
                    case 7:
                        break;
                    case 8:
                        s = "已开启";
                }
                if (s != null) {
                    DrawUtil.drawBox(graphics, 132, 71 + i * (l + 1) + 2,
                                 52, l - 4, 16762219, 1);
                    drawText(graphics, s, 158, 71 + i * (l + 1) + l / 2 - 1,
                             (byte) 3, this.menuColors, true, 3);
                }
            }
        }
        if (this.phase != 1) {
            return;
        }
        drawSlotCounter(graphics, 53, 262 - sizeTableA[38][3] + 2, 0);
        drawSlotCounter(graphics, 186 - sizeTableA[38][2],
                        262 - sizeTableA[38][3] + 2, 1);
    }
    
    
    
     private void handleMenuInput2() {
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
                    setState(nextScreen);
                    break;
                case 3:
                    this.inCutscene = true;
                    pendingAction = 3;
                    setState(nextScreen);
                    break;
                case 4:
                    this.selectedIndex2 = 0;
                    loadImages();
                    this.dataDirty = true;
                    this.afterFadeAction = -1;
                    break;
                case 5:
                    this.selectedIndex2 = 0;
                    loadImages();
                    this.dataDirty = false;
                    this.canSave = true;
                    menuOpen = false;
                    cutsceneDone = false;
                    break;
                case 6:
                    this.musicPaused = (!this.musicPaused);
                    stopMusic();
                    break;
                case 7:
                    this.afterFadeAction = 6;
                    startWipeWithFlag(0, 0, 0, false);
                    this.phase = 2;
                    battleOver = false;
                    cutsceneDone = false;
                    break;
                case 8:
                    break;


            }
        } else if (inputHandler.isPressed(8192)) {
            markActive(0);
            this.phase = 2;
            battleOver = false;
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
        auxSheet = DrawUtil.loadImage("/UI/ui_numbers.png");
        cursorAnim = new AnimatedSprite(new AssetBundle("/UI/ui.j10"));
        
        backgroundImage2= DrawUtil.loadImage("/face/ui_mapIMG.png");
        cursorImage = DrawUtil.loadImage("/UI/star.png");
    }
    
    private void releaseMenuResources() {
        this.selectedIndex = 0;
        frameCounter = 0;
        this.animator = null;
        padImage = null;
        auxSheet = null;
        cursorAnim = null;
        
        backgroundImage2 = null;
        cursorImage = null;
    }
    
     private void drawMainScene(Graphics graphics) {
        // The map behind the panel is redrawn only while the panel moves or when dirty is set.
        // dirty is cleared at the end, so one request gives one redraw.
        if ((this.phase == 0) || (this.phase == 2) || (dirty)) {
            colorScheme.draw(graphics);
        }
        int b1X = 0;
        int b1Y = 0;
        int b1Width = 0;
        int b1Height = 0;
        switch (this.phase) {
            case 0:
                b1X = 33;
                b1Y = 160 - frameCounter * 30;
                // While opening, the panel grows 30 px up and down per frame around y 160. At
                // frame 4 it sits at y 40 with height 240. At frame 5, y would be 10, so it is
                // clamped to 37 and 245 and the phase becomes 1.
                b1Width = 173;
                b1Height = frameCounter * 30 << 1;
                if (b1Y <= 37) {
                    this.phase = (byte) (this.phase + 1);
                    b1Y = 37;
                    b1Height = 245;
                }
                break;
            case 1:
                b1X = 33;
                b1Y = 37;
                b1Width = 173;
                b1Height = 245;
                break;
            case 2:
                b1X = 33;
                // While closing, the panel shrinks 60 px per frame, for example to height 65 at
                // frame 3. Once it is shorter than twice sizeTableB[12][3], the selected entry
                // opens its screen.
                b1Y = 37 + frameCounter * 30;
                b1Width = 173;
                b1Height = 245 - (frameCounter * 30 << 1);
                if (b1Height < 2 * sizeTableB[12][3]) {
                    b1Height = 2 * sizeTableB[12][3];
                    b1Y = (320 - sizeTableB[12][3]) / 2;
                    switch (this.selectedIndex) {
                        case 0:
                            this.selectedIndex2 = 0;
                            this.indexOfHero = 0;
                            setState(17);
                            this.animator = this.player.sprite;
                            this.itemList.cursor = 0;
                            this.itemList.pageSize = 4;
                            this.itemList.top = 0;
                            break;
                        case 1:
                            setState(19);
                            this.itemList.cursor = 0;
                            this.itemList.pageSize = 4;
                            this.itemList.top = 0;
                            this.itemList.bottom = 2;
                            showHeroItems(-40);
                            break;
                        case 2:
                            setState(20);
                            this.currentList = consumables;
                            this.indexOfHero = 0;
                            this.currentList.cursor = 0;
                            this.currentList.top = 0;
                            this.currentList.pageSize = 6;
                            this.currentList.bottom = (this.currentList.top
                                                  + this.currentList.pageSize - 1);
                            break;
                        case 3:
                            setState(21);
                            break;
                        case 4:
                            setState(22);
                            this.selectedIndex2 = 0;
                            break;
                    }
                    frameCounter = 0;
                    resetTimer();
                    this.phase = 0;
                    // afterFadeAction 6 or 1 returns to the state saved in modeTimer and frees the
                    // menu images. Value 6 skips the check for 1.
                    if (this.afterFadeAction == 6) {
                        cutsceneDone = false;
                        setState(modeTimer);
                        releaseMenuResources();
                        break;
                    }
                    if (this.afterFadeAction == 1) {
                        cutsceneDone = true;
                        releaseMenuResources();
                        setState(modeTimer);
                    }
                }
                break;
        }
        int[] colors = {16157468};
        drawPanelBackground(graphics, b1X, b1Y, b1Width, b1Height);
        for (int i = 0; i < monsterSlots.length; i++) {
            // Buttons are spaced frameRects[5][3] + 15 = 36 px apart from y 77 and centred at x
            // (240 - 49) / 2 = 95. Only those fully inside the panel are drawn.
            int by = 37 + i * (frameRects[5][3] + 15) + 40;
            if ((by > b1Y)
                && (by < 
                b1Y + b1Height - sizeTableB[16][3])) {
                drawButton(graphics, i,
                                (240 - frameRects[5][2]) / 2, by,
                                this.selectedIndex == i);

            }
        }
        drawFrameCorners(graphics, b1X, b1Y, b1Width, b1Height);
        if (this.phase == 1) {
            drawSlotCounter(graphics, b1X + 10,
                            b1Y + b1Height - buttonRects[0][3] - 20,
                            0);
            drawSlotCounter(graphics, b1X + b1Width - 10 - buttonRects[0][2],
                            b1Y + b1Height - buttonRects[0][3] - 20,
                            1);
        }
        dirty = false;
    }
    
    
}
