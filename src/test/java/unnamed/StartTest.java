/*
 * Starts the game with no arguments and answers the sound question with the left soft key, which
 * turns music on. FIRE then leaves state 5 for the main menu. The test checks that the menu's
 * music player has started and that the menu selection wraps from the first item up to item 9.
 */
package unnamed;

import org.junit.Test;

import javax.microedition.media.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {
    private static int menuItem() throws Exception {
        return ((Integer) GameHost.get(GameHost.get("GameCanvas2", "menuScreen"), "selected")).intValue();
    }

    @Test
    public void startsThroughTheSplashScreensToTheMainMenu() throws Exception {
        GameHost.start(new String[0]);
        GameHost.waitForSoundQuestion();
        GameHost.press(GameHost.LEFT_SOFT);
        assertTrue(((Boolean) GameHost.get("GameCanvas2", "musicEnabled")).booleanValue());
        GameHost.waitForState(5);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForState(6);
        GameHost.waitUntil("the menu's music", new GameHost.Condition() {
            public boolean holds() throws Exception {
                Player[] players = (Player[]) GameHost.get(GameHost.get("GameCanvas2", "soundManager"), "players");
                // Slot 1 of the sound manager holds the menu's music, which must be in the STARTED
                // state.
                return players[1] != null && players[1].getState() == Player.STARTED;
            }
        });

        GameHost.press(GameHost.DOWN);
        assertEquals(1, menuItem());
        GameHost.press(GameHost.UP);
        // Two presses of up from item 1 go to item 0 and then wrap to item 9.
        GameHost.press(GameHost.UP);
        assertEquals(9, menuItem());
    }
}
