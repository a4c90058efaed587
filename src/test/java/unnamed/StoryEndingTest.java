/*
 * Unlocks track 7, marks it played and sets the intro as shown. It then moves along the story map
 * to track 7 and wins a speed race there by moving the player near the finish. The result screen's
 * ending must write record 6 from 0 to 1 and scroll before the left soft key returns to the map.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J13: winning the last story track (7) the first time shows the ending (record 6), then the map. */
public class StoryEndingTest {
    @Test
    public void theLastTrackWonShowsTheEnding() throws Exception {
        GameHost.startToMenu();
        Object data = GameHost.get("GameCanvas2", "saveData");
        ((byte[]) GameHost.get(data, "unlockFlags"))[7] = 1;
        ((byte[]) GameHost.get(data, "trackPlayed"))[7] = 1;
        // introShown 1 skips the intro, and the played flag skips the briefing, so FIRE on the map
        // goes straight to car select.
        GameHost.set(data, "introShown", Integer.valueOf(1));
        GameHost.openMenuItem(1, 24);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForMap();
        GameHost.press(GameHost.LEFT);
        GameHost.press(GameHost.LEFT);
        GameHost.waitForMap();
        // Two presses of left from where the map opens must land on slot 7.
        assertEquals(7, ((Integer) GameHost.get(data, "selectedSlot")).intValue());
        GameHost.press(GameHost.FIRE);
        GameHost.waitForState(15);
        GameHost.raceFromCarSelect();
        // a speed race: first over the line
        Object stage = GameHost.get("GameCanvas2", "stage");
        Object player = GameHost.get(stage, "player");
        long finish = GameHost.number(GameHost.get(stage, "track"), "finishDistance");
        // Fifty units before the finish lets the player cross first, which wins a speed race.
        player.getClass().getField("position2").setLong(player, finish - (50L << 20));
        GameHost.waitForResult();
        assertTrue(((Boolean) GameHost.get("GameCanvas2", "won")).booleanValue());
        // Record 6 still reads 0 before the ending has been shown.
        assertEquals(0, GameHost.recordInt(6));

        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.LEFT_SOFT);
        final Object result = GameHost.get("GameCanvas2", "resultScreen");
        GameHost.waitUntil("the ending", new GameHost.Condition() {
            public boolean holds() throws Exception {
                // scrolling: a frame of the ending has been drawn since record 6 was written
                return ((Integer) GameHost.get(result, "mode")).intValue() == 1
                        && ((Integer) GameHost.get(result, "scrollOffset")).intValue() < 0;
            }
        });
        assertEquals(1, GameHost.recordInt(6));
        // After the ending, the left soft key leads to the map.
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.waitForMap();
    }
}
