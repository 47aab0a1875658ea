package dream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.Assets;
import unnamed.AnimatedSprite;
import unnamed.ColorScheme;
import unnamed.DrawUtil;
import unnamed.EquipTable;
import unnamed.Hero;
import unnamed.ObjectList;
import unnamed.Unit;

public final class GameCanvas extends Canvas implements Runnable {

    public static boolean debugMode = false;

    /** 主 Graphics 引用 — 供全局绘制方法调用 */
    public static Graphics screenGraphics;

    /** 存档键名 */
    private static String saveKey = "prin_char_save";

    public int selectedIndex;

    private static String[] actionLabels = {"使用", "卖出", "返回"};
    private static String[] menuLabels = {"卖出", "返回"};

    private byte phase;

    public int offsetX;

    public int cameraY;

    public static Image backgroundImage;
    private static Image backgroundImage2;

    /** 四个图标在 backgroundImage2 中的源矩形 [x, y, w, h] */
    private static short[][] frameRects = {{0, 0, 38, 35}, {76, 0, 38, 35}, {38, 0, 38, 35}, {114, 0, 38, 35}};

    public static Image mapOnlyImage;

    private static Image iconImage;

    private static Image padImage;

    public static AnimatedSprite cursorAnim;

    /** 数字字形所在的图集 */
    public static Image auxSheet;

    /** 数字与符号字形的源矩形 [x, y, w, h] */
    public static final short[][] digitRects;

    public static boolean[] flags;

    public static short[] heroData;

    public ObjectList itemList;

    /** 四个栏位是否可用 */
    public boolean[] slotAvailable = new boolean[4];

    public static EquipTable equipStore;

    public static ObjectList consumables;

    public static ObjectList itemList2;

    /** 当前展示的道具列表 */
    public ObjectList currentList;

    public Hero player;

    public static ColorScheme colorScheme;

    private static int renderPhase;

    private int[] colorValues = {0, -1, 0, -1007441, 0, 0};

    public final int[] defaultColors;

    /** 帧计数 — 用于选择光标动画帧 */
    public static int frameCounter;

    public Assets battle;

    private boolean animating;
    private int actionTimer;
    private int shakeOffset;
    private int pendingIndex;
    private int cursorBlink;

    public final void paintDialog(final Graphics graphics, final int clipX, final int y, final int width, final int height, final int style, final Object image, int iconRectIndex, int labelIndex) {
        // Any failure of the sprite, including a null image or one that is not an AnimatedSprite,
        // is printed, and the rest of the dialog is still drawn.
        try {
            ((AnimatedSprite) image).paint(graphics, 0, 320);
            ((AnimatedSprite) image).advance();
        } catch (Exception e) {
            System.out.println("paintDialogFrame : " + e);
        }
        drawBar(graphics, 26, y + height - slotRects[16][3] + 1, 214, false);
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
                DrawUtil.drawImageRegion(graphics, iconImage, boxX - cornerRects[2][2] + 2, boxY + 13, cornerRects[2]);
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
                DrawUtil.drawImageRegion(graphics, iconImage, boxX - 25, boxY + 15, cornerRects[3]);
                DrawUtil.drawImageRegion(graphics, iconImage, boxX - 15, boxY + 28, cornerRects[4]);
                DrawUtil.drawImageRegion(graphics, iconImage, boxX, boxY, cornerRects[5]);
                DrawUtil.drawImageRegion(graphics, iconImage, boxX + boxWidth - cornerRects[6][2], boxY, cornerRects[6]);
                DrawUtil.drawImageRegion(graphics, iconImage, boxX, boxY + boxHeight - cornerRects[7][3], cornerRects[7]);
                DrawUtil.drawImageRegion(graphics, iconImage, boxX + boxWidth - cornerRects[8][2], boxY + boxHeight - cornerRects[8][3], cornerRects[8]);
                break;
            }
            case 2: {
                DrawUtil.fillRoundRect(graphics, boxX, boxY, boxWidth, boxHeight, 9534317, 1);
                DrawUtil.fillRoundRect(graphics, boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4, 16776944, 1);
                DrawUtil.drawImageRegion(graphics, iconImage, boxX - cornerRects[9][2] + 2, boxY + 23, cornerRects[9]);
                DrawUtil.drawImageRegion(graphics, iconImage, boxX - cornerRects[10][2] + 2, boxY + 25, cornerRects[10]);
                DrawUtil.drawImageRegion(graphics, iconImage, boxX - 14, boxY - 18, cornerRects[11]);
                DrawUtil.drawImageRegion(graphics, iconImage, boxX + 30, boxY - cornerRects[12][3] + 2, cornerRects[12]);
                DrawUtil.drawImageRegion(graphics, iconImage, boxX + 75, boxY - cornerRects[13][3] + 2, cornerRects[13]);
                DrawUtil.drawImageRegion(graphics, iconImage, boxX + 95, boxY - cornerRects[14][3] + 2, cornerRects[14]);
                DrawUtil.drawImageRegion(graphics, iconImage, boxX + boxWidth - 15, boxY - 13, cornerRects[15]);
                DrawUtil.drawImageRegion(graphics, iconImage, boxX + boxWidth - 2, boxY + 30, cornerRects[16]);
                drawSprite(graphics, iconImage, cornerRects[10], boxX + boxWidth - 2, boxY + boxHeight - 30, 180);
                drawSprite(graphics, iconImage, cornerRects[15], boxX + boxWidth - 18, boxY + boxHeight - 15, 270);
                drawSprite(graphics, iconImage, cornerRects[12], boxX + boxWidth - 40, boxY + boxHeight - 2, 180);
                drawSprite(graphics, iconImage, cornerRects[13], boxX + 10, boxY + boxHeight - 2, 180);
                drawSprite(graphics, iconImage, cornerRects[15], boxX - 14, boxY + boxHeight - 18, 180);
                drawSprite(graphics, iconImage, cornerRects[12], boxX - cornerRects[12][2] + 4, boxY + boxHeight - 40, 90);
                break;
            }
            default:
                break;
        }
        DrawUtil.drawImageRegion(graphics, backgroundImage, boxX + boxWidth - spriteRects[29][2] - 5, boxY + boxHeight - spriteRects[29][3] - 5, spriteRects[29]);
        if (mapOnlyImage != null) {
            DrawUtil.drawImageRegion(graphics, mapOnlyImage, -11, y + height - slotRects[2][3] + 6, slotRects[2]);
        }
        drawText(graphics, labelFor(labelIndex, 1), 45, y + 85, (byte) 4, defaultColors, true, 3);
    }

    private static void drawPanelBackground(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        // The clip limits both branches to the panel. The fallback fill starts slotRects[12][3]
        // lower but keeps the full height, so its lower part is clipped. 0x14 is TOP | LEFT.
        if (padImage != null) {
            graphics.drawImage(padImage, x, y + slotRects[12][3], 0x14);
            return;
        }
        DrawUtil.fillRect(graphics, x, y + slotRects[12][3], width, height, 0xFFFFFF);
    }

    private void drawFrameCorners(Graphics graphics, int x, int y, int width, int height) {
        drawBar(graphics, x + 19, y, 173, true);
        drawBar(graphics, x + 19, y + height - slotRects[12][3], 173, false);
        DrawUtil.drawImageRegion(graphics, mapOnlyImage, x - 18, y - 5, slotRects[0]);
        DrawUtil.drawImageRegion(graphics, mapOnlyImage, x + width - 19, y - 5, slotRects[1]);
        DrawUtil.drawImageRegion(graphics, mapOnlyImage, x - 18, y + height - 31, slotRects[2]);
        DrawUtil.drawImageRegion(graphics, mapOnlyImage, x + width - 19, y + height - 31, slotRects[3]);
    }

    /**
     * Draws a double-bordered box with gradient edges and corner pieces.
     */
    public static void drawBorderBox(Graphics g, int x, int y, int w, int h) {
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
        g.drawRegion(backgroundImage, spriteRects[15][0], spriteRects[15][1],
                spriteRects[15][2], spriteRects[15][3], 0, x, y,
                Graphics.TOP | Graphics.LEFT);
        g.drawRegion(backgroundImage, spriteRects[16][0], spriteRects[16][1],
                spriteRects[16][2], spriteRects[16][3], 0, x + w - spriteRects[16][2], y,
                Graphics.TOP | Graphics.LEFT);
        g.drawRegion(backgroundImage, spriteRects[17][0], spriteRects[17][1],
                spriteRects[17][2], spriteRects[17][3], 0, x, y + h - spriteRects[17][3],
                Graphics.TOP | Graphics.LEFT);
        g.drawRegion(backgroundImage, spriteRects[18][0], spriteRects[18][1],
                spriteRects[18][2], spriteRects[18][3], 0, x + w - spriteRects[16][2], y + h - spriteRects[18][3],
                Graphics.TOP | Graphics.LEFT);
    }

    private static void fillRectBox(final Graphics graphics, int x, int y, int width, int height, int color, boolean fillInsideRect) {
        GameCanvas.screenGraphics.setClip(x, y, width, height);
        GameCanvas.screenGraphics.setColor(color);
        DrawUtil.drawBox(graphics, x, y, width, height, color);
        if (fillInsideRect) {
            GameCanvas.screenGraphics.setColor(16777215);
            DrawUtil.drawBox(graphics, x + 2, y + 2, width - 4, height - 4, 16777215);
        }
    }

    /**
     * 绘制 "第一个数 分隔符 第二个数"；formatCode 为 4 时自左向右，为 8 时右对齐到 rightX。
     */
    public final int drawNumberCentered(int firstValue, int secondValue, Graphics graphics, int rightX, int y, byte digitStyle, int formatCode, boolean drawShadow, int shadowColor) {
        // Mode 4 returns the x after the second number, while mode 8 returns the x where the
        // second number starts. Any other formatCode draws nothing and returns 0.
        if (formatCode == 4) {
            int cumulativeX = drawDigitString(graphics, firstValue, rightX, y, digitStyle, (byte) -1, formatCode, drawShadow, shadowColor);
            if (digitStyle == 3) {
                if (drawShadow) {
                    DrawUtil.fillRect(graphics, cumulativeX - 2, y - 1, digitRects[36][2] + 2, digitRects[36][3] + 2, shadowColor);
                }
                DrawUtil.drawImageRegion(graphics, auxSheet, cumulativeX - 1, y, digitRects[36]);
                cumulativeX += digitRects[36][2];
            } else {
                DrawUtil.drawImageRegion(graphics, auxSheet, cumulativeX - 1, y, digitRects[13]);
                // The separator is pulled one pixel left, matching the one-pixel overlap of styles
                // 0 to 2.
                cumulativeX += digitRects[13][2] - 1;
            }
            return drawDigitString(graphics, secondValue, cumulativeX, y, digitStyle, (byte) -1, formatCode, drawShadow, shadowColor);
        }
        if (formatCode == 8) {
            // The width is measured as glyph width minus one for every style, including style 3.
            int startX = rightX, glyphOffset = startX;
            byte[] firstDigits = DrawUtil.toDigits(firstValue);
            for (int i = 0; i < firstDigits.length; ++i) {
                startX -= digitRects[firstDigits[i] + ((digitStyle == 3 ? 23 : 0) + 0)][2] - 1;
            }
            int separatorLeft = glyphOffset - startX + 1;
            byte[] secondDigits = DrawUtil.toDigits(secondValue);
            for (int i = 0; i < secondDigits.length; ++i) {
                startX -= digitRects[secondDigits[i] + ((digitStyle == 3 ? 23 : 0) + 0)][2] - 1;
            }
            // Example for a style other than 3, with one-digit values of glyph width 6, a
            // separator width of 5 and rightX 100: startX drops to 95 and then 90, and
            // separatorLeft is 6. The first digit starts at 85, the separator at 90 and the second
            // digit at 94.
            int separatorWidth = startX - digitRects[(digitStyle == 3 ? (30 + 3) : 10) + 3][2];
            drawDigitString(graphics, firstValue, separatorWidth, y, digitStyle, (byte) -1, 4, drawShadow, shadowColor);
            if (digitStyle == 3) {
                if (drawShadow) {
                    DrawUtil.fillRect(graphics, separatorWidth + separatorLeft - 1, y - 1, digitRects[36][2] + 2, digitRects[36][3] + 2, shadowColor);
                }
                DrawUtil.drawImageRegion(graphics, auxSheet, separatorWidth + separatorLeft - 1, y, digitRects[36]);
                separatorWidth += separatorLeft + digitRects[36][2] + 1;
            } else {
                DrawUtil.drawImageRegion(graphics, auxSheet, separatorWidth + separatorLeft - 1, y, digitRects[13]);
                separatorWidth += separatorLeft - 2 + digitRects[13][2];
            }
            drawDigitString(graphics, secondValue, separatorWidth, y, digitStyle, (byte) -1, 4, drawShadow, shadowColor);
            return separatorWidth;
        }
        return 0;
    }

    private void drawSignedNumber(Graphics graphics, int value, int rightX, int y, byte number, int fontIndex) {
        if (value == 0) {
            return;
        }
        boolean negative = value < 0;
        byte signIndex;
        // The sign picks both the glyph row and the sign glyph. For example, +5 uses style 1 with
        // digitRects[14], and -5 uses style 2 with digitRects[19]. fontIndex is passed as
        // dictGrid, so only 4 or 8 draw anything.
        signIndex = (byte) (negative ? 2 : 1);
        drawDigitString(graphics, value, rightX, y, signIndex, (byte) (negative ? 1 : 0), fontIndex, false, 0);
    }

    /**
     * 绘制数字（可带符号）；dictGrid 为 8 时自 rightX 向左绘制，为 4 时向右绘制，返回结束处的 x。
     */
    public static int drawDigitString(Graphics graphics, int background, int rightX, int y, byte digitStyle, byte digitMode, int dictGrid, boolean negativeSign, int zero) {
        // Each glyph advances by its width plus scale. Styles 0 to 2 overlap their neighbours by
        // one pixel, and style 3 leaves a one-pixel gap. An unlisted digitStyle leaves all four
        // values at zero.
        int digitSpacing = 0;
        int scale = 0;
        int digitOffset = 0;
        int positiveSign = 0;
        switch (digitStyle) {
            case 0:
            case 1:
            case 2: {
                // Styles 0 to 2 share the same glyph rects and differ only by source row, which
                // shifts down one glyph height per style step.
                digitSpacing = digitRects[0][3] * digitStyle;
                scale = -1;
                // Sign glyphs start at index 10 + 4 * style. For example, style 1 with digitMode 1
                // uses digitRects[15], and style 3 uses 33 + digitMode.
                positiveSign = 10 + digitStyle * 4;
                break;
            }
            case 3: {
                digitSpacing = 0;
                digitOffset = 23;
                scale = 1;
                positiveSign = digitOffset + 10;
                break;
            }
        }
        // The sign does not come from the value. Only digitMode decides whether a sign glyph is
        // drawn and which one, and -1 means none.
        byte[] digits = DrawUtil.toDigits(Math.abs(background));
        // Mode 8 treats rightX as the right edge. It walks the digits from last to first, puts the
        // sign leftmost and returns the left edge.
        if (dictGrid == 8) {
            for (int i = digits.length - 1; i >= 0; --i) {
                rightX -= digitRects[digits[i] + digitOffset][2] + scale;
                // negativeSign only controls a backing rectangle in colour zero, one pixel larger
                // than the glyph on each side.
                if (negativeSign) {
                    DrawUtil.fillRect(graphics, rightX - 1, y - 1, digitRects[digits[i] + digitOffset][2] + 2, digitRects[digits[i] + digitOffset][3] + 2, zero);
                }
                DrawUtil.drawImagePart(graphics, auxSheet, rightX, y, digitRects[digits[i] + digitOffset][0], digitRects[digits[i] + digitOffset][1] + digitSpacing, digitRects[digits[i] + digitOffset][2], digitRects[digits[i] + digitOffset][3]);
            }
            if (digitMode != -1) {
                rightX -= digitRects[positiveSign + digitMode][2] + scale;
                if (negativeSign) {
                    DrawUtil.fillRect(graphics, rightX - 1, y - 1, digitRects[positiveSign + digitMode][2] + 2, digitRects[positiveSign + digitMode][3] + 2, zero);
                }
                DrawUtil.drawImageRegion(graphics, auxSheet, rightX, y, digitRects[positiveSign + digitMode]);
            }
            return rightX;
        }
        // Mode 4 draws the sign, then the digits from left to right, and returns the x just past
        // the last glyph. Any other dictGrid draws nothing and returns rightX unchanged.
        if (dictGrid == 4) {
            if (digitMode != -1) {
                if (negativeSign) {
                    DrawUtil.fillRect(graphics, rightX - 1, y - 1, digitRects[positiveSign + digitMode][2] + 2, digitRects[positiveSign + digitMode][3] + 2, zero);
                }
                DrawUtil.drawImageRegion(graphics, auxSheet, rightX, y, digitRects[positiveSign + digitMode]);
                rightX += digitRects[positiveSign + digitMode][2] + scale;
            }
            for (int i = 0; i < digits.length; ++i) {
                if (negativeSign) {
                    DrawUtil.fillRect(graphics, rightX - 1, y - 1, digitRects[digits[i] + digitOffset][2] + 2, digitRects[digits[i] + digitOffset][3] + 2, zero);
                }
                DrawUtil.drawImagePart(graphics, auxSheet, rightX, y, digitRects[digits[i] + digitOffset][0], digitRects[digits[i] + digitOffset][1] + digitSpacing, digitRects[digits[i] + digitOffset][2], digitRects[digits[i] + digitOffset][3]);
                rightX += digitRects[digits[i] + digitOffset][2] + scale;
            }
            return rightX;
        }
        return rightX;
    }

    private void drawIcon(Graphics graphics, int type, int iconIndex, int x, int y, boolean drawFrame, int dragState) {
        int highlight = 0;
        // type must be 1001 to 1004, because slot indexes the four-entry frameRects and
        // slotAvailable.
        int slot = type - 1001;
        // iconIndex 0 draws nothing, 1 draws the frame icon and 2 draws according to dragState.
        // Only dragState 0 and 2 draw; other values draw nothing.
        switch (iconIndex) {
            case 0:
                return;
            case 1:
                DrawUtil.drawImagePart(graphics, backgroundImage2, x, y, frameRects[slot][0], frameRects[slot][1], frameRects[slot][2], frameRects[slot][3]);
                return;
            case 2:
                if (!slotAvailable[slot] && highlight != 0) {
                    DrawUtil.drawImageRegion(graphics, backgroundImage, x, y, slotRects[slot + 8]);
                    return;
                }
                switch (dragState) {
                    case 0:
                        DrawUtil.drawImageRegion(graphics, mapOnlyImage, x, y, slotRects[slot + 4]);
                        return;
                    case 2:
                        DrawUtil.drawImageRegion(graphics, backgroundImage, x, y, spriteRects[slot + 5]);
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

    public static void drawSlotCounter(Graphics counterGraphics, int rightX, int y, int slotIndex) {
        int offsetX = 3;
        int y3 = 8;
        // Slots 1 and 2 get the backing at spriteRects[38] and animation 3. Every other slot gets
        // spriteRects[37] and animation 2.
        if(slotIndex != 1 && slotIndex != 2){
            DrawUtil.drawImageRegion(counterGraphics, backgroundImage, rightX + offsetX, y + y3, spriteRects[(0 * 0) + 37]);
            DrawUtil.drawImageRegion(counterGraphics, backgroundImage, rightX, y, spriteRects[slotIndex + 30]);
            // The modulo keeps the frame index inside the animation, so it loops as frameCounter
            // grows.
            cursorAnim.drawFrame(counterGraphics, rightX + 20, y + 25, 2, frameCounter % cursorAnim.frameCount(2));
        }else {
            DrawUtil.drawImageRegion(counterGraphics, backgroundImage, rightX + offsetX, y + y3, spriteRects[(0 * 1) + 38]);
            DrawUtil.drawImageRegion(counterGraphics, backgroundImage, rightX, y, spriteRects[slotIndex + 30]);
            cursorAnim.drawFrame(counterGraphics, rightX + 20, y + 25, 3, frameCounter % cursorAnim.frameCount(3));
        }
    }

    private static ObjectList filterItemsByType(int type, Hero hero) {
        ObjectList filtered = new ObjectList();
        for (int i = 0; i < itemList2.size(); ++i) {
            int uid = ((int[]) itemList2.get(i))[0];
            // A null hero skips the equip check, so every item of the type is kept.
            if (equipStore.typeOf(uid) == type && ( ( hero != null && equipStore.canEquip(hero, uid, false) ) || hero == null )) {
                filtered.add((int[]) itemList2.get(i));
            }
        }
        return filtered;
    }

    public static int findUnitItemId() {
        for (int i = 0; i < itemList2.size(); ++i) {
            // An entry whose first value is -1 marks the unit item, and its second value is the
            // id. The method returns -1 when no such entry exists, which a stored id of -1 would
            // also give.
            if (((int[]) itemList2.get(i))[0] == -1) {
                return ((int[]) itemList2.get(i))[1];
            }
        }
        return -1;
    }

    public static ObjectList loadShopItems(int shopId) {
        // Each row holds a shop id followed by item ids, and every id becomes {id, 1}.
        short[][] data = DrawUtil.loadShortTable("/script/shop.txt");
        ObjectList items;
        items = new ObjectList();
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
        ObjectList result;
        result = new ObjectList();
        switch (listType) {
            case 0: {
                for (int i = 0; i < sourceList.size(); ++i) {
                    // Type 0 keeps ids 0 to 99 inclusive. A type n above 0 keeps items whose equip
                    // type is n - 1, matching selectList, where list 1 shows type 0.
                    if (((int[]) sourceList.get(i))[0] >= 0 && ((int[]) sourceList.get(i))[0] <= 99) {
                        result.add((int[]) sourceList.get(i));
                    }
                }
                break;
            }
            default: {
                for (int i = 0; i < sourceList.size(); ++i) {
                    if (equipStore.typeOf(((int[]) sourceList.get(i))[0]) == listType - 1) {
                        result.add((int[]) sourceList.get(i));
                    }
                }
                break;
            }
        }
        return result;
    }

    private void selectList(int type) {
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
     * 命中效果：在主角头顶上移绘制特效，计时结束后更新各单位的剩余次数与状态。
     */
    private void updateHitEffect(Graphics graphics) {
        if (!animating) {
            return;
        }
        // While shakeOffset is below 20, the effect rises 2 px per call, so starting from 0 it
        // stops after ten calls. With no player, shakeOffset never moves.
        if (player != null && shakeOffset < 20) {
            battle.drawEffect(graphics, 1, player.x - ColorScheme.viewX, player.y - player.sprite.topOffset(player.action) - shakeOffset - ColorScheme.viewY, 1, 0);
            shakeOffset += 2;
        }
        // This check runs after the step. A reset to -6 therefore gives exactly two flash calls,
        // -6 to -4 and -4 to -2, as long as animating stays true and a player exists.
        if (shakeOffset == -2 * 2 || shakeOffset == -2) {
            DrawUtil.fillTranslucentRect(graphics, 0, 0, 240, 320, 65280, 144);
        }
        // The reset clears animating. It is set again only if some unit with status 2 still has
        // more than one use left, so the effect repeats once per remaining count.
        if (actionTimer <= 0) {
            actionTimer = 12;
            animating = false;
            shakeOffset = -3 * 2;
            for (int i = 0; i < itemList.size(); ++i) {
                if (((Unit) itemList.get(i)).status == 2) {
                    // A unit at 1 or less moves to status 7 instead of counting down to zero.
                    if (((Unit) itemList.get(i)).remaining > 1) {
                        animating = true;
                        ((Unit) itemList.get(i)).remaining--;
                    } else {
                        ((Unit) itemList.get(i)).status = 7;
                    }
                }
            }
        }
    }

}
