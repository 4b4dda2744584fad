import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet GloftNYN in MicroEmulator headless, once per test JVM, as a phone
 * starts it, then drives it by the phone's key codes and reads the canvas' state.
 */
final class Phone {
    static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, MENU = -1, BACK = -4;
    static final int STAR = '*', POUND = '#';

    private static boolean started;

    private Phone() {
    }

    /** Starts the MIDlet and waits for the start-up loader to hand over to the sound prompt (31). */
    static synchronized void start() {
        if (!started) {
            Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system",
                    "--propertiesjad", "GloftNYN.jad", "GloftNYN" });
            started = true;
        }
    }

    static GameScreen canvas() {
        return GameScreen.instance;
    }

    /** The id of the screen on top of the stack. */
    static int screen() {
        return ((int[]) get("levelProgress"))[(Integer) get("modeIndex")];
    }

    /** Waits up to ms milliseconds for the condition; false if it never held. */
    static boolean waitFor(java.util.function.BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.getAsBoolean()) {
                    return true;
                }
            } catch (RuntimeException notYet) {
            }
            sleep(20);
        }
        return condition.getAsBoolean();
    }

    static boolean waitScreen(int id) {
        return waitFor(() -> screen() == id, 20000);
    }

    /** Presses and releases a key, each held over a few frames of the game loop. */
    static void press(int keyCode) {
        canvas().keyPressed(keyCode);
        sleep(200);
        canvas().keyReleased(keyCode);
        sleep(200);
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        for (Class c : new Class[] { GameScreen.class, GameData.class }) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of GameScreen (or GameData), whatever its access. */
    static Object get(String name) {
        try {
            return field(name).get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(name).set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a method of GameScreen by name on the canvas (static or not), whatever its access. */
    static Object call(String name, Object... args) {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(canvas(), args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }
}
