/*
 * Plays a timed logo animation over a centred background image. A table built at construction
 * holds one row per animation step, and each paint call draws the current row's three columns,
 * then moves to the next row once that row's duration has passed. The caller must call setState(2)
 * to start the clock. It must also keep the public now field current before each paint, because
 * row timing compares now against the start time. All images are loaded once in the constructor,
 * including two that this class only exposes and never draws.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {
    public boolean done;
    public int state;
    public boolean soundPending = true;
    private Image logo51;
    private Image logo52;
    public Image gameLogo;
    public Image soundAskImage;
    private Image tigerBackground;
    public Image[] logoFrames;
    public int logoTicks;
    /**
     * Time the current row began; setState(2) sets it, and it is reset to now each time index
     * advances.
     */
    private long startTime;
    /**
     * Written by the caller before paint; durations are measured as now minus startTime, so it
     * must come from the same clock as System.currentTimeMillis for the first row to be timed
     * correctly.
     */
    public long now;
    /**
     * Row of script being shown; it advances by at most one per paint call, so each row stays on
     * screen for at least one call even if its duration is shorter than the call interval.
     */
    public int index = 0;
    /**
     * Declared before the initializer block, so it already holds 40 when the table copies it into
     * the ordinary rows.
     */
    private int frameTicks = 40;
    /**
     * Despite the name, paint uses these values as vertical offsets for frames 0 to 4.
     */
    private int[] xPositions;
    /**
     * For frame 5, paint compares the offset with these values to choose the image: 18 draws
     * logo51, 15 draws logo frame 5, -2 draws logo52, and 0 draws nothing.
     */
    private int[] yPositions;
    /**
     * Centres of the three columns: 53 px left of the screen centre, at the centre, and 52 px
     * right of it.
     */
    private int[] columnX;
    public int[][] script;

    {
        // The initializer block runs before the constructor body and reads
        // GameCanvas2.screenWidth, so that width must already be set when a SplashScreen is
        // created.
        int[] xValues = new int[]{16, 14, 5, 1, -3, -2, 2};
        this.xPositions = xValues;
        int[] yValues = new int[]{18, 15, -2, 0};
        this.yPositions = yValues;
        // The column centres are fixed here, so a later change to screenWidth does not move them.
        int[] columns = new int[]{GameCanvas2.screenWidth / 2 - 53, GameCanvas2.screenWidth / 2, GameCanvas2.screenWidth / 2 + 52};
        this.columnX = columns;
        // Each row: three (frame, offset) pairs, one per column, then the row's duration
        int[][] rows = new int[][]{{2, this.xPositions[6], 0, this.xPositions[6], 1, this.xPositions[6], 500}, {2, this.xPositions[2], 0, this.xPositions[2], 1, this.xPositions[2], this.frameTicks}, {2, this.xPositions[1], 0, this.xPositions[1], 1, this.xPositions[1], this.frameTicks}, {2, this.xPositions[0], 0, this.xPositions[0], 1, this.xPositions[0], this.frameTicks, 2}, {-1, this.yPositions[0], -1, this.yPositions[0], -1, this.yPositions[0], this.frameTicks}, {-1, this.yPositions[0], 5, this.yPositions[0], -1, this.yPositions[0], this.frameTicks}, {-1, this.yPositions[0], 5, this.yPositions[1], -1, this.yPositions[0], this.frameTicks}, {-1, this.yPositions[0], 5, this.yPositions[2], -1, this.yPositions[0], this.frameTicks}, {-1, this.yPositions[0], 5, this.yPositions[3], -1, this.yPositions[0], this.frameTicks}, {-1, this.yPositions[0], 5, this.yPositions[0], -1, this.yPositions[0], this.frameTicks}, {-1, this.yPositions[0], 5, this.yPositions[1], 5, this.yPositions[0], this.frameTicks, 1}, {-1, this.yPositions[0], 5, this.yPositions[2], 5, this.yPositions[1], this.frameTicks}, {5, this.yPositions[0], 5, this.yPositions[3], 5, this.yPositions[2], this.frameTicks}, {5, this.yPositions[1], 5, this.yPositions[0], 5, this.yPositions[3], this.frameTicks}, {5, this.yPositions[2], 5, this.yPositions[1], 5, this.yPositions[0], this.frameTicks}, {5, this.yPositions[3], 5, this.yPositions[2], 5, this.yPositions[1], this.frameTicks}, {5, this.yPositions[0], 5, this.yPositions[3], 5, this.yPositions[2], this.frameTicks}, {5, this.yPositions[1], 5, this.yPositions[0], 5, this.yPositions[3], this.frameTicks}, {5, this.yPositions[2], 2, this.xPositions[0], 5, this.yPositions[0], this.frameTicks}, {5, this.yPositions[3], 2, this.xPositions[1], 5, this.yPositions[1], this.frameTicks}, {5, this.yPositions[0], 2, this.xPositions[2], 5, this.yPositions[2], this.frameTicks}, {5, this.yPositions[1], 2, this.xPositions[3], 5, this.yPositions[3], this.frameTicks}, {5, this.yPositions[2], 2, this.xPositions[4], 5, this.yPositions[0], this.frameTicks}, {5, this.yPositions[3], 2, this.xPositions[5], 5, this.yPositions[1], this.frameTicks}, {3, this.xPositions[0], 2, this.xPositions[6], 5, this.yPositions[2], this.frameTicks}, {3, this.xPositions[1], 2, this.xPositions[6], 5, this.yPositions[3], this.frameTicks}, {3, this.xPositions[2], 2, this.xPositions[6], 5, this.yPositions[0], this.frameTicks}, {3, this.xPositions[3], 2, this.xPositions[6], 5, this.yPositions[1], this.frameTicks}, {3, this.xPositions[4], 2, this.xPositions[6], 5, this.yPositions[2], this.frameTicks}, {3, this.xPositions[5], 2, this.xPositions[6], 5, this.yPositions[3], this.frameTicks}, {4, this.xPositions[0], 2, this.xPositions[6], 3, this.xPositions[6], this.frameTicks}, {4, this.xPositions[1], 2, this.xPositions[6], 3, this.xPositions[6], this.frameTicks}, {4, this.xPositions[2], 2, this.xPositions[6], 3, this.xPositions[6], this.frameTicks}, {4, this.xPositions[6], 2, this.xPositions[6], 3, this.xPositions[6], 1000}};
        // The table has 34 rows; the first lasts 500, the last 1000 and the other 32 last 40 each,
        // so the sequence takes at least 2780 time units. A few rows carry an eighth value that
        // paint never reads.
        this.script = rows;
    }

    public SplashScreen() {
        this.loadImages();
    }

    /**
     * Clears and redraws the whole screen on each call. The step check runs after drawing, so a
     * newly reached row first appears on the next call.
     */
    public void paint(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        // Anchor 3 combines horizontal and vertical centring; every image in this class is drawn
        // with it.
        graphics.drawImage(this.tigerBackground, GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, 3);

        for (int column = 0; column < 3; ++column) {
            // Pair c of a row sits at positions 2c and 2c+1, and frame -1 leaves that column
            // empty.
            if (this.script[this.index][column << 1] != -1) {
                int x = this.columnX[column];
                // Frames 3 and 4 are drawn at the left and right column centres whatever column
                // holds them; in the last rows, for example, column 0 holds frame 4 and so draws
                // on the right.
                if (this.script[this.index][column << 1] == 3) {
                    x = this.columnX[0];
                } else if (this.script[this.index][column << 1] == 4) {
                    x = this.columnX[2];
                }

                if (this.script[this.index][column << 1] == 5) {
                    // Columns 1 and 2 shift the two special images one pixel left.
                    int[] nudges = new int[]{0, -1, -1};
                    // An offset matching none of these three values, such as 0, draws nothing for
                    // the column.
                    if (this.script[this.index][(column << 1) + 1] == this.yPositions[0]) {
                        graphics.drawImage(this.logo51, x + nudges[column], GameCanvas2.screenHeight >> 1, 3);
                    } else if (this.script[this.index][(column << 1) + 1] == this.yPositions[1]) {
                        graphics.drawImage(this.logoFrames[this.script[this.index][column << 1]], x, GameCanvas2.screenHeight >> 1, 3);
                    } else if (this.script[this.index][(column << 1) + 1] == this.yPositions[2]) {
                        graphics.drawImage(this.logo52, x + nudges[column], (GameCanvas2.screenHeight >> 1) - 1, 3);
                    }
                } else {
                    // Addition binds before the shift, so y is (offset + screenHeight) >> 1 and
                    // the offset is halved: with offset 16 and height 208, y = 112, eight pixels
                    // below the centre.
                    graphics.drawImage(this.logoFrames[this.script[this.index][column << 1]], x, this.script[this.index][(column << 1) + 1] + GameCanvas2.screenHeight >> 1, 3);
                }
            }
        }

        // The comparison is strict, so a row lasts longer than its duration. startTime is reset to
        // now rather than advanced by the duration, so any overshoot is not carried into the next
        // row.
        if (this.now - this.startTime > this.script[this.index][6]) {
            ++this.index;
            this.startTime = this.now;
        }

        // After the last row expires, this call blocks the painting thread for one second.
        if (this.index == this.script.length) {
            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Only state 2 restarts the row clock; other values are just stored.
     */
    public void setState(int state) {
        this.state = state;
        if (state == 2) {
            this.startTime = System.currentTimeMillis();
        }

    }

    private void loadImages() {
        this.logoFrames = new Image[6];

        // The six numbered frames load as logo0 to logo5; frame 5 is also the image drawn for
        // offset 15.
        for (int frame = 0; frame < 6; ++frame) {
            this.logoFrames[frame] = ResourceStore.loadImage("logo" + frame);
        }

        this.logo51 = ResourceStore.loadImage("logo51");
        this.logo52 = ResourceStore.loadImage("logo52");
        this.gameLogo = ResourceStore.loadImage("gamelogo");
        this.soundAskImage = ResourceStore.loadImage("soundAsk");
        this.tigerBackground = ResourceStore.loadImage("tigerbg");
    }
}
