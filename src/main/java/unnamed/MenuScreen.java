/*
 * Runs a ten-entry wrapping main menu. The first paint call only loads its sprites and images.
 * Each later call slides the option column in from the right, draws five rows centred on the
 * selection, animates the arrows and passes the key state to handleKeys. handleKeys moves the
 * selection or, on confirm, sets finished and writes the next state and related values into
 * GameCanvas2's static fields. pointerPressed turns taps on strips of the column into the same key
 * bits, and the two ImageSource methods supply each animation's PNG by path.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements ImageSource {
	public SpriteObject upArrow;
	public SpriteObject downArrow;
	private GameData game;
	public Image background;
	public Image optionBackground;
	public int optionBackgroundWidth;
	public Image optionName;
	public Image optionNameUnchecked;
	public Image optionIconUnchecked;
	public int optionNameWidth;
	public int optionNameFrameHeight;
	public int optionNameUncheckedWidth;
	public int optionNameUncheckedFrameHeight;
	public int optionIconFrameWidth;
	public int optionIconHeight;
	/**
	 * Kept in 0..frameCount-1 by handleKeys; it also picks the cursor sequence and the highlighted
	 * optionName frame.
	 */
	public int selected;
	/**
	 * Arrow press feedback: 0 none, 1 up, 2 down; paint sets it back to 0 once the nudge has
	 * shown.
	 */
	public int pendingDirection;
	/**
	 * Counts down once per menu paint; while it is positive the column is drawn shifted right and
	 * the arrows are hidden. It must still be 4 when the loading paint divides by it.
	 */
	public int slideFrames = 4;
	/**
	 * Replaced at load time by the option background width divided by slideFrames.
	 */
	public int optionFrameWidth = 30;
	/**
	 * Number of menu entries, which is also the number of frames stacked vertically in the name
	 * strips and side by side in the icon strip.
	 */
	public int frameCount = 10;
	public SpriteObject cursor;
	public boolean finished;
	private Random random = new Random();
	/**
	 * 0 until the first paint has loaded everything.
	 */
	public int initialized;
	/**
	 * Paints counted since the arrow nudge began.
	 */
	public int animTick;

	public MenuScreen(GameData game) {
		this.game = game;
	}

	public final void paint(Graphics g, int keyState) {
		// The loading call draws only a notice and returns without drawing the menu or reading
		// keys, so a key held during it is not handled.
		if (this.initialized == 0) {
			g.setClip(0, 0, GameCanvas2.screenWidth,
					GameCanvas2.screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas2.screenWidth,
					GameCanvas2.screenHeight);
			g.setColor(0xFFFFFF);
			g.drawString("\u88C5\u8F7D\u4E2D\u2026\u2026",
					GameCanvas2.screenWidth / 2,
					GameCanvas2.screenHeight / 2 - 10, 17);
			// Passing this as the ImageSource lets the path-to-PNG mapping below supply the frame
			// images.
			MeshBuffer upBuf = AnimationLoader.loadAnimation(
					"/arrow_up.anu", true, this);
			this.upArrow = new SpriteObject(upBuf,
					GameCanvas2.screenWidth / 2,
					GameCanvas2.screenHeight / 2);
			this.upArrow.setSequence(0);
			this.upArrow.loop = 0;
			MeshBuffer downBuf = AnimationLoader.loadAnimation(
					"/arrow_down.anu", true, this);
			this.downArrow = new SpriteObject(downBuf,
					GameCanvas2.screenWidth / 2,
					GameCanvas2.screenHeight / 2);
			this.downArrow.setSequence(0);
			this.downArrow.loop = 0;
			MeshBuffer cursorBuf = AnimationLoader.loadAnimation(
					"/mainmenuicon.anu", true, this);
			this.cursor = new SpriteObject(cursorBuf,
					GameCanvas2.screenWidth / 2,
					GameCanvas2.screenHeight / 2);
			this.cursor.setSequence(this.selected);
			this.cursor.loop = 0;
			this.background = ResourceStore.loadImage("bg");
			this.optionBackground = ResourceStore
					.loadImage("optionbg");
			this.optionBackgroundWidth = this.optionBackground.getWidth();
			// Slide step per paint: a 120-pixel-wide background divided by 4 gives 30 pixels.
			this.optionFrameWidth = this.optionBackground.getWidth()
					/ this.slideFrames;
			this.optionName = ResourceStore.loadImage("option_name");
			this.optionNameUnchecked = ResourceStore
					.loadImage("optionname_unchecked");
			this.optionNameWidth = this.optionName.getWidth();
			// Each name strip holds frameCount frames stacked vertically, so one frame is a tenth
			// of the strip height.
			this.optionNameFrameHeight = this.optionName.getHeight()
					/ this.frameCount;
			this.optionNameUncheckedWidth = this.optionNameUnchecked
					.getWidth();
			this.optionNameUncheckedFrameHeight = this.optionNameUnchecked
					.getHeight() / this.frameCount;
			this.optionIconUnchecked = ResourceStore
					.loadImage("optionicon_unchecked");
			this.optionIconFrameWidth = this.optionIconUnchecked.getWidth()
					/ this.frameCount;
			this.optionIconHeight = this.optionIconUnchecked.getHeight();
			this.initialized = 1;
			return;
		}

		// Decremented before drawing, so the first menu paint already uses 3: with a 30-pixel
		// step, bgDrawX is screenWidth+90, then +60, +30, and after that screenWidth.
		if (this.slideFrames > 0) {
			this.slideFrames--;
		}

		g.drawImage(this.background, GameCanvas2.screenWidth / 2,
				GameCanvas2.screenHeight / 2, 3);
		int arrowX = 180;
		int[] upArrowYs = { 20, 25 };
		int[] downArrowYs = { 218, 213 };

		// Positions are fixed for two layouts: the defaults and a 360-pixel-wide screen.
		if (GameCanvas2.screenWidth == 360) {
			arrowX = 300;
			upArrowYs = new int[] { 150, 155 };
			downArrowYs = new int[] { 385, 380 };
		}

		int drawUpArrowY = upArrowYs[1];
		int drawDownArrowY = downArrowYs[1];

		// The nudge lasts two paints. animTick goes from 0 to 1 and then 1 to 2 while the arrow
		// sits at its pressed y. The third paint sees 2, restores the resting y and clears the
		// state.
		if (this.pendingDirection == 1) {
			drawUpArrowY = upArrowYs[0];

			if (this.animTick >= 2) {
				drawUpArrowY = upArrowYs[1];
				this.pendingDirection = 0;
				this.animTick = 0;
			} else {
				this.animTick++;
			}
		} else if (this.pendingDirection == 2) {
			drawDownArrowY = downArrowYs[0];

			if (this.animTick >= 2) {
				drawDownArrowY = downArrowYs[1];
				this.pendingDirection = 0;
				this.animTick = 0;
			} else {
				this.animTick++;
			}
		}

		// Arrows are drawn only after the slide-in ends, but their animations advance on every
		// paint.
		if (this.slideFrames == 0) {
			this.upArrow.drawAt(g, arrowX, drawUpArrowY);
			this.downArrow.drawAt(g, arrowX, drawDownArrowY);
		}

		this.upArrow.advance();
		this.downArrow.advance();
		int itemSpacing = 30;
		int menuY = 50;

		if (GameCanvas2.screenWidth == 360) {
			itemSpacing = 40;
			menuY = 180;
		}

		int bgDrawX = 0;
		int menuIconIdx = -2;

		// i counts five rows while menuIconIdx runs from -2 to 2 as each row's offset from the
		// selection. Row 2 is the selected one and is drawn after the loop.
		for (int i = 0; i < 5; menuIconIdx++) {
			if (this.slideFrames > 0) {
				bgDrawX = GameCanvas2.screenWidth
						+ this.slideFrames * this.optionFrameWidth;
			} else {
				bgDrawX = GameCanvas2.screenWidth;
			}

			// Anchor 24 is TOP|RIGHT, so bgDrawX is the right edge of the column.
			g.drawImage(this.optionBackground, bgDrawX, menuY, 24);
			// Adding frameCount keeps the remainder non-negative: selected 0 with offset -2 gives
			// (0-2+10)%10 = 8, which wraps to the entry at the far end.
			int itemIdx = (this.selected + menuIconIdx + this.frameCount)
					% this.frameCount;

			if (i != 2) {
				GraphicsUtil.drawImageClipped(g, bgDrawX - 16,
						menuY + 2, this.optionNameUnchecked, 0, itemIdx
								* this.optionNameUncheckedFrameHeight,
						this.optionNameUncheckedWidth,
						this.optionNameUncheckedFrameHeight, 24);
				GraphicsUtil.drawImageClipped(g, bgDrawX
								- this.optionBackgroundWidth - 10, menuY + 1,
						this.optionIconUnchecked, itemIdx * this.optionIconFrameWidth, 0,
						this.optionIconFrameWidth, this.optionIconHeight, 24);
			}

			menuY += itemSpacing;
			i++;
		}

		// After five rows menuY is start+5*spacing; going back three rows lands on the middle row,
		// start+2*spacing. bgDrawX keeps the last row's value, which is the same for every row.
		menuY -= itemSpacing * 3;
		GraphicsUtil.drawImageClipped(g, bgDrawX - 4,
				menuY - 1, this.optionName, 0, this.selected * this.optionNameFrameHeight,
				this.optionNameWidth, this.optionNameFrameHeight, 24);
		this.cursor.drawAt(g, bgDrawX - this.optionBackgroundWidth - 16,
				menuY + 11);
		this.cursor.advance();
		// Keys are read after drawing, so a change appears on the next paint.
		this.handleKeys(keyState);
	}

	/**
	 * Bit 4096 moves up, 8192 moves down and 65536 confirms; each clears the engine's keys.
	 * Several of these bits can act in one call.
	 */
	public void handleKeys(int keyState) {
		if ((keyState & 4096) != 0) {
			GameEngine.clearKeys();
			this.selected--;
			this.pendingDirection = 1;

			// Wraps both ways, so moving up from 0 selects 9 and moving down from 9 selects 0.
			if (this.selected < 0) {
				this.selected = this.frameCount - 1;
			}

			this.cursor.setSequence(this.selected);
			this.cursor.loop = 0;
		}

		if ((keyState & 8192) != 0) {
			GameEngine.clearKeys();
			this.selected++;
			this.pendingDirection = 2;

			if (this.selected > this.frameCount - 1) {
				this.selected = 0;
			}

			this.cursor.setSequence(this.selected);
			this.cursor.loop = 0;
		}

		// Confirm always sets finished and stops the sound, even for a selection that no case
		// handles.
		if ((keyState & 65536) != 0) {
			GameEngine.clearKeys();
			this.finished = true;

			switch (this.selected) {
			case 0:
				// Starts as {0}, so track 0 is always a candidate and the pick never hits an empty
				// array. Tracks 1 up to raceLevelCount - raceBase - 1 are added when their unlock
				// flag is non-zero.
				int[] validIndices = new int[1];
				int i = 1;

				while (i
						< this.game.raceLevelCount - GameData.raceBase) {
					if (this.game.unlockFlags[i] != 0) {
						validIndices = GraphicsUtil.appendToArray(
								validIndices, i);
					}

					i++;
				}

				// nextInt() % length lies strictly between -length and length, so its absolute
				// value is always a valid index.
				int selectedIdx = Math.abs(this.random.nextInt()
						% validIndices.length);
				int selectedTrack = validIndices[selectedIdx];
				this.game.levelIndex = selectedTrack;
				i = 0;

				// Opponents for the chosen track fill raceCars from slot 1 on; slot 0 holds the
				// player's car.
				while (i < GameData.opponentCars[selectedTrack].length) {
					GameCanvas2.raceCars[i + 1] = GameData.opponentCars[selectedTrack][i];
					i++;
				}

				// Also starts as {0}; entries of carQueue from index 1 to length-2 that are not -1
				// are added. The first and last entries are never looked at.
				int[] ownedCars = new int[1];
				i = 1;

				while (i < this.game.carQueue.length - 1) {
					if (this.game.carQueue[i] != -1) {
						ownedCars = GraphicsUtil.appendToArray(
								ownedCars, this.game.carQueue[i]);
					}

					i++;
				}

				int carIdx = Math.abs(this.random.nextInt()
						% ownedCars.length);
				GameCanvas2.raceCars[0] = ownedCars[carIdx];
				GameCanvas2.resultKind = 2;
				GameCanvas2.nextState = -1;
				break;
			case 1:
				// Which state follows depends on whether introShown is still 0.
				if (this.game.introShown == 0) {
					GameCanvas2.nextState = 12;
				} else {
					GameCanvas2.nextState = 24;
				}

				GameCanvas2.resultKind = 0;
				break;
			case 2:
				GameCanvas2.nextState = 30;
				GameCanvas2.resultKind = 1;
				break;
			case 3:
				GameCanvas2.nextState = 28;
				break;
			case 4:
				GameCanvas2.nextState = 10;
				break;
			case 5:
				GameCanvas2.promptIndex = 0;
				GameCanvas2.nextState = 27;
				break;
			case 6:
				GameCanvas2.nextState = 8;
				break;
			case 7:
				GameCanvas2.nextState = 9;
				break;
			case 8:
				GameCanvas2.nextState = 20;
				break;
			case 9:
				GameCanvas2.dialogArg = 1;
				GameCanvas2.pendingDialogState = 6;
				GameCanvas2.nextState = 18;
				break;
			default:
				break;
			}

			GameCanvas2.soundManager.stop();
		}
	}

	/**
	 * A tap counts only when x lies strictly inside the column's width. In the default layout,
	 * y<50 acts as up, y>188 as down and 110<y<128 as confirm; any other tap does nothing.
	 */
	public final void pointerPressed(int x, int y) {
		int arrowMinX = GameCanvas2.screenWidth
				- this.optionBackgroundWidth;
		int arrowMaxX = GameCanvas2.screenWidth;
		int arrowTopY = 50;
		int arrowBottomY = 188;
		int dragThreshold = 110;

		if (GameCanvas2.screenWidth == 360) {
			arrowTopY = 180;
			arrowBottomY = 358;
			dragThreshold = 260;
		}

		if (x > arrowMinX && x < arrowMaxX && y > 0 && y < arrowTopY) {
			this.handleKeys(4096);
			return;
		}

		if (x > arrowMinX && x < arrowMaxX && y > arrowBottomY
				&& y < GameCanvas2.screenHeight) {
			this.handleKeys(8192);
			return;
		}

		if (x > arrowMinX && x < arrowMaxX && y > dragThreshold
				&& y < dragThreshold + 18) {
			this.handleKeys(65536);
		}
	}

	/**
	 * Both arrow animations share one PNG; any path not listed gives null.
	 */
	private static String getImagePath(String path) {
		String imagePath = null;

		if (path.equals("/arrow_up.anu")
				|| path.equals("/arrow_down.anu")) {
			imagePath = "/arrow_down.png";
		} else if (path.equals("/mainmenuicon.anu")) {
			imagePath = "/option_icon.png";
		}

		return imagePath;
	}

	/**
	 * The images depend only on the path; index and mode play no part in the lookup.
	 */
	public final Image[] loadFrames(String path, int index, int mode) {
		String imagePath = getImagePath(path);
		return AnimationLoader.loadImages(imagePath);
	}

	/**
	 * Sizes go to the tile loader unchanged; index and flags do not affect the result.
	 */
	public final Image[] loadSlicedFrames(String path, int index, int w, int h,
			int tileW, int tileH, int flags) {
		String imagePath = getImagePath(path);
		return AnimationLoader.loadImageTiles(imagePath, w, h, tileW, tileH);
	}
}
