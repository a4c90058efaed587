/*
 * Sets the money to 2000 and buys a tyre kit for car 1 through the garage screens. It then
 * restarts the game and checks that the money left, the installed part and the raised stat were
 * reloaded. Finally it checks that story mode still leads to car select. waitForGarage polls the
 * garage until it reaches a given state with no transition running, so each key press lands on a
 * settled screen.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** What the modes earn is kept in record store ff7_data when the game is started again. */
public class ProgressKeptTest {
    private static void waitForGarage(final int state) throws Exception {
        GameHost.waitUntil("garage state " + state, new GameHost.Condition() {
            public boolean holds() throws Exception {
                Object garage = GameHost.get("GameCanvas2", "fittingsScreen");
                // The garage screen is null until it is opened, so it is checked before its fields
                // are read.
                return garage != null && ((Integer) GameHost.get(garage, "state")).intValue() == state
                        && ((Integer) GameHost.get(garage, "transitionMode")).intValue() == 0;
            }
        });
    }

    @Test
    public void progressOutlivesARestart() throws Exception {
        GameHost.startToMenu();
        GameHost.storyToCarSelect();
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitForMap();
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitForState(6);

        // tyres kit 1 for car 1
        GameHost.set(GameHost.get("GameCanvas2", "saveData"), "totalMoney", new Integer(2000));
        GameHost.openMenuItem(3, 28);
        GameHost.press(GameHost.FIRE);
        waitForGarage(1);
        GameHost.press(GameHost.RIGHT);
        GameHost.press(GameHost.FIRE);
        waitForGarage(2);
        GameHost.press(GameHost.FIRE);
        waitForGarage(3);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        waitForGarage(2);

        GameHost.restartToMenu();
        Object data = GameHost.get("GameCanvas2", "saveData");
        // 2000 less the kit's price leaves 500, so the kit costs 1500.
        assertEquals(500, ((Integer) GameHost.get(data, "totalMoney")).intValue());
        // Slot 0 of car 1 records the kit as installed.
        assertEquals(1, ((byte[][]) GameHost.get("GameData", "installedParts"))[1][0]);
        int[][] base = (int[][]) GameHost.get("GameData", "baseStats");
        // Stat 2 of car 1 rises by ten percent with integer division. For example, a base of 85
        // gives 85 + 8 = 93.
        assertEquals(base[1][2] + base[1][2] * 10 / 100, ((int[][]) GameHost.get(data, "carStats"))[1][2]);
        GameHost.openMenuItem(1, 24);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForMap();
        GameHost.press(GameHost.FIRE);
        // Story mode goes from the menu through the map to car select (state 15), so the reloaded
        // progress still leads into a race.
        GameHost.waitForState(15);
    }
}
