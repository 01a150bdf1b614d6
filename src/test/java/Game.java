import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode and reaches into it the way a player and
 * a debugger would: keys through DisplayAccess, state through the game's own fields.
 */
public class Game {
    public final MIDlet midlet;
    public final Class<?> canvasClass;
    public final Object canvas;
    private final DisplayAccess display;

    /**
     * The canvas class is loaded through the MIDlet's own class loader, so fields and methods are
     * looked up on the class the emulator runs.
     */
    private Game(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        this.canvasClass = midlet.getClass().getClassLoader().loadClass("GameCanvas");
        Field f = midlet.getClass().getDeclaredField("canvas");
        f.setAccessible(true);
        // The field is static, hence the null receiver.
        this.canvas = f.get(null);
    }

    /** Starts the game as the phone does, on the title screens. */
    public static Game launch() throws Exception {
        // The paths are relative, so the tests must run from the project root.
        Headless.main(new String[] {"--appclasspath", "target/classes", "--propertiesjad", "target/ddr.jad", "ddr"});
        return new Game(MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the game and waits for its main menu. */
    public static Game start() throws Exception {
        return menu(launch());
    }

    /** Starts the game again in the same emulator, which keeps its record stores. */
    public Game restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // A new Game is needed because the restarted MIDlet has its own canvas; the old object's
        // fields no longer change.
        return menu(new Game(MIDletBridge.getCurrentMIDlet()));
    }

    private static Game menu(Game game) throws Exception {
        // Waits up to 10 s for gameState 1, which follows the title screens of gameState 0.
        game.waitFor("gameState", 1, 10000);
        return game;
    }

    public Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    public int num(String name) throws Exception {
        // Byte and short fields widen to int; a field that isn't numeric throws
        // ClassCastException.
        return ((Number) get(name)).intValue();
    }

    public long value(String name) throws Exception {
        return ((Number) get(name)).longValue();
    }

    /** The lines of a ScrollingText panel, joined, without white space. */
    public static String text(Object panel) throws Exception {
        Field lines = panel.getClass().getDeclaredField("lines");
        lines.setAccessible(true);
        // Joined without separators and stripped of white space, so the result doesn't depend on
        // where wrapping broke the lines.
        return words(String.join("", (String[]) lines.get(panel)));
    }

    public static String words(String text) {
        return text.replaceAll("\\s+", "");
    }

    public void set(String name, Object value) throws Exception {
        // Field.set widens a boxed value but never narrows it, so a short field needs a Short, not
        // an Integer.
        field(name).set(canvas, value);
    }

    private Field field(String name) throws Exception {
        Field f = canvasClass.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public Object call(String name, Object... args) throws Exception {
        // The first declared method with this name and argument count wins; overloads with the
        // same count are not told apart.
        for (Method m : canvasClass.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public void press(int key) {
        display.keyPressed(key);
    }

    public void release(int key) {
        display.keyReleased(key);
    }

    /** Presses and releases keys, one game step apart. */
    public void keys(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
            release(key);
            // 150 ms is longer than one 111 ms game step, so consecutive keys fall in different
            // steps.
            Thread.sleep(150);
        }
    }

    public void waitFor(String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms. The failure message reads the field again, so it may show a later
        // value than the one that failed.
        while (num(name) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " is " + num(name) + ", not " + value);
            }
            Thread.sleep(20);
        }
    }

    /** Presses a key on a slow phone: for a while, each image made from a resource takes the given time. */
    public void keyOnASlowPhone(int key, long millis) throws Exception {
        // Swaps DeviceFactory's private static device for a proxy. Every display call with a
        // single String argument, such as making an image from a resource name, sleeps first; all
        // other calls go to the real device.
        Field current = DeviceFactory.class.getDeclaredField("device");
        current.setAccessible(true);
        Device device = DeviceFactory.getDevice();
        DeviceDisplay display = device.getDeviceDisplay();
        ClassLoader loader = Game.class.getClassLoader();
        Object slow = Proxy.newProxyInstance(loader, new Class<?>[] {DeviceDisplay.class}, (proxy, method, args) -> {
            if (args != null && args.length == 1 && args[0] instanceof String) {
                Thread.sleep(millis);
            }
            return method.invoke(display, args);
        });
        current.set(null, Proxy.newProxyInstance(loader, new Class<?>[] {Device.class}, (proxy, method, args) ->
                method.getName().equals("getDeviceDisplay") ? slow : method.invoke(device, args)));
        try {
            keys(key);
            // Keeps the proxy in place while the slowed loading that the key started is still
            // running.
            Thread.sleep(millis);
        } finally {
            // Restored even on failure, so later tests get the real device.
            current.set(null, device);
        }
    }

    /** Waits for a level whose chart is loaded and whose clock runs. */
    public void level() throws Exception {
        waitFor("gameState", 2, 3000);
        // Two changes of animFrame mean at least one whole game step has run inside the level.
        for (int steps = 0, frame = num("animFrame"); steps < 2; Thread.sleep(1)) {
            steps += num("animFrame") != frame ? 1 : 0;
            frame = num("animFrame");
        }
        // startTime stays 0 until the level's clock starts.
        while (value("startTime") == 0) {
            Thread.sleep(5);
        }
    }

    /**
     * Key codes for lanes 0 to 3; bit 1 << lane of a note's flags selects the lane.
     */
    private static final int[] LANE_KEYS = {-3, -2, -1, -4};

    /**
     * Plays the chart of the level() as a player would: each lane key goes down just before its
     * note's time and up after it; a freeze head's key stays down until its end, unless
     * releaseFreezes. Notes for which skip answers true are left unhit. Returns after the last one.
     */
    public void playNotes(boolean releaseFreezes, java.util.function.IntPredicate skip) throws Exception {
        int[][] notes = (int[][]) get("noteData");
        int[][] points = (int[][]) get("timingPoints");
        int count = num("noteCount");
        java.util.TreeMap<Long, Integer> events = new java.util.TreeMap<>();
        for (int i = 0; i < count; i++) {
            if (skip.test(i)) {
                continue;
            }
            int j = 1;
            // Finds the segment ending at or past the note, skipping points that share a position,
            // which would divide by zero. Some point must lie at or past every note, or j runs off
            // the array.
            while (points[j][0] < notes[i][1] || points[j][0] == points[j - 1][0]) {
                j++;
            }
            // Interpolates within the segment: a note at 1500 between points (0, 0) and (3000,
            // 3000) lands on tick 1500.
            long tick = points[j - 1][1] + (long) (notes[i][1] - points[j - 1][0]) * (points[j][1] - points[j - 1][1])
                    / (points[j][0] - points[j - 1][0]);
            // Microseconds at 150 ticks per second: tick 1500 is 10,000,000 µs, which is 10 s.
            // Adding lane (0 to 3) keeps events at the same time distinct as map keys without
            // moving them a whole millisecond.
            long at = tick * 1000 / 150 * 1000;
            for (int lane = 0; lane < 4; lane++) {
                // A freeze end needs only its release, 150 ms after its time. Negative values are
                // keys to press; positive values are negated keys to release.
                if ((notes[i][0] & 0x10 << lane) != 0) {
                    events.put(at + 150000 + lane, -LANE_KEYS[lane]);
                } else if ((notes[i][0] & 1 << lane) != 0) {
                    events.put(at + lane, LANE_KEYS[lane]);
                    // A plain note is released after 60 ms. A freeze head (0x100 << lane) is held
                    // until its end's release, unless releaseFreezes.
                    if ((notes[i][0] & 0x100 << lane) == 0 || releaseFreezes) {
                        events.put(at + 60000 + lane, -LANE_KEYS[lane]);
                    }
                }
            }
        }
        long start = value("startTime");
        // The time of the last press made, which lets the wait loop below end.
        long pressed = -1;
        for (java.util.Map.Entry<Long, Integer> e : events.entrySet()) {
            long at = start + e.getKey() / 1000;
            if (e.getValue() < 0) {
                // The game reads keys once a step, 111 ms apart: a key goes down just after the
                // step before the one nearest its note, as a player keeping the beat would.
                for (int frame = num("animFrame"); at != pressed;) {
                    int now = num("animFrame");
                    // 111 + 55 is one step and a half, so the press follows the first step
                    // boundary seen within 166 ms of the note.
                    if (now != frame && System.currentTimeMillis() + 111 + 55 >= at) {
                        Thread.sleep(20);
                        pressed = at;
                    }
                    frame = now;
                    Thread.sleep(1);
                }
                press(e.getValue());
            } else {
                // Releases are timed by the clock alone; one that is already late is sent at once.
                Thread.sleep(Math.max(0, at - System.currentTimeMillis()));
                release(-e.getValue());
            }
        }
    }

    /** What the game paints now, as ARGB pixels. */
    public int[] paint() {
        int w = ((javax.microedition.lcdui.Canvas) canvas).getWidth();
        int h = ((javax.microedition.lcdui.Canvas) canvas).getHeight();
        Image image = Image.createImage(w, h);
        // Paints into an offscreen image the canvas's size; getRGB then fills the array row by row
        // with a scan length of w.
        display.paint(image.getGraphics());
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }
}
