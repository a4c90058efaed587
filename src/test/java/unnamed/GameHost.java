package unnamed;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Runs the game in MicroEmulator with no window, as the emulator loads it (its class loader is the one
 * that finds the resources), and plays it through the keys a user presses.
 */
final class GameHost {
    /**
     * Key codes as the game reads them; digit keys are sent as their characters, such as '0'.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    interface Condition {
        boolean holds() throws Exception;
    }

    private static MIDlet midlet;

    /**
     * Starts the game on a 240x320 device, the screen it draws for (MicroEmulator's default device is
     * smaller, and its drawRGB does not clip), with more emulator arguments before the MIDlet.
     */
    static void start(String[] emulatorArgs) {
        // Room for the three device arguments, the extra ones and the MIDlet class: two extra
        // arguments give 6.
        String[] args = new String[emulatorArgs.length + 4];
        args[0] = "--resizableDevice";
        args[1] = "240";
        args[2] = "320";
        System.arraycopy(emulatorArgs, 0, args, 3, emulatorArgs.length);
        // The MIDlet class goes last, after every emulator option.
        args[args.length - 1] = "common.MainMidlet";
        Headless.main(args);
        // Kept so every later read goes through the MIDlet's class loader.
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    static void waitForSoundQuestion() throws Exception {
        waitUntil("the sound question", new Condition() {
            public boolean holds() throws Exception {
                Object splash = get("GameCanvas2", "splashScreen");
                // The splash screen is null until created; its state 1 is the sound question.
                return splash != null && ((Integer) get(splash, "state")).intValue() == 1;
            }
        });
    }

    /** Answers the sound question (off) and waits for the "press OK" screen. */
    private static void answerSoundQuestion() throws Exception {
        waitForSoundQuestion();
        // Right soft answers the question with sound off.
        press(RIGHT_SOFT);
        waitForState(5);
    }

    /** Starts the game and answers the splash screens (sound off) up to the main menu. */
    static void startToMenu() throws Exception {
        start(new String[0]);
        answerSoundQuestion();
        press(FIRE);
        waitForState(6);
    }

    /** A static field of a game class, by its simple name in package unnamed. */
    static Object get(String className, String field) throws Exception {
        // Loaded through the MIDlet's class loader: the test's own loader would give a separate
        // class with its own static fields.
        return read(midlet.getClass().getClassLoader().loadClass("unnamed." + className), null, field);
    }

    static Object get(Object target, String field) throws Exception {
        return read(target.getClass(), target, field);
    }

    static void set(String className, String field, Object value) throws Exception {
        find(midlet.getClass().getClassLoader().loadClass("unnamed." + className), field).set(null, value);
    }

    private static Object read(Class type, Object target, String field) throws Exception {
        return find(type, field).get(target);
    }

    private static Field find(Class type, String name) throws Exception {
        // Walks up the superclasses, since getDeclaredField sees only a class's own fields; the
        // nearest match wins.
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // Lets private fields be read and written.
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static int state() throws Exception {
        return ((Number) get("GameCanvas2", "currentState")).intValue();
    }

    static void waitForState(final int state) throws Exception {
        waitUntil("state " + state, new Condition() {
            public boolean holds() throws Exception {
                // The state counts only while screenMode is 1, so an old currentState left during
                // a race or loading does not match.
                return ((Number) get("GameCanvas2", "screenMode")).intValue() == 1 && state() == state;
            }
        });
    }

    static void waitUntil(String what, Condition condition) throws Exception {
        // One minute for any condition, polled every 50 ms; a condition that throws ends the wait
        // at once.
        long end = System.currentTimeMillis() + 60000L;
        while (System.currentTimeMillis() < end) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        // The message carries the current state, to show where the game stood.
        fail("timed out waiting for " + what + " (state " + state() + ")");
    }

    /** Holds a key down long enough for a frame to see it. */
    static void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        // 150 ms down so a frame's key poll sees it, and 100 ms after release so the next press
        // counts as a new one.
        Thread.sleep(150);
        display.keyReleased(keyCode);
        Thread.sleep(100);
    }

    static void set(Object target, String field, Object value) throws Exception {
        find(target.getClass(), field).set(target, value);
    }

    /**
     * True once the game has quit: its loop ended in MIDlet.notifyDestroyed, and MicroEmulator (headless,
     * without --quit) destroyed the MIDlet, dropped its context and went on to its launcher instead of
     * exiting the JVM.
     */
    static boolean hasQuit() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /**
     * Opens the game again in the same emulator, as the player does on a phone: a game still running is
     * first made to quit the way its exit prompt does it (GameEngine.stopRunning, so its loop ends in
     * notifyDestroyed), then a fresh class loader starts the MIDlet, which reads the record store that the
     * emulator keeps in memory. Answers the splash screens up to the main menu.
     */
    static void restartToMenu() throws Exception {
        if (!hasQuit()) {
            set("GameEngine", "running", Boolean.FALSE);
            waitUntil("the game to quit", new Condition() {
                public boolean holds() {
                    return hasQuit();
                }
            });
        }
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        answerSoundQuestion();
        press(FIRE);
        waitForState(6);
    }

    /** From the main menu (with item 0 selected, as when it opens): moves down to an item and selects it. */
    static void openMenuItem(int item, int state) throws Exception {
        // Each DOWN moves one item from item 0; nothing checks that it moved.
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitForState(state);
    }

    /** Starts the game with more emulator arguments and answers the sound question (off) up to the "press OK" screen. */
    static void startOn240x320(String[] emulatorArgs) throws Exception {
        start(emulatorArgs);
        answerSoundQuestion();
    }

    /**
     * Sets up a race the way the menu screens do (level, the player's car, the opponents' cars, the
     * result kind: 0 story, 1 death arena, 2 quick race), starts it, waits through the loading to the
     * title card and presses fire on it.
     */
    static void startRace(int level, int car, int[] rivals, int kind) throws Exception {
        Object save = get("GameCanvas2", "saveData");
        // getField finds only public fields, so levelIndex is written without find.
        save.getClass().getField("levelIndex").setInt(save, level);
        int[] cars = (int[]) get("GameCanvas2", "raceCars");
        cars[0] = car;
        // Rivals fill raceCars from index 1; more than the array holds throws
        // ArrayIndexOutOfBoundsException.
        System.arraycopy(rivals, 0, cars, 1, rivals.length);
        set("GameCanvas2", "resultKind", Integer.valueOf(kind));
        set("GameCanvas2", "fadeStep", Integer.valueOf(0));
        set("GameCanvas2", "screenMode", Byte.valueOf((byte) 2));
        // fadeStep 0 with screenMode 2 starts the loading as the menus do; fadeStep reaches 300 at
        // the title card.
        waitForTitleCard();
        press(FIRE);
    }

    static void waitForTitleCard() throws Exception {
        waitUntil("the title card", new Condition() {
            public boolean holds() throws Exception {
                return ((Number) get("GameCanvas2", "fadeStep")).intValue() == 300;
            }
        });
    }

    /** The long value of a field (a Long or another Number). */
    static long number(Object target, String field) throws Exception {
        return ((Number) get(target, field)).longValue();
    }

    /** Record {@code id} of the game's record store "ff7_data", read by the game's own ResourceStore. */
    static byte[] record(int id) throws Exception {
        return (byte[]) midlet.getClass().getClassLoader().loadClass("unnamed.ResourceStore")
                .getMethod("readRecord", new Class[] {String.class, int.class})
                .invoke(null, new Object[] {"ff7_data", new Integer(id)});
    }

    /** Record {@code id} read as the little-endian int the game writes with setInt. */
    static int recordInt(int id) throws Exception {
        byte[] b = record(id);
        // The top byte is not masked, so its sign becomes the int's; bytes F4 01 00 00 read as 244
        // + 256 = 500.
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | b[3] << 24;
    }

    /** Waits for the story map (state 7) to load and stand still; returns the map screen. */
    static Object waitForMap() throws Exception {
        waitForState(7);
        final Object map = get("GameCanvas2", "raceSelectScreen");
        waitUntil("the map", new Condition() {
            public boolean holds() throws Exception {
                // Stage 1 with no slide: the map is loaded and still, ready for keys.
                return ((Integer) get(map, "stage")).intValue() == 1 && !((Boolean) get(map, "slideActive")).booleanValue();
            }
        });
        return map;
    }

    static void set(Object target, String field, long value) throws Exception {
        set(target, field, Long.valueOf(value));
    }

    /** The race is over: waits for its result (state 13), tells whether it was won, and goes back to the menu. */
    static boolean resultToMenu() throws Exception {
        waitForResult();
        // Read before the keys, which leave the result screen.
        boolean won = ((Boolean) get("GameCanvas2", "won")).booleanValue();
        press(FIRE);
        // Left soft on the result goes to the main menu.
        press(LEFT_SOFT);
        waitForState(6);
        return won;
    }

    /** From the main menu into story mode on its first visit: the intro skipped, track 0's briefing, car select. */
    static void storyToCarSelect() throws Exception {
        openMenuItem(1, 12);
        // The digit key '0' skips the intro.
        press('0');
        waitForMap();
        press(FIRE);
        waitForState(29);
        press(FIRE);
        waitForState(15);
    }

    /** Waits for the countdown to end and the cars to drive. */
    static void waitForStart() throws Exception {
        waitUntil("the start", new Condition() {
            public boolean holds() throws Exception {
                return ((Boolean) get("Car", "started")).booleanValue();
            }
        });
    }

    /** Races the car chosen on car select: through the loading and the title card to the start. */
    static void raceFromCarSelect() throws Exception {
        press(LEFT_SOFT);
        waitForTitleCard();
        press(FIRE);
        waitForStart();
    }

    /** Waits for the race's result (state 13), once the race has saved all it saves and its screen takes keys. */
    static void waitForResult() throws Exception {
        waitForState(13);
        waitUntil("the result screen", new Condition() {
            public boolean holds() throws Exception {
                Object result = get("GameCanvas2", "resultScreen");
                // frameCounter above 0 means the result screen has run a frame, after the race's
                // saving, so records read now are current.
                return result != null && ((Integer) get(result, "frameCounter")).intValue() > 0;
            }
        });
    }

    /** Touches the screen at (x, y) and lifts the finger, as on a touch phone. */
    static void tap(int x, int y) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // Held 100 ms down and 100 ms after lifting, like press.
        display.pointerPressed(x, y);
        Thread.sleep(100);
        display.pointerReleased(x, y);
        Thread.sleep(100);
    }
}
