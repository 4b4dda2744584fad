import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 24-28: the minigames (screens 19-22) and the popularity stats (29). */
public class MiniGameTest {
    static int mode() {
        return (Integer) Phone.get("currentMode");
    }

    /** Boots if needed and, from the main menu, plays a quick new game into a room (screen 9). */
    static void play() {
        Phone.start();
        assertTrue(Phone.waitFor(() -> Phone.screen() != 0, 120000));
        if (Phone.screen() == 31) {
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
        }
        for (int i = 0; i < 12 && Phone.screen() == 1; i++) {
            if (mode() == 2 && ((byte[]) Phone.get("menuActions")).length == 4) {
                Phone.press(Phone.BACK);
            }
            if (mode() == 3) Phone.press(Phone.DOWN); // quick start
            if (mode() == 4) Phone.press(Phone.UP); // new game over the save: yes
            Phone.press(Phone.FIRE);
        }
        settle();
    }

    /** Pages through any conversation until the room screen (9) stays on top. */
    static void settle() {
        for (int i = 0; i < 60; i++) {
            if (Phone.screen() == 9) {
                Phone.sleep(1500);
                if (Phone.screen() == 9) return;
            } else {
                Phone.press(Phone.FIRE);
            }
        }
        fail("not in a room: " + Phone.screen());
    }

    /** From play, marks the game over, saves it and returns to the main menu, as the ending does. */
    static void finishGame() throws Exception {
        Phone.set("gameOver", true);
        Phone.call("saveGame", 1);
        Phone.set("branchTaken", true);
        assertTrue(Phone.waitScreen(1));
    }

    /** Moves the list selection of the main menu to entry i and confirms it. */
    static void choose(int i) {
        while ((Integer) Phone.get("selection") != i) {
            Phone.press((Integer) Phone.get("selection") < i ? Phone.DOWN : Phone.UP);
        }
        Phone.press(Phone.FIRE);
    }

    /** Starts entry i of the main menu's Minigames sub-list (0 lanes, 1 quiz, 2 memory, 3 reels). */
    static void practice(int game) throws Exception {
        leaveMinigame();
        if (Phone.screen() != 1) {
            play();
            finishGame();
        }
        while (mode() != 2) {
            Phone.press(Phone.FIRE);
        }
        byte[] list = (byte[]) Phone.get("menuActions");
        if (list.length != 4) {
            assertTrue("Minigames listed", indexOf(list, 2) >= 0);
            choose(indexOf(list, 2));
        }
        choose(game);
        assertTrue((Boolean) Phone.get("hardMode"));
        assertTrue(Phone.waitScreen(new int[] {21, 20, 19, 22}[game]));
    }

    static int indexOf(byte[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) return i;
        }
        return -1;
    }

    static final int[] PADS = {'1', '3', '7', '9'};

    /** Job 24: repeat the shown sequence on 1/3/7/9; 25 points a sequence, a wrong key costs a life. */
    @Test
    public void memoryGameScoresSequencesAndAWrongKeyCostsALife() throws Exception {
        practice(2);
        Phone.press('1'); // practice picks the round with 1/2/3
        assertTrue(Phone.waitFor(() -> (Integer) Phone.get("stage") == 5, 10000));
        byte[] pattern = (byte[]) Phone.get("pattern");
        for (int i = 0; i < 3; i++) {
            Phone.press(PADS[pattern[i]]);
        }
        assertEquals(25, (short) Phone.get("score"));
        assertEquals(2, Phone.get("memoryLives"));
        assertTrue(Phone.waitFor(() -> (Integer) Phone.get("stage") == 5, 10000));
        assertEquals(4, Phone.get("sequenceLength"));
        Phone.press(PADS[(pattern[0] + 1) % 4]);
        assertEquals(1, Phone.get("memoryLives"));
        assertEquals(25, (short) Phone.get("score"));
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitScreen(1));
        assertEquals(25, GameScreen.bonusCounter);
    }

    static void type(int n) {
        for (char c : String.valueOf(n).toCharArray()) {
            Phone.press(c);
        }
    }

    /** Job 25: 30 s of questions; a full-length right answer scores 20, a wrong one repeats it. */
    @Test
    public void quizChecksTypedAnswersAndRepeatsAWrongOne() throws Exception {
        practice(1);
        Phone.press('2'); // practice difficulty 1: 20 points an answer
        assertTrue(Phone.waitFor(() -> (Byte) Phone.get("gameState") == 3 && !(Boolean) Phone.get("needsInit"), 5000));
        assertTrue((Integer) Phone.get("remainingMillis") > 25000);
        short answer = (Short) Phone.get("answer");
        String[] question = ((String[]) Phone.get("dialogLines")).clone();
        Phone.press(Phone.POUND); // not a digit: ignored
        assertEquals("", Phone.get("answerInput"));
        assertEquals(3, (byte) Phone.get("gameState"));
        int wrong = String.valueOf(answer + 1).length() == String.valueOf(answer).length() ? answer + 1 : answer - 1;
        type(wrong);
        assertTrue(Phone.waitFor(() -> (Byte) Phone.get("gameState") == 6, 2000));
        assertTrue(Phone.waitFor(() -> (Byte) Phone.get("gameState") == 3, 3000));
        assertArrayEquals(question, (String[]) Phone.get("dialogLines"));
        assertEquals(0, (short) Phone.get("score"));
        type(answer);
        assertTrue(Phone.waitFor(() -> (Short) Phone.get("score") == 20, 2000));
        Phone.set("remainingMillis", 200); // the rest of the 30 s
        assertTrue(Phone.waitFor(() -> (Byte) Phone.get("gameState") == 4, 5000));
        // Difficulty 1 draws its operands from 2..11, a difference redrawn until positive too.
        int[] largest = new int[1];
        Phone.onGame(() -> {
            for (int i = 0; i < 200; i++) {
                Phone.call("generateQuestion");
                if ((Byte) Phone.get("operationType") == 1) {
                    largest[0] = Math.max(largest[0], (Byte) Phone.get("operandA"));
                }
            }
        });
        assertTrue("largest " + largest[0], largest[0] > 0 && largest[0] <= 11);
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitScreen(1));
        assertEquals(20, GameScreen.bonusCounter);
    }

    /** The first visible lane marker not yet answered, or -1. */
    static int marker() {
        byte[][] e = (byte[][]) Phone.get("entries");
        int start = (Short) Phone.get("queueStart"), n = (Byte) Phone.get("visibleCount");
        for (int j = 0; j < n; j++) {
            int k = (start + j) % e.length;
            if (e[k][3] == 0) return k;
        }
        return -1;
    }

    /** Waits for the next marker to enter the hit window and presses the key for its colour, or the other. */
    static void hit(boolean right) {
        assertTrue(Phone.waitFor(() -> {
            int k = marker();
            byte[][] e = (byte[][]) Phone.get("entries");
            return k >= 0 && e[k][0] <= 20 && e[k][0] >= 12;
        }, 15000));
        byte[][] e = (byte[][]) Phone.get("entries");
        Phone.press(e[marker()][1] == 0 == right ? '5' : '8');
    }

    /** Job 26: red '5' / blue '8' in the hit window score, a miss costs one of three lives. */
    @Test
    public void laneGameScoresHitsAndAMissCostsALife() throws Exception {
        practice(0);
        Phone.press('2'); // practice difficulty 1: 16 points a hit
        assertTrue(Phone.waitFor(() -> (Byte) Phone.get("gameState") == 3, 5000));
        assertTrue((Integer) Phone.get("remainingMillis") > 25000);
        assertEquals(3, (byte) Phone.get("livesLeft"));
        hit(true);
        assertTrue(Phone.waitFor(() -> (Byte) Phone.get("roundsWon") == 1, 2000));
        assertEquals(16, (short) Phone.get("score"));
        assertTrue(Phone.waitFor(() -> (Byte) Phone.get("gameState") == 3, 2000));
        hit(false); // the other colour's key: a miss
        assertTrue(Phone.waitFor(() -> (Byte) Phone.get("livesLeft") == 2, 2000));
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitScreen(1));
        assertEquals(16, GameScreen.bonusCounter);
    }

    /** The lane's marker queue is circular: its run wraps from the last marker to the first. */
    @Test
    public void laneMarkersWrapAroundTheQueueEnd() throws Exception {
        practice(0);
        Phone.press('3'); // fastest lane
        assertTrue(Phone.waitFor(() -> (Byte) Phone.get("gameState") == 3 && (Byte) Phone.get("visibleCount") == 1, 10000));
        short last = (short) ((Short) Phone.get("queueSize") - 1);
        Phone.set("queueStart", last); // stands for the ~100 markers of a long run
        // the last marker and the first one on the lane together, neither in the hit window yet
        assertTrue(Phone.waitFor(() -> (Short) Phone.get("queueStart") == last && (Byte) Phone.get("visibleCount") == 2
                && ((byte[][]) Phone.get("entries"))[last][0] > 30, 10000));
        Phone.press('8'); // a miss while the run wraps
        assertTrue(Phone.waitFor(() -> (Byte) Phone.get("livesLeft") == 2, 3000));
        assertTrue(Phone.waitFor(() -> (Short) Phone.get("queueStart") == 1, 10000));
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitScreen(1));
    }

    /** Job 27: '5' stops each reel; three alike raise that symbol's stat by 5. */
    @Test
    public void slotReelsThreeAlikeRaiseAStatByFive() throws Exception {
        practice(3);
        short before = ((short[]) Phone.get("barValues"))[1];
        Phone.press(Phone.FIRE); // past the intro
        assertTrue(Phone.waitFor(() -> (Integer) Phone.get("menuState") == 1, 3000));
        for (int reel = 0; reel < 3; reel++) {
            final int r = reel;
            // lock each reel early on symbol 0
            assertTrue(Phone.waitFor(() -> (Integer) Phone.call("reelStopIndex", r) == 0
                    && (((int[]) Phone.get("reelOffsets"))[r] >> 8) % 16 < 6, 10000));
            Phone.press('5');
        }
        assertArrayEquals(new int[] {0, 0, 0}, (int[]) Phone.get("reelTargets"));
        assertTrue(Phone.waitFor(() -> (Integer) Phone.get("menuState") == 3, 15000));
        assertEquals(before + 5, ((short[]) Phone.get("barValues"))[1]);
        assertNotNull(Phone.get("statusText"));
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitScreen(1));
    }

    /** Job 28: a popularity milestone in play shows the rating and the four peak stats, then the reels. */
    @Test
    public void popularityStatsShowPeaksThenTheReels() throws Exception {
        leaveMinigame();
        play();
        Phone.call("setBarValue", 0, 40);
        Phone.call("setBarValue", 0, 10); // stat 0 now 10, its peak 40
        for (int person = 1; person < 9; person++) {
            Phone.call("setLevel", person, 30); // popularity (the average) 30 passes the first milestone
        }
        assertTrue(Phone.waitScreen(29));
        assertTrue(Phone.waitFor(() -> ((short[]) Phone.get("barValues"))[0] == 40, 3000));
        assertFalse(GameScreen.getLocaleString(393236 + 30 / 12).isEmpty()); // the rating line
        Phone.press('5');
        assertTrue(Phone.waitScreen(22));
        assertFalse((Boolean) Phone.get("hardMode"));
        leaveMinigame();
    }

    /** Plays out a minigame left on top (a failed test, or the reels after the stats). */
    static void leaveMinigame() {
        Phone.start();
        for (int i = 0; i < 40 && Phone.screen() >= 19 && Phone.screen() <= 22; i++) {
            Phone.press(new int[] {Phone.FIRE, '5', Phone.BACK}[i % 3]);
        }
    }
}
