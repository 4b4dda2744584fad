/*
 * A fullscreen game canvas whose static helpers draw menus, dialogs, a status bar and a stats
 * panel, and manage the game's level, stat and schedule state. Drawing methods share one Graphics
 * target, the fonts set up by initFonts and the top of the state stack (stateIds[stackTop]),
 * which changes layout and input masks in several places. drawDialog computes a list's position
 * and stores it in lastListX, lastListY and lastListWidth so that drawOptions can repaint the same
 * list later. resetGame rebuilds the level, stat and schedule state and must run after the arrays
 * it writes have been allocated.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil extends Canvas implements Runnable, CommandListener {

    public static int lastKeys;
    public static int keyState;
    public static int counter;
    public static int scrollOffset;
    public static int frameCount;
    private Graphics graphics;
    /**
     * Fixed-depth state stack; code throughout reads only the top entry, and values such as 3, 8,
     * 12 and 36 switch layout, sound or key masks.
     */
    private static int[] stateIds = new int[8];
    private static int stackTop = 0;
    public static byte[] hintStepsA = new byte[] { 0, 30, 65, 125 };
    public static byte[] hintStepsB = new byte[] { 0, 30, 65, 125 };
    public static String[] labels;
    public static String[] itemNames = new String[9];
    public static byte[][] dataTables;
    public static byte[] dataBlob2;
    private static byte[] dataBytes;
    private static byte[] levelCaps;
    public static long tickCounter;
    /**
     * Menu cursor shared by every menu that uses handleMenuInput, so it carries over between menus
     * unless reset elsewhere.
     */
    private static int cursor;
    private static boolean needsRedraw;
    private static boolean extraFlag;
    private static int fadeTimer;
    private static Animation iconSheet;
    private static boolean stateFlag = false;
    private static boolean dirty;
    private static int[] cardSlots;
    public static short[] shortTable;
    public static byte currentLevel;
    public static byte difficulty;
    private static byte[] slotsDiscovered = new byte[8];
    private static boolean taggedOnly;
    private static String editValue;
    public String title;
    public Image background;
    public Graphics screenGraphics;
    public Animation currentScreen;
    private static Animation frameSprites;
    private static Animation actionBar;
    private static boolean isOptions;
    public static boolean autoFire;
    public static boolean active;
    public static boolean fadeOut;
    public int dirtyCounter;
    public static int cursorX;
    /**
     * Starts at -1 so that no slot in drawStatsPanel gets the highlighted icon.
     */
    private static int currentWave = -1;
    public static short costTotal;
    private static PlayerData board;
    private static int activeSlot;
    public String[] langNames;
    private static boolean messageShowing = false;
    public static Font font;
    public static PlayerData[] sortedUnits;
    public static long baseTime;
    /**
     * Index of the selection frame drawn last; a partial redraw in drawOptionList erases this
     * frame before drawing the new one.
     */
    private static int currentItem;
    /**
     * These three hold the left edge, top and width of the list last laid out by drawDialog, so
     * drawOptions can redraw it without the dialog geometry.
     */
    private static int lastListX;
    private static int lastListY;
    private static int lastListWidth;
    public boolean[] enabled;
    private static Animation smallFont;
    private static Animation blackFont;
    private static Animation textFont;
    private static Animation greyFont;
    private static short[] stats;
    private static short[] peakStats;
    private static short balance;
    private static byte[] blocked;
    private static byte[] levelValues;
    private static byte[] peakLevels;
    private static byte[] slotFlags;
    private static byte[] loadedData;
    public static byte activeIndex;
    public static byte phaseCount;
    private static boolean canSave;
    public static short[][] frameTable;
    public static short[][][] animationTable;
    public final void drawOptionList(String[] items, int selected, int x, int y, int width, boolean markers, boolean arrows, boolean fullRedraw) {
        boolean hasHeader = false;
        // A nine-entry list whose first item matches langNames[0] gets the header frame and is
        // clipped to the box below it, and it always redraws in full.
        if (items.length == 9 && items[0].equals(langNames[0])) {
            frameSprites.draw(graphics, 10, 64, 126, 0);
            graphics.setClip(8, 52, 114, 63);
            hasHeader = true;
            fullRedraw = true;
        }
        if (selected > 6 && hasHeader) {
            // Scrolls the list one 9-pixel row for each selected index past 6, e.g. selected 8
            // moves y up by 18 so the selected row stays inside the clip.
            y -= (selected - 6) * 9;
        }
        if (fullRedraw) {
            graphics.setColor(0xf99f02);
            for (int i = 0; i < items.length; i++) {
                if (hasHeader) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(x + 8, y + 1, width - 4, 9);
                    graphics.setColor(0xf99f02);
                }
                if (arrows && i == selected) {
                    frameSprites.draw(graphics, 12, x + 1, y + 11, 0);
                    frameSprites.draw(graphics, 13, x + width - 3, y + 11, 0);
                } else if (markers) {
                    graphics.drawLine(x + 4, y + 3, x + 6, y + 5);
                    graphics.drawLine(x + 6, y + 5, x + 4, y + 7);
                }
                // In a full redraw currentItem is set to selected here and again after the loop,
                // so it holds the selection even when selected is out of range.
                if (i == selected) {
                    graphics.drawRect(x + 8, y + 1, width - 5, 8);
                    currentItem = i;
                }
                Animation textAnim = smallFont;
                // enabled, when set, must have at least as many entries as items; a false entry
                // draws that row in the grey font.
                if (enabled != null && !enabled[i]) {
                    textAnim = greyFont;
                }
                textAnim.drawText(graphics, items[i], x + 9, y + 9, 0, 0);
                y += 9;
            }
            currentItem = selected;
        } else {
            // Only repaint the previous and the new selection frame
            graphics.setColor(0xffffff);
            // The old frame is overdrawn in white and its text redrawn, then the new frame is
            // drawn, so only two rows change; this relies on currentItem matching the frame
            // currently on screen.
            graphics.drawRect(x + 8, y + 1 + currentItem * 9, width - 5, 8);
            Animation textAnim = smallFont;
            if (enabled != null && !enabled[currentItem]) {
                textAnim = greyFont;
            }
            if (items != null) {
                textAnim.drawText(graphics, items[currentItem], x + 9, y + 10 - 1 + currentItem * 9, 0, 0);
            }
            graphics.setColor(0xf99f02);
            graphics.drawRect(x + 8, y + 1 + selected * 9, width - 5, 8);
            currentItem = selected;
        }
        // Resets the clip to the full 128x128 screen so the header clip does not affect later
        // drawing.
        graphics.setClip(0, 0, 128, 128);
    }

    public final void drawOptions(String[] items, int selected) {
        // Reuses the geometry stored by the last drawDialog call, so a dialog must have been laid
        // out first.
        drawMenuItems(items, selected, lastListX, lastListY, lastListWidth, false, false);
    }

    public final void drawOptionsWithMarkers(String[] items, int selected, boolean markers, boolean arrows) {
        drawMenuItems(items, selected, lastListX, lastListY, lastListWidth, markers, arrows);
    }

    /**
     * Compares each char with the int code point, so any character code can be counted.
     */
    public final int countChar(String text, int ch) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ch) {
                count++;
            }
        }
        return count;
    }

    public final void drawDialog(String title, String[] items, int selected, int y, int x, int height, int extra, boolean markers) {
        int lineCount = 0;
        int titleTop;
        if (title != null) {
            // Title lines are separated by '|'
            titleTop = countChar(title, 124);
            // A title with n separators has n+1 lines, e.g. "A|B" gives 2 lines and titleTop 4 +
            // 2*8 = 20.
            lineCount = titleTop + 1;
        }
        titleTop = 4 + lineCount * 8;
        if (height < 0) {
            // Automatic height needs items to be non-null: 23 plus 8 per item plus the title area,
            // e.g. 3 items with a two-line title gives 23 + 24 + 20 = 67.
            height = 23 + items.length * 8 + titleTop;
        }
        if (y < 0) {
            y = 3;
        }
        if (x < 0) {
            // The shift binds after the subtraction, so this is (128 - height) / 2, e.g. height 60
            // puts the box at 34; in this method x is the vertical coordinate and y a symmetric
            // horizontal inset.
            x = 128 - height >> 1;
        }
        // When the first item matches this literal, the box is drawn 4 pixels shorter (plus 1),
        // and the list is moved 2 pixels up.
        if (items != null && items[0].equals("Lucie")) {
            height -= 4;
            extra -= 2;
            drawButton((String)null, y, x, 128 - y * 2, height + 1);
        } else {
            drawButton((String)null, y, x, 128 - y * 2, height);
        }
        
        int bodyInset = 10;
        
        // Long lists in state 12 get a smaller bottom inset for the inner box.
        if (items != null && items.length >= 9 && stateIds[stackTop] == 12) {
            bodyInset = 8;
        }
        
        drawSelectBox(y + 5, x + titleTop, 128 - (y + 5) * 2, height - titleTop - bodyInset, false);
        x += 8;
        
        if (title != null) {
            textFont.drawText(graphics, title, 63, x + 3, 8, 1);
            // Moves the list start past the title, 9 pixels per title line.
            x += 9 * lineCount;
        }
        int listY = x + extra;
        lastListX = y + 6;
        lastListY = listY;
        lastListWidth = 128 - (y + 8) * 2;
        if (items != null) {
            drawMenuItems(items, selected, lastListX, lastListY, lastListWidth, markers, true);
        }
    }

    public final void drawDialogMapped(String title, String[] items, byte[] map, int selected, int y, int x, int height, int extra) {
        String[] mapped = new String[map.length];
        for (int i = 0; i < map.length; i++) {
            // Each map entry must be a valid index into items; repeated indices repeat the same
            // string.
            mapped[i] = items[map[i]];
        }
        drawDialog(title, mapped, selected, y, x, height, extra, false);
    }


    public final int handleMenuInput(int count) {
        // The masks differ when the top state is 36, so that state accepts a different set of key
        // bits for moving the cursor.
        int leftMask = stateIds[stackTop] == 36 ? 393236 : 131076;
        int rightMask = stateIds[stackTop] == 36 ? 1573184 : 1048832;
        // keyState & ~lastKeys keeps only keys newly pressed this frame, so holding a key moves
        // the cursor once.
        if ((keyState & (~lastKeys) & leftMask) != 0) {
            cursor--;
            if (cursor < 0) {
                // Wraps from the first entry to the last; with count 0 this leaves cursor at -1.
                cursor = count - 1;
            }
        } else if ((keyState & (~lastKeys) & rightMask) != 0) {
            cursor++;
            if (cursor >= count) {
                cursor = 0;
            }
        } else {
            if ((keyState & (~lastKeys) & 0x208020) != 0) {
                if (stateIds[stackTop] != 12) {
                    playSound(5, true);
                }
                // Returns the chosen index, playing the confirm sound except in state 12; -1 is
                // returned for the cancel bit and -2 when nothing was chosen, including frames
                // where the cursor only moved.
                return cursor;
            }
            if ((keyState & (~lastKeys) & 16384) != 0) {
                return -1;
            }
        }
        return -2;
    }

    private void drawScrollArrows(boolean up, boolean down) {
        if (up) {
            frameSprites.draw(graphics, 11, 64, 35, 0);
        }
        if (down) {
            frameSprites.draw(graphics, 10, 64, 126, 0);
        }

    }

    private void drawHeader(Animation bar) {
        drawStatusBar(bar, true, true, true, true);
    }

    private void drawStatusBar(Animation bar, boolean showDate, boolean showIcon, boolean showChapter, boolean showBar) {
        if (showDate) {
            graphics.setFont(font);
            graphics.setColor(0xffffff);
            graphics.drawString(padNumber(getDateField(0L, 10), 2), 77, 114, 20);
            graphics.drawString(":", 90, 113, 20);
            graphics.drawString(padNumber(getDateField(0L, 12), 2), 93, 114, 20);
            int iconIndex = 0;
            // The clock icon depends on which font is passed as bar and on whether date field 9 is
            // zero; any other font uses icon 0.
            if (bar == blackFont) {
                if (getDateField(0L, 9) == 0) {
                    iconIndex = 19;
                } else {
                    iconIndex = 20;
                }
            } else if (bar == textFont) {
                if (getDateField(0L, 9) == 0) {
                    iconIndex = 17;
                } else {
                    iconIndex = 18;
                }
            }
            iconSheet.draw(graphics, iconIndex, 106, 122, 0);
        }
        if (showChapter && isOptions) {
            iconSheet.draw(graphics, 7, 24, 127, 0);
            graphics.drawString(formatFourDigits(balance), 36, 114, 20);
        }
        if (showBar) {
            if (!active && stateIds[stackTop] != 3) {
                // The action bar is forced off in states 8 and 36, while the current player is in
                // its run state, or while messageShowing is set.
                if ((stateIds[stackTop] == 8 || stateIds[stackTop] == 36 || PlayerData.players[PlayerData.playerIndex].activeState == PlayerData.players[PlayerData.playerIndex].runState) || messageShowing) {
                    actionBar.setEnabled(0);
                } else if (countLocked() != 0 && actionBar.value == 0 && !fadeOut) {
                    actionBar.setEnabled(1);
                    playSound(6, true);
                } else if (countLocked() == 0 && actionBar.value == 1) {
                    actionBar.setEnabled(0);
                }
                // Drawn before update, so the frame shown reflects the state set above and the
                // bar's animation advances afterward.
                actionBar.render(graphics);
                actionBar.update();
            }
        }
    }

    private void drawStatsPanel(int top) {
        graphics.drawRect(6, top, 115, 27);
        graphics.setColor(0x6699CC);
        graphics.fillRect(7, top + 1, 114, 26);
        graphics.setColor(0x4888);
        graphics.drawLine(8, top + 1, 8, top + 27 - 1);
        graphics.drawLine(10, top + 1, 10, top + 27 - 1);
        graphics.drawLine(117, top + 1, 117, top + 27 - 1);
        graphics.drawLine(119, top + 1, 119, top + 27 - 1);
        int slotX = 17;
        for (int i = 0; i < 5; i++) {
            // Same as currentWave == i; that slot shows icon currentWave + 2 instead of its normal
            // icon 8 + i.
            if (currentWave + 8 == 8 + i) {
                iconSheet.draw(graphics, currentWave + 2, slotX, top + 14, 0);
            } else {
                iconSheet.draw(graphics, 8 + i, slotX, top + 14, 0);
            }
            // "999" appears only when both the current stat and its recorded maximum are at the
            // 999 cap; otherwise numbers above 9 shift 2 pixels left.
            if (stats[i] == 999 && peakStats[i] == 999) {
                textFont.drawText(graphics, "999", slotX + 2, top + 23, 0, 4);
            } else {
                int shift = stats[i] > 9 ? 2 : 0;
                textFont.drawText(graphics, "" + stats[i], slotX + 2 - shift, top + 23, 0, 4);
            }
            slotX += 21;
        }
    }

    private static void initFonts() {
        textFont = new Animation();
        // All four fonts come from the same resource with different variant numbers; value holds
        // the colour each one draws in.
        textFont.load(14680068, 2);
        textFont.value = 0xffffff;
        smallFont = new Animation();
        smallFont.load(14680068, 1);
        smallFont.value = 0x31456B;
        blackFont = new Animation();
        blackFont.load(14680068, 0);
        blackFont.value = 0;
        greyFont = new Animation();
        greyFont.load(14680068, 3);
        greyFont.value = 0xBCB5B5;
    }

    public static final void loadAssets() {
        acquire(13);
        reloadCache();
        // The cached bytes are fetched while resource 13 is held; the cache is reloaded after
        // acquiring and again after releasing.
        loadedData = getCachedBytes(13);
        release(13);
        reloadCache();
    }

    public static final void setupBattleEntry() {
        byte index = dataBytes[activeIndex];
        // Chain of lookups: the active slot's byte selects a row of animationTable for the current
        // difficulty and phase, which indexes a frameTable row; difficulty must be at least 1.
        short[] row = frameTable[animationTable[difficulty - 1][index][phaseCount]];
        short first = row[0];
        short second = row[1];
        // Each difficulty step above 1 adds 8, e.g. difficulty 3 adds 16 to row[2].
        short third = (short)(row[2] + (difficulty - 1) * 8);
        short fourth = row[3];
        short fifth = row[4];
        short sixth = (short)(stats[second] + 10);
        queueActionKeyed(row[0], activeIndex, third, new short[] { 
            (short)((millisFromNow(1, 18, 0) >>> 48) & 0xFFFF), 
            (short)((millisFromNow(1, 18, 0) >>> 32) & 0xFFFF), 
            (short)((millisFromNow(1, 18, 0) >>> 16) & 0xFFFF), 
            (short)(millisFromNow(1, 18, 0) & 0xFFFF), 
            sixth, 
            randomLevel() 
        });
        scheduleTask(24, millisFromNow(1, 18, 0), new short[] { -1, -1, first, second, third, fourth, fifth, sixth });
        scheduleTask(23, millisFromNow(1, 14, 0), new short[] { -1, -1, first, second, third, fourth, fifth, sixth });
        updateDerivedStats();
    }

    public static final void updateDerivedStats() {
        PlayerData.lastTickA = millisFromNow(1, 18, 0);
        // lastTickB is always lastTickA plus toMillis(0, 5, 0).
        PlayerData.lastTickB = millisFromNow(1, 18, 0) + toMillis(0, 5, 0);
    }

    public static final short randomLevel() {
        return (short)(getDateField(millisFromNow(1, 18, 0), 7) - 1);
    }

    public static final long computeSeedValue(int hours, int minutes) {
        int hour = getDateField(0L, 11);
        long offset = toMillis(0, hours, minutes);
        // Uses the same-period time when the field is 0..11, otherwise the next period, with the
        // offset added in both cases.
        return hour >= 0 && hour < 12 ? millisFromNow(0, 12, 0) + offset : millisFromNow(1, 12, 0) + offset;
    }

    public static final void resetGame() {
        currentLevel = 40;
        autoFire = true;
        difficulty = 1;
        activeIndex = 0;
        canSave = false;
        PlayerData.lastTickB = 0L;
        PlayerData.lastTickA = 0L;
        for (byte i = 1; i < 9; i++) {
            peakLevels[i] = 0;
            // Each call also recalculates stats[4] from the sum of levels 1..8, which is zero once
            // this loop finishes.
            setLevelValue(i, 0);
        }
        for (byte i = 0; i < 8; i++) {
            slotsDiscovered[i] = 0;
        }
        // levelValues[1] is 0 at this point, so level 1 becomes 10 and stats[4] becomes 10 / 8 =
        // 1.
        setLevelValue(1, levelValues[1] + 10);
        balance = 150;
        // Copied after the levels are set, so the recorded maxima start equal to the current
        // stats.
        System.arraycopy(stats, 0, peakStats, 0, stats.length);
        scheduleTask(8, baseTime, new short[] { -2, -1, 12 });
        scheduleTask(7, millisFromNow(0, 12, 1), new short[] { 0, 0 });
        scheduleTask(32, millisFromNow(0, 12, 1), new short[] { -1, -1 });
        scheduleTask(39, baseTime, new short[] { -1, -1 });
        scheduleTask(40, baseTime, new short[] { -1, -1 });
        scheduleTask(41, baseTime, new short[] { -1, -1 });
        scheduleTask(42, baseTime, new short[] { -1, -1 });
        scheduleTask(43, baseTime, new short[] { -1, -1 });
        // blocked is refilled only here, so the setLevelValue calls above read its previous
        // contents.
        System.arraycopy(dataBlob2, 0, blocked, 0, blocked.length);
        blocked[0] = 0;
        slotFlags[6] = 0;
        slotFlags[8] = 0;
        slotFlags[7] = 0;
        slotFlags[5] = 0;
        slotFlags[1] = 1;
        slotFlags[4] = 1;
        slotFlags[3] = 1;
        slotFlags[2] = 1;
        queueAction(524347, 4);
        queueAction(524347, 3);
        queueAction(524347, 2);
        queueAction(524349, 4);
        queueAction(524349, 3);
        queueAction(524349, 2);
        short[] costs = new short[] { 100, 50, 100, 100, 20, 500, 200, 75, 50, 25, 15, 30 };
        short[] used = new short[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0 };
        // Schedule each of the 12 events on a distinct random slot
        for (int i = 0; i < 12; i++) {
            int slot;
            // Redraws until it finds an unused slot, so the 12 events land on 12 distinct slots
            // out of 40; the loop ends only if randomRange keeps producing unused values.
            for (slot = randomRange(39); used[slot] != 0; slot = randomRange(39)) {
            }
            used[slot] = 1;
            // Addition binds before &, so the id is (524358 + i) masked to 16 bits; costs[i] goes
            // with the i-th event.
            scheduleTask(44, timeAt(slot, randomRange(23), randomRange(59)), new short[] { (short)(524358 + i & 0xFFFF), -1, costs[i] });
        }
        for (short s = 1; s < 9; s++) {
            scheduleTask(45, baseTime, new short[] { -1, s });
        }
    }

    public static final void setStatValue(int index, int value) {
        // Clamps to 0..999, e.g. -5 stores 0 and 1200 stores 999; peakStats keeps the highest
        // value seen.
        stats[index] = (short)Math.min(Math.max(value, 0), 999);
        peakStats[index] = (short)Math.max(stats[index], peakStats[index]);
    }

    public static final void setLevelValue(int index, int value) {
        // Clamps to 0..125 and records the peak, then caps at 94 while blocked[2] is 0; the test
        // uses the raw value, so 130 becomes 125 and then 94.
        levelValues[index] = (byte)Math.min(Math.max(value, 0), 125);
        peakLevels[index] = (byte)Math.max(levelValues[index], peakLevels[index]);
        if (value > 94 && blocked[2] == 0) {
            peakLevels[index] = levelValues[index] = 94;
        }
        int total = 0;
        for (int i = 1; i < 9; i++) {
            total += levelValues[i];
        }
        // stats[4] is the integer mean of levels 1..8 (index 0 is ignored), e.g. a total of 100
        // gives 12.
        stats[4] = (short)(total / 8);
        peakStats[4] = (short)Math.max(stats[4], peakStats[4]);
    }

    private static int computeLevelIndex(int index) {
        int level = -1;
        for (int i = 0; i < levelCaps.length; i++) {
            // Counts how many caps the level reaches, minus one, so a level below every cap gives
            // -1; the caps do not need to be sorted.
            if (levelValues[index] >= levelCaps[i]) {
                level++;
            }
        }
        return level;
    }

    private static short findSlotOf(int value) {
        short count = 0;
        // Searches four consecutive dataBytes entries starting at 5 when the current player has
        // flag 16, otherwise at 1; since valid slots start at 1, returning 0 means not found.
        short slot = (short)(PlayerData.players[PlayerData.playerIndex].hasFlag(16) ? 5 : 1);
        while (count < 4) {
            if (dataBytes[slot] == value) {
                return slot;
            }
            count++;
            slot++;
        }
        return 0;
    }

    public static final boolean isTargetSelected(int value) {
        // True only in state 12 when activeSlot equals the given value.
        if (stateIds[stackTop] == 12 && activeSlot == value) {
            return true;
        }
        return false;
    }

    private static boolean isCurrentTurn() {
        // Same test as isTargetSelected, but against activeIndex.
        if (stateIds[stackTop] == 12 && activeSlot == activeIndex) {
            return true;
        }
        return false;
    }

}
