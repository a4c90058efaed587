/*
 * Shows a loading screen with a looping animation, a progress bar filled in proportion to a
 * percentage, and status text. It passes itself as the ImageSource when loading the animation. Its
 * loadFrames and loadSlicedFrames map the animation file name to an image path and load through
 * AnimationLoader. Screens 360 pixels wide get different fixed y positions for the bar and labels.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen implements ImageSource
{
	private SpriteObject loadingAnimation;

	private Image loadingBarBackground;

	private Image loadingBar;

	/**
	 * 字体
	 */
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	public LoadingScreen()
	{
		// Passing this makes the two load methods below the image supplier for this mesh.
		MeshBuffer mesh = AnimationLoader.loadAnimation("/loading.anu", true, this);

		// 实例化为精灵并设置位置
		loadingAnimation = new SpriteObject(mesh, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);

		// 设置精灵行为
		loadingAnimation.setSequence(0);

		// 默认 loop 选项
		loadingAnimation.loop = 1;

		loadingBarBackground = ResourceStore.loadImage("loadingbar_bg");
		loadingBar = ResourceStore.loadImage("loadingbar");
	}

	public final void paint(Graphics g, int percentage)
	{
		// 重置裁剪窗口
		g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);

		// 绘制加载器动画
		loadingAnimation.paint(g);
		// Advancing after painting means the next paint call shows the following frame.
		loadingAnimation.advance();

		// Bar y is 280 by default and 520 on 360-wide screens. The bar shows width*percentage/100
		// pixels, so a 240-wide bar at 50 shows 120.
		int yPosLoadingBar = 280;

		if (GameCanvas2.screenWidth == 360)
		{
			yPosLoadingBar = 520;
		}

		// 绘制加载条背景
		g.drawImage(loadingBarBackground, 0, yPosLoadingBar, Graphics.TOP | Graphics.LEFT);

		// 绘制加载条
		GraphicsUtil.drawImageClipped(g,
			0,
			yPosLoadingBar,
			loadingBar,
			0,
			0,
			loadingBar.getWidth() * percentage / 100,
			loadingBar.getHeight(),
			Graphics.TOP | Graphics.LEFT);

		// Label rows follow the same pattern: 252/295 by default, 490/540 on 360-wide screens.
		int yPosY = 252;
		if (GameCanvas2.screenWidth == 360)
		{
			yPosY = 490;
		}

		// 绘制加载信息
		g.setColor(0xffffff);
		g.setFont(font);
		String text = "读取中";
		g.drawString(text, GameCanvas2.screenWidth / 2, yPosY, Graphics.HCENTER | Graphics.TOP);

		yPosY = 295;
		if (GameCanvas2.screenWidth == 360)
		{
			yPosY = 540;
		}

		text = "请稍候";
		g.drawString(text, GameCanvas2.screenWidth / 2 - 35, yPosY, Graphics.LEFT | Graphics.TOP);

		// The dots appear only when percentage is a multiple of 20, so 40 shows them and 45 does
		// not.
		int dotCount = percentage % 20 == 0 ? 2 : 1;
		if (dotCount == 2)
		{
			g.drawString("……", GameCanvas2.screenWidth / 2 + 15, yPosY, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Only "/loading.anu" maps to an image; any other name gives null.
	 */
	private static String toImagePath(String animFilename)
	{
		String imagePath = null;

		if (animFilename.equals("/loading.anu"))
		{
			imagePath = "/loading.png";
		}

		return imagePath;
	}

	/**
	 * 加载所有预渲染图片图像
	 */
	public final Image[] loadFrames(String animFilename, int frameCount, int animCount)
	{
		return AnimationLoader.loadImages(toImagePath(animFilename));
	}

	/**
	 * 加载帧类型序列的动画
	 */
	public final Image[] loadSlicedFrames(String animFilename,
		int animIndex,
		int startIndex,
		int indexCount,
		int frameIndex,
		int frameCount,
		int qualityBits)
	{
		String imagePath = toImagePath(animFilename);
		// The same mapping as loadFrames applies, so sliced frames also come from "/loading.png".
		return AnimationLoader.loadImageTiles(imagePath, startIndex, indexCount, frameIndex, frameCount);
	}
}
