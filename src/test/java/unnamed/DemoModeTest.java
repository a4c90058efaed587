/*
 * Writes a temporary JAD that sets UNITYDEMOMODE to Y and starts the game with it. It checks that
 * fire on the press-OK screen skips the menu and goes through the title card into a race
 * (screenMode 2). The race stage is then running.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DemoModeTest {
    @Test
    public void inDemoModeThePressOkScreenGoesStraightIntoARace() throws Exception {
        File jad = File.createTempFile("demo", ".jad");
        jad.deleteOnExit();
        FileOutputStream out = new FileOutputStream(jad);
        out.write("UNITYDEMOMODE: Y\n".getBytes("UTF-8"));
        out.close();
        GameHost.startOn240x320(new String[] {"--propertiesjad", jad.getPath()});
        GameHost.press(GameHost.FIRE);
        GameHost.waitForTitleCard();
        assertEquals(2, ((Number) GameHost.get("GameCanvas2", "screenMode")).intValue());
        GameHost.press(GameHost.FIRE);
        // the countdown ends, the race runs
        GameHost.waitUntil("the race running", new GameHost.Condition() {
            public boolean holds() throws Exception {
                Object stage = GameHost.get("GameCanvas2", "stage");
                // The stage is null until the race builds it, so it is checked before pausedFlag
                // is read.
                return stage != null && ((Boolean) GameHost.get(stage, "pausedFlag")).booleanValue();
            }
        });
    }
}
