import static org.junit.Assert.*;

import org.junit.Test;

public class CodeTest {
    static void log(String s) { System.out.println(s + " screen=" + Phone.screen() + " stack=" + java.util.Arrays.toString((int[]) Phone.get("levelProgress")) + " depth=" + Phone.get("modeIndex") + " sel=" + Phone.get("selection")); }
    @Test
    public void explore() {
        TalkTest.play();
        log("play");
        for (int i = 0; i < 40; i++) {
            int s = Phone.screen();
            if (s == 12 || s == 17) Phone.press(s == 12 ? Phone.FIRE : Phone.BACK);
            else Phone.sleep(300);
            log("w");
        }
        Phone.press(Phone.STAR);
        log("star");
        Phone.sleep(1000);
        log("star2");
    }
}
