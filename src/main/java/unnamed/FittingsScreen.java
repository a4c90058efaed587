/*
 * Drives a car-upgrade screen as a small state machine: states 0 and 1 show a tip and a car
 * picker, state 2 is the upgrade panel, and states 3 to 5 lay a purchase prompt, an
 * already-installed notice or a not-enough-money notice over that panel. drawScreen is called each
 * frame with an input bitmask; it paints the active state and passes input to handleKeyAction,
 * while handlePointerEvent turns taps into the same bit codes. State changes pair
 * releaseStateResources for the old state with loadStateResources for the new one, except that
 * entering and leaving the dialogs keeps the panel assets of state 2 loaded. Buying a part raises
 * the car's stat, flags the part as installed in GameData, deducts its price and saves money and
 * flags through ResourceStore.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Fittings / part-upgrade screen.
final public class FittingsScreen implements ImageSource
{
	/**
	 * Offscreen images built in state 2 from the animations in bgFileNames, one per name; index 0
	 * is the full-screen backdrop with the soft-key labels painted in, and index 1 is the side
	 * panel drawn twice as the two sliding pieces.
	 */
	private Image backImages[];
	/**
	 * Animation files for backImages, in the same order; imagePathFor maps each to the png its
	 * frames come from.
	 */
	private String[] bgFileNames = {
		"UI_RefitBg.anu", "UI_RefitRight.anu",};
	/**
	 * Current top-left of the two sliding panel pieces, used at rows 1 and 2 (row 0 is empty);
	 * only the x in column 0 moves, and loadStateResources replaces the whole table on 360-wide
	 * screens.
	 */
	private int[][] slideX = {
		{},
		{ -106, 180, },
		{ 240, 180, },
	};
	/**
	 * Frame counter of the panel slide; starting at slideSteps means the first entry to state 2 on
	 * a new instance plays only the slide-in half, see drawFittingPanel.
	 */
	private int slideFrame = 4;

	/**
	 * Price per part (row, same order as fittingInfo and fittingBonusTable) and level (column 0 to
	 * 2); compared with gameData.totalMoney before a purchase and subtracted from it after one.
	 */
	private static int[][] fittingPrices = {
		{ 1500, 2000, 2500, }, // Tires
		{ 2000, 5000, 8000, }, // Nitro
		{ 3000, 6000, 9000, }, // Engine
		{ 2000, 4000, 6500, }, // Brakes
		{ 1000, 3000, 5500, }, // Gearbox
		{ 1500, 2500, 4000, }, // Suspension
		{ 1000, 2000, 3000, }, // Counterweight
	};

	/**
	 * Per part: the name, drawn outlined at the top of the details, then the description, wrapped
	 * into the text box below it.
	 */
	private static String[][] fittingInfo = {
		{ "轮胎", "升级轮胎可以使漂移更稳定", },
		{ "液氮", "升级液氮可以使液氮增长速度更快", },
		{ "引擎", "升级引擎可令赛车的极限速度得到极大提升", },
		{ "制动器", "升级制动器可令赛车的加速度得到很大提升", },
		{ "变速器", "升级变速器可令赛车的加速度加快", },
		{ "车悬", "升级车悬可令赛车的最大速度得到小幅提升", },
		{ "配重", "升级车体材质可令赛车漂移时间更长", }
	};

	// First column: affected car property, then the bonus percentage per level.
	public static final int[][] fittingBonusTable = {
		{ 0x2, 10, 15, 20, }, // Tires
		{ 0x3, 50, 100, 150, }, // Nitro
		{ 0x0, 9, 11, 15, }, // Engine
		{ 0x1, 2, 5, 8, }, // Brakes
		{ 0x1, 2, 4, 6, }, // Gearbox
		{ 0x0, 3, 5, 7, }, // Suspension
		{ 0x2, 8, 15, 22, }, // Counterweight
	};

	/**
	 * Strip of seven part icons, one column per part, so fittingIconWidth is a seventh of its
	 * width; the checked strip has the same layout and is drawn over the centre slot.
	 */
	private Image fittingsImage;
	private Image fittingsCheckedImage;
	private int fittingIconWidth, fittingIconHeight;

	/**
	 * Part row, 0 to 6; key changes wrap at both ends.
	 */
	private int selectedFitting;

	/**
	 * Strip with one column per part; the column of selectedFitting is drawn three times as the
	 * level rows.
	 */
	private Image levelsImage;
	private Image levelsCheckedImage;
	private int levelIconWidth, levelIconHeight;

	/**
	 * Level column, 0 to 2; together with selectedFitting it picks the installedParts slot
	 * selectedFitting * 3 + selectedLevel.
	 */
	private int selectedLevel;

	/**
	 * Bar and end cap for a stat's current value; the grow images below show the value the
	 * selected upgrade would give.
	 */
	private Image barEndImage;
	private Image barImage;

	private Image growEndImage;
	private Image growBarImage;

	private SpriteObject leftArrow;
	private SpriteObject rightArrow;

	private Image carImage;
	private Image dialogImage;
	private Image alphaBlockImage;
	private Image propertyNumImage;
	private Image gearsNumImage;
	private Image speedNumImage;
	private Image dollarImage;
	/**
	 * Per-panel x step for each slide frame, set to (slideTargets[i][0] - slideTargets[i][1]) /
	 * slideSteps and negated at each half of the slide; index 0 stays 0 and is never used.
	 */
	private int slideSpeeds[] = new int[3];
	/**
	 * 0 when idle, 1 or 2 while sliding after moving to the previous or next part, 3 for the entry
	 * slide; any non-zero value hides the details and advances slideFrame.
	 */
	private int transitionMode = 0;
	/**
	 * Position in a 50-frame bar cycle: frames 0 to 24 may show the upgrade preview, frames 25 to
	 * 49 the current value.
	 */
	private int barAnimFrame = 0;

	/**
	 * Cursor of the purchase prompt: 0 on the first row, which closes without buying, 1 on the
	 * second row, which buys.
	 */
	private int refitYN = 0;
	/**
	 * Index of the picked car in gameData.carQueue, copied from the car picker when it is
	 * released; carQueue holds -1 at this index for a locked car.
	 */
	private int carIndex;

	/**
	 * Sub-screen: 0 tip over car picker, 1 car picker, 2 upgrade panel, 3 purchase prompt, 4
	 * already-installed notice, 5 not-enough-money notice.
	 */
	private int state;
	private CarSelectScreen menu;
	private TipScreen tipScreen;
	private GameData gameData;

	/**
	 * Static, so it outlives a single screen instance: once one instance was built, later ones
	 * skip the tip and start in state 1.
	 */
	private static boolean initialized;
	public static boolean finished;

	private SpriteObject leftSoftKey;
	private SpriteObject rightSoftKey;

	/**
	 * Frames per half of the panel slide; a full part switch takes 2 * slideSteps frames.
	 */
	private int slideSteps = 4;
	/**
	 * For panel i, column 0 is the x it reaches at the slide midpoint and column 1 the x it rests
	 * at; on a 240-wide screen panel 2 goes from 114 out to 240 and back.
	 */
	private int slideTargets[][] = {
		{ 0, 0, },
		{ -96, 0, },
		{ 240, 114, },
	};

	/**
	 * Set by key input and consumed in drawFittingPanel only after the matching soft-key animation
	 * reaches its last frame, so the press animation plays out before the state changes.
	 */
	private boolean backRequested = false;
	private boolean confirmRequested = false;

	// Prepare the fittings screen; later instances start at the car selection.
	public FittingsScreen(GameData gs)
	{
		// Static, so clearing it here affects every instance.
		finished = false;
		this.gameData = gs;

		// state defaults to 0, so only the first instance ever made shows the tip screen.
		if (initialized) {
			state = 1;
		}

		// Must come after the state choice, because it loads only what that state needs; in state
		// 1 it creates the car picker.
		loadStateResources();

		initialized = true;
	}

	// Run the current UI state, overlays, and input handling.
	public final void drawScreen(Graphics graphics, int input)
	{
		// Each branch paints one frame; transitions release the old state's assets, switch state,
		// then load the new state's, in that order because both resource methods switch on the
		// current state.
		switch (state) {
			case 0:
				// The picker is painted with input 0 so it shows under the tip without receiving
				// this frame's input.
				menu.paint(graphics, 0);
				tipScreen.paint(graphics, input);
				if (tipScreen.finished) {
					releaseStateResources();
					setState(1);
					// In state 1 the picker built in state 0 is kept, since loadStateResources
					// creates one only when menu is null.
					loadStateResources();
				}
				break;
			case 1:
				menu.paint(graphics, input);
				if (menu.finished) {
					// Releasing state 1 copies the picked car into carIndex before menu is
					// dropped, which state 2 loading needs for the car image.
					releaseStateResources();
					setState(2);
					loadStateResources();
				}
				break;
			case 2:
				drawFittingPanel(graphics);
				handleKeyAction(input);
				break;
			case 3:
				{
					// Dialog centre y: 130 on a 240-wide screen, 240 on a 360-wide one.
					int promptY1 = 130;
					if (GameCanvas2.screenWidth == 360) {
						promptY1 = 240;
					}
					// The panel keeps drawing and animating under a tiled dim overlay, which is
					// why entering the dialog states does not release the state 2 assets.
					drawFittingPanel(graphics);
					GraphicsUtil.tileImage(graphics, 0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight,
							alphaBlockImage);
					graphics.drawImage(dialogImage, GameCanvas2.screenWidth / 2, promptY1,
							Graphics.HCENTER | Graphics.VCENTER);
					int cursorX = 90, cursorY = 155;
					if (GameCanvas2.screenWidth == 360) {
						cursorX = 120;
						cursorY = 265;
					}
					// The cursor sits on the first row (y 130, or 240) for refitYN 0 and on the
					// second (155, or 265) for refitYN 1.
					if (refitYN == 0) {
						cursorY = 130;
						if (GameCanvas2.screenWidth == 360) {
							cursorY = 240;
						}
					}
					// rightArrow doubles as the dialog cursor.
					rightArrow.drawAt(graphics, cursorX, cursorY);
					handleKeyAction(input);
				}
				break;
			case 4:
			case 5:
				{
					int promptY1 = 130;
					if (GameCanvas2.screenWidth == 360) {
						promptY1 = 240;
					}
					drawFittingPanel(graphics);
					GraphicsUtil.tileImage(graphics, 0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight,
							alphaBlockImage);
					graphics.drawImage(dialogImage, GameCanvas2.screenWidth / 2, promptY1,
							Graphics.HCENTER | Graphics.VCENTER);
					// These notices only react to the confirm bit, which returns to the panel.
					handleKeyAction(input);
				}
				break;
		}
	}

	// Draw the fittings panel, part icons, and price details for the selected upgrade.
	private void drawFittingPanel(Graphics g)
	{
		// Layers, bottom to top: backdrop, soft keys, car, sliding panels, part details, stat
		// bars, part icons, level rows, arrows and money; pending soft-key actions are resolved
		// last.
		g.drawImage(backImages[0], GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2,
				Graphics.HCENTER | Graphics.VCENTER);
		leftSoftKey.drawAt(g, 8, GameCanvas2.screenHeight - 9);
		rightSoftKey.drawAt(g, GameCanvas2.screenWidth - 8, GameCanvas2.screenHeight - 9);

		int carX = 66, carY = 100;
		if (GameCanvas2.screenWidth == 360) {
			carX = 105;
			carY = 210;
		}
		g.drawImage(carImage, carX, carY, Graphics.HCENTER | Graphics.VCENTER);

		int i, b, ww, hh;

		// region from backImages[1]
		int cw0, ch0;

		// Slide timeline on a 240-wide screen with speeds -24 and 31: frames 1 to 3 move panel 1
		// left and panel 2 right, frame 4 snaps them to -96 and 240 and reverses the speeds,
		// frames 5 to 7 bring them back and frame 8 snaps to 0 and 114, restores the speeds and
		// ends the transition. The snaps absorb what integer division loses (3 * 31 = 93 of 126
		// pixels); frame 0 moves nothing.
		if (slideFrame > 0 && slideFrame < slideSteps) {
			for (i = 1; i < 3; ++i) {
				slideX[i][0] += slideSpeeds[i];
			}
		} else if (slideFrame == slideSteps) {
			for (i = 1; i < 3; ++i) {
				slideSpeeds[i] = -slideSpeeds[i];
				slideX[i][0] = slideTargets[i][0];
			}
		} else if (slideFrame > slideSteps && slideFrame < 2 * slideSteps) {
			for (i = 1; i < 3; ++i) {
				slideX[i][0] += slideSpeeds[i];
			}
		} else if (slideFrame == 2 * slideSteps) {
			for (i = 1; i < 3; ++i) {
				slideSpeeds[i] = -slideSpeeds[i];
				slideX[i][0] = slideTargets[i][1];
			}
			transitionMode = 0;
			slideFrame = 0;
		}

		cw0 = 106;
		ch0 = 90;

		if (GameCanvas2.screenWidth == 360) {
			cw0 = 146;
			ch0 = 146;
		}

		// Panel 1 is the top-left cw0 x ch0 region of backImages[1], mirrored; panel 2 is the
		// whole image unmirrored.
		g.drawRegion(backImages[1], 0, 0, cw0, ch0, Sprite.TRANS_MIRROR, slideX[1][0], slideX[1][1],
				Graphics.TOP | Graphics.LEFT);
		g.drawImage(backImages[1], slideX[2][0], slideX[2][1], Graphics.TOP | Graphics.LEFT);

		// Fitting name and description
		if (transitionMode == 0) {
			// Details are hidden during any slide, so text for a newly selected part appears only
			// once the panels are back in place.
			int infoX = 140, infoY = 185;

			if (GameCanvas2.screenWidth == 360) {
				infoX = 225;
				infoY = 410;
			}
			GraphicsUtil.drawOutlinedString(g, fittingInfo[selectedFitting][0], infoX, infoY,
					Graphics.TOP | Graphics.LEFT, 0, 0x4E4FC);

			infoX = 200;
			infoY = 180;
			if (GameCanvas2.screenWidth == 360) {
				infoX = 285;
				infoY = 405;
			}

			// installedParts keeps a flag per part and level for each car, at selectedFitting * 3
			// + selectedLevel; for example Nitro at the third level is slot 5. A 0 flag gives the
			// first label in yellow, any other value the second in green.
			if (GameData.installedParts[gameData.carQueue[carIndex]][selectedFitting * 3 + selectedLevel] == 0) {
				GameCanvas2.textRenderer.drawCachedText(g, "未安装", infoX, infoY,
						45, 32,
						true, 0xFCDA44, Graphics.TOP | Graphics.LEFT);
			} else {
				GameCanvas2.textRenderer.drawCachedText(g, "已安装", infoX, infoY,
						45, 32,
						true, 0x4FE04, Graphics.TOP | Graphics.LEFT);
			}

			infoX = 120;
			infoY = 198;
			if (GameCanvas2.screenWidth == 360) {
				infoX = 202;
				infoY = 425;
			}
			GameCanvas2.textRenderer.drawCachedText(g, fittingInfo[selectedFitting][1], infoX, infoY,
					112, 60, true, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);

			infoX = 140;
			infoY = 250;
			if (GameCanvas2.screenWidth == 360) {
				infoX = 235;
				infoY = 470;
			}
			g.drawImage(dollarImage, infoX, infoY, Graphics.TOP | Graphics.LEFT);

			infoX = 150;
			infoY = 250;
			if (GameCanvas2.screenWidth == 360) {
				infoX = 245;
				infoY = 470;
			}
			// Price of the selected level, for example 5000 for Nitro at the second level.
			GameCanvas2.textRenderer.drawCachedText(g, "" + fittingPrices[selectedFitting][selectedLevel], infoX, infoY,
					50, 20, true, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
		}

		// Advanced after the slide step above, so that step saw this frame's counter.
		if (transitionMode != 0) {
			slideFrame += 1;
		}

		// Stat bars are skipped for a locked car, whose queue entry is -1.
		if (gameData.carQueue[carIndex] != -1) {
			// Bonus bars (x, y)
			final int[][] coordinates = {
				{ 161, 51 },
				{ 161, 77 },
				{ 161, 103 },
				{ 161, 129 },
			};
			if (GameCanvas2.screenWidth == 360) {
				coordinates[0][0] = 271;
				coordinates[0][1] = 144;

				coordinates[1][0] = 271;
				coordinates[1][1] = 170;

				coordinates[2][0] = 271;
				coordinates[2][1] = 196;

				coordinates[3][0] = 271;
				coordinates[3][1] = 222;
			}

			// Bonus 1 (speed)
			if (fittingBonusTable[selectedFitting][0] == 0) {
				if (GameData.installedParts[gameData.carQueue[carIndex]][selectedFitting * 3 + selectedLevel] == 0) {
					if (barAnimFrame >= 0 && barAnimFrame < 25) {
						// Preview is the current stat plus the bonus percent of the base stat, in
						// integer math; current 60, base 50 and Engine at the second level (11)
						// give 60 + 550 / 100 = 65.
						ww = (gameData.carStats[gameData.carQueue[carIndex]][0] + gameData.baseStats[gameData.carQueue[carIndex]][0]
								* fittingBonusTable[selectedFitting][selectedLevel + 1] / 100);
						// The stat is a percentage of the bar image width: 65 with an 80-pixel bar
						// draws 52 pixels, and the end cap is placed at that width.
						ww = ww * growBarImage.getWidth() / 100;
						GraphicsUtil.drawImageClipped(g, coordinates[0][0], coordinates[0][1], growBarImage, 0, 0, ww,
								growBarImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
						g.drawImage(growEndImage, coordinates[0][0] + ww, coordinates[0][1],
								Graphics.BOTTOM | Graphics.LEFT);

						// The value is drawn 56 pixels right of the bar start and 2 below its
						// bottom edge.
						GraphicsUtil.drawImageNumber(g, propertyNumImage, "" + (gameData.carStats[gameData.carQueue[carIndex]][0]
								+ gameData.baseStats[gameData.carQueue[carIndex]][0] * fittingBonusTable[selectedFitting][selectedLevel + 1] / 100),
								coordinates[0][0] + 56, coordinates[0][1] + 2, Graphics.BOTTOM | Graphics.LEFT, 10);
					} else if (barAnimFrame >= 25 && barAnimFrame < 50) {
						ww = (gameData.carStats[gameData.carQueue[carIndex]][0]);
						ww = ww * barImage.getWidth() / 100;
						GraphicsUtil.drawImageClipped(g, coordinates[0][0], coordinates[0][1], barImage, 0, 0, ww,
								barImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
						g.drawImage(barEndImage, coordinates[0][0] + ww, coordinates[0][1],
								Graphics.BOTTOM | Graphics.LEFT);

						GraphicsUtil.drawImageNumber(g, propertyNumImage, "" + (gameData.carStats[gameData.carQueue[carIndex]][0]),
								coordinates[0][0] + 56, coordinates[0][1] + 2,
								Graphics.BOTTOM | Graphics.LEFT, 10);
					}
				} else {
					ww = (gameData.carStats[gameData.carQueue[carIndex]][0]);
					ww = ww * barImage.getWidth() / 100;
					GraphicsUtil.drawImageClipped(g, coordinates[0][0], coordinates[0][1], barImage, 0, 0, ww,
							barImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
					g.drawImage(barEndImage, coordinates[0][0] + ww, coordinates[0][1], Graphics.BOTTOM | Graphics.LEFT);

					GraphicsUtil.drawImageNumber(g, propertyNumImage, "" + (gameData.carStats[gameData.carQueue[carIndex]][0]),
							coordinates[0][0] + 56, coordinates[0][1] + 2,
							Graphics.BOTTOM | Graphics.LEFT, 10);
				}
			} else {
				ww = (gameData.carStats[gameData.carQueue[carIndex]][0]);
				ww = ww * barImage.getWidth() / 100;
				GraphicsUtil.drawImageClipped(g, coordinates[0][0], coordinates[0][1], barImage, 0, 0, ww,
						barImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
				g.drawImage(barEndImage, coordinates[0][0] + ww, coordinates[0][1], Graphics.BOTTOM | Graphics.LEFT);

				GraphicsUtil.drawImageNumber(g, propertyNumImage, "" + (gameData.carStats[gameData.carQueue[carIndex]][0]),
						coordinates[0][0] + 56, coordinates[0][1] + 2,
						Graphics.BOTTOM | Graphics.LEFT, 10);
			}

			// Bonus 2 (nitro)
			if (fittingBonusTable[selectedFitting][0] == 3) {
				// Same pattern as the first bar, for stat 3.
				if (GameData.installedParts[gameData.carQueue[carIndex]][selectedFitting * 3 + selectedLevel] == 0) {
					if (barAnimFrame >= 0 && barAnimFrame < 25) {
						ww = (gameData.carStats[gameData.carQueue[carIndex]][3] + gameData.baseStats[gameData.carQueue[carIndex]][3]
								* fittingBonusTable[selectedFitting][selectedLevel + 1] / 100);
						ww = ww * growBarImage.getWidth() / 100;
						GraphicsUtil.drawImageClipped(g, coordinates[1][0], coordinates[1][1], growBarImage, 0, 0, ww,
								growBarImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
						g.drawImage(growEndImage, coordinates[1][0] + ww, coordinates[1][1],
								Graphics.BOTTOM | Graphics.LEFT);
						GraphicsUtil.drawImageNumber(g, propertyNumImage, "" + (gameData.carStats[gameData.carQueue[carIndex]][3]
								+ gameData.baseStats[gameData.carQueue[carIndex]][3] * fittingBonusTable[selectedFitting][selectedLevel + 1] / 100),
								coordinates[1][0] + 56, coordinates[1][1] + 2, Graphics.BOTTOM | Graphics.LEFT, 10);
					} else if (barAnimFrame >= 25 && barAnimFrame < 50) {
						ww = (gameData.carStats[gameData.carQueue[carIndex]][3]);
						ww = ww * barImage.getWidth() / 100;

						GraphicsUtil.drawImageClipped(g, coordinates[1][0], coordinates[1][1], barImage, 0, 0, ww,
								barImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);

						g.drawImage(barEndImage, coordinates[1][0] + ww, coordinates[1][1],
								Graphics.BOTTOM | Graphics.LEFT);

						GraphicsUtil.drawImageNumber(g, propertyNumImage, "" + (gameData.carStats[gameData.carQueue[carIndex]][3]),
								coordinates[1][0] + 56, coordinates[1][1] + 2,
								Graphics.BOTTOM | Graphics.LEFT, 10);
					}
				} else {
					ww = (gameData.carStats[gameData.carQueue[carIndex]][3]);
					ww = ww * barImage.getWidth() / 100;

					GraphicsUtil.drawImageClipped(g, coordinates[1][0], coordinates[1][1], barImage, 0, 0, ww,
							barImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
					g.drawImage(barEndImage, coordinates[1][0] + ww, coordinates[1][1], Graphics.BOTTOM | Graphics.LEFT);

					GraphicsUtil.drawImageNumber(g, propertyNumImage, "" + (gameData.carStats[gameData.carQueue[carIndex]][3]),
							coordinates[1][0] + 56, coordinates[1][1] + 2,
							Graphics.BOTTOM | Graphics.LEFT, 10);
				}
			} else {
				ww = (gameData.carStats[gameData.carQueue[carIndex]][3]);
				ww = ww * barImage.getWidth() / 100;

				GraphicsUtil.drawImageClipped(g, coordinates[1][0], coordinates[1][1], barImage, 0, 0, ww,
						barImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
				g.drawImage(barEndImage, coordinates[1][0] + ww, coordinates[1][1], Graphics.BOTTOM | Graphics.LEFT);

				GraphicsUtil.drawImageNumber(g, propertyNumImage, "" + (gameData.carStats[gameData.carQueue[carIndex]][3]),
						coordinates[1][0] + 56, coordinates[1][1] + 2,
						Graphics.BOTTOM | Graphics.LEFT, 10);
			}

			// Bonus 3 (acceleration)
			if (fittingBonusTable[selectedFitting][0] == 1) {
				// Same pattern, for stat 1.
				if (GameData.installedParts[gameData.carQueue[carIndex]][selectedFitting * 3 + selectedLevel] == 0) {
					if (barAnimFrame >= 0 && barAnimFrame < 25) {
						ww = (gameData.carStats[gameData.carQueue[carIndex]][1] + gameData.baseStats[gameData.carQueue[carIndex]][1]
								* fittingBonusTable[selectedFitting][selectedLevel + 1] / 100);
						ww = ww * growBarImage.getWidth() / 100;

						GraphicsUtil.drawImageClipped(g, coordinates[2][0], coordinates[2][1], growBarImage, 0, 0, ww,
								growBarImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);

						g.drawImage(growEndImage, coordinates[2][0] + ww, coordinates[2][1],
								Graphics.BOTTOM | Graphics.LEFT);

						GraphicsUtil.drawImageNumber(g, propertyNumImage, "" + (gameData.carStats[gameData.carQueue[carIndex]][1]
								+ gameData.baseStats[gameData.carQueue[carIndex]][1] * fittingBonusTable[selectedFitting][selectedLevel + 1] / 100),
								coordinates[2][0] + 56, coordinates[2][1] + 2, Graphics.BOTTOM | Graphics.LEFT, 10);
					} else if (barAnimFrame >= 25 && barAnimFrame < 50) {
						ww = (gameData.carStats[gameData.carQueue[carIndex]][1]);
						ww = ww * barImage.getWidth() / 100;

						GraphicsUtil.drawImageClipped(g, coordinates[2][0], coordinates[2][1], barImage, 0, 0, ww,
								barImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);

						g.drawImage(barEndImage, coordinates[2][0] + ww, coordinates[2][1],
								Graphics.BOTTOM | Graphics.LEFT);

						GraphicsUtil.drawImageNumber(g, propertyNumImage, "" + (gameData.carStats[gameData.carQueue[carIndex]][1]),
								coordinates[2][0] + 56, coordinates[2][1] + 2,
								Graphics.BOTTOM | Graphics.LEFT, 10);
					}
				} else {
					ww = (gameData.carStats[gameData.carQueue[carIndex]][1]);
					ww = ww * barImage.getWidth() / 100;

					GraphicsUtil.drawImageClipped(g, coordinates[2][0], coordinates[2][1], barImage, 0, 0, ww,
							barImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
					g.drawImage(barEndImage, coordinates[2][0] + ww, coordinates[2][1], Graphics.BOTTOM | Graphics.LEFT);

					GraphicsUtil.drawImageNumber(g, propertyNumImage, "" + (gameData.carStats[gameData.carQueue[carIndex]][1]),
							coordinates[2][0] + 56, coordinates[2][1] + 2,
							Graphics.BOTTOM | Graphics.LEFT, 10);
				}
			} else {
				ww = (gameData.carStats[gameData.carQueue[carIndex]][1]);
				ww = ww * barImage.getWidth() / 100;

				GraphicsUtil.drawImageClipped(g, coordinates[2][0], coordinates[2][1], barImage, 0, 0, ww,
						barImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
				g.drawImage(barEndImage, coordinates[2][0] + ww, coordinates[2][1], Graphics.BOTTOM | Graphics.LEFT);

				GraphicsUtil.drawImageNumber(g, propertyNumImage, "" + (gameData.carStats[gameData.carQueue[carIndex]][1]),
						coordinates[2][0] + 56, coordinates[2][1] + 2,
						Graphics.BOTTOM | Graphics.LEFT, 10);
			}

			// Bonus 4 (drift)
			if (fittingBonusTable[selectedFitting][0] == 2) {
				// Same pattern, for stat 2.
				if (GameData.installedParts[gameData.carQueue[carIndex]][selectedFitting * 3 + selectedLevel] == 0) {
					if (barAnimFrame >= 0 && barAnimFrame < 25) {
						ww = (gameData.carStats[gameData.carQueue[carIndex]][2] + gameData.baseStats[gameData.carQueue[carIndex]][2]
								* fittingBonusTable[selectedFitting][selectedLevel + 1] / 100);
						ww = ww * growBarImage.getWidth() / 100;
						GraphicsUtil.drawImageClipped(g, coordinates[3][0], coordinates[3][1], growBarImage, 0, 0, ww,
								growBarImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
						g.drawImage(growEndImage, coordinates[3][0] + ww, coordinates[3][1],
								Graphics.BOTTOM | Graphics.LEFT);
						GraphicsUtil.drawImageNumber(g, propertyNumImage, "" + (gameData.carStats[gameData.carQueue[carIndex]][2]
								+ gameData.baseStats[gameData.carQueue[carIndex]][2] * fittingBonusTable[selectedFitting][selectedLevel + 1] / 100),
								coordinates[3][0] + 56, coordinates[3][1] + 2, Graphics.BOTTOM | Graphics.LEFT, 10);
					} else if (barAnimFrame >= 25 && barAnimFrame < 50) {
						ww = gameData.carStats[gameData.carQueue[carIndex]][2];
						ww = ww * barImage.getWidth() / 100;
						GraphicsUtil.drawImageClipped(g, coordinates[3][0], coordinates[3][1], barImage, 0, 0, ww,
								barImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
						g.drawImage(barEndImage, coordinates[3][0] + ww, coordinates[3][1],
								Graphics.BOTTOM | Graphics.LEFT);
						GraphicsUtil.drawImageNumber(g, propertyNumImage, "" + (gameData.carStats[gameData.carQueue[carIndex]][2]),
								coordinates[3][0] + 56, coordinates[3][1] + 2,
								Graphics.BOTTOM | Graphics.LEFT, 10);
					}
				} else {
					ww = gameData.carStats[gameData.carQueue[carIndex]][2];
					ww = ww * barImage.getWidth() / 100;
					GraphicsUtil.drawImageClipped(g, coordinates[3][0], coordinates[3][1], barImage, 0, 0, ww,
							barImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
					g.drawImage(barEndImage, coordinates[3][0] + ww, coordinates[3][1],
							Graphics.BOTTOM | Graphics.LEFT);
					GraphicsUtil.drawImageNumber(g, propertyNumImage, "" + (gameData.carStats[gameData.carQueue[carIndex]][2]),
							coordinates[3][0] + 56, coordinates[3][1] + 2,
							Graphics.BOTTOM | Graphics.LEFT, 10);
				}
			} else {
				ww = gameData.carStats[gameData.carQueue[carIndex]][2];
				ww = ww * barImage.getWidth() / 100;
				GraphicsUtil.drawImageClipped(g, coordinates[3][0], coordinates[3][1], barImage, 0, 0, ww,
						barImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
				g.drawImage(barEndImage, coordinates[3][0] + ww, coordinates[3][1],
						Graphics.BOTTOM | Graphics.LEFT);
				GraphicsUtil.drawImageNumber(g, propertyNumImage, "" + (gameData.carStats[gameData.carQueue[carIndex]][2]),
						coordinates[3][0] + 56, coordinates[3][1] + 2,
						Graphics.BOTTOM | Graphics.LEFT, 10);
			}

			// The cycle only runs while the car is unlocked and wraps at 50, giving the two
			// 25-frame halves.
			barAnimFrame++;
			if (barAnimFrame == 50) {
				barAnimFrame = 0;
			}
		}

		int iconX = 40, iconY = 146;
		if (GameCanvas2.screenWidth == 360) {
			iconX = 60;
			iconY = 300;
		}

		// Fitting icons (center one is highlighted)
		b = -2;
		// Five slots centred on the selection with wraparound: b runs from -2 to 2 and adding 7
		// keeps the modulo non-negative, so selectedFitting 0 shows parts 5, 6, 0, 1, 2.
		for (i = 0; i < 5; ++b, ++i) {
			int tileIndex = (selectedFitting + b + 7) % 7;
			GraphicsUtil.drawImageClipped(g, iconX + fittingIconWidth * i, iconY, fittingsImage,
					fittingIconWidth * tileIndex, 0,
					fittingIconWidth, fittingIconHeight,
					Graphics.TOP | Graphics.LEFT);
		}

		// Slot 2 is the centre one, which always holds selectedFitting.
		GraphicsUtil.drawImageClipped(g, iconX + fittingIconWidth * 2, iconY, fittingsCheckedImage,
				fittingIconWidth * selectedFitting, 0,
				fittingIconWidth, fittingIconHeight,
				Graphics.TOP | Graphics.LEFT);

		ww = 10; // left margin
		hh = 185; // top margin
		// Row pitch is the icon height plus 5 pixels; handlePointerEvent repeats this geometry for
		// taps.
		int ww2 = 5 + levelIconHeight; // row spacing

		if (GameCanvas2.screenWidth == 360) {
			ww = 15;
			hh = 405;
		}

		if (transitionMode == 0) {
			// The three level rows share the selected part's icon, each with a numbered label 35
			// pixels to its right.
			for (b = 0; b < 3; ++b) {
				GraphicsUtil.drawImageClipped(g, ww, hh, levelsImage,
						selectedFitting * levelIconWidth, 0,
						levelIconWidth, levelIconHeight,
						Graphics.TOP | Graphics.LEFT);

				GameCanvas2.textRenderer.drawCachedText(g, "套装" + (b + 1), ww + 35, hh - 3,
						45, 32, true, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);

				hh += ww2;
			}

			// hh was advanced past the rows; it is reset so the highlight lands on row
			// selectedLevel.
			hh = 185;
			if (GameCanvas2.screenWidth == 360) {
				hh = 405;
			}

			GraphicsUtil.drawImageClipped(g, ww, hh + ww2 * selectedLevel, levelsCheckedImage,
					selectedFitting * levelIconWidth, 0,
					levelIconWidth, levelIconHeight,
					Graphics.TOP | Graphics.LEFT);
		}

		// Arrow x pairs: index 1 is the resting position, index 0 is 5 pixels further out.
		int[] li = { 10, 15, };
		int[] ri = { 230, 225, };
		int wh = 160;

		if (GameCanvas2.screenWidth == 360) {
			ri = new int[] { 350, 345 };
			wh = 315;
		}

		// Left/right arrows
		int arL = li[1];
		int arR = ri[1];

		// While sliding to the previous part, the left arrow is nudged out only on the midpoint
		// frame slideSteps, since arL starts at its resting value on every frame; mode 2 does the
		// same for the right arrow, and the entry slide nudges neither.
		if (transitionMode == 1) {
			if (slideFrame == slideSteps) {
				arL = li[0];
			} else if (slideFrame == 2 * slideSteps - 1) {
				arL = li[1];
			}
		} else if (transitionMode == 2) {
			if (slideFrame == slideSteps) {
				arR = ri[0];
			} else if (slideFrame == 2 * slideSteps - 1) {
				arR = ri[1];
			}
		}

		leftArrow.drawAt(g, arL, wh);
		rightArrow.drawAt(g, arR, wh);
		// Each draw steps both arrow animations by one frame.
		leftArrow.advance();
		rightArrow.advance();

		iconX = 32;
		iconY = 285;
		if (GameCanvas2.screenWidth == 360) {
			iconX = 38;
			iconY = 560;
		}

		GraphicsUtil.drawImageNumber(g, gearsNumImage, "" + gameData.gears, iconX, iconY,
				Graphics.TOP | Graphics.LEFT, 11);

		iconX = 160;
		iconY = 283;
		if (GameCanvas2.screenWidth == 360) {
			iconX = 240;
			iconY = 557;
		}

		g.drawImage(dollarImage, iconX, iconY, Graphics.TOP | Graphics.LEFT);

		iconX = 175;
		iconY = 285;
		if (GameCanvas2.screenWidth == 360) {
			iconX = 255;
			iconY = 560;
		}

		GraphicsUtil.drawImageNumber(g, speedNumImage, "" + gameData.totalMoney, iconX, iconY,
				Graphics.TOP | Graphics.LEFT, 11);

		// Resolved here rather than in handleKeyAction so the left soft key finishes its press
		// animation first. An installed part leads to state 4, too little money to state 5,
		// otherwise to the purchase prompt in state 3; the panel assets stay loaded because the
		// dialogs draw over the panel.
		if (confirmRequested == true) {
			if (leftSoftKey.getFrame() >= leftSoftKey.getFrameCount() - 1) {
				if (GameData.installedParts[gameData.carQueue[carIndex]][selectedFitting * 3 + selectedLevel] == 0) {
					if (gameData.totalMoney < fittingPrices[selectedFitting][selectedLevel]) {
						setState(5);
					} else {
						setState(3);
					}
				} else {
					setState(4);
				}

				loadStateResources();
				confirmRequested = false;
				// Rewound so the next press plays from its first frame.
				leftSoftKey.setFrame(0);
			}

			leftSoftKey.advance();
		}

		if (backRequested == true) {
			// Once the right soft key's animation ends, the panel is left for the car picker;
			// state 1 builds a new picker because menu was nulled when state 1 was left.
			if (rightSoftKey.getFrame() >= rightSoftKey.getFrameCount() - 1) {
				releaseStateResources();
				setState(1);
				loadStateResources();
				backRequested = false;
			}

			rightSoftKey.advance();
		}
	}

	// Load the assets used by the current fittings sub-screen.
	private void loadStateResources()
	{
		// Loads only the current state's assets, so it must run after setState; for state 2 it
		// also resets the selection and starts the entry slide.
		switch (state) {
			case 0:
				// Both are built here because state 0 paints the picker under the tip.
				tipScreen = new TipScreen(1);
				menu = new CarSelectScreen(gameData, true);
				break;
			case 1:
				// Keeps the picker carried over from state 0 instead of replacing it.
				if (menu != null) {
					break;
				}
				menu = new CarSelectScreen(gameData, true);
				break;
			case 2:
				// Mode 3 starts the entry slide; on a new instance slideFrame is already at
				// slideSteps, so only the slide-in half plays.
				transitionMode = 3;
				selectedLevel = 0;
				selectedFitting = 0;

				// Per background image: width, height, x offset, y offset
				int[][] coordinates = {
					{ 240, 320, 0, 0, },
					{ 126, 90, 58, 115, },
				};
				// On 360-wide screens both panel tables are replaced, giving speeds (-146 - 0) / 4
				// = -36 and (360 - 186) / 4 = 43 after integer truncation.
				if (GameCanvas2.screenWidth == 360) {
					coordinates = new int[][] {
						{ 360, 640, 0, 0 },
						{ 281, 146, 40, 248 }
					};

					slideX = new int[][] {
						{},
						{ -146, 370 },
						{ 360, 370 },
					};

					slideTargets = new int[][] {
						{ 0, 0, },
						{ -146, 0, },
						{ 360, 186, }
					};
				}

				backImages = new Image[bgFileNames.length];
				for (int i = 0; i < backImages.length; ++i) {
					// Each background animation is painted once into an offscreen image sized by
					// coordinates; this screen is passed as the image source, so the frames are
					// resolved through imagePathFor.
					MeshBuffer mb = AnimationLoader.loadAnimation("/" + bgFileNames[i], true, this);
					SpriteObject sp = new SpriteObject(mb, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
					sp.setSequence(0);
					sp.loop = -1;

					backImages[i] = Image.createImage(coordinates[i][0],
							coordinates[i][1]);
					Graphics g = backImages[i].getGraphics();

					if (i != 0) {
						// For the panel image the sprite is shifted up and left by the offsets, so
						// the area at (58, 115) on a 240-wide screen lands at the image's
						// top-left.
						sp.x = GameCanvas2.screenWidth / 2 - coordinates[i][2];
						sp.y = GameCanvas2.screenHeight / 2 - coordinates[i][3];
					}

					sp.paint(g);

					// Soft-key labels are painted into the backdrop at the bottom corners, at y
					// 306 or 626.
					if (i == 0) {
						int mx, my;

						my = 306;
						if (GameCanvas2.screenWidth == 360) {
							my = 626;
						}

						GameCanvas2.textRenderer.drawShadowedText(g, "确定", 26, my, 40, 14, false, 0xFFFFFF);

						mx = 190;
						my = 306;
						if (GameCanvas2.screenWidth == 360) {
							mx = 310;
							my = 626;
						}

						GameCanvas2.textRenderer.drawShadowedText(g, "返回", mx, my, 40, 14, false, 0xFFFFFF);
					}
				}

				// Speeds start with the sign for the outward half; drawFittingPanel negates them
				// at each half.
				for (int i = 0; i < slideSpeeds.length; i++) {
					slideSpeeds[i] = (slideTargets[i][0] - slideTargets[i][1]) / slideSteps;
				}

				MeshBuffer mb = AnimationLoader.loadAnimation("/arrow_left.anu", true, this);
				leftArrow = new SpriteObject(mb, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
				leftArrow.setSequence(0);
				leftArrow.loop = 0;

				mb = AnimationLoader.loadAnimation("/arrow_right.anu", true, this);
				rightArrow = new SpriteObject(mb, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
				rightArrow.setSequence(0);
				rightArrow.loop = 0;

				fittingsImage = ResourceStore.loadImage("fittings");
				fittingsCheckedImage = ResourceStore.loadImage("fittings_checked");

				// Both strips hold seven columns, one per part.
				fittingIconWidth = fittingsImage.getWidth() / 7;
				fittingIconHeight = fittingsImage.getHeight();

				levelsImage = ResourceStore.loadImage("fittingslevel");
				levelsCheckedImage = ResourceStore.loadImage("fittingslevel_c");

				levelIconWidth = levelsImage.getWidth() / 7;
				levelIconHeight = levelsImage.getHeight();

				barImage = ResourceStore.loadImage("bar");
				barEndImage = ResourceStore.loadImage("bar_endpoint");

				growBarImage = ResourceStore.loadImage("growbar");
				growEndImage = ResourceStore.loadImage("growbar_endpoint");

				// A locked car uses a locked image numbered by queue position; an unlocked one
				// uses its car id from carQueue.
				if (gameData.carQueue[carIndex] == -1) {
					carImage = ResourceStore.loadImage("locked_sv" + carIndex);
				} else {
					carImage = ResourceStore.loadImage("sv" + gameData.carQueue[carIndex]);
				}

				propertyNumImage = ResourceStore.loadImage("property_num");
				gearsNumImage = ResourceStore.loadImage("gears_num");
				speedNumImage = ResourceStore.loadImage("speed_num");
				dollarImage = ResourceStore.loadImage("dollar_1");

				mb = AnimationLoader.loadAnimation("/UI_LeftSoft.anu", true, this);
				leftSoftKey = new SpriteObject(mb, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
				leftSoftKey.setSequence(0);
				leftSoftKey.loop = -1;

				mb = AnimationLoader.loadAnimation("/UI_RightSoft.anu", true, this);
				rightSoftKey = new SpriteObject(mb, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
				rightSoftKey.setSequence(0);
				rightSoftKey.loop = -1;

				break;
			case 3:
				// Each dialog state draws its text into a new dialog image and loads the tile used
				// to dim the panel.
				Graphics g = createDialogImage();
				// Text is centred by subtracting half its bitmap-font width from the screen
				// centre.
				GameCanvas2.textRenderer.drawShadowedText(g, "确认购买",
						GameCanvas2.screenWidth / 2 - BitmapFont.stringWidth("确认购买") / 2, 15, GameCanvas2.screenWidth, 15, true,
						0xFCCA04);

				// The row at y 35 is the one the cursor marks for refitYN 0 (close without
				// buying); the row at y 60 is the one for refitYN 1 (buy).
				GameCanvas2.textRenderer.drawShadowedText(g, "否",
						GameCanvas2.screenWidth / 2 - BitmapFont.stringWidth("是") / 2, 35, GameCanvas2.screenWidth, 15, true,
						0xFFFFFF);

				GameCanvas2.textRenderer.drawShadowedText(g, "是",
						GameCanvas2.screenWidth / 2 - BitmapFont.stringWidth("否") / 2, 60, GameCanvas2.screenWidth, 15, true,
						0xFFFFFF);

				alphaBlockImage = ResourceStore.loadImage("alpha_block");
				break;
			case 4:
				g = createDialogImage();
				GameCanvas2.textRenderer.drawShadowedText(g, "您已经购买此部件",
						GameCanvas2.screenWidth / 2 - BitmapFont.stringWidth("您已经购买此部件") / 2, 25,
						GameCanvas2.screenWidth, 15, true, 0xFFFFFF);
				alphaBlockImage = ResourceStore.loadImage("alpha_block");
				break;
			case 5:
				g = createDialogImage();
				GameCanvas2.textRenderer.drawShadowedText(g, "您的金钱不足",
						GameCanvas2.screenWidth / 2 - BitmapFont.stringWidth("您的金钱不足") / 2, 25,
						GameCanvas2.screenWidth, 15, true, 0xFFFFFF);
				alphaBlockImage = ResourceStore.loadImage("alpha_block");
				break;
		}
	}

	// Create the dialog image with its border and return its graphics context.
	private Graphics createDialogImage()
	{
		// Builds a screen-wide, 80-pixel-high image and paints the dialog frame animation into it,
		// shifted up by 120 (280 on 360-wide screens) so the frame falls inside the strip; callers
		// draw text on the returned Graphics, and drawScreen centres dialogImage at y 130 or 240.
		MeshBuffer mb = AnimationLoader.loadAnimation("/UI_Obj.anu", true, this);
		SpriteObject sp = new SpriteObject(mb, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
		sp.setSequence(0);
		sp.loop = -1;
		dialogImage = Image.createImage(GameCanvas2.screenWidth, 80);
		Graphics g = dialogImage.getGraphics();

		sp.x = GameCanvas2.screenWidth / 2;
		int offset = 120;
		if (GameCanvas2.screenWidth == 360) {
			offset = 280;
		}
		sp.y = GameCanvas2.screenHeight / 2 - offset;
		sp.paint(g);
		return g;
	}

	// Release images and animation resources from the current screen state.
	private void releaseStateResources()
	{
		// Frees the assets of the state still held in state, so it must run before setState.
		switch (state) {
			case 0:
				tipScreen = null;
				break;
			case 1:
				// The picked car index is saved here, since menu is dropped right after.
				carIndex = menu.selectedIndex;
				GameCanvas2.textRenderer.imageCache.clear();
				menu = null;
				break;
			// The soft-key sprites are left in place; loading state 2 rebuilds them.
			case 2:
				backImages = null;
				dollarImage = null;
				speedNumImage = null;
				gearsNumImage = null;
				propertyNumImage = null;
				carImage = null;

				growBarImage = null;
				growEndImage = null;

				barImage = null;
				barEndImage = null;
				levelsCheckedImage = null;
				levelsImage = null;
				fittingsCheckedImage = null;
				fittingsImage = null;

				rightArrow = null;
				leftArrow = null;
				GameCanvas2.textRenderer.imageCache.clear();
				break;
			case 3:
			case 4:
			case 5:
				// refitYN is reset so each purchase prompt opens with the cursor on the first row.
				alphaBlockImage = null;
				dialogImage = null;
				refitYN = 0;
				break;
		}
	}

	private void setState(int state)
	{
		this.state = state;
	}

	// Handle keypad navigation for fitting selection and purchase confirmation.
	private void handleKeyAction(int input)
	{
		// input is a bitmask, and each action checks its own bits, so several actions can apply in
		// one call; GameEngine.clearKeys runs for each handled action.
		switch (state) {
			case 2:
				// previous fitting
				if ((input & 0x4000) != 0) {
					transitionMode = 1;
					GameCanvas2.textRenderer.imageCache.clear();
					GameEngine.clearKeys();

					// Wraps from 0 to 6; the next-part branch wraps from 6 to 0.
					if (selectedFitting <= 0) {
						selectedFitting = 6;
					} else {
						selectedFitting--;
					}

					selectedLevel = 0;
				}

				// next fitting
				if ((input & 0x8000) != 0) {
					transitionMode = 2;
					GameCanvas2.textRenderer.imageCache.clear();
					GameEngine.clearKeys();

					if (selectedFitting >= 6) {
						selectedFitting = 0;
					} else {
						selectedFitting++;
					}

					selectedLevel = 0;
				}

				// previous level
				if ((input & 0x1000) != 0) {
					GameEngine.clearKeys();

					if (selectedLevel <= 0) {
						selectedLevel = 2;
					} else {
						selectedLevel--;
					}
				}

				// next level
				if ((input & 0x2000) != 0) {
					GameEngine.clearKeys();

					if (selectedLevel >= 2) {
						selectedLevel = 0;
					} else {
						selectedLevel++;
					}
				}

				// return
				if ((input & 0xa00000) != 0) {
					GameEngine.clearKeys();
					// Either of the two bits in 0xa00000 requests going back; the state change
					// waits for the soft-key animation in drawFittingPanel.
					backRequested = true;
				}

				// accept
				if ((input & 0x410000) != 0) {
					GameEngine.clearKeys();
					// Either bit of 0x410000 requests confirmation, handled the same way.
					confirmRequested = true;
				}
				break;
			case 3:
				// toggle yes/no
				if ((input & 0x1000) != 0) {
					GameEngine.clearKeys();
					// Both directions toggle, since the prompt has only two rows.
					refitYN = refitYN == 0 ? 1 : 0;
				}

				// toggle yes/no
				if ((input & 0x2000) != 0) {
					GameEngine.clearKeys();
					refitYN = refitYN == 0 ? 1 : 0;
				}

				// execute
				if ((input & 0x10000) != 0) {
					GameEngine.clearKeys();

					// Buying applies the bonus once: stat fittingBonusTable[f][0] grows by base *
					// percent / 100, the part slot is flagged, the price is deducted, and money
					// and installed flags are stored as items 8 and 11 of ff7_data. The money
					// check was already made before state 3 was entered.
					if (refitYN == 1) {
						gameData.carStats[gameData.carQueue[carIndex]][fittingBonusTable[selectedFitting][0x0]] += gameData.baseStats[gameData.carQueue[carIndex]][fittingBonusTable[selectedFitting][0x0]]
								* fittingBonusTable[selectedFitting][selectedLevel + 1] / 100;

						GameData.installedParts[gameData.carQueue[carIndex]][selectedFitting * 3 + selectedLevel] = 1;
						gameData.totalMoney -= fittingPrices[selectedFitting][selectedLevel];

						ResourceStore.setInt("ff7_data", 8, gameData.totalMoney);
						ResourceStore.setRecords("ff7_data", 11, GameData.installedParts);
					}

					// Returns to the panel without reloading state 2, so the selection and panel
					// assets stay as they were; only the dialog assets are freed.
					releaseStateResources();
					setState(2);
				}
				break;
			case 4:
			case 5:
				// Only the 0x10000 bit closes these notices.
				if ((input & 0x10000) != 0) {
					GameEngine.clearKeys();
					releaseStateResources();
					setState(2);
				}
				break;
		}
	}

	// Route pointer input to the active fittings screen state.
	public final void handlePointerEvent(int x, int y)
	{
		// Taps are turned into the bit codes handleKeyAction reads, so touch and keys share one
		// path.
		switch (state) {
			case 0:
				tipScreen.pointerPressed(x, y);
				break;
			case 1:
				menu.pointerPressed(x, y);
				break;
			case 2:
				// Arrow hit boxes are 35 pixels wide at each screen edge and 30 high, starting
				// below y 145 (300 on 360-wide screens).
				int arrowBaseY = 145;
				if (GameCanvas2.screenWidth == 360) {
					arrowBaseY = 300;
				}

				// Left arrow
				if (x > 0 && x < 35 && y > arrowBaseY && y < arrowBaseY + 30) {
					// 16384 is 0x4000, previous part; the right arrow sends 32768, 0x8000, next
					// part.
					handleKeyAction(16384);
				} // Right arrow
				else if (x > GameCanvas2.screenWidth - 35 && x < GameCanvas2.screenWidth && y > arrowBaseY && y < arrowBaseY + 30) {
					handleKeyAction(32768);
				}

				// Level selection
				int ww = 10; // left margin
				int hh = 185; // top margin
				// Same row geometry as drawFittingPanel; the comparisons are strict, so edge
				// pixels do not hit.
				int ww2 = 5 + levelIconHeight; // row spacing

				if (GameCanvas2.screenWidth == 360) {
					ww = 15;
					hh = 405;
				}

				if (x > ww && x < ww + levelIconWidth && y > hh && y < hh + levelIconHeight) {
					selectedLevel = 0;
				} else if (x > ww && x < ww + levelIconWidth && y > hh + ww2 && y < hh + ww2 + levelIconHeight) {
					selectedLevel = 1;
				} else if (x > ww && x < ww + levelIconWidth && y > hh + (ww2 << 1) && y < hh + (ww2 << 1)
						+ levelIconHeight) {
					selectedLevel = 2;
				}
				break;
			case 3:
				// Prompt rows: y between 120 and 140 for the first and 145 and 165 for the second
				// (230 to 250 and 255 to 275 on 360-wide screens). Tapping the row under the
				// cursor sends 65536 (0x10000, execute); tapping the other row sends a toggle bit
				// that moves the cursor there.
				int ww3 = 120, hh2 = 145;
				// ww2 is reused here as the row height.
				ww2 = 20;

				if (GameCanvas2.screenWidth == 360) {
					ww3 = 230;
					hh2 = 255;
				}

				if (y > ww3 && y < ww3 + ww2) {
					if (refitYN == 0) {
						handleKeyAction(65536);
					} else {
						handleKeyAction(4096);
					}
				} else if (y > hh2 && y < hh2 + ww2) {
					if (refitYN == 1) {
						handleKeyAction(65536);
					} else {
						handleKeyAction(8192);
					}
				}
				break;
			case 4:
			case 5:
				// Any tap closes the notice.
				handleKeyAction(65536);
				break;
		}
	}

	// Map an animation file and frame set to the image file it is drawn from.
	private static String imagePathFor(String file, int subtype)
	{
		// Returns null for any file or subtype not listed; subtype picks the image only for
		// UI_RefitBg and UI_RefitTips, and several animations share UI_Title.png or UI_Module.png.
		String fn = null;
		if (file.equals("/UI_RefitBg.anu")) {
			switch (subtype) {
				case 0:
					fn = "/ui_screenbg.png";
					break;
				case 1:
					fn = "/Refit_Bg.png";
					break;
				case 2:
					fn = "/UI_Module.png";
					break;
				case 3:
					fn = "/UI_Title.png";
					break;
			}
		} else if (file.equals("/UI_RefitRight.anu")) {
			fn = "/UI_Title.png";
		} else if (file.equals("/arrow_left.anu") || file.equals("/arrow_right.anu")) {
			fn = "/arrow.png";
		} else if (file.equals("/UI_RefitTips.anu")) {
			switch (subtype) {
				case 0:
					fn = "/UI_Module.png";
					break;
				case 1:
					fn = "/UI_Title.png";
					break;
			}
		} else if (file.equals("/UI_Obj.anu")) {
			fn = "/UI_Title.png";
		} else if (file.equals("/UI_RightSoft.anu") ||
				file.equals("/UI_LeftSoft.anu")) {
			fn = "/UI_Module.png";
		}

		return fn;
	}

	@Override
	public final Image[] loadFrames(String file, int subtype, int type)
	{
		// Both ImageSource callbacks resolve the file through imagePathFor; type is not used.
		return AnimationLoader.loadImages(imagePathFor(file, subtype));
	}

	@Override
	public final Image[] loadSlicedFrames(String file, int subtype, int x, int y, int w, int h, int type)
	{
		// Cuts the w x h area at (x, y) from the resolved image.
		return AnimationLoader.loadImageTiles(imagePathFor(file, subtype), x, y, w, h);
	}
}
