/*
 * Runs the game canvas as a state machine. drawScene renders one frame, and screenMode selects
 * what that frame does: 0 starts the loading thread, 1 runs the menu screen chosen by
 * currentState, and 2 loads and then runs a race level, stepped by fadeStep. Static fields hold
 * the state shared by the screens, the race stage and this canvas, such as nextState, saveData and
 * the current screen objects. changeState builds the screen object for a new state and settles
 * race results. Each screen's draw or pointer handler drops that object and moves to nextState
 * once the screen reports it is finished. Pointer taps become key presses through fixed screen
 * regions, and hideNotify, showNotify and resume pause and restore the sound, the race and the
 * splash timer.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Also acts as the ImageSource: loadFrames and loadSlicedFrames send two animation names to PNG
 * resources through mapResourceName.
 */
public final class GameCanvas2 extends GameEngine implements ImageSource {
    /**
     * Canvas size, read once in the constructor; many layouts below switch to other coordinates
     * when the width is exactly 360.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static byte difficulty;
    /**
     * State to enter when the current screen closes. The value -1 tells the close handlers to
     * leave the menus and start loading a race (screenMode 2, fadeStep 0) instead of calling
     * changeState.
     */
    public static byte nextState = -1;
    /**
     * 0 while the loading thread is started, 1 for the menu screens chosen by currentState, 2 for
     * level loading and racing; changeState sets 1 for every state except 17.
     */
    public static byte screenMode;
    /**
     * Progress loaded in initGame; changeState and loadLevel read and update it, and write changed
     * parts to the ff7_data record store.
     */
    public static GameData saveData;
    /**
     * Race in progress; loadLevel creates it and releaseLevel unloads it and sets it to null.
     */
    public static RaceStage stage;
    /**
     * Track bytes, track table, car paths and racer table built by loadLevel and passed to
     * stage.loadStage on each loading step; releaseLevel clears it.
     */
    private static MenuData levelData;
    /**
     * Set by initGame from the screen size: splashY and centerX centre the splash image, and
     * hintOffset lifts the blinking hint an eighth of the height above the bottom. centerX also
     * splits the touch steering zones.
     */
    private static int splashY;
    private static int hintOffset;
    private static int centerX;
    public static SoundManager soundManager;
    /**
     * When true, the main menu (state 6) starts looping sound 1 and then clears the flag. It is
     * set on entering state 6, on resume in the menu, and when some screens hand over to a race.
     */
    public static boolean resetMusic = true;
    public static BitmapFont textRenderer;
    /**
     * Loading progress and race phase for screenMode 2; releaseLevel also zeroes it.
     */
    public static int fadeStep;
    /**
     * Random offset applied with g.translate on each frame while shakeEnabled is set; the pause
     * scene switches shaking off.
     */
    public static int shakeX;
    public static int shakeY;
    public static boolean shakeEnabled;
    /**
     * Race overlay: -1 means none, 0 shows the pause menu, 1 lets the stage draw its panel with
     * limited input. drawScene and pointerPressed branch on it once RaceStage is paused.
     */
    public static int minigameState = -1;
    public static WeatherEffect effects;
    public static boolean playMusic = true;
    public static boolean effectsEnabled = true;
    public static boolean vibrateEnabled = true;
    /**
     * Vibration request read by the race frame: it fires once and is cleared only when
     * vibrateEnabled is set.
     */
    public static boolean vibratePending;
    /**
     * Pixels at the bottom of the screen that the left, right and down touch zones stop short of.
     */
    public static int bottomMargin = 19;
    /**
     * Car indices for the race: entry 0 is the player's car and entries 1 onward are the
     * opponents. loadLevel turns them into config paths, and car 10 is read from c11.cfg.
     */
    public static int[] raceCars = {-1, -1, -1, -1, -1};
    public static int totalScore;
    /**
     * Per-category race scores handed to ResultScreen; entry 4 also receives the record-time bonus
     * in changeState.
     */
    public static int[] scores = new int[5];
    /**
     * Arguments for the next ConfirmDialog: dialogArg goes to its constructor in changeState(18),
     * and pendingDialogState is set with it (24 from the continue screen).
     */
    public static int dialogArg = -1;
    public static byte pendingDialogState;
    public static boolean musicEnabled;
    public static int keyCode = -1;
    public static int[] spareBuffer = new int[2];
    /**
     * Chooses how changeState(13) builds the result screen: 0 runs the best-time and car-unlock
     * steps, while 1 or 2 use the shorter ResultScreen constructor.
     */
    public static int resultKind;
    public static int promptIndex; // which ExitPrompt shows: 0 visit the game channel, 1 more games / quit
    /**
     * Menu state used while screenMode is 1; only changeState writes it.
     */
    private static byte currentState;
    private static int stateFrames;
    private static LoadingScreen background;
    /**
     * Set when the UNITYDEMOMODE application property is exactly "Y". The splash then goes
     * straight into a race, and loadLevel fixes the slot and the cars.
     */
    private static boolean demoMode;
    private static IntroScreen titleCard;
    private static SplashScreen splashScreen;
    private static RaceSelectScreen raceSelectScreen;
    private static CarSelectScreen carSelectScreen;
    private static FittingsScreen fittingsScreen;
    private static MenuScreen menuScreen;
    private static AwardsScreen awardsScreen;
    private static IntroScreen2 introScreen2;
    private static OptionsMenu optionsMenu;
    private static HelpScreen helpScreen;
    public static boolean won;
    private static ResultScreen resultScreen;
    private static ConfirmDialog confirmDialog;
    private static AboutScreen aboutScreen;
    private static SelectionScreen selectionScreen;
    private static int menuIndex;
    private static PauseMenu pauseMenu;
    private static ProgressScreen progressScreen;
    private static DeathRaceScreen deathRaceScreen;
    private static ExitPrompt exitPrompt;
    /**
     * Start and end of one loading step, used to stretch each step to at least one second.
     */
    private long frameStart;
    private long frameEnd;
    /**
     * Set by hideNotify and cleared by resume; while it is set, the splash state draws nothing and
     * its timer stands still.
     */
    private boolean paused;
    private Thread gameThread;
    /**
     * Frame counter and period (20 frames) for the blinking hint on the splash.
     */
    private int blinkCounter;
    private int blinkInterval;
    /**
     * Splash timeout bookkeeping: startTime is taken on the first splash frame, pauseStart is
     * refreshed on every splash frame, and resume shifts startTime by the time since pauseStart.
     */
    private boolean splashFirstFrame;
    private long startTime;
    private long pauseStart;
    private Image splashImage;
    private int hpColor;
    private boolean blinkOn;
    /**
     * Sprite drawn in the centre while the loading thread runs; initGame drops it.
     */
    private AnimatedSprite loader;
    private Font font;
    /**
     * Size of the two bottom-corner hit boxes that pointerPressed turns into key codes -6 and -7.
     */
    private int touchWidth;
    private int touchHeight;
    private boolean redrawPending;

    /**
     * Reads the screen size and sets up the sound tables, the waiting sprite and the bitmap font;
     * saveData is not loaded here but in initGame, which drawScene can only reach after the
     * loading thread starts.
     */
    public GameCanvas2(MIDlet midlet) {
        super(midlet);
        frameStart = 0L;
        frameEnd = 0L;
        paused = false;
        gameThread = null;
        blinkCounter = 0;
        blinkInterval = 20;
        redrawPending = false;
        splashFirstFrame = true;
        startTime = 0L;
        pauseStart = 0L;
        splashImage = null;
        hpColor = 16711680;
        blinkOn = true;
        loader = null;
        touchWidth = 35;
        touchHeight = 20;
        String string;
        // A missing property or any value other than "Y" leaves demo mode off.
        if ((string = GameEngine.midlet.getAppProperty("UNITYDEMOMODE")) != null && string.equals("Y")) {
            demoMode = true;
        }

        new StringBuffer()
                .append(midlet.getAppProperty("MIDlet-Name"))
                .append("~")
                .append("v")
                .append(midlet.getAppProperty("MIDlet-Version"))
                .append("~")
                .append(midlet.getAppProperty("MIDlet-Vendor"))
                .toString();
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        screenMode = 0;
        // MIDP constants: system face (0), bold style (1), small size (8).
        this.font = Font.getFont(0, 1, 8);
        SoundManager soundManager;
        soundManager = GameCanvas2.soundManager = new SoundManager();
        String[] soundFiles = SoundAssets.soundFiles;
        String[] soundMimeTypes = SoundAssets.soundMimeTypes;
        // The sound tables are copied only when both arrays exist and have equal lengths;
        // otherwise initialized is not set to true here and the Player array is not created.
        if (soundFiles != null && soundMimeTypes != null && soundFiles.length == soundMimeTypes.length) {
            soundManager.soundNames = new String[soundFiles.length];
            System.arraycopy(soundFiles, 0, soundManager.soundNames, 0, soundFiles.length);
            soundManager.mimeTypes = new String[soundMimeTypes.length];
            System.arraycopy(soundMimeTypes, 0, soundManager.mimeTypes, 0, soundMimeTypes.length);
            // One Player slot per sound name, matching the name and MIME type tables by index.
            soundManager.players = new Player[soundManager.soundNames.length];
            soundManager.initialized = true;
        }

        // Animation 0 of the waiting sprite is what screenMode 0 draws while the thread works.
        if (this.loader == null) {
            this.loader = new AnimatedSprite("waiting");
            this.loader.setAnimation(0);
        }

        textRenderer = new BitmapFont("/font.dat");
    }

    /**
     * Draws the loading backdrop for the current fadeStep and creates the LoadingScreen on first
     * use. The loading branch drops it when fadeStep reaches 100, so the next level load builds a
     * fresh one.
     */
    private static void drawFadeBackground(Graphics g) {
        if (background == null) {
            background = new LoadingScreen();
        }

        background.paint(g, fadeStep);
    }

    /**
     * Renders one frame. When gameState is 2 (set by showNotify after a long absence), only a
     * message on black is drawn. Otherwise the frame is shaken or cleared, and screenMode picks
     * the branch.
     */
    protected final void drawScene(Graphics g) {
        if (gameState == 2) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            String text = "通话结束后，请按中键返回游戏";
            // 360-wide screens get a different message text.
            if (screenWidth == 360) {
                text = "通话结束后，点击屏幕返回游戏";
            }

            GraphicsUtil.drawScrollingText(g, 0, 0, screenWidth, screenHeight, text, 20);
            return;
        }

        // The shake range scales with height: on a 320-pixel screen, 320 >> 6 is 5, so randomInt
        // receives 4. While shaking, the frame is neither cleared nor re-clipped before drawing.
        if (shakeEnabled) {
            shakeX = MathUtil.randomInt((screenHeight >> 6) - 1);
            shakeY = MathUtil.randomInt((screenHeight >> 6) - 1);
            g.translate(shakeX, shakeY);
        } else {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }

        switch (screenMode) {
            case 0:
                // The first mode-0 frame starts GameTaskRunner on its own thread. The non-null
                // thread reference then keeps later frames from starting another, and they only
                // draw the loader until screenMode changes.
                if (this.gameThread != null) {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    this.loader.paint(g, screenWidth >> 1, screenHeight >> 1);
                } else {
                    this.gameThread = new Thread(new GameTaskRunner(this));
                    this.gameThread.start();
                }
                break;
            case 1:
                g.setFont(this.font);
                // Dispatch on the menu state; states without a case draw nothing beyond the
                // cleared background.
                switch (currentState) {
                    case 0:
                        SplashScreen splashScreen = GameCanvas2.splashScreen;
                        int keyState = this.getKeyStates();
                        // Logo and subtitle positions; 360-wide screens use a taller layout.
                        int logoY = 85;
                        int subtitleY = 40;
                        if (screenWidth == 360) {
                            logoY = 250;
                            subtitleY = 230;
                        }

                        // Splash sub-states: 0 shows the logo for 60 frames, 1 adds the sound
                        // prompt and waits, 2 runs the scripted intro.
                        switch (splashScreen.state) {
                            case 0:
                                ++splashScreen.logoTicks;
                                g.setColor(0);
                                g.fillRect(0, 0, screenWidth, screenHeight);
                                g.drawImage(splashScreen.gameLogo, screenWidth / 2, logoY, 3);
                                g.drawImage(splashScreen.logoFrames[2], screenWidth / 2, screenHeight / 2 + subtitleY, 3);
                                // After 60 frames the sub-state becomes 1 and the tick count
                                // restarts.
                                if (splashScreen.logoTicks >= 60) {
                                    splashScreen.setState(1);
                                    splashScreen.logoTicks = 0;
                                }
                                break;
                            case 1:
                                g.setColor(0);
                                g.fillRect(0, 0, screenWidth, screenHeight);
                                g.drawImage(splashScreen.gameLogo, screenWidth / 2, logoY, 3);
                                g.drawImage(splashScreen.logoFrames[2], screenWidth / 2, screenHeight / 2 + subtitleY, 3);
                                // Anchor 33 (HCENTER | BOTTOM) pins the sound prompt to the bottom
                                // centre.
                                g.drawImage(splashScreen.soundAskImage, screenWidth / 2, screenHeight, 33);
                                break;
                            case 2:
                                // soundPending makes sound 0 start only on the first frame of
                                // sub-state 2.
                                if (splashScreen.soundPending) {
                                    soundManager.play(0, false);
                                    splashScreen.soundPending = false;
                                }

                                // now is refreshed each frame before paint runs the script. Once
                                // index has passed the last script entry, the intro is marked
                                // done, nextState becomes 5 and sound is released.
                                splashScreen.now = System.currentTimeMillis();
                                if (splashScreen.index < splashScreen.script.length) {
                                    splashScreen.paint(g);
                                } else {
                                    splashScreen.done = true;
                                    nextState = 5;
                                    soundManager.release();
                                }
                        }

                        // Input is read after drawing, so a choice shows on the next frame. Key
                        // bit 4194304 enables sound with the saved volume, and key bit 8388608
                        // disables it; both move to sub-state 2 and clear the keys so the press is
                        // not reused.
                        switch (splashScreen.state) {
                            case 1:
                                if ((keyState & 4194304) != 0) {
                                    GameEngine.clearKeys();
                                    splashScreen.setState(2);
                                    musicEnabled = true;
                                    soundManager.setEnabled(musicEnabled);
                                    soundManager.volume = saveData.soundVolume;
                                }

                                if ((keyState & 8388608) != 0) {
                                    GameEngine.clearKeys();
                                    splashScreen.setState(2);
                                    musicEnabled = false;
                                    soundManager.setEnabled(musicEnabled);
                                }
                        }

                        // When the intro is done, the glyph cache and splash object are released
                        // before entering nextState, which sub-state 2 set to 5.
                        if (GameCanvas2.splashScreen.done) {
                            GameCanvas2.textRenderer.clearCache();
                            GameCanvas2.splashScreen = null;
                            changeState(nextState);
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 11:
                    case 14:
                    case 16:
                    case 19:
                    case 21:
                    case 22:
                    case 23:
                    case 25:
                    case 26:
                    case 31:
                    default:
                        break;
                    case 5:
                        // Skipped entirely while hidden, so neither the timeout nor the blink
                        // advances, and pauseStart keeps the time of the last visible frame.
                        if (!this.paused) {
                            if (this.splashImage == null) {
                                this.splashImage = ResourceStore.loadImage("splash");
                            }

                            // Leaves after 10 seconds of visible time or on key bit 65536. The
                            // clock starts on the first drawn frame, not on entering the state.
                            long timeoutMs = 10000L;
                            g.setColor(16777215);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.drawImage(this.splashImage, centerX, splashY, 3);
                            if (this.splashFirstFrame) {
                                this.startTime = System.currentTimeMillis();
                                this.splashFirstFrame = false;
                            }

                            this.pauseStart = System.currentTimeMillis();
                            // Example: startTime 2000 and a frame at 12500 give 10500 ms, which is
                            // over the limit, so the main menu is entered and the splash fields
                            // are reset for a later visit.
                            if (this.pauseStart - this.startTime > timeoutMs || (this.getKeyStates() & 65536) != 0) {
                                changeState((byte) 6);
                                this.splashFirstFrame = true;
                                this.splashImage = null;
                                // Demo mode overrides the menu after changeState has set
                                // screenMode to 1. It puts the first queued car in raceCars[0] and
                                // starts level loading, so these lines have to stay after the
                                // changeState call.
                                if (demoMode) {
                                    raceCars[0] = saveData.carQueue[0];
                                    screenMode = 2;
                                    resetMusic = true;
                                    fadeStep = 0;
                                }
                            }

                            // The hint toggles every 20 frames, so it is shown for 20 frames and
                            // hidden for 20. The counter restarts after 10000 to stay small.
                            ++this.blinkCounter;
                            if (this.blinkCounter % this.blinkInterval == 0) {
                                this.blinkOn = !this.blinkOn;
                            }

                            if (this.blinkCounter > 10000) {
                                this.blinkCounter = 0;
                            }

                            if (this.blinkOn) {
                                // Anchor 17 (HCENTER | TOP), drawn hintOffset above the bottom
                                // edge in colours 0 and 16777215 (black and white).
                                GraphicsUtil.drawOutlinedString(g, "请按确定键继续", screenWidth / 2, screenHeight - hintOffset, 17, 0, 16777215);
                            }
                        }
                        break;
                    case 6:
                        // Being in the menu clears the stage-finished flag, which resume checks
                        // before asking for menu music again.
                        RaceStage.stageFinished = false;
                        // Sound 1 loops (second argument true) and is started only once per
                        // resetMusic request.
                        if (resetMusic) {
                            soundManager.play(1, true);
                            resetMusic = false;
                        }

                        menuScreen.paint(g, this.getKeyStates());
                        // Leaving the menu with nextState -1 starts loading a race directly;
                        // unlike the race-select path, this does not set resetMusic.
                        if (menuScreen.finished) {
                            menuScreen = null;
                            if (nextState == -1) {
                                fadeStep = 0;
                                screenMode = 2;
                            } else {
                                changeState(nextState);
                            }
                        }
                        break;
                    case 7:
                        RaceStage.stageFinished = false;
                        raceSelectScreen.render(g, this.getKeyStates());
                        // When a race is started the screen is dropped. nextState -1 enters level
                        // loading with resetMusic set; any other value goes through changeState.
                        if (raceSelectScreen.raceStarted) {
                            textRenderer.clearCache();
                            raceSelectScreen = null;
                            if (nextState == -1) {
                                screenMode = 2;
                                resetMusic = true;
                                fadeStep = 0;
                            } else {
                                changeState(nextState);
                            }
                        }
                        break;
                    case 8:
                        optionsMenu.render(g, this.getKeyStates());
                        // Options always go to nextState and never straight to a race.
                        if (optionsMenu.finished) {
                            textRenderer.clearCache();
                            optionsMenu = null;
                            changeState(nextState);
                        }
                        break;
                    case 9:
                        this.drawHelpScene(g);
                        break;
                    case 10:
                        this.drawAwardsScene(g);
                        break;
                    case 12:
                        introScreen2.paint(g, this.getKeyStates());
                        // The intro is marked as seen and the flag is written to record 4 of
                        // ff7_data before race selection opens.
                        if (introScreen2.finished) {
                            saveData.introShown = 1;
                            ResourceStore.setInt("ff7_data", 4, saveData.introShown);
                            introScreen2 = null;
                            changeState((byte) 7);
                        }
                        break;
                    case 13:
                        this.drawResultScene(g);
                        break;
                    case 15:
                        if (carSelectScreen != null) {
                            carSelectScreen.paint(g, this.getKeyStates());
                        }

                        // Finishing car selection with nextState -1 starts loading without
                        // touching resetMusic.
                        if (carSelectScreen.finished) {
                            textRenderer.clearCache();
                            carSelectScreen = null;
                            if (nextState == -1) {
                                screenMode = 2;
                                fadeStep = 0;
                            } else {
                                changeState(nextState);
                            }
                        }
                        break;
                    case 17:
                        this.drawPauseScene(g);
                        break;
                    case 18:
                        this.drawConfirmScene(g);
                        break;
                    case 20:
                        this.drawAboutScene(g);
                        break;
                    case 24:
                        this.drawContinueScene(g);
                        break;
                    case 27:
                        this.drawExitPromptScene(g);
                        break;
                    case 28:
                        this.drawFittingsScene(g);
                        break;
                    case 29:
                        this.drawProgressScene(g);
                        break;
                    case 30:
                        this.drawDeathRaceScene(g);
                }
                break;
            case 2:
                // fadeStep: up to 100 while loading, 300 on the title card, 400 while racing
                if (fadeStep <= 100) {
                    // Step 0 builds the level once. Each later frame adds 10 and lets the stage
                    // load one more part with steps 10, 20 up to 100, so loading takes ten frames.
                    if (fadeStep == 0) {
                        loadLevel();
                    }

                    drawFadeBackground(g);
                    // Each step is stretched to at least one second: a step that took 300 ms
                    // sleeps 700 ms, so a load lasts about ten seconds or longer. An interrupted
                    // sleep is ignored.
                    this.frameStart = System.currentTimeMillis();
                    fadeStep += 10;
                    stage.loadStage(levelData, fadeStep);
                    this.frameEnd = System.currentTimeMillis();
                    if (this.frameEnd - this.frameStart < 1000L) {
                        try {
                            Thread.sleep(1000L - (this.frameEnd - this.frameStart));
                        } catch (Exception ignored) {
                        }
                    }

                    // At 100 the loading backdrop is released, the title card is prepared, and
                    // fadeStep jumps straight to 300.
                    if (fadeStep == 100) {
                        fadeStep = 300;
                        background = null;
                        if (titleCard == null) {
                            titleCard = new IntroScreen();
                        }
                    }
                } else if (fadeStep == 200) {
                    // At 200 the loading backdrop stays up until key bit 65536 moves on to the
                    // title card.
                    drawFadeBackground(g);
                    if ((this.getKeyStates() & 65536) != 0) {
                        GameEngine.clearKeys();
                        fadeStep = 300;
                    }
                } else if (fadeStep == 300) {
                    // The title card stays until key bit 65536. Then sound is released, the card
                    // and glyph cache are dropped, and the race starts at 400.
                    titleCard.render(g);
                    if ((this.getKeyStates() & 65536) != 0) {
                        GameEngine.clearKeys();
                        soundManager.release();
                        titleCard = null;
                        textRenderer.clearCache();
                        fadeStep = 400;
                    }
                } else if (fadeStep == 400) {
                    // While the stage runs, key bit 4194304 opens the pause menu only if the race
                    // is not paused, no overlay is active, the player is not braking, no key
                    // prompt is playing and stage.pausedFlag allows it.
                    if (!stage.finishing) {
                        if ((this.getKeyStates() & 4194304) != 0
                                && !RaceStage.paused
                                && minigameState == -1) {
                            if (!stage.player.braking
                                    && !RaceStage.keyPromptPlaying
                                    && stage.pausedFlag) {
                                GameEngine.clearKeys();
                                RaceStage.setPaused(true);
                                minigameState = 0;
                                pauseMenu = new PauseMenu();
                            }

                            // During a key prompt the press is cleared, so it does not reach the
                            // stage on a later frame.
                            if (RaceStage.keyPromptPlaying) {
                                GameEngine.clearKeys();
                            }
                        }

                        if (vibrateEnabled && vibratePending) {
                            this.vibrate();
                            vibratePending = false;
                        }

                        // Unpaused frames pass the full key state to the stage. Paused frames draw
                        // the pause menu over black for overlay 0, or let the stage draw with keys
                        // only while bit 65536 or 8388608 is held for overlay 1. Any other overlay
                        // value draws nothing.
                        if (!RaceStage.paused) {
                            stage.render(g, this.getKeyStates());
                            return;
                        }

                        if (minigameState == 0) {
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            this.drawPauseScene(g);
                            return;
                        }

                        if (minigameState == 1) {
                            int keyState = 0;
                            if ((this.getKeyStates() & 65536) != 0 || (this.getKeyStates() & 8388608) != 0) {
                                keyState = this.getKeyStates();
                            }

                            stage.render(g, keyState);
                            return;
                        }
                    } else {
                        // Once the stage reports finishing, the level is released and fadeStep
                        // returns to 0, so if screenMode is still 2 on the next frame, loading
                        // starts again.
                        fadeStep = 0;
                        releaseLevel();
                        GameEngine.clearKeys();
                    }
                }
        }
    }

    /**
     * Loads the save data, derives the splash layout from the screen size and enters the logo
     * state. changeState(0) moves screenMode to 1 first, after which drawScene no longer reads
     * loader or gameThread, so both can be dropped.
     */
    public final void initGame() {
        GameEngine.midlet.getAppProperty("UNITYGAMECATALOGURL");
        saveData = GameData.loadGameData();
        splashY = screenHeight >> 1;
        hintOffset = screenHeight >> 3;
        centerX = screenWidth >> 1;
        changeState((byte) 0);
        this.loader = null;
        this.gameThread = null;
    }

    /**
     * Common close step: once the screen reports finished, the glyph cache is cleared and the
     * screen is dropped. nextState -1 then starts a race load with resetMusic set; any other value
     * goes through changeState.
     */
    private void drawAwardsScene(Graphics g) {
        awardsScreen.render(g, this.getKeyStates());
        if (awardsScreen.finished) {
            GameCanvas2.textRenderer.imageCache.clear();
            awardsScreen = null;
            if (nextState == -1) {
                screenMode = 2;
                resetMusic = true;
                fadeStep = 0;
            } else {
                changeState(nextState);
            }
        }
    }

    /**
     * Help always returns to nextState, never to a race.
     */
    private void drawHelpScene(Graphics g) {
        helpScreen.paint(g, this.getKeyStates());
        if (helpScreen.finished) {
            GameCanvas2.textRenderer.imageCache.clear();
            helpScreen = null;
            changeState(nextState);
        }
    }

    /**
     * After results, nextState -1 loads a level again and any other value enters that state.
     */
    private void drawResultScene(Graphics g) {
        resultScreen.paint(g, this.getKeyStates());
        if (resultScreen.finished) {
            GameCanvas2.textRenderer.imageCache.clear();
            resultScreen = null;
            if (nextState == -1) {
                screenMode = 2;
                resetMusic = true;
                fadeStep = 0;
            } else {
                changeState(nextState);
            }
        }
    }

    /**
     * Leaves for nextState once the dialog finishes, after clearing the glyph cache.
     */
    private void drawConfirmScene(Graphics g) {
        confirmDialog.paintMenu(g, this.getKeyStates());
        if (confirmDialog.finished) {
            GameCanvas2.textRenderer.imageCache.clear();
            confirmDialog = null;
            changeState(nextState);
        }
    }

    /**
     * Draws the about screen from its prebuilt buffer, its scrolling lines and its arrow sprites,
     * then passes the keys to it.
     */
    private void drawAboutScene(Graphics g) {
        AboutScreen screen = GameCanvas2.aboutScreen;
        int keyState = this.getKeyStates();
        g.setFont(screen.font);
        g.drawImage(screen.buffer, screenWidth / 2, screenHeight / 2, 3);
        screen.rightSoftSprite.drawAt(g, screenWidth - 8, screenHeight - 9);
        // An exit request lets the right soft key animation reach its last frame before nextState
        // 6 and finished are set, so the menu opens only after the animation has played out.
        if (screen.exitRequested) {
            if (screen.rightSoftSprite.frame >= screen.rightSoftSprite.frameCount - 1) {
                nextState = 6;
                screen.finished = true;
            }

            screen.rightSoftSprite.advance();
        }

        int textX = 5;
        if (screenWidth == 360) {
            textX = 15;
        }

        // Text is clipped to the list box, which starts at textX and is screenWidth minus twice
        // the padding wide.
        g.setClip(textX, screen.listTop, screenWidth - 2 * screen.padding, screen.listHeight);
        for (int i = 0; i < screen.lineCount; ++i) {
            if (i * screen.lineHeight + screen.lineHeight >= screen.scrollOffset) {
                if (i * screen.lineHeight > screen.listHeight + screen.scrollOffset) {
                    break;
                }

                g.setColor(16777215);
                g.drawString(screen.lines[i], textX, screen.listTop + i * screen.lineHeight - screen.scrollOffset, 20);
            }
        }

        // The clip is reset to the whole screen before the arrows are drawn outside the list box.
        g.setClip(0, 0, screenWidth, screenHeight);
        int centerX = screenWidth / 2;
        // Each arrow pair holds the pressed y and then the resting y; 360-wide screens move only
        // the down arrow.
        int[] arrowYUp = new int[]{40, 45};
        int[] arrowYDown = new int[]{310, 305};
        if (screenWidth == 360) {
            arrowYDown = new int[]{630, 625};
        }

        int arrowY = arrowYUp[1];
        int arrowYN = arrowYDown[1];
        // a pressed arrow is drawn shifted for two frames
        if (screen.scrollDirection == 1) {
            arrowY = arrowYUp[0];
            if (screen.pressTicks >= 2) {
                arrowY = arrowYUp[1];
                screen.scrollDirection = 0;
                screen.pressTicks = 0;
            } else {
                ++screen.pressTicks;
            }
        } else if (screen.scrollDirection == 2) {
            arrowYN = arrowYDown[0];
            if (screen.pressTicks >= 2) {
                arrowYN = arrowYDown[1];
                screen.scrollDirection = 0;
                screen.pressTicks = 0;
            } else {
                ++screen.pressTicks;
            }
        }

        screen.arrowUpSprite.drawAt(g, centerX, arrowY);
        screen.arrowDownSprite.drawAt(g, centerX, arrowYN);
        screen.arrowUpSprite.advance();
        screen.arrowDownSprite.advance();
        // Keys are applied after drawing, so scrolling shows on the next frame.
        screen.handleKeys(keyState);
        if (GameCanvas2.aboutScreen.finished) {
            GameCanvas2.textRenderer.imageCache.clear();
            GameCanvas2.aboutScreen = null;
            changeState(nextState);
        }
    }

    /**
     * Continue-or-restart menu: entry 0 goes to race select, and entry 1 opens a ConfirmDialog
     * with argument 2 and pending state 24.
     */
    private void drawContinueScene(Graphics g) {
        SelectionScreen screen = GameCanvas2.selectionScreen;
        int keyState = this.getKeyStates();
        g.drawImage(screen.screenBackground, screenWidth / 2, screenHeight / 2, 3);
        // alphaBlock is tiled over the whole screen on top of the background.
        GraphicsUtil.tileImage(g, 0, 0, screenWidth, screenHeight, screen.alphaBlock);
        g.drawImage(screen.softKeyImage, 0, screenHeight - 1, 36);
        screen.leftSoftKey.drawAt(g, 8, screenHeight - 9);
        // As on the about screen, the choice waits until the left soft key animation is on its
        // last frame, then sets nextState and closes.
        if (screen.fireRequested) {
            if (screen.leftSoftKey.frame >= screen.leftSoftKey.frameCount - 1) {
                switch (screen.selectedIndex) {
                    case 0:
                        nextState = 7;
                        break;
                    case 1:
                        dialogArg = 2;
                        pendingDialogState = 24;
                        nextState = 18;
                }

                screen.finished = true;
            }

            screen.leftSoftKey.advance();
        }

        g.setColor(33016);
        // Arrow rows follow selectedIndex, which has to stay 0 or 1 to index these two-entry
        // tables.
        int[] arrowYs = new int[]{189, 218};
        int arrowX;
        if (screenWidth == 360) {
            arrowYs = new int[]{389, 418};
        }

        arrowX = screenWidth - 15;
        screen.leftArrow.drawAt(g, 15, arrowYs[screen.selectedIndex]);
        screen.rightArrow.drawAt(g, arrowX, arrowYs[screen.selectedIndex]);
        screen.leftArrow.advance();
        screen.rightArrow.advance();
        textRenderer.drawCachedText(g, "继续游戏", screen.itemPositions[0][0], screen.itemPositions[0][1], 60, 20, true, 16777215, 20);
        textRenderer.drawCachedText(g, "重新开始", screen.itemPositions[1][0], screen.itemPositions[1][1], 60, 20, true, 16777215, 20);
        // Four lines frame the selected item. Offsets -6 and 20 use the first colour, and -4 and
        // 18 use the second; the two colours swap during frames 15 to 29 of the 30-frame counter
        // cycle.
        int midY = screen.itemPositions[screen.selectedIndex][1];
        int lightColor = 295676;
        int darkColor = 5041916;
        if (screen.counter < 0 || screen.counter >= 15) {
            if (screen.counter >= 15 && screen.counter < 30) {
                lightColor = 5041916;
                darkColor = 295676;
            }
        }

        int[] offsets = new int[]{-6, -4, 18, 20};

        for (int i = 0; i < 4; ++i) {
            if (i == 0 || i == 3) {
                g.setColor(lightColor);
            } else {
                g.setColor(darkColor);
            }

            g.drawLine(0, midY + offsets[i], screenWidth, midY + offsets[i]);
        }

        ++screen.counter;
        if (screen.counter == 30) {
            screen.counter = 0;
        }

        // Keys are handled after drawing, and the screen closes on the frame it reports finished.
        screen.handleKeys(keyState);
        if (GameCanvas2.selectionScreen.finished) {
            GameCanvas2.textRenderer.imageCache.clear();
            GameCanvas2.selectionScreen = null;
            if (nextState == -1) {
                screenMode = 2;
                resetMusic = true;
                fadeStep = 0;
            } else {
                changeState(nextState);
            }
        }
    }

    /**
     * Used for state 17 and for the in-race pause overlay; shaking is switched off so later frames
     * stop being translated.
     */
    private void drawPauseScene(Graphics g) {
        shakeEnabled = false;
        pauseMenu.render(g, this.getKeyStates());
        // On close, minigameState returns to -1 and any tutorial panel is marked finished with
        // panelMode 0; RaceStage.paused is not changed here.
        if (pauseMenu.closed) {
            minigameState = -1;
            GameCanvas2.textRenderer.imageCache.clear();
            pauseMenu = null;
            if (stage != null && stage.tutorialPanel != null) {
                stage.tutorialPanel.finished = true;
                stage.panelMode = 0;
            }
        }
    }

    private void drawFittingsScene(Graphics g) {
        fittingsScreen.drawScreen(g, this.getKeyStates());
        // The finished flag is read through the FittingsScreen class, not the instance.
        if (FittingsScreen.finished) {
            GameCanvas2.textRenderer.imageCache.clear();
            fittingsScreen = null;
            changeState(nextState);
        }
    }

    /**
     * Unlike most screens, this one does not clear the glyph cache on close.
     */
    private void drawProgressScene(Graphics g) {
        progressScreen.render(g, this.getKeyStates());
        if (progressScreen.finished) {
            progressScreen = null;
            changeState(nextState);
        }
    }

    private void drawDeathRaceScene(Graphics g) {
        deathRaceScreen.paint(g, this.getKeyStates());
        if (deathRaceScreen.finished) {
            GameCanvas2.textRenderer.imageCache.clear();
            deathRaceScreen = null;
            changeState(nextState);
        }
    }

    /**
     * Closes on exitRequested instead of finished and does not clear the glyph cache.
     */
    private void drawExitPromptScene(Graphics g) {
        exitPrompt.paint(g, this.getKeyStates());
        if (exitPrompt.exitRequested) {
            exitPrompt = null;
            changeState(nextState);
        }
    }

    /**
     * Enters a menu state: resets the state frame count and keys, adjusts the music, settles race
     * results for 13 and creates the screen object the state's draw method expects. Screens for 7,
     * 28, 15, 29, 30, 9, 20, 8 and 10 are built only when none is left; 24, 18, 6, 12 and 27
     * always get a new one, and 0 gets a new SplashScreen.
     */
    public static void changeState(byte state) {
        if (state == 0) {
            splashScreen = new SplashScreen();
        }

        // State 17 leaves screenMode as it is and releases sound instead of asking for menu music.
        if (state != 17) {
            screenMode = 1;
        }

        stateFrames = 0;
        currentState = state;
        GameEngine.clearKeys();
        if (state == 6) {
            resetMusic = true;
        } else if (state == 17) {
            soundManager.release();
        }

        // Sound and level are released first; the race time comes from the static
        // RaceStage.elapsedMs, which does not depend on the freed stage.
        if (state == 13) {
            soundManager.release();
            releaseLevel();
            if (resultKind == 0) {
                // The old best is kept for ResultScreen before it may be overwritten. A new best
                // needs a win and a strictly lower time; it is saved to record 9, and the bonus in
                // popupScores[4] is added to totalScore, scores[4] and totalMoney.
                int previousBestTime = saveData.bestTimes[saveData.selectedSlot];
                if (RaceStage.elapsedMs < saveData.bestTimes[saveData.selectedSlot] && won) {
                    saveData.bestTimes[saveData.selectedSlot] = (int) RaceStage.elapsedMs;
                    ResourceStore.writeIntArray("ff7_data", 9, saveData.bestTimes);
                    totalScore += RaceStage.popupScores[4];
                    scores[4] += RaceStage.popupScores[4];
                    saveData.totalMoney += RaceStage.popupScores[4];
                }

                // Money is written to record 8 whether or not a record was set.
                ResourceStore.setInt("ff7_data", 8, saveData.totalMoney);
                byte unlockedCar = -1;
                // A win on a slot that still holds a car appends that car to carQueue and clears
                // the slot to -1, so the car is given only once; both arrays are saved to records
                // 1 and 2. Example: a count of 2 puts the car at index 2 and raises the count to
                // 3.
                if (won && saveData.slotCars[saveData.selectedSlot] != -1) {
                    unlockedCar = saveData.slotCars[saveData.selectedSlot];
                    // the last entry of the car queue holds the number of queued cars
                    byte slot = saveData.carQueue[saveData.carQueue.length - 1];
                    saveData.carQueue[slot] = saveData.slotCars[saveData.selectedSlot];
                    ++saveData.carQueue[saveData.carQueue.length - 1];
                    saveData.slotCars[saveData.selectedSlot] = -1;
                    ResourceStore.setRecord("ff7_data", 1, saveData.carQueue);
                    ResourceStore.setRecord("ff7_data", 2, saveData.slotCars);
                }

                resultScreen = new ResultScreen(won, (int) RaceStage.elapsedMs, previousBestTime, scores, totalScore, unlockedCar, saveData);
            } else if (resultKind == 1 || resultKind == 2) {
                // resultKind 1 and 2 skip best times and unlocks; other values build no
                // ResultScreen here.
                resultScreen = new ResultScreen(won, scores, totalScore, saveData);
                ResourceStore.setInt("ff7_data", 8, saveData.totalMoney);
            }
        }

        // Race select reuses any leftover screen and preselects the entry for the save slot, for
        // example slot 2 selects entry 5. Slots outside 0 to 7 keep the current selection.
        if (state == 7) {
            if (raceSelectScreen == null) {
                raceSelectScreen = new RaceSelectScreen(saveData);
            }

            switch (saveData.selectedSlot) {
                case 0:
                    raceSelectScreen.selectedIndex = 6;
                    break;
                case 1:
                    raceSelectScreen.selectedIndex = 7;
                    break;
                case 2:
                    raceSelectScreen.selectedIndex = 5;
                    break;
                case 3:
                    raceSelectScreen.selectedIndex = 0;
                    break;
                case 4:
                    raceSelectScreen.selectedIndex = 1;
                    break;
                case 5:
                    raceSelectScreen.selectedIndex = 2;
                    break;
                case 6:
                    raceSelectScreen.selectedIndex = 3;
                    break;
                case 7:
                    raceSelectScreen.selectedIndex = 4;
            }
        }

        // Built only when no instance is left; the close handlers set these fields to null when a
        // screen finishes, so a later visit gets a fresh screen.
        if (state == 28) {
            if (fittingsScreen == null) {
                fittingsScreen = new FittingsScreen(saveData);
            }
        } else if (state == 15) {
            if (carSelectScreen == null) {
                carSelectScreen = new CarSelectScreen(saveData, false);
            }
        } else if (state == 29) {
            if (progressScreen == null) {
                progressScreen = new ProgressScreen(saveData.selectedSlot, saveData);
            }
        } else if (state == 30) {
            if (deathRaceScreen == null) {
                deathRaceScreen = new DeathRaceScreen(saveData);
            }
        } else if (state == 9) {
            if (helpScreen == null) {
                helpScreen = new HelpScreen(false);
            }
        } else if (state == 20) {
            if (aboutScreen == null) {
                aboutScreen = new AboutScreen();
            }
        } else if (state == 8) {
            if (optionsMenu == null) {
                optionsMenu = new OptionsMenu(false);
            }
        } else if (state == 10) {
            if (awardsScreen == null) {
                awardsScreen = new AwardsScreen(saveData);
            }
        } else if (state == 24) {
            selectionScreen = new SelectionScreen();
        } else if (state == 18) {
            confirmDialog = new ConfirmDialog(dialogArg, saveData);
        } else if (state == 6) {
            menuScreen = new MenuScreen(saveData);
        } else if (state == 12) {
            introScreen2 = new IntroScreen2(saveData);
        } else if (state == 27) {
            exitPrompt = new ExitPrompt();
        }
    }

    /**
     * Formats milliseconds as minutes, seconds and hundredths, each padded to two digits. Example:
     * 83450 gives 01'23"45; minutes above 99 print in full, and 0 gives the dashed placeholder.
     */
    public static String formatTime(int timeMs) {
        if (timeMs == 0) {
            return "--'--\"--";
        } else {
            return new StringBuffer()
                    .append(padTwoDigits(timeMs / 1000 / 60))
                    .append("'")
                    .append(padTwoDigits(timeMs / 1000 % 60))
                    .append("\"")
                    .append(padTwoDigits(timeMs / 10 % 100))
                    .toString();
        }
    }

    /**
     * Adds a leading zero below 10. A negative value prints as its magnitude, so a negative time
     * shows like the positive one, because Java division keeps each part's sign.
     */
    private static String padTwoDigits(int value) {
        if (value < 0) {
            value = -value;
        }

        return value < 10
                ? new StringBuffer().append("0").append(value).toString()
                : new StringBuffer().append("").append(value).toString();
    }

    /**
     * Unloads and drops the stage and level data and asks for garbage collection; fadeStep is
     * zeroed even when no stage exists.
     */
    public static void releaseLevel() {
        if (stage != null) {
            stage.unload();
            stage = null;
            levelData = null;
            System.gc();
        }

        fadeStep = 0;
    }

    /**
     * Builds levelData and a new RaceStage for saveData.levelIndex. It reads the .level and .cfg
     * resources named in levelNames, collects car config paths and opponent tiers, and packs them
     * into the racers table.
     */
    private static void loadLevel() {
        releaseLevel();
        // Demo mode always races slot 0 with opponent cars 1 to 4.
        if (demoMode) {
            saveData.selectedSlot = 0;
            raceCars = new int[]{1, 2, 3, 4};
        }

        byte[] trackData = ResourceStore.readDecodedBytes(new StringBuffer().append("/").append(saveData.levelNames[saveData.levelIndex]).append(".level").toString());
        DataTable trackTable = new DataTable(
                ResourceStore.readDecodedBytes(
                        new StringBuffer().append("/").append(saveData.levelNames[saveData.levelIndex]).append(".cfg").toString()
                )
        );
        System.gc();
        // Index 0 of paths and difficulties is the player; opponents fill 1 to the opponent count.
        String[] paths = new String[saveData.opponentCounts[saveData.levelIndex] + 1];
        int[] difficulties = new int[saveData.opponentCounts[saveData.levelIndex] + 1];
        // The gap limit is multiplied by 1048576 (2 to the 20th) as a long, so the product cannot
        // overflow an int.
        RaceStage.overtakeGapLimit = saveData.overtakeGapLimits[saveData.levelIndex] * 1048576L;

        for (int i = 0; i < saveData.opponentCounts[saveData.levelIndex]; ++i) {
            // Car index 10 uses the c11.cfg resource instead of a carNames entry.
            if (raceCars[i + 1] == 10) {
                paths[i + 1] = "/c11.cfg";
            } else {
                paths[i + 1] = new StringBuffer().append("/").append(saveData.carNames[raceCars[i + 1]]).append(".cfg").toString();
            }
        }

        for (int i = 0; i < saveData.opponentCounts[saveData.levelIndex]; ++i) {
            difficulties[i + 1] = saveData.opponentTiers[saveData.levelIndex][i];
        }

        // on these tracks the first opponent's tier follows the recorded progress
        switch (saveData.levelIndex) {
            case 8:
                // tierRecords is indexed by the level's offset from raceLevelCount - raceBase. Its
                // first entry of 1, 2, or 3 and above picks the tier, and 0 or less keeps the
                // table tier. Example: level 9 with a record of 2 gives the first opponent tier 5.
                if (saveData.tierRecords[saveData.levelIndex - (saveData.raceLevelCount - GameData.raceBase)][0] == 1) {
                    difficulties[1] = 1;
                } else if (saveData.tierRecords[saveData.levelIndex - (saveData.raceLevelCount - GameData.raceBase)][0] == 2) {
                    difficulties[1] = 2;
                } else if (saveData.tierRecords[saveData.levelIndex - (saveData.raceLevelCount - GameData.raceBase)][0] >= 3) {
                    difficulties[1] = 3;
                }
                break;
            case 9:
                if (saveData.tierRecords[saveData.levelIndex - (saveData.raceLevelCount - GameData.raceBase)][0] == 1) {
                    difficulties[1] = 3;
                } else if (saveData.tierRecords[saveData.levelIndex - (saveData.raceLevelCount - GameData.raceBase)][0] == 2) {
                    difficulties[1] = 5;
                } else if (saveData.tierRecords[saveData.levelIndex - (saveData.raceLevelCount - GameData.raceBase)][0] >= 3) {
                    difficulties[1] = 7;
                }
                break;
            case 10:
                if (saveData.tierRecords[saveData.levelIndex - (saveData.raceLevelCount - GameData.raceBase)][0] == 1) {
                    difficulties[1] = 4;
                } else if (saveData.tierRecords[saveData.levelIndex - (saveData.raceLevelCount - GameData.raceBase)][0] == 2) {
                    difficulties[1] = 5;
                } else if (saveData.tierRecords[saveData.levelIndex - (saveData.raceLevelCount - GameData.raceBase)][0] >= 3) {
                    difficulties[1] = 6;
                }
                break;
            case 11:
                if (saveData.tierRecords[saveData.levelIndex - (saveData.raceLevelCount - GameData.raceBase)][0] == 1) {
                    difficulties[1] = 5;
                } else if (saveData.tierRecords[saveData.levelIndex - (saveData.raceLevelCount - GameData.raceBase)][0] == 2) {
                    difficulties[1] = 6;
                } else if (saveData.tierRecords[saveData.levelIndex - (saveData.raceLevelCount - GameData.raceBase)][0] >= 3) {
                    difficulties[1] = 7;
                }
                break;
            case 12:
                if (saveData.tierRecords[saveData.levelIndex - (saveData.raceLevelCount - GameData.raceBase)][0] == 1) {
                    difficulties[1] = 5;
                } else if (saveData.tierRecords[saveData.levelIndex - (saveData.raceLevelCount - GameData.raceBase)][0] == 2) {
                    difficulties[1] = 6;
                } else if (saveData.tierRecords[saveData.levelIndex - (saveData.raceLevelCount - GameData.raceBase)][0] >= 3) {
                    difficulties[1] = 8;
                }
                break;
            case 13:
                if (saveData.tierRecords[saveData.levelIndex - (saveData.raceLevelCount - GameData.raceBase)][0] == 1) {
                    difficulties[1] = 7;
                } else if (saveData.tierRecords[saveData.levelIndex - (saveData.raceLevelCount - GameData.raceBase)][0] == 2) {
                    difficulties[1] = 9;
                } else if (saveData.tierRecords[saveData.levelIndex - (saveData.raceLevelCount - GameData.raceBase)][0] >= 3) {
                    difficulties[1] = 10;
                }
        }

        // difficulty takes the race type; pointerPressed shows the touch number pad only when it
        // is 0.
        difficulty = (byte) saveData.raceTypes[saveData.levelIndex];
        // Layout: [0] is the level type, [1] is left 0, then each opponent has a triple of index,
        // tier and a MathUtil.randomInt(5) value. Example: 3 opponents give 11 entries, with
        // triples starting at 2, 5 and 8.
        int[] racers = new int[2 + saveData.opponentCounts[saveData.levelIndex] * 3];
        racers[0] = saveData.levelTypes[saveData.levelIndex];

        for (int i = 0; i < saveData.opponentCounts[saveData.levelIndex]; ++i) {
            racers[2 + i * 3] = i + 1;
            racers[2 + i * 3 + 1] = difficulties[i + 1];
            racers[2 + i * 3 + 2] = MathUtil.randomInt(5);
        }

        // With more than two opponents, the tier slot of the opponent picked by
        // MathUtil.randomInt(count - 1) goes up by one; 3 per opponent plus 1 reaches that slot.
        if (saveData.opponentCounts[saveData.levelIndex] > 2) {
            ++racers[2 + MathUtil.randomInt(saveData.opponentCounts[saveData.levelIndex] - 1) * 3 + 1];
        }

        // The player's path is filled last, from raceCars[0].
        paths[0] = new StringBuffer().append("/").append(saveData.carNames[raceCars[0]]).append(".cfg").toString();
        levelData = new MenuData(trackData, trackTable, paths, racers);
        stage = new RaceStage();
        // The limit is stored in seconds and converted to milliseconds.
        RaceStage.timeRemainingMs = saveData.timeLimits[saveData.levelIndex] * 1000;
        // Weather is built only when none exists: kind 1 on levels 0, 7, 8 and 12, kind 2 on
        // levels 2, 5 and 10, and none elsewhere. This method never replaces or clears an existing
        // effect.
        if (effects == null) {
            int weatherKind = 0;
            if (saveData.levelIndex == 0
                    || saveData.levelIndex == 7
                    || saveData.levelIndex == 8
                    || saveData.levelIndex == 12) {
                weatherKind = 1;
            } else if (saveData.levelIndex == 2
                    || saveData.levelIndex == 5
                    || saveData.levelIndex == 10) {
                weatherKind = 2;
            }

            if (weatherKind != 0) {
                effects = new WeatherEffect(weatherKind);
            }
        }
    }

    /**
     * Runs its body once per absence, guarded by GameEngine.suspended. It records the hide time
     * and whether sound was playing, releases sound, and during a race pauses with the pause menu
     * open. paused is set on every call.
     */
    public final void hideNotify() {
        super.hideNotify();
        if (!GameEngine.suspended) {
            gameState = 1;
            hiddenAtMs = System.currentTimeMillis();
            soundWasPlaying = soundManager.isPlaying();
            soundManager.release();
            if (screenMode == 2 && fadeStep == 400) {
                GameEngine.clearKeys();
                RaceStage.setPaused(true);
                minigameState = 0;
                pauseMenu = new PauseMenu();
            }

            GameEngine.suspended = true;
        }

        this.paused = true;
    }

    /**
     * If the canvas was hidden for more than one second, gameState 2 makes drawScene show the
     * return message instead of resuming. Example: hidden 1500 ms ago gives gameState 2, while 800
     * ms resumes at once.
     */
    public final void showNotify() {
        super.showNotify();
        if (gameState == 1) {
            if (System.currentTimeMillis() - hiddenAtMs > 1000L) {
                gameState = 2;
                return;
            }

            this.resume();
        }
    }

    /**
     * Appends markers to GameEngine.version and lets the engine resume. On the first call after a
     * suspension, it asks for menu music again if the main menu was showing and no stage had
     * finished.
     */
    public final void resume() {
        GameEngine.version = new StringBuffer().append(GameEngine.version).append("resume").toString();
        super.resume();
        if (GameEngine.suspended) {
            if ((stage == null || !RaceStage.paused) && (screenMode != 2 || fadeStep >= 400)) {
                if (!RaceStage.stageFinished && screenMode == 1 && currentState == 6) {
                    resetMusic = true;
                    GameEngine.version = new StringBuffer().append(GameEngine.version).append("2-").toString();
                }
            }

            GameEngine.suspended = false;
        }

        // A running race always comes back paused, but no PauseMenu is created here.
        if (screenMode == 2 && fadeStep == 400) {
            GameEngine.clearKeys();
            RaceStage.setPaused(true);
        }

        this.paused = false;
        // Shifts the splash clock by the time since the last splash frame, so hidden time does not
        // count toward the 10-second limit. Example: startTime 1000, last frame at 4000 and resume
        // at 9000 give startTime 6000.
        this.startTime += System.currentTimeMillis() - this.pauseStart;
    }

    protected final void pointerDragged(int x, int y) {
        super.pointerDragged(x, y);
    }

    /**
     * Turns taps into key presses. The bottom corners, where the soft key sprites are drawn, send
     * -6 and -7 in every mode; other taps depend on screenMode, the race pause state and
     * currentState. Region tests use strict bounds, so a tap exactly on an edge hits neither side.
     */
    protected final void pointerPressed(int x, int y) {
        super.pointerPressed(x, y);
        if (x > 0
                && x < this.touchWidth
                && y > screenHeight - this.touchHeight
                && y < screenHeight) {
            this.keyPressed(-6);
        } else if (x > screenWidth - this.touchWidth
                && x < screenWidth
                && y > screenHeight - this.touchHeight
                && y < screenHeight) {
            this.keyPressed(-7);
        } else {
            if (screenMode == 2) {
                // On the title card a tap sends key -5.
                if (fadeStep == 300) {
                    this.keyPressed(-5);
                }

                if (!RaceStage.paused) {
                    // During a key prompt on race type 0, a 3x3 pad plus a zero under the middle
                    // column sends digit key codes 49 to 57 and 48, with 42-pixel buttons. Example
                    // on a 240-wide screen: a tap at (120, 130) lies in 100..142 by 110..152, so
                    // key 50 is sent.
                    if (difficulty == 0 && RaceStage.keyPromptPlaying) {
                        // on-screen number pad
                        int[] xPos = new int[]{50, 100, 150, 50, 100, 150, 50, 100, 150, 100};
                        int[] yPos = new int[]{110, 110, 110, 160, 160, 160, 210, 210, 210, 260};
                        if (screenWidth == 360) {
                            xPos = new int[]{100, 150, 200, 100, 150, 200, 100, 150, 200, 150};
                            yPos = new int[]{160, 160, 160, 210, 210, 210, 260, 260, 260, 310};
                        }

                        if (x > xPos[0] && x < xPos[0] + 42 && y > yPos[0] && y < yPos[0] + 42) {
                            this.keyPressed(49);
                            return;
                        }

                        if (x > xPos[1] && x < xPos[1] + 42 && y > yPos[1] && y < yPos[1] + 42) {
                            this.keyPressed(50);
                            return;
                        }

                        if (x > xPos[2] && x < xPos[2] + 42 && y > yPos[2] && y < yPos[2] + 42) {
                            this.keyPressed(51);
                            return;
                        }

                        if (x > xPos[3] && x < xPos[3] + 42 && y > yPos[3] && y < yPos[3] + 42) {
                            this.keyPressed(52);
                            return;
                        }

                        if (x > xPos[4] && x < xPos[4] + 42 && y > yPos[4] && y < yPos[4] + 42) {
                            this.keyPressed(53);
                            return;
                        }

                        if (x > xPos[5] && x < xPos[5] + 42 && y > yPos[5] && y < yPos[5] + 42) {
                            this.keyPressed(54);
                            return;
                        }

                        if (x > xPos[6] && x < xPos[6] + 42 && y > yPos[6] && y < yPos[6] + 42) {
                            this.keyPressed(55);
                            return;
                        }

                        if (x > xPos[7] && x < xPos[7] + 42 && y > yPos[7] && y < yPos[7] + 42) {
                            this.keyPressed(56);
                            return;
                        }

                        if (x > xPos[8] && x < xPos[8] + 42 && y > yPos[8] && y < yPos[8] + 42) {
                            this.keyPressed(57);
                            return;
                        }

                        if (x > xPos[9] && x < xPos[9] + 42 && y > yPos[9] && y < yPos[9] + 42) {
                            this.keyPressed(48);
                            return;
                        }
                    } else {
                        // Steering zones lie around centerX with a 40-pixel half width. On a 240
                        // by 320 screen, x below 80 sends -3, x above 160 sends -4 above the nitro
                        // area, and the middle column sends -1 above y 240 and -2 between 240 and
                        // 301.
                        if (x > 0
                                && x < centerX - 40
                                && y > 0
                                && y < screenHeight - bottomMargin) {
                            this.keyPressed(-3);
                        }

                        if (x > centerX + 40
                                && x < screenWidth
                                && y > 0
                                && y < screenHeight - RaceStage.nitroHeight - bottomMargin) {
                            this.keyPressed(-4);
                        }

                        if (x > centerX - 40
                                && x < centerX + 40
                                && y > 0
                                && y < screenHeight - 80) {
                            this.keyPressed(-1);
                        }

                        if (x > centerX - 40
                                && x < centerX + 40
                                && y > screenHeight - 80
                                && y < screenHeight - bottomMargin) {
                            this.keyPressed(-2);
                        }

                        // The strip just right of the left corner box, nitroWidth wide and in the
                        // bottom 17 pixels, sends key 53.
                        if (x > this.touchWidth
                                && x < this.touchWidth + RaceStage.nitroWidth
                                && y > screenHeight - 17
                                && y < screenHeight) {
                            this.keyPressed(53);
                        }
                    }
                } else {
                    // While paused, overlay 0 hands the tap to the pause menu.
                    if (minigameState == 0) {
                        pauseMenu.handlePointer(x, y);
                        return;
                    }

                    if (minigameState == 1) {
                        // Overlay 1 has one button, 85 pixels wide at the right edge and 30 high,
                        // that sends -5; its top moves for panelMode 3 and on 360-wide screens.
                        int panelX = screenWidth - 85;
                        int panelY = 158;
                        if (screenWidth == 360) {
                            panelY = 255;
                        }

                        if (stage.panelMode == 3) {
                            panelY = 195;
                            if (screenWidth == 360) {
                                panelY = 295;
                            }
                        }

                        if (x > panelX
                                && x < screenWidth
                                && y > panelY
                                && y < panelY + 30) {
                            this.keyPressed(-5);
                        }
                    }
                }
            } else if (screenMode == 1) {
                // Menu taps go to the active screen, followed by the same close handling as in
                // drawScene, so a tap that finishes a screen changes state at once.
                switch (currentState) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 11:
                    case 14:
                    case 16:
                    case 17:
                    case 19:
                    case 21:
                    case 22:
                    case 23:
                    case 25:
                    case 26:
                    case 31:
                    default:
                        break;
                    case 5:
                        // A tap on the splash sends key -5.
                        this.keyPressed(-5);
                        break;
                    case 6:
                        menuScreen.pointerPressed(x, y);
                        if (menuScreen.finished) {
                            GameCanvas2.textRenderer.imageCache.clear();
                            menuScreen = null;
                            if (nextState == -1) {
                                fadeStep = 0;
                                screenMode = 2;
                            } else {
                                changeState(nextState);
                            }
                        }
                        break;
                    case 7:
                        raceSelectScreen.handlePointer(x, y);
                        if (raceSelectScreen.raceStarted) {
                            GameCanvas2.textRenderer.imageCache.clear();
                            raceSelectScreen = null;
                            if (nextState == -1) {
                                screenMode = 2;
                                resetMusic = true;
                                fadeStep = 0;
                            } else {
                                changeState(nextState);
                            }
                        }
                        break;
                    case 8:
                        optionsMenu.handlePointer(x, y);
                        if (optionsMenu.finished) {
                            GameCanvas2.textRenderer.clearCache();
                            optionsMenu = null;
                            changeState(nextState);
                        }
                        break;
                    case 9:
                        helpScreen.handlePointer(x, y);
                        if (helpScreen.finished) {
                            GameCanvas2.textRenderer.clearCache();
                            helpScreen = null;
                            changeState(nextState);
                        }
                        break;
                    case 10:
                        awardsScreen.onPointer(x, y);
                        if (awardsScreen.finished) {
                            GameCanvas2.textRenderer.imageCache.clear();
                            awardsScreen = null;
                            if (nextState == -1) {
                                screenMode = 2;
                                resetMusic = true;
                                fadeStep = 0;
                            } else {
                                changeState(nextState);
                            }
                        }
                        break;
                    case 12:
                        // Any tap skips the intro; the state change is left to drawScene.
                        introScreen2.skip();
                        break;
                    case 13:
                        resultScreen.onSelect();
                        if (resultScreen.finished) {
                            GameCanvas2.textRenderer.clearCache();
                            resultScreen = null;
                            if (nextState == -1) {
                                screenMode = 2;
                                resetMusic = true;
                                fadeStep = 0;
                            } else {
                                changeState(nextState);
                            }
                        }
                        break;
                    case 15:
                        carSelectScreen.pointerPressed(x, y);
                        if (carSelectScreen.finished) {
                            carSelectScreen = null;
                            if (nextState == -1) {
                                screenMode = 2;
                                fadeStep = 0;
                            } else {
                                changeState(nextState);
                            }
                        }
                        break;
                    case 18:
                        confirmDialog.handlePointer(y);
                        if (confirmDialog.finished) {
                            GameCanvas2.textRenderer.clearCache();
                            confirmDialog = null;
                            changeState(nextState);
                        }
                        break;
                    case 20:
                        aboutScreen.handlePointer(x, y);
                        if (aboutScreen.finished) {
                            GameCanvas2.textRenderer.clearCache();
                            aboutScreen = null;
                            changeState(nextState);
                        }
                        break;
                    case 24:
                        SelectionScreen screen = GameCanvas2.selectionScreen;
                        // Taps only choose the item: more than 20 pixels below the first item's
                        // top selects entry 1, otherwise entry 0.
                        if (y > screen.itemPositions[0][1] + 20) {
                            screen.selectedIndex = 1;
                        } else {
                            screen.selectedIndex = 0;
                        }

                        if (GameCanvas2.selectionScreen.finished) {
                            GameCanvas2.textRenderer.clearCache();
                            GameCanvas2.selectionScreen = null;
                            if (nextState == -1) {
                                screenMode = 2;
                                resetMusic = true;
                                fadeStep = 0;
                            } else {
                                changeState(nextState);
                            }
                        }
                        break;
                    // The exit prompt ignores taps other than the corner boxes handled above.
                    case 27:
                        break;
                    case 28:
                        fittingsScreen.handlePointerEvent(x, y);
                        if (FittingsScreen.finished) {
                            GameCanvas2.textRenderer.imageCache.clear();
                            fittingsScreen = null;
                            changeState(nextState);
                        }
                        break;
                    case 29:
                        progressScreen.handlePointer(y);
                        if (progressScreen.finished) {
                            progressScreen = null;
                            changeState(nextState);
                        }
                        break;
                    case 30:
                        deathRaceScreen.handlePointer(x, y);
                        if (deathRaceScreen.finished) {
                            GameCanvas2.textRenderer.imageCache.clear();
                            deathRaceScreen = null;
                            changeState(nextState);
                        }
                }
            }
        }
    }

    /**
     * Clears all key state on release, so a tap-generated press lasts only while the pointer is
     * down.
     */
    protected final void pointerReleased(int x, int y) {
        super.pointerReleased(x, y);
        GameEngine.clearKeys();
    }

    /**
     * Maps the two animation names to PNG resources; any other name yields null, which the callers
     * pass to AnimationLoader as is.
     */
    private static String mapResourceName(String name) {
        String mapped = null;
        if (name.equals("/logo.anu")) {
            mapped = "/logo.png";
        } else if (name.equals("/UI_Award.anu")) {
            mapped = "/UI_Title.png";
        }

        return mapped;
    }

    /**
     * The size arguments are not used; the frames come only from the mapped name.
     */
    public final Image[] loadFrames(String name, int width, int height) {
        return AnimationLoader.loadImages(mapResourceName(name));
    }

    /**
     * Only the mapped name, height, x, y and w are passed on; width and h are not used.
     */
    public final Image[] loadSlicedFrames(
            String name, int width, int height, int x, int y, int w, int h) {
        return AnimationLoader.loadImageTiles(mapResourceName(name), height, x, y, w);
    }
}
