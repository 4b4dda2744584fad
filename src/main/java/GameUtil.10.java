/*
 * Shared game state and helpers for a 128 by 128 isometric view: a tile map of sprite indices, the
 * sorted unit list, a game clock, and drawing code for panels, buttons and menus. layoutUnits
 * rebuilds the unit list through refreshUnits, which sorts it by posY. It then gives each unit a
 * depth from getTileHeight and nudges the controlled unit according to pendingAction, which
 * commandMoveTo fills from a nearby unit or an adjacent tile. projectToTile is the screen-to-tile
 * conversion that isWalkable, isPassable, getTileHeight and commandMoveTo all share. The clock
 * keeps calendar, date and baseTime in step, and the format helpers read it through getDateField.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil     extends Canvas implements Runnable, CommandListener
{
    public static int counter;
    public static int scrollOffset;
    private volatile boolean  paused;
    private Graphics          graphics;
    public static Random      random = new Random();
    
    /**
     * Stack of state values with stackTop indexing the current entry; updateCommands reads the top
     * entry and suppresses the right soft key when it equals 9.
     */
    private static int stateIds[] = new int[8];
    private static int stackTop = 0;
    
    private boolean exitRequested = false;
    
    public static byte hintStepsB[] =
    {
        0, 30, 65, 125
    };
    public static String labels[];
    public static byte blockSizes[];
    public static int intTables[][][];
    public static byte byteTables[][];
    public static String levelNames[];
    public static String dayNames[];
    private static int stateValue;
    private static Animation iconSheet;
    private static boolean stateFlag = false;
    public static short shortTables[][];
    public static byte stateByte;
    public String messageText;
    public Image image;
    private static boolean autoMove;
    public static boolean hardMode;
    private static boolean dirty3 = false;
    public static int activeEffect;
    public static byte effectParam;
    public static Unit sortedUnits[];
    public static int unitCount;
    /**
     * Indexed [tileX][tileY]; -1 marks an empty cell and any other value indexes sprites.
     * Throughout this class the first index is bounded by gridHeight and the second by
     * gridWidth.
     */
    public static byte tileMap[][];
    public static Animation sprites[];
    /**
     * Built by commandMoveTo. Byte 0 is the action id copied into activeEffect, byte 1 is 0 for a
     * unit target or 1 for a tile target, and byte 2 is the unit's ownerId or the tile's sprite
     * index; tile actions then carry the tile's own data bytes.
     */
    public static byte pendingAction[];
    public static int gridWidth;
    public static int gridHeight;
    /**
     * Screen origin that projectToTile subtracts before converting to tile coordinates.
     */
    public static int baseX;
    public static int baseY;
    public static int coins;
    public static boolean isGameRunning;
    /**
     * Written only by layoutUnits, where it acts as a one-shot latch so the coin-dependent sound
     * is not played again.
     */
    private static boolean arrivalSoundPlayed;
    public static Command cmdOk;
    public static Command backCommand;
    public static Command cmdSelect;
    public static Command okCommand;
    public static Command backCommand2;
    /**
     * Read in pairs by commandMoveTo: the first value of each pair offsets the tile's Y index and
     * the second its X index, and the order of the pairs decides which neighbour wins.
     */
    public static byte directionDeltas[];
    private static int menuColors[];
    private static Image icons[];
    public static Calendar calendar;
    public static Date date;
    /**
     * Game-clock timestamp in milliseconds; setTimeOfDay, setDate and advanceTime update it
     * together with date and calendar, and timeAt measures offsets from it.
     */
    public static long baseTime;
    /**
     * Scratch calendar and date that getDateField uses for an explicit timestamp, so reading such
     * a time leaves the game clock untouched.
     */
    public static Calendar nowCalendar;
    public static Date nowDate;
    
    private void layoutUnits()
    {
        runAllTasks();
        refreshUnits();
        // Every non-null sprite without flag 512 gets setDepth(0) before the units are processed;
        // the null check allows gaps in sprites.
        for (int i = 0; i < sprites.length; i++)
        {
            Animation tile;
            if ((tile = sprites[i]) != null && !tile.hasFlag(512))
            {
                tile.setDepth(0);
            }
        }
        // calculate unit depth
        int d = (sprites.length + 1 << 4) + 16 + 1;
        // d starts one above the "no blocking tile" height returned by getTileHeight; with 10
        // sprites that is (11 << 4) + 16 + 1 = 193 against 192. Units arrive in descending posY
        // order, and each takes its tile height minus its index, clamped to d - 1 whenever it
        // would exceed d. d then follows the depth just assigned, so no unit's depth exceeds the
        // running value.
        for (int i = 0; i < unitCount; i++)
        {
            Unit p = sortedUnits[i];
            int tileDepth = getTileHeight(p.posX, p.posY + 4 - 2) - 1 - i;
            p.activeState.depth = d < tileDepth ? d - 1 : tileDepth;
            d = p.activeState.depth;
            // shift the controlled unit according to the pending action
            if (p == Unit.players[Unit.playerIndex] && p.isActive())
            {
                // Only the active controlled unit is shifted. The offset is added to d as well, so
                // later units are clamped against the shifted value; case 9 is the exception,
                // zeroing the depth while leaving d unchanged. In hard mode with action 3, a depth
                // of 150 becomes 155 and d becomes 155.
                switch (pendingAction[0])
                {
                    case 0:
                        if (autoMove)
                        {
                            p.activeState.depth++;
                            d++;
                        }
                        break;
                    case 3:
                        p.activeState.depth += hardMode ? 5 : 1;
                        d += hardMode ? 5 : 1;
                        break;
                	case 5:
                	case 12:
                	case 13:
                        p.activeState.depth += 25;
                        d += 25;
                    	break;
                    case 9:
                        p.activeState.depth = 0;
                    	break;
                    case 10:
                        if (hardMode)
                        {
                            p.activeState.depth -= 115;
                            d -= 115;
                        }
                    	break;
                    case 17:
                        p.activeState.depth += 80;
                        d += 80;
                    	break;
                    case 18:
                    case 22:
                    case 23:
                        p.activeState.depth += 20;
                        d += 20;
                    	break;
                    default:
                    	break;
                }
            }
            p.activeState.setDepth(0);
        }
        // arrivalSoundPlayed lets the sound fire once, on the first layout; hard mode skips it, and
        // coin values of 1 or above 6 play nothing.
        isGameRunning = false;
        if (!arrivalSoundPlayed)
        {
        	arrivalSoundPlayed = true;
        	if (!hardMode)
        		switch (coins)
        		{
	        		case 0:
	        			playSound(13, true);
	        			break;
	        		case 2:
	        			playSound(14, true);
	        			break;
	        		case 3:
	        			playSound(15, true);
	        			break;
	        		case 4:
	        			playSound(16, true);
	        			break;
	        		case 5:
	        			playSound(17, true);
	        			break;
	        		case 6:
	        			playSound(18, true);
        			break;
        			
        		}
        }
    }

    /**
     * unitCount is zeroed before updateSprite runs on every player, and the sort covers only the
     * first unitCount entries as they stand afterwards. A selection sort orders them by descending
     * posY, so posY values 10, 30, 20 end up as 30, 20, 10; ties may be reordered.
     */
    public static final void refreshUnits()
    {
        unitCount = 0;
        for (int i = 0; i < Unit.players.length; i++)
            Unit.players[i].updateSprite();

        for (int i = 0; i < unitCount; i++)
        {
            int q = i;
            for (int h = i + 1; h < unitCount; h++)
                if (sortedUnits[h].posY > sortedUnits[q].posY)
                    q = h;
            Unit player = sortedUnits[i];
            sortedUnits[i] = sortedUnits[q];
            sortedUnits[q] = player;
        }
    }

    // converts screen coordinates into packed tile coordinates (tileX << 8 | tileY)
    public static final int projectToTile(int worldX, int worldY)
    {
        // Both axes go to 8.8 fixed point, then X is divided by 8 and Y by 4 (a 2:1 ratio), and
        // the tile axes are half the difference and half the sum. With baseX = baseY = 0, point
        // (16, 16) gives x = 512 and y = 1024, so tileX = 256 >> 8 = 1 and tileY = 768 >> 8 = 3,
        // packed as 259. Unpacking with & 0xff assumes tileY stays in 0..255.
        worldX = worldX - baseX << 8;
        worldY = worldY - baseY << 8;
        worldX >>= 3;
        worldY >>= 2;
        int tileX = (worldY - worldX >> 1) >> 8;
        int tileY = (worldY + worldX >> 1) >> 8;
        return tileX << 8 | tileY;
    }
    
    public static final boolean isWalkable(int tileX, int tileY)
    {
        // A tile is walkable when it lies inside the map and is either empty (-1) or drawn by a
        // sprite without flag 256.
        if (tileX < 0 || tileX >= gridHeight || tileY < 0 || tileY >= gridWidth)
            return false;
        if (tileMap[tileX][tileY] == -1)
            return true;
        if (!sprites[tileMap[tileX][tileY]].hasFlag(256))
            return true;
        return false;
    }

    public static final boolean isPassable(int worldX, int worldY)
    {
        // Screen points outside the 128 by 128 view are rejected before projection.
        if (worldX >= 128 || worldY >= 128 || worldX < 0 || worldY < 0) 
        	return false;
        int tile = projectToTile(worldX, worldY);
        return isWalkable(tile >> 8, tile & 0xff);
    }

    /**
     * Walks diagonally from the projected tile, one step in both axes per pass for up to four
     * passes. Each pass looks at a cell and at its neighbours one back in X and in Y, keeping the
     * larger index; a kept index whose sprite has flag 512 or lacks flag 256 is reset to -1. The
     * first pass that keeps one ends the walk. The result is (index << 4) + 16, so index 3 gives
     * 64, or (sprites.length + 1 << 4) + 16 when nothing is found.
     */
    public static final int getTileHeight(int worldX, int worldY)
    {
        int tile = projectToTile(worldX, worldY);
        int tileX = tile >> 8;
        int tileY = tile & 0xff;
        int rawTile = -1;
        for (int t = 0; t < 4 && rawTile == -1; t++)
        {
            // Incremented before the first look, so the cell under the point itself is never
            // examined; the first pass checks (x+1, y+1), (x, y+1) and (x+1, y).
            tileX++;
            tileY++;
            int candidate = tileX >= 0 && tileX < gridHeight && tileY >= 0 && tileY < gridWidth ? tileMap[tileX][tileY]
                : -1;
            if (candidate != -1 && (sprites[candidate].hasFlag(512) || !sprites[candidate].hasFlag(256)))
                candidate = -1;
            byte neighbour = tileX - 1 >= 0 && tileX - 1 < gridHeight && tileY >= 0 && tileY < gridWidth ? tileMap[tileX - 1][tileY]
                : -1;
            if (candidate < neighbour)
                candidate = neighbour;
            if (candidate != -1 && (sprites[candidate].hasFlag(512) || !sprites[candidate].hasFlag(256)))
                candidate = -1;
            neighbour = tileX >= 0 && tileX < gridHeight && tileY - 1 >= 0 && tileY - 1 < gridWidth ? tileMap[tileX][tileY - 1]
                : -1;
            if (candidate < neighbour)
                candidate = neighbour;
            if (candidate != -1 && (sprites[candidate].hasFlag(512) || !sprites[candidate].hasFlag(256)))
                candidate = -1;
            rawTile = candidate;
        }
        if (rawTile == -1)
            return (sprites.length + 1 << 4) + 16;
        return (rawTile << 4) + 16;
    }

    /**
     * The point becomes a tile, after which worldX holds the tile X and worldY the tile Y.
     * pendingAction is cleared first, so it stays null when nothing matches.
     */
    public static final void commandMoveTo(int worldX, int worldY)
    {
        int dstTile = projectToTile(worldX, worldY);
        int dstTileX = dstTile >> 8;
        int dstTileY = dstTile & 0xff;
        worldX = dstTileX;
        worldY = dstTileY;
        pendingAction = null;
        boolean unitTargeted = false;
        // The first other player with flag 2 within one tile in both axes becomes the target and
        // gets flag 4 set and flag 128 cleared. Players checked before it get flag 4 cleared; the
        // loop stops at the match, so later players keep their flag.
        for (int t = 0; t < Unit.players.length; t++)
        {
            Unit player;
            if ((player = Unit.players[t]) != Unit.players[Unit.playerIndex] && player.hasFlag(2))
            {
                int tile = projectToTile(player.posX, player.posY);
                int tileX = tile >> 8;
                int tileY = tile & 0xff;
                if (Math.abs(worldY - tileY) <= 1 && Math.abs(worldX - tileX) <= 1)
                {
                    pendingAction = (new byte[]
                    {
                        0, 0, (byte) player.ownerId
                    });
                    // activeEffect and effectParam change, and dirty3 is raised, only when the
                    // action id or the targeted owner differs from the current one.
                    if (activeEffect != pendingAction[0] || pendingAction[0] == 0
                            && effectParam != player.ownerId)
                    {
                        activeEffect = pendingAction[0];
                        effectParam = (byte) player.ownerId;
                        dirty3 = true;
                    }
                    player.setFlag(4, true);
                    player.setFlag(128, false);
                    unitTargeted = true;
                    break;
                }
                player.setFlag(4, false);
            }
        }

        // Neighbours are tried in directionDeltas order, and the first with data wins, overwriting
        // any unit target. When a unit was found, only tiles of kind 4 qualify; cells that are off
        // the map or empty are skipped.
        for (int t = 0; t < directionDeltas.length; t += 2)
        {
            int x2 = worldY + directionDeltas[t];
            int y2;
            // get tile
            byte rawTile;
            Animation tile;
            if ((y2 = worldX + directionDeltas[t + 1]) < 0 || y2 >= gridHeight || x2 < 0 || x2 >= gridWidth
                    || (rawTile = tileMap[y2][x2]) == -1)
                continue;
            if ((tile = sprites[rawTile]).data == null)
                continue;
            if (unitTargeted && tile.kind != 4)
                continue;
            // The action holds data[0], then 1, then the sprite index, then blockSizes[data[0]]
            // bytes copied from data[1]. With blockSizes[data[0]] = 2, the array has 5 bytes and
            // takes data[1] and data[2].
            byte data[] = tile.data;
            byte action[];
            (action = new byte[blockSizes[data[0]] + 3])[0] = data[0];
            action[1] = 1;
            action[2] = rawTile;
            System.arraycopy(data, 1, action, 3, action.length - 3);
            pendingAction = action;
            // For tile actions, effectParam is reset to 0 whenever the action id changes.
            if (activeEffect != pendingAction[0])
            {
                activeEffect = pendingAction[0];
                dirty3 = true;
                effectParam = 0;
            }
            return;
        }
    }
    
    /**
     * Sets or clears flag 32 on every player carrying flag 2.
     */
    public static final void setUnitsPaused(boolean set)
    {
        for (int t = 0; t < Unit.players.length; t++)
            if (Unit.players[t].hasFlag(2))
                Unit.players[t].setFlag(32, set);
    }

    /**
     * Draws a diagonal band of 2-pixel columns, each height tall, moving one pixel vertically per
     * column. With clip true it starts at (x, y) and runs right over tiles pixels, going down
     * unless reverse is set. With clip false it ends at column x, starting lower by tiles / 2 - 1
     * with the slope flipped: tiles 8, x 50, y 10 gives columns 44, 46, 48, 50 at y 13, 12, 11,
     * 10.
     */
    private static void drawStripes(Graphics g, int color, int height, int x, int y, int tiles, boolean clip, boolean reverse)
    {
        int yStep = reverse ? -1 : 1;
        int xStart = clip ? x : x - tiles + 2;
        int xEnd = clip ? x + tiles : x + 2;
        if (!clip)
        {
            y += (tiles >> 1) - 1;
            yStep = -yStep;
        }
        g.setColor(color);
        for (int t = xStart; t < xEnd; t += 2)
        {
            g.fillRect(t, y, 2, height);
            y += yStep;
        }

    }

    /**
     * Each w-wide column stacks copies of i every h2 pixels until height h is covered, so copies
     * overlap by w / 2 - 1 pixels, and each column steps w / 2 vertically. Drawing is clipped to
     * the band's width and the full 128-pixel height, bracketed by saveClip and restoreClip.
     */
    private static void drawTiledImage(Graphics g, Image i, int h, int x, int y, int tiles, boolean clip, boolean stretch)
    {
        int xStart = clip ? x : x - tiles + 2;
        int xEnd = clip ? x + tiles : x + 2;
        int w = i.getWidth();
        int h2 = i.getHeight() - w / 2 + 1;
        int yStep2 = (stretch ? -w : w) / 2;
        if (!clip)
        {
            y += (tiles >> 1) - (w >> 1);
            yStep2 = -yStep2;
        }
        saveClip(g);
        g.setClip(xStart, 0, tiles, 128);
        for (int x2 = xStart; x2 < xEnd; x2 += w)
        {
            int yEnd = y + h;
            for (int yy = y; yy < yEnd; yy += h2)
                g.drawImage(i, x2, yy, 0);

            y += yStep2;
        }

        restoreClip(g);
    }

    /**
     * No clip is set, so the last row and column can run past x + w and y + h.
     */
    public static final void tileImage(Graphics g, Image i, int x, int y, int w, int h)
    {
        int imgW = i.getWidth();
        int imgH = i.getHeight();
        for (int y2 = y; y2 < y + h; y2 += imgH)
            for (int x2 = x; x2 < x + w; x2 += imgW)
                g.drawImage(i, x2, y2, 0);

    }

    /**
     * w and h are scaled to 8-pixel steps, and the whole 128 by 128 screen is cleared to black
     * first. The lower area comes from icons[0] or a flat menuColors[0] block, and the two
     * 48-pixel sides from icons[2] and icons[1] or flat menuColors[2] and [1] stripes. Later bands
     * overdraw earlier ones, so the call order sets what shows.
     */
    private static void drawPanel(Graphics g, int x, int y, int w, int h)
    {
        int yStep = (w * 16) / 2;
        int h2 = (h * 16) / 2;
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        if (icons[0] != null)
            tileImage(g, icons[0],  x - halfWidth, y + 6 + 48 + 2, halfWidth + halfHeight, (halfWidth + halfHeight) / 2);
        else
            fillBlock(g, menuColors[0], x, y, halfWidth, halfHeight);
        drawStripes(g, 0, halfHeight, x -  halfWidth - 6, y + 48 + 6 + halfWidth / 2, 6 + halfHeight, true, false);
        drawStripes(g, 0, halfWidth, x + halfHeight + 6 - 2, y + 6 + 48 + halfHeight / 2, 6 + halfWidth, false, false);
        drawStripes(g, menuColors[4], 6, x, y, halfHeight + 6, true, false);
        drawStripes(g, menuColors[4], 6, x - 2, y, halfWidth + 6, false, false);
        if (icons[2] != null)
            drawTiledImage(g, icons[2], 48, x, y + 6, halfHeight, true, false);
        else
            drawPanelSide(g, menuColors[2], x, y, halfHeight, true);
        if (icons[1] != null)
            drawTiledImage(g, icons[1], 48, x - 2, y + 6, halfWidth, false, false);
        else
            drawPanelSide(g, menuColors[1], x, y, halfWidth, false);
        drawStripes(g, 0x808080, 2, x, y + 6 + 48, halfHeight, true, false);
        drawStripes(g, 0x404040, 2, x - 2, y + 6 + 48, halfWidth, false, false);
        drawStripes(g, 0x808080, 6, x -  halfWidth - 6, y + 48 + 6 + halfWidth / 2, 6 + halfHeight, true, false);
        drawStripes(g, 0x404040, 6, x + halfHeight + 6 - 2, y + 6 + 48 + halfHeight / 2, 6 + halfWidth, false, false);
        drawStripes(g, menuColors[4], 50, x -  halfWidth - 6, y + 4 + halfWidth / 2, 6, true, false);
        drawStripes(g, menuColors[4], 50, x + halfHeight, y + 6 + halfHeight / 2, 6, true, true);
    }
    
    /**
     * Draws a rectangle v1 + v2 wide and half as tall at y + 56, matching the area drawPanel
     * passes to tileImage (y + 6 + 48 + 2).
     */
    private static void fillBlock(Graphics g, int color, int x2, int y2, int v1, int v2)
    {
        g.setColor(color);
        g.fillRect(x2 - v1, y2 + 56, v1 + v2, (v1 + v2) / 2);
    }

    /**
     * reverse is passed as drawStripes' clip flag, choosing which side of x the 48-pixel-tall band
     * extends to.
     */
    private static void drawPanelSide(Graphics g, int color, int x, int y, int sizeY, boolean reverse)
    {
        drawStripes(g, color, 48, x - 2, y + 6, sizeY, reverse, false);
    }
    
    /**
     * Sets the YEAR, MONTH and DAY_OF_MONTH fields (constants 1, 2 and 5; MONTH counts from 0),
     * then setTimeOfDay fixes the time and refreshes date and baseTime.
     */
    public static final void resetCalendar()
    {
        calendar.set(1, 2004);
        calendar.set(2, 6);
        calendar.set(5, 1);
        setTimeOfDay((short) 11, (short) 59);
    }

    /**
     * Moves the clock by an offset from the current baseTime rather than to an absolute day, then
     * resyncs calendar and baseTime.
     */
    public static final void setDate(int day, int hour, int minute)
    {
        date.setTime(timeAt(day, hour, minute));
        calendar.setTime(date);
        baseTime = date.getTime();
    }

    public static final void advanceTime(int day, int hour, int minute, int seconds)
    {
        date.setTime(baseTime + (((day * 24 + hour) * 60 + minute) * 60 + seconds) * 1000L);
        calendar.setTime(date);
        baseTime = date.getTime();
    }

    /**
     * Uses long arithmetic from the first multiplication; day 1, hour 2, minute 3 gives 93,780,000
     * ms.
     */
    public static final long toMillis(int day, int hour, int minute)
    {
        return ((day * 24L + hour) * 60L + minute) * 60L * 1000L;
    }

    public static final long timeAt(int day, int hour, int minute)
    {
        return baseTime + toMillis(day, hour, minute);
    }

    /**
     * A time of 0 means the game clock and reads calendar; any other value goes through the
     * scratch nowDate and nowCalendar, so a real timestamp of exactly 0 cannot be queried.
     */
    public static final int getDateField(long time, int id)
    {
        if (time != 0L)
        {
            nowDate.setTime(time);
            nowCalendar.setTime(nowDate);
            return nowCalendar.get(id);
        }
        return calendar.get(id);
    }

    /**
     * DAY_OF_WEEK (7) counts from 1, hence the - 1, while MONTH (2) is zero-based and indexes
     * levelNames directly.
     */
    public static final String formatDate(long time)
    {
        int day = getDateField(time, 5);
        String m = levelNames[getDateField(time, 2)];
        return dayNames[getDateField(time, 7) - 1] + " " + m + " " + day;
    }

    /**
     * Field 10 is the 12-hour HOUR, so noon and midnight both print as 00.
     */
    public static final String formatTime(long time)
    {
        return padNumber(getDateField(time, 10), 2) + ":" + padNumber(getDateField(time, 12), 2);
    }

    /**
     * MONTH is zero-based, hence + 1: month index 2 and day 5 print "03/05".
     */
    public static final String formatShortDate(long time)
    {
        return padNumber(getDateField(time, 2) + 1, 2) + "/" + padNumber(getDateField(time, 5), 2);
    }

    /**
     * Sets the hour of day and minute, zeroes seconds and milliseconds, then derives date and
     * baseTime from calendar so all three agree.
     */
    public static final void setTimeOfDay(short hour, short minute)
    {
        calendar.set(11, hour);
        calendar.set(12, minute);
        calendar.set(13, 0);
        calendar.set(14, 0);
        date = calendar.getTime();
        baseTime = date.getTime();
    }

    /**
     * Returns an absolute clock time: baseTime plus day whole days, shifted by the gap between the
     * requested and the current hour:minute. At 10:30 with arguments 1, 8, 0, that is baseTime +
     * 24h - 2h 30m, which is 08:00 the next day with baseTime's seconds kept.
     */
    public static final long millisFromNow(int day, int hour, int minute)
    {
        return timeAt(day, 0, 0) + toMillis(0, hour - getDateField(0L, 11), minute - getDateField(0L, 12));
    }

    /**
     * 13:45 gives 825.
     */
    public static final int getMinutesOfDay()
    {
        return getDateField(0L, 11) * 60 + getDateField(0L, 12);
    }
    
    private static StringBuffer padBuffer;

    /**
     * Prefixes twelve zeros and keeps the last length characters, so value 7 with length 2 gives
     * "07" and 123 is cut to "23". padBuffer is shared static state, so calls must not overlap.
     */
    private static String padNumber(int value, int length)
    {
        padBuffer.setLength(0);
        padBuffer.append("000000000000");
        padBuffer.append(value);
        padBuffer.delete(0, padBuffer.length() - length);
        return padBuffer.toString();
    }

    /**
     * The remainder lies in -(size - 1)..size - 1 and abs folds it to 0..size - 1, so results run
     * 1..size; a size of 0 throws ArithmeticException.
     */
    public static final int randomRange(int size)
    {
        return Math.abs(random.nextInt() % size) + 1;
    }
    
    private void drawButton(String text, int x, int y, int width, int height)
    {
        graphics.setColor(18568);
        graphics.fillRoundRect(x, y, width, height, 19, 19);
        graphics.setColor(4812199);
        graphics.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 17, 17);
        iconSheet.drawFrame(graphics, 16, x + 7, y + 11, 0);
        if (text != null)
        	textFont.drawText(graphics, text, x + 25, y + 10, 0, 0);
    }
    
    private void drawLabelButton(String text, int x, int y, int width, int height)
    {
        // Adds a white box inset 7 pixels on each side and 13 at top and bottom.
        drawButton(text, x, y, width, height);
        drawSelectBox(x + 7, y + 13, width - 14, height - 26, false);
    }

    /**
     * Draws two five-column triangles centred 4 pixels below y: one widening right from x, so it
     * points left, and one narrowing from x + width, so it points right. down only picks the
     * colour.
     */
    private void drawArrow(boolean down, int x, int y, int width)
    {
        y += 4;
        graphics.setColor(down ? 16359170 : 10074060);
        for (int i = 0; i < 5; i++, x++)
            graphics.drawLine(x, y - i, x, y + i);

        x += width - 5;
        for (int i = 5; --i >= 0; x++)
            graphics.drawLine(x, y - i, x, y + i);
    }

    /**
     * A width of -1 sizes the box from the title's smallFont width plus 30; the box is centred on
     * x 64, the middle of the 128-pixel screen.
     */
    private void drawTitledBox(String title, int y, int width, int height)
    {
        if (width == -1)
            width = smallFont.textWidth(title) + 30;
        drawRoundBox(64 - (width >> 1), y, width, height, 18568, 6724044);
        textFont.drawText(graphics, title, 64, y + 5, 10, 1);
    }

    /**
     * Draws 20 cells 5 pixels apart, filled ones first, with count 1 + percentage / 5, or 0 when
     * value is 0. 37 of 100 fills 8 cells, and at 100% the count of 21 is capped by the 20 cells.
     * A max of 0 throws ArithmeticException.
     */
    public final void drawProgressBar(int value, int max, String text, int x, int y)
    {
        int percentage = value * 100 / max;
        int count = 1 + percentage / 5;
        if (count == 1 && value == 0)
            count = 0;
        for (int i = 0; i < 20; i++)
        {
            if (count != 0)
            {
                graphics.fillRect(x + i * 5, y, 4, 4);
                count--;
                continue;
            }
            graphics.drawRect(x +i * 5, y, 3, 3);
        }
        if (text != null)
        	textFont.drawText(graphics, text + ": " + percentage + "%", x + 1, y + 12, 12, 4);
    }

    private static int lastCommandA, lastCommandB;
    private static Animation smallFont;
    private static Animation textFont;

    public final void updateCommands(Animation menu, int left, int right)
    {
        // Keys are reapplied only when left or right differ from the last call, and -1 leaves a
        // side on cmdOk. left 1 picks okCommand and any other value backCommand2; right 0 picks
        // backCommand and other values cmdSelect, unless the stack top is 9. The cache compares
        // only left and right, so a state change alone does not refresh the keys.
        Command l = cmdOk, r = cmdOk;
        // no change
    	if (left == lastCommandA && right == lastCommandB)
    		return;
        if (left != -1)
            l = left == 1 ? okCommand : backCommand2;
        if (right != -1 && stateIds[stackTop] != 9)
            r = right == 0 ? backCommand : cmdSelect;
        setSoftKeys(l, r);
        lastCommandB = right;
        lastCommandA = left;
    }

    /**
     * The borderColor shape is one pixel larger on every side than the fillColor fill, which leaves
     * a one-pixel border.
     */
    public final void drawRoundBox(int x, int y, int width, int height, int borderColor, int fillColor)
    {
        graphics.setColor(borderColor);
        graphics.fillRoundRect(x - 1, y - 1, width + 2, height + 2, 18, 18);
        graphics.setColor(fillColor);
        graphics.fillRoundRect(x, y, width, height, 18, 18);
    }

    public final void drawSelectBox(int x, int y, int w, int h, boolean selected)
    {
        graphics.setColor(0xffffff);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(selected ? 16359170 : 4812199);
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Forwards to drawOptionList with its sixth argument fixed to true.
     */
    public final void drawMenu(String[] data, int x, int y, int invert, int selected, boolean white, boolean showMarker)
    {
        drawOptionList(data, x, y, invert, selected, true, white, showMarker);
    }   
}
