import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 12 (do an activity) and 13 (sleep, new day, save offer), at home in the small hours (nobody home); job 10's morning rule. */
public class ActivityTest {
    static int num(String field) {
        return PlayTest.num(field);
    }

    /** A night at home: the clock set to 02:mm of the next day, nobody about, screen 9. */
    static void night(int minute) {
        PlayTest.play();
        PlayTest.clock(1, 2, minute);
        assertTrue(Phone.waitFor(() -> PlayTest.people() == 0, 5000));
        PlayTest.play();
    }

    static void bubble(int row, int col, int type) {
        assertTrue(PlayTest.walkToCell(row, col));
        PlayTest.closePopups();
        assertTrue("bubble " + type, Phone.waitFor(() -> GameScreen.levelScript != null && GameScreen.levelScript[0] == type, 2000));
    }

    /** Confirms the bubble, waits for the result panel of screen 11 to settle, closes it; the message. */
    static String confirm() {
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(11));
        return settle();
    }

    /** Waits for the result panel of screen 11 to settle, closes it and any talk after; the message. */
    static String settle() {
        assertTrue("result panel", Phone.waitFor(() -> num("statPanelWidth") >= 34 && (num("animatedStat") == 4
                || !(Boolean) Phone.get("playerReady") || (Boolean) Phone.get("jobRefused")), 20000));
        String message = (String) Phone.get("messageText");
        Phone.press(Phone.FIRE);
        // on the way out, lines queued for the player open a talk (12) first
        for (int i = 0; i < 40 && Phone.screen() != 9; i++) {
            if (Phone.screen() == 12) {
                Phone.press(Phone.FIRE);
            }
            Phone.sleep(200);
        }
        assertEquals(9, Phone.screen());
        return message;
    }

    @Test
    public void eatingTakesTimeAndMoneyAndFeedsAStatTwiceThenGainsNothingAndTheSpaIsRefused() {
        night(5);
        bubble(3, 1, 4); // fridge: eat, 30 min, $10, stat 0 +2
        int money = num("funds"), t = GameScreen.currentMinutes();
        short b0 = PlayTest.bar(0);
        confirm();
        assertEquals(money - 10, num("funds"));
        assertTrue(GameScreen.currentMinutes() >= t + 30);
        assertEquals(b0 + 2, PlayTest.bar(0));
        confirm();
        assertEquals(b0 + 4, PlayTest.bar(0));
        assertEquals("a third time", GameScreen.getLocaleString(393229L), confirm());
        assertEquals("no gain", b0 + 4, PlayTest.bar(0));

        bubble(11, 3, 23); // hot tub: spa, $200; the purse below that (story gifts may have filled it)
        Phone.onGame(() -> Phone.set("funds", (short) 120));
        money = num("funds");
        t = GameScreen.currentMinutes();
        assertEquals("refused", GameScreen.getLocaleString(393227L), confirm());
        assertEquals(money, num("funds"));
        assertTrue("no time spent", GameScreen.currentMinutes() < t + 5);
    }

    @Test
    public void sleepingInTheSmallHoursWakesAtNoonToANewDayWithASaveOffer() {
        night(10);
        bubble(1, 1, 2); // bed
        int day = GameScreen.getCalendarField(0L, 6), days = num("attempts");
        Phone.press(Phone.FIRE);
        assertTrue("save offer", Phone.waitScreen(27));
        assertEquals(720, GameScreen.currentMinutes());
        assertEquals(day, GameScreen.getCalendarField(0L, 6));
        assertEquals("days left", days - 1, num("attempts"));
        assertEquals("slot 1", 1, num("saveSlot"));
        assertEquals("menu first", 0, num("savePhase"));
        Phone.press(Phone.BACK);
        PlayTest.play();
    }

    @Test
    public void stayingUpPastFourGoesToBedAtSixThenOneSaveOfferAndTheNewDayIsPlayed() {
        PlayTest.play();
        PlayTest.clock(1, 3, 59);
        // a message due by four opens its reader, which holds the clock: it is closed
        assertTrue("morning penalty", Phone.waitFor(() -> {
            PlayTest.closePopups();
            return (Boolean) Phone.get("eventTriggered");
        }, 20000));
        PlayTest.play();
        int days = num("attempts");
        PlayTest.clock(0, 5, 59);
        // likewise by six
        assertTrue("save offer", Phone.waitFor(() -> {
            PlayTest.closePopups();
            return Phone.screen() == 27;
        }, 60000));
        assertEquals(720, GameScreen.currentMinutes());
        assertEquals("days left", days - 1, num("attempts"));
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitScreen(9));
        Phone.sleep(2000);
        assertEquals("playing the new day", 9, Phone.screen());
        assertTrue("the clock at normal speed", GameScreen.currentMinutes() < 730);
    }

    @Test
    public void doorsChangeRoomsMinigamesOpenAndALockedOneIsRefused() {
        night(15);
        bubble(11, 1, 1); // door to the bathroom
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Phone.screen() == 9 && PlayTest.num("activeIndex") == 1
                && GameScreen.mapSprites != null && GameScreen.mapSprites.length == 2, 20000));
        int c = GameScreen.pixelToCell(PlayTest.me().posX, PlayTest.me().posY);
        assertEquals("on the door's tile", 6 << 8 | 6, c);
        bubble(1, 3, 1); // and back
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Phone.screen() == 9 && PlayTest.num("activeIndex") == 0
                && GameScreen.mapSprites != null && GameScreen.mapSprites.length == 17, 20000));

        bubble(8, 11, 24); // arcade: the lane minigame
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(21));
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitScreen(11));
        assertTrue(settle().startsWith(GameScreen.getLocaleString(393251L)));

        bubble(2, 11, 13); // computer: the memory game is still locked
        int money = num("funds");
        assertEquals(GameScreen.getLocaleString(393228L), confirm());
        assertEquals(money, num("funds"));
    }
}
