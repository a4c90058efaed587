/*
 * Shows the achievements screen: a strip of the 19 achievements, plus the selected one's title,
 * description, earned state and reward, browsed with the left and right keys or by tapping the
 * edge arrows. The constructor paints the static frame and the back label once into an offscreen
 * image and loads every sprite and sheet. render then redraws that image and the moving parts on
 * each frame. The first instance made in a run shows a TipScreen over the screen in state 1, and
 * input is taken in state 2. A confirm press plays the soft-key animation, then sets finished and
 * requests state 6 through GameCanvas2.nextState.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AwardsScreen implements ImageSource {
    /**
     * Screen-sized image holding the first frame of the UI_Awards animation and the back label; it
     * is painted once in the constructor, so each frame only copies it.
     */
    private Image background;
    /**
     * One of four background pictures, picked at random for each instance and drawn centred behind
     * the icon strip.
     */
    private Image bgImage;
    private Random random = new Random();

    // 箭头动画
    private SpriteObject arrowLeft;
    private SpriteObject arrowRight;

    private SpriteObject checkMark;
    private SpriteObject softKey;
    /**
     * 0 when idle, 1 after a left move and 2 after a right move; drawAwards uses it to nudge the
     * matching arrow outward for a moment and then sets it back to 0.
     */
    private int scrollDir;
    private Image goldCup;
    private Image awardIcons;
    private Image uncheckedIcon;
    /**
     * Both award sheets hold nine icons of equal width side by side, so one icon is the sheet
     * width divided by 9.
     */
    private int iconWidth;
    private int iconHeight;
    /**
     * Index of the shown achievement, kept in 0..18 by the wrap-around in handleKeys; the same
     * index reads achievements, iconOrder, GameData.awardFlags and RaceStage.achievementRewards.
     */
    private int selected;

    public boolean finished;






    private TipScreen transition;
    /**
     * 0 draws a loading message, 1 draws the screen under the tip overlay with input ignored, and
     * 2 draws it with input handled.
     */
    private int state;

    /**
     * Gives, for each of the 19 achievements, one of the nine icon columns 0..8; several
     * achievements share a column.
     */
    private int[] iconOrder = new int[] {
       2, 0, 4, 7, 2, 6, 5, 1, 3, 5, 4, 3, 8, 7, 6, 2, 3, 1, 0
    };

    private Image stateSheet;
    private Image speedSheet;

    /**
     * Static, so it outlives each instance: only the first AwardsScreen built while the class is
     * loaded gets the TipScreen overlay.
     */
    private static boolean initialized;
    /**
     * Set by a confirm key; from then on each frame advances the soft-key animation until it
     * reaches its last frame.
     */
    private boolean confirmPressed;




    // 箭头按下后已显示的帧数
    private int scrollTicks;

    /**
     * One {title, description} pair per achievement, 19 in all, in the same order as the index
     * used for award flags and rewards.
     */
    private static String[][] achievements = {{"梦想实现", "完成所有的剧情模式"}, {"低速过关", "以43迈的速度冲过终点"}, {"矿洞高手", "矿洞赛中在85秒内完成它"}, {"入门新手", "1分钟之内完成剧情模式的第一关关卡"}, {"操作高手", "在竞速赛中使用液氮3次以上"}, {"九死一生", "通过所有的矿洞模式"}, {"略有所成", "累计的获得金钱的数量超过5000"}, {"天王车神", "累计的获得金钱的数量超过10000"}, {"超越对手", "在一场比赛中超过对手4次以上"}, {"反应灵敏", "在矿洞赛中成功操作4次的抉择"}, {"学会换挡", "在比赛中成功使用过一次手动换挡"}, {"学会刹车", "使用过一次刹车的功能"}, {"攒钱高手", "在一场比赛中成功取得1500以上的奖励"}, {"接受挑战", "在一场比赛中成功取得3000以上的奖励"}, {"竞速斗士", "40秒之内完成剧情模式的第三关关卡"}, {"引爆狂徒", "在竞速赛中使用液氮6次以上"}, {"速战速决", "30秒之内完成剧情模式的第六关关卡"}, {"新的起点", "50秒内完成第四关"}, {"最强赛车", "80秒内完成第七关"}};

    public AwardsScreen(GameData gameState) {
      MeshBuffer animation = AnimationLoader.loadAnimation("/UI_Awards.anu", false, this);
      SpriteObject sprite = new SpriteObject(animation, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
      sprite.setSequence(0);
      sprite.loop = -1;
      // The UI_Awards sprite is painted only here, into this offscreen image; drawAwards never
      // paints it again.
      this.background = Image.createImage(GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      Graphics g = this.background.getGraphics();
      sprite.paint(g);
      int textX = 190;
      int textY = 306;
      // The layout values throughout this class come in two sets: the default one and one used
      // when the screen is 360 pixels wide.
      if(GameCanvas2.screenWidth == 360) {
         textX = 310;
         textY = 626;
      }

      BitmapFont font = GameCanvas2.textRenderer;
      font.drawShadowedText(g, "返回", textX, textY, 40, 14, false, 16777215);
      // nextInt() % 4 lies in -3..3, so Math.abs gives 0..3 and picks one of four resource names;
      // for example -2 gives awards_bg2.
      int bgIndex = Math.abs(this.random.nextInt() % 4);
      this.bgImage = ResourceStore.loadImage("awards_bg" + bgIndex);
      animation = AnimationLoader.loadAnimation("/arrow_left.anu", true, this);
      this.arrowLeft = new SpriteObject(animation, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
      this.arrowLeft.setSequence(0);
      this.arrowLeft.loop = 0;
      animation = AnimationLoader.loadAnimation("/arrow_right.anu", true, this);
      this.arrowRight = new SpriteObject(animation, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
      this.arrowRight.setSequence(0);
      this.arrowRight.loop = 0;
      this.goldCup = ResourceStore.loadImage("goldcup");
      this.awardIcons = ResourceStore.loadImage("awards_icon");
      this.uncheckedIcon = ResourceStore.loadImage("awardsicon_unchecked");
      this.iconWidth = this.awardIcons.getWidth() / 9;
      this.iconHeight = this.awardIcons.getHeight();
      animation = AnimationLoader.loadAnimation("/Checked.anu", false, this);
      this.checkMark = new SpriteObject(animation, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
      this.checkMark.setSequence(0);
      this.checkMark.loop = 0;
      this.stateSheet = ResourceStore.loadImage("awards_state");
      this.speedSheet = ResourceStore.loadImage("speed_num");
      animation = AnimationLoader.loadAnimation("/UI_RightSoft.anu", true, this);
      this.softKey = new SpriteObject(animation, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
      this.softKey.setSequence(0);
      this.softKey.loop = -1;
      // The first construction in a run starts in state 1 with a TipScreen overlay; later ones go
      // straight to the interactive state 2.
      if(!initialized) {
         this.transition = new TipScreen(2);
         this.state = 1;
      } else {
         this.state = 2;
      }

      initialized = true;
   }

    public final void render(Graphics graphics, int keyState) {
        switch (this.state) {
            case 0:
                graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                graphics.setColor(16777215);
                graphics.drawString("装载中……", GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2, 17);
                return;

            case 1:
                drawAwards(graphics, keyState);
                this.transition.paint(graphics, keyState);
                // Once the overlay reports finished, it is dropped and the screen moves to state
                // 2, so keys are handled from the next frame on.
                if (this.transition.finished) {
                    this.transition = null;
                    this.state = 2;
                }
                return;

            case 2:
                this.drawAwards(graphics, keyState);
                break;

            default:
                break;
        }
    }

    /**
     * Draws the whole screen back to front, then handles keys last when not in state 1, so a move
     * made in this frame shows up in the next one.
     */
    private void drawAwards(Graphics g, int keyState) {
        // 背景
        g.drawImage(this.background, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2, 3);
        // 右软键
        this.softKey.drawAt(g, GameCanvas2.screenWidth - 8, GameCanvas2.screenHeight - 9);
        // 被选中时
        if (this.confirmPressed) {
            // 动画播完
            if (this.softKey.frame >= this.softKey.frameCount - 1) {
                // This check runs after the sprite is drawn and before advance, so the last
                // soft-key frame is on screen when finished is set.
                GameCanvas2.nextState = 6;
                this.finished = true;
            }

            this.softKey.advance();
        }
        int y = 94;
        if (GameCanvas2.screenWidth == 360) {
            y = 150;
        }
        // 背景图
        g.drawImage(this.bgImage, GameCanvas2.screenWidth / 2, y, 3);
        // Each arrow has two x positions: index 1 is its resting place and index 0 sits 5 pixels
        // closer to the screen edge. Only the right arrow's pair changes at width 360.
        int[] xA = {10, 15};
        int[] xB = {230, 225};
        int y1 = 183;
        if (GameCanvas2.screenWidth == 360) {
            xB = new int[]{350, 345};
            y1 = 305;
        }

        int leftX = xA[1];
        int rightX = xB[1];

        // After a move, the matching arrow is drawn at its outer position until scrollTicks
        // reaches 2. It then returns to rest and scrollDir goes back to 0; scrollTicks is zeroed
        // and still incremented once below.
        if (this.scrollDir != 1) {
            if (this.scrollDir == 2) {
                rightX = xB[0];
                if (this.scrollTicks >= 2) {
                    rightX = xB[1];
                    this.scrollDir = 0;
                    this.scrollTicks = 0;
                }

                ++this.scrollTicks;
            }
        } else {
            leftX = xA[0];
            if (this.scrollTicks >= 2) {
                leftX = xA[1];
                this.scrollDir = 0;
                this.scrollTicks = 0;
            }

            ++this.scrollTicks;
        }

        // 绘制箭头和动画
        this.arrowLeft.drawAt(g, leftX, y1);
        this.arrowRight.drawAt(g, rightX, y1);
        this.arrowLeft.advance();
        this.arrowRight.advance();
        // 中间选中
        int x1 = 50;
        int iconY = 183;
        int xWidth = this.iconWidth + 4;
        int offset = -2;
        int count = 5;
        if (GameCanvas2.screenWidth == 360) {
            x1 = 80;
            iconY = 305;
            count = 7;
            offset = -3;
        }

        // This is computed before the loop changes offset. The slot where offset reaches 0 holds
        // the selected achievement: slot 2 of 5, or slot 3 of 7.
        int centerSlot = -offset;
        int slot = 0;

        while (slot < count) {
            // 绘制所有的背景
            int index = (this.selected + offset + 19) % 19;
            // The unchecked sheet is cut using the icon width measured on awardIcons, so both
            // sheets must share the same nine-column layout.
            GraphicsUtil.drawImageClipped(g, x1 + slot * xWidth, iconY, this.uncheckedIcon, this.iconOrder[index] * this.iconWidth, 0, this.iconWidth, this.iconHeight, 3);
            ++offset;
            ++slot;
        }
        // 画选中的成就
        GraphicsUtil.drawImageClipped(g, x1 + centerSlot * xWidth, iconY, this.awardIcons, this.iconOrder[this.selected] * this.iconWidth, 0, this.iconWidth, this.iconHeight, 3);
        // check动画
        this.checkMark.drawAt(g, x1 + centerSlot * xWidth, iconY);
        this.checkMark.advance();
        // y and y2 are reused next as the x and the top y of the centred title; anchor 17 is
        // HCENTER|TOP.
        y = 90;
        int y2 = 215;
        if (GameCanvas2.screenWidth == 360) {
            y = 120;
            y2 = 400;
        }

        g.setColor(16558597);
        // 文字
        g.drawString(this.achievements[selected][0], y, y2, 17);
        x1 = 28;
        iconY = 220;
        if (GameCanvas2.screenWidth == 360) {
            x1 = 60;
            iconY = 410;
        }

        // The description is wrapped into a 140 by 70 box; the renderer's image cache behind this
        // call is emptied on every selection change.
        GameCanvas2.textRenderer.drawCachedText(g, this.achievements[this.selected][1], x1, iconY, 140, 70, true, 16777215, 20);
        // A flag of 1 marks the achievement as earned: the lower half of awards_state is drawn
        // together with the gold cup. Otherwise the upper half is drawn alone, at a slightly
        // different spot.
        if (GameData.awardFlags[this.selected] == 1) {
            x1 = 83;
            iconY = 270;
            if (GameCanvas2.screenWidth == 360) {
                x1 = 120;
                iconY = 480;
            }

            GraphicsUtil.drawImageClipped(g, x1, iconY, this.stateSheet, 0, this.stateSheet.getHeight() / 2, this.stateSheet.getWidth(), this.stateSheet.getHeight() / 2, 17);
            x1 = 198;
            iconY = 232;
            if (GameCanvas2.screenWidth == 360) {
                x1 = 275;
                iconY = 415;
            }

            g.drawImage(this.goldCup, x1, iconY, 3);
        } else {
            x1 = 198;
            iconY = 222;
            if (GameCanvas2.screenWidth == 360) {
                x1 = 270;
                iconY = 400;
            }

            GraphicsUtil.drawImageClipped(g, x1, iconY, this.stateSheet, 0, 0, this.stateSheet.getWidth(), this.stateSheet.getHeight() / 2, 17);
        }

        x1 = 180;
        iconY = 262;
        if (GameCanvas2.screenWidth == 360) {
            x1 = 260;
            iconY = 460;
        }

        // The selected achievement's reward is drawn with the digit sheet and a leading plus, so a
        // reward of 50 shows as +50.
        GraphicsUtil.drawImageNumber(g, this.speedSheet, "+" + RaceStage.achievementRewards[this.selected], x1, iconY, 20, 11);
        x1 = 180;
        iconY = 278;
        if (GameCanvas2.screenWidth == 360) {
            x1 = 260;
            iconY = 475;
        }

        // "成就点"
        GameCanvas2.textRenderer.drawCachedText(g, "成就点", x1, iconY, 45, 15, false, 16777215, 20);
        // drawAwards only runs in states 1 and 2, so input is taken only in state 2, after the
        // overlay has gone.
        if (this.state != 1) {
            this.handleKeys(keyState);
        }
    }

    /**
     * Bit 16384 moves one achievement left and bit 32768 one right, wrapping 0 and 18 into each
     * other. If both bits are set in one call, the moves cancel and scrollDir ends at 2. Any bit
     * of 10485760 only sets confirmPressed; leaving the screen waits for the soft-key animation in
     * drawAwards.
     */
    private void handleKeys(int keys) {
      if((keys & 16384) != 0) {
         GameEngine.clearKeys();
         --this.selected;
         this.scrollDir = 1;
         GameCanvas2.textRenderer.imageCache.clear();
         if(this.selected < 0) {
            this.selected = 18;
         }
      }

      if((keys & 32768) != 0) {
         GameEngine.clearKeys();
         ++this.selected;
         this.scrollDir = 2;
         GameCanvas2.textRenderer.imageCache.clear();
         if(this.selected > 18) {
            this.selected = 0;
         }
      }

      if((keys & 10485760) != 0) {
         GameEngine.clearKeys();
         this.confirmPressed = true;
      }

   }

   /**
    * In state 1, taps go to the tip overlay. In state 2, a tap inside the 35-pixel strip at either
    * screen edge and within the 30-pixel band starting at arrowY acts as that side's arrow key.
    * Every bound is exclusive: on a 240-wide screen x=20, y=170 scrolls left, while y=165 does
    * nothing.
    */
   public final void onPointer(int x, int y) {
      switch(this.state) {
      case 1:
         this.transition.pointerPressed(x, y);
         return;
      case 2:
         int arrowY = 165;
         if(GameCanvas2.screenWidth == 360) {
            arrowY = 287;
         }

         if(x > 0 && x < 35 && y > arrowY && y < arrowY + 30) {
            this.handleKeys(16384);
         } else if(x > GameCanvas2.screenWidth - 35 && x < GameCanvas2.screenWidth && y > arrowY && y < arrowY + 30) {
            this.handleKeys(32768);
         }
      default:
      }
   }

   /**
    * Maps an animation file and an image index to the PNG its frames come from. Only UI_Awards
    * uses the index, choosing among three images; both arrows share one sheet, and UI_RightSoft
    * reuses UI_Module. Any other name, or a UI_Awards index outside 0..2, gives null.
    */
   private static String resourcePath(String name, int index) {
      String path = null;
      if(name.equals("/UI_Awards.anu")) {
         switch(index) {
         case 0:
            path = "/ui_screenbg.png";
            break;
         case 1:
            path = "/UI_Module.png";
            break;
         case 2:
            path = "/UI_Title.png";
         }
      } else if(!name.equals("/arrow_left.anu") && !name.equals("/arrow_right.anu")) {
         if(name.equals("/Checked.anu")) {
            path = "/ccc.png";
         } else if(name.equals("/UI_RightSoft.anu")) {
            path = "/UI_Module.png";
         }
      } else {
         path = "/arrow.png";
      }

      return path;
   }

   /**
    * Supplies whole frame images for the named animation, looked up through resourcePath.
    */
   public final Image[] loadFrames(String name, int index, int options) {
      return AnimationLoader.loadImages(resourcePath(name, index));
   }

   /**
    * Supplies the width-by-height tile at (x, y) of the mapped image, for animations cut from a
    * shared sheet.
    */
   public final Image[] loadSlicedFrames(String name, int index, int x, int y, int width, int height, int options) {
      return AnimationLoader.loadImageTiles(resourcePath(name, index), x, y, width, height);
   }
}
