import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 24-28: the minigames (screens 19-22) and the popularity stats (29). */
public class MiniGameTest {
    static void log(String s) {
        System.out.println(s + " t=" + System.currentTimeMillis() % 100000 + " screen=" + Phone.screen() + " depth=" + Phone.get("modeIndex") + " mode=" + Phone.get("currentMode"));
    }

    /** Boots if needed and plays a new game up to the room screen (9). */
    static void play() {
        Phone.start();
        assertTrue(Phone.waitFor(() -> Phone.screen() == 31 || Phone.screen() == 1, 120000));
        if (Phone.screen() == 31) {
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
        }
        assertTrue(Phone.waitScreen(1));
        for (int i = 0; i < 12 && Phone.screen() != 2; i++) {
            int mode = (Integer) Phone.get("currentMode");
            if (mode == 3) Phone.press(Phone.DOWN);
            if (mode == 4) Phone.press(Phone.UP);
            Phone.press(Phone.FIRE);
            log("menu");
        }
        for (int i = 0; i < 40 && Phone.screen() != 9; i++) {
            Phone.press(Phone.FIRE);
            System.out.println("step " + Phone.get("dataStep") + " " + Phone.screen()+ " row " + Phone.get("cursorRow"));
        }
        log("play");
        assertTrue(Phone.waitScreen(9));
    }

    @Test
    public void explore() throws Exception {
        play();
        for (int i = 1; i < 9; i++) Phone.call("setLevel", i, 30);
        System.out.println("bar4 " + ((short[]) Phone.get("barValues"))[4]);
        for (int i = 0; i < 20; i++) { Phone.sleep(300); log("w"); }
    }
}
