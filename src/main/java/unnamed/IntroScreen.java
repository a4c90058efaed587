/*
 * Builds the intro screen once, at construction. It loads a UI animation that calls back into this
 * class for its images, paints sequence 0 into an 80-pixel-tall offscreen image, and overlays a
 * random tip in a bitmap font. Each render call then draws that cached image on a black screen and
 * blinks a continue prompt. Positions change when the screen is 360 pixels wide.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen implements ImageSource
{
  private Image introImage;
  /**
   * Frame counter for the blinking prompt: the prompt shows on ticks 1–10, hides on 11–19, and is
   * reset to 0 at 20.
   */
  private int tick;
  private BitmapFont font;
  private Random random = new Random();
  private static String[] tips = new String[]{
		  "比赛中获得的#金币#可以在#车库#中对赛车进行#升级#！",
		  "除了传统的#竞速模式#，还有惊险的#矿洞模式#和刺激的#死亡追逐模式#等待您的挑战。",
		  "死亡追逐模式要求在#有限时间#内，将所有对手全部#撞飞#！",
		  "在矿洞模式中，需要您手动完成加档，#按方向键上#，体验真实赛车的操作乐趣！",
		  "矿洞模式中出现#岔路口#时，要#快速#按下对应的按键，否则会#翻车#哦！",
		  "可以在#我的成就#中查看所有的成就，以及他们的获得方式。",
		  "关闭声音和天气特效能使游戏更加流畅。",
		  "如果您已完成#终极之旅#，何不尝试挑战一下#死亡竞技场#？",
		  "游戏中按#5键#可以喷发#液氮#。液氮喷发后会自己慢慢恢复。",
		  "液氮共分为#三级#，每一次喷发可令车子拥有#更爆裂#的速度！",
		  "在#矿洞模式#中，#不用#按方向键来控制方向。但是需要#手动换挡#。",
		  "当车辆之间#连续撞击#的时候，汽车玻璃会被#撞碎#哦！"
  };
  
  public IntroScreen()
  {
    this.font = new BitmapFont("/objectivefont.dat");
      MeshBuffer mesh = AnimationLoader.loadAnimation(
        "/UI_Obj.anu", true, this);
      SpriteObject sprite = new SpriteObject(
        mesh, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
      sprite.setSequence(0);
      sprite.loop = -1;
      this.introImage = Image.createImage(GameCanvas2.screenWidth, 80);
      Graphics graphics = this.introImage.getGraphics();
      sprite.x = GameCanvas2.screenWidth / 2;
      int temp_y = 120;
      if(GameCanvas2.screenWidth == 360)
    	  temp_y = 280;
      sprite.y = GameCanvas2.screenHeight / 2 - temp_y;
      sprite.paint(graphics);
      TextWrapper wrapper = new TextWrapper(this.font);
      // nextInt can be negative, so the remainder ranges from -11 to 11; Math.abs folds it to
      // 0–11, one index per tip.
      int i = Math.abs(this.random.nextInt() % 12);
      wrapper.setText(tips[i], 10, 20, GameCanvas2.screenWidth - 20, 3);
      wrapper.drawText(graphics, 0xffffff, 0xff8800);
      wrapper.clearText();
  }

	public final void render(Graphics graphics)
  {
    tick++;
    graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
    graphics.setColor(0);
    graphics.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
    int temp_y = 100;
    if(GameCanvas2.screenWidth == 360)
    	temp_y = 250;
    // Anchor 3 is HCENTER|VCENTER, so the cached image is centred horizontally at this y.
    graphics.drawImage(this.introImage, GameCanvas2.screenWidth / 2, temp_y, 3);
    graphics.setColor(0xffffff);
    temp_y = 285;
    if(GameCanvas2.screenWidth == 360)
    	temp_y = 500;
    // At 20 the counter is reset, so the next frame is tick 1 again, giving a 20-frame blink
    // cycle.
    if(tick > 0 && tick <= 10)
    {
      graphics.drawString("请按确定键继续", GameCanvas2.screenWidth / 2, temp_y, 1 | 0x10);
    } else
    if(tick >= 20)
    {
      tick = 0;
    }
  }

  /**
   * Only the UI animation name maps to the title PNG; any other name gives null.
   */
  private static String backgroundPath(String name)
  {
    String path = null;
    if(name.equals("/UI_Obj.anu"))
    {
      path = "/UI_Title.png";
    }
    return path;
  }

	public final Image[] loadFrames(String name, int num, int increment)
  {
      return AnimationLoader.loadImages(backgroundPath(name));
  }

	public final Image[] loadSlicedFrames(String name, int frames,
                                        int tilesPerRow, int tilesPerColumn,
                                        int width, int height,
                                        int columnSpacing)
  {
	  // The animation name is swapped for the mapped image path before the tiles are cut.
	  name = backgroundPath(name);
	  return AnimationLoader.loadImageTiles(name, tilesPerRow, tilesPerColumn, width, height);
  }
}
