/*
 * Drives car select from a fresh story start and checks the slot ring, the refusal of an empty
 * slot and which car the race gets. Each move presses a key, waits for the slide to end, then
 * checks the selected slot. The static screen is read once the game reaches car select, so it must
 * be set before move or screenInt runs.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** J8: car select moves over the 8 slots, refuses an empty one with its message, and races the owned car chosen. */
public class CarSelectTest {
    private static Object screen;

    private static int screenInt(String field) throws Exception {
        return ((Integer) GameHost.get(screen, field)).intValue();
    }

    /**
     * Checks the slot only once slideDirection is back to 0, so the index is never read halfway
     * through a slide.
     */
    private static void move(int key, int slot) throws Exception {
        GameHost.press(key);
        GameHost.waitUntil("slot", new GameHost.Condition() {
            public boolean holds() throws Exception {
                return screenInt("slideDirection") == 0;
            }
        });
        assertEquals(slot, screenInt("selectedIndex"));
    }

    @Test
    public void racesAnOwnedCarAndRefusesAnEmptySlot() throws Exception {
        GameHost.startToMenu();
        GameHost.storyToCarSelect();
        screen = GameHost.get("GameCanvas2", "carSelectScreen");

        // From slot 0, LEFT wraps to 7 and RIGHT from 7 wraps back to 0: the eight slots form a
        // ring.
        move(GameHost.LEFT, 7);
        move(GameHost.RIGHT, 0);
        move(GameHost.RIGHT, 1);
        move(GameHost.RIGHT, 2);
        // Fire on slot 2 puts the screen in state 1 with the unlock message image. The next fire
        // returns it to state 0, and the game stays in state 15, car select.
        GameHost.press(GameHost.FIRE);
        GameHost.waitUntil("the locked message", new GameHost.Condition() {
            public boolean holds() throws Exception {
                return screenInt("state") == 1;
            }
        });
        assertNotNull(GameHost.get(screen, "unlockMessageImage"));
        GameHost.press(GameHost.FIRE);
        assertEquals(0, screenInt("state"));
        assertEquals(15, GameHost.state());

        move(GameHost.LEFT, 1);
        // The left soft key races slot 1. screenMode 2 is the race mode, raceCars[0] then holds
        // car 1, and levelIndex stays 0 from track 0's briefing.
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.waitUntil("the race", new GameHost.Condition() {
            public boolean holds() throws Exception {
                return ((Number) GameHost.get("GameCanvas2", "screenMode")).intValue() == 2;
            }
        });
        assertEquals(1, ((int[]) GameHost.get("GameCanvas2", "raceCars"))[0]);
        assertEquals(0, ((Integer) GameHost.get(GameHost.get("GameCanvas2", "saveData"), "levelIndex")).intValue());
    }
}
