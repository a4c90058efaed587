package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** J5: story mode shows the intro the first time ('0' skips it, record 4), later the continue / restart choice. */
public class StoryIntroTest {
    @Test(timeout = 120000)
    public void introFirstThenTheContinueChoice() throws Exception {
        GameHost.startToMenu();
        GameHost.openMenuItem(1, 12);
        // Record 4 starts at 0 on a fresh start, so entering story mode shows the intro.
        assertEquals(0, GameHost.recordInt(4));
        // the intro's text replacements end when the replacement holds the search text, or the search is empty
        java.lang.reflect.Method replaceAll = GameHost.get("GameCanvas2", "saveData").getClass().getClassLoader()
                .loadClass("unnamed.GraphicsUtil").getMethod("replaceAll", new Class[] {String.class, String.class, String.class});
        assertEquals("等等……", replaceAll.invoke(null, new Object[] {"等等…", "…", "……"}));
        assertEquals("等等…", replaceAll.invoke(null, new Object[] {"等等…", "", "。"}));
        // The skip must set record 4 to 1 and land on state 7, the map.
        GameHost.press('0');
        Thread.sleep(500);
        assertEquals(7, GameHost.state());
        assertEquals(1, GameHost.recordInt(4));
        GameHost.waitForMap();

        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitForState(6);
        // With record 4 now 1, the same menu item opens the continue / restart choice, and fire
        // leads back to the map.
        GameHost.openMenuItem(1, 24);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForMap();
    }
}
