/*
 * Shows a scrollable page of word-wrapped text with animated up and down arrows, in either a
 * compact embedded layout or a full-screen layout with a prerendered background and a back button.
 * The constructor sets the layout, wraps the text into `lines` and derives `scrollStep`. Each
 * `paint` call draws the visible slice of text under a clip, animates the arrows, and then passes
 * the key bits to `handleKeys`, which moves `scrollOffset` and raises the public flags that
 * callers poll. `handlePointer` turns taps on the arrows into the same key bits. The instance is
 * passed to `AnimationLoader.loadAnimation` as the image source, and `imagePathFor` maps each
 * animation to its PNG.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HelpScreen implements ImageSource {
   /**
    * Drawn on every paint at the pressed or resting height, chosen by `pressedArrow`.
    */
   private SpriteObject upArrow;
   private SpriteObject downArrow;
   // 1 while the up arrow shows as pressed, 2 for the down arrow
   private int pressedArrow;
   /**
    * Set by `paint` once the back button animation reaches its last frame after `backPressed`, at
    * the same moment `GameCanvas2.nextState` becomes 6.
    */
   public boolean finished;
   /**
    * Chosen at construction. When true, the compact coordinates stay in place and no background or
    * back button is built. Only in this mode do the cancel keys set `closeRequested`.
    */
   private boolean embedded;
   /**
    * Exists only when not embedded, and `paint` only touches it then.
    */
   private SpriteObject backButton;
   /**
    * Raised by key bit 8388608. In full-screen mode `paint` then steps the back button animation
    * on each frame until `finished` is set.
    */
   public boolean backPressed;
   /**
    * Set only in embedded mode, by any key in mask 4259840.
    */
   public boolean closeRequested;
   /**
    * Counts paints while an arrow shows as pressed. Once it reaches 2, the arrow returns to its
    * resting height and `pressedArrow` is cleared.
    */
   private int pressTicks;
   private int bottomMargin;
   private int sideMargin;
   /**
    * `textX`, `textY`, `textWidth` and `textHeight` form the text box that `paint` clips to.
    * `textHeight` is the screen height minus `bottomMargin` and `textY`, so in full-screen mode it
    * is the height minus 96.
    */
   private int textX;
   private int textY;
   private int textWidth;
   private int textHeight;
   /**
    * Holds at most 300 wrapped lines. `wrapText` stops filling it when it is full.
    */
   private String[] lines;
   /**
    * Pixel distance the text is shifted up. It starts at 0 and only moves in whole `scrollStep`
    * amounts, so it is always a multiple of `scrollStep` and never negative.
    */
   private int scrollOffset;
   /**
    * `Font.getFont(0, 0, 8)` is the system face, plain style, small size.
    */
   private Font font = Font.getFont(0, 0, 8);
   /**
    * Declared after `font` so that the font already exists when this initializer runs.
    */
   private int lineHeight = font.getHeight();
   /**
    * Number of valid entries in `lines`. Entries past it may hold stale text.
    */
   private int lineCount;
   /**
    * Text box height rounded down to whole lines, so one scroll moves a full page without cutting
    * a line. For example, a box height of 140 with a font height of 16 gives 140 / 16 = 8 lines,
    * or 128 pixels.
    */
   private int scrollStep;
   private Image background;

   /**
    * Always builds the embedded layout, wraps the text and loads both arrows. When not embedded,
    * it then overrides the geometry, wraps again at the new width and renders the static
    * background.
    */
   public HelpScreen(boolean embedded) {
      this.embedded = embedded;
      this.lines = new String[300];
      this.bottomMargin = 66;
      this.sideMargin = 5;
      this.textX = 92;
      this.textY = 110;
      this.textWidth = 145;
      // The 360-pixel-wide screen uses its own coordinates throughout this class.
      if(GameCanvas2.screenWidth == 360) {
         this.bottomMargin = 365;
         this.textX = 80;
         this.textY = 135;
         this.textWidth = 260;
      }

      this.textHeight = GameCanvas2.screenHeight - this.bottomMargin - this.textY;
      this.lineCount = this.wrapText("\u6e38\u620f\u63cf\u8ff0\uff1a\r\n\u6e38\u620f\u91c7\u7528\u6700\u65b0\u7684\u8d5b\u8f663D\u5f15\u64ce\uff0c\u7ec6\u817b\u70ab\u5f69\u7684\u8d5b\u9053\uff0c\u4ee4\u4f60\u6c89\u6d78\u5728\u7d27\u5f20\u523a\u6fc0\u7684\u6bd4\u8d5b\u4e2d\u65e0\u6cd5\u81ea\u62d4\uff0c\u4e16\u754c\u6700\u9876\u7ea7\u7684\u8dd1\u8f66\uff0c\u8f70\u9e23\u7684\u9a6c\u8fbe\u58f0\u4e0e\u8ff8\u53d1\u4e09\u7ea7\u6db2\u6c2e\u540e\u90a3\u4ee4\u4eba\u4e4d\u820c\u7684\u901f\u5ea6\u5b8c\u7f8e\u7684\u4ea4\u7ec7\u5728\u4e00\u8d77\uff0c\u540c\u65f6\u6ee1\u8db3\u4f60\u89c6\u89c9\u548c\u542c\u89c9\u7684\u53cc\u91cd\u51b2\u51fb\uff01\u6b7b\u4ea1\u7ade\u6280\u573a\u7684\u5dc5\u5cf0\u5bf9\u51b3\uff0c\u51b2\u8fc7\u7ec8\u70b9\u7684\u5239\u90a3\uff0c\u5c06\u5bf9\u624b\u649e\u98de\u7684\u77ac\u95f4\uff0c\u66f4\u662f\u68a6\u5e7b\u822c\u7684\u4f53\u9a8c\u3002\u4e00\u5207\u7684\u4e00\u5207\u8db3\u4ee5\u4f7f\u4f60\u957f\u65f6\u95f4\u4ee5\u6700\u4ea2\u594b\u7684\u70ed\u60c5\u6c89\u9189\u5728\u90a3\u4ea6\u771f\u4ea6\u5e7b\u7684\u706b\u7206\u7684\u5730\u4e0b\u8d5b\u8f66\u6e38\u620f\u4e4b\u4e2d\uff01\r\n\r\n\u6e38\u620f\u89c4\u5219\uff1a\r\n\u201c\u7ec8\u6781\u4e4b\u65c5\u201d\u6a21\u5f0f\uff0c\u60a8\u5c06\u626e\u6f14\u6781\u9053\u8f66\u795e\u7684\u5f1f\u5b50\uff0c\u4e3a\u4e86\u89e3\u6551\u88ab\u7ed1\u67b6\u7684\u5973\u53cb\uff0c\u4e0e\u90aa\u6076\u7684\u5730\u4e0b\u8d5b\u8f66\u7ec4\u7ec7\u8fdb\u884c\u7740\u4e00\u573a\u53c8\u4e00\u573a\u7684\u751f\u6b7b\u7ade\u901f\u3002\r\n\u201c\u6b7b\u4ea1\u7ade\u6280\u573a\u201d\u6a21\u5f0f\uff0c\u9700\u8981\u7528\u6bd4\u8d5b\u83b7\u5f97\u7684\u6210\u5c31\u70b9\u6570\u6765\u6fc0\u6d3b\u5bf9\u624b\uff0c\u4e0e\u5176\u8fdb\u884c\u4e00\u573a\u751f\u6b7b\u7684\u640f\u6597\uff0c\u6bd4\u8d5b\u6700\u540e\u66f4\u6709\u795e\u79d8\u4eba\u7269\u7b49\u7740\u4f60\u53bb\u6311\u6218\uff01\r\n\u201c\u8f66\u5e93\u6539\u88c5\u201d\u6a21\u5f0f\uff0c\u53ef\u4ee5\u7528\u6bd4\u8d5b\u83b7\u5f97\u7684\u916c\u91d1\u5bf9\u8f66\u8f86\u8fdb\u884c\u5347\u7ea7\u6539\u9020\uff0c\u4f7f\u5f97\u4ed6\u4eec\u7684\u6781\u9650\u901f\u5ea6\uff0c\u52a0\u901f\u529b\uff0c\u64cd\u63a7\u611f\u5f97\u5230\u5927\u5e45\u5ea6\u63d0\u793a\uff0c\u5347\u7ea7\u540e\u7684\u8f66\u8f86\u5728\u6240\u6709\u6a21\u5f0f\u5747\u80fd\u4f53\u73b0\uff01\r\n\r\n\u64cd\u4f5c\u65b9\u6cd5\uff1a\r\n\u83dc\u5355\u4e2d\uff1a\r\n\u65b9\u5411\u952e\uff0c2\uff0c4\uff0c6\uff0c8\uff1a\u79fb\u52a8\u9009\u9879\r\n\u5de6\u8f6f\u952e\uff1a\u5bf9\u5e94\u754c\u9762\u4e0b\u65b9\u529f\u80fd\u6761\u5de6\u4fa7\u529f\u80fd\r\n\u53f3\u8f6f\u952e\uff1a\u5bf9\u5e94\u754c\u9762\u4e0b\u65b9\u529f\u80fd\u6761\u53f3\u4fa7\u529f\u80fd\r\nOK\u952e\uff1a\u786e\u5b9a\u9009\u62e9\r\n\u6e38\u620f\u4e2d\uff1a\r\n\u5de6\u65b9\u5411\u952e\uff0c\u6570\u5b57\u952e4\uff1a\u63a7\u5236\u8f66\u8f86\u5de6\u8f6c\u5411\r\n\u53f3\u65b9\u5411\u952e\uff0c\u6570\u5b57\u952e6\uff1a\u63a7\u5236\u8f66\u8f86\u53f3\u8f6c\u5411\r\n\u4e0b\u65b9\u5411\u952e\uff0c\u6570\u5b57\u952e8\uff1a\u5239\u8f66\u51cf\u901f\r\n\u5de6\u8f6f\u952e\uff1a\u5bf9\u5e94\u754c\u9762\u4e0b\u65b9\u529f\u80fd\u6761\u5de6\u4fa7\u529f\u80fd\r\n\u53f3\u8f6f\u952e\uff1a\u5bf9\u5e94\u754c\u9762\u4e0b\u65b9\u529f\u80fd\u6761\u53f3\u4fa7\u529f\u80fd\r\n5\u952e\uff1a\u55b7\u53d1\u6db2\u6c2e\uff08\u5171\u6709\u4e09\u7ea7\uff09\r\n\u97f3\u4e50\uff1a\u6e38\u620f\u4e2d\u53ea\u6709\u97f3\u6548\uff0c\u65e0\u80cc\u666f\u97f3\u4e50", this.textWidth, 0, this.lines);
      // Integer division drops any partial line before multiplying back up.
      this.scrollStep = this.textHeight / this.font.getHeight() * this.font.getHeight();
      MeshBuffer anim = AnimationLoader.loadAnimation("/arrow_up.anu", true, this);
      this.upArrow = new SpriteObject(anim, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
      this.upArrow.setSequence(0);
      this.upArrow.loop = 0;
      anim = AnimationLoader.loadAnimation("/arrow_down.anu", true, this);
      this.downArrow = new SpriteObject(anim, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
      this.downArrow.setSequence(0);
      this.downArrow.loop = 0;
      // Full-screen layout: the text box spans the screen width minus a margin on each side,
      // starting at y = 60.
      if(!this.embedded) {
         this.bottomMargin = 36;
         this.sideMargin = 5;
         this.textX = 5;
         if(GameCanvas2.screenWidth == 360) {
            this.sideMargin = 15;
            this.textX = 15;
         }

         this.textY = 60;
         // For example, a 360-wide screen with side margin 15 gives 360 - 30 = 330.
         this.textWidth = GameCanvas2.screenWidth - 2 * this.sideMargin;
         this.textHeight = GameCanvas2.screenHeight - this.bottomMargin - this.textY;
         // Wrapping again is needed because the width changed. It rewrites `lines` from index 0
         // and replaces `lineCount`, and `scrollStep` is then recomputed for the new height.
         this.lineCount = this.wrapText("\u6e38\u620f\u63cf\u8ff0\uff1a\r\n\u6e38\u620f\u91c7\u7528\u6700\u65b0\u7684\u8d5b\u8f663D\u5f15\u64ce\uff0c\u7ec6\u817b\u70ab\u5f69\u7684\u8d5b\u9053\uff0c\u4ee4\u4f60\u6c89\u6d78\u5728\u7d27\u5f20\u523a\u6fc0\u7684\u6bd4\u8d5b\u4e2d\u65e0\u6cd5\u81ea\u62d4\uff0c\u4e16\u754c\u6700\u9876\u7ea7\u7684\u8dd1\u8f66\uff0c\u8f70\u9e23\u7684\u9a6c\u8fbe\u58f0\u4e0e\u8ff8\u53d1\u4e09\u7ea7\u6db2\u6c2e\u540e\u90a3\u4ee4\u4eba\u4e4d\u820c\u7684\u901f\u5ea6\u5b8c\u7f8e\u7684\u4ea4\u7ec7\u5728\u4e00\u8d77\uff0c\u540c\u65f6\u6ee1\u8db3\u4f60\u89c6\u89c9\u548c\u542c\u89c9\u7684\u53cc\u91cd\u51b2\u51fb\uff01\u6b7b\u4ea1\u7ade\u6280\u573a\u7684\u5dc5\u5cf0\u5bf9\u51b3\uff0c\u51b2\u8fc7\u7ec8\u70b9\u7684\u5239\u90a3\uff0c\u5c06\u5bf9\u624b\u649e\u98de\u7684\u77ac\u95f4\uff0c\u66f4\u662f\u68a6\u5e7b\u822c\u7684\u4f53\u9a8c\u3002\u4e00\u5207\u7684\u4e00\u5207\u8db3\u4ee5\u4f7f\u4f60\u957f\u65f6\u95f4\u4ee5\u6700\u4ea2\u594b\u7684\u70ed\u60c5\u6c89\u9189\u5728\u90a3\u4ea6\u771f\u4ea6\u5e7b\u7684\u706b\u7206\u7684\u5730\u4e0b\u8d5b\u8f66\u6e38\u620f\u4e4b\u4e2d\uff01\r\n\r\n\u6e38\u620f\u89c4\u5219\uff1a\r\n\u201c\u7ec8\u6781\u4e4b\u65c5\u201d\u6a21\u5f0f\uff0c\u60a8\u5c06\u626e\u6f14\u6781\u9053\u8f66\u795e\u7684\u5f1f\u5b50\uff0c\u4e3a\u4e86\u89e3\u6551\u88ab\u7ed1\u67b6\u7684\u5973\u53cb\uff0c\u4e0e\u90aa\u6076\u7684\u5730\u4e0b\u8d5b\u8f66\u7ec4\u7ec7\u8fdb\u884c\u7740\u4e00\u573a\u53c8\u4e00\u573a\u7684\u751f\u6b7b\u7ade\u901f\u3002\r\n\u201c\u6b7b\u4ea1\u7ade\u6280\u573a\u201d\u6a21\u5f0f\uff0c\u9700\u8981\u7528\u6bd4\u8d5b\u83b7\u5f97\u7684\u6210\u5c31\u70b9\u6570\u6765\u6fc0\u6d3b\u5bf9\u624b\uff0c\u4e0e\u5176\u8fdb\u884c\u4e00\u573a\u751f\u6b7b\u7684\u640f\u6597\uff0c\u6bd4\u8d5b\u6700\u540e\u66f4\u6709\u795e\u79d8\u4eba\u7269\u7b49\u7740\u4f60\u53bb\u6311\u6218\uff01\r\n\u201c\u8f66\u5e93\u6539\u88c5\u201d\u6a21\u5f0f\uff0c\u53ef\u4ee5\u7528\u6bd4\u8d5b\u83b7\u5f97\u7684\u916c\u91d1\u5bf9\u8f66\u8f86\u8fdb\u884c\u5347\u7ea7\u6539\u9020\uff0c\u4f7f\u5f97\u4ed6\u4eec\u7684\u6781\u9650\u901f\u5ea6\uff0c\u52a0\u901f\u529b\uff0c\u64cd\u63a7\u611f\u5f97\u5230\u5927\u5e45\u5ea6\u63d0\u793a\uff0c\u5347\u7ea7\u540e\u7684\u8f66\u8f86\u5728\u6240\u6709\u6a21\u5f0f\u5747\u80fd\u4f53\u73b0\uff01\r\n\r\n\u64cd\u4f5c\u65b9\u6cd5\uff1a\r\n\u83dc\u5355\u4e2d\uff1a\r\n\u65b9\u5411\u952e\uff0c2\uff0c4\uff0c6\uff0c8\uff1a\u79fb\u52a8\u9009\u9879\r\n\u5de6\u8f6f\u952e\uff1a\u5bf9\u5e94\u754c\u9762\u4e0b\u65b9\u529f\u80fd\u6761\u5de6\u4fa7\u529f\u80fd\r\n\u53f3\u8f6f\u952e\uff1a\u5bf9\u5e94\u754c\u9762\u4e0b\u65b9\u529f\u80fd\u6761\u53f3\u4fa7\u529f\u80fd\r\nOK\u952e\uff1a\u786e\u5b9a\u9009\u62e9\r\n\u6e38\u620f\u4e2d\uff1a\r\n\u5de6\u65b9\u5411\u952e\uff0c\u6570\u5b57\u952e4\uff1a\u63a7\u5236\u8f66\u8f86\u5de6\u8f6c\u5411\r\n\u53f3\u65b9\u5411\u952e\uff0c\u6570\u5b57\u952e6\uff1a\u63a7\u5236\u8f66\u8f86\u53f3\u8f6c\u5411\r\n\u4e0b\u65b9\u5411\u952e\uff0c\u6570\u5b57\u952e8\uff1a\u5239\u8f66\u51cf\u901f\r\n\u5de6\u8f6f\u952e\uff1a\u5bf9\u5e94\u754c\u9762\u4e0b\u65b9\u529f\u80fd\u6761\u5de6\u4fa7\u529f\u80fd\r\n\u53f3\u8f6f\u952e\uff1a\u5bf9\u5e94\u754c\u9762\u4e0b\u65b9\u529f\u80fd\u6761\u53f3\u4fa7\u529f\u80fd\r\n5\u952e\uff1a\u55b7\u53d1\u6db2\u6c2e\uff08\u5171\u6709\u4e09\u7ea7\uff09\r\n\u97f3\u4e50\uff1a\u6e38\u620f\u4e2d\u53ea\u6709\u97f3\u6548\uff0c\u65e0\u80cc\u666f\u97f3\u4e50", this.textWidth, 0, this.lines);
         this.scrollStep = this.textHeight / this.font.getHeight() * this.font.getHeight();
         anim = AnimationLoader.loadAnimation("/UI_Help.anu", false, this);
         SpriteObject sprite = new SpriteObject(anim, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
         sprite.setSequence(0);
         sprite.loop = -1;
         // the static help frame is rendered once into an offscreen image
         this.background = Image.createImage(GameCanvas2.screenWidth, GameCanvas2.screenHeight);
         Graphics graphics = this.background.getGraphics();
         sprite.paint(graphics);
         // Position of the back label that is drawn into the background image.
         int labelX = 190;
         int labelY = 306;
         if(GameCanvas2.screenWidth == 360) {
            labelX = 310;
            labelY = 626;
         }

         // The label is baked into `background` in white (0xFFFFFF), so it costs nothing per
         // frame.
         GameCanvas2.textRenderer.drawShadowedText(graphics, "返回", labelX, labelY, 40, 14, false, 16777215);
         ResourceStore.loadImage("alpha_block");
         anim = AnimationLoader.loadAnimation("/UI_RightSoft.anu", true, this);
         this.backButton = new SpriteObject(anim, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
         this.backButton.setSequence(0);
         this.backButton.loop = -1;
      }
   }

   /**
    * Per frame: the full-screen background and back button, then the text clipped to its box, then
    * the arrows, and finally input. Because keys are handled after drawing, a scroll shows up on
    * the next paint.
    */
   public final void paint(Graphics g, int keys) {
      g.setFont(this.font);
      if(!this.embedded) {
         // Anchor 3 is HCENTER | VCENTER, which centres the screen-sized image on the screen.
         g.drawImage(this.background, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2, 3);
         this.backButton.drawAt(g, GameCanvas2.screenWidth - 8, GameCanvas2.screenHeight - 9);
         if(this.backPressed) {
            // The last-frame check comes before `advance()`, so the final frame is drawn before
            // the screen reports that it is finished.
            if(this.backButton.frame >= this.backButton.frameCount - 1) {
               GameCanvas2.nextState = 6;
               this.finished = true;
            }

            this.backButton.advance();
         }
      }

      // The clip hides the parts of lines that extend past the text box edges while scrolling.
      g.setClip(this.textX, this.textY, this.textWidth, this.textHeight);

      for(int line = 0; line < this.lineCount; ++line) {
         if(line * this.lineHeight + this.lineHeight >= this.scrollOffset) {
            if(line * this.lineHeight > this.textHeight + this.scrollOffset) {
               break;
            }

            g.setColor(16777215);
            g.drawString(this.lines[line], this.textX, this.textY + line * this.lineHeight - this.scrollOffset, 20);
         }
      }

      // Restores the full-screen clip so the arrows outside the text box are visible.
      g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      int arrowX = GameCanvas2.screenWidth / 2;
      // index 0 is the pressed position, index 1 the resting one
      int[] upY = new int[]{40, 45};
      int[] downY = new int[]{310, 305};
      // On the 360-wide screen only the down arrow moves in full-screen mode. The up positions
      // stay the same.
      if(GameCanvas2.screenWidth == 360) {
         downY = new int[]{630, 625};
      }

      if(this.embedded) {
         arrowX = 164;
         upY = new int[]{92, 97};
         downY = new int[]{272, 267};
         if(GameCanvas2.screenWidth == 360) {
            arrowX = 210;
            upY = new int[]{120, 125};
            downY = new int[]{290, 285};
         }
      }

      // Arrows default to the resting height. The pressed height is 5 pixels further out: higher
      // for the up arrow and lower for the down arrow.
      int upArrowY = upY[1];
      int downArrowY = downY[1];
      if(this.pressedArrow == 1) {
         upArrowY = upY[0];
         if(this.pressTicks >= 2) {
            upArrowY = upY[1];
            this.pressedArrow = 0;
            this.pressTicks = 0;
         }

         ++this.pressTicks;
      } else if(this.pressedArrow == 2) {
         downArrowY = downY[0];
         if(this.pressTicks >= 2) {
            downArrowY = downY[1];
            this.pressedArrow = 0;
            this.pressTicks = 0;
         }

         ++this.pressTicks;
      }

      this.upArrow.drawAt(g, arrowX, upArrowY);
      this.downArrow.drawAt(g, arrowX, downArrowY);
      // Both arrow animations step on every paint, whether or not an arrow is pressed.
      this.upArrow.advance();
      this.downArrow.advance();
      this.handleKeys(keys);
   }

   /**
    * Key bits: 4096 scrolls up, 8192 scrolls down, 8388608 starts going back, and mask 4259840
    * requests a close. Each recognised bit calls `GameEngine.clearKeys()` before acting.
    */
   private void handleKeys(int keys) {
      if((keys & 4096) != 0) {
         GameEngine.clearKeys();
         // Scrolls up a page only while text is shifted. The arrow still shows as pressed at the
         // top.
         if(this.scrollOffset > 0) {
            this.scrollOffset -= this.scrollStep;
         }

         this.pressedArrow = 1;
      }

      if((keys & 8192) != 0) {
         GameEngine.clearKeys();
         // Scrolls down only if the next page would still start inside the text. For example, with
         // 20 lines of 16 pixels (320 in total) and a step of 128, the offset goes 0 → 128 → 256,
         // and then stops because 384 is not below 320.
         if(this.scrollOffset + this.scrollStep < this.lineCount * this.lineHeight) {
            this.scrollOffset += this.scrollStep;
         }

         this.pressedArrow = 2;
      }

      if((8388608 & keys) != 0) {
         GameEngine.clearKeys();
         this.backPressed = true;
      }

      // In full-screen mode this mask only clears the keys.
      if((4259840 & keys) != 0) {
         GameEngine.clearKeys();
         if(this.embedded) {
            this.closeRequested = true;
         }
      }

   }

   /**
    * Hit boxes are 20 pixels wide around the arrow x and 25 pixels tall from `upTop` or `downTop`,
    * with the edges excluded. The up box is tested first. In embedded non-360 mode, x must lie
    * between 154 and 174 around the arrow at 164.
    */
   public final void handlePointer(int x, int y) {
      int left = GameCanvas2.screenWidth / 2 - 10;
      int right = GameCanvas2.screenWidth / 2 + 10;
      int upTop = 30;
      int downTop = 295;
      if(GameCanvas2.screenWidth == 360) {
         downTop = 615;
      }

      if(this.embedded) {
         left = 154;
         right = 174;
         upTop = 82;
         downTop = 257;
         if(GameCanvas2.screenWidth == 360) {
            left = 200;
            right = 220;
            upTop = 115;
            downTop = 276;
         }
      }

      if(x > left && x < right && y > upTop && y < upTop + 25) {
         // Routing through `handleKeys` makes taps follow the same scroll limits and pressed-arrow
         // animation as keys.
         this.handleKeys(4096);
      } else if(x > left && x < right && y > downTop && y < downTop + 25) {
         this.handleKeys(8192);
      }

   }

   // Breaks text into lines no wider than maxWidth, honouring "\n"; returns the number of lines stored.
   private int wrapText(String text, int maxWidth, int offset, String[] out) {
      int count = 0;
      int width = 0;
      int end = 0;
      int start = 0;
      boolean newline = false;

      // `end` runs from 0 through `text.length()`, and `text[start, end)` is the candidate line. A
      // '\r' is measured as a space.
      for(; end <= text.length() && end >= 0; ++end) {
         String line = text.substring(start, end).replace('\r', ' ');
         // When one character too many has been added, it is dropped and `end` steps back. `width`
         // keeps the over-wide value, so the check below emits the line, and the dropped character
         // starts the next line.
         if((width = this.font.stringWidth(line)) > maxWidth) {
            --end;
            line = line.substring(0, line.length() - 1);
         }

         // `newline` is only recomputed while `end` is inside the text, so the final step reuses
         // the previous value.
         if(end < text.length()) {
            newline = text.substring(end, end + 1).equals("\n");
         }

         // The line is stored when it fills the width or reaches a '\n'. The next line then starts
         // at `end`.
         if(width >= maxWidth || newline) {
            out[count] = line;
            start = end;
            ++count;
         }

         // Steps past the '\n' itself so that it starts neither the next line nor its measurement.
         if(newline) {
            ++start;
            ++end;
         }

         // Stops once `out` is full, which is 300 entries for `lines`.
         if(count >= out.length) {
            return count;
         }
      }

      // After the loop `end` equals `text.length() + 1`, so `text.substring(start, end - 1)` is
      // the unfinished tail. It is added only if it is not empty.
      if(width < maxWidth && end > start + 1) {
         out[count] = text.substring(start, end - 1);
         ++count;
      }

      return count;
   }

   /**
    * `/UI_Help.anu` uses image indices 0 to 2 and yields null for any other index. Both arrow
    * animations use `/arrow_down.png` for every index, and `/UI_RightSoft.anu` uses
    * `/UI_Module.png`. Any other path gives null.
    */
   private static String imagePathFor(String animPath, int imageIndex) {
      String path = null;
      if(animPath.equals("/UI_Help.anu")) {
         switch(imageIndex) {
         case 0:
            path = "/ui_screenbg.png";
            break;
         case 1:
            path = "/UI_Module.png";
            break;
         case 2:
            path = "/UI_Title.png";
         }
      } else if(!animPath.equals("/arrow_up.anu") && !animPath.equals("/arrow_down.anu")) {
         if(animPath.equals("/UI_RightSoft.anu")) {
            path = "/UI_Module.png";
         }
      } else {
         path = "/arrow_down.png";
      }

      return path;
   }

   /**
    * Loads the whole image set for the path that `imagePathFor` resolves.
    */
   public final Image[] loadFrames(String animPath, int imageIndex, int flags) {
      String path = imagePathFor(animPath, imageIndex);
      return AnimationLoader.loadImages(path);
   }

   /**
    * Loads the tiles within the x, y, width, height rectangle of the resolved image.
    */
   public final Image[] loadSlicedFrames(String animPath, int imageIndex, int x, int y, int width, int height, int flags) {
      String path = imagePathFor(animPath, imageIndex);
      return AnimationLoader.loadImageTiles(path, x, y, width, height);
   }
}
