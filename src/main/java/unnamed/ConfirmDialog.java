/*
 * Draws a modal two-choice confirmation screen over a dimmed background and turns the player's
 * choice into the next game state. The owner calls paintMenu once per frame with the current key
 * mask. Each call draws everything, advances the arrow and soft-key animations, runs any action
 * that is due, and only then feeds the mask to handleKeys, so a key press takes effect on a later
 * frame. Pointer input goes through handlePointer. Mode 1 confirms by saving awards and gears, and
 * mode 2 confirms by wiping all progress. Once a choice has been carried out,
 * GameCanvas2.nextState has been written and finished is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Passed as the ImageSource to AnimationLoader, so the dialog's .anu animations are resolved to
 * their sprite sheets through resourcePath.
 */
public final class ConfirmDialog implements ImageSource
{
  private SpriteObject leftArrow;
  private SpriteObject rightArrow;
  private SpriteObject leftSoftKey;
  private SpriteObject rightSoftKey;
  private Image background;
  private Image alphaBlock;
  private Image okButtonImage;
  private Image backButtonImage;
  /**
   * Only 0 and 1 are ever assigned here, and the value indexes both buttonPositions and the arrow
   * rows.
   */
  private int selectedIndex;
  /**
   * Positions (x, y) of the two button labels for the default layout; the constructor replaces
   * them on 360-pixel-wide screens.
   */
  private int[][] buttonPositions = {
    {
      112, 182
    }, {
      112, 211
    }
  };
  /**
   * Set after an action has run and nextState has been written; nothing here clears it.
   */
  public boolean finished;
  /**
   * Picks both the prompt (messages[mode - 1]) and what confirming does, so only 1 and 2 are
   * usable.
   */
  private int mode;
  private GameData state;
  /**
   * Latched by handleKeys. While it is set, every frame advances the matching soft-key animation
   * until its last frame triggers the action.
   */
  private boolean leftPressed;
  private boolean rightPressed;
  /**
   * Counts 0 to 29 and wraps; frames 15 to 29 swap the highlight colours.
   */
  private int blinkFrame;
  private static String[] messages = {
    "确定要退出游戏么？", "您要重新开始游戏么？那样的话会导致您开启的关卡，车辆与达成的成就全部重置。确定么？"
  };

  public ConfirmDialog(int mode, GameData state)
  {
    this.state = state;
    this.mode = mode;
    GraphicsUtil.scrollOffset = 0;
    MeshBuffer mesh = AnimationLoader.loadAnimation(
      "/arrow_left.anu", true, this);
    leftArrow = new SpriteObject(mesh, 
      GameCanvas2.screenWidth / 2, 
      GameCanvas2.screenHeight / 2);
    leftArrow.setSequence(0);
    leftArrow.loop = 0;
    mesh = AnimationLoader.loadAnimation("/arrow_right.anu", true, this);
    rightArrow = new SpriteObject(mesh, 
      GameCanvas2.screenWidth / 2, 
      GameCanvas2.screenHeight / 2);
    rightArrow.setSequence(0);
    rightArrow.loop = 0;
    alphaBlock = ResourceStore.loadImage("alpha_block");
    background = ResourceStore.loadImage("ui_screenbg");
    Image image = ResourceStore.loadImage("softkeybg");
    okButtonImage = 
      Image.createImage(83, 16);
    Graphics graphics = okButtonImage.getGraphics();
    // The soft-key background is anchored bottom-right (0x28 is BOTTOM | RIGHT) at the button's
    // own size, so it sits flush in the 83x16 image's bottom-right corner; the label starts 20
    // pixels in from the left.
    graphics.drawImage(image, okButtonImage.getWidth(), 
      okButtonImage.getHeight(), 0x28);
    GameCanvas2.textRenderer.drawShadowedText(graphics, "确定", 
      20, 2, okButtonImage.getWidth() - 20, okButtonImage.getHeight() - 2, 
      false, 0xffffff);
    backButtonImage = 
      Image.createImage(83, 16);
    graphics = backButtonImage.getGraphics();
    // The back button reuses the same background mirrored (transform 2 is Sprite.TRANS_MIRROR) and
    // anchored top-left. Its label is right-aligned 20 pixels from the right edge by subtracting
    // the text width.
    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 
      2, 0, 0, 20);
    GameCanvas2.textRenderer.drawShadowedText(graphics, "返回", 
      backButtonImage.getWidth() - 20 - 
      BitmapFont.stringWidth("返回"), 2, 40, 
      backButtonImage.getHeight() - 2, 
      false, 0xffffff);
    mesh = AnimationLoader.loadAnimation("/UI_LeftSoft.anu", true, 
      this);
    leftSoftKey = new SpriteObject(mesh, 
      GameCanvas2.screenWidth / 2, 
      GameCanvas2.screenHeight / 2);
    leftSoftKey.setSequence(0);
    leftSoftKey.loop = -1;
    mesh = AnimationLoader.loadAnimation("/UI_RightSoft.anu", true, 
      this);
    rightSoftKey = new SpriteObject(mesh, 
      GameCanvas2.screenWidth / 2, 
      GameCanvas2.screenHeight / 2);
    rightSoftKey.setSequence(0);
    rightSoftKey.loop = -1;
    // On 360-pixel-wide screens both labels move to x 172 and 200 pixels lower, keeping the
    // 29-pixel gap between rows (382 to 411, like 182 to 211).
    if(GameCanvas2.screenWidth == 360)
    {
      int[][] positions = new int[2][];
      positions[0] = new int[]{172, 382};
      positions[1] = new int[]{172, 411};
      this.buttonPositions = positions;
    }
  }

  public final void paintMenu(Graphics graphics, int keyMask)
  {
    // The background is centred (anchor 3 is HCENTER | VCENTER), then alpha_block is tiled over
    // the whole screen on top of it.
    graphics.drawImage(background, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2, 3);
    GraphicsUtil.tileImage(graphics, 
      0, 0, 
      GameCanvas2.screenWidth, GameCanvas2.screenHeight, 
      alphaBlock);
    // The OK button is pinned bottom-left and the back button bottom-right, one pixel above the
    // bottom edge, with the soft-key animations 8 pixels in from each side.
    graphics.drawImage(okButtonImage, 
      0, GameCanvas2.screenHeight - 1, 0x24);
    graphics.drawImage(backButtonImage, 
      GameCanvas2.screenWidth, GameCanvas2.screenHeight - 1, 0x28);
    leftSoftKey.drawAt(graphics, 8, GameCanvas2.screenHeight - 9);
    rightSoftKey.drawAt(graphics, GameCanvas2.screenWidth - 8, 
      GameCanvas2.screenHeight - 9);
    // The action waits until the soft-key press animation reaches its last frame, so the press is
    // shown before the state changes.
    if(leftPressed)
    {
      if(leftSoftKey.frame >= leftSoftKey.frameCount - 1)
      {
        switch(selectedIndex)
        {
        // First row: go back to whatever state opened the dialog.
        case 0: 
          GameCanvas2.nextState = GameCanvas2.pendingDialogState;
          break;

        case 1: 
          switch(mode)
          {
          case 1: 
            // Writes the award flags to record 7 and state.gears to integer slot 13 of the
            // ff7_data store, then moves to state 27 with prompt 1.
            ResourceStore.setRecord("ff7_data", 
              7, GameData.awardFlags);
            ResourceStore.setInt("ff7_data", 13, state.gears);
            GameCanvas2.promptIndex = 1;
            GameCanvas2.nextState = 27;
            break;

          case 2: 
            // Restores every progress array to its starting values; for example, all eight best
            // times go back to 180000, and only unlock slots 0 and 8 stay set.
            state.carQueue = new byte[]{
              0, 1, -1, -1, -1, -1, -1, -1, 2
            };
            state.slotCars = new byte[]{
              2, 3, 4, -1, 5, 6, 7, -1
            };
            state.unlockFlags = new byte[]{
              1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0
            };
            state.trackPlayed = new byte[]{
              0, 0, 0, 0, 0, 0, 0, 0
            };
            state.bestTimes = new int[]{
              180000, 180000, 180000, 180000, 180000, 180000, 180000, 180000
            };
            GameData.installedParts = null;
            GameData.installedParts = new byte[8][21];
            state.tierRecords = null;
            state.tierRecords = new byte[6][2];
            state.unlockStep = 0;
            state.totalMoney = 0;
            GameData.awardFlags = new byte[19];
            state.unlockIndex = 0;
            state.bonus = 0;
            state.gears = 0;
            state.introShown = 0;
            // The next state depends on where the dialog came from: 6 when it was opened from
            // state 8, otherwise 12. resetProgress runs after all the fields above are reset.
            if(GameCanvas2.pendingDialogState == 8)
            {
              GameCanvas2.nextState = 6;
            } else
            {
              GameCanvas2.nextState = 12;
            }
              state.resetProgress();
              break;
          default:
              	break;
          }
        }
        finished = true;
      }
      leftSoftKey.advance();
    }
    if(rightPressed)
    {
      if(rightSoftKey.frame >= rightSoftKey.frameCount - 1)
      {
        // The back soft key goes to state 6 whatever the mode or selection, again only once its
        // animation has finished.
        GameCanvas2.nextState = 6;
        finished = true;
      }
      rightSoftKey.advance();
    }
    graphics.setColor(0xffffff);
    int i = 0;
    int temp_y = 20;
    if(GameCanvas2.screenWidth == 360)
    	temp_y = 50;
    int temp_size = GameCanvas2.screenWidth - 20;
    // Mode 2's long prompt scrolls in a box 80 pixels high and screenWidth - 20 wide (340 on a
    // 360-wide screen, starting at y 50). Mode 1's prompt is one centred line at y 40 (anchor
    // HCENTER | TOP).
    if(mode == 2)
    {
      GraphicsUtil.drawScrollingText(graphics, 
        10, temp_y, temp_size, 80, 
        messages[mode - 1], 20);
    } else
    {
    	int centerX = GameCanvas2.screenWidth / 2;
      graphics.drawString(messages[mode - 1], centerX, 40, 
        1 | 0x10);
    }
    // Arrow rows sit 7 pixels below the matching label rows (189 against 182, 389 against 382),
    // with the arrows 15 pixels in from each edge.
    int arrowY[] = {
      189, 218
    };
    if(GameCanvas2.screenWidth == 360)
    	arrowY = new int[]{389, 418};
    i = GameCanvas2.screenWidth - 15;
    leftArrow.drawAt(graphics, 15, arrowY[selectedIndex]);
    rightArrow.drawAt(graphics, i, arrowY[selectedIndex]);
    leftArrow.advance();
    rightArrow.advance();
    GameCanvas2.textRenderer.drawCachedText(graphics, "否", 
      buttonPositions[0][0], buttonPositions[0][1], 30, 20, true, 
      0xffffff, 20);
    GameCanvas2.textRenderer.drawCachedText(graphics, "是", 
      buttonPositions[1][0], buttonPositions[1][1], 30, 20, true, 
      0xffffff, 20);
    // The highlight is four full-width lines around the selected label: two above it (offsets -6
    // and -4) and two below (18 and 20). The outer pair uses one colour and the inner pair the
    // other.
    int selectedY = buttonPositions[selectedIndex][1];
    int[] lineOffsets = {
      -6, -4, 18, 20
    };
    int outerColor = 0x482fc;
    int innerColor = 0x4ceefc;
    // Swap the highlight colours during the second half of the blink cycle
    if(blinkFrame < 0 || blinkFrame >= 15)
    {
      // Within the 30-frame cycle, frames 15 to 29 swap the two colours; for example, at
      // blinkFrame 20 the outer lines use 0x4ceefc.
      if(blinkFrame >= 15 && blinkFrame < 30)
      {
        int swap = outerColor;
        outerColor = innerColor;
        innerColor = swap;
      }
    }
    for(int line = 0; line < 4; line++)
    {
      if(line == 0 || line == 3)
      {
        graphics.setColor(outerColor);
      } else
      {
        graphics.setColor(innerColor);
      }
      graphics.drawLine(0, selectedY + lineOffsets[line], GameCanvas2.screenWidth, selectedY + lineOffsets[line]);
    }

    blinkFrame++;
    if(blinkFrame == 30)
    {
      blinkFrame = 0;
    }
    // Keys are read only after drawing, so a press changes the selection or starts an animation
    // from the next frame on.
    handleKeys(keyMask);
  }

  private void handleKeys(int keyMask)
  {
    // Either confirm bit latches the left soft-key press. The flag is never cleared, so a later
    // key cannot cancel it.
    if((keyMask & 0x410000) != 0)
    {
      GameEngine.clearKeys();
      leftPressed = true;
    }
    // With only two rows, both of these key bits simply toggle the selection between 0 and 1.
    if((keyMask & 0x1000) != 0)
    {
      selectedIndex = selectedIndex != 0 ? 0 : 1;
      GameEngine.clearKeys();
    }
    if((keyMask & 0x2000) != 0)
    {
      selectedIndex = selectedIndex != 0 ? 0 : 1;
      GameEngine.clearKeys();
    }
    if((keyMask & 0xa00000) != 0)
    {
      GameEngine.clearKeys();
      rightPressed = true;
    }
  }

  /**
   * Picks a row from the touch y alone: anything more than 20 pixels below the first row's y
   * selects the second row. With the default layout the threshold is 202, so y 205 selects row 1
   * and y 190 selects row 0.
   */
  public final void handlePointer(int y)
  {
    if(y > buttonPositions[0][1] + 20)
    {
      selectedIndex = 1;
    } else
    {
      selectedIndex = 0;
    }
  }

  /**
   * Maps each animation file to the sprite sheet holding its frames. The two arrows share one
   * sheet and the two soft keys share another; any other name gives null.
   */
  private static String resourcePath(String name)
  {
    String path = null;
    if(name.equals("/arrow_left.anu") || name.equals("/arrow_right.anu"))
    {
      path = "/arrow.png";
    } else
    if(name.equals("/UI_RightSoft.anu") || 
      name.equals("/UI_LeftSoft.anu"))
    {
      path = "/UI_Module.png";
    }
    return path;
  }

	/**
	 * Loads the whole mapped sheet through AnimationLoader.loadImages, whatever frame count and
	 * tiles per row are passed.
	 */
	public final Image[] loadFrames(String name, int num, int tilesPerRow)
  {
    name = resourcePath(name);
    return AnimationLoader.loadImages(name);
  }

	/**
	 * Passes the height, alpha mode and tile-size arguments on to AnimationLoader.loadImageTiles
	 * for the mapped sheet.
	 */
	public final Image[] loadSlicedFrames(String name, int width, 
                                         int height, int alphaMode, 
                                         int tileWidthMinus1, 
                                         int tileHeightMinus1, 
                                         int totalTiles)
  {
    name = resourcePath(name);
    return AnimationLoader.loadImageTiles(name, height, alphaMode, tileWidthMinus1, tileHeightMinus1);
  }
}
