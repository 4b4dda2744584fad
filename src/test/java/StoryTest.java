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
        for (int i = num("stepCount") - 1; i >= 0; i--) {
            if (records()[i][0] == n) {
                return i;
            }
        }
        return -1;
    }

    /** How many message rows have the text Sms n. */
    private static int count(int n) {
        int c = 0;
        for (int i = 0; i < num("stepCount"); i++) {
            c += records()[i][0] == n ? 1 : 0;
        }
        return c;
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
        for (int i = 0; i < num("stepCount"); i++) {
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
        int money = num("funds");
        clock(110);
        assertTrue("not yet due", queued(44));
        assertEquals(money, num("funds"));
        assertEquals(-1, row(190));
        clock(15);
        assertTrue("gift paid", Phone.waitFor(() -> num("funds") == money + 75, 3000));
        int slotOne = ((Number) Phone.get("slotOne")).intValue();
        assertEquals("the gift's message", slotOne, records()[row(190)][1]);
        assertNotEquals(-1, row(15));
        assertArrayEquals("the open goal's reminder, with its data", new short[] { 15, (short) slotOne, 7 }, records()[row(15)]);
        assertEquals("the met goal's reminder is dropped", 1, count(15));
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
        assertEquals(30, num("stepCount"));
        assertEquals("the newest message kept", 334, records()[29][0]);
        assertEquals("the oldest dropped", 305, records()[0][0]);
    }

    @Test
    public void theEndEventDropsOpenTasksAndTheEventsItCancels() {
        Phone.freshGame();
        short[][] states = (short[][]) Phone.get("entryStates");
        int[] reminders = new int[1];
        Phone.onGame(() -> {
            reminders[0] = count(15);
            Phone.set("eventCount", 0);
            Phone.call("replaceStep", 524288 + 29, 2, 20, null);
            Phone.call("replaceStep", 524288 + 30, 3, 21, null);
            states[row(30)][0] = 2; // a done task
            Phone.call("scheduleStep", 524288 + 190, 2);
            Phone.call("scheduleStep", 524288 + 191, 2);
            states[row(191)][2] = 0; // the answer event 48 waits for
            long now = now();
            Phone.call("scheduleEvent", 44, now + 3600000L, new short[] { 190, -1, 75 });
            for (int i = 0; i < 3; i++) {
                Phone.call("scheduleEvent", 30, now, new short[] { 15, -1, 40, 7 });
            }
            Phone.call("scheduleEvent", 48, now, new short[] { -2, -1, (short) row(191) });
        });
        assertTrue(Phone.waitFor(() -> !queued(48), 3000));
        Phone.sleep(300);
        assertEquals("the cancelled reminders don't run", reminders[0], count(15));
        assertTrue("the gift stays queued", queued(44));
        for (int i = 0; i < num("stepCount"); i++) {
            assertFalse("open task " + records()[i][0] + " dropped", states[i][3] != -1 && states[i][0] != 2);
        }
        assertNotEquals("the done task stays", -1, row(30));
        assertNotEquals("messages stay", -1, row(190));
        assertNotEquals(-1, row(191));
    }

    @Test
    public void aWatchedAnswerIsSeenAfterTheFullInboxDropsItsOldestRow() {
        Phone.freshGame();
        Phone.onGame(() -> {
            Phone.set("eventCount", 0);
            Phone.call("scheduleStep", 524288 + 191, 2);
            Phone.call("scheduleEvent", 10, now(), new short[] { -2, -1, (short) row(191) });
            while (num("stepCount") < 30) {
                Phone.call("scheduleStep", 524288 + 190, 2);
            }
            Phone.call("scheduleStep", 524288 + 190, 2);
            ((short[][]) Phone.get("entryStates"))[row(191)][2] = 1;
        });
        assertTrue("event 10 takes the answer", Phone.waitFor(() -> !queued(10), 3000));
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
