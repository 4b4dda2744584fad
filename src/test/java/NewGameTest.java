import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
    static void log(String s) { System.out.println(s + " screen=" + Phone.screen() + " depth=" + Phone.get("modeIndex") + " step=" + Phone.get("dataStep") + " mode=" + Phone.get("currentMode")+ " sel=" + Phone.get("selection") + " stack=" + java.util.Arrays.toString((int[]) Phone.get("levelProgress"))); }
    @Test
    public void explore() {
        Phone.start();
        assertTrue(Phone.waitFor(() -> Phone.screen() == 31, 120000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(1));
        Phone.waitFor(() -> (Integer) Phone.get("currentMode") == 0, 5000);
        log("menu");
        while ((Integer) Phone.get("currentMode") != 2) Phone.press(Phone.FIRE);
        log("list");
        Phone.press(Phone.FIRE);
        log("after newgame");
        Phone.press(Phone.DOWN);
        log("down");
        Phone.press(Phone.FIRE);
        Phone.sleep(500);
        log("after prompt");
        for (int i = 0; i < 4; i++) { Phone.press(Phone.FIRE); log("fire"); }
        long t0 = System.currentTimeMillis(), stable = 0;
        while (System.currentTimeMillis() - t0 < 90000) {
            int sc = Phone.screen();
            if (sc == 9) { if (stable == 0) stable = System.currentTimeMillis(); else if (System.currentTimeMillis() - stable > 3000) break; Phone.sleep(100); continue; }
            stable = 0;
            if (sc == 12) { Phone.press(Phone.FIRE); log("fire"); }
            else if (sc == 13 || sc == 14 || sc == 17) { Phone.press(Phone.BACK); log("back"); }
            else Phone.sleep(100);
        }
        log("done " + (System.currentTimeMillis() - t0));
        for (int i = 0; i < 15; i++) { Phone.sleep(1000); log("wait"); }
    }
}
