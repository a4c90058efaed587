/*
 * Runs the selection screen for a fixed set of special races: each frame it draws a background,
 * two side panels that slide out and back in when the selection changes, a ring of five portraits,
 * the chosen race's texts, and either its unlock cost or its recorded results. The player can
 * browse, buy an unlocked race with gears, or start it. paint dispatches on an integer state (0
 * loading text, 1 intro tip, 2 browsing, 3 unlock confirmation, 4 not-enough-gears notice, 5
 * unlock flash) and forwards input to handleKeys, while handlePointer turns taps into the same key
 * masks. A state change goes clearState (for the old value), then the assignment, then
 * loadForState (for the new value), so resources belong to exactly one state. Leaving sets
 * GameCanvas2.nextState and finished for the owner to act on, and the class also serves as the
 * ImageSource that AnimationLoader calls back to find textures.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DeathRaceScreen implements ImageSource {
    /**
     * Two prerendered images built in loadForState: index 0 is the full-screen background with the
     * two soft-key labels baked in, index 1 is the side panel drawn twice by drawCommon.
     */
    private Image[] panels;
    private String[] panelNames = {"UI_DeathBg.anu","UI_RefitRight.anu"};
    /**
     * Per-panel x,y; entry 0 is unused (the slide loops start at 1), entry 1 is the mirrored left
     * copy and entry 2 the right copy; only x changes while sliding.
     */
    private int[][] panelPos = new int[][]{new int[0], {-106,40}, {240,40}};
    /**
     * For panels 1 and 2, element 0 is the off-screen x and element 1 the resting x; drawCommon
     * snaps to these at the middle and end of a slide.
     */
    private int[][] panelTargets = {{0,0}, {-106,0}, {240,114}};
    /**
     * Per-frame x step, filled from panelTargets in loadForState and negated at each snap so the
     * same value serves sliding out and in.
     */
    private int[] panelSpeeds = new int[3];
    /**
     * Frame counter of the slide; starting at slideFrames makes the first drawn frame act as the
     * midpoint, so the panels begin off-screen and only slide in.
     */
    private int slideFrame = 4;
    private int slideFrames = 4;
    /**
     * 0 means idle, 1 a slide after moving left, 2 after moving right, 3 the initial slide-in; any
     * non-zero value advances slideFrame, but only 1 and 2 move an arrow.
     */
    private int slideDir;
    /**
     * Screen mode read by paint, handleKeys, handlePointer, loadForState and clearState; see the
     * overview for the meaning of each value.
     */
    private int state;
    /**
     * True from the midpoint snap to the end of a slide; while it is false during a slide each
     * frame drops the portrait, car and icon images so they are reloaded for the new selection.
     */
    private boolean sliding;
    private SpriteObject arrowLeft;
    private SpriteObject arrowRight;
    private SpriteObject unlockAnim;
    /**
     * Index of the highlighted race, 0 to GameData.raceBase - 1; it wraps at both ends and indexes
     * raceTexts, unlockCosts, tierRecords and the unlock flags (offset by raceLevelCount -
     * raceBase).
     */
    private int selected;
    private Image smallLock;
    private Image headImg;
    private Image svImg;
    private Image headUnlock;
    private Image svUnlock;
    private Image headBox;
    private Image headMask;
    /**
     * Small portraits loaded as "t1", "t2", ... for the five-slot ring.
     */
    private Image[] headIcons = new Image[GameData.raceBase];
    private Image gearsNum;
    private Image speedNum;
    private Image dollarIcon;
    private GameData game;
    private TipScreen introScreen;
    public boolean finished;
    private BitmapFont font;
    private Image deathResult;
    private Image nameBg;
    private Image roleName;
    private Image carName;
    private Image carIcon;
    private Image resultNum;
    /**
     * Car picture number for the selection, set by the switch in handleKeys; it picks the "sv",
     * "car_icon" images and one of eight strips of carName.
     */
    private int carType = 2;
    private Image overlay;
    private Image alphaBlock;
    /**
     * 0 or 1 in the confirmation overlay; 1 is the choice that spends gears, and clearState resets
     * it to 0.
     */
    private int confirmChoice;
    /**
     * One-based number of the race being started, written just before leaving for it.
     */
    public static int raceNumber;
    /**
     * Static so the intro tip appears only for the first instance: loadForState reads it as false
     * and enters state 1, then the constructor sets it.
     */
    private static boolean introDone;
    private boolean startRequested;
    private boolean backRequested;
    private SpriteObject startAnim;
    private SpriteObject backAnim;
    /**
     * Crash targets for the first and fourth races; loadForState raises them from tierRecords and
     * rewrites the matching condition text.
     */
    private int firstRaceHits = 5;
    private int fourthRaceHits = 8;
    /**
     * Crash count handed to the race being started; zero for levels other than 8 and 11.
     */
    public static int hitsTarget;
    /**
     * Counts frames within one flash cycle of the unlock effect; flashCount counts finished
     * cycles.
     */
    private int flashTimer;
    private int flashCount;
    /**
     * Static rows of {race mode, win condition, character profile}, indexed by selected; column 1
     * of rows 0 and 3 is overwritten at run time, and because the array is static the change is
     * seen by later instances too.
     */
    private static String[][] raceTexts = {
        {"追逐赛", "撞击5次对手", "疾风社的成员，人如其名，脾气暴躁，喜欢死亡飞车。"},
        {"矿洞赛", "第一个到达终点", "疾风社第一美女，为人谨慎，喜欢金钱。"},
        {"竞速赛", "领先对方20秒以上", "邪恶组织疾风社的高级成员，冷酷无情，但车技一流！"},
        {"追逐赛", "撞击8次对手", "龙普的贴身保镖，对龙普忠心不二。"},
        {"竞速赛", "第一个到达终点", "极道车神丹尔斯的女儿，继承了父亲神一般的车技。"},
        {"矿洞赛", "没有失误，第一个到达终点", "疾风社社长，妄想利用地下赛车称霸赛车道的野心家。"}
    };
    /**
     * Gears needed to unlock each race, indexed by selected.
     */
    private static int[] unlockCosts = {300, 500, 700, 1000, 200, 1300};

    /**
     * Loads everything for state 0, which moves straight on to state 1 or 2, before marking the
     * intro as shown.
     */
    public DeathRaceScreen(GameData game) {
        this.game = game;
        this.font = new BitmapFont("/deathfont.dat");
        loadForState();
        introDone = true;
    }

    /**
     * Per-frame entry: draws according to state and passes the frame's input bits to handleKeys;
     * state 1 instead feeds paint's input to the tip screen.
     */
    public final void paint(Graphics graphics, int input) {
        switch (this.state) {
            // State 5 also routes through handleKeys, which has no case for it, so input is
            // ignored while the unlock flash plays.
            case 5:
            case 2:
                drawCommon(graphics);
                handleKeys(input);
                break;
            case 1:
                drawCommon(graphics);
                this.introScreen.paint(graphics, input);
                // Once the tip screen reports done it is released while state is still 1, then
                // browsing begins.
                if (this.introScreen.finished) {
                    this.clearState();
                    this.state = 2;
                    return;
                }
                return;

            case 3:
                // Centre y of the 80-pixel overlay: 130 on the 240-wide layout and 240 on the
                // 360-wide one.
                int overlayY = 130;
                if (GameCanvas2.screenWidth == 360) {
                    overlayY = 240;
                }
                drawCommon(graphics);
                GraphicsUtil.tileImage(graphics, 0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight, alphaBlock);
                graphics.drawImage(overlay, GameCanvas2.screenWidth / 2, overlayY, Graphics.HCENTER | Graphics.VCENTER);
                int arrowX = 90;
                int arrowY = 155;
                if (GameCanvas2.screenWidth == 360) {
                    arrowX = 120;
                    arrowY = 265;
                }
                // The arrow sits level with the overlay's first line for choice 0 (y 130, or 240)
                // and the second line for choice 1 (y 155, or 265), matching the text rows written
                // in loadForState.
                if (confirmChoice == 0) {
                    arrowY = 130;
                    if (GameCanvas2.screenWidth == 360) {
                        arrowY = 240;
                    }
                }
                arrowRight.drawAt(graphics, arrowX, arrowY);
                handleKeys(input);
                return;

            case 4:
                int overlayY2 = 130;
                if (GameCanvas2.screenWidth == 360) {
                    overlayY2 = 240;
                }
                drawCommon(graphics);
                GraphicsUtil.tileImage(graphics, 0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight, alphaBlock);
                graphics.drawImage(overlay, GameCanvas2.screenWidth / 2, overlayY2, Graphics.HCENTER | Graphics.VCENTER);
                handleKeys(input);
                break;

            case 0:
                // Black screen with a centred loading message; nothing else is drawn in this
                // state.
                graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                graphics.setColor(0xFFFFFF);
                graphics.drawString("装载中……", GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                break;
        }
    }

    /**
     * Draws every part shared by states 2 to 5 and also runs the pending start/back animations and
     * the panel slide, so it changes state as well as drawing.
     */
    private void drawCommon(Graphics graphics) {
        graphics.drawImage(this.panels[0], GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        this.startAnim.drawAt(graphics, 8, GameCanvas2.screenHeight - 9);
        this.backAnim.drawAt(graphics, GameCanvas2.screenWidth - 8, GameCanvas2.screenHeight - 9);
        // Start waits until the left soft-key animation reaches its last frame before acting.
        if (this.startRequested) {
            if (this.startAnim.getFrame() >= this.startAnim.getFrameCount() - 1) {
                // The special races occupy the last raceBase entries of unlockFlags, so the flag
                // index is the selection plus raceLevelCount - raceBase.
                int level = this.game.raceLevelCount - GameData.raceBase + this.selected;
                if (this.game.unlockFlags[level] != 0) {
                    game.levelIndex = level;
                    // Opponent cars for the level go into raceCars from slot 1 upwards; slot 0 is
                    // not written here.
                    for (int j = 0; j < GameData.opponentCars[this.game.levelIndex].length; j++) {
                        GameCanvas2.raceCars[j + 1] = GameData.opponentCars[this.game.levelIndex][j];
                    }
                    this.font.clearCache();
                    GameCanvas2.nextState = 15;
                    raceNumber = this.selected + 1;
                    // Only levels 8 and 11 carry a crash target, taken from the possibly raised
                    // firstRaceHits and fourthRaceHits.
                    if (level == 8) {
                        hitsTarget = this.firstRaceHits;
                    } else if (level == 11) {
                        hitsTarget = this.fourthRaceHits;
                    } else {
                        hitsTarget = 0;
                    }
                    this.finished = true;
                } else {
                    // A locked race opens the purchase confirmation instead, and the animation and
                    // request are reset so start can be pressed again later.
                    setState(3);
                    loadForState();
                    this.startRequested = false;
                    this.startAnim.setFrame(0);
                }
            }
            this.startAnim.advance();
        }
        // Back plays the right soft-key animation to its last frame, then hands control to state
        // 6.
        if (this.backRequested) {
            if (this.backAnim.getFrame() >= this.backAnim.getFrameCount() - 1) {
                this.font.clearCache();
                GameCanvas2.nextState = 6;
                this.finished = true;
            }
            this.backAnim.advance();
        }
        // Side panels slide out, swap their pictures at the midpoint, then slide back in
        if (this.slideFrame > 0 && this.slideFrame < this.slideFrames) {
            for (int k = 1; k < 3; k++) {
                panelPos[k][0] += panelSpeeds[k];
            }
        } else if (this.slideFrame == this.slideFrames) {
            for (int k = 1; k < 3; k++) {
                panelSpeeds[k] = -panelSpeeds[k];
                panelPos[k][0] = panelTargets[k][0];
            }
            this.sliding = true;
            // Locked races show the "head_locked_N" and "locked_svN" pictures, unlocked ones
            // "head_N" and "svN"; N for the head is selected + 1.
            if (this.game.unlockFlags[this.selected + (this.game.raceLevelCount - GameData.raceBase)] == 0) {
                this.headImg = ResourceStore.loadImage(new StringBuffer().append("head_locked_").append(this.selected + 1).toString());
                this.svImg = ResourceStore.loadImage(new StringBuffer().append("locked_sv").append(this.carType).toString());
            } else {
                this.headImg = ResourceStore.loadImage(new StringBuffer().append("head_").append(this.selected + 1).toString());
                this.svImg = ResourceStore.loadImage(new StringBuffer().append("sv").append(this.carType).toString());
            }
            this.carIcon = ResourceStore.loadImage(new StringBuffer().append("car_icon").append(this.carType).toString());
        } else if (this.slideFrame > this.slideFrames && this.slideFrame < 2 * this.slideFrames) {
            for (int k = 1; k < 3; k++) {
                panelPos[k][0] += this.panelSpeeds[k];
            }
        } else if (this.slideFrame == 2 * this.slideFrames) {
            for (int k = 1; k < 3; k++) {
                this.panelSpeeds[k] = -this.panelSpeeds[k];
                this.panelPos[k][0] = this.panelTargets[k][1];
            }
            this.slideDir = 0;
            this.slideFrame = 0;
            this.sliding = false;
        }
        // Only this much of the side-panel image is shown for the left copy: 106 by 90, or 136 by
        // 146 on the 360 layout.
        int regionW = 106;
        int regionH = 90;
        if (GameCanvas2.screenWidth == 360) {
            regionW = 136;
            regionH = 146;
        }
        // Transform 2 is the MIDP Sprite mirror, so the left copy is the right panel flipped
        // horizontally.
        graphics.drawRegion(panels[1], 0, 0, regionW, regionH, 2, panelPos[1][0], panelPos[1][1], Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(panels[1], panelPos[2][0], panelPos[2][1], Graphics.TOP | Graphics.LEFT);
        // slideFrame advances only while a slide runs; because slideDir is cleared on the end
        // frame above, slideFrame stays 0 when idle.
        if (slideDir != 0) {
            slideFrame++;
            if (!sliding) {
                GameCanvas2.textRenderer.clearCache();
                carIcon = null;
                svImg = null;
                headImg = null;
            }
        }
        // The portrait, names and car are drawn only when idle and after an image has been loaded,
        // so they stay hidden during a slide.
        if (slideDir == 0 && headImg != null) {
            int headY = panelPos[1][1] + panels[1].getHeight() - 1;
            if (state != 5) {
                graphics.drawImage(headImg, 0, headY, Graphics.LEFT | Graphics.BOTTOM);
            } else {
                // Each flash cycle lasts 11 frames: frames 1 to 5 show the locked portrait, 6 to
                // 10 the unlocked one, and frame 11 shows neither while the car block below resets
                // the timer.
                flashTimer++;
                if (flashTimer > 0 && flashTimer <= 5) {
                    graphics.drawImage(headImg, 0, headY, Graphics.LEFT | Graphics.BOTTOM);
                } else if (flashTimer > 5 && flashTimer <= 10) {
                    graphics.drawImage(headUnlock, 0, headY, Graphics.LEFT | Graphics.BOTTOM);
                }
            }
            int nameY = 110;
            if (GameCanvas2.screenWidth == 360) {
                nameY = 125;
            }
            graphics.drawImage(nameBg, 45, nameY, Graphics.HCENTER | Graphics.VCENTER);
            // roleName holds one name per race stacked vertically; for example a 120-pixel-high
            // image with raceBase 6 gives 20-pixel strips, and selected 3 draws rows 60 to 79.
            GraphicsUtil.drawImageClipped(graphics, 45, nameY, roleName, 0, roleName.getHeight() / GameData.raceBase * selected, roleName.getWidth(), roleName.getHeight() / GameData.raceBase, Graphics.HCENTER | Graphics.VCENTER);
            int svX = 180;
            int svY = 95;
            if (GameCanvas2.screenWidth == 360) {
                svX = 272;
                svY = 200;
            }
            if (state != 5) {
                graphics.drawImage(svImg, svX, svY, Graphics.HCENTER | Graphics.VCENTER);
            } else if (flashTimer > 0 && flashTimer <= 5) {
                graphics.drawImage(svImg, svX, svY, Graphics.HCENTER | Graphics.VCENTER);
            } else if (flashTimer > 5 && flashTimer <= 10) {
                graphics.drawImage(svUnlock, svX, svY, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                flashTimer = 0;
                flashCount++;
                if (flashCount >= 6) {
                    headImg = headUnlock;
                    svImg = svUnlock;
                    this.clearState();
                    this.setState(2);
                    flashCount = 0;
                }
            }
            int carX = 180;
            int carY = 60;
            if (GameCanvas2.screenWidth == 360) {
                carX = 270;
                carY = 125;
            }
            graphics.drawImage(nameBg, carX, carY, Graphics.HCENTER | Graphics.VCENTER);
            // carName is split into eight equal strips chosen by carType, drawn to the right of
            // the car icon.
            GraphicsUtil.drawImageClipped(graphics, carX + 25, carY, carName, 0, carName.getHeight() / 8 * carType, carName.getWidth(), carName.getHeight() / 8, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(carIcon, carX - 30, carY, Graphics.HCENTER | Graphics.VCENTER);
        }
        int[] leftArrowXs = {10, 15};
        int[] rightArrowXs = {230, 225};
        int arrowY = 160;
        if (GameCanvas2.screenWidth == 360) {
            rightArrowXs = new int[]{350, 345};
            arrowY = 300;
        }
        // During a slide the arrow on the side that was pressed moves outward by 5 pixels on the
        // frame where slideFrame reads slideFrames; on every other frame it uses its resting x.
        int leftArrowX = leftArrowXs[1];
        int rightArrowX = rightArrowXs[1];
        if (this.slideDir == 1) {
            if (this.slideFrame == this.slideFrames) {
                leftArrowX = leftArrowXs[0];
            } else if (this.slideFrame == 2 * this.slideFrames - 1) {
                leftArrowX = leftArrowXs[1];
            }
        } else if (this.slideDir == 2) {
            if (this.slideFrame == this.slideFrames) {
                rightArrowX = rightArrowXs[0];
            } else if (this.slideFrame == 2 * this.slideFrames - 1) {
                rightArrowX = rightArrowXs[1];
            }
        }
        arrowLeft.drawAt(graphics, leftArrowX, arrowY);
        arrowRight.drawAt(graphics, rightArrowX, arrowY);
        arrowLeft.advance();
        arrowRight.advance();
        int iconStartX = 50;
        int iconY = 160;
        int iconStep = 4 + this.headBox.getWidth();
        if (GameCanvas2.screenWidth == 360) {
            iconStartX = 80;
            iconY = 300;
            iconStep = 10 + this.headBox.getWidth();
        }
        // Five portraits centred on the current selection, wrapping around
        int offsetIdx = -2;
        for (int slot = 0; slot < 5; slot++) {
            // Adding raceBase before the modulo keeps the index non-negative; for example with
            // raceBase 6 and selected 0 the slots show 4, 5, 0, 1, 2, with the selection in slot
            // 2.
            int iconIdx = (this.selected + offsetIdx + GameData.raceBase) % GameData.raceBase;
            graphics.drawImage(headBox, iconStartX + slot * iconStep, iconY, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(headIcons[iconIdx], iconStartX + slot * iconStep, iconY, Graphics.HCENTER | Graphics.VCENTER);
            if (slot != 2) {
                graphics.drawImage(this.headMask, iconStartX + slot * iconStep, iconY, Graphics.HCENTER | Graphics.VCENTER);
            }
            // Locked races get a small lock, except the centre slot while its unlock flash runs.
            if (this.game.unlockFlags[iconIdx + (this.game.raceLevelCount - GameData.raceBase)] == 0
                && (slot != 2 || this.state != 5)) {
                graphics.drawImage(this.smallLock, iconStartX + slot * iconStep, iconY, Graphics.TOP | Graphics.LEFT);
            }
            offsetIdx++;
        }
        int textX = 21;
        int textY = 198;
        if (GameCanvas2.screenWidth == 360) {
            textX = 30;
            textY = 439;
        }
        // Texts go through the font's cache, which handleKeys empties on each selection change so
        // the new race's strings are rendered.
        font.drawCachedText(graphics, new StringBuffer().append("比赛模式：").append(raceTexts[this.selected][0]).toString(), textX, textY, 130, 14, false, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
        int condY = 220;
        if (GameCanvas2.screenWidth == 360) {
            condY = 474;
        }
        font.drawCachedText(graphics, new StringBuffer().append("胜利条件：").append(raceTexts[this.selected][1]).toString(), textX, condY, 210, 14, false, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
        int introY = 242;
        if (GameCanvas2.screenWidth == 360) {
            introY = 515;
        }
        font.drawCachedText(graphics, "人物简介：", textX, introY, 60, 14, false, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
        font.drawCachedText(graphics, raceTexts[this.selected][2], textX + 60, introY, 150, 28, false, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
        int costX = 130;
        int costY = 200;
        if (GameCanvas2.screenWidth == 360) {
            costX = 253;
            costY = 416;
        }
        // Locked races show the gear cost; unlocked ones show the two halves of deathResult with
        // tierRecords[selected][0] and [1].
        if (this.game.unlockFlags[this.selected + (this.game.raceLevelCount - GameData.raceBase)] == 0) {
            font.drawCachedText(graphics, "所需成就：", costX, costY, 60, 14, false, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
            GraphicsUtil.drawImageNumber(graphics, gearsNum, new StringBuffer().append(unlockCosts[this.selected]).append("").toString(), costX + 60, costY, Graphics.TOP | Graphics.LEFT, 11);
        } else {
            GraphicsUtil.drawImageClipped(graphics, costX, costY, deathResult, 0, 0, deathResult.getWidth(), deathResult.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            GraphicsUtil.drawImageNumber(graphics, resultNum, new StringBuffer().append("").append(game.tierRecords[selected][0]).toString(), costX + 20, costY + 1, Graphics.TOP | Graphics.LEFT, 10);
            GraphicsUtil.drawImageClipped(graphics, costX + 45, costY, deathResult, 0, deathResult.getHeight() / 2, deathResult.getWidth(), deathResult.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            GraphicsUtil.drawImageNumber(graphics, speedNum, new StringBuffer().append("").append(this.game.tierRecords[this.selected][1]).toString(), costX + 65, costY + 1, Graphics.TOP | Graphics.LEFT, 11);
        }
        int gearsX = 32;
        int gearsY = 285;
        if (GameCanvas2.screenWidth == 360) {
            gearsX = 38;
            gearsY = 575;
        }
        GraphicsUtil.drawImageNumber(graphics, gearsNum, new StringBuffer().append("").append(game.gears).toString(), gearsX, gearsY, Graphics.TOP | Graphics.LEFT, 11);
        int dollarX = 160;
        int dollarY = 283;
        if (GameCanvas2.screenWidth == 360) {
            dollarX = 240;
            dollarY = 573;
        }
        graphics.drawImage(dollarIcon, dollarX, dollarY, Graphics.TOP | Graphics.LEFT);
        int speedX = 175;
        int speedY = 285;
        if (GameCanvas2.screenWidth == 360) {
            speedX = 255;
            speedY = 575;
        }
        GraphicsUtil.drawImageNumber(graphics, speedNum, new StringBuffer().append("").append(game.totalMoney).toString(), speedX, speedY, Graphics.TOP | Graphics.LEFT, 11);
        // The unlock animation overlays the centre portrait only during state 5.
        if (state == 5) {
            int unlockX = 127;
            int unlockY = 170;
            if (GameCanvas2.screenWidth == 360) {
                unlockX = 189;
                unlockY = 309;
            }
            unlockAnim.drawAt(graphics, unlockX, unlockY);
            unlockAnim.advance();
        }
    }

    /**
     * Reads the input bit mask for the current state; after acting on a key it calls
     * GameEngine.clearKeys so the same press is not handled again.
     */
    private void handleKeys(int keys) {
        switch (state) {
            case 2:
                // Bit 0x4000 moves the selection left, wrapping from 0 to raceBase - 1; it is
                // ignored mid-slide, so one slide finishes before the next can start.
                if ((keys & 0x4000) != 0 && slideDir == 0) {
                    GameEngine.clearKeys();
                    font.imageCache.clear();
                    slideDir = 1;
                    if (selected <= 0) {
                        selected = GameData.raceBase - 1;
                    } else {
                        selected--;
                    }
                    // Selection-to-car mapping: 0→2, 1→3, 2→4, 3→6, 4→5, 5→7; any other index
                    // keeps the previous carType.
                    switch (selected) {
                        case 0:
                            carType = 2;
                            break;
                        case 1:
                            carType = 3;
                            break;
                        case 2:
                            carType = 4;
                            break;
                        case 3:
                            carType = 6;
                            break;
                        case 4:
                            carType = 5;
                            break;
                        case 5:
                            carType = 7;
                        default:
                            break;
                    }
                }
                if ((keys & 0x8000) != 0 && slideDir == 0) {
                    GameEngine.clearKeys();
                    font.imageCache.clear();
                    slideDir = 2;
                    if (selected >= GameData.raceBase - 1) {
                        selected = 0;
                    } else {
                        selected++;
                    }
                    switch (selected) {
                        case 0:
                            carType = 2;
                            break;
                        case 1:
                            carType = 3;
                            break;
                        case 2:
                            carType = 4;
                            break;
                        case 3:
                            carType = 6;
                            break;
                        case 4:
                            carType = 5;
                            break;
                        case 5:
                            carType = 7;
                        default:
                            break;
                    }
                }
                // Any bit of 0xa00000 requests back; drawCommon completes it after the animation.
                if ((keys & 0xa00000) != 0) {
                    GameEngine.clearKeys();
                    backRequested = true;
                }
                // Any bit of 0x410000 requests start; drawCommon decides after the animation
                // whether to race or to ask about unlocking.
                if ((keys & 0x410000) != 0) {
                    GameEngine.clearKeys();
                    startRequested = true;
                    return;
                }
                break;

            case 3:
                if ((keys & 0x1000) != 0) {
                    GameEngine.clearKeys();
                    // Bits 0x1000 and 0x2000 both flip between the two choices, since there are
                    // only two.
                    confirmChoice = confirmChoice == 0 ? 1 : 0;
                }
                if ((keys & 0x2000) != 0) {
                    GameEngine.clearKeys();
                    confirmChoice = confirmChoice == 0 ? 1 : 0;
                }
                if ((keys & 0x10000) != 0) {
                    GameEngine.clearKeys();
                    if (confirmChoice == 1) {
                        // Too few gears switches to the notice without clearState, so the overlay
                        // is replaced by loadForState(4) and confirmChoice is reset only when that
                        // notice closes.
                        if (game.gears < unlockCosts[selected]) {
                            state = 4;
                            loadForState();
                            return;
                        }
                        game.gears -= unlockCosts[selected];
                        game.unlockFlags[game.raceLevelCount - GameData.raceBase + selected] = 1;
                        // The new gear total and unlock flags are saved through ResourceStore
                        // under "ff7_data" before the flash starts.
                        ResourceStore.setInt("ff7_data", 13, game.gears);
                        ResourceStore.setRecord("ff7_data", 3, game.unlockFlags);
                        clearState();
                        state = 5;
                        loadForState();
                        return;
                    } else {
                        // Choosing 0 closes the overlay and returns to browsing with nothing
                        // spent.
                        clearState();
                        state = 2;
                        return;
                    }
                }
                break;

            case 4:
                // Bit 0x10000 dismisses the notice.
                if ((keys & 0x10000) != 0) {
                    GameEngine.clearKeys();
                    clearState();
                    state = 2;
                }
                break;
        }
    }

    /**
     * Turns taps into the key masks handleKeys uses, with hit boxes scaled for the 240 or 360
     * layout.
     */
    public final void handlePointer(int px, int py) {
        switch (state) {
            case 1:
                introScreen.pointerPressed(px, py);
                break;

            case 2:
                int rowY = 145;
                int tapX = 105;
                if (GameCanvas2.screenWidth == 360) {
                    rowY = 285;
                    tapX = 147;
                }
                // A 35 by 30 box at the left edge sends 16384 (0x4000, move left); the matching
                // box at the right edge sends 32768 (0x8000, move right).
                if (px > 0 && px < 35 && py > rowY && py < rowY + 30) {
                    handleKeys(16384);
                    return;
                }
                if (px > GameCanvas2.screenWidth - 35 && px < GameCanvas2.screenWidth && py > rowY && py < rowY + 30) {
                    handleKeys(32768);
                    return;
                }
                // The centre box sends 4259840, which is 0x410000, the start mask.
                if (px > tapX && px < tapX + 35 && py > rowY && py < rowY + 30) {
                    handleKeys(4259840);
                }
                break;

            case 3:
                int yA = 120;
                int yB = 145;
                if (GameCanvas2.screenWidth == 360) {
                    yA = 230;
                    yB = 255;
                }
                // Tapping the already highlighted option confirms it
                if (py > yA && py < yA + 20) {
                    // A tap on a row that is not yet chosen sends a toggle key, and since there
                    // are only two choices this selects the tapped row; a tap on the chosen row
                    // sends 65536 (0x10000) to confirm.
                    if (confirmChoice != 0) {
                        handleKeys(4096);
                        return;
                    }
                    handleKeys(65536);
                    break;
                }
                if (py > yB && py < yB + 20) {
                    if (confirmChoice != 1) {
                        handleKeys(8192);
                        return;
                    }
                    handleKeys(65536);
                    break;
                }
                break;

            case 4:
                // Any tap sends 0x10000 and dismisses the notice.
                handleKeys(65536);
                break;
        }
    }

    /**
     * Creates the resources the current state needs and, for states 0 to 2, sets the state to 1 or
     * 2 itself; callers set state first, and for 3 and 4 they should have called clearState on the
     * old state.
     */
    private void loadForState() {
        switch (state) {
            case 2:
            case 1:
            case 0:
                // Starts a slide that is not a left/right move, so with slideFrame at slideFrames
                // the panels appear off-screen and slide in without moving an arrow.
                slideDir = 3;
                // Each row is {image width, image height, x, y}: the screen point (x, y) of the
                // centred animation becomes the image origin, so the 240 layout crops a 126 by 90
                // panel starting at (58, 115).
                int[][] frameRects = {{240, 320, 0, 0}, {126, 90, 58, 115}};
                if (GameCanvas2.screenWidth == 360) {
                    frameRects = new int[][]{{360, 640, 0, 0}, {281, 146, 40, 248}};
                    panelPos = new int[][]{new int[0], {-136, 100}, {360, 100}};
                    panelTargets = new int[][]{{0, 0}, {-136, 0}, {360, 186}};
                }
                panels = new Image[2];
                for (int idx = 0; idx < panels.length; idx++) {
                    // Passing this makes AnimationLoader call loadFrames/loadSlicedFrames, which
                    // map the file and part index to a texture path.
                    MeshBuffer file = AnimationLoader.loadAnimation(new StringBuffer().append("/").append(panelNames[idx]).toString(), true, this);
                    SpriteObject sprite = new SpriteObject(file, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
                    sprite.setSequence(0);
                    sprite.loop = -1;
                    panels[idx] = Image.createImage(frameRects[idx][0], frameRects[idx][1]);
                    Graphics panelGfx = panels[idx].getGraphics();
                    // Shifting the sprite by the row's offset moves that region to (0,0); for
                    // example 120 - 58 = 62 places the sprite's centre at x 62 in the panel image.
                    if (idx != 0) {
                        int offX = GameCanvas2.screenWidth / 2 - frameRects[idx][2];
                        sprite.x = offX;
                        int offY = GameCanvas2.screenHeight / 2 - frameRects[idx][3];
                        sprite.y = offY;
                    }
                    sprite.paint(panelGfx);
                    // The two soft-key labels are drawn once into the background image instead of
                    // every frame.
                    if (idx == 0) {
                        int confirmY = 306;
                        if (GameCanvas2.screenWidth == 360) {
                            confirmY = 626;
                        }
                        GameCanvas2.textRenderer.drawShadowedText(panelGfx, "确定", 26, confirmY, 40, 14, false, 0xFFFFFF);
                        int backX = 190;
                        int backY = 306;
                        if (GameCanvas2.screenWidth == 360) {
                            backX = 310;
                            backY = 626;
                        }
                        GameCanvas2.textRenderer.drawShadowedText(panelGfx, "返回", backX, backY, 40, 14, false, 0xFFFFFF);
                    }
                }
                // Computed after the 360 override so the speeds match the layout: (-106 - 0) / 4 =
                // -26 and (240 - 114) / 4 = 31, or -34 and 43 on the 360 layout.
                for (int k = 0; k < panelSpeeds.length; k++) {
                    panelSpeeds[k] = (panelTargets[k][0] - panelTargets[k][1]) / slideFrames;
                }
                MeshBuffer leftFile = AnimationLoader.loadAnimation("/arrow_left.anu", true, this);
                arrowLeft = new SpriteObject(leftFile, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
                arrowLeft.setSequence(0);
                arrowLeft.loop = 0;
                MeshBuffer rightFile = AnimationLoader.loadAnimation("/arrow_right.anu", true, this);
                arrowRight = new SpriteObject(rightFile, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
                arrowRight.setSequence(0);
                arrowRight.loop = 0;
                smallLock = ResourceStore.loadImage("small_lock");
                headBox = ResourceStore.loadImage("headbox");
                headMask = ResourceStore.loadImage("headalphamask");
                for (int idx2 = 0; idx2 < headIcons.length; idx2++) {
                    headIcons[idx2] = ResourceStore.loadImage(new StringBuffer().append("t").append(idx2 + 1).toString());
                }
                gearsNum = ResourceStore.loadImage("gears_num");
                speedNum = ResourceStore.loadImage("speed_num");
                dollarIcon = ResourceStore.loadImage("dollar_1");
                deathResult = ResourceStore.loadImage("death_result");
                nameBg = ResourceStore.loadImage("name_bg");
                roleName = ResourceStore.loadImage("role_name");
                carName = ResourceStore.loadImage("car_name");
                resultNum = ResourceStore.loadImage("result_num");
                MeshBuffer leftSoftFile = AnimationLoader.loadAnimation("/UI_LeftSoft.anu", true, this);
                startAnim = new SpriteObject(leftSoftFile, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
                startAnim.setSequence(0);
                startAnim.loop = -1;
                MeshBuffer rightSoftFile = AnimationLoader.loadAnimation("/UI_RightSoft.anu", true, this);
                backAnim = new SpriteObject(rightSoftFile, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
                backAnim.setSequence(0);
                backAnim.loop = -1;
                // A record of 1, 2, or 3 and above in tierRecords[race][0] raises the crash target
                // to 6, 7 or 8 for the first race (9, 10 or 11 for the fourth); with 0 the
                // defaults 5 and 8 stay and the text is untouched.
                if (this.game.tierRecords[0][0] > 0) {
                    if (this.game.tierRecords[0][0] == 1) {
                        firstRaceHits = 6;
                    } else if (this.game.tierRecords[0][0] == 2) {
                        firstRaceHits = 7;
                    } else if (this.game.tierRecords[0][0] >= 3) {
                        firstRaceHits = 8;
                    }
                    raceTexts[0][1] = new StringBuffer().append("撞击").append(firstRaceHits).append("次对手").toString();
                }
                if (this.game.tierRecords[3][0] > 0) {
                    if (this.game.tierRecords[3][0] == 1) {
                        fourthRaceHits = 9;
                    } else if (this.game.tierRecords[3][0] == 2) {
                        fourthRaceHits = 10;
                    } else if (this.game.tierRecords[3][0] >= 3) {
                        fourthRaceHits = 11;
                    }
                    raceTexts[3][1] = new StringBuffer().append("撞击").append(fourthRaceHits).append("次对手").toString();
                }
                // Only an instance created before introDone was set gets the intro tip.
                if (!introDone) {
                    introScreen = new TipScreen(0);
                    state = 1;
                    return;
                }
                state = 2;
                return;

            case 3:
                // The overlay image is drawn once with its texts and then reused by paint each
                // frame.
                Graphics gfx = createOverlayGraphics();
                GameCanvas2.textRenderer.drawShadowedText(gfx, "确认解锁", GameCanvas2.screenWidth / 2 - BitmapFont.stringWidth("确认解锁") / 2, 15, GameCanvas2.screenWidth, 15, true, 0xFCCA04);
                GameCanvas2.textRenderer.drawShadowedText(gfx, "否", GameCanvas2.screenWidth / 2 - BitmapFont.stringWidth("是") / 2, 35, GameCanvas2.screenWidth, 15, true, 0xFFFFFF);
                GameCanvas2.textRenderer.drawShadowedText(gfx, "是", GameCanvas2.screenWidth / 2 - BitmapFont.stringWidth("否") / 2, 60, GameCanvas2.screenWidth, 15, true, 0xFFFFFF);
                alphaBlock = ResourceStore.loadImage("alpha_block");
                break;

            case 4:
                Graphics gfx4 = createOverlayGraphics();
                GameCanvas2.textRenderer.drawShadowedText(gfx4, "您的成就值不足", GameCanvas2.screenWidth / 2 - BitmapFont.stringWidth("您的荣誉值不足") / 2, 25, GameCanvas2.screenWidth, 15, true, 0xFFFFFF);
                alphaBlock = ResourceStore.loadImage("alpha_block");
                break;

            case 5:
                MeshBuffer unlockFile = AnimationLoader.loadAnimation("/death_unLock.anu", true, this);
                unlockAnim = new SpriteObject(unlockFile, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
                unlockAnim.setSequence(0);
                unlockAnim.loop = -1;
                // Unlocked versions of the centre race's portrait and car, alternated with the
                // locked ones during the flash.
                headUnlock = ResourceStore.loadImage(new StringBuffer().append("head_").append(selected + 1).toString());
                svUnlock = ResourceStore.loadImage(new StringBuffer().append("sv").append(carType).toString());
        }
    }

    /**
     * Builds an 80-pixel-high, screen-wide overlay image with the frame animation painted into it
     * and returns its Graphics so the caller can add text.
     */
    private Graphics createOverlayGraphics() {
        MeshBuffer file = AnimationLoader.loadAnimation("/UI_Obj.anu", true, this);
        SpriteObject sprite = new SpriteObject(file, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
        sprite.setSequence(0);
        sprite.loop = -1;
        overlay = Image.createImage(GameCanvas2.screenWidth, 80);
        Graphics gfx = overlay.getGraphics();
        int centerX = GameCanvas2.screenWidth / 2;
        sprite.x = centerX;
        int offset = 120;
        if (GameCanvas2.screenWidth == 360) {
            offset = 280;
        }
        // Both layouts end with the sprite at y 40, the middle of the 80-pixel image: 320 / 2 -
        // 120 = 40 and 640 / 2 - 280 = 40.
        int posY = GameCanvas2.screenHeight / 2 - offset;
        sprite.y = posY;
        sprite.paint(gfx);
        return gfx;
    }

    /**
     * Drops what the current state loaded; it must run before state is changed, because it decides
     * what to free from the old value.
     */
    private void clearState() {
        if (state == 1) {
            introScreen = null;
        } else if (state == 3 || state == 4) {
            alphaBlock = null;
            overlay = null;
            confirmChoice = 0;
        } else if (state == 5) {
            unlockAnim = null;
            headUnlock = null;
            svUnlock = null;
        }
    }

    /**
     * Changes the mode only; resources are not loaded or freed here.
     */
    private void setState(int state) {
        this.state = state;
    }

    // Maps an animation file and part index to the texture it is drawn from
    private static String mapImagePath(String name, int index) {
        // Names not listed, and UI_DeathBg part indexes other than 0 to 2, give null.
        String path = null;
        if (name.equals("/UI_DeathBg.anu")) {
            switch (index) {
                case 0:
                    path = "/ui_screenbg.png";
                    break;
                case 1:
                    path = "/UI_Module.png";
                    break;
                case 2:
                    path = "/UI_Title.png";
                    break;
            }
        } else if (name.equals("/UI_RefitRight.anu")) {
            path = "/UI_Title.png";
        } else if (name.equals("/arrow_left.anu") || name.equals("/arrow_right.anu")) {
            path = "/arrow.png";
        } else if (name.equals("/UI_Obj.anu")) {
            path = "/UI_Title.png";
        } else if (name.equals("/death_unLock.anu")) {
            path = "/small_lock.png";
        } else if (name.equals("/UI_RightSoft.anu") || name.equals("/UI_LeftSoft.anu")) {
            path = "/UI_Module.png";
        }
        return path;
    }

    /**
     * ImageSource callback: whole texture for the animation part; the last argument is not used.
     */
    public final Image[] loadFrames(String name, int index, int extra) {
        return AnimationLoader.loadImages(mapImagePath(name, index));
    }

    /**
     * ImageSource callback: the tile of the mapped texture at the given rectangle; the last
     * argument is not used.
     */
    public final Image[] loadSlicedFrames(String name, int index, int tileX, int tileY, int tileW, int tileH, int extra) {
        return AnimationLoader.loadImageTiles(mapImagePath(name, index), tileX, tileY, tileW, tileH);
    }
}
