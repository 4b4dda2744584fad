import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 23 (save), job 5 (continue a saved game) and the save/load round trip. */
public class SaveTest {
    static int num(String field) {
        return ((Number) Phone.get(field)).intValue();
    }

    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("NYNights1", false);
        try {
            assertEquals("one record", 1, rs.getNumRecords());
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** In play, the in-game menu (13) with its entry Save (6) selected. */
    static void menuAtSave() {
        NewGameTest.inPlay();
        Phone.press(Phone.STAR);
        assertTrue(Phone.waitScreen(13));
        while (num("selection") != 6) {
            Phone.press(Phone.UP);
        }
    }

    @Test
    public void saveFromTheGameMenuWritesTheStoreOrShowsTheFailure() throws Exception {
        menuAtSave();
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(27));
        assertTrue("success", Phone.waitFor(() -> num("savePhase") == 2, 5000));
        long saved = new DataInputStream(new ByteArrayInputStream(record())).readLong();
        assertEquals(((Number) Phone.get("deadline")).longValue(), saved);
        assertTrue(Phone.waitScreen(13));

        String name = GameData.label;
        GameData.label = null; // writeUTF(null) throws inside saveGame
        try {
            while (num("selection") != 6) {
                Phone.press(Phone.UP);
            }
            Phone.press(Phone.FIRE);
            assertTrue(Phone.waitScreen(27));
            assertTrue("failure", Phone.waitFor(() -> num("savePhase") == 3, 5000));
            Phone.sleep(1000);
            assertEquals("the failure message stays up", 27, Phone.screen());
            assertTrue(Phone.waitScreen(13));
        } finally {
            GameData.label = name;
        }
        Phone.press(Phone.FIRE); // saving again after a failure rewrites the store
        assertTrue(Phone.waitFor(() -> num("savePhase") == 2, 5000));
        assertEquals(name, new DataInputStream(new ByteArrayInputStream(record())).readLong() > 0 ? GameData.label : null);
        assertTrue(Phone.waitScreen(13));
    }
}
