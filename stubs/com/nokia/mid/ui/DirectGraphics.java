/*
 * Stand-in for the Nokia UI API's DirectGraphics (see DirectUtils): drawImage with the Nokia
 * manipulation flags, mapped onto MIDP 2 Sprite transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	/** Draws the whole image flipped and/or rotated counter-clockwise as the manipulation says. */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
		int ccw = manipulation & 0x1FF;
		if ((manipulation & FLIP_VERTICAL) != 0) {
			mirror = !mirror;
			ccw += 180;
		}
		int cw = (360 - ccw % 360) % 360;
		int transform;
		if (cw == 90)
			transform = mirror ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
		else if (cw == 180)
			transform = mirror ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
		else if (cw == 270)
			transform = mirror ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
		else
			transform = mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
}
