/*
 * Draws a prompt screen and handles its two soft keys. GameCanvas2.promptIndex picks which block
 * of text is drawn and what the right soft key does. The left soft key always sends a platform
 * request and then stops the engine. The right soft key either flags exitRequested and sets
 * GameCanvas2.nextState, or stops the engine.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ExitPrompt
{
	private Image image;

	public boolean exitRequested;

	/**
	 * Each row is indexed by GameCanvas2.promptIndex. Row 0 has two lines and row 1 has three.
	 */
	private static String[][] menuTexts = {
		{
			"你确定要访问游戏频道",
			"并退出游戏吗？"
		},
		{
			"更多精彩游戏",
			"尽在游戏频道",
			"gamechannel.example"
		}
	};

	public ExitPrompt()
	{
		image = ResourceStore.loadImage("last");
	}

	/**
	 * Drawing and key handling happen in the same call, so key presses act only when this prompt
	 * is painted.
	 */
	public final void paint(Graphics g, int keyMap)
	{
		// 绘制背景
		g.drawImage(image, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);

		// 绘制文本
		g.setColor(0xffffff);
		int textYPos = GameCanvas2.screenHeight / 2 - 50;
		for (int i = 0; i < menuTexts[GameCanvas2.promptIndex].length; i++)
		{
			g.drawString(menuTexts[GameCanvas2.promptIndex][i], GameCanvas2.screenWidth / 2, textYPos,
				Graphics.HCENTER | Graphics.TOP);
			textYPos += 30;
		}

		g.setColor(0xffffff);
		g.drawString("确定", 0, GameCanvas2.screenHeight, Graphics.LEFT | Graphics.BOTTOM);

		g.setColor(0xffffff);
		String rstr = "返回";
		if (GameCanvas2.promptIndex == 1)
		{
			rstr = "退出";
		}
		g.drawString(rstr, GameCanvas2.screenWidth, GameCanvas2.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);

		// 左软键
		if ((keyMap & 0x400000) != 0)
		{
			GameEngine.clearKeys();

			// Any exception from platformRequest is ignored, and the finally block still stops the
			// engine.
			try
			{
				GameEngine.midlet.platformRequest("http://gamechannel.example");
			}
			catch (Exception e)
			{

			}
			finally
			{
				GameEngine.stopRunning();
			}
		}

		// 右软键
		if ((keyMap & 0x800000) != 0)
		{
			GameEngine.clearKeys();

			// Prompt 0 sets the flag and moves to state 6 without stopping. Prompt 1 ends the
			// engine.
			if (GameCanvas2.promptIndex == 0)
			{
				this.exitRequested = true;
				GameCanvas2.nextState = 6;
			}
			else if (GameCanvas2.promptIndex == 1)
			{
				GameEngine.stopRunning();
			}
		}
	}
}
