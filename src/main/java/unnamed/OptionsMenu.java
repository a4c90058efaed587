/*
 * Shows a settings screen with sound, vibration and effects toggles plus a clear-records row,
 * either standalone or as an overlay during play. The constructor builds arrow sprites and picks
 * layout tables for a 360-pixel-wide screen or any other width. Outside play it also paints the
 * background sprite and back label once into an offscreen image. render draws each frame and then
 * passes its key bitmask to handleKeys; handlePointer turns taps into the same actions. Both flip
 * static flags in GameCanvas2 and report back through finished, backPressed, closeRequested and
 * GameCanvas2.nextState. As an ImageSource it maps each .anu name to the PNG it draws from.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionsMenu implements ImageSource {
	private Image backgroundImage;
	private SpriteObject arrowLeft;
	private SpriteObject arrowRight;
	private SpriteObject rightSoftKey;
	private int[][] itemPositions;
	private int flashTick;
	private int selectedIndex;
	public boolean finished;
	public boolean backPressed;
	public boolean closeRequested;
	private boolean inGame;
	private int lastIndex;
	private int firstIndex;
	private static String[] menuLabels = {"声音设定", "震动设定", "特效开关", "清除记录"};

	/**
	 * lastIndex bounds the selection wrap in handleKeys, so in play only rows 0 to 2 can be chosen
	 * and row 3 exists only on the standalone screen.
	 */
	public OptionsMenu(boolean paramBoolean) {
		inGame = paramBoolean;
		if (paramBoolean) {
			firstIndex = 0;
			lastIndex = 2;
		} else {
			firstIndex = 0;
			lastIndex = 3;
		}
		selectedIndex = 0;
		MeshBuffer localMeshBuffer = AnimationLoader.loadAnimation("/arrow_left.anu", true, this);
		this.arrowLeft = new SpriteObject(localMeshBuffer, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
		this.arrowLeft.setSequence(0);
		this.arrowLeft.loop = 0;
		localMeshBuffer = AnimationLoader.loadAnimation("/arrow_right.anu", true, this);
		this.arrowRight = new SpriteObject(localMeshBuffer, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
		this.arrowRight.setSequence(0);
		this.arrowRight.loop = 0;
		// Each entry is the x,y of a row label, and the on/off marker is drawn 60 pixels to its
		// right. The standalone branch below replaces this table with its own.
		this.itemPositions = new int[][]{{130, 135}, {130, 165}, {130, 195}, {145, 225}};
		if (GameCanvas2.screenWidth == 360) {
			this.itemPositions = new int[][]{{170, 135}, {170, 165}, {170, 195}, {185, 225}};
		}
		if (!this.inGame) {
			localMeshBuffer = AnimationLoader.loadAnimation("/UI_Options.anu", false, this);
			SpriteObject localSpriteObject1 = new SpriteObject(localMeshBuffer, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
			localSpriteObject1.setSequence(0);
			localSpriteObject1.loop = -1;
			// The background sprite and back label never change, so they are painted once here and
			// render only blits this image each frame.
			this.backgroundImage = Image.createImage(GameCanvas2.screenWidth, GameCanvas2.screenHeight);
			Graphics localGraphics = this.backgroundImage.getGraphics();
			localSpriteObject1.paint(localGraphics);

			int j = 190;
			int k = 306;
			if (GameCanvas2.screenWidth == 360) {
				j = 310;
				k = 626;
			}
			GameCanvas2.textRenderer.drawShadowedText(localGraphics, "返回", j, k, 40, 14, false, 16777215);
			this.itemPositions = new int[][]{{80, 95}, {80, 125}, {80, 155}, {93, 185}};
			if (GameCanvas2.screenWidth == 360) {
				this.itemPositions = new int[][]{{140, 235}, {140, 265}, {140, 295}, {153, 325}};
			}

			localMeshBuffer = AnimationLoader.loadAnimation("/UI_RightSoft.anu", true, this);
			this.rightSoftKey = new SpriteObject(localMeshBuffer, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
			this.rightSoftKey.setSequence(0);
			this.rightSoftKey.loop = -1;
		}
	}

	public final void render(Graphics paramGraphics, int paramInt) {
		if (!this.inGame) {
			paramGraphics.drawImage(this.backgroundImage, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2, 3);
			this.rightSoftKey.drawAt(paramGraphics, GameCanvas2.screenWidth - 8, GameCanvas2.screenHeight - 9);
			// After the back key, the soft-key sprite keeps advancing. The screen finishes with
			// nextState 6 only once it reaches its last frame, so the press animation plays out
			// first.
			if (this.backPressed) {
				if (this.rightSoftKey.frame >= this.rightSoftKey.frameCount - 1) {
					GameCanvas2.nextState = 6;
					this.finished = true;
				}
				this.rightSoftKey.advance();
			}
		}
		for (int i = 0; i < menuLabels.length; i++) {
			// Row 3 is hidden in play. In play the selected row's colour differs from the others,
			// while outside play every label uses one colour.
			if (i != 3 || !this.inGame) {
				int j = 16777215;
				if (this.inGame) {
					j = 59135;
					if (i == this.selectedIndex) {
						j = 16777215;
					}
				}
				GameCanvas2.textRenderer.drawCachedText(paramGraphics, menuLabels[i], this.itemPositions[i][0], this.itemPositions[i][1], 50, 20, true, j, 20);
				String str1 = "";
				if (i == 0) {
					str1 = GameCanvas2.musicEnabled ? "<开>" : "<关>";
				} else if (i == 1) {
					str1 = GameCanvas2.vibrateEnabled ? "<开>" : "<关>";
				} else if (i == 2) {
					str1 = GameCanvas2.effectsEnabled ? "<开>" : "<关>";
				}
				if (i != 3) {
					int k = 16777215;
					if (this.inGame) {
						k = 59135;
						if (i == this.selectedIndex) {
							k = 16777215;
						}
					}
					GameCanvas2.textRenderer.drawCachedText(paramGraphics, str1, this.itemPositions[i][0] + 60, this.itemPositions[i][1], 30, 20, true, k, 20);
				}
				if (this.selectedIndex == i) {
					int midY;
					if (!this.inGame) {
						midY = this.itemPositions[i][1];
						int[] offsets = {-6, -4, 22, 24};
						int lightColor = 295676;
						int darkColor = 5041916;
						// flashTick cycles from 0 to 29. Ticks 0 to 14 keep the first colour pair
						// and 15 to 29 swap it, so the outer lines (offsets -6 and 24) and inner
						// lines (-4 and 22) trade colours every 15 frames.
						if ((this.flashTick < 0) || (this.flashTick >= 15)) {
							if ((this.flashTick >= 15) && (this.flashTick < 30)) {
								lightColor = 5041916;
								darkColor = 295676;
							}
						}
						for (int line = 0; line < 4; line++) {
							if ((line == 0) || (line == 3)) {
								paramGraphics.setColor(lightColor);
							} else {
								paramGraphics.setColor(darkColor);
							}
							paramGraphics.drawLine(0, midY + offsets[line], GameCanvas2.screenWidth, midY + offsets[line]);
						}
						this.flashTick += 1;
						if (this.flashTick == 30) {
							this.flashTick = 0;
						}
					}
					int[][] arrowPositions;
					if (this.inGame) {
						arrowPositions = new int[][]{{115, 143, 229, 143}, {115, 173, 229, 173}, {115, 203, 229, 203}, {115, 233, 229, 233}};
						if (GameCanvas2.screenWidth == 360) {
							arrowPositions = new int[][]{{155, 143, 269, 143}, {155, 173, 269, 173}, {155, 203, 269, 203}, {155, 233, 269, 233}};
						}
					} else {
						arrowPositions = new int[][]{{15, 105, 225, 105}, {15, 135, 225, 135}, {15, 165, 225, 165}, {15, 195, 225, 195}};
						if (GameCanvas2.screenWidth == 360) {
							arrowPositions = new int[][]{{15, 245, 345, 245}, {15, 275, 345, 275}, {15, 305, 345, 305}, {15, 335, 345, 335}};
						}
					}
					this.arrowLeft.drawAt(paramGraphics, arrowPositions[this.selectedIndex][0], arrowPositions[this.selectedIndex][1]);
					this.arrowRight.drawAt(paramGraphics, arrowPositions[this.selectedIndex][2], arrowPositions[this.selectedIndex][3]);
					this.arrowLeft.advance();
					this.arrowRight.advance();
				}
			}
		}
		// Keys are handled after drawing, so a selection change appears from the next frame.
		handleKeys(paramInt);
	}

	/**
	 * The bits match those GameEngine.onKeyEvent sets, and several can act in one call. 0x1000 and
	 * 0x2000 move the selection with wrap-around (up from row 0 goes to lastIndex). 0x4000 and
	 * 0x8000 both flip the selected row's setting, 0x10000 on row 3 opens the clear-records dialog
	 * state, 0x800000 starts the back animation, and 0x400000 closes only the in-game overlay.
	 * Each branch calls clearKeys so one press acts once. Changes to visible text clear the text
	 * image cache so labels are redrawn.
	 */
	private void handleKeys(int paramInt) {
		if ((paramInt & 0x1000) != 0) {
			GameEngine.clearKeys();
			GameCanvas2.textRenderer.imageCache.clear();
			this.selectedIndex -= 1;
			if (this.selectedIndex < 0) {
				this.selectedIndex = this.lastIndex;
			}
		}
		if ((paramInt & 0x2000) != 0) {
			GameEngine.clearKeys();
			GameCanvas2.textRenderer.imageCache.clear();
			this.selectedIndex += 1;
			if (this.selectedIndex > this.lastIndex) {
				this.selectedIndex = 0;
			}
		}
		if ((paramInt & 0x4000) != 0)  {
			GameEngine.clearKeys();
			GameCanvas2.textRenderer.imageCache.clear();
			if (this.selectedIndex != 3) {
				switch (this.selectedIndex) {
				case 0:
					// soundManager.enabled follows the music flag, and switching it off also
					// releases the sound manager.
					GameCanvas2.musicEnabled = (!GameCanvas2.musicEnabled);
					GameCanvas2.soundManager.enabled = GameCanvas2.musicEnabled;
					if (!GameCanvas2.musicEnabled) {
						GameCanvas2.soundManager.release();
					}
					break;
				case 1:
					GameCanvas2.vibrateEnabled = (!GameCanvas2.vibrateEnabled);
					break;
				case 2:
					GameCanvas2.effectsEnabled = (!GameCanvas2.effectsEnabled);
					break;
				}
			}
		}
		if ((paramInt & 0x8000) != 0) {
			GameEngine.clearKeys();
			GameCanvas2.textRenderer.imageCache.clear();
			if (this.selectedIndex != 3) {
				switch (this.selectedIndex) {
				case 0:
					GameCanvas2.musicEnabled = (!GameCanvas2.musicEnabled);
					GameCanvas2.soundManager.enabled = GameCanvas2.musicEnabled;
					if (!GameCanvas2.musicEnabled) {
						GameCanvas2.soundManager.release();
					}
					break;
				case 1:
					GameCanvas2.vibrateEnabled = (!GameCanvas2.vibrateEnabled);
					break;
				case 2:
					GameCanvas2.effectsEnabled = (!GameCanvas2.effectsEnabled);
					break;
				}
			}
		}
		if ((paramInt & 0x10000) != 0) {
			GameEngine.clearKeys();
			if (this.selectedIndex == 3) {
				// pendingDialogState 8, dialogArg 2 and nextState 18 are set together, and
				// finished tells the owner to leave this screen.
				GameCanvas2.pendingDialogState = 8;
				GameCanvas2.dialogArg = 2;
				GameCanvas2.nextState = 18;
				this.finished = true;
			}
		}
		if ((paramInt & 0x800000) != 0) {
			GameEngine.clearKeys();
			this.backPressed = true;
		}
		if ((paramInt & 0x400000) != 0) {
			GameEngine.clearKeys();
			if (this.inGame) {
				this.closeRequested = true;
			}
		}
	}

	/**
	 * Rows are 30-pixel bands starting 6 pixels above row 0's label. Outside play on a 240-wide
	 * screen, row 0 covers y 90 to 118 and row 1 covers y 120 to 148. On the selected row, x 1 to
	 * 29 acts as bit 0x4000 and x 211 to 239 as 0x8000, and both toggle the setting. Any other tap
	 * selects the row, and tapping an already-selected row 3 opens the clear-records state. In
	 * play only three rows are tested, and the zones shift, for example to x 68 to 166 and 261 to
	 * 359 on a 360-wide screen.
	 */
	public final void handlePointer(int paramInt1, int paramInt2) {
		int i = this.itemPositions[0][1] - 6;
		int j = 30;
		int k = 0;
		int m = 4;
		if (this.inGame) {
			m = 3;
			j = 25;
			k = 105;
			if (GameCanvas2.screenWidth == 360) {
				j = 100;
				k = 67;
			}
		}
		for (int n = 0; n < m; n++) {
			if ((paramInt2 > i + n * 30) && (paramInt2 < i + (n + 1) * 30)) {
				if ((paramInt1 > k) && (paramInt1 < k + j) && (n == this.selectedIndex)) {
					handleKeys(16384);
				} else if ((paramInt1 > GameCanvas2.screenWidth - j) && (paramInt1 < GameCanvas2.screenWidth) && (n == this.selectedIndex)) {
					handleKeys(32768);
				} else {
					if ((this.selectedIndex == 3) && (n == 3)) {
						GameCanvas2.pendingDialogState = 8;
						GameCanvas2.dialogArg = 2;
						GameCanvas2.nextState = 18;
						this.finished = true;
					}
					this.selectedIndex = n;
					GameCanvas2.textRenderer.imageCache.clear();
				}
			}
		}
	}

	/**
	 * Returns null for unknown names or indexes. Only UI_Options has several images, chosen by
	 * index 0 to 2.
	 */
	private static String getImagePath(String paramString, int paramInt) {
		String str = null;
		if (paramString.equals("/UI_Options.anu")) {
			switch (paramInt) {
			case 0:
				str = "/ui_screenbg.png";
				break;
			case 1:
				str = "/UI_Module.png";
				break;
			case 2:
				str = "/UI_Title.png";
				break;
			}
		} else if ((paramString.equals("/arrow_left.anu")) || (paramString.equals("/arrow_right.anu"))) {
			str = "/arrow.png";
		} else if ((paramString.equals("/UI_RightSoft.anu")) || (paramString.equals("/UI_LeftSoft.anu"))) {
			str = "/UI_Module.png";
		}
		return str;
	}

	public final Image[] loadFrames(String paramString, int paramInt1, int paramInt2) {
		String str = getImagePath(paramString, paramInt1);
		return AnimationLoader.loadImages(str);
	}

	/**
	 * The index picks the file and the next four values go to loadImageTiles. The last argument is
	 * not used.
	 */
	public final Image[] loadSlicedFrames(String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6) {
		String str = getImagePath(paramString, paramInt1);
		return AnimationLoader.loadImageTiles(str, paramInt2, paramInt3, paramInt4, paramInt5);
	}
}
