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
            // The phone's sound hardware is a stand-in (stubs/PhoneSound.java; no audio line here).
            // Its provider is registered in stubs/META-INF/services, which the context class loader
            // of the threads started from here can see.
            System.setProperty("javax.sound.midi.Synthesizer", "PhoneSound");
            try {
                Thread.currentThread().setContextClassLoader(new java.net.URLClassLoader(
                        new java.net.URL[] { new java.io.File("stubs/").toURI().toURL() }, Phone.class.getClassLoader()));
            } catch (java.net.MalformedURLException e) {
                throw new RuntimeException(e);
            }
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
        return ((int[]) get("screenIdStack"))[(Integer) get("stackTopIndex")];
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
        return waitFor(() -> screen() == id, 60000);
    }

    /**
     * Presses and releases a key, each held over a few frames of the game loop. The release is
     * queued only once the game has read the press, so a slow frame (busy machine) can't take both
     * in one pass and lose the press.
     */
    static void press(int keyCode) {
        canvas().keyPressed(keyCode);
        waitFor(() -> num("keyReadIndex") == num("keyWriteIndex"), 5000);
        sleep(50);
        canvas().keyReleased(keyCode);
        waitFor(() -> num("keyReadIndex") == num("keyWriteIndex"), 5000);
        sleep(200);
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    private static int num(String field) {
        return ((Number) get(field)).intValue();
    }

    /**
     * From the sound prompt (31) or the main menu (1): New game, "No" to the editor prompt (default
     * character, story page), confirm; then waits through loading (30, 6, 10) and closes the intro
     * pop-ups (conversation 12: fire; message reader 13/14/17: back) until screen 9 stays on top for
     * 6 s (unread messages reopen the reader after 5 s). Ends in a room at screen 9 (stack 6, 9).
     */
    static void newGame() {
        start();
        long end = System.currentTimeMillis() + 240000, stable = 0;
        boolean started = false;
        while (System.currentTimeMillis() < end) {
            int s;
            try {
                s = screen();
            } catch (RuntimeException notYet) {
                sleep(100);
                continue;
            }
            if (s == 9 && started) {
                if (stable == 0) {
                    stable = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - stable > 6000) {
                    return;
                }
                sleep(100);
                continue;
            }
            stable = 0;
            if (s == 31) {
                press(FIRE);
            } else if (s == 1) {
                int mode = num("currentMode");
                if (mode == 0) {
                    press(FIRE);
                } else if (mode == 2) {
                    byte[] actions = (byte[]) get("menuActions");
                    int target = 0;
                    while (actions[target] != 0) {
                        target++;
                    }
                    if (get("parentMenu") != null) {
                        press(BACK);
                    } else {
                        press(num("selection") < target ? DOWN : num("selection") > target ? UP : FIRE);
                    }
                } else if (mode == 3) {
                    press(num("selection") == 1 ? FIRE : DOWN);
                } else if (mode == 4) {
                    press(num("selection") == 0 ? FIRE : UP);
                } else {
                    sleep(100);
                }
            } else if (s == 2) {
                started = true;
                press(FIRE);
            } else if (s == 12 && started) {
                press(FIRE);
            } else if ((s == 13 || s == 14 || s == 17) && started) {
                press(BACK);
            } else {
                sleep(100);
            }
        }
        throw new AssertionError("newGame: no stable screen 9 (now " + screen() + ")");
    }

    /**
     * newGame() from wherever the game is: a game in play is first dropped to the main menu the
     * way the ending's "back to the menu" answer does (resetToScreen(1), GS10 branchTaken).
     */
    static void freshGame() {
        start();
        waitFor(() -> screen() != 0, 120000);
        if (screen() != 31 && screen() != 1) {
            onGame(() -> call("resetToScreen", 1, true, null));
        }
        newGame();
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

    /**
     * Runs r on the event thread, where paint runs the game's update: between two frames, so the
     * game's tables are never changed under a running frame. Waits until r has run.
     */
    static void onGame(Runnable r) {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        RuntimeException[] failed = new RuntimeException[1];
        javax.microedition.lcdui.Display.getDisplay(GloftNYN.instance).callSerially(() -> {
            try {
                r.run();
            } catch (RuntimeException e) {
                failed[0] = e;
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(10, java.util.concurrent.TimeUnit.SECONDS)) {
                throw new AssertionError("onGame: the event thread never ran it");
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (failed[0] != null) {
            throw failed[0];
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
