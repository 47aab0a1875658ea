package unnamed;

import dream.GameCanvas;

/**
 * A map NPC, an encounter symbol or a box. Per-type settings come from GameCanvas.npcData
 * (/script/npc_des.txt): groups of four shorts typeId, kind, canTurn (0/1), stationary (0/1).
 */
public class Npc extends Unit {
	/** Roaming box; the actor is put back at its midpoint. */
	public int x1;
	public int x2;
	public int y1;
	public int y2;
	/** Encounter state: disabled/hidden by the script, triggered once touched, pending until the battle ends, done after it. */
	public boolean disabled;
	public boolean triggered;
	public boolean hidden;
	public boolean pending;
	public boolean done;
	/** Lines to say; messages[0] is shown on talk. */
	public String[] messages;
	/** Set by GameCanvas.setNpcText. */
	public String dialogText;
	public int[][][] pathData;

	/** NPC of type typeId on script slot slot (the slot is also its id). */
	public Npc(int slot, int typeId) {
		this.id = slot;
		this.scriptSlot = slot;
		this.typeId = typeId;
		short[] d = GameCanvas.npcData;
		if (d != null) {
			for (int i = 0; i + 3 < d.length; i += 4) {
				if (d[i] == typeId) {
					kind = d[i + 1];
					canTurn = d[i + 2] != 0;
					stationary = d[i + 3] != 0;
					break;
				}
			}
		}
	}

	/** Clears the per-visit state after a map load; a finished encounter stays triggered. */
	public void reset() {
		nearby = false;
		selected = false;
		acting = false;
		frame = 0;
		moving = false;
		moveSteps = -1;
		path = null;
		arrived = 0;
		pending = false;
		triggered = done;
		if (x2 > x1 || y2 > y1) {
			posX = (x1 + x2) / 2;
			posY = (y1 + y2) / 2;
		}
	}

	/** The encounter was touched: it stops triggering and stands still until the battle is over. */
	public void activate() {
		triggered = true;
		setAction(0);
	}
}
