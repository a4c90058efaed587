/*
 * Checks a story race by driving the running game through GameHost: it waits for the tutorial tip
 * that pauses the race, shows that the player's car stays still while paused, dismisses the tip
 * with fire, then moves the race clock to trigger the opponent's dialogue and waits for it to
 * appear and clear.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A story race shows its tutorial tip after the countdown and its opponent's dialogue. */
public class StoryRaceTest {
    @Test
    public void aStoryRaceShowsItsTipAndItsOpponentsDialogue() throws Exception {
        GameHost.startToMenu();
        GameHost.startRace(0, 0, new int[] {8, 9}, 0);
        final Object stage = GameHost.get("GameCanvas2", "stage");
        // after 3-2-1-GO the chase race's tip stops the race until fire
        GameHost.waitUntil("the tip", new GameHost.Condition() {
            public boolean holds() throws Exception {
                return GameHost.get(stage, "tutorialPanel") != null;
            }
        });
        assertEquals(1, ((Number) GameHost.get("GameCanvas2", "minigameState")).intValue());
        assertTrue(((Boolean) GameHost.get("RaceStage", "paused")).booleanValue());
        Object player = GameHost.get(stage, "player");
        // 20L << 20 is 20,971,520, so any movement while paused would show in position2 within the
        // 500 ms sleep.
        GameHost.set(player, "speed", Long.valueOf(20L << 20));
        long held = GameHost.number(player, "position2");
        Thread.sleep(500);
        assertEquals("the cars wait", held, GameHost.number(player, "position2"));
        GameHost.press(GameHost.FIRE);
        GameHost.waitUntil("the race going on", new GameHost.Condition() {
            public boolean holds() throws Exception {
                // Both conditions must hold before the clock is moved, so the dialogue fires
                // during live racing.
                return GameHost.get(stage, "tutorialPanel") == null && ((Boolean) GameHost.get("Car", "started")).booleanValue();
            }
        });

        // at 40 s the opponent taunts the player, and the line slides away again
        GameHost.set("RaceStage", "elapsedMs", Long.valueOf(39990L));
        // The clock was set 10 ms before 40 s; popupIndex 1 marks the dialogue, and -1 means it
        // has gone.
        GameHost.waitUntil("the dialogue", new GameHost.Condition() {
            public boolean holds() throws Exception {
                return ((Number) GameHost.get(stage, "popupIndex")).intValue() == 1;
            }
        });
        GameHost.waitUntil("the dialogue gone", new GameHost.Condition() {
            public boolean holds() throws Exception {
                return ((Number) GameHost.get(stage, "popupIndex")).intValue() == -1;
            }
        });

        // These presses run in this order, and the test ends only once the game state reaches 6.
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForState(6);
    }
}
