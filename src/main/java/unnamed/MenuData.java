package unnamed;

// what a race is loaded from: the track's data and config table, each car's .cfg path and the racers' set-up numbers (menuLabels is the pause menu's text)
public final class MenuData {
    /**
     * A row with options lists its label first and then the choices.
     */
    private static String[][] menuLabels = {
                {"Resume Race"},
                {"Restart Race"},
                {"Sound", "OFF", "ON"},
                {"Abort Race"},
                {"Exit To Main menu"},
                {"Exit Game"}
            };
    public int[] itemIds;
    public int[][] subItems;
    public byte[] data;
    public DataTable table;
    public String[] labels;

    public MenuData(byte[] data, DataTable table, String[] labels, int[] ids) {
        // The arrays are kept as passed in, so they are shared with the caller.
        this.data = data;
        this.table = table;
        this.labels = labels;
        this.itemIds = ids;
    }
}
