import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 10 (game clock, time-of-day rules) and 11 (play in a room). Helpers here serve ActivityTest and CityTest. */
public class PlayTest {
    static GameData me() {
        return GameData.players[GameData.playerIndex];
    }

    static int num(String field) {
        return ((Number) Phone.get(field)).intValue();
    }

    static short bar(int i) {
        return ((short[]) Phone.get("barValues"))[i];
    }

    static int below() {
        return ((int[]) Phone.get("screenIdStack"))[num("stackTopIndex") - 1];
    }

    /** A new game at screen 9 the first time; later, the pop-ups (talk, messages, notices) are closed. */
    static void play() {
        int s = Phone.screen();
        if (s == 31 || s == 1 || s == 0) {
            Phone.newGame();
        }
        for (int i = 0; i < 60 && !(Phone.screen() == 9 && unlocked()); i++) {
            closePopups();
            Phone.press(Phone.FIRE);
            Phone.sleep(300);
        }
        assertEquals(9, Phone.screen());
    }

    /** Unread messages reopen the reader (13, 14, 17) after 5 s of play, and queued lines a talk (12). */
    static void closePopups() {
        for (int i = 0; i < 40 && Phone.screen() != 9; i++) {
            int s = Phone.screen();
            if (s == 13 || s == 14 || s == 17 || s == 8) {
                Phone.press(Phone.BACK);
            } else if (s == 12) {
                Phone.press(Phone.FIRE);
            } else {
                Phone.sleep(200);
            }
        }
    }

    /** '*' in play opens the in-game menu (13); a message that comes first holds '*' back until its reader pops up (5 s). */
    static boolean openMenu() {
        for (int i = 0; i < 3 && Phone.screen() != 13; i++) {
            closePopups();
            Phone.press(Phone.STAR);
            Phone.waitFor(() -> Phone.screen() == 13 || Phone.screen() == 17, 8000);
        }
        return Phone.screen() == 13;
    }

    private static boolean unlocked() {
        return !((Boolean) Phone.get("eventTriggered")) && !GameData.locked;
    }

    /** Holds an arrow until the player has moved (at most 300 ms), then lets it go. */
    static void tap(int key) {
        closePopups();
        int x = me().posX, y = me().posY;
        Phone.canvas().keyPressed(key);
        Phone.waitFor(() -> me().posX != x || me().posY != y, 300);
        Phone.canvas().keyReleased(key);
        Phone.sleep(150);
    }

    /** Walks with the arrows to the pixel (x, y) (feet), to within a few pixels. */
    static boolean walkTo(int x, int y) {
        return walk(x, y, -1);
    }

    /** Walks with the arrows into the room cell (row, col), heading for its centre. */
    static boolean walkToCell(int row, int col) {
        return walk(120 + 8 * (col - row), 84 + 4 * (col + row) + 4, row << 8 | col);
    }

    private static boolean walk(int x, int y, int cell) {
        for (int i = 0; i < 150; i++) {
            int dx = x - me().posX, dy = y - me().posY;
            if (Math.abs(dx) <= 4 && Math.abs(dy) <= 3 || GameScreen.pixelToCell(me().posX, me().posY) == cell) {
                return true;
            }
            if (Math.abs(dx) > 4 && (Math.abs(dx) >= 2 * Math.abs(dy) || Math.abs(dy) <= 3)) {
                tap(dx < 0 ? Phone.LEFT : Phone.RIGHT);
            } else {
                tap(dy < 0 ? Phone.UP : Phone.DOWN);
            }
        }
        System.out.println("walk to " + x + "," + y + " stuck at " + me().posX + "," + me().posY + " on screen " + Phone.screen());
        return false;
    }

    /** Sets the game clock to hour:minute, days later, between two frames. */
    static void clock(int days, int hour, int minute) {
        Phone.onGame(() -> GameScreen.setDate(days, hour - GameScreen.getCalendarField(0L, 11),
                minute - GameScreen.getCalendarField(0L, 12)));
    }

    static int[] pixels(int x, int y, int w, int h) {
        int[] px = new int[w * h];
        Phone.onGame(() -> Phone.canvas().backBufferImage.getRGB(px, 0, w, x, y, w, h));
        return px;
    }

    static int people() {
        int n = 0;
        for (GameData p : GameData.players) {
            n += p != me() && p.hasFlag(2) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void clockRunsAMinutePerIntervalAndTheHourBringsLightsAndPenalties() {
        play();
        assertEquals("the clock screen stays under the room", 6, below());
        int speed = num("gameSpeed");
        long perMinute = -1;
        for (int attempt = 0; attempt < 3 && perMinute < 0; attempt++) {
            // a pop-up stops the clock: measure again
            closePopups();
            int m0 = GameScreen.currentMinutes();
            Phone.waitFor(() -> GameScreen.currentMinutes() != m0, 10000);
            long t0 = System.currentTimeMillis();
            int m1 = GameScreen.currentMinutes();
            if (Phone.waitFor(() -> GameScreen.currentMinutes() >= m1 + 4 || Phone.screen() != 9, 30000) && Phone.screen() == 9) {
                perMinute = (System.currentTimeMillis() - t0) / (GameScreen.currentMinutes() - m1);
            }
        }
        assertEquals("ms per game minute", 3000 / speed, perMinute, 3000 / speed / 3);

        clock(0, 20, 30);
        assertTrue("evening light", Phone.waitFor(() -> GameData.eveningLightOn && me().effectState.sequence == 1, 5000));

        short b0 = bar(0), b1 = bar(1);
        clock(0, 23, 30);
        assertTrue("late night penalty", Phone.waitFor(() -> (Boolean) Phone.get("eventTriggered"), 5000));
        assertEquals(b1 - 2, bar(1));
        int stopped = GameScreen.currentMinutes();
        Phone.sleep(2500);
        assertEquals("the clock waits for the notice", stopped, GameScreen.currentMinutes());
        closePopups();
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameScreen.currentMinutes() > stopped, 5000));

        clock(1, 4, 30);
        assertTrue("morning penalty", Phone.waitFor(() -> (Boolean) Phone.get("eventTriggered"), 5000));
        assertEquals(b0 - 1, bar(0));
        assertTrue("daylight", GameData.daylightOn && me().effectState.sequence == 0);
        assertEquals(b1 - 2, bar(1));
        play();
    }

    @Test
    public void roomHoldsItsThingsAndPeopleThePlayerWalksAndTheNearestShowsABubble() {
        play();
        clock(1, 2, 30);
        assertTrue("nobody home at night", Phone.waitFor(() -> people() == 0, 5000));
        play();
        assertEquals(0, num("activeIndex"));
        assertEquals("room 0 obstacles", 17, GameScreen.mapSprites.length);

        // walking: right with the arrow, left with '4'; the back wall stops the player on the floor
        int x = me().posX;
        tap(Phone.RIGHT);
        assertTrue(me().posX > x);
        x = me().posX;
        tap('4');
        assertTrue(me().posX < x);
        for (int i = 0; i < 25; i++) {
            tap(Phone.UP);
        }
        int c = GameScreen.pixelToCell(me().posX, me().posY);
        assertTrue("stopped on free floor", GameScreen.isCellFree(c >> 8, c & 255));
        int x1 = me().posX, y1 = me().posY;
        tap(Phone.UP);
        assertTrue("the wall stops the walk", x1 == me().posX && y1 == me().posY);

        // the minibar (row 12, column 9; drink: 1 h, $5) shows its bubble from the next cell
        assertTrue(walkToCell(11, 9));
        assertTrue(Phone.waitFor(() -> GameScreen.levelScript != null && GameScreen.levelScript[0] == 9, 2000));
        assertEquals("anchored on obstacle 16", 16, GameScreen.levelScript[2]);
        assertTrue(Phone.waitFor(() -> "01h00".equals(Phone.get("timeText")) && "005".equals(Phone.get("valueText")), 2000));
        // nothing near the middle of the front half: no bubble
        assertTrue(walkToCell(9, 6));
        assertTrue(Phone.waitFor(() -> GameScreen.levelScript == null, 2000));

        // HUD: the clock digits change with the minute
        int[] hud = pixels(186, 8, 40, 18);
        int m = GameScreen.currentMinutes();
        Phone.waitFor(() -> GameScreen.currentMinutes() != m, 5000);
        Phone.sleep(300);
        assertFalse("HUD clock redrawn", java.util.Arrays.equals(hud, pixels(186, 8, 40, 18)));

        // in the afternoon persons 1 and 6 are home, on free floor; standing near one shows its bubble
        assertTrue(walkToCell(7, 3));
        clock(0, 14, 0);
        assertTrue(Phone.waitFor(() -> people() == 2, 5000));
        for (GameData p : GameData.players) {
            if (p != me() && p.hasFlag(2)) {
                int pc = GameScreen.pixelToCell(p.posX, p.posY);
                assertTrue("a person stands on free floor", GameScreen.isCellFree(pc >> 8, pc & 255));
            }
        }
        assertTrue(Phone.waitFor(() -> GameScreen.levelScript != null && GameScreen.levelScript[0] == 0
                && GameData.players[GameScreen.levelScript[2]].hasFlag(2), 2000));

        assertTrue("'*' opens the in-game menu", openMenu());
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitScreen(9));
    }
}
