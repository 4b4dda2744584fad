/*
 * Runs one scripted activity scene, with dispatchState's first argument choosing the phase: 2 sets
 * the scene up from levelScript, 0 advances it each frame, 1 paints it, and 3 tears it down.
 * During the update phase, canAct or tryPerform is called every frame. The first call after setup
 * places the sprites and fixes the end time, and later calls only count actionCounter down, so
 * fixed counter values can trigger sprite changes. When the scene ends, drawMessage shows a result
 * box, and animateStats moves the four bar values one step at a time through changeStat. All of
 * this state sits in shared static fields, so phase 2 must run before phases 0 and 1 of a scene.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen extends Canvas implements Runnable {
    private static String[] languageCodes = { "EN", "BG", "HR", "CS", "DE", "EL", "HE", "HU", "RO", "SR", "SK", "SL", "TR" };

    /**
     * Compared with "BG" in drawMessage, where it makes the message box 25 pixels taller for one
     * particular label.
     */
    private static String languageCode = "EN";
    public byte[][] levelData2;
    private Player[] musicPlayers = null;
    public static int previousKeys;
    /**
     * Masked as keyState & ~previousKeys throughout, which keeps only keys down now that were not
     * down on the previous read, so holding a key acts once.
     */
    public static int keyState;
    public static int counter;
    public static int lastKey;
    public static int frameCount;
    public static int fuelUsed;
    public static boolean accelerating;
    private static StringBuffer labelBuffer;
    private static String[] menuOptions;
    public volatile boolean running;
    public static long timeSeconds = 0L;
    /**
     * Subtracted from every countdown (frameTimer, fadeTimer, selectionTimer, actionTimer) on each
     * call, so it is the elapsed-time step that all timed behaviour here is paced by.
     */
    public static int timerValue = 0;
    public static boolean skipRequested = false;
    private Graphics graphics;
    public static Random random = new Random();
    public Thread gameThread = null;
    public Image backBuffer2;
    /**
     * Indexed with entry - 1 and passed to dispatchEvent in phases 0 and 1, so entry must lie
     * between 1 and 8.
     */
    private static int[] levelProgress = new int[8];
    /**
     * The update and paint phases run the scene logic only when entry equals this value; other
     * entries get only dispatchEvent and the shared per-frame work.
     */
    private static int modeIndex = 0;
    /**
     * Indexed by chapter in case 0 to give the bar value the linked stat must reach; for example,
     * chapter 2 requires 65.
     */
    public static byte[] levelLimits = { 0, 30, 65, 125 };
    public static byte[] scoreThresholds = { 0, 30, 65, 125 };
    public static byte[] choiceTable = { 0, 0, 1, 2 };
    private static byte[] actionCost;
    private static byte[] dataY;
    private static String[] actionLabels;
    private static String[] secondaryTexts;
    public static long actionTimer;
    public static boolean firstRun;
    private static String[] tertiaryTexts;
    private static int stateCounter;
    private static boolean showFood;
    private static String statusText;
    private static SpriteAnimation cursorSprite;
    private static int activeLevel;
    private static int savedIndex;
    /**
     * Per-activity use counter, raised each time case 8 starts. checkButtonPresses blocks the stat
     * rewards once it exceeds 2, and for activity 19 a count of 2 sets unlockedFlag.
     */
    public static byte[] fileBuffer;
    /**
     * Per-activity duration. tryPerform passes it to timeAt for the end time, and phase 0 splits
     * it by 70 to get the time added each frame.
     */
    public static short[] pathXs;
    public static short[] comboCosts;
    /**
     * The four hintAvailable tables are per-activity flags; a nonzero entry lets
     * checkButtonPresses draw the label of the stat with the same number (hintAvailable1 for stat
     * 1, and so on).
     */
    public static byte[] hintAvailable1;
    public static byte[] hintAvailable0;
    public static byte[] hintAvailable3;
    public static byte[] hintAvailable2;
    /**
     * Per-activity x,y pairs: rangeData places the slot sprite, and areaData places the hard-mode
     * overlay sprite.
     */
    public static short[][] rangeData;
    public static short[][] areaData;
    public static byte attempts;
    public static byte chapter;
    private static String[] labels;
    public Image backgroundImage2;
    private static boolean active2;
    private static boolean introActive;
    private static boolean sceneHandled;
    private static boolean sceneStarted;
    public static boolean inputLocked2;
    public static boolean doorOpen;
    public static boolean hasSeenIntro;
    public static boolean exitRequested;
    public static boolean finishRequested;
    public static int currentPage;
    public static int currentChapter;
    public static int fadeLevel2;
    /**
     * Scales both the time added per frame and the slot sprite tick interval 12000 / (30 *
     * speedScale): 2 gives 200, 1 gives 400, so value 1 halves both.
     */
    private static int speedScale = 2;
    private static boolean fadeOut;
    private static boolean playerReady;
    private static boolean busy2;
    private static boolean inMenu;
    private static boolean lateNight;
    private static boolean actionRunning;
    private static boolean inputLocked;
    /**
     * Makes checkTimeLimit run once per scene, with its answer kept in playerReady.
     */
    private static boolean readyChecked;
    private static boolean fadeIn;
    /**
     * Lets changeStat raise a scene flag only once per scene, for the first stat that goes up.
     */
    private static boolean confirmSent;
    private static boolean showNightMessage;
    private static boolean firstFrame;
    private static boolean finished;
    private static byte currentIndex;
    /**
     * Width of the sliding stat panel, drawn at x = 240 - fadeLevel. It grows by 4 up to 34 while
     * opening and shrinks by 4 until it is no longer positive.
     */
    private static byte fadeLevel;
    private static byte selectionOffset;
    /**
     * Set to 80 on scene entry. tryPerform does its setup only at 80 and decrements on every call,
     * so a value such as 65 means exactly 15 calls have passed since setup.
     */
    private static short actionCounter;
    private static short selectionTimer;
    private static short fadeTimer;
    private static short frameTimer;
    /**
     * Index 0..3 of the stat animateStats is changing; 4 means the animation is done or blocked.
     */
    private static short selectionIndex;
    private static short idleCounter;
    private static short[] savedStats;
    private static short[] statDeltas;
    /**
     * Minute of the day when the scene began, checked against 360 on teardown and against
     * 720..1439 in tryPerform.
     */
    private static int startMinutes;
    /**
     * Reset to -10 on every animateStats call and set to the stat index only on calls where
     * changeStat steps, so it names the stat changed on the current frame.
     */
    private static int lastSelection = -1;
    private static int savedX;
    private static int savedY;
    private static SpriteAnimation activeSprite;
    /**
     * While an activity runs, this holds the timeAt result that deadline must reach to end it.
     * After teardown it holds the finishing minute of the day.
     */
    private static long deadlineTime;
    private static String messageText;
    private static SpriteAnimation overlaySprite;
    private static byte[] choiceMask;
    public static boolean endFlag;
    public static boolean exitRequested2;
    public static boolean menuVisible;
    public static boolean showTimes;
    public static short bonusCounter;
    /**
     * Per-activity arguments that canAct passes to tryPerform: B is the activeSprite sequence, C
     * the slot state, A the slot sprite sequence.
     */
    public static byte[] actionCostsA;
    public static byte[] actionCostsB;
    public static byte[] actionCostsC;
    private static GameData displayHost;
    /**
     * Makes drawMessage raise scene flag 4 only once per scene when stats are not animated.
     */
    private static boolean introPlayed;
    private static int activeIndex2;
    /**
     * Replaced with a fresh 9x38 array when sleeping rolls over into a new day.
     */
    private static byte[][] boardCells = new byte[9][38];
    private static short auxValue;
    private static String currentLabel;
    public static boolean gameEnded;
    public static boolean quitRequested;
    public static boolean hardMode2;
    public static boolean disabled;
    public static SpriteAnimation[] actors2;
    public static byte[] levelScript;
    public static int activeIndex;
    public static boolean compressed;
    public static long deadline;
    private static SpriteAnimation smallFont;
    private static short[] barValues;
    private static short score2;
    private static byte[] flagValues;
    public static byte activeSlot2;

    /**
     * Phase dispatcher keyed on width: 0 updates, 1 paints, 2 initialises, 3 cleans up. The phases
     * share static state, so 2 must precede 0 and 1, and 3 undoes what tryPerform and phase 2 set
     * up.
     */
    private final void dispatchState(int width, int entry, int[] optimize) {
        if (width == 0) {
            dispatchEvent(entry - 1, levelProgress[entry - 1], 0, optimize);
            // Runs every frame for every entry, before the check for whether this entry drives the
            // scene.
            setActorsHighlighted(true);
            // Game time advances only while an activity is underway and not yet at its end time
            // (deadline below deadlineTime).
            if (!exitRequested2 && playerReady && !busy2 && !endFlag && !finished && deadline < deadlineTime) {
                switch (currentIndex) {
                case 6:
                case 12:
                case 18:
                case 20:
                case 25:
                    speedScale = 1;
                    break;
                default:
                    speedScale = 2;
                    break;
                }
                // pathXs is split into whole units of 70 plus the remainder scaled by 60/70. For
                // example, pathXs 100 at speedScale 2 gives 2*1 = 2 and 2*(30*60)/70 = 51, so
                // addTime(0, 0, 2, 51).
                addTime(0, 0, speedScale * (pathXs[currentIndex] / 70), speedScale * (pathXs[currentIndex] % 70 * 60) / 70);
            }
            if (entry == modeIndex) {
                // Named block so each case can skip the shared end-of-activity check after the
                // switch with break scene; cases that use a plain break reach that check.
                scene: {
                    if (!exitRequested2) {
                        active2 = true;
                        // A failed budget check leaves playerReady false, so none of the activity
                        // cases below run for the rest of the scene.
                        if (!readyChecked) {
                            playerReady = checkTimeLimit();
                            readyChecked = true;
                        }
                        if (playerReady && !busy2) {
                            switch (currentIndex) {
                            case 0: {
                                byte goal = levelLimits[chapter];
                                byte linked = dataY[activeSlot2];
                                // Case 0 refuses when the chosen slot is the scripted one, its
                                // flag is 1, and its linked bar is below the chapter goal. For
                                // example, chapter 1 needs 30, so a bar at 20 queues a code offset
                                // by the linked index and resets the round instead of opening
                                // screen 12.
                                if (levelScript[2] == activeSlot2 && barValues[linked] < goal && flagValues[activeSlot2] == 1) {
                                    queueCode(524476 + linked, 0);
                                    resetRound();
                                    break scene;
                                }
                                activeIndex2 = levelScript[2];
                                pushScreen(12, optimize);
                                break scene;
                            }
                            case 1:
                                // Bytes 4 and 5 are masked with 255 so script values above 127 are
                                // read as unsigned.
                                currentPage = levelScript[3];
                                currentChapter = levelScript[4] & 255;
                                fadeLevel2 = levelScript[5] & 255;
                                compressed = true;
                                exitRequested2 = true;
                                gameEnded = false;
                                break scene;
                            case 2: {
                                // Normal mode uses slot state 3 and sequence 0; hard mode uses
                                // state 1 and sequence 13. The -1 leaves activeSprite untouched.
                                int door = 3;
                                int power = 0;
                                if (hardMode2) {
                                    door = 1;
                                    power = 13;
                                }
                                // tryPerform returns true only on the setup call, so this block
                                // runs on every later frame of the activity.
                                if (!tryPerform(-1, door, power)) {
                                    if (!lateNight) {
                                        exitRequested = true;
                                        if (hardMode2 && actionCounter == 65)
                                            showNightMessage = true;
                                        // In the daytime branch, exitRequested is set each frame
                                        // and the clock is checked for reaching 720, hour times 60
                                        // plus minutes. For example, 12:10 gives 730 and triggers
                                        // the reset.
                                        setDate(0, 0, 9);
                                        // sleeping past noon starts a new day
                                        if (getCalendarField(0L, 11) * 60 + getCalendarField(0L, 12) >= 720) {
                                            // The new day clamps the time to 12:00, clears the
                                            // day's messages and reminders, rebuilds the board,
                                            // uses up one attempt and opens screen 27.
                                            setTimeOfDay((short) 12, (short) 0);
                                            beginTurn();
                                            messageText = "";
                                            introActive = true;
                                            showNightMessage = false;
                                            GameData.passedMorning = false;
                                            doorOpen = true;
                                            hasSeenIntro = true;
                                            initState();
                                            boardCells = new byte[9][38];
                                            attempts--;
                                            GameData.sleepReminder = false;
                                            pushScreen(27, new int[] { 1, 0 });
                                        }
                                    } else {
                                        // When sleep started after noon (lateNight), the scene
                                        // ends only when deadline reaches the end time set by
                                        // tryPerform.
                                        if (hardMode2 && actionCounter == 65)
                                            showNightMessage = true;
                                        if (deadline >= deadlineTime) {
                                            beginTurn();
                                            showNightMessage = false;
                                            messageText = "";
                                        }
                                    }
                                }
                                break scene;
                            }
                            // These activities have no special frames: after setup they just wait
                            // for the shared check below to end the turn.
                            case 3:
                            case 7:
                            case 9:
                            case 10:
                            case 11:
                            case 14:
                            case 16:
                            case 18:
                            case 20:
                            case 21:
                            case 23:
                            case 25:
                                break;
                            // These activities clear the intro and activity-reminder flags each
                            // frame, then end through the shared check.
                            case 4:
                            case 5:
                            case 15:
                            case 19:
                                hasSeenIntro = false;
                                GameData.activityReminder = false;
                                break;
                            case 6:
                                if (!canAct()) {
                                    // actionCounter falls with each call, so the frames come in
                                    // the order 65, 57, 35, 27, which is 15, 23, 45 and 53 calls
                                    // after setup.
                                    switch (actionCounter) {
                                    case 27: {
                                        activeSprite.setSequence(0);
                                        GameData.slots[GameData.slotIndex].sprite.setFlag(1, false);
                                        // Sequence 1 becomes 4 when the slot lacks option 16,
                                        // matching the +3 shift tryPerform applies for the other
                                        // variant.
                                        int step = 1;
                                        if (!GameData.slots[GameData.slotIndex].hasOption(16))
                                            step += 3;
                                        GameData.slots[GameData.slotIndex].sprite.setSequence(step);
                                        break;
                                    }
                                    case 35:
                                        activeSprite.setSequence(3);
                                        break;
                                    case 57:
                                        activeSprite.setSequence(2);
                                        break;
                                    case 65:
                                        activeSprite.setSequence(1);
                                        GameData.slots[GameData.slotIndex].sprite.setFlag(1, true);
                                        break;
                                    default:
                                        if (deadline >= deadlineTime)
                                            beginTurn();
                                        break;
                                    }
                                }
                                break scene;
                            case 8:
                                // Case 8 is interactive: on the setup call it starts the
                                // menu-driven activity, counts a use in fileBuffer and parks the
                                // cursor at 47,165. The paint phase then handles its input.
                                if (canAct()) {
                                    if (currentIndex == 8)
                                        GameData.slots[GameData.slotIndex].sprite.setFlag(1, true);
                                    actionRunning = true;
                                    messageText = "";
                                    activeLevel = 0;
                                    savedIndex = 0;
                                    inMenu = false;
                                    fileBuffer[currentIndex]++;
                                    cursorSprite.posX = 47;
                                    cursorSprite.posY = 165;
                                    cursorSprite.setSequence(7);
                                }
                                break scene;
                            case 12:
                                // Pause is switched on 15 calls after setup and off again 45 calls
                                // after setup.
                                if (!canAct()) {
                                    inputLocked = true;
                                    if (actionCounter == 65)
                                        setPaused(true);
                                    else if (actionCounter == 35)
                                        setPaused(false);
                                    if (deadline >= deadlineTime)
                                        beginTurn();
                                    break scene;
                                }
                                // On the setup call, hard mode leaves input unlocked.
                                if (!hardMode2)
                                    inputLocked = true;
                                break scene;
                            case 13:
                                // Case 13 opens screen 19 only when tryUnlock(0) is false and
                                // advanceTime reports true; cases 17 and 24 follow the same
                                // pattern with tryUnlock(1) and tryUnlock(2).
                                if (!tryUnlock(0) && advanceTime())
                                    pushScreen(19, optimize);
                                break scene;
                            case 17:
                                if (!tryUnlock(1)) {
                                    boolean changed = false;
                                    // Every bar below 45 queues its own code. For example, bars
                                    // 50, 40, 60, 30 queue codes for bars 1 and 3, and the round
                                    // is reset instead of advancing.
                                    for (int j = 0; j < 4; j++) {
                                        if (barValues[j] < 45) {
                                            queueCode(524480 + j, 0);
                                            changed = true;
                                        }
                                    }
                                    if (changed)
                                        resetRound();
                                    else if (advanceTime())
                                        pushScreen(20, optimize);
                                }
                                break scene;
                            case 22:
                                if (!canAct()) {
                                    switch (actionCounter) {
                                    case 8:
                                        activeSprite.setSequence(0);
                                        GameData.slots[GameData.slotIndex].sprite.setFlag(1, false);
                                        break;
                                    case 65:
                                        activeSprite.setSequence(2);
                                        GameData.slots[GameData.slotIndex].sprite.setFlag(1, true);
                                        break;
                                    default:
                                        if (deadline >= deadlineTime)
                                            beginTurn();
                                        break;
                                    }
                                }
                                break scene;
                            case 24:
                                if (!tryUnlock(2) && advanceTime())
                                    pushScreen(21, optimize);
                                break scene;
                            case 26:
                            case 27:
                                if (!canAct()) {
                                    // Variant 27 uses sequences 2 and 3 where 26 uses 0 and 1. The
                                    // slot sprite, plus the overlay in hard mode, is shown at
                                    // frame 65 and hidden again when the end time is reached.
                                    if (actionCounter == 65) {
                                        GameData.slots[GameData.slotIndex].sprite.setFlag(1, true);
                                        if (hardMode2)
                                            overlaySprite.setFlag(1, true);
                                        activeSprite.setSequence(currentIndex == 27 ? 2 : 0);
                                        break scene;
                                    }
                                    if (actionCounter == 20) {
                                        activeSprite.setSequence(currentIndex == 27 ? 3 : 1);
                                        break scene;
                                    }
                                    if (deadline >= deadlineTime) {
                                        GameData.slots[GameData.slotIndex].sprite.setFlag(1, false);
                                        if (hardMode2)
                                            overlaySprite.setFlag(1, false);
                                        beginTurn();
                                    }
                                    break scene;
                                }
                                // On the setup call, input is locked for the rest of the activity.
                                inputLocked = true;
                                break scene;
                            case 28:
                                quitRequested = true;
                                exitRequested2 = true;
                                break scene;
                            default:
                                break scene;
                            }
                            // Shared end check for cases that used a plain break: after setup, the
                            // turn ends once deadline reaches deadlineTime.
                            if (!canAct() && deadline >= deadlineTime)
                                beginTurn();
                        }
                    } else if (finished) {
                        beginTurn();
                        messageText = "";
                        finished = false;
                    } else if (!fadeOut) {
                        // On exit, a pending entry for index 0 sends control to screen 12 instead
                        // of closing this screen; popScreen is used only otherwise.
                        if (indexOfPending(0) != -1) {
                            activeIndex2 = 0;
                            pushScreen(12, optimize);
                            return;
                        }
                        popScreen(true);
                    }
                }
                // While case 8's activity runs, updateActivity takes over the frame and nothing
                // after this point executes.
                if (actionRunning) {
                    updateActivity();
                    return;
                }
            }
        } else if (width == 1) {
            dispatchEvent(entry - 1, levelProgress[entry - 1], 1, optimize);
            // The night overlay fills the whole 240 by 320 canvas in black (setColor keeps the low
            // 24 bits) and replaces all activity drawing for this frame.
            if (showNightMessage) {
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 240, 320);
                smallFont.drawText(graphics, ". . .", 112, 160, 0, 20);
            } else if (actionRunning) {
                // The slot sprite advances one frame each time frameTimer runs out, every 200 time
                // units at speedScale 2 or 400 at speedScale 1.
                frameTimer -= timerValue;
                if (frameTimer <= 0) {
                    frameTimer = (short) (12000 / (30 * speedScale));
                    GameData.slots[GameData.slotIndex].sprite.tick();
                }
                // In hard mode the overlay is ticked and painted every frame. For activity 11,
                // actors with spacing 24 are repainted on top of it.
                if (hardMode2) {
                    overlaySprite.tick();
                    overlaySprite.paint(graphics);
                    if (currentIndex == 11)
                        for (byte j = 0; j < actors2.length; j++)
                            if (actors2[j].spacing == 24)
                                actors2[j].paint(graphics);
                }
                // Activity 3 repaints only the first actor with spacing 11, the same actor phase 2
                // chose as activeSprite.
                if (currentIndex == 3)
                    for (byte j = 0; j < actors2.length; j++)
                        if (actors2[j].spacing == 11) {
                            actors2[j].paint(graphics);
                            break;
                        }
            }
            if (entry == modeIndex) {
                switch (currentIndex) {
                case 8:
                    // Outside the menu, handleKeys runs. Pressing 0x8000, 0x20, or 0x100100 (the
                    // last only at level 2 with food shown) opens the menu; otherwise 0x4000
                    // starts the game.
                    setSceneFlagRows(inMenu, !inMenu);
                    drawPanel();
                    if (!inMenu) {
                        handleKeys();
                        if ((keyState & ~previousKeys & 0x8000) == 0 && (keyState & ~previousKeys & 0x20) == 0
                                && ((keyState & ~previousKeys & 0x100100) == 0 || activeLevel != 2 || !showFood)) {
                            if ((keyState & ~previousKeys & 0x4000) != 0)
                                startGame();
                        } else
                            inMenu = true;
                    } else {
                        handleRowSelection();
                        // Inside the menu, 0x8000 or 0x20 starts the game. 0x4000, or 0x20004
                        // while row 0 is selected with food shown, closes the menu.
                        if ((keyState & ~previousKeys & 0x8000) == 0 && (keyState & ~previousKeys & 0x20) == 0) {
                            if ((keyState & ~previousKeys & 0x4000) != 0 && inMenu || (keyState & ~previousKeys & 0x20004) != 0 && savedIndex == 0 && showFood)
                                inMenu = false;
                        } else
                            startGame();
                    }
                    // The cursor animates one frame every 100 time units, independently of the
                    // sprite timer.
                    actionTimer -= (long) timerValue;
                    if (actionTimer <= 0L) {
                        cursorSprite.tick();
                        actionTimer = 100L;
                    }
                    drawOptions(smallFont, 1, 0);
                    break;
                default:
                    break;
                }
                if (fadeOut) {
                    // The panel starts closing on a new key press (or with no message, or when
                    // disabled), but only once stat animation is finished or not applicable.
                    if (((keyState & ~previousKeys) != 0 || messageText == "" || disabled)
                            && (selectionIndex == 4 || !playerReady || busy2 || messageText == "" || disabled)) {
                        fadeIn = false;
                        fadeTimer = 100;
                    }
                    if (!fadeIn) {
                        if (fadeLevel > 0) {
                            fadeTimer -= timerValue;
                            if (fadeTimer <= 0) {
                                // Closing from 34 goes 30, 26 … 2, -2, which takes nine 100-unit
                                // steps. fadeOut ends on the first call where fadeLevel is no
                                // longer positive.
                                fadeLevel -= 4;
                                fadeTimer = 100;
                            }
                            drawStatPanel(240 - fadeLevel);
                            return;
                        }
                        fadeOut = false;
                        return;
                    }
                    fadeTimer -= timerValue;
                    if (fadeTimer <= 0) {
                        // Opening is capped at 34 so the last step may be short (for example 32 to
                        // 34). The message and stats are drawn only once fully open.
                        fadeLevel = (byte) Math.min(fadeLevel + 4, 34);
                        fadeTimer = 100;
                    }
                    drawStatPanel(240 - fadeLevel);
                    if (fadeLevel >= 34) {
                        drawMessage();
                        return;
                    }
                }
            }
        } else if (width == 2) {
            menuVisible = true;
            fadeIn = true;
            showTimes = true;
            exitRequested2 = false;
            lateNight = false;
            confirmSent = false;
            readyChecked = false;
            busy2 = false;
            endFlag = false;
            finished = false;
            activeLevel = 0;
            savedIndex = 0;
            idleCounter = 0;
            selectionIndex = 0;
            firstFrame = true;
            // 80 arms tryPerform so its next call performs the activity setup.
            actionCounter = 80;
            actionTimer = 100L;
            fadeTimer = 100;
            selectionTimer = 300;
            deadlineTime = 0L;
            selectionOffset = 0;
            bonusCounter = 0;
            messageText = "";
            // Recomputed here because speedScale may have been left at 1 by a previous scene.
            frameTimer = (short) (12000 / (30 * speedScale));
            // The bar values at entry are snapshotted into savedStats; statDeltas starts at zero
            // for animateStats to use later.
            savedStats = new short[4];
            statDeltas = new short[4];
            for (byte j = 0; j < 4; j++)
                savedStats[j] = barValues[j];
            currentIndex = levelScript[0];
            // levelScript byte 0 selects the activity, and byte 1 equal to 1 means byte 2 names
            // the actor to use as activeSprite.
            if (levelScript[1] == 1)
                activeSprite = actors2[levelScript[2]];
            if (currentIndex == 3)
                for (byte j = 0; j < actors2.length; j++) {
                    if (actors2[j].spacing == 11) {
                        activeSprite = actors2[j];
                        break;
                    }
                }
            if ((currentIndex == 3) || (currentIndex == 27)) {
                // nextInt() % 2 is -1, 0 or 1, so the absolute value is a fair 0 or 1. The coin
                // decides whether stat 3 or stat 2 gets a hint for activities 3 and 27.
                byte rand = (byte) Math.abs(random.nextInt() % 2);
                if (rand == 0) {
                    hintAvailable3[3] = 5;
                    hintAvailable2[3] = 0;
                    hintAvailable3[27] = 9;
                    hintAvailable2[27] = 0;
                } else {
                    hintAvailable3[3] = 0;
                    hintAvailable2[3] = 6;
                    hintAvailable3[27] = 0;
                    hintAvailable2[27] = 8;
                }
            }
            sceneHandled = false;
            inputLocked2 = true;
            sceneStarted = true;
            // Recorded so teardown and tryPerform can tell when the scene started.
            startMinutes = currentMinutes();
            introPlayed = false;
        } else if (width == 3) {
            // Assets are released here only when the scene did not end through an exit request.
            if (!exitRequested2)
                releaseAssets();
            GameData.slots[GameData.slotIndex].setActive(false);
            active2 = false;
            GameData.slots[GameData.slotIndex].sprite.setFlag(1, false);
            setActorsHighlighted(false);
            activeSprite = null;
            savedStats = null;
            GameData.slots[GameData.slotIndex].reset();
            inputLocked2 = false;
            exitRequested = false;
            // Hard mode ends with the host's option 256 set, except for activity 2, which clears
            // it again; disabled is cleared unless this was activity 0.
            if (hardMode2) {
                displayHost.setOption(256, true);
                hardMode2 = false;
                if (currentIndex != 0)
                    disabled = false;
                if (currentIndex == 2)
                    displayHost.setOption(256, false);
                displayHost = null;
            }
            // passedMorning is set when a scene (other than activity 2) started before minute 360
            // and ended at or after it. For example, a start at 330 and an end at 400 sets it; a
            // start of exactly 0 never does.
            deadlineTime = currentMinutes();
            // an activity that started before 6:00 and ended after it
            if ((deadlineTime >= 360L) && (startMinutes < 360) && (startMinutes != 0) && (currentIndex != 2))
                GameData.passedMorning = true;
            else
                GameData.passedMorning = false;
            // finishRequested marks the end of cleanup and is raised last.
            cleanupScene();
            finishRequested = true;
        }
    }

    /**
     * Draws one stat label for each matching choiceMask value and reports whether stat animation
     * may run. It resets the idle count each call.
     */
    public final boolean checkButtonPresses() {
        idleCounter = 0;
        if (currentIndex == 19 && fileBuffer[currentIndex] >= 2)
            GameData.unlockedFlag = true;
        // Returning false with selectionIndex 4 keeps animateStats from changing any bar.
        if (fileBuffer[currentIndex] > 2) {
            messageText = formatLabel(393229L);
            selectionIndex = 4;
            return false;
        }
        if (disabled)
            return false;
        int held = 0;
        int cautious = 0;
        int aggressive = 0;
        int searching = 0;
        // For each choiceMask value, the stats are scanned for one whose delta equals it. Only the
        // hint table with that stat's number can fire, and the local flags stop a stat being drawn
        // twice in one call.
        for (byte j = 0; j < 4; j++) {
            for (byte k = 0; k < 4; k++) {
                if (statDeltas[k] == choiceMask[j]) {
                    if (hintAvailable1[currentIndex] != 0 && k == 1 && held == 0) {
                        drawStat(actionLabels[1], 1);
                        held = 1;
                        break;
                    }
                    if (hintAvailable0[currentIndex] != 0 && k == 0 && cautious == 0) {
                        drawStat(actionLabels[0], 0);
                        cautious = 1;
                        break;
                    }
                    if (hintAvailable3[currentIndex] != 0 && k == 3 && aggressive == 0) {
                        drawStat(actionLabels[3], 3);
                        aggressive = 1;
                        break;
                    }
                    if (hintAvailable2[currentIndex] != 0 && k == 2 && searching == 0) {
                        drawStat(actionLabels[2], 2);
                        searching = 1;
                        break;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Draws the result message box each frame. On the first frame where stats apply,
     * prepareStatChanges runs; after that, stat animation runs whenever checkButtonPresses allows
     * it.
     */
    public final void drawMessage() {
        if (messageText == "")
            return;
        int extraHeight = 0;
        if (languageCode.compareTo("BG") == 0 && messageText.compareTo(formatLabel(393227L)) == 0)
            extraHeight = 25;
        drawBox(4, 120, 202, 50 + extraHeight, 18568, 6724044);
        int offsetX = 0;
        int offsetY = 0;
        smallFont.drawWrappedText(graphics, messageText, 105, 112, 200, 150, 16, 1);
        drawOptions(smallFont, -1, 0);
        if (playerReady && !busy2) {
            if (firstFrame) {
                prepareStatChanges();
                firstFrame = false;
            }
            if (checkButtonPresses())
                animateStats();
            return;
        }
        // When stats do not apply (not ready or busy), scene flag 4 is raised instead, once per
        // scene.
        if (!introPlayed) {
            setSceneFlag(4, true);
            introPlayed = true;
        }
    }

    // moves the current stat one step towards its target every 300 ms
    public final void animateStats() {
        // The timer runs down every call, so the first step comes up to 300 units after the
        // previous one.
        selectionTimer -= timerValue;
        lastSelection = -10;
        if (selectionIndex == 4)
            return;
        short target = statDeltas[selectionIndex];
        // Each tick moves selectionOffset one step toward the stat's delta, then moves on to the
        // next stat. For example, a delta of 3 takes three ticks of change and a fourth to
        // advance. When menuVisible is false, each stat is skipped without change.
        if (selectionTimer <= 0) {
            if (selectionOffset < target && menuVisible)
                changeStat(1);
            else if (selectionOffset > target && menuVisible)
                changeStat(-1);
            else if (selectionIndex < 4) {
                selectionIndex++;
                selectionOffset = 0;
            }
            selectionTimer = 300;
        }
    }

    /**
     * Applies one step to the current bar through setStat and records the step in selectionOffset
     * so animateStats can stop at the target.
     */
    public final void changeStat(int step) {
        setStat(selectionIndex, barValues[selectionIndex] + step);
        selectionOffset += step;
        lastSelection = selectionIndex;
        if (!confirmSent && step > 0) {
            setSceneFlag(selectionIndex + 0, true);
            confirmSent = true;
        }
    }

    /**
     * Ends the scene before it starts when score2 plus this activity's combo cost is negative. For
     * example, 5 + (-8) = -3 sets the refusal message, an exit and the fade, and returns false.
     */
    public final boolean checkTimeLimit() {
        if (disabled)
            return true;
        if (score2 + comboCosts[currentIndex] < 0) {
            messageText = formatLabel(393227L);
            exitRequested2 = true;
            fadeOut = true;
            return false;
        }
        return true;
    }

    /**
     * Passes this activity's three cost-table entries to tryPerform, so it has the same
     * set-up-once then count-down behaviour.
     */
    public final boolean canAct() {
        return tryPerform(actionCostsB[currentIndex], actionCostsC[currentIndex], actionCostsA[currentIndex]);
    }

    /**
     * Sets up the activity and returns true only when actionCounter is 80. Every call decrements
     * the counter, so after setup it returns false, and callers use the falling count to time
     * sprite changes.
     */
    public final boolean tryPerform(int width, int entry, int level) {
        if (actionCounter == 80) {
            if (width != -1) {
                if (activeSprite.sheet == null)
                    activeSprite.reload();
                if (currentIndex == 27)
                    activeSprite.setFlag(32, true);
                activeSprite.setSequence(width);
            }
            // The slot takes state entry and its sprite is placed at this activity's rangeData
            // point; its earlier position is kept in savedX and savedY.
            GameData.slots[GameData.slotIndex].setState(entry);
            GameData.slots[GameData.slotIndex].sprite.posX = rangeData[currentIndex][0];
            GameData.slots[GameData.slotIndex].sprite.posY = rangeData[currentIndex][1];
            savedX = GameData.slots[GameData.slotIndex].posX;
            savedY = GameData.slots[GameData.slotIndex].posY;
            GameData.slots[GameData.slotIndex].posY = rangeData[currentIndex][0];
            GameData.slots[GameData.slotIndex].posY = rangeData[currentIndex][1];
            if (currentIndex == 14)
                updateActors(true);
            // Slots without option 16 use sequences shifted by 3 when in state 2.
            if (!GameData.slots[GameData.slotIndex].hasOption(16) && (entry == 2))
                level += 3;
            GameData.slots[GameData.slotIndex].sprite.setSequence(level);
            actionRunning = true;
            // The end time that the update phase compares deadline against is set here.
            deadlineTime = timeAt(0, 0, pathXs[currentIndex]);
            // A start strictly between 720 and 1439 on activity 2 marks a sleep begun after noon,
            // which phase 0 ends by deadline instead of by clock rollover.
            if ((startMinutes < 1439) && (startMinutes > 720) && (currentIndex == 2))
                lateNight = true;
            actionCounter--;
            GameData.slots[GameData.slotIndex].sprite.setFlag(1, false);
            if (hardMode2) {
                // The overlay mirrors the slot's current sprite: a loaded sprite when the slot
                // shows sprite2 or sprite3, otherwise a new sprite from the host. Its ids depend
                // on the host's option 16.
                if (GameData.slots[GameData.slotIndex].sprite == GameData.slots[GameData.slotIndex].sprite2) {
                    overlaySprite = new SpriteAnimation();
                    overlaySprite.loadData(5732, null, null, null, displayHost.kindFlags);
                } else if (GameData.slots[GameData.slotIndex].sprite == GameData.slots[GameData.slotIndex].sprite3) {
                    int[] ids = new int[] { displayHost.hasOption(16) ? 1049644 : 1050816, 5251484, 5252384 };
                    overlaySprite = new SpriteAnimation();
                    overlaySprite.loadData(1049400, ids, null, null, displayHost.kindFlags);
                } else
                    overlaySprite = displayHost.newSprite();
                overlaySprite.setFlag(1, false);
                overlaySprite.posX = areaData[currentIndex][0];
                overlaySprite.posY = areaData[currentIndex][1];
                switch (currentIndex) {
                case 4:
                case 5:
                case 11:
                case 15:
                case 16:
                case 18:
                    overlaySprite.setFlag(32, true);
                    break;
                default:
                    break;
                }
                if (currentIndex == 2) {
                    GameData.slots[GameData.slotIndex].sprite.posX += 2;
                    GameData.slots[GameData.slotIndex].sprite.posY -= 6;
                }
                // The overlay's sequence follows the host's option 16, not the slot's. For
                // example, with entry 2 and level 5, a slot without the option uses 8, and a host
                // with the option brings the overlay back to 5.
                if (displayHost.hasOption(16) && !GameData.slots[GameData.slotIndex].hasOption(16) && (entry == 2))
                    level -= 3;
                else if (!displayHost.hasOption(16) && GameData.slots[GameData.slotIndex].hasOption(16) && (entry == 2))
                    level += 3;
                if (currentIndex == 3)
                    overlaySprite.setSequence(7);
                else
                    overlaySprite.setSequence(level);
                if (displayHost.currentKind() == activeIndex)
                    displayHost.sprite.setFlag(1, true);
            }
            // Raises a per-activity scene flag once at setup: 12 for activity 2, 6 for 3, 7 for 18
            // and 20, and 8 for 25.
            switch (currentIndex) {
            case 2:
                setSceneFlag(12, true);
                break;
            case 3:
                setSceneFlag(6, true);
                break;
            case 18:
            case 20:
                setSceneFlag(7, true);
                break;
            case 25:
                setSceneFlag(8, true);
                break;
            default:
                break;
            }
            return true;
        }
        actionCounter--;
        return false;
    }
}
