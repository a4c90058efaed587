/*
 * Edits the save so that car slot 2 holds car 4, sets the money to 2000 and buys the first tyres
 * kit for the car in slot 2. It checks that car 4's handling rises, car 2's does not, and records
 * 8 and 11 change. Buying the same kit again and a part the money can't pay for are then both
 * refused. Last, it forces OK in the final frame of the softkey animation and checks that slot 2
 * is still the car confirmed. The static garage, garageInt and waitFor share the fittings screen.
 */
package unnamed;

import java.util.Hashtable;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J11: the garage sells a part kit for a car, installs it (records 8, 11) and raises that car's stats. */
public class GarageTest {
    private static Object garage;

    private static int garageInt(String field) throws Exception {
        return ((Integer) GameHost.get(garage, field)).intValue();
    }

    private static void waitFor(final String field, final int value) throws Exception {
        GameHost.waitUntil(field + " " + value, new GameHost.Condition() {
            public boolean holds() throws Exception {
                return garageInt(field) == value;
            }
        });
    }

    @Test
    public void buysAPartForTheCarInTheChosenSlot() throws Exception {
        GameHost.startToMenu();
        Object data = GameHost.get("GameCanvas2", "saveData");
        // a car won out of order: slot 2 holds car 4
        byte[] cars = (byte[]) GameHost.get(data, "carQueue");
        // Slots map to cars through carQueue, so a part bought in slot 2 must change the stats of
        // car 4, not car 2.
        cars[2] = 4;
        cars[8] = 3;
        GameHost.set(data, "totalMoney", new Integer(2000));
        int[][] stats = (int[][]) GameHost.get(data, "carStats");
        // Handling is column 2 of carStats; both rows are kept so the test can show that only car
        // 4's row changes.
        int handling4 = stats[4][2];
        int handling2 = stats[2][2];
        GameHost.openMenuItem(3, 28);
        garage = GameHost.get("GameCanvas2", "fittingsScreen");
        GameHost.press(GameHost.FIRE); // closes the garage tip
        waitFor("state", 1);
        // Two RIGHT presses move from slot 0 to slot 2; the left soft key opens that slot's parts
        // (state 2).
        GameHost.press(GameHost.RIGHT);
        GameHost.press(GameHost.RIGHT);
        GameHost.press(GameHost.LEFT_SOFT);
        waitFor("state", 2);
        assertEquals(2, garageInt("carIndex"));
        waitFor("transitionMode", 0);

        // tyres kit 1: 1500, raises handling by 10% of the base
        GameHost.press(GameHost.FIRE);
        // Fire opens the confirm dialog (state 3); DOWN and fire confirm the purchase.
        waitFor("state", 3);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        waitFor("state", 2);
        // The rise uses integer division of the base stat: with a base handling of 55 for car 4,
        // 55 * 10 / 100 = 5 is added.
        assertEquals(handling4 + ((int[][]) GameHost.get("GameData", "baseStats"))[4][2] * 10 / 100, stats[4][2]);
        assertEquals(handling2, stats[2][2]);
        // 2000 - 1500 leaves 500, read from record 8 as a little-endian int. Record 11 is read at
        // 4 * 21, the byte for car 4's first kit.
        assertEquals(500, GameHost.recordInt(8));
        assertEquals(1, GameHost.record(11)[4 * 21]);
        // The pause lets frames draw the installed label, so the text renderer caches its image
        // under a key built from the label text and two numbers.
        Thread.sleep(300);
        Hashtable cache = (Hashtable) GameHost.get(GameHost.get("GameCanvas2", "textRenderer"), "imageCache");
        assertTrue(cache.containsKey("已安装_45_" + 0x4FE04));

        // Fire on the kit already bought gives state 4. DOWN selects the next part, which the
        // remaining 500 can't buy, so state 5 follows.
        GameHost.press(GameHost.FIRE);
        waitFor("state", 4); // 您已经购买此部件
        GameHost.press(GameHost.FIRE);
        waitFor("state", 2);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        waitFor("state", 5); // 您的金钱不足
        GameHost.press(GameHost.FIRE);
        waitFor("state", 2);

        GameHost.press(GameHost.RIGHT_SOFT);
        waitFor("state", 1);
        // OK on slot 2 with a move right in the frame that ends its animation: the parts are the car confirmed
        final Object menu = GameHost.get(garage, "menu");
        GameHost.Condition still = new GameHost.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) GameHost.get(menu, "slideDirection")).intValue() == 0;
            }
        };
        // Each RIGHT waits for the slide to stop so that the next press starts from a settled
        // slot.
        GameHost.waitUntil("the car menu", still);
        GameHost.press(GameHost.RIGHT);
        GameHost.waitUntil("slot 1", still);
        GameHost.press(GameHost.RIGHT);
        GameHost.waitUntil("slot 2", still);
        Object canvas = GameHost.get(MIDletBridge.getCurrentMIDlet(), "canvas");
        // With gameState set to 2 no screen is drawn, so no frame runs between the field writes
        // that follow. The softkey's frame is set to its last frame, leftPressed is set and
        // keyStates gets a held-key bitmask. Restoring gameState 0 lets one frame see them all at
        // once.
        GameHost.set(canvas, "gameState", new Integer(2)); // draws no screen while the frame is set up
        Thread.sleep(200);
        Object ok = GameHost.get(menu, "leftSoftKey");
        GameHost.set(ok, "frame", new Integer(((Integer) GameHost.get(ok, "frameCount")).intValue() - 1));
        GameHost.set(menu, "leftPressed", Boolean.TRUE);
        GameHost.set("GameEngine", "keyStates", new Integer(0x8000));
        GameHost.set(canvas, "gameState", new Integer(0));
        waitFor("state", 2);
        // The car confirmed is still slot 2 even though a move was held in the same frame as the
        // OK.
        assertEquals(2, garageInt("carIndex"));
        waitFor("transitionMode", 0);
        // The right soft key leaves the parts (state 1), then leaves the garage for the main menu
        // (state 6).
        GameHost.press(GameHost.RIGHT_SOFT);
        waitFor("state", 1);
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitForState(6);
    }
}
