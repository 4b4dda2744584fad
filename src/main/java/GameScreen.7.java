/*
 * Runs two game screens on a MIDP Canvas: a wheel of actions where the chosen player picks entries
 * from nested menus, and a main menu that opens other screens by id. processEvent keeps a state
 * machine in stageNo. Stage 0 fetches the player's next text, stage 1 pages through it, stage 3
 * picks from the menu on top of the `menuStack` stack, stage 4 enters or leaves a menu, stages 5 and 6
 * animate and apply the score from scoreAction, and stages 8 to 11 leave the screen. All of this
 * state lives in static fields, so an enter event must come before any update or paint, and leave
 * frees the buffers that paging needs. isBlocked and scoreAction both read the same level, bar and
 * budget values that stage 6 writes back.
 */
import java.util.Calendar;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Almost all state is static, so every instance shares it and it lasts between an enter event and
 * the next one; only graphics, exiting, backgroundImage, levelData2, musicPlayers and itemNames3
 * belong to each instance.
 */
public final class GameScreen extends Canvas implements Runnable {

    private static String[] languageCodes = { "EN", "BG", "HR", "CS", "DE", "EL",
            "HE", "HU", "RO", "SR", "SK", "SL", "TR" };
    public byte[][] levelData2;

    private Player[] musicPlayers = null;

    /** Hält die zuletzt gedrückten Tasten fest. */
    public static int previousKeys;

    /** Hält die aktuell gedrückten Tasten fest. */
    public static int keyState;

    public static int counter;

    public static int frameCount;

    public static int bonusPoints;

    public static int[] cardValues = new int[16];

    private static StringBuffer textBuffer;

    private static String[] labelList;

    public Image backgroundImage;

    /** Seit dem letzten Frame vergangene Zeit. */
    public static int frameDelta = 0;

    private Graphics graphics;

    /**
     * Each frame index reads its entry at index - 1 and passes it to dispatchEvent; if the entry
     * at modeIndex is 37, the 0x800 key does not push screen 13.
     */
    private static int[] levelProgress = new int[8];

    /**
     * Only an update whose frame index equals this value runs the stage logic; other indices just
     * pass on to dispatchEvent.
     */
    private static int modeIndex = 0;

    private boolean exiting = false;

    public static byte[] scoreThresholds = { 0, 30, 65, 125 };

    public static String[] categoryNames = new String[9];

    public static byte[] cosTable;
    public static byte[] buffer;

    public static String[] descriptions;

    private static byte[] actionCost;
    private static byte[] actionWeight;
    private static byte[] dataY;
    public static byte[] actionClass;

    private static byte[] dataZ;

    private static String[] titles;
    private static String[] keyLabels;

    public static byte[] comboIndex;

    private static byte[] spriteData;

    public static long actionTimer;

    /**
     * Cursor into the menu on top of the `menuStack` stack; the same index picks the entry that is
     * scored, drawn at the top of the wheel and tested by isBlocked.
     */
    private static int selection;

    public static String[] buttonLabels;

    private static boolean needsRedraw2;

    private static int clickState;

    public static short[] comboCosts;

    public static byte attempts;

    private static int offsetX;
    private static int barIndex;
    private static int cursorRow2;

    private static byte[] flags = new byte[8];

    private static SpriteAnimation arrowIcons;

    private static SpriteAnimation bannerWidget;

    private static boolean active2;
    private static boolean busy;

    public static boolean inputLocked2;

    public static int currentPage;

    public static boolean exitRequested2;

    private static GameData displayHost;

    /** Menüstapel; der oberste Eintrag ist das aktuelle Menü. */
    private static Stack menuStack = new Stack<>();

    private static String[] choices;

    private static int[] savedValues = new int[4];

    private static int scrollPos = 0;

    private static byte[] rootMenu;
    private static byte[] firstMenu;
    private static byte[] techMenu;
    private static byte[] spellMenu;
    private static byte[] itemMenu;
    private static byte[] attackMenu;
    private static byte[] defenseMenu;
    private static byte[] specialMenu;

    private static byte[][] subMenus;

    private static SpriteAnimation titleSprite;
    private static SpriteAnimation cardSprite;
    private static SpriteAnimation targetSprite;

    /**
     * Stage of processEvent. Paint does nothing extra for 0, 8 and 11, and the update step leaves
     * stages 1, 3 and 10 to set the redraw flag only on input.
     */
    private static int stageNo;

    private static byte[] currentMenu;
    private static int activeIndex2;

    /**
     * Counts down by frameDelta once per update of the mode frame, before the stage switch, so
     * each stage sees one shared delay; stages set 50, 2000 or 25000 to hold input or an
     * animation.
     */
    private static int stateTimer;

    /**
     * Every time this drops to 0 or below, animY moves up 6 pixels and this resets to 300.
     */
    private static int animTimer;
    private static int animY;

    private static int flashTimer;
    private static boolean blink;

    private static boolean waiting;

    /**
     * New level that scoreAction computes; stage 6 flashes the bar while it differs from the
     * current level and writes it back when the stage ends.
     */
    private static short pendingScore;

    private static int nextStateArg;

    /** Wie oft jeder Spieler jede Aktion bereits ausgeführt hat. */
    private static byte[][] boardCells = new byte[9][38];

    private static String actionText;
    private static String footerText;
    private static String endingText;

    /**
     * Start offset of the page of actionText being shown; textEnd is where the next page starts,
     * or -1 when the last paint drew the rest of the text.
     */
    private static int textPos;
    private static int textEnd;

    /**
     * Start offsets of earlier pages for stepping back; made with 10 slots on enter and set to
     * null on leave, so stage 1 may only run while the screen is entered.
     */
    private static short[] undoStack2;
    /**
     * Number of saved offsets. When it reaches 10 it drops back to 9, so after ten pages each new
     * page overwrites slot 9 and the older slots stay put.
     */
    private static short undoCount;

    /**
     * Set by a text that starts with "@": confirming the last page of that text closes the screen
     * instead of going back to stage 0.
     */
    private static boolean pendingReturn;

    private static int pageIndex;

    /** Merkt sich beim Zurückspringen die Menüposition. */
    private static int savedMenuCursor = 0;

    public static byte[] configData;

    public String[] itemNames3;

    private static byte[] mainMenu;

    private static int menuSavedCursor = 0;

    private static String[] mainMenuNames;

    private static int lastDrawnIndex;

    public static SpriteAnimation footerWidget;

    public static boolean hardMode2;

    public static boolean autosaveOn;

    private static boolean autoPlay = false;

    public static int activeIndex;

    public static long deadline;

    private static int listIndex;

    private static SpriteAnimation blackFont;
    private static SpriteAnimation smallFont;

    /**
     * Second value per player, reached through dataY[player]; levels and thresholds are checked
     * against it together with hpValues.
     */
    private static short[] barValues;

    /**
     * Budget that every scored action lowers by its actionCost; isBlocked compares it with costs
     * to lock menu entries.
     */
    private static short score2;

    /**
     * Multiplier that scoreAction applies to most gains and penalties.
     */
    private static byte mapWidth;

    private static byte[] flags2;

    /**
     * Level of each player, indexed by player; the header shows it against a maximum of 125, and
     * stage 9 needs 125.
     */
    private static byte[] hpValues;

    private static byte[] cooldowns;

    private static byte[] flagValues;

    private static byte keyValue;

    /** Zwei Mindestwerte je Spieler und Aktion; 127 steht für unerreichbar. */
    private static byte[] costMatrix;

    public static byte activeSlot2;

    private static boolean gameOver;

    public static int bonusCount;

    /**
     * Verarbeitet Ereignisse im Spiel.
     * 0 = Aktualisieren, 1 = Zeichnen, 2 = Betreten, 3 = Verlassen, 4 = Auswahl wiederherstellen.
     *
     * @param actionEvent Ereignistyp
     * @param index       betroffener Frame
     * @param point       Parameter des Bildschirms
     */
    private final void processEvent(int actionEvent, int index, int[] point) {
        // Update: the frame is first passed to dispatchEvent, and only the frame at modeIndex then
        // runs the stage machine.
        if (actionEvent == 0) {
            dispatchEvent(index - 1, levelProgress[index - 1], 0, point);
            if (index == modeIndex) {
                // keyState & ~previousKeys keeps only bits set now that were not set on the
                // previous frame, so each masked key counts once per press, not once per frame
                // held.
                if ((keyState & ~previousKeys & 0x800) != 0 && levelProgress[modeIndex] != 37) {
                    pushScreen(13, point);
                }
                stateTimer -= frameDelta;
                if (stageNo != 3 && stageNo != 1 && stageNo != 10) {
                    needsRedraw2 = true;
                }
                stages: switch (stageNo) {
                    case 0:
                        // queueCode gets an id offset by the player, so player 1 uses the base id;
                        // it is skipped when that player's flagValues entry is 1.
                        if (activeIndex2 != 0 && flagValues[activeIndex2] != 1) {
                            queueCode(524467 + activeIndex2 - 1, activeIndex2);
                        }
                        // The first characters of the text steer the flow: ">>>" plus a number
                        // leaves through stage 11, "@" marks a closing text, "#" opens screen 16
                        // in place of showing text, and anything else is paged in stage 1.
                        actionText = GameData.players[activeIndex2].getText();
                        if (actionText != null) {
                            if (actionText.startsWith(">>>")) {
                                // parseInt reads the rest as a decimal number, so ">>>12" gives
                                // 12; any other rest throws NumberFormatException.
                                nextStateArg = Integer.parseInt(actionText.substring(3));
                                currentPage = activeIndex;
                                stageNo = 11;
                                break;
                            }
                            if (actionText.startsWith("@")) {
                                actionText = actionText.substring(1, actionText.length());
                                pendingReturn = true;
                            } else if (actionText.startsWith("#")) {
                                // The bar slot is the player index minus one, so player 1 marks
                                // flags[0].
                                barIndex = activeIndex2 - 1;
                                flags[barIndex] = 1;
                                needsRedraw2 = true;
                                pushScreen(16, point);
                                return;
                            }
                            // New text: clear the page history, start at offset 0 and wait 50
                            // before a key can turn the page.
                            undoCount = 0;
                            textPos = 0;
                            stateTimer = 50;
                            stageNo = 1;
                            break;
                        }
                        // With no text, player 0 closes the screen and other players go on to the
                        // menu, so player 0 never reaches the stages that call scoreAction.
                        if (activeIndex2 == 0) {
                            exitRequested2 = true;
                            popScreen(true);
                            break;
                        }
                        stageNo = 3;
                        break;

                    case 1:
                        // Keys are ignored until the delay runs out, so one press cannot turn past
                        // several pages.
                        if (stateTimer <= 0) {
                            if ((keyState & ~previousKeys & 0x308120) != 0) {
                                // textEnd is set by the last paint of stage 1; -1 means nothing is
                                // left, so the stage goes back to 0 to fetch the next text.
                                if (textEnd == -1) {
                                    if (pendingReturn) {
                                        pendingReturn = false;
                                        exitRequested2 = true;
                                        popScreen(true);
                                        exiting = false;
                                        return;
                                    }
                                    stageNo--;
                                } else {
                                    // Store the current start before moving on, so the back key
                                    // can return to it.
                                    undoStack2[undoCount++] = (short) textPos;
                                    if (undoCount == 10) {
                                        undoCount--;
                                    }
                                    textPos = textEnd;
                                    stateTimer = 50;
                                }
                                needsRedraw2 = true;
                            } else if ((keyState & ~previousKeys & 0x24004) != 0) {
                                // The back key pops the last saved start; with an empty history
                                // only a redraw happens.
                                if (undoCount - 1 >= 0) {
                                    textPos = undoStack2[--undoCount];
                                    stateTimer = 50;
                                }
                                needsRedraw2 = true;
                            }
                        }
                        break;

                    case 3: {
                        int minutes;
                        // Minutes of the day are hour * 60 + minute, so 7:30 gives 450, which
                        // falls in [360, 720) and closes the screen; the rest of this stage still
                        // runs in the same update.
                        if ((minutes = getCalendarField(0L, Calendar.HOUR_OF_DAY) * 60
                                + getCalendarField(0L, Calendar.MINUTE)) >= 360 && minutes < 720) {
                            exitRequested2 = true;
                            popScreen(true);
                        }
                        int previousSelection = selection;
                        // The cursor is stored after every input so that event 4 can restore it.
                        int input = handleInput(((byte[]) menuStack.peek()).length);
                        savedMenuCursor = selection;
                        if (previousSelection != selection) {
                            needsRedraw2 = true;
                        }
                        if (input >= 0) {
                            // A locked entry only sets flag 29 and stays in stage 3.
                            if (!isBlocked(selection)) {
                                setFlag(27, true);
                                listIndex = 0;
                                // Codes 28 to 33 open subMenus[code - 28], codes 58 to 64 open a
                                // category menu and 57 goes up one level, all through stage 4.
                                // Code 37 goes to stage 9 only with level and bar both at 125 or
                                // more. Every other code, and 37 when the values are too low,
                                // falls through and is carried out below.
                                switch (((byte[]) menuStack.peek())[selection]) {
                                    case 28:
                                    case 29:
                                    case 30:
                                    case 31:
                                    case 32:
                                    case 33:
                                        // Example: code 30 opens subMenus[2], which holds 45, 46,
                                        // 47 and 57.
                                        currentMenu = subMenus[((byte[]) menuStack.peek())[selection] - 28];
                                        stageNo++;
                                        break stages;
                                    case 37:
                                        if (hpValues[activeIndex2] >= 125 && barValues[dataY[activeIndex2]] >= 125) {
                                            stageNo = 9;
                                            break stages;
                                        }
                                        break;
                                    case 57:
                                        currentMenu = null;
                                        stageNo++;
                                        break stages;
                                    case 58:
                                        currentMenu = firstMenu;
                                        stageNo++;
                                        break stages;
                                    case 59:
                                        currentMenu = spellMenu;
                                        stageNo++;
                                        break stages;
                                    case 60:
                                        currentMenu = techMenu;
                                        stageNo++;
                                        break stages;
                                    case 61:
                                        currentMenu = itemMenu;
                                        stageNo++;
                                        break stages;
                                    case 62:
                                        currentMenu = attackMenu;
                                        stageNo++;
                                        break stages;
                                    case 63:
                                        currentMenu = defenseMenu;
                                        stageNo++;
                                        break stages;
                                    case 64:
                                        currentMenu = specialMenu;
                                        stageNo++;
                                        break stages;
                                    default:
                                        break;
                                }
                                // Aktion ausführen: Zeiger animieren und Ergebnis abwarten
                                stateTimer = 2000;
                                // spriteData maps an entry code to the sequence that shows it, the
                                // same map the wheel uses.
                                arrowIcons.setSequence(spriteData[((byte[]) menuStack.peek())[selection]]);
                                stageNo = 5;
                                setFlag(23, true);
                                break;
                            }
                            setFlag(29, true);
                            break;
                        }
                        // A newly pressed 0x4000 key acts as back: stage 4 with a null menu goes
                        // up one level.
                        if ((keyState & ~previousKeys & 0x4000) != 0) {
                            currentMenu = null;
                            stageNo++;
                        }
                        break;
                    }

                    case 4:
                        // A menu left by stage 3 is pushed; null pops the stack, or closes the
                        // screen once only one menu is left.
                        if (currentMenu != null) {
                            pushBuffer(currentMenu);
                            stageNo = 3;
                        } else if (menuStack.size() <= 1) {
                            exitRequested2 = true;
                            popScreen(true);
                            exiting = false;
                        } else {
                            popBuffer();
                            stageNo = 3;
                        }
                        needsRedraw2 = true;
                        break;

                    case 5:
                        arrowIcons.tick();
                        if (stateTimer <= 0) {
                            int result;
                            // -100 (a repeat that gains nothing) and 0 both set flag 26 but show
                            // different card sequences, 41 and 40; a gain shows 38 and a loss 39.
                            if ((result = scoreAction(activeIndex2, ((byte[]) menuStack.peek())[selection])) == -100) {
                                cardSprite.setSequence(41);
                                setFlag(26, true);
                            } else if (result > 0) {
                                cardSprite.setSequence(38);
                                setFlag(24, true);
                            } else if (result < 0) {
                                cardSprite.setSequence(39);
                                setFlag(25, true);
                            } else {
                                cardSprite.setSequence(40);
                                setFlag(26, true);
                            }
                            // Hold the card for another 2000 before the new level is applied.
                            stateTimer = 2000;
                            stageNo++;
                        }
                        break;

                    case 6:
                        cardSprite.tick();
                        flashTimer -= frameDelta;
                        // While the pending level differs from the current one, blink flips every
                        // 250 so the header bar flashes; once they match it stays as it is.
                        if (flashTimer <= 0 && pendingScore != hpValues[activeIndex2]) {
                            blink = !blink;
                            flashTimer = 250;
                        }
                        if (stateTimer <= 0) {
                            int levelBefore = levelIndex(activeIndex2);
                            // Unless flags2[2] is set, a new level is capped at 94 and queueCode
                            // is called for that player.
                            if (pendingScore > 94 && flags2[2] == 0) {
                                pendingScore = 94;
                                queueCode(524496, activeIndex2);
                            }
                            setLevel(activeIndex2, pendingScore);
                            updateFooter();
                            blink = true;
                            // A successful action, one that shows card 38, from a sub menu (codes
                            // 38 to 56) leaves through stage 8 with nextStateArg = code - 38, so
                            // code 40 gives 2; anything else goes back to stage 0 for more text.
                            if (((byte[]) menuStack.peek())[selection] >= 38 && ((byte[]) menuStack.peek())[selection] < 57
                                    && cardSprite.sequence == 38) {
                                nextStateArg = ((byte[]) menuStack.peek())[selection] - 38;
                                currentPage = currentMenuIndex();
                                stageNo = 8;
                            } else {
                                stageNo = 0;
                            }
                            int levelAfter = levelIndex(activeIndex2);
                            int extra = 0;
                            // The needed threshold comes from the root entry whose index is stored
                            // in savedValues for the current stack depth.
                            byte required = dataZ[rootMenu[savedValues[menuStack.size() - 1]] - 58];
                            // Fällt der Spieler unter die Anforderung des Menüs, zurück ins Hauptmenü
                            if (levelAfter < levelBefore && hpValues[activeIndex2] < required
                                    || barValues[dataY[activeIndex2]] < required) {
                                // After this the stack holds only the root menu.
                                menuStack.removeAllElements();
                                pushBuffer(rootMenu);
                            }
                        }
                        break;

                    case 8:
                    case 11:
                        // Stages 8 and 11 free the sprites, leave for screen 10 and remember the
                        // chosen player in displayHost.
                        releaseSprites();
                        exitRequested2 = true;
                        popScreen(true);
                        replaceScreen(10, true, point);
                        hardMode2 = true;
                        displayHost = GameData.players[activeIndex2];
                        break;

                    case 9:
                        GameData.players[GameData.activePlayer].overlay.setPosition(110, 190);
                        GameData.players[GameData.activePlayer].overlay.setSequence(19);
                        targetSprite = GameData.players[activeIndex2].getSprite();
                        targetSprite.setPosition(100, 188);
                        targetSprite.setSequence(18);
                        // If neither gameOver nor autosaveOn is set, the text scrolls for 25000;
                        // otherwise the delay is 0, so the first paint already sets waiting.
                        stateTimer = !gameOver && !autosaveOn ? 25000 : 0;
                        busy = true;
                        // The ending text id is offset by the player, so player 1 uses the base
                        // id.
                        endingText = formatMessage(getStringById(524497 + activeIndex2 - 1), 0, null, 0);
                        animTimer = 300;
                        animY = 310;
                        setFlag(21, true);
                        stageNo++;
                        break;

                    case 10:
                        // Abspann nach oben scrollen
                        animTimer -= frameDelta;
                        if (animTimer <= 0) {
                            // Moves 6 pixels every 300; from 310, about 25000 of time gives 83
                            // steps, which puts the text near -188.
                            animY -= 6;
                            animTimer = 300;
                        }
                        // A key counts only once waiting is set. The first confirmation records
                        // the game end and schedules event 48; after that gameOver or autosaveOn
                        // skip this part.
                        if (waiting && (keyState & ~previousKeys & 0x208020) != 0) {
                            if (!gameOver && !autosaveOn) {
                                gameOver = true;
                                attempts = 0;
                                addStep(524507, keyValue, 524507, -1,
                                        new short[] { activeIndex2 == activeSlot2 ? (short) 1 : (short) 0 });
                                scheduleEvent(48, deadline, new short[] { -2, -1, (short) (bonusCount - 1) });
                            }
                            // The target sprite is freed and cleared here; paint in stage 10 ticks
                            // it, so this branch also leaves the screen.
                            targetSprite.release();
                            targetSprite = null;
                            busy = false;
                            releaseSprites();
                            exitRequested2 = true;
                            popScreen(true);
                            replaceScreen(10, true, point);
                        }
                        break;

                    default:
                        break;
                }
                return;
            }
        } else {
            // Restore: put back the cursor saved during stage 3 and repaint.
            if (actionEvent == 4) {
                needsRedraw2 = true;
                selection = savedMenuCursor;
                return;
            }
            if (actionEvent == 1) {
                // With nothing to redraw, paint only moves the footer ticker, whose offset cycles
                // through 0 to 49.
                if (!needsRedraw2 && stageNo != 10) {
                    // nur die Laufschrift weiterbewegen
                    if (blink && activeIndex2 != 0) {
                        smallFont.drawClippedText(graphics, footerText, hpValues[activeIndex2] > 99 ? 22 : 22, 53, 0, 130, 4, scrollPos, 50, 4812199);
                        scrollPos = (scrollPos + 1) % 50;
                    }
                    return;
                }
                // Full paint: dispatchEvent draws the frame, then players other than 0 get a
                // header panel with name, icon and, while blink is set, level bar and ticker.
                dispatchEvent(index - 1, levelProgress[index - 1], 1, point);
                if (activeIndex2 != 0) {
                    graphics.setColor(4812199);
                    graphics.fillRect(1, 1, 154, 61);
                    graphics.setColor(16777215);
                    graphics.drawRect(0, 0, 155, 62);
                    smallFont.drawText(graphics, categoryNames[activeIndex2], 21, 14, 0, 4);
                    arrowIcons.paintFrame(graphics, 45 + activeIndex2 - 1, 11, 32, 0);
                    if (blink) {
                        graphics.setColor(16777215);
                        // The bar is scaled to a maximum of 125, and the label reads like
                        // "80/125".
                        drawProgressBar(hpValues[activeIndex2], 125, null, 22, 19);
                        smallFont.drawText(graphics, String.valueOf(hpValues[activeIndex2]) + "/" + String.valueOf(125), 22, 36, 0, 4);
                        smallFont.drawClippedText(graphics, footerText, hpValues[activeIndex2] > 99 ? 22 : 22, 53, 0, 130, 4, scrollPos, 50, 4812199);
                        scrollPos = (scrollPos + 1) % 50;
                    }
                }
                switch (stageNo) {
                    case 0:
                    case 8:
                    case 11:
                        break;

                    case 1: {
                        // The text box is 240 wide; when pageIndex is above 0, an icon takes 22
                        // pixels, so the text moves right and its width drops from 234 to 212.
                        int width = 234;
                        int textX = 0;
                        graphics.setColor(16777215);
                        graphics.fillRoundRect(1, 232, 238, 71, 12, 12);
                        graphics.setColor(0);
                        graphics.drawRoundRect(0, 232, 239, 70, 12, 12);
                        if (pageIndex > 0) {
                            arrowIcons.paintFrame(graphics, 45 + pageIndex - 1, 14, 246, 0);
                            textX += 22;
                            width -= 22;
                        }
                        // Draws from textPos and returns where the next page starts, or -1; the
                        // update stage reads this value when the page is confirmed.
                        textEnd = blackFont.layoutWrappedText(graphics, actionText, textPos, actionText.length(), textX + 4, 232, width - 2, 66, 12, 0);
                        if (textEnd != -1) {
                            arrowIcons.paintFrame(graphics, 58, 120, 320, 0);
                        }
                        // The first page passes -1 to drawOptions and later pages pass 1.
                        if (textPos != 0) {
                            drawOptions(smallFont, 1, 0);
                            break;
                        }
                        drawOptions(smallFont, -1, 0);
                        break;
                    }

                    case 5:
                    case 6: {
                        // Stage 5 draws the arrow above the active player's sprite; stage 6 draws
                        // the card above the chosen player's sprite.
                        GameData gameData = stageNo == 5 ? GameData.players[GameData.activePlayer] : GameData.players[activeIndex2];
                        SpriteAnimation anim = stageNo == 5 ? arrowIcons : cardSprite;
                        // Limits x to [20, 220] and writes the limit back into the sprite, so posX
                        // 230 becomes 220.
                        int x = Math.max(20, Math.min(gameData.sprite.posX, 220));
                        gameData.sprite.posX = Math.max(20, Math.min(gameData.sprite.posX, 220));
                        int y = gameData.sprite.posY - 55;
                        if (currentMenu == techMenu && stageNo == 5) {
                            y -= 2;
                        }
                        arrowIcons.paintFrame(graphics, 37, x, y, 0);
                        anim.posX = x;
                        anim.posY = gameData.sprite.posY - 70;
                        anim.paint(graphics);
                        break;
                    }

                    case 10:
                        // The ending text is clipped to the band from y 192 to 302, and only while
                        // neither gameOver nor autosaveOn is set.
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(3158064);
                        graphics.fillRect(0, 0, 240, 320);
                        if (!gameOver && !autosaveOn) {
                            graphics.setClip(0, 192, 240, 110);
                            smallFont.drawScrollText(graphics, endingText, 5, animY, 225, 400, 12, 4);
                            graphics.setClip(0, 0, 240, 320);
                        }
                        targetSprite.tick();
                        targetSprite.paint(graphics);
                        GameData.players[GameData.activePlayer].overlay.tick();
                        GameData.players[GameData.activePlayer].overlay.paint(graphics);
                        // When the delay runs out, waiting is set and the scroll starts again from
                        // 310 for another 25000.
                        if (stateTimer <= 0) {
                            waiting = true;
                            animTimer = 300;
                            animY = 310;
                            stateTimer = 25000;
                        }
                        if (waiting) {
                            drawOptions(smallFont, -1, 0);
                        }
                        break;

                    default: {
                        // Menüsymbole im Kreis um den Mittelpunkt anordnen
                        byte[] menu = (byte[]) menuStack.peek();
                        // Whole degrees per item, e.g. 8 entries give 45. Item i is drawn at 90 +
                        // (selection - i) * step, so the selected item sits at 90, straight above
                        // the centre.
                        int step = 360 / menu.length;
                        int angle = 90 + selection * step;
                        int item = 0;
                        titleSprite.setPosition(120, 141);
                        titleSprite.paint(graphics);
                        try {
                            int drawn = 0;
                            while (drawn < menu.length) {
                                SpriteAnimation icon = arrowIcons;
                                // Locked entries are drawn with bannerWidget in place of
                                // arrowIcons; the sequence is then set from spriteData all the
                                // same.
                                if (isBlocked(item)) {
                                    icon = bannerWidget;
                                    icon.sequence = arrowIcons.sequence;
                                }
                                // The results of cos and sin are shifted right by 14, so a value
                                // of 16384 puts an icon 45 pixels from the centre at 120, 180.
                                icon.setPosition(120 + (45 * cos(angle) >> 14), 180 - (45 * sin(angle) >> 14));
                                icon.sequence = spriteData[menu[item]];
                                icon.frame = 0;
                                icon.paint(graphics);
                                drawn++;
                                angle -= step;
                                item++;
                            }
                        } catch (Exception ignored) {
                        }
                        // The panel shows the text for the selected entry code.
                        drawTextPanel(choices[menu[selection]], 89, -1, 20);
                        drawOptions(smallFont, 1, 0);
                        break;
                    }
                }
                // Cleared only after a full paint, so later paints draw just the ticker until an
                // update asks for more.
                needsRedraw2 = false;
                return;
            }
            if (actionEvent == 2) {
                // Enter: start at stage 0 with the cursor at 0. The menus and the title and card
                // sprites are built only on the first enter.
                stageNo = 0;
                savedMenuCursor = 0;
                if (rootMenu == null) {
                    // Each menu ends in code 57, which isBlocked never locks, so the player can
                    // always go back.
                    rootMenu = new byte[] { 58, 59, 60, 61, 62, 63, 64, 57 };
                    firstMenu = new byte[] { 0, 1, 2, 3, 4, 5, 6, 57 };
                    spellMenu = new byte[] { 7, 8, 9, 57 };
                    techMenu = new byte[] { 10, 12, 16, 14, 13, 11, 17, 15, 57 };
                    itemMenu = new byte[] { 18, 19, 20, 57 };
                    attackMenu = new byte[] { 21, 22, 23, 24, 25, 26, 27, 57 };
                    defenseMenu = new byte[] { 28, 29, 30, 31, 33, 57 };
                    specialMenu = new byte[] { 34, 35, 36, 37, 57 };
                    subMenus = new byte[][] { { 38, 39, 40, 41, 57 }, { 42, 43, 44, 57 }, { 45, 46, 47, 57 },
                            { 48, 49, 50, 57 }, { 57 }, { 54, 55, 56, 57 } };
                }
                if (cardSprite == null) {
                    titleSprite = new SpriteAnimation(7345588);
                    titleSprite.setSequence(52);
                    titleSprite.setPosition(120, 131);
                    cardSprite = new SpriteAnimation(7345588);
                    releaseAssets();
                }
                // Entries 10 to 17, the codes listed in techMenu, are filled from categoryNames
                // again on every enter.
                descriptions[10] = categoryNames[1];
                descriptions[11] = categoryNames[6];
                descriptions[12] = categoryNames[2];
                descriptions[13] = categoryNames[5];
                descriptions[14] = categoryNames[4];
                descriptions[15] = categoryNames[8];
                descriptions[16] = categoryNames[3];
                descriptions[17] = categoryNames[7];
                setChoices(descriptions);
                pushBuffer(rootMenu);
                selection = 0;
                blink = true;
                blink = true;
                updateFooter();
                if (activeIndex2 != 0) {
                    // The active player's record takes the chosen player's data before the wheel
                    // is shown.
                    GameData.players[GameData.activePlayer].copyFrom(GameData.players[activeIndex2]);
                }
                active2 = true;
                autoPlay = false;
                inputLocked2 = true;
                waiting = false;
                // Ten slots, which matches the limit that stage 1 keeps on undoCount.
                undoStack2 = new short[10];
                needsRedraw2 = true;
                listIndex = 0;
                return;
            }
            // Leave: clears the footer and frees the page history, so the screen must be entered
            // again before stage 1 can run.
            if (actionEvent == 3) {
                footerText = null;
                GameData.players[GameData.activePlayer].setFlag(128, false);
                active2 = false;
                inputLocked2 = false;
                undoStack2 = null;
                pageIndex = 0;
            }
        }
    }

    /**
     * Footer text depends on the player's level bracket; it is built again on enter and after
     * stage 6 applies a level, so it follows the level.
     */
    private final static void updateFooter() {
        footerText = formatMessage(titles[levelIndex(activeIndex2)], activeIndex2, null, 0);
    }

    /**
     * Wendet eine Aktion auf einen Spieler an.
     *
     * @return Änderung des Spielerwerts, oder -100 wenn eine wiederholte Aktion nichts mehr bringt
     */
    private final static int scoreAction(int playerIndex, int action) {
        // Sub menu actions 38 to 56 are scored as one of codes 28 to 33: menu index 0 gives 28 and
        // index k above 0 gives 28 + k - 1, so index 3 gives 30. playerIndex must be at least 1,
        // since costMatrix is read at playerIndex - 1.
        if (action >= 38 && action <= 56) {
            byte menuIndex = currentMenuIndex();
            action = 28 + menuIndex + (menuIndex == 0 ? 0 : -1);
        } else {
            setDate(0, 0, 15);
        }
        // The cost is taken and the use is counted before any check, so failed actions cost budget
        // and count as repeats too; the first use counts as 1.
        score2 -= actionCost[action];
        boardCells[playerIndex][action]++;
        byte level = hpValues[playerIndex];
        // Rows of 38 actions times 2 bytes per player, starting at player 1: player 2, action 5
        // reads offsets 86 (level) and 87 (bar).
        int requiredLevel = costMatrix[(playerIndex - 1) * 38 * 2 + action * 2 + 0];
        int requiredBar = costMatrix[(playerIndex - 1) * 38 * 2 + action * 2 + 1];
        // 127 means out of reach; 999 is above any level, so that check always fails.
        if (requiredLevel == 127) {
            requiredLevel = 999;
        }
        if (requiredBar == 127) {
            requiredBar = 999;
        }
        byte barSlot = dataY[playerIndex];
        short bar = barValues[barSlot];
        int change = 0;
        // Action 20 always lowers the level by its weight and clears the active player's cooldown.
        if (action == 20) {
            change = -actionWeight[action];
            cooldowns[activeIndex2] = 0;
        } else if (level >= requiredLevel && bar >= requiredBar) {
            // Both thresholds met: e.g. weight 2 and mapWidth 1 give (6 - 1) * 1 = 5. If the
            // action's class threshold is below the highest of the first seven dataZ thresholds
            // that level and bar both reach, the gain drops to 2 * mapWidth.
            change = (3 * actionWeight[action] - 1) * mapWidth;
            byte classLevel = dataZ[actionClass[action]];
            byte reached = 0;
            for (int i = 0; i < 7; i++) {
                if (hpValues[activeIndex2] >= dataZ[i] && bar >= dataZ[i]) {
                    reached = dataZ[i];
                }
            }
            if (classLevel < reached) {
                change = 2 * mapWidth;
            }
        } else if (level < requiredLevel && bar < requiredBar) {
            if (level < requiredLevel && bar < requiredBar) {
                byte actionClassId;
                switch (actionClassId = actionClass[action]) {
                    case 0:
                        change = -1;
                        break;
                    case 1:
                        change = -2;
                        break;
                    case 2:
                        change = -3;
                        break;
                    case 4:
                        change = -4;
                        break;
                    case 5:
                        change = -5;
                        break;
                    case 6:
                        change = -5;
                        break;
                    default:
                        break;
                }
                change *= mapWidth;
                if (actionClassId == 3) {
                    change = -actionWeight[action];
                }
            }
        } else {
            change = 0;
        }
        // A fourth or later use always gives -1. A third use that would gain gives 0 and returns
        // -100, which stage 5 shows with its own card.
        int wornOut = 0;
        if (boardCells[playerIndex][action] >= 4) {
            change = -1;
        } else if (boardCells[playerIndex][action] >= 3 && change > 0) {
            change = 0;
            wornOut = 1;
        }
        // The new level never goes below 0; on -100 it equals the old level.
        pendingScore = (short) Math.max(level + change, 0);
        if (wornOut != 0) {
            return -100;
        }
        return change;
    }

    /**
     * Prüft, ob ein Menüpunkt des aktuellen Menüs gesperrt ist.
     *
     * @param index Position im aktuellen Menü
     * @return true, wenn er gesperrt ist
     */
    private final static boolean isBlocked(int index) {
        byte[] menu;
        // Code 57, the back entry, is never locked.
        if ((menu = (byte[]) menuStack.peek())[index] != 57) {
            if (menu == rootMenu) {
                // Root categories stay locked until both level and bar reach dataZ[code - 58].
                byte required = dataZ[menu[index] - 58];
                if (hpValues[activeIndex2] < required || barValues[dataY[activeIndex2]] < required) {
                    return true;
                }
            } else {
                // Entries of the defence menu itself are never locked. In menus opened from it, an
                // entry locks when the budget is below -2 times its combo cost, e.g. a cost of 10
                // locks below -20.
                if (menu == defenseMenu) {
                    return false;
                }
                if (menuStack.contains(defenseMenu)) {
                    if (score2 < -2 * comboCosts[comboIndex[((byte[]) menuStack.peek())[index] - 38]]) {
                        return true;
                    }
                    return false;
                }
                // In other menus an entry locks when the budget is below that action's cost.
                if (menu == attackMenu) {
                    if (score2 < actionCost[attackMenu[index]]) {
                        return true;
                    }
                    return false;
                }
                if (score2 < actionCost[menu[index]]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds the top menu among subMenus by reference and returns its configData value, or -1 if
     * the top menu is not a sub menu. The loop limit is defenseMenu.length, which is 6 like
     * subMenus, so both lengths have to stay equal.
     */
    private final static byte currentMenuIndex() {
        byte[] menu = (byte[]) menuStack.peek();
        for (int i = 0; i < defenseMenu.length; i++) {
            if (subMenus[i] == menu) {
                return configData[i];
            }
        }
        return -1;
    }

    /**
     * Verarbeitet Ereignisse im Hauptmenü.
     *
     * @param actionEvent Ereignistyp
     * @param index       betroffener Frame
     * @param point       Parameter des Bildschirms
     */
    private final void processMenu(int actionEvent, int index, int[] point) {
        // Update runs only for the mode frame; actionTimer counts down by frameDelta here.
        if (actionEvent == 0) {
            if (index == modeIndex) {
                actionTimer -= (long) frameDelta;
                boolean chosen = false;
                int input;
                // A result of -1 or a newly pressed 0x800 key closes the screen; any other result
                // of 0 or more picks the entry under the cursor.
                if ((input = handleInput(mainMenu.length)) != -1 && (keyState & ~previousKeys & 0x800) == 0) {
                    if (input >= 0) {
                        chosen = true;
                    }
                } else {
                    popScreen(true);
                }
                menuSavedCursor = selection;
                if (chosen) {
                    // Maps each entry to a screen id: entries 0 and 1 pass their own number in a
                    // new array, entry 6 passes {1, 1}, and the rest pass point on.
                    switch (mainMenu[selection]) {
                        case 0:
                            pushScreen(14, new int[] { 0 });
                            break;
                        case 1:
                            pushScreen(15, new int[] { 1 });
                            break;
                        case 2:
                            pushScreen(16, point);
                            break;
                        case 3:
                            pushScreen(3, point);
                            break;
                        case 4:
                            pushScreen(4, point);
                            break;
                        case 5:
                            pushScreen(5, point);
                            break;
                        case 6:
                            pushScreen(27, new int[] { 1, 1 });
                            break;
                        case 7:
                            pushScreen(33, point);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            }
        } else {
            // Restore puts back the cursor from clickState, not from menuSavedCursor.
            if (actionEvent == 4) {
                needsRedraw2 = true;
                selection = clickState;
                return;
            }
            if (actionEvent == 1) {
                drawMenu();
                return;
            }
            if (actionEvent == 2) {
                selection = 0;
                // Entries 0 to 7 in order, with names taken from itemNames3 by entry code.
                mainMenu = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 };
                mainMenuNames = new String[mainMenu.length];
                for (int i = 0; i < mainMenu.length; i++) {
                    mainMenuNames[i] = itemNames3[mainMenu[i]];
                }
                needsRedraw2 = true;
                lastDrawnIndex = -1;
                actionTimer = 100L;
                // Made on every enter and freed on leave, so a leave needs an enter before it.
                footerWidget = new SpriteAnimation(1048580);
                return;
            }
            if (actionEvent == 3) {
                mainMenu = null;
                footerWidget.release();
                footerWidget = null;
            }
        }
    }
}
