/*
 * Exercises the inbox, the message reader, the agenda and the contacts screen in fresh games,
 * reading the game's step tables as keys move through them. steps() and row() read the entryStates
 * and entryRecords arrays. Column 0 of a state row is asserted as the read mark in the inbox and
 * as the tick in the agenda, and column 2 holds a question's answer. Game-side changes go through
 * Phone.onGame. painted() waits for needsRedraw to clear before fields set by paint or screen
 * pixels are read.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 18: messages (inbox 14, reader 17); job 19: agenda (15); job 20: contacts and bios (16). */
public class MessagesTest {
    /**
     * Goes through Number, so byte, short and int fields all compare as int.
     */
    private static int num(String field) {
        return ((Number) Phone.get(field)).intValue();
    }

    private static short[][] steps() {
        return (short[][]) Phone.get("entryStates");
    }

    /** The step row whose text is Sms n, or -1. */
    private static int row(int n) {
        short[][] records = (short[][]) Phone.get("entryRecords");
        // Searches downward from stepCount - 1, so the newest matching row wins and rows at or
        // past stepCount are ignored.
        for (int i = num("stepCount") - 1; i >= 0; i--) {
            if (records[i][0] == n) {
                return i;
            }
        }
        return -1;
    }

    /** A full paint of the screen on top ran to its end (paint drops what it throws). */
    private static boolean painted() {
        return Phone.waitFor(() -> !(Boolean) Phone.get("needsRedraw"), 3000);
    }

    /** From play (9): '*' opens the in-game menu, whose entry i opens its screen. */
    private static void openMenuEntry(int i, int screen) {
        Phone.press(Phone.STAR);
        assertTrue(Phone.waitScreen(13));
        // Presses DOWN i times from the menu's opening selection, which must be row 0.
        Phone.press(Phone.DOWN, i);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(screen));
    }

    @Test
    public void inboxListsNewestFirstAndOpeningMarksRead() throws Exception {
        Phone.freshGame();
        Phone.press(Phone.STAR);
        assertTrue(Phone.waitScreen(13));
        Phone.onGame(() -> {
            // Queues two steps while the menu is open. The second one queued is later expected as
            // list row 0, the newest.
            Phone.call("scheduleStep", 524288 + 190, 2);
            Phone.call("scheduleStep", 524288 + 191, 3);
        });
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(14));
        assertTrue("the list painted", painted());
        int n = num("stepCount");
        assertEquals(n, num("rowCount"));
        // Pressing UP selectedMessage times brings the cursor to list row 0.
        Phone.press(Phone.UP, num("selectedMessage"));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(17));
        assertTrue("the message painted", painted());
        // With n steps the newest is index n - 1, and list row 0 maps to it.
        assertEquals("row 0 is the newest", n - 1, num("editEntryIndex"));
        assertEquals("Sms 191", Phone.get("editEntryName"));
        assertEquals("\u00a4" + ((String[]) Phone.get("categoryNames"))[3] + "\u00a4", Phone.get("editEntryTitle"));
        assertEquals(Phone.call("formatDate", ((long[]) Phone.get("entryDates"))[n - 1]), Phone.get("editEntryDate"));
        assertEquals("read", 1, steps()[n - 1][0]);
        assertEquals("the older one still unread", 0, steps()[n - 2][0]);
        Phone.press(Phone.BACK);
        assertEquals(14, Phone.screen());
        // One row down is the next older message.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(17));
        assertEquals("Sms 190", Phone.get("editEntryName"));

        // An empty list: Open does nothing.
        Phone.press(Phone.BACK, 2);
        assertEquals(13, Phone.screen());
        Phone.onGame(() -> {
            // Removes index 0 until none remain. Each removal lowers stepCount, so the condition
            // reads it again on every pass.
            while (num("stepCount") > 0) {
                Phone.call("removeStep", 0);
            }
        });
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(14));
        Phone.press(Phone.FIRE);
        assertEquals(14, Phone.screen());

        // Markup: a choice "<...:...>" without its ':' keeps its text, as "[" does.
        GameData me = GameData.players[GameData.playerIndex];
        boolean flag = me.hasFlag(16);
        me.setFlag(16, false);
        try {
            // formatMessage runs on its own thread with a 5 s limit, so a call that never returns
            // fails the test instead of blocking it. Flag 16 is restored in the finally block.
            assertEquals("ab", java.util.concurrent.Executors.newSingleThreadExecutor()
                    .submit(() -> Phone.call("formatMessage", "a<b", 0, null, 0)).get(5, java.util.concurrent.TimeUnit.SECONDS));
        } finally {
            me.setFlag(16, flag);
        }
    }

    @Test
    public void aQuestionTakesOneAnswerOnItsLastPageAndTheAnswerDrivesTheStory() {
        Phone.freshGame();
        // Event 9 asks the chapter question (Sms 26, four answers, two pages); unread, it opens
        // by itself in the reader.
        Phone.onGame(() -> Phone.call("scheduleEvent", 9, (long) (Long) Phone.get("deadline"), new short[] { -1, -1 }));
        // Waits up to 30 s for the reader to open by itself with answer input active.
        assertTrue(Phone.waitFor(() -> Phone.screen() == 17 && (Boolean) Phone.get("editingChars"), 30000));
        assertTrue("first page painted", painted());
        int q = row(26);
        assertEquals(q, num("editEntryIndex"));
        assertEquals(4, num("charCount"));
        // RIGHT then FIRE on the first page must leave column 2 at -1, meaning no answer was
        // taken.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals("no answer on the first page", 17, Phone.screen());
        assertEquals(-1, steps()[q][2]);
        // DOWN turns to the last page, where RIGHT and FIRE record answer B as 1.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals("B", 1, steps()[q][2]);
        // Events 10 and 11: answer B sets the chapter goal Sms 29 + 1 as a task.
        assertTrue(Phone.waitFor(() -> row(30) != -1, 10000));
        assertNotEquals(-1, steps()[row(30)][3]);

        // Opened again, the question takes no second answer.
        assertTrue(Phone.waitFor(() -> Phone.screen() == 17, 30000));
        Phone.press(Phone.BACK);
        // The cursor moves DOWN by the distance from itself to the question's list row, modulo
        // rowCount. For example, stepCount 10, question row 4, cursor 2 and 10 rows give
        // (10-1-4-2+10)%10 = 3 presses.
        Phone.press(Phone.DOWN, (num("stepCount") - 1 - row(26) - num("selectedMessage") + num("rowCount")) % num("rowCount"));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(17));
        assertEquals(row(26), num("editEntryIndex"));
        assertFalse((Boolean) Phone.get("editingChars"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        // LEFT and FIRE leave the stored answer at 1, so the question takes no second answer.
        assertEquals(1, steps()[row(26)][2]);
    }

    @Test
    public void agendaShowsTwoTasksAPageTickingDoneOnes() {
        Phone.freshGame();
        Phone.press(Phone.STAR);
        assertTrue(Phone.waitScreen(13));
        Phone.onGame(() -> {
            for (int i = 0; i < num("stepCount"); i++) {
                steps()[i][0] = 1; // the game's rows read
            }
            // Three tasks use records 29, 30 and 31. doneFlags[21] matches the 21 passed with
            // record 30, whose row is later expected in state 2.
            Phone.call("replaceStep", 524288 + 29, 2, 20, null);
            Phone.call("replaceStep", 524288 + 30, 3, 21, null);
            Phone.call("replaceStep", 524288 + 31, 4, 22, null);
            ((byte[]) Phone.get("doneFlags"))[21] = 1;
            Phone.call("scheduleStep", 524288 + 190, 2); // unread messages: not listed
            Phone.call("scheduleStep", 524288 + 191, 2);
        });
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(15));
        assertTrue("the agenda painted", painted());
        assertEquals(Phone.call("countActiveRows"), Phone.get("visibleEntries"));
        int first = num("selectedEntry");
        assertTrue("the cursor starts on the oldest open task", first < num("visibleEntries")
                && row(29) == (Integer) Phone.call("findActiveRow", first));
        // Pressing UP selectedEntry times moves the cursor to entry 0, which is on page 0.
        Phone.press(Phone.UP, num("selectedEntry"));
        // Page 0 holds the two newest tasks, Sms 31 and Sms 30; the done one is ticked.
        assertTrue(Phone.waitFor(() -> steps()[row(30)][0] == 2, 2000));
        assertEquals(0, steps()[row(31)][0]);
        assertEquals(0, steps()[row(29)][0]);
        // With two tasks a page, two DOWN presses reach entry 2, the first entry on page 1.
        Phone.press(Phone.DOWN, 2);
        assertEquals(2, num("selectedEntry"));
        assertTrue(Phone.waitFor(() -> num("shownEntryPage") == 1, 2000));
    }

    @Test
    public void contactsShowMetOnesWithBioAndRenameButUnmetOnesStayClosed() {
        Phone.freshGame();
        assertTrue(Phone.waitFor(() -> {
            byte[] l = (byte[]) Phone.get("levelScript");
            // Waits for a level script with byte 0 equal to 0 and a non-zero byte 2. That value p
            // is used as p - 1 into flags and as p into categoryNames.
            return l != null && l[0] == 0 && l[2] != 0;
        }, 10000));
        int p = ((byte[]) Phone.get("levelScript"))[2];
        byte[] met = (byte[]) Phone.get("flags");
        assertEquals(0, met[p - 1]);
        // Talking to p: the introduction ends in a '#' line, which marks p met.
        Phone.press(Phone.FIRE);
        // FIRE pages the conversation, at most ten times, until contacts screen 16 comes up.
        for (int i = 0; i < 10 && Phone.screen() != 16; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(1, met[p - 1]);
        for (int i = 0; i < 10 && Phone.screen() != 9; i++) {
            Phone.press(Phone.BACK);
        }
        openMenuEntry(2, 16);
        // RIGHT cycles through eight contacts to index p - 1. For example, p 5 with the cursor at
        // 1 takes (5-1-1+8)%8 = 3 presses.
        Phone.press(Phone.RIGHT, (p - 1 - num("selectedContact") + 8) % 8);
        assertTrue("the bar and bio painted", painted());
        Phone.press(Phone.DOWN);
        assertTrue("bio page 2", num("screenTop") > 0);
        String name = ((String[]) Phone.get("categoryNames"))[p];
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(37));
        Phone.press('2');
        Phone.sleep(1500);
        // A confirm that lands on a cursor-blink frame is taken by the text input (job 21): again.
        for (int i = 0; i < 3 && Phone.screen() == 37; i++) {
            Phone.press(Phone.FIRE);
        }
        assertTrue(Phone.waitScreen(16));
        // The renamed contact must equal the old name followed by A.
        assertEquals(name + "A", ((String[]) Phone.get("categoryNames"))[p]);

        Phone.press(Phone.RIGHT);
        // One RIGHT from p - 1 must reach a contact whose met flag is still 0.
        assertEquals("unmet", 0, met[num("selectedContact")]);
        Phone.sleep(500);
        assertNotEquals("no panel for an unmet contact", 0x4A6DA5, PlayTest.pixels(202, 80, 1, 1)[0] & 0xFFFFFF);
        // FIRE on an unmet contact must keep screen 16 on top.
        Phone.press(Phone.FIRE);
        assertEquals(16, Phone.screen());
    }
}
