package unnamed;

// The player's progress, kept in record store "ff7_data" (records 1-13), and the game's tables.
public final class GameData {
    private static final String STORE = "ff7_data";

    // levels 0-7 are the story tracks, 8-13 the death arena's opponents
    public static String[] levelNames = {"l0", "l1", "l2", "l3", "l4", "l5", "l6", "l7", "l8", "l9", "l10", "l11", "l12", "l13"};
    // 0 mine race, 1 chase race, 2 speed race
    public static int[] raceTypes = {1, 0, 2, 0, 1, 2, 0, 2, 1, 0, 2, 1, 2, 0};
    public static int[] levelTypes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int[] opponentCounts = {2, 1, 3, 1, 2, 3, 1, 3, 1, 1, 1, 1, 1, 1};
    // opponent car ids per level
    public static int[][] opponentCars = {{8, 9}, {8}, {8, 9, 2}, {9}, {9, 3}, {3, 4, 9}, {4}, {5, 6, 10},
            {2}, {3}, {4}, {6}, {5}, {7}};
    public static int[][] opponentTiers = {{0, 0}, {0}, {1, 1, 1}, {1}, {2, 2}, {2, 3, 3}, {3}, {4, 4, 5},
            {0}, {2}, {3}, {4}, {4}, {6}};
    public static int[] timeLimits = {120, 120, 120, 120, 150, 150, 150, 180, 120, 120, 150, 150, 150, 180};
    // how far an opponent may lead before the race is lost, in track units (1/20 m)
    public static int[] overtakeGapLimits = {3000, 4000, 4000, 4000, 3000, 4000, 4000, 4000, 3000, 4000, 4000, 3000, 4000, 4000};
    // car ids 0-9; id 10 is "/c11.cfg"
    public static String[] carNames = {"c1", "c2", "c3", "c4", "c5", "c6", "c7", "c8", "c9", "c10"};
    // base stats of the 8 player cars: top speed, acceleration, handling, nitro
    public static int[][] baseStats = {{50, 45, 50, 30}, {55, 50, 45, 30}, {60, 55, 55, 32}, {65, 55, 60, 34},
            {68, 60, 58, 35}, {72, 65, 62, 36}, {76, 70, 64, 38}, {80, 72, 66, 40}};
    public static int raceBase = 6;
    public static int soundVolume = 60;
    public static int deviceType = 0;

    public static byte[] awardFlags = new byte[19];
    // installed parts: car x (7 parts x 3 kits)
    public static byte[][] installedParts = new byte[8][21];

    // garage slots with car ids (-1 empty); the last entry counts the cars owned
    public byte[] carQueue = {0, 1, -1, -1, -1, -1, -1, -1, 2};
    // the car each story track gives when won (-1 none)
    public byte[] slotCars = {2, 3, 4, -1, 5, 6, 7, -1};
    /**
     * One flag per level: levels 0 and 8 are open at the start.
     */
    public byte[] unlockFlags = {1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0};
    public int introShown;
    public int unlockIndex;
    public int unlockStep;
    public int totalMoney;
    public int[] bestTimes = {180000, 180000, 180000, 180000, 180000, 180000, 180000, 180000};
    public byte[] trackPlayed = new byte[8];
    // death arena wins and losses per opponent
    public byte[][] tierRecords = new byte[6][2];
    public int gears;
    public int bonus;

    public int levelIndex;
    public int selectedSlot;
    public int raceLevelCount = 14;
    public int carCount = 8;
    // current car stats: the base stats raised by the installed parts
    public int[][] carStats = new int[8][4];

    public static GameData loadGameData() {
        GameData data = new GameData();
        if (!ResourceStore.recordStoreExists(STORE)) {
            // Record ids are given from 1 upwards, so the order of these appends must match the
            // ids read below and written by resetProgress.
            ResourceStore.recreateRecordStore(STORE);
            ResourceStore.appendRecord(STORE, data.carQueue);
            ResourceStore.appendRecord(STORE, data.slotCars);
            ResourceStore.appendRecord(STORE, data.unlockFlags);
            ResourceStore.appendInt(STORE, data.introShown);
            ResourceStore.appendInt(STORE, data.unlockIndex);
            ResourceStore.appendInt(STORE, data.unlockStep);
            ResourceStore.appendRecord(STORE, awardFlags);
            ResourceStore.appendInt(STORE, data.totalMoney);
            ResourceStore.appendInts(STORE, data.bestTimes);
            ResourceStore.appendRecord(STORE, data.trackPlayed);
            // installedParts is read back as rows of 21 and tierRecords as rows of 2.
            ResourceStore.appendRecords(STORE, installedParts);
            ResourceStore.appendRecords(STORE, data.tierRecords);
            ResourceStore.appendInt(STORE, data.gears);
        } else {
            data.carQueue = ResourceStore.readRecord(STORE, 1);
            data.slotCars = ResourceStore.readRecord(STORE, 2);
            data.unlockFlags = ResourceStore.readRecord(STORE, 3);
            data.introShown = ResourceStore.readInt(STORE, 4);
            data.unlockIndex = ResourceStore.readInt(STORE, 5);
            data.unlockStep = ResourceStore.readInt(STORE, 6);
            // awardFlags and installedParts are static, so loading replaces them for the whole
            // game.
            awardFlags = ResourceStore.readRecord(STORE, 7);
            data.totalMoney = ResourceStore.readInt(STORE, 8);
            data.bestTimes = ResourceStore.readIntArray(STORE, 9);
            data.trackPlayed = ResourceStore.readRecord(STORE, 10);
            installedParts = ResourceStore.readRecordAs2D(STORE, 11, 21);
            data.tierRecords = ResourceStore.readRecordAs2D(STORE, 12, 2);
            data.gears = ResourceStore.readInt(STORE, 13);
        }
        // The car stats are derived again from the parts just loaded.
        data.applyFittings();
        return data;
    }

    // Saves the progress that the reset dialog has just set back to its defaults.
    public final void resetProgress() {
        ResourceStore.setRecord(STORE, 1, carQueue);
        ResourceStore.setRecord(STORE, 2, slotCars);
        ResourceStore.setRecord(STORE, 3, unlockFlags);
        ResourceStore.setInt(STORE, 4, introShown);
        ResourceStore.setInt(STORE, 5, unlockIndex);
        ResourceStore.setInt(STORE, 6, unlockStep);
        ResourceStore.setRecord(STORE, 7, awardFlags);
        ResourceStore.setInt(STORE, 8, totalMoney);
        ResourceStore.writeIntArray(STORE, 9, bestTimes);
        ResourceStore.setRecord(STORE, 10, trackPlayed);
        ResourceStore.setRecords(STORE, 11, installedParts);
        ResourceStore.setRecords(STORE, 12, tierRecords);
        ResourceStore.setInt(STORE, 13, gears);
        // The stats follow the parts just reset.
        applyFittings();
    }

    // Each installed part adds its bonus percentage of the base stat it raises.
    private void applyFittings() {
        // Stats restart from the base on every call, so repeated calls do not compound.
        for (int car = 0; car < carStats.length; car++) {
            for (int stat = 0; stat < 4; stat++) {
                carStats[car][stat] = baseStats[car][stat];
            }
            for (int part = 0; part < 21; part++) {
                if (installedParts[car][part] != 0) {
                    // Part index / 3 picks the row: entry 0 is the stat raised, entry 1 + part % 3
                    // the percentage for the kit.
                    int[] bonusRow = FittingsScreen.fittingBonusTable[part / 3];
                    // The bonus is a share of the base stat, rounded down: 10% of 55 adds 5.
                    carStats[car][bonusRow[0]] += baseStats[car][bonusRow[0]] * bonusRow[part % 3 + 1] / 100;
                }
            }
        }
    }
}
