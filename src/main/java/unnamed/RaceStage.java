/*
 * Runs one race stage on a MIDP canvas. loadStage builds the stage in numbered phases: renderer,
 * track, car grid, frame rate, HUD images, background, scene entry and race-start state. After
 * that, render is called once per frame with the pressed-key bits. Each render call does the
 * following in order: times and averages the frame, steps every registered actor, pushes
 * overlapping cars apart, re-ranks the field, paints the scene and HUD, reads nitro, prompt and
 * panel input, and finally applies the win and lose rules in updateRace. Much of the race status
 * is static, such as paused, keyPromptPlaying, crashPlaying, timeRemainingMs and instance, so
 * other classes read and change it without a reference. Achievements and score popups are queued
 * during play and animated over later frames. unload releases the renderer, actor slots, cars and
 * images and clears instance.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements ImageSource so AnimationLoader can call back into loadFrames and loadSlicedFrames.
 * Those callbacks turn the animation file names used here into image file names through
 * mapResourceName.
 */
public final class RaceStage implements ImageSource {
    /**
     * Health removed from the other car on each counted hit when difficulty is 1. On levels 8 and
     * 11 the constructor changes it to 100 / DeathRaceScreen.hitsTarget + 1, so that hitsTarget
     * hits add up to more than 100. For example, hitsTarget 4 gives 26 per hit and 104 after four
     * hits.
     */
    private int hitDamage = 50;
    /**
     * Incremented by resolveCollisions for every counted hit. On level 8 the dialogue rules
     * compare it with zero, and with hitsTarget minus three.
     */
    private int hitCount;
    /**
     * Achievement names indexed by the number passed to awardAchievement. Index i here lines up
     * with achievementRewards[i] and GameData.awardFlags[i]; there are 19 entries in each table.
     */
    private static String[] achievementNames = {"\u68a6\u60f3\u5b9e\u73b0", "\u4f4e\u901f\u8fc7\u5173", "\u77ff\u6d1e\u9ad8\u624b",
            "\u5165\u95e8\u65b0\u624b", "\u64cd\u4f5c\u9ad8\u624b", "\u4e5d\u6b7b\u4e00\u751f",
            "\u7565\u6709\u6240\u6210", "\u5929\u738b\u8f66\u795e", "\u8d85\u8d8a\u5bf9\u624b",
            "\u53cd\u5e94\u7075\u654f", "\u5b66\u4f1a\u6362\u6321", "\u5b66\u4f1a\u5239\u8f66",
            "\u6512\u94b1\u9ad8\u624b", "\u63a5\u53d7\u6311\u6218", "\u7ade\u901f\u6597\u58eb",
            "\u5f15\u7206\u72c2\u5f92", "\u901f\u6218\u901f\u51b3", "\u65b0\u7684\u8d77\u70b9",
            "\u6700\u5f3a\u8d5b\u8f66"};
    /**
     * Gears added to saveData.gears the first time each achievement is granted. Index 12, for
     * example, adds 300.
     */
    public static final int[] achievementRewards = {500, 100, 150, 100, 350, 150, 100, 200, 100, 300, 50, 100, 300, 150, 150, 150, 200,
            350, 500};
    /**
     * Player place from the previous HUD frame. drawRaceFrame treats a smaller raceIndex now as an
     * overtake.
     */
    private int prevPlace;
    /**
     * Label text for popup kinds 0 to 3; loadStage phase 6 pre-renders these into
     * scoreLabelImages. The fifth entry is empty and no label image is made for it.
     */
    private static String[] popupLabels = {"\u8d85\u8d8a\u5bf9\u624b", "\u51fb\u6e83\u5bf9\u624b", "\u5f15\u7206\u6db2\u6c2e",
            "\u5b8c\u7f8e\u6f02\u79fb", ""};
    /**
     * Points per popup kind. drawScorePopups adds them to totalScore and to
     * GameCanvas2.scores[kind] when a popup reaches age 30. For example, kind 0 adds 100.
     */
    public static final int[] popupScores = {100, 50, 50, 50, 200};
    /**
     * Set by updateRace at the hand-off to game state 13. It is never reset in this class.
     */
    public static boolean stageFinished = false;
    /**
     * Created in phase 2 and passed to Track.load in phase 3, so phase 2 has to run first.
     */
    public RendererHolder engine;
    private Track track;
    /**
     * Kept from phase 3. setupGrid rebuilds its subItems as one {item id, result} row per car, and
     * rankCars writes rival results into column 1.
     */
    private MenuData stageData;
    public boolean running = true;
    /**
     * Height in pixels of the black bars drawn top and bottom during the intro. It grows by 5 per
     * frame up to 30 and is reset to 0 whenever the stage is running.
     */
    private static int fadeStep = 0;
    public Car player = null;
    public Car[] cars = null;
    /**
     * One Counter shared by every Car built in placeCars. render writes the frame's key bits into
     * it before any car is updated.
     */
    private Counter keyInput = new Counter();
    /**
     * Running sum of fixed-point frame steps while the player is still racing. rankCars uses it as
     * the time base when estimating rival results.
     */
    private int distanceTravelled;
    public boolean finishing;
    /**
     * Number of occupied actor slots. When it equals the array length, placeCars doubles the array
     * before inserting.
     */
    private int actorCount = 0;
    /**
     * Registered actors by slot; each actor's state field holds its slot, or a negative value when
     * unregistered. updateRaceState walks lowestActorSlot through highestActorSlot and skips null
     * slots.
     */
    private Camera[] actors;
    private int lowestActorSlot = 0;
    /**
     * Starts at -1, one below lowestActorSlot, so the update loop runs zero times until a car is
     * registered.
     */
    private int highestActorSlot = lowestActorSlot - 1;
    /**
     * First slot placeCars tries when registering. unload moves it back down to any slot it frees.
     */
    private int nextFreeSlot = 0;
    /**
     * Set by the constructor and cleared by unload. render and resolveCollisions read running
     * through it, not through this.
     */
    public static RaceStage instance;
    private byte mode;
    private boolean blinkOn = true;
    /**
     * Names from phase 4's data.labels. Entry 0 goes to the player and entry r+1 to the r-th
     * rival.
     */
    private String[] carNames = null;
    /**
     * Two ints per rival copied from itemIds. placeCars reads the first of each pair as the
     * rival's grid slot.
     */
    private int[] gridPositions;
    private int playerIndex;
    public boolean pauseRequested = false;
    public boolean resumeRequested = false;
    /**
     * Car total including the player, copied from carTotal. The HUD prints it after the place, and
     * drawPositionMarkers sizes its arrays with it.
     */
    public int carCount = 0;
    private Image speedIcon;
    private Image nitroTankImage;
    private Image nitroImage;
    private Image nitro1Image;
    private Image nitro2Image;
    private Image pauseImage;
    /**
     * Inner nitro bar fill, on the same 0 to 1200 scale as nitroTimer. Without a boost it follows
     * nitroTimer; during a boost it is a snapshot of nitroTimer - 400, taken when the level
     * changes.
     */
    private int nitroDisplayValue;
    /**
     * Nitro level at the last snapshot. It drops back to 0 when no boost runs, so the next boost
     * always takes a fresh snapshot.
     */
    private int lastNitroFrame;
    private Image gearsNumImage;
    private Image timeNumImage;
    private Image speedNumImage;
    private Image rankingNumImage;
    /**
     * One 60x15 label image per popup kind 0 to 3. The array is released by unload.
     */
    private Image[] scoreLabelImages = new Image[4];
    private Image dollarImage;
    private int speedIconWidth;
    private int speedIconHeight;
    private static int screenWidth;
    private static int screenHeight;
    public static boolean paused;
    /**
     * Clock reading from the previous frameDelta call. A value of 0 means no frame has been timed
     * yet.
     */
    private long lastFrameTime = 0L;
    /**
     * Raised on fast frames up to 6 and lowered on slow frames down to 1 by frameDelta.
     */
    private int frameAdjust = 3;
    /**
     * Set when the level's winning rule is met: first place at the finish, or 20 s held in first
     * on level 10. The result rules for levels 2, 5, 7, 9, 10, 12 and 13 read it.
     */
    private boolean winFlag = false;
    /**
     * Set when timeRemainingMs goes below zero. Any level's result becomes a loss while it is set.
     */
    private boolean loseFlag = false;
    /**
     * Set on difficulty 1 when all cars but one have aiDisabled. Levels 0, 4, 8 and 11 count as
     * won only with it.
     */
    private boolean rivalsOut = false;
    /**
     * Set on difficulties other than 0 when any rival gets overtakeGapLimit or more ahead of the
     * player. Levels that check it treat it as a loss.
     */
    private boolean leftBehind = false;
    /**
     * Set on every frame the player is still racing, and cleared after the end-of-race
     * achievements have been checked. Because of this those checks run once, on the first frame
     * after the race ends.
     */
    private boolean needsUpdate = false;
    /**
     * Countdown of race time in ms, decreased by GameEngine.frameTime. Going negative loses the
     * race; it is set outside this class.
     */
    public static long timeRemainingMs;
    /**
     * Race time counted up in ms. The end-of-race achievements compare it with their limits.
     */
    public static long elapsedMs;
    /**
     * Consecutive ms the player has held first place on level 10. It resets to 0 whenever the
     * player is not first.
     */
    private long timeAboveThresholdMs;
    public static long overtakeGapLimit;
    private static StringBuffer formatBuffer;
    /**
     * Result of the race: -1 while undecided, 0 for a win, 1 for a loss. drawRaceFrame picks the
     * win or lose image from it.
     */
    private int resultState = -1;
    private long frameTime;
    /**
     * When true and the player's nitroLevel is 0, render shows a kind 2 popup and clears it.
     */
    public static boolean pendingPopup = false;
    private int carTotal;
    /**
     * Set to 1 by setupGrid. When positive, rankCars estimates a finishing time for each rival
     * still running; otherwise it estimates a distance.
     */
    public int raceMode;
    /**
     * Taken from itemIds[1]. When raceMode is not positive, rankCars treats it as the total time
     * available.
     */
    private int lapDistanceLimit;
    public long trackLength = 0L;
    /**
     * Car indices ordered best first. rankCars keeps re-sorting it in place each frame, starting
     * from the last order.
     */
    private int[] rankOrder;
    /**
     * Frame steps summed in 20-bit fixed point, wrapped back by 1.0 whenever it passes 1.0.
     */
    private long accumulatedTime;
    private long frameCount;
    /**
     * frameTimeSum and frameCount give averageFrameTime, the mean of every accepted frame delta
     * since the stage started.
     */
    private long frameTimeSum;
    private long averageFrameTime;
    /**
     * Counts hold frames at the end of the intro fade; it goes back to 0 when the intro completes.
     */
    private static int goCounter = 0;
    public static boolean introDone = false;
    /**
     * Gauge needle angle in 20-bit fixed point, eased toward its target. It starts at 1.0
     * (1048576).
     */
    private long speedNeedle;
    /**
     * True while the fork crash animation plays. It also keeps screen shake and the HUD un-shake
     * step active.
     */
    public boolean stopped;
    private int nitroX;
    private int nitroY;
    /**
     * Four spark particles over the nitro bar. An x of 0 marks a free slot, which is respawned on
     * the next HUD frame.
     */
    private int[] sparkX;
    private int[] sparkY;
    private int[] sparkDX;
    /**
     * Action applied when a coasting blackout ends: 0 resumes savedSpeed, 1 starts the crash
     * run-off, 2 restarts from rest. A value of -1 means none yet.
     */
    private int type;
    /**
     * Height of the black bars in fork scenes. The constructor sets 5/32 of the screen height and
     * phase 10 sets 47. Several prompt exits also copy it into phaseTick.
     */
    private int letterboxHeight;
    /**
     * answeringFirstKey, answeringSecondKey and answeringThirdKey mark which correct key the
     * current prompt expects next, for prompts that need two or three keys.
     */
    private boolean answeringFirstKey;
    private boolean answeringSecondKey;
    private boolean answeringThirdKey;
    /**
     * Number of correct keys the next fork prompt needs. It starts at 1, moves to 2 and then 3
     * after successes, and returns to 1 after a failure.
     */
    private int promptKeyCount;
    /**
     * While false, drawRaceFrame skips the whole HUD branch and render ignores the nitro key. At
     * difficulty 0 it is turned on by a type 50 track segment with code '1'.
     */
    public boolean nitroEnabled;
    /**
     * Overtakes counted since the last award. The fourth grants achievement 8 and the count
     * restarts.
     */
    private int overtakeCount;
    /**
     * Fork prompts passed. The fourth grants achievement 9 and the count restarts.
     */
    private byte comboCount;
    /**
     * Start countdown for difficulties other than 0. Phase 10 sets it to 30, and it drops by one
     * per unpaused HUD frame.
     */
    private int countdownTicks;
    private Image goImage;
    /**
     * TipScreen currently shown, or null. The race stays paused while it exists.
     */
    public TipScreen tutorialPanel;
    private SpriteObject panelWidget;
    /**
     * Index of the level dialogue line shown by drawAwardTip, or -1 for none. Every trigger
     * requires -1, so a line can only start after the previous one has finished sliding out.
     */
    private int popupIndex;
    /**
     * Per-level dialogue state. Depending on the level, these flags either mark a line as already
     * shown or hold a speed condition that drawSpeedometer rewrites every frame.
     */
    private boolean firstLineFlag;
    private boolean secondLineFlag;
    private boolean thirdLineShown;
    private boolean slowLineShown;
    private Image awardTipImage;
    private Image awardTextImage;
    private int awardTextHeight;
    private int awardHeadWidth;
    private int awardTipTimer;
    private Image resultImage;
    /**
     * Tutorial panel requested, 0 for none. render clears it when either panel-dismiss key bit is
     * pressed.
     */
    public int panelMode;
    private boolean panelShown;
    public boolean pausedFlag;
    /**
     * Set when the fork crash animation ends. On level 13 at difficulty 0 it ends the race with
     * winFlag false.
     */
    private boolean crashedAtFork;
    /**
     * Image drawn with its bottom edge at backgroundBottomY. On levels 3, 6 and 13 drawRaceFrame
     * moves it down 2 px per frame and drops it once it is 20 px past the screen bottom.
     */
    private Image backgroundBottomImage;
    private int backgroundBottomY;
    /**
     * Size of the nitro bar image. Clipping widths are computed as a share of nitroWidth out of
     * 1200.
     */
    public static int nitroWidth;
    public static int nitroHeight;
    public static boolean crashPlaying = false;
    /**
     * While true, drawKeyPrompt counts the prompt timeout and draws the prompt scene.
     */
    private boolean keyPromptActive;
    private Image keyImage;
    private Image keyNumImage;
    /**
     * Frame counter for the key icon animation; drawKeyIndicator wraps it at 12.
     */
    private int keyFrame;
    public static boolean keyPromptPlaying = false;
    private Image signImage;
    /**
     * lineImages, lineType, lineState and lineSpeed drive five streaks in the letterbox bars. Each
     * has an x,y position, an image type from 1 to 3, and a speed in px per frame.
     */
    private Image[] lineImages;
    private int[] lineType;
    private int[][] lineState;
    private int[] lineSpeed;
    private Random random;
    /**
     * Frame counter shared by the coasting blackout, the prompt timeout and input delay, and the
     * full-nitro blink. Each user resets or sets it when it starts, so they must not overlap.
     */
    private int phaseTick;
    /**
     * Nitro boosts fired this stage. The third and sixth grant achievements 4 and 15.
     */
    private static int nitroUseCount;
    /**
     * FIFO of int[2] entries {achievement index, shown flag}. The head entry is the banner on
     * screen, and updateRace will not end the stage while any entry is left.
     */
    private Vector awardQueue;
    /**
     * totalScore at the last popup or money-milestone award. updateRace compares money plus this
     * value with the 5000 and 10000 thresholds.
     */
    private int lastPopupScore;
    /**
     * Popup slots: entries popupHead through popupCount - 1 are live. When the head catches up
     * with the count, both go back to 0 and the slots are reused from the start.
     */
    private String[] popupTexts;
    private byte[] popupAge;
    private byte[] popupKind;
    private byte popupCount;
    private byte popupHead;
    /**
     * Flight position and per-frame step used while a popup moves toward the score counter.
     */
    private int[] popupX;
    private int[] popupY;
    private int[] popupDX;
    private int[] popupDY;
    private int awardTipTicks;
    private Image achievementImage;
    /**
     * Pixels a banner moves per frame while sliding. It is raised to 15 on 360-wide screens when
     * an achievement banner is first built.
     */
    private int slideStep;
    private Image lineImage;
    private Image targetPosImage;
    private Image playerPosImage;
    private Image aiPosImage;
    private Image[] carIcons;
    /**
     * Marker image heights, measured once when the marker images load.
     */
    private int targetPosHeight;
    private int playerPosHeight;
    private int aiPosHeight;
    private int speedoBaseY;
    /**
     * Pixels the HUD is shifted while sliding in. At difficulty 0 it starts at 30 and, once
     * nitroEnabled is on, counts down one per unpaused frame while drawCountdown shows it as 3, 2,
     * 1, go. The timer, awards, popups and nitro input all wait for it to reach 0.
     */
    private int slideOffset;
    /**
     * Player speed times 3.6 as a whole number, from the last drawSpeedometer frame. updateRace
     * reads it for achievement 1.
     */
    public static int speedKmh;
    /**
     * Same speed before the 20 fraction bits are dropped; the needle is computed from it.
     */
    private long speedValue;
    /**
     * Speed class 1 to 3 from the shown speed. A negative value stops drawSpeedometer from
     * changing it.
     */
    public static int speedBand = 0;
    /**
     * Frames per second from driver.cfg, loaded in phase 5. frameDelta divides by it.
     */
    private long frameRate;
    /**
     * Event segment under the player this frame, or -1 for none.
     */
    private static int currentSegment = -1;
    private int lastSegment;
    /**
     * Key bit mask the current prompt accepts, from pickRandomKey.
     */
    private int keyWaitCode;
    private static int previousSegment = -1;
    /**
     * Digit shown on the key icon; pickRandomKey sets it.
     */
    private int currentKey;
    /**
     * Previous raw draw of pickRandomKey, used so that no digit is drawn twice in a row.
     */
    private int lastKey;
    private boolean segmentChanged;
    /**
     * Index of the fork stage reached, -1 before any. segmentStarts[2*stageIndex] and
     * segmentStarts[2*stageIndex + 1] are that stage's start and end.
     */
    private int stageIndex;
    /**
     * Event segment the player most recently left. Prompts read its codes for timeout, side and
     * car number.
     */
    private static int activeSegment = -1;
    /**
     * While true, difficulty 0 scans for event segments. It is cleared when a prompt resolves and
     * the race ends, and set again once the player passes the end of the current stage pair.
     */
    private boolean mainTrackActive;
    /**
     * RoadRenderer.curSegment captured when the player enters a segment. Prompt successes pass it
     * to RoadRenderer.reset.
     */
    private int trackEventIndex;
    /**
     * Dialogue lines indexed [levelIndex][popupIndex] for levels 0 to 13. Most levels have two
     * lines, level 8 has three and levels 11 to 13 have one, matching the indices the triggers
     * set.
     */
    private static String[][] dialogTexts = {{"\u5c31\u662f\u8fd9\u6837\uff01\u649e\u98de\u4ed6\u4eec\uff01\u649e\u98de\u4ed6\u4eec\uff01",
            "\u4f60\u5728\u641e\u4ec0\u4e48\uff1f\u8d76\u7d27\u7ed9\u6211\u628a\u4ed6\u4eec\u649e\u98de\u554a\uff01\uff01"},
            {"\u65f6\u95f4\u4e0d\u591a\u4e86\uff0c\u8981\u6293\u7d27\u65f6\u95f4\u54e6\u3002",
            "\u901f\u5ea6\u8d77\u4e0d\u6765\u4e86\uff1f\u4ec0\u4e48\u6781\u9053\u8f66\u795e\u7684\u5f1f\u5b50\uff01"},
            {"\u8fd9\u4e48\u6162\u7684\u901f\u5ea6\uff0c\u771f\u53eb\u4eba\u5931\u671b\uff01",
            "\u8bb0\u4f4f\u6211\u63d0\u51fa\u7684\u6761\u4ef6\u662f\u83b7\u5f97\u7b2c\u4e00\uff0c\u4e0d\u662f\u7b2c\u4e8c\uff01"},
            {"\u5c0f\u5b50\uff0c\u8fd9\u4e48\u6162\uff0c\u4f60\u8fd8\u5728\u72b9\u8c6b\u4ec0\u4e48\uff1f",
            "\u8fde\u6211\u90fd\u6bd4\u4e0d\u8fc7\uff0c\u600e\u4e48\u53bb\u6551\u4f60\u7684\u751c\u5fc3\u5462\uff1f"},
            {"\u554a\u54c8\u54c8\u54c8\uff0c\u8fd9\u624d\u662f\u6bd4\u8d5b\uff0c\u4e0d\u662f\u4f60\u6b7b\u5c31\u662f\u6211\u6d3b\uff01",
            "\u90a3\u4e48\u957f\u65f6\u95f4\uff0c\u4f60\u5c45\u7136\u4e00\u70b9\u8fdb\u6b65\u90fd\u6ca1\u6709\uff01"},
            {"\u4e0d\u9519\u554a\uff0c\u4f46\u662f\u4f60\u6709\u529e\u6cd5\u4e5f\u628a\u6211\u6253\u8d25\u4e48\uff1f",
            "\u901f\u5ea6\u548c\u6b7b\u4ea1\u4e4b\u95f4\u7684\u6289\u62e9\uff0c\u4f60\u8fd8\u6709\u6240\u8ff7\u832b\uff01"},
            {"\u6211\u4e0d\u4f1a\u8ba9\u4f60\u9003\u51fa\u6765\u7684\uff01",
            "\u6211\u8bbe\u4e0b\u7684\u9677\u9631\uff0c\u53ef\u6ca1\u90a3\u4e48\u5bb9\u6613\u8eb2\u5f00\uff01"},
            {"\u6ca1\u6709\u4eba\u80fd\u591f\u548c\u6211\u4e89\u950b\uff01",
            "\u8ba9\u4f60\u89c1\u8bc6\u4e00\u4e0b\u9b3c\u8f66\u9b54\u7687\u7684\u98ce\u91c7\uff01"},
            {"\u8fd9\u53ef\u662f\u8ffd\u9010\u8d5b\uff01\u6709\u672c\u4e8b\u6765\u649e\u98de\u672c\u5927\u7237",
            "\u54c8\uff01\u4f60\u8fd9\u79cd\u901f\u5ea6\u4e5f\u6562\u6311\u6218\u672c\u5927\u7237\uff1f",
            "\u54fc\uff0c\u6709\u4e24\u4e0b\u5b50\uff0c\u5927\u7237\u6211\u53ef\u8981\u8ba4\u771f\u4e86\uff01"},
            {"\u8ba9\u59d0\u59d0\u6211\u6765\u6559\u4f60\uff0c\u5982\u4f55\u7a7f\u8d8a\u9ed1\u6697\u3002",
            "\u4f60\u4e00\u5b9a\u8981\u5f97\u7b2c\u4e00\u624d\u7b97\u80dc\u5229\uff01"},
            {"\u8fd9\u4e48\u6162\uff1f\u6781\u9053\u8f66\u795e\u7adf\u6709\u4f60\u8fd9\u6837\u7684\u5f1f\u5b50\uff01",
            "\u8ba9\u4f60\u770b\u770b\u4ec0\u4e48\u624d\u662f\u771f\u6b63\u7684\u901f\u5ea6\uff01"},
            {"\u5c31\u4f60\u8fd9\u6280\u672f\uff0c\u6c38\u8fdc\u6253\u8d25\u4e0d\u4e86\u6211\u7684\uff01"},
            {"\u65af\u9ea6\u5c14\uff0c\u4f60\u8981\u52a0\u6cb9\u554a\uff01"},
            {"\u6ca1\u6709\u4eba\u80fd\u591f\u548c\u6211\u4e89\u950b\uff01"}};
    /**
     * Same shape as dialogTexts; each number picks the small_head image drawn beside that line.
     */
    private static int[][] headIndexTable = {{1, 1}, {2, 2}, {3, 3}, {2, 2}, {1, 1}, {3, 3}, {4, 4}, {6, 6}, {1, 1, 1}, {2, 2},
            {3, 3}, {4}, {5}, {6}};

    /**
     * Sets per-instance defaults, registers this object as instance and copies the screen size.
     * loadStage still has to run its phases before render can be called.
     */
    public RaceStage() {
        new FixedVec3();
        new FixedVec3();
        // 1048576 is 1.0 in 20-bit fixed point.
        this.speedNeedle = 1048576L;
        this.sparkX = new int[4];
        this.sparkY = new int[4];
        this.sparkDX = new int[4];
        this.type = -1;
        this.letterboxHeight = 0;
        this.answeringFirstKey = true;
        this.answeringSecondKey = false;
        this.answeringThirdKey = false;
        this.promptKeyCount = 1;
        this.nitroEnabled = false;
        this.overtakeCount = 0;
        this.comboCount = 0;
        this.popupIndex = -1;
        this.panelMode = 0;
        this.keyPromptActive = false;
        this.lineType = new int[5];
        this.lineState = new int[5][2];
        this.lineSpeed = new int[5];
        this.random = new Random();
        this.awardQueue = new Vector();
        this.popupTexts = new String[20];
        this.popupAge = new byte[20];
        this.popupKind = new byte[20];
        this.popupX = new int[20];
        this.popupY = new int[20];
        this.popupDX = new int[20];
        this.popupDY = new int[20];
        this.slideStep = 10;
        this.lineImage = null;
        this.targetPosImage = null;
        this.playerPosImage = null;
        this.aiPosImage = null;
        this.targetPosHeight = 0;
        this.playerPosHeight = 0;
        this.aiPosHeight = 0;
        this.speedoBaseY = 0;
        this.frameRate = 0L;
        this.lastSegment = -1;
        this.keyWaitCode = -1;
        this.currentKey = -1;
        this.lastKey = -1;
        this.segmentChanged = true;
        this.stageIndex = -1;
        this.mainTrackActive = true;
        this.trackEventIndex = -1;
        this.mode = 0;
        // Published before any phase runs, so code using instance during loading sees this stage.
        instance = this;
        screenHeight = GameCanvas2.screenHeight;
        screenWidth = GameCanvas2.screenWidth;
        // 5/32 of the screen height; for example, 320 px gives 1600 >> 5 = 50.
        this.letterboxHeight = screenHeight * 5 >> 5;
        // Only levels 8 and 11 scale hit damage to DeathRaceScreen.hitsTarget.
        if (GameCanvas2.saveData.levelIndex == 8 || GameCanvas2.saveData.levelIndex == 11) {
            this.hitDamage = 100 / DeathRaceScreen.hitsTarget + 1;
        }
    }

    /**
     * Runs one loading phase chosen by mode / 10, so the units digit is ignored and values 20 to
     * 100 select phases 2 to 10. Phases depend on each other: 3 needs the engine from 2; 4 needs
     * the actors array from 2 plus the track and stageData from 3; 9 needs cars from 4; 10 needs
     * the player. frameRate from 5 must be set before render.
     */
    public final void loadStage(MenuData data, int mode) {
        // The resets down to the switch run on every phase call, so per-race counters start clean
        // whichever phase comes last.
        GameCanvas2.totalScore = 0;
        this.awardQueue = new Vector();
        this.phaseTick = 0;
        this.awardTipTicks = 0;
        this.awardTipTimer = 0;
        this.lastPopupScore = 0;
        this.overtakeCount = 0;
        elapsedMs = 0L;
        this.popupIndex = -1;
        this.firstLineFlag = false;
        this.secondLineFlag = false;
        this.thirdLineShown = false;
        this.slowLineShown = false;
        GameCanvas2.vibratePending = false;
        ShadowCaster.cullSmall = true;
        // Phases 0, 1 and 7 fall to the default case and only perform the reset above.
        switch (mode / 10) {
            case 2:
                System.out.println("//////////////loadStage2");
                // Sixteen starting slots; placeCars doubles the array if more actors arrive.
                this.actors = new Camera[16];
                this.engine = new RendererHolder();
                RendererHolder.renderer.Init();
                break;

            case 3:
                System.out.println("//////////////loadStage3");
                this.stageData = data;
                // Takes the scene bytes and clears data.data, so the MenuData no longer holds them
                // after loading.
                byte[] sceneData = data.data;
                data.data = null;
                this.track = new Track();
                this.track.load(sceneData, this.engine, data.table, false);
                // Copied for phase 4, which places the grid relative to this distance.
                this.trackLength = this.track.trackLength;
                break;

            case 4:
                System.out.println("/////////////loadStage4");
                // setupGrid and placeCars both read stageData, so phase 3 must have stored it.
                this.carNames = data.labels;
                this.setupGrid(data.itemIds, 0);
                this.placeCars(this.trackLength);
                // The camera spot starts at the player's spawn target, with the player's transform
                // x,z used for the camera direction.
                this.player.cameraSpot.copyFrom(this.player.target);
                this.player.cameraDirection.set(this.player.transform.x, this.player.transform.z);
                break;

            case 5:
                // Reads basic.fps from the decoded driver.cfg.
                this.frameRate = new DataTable(ResourceStore.readDecodedBytes("/driver.cfg")).getInt("basic.fps");
                break;

            case 6:
                this.gearsNumImage = ResourceStore.loadImage("gears_num");
                this.timeNumImage = ResourceStore.loadImage("time_num");
                this.speedNumImage = ResourceStore.loadImage("speed_num");
                this.rankingNumImage = ResourceStore.loadImage("ranking_num");
                this.dollarImage = ResourceStore.loadImage("dollar_1");

                // Each label is drawn on a fill of colour 16711935 with a one-pixel inset. The
                // image is then passed to GraphicsUtil.replaceColor with 0 and that fill colour.
                for (int i = 0; i < this.scoreLabelImages.length; ++i) {
                    this.scoreLabelImages[i] = Image.createImage(60, 15);
                    Graphics g = this.scoreLabelImages[i].getGraphics();
                    g.setColor(16711935);
                    g.fillRect(0, 0, this.scoreLabelImages[i].getWidth(), this.scoreLabelImages[i].getHeight());
                    GameCanvas2.textRenderer.drawShadowedText(g, popupLabels[i], 1, 1, this.scoreLabelImages[i].getWidth() - 2, this.scoreLabelImages[i].getHeight() - 2, false, 268435455);
                    this.scoreLabelImages[i] = GraphicsUtil.replaceColor(this.scoreLabelImages[i], 0, 16711935);
                }
                break;

            case 8:
                // Level 1 opens tutorial panel 3 once the HUD has slid in.
                if (GameCanvas2.saveData.levelIndex == 1) {
                    this.panelMode = 3;
                }

                // Levels 3, 4, 6, 11 and 13 get a bottom image. Levels 3, 6 and 13 slide it away;
                // levels 4 and 11 draw it fixed.
                if (GameCanvas2.saveData.levelIndex == 3 || GameCanvas2.saveData.levelIndex == 4 || GameCanvas2.saveData.levelIndex == 6 || GameCanvas2.saveData.levelIndex == 11 || GameCanvas2.saveData.levelIndex == 13) {
                    this.backgroundBottomImage = ResourceStore.loadImage("bg_bottom.png");
                    // Bottom-anchored at the screen bottom, so it starts fully on screen.
                    this.backgroundBottomY = screenHeight;
                }
                break;

            case 9:
                System.out.println("////////////////loadStage9");
                // Hands track, cars, table and this ImageSource to the renderer; phases 3 and 4
                // must have run.
                RendererHolder.renderer.enter(this.track, this.cars, data.table, this);
                break;

            case 10:
                System.out.println("////////////////////////loadStage10");
                // Thirty ticks: drawCountdown shows 3 for ticks 23 to 30, 2 for 16 to 22, 1 for 8
                // to 15, and the go image for 1 to 7.
                this.countdownTicks = 30;
                this.finishing = false;
                RoadRenderer.stage = 1;
                this.promptKeyCount = 1;
                crashPlaying = false;
                keyPromptPlaying = false;
                // Difficulty 0 starts the cars at once with speed preset and nitro off. The
                // 30-pixel HUD slide then acts as its countdown. Other difficulties enable nitro
                // and wait for countdownTicks.
                if (GameCanvas2.difficulty == 0) {
                    this.nitroEnabled = false;
                    Car.started = true;
                    this.player.speed = 20000000L;
                    this.slideOffset = 30;
                } else {
                    this.nitroEnabled = true;
                    this.slideOffset = 0;
                }

                // Fork prompt and segment state is reset, so a new race starts with no active
                // segment or pending prompt.
                this.comboCount = 0;
                this.resultState = -1;
                GameCanvas2.won = false;
                this.player.braking = false;
                this.player.reversing = false;
                this.stageIndex = -1;
                activeSegment = -1;
                previousSegment = -1;
                this.mainTrackActive = true;
                this.trackEventIndex = -1;
                this.type = -1;
                this.letterboxHeight = 47;
                this.answeringFirstKey = true;
                this.answeringSecondKey = false;
                this.answeringThirdKey = false;
                this.promptKeyCount = 1;
                // HUD images for the nitro bar, gauge and pause icon. nitroWidth and nitroHeight
                // are read from the base bar image.
                this.nitroImage = ResourceStore.loadImage("nitro");
                this.nitro1Image = ResourceStore.loadImage("nitro1");
                this.nitroTankImage = ResourceStore.loadImage("nitro_tank");
                this.nitro2Image = ResourceStore.loadImage("nitro2");
                nitroWidth = this.nitroImage.getWidth();
                nitroHeight = this.nitroImage.getHeight();
                this.speedIcon = ResourceStore.loadImage("speed");
                this.speedIconWidth = this.speedIcon.getWidth();
                this.speedIconHeight = this.speedIcon.getHeight();
                this.pauseImage = ResourceStore.loadImage("pause");
                // Nitro bar position for the smaller layout; 360-wide screens move it down to y
                // 630.
                this.nitroX = 34;
                this.nitroY = 310;
                if (GameCanvas2.screenWidth == 360) {
                    this.nitroY = 630;
                }

                // Gauge pivot sits 8 px above the screen bottom.
                this.speedoBaseY = screenHeight - 8;
                nitroUseCount = 0;
                break;

            default:
                break;
        }

        // Short pause after every phase; an interrupt is ignored.
        try {
            Thread.sleep(5L);
        } catch (Exception e) {
        }

    }

    /**
     * Reads itemIds as follows: index 1 is lapDistanceLimit, and from index 2 each rival takes
     * three ints, an item id at 2+3r and a grid pair at 3+3r and 4+3r. For example, 8 ints give
     * (8-2)/3 = 2 rivals and carTotal 3, with the player at index 0 and item 0.
     */
    private void setupGrid(int[] itemIds, int offset) {
        // Integer division ignores trailing ints that do not fill a whole rival record.
        this.carTotal = (itemIds.length - 2) / 3;
        this.gridPositions = new int[2 * this.carTotal];

        for (int i = 0; i < this.carTotal; ++i) {
            // Offsets +1+2 and +2+2 skip each record's item id and the two header ints.
            this.gridPositions[i * 2] = itemIds[i * 3 + 1 + 2];
            this.gridPositions[i * 2 + 1] = itemIds[i * 3 + 2 + 2];
        }

        // Adds the player to the rival count.
        this.carTotal = this.carTotal + 1;
        this.carCount = this.carTotal;
        this.playerIndex = 0;
        if (this.playerIndex >= this.carTotal) {
            this.playerIndex = this.carTotal - 1;
        }

        // subItems gets one row per car, result column 0. The player row takes item 0 and rival
        // rows take item ids in rival order.
        this.stageData.subItems = new int[this.carTotal][2];
        int cur = 0;

        for (int i = 0; i < this.carTotal; ++i) {
            this.stageData.subItems[i] = new int[2];
            this.stageData.subItems[i][1] = 0;
            if (i == this.playerIndex) {
                this.stageData.subItems[i][0] = 0;
            } else {
                // cur counts rivals only, so the player's index does not consume an itemIds
                // record.
                this.stageData.subItems[i][0] = itemIds[cur * 3 + 2];
                ++cur;
            }
        }

        // raceMode 1 makes rankCars estimate times over one loop's share of distance.
        this.raceMode = 1;
        this.lapDistanceLimit = itemIds[1];
    }

    /**
     * Creates the cars behind distance, spreads them alternately left and right, snaps each onto
     * the track, and chains them through ahead and behind. It registers each one as an actor and
     * seeds rankOrder with 0, 1, 2 and so on.
     */
    private void placeCars(long distance) {
        long startPos;
        // A lone car starts 480 units behind (503316480 is 480 << 20); a grid starts 120 units per
        // car behind. Adding loopLength before the modulo keeps the start non-negative while the
        // offset is under one loop.
        if (this.carTotal == 1) {
            startPos = (distance - 503316480L + this.track.loopLength) % this.track.loopLength;
        } else {
            startPos = (distance - 125829120L * this.carTotal + this.track.loopLength) % this.track.loopLength;
        }

        // Tells RoadRenderer where the grid begins.
        RoadRenderer.nextSpawnPos = startPos;
        this.cars = new Car[this.carTotal];
        this.rankOrder = new int[this.carTotal];
        int rivalIndex = 0;

        for (int i = 0; i < this.cars.length; ++i) {
            if (i == this.playerIndex) {
                // The player uses carNames[0] and construction flag 0; each rival uses the next
                // name and flag 1.
                this.player = new Car(this.track, this.stageData, this.carNames[0], this.keyInput, this.stageData.table, 0);
                this.cars[i] = this.player;
                this.cars[i].rank = 0;
            } else {
                Car rival = new Car(this.track, this.stageData, this.carNames[rivalIndex + 1], this.keyInput, this.stageData.table, 1);
                // On difficulty 1, rivals start with finished set. drawPositionMarkers then gives
                // them the ai marker until setCarState clears it.
                if (GameCanvas2.difficulty == 1) {
                    rival.finished = true;
                }

                this.cars[i] = rival;
                // Grid slot from the first int of the rival's pair.
                this.cars[i].setGridSlot(this.gridPositions[rivalIndex * 2]);
                this.cars[i].rank = i;
                ++rivalIndex;
            }

            new Matrix3D();
            FixedVec3 spawn;
            // Even slots go to positive lateral offsets and odd slots to negative, growing with
            // the index as laneStep*i/10*20. Each car's distance is startPos plus 120 units times
            // its own index.
            if (i % 2 == 0) {
                int saved = i;
                // slot 4 reuses slot 2's lateral offset
                if (i == 4) {
                    i = 2;
                }

                // saved keeps the real index, so only the lateral offset uses the swapped value,
                // and i is restored before the car is indexed.
                spawn = this.track.positionAt(startPos + 125829120L * saved, this.track.laneStep * i / 10L * 20L, 0);
                i = saved;
            } else {
                // For example, slot 3 spawns 360 units past startPos at lateral
                // -(laneStep*3/10)*20.
                spawn = this.track.positionAt(startPos + 125829120L * i, -(this.track.laneStep * i / 10L) * 20L, 0);
            }

            // The spawn is snapped to track coordinates: distance along is recomputed from x,z,
            // and lateral is measured within the segment at that distance.
            this.cars[i].target.copyFrom(spawn);
            // position2, prevPosition and startPosition all start at the same snapped distance, so
            // the first frame sees no movement.
            long along = this.track.distanceAt(this.cars[i].target.x, this.cars[i].target.z, 0);
            this.cars[i].position2 = along;
            this.cars[i].prevPosition = along;
            this.cars[i].startPosition = along;
            int segment = this.track.segmentOf(along, 0);
            this.cars[i].lateral = this.track.lateralAt(this.cars[i].target.x, this.cars[i].target.z, segment);
            // The transform adds the segment's offset vector to the target x,z.
            FixedVec3 offset = this.track.offsetVector(segment);
            this.cars[i].setTransform(this.cars[i].target.x + offset.x, this.cars[i].target.y, this.cars[i].target.z + offset.z);
            this.cars[i].resetState();
            // Starting places count down from carTotal, so index 0 (the player) starts last. For
            // example, three cars get places 3, 2, 1.
            this.cars[i].raceIndex = this.carTotal - i;
            this.cars[i].laneOffset = 1;
            // AI delay and offset are staggered by index; car 2, for example, gets delay 4,000,000
            // and offset 30.
            this.cars[i].aiDelay = this.cars[i].aiDelayBase = i * 100000 * 20L;
            this.cars[i].aiOffset = i * 15;
            // Links grid neighbours. rankCars rebuilds these links every frame from rankOrder.
            if (i > 0) {
                this.cars[i].behind = this.cars[i - 1];
                this.cars[i - 1].ahead = this.cars[i];
            }

            // Registers the car only if its state is negative, which is how an unregistered actor
            // is marked.
            Camera actor = this.cars[i];
            if (actor.state < 0) {
                // Doubling keeps the copied slots at the same indices, so state values stay valid.
                if (this.actorCount == this.actors.length) {
                    Camera[] newArray = new Camera[this.actors.length << 1];
                    System.arraycopy(this.actors, 0, newArray, 0, this.actors.length);
                    this.actors = newArray;
                }

                // Takes the first null slot from nextFreeSlot up, stores it in state, and widens
                // the update bounds.
                for (int slot = this.nextFreeSlot; slot < this.actors.length; ++slot) {
                    if (this.actors[slot] == null) {
                        actor.state = slot;
                        this.actors[slot] = actor;
                        ++this.actorCount;
                        this.nextFreeSlot = slot + 1;
                        // When the slot raises the high bound the low-bound check is skipped.
                        if (slot > this.highestActorSlot) {
                            this.highestActorSlot = slot;
                            break;
                        }

                        if (slot < this.lowestActorSlot) {
                            this.lowestActorSlot = slot;
                        }
                        break;
                    }
                }
            }

            // Identity order; the first rankCars call sorts it.
            this.rankOrder[i] = i;
        }

        // prevPlace starts at the player's grid place, so the first real ranking can count as an
        // overtake.
        this.prevPlace = this.player.raceIndex;
        // Cars stay still until phase 10, the countdown or an unpause sets Car.started.
        Car.started = false;
    }

    /**
     * Releases the stage. Each registered car's slot is freed before the cars array is dropped,
     * the renderer and GameCanvas2.effects are destroyed, images are cleared, instance is nulled,
     * and a GC is requested. render needs player and actors, so the stage cannot be drawn after
     * this.
     */
    public final void unload() {
        // The renderer is shared through RendererHolder, so clearing it here affects any other
        // user of that static.
        if (RendererHolder.renderer != null) {
            RendererHolder.renderer.destroy();
            RendererHolder.renderer = null;
        }

        paused = false;
        this.track = null;
        this.stageData = null;
        this.track = null;
        this.nitroImage = null;
        this.nitroTankImage = null;
        this.nitro2Image = null;
        this.nitro1Image = null;
        this.lineImage = null;
        this.targetPosImage = null;
        this.playerPosImage = null;
        this.aiPosImage = null;
        this.carIcons = null;
        // Unregisters each car: clears its slot, narrows the bound it sat on, lets nextFreeSlot
        // move down to it, and marks state -1.
        if (this.cars != null) {
            for (int i = 0; i < this.cars.length; ++i) {
                Car car = this.cars[i];
                if (car.state >= 0) {
                    this.actors[car.state] = null;
                    // Only an edge slot narrows the range; freeing an inner slot leaves gaps that
                    // the update loop skips as null.
                    if (car.state == this.highestActorSlot) {
                        --this.highestActorSlot;
                    } else if (car.state == this.lowestActorSlot) {
                        ++this.lowestActorSlot;
                    }

                    if (car.state < this.nextFreeSlot) {
                        this.nextFreeSlot = car.state;
                    }

                    --this.actorCount;
                    car.state = -1;
                }

                this.cars[i] = null;
            }
        }

        this.player = null;
        this.cars = null;
        // Any remaining slots are cleared before the array itself is dropped.
        if (this.actors != null) {
            for (int i = 0; i < this.actors.length; ++i) {
                this.actors[i] = null;
            }
        }

        this.actors = null;
        this.engine = null;
        instance = null;
        this.stageData = null;
        // Effects are owned by GameCanvas2 but destroyed with the stage.
        if (GameCanvas2.effects != null) {
            GameCanvas2.effects.destroy();
            GameCanvas2.effects = null;
        }

        this.rankingNumImage = null;
        this.speedNumImage = null;
        this.timeNumImage = null;
        this.gearsNumImage = null;
        this.dollarImage = null;
        this.resultImage = null;
        this.speedIcon = null;
        this.backgroundBottomImage = null;
        this.tutorialPanel = null;
        this.scoreLabelImages = null;
        // Requests collection after the large image and scene references are released.
        System.gc();
    }

    /**
     * Car.started is set to the opposite of val, so unpausing also lets the cars move even before
     * the countdown ends. Shake is turned off both ways.
     */
    public static void setPaused(boolean val) {
        GameCanvas2.shakeEnabled = false;
        paused = val;
        Car.started = !val;
    }

    /**
     * Returns the ms to simulate this frame, held between half of the target and the full target,
     * where the target is 1000/frameRate - 6. Frames shorter than half the target sleep off the
     * difference. For example, at frameRate 20 the target is 44 and the minimum 22: a 10 ms frame
     * sleeps 12 ms and returns 22, and a 90 ms frame returns 44.
     */
    private long frameDelta() {
        long now = System.currentTimeMillis();
        // On the first call dt is 0, so that frame sleeps for the minimum and returns it.
        if (this.lastFrameTime == 0L) {
            this.lastFrameTime = now;
        }

        long dt = now - this.lastFrameTime;
        this.lastFrameTime = now;
        // frameRate from phase 5 must be non-zero, or this division throws ArithmeticException.
        long target = 1000L / this.frameRate - 6L;
        long min = target / 2L;
        if (dt < target) {
            // Frames under three quarters of the target raise frameAdjust, up to 6.
            if (dt < target * 3L / 4L && this.frameAdjust < 6) {
                ++this.frameAdjust;
            }

            // The sleep makes up the gap, so the simulated step never falls below half the target.
            if (dt < min) {
                try {
                    Thread.sleep(min - dt);
                } catch (Exception e) {
                }

                dt = min;
            }
        }

        // Slow frames are cut to the target, so the simulation slows down instead of taking large
        // steps; frames over five quarters of the target lower frameAdjust, down to 1.
        if (dt > target) {
            if (dt > target * 5L / 4L && this.frameAdjust > 1) {
                --this.frameAdjust;
            }

            dt = target;
        }

        // Always between target/2 and target, given a positive target.
        return dt;
    }

    /**
     * Runs last in render. While the player is racing it checks money milestones and applies the
     * end rule for the difficulty; setting player.crashed is how the race ends. Afterwards it
     * chooses resultState by level and grants end-of-race achievements once. When the player has
     * slowed to 100000 and no banner is queued, it saves and switches to game state 13.
     */
    private void updateRace() {
        // Money milestones are checked from the top so that only one fires per frame. Comparing
        // with lastPopupScore makes each crossing fire once: with money 4900 and score moving from
        // 50 to 150, 4950 is at most 5000 and 5050 is above it, so achievement 6 is granted.
        if (GameCanvas2.saveData.totalMoney + this.lastPopupScore <= 10000 && GameCanvas2.saveData.totalMoney + GameCanvas2.totalScore > 10000) {
            this.lastPopupScore = GameCanvas2.totalScore;
            this.awardAchievement(7);
        } else if (GameCanvas2.saveData.totalMoney + this.lastPopupScore <= 5000 && GameCanvas2.saveData.totalMoney + GameCanvas2.totalScore > 5000) {
            this.lastPopupScore = GameCanvas2.totalScore;
            this.awardAchievement(6);
        }

        // player.crashed doubles as the player's race-over flag; the else branch is the post-race
        // phase.
        if (!this.player.crashed) {
            // Rivals past finishDistance are stopped by setting crashed; the loop starts at 1
            // because index 0 is the player.
            for (int i = 1; i < this.cars.length; ++i) {
                if (this.cars[i].position2 > this.track.finishDistance) {
                    this.cars[i].crashed = true;
                }
            }

            this.needsUpdate = true;
            // Difficulty 0: running out of time loses and crossing the finish ends the race. On
            // levels 9 and 13 only first place sets winFlag. On level 13 the fork crash also ends
            // the race as a non-win.
            if (GameCanvas2.difficulty == 0) {
                if (timeRemainingMs < 0L) {
                    this.player.crashed = true;
                    this.loseFlag = true;
                } else {
                    this.loseFlag = false;
                    if (this.player.position2 > this.track.finishDistance) {
                        this.player.crashed = true;
                        if (GameCanvas2.saveData.levelIndex == 9 || GameCanvas2.saveData.levelIndex == 13) {
                            if (this.player.raceIndex != 1) {
                                this.winFlag = false;
                            } else {
                                this.winFlag = true;
                            }
                        }
                    } else if (GameCanvas2.saveData.levelIndex == 13 && this.crashedAtFork) {
                        this.player.crashed = true;
                        this.winFlag = false;
                    }
                }

                // Clears every fork-scene flag so no prompt, crash animation or letterbox carries
                // past the end of the race.
                if (this.player.crashed) {
                    this.player.reversing = false;
                    this.player.braking = false;
                    keyPromptPlaying = false;
                    crashPlaying = false;
                    this.stopped = false;
                    this.mainTrackActive = false;
                    this.slideOffset = 0;
                }
            } else if (GameCanvas2.difficulty == 1) {
                if (timeRemainingMs < 0L) {
                    this.player.crashed = true;
                    this.loseFlag = true;
                } else {
                    this.loseFlag = false;
                    if (!this.player.crashed) {
                        for (int i = 1; i < this.cars.length; ++i) {
                            // The gap is a plain subtraction of position2 values, with no wrap
                            // correction.
                            if (this.cars[i].position2 - this.player.position2 >= overtakeGapLimit) {
                                this.player.crashed = true;
                                this.leftBehind = true;
                                break;
                            }
                        }
                    }

                    if (!this.player.crashed) {
                        int disabled = 0;

                        // Counts over all cars, the player included. For example, with three cars
                        // two disabled cars end the race.
                        for (int i = 0; i < this.cars.length; ++i) {
                            if (this.cars[i].aiDisabled) {
                                ++disabled;
                            }
                        }

                        if (disabled == this.cars.length - 1) {
                            this.player.crashed = true;
                            this.rivalsOut = true;
                        } else {
                            if (this.player.position2 > this.track.finishDistance) {
                                this.player.crashed = true;
                            }

                            this.rivalsOut = false;
                        }
                    }
                }
            } else {
                if (timeRemainingMs < 0L) {
                    this.player.crashed = true;
                    this.loseFlag = true;
                } else {
                    this.loseFlag = false;
                    if (!this.player.crashed) {
                        for (int i = 1; i < this.cars.length; ++i) {
                            if (this.cars[i].position2 - this.player.position2 >= overtakeGapLimit) {
                                this.player.crashed = true;
                                this.leftBehind = true;
                                break;
                            }
                        }
                    }
                }

                if (!this.player.crashed) {
                    if (GameCanvas2.saveData.levelIndex == 10) {
                        if (this.player.raceIndex == 1) {
                            if (!paused) {
                                // Time in first only accrues while unpaused and resets as soon as
                                // the player drops out of first, so the 20 s must be continuous.
                                this.timeAboveThresholdMs += GameEngine.frameTime;
                            }

                            // Whole seconds; for example, 19999 ms is still 19.
                            if (this.timeAboveThresholdMs / 1000L >= 20L) {
                                this.player.crashed = true;
                                this.winFlag = true;
                            }
                        } else {
                            this.timeAboveThresholdMs = 0L;
                        }

                        // Reaching the finish on level 10 ends the race but leaves winFlag as the
                        // 20-second rule set it.
                        if (this.player.position2 > this.track.finishDistance) {
                            this.player.crashed = true;
                            if (!this.winFlag) {
                                this.winFlag = false;
                            }
                        }
                    } else if (this.player.position2 > this.track.finishDistance) {
                        this.player.crashed = true;
                        if (this.player.raceIndex != 1) {
                            this.winFlag = false;
                        } else {
                            this.winFlag = true;
                        }
                    }
                }
            }

            // Drifting while racing grants achievement 11.
            if (this.player.drifting) {
                this.awardAchievement(11);
            }
        } else {
            // Result by level. Levels 0, 4, 8 and 11 win only with rivalsOut and no time or gap
            // loss. Levels 1, 3 and 6 win unless time ran out. Levels 2, 5, 7, 10 and 12 need
            // winFlag and no time or gap loss. Levels 9 and 13 need winFlag and time left. Any
            // other level leaves resultState unchanged.
            switch (GameCanvas2.saveData.levelIndex) {
                case 0:
                case 4:
                case 8:
                case 11:
                    if (!this.leftBehind && !this.loseFlag) {
                        if (this.rivalsOut) {
                            this.resultState = 0;
                            GameCanvas2.won = true;
                        } else {
                            this.resultState = 1;
                            GameCanvas2.won = false;
                        }
                    } else {
                        this.resultState = 1;
                        GameCanvas2.won = false;
                    }
                    break;
                case 1:
                case 3:
                case 6:
                    if (!this.loseFlag) {
                        this.resultState = 0;
                        GameCanvas2.won = true;
                    } else {
                        this.resultState = 1;
                        GameCanvas2.won = false;
                    }
                    break;
                case 2:
                case 5:
                case 7:
                case 10:
                case 12:
                    if (!this.leftBehind && !this.loseFlag) {
                        if (this.winFlag) {
                            this.resultState = 0;
                            GameCanvas2.won = true;
                        } else {
                            this.resultState = 1;
                            GameCanvas2.won = false;
                        }
                    } else {
                        this.resultState = 1;
                        GameCanvas2.won = false;
                    }
                    break;
                case 9:
                case 13:
                    if (!this.loseFlag) {
                        if (this.winFlag) {
                            this.resultState = 0;
                            GameCanvas2.won = true;
                        } else {
                            this.resultState = 1;
                            GameCanvas2.won = false;
                        }
                    } else {
                        this.resultState = 1;
                        GameCanvas2.won = false;
                    }
                    break;
                default:
                    break;
            }

            // Final place is passed out through GameCanvas2.spareBuffer[1].
            GameCanvas2.spareBuffer[1] = this.player.raceIndex;
            // needsUpdate was set on the last racing frame, so this block runs on the first
            // post-race frame only.
            if (this.needsUpdate) {
                if (this.player.crashed) {
                    this.player.nitroLevel = 0;
                }

                for (int i = 0; i < this.cars.length; ++i) {
                    this.cars[i].crashed = true;
                }

                // Time achievements use elapsedMs, which stopped advancing when the race ended.
                // Most of them also require GameCanvas2.resultKind 0.
                if (GameCanvas2.difficulty == 1) {
                    if (elapsedMs < 60000L && GameCanvas2.saveData.levelIndex == 0 && GameCanvas2.won && GameCanvas2.resultKind == 0) {
                        this.awardAchievement(3);
                    }
                } else if (GameCanvas2.difficulty == 0) {
                    // At difficulty 0, finishing within 85 s grants achievement 2 whether the race
                    // was won or not.
                    if (elapsedMs <= 85000L) {
                        this.awardAchievement(2);
                    }

                    if (elapsedMs <= 50000L && GameCanvas2.saveData.levelIndex == 3 && GameCanvas2.resultKind == 0) {
                        this.awardAchievement(17);
                    }

                    if (elapsedMs <= 80000L && GameCanvas2.saveData.levelIndex == 6 && GameCanvas2.resultKind == 0) {
                        this.awardAchievement(18);
                    }

                    if (GameCanvas2.saveData.unlockIndex == 6 && GameCanvas2.won) {
                        this.awardAchievement(5);
                    }
                } else if (GameCanvas2.difficulty == 2) {
                    if (elapsedMs < 40000L && GameCanvas2.saveData.levelIndex == 2 && GameCanvas2.won && GameCanvas2.resultKind == 0) {
                        this.awardAchievement(14);
                    }

                    if (elapsedMs < 30000L && GameCanvas2.saveData.levelIndex == 5 && GameCanvas2.won && GameCanvas2.resultKind == 0) {
                        this.awardAchievement(16);
                    }

                    if (GameCanvas2.saveData.levelIndex == 7 && GameCanvas2.won && GameCanvas2.resultKind == 0) {
                        this.awardAchievement(0);
                    }
                }

                // speedKmh is the value from the last drawSpeedometer frame, 140 or less.
                if (speedKmh <= 140 && GameCanvas2.won) {
                    this.awardAchievement(1);
                }

                if (GameCanvas2.totalScore >= 1500) {
                    this.awardAchievement(12);
                }

                if (GameCanvas2.totalScore >= 3000) {
                    this.awardAchievement(13);
                }

                this.needsUpdate = false;
            }

            // The hand-off waits until the player has slowed to 100000 or less and every queued
            // banner has played, so late awards are still shown.
            if (this.player.speed <= 100000L && this.awardQueue.size() == 0) {
                this.finishing = true;
                stageFinished = true;
                // Saves the award flags (record 7) and gear count (int 13), then adds the race
                // score to money.
                ResourceStore.setRecord("ff7_data", 7, GameData.awardFlags);
                ResourceStore.setInt("ff7_data", 13, GameCanvas2.saveData.gears);
                GameCanvas2.saveData.totalMoney += GameCanvas2.totalScore;
                GameCanvas2.changeState((byte) 13);
                // A win with resultKind 0 unlocks the next level while unlockIndex is below
                // raceLevelCount - raceBase - 1, saving flags to record 3 and the index to int 5.
                if (this.resultState == 0 && GameCanvas2.resultKind == 0 && GameCanvas2.saveData.unlockIndex < GameCanvas2.saveData.raceLevelCount - GameData.raceBase - 1) {
                    ++GameCanvas2.saveData.unlockIndex;
                    GameCanvas2.saveData.unlockFlags[GameCanvas2.saveData.unlockIndex] = 1;
                    ResourceStore.setRecord("ff7_data", 3, GameCanvas2.saveData.unlockFlags);
                    ResourceStore.setInt("ff7_data", 5, GameCanvas2.saveData.unlockIndex);
                }
            }

        }
    }

    /**
     * Formats ms as minutes:seconds:hundredths, two digits each. Zero or negative input gives
     * 00:00:00. For example, 83450 gives 01:23:45; 100 minutes or more print all their digits.
     */
    private static String formatTime(int millis) {
        formatBuffer = new StringBuffer();
        // Negative remaining time is shown as zero instead of being signed.
        if (millis <= 0) {
            return "00:00:00";
        } else {
            String minutes = twoDigits(millis / 1000 / 60);
            String seconds = twoDigits(millis / 1000 % 60);
            String hundredths = twoDigits(millis / 10 % 100);
            formatBuffer.append(minutes);
            formatBuffer.append(":");
            formatBuffer.append(seconds);
            formatBuffer.append(":");
            formatBuffer.append(hundredths);
            return formatBuffer.toString();
        }
    }

    /**
     * Pads 0 to 9 with a leading zero, for example 7 becomes 07. Negatives are made positive
     * first.
     */
    private static String twoDigits(int i) {
        if (i < 0) {
            i = -i;
        }

        return i < 10 ? "0" + i : String.valueOf(i);
    }

    /**
     * Acts only while the player is racing. It advances timeRemainingMs and elapsedMs by
     * GameEngine.frameTime, starts this level's dialogue lines, and draws the remaining time at a
     * layout-dependent spot.
     */
    private void updateTimer(Graphics g, long elapsed) {
        if (!this.player.crashed) {
            if (GameCanvas2.difficulty == 0) {
                // Difficulty 0 time runs only after the cars start and the HUD slide has finished.
                if (!this.player.crashed && Car.started && this.slideOffset <= 0) {
                    timeRemainingMs -= GameEngine.frameTime;
                    elapsedMs += GameEngine.frameTime;
                }

                if (GameCanvas2.saveData.levelIndex == 1) {
                    // Triggers use whole elapsed seconds. A test with == fires only during that
                    // one second and only if popupIndex is free then, while >= fires at any later
                    // free moment. Each line's flag stops it from repeating.
                    if (!this.firstLineFlag && elapsedMs / 1000L == 50L && this.popupIndex == -1) {
                        this.firstLineFlag = true;
                        this.popupIndex = 0;
                    }

                    // On level 1, secondLineFlag is rewritten each frame by drawSpeedometer as
                    // shown speed under 30. This line therefore needs 30 s elapsed while driving
                    // slowly.
                    if (!this.slowLineShown && elapsedMs / 1000L >= 30L && this.secondLineFlag && this.popupIndex == -1) {
                        this.slowLineShown = true;
                        this.popupIndex = 1;
                    }
                } else if (GameCanvas2.saveData.levelIndex == 3) {
                    // On level 3, firstLineFlag means shown speed under 50 (set in
                    // drawSpeedometer).
                    if (!this.slowLineShown && elapsedMs / 1000L >= 30L && this.firstLineFlag && this.popupIndex == -1) {
                        this.popupIndex = 0;
                        this.slowLineShown = true;
                    }

                    // After 40 s out of first place the second line plays.
                    if (!this.secondLineFlag && elapsedMs / 1000L >= 40L && this.player.raceIndex != 1 && this.popupIndex == -1) {
                        this.popupIndex = 1;
                        this.secondLineFlag = true;
                    }
                } else if (GameCanvas2.saveData.levelIndex == 6) {
                    if (!this.firstLineFlag && elapsedMs / 1000L >= 30L && this.popupIndex == -1) {
                        this.firstLineFlag = true;
                        this.popupIndex = 0;
                    }

                    if (!this.slowLineShown && elapsedMs / 1000L >= 40L && this.secondLineFlag && this.popupIndex == -1) {
                        this.slowLineShown = true;
                        this.popupIndex = 1;
                    }
                } else if (GameCanvas2.saveData.levelIndex == 9) {
                    // On level 9, firstLineFlag means shown speed under 30.
                    if (!this.slowLineShown && elapsedMs / 1000L >= 20L && this.firstLineFlag && this.popupIndex == -1) {
                        this.slowLineShown = true;
                        this.popupIndex = 0;
                    }

                    if (!this.secondLineFlag && elapsedMs / 1000L >= 40L && this.player.raceIndex != 1 && this.popupIndex == -1) {
                        this.secondLineFlag = true;
                        this.popupIndex = 1;
                    }
                } else if (GameCanvas2.saveData.levelIndex == 13) {
                    // Level 13 has a single line, after 30 s out of first.
                    if (!this.firstLineFlag && elapsedMs / 1000L >= 30L && this.player.raceIndex != 1 && this.popupIndex == -1) {
                        this.firstLineFlag = true;
                        this.popupIndex = 0;
                    }
                }

                // The clock is hidden during fork scenes (braking, stopped, prompt, coasting,
                // reversing) and until the HUD slide ends.
                if (!this.player.braking && !this.stopped && !keyPromptPlaying && !this.player.coasting && !this.player.braking && !this.player.reversing && !this.player.crashed && this.slideOffset <= 0) {
                    int x = 70;
                    int y = 54;
                    if (GameCanvas2.screenWidth == 360) {
                        x = 125;
                        y = 135;
                    }

                    // Drawn with timeNumImage digits, anchor 20 (top left) and 11 as the last
                    // drawImageNumber argument.
                    GraphicsUtil.drawImageNumber(g, this.timeNumImage, formatTime((int) timeRemainingMs), x, y, 20, 11);
                }
            } else {
                // Other difficulties count from Car.started without waiting for the slide.
                if (!this.player.crashed && Car.started) {
                    timeRemainingMs -= GameEngine.frameTime;
                    elapsedMs += GameEngine.frameTime;
                }

                if (GameCanvas2.saveData.levelIndex == 0) {
                    if (!this.slowLineShown && elapsedMs / 1000L == 40L && !this.secondLineFlag && this.popupIndex == -1) {
                        this.popupIndex = 1;
                        this.slowLineShown = true;
                    }

                    if (!this.panelShown && elapsedMs / 1000L == 10L) {
                        this.panelShown = true;
                        this.panelMode = 6;
                    }
                } else if (GameCanvas2.saveData.levelIndex == 2) {
                    if (!this.firstLineFlag && this.player.raceIndex == 3 && elapsedMs / 1000L >= 10L && elapsedMs / 1000L <= 25L && this.popupIndex == -1) {
                        this.firstLineFlag = true;
                        this.popupIndex = 0;
                    }

                    if (!this.slowLineShown && elapsedMs / 1000L >= 50L && this.secondLineFlag && this.popupIndex == -1) {
                        this.slowLineShown = true;
                        this.popupIndex = 1;
                    }
                } else if (GameCanvas2.saveData.levelIndex == 4) {
                    if (!this.slowLineShown && elapsedMs / 1000L == 30L && !this.secondLineFlag && this.popupIndex == -1) {
                        this.popupIndex = 1;
                        this.slowLineShown = true;
                    }
                } else if (GameCanvas2.saveData.levelIndex == 5) {
                    if (!this.firstLineFlag && elapsedMs / 1000L >= 20L && this.player.raceIndex == 2 && this.popupIndex == -1) {
                        this.firstLineFlag = true;
                        this.popupIndex = 0;
                    }

                    if (!this.secondLineFlag && elapsedMs / 1000L >= 40L && this.player.raceIndex == 3 && this.popupIndex == -1) {
                        this.secondLineFlag = true;
                        this.popupIndex = 1;
                    }
                } else if (GameCanvas2.saveData.levelIndex == 7) {
                    if (!this.slowLineShown && elapsedMs / 1000L >= 40L && this.firstLineFlag && this.popupIndex == -1) {
                        this.slowLineShown = true;
                        this.popupIndex = 0;
                    }

                    if (!this.secondLineFlag && elapsedMs / 1000L >= 30L && this.player.raceIndex != 1 && this.popupIndex == -1) {
                        this.secondLineFlag = true;
                        this.popupIndex = 1;
                    }
                } else if (GameCanvas2.saveData.levelIndex == 8) {
                    if (!this.firstLineFlag && elapsedMs / 1000L == 15L && this.hitCount == 0 && this.popupIndex == -1) {
                        this.firstLineFlag = true;
                        this.popupIndex = 0;
                    }

                    if (!this.slowLineShown && elapsedMs / 1000L >= 20L && this.secondLineFlag && this.popupIndex == -1) {
                        this.slowLineShown = true;
                        this.popupIndex = 1;
                    }

                    if (!this.thirdLineShown && DeathRaceScreen.hitsTarget - this.hitCount == 3 && this.popupIndex == -1) {
                        this.thirdLineShown = true;
                        this.popupIndex = 2;
                    }
                } else if (GameCanvas2.saveData.levelIndex == 10) {
                    if (!this.firstLineFlag && this.player.raceIndex == 2 && elapsedMs / 1000L >= 20L && this.popupIndex == -1) {
                        this.firstLineFlag = true;
                        this.popupIndex = 0;
                    }

                    if (!this.secondLineFlag && timeRemainingMs / 1000L == 100L && this.popupIndex == -1) {
                        this.secondLineFlag = true;
                        this.popupIndex = 1;
                    }
                } else if (GameCanvas2.saveData.levelIndex == 11) {
                    if (!this.firstLineFlag && elapsedMs / 1000L >= 35L && this.cars[1].health > 50 && this.popupIndex == -1) {
                        this.firstLineFlag = true;
                        this.popupIndex = 0;
                    }
                } else if (GameCanvas2.saveData.levelIndex == 12) {
                    if (!this.firstLineFlag && elapsedMs / 1000L >= 20L && this.player.raceIndex != 1 && this.popupIndex == -1) {
                        this.firstLineFlag = true;
                        this.popupIndex = 0;
                    }
                }

                int x = 70;
                int y = 54;
                if (GameCanvas2.screenWidth == 360) {
                    x = 125;
                    y = 135;
                }

                // Outside difficulty 0 the clock is drawn every racing frame.
                String text = formatTime((int) timeRemainingMs);
                GraphicsUtil.drawImageNumber(g, this.timeNumImage, text, x, y, 20, 11);
            }
        }

    }

    /**
     * Per-frame entry; keys is the bitmask of pressed keys. The order matters: the key bits go
     * into keyInput before actors update, collisions are resolved before the player's motion and
     * view updates, the scene is painted before the HUD, and updateRace runs last so the end rules
     * see this frame's results.
     */
    public final void render(Graphics g, int keys) {
        // Shake is on while boosting, or while the fork crash scene runs with the player still
        // racing. It is never switched on while paused.
        if (this.player.nitroLevel != 0 || this.stopped && !this.player.crashed) {
            if (!paused) {
                GameCanvas2.shakeEnabled = true;
            }
        } else {
            GameCanvas2.shakeEnabled = false;
        }

        // frameTime becomes the mean of all deltas between 0 and 1000 ms so far, so one slow frame
        // barely moves it. For example, deltas 40, 40 and 44 give 41.
        this.frameTime = this.frameDelta();
        long smoothed;
        // Deltas of 0 or 1000 ms and more are not averaged in; the old mean is reused.
        if (this.frameTime > 0L && this.frameTime < 1000L) {
            this.frameTimeSum += this.frameTime;
            ++this.frameCount;
            this.averageFrameTime = this.frameTimeSum / this.frameCount;
            smoothed = this.averageFrameTime;
        } else {
            smoothed = this.averageFrameTime;
        }

        this.frameTime = smoothed;
        // Converts ms to seconds in 20-bit fixed point; for example, 40 ms gives 40*1048576/1000 =
        // 41943.
        long step = this.frameTime * 1048576L / 1000L;
        // Accumulator wraps once per simulated second.
        this.accumulatedTime += step;
        if (this.accumulatedTime > 1048576L) {
            this.accumulatedTime -= 1048576L;
        }

        // All cars read input through the shared Counter, so it is set before any actor update.
        this.keyInput.value = keys;
        new StringBuffer().append("$").append(step).toString();
        // All registered actors step first, and overlaps are resolved next.
        this.updateRaceState(step);
        this.resolveCollisions(step);
        this.player.updateMotion();
        this.player.updateView();
        // On difficulty 2, ranking freezes once the player is out, keeping the final places.
        if (GameCanvas2.difficulty != 2 || !this.player.crashed) {
            this.rankCars(this.frameTime, true);
        }

        // The scene is painted before the HUD, which draws over it.
        RendererHolder.paint(g);
        // Effects are skipped while RoadRenderer reports turning or a clear sky.
        if (GameCanvas2.effectsEnabled && !RoadRenderer.turning && !RoadRenderer.clearSky) {
            GameCanvas2.effects.render(g);
        }

        // While running, the HUD draws at once, and the intro state is reset so a later
        // non-running stretch plays the fade again.
        if (instance.running) {
            g.setClip(0, 0, screenWidth, screenHeight);
            this.drawRaceFrame(g, keys);
            fadeStep = 0;
            introDone = false;
        } else {
            // Levels 0 and 4 queue their first dialogue line during the intro and set
            // secondLineFlag.
            if ((GameCanvas2.saveData.levelIndex == 0 || GameCanvas2.saveData.levelIndex == 4) && !this.firstLineFlag && this.popupIndex == -1) {
                this.firstLineFlag = true;
                this.popupIndex = 0;
            }

            if (GameCanvas2.saveData.levelIndex == 0 || GameCanvas2.saveData.levelIndex == 4) {
                this.secondLineFlag = true;
            }

            // Intro: the bars grow 5 px per frame until 30 (six frames). The next frame blocks the
            // thread for 700 ms, and the one after sets introDone. Until then no HUD is drawn.
            if (!introDone) {
                if (fadeStep < 30) {
                    fadeStep += 5;
                } else if (++goCounter < 2) {
                    // This sleep stalls rendering and the simulation for the whole 700 ms.
                    try {
                        Thread.sleep(700L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    fadeStep = 30;
                } else {
                    goCounter = 0;
                    introDone = true;
                    fadeStep = 0;
                }

                // The black bars cover fadeStep px at the bottom and top.
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, screenHeight - fadeStep, screenWidth, fadeStep);
                g.fillRect(0, 0, screenWidth, fadeStep);
            } else {
                g.setClip(0, 0, screenWidth, screenHeight);
                this.drawRaceFrame(g, keys);
            }
        }

        // Either panel-dismiss bit closes an open panel. keys is zeroed so the same press is not
        // read as nitro below, since 65536 is also the nitro bit.
        if (this.panelMode != 0 && ((keys & 65536) != 0 || (keys & 8388608) != 0)) {
            this.panelMode = 0;
            keys = 0;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        // A coasting phase blacks out the screen for nine frames (phaseTick 1 to 9). It then
        // applies the action chosen by type and cuts nitro.
        if (this.player.coasting) {
            ++this.phaseTick;
            if (this.phaseTick > 8) {
                this.phaseTick = 0;
                this.player.coasting = false;
                switch (this.type) {
                    case 0:
                        // Type 0 resumes the speed saved when the prompt began.
                        this.player.speed = this.player.savedSpeed;
                        break;
                    // Type 1 starts the crash run-off. The side comes from the fourth code
                    // character of the active segment, '0' for left and '1' for right, and lateral
                    // is a quarter lane to that side.
                    case 1:
                        crashPlaying = true;
                        this.phaseTick = this.letterboxHeight;
                        this.player.reversing = false;
                        this.player.speed = 30526900L;
                        // Codes are characters: 48 and 49 are '0' and '1', matching the - 48 digit
                        // conversions elsewhere.
                        if (Track.segmentCodes[activeSegment][3] == 48) {
                            this.player.leftSide = true;
                        } else if (Track.segmentCodes[activeSegment][3] == 49) {
                            this.player.leftSide = false;
                        }

                        // For example, a laneStep of 1000 gives 250/4... gives (1000/4)*20 = 5000
                        // to the left side, or -5000 otherwise.
                        this.player.lateral = this.player.leftSide ? this.track.laneStep / 4L * 20L : -this.track.laneStep / 4L * 20L;
                        this.player.restartFlag = true;
                        break;
                    // Type 2 leaves the player at rest in gear 1, centred, with no restart flag.
                    case 2:
                        this.player.restartFlag = false;
                        this.player.speed = 0L;
                        this.player.gear = 1;
                        this.player.lateral = 0L;
                        break;
                    default:
                        break;
                }

                // Any boost is cancelled whenever a coasting phase ends.
                this.player.nitroLevel = 0;
            }

            // Screen is filled black on every coasting frame, including the one that ends it.
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // On the second black frame a restart is queued. Type 1 restarts from the current
            // stage's start and hides that segment's car; type 2 restarts from its end with the
            // car shown.
            if (this.phaseTick == 2) {
                switch (this.type) {
                    case 1:
                        RoadRenderer.setCarVisible(Track.segmentCodes[activeSegment][0] - 48, false);
                        this.player.pendingRestart = true;
                        // segmentStarts hold whole units; multiplying by 1048576 converts them to
                        // fixed-point distance.
                        this.player.restartPos = this.track.segmentStarts[this.stageIndex << 1] * 1048576L;
                        break;
                    case 2:
                        this.player.pendingRestart = true;
                        this.player.lateral = 0L;
                        this.player.restartPos = this.track.segmentStarts[(this.stageIndex << 1) + 1] * 1048576L;
                        RoadRenderer.setCarVisible(Track.segmentCodes[activeSegment][0] - 48, true);
                        break;
                    default:
                        break;
                }
            }
        }

        // The nitro bit is ignored during fork scenes, while Car.flashing is set, or before the
        // slide ends. Keys are cleared whenever the bit is seen, even when no boost fires.
        if (!this.player.braking && !this.player.reversing && !keyPromptPlaying && !crashPlaying && !this.player.braking && !Car.flashing && (keys & 65536) != 0 && this.slideOffset <= 0) {
            GameEngine.clearKeys();
            // A boost needs nitroTimer of at least 400 of 1200, a level below 3, nitro enabled, a
            // racing player and started cars.
            if (this.player.nitroTimer >= 400 && this.player.nitroLevel < 3 && this.nitroEnabled && !this.player.crashed && Car.started) {
                this.player.nitroUsed = 0;
                // Uses are counted per stage: the third grants achievement 4 and the sixth grants
                // 15.
                if (++nitroUseCount >= 3) {
                    this.awardAchievement(4);
                }

                if (nitroUseCount >= 6) {
                    this.awardAchievement(15);
                }

                // Each boost raises the level by one, up to 3.
                ++this.player.nitroLevel;
                this.player.setNitroLevel(this.player.nitroLevel);
            }
        }

        // Deferred popup waits until the boost has ended.
        if (pendingPopup && this.player.nitroLevel == 0) {
            this.showScorePopup((byte) 2);
            pendingPopup = false;
        }

        // End rules run after drawing, so a result set now is drawn on the next frame.
        this.updateRace();
    }

    /**
     * Exchange-sorts rankOrder by progress, best first. It then rebuilds raceIndex (1-based) and
     * the ahead and behind links from that order. Cars still racing gain placement time. Once the
     * player is out, every rival still running gets an estimated result in stageData.subItems and
     * is stopped.
     */
    private void rankCars(long step, boolean unused) {
        // After the inner loop for i, slot i holds the car with the largest key among i to the
        // end.
        for (int i = 0; i < this.carTotal; ++i) {
            for (int j = i + 1; j < this.carTotal; ++j) {
                // aiDisabled cars sort by negated position, so they fall behind every active car
                // at a positive distance.
                long first = this.cars[this.rankOrder[i]].aiDisabled ? -this.cars[this.rankOrder[i]].position2 : this.cars[this.rankOrder[i]].position2;
                long second = this.cars[this.rankOrder[j]].aiDisabled ? -this.cars[this.rankOrder[j]].position2 : this.cars[this.rankOrder[j]].position2;
                // A disabled car at 0 would tie with an active car at 0, so it is pushed to -1.0.
                if (first == 0L && this.cars[this.rankOrder[i]].aiDisabled) {
                    first = -1048576L;
                }

                if (second == 0L && this.cars[this.rankOrder[j]].aiDisabled) {
                    second = -1048576L;
                }

                // Swapping only on a strictly lower key keeps tied cars in their previous order.
                if (first < second) {
                    int swap = this.rankOrder[i];
                    this.rankOrder[i] = this.rankOrder[j];
                    this.rankOrder[j] = swap;
                }
            }

            // placement accumulates fixed-point time for each car not yet crashed.
            if (!this.cars[this.rankOrder[i]].crashed) {
                Car car = this.cars[this.rankOrder[i]];
                car.placement = (int) (car.placement + step);
            }
        }

        // raceIndex 1 is the leader; the leader has no ahead link and the last car no behind link.
        for (int i = 0; i < this.carTotal; ++i) {
            this.cars[this.rankOrder[i]].raceIndex = i + 1;
            this.cars[this.rankOrder[i]].ahead = i - 1 < 0 ? null : this.cars[this.rankOrder[i - 1]];
            this.cars[this.rankOrder[i]].behind = i + 1 >= this.carTotal ? null : this.cars[this.rankOrder[i + 1]];
        }

        // The race clock for estimates stops advancing when the player is out.
        if (!this.player.crashed) {
            this.distanceTravelled = (int) (this.distanceTravelled + step);
        }

        // Estimates are written once per rival, since each estimated rival is marked crashed right
        // after.
        if (this.player.crashed) {
            // estimate finishing results for cars still racing
            for (int i = 0; i < this.carTotal; ++i) {
                if (i != this.playerIndex && !this.cars[i].crashed) {
                    // Time estimate: goal is raceMode*loopLength/20. Remaining distance divided by
                    // half maxSpeed scaled by boostScale gives ms, added to distanceTravelled. For
                    // example, 2.0 left at a speed term of 1.0 gives 2000.
                    if (this.raceMode > 0) {
                        long progress = this.carProgress(i);
                        if (progress < 0L) {
                            progress = 0L;
                        }

                        // Negative progress was clamped to 0 above, so remaining never exceeds the
                        // goal.
                        long goal = this.raceMode * this.track.loopLength / 20L;
                        long remaining = goal - progress;
                        // The >> 20 removes the boostScale fraction bits, leaving a fixed-point
                        // speed.
                        long timeLeft = remaining * 1000L / (this.cars[i].maxSpeed / 2L * this.cars[i].boostScale >> 20);
                        this.stageData.subItems[i][1] = this.distanceTravelled + (int) timeLeft;
                    } else {
                        // Distance estimate: progress plus the distance covered at that speed in
                        // the time left to lapDistanceLimit, stored in whole units.
                        long progress = this.carProgress(i);
                        if (progress < 0L) {
                            progress = 0L;
                        }

                        long timeLeft = this.lapDistanceLimit - this.distanceTravelled;
                        long extra = (this.cars[i].maxSpeed / 2L * this.cars[i].boostScale >> 20) * timeLeft / 1000L;
                        this.stageData.subItems[i][1] = (int) (progress + extra >> 20);
                    }

                    // Stops the rival so later frames keep the stored estimate.
                    this.cars[i].crashed = true;
                }
            }

        }
    }

    /**
     * Progress as reported by Car.getDistance; rankCars uses it for estimates.
     */
    private long carProgress(int i) {
        return this.cars[i].getDistance();
    }

    /**
     * Tests every car pair with boxes along the track (position2 plus or minus half length) and
     * across it (lateral plus or minus half width). On overlap while running, a counted hit
     * damages the other car and may knock it off. Racing pairs are pushed apart, and both targets
     * are then rebuilt from track coordinates.
     */
    private void resolveCollisions(long frameTime) {
        // At difficulty 0, collisions are off during braking, a prompt or the crash run-off.
        if (GameCanvas2.difficulty != 0 || !this.player.braking && !keyPromptPlaying && !crashPlaying) {
            for (int i = 0; i < this.cars.length; ++i) {
                for (int j = i + 1; j < this.cars.length; ++j) {
                    Car a = this.cars[i];
                    Car b;
                    // Null pairs are logged and skipped.
                    if ((b = this.cars[j]) == null || a == null) {
                        System.out.println("   null  ");
                        continue;
                    }

                    // Half length along the track is half of boundExtra plus boundHeight; half
                    // width is half of boundWidth.
                    long halfLengthB = (b.boundExtra + b.boundHeight) / 2L;
                    long halfWidthB = b.boundWidth / 2L;
                    long halfLengthA = (a.boundExtra + a.boundHeight) / 2L;
                    long halfWidthA = a.boundWidth / 2L;
                    // Only the player's box is skewed by its animation frame.
                    long skewA = 0L;
                    if (a == this.player) {
                        // skewTable gives a fixed-point factor for the animation frame, with the
                        // sign taken from animIndex. For example, half width 1.0 and factor 0.25
                        // give a skew of 0.25, shifting the centre by 0.125 and widening the
                        // extent to 1.25.
                        skewA = halfWidthA * Car.skewTable[Math.abs(a.animIndex)] >> 20;
                        if (a.animIndex < 0) {
                            skewA = -skewA;
                        }
                    }

                    long centerA = a.lateral + skewA / 2L;
                    long extentA = halfWidthA + Math.abs(skewA);
                    long skewB = 0L;
                    if (b == this.player) {
                        skewB = halfWidthB * Car.skewTable[Math.abs(b.animIndex)] >> 20;
                        if (b.animIndex < 0) {
                            skewB = -skewB;
                        }
                    }

                    long centerB = b.lateral + skewB / 2L;
                    long extentB = halfWidthB + Math.abs(skewB);
                    long distance;
                    // Distance along wraps on the loop. For example, positions 5 and 95 on a 100
                    // loop give 90, which is more than 50, so 10 is used.
                    if ((distance = Math.abs(a.position2 - b.position2)) > this.track.loopLength / 2L) {
                        distance = this.track.loopLength - distance;
                    }

                    // Both gaps minus the combined extents are negative exactly when the boxes
                    // overlap.
                    long lateralDistance = Math.abs(centerA - centerB);
                    long overlapAlong = distance - (halfLengthA + halfLengthB);
                    long overlapAcross = lateralDistance - (extentA + extentB);
                    // No contact is applied while the stage is not running.
                    if (overlapAlong < 0L && overlapAcross < 0L && instance.running) {
                        Car other = null;
                        // A pair with a type 0 car treats that car as the driver and the other as
                        // the one being hit.
                        if (a.type == 0 || b.type == 0) {
                            Car driver;
                            if (a.type == 0) {
                                driver = a;
                                other = b;
                            } else {
                                driver = b;
                                other = a;
                            }

                            // Contacts with a type 1 car at zero health are skipped, so a
                            // knocked-out rival is not hit again or pushed.
                            if (other == null || other.type == 1 && other.health <= 0) {
                                continue;
                            }

                            boolean hit = false;
                            // A hit counts only when the other car is at least 20 units ahead
                            // (20971520 is 20 << 20). Each counted hit plays a sound, asks for
                            // vibration and bumps both hit counters.
                            if (other.position2 - driver.position2 >= 20971520L) {
                                GameCanvas2.soundManager.play(2, false);
                                ++driver.recentHits;
                                GameCanvas2.vibratePending = true;
                                ++this.hitCount;
                                hit = true;
                                // Damage applies only on difficulty 1.
                                if (GameCanvas2.difficulty == 1) {
                                    other.health -= this.hitDamage;
                                }

                                // At zero health the rival is knocked off with a kind-1 popup:
                                // mode 3 (turnLeft false) when the driver has the smaller lateral,
                                // otherwise mode 2 (turnLeft true).
                                if (driver.lateral < other.lateral) {
                                    if (other.health <= 0) {
                                        this.showScorePopup((byte) 1);
                                        setCarState(other, 3);
                                    }
                                } else if (other.health <= 0) {
                                    this.showScorePopup((byte) 1);
                                    setCarState(other, 2);
                                }
                            }

                            // Spark frame is colorId or colorId + 1 depending on the side the
                            // driver is on.
                            if (driver != null && hit) {
                                if (driver.lateral > other.lateral) {
                                    driver.sparkFrame = driver.colorId + 1;
                                } else {
                                    driver.sparkFrame = driver.colorId;
                                }

                                driver.playEffect(0);
                            }
                        }

                        // Engine output scales the speed change applied in the push below.
                        long engineA = a.getEngineOutput();
                        long engineB = b.getEngineOutput();
                        // Only two cars still racing are pushed; each is marked resetting and
                        // Car.rival records the other car.
                        if (!a.crashed && !b.crashed) {
                            a.resetting = true;
                            b.resetting = true;
                            Car.rival = other;
                            // The along push applies only when the along gap is larger than the
                            // lateral gap.
                            if (distance > lateralDistance) {
                                // A wrapped difference under overtakeWindow means a is just ahead
                                // of b.
                                long diff = (a.position2 - b.position2 + this.track.loopLength) % this.track.loopLength;
                                // overlapAlong is negative, so subtracting it moves a forward. The
                                // car ahead speeds up by 12*engine*frameTime >> 20 and the car
                                // behind slows by the same form.
                                if (diff < this.track.overtakeWindow) {
                                    a.position2 = (a.position2 - overlapAlong + this.track.loopLength) % this.track.loopLength;
                                    b.position2 = (b.position2 + overlapAlong + this.track.loopLength) % this.track.loopLength;
                                    // The speed change scales with frameTime, so it stays the same
                                    // per second at any frame rate.
                                    a.speed += 12L * engineA * frameTime >> 20;
                                    b.speed -= 12L * engineB * frameTime >> 20;
                                } else {
                                    a.position2 = (a.position2 + overlapAlong + this.track.loopLength) % this.track.loopLength;
                                    b.position2 = (b.position2 - overlapAlong + this.track.loopLength) % this.track.loopLength;
                                    a.speed -= 12L * engineA * frameTime >> 20;
                                    b.speed += 12L * engineB * frameTime >> 20;
                                }
                            }

                            // Each car moves three quarters of the lateral overlap away from the
                            // other, so an overlap of 4 opens a gap of 6 between them.
                            if (a.lateral < b.lateral) {
                                a.lateral += overlapAcross * 3L / 4L;
                                b.lateral -= overlapAcross * 3L / 4L;
                            } else {
                                a.lateral -= overlapAcross * 3L / 4L;
                                b.lateral += overlapAcross * 3L / 4L;
                            }
                        }

                        // Targets are rebuilt for every overlapping pair, from position2 and the
                        // lateral passed to positionAt with opposite sign.
                        a.target.copyFrom(this.track.positionAt(a.position2, -a.lateral, a.altitude));
                        b.target.copyFrom(this.track.positionAt(b.position2, -b.lateral, b.altitude));
                    }
                }
            }
        }

    }

    /**
     * Knocks a car out. It clears finished and health, sets offRoad (which removes its position
     * marker) and picks the turn direction: mode 2 left, mode 3 not left, mode 1 unchanged.
     */
    private static void setCarState(Car car, int mode) {
        car.finished = false;
        car.health = 0;
        car.offRoad = true;
        switch (mode) {
            case 1:
                break;
            case 2:
                car.turnLeft = true;
                break;
            case 3:
                car.turnLeft = false;
                break;
            default:
                break;
        }

    }

    /**
     * Draws 3, 2, 1 or the go image at screen centre for tick counts 30 down to 1. Zero and counts
     * above 30 draw nothing. The go image loads on first need and is released at tick 0.
     */
    private void drawCountdown(Graphics g, int ticks) {
        if (ticks > 0 && ticks <= 7) {
            if (this.goImage == null) {
                this.goImage = ResourceStore.loadImage("go");
            }

            g.drawImage(this.goImage, screenWidth >> 1, screenHeight >> 1, 3);
        } else if (ticks > 7 && ticks <= 15) {
            GraphicsUtil.drawImageNumber(g, this.rankingNumImage, "1", screenWidth >> 1, screenHeight >> 1, 3, 10);
        } else if (ticks > 15 && ticks <= 22) {
            GraphicsUtil.drawImageNumber(g, this.rankingNumImage, "2", screenWidth >> 1, screenHeight >> 1, 3, 10);
        } else if (ticks > 22 && ticks <= 30) {
            GraphicsUtil.drawImageNumber(g, this.rankingNumImage, "3", screenWidth >> 1, screenHeight >> 1, 3, 10);
        }

        // Tick 0 only releases the image, so the countdown leaves nothing cached.
        if (ticks == 0 && this.goImage != null) {
            this.goImage = null;
        }

    }

    /**
     * Shows the tutorial panel for panelMode. The first call pauses the race, sets minigameState 1
     * and builds the TipScreen, plus an animation for mode 3. When the TipScreen reports finished,
     * everything is released and the race unpauses.
     */
    private void drawTutorialPanel(Graphics g, int key) {
        // Creation happens once per panel, keyed on tutorialPanel being null.
        if (this.tutorialPanel == null) {
            setPaused(true);
            GameCanvas2.minigameState = 1;
            this.tutorialPanel = new TipScreen(this.panelMode);
            if (this.panelMode == 3) {
                // AnimationLoader calls back into this ImageSource, which maps /panel.anu to
                // /panel.png.
                MeshBuffer data = AnimationLoader.loadAnimation("/panel.anu", true, this);
                this.panelWidget = new SpriteObject(data, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2);
                this.panelWidget.setSequence(0);
                this.panelWidget.loop = 0;
            }
        }

        this.tutorialPanel.paint(g, key);
        // Mode 3's animation is drawn at a fixed spot per layout and advanced once per frame.
        if (this.panelMode == 3) {
            int x = 75;
            int y = 105;
            if (GameCanvas2.screenWidth == 360) {
                x = 269;
                y = 202;
            }

            this.panelWidget.drawAt(g, x, y);
            this.panelWidget.advance();
        }

        // Unpausing through setPaused also sets Car.started.
        if (this.tutorialPanel.finished) {
            this.tutorialPanel = null;
            if (this.panelMode == 3) {
                this.panelWidget = null;
            }

            GameCanvas2.minigameState = -1;
            setPaused(false);
        }

    }

    /**
     * Shows the dialogue line for popupIndex. The first call pre-renders a full-width text strip
     * and a 120x33 head strip. The text then slides in for 14 frames, holds through frame 40 and
     * slides out through 55. From 57 the images are released and popupIndex returns to -1 so the
     * next trigger can fire. The timer stops while paused.
     */
    private void drawAwardTip(Graphics g) {
        int headY = 7;
        if (GameCanvas2.screenWidth == 360) {
            headY = 100;
        }

        // Strips are built only once per line, keyed on the head image.
        if (this.awardTipImage == null) {
            MeshBuffer data = AnimationLoader.loadAnimation("/UI_AwardTips.anu", true, this);
            SpriteObject tipBg = new SpriteObject(data, screenWidth / 2, screenHeight / 2);
            tipBg.setSequence(0);
            tipBg.loop = -1;
            // Strip is 28 px tall; the tip background is drawn shifted by tipOffset so the right
            // band lands inside it.
            this.awardTextImage = Image.createImage(screenWidth, 28);
            Graphics textGraphics = this.awardTextImage.getGraphics();
            int tipOffset = 146;
            if (GameCanvas2.screenWidth == 360) {
                tipOffset = 306;
            }

            tipBg.x = screenWidth / 2;
            tipBg.y = screenHeight / 2 - tipOffset;
            tipBg.paint(textGraphics);
            // Text is centred with BitmapFont.stringWidth and drawn in colour 16777215.
            GameCanvas2.textRenderer.drawShadowedText(textGraphics, dialogTexts[GameCanvas2.saveData.levelIndex][this.popupIndex], screenWidth / 2 - BitmapFont.stringWidth(dialogTexts[GameCanvas2.saveData.levelIndex][this.popupIndex]) / 2, 4, screenWidth, 28, false, 16777215);
            this.awardTextHeight = this.awardTextImage.getHeight();
            MeshBuffer headData = AnimationLoader.loadAnimation("/UI_HeadBg.anu", true, this);
            SpriteObject headBg = new SpriteObject(headData, screenWidth / 2, screenHeight / 2);
            headBg.setSequence(0);
            headBg.loop = -1;
            int headOffsetX = 58;
            int headOffsetY = 143;
            if (GameCanvas2.screenWidth == 360) {
                headOffsetX = 120;
                headOffsetY = 304;
            }

            // Head strip is 120x33; the head art is drawn right-aligned (anchor 24) at its right
            // edge.
            this.awardTipImage = Image.createImage(120, 33);
            Graphics headGraphics = this.awardTipImage.getGraphics();
            headBg.x = screenWidth / 2 - headOffsetX;
            headBg.y = screenHeight / 2 - headOffsetY;
            headBg.paint(headGraphics);
            this.awardHeadWidth = this.awardTipImage.getWidth();
            // headIndexTable picks small_head1 to small_head6 for this level and line.
            headGraphics.drawImage(ResourceStore.loadImage("small_head" + headIndexTable[GameCanvas2.saveData.levelIndex][this.popupIndex]), this.awardHeadWidth, 0, 24);
        }

        // Paused frames still draw the strip where it is but do not advance it.
        if (!paused) {
            ++this.awardTipTimer;
        }

        // During the slide-in the text moves slideStep px per frame from off the left, and the
        // head moves half as fast from the right. For example, slideStep 10 at frame 14 puts the
        // text at 140 - screenWidth.
        if (this.awardTipTimer < 15) {
            g.drawImage(this.awardTextImage, -screenWidth + this.awardTipTimer * this.slideStep, screenHeight / 2 - this.awardTextHeight / 2, 20);
            g.drawImage(this.awardTipImage, screenWidth - this.awardTipTimer * this.slideStep / 2, headY, 20);
        }

        // Frames 15 to 40 hold both strips in place.
        if (this.awardTipTimer >= 15 && this.awardTipTimer <= 40) {
            g.drawImage(this.awardTextImage, 0, screenHeight / 2 - this.awardTextHeight / 2, 20);
            g.drawImage(this.awardTipImage, screenWidth - this.awardHeadWidth, headY, 20);
        }

        // Frames 41 to 55 slide both strips out to the right.
        if (this.awardTipTimer <= 55 && this.awardTipTimer > 40) {
            g.drawImage(this.awardTextImage, (this.awardTipTimer - 40) * this.slideStep, screenHeight / 2 - this.awardTextHeight / 2, 20);
            g.drawImage(this.awardTipImage, screenWidth - this.awardHeadWidth + (this.awardTipTimer - 40) * this.slideStep / 2, headY, 20);
        }

        // Frame 56 draws both at x = screenWidth, fully off screen.
        if (this.awardTipTimer == 56) {
            g.drawImage(this.awardTextImage, screenWidth, screenHeight / 2 - this.awardTextHeight / 2, 20);
            g.drawImage(this.awardTipImage, screenWidth, headY, 20);
        }

        // Reset happens on the frame after 56.
        if (this.awardTipTimer > 56) {
            this.awardTipTimer = 0;
            this.awardTextImage = null;
            this.awardTipImage = null;
            this.popupIndex = -1;
        }

    }

    /**
     * Draws the HUD and runs the gameplay steps tied to it: the start countdown, the result image,
     * banners and popups, overtake counting, the fork prompt and its input, the crash scene, the
     * letterbox or gauge, nitro bar, timer, background slide, pause icon, dialogue and tutorial
     * panel.
     */
    private void drawRaceFrame(Graphics g, int key) {
        // The countdown runs for difficulties other than 0; difficulty 0 uses slideOffset instead.
        if (GameCanvas2.difficulty != 0 && this.countdownTicks > 0) {
            int ticks = this.countdownTicks;
            this.drawCountdown(g, ticks);
            // Paused frames keep showing the same number.
            if (!paused) {
                ticks = --this.countdownTicks;
            }

            // At 0 the cars start, and levels 0 and 2 open panels 5 and 7.
            if (ticks == 0) {
                Car.started = true;
                this.goImage = null;
                this.pausedFlag = true;
                if (GameCanvas2.saveData.levelIndex == 0) {
                    this.panelMode = 5;
                } else if (GameCanvas2.saveData.levelIndex == 2) {
                    this.panelMode = 7;
                }
            }
        }

        // The result image loads once resultState is decided; while it is -1 nothing is drawn.
        if (this.player.crashed) {
            if (this.resultImage == null) {
                if (this.resultState == 1) {
                    this.resultImage = ResourceStore.loadImage("lose");
                } else if (this.resultState == 0) {
                    this.resultImage = ResourceStore.loadImage("win");
                }
            }

            if (this.resultImage != null) {
                g.drawImage(this.resultImage, screenWidth >> 1, screenHeight >> 2, 3);
            }
        }

        // The shake offset of this frame is undone for the overlays, and the offsets are zeroed.
        if (this.player.nitroLevel != 0 || this.stopped) {
            g.translate(-GameCanvas2.shakeX, -GameCanvas2.shakeY);
            GameCanvas2.shakeX = 0;
            GameCanvas2.shakeY = 0;
        }

        // Banners and popups draw before the HUD branch, so the gauge and nitro bar draw on top of
        // them.
        this.drawAchievementPopup(g);
        this.drawScorePopups(g);
        // Every 45 drift ticks gives a kind-3 popup and restarts the count.
        if (this.player.driftTicks >= 45) {
            this.player.driftTicks = 0;
            this.showScorePopup((byte) 3);
        }

        // The whole gauge, nitro and prompt block needs nitroEnabled; at difficulty 0 it stays
        // hidden until a nitro segment turns it on.
        if (this.nitroEnabled) {
            // slideOffset doubles as the difficulty-0 countdown: 30 shows 3, and it runs down to
            // go.
            this.drawCountdown(g, this.slideOffset);
            // Moving up any number of places in one frame counts as one overtake and one popup.
            if (this.player.raceIndex < this.prevPlace) {
                ++this.overtakeCount;
                if (this.overtakeCount == 4) {
                    this.awardAchievement(8);
                    this.overtakeCount = 0;
                }

                this.showScorePopup((byte) 0);
            }

            // Saved after the check, so the next frame compares with this frame's place.
            this.prevPlace = this.player.raceIndex;
            // Fork prompt: a correct key passes the prompt (or advances to its next key), and any
            // other key fails it.
            if (keyPromptPlaying) {
                this.drawKeyPrompt(g);
                // Keys are read only from the third prompt frame on, so presses in the first
                // frames neither pass nor fail.
                if (this.phaseTick >= 3) {
                    // keyWaitCode is the mask for the digit on screen.
                    if ((key & this.keyWaitCode) != 0) {
                        key = 0;
                        GameEngine.clearKeys();
                        // promptKeyCount 1 passes on one correct key, 2 needs a second random key,
                        // and 3 needs three. A pass restores savedSpeed, queues a restart at the
                        // active stage start, resets the road renderer, shows the segment's car,
                        // and raises the next prompt's count (1, then 2, then 3, staying at 3).
                        switch (this.promptKeyCount) {
                            case 1:
                                this.phaseTick = this.letterboxHeight;
                                keyPromptPlaying = false;
                                this.player.pendingRestart = true;
                                // activeSegment << 1 indexes that segment's start in
                                // segmentStarts, converted to fixed point.
                                this.player.restartPos = Track.segmentStarts[activeSegment << 1] * 1048576L;
                                RoadRenderer.reset(this.trackEventIndex);
                                this.mainTrackActive = false;
                                this.player.speed = this.player.savedSpeed;
                                this.type = 0;
                                this.player.reversing = false;
                                this.keyImage = null;
                                this.keyNumImage = null;
                                this.lineImages = null;
                                this.keyFrame = 0;
                                RoadRenderer.setCarVisible(Track.segmentCodes[activeSegment][0] - 48, true);
                                // The next prompt will ask for two keys.
                                this.promptKeyCount = 2;
                                ++this.comboCount;
                                break;
                            case 2:
                                // First of two keys: a new random key is picked and the timeout
                                // restarts.
                                if (this.answeringFirstKey) {
                                    this.phaseTick = 0;
                                    this.keyWaitCode = this.pickRandomKey();
                                    this.keyPromptActive = true;
                                    this.answeringFirstKey = false;
                                    break;
                                }

                                // Second key passes the prompt, and the flags go back for the next
                                // prompt.
                                this.phaseTick = this.letterboxHeight;
                                keyPromptPlaying = false;
                                this.player.pendingRestart = true;
                                this.player.restartPos = Track.segmentStarts[activeSegment << 1] * 1048576L;
                                RoadRenderer.reset(this.trackEventIndex);
                                this.mainTrackActive = false;
                                this.player.speed = this.player.savedSpeed;
                                this.type = 0;
                                this.player.reversing = false;
                                this.keyImage = null;
                                this.keyNumImage = null;
                                this.lineImages = null;
                                this.keyFrame = 0;
                                RoadRenderer.setCarVisible(Track.segmentCodes[activeSegment][0] - 48, true);
                                this.promptKeyCount = 3;
                                this.answeringFirstKey = true;
                                this.answeringSecondKey = false;
                                this.answeringThirdKey = false;
                                ++this.comboCount;
                                break;
                            // Three-key prompts step through the answering flags, picking a new
                            // key and restarting the timeout at each step.
                            case 3:
                                if (this.answeringFirstKey) {
                                    this.phaseTick = 0;
                                    this.keyWaitCode = this.pickRandomKey();
                                    this.keyPromptActive = true;
                                    this.answeringFirstKey = false;
                                    this.answeringSecondKey = true;
                                    this.answeringThirdKey = false;
                                    break;
                                }

                                if (this.answeringSecondKey) {
                                    this.phaseTick = 0;
                                    this.keyWaitCode = this.pickRandomKey();
                                    this.keyPromptActive = true;
                                    this.answeringSecondKey = false;
                                    this.answeringThirdKey = true;
                                    break;
                                }

                                // Third key passes the prompt; the count stays at 3.
                                if (this.answeringThirdKey) {
                                    this.phaseTick = this.letterboxHeight;
                                    keyPromptPlaying = false;
                                    this.player.pendingRestart = true;
                                    this.player.restartPos = Track.segmentStarts[activeSegment << 1] * 1048576L;
                                    RoadRenderer.reset(this.trackEventIndex);
                                    this.mainTrackActive = false;
                                    this.player.speed = this.player.savedSpeed;
                                    this.type = 0;
                                    this.player.reversing = false;
                                    this.keyImage = null;
                                    this.lineImages = null;
                                    this.keyNumImage = null;
                                    this.keyFrame = 0;
                                    RoadRenderer.setCarVisible(Track.segmentCodes[activeSegment][0] - 48, true);
                                    this.answeringThirdKey = false;
                                    ++this.comboCount;
                                    this.promptKeyCount = 3;
                                }
                                break;
                            default:
                                break;
                        }

                        // The fourth passed prompt grants achievement 9 and the combo count
                        // restarts.
                        if (this.comboCount == 4) {
                            this.awardAchievement(9);
                            this.comboCount = 0;
                        }
                    } else if (key != 0) {
                        // A wrong key fails the prompt: a type-1 coasting blackout leads to the
                        // crash run-off, and the next prompt drops back to one key.
                        this.phaseTick = 0;
                        this.player.coasting = true;
                        this.type = 1;
                        keyPromptPlaying = false;
                        this.phaseTick = 0;
                        this.keyImage = null;
                        this.keyNumImage = null;
                        this.lineImages = null;
                        this.keyFrame = 0;
                        this.promptKeyCount = 1;
                        key = 0;
                        GameEngine.clearKeys();
                    }
                }
            }

            // Crash scene: the animation picks its side from leftSide. Once speed is at most
            // 10526900, or the player is within 100 units of the stage's end, the car is pinned at
            // speed 5526900 and the crash animation plays over it.
            if (crashPlaying) {
                if (this.player.leftSide) {
                    this.player.crashAnim.setAnimation(0);
                } else {
                    this.player.crashAnim.setAnimation(1);
                }

                // 104857600 is 100 << 20, measured back from the stage end.
                if (this.player.speed <= 10526900L || this.player.position2 >= this.track.segmentStarts[(this.stageIndex << 1) + 1] * 1048576L - 104857600L) {
                    this.phaseTick = 0;
                    this.stopped = true;
                    this.player.speed = 5526900L;
                    if (this.stopped) {
                        this.player.crashAnim.paint(g, this.player.screenX, this.player.screenY);
                        // When the animation ends, a type-2 blackout restarts the player from
                        // rest. Car.flashing is set and crashedAtFork records the crash.
                        if (this.player.crashAnim.finished) {
                            crashPlaying = false;
                            this.player.coasting = true;
                            this.type = 2;
                            this.phaseTick = 0;
                            this.player.pendingRestart = false;
                            Car.flashing = true;
                            this.stopped = false;
                            this.player.restartFlag = false;
                            this.crashedAtFork = true;
                        }
                    }
                }
            }

            // Braking marks a fork scene: letterbox bars are drawn, plus road lines unless the
            // crash run-off is playing.
            if (this.player.braking) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, this.letterboxHeight);
                g.fillRect(0, screenHeight - this.letterboxHeight, screenWidth, this.letterboxHeight);
                if (!crashPlaying) {
                    RoadRenderer.drawRoadLines(g);
                }
            } else if (!this.player.reversing) {
                // Levels 4 and 11 draw their bottom image fixed at the bottom.
                if (GameCanvas2.saveData.levelIndex == 4 || GameCanvas2.saveData.levelIndex == 11) {
                    g.drawImage(this.backgroundBottomImage, 0, this.backgroundBottomY, 36);
                }

                // The gauge also advances slideOffset, which the markers then read for their
                // offset.
                this.drawSpeedometer(g, key);
                this.drawPositionMarkers(g, screenWidth * 15 >> 4, screenHeight >> 3, 200 * screenHeight / 320);
                // Anchor 36 places the tank by its bottom-left corner at the screen bottom.
                g.drawImage(this.nitroTankImage, 0, screenHeight, 36);
                // The bar is drawn by clipping the image to nitroTimer/1200 of its width; for
                // example, 600 shows half.
                if (this.player.nitroLevel == 0) {
                    if (this.lastNitroFrame != 0) {
                        this.lastNitroFrame = 0;
                    }

                    g.setClip(this.nitroX, this.nitroY, nitroWidth * this.player.nitroTimer / 1200, nitroHeight);
                    g.drawImage(this.nitroImage, this.nitroX, this.nitroY, 20);
                    this.nitroDisplayValue = this.player.nitroTimer;
                } else {
                    // During a boost, the boost image shows the full timer, and the base image on
                    // top shows the snapshot, which is 400 below the timer when taken.
                    g.setClip(this.nitroX, this.nitroY, nitroWidth * this.player.nitroTimer / 1200, nitroHeight);
                    g.drawImage(this.nitro1Image, this.nitroX, this.nitroY, 20);
                    if (this.lastNitroFrame != this.player.nitroLevel) {
                        this.nitroDisplayValue = this.player.nitroTimer - 400;
                        this.lastNitroFrame = this.player.nitroLevel;
                    }

                    g.setClip(this.nitroX, this.nitroY, nitroWidth * this.nitroDisplayValue / 1200, nitroHeight);
                    g.drawImage(this.nitroImage, this.nitroX, this.nitroY, 20);
                }

                g.setClip(0, 0, screenWidth, screenHeight);
                // A full bar blinks the highlight, toggled every 10 phaseTick frames.
                if (this.player.nitroTimer == 1200) {
                    ++this.phaseTick;
                    if (this.phaseTick % 10 == 0) {
                        this.blinkOn = !this.blinkOn;
                    }

                    if (this.blinkOn) {
                        g.drawImage(this.nitro2Image, this.nitroX, this.nitroY, 20);
                    }
                }

                // Each spark rises 1 px per frame, zig-zagging by flipping its dx. It is freed
                // once it reaches the bar top or passes 10 px short of the filled width, then
                // respawns along the bar bottom at a random x.
                for (int i = 0; i < this.sparkX.length; ++i) {
                    if (this.sparkX[i] == 0) {
                        this.sparkX[i] = MathUtil.randomInRange(this.nitroX + 5, this.nitroX + nitroWidth);
                        this.sparkY[i] = this.nitroY + nitroHeight - 3;
                        this.sparkDX[i] = MathUtil.randomInRange(-1, 1);
                    }

                    // The fill edge uses nitroDisplayValue, so sparks stay over the inner bar.
                    if (this.sparkX[i] < this.nitroX + nitroWidth * this.nitroDisplayValue / 1200 - 10 && this.sparkY[i] > this.nitroY) {
                        g.setColor(16766976);
                        g.fillRect(this.sparkX[i], this.sparkY[i], 2, 2);
                        this.sparkX[i] -= this.sparkDX[i];
                        this.sparkY[i]--;
                        this.sparkDX[i] = -this.sparkDX[i];
                    } else {
                        this.sparkX[i] = 0;
                    }
                }
            }

            // The timer advances only when this branch runs, which at difficulty 0 means once
            // nitro is on.
            this.updateTimer(g, GameEngine.frameTime);
        }

        // Outside braking and prompts, the bottom image slides and the pause icon is drawn.
        if (!this.player.braking && !keyPromptPlaying) {
            g.setClip(0, 0, screenWidth, screenHeight);
            // These levels slide their bottom image away 2 px per frame after the HUD slide, and
            // release it 20 px past the bottom.
            if ((GameCanvas2.saveData.levelIndex == 3 || GameCanvas2.saveData.levelIndex == 6 || GameCanvas2.saveData.levelIndex == 13) && this.backgroundBottomImage != null) {
                if (this.slideOffset == 0) {
                    this.backgroundBottomY += 2;
                }

                g.drawImage(this.backgroundBottomImage, 0, this.backgroundBottomY, 36);
                if (this.backgroundBottomY >= screenHeight + 20) {
                    this.backgroundBottomImage = null;
                }
            }

            // Pause icon is drawn at the bottom-left, 2 px in.
            g.drawImage(this.pauseImage, 2, screenHeight, 36);
        }

        // GameCanvas2.resultKind 2 hides dialogue lines.
        if (GameCanvas2.resultKind != 2 && this.popupIndex != -1) {
            this.drawAwardTip(g);
        }

        // Panels show only on levels up to 7, and only after the start sequence: the slide at
        // difficulty 0, the countdown otherwise.
        if (GameCanvas2.resultKind != 2 && GameCanvas2.saveData.levelIndex <= 7 && this.panelMode != 0 && (GameCanvas2.difficulty == 0 && this.slideOffset == 0 || GameCanvas2.difficulty != 0 && this.countdownTicks == 0)) {
            this.drawTutorialPanel(g, key);
        }

    }

    /**
     * While keyPromptActive, counts the timeout and draws the prompt scene: letterbox bars, five
     * streaks, the key to press and the sign. If no answer arrives within (code digit)*30 frames,
     * the prompt fails the same way as a wrong key.
     */
    private void drawKeyPrompt(Graphics g) {
        if (this.keyPromptActive) {
            if (!paused) {
                ++this.phaseTick;
            }

            // The second code character of the active segment is a digit; for example, '2' allows
            // 60 frames.
            if (this.phaseTick > (Track.segmentCodes[activeSegment][1] - 48) * 30) {
                this.phaseTick = 0;
                this.type = 1;
                keyPromptPlaying = false;
                this.player.coasting = true;
                this.keyImage = null;
                this.keyNumImage = null;
                this.lineImages = null;
                this.keyFrame = 0;
                this.promptKeyCount = 1;
            }

            // Bars use letterboxHeight, the same height as the braking letterbox.
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, this.letterboxHeight);
            g.fillRect(0, screenHeight - this.letterboxHeight, screenWidth, this.letterboxHeight);
            // Streak images and positions are set up once per prompt; every exit path clears
            // lineImages.
            if (this.lineImages == null) {
                this.lineImages = new Image[3];

                for (int i = 0; i < this.lineImages.length; ++i) {
                    this.lineImages[i] = ResourceStore.loadImage("line_" + (i + 1));
                }

                // The first two streaks start in the top bar and the rest in the bottom bar, at
                // random rows 0 to letterboxHeight - 6 inside the bar.
                for (int i = 0; i < this.lineState.length; ++i) {
                    this.lineState[i][0] = GameCanvas2.screenWidth;
                    if (i < 2) {
                        this.lineState[i][1] = Math.abs(this.random.nextInt() % (this.letterboxHeight - 5));
                    } else {
                        this.lineState[i][1] = screenHeight - this.letterboxHeight + Math.abs(this.random.nextInt() % (this.letterboxHeight - 5));
                    }
                }
            }

            // A streak at the right edge picks a new image type 1 to 3 and speed. Type 1 moves at
            // 3x and type 2 at 2x a random base of 1 to 25, while type 3 moves at the base; for
            // example, base 10 with type 1 gives 30 px per frame.
            for (int i = 0; i < this.lineState.length; ++i) {
                if (this.lineState[i][0] == GameCanvas2.screenWidth) {
                    this.lineType[i] = 1 + Math.abs(this.random.nextInt() % 3);
                    int base = 1 + Math.abs(this.random.nextInt() % 25);
                    if (this.lineType[i] == 1) {
                        this.lineSpeed[i] = base * 3;
                    } else if (this.lineType[i] == 2) {
                        this.lineSpeed[i] = base << 1;
                    } else if (this.lineType[i] == 3) {
                        this.lineSpeed[i] = base;
                    }
                }

                // Streaks move left by their speed after drawing.
                g.drawImage(this.lineImages[this.lineType[i] - 1], this.lineState[i][0], this.lineState[i][1], 20);
                this.lineState[i][0] -= this.lineSpeed[i];
                // A streak fully off the left edge returns to the right edge at a new row in its
                // own bar.
                if (this.lineState[i][0] <= -this.lineImages[this.lineType[i] - 1].getWidth()) {
                    this.lineState[i][0] = GameCanvas2.screenWidth;
                    if (i < 2) {
                        this.lineState[i][1] = Math.abs(this.random.nextInt() % (this.letterboxHeight - 5));
                    } else {
                        this.lineState[i][1] = screenHeight - this.letterboxHeight + Math.abs(this.random.nextInt() % (this.letterboxHeight - 5));
                    }
                }
            }

            // The key icon sits 23 px above the screen bottom, centred.
            this.drawKeyIndicator(g, this.currentKey, screenWidth >> 1, screenHeight - 23);
            if (this.signImage == null) {
                this.signImage = ResourceStore.loadImage("sign");
            }

            g.drawImage(this.signImage, screenWidth >> 1, 30, 3);
        }

    }

    /**
     * Draws the key icon frame at x,y and the digit on top. The key and digit images load on first
     * use and are released with the prompt.
     */
    private void drawKeyIndicator(Graphics g, int key, int x, int y) {
        if (this.keyImage == null) {
            this.keyImage = ResourceStore.loadImage("key");
            this.keyNumImage = ResourceStore.loadImage("key_num");
        }

        // the key sheet holds three frames; the first two alternate
        int frame;
        if (this.keyFrame > 0 && this.keyFrame <= 5) {
            frame = 0;
        } else if (this.keyFrame > 5 && this.keyFrame <= 11) {
            frame = 1;
        } else {
            frame = 0;
            this.keyFrame = 0;
        }

        // Frame 0 is used for counter values 1 to 5 and frame 1 for 6 to 11. Any other value shows
        // frame 0 and restarts the counter.
        GraphicsUtil.drawImageClipped(g, x, y, this.keyImage, this.keyImage.getWidth() / 3 * frame, 0, this.keyImage.getWidth() / 3, this.keyImage.getHeight(), 3);
        ++this.keyFrame;
        // The digit is currentKey, which pickRandomKey turns from 5 into 2.
        GraphicsUtil.drawImageNumber(g, this.keyNumImage, "" + key, x, y, 3, 10);
    }

    /**
     * Grants an achievement the first time. While a fork scene or the HUD slide runs, the call
     * does nothing and leaves the flag clear, so the award can come later. On first grant it sets
     * the flag, adds the reward to gears and queues a banner entry {index, 0}.
     */
    private void awardAchievement(int index) {
        if (!this.player.braking && !this.stopped && !keyPromptPlaying && this.slideOffset <= 0) {
            // An already-set flag makes repeat calls do nothing.
            if (GameData.awardFlags[index] == 0) {
                GameData.awardFlags[index] = 1;
                GameCanvas2.saveData.gears += achievementRewards[index];
                int[] entry = new int[2];
                entry[0] = index;
                this.awardQueue.addElement(entry);
            }

        }
    }

    /**
     * Queues a score popup of kind at slot popupCount with text "+" plus its points, and records
     * totalScore in lastPopupScore. It is blocked during fork scenes and the HUD slide, like
     * awardAchievement.
     */
    private void showScorePopup(byte kind) {
        if (!this.player.braking && !this.stopped && !keyPromptPlaying && this.slideOffset <= 0) {
            this.lastPopupScore = GameCanvas2.totalScore;
            // Points reach totalScore only when the popup finishes its flight in drawScorePopups.
            this.popupTexts[this.popupCount] = "+" + popupScores[kind];
            this.popupKind[this.popupCount] = kind;
            ++this.popupCount;
        }
    }

    /**
     * Animates live popups by age. Ages 0 to 19 rise beside their label near three quarters of the
     * screen height; age 20 fixes a ten-step flight toward the score counter; 21 to 29 fly; 30
     * credits the points and retires the popup. Ages stop while paused.
     */
    private void drawScorePopups(Graphics g) {
        // Once the head has caught up with the count, both return to 0 so slots are reused from
        // the start.
        if (this.popupHead >= this.popupCount) {
            this.popupCount = 0;
            this.popupHead = 0;
        } else {
            for (int i = this.popupHead; i < this.popupCount; ++i) {
                // The popup rises 1 px per frame of age.
                if (this.popupAge[i] < 20) {
                    GraphicsUtil.drawImageNumber(g, this.speedNumImage, this.popupTexts[i], (screenWidth >> 1) + 10, (screenHeight * 3 >> 2) - this.popupAge[i], 3, 11);
                    g.drawImage(this.scoreLabelImages[this.popupKind[i]], (screenWidth >> 1) - 20, (screenHeight * 3 >> 2) - this.popupAge[i], 3);
                } else if (this.popupAge[i] == 20) {
                    // Flight steps are a tenth of the distance to the counter at (200 or 305, 15).
                    // For example, on a 240-wide screen x goes from 130 with a step of 7.
                    int targetX = 200;
                    if (GameCanvas2.screenWidth == 360) {
                        targetX = 305;
                    }

                    // Integer steps truncate, so the flight can stop a few pixels short of the
                    // counter.
                    this.popupDX[i] = (targetX - ((screenWidth >> 1) + 10)) / 10;
                    this.popupDY[i] = (15 - ((screenHeight * 3 >> 2) - this.popupAge[i])) / 10;
                    this.popupX[i] = (screenWidth >> 1) + 10;
                    this.popupY[i] = (screenHeight * 3 >> 2) - this.popupAge[i];
                    GraphicsUtil.drawImageNumber(g, this.speedNumImage, this.popupTexts[i], this.popupX[i], this.popupY[i], 3, 11);
                } else if (this.popupAge[i] > 20 && this.popupAge[i] < 30) {
                    // Ages 21 to 29 move the popup along its flight.
                    this.popupX[i] += this.popupDX[i];
                    this.popupY[i] += this.popupDY[i];
                    GraphicsUtil.drawImageNumber(g, this.speedNumImage, this.popupTexts[i], this.popupX[i], this.popupY[i], 3, 11);
                } else if (this.popupAge[i] == 30) {
                    // Credits the points once, advances the head past this popup and resets its
                    // age.
                    GameCanvas2.totalScore += popupScores[this.popupKind[i]];
                    GameCanvas2.scores[this.popupKind[i]] += popupScores[this.popupKind[i]];
                    ++this.popupHead;
                    this.popupAge[i] = 0;
                }

                // The retired popup's age is bumped too, but it is outside the live range from the
                // next frame on.
                if (!paused) {
                    ++this.popupAge[i];
                }
            }

        }
    }

    /**
     * Shows the head of awardQueue as a banner with the same timing as drawAwardTip: slide in,
     * hold to frame 40, slide out to 55, and remove after 56. The next queued award starts on the
     * following frame.
     */
    private void drawAchievementPopup(Graphics g) {
        if (this.awardQueue.size() > 0) {
            int[] entry = (int[]) this.awardQueue.firstElement();
            int index = entry[0];
            // The second int marks the entry as shown; the banner timing uses awardTipTicks, not
            // this flag.
            if (entry[1] == 0) {
                entry[1] = 1;
            }

            // Banner image is rebuilt for each award, since it is cleared at the end of each.
            if (this.achievementImage == null) {
                MeshBuffer data = AnimationLoader.loadAnimation("/UI_AwardTips.anu", true, this);
                SpriteObject tipBg = new SpriteObject(data, screenWidth / 2, screenHeight / 2);
                tipBg.setSequence(0);
                tipBg.loop = -1;
                this.achievementImage = Image.createImage(screenWidth, 28);
                Graphics imageGraphics = this.achievementImage.getGraphics();
                int tipOffset = 146;
                if (GameCanvas2.screenWidth == 360) {
                    tipOffset = 306;
                }

                tipBg.x = screenWidth / 2;
                tipBg.y = screenHeight / 2 - tipOffset;
                tipBg.paint(imageGraphics);
                // Text starts at x 40, or 80 on 360-wide screens, where banners also slide 15 px
                // per frame.
                int textX = 40;
                if (GameCanvas2.screenWidth == 360) {
                    textX = 80;
                    this.slideStep = 15;
                }

                // Banner text is the achievement name, then a fixed line in colour 16567309 at
                // +60, then a prefix with the reward amount at +120.
                GameCanvas2.textRenderer.drawShadowedText(imageGraphics, achievementNames[index], textX, 4, 60, 28, false, 16777215);
                GameCanvas2.textRenderer.drawShadowedText(imageGraphics, "\u76ee\u6807\u8fbe\u6210\uff01", textX + 60, 4, 80, 28, false, 16567309);
                GameCanvas2.textRenderer.drawShadowedText(imageGraphics, "\u8363\u8a89+" + achievementRewards[index], textX + 120, 4, 80, 28, false, 16777215);
            }

            if (!paused) {
                ++this.awardTipTicks;
            }

            // Slide-in starts off the left edge at the image's own width.
            if (this.awardTipTicks < 15) {
                g.drawImage(this.achievementImage, -this.achievementImage.getWidth() + this.awardTipTicks * this.slideStep, screenHeight / 2 - this.achievementImage.getHeight() / 2, 20);
            }

            if (this.awardTipTicks >= 15 && this.awardTipTicks <= 40) {
                g.drawImage(this.achievementImage, 0, screenHeight / 2 - this.achievementImage.getHeight() / 2, 20);
            }

            if (this.awardTipTicks <= 55 && this.awardTipTicks > 40) {
                g.drawImage(this.achievementImage, (this.awardTipTicks - 40) * this.slideStep, screenHeight / 2 - this.achievementImage.getHeight() / 2, 20);
            }

            if (this.awardTipTicks == 56) {
                g.drawImage(this.achievementImage, screenWidth, screenHeight / 2 - this.achievementImage.getHeight() / 2, 20);
            }

            // Removes the entry by identity and resets the timer, so a banner for the same index
            // queued later plays separately.
            if (this.awardTipTicks > 56) {
                this.awardQueue.removeElement(entry);
                this.awardTipTicks = 0;
                this.achievementImage = null;
            }

        }
    }

    /**
     * Draws the progress line at the right edge and one marker per car not knocked off, placed by
     * progress out of finishDistance - trackLength. The player's marker is drawn last, so it stays
     * on top of the others.
     */
    private void drawPositionMarkers(Graphics g, int x, int y, int height) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int bottom = 0;
        // Marker and icon images load once and are kept until unload.
        if (this.lineImage == null) {
            this.lineImage = ResourceStore.loadImage("line.png");
            this.targetPosImage = ResourceStore.loadImage("pos_target.png");
            this.playerPosImage = ResourceStore.loadImage("pos_p.png");
            this.aiPosImage = ResourceStore.loadImage("pos_ai.png");
            this.targetPosImage.getWidth();
            this.targetPosHeight = this.targetPosImage.getHeight();
            this.playerPosImage.getWidth();
            this.playerPosHeight = this.playerPosImage.getHeight();
            this.aiPosImage.getWidth();
            this.aiPosHeight = this.aiPosImage.getHeight();
            this.carIcons = new Image[this.carTotal];
            // When resultKind is 1, only two icons load: t0 for the player and the
            // DeathRaceScreen.raceNumber icon for the rival.
            if (GameCanvas2.resultKind != 1) {
                for (int i = 0; i < this.carIcons.length; ++i) {
                    if (i == 1 && GameCanvas2.saveData.levelIndex == 6) {
                        this.carIcons[1] = ResourceStore.loadImage("t4");
                    } else if (i == 1 && GameCanvas2.saveData.levelIndex == 7) {
                        this.carIcons[1] = ResourceStore.loadImage("t6");
                    } else {
                        this.carIcons[i] = ResourceStore.loadImage("t" + i);
                    }
                }
            } else {
                this.carIcons[0] = ResourceStore.loadImage("t0");
                this.carIcons[1] = ResourceStore.loadImage("t" + DeathRaceScreen.raceNumber);
            }
        }

        // The line's own size replaces the passed x and height. It follows slideOffset, and the
        // last 23 px are kept out of the marker range.
        if (this.lineImage != null) {
            height = this.lineImage.getHeight();
            int width = this.lineImage.getWidth();
            x = screenWidth - width - 2 + this.slideOffset;
            bottom = y + height;
            height -= 23;
        }

        g.drawImage(this.lineImage, x, y, 20);
        // Markers use progress out of this range; progress past it is clamped.
        long range = this.track.finishDistance - this.track.trackLength;
        int place = this.player.raceIndex;
        // places listed from the player's downwards, wrapping to the last place
        int[] places = new int[this.carCount];

        // Lists places from the player's downward, wrapping to the last place. For example, 4 cars
        // with the player second give 2, 1, 4, 3; reading it backward draws 3, 4, 1 and then the
        // player.
        for (int i = 0; i < places.length; ++i) {
            int current = place;
            place = current - 1;
            places[i] = current;
            if (places[i] <= 0) {
                places[i] = places.length;
                place = places.length - 1;
            }
        }

        // Cars are collected in that backward order by matching raceIndex.
        Car[] ordered = new Car[this.carCount];
        int count = 0;

        for (int i = places.length - 1; i > -1; --i) {
            for (int j = 0; j < this.cars.length; ++j) {
                if (places[i] == this.cars[j].raceIndex) {
                    ordered[count] = this.cars[j];
                    ++count;
                }
            }
        }

        // Knocked-off cars (offRoad) get no marker.
        for (int i = 0; i < ordered.length; ++i) {
            if (!ordered[i].offRoad) {
                long progress;
                if ((progress = ordered[i].getDistance()) > range) {
                    progress = range;
                }

                // The marker rises from the line bottom by progress*20*height/range, clamped to 0
                // to height. For example, range 1000, progress 25 and height 100 give 50.
                int markerY = bottom - Math.min(Math.max((int) (progress * 20L * height / range), 0), height);
                // Rivals still marked finished get the ai marker and the others get the target
                // marker. The player always gets its own marker and icon t0.
                if (ordered[i].finished) {
                    if (ordered[i].raceIndex == this.player.raceIndex) {
                        g.drawImage(this.playerPosImage, screenWidth - 10 + this.slideOffset, markerY - 12 - this.playerPosHeight / 2, 24);
                        g.drawImage(this.carIcons[0], screenWidth - 10 + this.slideOffset - 10, markerY - 12 - this.playerPosHeight / 2 - 10, 24);
                    } else {
                        g.drawImage(this.aiPosImage, screenWidth - 4 + this.slideOffset, markerY - 12 - this.aiPosHeight / 2, 24);
                        // The rival icon is chosen by rank, the car index set in placeCars.
                        g.drawImage(this.carIcons[ordered[i].rank], screenWidth - 4 + this.slideOffset - 10, markerY - 12 - this.playerPosHeight / 2 - 10, 24);
                    }
                } else if (ordered[i].raceIndex == this.player.raceIndex) {
                    g.drawImage(this.playerPosImage, screenWidth - 10 + this.slideOffset, markerY - 12 - this.playerPosHeight / 2, 24);
                    g.drawImage(this.carIcons[0], screenWidth - 10 + this.slideOffset - 10, markerY - 12 - this.playerPosHeight / 2 - 10, 24);
                } else {
                    g.drawImage(this.targetPosImage, screenWidth - 4 + this.slideOffset, markerY - 12 - this.targetPosHeight / 2, 24);
                    g.drawImage(this.carIcons[ordered[i].rank], screenWidth - 4 + this.slideOffset - 10, markerY - 12 - this.playerPosHeight / 2 - 10, 24);
                }
            }
        }

    }

    /**
     * Converts the player speed for display and rewrites the per-level speed flags and speedBand.
     * It draws place, car count and score, and outside fork scenes also the needle gauge, gear and
     * speed while advancing the HUD slide.
     */
    private void drawSpeedometer(Graphics g, int key) {
        // Speed times 3.6, kept in 20-bit fixed point.
        this.speedValue = Math.abs(this.player.speed * 36L / 10L);
        speedKmh = (int) (this.speedValue >> 20);
        // Shown speed is (value / 4) * 9 / 5 in integer steps; for example, 200 gives 90.
        int shownSpeed = (speedKmh >> 2) * 9 / 5;
        // Per level, one dialogue flag is set every frame when shown speed is below that level's
        // limit and cleared otherwise. updateTimer reads these flags.
        if (GameCanvas2.saveData.levelIndex == 1) {
            if (shownSpeed < 30) {
                this.secondLineFlag = true;
            } else {
                this.secondLineFlag = false;
            }
        } else if (GameCanvas2.saveData.levelIndex == 2) {
            if (shownSpeed < 60) {
                this.secondLineFlag = true;
            } else {
                this.secondLineFlag = false;
            }
        } else if (GameCanvas2.saveData.levelIndex == 3) {
            if (shownSpeed < 50) {
                this.firstLineFlag = true;
            } else {
                this.firstLineFlag = false;
            }
        } else if (GameCanvas2.saveData.levelIndex == 6) {
            if (shownSpeed < 60) {
                this.secondLineFlag = true;
            } else {
                this.secondLineFlag = false;
            }
        } else if (GameCanvas2.saveData.levelIndex == 7) {
            if (shownSpeed < 70) {
                this.firstLineFlag = true;
            } else {
                this.firstLineFlag = false;
            }
        } else if (GameCanvas2.saveData.levelIndex == 8) {
            if (shownSpeed < 50) {
                this.secondLineFlag = true;
            } else {
                this.secondLineFlag = false;
            }
        } else if (GameCanvas2.saveData.levelIndex == 9) {
            if (shownSpeed < 30) {
                this.firstLineFlag = true;
            } else {
                this.firstLineFlag = false;
            }
        }

        // Shown speed 50 or less is band 1, 51 to 80 band 2, and above 80 band 3. A negative
        // speedBand is left alone.
        if (speedBand >= 0) {
            if (shownSpeed <= 50) {
                speedBand = 1;
            } else if (shownSpeed > 50 && shownSpeed <= 80) {
                speedBand = 2;
            } else if (shownSpeed > 80) {
                speedBand = 3;
            }
        }

        int x = 3;
        int y = 3;
        if (GameCanvas2.screenWidth == 360) {
            x = 10;
            y = 10;
        }

        GraphicsUtil.drawImageNumber(g, this.rankingNumImage, this.player.raceIndex + "", x, y, 20, 10);
        x = 31;
        y = 11;
        if (GameCanvas2.screenWidth == 360) {
            x = 38;
            y = 18;
        }

        GraphicsUtil.drawImageNumber(g, this.gearsNumImage, "/" + this.carCount, x, y, 20, 11);
        x = 200;
        y = 15;
        if (GameCanvas2.screenWidth == 360) {
            x = 305;
            y = 25;
        }

        g.drawImage(this.dollarImage, x - 10, y, 3);
        GraphicsUtil.drawImageNumber(g, this.speedNumImage, GameCanvas2.totalScore + "", x, y, 3, 11);
        if (!this.player.braking && !this.player.reversing) {
            // Each gear covers an equal share of the top speed; the needle only sweeps within the
            // current gear's share.
            long maxKmh = Math.abs(this.player.maxSpeed * 36L / 10L);
            long gearRange = maxKmh / this.player.gearCount;
            // The angle runs linearly from 3292528 at the bottom of the current gear to 3292528 -
            // 3282043 at its top, clamped between -10485 and 3292528. For example, halfway through
            // a gear's share it is 1651507.
            long needleTarget = Math.max(Math.min(3292528L + -3282043L * (this.speedValue - (this.player.gear - 1) * gearRange) / gearRange, 3292528L), -10485L);
            // 1099511627776 (1 << 40) is treated as an unset needle and snaps straight to the
            // target.
            if (this.speedNeedle == 1099511627776L) {
                this.speedNeedle = needleTarget;
            } else {
                // Eases a quarter of the way each frame; for example, going from 1.0 toward 2.0
                // gives 1.25.
                this.speedNeedle += (needleTarget - this.speedNeedle) / 4L;
            }

            // Needle length is the gauge height less 10; the pivot x is centred under the gauge
            // image.
            int radius = this.speedIconHeight - 10;
            int centerX = screenWidth - this.speedIconWidth / 2;
            // The HUD slide runs only with nitro on. At difficulty 0, reaching 0 sets pausedFlag
            // and turns off ShadowCaster.cullSmall.
            if (this.nitroEnabled) {
                if (!paused) {
                    --this.slideOffset;
                }

                // Clamped at 0, so later frames keep the HUD in place.
                if (this.slideOffset <= 0) {
                    this.slideOffset = 0;
                    if (GameCanvas2.difficulty == 0) {
                        this.pausedFlag = true;
                        ShadowCaster.cullSmall = false;
                    }
                }
            } else {
                this.slideOffset = 0;
            }

            g.drawImage(this.speedIcon, centerX, this.speedoBaseY + 8 + this.slideOffset, 33);
            long cos = MathUtil.cosFixed(this.speedNeedle);
            long sin = MathUtil.sinFixed(this.speedNeedle);
            // A whole part of 0 or less (angle under 1.0) is the shift zone, where key bit 4096
            // requests a gear change.
            if (this.speedNeedle >> 20 <= 0L) {
                // The key is consumed even during the slide, but a shift and achievement 10 happen
                // only after it.
                if ((key & 4096) != 0) {
                    if (this.slideOffset <= 0) {
                        this.player.gearShiftPending = true;
                        this.awardAchievement(10);
                    }

                    GameEngine.clearKeys();
                }

                // In the shift zone the needle gets colour 65280 while a higher gear remains.
                // Whole parts 1, 2 and 3 select the other needle colours.
                if (this.slideOffset <= 0 && this.player.gear < this.player.gearCount) {
                    g.setColor(65280);
                } else {
                    g.setColor(16777215);
                }
            } else if (this.speedNeedle >> 20 == 3L) {
                g.setColor(16777215);
            } else if (this.speedNeedle >> 20 == 2L) {
                g.setColor(16711680);
            } else if (this.speedNeedle >> 20 == 1L) {
                g.setColor(16776960);
            }

            // The tip comes from the fixed-point cosine and sine times the radius. y is subtracted
            // because screen y grows downward.
            int tipX = centerX + (int) (cos * radius >> 20);
            int tipY = this.speedoBaseY + this.slideOffset + 2 - (int) (sin * radius >> 20);
            // needle drawn thick from three neighbouring pivots
            g.drawLine(centerX + 30, this.speedoBaseY + this.slideOffset, tipX + 1 + 30, tipY);
            g.drawLine(centerX + 30, this.speedoBaseY + this.slideOffset, tipX + 30, tipY);
            g.drawLine(centerX + 30, this.speedoBaseY + this.slideOffset, tipX - 1 + 30, tipY);
            g.drawLine(centerX + 30, this.speedoBaseY + this.slideOffset, tipX + 30, tipY - 1);
            g.drawLine(centerX + 30, this.speedoBaseY + this.slideOffset, tipX + 30, tipY);
            g.drawLine(centerX + 30, this.speedoBaseY + this.slideOffset, tipX + 30, tipY + 1);
            g.fillTriangle(centerX + 30, this.speedoBaseY + this.slideOffset, tipX - 1 + 30, tipY - 1, tipX - 1 + 30, tipY + 1);
            g.fillTriangle(centerX + 30, this.speedoBaseY + this.slideOffset, tipX - 1 + 30, tipY - 1, tipX - 1 + 30, tipY + 1);
            // The same fan of lines and triangles is repeated from pivots one pixel lower-left and
            // lower-right, making the needle thicker. All lines are shifted 30 px right of
            // centerX.
            g.drawLine(centerX - 1 + 30, this.speedoBaseY + 1 + this.slideOffset, tipX + 1 + 30, tipY);
            g.drawLine(centerX - 1 + 30, this.speedoBaseY + 1 + this.slideOffset, tipX + 30, tipY);
            g.drawLine(centerX - 1 + 30, this.speedoBaseY + 1 + this.slideOffset, tipX - 1 + 30, tipY);
            g.drawLine(centerX - 1 + 30, this.speedoBaseY + 1 + this.slideOffset, tipX + 30, tipY - 1);
            g.drawLine(centerX - 1 + 30, this.speedoBaseY + 1 + this.slideOffset, tipX + 30, tipY);
            g.drawLine(centerX - 1 + 30, this.speedoBaseY + 1 + this.slideOffset, tipX + 30, tipY + 1);
            g.fillTriangle(centerX - 1 + 30, this.speedoBaseY + 1 + this.slideOffset, tipX - 1 + 30, tipY - 1, tipX - 1 + 30, tipY + 1);
            g.fillTriangle(centerX - 1 + 30, this.speedoBaseY + 1 + this.slideOffset, tipX - 1 + 30, tipY - 1, tipX - 1 + 30, tipY + 1);
            g.drawLine(centerX + 1 + 30, this.speedoBaseY + 1 + this.slideOffset, tipX + 1 + 30, tipY);
            g.drawLine(centerX + 1 + 30, this.speedoBaseY + 1 + this.slideOffset, tipX + 30, tipY);
            g.drawLine(centerX + 1 + 30, this.speedoBaseY + 1 + this.slideOffset, tipX - 1 + 30, tipY);
            g.drawLine(centerX + 1 + 30, this.speedoBaseY + 1 + this.slideOffset, tipX + 30, tipY - 1);
            g.drawLine(centerX + 1 + 30, this.speedoBaseY + 1 + this.slideOffset, tipX + 30, tipY);
            g.drawLine(centerX + 1 + 30, this.speedoBaseY + 1 + this.slideOffset, tipX + 30, tipY + 1);
            g.fillTriangle(centerX + 1 + 30, this.speedoBaseY + 1 + this.slideOffset, tipX - 1 + 30, tipY - 1, tipX - 1 + 30, tipY + 1);
            g.fillTriangle(centerX + 1 + 30, this.speedoBaseY + 1 + this.slideOffset, tipX - 1 + 30, tipY - 1, tipX - 1 + 30, tipY + 1);
            // Gear number position per layout.
            int gearX = 212;
            int gearY = 298;
            if (GameCanvas2.screenWidth == 360) {
                gearX = 332;
                gearY = 619;
            }

            GraphicsUtil.drawImageNumber(g, this.gearsNumImage, "" + this.player.gear, gearX, gearY, 20, 11);
            int speedX = 148;
            int speedY = 305;
            if (GameCanvas2.screenWidth == 360) {
                speedX = 269;
                speedY = 626;
            }

            // Speed prints the shown value, not speedKmh.
            GraphicsUtil.drawImageNumber(g, this.speedNumImage, shownSpeed + "", speedX, speedY, 20, 11);
        }

    }

    /**
     * Steps every registered actor, tracks the player entering and leaving track segments, and at
     * difficulty 0 runs the fork logic. Leaving a type '1' event segment starts a key prompt.
     * Inside a segment, type '0' sets RoadRenderer.stage, type '1' forces braking and shows a car,
     * and type '2' turns nitro on in gear 1 (code '1') or sets gear 6.
     */
    private void updateRaceState(long step) {
        // Only slots from lowestActorSlot through highestActorSlot are visited, and gaps are null.
        for (int slot = this.lowestActorSlot; slot <= this.highestActorSlot; ++slot) {
            Camera actor;
            if ((actor = this.actors[slot]) != null) {
                actor.update(step);
            }
        }

        // Looks up segments with the whole-unit position.
        int segment = Track.findSegment(this.player.position2 >> 20);
        // Leaving any segment arms segmentChanged. The next entry then records
        // RoadRenderer.curSegment for prompt resets.
        if (this.lastSegment != -1 && segment == -1) {
            this.segmentChanged = true;
        }

        this.lastSegment = segment;
        if (segment != -1 && this.segmentChanged) {
            this.trackEventIndex = RoadRenderer.curSegment;
            this.segmentChanged = false;
        }

        // Fork events exist only at difficulty 0.
        if (GameCanvas2.difficulty == 0) {
            if (this.mainTrackActive) {
                if (Track.hasSegments) {
                    // Scanning pauses while mainTrackActive is false, between a prompt's end and
                    // the player passing the stage end.
                    currentSegment = Track.findEventSegment(this.player.position2 >> 20);
                    // An exit is detected as a segment on the last frame and none on this one.
                    if (previousSegment != -1 && currentSegment == -1) {
                        // Exiting a type '1' segment starts a prompt: reversing on, braking off, a
                        // random key, a reset timeout and the next stage pair.
                        if (Track.segmentTypes[previousSegment] == 49) {
                            this.player.reversing = true;
                            this.player.braking = false;
                            this.keyWaitCode = this.pickRandomKey();
                            this.keyPromptActive = true;
                            // Answer flags are re-armed for prompts that need two or three keys.
                            if (this.promptKeyCount == 2) {
                                this.answeringFirstKey = true;
                            }

                            if (this.promptKeyCount == 3) {
                                this.answeringFirstKey = true;
                                this.answeringSecondKey = false;
                                this.answeringThirdKey = false;
                            }

                            keyPromptPlaying = true;
                            this.phaseTick = 0;
                            // Each prompt advances to the next start and end pair in
                            // segmentStarts.
                            ++this.stageIndex;
                        }

                        // The segment just left becomes the active one, for prompt timeouts and
                        // car numbers.
                        activeSegment = previousSegment;
                    }

                    previousSegment = currentSegment;
                }

                // Effects of being inside a segment repeat on every frame the player is in it.
                if (currentSegment != -1) {
                    switch (Track.segmentTypes[currentSegment]) {
                        // Type '0' passes its first code character to RoadRenderer.stage.
                        case 48:
                            RoadRenderer.stage = Track.segmentCodes[currentSegment][0];
                            break;
                        case 49:
                            if (GameCanvas2.saveData.levelIndex == 1 && !this.panelShown) {
                                this.panelMode = 4;
                                this.panelShown = true;
                            }

                            // Braking inside a type '1' segment draws the letterbox; the car shown
                            // is numbered by the first code digit. On level 1 it also opens panel
                            // 4 once.
                            this.player.braking = true;
                            RoadRenderer.setCarVisible(Track.segmentCodes[currentSegment][0] - 48, true);
                            break;
                        case 50:
                            // Type '2' with code '1' enables nitro in gear 1; any other code
                            // forces gear 6.
                            if (Track.segmentCodes[currentSegment][0] == 49) {
                                this.nitroEnabled = true;
                                this.player.gear = 1;
                                break;
                            }

                            this.player.gear = 6;
                            break;
                        default:
                            break;
                    }
                }
            }

            // Normal scanning resumes once the player passes the end of the current stage pair.
            if (this.stageIndex != -1 && this.player.position2 >= this.track.segmentStarts[(this.stageIndex << 1) + 1] * 1048576L && !this.mainTrackActive) {
                this.mainTrackActive = true;
            }
        }

    }

    /**
     * Draws from MathUtil.randomIndex(9) until the digit differs from the previous draw, then maps
     * it to a key bit mask. For example, 3 gives mask 8. A digit the switch does not list gives
     * -1.
     */
    private int pickRandomKey() {
        do {
            this.currentKey = MathUtil.randomIndex(9);
        } while (this.currentKey == this.lastKey);

        // The raw draw is remembered before remapping, so a 5 followed by a 2 shows as 2 twice in
        // a row.
        this.lastKey = this.currentKey;
        // A drawn 5 is shown and answered as 2, so 2 is the most likely key.
        if (this.currentKey == 5) {
            this.currentKey = 2;
        }

        int keyMask = -1;
        // Each digit maps to one key bit; case 5 cannot be reached after the remap.
        switch (this.currentKey) {
            case 0:
                keyMask = 1;
                break;
            case 1:
                keyMask = 2;
                break;
            case 2:
                keyMask = 4096;
                break;
            case 3:
                keyMask = 8;
                break;
            case 4:
                keyMask = 16384;
                break;
            case 5:
                keyMask = 65536;
                break;
            case 6:
                keyMask = 32768;
                break;
            case 7:
                keyMask = 128;
                break;
            case 8:
                keyMask = 8192;
                break;
            case 9:
                keyMask = 512;
                break;
            default:
                break;
        }

        return keyMask;
    }

    /**
     * Maps animation files to sheet images: both award-tip animations share /UI_Title.png and
     * /panel.anu uses /panel.png. Any other name gives null.
     */
    private static String mapResourceName(String name) {
        String result = null;
        if (!name.equals("/UI_AwardTips.anu") && !name.equals("/UI_HeadBg.anu")) {
            if (name.equals("/panel.anu")) {
                result = "/panel.png";
            }
        } else {
            result = "/UI_Title.png";
        }

        return result;
    }

    /**
     * AnimationLoader callback that returns all images of the mapped sheet.
     */
    public final Image[] loadFrames(String name, int width, int height) {
        return AnimationLoader.loadImages(mapResourceName(name));
    }

    /**
     * AnimationLoader callback that returns tiles of the mapped sheet cut by x, y, width and
     * height.
     */
    public final Image[] loadSlicedFrames(String name, int index, int x, int y, int width, int height, int count) {
        return AnimationLoader.loadImageTiles(mapResourceName(name), x, y, width, height);
    }
}
