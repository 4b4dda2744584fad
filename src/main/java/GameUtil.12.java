/*
 * Runs a polled task scheduler and two action queues, all held in fixed-size static arrays. Timed
 * tasks live in taskQueue, with due times in taskDueTimes and a live count in taskCount.
 * runAllTasks sends each task through runTask, which checks game counters and stats, then removes
 * the task, schedules follow-up kinds, or both, so goals advance as a chain of kinds. Actions go
 * either to the small queue counted by queuedActionCount or to the entry list counted by
 * entryCount, whose result slot later tasks poll. Removing a task swaps in the last one, while the
 * other two lists shift items down and keep their order.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

public final class GameUtil extends Canvas implements Runnable, CommandListener {

    public static int    counter;
    public static int    scrollOffset;
    public static int    frameCount;
    private static long[] timers;
    public static int    frameInterval;
    public static int    dragAxis;
    public Thread        gameThread = null;
    private String       statusText = null;

    /**
     * Stack of state values, of which runTask reads only the top at stackTop: kind 30 reminders
     * wait while it is 12, and kinds 35 and 43 need it to be 11.
     */
    private static int[]  stateIds    = new int[8];
    private static int    stackTop    = 0;

    /**
     * Per-difficulty values indexed by difficulty. hintStepsA is the step passed with the first
     * goal's reminders, and hintStepsB is the level kinds 12 and 14 wait for. cursorKinds and
     * levelTable give the tag and goalReached index of the two goals.
     */
    public static byte[] hintStepsA    = {0, 30, 65, 125};
    public static byte[] hintStepsB    = {0, 30, 65, 125};
    public static byte[] cursorKinds   = {0, 0, 1, 2};
    public static byte[] levelTable    = {0, 3, 4, 5};

    public static String[] labels;
    public static String[] dayNames;
    public static byte[]   dataBlob2;
    public static String[] fieldNames;
    private static byte[]  indexMap;
    private static String[] hintTexts;
    public static long     tickCounter;
    private static String[] menuItems;
    private static boolean  flagE;
    private static boolean  flagF = false;
    private static boolean  flagH = false;
    private static String   title2;

    public static short[] shortTable;
    public static byte    currentLevel;
    public static byte    difficulty;
    public String         title;
    public Animation      currentScreen;

    public static int   currentLevel2;
    private static byte currentSlot;

    public static boolean aborted;
    public static short   costTotal;

    private static GamePlayer board;
    private static Animation  gameScreen;

    private static int scrollSpeed;
    private static int activeSlot;

    public static boolean finished2;
    /**
     * While true, runTask leaves every due task except kinds 0 and 39 to 43 in the queue.
     */
    private static boolean messageShowing = false;
    private static int actionCounter;

    private static boolean isCameraLocked;
    private static boolean bossFlag = false;

    public static byte[] pendingAction;
    public static int coins;
    public static long  baseTime;

    /**
     * In each task, slot 0 holds the kind and the arguments follow from slot 1. taskDueTimes holds
     * the due time at the same index, and taskCount counts the live tasks, at most 80.
     */
    private static short[][] taskQueue;
    private static long[]    taskDueTimes;
    private static int      taskCount;
    /**
     * Flags indexed by tag: a nonzero value marks that goal as reached, which turns any
     * still-pending kind 30 reminder with that tag into a silent removal.
     */
    private static byte[]  goalReached;

    private static short[] stats;
    private static short balance;

    private static byte[] blocked;
    private static byte[] slotProgress;
    private static byte[] slotActionsQueued;

    /**
     * Parallel arrays of the pending-action queue, which holds at most 40 items counted by
     * queuedActionCount.
     */
    public static short[]   queueKinds;
    public static short[]   queueCodes;
    public static short[][] queuedActionArgs;
    public static int      queuedActionCount;

    public static boolean cutsceneActive;

    public static byte activeIndex;
    /**
     * missCount counts misses within the kind 24 cycle and is cleared after two or on success.
     * phaseCount counts finished or forfeited rounds.
     */
    public static byte missCount;
    public static byte phaseCount;

    /**
     * Entry list of at most 30 items in parallel arrays. entries holds code, level and data. cells
     * holds state, type, a result that starts at -1 and that kinds 10, 22 and 48 poll, and a tag,
     * where -1 means untagged. cellTimes holds baseTime at insertion.
     */
    public static short[][] entries;
    public static short[][] cells;
    public static long[]    cellTimes;
    public static int       entryCount;

    // Runs the scheduled task at the given index once its start time has been reached.
    public static final void runTask(int i) {
        if (taskCount == 0) return;

        // keep a reference: removeTask() replaces the slot with another task
        short[] task = taskQueue[i];
        short kind = task[0];
        short a1   = task[1];
        short a2   = task[2];

        // A task that is not yet due stays in place and is tried again on the next pass.
        if (baseTime < taskDueTimes[i]) return;

        switch (kind) {
        case 0: case 39: case 40: case 41: case 42: case 43:
            break;
        default:
            if (messageShowing) return;
            break;
        }

        switch (kind) {
        case 6:
            removeTask(i); queueSimpleAction(a1, a2); break;
        case 7:
            removeTask(i); setUnitsPaused(true);
            queueAction(a1, a2); pendingAction = new byte[]{0, 0, 0};
            GamePlayer.players[GamePlayer.playerIndex].enterState(3); break;
        case 8:
            // This task is never removed here: each time stats[4] reaches task[3], it sets
            // cutsceneActive and pushes the threshold past the current value.
            if (stats[4] >= task[3]) {
                cutsceneActive = true;
                // The step size depends on stats[4], not on the threshold. For example, with
                // stats[4]=100 and task[3]=90, the step is 14, so task[3] becomes 104 and the loop
                // stops.
                while (stats[4] - task[3] >= 0)
                    task[3] += (stats[4] >= 96 && stats[4] < 107) ? 14 : (stats[4] >= 110 ? 15 : 12);
            }
            break;
        case 9:
            removeTask(i); addEntry(524302 + difficulty - 1, 1, 524304, -1, null);
            // entryCount - 1 is the index of the entry just added, and it lands in task[3] because
            // the arguments start at task[1].
            scheduleTask(10, baseTime, new short[]{-2, -1, (short)(entryCount - 1)}); break;
        case 10: {
            // Polls the entry's result slot; once it is no longer -1, the result becomes the
            // target of kind 11.
            short s; if ((s = cells[task[3]][2]) != -1) { removeTask(i); scheduleTask(11, baseTime, new short[]{-1, -1, s}); } break;
        }
        case 11: {
            short tgt; short s = findSlotOf(tgt = task[3]); removeTask(i);
            short ct = (short) cursorKinds[difficulty];
            // At difficulty 3 the keyed action carries the target and its slot twice. Otherwise
            // the code is offset by the target and the action carries the hintStepsA step.
            if (difficulty == 3) queueActionKeyed(524309, 1, ct, new short[]{tgt, s, tgt, s});
            else queueActionKeyed(524305 + tgt, 1, ct, new short[]{(short) hintStepsA[difficulty]});
            isCameraLocked = true; actionCounter = 0;
            scheduleTask(12, baseTime, new short[]{-1, -1, tgt});
            // These are staggered reminders: each kind 30 task replays code 22, 23 or 24 with tag
            // ct unless goalReached[ct] is set by its due time. The kind 31 task is the last of the
            // sequence.
            scheduleTask(30, timeAt(0,12,0), new short[]{22,-1,ct,tgt,(short)hintStepsA[difficulty]});
            scheduleTask(30, timeAt(1,0,0),  new short[]{22,-1,ct,tgt,(short)hintStepsA[difficulty]});
            scheduleTask(30, timeAt(1,12,0), new short[]{23,-1,ct,tgt,(short)hintStepsA[difficulty]});
            scheduleTask(30, timeAt(2,0,0),  new short[]{23,-1,ct,tgt,(short)hintStepsA[difficulty]});
            scheduleTask(30, timeAt(2,12,0), new short[]{24,-1,ct,tgt,(short)hintStepsA[difficulty]});
            scheduleTask(30, timeAt(3,0,0),  new short[]{24,-1,ct,tgt,(short)hintStepsA[difficulty]});
            scheduleTask(31, timeAt(4,0,0),  new short[]{28,-1,ct});
            break;
        }
        case 12: {
            short tgt = task[3];
            if (stats[tgt] >= hintStepsB[difficulty]) {
                // activeIndex records the target's slot, which kinds 21 to 27 use later.
                removeTask(i); short slot; activeIndex = (byte) (slot = findSlotOf(tgt));
                // Setting this flag for the first goal's tag means its remaining reminders are
                // dropped without queuing.
                int tb = cursorKinds[difficulty]; goalReached[tb] = 1;
                int mi = 524313 + difficulty - 1;
                if (mi != -1) startMessage(mi & 0xffff);
                // slotActionsQueued makes the two slot actions fire only once per slot; kind 45
                // uses the same guard.
                if (slotActionsQueued[slot] != 1) { slotActionsQueued[slot] = 1; queueAction(524347,activeIndex); queueAction(524349,activeIndex); }
                short sl = (short) levelTable[difficulty];
                queueActionKeyed(524317+difficulty-1, 1, sl, new short[]{slot,slot,slot,(short)hintStepsB[difficulty],slot});
                scheduleTask(14, baseTime, new short[]{-1,-1,slot});
                scheduleTask(30,timeAt(0,12,0),new short[]{32,-1,sl,slot,(short)hintStepsB[difficulty]});
                scheduleTask(30,timeAt(1,0,0), new short[]{32,-1,sl,slot,(short)hintStepsB[difficulty]});
                scheduleTask(30,timeAt(1,12,0),new short[]{33,-1,sl,slot,(short)hintStepsB[difficulty]});
                scheduleTask(30,timeAt(2,0,0), new short[]{33,-1,sl,slot,(short)hintStepsB[difficulty]});
                scheduleTask(30,timeAt(2,12,0),new short[]{34,-1,sl,slot,(short)hintStepsB[difficulty]});
                scheduleTask(30,timeAt(3,0,0), new short[]{34,-1,sl,slot,(short)hintStepsB[difficulty]});
                scheduleTask(31,timeAt(4,0,0), new short[]{36,-1,sl});
            } break;
        }
        case 14: {
            short inv = task[3];
            // Waits both for the slot's slotProgress level and for countLocked() to return 0.
            if (slotProgress[inv] >= hintStepsB[difficulty] && countLocked() == 0) {
                removeTask(i); short si = (short) levelTable[difficulty];
                goalReached[si] = 1; startMessage(35); missCount = 0; phaseCount = 0;
                if (difficulty < 3) scheduleTask(26, timeAt(0,0,2), new short[]{-1,-1});
            } break;
        }
        case 17:
            removeTask(i); queueActionKeyed(524326, a2, 6, null);
            scheduleTask(18, baseTime, new short[]{-1,-1}); break;
        case 18:
            if (stats[1]>=45 && stats[3]>=45 && stats[2]>=45 && stats[0]>=45 && countLocked()==0) {
                removeTask(i); goalReached[6]=1; startMessage(39); blocked[1]=1;
                // Raising difficulty and scheduling kind 9 again restarts the goal chain at the
                // next difficulty; kind 20 does the same.
                difficulty++; scheduleTask(9, timeAt(0,0,10), new short[]{-1,-1});
            } break;
        case 19:
            removeTask(i); queueActionKeyed(524328, a2, 7, null);
            scheduleTask(20, baseTime, new short[]{-1,-1}); break;
        case 20: {
            // All of slotProgress[1] to slotProgress[8] must be at least 48.
            boolean ok = true; for (int k=1;k<9;k++) if (slotProgress[k]<48){ok=false;break;}
            if (ok && countLocked()==0){ removeTask(i); goalReached[7]=1; startMessage(41); blocked[2]=1; difficulty++; scheduleTask(9,timeAt(0,0,10),new short[]{-1,-1}); } break;
        }
        case 21: {
            removeTask(i);
            int code = (difficulty==1) ? 524341 : 524344;
            addEntry(code, activeIndex, 524341, -1, null);
            scheduleTask(22, baseTime, new short[]{-2,-1,(short)(entryCount-1)}); break;
        }
        case 22: {
            short s; if ((s=cells[task[3]][2])!=-1) {
                removeTask(i); int code;
                // A result of 0 picks the first code of the pair, and any other result picks the
                // second.
                switch(difficulty){ case 1: code=(s==0)?524342:524343; break; default: code=(s==0)?524345:524346; break; }
                queueSimpleAction(code, activeIndex);
                // Lowers the active slot's level by 20, then hands on to kind 17 or 19. At other
                // difficulties nothing follows from here.
                byte ai=activeIndex; setLevelValue(ai, slotProgress[ai]-20);
                if(difficulty==1) { scheduleTask(17,baseTime,new short[]{-1,ai}); }
                else if(difficulty==2) { scheduleTask(19,baseTime,new short[]{-1,ai}); }
            } break;
        }
        case 23:
            removeTask(i); queueActionWithData(524331, activeIndex, new short[]{task[6],task[8],task[4]}); break;
        case 24: {
            if(coins==task[6]) GamePlayer.players[activeIndex].setFlag(256,true);
            // Outcomes are checked in order: more than toMillis(0,0,30) past due on the current
            // turn, then more than toMillis(0,5,0) past due, then coins matching task[6] on the
            // current turn. If none holds, the task stays queued.
            if(baseTime>taskDueTimes[i]+toMillis(0,0,30)&&isCurrentTurn()){
                // A second miss ends the round unless phaseCount is 2: the round counter advances,
                // missCount clears, and kind 26 sets up the next entry.
                removeTask(i); if(++missCount>=2&&phaseCount!=2){ phaseCount++;missCount=0; scheduleTask(26,computeSeedValue(0,1),new short[]{-1,-1}); return; }
                // The deadline is split into four 16-bit parts, highest first, so a receiver can
                // rebuild the long. The new goal is the current stat plus 10.
                queueActionAt(524335,activeIndex,task[5],new short[]{(short)((millisFromNow(1,18,0)>>>48)&0xFFFFL),(short)((millisFromNow(1,18,0)>>>32)&0xFFFFL),(short)((millisFromNow(1,18,0)>>>16)&0xFFFFL),(short)((millisFromNow(1,18,0))&0xFFFFL),task[4],(short)(stats[task[4]]+10),randomLevel()});
                // The raised goal travels as task[8] through kind 25 to the next kind 24, which
                // compares the stat against it.
                scheduleTask(25,baseTime,new short[]{-1,-1,task[3],task[4],task[5],task[6],task[7],(short)(stats[task[4]]+10)});
            } else if(baseTime>taskDueTimes[i]+toMillis(0,5,0)){
                removeTask(i); if(++missCount>=2&&phaseCount!=2){ phaseCount++;missCount=0; scheduleTask(26,computeSeedValue(0,1),new short[]{-1,-1}); return; }
                queueActionKeyed(524334,activeIndex,task[5],new short[]{(short)((millisFromNow(1,18,0)>>>48)&0xFFFFL),(short)((millisFromNow(1,18,0)>>>32)&0xFFFFL),(short)((millisFromNow(1,18,0)>>>16)&0xFFFFL),(short)((millisFromNow(1,18,0))&0xFFFFL),task[4],(short)(stats[task[4]]+10),randomLevel()});
                scheduleTask(25,baseTime,new short[]{-1,-1,task[3],task[4],task[5],task[6],task[7],(short)(stats[task[4]]+10)});
            } else if(coins==task[6]&&isCurrentTurn()){
                removeTask(i);
                // Goal met: the tag flag is set and rewards are queued. When phaseCount passes 2,
                // kind 21 takes over and the GamePlayer ticks are zeroed; otherwise kind 26 starts
                // the next round.
                if(stats[task[4]]>=task[8]){ goalReached[task[5]]=1; queueAction(524332,activeIndex); addQueuedAction(524330,activeIndex,new short[]{task[7]}); scheduleTask(27,timeAt(0,0,15),new short[]{48,-1}); finished2=true; if(difficulty==1&&phaseCount==0) scheduleTask(6,computeSeedValue(0,30),new short[]{37,(short)activeIndex}); if(++phaseCount>2){ scheduleTask(21,computeSeedValue(0,30),new short[]{-1,-1}); GamePlayer.lastTickB=0L; GamePlayer.lastTickA=0L; return; } missCount=0; scheduleTask(26,computeSeedValue(0,1),new short[]{-1,-1}); return; }
                // A second miss here also drops the newest tagged entry before moving to the next
                // round.
                if(++missCount>=2&&phaseCount!=2){ for(int k=entryCount-1;k>=0;k--) if(cells[k][3]!=-1){ removeEntryAt(k); break; } phaseCount++;missCount=0; scheduleTask(26,computeSeedValue(0,1),new short[]{-1,-1}); return; }
                queueActionAt(524333,activeIndex,task[5],new short[]{(short)((millisFromNow(1,18,0)>>>48)&0xFFFFL),(short)((millisFromNow(1,18,0)>>>32)&0xFFFFL),(short)((millisFromNow(1,18,0)>>>16)&0xFFFFL),(short)((millisFromNow(1,18,0))&0xFFFFL),task[4],(short)(stats[task[4]]+10),randomLevel()});
                scheduleTask(25,baseTime,new short[]{-1,-1,task[3],task[4],task[5],task[6],task[7],(short)(stats[task[4]]+10)});
            } break;
        }
        case 25:
            // Starts the next cycle by scheduling kinds 24 and 23 at later times, copying task[3]
            // to task[8] unchanged.
            removeTask(i); scheduleTask(24,millisFromNow(1,18,0),new short[]{-1,-1,task[3],task[4],task[5],task[6],task[7],task[8]});
            scheduleTask(23,millisFromNow(1,14,0),new short[]{-1,-1,task[3],task[4],task[5],task[6],task[7],task[8]}); updateDerivedStats(); break;
        case 26:
            removeTask(i); setupBattleEntry(); break;
        case 27:
            // On the current turn the action goes to the small queue at once. Otherwise, after
            // toMillis(0,2,0) past due, it goes to the entry list. Both paths raise the slot level
            // by 10.
            if(isCurrentTurn()){ removeTask(i); queueAction(a1,activeIndex); byte ai=activeIndex; setLevelValue(ai, slotProgress[ai]+10); }
            else if(baseTime>taskDueTimes[i]+toMillis(0,2,0)){ removeTask(i); queueSimpleAction(a1,activeIndex); byte ai=activeIndex; setLevelValue(ai, slotProgress[ai]+10); } break;
        case 30: {
            short a = task[3];
            // A reminder waits while the stack top is 12. When it runs, it is removed, and it is
            // queued with task[4] onward as data only if its tag flag is still clear.
            if(stateIds[stackTop]!=12){ removeTask(i); if(goalReached[a]==0){ short[] rest=new short[task.length-4]; System.arraycopy(task,4,rest,0,rest.length); queueActionWithData(a1,1,rest); } }
            break;
        }
        case 31: {
            short s = task[3]; removeTask(i); if(goalReached[s]==0) break;
            break;
        }
        case 32:
            removeTask(i); queueActionKeyed(524290,1,12,null); scheduleTask(33,baseTime,new short[]{-1,-1}); scheduleTask(30,millisFromNow(1,12,0),new short[]{3,-1,12}); break;
        case 33:
            if(GamePlayer.players[1].canEnter(coins)){ removeTask(i); goalReached[12]=1; startMessage(4); } break;
        case 34:
            if(slotProgress[1]>=28){ removeTask(i); queueAction(9,1); goalReached[13]=1; startMessage(8); blocked[0]=1; scheduleTask(35,baseTime,new short[]{-1,-1}); } break;
        case 35:
            if(stateIds[stackTop]==11&&currentSlot==11){ removeTask(i); scheduleTask(9,baseTime,new short[]{-1,-1}); } break;
        case 39:
            if(isTargetSelected(1)){ removeTask(i); queueAction(currentLevel==40?524293:524294,1); queueAction(524349,1); } break;
        case 40:
            if(balance<50){ removeTask(i); queueAction(524299,0); if(slotProgress[1]<=28) queueAction(524301,0); } break;
        case 41:
            if(isTargetSelected(1)&&scrollSpeed==6&&gameScreen.mode==0){ removeTask(i); queueActionAt(524295,1,13,(short[])null); scheduleTask(34,baseTime,new short[]{-1,-1}); } break;
        case 42:
            if(scrollSpeed==6&&gameScreen.mode==1){ removeTask(i); queueAction(10,activeSlot); } break;
        case 43:
            if(stateIds[stackTop]==11&&currentSlot!=2&&currentSlot!=26&&currentSlot!=0&&currentSlot!=11&&currentSlot!=15&&currentSlot!=22&&currentSlot!=6&&currentSlot!=1&&aborted){ removeTask(i); queueAction(524289,0); } break;
        case 44: {
            // balance is capped at 9999.
            short sl = task[3]; removeTask(i); queueSimpleAction(a1,1); balance+=sl; if(balance>9999){ balance=9999; } break;
        }
        case 45:
            if(stats[indexMap[a2]]>=30){ removeTask(i); if(slotActionsQueued[a2]!=1){ slotActionsQueued[a2]=1; queueAction(524347,a2); queueAction(524349,a2); } } break;
        case 48: {
            // Once the result arrives, this clears pending reminders and goal checks, removes
            // tagged entries not in state 2, and saves. A failed save is ignored.
            short s; if((s=cells[task[3]][2])!=-1){ removeTask(i); if(s==1) bossFlag=true; cancelTasksOfType(30); cancelTasksOfType(12); cancelTasksOfType(14); for(int k=countAssigned()-1;k>=0;k--){ if(cells[findEntryIndex(k)][3]!=-1 && cells[findEntryIndex(k)][0]!=2) removeEntryAt(findEntryIndex(k)); } try{ saveGame(1); }catch(Exception ex){} } break;
        }
        }
    }

    public static final void runAllTasks() {
        int count = taskCount;
        // Runs from the highest index down. removeTask moves the last task into the current slot,
        // and that task was either already visited or added during this pass, so each task runs at
        // most once per pass. Exceptions are swallowed per task so one failure does not stop the
        // rest.
        while(--count >= 0) try { runTask(count); } catch (Exception ex) {}
    }

    public static final void queueAction(int code, int lvl) {
        addQueuedAction(code, lvl, (short[]) null);
    }

    // Appends to the action queue, which holds at most 40 entries.
    public static final void addQueuedAction(int code, int lvl, short[] args) {
        // When the queue is full, the action is dropped without notice.
        if (queuedActionCount >= 40) return;
        // lvl is narrowed to a byte first, so values outside -128..127 wrap; for example, 200
        // becomes -56.
        queueKinds[queuedActionCount] = (short)(byte) lvl;
        queueCodes[queuedActionCount] = (short) code;
        queuedActionArgs[queuedActionCount] = args;
        queuedActionCount++;
    }

    public static final void queueActionAt(int code, int lvl, int tag, short[] args) {
        addQueuedAction(code, lvl, args);
        queueActionKeyed(code, lvl, tag, args);
        // The entry just added always starts in state 0, so this always moves it to state 1.
        if (cells[entryCount-1][0] == 0) cells[entryCount-1][0] = 1;
    }

    public static final int findQueuedAction(int kind) {
        for (int i = 0; i < queuedActionCount; i++)
            if (queueKinds[i] == kind) return i;
        return -1;
    }

    public static final void removeQueuedAction(int idx) {
        // Shifts later items down to keep their order; idx must be below queuedActionCount.
        for (int i = idx + 1; i < queuedActionCount; i++) {
            queueKinds[i-1] = queueKinds[i];
            queuedActionArgs[i-1] = queuedActionArgs[i];
            queueCodes[i-1] = queueCodes[i];
        }
        queuedActionCount--;
    }

    // Adds a task of the given kind due at the given time; at most 80 tasks are kept.
    public static final void scheduleTask(int kind, long dueTime, short[] args) {
        // When 80 tasks are held, the new task is dropped without notice.
        if (taskCount >= 80) return;
        if (args != null) {
            // Arguments are copied one slot to the right, so args[k] becomes task[k+1]. A null
            // args gives a task that holds only its kind.
            taskQueue[taskCount] = new short[args.length + 1];
            System.arraycopy(args, 0, taskQueue[taskCount], 1, args.length);
        } else {
            taskQueue[taskCount] = new short[1];
        }
        taskQueue[taskCount][0] = (short) kind;
        taskDueTimes[taskCount] = dueTime;
        taskCount++;
    }

    public static final void cancelTasksOfType(int kind) {
        int i = taskCount;
        // Walks downward so that the task swapped in from the end has already been checked.
        while(--i >= 0)
            if (taskQueue[i][0] == kind) {
                taskQueue[i] = taskQueue[--taskCount];
                taskDueTimes[i] = taskDueTimes[taskCount];
            }
    }

    // Removes a task by moving the last task into its slot.
    public static final void removeTask(int idx) {
        // Order is not kept, which is why runTask holds its own reference to the task before
        // calling here. idx must be below taskCount.
        taskQueue[idx] = taskQueue[--taskCount];
        taskDueTimes[idx] = taskDueTimes[taskCount];
    }

    public static final void queueSimpleAction(int code, int lvl) {
        addEntry(code, lvl, -1, -1, null);
    }

    public static final void queueActionWithData(int code, int lvl, short[] args) {
        addEntry(code, lvl, -1, -1, args);
    }

    public static final void queueActionKeyed(int code, int lvl, int entryTag, short[] data) {
        // Older entries with this tag are removed first, so the tag then names only the new entry.
        // A tag of -1 matches nothing and is stored as untagged.
        removeEntriesByTag(entryTag);
        addEntry(code, lvl, -1, entryTag, data);
    }

    // Adds an entry; when 30 entries are held, the oldest one is dropped first.
    public static final void addEntry(int code, int lvl, int type, int entryTag, short[] data) {
        if (entryCount >= 30) removeEntryAt(0);
        int n = entryCount;
        int dl = (data == null) ? 0 : data.length;
        entries[n] = new short[2 + dl];
        if (dl != 0) System.arraycopy(data, 0, entries[n], 2, dl);
        // Only the low 16 bits of the code are kept; for example, 524341 is stored as 53.
        entries[n][0] = (short)(code & 0xFFFF);
        entries[n][1] = (short) lvl;
        cells[n][0] =  0;
        cells[n][1] = (short)(type & 0xFFFF);
        cells[n][2] = -1;
        cells[n][3] = (short) entryTag;
        // Stamps the entry with the scheduler clock rather than reading the system time.
        cellTimes[n] = baseTime;
        entryCount++;
    }

    public static final void removeEntriesByTag(int entryTag) {
        // Walks downward so that the shift after a removal does not skip the next candidate.
        for (int i = entryCount - 1; i >= 0; i--) {
            if (cells[i][3] != -1 && cells[i][3] == entryTag)
                removeEntryAt(i);
        }
    }

    public static final void removeEntryAt(int idx) {
        for (int i = idx + 1; i < entryCount; i++) {
            entries[i-1] = entries[i];
            cells[i-1] = cells[i];
            cellTimes[i-1] = cellTimes[i];
        }
        // Tasks of kinds 10, 22 and 48 poll the entry whose index is in task[3], so later indices
        // follow the shift.
        for (int t = 0; t < taskCount; t++)
            if ((taskQueue[t][0] == 10 || taskQueue[t][0] == 22 || taskQueue[t][0] == 48) && taskQueue[t][3] > idx) taskQueue[t][3]--;
        // After the shift, the last two slots share one cells array. A fresh array for the vacated
        // slot keeps addEntry from overwriting the moved entry when it fills that slot.
        cells[entryCount-1] = new short[4];
        entryCount--;
    }

    // Returns the index of the n-th tagged entry counted from the newest one.
    public static final int findEntryIndex(int n) {
        int count = 0;
        for (int i = entryCount - 1; i >= 0; i--) {
            if (cells[i][3] != -1) {
                if (count == n) return i;
                count++;
            }
        }
        // n = 0 means the newest tagged entry. With fewer than n + 1 tagged entries, the count of
        // tagged entries is returned instead of an index.
        return count;
    }

}
