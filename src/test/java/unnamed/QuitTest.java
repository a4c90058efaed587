/*
 * Marks award 4 and 350 gears as earned in memory only, then opens menu item 9's confirmation.
 * Taps pick rows, and "no" keeps the game in the menu. "Yes" leads to the exit prompt (state 27),
 * whose right soft key quits the game. A restart then shows that both values reached the record
 * store on the way out.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class QuitTest {
    @Test
    public void noStaysYesSavesAwardsAndPointsAndTheExitPromptQuits() throws Exception {
        GameHost.startToMenu();
        // earned in this session, not yet in the record store
        ((byte[]) GameHost.get("GameData", "awardFlags"))[4] = 1;
        GameHost.set(GameHost.get("GameCanvas2", "saveData"), "gears", Integer.valueOf(350));

        GameHost.openMenuItem(9, 18);
        assertEquals(1, ((Integer) GameHost.get("GameCanvas2", "dialogArg")).intValue());
        // a tap selects the row touched (否 at y 182, 是 at y 211), the selected one too
        Object dialog = GameHost.get("GameCanvas2", "confirmDialog");
        // Taps at 192 and 221 hit the two rows; the order switches the selection both ways and
        // then taps the already selected row again.
        int[] rows = {192, 221, 221, 192};
        for (int i = 0; i < rows.length; i++) {
            GameHost.tap(120, rows[i]);
            assertEquals(rows[i] == 192 ? 0 : 1, ((Integer) GameHost.get(dialog, "selectedIndex")).intValue());
        }
        GameHost.press(GameHost.FIRE);
        GameHost.waitForState(6);

        GameHost.openMenuItem(9, 18);
        // Moving down selects the second row, which leads to the exit prompt instead of staying.
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForState(27);
        // The exit prompt opens on index 1.
        assertEquals(1, ((Integer) GameHost.get("GameCanvas2", "promptIndex")).intValue());
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitUntil("the game to quit", new GameHost.Condition() {
            public boolean holds() {
                return GameHost.hasQuit();
            }
        });

        GameHost.restartToMenu();
        assertEquals(1, ((byte[]) GameHost.get("GameData", "awardFlags"))[4]);
        assertEquals(350, ((Integer) GameHost.get(GameHost.get("GameCanvas2", "saveData"), "gears")).intValue());
    }
}
