package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * The road of a level. A ".level" file starts with the block of shorts that LevelLoader skips; it is
 * the road's own data, in metres unless said:
 * laneStep; nodeCount, then x, y, z (in decimetres) and width per node (the loop closes from the last
 * node to the first);
 * eventCount, then start, end, type, code0..code3 per event segment (type and codes are characters;
 * the forks, type '1', come first and in order, since RaceStage takes a fork's pair below both by the
 * segment's index and by the count of forks passed);
 * forkCount, then the branch start and the restart point of each fork;
 * slotCount, then the model index of each slot; specialCount, then the unshaded model indexes.
 * The roadside objects follow in LevelLoader's format; its two limits are the start line and the finish.
 * From the level's .cfg it takes the fog colour (Color1) and the sky: pictures "sky" + skyA and + skyB
 * (the second in a storm), drawn at height skyY, turning skyV/100 widths a full turn.
 * Track distances are in units of 1/20 m (fixed point, 20 bits), as are lateral offsets.
 */
public final class Track extends LevelLoader {
    public static int[][] segmentCodes;
    public static int[] segmentTypes;
    // per fork (in order) its branch start and its restart point
    public static int[] segmentStarts;
    public static boolean hasSegments;
    public static int[] modelSlots;
    public static int[] specialIds;
    public static int fogColor;
    // per event segment its start and end
    private static int[] eventBounds;

    public long trackLength;
    public long finishDistance;
    public long loopLength;
    public long totalLength;
    public long laneStep;
    public long overtakeWindow;
    public long roadWidth;
    public long[] nodePositions;
    public FixedVec3 lastPoint = new FixedVec3();

    private FixedVec3[] nodes;
    private long[] widths;
    private long[] dirX;
    private long[] dirZ;
    private FixedVec3 point = new FixedVec3();
    private FixedVec3 result = new FixedVec3();

    public final void load(byte[] levelBytes, RendererHolder engine, DataTable levelCfg, boolean flag) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(levelBytes));
            // The first short is not used here.
            in.readShort();
            this.laneStep = (long) in.readShort() << 20;
            int n = in.readShort();
            // An extra slot repeats the first node and width, so the last segment closes the loop.
            this.nodes = new FixedVec3[n + 1];
            this.widths = new long[n + 1];
            for (int i = 0; i < n; i++) {
                // Decimetres become track units by doubling: 15 dm is 30 units, 1.5 m.
                this.nodes[i] = new FixedVec3((long) in.readShort() * 2L << 20, (long) in.readShort() * 2L << 20, (long) in.readShort() * 2L << 20);
                // Widths stay in metres; halfWidth multiplies by 10 to get half the width in track
                // units.
                this.widths[i] = (long) in.readShort() << 20;
            }
            this.nodes[n] = this.nodes[0];
            this.widths[n] = this.widths[0];
            this.nodePositions = new long[n + 1];
            this.dirX = new long[n];
            this.dirZ = new long[n];
            for (int i = 0; i < n; i++) {
                // nodePositions holds each node's distance from node 0; its last entry is the
                // loop's length.
                this.nodePositions[i + 1] = this.nodePositions[i] + this.nodes[i].distance(this.nodes[i + 1]);
                FixedVector dir = new FixedVector(this.nodes[i + 1].x - this.nodes[i].x, this.nodes[i + 1].z - this.nodes[i].z);
                dir.normalize();
                this.dirX[i] = dir.fixedX;
                this.dirZ[i] = dir.fixedY;
            }
            int events = in.readShort();
            segmentCodes = new int[events][4];
            segmentTypes = new int[events];
            eventBounds = new int[events * 2];
            for (int i = 0; i < events; i++) {
                // Event bounds are metres times 20, whole track units without the 20-bit fraction;
                // findEventSegment compares them as given.
                eventBounds[i * 2] = in.readShort() * 20;
                eventBounds[i * 2 + 1] = in.readShort() * 20;
                segmentTypes[i] = in.readShort();
                for (int j = 0; j < 4; j++) {
                    segmentCodes[i][j] = in.readShort();
                }
            }
            hasSegments = events > 0;
            // Two entries per fork, so the count read is doubled.
            segmentStarts = new int[in.readShort() * 2];
            for (int i = 0; i < segmentStarts.length; i++) {
                segmentStarts[i] = in.readShort() * 20;
            }
            modelSlots = new int[in.readShort()];
            for (int i = 0; i < modelSlots.length; i++) {
                modelSlots[i] = in.readShort();
            }
            specialIds = new int[in.readShort()];
            for (int i = 0; i < specialIds.length; i++) {
                specialIds[i] = in.readShort();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // LevelLoader reads the whole file again; its limits are the start line and the finish.
        parseData(levelBytes);
        this.trackLength = this.limitA;
        this.finishDistance = this.limitB;
        this.loopLength = this.totalLength = this.nodePositions[this.nodePositions.length - 1];
        this.overtakeWindow = this.loopLength / 2L;
        this.roadWidth = this.widths[0];
        fogColor = levelCfg.getInt("Color1");
        RoadRenderer.skyImages = new Image[2];
        RoadRenderer.loadSprite("sky" + levelCfg.getInt("skyA"), 0);
        RoadRenderer.loadSprite("sky" + levelCfg.getInt("skyB"), 1);
        RoadRenderer.skyYs = new int[] {levelCfg.getInt("skyY")};
        RoadRenderer.skySpeeds = new int[] {levelCfg.getInt("skyV")};
    }

    private long wrap(long t) {
        // The second modulo brings negative distances into range: -5 on a loop of 100 gives 95.
        return (t % this.loopLength + this.loopLength) % this.loopLength;
    }

    // the node segment holding t, by binary search
    private int find(long t) {
        t = wrap(t);
        int lo = 0;
        // hi stops at the last segment, so seg + 1 is always a valid node.
        int hi = this.nodePositions.length - 2;
        while (lo < hi) {
            // Rounding mid up lets lo = mid always make progress; the result is the last node at
            // or before t.
            int mid = (lo + hi + 1) >> 1;
            if (this.nodePositions[mid] <= t) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    // The road's centre at distance t, with t taken within segment seg
    public final FixedVec3 pointAt(long t, int seg) {
        t = wrap(t);
        long along = t - this.nodePositions[seg];
        long length = this.nodePositions[seg + 1] - this.nodePositions[seg];
        FixedVec3 a = this.nodes[seg];
        FixedVec3 b = this.nodes[seg + 1];
        // Both factors drop 8 bits to keep the product within a long, at the cost of 8 bits of the
        // fraction.
        this.point.set(a.x + (b.x - a.x) * (along >> 8) / (length >> 8), a.y + (b.y - a.y) * (along >> 8) / (length >> 8),
                a.z + (b.z - a.z) * (along >> 8) / (length >> 8));
        // The same point object is returned on every call and overwritten by the next one.
        return this.point;
    }

    public final FixedVec3 nodePoint(int seg) {
        this.point.copyFrom(this.nodes[seg]);
        return this.point;
    }

    public final int segmentAt(long t, int startSeg) {
        // The hint is not used: every call searches the whole table.
        return find(t);
    }

    public final int segmentOf(long dist, int hint) {
        return find(dist);
    }

    public final FixedVec3 pointNear(long pos, int cell) {
        return pointAt(pos, find(pos));
    }

    // The unit direction from t towards t + step; the point at t is left in lastPoint
    public final FixedVec3 directionAt(long t, long step) {
        // The point is copied because the second pointAt call overwrites it.
        this.lastPoint.copyFrom(pointAt(t, find(t)));
        FixedVec3 ahead = pointAt(t + step, find(t + step));
        this.result.set(ahead.x - this.lastPoint.x, 0L, ahead.z - this.lastPoint.z);
        this.result.normalize();
        return this.result;
    }

    // The point at distance dist, side units to the right of the centre (as seen driving) and height units up
    public final FixedVec3 positionAt(long dist, long side, long height) {
        int seg = find(dist);
        FixedVec3 centre = pointAt(dist, seg);
        // The side offset runs along (-dirZ, dirX), to the right of the direction.
        this.result.set(centre.x - MathUtil.multiplyFixed(side, this.dirZ[seg]), centre.y + height, centre.z + MathUtil.multiplyFixed(side, this.dirX[seg]));
        // result is shared with directionAt and offsetVector; callers copy it before the next
        // call.
        return this.result;
    }

    // The road's direction along segment seg
    public final FixedVec3 offsetVector(int seg) {
        this.result.set(this.dirX[seg], 0L, this.dirZ[seg]);
        return this.result;
    }

    // The distance along the road of the centre point nearest to (x, z)
    public final long distanceAt(long x, long z, int hint) {
        long best = Long.MAX_VALUE;
        long at = 0L;
        for (int i = 0; i < this.dirX.length; i++) {
            // Coordinates drop 10 bits so the products and squares stay within a long; the result
            // gets the bits back.
            long px = x - this.nodes[i].x >> 10;
            long pz = z - this.nodes[i].z >> 10;
            long length = this.nodePositions[i + 1] - this.nodePositions[i] >> 10;
            long u = (px * this.dirX[i] + pz * this.dirZ[i]) >> 20;
            // The foot of the perpendicular is kept within the segment.
            if (u < 0L) {
                u = 0L;
            } else if (u > length) {
                u = length;
            }
            long dx = px - (u * this.dirX[i] >> 20);
            long dz = pz - (u * this.dirZ[i] >> 20);
            if (dx * dx + dz * dz < best) {
                best = dx * dx + dz * dz;
                at = this.nodePositions[i] + (u << 10);
            }
        }
        return at;
    }

    // How far (x, z) lies to the left of the centre of segment seg: a car's lateral offset
    public final long lateralAt(long x, long z, int seg) {
        long px = x - this.nodes[seg].x;
        long pz = z - this.nodes[seg].z;
        // Positive to the left, the opposite side from positionAt's side.
        return MathUtil.multiplyFixed(px, this.dirZ[seg]) - MathUtil.multiplyFixed(pz, this.dirX[seg]);
    }

    // Half the road's width at distance t, in lateral units
    final long halfWidth(long t) {
        int seg = find(t);
        // The width is interpolated along the segment and multiplied by 10: an 8 m road gives 80
        // units each side of the centre.
        return 10L * (this.widths[seg] + (this.widths[seg + 1] - this.widths[seg]) * (wrap(t) - this.nodePositions[seg] >> 8)
                / (this.nodePositions[seg + 1] - this.nodePositions[seg] >> 8));
    }

    // Whether a lies at or past b along the loop (within half a lap)
    public final boolean isAhead(long a, long b) {
        // On a loop of 1000, 10 is ahead of 990, but 990 is not ahead of 10.
        return wrap(a - b) < this.loopLength / 2L;
    }

    // The fork segment (event of type '1') holding the position, or -1
    public static int findSegment(long metres) {
        int i = findEventSegment(metres);
        // Types are characters, so the fork type is compared with '1'.
        return i != -1 && segmentTypes[i] == '1' ? i : -1;
    }

    // The event segment holding the position, or -1
    public static int findEventSegment(long metres) {
        for (int i = 0; i < segmentTypes.length; i++) {
            // The start is inclusive and the end exclusive; the first matching segment wins.
            if (metres >= eventBounds[i * 2] && metres < eventBounds[i * 2 + 1]) {
                return i;
            }
        }
        return -1;
    }
}
