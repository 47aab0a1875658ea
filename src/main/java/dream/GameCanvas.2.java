package dream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.AssetBundle;
import unnamed.Unit;
import unnamed.Hero;
import unnamed.AnimatedSprite;
import unnamed.ObjectList;
import unnamed.Font2;
import unnamed.EquipTable;
import unnamed.DrawUtil;
import unnamed.KeyState;
import unnamed.ColorScheme;
import unnamed.ItemDatabase;

public final class GameCanvas extends Canvas implements Runnable
{
    public static boolean debugMode;
    public long frameDelay = 80L;
    private boolean running = true;
    private long lastFrameTime;
    public static Graphics screenGraphics;
    public int selectedIndex;
    private static String[] itemMenuOptions = {"使用", "卖出", "返回"};
    private static String[] sellMenuOptions = {"卖出", "返回"};
    private byte screenStep;
    public int viewX;
    public int viewY;
    public static Image backgroundImage;
    private static Image overlayImage;
    public static Image mapOnlyImage;
    private static Image frameImage;
    public static AnimatedSprite cursorAnim;
    public static Image cursorImage;
    private short[][] cardRects = {{0, 0, 12, 13}, {12, 5, 9, 8}};
    private Image backImage;
    public static boolean autoSave;
    public ObjectList heroes;
    public String enemyModelPath;
    public static ItemDatabase itemDatabase;
    public static EquipTable equipStore;
    public ObjectList currentList;
    private static boolean loadingActive;
    private static long startTime;
    private int heroX = -1;
    private int heroY = -1;
    private int menuPage = 0;
    public static KeyState inputHandler;
    public static Font2 textRenderer;
    private static boolean cutsceneDone;
    public static int nextScreen;
    private byte loadProgress;
    private int[] fontPalette = defaultPalette;
    private int[] colorSlots = {0, -1, 0, -1007441, 0, 0};
    private int[] colorTable = {0, -1, 0, -13324599, 0, 0};
    private int[] menuItemIds;
    private Image titleBgImage;
    private Image menuBgImage;
    private Image[] menuIcons;
    private Image logoImage;
    private Image arrowImage;
    private Image extraImage;
    private final short[][] arrowRects;
    private int menuIndex2;
    private int pageEnd;
    public Image snapshotImage;
    public Graphics backGraphics;
    private boolean musicPaused;
    public int volumeIndex;
    private int[] volumeBars;
    public static int frameCounter;
    private static long lastTick;
    private static int hoverIndex;
    private int panelHeight;
    private int panelY;
    public boolean loadingScreen;
    public int storyIndex;
    private boolean textPrepared;
    private int textHeight;
    private AnimatedSprite mapData;
    private byte failStep;
    private String pageTitle;
    private boolean dataDirty;
    private boolean canSave;
    public boolean bulkMode;
    private int[] slotFlags;
    private boolean hasIcon;
    private int pendingIndex;
    private int cursorBlink;
    private static int lastAction;
    private int scrollPos;
    private int lineHeight;
    private int lineCount;
    private long lastFrameTime2;
    private Image lastImage;

    public static void drawText(final Graphics graphics, final String text, final int x, final int y, final byte align, final int[] color, final boolean flag, final int alpha) {
        textRenderer.renderText(graphics, text, x, y, align, color, flag, alpha);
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
            this.lastFrameTime2 = System.currentTimeMillis() - frameStart;
            ++frameCounter;
        }
        // The app is destroyed once running turns false and the current frame finishes.
        MainMidlet.mid.destroyApp(true);
    }

    public static void resetTimer() {
        // This also restarts the item popup at its measuring step.
        hoverIndex = 0;
        lastTick = System.currentTimeMillis();
    }

    /**
     * True once more than one second has passed since resetTimer.
     */
    public static boolean isTimeoutExpired() {
        return System.currentTimeMillis() - lastTick > 1000L;
    }

    // Item detail popup, built up over several calls: measure, wait one step, then draw.
    private void drawItemList(final Graphics graphics, final int itemId, final int x, final int y, final int extra) {
        if (itemId < 0) {
            return;
        }
        // hoverIndex steps through 0 (measure), 1 (skip one call) and 2 (draw). Step 2 never
        // advances itself, so the popup is redrawn on every call until resetTimer sets hoverIndex
        // back to 0.
        switch (hoverIndex) {
            case 0:
                this.panelY = y;
                if (itemId >= 0 && itemId <= 99) {
                    final String text = itemDatabase.getName(itemId);
                    if (textRenderer == null) {
                        textRenderer = loadFont(true);
                    }
                    textRenderer.setText(text);
                    // The name wraps at 106 px inside the 110 px panel, and the height adds 10 px
                    // of padding. Ids outside 0–199 keep the previous panelHeight.
                    textRenderer.setBounds(106, 1000);
                    this.panelHeight = textRenderer.getTextHeight() + 10;
                }
                else if (itemId >= 100 && itemId <= 199) {
                    this.slotFlags = equipStore.getBonuses(itemId);
                    int bonusCount = 0;
                    for (int i = 0; i < this.slotFlags.length; ++i) {
                        if (this.slotFlags[i] != 0) {
                            ++bonusCount;
                        }
                    }
                    // The height covers the hero-portrait strip, one row per two bonuses rounded
                    // up, and one row for the value line. For example, three non-zero bonuses give
                    // 3/2 + 3%2 + 1 = 3 rows.
                    this.panelHeight = GameCanvas.uiRects[5][3] + GameCanvas.iconRects[29][3] * (bonusCount / 2 + bonusCount % 2 + 1) + 20;
                }
                if (this.currentList.count - this.currentList.offset > 3 && (GameCanvas.nextScreen == 18 || GameCanvas.nextScreen == 20 || GameCanvas.nextScreen == 11 || this.bulkMode)) {
                    this.panelY -= this.panelHeight + textRenderer.getLineHeight() - 3;
                }
                ++GameCanvas.hoverIndex;
                break;
            case 1: {
                ++GameCanvas.hoverIndex;
                break;
            }
            case 2: {
                if (itemId >= 100 && itemId <= 199) {
                    DrawUtil.fillRect(graphics, x, this.panelY, 110, this.panelHeight, 16777215);
                    drawBorderBox(graphics, x, this.panelY, 110, this.panelHeight);
                    DrawUtil.drawRegion(graphics, GameCanvas.backgroundImage, x + 110 - 10 - GameCanvas.uiRects[23][2], y, GameCanvas.uiRects[23]);
                    for (int i = 0; i < this.heroes.size(); ++i) {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(8214342);
                        graphics.drawRect(x + 10 + i * (GameCanvas.uiRects[5][2] + 1 + 5) - 1, this.panelY + 10 - 1, GameCanvas.uiRects[5][2] + 1, GameCanvas.uiRects[5][3] + 1);
                        // Each hero's portrait uses style 2 when that hero can equip the item, and
                        // 0 otherwise.
                        GameCanvas.drawIcon(graphics, ((Hero) this.heroes.elementAt(i)).iconId, 2, x + 10 + i * (GameCanvas.uiRects[5][2] + 1 + 5), this.panelY + 10, false, (GameCanvas.equipStore.canEquip((Hero) this.heroes.elementAt(i), itemId, false) ? 2 : 0));
                    }
                    final int y2 = 10 + (GameCanvas.uiRects[5][3] + 2);
                    DrawUtil.drawRegion(graphics, GameCanvas.mapOnlyImage, x + 10, this.panelY + y2, GameCanvas.iconRects[27]);
                    if (this.hasIcon) {
                        // Draws star level + 1 stars, one card width apart, only when hasIcon is
                        // set.
                        for (int star = GameCanvas.equipStore.getStarLevel(itemId) + 1; star > 0; --star) {
                            DrawUtil.drawRegion(graphics, GameCanvas.cursorImage, x + 10 + GameCanvas.iconRects[27][2] + 1 + star * this.cardRects[0][2] + 15, this.panelY + y2 - 1, this.cardRects[0]);
                        }
                    }
                    drawTiledBar(graphics, x + 10 + GameCanvas.iconRects[27][2] + 1, this.panelY + y2 + GameCanvas.iconRects[27][3], GameCanvas.iconRects[27][2]);
                    drawDigitString(graphics, GameCanvas.equipStore.getValue(itemId), x + 10 + GameCanvas.iconRects[27][2] + 1, this.panelY + y2 + 3, (byte)0, (byte)-1, 4, false, 0);
                    int y3 = y2 + (GameCanvas.iconRects[27][3] + 2);
                    int column = 0;
                    for (int i = 0; i < this.slotFlags.length; ++i) {
                        if (this.slotFlags[i] != 0) {
                            // Bonus index i selects icon iconRects[29 + i], so bonus order must
                            // match the icon order from 29 on.
                            DrawUtil.drawRegion(graphics, GameCanvas.mapOnlyImage, x + 10 + column * (GameCanvas.iconRects[29][2] * 3), this.panelY + y3, GameCanvas.iconRects[i + 29]);
                            drawTiledBar(graphics, x + 10 + column * (GameCanvas.iconRects[29][2] * 3) + GameCanvas.iconRects[29][2], this.panelY + y3 + GameCanvas.iconRects[29][3], GameCanvas.iconRects[29][2]);
                            drawSignedNumber(graphics, this.slotFlags[i], x + 10 + column * (GameCanvas.iconRects[29][2] * 3) + GameCanvas.iconRects[29][2], this.panelY + y3 + 3, (byte)0, 4);
                            // two bonuses per row
                            if ((column = ((column == 0) ? 1 : 0)) == 0) {
                                y3 += GameCanvas.iconRects[29][3] + 2;
                            }
                        }
                    }
                    return;
                }
                // Ids below 100 get the text panel measured in step 0, drawn as a bordered round
                // rectangle.
                DrawUtil.fillRoundRect(graphics, x, this.panelY, 110, this.panelHeight, 6890006, 1);
                DrawUtil.fillRoundRect(graphics, x + 1, this.panelY + 1, 110 - 2, this.panelHeight - 2, 16774566, 1);
                GameCanvas.textRenderer.setStyle(2, 16774566);
                drawFontText(graphics, GameCanvas.textRenderer, 0, x + 2, this.panelY + 2, 0);
                break;
            }
            case 3: {
                GameCanvas.hoverIndex = 0;
                break;
            }
        }
    }

    private void drawLoading(final Graphics graphics) {
        if (!this.loadingScreen) {
            // mapData is created only while loadProgress is 0 or 1, so the first frame of a plain
            // loading screen has to arrive at that stage. It is recreated on both.
            if (this.loadProgress <= 1) {
                this.mapData = new AnimatedSprite(new AssetBundle("/hero/map_xyz01.j10"));
                this.mapData.setAnimation(4, (byte)0);
            }
            clipScreen(graphics);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            this.mapData.paint(graphics, 210, 290);
            this.mapData.nextFrame();
            // Reveals the caption in proportion to progress: 5 * progress / 100 characters. For
            // example, 60 gives 3 characters, and 100 shows five.
            drawText(graphics, "少女祈祷中...".substring(0, this.loadProgress * 5 / 100), 100, 290, (byte)4, this.colorSlots, true, 20);
        }
        else {
            // Story text is loaded and measured once per loading screen, then vertically centred
            // on each frame.
            if (!this.textPrepared) {
                this.textPrepared = true;
                GameCanvas.textRenderer.loadEntry("/script/word.txt", 7, Integer.toString(this.storyIndex));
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
            this.mapData = null;
            this.loadingScreen = false;
            this.textPrepared = false;
        }
    }

    private void loadTitleAssets() {
        GameCanvas.backgroundImage = DrawUtil.loadImage("/UI/ui_common.png");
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
        this.extraImage = DrawUtil.loadImage("/title/title_renyijian.png");
        cursorAnim = new AnimatedSprite(new AssetBundle("/UI/ui.j10"));
        this.pageEnd = 0;
        this.playMidi(SoundBank.tracks[0], true);
        this.stopMusic();
        this.heroX = (this.heroY = -1);
    }

    private void drawSnapshot(final Graphics graphics) {
        DrawUtil.drawImage(graphics, this.snapshotImage, 0, 0);
    }

    private void drawTitle(final Graphics graphics) {
        // While canSave is set, the title shows the frozen snapshot with the slot panel, and
        // handleTitleInput ignores input.
        if (this.canSave) {
            this.drawSnapshot(graphics);
            drawSlotPanel(graphics, 53, (75 + GameCanvas.iconRects[12][3]) / 2, 133, 245 - GameCanvas.iconRects[12][3] - 10);
            this.handleInput();
            return;
        }
        DrawUtil.drawImage(graphics, this.titleBgImage, 0, 0);
        switch (this.pageEnd) {
            case 0: {
                // The prompt blinks: it is shown when frameCounter % 8 is 5, 6 or 7.
                if (GameCanvas.frameCounter % 8 > 4) {
                    DrawUtil.drawImage(graphics, this.extraImage, (240 - this.extraImage.getWidth()) / 2, 270);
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
                    // recurse without end. With pageEnd at 2, the nested call paints the finished
                    // menu. That image is washed with white at alpha 200 and kept as the backdrop
                    // for the save-slot panel.
                    ++this.pageEnd;
                    final Image image = Image.createImage(240, 320);
                    final Graphics imageGraphics = image.getGraphics();
                    this.drawTitle(imageGraphics);
                    DrawUtil.fillAlphaRect(imageGraphics, 0, 0, image.getWidth(), image.getHeight(), 16777215, 200);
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
                final int menuWidth = this.menuBgImage.getWidth();
                DrawUtil.drawImage(graphics, this.menuBgImage, 240 - this.menuBgImage.getWidth(), 0);
                if (this.menuIcons[this.menuIndex2] != null) {
                    DrawUtil.drawImage(graphics, this.menuIcons[this.menuIndex2], 240 - this.menuBgImage.getWidth() + 13, 166);
                }
                // The two arrows shift one pixel in opposite directions every four frames.
                DrawUtil.drawRegion(graphics, this.arrowImage, 240 - menuWidth + ((GameCanvas.frameCounter % 8 > 4) ? -1 : 1), 284, this.arrowRects[1]);
                DrawUtil.drawRegion(graphics, this.arrowImage, 240 - this.arrowImage.getWidth() - 4 + ((GameCanvas.frameCounter % 8 > 4) ? 1 : -1), 260, this.arrowRects[0]);
                break;
            }
        }
        DrawUtil.drawImage(graphics, this.logoImage, 125, 15);
    }

    private void handleTitleInput() {
        if (this.canSave) {
            return;
        }
        switch (this.pageEnd) {
            case 0: {
                if (GameCanvas.inputHandler.anyKeyPressed()) {
                    ++this.pageEnd;
                    // Restarting the frame count makes the slide on page 1 begin at width 0.
                    GameCanvas.frameCounter = 0;
                }
                break;
            }
            case 2: {
                if (GameCanvas.inputHandler.isPressed(16) || GameCanvas.inputHandler.isPressed(32768)) {
                    // Previous and next wrap around the menu, and each direction accepts either of
                    // two key codes.
                    this.menuIndex2 = ((this.menuIndex2 - 1 < 0) ? (this.menuItemIds.length - 1) : (this.menuIndex2 - 1));
                }
                else if (GameCanvas.inputHandler.isPressed(64) || GameCanvas.inputHandler.isPressed(65536)) {
                    this.menuIndex2 = ((this.menuIndex2 + 1 >= this.menuItemIds.length) ? 0 : (this.menuIndex2 + 1));
                }
                else if (GameCanvas.inputHandler.isPressed(32) || GameCanvas.inputHandler.isPressed(262144) || GameCanvas.inputHandler.isPressed(4096)) {
                    switch (this.menuItemIds[this.menuIndex2]) {
                        case 0: {
                            this.releaseTitleAssets();
                            this.setScreen(1);
                            GameCanvas.loadingActive = true;
                            this.logoImage = null;
                            GameCanvas.startTime = System.currentTimeMillis();
                            this.titleBgImage = null;
                            break;
                        }
                        case 1: {
                            // The three slots load one by one; a failing slot is logged and the
                            // rest still load.
                            for (int i = 0; i < 3; ++i) {
                                GameCanvas.loadingActive = true;
                                try {
                                    this.loadSlot(i);
                                }
                                catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            GameCanvas.loadingActive = false;
                            this.loadImages();
                            GameCanvas.lastAction = 1;
                            this.selectedIndex = 0;
                            this.canSave = true;
                            this.dataDirty = false;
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
                            this.lineHeight = 220 / (GameCanvas.textRenderer.getLineHeight() + 3);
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
                            this.lineHeight = 220 / (GameCanvas.textRenderer.getLineHeight() + 3);
                            this.lineCount = GameCanvas.textRenderer.getLineCount();
                            this.pageTitle = "关于";
                            break;
                        }
                        case 6: {
                            this.lastImage = DrawUtil.loadImage("/last.png");
                            GameCanvas.nextScreen = 48;
                            break;
                        }
                        case 7: {
                            GameCanvas.nextScreen = 47;
                            this.lastImage = DrawUtil.loadImage("/last.png");
                            break;
                        }
                    }
                }
                break;
            }
        }
        // Pending presses are cleared at the end of every call except the canSave early return.
        GameCanvas.inputHandler.clear();
    }

    private void drawNotSupported(final Graphics graphics) {
        DrawUtil.fillRect(graphics, 0, 0, 240, 320, 0);
        graphics.setColor(16777215);
        graphics.drawString("not support yet", 100, 100, 20);
        if (GameCanvas.inputHandler.anyKeyPressed()) {
            this.setScreen(2);
        }
    }

    // Reveals the game-over text one character every ten frames, then returns to the title.
    private void drawFailMessage(final Graphics graphics) {
        final int charWidth = GameCanvas.textRenderer.getStringWidth("单", (byte)0) + 2;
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
                drawText(graphics, "游戏失败".substring(0, 1), startX, 160, (byte)3, this.fontPalette, true, 68);
                break;
            }
            case 10: {
                drawText(graphics, "游戏失败".substring(1, 2), startX + charWidth + charWidth, 160, (byte)3, this.fontPalette, true, 68);
                break;
            }
            case 20: {
                drawText(graphics, "游戏失败".substring(2, 3), startX + (charWidth << 1) + (charWidth << 1), 160, (byte)3, this.fontPalette, true, 68);
                break;
            }
            case 30: {
                drawText(graphics, "游戏失败".substring(3, 4), startX + charWidth * 3 + charWidth * 3, 160, (byte)3, this.fontPalette, true, 68);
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
        this.extraImage = null;
        this.logoImage = null;
        this.snapshotImage = null;
        this.backGraphics = null;
        this.arrowImage = null;
        this.menuIndex2 = 0;
    }

    private void drawVolumeBars(final Graphics graphics, final int x, final int y) {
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
            // The volume index wraps at both ends. A volumeBars entry of 0 clears musicPaused and
            // any other value sets it; stopMusic runs after every change.
            if (this.volumeIndex >= this.volumeBars.length) {
                this.volumeIndex = 0;
            }
            if (this.volumeBars[this.volumeIndex] == 0) {
                this.musicPaused = false;
            }
            else {
                this.musicPaused = true;
            }
            this.stopMusic();
        }
        else if (GameCanvas.inputHandler.isPressed(32784)) {
            --this.volumeIndex;
            if (this.volumeIndex < 0) {
                this.volumeIndex = this.volumeBars.length - 1;
            }
            if (this.volumeBars[this.volumeIndex] == 0) {
                this.musicPaused = false;
            }
            else {
                this.musicPaused = true;
            }
            this.stopMusic();
        }
    }

    private static void drawSprite(final Graphics graphics, final Image image, final short[] rect, final int x, final int y, final int anchor) {
        drawRotatedImage(graphics, image, rect[0], rect[1], rect[2], rect[3], x, y, anchor);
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
        if (Math.abs(unit.toY - unit.fromY) < Math.abs(unit.toX - unit.fromX)) {
            if (unit.toX > unit.fromX) {
                unit.direction = 2;
            }
            else {
                unit.direction = 1;
            }
        }
        else if (unit.toY > unit.fromY) {
            unit.direction = 0;
        }
        else {
            unit.direction = 3;
        }
        unit.setAction(1);
    }
}
