/*
 * Draws menu panels, lists, buttons, bars and the HUD onto the Graphics held in a field, and keeps
 * game state in static fields that the state methods reset and update. drawMenuBox lays out a
 * framed panel and stores the list origin and row spacing in listX, listY, listWidth and
 * listSpacing, so drawListSelection and drawListWith only line up after it has run. handleInput
 * moves the shared selection index from key bitmasks. initSlots assigns the slot bytes by
 * difficulty and loads costs; resetGameState then clears and refills the per-slot arrays and
 * queues events. setLevel and setMaxStat clamp values and keep cooldowns and itemValues as running
 * maxima.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements Runnable {

    private static int screenCounter = 0;
    public static int previousKeys;
    public static int keyState;
    public static int pressedKeys;
    public static int heldKeys;
    public static int bonusPoints;
    public static boolean debugMode;
    private static String[] labels;
    private static long keyRepeatTimer;
    public static boolean pauseRequested = false;
    private Graphics graphics;
    private static int[] levelProgress = new int[8];
    private static int modeIndex = 0;
    public static String[] stringTable;
    public static int[][][] itemStats;
    public static String[] weekdayNames;
    public static byte[] buffer;
    private static byte[] dataY;
    private static byte[] dataA;
    private static String[] labelList;
    private static int selection;
    public static String[] keyLabels;
    private static SpriteAnimation hudIcons;
    private static boolean active;
    private static boolean cursorVisible;
    private static boolean dirtyFlag;
    public static byte[] dataB;
    public static short[][] rangeData;
    public static short[][] areaData;
    public static byte attempts;
    public static byte chapter;
    private static String[] buttonLabels;
    private static byte[] flags = new byte[8];
    private static int alertCount;
    private static short historyDepth;
    public String playerName;
    public SpriteAnimation backWidget;
    private static SpriteAnimation buttonPanel;
    private static SpriteAnimation canvasWidget;
    private static boolean blinkVisible;
    public static boolean skipNextLoad;
    public static boolean headerVisible;
    public static boolean inputLocked2;
    public static boolean finishRequested;
    public static int currentChapter;
    /**
     * Starts at -1 so that no row of drawStatPanel takes the alternate icon until it is set to a
     * row index from 0 to 4.
     */
    private static int lastSelection = -1;
    public static short bonusCounter;
    private static int activeIndex2;
    private static String currentLabel;
    private static char separatorChar;
    private static boolean autoPlay = false;
    public static long deadline;
    /**
     * Row drawn as selected by the last drawListItems call; the partial repaint uses it to erase
     * the old highlight.
     */
    private static int listIndex;
    private static int listX;
    private static int listY;
    private static int listWidth;
    private static int listSpacing;
    /**
     * Cycles through 0 to 49, advancing once per drawn row, and is passed to layoutWrappedText
     * with the period 50.
     */
    private static int animFrame;
    private static SpriteAnimation font;
    private static SpriteAnimation blackFont;
    private static SpriteAnimation smallFont;
    private static short[] barValues;
    private static short[] itemValues;
    private static short score2;
    private static byte[] flags2;
    private static byte[] hpValues;
    private static byte[] cooldowns;
    private static byte[] flagValues;
    private static byte keyValue;
    private static byte slotTwo;
    private static byte slotThree;
    private static byte slotFour;
    private static byte slotFive;
    private static byte slotSix;
    private static byte slotSeven;
    private static byte slotEight;
    private static byte[] costs;
    public static byte activeSlot2;
    public static byte mood;
    private static boolean gameOver;
    public static short[][] frameTable;
    public static short[][][] animTable;

    /**
     * The inner white box is inset 7 pixels at each side and 20 from the top, and is 33 shorter
     * than the panel, so its bottom sits 13 pixels above the panel's bottom.
     */
    private final void drawLabelBox(String s, int i, int j, int k, int l) {
        drawLabelPanel(s, i, j, k, l);
        drawOutlineBox(i + 7, j + 20, k - 14, l - 33, false);
    }

    /**
     * The panel is 5 pixels taller than in drawLabelBox, but the inner box keeps the same size, so
     * 18 pixels are left below it.
     */
    private final void drawLabelBoxOffset(String s, int i, int j, int k, int l) {
        drawLabelPanel(s, i, j, k, l + 5);
        drawOutlineBox(i + 7, j + 20, k - 14, l - 33, false);
    }

    /**
     * A width of 0 means text width plus 9, and x of -1 centres the button in 240 pixels; for
     * example, text 60 wide gives k = 69 and i = (240 - 69) / 2 = 85.
     */
    private final void drawButton(String s, boolean highlighted, int i, int j, int k) {
        if(k == 0)
            k = font.measure(s) + 9;
        if(i == -1)
            i = (240 - k) / 2;
        graphics.setColor(highlighted ? 0xf99f02 : 0x99b7cc);
        // The 17-pixel fill starts 6 above j, and the text is anchored at the button's horizontal
        // centre, i + k / 2.
        graphics.fillRect(i, j - 6, k, 17);
        smallFont.drawText(graphics, s, i + (k >> 1), j + 7, 0, 1);
    }

    private final void drawCheckbox(String s, int i, int j, boolean selected, boolean focused) {
        graphics.setColor(0x4888);
        // Selected draws a filled dot inside an 8x8 square, outlined in orange only when focused;
        // unselected draws only a small hollow circle.
        if(selected) {
            graphics.fillArc(i + 2, j + 2, 5, 5, 0, 360);
            if(focused)
                graphics.setColor(0xf99f02);
            graphics.drawRect(i, j, 8, 8);
        } else {
            graphics.drawArc(i + 2, j + 2, 3, 3, 0, 360);
        }
        font.drawText(graphics, s, 13 + i - 3, 8 + j - 2, 0, 0);
    }

    private final void drawHeaderRow(String s, int i, int j, int k, int l) {
        graphics.setColor(0x99b7cc);
        graphics.fillRect(j, k, l, 17);
        font.drawText(graphics, s, j + 5, k + 9 + 4, 0, 0);
        // A negative i hides the caret; otherwise the caret goes just after the first i
        // characters, as measured by measureRange.
        if(i >= 0) {
            int i1 = j + (4 + font.measureRange(s, 0, i));
            graphics.setColor(0xf99f02);
            graphics.drawLine(i1, (k + 17) - 2, i1, k + 1);
        }
    }

    private final void drawVerticalBar(boolean highlighted, int i, int j, int k) {
        // Draws two 7-pixel triangles centred at j + 6: one widens from a point at i to 13 pixels
        // tall, and one narrows back to a point.
        j += 6;
        graphics.setColor(highlighted ? 0xf99f02 : 0x99b7cc);
        for(int l = 0; l < 7; l++) {
            graphics.drawLine(i, j - l, i, j + l);
            i++;
        }

        // i has already moved 7 pixels, so j1 starts at the original i + k; the second triangle
        // spans i + k to i + k + 6.
        int j1 = i + (k - 7);
        for(int k1 = 7; --k1 >= 0;) {
            graphics.drawLine(j1, j - k1, j1, j + k1);
            j1++;
        }

    }

    private final void drawBanner(String s, int i, int j, int k) {
        // A width of -1 means text width plus 30, and both the frame and the text are centred on x
        // = 120.
        if(j == -1)
            j = font.measure(s) + 30;
        drawRoundedFrame(120 - (j >> 1), i, j, k, 0x4888, 0x6699cc);
        smallFont.drawText(graphics, s, 120, 13 + i, 12, 1);
    }

    private final void drawTextPanel(String s, int i, int j, int k) {
        if(j == -1)
            j = smallFont.drawWrappedText(graphics, s, 120, 13 + i + 2, 200, 1000, k - 4, 0x100001) + 30;
        // The returned value is used as the line count l; each line takes k + 3 pixels.
        int l = smallFont.drawWrappedText(graphics, s, 120, 13 + i + 2, j - 30, k * 10, k - 4, 0x10001);
        int k1 = 8 + (k + 3) * l - (l != 1 ? 0 : 2);
        i -= k * (l - 1);
        drawRoundedFrame(120 - (j >> 1), i, j, k1, 0x4888, 0x6699cc);
        smallFont.drawWrappedText(graphics, s, 120, (i + 10) - k + 4, j - 30, 1000, k - 4, 1);
    }

    public final void drawProgressBar(int i, int j, String s, int k, int l) {
        // j is the total and must be nonzero because of the integer division. Each filled square
        // stands for 5 percent, plus one: i = 37 of 100 gives 37% and 8 filled squares with 12
        // hollow; 100% yields 21, which fills all 20.
        int i1 = (i * 100) / j;
        int j1;
        // The extra square is dropped only when i is exactly 0, so any nonzero progress shows at
        // least one square.
        if((j1 = 1 + i1 / 5) == 1 && i == 0)
            j1 = 0;
        for(int k1 = 0; k1 < 20; k1++) {
            if(j1 != 0) {
                graphics.fillRect(k + 5 * k1, l, 4, 4);
                j1--;
            } else {
                graphics.drawRect(k + 5 * k1, l, 3, 3);
            }
        }

        if(s != null)
            smallFont.drawText(graphics, (new StringBuffer()).append(s).append(": ").append(i1).append("%").toString(), 120, l + 12 + 10, 12, 1);
    }

    public final void drawOptions(SpriteAnimation textFont, int iLeftOpt, int iRightOpt) {
        int l = 0;
        if(iRightOpt != -1) {
            String s = labelList[iRightOpt];
            // '|' separators are turned into spaces so that a multi-line label fits on one line.
            s = s.replace('|', ' ');
            // The iRightOpt label is drawn at the left edge (x = 3), and the iLeftOpt label at x =
            // 237 with anchor 8; -1 skips either one.
            textFont.drawText(graphics, s, l + (3), 314, 0, 0);
        }
        if(iLeftOpt != -1) {
            String s = labelList[iLeftOpt];
            s = s.replace('|', ' ');
            textFont.drawText(graphics, s, l + 234 + 3, 314, 0, 8);
        }
    }

    public final void drawRoundedFrame(int i, int j, int k, int l, int i1, int j1) {
        graphics.setColor(i1);
        graphics.fillRoundRect(i, j, k, l, 19, 19);
        graphics.setColor(j1);
        // The inner rectangle is inset 3 pixels on each side, which leaves a 3-pixel border in
        // colour i1.
        graphics.fillRoundRect(i + 3, j + 3, k - 6, l - 6, 16, 16);
    }

    public final void drawOutlineBox(int i, int j, int k, int l, boolean highlighted) {
        graphics.setColor(0xffffff);
        graphics.fillRect(i, j, k, l);
        graphics.setColor(highlighted ? 0xf99f02 : 0x496da7);
        // drawRect draws one pixel wider and taller than its arguments, so k - 1 and l - 1 keep
        // the border inside the k x l fill.
        graphics.drawRect(i, j, k - 1, l - 1);
    }

    public final void drawList(String items[], int i, int j, int k, int l, boolean showArrows, boolean redrawAll) {
        // The row spacing comes from listSpacing, which drawMenuBox set last; bullets are always
        // on.
        drawListItems(items, i, j, k, l, listSpacing, true, showArrows, redrawAll);
    }

    // Without redrawAll only the previously and the newly selected rows are repainted.
    public final void drawListItems(String items[], int i, int j, int k, int l, int i1, boolean showBullets, boolean showArrows, boolean redrawAll) {
        if(redrawAll) {
            graphics.setColor(0xf99f02);
            for(int j1 = 0; j1 < items.length; j1++) {
                // With showArrows, the selected row gets frames 60 and 61 at its two ends instead
                // of the bullet chevron.
                if(showArrows && j1 == i) {
                    buttonPanel.paintFrame(graphics, 60, j - 1, (k + 12) + 1, 0);
                    buttonPanel.paintFrame(graphics, 61, (j + l) - 10 - 1, (k + 12) + 1, 0);
                } else
                if(showBullets) {
                    graphics.drawLine(j + 3, k + 2, j + 6, k + 5);
                    graphics.drawLine(j + 6, k + 5, j + 3, k + 8);
                }
                font.layoutWrappedText(graphics, items[j1], 10 + (j + 1), 8 + (k + 1), 0, l - 23, 0, animFrame, 50, 0xffffff);
                animFrame = (animFrame + 1) % 50;
                // Unselected rows get a white outline, which erases any orange highlight left from
                // an earlier selection.
                if(j1 == i) {
                    graphics.drawRect(8 + (j + 1), k - 4, l - 21, 16);
                } else {
                    graphics.setColor(0xffffff);
                    graphics.drawRect(8 + (j + 1), k - 4, l - 21, 16);
                    graphics.setColor(0xf99f02);
                }
                k += i1;
            }

            // The row is stored so that the next call without redrawAll knows which highlight to
            // erase.
            listIndex = i;
            return;
        }
        // Partial path: the old row's outline is painted white and its text redrawn, then the
        // orange outline is drawn at row i. Row y is k + index * i1.
        graphics.setColor(0xffffff);
        graphics.drawRect(j + 9, (k + listIndex * i1) - 4, l - 21, 16);
        font.layoutWrappedText(graphics, items[listIndex], 10 + (j + 1), 8 + (k + 1) + listIndex * i1, 0, l - 23, 0, animFrame, 50, 0xffffff);
        animFrame = (animFrame + 1) % 50;
        graphics.setColor(0xf99f02);
        graphics.drawRect(8 + (j + 1), (k - 4) + i * i1, l - 21, 16);
        listIndex = i;
    }

    public final void drawListSelection(String items[], int i) {
        drawList(items, i, listX, listY, listWidth, false, false);
    }

    public final void drawListWith(String items[], int i, boolean showArrows, boolean redrawAll) {
        drawList(items, i, listX, listY, listWidth, showArrows, redrawAll);
    }

    public final int countChar(String s, int i) {
        int j = 0;
        // i is compared as a char code, so countChar(s, '|') counts the separators.
        for(int k = 0; k < s.length(); k++)
            if(s.charAt(k) == i)
                j++;

        return j;
    }

    public final int drawMenu(String title, String items[], int i, int j, int k, int l, int i1, boolean showArrows) {
        // Rows are 19 pixels apart.
        return drawMenuBox(title, items, i, j, k, l, i1, showArrows, 18 + 1);
    }

    public final int drawMenuBox(String title, String items[], int i, int j, int k, int l, int i1, boolean showArrows, int i2) {
        // Title lines are split by '|' (code 124), so "A|B" counts as 2 lines; a null title counts
        // as 0.
        int j1 = title != null ? countChar(title, 124) + 1 : 0;
        int k1 = 10 + j1 * 18;
        k1 += 6;
        // Automatic height for a one-line title and 3 items: k1 = 34, l = 34 + 54 + 25 = 113; a
        // negative k then centres it in 320 pixels at (320 - 113) >> 1 = 103.
        if(l < 0)
            l = k1 + items.length * 18 + 25;
        if(j < 0)
            j = 5;
        if(k < 0)
            k = (320 - l) >> 1;
        drawLabelPanel(null, j, k, 240 - 2 * j, l);
        drawOutlineBox(j + 7, k + k1, 240 - 2 * (j + 7), l - k1 - 8, false);
        k += 23;
        if(title != null) {
            smallFont.drawText(graphics, title, 120, k, 18, 1);
            k += 19 * j1;
        }
        k += i1;
        // The list origin is stored even when items is null, so later drawListSelection calls use
        // this panel's layout.
        listX = j + 10;
        listY = k;
        listWidth = 240 - 2 * (j + 5);
        listSpacing = i2;
        if(items != null)
            drawList(items, i, listX, listY, listWidth, showArrows, true);
        // Returns the height actually used, including the computed one when l was negative.
        return l;
    }

    // Returns the chosen index, -1 when backing out, -2 while nothing is chosen.
    public final int handleInput(int i) {
        // The step masks depend on whether levelProgress[modeIndex] is 3. The step keys are read
        // from bonusPoints and act only while debugMode is set.
        int j = levelProgress[modeIndex] != 3 ? 393236 : 131076;
        int k = levelProgress[modeIndex] != 3 ? 0x180140 : 0x100100;
        if((bonusPoints & j) != 0 && debugMode) {
            selection--;
            // Wraps around: with i = 4, moving up from 0 gives 3. i must be positive for the wrap
            // to give a valid index.
            if(selection < 0)
                selection = i - 1;
            playEffect(28, true);
        } else
        if((bonusPoints & k) != 0 && debugMode) {
            selection++;
            if(selection >= i)
                selection = 0;
            playEffect(28, true);
        } else {
            // keyState & ~previousKeys keeps only keys newly pressed this frame, so holding a key
            // confirms once.
            if((keyState & ~previousKeys & 0x208020) != 0) {
                // The confirm effect is not played while levelProgress[modeIndex] is 12.
                if(levelProgress[modeIndex] != 12)
                    playEffect(27, true);
                return selection;
            }
            if((keyState & ~previousKeys & 0x4000) != 0)
                return -1;
        }
        return -2;
    }

    private final void drawStatusBar(SpriteAnimation textFont) {
        drawHud(textFont, true, true, true, true);
    }

    private final void drawHud(SpriteAnimation textFont, boolean showClock, boolean showDate, boolean showScore, boolean showWidget) {
        Graphics g2d = graphics;
        // The clock is drawn only while blinkVisible is set; it uses calendar fields 10 and 12,
        // each padded to two digits.
        if(showClock && blinkVisible) {
            String s1 = padNumber(getCalendarField(0L, 10), 2);
            textFont.drawVerticalText(g2d, s1, 190, 17, 7, 24);
            s1 = ":";
            textFont.drawText(g2d, s1, 194, 17, 7, 24);
            String s = padNumber(getCalendarField(0L, 12), 2);
            textFont.drawVerticalText(g2d, s, 218, 17, 7, 24);
            int i2 = 0;
            // The icon frame depends on the font and on whether field 9 is zero: 19 or 20 for
            // blackFont, 17 or 18 for smallFont, and 0 for any other font.
            if(textFont == blackFont) {
                if(getCalendarField(0L, 9) == 0) {
                    i2 = 19;
                } else {
                    i2 = 20;
                }
            } else
            if(textFont == smallFont)
                if(getCalendarField(0L, 9) == 0) {
                    i2 = 17;
                } else {
                    i2 = 18;
                }
            hudIcons.paintFrame(g2d, i2, 222, 17, 0);
        }

        if(showDate && !headerVisible) {
            // The field is used minus one as a zero-based index into weekdayNames.
            String s = weekdayNames[getCalendarField(0L, 7) - 1];
            textFont.drawText(g2d, s, 2, 17, 0, 20);
            s = formatMonthDay(0L);
            textFont.drawText(g2d, s, 2, 36, 0, 20);
        }
        if(showScore && blinkVisible) {
            hudIcons.paintFrame(g2d, 13, 171, 36, 0);
            String score = formatFourDigits(score2);
            textFont.drawVerticalText(g2d, score, 230, 35, 8, 24);
        }
        if(showWidget && !inputLocked2 && levelProgress[modeIndex] != 3) {
            // Sequence 0 is forced while levelProgress is 8, while the current level's stepCount
            // equals maxSteps, or during autoPlay.
            if(levelProgress[modeIndex] == 8 || GameData.levels[GameData.currentLevel].stepCount == GameData.levels[GameData.currentLevel].maxSteps || autoPlay) {
                canvasWidget.setSequence(0);
            } else
            if(countIdleRows() != 0 && canvasWidget.sequence == 0 && !finishRequested) {
                canvasWidget.setSequence(1);
                playEffect(22, true);
            } else
            if(countIdleRows() == 0 && canvasWidget.sequence == 1)
                canvasWidget.setSequence(0);
            canvasWidget.paint(graphics);
            // tick runs after paint, so each call shows the current frame and then advances it.
            canvasWidget.tick();
        }
    }

    private final void drawStatPanel(int i) {
        graphics.setColor(0x4888);
        graphics.fillArc(i, 40, 34, 34, 0, 360);
        graphics.fillArc(i, 155 + 34, 34, 34, 0, 360);
        graphics.drawRect(i, 57, 33, 149);
        graphics.setColor(0x6699cc);
        graphics.fillRect(i + 1, 58, 32, 148);
        graphics.setColor(0x496da7);
        graphics.drawLine(i + 2, 54, (i + 34) - 3, 54);
        graphics.drawLine(i + 1, 56, (i + 34) - 2, 56);
        graphics.drawLine(i + 1, 56 + 151, (i + 34) - 2, 56 + 151);
        graphics.drawLine(i + 2, 56 + 153, (i + 34) - 3, 56 + 153);
        int j = 70;
        // Five rows, 30 pixels apart, starting at y = 70. The test reduces to lastSelection == k;
        // that row uses frame lastSelection + 2, shifted 2 pixels left.
        for(int k = 0; k < 5; k++) {
            if(lastSelection + 8 == 8 + k)
                hudIcons.paintFrame(graphics, lastSelection + 2, (i + 3 + 3 + 4) - 2, j, 0);
            else
                hudIcons.paintFrame(graphics, 8 + k, (i + 5 + 3 + 4) - 2, j, 0);
            String s = "";
            // "999" is shown only when both the bar value and the item value are at the 999 cap;
            // otherwise barValues[k] is shown.
            if(barValues[k] == 999 && itemValues[k] == 999)
                s = "999";
            else
                s = (new StringBuffer()).append(s).append(barValues[k]).toString();
            smallFont.drawVerticalText(graphics, s, i + 17, j + 8 + 5, 7, 1);
            j += 30;
        }

    }

    private static final void initFonts() {
        // All three fonts load from the same resource with a different index, and each gets its
        // own sequence value.
        smallFont = new SpriteAnimation();
        smallFont.load(0x1301d70, 2);
        smallFont.sequence = 0xffffff;
        font = new SpriteAnimation();
        font.load(0x1301d70, 1);
        font.sequence = 0x31456b;
        blackFont = new SpriteAnimation();
        blackFont.load(0x1301d70, 0);
        blackFont.sequence = 0;
    }

    public static final void initSlots() {
        // The difficulty swaps values in pairs: keyValue and slotTwo, slotThree and slotFive,
        // slotFour and slotEight, slotSix and slotSeven. With either setting the eight fields hold
        // 1 to 8 once each; difficulty 0 gives 1, 6, 4, 8, 7, 3, 2, 5.
        keyValue = (byte)(GameData.difficulty != 0 ? 6 : 1);
        slotTwo = (byte)(GameData.difficulty != 0 ? 1 : 6);
        slotThree = (byte)(GameData.difficulty != 0 ? 8 : 4);
        slotFive = (byte)(GameData.difficulty != 0 ? 4 : 8);
        slotFour = (byte)(GameData.difficulty != 0 ? 3 : 7);
        slotEight = (byte)(GameData.difficulty != 0 ? 7 : 3);
        slotSix = (byte)(GameData.difficulty != 0 ? 5 : 2);
        slotSeven = (byte)(GameData.difficulty != 0 ? 2 : 5);
        // Resource 13 is locked while costs is read from the cache, then unlocked, with
        // reclaimResources called around the read.
        lockResource(13);
        reclaimResources();
        costs = (byte[])getCachedBytes(13);
        unlockResource(13);
        reclaimResources();
    }

    public static final void loadChapter() {
        byte b = dataY[activeSlot2];
        short frame[];
        // The slot's dataY byte, the chapter and the mood select a row of frameTable; fields 0 to
        // 4 of that row are the event values. chapter must be at least 1.
        short eventCode = (frame = frameTable[animTable[chapter - 1][b][mood]])[0];
        short subject = frame[1];
        // Each chapter shifts the place by 8: in chapter 2, frame[2] = 3 gives 11.
        short placeId = (short)(frame[2] + (chapter - 1) * 8);
        short itemId = frame[3];
        short timeSlot = frame[4];
        short dow = (short)(barValues[subject] + 10);
        // The 64-bit time is split into four 16-bit shorts, from most to least significant, so it
        // fits in the short array.
        replaceStep(frame[0], activeSlot2, placeId, new short[] {
            (short)(int)(timeForHourMinute(1, 18, 0) >>> 48 & 65535L),
            (short)(int)(timeForHourMinute(1, 18, 0) >>> 32 & 65535L),
            (short)(int)(timeForHourMinute(1, 18, 0) >>> 16 & 65535L),
            (short)(int)(timeForHourMinute(1, 18, 0) & 65535L),
            dow,
            randomIndex()
        });
        scheduleEvent(24, timeForHourMinute(1, 18, 0), new short[] { -1, -1, eventCode, subject, placeId, itemId, timeSlot, dow });
        scheduleEvent(23, timeForHourMinute(1, 14, 0), new short[] { -1, -1, eventCode, subject, placeId, itemId, timeSlot, dow });
        // syncStats runs last and sets the game clocks to the same time the events were scheduled
        // at.
        syncStats();
    }

    public static final void syncStats() {
        GameData.currentTime = timeForHourMinute(1, 18, 0);
        // totalTime runs toMillis(0, 5, 0) ahead of currentTime.
        GameData.totalTime = timeForHourMinute(1, 18, 0) + toMillis(0, 5, 0);
    }

    public static final short randomIndex() {
        // Not random: the result comes from calendar field 7 of a fixed time minus one, so it
        // repeats for the same time.
        return (short)(getCalendarField(timeForHourMinute(1, 18, 0), 7) - 1);
    }

    public static final long computeSeed(int dayOffset, int day) {
        int month = getCalendarField(0L, 11);
        long offset = toMillis(0, dayOffset, day);
        // A month field in 0 to 11 selects first argument 0, and anything else selects 1; the
        // offset is added either way.
        if (month >= 0 && month < 12) {
            return timeForHourMinute(0, 12, 0) + offset;
        }
        return timeForHourMinute(1, 12, 0) + offset;
    }

    public static final void resetGameState() {
        attempts = 40;
        skipNextLoad = true;
        chapter = 1;
        activeSlot2 = 0;
        gameOver = false;
        GameData.totalTime = 0L;
        GameData.currentTime = 0L;
        // The cooldowns are cleared before setLevel, so its max with the old cooldown gives 0 and
        // does not keep an old peak.
        for(byte b = 1; b < 9; b++) {
            cooldowns[b] = 0;
            setLevel(b, 0);
        }

        for(byte b = 0; b < 8; b++)
            flags[b] = 0;

        // After the loop hpValues[keyValue] is 0, so this sets 10, and barValues[4] becomes 10 / 8
        // = 1.
        setLevel(keyValue, hpValues[keyValue] + 10);
        score2 = 150;
        // The copy runs after setLevel, so itemValues starts equal to the current barValues,
        // average included.
        System.arraycopy(barValues, 0, itemValues, 0, barValues.length);
        for(short s = 1; s < 9; s++)
            scheduleEvent(0, deadline, new short[] { -2, s, 0 });

        scheduleEvent(8, deadline, new short[] { -2, -1, 12 });
        scheduleEvent(7, timeForHourMinute(0, 12, 1), new short[] { 12, 0 });
        scheduleEvent(32, timeForHourMinute(0, 12, 1), new short[] { -1, -1 });
        scheduleEvent(39, deadline, new short[] { -1, -1 });
        scheduleEvent(40, deadline, new short[] { -1, -1 });
        scheduleEvent(41, deadline, new short[] { -1, -1 });
        scheduleEvent(42, deadline, new short[] { -1, -1 });
        scheduleEvent(43, deadline, new short[] { -1, -1 });
        // flags2 is refilled from buffer here, after the setLevel calls that read flags2[2].
        System.arraycopy(buffer, 0, flags2, 0, flags2.length);
        flags2[0] = 0;
        flagValues[slotTwo] = 0;
        flagValues[slotFive] = 0;
        flagValues[slotFour] = 0;
        flagValues[slotSeven] = 0;
        // The slots keyValue, slotThree, slotEight and slotSix get flag 1; the other four get 0.
        flagValues[keyValue] = 1;
        flagValues[slotThree] = 1;
        flagValues[slotEight] = 1;
        flagValues[slotSix] = 1;
        if(GameData.difficulty == 0) {
            queueCode(524453, 4);
            queueCode(524452, 3);
            queueCode(524451, 2);
        } else {
            queueCode(524457, 8);
            queueCode(524456, 7);
            queueCode(524454, 5);
        }
        queueCode(524475, slotThree);
        queueCode(524475, slotEight);
        queueCode(524475, slotSix);
        short amounts[] = {
            100, 50, 100, 100, 20, 500, 200, 75, 50, 25,
            15, 30
        };
        short usedDays[] = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        };
        for(int i = 0; i < 12; i++) {
            int j;
            // The draw is retried until it hits an unused usedDays entry, so the 12 events fall on
            // distinct j values.
            for(j = randomRange(39); usedDays[j] != 0; j = randomRange(39));
            usedDays[j] = 1;
            // Event i carries code (524484 + i) masked to 16 bits and amounts[i].
            scheduleEvent(44, gameTimeMillis(j, randomRange(23), randomRange(59)), new short[] { (short)((524484 + i) & 0xffff), -1, amounts[i] });
        }

        for(short s1 = 1; s1 < 9; s1++)
            scheduleEvent(45, deadline, new short[] { -1, s1 });

    }

    public static final void setMaxStat(int i, int j) {
        // Clamped to 0 to 999 (1200 becomes 999); itemValues keeps the highest value seen.
        barValues[i] = (short)Math.min(Math.max(j, 0), 999);
        itemValues[i] = (short)Math.max(((int) (barValues[i])), ((int) (itemValues[i])));
    }

    public static final void setLevel(int i, int j) {
        // hpValues is clamped to 0 to 125 and cooldowns keeps the peak. When flags2[2] is 0, a
        // request above 94 caps both at 94; the test uses the unclamped j, so j = 200 also ends at
        // 94.
        hpValues[i] = (byte)Math.min(Math.max(j, 0), 125);
        cooldowns[i] = (byte)Math.max(hpValues[i], cooldowns[i]);
        if(j > 94 && flags2[2] == 0)
            cooldowns[i] = hpValues[i] = 94;
        int k = 0;
        for(int l = 1; l < 9; l++)
            k += hpValues[l];

        // barValues[4] is rebuilt as the integer average of slots 1 to 8 (a sum of 250 gives 31),
        // which overwrites any value setMaxStat stored there.
        barValues[4] = (short)(k / 8);
        itemValues[4] = (short)Math.max(((int) (barValues[4])), ((int) (itemValues[4])));
    }

    private static final int levelIndex(int i) {
        int j = -1;
        // Counts the dataA thresholds that hpValues[i] reaches, minus one; -1 means none. With
        // ascending {0, 20, 50} and 30, the result is 1.
        for(int k = 0; k < dataA.length; k++)
            if(hpValues[i] >= dataA[k])
                j++;

        return j;
    }

    private static final short findSlot(int i) {
        short count = 0;
        // Scans slots 5 to 8 when the current level has flag 16, and 1 to 4 otherwise. 0 lies
        // outside both ranges, so a result of 0 means not found.
        short slot = (short)(GameData.levels[GameData.currentLevel].hasFlag(16) ? 5 : 1);
        for(; count < 4; slot++) {
            if(dataY[slot] == i)
                return slot;
            count++;
        }

        return 0;
    }

    public static final boolean isCurrent(int i) {
        return levelProgress[modeIndex] == 12 && activeIndex2 == i;
    }

    private static final boolean isCurrentTarget() {
        return levelProgress[modeIndex] == 12 && activeIndex2 == activeSlot2;
    }

 }
