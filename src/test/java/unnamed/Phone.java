package unnamed;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
  Starts unnamed.GameMIDlet headless in MicroEmulator, as its Headless launcher does (in-memory record
  store), and drives it with the default device's key codes. The MIDlet's classes are loaded by the
  emulator's class loader, so their state is read by reflection.
*/
final class Phone {

    /**
     * Key codes of the emulator's default device, passed to keyPressed as they stand.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, SOFT = -6;

    /** Starts the MIDlet; the arguments go to MicroEmulator before the MIDlet's class name. */
    static void start(String... args) {
        String[] all = new String[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        // MicroEmulator takes its options first and the MIDlet's class name last.
        all[args.length] = "unnamed.GameMIDlet";
        Headless.main(all);
    }

    /** Starts the MIDlet and waits for its main menu. */
    static Object startToMenu() throws Exception {
        start();
        waitFor("the main menu", () -> sceneIs("MainMenuScreen"));
        sync();
        return scene();
    }

    /** Ends the MIDlet as its own Exit does, on its own threads (the host's destroyApp races with them in the emulator). */
    static void stop() throws Exception {
        if (running()) {
            waitFor("the canvas", () -> canvas() != null);
            // cancelTasks lives on the canvas, so this waits for the canvas before calling it.
            canvas().getClass().getMethod("cancelTasks").invoke(canvas());
            waitFor("the MIDlet to end", () -> !running());
        }
    }

    static boolean running() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // The MIDlet class comes from the emulator's class loader, so it is compared by name, not
        // by class literal.
        return midlet != null && midlet.getClass().getName().equals("unnamed.GameMIDlet");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The MIDlet's GameCanvas, or null before the MIDlet has shown it. */
    static Object canvas() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    static Object scene() {
        return get(canvas(), "scene");
    }

    static boolean sceneIs(String name) {
        // The canvas is checked first, because scene() reads a field of the canvas.
        return canvas() != null && scene().getClass().getSimpleName().equals(name);
    }

    /** Presses and releases each key, and waits until the MIDlet has handled it and repainted. */
    static void press(int... keys) throws Exception {
        // The display is taken once, before any key can end the MIDlet.
        Display screen = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        for (int key : keys) {
            display().keyPressed(key);
            display().keyReleased(key);
            sync(screen);
            // Synced twice, so the repaint a key causes, queued behind the first marker, is
            // handled too.
            sync(screen);
        }
    }

    /** Waits until the display's event queue has handled what was queued before; it stops when the MIDlet ends. */
    static void sync() throws Exception {
        sync(Display.getDisplay(MIDletBridge.getCurrentMIDlet()));
    }

    static void sync(Display screen) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        screen.callSerially(done::countDown);
        // After the MIDlet ends the marker may never run, so ending also stops the wait.
        waitFor("the display's event queue", () -> done.getCount() == 0 || !running());
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // Polls every 20 ms and fails with the awaited thing's name after 10 s.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Paints the current screen and returns the colour at x, y. */
    static int pixel(int x, int y) {
        // 176 x 220 is the screen that is painted into.
        Image image = Image.createImage(176, 220);
        display().paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off, so results compare with the 0xRRGGBB constants.
        return rgb[0] & 0xFFFFFF;
    }

    /**
      A Random for the reels: nextInt() gives 0 and nextInt(n) gives bound (at most n - 1). With
      bound 1 the reels stop on 0, 0, 0 (a win of 15 times the bet), with bound 0 on 1, 5, 4 (no win).
    */
    static Random reels(final int bound) {
        return new Random() {
            public int nextInt() {
                return 0;
            }

            public int nextInt(int n) {
                // The min keeps every result below n. For n of 1 it always gives 0.
                return Math.min(bound, n - 1);
            }
        };
    }

    static Object get(Object object, String name) {
        try {
            return field(object, name).get(object);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object object, String name) {
        return (Integer) get(object, name);
    }

    static void set(Object object, String name, Object value) {
        try {
            field(object, name).set(object, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object object, String name) {
        // Walks up the superclasses, because a field may be declared in a base class.
        for (Class type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new AssertionError("no field " + name + " in " + object.getClass());
    }
}
