import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: start-up and loading, from GloftNYN.startApp to the sound prompt. */
public class StartUpTest {
    @Test
    public void loaderReadsDataAndHandsOverToTheSoundPrompt() {
        // A language the game has no string tables for: the loader falls back to English.
        System.setProperty("microedition.locale", "fr-FR");
        Phone.start();
        assertTrue("screen 0 replaces itself with 31", Phone.waitScreen(31));
        assertEquals("EN", Phone.get("languageCode"));
        assertNotNull(GameScreen.getLocaleString(0));
        assertFalse(GameScreen.getLocaleString(0).isEmpty());
        assertEquals("activity table loaded", 29, ((short[]) Phone.get("activityDurations")).length);
    }
}
