/*
 * Checks four screens from the main menu: options, help, about and awards. The game starts only
 * once, in startGame, so every test must end back at the main menu (state 6). openMenuItem then
 * relies on the menu reopening with item 0 selected. Options toggles flags that GameCanvas2 and
 * its sound manager hold, and it opens the clear-records dialog. Help and about check their scroll
 * limits, and awards shows its tip only the first time it opens.
 */
package unnamed;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The main menu's options, help, about and awards screens; each test starts and ends at the menu. */
public class MenuScreensTest {
    /**
     * Runs once for the whole class, so the game and its save state carry over from one test to
     * the next.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        GameHost.startToMenu();
    }

    private static boolean flag(String field) throws Exception {
        return ((Boolean) GameHost.get("GameCanvas2", field)).booleanValue();
    }

    private static int value(Object screen, String field) throws Exception {
        return ((Integer) GameHost.get(screen, field)).intValue();
    }

    @Test
    public void optionsToggleWhatTheGameReadsAndClearRecordsAsksFirst() throws Exception {
        // Item 6 opens options (state 8); the sound manager is read to check that its enabled flag
        // follows musicEnabled.
        GameHost.openMenuItem(6, 8);
        Object sound = GameHost.get("GameCanvas2", "soundManager");
        // sound was answered "off" at the start
        GameHost.press(GameHost.RIGHT);
        assertTrue(flag("musicEnabled"));
        assertTrue(((Boolean) GameHost.get(sound, "enabled")).booleanValue());
        GameHost.press(GameHost.LEFT);
        assertFalse(flag("musicEnabled"));
        assertFalse(((Boolean) GameHost.get(sound, "enabled")).booleanValue());

        // On the vibrate row LEFT leaves vibrateEnabled false; on the effects row RIGHT leaves
        // effectsEnabled false.
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.LEFT);
        assertFalse(flag("vibrateEnabled"));
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.RIGHT);
        assertFalse(flag("effectsEnabled"));

        // 清除记录 opens the reset dialog; 否 comes back here
        GameHost.press(GameHost.DOWN);
        // Fire on the clear-records row opens dialog state 18 with dialogArg 2. The left soft key
        // returns to options (state 8).
        GameHost.press(GameHost.FIRE);
        GameHost.waitForState(18);
        assertEquals(2, ((Integer) GameHost.get("GameCanvas2", "dialogArg")).intValue());
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.waitForState(8);

        // The flags are still false after leaving, so the changes are kept once options closes.
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitForState(6);
        assertFalse(flag("vibrateEnabled"));
        assertFalse(flag("effectsEnabled"));
    }

    @Test
    public void helpScrollsByPagesAndGoesBack() throws Exception {
        // Item 7 opens help (state 9). scrollStep is one page, and the assert makes sure the text
        // is longer than one page so a scroll can be seen.
        GameHost.openMenuItem(7, 9);
        Object help = GameHost.get("GameCanvas2", "helpScreen");
        int page = value(help, "scrollStep");
        assertTrue(value(help, "lineCount") * value(help, "lineHeight") > page);
        GameHost.press(GameHost.DOWN);
        assertEquals(page, value(help, "scrollOffset"));
        // no further than the last page
        for (int i = 0; i < 5; i++) {
            GameHost.press(GameHost.DOWN);
        }
        assertTrue(value(help, "scrollOffset") < value(help, "lineCount") * value(help, "lineHeight"));
        for (int i = 0; i < 6; i++) {
            GameHost.press(GameHost.UP);
        }
        assertEquals(0, value(help, "scrollOffset"));
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitForState(6);
    }

    @Test
    public void aboutShowsItsTextAndGoesBack() throws Exception {
        // Item 8 opens about (state 20).
        GameHost.openMenuItem(8, 20);
        Object about = GameHost.get("GameCanvas2", "aboutScreen");
        String[] lines = (String[]) GameHost.get(about, "lines");
        assertTrue(lines[0].startsWith("游戏名称：极速飞车-都市漂移"));
        // its six lines fit in one page, so the arrows leave the text where it is
        assertTrue(value(about, "lineCount") * value(about, "lineHeight") <= value(about, "listHeight"));
        GameHost.press(GameHost.DOWN);
        assertEquals(0, value(about, "scrollOffset"));
        GameHost.press(GameHost.UP);
        assertEquals(0, value(about, "scrollOffset"));
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitForState(6);
    }

    @Test
    public void awardsShowTheTipOnceThenBrowseAllNineteen() throws Exception {
        ((byte[]) GameHost.get("GameData", "awardFlags"))[1] = 1;
        GameHost.openMenuItem(4, 10);
        Object awards = GameHost.get("GameCanvas2", "awardsScreen");
        // State 1 is the tip, shown with a transition; RIGHT does not change the selection while
        // it is up, and fire moves on to list state 2.
        assertEquals(1, value(awards, "state"));
        assertNotNull(GameHost.get(awards, "transition"));
        GameHost.press(GameHost.RIGHT);
        assertEquals(0, value(awards, "selected"));
        GameHost.press(GameHost.FIRE);
        assertEquals(2, value(awards, "state"));

        // LEFT from 0 wraps to 18, which gives 19 awards in a ring.
        GameHost.press(GameHost.LEFT);
        assertEquals(18, value(awards, "selected"));
        // 0, then 1 (earned: badge and cup), then 2: each drawn before the keys are read
        for (int i = 0; i < 3; i++) {
            GameHost.press(GameHost.RIGHT);
            assertEquals(i, value(awards, "selected"));
        }
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitForState(6);

        // Opening awards again goes straight to state 2, so the tip shows only on the first visit
        // in this run.
        GameHost.openMenuItem(4, 10);
        assertEquals(2, value(GameHost.get("GameCanvas2", "awardsScreen"), "state"));
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitForState(6);
    }
}
