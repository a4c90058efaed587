/*
 * Shows the end-of-race result screen: a banner slides in, five money rows count up one after
 * another, then a sub-total and a running money total count up, with an optional record badge, a
 * car-unlock popup and a scrolling story screen. A constructor stores the race outcome and calls
 * loadResources, which pre-renders the background, banner and soft-key art. The caller then calls
 * paint once per frame; paint draws, advances every counter and animation, and finally passes the
 * pressed keys to handleInput. Input only raises flags (skipped, leftPressed, rightPressed), and
 * paint acts on them once the soft-key press animation finishes, setting finished and
 * GameCanvas2.nextState. The class is also the ImageSource that tells AnimationLoader which sheet
 * each animation module is cut from.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResultScreen implements ImageSource {

    /**
     * Selects the win or lose title, the left soft-key label and the branch taken when the left
     * press completes.
     */
    private boolean won;
    /**
     * Only formatted for display when resultKind is 0; the second constructor leaves both at zero.
     */
    private int raceTime, bestTime;
    /**
     * Amounts the five money rows count up to; paint reads indices 0 to 4, so the array must hold
     * at least five entries.
     */
    private int[] targets; 
    /**
     * Value the sub-total counter climbs to, and the amount the first constructor subtracts from
     * state.totalMoney to get the total counter's starting value.
     */
    private int targetLimit;
    
    /**
     * All four are built or loaded once in loadResources; recordBadge stays null when no badge
     * applies, and paint checks for that before drawing it.
     */
    private Image backgroundImage, resultBanner, resultTitle, recordBadge;



    /**
     * bannerX is set to minus the banner width in loadResources and climbs to 0; bannerY becomes
     * 80 on 360-pixel-wide screens.
     */
    private int bannerX, bannerY = 40;
    /**
     * Counts paint calls in mode 0 from the very first frame, driving the every-third-frame row
     * step and the badge drop timing.
     */
    private int frameCounter;
    

    /**
     * Current shown value of each row; barDone marks the rows that have reached their target.
     */
    private int[] barValues = new int[5]; 
    private boolean[] barDone = new boolean[5]; 
    /**
     * Number of rows drawn: starts at one, grows by one as each row completes, capped at 5; the
     * totals appear only once it reaches 5.
     */
    private int visibleRows = 1; 
    /**
     * True when the first constructor sees a winning time below the best time, and always true
     * from the second constructor; it enables the badge.
     */
    private boolean breakRecord;
    

    /**
     * numberImage1 draws the digits of the rows and of the total, numberImage2 the sub-total,
     * gearsNumImage the gear count.
     */
    private Image numberImage1;
    private Image numberImage2;
    private Image gearsNumImage;
    private Image dollarImage1; 
    private Image dollarImage2; 
    
    /**
     * displayedValue counts to targetLimit; displayedMax counts from its constructor start to
     * state.totalMoney.
     */
    private int displayedValue;
    private int displayedMax;
    
    /**
     * -1 means no car unlock; any other value makes loadResources load "/UI_UnLockCar" plus this
     * index plus ".anu" as the popup.
     */
    private int carIndex = -1; 
    /**
     * Static, so it outlives this screen; set to carIndex when an unlock popup loads and reset to
     * -1 when a race is lost.
     */
    public static int lastUnlockedCar = -1;
    private SpriteObject unlockPopup;

    /**
     * Set once the unlock popup animation reaches its last frame; only then do the right key or
     * onSelect leave the screen.
     */
    private boolean confirmReady;

    /**
     * Set by the first completed left press after a win that unlocked a car; from then on the
     * popup overlays the screen and left presses are no longer accepted.
     */
    private boolean unlockShown;
    private Image alphaBlock;
    /**
     * Set true on every path that ends the screen; each of those paths also zeroes
     * GameCanvas2.totalScore and every entry of GameCanvas2.scores.
     */
    public boolean finished;
    private GameData state;
    /**
     * Set by the skip key, by onSelect, or when the total counter reaches state.totalMoney; it
     * makes every counter jump to its final value and must be true before a left press is
     * accepted.
     */
    private boolean skipped;
    /**
     * Built only for a lost race when resultKind is not 2; the right soft key is drawn and can act
     * only while this image exists.
     */
    private Image softKeyImage;
    private SpriteObject leftSoft;
    private SpriteObject rightSoft;
    /**
     * Raised by handleInput; paint plays the matching soft-key sprite through its frames and acts
     * only when the last frame is reached.
     */
    private boolean leftPressed;
    private boolean rightPressed;
    /**
     * 0 draws the results screen, 1 the scrolling story text.
     */
    private int mode; 
    private Font font;
    /**
     * Offset passed to g.translate for the one-frame shake when the record badge lands.
     */
    private int scrollX = 0;
    private int scrollY = 0;
    /**
     * True while the shake offset is applied, so the next frame sets it back to zero.
     */
    private boolean scrolling;
    /**
     * Holds the badge phase (art) from the previous frame; a change from 0 to 1 triggers the
     * shake.
     */
    private int lastLineIndex;
    /**
     * Set when the story text has scrolled out of view; the next drawScrollingText call then ends
     * the screen instead of drawing.
     */
    private boolean textDone = false;
    /**
     * Pixels the story text has moved, decreasing by one on each drawn frame.
     */
    private int scrollOffset;
    /**
     * Text already wrapped into textLines; wrapping reruns only when a different string is passed.
     */
    private String currentText = "";
    /**
     * Wrapped story lines, with room for at most 100.
     */
    private String[] textLines = new String[100];
    private int lineCount;
    


    /**
     * Used for a normal race. Example: totalMoney 1200 and targetLimit 300 start the total counter
     * at 900, so it needs six 50-step frames to reach 1200.
     */
    public ResultScreen(boolean won, int raceTime, int bestTime, int[] targets, int targetLimit, int carIndex, GameData state) {
        this.state = state;
        this.won = won;
        this.raceTime = raceTime;
        this.bestTime = bestTime;
        if (raceTime < bestTime && won){
            breakRecord = true;
        }
        this.targets = targets;
        this.targetLimit = targetLimit;
        // With no money at all the counter starts at 0 rather than at minus targetLimit.
        if (state.totalMoney == 0){
            displayedMax = 0;
        } else {
            displayedMax = state.totalMoney - targetLimit;
        }
        this.carIndex = carIndex;
        // loadResources reads won, breakRecord and carIndex, so it must run after they are set.
        loadResources();
    }
    /**
     * carIndex keeps its -1 initializer here, so no unlock popup loads, and displayedMax starts at
     * 0. breakRecord is forced true so whatever badge loadResources picks (death_win or death_lose
     * when resultKind is 1) is shown.
     */
    public ResultScreen(boolean won, int[] targets, int targetLimit, GameData state){
        this.state = state;

        this.won = won;

        this.targets = targets;
        this.targetLimit = targetLimit;
        breakRecord = true;
        if (GameCanvas2.resultKind == 1){
            if (won){
                // The row is levelIndex minus (raceLevelCount - GameData.raceBase); column 0
                // counts wins and column 1 losses. Example: levelIndex 12, raceLevelCount 15 and
                // raceBase 5 give row 2.
                state.tierRecords[state.levelIndex - (state.raceLevelCount - GameData.raceBase)][0]++;
                // Incremented first and then capped, so a count never stays above 10.
                if (state.tierRecords[state.levelIndex - (state.raceLevelCount - GameData.raceBase)][0] >= 10){
                    state.tierRecords[state.levelIndex - (state.raceLevelCount - GameData.raceBase)][0] = 10;
                }
            } else {
                state.tierRecords[state.levelIndex - (state.raceLevelCount - GameData.raceBase)][1]++;
                if (state.tierRecords[state.levelIndex - (state.raceLevelCount - GameData.raceBase)][1] >= 10){
                    state.tierRecords[state.levelIndex - (state.raceLevelCount - GameData.raceBase)][1] = 10;
                }
            }
            // Saves the whole table under "ff7_data" slot 12 as soon as the count changes, before
            // the screen is drawn.
            ResourceStore.setRecords("ff7_data", 12, state.tierRecords);
        }
        loadResources();
    }

    /**
     * Draws one frame and advances all animation and counter state in the same call, so calling it
     * more often speeds everything up.
     */
    public final void paint(Graphics g, int pressedKeys) {
        switch(this.mode) {
            case 0:
                this.frameCounter++;
                // Shifts every following draw of this frame by the shake offset.
                g.translate(this.scrollX, this.scrollY);
                g.drawImage(this.backgroundImage, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2, 3);
                // Slides the banner in 55 px per frame. With a 226-wide banner it goes -226, -171,
                // -116, -61, -6, then 49 is clamped to 0, so it lands on the fifth frame.
                this.bannerX += 55;
                if (this.bannerX >= 0) {
                    this.bannerX = 0;
                }

                g.drawImage(this.resultBanner, this.bannerX, this.bannerY, 20);
                // Everything else on the screen waits until the banner has landed.
                if (this.bannerX == 0) {
                    int tx = 110;
                    int ty = 71;
                    // Each position has a default and a separate value for 360-pixel-wide screens;
                    // the same pattern repeats throughout this class.
                    if (GameCanvas2.screenWidth == 360){
                        tx = 150;
                        ty = 110;
                    }
                    g.drawImage(this.resultTitle, tx, ty, 3);
                    int x;
                    int y;
                    
                    // The finishing time and track record rows appear only for resultKind 0.
                    if (GameCanvas2.resultKind == 0) {
                        x = 50;
                        y = 85;
                        if (GameCanvas2.screenWidth == 360){
                            x = 90;
                            y = 120;
                        }
                        GameCanvas2.textRenderer.drawCachedText(g, "完赛成绩:", x, y, 65, 15,
                         true, 0xffffff, 20);
                        GameCanvas2.textRenderer.drawCachedText(g,
                                GameCanvas2.formatTime(this.raceTime), x  +70, y, 65, 15, true,
                                0xFC6604, 20);
                        x = 50;
                        y = 105;
                        if (GameCanvas2.screenWidth == 360){
                            x = 90;
                            y = 140;
                        }
                        GameCanvas2.textRenderer.drawCachedText(g, "赛道记录:", x, y, 65, 15, true,
                         0xffffff, 20);
                        GameCanvas2.textRenderer.drawCachedText(g,
                                GameCanvas2.formatTime(this.bestTime), x + 70, y, 65, 15, true,
                                0x04FDFC, 20);
                    }


                    int currentY = 135; 
                    if (GameCanvas2.screenWidth == 360){
                        currentY = 178;
                    }
                    
                    
                    // Incrementing visibleRows inside this loop extends the same loop, so the next
                    // row starts counting in the very frame the previous one finishes. Example: a
                    // target of 60 steps 25, 50, then 75 clamped to 60 on the third step, about
                    // nine frames.
                    for (int i = 0; i < visibleRows; i++) {
                        if (!skipped) {
                            if (!barDone[i]) {
                                // Steps only every third frame, so each 25 takes three frames.
                                if (frameCounter % 3 == 0) barValues[i] += 25; 
                                if (barValues[i] >= targets[i]) {
                                    barValues[i] = targets[i];
                                    barDone[i] = true;
                                    visibleRows++; 
                                    if (visibleRows >= 5) visibleRows = 5;
                                }
                            }
                        } else {
                            // After a skip every row shows its final value in the same frame.
                            visibleRows = 5;
                            barValues[i] = targets[i];
                            barDone[i] = true;
                        }

                    
                        // Anchor 24 is Graphics.TOP|RIGHT, so the dollar sign ends at x 152 where
                        // the TOP|LEFT-anchored digits start.
                        g.drawImage(this.dollarImage1, 152, currentY-2, 24);
                        GraphicsUtil.drawImageNumber(g, this.numberImage1, barValues[i] + "", 152, 
                        currentY, 20, 11);
                    
                    
                        // Rows are 19 px apart.
                        currentY += 19; 
                    }

                    // The sub-total and total appear only after all five rows have finished or
                    // been skipped.
                    if (visibleRows == 5) {
                        int tx2 = 0;
                        int ty1 = 232; 
                        if (GameCanvas2.screenWidth == 360){
                            ty1 = 275;
                        }
                        if (!skipped) {
                            // Climbs 50 per frame and clamps at targetLimit.
                            displayedValue += 50; 
                            if (displayedValue >= targetLimit) displayedValue = targetLimit;
                        } else {
                            displayedValue = targetLimit;
                        }
                        g.drawImage(this.dollarImage2, 145, ty1-2, 24);
                        GraphicsUtil.drawImageNumber(g, this.numberImage2, displayedValue + "", 145,
                         ty1, 20, 10);
                    
                    
                        int totalX = 160;
                        int totalY = 285;
                        if (GameCanvas2.screenWidth == 360){
                            totalX = 215;
                            totalY = 568;
                        }
                        if (!skipped) {
                            // Reaching state.totalMoney sets skipped, which freezes every counter
                            // at its final value and lets handleInput accept the left soft key.
                            displayedMax += 50; 
                            if (displayedMax >= state.totalMoney) {
                                displayedMax = state.totalMoney;
                                skipped = true;
                            }
                        } else {
                            displayedMax = state.totalMoney;
                        }
                        g.drawImage(this.dollarImage1, totalX, totalY-2, 24);
                        GraphicsUtil.drawImageNumber(g, this.numberImage1, displayedMax + "", totalX, 
                        totalY, 20, 11);
                    }
                    tx = 32;
                    ty = 285;
                    if (GameCanvas2.screenWidth == 360){
                        tx = 40;
                        ty = 568;
                    }
                    // The gear count is drawn every frame once the banner has landed, whether or
                    // not counting is done.
                    GraphicsUtil.drawImageNumber(g, this.gearsNumImage, "" + this.state.gears, tx, 
                     ty, 20, 11);


                    if (breakRecord) {
                        // Requires frameCounter past 8 and a loaded badge; the drop itself is
                        // timed from frame 20.
                        if (frameCounter > 8 && this.recordBadge != null) {
                            // The badge drops in along these offsets and shakes the screen once it lands
                            int finalY = 0; 
                            // stepIndex stays 0 up to frame 20. Trace: steps 0, 1 and 2 give
                            // -1000, -140 and -80, which are negative so nothing is drawn; step 3
                            // gives 5 and step 4 onward holds 0.
                            int stepIndex = frameCounter - 20; 
                            if (stepIndex < 0) stepIndex = 0; 
                            int[] JUMP_TABLE = {-1000, -140, -80, 5, 0};
                            int JUMP_LEN = JUMP_TABLE.length;
                            if (stepIndex >= JUMP_LEN) {
                                finalY = JUMP_TABLE[JUMP_LEN - 1];
                            } else {
                                finalY = JUMP_TABLE[stepIndex];
                            }
                            int art = 0;
                            // art becomes 1 from stepIndex 3, the frame the badge first appears.
                            if (stepIndex >= JUMP_LEN - 2){
                                art+=1;
                            }
                            // x moves by half the y offset, so the badge comes in on a diagonal.
                            x = 188 + (finalY/2);
                            y = 70 + finalY;
                            if (GameCanvas2.screenWidth == 360){
                                x = 215 + (finalY/2);
                                y = 115 + finalY;
                            }
                            if (finalY >= 0){
                                g.drawImage(this.recordBadge, x, y, 3);
                            }
                            // Clears the shake applied last frame, so it lasts exactly one frame.
                            if (scrolling){
                                scrolling = false;
                                scrollY=0;
                                scrollX=0;
                            }
                            // art goes from 0 to 1 only once and lastLineIndex starts at 0, so the
                            // 5 px shake fires once.
                            if (art != lastLineIndex){
                                scrolling = true;
                                lastLineIndex = art;
                                scrollY=5;
                                scrollX=5;
                            }   
                        }
                    }

                    leftSoft.drawAt(g, 8, GameCanvas2.screenHeight - 9);
                    
                    if (softKeyImage != null) {
                        // Anchor 40 is Graphics.BOTTOM|RIGHT, pinning the strip to the
                        // bottom-right corner.
                        g.drawImage(this.softKeyImage, GameCanvas2.screenWidth, GameCanvas2.screenHeight - 1, 40);
                        rightSoft.drawAt(g, GameCanvas2.screenWidth - 8, 
                         GameCanvas2.screenHeight - 9);

                        if (rightPressed) {
                            // Acts only on the sprite's last frame so the press animation plays
                            // out; the frame is reset for the next press.
                            if (rightSoft.frame >= rightSoft.frameCount - 1) {

                                rightPressed = false;
                                rightSoft.setFrame(0);
                                finished = true;
                                GameCanvas2.totalScore = 0;
                                for (int i = 0; i < GameCanvas2.scores.length; i++){
                                    GameCanvas2.scores[i] = 0;
                                }
                                // resultKind 0 goes to state 7 and resultKind 1 to state 30; any
                                // other kind sets finished without changing nextState.
                                if (GameCanvas2.resultKind == 0){
                                    GameCanvas2.nextState = 7;
                                } else if (GameCanvas2.resultKind == 1){
                                    GameCanvas2.nextState = 30;
                                }
                            }
                            rightSoft.advance();
                        }
                    }
                

                    if (leftPressed) {
                        // Same pattern as the right key: nothing happens until the press animation
                        // reaches its last frame.
                        if (leftSoft.frame >= leftSoft.frameCount - 1) {

                            leftPressed = false;    
                            leftSoft.setFrame(0);
                            if (GameCanvas2.resultKind == 0){
                                if (won){
                                    // The first completed left press after an unlocking win opens
                                    // the popup and returns at once, skipping leftSoft.advance and
                                    // handleInput for this frame and leaving finished false.
                                    if (carIndex != -1) {
                                        if (!unlockShown) {
                                            unlockShown = true;
                                            return;
                                        }
                                        if (unlockShown && !confirmReady) {
                                            return;
                                        }
                                    } else {
                                        // A win on level index 7 with unlockStep 0 plays the story
                                        // once: mode 1 starts, and unlockStep 1 is saved in slot 6
                                        // of "ff7_data" so it does not play again.
                                        if (state.levelIndex == 7 && state.unlockStep == 0){
                                            mode = 1;
                                            scrollOffset = 0;
                                            state.unlockStep = 1;
                                            ResourceStore.setInt("ff7_data", 6, state.unlockStep);
                                        } else {
                                            GameCanvas2.nextState = 7;
                                        }
                                    }
                                } else {
                                    // A lost race sets nextState -1, stops the sound and clears
                                    // lastUnlockedCar.
                                    GameCanvas2.nextState = -1;
                                    GameCanvas2.soundManager.stop();
                                    lastUnlockedCar = -1;
                                }
                            } else if (GameCanvas2.resultKind == 1){
                                if (won){
                                    GameCanvas2.nextState = 30;
                                } else {
                                    GameCanvas2.nextState = -1;
                                    GameCanvas2.soundManager.stop();
                                    lastUnlockedCar = -1;
                                }
                            } else if (GameCanvas2.resultKind == 2){
                                GameCanvas2.nextState = 6;
                            }
                            // Switching to mode 1 leaves finished false so the story can run;
                            // every other path reaching here ends the screen.
                            if (mode == 0){                        
                                finished = true;
                                GameCanvas2.totalScore = 0;
                                for (int i = 0; i < GameCanvas2.scores.length; i++){
                                    GameCanvas2.scores[i] = 0;
                                }
                            }
                        }
                        leftSoft.advance();
                    }

                    // The popup waits for both the left press and all rows being visible;
                    // alphaBlock is tiled over the whole screen underneath it.
                    if (unlockShown && visibleRows >= 5) {
                        GraphicsUtil.tileImage(g, 0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight, this.alphaBlock);
                        this.unlockPopup.paint(g);
                        this.unlockPopup.advance();
                        // The confirm label and confirmReady wait until the popup animation's last
                        // frame.
                        if (this.unlockPopup.frame >= this.unlockPopup.frameCount - 1) {
                    
                            tx = 180;
                            ty = 227;
                            if (GameCanvas2.screenWidth == 360){
                                tx = 303;
                                ty = 389;
                            }
                            GameCanvas2.textRenderer.drawCachedText(g, "确定", tx, ty, 40, 14,
                            false, 0xffffff, 20);
                            confirmReady = true;
                        }
                    }
                }
                break;

            case 1:
                // Resets the clip so the black fill covers the whole screen before the story is
                // drawn.
                g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                // The value passed as textWidth is used by drawScrollingText as the height of the
                // text box: 240, or 540 on 360-wide screens.
                int tx = 240;
                if (GameCanvas2.screenWidth == 360){
                    tx = 540;
                }
                drawScrollingText(g, "斯麦尔像一道蓝色的闪电奔驰在死亡的大桥上。这道闪电最终划破乌云，随着大桥下炸弹的引爆，他终于粉碎了最大的地下狂飙组织！当吉尔在路途中逐渐醒来，当她再次看到心爱的人，泪水不住地从吉尔那张善良而又美丽的脸上流落下来。随后二人回到久久空居的家中，发现消失已多日的父亲东尼在家中，正当一家人举杯欢庆团圆之际，一声枪响打破了和谐的家庭派对，东尼急忙出去，一个人手中握着一封已被他的血液浸湿的信件，东尼在拆开信后脸色显得异常苍白，回到家中他和吉尔与斯麦尔简单交代几句之后。便再一次匆匆的离开。难道一轮新的危机正在悄然孕壤？", 20, 40, tx);
                break;
        }


        

        // Input is handled after drawing in both modes, so a press affects the next frame.
        this.handleInput(pressedKeys);
    }

    /**
     * Turns key bits into flags for the current mode; most branches call GameEngine.clearKeys so
     * one press is not seen again on later frames.
     */
    private void handleInput(int keys) {

        switch(this.mode) {
            case 0:
                // 0x10000 skips the counting once; later presses do nothing.
                if ((keys & 0x10000) != 0) {
                    if (!skipped){
                        skipped = true;
                        GameEngine.clearKeys();
                    }
                }
                // 0x400000 is ignored until skipped is set and again once the unlock popup is
                // shown.
                if ((keys & 0x400000) != 0) {
                    GameEngine.clearKeys();
                    if (!skipped){
                        break;
                    }
                    if (!unlockShown) {
                        leftPressed = true;
                    }
                }
                // 0x800000 leaves to state 7 when the popup is confirmable, otherwise starts the
                // right soft-key press.
                if ((keys & 0x800000) != 0) {
                    if (unlockShown && confirmReady){
                        GameCanvas2.nextState = 7;
                        finished = true;
                        GameCanvas2.totalScore = 0;
                        for (int i = 0; i < GameCanvas2.scores.length; i++){
                            GameCanvas2.scores[i] = 0;
                        }
                    } else {
                        rightPressed = true;
                    }
                    GameEngine.clearKeys();
                }
                break;
            case 1:
                // In story mode 0x400000 ends the story at once and goes to state 7.
                if ((keys & 0x400000) != 0) {
                    GameEngine.clearKeys();
                    finished = true;
                    GameCanvas2.totalScore = 0;
                    for (int i = 0; i < GameCanvas2.scores.length; i++){
                        GameCanvas2.scores[i] = 0;
                    }
                    GameCanvas2.nextState = 7;
                }
                break;
        }
    }

    /**
     * Replays the same key bits: the first call skips the counting, and once the popup is
     * confirmable a call confirms it.
     */
    public final void onSelect() {
        if (this.mode == 0) {
            if (!skipped){
                this.handleInput(0x10000);
            }
            if (unlockShown && confirmReady) {
                this.handleInput(0x800000);
            }
        }
    }

    /**
     * Builds every image this screen needs once, so paint only blits; the result depends on screen
     * width, resultKind, won, breakRecord and carIndex.
     */
    private void loadResources() {
        int imgScl;


        if (GameCanvas2.screenWidth == 360){
            // The banner image is 300 wide on 360-pixel screens and 226 otherwise; its height is
            // 218 either way.
            imgScl = 300;
            this.bannerY = 80;
        } else {
            imgScl = 226;
        }

            // The background animation and the left soft-key label are painted once into a
            // screen-sized image that paint draws centred each frame.
            this.backgroundImage = Image.createImage(GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            
            // Draw directly to this new image
            AnimatedObject tempSprite = new SpriteObject(
                AnimationLoader.loadAnimation("/UI_ResultBg.anu", false, this),
                GameCanvas2.screenWidth / 2, 
                GameCanvas2.screenHeight / 2
            );
            tempSprite.setSequence(0);
            tempSprite.loop = -1;
            Graphics g = backgroundImage.getGraphics();

            tempSprite.paint(g);
            int ty = 306;
            if (GameCanvas2.screenWidth == 360){
                ty = 626;
            }   

            // The left label depends on resultKind and won; a lost race outside resultKind 2 also
            // gets the right soft-key strip.
            if (GameCanvas2.resultKind != 2){
                if (won){
                    GameCanvas2.textRenderer.drawShadowedText(g, "继续", 26, ty, 40, 14, false,
                    0xffffff);
                } else {
                    GameCanvas2.textRenderer.drawShadowedText(g, "重赛", 26, ty, 40, 14, false, 
                    0xffffff);
                    Image bgImage = ResourceStore.loadImage("softkeybg");

                    this.softKeyImage = Image.createImage(83, 16);
                    Graphics softBgG = softKeyImage.getGraphics();
                    // Transform 2 is Sprite.TRANS_MIRROR, so the soft-key background is drawn
                    // mirrored into the 83x16 strip.
                    softBgG.drawRegion(bgImage, 0, 0, bgImage.getWidth(), bgImage.getHeight(), 2, 0,
                    0, 20);
                                        
                    // Right-aligns the label 20 px in from the strip's right edge.
                    GameCanvas2.textRenderer.drawShadowedText(softBgG, "返回",
                        this.softKeyImage.getWidth() - 20 - BitmapFont.stringWidth("返回"), 2,
                         40, this.softKeyImage.getHeight() - 2, false, 0xFFFFFF);
                }
            } else {
                GameCanvas2.textRenderer.drawShadowedText(g, "返回", 26, ty, 40, 14, false, 
                    0xffffff);
            }
            this.leftSoft = new SpriteObject(AnimationLoader.loadAnimation("/UI_LeftSoft.anu", true, this), GameCanvas2.screenWidth / 2,  GameCanvas2.screenHeight / 2);
            this.leftSoft.setSequence(0);
            this.leftSoft.loop = -1;

            this.rightSoft = new SpriteObject(AnimationLoader.loadAnimation("/UI_RightSoft.anu", true, this), GameCanvas2.screenWidth / 2,  GameCanvas2.screenHeight / 2);
            this.rightSoft.setSequence(0);
            this.rightSoft.loop = -1;
        
        
            SpriteObject resultAnim = new SpriteObject(
                AnimationLoader.loadAnimation("/UI_Result.anu", false, this),
                GameCanvas2.screenWidth / 2, 
                GameCanvas2.screenHeight / 2
            );
            
            resultAnim.setSequence(0);
            resultAnim.loop = -1;


            int ix = 8;
            int iy = 52;
            if (GameCanvas2.screenWidth == 360){
                ix = 30;
                iy = 211;
            }

            // The banner is rendered once into its own image so sliding it costs a single
            // drawImage per frame.
            this.resultBanner = Image.createImage(imgScl, 218);
            Graphics g1 = this.resultBanner.getGraphics();
            // Shift the sprite so its centred layout lands inside the smaller banner image
            resultAnim.x = GameCanvas2.screenWidth / 2  - ix; 
            resultAnim.y = GameCanvas2.screenHeight / 2 - iy;
            
            resultAnim.paint(g1);
            
            // Starts fully off-screen to the left, with its right edge at x 0.
            this.bannerX = -this.resultBanner.getWidth();
            if (won) {
                this.resultTitle = ResourceStore.loadImage("win");
            } else {
                this.resultTitle = ResourceStore.loadImage("lose");
            }

        // resultKind 0 gets a badge only on a new record and resultKind 1 gets a win or lose
        // badge; any other kind leaves recordBadge null, so none is drawn.
        if (GameCanvas2.resultKind == 0){
            if (breakRecord){
                recordBadge = ResourceStore.loadImage("breakrecord");
            }   
        } else if (GameCanvas2.resultKind == 1){
            if (won){
                recordBadge = ResourceStore.loadImage("death_win");
            } else {
                recordBadge = ResourceStore.loadImage("death_lose");
            }
        }
            this.numberImage1 = ResourceStore.loadImage("speed_num");
            this.numberImage2 = ResourceStore.loadImage("result_num");
            this.gearsNumImage = ResourceStore.loadImage("gears_num");
            this.dollarImage1 = ResourceStore.loadImage("dollar_1");
            this.dollarImage2 = ResourceStore.loadImage("dollar_2");
        

            // The popup file name is built from carIndex; loadFrames and loadSlicedFrames supply
            // sheets for indices 2 to 7.
            if (this.carIndex != -1) {
            SpriteObject unlockShadow = new SpriteObject(AnimationLoader.loadAnimation("/UI_UnLockCar" + this.carIndex + ".anu",
                        false, this), GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
                unlockShadow.setSequence(0);
                unlockShadow.loop = -1;
                this.unlockPopup = unlockShadow;

                alphaBlock = ResourceStore.loadImage("alpha_block");
                // Recorded in the static field so it is still available after this screen is gone.
                lastUnlockedCar = carIndex;
            }
        // Style 0 is Font.STYLE_PLAIN; drawScrollingText uses this font both to measure and to
        // draw lines.
        font = Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL);
    }
        /**
         * Wraps the text into lines once, then on each call draws them one pixel further up inside
         * a clip box whose left edge is viewY (20), top is stepSpeed (40), width is screen width
         * minus 40 and height is the textWidth argument.
         */
        private void drawScrollingText(Graphics g, String text, int startX, int startY, 
         int textWidth) {
            // Once the previous call has scrolled everything out, this call ends the screen with
            // state 7 instead of drawing.
            if (textDone) {
                finished = true;
                GameCanvas2.totalScore = 0;
                for (int i = 0; i < GameCanvas2.scores.length; i++){
                    GameCanvas2.scores[i] = 0;

                }
                GameCanvas2.nextState = 7;
                return;
            }

            int screenW = GameCanvas2.screenWidth - 40;
            int screenH = textWidth;
            int viewY = 20;
            int stepSpeed = 40;
           int fh = font.getHeight(); 
           // Text narrower than the box is drawn centred on every call and never scrolls.
           if (font.stringWidth(text) < screenW) {
            g.drawString(text, viewY + screenW/2, stepSpeed + screenH/2, 
             Graphics.TOP|Graphics.HCENTER);
            textDone = false;
            return;
        }
           g.setFont(font);


           // Wrapping reruns only for a new string, and restarts scrollOffset at 0.
           if (!currentText.equals(text)) {
                scrollOffset = 0;

                int maxW = screenW;
                int len = 0;
                int drawnChars = 0;
                int charCount = 0;
                boolean newline = false;
                int i;
                // Measures ever longer substrings from drawnChars. Example: with maxW 200 and
                // 12-pixel characters, 17 characters measure 204, so i steps back to 16 and the
                // line holds 16 characters (192 px).
                for (i = 0; i <= text.length(); i++) {
                    len = font.stringWidth(text.substring(drawnChars, i));
                    if (len > maxW){
                        // Steps back so the line ends before the character that overflowed; the
                        // next line starts with that character.
                        i--;
                    }
                    if (i < text.length()){
                        newline = text.substring(i, i+1).equals("\n");
                    }
                    if (len >= maxW || newline) {
                        
                        textLines[charCount] = text.substring(drawnChars, i);
                        drawnChars = i;
                        charCount++;
                    }
                    // A newline ends the line and is itself skipped, so it never appears in the
                    // drawn text.
                    if (newline) {
                        drawnChars++;
                    }
                } 
                // After the loop i is text.length() + 1, so this adds the tail from drawnChars to
                // the end as the last line when at least one character remains.
                if (len < maxW && i > drawnChars+1){
                    textLines[charCount] = text.substring(drawnChars, i-1);
                    charCount++;
                }
                lineCount = charCount;
                currentText = text;
            }

            // The clip keeps lines inside the box while they enter and leave it.
            g.setClip(viewY, stepSpeed, screenW, screenH);
            // yo starts at the box height, so the first line begins at the bottom edge of the box
            // and rises into view.
            int yo = scrollOffset + screenH;
            // Line pitch is the font height plus one pixel.
            int p = fh + 1;
            int b = stepSpeed + screenH / 2;
            int half = screenH / 2;
            int dist = 0;
            int brightness = 0;
            int yn = 0;
            // Lines are brightest in the middle of the view and fade toward its edges
            for (int i = 0; i < lineCount; i++) {
                yn = (stepSpeed+(i*p))+yo;

                // Only lines overlapping the box, including one partly above its top, are drawn.
                if (yn >= stepSpeed-fh && yn <= stepSpeed+screenH) {
                    dist = Math.abs(yn - b);

                    if (dist > half) dist = half;
                    // Example with a box height of 240 (half 120): dist 0 gives 512 and dist 60
                    // gives 256, both capped to 255; dist 90 gives 128 and dist 120 gives 0, so
                    // the middle half is full white and the outer quarters fade linearly.
                    brightness = 512 - (dist * 512 / half);
                    if (brightness >= 0xFF) brightness = 0xFF;

                    // Puts the same brightness into red, green and blue for a grey level.
                    g.setColor((brightness << 16) + (brightness << 8) + brightness);
                    
                    g.drawString(textLines[i], viewY, stepSpeed+(i*p)+yo, Graphics.TOP|Graphics.LEFT);
                }
            }


            scrollOffset--;
            // Example: 10 lines with a pitch of 14 span 140 px, and yo starts at 240, so the text
            // ends after scrollOffset passes -380, about 381 frames.
            if ((lineCount*p)+yo < 0) {
                textDone = true;
                scrollOffset = 0;
            } else {
                // Restores the full-screen clip for the rest of the frame; after the last frame
                // the clip is left at the box.
                g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                textDone = false;
            }
        }
    /**
     * Called by AnimationLoader for each module of an animation; maps the animation file name and
     * module index to the sheet path, leaving targetSheet null for any pair not listed.
     */
    @Override
    public Image[] loadFrames(String matchName, int moduleIndex, int sequenceIndex) {
        String targetSheet = null;

        // -------------------------------------------------------
        // GROUP 1: BACKGROUNDS
        // -------------------------------------------------------
        // File: "/UI_ResultBg.anu"
        if (matchName.equals("/UI_ResultBg.anu")) {
            switch (moduleIndex) {
                case 0: targetSheet = "/ui_screenbg.png"; break;
                case 1: targetSheet = "/UI_Module.png"; break;
                case 2: targetSheet = "/UI_Title.png"; break;
            }
        }

        // -------------------------------------------------------
        // GROUP 2: RESULT BANNERS (WIN/LOSE)
        // -------------------------------------------------------
        // File: "/UI_Result.anu"
        else if (matchName.equals("/UI_Result.anu")) {
            switch (moduleIndex) {
                case 0: targetSheet = "/UI_Module.png"; break; 
                case 1: targetSheet = "/UI_Title.png"; break;
            }
        }

        // -------------------------------------------------------
        // GROUP 3: UNLOCK CAR (SV2)
        // -------------------------------------------------------
        // File: "/UI_UnLockCar2.anu"
        else if (matchName.equals("/UI_UnLockCar2.anu")) {
            switch (moduleIndex) {
                case 0: targetSheet = "/UI_Module.png"; break;
                case 1: targetSheet = "/UI_Title.png"; break;
                case 2: targetSheet = "/shadow.png"; break;
                case 3: targetSheet = "/light.png"; break;
                case 4: targetSheet = "/sv2.png"; break;
                case 5: targetSheet = "/locked_sv2.png"; break;
                case 6: targetSheet = "/getcars.png"; break;
                case 7: targetSheet = "/car_name.png"; break;
                case 8: targetSheet = "/car_icon2.png"; break;
            }
        }

        // -------------------------------------------------------
        // GROUP 4: UNLOCK CAR (SV3)
        // -------------------------------------------------------
        // File: "/UI_UnLockCar3.anu"
        else if (matchName.equals("/UI_UnLockCar3.anu")) {
            switch (moduleIndex) {
                case 0: targetSheet = "/UI_Module.png"; break;
                case 1: targetSheet = "/UI_Title.png"; break;
                case 2: targetSheet = "/shadow.png"; break;
                case 3: targetSheet = "/light.png"; break;
                case 4: targetSheet = "/sv3.png"; break;
                case 5: targetSheet = "/locked_sv3.png"; break;
                case 6: targetSheet = "/getcars.png"; break;
                case 7: targetSheet = "/car_name.png"; break;
                case 8: targetSheet = "/car_icon3.png"; break;
            }
        }

        // -------------------------------------------------------
        // GROUP 5: UNLOCK CAR (SV4)
        // -------------------------------------------------------
        // File: "/UI_UnLockCar4.anu"
        else if (matchName.equals("/UI_UnLockCar4.anu")) {
            switch (moduleIndex) {
                case 0: targetSheet = "/UI_Module.png"; break;
                case 1: targetSheet = "/UI_Title.png"; break;
                case 2: targetSheet = "/shadow.png"; break;
                case 3: targetSheet = "/light.png"; break;
                case 4: targetSheet = "/sv4.png"; break;
                case 5: targetSheet = "/locked_sv4.png"; break;
                case 6: targetSheet = "/getcars.png"; break;
                case 7: targetSheet = "/car_name.png"; break;
                case 8: targetSheet = "/car_icon4.png"; break;
            }
        }

        // -------------------------------------------------------
        // GROUP 6: UNLOCK CAR (SV5)
        // -------------------------------------------------------
        // File: "/UI_UnLockCar5.anu"
        else if (matchName.equals("/UI_UnLockCar5.anu")) {
            switch (moduleIndex) {
                case 0: targetSheet = "/UI_Module.png"; break;
                case 1: targetSheet = "/UI_Title.png"; break;
                case 2: targetSheet = "/shadow.png"; break;
                case 3: targetSheet = "/light.png"; break;
                case 4: targetSheet = "/sv5.png"; break;
                case 5: targetSheet = "/locked_sv5.png"; break;
                case 6: targetSheet = "/getcars.png"; break;
                case 7: targetSheet = "/car_name.png"; break;
                case 8: targetSheet = "/car_icon5.png"; break;
            }
        }

        // -------------------------------------------------------
        // GROUP 7: UNLOCK CAR (SV6)
        // -------------------------------------------------------
        // File: "/UI_UnLockCar6.anu"
        else if (matchName.equals("/UI_UnLockCar6.anu")) {
            switch (moduleIndex) {
                case 0: targetSheet = "/UI_Module.png"; break;
                case 1: targetSheet = "/UI_Title.png"; break;
                case 2: targetSheet = "/shadow.png"; break;
                case 3: targetSheet = "/light.png"; break;
                case 4: targetSheet = "/sv6.png"; break;
                case 5: targetSheet = "/locked_sv6.png"; break;
                case 6: targetSheet = "/getcars.png"; break;
                case 7: targetSheet = "/car_name.png"; break;
                case 8: targetSheet = "/car_icon6.png"; break;
            }
        }

        // -------------------------------------------------------
        // GROUP 8: UNLOCK CAR (SV7)
        // -------------------------------------------------------
        // File: "/UI_UnLockCar7.anu"
        else if (matchName.equals("/UI_UnLockCar7.anu")) {
            switch (moduleIndex) {
                case 0: targetSheet = "/UI_Module.png"; break;
                case 1: targetSheet = "/UI_Title.png"; break;
                case 2: targetSheet = "/shadow.png"; break;
                case 3: targetSheet = "/light.png"; break;
                case 4: targetSheet = "/sv7.png"; break;
                case 5: targetSheet = "/locked_sv7.png"; break;
                case 6: targetSheet = "/getcars.png"; break;
                case 7: targetSheet = "/car_name.png"; break;
                case 8: targetSheet = "/car_icon7.png"; break;
            }
        }

        // -------------------------------------------------------
        // GROUP 9: SOFT KEYS
        // -------------------------------------------------------
        else if (matchName.equals("/UI_RightSoft.anu") || 
                 matchName.equals("/UI_LeftSoft.anu")) {
            targetSheet = "/UI_Module.png";
        }

        // The soft-key animations take every module from the same sheet regardless of moduleIndex.
        return AnimationLoader.loadImages(targetSheet);
    }

    /**
     * Uses the same name-and-module mapping as loadFrames but returns only the w by h rectangle at
     * srcX, srcY of the chosen sheet.
     */
    @Override
    public Image[] loadSlicedFrames(String matchName, int moduleIndex, int srcX, int srcY, int w,
     int h, int seqIndex) {
        
        // Reuse the exact same logic as loadFrames to find the sheet
        String targetSheet = null;

        if (matchName.equals("/UI_ResultBg.anu")) {
            switch (moduleIndex) {
                case 0: targetSheet = "/ui_screenbg.png"; break;
                case 1: targetSheet = "/UI_Module.png"; break; 
                case 2: targetSheet = "/UI_Title.png"; break;  
            }
        }
        else if (matchName.equals("/UI_Result.anu")) {
            switch (moduleIndex) {
                case 0: targetSheet = "/UI_Module.png"; break; 
                case 1: targetSheet = "/UI_Title.png"; break;
            }
        }
        
        else if (matchName.equals("/UI_UnLockCar2.anu")) {
            switch (moduleIndex) {
                case 0: targetSheet = "/UI_Module.png"; break;
                case 1: targetSheet = "/UI_Title.png"; break;
                case 2: targetSheet = "/shadow.png"; break;
                case 3: targetSheet = "/light.png"; break;
                case 4: targetSheet = "/sv2.png"; break;
                case 5: targetSheet = "/locked_sv2.png"; break;
                case 6: targetSheet = "/getcars.png"; break;
                case 7: targetSheet = "/car_name.png"; break;
                case 8: targetSheet = "/car_icon2.png"; break;
            }
        }

        else if (matchName.equals("/UI_UnLockCar3.anu")) {
            switch (moduleIndex) {
                case 0: targetSheet = "/UI_Module.png"; break;
                case 1: targetSheet = "/UI_Title.png"; break;
                case 2: targetSheet = "/shadow.png"; break;
                case 3: targetSheet = "/light.png"; break;
                case 4: targetSheet = "/sv3.png"; break;
                case 5: targetSheet = "/locked_sv3.png"; break;
                case 6: targetSheet = "/getcars.png"; break;
                case 7: targetSheet = "/car_name.png"; break;
                case 8: targetSheet = "/car_icon3.png"; break;
            }
        }

        else if (matchName.equals("/UI_UnLockCar4.anu")) {
            switch (moduleIndex) {
                case 0: targetSheet = "/UI_Module.png"; break;
                case 1: targetSheet = "/UI_Title.png"; break;
                case 2: targetSheet = "/shadow.png"; break;
                case 3: targetSheet = "/light.png"; break;
                case 4: targetSheet = "/sv4.png"; break;
                case 5: targetSheet = "/locked_sv4.png"; break;
                case 6: targetSheet = "/getcars.png"; break;
                case 7: targetSheet = "/car_name.png"; break;
                case 8: targetSheet = "/car_icon4.png"; break;
            }
        }

        else if (matchName.equals("/UI_UnLockCar5.anu")) {
            switch (moduleIndex) {
                case 0: targetSheet = "/UI_Module.png"; break;
                case 1: targetSheet = "/UI_Title.png"; break;
                case 2: targetSheet = "/shadow.png"; break;
                case 3: targetSheet = "/light.png"; break;
                case 4: targetSheet = "/sv5.png"; break;
                case 5: targetSheet = "/locked_sv5.png"; break;
                case 6: targetSheet = "/getcars.png"; break;
                case 7: targetSheet = "/car_name.png"; break;
                case 8: targetSheet = "/car_icon5.png"; break;
            }
        }

        else if (matchName.equals("/UI_UnLockCar6.anu")) {
            switch (moduleIndex) {
                case 0: targetSheet = "/UI_Module.png"; break;
                case 1: targetSheet = "/UI_Title.png"; break;
                case 2: targetSheet = "/shadow.png"; break;
                case 3: targetSheet = "/light.png"; break;
                case 4: targetSheet = "/sv6.png"; break;
                case 5: targetSheet = "/locked_sv6.png"; break;
                case 6: targetSheet = "/getcars.png"; break;
                case 7: targetSheet = "/car_name.png"; break;
                case 8: targetSheet = "/car_icon6.png"; break;
            }
        }

        else if (matchName.equals("/UI_UnLockCar7.anu")) {
            switch (moduleIndex) {
                case 0: targetSheet = "/UI_Module.png"; break;
                case 1: targetSheet = "/UI_Title.png"; break;
                case 2: targetSheet = "/shadow.png"; break;
                case 3: targetSheet = "/light.png"; break;
                case 4: targetSheet = "/sv7.png"; break;
                case 5: targetSheet = "/locked_sv7.png"; break;
                case 6: targetSheet = "/getcars.png"; break;
                case 7: targetSheet = "/car_name.png"; break;
                case 8: targetSheet = "/car_icon7.png"; break;
            }
        }

        else if (matchName.equals("/UI_RightSoft.anu") || 
                 matchName.equals("/UI_LeftSoft.anu")) {
            targetSheet = "/UI_Module.png";
        }

        // Cuts the requested rectangle from the chosen sheet through
        // AnimationLoader.loadImageTiles.
        return AnimationLoader.loadImageTiles(targetSheet, srcX, srcY, w, h);
    }
}
