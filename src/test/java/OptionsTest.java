/*
 * Checks the options screen reached from the main menu, covering its two toggles, the game speed
 * that wraps between 1 and 6, and the record store written on leaving. mainMenuEntry puts the
 * cursor on a given menu action, and optionsRecord reads the stored bytes back for comparison with
 * the toggled values.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 6: options (screen 3), from the main menu. */
public class OptionsTest {
    /** Brings the game to the main menu's list (screen 1, list mode) with the cursor on the entry of action. */
    static void mainMenuEntry(int action) {
        Phone.start();
        assertTrue(Phone.waitFor(() -> Phone.screen() == 31 || Phone.screen() == 1, 120000));
        if (Phone.screen() == 31) {
            Phone.press(Phone.FIRE);
        }
        // pressIfTitle always returns false, so it only presses fire on each poll while the title
        // (mode 0) shows; the wait ends once the list mode is reached.
        assertTrue(Phone.waitFor(() -> Phone.screen() == 1 && (Integer) Phone.get("currentMode") > 0
                || pressIfTitle(), 20000));
        assertTrue(Phone.waitFor(() -> (Integer) Phone.get("currentMode") == 2, 5000));
        byte[] list = (byte[]) Phone.get("menuActions");
        int target = -1;
        for (int i = 0; i < list.length; i++) {
            if (list[i] == action) {
                target = i;
            }
        }
        assertTrue("action " + action + " in the main menu", target >= 0);
        while ((Integer) Phone.get("selection") != target) {
            Phone.press(Phone.DOWN);
        }
    }

    private static boolean pressIfTitle() {
        if (Phone.screen() == 1 && (Integer) Phone.get("currentMode") == 0) {
            Phone.press(Phone.FIRE);
        }
        return false;
    }

    static byte[] optionsRecord() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("NYNightsOptions", false);
        try {
            // Record ids start at 1, so this reads the first record, and the store is closed even
            // if the read throws.
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void togglesAndSpeedWrapAndAreStoredOnLeave() throws Exception {
        mainMenuEntry(3);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(3));
        assertEquals("from the main menu: sound, second toggle, speed", 3, Phone.canvas().menuItems.length);
        // Presses up as many times as the current row index to reach row 0, the sound toggle.
        Phone.press(Phone.UP, (Integer) Phone.get("selection"));
        boolean music = (Boolean) Phone.get("musicOn");
        boolean second = (Boolean) Phone.get("gameStarted");
        Phone.press(Phone.FIRE);
        assertEquals(!music, Phone.get("musicOn"));
        assertTrue("the changed label is painted", Phone.waitFor(() -> !(Boolean) Phone.get("optionsDirty"), 3000));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals(!second, Phone.get("gameStarted"));
        Phone.press(Phone.DOWN);
        // Speed starts somewhere in 1 to 6, so at most five right presses reach 6; the bound of
        // six ends the loop if it never does.
        for (int i = 0; i < 6 && (Byte) Phone.get("gameSpeed") != 6; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals((byte) 6, Phone.get("gameSpeed"));
        Phone.press(Phone.RIGHT);
        assertEquals("speed wraps from 6 to 1", (byte) 1, Phone.get("gameSpeed"));
        Phone.press(Phone.LEFT);
        assertEquals("speed never 0: back from 1 is 6", (byte) 6, Phone.get("gameSpeed"));
        assertTrue(Phone.canvas().menuItems[2].endsWith("X 6"));
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitScreen(1));
        // The record holds one byte per toggle, 1 for on after the change, and speed is not stored
        // in it.
        assertArrayEquals("options store written on leave", new byte[] { (byte) (music ? 0 : 1), (byte) (second ? 0 : 1) },
                optionsRecord());
        RecordStore.deleteRecordStore("NYNightsOptions");
        mainMenuEntry(3);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(3));
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitScreen(1));
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores gives null when no store exists, so null also counts as nothing
        // written.
        assertFalse("unchanged options write nothing",
                stores != null && java.util.Arrays.asList(stores).contains("NYNightsOptions"));
    }
}
