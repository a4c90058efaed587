/*
 * Checks race rules in races started from the menu, all sharing one game. race starts a level
 * against the given rivals and waits until Car.started is set. It then stores the stage and player
 * for the helpers. One chase race covers the garage's top-speed stat, nitro's levels and ramming
 * every opponent off the road. Speed races cover the position bar, winning by finishing first and
 * losing to a rival too far ahead, and level 10 is won by holding a lead.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The chase and speed races' rules, the collisions that knock opponents off, and nitro's three levels. */
public class RaceRulesTest {
    /**
     * Fixed-point unit with 20 fraction bits, matching the game's positions and speeds.
     */
    private static final long ONE = 1L << 20;
    private static Object stage;
    private static Object player;

    @BeforeClass
    public static void toTheMenu() throws Exception {
        GameHost.startToMenu();
    }

    // A quick race on a level with the given opponents; returns once the countdown is over
    private static void race(int level, int[] rivals) throws Exception {
        GameHost.waitForState(6);
        GameHost.startRace(level, 0, rivals, 2);
        GameHost.waitUntil("the race running", new GameHost.Condition() {
            public boolean holds() throws Exception {
                // The stage can still be null while the race loads, so the started flag alone does
                // not show the race is running.
                Object s = GameHost.get("GameCanvas2", "stage");
                return s != null && ((Boolean) GameHost.get("Car", "started")).booleanValue();
            }
        });
        stage = GameHost.get("GameCanvas2", "stage");
        player = GameHost.get(stage, "player");
    }


    private static int nitroLevel() throws Exception {
        return ((Number) GameHost.get(player, "nitroLevel")).intValue();
    }

    @Test
    public void theGaragesStatsAndNitrosThreeLevelsApplyAndAChaseIsWonByKnockingEveryOpponentOff() throws Exception {
        // car 0 with its top speed raised by a fifth in the garage
        int[] stats = ((int[][]) GameHost.get(GameHost.get("GameCanvas2", "saveData"), "carStats"))[0];
        int base = stats[0];
        // The raised stat must be in place before race() loads the car, and it is restored right
        // after so that later races use the base value. The race reads a max speed of 66 units.
        stats[0] = base * 6 / 5;
        race(0, new int[] {8, 9});
        stats[0] = base;
        assertEquals(66L * ONE, GameHost.number(player, "maxSpeed"));

        // a full gauge: each press of 5 adds a level, up to three, each faster
        GameHost.set(player, "nitroTimer", Integer.valueOf(1200));
        long[] boost = new long[4];
        boost[0] = GameHost.number(player, "boostScale");
        for (int level = 1; level <= 3; level++) {
            GameHost.press('5');
            assertEquals(level, nitroLevel());
            boost[level] = GameHost.number(player, "boostScale");
            // Each level must give a strictly larger boostScale than the one before.
            assertTrue(boost[level] > boost[level - 1]);
        }
        // A fourth press leaves the level at 3.
        GameHost.press('5');
        assertEquals(3, nitroLevel());
        GameHost.waitUntil("the nitro burnt", new GameHost.Condition() {
            public boolean holds() throws Exception {
                return nitroLevel() == 0;
            }
        });
        // Once the nitro is burnt, boostScale returns to ONE, meaning no boost.
        assertEquals(ONE, GameHost.number(player, "boostScale"));
        assertTrue("a level burns 400 of the gauge", GameHost.number(player, "nitroTimer") <= 800);
        assertEquals("the nitro achievement", 1, ((byte[]) GameHost.get("GameData", "awardFlags"))[4]);
        GameHost.waitUntil("the nitro's score popup counted", new GameHost.Condition() {
            public boolean holds() throws Exception {
                // The score popup is added to totalScore later, so the test waits for it to be
                // counted.
                return ((Number) GameHost.get("GameCanvas2", "totalScore")).intValue() >= 50;
            }
        });

        // rammed from behind, an opponent loses health, and at none it is knocked off the road
        Object[] cars = (Object[]) GameHost.get(stage, "cars");
        // Index 0 is the player, so only the opponents from index 1 on are rammed.
        for (int i = 1; i < cars.length; i++) {
            final Object rival = cars[i];
            while (!((Boolean) GameHost.get(rival, "offRoad")).booleanValue()) {
                final long health = GameHost.number(rival, "health");
                GameHost.set(player, "lateral", GameHost.number(rival, "lateral"));
                GameHost.set(player, "position2", GameHost.number(rival, "position2") - 120L * ONE);
                // Same lane, 120 units behind and 15 units faster, so the player runs into the
                // rival within a few frames.
                GameHost.set(player, "speed", GameHost.number(rival, "speed") + 15L * ONE);
                GameHost.waitUntil("a hit", new GameHost.Condition() {
                    public boolean holds() throws Exception {
                        return GameHost.number(rival, "health") < health;
                    }
                });
                // Each hit must take exactly 50 health; the loop repeats until the rival is off
                // the road.
                assertEquals(health - 50, GameHost.number(rival, "health"));
            }
            GameHost.waitUntil("the opponent out", new GameHost.Condition() {
                public boolean holds() throws Exception {
                    // After leaving the road, the rival must also stop being driven by its AI.
                    return ((Boolean) GameHost.get(rival, "aiDisabled")).booleanValue();
                }
            });
        }
        // With every opponent knocked off, the chase counts as won.
        assertTrue("won", GameHost.resultToMenu());
    }

    @Test
    public void aSpeedRaceIsWonFirstAtTheFinishAndLostWhenAnOpponentLeadsTooFar() throws Exception {
        race(2, new int[] {8, 9, 2});
        // the player leading four cars: the position bar marks each car once
        final Object[] cars = (Object[]) GameHost.get(stage, "cars");
        // Three rivals plus the player make four cars.
        assertEquals(4, cars.length);
        long lead = 0L;
        for (int i = 1; i < cars.length; i++) {
            lead = Math.max(lead, GameHost.number(cars[i], "position2"));
        }
        // The player is placed 400 units ahead of the leading rival, so raceIndex should become 1.
        GameHost.set(player, "position2", lead + 400L * ONE);
        GameHost.waitUntil("the lead", new GameHost.Condition() {
            public boolean holds() throws Exception {
                return GameHost.number(player, "raceIndex") == 1;
            }
        });
        final java.util.Vector drawn = new java.util.Vector();
        java.lang.reflect.Method markers = stage.getClass().getDeclaredMethod("drawPositionMarkers", new Class[] {Graphics.class, int.class, int.class, int.class});
        markers.setAccessible(true);
        // This Graphics subclass records only drawImage calls, so drawn ends up holding every
        // image that drawPositionMarkers draws for these arguments.
        markers.invoke(stage, new Object[] {new Graphics() {
            public void drawImage(Image image, int x, int y, int anchor) {
                drawn.addElement(image);
            }
        }, Integer.valueOf(225), Integer.valueOf(40), Integer.valueOf(200)});
        Object[] icons = (Object[]) GameHost.get(stage, "carIcons");
        for (int i = 0; i < cars.length; i++) {
            // Each car's rank picks its icon, so every car must have had its icon drawn.
            assertTrue("car " + i + "'s marker", drawn.contains(icons[((Number) GameHost.get(cars[i], "rank")).intValue()]));
        }
        long finish = GameHost.number(GameHost.get(stage, "track"), "finishDistance");
        GameHost.set(player, "position2", finish - 100L * ONE);
        assertTrue("won", GameHost.resultToMenu());

        race(5, new int[] {3, 4, 9});
        Object rival = ((Object[]) GameHost.get(stage, "cars"))[2];
        // The rival is set one unit beyond overtakeGapLimit ahead of the player, just past the
        // allowed lead.
        GameHost.set(rival, "position2", GameHost.number(player, "position2") + GameHost.number(stage, "overtakeGapLimit") + ONE);
        assertFalse("lost", GameHost.resultToMenu());
    }

    @Test
    public void level10IsWonByTwentySecondsInTheLead() throws Exception {
        race(10, new int[] {4});
        Object rival = ((Object[]) GameHost.get(stage, "cars"))[1];
        // The player is put 1000 units ahead of the only rival to start the lead timer.
        GameHost.set(player, "position2", GameHost.number(rival, "position2") + 1000L * ONE);
        GameHost.waitUntil("the lead", new GameHost.Condition() {
            public boolean holds() throws Exception {
                return GameHost.number(stage, "timeAboveThresholdMs") > 0;
            }
        });
        // At 19000 ms, one more second of lead is needed; the game keeps running while
        // resultToMenu waits, so it can pass the twenty-second mark.
        GameHost.set(stage, "timeAboveThresholdMs", 19000L);
        assertTrue("won", GameHost.resultToMenu());
    }
}
