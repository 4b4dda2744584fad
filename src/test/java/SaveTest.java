/*
 * Drives the save and continue paths through the Phone harness and checks the single record of the
 * NYNights1 record store. selectSave is the shared entry point: it reaches the in-game menu
 * (screen 13), and each test then confirms Save and waits for savePhase, where 2 marks success and
 * 3 failure. record and savedTime read the stored bytes back, and the record's leading long must
 * match the game's deadline field. The tests cover a failing save, continuing from the main menu,
 * a truncated record, and a direct saveGame/loadGame round trip that must reproduce the same
 * bytes.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 23 (save), job 5 (continue a saved game) and the save/load round trip. */
public class SaveTest {
    /**
     * Fields come back boxed as byte, short or int, so going through Number lets every assert
     * compare plain ints.
     */
    static int num(String field) {
        return ((Number) Phone.get(field)).intValue();
    }

    /** The save store's only record. */
    static byte[] record() throws Exception {
        // Passing false opens an existing store without creating one, so this throws when nothing
        // has been saved yet.
        RecordStore rs = RecordStore.openRecordStore("NYNights1", false);
        try {
            assertEquals("one record", 1, rs.getNumRecords());
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    static long savedTime() throws Exception {
        // The first eight bytes of the record are read as a big-endian long, which the tests
        // compare with deadline.
        return new DataInputStream(new ByteArrayInputStream(record())).readLong();
    }

    /** The in-game menu (13) with Save (entry 6) selected; the game below it stands still. */
    static void selectSave() {
        if (Phone.screen() != 13) {
            NewGameTest.inPlay();
            Phone.press(Phone.STAR);
            assertTrue(Phone.waitScreen(13));
        }
        // Moves the cursor one UP press at a time until selection reads 6.
        while (num("selection") != 6) {
            Phone.press(Phone.UP);
        }
    }

    @Test
    public void saveFromTheGameMenuWritesTheStoreOrShowsTheFailure() throws Exception {
        selectSave();
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(27));
        assertTrue("success", Phone.waitFor(() -> num("savePhase") == 2, 5000));
        assertEquals(((Number) Phone.get("deadline")).longValue(), savedTime());
        assertTrue(Phone.waitScreen(13));

        String name = GameData.characterName;
        GameData.characterName = null; // writeUTF(null) throws inside saveGame
        try {
            selectSave();
            Phone.press(Phone.FIRE);
            assertTrue(Phone.waitScreen(27));
            assertTrue("failure", Phone.waitFor(() -> num("savePhase") == 3, 5000));
            // Waiting a second before checking that screen 27 is still shown proves the failure
            // message is held, not dismissed at once.
            Phone.sleep(1000);
            assertEquals("the failure message stays up", 27, Phone.screen());
            assertTrue(Phone.waitScreen(13));
        } finally {
            // Restores the name so the third save and any later test write a valid record.
            GameData.characterName = name;
        }
        selectSave();
        Phone.press(Phone.FIRE); // a later save writes the store afresh
        assertTrue(Phone.waitFor(() -> num("savePhase") == 2, 5000));
        assertEquals(((Number) Phone.get("deadline")).longValue(), savedTime());
        assertTrue(Phone.waitScreen(13));
    }

    @Test
    public void continueLoadsTheSavedGameIntoPlay() throws Exception {
        Phone.start();
        try {
            // Removing the store makes the main menu build without a Continue entry; the exception
            // is ignored when no save exists.
            RecordStore.deleteRecordStore("NYNights1");
        } catch (Exception noSave) {
        }
        NewGameTest.mainMenu();
        // Menu action 1 is Continue.
        for (byte action : (byte[]) Phone.get("menuActions")) {
            assertNotEquals("Continue absent without a save", 1, action);
        }
        Phone.newGame();
        selectSave();
        Phone.set("funds", (short) 321);
        String name = GameData.characterName;
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> num("savePhase") == 2, 5000));
        long saved = savedTime();

        NewGameTest.mainMenu();
        assertEquals("Continue first", 1, ((byte[]) Phone.get("menuActions"))[0]);
        // Funds and name are overwritten so the asserts after loading can only pass if the saved
        // values come back.
        Phone.set("funds", (short) 0);
        GameData.characterName = "x";
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> ((int[]) Phone.get("screenIdStack"))[1] == 6, 20000));
        assertEquals(321, num("funds"));
        assertEquals(name, GameData.characterName);
        // The clock may have moved on since loading, so only a deadline at or after the saved one
        // is required.
        assertTrue(((Number) Phone.get("deadline")).longValue() >= saved);
        assertTrue("then play", Phone.waitScreen(9));

        // A damaged save: Continue goes back to the main menu.
        byte[] damaged = record();
        RecordStore rs = RecordStore.openRecordStore("NYNights1", false);
        // Keeping only the first 9 bytes makes the load fail, and the game falls back to screen 1,
        // the main menu.
        rs.setRecord(1, damaged, 0, 9);
        rs.closeRecordStore();
        NewGameTest.mainMenu();
        Phone.press(Phone.FIRE);
        Phone.sleep(3000);
        assertEquals(1, Phone.screen());
    }

    @Test
    public void saveAndLoadWalkTheSameFields() throws Exception {
        selectSave();
        Phone.call("saveGame", 1);
        byte[] first = record();
        String[] names = (String[]) Phone.get("categoryNames");
        short[][] queued = (short[][]) Phone.get("queuedEvents");
        String name = GameData.characterName, contact = names[3];
        int money = num("funds"), chapter = num("chapter"), events = num("eventCount"), steps = num("stepCount");
        short[] event0 = queued[0];
        long tick = GameData.unavailableUntil;

        // Each field is shifted by a known amount; names and queued are the live arrays, so
        // writing into them changes game state directly.
        Phone.set("funds", (short) (money + 7));
        Phone.set("chapter", (byte) (chapter + 1));
        Phone.set("eventCount", events + 1);
        Phone.set("stepCount", steps + 1);
        GameData.characterName = "Other";
        GameData.unavailableUntil = tick + 5;
        names[3] = "Q";
        queued[0] = new short[] { 1, 2 };
        Phone.call("loadGame", 1);

        assertEquals(money, num("funds"));
        assertEquals(chapter, num("chapter"));
        assertEquals(events, num("eventCount"));
        assertEquals(steps, num("stepCount"));
        assertEquals(name, GameData.characterName);
        assertEquals(tick, GameData.unavailableUntil);
        assertEquals(contact, names[3]);
        assertArrayEquals(event0, queued[0]);
        Phone.call("saveGame", 1);
        // Identical bytes show that save and load walk the same fields in the same order.
        assertArrayEquals("load then save gives the same bytes", first, record());
    }
}
