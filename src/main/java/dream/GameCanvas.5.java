package dream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.AnimatedSprite;
import unnamed.AssetBundle;
import unnamed.Assets;
import unnamed.DialogBox;
import unnamed.DrawUtil;
import unnamed.EquipTable;
import unnamed.Hero;
import unnamed.ItemDatabase;
import unnamed.ItemShop;
import unnamed.KeyState;
import unnamed.ObjectList;
import unnamed.TextPanel;

/**
 * Canvas for the menu screens. Key handlers step through phase, indexOfHero and the list cursors,
 * and drawEquipScreen paints the equipment view. Most state is static and shared with other
 * screens.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static boolean started = false;
   public static boolean suspended = false;
   public long frameDelay = 80L;
   private boolean running = true;
   private boolean repaintNeeded;
   private boolean loaded = false;
   private long lastFrameTime;
   public static Graphics screenGraphics;
   public int selectedIndex;
   private int selectedIndex2;
   private int menuSubIndex;
   public int categoryIndex;
   /**
    * Entry order is action order in handleShopMenu step 1. For items, index 0 uses, 1 sells and 2
    * returns; for other categories, 0 sells and 1 returns. Their lengths bound selectedIndex2
    * there.
    */
   private static String[] itemOptions = {"使用", "卖出", "返回"};
   private static String[] sellOptions = {"卖出", "返回"};
   private byte phase;
   public int columnIndex;
   /**
    * In handleShopMenu this is the step depth, 0 to 3, not a hero index. Confirm raises it and
    * back lowers it.
    */
   public int indexOfHero;
   private static Image backgroundImage;
   public static Image uiSheet;
   private static Image iconSheet;
   public static Image frameSheet;
   private Image heroBackdrop;
   public static boolean battleOver;
   public static boolean dirty;
   private static int animTick;
   private AnimatedSprite animator;
   public ObjectList itemList;
   private ObjectList activeList;
   public static ItemShop shop;
   public static EquipTable equipStore;
   public static ItemDatabase equipDatabase;
   public ObjectList currentList;
   private ObjectList targetList;
   private static boolean dirtyFlag;
   private int lastSelection = -1;
   public static KeyState inputHandler;
   public static TextPanel textRenderer;
   public static DialogBox dialogBox2;
   private static int modeTimer;
   public static int frameCounter;
   private static int hoverIndex;
   public boolean dialogOpen;
   public int afterFadeAction;
   private static boolean confirmPending;
   private static String message;
   private int confirmChoice;
   /**
    * Null hides the stat numbers on the equip screen; only indexes 0 to 4 are drawn.
    */
   private int[] previewStats;
   private boolean refreshList;
   private int scrollOffset;

   /**
    * Acts only in phase 1. The 16388 and 131328 presses move selectedIndex through 0..4 with
    * wraparound. The other two presses advance phase and reset frameCounter, and afterFadeAction
    * records what follows.
    */
   private void handleMenuKeys2() {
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
               // drawEquipScreen reloads this image when it is null.
               Assets.estateImage = null;
               battleOver = false;
               modeTimer = 10;
               this.afterFadeAction = 1;
               frameCounter = 0;
               ++this.phase;
               return;
            }
         }
      }

   }

   /**
    * Slot and hero choice on the equipment screen. selectedIndex2 is the slot, 0 to 2, and indexes
    * Hero.levels.
    */
   private void handleActionMenu() {
      if(inputHandler.isPressed(16388)) {
         resetTimer();
         dirty = true;
         --this.selectedIndex2;
         if(this.selectedIndex2 < 0) {
            this.selectedIndex2 = 2;
         }
      } else if(inputHandler.isPressed(131328)) {
         resetTimer();
         dirty = true;
         ++this.selectedIndex2;
         if(this.selectedIndex2 > 2) {
            this.selectedIndex2 = 0;
         }
      } else if(inputHandler.isPressed(32784)) {
         resetTimer();
         dirty = true;
         DrawUtil.scrollList(this.itemList, true, true, 0);
         // Switching hero rebuilds the animator. The sprite path uses spriteName when set,
         // otherwise the id passed through padId(id, 2).
         if(((Hero)this.itemList.get(this.itemList.cursor)).spriteName == null) {
            System.out.println(new StringBuffer().append("/hero/").append(padId(((Hero)this.itemList.get(this.itemList.cursor)).id, 2)).append(".j10").toString());
            this.animator = new AnimatedSprite(new AssetBundle(new StringBuffer().append("/hero/").append(padId(((Hero)this.itemList.get(this.itemList.cursor)).id, 2)).append(".j10").toString()));
         } else {
            System.out.println(new StringBuffer().append("/hero/").append(((Hero)this.itemList.get(this.itemList.cursor)).spriteName).append(".j10").toString());
            this.animator = new AnimatedSprite(new AssetBundle(new StringBuffer().append("/hero/").append(((Hero)this.itemList.get(this.itemList.cursor)).spriteName).append(".j10").toString()));
         }

         // The slot resets to 0 for the new hero.
         this.selectedIndex2 = 0;
      } else if(inputHandler.isPressed(65600)) {
         resetTimer();
         dirty = true;
         DrawUtil.scrollList(this.itemList, false, true, 0);
         if(((Hero)this.itemList.get(this.itemList.cursor)).spriteName == null) {
            System.out.println(new StringBuffer().append("/hero/").append(padId(((Hero)this.itemList.get(this.itemList.cursor)).id, 2)).append(".j10").toString());
            this.animator = new AnimatedSprite(new AssetBundle(new StringBuffer().append("/hero/").append(padId(((Hero)this.itemList.get(this.itemList.cursor)).id, 2)).append(".j10").toString()));
         } else {
            System.out.println(new StringBuffer().append("/hero/").append(((Hero)this.itemList.get(this.itemList.cursor)).spriteName).append(".j10").toString());
            this.animator = new AnimatedSprite(new AssetBundle(new StringBuffer().append("/hero/").append(((Hero)this.itemList.get(this.itemList.cursor)).spriteName).append(".j10").toString()));
         }

         this.selectedIndex2 = 0;
      } else if(inputHandler.isPressed(266272)) {
         resetTimer();
         dirty = true;
         this.phase = 2;
         frameCounter = 0;
         modeTimer = 18;
         this.currentList = filterItemsByType(this.selectedIndex2, (Hero)this.itemList.get(this.itemList.cursor));
         this.currentList.cursor = 0;
         this.currentList.visibleRows = 9;
         this.currentList.scrollTop = 0;
         // Window of 9 rows: with scrollTop 0, scrollBottom is 0 + 9 - 1 = 8.
         this.currentList.scrollBottom = this.currentList.scrollTop + this.currentList.visibleRows - 1;
         this.menuSubIndex = 0;
         // An equipped slot gets an "unequip" entry at the top
         if(((Hero)this.itemList.get(this.itemList.cursor)).levels[this.selectedIndex2] > 0) {
            // The id -100 is negative, which handleEquipMenu treats as the unequip choice.
            this.currentList.insert(new int[]{-100, 1}, 0);
            // Start on the first real item when one exists.
            if(this.currentList.size() > 1) {
               this.currentList.cursor = 1;
               this.menuSubIndex = 1;
            }
         }

         if(this.currentList.size() > 0) {
            // previewFor gets -1 for an empty slot, otherwise the level value held in the slot.
            if(((Hero)this.itemList.get(this.itemList.cursor)).levels[this.selectedIndex2] == 0) {
               this.previewStats = equipStore.previewFor(((int[])this.currentList.get(this.currentList.cursor))[0], -1);
            } else {
               this.previewStats = equipStore.previewFor(((int[])this.currentList.get(this.currentList.cursor))[0], ((Hero)this.itemList.get(this.itemList.cursor)).levels[this.selectedIndex2]);
            }
         }

         hoverIndex = 0;
      } else if(inputHandler.isPressed(8192)) {
         resetTimer();
         markActive(this.indexOfHero);
         this.phase = 2;
         modeTimer = 15;
         frameCounter = 0;
      }

   }

   /**
    * clipTop and clipBottom cull rows, so each block draws only when its y falls inside them. All
    * y values carry the same 37 offset.
    */
   private void drawEquipScreen(Graphics graphics, int x, int y, int clipTop, int clipBottom) {
      if(62 > clipTop) {
         drawHeroPortrait(graphics, ((Hero)this.itemList.get(this.itemList.cursor)).id, 1, 53, 62, false, 0);
         drawFrame(graphics, 51, 62, 43, 41);
      }

      if(109 > clipTop) {
         DrawUtil.drawRegion(screenGraphics, uiSheet, 51, 109, uiRects[8 + ((Hero)this.itemList.get(this.itemList.cursor)).getType()]);
      }

      // Worked: if uiRects[8][3] is 20, rowY is 94 and the bar row is drawn at y 131.
      int rowY = 72 + (uiRects[8][3] + 2);
      if(rowY + 37 > clipTop) {
         DrawUtil.drawRegion(graphics, uiSheet, 51, rowY + 37, uiRects[27]);
         drawTiledBar(graphics, 51 + uiRects[27][2], rowY + 37 + uiRects[27][3] - 1, uiRects[8][2] - uiRects[27][2]);
         drawNumber(graphics, ((Hero)this.itemList.get(this.itemList.cursor)).hp, 51 + uiRects[8][2], rowY + 37 + 3, (byte)0, (byte)-1, 8, false, 0);
      }

      int statY = rowY + (uiRects[27][3] + 2);
      for(int stat = 0; stat < 5; ++stat) {
         if(statY + 37 > clipTop && statY + 37 < clipBottom) {
            DrawUtil.drawRegion(graphics, uiSheet, 51, statY + 37, uiRects[stat + 29]);
            drawTiledBar(graphics, 51 + uiRects[stat + 29][2] + 1, statY + 37 + uiRects[stat + 29][3] - 1, uiRects[8][2] - uiRects[stat + 29][2]);
            if(this.previewStats != null) {
               drawSignedNumber(graphics, this.previewStats[stat], 51 + uiRects[8][2] + 2, statY + 37 + 3, (byte)0, 8);
            }
         }

         // statY advances even for culled rows so later rows keep their place.
         statY += uiRects[stat + 29][3] + 2;
      }

      if(((Hero)this.itemList.get(this.itemList.cursor)).state == 2) {
         if(Assets.estateImage == null) {
            Assets.estateImage = DrawUtil.loadImage("/estate.png");
         }

         // Blinking status icon
         if(frameCounter % 12 > 5) {
            // frameCounter % 12 is 6..11 for half of each 12-frame cycle, so the icon shows for 6
            // frames and then hides for 6.
            DrawUtil.drawClip(screenGraphics, Assets.estateImage, 76, statY + 37, 0, 0, 15, 15);
         }
      }

      if(statY + 37 + 40 < clipBottom) {
         DrawUtil.drawImage(graphics, this.heroBackdrop, 61, statY + 37 + 36);
         // The frame index wraps at the frame count of animation 4.
         this.animator.draw(screenGraphics, 71, statY + 37 + 40, 4, frameCounter % this.animator.getFrameCount(4));
      }

      int listX = 25 + uiRects[8][2];
      int listY = 25 + (layoutRects[24][3] + 2);
      // The return value of drawItemList is added to the y of the scroll bar.
      drawScrollBar(graphics, listX + 33 + 50, listY + drawItemList(graphics, this.currentList, 0, listX + 33 + 40, listY + 37, 60, clipTop, clipBottom) + 37, 1);
      int cursorY = layoutRects[24][3] + 2 + 50;
      // The cursor row is relative to scrollTop, and each row is layoutRects[3][3] + 2 pixels
      // high.
      if(isCursorVisible() && this.currentList.size() > 0 && this.currentList.cursor < this.currentList.size()) {
         this.drawItemCursor(graphics, ((int[])this.currentList.get(this.currentList.cursor))[0], listX + 33 - 6, cursorY + 37 + (this.currentList.cursor - this.currentList.scrollTop) * (layoutRects[3][3] + 2), 110);
      }

   }

   /**
    * Item list for the chosen slot.
    */
   private void handleEquipMenu() {
      if(inputHandler.isPressed(16388)) {
         resetTimer();
         DrawUtil.scrollList(this.currentList, true, true, 4);
         if(this.currentList.size() > 0) {
            if(this.currentList.cursor >= this.currentList.size()) {
               this.currentList.cursor = this.currentList.size() - 1;
            }

            if(((Hero)this.itemList.get(this.itemList.cursor)).levels[this.selectedIndex2] == 0) {
               this.previewStats = equipStore.previewFor(((int[])this.currentList.get(this.currentList.cursor))[0], -1);
            } else {
               this.previewStats = equipStore.previewFor(((int[])this.currentList.get(this.currentList.cursor))[0], ((Hero)this.itemList.get(this.itemList.cursor)).levels[this.selectedIndex2]);
            }
         }
      } else if(inputHandler.isPressed(131328)) {
         resetTimer();
         DrawUtil.scrollList(this.currentList, false, true, 4);
         if(this.currentList.size() > 0) {
            if(((Hero)this.itemList.get(this.itemList.cursor)).levels[this.selectedIndex2] == 0) {
               this.previewStats = equipStore.previewFor(((int[])this.currentList.get(this.currentList.cursor))[0], -1);
            } else {
               this.previewStats = equipStore.previewFor(((int[])this.currentList.get(this.currentList.cursor))[0], ((Hero)this.itemList.get(this.itemList.cursor)).levels[this.selectedIndex2]);
            }
         }
      } else if(inputHandler.isPressed(266272)) {
         resetTimer();
         dirty = true;
         // There is nothing to confirm on an empty list or with the cursor past its end.
         if(this.currentList.size() == 0) {
            return;
         }

         if(this.currentList.cursor >= this.currentList.size()) {
            return;
         }

         // A negative id is the unequip entry. addItem reads levels[slot] before equip runs, and
         // equip gets -slot - 1, so slot 0 becomes -1 and slot 2 becomes -3.
         if(((int[])this.currentList.get(this.currentList.cursor))[0] < 0) {
            addItem(((Hero)this.itemList.get(this.itemList.cursor)).levels[this.selectedIndex2], 1);
            equipStore.equip(-this.selectedIndex2 - 1, (Hero)this.itemList.get(this.itemList.cursor));
            if(this.currentList.cursor >= this.currentList.size()) {
               this.currentList.cursor = this.currentList.size() - 1;
               if(this.currentList.cursor < 0) {
                  this.currentList.cursor = 0;
               }
            }
         } else if(equipStore.getCost(((int[])this.currentList.get(this.currentList.cursor))[0]) <= ((Hero)this.itemList.get(this.itemList.cursor)).hp) {
            // Reached only when getCost for the item is at most the hero's hp field. A filled slot
            // first returns its old item to inventory.
            if(((Hero)this.itemList.get(this.itemList.cursor)).levels[this.selectedIndex2] > 0) {
               addItem(((Hero)this.itemList.get(this.itemList.cursor)).levels[this.selectedIndex2], 1);
            }

            equipStore.equip(((int[])this.currentList.get(this.currentList.cursor))[0], (Hero)this.itemList.get(this.itemList.cursor));
            this.consumeItem(((int[])this.currentList.get(this.currentList.cursor))[0], 1);
         } else {
            dialogBox2.showMessage("等级不够", 10, true);
         }

         // The list is rebuilt because counts changed. Cursor and window are kept so the view does
         // not jump, then the cursor is clamped to the new size.
         int savedCursor = this.currentList.cursor;
         int savedTop = this.currentList.scrollTop;
         int savedBottom = this.currentList.scrollBottom;
         int savedRows = this.currentList.visibleRows;
         this.currentList = filterItemsByType(this.selectedIndex2, (Hero)this.itemList.get(this.itemList.cursor));
         if(((Hero)this.itemList.get(this.itemList.cursor)).levels[this.selectedIndex2] > 0) {
            this.currentList.insert(new int[]{-100, 1}, 0);
         }

         this.currentList.cursor = savedCursor;
         this.currentList.scrollTop = savedTop;
         this.currentList.scrollBottom = savedBottom;
         this.currentList.visibleRows = savedRows;
         if(this.currentList.cursor >= this.currentList.size()) {
            this.currentList.cursor = this.currentList.size() - 1;
            if(this.currentList.cursor < 0) {
               this.currentList.cursor = 0;
            }
         }

         // An empty result still gets the -100 entry, so the list is never empty after a confirm.
         if(this.currentList.size() == 0) {
            this.currentList.add(new int[]{-100, 1});
         }

         if(this.currentList.size() > 0) {
            if(((Hero)this.itemList.get(this.itemList.cursor)).levels[this.selectedIndex2] == 0) {
               this.previewStats = equipStore.previewFor(((int[])this.currentList.get(this.currentList.cursor))[0], -1);
            } else {
               this.previewStats = equipStore.previewFor(((int[])this.currentList.get(this.currentList.cursor))[0], ((Hero)this.itemList.get(this.itemList.cursor)).levels[this.selectedIndex2]);
            }
         }
      } else if(inputHandler.isPressed(8192)) {
         resetTimer();
         dirty = true;
         this.previewStats = null;
         this.phase = 2;
         // Leaving resets the preview to seven zeros rather than null.
         this.previewStats = new int[7];
         modeTimer = 17;
         frameCounter = 0;
      }

   }

   /**
    * Browsing a hero's equip list; the text panel shows the name of the entry under the cursor.
    */
   private void handleItemMenu() {
      if(inputHandler.isPressed(16388)) {
         resetTimer();
         DrawUtil.scrollList(this.currentList, true, false, 1);
         if(this.currentList == null || this.currentList.size() <= 0) {
            return;
         }

         textRenderer.setText(equipDatabase.getName(((int[])this.currentList.get(this.currentList.cursor))[0]));
         textRenderer.setPosition(133, 50);
      } else if(inputHandler.isPressed(131328)) {
         resetTimer();
         DrawUtil.scrollList(this.currentList, false, false, 1);
         if(this.currentList == null || this.currentList.size() <= 0) {
            return;
         }

         textRenderer.setText(equipDatabase.getName(((int[])this.currentList.get(this.currentList.cursor))[0]));
         textRenderer.setPosition(133, 50);
      } else if(inputHandler.isPressed(32784)) {
         resetTimer();
         DrawUtil.scrollList(this.itemList, true, true, 0);
         // Switching hero points currentList at that hero's own list.
         this.showHeroItems(-40);
      } else if(inputHandler.isPressed(65600)) {
         resetTimer();
         DrawUtil.scrollList(this.itemList, false, true, 0);
         this.showHeroItems(-40);
      } else if(inputHandler.isPressed(8192)) {
         frameCounter = 0;
         resetTimer();
         markActive(this.indexOfHero);
         this.phase = 2;
         modeTimer = 15;
      }

   }

   /**
    * currentList becomes the hero's equipList itself, so the cursor and window set here stay on
    * the hero. The window is 3 rows: bottom is 0 + 3 - 1 = 2.
    */
   private void showHeroItems(int offset) {
      this.currentList = ((Hero)this.itemList.get(this.itemList.cursor)).equipList;
      this.currentList.visibleRows = 3;
      this.currentList.scrollTop = 0;
      this.currentList.scrollBottom = 2;
      this.currentList.cursor = 0;
      if(this.currentList != null && this.currentList.size() > 0) {
         textRenderer.setText(equipDatabase.getName(((int[])this.currentList.get(this.currentList.cursor))[0]));
         textRenderer.setPosition(133, 50);
      }

   }

   /**
    * Shop menu in four steps held in indexOfHero: 0 is the category list, 1 the option menu, 2
    * target choice or dialog, and 3 waits for a press to go back to 2.
    */
   private void handleShopMenu() {
      switch(this.indexOfHero) {
      case 0:
         if(inputHandler.isPressed(16388)) {
            resetTimer();
            dirty = true;
            DrawUtil.scrollList(this.currentList, true, true, 2);
         } else if(inputHandler.isPressed(131328)) {
            resetTimer();
            dirty = true;
            DrawUtil.scrollList(this.currentList, false, true, 2);
         } else if(inputHandler.isPressed(32784)) {
            resetTimer();
            dirty = true;
            // categoryIndex wraps over 0..3. loadCategory replaces the list, so its window is
            // reset to 6 rows, 0 to 5.
            --this.categoryIndex;
            if(this.categoryIndex < 0) {
               this.categoryIndex = 3;
            }

            this.refreshList = true;
            this.loadCategory(this.categoryIndex);
            this.currentList.cursor = 0;
            this.currentList.scrollTop = 0;
            this.currentList.visibleRows = 6;
            this.currentList.scrollBottom = this.currentList.scrollTop + this.currentList.visibleRows - 1;
         } else if(inputHandler.isPressed(65600)) {
            resetTimer();
            dirty = true;
            ++this.categoryIndex;
            if(this.categoryIndex > 3) {
               this.categoryIndex = 0;
            }

            this.refreshList = true;
            this.loadCategory(this.categoryIndex);
            this.currentList.cursor = 0;
            this.currentList.scrollTop = 0;
            this.currentList.visibleRows = 6;
            this.currentList.scrollBottom = this.currentList.scrollTop + this.currentList.visibleRows - 1;
         } else if(inputHandler.isPressed(266272)) {
            // Without a valid entry the press is dropped and the step stays 0.
            if(this.currentList.size() != 0 && this.currentList.cursor < this.currentList.size()) {
               resetTimer();
               dirty = true;
               markBusy(this.indexOfHero);
               this.menuSubIndex = 0;
               this.refreshList = true;
               ++this.indexOfHero;
            } else {
               inputHandler.reset();
            }
         } else if(inputHandler.isPressed(8192)) {
            frameCounter = 0;
            resetTimer();
            dirty = true;
            markActive(this.indexOfHero);
            this.phase = 2;
            modeTimer = 15;
            this.categoryIndex = 0;
         }
         break;
      case 1:
         if(inputHandler.isPressed(16388)) {
            resetTimer();
            --this.selectedIndex2;
            if(this.selectedIndex2 < 0) {
               this.selectedIndex2 = this.categoryIndex == 0 ? itemOptions.length - 1 : sellOptions.length - 1;
            }
         } else if(inputHandler.isPressed(131328)) {
            ++this.selectedIndex2;
            if(this.selectedIndex2 > (this.categoryIndex == 0 ? itemOptions.length - 1 : sellOptions.length - 1)) {
               this.selectedIndex2 = 0;
            }

            resetTimer();
         } else if(inputHandler.isPressed(8192)) {
            markActive(this.indexOfHero);
            resetTimer();
            this.refreshList = true;
            --this.indexOfHero;
            this.selectedIndex2 = 0;
         } else if(inputHandler.isPressed(266272)) {
            // The step is raised first and the branches below lower it again: a net of 2 moves on
            // to target choice, 1 stays on this menu, and 0 returns to the list.
            markBusy(this.indexOfHero);
            this.refreshList = true;
            ++this.indexOfHero;
            if(this.categoryIndex == 0) {
               if(this.selectedIndex2 == 0) {
                  // Ids 110 to 220 inclusive stay at step 1.
                  if(((int[])this.currentList.get(this.currentList.cursor))[0] >= 110 && ((int[])this.currentList.get(this.currentList.cursor))[0] <= 220) {
                     --this.indexOfHero;
                  }

                  this.targetList = this.itemList;
                  // Item 250 is used on every hero at once
                  if(((int[])this.currentList.get(this.currentList.cursor))[0] == 250) {
                     ObjectList roster = this.itemList;
                     for(int i = 0; i < roster.size(); ++i) {
                        shop.useItem(250, (Hero)roster.get(i));
                     }

                     // Worked: step 1 becomes 2 on confirm, then 1 here, then 0 if the cursor
                     // entry is no longer 250 after one is consumed.
                     --this.indexOfHero;
                     this.consumeItem(250, 1);
                     // Consuming the last one can shorten the list, so the cursor moves back one.
                     if(this.currentList.size() <= this.currentList.cursor) {
                        this.currentList.cursor = this.currentList.cursor == 0 ? 0 : this.currentList.cursor - 1;
                     }

                     if(((int[])this.currentList.get(this.currentList.cursor))[0] != 250) {
                        --this.indexOfHero;
                     }
                  }
               } else if(this.selectedIndex2 == 1) {
                  // A negative result keeps the option menu open.
                  if(shop.sell(((int[])this.currentList.get(this.currentList.cursor))[0]) < 0) {
                     --this.indexOfHero;
                  }
               } else if(this.selectedIndex2 == 2) {
                  resetTimer();
                  this.refreshList = true;
                  // Return: 1 + 1 - 2 = 0, back to the list.
                  --this.indexOfHero;
                  --this.indexOfHero;
                  this.selectedIndex2 = 0;
               }
            } else if(this.selectedIndex2 == 0) {
               if(equipStore.sell(((int[])this.currentList.get(this.currentList.cursor))[0]) < 0) {
                  this.targetList = null;
                  --this.indexOfHero;
               }
            } else if(this.selectedIndex2 == 1) {
               resetTimer();
               this.refreshList = true;
               --this.indexOfHero;
               --this.indexOfHero;
               this.selectedIndex2 = 0;
            }
         }
         break;
      case 2:
         if(this.dialogOpen) {
            this.updateDialog();
            break;
         }

         // Target choice happens only when using a category 0 item; every other option runs
         // updateDialog.
         if(this.selectedIndex2 == 0 && this.categoryIndex == 0) {
            if(inputHandler.isPressed(16388)) {
               DrawUtil.scrollList(this.targetList, true, true, 0);
            } else if(inputHandler.isPressed(131328)) {
               DrawUtil.scrollList(this.targetList, false, true, 0);
            } else if(inputHandler.isPressed(266272)) {
               // Item 260 is used only if some entry in the equip list of targetList's first hero
               // has a count below 10; otherwise the press does nothing.
               int allFull = 1;
               if(((int[])this.currentList.get(this.currentList.cursor))[0] == 260) {
                  for(int i = 0; i < ((Hero)this.targetList.get(0)).equipList.size(); ++i) {
                     if(((int[])((Hero)this.targetList.get(0)).equipList.get(i))[1] < 10) {
                        allFull = 0;
                     }
                  }
               }

               if(((int[])this.currentList.get(this.currentList.cursor))[0] == 260 && allFull == 0 || ((int[])this.currentList.get(this.currentList.cursor))[0] != 260) {
                  shop.useItem(((int[])this.currentList.get(this.currentList.cursor))[0], (Hero)this.targetList.get(this.targetList.cursor));
                  // With a count of 1 the entry leaves the list after use, so the cursor is
                  // clamped.
                  if(((int[])this.currentList.get(this.currentList.cursor))[1] == 1) {
                     this.consumeItem(((int[])this.currentList.get(this.currentList.cursor))[0], 1);
                     if(this.currentList.cursor >= this.currentList.size()) {
                        this.currentList.cursor = this.currentList.size() - 1;
                        if(this.currentList.size() == 0) {
                           this.currentList.cursor = 0;
                        }
                     }
                  } else {
                     this.consumeItem(((int[])this.currentList.get(this.currentList.cursor))[0], 1);
                  }

                  // Step 2 minus 2 returns to the list, reloaded so the counts show the use.
                  --this.indexOfHero;
                  --this.indexOfHero;
                  this.loadCategory(this.categoryIndex);
               }
            } else if(inputHandler.isPressed(8192)) {
               --this.indexOfHero;
               --this.indexOfHero;
            }
            break;
         }

         this.updateDialog();
         break;
      case 3:
         if(inputHandler.isPressed(274464)) {
            resetTimer();
            dirty = true;
            --this.indexOfHero;
         }
         break;
      default:
         break;
      }

      // Runs after every case, including the dialog paths.
      inputHandler.reset();
   }

   private void handleTeamMenu() {
      if(inputHandler.isPressed(16388)) {
         DrawUtil.scrollList(this.itemList, true, true, 0);
      } else if(inputHandler.isPressed(131328)) {
         DrawUtil.scrollList(this.itemList, false, true, 0);
      } else if(inputHandler.isPressed(8192)) {
         // While the notice is up with confirmChoice 2, this press only dismisses it.
         if(confirmPending && this.confirmChoice == 2) {
            confirmPending = false;
            this.confirmChoice = 0;
            frameCounter = 0;
            return;
         }

         frameCounter = 0;
         markActive(this.indexOfHero);
         modeTimer = 15;
         this.phase = 2;
      } else if(inputHandler.isPressed(266272)) {
         dirty = true;
         markBusy(this.indexOfHero);
         if(confirmPending && this.confirmChoice == 2) {
            confirmPending = false;
            this.confirmChoice = 0;
            return;
         }

         // Rebuild first so activeList.size() reflects the current flags before the limits are
         // checked.
         this.rebuildTeam();
         if(!((Hero)this.itemList.get(this.itemList.cursor)).inParty) {
            // Joining is refused at 3 members and leaving at 1.
            if(this.activeList.size() >= 3) {
               confirmPending = true;
               message = "队伍已达到最大人数";
            } else {
               ((Hero)this.itemList.get(this.itemList.cursor)).inParty = true;
               this.rebuildTeam();
            }
         } else if(this.activeList.size() <= 1) {
            confirmPending = true;
            message = "队伍不能为空";
         } else {
            ((Hero)this.itemList.get(this.itemList.cursor)).inParty = false;
            this.rebuildTeam();
         }
      }

      inputHandler.reset();
   }

   /**
    * activeList is recreated on each call in itemList order and holds heroes that are both inParty
    * and isRecruited. A hero flagged inParty but not recruited does not count toward the limits.
    */
   private void rebuildTeam() {
      this.activeList = new ObjectList();

      for(int i = 0; i < this.itemList.size(); ++i) {
         if(((Hero)this.itemList.get(i)).inParty && ((Hero)this.itemList.get(i)).isRecruited) {
            this.activeList.add((Hero)this.itemList.get(i));
         }
      }

   }

}
