/*
 * Drives the game by key presses to check character creation and in-play name entry, reading game
 * state by reflection through Phone. mainMenu brings the game to the main menu's list and inPlay
 * to a room at screen 9, with settle closing pop-ups on the way. The editor test goes through its
 * steps in order, and each waitStep confirms the last key took effect before checking what the
 * editor wrote into GameData.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4 (character creation) and job 21 (name entry). */
public class NewGameTest {
    static final int CLEAR = -8;

    static int num(String field) {
        return ((Number) Phone.get(field)).intValue();
    }

    static void waitStep(int step) {
        // Polls for up to 10 s because the editor moves to its next step on a later frame than the
        // key press; the message names the step that never came.
        assertTrue("editor step " + step, Phone.waitFor(() -> num("editorStep") == step, 10000));
    }

    static void type(int... keys) {
        for (int k : keys) {
            Phone.press(k);
        }
    }

    /** Closes pop-ups (conversation: fire, messages: back) until screen 9 stays on top for 6 s. */
    static void settle() {
        // The 6 s window restarts on every poll that finds a screen other than 9, so the loop ends
        // only after 6 s of unbroken screen 9, and it has no overall time limit.
        long stable = System.currentTimeMillis();
        while (System.currentTimeMillis() - stable < 6000) {
            int s = Phone.screen();
            if (s == 12) {
                Phone.press(Phone.FIRE);
            } else if (s == 13 || s == 14 || s == 17 || s == 3 || s == 37 || s == 27) {
                Phone.press(Phone.BACK);
            }
            if (s != 9) {
                stable = System.currentTimeMillis();
            }
            Phone.sleep(100);
        }
    }

    /** In play at screen 9: a new game if still at the sound prompt or the main menu. */
    static void inPlay() {
        Phone.start();
        Phone.waitFor(() -> Phone.screen() != 0, 120000);
        if (Phone.screen() == 31 || Phone.screen() == 1) {
            Phone.newGame();
        } else {
            settle();
        }
    }

    /** The main menu's list (mode 2); from play the way the ending takes (branchTaken). */
    static void mainMenu() {
        Phone.start();
        Phone.waitFor(() -> Phone.screen() != 0, 120000);
        while (Phone.screen() == 31) {
            Phone.press(Phone.FIRE);
        }
        if (Phone.screen() != 1) {
            settle();
            // Setting branchTaken from outside sends play back to the main menu the way the ending
            // does, and the test then waits for screen 1.
            Phone.set("branchTaken", true);
            assertTrue(Phone.waitScreen(1));
        }
        Phone.waitFor(() -> num("currentMode") == 0 || num("currentMode") == 2, 5000);
        while (num("currentMode") == 0) {
            Phone.press(Phone.FIRE);
        }
        assertTrue(Phone.waitFor(() -> num("currentMode") == 2, 5000));
    }

    @Test
    public void editorChoicesGoIntoTheActorAndPlayStartsWith150() {
        mainMenu();
        // Moves down one row only when the first entry is not action 0, so New game is expected at
        // index 0 or 1.
        Phone.press(Phone.DOWN, ((byte[]) Phone.get("menuActions"))[0] == 0 ? 0 : 1);
        Phone.press(Phone.FIRE); // New game: the prompt opens on 0 = the editor
        assertEquals(3, num("currentMode"));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(2));
        waitStep(2);
        Phone.press(Phone.RIGHT); // the second type
        Phone.press('5');
        waitStep(3);
        assertEquals("Name1", Phone.get("currentText"));
        // Five clear presses erase the whole five-character default name.
        Phone.press(CLEAR, 5);
        Phone.press(Phone.DOWN);
        waitStep(4);
        assertEquals("empty name -> the type's default", "Name1", Phone.get("currentText"));
        Phone.press(Phone.BACK);
        waitStep(3);
        Phone.press(CLEAR, 5);
        // Pressing key 2 twice gives B by multi-tap, and keys 3 to 9 then add D, G, J, M, P, T and
        // W, which makes eight letters, so the seven-character cap drops the W.
        type('2', '2', '3', '4', '5', '6', '7', '8', '9'); // multi-tap B, then one letter a key
        Phone.press(Phone.DOWN);
        waitStep(4);
        assertEquals("at most 7 characters", "BDGJMPT", Phone.get("currentText"));
        type(Phone.RIGHT, Phone.DOWN, Phone.LEFT, '5'); // parts: row 0 wraps 4 -> 0, row 1 4 -> 3
        waitStep(5);
        type(Phone.RIGHT, Phone.DOWN, Phone.RIGHT, '5'); // colours: row 0 4 -> 5, row 1 1 -> 2
        waitStep(6);
        Phone.press(Phone.FIRE);
        Phone.sleep(300);
        assertEquals("no confirm with points left", 6, num("editorStep"));
        // Eight presses go on the first stat row, then a held arrow on the second row drains the
        // rest of the pool; the bar values checked below depend on this split.
        Phone.press(Phone.RIGHT, 8);
        Phone.press(Phone.DOWN);
        Phone.canvas().keyPressed(Phone.RIGHT); // held: repeats until the pool is empty
        assertTrue(Phone.waitFor(() -> num("pointsLeft") == 0, 20000));
        Phone.canvas().keyReleased(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        waitStep(7);
        Phone.press(Phone.FIRE); // the story page
        // The game has started once slot 1 of the screen stack holds screen 6, and only then are
        // the editor's results read.
        assertTrue(Phone.waitFor(() -> ((int[]) Phone.get("screenIdStack"))[1] == 6, 30000));

        assertEquals("BDGJMPT", GameData.characterName);
        assertEquals(1, GameData.characterType);
        assertArrayEquals(new byte[] { 0, 3, 0 }, GameData.partChoices);
        assertArrayEquals(new byte[] { 5, 1, 2 }, GameData.paletteData);
        assertEquals(2, GameData.baseIndex);
        int[][] parts = ((int[][][]) Phone.get("partSpriteIds"))[1];
        assertArrayEquals(new int[] { parts[0][0], parts[1][3], parts[2][0] }, GameData.spriteIds);
        short[] stats = (short[]) Phone.get("barValues");
        assertArrayEquals(new short[] { 8, 12, 0, 0 }, java.util.Arrays.copyOf(stats, 4));
        assertEquals(150, num("funds"));
    }

    @Test
    public void nameEntryWritesThePlayerNameOnlyOnConfirm() {
        inPlay();
        // names is read before any change, so the last check passes only if the game writes the
        // new name into this same array.
        String[] names = (String[]) Phone.get("categoryNames");
        String old = GameData.characterName;
        Phone.press(Phone.STAR);
        assertTrue(Phone.waitScreen(13));
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE); // Options
        assertTrue(Phone.waitScreen(3));
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE); // player name
        assertTrue(Phone.waitScreen(37));
        type(CLEAR, '6', '6', '6');
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitScreen(3));
        assertEquals("Back writes nothing", old, GameData.characterName);

        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(37));
        Phone.press(CLEAR, old.length());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(3));
        assertEquals("empty confirm keeps the old name", old, GameData.characterName);

        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(37));
        Phone.press(CLEAR, old.length());
        // Multi-tap gives I, C, E, L, V, O and R, then W from key 9, which the seven-character cap
        // drops.
        type('4', '4', '4', '2', '2', '2', '3', '3', '5', '5', '5', '8', '8', '8', '6', '6', '6', '7', '7', '7', '9');
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(3));
        assertEquals("at most 7 characters", "ICELVOR", GameData.characterName);
        assertEquals("slot 0 is the player", "ICELVOR", names[0]);
    }
}
