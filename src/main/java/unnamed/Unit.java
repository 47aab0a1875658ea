package unnamed;

/**
 * A map actor: base class of Hero and Npc. Position is in map pixels (tile = pixel / 16).
 * Directions are 0 = +y (down), 1 = -x, 2 = +x, 3 = -y. The sprite's animation index is the
 * direction (animations 0-3 of an actor bundle face down, left, right, up).
 */
public class Unit {
	public int posX;
	public int posY;
	public int direction;
	/** 0 idle, 1 walk, 12 facing the player, 14, 16 climb, 17 free move. */
	public int action;
	/** Animation index last given to the sprite. */
	public int animIndex;
	/** Loop mode passed to the sprite with every animation change. */
	public byte loopMode;
	public AnimatedSprite sprite;
	/** Actor / script id. */
	public int id;
	/** 0-999 NPC type (906 = trap), 1001-1999 hero. */
	public int typeId;
	/** 1 box opened, 2 poisoned, 7 cleared / dismissed. */
	public int status;
	/** Poison turns left. */
	public int poisonTurnsLeft;
	/** Face id (1001-1004) drawn by drawHeroLabel. */
	public int portrait;
	/** Script slot of the actor, -1 when free. */
	public int scriptSlot = -1;
	/** Per-frame scripted move delta. */
	public int moveX;
	public int moveY;
	/** Interaction target chosen by selectActor. */
	public boolean selected;
	/** 0 talk, 3 and 4 treasure box, other values select only. */
	public int kind;
	public boolean nearby;
	public boolean stationary;
	public boolean canTurn;
	/** Non-null when the actor has something to say. */
	public String dialog;
	/** Scripted action playback: frames[frame] goes to DialogBox.play. */
	public boolean acting;
	public int frame;
	public int[][] frames;
	/** Path of int[]{tileX, tileY} nodes, consumed from the end. */
	public ObjectList path;
	public int[] pathNode;
	public int targetX;
	public int targetY;
	/** 1 once the path destination is reached. */
	public int arrived;
	/** Linear scripted move from (startX, startY) to (destX, destY). */
	public int startX;
	public int startY;
	public int destX;
	public int destY;
	public int moveStep;
	/** Steps of the linear move, -1 when idle. */
	public int moveSteps = -1;
	public int moveType;
	public boolean moving;

	/** Sets the action; the sprite switches to the animation of the current direction if it changed. */
	public void setAction(int a) {
		boolean changed = a != action || animIndex != direction;
		action = a;
		animIndex = direction;
		if (changed && sprite != null) {
			sprite.setAnimation(animIndex, 0, loopMode);
		}
	}

	/** Sets the direction and turns the sprite. */
	public void setDirection(int d) {
		direction = d;
		animIndex = d;
		if (sprite != null) {
			sprite.setAnimation(animIndex, 0, loopMode);
		}
	}
}
