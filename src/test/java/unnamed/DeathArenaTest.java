/*
 * Opens the death arena from the menu and tries to buy opponent 1 with too few points, which gives
 * the refusal state 4. It then sets gears to 600, buys the same opponent and finally races
 * opponent 0. The arena, arenaInt and waitFor helpers share one screen object, set right after the
 * arena opens. buy presses fire, waits for confirm state 3, then moves down and fires.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** J9: the death arena sells a locked opponent for achievement points (records 3, 13) and races an unlocked one. */
public class DeathArenaTest {
    private static Object arena;

    private static int arenaInt(String field) throws Exception {
        return ((Integer) GameHost.get(arena, field)).intValue();
    }

    private static void waitFor(final String field, final int value) throws Exception {
        GameHost.waitUntil(field + " " + value, new GameHost.Condition() {
            public boolean holds() throws Exception {
                return arenaInt(field) == value;
            }
        });
    }

    /**
     * DOWN moves to the dialog's second choice before fire; the asserts after each buy show that
     * this choice is the purchase.
     */
    private static void buy() throws Exception {
        GameHost.press(GameHost.FIRE);
        waitFor("state", 3); // 确认解锁
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
    }

    @Test
    public void unlocksAnOpponentWithPointsAndRacesAnUnlockedOne() throws Exception {
        GameHost.startToMenu();
        Object data = GameHost.get("GameCanvas2", "saveData");
        GameHost.openMenuItem(2, 30);
        arena = GameHost.get("GameCanvas2", "deathRaceScreen");
        assertEquals(1, arenaInt("state")); // the tip
        GameHost.press(GameHost.FIRE);
        waitFor("state", 2);

        GameHost.press(GameHost.RIGHT);
        waitFor("slideDir", 0);
        assertEquals(1, arenaInt("selected"));
        buy();
        waitFor("state", 4); // 您的成就值不足
        GameHost.press(GameHost.FIRE);
        waitFor("state", 2);
        assertEquals(0, GameHost.record(3)[9]);

        // With gears at 600 the same buy reaches state 5. Record 13 then reads 100 as a
        // little-endian int, byte 9 of record 3 changes from 0 to 1, and the screen returns to
        // list state 2.
        GameHost.set(data, "gears", new Integer(600));
        buy();
        waitFor("state", 5);
        assertEquals(100, GameHost.recordInt(13));
        assertEquals(1, GameHost.record(3)[9]);
        waitFor("state", 2);

        // On opponent 0, fire leads to car select (state 15) with levelIndex 8 and hitsTarget 5.
        // The right soft key goes back to the arena (state 30), which reopens in its list state 2.
        GameHost.press(GameHost.LEFT);
        waitFor("slideDir", 0);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForState(15);
        assertEquals(8, ((Integer) GameHost.get(data, "levelIndex")).intValue());
        assertEquals(5, ((Integer) GameHost.get("DeathRaceScreen", "hitsTarget")).intValue());
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitForState(30);
        assertEquals(2, ((Integer) GameHost.get(GameHost.get("GameCanvas2", "deathRaceScreen"), "state")).intValue());
    }
}
