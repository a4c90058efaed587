package unnamed;

import java.util.Hashtable;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J6, J7: the story map moves over the tracks, refuses locked ones, shows the best time and a "!" on tracks not yet played; a first visit briefs first. */
public class StoryMapTest {
    private static Object map;

    private static int mapInt(String field) throws Exception {
        return ((Integer) GameHost.get(map, field)).intValue();
    }

    private static void move(int key, final int slot) throws Exception {
        GameHost.press(key);
        GameHost.waitUntil("track " + slot, new GameHost.Condition() {
            public boolean holds() throws Exception {
                // The slide must end before selectedSlot is read, or the check could see the slot
                // the move started from.
                return !((Boolean) GameHost.get(map, "slideActive")).booleanValue();
            }
        });
        assertEquals(slot, ((Integer) GameHost.get(GameHost.get("GameCanvas2", "saveData"), "selectedSlot")).intValue());
    }

    /** The map's "!" (on unlocked tracks not yet played) blinks on its timer, which nothing else moves while the map stands. */
    private static boolean exclamationBlinks() throws Exception {
        int first = mapInt("blinkTimer");
        // Ten polls of 50 ms each, so a timer that stands still for about 500 ms counts as not
        // blinking.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            if (mapInt("blinkTimer") != first) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void mapSelectsTracksAndRefusesLockedOnes() throws Exception {
        GameHost.startToMenu();
        Object data = GameHost.get("GameCanvas2", "saveData");
        ((int[]) GameHost.get(data, "bestTimes"))[0] = 45670;
        GameHost.openMenuItem(1, 12);
        GameHost.press('0');
        map = GameHost.waitForMap();
        final Hashtable cache = (Hashtable) GameHost.get(GameHost.get("GameCanvas2", "textRenderer"), "imageCache");
        GameHost.waitUntil("the best time drawn", new GameHost.Condition() {
            public boolean holds() {
                // The drawn label is found through the text renderer's image cache, keyed by the
                // label text and two further values.
                return cache.containsKey("00:45:67_90_16760640");
            }
        });
        assertTrue(exclamationBlinks());

        // the map runs 3 4 5 6 7 2 0 1 from left to right, and wraps
        move(GameHost.RIGHT, 1);
        // Right of slot 1 wraps round to slot 3, the leftmost track.
        move(GameHost.RIGHT, 3);
        move(GameHost.LEFT, 1);
        // Track 1 has no best time, so its label is drawn as dashes.
        assertTrue(cache.containsKey("--:--:--_90_16760640"));
        // Fire on locked track 1 goes to map stage 3 with the lock message; fire again returns to
        // stage 1 without leaving state 7.
        GameHost.press(GameHost.FIRE);
        GameHost.waitUntil("the locked message", new GameHost.Condition() {
            public boolean holds() throws Exception {
                return mapInt("stage") == 3;
            }
        });
        assertNotNull(GameHost.get(map, "lockMessageImage"));
        GameHost.press(GameHost.FIRE);
        assertEquals(1, mapInt("stage"));
        assertEquals(7, GameHost.state());

        // an unplayed track is briefed first, and marked played (record 10)
        move(GameHost.LEFT, 0);
        GameHost.press(GameHost.FIRE);
        // Record 10 is still 0 while the briefing (state 29) shows; only confirming it marks the
        // track played.
        GameHost.waitForState(29);
        assertEquals(0, GameHost.record(10)[0]);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForState(15);
        assertEquals(1, GameHost.record(10)[0]);

        GameHost.press(GameHost.RIGHT_SOFT);
        map = GameHost.waitForMap();
        // Once track 0 is played its "!" no longer blinks, and fire now skips the briefing and
        // goes straight to state 15.
        assertFalse(exclamationBlinks());
        GameHost.press(GameHost.FIRE);
        GameHost.waitForState(15);
    }
}
