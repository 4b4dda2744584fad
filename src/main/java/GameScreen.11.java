/*
 * Runs a game's screens as a state machine on a canvas: each screen is a handler that receives an
 * event code, and levelProgress holds the state id at each depth while modeIndex is the top depth.
 * Overlay states such as saving, quitting and name entry pass update and paint events down to the
 * state below via dispatchState, so they draw over it. Input is read by comparing keyState with
 * previousKeys to find keys newly pressed this frame. Loading states do one step per update so a
 * progress screen can repaint between steps. Many static fields, such as selection, needsRedraw
 * and cancelFlag, are shared by several states.
 */
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
    private static String[] languageCodes = {"EN", "BG", "HR", "CS", "DE", "EL", "HE", "HU", "RO", "SR", "SK", "SL", "TR"};
    private static String languageCode = "EN";
    private static int retryCount = 0;
    private static boolean musicOn;
    private static boolean gameStarted;
    /**
     * Key bits from the previous frame; keyState & ~previousKeys gives the keys newly pressed this
     * frame, which every handler uses so that a held key acts only once.
     */
    public static int previousKeys;
    public static int keyState;
    public static int counter;
    public static int frameCount;
    private static StringBuffer textBuffer;
    private static String[] keyLabels;
    private static boolean capsLock;
    public static int frameDelta = 0;
    public static int currentScreen;
    public static boolean actionPending = false;
    private Graphics graphics;
    /**
     * State id per stack depth; index modeIndex - 1 is the state directly below the top, which
     * overlays test (for example against 1 or 13) to choose a background.
     */
    private static int[] levelProgress = new int[8];
    private static int modeIndex = 0;
    private boolean exiting = false;
    public static String[] stringTable;
    public static String[] categoryNames = new String[9];
    /**
     * Neighbour table read by navigate: row n holds the four cells reachable from cell n, one per
     * direction.
     */
    public static byte[][] audioLengths;
    private static byte[] actionCost;
    private static byte[] actionWeight;
    private static byte[] dataY;
    private static String[] descriptions2;
    private static byte[] dataZ;
    private static byte[] dataA;
    private static byte[] animData;
    private static String[] labelList;
    private static byte[] spriteData;
    private static int selection;
    private int inputTick = 0;
    private static String[] quitOptions;
    public static String[] menuTexts;
    private static boolean needsRedraw;
    private static int menuTop;
    private static int menuBottom;
    private static int menuStep;
    private static boolean dialogOpen;
    private static SpriteAnimation buttonPanel;
    private static boolean cursorVisible;
    private static String currentText2;
    public static byte attempts;
    private static String[] labels;
    private static int cursorRow2;
    public Image backgroundImage2;
    public SpriteAnimation backWidget;
    private static boolean active2;
    private static boolean busy;
    private static boolean eventTriggered;
    private static boolean blinkVisible;
    public static boolean headerVisible;
    public static boolean doorOpen;
    public static boolean hasSeenIntro;
    public static int currentPage;
    public static int currentChapter;
    private static boolean confirmSent;
    /**
     * Depth of the state stack; a handler runs its input logic only when its depth equals this
     * value.
     */
    private static Stack historyStack = new Stack<>();
    private static byte[][] boardCells = new byte[9][38];
    private static int lastDrawnIndex;
    private static Random random2;
    private static char separatorChar;
    public static boolean titleDrawn;
    public static int saveSlot;
    public static int savePhase;
    public static int messageTimer;
    private static boolean winFlag;
    private static String[] choiceTexts;
    public static boolean cancelFlag;
    private static int mapCursor;
    private static int startCursor;
    private static byte[] mapKeys;
    private static int[] mapCosts;
    private static short[] mapDistances;
    private static String[] mapNames;
    private static int estimatedMinutes;
    private static String routeText;
    private static boolean mapDirty;
    private static Image[] imageCache;
    private static boolean routeChanged;
    /**
     * Six x,y pairs, one per map location image in imageCache; pair i is at indices 2i and 2i+1.
     */
    public static final int[] spriteOffsets = {182, 222, 182, 121, 103, 93, 38, 47, 40, 125, 39, 230};
    public static int animFrame3 = 0;
    public static int loadStep;
    public static byte[] packedData;
    public static int dataPos;
    public static int recordCount;
    /**
     * Step counter for stateGameLoading, reset to 0 on enter and advanced once per update.
     */
    private static int stateStep;
    private static String editedName;
    private static boolean nameDirty;
    private static int nameSlot;
    private static String nameTitle;
    /**
     * One saved clip rectangle, not a stack: a second saveClip before restoreClip overwrites the
     * first.
     */
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int activeIndex;
    public static int pendingAction;
    /**
     * Bit i set means slot i (0 or 1) is taken; managed only by allocateSlot and freeSlot.
     */
    public static int slotMask;
    private static int listIndex;
    private static SpriteAnimation font;
    private static SpriteAnimation blackFont;
    private static SpriteAnimation smallFont;
    private static int eventCount;
    private static byte[] doneFlags;
    private static short[] barValues;
    private static short[] itemValues;
    public static int pendingSize;
    public static boolean ended;
    public static int bonusCount;

    /**
     * Draws a panel with a wrapped message, an icon frame and a "label: - amount" line. A '|'
     * (char 124) in the message counts as one extra line, which makes the panel 22 pixels taller
     * and moves the icon and amount 20 pixels down, e.g. y 100 becomes 120.
     */
    public final void drawItemDialog(int icon, String label, int amount, String message) {
        int extraLines = 0;
        if (message.indexOf(124) != -1) {
            extraLines = 1;
        }
        drawPanel(38, 60, 164, 45 + 22 * extraLines, 18568, 6724044);
        smallFont.drawWrappedText(graphics, message, 120, 56, 140, 50, 12, 1);
        buttonPanel.drawFrame(graphics, icon + 2, 60, 100 + 20 * extraLines, 0);
        font.drawString(graphics, new StringBuffer().append(label).append(": - ").append(amount).toString(), 132, 98 + 20 * extraLines, 12, 1);
    }

    // Moves through the neighbour table by the newly pressed direction key.
    public final byte navigate(byte cell) {
        byte next = cell;
        // Only newly pressed keys count, so holding a direction moves one cell rather than one per
        // frame.
        if ((keyState & ~previousKeys) != 0) {
            // Each mask covers two key bits, so either key picks the same direction. The first
            // matching branch wins, and with no match the cell is returned unchanged.
            if ((keyState & ~previousKeys & 0x40010) != 0) {
                next = audioLengths[cell][0];
            } else if ((keyState & ~previousKeys & 0x20004) != 0) {
                next = audioLengths[cell][1];
            } else if ((keyState & ~previousKeys & 0x80040) != 0) {
                next = audioLengths[cell][2];
            } else if ((keyState & ~previousKeys & 0x100100) != 0) {
                next = audioLengths[cell][3];
            }
        }
        return next;
    }

    // State handlers get event 0 = update, 1 = paint, 2 = enter, 3 = leave.
    private final void stateSave(int event, int depth, int[] params) {
        if (event == 0) {
            if (depth == modeIndex) {
                // Counts down every update, though only phases 2 and 3 test it, after phase 1 sets
                // it to 2500.
                messageTimer -= frameDelta;
                switch (savePhase) {
                    case 0:
                        if (needsRedraw) {
                            // While the menu is shown, the state beneath keeps updating.
                            dispatchState(depth - 1, levelProgress[depth - 1], 0, params);
                        }
                        // Choices -1 and 2 close the overlay; 0 and 1 both go on to save, and
                        // selection still says which one was picked for phase 3.
                        switch (getMenuChoice(3)) {
                            case -1:
                            case 2:
                                popState(true);
                                return;
                            case 0:
                            case 1:
                                savePhase++;
                                return;
                            default:
                                return;
                        }
                    case 1:
                        needsRedraw = true;
                        if (levelProgress[modeIndex - 1] != 13) {
                            dispatchState(depth - 1, levelProgress[depth - 1], 0, params);
                        }
                        try {
                            // Success moves to phase 2, any exception to phase 3, so both show a
                            // message for the same timer.
                            saveGame(saveSlot);
                            savePhase++;
                        } catch (Exception e) {
                            savePhase = 3;
                        }
                        messageTimer = 2500;
                        confirmSent = false;
                        break;
                    case 2:
                        // confirmSent makes the success sound play once, although phase 2 runs for
                        // many frames before falling through to the timer check.
                        if (!confirmSent) {
                            playSound(10, true);
                            confirmSent = true;
                        }
                        // falls through
                    case 3:
                        if (messageTimer <= 0) {
                            // After the message, picking the second option (selection 1) sets
                            // winFlag and pushes state 33; any other choice just returns to the
                            // state below.
                            if (selection == 1) {
                                winFlag = true;
                                pushState(33, params);
                            } else {
                                popState(true);
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
        } else if (event == 4) {
            // cancelFlag is set when the quit dialog is cancelled, so this closes the save overlay
            // too; it also closes once the result message is showing.
            if (cancelFlag || savePhase == 3 || savePhase == 2) {
                popState(true);
                return;
            }
        } else {
            if (event == 1) {
                switch (savePhase) {
                    case 0:
                        if (needsRedraw) {
                            dispatchState(depth - 1, levelProgress[depth - 1], 1, params);
                            // A negative attempts value is shown as text 31 followed by its
                            // absolute value, e.g. -3 gives text 31 then " 3"; otherwise the
                            // number comes before text 32.
                            drawMenu(attempts < 0 ? new StringBuffer().append(getText(31L)).append(" ").append(-attempts).toString()
                                    : new StringBuffer().append(attempts).append(getText(32L)).toString(), choiceTexts, selection, -1, -1, -1, 0,
                                    false);
                            drawSoftKeys(smallFont, -1, 0);
                            needsRedraw = true;
                            break;
                        }
                        // Once drawn, only the highlight is redrawn, and only when the selection
                        // moved.
                        if (selection != lastDrawnIndex) {
                            redrawMenu(choiceTexts, selection);
                            lastDrawnIndex = selection;
                        }
                        break;
                    case 2:
                        // winFlag suppresses the success panel after state 33 has been pushed.
                        if (!winFlag && needsRedraw) {
                            if (levelProgress[modeIndex - 1] != 13) {
                                dispatchState(depth - 1, levelProgress[depth - 1], 1, params);
                            }
                            actionPending = false;
                            drawPanel(23, 128, 194, 65, 18568, 6724044);
                            smallFont.drawString(graphics, getText(29L), 120, 145, 18, 1);
                            needsRedraw = false;
                        }
                        break;
                    case 3:
                        if (needsRedraw) {
                            if (levelProgress[modeIndex - 1] != 13) {
                                dispatchState(depth - 1, levelProgress[depth - 1], 1, params);
                            }
                            drawMessage(getText(30L), 128, 194, 65);
                            needsRedraw = false;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            if (event == 2) {
                choiceTexts = new String[]{getText(26L), getText(27L), getText(28L)};
                // params[0] picks the slot; params[1] sets the starting phase, so a caller can
                // pass 1 to save without the menu.
                saveSlot = params[0];
                savePhase = params[1];
                selection = 0;
                winFlag = false;
                cancelFlag = false;
                needsRedraw = true;
                lastDrawnIndex = selection;
                clearCache();
            }
        }
    }

    /**
     * World map. The cursor moves between locations through the neighbour table, the header shows
     * the name and travel minutes from the start location, and confirm travels there.
     */
    private final void stateMap(int event, int depth, int[] params) {
        if (event == 0) {
            // The state below is updated every frame even when the map is not on top.
            dispatchState(depth - 1, levelProgress[depth - 1], 0, params);
            if (depth == modeIndex) {
                int previousCursor = mapCursor;
                // navigate returns a neighbour key, which findMapIndex turns back into an array
                // index.
                mapCursor = findMapIndex(navigate(mapKeys[mapCursor]));
                if (mapCursor != previousCursor) {
                    routeChanged = true;
                }
                if (routeChanged && mapCursor != -1) {
                    // Each distance packs x in the high byte and y in the low byte. With cursor
                    // 0x3214 (50,20) and start 0x0A0A (10,10): dx 40, dy 10, minutes (40+10)/3 =
                    // 16, giving "Name|16 min".
                    int dx = (mapDistances[mapCursor] >> 8 & 0xff) - (mapDistances[startCursor] >> 8 & 0xff);
                    int dy = (mapDistances[mapCursor] & 0xff) - (mapDistances[startCursor] & 0xff);
                    estimatedMinutes = (Math.abs(dx) + Math.abs(dy)) / 3;
                    routeText = new StringBuffer().append(mapNames[mapCursor]).append("|").append(estimatedMinutes).append(" min").toString();
                    if (routeChanged) {
                        routeChanged = false;
                        mapDirty = true;
                    }
                }
                // Confirm sets the page to the chosen key, advances game time by the shown
                // minutes, then replaces this state with state 9.
                if (mapCursor != -1 && (keyState & ~previousKeys & 0x204020) != 0) {
                    currentPage = mapKeys[mapCursor];
                    advanceTime(0, 0, estimatedMinutes);
                    changeState(9, true, params);
                    return;
                }
                // This key pushes state 13 over the map; mapDirty makes the header repaint when
                // the map is uncovered.
                if ((keyState & ~previousKeys & 0x8800) != 0) {
                    pushState(13, params);
                    mapDirty = true;
                    return;
                }
            }
        } else {
            if (event == 4) {
                mapDirty = true;
                return;
            }
            if (event == 1) {
                animFrame3++;
                // Set at the start of every paint, so the header panel is repainted each frame.
                mapDirty = true;
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(backgroundImage2, 0, 0, 20);
                if (!mapDirty) {
                    headerVisible = false;
                }
                for (int i = 0; i < 6; i++) {
                    // The selected location is skipped on even frames, so it blinks once per two
                    // paints.
                    if (i != mapCursor || (animFrame3 & 1) != 0) {
                        graphics.drawImage(imageCache[i], spriteOffsets[i * 2], spriteOffsets[i * 2 + 1], 0);
                    }
                }
                drawArrows(blackFont, true, true, true, true);
                if (mapCursor != -1) {
                    if (mapDirty) {
                        if (routeText == null) {
                            routeText = "";
                        }
                        drawPanel(1, 1, 239, 42, 18568, 6724044);
                        smallFont.drawString(graphics, routeText, 80, 17, 18, 1);
                        headerVisible = true;
                    }
                    drawArrows(blackFont, true, false, true, true);
                    drawSoftKeys(blackFont, 0, -1);
                } else {
                    drawArrows(blackFont, true, true, true, true);
                }
                mapDirty = false;
                return;
            }
            if (event == 2) {
                // Restarting animFrame3 at 0 means the selected sprite starts hidden on the first
                // paint.
                animFrame3 = 0;
                if (gameStarted) {
                    playSound(20, true);
                }
                // Starts on the location whose key matches activeIndex; routeChanged forces the
                // header text to be built on the first update.
                mapCursor = findMapIndex(activeIndex);
                routeChanged = true;
                return;
            }
            if (event == 3) {
                // Leaving drops the tables and images built by the loading state so they can be
                // collected; re-entering the map needs them loaded again.
                mapCosts = null;
                routeText = null;
                imageCache = null;
                active2 = false;
                random2 = null;
            }
        }
    }

    /**
     * Linear search for the first location with the given key; with no match it falls back to
     * index 0.
     */
    private final int findMapIndex(int key) {
        for (int i = 0; i < mapKeys.length; i++) {
            if (mapKeys[i] == key) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Loads the map tables from pack 17, one record per update, so the progress bar paints between
     * steps.
     */
    private final void stateMapLoading(int event, int depth, int[] params) {
        if (event == 0) {
            // On enter loadStep is -1, so the first update only increments it to 0.
            if (loadStep != -1) {
                if (loadStep == 0) {
                    active2 = true;
                    resetDisplay(0, 0, 0);
                    openPack(17);
                    collectGarbage();
                    packedData = loadBytes(17);
                    dataPos = 0;
                    // The first byte of the pack is the record count, which sizes all four
                    // parallel arrays.
                    recordCount = packedData[dataPos++];
                    mapKeys = new byte[recordCount];
                    mapCosts = new int[recordCount];
                    mapDistances = new short[recordCount];
                    mapNames = new String[recordCount];
                    mapCursor = -1;
                    mapDirty = true;
                } else if (loadStep >= 1 && loadStep <= recordCount) {
                    int index = loadStep - 1;
                    // Each record is 11 bytes: a key byte, a 4-byte name id whose low 16 bits
                    // index stringTable, a 4-byte cost and a 2-byte packed distance.
                    mapKeys[index] = packedData[dataPos++];
                    int nameId = readInt(packedData, dataPos);
                    dataPos += 4;
                    mapNames[index] = stringTable[nameId & 0xffff];
                    mapCosts[index] = readInt(packedData, dataPos);
                    dataPos += 4;
                    mapDistances[index] = (short) readShort(packedData, dataPos);
                    dataPos += 2;
                    // The location matching activeIndex becomes the start point for travel times.
                    if (mapKeys[index] == activeIndex) {
                        startCursor = index;
                    }
                } else {
                    // Runs at loadStep recordCount + 1, after all records, then moves on to state
                    // 8.
                    backWidget.setAnimation(0);
                    imageCache = new Image[6];
                    imageCache[0] = loadImage(7343800);
                    imageCache[1] = loadImage(7344088);
                    imageCache[2] = loadImage(7344404);
                    imageCache[3] = loadImage(7344696);
                    imageCache[4] = loadImage(7344980);
                    imageCache[5] = loadImage(7345284);
                    int imageIndex = 0;
                    flushInput();
                    changeState(8, true, params);
                }
            }
            loadStep++;
            return;
        }
        if (event == 1) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(4812199);
            // With 5 records, steps 0 to 6 show 1/7 up to 7/7. Before the count is read,
            // recordCount is 6, so step -1 shows 0/8.
            drawProgress(loadStep + 1, recordCount + 2, getText(36L), 70, 175);
            return;
        }
        if (event == 2) {
            prepareLoading();
            loadStep = -1;
            // A placeholder count for the progress bar until step 0 reads the real one.
            recordCount = 6;
            // activeIndex 1 is treated as location 0.
            if (activeIndex == 1) {
                activeIndex = 0;
                return;
            }
        } else if (event == 3) {
            clearCache();
        }
    }

    /**
     * Prepares a new or loaded game over five updates, one stateStep each, then replaces itself
     * with state 6.
     */
    private final void stateGameLoading(int event, int depth, int[] params) {
        if (event == 0) {
            switch (stateStep) {
                case 0:
                    bonusCount = 0;
                    pendingSize = 0;
                    busy = false;
                    eventCount = 0;
                    // doneFlags must hold at least 42 entries; all are cleared for the new
                    // session.
                    for (int i = 0; i < 42; i++) {
                        doneFlags[i] = 0;
                    }
                    boardCells = new byte[9][38];
                    stateStep++;
                    break;
                case 1:
                    // pendingAction -1 means a new game with default world, player and inventory;
                    // otherwise it is the save slot to load.
                    if (pendingAction == -1) {
                        loadNames();
                        resetWorld();
                        initWorld();
                        resetPlayer();
                        resetInventory();
                        currentPage = 0;
                        doorOpen = true;
                        hasSeenIntro = true;
                    } else {
                        try {
                            // If loading throws, the step is not advanced, so the same load is
                            // tried again on the next update.
                            loadGame(pendingAction);
                            initWorld();
                        } catch (Exception e) {
                            return;
                        }
                    }
                    stateStep++;
                    break;
                case 2:
                    blinkVisible = true;
                    eventTriggered = false;
                    GameData.loadLevel(11, 2);
                    stateStep++;
                    break;
                case 3:
                    // In variant 1, characters 1 to 4 take their data from characters 6, 8, 7 and
                    // 5, one update after the level was loaded.
                    if (GameData.variant == 1) {
                        GameData.characters[1].copyFrom(GameData.characters[6]);
                        GameData.characters[4].copyFrom(GameData.characters[8]);
                        GameData.characters[3].copyFrom(GameData.characters[7]);
                        GameData.characters[2].copyFrom(GameData.characters[5]);
                    }
                    if (pendingAction != -1) {
                        applyLoadedState();
                    }
                    stateStep++;
                    break;
                case 4:
                    changeState(6, true, params);
                    break;
                default:
                    break;
            }
            return;
        }
        if (event == 1) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            smallFont.drawString(graphics, getText(33L), 120, 160, 0, 1);
            return;
        }
        if (event == 2) {
            stateStep = 0;
        }
    }

    /**
     * Quit confirmation: choice 0 closes the application, and choice 1 or -1 returns and sets
     * cancelFlag for the states below.
     */
    private final void stateQuitConfirm(int event, int depth, int[] params) {
        if (event == 0) {
            if ((keyState & ~previousKeys) != 0) {
                // musicOn is cleared only during getMenuChoice and then restored, so the setting
                // itself never changes.
                boolean savedMusic = musicOn;
                musicOn = false;
                int choice = getMenuChoice(2);
                musicOn = savedMusic;
                switch (choice) {
                    case -1:
                    case 1:
                        cancelFlag = true;
                        popState(true);
                        break;
                    case 0:
                        // exiting is set before destroyApp so it is already set while the
                        // application is shutting down.
                        exiting = true;
                        try {
                            GloftNYN.instance.destroyApp(true);
                        } catch (Exception e) {
                            // the application is closing anyway
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
        } else if (event == 1) {
            if (needsRedraw) {
                // The background depends on the state beneath: state 1 gets backgroundImage2,
                // state 13 a white fill, and others keep what is on screen.
                if (levelProgress[modeIndex - 1] == 1) {
                    graphics.drawImage(backgroundImage2, 0, 0, 0);
                } else if (levelProgress[modeIndex - 1] == 13) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 240, 320);
                }
                drawMenu(getText(393230L), quitOptions, selection, -1, -1, -1, 0, false);
                drawSoftKeys(levelProgress[modeIndex - 1] == 13 ? font : smallFont, 1, 0);
                needsRedraw = false;
                return;
            }
            if (selection != lastDrawnIndex) {
                redrawMenu(quitOptions, selection);
                lastDrawnIndex = selection;
                return;
            }
        } else if (event == 2) {
            // The dialog opens on the second option, so pressing confirm at once cancels rather
            // than quits.
            selection = 1;
            lastDrawnIndex = 1;
            listIndex = 1;
            needsRedraw = true;
        }
    }

    /**
     * Stats screen: shows the current character's animated sprite, a rating line and four values;
     * confirm finishes and moves to state 22.
     */
    private final void stateStats(int event, int depth, int[] params) {
        if (event == 0) {
            if (depth == modeIndex) {
                titleDrawn = true;
                if ((keyState & ~previousKeys & 0x8020) != 0) {
                    finishStats();
                    changeState(22, true, params);
                    return;
                }
            }
        } else {
            if (event == 4) {
                needsRedraw = true;
                return;
            }
            if (event == 1) {
                if (depth == modeIndex) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(4812199);
                    // On normal frames only three fixed rectangles are refilled with the
                    // background colour before the next sprite frame is drawn.
                    if (!needsRedraw) {
                        graphics.fillRect(0, 57, 240, 21);
                        graphics.fillRect(0, 253, 240, 22);
                        graphics.fillRect(30, 166, 29, 63);
                    }
                    GameData.characters[GameData.currentCharacter].sprite.update();
                    GameData.characters[GameData.currentCharacter].sprite.paint(graphics);
                    if (needsRedraw) {
                        graphics.setColor(4812199);
                        graphics.fillRect(0, 0, 240, 320);
                        smallFont.drawString(graphics, getText(393236L), 120, 96, 19, 1);
                        // The rating text id is offset by barValues[4] / 12, e.g. a value of 30
                        // adds 2 and gives text 393238.
                        smallFont.drawString(graphics, getText((long) (393236 + barValues[4] / 12)), 120, 153, 0, 1);
                        int i = 0;
                        int y = 179;
                        while (i < 4) {
                            // Copies itemValues[0..3] into barValues while drawing them; each row
                            // has a label from descriptions2, icon frame 2+i and a right-aligned
                            // value, with rows at y 179, 199, 219 and 239.
                            barValues[i] = itemValues[i];
                            smallFont.drawString(graphics, new StringBuffer().append(descriptions2[0 + i]).append(":").toString(), 62, y, 0, 4);
                            buttonPanel.drawFrame(graphics, 2 + i, 202, y + 2, 0);
                            smallFont.drawString(graphics, new StringBuffer().append("").append(barValues[i]).toString(), 197, y, 0, 8);
                            i++;
                            y += 20;
                        }
                        drawSoftKeys(smallFont, -1, 0);
                        needsRedraw = false;
                        return;
                    }
                }
            } else {
                if (event == 2) {
                    // Enter puts the character in state 1 at (56,162) with animation 20; leave
                    // sets state 0 again and clears the ended and title flags.
                    GameData.characters[GameData.currentCharacter].setState(1);
                    GameData.characters[GameData.currentCharacter].sprite.setPosition(56, 162);
                    GameData.characters[GameData.currentCharacter].sprite.setAnimation(20);
                    needsRedraw = true;
                    return;
                }
                if (event == 3) {
                    GameData.characters[GameData.currentCharacter].setState(0);
                    ended = false;
                    titleDrawn = false;
                }
            }
        }
    }

    /**
     * Edits categoryNames[nameSlot] in an overlay. Slot 0 is tied to GameData.playerName, which is
     * copied in on enter and back out on leave.
     */
    private final void stateNameEntry(int event, int depth, int[] params) {
        if (event == 0) {
            dispatchState(depth - 1, levelProgress[depth - 1], 0, params);
            if (depth == modeIndex) {
                // A true result means the text changed, so the box repaints and the frame's key
                // handling stops here.
                if (handleTextInput()) {
                    editedName = getInputText();
                    nameDirty = true;
                    return;
                }
                if ((keyState & ~previousKeys & 0x208000) != 0) {
                    // Confirming with an empty buffer puts back the previous name, so a name is
                    // never stored empty.
                    if (textBuffer.length() == 0) {
                        editedName = categoryNames[nameSlot];
                        setInputText(editedName);
                    }
                    categoryNames[nameSlot] = editedName;
                    needsRedraw = true;
                    popState(true);
                    return;
                }
                // This key leaves without writing editedName back, so the stored name stays as it
                // was.
                if ((keyState & ~previousKeys & 0x4000) != 0) {
                    needsRedraw = true;
                    popState(true);
                    return;
                }
            }
        } else if (event == 1) {
            if (needsRedraw) {
                // A full redraw paints the state below first, then forces the name box to repaint
                // over it.
                dispatchState(depth - 1, levelProgress[depth - 1], 1, params);
                nameDirty = true;
                needsRedraw = false;
            }
            if (nameDirty) {
                graphics.setClip(0, 0, 240, 320);
                // The mode label shows capsLock, which starts true on enter.
                drawNameEntry(nameTitle, editedName, capsLock ? "#(ABC)" : "#(abc)");
                graphics.setColor(16777215);
                graphics.fillRect(0, 308, 240, 12);
                graphics.setColor(16777215);
                graphics.fillRect(0, 301, 240, 11);
                drawSoftKeys(font, 1, 6);
                nameDirty = false;
                return;
            }
        } else {
            if (event == 2) {
                beginTextInput();
                nameSlot = params[0];
                if (nameSlot == 0) {
                    categoryNames[0] = GameData.playerName;
                    nameTitle = getText(39L);
                } else {
                    nameTitle = labelList[5];
                }
                editedName = categoryNames[nameSlot];
                setInputText(editedName);
                nameDirty = true;
                capsLock = true;
                return;
            }
            if (event == 3) {
                if (nameSlot == 0) {
                    GameData.playerName = categoryNames[0];
                }
                endTextInput();
            }
        }
    }

    /**
     * Draws the title box, input field and mode label. Titles with '|' get 18 more pixels, and for
     * the listed languages everything widens by 30. For "DE": box x = 20 - 15 = 5 and width 235,
     * field width 190, label x = 220 + 10 = 230.
     */
    public final void drawNameEntry(String title, String text, String modeLabel) {
        int extraLines = 0;
        if (title.indexOf(124) != -1) {
            extraLines = 1;
        }
        int extraWidth = 0;
        if (languageCode.compareTo("CS") == 0 || languageCode.compareTo("UK") == 0 || languageCode.compareTo("NL") == 0 || languageCode.compareTo("DE") == 0) {
            extraWidth = 30;
        }
        drawTitleBox(title, 20 - (extraWidth >> 1), 130, 205 + extraWidth, 50 + 18 * extraLines);
        // The cursor sits at the end of the buffer while cursorVisible is set; -1 hides it.
        drawInputField(text, cursorVisible ? textBuffer.length() : -1, 25, 155 + 18 * extraLines, 160 + extraWidth);
        smallFont.drawString(graphics, modeLabel, 220 + extraWidth / 3, 147 + 18 * extraLines, 0, 8);
    }

    public static final void saveClip(Graphics graphics) {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
    }

    public static final void restoreClip(Graphics graphics) {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Returns the lowest free of two slots and marks it taken, or -1 if both are taken. With
     * slotMask 1 it returns 1 and the mask becomes 3.
     */
    public static final int allocateSlot() {
        for (int i = 0; i < 2; i++) {
            if ((slotMask & 1 << i) == 0) {
                slotMask |= 1 << i;
                return i;
            }
        }
        return -1;
    }

    public static final void freeSlot(int slot) {
        // Clears only this slot's bit; freeing a slot that is already free changes nothing.
        slotMask &= ~(1 << slot);
    }

    /**
     * Fills categoryNames from the byte arrays in pack 2, opening the pack and collecting garbage
     * before the load and closing it after. categoryNames has 9 entries, so the pack must hold no
     * more than 9; the byte arrays are turned into Strings with the platform default charset.
     */
    public static final void loadNames() {
        openPack(2);
        collectGarbage();
        byte[][] names = (byte[][]) loadObject(2);
        for (int i = 0; i < names.length; i++) {
            categoryNames[i] = new String(names[i]);
        }
        closePack(2);
        collectGarbage();
    }
}
