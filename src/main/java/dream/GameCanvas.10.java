package dream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import unnamed.AssetBundle;
import unnamed.Unit;
import unnamed.Hero;
import unnamed.AnimatedSprite;
import unnamed.ObjectList;
import unnamed.Font2;
import unnamed.EquipTable;
import unnamed.DrawUtil;
import unnamed.KeyState;
import unnamed.Assets;
import unnamed.ColorScheme;
import unnamed.DataLoader;
import unnamed.MapObject;

public final class GameCanvas extends Canvas implements Runnable
{
    public static boolean globalFlag = false;
    public static boolean altMode = false;
    public long frameDelay = 80L;
    private long frameStartTime;
    public static Graphics screenGraphics;
    private static String charSaveName = "prin_char_save";
    private static String chargeSaveName = "prin_charge_save";
    public int menuSelection;
    public int cursorIndex;
    private static String[] itemMenuOptions = {
        "\u4f7f\u7528", "\u5356\u51fa", "\u8fd4\u56de"
    };
    private static String[] sellMenuOptions = {
        "\u5356\u51fa", "\u8fd4\u56de"
    };
    private byte subState;
    public int menuResult;
    public int auxValue;
    private static Image iconImage;
    private static short[][] iconFrames = {
        {
            0, 0, 38, 35
        }, {
            76, 0, 38, 35
        }, {
            38, 0, 38, 35
        }, {
            114, 0, 38, 35
        }
    };
    public static Image buttonImage;
    public static final short[][] buttonFrames = {
        {
            101, 1, 49, 21
        }, {
            1, 1, 49, 21
        }, {
            51, 1, 49, 21
        }, {
            151, 1, 91, 21
        }
    };
    private static Image panelImage;
    private static Image padImage;
    public static AnimatedSprite uiSprite;
    public static Image backgroundImage;
    private Image bufferImage;
    public static boolean freezeWorld;
    public static boolean freezeInput;
    public static boolean[] flags;
    private static int globalIndex;
    private static String[][] textTable;
    public static int[][] dataTable;
    public static String[] textList;
    public ObjectList heroList;
    public ObjectList npcList;
    public String message;
    public ObjectList partyList;
    private ObjectList battleTeam;
    public boolean[] switches = new boolean[4];
    public static EquipTable equipment;
    public static ObjectList keyItems;
    public static ObjectList inventory;
    private static ObjectList extraItems;
    public Hero player;
    public static String markChar;
    public static boolean storyFlag;
    public static boolean eventFlag;
    private static boolean scanningSlots;
    private static long[] saveTimes;
    private static int[][] saveSummaries;
    private static boolean[] slotUsed;
    private static int[] slotRecordIds;
    public String playerName = defaultName;
    public String partnerName = defaultName;
    private int returnMap = -1;
    private int returnPoint = -1;
    private boolean returnPending = false;
    private int threshold = 50;
    public static ColorScheme colorScheme;
    public static String schemeName;
    public static KeyState keys;
    public static Font2 mainFont;
    private static Font2 upperOptionFont;
    public static Font2 lowerOptionFont;
    private static Font2 dialogFont;
    public static String scriptPath;
    private static boolean eventReady;
    private static boolean pendingEvent;
    public static DataLoader loader;
    public static int screenId;
    private static int previousScreen;
    private static int olderScreen;
    private static int savedScreen;
    public final int[] textStyle = {
        0, -1, 0, 0, 0, 0
    };
    private int[] optionStyle;
    public final int[] busyStyle;
    private int cursorX;
    private int cursorY;
    private static int tick;
    public boolean screenFlag;
    public boolean questFlag;
    public Assets assets;
    private static boolean levelUpFlag;
    private boolean confirmShown;
    private int rowOffset;
    private int rowCount;
    public boolean chargeDialogOpen;
    private static boolean sending;
    private int chargeStep;
    private static int scrollLine;
    private static int scrollPage;
    public boolean chargeDone;
    private boolean chargeActive;
    private String[] messageLines;
    private String[] optionLines;
    private static byte[][] chargeDefaults;
    public static int entryMode;
    private static byte[] chargeRecord;


    public final boolean handleDialogInput(Graphics g1, int nav_index) {
        if (!this.chargeDialogOpen) {
            return true;
        }

        switch (this.chargeStep) {
            case 0:
                (dialogFont = loadFont(true)).loadText("/script/word.txt", 8, Integer.toString(nav_index));
                dialogFont.setArea(220, 1000);
                dialogFont.setColors(textStyle);
                scrollLine = 0;
                freezeWorld = true;
                this.chargeStep++;
                break;
            case 1:
                this.chargeStep++;
                break;

            case 2:
                DrawUtil.fillRect(g1, 0, 0, 240, 320, 0);
                if (sending) {
                    drawText(g1, "\u53d1\u9001\u4e2d...", 120, 160, (byte) 3, busyStyle, true, 3);
                    break;
                }
                drawFontText(g1, dialogFont, 0, 10, 10, 0);

                if (!this.chargeDone) {
                    drawText(g1, UiText.leftLabel, 10, 310 - mainFont.getHeight(), (byte) 0, textStyle, false, 20);
                    drawText(g1, UiText.rightLabel, 240 - mainFont.stringWidth(UiText.rightLabel, (byte) 0) - 10, 310 - mainFont.getHeight(), (byte) 0, textStyle, false, 20);
                } else {
                    drawText(g1, UiText.closeLabel, 10, 310 - mainFont.getHeight(), (byte) 0, textStyle, false, 20);
                }
                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.setColor(0xffffff);
                break;
            case 3:
                this.chargeStep = 0;
                restoreScreenId();
                this.chargeDialogOpen = false;

                if ((entryMode == 0) && !(assets.unlocked)) {
                    assets.state = 4;
                    Assets.timer = 0L;
                    Assets.queue.removeAllElements();
                }
                freezeWorld = false;

                if (screenId == 16) {
                    freezeWorld = true;
                    freezeInput = true;
                }

                if (((screenId == 11)
                        || (screenId == 10)) && (entryMode == 4) && this.questFlag) {
                    freezeWorld = true;
                    freezeInput = true;
                }

                if (entryMode == 6) {
                    entryMode = -1;
                    if (pendingEvent) {
                        eventReady = true;
                        pendingEvent = false;
                    }
                }

                chargeActive = false;
                return true;
            default:
                break;
        }


        if (sending) {
            updateChargeRecord(nav_index);
            // the fourth byte of each record entry holds the remaining count
            if (chargeRecord[(nav_index << 2) + 3] <= 0) {
                switch (nav_index) {
                    case 0:
                        assets.unlocked = true;
                        addItem(-1, 1500);
                        break;
                    case 2:
                        for (int dialog_i = 0; dialog_i < heroList.size(); dialog_i++) {
                            Hero tmpHero = (Hero) heroList.elementAt(dialog_i);

                            tmpHero.addExp(tmpHero.getExpToNext());

                            tmpHero.addExp(tmpHero.getExpToNext());

                            tmpHero.addExp(tmpHero.getExpToNext());

                            levelUpFlag = false;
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
                dialogFont.setArea(220, 1000);
                dialogFont.setColors(this.textStyle);
                this.chargeDone = true;
                scrollPage = 0;
                scrollLine = 0;
            }
            sending = false;
        }


        if (this.chargeStep == 2) {
            if (keys.isPressed(4096)) {
                keys.reset();
                this.confirmShown = false;
                this.chargeStep = 3;
                this.chargeDone = false;
            } else {
                if (!keys.isPressed(8192) || this.chargeDone) {
                    return false;
                }
                this.chargeStep = 3;
                this.chargeDone = false;

                if (nav_index == 8) {
                    this.player.x = 144;
                    this.player.y = 184;
                    return false;
                }
            }
            keys.reset();
        }
        return false;
    }

    private static void writeHero(Hero hero, DataOutputStream stream) throws IOException {
        stream.writeInt(hero.type);
        stream.writeInt(hero.x);
        stream.writeInt(hero.y);
        stream.writeInt(hero.level);
        stream.writeInt(hero.exp);
        stream.writeInt(hero.maxHp);
        stream.writeInt(hero.hp);
        stream.writeInt(hero.maxMp);
        stream.writeInt(hero.mp);
        stream.writeInt(hero.attack);
        stream.writeInt(hero.defense);
        stream.writeInt(hero.speed);
        stream.writeInt(hero.status);
        for (int i1 = 0; i1 < 3; i1++) {
            stream.writeInt(hero.equipped[i1]);
        }
        stream.writeInt(hero.effectList.size());
        stream.writeBoolean(hero.inParty);
        stream.writeBoolean(hero.inBattleTeam);
        for (int i1 = 0; i1 < hero.effectList.size(); i1++) {
            for (int i2 = 0; i2 < 3; i2++) {
                stream.writeInt(((int[]) hero.effectList.elementAt(i1))[i2]);
            }
        }
        stream.writeUTF(hero.name);
        stream.writeUTF(hero.description);
    }

    private boolean loadSlot(int paramInt) {
        try {
            byte[] arrayOfByte = null;

            try {
                RecordStore localRecordStore = RecordStore.openRecordStore(charSaveName, true);
                if (scanningSlots) {
                    if (localRecordStore.getNumRecords() < paramInt + 1) {
                        localRecordStore.closeRecordStore();
                        return false;
                    }
                    arrayOfByte = localRecordStore.getRecord(paramInt + 1);
                } else {
                    arrayOfByte = localRecordStore.getRecord(slotRecordIds[paramInt]);
                }
                localRecordStore.closeRecordStore();
            } catch (Exception localException1) {
                localException1.printStackTrace();
            }

            ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
            DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);

            byte slot = localDataInputStream.readByte();
            if (scanningSlots) {
                slotUsed[slot] = true;
                slotRecordIds[slot] = (paramInt + 1);
            }
            byte count = localDataInputStream.readByte();
            for (int i5 = 0; i5 < count; i5++) {
                saveSummaries[slot][i5] = localDataInputStream.readInt();
            }
            saveTimes[slot] = localDataInputStream.readLong();

            // only the header is read while scanning the save slots
            if (!scanningSlots) {
                byte length1 = localDataInputStream.readByte();
                String str1 = "";
                for (int i6 = 0; i6 < length1; i6++) {
                    str1 = new StringBuffer().append(str1).append(localDataInputStream.readChar()).toString();
                }
                this.playerName = str1;

                byte length2 = localDataInputStream.readByte();
                String str2 = "";
                for (int i7 = 0; i7 < length2; i7++) {
                    str2 = new StringBuffer().append(str2).append(localDataInputStream.readChar()).toString();
                }
                this.partnerName = str2;

                ColorScheme.current = colorScheme.lookup(schemeName);
                altMode = colorScheme.getMode() == 2;

                for (int i8 = 0; i8 < 4; i8++) {
                    readHero(localDataInputStream);
                }

                readList(localDataInputStream, keyItems);
                readList(localDataInputStream, inventory);
                readList(localDataInputStream, extraItems);
                readMapObjects(localDataInputStream);

                markChar = new StringBuffer().append("").append(localDataInputStream.readChar()).toString();
                storyFlag = localDataInputStream.readBoolean();

                for (int i9 = 0; i9 < this.switches.length; i9++) {
                    this.switches[i9] = localDataInputStream.readBoolean();
                }

                this.returnMap = localDataInputStream.readInt();
                this.returnPoint = localDataInputStream.readInt();
                this.returnPending = localDataInputStream.readBoolean();
                eventFlag = localDataInputStream.readBoolean();
            }
            localDataInputStream.close();
            return true;
        } catch (Throwable localThrowable) {
            throw sneakyThrow(localThrowable);
        }
    }

    private Hero readHero(DataInputStream stream) throws IOException {
        int[] values = new int[17];
        for (int i1 = 0; i1 < values.length; i1++) {
            values[i1] = stream.readInt();
        }
        boolean inParty = stream.readBoolean();
        boolean inBattleTeam = stream.readBoolean();
        // the last value is the number of three-int entries that follow
        int[] entries = new int[values[values.length - 1] * 3];
        for (int i1 = 0; i1 < entries.length; i1++) {
            entries[i1] = stream.readInt();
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
        hero.speed = values[11];
        hero.status = (byte) values[12];
        for (int i1 = 0; i1 < 3; i1++) {
            hero.equipped[i1] = values[i1 + 13];
        }
        hero.inParty = inParty;
        hero.inBattleTeam = inBattleTeam;
        for (int i1 = 0; i1 < (entries.length + 1) / 3; i1++) {
            int[] entry = new int[3];
            for (int i2 = 0; i2 < 3; i2++) {
                entry[i2] = entries[i1 * 3 + i2];
            }
            hero.effectList.addElement(entry);
        }
        hero.name = stream.readUTF();
        hero.description = stream.readUTF();
        heroList.addElement(hero);
        if (inParty) {
            partyList.addElement(hero);
            hero.setState(2);
        }
        return hero;
    }

    private static void writeList(DataOutputStream stream, ObjectList list) throws IOException {
        stream.writeInt(list.size());
        for (int i1 = 0; i1 < list.size(); i1++) {
            stream.writeInt(((int[]) list.elementAt(i1))[0]);
            stream.writeInt(((int[]) list.elementAt(i1))[1]);
        }
    }

    private static void readList(DataInputStream stream, ObjectList list) throws IOException {
        int count = stream.readInt();
        for (int i1 = 0; i1 < count; i1++) {
            int[] pair = new int[2];
            pair[0] = stream.readInt();
            pair[1] = stream.readInt();
            list.addElement(pair);
        }
    }

    private static void writeMapObjects(DataOutputStream stream) throws IOException {
        stream.writeByte(colorScheme.objects.size());
        for (int i1 = 0; i1 < colorScheme.objects.size(); i1++) {
            ((MapObject) colorScheme.objects.elementAt(i1)).write(stream);
        }
    }

    private static void readMapObjects(DataInputStream stream) throws IOException {
        colorScheme.objects = new ObjectList();
        byte count = stream.readByte();
        for (int i1 = 0; i1 < count; i1++) {
            String objectName = "";
            byte length = stream.readByte();
            for (int i2 = 0; i2 < length; i2++) {
                objectName = new StringBuffer().append(objectName).append(stream.readChar()).toString();
            }
            MapObject mapObject = new MapObject(objectName);
            mapObject.read(stream);
            colorScheme.objects.addElement(mapObject);
        }
    }

    public final int findActorIndex(int paramInt) {
        for (int i1 = 0; i1 < this.npcList.size(); i1++) {
            if (((Unit) this.npcList.elementAt(i1)).id == paramInt) {
                return i1;
            }
        }
        return -1;
    }
    public final void layoutMessage(int[] messageData) {
        if (mainFont == null) {
            mainFont = loadFont(true);
        }

        drawTextWithFont(scriptPath, mainFont, 3, messageData[0], 133, 68);
        char[] arrayOfChar;
        arrayOfChar = mainFont.getChars();
        this.messageLines = new String[5];
        this.messageLines[0] = "";
        int line = 0;
        for (int i1 = 0; i1 < arrayOfChar.length; i1++) {
            this.messageLines[line] = new StringBuffer().append(this.messageLines[line]).append(arrayOfChar[i1]).toString();

            // wrap to the next line once the text plus spacing gets too wide
            if (mainFont.stringWidth(this.messageLines[line], (byte) 0) + this.messageLines[line].length() * 3 + (this.messageLines[line].length() - 1) * 3
                    > 173 - 3 * uiRects[15][2] - 10)
            {
                line++;
                this.messageLines[line] = "";
            }
        }
        upperOptionFont = loadFont(true);
        lowerOptionFont = loadFont(true);

        drawTextWithFont(scriptPath, upperOptionFont, 3, messageData[1], 173 - 3 * uiRects[15][2], (245 - uiRects[38][3] - 2 - 6) / 4);
        char[] upperChars;
        upperChars = upperOptionFont.getChars();
        this.optionLines = new String[3];
        this.optionLines[1] = "";
        for (int i2 = 0; i2 < upperChars.length; i2++) {
            this.optionLines[1] = new StringBuffer().append(this.optionLines[1]).append(upperChars[i2]).toString();
        }
        drawTextWithFont(scriptPath, lowerOptionFont, 3, messageData[2], 173 - 3 * uiRects[15][2], (245 - uiRects[38][3] - 2 - 6) / 4);
        char[] lowerChars;
        lowerChars = lowerOptionFont.getChars();
        this.optionLines[2] = "";
        for (int i4 = 0; i4 < lowerChars.length; i4++) {
            this.optionLines[2] = new StringBuffer().append(this.optionLines[2]).append(lowerChars[i4]).toString();
        }
        uiSprite = new AnimatedSprite(new AssetBundle("/UI/ui.j10"));
        padImage = DrawUtil.loadImage("/UI/ui_pad.png");
    }
    public final boolean drawMessageBox(Graphics graphics, int x, int y, int width, int height) {
        // Calculate menu item height
        int menuItemHeight = (205 - uiRects[38][3] - 2 - 6) / 4;

        // Draw the message lines
        for (int i = 0; i < this.messageLines.length; i++) {
            if (this.messageLines[i] != null) {
                drawText(graphics, this.messageLines[i], 55 + uiRects[15][2] + this.messageLines[i].length() / 2 - 6,
                        64 + uiRects[15][3] + i * (mainFont.getHeight() + 2) + mainFont.getHeight() / 2, (byte) 0, optionStyle, true, 20);
            }
        }

        // Draw selected and unselected options with proper colors
        if (this.menuSelection == 1) {
            DrawUtil.fillBox(graphics, 57, 64 + menuItemHeight * 2 + 2 + 2, 125, menuItemHeight - 4, 16774566, 1);
            DrawUtil.fillBox(graphics, 57, 64 + menuItemHeight * 3 + 4 + 2, 125, menuItemHeight - 4, 16764270, 1);
        } else {
            DrawUtil.fillBox(graphics, 57, 64 + menuItemHeight * 2 + 2 + 2, 125, menuItemHeight - 4, 16764270, 1);
            DrawUtil.fillBox(graphics, 57, 64 + menuItemHeight * 3 + 4 + 2, 125, menuItemHeight - 4, 16774566, 1);
        }

        // Draw menu texts
        int textX1 = (240 - mainFont.stringWidth(this.optionLines[1], (byte) 0)) / 2 + 2;
        int textY1 = 64 + menuItemHeight * 2 + 2 + (menuItemHeight - mainFont.getHeight()) / 2;
        drawText(graphics, this.optionLines[1], textX1, textY1, (byte) 0, optionStyle, true, 20);

        int textX2 = (240 - mainFont.stringWidth(this.optionLines[2], (byte) 0)) / 2 + 2;
        int textY2 = 64 + menuItemHeight * 3 + 4 + (menuItemHeight - mainFont.getHeight()) / 2;
        drawText(graphics, this.optionLines[2], textX2, textY2, (byte) 0, optionStyle, true, 20);

        // Draw box around the selected menu item
        DrawUtil.drawFrame(graphics, 54, 64 + menuItemHeight * 2 + 2 - 2 + this.menuSelection * (menuItemHeight + 2) + 1, 131, menuItemHeight + 4 - 2, 16776306, 2);

        drawSlotCounter(graphics, 55, 267 - uiRects[38][3], 0);

        // Check key input
        if (!keys.isPressed(4096) && !keys.isPressed(32) && !keys.isPressed(262144)
                || loader.stage <= 3)
        {
            if (keys.isPressed(0x4104 | 0x20000))
            {
                this.menuSelection = (this.menuSelection - 1 < 0 ? 1 : 0);
            }
            keys.reset();
            return false;
        }
        markBusy(0);
        this.menuResult = (this.menuSelection + 1);
        upperOptionFont = null;
        lowerOptionFont = null;
        this.messageLines = null;
        this.optionLines = null;
        return true;
    }
    public final void resetOffset() {
        this.menuResult = 0;
    }
    public final void pushScreen(int screen_id) {
        olderScreen = previousScreen;
        previousScreen = screenId;
        screenId = screen_id;

        if (screen_id == 34) {
            this.screenFlag = false;
        }
    }


    public static void restoreScreenId() {
        if (previousScreen == -1) {
            screenId = 10;
            return;
        }

        screenId = previousScreen;
        previousScreen = olderScreen;
        olderScreen = -1;
    }


    public static int findIndexById(ObjectList paramObjectList, int paramInt) {
        for (int i1 = 0; i1 < paramObjectList.size(); i1++) {
            if (((Unit) paramObjectList.elementAt(i1)).id == paramInt) {
                return i1;
            }
        }
        return -1;
    }
    public final void dismissHero(int hero_id) {
        int idx = findIndexById(this.partyList, hero_id);

        if (idx == -1) {
            return;
        }

        Hero hero = (Hero) this.partyList.elementAt(idx);

        hero.inParty = false;
        ((Hero) this.partyList.elementAt(idx)).inBattleTeam = false;

        hero.status = 7;

        hero.hp = hero.maxHp;

        hero.mp = hero.maxMp;

        addItem(hero.getEquipped(0), 1);

        addItem(hero.getEquipped(1), 1);

        addItem(hero.getEquipped(2), 1);

        equipment.setEquipment(-1, hero);
        equipment.setEquipment(-2, hero);
        equipment.setEquipment(-3, hero);
        buildPartyList();
    }
    public final void activateHero(int id) {

        rebuildTeam();
        for (int i1 = 0; i1 < this.heroList.size(); i1++) {
            if (((Hero) this.heroList.elementAt(i1)).id == id) {
                ((Hero) this.heroList.elementAt(i1)).inParty = true;

                if (this.battleTeam.size() < 3) {
                    ((Hero) this.heroList.elementAt(i1)).inBattleTeam = true;
                }

                buildPartyList();
                rebuildTeam();
                return;
            }
        }

        for (int i1 = 0; i1 < this.npcList.size(); i1++) {
            if (((Unit) this.npcList.elementAt(i1)).id == id) {
                Hero hero = (Hero) this.npcList.elementAt(i1);
                int i3 = -1;
                hero.inParty = true;

                rebuildTeam();

                if (this.battleTeam.size() < 3) {
                    hero.inBattleTeam = true;
                }

                buildPartyList();
                rebuildTeam();

                if (i3 < 0) {
                    return;
                }
                return;
            }
        }
    }
    public final void setActorValue(int id, int key, int value) {
        Hero hero;
        int top_i;
        if ((top_i = findIndexById(this.npcList, id)) < 0) {
            hero = (Hero) this.heroList.elementAt(findIndexById(this.heroList, id));
            hero.setValue(key, value, 0);

            return;
        }

        hero = (Hero) this.npcList.elementAt(top_i);
        hero.setValue(key, value, 0);
    }
    public final void unequipItem(int player_id, int equipment_id) {
        int sheroIndex = findIndexById(this.npcList, player_id);

        // equipment slots 0..2 are addressed as -1..-3
        int servantIndex = -1;
        switch (equipment.getSlot(equipment_id)) {
            case 0:
                servantIndex = -1;
                break;
            case 1:
                servantIndex = -2;
                break;
            case 2:
                servantIndex = -3;
                break;
            default:
                break;
        }

        if (((Hero) this.npcList.elementAt(sheroIndex)).equipped[(-servantIndex - 1)] == equipment_id) {
            equipment.setEquipment(servantIndex, (Hero) this.npcList.elementAt(sheroIndex));
        }
    }

    public final void equipItem(int id, int item_id) {
        boolean can_equip = false;

        int hi;
        if ((hi = findIndexById(this.npcList, id)) < 0) {
            hi = findIndexById(this.partyList, id);
        }

        int i3 = 0;
        do {
            if (((int[]) inventory.elementAt(i3))[0] == item_id) {
                can_equip = true;
            }
            i3++;
            if (i3 >= inventory.size()) {
                break;
            }
        } while (!can_equip);

        if (!can_equip) {
            return;
        }

        System.out.println(new StringBuffer().append("equipment.getRequestLevel(itemID) = ").append(equipment.getRequestLevel(item_id)).toString());

        System.out.println(new StringBuffer().append("((Heros)npcList.elementAt(temp)).level = ").append(((Hero) this.npcList.elementAt(hi)).level).toString());

        if (equipment.canEquip((Hero) this.npcList.elementAt(hi), item_id, true)) {
            int old_item_id;
            addItem(old_item_id = ((Hero) this.npcList.elementAt(hi)).getEquipped(equipment.getSlot(item_id)), 1);

            equipment.setEquipment(item_id, (Hero) this.npcList.elementAt(hi));

            consumeItem(item_id, 1);
        }
    }
}
