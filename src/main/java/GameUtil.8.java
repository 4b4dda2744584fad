/*
 * Runs a fixed 128x128 canvas as a stack of numbered states, where each handler is called with a
 * phase: 0 updates, 1 draws, 2 enters, 3 leaves and 4 resumes. stateIds holds the state ids and
 * stackTop the depth, and a handler does its input work only when the depth it is given equals
 * stackTop. Key edges are found each frame as keyState & ~lastKeys, so a held key counts once. The
 * handlers share static flags such as needsRedraw, busy, messageShowing and pendingAction, and move
 * between states with pushState, popState and replaceStack. The drawing helpers paint dialogs,
 * headers, the actor panel and time/value text.
 */
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil extends Canvas implements Runnable, CommandListener {

    /**
     * Keys held on the previous frame; masking keyState with its complement leaves only keys newly
     * pressed this frame.
     */
    public static int lastKeys;
    public static int keyState;
    public static int frameCount;
    public static int lastFrameTime;
    public static int currentFrameTime;
    public static int frameDelta;
    private Graphics graphics;
    public static Random random = new Random();
    public Thread thread = null;
    /**
     * State ids indexed by stack depth; dispatchState runs the entry one below the depth it is
     * given before drawing its own overlays.
     */
    private static int[] stateIds = new int[8];
    private static int stackTop = 0;
    public static byte[] cursorKinds = {0, 0, 1, 2};
    public static String[] categoryNames;
    public static String[] labels;
    public static String[] itemNames = new String[9];
    public static int[][][] frames;
    public static String[] dayNames;
    public static byte[][] animData;
    private static byte[] costs2;
    private static byte[] indexMap;
    private static String[] hintTexts;
    private static byte[] offsets;
    private static String[] bonusNames;
    public static byte[] charCodes;
    /**
     * Counted down by frameDelta every update; in options mode, each time it reaches zero
     * blankLayer advances one step and the counter is set back to 100.
     */
    public static long bombTimer;
    private static int cursor;
    private static Animation menuAnimation;
    private static boolean needsRedraw;
    private static int savedTop;
    private static int savedCount;
    private static int savedCursor;
    private static Animation iconSheet;
    private static Animation blankLayer;
    public static short[] timeValues;
    public static short[] shortTable;
    public static byte currentLevel;
    public Image bufferImage;
    public Animation currentScreen;
    private static boolean busy;
    private static Animation actionBar;
    public static int cardTimer;
    private static boolean bootDone;
    private static boolean endingStarted;
    /**
     * Viewport rectangle recorded by setViewport; the shown methods store it without applying it
     * to graphics.
     */
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public static int viewX;
    public static int viewY;
    public static int viewStep;
    private static int savedPosX;
    private static int savedPosY;
    /**
     * Holds byte tables rather than ints; the top is compared by identity against mainMenuCodes,
     * bufN and bufO to pick how a cell's cost is read.
     */
    private static Stack stateStack = new Stack<>();
    private static byte[] mainMenuCodes;
    private static byte[] bufN;
    private static byte[] bufO;
    private static byte[][] codeGroups;
    private static int activeSlot;
    private static int resultCode;
    private static boolean canvasLive;
    private static boolean dialogDirty;
    public static byte[] mapBytes;
    public String[] langNames;
    private static byte[] bufR;
    private static int previousCursor = 0;
    private static String[] helpNames;
    private static int lastCursor;
    private static boolean optionsMode;
    private static boolean optionsExit;
    public static boolean exiting2;
    public static boolean bossDefeated;
    public static boolean hardMode;
    public static boolean bossSpawned;
    public static boolean loadingHidden;
    private static boolean messageShowing = false;
    private static String creditsText;
    private static int messageTimer;
    private static int actionCounter;
    private static boolean isCameraLocked;
    private static boolean firstVisit;
    private static boolean bossFlag = false;
    public static boolean allied;
    private static boolean panelPending = false;
    public static int activeEffect;
    private static boolean messageSoundPlayed;
    /**
     * Minute and balance last used for the header; setting drawnMinute to -1 forces a full header
     * redraw on the next draw.
     */
    private static int drawnMinute;
    private static short drawnBalance;
    public static String durationText = " ";
    public static String priceText = " ";
    private static int lastHover;
    public static Font font;
    public static Animation[] sprites;
    /**
     * Layout: [0] category, indexing categoryNames, timeValues and shortTable; [1] 0 for a player
     * and anything else for a sprite; [2] the actor index; [3] a label index, read only for
     * category 1. Null means no panel.
     */
    public static byte[] pendingAction;
    public static long baseTime;
    private static Animation smallFont;
    private static Animation textFont;
    private static int taskCount;
    private static short[] stats;
    private static short balance;
    private static byte[] slotProgress;
    public static boolean cutsceneActive;
    private static boolean canSave;
    public static int entryCount;

    // True when the cost of the given cell on the top table cannot be paid.
    private static boolean isStalled(int cell) {
        byte[] buf;
        // A cell value of 57 marks an entry with no cost, so it is never stalled.
        if ((buf = (byte[]) stateStack.peek())[cell] != 57) {
            if (buf == mainMenuCodes) {
                // Entries in mainMenuCodes are stored offset by 58; a cell holding 60, for example,
                // reads offsets[2].
                byte costIndex = offsets[buf[cell] - 58];
                // Stalled when either the active slot's own value or the stat it maps to through
                // indexMap is below the cost.
                return slotProgress[activeSlot] < costIndex || stats[indexMap[activeSlot]] < costIndex;
            } else if (buf == bufO) {
                return false;
            } else if (stateStack.contains(bufO)) {
                return balance < -2 * shortTable[charCodes[((byte[]) stateStack.peek())[cell] - 38]];
            } else if (buf == bufN) {
                return balance < costs2[bufN[cell]];
            } else {
                return balance < costs2[buf[cell]];
            }
        } else {
            return false;
        }
    }

    /**
     * Finds the top table's position in codeGroups and returns the mapBytes entry at that
     * position, or -1 if the top is none of them. The scan covers bufO.length slots, so codeGroups
     * and mapBytes must be at least that long. Peek on an empty Stack throws EmptyStackException.
     */
    private static byte currentRuleId() {
        byte[] buf = (byte[]) stateStack.peek();
        for (int i = 0; i < bufO.length; i++) {
            if (codeGroups[i] == buf) {
                return mapBytes[i];
            }
        }
        return -1;
    }

    private void runStep(int phase, int arg, int[] args) {
        if (phase == 0) {
            // Only the topmost copy of this state reads input.
            if (arg == stackTop) {
                int selectionMade, menuResult;
                if (optionsMode) {
                    bombTimer -= frameDelta;
                    if (bombTimer <= 0L) {
                        blankLayer.update();
                        bombTimer = 100L;
                    }

                    // Exit takes two frames: the key press sets optionsExit, drawFrame then shows
                    // the exit text, and the next update resets the board and returns to the menu.
                    if (optionsExit) {
                        resetBoard();
                        optionsExit = false;
                        needsRedraw = true;
                        optionsMode = false;
                        return;
                    }

                    // Option input is read only while no full redraw is pending, and its result
                    // decides whether one is needed.
                    if (!needsRedraw) {
                        needsRedraw = handleOptionInput();
                    }
                    if ((keyState & ~lastKeys & 0x20c020) != 0) {
                        needsRedraw = false;
                        optionsExit = true;
                        return;
                    }
                } else {
                    selectionMade = 0;
                    bombTimer -= frameDelta;
                    // A result of -1 or the 0x800 key pops this state, and a non-negative result
                    // is a selection; the view is reset first so the state below draws full
                    // screen.
                    if ((menuResult = handleMenuInput(bufR.length)) == -1 || (keyState & ~lastKeys & 0x800) != 0) {
                        canvasLive = true;
                        resetView();
                        lastHover = -1;
                        // The state id beneath is checked before popping, so practice mode is set
                        // only when returning to state 12.
                        if (stateIds[stackTop - 1] == 12) {
                            dialogDirty = true;
                        }
                        popState(true);
                    } else if (menuResult >= 0) {
                        selectionMade = 1;
                    }

                    previousCursor = cursor;
                    if (selectionMade != 0) {
                        // Phase 2 fills bufR with 0..8, so the cursor and the action code are
                        // equal. Code 3 pushes no state; it switches this state into options mode
                        // in place and remembers the player's position.
                        switch (bufR[cursor]) {
                            case 0:
                                pushState(14, new int[]{0});
                                break;
                            case 1:
                                pushState(15, new int[]{1});
                                break;
                            case 2:
                                pushState(16, args);
                                break;
                            case 3:
                                optionsMode = true;
                                needsRedraw = true;
                                savedPosX = Player.players[Player.playerIndex].posX;
                                savedPosY = Player.players[Player.playerIndex].posY;
                                clearKeys();
                                SpriteSheet.reset(1);
                                SpriteSheet.reset(3);
                                break;
                            case 4:
                                pushState(3, args);
                                break;
                            case 5:
                                pushState(4, args);
                                break;
                            case 6:
                                pushState(5, args);
                                break;
                            case 7:
                                pushState(27, new int[]{1, 1});
                                break;
                            case 8:
                                pushState(33, args);
                                break;
                        }
                    }
                }
            }
        } else if (phase == 4) {
            // On resume, the saved cursor is restored and a full redraw is forced, because the
            // state above may have painted over the screen.
            needsRedraw = true;
            cursor = previousCursor;
        } else if (phase == 1) {
            drawFrame();
        } else if (phase == 2) {
            cursor = 0;
            bufR = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
            helpNames = new String[bufR.length];
            for (int i = 0; i < bufR.length; i++) {
                // Menu labels are taken from langNames in bufR order.
                helpNames[i] = langNames[bufR[i]];
            }
            needsRedraw = true;
            // -1 never equals a real cursor, so the first incremental draw after entry always
            // paints the options.
            lastCursor = -1;
            optionsMode = false;
            optionsExit = false;
        } else if (phase == 3) {
            bufR = null;
            updateCommands(textFont, 7, -1);
            panelPending = true;
            Player.cooldown = -1;
        }
    }

    /**
     * Clears the screen to white, draws an empty dialog frame and a rule at y 25, and centers the
     * title at x 64 just above it.
     */
    private void drawTitleCard(int id, String title) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 128, 128);
        drawDialog("", null, -1, 0, 0, 128, 0, false);
        graphics.setColor(3368601);
        graphics.drawLine(10, 25, 118, 25);
        if (title != null) {
            smallFont.drawText(graphics, title, 64, 24, 0, 1);
        }

    }

    private String formatFourDigits(int value) {
        String text;
        // Pads by prepending four zeros and keeping the last four characters: 7 becomes "00007"
        // then "0007", while 12345 keeps only "2345".
        return (text = new StringBuffer().append("0000").append(value).toString()).substring(text.length() - 4);
    }

    public final void drawFrame() {
        if (optionsMode) {
            // A full repaint happens only when needsRedraw is set; otherwise just the changed
            // parts are drawn.
            if (needsRedraw) {
                drawTitleCard(-1, getCachedString(589970));
                blankLayer.x = 43;
                blankLayer.y = 93;
                blankLayer.setAnimation(7);
                drawOptionRows(true);
                needsRedraw = false;
            } else if (optionsExit) {
                // Drawn once, on the frame between the exit key and the board reset.
                smallFont.drawText(graphics, getCachedString(25), 64, 108, 0, 1);
            }

            drawPreviewBox();
        } else {
            if (needsRedraw) {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 128, 128);
                // The dialog lists helpNames with the current cursor highlighted.
                drawDialog(getCachedString(15), helpNames, cursor, 0, 0, 128, 34, false);
                iconSheet.drawSprite(graphics, 13, 92, 12, 0);
                textFont.drawText(graphics, formatFourDigits(balance), 125, 11, 0, 24);
                updateCommands(textFont, 1, 0);
                // dayNames is indexed by field 7 minus one and cut to three letters, and field 2
                // is shown plus one; hour and minute are padded to two digits by padNumber.
                smallFont.drawText(graphics,
                        new StringBuffer().append(dayNames[getDateField(0L, 7) - 1].substring(0, 3)).append(" ").append(getDateField(0L, 2) < 9 ? new StringBuffer().append("0").append(getDateField(0L, 2) + 1).toString() : new StringBuffer().append("").append(getDateField(0L, 2) + 1).toString()).append("/").append(getDateField(0L, 5) < 10 ? new StringBuffer().append("0").append(getDateField(0L, 5)).toString() : new StringBuffer().append("").append(getDateField(0L, 5)).toString()).append(" - ").append(padNumber(getDateField(0L, 10), 2)).append(":").append(padNumber(getDateField(0L, 12), 2)).toString(),
                        64, 49, 0, 1);
                // Sprite 19 is drawn when field 9 is 0, otherwise sprite 20.
                iconSheet.drawSprite(graphics, getDateField(0L, 9) == 0 ? 19 : 20, 112, 49, 0);
                graphics.setColor(18568);
                graphics.drawLine(8, 50, 117, 50);
                drawStatsPanel(13);
                needsRedraw = false;
            } else if (helpNames != null && cursor != lastCursor) {
                drawOptions(helpNames, cursor);
                lastCursor = cursor;
            }
        }
    }

    private void dispatchState(int phase, int arg, int[] args) {
        if (phase == 0) {
            bombTimer -= frameDelta;
            // The state beneath updates first, so this overlay reacts to its results in the same
            // frame.
            runState(arg - 1, stateIds[arg - 1], 0, args);
            if (exiting2) {
                releaseResources();
            }
            Animation.updateAll();
            if (arg == stackTop) {
                // While exiting2 is clear this pushes state 10, so every later branch of this
                // chain runs only while exiting2 is set.
                if (!exiting2) {
                    pushState(10, args);
                } else if (bossDefeated && !allied) {
                    pushState(36, args);
                } else if (allied && exiting2) {
                    pendingAction = new byte[]{2, 1, 0};
                    Player.players[Player.playerIndex].enterState(3);
                } else if (hardMode) {
                    // Finds the first sprite whose ids start with the resultCode's char code; found
                    // stays 0 when none matches.
                    byte charCode = charCodes[resultCode];
                    byte found = 0;
                    for (byte k = 0; k < sprites.length; k++) {
                        if (sprites[k].ids != null && sprites[k].ids[0] == charCode) {
                            found = k;
                            break;
                        }
                    }

                    pendingAction = new byte[]{charCodes[resultCode], 1, found};
                    Player.players[Player.playerIndex].enterState(3);
                } else if (messageShowing) {
                    // A message set by startMessage pauses units and locks the player. The sound
                    // plays once, and the message closes only after messageTimer (1000 from
                    // startMessage) has run out and a new key is pressed.
                    messageTimer -= frameDelta;
                    setUnitsPaused(true);
                    Player.locked = true;
                    busy = true;
                    if (!messageSoundPlayed) {
                        playSound(12, true);
                        messageSoundPlayed = true;
                    }

                    if ((keyState & ~lastKeys) != 0 && messageTimer <= 0) {
                        messageShowing = false;
                        setUnitsPaused(false);
                        Player.locked = false;
                        busy = false;
                    }
                } else if (isCameraLocked) {
                    actionCounter -= frameDelta;
                    // After the 5000 countdown or the 0x4000 key, and only while bootDone is
                    // clear, states 13, 14 and 17 are pushed in that order, leaving 17 on top.
                    if ((actionCounter <= 0 || (keyState & ~lastKeys & 0x4000) != 0) && !bootDone) {
                        pushState(13, args);
                        pushState(14, new int[]{0});
                        pushState(17, args);
                        isCameraLocked = false;
                    }
                } else if (countLocked() != 0 && !isCameraLocked) {
                    // Starts the countdown the branch above waits on.
                    actionCounter = 5000;
                    isCameraLocked = true;
                } else if ((keyState & ~lastKeys & 0x4800) != 0) {
                    pushState(13, args);
                }

                // Checked outside the chain, so this key queues a sprite-0 action whatever branch
                // ran.
                if ((keyState & ~lastKeys & 0x400) != 0) {
                    pendingAction = new byte[]{26, 1, 0};
                    Player.players[Player.playerIndex].enterState(3);
                }

                if (cutsceneActive && !hardMode) {
                    // The first cutscene frame only plays a sound; later frames push state 29.
                    if (firstVisit) {
                        playSound(0, true);
                        firstVisit = false;
                    } else {
                        pushState(29, args);
                    }
                }

                // bossSpawned makes this run once, when currentLevel drops to zero or below.
                if (currentLevel <= 0 && !bossSpawned && !canSave) {
                    bossSpawned = true;
                    taskCount = 0;
                    showDialog(524382, 1, 524381, -1, null);
                    scheduleTask(48, baseTime, new short[]{-2, -1, (short) (entryCount - 1)});
                }

                // The flag is consumed before replaceStack, and the return ends this update at
                // once.
                if (bossFlag) {
                    bossFlag = false;
                    replaceStack(1, true, args);
                    return;
                }
            }
        } else if (phase == 1) {
            if (cutsceneActive && !busy) {
                // setColor uses only the low 24 bits of the value, so this paints black.
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 128, 128);
                if (!loadingHidden) {
                    textFont.drawText(graphics, new StringBuffer().append(getCachedString(27)).append("...").toString(), 64, 64, 0, 1);
                }
            } else {
                // The state beneath is drawn first so everything below paints over it.
                runState(arg - 1, stateIds[arg - 1], 1, args);
                if (!bootDone) {
                    Animation.drawAll(graphics, 0);
                    if ((Player.fastMode || Player.dragMode) && !Player.players[Player.playerIndex].isActive() && Player.players[Player.playerIndex].indicator != null) {
                        // Puts the indicator above every sprite layer: since + binds tighter than
                        // <<, three sprites give (4 << 4) + 17 = 81.
                        Player.players[Player.playerIndex].indicator.layer = (sprites.length + 1 << 4) + 16 + 1;
                        Player.players[Player.playerIndex].indicator.update();
                        Player.players[Player.playerIndex].indicator.draw(graphics);
                    }

                    if (endingStarted && !messageShowing && stateIds[stackTop] != 12 && !hardMode) {
                        if (Player.fastMode) {
                            drawInfoCard(0, hintTexts[0], 1, getCachedString(458769));
                        } else if (Player.dragMode) {
                            drawInfoCard(1, hintTexts[1], 2, getCachedString(458770));
                        }

                        cardTimer -= frameDelta;
                        if ((keyState & ~lastKeys) != 0 && cardTimer <= 0) {
                            endingStarted = false;
                            busy = false;
                            setUnitsPaused(false);
                            // The card is dismissed after cardTimer runs out and a key is
                            // pressed, but the player is unlocked only when the minute of the day
                            // is below 360 or at least 720; at 400 the player stays locked.
                            if (getMinutesOfDay() < 360 || getMinutesOfDay() >= 720) {
                                Player.locked = false;
                            }
                        }
                    }
                }

                if (iconSheet != null && actionBar != null) {
                    // Redraw fully only when the minute, the bar state or the balance changed
                    if (drawnMinute != getDateField(0L, 12) || actionBar.state == 1 || drawnBalance != balance) {
                        drawnMinute = getDateField(0L, 12);
                        drawnBalance = balance;
                        if (stateIds[stackTop] == 9) {
                            // In state 9 with a pending action, the viewport starts at y 28 and is
                            // 99 tall, leaving room for the actor panel's box at the top.
                            setViewport(0, pendingAction == null ? 0 : 28, 128, 128 - (pendingAction == null ? 0 : 29));
                        } else {
                            setViewport(0, 0, 128, 128);
                        }
                    } else if (stateIds[stackTop] == 9) {
                        setViewport(0, pendingAction == null ? 0 : 28, 128, 128 - (pendingAction == null ? 0 : 29));
                    }

                    if (pendingAction != null && stateIds[stackTop] == 9) {
                        textFont.drawText(graphics, bonusNames[0], 128, 125, 0, 8);
                    }

                    drawHeader(textFont);
                }

                if (arg == stackTop) {
                    if (messageShowing && !allied && !bootDone && creditsText != null) {
                        // The first wrapped-text call's return is used as a line count: 10 pixels
                        // per line plus 10 set the box height, and the text is then drawn at y 42
                        // over the box.
                        drawRoundBox(8, 37, 114, 10 + textFont.drawWrappedText(graphics, creditsText, 64, 39, 105, 80, 9, 65537) * 10, 18568, 6724044);
                        textFont.drawWrappedText(graphics, creditsText, 64, 42, 105, 80, 9, 1);
                        updateCommands(textFont, -1, 0);
                    } else if (endingStarted) {
                        updateCommands(textFont, -1, 0);
                    } else if (pendingAction != null && (panelPending && !allied && !bootDone || pendingAction[0] == 2 && getDateField(0L, 11) == 0 && getDateField(0L, 12) == 0)) {
                        drawActorPanel(graphics, 0);
                    } else if (pendingAction == null && activeEffect != -1) {
                        setViewport(0, 0, 128, 128);
                        activeEffect = -1;
                        updateCommands(textFont, 7, 0);
                    }

                    // The screen animation plays only while an action is pending and no message or
                    // card is shown.
                    if (pendingAction == null || messageShowing || endingStarted) {
                        return;
                    }

                    currentScreen.update();
                    currentScreen.draw(graphics);
                }

            }
        } else if (phase == 2) {
            exiting2 = false;
            bossDefeated = false;
            allied = false;
            if (currentScreen != null) {
                currentScreen.setAnimation(1);
            }
            loadingHidden = false;
            firstVisit = true;
            // -1 forces the header to repaint on the first draw after entry.
            drawnMinute = -1;
            drawnBalance = 0;
            messageShowing = false;
            setUnitsPaused(false);
            Player.locked = false;
            busy = false;
            drawnMinute = -1;
        } else if (phase == 3) {
            // On leaving, the camera lock is dropped so a later entry does not resume an old
            // countdown.
            resetGameState();
            bossDefeated = false;
            isCameraLocked = false;
            drawnMinute = -1;
        }
    }

    private void drawActorPanel(Graphics target, int slot) {
        byte actor = pendingAction[2];
        String label = "";
        // Cleared so the panel draws once; resetView sets it again.
        panelPending = false;
        if (pendingAction[1] == 0) {
            Player player = Player.players[actor];
            switch (pendingAction[0]) {
                case 0:
                    // The case has no break and falls into an empty default, so only category 0
                    // gets an item name.
                    label = itemNames[pendingAction[2]];
                default:
            }

            currentScreen.x = player.posX + 0;
            // For a player the panel animation is placed 30 pixels above the player; for a sprite
            // it is placed at the sprite's offset position.
            currentScreen.y = player.posY - 30;
        } else {
            // An index past the end of sprites falls back to sprite 0.
            if (actor >= sprites.length) {
                actor = 0;
            }

            Animation sprite = sprites[actor];
            switch (pendingAction[0]) {
                case 1:
                    label = labels[pendingAction[3]];
                default:
            }

            currentScreen.x = sprite.x + sprite.offsetX;
            currentScreen.y = sprite.y + sprite.offsetY;
        }

        currentScreen.update();
        currentScreen.draw(target);
        if (label.length() > 0) {
            // When category and label together measure over 111 pixels, the label is prefixed with
            // "|"; otherwise it gets a space.
            int width = smallFont.textWidth(new StringBuffer().append(categoryNames[pendingAction[0]]).append(" ").append(label).toString());
            label = new StringBuffer().append(width > 111 ? "|" : " ").append(label).toString();
        }

        graphics.setClip(0, 0, 128, 128);
        drawRoundBox(1, 1, 126, 26, 18568, 6724044);
        graphics.setColor(16777215);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, and x = 63 - width/2 centers the text.
        graphics.drawString(new StringBuffer().append(categoryNames[pendingAction[0]]).append(label).toString(), 63 - font.stringWidth(new StringBuffer().append(categoryNames[pendingAction[0]]).append(label).toString()) / 2, 0, 20);
        drawTimeAndValue(timeValues[pendingAction[0]], shortTable[pendingAction[0]]);
        updateCommands(textFont, 7, 0);
        // Later drawing is clipped to the area below the panel, from y 29 down.
        graphics.setClip(0, 29, 128, 100);
    }

    public final void drawTimeAndValue(short time, short value) {
        // time is in minutes: 125 gives 2 hours and 5 minutes, shown as "02h05". A time of 0 draws
        // nothing.
        int hours = time / 60;
        int minutes = time % 60;
        if (hours != 0 || minutes != 0) {
            if (hours < 10 && minutes < 10) {
                durationText = new StringBuffer().append("0").append(hours).append("h0").append(minutes).toString();
            } else if (hours < 10) {
                durationText = new StringBuffer().append("0").append(hours).append("h").append(minutes).toString();
            } else if (minutes < 10) {
                durationText = new StringBuffer().append(hours).append("h0").append(minutes).toString();
            } else {
                durationText = new StringBuffer().append(hours).append("h").append(minutes).toString();
            }

            // For category 2 the time text is blanked while field 11 is below 12.
            durationText = pendingAction[0] == 2 && getDateField(0L, 11) < 12 ? "" : durationText;
            if (pendingAction[0] == 0) {
                durationText = new StringBuffer().append(durationText).append(getCachedString(458772)).toString();
            }

            graphics.setColor(16777215);
            graphics.drawString(durationText, 24, 13, 20);
        }

        if (value != 0) {
            // A positive value is hidden as "???"; a negative one is shown as its magnitude padded
            // to three digits, so -7 shows "007" and -42 shows "042".
            if (value > 0) {
                priceText = "???";
            } else if (Math.abs(value) < 10) {
                priceText = new StringBuffer().append("00").append(Math.abs(value)).toString();
            } else if (Math.abs(value) < 100) {
                priceText = new StringBuffer().append("0").append(Math.abs(value)).toString();
            } else {
                priceText = new StringBuffer().append("").append(Math.abs(value)).toString();
            }

            iconSheet.drawSprite(graphics, 7, 80, 24, 0);
            graphics.setColor(16777215);
            graphics.drawString(priceText, 92, 13, 20);
        }
    }

    private static void startMessage(int messageId) {
        // -1 means no message and leaves every flag untouched.
        if (messageId == -1) {
            return;
        }

        messageShowing = true;
        messageTimer = 1000;
        // Setting these flags hands the message to the messageShowing branch of dispatchState.
        // Clearing messageSoundPlayed lets that branch play the sound once.
        creditsText = formatText(getString(messageId), 0, null, 0);
        busy = true;
        messageSoundPlayed = false;
    }

    /**
     * Draws a box with the wrapped detail text on top, an icon from iconSheet offset by 2 (icon 0
     * draws sprite 2), and a "label: - value" line beside it.
     */
    public final void drawInfoCard(int icon, String label, int value, String detail) {
        drawRoundBox(12, 50, 94, 36, 18568, 6724044);
        textFont.drawWrappedText(graphics, detail, 59, 50, 90, 50, 12, 1);
        iconSheet.drawSprite(graphics, icon + 2, 19, 77, 0);
        smallFont.drawText(graphics, new StringBuffer().append(label).append(": - ").append(value).toString(), 34, 75, 12, 4);
    }

    public final void setViewport(int x, int y, int width, int height) {
        this.clipX = x;
        this.clipY = y;
        this.clipWidth = width;
        this.clipHeight = height;
    }

    public final void resetView() {
        // Also sets panelPending, so the next pending action draws its actor panel.
        setViewport(0, 0, 128, 128);
        panelPending = true;
    }

    // Picks the follow-up entry for the pressed direction key
    public final byte applyModifiers(byte base) {
        byte result = base;
        // Only newly pressed keys count; with none, base is returned unchanged.
        if ((keyState & ~lastKeys) != 0) {
            // The masks are tried in order and the first match wins, reading columns 2 to 5 of
            // base's row in animData; for base 3 and a key in 0x40010 the result is
            // animData[3][2].
            if ((keyState & ~lastKeys & 0x40010) != 0) {
                result = animData[base][2];
            } else if ((keyState & ~lastKeys & 0x20004) != 0) {
                result = animData[base][3];
            } else if ((keyState & ~lastKeys & 0x80040) != 0) {
                result = animData[base][4];
            } else if ((keyState & ~lastKeys & 0x100100) != 0) {
                result = animData[base][5];
            }
        }
        return result;
    }

}
