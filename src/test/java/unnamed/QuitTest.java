package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class QuitTest {
    @Test
    public void noStaysYesSavesAwardsAndPointsAndTheExitPromptQuits() throws Exception {
        GameHost.startToMenu();
        // earned in this session, not yet in the record store
        ((byte[]) GameHost.get("GameData", "awardFlags"))[4] = 1;
        GameHost.set(GameHost.get("GameCanvas2", "saveData"), "gears", Integer.valueOf(350));

        GameHost.openMenuItem(9, 18);
        assertEquals(1, ((Integer) GameHost.get("GameCanvas2", "dialogArg")).intValue());
        GameHost.press(GameHost.FIRE);
        GameHost.waitForState(6);

        GameHost.openMenuItem(9, 18);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForState(27);
        assertEquals(1, ((Integer) GameHost.get("GameCanvas2", "promptIndex")).intValue());
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitUntil("the game to quit", new GameHost.Condition() {
            public boolean holds() {
                return GameHost.hasQuit();
            }
        });

        GameHost.restartToMenu();
        assertEquals(1, ((byte[]) GameHost.get("GameData", "awardFlags"))[4]);
        assertEquals(350, ((Integer) GameHost.get(GameHost.get("GameCanvas2", "saveData"), "gears")).intValue());
    }
}
