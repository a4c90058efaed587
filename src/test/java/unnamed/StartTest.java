package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {
    private static int menuItem() throws Exception {
        return ((Integer) GameHost.get(GameHost.get("GameCanvas2", "menuScreen"), "selected")).intValue();
    }

    @Test
    public void startsThroughTheSplashScreensToTheMainMenu() throws Exception {
        GameHost.start();
        GameHost.waitUntil("the sound question", new GameHost.Condition() {
            public boolean holds() throws Exception {
                Object splash = GameHost.get("GameCanvas2", "splashScreen");
                return splash != null && ((Integer) GameHost.get(splash, "state")).intValue() == 1;
            }
        });
        GameHost.press(GameHost.LEFT_SOFT);
        assertTrue(((Boolean) GameHost.get("GameCanvas2", "musicEnabled")).booleanValue());
        GameHost.waitForState(5);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForState(6);

        GameHost.press(GameHost.DOWN);
        assertEquals(1, menuItem());
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.UP);
        assertEquals(9, menuItem());
    }
}
