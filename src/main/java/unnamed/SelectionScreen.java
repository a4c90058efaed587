/*
 * Drives a two-item selection screen and acts as the ImageSource for its own animations. The
 * constructor loads arrow and soft-key animations through AnimationLoader, passing itself so that
 * the loader calls back toImagePath to map each .anu file to its image sheet. It also pre-renders
 * an 83x16 soft-key image with a label. handleKeys toggles selectedIndex between 0 and 1 and
 * raises fireRequested for the caller to act on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SelectionScreen implements ImageSource
{
	public SpriteObject leftArrow;
	public SpriteObject rightArrow;

	public int selectedIndex;

	public int counter;

	/**
	 * Each row is an x, y pair for one of the two items, indexed by selectedIndex.
	 */
	public int[][] itemPositions = { { 96, 182 }, { 96, 210 } };

	public boolean finished;

	public SpriteObject leftSoftKey;
	public Image softKeyImage;

	public boolean fireRequested;

	public Image alphaBlock;

	/**
	 * 背景
	 */
	public Image screenBackground;


	public SelectionScreen()
	{
		// Slices are requested, so the loader calls loadSlicedFrames for every frame.
		MeshBuffer mesh = AnimationLoader.loadAnimation("/arrow_left.anu", true, this);
		leftArrow = new SpriteObject(mesh, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
		leftArrow.setSequence(0);
		leftArrow.loop = 0;

		mesh = AnimationLoader.loadAnimation("/arrow_right.anu", true, this);
		rightArrow = new SpriteObject(mesh, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
		rightArrow.setSequence(0);
		rightArrow.loop = 0;

		alphaBlock = ResourceStore.loadImage("alpha_block");

		screenBackground = ResourceStore.loadImage("ui_screenbg");

		Image softKeyBackground = ResourceStore.loadImage("softkeybg");

		// The background is anchored at the image's bottom-right corner, so its bottom-right
		// aligns with that of the 83x16 image.
		softKeyImage = Image.createImage(83, 16);

		Graphics g = softKeyImage.getGraphics();

		// 绘制背景
		g.drawImage(softKeyBackground, softKeyImage.getWidth(), softKeyImage.getHeight(), Graphics.RIGHT | Graphics.BOTTOM);

		// 绘制文本
		String text = "确定";

		GameCanvas2.textRenderer.drawShadowedText(g,
			text,
			20,
			2,
			softKeyImage.getWidth() - 20,
			softKeyImage.getHeight() - 2,
			false,
			0xffffff);

		mesh = AnimationLoader.loadAnimation("/UI_LeftSoft.anu", true, this);
		leftSoftKey = new SpriteObject(mesh, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
		leftSoftKey.setSequence(0);
		leftSoftKey.loop = -1;

		// A 360-pixel-wide screen uses its own item coordinates instead of the defaults.
		if (GameCanvas2.screenWidth == 360)
		{
			itemPositions = new int[][] { { 156, 382 }, { 156, 410 } };
		}
	}

	public void handleKeys(int keyMap)
	{
		// Each handled mask clears the engine's keys, so one press is acted on only once.
		if ((keyMap & 0x410000) != 0)
		{
			GameEngine.clearKeys();
			fireRequested = true;
		}

		if ((keyMap & 0x1000) != 0)
		{
			// With two items, both direction masks wrap 0 to 1 and 1 to 0.
			selectedIndex = selectedIndex == 0 ? 1 : 0;
			GameEngine.clearKeys();
		}

		if ((keyMap & 0x2000) != 0)
		{
			selectedIndex = selectedIndex == 0 ? 1 : 0;
			GameEngine.clearKeys();
		}
	}

	private static String toImagePath(String animFilename)
	{
		String imagePath = null;

		// Any other file name maps to null.
		if (animFilename.equals("/arrow_left.anu") || animFilename.equals("/arrow_right.anu"))
		{
			imagePath = "/arrow.png";
		}
		else if (animFilename.equals("/UI_LeftSoft.anu"))
		{
			imagePath = "/UI_Module.png";
		}

		return imagePath;
	}

	/**
	 * 加载所有预渲染图片图像
	 */
	public final Image[] loadFrames(String animFilename, int frameCount, int animCount)
	{
		// Only the mapped sheet matters; the count arguments do not change the result.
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
		// The four index and count values are used as the crop rectangle, which loadAnimation
		// fills with a frame's x, y, width and height.
		return AnimationLoader.loadImageTiles(imagePath, startIndex, indexCount, frameIndex, frameCount);
	}
}
