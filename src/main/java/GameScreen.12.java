/*
 * Drives a timed script of game events kept entirely in static tables. runAllQueued walks a queue
 * of dated events. runQueued checks each due entry against bars, levels, flags and step results
 * before firing its effect. Effects go out through two further tables: a bounded pending list of
 * target, argument and data, and a bounded list of step rows. Each step row's state carries a mask
 * and a result slot that later events poll. Most events remove themselves and schedule the next
 * link of a chain such as 9, 10, 11, 12, 14, 26, so progress order lives in the queued entries.
 * The counts eventCount, pendingSize and bonusCount must stay in step with their arrays.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Event methods are static and reach the object only through the static instance field, which must
 * be set before an event of code 3 fires because that case calls instance.countChar.
 */
public final class GameScreen extends Canvas implements Runnable {
    public static GameScreen instance;
    public static int counter;
    public static int frameCount;
    public static int bonusPoints;
    private static int tickCount;
    public Image backgroundImage;

    public static int frameDelta = 0;
    public static boolean pauseRequested = false;
    /**
     * levelProgress[modeIndex] is compared with 11 and 12 by events 30, 35 and 43; while it equals
     * 12, every due reminder of code 30 is held in the queue instead of being consumed.
     */
    private static int[] levelProgress = new int[8];
    private static int modeIndex = 0;
    /**
     * levelLimits, scoreThresholds, choiceTable and flagOffsets are all indexed by chapter, so
     * chapter has to stay within 0..3; for example chapter 2 gives threshold 65, first-stage mask
     * 1 and second-stage mask 4.
     */
    public static byte[] levelLimits = { 0, 30, 65, 125 };
    public static byte[] scoreThresholds = { 0, 30, 65, 125 };
    public static byte[] choiceTable = { 0, 0, 1, 2 };
    public static byte[] flagOffsets={ 0,3,4,5 };

    public static int[][][] itemStats;
    public static String[] itemNames2;
    private static byte[] dataY;
    private static String[] descriptions2;
    private static String[] buttonLabels2;
    private static byte[] animData;
    private static String[] actionLabels ;
    private static boolean active;
    private static boolean dirtyFlag;
    private static String currentText,currentText2;
    public static byte[] hintAvailable0,hintAvailable3;
    public static short[][] areaData;
    public static byte attempts;
    public static byte chapter;
    private static String fileName;
    private static String nameText;
    private static SpriteAnimation currentScene;
    private static short historyIndex2;
    public String playerName;
    public SpriteAnimation backWidget;
    private static byte currentIndex;
    public static boolean exitRequested2;
    public static short bonusCounter;
    private static SpriteAnimation cardSprite;
    private static int stageNo;
    private static int activeIndex2;
    private static short answer;
    public static boolean disabled;
    /**
     * While set, runQueued lets only codes 0 and 39 to 43 through; every other due event stays
     * queued untouched.
     */
    private static boolean autoPlay=false;
    private static int actionStep;
    private static boolean autoMode;
    private static boolean branchTaken=false;
    public static byte[] levelScript;

    public static int activeIndex;
    /**
     * The time value queued events are compared with: an event fires only once deadline reaches
     * its queuedTimes entry, and addStep stamps each new step with it.
     */
    public static long deadline;
    /**
     * queuedEvents[i] holds the event code in slot 0 followed by the data given to scheduleEvent,
     * so data[k] becomes entry[k+1]; queuedTimes[i] is its due time. Queue order is not kept,
     * because removal swaps in the last entry.
     */
    private static short[][] queuedEvents;
    private static long[] queuedTimes;
    private static int eventCount;
    /**
     * Completion flags, indexed by the same numbers used as step masks; reminder events of code 30
     * only open their step while their flag is still 0.
     */
    private static byte[] doneFlags;
    private static short[] barValues;
    private static short score2;
    private static byte[] flags2;
    private static byte[] hpValues;
    private static byte[] flagValues;
    private static byte keyValue;
    /**
     * Parallel arrays of the pending list, capped at 40 entries by queuePending; pendingCodes
     * holds the target narrowed to a byte and pendingArgs the argument cut to 16 bits.
     */
    public static short[] pendingCodes;
    public static short[] pendingArgs;
    public static short[][] pendingData;
    public static int pendingSize;
    public static boolean ended;

    public static byte activeSlot2;
    public static byte charmLevel;
    public static byte mood;
    /**
     * Step table of up to 30 rows: entryRecords[i] is {arg, target, data...}, entryStates[i] is
     * {state, ignore value, result, mask} and entryDates[i] the deadline when the row was added. A
     * result of -1 means not yet answered, and a mask of -1 means the row is never cancelled by
     * mask.
     */
    public static short[][] entryRecords;
    public static short[][] entryStates;
    public static long[] entryDates;
    public static int bonusCount;

    /**
     * Fires one queued event if it is due. Every scheduleEvent call here passes at least two data
     * values, so reading entry[1] and entry[2] as a1 and a2 stays in bounds; cases reading
     * entry[3] or beyond rely on the payload their scheduler built. Most cases call
     * removeScheduled(idx) only once their condition holds and otherwise leave the entry to be
     * polled again on the next pass.
     */
    public static final void runQueued(int idx) {
        if (eventCount == 0) return;
        short[] entry = queuedEvents[idx];
        short code = entry[0];
        short a1 = entry[1];
        short a2 = entry[2];

        // Not yet due; the entry stays queued unchanged.
        if (deadline < queuedTimes[idx]) return;

        // Effects that should run even in auto mode
        switch (code) {
            case 0:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
                break;
            default:
                // Only this gate depends on autoPlay; the due-time test above applies to every
                // code.
                if (autoPlay) return;
                break;
        }

        switch (code) {
            case 0: {
                // Fires for actor a2 once both its level and its bar reach animData[seq] and it is
                // current, then re-adds itself with seq + 1, so the thresholds in animData are
                // walked one per pass until the last index.
                short seq = entry[3];
                byte req = animData[seq];
                byte idxVal = hpValues[a2];
                if (idxVal < req || barValues[dataY[a2]] < req || !isCurrent(a2)) break;
                removeScheduled(idx);
                queueCode(seq + 0, a2);
                boolean isLast = seq >= animData.length - 1;
                if (!isLast) {
                    scheduleEvent(0, deadline, new short[] { -2, a2, (short)(seq + 1) });
                }
                break;
            }
            case 2: {
                // a1 & 0xFFFF turns a negative short id into its unsigned 16-bit value before it
                // reaches showPrompt.
                if (countIdleRows() == 0) {
                    removeScheduled(idx);
                    doneFlags[0] = 1;
                    if (a1 != -1) showPrompt(a1 & 0xFFFF);
                }
                break;
            }
            case 3: {
                if (countIdleRows() == 0) {
                    removeScheduled(idx);
                    short[] extra = new short[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
                    // Uses addStep with a1 as the ignore value when the text for a1 holds at least
                    // two characters of code 92, and a plain step otherwise; either way the step
                    // carries fourteen 1s as data.
                    if (instance.countChar(getStringById(a1), 92) >= 2) {
                        addStep(a1, keyValue, a1, -1, extra);
                    } else {
                        scheduleWithArgs(a1, keyValue, extra);
                    }
                    // Chains through consecutive ids: with a1 = 215 the next entry carries 216,
                    // which runs and then ends the chain.
                    boolean done = a1 >= 216;
                    if (!done) {
                        scheduleEvent(3, deadline, new short[] { (short)(a1 + 1), (short)keyValue });
                    }
                }
                break;
            }
            case 5: {
                // Never removes itself, so every pass on which countIdleRows() is 0 raises levels
                // 1 to 8 by one again.
                if (countIdleRows() == 0) {
                    flags2[2] = 1;
                    for (int i = 1; i < 9; i++) {
                        setLevel(i, hpValues[i] + 1);
                    }
                }
                break;
            }
            case 6: {
                removeScheduled(idx);
                scheduleStep(a1, a2);
                break;
            }
            case 7: {
                removeScheduled(idx);
                setActorsHighlighted(true);
                queueCode(a1, a2);
                levelScript = new byte[] { 0, 0, 0 };
                GameData.actors[GameData.current].setState(3);
                break;
            }
            case 8: {
                // Never removed; once the bar at index 4 reaches entry[3], ended is set and the
                // threshold stored in the entry itself is raised until it passes the bar. Steps
                // are 14 while the bar is in 96..106, 15 from 110 and 12 otherwise. Example: bar
                // 100 with threshold 90 gives 104 after one step; bar 115 with threshold 100 gives
                // 115, then 130, since an equal threshold still counts as reached.
                int scoreVal = barValues[4];
                if (scoreVal >= entry[3]) {
                    ended = true;
                    do {
                        if (scoreVal - entry[3] >= 0) {
                            if (scoreVal >= 96 && scoreVal < 107) {
                                entry[3] = (short)(entry[3] + 14);
                                scoreVal = barValues[4];
                                continue;
                            }
                            int inc = scoreVal >= 110 ? 15 : 12;
                            entry[3] = (short)(entry[3] + inc);
                            scoreVal = barValues[4];
                            continue;
                        }
                        break;
                    } while (true);
                }
                break;
            }
            case 9: {
                removeScheduled(idx);
                // Adds a step and then watches it: bonusCount - 1 is the row just added, passed as
                // entry[3] to event 10.
                addStep(524314 + chapter - 1, keyValue, 524316, -1, null);
                scheduleEvent(10, deadline, new short[] { -2, -1, (short)(bonusCount - 1) });
                break;
            }
            case 10: {
                // Waits until a result is written into that step row; the result t then picks the
                // script offset in event 11.
                int t = (entryStates[entry[3]][2]);
                if (t != -1) {
                    removeScheduled(idx);
                    scheduleEvent(11, deadline, new short[] { -1, -1, (short)t });
                }
                break;
            }
            case 11: {
                short a3 = entry[3];
                removeScheduled(idx);
                int type = choiceTable[chapter];
                int script;
                if (chapter == 3) {
                    // Addition binds before &, so this is (524321 + a3) & 0xFFFF, the low 16 bits
                    // of the offset id.
                    script = 524321 + a3 & 0xFFFF;
                } else {
                    script = 524317 + a3 & 0xFFFF;
                }
                // type serves both as the step mask and as the doneFlags index the reminders below
                // check, so event 12 setting doneFlags[type] silences whichever reminders are
                // still queued.
                replaceStep(script, keyValue, type, new short[] { (short)levelLimits[chapter] });
                autoMode = true;
                actionStep = 0;
                scheduleEvent(12, deadline, new short[] { -1, -1, a3 });
                long timeH0 = timeAt(0, 12, 0);
                // Each code-30 reminder becomes entry {30, script, -1, type, a3, limit}; event 30
                // passes entry[4..], that is {a3, limit}, as step data only while doneFlags[type]
                // is 0.
                scheduleEvent(30, timeH0, new short[] { 37, -1, (short)type, a3, (short)levelLimits[chapter] });
                long timeH1 = timeAt(1, 0, 0);
                scheduleEvent(30, timeH1, new short[] { 37, -1, (short)type, a3, (short)levelLimits[chapter] });
                long timeH2 = timeAt(1, 12, 0);
                scheduleEvent(30, timeH2, new short[] { 38, -1, (short)type, a3, (short)levelLimits[chapter] });
                long timeH3 = timeAt(2, 0, 0);
                scheduleEvent(30, timeH3, new short[] { 38, -1, (short)type, a3, (short)levelLimits[chapter] });
                long timeH4 = timeAt(2, 12, 0);
                scheduleEvent(30, timeH4, new short[] { 39, -1, (short)type, a3, (short)levelLimits[chapter] });
                long timeH5 = timeAt(3, 0, 0);
                scheduleEvent(30, timeH5, new short[] { 39, -1, (short)type, a3, (short)levelLimits[chapter] });
                long timeH20 = timeAt(4, 0, 0);
                scheduleEvent(31, timeH20, new short[] { 43, -1, (short)type });
                break;
            }
            case 12: {
                short a3 = entry[3];
                // Repeats the pattern of event 11 one stage on: doneFlags[choiceTable[chapter]]
                // closes the earlier reminders, and flagOffsets[chapter] becomes the mask and flag
                // for the new step and reminders 47 to 49. For chapter 1 this closes flag 0 and
                // opens flag 3.
                if (barValues[a3] >= scoreThresholds[chapter]) {
                    removeScheduled(idx);
                    int slot = findSlot(a3);
                    activeSlot2 = (byte)slot;
                    int typeCode = choiceTable[chapter];
                    doneFlags[typeCode] = (byte)1;
                    int code2 = 524328 + chapter - 1;
                    if (code2 != -1) {
                        int tag = 524328 + chapter - 1 & 0xFFFF;
                        showPrompt(tag);
                    }
                    // flagValues makes the two slot codes fire only once per slot, here and in
                    // event 45.
                    if (flagValues[slot] != 1) {
                        flagValues[slot] = 1;
                        queueCode(524450 + slot - 1, activeSlot2);
                        queueCode(524475, activeSlot2);
                    }
                    short typeCode2 = (short) flagOffsets[chapter];
                    replaceStep(524332 + chapter - 1, keyValue, typeCode2, new short[] { (short)slot, (short)slot, (short)slot, (short)scoreThresholds[chapter], (short)slot });
                    scheduleEvent(14, deadline, new short[] { -1, -1, (short)slot });
                    scheduleEvent(30, timeAt(0, 12, 0), new short[] { 47, -1, (short)typeCode2, (short)slot, (short)scoreThresholds[chapter] });
                    scheduleEvent(30, timeAt(1, 0, 0), new short[] { 47, -1, (short)typeCode2, (short)slot, (short)scoreThresholds[chapter] });
                    scheduleEvent(30, timeAt(1, 12, 0), new short[] { 48, -1, (short)typeCode2, (short)slot, (short)scoreThresholds[chapter] });
                    scheduleEvent(30, timeAt(2, 0, 0), new short[] { 48, -1, (short)typeCode2, (short)slot, (short)scoreThresholds[chapter] });
                    scheduleEvent(30, timeAt(2, 12, 0), new short[] { 49, -1, (short)typeCode2, (short)slot, (short)scoreThresholds[chapter] });
                    scheduleEvent(30, timeAt(3, 0, 0), new short[] { 49, -1, (short)typeCode2, (short)slot, (short)scoreThresholds[chapter] });
                    scheduleEvent(31, timeAt(4, 0, 0), new short[] { 51, -1, (short)typeCode2 });
                }
                break;
            }
            case 14: {
                short a3 = entry[3];
                // Sets the flag the event 12 reminders check, resets charmLevel and mood for the
                // next round, and before chapter 3 schedules event 26, which calls loadChapter.
                if (hpValues[a3] >= scoreThresholds[chapter] && countIdleRows() == 0) {
                    removeScheduled(idx);
                    short typeCode = (short) flagOffsets[chapter];
                    doneFlags[typeCode] = (byte)1;
                    showPrompt(50);
                    charmLevel = 0;
                    mood = 0;
                    if (chapter < 3) {
                        long timeH2 = timeAt(0, 0, 2);
                        scheduleEvent(26, timeH2, new short[] { -1, -1 });
                    }
                }
                break;
            }
            case 17: {
                removeScheduled(idx);
                // Opens the step with mask 6 and hands over to event 18, which waits until bars 0
                // to 3 all reach 45.
                replaceStep(524341, a2, 6, null);
                scheduleEvent(18, deadline, new short[] { -1, -1 });
                break;
            }
            case 18: {
                boolean ok1 = barValues[1] >= 45;
                boolean ok2 = barValues[3] >= 45;
                boolean ok3 = barValues[2] >= 45;
                boolean ok4 = barValues[0] >= 45;
                if (ok1 && ok2 && ok3 && ok4 && countIdleRows() == 0) {
                    removeScheduled(idx);
                    // After flag 6 is set, chapter rises by one and event 9 restarts the 9, 10, 11
                    // chain for the new chapter value.
                    doneFlags[(6)] = 1;
                    showPrompt(54);
                    flags2[1] = 1;
                    chapter++;
                    long timeH = timeAt(0, 0, 10);
                    scheduleEvent(9, timeH, new short[] { -1, -1 });
                }
                break;
            }
            case 19: {
                removeScheduled(idx);
                replaceStep(524343, a2, 7, null);
                scheduleEvent(20, deadline, new short[] { -1, -1 });
                break;
            }
            case 20: {
                boolean allReady = true;
                // Every level from 1 to 8 must be at least 48; one lower level ends the loop and
                // leaves the event queued.
                for (int i = 1; i < 9; i++) {
                    if (hpValues[i] < 48) {
                        allReady = false;
                        break;
                    }
                }
                if (allReady && countIdleRows() == 0) {
                    removeScheduled(idx);
                    doneFlags[7] = 1;
                    showPrompt(56);
                    flags2[2] = 1;
                    chapter++;
                    long timeH = timeAt(0, 0, 10);
                    scheduleEvent(9, timeH, new short[] { -1, -1 });
                }
                break;
            }
            case 21: {
                removeScheduled(idx);
                // Script and step ids are offset by activeSlot2 - 1, so slot 1 uses the base id
                // itself.
                int script = chapter == 1 ? 524402 : 524426;
                addStep(script + activeSlot2 - 1, activeSlot2, 524409, -1, null);
                scheduleEvent(22, deadline, new short[] { -2, -1, (short)(bonusCount - 1) });
                break;
            }
            case 22: {
                int t = (entryStates[entry[3]][2]);
                if (t != -1) {
                    removeScheduled(idx);
                    int script;
                    if (chapter == 1) {
                        // Result 0 picks one script base and any other result the second one, per
                        // chapter; the slot then loses 20 levels, and chapters 1 and 2 continue
                        // with events 17 and 19, while other chapters end the chain here.
                        script = t == 0 ? 524410 : 524418;
                    } else {
                        script = t == 0 ? 524434 : 524442;
                    }
                    scheduleStep(script + activeSlot2 - 1, activeSlot2);
                    setLevel(activeSlot2, hpValues[activeSlot2] - 20);
                    if (chapter == 1) {
                        scheduleEvent(17, deadline, new short[] { -1, (short)activeSlot2 });
                    } else if (chapter == 2) {
                        scheduleEvent(19, deadline, new short[] { -1, (short)activeSlot2 });
                    }
                }
                break;
            }
            case 23: {
                removeScheduled(idx);
                // Events 23, 24 and 25 share one payload layout: entry[3] base script id, entry[4]
                // bar index, entry[5] mask and flag index, entry[6] the activeIndex to match,
                // entry[7] a pending argument, entry[8] the needed bar value. This case opens step
                // entry[3] + 1 with entry[8] as data.
                scheduleWithArgs(entry[3] + 1, activeSlot2, new short[] { entry[8] });
                break;
            }
            case 24: {
                short id;
                // Whenever activeIndex matches entry[6], the actor in activeSlot2 gets flag 0x100,
                // before any other test.
                if (activeIndex == entry[6]) {
                    id = activeSlot2;
                    GameData.actors[id].setFlag(0x100, true);
                }

                // Outcomes are tried in order: past the first window with the target current; past
                // the toMillis(0, 5, 0) window whatever the target; otherwise, when activeIndex
                // matches and the target is current, the bar is judged. In any other case the
                // entry stays queued.
                long expiry = queuedTimes[idx] + toMillis(0, 0, 30);
                if (deadline > expiry && isCurrentTarget()) {
                    removeScheduled(idx);
                    charmLevel++;
                    // Every second miss raises mood and goes back through event 26, unless mood is
                    // already 2; otherwise the test is retried with a needed value 10 above the
                    // current bar.
                    if (charmLevel >= 2 && mood != 2) {
                        mood++;
                        charmLevel = 0;
                        long mins = computeSeed(0, 1);
                        scheduleEvent(26, mins, new short[] { -1, -1 });
                    } else {
                        // The long from timeForHourMinute is split into four 16-bit pieces, most
                        // significant first, since step data is a short array.
                        queueLinked(entry[3] + 5, activeSlot2, entry[5], new short[] {
                            (short)(timeForHourMinute(1, 18, 0) >>> 48 & 0xFFFF),
                            (short)(timeForHourMinute(1, 18, 0) >>> 32 & 0xFFFF),
                            (short)(timeForHourMinute(1, 18, 0) >>> 16 & 0xFFFF),
                            (short)(timeForHourMinute(1, 18, 0) & 0xFFFF),
                            (short)(barValues[entry[4]] + 10),
                            randomIndex()
                        });
                        // Event 25 re-arms events 24 and 23 with this payload, where bar + 10
                        // lands in entry[8] as the new needed value.
                        scheduleEvent(25, deadline, new short[] { -1, -1, entry[3], entry[4], entry[5], entry[6], entry[7], (short)(barValues[entry[4]] + 10) });
                    }
                } else {
                    long timeout = queuedTimes[idx] + toMillis(0, 5, 0);
                    if (deadline > timeout) {
                        removeScheduled(idx);
                        charmLevel++;
                        if (charmLevel >= 2 && mood != 2) {
                            mood++;
                            charmLevel = 0;
                            long mins = computeSeed(0, 1);
                            scheduleEvent(26, mins, new short[] { -1, -1 });
                        } else {
                            // This path uses replaceStep with entry[3] + 4 instead of queueLinked,
                            // so nothing is added to the pending list.
                            replaceStep(entry[3] + 4, activeSlot2, entry[5], new short[] {
                                (short)(timeForHourMinute(1, 18, 0) >>> 48 & 0xFFFF),
                                (short)(timeForHourMinute(1, 18, 0) >>> 32 & 0xFFFF),
                                (short)(timeForHourMinute(1, 18, 0) >>> 16 & 0xFFFF),
                                (short)(timeForHourMinute(1, 18, 0) & 0xFFFF),
                                (short)(barValues[entry[4]] + 10),
                                randomIndex()
                            });
                            scheduleEvent(25, deadline, new short[] { -1, -1, entry[3], entry[4], entry[5], entry[6], entry[7], (short)(barValues[entry[4]] + 10) });
                        }
                    } else if (activeIndex == entry[6] && isCurrentTarget()) {
                        removeScheduled(idx);
                        short scoreIdx = entry[4];
                        int scoreVal = barValues[scoreIdx];
                        int needed = entry[8];
                        // On success the flag entry[5] is set, event 27 follows with script
                        // entry[3] + 6, and mood rises; going from mood 2 to 3 moves on to event
                        // 21 instead of another round.
                        if (scoreVal >= needed) {
                            doneFlags[entry[5]] = 1;
                            queueCode(entry[3] + 2, activeSlot2);
                            queuePending(524345, activeSlot2, new short[] { entry[7] });
                            long t = timeAt(0, 0, 15);
                            scheduleEvent(27, t, new short[] { (short)(entry[3] + 6), -1 });
                            disabled = true;
                            // Event 6 with id 52 is queued only on the first success in chapter 1.
                            if (chapter == 1 && mood == 0) {
                                scheduleEvent(6, computeSeed(0, 30), new short[] { 52, (short)activeSlot2 });
                            }
                            mood++;
                            if (mood > 2) {
                                scheduleEvent(21, computeSeed(0, 30), new short[] { -1, -1 });
                                GameData.startTime = 0;
                                GameData.lastTime = 0;
                            } else {
                                charmLevel = 0;
                                long mins2 = computeSeed(0, 1);
                                scheduleEvent(26, mins2, new short[] { -1, -1 });
                            }
                        } else {
                            charmLevel++;
                            if (charmLevel >= 2 && mood != 2) {
                                // On a second failure the newest masked step row is removed before
                                // mood rises.
                                for (int row2 = bonusCount - 1; row2 >= 0; row2--) {
                                    if (entryStates[row2][3] != -1) {
                                        removeStep(row2);
                                        break;
                                    }
                                }
                                mood++;
                                charmLevel = 0;
                                long mins3 = computeSeed(0, 1);
                                scheduleEvent(26, mins3, new short[] { -1, -1 });
                            } else {
                                // Otherwise the retry uses entry[3] + 3, again with a needed value
                                // 10 above the current bar.
                                queueLinked(entry[3] + 3, activeSlot2, entry[5], new short[] {
                                    (short)(timeForHourMinute(1, 18, 0) >>> 48 & 0xFFFF),
                                    (short)(timeForHourMinute(1, 18, 0) >>> 32 & 0xFFFF),
                                    (short)(timeForHourMinute(1, 18, 0) >>> 16 & 0xFFFF),
                                    (short)(timeForHourMinute(1, 18, 0) & 0xFFFF),
                                    (short)(barValues[entry[4]] + 10),
                                    randomIndex()
                                });
                                scheduleEvent(25, deadline, new short[] { -1, -1, entry[3], entry[4], entry[5], entry[6], entry[7], (short)(barValues[entry[4]] + 10) });
                            }
                        }
                    }
                }
                break;
            }
            case 25: {
                removeScheduled(idx);
                // Re-arms the loop: event 24 returns at timeForHourMinute(1, 18, 0) and event 23
                // at timeForHourMinute(1, 14, 0) with the same payload, then syncStats runs.
                long t = timeForHourMinute(1, 18, 0);
                scheduleEvent(24, t, new short[] { -1, -1, entry[3], entry[4], entry[5], entry[6], entry[7], entry[8] });
                long t2 = timeForHourMinute(1, 14, 0);
                scheduleEvent(23, t2, new short[] { -1, -1, entry[3], entry[4], entry[5], entry[6], entry[7], entry[8] });
                syncStats();
                break;
            }
            case 26: {
                removeScheduled(idx);
                loadChapter();
                break;
            }
            case 27: {
                // The slot gains 10 levels exactly once: either when the target is current,
                // sending a1 as a pending code, or after the toMillis(0, 2, 0) window, opening a1
                // as a step instead.
                if (isCurrentTarget()) {
                    removeScheduled(idx);
                    queueCode(a1, activeSlot2);
                    setLevel(activeSlot2, hpValues[activeSlot2] + 10);
                } else {
                    long limit = queuedTimes[idx] + toMillis(0, 2, 0);
                    if (deadline > limit) {
                        removeScheduled(idx);
                        scheduleStep(a1, activeSlot2);
                        setLevel(activeSlot2, hpValues[activeSlot2] + 10);
                    }
                }
                break;
            }
            case 30: {
                short fi = entry[3];
                // Held rather than consumed while levelProgress[modeIndex] is 12; once past that,
                // it is removed even when its flag is already set.
                if (levelProgress[modeIndex] == 12) break;
                removeScheduled(idx);
                if (doneFlags[fi] == 0) {
                    // nf is the payload after the flag index, entry[4] onward; an entry of length
                    // 6 yields two values.
                    short[] nf = new short[entry.length - 4];
                    System.arraycopy(entry, 4, nf, 0, nf.length);
                    scheduleWithArgs(a1, keyValue, nf);
                }
                break;
            }
            case 31: {
                short fi = entry[3];
                removeScheduled(idx);
                if (doneFlags[fi] == 0) break;
                break;
            }
            case 32: {
                removeScheduled(idx);
                // Opens the step with mask 12 and waits on event 33. The reminder with script 15
                // checks doneFlags[12], which event 33 sets when the actor at keyValue reaches
                // activeIndex.
                replaceStep(524302, keyValue, 12, null);
                scheduleEvent(33, deadline, new short[] { -1, -1 });
                scheduleEvent(30, timeForHourMinute(1, 12, 0), new short[] { (short)15, -1, (short)12 });
                break;
            }
            case 33: {
                if (GameData.actors[keyValue].isAt(activeIndex)) {
                    removeScheduled(idx);
                    doneFlags[12] = 1;
                    showPrompt(16);
                }
                break;
            }
            case 34: {
                int slot = keyValue;
                int level = hpValues[slot];
                // Follows event 41, which linked a step with mask 13; once the level of keyValue
                // reaches 28 it sets flag 13 and hands over to event 35.
                if (level >= 28) {
                    int pos = (short) slot;
                    removeScheduled(idx);
                    queueCode(21, pos);
                    doneFlags[13] = 1;
                    showPrompt(20);
                    flags2[0] = 1;
                    scheduleEvent(35, deadline, new short[] { -1, -1 });
                }
                break;
            }
            case 35:
                // Waits for levelProgress 11 and currentIndex 13 before starting the event 9 chain
                // immediately.
                if (levelProgress[modeIndex] == 11 && currentIndex == 13) {
                    removeScheduled(idx);
                    scheduleEvent(9, deadline, new short[] { -1, -1 });
                }
                break;
            case 39: {
                if (isCurrent(keyValue)) {
                    removeScheduled(idx);
                    // Runs even under autoPlay; the first code depends on whether attempts equals
                    // 40.
                    queueCode(attempts == 40 ? 524305 : 524306, keyValue);
                    queueCode(524475, keyValue);
                }
                break;
            }
            case 40: {
                if (score2 < 50) {
                    removeScheduled(idx);
                    // Target 0 gets one code when score2 is below 50, and a second one when
                    // keyValue's level is 28 or lower.
                    queueCode(524311, 0);
                    if (hpValues[keyValue] <= 28) {
                        queueCode(524313, 0);
                    }
                }
                break;
            }
            case 41: {
                // Needs stageNo 6 with the card sprite on sequence 38; event 42 checks sequence 39
                // in the same stage.
                if (isCurrent(keyValue) && stageNo == 6 && cardSprite.sequence == 38) {
                    removeScheduled(idx);
                    queueLinked(524307, (int) keyValue, 13, (short[]) null);
                    scheduleEvent(34, deadline, new short[] { -1, -1 });
                }
                break;
            }
            case 42: {
                if (stageNo == 6 && cardSprite.sequence == 39) {
                    removeScheduled(idx);
                    queueCode(22, activeIndex2);
                }
                break;
            }
            case 43: {
                // Fires only when exitRequested2 is set, levelProgress is 11 and currentIndex is
                // none of the listed values.
                if (levelProgress[modeIndex] == 11 && currentIndex != 2 && currentIndex != 28 && currentIndex != 0 && currentIndex != 13 && currentIndex != 17 && currentIndex != 24 && currentIndex != 7 && currentIndex != 8 && currentIndex != 1 && exitRequested2) {
                    removeScheduled(idx);
                    queueCode(524301, 0);
                }
                break;
            }
            case 44: {
                short aj = (short) entry[3];
                removeScheduled(idx);
                scheduleStep(a1, keyValue);
                // score2 is capped at 9999 after adding entry[3]; only the upper bound is
                // enforced, so a negative entry[3] lowers it with no floor.
                score2 += aj;
                if (score2 > 9999) {
                    score2 = 9999;
                    break;
                }
                break;
            }
            case 45: {
                // a2 indexes dataY to pick its bar; a bar of 30 or more fires the one-time slot
                // codes, as in event 12.
                boolean setFlag = barValues[dataY[a2]] >= 30;
                if (setFlag) {
                    removeScheduled(idx);
                    if (flagValues[a2] != 1) {
                        flagValues[a2] = 1;
                        queueCode(524450 + a2 - 1, a2);
                        queueCode(524475, a2);
                    }
                }
                break;
            }
            case 48: {
                // Waits for the step at row entry[3] to get a result; result 1 sets branchTaken.
                short o = (short) entryStates[entry[3]][2];
                if (o != -1) {
                    removeScheduled(idx);
                    if (o == 1) {
                        branchTaken = true;
                    }
                    // Drops every reminder and every queued event 12 and 14 regardless of due
                    // time.
                    cancelEvents(30);
                    cancelEvents(12);
                    cancelEvents(14);
                    // For each r from countActiveRows() down to 1 it looks up findActiveRow(r)
                    // and, when that row has a mask and a state other than 2, calls removeStep(r);
                    // counting down keeps lower rows in place as later rows shift.
                    int r = countActiveRows();
                    while (r > 0) {
                        int ek = findActiveRow(r);
                        if (entryStates[ek][3] != -1) {
                            ek = findActiveRow(r);
                            if (entryStates[ek][0] != 2) {
                                removeStep(r);
                            }
                        }
                        r--;
                    }
                    // saveGame(1) runs last, and any exception it throws is dropped, so the event
                    // still counts as handled.
                    try {
                        saveGame(1);
                    } catch (Exception e) {
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Visits entries from the last index down to 0 using the count taken at the start, so events
     * scheduled during the pass wait for the next one. removeScheduled only moves in an entry from
     * a higher index, already visited or just added. An exception in one event is swallowed so the
     * rest still run.
     */
    public static final void runAllQueued() {
        int i = eventCount;
        while (--i >= 0) {
            try {
                runQueued(i);
            } catch (Exception e) {
            }
        }
    }

    public static final void queueCode(int arg, int target) {
        queuePending(arg, target, null);
    }

    /**
     * Silently drops the entry when 40 are pending. target is narrowed to a byte, so 200 is stored
     * as -56 and indexOfPending only matches targets in -128..127.
     */
    public static final void queuePending(int arg, int target, short[] data) {
        if (pendingSize >= 40) return;
        pendingCodes[pendingSize] = (short)(byte)target;
        pendingArgs[pendingSize] = (short)arg;
        pendingData[pendingSize] = data;
        pendingSize++;
    }

    /**
     * Sends the argument both to the pending list and as a masked step, then moves the newest step
     * row, at bonusCount - 1, from state 0 to 1.
     */
    public static final void queueLinked(int arg, int target, int mask, short[] data) {
        queuePending(arg, target, data);
        replaceStep(arg, target, mask, data);
        if (entryStates[bonusCount - 1][0] == 0) {
            entryStates[bonusCount - 1][0] = 1;
        }
    }

    /**
     * Returns the first match or -1; entries stay in insertion order because removePending shifts
     * rather than swaps.
     */
    public static final int indexOfPending(int target) {
        for (int i = 0; i < pendingSize; i++) {
            if (pendingCodes[i] == target) return i;
        }
        return -1;
    }

    /**
     * Shifts later entries down one place, keeping order; idx must be below pendingSize. The
     * vacated last slot is not cleared, only excluded by pendingSize.
     */
    public static final void removePending(int idx) {
        for (int i = idx + 1; i < pendingSize; i++) {
            pendingCodes[i - 1] = pendingCodes[i];
            pendingData[i - 1] = pendingData[i];
            pendingArgs[i - 1] = pendingArgs[i];
        }
        pendingSize--;
    }

    /**
     * Silently ignores the event once 80 are queued. The data is copied into a new array one
     * longer with the code in front, so later changes to the caller's array never reach the entry;
     * event 8 changes the stored copy in place.
     */
    public static final void scheduleEvent(int code, long time, short[] data) {
        if (eventCount >= 80) return;
        if (data != null) {
            queuedEvents[eventCount] = new short[data.length + 1];
            System.arraycopy(data, 0, queuedEvents[eventCount], 1, data.length);
        } else {
            queuedEvents[eventCount] = new short[1];
        }
        queuedEvents[eventCount][0] = (short)code;
        queuedTimes[eventCount] = time;
        eventCount++;
    }

    /**
     * Removes every entry with this code by swapping in the last entry; scanning downward means
     * each swapped-in entry has already been checked.
     */
    public static final void cancelEvents(int code) {
        int i = eventCount;
        while (--i >= 0) {
            if (queuedEvents[i][0] == code) {
                queuedEvents[i] = queuedEvents[--eventCount];
                queuedTimes[i] = queuedTimes[eventCount];
            }
        }
    }

    /**
     * Constant-time removal: the last entry fills the hole, so queue order is not kept and the
     * vacated slot is not cleared.
     */
    public static final void removeScheduled(int idx) {
        queuedEvents[idx] = queuedEvents[--eventCount];
        queuedTimes[idx] = queuedTimes[eventCount];
    }

    /**
     * Adds a step without mask, which cancelStepsFor never removes.
     */
    public static final void scheduleStep(int arg, int target) {
        addStep(arg, target, -1, -1, null);
    }

    public static final void scheduleWithArgs(int arg, int target, short[] data) {
        addStep(arg, target, -1, -1, data);
    }

    /**
     * Removes existing rows with this mask before adding the new one, so replaceStep leaves one
     * row per mask; with mask -1 nothing is cancelled, since cancelStepsFor skips unmasked rows.
     */
    public static final void replaceStep(int arg, int target, int mask, short[] data) {
        cancelStepsFor(mask);
        addStep(arg, target, -1, mask, data);
    }

    /**
     * Callers find the new row at bonusCount - 1, even after an overflow drop shifted every index
     * down by one. arg and ignore keep only their low 16 bits once stored as shorts; state starts
     * at 0 and the result at -1.
     */
    public static final void addStep(int arg, int target, int ignore, int mask, short[] data) {
        // When full, the oldest entry is dropped
        if (bonusCount >= 30) {
            removeStep(0);
        }
        int i = bonusCount;
        int extra = data == null ? 0 : data.length;
        entryRecords[i] = new short[2 + extra];
        if (extra != 0) {
            System.arraycopy(data, 0, entryRecords[i], 2, extra);
        }
        entryRecords[i][0] = (short)(arg & 0xFFFF);
        entryRecords[i][1] = (short)target;
        entryStates[i][0] = 0;
        entryStates[i][1] = (short)(ignore & 0xFFFF);
        entryStates[i][2] = -1;
        entryStates[i][3] = (short)mask;
        entryDates[i] = deadline;
        bonusCount++;
    }

    /**
     * Scans from the end so the shifting in removeStep never skips a row.
     */
    public static final void cancelStepsFor(int mask) {
        int i = bonusCount - 1;
        while (i >= 0) {
            if (entryStates[i][3] != -1 && entryStates[i][3] == mask) {
                removeStep(i);
            }
            i--;
        }
    }

    /**
     * Shifts later rows down, keeping order. The freed last state row gets a fresh array because
     * after the shift it still aliases the row moved below it, and addStep writes state rows in
     * place.
     */
    public static final void removeStep(int idx) {
        for (int i = idx + 1; i < bonusCount; i++) {
            entryRecords[i - 1] = entryRecords[i];
            entryStates[i - 1] = entryStates[i];
            entryDates[i - 1] = entryDates[i];
        }
        entryStates[bonusCount - 1] = new short[4];
        bonusCount--;
    }

}
