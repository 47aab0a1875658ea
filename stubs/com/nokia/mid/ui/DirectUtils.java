/*
 * Stand-in for the Nokia UI API's DirectUtils, a small working replacement written for this
 * project: only what dream.GameCanvas calls, doing the flips and rotations through MIDP's own
 * Graphics.drawRegion transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
	private DirectUtils() {
	}

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
