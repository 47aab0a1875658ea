package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Plays the animations of an AssetBundle. An animation index past the end wraps around. Loop
 * mode 0 loops for ever; n > 0 plays the animation n times, then holds its last frame.
 */
public class AnimatedSprite {
	private AssetBundle bundle;
	private int animation;
	private int frame;
	private byte loop;
	private int playsLeft;

	public AnimatedSprite(AssetBundle bundle) {
		this.bundle = bundle;
	}

	private short[] frames(int anim) {
		short[][] a = bundle.animations;
		return a[(anim < 0 ? -anim : anim) % a.length];
	}

	private short[] rect(int anim) {
		return bundle.frames[frames(anim)[0]];
	}

	public void paint(Graphics g, int x, int y) {
		paint(g, x, y, animation, frame);
	}

	public void paint(Graphics g, int x, int y, int anim, int frame) {
		short[] f = frames(anim);
		short[] r = bundle.frames[f[(frame < 0 ? 0 : frame) % f.length]];
		if (bundle.image == null || r[2] <= 0 || r[3] <= 0) return;
		g.setClip(0, 0, 240, 320);
		g.drawRegion(bundle.image, r[0], r[1], r[2], r[3], Sprite.TRANS_NONE, x - r[4], y - r[5], Graphics.TOP | Graphics.LEFT);
	}

	public void nextFrame() {
		if (++frame < frames(animation).length) return;
		if (loop == 0 || --playsLeft > 0) frame = 0;
		else frame = frames(animation).length - 1;
	}

	public int getFrameCount(int anim) {
		return frames(anim).length;
	}

	public int getAnimation() {
		return animation;
	}

	public int getFrame() {
		return frame;
	}

	public void setAnimation(int anim, byte loop) {
		setAnimation(anim, 0, loop);
	}

	public void setAnimation(int anim, int frame, byte loop) {
		animation = anim;
		this.frame = frame % frames(anim).length;
		this.loop = loop;
		playsLeft = loop;
	}

	/** Starts animation anim from its first frame, keeping the loop mode. */
	public void changeAnimation(byte anim) {
		setAnimation(anim, 0, loop);
	}

	public int frameWidth(int anim) {
		return rect(anim)[2];
	}

	/** Height of the first frame above its anchor. */
	public int frameHeight(int anim) {
		return rect(anim)[5];
	}
}
