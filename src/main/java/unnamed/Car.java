package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A car on the track: the player's (type 0) or an opponent's (type 1), built from its "/<car>.cfg":
 * speed (top speed, m/s), accel (m/s per s), steer (lateral units per s), nitro (gauge points per s),
 * gears, width, length and extra (its box, in track units) and image (its picture: three frames side by
 * side, turning left, straight, turning right). Speeds are in m/s, distances in track units
 * (1/20 m), times in seconds, all fixed point with 20 bits.
 */
public final class Car extends Camera {
    /**
     * One in the 20-bit fixed point used for speeds, distances and times: 1 << 20.
     */
    private static final long ONE = 1048576L;
    public static boolean started;
    public static boolean flashing;
    public static Car rival;
    // the steering skew of the collision box per steering frame
    public static long[] skewTable = TimeConstants.thresholds;
    private static Image sparkImage;
    private static Image flameImage;
    private static Image crackImage;

    public int type;
    public long position2;
    public long prevPosition;
    public long startPosition;
    public long lateral;
    // the height above the road: a knocked-off car flies
    public long altitude;
    public long speed;
    public long maxSpeed;
    public long boostScale = ONE;
    public int gear = 1;
    public int gearCount;
    public boolean gearShiftPending;
    public long savedSpeed;
    public int nitroTimer;
    public int nitroLevel;
    public int nitroUsed;
    public int driftTicks;
    public boolean drifting;
    public boolean crashed;
    public boolean braking;
    public boolean reversing;
    public boolean coasting;
    public boolean pendingRestart;
    public boolean restartFlag;
    public boolean leftSide;
    public long restartPos;
    public boolean resetting;
    public int health = 100;
    public boolean finished;
    public boolean offRoad;
    public boolean turnLeft;
    public boolean aiDisabled;
    public int raceIndex;
    public int rank;
    public int placement;
    public Car ahead;
    public Car behind;
    public long aiDelay;
    public long aiDelayBase;
    public int aiOffset;
    public int laneOffset;
    public long boundWidth;
    public long boundHeight;
    public long boundExtra;
    public int animIndex;
    public int recentHits;
    public int sparkFrame;
    public int colorId;
    public AnimatedSprite crashAnim;
    public long cameraPosition;
    public FixedVec3 cameraSpot = new FixedVec3();
    public FixedVector cameraDirection = new FixedVector();
    public int cameraSegment;
    public long cameraDist;
    public int screenX;
    public int screenY;
    public Car[] attachments;
    public int attachState;

    private Track track;
    private Counter input;
    private long accel;
    private long steerRate;
    private long nitroRate;
    private long aiSpeed;
    private long targetLateral;
    private boolean slowed;
    // the time since a knock-off, or, for the player, since the flashing began
    private long timer;
    private long hitTimer;
    private int effectTicks;
    private int blink;
    private Image image;
    private int frameWidth;
    private int frameHeight;
    private int[] framePixels;
    private FixedVec3 view = new FixedVec3();

    public Car(Track track, MenuData stageData, String cfgPath, Counter input, DataTable levelCfg, int type) {
        this.track = track;
        this.input = input;
        this.type = type;
        DataTable cfg = new DataTable(cfgPath);
        this.maxSpeed = cfg.getLong("speed");
        this.accel = cfg.getLong("accel");
        this.steerRate = cfg.getLong("steer");
        this.nitroRate = cfg.getInt("nitro");
        this.gearCount = cfg.getInt("gears");
        this.boundWidth = cfg.getLong("width");
        this.boundHeight = cfg.getLong("length");
        this.boundExtra = cfg.getLong("extra");
        if (type == 0) {
            // the garage's parts raise the car's base stats: top speed, acceleration, handling, nitro
            int id = GameCanvas2.raceCars[0];
            int[] stats = GameCanvas2.saveData.carStats[id];
            // Each stat is scaled by the garage value over the base value, multiplying first so
            // the integer ratio is kept: 40 m/s with 60 over a base of 50 becomes 48 m/s.
            this.maxSpeed = this.maxSpeed * stats[0] / GameData.baseStats[id][0];
            this.accel = this.accel * stats[1] / GameData.baseStats[id][1];
            this.steerRate = this.steerRate * stats[2] / GameData.baseStats[id][2];
            this.nitroRate = this.nitroRate * stats[3] / GameData.baseStats[id][3];
            // Only the player's car loads the crash animation and the effect pictures that
            // drawEffects draws.
            this.crashAnim = new AnimatedSprite("crash");
            sparkImage = ResourceStore.loadImage("spark");
            flameImage = ResourceStore.loadImage("flame");
            crackImage = ResourceStore.loadImage("crack");
        }
        this.image = ResourceStore.loadImage(cfg.getString("image"));
        // The picture holds three frames side by side, so a frame is a third of its width.
        this.frameWidth = this.image.getWidth() / 3;
        this.frameHeight = this.image.getHeight();
        this.framePixels = new int[this.frameWidth * this.frameHeight];
        // Copies the middle frame (straight ahead), starting at x = frameWidth; drawFrame scales
        // only this frame.
        this.image.getRGB(this.framePixels, 0, this.frameWidth, this.frameWidth, 0, this.frameWidth, this.frameHeight);
    }

    // An opponent's pace: its tier takes it from 70% of its top speed up, 4% a tier
    public final void setGridSlot(int tier) {
        // Tier 0 gives 70% of the top speed, tier 6 gives 94%.
        this.aiSpeed = this.maxSpeed * (70 + 4 * tier) / 100L;
    }

    public final void resetState() {
        this.speed = 0L;
        // In difficulty 0 the car starts in its top gear, otherwise in first.
        this.gear = GameCanvas2.difficulty == 0 ? this.gearCount : 1;
        this.nitroTimer = 400;
        this.nitroLevel = 0;
        this.boostScale = ONE;
        this.health = 100;
        this.animIndex = 0;
        this.altitude = 0L;
        // The target lane starts at the current offset, so an opponent does not swerve at the
        // start.
        this.targetLateral = this.lateral;
        this.crashed = this.offRoad = this.aiDisabled = false;
    }

    public final void update(long step) {
        if (!started) {
            // the countdown, a pause or a tip
            return;
        }
        // Taken before the restart jump, so prevPosition keeps where the car was.
        this.prevPosition = this.position2;
        if (this.pendingRestart) {
            this.position2 = this.restartPos;
            this.pendingRestart = false;
        }
        if (this.offRoad) {
            // knocked off: it slides off the road and flies, then drops out of the race
            this.timer += step;
            this.lateral += (this.turnLeft ? -400L : 400L) * step;
            // The flight lasts one second; after it the car is back at road height.
            this.altitude = this.timer < ONE ? MathUtil.sin(this.timer * 3L) * 40L : 0L;
            // Speed loses the step's share of itself each tick: a 0.05 s step takes off 5%.
            this.speed -= this.speed * step >> 20;
            // The car leaves the race 1.5 s after the knock-off.
            this.aiDisabled = this.timer > ONE + ONE / 2L;
        } else if (this.crashed) {
            // A crashed car slows by 12 m/s every second, down to a standstill.
            this.speed = Math.max(0L, this.speed - 12L * step);
        } else if (this.type == 0) {
            drive(step);
        } else {
            race(step);
        }
        // Metres become track units (times 20): 30 m/s over a 0.05 s step moves 1.5 m, 30 units.
        // The modulo wraps the position round the loop.
        this.position2 = (this.position2 + 20L * this.speed * step / ONE) % this.track.loopLength;
        // The lateral offset counts to the left while positionAt takes its side to the right,
        // hence the minus.
        this.target.copyFrom(this.track.positionAt(this.position2, -this.lateral, this.altitude));
        if (this.effectTicks > 0) {
            this.effectTicks--;
        }
        this.hitTimer += step;
        // recentHits clears once 3 s pass without a hit, since playEffect resets hitTimer.
        if (this.hitTimer > 3L * ONE) {
            this.recentHits = 0;
        }
        if (flashing && this.type == 0) {
            // The player's flashing shares the knock-off timer and lasts 3 s.
            this.timer += step;
            if (this.timer > 3L * ONE) {
                flashing = false;
                this.timer = 0L;
            }
        }
    }

    // The player's car: keys, nitro, gears; in mine races the steering and the throttle are automatic
    private void drive(long step) {
        int keys = this.input.value;
        long top = MathUtil.multiplyFixed(this.maxSpeed, this.boostScale);
        if (this.nitroLevel > 0) {
            // Nitro burns 200 gauge points per second: a 0.05 s step uses 10.
            int use = (int) (200L * step >> 20);
            this.nitroTimer = Math.max(0, this.nitroTimer - use);
            this.nitroUsed += use;
            // A burst ends after 400 points, and the top speed goes back to normal.
            if (this.nitroUsed >= 400) {
                this.nitroLevel = 0;
                this.boostScale = ONE;
            }
        } else {
            // Otherwise the gauge refills at nitroRate per second plus 1 a tick, capped at 1200.
            this.nitroTimer = (int) Math.min(1200L, this.nitroTimer + (this.nitroRate * step >> 20) + 1L);
        }
        if (GameCanvas2.difficulty == 0) {
            if (this.gearShiftPending) {
                this.gearShiftPending = false;
                if (this.gear < this.gearCount) {
                    this.gear++;
                }
            }
            // The top speed is the gear's share of it: gear 3 of 5 allows 60%.
            top = top * this.gear / this.gearCount;
            if (this.braking || this.reversing) {
                // the slow motion before and during a fork prompt; savedSpeed keeps the speed to resume
                if (!this.slowed) {
                    this.slowed = true;
                    this.savedSpeed = this.speed;
                }
                top = this.savedSpeed / 4L;
            } else {
                this.slowed = false;
            }
            if (this.restartFlag) {
                this.speed -= 8L * step;
            } else if (!this.coasting && RaceStage.instance.nitroEnabled || this.speed > top) {
                accelerate(top, step);
            }
            if (!this.restartFlag) {
                // The car eases back towards the centre, losing twice the step's share of its
                // offset: 10% for a 0.05 s step.
                this.lateral -= this.lateral * step >> 19;
            }
            // The restart deceleration above can go below zero; this stops it there.
            this.speed = Math.max(0L, this.speed);
            return;
        }
        boolean brake = (keys & 0x2000) != 0;
        this.drifting |= brake;
        // Key 0x4000 turns +1 and wins when both turn keys are down.
        int turn = (keys & 0x4000) != 0 ? 1 : (keys & 0x8000) != 0 ? -1 : 0;
        // The steering frame stays within -6 to 6 and steps back towards 0 when no turn key is
        // held.
        if (turn != 0 && Math.abs(this.animIndex + turn) <= 6) {
            this.animIndex += turn;
        } else if (turn == 0 && this.animIndex != 0) {
            this.animIndex -= this.animIndex > 0 ? 1 : -1;
        }
        // Grip grows with speed and is full from 10 m/s, so a standing car cannot steer.
        long grip = Math.min(ONE, this.speed / 10L);
        // Braking steers at 1.5 times steerRate, otherwise at steerRate.
        this.lateral += turn * MathUtil.multiplyFixed(this.steerRate * (brake ? 3L : 2L) / 2L, grip) * step >> 20;
        // the bend pushes the car outwards
        FixedVec3 dir = this.track.directionAt(this.position2, 100L * ONE);
        long dx = dir.x;
        long dz = dir.z;
        dir = this.track.directionAt(this.position2 + 100L * ONE, 100L * ONE);
        long bend = MathUtil.multiplyFixed(dx, dir.z) - MathUtil.multiplyFixed(dz, dir.x);
        // Each factor drops 10 bits so the square stays in 20-bit fixed point without overflow: 40
        // m/s gives 1600.
        long square = (this.speed >> 10) * (this.speed >> 10);
        this.lateral += MathUtil.multiplyFixed(square, bend) / 2L * step >> 20;
        if (Math.abs(this.lateral) > this.track.halfWidth(this.position2)) {
            top /= 2L;
        }
        if (brake) {
            this.speed = Math.max(0L, this.speed - (turn != 0 ? 1L : 2L) * this.accel * step / ONE);
        } else {
            accelerate(top, step);
        }
        this.driftTicks = brake && turn != 0 && this.speed > 20L * ONE ? this.driftTicks + 1 : 0;
        // The gear follows the speed's share of the top speed: 60% with 5 gears gives gear 4. The
        // +1 keeps the divisor non-zero.
        this.gear = (int) Math.max(1L, Math.min(this.gearCount, 1L + this.speed * this.gearCount / (this.maxSpeed + 1L)));
    }

    /**
     * Below the top it gains accel per second up to the top; above it, it sheds the step's share
     * of the excess.
     */
    private void accelerate(long top, long step) {
        if (this.speed < top) {
            this.speed = Math.min(top, this.speed + this.accel * step / ONE);
        } else {
            this.speed -= (this.speed - top) * step >> 20;
        }
    }

    // An opponent: it waits its start delay, then drives its lane at its pace and passes the car ahead
    private void race(long step) {
        // In difficulty 0 opponents stand still until nitro is enabled.
        if (GameCanvas2.difficulty == 0 && !RaceStage.instance.nitroEnabled) {
            return;
        }
        if (this.aiDelay > 0L) {
            this.aiDelay -= step;
            return;
        }
        if (this.resetting) {
            // bumped: it swerves outwards for a while
            this.resetting = false;
            this.hitTimer = 0L;
            // After a bump it aims two box widths further out on its own side; hitTimer starts the
            // 2 s before it may return to its lane.
            this.targetLateral = this.lateral + (this.lateral > 0L ? 2L : -2L) * this.boundWidth;
        }
        // Odd ranks keep aiOffset lateral units to one side, even ranks to the other.
        long lane = this.rank % 2 == 1 ? this.aiOffset * ONE : -this.aiOffset * ONE;
        Car car = this.ahead;
        // A car up to 200 units (10 m) ahead whose box overlaps sideways is passed on its inner
        // side, two box widths from it.
        if (car != null && !car.offRoad && car.position2 > this.position2 && car.position2 - this.position2 < 200L * ONE
                && Math.abs(car.lateral - this.lateral) < this.boundWidth + car.boundWidth) {
            lane = car.lateral > 0L ? car.lateral - 2L * this.boundWidth : car.lateral + 2L * this.boundWidth;
            this.targetLateral = lane;
        } else if (Math.abs(this.targetLateral - lane) > this.boundWidth && this.hitTimer > 2L * ONE) {
            this.targetLateral = lane;
        }
        // It snaps onto the target when within one step, so it does not overshoot back and forth.
        long move = this.steerRate * step >> 20;
        if (Math.abs(this.targetLateral - this.lateral) <= move) {
            this.lateral = this.targetLateral;
        } else {
            this.lateral += this.targetLateral > this.lateral ? move : -move;
        }
        accelerate(this.aiSpeed, step);
    }

    // After the collisions: the player's car stays within reach of the road
    public final void updateMotion() {
        // The car may stray one box width beyond the road's edge.
        long limit = this.track.halfWidth(this.position2) + this.boundWidth;
        this.lateral = Math.max(-limit, Math.min(limit, this.lateral));
        this.target.copyFrom(this.track.positionAt(this.position2, -this.lateral, this.altitude));
    }

    // The camera follows camBack behind the car, half its lateral offset, camH above the road
    public final void updateView() {
        this.cameraDist = RoadRenderer.camBack;
        // Adding loopLength first keeps the camera's distance non-negative just after the start.
        this.cameraPosition = (this.position2 - this.cameraDist + this.track.loopLength) % this.track.loopLength;
        this.cameraSegment = this.track.segmentAt(this.cameraPosition, this.cameraSegment);
        FixedVec3 dir = this.track.directionAt(this.cameraPosition, this.cameraDist);
        this.cameraDirection.set(dir.x, dir.z);
        this.cameraSpot.copyFrom(this.track.positionAt(this.cameraPosition, -this.lateral / 2L, RoadRenderer.camHeight));
    }

    // Projects the car into view; false when it is behind the near plane
    private boolean project(RoadRenderer renderer) {
        this.view.copyFrom(this.target);
        renderer.camera3d.transform(this.view);
        // 83886080 is 80 << 20: anything nearer than 80 units is not drawn.
        if (this.view.z < 83886080L) {
            return false;
        }
        this.screenX = RoadRenderer.projectX(this.view);
        this.screenY = RoadRenderer.projectY(this.view);
        return true;
    }

    // An opponent, scaled by its distance, with its health bar in chase races
    public final void drawFrame(Graphics g, long cameraPos, long roadOffset, RoadRenderer renderer) {
        if (!project(renderer)) {
            return;
        }
        // Shifting the view point by the box width measures the box on screen at the car's depth.
        this.view.x -= this.boundWidth;
        int width = RoadRenderer.projectX(this.view) - this.screenX;
        int height = width * this.frameHeight / this.frameWidth;
        // A car too small to see, or more than three frame widths wide, is not drawn.
        if (width < 2 || height < 2 || width > 3 * this.frameWidth) {
            return;
        }
        int[] pixels = ImageUtil.scaleBuffer(this.framePixels, width, height, this.frameWidth, this.frameHeight, true);
        int x = this.screenX - width / 2;
        int y = this.screenY - height;
        // drawn within the screen
        int left = Math.max(0, -x);
        int top = Math.max(0, -y);
        int right = Math.min(width, GameCanvas2.screenWidth - x);
        int bottom = Math.min(height, GameCanvas2.screenHeight - y);
        if (pixels != null && right > left && bottom > top) {
            g.drawRGB(pixels, top * width + left, width, x + left, y + top, right - left, bottom - top, true);
        }
        if (GameCanvas2.difficulty == 1 && this.health > 0) {
            // The bar is orange once finished, yellow before, and its length is the health's share
            // of the width.
            g.setColor(this.finished ? 16750848 : 16776960);
            g.fillRect(x, y - 4, width * this.health / 100, 3);
            g.setColor(16711680);
            g.drawRect(x, y - 4, width, 3);
        }
    }

    // The player's car, with its nitro flame, the sparks of a hit and the windscreen cracked by repeated hits
    public final void drawEffects(Graphics g, RoadRenderer renderer) {
        if (!project(renderer)) {
            return;
        }
        this.blink++;
        // While flashing, the car shows for two frames and hides for two as bit 1 of blink flips.
        if (!flashing || (this.blink & 2) == 0) {
            if (this.nitroLevel > 0) {
                g.drawImage(flameImage, this.screenX, this.screenY, 17);
            }
            // More than two steps of steering shows a side frame.
            int frame = this.animIndex > 2 ? 0 : this.animIndex < -2 ? 2 : 1;
            GraphicsUtil.drawImageClipped(g, this.screenX, this.screenY, this.image, frame * this.frameWidth, 0, this.frameWidth, this.frameHeight, 33);
        }
        if (this.effectTicks > 0) {
            int w = sparkImage.getWidth() / 2;
            // The spark picture holds two frames side by side, alternating with sparkFrame's
            // parity.
            GraphicsUtil.drawImageClipped(g, this.screenX, this.screenY - this.frameHeight / 2, sparkImage, (this.sparkFrame & 1) * w, 0, w, sparkImage.getHeight(), 3);
        }
        if (this.recentHits >= 3) {
            g.drawImage(crackImage, GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, 3);
        }
    }

    // The push of the car's engine, given to the other car in a collision
    public final long getEngineOutput() {
        return this.accel;
    }

    // The distance covered since the start, in metres
    public final long getDistance() {
        // The position keeps its 20-bit fraction: 2000 units give 100 m.
        return (this.position2 - this.startPosition) / 20L;
    }

    // A hit: sparks for a moment, and one more towards the cracked windscreen
    public final void playEffect(int effect) {
        // Resetting hitTimer keeps recentHits and holds an opponent off its lane for 2 s.
        this.effectTicks = 8;
        this.hitTimer = 0L;
    }

    // Nitro level 1 to 3: each burst burns 400 of the gauge and raises the top speed further
    public final void setNitroLevel(int level) {
        // Each level adds a fifth: level 1 gives 1.2 times the top speed, level 3 gives 1.6.
        this.boostScale = ONE + level * ONE / 5L;
        RaceStage.pendingPopup = true;
    }

    // An attached part's update: a car has none
    public final void update(int state, long position) {
    }

    public final void destroy() {
        this.crashAnim = null;
        this.image = null;
        this.framePixels = null;
        // The effect pictures are static, so this clears them for every car until a new player car
        // loads them.
        sparkImage = flameImage = crackImage = null;
    }
}
