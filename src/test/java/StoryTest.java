import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 30: the story event scheduler, runAllQueued on every play frame. */
public class StoryTest {
    private static int num(String field) {
        return ((Number) Phone.get(field)).intValue();
    }

    private static long now() {
        return (Long) Phone.get("deadline");
    }

    private static short[][] records() {
        return (short[][]) Phone.get("entryRecords");
    }

    private static boolean queued(int code) {
        short[][] events = (short[][]) Phone.get("queuedEvents");
        for (int i = 0; i < num("eventCount"); i++) {
            if (events[i][0] == code) {
                return true;
            }
        }
        return false;
    }

    /** The newest message row whose text is Sms n, or -1. */
    private static int row(int n) {
        for (int i = num("bonusCount") - 1; i >= 0; i--) {
            if (records()[i][0] == n) {
                return i;
            }
        }
        return -1;
    }

    /** Moves the game clock on by minutes, between two frames. */
    private static void clock(int minutes) {
        Phone.onGame(() -> Phone.call("addTime", 0, 0, minutes, 0));
        Phone.sleep(600);
    }

    @Test
    public void datedEventsFireOnceTheirTimeHasCome() {
        Phone.freshGame();
        // New game: at 12:01 event 32 set the first goal (Sms 14, a task with mask 12), and twelve
        // gifts (event 44) wait on their days.
        int goal = -1;
        for (int i = 0; i < num("bonusCount"); i++) {
            if (records()[i][0] == 14) {
                goal = i;
            }
        }
        assertNotEquals(-1, goal);
        assertEquals(12, ((short[][]) Phone.get("entryStates"))[goal][3]);
        assertTrue(queued(44));

        // A gift of 75 (Sms 190; the game's own gifts are taken out of the way) and two reminders
        // (Sms 15) for two hours on; the second reminder's goal (flag 13) is already met.
        byte[] done = (byte[]) Phone.get("doneFlags");
        Phone.onGame(() -> {
            Phone.call("cancelEvents", 44);
            done[13] = 1;
            long t = (Long) Phone.call("timeAt", 0, 2, 0);
            Phone.call("scheduleEvent", 44, t, new short[] { 190, -1, 75 });
            Phone.call("scheduleEvent", 30, t, new short[] { 15, -1, 40, 7 });
            Phone.call("scheduleEvent", 30, t, new short[] { 15, -1, 13, 8 });
        });
        int money = num("score2");
        clock(110);
        assertTrue("not yet due", queued(44));
        assertEquals(money, num("score2"));
        assertEquals(-1, row(190));
        clock(15);
        assertTrue("gift paid", Phone.waitFor(() -> num("score2") == money + 75, 3000));
        int keyValue = ((Number) Phone.get("keyValue")).intValue();
        assertEquals("the gift's message", keyValue, records()[row(190)][1]);
        assertNotEquals(-1, row(15));
        assertArrayEquals("the open goal's reminder, with its data", new short[] { 15, (short) keyValue, 7 }, records()[row(15)]);
        int reminders = 0;
        for (int i = 0; i < num("bonusCount"); i++) {
            reminders += records()[i][0] == 15 ? 1 : 0;
        }
        assertEquals("the met goal's reminder is dropped", 1, reminders);
    }

    @Test
    public void queuesStayWithin80EventsAnd40LinesAnd30Messages() {
        Phone.freshGame();
        Phone.onGame(() -> {
            long later = (Long) Phone.call("timeAt", 30, 0, 0);
            for (int i = 0; i < 100; i++) {
                Phone.call("scheduleEvent", 31, later, new short[] { -1, -1, 0 });
            }
            for (int i = 0; i < 50; i++) {
                Phone.call("queueCode", 524288 + 190, 100);
            }
            for (int i = 0; i < 35; i++) {
                Phone.call("scheduleStep", 524288 + 300 + i, 2);
            }
        });
        assertEquals(80, num("eventCount"));
        assertEquals(40, num("pendingSize"));
        assertEquals(30, num("bonusCount"));
        assertEquals("the newest message kept", 334, records()[29][0]);
        assertEquals("the oldest dropped", 305, records()[0][0]);
    }

    @Test
    public void theEndComesWhenTheDaysAreUsedUp() throws Exception {
        // Job 15's other way to the end. A new game does not clear autosaveOn (nor does the other
        // version of the canvas: left as found), so no test in this class needs the ending again.
        Phone.freshGame();
        Phone.onGame(() -> Phone.set("attempts", (byte) 0));
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get("autosaveOn"), 5000));
        assertEquals("the queue gives way to the end event", 1, num("eventCount"));
        assertEquals(48, ((short[][]) Phone.get("queuedEvents"))[0][0]);
        try {
            RecordStore.deleteRecordStore("NYNights1");
        } catch (Exception none) {
        }
        assertTrue("the days-used-up question opens", TalkTest.untilQuestion());
        assertEquals(220, ((short[][]) Phone.get("entryRecords"))[num("editEntryIndex")][0]);
        // Answer B: back to the main menu, after the autosave.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(1));
        RecordStore rs = RecordStore.openRecordStore("NYNights1", false);
        assertEquals("saved with the game at its end", 1, rs.getRecord(1)[9]);
        rs.closeRecordStore();
    }
}
