/*
 * Drives mine races through GameHost, which reads and writes the game's fields by name and feeds
 * it keys. race starts a level against one rival and waits until the stage's pausedFlag is set.
 * toFork then places the player just before a fork so that its key prompt appears. The static
 * stage and player are replaced by every race call, so gear, prompting and toFork only work after
 * one. The first test chains a gear shift, a right fork answer, a wrong one and a finish; the
 * other two force a timeout or a fork mistake and check the verdict that resultToMenu returns.
 */
package unnamed;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Mine races: the manual gear shift, the fork prompts answered right and wrong, and their results. */
public class MineRaceTest {
    /**
     * Positions are fixed-point with 20 fractional bits, so ONE is one whole distance unit; a
     * point 100 units before a fork is 100 * ONE.
     */
    private static final long ONE = 1L << 20;
    private static Object stage;
    private static Object player;

    @BeforeClass
    public static void toTheMenu() throws Exception {
        GameHost.startToMenu();
    }

    // A quick mine race; returns once the HUD has slid in and the clock runs
    private static void race(int level, int rival) throws Exception {
        // All tests in the class share the one game started in toTheMenu, so each race begins only
        // once the menu (state 6) is back from the previous test.
        GameHost.waitForState(6);
        GameHost.startRace(level, 0, new int[] {rival}, 2);
        stage = GameHost.get("GameCanvas2", "stage");
        player = GameHost.get(stage, "player");
        GameHost.waitUntil("the start", new GameHost.Condition() {
            public boolean holds() throws Exception {
                return ((Boolean) GameHost.get(stage, "pausedFlag")).booleanValue();
            }
        });
    }


    private static int gear() throws Exception {
        return ((Number) GameHost.get(player, "gear")).intValue();
    }

    private static boolean prompting() throws Exception {
        return ((Boolean) GameHost.get("RaceStage", "keyPromptPlaying")).booleanValue();
    }

    // Drives up to the k-th fork (an event segment of type '1') and waits for its key prompt; returns the digit shown
    private static int toFork(int k) throws Exception {
        int[] types = (int[]) GameHost.get("Track", "segmentTypes");
        int[] bounds = (int[]) GameHost.get("Track", "eventBounds");
        int fork = -1;
        // Counts segments of type '1' until the k-th one is reached. For k = 1 and types 0,1,0,1,
        // fork ends at 3. The track must hold at least k + 1 forks.
        for (int seen = -1; seen < k;) {
            if (types[++fork] == '1') {
                seen++;
            }
        }
        // eventBounds keeps two entries per segment, and the first of the pair is used as the
        // fork's start. The player is put 100 units before it, converted to fixed point.
        GameHost.set(player, "position2", (bounds[fork * 2] - 100L) * ONE);
        GameHost.waitUntil("the key prompt", new GameHost.Condition() {
            public boolean holds() throws Exception {
                // Waiting until phaseTick reaches 3 lets the prompt settle before currentKey is
                // read and a key is answered.
                return prompting() && ((Number) GameHost.get(stage, "phaseTick")).intValue() >= 3;
            }
        });
        return ((Number) GameHost.get(stage, "currentKey")).intValue();
    }

    @Test
    public void gearsShiftByHandAndForksTakeTheBranchOrCrashToTheRestartPoint() throws Exception {
        race(1, 3);
        // Every race begins in first gear.
        assertEquals(1, gear());
        // the needle in the green: up shifts a gear
        GameHost.waitUntil("the needle in the green", new GameHost.Condition() {
            public boolean holds() throws Exception {
                // Shifting out the 20 fraction bits keeps the whole part, so any needle value
                // below one whole unit counts as being in the green.
                return GameHost.number(stage, "speedNeedle") >> 20 <= 0;
            }
        });
        GameHost.press(GameHost.UP);
        assertEquals(2, gear());

        // the digit shown takes the branch
        int[] starts = (int[]) GameHost.get("Track", "segmentStarts");
        // The shown digit becomes its key character, so a prompt showing 3 presses '3'.
        GameHost.press('0' + toFork(0));
        assertFalse(prompting());
        GameHost.waitUntil("the branch", new GameHost.Condition() {
            public boolean holds() throws Exception {
                return !((Boolean) GameHost.get(player, "pendingRestart")).booleanValue();
            }
        });
        long position = GameHost.number(player, "position2");
        // After the correct answer, the car must lie between segmentStarts[0] and
        // segmentStarts[1]. It must also not be flashing, which the wrong-key case later expects.
        assertTrue(position >= starts[0] * ONE && position < starts[1] * ONE);
        assertFalse(((Boolean) GameHost.get("Car", "flashing")).booleanValue());

        // a wrong key crashes; the car restarts, standing, from the fork's restart point
        int shown = toFork(1);
        // Any key other than the shown digit is wrong: '1' when the digit is 0, and '0' otherwise.
        GameHost.press(shown == 0 ? '1' : '0');
        assertFalse(prompting());
        GameHost.waitUntil("the restart", new GameHost.Condition() {
            public boolean holds() throws Exception {
                // The restart is complete only when three things hold together: the car flashes,
                // the stage type is 2, and the player is no longer coasting.
                return ((Boolean) GameHost.get("Car", "flashing")).booleanValue()
                        && ((Number) GameHost.get(stage, "type")).intValue() == 2 && !((Boolean) GameHost.get(player, "coasting")).booleanValue();
            }
        });
        position = GameHost.number(player, "position2");
        // The restart point must fall within 2000 units after the start of segment 3, and the gear
        // must drop back to first.
        assertTrue(position >= starts[3] * ONE && position < starts[3] * ONE + 2000L * ONE);
        assertEquals(1, gear());

        // at the finish in time: won
        long finish = GameHost.number(GameHost.get(stage, "track"), "finishDistance");
        // From 100 units short of the finish, the car crosses on its own, and resultToMenu reports
        // whether the race was won.
        GameHost.set(player, "position2", finish - 100L * ONE);
        assertTrue("won", GameHost.resultToMenu());
    }

    @Test
    public void aMineRaceIsLostWhenTheTimeRunsOut() throws Exception {
        race(3, 9);
        // Leaving only 100 ms on the clock makes the time run out almost at once.
        GameHost.set("RaceStage", "timeRemainingMs", Long.valueOf(100L));
        assertFalse("lost", GameHost.resultToMenu());
    }

    @Test
    public void level13IsLostOnAForkMistake() throws Exception {
        race(13, 7);
        int shown = toFork(0);
        // The wrong key is chosen the same way as above; on level 13 a single mistake ends the
        // race as lost.
        GameHost.press(shown == 0 ? '1' : '0');
        assertFalse("lost", GameHost.resultToMenu());
    }
}
