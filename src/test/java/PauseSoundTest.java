import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 31 (sound and music) and 29 (pause and resume). The tests run in name order on one game:
 * sound is refused at the prompt, then turned on in the options.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseSoundTest {
    private static final int CONFIRM_CLIP = 27, CONFIRM_NOTE = 60 + 27 % 24; // tools/data/art.py midi()

    @Test
    public void a_soundOffPlaysNothing() {
        Phone.start();
        assertTrue(Phone.waitScreen(31));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(1));
        assertFalse((Boolean) Phone.get("musicOn"));
        settle();
        Phone.press(Phone.FIRE); // title -> list, asks for the confirm clip
        assertTrue(Phone.waitFor(() -> (Integer) Phone.get("currentMode") == 2, 5000));
        Phone.sleep(1000);
        assertEquals("the menu's music and confirm clip stay silent", "[]", PhoneSound.notes.toString());
        assertTrue("MidiPlayer's loop runs", GloftNYN.midiPlayer.thread.isAlive());
    }

    @Test
    public void b_soundOnStartsTheClipTheScreenAsksFor() {
        mainList();
        choose(1); // Options
        assertTrue(Phone.waitScreen(3));
        settle();
        Phone.press(Phone.FIRE); // row 0: sound on
        assertTrue((Boolean) Phone.get("musicOn"));
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitScreen(1));
        PhoneSound.notes.clear();
        choose(2); // Help: the list plays its confirm clip
        assertTrue("confirm clip started", Phone.waitFor(() -> PhoneSound.notes.contains(CONFIRM_NOTE), 3000));
        assertTrue("MidiPlayer's loop runs", GloftNYN.midiPlayer.thread.isAlive());
    }

    @Test
    public void c_hideResetsTheQuitDialogToNo() {
        mainList();
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitScreen(33));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.get("selection"));
        GloftNYN.instance.pauseApp();
        assertEquals("back on No", 1, Phone.get("selection"));
        GloftNYN.instance.startApp();
        assertTrue(resumes());
        assertEquals(33, Phone.screen());
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitScreen(1));
    }

    @Test
    public void d_playPausesIntoMenu13AndResumes() {
        Phone.newGame();
        GloftNYN.instance.pauseApp();
        assertTrue("the play screen asks for the pause", (Boolean) Phone.get("pauseRequested"));
        int frame = frame();
        Phone.sleep(1000);
        assertEquals("paused: no frame runs", frame, frame());
        GloftNYN.instance.startApp();
        assertTrue(resumes());
        assertTrue("in-game menu", Phone.waitScreen(13));
    }

    /** Brings the main menu's top list up from wherever the game is (back out of screens). */
    private static void mainList() {
        for (int n = 0; n < 10 && Phone.screen() != 1; n++) {
            Phone.press(Phone.BACK);
        }
        assertEquals(1, Phone.screen());
        if ((Integer) Phone.get("currentMode") != 2) {
            Phone.press(Phone.FIRE);
        }
        assertTrue(Phone.waitFor(() -> (Integer) Phone.get("currentMode") == 2, 5000));
    }

    private static void choose(int i) {
        for (int n = 0; n < 10 && (Integer) Phone.get("selection") != i; n++) {
            Phone.press((Integer) Phone.get("selection") < i ? Phone.DOWN : Phone.UP);
        }
        assertEquals(i, Phone.get("selection"));
        Phone.press(Phone.FIRE);
    }

    private static int frame() {
        return (Integer) Phone.get("paintCount");
    }

    private static boolean resumes() {
        int frame = frame();
        return Phone.waitFor(() -> frame() > frame + 2, 5000);
    }

    /** Waits for two painted frames, so a screen just entered has finished its enter phase. */
    private static void settle() {
        int frame = frame();
        Phone.waitFor(() -> frame() >= frame + 2, 3000);
    }
}
