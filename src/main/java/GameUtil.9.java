/*
 * A J2ME canvas that runs the game as a stack of numbered states, with stateStack and stackTop
 * holding the stack. Each state is a private handler that takes an event type, the handler's own
 * stack slot and an aux array. The handlers share static flags such as needsRedraw, cursor and
 * drawnCursor, and they all draw into one 128x128 Graphics. They detect fresh presses with
 * keyState & ~lastKeys, which keeps only the bits that are set now and were clear on the previous
 * frame. Locations are loaded in numbered steps by loadStep, which reads a byte stream through the
 * shared readOffset, so its steps must run in order starting at 0.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameUtil extends Canvas implements Runnable, CommandListener {
    /**
     * Cleared only while onMenuEvent calls handleMenuInput, then restored to its previous value.
     */
    private static boolean inputLocked;
    public byte[][] chunks;
    private Player[] players = new Player[20];
    public static int lastKeys;
    public static int keyState;
    public static int time;
    public static int counter;
    public static int[] scratchInts = new int[16];
    private volatile boolean running;
    public static int frameDelta;
    public static int frameCount;
    public static boolean forceRedraw = false;
    public static boolean gameOverFlag = false;
    private Graphics graphics;
    private static long lastPaintTime = 0L;
    public Thread gameThread = null;
    /**
     * Holds up to eight state ids. A handler whose slot equals stackTop is the top state, and it
     * reads stateStack[slot - 1] as the state beneath it.
     */
    private static int[] stateStack = new int[8];
    private static int stackTop = 0;
    private boolean exitRequested = false;
    /**
     * Resource codes indexed by location, so location 0 uses 15 and location 6 uses 22. loadStep
     * acquires and reads the entry for the location it loads.
     */
    public static short[] codes = {15, 17, 18, 19, 20, 21, 22};
    public static String[] labels;
    public static String[] itemNames = new String[9];
    public static byte[] blockSizes;
    public static int[][][] mapLayers;
    public static byte[][] cellData;
    public static byte[][] animData;
    private static byte[] scratchBytes;
    private static String[] hintTexts;
    private static String[] pageNames;
    /**
     * Shared by the menu-style handlers. When it differs from drawnCursor, only the option list is
     * redrawn instead of the whole dialog.
     */
    private static int cursor;
    private static Animation backdrop;
    private static String[] menuItems;
    /**
     * Set to true when a state is entered. A full repaint clears it, and while it is false the
     * handlers repaint only what changed.
     */
    private static boolean needsRedraw;
    private static int fadeStep;
    private static Animation iconSheet;
    private static boolean dirty;
    private static String titleText;
    public static byte currentLevel;
    private static boolean taggedOnly;
    private static String editValue;
    private static boolean editing;
    private static boolean exploring = false;
    public Image background;
    public Graphics screenGraphics;
    private static boolean bootDone;
    private static boolean endingStarted;
    private static boolean isOptions;
    public static boolean autoFire;
    public static boolean hintsOn;
    public static boolean alarmSet;
    public int dirtyCounter;
    public static int currentLevel2;
    public static int cursorY;
    public static int cursorWidth;
    public static int cursorHeight;
    private static Actor board;
    private static byte[][] actionUseCounts = new byte[9][38];
    private static int drawnCursor;
    public static boolean bossDefeated;
    public static boolean hardMode;
    public static boolean dialogOpen;
    public static boolean allied;
    public static int saveSlot;
    public static int saveStep;
    public static int delayTimer;
    private static boolean confirmed;
    private static String[] choiceLabels;
    public static boolean dialogCancelled;
    private static Animation cursorView;
    private static Animation markerView;
    private static Animation bottomPanel;
    private static int lastHover;
    private static String[] cellNames;
    private static byte cursorCell;
    private static int moveCost;
    private static int eventCount;
    public static Font font;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static Actor[] sortedUnits;
    public static byte[][] tileMap;
    public static Animation[] sprites;
    public static byte[] pendingAction;
    public static int gridCols;
    public static int gridRows;
    public static int baseX;
    public static int baseY;
    public static int currentLocation;
    public static byte[] levelData;
    /**
     * Position in levelData. loadStep advances it across separate calls, so each step depends on
     * where the previous step stopped.
     */
    public static int readOffset;
    public static boolean isShowingMenu;
    public static boolean isGameRunning;
    public static int nextScene;
    /**
     * Bit 0 and bit 1 mark the two slots that allocSlot hands out.
     */
    public static int slotMask;
    private static boolean arrivalSoundPlayed;
    private static int[] menuColors;
    private static Image[] icons;
    private static int lastCommand;
    private static int currentItem;
    private static Animation textFont;
    private static int taskCount;
    private static byte[] saveBuffer;
    private static short[] stats;
    private static short[] peakStats;
    public static int queuedActionCount;
    public static boolean statsVisible;
    public static int levelCounter;

    // Event types: 0 update, 1 draw, 2 enter, 3 leave.
    private void onSaveEvent(int type, int slot, int[] aux) {
        // Update work runs only when this handler is the top state. saveStep drives the flow: 0
        // asks the question, 1 saves, 2 shows success and 3 shows failure.
        if (type == 0) {
            if (slot == stackTop) {
                // Counts down by the frame time on every update. Steps 2 and 3 wait for it to
                // reach zero.
                delayTimer -= frameDelta;
                switch (saveStep) {
                    case 0:
                        if (needsRedraw) {
                            // While a full redraw is pending, the update is also forwarded to the
                            // state beneath.
                            dispatchEvent(slot - 1, stateStack[slot - 1], 0, aux);
                        }
                        // A result of -1 or the third choice pops this state. The first or second
                        // choice advances to the save step.
                        switch (handleMenuInput(3)) {
                            case -1:
                            case 2:
                                popState(true);
                                return;
                            case 0:
                            case 1:
                                saveStep++;
                                return;
                            default:
                                return;
                        }
                    case 1:
                        needsRedraw = true;
                        // The state beneath is not updated when its id is 13.
                        if (stateStack[stackTop - 1] != 13) {
                            dispatchEvent(slot - 1, stateStack[slot - 1], 0, aux);
                        }
                        // A failed save jumps to step 3 instead of 2. Both outcomes then wait the
                        // same delay.
                        try {
                            saveGame(saveSlot);
                            saveStep++;
                        } catch (Exception e) {
                            saveStep = 3;
                        }
                        // The result message stays up for 2500 time units. For example, with a
                        // frameDelta of 50 that is 50 updates.
                        delayTimer = 2500;
                        break;
                    case 2:
                    case 3:
                        if (delayTimer <= 0) {
                            // If the second choice was picked, state 33 is pushed after the delay.
                            // confirmed is set first so that step 2 stops repainting its success
                            // box. Any other choice just pops.
                            if (cursor == 1) {
                                confirmed = true;
                                pushState(33, aux);
                                break;
                            }
                            popState(true);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
        } else if (type == 4) {
            // Event type 4 closes this state when dialogCancelled is set or the save has already
            // finished, whether it succeeded or failed.
            if (dialogCancelled || saveStep == 3 || saveStep == 2) {
                popState(true);
                return;
            }
        } else if (type == 1) {
            switch (saveStep) {
                case 0:
                    if (needsRedraw) {
                        dispatchEvent(slot - 1, stateStack[slot - 1], 1, aux);
                        String text;
                        // A negative level is shown as string 23 followed by its magnitude, so -3
                        // gives string 23, a space and "3". Zero or more is shown as the number
                        // followed by string 24.
                        if (currentLevel < 0) {
                            text = getCachedString(23) + " " + (-currentLevel);
                        } else {
                            text = currentLevel + getCachedString(24);
                        }
                        drawDialog(text, choiceLabels, cursor, -1, -1, -1, 0, false);
                        updateCommands(textFont, -1, 0);
                        needsRedraw = false;
                        break;
                    }
                    if (cursor != drawnCursor) {
                        drawOptions(choiceLabels, cursor);
                        drawnCursor = cursor;
                    }
                    break;
                case 2:
                    // After state 33 has been pushed, confirmed keeps the success box from being
                    // drawn again.
                    if (!confirmed && needsRedraw) {
                        if (stateStack[stackTop - 1] != 13) {
                            dispatchEvent(slot - 1, stateStack[slot - 1], 1, aux);
                        }
                        forceRedraw = false;
                        drawRoundBox(9, 48, 110, 33, 18568, 6724044);
                        textFont.drawText(graphics, getCachedString(21), 64, 49, 12, Graphics.HCENTER);
                        needsRedraw = false;
                    }
                    break;
                case 3:
                    if (needsRedraw) {
                        if (stateStack[stackTop - 1] != 13) {
                            dispatchEvent(slot - 1, stateStack[slot - 1], 1, aux);
                        }
                        drawTitledBox(getCachedString(22), 48, 110, 33);
                        needsRedraw = false;
                    }
                    break;
                default:
                    break;
            }
            return;
        } else if (type == 2) {
            // aux must hold at least two entries: aux[0] is the save slot and aux[1] is the step
            // to start from.
            choiceLabels = new String[]{
                getCachedString(18),
                getCachedString(19),
                getCachedString(20)
            };
            saveSlot = aux[0];
            saveStep = aux[1];
            cursor = 0;
            confirmed = false;
            dialogCancelled = false;
            needsRedraw = true;
            // Matching drawnCursor to cursor keeps the first draw from repainting the options
            // separately after the full dialog.
            drawnCursor = cursor;
            flushResources();
        }
    }

    private void onTravelEvent(int type, int slot, int[] aux) {
        if (type == 0) {
            if (slot == stackTop) {
                // applyModifiers is given the highlighted cell on every update and its result
                // replaces it.
                cursorCell = applyModifiers(cursorCell);
                // A fresh press of any key in mask 0x4800 pushes state 13 on top of this one.
                if ((keyState & ~lastKeys & 0x4800) != 0) {
                    pushState(13, aux);
                    return;
                }
                // A fresh confirm-type press either returns, when the current location is picked,
                // or travels. To travel it advances the clock by moveCost, records the target in
                // currentLevel2 and pops this state. It then paints the loading text straight into
                // graphics and replaces the top state with state 9.
                if ((keyState & ~lastKeys & 0x208020) != 0) {
                    if (cursorCell == currentLocation) {
                        updateCommands(textFont, 7, -1);
                        resume();
                        return;
                    }
                    updateCommands(textFont, -1, -1);
                    setDate(0, 0, moveCost);
                    currentLevel2 = cursorCell;
                    resume();
                    graphics.setClip(0, 0, 128, 128);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 128);
                    textFont.drawText(graphics, getCachedString(25), 64, 64, 0, Graphics.HCENTER);
                    swapTop(9, true, aux);
                    return;
                }
            }
        } else if (type == 4) {
            // cursorCell always holds a location index of 0 or more, so -1 never equals it and the
            // next draw does a full repaint.
            lastHover = -1;
            return;
        } else if (type == 1) {
            if (slot == stackTop) {
                // When the highlight has not moved, only a 15x15 area around the marker is
                // redrawn. For a marker at (40, 30) that area is x 34 to 48 and y 24 to 38.
                if (cursorCell == lastHover && !needsRedraw) {
                    // Only the area around the marker needs repainting.
                    graphics.setClip(markerView.x - 6, markerView.y - 6, 15, 15);
                    cursorView.reset();
                    cursorView.draw(graphics);
                    graphics.setClip(0, 0, 128, 128);
                } else {
                    lastHover = cursorCell;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 128);
                    cursorView.reset();
                    cursorView.draw(graphics);
                    markerView.setPosition(animData[cursorCell][0], animData[cursorCell][1]);
                    markerView.reset();
                    markerView.draw(graphics);
                    int x = animData[cursorCell][0] - animData[currentLocation][0];
                    int y = animData[cursorCell][1] - animData[currentLocation][1];
                    // The travel cost is the Manhattan distance between the two cells' animData
                    // coordinates divided by 4, using integer division. For example, dx 20 and dy
                    // -12 give (20 + 12) / 4 = 8, which is shown as ",8min".
                    moveCost = (Math.abs(x) + Math.abs(y)) / 4;
                    String path = "," + moveCost + "min";
                    textFont.drawText(graphics, "<", 0, 11, 10, Graphics.LEFT);
                    textFont.drawText(graphics, ">", 128, 11, 10, Graphics.RIGHT);
                    textFont.drawText(graphics, cellNames[cursorCell] + path, 64, 11, 10, Graphics.HCENTER);
                    textFont.drawText(graphics, cellNames[cursorCell] + path, 64, 11, 10, Graphics.HCENTER);
                    drawHeader(textFont);
                    updateCommands(textFont, 7, 0);
                    needsRedraw = false;
                }
                // The marker is drawn and its animation reset on both the partial and the full
                // repaint path.
                markerView.draw(graphics);
                markerView.reset();
                return;
            }
        } else if (type == 2) {
            stopAllSounds();
            cursorView = new Animation(5242884);
            cursorView.setFrame(0);
            cursorView.setPosition(64, 73);
            markerView = new Animation(5242884);
            markerView.setFrame(1);
            bottomPanel = new Animation(6292872);
            // Location 1 starts the highlight on cell 0.
            if (currentLocation == 1) {
                currentLocation = 0;
            }
            lastHover = -1;
            cursorCell = (byte) currentLocation;
            // Copies the first seven labels, so labels must hold at least seven entries. cellNames
            // is indexed by the same cell numbers as animData.
            cellNames = new String[7];
            for (byte i = 0; i < 7; i++) {
                cellNames[i] = labels[i];
            }
            needsRedraw = true;
            flushResources();
            lastCommand = -1;
            updateCommands(textFont, 7, 0);
            playSound(19, true);
            return;
        } else if (type == 3) {
            // Disposes the three views that the enter event created, so it relies on enter having
            // run first.
            stopAllSounds();
            cursorView.dispose();
            cursorView = null;
            markerView.dispose();
            markerView = null;
            bottomPanel.dispose();
            bottomPanel = null;
        }
    }

    public final void resume() {
        // bossDefeated is cleared before the pop, so the state that is uncovered sees it as false.
        bossDefeated = false;
        popState(true);
    }

    private void onLoadEvent(int type, int slot, int[] aux) {
        // Each update performs one loading stage selected by eventCount. This spreads the work
        // across frames while the draw event repaints the loading text.
        if (type == 0) {
            switch (eventCount) {
                case 0:
                    levelCounter = 0;
                    queuedActionCount = 0;
                    bootDone = false;
                    taskCount = 0;
                    // Zeroes the first 30 bytes, so saveBuffer must be at least that long.
                    for (int i = 0; i < 30; i++) {
                        saveBuffer[i] = 0;
                    }
                    actionUseCounts = new byte[9][38];
                    eventCount++;
                    break;
                case 1:
                    // A nextScene of -1 builds fresh game state. Any other value loads that saved
                    // game.
                    if (nextScene == -1) {
                        loadItemNames();
                        resetCalendar();
                        loadAssets();
                        resetGame();
                        clearPathFlags();
                        currentLevel2 = 0;
                        hintsOn = true;
                        alarmSet = true;
                    } else {
                        try {
                            loadGame(nextScene);
                            loadAssets();
                        } catch (Exception e) {
                            // If loading fails, eventCount does not advance, so this stage is
                            // tried again on the next update.
                            return;
                        }
                    }
                    eventCount++;
                    break;
                case 2:
                    isOptions = true;
                    endingStarted = false;
                    Actor.loadLevel(11, 2);
                    eventCount++;
                    break;
                case 3:
                    // When Actor.version is 1, four pairs of players exchange buffers: 1 with 6, 4
                    // with 8, 3 with 7 and 2 with 5.
                    if (Actor.version == 1) {
                        Actor.players[1].swapBuffers(Actor.players[6]);
                        Actor.players[4].swapBuffers(Actor.players[8]);
                        Actor.players[3].swapBuffers(Actor.players[7]);
                        Actor.players[2].swapBuffers(Actor.players[5]);
                    }
                    // initMenus runs only when a saved game was loaded.
                    if (nextScene != -1) {
                        initMenus();
                    }
                    eventCount++;
                    break;
                case 4:
                    // The final stage does not advance eventCount. It replaces this state with
                    // state 6.
                    swapTop(6, true, aux);
                    break;
                default:
                    break;
            }
            return;
        } else if (type == 1) {
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            textFont.drawText(graphics, getCachedString(25), 64, 64, 0, Graphics.HCENTER);
            return;
        } else if (type == 2) {
            // Restarts the stages from 0 and loads sprite sheets 0 to 4, which the leave event
            // unloads again.
            eventCount = 0;
            SpriteSheet.load(0);
            SpriteSheet.load(1);
            SpriteSheet.load(2);
            SpriteSheet.load(3);
            SpriteSheet.load(4);
            updateCommands(textFont, -1, -1);
            return;
        } else if (type == 3) {
            SpriteSheet.unload(0);
            SpriteSheet.unload(1);
            SpriteSheet.unload(2);
            SpriteSheet.unload(3);
            SpriteSheet.unload(4);
        }
    }

    private void onMenuEvent(int type, int slot, int[] aux) {
        if (type == 0) {
            // Runs only on frames where at least one key was freshly pressed. Input is unlocked
            // just for the handleMenuInput call, and the previous lock value is put back
            // afterwards.
            if ((keyState & ~lastKeys) != 0) {
                boolean prevLock = inputLocked;
                inputLocked = false;
                int choice = handleMenuInput(2);
                inputLocked = prevLock;
                switch (choice) {
                    // A result of -1 or the second choice sets dialogCancelled and pops. The first
                    // choice flags an exit and calls destroyApp, ignoring any exception it throws.
                    case -1:
                    case 1:
                        dialogCancelled = true;
                        popState(true);
                        break;
                    case 0:
                        exitRequested = true;
                        try {
                            Midlet.instance.destroyApp(true);
                        } catch (Exception e) {
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
        } else if (type == 1) {
            if (needsRedraw) {
                // The backdrop depends on the state beneath. State 1 shows the background image,
                // state 13 shows a black fill, and any other state leaves the screen as it is.
                if (stateStack[stackTop - 1] == 1) {
                    graphics.drawImage(background, 0, 0, 0);
                } else if (stateStack[stackTop - 1] == 13) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 128);
                }
                drawDialog(getCachedString(458755), menuItems, cursor, -1, -1, -1, 0, false);
                updateCommands(textFont, 1, 0);
                needsRedraw = false;
                return;
            }
            if (cursor != drawnCursor) {
                drawOptions(menuItems, cursor);
                drawnCursor = cursor;
                return;
            }
        } else if (type == 2) {
            // The dialog opens with the second item highlighted.
            cursor = 1;
            drawnCursor = 1;
            currentItem = 1;
            needsRedraw = true;
        }
    }

    private void onStatsEvent(int type, int slot, int[] aux) {
        if (type == 0) {
            if (slot == stackTop) {
                // dialogOpen is set on every update while this state is on top, and the leave
                // event clears it.
                dialogOpen = true;
                // A fresh press of any key in mask 0x8020 stops all sounds and closes this state.
                if ((keyState & ~lastKeys & 0x8020) != 0) {
                    stopAllSounds();
                    popState(true);
                    return;
                }
            }
        } else if (type == 1) {
            if (slot == stackTop) {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(4812199);
                if (needsRedraw) {
                    graphics.fillRect(0, 0, 128, 128);
                } else {
                    graphics.fillRect(0, 0, 128, 18);
                    graphics.fillRect(0, 111, 128, 17);
                    graphics.fillRect(21, 53, 19, 55);
                }
                Actor.players[Actor.playerIndex].activeState.reset();
                Actor.players[Actor.playerIndex].activeState.draw(graphics);

                if (needsRedraw) {
                    graphics.setColor(4812199);
                    graphics.fillRect(0, 0, 128, 128);
                    textFont.drawText(graphics, getCachedString(458758), 64, 26, 9, Graphics.HCENTER);
                    // The string id is offset by stats[4] / 12 using integer division. For
                    // example, stats[4] = 30 selects 458758 + 2.
                    textFont.drawText(graphics, getCachedString(458758 + stats[4] / 12), 64, 53, 0, Graphics.HCENTER);
                    int y = 67;
                    // Copies peakStats[0..3] into stats[0..3] and prints each value on a row 14
                    // pixels below the last, at y 67, 81, 95 and 109.
                    for (int i = 0; i < 4; i++) {
                        stats[i] = peakStats[i];
                        textFont.drawText(graphics, hintTexts[0 + i] + ":", 49, y, 0, Graphics.LEFT);
                        iconSheet.drawFrame(graphics, 2 + i, 98, y + 2, 0);
                        textFont.drawText(graphics, "" + stats[i], 127, y, 0, Graphics.RIGHT);
                        y += 14;
                    }
                    updateCommands(textFont, -1, 0);
                    needsRedraw = false;
                    return;
                }
            }
        } else if (type == 2) {
            // The current player switches to state 1 and is placed at (17, 65) on frame 12. The
            // leave event puts it back in state 0 and resets the viewport.
            Actor.players[Actor.playerIndex].selectState(1);
            Actor.players[Actor.playerIndex].activeState.setPosition(17, 65);
            Actor.players[Actor.playerIndex].activeState.setFrame(12);
            needsRedraw = true;
            return;
        } else if (type == 3) {
            setViewport(0, 0, 128, 128);
            Actor.players[Actor.playerIndex].selectState(0);
            statsVisible = false;
            dialogOpen = false;
        }
    }

    /**
     * Only one clip is stored in static fields, so a second save before a restore overwrites the
     * first.
     */
    public static final void saveClip(Graphics gr) {
        clipX = gr.getClipX();
        clipY = gr.getClipY();
        clipWidth = gr.getClipWidth();
        clipHeight = gr.getClipHeight();
    }

    public static final void restoreClip(Graphics gr) {
        gr.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Returns the lowest free slot, 0 or 1, and marks it as taken, or returns -1 when both are
     * taken. For example, a slotMask of 1 returns 1 and leaves the mask at 3.
     */
    public static final int allocSlot() {
        for (int i = 0; i < 2; i++) {
            boolean isLocked = (slotMask & 1 << i) != 0;
            if (!isLocked) {
                slotMask |= 1 << i;
                return i;
            }
        }
        return -1;
    }

    /**
     * Clears the bit for slot i. Freeing a slot that is already free leaves the mask unchanged.
     */
    public static final void freeSlot(int i) {
        slotMask &= ~(1 << i);
    }

    /**
     * Fills itemNames from cached resource 2 and reloads the cache after acquiring and again after
     * releasing it. The resource may hold at most nine entries.
     */
    public static final void loadItemNames() {
        acquire(2);
        reloadCache();
        byte[][] bytes = (byte[][]) getCachedObject(2);
        for (int i = 0; i < bytes.length; i++) {
            itemNames[i] = new String(bytes[i]);
        }
        release(2);
        reloadCache();
    }

    // Loads a location in steps; returns true once the last step is done.
    private boolean loadStep(int location, int step) {
        // Step 0 reads a header: columns, rows, baseX and baseY as unsigned bytes, followed by two
        // bytes of cursor size.
        if (step == 0) {
            currentLocation = location;
            slotMask = 0;
            acquire(codes[location]);
            reloadCache();
            levelData = getCachedBytes(codes[location]);
            release(codes[location]);

            readOffset = 0;
            gridCols = levelData[readOffset++] & 0xFF;
            gridRows = levelData[readOffset++] & 0xFF;
            baseX = levelData[readOffset++] & 0xFF;
            baseY = levelData[readOffset++] & 0xFF;
            // allied or autoFire forces a 5x5 cursor and skips the stored size, and autoFire is
            // cleared so it applies only once. isShowingMenu keeps the previous size and is itself
            // cleared afterwards.
            if (allied || autoFire) {
                cursorHeight = 5;
                cursorWidth = 5;
                readOffset += 2;
                autoFire = false;
            } else {
                if (isShowingMenu) {
                    readOffset += 2;
                } else {
                    cursorHeight = levelData[readOffset++] & 0xFF;
                    cursorWidth = levelData[readOffset++] & 0xFF;
                }
                isShowingMenu = false;
            }
            return false;
        }
        if (step == 1) {
            // Reads three 5-byte records, each a kind byte and an int. Kind 0 stores the int as a
            // colour, and any other kind loads it as an image.
            for (int it = 0; it < 3; it++) {
                byte kind;
                if ((kind = (byte) readUnsignedByte(levelData, readOffset++)) == 0) {
                    menuColors[it] = readInt(levelData, readOffset);
                    icons[it] = null;
                } else {
                    icons[it] = loadImage(readInt(levelData, readOffset));
                }
                readOffset += 4;
            }
            tileMap = new byte[gridRows][gridCols];
            for (int j = 0; j < tileMap.length; j++) {
                for (int k = 0; k < tileMap[j].length; k++) {
                    // A value of -1 marks a cell that no sprite covers.
                    tileMap[j][k] = -1;
                }
            }
            return false;
        }
        if (step == 2) {
            // The panel is drawn 56 pixels above baseY (48 + 2 + 6). The next byte gives the
            // number of sprites, and every later step needs this array.
            drawPanel(screenGraphics, baseX, baseY - 48 - 2 - 6, gridRows, gridCols);
            sprites = new Animation[readUnsignedByte(levelData, readOffset++)];
            return false;
        }
        // Each call in this range parses exactly one sprite. With 4 sprites, steps 3 to 6 parse
        // them and step 7 finishes the load, for eight calls in all.
        if (step >= 3 && step < 3 + sprites.length) {
            int index = step - 3;
            sprites[index] = new Animation();
            Animation sprite = sprites[index];
            readOffset = sprite.parse(levelData, readOffset);
            // Depth grows by 16 per index, so index 0 gets 16 and index 2 gets 48.
            sprite.depth = (index << 4) + 16;
            byte visibility = levelData[readOffset++];
            sprite.setFlag(512, visibility != 0);
            // Any nonzero visibility draws one frame onto screenGraphics, with flag 32 adding 1
            // and flag 64 adding 2 to the last drawFrame argument. Visibility 1 then sets flag 1
            // and disposes the sprite, except for indices 0, 8 and 9 at location 2 and indices 3
            // and 5 at location 6.
            if (visibility != 0) {
                int frame = levelData[readOffset++] & 0xFF;
                sprite.drawFrame(screenGraphics, frame, sprite.x, sprite.y, (sprite.hasFlag(32) ? 1 : 0) + (sprite.hasFlag(64) ? 2 : 0));
                if (visibility == 1) {
                    int hide = 1;
                    switch (currentLocation) {
                        case 2:
                            if (index == 9
                                    || index == 0
                                    || index == 8) {
                                hide = 0;
                            }
                            break;
                        case 6:
                            if (index == 5
                                    || index == 3) {
                                hide = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    if (hide != 0) {
                        sprite.setFlag(1, true);
                        sprite.dispose();
                    }
                }
            }

            sprite.offsetX = levelData[readOffset++];
            sprite.offsetY = levelData[readOffset++];
            sprite.offsetZ = levelData[readOffset++];
            byte hasExtra;
            // An optional block is stored as its tag followed by blockSizes[tag] bytes.
            if ((hasExtra = levelData[readOffset++]) != 0) {
                byte tag = levelData[readOffset++];
                byte[] extra = new byte[1 + blockSizes[tag]];
                extra[0] = tag;
                for (int k = 1; k < extra.length; k++) {
                    extra[k] = levelData[readOffset++];
                }
                sprite.extraData = extra;
            }
            sprite.setFlag(256, readUnsignedByte(levelData, readOffset++) != 0);
            sprite.bounds = new byte[4];
            sprite.bounds[0] = levelData[readOffset++];
            sprite.bounds[1] = levelData[readOffset++];
            sprite.bounds[2] = levelData[readOffset++];
            sprite.bounds[3] = levelData[readOffset++];
            // The four bounds bytes are read unsigned as start column, start row, width and
            // height. Bounds (2, 3, 2, 1) mark tileMap[3][2] and tileMap[3][3] with this sprite's
            // index, and a later sprite overwrites an earlier one.
            int startX = sprite.bounds[0] & 0xFF;
            int startY = sprite.bounds[1] & 0xFF;
            int sizeX = sprite.bounds[2] & 0xFF;
            int sizeY = sprite.bounds[3] & 0xFF;
            for (int j2 = 0; j2 < sizeY; j2++) {
                for (int k2 = 0; k2 < sizeX; k2++) {
                    tileMap[startY + j2][startX + k2] = (byte) index;
                }
            }
            return false;
        }

        // Reached only after every sprite step. Players other than the current one get slot i % 2,
        // every player enters state 2, and levelData is dropped.
        release(codes[location]);
        reloadCache();
        sortedUnits = new Actor[Actor.players.length];
        for (int i3 = 0; i3 < Actor.players.length; i3++) {
            Actor player = Actor.players[i3];
            if (Actor.players[Actor.playerIndex] != player) {
                player.setSlot(i3 % 2);
            }
        }
        isGameRunning = true;
        arrivalSoundPlayed = false;
        for (int i3 = 0; i3 < Actor.players.length; i3++) {
            Actor.players[i3].depth = 0;
            Actor.players[i3].enterState(2);
        }
        if (hardMode) {
            board.setFlag(256, true);
            board.updateSprite();
        }
        levelData = null;
        return true;
    }

    /**
     * Disposes every sprite and releases the states of all players except the current one.
     */
    private void releaseResources() {
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    sprites[i].dispose();
                }
                sprites[i] = null;
            }
        }
        sprites = null;
        for (int i = 0; i < Actor.players.length; i++) {
            Actor player;
            if ((player = Actor.players[i]) != Actor.players[Actor.playerIndex]) {
                player.releaseStates();
            }
        }
        pendingAction = null;
    }
}
