package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J13, J14 and the achievements: a won story race saves the best time, money, the reward car and the next
 * track, and the achievements it earned, which the awards screen shows after a restart; a lost race is raced again.
 */
public class StoryResultTest {
    /**
     * Starts the race from car select and gets past the title card, the chase tip and the
     * countdown.
     */
    private static void race() throws Exception {
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.waitForTitleCard();
        GameHost.press(GameHost.FIRE);
        // track 0 stops for its chase tip when the countdown ends
        GameHost.waitUntil("the tip", new GameHost.Condition() {
            public boolean holds() throws Exception {
                return ((Number) GameHost.get("GameCanvas2", "minigameState")).intValue() == 1;
            }
        });
        GameHost.press(GameHost.FIRE);
        GameHost.waitForStart();
    }

    @Test
    public void aWonTrackPaysAndUnlocksALostOneIsRacedAgain() throws Exception {
        GameHost.startToMenu();
        GameHost.storyToCarSelect();
        race();
        // track 0 is a chase race: won when every rival is knocked out
        Object[] cars = (Object[]) GameHost.get(GameHost.get("GameCanvas2", "stage"), "cars");
        // The loop starts at 1, so only the rivals lose their AI and are knocked out.
        for (int i = 1; i < cars.length; i++) {
            GameHost.set(cars[i], "aiDisabled", Boolean.TRUE);
        }
        GameHost.waitForResult();
        assertTrue(((Boolean) GameHost.get("GameCanvas2", "won")).booleanValue());
        int best = ((int[]) GameHost.get(GameHost.get("GameCanvas2", "saveData"), "bestTimes"))[0];
        // 180000 ms is 3 minutes.
        assertTrue(best < 180000);
        // The saved record 9 must match the best time held in saveData.
        assertEquals(best, GameHost.recordInt(9)); // best time of track 0
        assertTrue(GameHost.recordInt(8) >= 200); // the new record's bonus
        assertEquals(2, GameHost.record(1)[2]); // car 2 won
        assertEquals(3, GameHost.record(1)[8]);
        assertEquals(-1, GameHost.record(2)[0]);
        assertEquals(1, GameHost.record(3)[1]); // track 1 unlocked
        assertEquals(1, GameHost.recordInt(5));
        assertEquals(1, GameHost.record(7)[3]); // 入门新手: track 0 won within 60 s
        // The points saved in record 13 are compared with saveData.gears after the restart.
        int points = GameHost.recordInt(13);
        assertTrue(points >= 100);

        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.LEFT_SOFT);
        final Object result = GameHost.get("GameCanvas2", "resultScreen");
        GameHost.waitUntil("the new car", new GameHost.Condition() {
            public boolean holds() throws Exception {
                return ((Boolean) GameHost.get(result, "confirmReady")).booleanValue();
            }
        });
        // State 13 holds while the reward car is shown; right soft then returns to the map.
        assertEquals(13, GameHost.state());
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitForMap();

        // lost: the time runs out; left soft races again
        GameHost.press(GameHost.FIRE);
        GameHost.waitForState(15);
        race();
        // A negative remaining time ends the race as lost at once.
        GameHost.set("RaceStage", "timeRemainingMs", Long.valueOf(-1));
        GameHost.waitForResult();
        assertEquals(Boolean.FALSE, GameHost.get("GameCanvas2", "won"));
        // Track 2 stays locked after the loss.
        assertEquals(0, GameHost.record(3)[2]);
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.LEFT_SOFT);
        // Left soft after a loss leads back to the title card, so the same track is raced again.
        GameHost.waitForTitleCard();

        // the awards screen shows what GameData.awardFlags holds
        GameHost.restartToMenu();
        // After the restart, awardFlags[3] and gears must come back from the saved records.
        assertEquals(1, ((byte[]) GameHost.get("GameData", "awardFlags"))[3]);
        assertEquals(points, ((Integer) GameHost.get(GameHost.get("GameCanvas2", "saveData"), "gears")).intValue());
    }
}
