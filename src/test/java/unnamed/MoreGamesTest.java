/*
 * Checks menu item 5's prompt. The right soft key returns to the menu without quitting. The left
 * soft key quits the game and issues a platform request, and a listener registered before the game
 * starts captures the resulting message.
 */
package unnamed;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class MoreGamesTest {
    @Test
    public void leftSoftOpensTheGameChannelAndQuitsRightSoftGoesBack() throws Exception {
        // headless MicroEmulator answers MIDlet.platformRequest with an info message naming the URL
        final Vector messages = new Vector();
        // Registered before startToMenu so that no message is missed; every message text is kept
        // for the final search.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.addElement(text);
            }
        });
        GameHost.startToMenu();
        GameHost.openMenuItem(5, 27);
        // The prompt opens with index 0, the first of its choices.
        assertEquals(0, ((Integer) GameHost.get("GameCanvas2", "promptIndex")).intValue());
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitForState(6);
        assertFalse(GameHost.hasQuit());

        // The prompt is reopened so that the second soft key can be tried on the same running
        // game.
        GameHost.openMenuItem(5, 27);
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.waitUntil("the game to quit", new GameHost.Condition() {
            public boolean holds() {
                return GameHost.hasQuit();
            }
        });
        GameHost.waitUntil("the request to open the game channel", new GameHost.Condition() {
            public boolean holds() {
                return messages.toString().indexOf("http://gamechannel.example") >= 0;
            }
        });
    }
}
