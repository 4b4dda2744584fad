/*
 * Runs a per-slot action on a game canvas. It checks whether an action may start (credit balance,
 * blocked flags, use count), plays it by moving the current player's sprite to the slot position
 * and setting animation frames, then applies stat changes over time and finally restores the player
 * and adds the slot's value to balance. All state is held in static fields, and currentSlot selects
 * the row in parallel per-slot tables such as slotUseCounts, shortTable, positions, costs and the
 * four stat-effect byte arrays. drawMessage is the per-frame entry: it paints the message box,
 * computes targets once, draws the stat labels through updateSlots and advances tickTimer. A Stack
 * plus lastIndices keeps the menu cursor across nested menus.
 */
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class  GameUtil extends Canvas implements Runnable, CommandListener {
    public static GameUtil game;
    public static int counter;
    public static int[] scratchInts = new int[16];
    public static int frameInterval;
    public static boolean gameOverFlag = false;
    private Graphics graphics;
    private static long lastPaintTime = 0;
    public Thread gameThread = null;
    /**
     * Read only by restoreState, where a value of 13 at stackTop stops the action-layer frame from
     * being changed.
     */
    private static int[] stateIds = new int[8];
    private static int stackTop = 0;
    public static byte[] hintStepsA = { 0, 30, 65, 125 };
    public static short[] codes = { 15, 17, 18, 19, 20, 21, 22};
    public static String[] labels;
    private static byte[] costs2;
    private static byte[] textOffsets;
    private static String[] hintTexts;
    private static int cursor;
    private static Animation backdrop;
    private static Animation iconSheet;
    private static String title2;
    private static int[] cardSlots;
    private static Animation blankLayer;
    public static byte[] slotUseCounts;
    public static short[] costs;
    public static short[] shortTable;
    public static byte[] musicData;
    public static byte[] slot0Flags;
    public static byte[] effectData;
    public static byte[] levelIndexM;
    public static short[][] positions;
    public static short[][] altPositions;
    private static boolean isHighScore;
    public int dirtyCounter;
    public static int currentLevel2;
    public static int cursorX;
    public static int cursorY;
    public static int cursorWidth;
    public static int cursorHeight;
    private static boolean isLevelStarted;
    private static boolean hasTarget;
    private static boolean failed;
    private static boolean isRapidFire;
    private static boolean actionDone;
    private static boolean attackReady;
    private static boolean firstLevelUp;
    private static boolean firstFrame;
    private static boolean autoMove;
    /**
     * Row index into every per-slot table, so each table needs an entry at this index.
     */
    private static byte currentSlot;
    private static byte sliderValue;
    private static short actionsLeft;
    /**
     * Countdown for tickTimer: it drops by frameInterval per call and is set back to 100 each time
     * it reaches zero or below.
     */
    private static short stepTimer;
    /**
     * Stat index (0..3) that tickTimer is working on; 4 means all stats are done.
     */
    private static short tickStat;
    private static short labelOffsetY;
    /**
     * Signed change for each of the four stats, filled by computeTargets.
     */
    private static short[] targetChanges;
    private static int bulletCount;
    private static int currentWave = -1;
    private static int savedPosX;
    private static int savedPosY;
    private static Animation actionLayer;
    private static long animTime;
    private static String message;
    private static Animation boardSprite;
    /**
     * targetChanges narrowed to bytes and sorted largest first, so updateSlots draws the labels in
     * that order.
     */
    private static byte[] sortedTargets;
    private static boolean flashing;
    public static boolean aborted;
    public static boolean isCoop;
    public static short costTotal;
    public static byte[] introBytes;
    public static byte[] endingBytes;
    public static byte[] creditsBytes;
    public static byte[] menuBytes;
    private static byte changedStatCount;
    private static Actor board;
    private static Stack stateStack = new Stack<Object>();
    private static String[] actionNames;
    /**
     * Cursor saved per stack depth; with four entries, a fifth nested pushState would index past
     * the array.
     */
    private static int[] lastIndices = new int[4];
    private static int activeSlot;
    private static int labelCount;
    public static boolean hardMode;
    public static boolean finished2;
    public static boolean allied;
    public static Animation[] sprites;
    public static int targetFrame;
    private static Animation smallFont;
    private static Animation textFont;
    private static short[] stats;
    private static short[] peakStats;
    private static short balance;
    private static byte multiplier;
    private static byte[] blocked;

    /**
     * Draws one label for each stat whose change matches a sorted target, using labelOffsetY as a
     * running y offset that each drawLabel raises by 15. The done flags keep a stat from being
     * drawn twice when two stats share the same change value. Returns false, so no timer tick
     * happens, when the slot's use limit is hit or finished2 is set.
     */
    public final boolean updateSlots() {
        labelOffsetY = 0;

        // Slot already used more than twice: show the message and stop here
        if (slotUseCounts[currentSlot] > 2 && !flashing) {
            message = getCachedString(458754);
            tickStat = 4;
            return false;
        }

        if (finished2) {
            return false;
        }

        int aDone = 0, bDone = 0, cDone = 0, dDone = 0;
        for (byte k = 0; k < 4; k++) {
            for (byte m = 0; m < 4; m++) {
                if (targetChanges[m] == sortedTargets[k]) {
                    // Use these strings only once each
                    if (musicData[currentSlot] != 0 && m == 1 && aDone == 0) {
                        drawLabel(hintTexts[1], 1);
                        aDone = 1;
                        break;
                    } else if (slot0Flags[currentSlot] != 0 && m == 0 && bDone == 0) {
                        drawLabel(hintTexts[0], 0);
                        bDone = 1;
                        break;
                    } else if (effectData[currentSlot] != 0 && m == 3 && cDone == 0) {
                        drawLabel(hintTexts[3], 3);
                        cDone = 1;
                        break;
                    } else if (levelIndexM[currentSlot] != 0 && m == 2 && dDone == 0) {
                        drawLabel(hintTexts[2], 2);
                        dDone = 1;
                        break;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Runs each frame while a message is set; the stat work below happens only once a target
     * exists and nothing has failed.
     */
    public final void drawMessage() {
        if (message == "") {
            return;
        }

        drawRoundBox(17, 38, 94, 36, 18568, 6724044);
        // The first call's return value is used as a line count, so the second call can be raised
        // 3 pixels per line beyond two; for example, 4 lines gives y = 44 - 6 = 38.
        int lines = textFont.drawText(graphics, message, 64, 41, 90, 50, 9, 65537);
        textFont.drawText(graphics, message, 64, 44 - 3 * (lines - 2), 90, 50, 9, 1);
        updateCommands(textFont, -1, 0);

        if (!hasTarget || failed) {
            return;
        }

        // firstFrame ensures the targets are computed only once per action.
        if (firstFrame) {
            computeTargets();
            firstFrame = false;
        }

        if (updateSlots()) {
            tickTimer();
        }
    }

    /**
     * Each time stepTimer runs out, one step is taken: in coop the slider moves one unit toward
     * targetChanges[tickStat], and once it has arrived, tickStat advances and sliderValue restarts
     * at 0. For example, a target of 2 takes three expiries: 0 to 1, 1 to 2, then advance. Outside
     * coop, tickStat simply advances each period. Once tickStat is 4, the early return skips the
     * reset, so stepTimer keeps falling.
     */
    public final void tickTimer() {
        stepTimer -= frameInterval;
        currentWave = -10;

        if (tickStat == 4) {
            return;
        }

        short target = targetChanges[tickStat];
        if (stepTimer <= 0) {
            if (sliderValue < target && isCoop) {
                moveSlider(1);
            } else if (sliderValue > target && isCoop) {
                moveSlider(-1);
            } else if (tickStat < 4) {
                tickStat++;
                sliderValue = 0;
            }

            stepTimer = 100;
        }
    }

    /**
     * Changes stats[tickStat] through setStatValue and tracks the net change in sliderValue; only
     * the first positive step plays sound tickStat + 1.
     */
    public final void moveSlider(int delta) {
        setStatValue(tickStat, stats[tickStat] + delta);
        sliderValue += delta;
        if (!firstLevelUp && delta > 0) {
            playSound(tickStat + 1, true);
            firstLevelUp = true;
        }
    }

    /**
     * shortTable acts as a signed price; for example, balance 5 with an entry of -8 gives -3, so
     * the action is refused.
     */
    public final boolean checkCredits() {
        if (finished2) {
            return true;
        }

        // Not enough credits?
        if ((balance + shortTable[currentSlot]) < 0) {
            message = getCachedString(458752);
            aborted = true;
            isLevelStarted = true;
            return false;
        }

        return true;
    }

    /**
     * Three per-slot byte tables supply the layer frame, player state and frame offset.
     */
    public final boolean tryAction() {
        return performAction(endingBytes[currentSlot], menuBytes[currentSlot], introBytes[currentSlot]);
    }

    /**
     * Starts the action only when actionsLeft is exactly 80. Any other value is decremented and
     * the call returns false. A successful run also decrements it to 79, so a repeat call is
     * refused unless actionsLeft is set back to 80.
     */
    public final boolean performAction(int frame, int state, int offset) {
        if (actionsLeft != 80) {
            actionsLeft--;
            return false;
        }

        if (currentSlot == 16 || currentSlot == 18 || currentSlot == 23) {
            playSound(11, true);
        }

        // A frame of -1, as passed by startGame, leaves the action layer untouched.
        if (frame != -1) {
            if (actionLayer.frameSet == null) {
                actionLayer.reset();
            }

            if (currentSlot == 25) {
                actionLayer.setFlag(32, true);
            }

            actionLayer.setFrame(frame);
        }

        // Move the current actor to the slot and remember its old position
        Actor.players[Actor.playerIndex].selectState(state);
        Actor.players[Actor.playerIndex].activeState.x = positions[currentSlot][0];
        Actor.players[Actor.playerIndex].activeState.y = positions[currentSlot][1];
        // The old position is saved before it is overwritten, so that restoreState can put the
        // player back.
        savedPosX = Actor.players[Actor.playerIndex].posX;
        savedPosY = Actor.players[Actor.playerIndex].posY;
        Actor.players[Actor.playerIndex].posX = positions[currentSlot][0];
        Actor.players[Actor.playerIndex].posY = positions[currentSlot][1];

        if (currentSlot == 15) {
            Actor.players[Actor.playerIndex].activeState.setFlag(32, true);
        }

        if (currentSlot == 12) {
            setLayersVisible(true);
        }

        // State 2 on an actor without flag 16 shifts to a second frame group; for example, offset
        // 14 becomes 17.
        if (!Actor.players[Actor.playerIndex].hasFlag(16) && state == 2) {
            offset += 3;
        }

        Actor.players[Actor.playerIndex].activeState.setFrame(offset);
        actionDone = true;
        animTime = timeAt(0, 0, costs[currentSlot]);

        // Rapid fire is turned on only for slot 2 while bulletCount is strictly between 720 and
        // 1439.
        if (bulletCount < 1439 && bulletCount > 720 && currentSlot == 2) {
            isRapidFire = true;
        }

        actionsLeft--;
        Actor.players[Actor.playerIndex].activeState.setFlag(1, false);

        // Set up a second sprite for the board actor
        if (hardMode) {
            if (Actor.players[Actor.playerIndex].activeState == Actor.players[Actor.playerIndex].jumpState) {
                boardSprite = new Animation();
                boardSprite.init(2908, null, null, null, board.ownerId);
            } else {
                boardSprite = board.createSprite();
            }

            boardSprite.setFlag(1, false);
            boardSprite.x = altPositions[currentSlot][0];
            boardSprite.y = altPositions[currentSlot][1];

            switch (currentSlot) {
                case 4:
                case 5:
                case 9:
                case 13:
                case 14:
                case 16:
                    boardSprite.setFlag(32, true);
                break;
            }

            if (currentSlot == 2) {
                Actor.players[Actor.playerIndex].activeState.x += 2;
                Actor.players[Actor.playerIndex].activeState.y -= 6;
            }

            // This further shift reaches only boardSprite, through the final else branch, because
            // the player's frame was already set above.
            if (!board.hasFlag(16) && Actor.players[Actor.playerIndex].hasFlag(16) && state == 2) {
                offset += 3;
            }

            // Slot 3 picks the frame from the board variant; for example, variant 2 gives 1 + 2 =
            // 3. Other non-jump cases use activeSlot instead: activeSlot 2 with step 1 gives frame
            // 3.
            if (currentSlot == 3) {
                boardSprite.setFlag(32, true);
                boardSprite.setFrame(1 + 2 * (board.variant - 1));
            } else if (Actor.players[Actor.playerIndex].activeState != Actor.players[Actor.playerIndex].jumpState) {
                int step;
                if (currentSlot == 14 || currentSlot == 24 || currentSlot == 25) {
                    step = 0;
                } else {
                    step = 1;
                }

                boardSprite.setFrame(step + 2 * (activeSlot - 1));
            } else {
                boardSprite.setFrame(offset);
            }

            if (board.getCurrentFrame() == targetFrame) {
                board.activeState.setFlag(1, true);
            }
        }

        return true;
    }

    /**
     * Undoes performAction and records one more use of the slot. In hard mode it needs the
     * boardSprite that performAction created, since it releases it here.
     */
    public final void finishAction() {
        aborted = true;
        restoreState();
        isLevelStarted = true;
        actionDone = false;
        attackReady = false;
        allied = false;
        message = " ";
        slotUseCounts[currentSlot]++;

        if (!finished2 && !autoMove) {
            // The slot value counts double in hard mode and the total is capped; for example, 9990
            // plus 2 times 10 gives 9999. No change is made when finished2 is set or when the
            // action was started by startGame (autoMove).
            balance += (hardMode ? 2 : 1) * shortTable[currentSlot];
            if (balance > 9999) {
                balance = 9999;
            }
        }

        if (currentSlot == 11 ||
            currentSlot == 15 ||
            currentSlot == 22) {
            message = getCachedString(458771) + " $" +  shortTable[currentSlot];
            flashing = true;
        }

        if (currentSlot == 12) {
            setLayersVisible(false);
        }

        isHighScore = true;
        if (hardMode) {
            boardSprite.release();
            boardSprite = null;
            if (board.getCurrentFrame() == targetFrame) {
                board.activeState.setFlag(1, false);
            }
        }
    }

    /**
     * A zero entry marks the index as blocked. Setting failed also stops drawMessage from doing
     * any further target work.
     */
    public final boolean isBlocked(int index) {
        if (blocked[index] == 0) {
            aborted = true;
            isLevelStarted = true;
            message = getCachedString(458753);
            failed = true;
            return true;
        }

        return false;
    }

    /**
     * When shown, the action layer goes to frame 2. When hidden, the player and (in hard mode) the
     * panel get their rest frames from applyOffset, and the layer returns to frame 0.
     */
    public final void toggleLayer(boolean visible) {
        Actor.players[Actor.playerIndex].activeState.setFlag(1, visible);
        if (hardMode) {
            boardSprite.setFlag(1, visible);
        }

        if (visible) {
            actionLayer.setFrame(2);
        } else {
            applyOffset(Actor.players[Actor.playerIndex], Actor.players[Actor.playerIndex].activeState);
            if (hardMode) {
                applyOffset(board, boardSprite);
            }

            actionLayer.setFrame(0);
        }
    }

    public final void updateActionLayer() {
        if (actionLayer == null || actionLayer.frameSet == null) {
            return;
        }

        actionLayer.update();
        // Once an attack is ready, the layer is hidden and set back to state 0 after its update.
        if (attackReady) {
            actionLayer.setFlag(1, false);
            actionLayer.setState(0);
        }
    }

    /**
     * Sets frame 1 for actors with flag 16 and frame 4 for those without it.
     */
    public final void applyOffset(Actor actor, Animation anim) {
        int step = 1;
        if (!actor.hasFlag(16)) {
            step += 3;
        }

        anim.setFrame(step);
    }

    /**
     * Points both activeState and walkState at the shared blank layer. It sets actionsLeft to 0,
     * so performAction refuses to start until the value is set back to 80. saveBoardState runs
     * after state 0 is selected and before runState is rebuilt; restoreState then applies the
     * saved position.
     */
    public final void resetBoard() {
        Actor.players[Actor.playerIndex].activeState = Actor.players[Actor.playerIndex].walkState = blankLayer;
        actionsLeft = 0;
        aborted = true;
        isLevelStarted = true;
        Actor.players[Actor.playerIndex].activeState.setFlag(1, false);
        Actor.players[Actor.playerIndex].selectState(0);
        saveBoardState();
        Actor.players[Actor.playerIndex].runState.init(580, Actor.paletteIds, null, Actor.paletteData, Actor.baseIndex);
        restoreState();
    }

    /**
     * Fills targetChanges from the slot's four effect counts and counts the non-zero ones in
     * changedStatCount, which drawLabel uses to centre a single label.
     */
    public final void computeTargets() {
        targetChanges[1] = computeCost(musicData[currentSlot], 1);
        targetChanges[0] = computeCost(slot0Flags[currentSlot], 0);
        targetChanges[3] = computeCost(effectData[currentSlot], 3);
        targetChanges[2] = computeCost(levelIndexM[currentSlot], 2);
        sortedTargets = new byte[4];
        changedStatCount = 0;

        // Copy the targets and count the non-zero ones
        for (byte k = 0; k < 4; k++) {
            // Narrowing to byte keeps a value unchanged only within -128 to 127.
            sortedTargets[k] = (byte) targetChanges[k];
            if (sortedTargets[k] != 0) {
                changedStatCount++;
            }
        }

        // Sort the targets in descending order
        for (byte k = 0; k < 3; k++) {
            for (byte m = (byte)(k + 1); m < 4; m++) {
                if (sortedTargets[k] < sortedTargets[m]) {
                    byte tmp = sortedTargets[k];
                    sortedTargets[k] = sortedTargets[m];
                    sortedTargets[m] = tmp;
                }
            }
        }
    }

    /**
     * Each positive point costs 2 while stats[slot] plus the running total is below
     * peakStats[slot], and 1 after that. For example, stat 3, threshold 5 and count 4 give 2 + 1 +
     * 1 + 1 = 5, which is then multiplied by multiplier and doubled in hard mode. A negative count
     * is used as it stands. costTotal is shared state and is overwritten by each call.
     */
    public final short computeCost(byte count, int slot) {
        costTotal = 0;

        if (count > 0) {
            for (int n = 0; n < count; n++) {
                int step;
                if (stats[slot] + costTotal >= peakStats[slot]) {
                    step = 1;
                } else {
                    step = 2;
                }

                costTotal += step;
            }
        } else if (count < 0) {
            costTotal += count;
        }

        if (!finished2) {
            return (short)(costTotal * multiplier * (hardMode ? 2 : 1));
        } else {
            return 0;
        }
    }

    public final void drawLabel(String name, int slot) {
        // A single label sits at a fixed y of 61. Otherwise labels stack from 54 + labelOffsetY, so
        // the second label's icon lands at 69 and its text 2 pixels higher, at 67.
        int y = changedStatCount == 1 ? 61: 50 + 5 + labelOffsetY - 1;
        iconSheet.draw(graphics, slot + 2, 22, y, 0);

        String line;
        // Outside coop the change is shown as zero, which matches tickTimer applying stat changes
        // only in coop.
        if (!isCoop) {
            line = name + ": + 0";
        } else {
            line = name + (targetChanges[slot] > 0 ? ": + " : ": - ") + Math.abs(targetChanges[slot]);
        }

        int textY = changedStatCount == 1 ? 59: 50 + 5 + labelOffsetY - 3;
        smallFont.drawString(graphics, line, 37, textY, 12, 4);
        labelOffsetY += 15;
    }

    /**
     * Uses performAction without a layer frame, so actionsLeft must be 80 first. It then snaps the
     * player to the walk position. autoMove keeps finishAction from adding to balance.
     */
    public final void startGame() {
        performAction(-1, 1, 14);
        Actor.players[Actor.playerIndex].activeState.moveTo(Actor.players[Actor.playerIndex].walkState.x, Actor.players[Actor.playerIndex].walkState.y);
        activeSlot = 0;
        labelCount = 1;
        game.pushScene(12);
        autoMove = true;
    }

    public final void restoreState() {
        byte layer;
        // A creditsBytes entry of -1 means the action layer keeps its current frame.
        if (stateIds[stackTop] != 13 && (layer = creditsBytes[currentSlot]) != -1) {
            actionLayer.setFrame(layer);
        }
        Actor.players[Actor.playerIndex].activeState.setFlag(1, false);
        Actor.players[Actor.playerIndex].activeState.setFlag(32, false);
        Actor.players[Actor.playerIndex].selectState(0);
        Actor.players[Actor.playerIndex].posX = savedPosX;
        Actor.players[Actor.playerIndex].posY = savedPosY;
        Actor.players[Actor.playerIndex].activeState.setFrame(3);
    }

    /**
     * Shows or hides every sprite of type 36; slot 12 shows them during its action and
     * finishAction hides them again.
     */
    public static final void setLayersVisible(boolean visible) {
        for (byte k = 0; k < sprites.length; k++) {
            if (sprites[k].type == 36) {
                sprites[k].setFlag(1, visible);
            }
        }
    }

    /**
     * Clears the stack, but leaves cursor and lastIndices as they were.
     */
    public final void setMenuItems(String[] names) {
        actionNames = names;
        stateStack.removeAllElements();
    }

    public final void pushState(byte[] data) {
        // The cursor is stored at the depth before the push, which is the same index popState
        // reads after the push.
        lastIndices[stateStack.size()] = cursor;
        cursor = 0;
        stateStack.push(data);
    }

    public final void popState() {
        // Popping an empty stack is ignored and leaves cursor unchanged.
        if (!stateStack.isEmpty()) {
            cursor = lastIndices[stateStack.size() - 1];
            stateStack.pop();
        }
    }
}
