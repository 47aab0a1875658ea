package unnamed;

import dream.GameCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * The map engine: one .j11 tile map (16 px tiles, positions in pixels), its actors, boxes, exits,
 * camera and collision.
 * <p>
 * A .j11 file is UTF-8 text. Line 1: {@code width height [mode]} in tiles (mode 2 = hard). Then
 * {@code height} rows of {@code width} characters: {@code '#'} wall, anything else floor. Then one
 * record per line, fields separated by single spaces, positions in tiles; other lines (e.g.
 * starting with ';') are ignored:
 * <pre>
 * P tx ty                        player start (used when the player would stand in a wall)
 * N id type kind tx ty dir text  NPC; kind 0 with a text talks (text = rest of the line)
 * S id type tx ty shop           shop NPC (kind 1); shop = row id in /script/shop.txt
 * B id tx ty item count ...      treasure box (kind 3) and its loot pairs; item -1 = gold
 * E id type x1 y1 x2 y2          encounter symbol roaming in the tile box x1..x2, y1..y2
 * T id tx ty                     trap (typeId 906, sprite /npc/906.j10)
 * X tx ty map ttx tty            exit: on tile tx,ty go to /map/map.j11, arriving on ttx,tty
 * </pre>
 * Npcs get kind 0/1 (N, S), 2 (E), 3 (B) or 1 (T). E goes to GameCanvas.mapEntries, the others
 * to GameCanvas.actorList. Cleared encounters and opened boxes are kept as cells of the map's
 * MapObject (coords/cleared), so they stay cleared across visits and saves. Floors take the
 * colour of the map in /script/map_color.txt, walls are grey-blue, exits blue; actors without a
 * drawable sprite are coloured rectangles.
 */
public class ColorScheme {
	/** Tile rows of the current map ('#' = wall). */
	public static String[] mapData;
	/** Top-left corner of the view in map pixels (negative when the map is smaller than the view). */
	public static int cameraX, cameraY;
	/** Battle background of the current map. */
	public static String battleBackgroundPath = "/UI/b1.png";
	/** Map size in pixels. */
	public int mapWidth, mapHeight;
	/** Path of the current map, e.g. "/map/1.j11". */
	public String mapName;
	/** Actors drawn on the map: heroes and Npcs. */
	public ObjectList actors = new ObjectList();
	/** One MapObject per visited map. */
	public ObjectList mapObjects = new ObjectList();
	/** Loot of the last opened box, int[]{itemId, count}; lootIndex is the entry being shown. */
	public ObjectList loot = new ObjectList();
	public int lootIndex;
	/** Map triggers: int[]{0, tx, ty, map, ttx, tty} exit, int[]{1, npcId, shopId} shop. */
	public ObjectList events = new ObjectList();
	/** Full-screen tint drawn by GameCanvas.fillScreen(fadeActive). */
	public int fadeColor, fadeAlpha;
	public boolean fadeActive;
	/** Npcs of the loaded map (createNpcs) waiting to be placed by placeNpcs. */
	public ObjectList pendingNpcs;
	/** Where placeNpcs puts the player, in pixels (-1 = none). GameCanvas.handleEvents sets it when an exit is taken. */
	public int entryX = -1, entryY;

	private GameCanvas game;
	private int viewW = 240, viewH = 320, mode, startX, startY, floor = 0x3A6A3A;
	/** Lines of the map file; records start after the tile rows. */
	private String[] lines;

	public ColorScheme(GameCanvas game) {
		this.game = game;
	}

	/** Loads a map for a w x h view. A map other than the current one gets its actors placed on the next follow. */
	public void load(String path, int w, int h) {
		viewW = w;
		viewH = h;
		boolean fresh = !path.equals(mapName);
		mapData = loadMap(path);
		if (fresh) pendingNpcs = createNpcs();
	}

	/** Reads the tiles, size, mode, start and events of a map and returns its tile rows. */
	public String[] loadMap(String path) {
		String[] l = DrawUtil.readLines(path);
		int w = num(l[0], 0), h = num(l[0], 1);
		mode = field(l[0], 2).length() > 0 ? num(l[0], 2) : 0;
		mapName = path;
		mapWidth = w << 4;
		mapHeight = h << 4;
		lines = l;
		mapData = new String[h];
		System.arraycopy(l, 1, mapData, 0, h);
		events = new ObjectList();
		for (int i = h + 1; i < l.length; i++) {
			String r = l[i];
			if (r.charAt(0) == 'P') {
				startX = tileToPixelX(num(r, 1));
				startY = tileToPixelY(num(r, 2));
			} else if (r.charAt(0) == 'X') {
				events.add(new int[]{0, num(r, 1), num(r, 2), num(r, 3), num(r, 4), num(r, 5)});
			} else if (r.charAt(0) == 'S') {
				events.add(new int[]{1, num(r, 1), num(r, 5)});
			}
		}
		battleBackgroundPath = GameCanvas.findBattleBackgroundPath();
		// Floor colour: /script/map_color.txt pairs map key, 0xRRGGBB (GameCanvas.mapColors).
		String[] c = GameCanvas.mapColors;
		floor = 0x3A6A3A;
		for (int i = 0; c != null && i + 1 < c.length; i += 2) {
			if (c[i].trim().equals(path.substring(5, path.length() - 4))) floor = Integer.parseInt(c[i + 1].trim().substring(2), 16);
		}
		if (pendingNpcs != null) pendingNpcs = createNpcs();
		return mapData;
	}

	/** Builds the Npcs of the loaded map (not yet placed). */
	public ObjectList createNpcs() {
		ObjectList l = new ObjectList();
		for (int i = mapData.length + 1; i < lines.length; i++) {
			String r = lines[i];
			Npc n;
			switch (r.charAt(0)) {
				case 'N':
					n = npc(r, num(r, 2), num(r, 3), 4);
					n.direction = num(r, 6);
					String text = rest(r, 7);
					if (text.length() > 0) {
						n.dialog = text;
						n.messages = new String[]{text};
					}
					break;
				case 'S':
					n = npc(r, num(r, 2), 1, 3);
					break;
				case 'B':
					n = npc(r, 0, 3, 2);
					break;
				case 'T':
					n = npc(r, 906, 1, 2);
					break;
				case 'E':
					n = npc(r, num(r, 2), 2, 3);
					n.x2 = tileToPixelX(num(r, 5));
					n.y2 = tileToPixelY(num(r, 6));
					n.posX = (n.x1 + n.x2) / 2;
					n.posY = (n.y1 + n.y2) / 2;
					break;
				default:
					continue;
			}
			l.add(n);
		}
		return l;
	}

	/**
	 * Places the given Npcs; they and the player become the actors. The player goes to
	 * entryX/Y if an exit set it, else stays where he is (e.g. put there by a script's map change)
	 * unless that is a wall, then to the map start. A map script may place him again afterwards.
	 */
	public void placeNpcs(ObjectList l) {
		pendingNpcs = null;
		MapObject m = record(l);
		actors = new ObjectList();
		Hero p = game.player;
		if (p != null) {
			if (entryX >= 0) {
				p.posX = entryX;
				p.posY = entryY;
			} else if (!passable(p.posX >> 4, p.posY >> 4)) {
				p.posX = startX;
				p.posY = startY;
			}
			addHero(p);
		}
		entryX = -1;
		for (int i = 0; i < l.size(); i++) {
			Npc n = (Npc) l.elementAt(i);
			int k = cell(m, n);
			if (k >= 0 && m.cleared[k]) {
				if (n.kind == 3) n.status = 1;
				else n.done = n.triggered = true;
			}
			(n.kind == 2 ? game.mapEntries : game.actorList).add(n);
			addNpc(n);
		}
	}

	/** Drops the tiles and the actors; the map name stays, so reloading the same map keeps its actors. */
	public void clear() {
		mapData = null;
		actors = new ObjectList();
	}

	public int getMode() {
		return mode;
	}

	/** Centres the camera on u, clamped to the map (a map smaller than the view is centred). */
	public void follow(Unit u) {
		// A map from load() is populated once the party exists (new game / continue).
		if (pendingNpcs != null && game.player != null && game.actorList != null) placeNpcs(pendingNpcs);
		cameraX = clamp(u.posX - viewW / 2, mapWidth - viewW);
		cameraY = clamp(u.posY - viewH / 2, mapHeight - viewH);
	}

	private static int clamp(int v, int max) {
		return max < 0 ? max / 2 : v < 0 ? 0 : v > max ? max : v;
	}

	/** Draws the tiles, the exits and the actors (lowest in front) at the camera offset. */
	public void drawBackground(Graphics g) {
		g.setClip(0, 0, viewW, viewH);
		g.setColor(0);
		g.fillRect(0, 0, viewW, viewH);
		if (mapData == null) return;
		for (int ty = Math.max(0, cameraY >> 4); ty < mapData.length && (ty << 4) < cameraY + viewH; ty++) {
			for (int tx = Math.max(0, cameraX >> 4); tx < mapData[ty].length() && (tx << 4) < cameraX + viewW; tx++) {
				g.setColor(mapData[ty].charAt(tx) == '#' ? 0x505870 : ((tx + ty) & 1) == 0 ? floor : floor - (floor >> 3 & 0x1F1F1F));
				g.fillRect((tx << 4) - cameraX, (ty << 4) - cameraY, 16, 16);
			}
		}
		g.setColor(0x3050C0);
		for (int i = 0; i < events.size(); i++) {
			int[] e = (int[]) events.elementAt(i);
			if (e[0] == 0) g.fillRect((e[1] << 4) - cameraX, (e[2] << 4) - cameraY, 16, 16);
		}
		for (int i = 1; i < actors.size(); i++) {
			if (((Unit) actors.elementAt(i - 1)).posY > ((Unit) actors.elementAt(i)).posY) actors.swap(i - 1, i);
		}
		for (int i = 0; i < actors.size(); i++) {
			Unit u = (Unit) actors.elementAt(i);
			if (u instanceof Npc && ((Npc) u).hidden) continue;
			int x = u.posX - cameraX, y = u.posY - cameraY;
			if (u.sprite != null && u.sprite.frameWidth(u.sprite.getAnimation()) > 0) {
				u.sprite.paint(g, x, y);
				u.sprite.nextFrame();
			} else {
				g.setColor(u instanceof Hero ? 0x3060FF : u.typeId == 906 ? 0xE02020 : u.kind == 3 || u.kind == 4
						? (u.status == 1 ? 0x706050 : 0xD09020) : u.kind == 2 ? 0xA040C0 : u.kind == 1 ? 0xF0E040 : 0x30D050);
				g.fillRect(x - 6, y - 12, 12, 16);
			}
		}
	}

	/** Upper layer (args as in GameCanvas.paintGame): the plain format has none, so nothing is drawn. */
	public void paintLayer(Graphics g, int from, int to) {
	}

	/** True when the hero can move step px in dir with its w x h feet box (bottom centre = position). */
	public boolean tryMove(Hero hero, int step, int dir, int w, int h) {
		int x = hero.posX + (dir == 1 ? -step : dir == 2 ? step : 0), y = hero.posY + (dir == 0 ? step : dir == 3 ? -step : 0);
		if (!free(x, y, w, h)) return false;
		for (int i = 0; i < actors.size(); i++) {
			Unit u = (Unit) actors.elementAt(i);
			if (u instanceof Npc && !((Npc) u).hidden && u.kind != 2 && u.typeId != 906) {
				int d = DrawUtil.distance(x, y, u.posX, u.posY);
				if (d < 12 && d < DrawUtil.distance(hero.posX, hero.posY, u.posX, u.posY)) return false;
			}
		}
		return true;
	}

	/** Slope ahead of h; the plain format has no slopes. */
	public int slopeAt(Hero h, int dir, int step) {
		return 0;
	}

	/** Climbs a slope; never (no slopes). */
	public boolean climb(Hero h, int slope, int step) {
		return false;
	}

	/** Corner help when blocked moving in dir: shifts u sideways by amount towards the open half of the front. */
	public void slide(Unit u, int amount, int dir) {
		boolean vertical = dir == 0 || dir == 3;
		int x = u.posX + (dir == 1 ? -amount : dir == 2 ? amount : 0), y = u.posY + (dir == 0 ? amount : dir == 3 ? -amount : 0);
		boolean low = vertical ? pass(x - 6, y) && pass(x - 6, y - 4) : pass(x - 6, y - 4) && pass(x + 5, y - 4);
		boolean high = vertical ? pass(x + 5, y) && pass(x + 5, y - 4) : pass(x - 6, y) && pass(x + 5, y);
		if (low == high) return;
		int s = low ? -amount : amount;
		if (vertical && free(u.posX + s, u.posY, 12, 5)) u.posX += s;
		else if (!vertical && free(u.posX, u.posY + s, 12, 5)) u.posY += s;
	}

	public boolean isPassable(int tx, int ty) {
		return passable(tx, ty);
	}

	private static boolean passable(int tx, int ty) {
		return mapData != null && ty >= 0 && ty < mapData.length && tx >= 0 && tx < mapData[ty].length()
				&& mapData[ty].charAt(tx) != '#';
	}

	private static boolean pass(int x, int y) {
		return passable(x >> 4, y >> 4);
	}

	private static boolean free(int x, int y, int w, int h) {
		return pass(x - w / 2, y - h + 1) && pass(x + w / 2 - 1, y - h + 1) && pass(x - w / 2, y) && pass(x + w / 2 - 1, y);
	}

	/** Centre of a tile in pixels. */
	public static int tileToPixelX(int tx) {
		return (tx << 4) + 8;
	}

	public static int tileToPixelY(int ty) {
		return (ty << 4) + 8;
	}

	/**
	 * Breadth-first search over passable tiles from u's tile to tx,ty, within max tiles around the
	 * box of both. u.path gets int[]{tx, ty} nodes from the target back to u's own tile (the end of
	 * the list is the next node); null when there is no way.
	 */
	public static void findPath(Unit u, int tx, int ty, int max) {
		u.path = null;
		int sx = u.posX >> 4, sy = u.posY >> 4;
		if (!passable(tx, ty) || !passable(sx, sy)) return;
		int w = mapData[0].length(), x0 = Math.min(sx, tx) - max, x1 = Math.max(sx, tx) + max,
				y0 = Math.min(sy, ty) - max, y1 = Math.max(sy, ty) + max;
		int[] from = new int[w * mapData.length], queue = new int[from.length];
		int head = 0, tail = 0, c = sy * w + sx;
		from[c] = c + 1;
		queue[tail++] = c;
		while (head < tail) {
			c = queue[head++];
			int cx = c % w, cy = c / w;
			if (cx == tx && cy == ty) {
				u.path = new ObjectList();
				for (; ; c = from[c] - 1) {
					u.path.add(new int[]{c % w, c / w});
					if (from[c] - 1 == c) return;
				}
			}
			for (int d = 0; d < 4; d++) {
				int nx = cx + (d == 1 ? -1 : d == 2 ? 1 : 0), ny = cy + (d == 0 ? 1 : d == 3 ? -1 : 0);
				if (nx >= x0 && nx <= x1 && ny >= y0 && ny <= y1 && passable(nx, ny) && from[ny * w + nx] == 0) {
					from[ny * w + nx] = c + 1;
					queue[tail++] = ny * w + nx;
				}
			}
		}
	}

	public void addHero(Hero h) {
		if (!actors.contains(h)) actors.add(h);
	}

	/** Adds an Npc to the drawn actors; a trap gets its sprite back, a finished encounter is hidden. */
	public void addNpc(Npc n) {
		if (n.typeId == 906 && n.sprite == null) n.sprite = new AnimatedSprite(new AssetBundle("/npc/906.j10"));
		if (n.done) n.hidden = true;
		if (!actors.contains(n)) actors.add(n);
	}

	/** After a script slot change: an actor holding a slot is drawn, a released one (scriptSlot -1) is not. */
	public void refreshActor(Unit u) {
		if (u.scriptSlot == -1 && u != game.player) actors.remove(u);
		else if (!actors.contains(u)) actors.add(u);
	}

	/** Index in actors of box id, or -1 (also for a box-kind actor that has no B record, i.e. no loot). */
	public int findBox(int id) {
		if (box(id) == null) return -1;
		for (int i = 0; i < actors.size(); i++) {
			Unit u = (Unit) actors.elementAt(i);
			if (u.id == id && (u.kind == 3 || u.kind == 4)) return i;
		}
		return -1;
	}

	/** The B record of box id, or null. */
	private String box(int id) {
		for (int i = mapData.length + 1; i < lines.length; i++) {
			if (lines[i].charAt(0) == 'B' && num(lines[i], 1) == id) return lines[i];
		}
		return null;
	}

	/** Fills loot with the contents of box id (its B record) and marks the box opened for good. */
	public void rollLoot(int id) {
		loot = new ObjectList();
		String r = box(id);
		for (int j = 4; r != null && field(r, j + 1).length() > 0; j += 2) loot.add(new int[]{num(r, j), num(r, j + 1)});
		int b = findBox(id);
		if (b < 0) return;
		Npc n = (Npc) actors.elementAt(b);
		n.status = 1;
		MapObject m = record(actors);
		int k = cell(m, n);
		if (k >= 0) m.cleared[k] = true;
	}

	/** The MapObject of the current map; made from the encounter and box cells of l if there is none. */
	private MapObject record(ObjectList l) {
		for (int i = 0; i < mapObjects.size(); i++) {
			MapObject m = (MapObject) mapObjects.elementAt(i);
			if (m.mapName.equals(mapName)) return m;
		}
		MapObject m = new MapObject(mapName);
		int[] c = new int[l.size() * 2];
		int k = 0;
		for (int i = 0; i < l.size(); i++) {
			Object o = l.elementAt(i);
			if (o instanceof Npc && (((Npc) o).kind == 2 || ((Npc) o).kind == 3)) {
				c[k++] = (((Npc) o).x1 + ((Npc) o).x2) / 32;
				c[k++] = (((Npc) o).y1 + ((Npc) o).y2) / 32;
			}
		}
		m.coords = new int[k];
		System.arraycopy(c, 0, m.coords, 0, k);
		m.cleared = new boolean[k / 2];
		mapObjects.add(m);
		return m;
	}

	/** Index of n's cell (tile of the middle of x1..x2, y1..y2, as GameCanvas.updateBattle tests it) in m, or -1. */
	private static int cell(MapObject m, Npc n) {
		for (int i = 0; (n.kind == 2 || n.kind == 3) && i < m.cleared.length && 2 * i + 1 < m.coords.length; i++) {
			if (m.coords[2 * i] == (n.x1 + n.x2) / 32 && m.coords[2 * i + 1] == (n.y1 + n.y2) / 32) return i;
		}
		return -1;
	}

	/** New Npc of record r (id = field 1) with position fields p, p+1; x1..x2, y1..y2 start on that point. */
	private static Npc npc(String r, int type, int kind, int p) {
		Npc n = new Npc(num(r, 1), type);
		n.kind = kind;
		n.posX = n.x1 = n.x2 = tileToPixelX(num(r, p));
		n.posY = n.y1 = n.y2 = tileToPixelY(num(r, p + 1));
		return n;
	}

	/** Offset of field i of a record, past the end if it has fewer fields. */
	private static int at(String s, int i) {
		int a = 0;
		for (; i > 0 && a <= s.length(); i--) {
			int b = s.indexOf(' ', a);
			a = b < 0 ? s.length() + 1 : b + 1;
		}
		return a;
	}

	private static String field(String s, int i) {
		int a = at(s, i), b = a > s.length() ? -1 : s.indexOf(' ', a);
		return a > s.length() ? "" : s.substring(a, b < 0 ? s.length() : b);
	}

	/** Fields i.. to the end of the line. */
	private static String rest(String s, int i) {
		int a = at(s, i);
		return a > s.length() ? "" : s.substring(a).trim();
	}

	private static int num(String s, int i) {
		return Integer.parseInt(field(s, i));
	}
}
