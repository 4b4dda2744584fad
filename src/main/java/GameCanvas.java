/*
 * Holds the game's shared static state and builds each isometric room. loadMapStep parses a packed
 * map resource over successive calls: it draws the room frame into an offscreen image, creates one
 * SpriteAnimation per obstacle and writes each sprite's index into collisionGrid. pixelToCell, isCellFree,
 * findFloorLevel and selectInteraction read that grid to turn screen points into cells, test
 * whether a cell is free, pick draw layers and build levelScript from a tap. layoutActors re-sorts
 * the actors and gives each one a layer relative to the sprites. Static helpers run the game clock
 * through calendar, deadline and currentDate and format it for display, and lookupSin serves sine
 * and cosine in degrees from a quarter-wave table.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
    public static GameScreen instance;
    private static String[][] texts;
    private static String[] languageCodes = {"EN", "BG", "HR", "CS", "DE", "EL", "HE", "HU", "RO", "SR", "SK", "SL", "TR"};
    private static String[] textFilePrefixes = {"Basics_", "Bio_", "CharacterInfo_", "Credits", "Help_", "LocationInfo_",
            "MiniGame_Instructions_", "NewGame_", "SmsMessageTemplates_", "TextMapping_"};
    private static boolean musicOn;
    private static boolean ready;
    public static int mode;
    public static int subMode;
    public static int selection;
    private static StringBuffer textBuffer;
    private static int lineCount;
    private static String[] lines;
    private static long lastTick;
    private static long[] timers;
    public static int frame = 0;
    public static int keys;
    public static boolean paused = false;
    private Graphics graphics;
    public static Random random = new Random();
    /**
     * Resource ids of the maps; loadMapStep picks one by index and records that index in
     * activeIndex.
     */
    public static short[] resourceIds = {20, 21, 22, 23, 24, 25, 26};
    public static String[] labels;
    public static byte[] cosTable;
    public static int[][][] layouts;
    public static String[] menuLabels;
    public static String[] itemNames2;
    public static byte[][] chunks;
    public static byte[] flagsData;
    public static long startTime;
    private static int loadCounter;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static SpriteAnimation buttonPanel;
    private static String message;
    public static short[] indexTable;
    public static short[] offsetTable;
    public static short[][] pairTable;
    public static short[][] rangeTable;
    private static String[] resourceNames;
    private static int scrollPos;
    private static int scrollTarget = 0;
    private static short textSpeed;
    public Image bufferImage;
    public Graphics offscreenGraphics;
    public static boolean skipNextLoad;
    public static int currentChapter;
    public static int fadeLevel2;
    private static boolean finished;
    private static GameData displayHost;
    private static char separatorChar;
    public static boolean hardMode2;
    private static boolean dirtyFlag2 = false;
    public static boolean dismissed;
    /**
     * Sized by loadMapStep to hold every GameData.all entry; sortActors orders its first actorCount
     * entries by descending posY.
     */
    public static GameData[] actors;
    public static int actorCount;
    /**
     * Indexed [row][column]; -1 marks an empty cell, and any other value is the index in actors2
     * of the sprite covering that cell.
     */
    public static byte[][] collisionGrid;
    public static byte[][] spriteTypes;
    public static byte[][] spriteData2;
    /**
     * One SpriteAnimation per map obstacle, in file order; sprite i gets layer (i << 4) + 16, so sprite 2
     * draws at layer 48.
     */
    public static SpriteAnimation[] actors2;
    /**
     * Built by selectInteraction: byte 0 is an action type (0 for an actor), byte 1 is 0 for an
     * actor target or 1 for a sprite target, byte 2 is the actor kind or the sprite index, and the
     * script arguments follow.
     */
    public static byte[] levelScript;
    public static int mapCols;
    public static int mapRows;
    public static int baseX;
    public static int baseY;
    public static int activeIndex;
    public static byte[] mapData;
    public static int readPos;
    public static boolean compressed;
    public static boolean layoutDirty;
    public static int slotMask;
    private static boolean alertShown;
    /**
     * Pairs of (column offset, row offset) that selectInteraction tries in order around a tapped
     * cell; the first matching sprite wins.
     */
    public static byte[] neighbourOffsets;
    /**
     * Colour for each frame surface; a non-null entry at the same index in frameImages is drawn
     * instead.
     */
    private static int[] frameColors;
    private static Image[] frameImages;
    public static Calendar calendar;
    public static Date currentDate;
    /**
     * Current game time in milliseconds; setTimeOfDay, setDate and addTime keep it equal to
     * currentDate, and timeAt measures offsets from it.
     */
    public static long deadline;
    /**
     * Scratch calendar for getCalendarField, so reading some other time never changes calendar.
     */
    public static Calendar tmpCalendar;
    public static Date tmpDate;
    private static StringBuffer padBuffer;
    private short[] sinTable;
    private static SpriteAnimation smallFont;

    // Loads the map one step at a time; returns true once loading has finished.
    private final boolean loadMapStep(int index, int step) {
        int i;
        // Step 0 reads the header: unsigned bytes for columns, rows and the screen origin, then
        // two bytes that normally set fadeLevel2 and currentChapter.
        if (step == 0) {
            activeIndex = index;
            slotMask = 0;
            // The resource is opened, copied into mapData and closed at once; every later step
            // parses that byte array through readPos.
            openResource(resourceIds[index]);
            flushMemory();
            mapData = (byte[]) getResource(resourceIds[index]);
            closeResource(resourceIds[index]);
            readPos = 0;
            mapCols = mapData[readPos++] & 255;
            mapRows = mapData[readPos++] & 255;
            baseX = mapData[readPos++] & 255;
            baseY = mapData[readPos++] & 255;
            // A dismissed or skipped load fixes both values at 5 and steps over the two bytes;
            // skipNextLoad is cleared here, so it affects one load only.
            if (dismissed || skipNextLoad) {
                fadeLevel2 = 5;
                currentChapter = 5;
                readPos += 2;
                skipNextLoad = false;
            } else {
                // compressed keeps the previous values for this one load; it is cleared on every
                // load that is not skipped.
                if (!compressed) {
                    fadeLevel2 = mapData[readPos++] & 255;
                    currentChapter = mapData[readPos++] & 255;
                } else {
                    readPos += 2;
                }
                compressed = false;
            }
        } else if (step == 1) {
            // Three frame surfaces, each a marker byte plus a four-byte value: marker 0 makes the
            // value a colour, otherwise it goes to loadImage. readPos moves 4 either way, so each
            // entry takes 5 bytes.
            for (i = 0; i < 3; i++) {
                byte v;
                if ((v = (byte) readByte(mapData, readPos++)) == 0) {
                    frameColors[i] = readInt(mapData, readPos);
                    frameImages[i] = null;
                } else {
                    frameImages[i] = loadImage(readInt(mapData, readPos));
                }
                readPos += 4;
            }
            // Every cell is set to -1 before any sprite is read, because the sprite steps only
            // write the cells they cover.
            collisionGrid = new byte[mapRows][mapCols];
            for (i = 0; i < collisionGrid.length; i++) {
                for (int j = 0; j < collisionGrid[i].length; j++) {
                    collisionGrid[i][j] = (byte) -1;
                }
            }
        } else if (step == 2) {
            // The y offset makes y + 6 + 64 + 2, the floor top used by drawFrame, land on baseY.
            // The sprite count read next decides how many sprite steps follow.
            drawFrame(offscreenGraphics, baseX, baseY - 64 - 2 - 6, mapRows, mapCols);
            actors2 = new SpriteAnimation[readByte(mapData, readPos++)];
        } else if (step >= 3 && step < 3 + actors2.length) {
            i = step - 3;
            actors2[i] = new SpriteAnimation();
            SpriteAnimation la;
            readPos = (la = actors2[i]).read(mapData, readPos);
            la.layer = (i << 4) + 16;
            // A nonzero byte paints a frame id into the offscreen image and sets flag 512; the
            // value 1 also sets flag 1 and resets the sprite.
            byte v = mapData[readPos++];
            la.setFlag(512, v != (byte) 0);
            if (v != (byte) 0) {
                int id = mapData[readPos++] & 255;
                la.paintFrame(offscreenGraphics, id, la.width, la.height, (la.hasFlag(32) ? 1 : 0) + (la.hasFlag(64) ? 2 : 0));
                if (v == (byte) 1) {
                    la.setFlag(1, true);
                    la.reset();
                }
            }
            la.category = mapData[readPos++];
            la.subCategory = mapData[readPos++];
            la.variant = mapData[readPos++];
            v = mapData[readPos++];
            // Optional script: a type byte and cosTable[type] argument bytes, stored with the type
            // at index 0 and the arguments after it.
            if (v != (byte) 0) {
                int type = mapData[readPos++];
                byte[] buf;
                (buf = new byte[1 + cosTable[type]])[0] = (byte) type;
                for (int k = 1; k < buf.length; k++) {
                    buf[k] = mapData[readPos++];
                }
                la.script = buf;
            }
            // Flag 256 makes this sprite's cells count as blocked in isCellFree.
            la.setFlag(256, readByte(mapData, readPos++) != 0);
            la.bounds = new byte[4];
            la.bounds[0] = mapData[readPos++];
            la.bounds[1] = mapData[readPos++];
            la.bounds[2] = mapData[readPos++];
            la.bounds[3] = mapData[readPos++];
            // bounds gives column, row, width and height in cells. Every covered cell takes this
            // sprite's index, so where sprites overlap the later one wins.
            int tx = la.bounds[0] & 255;
            int ty = la.bounds[1] & 255;
            int tw = la.bounds[2] & 255;
            int th = la.bounds[3] & 255;
            for (int y = 0; y < th; y++) {
                for (int x = 0; x < tw; x++) {
                    collisionGrid[ty + y][tx + x] = (byte) i;
                }
            }
        } else {
            // Final step: a count v of entries, each a length byte b, one type byte and b * 3 data
            // bytes, stored in spriteTypes and spriteData2.
            byte v;
            spriteData2 = new byte[v = (byte) readByte(mapData, readPos++)][];
            spriteTypes = new byte[v][1];
            for (int i3 = 0; i3 < v; i3++) {
                int i4;
                byte b = (byte) readByte(mapData, readPos++);
                for (int i5 = 0; i5 < 1; i5++) {
                    spriteTypes[i3][i5] = (byte) readByte(mapData, readPos++);
                }
                spriteData2[i3] = new byte[(i4 = b) * 3];
                for (int j2 = 0; j2 < spriteData2[i3].length; j2++) {
                    spriteData2[i3][j2] = (byte) readByte(mapData, readPos++);
                }
            }
            closeResource(resourceIds[index]);
            flushMemory();
            // Each non-player actor gets behaviour i % v, so with v = 3 actors 0 to 5 get 0, 1, 2,
            // 0, 1, 2; when v is 0 no behaviour is assigned.
            actors = new GameData[GameData.all.length];
            for (int i6 = 0; i6 < GameData.all.length; i6++) {
                GameData ld = GameData.all[i6];
                if (v > 0 && GameData.all[GameData.playerIndex] != ld) {
                    ld.assignBehavior(i6 % v);
                }
            }
            // Forces the next layoutActors pass and lets it set the per-map game flag again.
            layoutDirty = true;
            alertShown = false;
            dirtyFlag2 = false;
            for (int i7 = 0; i7 < GameData.all.length; i7++) {
                GameData.all[i7].state = 0;
                GameData.all[i7].setState(2);
            }
            if (hardMode2) {
                displayHost.setFlag(256, true);
                displayHost.updateBounds();
            }
            // Dropping mapData releases the raw resource; only this branch returns true.
            mapData = null;
            return true;
        }
        return false;
    }

    /**
     * Undoes loadMapStep: each obstacle sprite is reset and its slot nulled, the sprite tables and
     * levelScript are dropped, and every actor except the player is released.
     */
    private final void releaseSprites() {
        int i;
        if (actors2 != null) {
            for (i = 0; i < actors2.length; i++) {
                if (actors2[i] != null) {
                    actors2[i].reset();
                }
                actors2[i] = null;
            }
        }
        actors2 = null;
        spriteTypes = null;
        spriteData2 = null;
        for (i = 0; i < GameData.all.length; i++) {
            GameData ld;
            if ((ld = GameData.all[i]) != GameData.all[GameData.playerIndex]) {
                ld.release();
            }
        }
        levelScript = null;
    }

    private final void layoutActors() {
        int i;
        int old;
        int layer;
        // Queued work runs and actors are re-sorted by posY before any layer is given out.
        runAllQueued();
        sortActors();
        for (i = 0; i < actors2.length; i++) {
            SpriteAnimation la;
            if ((la = actors2[i]) != null && !la.hasFlag(512)) {
                la.updateLayer(0);
            }
        }
        // The running layer starts one above the slot past the last sprite: with 4 sprites, (5 <<
        // 4) + 16 + 1 = 97.
        layer = (actors2.length + 1 << 4) + 16 + 1;
        old = 0;
        for (i = 0; i < actorCount; i++) {
            GameData actor;
            // y is the actor's floor layer minus 1 minus its sorted position; if the running layer
            // is below y, the actor takes layer - 1 instead, so layers never rise down the list.
            // Example with 4 sprites: floor 48 gives actor 0 layer 47, and actor 1 on floor 96
            // gets y = 94 but is held at 46.
            int y = findFloorLevel((actor = actors[i]).posX, 2 + actor.posY) - 1 - i;
            actor.animation.layer = layer < y ? layer - 1 : y;
            layer = actor.animation.layer;
            // While the player acts, the type in levelScript[0] lifts it above nearby layers, and
            // the lift also raises the running layer for later actors; type 11 drops the player to
            // layer 0 and leaves the running layer as it was.
            if (actor == GameData.all[GameData.playerIndex] && actor.isPerformingAction()) {
                switch (levelScript[0]) {
                    case 0:
                        if (finished) {
                            actor.animation.layer++;
                            layer++;
                        }
                        break;
                    case 3:
                        actor.animation.layer += hardMode2 ? 5 : 1;
                        layer += hardMode2 ? 5 : 1;
                        break;
                    case 5:
                    case 14:
                    case 15:
                    case 19:
                        actor.animation.layer += 25;
                        layer += 25;
                        break;
                    case 11:
                        actor.animation.layer = 0;
                        break;
                    case 20:
                    case 24:
                    case 25:
                        actor.animation.layer += 20;
                        layer += 20;
                        break;
                }
            }
            actor.animation.updateLayer(0);
        }
        layoutDirty = false;
        // Runs once per load. When hardMode2 is off and ready is set, it sets a game flag chosen
        // by the map index, with musicOn held true during the call and then restored; index 1 sets
        // no flag.
        if (!alertShown) {
            alertShown = true;
            if (!hardMode2 && ready) {
                boolean wasMusic = musicOn;
                musicOn = true;
                switch (activeIndex) {
                    case 0:
                        setGameFlag(14, true);
                        break;
                    case 2:
                        setGameFlag(15, true);
                        break;
                    case 3:
                        setGameFlag(16, true);
                        break;
                    case 4:
                        setGameFlag(18, true);
                        break;
                    case 5:
                        setGameFlag(17, true);
                        break;
                    case 6:
                        setGameFlag(19, true);
                        break;
                }
                musicOn = wasMusic;
            }
        }
    }

    // Collects the actors and sorts them by descending posY.
    public static final void sortActors() {
        // actorCount is zeroed before the updateBounds pass; the selection sort then orders only
        // the first actorCount entries, largest posY first.
        actorCount = 0;
        for (int i = 0; i < GameData.all.length; i++) {
            GameData.all[i].updateBounds();
        }
        for (int ii = 0; ii < actorCount; ii++) {
            int j2 = ii;
            for (int i = ii + 1; i < actorCount; i++) {
                if (actors[i].posY > actors[j2].posY) {
                    j2 = i;
                }
            }
            GameData ld = actors[ii];
            actors[ii] = actors[j2];
            actors[j2] = ld;
        }
    }

    // Converts screen coordinates to an isometric map cell: row in the high byte, column in the low byte.
    public static final int pixelToCell(int x, int y) {
        // Fixed point with 8 fraction bits: u = dx / 8, v = dy / 4, row = (v - u) / 2, column = (u
        // + v) / 2, each floored by arithmetic shifts. Example: 8 px right and 4 px down gives row
        // 0, column 1, returned as 1; 8 px straight down gives row 1, column 1, returned as 257.
        int dx = x - baseX << 8;
        int dy = y - baseY << 8;
        int u = dx >> 3;
        int v = dy >> 2;
        return v - u >> 1 >> 8 << 8 | u + v >> 1 >> 8;
    }

    public static final boolean isCellFree(int gx, int gy) {
        // gx is the row and gy the column; any cell outside the grid counts as blocked.
        if (gx < 0 || gx >= mapRows || gy < 0 || gy >= mapCols) {
            return false;
        }
        if (collisionGrid[gx][gy] == (byte) -1) {
            return true;
        }
        return !actors2[collisionGrid[gx][gy]].hasFlag(256);
    }

    public static final boolean isPixelFree(int x, int y) {
        // Points off the 240 by 320 screen count as blocked before any cell is worked out.
        if (x >= 240 || y >= 320 || x < 0 || y < 0) {
            return false;
        }
        int v = pixelToCell(x, y);
        return isCellFree(v >> 8, v & 255);
    }

    public static final int findFloorLevel(int x, int y) {
        int i;
        byte va;
        byte vb;
        byte v;
        int v2 = pixelToCell(x, y);
        int tx = v2 >> 8;
        int b = v2 & 255;
        byte bl = (byte) -1;
        // Walks diagonally from the point's cell, one row and one column at a time, up to four
        // steps, and stops at the first step that yields a sprite. Each step looks at the cell,
        // the cell one row back and the cell one column back, keeps the largest index, and
        // discards it if that sprite lacks flag 256 or has flag 512.
        for (i = 0; i < 4 && bl == (byte) -1; i++) {
            tx++;
            b++;
            va = (byte) -1;
            if (tx >= 0 && tx < mapRows && b >= 0 && b < mapCols) {
                va = collisionGrid[tx][b];
            }
            if (va != (byte) -1 && (actors2[va].hasFlag(512) || !actors2[va].hasFlag(256))) {
                va = (byte) -1;
            }
            vb = (byte) -1;
            if (tx - 1 >= 0 && tx - 1 < mapRows && b >= 0 && b < mapCols) {
                vb = collisionGrid[tx - 1][b];
            }
            v = va < vb ? vb : va;
            if (v != (byte) -1 && (actors2[v].hasFlag(512) || !actors2[v].hasFlag(256))) {
                v = (byte) -1;
            }
            byte vl = (byte) -1;
            if (tx >= 0 && tx < mapRows && (b - 1) >= 0 && (b - 1) < mapCols) {
                vl = collisionGrid[tx][b - 1];
            }
            bl = v < vl ? vl : v;
            if (bl != (byte) -1 && (actors2[bl].hasFlag(512) || !actors2[bl].hasFlag(256))) {
                bl = (byte) -1;
            }
        }
        // The result uses the sprite layer scale (index << 4) + 16; with no sprite found it is the
        // slot past the last sprite, such as 96 for 4 sprites.
        if (bl == (byte) -1) {
            return (actors2.length + 1 << 4) + 16;
        }
        return (bl << 4) + 16;
    }

    public static final void selectInteraction(int x, int y) {
        boolean found = false;
        int v2 = pixelToCell(x, y);
        int tx = v2 >> 8;
        int ly = v2 & 255;
        // levelScript is cleared first, so a tap near nothing leaves it null.
        levelScript = null;
        // The first non-player actor with flag 2 within two rows and two columns of the tapped
        // cell becomes the target, with flag 4 set and flag 128 cleared. Actors checked before it
        // lose flag 4; later ones are not touched.
        for (int p = 0; p < GameData.all.length; p++) {
            GameData actor;
            if ((actor = GameData.all[p]) != GameData.all[GameData.playerIndex] && actor.hasFlag(2)) {
                int actorCell = pixelToCell(actor.posX, actor.posY);
                int x2 = actorCell >> 8;
                int y2 = actorCell & 255;
                if (Math.abs(ly - y2) <= 2 && Math.abs(tx - x2) <= 2) {
                    levelScript = new byte[]{(byte) 0, (byte) 0, (byte) actor.kind};
                    actor.setFlag(4, true);
                    actor.setFlag(128, false);
                    found = true;
                    break;
                }
                actor.setFlag(4, false);
            }
        }
        // A scripted sprite next to the cell then takes over. If an actor was already found, only
        // a sprite of category 4 can do so.
        for (int i = 0; i < neighbourOffsets.length; i += 2) {
            int x3 = ly + neighbourOffsets[i];
            int y3;
            byte index;
            SpriteAnimation o;
            if ((y3 = tx + neighbourOffsets[i + 1]) >= 0 && y3 < mapRows && x3 >= 0 && x3 < mapCols
                    && (index = collisionGrid[y3][x3]) != -1
                    && (o = actors2[index]).script != null && (found && o.category == 4 || !found)) {
                byte[] buf = o.script;
                // The stored [type, args] becomes [type, 1, sprite index, args], copying
                // cosTable[type] argument bytes after the three header bytes.
                byte[] b2 = new byte[cosTable[buf[0]] + 3];
                b2[0] = buf[0];
                b2[1] = (byte) 1;
                b2[2] = index;
                System.arraycopy(buf, 1, b2, 3, b2.length - 3);
                levelScript = b2;
                return;
            }
        }
    }

    /**
     * Sets or clears flag 32 on exactly the actors selectInteraction can target, those with flag
     * 2.
     */
    public static final void setActorsHighlighted(boolean b) {
        for (int i = 0; i < GameData.all.length; i++) {
            if (GameData.all[i].hasFlag(2)) {
                GameData.all[i].setFlag(32, b);
            }
        }
    }

    /**
     * Draws a staircase of 2 px columns of height h across size px, each column one pixel off from
     * the last. Example with size 6: mirror puts columns at x, x+2 and x+4 with tops at y, y+1 and
     * y+2; otherwise at x-4, x-2 and x with tops at y+2, y+1 and y, so both halves meet at (x, y).
     * shade reverses the slope.
     */
    private static final void drawGradientBar(Graphics g, int color, int h, int x, int y, int size, boolean mirror, boolean shade) {
        int dir = shade ? -1 : 1;
        int startX = mirror ? x : x - size + 2;
        int endX = mirror ? x + size : x + 2;
        if (!mirror) {
            y += (size >> 1) - 1;
            dir = -dir;
        }
        g.setColor(color);
        for (int i = startX; i < endX; i += 2) {
            g.fillRect(i, y, 2, h);
            y += dir;
        }
    }

    /**
     * Image form of drawGradientBar: each column is one image wide and shifts by half a width.
     * Tiles repeat down to y + h at height - width / 2 + 1 px apart, and the clip is narrowed to
     * the bar's span, then restored.
     */
    private static final void drawTiledImageBar(Graphics g, Image img, int h, int x, int y, int size, boolean mirror, boolean shade) {
        int startX = mirror ? x : x - size + 2;
        int endX = mirror ? x + size : x + 2;
        int step = img.getWidth();
        int srcY = img.getHeight() - step / 2 + 1;
        int dir = (shade ? -step : step) / 2;
        if (!mirror) {
            y += (size >> 1) - (step >> 1);
            dir = -dir;
        }
        saveClip(g);
        g.setClip(startX, 0, size, 320);
        for (int i = startX; i < endX; i += step) {
            int endY = y + h;
            for (int i2 = y; i2 < endY; i2 += srcY) {
                g.drawImage(img, i, i2, 0);
            }
            y += dir;
        }
        restoreClip(g);
    }

    /**
     * Repeats img in a grid from (x, y) until w by h is covered; the last row and column are drawn
     * whole and may spill past the area.
     */
    public static final void drawTiledImage(Graphics g, Image img, int x, int y, int w, int h) {
        int stepX = img.getWidth();
        int stepY = img.getHeight();
        int y2 = y + h;
        for (int i = y; i < y2; i += stepY) {
            int x2 = x + w;
            for (int i2 = x; i2 < x2; i2 += stepX) {
                g.drawImage(img, i2, i, 0);
            }
        }
    }

    /**
     * w and h are cell counts at 8 px of half-width each, so 10 rows give w2 = 80. After the clear
     * and the background it draws the floor, with its top at y + 72, then edges, rims, 64 px
     * walls, seams and end posts, each piece over the ones before it.
     */
    private static final void drawFrame(Graphics g, int x, int y, int w, int h) {
        int w2 = (w * 16) / 2;
        int h2 = (h * 16) / 2;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(instance.backgroundImage, 0, 0, 0);
        if (frameImages[0] != null) {
            drawTiledImage(g, frameImages[0], x - w2, (y + 6) + 64 + 2, w2 + h2, (w2 + h2) / 2);
        } else {
            drawColorBar(g, frameColors[0], x, y, w2, h2);
        }
        drawGradientBar(g, 0, h2, (x - w2) - 6, ((y + 6) + 64) + (w2 / 2), (6 + h2) + 0, true, false);
        drawGradientBar(g, 0, w2, ((x + h2) + 6) - 2, ((y + 6) + 64) + (h2 / 2), (6 + w2) + 0, false, false);
        drawGradientBar(g, frameColors[4], 6, x, y, h2 + 6, true, false);
        drawGradientBar(g, frameColors[4], 6, x - 2, y, w2 + 6, false, false);
        if (frameImages[2] != null) {
            drawTiledImageBar(g, frameImages[2], 64, x, y + 6, h2, true, false);
        } else {
            drawSideBar(g, frameColors[2], x, y, h2, true);
        }
        if (frameImages[1] != null) {
            drawTiledImageBar(g, frameImages[1], 64, x - 2, y + 6, w2, false, false);
        } else {
            drawSideBar(g, frameColors[1], x, y, w2, false);
        }
        drawGradientBar(g, 8421504, 2, x, (y + 6) + 64, h2, true, false);
        drawGradientBar(g, 4210752, 2, x - 2, (y + 6) + 64, w2, false, false);
        drawGradientBar(g, 8421504, 6, (x - w2) - 6, ((y + 6) + 64) + (w2 / 2), (6 + h2) + 0, true, false);
        drawGradientBar(g, 4210752, 6, ((x + h2) + 6) - 2, ((y + 6) + 64) + (h2 / 2), (6 + w2) + 0, false, false);
        drawGradientBar(g, frameColors[4], 66, (x - w2) - 6, (y + 4) + (w2 / 2), 6, true, false);
        drawGradientBar(g, frameColors[4], 66, (x + h2) - 0, (y + 6) + (h2 / 2), 6, true, true);
    }

    private static final void drawColorBar(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        // Fills the bounding box of the floor diamond, w + h wide and half as tall, from the same
        // top, y + 72, that the tiled floor uses.
        g.fillRect((x - w) + 0, y + (42 + 30), w + h, (w + h) / 2);
    }

    private static final void drawSideBar(Graphics g, int color, int x, int y, int h, boolean right) {
        // A wall is a 64 px staircase starting 6 px below y, running right when right is true.
        drawGradientBar(g, color, 64, x - 2, y + 6, h, right, false);
    }

    public static final void setStartDate() {
        // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH; setTimeOfDay then sets noon
        // and brings currentDate and deadline in line.
        calendar.set(1, 2004);
        calendar.set(2, 6);
        calendar.set(5, 1);
        setTimeOfDay((short) 12, (short) 0);
    }

    public static final void setDate(int days, int hour, int min) {
        // The new time is an offset from the present deadline, and it becomes the new deadline.
        currentDate.setTime(timeAt(days, hour, min));
        calendar.setTime(currentDate);
        deadline = currentDate.getTime();
    }

    public static final void addTime(int days, int hour, int min, int sec) {
        // Advances the clock from deadline by days, hours, minutes and seconds, then brings
        // calendar and deadline in line.
        currentDate.setTime(deadline + ((((((days * 24) + hour) * 60) + min) * 60) + sec) * 1000);
        calendar.setTime(currentDate);
        deadline = currentDate.getTime();
    }

    public static final long toMillis(int days, int hour, int min) {
        // Negative parts subtract: toMillis(0, -5, -30) is -19800000.
        return ((((((long) days) * 24) + ((long) hour)) * 60) + ((long) min)) * 60 * 1000;
    }

    public static final long timeAt(int days, int hour, int min) {
        return deadline + toMillis(days, hour, min);
    }

    public static final int getCalendarField(long time, int field) {
        // time 0 means now and reads calendar; any other value goes through tmpCalendar. Field
        // numbers are java.util.Calendar constants.
        if (time != 0) {
            tmpDate.setTime(time);
            tmpCalendar.setTime(tmpDate);
            return tmpCalendar.get(field);
        }
        return calendar.get(field);
    }

    public static final String formatDate(long time) {
        // DAY_OF_WEEK (7) starts at 1, hence the - 1 into itemNames2; MONTH (2) starts at 0 and
        // indexes menuLabels directly.
        return new StringBuffer().append(itemNames2[getCalendarField(time, 7) - 1]).append(" ").append(menuLabels[getCalendarField(time, 2)]).append(" ").append(getCalendarField(time, 5)).toString();
    }

    public static final String formatTime(long time) {
        // Field 10 is HOUR, the 12-hour value, so 14:05 shows as 02:05.
        return new StringBuffer().append(padNumber(getCalendarField(time, 10), 2)).append(":").append(padNumber(getCalendarField(time, 12), 2)).toString();
    }

    public static final String formatMonthDay(long time) {
        // MONTH starts at 0, so the 5th day of the first month reads 01/05.
        return new StringBuffer().append(padNumber(getCalendarField(time, 2) + 1, 2)).append("/").append(padNumber(getCalendarField(time, 5), 2)).toString();
    }

    public static final long timeForHourMinute(int daysFromNow, int hour, int minute) {
        // Moves from the current hour and minute to the requested ones: at 14:30, arguments (1, 9,
        // 0) add one day and -5 h 30 min, giving 09:00 the next day.
        return timeAt(daysFromNow, 0, 0) + toMillis(0, hour - getCalendarField(0, 11), minute - getCalendarField(0, 12));
    }

    public static final int currentMinutes() {
        // Minutes since midnight: 14:30 gives 870.
        return (getCalendarField(0, 11) * 60) + getCalendarField(0, 12);
    }

    private static final String padNumber(int n, int len) {
        // Twelve zeros go in front and only the last len characters stay: (7, 2) gives 07 and
        // (123, 2) is cut to 23.
        padBuffer.setLength(0);
        padBuffer.append("000000000000");
        padBuffer.append(n);
        padBuffer.delete(0, padBuffer.length() - len);
        return padBuffer.toString();
    }

    public static final int randomRange(int range) {
        // The remainder lies within range - 1 of zero, so the result runs from 1 to range, e.g. 1
        // to 6 for range 6; range 0 throws ArithmeticException.
        return Math.abs(random.nextInt() % range) + 1;
    }

    public static final void setTimeOfDay(short hour, short minute) {
        // Seconds and milliseconds are zeroed so the clock sits exactly on the minute before
        // currentDate and deadline are read from it.
        calendar.set(11, hour);
        calendar.set(12, minute);
        calendar.set(13, 0);
        calendar.set(14, 0);
        currentDate = calendar.getTime();
        deadline = currentDate.getTime();
    }

    public final int sin(int a) {
        return lookupSin(a);
    }

    public final int cos(int a) {
        return lookupSin(a + 90);
    }

    private final int lookupSin(int l) {
        // Folds any angle in degrees into 0 to 90, so only sinTable[0..90] is read: whole turns
        // are removed one at a time, angles past 180 are negated and angles past 90 mirrored.
        // Example: 300 becomes -sin(120), then -sin(60), giving -sinTable[60].
        if (l >= 360) {
            return lookupSin(l - 360);
        }
        if (l < 0) {
            return lookupSin(l + 360);
        }
        if (l > 180) {
            return -lookupSin(l - 180);
        }
        if (l > 90) {
            return lookupSin(180 - l);
        }
        return this.sinTable[l];
    }

    private final void drawLabelPanel(String text, int x, int y, int w, int h) {
        // Fills a rounded panel, outlines it one pixel in, draws frame 16 of buttonPanel 8 px in
        // and 15 px down, and puts text 30 px in when it is not null.
        this.graphics.setColor(18568);
        this.graphics.fillRoundRect(x, y, w, h, 19, 19);
        this.graphics.setColor(4812199);
        this.graphics.drawRoundRect(x + 1, y + 1, (w - 3) - 0, (h - 3) - 0, 17, 17);
        buttonPanel.paintFrame(this.graphics, 16, x + 8, y + 15, 0);
        if (text != null) {
            smallFont.drawText(this.graphics, text, x + 30, y + 15, 20, 0);
        }
    }
}
