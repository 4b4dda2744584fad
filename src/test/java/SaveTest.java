import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest {
    static void log(String s) { System.out.println(s + " screen=" + Phone.screen() + " sel=" + Phone.get("selection") + " phase=" + Phone.get("savePhase") + " stack=" + java.util.Arrays.toString((int[]) Phone.get("levelProgress"))); }
    @Test
    public void explore() throws Exception {
        Phone.start();
        Phone.waitFor(() -> Phone.screen() == 31, 120000);
        System.out.println("legacy at boot " + java.util.Arrays.toString((long[]) Phone.call("readLegacySave")));
        Phone.newGame();
        Phone.press(Phone.STAR);
        log("star");
        Phone.press(Phone.UP, 2);
        log("up");
        Phone.press(Phone.FIRE);
        log("fire");
        for (int i = 0; i < 10; i++) { Phone.sleep(500); log("w"); }
        System.out.println("legacy " + java.util.Arrays.toString((long[]) Phone.call("readLegacySave")));
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("NYNights1", false);
        System.out.println("records " + rs.getNumRecords() + " size " + rs.getRecordSize(1));
        rs.closeRecordStore();
    }
}
