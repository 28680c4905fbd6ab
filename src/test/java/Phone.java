/*
 * Drives the MIDlet under MicroEmulator's headless runner for JUnit tests, and reads or changes
 * its state by reflection. The first start tees System.out and System.err into a shared buffer,
 * which exceptions and printed search. Names are looked up through the running MIDlet's class
 * loader, so start must run before type, get, set or call. The key and wait helpers build on
 * waitFor, which polls a condition until it holds or a time limit passes, and on the game loop's
 * GameState.frameCount.
 */
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a window and reaches its classes, which live in the
 * emulator's MIDlet class loader.
 */
public final class Phone {
    /**
     * Key codes are passed to the display unchanged; digit keys go as their characters, as in
     * press('5').
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Null until the first start, which is how start knows to install the tees only once.
     */
    private static MIDlet midlet;
    /**
     * Also the monitor that the tee and both readers lock.
     */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    public static MIDlet start(String... options) throws Exception {
        if (midlet == null) {
            System.setOut(new PrintStream(new Tee(System.out), true));
            System.setErr(new PrintStream(new Tee(System.err), true));
        }
        MIDlet before = midlet;
        String[] args = new String[options.length + 1];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "Main";
        Headless.main(args);
        // Comparing with the previous MIDlet makes a second start wait for a new instance rather
        // than return the running one.
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != before
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Main"), 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** Lines of the output so far that tell of an exception, but for the host's missing audio line. */
    public static String exceptions() {
        StringBuffer found = new StringBuffer();
        String[] lines;
        synchronized (log) {
            lines = log.toString().split("\n");
        }
        for (String line : lines) {
            if (line.contains("Exception") && !line.contains("MidiUnavailableException") && !line.contains("SourceDataLine")) {
                found.append(line).append('\n');
            }
        }
        return found.toString();
    }

    /** Whether the output so far holds the text. */
    public static boolean printed(String text) {
        synchronized (log) {
            return log.toString().contains(text);
        }
    }

    private static final class Tee extends OutputStream {
        private final OutputStream out;

        Tee(OutputStream out) {
            this.out = out;
        }

        public void write(int b) throws java.io.IOException {
            out.write(b);
            synchronized (log) {
                log.write(b);
            }
        }
    }

    public static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** A static field, or a field path from one: "GameManager.instance.state". */
    public static Object get(String path) throws Exception {
        String[] parts = path.split("\\.");
        Object value = null;
        // The first part names a class, and the first field read is static, hence the null
        // receiver. For "GameManager.instance.state" it reads the static instance, then that
        // object's state. A single part, or a null link on the way, gives null.
        Class<?> owner = type(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            value = field(owner, parts[i]).get(value);
            if (value == null) {
                return null;
            }
            // Uses the runtime class, so fields that a subclass declares are found.
            owner = value.getClass();
        }
        return value;
    }

    public static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    public static void setStatic(String type, String name, Object value) throws Exception {
        field(type(type), name).set(null, value);
    }

    public static Object call(Object target, String name, Object... args) throws Exception {
        // A Class as target means a static call, made with no receiver.
        Class<?> owner = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matches on name and argument count only, and uses the first hit nearest the
                // target's class; invoke unboxes arguments, such as the int for setDelay.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        // Walks up the superclasses so inherited private fields are reached; the nearest
        // declaration wins.
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Holds the key for two frames of the game loop, then lets it go for two more. */
    public static void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        // Counting frames rather than time keeps the key down for two loop frames, however slow
        // the emulator runs.
        frames(2);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        frames(2);
    }

    public static void frames(int count) throws Exception {
        // The goal is fixed now: with frameCount 100 and count 2, it returns once the counter
        // reaches 102.
        long end = (Long) get("GameState.frameCount") + count;
        waitFor(count + " frames", () -> (Long) get("GameState.frameCount") >= end, 30000);
    }

    public static void waitForState(int state) throws Exception {
        waitFor("state " + state, () -> Integer.valueOf(state).equals(get("GameManager.instance.state")), 10000);
    }

    /** From the start, music off, to the match on the menu's line (0 friendly, 1 tournament). */
    public static Object toMatch(int line) throws Exception {
        // Each wait lets the screen settle before the next key. Right soft answers the music
        // question with off (state -1 to 1), FIRE skips the intro to the splash (0) and 5 goes on
        // to the menu (2). Then 5, five frames, line presses of DOWN and another 5 start the match
        // (3).
        start();
        waitForState(-1);
        press(RIGHT_SOFT);
        waitForState(1);
        press(FIRE);
        waitForState(0);
        press('5');
        waitForState(2);
        press('5');
        frames(5);
        for (int i = 0; i < line; i++) {
            press(DOWN);
        }
        press('5');
        waitForState(3);
        return get("GameManager.instance");
    }

    /** Pages the opening message away with 5 and waits for the ball to be free. */
    public static void tipOff() throws Exception {
        waitFor("the tip-off", () -> {
            // Presses only while a message with menu lines shows; each press already waits four
            // frames.
            if (get("GameManager.instance.message") != null && get("GameManager.instance.menuLines") != null) {
                press('5');
            }
            return Integer.valueOf(2).equals(get("GameState.stateCode"));
        }, 20000);
    }

    /** A new court position (x, 0, z) in fixed point. */
    public static Object point3(double x, double z) throws Exception {
        // Scales by 2^24, so x 0.2 becomes 3355443 after truncation.
        return type("Point3").getConstructor(long.class, long.class, long.class)
                .newInstance((long) (x * 16777216), 0L, (long) (z * 16777216));
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is tested before the clock, so one that already holds returns even with ms
        // 0.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
