import static org.junit.Assert.*;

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

        // A gift of 75 (Sms 200) and two reminders (Sms 15) for two hours on; the second
        // reminder's goal (flag 13) is already met.
        byte[] done = (byte[]) Phone.get("doneFlags");
        Phone.onGame(() -> {
            done[13] = 1;
            long t = (Long) Phone.call("timeAt", 0, 2, 0);
            Phone.call("scheduleEvent", 44, t, new short[] { 200, -1, 75 });
            Phone.call("scheduleEvent", 30, t, new short[] { 15, -1, 40, 7 });
            Phone.call("scheduleEvent", 30, t, new short[] { 15, -1, 13, 8 });
        });
        int money = num("score2"), steps = num("bonusCount"), events = num("eventCount");
        clock(119);
        assertEquals("not yet due", events, num("eventCount"));
        assertEquals(steps, num("bonusCount"));
        clock(2);
        assertTrue("gift paid", Phone.waitFor(() -> num("score2") == money + 75, 3000));
        assertEquals("gift and one reminder as messages", steps + 2, num("bonusCount"));
        short[][] r = records();
        int keyValue = ((Number) Phone.get("keyValue")).intValue();
        boolean gift = false, reminder = false;
        for (int i = steps; i < steps + 2; i++) {
            gift |= r[i][0] == 200 && r[i][1] == keyValue;
            reminder |= r[i][0] == 15 && r[i].length == 3 && r[i][2] == 7;
        }
        assertTrue(gift);
        assertTrue("the open goal's reminder, with its data", reminder);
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
}
