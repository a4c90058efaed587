/*
 * Runs a car selection screen for a MIDP game. The constructor pre-renders the panel images and
 * loads sprites. The caller then calls paint once per frame with the current key bits, and
 * pointerPressed for taps. handleKeys only records intent: a slide direction with a new
 * selectedIndex, or a pressed soft key. paintCarScreen carries that intent out over later frames,
 * running a two-half slide keyed by slideTick and setting finished and GameCanvas2 navigation
 * fields once a soft-key animation ends. Cars, unlock state (carQueue entries of -1 are locked)
 * and stats come from the shared GameData, and the class also acts as the ImageSource the
 * AnimationLoader calls back to find each animation's textures.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CarSelectScreen
  implements ImageSource
{
  /**
   * Index 0 is the full-screen background with soft-key labels baked in, and 1 and 2 are cropped
   * panels; panel 2 is also drawn mirrored as the third sliding piece.
   */
  private Image[] panels;
  /**
   * The names lack a leading slash; loadResources prepends "/" so they match the keys in
   * resolveImagePath.
   */
  private String[] panelFiles = { "UI_CarBg.anu", "UI_CarUp.anu", "UI_CarLeft.anu" };

  /**
   * Column 0 is the current x and column 1 the fixed y of sliding pieces 1 to 3; row 0 is empty
   * and never read, because every slide loop starts at firstSlideIndex, which is at least 1.
   */
  private int[][] slidePositions = { new int[0], { 240, 34 }, { -116, 155 }, { 240, 155 } };
  /**
   * Per piece, column 0 is the off-screen x a slide snaps to at its midpoint and column 1 the
   * resting x.
   */
  private int[][] slideTargets = { { 0, 0 }, { 240, 10 }, { -116, 0 }, { 240, 140 } };
  /**
   * Per-frame x step for each piece; its sign flips at the midpoint and again at the end of each
   * slide.
   */
  private int[] slideSpeeds = new int[4];
  /**
   * Starting equal to slideDuration puts the first paint straight on the midpoint branch, so
   * carImage is loaded before it is first drawn.
   */
  private int slideTick = 4;
  private int slideDuration = 4;
  /**
   * 0 is idle, 1 moves to the previous car (old car leaves left), 2 to the next car (leaves
   * right), and 3 is the opening slide set in loadResources.
   */
  private int slideDirection = 0;
  /**
   * During the opening slide all three pieces move; the end of that slide sets this to 3, so later
   * car changes move only the mirrored piece.
   */
  private int firstSlideIndex = 1;
  private Image barEndImage;
  private Image barImage;
  private GameData carData;
  private SpriteObject leftArrow;
  private SpriteObject rightArrow;
  private Image selectImage;
  private int selectFrameWidth;
  private int selectFrameHeight;
  private Image carImage;
  private Image carIconImage;
  private Image carNameImage;
  private Image lockImage;
  private Image newCarImage;
  /**
   * True from a slide's midpoint to its end; before the midpoint the icon and lock images are
   * cleared on each frame.
   */
  private boolean slideStarted;
  private int carImageX;
  private int carImageY = 230;

  private Image propertyNumImage;
  private Image gearsNumImage;
  private Image speedNumImage;
  private Image dollarImage;
  private Image questionImage;

  /**
   * Slot index from 0 to carQueue.length - 2; handleKeys wraps it at both ends.
   */
  int selectedIndex;

  public boolean finished = false;
  private boolean selectMode;
  /**
   * 0 is browsing, 1 shows the locked-car message overlay.
   */
  private int state;
  private Image unlockMessageImage;
  private Image alphaBlockImage;
  private SpriteObject leftSoftKey;
  private SpriteObject rightSoftKey;
  private boolean leftPressed;
  private boolean rightPressed;
  /**
   * Counts frames for the blinking new-car badge and restarts at 0 after 11.
   */
  private int newBlinkFrame;

  public CarSelectScreen(GameData paramGameState2, boolean paramBoolean)
  {
    // loadResources does not read carData, so it is fine that carData is assigned afterwards.
    loadResources();
    this.carData = paramGameState2;
    this.selectMode = paramBoolean;
  }

  private void loadResources()
  {
    // Starts the opening slide, which paintCarScreen plays on the first frames.
    this.slideDirection = 3;

    // Each row gives a panel's width and height, then the layout point that becomes that panel's
    // top-left corner.
    int[][] arrayOfInt = { { 240, 320, 0, 0 }, { 230, 108, 10, 104 }, { 116, 27, 63, 147 } };
    MeshBuffer mesh;
    // The 360-pixel-wide layout replaces every size and position with its own values.
    if (GameCanvas2.screenWidth == 360) {
      arrayOfInt = new int[][] { { 360, 640, 0, 0 }, { 296, 108, 32, 266 }, { 166, 27, 98, 307 } };
      this.slidePositions = new int[][] { new int[0], { 360, 50 }, { -156, 190 }, { 360, 190 } };
      this.slideTargets = new int[][] { { 0, 0 }, { 360, 64 }, { -156, 0 }, { 360, 214 } };

      this.carImageY = 440;
    }
    this.panels = new Image[3];
    for (int k = 0; k < this.panels.length; k++) {
      mesh = AnimationLoader.loadAnimation("/" + this.panelFiles[k], false, this);

      SpriteObject localAnimatedObject = new SpriteObject(mesh, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
      localAnimatedObject.setSequence(0);
      localAnimatedObject.loop = -1;
      this.panels[k] = Image.createImage(arrayOfInt[k][0], arrayOfInt[k][1]);
      Graphics localGraphics = this.panels[k].getGraphics();
      if (k != 0) {
        // The sprite is centred on screen, so shifting it left and up by the offset crops that
        // part of the layout into the panel. Example: panel 1 at 240x320 puts the sprite at (110,
        // 56), so layout point (10, 104) lands at the image origin.
        localAnimatedObject.x = (GameCanvas2.screenWidth / 2 - arrayOfInt[k][2]);
        localAnimatedObject.y = (GameCanvas2.screenHeight / 2 - arrayOfInt[k][3]);
      }
      localAnimatedObject.paint(localGraphics);
      int m;
      // The soft-key labels are drawn into the background once, so no text is drawn per frame.
      if (k == 0) {
        m = 306;
        if (GameCanvas2.screenWidth == 360) {
          m = 626;
        }
        GameCanvas2.textRenderer.drawShadowedText(localGraphics, "确定", 26, m, 40, 14, false, 16777215);
        int n = 190;
        m = 306;
        if (GameCanvas2.screenWidth == 360) {
          n = 310;
          m = 626;
        }
        GameCanvas2.textRenderer.drawShadowedText(localGraphics, "返回", n, m, 40, 14, false, 16777215);
      }
    }
    for (int k = 0; k < this.slideSpeeds.length; k++) {
      // Integer division truncates: (240 - 10) / 4 gives 57, not 57.5. The snap to the target at
      // the end of each slide makes up the leftover pixels.
      this.slideSpeeds[k] = ((this.slideTargets[k][0] - this.slideTargets[k][1]) / this.slideDuration);
    }
    this.barImage = ResourceStore.loadImage("bar");
    this.barEndImage = ResourceStore.loadImage("bar_endpoint");

    mesh = AnimationLoader.loadAnimation("/arrow_left.anu", true, this);
    this.leftArrow = new SpriteObject(mesh, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
    this.leftArrow.setSequence(0);
    this.leftArrow.loop = 0;
    mesh = AnimationLoader.loadAnimation("/arrow_right.anu", true, this);
    this.rightArrow = new SpriteObject(mesh, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
    this.rightArrow.setSequence(0);
    this.rightArrow.loop = 0;

    this.selectImage = ResourceStore.loadImage("car_select");
    // car_select holds three equal frames side by side: highlight, unlocked and locked.
    this.selectFrameWidth = (this.selectImage.getWidth() / 3);
    this.selectFrameHeight = this.selectImage.getHeight();

    this.carNameImage = ResourceStore.loadImage("car_name");
    this.propertyNumImage = ResourceStore.loadImage("property_num");
    this.gearsNumImage = ResourceStore.loadImage("gears_num");
    this.speedNumImage = ResourceStore.loadImage("speed_num");
    this.dollarImage = ResourceStore.loadImage("dollar_1");
    this.questionImage = ResourceStore.loadImage("question_mark");
    this.newCarImage = ResourceStore.loadImage("new_car");

    mesh = AnimationLoader.loadAnimation("/UI_LeftSoft.anu", true, this);
    this.leftSoftKey = new SpriteObject(mesh, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
    this.leftSoftKey.setSequence(0);
    this.leftSoftKey.loop = -1;
    mesh = AnimationLoader.loadAnimation("/UI_RightSoft.anu", true, this);
    this.rightSoftKey = new SpriteObject(mesh, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
    this.rightSoftKey.setSequence(0);
    this.rightSoftKey.loop = -1;
  }

  private void loadUnlockMessage()
  {
    // Builds the locked-car overlay only when a locked car is confirmed; handleKeys drops both
    // images again on dismissal.
    SpriteObject localAnimatedObject = new SpriteObject(AnimationLoader.loadAnimation("/UI_Obj.anu", true, this), GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
    localAnimatedObject.setSequence(0);
    localAnimatedObject.loop = -1;

    this.unlockMessageImage = Image.createImage(GameCanvas2.screenWidth, 80);
    Graphics localGraphics = this.unlockMessageImage.getGraphics();
    localAnimatedObject.x = (GameCanvas2.screenWidth / 2);
    int i = 120;
    if (GameCanvas2.screenWidth == 360) {
      i = 280;
    }
    // Moving the sprite up by i places the wanted part of the animation inside the 80-pixel-high
    // image.
    localAnimatedObject.y = (GameCanvas2.screenHeight / 2 - i);
    localAnimatedObject.paint(localGraphics);

    String str = "该车尚未解锁";
    // The text width is measured so the message can be centred on half the screen width.
    int j = BitmapFont.stringWidth(str);
    GameCanvas2.textRenderer.drawShadowedText(localGraphics, "该车尚未解锁", GameCanvas2.screenWidth / 2 - j / 2, 25, GameCanvas2.screenWidth, 15, true, 16777215);

    this.alphaBlockImage = ResourceStore.loadImage("alpha_block");
  }

  public final void paint(Graphics paramGraphics, int paramInt)
  {
    switch (this.state)
    {
    // The frame is drawn before keys are read, so a key press changes what is drawn only from the
    // next frame.
    case 0:
      paintCarScreen(paramGraphics);
      // once finished it takes no more keys, so the garage opens the car it finished on
      if (!this.finished) {
        handleKeys(paramInt);
      }
      break;
    // The car screen keeps animating underneath, then alpha_block is tiled over it to dim it
    // before the message is drawn centred; finished is not checked here.
    case 1:
      int i = 130;
      if (GameCanvas2.screenWidth == 360) {
        i = 240;
      }
      paintCarScreen(paramGraphics);
      GraphicsUtil.tileImage(paramGraphics, 0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight, this.alphaBlockImage);
      paramGraphics.drawImage(this.unlockMessageImage, GameCanvas2.screenWidth / 2, i, 3);
      handleKeys(paramInt);
    }
  }

  /**
   * Each call draws one frame and also advances the slide, the arrow and soft-key animations and
   * the badge blink, so the call rate sets the animation speed.
   */
  private void paintCarScreen(Graphics paramGraphics)
  {
    paramGraphics.drawImage(this.panels[0], GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2, 3);
    this.leftSoftKey.drawAt(paramGraphics, 8, GameCanvas2.screenHeight - 9);
    this.rightSoftKey.drawAt(paramGraphics, GameCanvas2.screenWidth - 8, GameCanvas2.screenHeight - 9);
    if (this.leftPressed) {
      // The action waits until the key animation reaches its last frame; advance still runs after
      // the check.
      if (this.leftSoftKey.getFrame() >= this.leftSoftKey.getFrameCount() - 1) {
        if (this.carData.carQueue[this.selectedIndex] != -1)
        {
          this.finished = true;
          // In selectMode only finished is set; otherwise the chosen car id goes to raceCars[0]
          // and the new-car badge is cleared.
          if (!this.selectMode) {
            GameCanvas2.raceCars[0] = this.carData.carQueue[this.selectedIndex];
            GameCanvas2.nextState = -1;

            ResultScreen.lastUnlockedCar = -1;
          }
        } else {
          // Locked car: resetting leftPressed and the key frame lets the key be pressed again
          // after the message is dismissed.
          loadUnlockMessage();
          setState(1);
          this.leftPressed = false;
          this.leftSoftKey.setFrame(0);
        }
      }
      this.leftSoftKey.advance();
    }
    if (this.rightPressed) {
      if (this.rightSoftKey.getFrame() >= this.rightSoftKey.getFrameCount() - 1) {
        // The back target depends on selectMode and then resultKind; any resultKind other than 0
        // or 1 leaves nextState unchanged, but finished is still set. rightPressed is never
        // cleared, so this repeats on later frames.
        if (this.selectMode) {
          GameCanvas2.nextState = 6;
          FittingsScreen.finished = true;
        } else if (GameCanvas2.resultKind == 0) {
          GameCanvas2.nextState = 7;
        } else if (GameCanvas2.resultKind == 1) {
          GameCanvas2.nextState = 30;
        }
        this.finished = true;
      }
      this.rightSoftKey.advance();
    }
    int i;
    // Slide phases: ticks 1 to duration-1 move out, duration snaps off-screen and swaps images,
    // and the next ticks up to 2*duration-1 move in. Example for piece 3 at 240 wide: 140, 165,
    // 190, 215, 240, 215, 190, 165, 140.
    if ((this.slideTick > 0) && (this.slideTick < this.slideDuration)) {
      for (i = this.firstSlideIndex; i < 4; i++) {
        this.slidePositions[i][0] += this.slideSpeeds[i];
      }
      if (this.slideDirection == 1) {
        // The old car jumps to a fixed spot one third of the way toward off-screen left and stays
        // there for the whole first half; the value does not accumulate.
        this.carImageX = (GameCanvas2.screenWidth / 2 - (GameCanvas2.screenWidth / 2 + this.carImage.getWidth() / 2) / 3);
      } else if (this.slideDirection == 2) {
        this.carImageX = (GameCanvas2.screenWidth / 2 + (GameCanvas2.screenWidth / 2 + this.carImage.getWidth() / 2) / 3);
      }
    } else if (this.slideTick == this.slideDuration) {
      for (i = this.firstSlideIndex; i < 4; i++) {
        this.slideSpeeds[i] = (-this.slideSpeeds[i]);
        this.slidePositions[i][0] = this.slideTargets[i][0];
      }
      if (this.slideDirection == 1) {
        // These off-screen values for the old car are replaced below, after the new image is
        // loaded, before anything is drawn.
        this.carImageX = (-this.carImage.getWidth() / 2);
      } else if (this.slideDirection == 2) {
        this.carImageX = (GameCanvas2.screenWidth + this.carImage.getWidth() / 2);
      }
      this.carImage = null;
      // Unlocked cars use art keyed by their queue id; locked art and the icon are keyed by slot
      // index.
      if (this.carData.carQueue[this.selectedIndex] != -1) {
        this.carImage = loadSvImage(this.carData.carQueue[this.selectedIndex]);
      } else {
        this.carImage = ResourceStore.loadImage("locked_sv" + this.selectedIndex);
        this.lockImage = ResourceStore.loadImage("lock");
      }
      this.carIconImage = loadCarIcon(this.selectedIndex);
      this.slideStarted = true;

      // The new car starts off the edge opposite the one the old car left by, so it enters from
      // the other side.
      if (this.slideDirection == 1) {
        this.carImageX = (GameCanvas2.screenWidth + this.carImage.getWidth() / 2);
      } else if (this.slideDirection == 2) {
        this.carImageX = (-this.carImage.getWidth() / 2);
      }
    } else if ((this.slideTick > this.slideDuration) && (this.slideTick < 2 * this.slideDuration)) {
      for (i = this.firstSlideIndex; i < 4; i++) {
        this.slidePositions[i][0] += this.slideSpeeds[i];
      }
      if (this.slideDirection == 1) {
        // One third of the way in from off-screen right, held for the whole second half.
        this.carImageX = (GameCanvas2.screenWidth + this.carImage.getWidth() / 2 - (GameCanvas2.screenWidth + this.carImage.getWidth() / 2 - GameCanvas2.screenWidth / 2) / 3);
      } else if (this.slideDirection == 2) {
        this.carImageX = (-this.carImage.getWidth() / 2 + (GameCanvas2.screenWidth / 2 + this.carImage.getWidth() / 2) / 3);
      }
    } else if (this.slideTick == 2 * this.slideDuration) {
      // Flipping the speeds again restores their original sign for the next slide, and setting
      // firstSlideIndex to 3 ends the opening slide for good.
      for (i = this.firstSlideIndex; i < 4; i++) {
        this.slideSpeeds[i] = (-this.slideSpeeds[i]);
        this.slidePositions[i][0] = this.slideTargets[i][1];
      }
      this.carImageX = (GameCanvas2.screenWidth / 2);

      this.slideDirection = 0;
      this.slideTick = 0;
      this.firstSlideIndex = 3;
      this.slideStarted = false;
    }
    int j = 106;

    int k = 10;

    if (GameCanvas2.screenWidth == 360) {
      j = 146;
      k = 20;
    }
    paramGraphics.drawImage(this.panels[1], this.slidePositions[1][0], this.slidePositions[1][1], 20);
    paramGraphics.drawImage(this.panels[2], this.slidePositions[2][0], this.slidePositions[2][1], 20);
    // drawRegion with transform 2 (Sprite.TRANS_MIRROR) draws a j by 27 region of panel 2 starting
    // at x k, flipped, as the right-hand piece.
    paramGraphics.drawRegion(this.panels[2], k, 0, j, 27, 2, this.slidePositions[3][0], this.slidePositions[3][1], 20);

    // The car is drawn on every frame, including mid-slide; the lock, icon and name appear only
    // when idle.
    paramGraphics.drawImage(this.carImage, this.carImageX, this.carImageY, 3);
    if ((this.slideDirection == 0) && (this.carImage != null)) {
      i = GameCanvas2.screenWidth / 2;
      int m = 230;
      if (GameCanvas2.screenWidth == 360) {
        m = 440;
      }
      if (this.lockImage != null) {
        paramGraphics.drawImage(this.lockImage, i, m, 3);
      }
      int n = 155;
      int i1 = 166;
      if (GameCanvas2.screenWidth == 360) {
        n = 235;
        i1 = 203;
      }
      paramGraphics.drawImage(this.carIconImage, n, i1, 3);

      // carNameImage stacks one row per car. Example: height 200 with carCount 5 gives 40-pixel
      // rows, so selectedIndex 2 reads from y 80.
      GraphicsUtil.drawImageClipped(paramGraphics, n + 50, i1, this.carNameImage, 0, this.carNameImage.getHeight() / this.carData.carCount * this.selectedIndex, this.carNameImage.getWidth(), this.carNameImage.getHeight() / this.carData.carCount, 3);
    }

    int i2 = 210;
    int i3 = 195;
    if (GameCanvas2.screenWidth == 360) {
      i2 = 270;
      i3 = 389;
    }
    // The badge shows only while idle, outside selectMode, on the slot holding the car last
    // recorded as unlocked.
    if ((ResultScreen.lastUnlockedCar != -1) && (this.carData.carQueue[this.selectedIndex] == ResultScreen.lastUnlockedCar) && (this.slideDirection == 0) && (!this.selectMode))
    {
      int i4 = 0;
      // Trace: values 0 to 5 show row 0 and 6 to 11 show row 1, and 12 resets to 0, giving six
      // frames of each row.
      if ((this.newBlinkFrame > 0) && (this.newBlinkFrame <= 5)) {
        i4 = 0;
      } else if ((this.newBlinkFrame > 5) && (this.newBlinkFrame <= 11)) {
        i4 = 1;
      } else {
        i4 = 0;
        this.newBlinkFrame = 0;
      }
      GraphicsUtil.drawImageClipped(paramGraphics, i2, i3, this.newCarImage, 0, this.newCarImage.getHeight() / 2 * i4, this.newCarImage.getWidth(), this.newCarImage.getHeight() / 2, 3);

      this.newBlinkFrame += 1;
    }
    // Panel 1 reaches its resting x only when the opening slide ends and never moves after that,
    // so the slot strip and stats wait for the opening.
    if (this.slidePositions[1][0] == this.slideTargets[1][1]) {
      int i5 = 6;
      int i6 = 163;
      int i7 = 3 + this.selectFrameWidth;
      if (GameCanvas2.screenWidth == 360) {
        i5 = 12;
        i6 = 198;
        i7 = 8 + this.selectFrameWidth;
      }
      // Each slot draws frame 2 if locked and frame 1 otherwise, stepping by the frame width plus
      // a gap.
      for (int i8 = 0; i8 < this.carData.carCount; i8++) {
        if (this.carData.carQueue[i8] == -1) {
          GraphicsUtil.drawImageClipped(paramGraphics, i5, i6, this.selectImage, this.selectFrameWidth << 1, 0, this.selectFrameWidth, this.selectFrameHeight, 20);
        }
        else {
          GraphicsUtil.drawImageClipped(paramGraphics, i5, i6, this.selectImage, this.selectFrameWidth, 0, this.selectFrameWidth, this.selectFrameHeight, 20);
        }
        i5 += i7;
      }
      i5 = 6;
      if (GameCanvas2.screenWidth == 360) {
        i5 = 12;
      }
      // The highlight frame is drawn over the selected slot at the same step.
      GraphicsUtil.drawImageClipped(paramGraphics, i5 + this.selectedIndex * i7, i6, this.selectImage, 0, 0, this.selectFrameWidth, this.selectFrameHeight, 20);
    }

    // Ticks advance only during a slide; before the midpoint the icon and lock are dropped, so a
    // lock from the previous car does not carry over.
    if (this.slideDirection != 0) {
      if (!this.slideStarted) {
        this.carIconImage = null;
        this.lockImage = null;
      }
      this.slideTick += 1;
    }
    int[][] arrayOfInt = { { 165, 55 }, { 165, 80 }, { 165, 105 }, { 164, 130 } };
    if (GameCanvas2.screenWidth == 360) {
      arrayOfInt = new int[][] { { 255, 70 }, { 255, 96 }, { 255, 122 }, { 255, 148 } };
    }
    int i9;
    if ((this.slidePositions[1][0] == this.slideTargets[1][1]) && (this.carData.carQueue[this.selectedIndex] != -1)) {
      // Bar length is the stat out of 100 times the bar width. Example: stat 60 with an 80-pixel
      // bar gives 48, and the end cap is drawn at that x. The rows show stats 0, 3, 1 and 2 in
      // that order.
      i9 = this.carData.carStats[this.carData.carQueue[this.selectedIndex]][0] * this.barImage.getWidth() / 100;
      GraphicsUtil.drawImageClipped(paramGraphics, arrayOfInt[0][0], arrayOfInt[0][1], this.barImage, 0, 0, i9, this.barImage.getHeight(), 36);

      paramGraphics.drawImage(this.barEndImage, arrayOfInt[0][0] + i9, arrayOfInt[0][1], 36);
      GraphicsUtil.drawImageNumber(paramGraphics, this.propertyNumImage, this.carData.carStats[this.carData.carQueue[this.selectedIndex]][0] + "", arrayOfInt[0][0] + 56, arrayOfInt[0][1] + 2, 36, 10);

      i9 = this.carData.carStats[this.carData.carQueue[this.selectedIndex]][3] * this.barImage.getWidth() / 100;
      GraphicsUtil.drawImageClipped(paramGraphics, arrayOfInt[1][0], arrayOfInt[1][1], this.barImage, 0, 0, i9, this.barImage.getHeight(), 36);

      paramGraphics.drawImage(this.barEndImage, arrayOfInt[1][0] + i9, arrayOfInt[1][1], 36);
      GraphicsUtil.drawImageNumber(paramGraphics, this.propertyNumImage, this.carData.carStats[this.carData.carQueue[this.selectedIndex]][3] + "", arrayOfInt[1][0] + 56, arrayOfInt[1][1] + 2, 36, 10);

      i9 = this.carData.carStats[this.carData.carQueue[this.selectedIndex]][1] * this.barImage.getWidth() / 100;
      GraphicsUtil.drawImageClipped(paramGraphics, arrayOfInt[2][0], arrayOfInt[2][1], this.barImage, 0, 0, i9, this.barImage.getHeight(), 36);

      paramGraphics.drawImage(this.barEndImage, arrayOfInt[2][0] + i9, arrayOfInt[2][1], 36);
      GraphicsUtil.drawImageNumber(paramGraphics, this.propertyNumImage, this.carData.carStats[this.carData.carQueue[this.selectedIndex]][1] + "", arrayOfInt[2][0] + 56, arrayOfInt[2][1] + 2, 36, 10);

      i9 = this.carData.carStats[this.carData.carQueue[this.selectedIndex]][2] * this.barImage.getWidth() / 100;
      GraphicsUtil.drawImageClipped(paramGraphics, arrayOfInt[3][0], arrayOfInt[3][1], this.barImage, 0, 0, i9, this.barImage.getHeight(), 36);

      paramGraphics.drawImage(this.barEndImage, arrayOfInt[3][0] + i9, arrayOfInt[3][1], 36);
      GraphicsUtil.drawImageNumber(paramGraphics, this.propertyNumImage, this.carData.carStats[this.carData.carQueue[this.selectedIndex]][2] + "", arrayOfInt[3][0] + 56, arrayOfInt[3][1] + 2, 36, 10);

      int i10 = 64;
      int i11 = 89;
      if (GameCanvas2.screenWidth == 360) {
        i10 = 129;
        i11 = 103;
      }
      // 50 is the size passed to drawTriangle; a stat of 100 gives a 25-pixel arm.
      i9 = 50;
      drawTriangle(paramGraphics, i10, i11, i9, this.carData.carQueue[this.selectedIndex]);
    } else if ((this.slidePositions[1][0] == this.slideTargets[1][1]) && (this.carData.carQueue[this.selectedIndex] == -1)) {
      for (int i12 = 0; i12 < 4; i12++) {
        GraphicsUtil.drawImageClipped(paramGraphics, arrayOfInt[i12][0] + 56, arrayOfInt[i12][1] + 2, this.questionImage, 0, 0, this.questionImage.getWidth(), this.questionImage.getHeight(), 36);
      }
    }

    // In each pair, index 0 is the nudged arrow x and index 1 the resting x.
    int[] arrayOfInt1 = { 10, 15 };
    int[] arrayOfInt2 = { 230, 225 };
    int i12 = 229;
    if (GameCanvas2.screenWidth == 360) {
      arrayOfInt2 = new int[] { 350, 345 };
      i12 = 440;
    }
    int i13 = arrayOfInt1[1];
    int i14 = arrayOfInt2[1];
    if (this.slideDirection == 1) {
      // slideTick was already incremented above, so the nudge shows for the single frame where it
      // equals slideDuration; the 2*duration-1 branch picks the same value as the default.
      if (this.slideTick == this.slideDuration) {
        i13 = arrayOfInt1[0];
      }
      else if (this.slideTick == 2 * this.slideDuration - 1) {
        i13 = arrayOfInt1[1];
      }
    }
    else if (this.slideDirection == 2) {
      if (this.slideTick == this.slideDuration) {
        i14 = arrayOfInt2[0];
      }
      else if (this.slideTick == 2 * this.slideDuration - 1) {
        i14 = arrayOfInt2[1];
      }
    }
    this.leftArrow.drawAt(paramGraphics, i13, i12);
    this.rightArrow.drawAt(paramGraphics, i14, i12);

    this.leftArrow.advance();
    this.rightArrow.advance();

    int i15 = 32;
    int i16 = 285;
    if (GameCanvas2.screenWidth == 360) {
      i15 = 40;
      i16 = 582;
    }
    // The bottom bar shows carData.gears and carData.totalMoney as image-digit numbers, with the
    // dollar image between them.
    GraphicsUtil.drawImageNumber(paramGraphics, this.gearsNumImage, this.carData.gears + "", i15, i16, 20, 11);
    int i17 = 160;
    int i18 = 283;
    if (GameCanvas2.screenWidth == 360) {
      i17 = 235;
      i18 = 579;
    }
    paramGraphics.drawImage(this.dollarImage, i17, i18, 20);

    int i19 = 175;
    int i20 = 285;
    if (GameCanvas2.screenWidth == 360) {
      i19 = 250;
      i20 = 582;
    }
    GraphicsUtil.drawImageNumber(paramGraphics, this.speedNumImage, this.carData.totalMoney + "", i19, i20, 20, 11);
  }

  // Draws the stat diamond: top, bottom, left and right points scale with the car's four stats
  private void drawTriangle(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    // Example: with paramInt3 50 and stat 0 at 80, the top point sits 50*80/200 = 20 pixels above
    // the centre.
    int i = paramInt2 - paramInt3 * this.carData.carStats[paramInt4][0] / 200;
    int j = paramInt1 - paramInt3 * this.carData.carStats[paramInt4][2] / 200;
    int k = paramInt2;
    int m = paramInt2 + paramInt3 * this.carData.carStats[paramInt4][1] / 200;
    int n = paramInt1 + paramInt3 * this.carData.carStats[paramInt4][3] / 200;
    int i1 = paramInt2;

    paramGraphics.setColor(3669830);
    // Both triangles share the vertical edge from the top point to the bottom point; the first
    // fills the right side and the second the left.
    paramGraphics.fillTriangle(paramInt1, i, n, i1, paramInt1, m);
    paramGraphics.fillTriangle(paramInt1, m, j, k, paramInt1, i);
  }

  /**
   * Only flags, state and selectedIndex change here; paintCarScreen does the motion and navigation
   * on later frames.
   */
  private void handleKeys(int paramInt)
  {
    switch (this.state)
    {
    case 0:
      // Example: with a carQueue length of 7, moving left from slot 0 wraps to slot 5.
      if (((paramInt & 0x4000) != 0) && (this.slideDirection == 0)) {
        GameEngine.clearKeys();
        this.slideDirection = 1;
        this.newBlinkFrame = 0;
        if (this.selectedIndex <= 0)
          this.selectedIndex = (this.carData.carQueue.length - 2);
        else {
          this.selectedIndex -= 1;
        }
      }
      // If both direction bits arrive together, left wins, because slideDirection is already
      // non-zero when this check runs.
      if (((paramInt & 0x8000) != 0) && (this.slideDirection == 0)) {
        GameEngine.clearKeys();
        this.slideDirection = 2;
        this.newBlinkFrame = 0;
        if (this.selectedIndex >= this.carData.carQueue.length - 2)
          this.selectedIndex = 0;
        else {
          this.selectedIndex += 1;
        }
      }
      // Back is accepted even mid-slide, while confirm waits until the screen is idle.
      if ((paramInt & 0xA00000) != 0) {
        GameEngine.clearKeys();
        this.rightPressed = true;
      }
      if (((paramInt & 0x410000) != 0) && (this.slideDirection == 0)) {
        GameEngine.clearKeys();
        this.leftPressed = true;
      }
      break;
    case 1:
      // In the overlay only the confirm bits dismiss it, dropping both overlay images so they are
      // rebuilt next time.
      if ((paramInt & 0x410000) != 0) {
        GameEngine.clearKeys();
        this.state = 0;
        this.alphaBlockImage = null;
        this.unlockMessageImage = null;
      }
    }
  }

  public final void pointerPressed(int paramInt1, int paramInt2)
  {
    switch (this.state)
    {
    case 0:
      int i = 200;
      int j = 270;
      if (GameCanvas2.screenWidth == 360) {
        i = 405;
        j = 470;
      }
      // Taps count only inside the band strictly between i and j; the left half selects the
      // previous car and the right half the next, and x exactly at half the width matches neither.
      if ((paramInt1 > 0) && (paramInt1 < GameCanvas2.screenWidth / 2) && (paramInt2 > i) && (paramInt2 < j))
      {
        handleKeys(16384);
      }
      else if ((paramInt1 > GameCanvas2.screenWidth / 2) && (paramInt1 < GameCanvas2.screenWidth) && (paramInt2 > i) && (paramInt2 < j))
      {
        handleKeys(32768);
      }
      break;
    case 1:
      // The code 65536 falls inside the 0x410000 mask, so any tap dismisses the overlay.
      handleKeys(65536);
    }
  }

  private void setState(int paramInt)
  {
    this.state = paramInt;
  }

  private static Image loadSvImage(int paramInt)
  {
    Image localImage = null;
    // The argument is a car id from carQueue, not a slot index.
    String str = "sv" + paramInt;
    localImage = ResourceStore.loadImage(str);
    return localImage;
  }

  private static Image loadCarIcon(int paramInt)
  {
    Image localImage = null;
    // The argument is the slot index.
    String str = "car_icon" + paramInt;
    localImage = ResourceStore.loadImage(str);
    return localImage;
  }

  // Maps an animation file and its image index to the texture file it uses
  private static String resolveImagePath(String paramString, int paramInt)
  {
    // Texture paths keep the leading slash that loadResources adds to animation names.
    String localObject = null;
    if (paramString.equals("/UI_CarBg.anu")) {
      switch (paramInt) {
      case 0:
        localObject = "/ui_screenbg.png";
        break;
      case 1:
        localObject = "/Car_Bg.png";
        break;
      case 2:
        localObject = "/UI_Module.png";
        break;
      case 3:
        localObject = "/UI_Title.png";
      }
    }
    else if (paramString.equals("/UI_CarUp.anu")) {
      switch (paramInt) {
      case 0:
        localObject = "/UI_Module.png";
        break;
      case 1:
        localObject = "/UI_Title.png";
      }
    }
    else if ((paramString.equals("/UI_CarLeft.anu")) || (paramString.equals("/UI_CarRight.anu"))) {
      localObject = "/UI_Title.png";
    }
    else if ((paramString.equals("/arrow_left.anu")) || (paramString.equals("/arrow_right.anu"))) {
      localObject = "/arrow.png";
    }
    else if (paramString.equals("/UI_Obj.anu")) {
      localObject = "/UI_Title.png";
    }
    else if ((paramString.equals("/UI_RightSoft.anu")) || (paramString.equals("/UI_LeftSoft.anu"))) {
      localObject = "/UI_Module.png";
    }

    // Any animation or image index not listed yields null, for example UI_CarUp.anu with index 2.
    return localObject;
  }

  /**
   * AnimationLoader calls this back to get whole textures, using paramInt1 as the image index
   * within the animation.
   */
  public final Image[] loadFrames(String paramString, int paramInt1, int paramInt2)
  {
    String str = null;
    str = resolveImagePath(paramString, paramInt1);
    Image[] arrayOfImage = AnimationLoader.loadImages(str);
    return arrayOfImage;
  }

  /**
   * The sliced variant passes the next four values on to loadImageTiles for the texture resolved
   * from paramInt1.
   */
  public final Image[] loadSlicedFrames(String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    String str = null;
    str = resolveImagePath(paramString, paramInt1);
    Image[] arrayOfImage = AnimationLoader.loadImageTiles(str, paramInt2, paramInt3, paramInt4, paramInt5);
    return arrayOfImage;
  }
}
