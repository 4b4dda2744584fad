import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 2 (sound prompt), 3 (main menu) and 9 (quit). The tests run in name order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @Test
    public void a_soundPromptChoiceZeroTurnsSoundOnThenMainMenu() {
        Phone.start();
        assertTrue(Phone.waitScreen(31));
        assertFalse((Boolean) Phone.get("musicOn"));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(1));
        assertTrue((Boolean) Phone.get("musicOn"));
        assertTrue((Boolean) Phone.get("gameStarted"));
    }

    @Test
    public void b_mainMenuListFollowsTheSave() {
        mainList();
        assertArrayEquals("no save: no Continue, no Minigames", new byte[] { 0, 3, 4, 5, 6 }, actions());
        Phone.newGame();
        save(false);
        mainList();
        assertArrayEquals("save: Continue", new byte[] { 1, 0, 3, 4, 5, 6 }, actions());
        save(true);
        mainList();
        assertArrayEquals("finished save: Continue and Minigames", new byte[] { 1, 0, 3, 2, 4, 5, 6 }, actions());
        choose(3);
        assertArrayEquals("Minigames sub-list", new byte[] { 7, 8, 9, 10 }, actions());
        choose(0);
        assertTrue(Phone.waitScreen(21));
        assertTrue("practice mode", (Boolean) Phone.get("hardMode"));
    }

    @Test
    public void c_newGameOverASaveAsksFirstOpeningOnNo() {
        mainList();
        choose(1);
        assertEquals("the 'over a save' prompt", 4, Phone.get("currentMode"));
        assertEquals("opens on No", 1, Phone.get("selection"));
        Phone.press(Phone.FIRE);
        assertEquals("No returns to the list", 2, Phone.get("currentMode"));
        assertEquals(1, Phone.screen());
    }

    @Test
    public void d_backOpensQuitConfirmationOnNoAndYesEndsTheMidlet() {
        mainList();
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitScreen(33));
        assertEquals("opens on No", 1, Phone.get("selection"));
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitScreen(1));
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitScreen(33));
        assertTrue("the dialog is painted", Phone.waitFor(() -> !(Boolean) Phone.get("needsRedraw"), 2000));
        int[] shown = PlayTest.pixels(0, 0, 240, 320);
        Phone.press(Phone.UP);
        assertEquals(0, Phone.get("selection"));
        assertFalse("the cursor row is redrawn", java.util.Arrays.equals(shown, PlayTest.pixels(0, 0, 240, 320)));
        Phone.canvas().keyPressed(Phone.FIRE);
        assertTrue("the MIDlet ends", Phone.waitFor(() -> GameScreen.instance == null, 5000));
    }

    /** Saves the game being played (slot 1, as the save screen does), marked finished or not. */
    private static void save(boolean finished) {
        onEventThread(() -> {
            Phone.set("gameOver", finished);
            Phone.call("saveGame", 1);
        });
    }

    /**
     * Brings the main menu's top list up. Past the sound prompt the menu is entered afresh, as the
     * game does on leaving play, so it reads the save again.
     */
    private static void mainList() {
        Phone.start();
        Phone.waitFor(() -> Phone.screen() != 0, 60000);
        if (Phone.screen() == 31) {
            Phone.press(Phone.FIRE);
        } else {
            onEventThread(() -> Phone.call("resetToScreen", 1, true, null));
        }
        assertTrue(Phone.waitScreen(1));
        settle();
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> (Integer) Phone.get("currentMode") == 2, 5000));
    }

    private static byte[] actions() {
        return (byte[]) Phone.get("menuActions");
    }

    /** Moves the list cursor to entry i and confirms it. */
    private static void choose(int i) {
        for (int n = 0; n < 10 && (Integer) Phone.get("selection") != i; n++) {
            Phone.press((Integer) Phone.get("selection") < i ? Phone.DOWN : Phone.UP);
        }
        assertEquals(i, Phone.get("selection"));
        Phone.press(Phone.FIRE);
        settle();
    }

    /** Waits for two painted frames, so a screen just entered has finished its enter phase. */
    private static void settle() {
        int frame = (Integer) Phone.get("paintCount");
        Phone.waitFor(() -> (Integer) Phone.get("paintCount") >= frame + 2, 3000);
    }

    /** Runs r on the phone's event thread, the one that paints the game, so no frame runs meanwhile. */
    private static void onEventThread(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        RuntimeException[] failed = new RuntimeException[1];
        Display.getDisplay(GloftNYN.instance).callSerially(() -> {
            try {
                r.run();
            } catch (RuntimeException e) {
                failed[0] = e;
            }
            done.countDown();
        });
        try {
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (failed[0] != null) {
            throw failed[0];
        }
    }
}
