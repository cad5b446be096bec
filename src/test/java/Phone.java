import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless phone and presses its keys. */
abstract class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the phone with the MIDlet and waits for the menu's 11 loading steps. */
    static MenuScreen start() {
        Headless.main(new String[] {"--appclassloader", "system", "BloodfistTwo"});
        waitFor(() -> current() instanceof MenuScreen && ((MenuScreen) current()).loadProgress == 11);
        return (MenuScreen) current();
    }

    /** Starts the phone, selects Play and waits until level 1 has left its "LEVEL 1" caption. */
    static Level play() {
        start();
        press(SELECT);
        waitFor(() -> current() instanceof Level);
        Level level = (Level) current();
        waitFor(() -> get(level, "phase") == 1);
        return level;
    }

    static Displayable current() {
        return BloodfistTwo.display == null ? null : BloodfistTwo.display.getCurrent();
    }

    static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Holds a key down for ms milliseconds. */
    static void hold(int key, long ms) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Holds a key until the condition holds. */
    static void holdUntil(int key, BooleanSupplier condition) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        waitFor(condition);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Puts the standing player at x, retrying while a frame update overwrites it. */
    static void moveTo(Level level, int x) {
        waitFor(() -> {
            set(level, "playerX", x);
            sleep(150);
            return get(level, "playerX") == x;
        });
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads or writes one of a screen's private fields. */
    static Object field(Object screen, String name) {
        try {
            Field f = screen.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static int get(Object screen, String name) {
        return ((Number) field(screen, name)).intValue();
    }

    static void set(Object screen, String name, int value) {
        try {
            Field f = screen.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(screen, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
