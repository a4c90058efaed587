package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** J9, J13: a death arena race counts its win or loss for the opponent (record 12) and leads back to the arena. */
public class ArenaResultTest {
    /**
     * Fire picks opponent 0, the one selected when the arena list opens, and leads to car select
     * (state 15), where the owned car is raced.
     */
    private static void raceOpponent0() throws Exception {
        GameHost.press(GameHost.FIRE);
        GameHost.waitForState(15);
        GameHost.raceFromCarSelect();
    }

    @Test
    public void winsAndLossesAreCounted() throws Exception {
        GameHost.startToMenu();
        GameHost.openMenuItem(2, 30);
        GameHost.press(GameHost.FIRE); // the tip
        raceOpponent0();
        // opponent 0 is a chase race: won when the rival is knocked out
        Object[] cars = (Object[]) GameHost.get(GameHost.get("GameCanvas2", "stage"), "cars");
        // Cars from index 1 on lose their AI, so the chase ends in a knockout without racing it
        // out.
        for (int i = 1; i < cars.length; i++) {
            GameHost.set(cars[i], "aiDisabled", Boolean.TRUE);
        }
        GameHost.waitForResult();
        // Record 12 keeps opponent 0's wins at byte 0 and losses at byte 1.
        assertEquals(1, GameHost.record(12)[0]);
        assertEquals(0, GameHost.record(12)[1]);
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.waitForState(30);

        raceOpponent0();
        // A negative clock ends the race at once as lost.
        GameHost.set("RaceStage", "timeRemainingMs", Long.valueOf(-1));
        GameHost.waitForResult();
        assertEquals(1, GameHost.record(12)[0]);
        assertEquals(1, GameHost.record(12)[1]);
        GameHost.press(GameHost.FIRE);
        // Either soft key on the result leads back to the arena (state 30).
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitForState(30);
    }
}
