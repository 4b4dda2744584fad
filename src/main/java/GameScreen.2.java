/*
 * Runs the game on a 240x320 MIDP canvas: a background thread paces frames and calls repaint, and
 * paint sends update, draw, enter, leave and resume phases to the handler of the screen on top of
 * a small stack of screen ids. The stack lives in levelProgress with modeIndex as its top, and
 * push, pop, replace and reset keep each screen's enter and leave calls paired. Startup runs as
 * screen 0, a loader that picks a language, shows a splash and intro walk, then loads data one
 * step per frame before replacing itself with screen 31. Shared helpers cover big-endian decoding
 * with an in-out cursor, CRC-32 and multi-tap text entry.
 */
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

    public final class GameScreen extends Canvas implements Runnable {
        /**
         * Index 0 is the fallback; the locale scan compares the upper-cased locale against entries
         * from index 1 on and needs an exact whole-string match.
         */
        private static String[] languageCodes = {"EN", "BG", "HR", "CS", "DE", "EL", "HE", "HU", "RO", "SR", "SK", "SL", "TR"};
    private static String[] textFilePrefixes = {"Basics_", "Bio_", "CharacterInfo_", "Credits", "Help_", "LocationInfo_",
            "MiniGame_Instructions_", "NewGame_", "SmsMessageTemplates_", "TextMapping_"};
    private static String languageCode = "EN";
    private static int languageIndex = 0;
    private static boolean initPending;
    public static int stateValue;
    public static int resultValue;
    public static int statusValue;
    public static int paramValue;
    public static boolean stateFlag;
    public static int[] valueTable = new int[16];

    /**
     * One entry per digit key, indexed by key bit 0 to 9; each string is the cycle of characters
     * that key produces, and a null entry makes the key insert nothing.
     */
    private static String[] keyLabels;
    private static boolean capsLock;
    private static int lastKeyIndex;
    private static int keyCharIndex;
    /**
     * Counts down by frameDelta; once it reaches zero the pending multi-tap character is
     * committed, so the same key starts a new character.
     */
    private static long keyRepeatTimer;
    private static long cursorBlinkTimer;
    private static boolean cursorVisible;
    private static StringBuffer textBuffer;

    /**
     * After this call setText, getText and updateTextInput need textBuffer and keyLabels assigned
     * again before use.
     */
    private static final void clearTextBuffers() {
        keyLabels = null;
        textBuffer = null;
    }

    /**
     * Replaces the whole buffer; unlike key entry it does not apply the 7-character limit.
     */
    private static final void setText(String text) {
        textBuffer.setLength(0);
        textBuffer.append(text);
    }

    private static final String getText() {
        return textBuffer.toString();
    }


    /**
     * Multi-tap entry driven once per frame: pressing a new key appends its first label character,
     * and pressing it again before the 1500 ms timer runs out cycles that last character, so a key
     * labelled "abc" pressed twice gives 'b'. Returns true whenever the field should be redrawn.
     */
    private static final boolean updateTextInput() {
        int keyCode = readKeyState();

        int index = 0;
        boolean changed = false;
        // Both timers drop by the elapsed frame time, so this must run exactly once per frame to
        // keep the 1500 ms and 500 ms periods.
        keyRepeatTimer -= frameDelta;
        cursorBlinkTimer -= frameDelta;
        // Only a key state with exactly one of bits 0 to 9 set selects a digit; no key or several
        // keys at once leave index at 10.
        for(; index < 10; index++)
            if(1 << index == keyCode) break;
        if(index < 10) {
            char ch = '\0';
            // Same key again: advance through its labels, wrapping to the first after the last,
            // and overwrite the last character instead of appending.
            if(index == lastKeyIndex) {
                keyCharIndex++;
                if(keyCharIndex >= keyLabels[index].length()) keyCharIndex = 0;
                ch = keyLabels[lastKeyIndex].charAt(keyCharIndex);
            } else
            if(keyLabels[index] != null && textBuffer.length() < 7) {
                lastKeyIndex = index;
                keyCharIndex = 0;
                ch = keyLabels[lastKeyIndex].charAt(keyCharIndex);
                textBuffer.append(ch);
            }
            if(ch != 0) {
                // Subtracting the space character (32) maps ASCII lowercase to uppercase, for
                // example 'b' (98) becomes 'B' (66).
                if(capsLock && ch >= 'a' && ch <= 'z')
                    ch -= ' ';
                textBuffer.setCharAt(textBuffer.length() - 1, ch);
            }
            // Reset on every digit press, including ignored ones, so the repeat window restarts
            // with each tap.
            keyRepeatTimer = 1500L;
            changed = true;
        } else
        if((keyCode == 0x40000 || keyCode == 0x400000 || keyCode == 0x800000) && textBuffer.length() > 0) {
            textBuffer.deleteCharAt(textBuffer.length() - 1);
            lastKeyIndex = -1;
            changed = true;
        } else
        if(keyCode == 1024) capsLock = !capsLock;
        else
        if(keyRepeatTimer <= 0L)
            if(lastKeyIndex != -1) {
                lastKeyIndex = -1;
                changed = true;
            }
        // The cursor flips every 500 ms, which alone forces a redraw twice a second.
        if(cursorBlinkTimer <= 0L) {
            cursorVisible = !cursorVisible;
            cursorBlinkTimer = 500L;
            changed = true;
        }
        return changed;
    }


    /**
     * Masks the sign so byte 0xFF reads as 255, not -1.
     */
    public static final int readUnsignedByte(byte[] bytes, int offset)
    {
        return bytes[offset] & 0xff;
    }

    /**
     * Big-endian: bytes 0x01 0x2C give 300.
     */
    public static final int readUnsignedShort(byte[] bytes, int offset)
    {
        return ((bytes[offset] & 0xff) << 8) + (bytes[offset + 1] & 0xff);
    }

    public static final int readInt(byte[] bytes, int offset)
    {
        // Big-endian; the masked terms never overlap, so + acts like |, and a first byte of 0x80
        // or more gives a negative int.
        return ((bytes[offset] & 0xff) << 24) + ((bytes[offset + 1] & 0xff) << 16) + ((bytes[offset + 2] & 0xff) << 8) + (bytes[offset + 3] & 0xff);
    }

    /**
     * Reads a one-byte length prefix (so at most 255 elements) then that many bytes; pos is a
     * one-element in-out cursor. Example: bytes 02 0A FF at pos 0 give {10, -1} and leave pos at
     * 3.
     */
    public static final byte[] readByteArray(byte bytes[], int[] pos) {
        byte[] result = new byte[readUnsignedByte(bytes, pos[0]++)];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) readUnsignedByte(bytes, pos[0]++);
        }
        return result;
    }

    /**
     * Same prefix layout with two big-endian bytes per element; values above 32767 wrap negative
     * in the short cast.
     */
    public static final short[] readShortArray(byte bytes[], int[] pos) {
        short[] result = new short[readUnsignedByte(bytes, pos[0]++)];
        for (int i = 0; i < result.length; i++) {
            result[i] = (short) readUnsignedShort(bytes, pos[0]);
            pos[0] += 2;
        }
        return result;
    }

    /**
     * Same prefix layout with four big-endian bytes per element, so n elements advance the cursor
     * by 1 + 4n.
     */
    public static final int[] readIntArray(byte bytes[], int[] pos) {
        int[] result = new int[readUnsignedByte(bytes, pos[0]++)];
        for (int i = 0; i < result.length; i++) {
            result[i] = readInt(bytes, pos[0]);
            pos[0] += 4;
        }
        return result;
    }

    /**
     * String content comes from getString with ids built as group 9 in the high 16 bits plus the
     * cursor, not from the bytes argument. From pos 0 with count 29 it fetches ids 0x90000 to
     * 0x9001C and leaves pos at 29, so successive calls take consecutive ranges.
     */
    public static final String[] readStringArray(byte bytes[][], int[] pos, int count) {
        String result[] = new String[count];
        for (int i = 0; i < result.length; i++) {
            result[i] = new String(getString((long) (9 * 65536 + pos[0] + i)));
        }
        pos[0] += count;
        return result;
    }

    /**
     * Big-endian write, the mirror of readInt; returns the offset just past the value so writes
     * can be chained.
     */
    public static final int writeInt(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) ((value >> 24) & 0xFF);
        bytes[offset + 1] = (byte) ((value >> 16) & 0xFF);
        bytes[offset + 2] = (byte) ((value >> 8) & 0xFF);
        bytes[offset + 3] = (byte) (value & 0xFF);
        return offset + 4;
    }

    /**
     * The int stored at offset 33 caps how much of src is copied to offset 41, and a CRC-32 over
     * bytes 37 up to the end of the payload follows it. Example: cap 10 and a 6-byte src copy into
     * 41..46, checksum 10 bytes from 37 and store the CRC at 47..50, so dest needs 41 + count + 4
     * bytes.
     */
    public static final void appendPayload(byte[] dest, byte[] src) {
        int count = Math.min(readInt(dest, 33), src.length);
        System.arraycopy(src, 0, dest, 41, count);
        writeInt(dest, 41 + count, crc32(dest, 37, count + 4));
    }

    
    /**
     * Built on first use; longs hold the 32-bit values without a sign.
     */
    private static long[] crcTable;

    /**
     * Table for the reflected CRC-32 polynomial 0xEDB88320 used by zip and PNG; the null check
     * makes later calls return at once.
     */
    public static final void initCrcTable() {
        if (crcTable != null) return;
        crcTable = new long[256];
        for (int n = 0; n < 256; n++) {
            long crc = ((long)n) & 0xFFFFFFFFL;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 1) != 0) {
                    crc = 0xEDB88320L ^ (crc >> 1);
                } else {
                    crc >>= 1;
                }
            }
            crcTable[n] = crc & 0xFFFFFFFFL;
        }
    }

    /**
     * crc stays within 32 bits and non-negative, so the signed right shift acts as an unsigned
     * shift; the & 0xFF drops the sign extension of bytes[i].
     */
    private static final long crcUpdate(long crc, byte[] bytes, int offset, int length) {
        initCrcTable();
        for (int i = offset; i < offset + length; i++) {
            int index = ((int) crc ^ bytes[i]) & 0xFF;
            crc = crcTable[index] ^ (crc >> 8);
        }
        return crc;
    }

    /**
     * Starts from all ones and inverts at the end, giving the same value as java.util.zip.CRC32,
     * e.g. 0xCBF43926 for the ASCII digits 1 to 9. The int cast can be negative.
     */
    public static final int crc32(byte[] bytes, int offset, int length) {
        long crc = 0xFFFFFFFFL;
        crc = crcUpdate(crc, bytes, offset, length);
        return (int) (crc ^ 0xFFFFFFFFL);
    }

    /**
     * prepare is called before the sheet's bytes are read, and the bytes are decoded as an encoded
     * image file.
     */
    private static final Image loadImage(int id) {
        SpriteSheet sheet = SpriteSheet.getSheet(id);

        sheet.prepare();
        byte[] data = sheet.data;
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Draws on offscreenGraphics, which is created when the loader screen is entered, so that must
     * happen first; the colour's low 24 bits are zero, giving black.
     */
    public final void drawLoading(int phase, int step, int mode) {
        offscreenGraphics.setColor(-16777216);
        offscreenGraphics.fillRect(0, 0, 240, 320);
        offscreenGraphics.drawImage(loadImage(7340036), 0, 0, 0);
    }

    /**
     * Builds a 240x90 backdrop from source rows 184 to 272, taking every second row so the odd
     * rows keep the black fill as scanlines. The source must be at least 240 wide and 274 tall.
     */
    public final void buildBackdrop(Image image)
    {
        int[] row = new int[240];
        backgroundImage = Image.createImage(240, 90);
        Graphics g = backgroundImage.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 90);
        for(int y = 0; y < 90; y += 2)
        {
            image.getRGB(row, 0, 240, 0, 184 + y, 240, 1);
            for(int x = 0; x < 240; x++)
            {
                int pixel = row[x];
                // Integer luminance with 0.3/0.6/0.1 weights, each term truncated: white gives
                // 76+153+25 = 254.
                int gray = ((pixel & 0xff0000) >> 16) * 3 / 10 + ((pixel & 0xff00) >> 8) * 6 / 10 + (pixel & 0xff) * 1 / 10;
                // The last 30 rows fade linearly, e.g. row 76 is scaled by 14/30.
                if(y > 60) gray = (gray * (90 - y)) / 30;
                // Blue tint: a gray of 254 becomes red 50, green 152 and blue 304, clamped to 255.
                int r = gray * 2 / 10;
                int gr = gray * 6 / 10; if(gr > 255) gr = 255;
                int b = gray * 12 / 10; if(b > 255) b = 255;
                row[x] = ((r << 16) & 0xff0000) | ((gr << 8) & 0xff00) | (b & 0xff);
            }

            g.drawRGB(row, 0, 240, 0, y, 240, 1, false);
        }

    }

    /**
     * The game thread is started only once; actionPending makes the next paint send phase 4
     * (resume) to the top screen.
     */
    public final void showNotify()
    {
        if(gameThread == null)
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
        actionPending = true;
        hidden = false;
    }

    /**
     * Setting hidden first makes paint return and the run loop idle. Screens 9, 11 and 12 get a
     * pause request and screen 33 has its selection set to 1 before the game is paused.
     */
    public final void hideNotify()
    {
        hidden = true;
        if(levelProgress[modeIndex] == 9 || levelProgress[modeIndex] == 11 || levelProgress[modeIndex] == 12)
            pauseRequested = true;
        if(levelProgress[modeIndex] == 33)
            selection = 1;
        wasHidden = true;
        pauseGame();
        flushState();
        flushState();
    }

    /**
     * Each paint sends an optional resume, then update, then draw into the back buffer, and
     * finally copies the back buffer to the real screen with anchor 20 (top-left).
     */
    public final void paint(Graphics graphics)
    {
        // Guards against a second paint while one is in progress, and skips work while the canvas
        // is hidden.
        if(painting || hidden)
            return;
        try
        {
            painting = true;
            try
            {
                if(actionPending)
                    dispatchEvent(modeIndex, levelProgress[modeIndex], 4, null);
                // Counts painted frames.
                currentScreen++;
                setAudioEnabled(true);
                SpriteAnimation.clearAll();
                // Update runs before draw, so a draw always shows the state of the same frame.
                dispatchEvent(modeIndex, levelProgress[modeIndex], 0, null);
            }
            catch(Exception exception) { }
            // Handlers draw through this field, so it must point at the back buffer before the
            // draw phase; the parameter keeps the real screen for the final copy.
            this.graphics = backBuffer;
            try
            {
                // needsRedraw is set by any push, pop or replace during update, so the newly
                // entered screen gets no draw until its own update has run once.
                if(needsRedraw)
                    needsRedraw = false;
                else
                    dispatchEvent(modeIndex, levelProgress[modeIndex], 1, null);
            }
            catch(Exception exception1) { }
            actionPending = false;
        }
        catch(OutOfMemoryError er)
        {
        }
        // Cleared even after an OutOfMemoryError, so the run loop's wait on painting cannot hang.
        painting = false;
        graphics.drawImage(backBuffer2, 0, 0, 20);
    }

    /**
     * Game loop: while hidden it clears and sleeps 100 ms; otherwise at most one frame per 66 ms
     * (about 15 fps), each forced through repaint and serviceRepaints so the frame finishes before
     * timing continues.
     */
    public final void run()
    {
        // The back buffer is made on this thread before running is set.
        backBuffer2 = Image.createImage(240, 320);
        backBuffer = backBuffer2.getGraphics();
        running = true;
        elapsedMillis = System.currentTimeMillis();
        do
        {
            if(!running)
                break;
            if(hidden)
            {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 240, 320);
                try
                {
                    Thread.sleep(100L);
                }
                catch(Exception exception) { }
            } else
            {
                long currentTimeMillis;
                // The assignment inside the test keeps one clock reading for both the delta and
                // lastRepaintTime.
                if((currentTimeMillis = System.currentTimeMillis()) - lastRepaintTime >= 66L)
                {
                    frameDelta = (int)(currentTimeMillis - elapsedMillis);
                    // Floor of 40 ms: on the first frame lastRepaintTime is 0, so the frame runs
                    // at once with a delta near zero that is raised to 40.
                    if(frameDelta < 1000 / 25) frameDelta = 1000 / 25;
                    elapsedMillis = currentTimeMillis;
                    repaint();
                    if(isShown())
                    {
                        // Waits for a paint already in progress before asking for the next one to
                        // be serviced.
                        while(painting)
                        {
                            try
                            {
                                Thread.yield();
                            }
                            catch(Exception exception1) { }
                        }

                        serviceRepaints();
                    }
                    lastRepaintTime = currentTimeMillis;
                    // After about 2000 ms of frame time, roughly 30 frames at 66 ms, the loop
                    // sleeps 45 ms (1000/22) to give the CPU away.
                    if((defaultTimeout -= frameDelta) <= 0)
                    {
                        defaultTimeout = 2000;
                        try
                        {
                            Thread.sleep(1000 / 22);
                        }
                        catch(Exception exception2) { }
                    }
                } else
                {
                    try
                    {
                        Thread.yield();
                    }
                    catch(Exception exception3) { }
                }
                continue;
            }
        } while(true);
    }

    private final void releaseAssets()
    {
        SpriteSheet.releaseAll();
    }

    // phase: 0 update, 1 draw, 2 enter, 3 leave, 4 resume
    private final void dispatchEvent(int index, int mode, int phase, int[] args)
    {
        // Only slots from 0 up to the current top are served; the handler is chosen by the id
        // stored in the slot, not by the mode argument, and ids with no case, such as 7 or 23, do
        // nothing.
        if(index < 0 || index > modeIndex)
            return;
        switch(levelProgress[index])
        {
        case 0: // '\0'
            onSceneEvent(phase, index, args);
            return;

        case 1: // '\001'
            runMainMenu(phase, index, args);
            return;

        case 2: // '\002'
            runOptionsMenu(phase, index, args);
            return;

        case 3: // '\003'
            handleOptionsMenu(phase, index, args);
            return;

        case 4: // '\004'
            handleNameMenu(phase, index, args);
            return;

        case 5: // '\005'
            handleMenuEvent(phase, index, args);
            return;

        case 6: // '\006'
            handleGameLoop(phase, index, args);
            return;

        case 8: // '\b'
            handleMapEvent(phase, index, args);
            return;

        case 9: // '\t'
            runScreenPhase(phase, index, args);
            return;

        case 10: // '\n'
            handleIntroFade(phase, index, args);
            return;

        case 11: // '\013'
            dispatchState(phase, index, args);
            return;

        case 12: // '\f'
            processEvent(phase, index, args);
            return;

        case 13: // '\r'
            processMenu(phase, index, args);
            return;

        case 14: // '\016'
            handleListMenu(phase, index, args);
            return;

        case 15: // '\017'
            handlePageList(phase, index, args);
            return;

        case 16: // '\020'
            handleSlotMenu(phase, index, args);
            return;

        case 17: // '\021'
            handleNameEntry(phase, index, args);
            return;

        case 18: // '\022'
            handleKeyEvent(phase, index, args);
            return;

        case 19: // '\023'
            handleMenuEvent2(phase, index, args);
            return;

        case 20: // '\024'
            updateGameState(phase, index, args);
            return;

        case 21: // '\025'
            handleGameEvent(phase, index, args);
            return;

        case 22: // '\026'
            runPhase(phase, index, args);
            return;

        case 27: // '\033'
            handleMenuEvent3(phase, index, args);
            return;

        case 28: // '\034'
            handleLoadEvent(phase, index, args);
            return;

        case 29: // '\035'
            handleStatusEvent(phase, index, args);
            return;

        case 30: // '\036'
            handleBootEvent(phase, index, args);
            return;

        case 31: // '\037'
            handleTitleEvent(phase, index, args);
            return;

        case 33: // '!'
            handleExitEvent(phase, index, args);
            return;

        case 37: // '%'
            handleNameEvent(phase, index, args);
            return;
        }
    }

    public final void pushScreenById(int screenId)
    {
        pushScreen(screenId, null);
    }

    /**
     * The index is raised before the store; with 8 slots the stack holds the root plus at most 7
     * pushed screens. The new screen gets phase 2 with args.
     */
    private final void pushScreen(int screenId, int[] args)
    {
        levelProgress[++modeIndex] = screenId;
        dispatchEvent(modeIndex, levelProgress[modeIndex], 2, args);
        needsRedraw = true;
    }

    /**
     * Sends leave to the top only when notify is set, then resume to the screen below; needs at
     * least two screens on the stack.
     */
    private final void popScreen(boolean notify)
    {
        if(notify)
            dispatchEvent(modeIndex, levelProgress[modeIndex], 3, null);
        modeIndex--;
        dispatchEvent(modeIndex, levelProgress[modeIndex], 4, null);
        needsRedraw = true;
    }

    /**
     * Leave events go from the top down to slot 1; slot 0 gets none and is kept. Example: stack
     * [0, 31, 5] sends leave to 5 then 31, and pushing id 8 gives [0, 8].
     */
    private final void resetToScreen(int screenId, boolean clearStack, int[] args)
    {
        if(clearStack)
        {
            for(int i = modeIndex; i >= 1; i--)
                dispatchEvent(i, levelProgress[i], 3, null);

        }
        modeIndex = 0;
        pushScreen(screenId, args);
    }

    /**
     * Keeps the depth and overwrites the top id; the loader uses this to swap itself in slot 0 for
     * screen 31.
     */
    private final void replaceScreen(int screenId, boolean exitCurrent, int[] args)
    {
        if(exitCurrent)
            dispatchEvent(modeIndex, levelProgress[modeIndex], 3, null);
        levelProgress[modeIndex] = screenId;
        dispatchEvent(modeIndex, levelProgress[modeIndex], 2, args);
        needsRedraw = true;
    }

    /**
     * Screen id per stack slot; slot 0 starts as 0, which dispatchEvent routes to the startup
     * loader.
     */
    private static int[] levelProgress = new int[8];

    private static int modeIndex = 0;

    /**
     * Set by every stack change so paint skips the draw phase for that frame.
     */
    private boolean needsRedraw = false;

    private static Stack historyStack = new Stack();

    public static String itemNames[];
    public static String descriptions[];
    public static String menuLabels[];
    private static String labelList[];
    public static String itemNames2[];
    public static String labels[];
    private static String titles[];
    private static String buttonLabels2[];
    private static String descriptions2[];

    /**
     * All reads share one cursor in resource 12, so their order must match its layout: 2x3 int
     * arrays of stats, 2x3 of bonuses, then 8 byte arrays. The resource is locked for the reads
     * and unlocked afterwards.
     */
    private final void loadGameData()
    {
        lockResource(12);
        reclaimResources();
        byte[] data = (byte[])getCachedBytes(12);
        int[] position = new int[1];
        itemStats = new int[2][3][];
        for(int i = 0; i < 2; i++)
        {
            for(int j = 0; j < 3; j++)
                itemStats[i][j] = readIntArray(data, position);

        }

        itemBonuses = new int[2][3][];
        for(int i = 0; i < 2; i++)
        {
            for(int j = 0; j < 3; j++)
                itemBonuses[i][j] = readIntArray(data, position);

        }

        characterData = new byte[8][];
        for(int i = 0; i < 8; i++)
            characterData[i] = readByteArray(data, position);

        unlockResource(12);

        reclaimResources();
    }

    public static int itemStats[][][];
    public static int itemBonuses[][][];
    public static byte characterData[][];

    /**
     * Reads resource 15 with one sequential cursor; the byte and int arrays whose results are
     * dropped still have to be read to move the cursor onto the fields that follow.
     */
    public final void loadResources2()
    {
        lockResource(15);
        lockResource(8);
        lockResource(5);
        lockResource(9);
        lockResource(16);
        reclaimResources();
        byte[] data = (byte[])getCachedBytes(15);
        int[] position = new int[1];
        readByteArray(data, position);
        cosTable = readByteArray(data, position);
        readByteArray(data, position);
        chunks = new byte[7][];
        for(byte index = 0; index < 7; index++) {
            chunks[index] = readByteArray(data, position);
        }
        for(byte index = 0; index < 3; index++) {
            readIntArray(data, position);
        }
        byte[][] maxElementsCopy = new byte[7][];
        for(byte index = 0; index < 7; index++) {
            maxElementsCopy[index] = readByteArray(data, position);
        }
        buffer = readByteArray(data, position);

        dataW = readByteArray(data, position);
        dataX = readByteArray(data, position);
        dataY = readByteArray(data, position);
        actionClass = readByteArray(data, position);
        dataZ = readByteArray(data, position);
        animData = readByteArray(data, position);
        dataA = readByteArray(data, position);
        comboIndex = readByteArray(data, position);
        spriteData = readByteArray(data, position);
        cursorTypes = readByteArray(data, position);
        configData = readByteArray(data, position);
        actionCostsA = readByteArray(data, position);
        actionCostsB = readByteArray(data, position);
        actionIds = readByteArray(data, position);
        actionCostsC = readByteArray(data, position);
        byte[][] names;
        // Only the entry count of resource 5 is used; the text comes from getString with group 5
        // in the high 16 bits.
        stringTable = new String[(names = (byte[][])getCachedObject(5)).length];
        for(int i = 0; i < names.length; i++)
            stringTable[i] = new String(getString((long) (0x50000 + i)));
        byte[][] stringData = (byte[][])getCachedObject(9);
        // The string groups take consecutive ids from 0 to 165 (29, 65, 12, 7, 7, 7, 17, 8, 6, 4,
        // 4); the dropped group of 7 keeps later groups on their ids.
        position[0] = 0;
        itemNames = readStringArray(stringData, position, 29);
        descriptions = readStringArray(stringData, position, 65);
        menuLabels = readStringArray(stringData, position, 12);
        itemNames2 = readStringArray(stringData, position, 7);
        readStringArray(stringData, position, 7);

        labelList = readStringArray(stringData, position, 7);
        labels = readStringArray(stringData, position, 17);
        itemNames3 = readStringArray(stringData, position, 8);
        titles = readStringArray(stringData, position, 6);
        buttonLabels2 = readStringArray(stringData, position, 4);
        descriptions2 = readStringArray(stringData, position, 4);
        // Overwrites descriptions from index 38 with "name ($cost)", where the cost is twice the
        // negated comboCosts entry: name "Foo" with cost -25 gives "Foo ($50)". With 65
        // descriptions, comboIndex may hold at most 27 entries.
        for(int i = 0; i < comboIndex.length; i++) {
            descriptions[38 + i] = new StringBuffer().append(itemNames[comboIndex[i]]).append(" ($")
                .append(2 * -comboCosts[comboIndex[i]]).append(")").toString();
        }

        byte[] listData = (byte[])getCachedBytes(16);
        position[0] = 0;
        // Resource 16 holds one length-prefixed array of big-endian shorts.
        sinTable = readShortArray(listData, position);
        unlockResource(16);
        unlockResource(15);
        unlockResource(8);
        unlockResource(5);
        unlockResource(9);
        reclaimResources();
    }

    public static byte[] cosTable;
    public static byte[] chunks[];
    public static byte[] buffer;
    private static byte[] dataA;
    private static byte[] dataW;
    private static byte[] dataX;
    private static byte[] dataY;
    private static byte[] dataZ;
    private static byte[] animData;
    public static byte comboIndex[];

    public String[] itemNames3;
    private short[] sinTable;
    public static byte actionIds[];
    public static byte actionCostsA[];
    public static byte actionCostsB[];
    public static byte actionClass[];
    public static byte actionCostsC[];
    public static byte configData[];
    private static byte[] cursorTypes;
    public static short comboCosts[];
    public static String stringTable[];
    private static byte spriteData[];

    /**
     * Only the low 16 bits of index are kept and group 8 goes in the high half, so index 0x10005
     * fetches id 0x80005.
     */
    public static final String getStringById(int index)
    {
        return getString((long) (0x80000 + (index & 0xffff)));
    }

    /**
     * Startup loader as screen 0. Enter sets up images and picks an intro variant; each update
     * advances loadState by at most one step, and draw shows the splash, intro or loading
     * animation for the current state.
     */
    private final void onSceneEvent(int phase, int index, int[] args)
    {
        if(phase == 0)
        {
            switch(loadState)
            {
            // Runs once: loadState always moves to -1 here, whether or not a locale matches.
            case -2:
                {
                    String property = System.getProperty("microedition.locale");
                    // A missing property gives an empty string, which matches nothing; "de"
                    // becomes "DE" and selects index 4, while "de-DE" matches nothing and stays on
                    // English.
                    String locale = property != null ? property.toUpperCase() : "";
                    loadState = -1;
                    languageCode = languageCodes[0];
                    languageIndex = 0;
                    languageScan = 1;
                    while(languageScan < languageCodes.length)
                    {
                        if(locale.compareTo(languageCodes[languageScan]) == 0)
                        {
                            languageCode = languageCodes[languageScan];
                            languageIndex = languageScan;
                            return;
                        }
                        languageScan++;
                    }
                    return;
                }
            case -1:
                splashTimer -= (long) frameDelta;
                // The splash lasts the 3000 ms set on enter; the timer is then reloaded with 2000
                // so the intro's first step waits 2 s.
                if(splashTimer <= 0L)
                {
                    splashTimer = 2000L;
                    loadState++;
                }
                break;
            case 0:
                splashTimer -= (long) frameDelta;
                if(splashTimer <= 0L)
                {
                    // The intro sprite moves 5 px every 70 ms; from x = -15 it needs 57 steps,
                    // about 4 s, to pass 270.
                    splashTimer = 70L;
                    introSprite.update();
                    introSprite.x += 5;
                    if(introSprite.x > 270)
                        loadState++;
                }
                break;
            // Steps 1 to 7 each do one piece of loading per frame so the loading animation is
            // drawn between heavy steps.
            case 1:
                initEngine();
                releaseAssets();
                // Uses the index chosen in state -2, so language detection must finish before this
                // step.
                loadLanguage(languageIndex);
                lockResource(0);
                reclaimResources();
                loadState++;
                break;
            case 2:
                loadBaseData();
                loadState++;
                break;
            case 3:
                loadSettings();
                initState();
                loadState++;
                break;
            case 4:
                initGame();
                initPending = false;
                loadState++;
                break;
            case 5:
                // The intro sprite is released before menu and game data are loaded.
                introSprite.release();
                introSprite = null;
                loadMenus();
                loadResources2();
                loadState++;
                break;
            case 6:
                loadState++;
                break;
            case 7:
                menuAnimation = new SpriteAnimation(19928480);
                titleStrings = new String[] {getString(0L), getString(1L)};
                loadState++;
                break;
            case 8:
                loadingAnimation.release();
                loadingAnimation = null;
                // Replacing with exitCurrent set sends this screen phase 3, which drops the splash
                // image.
                replaceScreen(31, true, args);
                break;
            default:
                break;
            }
            return;
        }
        if(phase == 1)
        {
            // State -1 shows the splash centred on white; every other state clears to black, and
            // states other than -2 also draw the loading animation.
            if(loadState != -1)
            {
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 240, 320);
                if(loadState != -2)
                    loadingAnimation.draw(graphics);
            } else
            {
                graphics.setColor(-1);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(splashImage, 120, 160, 3);
            }
            switch(loadState)
            {
            case -2:
                return;
            case 0:
                // Uses the black colour set above to fill a 100-pixel band around the intro sprite
                // before drawing it.
                graphics.fillRect(introSprite.x, introSprite.y - 50, 240, 100);
                introSprite.draw(graphics);
                return;
            default:
                if(smallFont != null)
                {
                    // The footer text id 33 is drawn only once smallFont exists.
                    smallFont.drawText(graphics, getString(33L), 120, 310, 0, 1);
                    return;
                }
                break;
            }
        } else
        {
            if(phase == 2)
            {
                // The offscreen image is created once and reused if the loader is entered again.
                if(backgroundImage2 == null)
                {
                    backgroundImage2 = Image.createImage(240, 320);
                    offscreenGraphics = backgroundImage2.getGraphics();
                }
                splashImage = loadImage(19922948);
                splashTimer = 3000L;
                loadingAnimation = new SpriteAnimation(19929392);
                releaseAssets();
                loadingAnimation.x = 120;
                loadingAnimation.y = 160;
                loadingAnimation.setAnimation(0);
                loadingAnimation.update();
                // pick one of eight intro variants; the first four use the first stat set
                int variant = Math.abs(random.nextInt()) % 8;
                // Variants 0-3 use itemStats[0] and 4-7 itemStats[1], so itemStats must be loaded
                // before this screen is entered. part is the variant modulo 4; for parts 2 and 3
                // the third index is part - 1 in the first half and 0 in the second.
                boolean firstHalf = variant < 4;
                int part = variant;
                if(!firstHalf)
                    part -= 4;
                int thirdPart;
                if(!firstHalf)
                    thirdPart = part != 2 && part != 3 ? part : 0;
                else
                    thirdPart = part != 2 && part != 3 ? part : part - 1;
                int[] parts = {itemStats[firstHalf ? 0 : 1][0][part], itemStats[firstHalf ? 0 : 1][1][part], itemStats[firstHalf ? 0 : 1][2][thirdPart]};
                // Frames start from the variant in the other half, then per-variant offsets apply.
                // Variant 6 gives part 2, third index 0, mirrored 2, frames {2, 1, 2} and start
                // frame 7; variant 1 gives frames {5, 5, 5} and start frame 0.
                int mirrored = firstHalf ? variant + 4 : variant - 4;
                int firstOffset = 0;
                switch(variant)
                {
                case 4:
                    firstOffset = -7;
                    break;
                case 7:
                    firstOffset = 1;
                    break;
                default:
                    break;
                }
                int firstFrame = mirrored - firstOffset;
                int secondOffset = 0;
                switch(variant)
                {
                case 4:
                    secondOffset = -6;
                    break;
                case 5:
                    secondOffset = -5;
                    break;
                case 6:
                    secondOffset = 1;
                    break;
                case 7:
                    secondOffset = 3;
                    break;
                default:
                    break;
                }
                int secondFrame = mirrored - secondOffset;
                int thirdOffset = 0;
                switch(variant)
                {
                case 4:
                    thirdOffset = -2;
                    break;
                case 5:
                    thirdOffset = -6;
                    break;
                case 7:
                    thirdOffset = 1;
                    break;
                default:
                    break;
                }
                byte[] frames = {(byte) firstFrame, (byte) secondFrame, (byte) (mirrored - thirdOffset)};
                introSprite = new SpriteAnimation();
                int startFrame;
                switch(variant)
                {
                case 0:
                    startFrame = 6;
                    break;
                case 6:
                    startFrame = 7;
                    break;
                default:
                    startFrame = 0;
                    break;
                }
                introSprite.load(6260, parts, null, frames, startFrame);
                introSprite.setAnimation(4);
                // Starts just off the left edge and walks right during state 0.
                introSprite.x = -15;
                introShown = false;
                introSprite.y = 190;
                releaseAssets();
                // The next update runs locale detection.
                loadState = -2;
                return;
            }
            if(phase == 3)
                splashImage = null;
        }
    }

    public Image backgroundImage;
    /**
     * Clearing it ends the game loop.
     */
    public volatile boolean running;
    /**
     * Volatile because the game thread polls it while paint runs on the UI thread.
     */
    private volatile boolean painting;
    private volatile boolean hidden;
    public static long elapsedMillis = 0L;
    /**
     * Milliseconds since the previous frame, never below 40 while frames run; every timer in this
     * class counts down by it.
     */
    public static int frameDelta = 0;
    public static int currentScreen;
    public static boolean actionPending = false;
    public static boolean pauseRequested = false;
    private Graphics graphics;
    public static Random random = new Random();
    /**
     * Frame time left until the loop's next 45 ms sleep.
     */
    private static int defaultTimeout = 2000;
    private static long lastRepaintTime = 0L;
    private Thread gameThread = null;
    public Graphics backBuffer;
    public Image backBuffer2;
    /**
     * Shared by splash, pause and intro-step timing, in milliseconds.
     */
    public static long splashTimer;
    private static int selection;
    public static boolean introShown;
    /**
     * Loader step from -2 to 8; state 8 leaves the loader.
     */
    private static int loadState;
    private static SpriteAnimation loadingAnimation;
    private int languageScan = 0;
    private static Image splashImage;
    private static SpriteAnimation introSprite;
    private static String[] titleStrings;
    private static int storedValue;
    private static boolean wasHidden;
    private static int storedCount;
    private static int storedOffset;
    private static SpriteAnimation menuAnimation;
    private static int storedIndex;
    private static String pendingLabel;
    private static String[] extraLabels;
    private static int stepCounter;
    public Image backgroundImage2;
    public Graphics offscreenGraphics;
    public static int selectedValue;
    public static int targetValue;
    private static short pendingShort;
    private static String pendingText;
    private static char separatorChar;
    private static SpriteAnimation smallFont;
}
