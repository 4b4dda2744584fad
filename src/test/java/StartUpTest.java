import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: start-up and loading, from GloftNYN.startApp to the sound prompt. */
public class StartUpTest {
    @Test
    public void loaderReadsDataAndHandsOverToTheSoundPrompt() {
        Phone.start();
        assertTrue("screen 0 replaces itself with 31", Phone.waitScreen(31));
        assertEquals("EN", Phone.get("languageCode"));
        assertNotNull(GameScreen.getLocaleString(0));
        assertFalse(GameScreen.getLocaleString(0).isEmpty());
    }
}
