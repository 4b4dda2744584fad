/*
 * Drives a running game through the phone harness to check the in-game menu and the code-entry
 * screen reached from its options list. play() reuses the current game only when the screen-id
 * stack holds 6 and 9 in slots 1 and 2, and otherwise starts a new one. It then backs out to
 * screen 9. choose() and type() send key presses, and Phone.get reads game fields by name, so each
 * assertion sees live state after a key. codesChangeWhatApplyCodeSays skips typing: it sets the
 * entered text and calls applyCode directly. At its end it applies codes built from the speed and
 * multiplier it read at the start.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 17 and 22 in a game in play: the in-game menu (13), and code entry (18) through options (3). */
public class CodeTest {
    /** A game in play with screen 9 on top. */
    static void play() {
        int[] stack;
        // The order of the checks matters: the stack is read only once a canvas exists. A new game
        // starts when there is no canvas or when slots 1 and 2 are not 6 and 9.
        if (Phone.canvas() == null || (stack = (int[]) Phone.get("screenIdStack"))[1] != 6 || stack[2] != 9) {
            Phone.newGame();
        }
        // This loop is capped at eight presses, so a screen that never returns to 9 fails the
        // assertion below instead of looping.
        for (int i = 0; i < 8 && Phone.screen() != 9; i++) {
            Phone.press(Phone.BACK);
        }
        assertEquals(9, Phone.screen());
    }

    /** Moves the list cursor to row and confirms it; true when screen then comes up. */
    static boolean choose(int row, int screen) {
        // This presses only DOWN, at most ten times, and stops once selection equals row. If row
        // is never reached, FIRE still confirms the current row and waitScreen reports the
        // outcome.
        for (int i = 0; i < 10 && (Integer) Phone.get("selection") != row; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        return Phone.waitScreen(screen);
    }

    static void type(String keys) {
        for (char c : keys.toCharArray()) {
            Phone.press(c);
        }
    }

    @Test
    public void inGameMenuOpensEachEntry() {
        play();
        assertTrue("'*' in play opens the menu", PlayTest.openMenu());
        String[] names = (String[]) Phone.get("mainMenuNames");
        assertArrayEquals(Phone.canvas().menuEntryNames, names);
        // These are the expected screens for menu rows 0 to 7 in order. Row 3 opens screen 3, the
        // options list that the code-entry test goes through.
        int[] opens = { 14, 15, 16, 3, 4, 5, 27, 33 };
        for (int row = 0; row < opens.length; row++) {
            assertTrue("entry " + row + " opens " + opens[row], choose(row, opens[row]));
            // Back must return to menu 13 before the next row, because choose moves down from
            // wherever the selection now stands.
            Phone.press(Phone.BACK);
            assertTrue("back from " + opens[row], Phone.waitScreen(13));
        }
        Phone.press(Phone.STAR);
        assertTrue("'*' closes the menu", Phone.waitScreen(9));
    }

    @Test
    public void codeEntryFromInGameOptions() {
        play();
        assertTrue(PlayTest.openMenu());
        assertTrue(choose(3, 3));
        // In game the options list is expected to have five items, with name entry at row 3 and
        // code entry at row 4.
        assertEquals("in game: also name and code entry", 5, Phone.canvas().menuItems.length);
        assertTrue("name entry", choose(3, 37));
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitScreen(3));
        assertTrue("code entry", choose(4, 18));
        // Funds are read once before any code, so the valid check and the invalid check compare
        // against the same base.
        short money = (Short) Phone.get("funds");
        type("#*#6001050#");
        assertEquals("#*#6001050#", Phone.get("enteredCode"));
        Phone.press(Phone.FIRE);
        assertEquals("Valid", 1, Phone.get("codeStatus"));
        // Unboxing to short keeps the comparison numeric. For example, funds of 100 must now read
        // 150.
        assertEquals(money + 50, (short) (Short) Phone.get("funds"));
        // A valid code empties the entry buffer, so the next type() starts from an empty string.
        assertEquals("", Phone.get("enteredCode"));
        type("#*#600");
        Phone.press(Phone.FIRE);
        assertEquals("shorter than 8: Invalid", 2, Phone.get("codeStatus"));
        assertEquals(money + 50, (short) (Short) Phone.get("funds"));
        // Sixteen digits are typed and the sixteenth is dropped, leaving the first fifteen.
        type("1234567890123456");
        assertEquals("more than 15 characters refused", "123456789012345", Phone.get("enteredCode"));
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitScreen(3));
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitScreen(13));
    }

    /**
     * Sets the code text directly and runs applyCode, then returns codeStatus. The tests treat 1
     * as accepted and 2 as refused.
     */
    private static int code(String entered) {
        Phone.set("enteredCode", entered);
        Phone.call("applyCode");
        return (Integer) Phone.get("codeStatus");
    }

    @Test
    public void codesChangeWhatApplyCodeSays() {
        play();
        assertTrue(PlayTest.openMenu());
        assertTrue(choose(3, 3));
        assertTrue(choose(4, 18)); // the clock stands still while the code screen is on top
        // The arrays are read once and checked again after each code, so these assertions need
        // applyCode to change them in place.
        short[] stats = (short[]) Phone.get("barValues");
        byte[] levels = (byte[]) Phone.get("playerLevels");
        int stat = stats[3], level = levels[3];
        byte speed = (Byte) Phone.get("gameSpeed"), width = (Byte) Phone.get("effectMultiplier");
        long time = (Long) Phone.get("deadline");
        assertEquals(1, code("#*#100425#"));
        assertEquals("stat 4 (index 3) +25", stat + 25, stats[3]);
        assertEquals(1, code("#*#200312#"));
        assertEquals("level 3 +12", level + 12, levels[3]);
        assertEquals(1, code("#*#4003#"));
        assertEquals("flag 3 (index 2) set", 1, ((byte[]) Phone.get("unlockFlags"))[2]);
        assertEquals(1, code("#*#5004#"));
        assertEquals((byte) 4, Phone.get("effectMultiplier"));
        assertEquals(1, code("#*#6002999#"));
        // Funds are asserted to stop at 0 rather than drop below it.
        assertEquals("money held at 0", (short) 0, Phone.get("funds"));
        assertEquals(1, code("#*#700130#"));
        // 30 * 60000L is 1,800,000 ms. The long literal keeps the product in long arithmetic
        // before it is added to deadline.
        assertEquals("30 minutes on", time + 30 * 60000L, (long) (Long) Phone.get("deadline"));
        assertEquals(1, code("#*#8004#"));
        assertEquals((byte) 4, Phone.get("gameSpeed"));
        assertEquals("speed 0 refused", 2, code("#*#8000#"));
        assertEquals("speed 6 refused", 2, code("#*#8006#"));
        // Both refused speed codes must leave the earlier accepted value 4 in place.
        assertEquals((byte) 4, Phone.get("gameSpeed"));
        assertEquals("not of the form #*#<digits>#", 2, code("12380011#"));
        assertEquals("a '*' among the digits", 2, code("#*#80*4#"));
        assertEquals((byte) 4, Phone.get("gameSpeed"));
        assertEquals("slot digits other than 0 0", 2, code("#*#5104#"));
        // Feeds the speed and multiplier read at the start back through codes of the same shapes
        // as the accepted ones. The returned status is not checked.
        code("#*#800" + speed + "#");
        code("#*#500" + width + "#");
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitScreen(3));
    }
}
