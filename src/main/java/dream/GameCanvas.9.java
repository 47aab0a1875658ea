package dream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.ListItem;
import unnamed.Audio;
import unnamed.AssetBundle;
import unnamed.Hero;
import unnamed.AnimatedSprite;
import unnamed.ObjectList;
import unnamed.Font2;
import unnamed.EquipTable;
import unnamed.DrawUtil;
import unnamed.DialogBox;
import unnamed.KeyState;
import unnamed.Assets;
import unnamed.DialogBox2;
import unnamed.ColorScheme;
import unnamed.DataLoader;
import unnamed.ItemDatabase;
import unnamed.SaveManager;

public final class GameCanvas extends Canvas implements Runnable {

    public static boolean debugMode = false;
    public long frameDelay = 80L;
    private long lastFrameTime;

    public static Graphics screenGraphics;
    /**
     * All save slots share this one record store, with one record per slot.
     */
    private static String recordStoreName = "prin_char_save"; // 游戏保存记录存储名称
    public int selectedIndex;
    private int selectedIndex2; // 存档列表中选中的位置
    private static String[] menuLabels = {"卖出", "返回"};
    public int offsetX;
    public int cameraY; // 存档视图状态：0=列表, 1=覆盖确认框
    public static Image backgroundImage;
    private static Image backgroundImage2;
    public static Image mapOnlyImage;
    private static Image iconSheet;
    public static final short[][] buttonRects = new short[][]{{101, 1, 49, 21}, {1, 1, 49, 21}, {51, 1, 49, 21},
            {151, 1, 91, 21}};
    private static Image iconImage;
    public static AnimatedSprite cursorAnim;
    public static final short[][] digitRects;
    public static boolean autoSave;
    public static short[] heroData;
    public static short[] cellLayout;
    public static int[] expTable;
    private static String[][] textTable;
    public static String[] mapDescriptions;
    public static String[] mapColors;
    public static String[] descriptions;
    private static String[] headDescriptions;
    public ObjectList heroes;
    public ObjectList actorList;
    public ObjectList mapEntries;
    public String enemyModelPath;
    public ObjectList itemList;

    public boolean[] slotFlags2 = new boolean[4];
    public static ItemDatabase itemDatabase;
    public static EquipTable equipStore;
    public static Audio equipDatabase;
    public static ObjectList consumables;
    public static ObjectList itemList2;
    private static ObjectList bagList;
    public ObjectList currentList;
    public Hero player;

    public static String lastChar;
    public static boolean hardMode2;
    public static boolean loadFlag;
    private static long startTime;
    /**
     * Held in milliseconds; the save panel shows them as hours:minutes.
     */
    private static long[] playTimes; // 各存档位置的游戏时间(毫秒)

    private static int[][] slotItems; // 各存档位置保存的物品编号
    private static boolean[] slotSaved; // 各存档位置是否已有存档
    private static int[] recordIds; // 各存档位置对应的RMS记录ID
    public String heroName = emptyName;
    public String heroTitle = emptyName;
    private int menuPage = 0;
    public static ColorScheme colorScheme;
    public static KeyState inputHandler;
    public static Font2 textRenderer;
    private static Font2 tempFont;
    public static Font2 screenFont;
    public static SaveManager saveManager;
    public static DataLoader dataLoader;
    public static DialogBox2 dialogBox;
    public static DialogBox dialogBox2;
    public static int currentScreen; // 当前场景编号

    private int[] highlightColors = {0, -1, 0, -13201483, 0, 16777215};
    private int[] colorSlots = {0, -1, 0, -1007441, 0, 0};
    private int[] disabledColors;
    public final int[] defaultColors;
    private int[] rareColors;
    private int[] uncommonColors;
    private int[] legendaryColors;

    public static int frameCounter;
    private boolean dataDirty; // true=存档模式, false=读档模式
    private boolean canSave;
    public boolean bulkMode;
    public Assets battle;
    private boolean hasEvent;
    private int selectedSlot;
    private int displayValue;
    private boolean hasIcon;
    private int slotCount; // 存档位置个数
    private int dialogStep; // 覆盖确认框状态(0打开/1显示/2关闭/3结束)
    private int dialogWidth;
    private int dialogHeight;
    private int highlightColor;
    private int borderColor;
    private int pendingIndex;
    private int textColor;
    private int cursorBlink;
    public boolean inCutscene;
    private int pendingIndex2;
    private static int lastAction;
    public static int pendingAction;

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
            DrawUtil.drawImageRegion(g, backgroundImage, centerX - menuSprites[24][2] / 2, top, menuSprites[24]);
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
        int offsetY = 0 + (menuSprites[24][3] + 2);
        // All visibleCount rows take space even past the end of the list. Those rows get an empty
        // label but still draw a separator, so the returned height does not depend on list size.
        for (int row = 0; row < list.visibleCount; row++) {
            if (row + list.topIndex < list.size()) {
                itemId = ((int[]) list.get(row + list.topIndex))[0];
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
                        // hasIcon is a field, so it keeps the value set by the last drawn row
                        // after this method returns.
                        hasIcon = true;
                        indent = 10;
                        break;
                    case 1:
                        label = equipDatabase.getName(itemId);
                        showIcon = false;
                        showValue = false;
                        if (currentScreen == 11) {
                            showValue = true;
                            value = equipDatabase.getValue(itemId, ((int[]) list.get(row + list.topIndex))[1]);
                            if (itemId == 5) {
                                value = 4;
                            }
                        }
                        hasIcon = false;
                        break;
                    case 2:
                    case 4:
                    case 5:
                        value = ((int[]) list.get(row + list.topIndex))[1];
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
                        hasIcon = true;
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
                        spriteIndex = 0 + equipStore.getGrade(itemId);
                    }
                }
            } else {
                label = "";
            }
            if (row + list.topIndex == list.selected && row + list.topIndex < list.size()) {
                if (top + offsetY > clipTop && top + offsetY < clipBottom) {
                    DrawUtil.drawImageRegion(g, iconSheet, centerX - width / 2 - 15 + indent, top + offsetY - 3,
                            buttonRects[3]);
                }
                if (showIcon && top + offsetY > clipTop && top + offsetY < clipBottom) {
                    cursorAnim.paint(g,
                            centerX - width / 2 - cursorAnim.getWidth(cursorAnim.getAnimation()) - 2 + indent,
                            top + offsetY, animIndex,
                            frameCounter % cursorAnim.getFrameCount(cursorAnim.getAnimation()));
                }
                // The selected row uses the default colours. Equipment instead uses the colour set
                // for its grade 0, 1 or 2.
                int[] colors = this.defaultColors;
                // 装备按品级使用不同的文字颜色
                if ((itemId < 0 || itemId > 99) && itemId >= 100 && itemId <= 199) {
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
                            if (itemId != ((ListItem) battle.units.get(row)).itemId) {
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
                    DrawUtil.drawImageRegion(g, backgroundImage,
                            centerX + arrowGap + width / 2 + (frameCounter % 4 + 2) + indent + (showValue ? 15 : 0)
                                    + (bulkMode ? 20 : 0),
                            top + offsetY + 3, menuSprites[14]);
                }
            } else {
                if (showIcon && top + offsetY > clipTop && top + offsetY < clipBottom) {
                    if (mode != 4) {
                        DrawUtil.drawImageRegion(g, mapOnlyImage, centerX - width / 2 - itemSprites[43][2] - 2 + indent,
                                top + offsetY, itemSprites[spriteIndex]);
                    } else {
                        DrawUtil.drawImageRegion(g, backgroundImage, centerX - width / 2 - menuSprites[3][2] - 2 + indent,
                                top + offsetY, menuSprites[spriteIndex]);
                    }
                }
                if (row + list.topIndex < list.size()) {
                    if (top + offsetY > clipTop && top + offsetY < clipBottom) {
                        drawText(g, label, centerX - width / 2 + indent, top + offsetY, (byte) 3, disabledColors,
                                true, 20);
                    }
                    if (showValue && top + offsetY + 6 > clipTop && top + offsetY + 6 < clipBottom) {
                        drawDigitString(g, value, centerX + width / 2 + 2 + indent, top + offsetY + 6, (byte) 3,
                                (byte) 2, 4, false, 0);
                    }
                }
            }
            if (top + offsetY + menuSprites[3][3] - 1 > clipTop && top + offsetY + menuSprites[3][3] - 1 < clipBottom) {
                drawSeparator(g, centerX - width / 2 + indent, top + offsetY + menuSprites[3][3] - 1, width);
            }
            // Row pitch is the row sprite height plus 2 px. The header before the rows takes
            // sprite 24's height plus 2 px.
            offsetY += menuSprites[3][3] + 2;
        }
        offsetY += 2;
        if (top + offsetY > clipTop && top + offsetY < clipBottom) {
            DrawUtil.drawImageRegion(g, backgroundImage, centerX - menuSprites[25][2] / 2 + indent, top + offsetY,
                    menuSprites[25]);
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
        return offsetY + (menuSprites[25][3] + 2);
    }

    private void drawSlotPanel(Graphics g, int x, int y, int w, int h) {
        int gap = 2;
        // Row height is computed as if the panel holds three rows, whatever slotCount is. The
        // (slotCount - 1) << 1 term reserves 2 px per gap between rows.
        int rowHeight = (h - menuSprites[38][3] - 15 - (slotCount - 1 << 1)) / 3 - 5;
        // Screen 2 uses a wider 6 px row gap and moves the panel up 10 px. It also uses its own
        // colour set below.
        if (currentScreen == 2) {
            gap = 6;
            y -= 10;
        }

        if (cameraY == 0) {
            // The five colour fields are rewritten for every row before drawing, so each row
            // depends only on whether it is selected and on the current screen.
            for (int row = 0; row < slotCount; ++row) {
                if (row == selectedIndex2) {
                    if (currentScreen == 2) {
                        this.highlightColor = 16777215;
                        cursorBlink = 10658723;
                        borderColor = 11071991;
                        pendingIndex = 11071991;
                        textColor = 3453643;
                    } else {
                        this.highlightColor = 16774566;
                        cursorBlink = 6890006;
                        borderColor = 16762219;
                        pendingIndex = 16762219;
                        textColor = 15304266;
                    }
                } else if (currentScreen == 2) {
                    this.highlightColor = 3453643;
                    cursorBlink = 10658723;
                    borderColor = 34462;
                    pendingIndex = 34462;
                    textColor = 34462;
                } else {
                    this.highlightColor = 16764270;
                    cursorBlink = 6890006;
                    borderColor = 15304266;
                    pendingIndex = 15304266;
                    textColor = 11355975;
                }

                if (currentScreen == 2 && row == selectedIndex2) {
                    DrawUtil.fillHighlight(g, 52, y + 15 + row * (rowHeight + gap) - 2, 135, rowHeight + 4, 42683);
                } else {
                    DrawUtil.drawBox(g, 55, y + 15 + row * (rowHeight + gap) + 1, 131, rowHeight, cursorBlink, 1);
                }

                DrawUtil.drawBox(g, 54, y + 15 + row * (rowHeight + gap), 131, rowHeight, this.highlightColor, 1);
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
                    DrawUtil.drawBox(g, 54 + (col + 1) * (4 + menuSprites[5][2] + 1),
                            y + 15 + row * (rowHeight + gap) + gap, menuSprites[5][2] + 1, menuSprites[5][3],
                            pendingIndex, 1);
                    if (col < slotItems[row].length && slotItems[row][col] != 0) {
                        drawIcon(g, slotItems[row][col], 2,
                                54 + (col + 1) * (4 + menuSprites[5][2] + 1),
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
                this.drawSlotCounter(g, 59, y + h + 6, 0);
                this.drawSlotCounter(g, 145, y + h + 6, 1);
            } else {
                this.drawSlotCounter(g, 44, y + h - menuSprites[37][3] + 2, 0);
                this.drawSlotCounter(g, 185 - menuSprites[38][2],
                        y + h - menuSprites[38][3] + 2, 1);
            }
        }

        if (cameraY == 1) {
            switch (dialogStep) {
                // Step 0 shows nothing for one frame before the dialog is drawn. Steps 2 and 3
                // likewise each spend one frame before cameraY drops back to 0.
                case 0:
                    ++dialogStep;
                    break;
                case 1:
                    DrawUtil.fillPanel(g, (240 - dialogWidth) / 2, (320 - dialogHeight) / 2,
                            dialogWidth, dialogHeight, 16777215);
                    this.drawBorderBox(g, (240 - dialogWidth) / 2, (320 - dialogHeight) / 2,
                            dialogWidth, dialogHeight);
                    this.drawText(g, "是否覆盖？", 120, (320 - dialogHeight) / 2 + 30, (byte) 3,
                            defaultColors, true, 3);
                    this.drawSlotCounter(g, (240 - dialogWidth) / 2 + 10,
                            (320 + dialogHeight) / 2 - menuSprites[38][3], 0);
                    this.drawSlotCounter(g, (240 + dialogWidth) / 2 - menuSprites[38][2] - 10,
                            (320 + dialogHeight) / 2 - menuSprites[38][3], 2);
                    break;
                case 2:
                    ++dialogStep;
                    break;
                case 3:
                    --cameraY;
                    dialogStep = 0;
            }
        }
    }

    private void handleInput() {
        if (!inputHandler.isPressed(4) && !inputHandler.isPressed(16384)) {
            if (!inputHandler.isPressed(256) && !inputHandler.isPressed(131072)) {
                if (!inputHandler.isPressed(4096) && !inputHandler.isPressed(32)
                        && !inputHandler.isPressed(262144)) {
                    if (inputHandler.isPressed(8192)) {
                        markBusy(this.cameraY);
                        this.selectedIndex2 = 0;
                        if (currentScreen == 2) {
                            this.canSave = false;
                            lastAction = 0;
                        } else if (this.cameraY == 1) {
                            // Cancelling inside the dialog only sets step 2. drawSlotPanel then
                            // takes two more frames (2 to 3, 3 to closed) before the list
                            // reappears.
                            this.dialogStep = 2;
                        } else {
                            lastAction = 2;
                        }
                        inputHandler.reset();
                    }
                } else {
                    markBusy(this.cameraY);
                    int slot;
                    if (this.dataDirty) {
                        // Confirming an occupied slot from the list first opens the overwrite
                        // dialog. The write happens only on a second confirm, or straight away for
                        // an empty slot.
                        if (this.cameraY == 0 && GameCanvas.slotSaved[this.selectedIndex2]) {
                            ++this.cameraY;
                        } else {
                            // 将当前进度写入所选存档位置
                            try {
                                slot = this.selectedIndex2;
                                GameCanvas canvas = this;
                                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                                DataOutputStream out = new DataOutputStream(buffer);
                                int index = 0;

                                // The save record is written in a fixed order that the loader must
                                // read back field for field. The order is slot byte, item count
                                // byte, one int per item id, play time long, name and title each
                                // as a length byte plus UTF-16 chars, heroes, three lists,
                                // globals, lastChar, hardMode2, four slot flags, position,
                                // autoSave, loadFlag.
                                while (true) {
                                    // This first pass clears the first five entries of
                                    // slotItems[slot], so that row must hold at least five ints.
                                    // The second pass below then overwrites the entries that have
                                    // an item.
                                    if (index >= 5) {
                                        out.writeByte(slot);
                                        out.writeByte(canvas.itemList.size());
                                        index = 0;

                                        while (true) {
                                            if (index >= canvas.itemList.size()) {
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
                                                out.writeByte(canvas.heroName.length());
                                                out.writeChars(canvas.heroName);
                                                out.writeByte(canvas.heroTitle.length());
                                                out.writeChars(canvas.heroTitle);

                                                for (index = 0; index < canvas.heroes.size(); ++index) {
                                                    writeHero((Hero) canvas.heroes.get(index), out);
                                                }

                                                writeList(out, GameCanvas.consumables);
                                                writeList(out, GameCanvas.itemList2);
                                                writeList(out, GameCanvas.bagList);
                                                writeGlobals(out);
                                                out.writeChars(GameCanvas.lastChar);
                                                out.writeBoolean(GameCanvas.hardMode2);

                                                for (index = 0; index < canvas.slotFlags2.length; ++index) {
                                                    out.writeBoolean(canvas.slotFlags2[index]);
                                                }

                                                out.writeInt(canvas.player.posX);
                                                out.writeInt(canvas.player.posY);
                                                out.writeBoolean(GameCanvas.autoSave);
                                                out.writeBoolean(GameCanvas.loadFlag);
                                                out.close();
                                                byte[] data = buffer.toByteArray();

                                                try {
                                                    RecordStore store = RecordStore.openRecordStore(recordStoreName,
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
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                saveManager.onSaved(this.selectedIndex2 + 1);
                                                // Saving from the overwrite dialog returns to the
                                                // list view directly, without going through the
                                                // dialog's closing steps.
                                                if (this.cameraY == 1) {
                                                    --this.cameraY;
                                                }
                                                break;
                                            }

                                            out.writeInt(((Hero) canvas.itemList.get(index)).id);
                                            // If itemList holds more entries than slotItems[slot],
                                            // the array write throws. The outer catch then
                                            // abandons the whole save, including the record write
                                            // and onSaved.
                                            GameCanvas.slotItems[slot][index] = ((Hero) canvas.itemList.get(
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
                    } else if (this.canSave && GameCanvas.slotSaved[this.selectedIndex2]) {
                        this.releaseTitleAssets();
                        // Leaving screen 16 drops nearly all static data before enterScreen(1).
                        // The dialogBox2 fonts are reloaded here because dialogBox2 is still set.
                        // It is nulled further down, so this loop must stay above that line.
                        if (currentScreen == 16) {
                            AssetBundle.release();
                            this.actorList = null;
                            this.heroes = null;
                            this.mapEntries = null;
                            System.gc();
                            Font2.release();
                            textRenderer = null;
                            tempFont = null;
                            screenFont = null;

                            for (slot = 0; slot < dialogBox2.fontCount; ++slot) {
                                dialogBox2.fonts[slot] = loadFont(true);
                            }

                            colorScheme.dispose();
                            colorScheme = null;
                            mapDescriptions = null;
                            mapColors = null;
                            descriptions = null;
                            heroData = null;
                            cellLayout = null;
                            headDescriptions = null;
                            textTable = null;
                            itemDatabase = null;
                            equipStore = null;
                            equipDatabase = null;
                            dialogBox = null;
                            dialogBox2 = null;
                            saveManager = null;
                            dataLoader = null;
                            this.itemList = null;
                            this.heroes = null;
                            consumables = null;
                            itemList2 = null;
                            this.currentList = null;
                            this.player = null;
                            System.gc();
                        }

                        enterScreen(1);
                    }

                    // Every handled press resets the input state, so a held key does not act again
                    // on the next frame.
                    inputHandler.reset();
                }
            } else {
                // The opposite move wraps from the last slot back to 0.
                if (this.cameraY == 0) {
                    ++this.selectedIndex2;
                    if (this.selectedIndex2 >= this.slotCount) {
                        this.selectedIndex2 = 0;
                    }
                }

                inputHandler.reset();
            }
        } else {
            // Selection moves only in the list view and wraps from the first slot to the last. It
            // is frozen while the overwrite dialog is open.
            if (this.cameraY == 0) {
                --this.selectedIndex2;
                if (this.selectedIndex2 < 0) {
                    this.selectedIndex2 = this.slotCount - 1;
                }
            }

            inputHandler.reset();
        }
    }

    public final void requestState(int action) {
        // inCutscene and pendingAction are set before the current screen is re-entered.
        // pendingIndex2 is cleared only after enterScreen returns.
        this.inCutscene = true;
        pendingAction = action;
        enterScreen(currentScreen);
        this.pendingIndex2 = 0;
    }
}
