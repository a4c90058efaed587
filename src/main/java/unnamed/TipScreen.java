/*
 * Shows one of eight tips as a modal panel. The constructor draws the panel animation, the confirm
 * label and the tip chosen by mode into an off-screen image once. paint then only covers the
 * screen with a tiled block and draws that image. A confirm key, or a tap on the button area, sets
 * finished. Mode 3 uses a taller panel, a different animation and a key icon, and modes above 2
 * lay out their text with TextWrapper instead of one shadowed-text call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TipScreen implements ImageSource {
	private Image tipBuffer;
	private Image alphaBlock;
	private int mode;
	public boolean finished;
	/**
	 * Indexed directly by mode, so mode must be 0 to 7. Texts from index 3 on contain '#' marks
	 * and go through TextWrapper.
	 */
	private static String[] tips = {
			"\u8FD9\u91CC\u53EF\u4EE5\u7528\u6BD4\u8D5B\u4E2D\u8FBE\u6210\u6210\u5C31\u6240\u83B7\u5F97\u7684\u6210\u5C31\u70B9\u6570\u6765\u89E3\u9501\u654C\u4EBA\uFF0C\u8FDB\u884C\u751F\u6B7B\u4E4B\u6218\u7684\u5DC5\u5CF0\u5BF9\u51B3\uFF01\u8D4C\u4E0A\u6781\u9053\u8F66\u795E\u7684\u8363\u8A89\uFF01",
			"\u8FD9\u91CC\u53EF\u4EE5\u7528\u6BD4\u8D5B\u4E2D\u8D62\u5F97\u7684\u91D1\u94B1\u5BF9\u81EA\u5DF1\u7231\u8F66\u7684\u96F6\u4EF6\u8FDB\u884C\u5347\u7EA7\uFF0C\u5347\u7EA7\u540E\u5C06\u6709\u66F4\u4F18\u5F02\u7684\u6027\u80FD\uFF01\u6BCF\u4E2A\u96F6\u4EF6\u90FD\u6709\u4E09\u7EA7\u54E6\uFF01",
			"\u8FD9\u91CC\u53EF\u4EE5\u67E5\u8BE2\u83B7\u5F97\u6210\u5C31\u7684\u65B9\u6CD5\u53CA\u83B7\u5F97\u60C5\u51B5\uFF0C\u8FBE\u6210\u6210\u5C31\u540E\u53EF\u4EE5\u8D62\u5F97\u76F8\u5E94\u7684\u8363\u8A89\u70B9\u6570\uFF0C\u6765\u6FC0\u6D3B\u6B7B\u4EA1\u7ADE\u6280\u573A\u7684\u5BF9\u624B\uFF01",
			"#\u6ce8\u610f\uff1a\u77ff\u6d1e\u6a21\u5f0f\u4e0b\u9700\u8981\u624b\u52a8\u6362\u6321\uff01#"
					+ "\u5f53                                \u4eea\u8868\u76d8          \u7684\u6307\u9488\u53d8\u4e3a#\u7eff\u8272#\u65f6\uff0c"
					+ "\u6309#\u65b9\u5411\u952e\u4e0a\u952e  #\u8fdb\u884c\u624b\u52a8\u6362\u6321\u3002"
					+ "\u53e6\u5916\uff0c\u672c\u5173\u8d5b\u8f66\u7684#\u65b9\u5411\u63a7\u5236#\u5b8c\u5168\u662f#\u81ea\u52a8#\u7684\u54e6\uff01",
			"\u8BF7\u6CE8\u610F#\u754C\u9762\u4E0B\u65B9#\u63D0\u793A\uFF0C\u5FEB\u901F\u6309\u4E0B#\u5BF9\u5E94#\u7684#\u6570\u5B57\u952E#\u624D\u80FD\u987A\u5229\u901A\u8FC7\u5C94\u8DEF\uFF0C"
					+ "\u5426\u5219\u53EF\u662F\u8981#\u7FFB\u8F66#\u7684\u54E6\uFF01",
			"\u60F3\u5728#\u6B7B\u4EA1\u8FFD\u9010\u8D5B#\u4E2D#\u53D6\u80DC#\uFF0C\u552F\u4E00\u6761\u4EF6\u5C31\u662F\u5728#\u5230\u8FBE\u7EC8\u70B9\u524D#\uFF0C"
					+ "\u628A\u6240\u6709\u5BF9\u624B\u8F66#\u649E\u98DE#\uFF01",
			"\u64CD\u4F5C\u5C0F\u63D0\u793A\uFF1A#\u5DE6\u53F3\u952E#\u53EF\u63A7\u5236\u8F66\u8F86#\u8F6C\u5411#\uFF0C#\u786E\u5B9A\u952E#\u53EF\u55B7\u5C04#\u6C2E\u6C14\u52A0\u901F#\uFF0C"
					+ "\u5168\u7A0B#\u81EA\u52A8\u52A0\u901F#\u3002",
			"\u8981\u60F3\u5728#\u7ADE\u901F\u8D5B#\u6A21\u5F0F\u4E2D#\u83B7\u80DC#\uFF0C\u4F60\u5C31\u5FC5\u987B\u8D85\u8D8A\u6240\u6709\u5BF9\u624B\uFF0C"
					+ "#\u7B2C\u4E00\u540D#\u5230\u8FBE\u7EC8\u70B9\uFF01" };

	/**
	 * bgH is the buffer height and msgY is how far the sprite is raised; both depend on mode 3 and
	 * on the 360-pixel-wide layout.
	 */
	public TipScreen(int mode) {
		String animFile = "UI_RefitTips.anu";
		Image buttonIcon = null;
		int msgY = 114;
		int bgH = 96;

		if (GameCanvas2.screenWidth == 360) {
			msgY = 280;
			bgH = 80;
		}

		this.mode = mode;
		if (this.mode == 3) {
			animFile = "UI_GameTips.anu";
			buttonIcon = ResourceStore.loadImage("key_up");
			msgY = 77;
			bgH = 174;

			if (GameCanvas2.screenWidth == 360) {
				msgY = 242;
				bgH = 158;
			}
		}

		MeshBuffer animMesh = AnimationLoader.loadAnimation("/" + animFile,
				true, this);
		SpriteObject infoSprite = new SpriteObject(animMesh,
				GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
		infoSprite.setSequence(0);
		infoSprite.loop = -1;
		// The buffer is screen-wide but only bgH tall, so the sprite, placed around the screen
		// centre, is raised by msgY to bring its panel into the buffer.
		tipBuffer = Image.createImage(GameCanvas2.screenWidth, bgH);
		Graphics buffG = tipBuffer.getGraphics();
		infoSprite.x = GameCanvas2.screenWidth / 2;
		infoSprite.y = GameCanvas2.screenHeight / 2 - msgY;
		infoSprite.paint(buffG);
		int btnX = 190;
		int btnY = 82;

		if (GameCanvas2.screenWidth == 360) {
			btnX = 310;
			btnY = 65;
		}

		if (this.mode == 3) {
			btnY = 160;

			if (GameCanvas2.screenWidth == 360) {
				btnY = 142;
			}
		}

		// The confirm label's 40x14 box moves lower for mode 3, matching the tap area in
		// pointerPressed.
		GameCanvas2.textRenderer.drawShadowedText(buffG, "\u786E\u5B9A", btnX,
				btnY, 40, 14, false, 0xFFFFFF);

		if (this.mode <= 2) {
			GameCanvas2.textRenderer.drawShadowedText(buffG, tips[this.mode],
					10, 5, GameCanvas2.screenWidth - 20, bgH - 10, true,
					0xFFFFFF);
		} else {
			// Passed as TextWrapper's last argument: 3 by default, or 6 when mode 3 has drawn the
			// key icon.
			int buttonImgGap = 3;

			if (this.mode == 3) {
				int iconX = 97;
				int iconY = 71;

				if (GameCanvas2.screenWidth == 360) {
					iconX = 169;
					iconY = 56;
				}

				buffG.drawImage(buttonIcon, iconX, iconY, 20);
				buttonImgGap = 6;
			}

			TextWrapper textWrapper = new TextWrapper(GameCanvas2.textRenderer);
			textWrapper.setText(tips[this.mode], 10, 15,
					GameCanvas2.screenWidth - 20, buttonImgGap);
			// The text is drawn with two colours, white and orange.
			textWrapper.drawText(buffG, 0xFFFFFF, 0xFF8800);
			textWrapper.clearText();
		}

		this.alphaBlock = ResourceStore.loadImage("alpha_block");
	}

	public final void paint(Graphics g, int keyState) {
		int arrowY = 130;

		if (GameCanvas2.screenWidth == 360) {
			arrowY = 240;
		}

		// The tiled block covers the whole screen before the panel goes on top.
		GraphicsUtil.tileImage(g, 0, 0, GameCanvas2.screenWidth,
				GameCanvas2.screenHeight, this.alphaBlock);
		// Anchor 3 centres the buffer horizontally and vertically on (screenWidth/2, arrowY).
		g.drawImage(this.tipBuffer, GameCanvas2.screenWidth / 2, arrowY, 3);
		this.handleKeys(keyState);
	}

	private void handleKeys(int keyState) {
		// Either key bit closes the tip.
		if ((keyState & 65536) != 0 || (keyState & 8388608) != 0) {
			GameEngine.clearKeys();
			this.finished = true;
		}
	}

	/**
	 * The hit box is strictly inside the rightmost 85 pixels and a 30-pixel band below ptrY; for
	 * example, in the default layout with mode 0 it is 158<y<188.
	 */
	public final void pointerPressed(int x, int y) {
		int ptrX = GameCanvas2.screenWidth - 85;
		int ptrY = 158;

		if (GameCanvas2.screenWidth == 360) {
			ptrY = 255;
		}

		// the taller mode-3 panel draws its button lower
		if (this.mode == 3) {
			ptrY = 195;

			if (GameCanvas2.screenWidth == 360) {
				ptrY = 295;
			}
		}

		if (x <= ptrX || x >= GameCanvas2.screenWidth || y <= ptrY
				|| y >= ptrY + 30) {
			return;
		}

		this.handleKeys(65536);
	}

	/**
	 * For either tips animation, index 0 gives the module image and index 1 the title image;
	 * anything else gives null.
	 */
	private static String getImagePath(String path, int index) {
		String imagePath = null;

		if (path.equals("/UI_RefitTips.anu")
				|| path.equals("/UI_GameTips.anu")) {
			switch (index) {
			case 0:
				imagePath = "/UI_Module.png";
				break;
			case 1:
				imagePath = "/UI_Title.png";
			}
		}

		return imagePath;
	}

	/**
	 * The result depends on path and index only.
	 */
	public final Image[] loadFrames(String path, int index, int mode) {
		String imagePath = getImagePath(path, index);
		return AnimationLoader.loadImages(imagePath);
	}

	/**
	 * Sizes go to the tile loader unchanged; flags do not affect the result.
	 */
	public final Image[] loadSlicedFrames(String path, int index, int w, int h,
			int tileW, int tileH, int flags) {
		String imagePath = getImagePath(path, index);
		return AnimationLoader.loadImageTiles(imagePath, w, h, tileW, tileH);
	}
}
