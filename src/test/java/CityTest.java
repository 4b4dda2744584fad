/*
 * Drives the running game through Phone to check city map travel. Pressing '#', or confirming the
 * phone bubble (type 28), opens screen 8. Arrow and digit keys move along neighbouring places,
 * shown in routeText as name|minutes. Confirming returns to screen 9 in the chosen room, while
 * BACK returns without travel. Rooms are recognised by activeIndex and their map sprite count.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 16: city map travel ('#' → 11 → 28 → 8; confirm → 9 in the chosen room). */
public class CityTest {
    static String header() {
        return (String) Phone.get("routeText");
    }

    /** '#' in a room: the map opens on the room's place, with no travel time. */
    static void openMap(int room) {
        PlayTest.closePopups();
        Phone.press(Phone.POUND);
        assertTrue("city map", Phone.waitScreen(8));
        // The map opens on the current room, so the header shows its string table name with 0
        // minutes.
        assertTrue(Phone.waitFor(() -> (GameScreen.stringTable[room] + "|0 min").equals(header()), 3000));
    }

    static void arrive(int room, int obstacles, int from) {
        assertTrue(Phone.waitFor(() -> Phone.screen() == 9 && PlayTest.num("activeIndex") == room
                && GameScreen.mapSprites != null && GameScreen.mapSprites.length == obstacles, 20000));
        assertEquals(room, PlayTest.num("mapToLoad"));
        int spent = GameScreen.currentMinutes() - from;
        // The clock keeps running while the room loads, so up to 15 minutes past the 30 of travel
        // are allowed.
        assertTrue("30 travel minutes, spent " + spent, spent >= 30 && spent <= 45);
    }

    @Test
    public void poundOpensTheMapArrowsMoveAlongNeighboursAndConfirmTravels() {
        PlayTest.play();
        assertEquals(0, PlayTest.num("activeIndex"));
        int t = GameScreen.currentMinutes();
        openMap(0);
        Phone.press(Phone.RIGHT);
        assertTrue(Phone.waitFor(() -> (GameScreen.stringTable[2] + "|30 min").equals(header()), 3000));
        Phone.press(Phone.FIRE);
        arrive(2, 23, t);

        t = GameScreen.currentMinutes();
        openMap(2);
        Phone.press('2'); // up from the city: home
        assertTrue(Phone.waitFor(() -> (GameScreen.stringTable[0] + "|30 min").equals(header()), 3000));
        Phone.press('5');
        arrive(0, 17, t);
    }

    @Test
    public void thePhoneOpensTheMapTooAndBackStaysPut() {
        PlayTest.play();
        assertEquals(0, PlayTest.num("activeIndex"));
        assertTrue(PlayTest.walkToCell(11, 6));
        PlayTest.closePopups();
        assertTrue(Phone.waitFor(() -> GameScreen.levelScript != null && GameScreen.levelScript[0] == 28, 2000));
        Phone.press(Phone.FIRE);
        assertTrue("city map", Phone.waitScreen(8));
        int t = GameScreen.currentMinutes();
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitFor(() -> Phone.screen() == 9 && GameScreen.mapSprites != null && GameScreen.mapSprites.length == 17, 20000));
        assertEquals(0, PlayTest.num("activeIndex"));
        // At most 3 minutes pass, so leaving the map charged no travel time.
        assertTrue(GameScreen.currentMinutes() - t <= 3);
    }
}
