/*
 * Builds a scrollable about screen. The constructor wraps a fixed multi-line contact text to the
 * screen width minus padding. It paints a background animation and a back label once into a
 * full-screen offscreen image, then loads arrow and right-soft sprites. handleKeys moves
 * scrollOffset by one page-sized step or sets exitRequested, and handlePointer maps taps onto the
 * same key bits. The instance is also the image source given to AnimationLoader, resolving each
 * animation name and slot to a PNG for loadFrames and loadSlicedFrames.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// about text overlay scroller
public final class AboutScreen implements ImageSource {
    /**
     * listTop and this bottom margin bound the visible text band; listHeight is whatever screen
     * height remains between them.
     */
    private int bottomMargin = 36;
    public int padding = 5;
    public int listTop = 60;
    public int listHeight;
    public String[] lines;
    public int scrollOffset;
    public Font font;
    public int lineHeight;
    public int lineCount;
    private int scrollStep;
    public Image buffer;
    public SpriteObject arrowUpSprite,  arrowDownSprite,  rightSoftSprite;
    public int scrollDirection;
    public boolean finished,  exitRequested;
    public int pressTicks;

    public AboutScreen() {
        // For example, a 320-pixel-high screen gives 320 - 36 - 60 = 224 pixels for text.
        this.listHeight = GameCanvas2.screenHeight - this.bottomMargin - this.listTop;
        this.font = Font.getFont(0, 0, 8);
        this.lineHeight = this.font.getHeight();

        // Only the 360-wide layout widens the side padding; every other width keeps 5.
        if (GameCanvas2.screenWidth == 360) {
            this.padding = 15;
        }
        // The array length caps how many wrapped lines wrapText may store, since it returns as
        // soon as the array is full.
        this.lines = new String[300];
        this.lineCount = wrapText(
                "游戏名称：极速飞车-都市漂移\r\n" +
                "发行商：星河游戏\r\n" +
                "提供商：青松网络\r\n" +
                "客服电话：010-12345678\r\n" +
                "客服信箱：service@publisher.example\r\n" +
                "公司网站：www.publisher.example",
                GameCanvas2.screenWidth - 2 * this.padding, 0, this.lines);

        // Rounds the band down to whole lines so one scroll moves exactly one page; e.g. a 224
        // band with 15-pixel lines gives 14 lines, so a step of 210.
        this.scrollStep = this.listHeight / this.font.getHeight() * this.font.getHeight();

        // Passing this as the image source makes the loader call back into loadFrames or
        // loadSlicedFrames, which map the About animation's slots 0 to 2 to its three images.
        MeshBuffer meshBuffer = AnimationLoader.loadAnimation("/UI_About.anu", false, this);
        AnimatedObject animatedObject = new SpriteObject(meshBuffer, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
        animatedObject.setSequence(0);
        animatedObject.loop = -1;
        // Background and back label are painted once into this buffer, so drawing can later blit
        // one image instead of replaying the animation.
        this.buffer = Image.createImage(GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        Graphics graphics = this.buffer.getGraphics();
        animatedObject.paint(graphics);

        // Back label position for the default layout; the 360-wide layout uses its own
        // coordinates.
        int x = 190;
        int y = 306;
        if (GameCanvas2.screenWidth == 360) {
            x = 310;
            y = 626;
        }
        GameCanvas2.textRenderer.drawShadowedText(graphics, "返回", x, y, 40, 14, false, 0xFFFFFF);

        ResourceStore.loadImage("alpha_block");

        MeshBuffer animUp = AnimationLoader.loadAnimation("/arrow_up.anu", true, this);
        arrowUpSprite = new SpriteObject(animUp, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
        arrowUpSprite.setSequence(0);
        arrowUpSprite.loop = 0;

        MeshBuffer animD = AnimationLoader.loadAnimation("/arrow_down.anu", true, this);
        arrowDownSprite = new SpriteObject(animD, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
        arrowDownSprite.setSequence(0);
        arrowDownSprite.loop =0;

        MeshBuffer animRs = AnimationLoader.loadAnimation("/UI_RightSoft.anu", true, this);
        rightSoftSprite = new SpriteObject(animRs, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
        rightSoftSprite.setSequence(0);
        rightSoftSprite.loop = -1;

    }

    /**
     * Bit 4096 scrolls up and 8192 scrolls down, each also recording scrollDirection as 1 or 2;
     * bit 8388608 sets exitRequested. GameEngine.clearKeys is called for each bit that matches.
     */
    public void handleKeys(int keyCode) {
        if ((keyCode & 4096) != 0) {
            GameEngine.clearKeys();
            // Offsets start at 0 and move in whole steps, so stepping up only while positive keeps
            // the offset at 0 or above.
            if (this.scrollOffset > 0) {
                this.scrollOffset -= this.scrollStep;
            }
            this.scrollDirection = 1;
        }
        if ((keyCode & 8192) != 0) {
            GameEngine.clearKeys();
            // Refuses a step whose start would reach the end of the text; e.g. 20 lines of 16
            // pixels (320) with step 224: 0 goes to 224, but 448 is not below 320, so it stays.
            if (this.scrollOffset + this.scrollStep < this.lineCount * this.lineHeight) {
                this.scrollOffset += this.scrollStep;
            }
            this.scrollDirection = 2;
        }
        if ((keyCode & 8388608) != 0) {
            GameEngine.clearKeys();
            this.exitRequested = true;
        }
    }

    /**
     * Only taps in a 20-pixel strip centred horizontally count: y from 31 to 54 scrolls up, and y
     * within the 24 pixels above vline + 25 scrolls down.
     */
    public final void handlePointer(int x, int y) {
        int left = GameCanvas2.screenWidth / 2 - 10;
        int right = GameCanvas2.screenWidth / 2 + 10;
        int vline = 295;
        if (GameCanvas2.screenWidth == 360) {
            vline = 615;
        }

        if ((x > left) && (x < right) && (y > 30) && (y < 55)) {
            handleKeys(4096);
        } else if ((x > left) && (x < right) && (y > vline) && (y < vline + 25)) {
            handleKeys(8192);
        }
    }

    /**
     * Grows the substring from n to i one character at a time, measuring it with the screen font
     * after turning '\r' into a space. A line is stored when it reaches the width or a '\n'
     * follows, and the text left after the loop becomes the last line. Returns how many lines were
     * stored.
     */
    private int wrapText(String str, int width, int pointSize, String[] dest) {
        int i = 0, n = 0;
        int strWidth = 0,  buffer = 0;
        boolean cr = false;
        while (i <= str.length() && i >= 0) {
            String sub = str.substring(n, i);
            sub = sub.replace('\r', ' ');
            strWidth = this.font.stringWidth(sub);
            if (strWidth > width) {
                // On overflow the index steps back, so the character that overflowed starts the
                // next line instead of being lost.
                i--;
                sub = sub.substring(0, sub.length() - 1);
            }
            if (i < str.length()) {
                // Looks ahead at the character at i so a line break ends the current line before
                // it.
                cr = str.substring(i, i + 1).equals("\n");
            }
            if (strWidth >= width || cr) {
                dest[buffer] = sub;
                n = i;
                buffer++;
            }
            // Steps over the newline itself, so it is neither stored nor counted in the next line.
            if (cr) {
                n++;
                i++;
            }
            if (buffer >= dest.length) {
                return buffer;
            }
            i++;
        }
        // The loop leaves i at length + 1, so substring(n, i - 1) takes the remaining tail up to
        // the end of the string.
        if ((strWidth < width) && (i > n + 1)) {
            dest[buffer] = str.substring(n, i - 1);
            buffer++;
        }
        return buffer;
    }

    /**
     * Both arrow animations share one image file; an unknown name, or an About slot other than 0
     * to 2, yields null.
     */
    private static String imageFileFor(String resourceName, int slotIndex) {
        String result = null;
        if (resourceName.equals("/UI_About.anu")) {
            switch (slotIndex) {
                case 0:
                    result = "/ui_screenbg.png";
                    break;
                case 1:
                    result = "/UI_Module.png";
                    break;
                case 2:
                    result = "/UI_Title.png";
                    break;
            }
        } else if (resourceName.equals("/arrow_up.anu") || resourceName.equals("/arrow_down.anu")) {
            result = "/arrow_down.png";
        } else if (resourceName.equals("/UI_RightSoft.anu")) {
            result = "/UI_Module.png";
        }
        return result;
    }

    /**
     * Loads the whole image set for the mapped file; cellSize plays no part.
     */
    @Override
    public final Image[] loadFrames(String resourceName, int slotIndex, int cellSize) {
        String fileName = imageFileFor(resourceName, slotIndex);
        return AnimationLoader.loadImages(fileName);
    }

    /**
     * Resolves the file the same way, then asks the loader to cut it into sliceCount tiles of the
     * given size under modeFlags.
     */
    @Override
    public final Image[] loadSlicedFrames(String resourceName, int slotIndex,
            int modeFlags, int sliceCount, int sliceWidth,
            int sliceHeight, int packedCoords) {
        String fileName = imageFileFor(resourceName, slotIndex);
        return AnimationLoader.loadImageTiles(
                fileName, modeFlags, sliceCount, sliceWidth, sliceHeight);
    }
}
