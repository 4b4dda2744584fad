/*
 * Runs one modal screen of a layered screen stack, driven by dispatch with update, paint, enter,
 * leave and resume events, and the static fields carry its state between frames. A state number in
 * screenStep moves it from shown text (0, 1) to a choice menu (3, 4), through a timed action and
 * reaction (5, 6), and out through closing states (8, 9, 10, 11). Menus are byte arrays of option
 * codes pushed on stateStack, and the top one is what state 3 reads and the paint draws.
 * evaluateMove turns a chosen option into a score change in currentValue, which state 6 writes
 * back with setLevelValue. Update sets needsRedraw and paint clears it, so each frame's update
 * must come before its paint.
 */
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that serves as the screen host. Most state is static, so all instances share one menu,
 * one timer and one history.
 */
public final class GameUtil extends Canvas implements Runnable, CommandListener {
    public byte[][] chunks;
    /**
     * Key bit masks. The test keyPressed & ~keyHeld keeps only bits that are down now and were not
     * already held, so each press acts once.
     */
    public static int keyHeld;
    public static int keyPressed;
    public static int screenState;
    public static int elapsed;
    /**
     * Amount subtracted from counter, flashTimer and blinkTimer on each update, so those timers
     * count down in frameCount units.
     */
    public static int frameTime;
    public static int[] keyStates = new int[16];
    public static long lastTick;
    public static int frameCount;
    private Graphics graphics;
    public static Random random = new Random();
    private static int tickInterval = 2000;
    public Thread thread = null;
    /**
     * Screen ids by depth. dispatch reads the entry at index - 1 as the screen below itself and
     * forwards update and paint to it.
     */
    private static int[] stateIds = new int[8];
    private static int stackTop = 0;
    private boolean exitRequested = false;
    public static byte[] stepTable = {0, 0, 1, 2};
    public static String[] texts;
    public static String[] itemNames = new String[9];
    public static byte[] eventFlags;
    public static String[] fieldNames;
    private static byte[] costs2;
    private static byte[] textOffsets;
    private static byte[] indexMap;
    private static String[] labels;
    public static byte[] blob;
    private static byte[] offsets;
    private static String[] hints;
    private static int cursor;
    private static int scrollPos;
    private static boolean needsRedraw;
    private static int tickCount;
    private static Animation overlay;
    public static byte currentItem;
    private static int cardCursor;
    private static byte[] slotsDiscovered = new byte[8];
    private static boolean suspended = false;
    private static Animation frameSprites;
    private static boolean busy;
    private static boolean bootDone;
    public static boolean active;
    public int offsetY;
    public static int currentLevel2;
    public static boolean aborted;
    private static Player selectedPlayer;
    /**
     * Stack of byte[] option lists. peek() is the menu in use; size() is the depth, which also
     * indexes lastIndices.
     */
    private static Stack stateStack = new Stack<>();
    private static String[] actionNames;
    private static int[] lastIndices = new int[4];
    private static byte[] mainMenuCodes;
    private static byte[] bufJ;
    private static byte[] bufK;
    private static byte[] bufL;
    private static byte[] bufM;
    private static byte[] bufN;
    private static byte[] bufO;
    private static byte[] bufP;
    private static byte[][] codeGroups;
    private static Animation reactionSprites;
    private static int savedX;
    private static int savedY;
    private static int screenStep;
    private static byte[] chosenSubmenu;
    private static int activeSlot;
    private static int counter;
    private static int blinkTimer;
    private static int blinkY;
    private static int flashTimer;
    private static boolean flashOn;
    private static boolean closeEnabled;
    private static short currentValue;
    private static int resultCode;
    /**
     * Use count per slot (9) and per action code (38). evaluateMove raises it on every evaluation
     * and uses it to limit repeats.
     */
    private static byte[][] actionUseCounts = new byte[9][38];
    private static String currentLabel;
    private static String hintLine;
    private static String footerLabel;
    private static int pageOffset;
    private static int nextPageOffset;
    /**
     * Start offsets of text pages already read in state 1, so a back key can return to them; it
     * has 10 entries, allocated on enter.
     */
    private static short[] indexHistory;
    private static short historySize;
    private static boolean exitPending;
    private static int labelCount;
    private static boolean textBoxDirty;
    private static boolean dialogDirty;
    private static int lastCursor = 0;
    private static String currentSymbol;
    private static boolean firstFrame2;
    public static boolean pendingResult;
    public static boolean bossSpawned;
    private static boolean messageShowing = false;
    public static int coins;
    public static long baseTime;
    private static int stepCount;
    public boolean[] enabled;
    private static Animation blackFont;
    private static Animation textFont;
    private static short[] stats;
    private static short multiplier2;
    private static byte multiplier;
    private static byte[] blocked;
    private static byte[] slotProgress;
    private static byte[] bufV;
    private static byte[] slotActionsQueued;
    private static byte[] requirements;
    private static boolean canSave;
    public static int entryCount;

    // event: 0 update, 4 resume, 1 paint, 2 enter, 3 leave
    private void dispatch(int event, int index, int[] state) {
        // Each event goes to a different branch: 0 runs the state machine, 1 paints, 2 builds
        // menus and resets, 3 tears down, 4 forces a full redraw.
        switch (event) {
            case 0 -> {
                // The screen below is updated first, so this one sees the same frame's input and
                // timers afterwards.
                handleEvent(index - 1, stateIds[index - 1], 0, state);
                // Menu logic runs only for the topmost screen, which keeps lower screens from
                // acting on key presses meant for this one.
                if (index == stackTop) {
                    // A fresh press of that key pushes screen 13 on top, except when the current
                    // top id is 37; dialogDirty makes the menu fully redraw on return.
                    if ((keyPressed & ~keyHeld & 0x800) != 0 && stateIds[stackTop] != 37) {
                        dialogDirty = true;
                        pushState(13, state);
                    }
                    // One shared countdown; states 1, 5, 6 and 10 each set it and then wait for it
                    // to reach zero.
                    GameUtil.counter -= frameCount;
                    // States 1, 3 and 10 decide for themselves when to repaint; every other state
                    // repaints each frame.
                    if (screenStep != 3 && screenStep != 1 && screenStep != 10) {
                        needsRedraw = true;
                    }
                    // The label lets the inner option switch leave this whole state switch through
                    // break menu, skipping the default action setup.
                    menu:
                    switch (screenStep) {
                        case 0 -> {
                            if (activeSlot != 0) {
                                if (slotActionsQueued[activeSlot] != 1) {
                                    queueAction(524348, activeSlot);
                                }
                            }
                            // The looked-up text picks the next state. A ">>>" prefix ends the
                            // screen with a number, "@" is shown then closes, "#" opens screen 16,
                            // and any other text is paged in state 1. Null leads to the menu, or
                            // to closing when slot 0 is active.
                            currentLabel = Player.players[activeSlot].lookupName();
                            if (currentLabel != null) {
                                if (currentLabel.startsWith(">>>")) {
                                    // The digits after the prefix become resultCode, e.g. ">>>12"
                                    // gives 12. Text that is not a number makes parseInt throw
                                    // NumberFormatException.
                                    resultCode = Integer.parseInt(currentLabel.substring(3));
                                    currentLevel2 = GameUtil.coins;
                                    screenStep = 11;
                                    break;
                                }
                                if (GameUtil.currentLabel.startsWith("@")) {
                                    GameUtil.currentLabel = GameUtil.currentLabel.substring(1, GameUtil.currentLabel.length());
                                    exitPending = true;
                                } else if (GameUtil.currentLabel.startsWith("#")) {
                                    // The slot number minus one indexes the 8-entry
                                    // slotsDiscovered, so this path expects activeSlot from 1 to 8.
                                    GameUtil.cardCursor = activeSlot - 1;
                                    slotsDiscovered[GameUtil.cardCursor] = 1;
                                    needsRedraw = true;
                                    pushState(16, state);
                                    return;
                                }
                                // Paging starts at offset 0 with an empty history. A 50-unit delay
                                // keeps a held key from skipping the first page.
                                historySize = 0;
                                GameUtil.pageOffset = 0;
                                GameUtil.counter = 50;
                                screenStep = 1;
                            } else if (activeSlot == 0) {
                                GameUtil.aborted = true;
                                closeScreen(true);
                            } else {
                                // With no text for a nonzero slot, the menu opens, and
                                // dialogDirty asks paint for the full dialog.
                                screenStep = 3;
                                dialogDirty = true;
                                frameSprites.setFrame(4);
                            }
                        }
                        case 1 -> {
                            // Keys are ignored until the delay from the last page turn has run
                            // out.
                            if (GameUtil.counter <= 0) {
                                if ((keyPressed & ~keyHeld & 0x308120) != 0) {
                                    GameUtil.textBoxDirty = true;
                                    // nextPageOffset is -1 when the last paint fitted the rest of
                                    // the text. A forward key then either closes the screen (for
                                    // "@" text) or goes back to state 0, which looks the text up
                                    // again.
                                    if (GameUtil.nextPageOffset == -1) {
                                        if (GameUtil.exitPending) {
                                            GameUtil.exitPending = false;
                                            GameUtil.aborted = true;
                                            closeScreen(true);
                                            exitRequested = false;
                                            return;
                                        }
                                        screenStep--;
                                    } else {
                                        // remember the shown page so it can be paged back to
                                        indexHistory[historySize++] = (short) pageOffset;
                                        // Once 10 entries are stored, the count drops back to 9,
                                        // so later pushes overwrite the last slot and the array
                                        // bound is kept.
                                        if (historySize == 10) historySize--;
                                        GameUtil.pageOffset = GameUtil.nextPageOffset;
                                        GameUtil.counter = 50;
                                    }
                                    needsRedraw = true;
                                } else if ((keyPressed & ~keyHeld & 0x24004) != 0) {
                                    GameUtil.textBoxDirty = true;
                                    if (historySize - 1 >= 0) {
                                        GameUtil.pageOffset = indexHistory[--historySize];
                                        GameUtil.counter = 50;
                                    }
                                    needsRedraw = true;
                                }
                            }
                        }
                        case 3 -> {
                            int time;
                            // Two date fields are combined as field11 * 60 + field12, and the
                            // screen closes when the result is in [360, 720). For example, 7 and
                            // 30 give 450, which closes it.
                            if ((time = getDateField(0L, 11) * 60 + getDateField(0L, 12)) >= 360 && time < 720) {
                                GameUtil.aborted = true;
                                closeScreen(true);
                            }
                            int oldCursor = GameUtil.cursor;
                            // handleMenuInput gets the option count and may move cursor. A result
                            // of zero or more means an option was chosen, and a negative result
                            // means none was.
                            int choice = handleMenuInput(((byte[]) stateStack.peek()).length);
                            // The cursor is remembered so the resume event (4) can restore it.
                            lastCursor = GameUtil.cursor;
                            if (oldCursor != GameUtil.cursor) needsRedraw = true;
                            if (choice >= 0) {
                                // Options that isStalled reports are shown but not chosen.
                                if (!isStalled(GameUtil.cursor)) {
                                    playSound(5, true);
                                    stepCount = 0;
                                    // The heading symbol follows the option code. Codes 58 to 64
                                    // use their own fieldNames entry, codes 28 to 33 share entry
                                    // 63, and 57 or codes above 64 blank it. Codes 0 to 27 and 34
                                    // to 56 keep the previous symbol.
                                    if (((byte[]) stateStack.peek())[GameUtil.cursor] >= 58 && ((byte[]) stateStack.peek())[GameUtil.cursor] <= 64) {
                                        currentSymbol = fieldNames[((byte[]) stateStack.peek())[GameUtil.cursor]];
                                    } else if (((byte[]) stateStack.peek())[GameUtil.cursor] >= 28 && ((byte[]) stateStack.peek())[GameUtil.cursor] <= 33) {
                                        currentSymbol = fieldNames[63];
                                    } else if (((byte[]) stateStack.peek())[GameUtil.cursor] < 0 || ((byte[]) stateStack.peek())[GameUtil.cursor] > 56) {
                                        currentSymbol = "";
                                    }
                                    // Codes 57 to 64 and 28 to 33 only choose a submenu in
                                    // chosenSubmenu and go to state 4, where null means go back.
                                    // Every other code, including 37 when either value is below
                                    // 125, falls past this switch into the timed action below.
                                    switch (((byte[]) stateStack.peek())[GameUtil.cursor]) {
                                        case 37 -> {
                                            // Code 37 leads to the closing sequence only when both
                                            // the slot's slotProgress value and its stats entry are
                                            // at least 125.
                                            if (slotProgress[activeSlot] >= 125) {
                                                if (stats[indexMap[activeSlot]] >= 125) {
                                                    screenStep = 9;
                                                    break menu;
                                                }
                                            }
                                        }
                                        case 57 -> {
                                            GameUtil.chosenSubmenu = null;
                                            screenStep++;
                                            break menu;
                                        }
                                        case 58 -> {
                                            GameUtil.chosenSubmenu = bufJ;
                                            screenStep++;
                                            break menu;
                                        }
                                        case 59 -> {
                                            GameUtil.chosenSubmenu = bufL;
                                            screenStep++;
                                            break menu;
                                        }
                                        case 60 -> {
                                            GameUtil.chosenSubmenu = bufK;
                                            screenStep++;
                                            break menu;
                                        }
                                        case 61 -> {
                                            GameUtil.chosenSubmenu = bufM;
                                            screenStep++;
                                            break menu;
                                        }
                                        case 62 -> {
                                            GameUtil.chosenSubmenu = bufN;
                                            screenStep++;
                                            break menu;
                                        }
                                        case 63 -> {
                                            GameUtil.chosenSubmenu = bufO;
                                            screenStep++;
                                            break menu;
                                        }
                                        case 64 -> {
                                            GameUtil.chosenSubmenu = bufP;
                                            screenStep++;
                                            break menu;
                                        }
                                        case 28, 29, 30, 31, 32, 33 -> {
                                            // A code maps to its group by subtracting 28, e.g.
                                            // code 30 gives codeGroups[2], which is {45, 47, 57}.
                                            GameUtil.chosenSubmenu = codeGroups[((byte[]) stateStack.peek())[GameUtil.cursor] - 28];
                                            screenStep++;
                                            break menu;
                                        }
                                        default -> {
                                        }
                                    }
                                    // For an ordinary action, the animation starts and state 5
                                    // waits 2000 units before scoring it.
                                    GameUtil.counter = 2000;
                                    frameSprites.setFrame(4);
                                    screenStep = 5;
                                    playSound(7, true);
                                }
                            } else if ((keyPressed & ~keyHeld & 0x4000) != 0) {
                                GameUtil.chosenSubmenu = null;
                                currentSymbol = "";
                                dialogDirty = true;
                                screenStep++;
                            }
                        }
                        case 4 -> {
                            // A chosen submenu is pushed. Going back at the root menu closes the
                            // screen; deeper down it pops one level.
                            if (GameUtil.chosenSubmenu != null) {
                                pushMenu(GameUtil.chosenSubmenu);
                                screenStep = 3;
                            } else if (stateStack.size() <= 1) {
                                GameUtil.aborted = true;
                                closeScreen(true);
                                exitRequested = false;
                            } else {
                                popMenu();
                                screenStep = 3;
                            }
                            needsRedraw = true;
                            dialogDirty = true;
                        }
                        case 5 -> {
                            frameSprites.update();
                            // When the wait ends, the move is scored. -100 (a repeat that gave
                            // nothing) and 0 share a sound but use different reaction frames, and
                            // a positive or negative score each have their own.
                            if (GameUtil.counter <= 0) {
                                int moveScore;
                                if ((moveScore = evaluateMove(activeSlot, ((byte[]) stateStack.peek())[GameUtil.cursor])) == -100) {
                                    reactionSprites.setFrame(3);
                                    playSound(10, true);
                                } else if (moveScore > 0) {
                                    reactionSprites.setFrame(0);
                                    playSound(8, true);
                                } else if (moveScore < 0) {
                                    reactionSprites.setFrame(1);
                                    playSound(9, true);
                                } else {
                                    reactionSprites.setFrame(2);
                                    playSound(10, true);
                                }
                                // The reaction then shows for another 2000 units in state 6.
                                GameUtil.counter = 2000;
                                screenStep++;
                            }
                        }
                        case 6 -> {
                            reactionSprites.update();
                            flashTimer -= frameCount;
                            // The value display blinks every 250 units while the new value differs
                            // from the stored one, and it is forced back on when the state ends.
                            if (flashTimer <= 0 && currentValue != slotProgress[activeSlot]) {
                                GameUtil.flashOn = !GameUtil.flashOn;
                                GameUtil.flashTimer = 250;
                            }
                            if (GameUtil.counter <= 0) {
                                int oldLevel = computeLevelIndex(activeSlot);
                                // The new value is capped at 94 and an action is queued, unless
                                // blocked[2] is nonzero.
                                if (GameUtil.currentValue > 94 && GameUtil.blocked[2] == 0) {
                                    GameUtil.currentValue = 94;
                                    queueAction(524370, activeSlot);
                                }
                                // The value is stored before updateHint and the second
                                // computeLevelIndex, so both see the new value.
                                setLevelValue(activeSlot, GameUtil.currentValue);
                                updateHint();
                                GameUtil.flashOn = true;
                                // Codes 38 to 56 end the screen through state 8 when
                                // reactionSprites.enabled2 is 0, with resultCode = code - 38, e.g.
                                // 41 gives 3. Otherwise state 0 runs again.
                                if (((byte[]) stateStack.peek())[GameUtil.cursor] >= 38 && ((byte[]) stateStack.peek())[GameUtil.cursor] < 57 && reactionSprites.enabled2 == 0) {
                                    resultCode = ((byte[]) stateStack.peek())[GameUtil.cursor] - 38;
                                    currentLevel2 = currentRuleId();
                                    screenStep = 8;
                                } else {
                                    screenStep = 0;
                                }
                                int newLevel = computeLevelIndex(activeSlot);
                                // The threshold comes from the root option that led to this menu
                                // depth. lastIndices picks a mainMenuCodes entry (58 to 64), and
                                // subtracting 58 turns it into an offsets index from 0 to 6.
                                byte threshold = offsets[mainMenuCodes[lastIndices[stateStack.size() - 1]] - 58];
                                // The menu resets to the root when the level index fell and the
                                // value is below that threshold, or when the stats entry alone is
                                // below it.
                                if ((newLevel < oldLevel && slotProgress[activeSlot] < threshold) || stats[indexMap[activeSlot]] < threshold) {
                                    stateStack.removeAllElements();
                                    pushMenu(mainMenuCodes);
                                }
                            }
                        }
                        // Both closing states free resources, close this screen and replace the
                        // top with screen 10. They hand the active slot's player over through
                        // selectedPlayer and pendingResult.
                        case 8, 11 -> {
                            releaseResources();
                            GameUtil.aborted = true;
                            closeScreen(true);
                            swapTop(10, true, state);
                            pendingResult = true;
                            selectedPlayer = Player.players[activeSlot];
                        }
                        case 9 -> {
                            // The two players are placed at fixed spots. The slot player's old
                            // position is saved so state 10 can restore it.
                            Player.players[Player.playerIndex].runState.setPosition(64, 87);
                            Player.players[Player.playerIndex].runState.setFrame(11);
                            savedX = Player.players[activeSlot].activeState.screenX;
                            savedY = Player.players[activeSlot].activeState.screenY;
                            Player.players[activeSlot].activeState.setPosition(64, 85);
                            if (Player.players[activeSlot].activeState.hasFlag(32))
                                Player.players[activeSlot].activeState.setFlag(32, false);
                            Player.snapDisabled = true;
                            // The 25000 wait applies only when neither canSave nor bossSpawned is
                            // set; otherwise counter is 0.
                            GameUtil.counter = !canSave && !GameUtil.bossSpawned ? 25000 : 0;
                            bootDone = true;
                            footerLabel = formatText(getString(524371 + activeSlot - 1), 0, null, 0);
                            blinkTimer = 300;
                            blinkY = 118;
                            playSound(0, true);
                            startTextInput(null, footerLabel);
                            screenStep++;
                        }
                        case 10 -> {
                            // History keys are handled only in frames where no repaint is pending.
                            if (!needsRedraw) handleHistoryInput();
                            blinkTimer -= frameCount;
                            if (blinkTimer <= 0) {
                                // Every 300 units the blinking line moves up 2 pixels.
                                blinkY -= 2;
                                blinkTimer = 300;
                            }
                            // closeEnabled is set by the paint of state 10 once counter runs
                            // out, so a key pressed before that is ignored.
                            if (closeEnabled && (keyPressed & ~keyHeld & 0x208020) != 0) {
                                // The entry and the scheduled task are added only once, because
                                // canSave then stays true.
                                if (!canSave && !bossSpawned) {
                                    canSave = true;
                                    currentItem = 0;
                                    addEntry(524381, 1, 524381, -1, new short[]{0});
                                    scheduleTask(48, GameUtil.baseTime, new short[]{-2, -1, (short) (GameUtil.entryCount - 1)});
                                }
                                // The saved position is put back before the screen closes, undoing
                                // what state 9 did.
                                Player.players[activeSlot].activeState.screenX = savedX;
                                Player.players[activeSlot].activeState.screenY = savedY;
                                Player.snapDisabled = false;
                                bootDone = false;
                                releaseResources();
                                GameUtil.aborted = true;
                                closeScreen(true);
                                swapTop(10, true, state);
                            }
                        }
                        default -> {
                        }
                    }
                }
            }
            case 4 -> {
                // Returning to this screen forces a full redraw of the menu and the text box, and
                // puts back the cursor saved in state 3.
                GameUtil.needsRedraw = true;
                dialogDirty = true;
                textBoxDirty = true;
                GameUtil.cursor = lastCursor;
                firstFrame2 = true;
            }
            case 1 -> {
                // Paint runs only after an update asked for it, except that state 10 repaints on
                // every frame.
                if (needsRedraw || screenStep == 10) {
                    // When a page in state 1 is not being redrawn, only the top 69 rows are
                    // cleared, which leaves the text box drawn from row 67 in place.
                    if (screenStep != 1 || GameUtil.textBoxDirty) {
                        setViewport(0, 0, 128, 128);
                    } else {
                        setViewport(0, 0, 128, 69);
                    }
                    // The screen below is drawn as a backdrop, except in menu states 3, 4 and 10.
                    // State 3 redraws it only when the full dialog is redrawn.
                    if (screenStep != 3 && screenStep != 4 && screenStep != 10) {
                        handleEvent(index - 1, stateIds[index - 1], 1, state);
                    } else if (screenStep == 3 && GameUtil.dialogDirty) {
                        handleEvent(index - 1, stateIds[index - 1], 1, state);
                    }
                    // The header shows only for a nonzero slot. The bar and numbers are skipped
                    // while flashOn is false, which makes them blink during state 6.
                    if (activeSlot != 0) {
                        graphics.setColor(4812199);
                        graphics.fillRect(1, 1, 126, 23);
                        graphics.setColor(16777215);
                        graphics.drawRect(0, 0, 127, 24);
                        textFont.drawText(graphics, itemNames[activeSlot], 22, 9, 0, 4);
                        frameSprites.drawFrame(graphics, 14 + activeSlot - 1, 11, 13, 0);
                        if (GameUtil.flashOn) {
                            graphics.setColor(16777215);
                            drawProgressBar(slotProgress[activeSlot], 125, null, 22, 11);
                            textFont.drawText(graphics, String.valueOf(slotProgress[activeSlot]) + "/" + 125, 22, 23, 0, 4);
                            // The hint moves 3 pixels right once the value has three digits (above
                            // 99).
                            textFont.drawText(graphics, hintLine, slotProgress[activeSlot] > 99 ? 63 : 60, 23, 0, 4);
                        }
                    }
                    switch (screenStep) {
                        case 0, 8, 11:
                            break;
                        case 1:
                            // The text box is drawn only after a page change. The flag is cleared
                            // so later repaints leave it alone.
                            if (textBoxDirty) {
                                graphics.setClip(0, 0, 128, 128);
                                GameUtil.textBoxDirty = false;
                                int width = 123;
                                int offsetX = 0;
                                graphics.setColor(16777215);
                                graphics.fillRoundRect(1, 67, 126, 46, 12, 12);
                                graphics.setColor(0);
                                graphics.drawRoundRect(0, 67, 127, 46, 12, 12);
                                // A portrait, when labelCount is set, takes 22 pixels from the
                                // left of the text area.
                                if (GameUtil.labelCount > 0) {
                                    frameSprites.drawFrame(graphics, 14 + GameUtil.labelCount - 1, 14, 81, 0);
                                    offsetX += 22;
                                    width -= 22;
                                }
                                // drawWrapped draws from offset pageOffset and returns where the
                                // next page starts, or -1 when the rest fitted. State 1 reads that
                                // value as nextPageOffset.
                                nextPageOffset = blackFont.drawWrapped(graphics, currentLabel, pageOffset, currentLabel.length(), offsetX + 4, 69, width - 4, 41, 10, 0);
                                if (GameUtil.nextPageOffset != -1) {
                                    // The marker frame is drawn only when more text follows.
                                    frameSprites.drawFrame(graphics, 10, 64, 121, 0);
                                }
                                updateCommands(textFont, -1, 0);
                            }
                            break;
                        case 5, 6: {
                            Player ld = screenStep == 5 ? Player.players[Player.playerIndex] : Player.players[activeSlot];
                            Animation la = screenStep == 5 ? frameSprites : reactionSprites;
                            // The speaker's x is clamped to [20, 108], e.g. 5 becomes 20 and 120
                            // becomes 108. The animation is drawn 40 pixels above it.
                            int max = Math.max(20, Math.min(ld.activeState.screenX, 108));
                            ld.activeState.screenX = Math.max(20, Math.min(ld.activeState.screenX, 108));
                            la.screenX = max;
                            la.screenY = ld.activeState.screenY - 40;
                            la.draw(graphics);
                            break;
                        }
                        case 10:
                            graphics.setClip(0, 0, 128, 128);
                            graphics.setColor(3158064);
                            // The first frame fills the whole screen. Later frames clear only the
                            // 29 by 50 area around the players.
                            if (firstFrame2) {
                                graphics.fillRect(0, 0, 128, 128);
                                firstFrame2 = false;
                            }
                            else graphics.fillRect(53, 27, 29, 50);
                            // The text input is drawn only while neither canSave nor bossSpawned
                            // is set.
                            if (!canSave && !GameUtil.bossSpawned) {
                                needsRedraw = true;
                                graphics.fillRect(0, 85, 128, 43);
                                drawTextInput();
                                needsRedraw = false;
                            }
                            Player.players[activeSlot].activeState.update();
                            Player.players[activeSlot].activeState.draw(graphics);
                            Player.players[Player.playerIndex].runState.update();
                            Player.players[Player.playerIndex].runState.draw(graphics);
                            // Once counter has run out, the paint enables the key test and restarts
                            // blinkTimer, blinkY and counter for another pass.
                            if (GameUtil.counter <= 0) {
                                closeEnabled = true;
                                blinkTimer = 300;
                                blinkY = 118;
                                GameUtil.counter = 25000;
                            }
                            if (closeEnabled) updateCommands(textFont, -1, 0);
                            firstFrame2 = false;
                            break;
                        default: {
                            byte[] bs = (byte[]) stateStack.peek();
                            // dialogDirty asks for the full dialog with heading and icons.
                            // Otherwise only the option list is redrawn through drawOptions.
                            if (GameUtil.dialogDirty) {
                                enabled = new boolean[bs.length];
                                for (int i = 0; i < bs.length; i++) enabled[i] = !isStalled(i);
                                // Menus with 8 or more options use layout -3 instead of -2.
                                int layout = (bs.length >= 8) ? -3 : -2;
                                drawDialog(GameUtil.currentSymbol, GameUtil.actionNames, bs, GameUtil.cursor, 9, 25, -1, layout);
                                enabled = null;
                                int sym = 58;
                                int slot = 0;
                                // The symbol is compared by reference with fieldNames entries 58
                                // to 64, and a match draws icon 22 + slot. Because codes 28 to 33
                                // set entry 63, they show icon 27.
                                while (sym <= 64) {
                                    if (GameUtil.currentSymbol == fieldNames[sym]) {
                                        reactionSprites.drawFrame(graphics, 22 + slot, 100, 34, 0);
                                    }
                                    ++sym;
                                    ++slot;
                                }
                                // Only the root menu (mainMenuCodes starts with 58) gets a column
                                // of seven icons, spaced 9 pixels apart from y 44.
                                if (bs[0] == 58) {
                                    int k = 0, y = 44;
                                    while (k < 7) {
                                        reactionSprites.drawFrame(graphics, 22 + k, 19, y, 0);
                                        ++k;
                                        y += 9;
                                    }
                                }
                                // The full dialog is drawn once; later repaints update only the
                                // options.
                                GameUtil.dialogDirty = false;
                            } else {
                                String[] names = new String[bs.length];
                                enabled = new boolean[bs.length];
                                for (int i = 0; i < bs.length; i++) {
                                    names[i] = actionNames[bs[i]];
                                    enabled[i] = !isStalled(i);
                                }
                                drawOptions(names, GameUtil.cursor);
                                enabled = null;
                            }
                            updateCommands(textFont, 1, 0);
                            break;
                        }
                    }
                    needsRedraw = false;
                }
            }
            case 2 -> {
                screenStep = 0;
                // The option lists are built once and kept across screens. Each ends with 57, the
                // back option, and the root entries 58 to 64 each open the submenu picked in state
                // 3.
                if (mainMenuCodes == null) {
                    mainMenuCodes = new byte[]{58, 59, 60, 61, 62, 63, 64, 57};
                    bufJ = new byte[]{0, 1, 2, 3, 4, 5, 6, 57};
                    bufL = new byte[]{7, 8, 9, 57};
                    bufK = new byte[]{10, 12, 16, 14, 13, 11, 17, 15, 57};
                    bufM = new byte[]{18, 19, 20, 57};
                    bufN = new byte[]{21, 22, 23, 24, 25, 26, 27, 57};
                    bufO = new byte[]{28, 29, 30, 31, 33, 57};
                    bufP = new byte[]{34, 35, 36, 37, 57};
                    // Group 4 holds only the back option.
                    codeGroups = new byte[][]{{38, 41, 57}, {42, 43, 57}, {45, 47, 57}, {50, 57}, {57}, {55, 56, 57}};
                }
                if (reactionSprites == null) {
                    reactionSprites = new Animation(6292872);
                    flushResources();
                }
                // itemNames entries are copied into fieldNames 10 to 17 in a fixed order before
                // the menu labels are set.
                GameUtil.fieldNames[10] = GameUtil.itemNames[1];
                GameUtil.fieldNames[11] = GameUtil.itemNames[6];
                GameUtil.fieldNames[12] = GameUtil.itemNames[2];
                GameUtil.fieldNames[13] = GameUtil.itemNames[5];
                GameUtil.fieldNames[14] = GameUtil.itemNames[4];
                GameUtil.fieldNames[15] = GameUtil.itemNames[8];
                GameUtil.fieldNames[16] = GameUtil.itemNames[3];
                GameUtil.fieldNames[17] = GameUtil.itemNames[7];
                setMenuItems(GameUtil.fieldNames);
                pushMenu(mainMenuCodes);
                GameUtil.cursor = 0;
                flashOn = true;
                GameUtil.flashOn = true;
                updateHint();
                // When a slot is active, the current player is moved apart from that slot's
                // player.
                if (GameUtil.activeSlot != 0) Player.players[Player.playerIndex].separateFrom(Player.players[GameUtil.activeSlot]);
                busy = true;
                messageShowing = false;
                GameUtil.active = true;
                currentSymbol = "";
                firstFrame2 = true;
                closeEnabled = false;
                // Ten entries, matching the limit checked when pages are stored.
                indexHistory = new short[10];
                needsRedraw = true;
                textBoxDirty = true;
                dialogDirty = true;
                stepCount = 0;
            }
            case 3 -> {
                // Leaving drops the hint and the history and clears the player flag set for this
                // screen.
                hintLine = null;
                Player.players[Player.playerIndex].setFlag(128, false);
                busy = false;
                GameUtil.active = false;
                indexHistory = null;
                labelCount = 0;
            }
            default -> {
            }
        }
    }

    /**
     * Picks the hint text for the active slot's current level index and formats it with the slot
     * number.
     */
    private static void updateHint() {
        hintLine = formatText(hints[computeLevelIndex(activeSlot)], activeSlot, null, 0);
    }

    private static int evaluateMove(int slot, int action) {
        // Option codes 38 to 56 are scored as group action 28 + rule - 1 (or 28 when rule is 0),
        // so rule 3 scores as 30. Any other action calls setStatus first.
        if (action >= 38 && action <= 56) {
            byte rule = currentRuleId();
            action = 28 + rule + ((rule == 0) ? 0 : -1);
        } else {
            setStatus(0, 0, 15);
        }

        // The cost is subtracted and the use count raised before scoring, so they apply even when
        // the result is zero or -100.
        multiplier2 -= costs2[action];
        actionUseCounts[slot][action]++;
        byte cur = slotProgress[slot];
        // Two thresholds per action, 38 actions per slot, and slot numbers start at 1. Slot 2,
        // action 5 reads entries 76 + 10 = 86 and 87.
        int minA = requirements[(slot - 1) * 38 * 2 + action * 2 + 0];
        int minB = requirements[(slot - 1) * 38 * 2 + action * 2 + 1];
        // A stored 127 becomes 999, which no byte value can reach.
        if (minA == 127) minA = 999;
        if (minB == 127) minB = 999;
        byte ownerKey = indexMap[slot];
        short statB = stats[ownerKey];

        int delta = 0;
        // Action 20 always loses its textOffsets amount and clears the slot's bufV entry, whatever
        // the thresholds.
        if (action == 20) {
            delta = -textOffsets[action];
            bufV[activeSlot] = 0;
        } else if (cur >= minA && statB >= minB) {
            // When both thresholds are met, the gain is (3 * textOffsets - 1) * multiplier, e.g. 2
            // and 1 give 5.
            delta = (3 * textOffsets[action] - 1) * multiplier;
            byte grp = offsets[blob[action]];
            byte best = 0;
            // best ends as the last of offsets[0..6] that both slotProgress[activeSlot] and statB
            // reach. When the action's own group threshold lies below it, the gain is only 2 *
            // multiplier.
            for (int i = 0; i < 7; i++) {
                if (slotProgress[activeSlot] >= offsets[i])
                    if (statB >= offsets[i]) best = offsets[i];
            }
            if (grp < best) delta = 2 * multiplier;
        } else if (cur < minA && statB < minB) {
            // When both thresholds are missed, the penalty depends on the group: 0 to 2 give -1 to
            // -3, 4 gives -4, 5 and 6 give -5, then it is scaled. Group 3 instead loses
            // textOffsets unscaled. Missing only one threshold gives 0.
            if (cur < minA && statB < minB) {
                byte grp;
                switch ((grp = blob[action])) {
                    default -> {}
                    case 0 -> delta = -1;
                    case 1 -> delta = -2;
                    case 2 -> delta = -3;
                    case 4 -> delta = -4;
                    case 5 -> delta = -5;
                    case 6 -> delta = -5;
                }
                delta *= multiplier;
                if (grp == 3) delta = -textOffsets[action];
            }
        } else delta = 0;

        // repeating an action: the third time gives no gain, the fourth costs a point
        int blockedFlag = 0;
        // The count already includes this use. From the fourth use on the result is -1; on the
        // third a gain becomes 0 and the call returns -100.
        if (actionUseCounts[slot][action] >= 4) delta = -1;
        else if (actionUseCounts[slot][action] >= 3 && delta > 0) {
            delta = 0;
            blockedFlag = 1;
        }

        // The new value never drops below 0, e.g. 1 with -3 gives 0. currentValue is set even on
        // the -100 path.
        currentValue = (short) Math.max(cur + delta, 0);
        if (blockedFlag != 0) return -100;
        return delta;
    }
}
