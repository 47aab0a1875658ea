package dream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Unit;
import unnamed.Hero;
import unnamed.AnimatedSprite;
import unnamed.ObjectList;
import unnamed.Font2;
import unnamed.EquipTable;
import unnamed.DrawUtil;
import unnamed.Assets;
import unnamed.ItemDatabase;

public final class GameCanvas extends Canvas implements Runnable {

    public static boolean debugMode = false;

    public long frameDelay = 80;

    private long lastFrameTime;

    public static Graphics g;

    private int selectedIndex2;

    public int indexOfHero;

    private static String[] actionLabels = {
            "使用", "卖出", "返回"
    };
    private static String[] menuLabels = {
            "卖出", "返回"
    };
    private byte phase;

    public int offsetX;
    public int cameraY;

    public static Image backgroundImage;
    public static Image mapOnlyImage;
    private static Image iconSheet;

    public static final short[][] buttonRects = {
            {101, 1, 49, 21},
            {1, 1, 49, 21},
            {51, 1, 49, 21},
            {151, 1, 91, 21}
    };

    private static short[][] panelRects = {
            {1, 1, 49, 21},
            {},
            {},
            {1, 23, 49, 21},
            {101, 1, 49, 21},
            {51, 1, 49, 21},
            {51, 23, 49, 21},
            {151, 1, 49, 21},
            {151, 23, 49, 21},
            {101, 23, 49, 21},
            {201, 1, 119, 45}
    };

    public static AnimatedSprite cursorAnim;
    public static Image auxSheet;
    public static final short[][] digitRects;
    private Image backImage;
    public static boolean dirty;
    public static boolean[] stateFlags;
    private AnimatedSprite animator;

    public ObjectList itemList;
    public static ItemDatabase itemDatabase;
    public static EquipTable equipStore;
    public ObjectList currentList;
    private ObjectList buyList;
    private int cellSize = 50;

    public static Font2 textRenderer;
    private static int savedScreenId;
    private static int modeTimer;
    private static int savedPage;
    private int[] textColors;
    private int[] highlightColors;
    private int[] menuTextColors;
    private int rowStart;
    private int rowEnd;
    public static int frameCounter;
    public boolean showCursor;

    private static int hoverIndex;
    public boolean bulkMode;
    private boolean buyPending;
    private int animStep;
    private int displayCount;
    private int displayValue;
    private int auxValue;
    private int auxLimit;

    // 属性面板：各行依次向下排列，只绘制 screenEnd 以下的行
    private void drawStatsPanel(Graphics g, int w, int h, int Y_, int groupY, int screenEnd, int var) {
        // Layout rule for the stats panel: cy advances by every row's height whether or not the
        // row is drawn, so rows keep fixed positions and only those starting below screenEnd are
        // painted.
        int cy = 37 + itemRects[12][3];

        if (cy + 2 > screenEnd) {
            drawButton(g, 0, 33 + (173 - panelRects[0][2]) / 2, cy + 2, false);
        }

        cy += panelRects[0][3] + 3;

        if (cy > screenEnd) {
            drawTabs(g, cy, 0);
        }

        cy += itemRects[4][3] + 10;

        if (cy > screenEnd) {
            drawIcon(g, ((Hero) itemList.elementAt(itemList.selected)).portrait, 1, 53 + (itemRects[8][2] - 40) / 2 + 1, cy + 3, false, 0);
            drawBorderBox(g, 53, cy, 43, 41);
        }


        if (cy <= screenEnd)
            ;else{
            DrawUtil.drawRegion(g, mapOnlyImage, 53 + itemRects[8][2] + 2, cy, itemRects[27]);
            drawTiledBar(g, 53 + itemRects[8][2] + itemRects[27][2] + 4, cy + itemRects[27][3] - 1, itemRects[27][2]);
            drawDigitString(g, ((Hero) itemList.elementAt(itemList.selected)).level, 53 + itemRects[8][2] + itemRects[27][2] + 2 + itemRects[27][2], cy + 3, (byte) 0, (byte) -1, 8, false, 0);
        }
        cy += itemRects[27][3] + 1;


        if (cy > screenEnd) {
            DrawUtil.drawRegion(g, mapOnlyImage, 53 + itemRects[8][2] + 2, cy, itemRects[26]);
            drawTiledBar(g, 53 + itemRects[8][2] + itemRects[26][2] + 4, cy + itemRects[26][3] - 1, itemRects[26][2]);
            // The value shown is the hero's remaining points, maxPoints() minus usedPoints.
            drawDigitString(g, ((Hero) itemList.elementAt(itemList.selected)).maxPoints() - ((Hero) itemList.elementAt(itemList.selected)).usedPoints, 53 + itemRects[8][2] + (itemRects[26][2] << 1) + 4, cy + 2, (byte) 0, (byte) -1, 8, false, 0);
        }
        cy += itemRects[26][3] + 1;
        if (cy > screenEnd) {
            DrawUtil.drawRegion(g, mapOnlyImage, 53 + itemRects[8][2] + 2, cy, itemRects[29]);
            DrawUtil.fillRect(g, 53 + itemRects[8][2] + itemRects[29][2] + 2, cy, 60, 10, 0xd3a66a);
            DrawUtil.fillRect(g, 53 + itemRects[8][2] + itemRects[29][2] + 2, cy + 2, 58, 6, 0x6b341a);
            DrawUtil.fillRect(g, 53 + itemRects[8][2] + itemRects[29][2] + 2 + 1, cy + 3, 56, 4, 0x9e5937);
            // The bar width scales hp into 0..56 pixels, e.g. hp 30 of maxHp 60 gives 28. A maxHp
            // of 0 would throw ArithmeticException here, and the same holds for maxMp below.
            DrawUtil.drawBar(g, StatusBars.topBarSource, StatusBars.topBarRegion, 53 + itemRects[8][2] + itemRects[29][2] + 2 + 1, cy + 3, 56, ((Hero) itemList.elementAt(itemList.selected)).hp * 56 / ((Hero) itemList.elementAt(itemList.selected)).maxHp, 3, true, false);
            drawNumberCentered(((Hero) itemList.elementAt(itemList.selected)).hp, ((Hero) itemList.elementAt(itemList.selected)).maxHp, GameCanvas.g, 176, cy + 5, (byte) 0, 8, false, 0);
        }
        cy += itemRects[29][3] + 1;
        if (cy > screenEnd) {
            DrawUtil.drawRegion(GameCanvas.g, mapOnlyImage, 53, cy, itemRects[8 + ((Hero) itemList.elementAt(itemList.selected)).getJob()]);
        }
        if (cy > screenEnd) {
            DrawUtil.drawRegion(GameCanvas.g, mapOnlyImage, 53 + itemRects[8][2] + 2, cy, itemRects[32]);
            DrawUtil.fillRect(g, 53 + itemRects[8][2] + itemRects[32][2] + 2, cy, 60, 10, 0xd3a66a);
            DrawUtil.fillRect(g, 53 + itemRects[8][2] + itemRects[32][2] + 2, cy + 2, 58, 6, 0x6b341a);
            DrawUtil.fillRect(g, 53 + itemRects[8][2] + itemRects[32][2] + 2 + 1, cy + 3, 56, 4, 0x9e5937);
            DrawUtil.drawBar(g, StatusBars.bottomBarSource, StatusBars.bottomBarRegion, 53 + itemRects[8][2] + itemRects[32][2] + 2 + 1, cy + 3, 56, ((Hero) itemList.elementAt(itemList.selected)).mp * 56 / ((Hero) itemList.elementAt(itemList.selected)).maxMp, 3, true, false);
            drawNumberCentered(((Hero) itemList.elementAt(itemList.selected)).mp, ((Hero) itemList.elementAt(itemList.selected)).maxMp, g, 176, cy + 5, (byte) 0, 8, false, 0);
        }
        cy += itemRects[32][3] + 1;
        if (cy > screenEnd) {
            DrawUtil.drawRegion(g, mapOnlyImage, 52, cy, itemRects[31]);
            drawTiledBar(g, 53 + itemRects[31][2] + 2, cy + itemRects[31][3] - 1, iconRects[22][2]);
            drawDigitString(g, ((Hero) itemList.elementAt(itemList.selected)).attack, 53 + itemRects[31][2] + iconRects[22][2] + 2, cy + 2, (byte) 0, (byte) -1, 8, false, 0);
            DrawUtil.drawRegion(g, mapOnlyImage, 53 + itemRects[8][2] + 2, cy, itemRects[33]);
            drawTiledBar(g, 53 + itemRects[8][2] + itemRects[33][2] + 2, cy + itemRects[33][3] - 1, iconRects[22][2]);
            drawDigitString(g, ((Hero) itemList.elementAt(itemList.selected)).defense, 53 + itemRects[8][2] + itemRects[33][2] + iconRects[22][2] + 2, cy + 2, (byte) 0, (byte) -1, 8, false, 0);
            DrawUtil.drawRegion(g, mapOnlyImage, 53 + itemRects[8][2] + 4 + itemRects[33][2] + iconRects[22][2], cy, itemRects[30]);
            drawTiledBar(g, 53 + itemRects[8][2] + 4 + itemRects[33][2] + iconRects[22][2] + itemRects[30][2], cy + itemRects[30][3] - 1, iconRects[22][2]);
            drawDigitString(g, ((Hero) itemList.elementAt(itemList.selected)).agility, 53 + itemRects[8][2] + 4 + itemRects[33][2] + (iconRects[22][2] << 1) + itemRects[30][2], cy + 2, (byte) 0, (byte) -1, 8, false, 0);
        }
        cy += itemRects[31][3] + 1 + 2;
        // Only the slot at selectedIndex2 shows this equipment name; the other slots look theirs
        // up by index inside the loop.
        int selectedEquip = ((Hero) itemList.elementAt(itemList.selected)).getEquipment(selectedIndex2);
        // 三个装备槽
        for (int i = 0; i < 3; i++) {
            // Equipment slots use the opposite test from the rows above: a slot is drawn only
            // while its top lies above var.
            if (cy + i * (iconRects[3][3] + 3) < var) {
                if (i == selectedIndex2) {
                    DrawUtil.drawRegion(g, iconSheet, 53, cy + i * (iconRects[3][3] + 3) - 2, buttonRects[3]);
                    cursorAnim.paint(g, 53, (cy + i * (iconRects[3][3] + 3)), i + 5, frameCounter % cursorAnim.frameCount(cursorAnim.currentAnimation()));
                    drawText(g, equipStore.nameOf(selectedEquip), 55 + iconRects[3][2], cy + i * (iconRects[3][3] + 3), (byte) 3, highlightColors, true, 20);
                } else {
                    DrawUtil.drawRegion(g, backgroundImage, 53, cy + i * (iconRects[3][3] + 3), iconRects[i + 0]);
                    drawText(g, equipStore.nameOf(((Hero) itemList.elementAt(itemList.selected)).getEquipment(i)), 55 + iconRects[3][2], cy + i * (iconRects[3][3] + 3), (byte) 3, textColors, true, 20);
                }
                drawTiledBar(g, 55 + iconRects[3][2], cy + (i + 1) * (iconRects[3][3] + 3) - 3, 60);
            }
        }
        if (cy < var && ((Hero) itemList.elementAt(itemList.selected)).status == 2) {
            // The status image is loaded on first use and kept in Assets, so later frames reuse
            // it.
            if (Assets.estateImage == null) {
                Assets.estateImage = DrawUtil.loadImage("/estate.png");
            }
            // 闪烁显示
            if (frameCounter % 12 > 5)
            {
                DrawUtil.drawClipped(GameCanvas.g, Assets.estateImage, 181, cy, 0, 0, 15, 15);
            }
        }
        // The animated figure sits at the fixed point (166, 232), with backImage centred on that
        // point.
        if (232 < var) {
            DrawUtil.drawImage(g, backImage, 166 - backImage.getWidth() / 2, 232 - backImage.getHeight() / 2);
            animator.paint(g, 166, 232, 4, frameCounter % animator.frameCount(4));
        }
        // This skips three equipment rows, each one icon high plus 3 pixels, plus a 3 pixel gap
        // before the banner.
        cy += (iconRects[3][3] + 3) * 3 + 3;
        if (cy < var) {
            drawBanner(g, 53, cy, findUnitItemId());
        }
    }

    public final void drawBanner(Graphics g, int x, int y, int geeType)
    {
        DrawUtil.drawRegion(g, backgroundImage, x, y, iconRects[20]);
        // The clip is widened to the full 240x320 screen before the underline is drawn, so a clip
        // left by the region draw does not cut it off.
        g.setClip(0, 0, 240, 320);
        g.setColor(0x9e5937);
        g.drawLine(x, y + iconRects[20][3] - 1, x + 80, y + iconRects[20][3] - 1);
        DrawUtil.drawRegion(g, backgroundImage, x + 80, y + iconRects[20][3] - iconRects[21][3], iconRects[21]);
        drawDigitString(g, geeType, x + 80, y + 5, (byte) 0, (byte) -1, 8, false, 0);
    }

    /** 横向平铺条，最后一段按剩余宽度截断 */
    private static void drawTiledBar(Graphics g, int x, int y, int availCols)
    {
        // Ceiling division gives enough tiles to cover availCols, and the last tile is cut to the
        // remainder. With a tile width of 10 and availCols 25 this draws 3 tiles, the last 5 wide.
        // When availCols is 0, nothing is drawn.
        int repeatCnt = (availCols + iconRects[22][2] - 1) / iconRects[22][2];
        int drawWidth = iconRects[22][2];
        for (int i = 0; i < repeatCnt; i++) {
            if ((i + 1) * iconRects[22][2] > availCols)
            {
                drawWidth = availCols - i * iconRects[22][2];
            }
            DrawUtil.drawClipped(g, backgroundImage, x + i * iconRects[22][2], y, iconRects[22][0], iconRects[22][1], drawWidth, iconRects[22][3]);
        }
    }

    private void drawTabs(Graphics g, int y, int selectedIndex)
    {
        int CX = 120;
        // Four tab columns around CX=120 with 5 pixel gaps. For a tab width of 20 they start at
        // 70, 95, 120 and 145.
        int tabX[] = {CX - (iconRects[5][2] << 1) - 10, CX - iconRects[5][2] - 5, CX, CX + iconRects[5][2] + 5};
        // The second frame sits one tab height plus 7 pixels below the first, enclosing the tab
        // row.
        drawFrame(g, CX, y);

        drawFrame(g, CX, y + iconRects[5][3] + 7);
        for (int i = 0; i < 4; i++) {
            boolean isSelected = false;

            // selectedIndex picks the mode. In mode 0 the tabs page through itemList from top, and
            // the highlighted tab is the list's selected entry. In mode 2 the highlighted tab is
            // indexOfHero. Any other value highlights nothing and draws no icons.
            switch (selectedIndex)
            {
                case 0:
                    isSelected = (itemList.top + i == itemList.selected);
                    break;
                case 2:
                    isSelected = (i == indexOfHero);
                    break;
            }
            // The clip is reset for every tab because the icon and region draws in the previous
            // pass may leave a narrower clip.
            g.setClip(0, 0, 240, 320);
            if (isSelected)
            {
                g.setColor(0xc9bab0);
                g.fillRect(tabX[i] - 1, y + 2, iconRects[5][2] + 4, iconRects[5][3] + 4);
                g.setColor(0x53130e);
                g.fillRect(tabX[i] - 2, y + 1, iconRects[5][2] + 4, iconRects[5][3] + 4);
                g.setColor(0x71514c);
                g.fillRect(tabX[i] - 1, y + 2, iconRects[5][2] + 1, iconRects[5][3] + 2);

            } else
            {
                g.setColor(0xd5cdcc);
                g.drawRect(tabX[i], y + 3, iconRects[5][2] + 1, iconRects[5][3] + 1);
            }

            switch (selectedIndex) {
                case 0:
                    // In mode 0, tabs past the end of the list stay as empty frames.
                    if (itemList.size() <= itemList.top + i)
                    {

                    } else {
                        drawIcon(g, ((Unit) itemList.elementAt(itemList.top + i)).portrait, 2, tabX[i] + (isSelected ? 0 : 1), y + (isSelected ? 3 : 4), false, isSelected ? 2 : 0);
                    }
                    break;

                case 2:
                    if (i == indexOfHero)
                    {
                        // Each tab owns a pair of rects: 43+2i when selected, drawn one pixel up
                        // and left to match the raised frame, and 44+2i otherwise.
                        DrawUtil.drawRegion(GameCanvas.g, mapOnlyImage, tabX[i] - 1, y + 2, itemRects[43 + (i << 1)]);
                    } else {
                        DrawUtil.drawRegion(GameCanvas.g, mapOnlyImage, tabX[i], y + 3, itemRects[44 + (i << 1)]);
                    }
                    break;
            }


            if (isSelected)
            {
                cursorAnim.paint(g, tabX[i] - 1, y + 2, 9, frameCounter % cursorAnim.frameCount(9));
            }
        }

        // 左右箭头，隔帧向外偏移一像素
        int NEWS_LEFT = tabX[0] - 3 - itemRects[34][2];
        int SPDNORM_RIGHT = tabX[3] + 7 + itemRects[4][2];
        switch (selectedIndex) {
            case 0:
                // The arrows move one pixel outward on 2 of every 4 frames. In mode 0 they only
                // move when there is more than one entry to page to.
                if (itemList.size() > 1 && frameCounter % 4 >= 2) {
                    NEWS_LEFT--;
                    SPDNORM_RIGHT++;
                }
                break;

            case 2:
                if (frameCounter % 4 >= 2) {
                    NEWS_LEFT--;
                    SPDNORM_RIGHT++;
                }
                break;
        }

        DrawUtil.drawRegion(GameCanvas.g, mapOnlyImage, NEWS_LEFT, y + 3, itemRects[34]);
        DrawUtil.drawRegion(GameCanvas.g, mapOnlyImage, SPDNORM_RIGHT, y + 3, itemRects[35]);

    }

    public static void drawFrame(Graphics g, int x, int y)
    {
        // The left half is drawn to the left of x, and its 180 degree rotation forms the right
        // half, so the frame is symmetric about x.
        DrawUtil.drawRegion(g, backgroundImage, x - iconRects[23][2], y, iconRects[23]);
        drawRotatedImage(g, backgroundImage, iconRects[23][0], iconRects[23][1], iconRects[23][2], iconRects[23][3], x, y, 180);
    }

    public final void drawScreen(Graphics g, int w, int statsX, int statsY, int Y_, ObjectList sel, int var, int screenEnd, int groupY) {
        int createX = 20, createY = itemRects[12][3];
        // The base list view is repainted when cameraY is 0 or when dirty is set, so it also stays
        // behind the menu and popup.
        if (cameraY == 0 || dirty) {
            if (createY + 37 >= screenEnd) {
                if (bulkMode) {
                    drawButton(g, 5, 33 + (173 - panelRects[0][2]) / 2, createY + 37 + 2, false);
                } else {
                    drawButton(g, 2, 33 + (173 - panelRects[0][2]) / 2, createY + 37 + 2, false);
                }
            }
            createY += panelRects[0][3] + 3;
            if (createY + 37 >= screenEnd) {
                drawTabs(g, createY + 37, 2);
            }
            drawItemList(g, sel, var, 106, createY += itemRects[4][3] + 10 + 37, 80, screenEnd, groupY);
            int slotY = 242;
            if (slotY < groupY)
            {
                drawBanner(g, 53, slotY, findUnitItemId());
            }
            if (slotY + 10 < groupY)
            {
                drawSlotCounter(g, 143, slotY, 1);
            }
        }

        if (cameraY == 1) {
            // The action menu opens at the row of the selected entry relative to the list's top,
            // so it appears next to that entry.
            createY = itemRects[4][3] + iconRects[24][3] + iconRects[3][3] * (currentList.selected - currentList.top) + 15;
            int cur = createY + (panelRects[0][3] + 3);
            createX = 66;
            // The three-entry menu (indexOfHero 0) is 60 pixels tall. The two-entry menu is filled
            // 50 tall but bordered 45 tall.
            DrawUtil.fillRect(g, 99, cur + 37, 60, indexOfHero == 0 ? 60 : 50, 0xffffff);
            if (indexOfHero == 0) {
                for (int i = 0; i < actionLabels.length; i++) {
                    if (i == selectedIndex2) {
                        DrawUtil.fillRect(g, 99, cur + 37 + (i + 1) * 15 - 2, 60, 10, 0xbca9a3);
                        drawText(g, actionLabels[i], 129, cur + 37 + (i + 1) * 15, (byte) 3, highlightColors, true, 3);
                    } else {
                        drawText(g, actionLabels[i], 129, cur + 37 + (i + 1) * 15, (byte) 0, menuTextColors, true, 3);
                    }
                }
            } else {
                for (int i = 0; i < menuLabels.length; i++) {
                    if (i == selectedIndex2) {
                        DrawUtil.fillRect(g, 99, cur + 37 + 9 + i * 15, 60, 10, 0xbca9a3);
                        drawText(g, menuLabels[i], 129, cur + 37 + (i + 1) * 15, (byte) 3, highlightColors, true, 3);
                    } else {
                        drawText(g, menuLabels[i], 129, cur + 37 + (i + 1) * 15, (byte) 0, menuTextColors, true, 3);
                    }
                }
            }
            drawBorderBox(g, 99, cur + 37, 60, indexOfHero == 0 ? 60 : 45);
        }

        if (cameraY == 2) {
            if (bulkMode) {
                drawPopup(g, 33, 120, 173, 100, false);
            } else if (selectedIndex2 == 0 && indexOfHero == 0) {
                // 选择对象列表
                ObjectList list = this.buyList;
                DrawUtil.fillRect(g, 80, 90, 80, 140, 0xffffff);
                drawBorderBox(g, 80, 90, 80, 140);
                for (int i = 0; i < list.size(); i++) {
                    if (i == list.selected) {
                        DrawUtil.drawRegion(g, backgroundImage, 150, 110 + i * 20, iconRects[14]);
                    }
                    DrawUtil.drawRegion(g, mapOnlyImage, 80 + (80 - itemRects[8][2]) / 2, 110 + i * 20, itemRects[8 + ((Hero) list.elementAt(i)).getJob()]);
                }
                drawSlotCounter(g, 120, 200, 1);
            } else {
                drawPopup(g, 33, 120, 173, 100, true);
            }
        }

        createY = itemRects[12][3] + 58;
        // The detail bubble needs a non-empty list and an in-range selection. It is also
        // suppressed for the frame in which buyPending is set.
        if (showCursor && cameraY == 0 && sel != null && sel.size() != 0 && !buyPending && sel.selected < sel.size()) {
            drawItemDetail(g, ((int[]) sel.elementAt(sel.selected))[0], createX + 33 + 15, createY + 37 + (sel.selected - sel.top) * (iconRects[1][3] + 2) + 15, 110);
        }
        // buyPending suppresses the detail for exactly one frame and is cleared here.
        if (buyPending) {
            buyPending = false;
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
                displayValue = ((int[]) currentList.elementAt(currentList.selected))[0];
                return;
            case 1:
                {
                    DrawUtil.fillRect(g, 33, 120, 173, 100, 0xffffff);
                    // The bulk header uses backgroundImage rects; the normal header uses
                    // mapOnlyImage rects. Both are centred in the 173 pixel popup, with the side
                    // pieces on the left and right.
                    if (bulkMode) {
                        DrawUtil.drawRegion(g, backgroundImage, 33 + (173 - iconRects[36][2]) / 2 - iconRects[34][2], 128, iconRects[34]);
                        DrawUtil.drawRegion(g, backgroundImage, 33 + (173 - iconRects[36][2]) / 2, 128, iconRects[36]);
                        DrawUtil.drawRegion(g, backgroundImage, 33 + (173 + iconRects[36][2]) / 2, 128, iconRects[35]);
                    } else {
                        DrawUtil.drawRegion(g, mapOnlyImage, 33 + (173 - itemRects[23][2]) / 2 - itemRects[24][2], 128, itemRects[24]);
                        DrawUtil.drawRegion(g, mapOnlyImage, 33 + (173 - itemRects[23][2]) / 2, 128, itemRects[23]);
                        DrawUtil.drawRegion(g, mapOnlyImage, 33 + (173 + itemRects[23][2]) / 2, 128, itemRects[25]);
                    }
                    // Tab 0 holds items and uses the item icon and itemDatabase names. Tabs 1 to 3
                    // use equipment icon indexOfHero-1 and equipStore names.
                    if (indexOfHero == 0) {
                        DrawUtil.drawRegion(g, backgroundImage, 61, 150, iconRects[3]);
                    } else {
                        DrawUtil.drawRegion(g, backgroundImage, 61, 150, iconRects[0 + indexOfHero - 1]);
                    }
                    String name;
                    if (indexOfHero == 0) {
                        name = itemDatabase.nameOf(displayValue);
                    } else {
                        name = equipStore.nameOf(displayValue);
                    }
                    drawText(g, name, 61 + 18, 150, (byte) 3, textColors, true, 20);
                    drawTiledBar(g, 61 + 20, 150 + 16, 50);
                    drawDigitString(g, displayCount, 148, 155, (byte) 0, (byte) 2, 4, false, 0);
                    DrawUtil.drawRegion(g, backgroundImage, 153, 147, iconRects[9]);
                    DrawUtil.drawRegion(g, backgroundImage, 153, 165, iconRects[10]);
                    DrawUtil.drawRegion(g, backgroundImage, 133, 155, iconRects[11]);
                    DrawUtil.drawRegion(g, backgroundImage, 173, 155, iconRects[12]);
                    DrawUtil.drawRegion(g, auxSheet, 93, 177, digitRects[37]);
                    // The total cost is recomputed every frame from the captured id and the
                    // current count.
                    drawDigitString(g, calcCost(displayValue, displayCount), 103, 175, (byte) 0, (byte) -1, 4, false, 0);
                    DrawUtil.fillRect(g, 33, 200, 173, 10, 0xbca9a3);
                    if (isSell) {
                        drawText(g, "卖出", 33 + (173 - textRenderer.stringWidth("卖出", (byte) 3)) / 2, 198, (byte) 3, highlightColors, true, 20);
                    } else {
                        drawText(g, "买入", 33 + (173 - textRenderer.stringWidth("买入", (byte) 3)) / 2, 198, (byte) 3, highlightColors, true, 20);
                    }
                    drawBorderBox(g, 33, 120, 173, 100);
                    return;
                }
            case 2:
                // Resetting animStep to 0 makes the next popup re-initialise. Two decrements take
                // cameraY from the popup state 2 back to the list state 0.
                animStep = 0;
                cameraY--;
                cameraY--;
                break;
            default:
                break;
        }
    }
}
