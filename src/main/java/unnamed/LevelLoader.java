/*
 * Parses a binary level file into per-level tables, including names, size limits, spawn windows,
 * reference rows, timed pairs and several static id and size arrays. For each "obj" name, and for
 * each member of each "gbj" group, it loads a Model into RoadRenderer.sprites. It then simulates
 * time in 50-unit ticks to fill the static objects vector with int[4] entries. Repeating spawners
 * add an entry whenever their period lands inside a time window, and scheduled entries from the
 * timed pairs are merged in as ticks pass them. Group lists come from "/gbjN.g2d" on first use and
 * are kept in groupTable, which is recreated at the start of parseData and set to null at its end.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * Level data loader. Parses level data and builds a timed object spawn list.
 */
public class LevelLoader {

    public int[] pairIds;
    public int[] tailIds;
    /**
     * Both are read as ints and scaled by 1024 * 1024 in long arithmetic; e.g. 3 becomes 3145728.
     */
    public long limitA, limitB;

    /** Spawn list: int[4] entries whose first element is the spawn time */
    public static Vector objects;
    public static int[] orderIds;
    private static int[] groupIds;
    private static byte[] flags;
    public static int[] widths, heights;
    public static String[] names;
    /** Size of the group table */
    private static byte maxGroups = 64;
    /** Group objects table: [groupIdx][objIdx, delay, objIdx, ...] */
    private static int[][] groupTable = new int[][]{
        {1, 200, 2, 300, 1}, {1, 200, 2}, {1, 200, 2, 300, 1},
        {1, 200, 2, 300, 1}
    };

    public LevelLoader() {
        new FixedVec3();
        new Vector();
        new Vector();
    }

    /**
     * Parses level data and builds the spawn list.
     */
    public final void parseData(byte[] data) {
        // A fresh 64-slot table each parse, filled lazily by parseGroupId, so group ids must stay
        // below 64.
        groupTable = new int[maxGroups][];
        String[] names = null;
        int[] refLevels = null;
        int[][] bounds = null;
        byte[] killOrder = null;
        int[] pairIds = null;
        int timerLimit = 0;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // Skips a leading block of count shorts, i.e. count * 2 bytes; e.g. 5 skips 10 bytes.
            int skipSize = dis.readShort() << 1;
            dis.skipBytes(skipSize);
            // This local list shadows the static names; refLevels and killOrder hold indexes into
            // it.
            names = new String[dis.readShort()];
            for (int i = 0; i < names.length; i++) {
                names[i] = dis.readUTF();
            }

            this.limitA = dis.readInt() * 1024L * 1024L;
            this.limitB = dis.readInt() * 1024L * 1024L;

            // Each row is a flat list of start and end pairs, the time windows for one placed
            // entry.
            bounds = new int[dis.readShort()][];
            for (int i = 0; i < bounds.length; i++) {
                bounds[i] = new int[dis.readShort()];
                for (int j = 0; j < bounds[i].length; j++) {
                    bounds[i][j] = dis.readInt();
                }
            }

            // Read four per bounds row: name index, spawn period, then two values copied into each
            // spawn entry.
            refLevels = new int[dis.readShort()];
            for (int i = 0; i < refLevels.length; i++) {
                refLevels[i] = dis.readShort();
            }

            // The local pairIds holds (time, value) pairs, one pair per killOrder byte, which
            // names the object or group.
            pairIds = new int[dis.readShort()];
            for (int i = 0; i < pairIds.length; i++) {
                pairIds[i] = dis.readInt();
            }

            killOrder = new byte[dis.readShort()];
            dis.read(killOrder);

            timerLimit = dis.readInt();

            orderIds = new int[dis.readShort()];
            for (int i = 0; i < orderIds.length; i++) {
                orderIds[i] = dis.readInt();
            }

            groupIds = new int[dis.readShort()];
            for (int i = 0; i < groupIds.length; i++) {
                groupIds[i] = dis.readInt();
            }

            flags = new byte[dis.readShort()];
            for (int i = 0; i < flags.length; i++) {
                flags[i] = dis.readByte();
            }

            this.tailIds = new int[dis.readShort()];
            for (int i = 0; i < this.tailIds.length; i++) {
                this.tailIds[i] = dis.readInt();
            }

            widths = new int[dis.readShort()];
            for (int i = 0; i < widths.length; i++) {
                widths[i] = dis.readInt();
            }

            heights = new int[dis.readShort()];
            for (int i = 0; i < heights.length; i++) {
                heights[i] = dis.readInt();
            }

            LevelLoader.names = new String[dis.readShort()];
            for (int i = 0; i < LevelLoader.names.length; i++) {
                LevelLoader.names[i] = dis.readUTF();
            }

            this.pairIds = new int[dis.readShort()];

            for (int i = 0; i < this.pairIds.length; i++) {
                this.pairIds[i] = dis.readInt();
            }
            dis.close();
        } catch (Exception ex) {
            // A read failure is only printed; the code below still runs on whatever was parsed.
            ex.printStackTrace();
        }

        objects = new Vector();
        System.out.println("=============================================Name======================================");
        for (int i = 0; i < names.length; i++) {
            System.out.print(new StringBuffer().append(names[i]).append(",").toString());
        }
        System.out.println();
        System.out.println("=========================================================================================");
        for (int i = 0; i < names.length; i++) {
            // Every name needs at least three characters: "obj" loads one model, and "gbj" loads
            // each group member at even positions, since odd positions hold delays.
            if (names[i].substring(0, 3).equals("obj")) {
                loadObject(names[i]);
            } else if (names[i].substring(0, 3).equals("gbj")) {
                int groupId = parseGroupId(names[i]);
                for (int j = 0; j < groupTable[groupId].length; j += 2) {
                    loadObject(new StringBuffer().append("obj").append(groupTable[groupId][j]).toString());
                }
            }
        }
        Vector kills = new Vector();
        int o = 0;
        // Builds scheduled entries [time, value, object id, 0]. A group gives one entry per
        // member, each later by the preceding delay; e.g. group {1, 200, 2, 300, 1} at 1000 gives
        // object 1 at 1000, 2 at 1200 and 1 at 1500.
        for (int i = 0; i < pairIds.length; i += 2) {
            int idx = -1;
            if ((idx = parseObjId(names[killOrder[o]])) == -1) {
                int groupId = parseGroupId(names[killOrder[o]]);
                int time = pairIds[i];
                for (int j = 0; j < groupTable[groupId].length; j += 2) {
                    int[] k = new int[4];
                    k[0] = time;
                    k[1] = pairIds[i + 1];
                    k[2] = groupTable[groupId][j];
                    kills.addElement(k);
                    if (j < groupTable[groupId].length - 1) {
                        time += groupTable[groupId][j + 1];
                    }
                }
            } else {
                int[] k = new int[4];
                k[0] = pairIds[i];
                k[1] = pairIds[i + 1];
                k[2] = idx;
                kills.addElement(k);
            }
            o++;
        }
        Vector objArray = new Vector();
        Vector timeArray = new Vector();
        int ts = 0;
        // Each bounds row consumes four refLevels values; a group row expands into one spawner per
        // member, all sharing the same windows and values.
        for (int i = 0; i < bounds.length; i++) {
            if (parseObjId(names[refLevels[ts]]) != -1) {
                int[] obj = new int[4];
                obj[0] = parseObjId(names[refLevels[ts]]);
                obj[1] = refLevels[ts + 1];
                obj[2] = refLevels[ts + 2];
                obj[3] = refLevels[ts + 3];
                objArray.addElement(obj);
                timeArray.addElement(bounds[i]);
            } else if (names[refLevels[ts]].substring(0, 3).equals("gbj")) {
                int groupId = parseGroupId(names[refLevels[ts]]);
                for (int idx = 0; idx < groupTable[groupId].length; idx += 2) {
                    int[] obj = new int[4];
                    obj[0] = groupTable[groupId][idx];
                    obj[1] = refLevels[ts + 1];
                    obj[2] = refLevels[ts + 2];
                    obj[3] = refLevels[ts + 3];
                    objArray.addElement(obj);
                    timeArray.addElement(bounds[i]);
                }
            }
            ts += 4;
        }
        int[][] objInfo = new int[objArray.size()][4];
        int[][] timeInfo = new int[timeArray.size()][];
        for (int i = 0; i < objArray.size(); i++) {
            objInfo[i] = (int[]) objArray.elementAt(i);
        }
        for (int i = 0; i < timeArray.size(); i++) {
            timeInfo[i] = (int[]) timeArray.elementAt(i);
        }
        int[] nextTime = new int[objInfo.length];
        int count = 0;
        // Each tick, every spawner tentatively adds its period to nextTime. If the tick is past it
        // the advance stands and the windows are checked, otherwise it is undone. With period 300,
        // nothing happens until tick 350 accepts 300, which lies outside a 500 to 2000 window.
        for (int t = 0; t < timerLimit; t += 50) {
            for (int i = 0; i < objInfo.length; i++) {
                nextTime[i] += objInfo[i][1];
                boolean needSpawn = false;
                if (t > nextTime[i]) {
                    for (int j = 0; j < timeInfo[i].length; j += 2) {
                        if ((timeInfo[i][j] < nextTime[i]) && (nextTime[i] < timeInfo[i][j + 1])) {
                            // A first spawn less than one period past a window's start is pulled
                            // back to that start; e.g. period 300, window 500 to 2000: 600 becomes
                            // 500, then 800, 1100 and so on.
                            if ((nextTime[i] - timeInfo[i][j]) < objInfo[i][1]) {
                                nextTime[i] = timeInfo[i][j];
                            }
                            needSpawn = true;
                            break;
                        }
                    }
                    if (needSpawn) {
                        // Spawn entries are [time, third reference value, object id, fourth
                        // reference value], so element 2 is the object id in both spawn and
                        // scheduled entries.
                        int[] ele = new int[4];
                        ele[0] = nextTime[i];
                        ele[1] = objInfo[i][2];
                        ele[2] = objInfo[i][0];
                        ele[3] = objInfo[i][3];
                        objects.addElement(ele);
                    }
                } else {
                    nextTime[i] -= objInfo[i][1];
                }
            }
            // Scheduled entries move into objects once the tick passes them, stopping at the first
            // that has not, so they come out in order only if stored in ascending time; i--
            // offsets the shift after removal.
            for (int i = 0; i < kills.size(); i++) {
                int[] kill = (int[]) kills.elementAt(i);
                if (t > kill[0]) {
                    objects.addElement(kill);
                    kills.removeElement(kill);
                    i--;
                } else {
                    break;
                }
            }
        }
        // Nulled here, so parseGroupId can only run inside a parse.
        groupTable = null;
        System.gc();
    }

    /** Parse object ID from "objN" string. */
    private static int parseObjId(String objStr) {
        // The first three characters must equal "obj" and the rest is parsed as decimal, e.g.
        // "obj12" gives 12; a non-numeric suffix throws NumberFormatException.
        if (objStr.substring(0, 3).endsWith("obj")) {
            return Integer.parseInt(objStr.substring(3, objStr.length()));
        } else {
            return -1;
        }
    }

    /** Parse group ID from "gbjN" string. */
    private static int parseGroupId(String gbjStr) {
        System.out.println(new StringBuffer().append("   ttttt   ").append(gbjStr).toString());
        // Each group file is read at most once per parse, since a filled slot is reused.
        if (gbjStr.substring(0, 3).endsWith("gbj")) {
            int groupId = Integer.parseInt(gbjStr.substring(3, gbjStr.length()));
            if (groupTable[groupId] == null) {
                groupTable[groupId] = loadGroupTable(gbjStr);
            }
            return groupId;
        } else {
            return -1;
        }
    }

    /**
     * Loads group object table from a .g2d file: a short count followed by
     * that many shorts.
     */
    private static int[] loadGroupTable(String fileName) {
        // Exceptions are swallowed: the result is null if the count was not read, else an array
        // whose unread entries stay 0.
        int[] groupObjList = null;
        try {
            System.out.println(new StringBuffer().append("    name   ").append(fileName).toString());
            byte[] fileData = ResourceStore.readDecodedBytes(new StringBuffer().append("/").append(fileName).append(".g2d").toString());
            System.out.println(new StringBuffer().append("   tttbbb ").append(fileData).toString());
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(fileData));
            groupObjList = new int[dis.readShort()];
            for (int i = 0; i < groupObjList.length; i++) {
                groupObjList[i] = dis.readShort();
            }
        } catch (Exception e) {}
        return groupObjList;
    }

    /** Load a single object model by name. */
    private static void loadObject(String objName) {
        // Only "obj" names load; the model replaces whatever RoadRenderer.sprites held at that
        // index.
        int index = parseObjId(objName);
        System.out.println(new StringBuffer().append("").append(objName).toString());
        if (index != -1) {
            RoadRenderer.sprites[index] = new Model(objName);
        }
    }
}
