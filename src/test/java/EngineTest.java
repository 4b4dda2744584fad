/*
 * Checks engine pieces directly rather than through menus: sprite animation timing and painting,
 * resource slots that are locked, loaded and freed, and the mapping from key codes to held-key
 * flags. start() boots the phone once for the class and waits for screen 31, so every test runs
 * against a booted game. Pixel checks paint onto fresh mutable images, which start white, and
 * compare only the colour bits.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The parts every job rests on: sprites built from a shipped sheet, the resource cache, the keys. */
public class EngineTest {
    @BeforeClass
    public static void start() {
        Phone.start();
        assertTrue(Phone.waitScreen(31));
    }

    @Test
    public void spriteTicksThroughItsSequenceAndPaintsItsParts() {
        SpriteAnimation walk = new SpriteAnimation(3472);
        walk.setSequence(0);
        // Two frames with a delay of 2: each frame is held two ticks, then the sequence restarts
        // and flags its end.
        walk.tick();
        walk.tick();
        assertEquals(0, walk.frame);
        walk.tick();
        assertEquals(1, walk.frame);
        assertFalse(walk.hasFlag(4));
        // Three more ticks run past the second frame's hold and wrap back to frame 0, which sets
        // flag 4.
        walk.tick();
        walk.tick();
        walk.tick();
        assertEquals(0, walk.frame);
        assertTrue(walk.hasFlag(4));

        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        walk.setPosition(120, 160);
        walk.paint(g);
        int[] head = new int[1];
        // getRGB with width and height 1 reads a single pixel. Masking off alpha leaves the
        // colour, and the point 30 px above the sprite position must not be white.
        image.getRGB(head, 0, 1, 120, 130, 1, 1);
        assertNotEquals("the head part is drawn above the feet", 0xFFFFFF, head[0] & 0xFFFFFF);
        int[] beside = new int[1];
        image.getRGB(beside, 0, 1, 150, 130, 1, 1);
        assertEquals(0xFFFFFF, beside[0] & 0xFFFFFF);
        walk.setFlag(1, true);
        // A second blank image is used so pixels left from the first paint cannot pass the hidden
        // check.
        Image hidden = Image.createImage(240, 320);
        walk.paint(hidden.getGraphics());
        hidden.getRGB(head, 0, 1, 120, 130, 1, 1);
        assertEquals("flag 1 hides the sprite", 0xFFFFFF, head[0] & 0xFFFFFF);
    }

    @Test
    public void resourceSlotsLoadOnReclaimAndStayUntilUnlockedAndReclaimed() {
        GameScreen.lockResource(13);
        GameScreen.lockResource(13);
        // Locking twice loads nothing. The slot stays null until reclaimResources loads the locked
        // slots.
        assertNull("locking only marks the slot", GameScreen.getCachedBytes(13));
        GameScreen.reclaimResources();
        byte[] costs = GameScreen.getCachedBytes(13);
        assertNotNull(costs);
        GameScreen.unlockResource(13);
        GameScreen.lockResource(13);
        GameScreen.reclaimResources();
        // assertSame checks that the array is the same object, so this reclaim did not reload the
        // slot.
        assertSame("relocked before a reclaim, the loaded slot is kept", costs, GameScreen.getCachedBytes(13));
        GameScreen.unlockResource(13);
        GameScreen.reclaimResources();
        assertNull("one unlock frees a slot locked twice", GameScreen.getCachedBytes(13));
    }

    @Test
    public void keysBecomeFlagsWhileHeld() {
        assertEquals(0x20000, GameScreen.keyToFlag(Phone.UP));
        assertEquals(0x200000, GameScreen.keyToFlag(Phone.FIRE));
        // Key code 8 maps to the same flag as FIRE.
        assertEquals(GameScreen.keyToFlag(Phone.FIRE), GameScreen.keyToFlag(8));
        assertEquals(1 << 5, GameScreen.keyToFlag('5'));
        assertEquals("other codes are ignored", 0, GameScreen.keyToFlag(-3));
        Phone.canvas().keyPressed('5');
        // keyState is polled for up to 2 s rather than read at once after the press.
        assertTrue(Phone.waitFor(() -> (GameScreen.keyState & (1 << 5)) != 0, 2000));
        Phone.canvas().keyReleased('5');
        assertTrue(Phone.waitFor(() -> (GameScreen.keyState & (1 << 5)) == 0, 2000));
    }
}
