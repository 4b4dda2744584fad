/*
 * Drives a Canvas whose menu and character-creation screens share one set of static fields, and
 * each screen handler is called with a type code. Most state is shared: selection,
 * lastDrawnSelection and needsRedraw2 decide whether a paint redraws a whole menu or only its
 * highlight. currentMode steps the main menu through its intro animation, the action list and two
 * two-choice prompts. dataStep steps the character screen through its sections. That screen builds
 * a character sprite from itemStats in setupNewPlayer or loadPlayer, and handleRowSelection
 * changes its parts one row at a time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
    private static String[] languageCodes = new String[]{"EN", "BG", "HR", "CS", "DE", "EL", "HE", "HU", "RO", "SR", "SK", "SL", "TR"};
    private static String[] resourceNames = new String[]{"Basics_", "Bio_", "CharacterInfo_", "Credits", "Help_", "LocationInfo_", "MiniGame_Instructions_", "NewGame_", "SmsMessageTemplates_", "TextMapping_"};
    private static String languageCode = "EN";
    /**
     * Set together with gameStarted from the setup screen's choice; getMusicLabel appends string 0
     * when this is true and string 1 when it is false.
     */
    private static boolean musicOn;
    private static boolean gameStarted;
    /**
     * Key bits from the previous update. Every handler finds newly pressed keys with keyState &
     * ~previousKeys, so a held key counts only on the update where it first appears.
     */
    public static int previousKeys;
    public static int keyState;
    public static int counter;
    public static int frameCount;
    public static int keyTimer;
    private static StringBuffer textBuffer;
    private static boolean capsLock;
    public volatile boolean running;
    /**
     * Elapsed amount per update, subtracted from actionTimer by the main menu and character
     * handlers.
     */
    public static int frameDelta = 0;
    public static int currentScreen;
    /**
     * When set, the character screen's next update clears it and forces one repaint.
     */
    public static boolean actionPending = false;
    private Graphics graphics;
    private static int defaultTimeout = 2000;
    private static int modeIndex = 0;
    public static int[][][] itemStats;
    private static String[] buttonLabels2;
    private static String[] titles;
    /**
     * Countdown shared by screens. The main menu reloads it with 50 for each intro animation step,
     * and the character screen reloads it with 100 for each cursorSprite tick.
     */
    public static long actionTimer;
    /**
     * Highlighted entry of whichever menu is open. lastDrawnSelection holds the entry last
     * painted, and -1 forces the next paint to redraw the highlight.
     */
    private static int selection;
    public static boolean firstRun;
    private static int pendingValue;
    private static String titleText;
    private static String[] actionLabels;
    public static String[] buttonLabels;
    /**
     * Main menu sub-state: 0 runs the title animation, 1 opens the action list, 2 polls that list,
     * 3 and 4 poll two-choice prompts.
     */
    private static int currentMode;
    private static byte[] menuActions;
    private static byte[] levelData;
    private static String promptText;
    private static byte[] mainMenuOptions;
    private static byte[] newGameOptions;
    /**
     * When true the next paint redraws the whole menu; when false only a changed selection is
     * redrawn.
     */
    private static boolean needsRedraw2;
    private static String creditsText;
    /**
     * Per-character vertical lift of the title text. The character at index maxSlots is set to 5
     * and every other one drops by 1 each step until it reaches 0.
     */
    private static byte[] creditsScrollHeights;
    /**
     * Index of the lifted title character. It counts up to creditsScrollHeights.length + 19 and
     * then wraps to 0. Any value at or past the array length lifts nothing, so every character
     * settles back down during those steps.
     */
    private static int maxSlots;
    /**
     * Selection saved when an action is chosen, so that showMenu and the back paths reopen the
     * list on the same entry.
     */
    private static int clickState;
    private static int lastSelection;
    private static boolean hardMode;
    private static boolean cursorVisible;
    private static int dataStep;
    /**
     * Repaint request for the character screen. The update clears it, and any step that changes
     * something visible sets it again.
     */
    private static boolean active;
    /**
     * Which of the two player types is chosen. True selects itemStats[0] and currentText2, false
     * selects itemStats[1] and currentText.
     */
    private static boolean dirtyFlag;
    /**
     * Set by handleRowSelection and the step-5 handling when a move key is pressed while already
     * at the first or last row, so the next such press can leave the section.
     */
    private static boolean atFirstOrLast;
    private static String currentText;
    private static String currentText2;
    private static int[] selectedIndices;
    private static SpriteAnimation cursorSprite;
    /**
     * Part row (0 to 2) that handleRowSelection is editing in step 4.
     */
    private static int comboCount;
    /**
     * Four appearance values. Index 1 goes to setPartValue with every part change, and indices 0,
     * 2 and 3 go to loadData when the sprite is built.
     */
    private static byte[] cursorValues;
    private static int[] colorCache;
    private static int cursorRow;
    public static byte[] fileBuffer;
    public static boolean hasSave = false;
    /**
     * Page offset for the step-7 text, which is read as string 458761 + pendingCount.
     */
    private static int pendingCount;
    private static SpriteAnimation iconSprite2;
    /**
     * Row of the four stat bars under edit in step 6, clamped to 0..3.
     */
    private static int barIndex;
    /**
     * Amount still to hand out across the stat bars; it starts at 20 on enter. Step 6 can be
     * confirmed only when it is 0.
     */
    private static int barValue;
    private static boolean lastQ;
    private static int barTimer;
    private static boolean promptFlag;
    private static String[] labels;
    public Image backgroundImage2;
    public Graphics offscreenGraphics;
    private static SpriteAnimation menuSprite;
    public static int bonusPoints;
    private static GameData savedGame;
    private static int lastDrawnSelection;
    public static int pendingAction;
    private static int scrollOffset;
    private static SpriteAnimation font;
    private static SpriteAnimation smallFont;
    /**
     * Values of the four stat bars. The enter step zeroes indices 0 to 4, so the array must hold
     * at least five entries.
     */
    private static short[] barValues;
    private static short score2;

    /**
     * Fills GameData.keyMasks with the four masks the handlers test. Entries 1 and 3 (131076,
     * 1048832) move a row back and forward. Entries 0 and 2 (524352, 262160) change a value, for
     * example the part index in handleRowSelection.
     */
    public final void initKeyMasks() {
        GameData.keyMasks = null;
        GameData.keyMasks = new int[4];
        GameData.keyMasks[0] = 524352;
        GameData.keyMasks[1] = 131076;
        GameData.keyMasks[2] = 262160;
        GameData.keyMasks[3] = 1048832;
    }

    // Screen handlers: type 0 updates, 1 paints, 2 enters and 3 leaves the screen.
    private final void handleSetupScreen(int type, int mode, int[] data) {
        if (type == 0) {
            if (mode == modeIndex) {
                // Only non-negative results are acted on here. Negative results mean no choice was
                // made on this update.
                int choice = pollMenuSelection(actionLabels.length);
                // firstRun is set when a choice is made, so the screen is pushed on the update
                // after the choice, once the loading frame has been painted.
                if (firstRun) {
                    pushScreen(1, true, data);
                }
                if (choice >= 0) {
                    finishSetup();
                    startLoading();
                    // Choice 0 turns both flags on; any other choice turns both off.
                    gameStarted = musicOn = choice == 0;
                    firstRun = true;
                    return;
                }
            }
        } else if (type == 1) {
            if (needsRedraw2) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawMenu(titleText, actionLabels, selection, -1, 139, -1, 0, false);
                drawOptions(smallFont, -1, 0);
                needsRedraw2 = false;
            } else if (selection != lastDrawnSelection) {
                updateMenuSelection(actionLabels, selection);
                lastDrawnSelection = selection;
            }
            // After a choice has been made, every paint clears the screen and shows only string 36
            // followed by "..." while loading runs.
            if (firstRun) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawOptions(smallFont, -1, -1);
                smallFont.drawText(graphics, (new StringBuffer()).append(getString(36L)).append("...").toString(), 120, 310, 12, 1);
                return;
            }
        } else {
            if (type == 2) {
                titleText = getString(19L);
                selection = 0;
                lastDrawnSelection = -1;
                // Cleared on enter so that re-entering this screen does not push the next screen
                // at once.
                firstRun = false;
                needsRedraw2 = true;
                return;
            }
            if (type == 3) {
                closeSetupScreen();
            }
        }
    }

    private final void handleMainMenu(int type, int mode, int[] data) {
        if (type == 0) {
            if (mode == modeIndex) {
                boolean selected = false;
                actionTimer -= (long) frameDelta;
                switch (currentMode) {
                    case 0:
                        // One animation step every 50 units. Example: with a 10-character title,
                        // maxSlots starts at 22 and rises to 29. It wraps to 0 at 30, then lifts
                        // characters 0 to 9 in turn, and then has ten idle steps.
                        if (actionTimer <= 0L) {
                            maxSlots++;
                            if (maxSlots >= creditsScrollHeights.length + 20) {
                                maxSlots = 0;
                            }
                            for (int i = 0; i < creditsScrollHeights.length; i++) {
                                creditsScrollHeights[i] = i == maxSlots ? (byte) 5 : (byte) Math.max(creditsScrollHeights[i] - 1, 0);
                            }
                            actionTimer = 50L;
                        }
                        // A newly pressed key in mask 2129952 skips straight to mode 1, which
                        // opens the action list on the next update.
                        if ((keyState & ~previousKeys & 2129952) != 0) {
                            actionTimer = 50L;
                            currentMode++;
                            playSound(27, true);
                        }
                        break;
                    case 1:
                        showMenu(mainMenuOptions, null, getString(10L));
                        break;
                    case 2: {
                        int choice;
                        // -1 means back. Inside a sub-list, levelData holds the parent list and
                        // back returns to it. At the top list, where levelData is null, back goes
                        // to screen 33.
                        if ((choice = pollMenuSelection(menuActions.length)) == -1) {
                            if (levelData != null) {
                                showMenu(mainMenuOptions, null, getString(10L));
                                break;
                            }
                            changeScreen(33, data);
                            break;
                        }
                        if (choice >= 0) {
                            selected = true;
                            // The list scroll is reset so the screen reached next does not inherit
                            // an old offset.
                            scrollOffset = 0;
                            needsRedraw2 = true;
                        }
                        break;
                    }
                    case 3: {
                        int choice;
                        // First two-choice prompt. Back returns to the list at the saved entry,
                        // and any choice records hasSave (true only for choice 0) before moving to
                        // screen 2.
                        if ((choice = pollMenuSelection(2)) == -1) {
                            currentMode = 2;
                            selection = clickState;
                            needsRedraw2 = true;
                            break;
                        }
                        if (choice >= 0) {
                            hasSave = choice == 0;
                            changeScreen(2, data);
                        }
                        break;
                    }
                    case 4: {
                        int choice;
                        // Second prompt. -1 and choice 1 return to the list, choice 0 moves on to
                        // the first prompt, and any other result waits.
                        if ((choice = pollMenuSelection(2)) != -1 && choice != 1) {
                            if (choice == 0) {
                                needsRedraw2 = true;
                                currentMode = 3;
                            }
                            break;
                        }
                        currentMode = 2;
                        selection = clickState;
                        needsRedraw2 = true;
                        break;
                    }
                    default:
                        break;
                }
                if (selected) {
                    clickState = selection;
                    // menuActions holds action ids, not list positions, so the same id behaves the
                    // same way wherever it appears in a list.
                    switch (menuActions[selection]) {
                        case 0:
                            // Action 0 opens the second prompt with entry 1 preselected when save
                            // info exists, and otherwise opens the first prompt at entry 0.
                            selection = loadSaveInfo() != null ? 1 : 0;
                            currentMode = loadSaveInfo() != null ? 4 : 3;
                            break;
                        case 1:
                            pendingAction = 1;
                            resetToScreen(30, true, data);
                            break;
                        case 2:
                            // Opens the sub-list with mainMenuOptions as its parent, so that back
                            // from it lands on the main list.
                            showMenu(newGameOptions, mainMenuOptions, buttonLabels[2]);
                            selection = 0;
                            break;
                        case 3:
                            changeScreen(3, data);
                            break;
                        case 4:
                            changeScreen(4, data);
                            break;
                        case 5:
                            changeScreen(5, data);
                            break;
                        case 6:
                            changeScreen(33, data);
                            break;
                        case 7:
                            // Actions 7 to 10 come from newGameOptions. Each one sets hardMode
                            // before switching to its own screen.
                            hardMode = true;
                            changeScreen(21, data);
                            break;
                        case 8:
                            hardMode = true;
                            changeScreen(20, data);
                            break;
                        case 9:
                            hardMode = true;
                            changeScreen(19, data);
                            break;
                        case 10:
                            hardMode = true;
                            changeScreen(22, data);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            }
        } else {
            if (type == 4) {
                // lastSelection is recorded while the action list is painted, so returning here
                // highlights the entry that was last shown.
                selection = lastSelection;
                needsRedraw2 = true;
                lastDrawnSelection = -1;
                return;
            }
            if (type == 1) {
                graphics.setClip(0, 0, 240, 320);
                if (needsRedraw2) {
                    // The background is repainted only on a full redraw; highlight-only updates
                    // leave it in place.
                    graphics.drawImage(backgroundImage2, 0, 0, 0);
                }
                switch (currentMode) {
                    case 0: {
                        (new StringBuffer()).append(getString(12L)).append(" ")
                                .append(GloftNYN.instance.getAppProperty("MIDlet-Version")).toString();
                        // Centres the title, assuming 15 pixels per character. Example: 10
                        // characters give 120 - 75 + 2 = 47. For HU the start is fixed at 59.
                        int xPos = 120 - creditsText.length() * 15 / 2 + 2;
                        if (languageCode.compareTo("HU") == 0) {
                            xPos = 59;
                        }

                        int positionOffset = 0;

                        for (int i = 0; i < creditsScrollHeights.length; ++i) {
                            if (creditsText.charAt(i) == '|') {
                                positionOffset += 25;
                                xPos = 52;
                            } else {
                                // The lifted character is drawn with font and the others with
                                // smallFont. y is 180 minus the lift, so the lifted character sits
                                // 5 pixels higher.
                                SpriteAnimation image = i == maxSlots ? font : smallFont;
                                image.drawMarkupText(graphics, creditsText, i, 1, xPos + 1, 180 - creditsScrollHeights[i] + positionOffset, 16, 16385);
                            }

                            xPos += 15;
                        }
                        break;
                    }
                    case 2: {
                        // List labels are looked up in buttonLabels by action id, which is why
                        // action 1's label can carry the save date.
                        String[] items = new String[menuActions.length];
                        for (int i = 0; i < menuActions.length; i++) {
                            items[i] = buttonLabels[menuActions[i]];
                        }
                        if (needsRedraw2) {
                            // A list of seven or more entries starts 19 pixels higher, at y 121
                            // instead of 140.
                            drawMenu(promptText, items, selection, -1, 140 - (menuActions.length >= 7 ? 19 : 0), -1, 0, false);
                            needsRedraw2 = false;
                        } else if (lastDrawnSelection != selection) {
                            updateMenuSelection(items, selection);
                            lastDrawnSelection = selection;
                            lastSelection = selection;
                        }
                        drawOptions(smallFont, 1, 0);
                        break;
                    }
                    case 3:
                    case 4: {
                        // Modes 3 and 4 share the same two entries and differ only in the title
                        // string.
                        String title = currentMode == 3 ? getString(393231L) : getString(393232L);
                        String[] items = {getString(393233L), getString(393234L)};
                        if (needsRedraw2) {
                            drawMenu(title, items, selection, -1, 140, -1, 0, false);
                            drawOptions(smallFont, 1, 0);
                            needsRedraw2 = false;
                            break;
                        }
                        if (lastDrawnSelection != selection) {
                            updateMenuSelection(items, selection);
                            lastDrawnSelection = selection;
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            if (type == 2) {
                resetKeys();
                // The sprite is created once and kept across later entries to this screen.
                if (menuSprite == null) {
                    menuSprite = new SpriteAnimation(7345588);
                }
                currentMode = 0;
                actionTimer = 50L;
                needsRedraw2 = true;
                lastDrawnSelection = -1;
                Image image = loadImage(2097156);
                prepareBackground(image);
                offscreenGraphics.drawImage(image, 0, 0, 0);
                // The animation array is sized to the title text. Starting maxSlots 12 past the
                // end gives 12 idle steps before the first character lifts.
                creditsText = getString(23L);
                creditsScrollHeights = new byte[creditsText.length()];
                maxSlots = creditsScrollHeights.length + 12;
                lockResource(6);
                lockResource(9);
                reclaimResources();
                long[] saveInfo;
                // Without save info the list is actions 0, 3, 4, 5 and 6. With save info, action 1
                // is added first, and action 2 is also added when saveInfo[1] is non-zero.
                if ((saveInfo = loadSaveInfo()) == null) {
                    mainMenuOptions = new byte[]{0, 3, 4, 5, 6};
                } else {
                    if (saveInfo[1] == 0L) {
                        mainMenuOptions = new byte[]{1, 0, 3, 4, 5, 6};
                    } else {
                        mainMenuOptions = new byte[]{1, 0, 3, 2, 4, 5, 6};
                    }
                    buttonLabels[1] = (new StringBuffer()).append(getString(589952L)).append(" ").append(formatDate(saveInfo[0])).toString();
                }

                newGameOptions = new byte[]{7, 8, 9, 10};
                hardMode = false;

                releaseAssets();
                resetKeys();
                playSound(21, true);
                return;
            }
            if (type == 3) {
                // Drops this screen's arrays and resets hardMode, so the next entry rebuilds the
                // lists from the current save info.
                creditsText = null;
                creditsScrollHeights = null;
                mainMenuOptions = null;
                menuActions = null;
                newGameOptions = null;
                unlockResource(6);
                reclaimResources();
                hardMode = false;
                releaseAssets();
            }
        }
    }

    /**
     * Opens a list at clickState. levelOpts is the list that back returns to, or null for the top
     * list.
     */
    private static final void showMenu(byte[] options, byte[] levelOpts, String prompt) {
        selection = clickState;
        promptText = prompt;
        levelData = levelOpts;
        menuActions = options;
        actionTimer = 50L;
        currentMode = 2;
        needsRedraw2 = true;
    }

    private static final String getMusicLabel() {
        return (new StringBuffer()).append(getString(589962L)).append(" ").append(getString(musicOn ? 0L : 1L)).toString();
    }

    private static final String getVibrationLabel() {
        return (new StringBuffer()).append(getString(589963L)).append(" ").append(getString(gameStarted ? 0L : 1L)).toString();
    }

    private final void handleCharacterScreen(int type, int mode, int[] data) {
        if (type == 0) {
            if (mode == modeIndex) {
                // Advances the sprite animation by one frame every 100 units, independently of the
                // dataStep logic.
                actionTimer -= (long) frameDelta;
                active = false;
                if (actionTimer <= 0L) {
                    cursorSprite.tick();
                    actionTimer = 100L;
                }

                // Steps: 0 and 1 are one-update transitions, 2 picks the player type, 3 edits the
                // name, 4 picks parts, 5 picks colours, 6 spends points on the bars, 7 shows text
                // pages. Without a save the screen goes straight from 0 to 7.
                switch (dataStep) {
                    case 0:
                        ++dataStep;
                        active = true;
                        if (!hasSave) {
                            dataStep = 7;
                        }
                        break;
                    case 1:
                        ++dataStep;
                        active = true;
                        break;
                    case 2:
                        // Mask 262160 selects the type with dirtyFlag true, and mask 524352
                        // selects the other type.
                        if ((keyState & ~previousKeys & 262160) != 0) {
                            dirtyFlag = true;
                            active = true;
                        } else if ((keyState & ~previousKeys & 524352) != 0) {
                            dirtyFlag = false;
                            active = true;
                        }
                        break;
                    case 3:
                        // The edited text is stored in the field of the current type, so each type
                        // keeps its own name.
                        if (updateTextInput()) {
                            if (dirtyFlag) {
                                currentText2 = getText();
                            } else {
                                currentText = getText();
                            }

                            active = true;
                        }
                        break;
                    case 4:
                        active = true;
                        handleRowSelection();
                        break;
                    case 5:
                        active = true;
                        handleKeys();
                        break;
                    case 6:
                        // With no key held, the hold delay returns to 500 and promptFlag is
                        // cleared before the bar timers run.
                        if (keyState == 0) {
                            promptFlag = false;
                            barTimer = 500;
                            resetKeys();
                        } else if ((keyState & ~previousKeys & 131076) != 0) {
                            barIndex = Math.max(barIndex - 1, 0);
                            barTimer = 500;
                            active = true;
                        } else if ((keyState & ~previousKeys & 1048832) != 0) {
                            barIndex = Math.min(barIndex + 1, 3);
                            barTimer = 500;
                            active = true;
                        }

                        // Bars are adjusted through updateTimer: the mask at entry 0 with +1 and
                        // the mask at entry 2 with -1.
                        updateTimer(524352, 1);
                        updateTimer(262160, -1);
                        // Confirming the bars is allowed only once barValue is 0. It jumps to the
                        // pages at step 7 and sets score2 to 150.
                        if (barValue == 0 && (keyState & ~previousKeys & 2129952) != 0) {
                            dataStep = 7;
                            active = true;
                            score2 = 150;
                            playSound(27, true);
                        }
                        break;
                    case 7:
                        if ((keyState & ~previousKeys & 2129952) != 0) {
                            playSound(27, true);
                            // A confirm while pendingCount is below zero only moves it up by one.
                            // Any other confirm finishes the screen: without a save it first sets
                            // the four bars to 5 and score2 to 150, then calls updateSlotState and
                            // resets to screen 30.
                            if (pendingCount < 0) {
                                ++pendingCount;
                                active = true;
                            } else {
                                if (!hasSave) {
                                    barValues[0] = 5;
                                    barValues[1] = 5;
                                    barValues[2] = 5;
                                    barValues[3] = 5;
                                    score2 = 150;
                                }
                                updateSlotState();
                                pendingAction = -1;
                                resetToScreen(30, true, data);
                            }
                        }
                        break;
                    default:
                        break;
                }

                // The else branch advances a section, and only at steps 2 to 5. It runs on a new
                // 32768 press, on 32 outside step 3, on 1048576 in step 3, or on 1048832 in step
                // 2. It also runs on 1048832 at the last row of step 4 or 5 once atFirstOrLast is
                // set.
                if ((keyState & ~previousKeys & 32768) == 0 && ((keyState & ~previousKeys & 32) == 0 || dataStep == 3)
                        && (dataStep != 3 || (keyState & ~previousKeys & 1048576) == 0) && ((keyState & ~previousKeys & 1048832) == 0
                        || dataStep != 2 && (dataStep != 4 || comboCount != 2 || !atFirstOrLast) && (dataStep != 5 || cursorRow != 3 || !atFirstOrLast)) || dataStep >= 6
                        || dataStep <= 1) {
                    // Back is taken on 16384, on 131072 in step 3, or on 131076 at the first row
                    // of step 4 or 5 once atFirstOrLast is set. It applies from step 2 upward.
                    if (((keyState & ~previousKeys & 16384) != 0 || dataStep == 3 && (keyState & ~previousKeys & 131072) != 0
                            || (keyState & ~previousKeys & 131076) != 0 && (dataStep == 4 && comboCount == 0 && atFirstOrLast || dataStep == 5 && cursorRow == 0 && atFirstOrLast))
                            && dataStep >= 2) {
                        // With a save, back moves one step. Below step 2 the screen pops; landing
                        // on 3 restores the stored name. Landing on 5 resets the rows and sets
                        // step 1, which the next update turns into 2. Landing on 6 shows the
                        // previous page instead while pendingCount is above 0.
                        if (hasSave) {
                            playSound(28, true);
                            active = true;
                            --dataStep;
                            if (dataStep < 2) {
                                popScreen(true);
                            } else if (dataStep == 3) {
                                setText(dirtyFlag ? currentText2 : currentText);
                            } else if (dataStep == 5) {
                                comboCount = 0;
                                cursorRow = 0;
                                dataStep = 1;
                                barIndex = 0;
                            } else if (dataStep == 6) {
                                barIndex = 0;
                                if (pendingCount > 0) {
                                    --pendingCount;
                                    ++dataStep;
                                }
                            }
                        } else if (dataStep == 7) {
                            if (pendingCount > 0) {
                                --pendingCount;
                                active = true;
                            } else {
                                popScreen(true);
                            }
                        }
                    }
                } else {
                    playSound(27, true);
                    active = true;
                    // The sprite is rebuilt only when the type differs from the one in place at
                    // the last advance from step 2. lastQ starts true on enter.
                    if (dataStep == 2 && lastQ != dirtyFlag) {
                        setupNewPlayer();
                    }

                    lastQ = dirtyFlag;
                    ++dataStep;
                    // An empty name on entering step 3 or 4 is replaced by the default string for
                    // the current type.
                    if (dataStep == 3 && textBuffer.length() == 0 || dataStep == 4 && textBuffer.length() == 0) {
                        if (dirtyFlag) {
                            currentText2 = getString(458752L);
                            setText(currentText2);
                        } else {
                            currentText = getString(458753L);
                            setText(currentText);
                        }
                    } else if (dataStep == 3) {
                        setText(dirtyFlag ? currentText2 : currentText);
                    }
                }

                if (actionPending) {
                    actionPending = false;
                    active = true;
                    return;
                }
            }
        } else if (type == 1) {
            graphics.setClip(0, 0, 240, 320);
            switch (dataStep) {
                case 1:
                    // Step 1 clears the screen to white once, before the panel is drawn.
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 240, 320);
                    break;
                case 7:
                    // Pages are drawn only on updates that requested a repaint; otherwise the
                    // previous frame stays on screen.
                    if (active) {
                        if (backgroundImage2 != null) {
                            graphics.drawImage(backgroundImage2, 0, 0, 0);
                        }

                        drawLabelBoxOffset(getString(458760L), 0, 0, 240, 316);
                        font.drawWrappedText(graphics, getString((long) (458761 + pendingCount)), 13, 27, 219, 320, 12, 0);
                        drawOptions(smallFont, 1, 0);
                        active = false;
                    }
                    break;
                default:
                    break;
            }

            // The whole form is redrawn at once, and only when something changed. Each section's
            // outline and button are highlighted by comparing dataStep with that section's number.
            if (active && dataStep <= 6) {
                drawLabelPanel(null, 0, 0, 240, 320);
                drawOptions(smallFont, 1, 0);
                smallFont.drawText(graphics, getString(458754L), 232, 15, 0, 8);
                drawOutlineBox(8, 20, 224, 22, dataStep == 2);
                drawCheckbox(getString(458758L), 11, 29, dirtyFlag, dataStep == 2);
                // Per-language offset of the second checkbox label
                byte labelOffset;
                if (languageCode.compareTo("BG") == 0 || languageCode.compareTo("NO") == 0 || languageCode.compareTo("NL") == 0 || languageCode.compareTo("LV") == 0 || languageCode.compareTo("PT-BR") == 0 || languageCode.compareTo("FR") == 0 || languageCode.compareTo("PT") == 0) {
                    labelOffset = 25;
                } else if (languageCode.compareTo("IT") == 0 || languageCode.compareTo("DA") == 0 || languageCode.compareTo("UK") == 0) {
                    labelOffset = 18;
                } else if (languageCode.compareTo("HR") == 0 || languageCode.compareTo("CA") == 0) {
                    labelOffset = 35;
                } else {
                    labelOffset = 0;
                }

                // Example: HR puts this checkbox at x 83 + 35 - 6 = 112; languages with no offset
                // use x 77.
                drawCheckbox(getString(458759L), 83 + labelOffset - 6, 29, !dirtyFlag, dataStep == 2);
                drawButton(getString(9L), dataStep == 2, 192, 30, 38);
                graphics.setColor(18568);
                graphics.fillRect(8, 47, 224, 11);
                smallFont.drawText(graphics, (new StringBuffer()).append(getString(458757L)).append(capsLock ? " (#ABC)" : " (#abc)").toString(), 232, 57, 0, 8);
                drawOutlineBox(8, 61, 224, 22, dataStep == 3);
                // The cursor is placed after the last character while the name is edited and the
                // blink is on; -1 hides it.
                drawHeaderRow(dirtyFlag ? currentText2 : currentText, dataStep == 3 && cursorVisible ? textBuffer.length() : -1, 12, 63, 176);
                drawButton(getString(9L), dataStep == 3, 192, 71, 38);
                smallFont.drawText(graphics, getString(458755L), 232, 97, 0, 8);
                drawSettingsRows(dataStep == 5, dataStep == 4);
                smallFont.drawText(graphics, getString(458756L), 232, 199, 0, 8);
                drawOutlineBox(8, 205, 224, 96, dataStep == 6);
                font.drawText(graphics, (new StringBuffer()).append(getString(393247L)).append(barValue).toString(), 120, 220, 0, 1);

                // The four bar rows sit 18 pixels apart, with text at y 240, 258, 276 and 294, and
                // icon frames 8 to 11.
                for (int row = 0; row < 4; ++row) {
                    font.drawText(graphics, buttonLabels2[0 + row], 18, 247 + row * 18 - 3 - 4, 0, 0);
                    iconSprite2.paintFrame(graphics, 8 + row, 173, 249 + row * 18 - 3 - 4, 0);
                    drawVerticalBar(barIndex == row, 128, 237 + row * 18 - 3 - 4, 36);
                    font.drawText(graphics, (new StringBuffer()).append("").append(barValues[row]).toString(), 151, 247 + row * 18 - 3 - 4, 0, 1);
                }

                drawButton(getString(9L), dataStep == 6 && barValue == 0, 188, 289, 38);
                drawOptions(smallFont, 1, 0);
                active = false;
            }

            // Every step except the pages also draws the panel on each paint, even when the form
            // itself was not redrawn.
            if (dataStep != 7) {
                drawPanel();
                return;
            }
        } else if (type == 2) {
            lockResource(7);
            reclaimResources();
            lastQ = true;
            // The type starts from hasSave, and lastQ starts true, so the first advance from step
            // 2 rebuilds the sprite only if that type has been changed.
            dirtyFlag = hasSave;
            currentText2 = getString(458752L);
            currentText = getString(458753L);

            initTextInput();
            setupNewPlayer();
            iconSprite2 = new SpriteAnimation(19928480);
            // Starting values for each entry: 20 points to hand out, the first step, and a
            // 500-unit timer.
            barValue = 20;
            dataStep = 0;
            actionTimer = 500L;

            for (byte index = 0; index < 5; ++index) {
                barValues[index] = 0;
            }
        } else if (type == 3) {
            // Frees the icon sprite and the resource locked on enter; iconSprite2 is null
            // afterwards until the screen is entered again.
            clearTextBuffers();
            iconSprite2.release();
            iconSprite2 = null;
            unlockResource(7);
            reclaimResources();
        }

    }

    /**
     * The first flag marks the colour section (step 5) as focused, the second the part section
     * (step 4); both share one outline.
     */
    public final void drawSettingsRows(boolean colorsFocused, boolean partsFocused) {
        drawOutlineBox(8, 102, 224, 82, colorsFocused || partsFocused);
        drawButton(getString(9L), partsFocused, 30, 172, 38);
        drawButton(getString(9L), colorsFocused, 171, 172, 38);

        // Four colour rows, 16 pixels apart starting at y 105. Each row shows the colorCache
        // swatch, and its bar is highlighted at cursorRow.
        for (int row = 0, y = 105; row < 4; ++row, y += 16) {
            graphics.setColor(colorCache[row]);
            graphics.fillRect(122, y + 2, 9, 9);
            graphics.setColor(10074060);
            graphics.drawRect(120, y, 12, 12);
            graphics.drawLine(112, y + 6, 50, y + 6);
            drawVerticalBar(colorsFocused && row == cursorRow, 112, y, 22);
        }

        // Three part rows at y 113, 129 and 145, with the bar highlighted at comboCount.
        for (int row = 0, y = 113; row < 3; ++row, y += 16) {
            drawVerticalBar(partsFocused && row == comboCount, 24, y, 39);
        }

    }

    /**
     * Default look for the current type. Parts start at indices 4, 4 and 0 or 1 of that type's
     * itemStats lists, and cursorValues take type-dependent defaults. The sprite is built from the
     * chosen part values plus cursorValues 0, 2 and 3, and is then placed by initBoard.
     */
    public static final void setupNewPlayer() {
        selectedIndices = new int[3];
        selectedIndices[0] = 4;
        selectedIndices[1] = 4;
        selectedIndices[2] = dirtyFlag ? 1 : 0;
        int[][] stats = itemStats[dirtyFlag ? 0 : 1];
        cursorValues = new byte[4];
        cursorValues[0] = 4;
        cursorValues[1] = 1;
        cursorValues[2] = (byte) (dirtyFlag ? 7 : 1);
        cursorValues[3] = (byte) (dirtyFlag ? 4 : 2);
        cursorSprite = new SpriteAnimation();
        int[] parts = new int[]{stats[0][selectedIndices[0]], stats[1][selectedIndices[1]], stats[2][selectedIndices[2]]};
        byte[] values = new byte[]{cursorValues[0], cursorValues[2], cursorValues[3]};
        cursorSprite.loadData(6260, parts, null, values, 0);
        initBoard();
    }

    /**
     * Copies the current GameData character into the editing fields. It uses that character's
     * sprite object itself, so later part changes act on it directly. Both names are emptied, and
     * dirtyFlag is true when playerType is 0.
     */
    public static final void loadPlayer() {
        dirtyFlag = GameData.playerType == 0;
        currentText = "";
        currentText2 = "";
        cursorSprite = GameData.characters[GameData.currentCharacter].sprite;
        selectedIndices = new int[3];
        selectedIndices[0] = GameData.partIndices[0];
        selectedIndices[1] = GameData.partIndices[1];
        selectedIndices[2] = GameData.partIndices[2];
        cursorValues = new byte[4];
        cursorValues[0] = GameData.partValues[0];
        cursorValues[1] = (byte) GameData.baseValue;
        cursorValues[2] = GameData.partValues[1];
        cursorValues[3] = GameData.partValues[2];
        initBoard();
    }

    /**
     * Places the sprite at 47,160 with sequence 7. It fills colorCache entries 0 to 2 through
     * updateColor, then calls updateHighlightColor.
     */
    public static final void initBoard() {
        cursorSprite.posX = 47;
        cursorSprite.posY = 160;
        cursorSprite.setSequence(7);
        colorCache = new int[4];
        updateColor(0);
        updateColor(1);
        updateColor(2);
        updateHighlightColor();
    }

    public final void handleRowSelection() {
        // The list of values that the current part row can take.
        int[] stats = itemStats[dirtyFlag ? 0 : 1][comboCount];
        boolean changed = false;
        // atFirstOrLast becomes true only when the row was already at 0, which lets the next press
        // leave step 4 backwards.
        if ((keyState & ~previousKeys & 131076) != 0) {
            atFirstOrLast = false;
            if (comboCount == 0) {
                atFirstOrLast = true;
            }

            comboCount = Math.max(comboCount - 1, 0);
        } else if ((keyState & ~previousKeys & 1048832) != 0) {
            atFirstOrLast = false;
            if (comboCount == 2) {
                atFirstOrLast = true;
            }

            comboCount = Math.min(++comboCount, 2);
        } else if ((keyState & ~previousKeys & 262160) != 0) {
            // Wrapping below 0 goes to the last entry, then skips back over trailing repeats.
            // Example {3,5,8,8,8}: index 4, then 3, then 2, where 8 differs from 5. This relies on
            // the list not being one repeated value.
            --selectedIndices[comboCount];
            if (selectedIndices[comboCount] < 0) {
                selectedIndices[comboCount] = stats.length - 1;

                // Skip back over duplicate entries at the end of the list
                while (stats[selectedIndices[comboCount]] == stats[selectedIndices[comboCount] - 1]) {
                    --selectedIndices[comboCount];
                }
            }

            changed = true;
        } else if ((keyState & ~previousKeys & 524352) != 0) {
            // Moving onto a value already seen earlier counts as the end, and so does moving past
            // the array. Example {3,5,8,8,8}: index 2 goes to 3, stats[3] equals stats[2], so the
            // index wraps to 0.
            ++selectedIndices[comboCount];
            if (selectedIndices[comboCount] < stats.length) {
                // Wrap around once a value repeats an earlier entry
                for (int i = 0; i < selectedIndices[comboCount]; ++i) {
                    if (stats[selectedIndices[comboCount]] == stats[i]) {
                        selectedIndices[comboCount] = 0;
                        break;
                    }
                }
            } else {
                selectedIndices[comboCount] = 0;
            }

            changed = true;
        } else if ((keyState & 49152) == 0) {
            active = false;
        }

        if (changed) {
            // Only the edited part is replaced on the sprite, using cursorValues[1], and then that
            // row's colour is refreshed.
            cursorSprite.setPartValue(comboCount, stats[selectedIndices[comboCount]], cursorValues[1]);
            updateColor(comboCount);
        }

    }
}
