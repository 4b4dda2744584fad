/*
 * Drives a 240x320 phone screen: a main menu with per-language scrolling labels, a cheat-code
 * entry screen, and a timed arithmetic quiz on an on-screen keypad. The screen handlers take a
 * phase argument: 0 handles input and updates state, 1 draws, 2 sets up on entry and 3 tears down
 * on exit. Input code detects newly pressed keys by masking keyState with the complement of
 * previousKeys. Most state is held in static fields and shared across these screens, so a screen's
 * phase 2 setup must run before its phase 0 and 1 calls use that state.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen extends Canvas implements Runnable {
    private static String languageCode = "EN";
    private static boolean musicOn;
    public byte[][] levelData2;
    private Player[] musicPlayers = null;
    public static int previousKeys;
    /**
     * Bit mask of the keys held this frame; keyState & ~previousKeys gives only keys that went
     * down since the last frame, which is how every handler here reacts once per press.
     */
    public static int keyState;
    public static int counter;
    public static int frameCount;
    private static int tickCount;
    private static long cursorBlinkTimer;
    /**
     * Elapsed units subtracted from blinkTimer2, comboCount2, phaseTimer and endTimer each update.
     */
    public static int frameDelta = 0;
    public static boolean actionPending = false;
    private Graphics graphics;
    private static long lastRepaintTime = 0L;
    public Graphics backBuffer;
    private static int[] levelProgress = new int[8];
    private static int modeIndex = 0;
    public static byte[] levelLimits = new byte[]{0, 30, 65, 125};
    public static byte[] choiceTable = new byte[]{0, 0, 1, 2};
    public static String[] stringTable;
    public static int[][][] itemBonuses;
    private static byte[] resourceBytes;
    private static byte[] tableBytes;
    private static byte[] extraBytes;
    private static byte[] animData;
    private static byte[] spriteData;
    private static int selection;
    private static String[] actionLabels;
    private static byte[] menuActions;
    private static byte[] levelData;
    private static boolean needsRedraw2;
    private static int maxSlots;
    private static int menuReturnIndex;
    private static int clickState;
    private static boolean hardMode;
    private static SpriteAnimation buttonPanel;
    private static boolean cursorVisible;
    public static byte attempts;
    private static int barValue;
    private static int barTimer;
    private static String[] labels;
    private static byte[] flags = new byte[8];
    public Image backgroundImage2;
    private static SpriteAnimation arrowIcons;
    public static boolean showTimes;
    public static short bonusCounter;
    private static String[] mainMenuNames;
    private static int lastDrawnIndex;
    private static String enteredCode;
    private static boolean inputDirty;
    private static int[] codeDigits;
    /**
     * 0 while typing, 1 after a code was accepted and 2 after it was rejected; phase 1 of
     * handleKeyEvent shows "Valid" or "Invalid" for 1 and 2 and the typed text for 0.
     */
    private static int codeStatus;
    private static Random random2;
    private static long currentMillis;
    private static long previousMillis;
    /**
     * Quiz time left; updateGame sets it to 30000 when a round starts and updateTimer counts it
     * down to zero.
     */
    private static int remainingMillis;
    private static byte difficulty;
    private static short phaseTimer;
    private static short endTimer;
    /**
     * Quiz state: 0 intro, 1 difficulty pick, 3 answer entry, 4 result, 5 correct, 6 wrong;
     * updateGame moves between them and phase 1 of updateGameState draws by them.
     */
    private static byte gameState;
    private static String statusText;
    private static short score;
    /**
     * Score as shown, which drawScore walks one step per tick toward score; it starts at -1 so the
     * first tick brings it to 0.
     */
    private static short bestScore;
    private static short comboCount2;
    private static short answer;
    private static byte answerType;
    /**
     * Number of digits typed for the current answer; once it equals answerType the answer is
     * checked.
     */
    private static byte answerKind;
    private static String answerInput;
    private static String[] dialogLines;
    private static String currentLabel;
    private static boolean needsInit;
    private static boolean answerWrong;
    private static boolean backspacePending;
    private static boolean blinkState;
    private static boolean scored;
    private static int blinkTimer2;
    public static long deadline;
    private static int listX;
    private static int listY;
    private static int listWidth;
    private static int listSpacing;
    private static int animFrame;
    private static SpriteAnimation font;
    private static SpriteAnimation smallFont;
    private static short[] barValues;
    private static short score2;
    private static byte mapWidth;
    private static byte difficultyLevel;
    private static byte[] flags2;
    private static byte[] hpValues;
    private static byte[] flagValues;
    private static byte keyValue;
    private static boolean gameOver;
    /**
     * Clears the whole 240x320 area, draws the bottom bar through drawMenu with an empty title, a
     * rule across y 56 from x 10 to 230, then the optional icon frame at (7, 36) and the optional
     * title centred on x 120. Pass -1 or null to skip the icon or the title.
     */
    private final void drawHeader(int iconIndex, String title) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        this.drawMenu("", (SpriteAnimation)null, -1, 0, 0, 301, 0, false);
        graphics.setColor(3368601);
        graphics.drawLine(10, 56, 230, 56);
        if (iconIndex != -1) {
            arrowIcons.paintFrame(graphics, iconIndex, 7, 36, 0);
        }

        if (title != null) {
            font.drawText(graphics, title, 120, 49, 0, 1);
        }

    }

    private final String formatFourDigits(int value) {
        // Keeps the last four characters of the zero-padded text: 42 gives "000042" and then
        // "0042", while 12345 gives "000012345" and then "2345", so values above 9999 lose their
        // leading digits.
        String padded;
        return (padded = "0000" + value).substring(padded.length() - 4);
    }
    public static SpriteAnimation footerWidget;
    /**
     * Does a full repaint only when needsRedraw2 is set; otherwise it redraws the list when the
     * selection moved, and if it did not, it animates the scrolling labels.
     */
    public final void drawMainMenu() {
        if (needsRedraw2) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            this.drawMenu(lookupText(20L), (SpriteAnimation)null, -1, 0, 0, 301, 20, false);
            this.drawListItems(mainMenuNames, selection, 21, 44, 180, 21, false, false, true);
            listX = 21;
            listY = 44;
            listWidth = 120;
            this.drawOptions(font, 1, 0);
            font.drawText(graphics, this.formatMonthDay(0L), 10, 29, 0, 4);
            smallFont.drawText(graphics, this.formatTime(0L), 228, 14, 0, 8);
            // Header icon frame 17 or 18 is chosen by whether calendar field 9 reads zero.
            buttonPanel.paintFrame(graphics, getCalendarField(0L, 9) == 0 ? 17 : 18, 228, 10, 0);
            buttonPanel.paintFrame(graphics, 13, 175, 31, 0);
            smallFont.drawVerticalText(graphics, this.formatFourDigits(score2), 235, 30, 8, 24);
            this.drawStatPanel(206);
            int row = 0;

            int rowY;
            // One footerWidget frame per menu row, 21 pixels apart from y 56, which matches the
            // 21-pixel spacing drawListItems uses from y 44.
            for(rowY = 56; row < mainMenuNames.length; rowY += 21) {
                footerWidget.paintFrame(graphics, row, 11, rowY, 0);
                ++row;
            }

            // Cleared only after the full repaint so later frames take the cheaper paths below.
            needsRedraw2 = false;
        }

        // Redraws the list only when the selection changed since the last draw, and records it in
        // menuReturnIndex too.
        if (mainMenuNames != null && selection != lastDrawnIndex) {
            listSpacing = listWidth + 30;
            this.drawListItems(mainMenuNames, selection, 21, 44, 180, 21, false, false, true);
            lastDrawnIndex = selection;
            menuReturnIndex = selection;
        } else {
            // long entries in these languages scroll inside their row
            if (languageCode.compareTo("BG") == 0 || languageCode.compareTo("ES") == 0 || languageCode.compareTo("ET") == 0) {
                // Item 7 sits at row y 56 + 7*21 = 203, so its text goes at y 200 and its
                // highlight box spans y 187 to 203; animFrame cycles through 0 to 49 as the scroll
                // offset.
                font.drawClippedText(graphics, mainMenuNames[7], 32, 200, 0, 157, 0, animFrame, 50, 16777215);
                animFrame = (animFrame + 1) % 50;
                if (selection == 7) {
                    graphics.setColor(16359170);
                    graphics.drawRect(30, 187, 159, 16);
                }
            }

            // Items 2 and 3 follow the same layout, at text y 95 and 116 with boxes from y 82 and
            // 103; both use the same animFrame value, which is advanced once per frame after both
            // are drawn.
            if (languageCode.compareTo("DA") == 0) {
                font.drawClippedText(graphics, mainMenuNames[2], 32, 95, 0, 157, 0, animFrame, 50, 16777215);
                if (selection == 2) {
                    graphics.setColor(16359170);
                    graphics.drawRect(30, 82, 159, 16);
                }

                font.drawClippedText(graphics, mainMenuNames[3], 32, 116, 0, 157, 0, animFrame, 50, 16777215);
                animFrame = (animFrame + 1) % 50;
                if (selection == 3) {
                    graphics.setColor(16359170);
                    graphics.drawRect(30, 103, 159, 16);
                }
            }

        }
    }

    /**
     * Runs the cheat-code screen. Phase 0 reads keys only while this screen is on top (screen ==
     * modeIndex), phase 1 repaints only when something changed, phase 2 resets the entry and phase
     * 3 clears text buffers.
     */
    private final void handleKeyEvent(int phase, int screen, int[] screenStack) {
        handled: {
            if (phase == 0) {
                if (screen != modeIndex) {
                    break handled;
                }

                // Submit keys: the code is checked and the input is emptied, but codeStatus stays
                // set so the next repaint shows the verdict.
                if ((keyState & ~previousKeys & 2129920) != 0) {
                    this.applyCode();
                    enteredCode = "";
                    inputDirty = true;
                    break handled;
                }

                // The exit key leaves the screen without checking the code.
                if ((keyState & ~previousKeys & 16384) != 0) {
                    popScreen(true);
                    break handled;
                }

                // Edits are taken only while fewer than 15 characters are typed, so at 15 every
                // key except submit and exit is ignored, delete included.
                if ((keyState & ~previousKeys) != 0 && enteredCode.length() < 15) {
                    // Delete is tried first but needs a non-empty entry; on an empty entry the
                    // press falls through to the other checks.
                    if ((keyState & ~previousKeys & 2359296) != 0 && enteredCode.length() > 0) {
                        enteredCode = enteredCode.substring(0, enteredCode.length() - 1);
                    } else if ((keyState & ~previousKeys & 1024) != 0) {
                        enteredCode = enteredCode + "#";
                    } else if ((keyState & ~previousKeys & 2048) != 0) {
                        enteredCode = enteredCode + "*";
                    } else if (this.findKeyIndex() != -1) {
                        enteredCode = enteredCode + this.findKeyIndex();
                    }

                    inputDirty = true;
                    // Any edit resets the status so the typed text replaces "Valid" or "Invalid"
                    // on the next repaint.
                    codeStatus = 0;
                    break handled;
                }
            } else if (phase == 1) {
                // Skips the repaint when neither the input nor the screen underneath has changed.
                if (!inputDirty && !needsRedraw2) {
                    break handled;
                }

                // Repaints the screen one level down the stack in its draw phase so the code box
                // is drawn over it.
                if (needsRedraw2) {
                    this.dispatchEvent(screen - 1, levelProgress[screen - 1], 1, screenStack);
                    needsRedraw2 = false;
                }

                graphics.setClip(0, 0, 240, 320);
                String message;
                switch(codeStatus) {
                    case 1:
                        message = "Valid";
                        break;
                    case 2:
                        message = "Invalid";
                        break;
                    default:
                        message = enteredCode;
                }

                this.drawChoiceRow(lookupText(38L), message, "");
                graphics.setColor(16777215);
                graphics.fillRect(0, 301, 240, 19);
                this.drawOptions(font, 1, 6);
                inputDirty = false;
                break handled;
            } else {
                // Phase 2 runs on entry and starts from an empty entry with status 0 and the
                // cursor hidden.
                if (phase == 2) {
                    enteredCode = "";
                    inputDirty = true;
                    this.clearState();
                    cursorVisible = false;
                    codeStatus = 0;
                    break handled;
                }

                if (phase == 3) {
                    this.clearTextBuffers();
                    break handled;
                }
            }
        }

    }

    // Codes look like "#*#" followed by digits and a closing "#"; the first digit picks the cheat.
    public final void applyCode() {
        // Starts as accepted, and every failing branch below sets it to 2.
        codeStatus = 1;
        // Eight characters is the minimum so that at least four digits lie between the
        // three-character prefix and the last character; checkCodeSlot reads indexes 1 to 3 of
        // them.
        if (enteredCode.length() < 8) {
            codeStatus = 2;
        } else if (enteredCode.substring(0, 3).equals("#*#") || enteredCode.substring(enteredCode.length() - 1, enteredCode.length()).equals("#")) {
            // Each character from index 3 up to, but not including, the last becomes one element:
            // "#*#100425#" (length 10) gives 6 digits, 1,0,0,4,2,5.
            codeDigits = new int[enteredCode.length() - 4];

            for(byte position = 3; position < enteredCode.length() - 1; ++position) {
                codeDigits[position - 3] = Integer.parseInt(enteredCode.substring(position, position + 1));
            }

            // This exact code schedules a fixed set of events through scheduleEvent, all due at
            // deadline, and skips the digit handling.
            if (enteredCode.equals("#*#1492#")) {
                this.scheduleEvent(3, deadline, new short[]{0, (short)keyValue});
                this.scheduleEvent(2, deadline, new short[]{56, -1});
                this.scheduleEvent(2, deadline, new short[]{54, -1});
                this.scheduleEvent(2, deadline, new short[]{50, -1});
                this.scheduleEvent(2, deadline, new short[]{42, -1});
                this.scheduleEvent(2, deadline, new short[]{41, -1});
                this.scheduleEvent(2, deadline, new short[]{40, -1});
                this.scheduleEvent(2, deadline, new short[]{20, -1});
                this.scheduleEvent(5, deadline, new short[]{-1, -1});
            } else {
                int i;
                // The first digit picks the action; 3, 0 or any unlisted digit changes nothing and
                // leaves the status at 1.
                switch(codeDigits[0]) {
                    case 1:
                        // Worked case "#*#100425#": digits 1 and 2 are 0, digit 3 is 4 (below 5)
                        // and the length is 10, so stat 3 is set to barValues[3] + 2*10 + 5, that
                        // is 25 more. Digits 1,1,1 instead raise all four stats by 125.
                        if (this.checkCodeSlot(codeDigits[3] < 5 && enteredCode.length() == 10)) {
                            this.setMaxStat(codeDigits[3] - 1, barValues[codeDigits[3] - 1] + codeDigits[4] * 10 + codeDigits[5]);
                        } else if (codeDigits[1] == 1 && codeDigits[2] == 1 && codeDigits[3] == 1) {
                            for(i = 0; i < 4; ++i) {
                                this.setMaxStat(i, barValues[i] + 125);
                            }
                        } else {
                            codeStatus = 2;
                        }
                        break;
                    case 2:
                        // Here index digit 3 addresses hpValues directly (1 to 8), unlike case 1
                        // which subtracts one; 2,2,2 raises levels 1 to 8 by 125.
                        if (this.checkCodeSlot(codeDigits[3] < 9) && enteredCode.length() == 10) {
                            this.setLevel(codeDigits[3], hpValues[codeDigits[3]] + codeDigits[4] * 10 + codeDigits[5]);
                        } else if (codeDigits[1] == 2 && codeDigits[2] == 2 && codeDigits[3] == 2) {
                            for(i = 1; i < 9; ++i) {
                                this.setLevel(i, hpValues[i] + 125);
                            }
                        } else {
                            codeStatus = 2;
                        }
                        break;
                    case 3:
                        break;
                    case 4:
                        // Digit 3 from 1 to 4 sets flags2 at that index minus one.
                        if (this.checkCodeSlot(codeDigits[3] <= 4)) {
                            flags2[codeDigits[3] - 1] = 1;
                        } else {
                            codeStatus = 2;
                        }
                        break;
                    case 5:
                        // Digit 3 from 1 to 5 becomes mapWidth.
                        if (this.checkCodeSlot(codeDigits[3] < 6)) {
                            mapWidth = (byte)codeDigits[3];
                        } else {
                            codeStatus = 2;
                        }
                        break;
                    case 6:
                        // Needs length 11 for three amount digits; digit 3 of 1 adds and 2
                        // subtracts. "#*#6001050#" adds 50, and the result is held between 0 and
                        // 9999.
                        if (this.checkCodeSlot(codeDigits[3] < 3) && enteredCode.length() == 11) {
                            score2 = (short)(score2 + (byte)(codeDigits[3] == 1 ? 1 : -1) * (codeDigits[4] * 100 + codeDigits[5] * 10 + codeDigits[6]));
                            if (score2 > 9999) {
                                score2 = 9999;
                            }

                            if (score2 < 0) {
                                score2 = 0;
                            }
                        } else {
                            codeStatus = 2;
                        }
                        break;
                    case 7:
                        // Digit 3 picks the unit: 1 sets minutes (first digit up to 5, so 00 to
                        // 59), 2 sets hours 00 to 23, 3 advances whole days.
                        if (this.checkCodeSlot(codeDigits[3] < 4) && enteredCode.length() == 10) {
                            if (codeDigits[3] == 1 && codeDigits[4] <= 5) {
                                this.setDate(0, 0, codeDigits[4] * 10 + codeDigits[5]);
                            } else if (codeDigits[3] == 2 && codeDigits[4] * 10 + codeDigits[5] <= 23) {
                                int dayBefore = getCalendarField(0L, 5);
                                int minutesBefore = currentMinutes();
                                this.setDate(0, codeDigits[4] * 10 + codeDigits[5], 0);
                                // An hour change costs one attempt when it lands past minute 720
                                // and either the day changed or the time was before 720
                                // beforehand.
                                if (dayBefore != getCalendarField(0L, 5) && currentMinutes() > 720 || currentMinutes() > 720 && minutesBefore < 720) {
                                    --attempts;
                                }
                            } else if (codeDigits[3] == 3) {
                                // Days advance one at a time with queued work run after each, then
                                // attempts drops by the full count; "#*#7003" followed by "02#"
                                // advances two days and removes two attempts.
                                for(int day = 0; day < codeDigits[4] * 10 + codeDigits[5]; ++day) {
                                    this.setDate(1, 0, 0);
                                    this.runAllQueued();
                                }

                                attempts -= codeDigits[4] * 10 + codeDigits[5];
                            }
                        } else {
                            codeStatus = 2;
                        }
                        break;
                    case 8:
                        if (this.checkCodeSlot(codeDigits[3] < 6)) {
                            difficultyLevel = (byte)codeDigits[3];
                        } else {
                            codeStatus = 2;
                        }
                        break;
                    case 9:
                        // Needs digits 9,9,9; it sets all four flags2 entries, raises every stat
                        // and level by 125, marks levels 1 to 8 in flagValues and flags, and sets
                        // gameOver.
                        if (codeDigits[1] == 9 && codeDigits[2] == 9 && codeDigits[3] == 9) {
                            for(i = 0; i < 4; ++i) {
                                flags2[0 + i] = 1;
                            }

                            for(i = 0; i < 4; ++i) {
                                this.setMaxStat(i, barValues[i] + 125);
                            }

                            for(i = 1; i < 9; ++i) {
                                this.setLevel(i, hpValues[i] + 125);
                                flagValues[i] = 1;
                                flags[i - 1] = 1;
                            }

                            gameOver = true;
                        } else {
                            codeStatus = 2;
                        }
                }

            }
        } else {
            codeStatus = 2;
        }
    }

    /**
     * Shared shape check for slot codes: digits 1 and 2 must be 0 and digit 3 positive, then the
     * branch's own range or length test.
     */
    public final boolean checkCodeSlot(boolean condition) {
        return codeDigits[1] == 0 && codeDigits[2] == 0 && codeDigits[3] > 0 && condition;
    }

    // Maps a single pressed number key bit to its digit, or -1.
    public final byte findKeyIndex() {
        // Shifting left and comparing with successive powers of two means key bit k gives digit k:
        // currentKeys() = 8 doubles to 16, which matches power 16 at bit 3, so 3. Any value not a
        // single bit from 1 to 512 returns -1, so chords are ignored.
        int doubled = currentKeys() << 1;
        int power = 1;
        byte digit = -1;

        for(byte bit = 0; bit < 10; ++bit) {
            power *= 2;
            if (doubled == power) {
                digit = bit;
                break;
            }
        }

        return digit;
    }

    /**
     * Panel 2 shows the final score with a negative score held at 0, panel 3 shows one of two
     * messages depending on whether levelProgress[modeIndex] is 22, and panel 5 appends
     * statusText; other panel numbers draw nothing.
     */
    private final void drawStatusPanel(int panel, SpriteAnimation textFont) {
        int textId;
        switch(panel) {
            case 2:
                if (score < 0) {
                    score = 0;
                }

                drawLabelBox(lookupText(393248L), 31, 99, 176, 100);
                textFont.drawText(graphics, lookupText(393223L), 120, 140, 20, 1);
                textFont.drawText(graphics, "" + score, 107, 179, 12, 1);
                buttonPanel.paintFrame(graphics, 7, 137, 182, 0);
                this.drawOptions(smallFont, 1, 0);
                break;
            case 3:
                drawLabelBox(lookupText(393248L), 11, 99, 216, 100);
                textId = levelProgress[modeIndex] == 22 ? 393226 : 393224;
                textFont.drawText(graphics, lookupText((long)textId), 120, 148, 18, 1);
                this.drawOptions(smallFont, 1, 0);
                break;
            case 5:
                drawLabelBox(lookupText(393248L), 31, 99, 176, 120);
                textFont.drawText(graphics, lookupText(393223L), 120, 138, 20, 1);
                textFont.drawText(graphics, lookupText(393225L) + statusText, 120, 176, 20, 1);
        }

    }

    // The shown score counts one step per tick toward the real score.
    private final void drawScore(int x, int y, SpriteAnimation digitFont) {
        // Each time comboCount2 runs down, bestScore moves one step toward score, so a jump from 0
        // to 20 is counted up over twenty steps rather than shown at once.
        comboCount2 = (short)(comboCount2 - frameDelta);
        if (comboCount2 <= 0) {
            if (bestScore < score) {
                ++bestScore;
            } else if (bestScore > score) {
                --bestScore;
                // Falling below zero resets both values to 0, so the score can never end up
                // negative.
                if (bestScore < 0) {
                    bestScore = 0;
                    score = 0;
                }
            }

            comboCount2 = 1;
        }

        // Held at 999 because only three digits are drawn.
        if (bestScore > 999) {
            bestScore = 999;
        }

        // Drawing starts at padded.length() - 3, so only the last three characters show: 7 becomes
        // "0007" and is drawn as "007".
        String padded = "000" + bestScore;
        digitFont.drawMarkupText(graphics, padded, padded.length() - 3, 3, x + 11, y - 1, 0, 0);
        buttonPanel.paintFrame(graphics, 13, x, y, 0);
    }

    /**
     * Reclaims resources, seeds a fresh Random from the clock, resets the score and the shown
     * score and loads iconSprite, which the quiz's correct and wrong views need; endSession undoes
     * this on exit.
     */
    private final void startSession() {
        this.lockResource(6);
        reclaimResources();
        random2 = new Random(System.currentTimeMillis());
        score = 0;
        bestScore = -1;
        comboCount2 = 0;
        this.loadResources();
    }

    private final void endSession() {
        random2 = null;
        this.releaseResources();
    }

    /**
     * Counts remainingMillis down by real time. A gap of one second or more between calls counts
     * as zero, so a pause does not eat quiz time; at previous 5000 and current 5040, 40 ms is
     * taken. Returns false once time reaches 0, where it stays.
     */
    public final boolean updateTimer() {
        previousMillis = currentMillis;
        currentMillis = System.currentTimeMillis();
        long elapsed;
        if ((elapsed = currentMillis - previousMillis) >= 1000L) {
            elapsed = 0L;
        }

        remainingMillis = (int)((long)remainingMillis - elapsed);
        if (remainingMillis <= 0) {
            remainingMillis = 0;
            return false;
        } else {
            return true;
        }
    }

    /**
     * Formats as "0:SS" from whole seconds, so 7500 ms shows "0:07"; the format assumes less than
     * a minute, which holds from the 30000 start.
     */
    public final void drawTimer(short x, short y, SpriteAnimation timerFont) {
        short seconds = (short)(remainingMillis / 1000);
        timerFont.drawText(graphics, "0:" + (seconds < 10 ? "0" : "") + seconds, x, y, 12, 20);
    }

    /**
     * iconSprite must be loaded before the quiz draws states 5 or 6 and is nulled in
     * releaseResources, so the two must stay paired.
     */
    public final void loadResources() {
        iconSprite = new SpriteAnimation(6888);
    }

    public final void releaseResources() {
        iconSprite.release();
        iconSprite = null;
    }

    /**
     * Outside hard mode the difficulty is always 1. In hard mode key values 2, 4 and 8 give 0, 1
     * and 2, and anything else gives -1, which keeps state 1 waiting.
     */
    private static final byte mapKeyToIndex() {
        if (!hardMode) {
            return (byte)1;
        } else {
            switch(currentKeys()) {
                case 2:
                    return (byte)0;
                case 4:
                    return (byte)1;
                case 8:
                    return (byte)2;
                default:
                    return (byte)-1;
            }
        }
    }

    /**
     * Draws the boxed label and the text twice, once at the given corner and once centred on x
     * 120, then picks soft-key options: none on the left when levelProgress[modeIndex] is 22
     * outside hard mode, otherwise the right one hidden while showMessage is set.
     */
    public final void drawDialog(String text, int x, int y, int width, int height) {
        drawLabelBox(lookupText(393248L), x, y, width, height);
        font.drawWrappedText(graphics, text, x, y, width - 20, 120, 12, 65537);
        font.drawWrappedText(graphics, text, 120, 122, width - 20, 120, 12, 1);
        if (levelProgress[modeIndex] == 22 && !hardMode) {
            this.drawOptions(smallFont, -1, 0);
        } else {
            this.drawOptions(smallFont, 1, showMessage ? -1 : 0);
        }
    }

    /**
     * Created only by loadResources and nulled by releaseResources.
     */
    public static SpriteAnimation iconSprite;
    private static boolean needsClear;
    public static boolean showMessage;
    public static boolean alertShown2;

    /**
     * Runs the quiz screen through the same four phases as the other handlers. Phase 0 advances
     * the game, phase 1 draws by gameState, phase 2 starts a session and phase 3 ends it.
     */
    private final void updateGameState(int phase, int screen, int[] screenStack) {
        if (phase == 0) {
            boolean finished = this.updateGame();
            // blinkState flips every 50 units of frameDelta; it drives the blinking "?"
            // placeholder.
            if (blinkTimer2 <= 0) {
                blinkState = !blinkState;
                blinkTimer2 = 50;
            } else {
                blinkTimer2 -= frameDelta;
            }

            // Reacts only while the quiz is the top screen: a finished quiz stores the score in
            // bonusCounter before leaving.
            if (screen == modeIndex) {
                if (finished) {
                    bonusCounter = score;
                    popScreen(true);
                }

                // In hard mode a pending action just closes the quiz; otherwise screen 13 is
                // pushed and the flag cleared so it is pushed once.
                if (actionPending) {
                    if (hardMode) {
                        popScreen(true);
                    } else {
                        pushScreen(13, screenStack);
                        actionPending = false;
                        needsClear = true;
                    }
                }
            }
        } else {
            if (phase == 1) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                // Set for every state except answer entry.
                needsClear = gameState != 3;
                this.drawOptions(smallFont, 1, -1);
                switch(gameState) {
                    case 0:
                        this.drawDialog(lookupText(393216L), 16, 107, 203, 140);
                        break;
                    case 1:
                        if (hardMode) {
                            showMessage = true;
                            this.drawDialog(lookupText(393221L), 1, 106, 233, 118);
                        }
                        break;
                    case 3:
                        this.drawKeypad();
                        answerWrong = false;
                        // With nothing typed, the placeholder from measureCountHint blinks;
                        // otherwise drawPrompt shows the input.
                        if (answerInput == "" && blinkState) {
                            smallFont.drawText(graphics, currentLabel, 102, 153, 12, 8);
                        } else {
                            this.drawPrompt(1);
                        }
                        break;
                    case 4:
                        // A positive shown score picks the score panel, otherwise the other
                        // message panel.
                        if (bestScore > 0) {
                            this.drawStatusPanel(2, font);
                        } else {
                            this.drawStatusPanel(3, font);
                        }
                        break;
                    case 5:
                        this.drawKeypad();
                        this.drawPrompt(0);
                        iconSprite.paintFrame(graphics, 0, 135, 129, 0);
                        break;
                    case 6:
                        this.drawKeypad();
                        this.drawPrompt(0);
                        iconSprite.paintFrame(graphics, 1, 135, 129, 0);
                        break;
                    default:
                        break;
                }
            } else if (phase == 2) {
                this.startSession();
                dialogLines = new String[3];
                // Hard mode skips the intro and opens on the difficulty pick; otherwise the intro
                // shows and any key leads to state 1, which starts at once with difficulty 1.
                gameState = (byte)(hardMode ? 1 : 0);
                blinkState = true;
                needsClear = true;
                blinkTimer2 = 50;
                difficulty = -1;
                scored = false;
                answerKind = 0;
                showMessage = false;
            } else if (phase == 3) {
                this.endSession();
                dialogLines = null;
            }

        }
    }

    public final boolean updateGame() {
        // Returns true when the quiz should close. The exit key always closes it and, before
        // answer entry, also clears showTimes.
        if ((keyState & ~previousKeys & 16384) != 0) {
            if (gameState < 3) {
                showTimes = false;
            }

            return true;
        } else {
            switch(gameState) {
                case 0:
                    if ((keyState & ~previousKeys) != 0) {
                        gameState = (byte)1;
                    }

                    return false;
                case 1:
                    // A valid difficulty starts a round: 30 seconds on the timer, a cleared score,
                    // the shown score at -1 and needsInit set so drawKeypad makes the first
                    // question.
                    if ((difficulty = mapKeyToIndex()) != -1) {
                        answerWrong = false;
                        backspacePending = false;
                        needsInit = true;
                        answerInput = "";
                        score = 0;
                        bestScore = -1;
                        comboCount2 = 0;
                        remainingMillis = 30000;
                        phaseTimer = 1000;
                        gameState = (byte)3;
                        clearInput();
                        return false;
                    }

                    return false;
                case 2:
                default:
                    return false;
                case 3:
                    this.checkIdleTimeout();
                    if ((keyState & ~previousKeys) != 0) {
                        // The digit count is raised before parsing and lowered again if
                        // parseKeyBits flagged the key as invalid, so rejected keys do not count.
                        ++answerKind;
                        this.parseKeyBits();
                        if (answerWrong) {
                            --answerKind;
                            return false;
                        }

                        // Backspace on empty input only resets the count; with one digit it
                        // empties the input, with two it keeps the first digit and sets the count
                        // to 1.
                        if (backspacePending && answerInput == "") {
                            answerKind = 0;
                            backspacePending = false;
                            return false;
                        }

                        if (backspacePending) {
                            if (answerInput.length() == 1) {
                                answerInput = "";
                                answerKind = 0;
                            } else if (answerInput.length() == 2) {
                                answerInput = "" + answerInput.charAt(0);
                                answerKind = 1;
                            }

                            backspacePending = false;
                            return false;
                        }

                        // When the count reaches answerType the typed digits are parsed and
                        // compared: a match goes to state 5 and raises flag 30, a miss goes to
                        // state 6 and raises flag 29.
                        if (answerKind == answerType) {
                            if (answer == Integer.valueOf(answerInput).intValue()) {
                                scored = false;
                                gameState = (byte)5;
                                this.setFlag(30, true);
                            } else {
                                gameState = (byte)6;
                                this.setFlag(29, true);
                            }

                            answerKind = 0;
                            return false;
                        }
                    }

                    return false;
                case 4:
                    // Flag 13 is raised only once, guarded by alertShown2.
                    if (!alertShown2) {
                        this.setFlag(13, true);
                        alertShown2 = true;
                    }

                    // The result view closes when endTimer runs out or the exit key is pressed.
                    endTimer -= frameDelta;
                    if (endTimer > 0 && (keyState & ~previousKeys & 16384) == 0) {
                        return false;
                    } else {
                        clearInput();
                        return true;
                    }
                case 5:
                    this.checkIdleTimeout();
                    // Points are added once per correct answer, guarded by scored: 5, 20 or 30 for
                    // difficulty 0, 1 or 2; difficulty 1 at four correct answers gives 80.
                    if (!scored) {
                        switch(difficulty) {
                            case 0:
                                score += 5;
                                break;
                            case 1:
                                score += 20;
                                break;
                            case 2:
                                score += 30;
                        }

                        scored = true;
                    }

                    // After 1000 units the next question starts; needsInit makes drawKeypad
                    // generate a new one.
                    phaseTimer -= frameDelta;
                    if (phaseTimer <= 0) {
                        clearInput();
                        phaseTimer = 1000;
                        gameState = (byte)3;
                        answerInput = "";
                        needsInit = true;
                    }

                    return false;
                case 6:
                    // A wrong answer waits the same 1000 units but does not set needsInit, so the
                    // same question is asked again.
                    this.checkIdleTimeout();
                    phaseTimer -= frameDelta;
                    if (phaseTimer <= 0) {
                        clearInput();
                        phaseTimer = 1000;
                        gameState = (byte)3;
                        answerInput = "";
                    }

                    return false;
            }
        }
    }

    /**
     * Draws the quiz board: a 3x3 grid of keys 1 to 9, key 0, an enter key with an arrow, four
     * operator keys, then the timer, the score, the question and the answer box.
     */
    public final void drawKeypad() {
        this.drawRoundedFrame(45, 81, 145, 178, 10074060, 10074060);
        graphics.setColor(0);
        graphics.fillRect(50, 96, 136, 77);
        graphics.setColor(4488366);
        byte digit = 1;
        short row = 0;
        short rowOffset = 5;

        // Column offsets -22, 3 and 28 put keys at x 52, 77 and 102; row offsets 5, 24 and 43 put
        // them at y 179, 198 and 217; the digit counts 1 to 9 left to right, top to bottom.
        while (row < 3) {
            short column = 0;
            short columnOffset = -22;

            while (column < 3) {
                graphics.fillRect(74 + columnOffset, 174 + rowOffset, 18, 17);
                smallFont.drawText(graphics, "" + digit, 77 + columnOffset + 7, 182 + rowOffset + 5, 12, 1);
                ++digit;
                ++column;
                columnOffset += 25;
            }

            ++row;
            rowOffset += 19;
        }

        // Key 0 sits under the left column and the tall enter key to the right of the grid, with
        // its arrow drawn in lines.
        graphics.fillRect(77, 238, 18, 17);
        smallFont.drawText(graphics, "0", 87, 251, 12, 1);
        graphics.fillRect(127, 195, 22, 42);
        graphics.setColor(16777215);
        graphics.drawLine(141, 208, 141, 230);
        graphics.drawLine(141, 230, 132, 230);
        graphics.drawLine(132, 230, 135, 227);
        graphics.drawLine(132, 230, 135, 233);
        graphics.setColor(4488366);
        // Four operator keys 20 pixels apart from y 177, labelled after the loop.
        byte key = 0;
        byte keyOffset = 3;

        while (key < 4) {
            graphics.fillRect(152, 174 + keyOffset, 18, 18);
            ++key;
            keyOffset += 20;
        }

        smallFont.drawText(graphics, "/", 162, 191, 12, 1);
        smallFont.drawText(graphics, "*", 162, 215, 12, 1);
        smallFont.drawText(graphics, "+", 162, 229, 12, 1);
        smallFont.drawText(graphics, "-", 162, 249, 12, 1);
        this.drawTimer((short)143, (short)115, smallFont);
        this.drawScore(136, 169, smallFont);
        // The question is made lazily here on the first draw after needsInit is set, so the
        // dialogLines text drawn next is already current.
        if (needsInit) {
            this.generateQuestion();
            needsInit = false;
        }

        answerWrong = false;
        smallFont.drawText(graphics, dialogLines[1], 63, 132, 12, 4);
        smallFont.drawText(graphics, dialogLines[0], 104, 115, 12, 8);
        smallFont.drawText(graphics, dialogLines[2], 104, 133, 12, 8);
        graphics.setColor(16777215);
        graphics.drawLine(60, 137, 104, 137);
        graphics.drawRect(60, 139, 44, 18);
    }

    // Sets the placeholder to one "?" per digit of the value and returns the digit count.
    public final int measureCountHint(int value) {
        // Any value below 10 counts as one digit, negatives included; 10 to 99 gives two;
        // everything else gives three. For 47 the placeholder is "??" and the result is 2.
        if (value < 10) {
            currentLabel = "?";
            return 1;
        } else if (value > 9 && value < 100) {
            currentLabel = "??";
            return 2;
        } else {
            currentLabel = "???";
            return 3;
        }
    }

}
