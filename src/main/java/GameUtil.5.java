/*
 * Runs the options menu, the world day clock, the loading screen and the timed activity overlay as
 * phase-driven handlers of a state stack drawn on a Canvas. Each handler takes a phase (0 update,
 * 1 paint, 2 enter, 3 leave, 4 full redraw), its own stack index and a parameter array, and reads
 * input only when that index equals stateDepth. The world handler ticks the clock and, while it is
 * topmost, pushes the loading state. The activity handler first runs the state beneath it in every
 * update and paint, so the clock and background keep running under the overlay. Almost all state
 * is held in static fields shared by the handlers, and each enter phase is matched by a leave
 * phase that releases what it loaded or retained.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One Canvas instance drives the game loop and all screens, while most game data sits in static
 * fields that every state handler reads and writes directly.
 */
public final class GameUtil extends Canvas implements Runnable, CommandListener {
    private static boolean optionEnabled;
    /**
     * Key bitmask from the previous frame; keys & ~lastKeys gives only the keys that went down
     * this frame, which is how every handler here detects a single press.
     */
    public static int lastKeys;
    public static int keys;
    public static int keyCode;
    public static int keyRepeat;
    public static int frameCount;
    public static int[] keyBuffer = new int[16];
    private static long[] keyTimes;
    /**
     * Time elapsed since the last frame, in the same units as timer, tickCountdown and animTimer,
     * which are all reduced by it.
     */
    public static int frameDelta;
    public static boolean pauseRequested = false;
    private Graphics graphics;
    public static Random random = new Random();
    private static long lastTime = 0L;
    public Thread gameThread = null;
    private String statusText = null;
    /**
     * Stack of state ids, up to eight deep; stateDepth is compared against a handler's index to
     * tell whether that handler is topmost.
     */
    private static int[] stateStack = new int[8];
    private static int stateDepth = 0;
    /**
     * Indexed by statLevel; in activity type 0 the selected item's stat must reach this value, or
     * a message is shown instead of starting the target state.
     */
    public static byte[] statThresholds = {0, 30, 65, 125};
    public static short[] stepValues = {15, 17, 18, 19, 20, 21, 22};
    public static int[][][] animationData;
    public static byte[][] levelData;
    private static byte[] byteData;
    private static byte[] statIndexByItem;
    private static String[] names;
    private static byte[] flags;
    private static String[] labels;
    private static String[] messages;
    public static long timer;
    private static int selectedIndex;
    private static GameSprite extraFont;
    private static String[] texts;
    public static String[] strings;
    private static boolean fullRedraw;
    private static int stateTimer;
    private static GameSprite smallFont;
    public static boolean eventFlag;
    private static int[] counters;
    public static short[] activityDurations;
    public static byte[] statGains;
    public static byte[] statLosses;
    public static byte daysLeft;
    public static byte statLevel;
    private static boolean soundFlag;
    private static String message;
    public String menuTitle;
    public String[] menuItems;
    private static int savedOptionIndex = 0;
    private static boolean menuChanged;
    private static boolean optionsChanged = false;
    public Image backgroundImage;
    public GameSprite overlaySprite;
    private static GameSprite mapSprite;
    private static boolean clockStopped;
    private static boolean morningPending;
    private static boolean redrawPending;
    private static GameSprite worldSprite;
    public static int noticeTimer;
    private static boolean passedOut;
    private static boolean redrawNeeded;
    public static boolean dayResult;
    public static boolean inActivity;
    public static boolean lateNightCheck;
    public static boolean eveningCheck;
    public static boolean sleepMode;
    public static boolean forceTick;
    public int dayMinutes;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int tickCountdown;
    public static int loadTarget;
    public static int loadCounter;
    public static int loadPhase;
    public static int tileX;
    public static int tileY;
    private static boolean dialogShowing;
    private static boolean activityAllowed;
    private static boolean activityCancelled;
    private static boolean secondPass;
    private static boolean animating;
    private static boolean waitingDialog;
    private static boolean checkDone;
    private static boolean waitForKey;
    private static boolean activityFlag;
    private static boolean screenDimmed;
    private static boolean firstFrame;
    private static boolean endPending;
    private static byte activityType;
    private static byte activityStep;
    private static short activityProgress;
    private static short activityLength;
    private static short animTimer;
    private static short dialogStage;
    private static short elapsedTime;
    private static short[] statsBefore;
    private static short[] statChanges;
    private static int startMinutes;
    private static GameSprite activitySprite;
    private static long activityEndTime;
    private static String dialogText;
    private static GameSprite companionSprite;
    private static boolean activityDone;
    public static boolean activityAborted;
    public static boolean activityFinished;
    public static boolean activityStarted;
    public static short activityScore;
    public static byte[] activityAnimations;
    private static Actor companion;
    private static int targetIndex;
    /**
     * Nine rows of 38 bytes, replaced by a fresh zeroed array when the sleep activity rolls the
     * clock over to a new day.
     */
    private static byte[][] dayLog = new byte[9][38];
    private static int drawnIndex;
    public static boolean returnedToMap;
    public static boolean gameEnded;
    public static boolean withCompanion;
    public static boolean skipDialog;
    private static boolean loadFlag = false;
    public static boolean showResult;
    public static int selectedAction;
    private static int mapCursor;
    public static GameSprite[] sprites;
    public static byte[] activityParams;
    public static int originX;
    public static int originY;
    public static long clockTime;
    private static GameSprite titleFont;
    private static GameSprite textFont;
    /**
     * Four stat values, indexed 0 to 3; the late-night and evening pass-out rules lower stat 0 and
     * stat 1.
     */
    private static short[] stats;
    /**
     * Game speed multiplier kept in the range 1 to 6 by the options menu, and used as the divisor
     * of the clock tick interval.
     */
    private static byte gameSpeed;
    private static byte[] itemOwned;
    public static byte selectedItem;

    // State handlers: phase 0 updates, 1 paints, 2 enters, 3 leaves, 4 requests a full redraw.
    private void optionsState(int phase, int state, int[] params) {
        if (phase == 0) {
            // Input is read only while this handler is at the top of the stack.
            if (state == stateDepth) {
                int changed = 0;
                int selection;
                // handleMenuInput returns -1 when the menu is dismissed; the state is popped, but
                // the switch below still runs for the current row in this same frame.
                if ((selection = handleMenuInput(menuItems.length)) == -1) {
                    popState(true);
                }
                switch (selectedIndex) {
                    case 0:
                        // Any newly pressed key in this mask flips the option; the label is
                        // rebuilt and both flags are set so the row is repainted and the leave
                        // phase sees a change.
                        if ((keys & ~lastKeys & 0x2c8070) != 0) {
                            optionEnabled = !optionEnabled;
                            menuItems[0] = optionLabel();
                            menuChanged = true;
                            optionsChanged = true;
                        }
                        break;
                    case 1:
                        if ((keys & ~lastKeys & 0x80040) != 0) {
                            // Wraps upward: from speed 6 a press gives 7, which is reset to 1, so
                            // the value stays within 1 to 6.
                            if (++gameSpeed >= 7) {
                                gameSpeed = 1;
                            }
                            changed = 1;
                        } else if ((keys & ~lastKeys & 0x248030) != 0) {
                            // Wraps downward: from speed 1 a press gives 0, which is reset to 6.
                            if (--gameSpeed < 1) {
                                gameSpeed = 6;
                            }
                            changed = 1;
                        }
                        if (changed != 0) {
                            // The label is rebuilt from strings[14] and the new speed, so a speed
                            // of 4 shows strings[14] followed by " X 4".
                            menuItems[1] = new StringBuffer().append(strings[14]).append(" X ").append(gameSpeed).toString();
                            menuChanged = true;
                            optionsChanged = true;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
        } else {
            if (phase == 4) {
                // Resetting drawnIndex to -1 makes it differ from any valid selection, so the next
                // partial paint would also redraw the rows.
                fullRedraw = true;
                drawnIndex = -1;
                return;
            }
            if (phase == 1) {
                // Layout drawn over the background image when the state below this one is state 1.
                if (stateStack[stateDepth - 1] == 1) {
                    // A full redraw paints the background, the whole menu and the soft keys once;
                    // later frames only repaint the row area.
                    if (fullRedraw) {
                        GameSprite font = textFont;
                        if (stateStack[stateDepth - 1] == 1) {
                            graphics.drawImage(backgroundImage, 0, 0, 0);
                            font = textFont;
                        }
                        drawMenu(menuTitle, menuItems, selectedIndex, -1, 43, -1, 0, true);
                        drawSoftKeys(font, 1, 0);
                        fullRedraw = false;
                        return;
                    }
                    // Partial repaint: only when the cursor moved or a label changed, the menu row
                    // area is cleared and the items are redrawn, so idle frames draw nothing.
                    if (menuItems != null && (selectedIndex != drawnIndex || menuChanged)) {
                        graphics.setColor(16777215);
                        graphics.fillRect(9, 57, 110, 24);
                        drawMenuItems(menuItems, selectedIndex, true, true);
                        drawnIndex = selectedIndex;
                        menuChanged = false;
                        return;
                    }
                } else {
                    // Full-screen layout used when state 1 is not underneath: clear the whole 128
                    // by 128 area, draw the items, the title and a divider line.
                    if (fullRedraw) {
                        graphics.setClip(0, 0, 128, 128);
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 128, 128);
                        drawMenu("", menuItems, selectedIndex, 0, 0, 109, 20, true);
                        drawSoftKeys(textFont, 1, 0);
                        titleFont.drawText(graphics, menuTitle, 64, 26, 0, 1);
                        graphics.setColor(3368601);
                        graphics.drawLine(10, 27, 118, 27);
                        fullRedraw = false;
                        // The clip is left narrowed to the item area after a full redraw, so later
                        // partial repaints cannot draw outside it.
                        graphics.setClip(6, 37, 116, 62);
                        return;
                    }
                    if (menuItems != null && (selectedIndex != drawnIndex || menuChanged)) {
                        graphics.setColor(16777215);
                        graphics.fillRect(6, 36, 116, 62);
                        drawMenuItems(menuItems, selectedIndex, true, true);
                        drawnIndex = selectedIndex;
                        menuChanged = false;
                        return;
                    }
                }
            } else {
                if (phase == 2) {
                    // Enter builds both labels from the current values and restores the cursor to
                    // the row that was selected when the menu was last left.
                    menuTitle = strings[3];
                    menuItems = new String[]{optionLabel(), new StringBuffer().append(strings[14]).append(" X ").append(gameSpeed).toString()};
                    selectedIndex = savedOptionIndex;
                    drawnIndex = -1;
                    menuChanged = false;
                    fullRedraw = true;
                    return;
                }
                if (phase == 3) {
                    System.out.println(new StringBuffer().append("s_bSaveOptions: ").append(optionsChanged).toString());
                    if (optionsChanged) {
                        optionsChanged = false;
                    }
                    // Saving the cursor here is what lets the next enter phase reopen the menu on
                    // the same row.
                    savedOptionIndex = selectedIndex;
                }
            }
        }
    }

    /**
     * World state: on each update it counts down to the next clock tick and applies the
     * time-of-day rules for light effects, passing out and the morning transition; while topmost
     * it pushes state 9 on top of itself.
     */
    private void worldState(int phase, int state, int[] params) {
        if (phase == 0) {
            // A pause request pushes state 13 once, unless that state is already in the slot, and
            // then skips the clock for this frame.
            if (pauseRequested) {
                if (stateStack[stateDepth] != 13) {
                    pushState(13, params);
                }
                pauseRequested = false;
                return;
            }
            // clockStopped freezes the day clock; it is set while an activity runs and when the
            // player passes out.
            if (!clockStopped) {
                tickCountdown -= frameDelta;
                // A pending redraw is turned into redrawNeeded here, so it takes effect within the
                // same update as the clock.
                if (redrawPending) {
                    redrawPending = false;
                    redrawNeeded = true;
                }
                // forceTick makes the clock advance at once; the activity leave phase sets it so
                // the time is rechecked on the next update.
                if (tickCountdown < 0 || forceTick) {
                    // the clock runs faster at higher game speeds
                    tickCountdown += 3000 / gameSpeed;
                    advanceClock(0, 0, 1);
                    // Combines time fields 11 and 12 as field11 * 60 + field12; for example 2 and
                    // 30 give 150, which lies in the 120 to 719 window below.
                    dayMinutes = getTimeField(0L, 11) * 60 + getTimeField(0L, 12);
                    if (dayMinutes >= 120 && dayMinutes < 720) {
                        Actor.morningLight = true;
                        // The effect is created before it is used, because the next line reads
                        // effect.animation and would fail on null.
                        if (Actor.actors[Actor.playerIndex].effect == null) {
                            Actor.actors[Actor.playerIndex].createEffect(4);
                        }
                        if (Actor.actors[Actor.playerIndex].effect.animation != 0) {
                            Actor.actors[Actor.playerIndex].effect.setAnimation(0);
                        }
                    }
                    // Between 240 and 719 while the late-night check is armed, stat 0 drops by one
                    // and the player passes out: the clock stops, the game pauses and a notice
                    // shows for 2000. The flag is cleared so this happens only once until the
                    // sleep activity re-arms it.
                    if (dayMinutes >= 240 && dayMinutes < 720 && lateNightCheck) {
                        setStat(0, stats[0] - 1);
                        lateNightCheck = false;
                        passedOut = true;
                        clockStopped = true;
                        setPaused(true);
                        Actor.tired = true;
                        noticeTimer = 2000;
                    }
                    // The morning transition from 360 needs morningPending, and it is skipped
                    // after a pass-out, so a player who passed out does not move to the next day
                    // here.
                    if (dayMinutes >= 360 && dayMinutes < 720 && morningPending && !passedOut) {
                        morningPending = false;
                        Actor.morningLight = false;
                        // The new day is started and the state is changed to loading with
                        // loadTarget 0; showResult makes the loading screen first show the day
                        // result text.
                        newDay();
                        loadTarget = 0;
                        changeState(9, true, params);
                        showResult = true;
                    }
                    // In the 1200 to 1379 window with the evening check armed, the player effect
                    // is set to animation 1.
                    if (dayMinutes >= 1200 && dayMinutes < 1380 && eveningCheck) {
                        Actor.eveningLight = true;
                        if (Actor.actors[Actor.playerIndex].effect == null) {
                            Actor.actors[Actor.playerIndex].createEffect(4);
                        }
                        if (Actor.actors[Actor.playerIndex].effect.animation != 1) {
                            Actor.actors[Actor.playerIndex].effect.setAnimation(1);
                        }
                    } else if (dayMinutes < 1380 && dayMinutes > 120 || !eveningCheck) {
                        if (!passedOut) {
                            Actor.eveningLight = false;
                        }
                    } else {
                        // Reached only with the evening check armed and the time at 1380 or later,
                        // or at 120 or earlier; for example 1390 lands here. Stat 1 drops by two
                        // and the player passes out once.
                        setStat(1, stats[1] - 2);
                        eveningCheck = false;
                        passedOut = true;
                        clockStopped = true;
                        setPaused(true);
                        Actor.tired = true;
                        noticeTimer = 2000;
                    }
                }
                // Cleared after every unstopped update, so one forceTick causes exactly one
                // immediate tick.
                forceTick = false;
            }
            // The world state never stays topmost: it pushes state 9 as soon as it finds itself at
            // the top.
            if (state == stateDepth) {
                pushState(9, params);
                return;
            }
        } else if (phase == 1) {
            if (backgroundImage != null) {
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                graphics.drawImage(backgroundImage, 0, 0, 20);
                return;
            }
        } else {
            if (phase == 2) {
                // Entering arms the morning transition and loads sprites and resource group 7;
                // leaving below releases them and unloads group 7.
                morningPending = true;
                worldSprite = new GameSprite(6297960);
                overlaySprite = new GameSprite(6296568);
                clearInput();
                loadGroup(7);
                flushResources();
                worldSprite.x = 8;
                worldSprite.y = 128;
                worldSprite.setAnimation(0);
                overlaySprite.setAnimation(1);
                // The clip used by the paint phase starts as the full 128 by 128 screen.
                clipX = 0;
                clipY = 0;
                clipWidth = 128;
                clipHeight = 128;
                redrawPending = false;
                sleepMode = false;
                return;
            }
            if (phase == 3) {
                releaseBackground();
                // worldSprite, created by the enter phase, is released and set to null here.
                worldSprite.release();
                worldSprite = null;
                unloadGroup(7);
                flushResources();
            }
        }
    }

    /**
     * Loading screen: it loads chunks of loadTarget one per update until loadChunk reports
     * completion, then pops itself. When showResult is set, it first shows the day result text for
     * as long as timer stays positive.
     */
    private void loadingState(int phase, int state, int[] params) {
        if (phase == 0) {
            // timer counts down on every update, even when this state is not topmost, and it gates
            // the result text in the paint phase.
            timer -= frameDelta;
            if (state == stateDepth) {
                switch (loadPhase) {
                    // The first two updates only advance the phase, so the first chunk is loaded
                    // on the third update, after at least two frames have been painted.
                    case 0:
                        loadPhase++;
                        break;
                    case 1:
                        loadPhase++;
                        break;
                    case 2:
                        try {
                            // loadCounter is incremented before the call runs, so an exception
                            // still moves on to the next chunk on the next update instead of
                            // retrying the same one.
                            if (loadChunk(loadTarget, loadCounter++)) {
                                loadPhase++;
                            }
                            break;
                        } catch (Exception e) {
                            break;
                        }
                    default:
                        break;
                }
                refreshStatus();
                // Phase 3 means loadChunk returned true; the state pops itself, and its leave
                // phase then places the player.
                if (loadPhase == 3) {
                    popState(true);
                    return;
                }
            }
        } else if (phase == 1) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 128, 128);
            // The progress bar is shown once the result timer has run out, or at once when there
            // is no result to show.
            if (!showResult || timer <= 0L) {
                graphics.setColor(4812199);
                // Progress is loadCounter out of sprites.length + 3, or out of 25 before any
                // sprites exist; with 22 sprites the total is 25 either way.
                int total = sprites != null ? sprites.length + 3 : 25;
                drawProgress(loadCounter, total, getText(27), 14, 79);
                return;
            }
            if (showResult) {
                // Text 25 is shown when dayResult is true and text 26 otherwise.
                String text = getText(dayResult ? 25 : 26);
                textFont.drawText(graphics, text, 64, 64, 0, 1);
                Actor.actors[Actor.playerIndex].sprite.setFlag(1, true);
                return;
            }
        } else {
            if (phase == 2) {
                drawSoftKeys(textFont, -1, -1);
                releaseBackground();
                // Every actor except the player gets state bit 256 cleared before loading.
                for (int i = 0; i < Actor.actors.length; i++) {
                    if (i != Actor.playerIndex) {
                        Actor.actors[i].setState(256, false);
                    }
                }
                clearInput();
                // These five groups are retained for the whole load and released in the same order
                // by the leave phase; the two lists must stay matched.
                ResourceCache.retain(2);
                ResourceCache.retain(7);
                ResourceCache.retain(9);
                ResourceCache.retain(12);
                ResourceCache.retain(15);
                loadPhase = 0;
                loadCounter = 0;
                loadFlag = false;
                passedOut = false;
                // showResult gives the result text 2000 of display time before the progress bar
                // replaces it.
                if (showResult) {
                    timer = 2000L;
                    return;
                }
                return;
            }
            if (phase == 3) {
                returnedToMap = true;
                mapCursor = -1;
                // Tile coordinates are projected onto the screen: each tileX step moves 8 left and
                // 4 down, and each tileY step moves 8 right and 4 down. For example tileX 2 and
                // tileY 1 give originX - 8 and originY + 12.
                Actor.actors[Actor.playerIndex].x = originX - (tileX << 3) + (tileY << 3);
                Actor.actors[Actor.playerIndex].y = originY + (tileX << 2) + (tileY << 2);
                ResourceCache.release(2);
                ResourceCache.release(7);
                ResourceCache.release(9);
                ResourceCache.release(12);
                ResourceCache.release(15);
                clearInput();
            }
        }
    }

    /**
     * Activity overlay: every frame it runs the state below it first, then advances game time in
     * proportion to the activity's duration, and while topmost it dispatches on activityType until
     * finishActivity, the end marker or the dialog closes it. The enter phase snapshots the stats
     * and picks the sprite, and the leave phase applies the result and restores the player.
     */
    private void activityState(int phase, int state, int[] params) {
        if (phase == 0) {
            // Updating the state beneath first keeps the world handler running; since that handler
            // is not topmost, it ticks the clock but does not push a new state.
            runState(state - 1, stateStack[state - 1], 0, params);
            setPaused(true);
            // Game time advances each frame only while the activity is allowed, running, not
            // cancelled or ended, and clockTime is before activityEndTime.
            if (!activityFinished && activityAllowed && !activityCancelled && !activityAborted && !endPending && clockTime < activityEndTime) {
                // For a duration of 125 the call is addDuration(0, 0, 4, 60): 125 / 50 = 2,
                // doubled to 4, and the remainder 25 * 60 = 1500, doubled to 3000 and divided by
                // 50, gives 60.
                addDuration(0, 0, 2 * (activityDurations[activityType] / 50), 2 * (activityDurations[activityType] % 50 * 60) / 50);
            }
            if (state == stateDepth) {
                update: {
                    if (!activityFinished) {
                        clockStopped = true;
                        // canStartActivity is evaluated once per activity; checkDone keeps the
                        // answer in activityAllowed for the remaining frames.
                        if (!checkDone) {
                            activityAllowed = canStartActivity();
                            checkDone = true;
                        }
                        if (activityAllowed && !activityCancelled) {
                            switch (activityType) {
                                case 0:
                                    {
                                        byte threshold = statThresholds[statLevel];
                                        byte statIndex = statIndexByItem[selectedItem];
                                        // When the selected item is the target, is owned and its
                                        // stat is below the level threshold, a stat-specific
                                        // message is queued instead of entering state 12.
                                        if (activityParams[2] == selectedItem && stats[statIndex] < threshold && itemOwned[selectedItem] == 1) {
                                            queueMessage(524350 + statIndex, 0);
                                            showMessages();
                                            break update;
                                        }
                                        targetIndex = activityParams[2];
                                        pushState(12, params);
                                        break update;
                                    }
                                case 2:
                                    {
                                        // The sequence is played with length 3 and step 1 when
                                        // alone, or with length 1 and step 10 when a companion is
                                        // present.
                                        int sequenceLength = 3;
                                        int sequenceStep = 1;
                                        if (withCompanion) {
                                            sequenceLength = 1;
                                            sequenceStep = 10;
                                        }
                                        if (!playSequence(-1, sequenceLength, sequenceStep)) {
                                            if (!secondPass) {
                                                sleepMode = true;
                                                if (withCompanion && activityProgress == 72) {
                                                    screenDimmed = true;
                                                }
                                                // While the sequence is not running, every frame
                                                // advances the clock by a further 9 until the
                                                // combined time fields reach 720.
                                                advanceClock(0, 0, 9);
                                                if (getTimeField(0L, 11) * 60 + getTimeField(0L, 12) >= 720) {
                                                    // At 720 or later the clock is set to 12 and 0, so
                                                    // the time becomes exactly 720. The day is then
                                                    // rolled over: the night checks are re-armed, the
                                                    // log is cleared, daysLeft decreases and state 27 is
                                                    // pushed with {1, 0}.
                                                    setClock((short) 12, (short) 0);
                                                    finishActivity();
                                                    dialogText = "";
                                                    morningPending = true;
                                                    screenDimmed = false;
                                                    Actor.tired = false;
                                                    lateNightCheck = true;
                                                    eveningCheck = true;
                                                    newDay();
                                                    dayLog = new byte[9][38];
                                                    daysLeft--;
                                                    Actor.morningLight = false;
                                                    pushState(27, new int[]{1, 0});
                                                }
                                            } else {
                                                if (withCompanion && activityProgress == 72) {
                                                    screenDimmed = true;
                                                }
                                                if (clockTime >= activityEndTime) {
                                                    finishActivity();
                                                    screenDimmed = false;
                                                    dialogText = "";
                                                }
                                            }
                                        }
                                        break update;
                                    }
                                // These types have no per-frame behaviour; they leave the switch
                                // and end once the dialog is idle and the end time is reached.
                                case 3:
                                case 7:
                                case 8:
                                case 9:
                                case 12:
                                case 14:
                                case 16:
                                case 18:
                                case 19:
                                case 23:
                                    break;
                                case 4:
                                case 5:
                                case 13:
                                case 17:
                                    // These types also turn off the evening check, so the evening
                                    // pass-out rule cannot fire while they run, and then end like
                                    // the plain types.
                                    eveningCheck = false;
                                    Actor.eveningLight = false;
                                    break;
                                case 10:
                                    // When the dialog is idle the scene is toggled on at progress
                                    // 72 and off at 62. While the dialog is busy, waitingDialog is
                                    // set only when no companion is present.
                                    if (!isDialogBusy()) {
                                        waitingDialog = true;
                                        if (activityProgress == 72) {
                                            toggleScene(true);
                                        } else if (activityProgress == 62) {
                                            toggleScene(false);
                                        }
                                        if (clockTime >= activityEndTime) {
                                            finishActivity();
                                        }
                                        break update;
                                    }
                                    if (!withCompanion) {
                                        waitingDialog = true;
                                    }
                                    break update;
                                case 11:
                                    if (!checkEvent(0) && !isDialogBusy() && clockTime >= activityEndTime) {
                                        finishActivity();
                                    }
                                    break update;
                                case 15:
                                    // Each of the four stats below 45 queues its own message; if
                                    // any were queued the messages are shown and the activity does
                                    // not finish in this frame.
                                    if (!checkEvent(1)) {
                                        int lowStat = 0;
                                        for (int i = 0; i < 4; i++) {
                                            if (stats[i] < 45) {
                                                queueMessage(524354 + i, 0);
                                                lowStat = 1;
                                            }
                                        }
                                        if (lowStat != 0) {
                                            showMessages();
                                        } else if (!isDialogBusy() && clockTime >= activityEndTime) {
                                            finishActivity();
                                        }
                                    }
                                    break update;
                                case 20:
                                    if (!isDialogBusy()) {
                                        // Progress 8 and 72 switch the activity animation and the
                                        // player's flag 1; at any other progress the activity ends
                                        // once the end time is reached.
                                        switch (activityProgress) {
                                            case 8:
                                                activitySprite.setAnimation(0);
                                                Actor.actors[Actor.playerIndex].sprite.setFlag(1, false);
                                                break;
                                            case 72:
                                                activitySprite.setAnimation(1);
                                                Actor.actors[Actor.playerIndex].sprite.setFlag(1, true);
                                                break;
                                            default:
                                                if (clockTime >= activityEndTime) {
                                                    finishActivity();
                                                }
                                                break;
                                        }
                                    }
                                    break update;
                                case 21:
                                    if (!isDialogBusy() && activityProgress == 55) {
                                        Actor.actors[Actor.playerIndex].sprite.setAnimation(10);
                                        byte animation;
                                        // An entry of -1 in activityAnimations means the activity
                                        // sprite keeps its current animation.
                                        if ((animation = activityAnimations[activityType]) != -1) {
                                            activitySprite.setAnimation(animation);
                                        }
                                    }
                                    if (clockTime >= activityEndTime) {
                                        finishActivity();
                                    }
                                    break update;
                                case 22:
                                    if (!checkEvent(2) && !isDialogBusy() && clockTime >= activityEndTime) {
                                        finishActivity();
                                    }
                                    break update;
                                case 24:
                                case 25:
                                    if (!isDialogBusy()) {
                                        // Type 25 uses animations 2 and 3 where type 24 uses 0 and
                                        // 1. Flag 1 is set on the player and the companion at
                                        // progress 72 and cleared again when the activity ends.
                                        if (activityProgress == 72) {
                                            Actor.actors[Actor.playerIndex].sprite.setFlag(1, true);
                                            if (withCompanion) {
                                                companionSprite.setFlag(1, true);
                                            }
                                            activitySprite.setAnimation(activityType == 25 ? 2 : 0);
                                            break update;
                                        }
                                        if (activityProgress == 20) {
                                            activitySprite.setAnimation(activityType == 25 ? 3 : 1);
                                            break update;
                                        }
                                        if (clockTime >= activityEndTime) {
                                            Actor.actors[Actor.playerIndex].sprite.setFlag(1, false);
                                            if (withCompanion) {
                                                companionSprite.setFlag(1, false);
                                            }
                                            finishActivity();
                                        }
                                        break update;
                                    }
                                    waitingDialog = true;
                                    break update;
                                case 26:
                                    // Type 26 ends the game and marks the activity finished, so
                                    // the next update takes the finished path.
                                    gameEnded = true;
                                    activityFinished = true;
                                    break update;
                                default:
                                    break update;
                            }
                            // Shared ending for the types that broke out of the switch: they
                            // finish once no dialog is running and the end time is reached.
                            if (!isDialogBusy() && clockTime >= activityEndTime) {
                                finishActivity();
                            }
                        }
                    } else if (endPending) {
                        finishActivity();
                        dialogText = "";
                        endPending = false;
                    } else if (!dialogShowing) {
                        // After the dialog closes, a further target from findNext(0) pushes state
                        // 12 again; otherwise the overlay pops itself.
                        if (findNext(0) != -1) {
                            targetIndex = 0;
                            pushState(12, params);
                            return;
                        }
                        popState(true);
                    }
                }
                // animateActivity runs only in frames that do not end early above, for example
                // ones that pushed or popped a state.
                if (animating) {
                    animateActivity();
                    return;
                }
            }
        } else if (phase == 1) {
            runState(state - 1, stateStack[state - 1], 1, params);
            // The dim screen covers everything painted by the state below and shows only the
            // ellipsis text.
            if (screenDimmed) {
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 128, 128);
                textFont.drawText(graphics, ". . .", 56, 64, 0, 20);
            } else if (animating) {
                // The player sprite steps one frame every 150 time units, however fast frames
                // arrive; the companion sprite is stepped every frame.
                animTimer -= frameDelta;
                if (animTimer <= 0) {
                    animTimer = 150;
                    Actor.actors[Actor.playerIndex].sprite.update();
                }
                if (withCompanion) {
                    companionSprite.update();
                    companionSprite.draw(graphics);
                }
                if (activityType == 3) {
                    // Draws only the first sprite of kind 10, the same one that the enter phase
                    // chooses as the sprite for type 3.
                    for (byte i = 0; i < sprites.length; i++) {
                        if (sprites[i].kind == 10) {
                            sprites[i].draw(graphics);
                            break;
                        }
                    }
                }
            }
            if (state == stateDepth && dialogShowing) {
                // The dialog stops waiting when a key is newly pressed, the text has been cleared
                // or skipDialog is set, and also one of these holds: dialog stage 4, the activity
                // was not allowed or was cancelled, the text is clear, or skipDialog.
                if (((keys & ~lastKeys) != 0 || dialogText == "" || skipDialog) && (dialogStage == 4 || !activityAllowed || activityCancelled || dialogText == "" || skipDialog)) {
                    waitForKey = false;
                }
                if (waitForKey) {
                    advanceDialog(0);
                    showDialog();
                    return;
                }
                // Once the wait ends, dialogShowing drops, which lets the update phase pick the
                // next target or pop the overlay.
                dialogShowing = false;
                return;
            }
        } else {
            if (phase == 2) {
                activityStarted = true;
                waitForKey = true;
                activityFinished = false;
                secondPass = false;
                activityFlag = false;
                checkDone = false;
                activityCancelled = false;
                activityAborted = false;
                endPending = false;
                elapsedTime = 0;
                dialogStage = 0;
                firstFrame = true;
                // Progress starts at 80; the type handlers react only when it equals specific
                // values such as 72, 62, 55, 20 or 8.
                activityProgress = 80;
                timer = 100L;
                activityLength = 100;
                activityEndTime = 0L;
                activityStep = 0;
                activityScore = 0;
                dialogText = "";
                animTimer = 150;
                // The four stats are copied at entry, so the values from before the activity stay
                // available until the leave phase clears the array.
                statsBefore = new short[4];
                statChanges = new short[4];
                for (byte i = 0; i < 4; i++) {
                    statsBefore[i] = stats[i];
                }
                activityType = activityParams[0];
                // activityParams[1] equal to 1 means activityParams[2] is a sprite index; for type
                // 3 the first sprite of kind 10 then replaces that choice.
                if (activityParams[1] == 1) {
                    activitySprite = sprites[activityParams[2]];
                }
                if (activityType == 3) {
                    for (byte i = 0; i < sprites.length; i++) {
                        if (sprites[i].kind == 10) {
                            activitySprite = sprites[i];
                            break;
                        }
                    }
                }
                if (activityType == 3 || activityType == 25) {
                    byte coin;
                    // The coin is 0 or 1 with even odds. On 0 types 3 and 25 only gain (5 and 9);
                    // on 1 they only lose (6 and 8).
                    if ((coin = (byte) Math.abs(random.nextInt() % 2)) == 0) {
                        statGains[3] = 5;
                        statLosses[3] = 0;
                        statGains[25] = 9;
                        statLosses[25] = 0;
                    } else {
                        statGains[3] = 0;
                        statLosses[3] = 6;
                        statGains[25] = 0;
                        statLosses[25] = 8;
                    }
                }
                redrawPending = false;
                inActivity = true;
                redrawNeeded = true;
                refreshStatus();
                activityDone = false;
                // The start time is kept so the leave phase can tell whether the activity ran past
                // 360.
                startMinutes = getMinutes();
                drawSoftKeys(textFont, -1, -1);
                return;
            }
            if (phase == 3) {
                // A result is applied only when the activity did not end through the finished
                // path.
                if (!activityFinished) {
                    applyActivityResult();
                }
                Actor.actors[Actor.playerIndex].setActive(false);
                clockStopped = false;
                Actor.actors[Actor.playerIndex].sprite.setFlag(1, false);
                setPaused(false);
                activitySprite = null;
                statsBefore = null;
                inActivity = false;
                sleepMode = false;
                // Leaving restores the companion's state bit 256. Type 2 clears that bit again,
                // and skipDialog is kept only for type 0.
                if (withCompanion) {
                    companion.setState(256, true);
                    withCompanion = false;
                    if (activityType != 0) {
                        skipDialog = false;
                    }
                    if (activityType == 2) {
                        companion.setState(256, false);
                    }
                    companion = null;
                }
                refreshStatus();
                selectedAction = -1;
                activityEndTime = getMinutes();
                // The player becomes tired when the activity ended at 360 or later after starting
                // above 0 and below 360, and was not type 2. For example a start of 300 and an end
                // of 370 sets tired.
                if (activityEndTime >= 360L && startMinutes < 360 && startMinutes != 0 && activityType != 2) {
                    Actor.tired = true;
                } else {
                    Actor.tired = false;
                }
                clearInput();
                // Forces one world clock tick on the next update, so the time-of-day rules are
                // checked straight after the activity.
                forceTick = true;
            }
        }
    }
}
