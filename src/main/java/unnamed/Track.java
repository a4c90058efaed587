package unnamed;

// The road of a level: its geometry, event segments and roadside objects.
public final class Track {
    public static int[][] segmentCodes;
    public static int[] segmentTypes;
    public static int[] segmentStarts;
    public static boolean hasSegments;
    public static int[] modelSlots;
    public static int[] specialIds;
    public static int fogColor;

    public long trackLength;
    public long finishDistance;
    public long loopLength;
    public long totalLength;
    public long laneStep;
    public long overtakeWindow;
    public long roadWidth;
    public long[] nodePositions;
    public FixedVec3 lastPoint = new FixedVec3();

    public final void load(byte[] levelBytes, RendererHolder engine, DataTable levelCfg, boolean flag) {
    }

    public final FixedVec3 positionAt(long dist, long lateral, long heading) {
        return new FixedVec3();
    }

    public final long distanceAt(long x, long z, int hint) {
        return 0L;
    }

    public final int segmentOf(long dist, int hint) {
        return 0;
    }

    public final long lateralAt(long x, long z, int seg) {
        return 0L;
    }

    public final FixedVec3 offsetVector(int seg) {
        return new FixedVec3();
    }

    public final FixedVec3 directionAt(long t, long step) {
        return new FixedVec3();
    }

    public final boolean isAhead(long a, long b) {
        return a >= b;
    }

    public final FixedVec3 pointNear(long pos, int cell) {
        return new FixedVec3();
    }

    public final FixedVec3 pointAt(long t, int seg) {
        return new FixedVec3();
    }

    public final FixedVec3 nodePoint(int seg) {
        return new FixedVec3();
    }

    public final int segmentAt(long t, int startSeg) {
        return 0;
    }

    public static int findSegment(long metres) {
        return -1;
    }

    public static int findEventSegment(long metres) {
        return -1;
    }
}
