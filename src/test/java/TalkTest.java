import static org.junit.Assert.*;

import org.junit.Test;

public class TalkTest {
    static void play() {
        Phone.start();
        assertTrue(Phone.waitFor(() -> Phone.screen() == 31, 120000));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(1));
        for (int i = 0; i < 12 && Phone.screen() != 2; i++) {
            if ((Integer) Phone.get("currentMode") == 3) Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
        }
        for (int i = 0; i < 30 && Phone.screen() != 9; i++) {
            Phone.press(Phone.FIRE);
        }
    }
    static void dump(String s) {
        GameData[] p = GameData.players;
        StringBuilder b = new StringBuilder(s + " screen " + Phone.screen() + " ls=" + java.util.Arrays.toString((byte[]) Phone.get("levelScript")));
        for (int i = 0; i < p.length; i++) b.append(" | " + i + ":" + p[i].posX + "," + p[i].posY + " f" + Integer.toHexString(p[i].flags) + " c" + Integer.toHexString((Integer) Phone.call("pixelToCell", p[i].posX, p[i].posY)));
        System.out.println(b);
    }
    static void st(String s) {
        Object m = null; try { m = ((java.util.Stack) Phone.get("menuStack")).isEmpty() ? null : java.util.Arrays.toString((byte[]) ((java.util.Stack) Phone.get("menuStack")).peek()); } catch (Exception e) {}
        System.out.println(s + " screen " + Phone.screen() + " stage " + Phone.get("stageNo") + " sel " + Phone.get("selection") + " text " + Phone.get("actionText") + " menu " + m + " money " + Phone.get("score2") + " hp1 " + ((byte[]) Phone.get("hpValues"))[1] + " bars " + java.util.Arrays.toString((short[]) Phone.get("barValues")) + " card " + ((SpriteAnimation) Phone.get("cardSprite") == null ? -1 : ((SpriteAnimation) Phone.get("cardSprite")).sequence) + " ls=" + java.util.Arrays.toString((byte[]) Phone.get("levelScript")));
    }
    @Test
    public void explore() {
        play();
        for (int i = 0; i < 40; i++) { st("t"); Phone.sleep(500); if (Phone.screen() == 12 || Phone.screen() == 17) Phone.press(Phone.FIRE); }
    }
}
