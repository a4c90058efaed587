/*
 * Runs the track-selection screen in three stages. In stage 0 a loading backdrop is shown while
 * render spreads resource loading over ten calls. In stage 1 the map, side panels and
 * selected-track info are drawn and input is handled. In stage 3 the same view is dimmed under an
 * overlay with a locked-track banner. Keys, touch and the slide animation share selectedIndex,
 * gameData.selectedSlot, slideActive, slideFrame and trackIconVisible: a new selection slides the
 * panels out, swaps the track icon at the midpoint, then slides them back. Confirm and back only
 * set pending flags, and the screen is left once the soft-key animation reaches its last frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 赛道选择画面。展示赛道地图、三层背景（底图/左侧面板/右侧面板），
// 以及选中赛道的信息面板（赛道图标、说明、赛道名、赛道记录）和底部的齿轮数与金钱。
// 支持触屏与按键移动焦点，“确定”进入赛道或弹出未解锁提示，“返回”离开本画面。
public final class RaceSelectScreen implements ImageSource {
    // ---- 背景与动画常量 ----
    private Image[] bgImages;                          // 三层合成背景图（底图 / 左面板 / 右面板）
    // 三层背景对应的动画文件
    private String[] sceneFileNames = {"UI_SceneBg.anu", "UI_SceneLeft.anu", "UI_SceneRight.anu"};
    /**
     * The row index matches the layer index. Only x ([i][0]) is animated; y ([i][1]) stays fixed
     * and is the top edge when drawing with anchor 20 (TOP|LEFT).
     */
    private int[][] scenePositions = {
            new int[0],// 底图占位：底图居中绘制，无需位置坐标
            {-136, 180},// 左面板当前位置（360 宽度下覆写为 {-176, 340}）
            {240, 180}// 右面板当前位置（360 宽度下覆写为 {360, 340}）
    };
    /**
     * For each layer, [0] is the off-screen end reached at the slide midpoint and [1] is the
     * resting end reached when the slide finishes. Stage 0 derives sceneSpeeds from their
     * difference.
     */
    private int[][] sceneTargets = {
            {0, 0},// 底图占位
            {-136, -6},// 左面板的两个 x 端点（360 宽下为 {-176, -6}）
            {240, 140}// 右面板的两个 x 端点（360 宽下为 {360, 200}）
    };
    /**
     * The sign flips at each half boundary, so the same magnitude carries a panel out and then
     * back in.
     */
    private int[] sceneSpeeds = new int[3];            // 各层的逐帧滑动速度（差值 / slideDuration）
    /**
     * Starts equal to slideDuration, so the first stage-1 frame takes the midpoint branch at once.
     * The panels snap to their off-screen end, the icon loads, and only the return half plays.
     */
    private int slideFrame = 4;                        // 滑动进度计数，== slideDuration 时表示已移动到目标位置
    /**
     * With 4, a full slide spans slideFrame 0 through 8: frames 1..3 move out, 4 snaps and loads
     * the icon, 5..7 move back, and 8 snaps home and ends the slide.
     */
    private int slideDuration = 4;                     // 滑动分段数，按进度分“移入”与“移出”两段对称处理
    /**
     * Set by stage 0, by key navigation and by touch hits; cleared only when the slide completes.
     * While true, the icon, text and record block is hidden.
     */
    private boolean slideActive;                       // 面板滑动动画是否活跃（此期间不响应确定键）

    // 赛道十字线/城市点位矩阵（8 个赛道，每条 8 个整数）：
    //   [0..3] 横线两端坐标 (x1,y1,x2,y2)；[4..7] 竖线两端坐标 (x1,y1,x2,y2)；城市点位于 ([4], [1])
    private int[][] trackLines = {
            {0, 93, 240, 93, 198, 39, 198, 166},// 赛道 0
            {0, 142, 240, 142, 202, 39, 202, 166},// 赛道 1
            {0, 95, 240, 95, 181, 39, 181, 166},// 赛道 2
            {0, 83, 240, 83, 18, 39, 18, 166},// 赛道 3
            {0, 128, 240, 128, 30, 39, 30, 166},// 赛道 4
            {0, 68, 240, 68, 68, 39, 68, 166},// 赛道 5
            {0, 93, 240, 93, 97, 39, 97, 166},// 赛道 6
            {0, 134, 240, 134, 102, 39, 102, 166}// 赛道 7
    };

    // ---- 场景资源 ----
    private GameData gameData;                  // 游戏数据（赛道状态、记录等）
    private Image cityImage;                           // 城市点图 "city"
    private Image cityLockedImage;                     // 城市点图 "city_locked"
    private SpriteObject focusSprite;                  // 选中城市点上的焦点精灵
    private Image trackIcon;                           // 当前选中赛道的图标
    private Image lockIcon;                            // 锁定遮罩图（未解锁时叠加在赛道图标上）
    /**
     * True from the slide midpoint until the slide ends, and up/down keys and touch selection are
     * ignored while it is true. While it is false during a slide, the old icon and the text cache
     * are cleared every frame.
     */
    private boolean trackIconVisible;                  // 赛道图标是否已加载为当前赛道（滑动前半段为 false）
    private Image cityNameImage;                       // 各赛道名文字条
    private int cityNameWidth;                         // cityNameImage 的总宽度
    /**
     * Derived as image height / 8, because the strip stacks one name per slot vertically. For
     * example, a 160-pixel-tall strip gives 20-pixel frames, and slot 3 starts at y 60.
     */
    private int cityNameFrameHeight;                   // 单个赛道名帧高度
    private Image gearsNumImage;                       // 齿轮数字图集
    private Image speedNumImage;                       // 金钱数字图集
    private Image dollarImage;                         // 金额符号 "$"
    private Image exclamationImage;                    // "!" 图标（闪烁提示用）
    /**
     * In stage 0 it steps by 10 per call and picks the loading step. In stage 1 it is reset on the
     * stage switch and on each key navigation, then counts the "!" blink.
     */
    private int blinkTimer;                            // 计时器（加载进度与闪烁共用）
    /**
     * This is a list position, distinct from gameData.selectedSlot. Key navigation steps through
     * it, and a fixed table turns it into the slot used for all drawing and data lookups.
     */
    public int selectedIndex;                          // 当前选中赛道在列表中的序号（0..7，由触屏/按键修改）

    // ---- 锁定提示 / 覆层状态 ----
    private LoadingScreen backdrop;                    // 阶段 0 的加载画面
    /**
     * Only setState writes this value.
     */
    private int stage;                                 // 显示阶段：0 加载中 / 1 赛道选择 / 3 锁定提示
    private Image lockMessageImage;                    // 未解锁时显示的提示条（"本关卡尚未解锁"）
    private Image alphaBlockImage;                     // 锁定提示的平铺遮罩
    /**
     * Set together with GameCanvas2.nextState on both exits, the race path and the back path.
     */
    public boolean raceStarted;                        // 是否已决定离开本画面（进入赛道或返回）

    // ---- 软键动画 ----
    private SpriteObject leftButtonSprite;             // 左软键（确定）动画精灵
    private SpriteObject rightButtonSprite;            // 右软键（返回）动画精灵
    private boolean selectPending;                     // 已按“确定”（等按钮动画播完再处理）
    private boolean backPending;                       // 已按“返回”（等按钮动画播完再处理）

    // 每条赛道的三行说明文字：类型、时间天气、描述。
    static String[][] trackInfo = {
            {"追逐赛", "夜晚，阴转中雨", "不要留情，追上对手并且撞飞他们吧"},
            {"矿洞赛", "黄昏，多云", "根据提示迅速反应，你才能逃出生天"},
            {"竞速赛", "清晨，大雪", "轰死油门，把你的对手统统甩掉"},
            {"矿洞赛", "傍晚，阴", "看准时机，跨越障碍，突破速度极限"},
            {"追逐赛", "白天，晴", "全力冲刺，让他们知道我们的厉害"},
            {"竞速赛", "傍晚，暴雪", "炸开冻土，全力冲刺获得第一"},
            {"矿洞赛", "晨昏，晴", "布满陷阱的隧道，避开灾难才能逃生"},
            {"竞速赛", "深夜，晴", "唯有抓住一线希望才能冲破鬼门关"}
    };

    /**
     * Stores only the shared game data and the loading backdrop. Every other resource is loaded by
     * render during stage 0, so stage 0 must finish before any stage-1 drawing can use those
     * resources.
     */
    public RaceSelectScreen(GameData gameData) {
        this.gameData = gameData;
        this.backdrop = new LoadingScreen();
    }

    /**
     * Called once per frame with the current key bits; the stage decides whether this call loads,
     * draws the selection with input, or draws the locked prompt.
     */
    public final void render(Graphics g, int keys) {
        switch (this.stage) {
            case 0:
                // 阶段 0：显示加载画面，同时按计时器分段加载资源
                this.backdrop.paint(g, this.blinkTimer);
                // Each call runs at most one branch, picked by blinkTimer: 0..60 build the three
                // background layers, 70 loads the soft-key sprites, 80 derives sceneSpeeds, and 90
                // loads the city and digit images. Any exception is swallowed and the timer still
                // advances.
                try {
                    // Setting slideActive here makes the first stage-1 frame enter the slide at
                    // its midpoint, because slideFrame starts at slideDuration.
                    if (this.blinkTimer <= 60) {
                        // 加载三层背景资源并在离屏画布上绘制每层
                        this.slideActive = true;

                        // 各层离屏画布的宽高与精灵偏移
                        int[][] layerSizes = new int[][]{
                                {240, 320, 0, 0},// 底图，不用偏移
                                {136, 90, 49, 115},// 左面板：画布 136x90，偏移 (49,115)
                                {106, 90, 66, 116}// 右面板：画布 106x90，偏移 (66,116)
                        };

                        // 360 宽度下覆写尺寸与位置参数
                        if (GameCanvas2.screenWidth == 360) {
                            // The 360-wide overrides have to happen in this branch, before the
                            // timer reaches 80, because sceneSpeeds is computed there from
                            // sceneTargets.
                            layerSizes = new int[][]{
                                    {360, 640, 0, 0},
                                    {181, 122, 90, 260},
                                    {172, 122, 95, 259}
                            };
                            this.scenePositions = new int[][]{
                                    new int[0],
                                    {-176, 340},
                                    {360, 340}
                            };
                            this.sceneTargets = new int[][]{
                                    {0, 0},
                                    {-176, -6},
                                    {360, 200}
                            };
                            // Each row is indexed by track slot. The city dot sits at ([4], [1]),
                            // which is also the centre that handlePointer tests touches against.
                            this.trackLines = new int[][]{
                                    {0, 147, 360, 147, 296, 58, 296, 250},
                                    {0, 186, 360, 186, 300, 58, 300, 250},
                                    {0, 146, 360, 146, 274, 58, 274, 250},
                                    {0, 112, 360, 112, 40, 58, 40, 250},
                                    {0, 175, 360, 175, 55, 58, 55, 250},
                                    {0, 100, 360, 100, 137, 58, 137, 250},
                                    {0, 136, 360, 136, 153, 58, 153, 250},
                                    {0, 195, 360, 195, 160, 58, 160, 250}
                            };
                        }

                        // Layer 0 is a full-screen canvas drawn centred. Layers 1 and 2 use
                        // smaller canvases drawn at scenePositions.
                        this.bgImages = new Image[3];
                        for (int i = 0; i < this.bgImages.length; i++) {
                            // 加载动画，用精灵绘制到离屏画布
                            MeshBuffer mesh = AnimationLoader.loadAnimation("/" + this.sceneFileNames[i], true, this);
                            // This screen is passed as the ImageSource; its loadFrames and
                            // loadSlicedFrames resolve PNG paths through pickImagePath.
                            SpriteObject sprite = new SpriteObject(mesh, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
                            sprite.setSequence(0);
                            sprite.loop = -1;

                            // 为当前层创建的离屏合成画布
                            this.bgImages[i] = Image.createImage(layerSizes[i][0], layerSizes[i][1]);
                            Graphics layerGraphics = this.bgImages[i].getGraphics();

                            // 非底图层需把精灵位置偏移到画布内
                            if (i != 0) {
                                // The shift by the layer offset moves the part of the full-screen
                                // animation that the panel needs into its small canvas. On 240x320
                                // the left layer's sprite goes to (120 - 49, 160 - 115) = (71,
                                // 45).
                                sprite.x = GameCanvas2.screenWidth / 2 - layerSizes[i][2];
                                sprite.y = GameCanvas2.screenHeight / 2 - layerSizes[i][3];
                            }

                            // The sprite is painted into the canvas only here. Afterwards the
                            // layer is drawn as a still image, so the sprite is not kept.
                            sprite.paint(layerGraphics);

                            // 仅底图层绘制确定/返回按钮文字
                            if (i == 0) {
                                // The soft-key labels are baked into the base layer, so they
                                // appear every frame without further text drawing.
                                int textY = GameCanvas2.screenWidth == 360 ? 626 : 306;
                                GameCanvas2.textRenderer.drawShadowedText(layerGraphics, "确定", 26, textY, 40, 14, false, 16777215);
                                int backX = GameCanvas2.screenWidth == 360 ? 310 : 190;
                                int backY = GameCanvas2.screenWidth == 360 ? 626 : 306;
                                GameCanvas2.textRenderer.drawShadowedText(layerGraphics, "返回", backX, backY, 40, 14, false, 16777215);
                            }
                        }
                    } else if (this.blinkTimer > 60 && this.blinkTimer <= 70) {
                        // 加载左/右软键动画精灵
                        MeshBuffer mesh = AnimationLoader.loadAnimation("/UI_LeftSoft.anu", true, this);
                        // Both soft-key sprites start on sequence 0. drawTrackSelection advances
                        // each one only after its key is pressed, and acts when the sprite shows
                        // its last frame.
                        this.leftButtonSprite = new SpriteObject(mesh, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
                        this.leftButtonSprite.setSequence(0);
                        this.leftButtonSprite.loop = -1;
                        mesh = AnimationLoader.loadAnimation("/UI_RightSoft.anu", true, this);
                        this.rightButtonSprite = new SpriteObject(mesh, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
                        this.rightButtonSprite.setSequence(0);
                        this.rightButtonSprite.loop = -1;
                    } else if (this.blinkTimer > 70 && this.blinkTimer <= 80) {
                        // 预先计算各层的逐帧滑动速度（差值 / slideDuration）。
                        for (int i = 0; i < this.sceneSpeeds.length; i++) {
                            // Integer division truncates toward zero. On 240 width, left = (-136 -
                            // -6) / 4 = -32 and right = (240 - 140) / 4 = 25. The midpoint and end
                            // branches snap to exact targets, so the lost remainder never builds
                            // up.
                            this.sceneSpeeds[i] = (this.sceneTargets[i][0] - this.sceneTargets[i][1]) / this.slideDuration;
                        }
                    } else if (this.blinkTimer > 80 && this.blinkTimer <= 90) {
                        // 加载城市点图、焦点精灵、数字图集、符号图等资源
                        this.cityImage = ResourceStore.loadImage("city");
                        this.cityLockedImage = ResourceStore.loadImage("city_locked");
                        MeshBuffer focusMesh = AnimationLoader.loadAnimation("/focus_city.anu", true, this);
                        this.focusSprite = new SpriteObject(focusMesh, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
                        this.cityNameImage = ResourceStore.loadImage("city_name");
                        this.cityNameWidth = this.cityNameImage.getWidth();
                        this.cityNameFrameHeight = this.cityNameImage.getHeight() / 8;
                        this.gearsNumImage = ResourceStore.loadImage("gears_num");
                        this.speedNumImage = ResourceStore.loadImage("speed_num");
                        this.dollarImage = ResourceStore.loadImage("dollar_1");
                        this.exclamationImage = ResourceStore.loadImage("exclamation_mark");
                    }
                } catch (Exception e) {
                }
                // The timer is read before this increment, so the steps run at 0..90 and the
                // switch to stage 1 happens on reaching 100, after ten calls.
                this.blinkTimer += 10;

                // 加载完成 → 阶段 1（赛道选择）
                if (this.blinkTimer == 100) {
                    this.setState(1);
                    this.blinkTimer = 0;
                    // No shown setState call returns to stage 0, so the backdrop is not needed
                    // again.
                    this.backdrop = null;// 释放加载画面
                }
                break;
            case 1:
                // 阶段 1：主循环渲染 + 输入处理
                this.drawTrackSelection(g);
                // Input is handled after drawing, so a navigation key seen now starts moving the
                // panels on the next frame.
                this.handleKeyInput(keys);
                break;
            case 3:
                // 阶段 3：未解锁提示（遮罩 + 提示条）
                this.drawTrackSelection(g);
                int promptY = GameCanvas2.screenWidth == 360 ? 240 : 130;// 提示条显示高度
                // Drawn after the full selection view, so the tiled overlay dims it and the banner
                // goes on top.
                GraphicsUtil.tileImage(g, 0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight, this.alphaBlockImage);// 平铺遮罩盖住画面
                g.drawImage(this.lockMessageImage, GameCanvas2.screenWidth / 2, promptY, 3);// 提示条居中
                // In this stage only the close bit is acted on; navigation and confirm wait until
                // the prompt closes.
                this.handleKeyInput(keys);
        }

    }

    /**
     * Draws the whole selection view and also advances every animation: the soft keys, the panel
     * slide, the focus sprite and the "!" blink. Pending confirm and back are resolved here rather
     * than in handleKeyInput because they wait for the button animation's last frame. The slide
     * step updates positions and the icon before the panels and info are drawn, and the map
     * crosshair and dots are drawn after the panels.
     */
    private void drawTrackSelection(Graphics g) {
        // 赛道选择 / 未解锁提示两阶段共用的画面渲染
        // 绘制背景底图（第 0 层）
        g.drawImage(this.bgImages[0], GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2, 3);
        // The soft-key sprites are drawn every frame but advance only while their pending flag is
        // set.
        this.leftButtonSprite.drawAt(g, 8, GameCanvas2.screenHeight - 9);// 左下软键
        this.rightButtonSprite.drawAt(g, GameCanvas2.screenWidth - 8, GameCanvas2.screenHeight - 9);// 右下软键

        // 若确定已被触发：等按钮动画播完后再走下一阶段
        if (this.selectPending) {
            if (this.leftButtonSprite.getFrame() >= this.leftButtonSprite.getFrameCount() - 1) {
                // Unlock state and every per-track array are indexed by gameData.selectedSlot, not
                // by selectedIndex.
                if (this.gameData.unlockFlags[this.gameData.selectedSlot] != 0) {
                    // 赛道已解锁：写入该赛道的关卡数据，切换到下一状态
                    this.raceStarted = true;
                    // Opponents fill raceCars from index 1 upward, one per entry in this slot's
                    // opponent list; index 0 is not written here.
                    for (int i = 0; i < GameData.opponentCars[this.gameData.selectedSlot].length; i++) {
                        GameCanvas2.raceCars[i + 1] = GameData.opponentCars[this.gameData.selectedSlot][i];
                    }

                    this.gameData.levelIndex = this.gameData.selectedSlot;                 // 记录本次比赛的赛道
                    // trackPlayed also controls the "!" marks below: a track shows its mark only
                    // while its flag is 0.
                    if (this.gameData.trackPlayed[this.gameData.selectedSlot] == 1) {
                        GameCanvas2.nextState = 15;
                    } else {
                        GameCanvas2.nextState = 29;
                    }
                } else {
                    // 赛道未解锁：按钮动画回到第 0 帧，切到锁定提示画面
                    this.buildLockedImage();
                    this.setState(3);
                    this.selectPending = false;
                    // Rewinding to frame 0 lets the next confirm play the button animation again
                    // from the start.
                    this.leftButtonSprite.setFrame(0);
                }
            }

            this.leftButtonSprite.advance();
        }

        // 返回：按钮动画播完后切换状态
        if (this.backPending) {
            if (this.rightButtonSprite.getFrame() >= this.rightButtonSprite.getFrameCount() - 1) {
                // The back path sets state 6 without touching gameData.selectedSlot or any race
                // data.
                GameCanvas2.nextState = 6;
                this.raceStarted = true;
            }

            this.rightButtonSprite.advance();
        }

        // 第 0 步：左右面板的滑动动画。
        if (this.slideFrame > 0 && this.slideFrame < this.slideDuration) {
            // 第一段：移动各层位置
            for (int i = 1; i < 3; i++) {
                // Frames 1..slideDuration-1 run here. After a finished slide the speeds have their
                // original signs, so the panels move toward the off-screen end. On 240 width the
                // left panel goes -6 → -38 → -70 → -102 and the right panel 140 → 165 → 190 → 215.
                this.scenePositions[i][0] += this.sceneSpeeds[i];
            }
        } else if (this.slideFrame == this.slideDuration) {
            // 第一段结束：速度反向、将位置吸附到端点，加载新赛道图标与锁定遮罩
            for (int i = 1; i < 3; i++) {
                // At the midpoint the speeds flip for the return half, and the positions snap to
                // sceneTargets[i][0] (-136 and 240 on 240 width) so the truncated speeds leave no
                // drift.
                this.sceneSpeeds[i] = -this.sceneSpeeds[i];
                this.scenePositions[i][0] = this.sceneTargets[i][0];
            }

            // The new icon is loaded while the panels are off screen, but it is drawn only after
            // slideActive clears at the end of the slide.
            if (this.gameData.unlockFlags[this.gameData.selectedSlot] != 0) {
                this.trackIcon = loadTrackIcon(this.gameData.selectedSlot);
                this.trackIconVisible = true;
            } else {
                // Locked tracks use a per-slot locked icon with a shared lock image drawn over it.
                this.trackIcon = ResourceStore.loadImage("track_locked" + this.gameData.selectedSlot);
                this.lockIcon = ResourceStore.loadImage("lock");
                this.trackIconVisible = true;
            }
        } else if (this.slideFrame > this.slideDuration && this.slideFrame < 2 * this.slideDuration) {
            // 第二段（与第一段对称）
            for (int i = 1; i < 3; i++) {
                // Return half, frames slideDuration+1 .. 2*slideDuration-1. On 240 width the left
                // panel goes -136 → -104 → -72 → -40 and the right panel 240 → 215 → 190 → 165.
                this.scenePositions[i][0] += this.sceneSpeeds[i];
            }
        } else if (this.slideFrame == 2 * this.slideDuration) {
            // 第二段结束：回到最终位置，结束滑动
            for (int i = 1; i < 3; i++) {
                // The speeds flip back to their original signs so the next slide starts outward
                // again, and the positions snap to the resting ends (-6 and 140 on 240 width).
                this.sceneSpeeds[i] = -this.sceneSpeeds[i];
                this.scenePositions[i][0] = this.sceneTargets[i][1];
            }

            this.slideActive = false;
            // slideActive is already false here, so the increment below is skipped. The next slide
            // starts from frame 0, which moves nothing and only clears the old icon.
            this.slideFrame = 0;
            // Clearing this lets key and touch navigation work again.
            this.trackIconVisible = false;
        }

        // 第 1 步：绘制左右面板，并绘制选中赛道信息
        for (int i = 1; i < 3; i++) {

            // 绘制对应图层
            g.drawImage(this.bgImages[i], this.scenePositions[i][0], this.scenePositions[i][1], 20);
        }

        // The icon, info text, record and track name are hidden for the whole slide, and also
        // before the first icon load.
        if (!this.slideActive && this.trackIcon != null) {
            // 选中赛道的图标（居中）；未解锁还要盖锁（居中）
            int iconX = GameCanvas2.screenWidth == 360 ? 277 : 190;// 赛道图标 X
            int iconY = GameCanvas2.screenWidth == 360 ? 373 : 215;// 赛道图标 Y
            g.drawImage(this.trackIcon, iconX, iconY, 3);
            if (this.lockIcon != null) {
                g.drawImage(this.lockIcon, iconX, iconY, 3);
            }

            // 赛道说明文字三行的位置（[0]=X, [1]=Y）。
            int[][] infoPositions = new int[][]{
                    {15, 185},// 第 0 行：赛道类型
                    {15, 205},// 第 1 行：时间天气
                    {15, 235}// 第 2 行：描述
            };
            if (GameCanvas2.screenWidth == 360) {
                infoPositions = new int[][]{
                        {25, 348},
                        {25, 382},
                        {25, 424}
                };
            }

            // 已解锁：绘制三行说明；否则显示“尚未解锁”单行
            if (this.gameData.unlockFlags[this.gameData.selectedSlot] == 1) {
                for (int line = 0; line < 3; line++) {
                    // 第 3 行（索引 2）高 30；其余 20
                    int lineHeight = line == 2 ? 30 : 20;
                    // Text comes from trackInfo by slot. The renderer's cache is cleared during
                    // each first half, so the next track's text is rendered fresh.
                    GameCanvas2.textRenderer.drawCachedText(g, trackInfo[this.gameData.selectedSlot][line], infoPositions[line][0], infoPositions[line][1], 106, lineHeight, true, 16777215, 20);
                }
            } else {
                // A locked track reuses the second line's position for its single line.
                GameCanvas2.textRenderer.drawCachedText(g, "\u5c1a\u672a\u89e3\u9501", infoPositions[1][0], infoPositions[1][1], 60, 20, true, 0xffffff, 20);
            }

            // “赛道记录”标题
            int titleX = GameCanvas2.screenWidth == 360 ? 240 : 150;// 标题 X
            int titleY = GameCanvas2.screenWidth == 360 ? 395 : 235;// 标题 Y
            GameCanvas2.textRenderer.drawCachedText(g, "\u8d5b\u9053\u8bb0\u5f55", titleX, titleY, 60, 20, false, 16760640, 20);
            // 赛道记录时间
            int timeX = GameCanvas2.screenWidth == 360 ? 240 : 150;// 时间 X
            int timeY = GameCanvas2.screenWidth == 360 ? 410 : 250;// 时间 Y
            // 记录为 180000ms 时显示 "--:--:--"；否则显示格式化时间
            if (this.gameData.bestTimes[this.gameData.selectedSlot] == 180000) {
                // 180000 ms is three minutes, which formatTime would print as 03:00:00; that value
                // is shown as no record instead.
                GameCanvas2.textRenderer.drawCachedText(g, "--:--:--", timeX, timeY, 90, 20, false, 16760640, 20);
            } else {
                GameCanvas2.textRenderer.drawCachedText(g, "" + this.formatTime(this.gameData.bestTimes[this.gameData.selectedSlot]), timeX, timeY, 90, 20, false, 16760640, 20);
            }

            // The name is clipped from the strip at y = cityNameFrameHeight * slot, with the full
            // strip width.
            int nameX = GameCanvas2.screenWidth == 360 ? 15 : 5;
            int nameY = GameCanvas2.screenWidth == 360 ? 230 : 150;

            // 从赛道名图集里裁出对应帧（按 cityNameFrameHeight 步长）画到指定位置
            GraphicsUtil.drawImageClipped(g, nameX, nameY, this.cityNameImage, 0, this.cityNameFrameHeight * this.gameData.selectedSlot, this.cityNameWidth, this.cityNameFrameHeight, 20);
        }

        // 滑动中：帧数+1；前半段清除旧图标与文字缓存
        if (this.slideActive) {
            // slideFrame advances only while a slide is active. The branches above read its value
            // from before this increment.
            this.slideFrame++;
            // Until the midpoint loads the new icon, the old icon, the lock image and the text
            // cache are cleared on every first-half frame.
            if (!this.trackIconVisible) {
                this.trackIcon = null;
                this.lockIcon = null;
                GameCanvas2.textRenderer.clearCache();
            }
        }

        // 第 2 步：十字线 + 城市点 + 焦点 + 闪烁提示
        g.setColor(11141375);// 紫色十字线（0xAA00FF）

        // 绘制穿过选中城市点的横线与竖线
        g.drawLine(this.trackLines[this.gameData.selectedSlot][0], this.trackLines[this.gameData.selectedSlot][1], this.trackLines[this.gameData.selectedSlot][2], this.trackLines[this.gameData.selectedSlot][3]);
        // Both lines come from the selected slot's row, so the crosshair jumps to the new
        // selection at once rather than sliding.
        g.drawLine(this.trackLines[this.gameData.selectedSlot][4], this.trackLines[this.gameData.selectedSlot][5], this.trackLines[this.gameData.selectedSlot][6], this.trackLines[this.gameData.selectedSlot][7]);

        // 绘制所有城市点：解锁标记非 0 用 city_locked，否则用 city
        for (int i = 0; i < this.gameData.raceLevelCount - GameData.raceBase; i++) {
            // The loop covers raceLevelCount - raceBase entries, the same count that bounds
            // selectedIndex. Each dot's image is chosen from its slot's unlock flag.
            if (this.gameData.unlockFlags[i] != 0) {
                g.drawImage(this.cityLockedImage, this.trackLines[i][4], this.trackLines[i][1], 3);
            } else {
                g.drawImage(this.cityImage, this.trackLines[i][4], this.trackLines[i][1], 3);
            }
        }

        // 绘制当前城市点上的焦点动画；滑动中重置动画
        this.focusSprite.drawAt(g, this.trackLines[this.gameData.selectedSlot][4], this.trackLines[this.gameData.selectedSlot][1]);
        // The focus sprite is reset to sequence 0 with loop 0 on every slide frame, and it plays
        // on from there once the slide ends.
        if (this.slideActive) {
            this.focusSprite.setSequence(0);
            this.focusSprite.setLoop(0);
        }

        this.focusSprite.advance();

        // 闪烁 "!" 图标的位置（仅当赛道已解锁且 trackPlayed 为 0 时绘制）
        int[][] markPositions = new int[][]{
                {213, 92},
                {215, 141},
                {168, 94},
                {29, 82},
                {43, 127},
                {79, 65},
                {108, 92},
                {113, 133}
        };
        // Marks are indexed by slot, like trackLines, with separate positions for 360-wide
        // screens.
        if (GameCanvas2.screenWidth == 360) {
            markPositions = new int[][]{
                    {308, 143},
                    {313, 181},
                    {262, 142},
                    {56, 107},
                    {67, 171},
                    {149, 93},
                    {164, 131},
                    {172, 187}
            };
        }

        for (int i = 0; i < this.gameData.raceLevelCount - GameData.raceBase; i++) {
            if (this.gameData.trackPlayed[i] == 0 && this.gameData.unlockFlags[i] == 1) {
                // 计时器 1..5 显示第 0 帧，6..11 显示第 1 帧；其余重置
                int frame = 0;
                if (this.blinkTimer > 0 && this.blinkTimer <= 5) {
                    frame = 0;
                } else if (this.blinkTimer > 5 && this.blinkTimer <= 11) {
                    frame = 1;
                } else {
                    frame = 0;
                    // With one mark the cycle is 12 frames: the reset frame and 1..5 show frame 0,
                    // then 6..11 show frame 1.
                    this.blinkTimer = 0;
                }

                // 图集左右两半各为一帧
                GraphicsUtil.drawImageClipped(g, markPositions[i][0], markPositions[i][1], this.exclamationImage, this.exclamationImage.getWidth() / 2 * frame, 0, this.exclamationImage.getWidth() / 2, this.exclamationImage.getHeight(), 3);
                // The timer advances once per drawn mark, so several marks speed it up and can
                // show different halves in one frame. With two marks and timer 5, the first mark
                // draws frame 0 and the second sees 6 and draws frame 1.
                this.blinkTimer++;
            }
        }

        // 底部齿轮数 + "$" + 金钱数
        int gearsX = GameCanvas2.screenWidth == 360 ? 40 : 32;// 齿轮数 X
        int gearsY = GameCanvas2.screenWidth == 360 ? 567 : 285;// 齿轮数 Y

        // Gears and money are turned into decimal strings and drawn with separate digit atlases.
        GraphicsUtil.drawImageNumber(g, this.gearsNumImage, this.gameData.gears + "", gearsX, gearsY, 20, 11);
        // "$" 符号
        int dollarX = GameCanvas2.screenWidth == 360 ? 235 : 160;// “$” X
        int dollarY = GameCanvas2.screenWidth == 360 ? 565 : 283;// “$” Y
        g.drawImage(this.dollarImage, dollarX, dollarY, 20);
        int moneyX = GameCanvas2.screenWidth == 360 ? 250 : 175;// 金钱数 X
        int moneyY = GameCanvas2.screenWidth == 360 ? 567 : 285;// 金钱数 Y
        GraphicsUtil.drawImageNumber(g, this.speedNumImage, this.gameData.totalMoney + "", moneyX, moneyY, 20, 11);
    }

    // 构建"本关卡尚未解锁"提示条 Image。
    // 尺寸 screenWidth x 80；先绘制 UI_Obj 精灵再绘制文字，同时加载遮罩图。
    private void buildLockedImage() {
        // Builds the banner for one locked confirm by painting UI_Obj into an 80-pixel-tall canvas
        // and then drawing the text. The sprite is raised by 120 (280 on 360 width) from screen
        // centre so the needed part lands in the strip; on 240x320 it sits at (120, 40).
        MeshBuffer mesh = AnimationLoader.loadAnimation("/UI_Obj.anu", true, this);
        SpriteObject sprite = new SpriteObject(mesh, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
        sprite.setSequence(0);
        sprite.loop = -1;
        // 创建提示条画布并获取 Graphics 供绘制
        this.lockMessageImage = Image.createImage(GameCanvas2.screenWidth, 80);
        Graphics g = this.lockMessageImage.getGraphics();
        sprite.x = GameCanvas2.screenWidth / 2;
        sprite.y = GameCanvas2.screenHeight / 2 - (GameCanvas2.screenWidth == 360 ? 280 : 120);
        sprite.paint(g);
        // 提示文字水平居中
        GameCanvas2.textRenderer.drawShadowedText(g, "\u672c\u5173\u5361\u5c1a\u672a\u89e3\u9501", GameCanvas2.screenWidth / 2 - BitmapFont.stringWidth("\u672c\u5173\u5361\u5c1a\u672a\u89e3\u9501") / 2, 25, GameCanvas2.screenWidth, 15, true, 0xFFFFFF);
        // The overlay tile is loaded together with the banner, so stage 3 has both before render
        // draws them. Both are nulled when the prompt closes.
        this.alphaBlockImage = ResourceStore.loadImage("alpha_block");
    }

    // 处理按键输入（仅在对应阶段生效）。
    // 阶段 1：0x4000 / 0x8000 循环切换到上一个 / 下一个赛道（滑动后半段、图标已载入时不响应）；
    //         确定键 → 设 selectPending（按钮动画播完再处理）；
    //         返回键 → 设 backPending（按钮动画播完再处理）
    // 阶段 3：0x10000 → 关闭提示，回阶段 1
    private void handleKeyInput(int keys) {
        // Changes only selection and pending state and never draws; confirm and back are finished
        // later in drawTrackSelection. Each key that is acted on first calls GameEngine.clearKeys.
        // Up and down are tested one after the other on the same local bits, so if both are set
        // the index moves back and then forward again.
        switch (this.stage) {
            case 1:
                // Navigation is refused only in the return half, when trackIconVisible is true. In
                // the first half it is accepted, slideFrame keeps counting, and the midpoint loads
                // the icon for the newest slot.
                if ((keys & 16384) != 0 && !this.trackIconVisible) {
                    // 选中序号上移（循环），重置计时器，开始滑动
                    GameEngine.clearKeys();
                    this.blinkTimer = 0;
                    // Wraps below 0 to the last list position. With raceLevelCount - raceBase = 8,
                    // up at position 0 gives 7, which maps to slot 1.
                    if (this.selectedIndex <= 0) {
                        this.selectedIndex = this.gameData.raceLevelCount - GameData.raceBase - 1;
                    } else {
                        this.selectedIndex--;
                    }

                    this.slideActive = true;
                    // 列表序号映射到赛道编号
                    switch (this.selectedIndex) {
                        // The list order is slots 3, 4, 5, 6, 7, 2, 0, 1; the same table appears
                        // in each navigation path. A position outside 0..7 leaves selectedSlot
                        // unchanged.
                        case 0:
                            this.gameData.selectedSlot = 3;
                            break;
                        case 1:
                            this.gameData.selectedSlot = 4;
                            break;
                        case 2:
                            this.gameData.selectedSlot = 5;
                            break;
                        case 3:
                            this.gameData.selectedSlot = 6;
                            break;
                        case 4:
                            this.gameData.selectedSlot = 7;
                            break;
                        case 5:
                            this.gameData.selectedSlot = 2;
                            break;
                        case 6:
                            this.gameData.selectedSlot = 0;
                            break;
                        case 7:
                            this.gameData.selectedSlot = 1;
                    }
                }

                if ((keys & 0x8000) != 0 && !this.trackIconVisible) {
                    // 选中序号下移（循环）
                    GameEngine.clearKeys();
                    this.blinkTimer = 0;
                    // Wraps past the last position to 0. With a count of 8, down at position 7
                    // gives 0, which maps to slot 3.
                    if (this.selectedIndex >= this.gameData.raceLevelCount - GameData.raceBase - 1) {
                        this.selectedIndex = 0;
                    } else {
                        this.selectedIndex++;
                    }

                    this.slideActive = true;
                    // 列表序号映射到赛道编号
                    switch (this.selectedIndex) {
                        case 0:
                            this.gameData.selectedSlot = 3;
                            break;
                        case 1:
                            this.gameData.selectedSlot = 4;
                            break;
                        case 2:
                            this.gameData.selectedSlot = 5;
                            break;
                        case 3:
                            this.gameData.selectedSlot = 6;
                            break;
                        case 4:
                            this.gameData.selectedSlot = 7;
                            break;
                        case 5:
                            this.gameData.selectedSlot = 2;
                            break;
                        case 6:
                            this.gameData.selectedSlot = 0;
                            break;
                        case 7:
                            this.gameData.selectedSlot = 1;
                    }
                }

                // Confirm is refused for the whole slide, not just the second half, so it acts on
                // a settled selection whose icon is shown.
                if ((keys & 4259840) != 0 && !this.slideActive) {
                    // 确定（仅在非滑动时）→ 等按钮动画播完再处理
                    GameEngine.clearKeys();
                    this.selectPending = true;
                }

                // Back is accepted at any point in stage 1, even during a slide.
                if ((keys & 10485760) != 0) {
                    // 返回 → 等按钮动画播完再处理
                    GameEngine.clearKeys();
                    this.backPending = true;
                }
                break;
            case 3:
                // handlePointer passes this same bit to close the prompt by touch.
                if ((keys & 65536) != 0) {
                    // 关闭提示，回到赛道选择
                    GameEngine.clearKeys();
                    // Returning to stage 1 keeps slideActive and the current icon as they were, so
                    // the view comes back unchanged.
                    this.setState(1);
                    // 释放提示条与遮罩
                    this.alphaBlockImage = null;
                    this.lockMessageImage = null;
                }
        }

    }

    // 触屏输入：阶段 1 时（滑动后半段除外）检测触点是否落在某个城市点附近（±6 像素），命中则选中该赛道；
    // 阶段 3 时按 0x10000 键处理，关闭提示。
    public final void handlePointer(int x, int y) {
        // Touch selection uses the same return-half lock as the keys but does not reset blinkTimer
        // or call clearKeys. The strict comparisons accept an 11-pixel square around each slot's
        // dot, from dot - 5 to dot + 5 on each axis.
        if (this.stage == 1 && !this.trackIconVisible) {
            // 检测落在哪个城市点附近（±6 像素）
            if (x > this.trackLines[0][4] - 6 && x < this.trackLines[0][4] + 6 && y > this.trackLines[0][1] - 6 && y < this.trackLines[0][1] + 6) {
                // Each hit picks the list position that maps back to the touched slot. The dot of
                // slot 0 gives position 6, which the switch below turns into slot 0 again.
                this.selectedIndex = 6;
                this.slideActive = true;
            } else if (x > this.trackLines[1][4] - 6 && x < this.trackLines[1][4] + 6 && y > this.trackLines[1][1] - 6 && y < this.trackLines[1][1] + 6) {
                this.selectedIndex = 7;
                this.slideActive = true;
            } else if (x > this.trackLines[2][4] - 6 && x < this.trackLines[2][4] + 6 && y > this.trackLines[2][1] - 6 && y < this.trackLines[2][1] + 6) {
                this.selectedIndex = 5;
                this.slideActive = true;
            } else if (x > this.trackLines[3][4] - 6 && x < this.trackLines[3][4] + 6 && y > this.trackLines[3][1] - 6 && y < this.trackLines[3][1] + 6) {
                this.selectedIndex = 0;
                this.slideActive = true;
            } else if (x > this.trackLines[4][4] - 6 && x < this.trackLines[4][4] + 6 && y > this.trackLines[4][1] - 6 && y < this.trackLines[4][1] + 6) {
                this.selectedIndex = 1;
                this.slideActive = true;
            } else if (x > this.trackLines[5][4] - 6 && x < this.trackLines[5][4] + 6 && y > this.trackLines[5][1] - 6 && y < this.trackLines[5][1] + 6) {
                this.selectedIndex = 2;
                this.slideActive = true;
            } else if (x > this.trackLines[6][4] - 6 && x < this.trackLines[6][4] + 6 && y > this.trackLines[6][1] - 6 && y < this.trackLines[6][1] + 6) {
                this.selectedIndex = 3;
                this.slideActive = true;
            } else if (x > this.trackLines[7][4] - 6 && x < this.trackLines[7][4] + 6 && y > this.trackLines[7][1] - 6 && y < this.trackLines[7][1] + 6) {
                this.selectedIndex = 4;
                this.slideActive = true;
            }

            // 列表序号映射到赛道编号
            switch (this.selectedIndex) {
                // This switch also runs when no dot was hit, and then just derives selectedSlot
                // again from the unchanged selectedIndex.
                case 0:
                    this.gameData.selectedSlot = 3;
                    break;
                case 1:
                    this.gameData.selectedSlot = 4;
                    break;
                case 2:
                    this.gameData.selectedSlot = 5;
                    break;
                case 3:
                    this.gameData.selectedSlot = 6;
                    break;
                case 4:
                    this.gameData.selectedSlot = 7;
                    break;
                case 5:
                    this.gameData.selectedSlot = 2;
                    break;
                case 6:
                    this.gameData.selectedSlot = 0;
                    break;
                case 7:
                    this.gameData.selectedSlot = 1;
            }
        } else if (this.stage == 3) {
            // 提示阶段：触屏任意点 → 关闭提示回阶段 1
            this.handleKeyInput(65536);
        }

    }

    /**
     * Only the stage is changed here; callers load whatever the new stage draws beforehand.
     */
    private void setState(int s) {
        this.stage = s;
    }

    // 加载指定赛道的图标 "track_icon<序号>"
    private static Image loadTrackIcon(int index) {
        // Unlocked icons are named track_icon plus the slot number; slot 3 loads track_icon3.
        return ResourceStore.loadImage("track_icon" + index);
    }

    // 毫秒 → "MM:SS:hh" 字符串（hundredths = ms/10 %100）。
    private String formatTime(int millis) {
        // Minutes are not capped, so 100 minutes or more prints three minute digits. For 83456 ms:
        // 83 seconds gives minutes 01 and seconds 23, and 83456 / 10 % 100 = 45 hundredths, giving
        // 01:23:45.
        String separator = ":";
        StringBuffer buffer = new StringBuffer();
        if (millis <= 0) {
            return "00:00:00";
        } else {
            String minutes = twoDigits(millis / 1000 / 60);
            String seconds = twoDigits(millis / 1000 % 60);
            String hundredths = twoDigits(millis / 10 % 100);
            buffer.append(minutes);
            buffer.append(separator);
            buffer.append(seconds);
            buffer.append(separator);
            buffer.append(hundredths);
            return buffer.toString();
        }
    }

    private static String twoDigits(int value) {
        // A negative value is made positive first. Values 0..9 get a leading zero, and 10 or more
        // are printed as they are.
        if (value < 0) {
            value = -value;
        }
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    // 解析动画文件名 + 图片下标 → PNG 资源路径；未匹配时返回 null。
    private static String pickImagePath(String fileName, int index) {
        // Names are matched with a leading slash, which is how render, buildLockedImage and the
        // stage-0 loads pass them to AnimationLoader.
        String path = null;
        // Only the base layer and the left panel use the image index; the other files map every
        // index to one PNG. An unmatched name or index leaves the path null.
        if (fileName.equals("/UI_SceneBg.anu")) {
            switch (index) {
                case 0:
                    path = "/ui_screenbg.png";
                    break;
                case 1:
                    path = "/Map_Bg.png";
                    break;
                case 2:
                    path = "/UI_Module.png";
                    break;
                case 3:
                    path = "/UI_Title.png";
            }
        } else if (fileName.equals("/UI_SceneRight.anu")) {
            path = "/UI_Title.png";
        } else if (fileName.equals("/UI_SceneLeft.anu")) {
            switch (index) {
                case 0:
                    path = "/UI_Module.png";
                    break;
                case 1:
                    path = "/UI_Title.png";
            }
        } else if (fileName.equals("/focus_city.anu")) {
            path = "/focus_city.png";
        } else if (fileName.equals("/UI_Obj.anu")) {
            path = "/UI_Title.png";
        } else if (fileName.equals("/UI_RightSoft.anu") || fileName.equals("/UI_LeftSoft.anu")) {
            path = "/UI_Module.png";
        }
        return path;
    }

    // 按动画文件与图片下标加载整张图片。
    public final Image[] loadFrames(String animFile, int imageIndex, int frame) {
        // Resolves the PNG path from the animation file name and image index, then loads the
        // images at that path.
        Image[] frames = AnimationLoader.loadImages(pickImagePath(animFile, imageIndex));
        return frames;
    }

    // 按动画文件与图片下标加载图片，并按给定矩形参数切帧。
    public final Image[] loadSlicedFrames(String animFile, int imageIndex, int tileX, int tileY, int tileWidth, int tileHeight, int frame) {
        // Uses the same path lookup as loadFrames and passes the rectangle values through to
        // AnimationLoader.loadImageTiles.
        Image[] frames = AnimationLoader.loadImageTiles(pickImagePath(animFile, imageIndex), tileX, tileY, tileWidth, tileHeight);
        return frames;
    }
}
