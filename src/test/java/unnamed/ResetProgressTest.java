/*
 * Writes progress straight into record store ff7_data, restarts the game and checks that the
 * progress was loaded. It then resets the progress from options and checks that the next restart
 * reads the defaults. A second test covers the story-mode choice between continuing and
 * restarting, and restarting there returns to the intro. saveData and bytes read the loaded save
 * object freshly each time, since a restart replaces it.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ResetProgressTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameHost.startToMenu();
    }

    private static Object saveData() throws Exception {
        return GameHost.get("GameCanvas2", "saveData");
    }

    private static byte[] bytes(String field) throws Exception {
        return (byte[]) GameHost.get(saveData(), field);
    }

    @Test
    public void yesFromOptionsResetsWhatARestartReads() throws Exception {
        // progress in the record store: car 2 owned, levels 1-3 unlocked, achievement 5 earned, 10000 money
        RecordStore store = RecordStore.openRecordStore("ff7_data", false);
        // Record 1 is the car queue; index 2 holds car 2 and the unused slots hold -1.
        store.setRecord(1, new byte[] {0, 1, 2, -1, -1, -1, -1, -1, 3}, 0, 9);
        store.setRecord(3, new byte[] {1, 1, 1, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0}, 0, 14);
        byte[] awards = new byte[19];
        awards[5] = 1;
        store.setRecord(7, awards, 0, 19);
        // Read as a little-endian int, these bytes give 16 + 39 * 256 = 10000.
        store.setRecord(8, new byte[] {16, 39, 0, 0}, 0, 4);
        // The store is closed before the restart so that the game opens it fresh.
        store.closeRecordStore();
        GameHost.restartToMenu();
        assertEquals(2, bytes("carQueue")[2]);
        assertEquals(1, bytes("unlockFlags")[3]);
        assertEquals(1, ((byte[]) GameHost.get("GameData", "awardFlags"))[5]);
        assertEquals(10000, GameHost.number(saveData(), "totalMoney"));

        // In the options item, up and then FIRE reach the reset confirmation (state 18), and down
        // and then FIRE answer yes, returning to the menu.
        GameHost.openMenuItem(6, 8);
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForState(18);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForState(6);

        GameHost.restartToMenu();
        // After the reset, slot 2 is empty again, slot 8 holds car 2, only unlock flag 8 is set,
        // and the award and the money are back to zero.
        assertEquals(-1, bytes("carQueue")[2]);
        assertEquals(2, bytes("carQueue")[8]);
        assertEquals(0, bytes("unlockFlags")[3]);
        assertEquals(1, bytes("unlockFlags")[8]);
        assertEquals(0, ((byte[]) GameHost.get("GameData", "awardFlags"))[5]);
        assertEquals(0, GameHost.number(saveData(), "totalMoney"));
    }

    @Test
    public void restartInStoryModeAsksAndReturnsThereOrGoesToTheIntro() throws Exception {
        // Setting introShown to 1 makes story mode offer the continue or restart choice instead of
        // the intro.
        GameHost.set(saveData(), "introShown", Integer.valueOf(1));
        GameHost.openMenuItem(1, 24);
        // a tap selects the row touched (继续游戏 at y 182, 重新开始 at y 210), the selected one too
        Object screen = GameHost.get("GameCanvas2", "selectionScreen");
        int[] rows = {192, 220, 220, 192};
        for (int i = 0; i < rows.length; i++) {
            GameHost.tap(120, rows[i]);
            assertEquals(rows[i] == 192 ? 0 : 1, ((Integer) GameHost.get(screen, "selectedIndex")).intValue());
        }
        GameHost.press(GameHost.DOWN);
        // Choosing restart asks for confirmation in state 18, and FIRE on its first row goes back
        // to the choice (state 24).
        GameHost.press(GameHost.FIRE);
        GameHost.waitForState(18);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForState(24);

        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForState(18);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        // Confirming with the second row goes to the intro (state 12) and clears introShown.
        GameHost.waitForState(12);
        assertEquals(0, ((Integer) GameHost.get(saveData(), "introShown")).intValue());
    }
}
