/*
 * Follows one quick race from the menu through loading, the title card, the countdown and driving
 * to the result screen and back. Along the way it uses reflection to check three lower-level
 * pieces: the player's heading against the road, a model too large for batching, and a table
 * parsed from raw bytes. longOf reads any numeric field as a long. The race is ended by moving the
 * player near the finish rather than by driving the whole track.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class QuickRaceTest {
    private static long longOf(Object target, String field) throws Exception {
        return ((Number) GameHost.get(target, field)).longValue();
    }

    @Test
    public void aQuickRaceRunsFromTheMenuThroughLoadingAndRacingToTheResultScreenAndBack() throws Exception {
        GameHost.startToMenu();
        // the menu's first item, quick race: loading, then the title card with its tip
        GameHost.press(GameHost.FIRE);
        GameHost.waitUntil("the title card", new GameHost.Condition() {
            public boolean holds() throws Exception {
                // fadeStep reaching 300 marks the title card as shown after loading.
                return ((Number) GameHost.get("GameCanvas2", "fadeStep")).intValue() == 300;
            }
        });
        // Kind 2 goes with the chase race that the end of the test expects not to win.
        assertEquals(2, ((Number) GameHost.get("GameCanvas2", "resultKind")).intValue());
        Object stage = GameHost.get("GameCanvas2", "stage");
        final Object player = GameHost.get(stage, "player");
        Object track = GameHost.get(stage, "track");
        // the player's car is placed facing along the road
        Object segment = track.getClass().getMethod("segmentOf", new Class[] {long.class, int.class})
                .invoke(track, new Object[] {Long.valueOf(longOf(player, "position2")), Integer.valueOf(0)});
        // segmentOf maps the player's position and lane 0 to a segment, and offsetVector gives
        // that segment's direction. Its x and z must match the player's transform within 1 << 12,
        // which is 1/256 of a unit.
        Object road = track.getClass().getMethod("offsetVector", new Class[] {int.class}).invoke(track, new Object[] {segment});
        Object facing = GameHost.get(player, "transform");
        assertEquals(longOf(road, "x"), longOf(facing, "x"), 1 << 12);
        assertEquals(longOf(road, "z"), longOf(facing, "z"), 1 << 12);
        // a roadside model with more vertices than the batch pool holds is set up to be drawn without it
        ClassLoader loader = stage.getClass().getClassLoader();
        Object model = loader.loadClass("unnamed.Model").getConstructor(new Class[] {String.class})
                .newInstance(new Object[] {((java.util.Hashtable) GameHost.get("Model", "cache")).keys().nextElement()});
        // Six hundred shorts hold 200 vertices of three coordinates each.
        GameHost.set(model, "vertices", new short[3 * 200]);
        Object caster = loader.loadClass("unnamed.ShadowCaster").newInstance();
        Object scene = GameHost.get("RendererHolder", "renderer");
        caster.getClass().getMethod("init", new Class[] {model.getClass(), long.class, long.class, scene.getClass(), boolean.class, boolean.class})
                .invoke(caster, new Object[] {model, Long.valueOf(0L), Long.valueOf(10L << 20), scene, Boolean.TRUE, Boolean.FALSE});
        // init receives the model, two fixed-point values, the renderer and two flags; batched
        // staying false shows the model is drawn without the pool.
        assertFalse(((Boolean) GameHost.get(caster, "batched")).booleanValue());
        // a .cfg table's entry of type 3 (int), "Color1" 0x808080, is read whole
        byte[] cfg = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 6, 'C', 'o', 'l', 'o', 'r', '1',
                1, 0, 3, 0, (byte) 0x80, (byte) 0x80, (byte) 0x80};
        Object table = loader.loadClass("unnamed.DataTable").getConstructor(new Class[] {byte[].class}).newInstance(new Object[] {cfg});
        // getInt must return all three value bytes as one int.
        assertEquals(Integer.valueOf(0x808080), table.getClass().getMethod("getInt", new Class[] {String.class}).invoke(table, new Object[] {"Color1"}));
        GameHost.press(GameHost.FIRE);
        // 3-2-1-GO, then the cars start
        GameHost.waitForStart();
        GameHost.waitUntil("the car moving", new GameHost.Condition() {
            public boolean holds() throws Exception {
                // Waiting for a speed above 10 units gives steering something to act on.
                return longOf(player, "speed") > 10L << 20;
            }
        });
        long lateral = longOf(player, "lateral");
        GameHost.press(GameHost.LEFT);
        // Pressing left increases lateral.
        assertTrue("steered left", longOf(player, "lateral") > lateral);
        GameHost.press('5');
        // One press of '5' raises nitro to level 1.
        assertEquals("nitro level", 1, ((Number) GameHost.get(player, "nitroLevel")).intValue());

        // near the finish line: crossing it ends the race (a chase race not won)
        long finish = longOf(GameHost.get(stage, "track"), "finishDistance");
        // position2 is a public long field, so it is written directly, 100 units short of the
        // finish.
        player.getClass().getField("position2").setLong(player, finish - (100L << 20));
        GameHost.waitForResult();
        assertFalse(((Boolean) GameHost.get("GameCanvas2", "won")).booleanValue());
        // FIRE dismisses the result screen and the left soft key returns to the menu (state 6).
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.waitForState(6);
    }
}
