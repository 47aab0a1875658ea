package dream;

import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;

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
import unnamed.DialogBox;
import unnamed.KeyState;
import unnamed.DialogBox2;
import unnamed.Npc;
import unnamed.ColorScheme;
import unnamed.MapObject;
import unnamed.ItemDatabase;

public final class GameCanvas extends Canvas implements Runnable {
	public static boolean debugMode;
	public long frameDelay = 80L;
	/**
	 * Integer division: 1000 / 80 gives 12, computed once, so later changes to frameDelay do not
	 * update it.
	 */
	private int fps = (int)(1000L / this.frameDelay);
	private boolean running = true;
	public static Graphics screenGraphics;
	private static String chargeSaveStore = "prin_charge_save";
	private int selectedIndex2;
	public int selectedIndex;
	private static String[] itemMenuOptions = {"使用", "卖出", "返回"};
	private static String[] sellMenuOptions = {"卖出", "返回"};
	public int cameraX;
	public int cameraY;
	public static Image auxSheet;
	private static Image overlayImage;
	public static Image frameImage;
	public static final short[][] buttonRects = {{101, 1, 49, 21}, {1, 1, 49, 21}, {51, 1, 49, 21}, {151, 1, 91, 21}};
	private static Image padImage;
	public static AnimatedSprite cursorAnim;
	public static Image cursorImage;
	public static Image iconImage;
	private Image backgroundImage;
	public static boolean battleOver;
	public static boolean autoSave;
	private static int frameCounter;
	public ObjectList heroes;
	public ObjectList actorList;
	public String statusText;
	public ObjectList itemList;
	public static ItemDatabase itemDatabase;
	public static EquipTable equipStore;
	public static ObjectList consumables;
	public static ObjectList itemList2;
	public Hero player;
	private int cursorIndex = 0;
	private int offsetX = 50;
	private int offsetY = 50;
	public static ColorScheme colorScheme;
	public static KeyState inputHandler;
	public static Font2 textRenderer;
	private static boolean cutsceneDone;
	private static boolean closeOnDone;
	public static DialogBox2 dialogBox;
	public static DialogBox dialogBox2;
	public static int nextScreen;
	private int[] palette = {0, -1, 0, -13324599, 0, 0};
	public static boolean keepAlive;
	public static boolean fadeOut;
	private boolean boxOpening;
	private boolean dataDirty;
	public int afterFadeAction;
	private int stepCounter;
	private int menuIndex;
	private int menuTop;
	public static String pendingMessage;
	private static int lastAction;
	private boolean introStarted;
	private byte[][] itemTable;
	private static byte[] saveBytes;
	private String saveTime;
	private String[][] saveKeyValues;
	public int wipeProgress;
	public int wipeSize;
	private int wipeCols;
	private int wipeRows;
	private int wipeCellW;
	private int wipeCellH;
	private int wipeMode;
	public boolean locked;
	private int wipeColor;
	private int wipeReverse;
	private Image lastImage;
	private boolean linkPrompted;

	public final void consumeItem(int itemId, int amount) {
		if (amount >= 0 && itemId >= -1 && itemId <= 199) {
			if (itemId > 99 || itemId < 0) {
				int remaining = amount;

				for(int i = 0; i < itemList2.size(); ++i) {
					if (((int[])itemList2.get(i))[0] == itemId) {
						// Remaining is what the list cannot cover: holding 3 and consuming 5
						// leaves 2 to take from equipment. If the id is not in the list, all of
						// the amount is taken from equipment.
						remaining = amount - ((int[])itemList2.get(i))[1];
						int[] entry = (int[])itemList2.get(i);
						entry[1] -= amount;
						// The -1 entry stays in the list even at zero or below; other ids are
						// dropped once used up.
						if (((int[])itemList2.get(i))[1] <= 0 && itemId != -1) {
							itemList2.removeAt(i);
						}
						break;
					}
				}

				if (remaining <= 0) {
					return;
				}

				// take the rest from what party members have equipped
				for(int member = 0; member < itemList.size(); ++member) {
					for(int slot = 0; slot < ((Hero)itemList.get(member)).equipment.length; ++slot) {
						if (((Hero)itemList.get(member)).getEquipment(slot) == itemId) {
							// Each equipped copy counts for one unit and is unequipped through the
							// equip table.
							equipStore.equip(-1 - slot, (Hero)itemList.get(member));
							--remaining;
							if (remaining <= 0) {
								return;
							}
						}
					}
				}
			} else {
				for(int i = 0; i < consumables.size(); ++i) {
					if (((int[])consumables.get(i))[0] == itemId) {
						int[] entry = (int[])consumables.get(i);
						entry[1] -= amount;
						if (((int[])consumables.get(i))[1] <= 0) {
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
				list = itemList2;
			}

			if (list == null) {
				return;
			}

			// An id already held has its count raised; otherwise a new pair {id, count} is
			// appended.
			for(int i = 0; i < list.size(); ++i) {
				if (((int[])list.get(i))[0] == itemId) {
					((int[])list.get(i))[1] += amount;
					return;
				}
			}

			int[] entry = new int[]{itemId, amount};
			list.add(entry);
		}

	}

	public final void showMessage(String message) {
		pendingMessage = message;
		dialogBox.show(message);
		gotoScreen(34);
		if (player.action == 17) {
			player.setAction(0);
			autoSave = false;
		}

	}

	public final void assignSlot(int slot, int typeId) {
		if (typeId >= 0 && typeId <= 999) {
			for(int i = 0; i < actorList.size(); ++i) {
				// Actors are checked in list order, so an actor already on the slot stops the
				// search only if no free actor of the same type comes earlier.
				if (((Unit)actorList.get(i)).slot == slot) {
					return;
				}

				if (((Unit)actorList.get(i)).typeId == typeId && ((Unit)actorList.get(i)).slot == -1) {
					((Unit)actorList.get(i)).slot = slot;
					return;
				}
			}

			actorList.add(new Npc(slot, typeId));
			colorScheme.refreshActor((Npc)actorList.get(actorList.size() - 1));
		} else if (typeId >= 1001 && typeId <= 1999) {
			for(int i = 0; i < heroes.size(); ++i) {
				if (((Hero)heroes.get(i)).slot == slot) {
					// The player already placed on this slot is left as is.
					if (player.typeId == typeId && player.slot == slot) {
						return;
					}

					for(int j = 0; j < actorList.size(); ++j) {
						if (((Unit)actorList.get(j)).slot == slot) {
							if (((Hero)heroes.get(i)).sprite == null) {
								((Hero)heroes.get(i)).setMode(2);
								actorList.add((Hero)heroes.get(i));
								colorScheme.refreshActor((Hero)heroes.get(i));
							}

							return;
						}
					}

					((Hero)heroes.get(i)).setMode(2);
					actorList.add((Hero)heroes.get(i));
					colorScheme.refreshActor((Hero)heroes.get(i));
					return;
				}

				if (((Hero)heroes.get(i)).typeId == typeId && ((Hero)heroes.get(i)).slot == -1) {
					((Hero)heroes.get(i)).slot = slot;
					((Hero)heroes.get(i)).setMode(2);
					actorList.add((Hero)heroes.get(i));
					colorScheme.refreshActor((Hero)heroes.get(i));
					return;
				}
			}

			// No hero of this type is free, so a new one is built for the slot. Type ids outside
			// 0-999 and 1001-1999 do nothing.
			Hero hero;
			(hero = new Hero(typeId, 0, 0, 0)).init();
			hero.setMode(2);
			hero.slot = slot;
			actorList.add(hero);
			colorScheme.refreshActor(hero);
		}

	}

	public final void releaseSlot(int slot) {
		for(int i = 0; i < actorList.size(); ++i) {
			if (((Unit)actorList.get(i)).slot == slot) {
				Unit unit;
				(unit = (Unit)actorList.get(i)).stepX = 0;
				unit.stepY = 0;
				unit.slot = -1;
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

	public final void setRecordData(int slot, String text, int[][][] paths) {
		int index = this.indexOfHero(slot);
		((Npc)actorList.get(index)).dialogText = text;
		((Npc)actorList.get(index)).pathData = paths;
	}

	public final void selectBox(int index) {
		for(int i = 0; i < actorList.size(); ++i) {
			if (i == index) {
				((Unit)actorList.get(i)).selected = true;
			} else {
				((Unit)actorList.get(i)).selected = false;
			}
		}

	}

	private void openBox2(int boxId) {
		System.out.println(new StringBuffer().append("openBox(").append(boxId).append(")").toString());
		// Status 1 means the box is already open, so no second loot roll.
		if (this.findObjectById(boxId).status == 1) {
			return;
		}

		int boxIndex;
		if ((boxIndex = colorScheme.findBox(boxId)) >= 0) {
			boxOpening = true;
			colorScheme.rollLoot(boxId);
			colorScheme.lootIndex = 0;
			// Only the first rolled loot entry is shown and added here.
			int[] loot = (int[])colorScheme.loot.get(colorScheme.lootIndex);
			System.out.println(new StringBuffer().append("MainCanvas::openBox()  id = ").append(loot[0]).append(", 获得了").append(getItemName(loot[0])).append("×").append(loot[1]).toString());
			dialogBox2.showText(new StringBuffer().append("获得了").append(getItemName(loot[0])).append("×").append(loot[1]).toString(), 10, true);
			addItem(loot[0], loot[1]);
			dialogBox2.recordEvent(boxId, 1, 1, 0);

			// mark the box as opened on every object of the current map
			for(int i = 0; i < colorScheme.mapObjects.size(); ++i) {
				MapObject object;
				if ((object = (MapObject)colorScheme.mapObjects.get(i)).mapName.equals(colorScheme.mapName)) {
					object.setBoxOpened(boxId, false);
				}
			}
		}

	}

	public final void loadImages() {
		this.selectedIndex2 = 0;
		lastAction = 0;
		this.dataDirty = true;
		if (cursorImage == null) {
			cursorImage = DrawUtil.loadImage("/UI/ui_numbers.png");
		}

		if (auxSheet == null) {
			auxSheet = DrawUtil.loadImage("/UI/ui_common.png");
		}

		if (cursorAnim == null) {
			cursorAnim = new AnimatedSprite(new AssetBundle("/UI/ui.j10"));
		}

		if (padImage == null) {
			padImage = DrawUtil.loadImage("/UI/ui_pad.png");
		}

	}

	public final boolean updateIntroStage() {
		// Stage 0 sets the flags once and advances; stage 1 draws the panels each call; stage 2
		// resets and reports done without handling input.
		switch(lastAction) {
		case 0:
			if (!battleOver && !this.introStarted) {
				this.introStarted = true;
				battleOver = true;
			}

			++lastAction;
			break;
		case 1:
			if (nextScreen != 2 && this.cameraY == 0) {
				drawPanel(screenGraphics, 33, 37, 173, 245);
			}

			drawSlotPanel(screenGraphics, 53, (75 + useItem[12][3]) / 2, 133, 245 - useItem[12][3] - 10);
			break;
		case 2:
			this.selectedIndex2 = 0;
			if (this.introStarted && battleOver) {
				battleOver = false;
				this.introStarted = false;
			}

			this.dataDirty = false;
			// Index -1 matches no actor, so every selection is cleared.
			this.selectBox(-1);
			return true;
		}

		this.handleInput();
		return false;
	}

	private static void drawRotatedImage(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int destX, int destY, int transform) {
		if (image == null) {
			return;
		}

		// shift the source region so it stays in place after the flip or rotation
		if (transform == 8192) {
			srcX = image.getWidth() - srcX - width;
		} else if (transform == 16384) {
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

	public static int drawNumberText(String text, int mode, int number, int width, int height) {
		if (textRenderer == null) {
			textRenderer = loadFont(true);
		}

		// Sets up the shared font without drawing; returns the laid-out height.
		textRenderer.setText(text, mode, Integer.toString(number));
		textRenderer.setMargins(0, 0, 3, 0);
		textRenderer.setSize(width, height);
		return textRenderer.measureHeight();
	}

	public static int drawTextWithFont(String text, Font2 font, int mode, int number, int width, int height) {
		if (font == null) {
			// A font loaded here is not kept, so each call with null loads it again.
			font = loadFont(true);
		}

		// Mode 3 is always used here; returns the laid-out width.
		font.setText(text, 3, Integer.toString(number));
		font.setMargins(0, 0, 3, 0);
		font.setSize(width, height);
		return font.measureWidth();
	}

	public static void drawFontText(Graphics graphics, Font2 font, int x, int y, int width, int height) {
		font.draw(graphics, x, y, width, 0);
	}

	private void loadSaveData(String name, byte[][] table, String[][] keyValues, int version, int flags) {
		this.itemTable = table;
		this.saveKeyValues = keyValues;
		long now;
		int today = (int)((now = System.currentTimeMillis()) / 1000L / 60L / 60L / 24L);
		byte[] dayRecord = new byte[5];

		try {
			RecordStore store;
			int numRecords;
			if ((numRecords = (store = RecordStore.openRecordStore(chargeSaveStore, true)).getNumRecords()) <= 0) {
				// first run: record 1 = item table, 2 = day stamp and counter, 3/4 = times, 5 = day, 6 = count, then key/value pairs
				int startDay = today - 3000 - 1;
				// Records are numbered from 1 in the order they are added, so this order fixes the
				// layout read back below: 1 item bytes, 2 day stamp, 3 and 4 times, 5 day, 6 pair
				// count, then key and value at 7+2i and 8+2i. Reordering the adds breaks every
				// existing store.
				saveBytes = new byte[table.length << 2];

				for(int i = 0; i < table.length; ++i) {
					// Four bytes per table entry: byte 1 starts at 0 and holds the value read by
					// getRecordValue, byte 3 is counted down by decrementUses.
					saveBytes[i << 2] = table[i][0];
					saveBytes[(i << 2) + 1] = 0;
					saveBytes[(i << 2) + 2] = table[i][2];
					saveBytes[(i << 2) + 3] = table[i][3];
				}

				store.addRecord(saveBytes, 0, saveBytes.length);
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
				saveBytes = store.getRecord(1);
				byte[] record;
				// On later runs the table argument is not copied into the record; only itemTable
				// keeps it, for decrementUses.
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

	private void decrementUses(int index) {
		int offset;
		// When byte 3 drops to zero or below, byte 1 is set to -1 if the table says -1, else
		// raised by the table amount. With a value of 2 and an amount of 5, one call from 1 gives
		// 7. Once at or below zero, every further call applies the amount again.
		if (--saveBytes[(offset = index << 2) + 3] <= 0) {
			if (this.itemTable[index][1] == -1) {
				saveBytes[offset + 1] = this.itemTable[index][1];
			} else {
				saveBytes[offset + 1] = (byte)(saveBytes[offset + 1] + this.itemTable[index][1]);
			}
		}

		try {
			RecordStore store;
			(store = RecordStore.openRecordStore(chargeSaveStore, true)).setRecord(1, saveBytes, 0, saveBytes.length);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static int getRecordValue(int index) {
		// Signed byte, so the value is within -128 to 127.
		return saveBytes[(index << 2) + 1];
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
			this.wipeCols = 1;
			// The screen is 240 by 320. With size 32: 7 bars of width 32 here, 10 of height 32
			// below.
			this.wipeRows = 240 / size;
			this.wipeCellW = size;
			this.wipeCellH = 320;
			break;
		case 1:
			this.wipeCols = 320 / size;
			this.wipeRows = 1;
			this.wipeCellW = 240;
			this.wipeCellH = size;
			break;
		case 2:
			this.wipeCols = 320 / size;
			this.wipeRows = 240 / size;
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
				for(int col = 0; col <= this.wipeRows; ++col) {
					for(int row = 0; row <= this.wipeCols; ++row) {
						if (this.wipeReverse == 0) {
							DrawUtil.fillRect(graphics, col * this.wipeCellW, row * this.wipeCellH, this.wipeProgress, this.wipeCellH, this.wipeColor);
						} else {
							DrawUtil.fillRect(graphics, col * this.wipeCellW + this.wipeProgress, row * this.wipeCellH, this.wipeSize - this.wipeProgress, this.wipeCellH, this.wipeColor);
						}
					}
				}
				break;
			case 1:
				for(int col = 0; col <= this.wipeRows; ++col) {
					for(int row = 0; row <= this.wipeCols; ++row) {
						if (this.wipeReverse == 0) {
							DrawUtil.fillRect(graphics, col * this.wipeCellW, row * this.wipeCellH, this.wipeCellW, this.wipeProgress, this.wipeColor);
						} else {
							DrawUtil.fillRect(graphics, col * this.wipeCellW, row * this.wipeCellH + this.wipeProgress, this.wipeCellW, this.wipeSize - this.wipeProgress, this.wipeColor);
						}
					}
				}
				break;
			case 2:
				for(int col = 0; col <= this.wipeRows; ++col) {
					for(int row = 0; row <= this.wipeCols; ++row) {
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
			inputHandler.clear();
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
					gotoScreen(35);
					break;
				case 1:
					cutsceneDone = true;
					dialogBox2.active = true;
					if (closeOnDone) {
						cutsceneDone = false;
						gotoScreen(nextScreen);
					}
					break;
				case 2:
					this.setRoute(false, new int[]{1001}, (int[][])null);
					break;
				case 3:
					this.setRoute(false, dialogBox2.routeIds, dialogBox2.routeData);
					break;
				case 4:
					this.setRoute(true, dialogBox2.routeIds, dialogBox2.routeData);
					break;
				case 6:
					gotoScreen(36);
					break;
				case 8:
					gotoScreen(44);
					break;
				}
			}

			inputHandler.clear();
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

	private void handleMenuKeys() {
		if (inputHandler.isPressed(4096)) {
			inputHandler.clear();
			// The first 8192 press only sets the prompt; a second one stops the loop. With the
			// prompt shown, 4096 opens the platform request and then stops the loop even if the
			// request throws.
			if (!this.linkPrompted) {
				lastImage = null;
				nextScreen = 2;
			} else {
				String url = "http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel";

				try {
					MainMidlet.mid.platformRequest(url);
				} catch (Exception e) {
				}

				this.running = false;
			}
		} else if (inputHandler.isPressed(8192)) {
			inputHandler.clear();
			if (!this.linkPrompted) {
				this.linkPrompted = true;
			} else {
				this.running = false;
			}
		}

	}

	private void handleCommandKeys() {
		if (inputHandler.isPressed(4096)) {
			inputHandler.clear();
			// The request is made and this screen stays open; 8192 returns to screen 2.
			String url = "http://games.example/gamecms/go/jpgd";

			try {
				MainMidlet.mid.platformRequest(url);
			} catch (Exception e) {
			}
		} else if (inputHandler.isPressed(8192)) {
			inputHandler.clear();
			lastImage = null;
			nextScreen = 2;
		}

	}
}
