package unnamed;

import dream.GameCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** First screen: asks whether to turn the game music on (left soft key) or off (right soft key). */
public class SplashScreen {
	/** True once the player has answered. */
	public boolean finished;
	private int width, height;

	public SplashScreen(GameCanvas canvas, int w, int h) {
		width = w;
		height = h;
	}

	public void paint(Graphics g) {
		Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		g.setClip(0, 0, width, height);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		g.setFont(f);
		g.setColor(0);
		g.drawString("是否打开游戏音乐", width / 2, (height - f.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
		g.drawString("开启", 10, height - 10, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("关闭", width - 10, height - 10, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/** 4096 (left soft key, music on) or 8192 (right soft key, music off) ends the splash. */
	public void onSoundChoice(int keyFlag) {
		if (keyFlag == 4096 || keyFlag == 8192) finished = true;
	}
}
