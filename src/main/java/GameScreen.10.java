/*
 * Runs three screens of a canvas game: a memory-sequence minigame driven by updateStage, a
 * three-reel slot minigame whose tick, paint, start and end phases go through runPhase, and the
 * main play screen handled by runScreenPhase with its speech bubbles and time readout. All state
 * lives in static fields shared between tick and paint, and every timer counts down by frameDelta
 * once per tick. Fresh key presses are detected throughout as keyState & ~previousKeys. Each phase
 * handler expects phase 2 (start) before its ticks and paints, and phase 3 (end) releases sprites
 * and nulls the arrays those phases read.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {

    public static boolean pauseRequested = false;
    private Graphics graphics;
    /**
     * Amount every countdown timer in this class is reduced by on each tick; the timer values
     * below are in the same units.
     */
    public static int frameDelta = 0;
    public static boolean actionPending = false;
    private static java.lang.String languageCode = "EN";
    /**
     * Indexed by screen - 1 in runScreenPhase and by modeIndex in its paint phase, so screen
     * numbers 1 to 8 fit.
     */
    private static int[] levelProgress = new int [8];
    private static int modeIndex = 0;
    public static byte[] choiceTable = new byte[]{0,0,1,2};
    public static java.lang.String[] itemNames;
    public static java.lang.String[] stringTable;
    public static java.lang.String[] categoryNames = new java.lang.String[9];
    private static java.lang.String[] buttonLabels2;
    public static byte[] comboIndex;
    public static long actionTimer;
    public static boolean altStyle;
    /**
     * Bit mask of keys held this frame; previousKeys holds last frame's mask, so a bit set here
     * but clear there is a fresh press, and the reverse is a release.
     */
    public static int keyState;
    public static int previousKeys;
    public static int counter;
    public static int frameCount;
    private static boolean hardMode;
    private static SpriteAnimation buttonPanel;
    public static short[] pathXs;
    public static short[] comboCosts;
    public static byte[] hintAvailable1;
    public static byte attempts;
    private static int barValue;
    private static int barTimer;
    private static int offsetX;
    private static int cursorRow2;
    private static int animTick = 0;
    public Image backgroundImage;
    public Image backgroundImage2;
    public SpriteAnimation backWidget;
    private static boolean active2;
    private static SpriteAnimation canvasWidget;
    public static int countdown;
    private static boolean busy;
    private static boolean eventTriggered;
    public static int fadeLevel2;
    private static short fadeTimer;
    public static boolean showTimes;
    private static int nextStateArg;
    private static java.lang.String statusText;
    private static short score;
    private static short bestScore;
    private static boolean needsClear;
    public static boolean alertShown2;
    private static short answer;
    private static java.lang.String currentLabel;
    /**
     * One bit per memory-game button 0..3, set either from the step being shown or from the keys
     * held during input.
     */
    private static int flashMask;
    /**
     * Button sequence for the memory game, 6 entries normally and 12 in hard mode; the player must
     * repeat its first sequenceLength entries.
     */
    private static byte[] pattern;
    private static int sequenceLength;
    /**
     * -1 means no step has been shown or matched yet in the current pass.
     */
    private static int sequenceIndex;
    private static int stage;
    private static long stageTimer;
    private static int stepTime;
    private static int pointsPerStep;
    private static int round;
    /**
     * Lives for the memory game, starting at 2.
     */
    private static int levelStars;
    private static int menuState;
    private static int[] rowDelays;
    private static int rowsFilled = 0;
    /**
     * Symbol index 0..3 each reel must stop on, captured from reelStopIndex when the player locks
     * that reel.
     */
    private static int[] rowTargets;
    private static SpriteAnimation reelSprite;
    private static SpriteAnimation panelSprite;
    private static javax.microedition.lcdui.Image reelStrip;
    /**
     * Per-reel speed in 1/256 pixel per tick, added to reelOffsets every spinning tick.
     */
    private static int[] reelSpeeds;
    /**
     * Per-reel scroll position in 1/256 pixel, kept below the strip height shifted left by 8.
     */
    private static int[] reelOffsets;
    private static long reelTimer;
    private static java.lang.String promptText2;
    public static boolean gameEnded;
    public static boolean quitRequested;
    public static boolean hardMode2;
    public static boolean autosaveOn;
    public static boolean titleDrawn;
    private static boolean dirtyFlag2 = false;
    private static boolean autoPlay = false;
    private static java.lang.String prompt;
    private static int promptTimer;
    private static int actionStep;
    private static boolean autoMode;
    private static boolean introPending;
    private static boolean branchTaken = false;
    public static boolean dismissed;
    /**
     * Starting at -1 makes the first bubble always restart the text scroll phases.
     */
    private int lastTypeId = -1;
    private int lastSubId = -1;
    private int timeScrollPhase = 0;
    private static int activeSlot;
    private static boolean warnedOnce;
    private static int textPhase;
    public static java.lang.String timeText = " ";
    public static java.lang.String valueText = " ";
    public static SpriteAnimation[] actors2;
    /**
     * Bubble description: byte 0 is the type, byte 1 chooses slot-anchored (0) or actor-anchored,
     * byte 2 the slot or actor, byte 3 a string index; null means no bubble.
     */
    public static byte[] levelScript;
    public static long deadline;
    private static SpriteAnimation font;
    private static int eventCount;
    private static short[] barValues;
    private static byte keyValue;
    public static boolean ended;
    private static boolean gameOver;
    public static int bonusCount;
    private static SpriteAnimation smallFont;

    /**
     * Advances the memory-sequence minigame by one tick and returns true when it should end: on a
     * fresh press of key bit 16384 at any stage, or from stages 9 and 10 once their timer runs out
     * or bit 0x4000 is pressed. Stage 1 waits for a key, 2 sets up, 3 and 4 alternate showing
     * steps and gaps, 5 reads input, 6 and 7 pause after right or wrong answers, and 8 waits
     * between rounds.
     */
    private final boolean updateStage()
    {
        if ((this.keyState & ~this.previousKeys & 16384) != 0)
        {
            // showTimes is cleared only when leaving before the sequence has started playing, that
            // is from stages below 3.
            if (stage < 3)
            {
                showTimes = false;
            }
            return true;
        }
        // Decremented before the switch, so a stage entered with an already expired timer, as
        // stage 4 after stage 7, acts on the very next tick.
        stageTimer -= frameDelta;
        switch (stage)
        {
            case 1: // MODE CHOOSE
                if ((keyState & ~previousKeys) != 0)
                {
                    stage = 2;
                }
                break;
            case 2: // MODE INITIALIZATION
                byte mode;
                // In hard mode mapKeyToIndex picks the mode and -1 keeps this stage waiting;
                // otherwise mode is always 1, giving round 2.
                if ((mode = (hardMode ? mapKeyToIndex() : (byte)1)) != -1)
                {
                    flashMask = 0;
                    sequenceLength = 3;

                    // -1 so that the first expiry of stage 4 advances the index to step 0.
                    sequenceIndex = -1;
                    score = 0;
                    levelStars = 2;

                    round = mode + 1;
                    pointsPerStep = 25;
                    // Round 3 plays faster, 200 per step instead of 300.
                    stepTime = ((round == 3) ? 200 : 300);
                    stageTimer = stepTime;
                    pattern = new byte[(hardMode ? 12 : 6)];
                    shufflePattern();

                    stage = 4;
                }
                break;
            case 3: // SEQUENCE DISPLAY
                // The flash of stage 3 lasts the 2 * stepTime set by stage 4, then a gap of
                // stepTime follows; with stepTime 300 that is 600 on and 300 off.
                if (stageTimer <= 0)
                {
                    stageTimer = stepTime;
                    stage = 4;
                }
                // sequenceIndex is at least 0 here because stage 4 increments it before switching
                // to stage 3.
                flashMask = (1 << pattern[sequenceIndex]);
                break;
            case 4: // SEQUENCE WAITING
                if (stageTimer <= 0)
                {
                    stageTimer = 2 * stepTime;
                    // Steps through the first sequenceLength pattern entries; after the last one
                    // the index restarts at 0 and the player's input is read in stage 5.
                    sequenceIndex++;
                    if (sequenceIndex >= sequenceLength)
                    {
                        sequenceIndex = 0;
                        stage = 5;
                    }
                    else
                    {
                        stage = 3;
                        // Each shown step is passed to handleChoice, the same call made for the
                        // player's own presses in stage 5.
                        handleChoice(pattern[sequenceIndex]);
                    }
                }
                flashMask = 0;
                break;
            case 5: // SEQUENCE INPUT
                flashMask = 0;
                // Each button has two possible key bits chosen by altStyle; held keys light their
                // buttons while input is read.
                flashMask |= ((keyState & ((altStyle) ? 4 : 2)) != 0) ? (1 << 0) : 0;
                flashMask |= ((keyState & ((altStyle) ? 512 : 8)) != 0) ? (1 << 1) : 0;
                flashMask |= ((keyState & ((altStyle) ? 16 : 128)) != 0) ? (1 << 2) : 0;
                flashMask |= ((keyState & ((altStyle) ? 128 : 512)) != 0) ? (1 << 3) : 0;
                int pr, rr;
                // Fresh presses resolve to the lowest-numbered button when several arrive in the
                // same frame; -1 means none.
                pr = ((keyState & ~previousKeys & ((altStyle) ? 4 : 2))  != 0)  ? 0 :
                    ((keyState & ~previousKeys &  (altStyle ? 512 : 8)) != 0) ? 1 :
                    ((keyState & ~previousKeys &  (altStyle ? 16 : 128))   != 0)    ? 2 :
                    ((keyState & ~previousKeys &  (altStyle ? 128 : 512))  != 0)  ? 3 : -1;
                if (pr != -1)
                {
                    handleChoice(pr);
                }
                // A bit is 0 in keyState | ~previousKeys only when it is clear now and was set
                // last frame, so answers are judged on release, not on press.
                rr = (((keyState | ~previousKeys) & ((altStyle) ? 4 : 2))  == 0)  ? 0 :
                     (((keyState | ~previousKeys) &  (altStyle ? 512 : 8)) == 0) ? 1 :
                     (((keyState | ~previousKeys) &  (altStyle ? 16 : 128))    == 0)    ? 2 :
                     (((keyState | ~previousKeys) &  (altStyle ? 128 : 512))  == 0)  ? 3 : -1;
                if (rr != -1)
                {
                    if (rr == pattern[sequenceIndex])
                    {
                        sequenceIndex++;
                        if (sequenceIndex >= sequenceLength)
                        {
                            // A whole sequence was repeated: 25 points, then the next pass is one
                            // step longer and replays from its first step.
                            setFlag(30, true);
                            score = (short)(score +  pointsPerStep);
                            sequenceIndex = -1;
                            sequenceLength++;
                            // Once the length would exceed the pattern (7 over 6 normally) the
                            // round is over. Normal mode starts at round 2, so its first finished
                            // pattern reaches round 3 with stepTime 300 * 2 / 3 = 200 and a fresh
                            // shuffle at length 3, and its second reaches round 4 and wins; hard
                            // mode goes to stage 10 after one 12-step pattern.
                            if (sequenceLength > pattern.length)
                            {
                                round++;
                                setFlag(11, true);
                                if (round == 3)
                                {
                                    stepTime = (stepTime * 2) / 3;
                                }
                                if ((round > 3) || (hardMode))
                                {
                                    stageTimer = 3000;
                                    stage = 10;
                                }
                                else
                                {
                                    sequenceLength = 3;
                                    stageTimer = 3000;
                                    shufflePattern();
                                    // Stage 8 waits for a key before the next round starts.
                                    stage = 8;
                                }
                            }
                            else
                            {
                                stageTimer = 1000;
                                stage = 6;
                            }
                        }
                    }
                    else
                    {
                        // A wrong release costs one of the two lives and, after stage 7's pause,
                        // replays the same sequence length from its first step.
                        setFlag(29, true);
                        levelStars--;
                        sequenceIndex = -1;
                        stageTimer = 1000;
                        stage = 7;
                    }
                }
                break;
            case 6: // RIGHT
                if (stageTimer <= 0)
                {
                    stage = 4;
                }
                break;
            case 7: // WRONG
                if (stageTimer <= 0)
                {
                    // Out of lives: any points scored count as a win (stage 10), none as a loss
                    // (stage 9).
                    if (levelStars == 0)
                    {
                        if (score > 0)
                        {
                            stageTimer = 3000;
                            stage = 10;
                        }
                        else
                        {
                            stageTimer = 3000;
                            stage = 9;
                        }
                    }
                    else
                    {
                        stage = 4;
                    }
                }
                break;
            case 8: // DISPLAY ROUND RESULT
                if ((keyState & ~previousKeys & 0x208020) != 0)
                {
                    // bestScore takes the score reached at the end of each completed round.
                    bestScore = score;
                    stageTimer = stepTime;
                    stage = 4;
                }
                break;
            case 9: // GAME LOST
            case 10: // GAME WIN
                // alertShown2 lets flag 13 fire only once across these ticks; nothing here resets
                // it.
                if (!alertShown2)
                {
                    setFlag(13, true);
                    alertShown2 = true;
                }
                if ((stageTimer > 0) && ((keyState & ~previousKeys & 0x4000) == 0))
                {
                    break;
                }
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Dispatches the slot-reel screen: phase 0 ticks it, 1 paints, 2 sets it up and 3 tears it
     * down. Only the screen whose number equals modeIndex acts on the spinner's result and on
     * actionPending, either popping the screen or pushing screen 13.
     */
    private final void runPhase(int phase, int screen, int[] args)
    {
        if (phase == 0)
        {
            boolean pullerPress;
            // The spinner is ticked for every screen value, though its result is used only for the
            // screen at modeIndex.
            pullerPress = updateSpinner();
            if (screen == modeIndex)
            {
                if (pullerPress)
                {
                    popScreen(true);
                }
                // In hard mode a pending action closes the screen; otherwise screen 13 opens and
                // needsClear forces a full black clear on the next paint.
                if (actionPending)
                {
                    if (hardMode)
                    {
                        popScreen(true);
                    }
                    else
                    {
                        pushScreen(13, args);
                        actionPending = false;
                        needsClear = true;
                    }
                }
            }
        }
        else if (phase == 1)
        {
            if (needsClear)
            {
                graphics.setColor(0x0);
                graphics.fillRect(0, 0, 240, 320);
            }
            drawReelScene(graphics);
            needsClear = false;
        }
        else if (phase == 2)
        {
            startSession();
            // Starts in menuState 4, the intro dialog, with every reel targeting symbol 0.
            menuState = 4;
            rowDelays = new int[3];
            rowTargets = new int[3];
            rowTargets[0] = 0;
            rowTargets[1] = 0;
            rowTargets[2] = 0;
            needsClear = true;
            // Starting speeds of 2, 2.5 and 3 pixels per tick in 1/256 pixel units, so the reels
            // visibly differ.
            reelSpeeds = new int[] {512, 640, 768};
            reelOffsets = new int[] {0, 0, 0};
            // Gives delays 34, 57 and 81: for idx 1, 70 + 70 / 3 = 93, minus 11 and 48.
            for (int idx = 1; idx < 4; idx++)
            {
                rowDelays[idx - 1] = ((70 + ((70 * idx) / 3)) - 11) - 48;
            }
            rowsFilled = 0;
            reelSprite = new SpriteAnimation(19928480);
            // The strip is built once per session into a 16 by 64 image, a white background with
            // frame 15 of the reel sprite on top, and is then scrolled inside each reel window.
            if (reelStrip == null)
            {
                reelStrip = javax.microedition.lcdui.Image.createImage(16, 64);
                Graphics nextGraphics;
                nextGraphics = reelStrip.getGraphics();
                nextGraphics.setColor(16777215);
                nextGraphics.fillRect(0, 0, reelStrip.getWidth(), reelStrip.getHeight());
                reelSprite.paintFrame(nextGraphics, 15, 0, 0, 0);
            }
            panelSprite = new SpriteAnimation(772);
            // altStyle selects which of two locale strings is shown under the title bar.
            promptText2 = ((altStyle) ? localeString(24L) : localeString(23L));
        }
        else if (phase == 3)
        {
            // Releases both sprites and nulls every reel array; phase 2 must run again before any
            // tick or paint, since those dereference them.
            endSession();
            reelSprite.release();
            reelSprite = null;
            panelSprite.release();
            panelSprite = null;
            rowDelays = null;
            rowTargets = null;
            reelStrip = null;
            reelSpeeds = null;
            reelOffsets = null;
            statusText = null;
        }
    }

    /**
     * Ticks the reel minigame through menuState: 4 waits on the intro, 6 lasts one tick so
     * drawReelScene can draw the title bar, 1 spins and stops the reels, 2 holds the result
     * briefly and 3 shows it until it times out or is dismissed, returning true to close. In hard
     * mode a fresh press of bit 16384 closes it at once.
     */
    public final static boolean updateSpinner()
    {
        if ((keyState & ~previousKeys & 16384) != 0)
        {
            if (hardMode)
            {
                return true;
            }
        }
        reelTimer = reelTimer - frameDelta;
        switch (menuState)
        {
            case 1:
                // Only reels already locked by the player (index below rowsFilled) decelerate,
                // losing 1/32 of their speed each tick, so 768 falls to 744, then 721, and so on.
                for (int idx = 0; idx < reelOffsets.length; idx++)
                {
                    if (idx < rowsFilled)
                    {
                        reelSpeeds[idx] = reelSpeeds[idx] - (reelSpeeds[idx] / 32);
                    }
                    // Below 256 the reel crawls at 256, or at 128 when the symbol one before its
                    // target is showing, and it stops once the strip sits on a whole symbol
                    // showing the target.
                    if (reelSpeeds[idx] < 256)
                    {
                        reelSpeeds[idx] = 256;
                        int targetIdx;
                        // reelStopIndex minus one, wrapped from -1 to 3, is the symbol just before
                        // the target in the 0..3 cycle.
                        if ((targetIdx = reelStopIndex(idx) - 1) < 0)
                        {
                            targetIdx = 3;
                        }
                        if (targetIdx == rowTargets[idx])
                        {
                            reelSpeeds[idx] = 128;
                        }
                        // (offset >> 8) % 16 == 0 means the strip is aligned to a whole 16-pixel
                        // symbol.
                        if ((((reelOffsets[idx] >> 8) % 16) == 0) && (reelStopIndex(idx) == rowTargets[idx]))
                        {
                            reelSpeeds[idx] = 0;
                        }
                    }
                    // Offsets wrap at the strip height in fixed point, 64 << 8 = 16384, so they
                    // stay within 0..16383 and fit the short cast.
                    reelOffsets[idx] = (short)((reelOffsets[idx] + reelSpeeds[idx]) % (reelStrip.getHeight() << 8));
                }
                // Each fresh press of the lock key (bit 2 with altStyle, else 32) locks the next
                // reel on the symbol it is showing; the reel then slows and comes back round to
                // stop on it.
                if ((keyState & ~previousKeys & (altStyle ? 2 : 32)) != 0 && rowsFilled < 3)
                {
                    rowTargets[rowsFilled] = reelStopIndex(rowsFilled);
                    rowsFilled++;
                }
                // All three stopped: if all targets match, the symbol picks one of four labels and
                // raises that stat's maximum by 5 (symbol 0 to stat 1, 1 to 3, 2 to 2, 3 to 0);
                // statusText stays null on a mismatch.
                if ((reelSpeeds[0] == 0) && (reelSpeeds[1] == 0) && (reelSpeeds[2] == 0))
                {
                    java.lang.String label = null;
                    if ((rowTargets[0] == rowTargets[1]) && (rowTargets[1] == rowTargets[2]))
                    {
                        if (rowTargets[0] == 0)
                        {
                            label = buttonLabels2[1];
                            GameScreen.setMaxStat(1, barValues[1] + 5);
                        }
                        else if (rowTargets[0] == 1)
                        {
                            label = buttonLabels2[3];
                            GameScreen.setMaxStat(3, barValues[3] + 5);
                        }
                        else if (rowTargets[0] == 2)
                        {
                            label = buttonLabels2[2];
                            GameScreen.setMaxStat(2, barValues[2] + 5);
                        }
                        else
                        {
                            label = buttonLabels2[0];
                            GameScreen.setMaxStat(0, barValues[0] + 5);
                        }
                        statusText = new java.lang.StringBuffer().append("|").append(label).toString();
                    }
                    reelTimer = 1000;
                    menuState = 2;
                }
                break;
            case 2:
                // The result is held for 1000, then shown for up to 4000.
                if (reelTimer <= 0)
                {
                    reelTimer = 4000;
                    menuState = 3;
                }
                break;
            case 3:
                if ((reelTimer <= 0) || (((keyState & ~previousKeys & 0xc000) != 0)))
                {
                    return true;
                }
                break;
            case 4:
                // Key mask 0x208020 leaves the intro; clearBoard runs and rowsFilled and
                // statusText reset for a new spin.
                if ((keyState & ~previousKeys & 0x208020) != 0)
                {
                    clearBoard();
                    menuState = 6;
                    rowsFilled = 0;
                    statusText = null;
                }
                break;
            case 6:
                menuState = 1;
                break;
        }
        return false;
    }

    /**
     * Paints the reel screen for the current menuState: spinning reels and panel in states 1 and
     * 2, a result panel in 3 (panel 3 without a match, 5 with one), the intro dialog in 4 and the
     * title bar in 6.
     */
    public final void drawReelScene(javax.microedition.lcdui.Graphics gfx)
    {
        switch (menuState)
        {
            case 1:
            case 2:
                // The title bar is repainted only when needsClear was set, so the reels otherwise
                // draw over an unchanged background.
                if (needsClear)
                {
                    drawTitleBar(graphics);
                    needsClear = false;
                }
                // Reel windows are 48 pixels tall at y 128 and 21 pixels apart (3 + 16 + 2), so x
                // is 91, 112 and 133.
                int xOffset = 91;
                for (int idx = 0; idx < reelOffsets.length; idx++)
                {
                    gfx.setClip(xOffset, 128, reelStrip.getWidth(), 48);
                    // Two copies, one a strip height above the other, cover the window at any
                    // offset: at 10 pixels they span y 74..137 and 138..201 around the 128..175
                    // window.
                    gfx.drawImage(reelStrip, xOffset, 128 + (reelOffsets[idx] >> 8) - reelStrip.getHeight(), 20);
                    gfx.drawImage(reelStrip, xOffset, 128 + (reelOffsets[idx] >> 8), 20);
                    xOffset += 3 + reelStrip.getWidth() + 2;
                }
                // The clip is restored to the full 240 by 320 screen before the panel is drawn.
                gfx.setClip(0, 0, 240, 320);
                panelSprite.paintFrame(gfx, 1, 90, 148, 0);
                break;
            case 3:
                gfx.setColor(0x0);
                gfx.fillRect(0, 0, 240, 320);
                if (statusText == null)
                {
                    drawStatusPanel(3, font);
                }
                else
                {
                    drawStatusPanel(5, font);
                }
                break;
            case 4:
                int fontAdd = 0;
                // For these four language codes the dialog is 26 pixels wider and shifted 13 left
                // to stay centred: x 28, width 179.
                if (languageCode.compareTo("PL") == 0 || languageCode.compareTo("LT") == 0 || languageCode.compareTo("EL") == 0 || languageCode.compareTo("RO") == 0)
                {
                    fontAdd = 26;
                }
                drawDialog(localeString(393220L), 41 - (fontAdd >> 1), 99, 153 + fontAdd, 140);
                break;
            case 6:
                drawTitleBar(graphics);
                break;
        }
    }

    /**
     * Maps a reel's scroll position to the symbol index 0..3 it shows: symbol = pixel offset / 16,
     * result = 1 - symbol wrapped by 4, so pixel offsets 0, 16, 32 and 48 give 1, 0, 3 and 2.
     */
    public final static int reelStopIndex(int index)
    {
        int reelStop;
        if ((reelStop = 1 - ((reelOffsets[index] >> 8) / 16)) < 0)
        {
            reelStop = 4 + reelStop;
        }
        return reelStop;
    }

    /**
     * Clears the screen to black and draws frame 0 of the reel panel with promptText2 centred
     * under it; promptText2 and panelSprite come from runPhase phase 2.
     */
    public final static void drawTitleBar(javax.microedition.lcdui.Graphics gfx)
    {
        gfx.setColor(0x0);
        gfx.fillRect(0, 0, 240, 320);
        panelSprite.paintFrame(gfx, 0, 64, 208, 0);
        smallFont.drawText(gfx, promptText2, 120, 229, 0, 1);
    }

    /**
     * Dispatches the main play screen. Phase 0 ticks: it forwards to dispatchEvent with this
     * screen's progress, ticks all sprites and, only for the screen at modeIndex, takes the first
     * matching branch of a priority chain followed by several independent checks. Phase 1 paints,
     * phase 2 resets per-screen flags and phase 3 releases sprites.
     */
    private final void runScreenPhase(int phase, int screen, int[] args)
    {
        if (phase == 0) //Tick screen
        {
            actionTimer -= frameDelta;
            // screen is 1-based, so screen 1 reads levelProgress[0].
            dispatchEvent(screen - 1, levelProgress[screen - 1], 0, args);
            if (gameEnded)
            {
                layoutActors();
            }
            SpriteAnimation.tickAll();
            if (screen == modeIndex)
            {
                // While the game has not ended, screen 10 is pushed from every tick in which this
                // screen is at modeIndex.
                if (!gameEnded)
                {
                    pushScreen(10, args);
                }
                else if ((quitRequested) && (!dismissed))
                {
                    replaceScreen(28, true, args);
                }
                else if ((dismissed) && (gameEnded))
                {
                    levelScript = new byte[] {2,1,0};
                    GameData.slots[GameData.selected].setAction(3);
                }
                else if (hardMode2)
                {
                    // Finds the first actor whose pixelData starts with the chosen slot, falls
                    // back to actor 0, and points levelScript at it as an actor-anchored bubble
                    // (byte 1 set to 1).
                    final byte slot = comboIndex[nextStateArg];
                    byte actor;
                    for (actor = 0; actor < actors2.length; actor++)
                    {
                        if (actors2[actor].pixelData != null)
                        {
                            if (actors2[actor].pixelData[0] == slot)
                            {
                                break;
                            }
                        }
                    }
                    if (actor >= actors2.length)
                    {
                        actor = 0;
                    }
                    levelScript = new byte[]{comboIndex[nextStateArg], 1, actor};
                    GameData.slots[GameData.selected].setAction(3);
                }
                else if (autoPlay)
                {
                    // The prompt started by showPrompt stays up, with actors highlighted, until
                    // promptTimer has run out and a fresh key arrives; flag 9 fires once per
                    // prompt because showPrompt clears warnedOnce.
                    promptTimer -= GameScreen.frameDelta;
                    GameScreen.setActorsHighlighted(true);
                    GameData.firstRun = true;
                    active2 = true;
                    if (!warnedOnce)
                    {
                        setFlag(9, true);
                        warnedOnce = true;
                    }
                    if ((keyState & ~previousKeys) != 0 && promptTimer <= 0)
                    {
                        autoPlay = false;
                        setActorsHighlighted(false);
                        GameData.firstRun = false;
                        active2 = false;
                    }
                }
                else if (autoMode)
                {
                    // Counts down from 5000, set once countIdleRows() reports idle rows; on expiry
                    // or key bit 0x8000 it opens screens 13, 14 (argument 0) and 17, but only
                    // while not busy, otherwise it tries again each tick.
                    actionStep -= GameScreen.frameDelta;
                    if (actionStep <= 0 || ((keyState & ~previousKeys & 0x8000) != 0))
                    {
                        if (!busy)
                        {
                            pushScreen(13, args);
                            pushScreen(14, new int[]{0});
                            pushScreen(17, args);
                            autoMode = false;
                        }
                    }
                }
                else if (countIdleRows() != 0 && !autoMode)
                {
                    actionStep = 5000;
                    autoMode = true;
                }
                else if ((keyState & ~previousKeys & 0x8800) != 0)
                {
                    pushScreen(13, args);
                }
                // Independent of the chain above: key bit 0x400 shows bubble type 28 for actor 0.
                if ((keyState & ~previousKeys & 0x400) != 0)
                {
                    levelScript = new byte[]{28,1,0};
                    GameData.slots[GameData.selected].setAction(3);
                }
                if ((ended) && (!hardMode2))
                {
                    // On the first ended tick flag 21 fires, and the screen is replaced with 29 on
                    // the tick after; phase 2 sets introPending again.
                    if (introPending)
                    {
                        setFlag(21, true);
                        introPending = false;
                    }
                    else
                    {
                        replaceScreen(29, true, args);
                    }
                }
                // autosaveOn guards this so the event and the step are queued only once when
                // attempts reach zero.
                if ((attempts <= 0) && (!autosaveOn) && (!gameOver))
                {
                    autosaveOn = true;
                    eventCount = 0;
                    postEvent(524508, keyValue, 524507, -1, null);
                    addStep(48, deadline, new short[] {-2, -1, (short)(bonusCount - 1)});
                }
                if (branchTaken)
                {
                    branchTaken = false;
                    resetToScreen(1, true, args);
                }
            }
        }
        else if (phase == 1) //Paint screen
        {
            // Ended without an active prompt: only a black screen (setColor ignores the high byte)
            // and, until titleDrawn is set, locale string 36 centred.
            if (ended && !active2)
            {
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 240, 320);
                if (!titleDrawn)
                {
                    smallFont.drawText(graphics, localeString(36L), 120, 160, 0, 1);
                }
                return;
            }
            dispatchEvent(screen - 1, levelProgress[screen - 1], 1, args);
            if (!busy)
            {
                SpriteAnimation.paintAll(graphics, 0);
                if ((GameData.pickedA ||
                     GameData.pickedB ||
                     GameData.pickedC) &&
                     !GameData.slots[GameData.selected].isReady() &&
                     GameData.slots[GameData.selected].frame != null)
                {
                    // Layer is (actors2.length + 1) << 4 plus 17, since + binds tighter than <<;
                    // with 3 actors that is 64 + 17 = 81.
                    GameData.slots[GameData.selected].frame.layer = (actors2.length + 1 << 4) + 16 + 1;
                    GameData.slots[GameData.selected].frame.tick();
                    GameData.slots[GameData.selected].frame.paint(graphics);
                }
                // Shows option 0 or 1 with the selected slot's value, dismissed by a fresh key
                // once countdown has run out; GameData.firstRun is cleared only when
                // currentMinutes() is below 360 or at least 720.
                if (eventTriggered && !autoPlay && levelProgress[modeIndex] != 12 && !hardMode2)
                {
                    java.lang.String label = null;
                    if (GameData.pickedA)
                    {
                        label = formatMessage(localeString(393249L), GameData.slots[GameData.selected].slotValue, null, 0);
                        showOption(0, buttonLabels2[0], 1, label);

                    }
                    else if (GameData.pickedB)
                    {
                        label = formatMessage(localeString(393250L), GameData.slots[GameData.selected].slotValue, null, 0);
                        showOption(1, buttonLabels2[1], 2, label);
                    }
                    countdown -= GameScreen.frameDelta;
                    if ((keyState & ~previousKeys) != 0 && countdown <= 0)
                    {
                        eventTriggered = false;
                        active2 = false;
                        setActorsHighlighted(false);
                        if (currentMinutes() < 360 || currentMinutes() >= 720)
                        {
                            GameData.firstRun = false;
                        }
                    }
                }
            }
            if ((buttonPanel != null) && (canvasWidget != null))
            {
                drawStatusBar(smallFont);
            }
            if (screen == modeIndex)
            {
                if ((autoPlay) && (!dismissed) && (!busy) && (prompt != null))
                {
                    int xText = 115;
                    // The first drawWrappedText call is used for its returned line count, which
                    // sizes the frame at 18 pixels per line plus 24; the second call draws the
                    // text inside it.
                    drawRoundedFrame(15, xText, 210, 18 + smallFont.drawWrappedText(graphics, prompt, 120, xText + 6, 200, 190, 12, 65537) * 18 + 6, 18568, 6724044);
                    smallFont.drawWrappedText(graphics, prompt, 120, xText, 200, 190, 12, 1);
                    drawOptions(smallFont, 0, -1);
                }
                else if (eventTriggered)
                {
                    drawOptions(smallFont, 0, -1);
                }
                else if ((levelScript != null) && (!dismissed) && (!busy) && (!eventTriggered))
                {
                    // Restarts both text scroll phases when the bubble type changes, or for type 0
                    // when the slot byte changes; since lastTypeId was just set, the inner test
                    // reduces to whether a third byte exists.
                    if ((lastTypeId != levelScript[0]) || (levelScript.length > 2 && levelScript[2] != lastSubId && levelScript[0] == 0))
                    {
                        textPhase = 0;
                        timeScrollPhase = 0;
                        lastTypeId = levelScript[0];
                        if ((levelScript.length > 2) && (lastTypeId == levelScript[0]))
                        {
                            lastSubId = levelScript[2];
                        }
                        else
                        {
                            lastSubId = -1;
                        }
                    }
                    drawSpeechBubble(graphics, 0);
                }
                else if ((levelScript == null))
                {
                    // With no bubble, an actor put in sequence 1 by drawSpeechBubble goes back to
                    // sequence 0.
                    if (dirtyFlag2)
                    {
                        dirtyFlag2 = false;
                        actors2[activeSlot].setSequence(0);
                    }
                    textPhase = 0;
                    timeScrollPhase = 0;
                }
                // backWidget is painted here only while a bubble is up and no prompt or option is
                // shown.
                if ((levelScript == null || autoPlay || eventTriggered) != true)
                {
                    backWidget.tick();
                    backWidget.paint(graphics);
                }
            }
        }
        else if (phase == 2) //Start screen
        {
            // Resets per-screen state for a fresh start: scrolling restarts, the end and quit
            // flags clear, and introPending lets the first ended tick fire flag 21 before the
            // screen is replaced.
            int actor = 0;
            textPhase = 0;
            timeScrollPhase = 0;
            gameEnded = false;
            quitRequested = false;
            dismissed = false;
            if (backWidget != null)
            {
                backWidget.setSequence(1);
            }
            fadeTimer = 100;
            titleDrawn = false;
            introPending = true;
            autoPlay = false;
            setActorsHighlighted(false);
            GameData.firstRun = false;
            active2 = false;
        }
        else if (phase == 3) //End screen
        {
            releaseSprites();
            quitRequested = false;
            autoMode = false;
        }
    }

    /**
     * Draws the bubble described by levelScript. Byte 1 of 0 anchors it 45 pixels above GameData
     * slot byte 2 and, for type 0, shows categoryNames[byte 2]; otherwise it follows actor byte 2
     * (0 if out of range) and, for type 1, shows stringTable[byte 3]. The type's name from
     * itemNames prefixes the text, which scrolls through 50 phases; type 1 switches its actor to
     * sequence 1, while other types get the time readout.
     */
    private final void drawSpeechBubble(javax.microedition.lcdui.Graphics gfx, int style)
    {
        byte slot = levelScript[2];
        java.lang.String dialog  = "";
        if (levelScript[1] == 0)
        {
            GameData ld = GameData.slots[slot];
            switch (levelScript[0])
            {
                case 0:
                    dialog = categoryNames[levelScript[2]];
                    break;
            }
            backWidget.posX = ld.anchorX + 0;
            backWidget.posY = ld.anchorY - 45;
        }
        else
        {
            if (slot >= actors2.length)
            {
                slot = 0;
            }
            SpriteAnimation actor = actors2[slot];
            switch (levelScript[0])
            {
                case 1:
                    dialog = stringTable[levelScript[3]];
                    break;
            }
            backWidget.posX = actor.posX + actor.lineHeight;
            backWidget.posY = actor.posY + actor.stepCount;
        }
        backWidget.tick();
        backWidget.paint(gfx);
        // When the name plus dialog measures over 150 pixels the dialog is joined with '|' instead
        // of a space; empty dialog gets no separator.
        if (dialog.length() > 0)
        {
            int size;
            size = font.measure(new java.lang.StringBuffer().append(itemNames[levelScript[0]]).append(" ").append(dialog).toString());
            dialog = new java.lang.StringBuffer().append(size > 150 ? "|" : " ").append(dialog).toString();
        }
        int xText = 8;
        // The frame is 164 wide and 8 + 5 + 2 + 30 = 45 tall at the top left, and the text is
        // centred at x 82.
        drawRoundedFrame(0, 0, 164, xText + 5 + 2 + 30, 18568, 6724044);
        smallFont.drawClippedText(graphics, new java.lang.StringBuffer().append(itemNames[levelScript[0]]).append(dialog).toString(), 82, xText + 8, 20, 140, 1, textPhase, 50, 6724044);
        textPhase = (textPhase + 1) % 50;
        // Leaving a type-1 bubble undoes its effect: the remembered actor returns to sequence 0
        // and the selected slot is reset.
        if (levelScript[0] != 1)
        {
            if (dirtyFlag2)
            {
                actors2[activeSlot].setSequence(0);
                GameData.slots[GameData.selected].resetSlot();
                dirtyFlag2 = false;
            }
        }
        if (levelScript[0] == 1)
        {
            // dirtyFlag2 records that an actor was switched, and activeSlot which one, so
            // runScreenPhase and the branch above can undo it.
            if (actors2[levelScript[2]].spacing == 0)
            {
                if (!dirtyFlag2)
                {
                    dirtyFlag2 = true;
                    actors2[slot].setSequence(1);
                }
                else
                {
                    actors2[slot].setSequence(1);
                }
                activeSlot = slot;
            }
        }
        else
        {
            drawTimeDisplay(pathXs[levelScript[0]], comboCosts[levelScript[0]]);
        }
        drawOptions(smallFont, 0, -1);
    }

    /**
     * Formats val1 minutes as zero-padded hours, 'h', minutes (125 gives '02h05') and val2 as a
     * three-digit number, drawing each only when non-zero. Type 2 hides the time when
     * getCalendarField(0L, 11) is below 12, and type 0 appends a locale suffix. Positive val2
     * shows '???'; negative shows its absolute value, so -7 gives '007', -42 '042' and -150 '150'.
     */
    public final void drawTimeDisplay(short val1, short val2)
    {
        int hours = val1 / 60;
        int minutes = val1 % 60;
        if (!(hours == 0 && minutes == 0))
        {
            if (hours < 10 && minutes < 10)
            {
                timeText = new java.lang.StringBuffer().append("0").append(hours).append("h0").append(minutes).toString();
            }
            else if (hours < 10)
            {
                timeText = new java.lang.StringBuffer().append("0").append(hours).append("h").append(minutes).toString();
            }
            else if (minutes < 10)
            {
                timeText = new java.lang.StringBuffer().append(hours).append("h0").append(minutes).toString();
            }
            else
            {
                timeText = new java.lang.StringBuffer().append(hours).append("h").append(minutes).toString();
            }
            timeText = (levelScript[0] == 2 && getCalendarField(0L, 11) < 12) ? "" : timeText;
            if (levelScript[0] == 0)
            {
                timeText = new java.lang.StringBuffer().append(timeText).append(localeString(393254L)).toString();
            }
            font.drawClippedText(graphics, timeText, 8, 35, 12, 150, 4, timeScrollPhase, 50, 6724044);
            timeScrollPhase = (timeScrollPhase + 1) % 50;
        }
        if (val2 != 0)
        {
            if (val2 > 0)
            {
                valueText = "???";
            }
            else if (Math.abs(val2) < 10)
            {
                valueText = new java.lang.StringBuffer().append("00").append(Math.abs(val2)).toString();
            }
            else if (Math.abs(val2) < 100)
            {
                valueText = new java.lang.StringBuffer().append("0").append(Math.abs(val2)).toString();
            }
            else
            {
                valueText = new java.lang.StringBuffer().append("").append(Math.abs(val2)).toString();
            }
            buttonPanel.paintFrame(graphics, 7, 100, 39, 0);
            font.drawText(graphics, valueText, 113, 37, 12, 4);
        }
    }

    /**
     * Starts an auto-play prompt from a string id; -1 does nothing. The text must stay up for 2000
     * before a key can dismiss it in runScreenPhase, and warnedOnce is cleared so flag 9 fires
     * again for this prompt.
     */
    private final static void showPrompt(int id)
    {
        if (id == -1)
        {
            return;
        }
        autoPlay = true;
        promptTimer = 2000;
        prompt = formatMessage(getStringById(id), 0, null, 0);
        active2 = true;
        warnedOnce = false;
    }
}
