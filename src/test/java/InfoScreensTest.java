/*
 * Opens help and about from the main menu and checks their text and their paging through the
 * screenTop and screenBottom fields. The help test needs exactly three pages, with UP and DOWN
 * stopping at the first and last. The about test only checks that DOWN lands on screenBottom, or
 * on 0 when screenBottom is -1. Both tests end with BACK to main menu screen 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 7 and 8: help (screen 4) and about/credits (screen 5) from the main menu. */
public class InfoScreensTest {
    private static int top() {
        return (Integer) Phone.get("screenTop");
    }

    @Test
    public void helpPagesUpAndDownAndStopsAtEachEnd() {
        OptionsTest.mainMenuEntry(4);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(4));
        String text = (String) Phone.get("nameText");
        assertTrue(text, text.startsWith(GameScreen.getLocaleString(262144L)) && text.endsWith(GameScreen.getLocaleString(262146L)));
        Phone.press(Phone.UP);
        assertEquals("up on the first page stays", 0, top());
        Phone.press(Phone.DOWN);
        int second = top();
        assertTrue(second > 0);
        Phone.press(Phone.DOWN);
        int third = top();
        assertTrue(third > second);
        Phone.press(Phone.DOWN);
        assertEquals("down on the last page stays", third, top());
        Phone.press(Phone.UP);
        assertEquals(second, top());
        // From the second page, the first UP reaches 0 and the second must leave it at 0.
        Phone.press(Phone.UP, 2);
        assertEquals(0, top());
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitScreen(1));
    }

    @Test
    public void aboutShowsCreditsWithTheVersion() {
        OptionsTest.mainMenuEntry(5);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(5));
        String text = (String) Phone.get("currentText");
        assertTrue(text, text.contains("|") && text.endsWith(" 1.0.0"));
        Phone.sleep(1000); // drawn: screenBottom is where the next page starts, -1 on the last
        int bottom = (Integer) Phone.get("screenBottom");
        Phone.press(Phone.DOWN);
        // On the last page screenBottom is -1, so the expected top is 0 there.
        assertEquals("down moves to the next page, if any", bottom == -1 ? 0 : bottom, top());
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitScreen(1));
    }
}
