/*
 * Runs the game as a MIDP canvas. A background thread paces frames and calls repaint, and paint
 * polls input, ticks animations and sends update and draw events to the handler of the state on
 * top of a small stack. Push, pop, swap and replace move that stack and send enter, leave and
 * resume events to the states they touch. It also unpacks resources into shared static tables in a
 * fixed order, and patches image bytes in place: it mirrors rows and recomputes their checksums.
 * showNotify and hideNotify start the thread and pause or resume it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameUtil
        extends Canvas
        implements Runnable, CommandListener {

    /**
     * Set from the loading-menu choice (true only for choice 0) and cleared by boot step 4.
     */
    private static boolean skipTransition;
    private Player[] players = new Player[20];
    public static int lastKeys;
    public static int counter;
    public static int scrollOffset;
    public static int frameCount;
    public static int[] scratchInts = new int[16];
    /**
     * Keeps the run loop alive; run sets it true when it starts, and the loop ends once it becomes
     * false.
     */
    public volatile boolean loopActive;
    /**
     * True while paint executes; paint returns at once if it is re-entered, and run spins until it
     * clears before calling serviceRepaints.
     */
    private volatile boolean running;
    /**
     * Set by hideNotify and cleared by showNotify; while set, run only sleeps and paint returns
     * without doing anything.
     */
    private volatile boolean paused;
    public static long lastFrameTime;
    public static int frameInterval;
    public static int dragAxis;
    public static boolean forceRedraw = false;
    public static boolean gameOverFlag = false;
    private Graphics graphics;
    public static Random random = new Random();
    /**
     * Millisecond countdown drained by each frame delta; when it reaches zero, run sleeps 45 ms
     * and resets it to 2000.
     */
    private static int frameDelay = 2000;
    /**
     * Time of the last frame; run starts no new frame until 75 ms after it.
     */
    private static long lastPaintTime = 0L;
    public Thread gameThread = null;
    private String statusText = null;
    /**
     * State ids by depth, with the bottom at index 0 and stackTop pointing at the current top;
     * eight slots allow seven states above the base.
     */
    private static int[] stateIds = new int[8];
    private static int stackTop = 0;
    /**
     * Set by every stack change so that the paint in which the change happened skips its draw
     * event once.
     */
    private boolean exitRequested = false;
    public static String[] categoryNames;
    public static String[] labels;
    public static byte[] blockSizes;
    public static int[][][] mapLayers;
    public static int[][][] frames;
    public static byte[][] dataTables;
    public static String[] levelNames;
    public static String[] dayNames;
    public static byte[][] cellData;
    public static byte[][] animData;
    public static byte[] dataBlob2;
    public static String[] fieldNames;
    private static byte[] costs2;
    private static byte[] textOffsets;
    private static byte[] indexMap;
    private static String[] hintTexts;
    public static byte[] blob;
    private static byte[] offsets;
    private static byte[] levelCaps;
    private static String[] hints;
    private static String[] bonusNames;
    public static byte[] charCodes;
    private static int cursor;
    public static boolean menuReady;
    private static int introStep;
    private static Animation backdrop;
    private static String menuTitle;
    private static String[] menuItems;
    public static String[] helpLines;
    private static boolean needsRedraw;
    private static boolean flagE;
    private static int fadeTimer;
    private static Animation iconSheet;
    private static boolean flagF = false;
    private static boolean flagH = false;
    private static String title2;
    private static byte[] bufF;
    public static short[] shortTable;
    private static boolean taggedOnly;
    private static String editValue;
    private static boolean editing;
    private static boolean isSoundOn;
    private static boolean exploring = false;
    public Image background;
    public Graphics screenGraphics;
    private static boolean busy;
    public int dirtyCounter;
    public static int currentLevel2;
    public static int cursorX;
    public static int cursorY;
    public static int cursorWidth;
    public static int cursorHeight;
    public static byte[] introBytes;
    public static byte[] endingBytes;
    public static byte[] creditsBytes;
    public static byte[] menuBytes;
    private static boolean firstFrame2;
    public static byte[] mapBytes;
    public String[] langNames;
    private static int drawnCursor;
    public static boolean allied;
    private static boolean dirty3 = false;
    public static Font font;
    public static Actor[] sortedUnits;
    public static Command cmdOk;
    public static Command backCommand;
    public static Command cmdSelect;
    public static Command okCommand;
    public static Command backCommand2;
    private static int lastCommandA;
    private static int lastCommandB;
    private static Animation textFont;

    /**
     * Copies the payload into dst at offset 41, clipped to the smaller of the length read at
     * offset 33 and src.length. It then stores a CRC-32 of the copyLen + 4 bytes starting at
     * offset 37 just after the copied bytes; for a length of 100 and a 60-byte src, 60 bytes are
     * copied, the CRC covers 64 bytes and lands at offset 101.
     */
    public static final void packChunk(byte[] dst, byte[] src) {
        int copyLen = Math.min(readInt(dst, 33), src.length);
        System.arraycopy(src, 0, dst, 41, copyLen);
        writeInt(dst, 41 + copyLen, crc32(dst, 37, copyLen + 4));
    }

    /**
     * Walks the chunks in place and reads sizes from the header chunk. Row stride is width *
     * bitDepth / 8 + 1, counting the filter byte, so width 16 at depth 4 gives 9 bytes per row.
     * Any read error or truncated data ends the method silently, leaving whatever was already
     * rewritten.
     */
    public static final void decodePng(byte[] data, int filterMode) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int height = 0;
            int bpp = 0;
            int nibbleMode = 0;
            // Skips the 8-byte PNG signature.
            in.skip(8L);
            while (true) {
                int chunkLen = in.readInt();
                int chunkType = in.readInt();
                switch (chunkType) {
                    case 1229472850: {
                        // IHDR
                        int width = in.readInt();
                        height = in.readInt();
                        byte bitDepth = in.readByte();
                        // The colour type byte is read and ignored; the 3 skipped bytes are
                        // compression, filter and interlace, so the header's 13 bytes are fully
                        // consumed.
                        in.readByte();
                        bpp = width * bitDepth / 8 + 1;
                        nibbleMode = bitDepth == 4 ? 1 : 0;
                        in.skip(3L);
                        break;
                    }
                    case 1229209940: {
                        // IDAT: rows follow the zlib and stored-block headers
                        int idatStart = data.length - in.available() - 4;
                        // 4 type bytes, 2 zlib header bytes and 5 stored-block header bytes make
                        // 11, which assumes the pixels sit uncompressed in one stored block.
                        int startX = idatStart + 11;
                        // Number of byte swaps per row: (bpp - 1) / 2 pixel bytes, leaving a
                        // middle byte in place (at depth 4 only its nibbles swap) when the count
                        // is odd; bpp 9 gives 8 data bytes and 4 swaps.
                        int half = bpp - 1 >> 1;
                        // The stream only needs to pass the chunk; every edit goes straight into
                        // the data array.
                        in.skip(chunkLen);
                        for (int y = 0; y < height; ++y) {
                            if (filterMode == 1) {
                                // mirror the row, skipping its filter byte
                                int rightPtr = startX + bpp - 1;
                                int leftPtr = startX + 1;
                                for (int x = 0; x < half; ++x) {
                                    byte rightByte = data[rightPtr];
                                    byte leftByte = data[leftPtr];
                                    // At depth 4 each byte holds two pixels, so the nibbles are
                                    // swapped too to reverse pixel order inside the byte, turning
                                    // 0x12 into 0x21.
                                    data[leftPtr++] = nibbleMode != 0
                                            ? (byte) (((rightByte & 15) << 4) | ((rightByte & 240) >> 4))
                                            : rightByte;
                                    data[rightPtr--] = nibbleMode != 0
                                            ? (byte) (((leftByte & 15) << 4) | ((leftByte & 240) >> 4))
                                            : leftByte;
                                }
                                if (nibbleMode != 0 && leftPtr == rightPtr)
                                    data[leftPtr] = (byte) (((data[leftPtr] & 15) << 4) | ((data[leftPtr] & 240) >> 4));
                            }
                            // Advances on every row whatever the filterMode, so startX ends just
                            // past the pixel data, where the Adler-32 is stored.
                            startX += bpp;
                        }
                        int pixelLen = bpp * height;
                        // rewrite the Adler-32 of the pixel data, then the chunk CRC
                        writeInt(data, writeInt(data, startX, (int) adler32(1L, data, startX - pixelLen, pixelLen)),
                                crc32(data, idatStart, chunkLen + 4));
                        break;
                    }
                    case 1229278788:
                        // IEND
                        return;
                    default:
                        in.skip(chunkLen);
                }
                // Passes the 4-byte CRC that ends every chunk, after the case has consumed or
                // skipped the chunk data.
                in.skip(4L);
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Needs load() to fill the sheet's bytes before the image is built from the whole array.
     */
    private static Image loadImage(int slot) {
        SpriteSheet s = SpriteSheet.get(slot);
        s.load();
        byte[] b = s.bytes;
        return Image.createImage(b, 0, b.length);
    }

    /**
     * Starts the game thread only on the first show. forceRedraw makes the next paint send a
     * resume event to the top state.
     */
    public final void showNotify() {
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
        forceRedraw = true;
        this.paused = false;
    }

    /**
     * Game-over is flagged when the top state is 9, 11 or 12. The redraw flags are reset so that
     * screens repaint fully on return, and held keys and sounds are cleared.
     */
    public final void hideNotify() {
        this.paused = true;
        if (stateIds[stackTop] == 9
                || stateIds[stackTop] == 11
                || stateIds[stackTop] == 12) {
            gameOverFlag = true;
        }
        flagH = true;
        needsRedraw = true;
        flagE = true;
        flagF = false;
        lastCommandA = -1;
        lastCommandB = -1;
        firstFrame2 = true;
        dirty3 = true;
        clearKeys();
        stopAllSounds();
        stopAllSounds();
    }

    /**
     * Each frame runs in order: a resume event if forced, key polling and animation ticks, the
     * update event 0, then the draw event 1 on the frame's Graphics. Exceptions from handlers are
     * swallowed so one failure doesn't stop the frame loop.
     */
    public final void paint(Graphics g) {
        if (g == null) {
            System.out.println("Graphics == null in paint!!");
            return;
        }
        // Returns while paused or when a paint is already in progress.
        if (this.running || this.paused) {
            return;
        }
        try {
            this.running = true;
            try {
                if (forceRedraw) {
                    dispatchEvent(stackTop, stateIds[stackTop], 4, null);
                }
                ++dragAxis;
                pollKeys(true);
                Animation.tickAll();
                dispatchEvent(stackTop, stateIds[stackTop], 0, null);
            } catch (Exception ex) {
            }
            this.graphics = g;
            try {
                // A stack change during the update step leaves the new top with only its enter
                // event, so this frame's draw is skipped and the flag is consumed.
                if (this.exitRequested) {
                    this.exitRequested = false;
                } else {
                    dispatchEvent(stackTop, stateIds[stackTop], 1, null);
                }
            } catch (Exception ex2) {
            }
            forceRedraw = false;
        } catch (OutOfMemoryError oom) {
        }
        this.running = false;
    }

    public final void run() {
        this.loopActive = true;
        lastFrameTime = System.currentTimeMillis();
        while (this.loopActive) {
            if (this.paused) {
                try {
                    Thread.sleep(2L);
                } catch (Exception ex) {
                }
                continue;
            }
            long now = System.currentTimeMillis();
            // Limits frames to one per 75 ms, yielding instead of sleeping while waiting.
            if (now - lastPaintTime < 75L) {
                try {
                    Thread.yield();
                } catch (Exception ex2) {
                }
                continue;
            }
            // The time between frames is floored at 40 ms, so frameInterval is never below 40.
            frameInterval = (int) (now - lastFrameTime);
            if (frameInterval < 40) {
                frameInterval = 40;
            }
            lastFrameTime = now;
            repaint();
            if (isShown()) {
                // Waits for any paint in progress before forcing the queued repaint through.
                while (this.running) {
                    try {
                        Thread.yield();
                    } catch (Exception ex3) {
                    }
                }
                serviceRepaints();
            }
            lastPaintTime = now;
            // About every 2000 ms of accumulated frame time, the thread sleeps 45 ms to give other
            // threads a longer slice.
            frameDelay -= frameInterval;
            if (frameDelay <= 0) {
                frameDelay = 2000;
                try {
                    Thread.sleep(45L);
                } catch (Exception ex4) {
                }
            }
            Thread.yield();
        }
    }

    /**
     * Reads at most 512 characters of the manifest and returns the trimmed value of the version
     * attribute, or null when the read fails, nothing is read, the key is absent or the value is
     * empty. The key is matched only after a newline, so it is not found on the first line.
     */
    private String readManifestVersion() {
        InputStreamReader reader = new InputStreamReader(this.getClass().getResourceAsStream("/META-INF/MANIFEST.MF"));
        char[] manifestBuf = new char[512];
        int len = 0;
        int bytesRead;
        try {
            bytesRead = reader.read(manifestBuf, 0, 512);
            reader.close();
            len = bytesRead;
        } catch (Exception e) {
            return null;
        }
        if (bytesRead == 0) {
            return null;
        }
        String manifestStr = new String(manifestBuf, 0, len);
        int keyPos = 0;
        int valStart = 0;
        keyPos = manifestStr.indexOf("\nMIDlet-Version:");
        if (keyPos < 0) {
            return null;
        }
        // Skips the newline, the 14-character key and the colon, 16 characters in all, to land on
        // the value.
        valStart = keyPos + 2 + "MIDlet-Version".length();
        if (valStart >= len) {
            return null;
        }
        int valEnd = manifestStr.indexOf('\n', valStart);
        if (valEnd < 0) {
            valEnd = len - 1;
        }
        while (valStart < len && manifestStr.charAt(valStart) == ' ') {
            ++valStart;
        }
        // Walks back over trailing spaces and line-end characters to the last kept character.
        while (valEnd > 0) {
            char c = manifestStr.charAt(valEnd);
            if (c != '\n' && c != '\r' && c != ' ') {
                break;
            }
            --valEnd;
        }
        // Turns the inclusive end into the exclusive bound that substring expects.
        ++valEnd;
        if (valStart > valEnd) {
            return null;
        }
        return manifestStr.substring(valStart, valEnd);
    }

    private void resetSprites() {
        SpriteSheet.reset();
    }

    /**
     * Chooses the handler from the state stored at stackDepth; the state argument plays no part in
     * the choice. Events are 0 update, 1 draw, 2 enter, 3 leave and 4 resume. Depths outside
     * 0..stackTop and unlisted states are ignored.
     */
    private void dispatchEvent(int stackDepth, int state, int event, int[] args) {
        if (stackDepth < 0 || stackDepth > stackTop) {
            return;
        }
        switch (stateIds[stackDepth]) {
            case 0:
                onBootEvent(event, stackDepth, args);
                break;
            case 1:
                onState1(event, stackDepth, args);
                break;
            case 2:
                onState2(event, stackDepth, args);
                break;
            case 3:
                onState3(event, stackDepth, args);
                break;
            case 4:
                onState4(event, stackDepth, args);
                break;
            case 5:
                onState5(event, stackDepth, args);
                break;
            case 6:
                onState6(event, stackDepth, args);
                break;
            case 9:
                onState9(event, stackDepth, args);
                break;
            case 10:
                onState10(event, stackDepth, args);
                break;
            case 11:
                onState11(event, stackDepth, args);
                break;
            case 12:
                onState12(event, stackDepth, args);
                break;
            case 13:
                onState13(event, stackDepth, args);
                break;
            case 14:
                onState14(event, stackDepth, args);
                break;
            case 15:
                onState15(event, stackDepth, args);
                break;
            case 16:
                onState16(event, stackDepth, args);
                break;
            case 17:
                onState17(event, stackDepth, args);
                break;
            case 27:
                onState27(event, stackDepth, args);
                break;
            case 29:
                onState29(event, stackDepth, args);
                break;
            case 30:
                onState30(event, stackDepth, args);
                break;
            case 31:
                onLoadEvent(event, stackDepth, args);
                break;
            case 33:
                onState33(event, stackDepth, args);
                break;
            case 36:
                onState36(event, stackDepth, args);
                break;
        }
    }

    public final void pushScene(int state) {
        pushState(state, null);
    }

    /**
     * The new top receives enter along with args; paint's next draw is skipped through
     * exitRequested.
     */
    private void pushState(int state, int[] args) {
        stateIds[++stackTop] = state;
        dispatchEvent(stackTop, stateIds[stackTop], 2, args);
        this.exitRequested = true;
    }

    /**
     * The leave event is optional; the state exposed below then always receives resume.
     */
    private void popState(boolean teardown) {
        if (teardown) {
            dispatchEvent(stackTop, stateIds[stackTop], 3, null);
        }
        --stackTop;
        dispatchEvent(stackTop, stateIds[stackTop], 4, null);
        this.exitRequested = true;
    }

    /**
     * States from the top down to index 1 receive leave, top first, and the base at index 0 never
     * does. The new state is then pushed to index 1.
     */
    private void replaceStack(int state, boolean teardown, int[] args) {
        if (teardown) {
            for (int i = stackTop; i >= 1; --i) {
                dispatchEvent(i, stateIds[i], 3, null);
            }
        }
        stackTop = 0;
        pushState(state, args);
    }

    /**
     * Replaces the top in place, so the state below never gets a resume event.
     */
    private void swapTop(int state, boolean teardown, int[] args) {
        if (teardown) {
            dispatchEvent(stackTop, stateIds[stackTop], 3, null);
        }
        stateIds[stackTop] = state;
        dispatchEvent(stackTop, stateIds[stackTop], 2, args);
        this.exitRequested = true;
    }

    /**
     * Resources are acquired, cached, read and then released and recached. One shared cursor runs
     * through the blob, so reads must keep this order: 6 int arrays for mapLayers, then 6 for
     * frames, then 8 byte arrays.
     */
    private void loadTables() {
        acquire(12);
        reloadCache();
        byte[] data = getCachedBytes(12);
        int[] cursor = new int[1];
        mapLayers = new int[2][3][];
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 3; ++j) {
                mapLayers[i][j] = readIntArray(data, cursor);
            }
        }
        frames = new int[2][3][];
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 3; ++j) {
                frames[i][j] = readIntArray(data, cursor);
            }
        }
        dataTables = new byte[8][];
        for (int i = 0; i < 8; ++i) {
            dataTables[i] = readByteArray(data, cursor);
        }
        release(12);
        reloadCache();
    }

    /**
     * Reads four cached resources in a fixed order that must match their layout. Entries read
     * without being stored still advance pos and keep later fields aligned.
     */
    public final void loadData() {
        acquire(14);
        acquire(8);
        acquire(3);
        acquire(9);
        reloadCache();
        byte[] data = getCachedBytes(14);
        int[] pos = new int[1];
        readByteArray(data, pos);
        blockSizes = readByteArray(data, pos);
        animData = new byte[7][];
        for (char i = 0; i < 7; ++i) {
            animData[i] = readByteArray(data, pos);
        }
        for (char i = 0; i < 3; ++i) {
            readIntArray(data, pos);
        }
        Actor.animTables = new byte[7][];
        for (char i = 0; i < 7; ++i) {
            Actor.animTables[i] = readByteArray(data, pos);
        }
        dataBlob2 = readByteArray(data, pos);
        costs2 = readByteArray(data, pos);
        textOffsets = readByteArray(data, pos);
        indexMap = readByteArray(data, pos);
        blob = readByteArray(data, pos);
        offsets = readByteArray(data, pos);
        readByteArray(data, pos);
        levelCaps = readByteArray(data, pos);
        charCodes = readByteArray(data, pos);
        readByteArray(data, pos);
        bufF = readByteArray(data, pos);
        mapBytes = readByteArray(data, pos);
        introBytes = readByteArray(data, pos);
        endingBytes = readByteArray(data, pos);
        creditsBytes = readByteArray(data, pos);
        menuBytes = readByteArray(data, pos);
        cellData = (byte[][])getCachedObject(8);
        byte[][] labelData = (byte[][])getCachedObject(3);
        labels = new String[labelData.length];
        for (int i = 0; i < labelData.length; ++i) {
            labels[i] = new String(labelData[i]);
        }
        byte[][] strArrays = (byte[][])getCachedObject(9);
        // Resets the cursor for the string resource; each count must match the stored layout.
        pos[0] = 0;
        categoryNames = readStringArray(strArrays, pos, 27);
        fieldNames = readStringArray(strArrays, pos, 65);
        levelNames = readStringArray(strArrays, pos, 12);
        dayNames = readStringArray(strArrays, pos, 7);
        readStringArray(strArrays, pos, 7);
        bonusNames = readStringArray(strArrays, pos, 8);
        helpLines = readStringArray(strArrays, pos, 17);
        langNames = readStringArray(strArrays, pos, 9);
        hints = readStringArray(strArrays, pos, 6);
        hintTexts = readStringArray(strArrays, pos, 4);
        // Overwrites fieldNames from index 38, one entry per charCodes code, as a category name
        // plus twice the negated shortTable value. A shortTable value of -5 gives "($10)". With 65
        // field names, charCodes can hold at most 27 entries, and shortTable must already be
        // filled.
        for (int i = 0; i < charCodes.length; ++i) {
            fieldNames[38 + i] = new StringBuffer().append(categoryNames[charCodes[i]])
                    .append("($").append(2 * -shortTable[charCodes[i]]).append(")").toString();
        }
        release(14);
        release(8);
        release(3);
        release(9);
        reloadCache();
    }

    /**
     * Only the low 16 bits of index select the cell.
     */
    public static final String getString(int index) {
        byte[] bytes = cellData[index & 65535];
        return new String(bytes);
    }

    /**
     * Enter builds the offscreen image and the backdrop animation. Each update then advances one
     * step, so loading is spread across frames while the backdrop keeps being drawn. Step 7 relies
     * on bonusNames loaded in step 5. Step 8 drops the backdrop and swaps the top to state 31.
     */
    private void onBootEvent(int event, int stackDepth, int[] args) {
        if (event == 0) {
            switch (introStep) {
                case 0:
                    ++introStep;
                    return;
                case 1:
                    initSession();
                    resetSprites();
                    acquire(0);
                    reloadCache();
                    ++introStep;
                    return;
                case 2:
                    initColors();
                    ++introStep;
                    return;
                case 3:
                    initPlayers();
                    ++introStep;
                    return;
                case 4:
                    skipTransition = false;
                    ++introStep;
                    return;
                case 5:
                    loadSounds();
                    loadData();
                    ++introStep;
                    return;
                case 6:
                    ++introStep;
                    return;
                case 7:
                    iconSheet = new Animation(6291460);
                    menuItems = new String[]{getCachedString(0), getCachedString(1)};
                    // Commands are created only once, even if boot runs again.
                    if (cmdOk == null) {
                        cmdOk = new Command("", 1, 1);
                        new Command(" ", 1, 1);
                        backCommand = new Command(bonusNames[0], 1, 1);
                        cmdSelect = new Command(bonusNames[2], 1, 1);
                        okCommand = new Command(bonusNames[1], 1, 1);
                        backCommand2 = new Command(bonusNames[7], 1, 1);
                    }
                    ++introStep;
                    return;
                case 8:
                    backdrop.dispose();
                    backdrop = null;
                    swapTop(31, true, args);
                    return;
                default:
            }
        } else {
            if (event == 1) {
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 128, 128);
                backdrop.draw(graphics);
                return;
            }
            if (event == 2) {
                if (background == null) {
                    background = Image.createImage(128, 128);
                    screenGraphics = background.getGraphics();
                }
                backdrop = new Animation(13631492);
                resetSprites();
                backdrop.originX = 64;
                backdrop.originY = 64;
                backdrop.setSequence(0);
                backdrop.update();
                resetSprites();
                introStep = 0;
                return;
            }
            // On leave, the manifest version is kept as statusText.
            if (event == 3) {
                statusText = readManifestVersion();
            }
        }
    }

    /**
     * Replaces Actor.dirBits with a fresh four-entry table.
     */
    public final void initColors() {
        Actor.dirBits = null;
        Actor.dirBits = new int[4];
        Actor.dirBits[0] = 524352;
        Actor.dirBits[1] = 131076;
        Actor.dirBits[2] = 262160;
        Actor.dirBits[3] = 1048832;
    }

    /**
     * Handles state 31, a two-item menu. Only the top state reads input. A choice sets
     * skipTransition and menuReady, and the swap to state 1 happens on the following update, so
     * one draw shows the loading text first.
     */
    private void onLoadEvent(int event, int stackDepth, int[] args) {
        if (event == 0) {
            if (stackDepth == stackTop) {
                int choice = handleMenuInput(menuItems.length);
                if (menuReady) {
                    swapTop(1, true, args);
                }
                if (choice >= 0) {
                    skipTransition = (choice == 0);
                    menuReady = true;
                }
            }
        } else if (event == 1) {
            // Draw precedence: loading text once a choice is made, otherwise the full dialog when
            // flagged, otherwise only the option list when the cursor has moved.
            if (menuReady) {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
                updateCommands(textFont, -1, -1);
                textFont.drawString(graphics, new StringBuffer()
                        .append(getCachedString(27))
                        .append("...")
                        .toString(),
                        64, 64, 12, 1);
            } else if (needsRedraw) {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
                drawDialog(menuTitle, menuItems, cursor, -1, 49, -1, 0, false);
                updateCommands(textFont, -1, 0);
                needsRedraw = false;
            } else if (cursor != drawnCursor) {
                drawOptions(menuItems, cursor);
                drawnCursor = cursor;
            }
        } else if (event == 2) {
            menuTitle = getCachedString(14);
            cursor = 0;
            drawnCursor = -1;
            menuReady = false;
            needsRedraw = true;
        }
    }
}
