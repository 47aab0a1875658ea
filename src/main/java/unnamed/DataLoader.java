package unnamed;

import javax.microedition.lcdui.Graphics;

import dream.GameCanvas;

/**
 * One shop (buy) session on the map. The script opens it with {@link #open(int)}; GameCanvas
 * then calls {@link #step()} every map frame while {@code shopOpen} is set. The panel grows like
 * the menu panels, runs GameCanvas.handleShopKeys (which sets {@code state = CLOSING} on the
 * back key), shrinks again and hands the map back.
 *
 * {@code state} is also read by GameCanvas: the map is drawn on screen 34 only while it is 0,
 * and the script's two-choice box accepts a confirm only while it is above 3 (SaveManager sets
 * OPENING, then OPEN, around that box).
 */
public class DataLoader {
    public static final int IDLE = 0;
    public static final int OPENING = 1;
    public static final int CLOSING = 2;
    public static final int OPEN = 4;

    /** 0 idle, 1 opening, 2 closing, 4 open. */
    public int state;
    /** Goods of the open shop: int[]{itemId, 1} per entry, as GameCanvas.loadShopItems builds them. */
    public ObjectList inventory;

    private final GameCanvas canvas;
    private int tick;

    public DataLoader(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /** Opens shop {@code shopId} (a row of /script/shop.txt). False if the shop has no goods. */
    public boolean open(int shopId) {
        ObjectList goods = null;
        try {
            goods = GameCanvas.loadShopItems(shopId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (goods == null || goods.size() == 0) {
            return false;
        }
        inventory = goods;
        // Tabs 0..3 (items, then equipment types 0..2) that hold goods are unlocked, so that the
        // tab loop in handleShopKeys always finds one; the first of them is shown.
        int first = -1;
        for (int tab = 0; tab < 4; tab++) {
            ObjectList l = GameCanvas.filterList(tab, goods);
            if (l != null && l.size() > 0) {
                canvas.slotAvailable[tab] = true;
                if (first < 0) {
                    first = tab;
                }
            }
        }
        if (first < 0) {
            first = 0;
            canvas.slotAvailable[0] = true;
        }
        canvas.categoryTab = first;
        ObjectList list = GameCanvas.filterList(first, goods);
        list.first = 0;
        list.selected = 0;
        list.pageSize = 6;
        list.lastVisible = list.first + list.pageSize;
        if (list.lastVisible >= list.size()) {
            list.lastVisible = list.size() - 1;
        }
        canvas.currentList = list;
        canvas.menuStep = 0;
        // The panel draws with the menu sheets (numbers, cursor), which the game menu frees on
        // its way back to the map, as the map's menu key loads them.
        canvas.loadMenuResources();
        canvas.shopOpen = true;
        GameCanvas.dirty = true;
        GameCanvas.inputHandler.reset();
        tick = 0;
        state = OPENING;
        return true;
    }

    /** One frame of the shop, called by GameCanvas (screen 10) while shopOpen is set. */
    public void step() {
        int corner = GameCanvas.frameRects[12][3];
        int y;
        int h;
        switch (state) {
            case OPENING:
                tick++;
                y = 160 - corner - tick * 30;
                h = corner * 2 + tick * 60;
                if (y <= 37) {
                    y = 37;
                    h = 245;
                    tick = 0;
                    state = OPEN;
                }
                break;
            case OPEN:
                y = 37;
                h = 245;
                break;
            case CLOSING:
                tick++;
                y = 37 + tick * 30;
                h = 245 - tick * 60;
                if (h <= corner * 2) {
                    close();
                    return;
                }
                break;
            default:
                // Not open (e.g. state left over): give the map back.
                close();
                return;
        }
        Graphics g = GameCanvas.screenGraphics;
        if (g != null) {
            if (canvas.menuStep == 0 || GameCanvas.dirty) {
                canvas.drawPanel(g, 33, y, 173, h);
            }
            // Mode 5: the list shows unit prices.
            canvas.drawListPanel(g, 33, 37, 173, 245, canvas.currentList, 5, y + corner, y + h - corner);
        }
        if (state == OPEN) {
            // Redraw the map under the panel only after a key changed something, or while a message
            // of the shop keys ("金钱不足！") is up: it is drawn again here, above the panel.
            GameCanvas.dirty = !GameCanvas.messageBox.update();
            canvas.handleShopKeys();
        } else {
            // The panel is moving: the map must be redrawn under it next frame.
            GameCanvas.dirty = true;
            GameCanvas.inputHandler.reset();
        }
    }

    private void close() {
        state = IDLE;
        tick = 0;
        inventory = null;
        canvas.shopOpen = false;
        canvas.menuStep = 0;
        canvas.categoryTab = 0;
        canvas.currentList = new ObjectList();
        GameCanvas.dirty = true;
        GameCanvas.inputHandler.reset();
    }
}
