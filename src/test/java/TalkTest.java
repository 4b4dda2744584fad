import static org.junit.Assert.*;

import java.util.Stack;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 14: conversation and action wheel (screen 12); job 15: the ending. */
public class TalkTest {
    private static int num(String field) {
        return ((Number) Phone.get(field)).intValue();
    }

    private static byte[] menu() {
        return (byte[]) ((Stack) Phone.get("menuStack")).peek();
    }

    private static byte hp(int person) {
        return ((byte[]) Phone.get("playerLevels"))[person];
    }

    private static int card() {
        return ((SpriteAnimation) Phone.get("cardSprite")).sequence;
    }

    /** A new game, standing by a person: returns that person once their bubble shows. */
    private static int byAPerson() {
        Phone.freshGame();
        assertTrue("a person's bubble", Phone.waitFor(() -> {
            byte[] l = (byte[]) Phone.get("levelScript");
            return l != null && l[0] == 0 && l[2] != 0;
        }, 10000));
        return ((byte[]) Phone.get("levelScript"))[2];
    }

    /** From the talk's lines (and the contacts a '#' line opens) on to the wheel (stage 3). */
    private static void toTheWheel() {
        for (int i = 0; i < 10 && !(Phone.screen() == 12 && num("stageNo") == 3); i++) {
            Phone.press(Phone.screen() == 16 ? Phone.BACK : Phone.FIRE);
        }
        assertEquals(12, Phone.screen());
        assertEquals("the wheel", 3, num("stageNo"));
        assertTrue("the wheel painted", Phone.waitFor(() -> !(Boolean) Phone.get("menuNeedsRedraw"), 3000));
    }

    /** Confirms the wheel entry under the cursor; returns the card shown for it. */
    private static int act() {
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> num("stageNo") == 6, 10000));
        int card = card();
        assertTrue(Phone.waitFor(() -> num("stageNo") != 6, 10000));
        return card;
    }

    /**
     * Plays on until the message reader (17) offers an answer: other messages are closed, and the
     * popularity screen (29) with its reels (22), which a level jump brings, is passed with '5'.
     */
    static boolean untilQuestion() {
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end) {
            int s = Phone.screen();
            if (s == 17 && (Boolean) Phone.get("editingChars")) {
                return true;
            }
            if (s == 17 || s == 29 || s == 22) {
                Phone.press(s == 17 ? Phone.FIRE : '5');
            } else {
                Phone.sleep(200);
            }
        }
        return false;
    }

    @Test
    public void talkPagesQueuedLinesThenWheelActionsCostAndScore() {
        int p = byAPerson();
        Phone.onGame(() -> {
            Phone.call("queueCode", 524288 + 190, p);
            Phone.call("queueCode", 524288 + 191, p);
        });
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(12));
        assertTrue(Phone.waitFor(() -> num("stageNo") == 1, 5000));
        assertEquals("first queued line", "Sms 190", Phone.get("actionText"));
        Phone.press(Phone.FIRE);
        assertEquals("next page: the next line", "Sms 191", Phone.get("actionText"));
        toTheWheel();

        Phone.press(Phone.RIGHT, 2);
        assertEquals("category 60 needs level and bar 15", 60, menu()[num("selection")]);
        Phone.press(Phone.FIRE);
        assertEquals("a blocked entry can't be chosen", 3, num("stageNo"));
        assertEquals(58, menu()[0]);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertArrayEquals(new byte[] { 7, 8, 9, 57 }, menu());

        // Action 7 costs 5 (dataW); p's needs for it are level 5, bar 5 (classThresholds of class 1), which
        // level 10 and bar 5 meet: a gain of (3 * weight 1 - 1) * effectMultiplier 1 = 2.
        int money = num("funds"), level = hp(p);
        assertEquals("gain card", 38, act());
        assertEquals(money - 5, num("funds"));
        assertEquals(level + 2, hp(p));
        while (num("stageNo") != 3) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(38, act());
        assertEquals(level + 4, hp(p));
        while (num("stageNo") != 3) {
            Phone.press(Phone.FIRE);
        }
        assertEquals("a third use gains nothing", 41, act());
        assertEquals(level + 4, hp(p));
        assertEquals("but still costs", money - 15, num("funds"));
    }

    @Test
    public void aSuccessfulInvitationTakesThePairToItsPlace() {
        int p = byAPerson();
        Phone.onGame(() -> {
            Phone.call("setLevel", p, 70);
            Phone.call("setBarValue", (int) ((byte[]) Phone.get("playerBarIndex"))[p], 70);
        });
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(12));
        toTheWheel();
        Phone.press(Phone.RIGHT, 5);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        assertEquals(29, menu()[num("selection")]);
        Phone.press(Phone.FIRE);
        assertArrayEquals(new byte[] { 42, 43, 44, 57 }, menu());
        // 42 is scored as action 29 (class 5: level and bar 65 needed): a gain, so the pair leaves
        // for the sub menu's place, configData[1] = room 2, to do comboIndex[42 - 38] = 10 there.
        assertEquals(38, act());
        assertTrue("the place is loaded", Phone.waitFor(() -> num("activeIndex") == 2 && Phone.screen() == 11, 30000));
        assertSame(GameData.players[p], Phone.get("displayHost"));
        assertEquals(10, ((byte[]) Phone.get("levelScript"))[0]);
    }

    @Test
    public void action37AtTheTopEndsTheGame() throws Exception {
        int p = byAPerson();
        Phone.onGame(() -> {
            ((byte[]) Phone.get("unlockFlags"))[2] = 1;
            Phone.call("setLevel", p, 125);
            Phone.call("setBarValue", (int) ((byte[]) Phone.get("playerBarIndex"))[p], 125);
        });
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(12));
        toTheWheel();
        Phone.press(Phone.LEFT, 2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT, 3);
        assertEquals(37, menu()[num("selection")]);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> num("stageNo") == 10, 5000));
        assertEquals("Sms " + (209 + p - 1), Phone.get("endingText"));
        assertTrue("the text has scrolled", Phone.waitFor(() -> (Boolean) Phone.get("waiting"), 60000));
        try {
            RecordStore.deleteRecordStore("NYNights1");
        } catch (Exception none) {
        }
        Phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.get("gameOver"));
        assertEquals(0, num("attempts"));
        short[][] events = (short[][]) Phone.get("queuedEvents");
        boolean endEvent = false;
        for (int i = 0; i < num("eventCount"); i++) {
            endEvent |= events[i][0] == 48;
        }
        assertTrue("end event scheduled", endEvent);
        // The end event (48) waits for the answer to the ending question, then saves.
        assertTrue("the ending question opens", untilQuestion());
        Phone.press(Phone.FIRE);
        assertTrue("autosaved", Phone.waitFor(() -> {
            try {
                RecordStore rs = RecordStore.openRecordStore("NYNights1", false);
                byte[] b = rs.getRecord(1);
                rs.closeRecordStore();
                return b[8] == 1;
            } catch (Exception none) {
                return false;
            }
        }, 10000));
    }
}
