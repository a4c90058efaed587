package unnamed;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class PauseMenuTest {
    private static boolean paused() throws Exception {
        return ((Boolean) GameHost.get("RaceStage", "paused")).booleanValue();
    }

    /**
     * Racing means a stage exists with pausedFlag true and RaceStage.paused false; stage is null
     * between races, hence that check first.
     */
    private static void waitForRacing() throws Exception {
        GameHost.waitUntil("the race running", new GameHost.Condition() {
            public boolean holds() throws Exception {
                Object stage = GameHost.get("GameCanvas2", "stage");
                return stage != null && ((Boolean) GameHost.get(stage, "pausedFlag")).booleanValue() && !paused();
            }
        });
    }

    private static void waitForClosed() throws Exception {
        GameHost.waitUntil("the pause menu closed", new GameHost.Condition() {
            public boolean holds() throws Exception {
                return GameHost.get("GameCanvas2", "pauseMenu") == null;
            }
        });
    }

    // the pause menu back on its main panel, from options or help
    private static void waitForMainPanel() throws Exception {
        GameHost.waitUntil("the main panel", new GameHost.Condition() {
            public boolean holds() throws Exception {
                // Reads state off the current pauseMenu, so call only while the menu is open.
                return ((Number) GameHost.get(GameHost.get("GameCanvas2", "pauseMenu"), "state")).intValue() == 0;
            }
        });
    }

    // Opens the pause menu with left soft and moves to item (0 resume .. 4 main menu)
    private static Object open(int item) throws Exception {
        GameHost.press(GameHost.LEFT_SOFT);
        // Checked with no wait, so this relies on press returning once the key has been handled.
        assertTrue(paused());
        Object menu = GameHost.get("GameCanvas2", "pauseMenu");
        assertNotNull(menu);
        for (int i = 0; i < item; i++) {
            GameHost.press(GameHost.DOWN);
        }
        // Read off the menu taken before the moves; with item 0 the loop is skipped and selection
        // must already be 0.
        assertEquals(item, ((Number) GameHost.get(menu, "selection")).intValue());
        return menu;
    }

    private static int snowflakes() throws Exception {
        return ((Number) GameHost.get(GameHost.get(GameHost.get("GameCanvas2", "effects"), "fillList"), "size")).intValue();
    }

    @Test
    public void eachPauseMenuItemWorksAndCloses() throws Exception {
        GameHost.startToMenu();
        // level 2: a speed race in the snow
        GameHost.startRace(2, 0, new int[] {8, 9, 2}, 2);
        waitForRacing();
        // Level 2 has snow, so fillList is non-empty once racing; the later equal-count check
        // depends on it.
        assertTrue("snow falls", snowflakes() > 0);

        // resume
        open(0);
        GameHost.press(GameHost.FIRE);
        waitForClosed();
        assertFalse(paused());

        // options: the effects switched off, back, resume: no more snow is drawn
        Object menu = open(2);
        GameHost.press(GameHost.FIRE);
        GameHost.waitUntil("the options", new GameHost.Condition() {
            public boolean holds() throws Exception {
                return GameHost.get(GameHost.get("GameCanvas2", "pauseMenu"), "optionsMenu") != null;
            }
        });
        // Two downs reach the effects row and left switches it off; the assertion pins which row
        // that is.
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.LEFT);
        assertFalse(((Boolean) GameHost.get("GameCanvas2", "effectsEnabled")).booleanValue());
        GameHost.press(GameHost.LEFT_SOFT);
        waitForMainPanel();
        GameHost.press(GameHost.FIRE);
        waitForClosed();
        // Sampled twice a second apart after closing: equal sizes mean nothing was added while the
        // race ran.
        Thread.sleep(1000);
        int flakes = snowflakes();
        Thread.sleep(1000);
        assertEquals("no snow drawn", flakes, snowflakes());

        // help, then back with right soft, which also closes the menu
        open(3);
        GameHost.press(GameHost.FIRE);
        GameHost.waitUntil("the help", new GameHost.Condition() {
            public boolean holds() throws Exception {
                return GameHost.get(GameHost.get("GameCanvas2", "pauseMenu"), "helpScreen") != null;
            }
        });
        // The first right soft only leaves help for the main panel; the second closes the menu.
        GameHost.press(GameHost.RIGHT_SOFT);
        waitForMainPanel();
        GameHost.press(GameHost.RIGHT_SOFT);
        waitForClosed();
        assertFalse(paused());

        // hidden for more than a second: the call-ended screen until fire, then the pause menu
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        // 1500 ms, past the one second the resumed game must notice.
        Thread.sleep(1500);
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
        Object canvas = GameHost.get("GameEngine", "instance");
        // gameState stays 2 until fire, then drops to 0 with the pause menu open.
        assertEquals(2, ((Number) GameHost.get(canvas, "gameState")).intValue());
        GameHost.press(GameHost.FIRE);
        assertEquals(0, ((Number) GameHost.get(canvas, "gameState")).intValue());
        assertTrue(paused());
        assertNotNull(GameHost.get("GameCanvas2", "pauseMenu"));
        GameHost.press(GameHost.FIRE);
        waitForClosed();

        // restart, confirmed: the race loads again
        open(1);
        // Fire opens the confirmation; down then fire picks its second row, which confirms.
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForTitleCard();
        GameHost.press(GameHost.FIRE);
        waitForRacing();

        // main menu, confirmed
        open(4);
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForState(6);
        // stage is cleared once the game is back at state 6.
        assertEquals(null, GameHost.get("GameCanvas2", "stage"));
    }
}
