package unnamed;

import javax.microedition.lcdui.Graphics;

// A car on the track: the player's (type 0) or an opponent's (type 1).
public final class Car extends Camera {
    public static boolean started;
    public static boolean flashing;
    public static Car rival;
    public static long[] sharedTable = new long[8];

    public int type;
    public long position2;
    public long prevPosition;
    public long startPosition;
    public long lateral;
    public long heading;
    public long speed;
    public long maxSpeed;
    public long boostScale;
    public int gear;
    public int gearCount;
    public boolean gearShiftPending;
    public long cameraLag;
    public int nitroTimer;
    public int driftLevel;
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
    public int cameraMode;
    public int sparkFrame;
    public int colorId;
    public AnimatedSprite crashAnim;
    public long cameraX;
    public FixedVec3 cameraSpot = new FixedVec3();
    public FixedVector cameraBox = new FixedVector();
    public int cameraAngle;
    public long cameraDist;
    public int screenX;
    public int screenY;
    public Car[] attachments;
    public int attachState;

    public Car(Track track, MenuData stageData, String cfgPath, Counter input, DataTable levelCfg, int type) {
        this.type = type;
    }

    public final void update(int state, long position) {
    }

    public final void updateMotion() {
    }

    public final void updateView() {
    }

    public final void drawFrame(Graphics g, long cameraPos, long roadOffset, RoadRenderer renderer) {
    }

    public final void drawEffects(Graphics g, RoadRenderer renderer) {
    }

    public final long getEngineOutput() {
        return 0L;
    }

    public final long getLapTime() {
        return position2 - startPosition;
    }

    public final void playEffect(int effect) {
    }

    public final void resetState() {
    }

    public final void setDrift(int level) {
    }

    public final void setGridSlot(int tier) {
    }

    public final void destroy() {
    }
}
