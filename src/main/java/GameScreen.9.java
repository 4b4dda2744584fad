/*
 * Holds the state and logic of several timed minigames drawn on an MIDP canvas, all in static
 * fields. One is a lane game where red and blue markers scroll toward a hit window and must be
 * answered with matching keys; another shows a four-colour square pattern; a third part builds
 * arithmetic questions and reads typed digits. Each handler takes an event kind: 0 updates and may
 * close the screen, 1 paints, 2 sets up state and resources, and 3 releases them. Kind 2 must run
 * before 0 or 1, since painting and updating use the sprites, the Random and the entry queue it
 * creates. Per-frame input is edge-detected as keyState & ~previousKeys, so a held key counts only
 * once.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameScreen extends Canvas implements Runnable
{
    /**
     * Language codes; languageCode starts as the first one and is compared in the paint handlers
     * to widen dialogs for some languages.
     */
    private static String[] languageCodes = new String[]{"EN", "BG", "HR", "CS", "DE", "EL", "HE", "HU", "RO", "SR", "SK", "SL", "TR"};
    private static String languageCode = languageCodes[0];
    private static boolean musicOn;
    private static boolean gameStarted;
    private Player[] musicPlayers = null;
    private boolean needsRedraw = false;
    public static int previousKeys;
    public static int keyState;
    public static int counter;
    public static int frameCount;
    public static int bonusPoints;
    private static StringBuffer textBuffer;
    private static boolean capsLock;
    private static long cursorBlinkTimer;
    private volatile boolean painting;
    private volatile boolean hidden;
    public static int frameDelta = 0;
    public static boolean actionPending = false;
    private Graphics graphics;
    private static int modeIndex = 0;
    public static byte[] choiceTable = new byte[] {0, 0, 1, 2};
    public static int[][][] itemBonuses;
    public static byte[] actionClass;
    private static byte[] dataA;
    private static byte[] animData;
    public static long actionTimer;
    private static int selection;
    public static boolean altStyle;
    private static byte[] menuActions;
    private static byte[] levelData;
    private static boolean hardMode;
    private static SpriteAnimation buttonPanel;
    public static byte[] hintAvailable1;
    private static int barValue;
    private static int barTimer;
    private static String[] labels;
    private static int offsetX;
    private static int offsetY;
    public static int currentChapter;
    public static int fadeLevel2;
    public static boolean showTimes;
    public static short bonusCounter;
    private static Random random2;
    private static int remainingMillis;
    private static byte visibleCount;
    private static short queueStart;
    /**
     * Circular queue of markers loaded by loadLevel; each row is {distance to the left edge of the
     * lane, colour type 0 red or 1 blue, spawn gap, hit flag 1 once answered}.
     */
    private static byte[][] entries;
    private static short spawnTimer;
    private static short scrollSpeed;
    private static byte difficulty;
    private static short phaseTimer;
    private static short endTimer;
    private static short queueSize;
    /**
     * Lane game phase: 0 intro, 1 choose difficulty, 3 playing, 5 hit pause, 6 miss pause, 4
     * result, 7 summary before exit.
     */
    private static byte gameState;
    private static short score;
    private static short bestScore;
    private static short comboCount2;
    public static SpriteAnimation iconSprite;
    private static boolean needsClear;
    public static boolean showMessage;
    public static boolean alertShown2;
    private static byte operandA;
    private static byte operandB;
    private static byte operationType;
    private static short answer;
    private static byte answerType;
    private static byte answerKind;
    private static String answerInput;
    private static String[] dialogLines;
    private static char separatorChar;
    private static boolean answerWrong;
    private static boolean backspacePending;
    private static boolean blinkState;
    private static short animFrame2;
    private static short spinCount;
    private static SpriteAnimation playfieldSprite;
    private static boolean animPending;
    private static boolean blinkToggle;
    private static byte timerPeriod;
    private static byte livesLeft;
    private static byte roundsWon;
    private static int introTimer;
    /**
     * Bits 1, 2, 4 and 8 light the top-left, top-right, bottom-left and bottom-right squares in
     * drawPatternScreen.
     */
    private static int flashMask;
    private static byte[] pattern;
    private static int stage;
    private static int levelStars;
    private static SpriteAnimation optionsSprite;
    private static SpriteAnimation checkSprite;
    private static SpriteAnimation font;
    private static SpriteAnimation blackFont;
    private static SpriteAnimation smallFont;
    private static short[] barValues;

    /**
     * Chooses operands and operation by difficulty, then redraws operands until the result is a
     * whole positive number, and stores the three parts in dialogLines. Difficulty 0 allows only +
     * and -, while 1 and 2 also allow * and /. Difficulty 2 uses operands up to 101.
     */
    public final void generateQuestion()
    {
        switch (difficulty)
        {
        case 0:
            pickOperands(10);
            pickOperation(2);
            break;
        case 1:
            pickOperands(10);
            pickOperation(4);
            break;
        case 2:
            pickOperands(100);
            pickOperation(4);
            break;
        }

        switch (operationType)
        {
        case 0:
            answer = (short)(operandA + operandB);
            separatorChar = '+';
            break;
        case 1:
            // Keep the difference positive
            while (operandA <= operandB)
            {
                if (difficulty != 1)
                {
                    pickOperands(10);
                }
                else
                {
                    pickOperands(100);
                }
            }

            answer = (short)(operandA - operandB);
            separatorChar = '-';
            break;
        case 2:
            // pickOperands(12) gives 2..13, so the loop repeats until neither operand is 13. The
            // largest product is then 12*12=144.
            while (operandA > 12 || operandB > 12)
            {
                pickOperands(12);
            }

            answer = (short)(operandA * operandB);
            separatorChar = '*';
            break;
        case 3:
            // Only exact divisions with distinct operands
            while (operandA % operandB != 0 || operandA == operandB)
            {
                if (difficulty != 2)
                {
                    pickOperands(10);
                }
                else
                {
                    pickOperands(100);
                }
            }

            answer = (short)(operandA / operandB);
            separatorChar = '/';
            break;
        }

        dialogLines[0] = "" + operandA;
        dialogLines[1] = " " + separatorChar;
        dialogLines[2] = "" + operandB;
        // answerType is derived from the answer and later picks the input layout in drawPrompt.
        answerType = (byte)measureCountHint(answer);
    }

    /**
     * The mask clears the sign bit so the modulo is 0..i-1, giving operands 2..i+1. With i=100 the
     * largest is 101, which still fits in a byte.
     */
    public final void pickOperands(int i)
    {
        operandA = (byte)(2 + (random2.nextInt() & 0x7ffffff) % i);
        operandB = (byte)(2 + (random2.nextInt() & 0x7ffffff) % i);
    }

    public final void pickOperation(int i)
    {
        // The mask keeps the value non-negative, so the operation index is 0..i-1 (0 +, 1 -, 2 *,
        // 3 / in generateQuestion).
        operationType = (byte)((random2.nextInt() & 0x7fffffff) % i);
    }

    /**
     * Turns one key bit into input: bit n for n from 0 to 9 appends digit n to answerInput. Bit 14
     * clears the score, and bits 18, 22 and 23 request a backspace.
     */
    public final void parseKeyBits()
    {
        int i = readKeys();
        // Shifting left by one lines bit n up with k after n doublings. Example: readKeys()=8
        // gives j=16, and k reaches 16 when i=3, so "3" is appended.
        int j = i << 1;
        int k = 1;
        switch (i)
        {
        case 16384:
            score = 0;
            break;

        default:
            // Digit keys append their number to the typed answer
            for (i = 0; i < 10; i++)
            {
                k *= 2;
                if (j == k)
                {
                    answerInput = answerInput + i;
                    break;
                }
            }

            // The loop ran to its end without a match, so the key was neither a digit nor a
            // handled key.
            if (i == 10)
            {
                answerWrong = true;
            }
            break;

        case 4194304: 
        case 8388608: 
        case 262144: 
            backspacePending = true;
            break;
        }

    }

    public final void drawPrompt(int i)
    {
        switch (i)
        {
        case 0: // '\0'
            smallFont.drawText(graphics, answerInput, 102, 153, 12, 8);
            break;

        case 1: // '\001'
            // Layouts for longer answers shift the typed text left and blink one or two "?"
            // placeholders after it while blinkState is set.
            if (answerType == 2 || answerType == 3 && answerKind == 2)
            {
                smallFont.drawText(graphics, answerInput, 95, 153, 12, 8);
                if (blinkState)
                {
                    smallFont.drawText(graphics, "?", 104, 153, 12, 8);
                }
            }
            else if (answerType == 3 && answerKind == 1)
            {
                smallFont.drawText(graphics, answerInput, 84, 153, 12, 8);
                if (blinkState)
                {
                    smallFont.drawText(graphics, "??", 102, 153, 12, 8);
                }
            }
            break;
        }
    }

    public final void checkIdleTimeout()
    {
        // When updateTimer reports false, the round ends the same way as losing the last life:
        // result phase with a 4000 summary countdown.
        if (!updateTimer())
        {
            endTimer = 4000;
            gameState = 4;
        }
    }

    private final void handleGameEvent(int i, int j, int[] args)
    {
        if (i == 0)
        {
            boolean finished = updateGame2();
            // Only the screen at modeIndex reacts to the update result; others still advance the
            // game state.
            if (j == modeIndex)
            {
                if (finished)
                {
                    bonusCounter = score;
                    popScreen(true);
                }
                if (actionPending)
                {
                    if (hardMode)
                    {
                        popScreen(true);
                    }
                    else
                    {
                        // Opening screen 13 covers the display, so the next paint must clear the
                        // whole 240x320 area.
                        pushScreen(13, args);
                        actionPending = false;
                        needsClear = true;
                    }
                }
            }
        } else
        if (i == 1)
        {
            if (needsClear)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            }
            // Only phase 3 skips the full clear; there drawGame repaints its own panel every
            // frame.
            needsClear = gameState != 3;
            drawOptions(smallFont, gameState != 4 ? 1 : -1, gameState != 4 ? -1 : 0);
            switch (gameState)
            {
            case 0: // '\0'
                int k = 0;
                // Longer dialog for these languages: the width grows by k and x moves back by k/2,
                // keeping the box centred (x 22, width 191 instead of 31, 173).
                if (languageCode.compareTo("BG") == 0 || languageCode.compareTo("PL") == 0 || languageCode.compareTo("ES") == 0 || languageCode.compareTo("FI") == 0)
                {
                    k = 18;
                }
                drawDialog(lookupText(393217L), 31 - (k >> 1), 99, 173 + k, 135);
                break;

            case 1: // '\001'
                if (hardMode)
                {
                    showMessage = true;
                    drawDialog(lookupText(393221L), 1, 106, 233, 118);
                }
                break;

            case 3: // '\003'
                drawGame();
                break;

            case 7: // '\007'
                if (!hardMode)
                {
                    // Outside hardMode the final score is rounds won times barValues[4]; for
                    // example 5 rounds with barValues[4]=10 gives 50.
                    score = (short)(roundsWon * barValues[4]);
                    bestScore = score;
                }
                if (bestScore > 0)
                {
                    drawStatusPanel(2, font);
                } else
                {
                    drawStatusPanel(3, font);
                }
                break;

            case 4: // '\004'
                if (!hardMode)
                {
                    // Result panel draws the sum as a small multiplication: rounds won, a red and
                    // blue dot, "X barValues[4]", a rule line and the product in a box.
                    drawLabelBox(lookupText(393248L), 36, 99, 166, 100);
                    font.drawText(graphics, "" + roundsWon, 132, 140, 12, 8);
                    graphics.setColor(0xff0000);
                    graphics.fillArc(138, 130, 12, 12, 0, 360);
                    graphics.setColor(255);
                    graphics.fillArc(153, 130, 12, 12, 0, 360);
                    font.drawText(graphics, "X  " + barValues[4], 123, 160, 12, 8);
                    buttonPanel.paintFrame(graphics, 6, 143, 160, 0);
                    graphics.setColor(0);
                    graphics.drawLine(73, 164, 120, 164);
                    graphics.drawRect(73, 166, 65, 18);
                    font.drawText(graphics, "" + roundsWon * barValues[4], 137, 180, 12, 8);
                }
                break;

            case 5: // '\005'
                drawGame();
                iconSprite.paintFrame(graphics, 0, 86, 144, 0);
                break;

            case 6: // '\006'
                drawGame();
                iconSprite.paintFrame(graphics, 1, 86, 144, 0);
                break;
            }
        } else
        if (i == 2)
        {
            // Seeding from the clock gives each session a different question and pattern sequence.
            random2 = new Random(System.currentTimeMillis());
            score = 0;
            bestScore = -1;
            livesLeft = 3;
            animFrame2 = 0;
            spinCount = 0;
            comboCount2 = 0;
            roundsWon = 0;
            introTimer = 1000;
            actionTimer = 400L;
            loadResources();
            playfieldSprite = new SpriteAnimation(3392);
            animPending = false;
            blinkToggle = false;
            needsClear = true;
            // -1 means no difficulty chosen yet; updateGame2 stays in phase 1 until mapKeyToIndex
            // returns 0..2.
            difficulty = -1;
            if (GameData.spriteParts == null)
            {
                GameData.initSprites(11, 2);
            }
            GameData.spriteParts[GameData.spriteIndex].selectAnimation(1);
            GameData.spriteParts[GameData.spriteIndex].anim.posX = 103;
            GameData.spriteParts[GameData.spriteIndex].anim.posY = 125;
            GameData.spriteParts[GameData.spriteIndex].anim.setSequence(17);
            // Resources 18 and 19 hold the level tables that loadLevel reads, so they are locked
            // for the whole session and unlocked in kind 3.
            lockResource(18);
            lockResource(19);
            reclaimResources();
            // hardMode skips the intro dialog and starts at difficulty selection.
            gameState = (byte)(!hardMode ? 0 : 1);
            showMessage = false;
        } else
        if (i == 3)
        {
            random2 = null;
            releaseResources();
            playfieldSprite.release();
            playfieldSprite = null;
            entries = (byte[][])null;
            GameData.spriteParts[GameData.spriteIndex].selectAnimation(0);
            unlockResource(18);
            unlockResource(19);
            reclaimResources();
        }
    }

    /**
     * Advances the lane game by one frame and returns true once the screen should close. A fresh
     * press of bit 14 closes it at any phase except the result phase.
     */
    public final boolean updateGame2()
    {
        if ((keyState & ~previousKeys & 0x4000) != 0 && gameState != 4)
        {
            if (gameState < 3)
            {
                showTimes = false;
            }
            return true;
        }
        switch (gameState)
        {
        default:
            break;

        case 0: // '\0'
            if ((keyState & ~previousKeys) != 0)
            {
                gameState = 1;
            }
            break;

        case 1: // '\001'
            difficulty = mapKeyToIndex();
            if (difficulty != -1)
            {
                gameState = 3;
                queueStart = 0;
                remainingMillis = 30000;
                visibleCount = 1;
                phaseTimer = 200;
                // setDifficultyParams must come first, because loadLevel uses timerPeriod to time
                // the first marker.
                setDifficultyParams();
                loadLevel();
            }
            break;

        case 3: // '\003'
            checkIdleTimeout();
            moveEntries();
            // A press only counts while at least one marker is on the lane; checkCollisions then
            // decides hit or miss.
            if ((keyState & ~previousKeys) != 0 && visibleCount > 0)
            {
                checkCollisions();
            }
            break;

        // Miss pause: markers keep moving for phaseTimer, then a life is lost; the third miss ends
        // the round.
        case 6: // '\006'
            checkIdleTimeout();
            moveEntries();
            phaseTimer -= frameDelta;
            if (phaseTimer <= 0)
            {
                gameState = 3;
                phaseTimer = 200;
                livesLeft--;
                if (livesLeft == 0)
                {
                    endTimer = 4000;
                    gameState = 4;
                }
            }
            break;

        case 5: // '\005'
            checkIdleTimeout();
            moveEntries();
            phaseTimer -= frameDelta;
            if (phaseTimer <= 0)
            {
                gameState = 3;
                phaseTimer = 200;
                if (hardMode)
                {
                    // In hardMode a hit is worth (difficulty+1)*8 points, for example 24 at
                    // difficulty 2.
                    score += (difficulty + 1) * 8;
                }
                roundsWon++;
            }
            break;

        case 4: // '\004'
            if (!alertShown2)
            {
                // alertShown2 makes event 13 fire only once per result phase.
                triggerEvent(13, true);
                alertShown2 = true;
            }
            introTimer -= frameDelta;
            // By operator precedence, hardMode leaves at once. Otherwise leaving needs introTimer
            // to have run out and a fresh press of bit 5 or bit 15.
            if (introTimer <= 0 && (keyState & ~previousKeys & 0x8020) != 0 || hardMode)
            {
                gameState = 7;
            }
            break;

        case 7: // '\007'
            endTimer -= frameDelta;
            // The summary closes when endTimer runs out or on a fresh press of bit 14. Then
            // entries is dropped and true is returned.
            if (endTimer > 0 && (keyState & ~previousKeys & 0x4000) == 0)
            {
                break;
            }
            endGame();
            entries = (byte[][])null;
            return true;
        }
        return false;
    }

    /**
     * Paints the lane panel, timer, optional score, visible markers, playfield and character
     * sprite, and life icons. It also advances the life-icon animation by frameDelta.
     */
    public final void drawGame()
    {
        graphics.setColor(0x496da7);
        graphics.fillRect(55, 101, 126, 111);
        graphics.setColor(0x4888);
        graphics.fillRect(65, 111, 106, 89);
        graphics.setColor( 0xb90000);
        graphics.fillRect(70, 121, 96, 16);
        graphics.setColor( 0xED0B00);
        graphics.fillRect(70, 137, 96, 6);
        graphics.setColor( 0x330200);
        graphics.fillRect(70, 143, 96, 24);
        graphics.setColor( 0x590100);
        graphics.fillRect(70, 167, 96, 14);
        graphics.setColor( 0xB60500);
        graphics.fillRect(70, 181, 96, 1);
        graphics.setColor( 0x850300);
        graphics.fillRect(70, 182, 96, 3);
        graphics.setColor( 0x496da7);
        graphics.drawRect(70, 120, 96, 65);
        iconSprite.paintFrame(graphics, 4, 60, 107, 0);
        graphics.setColor( 0x590100);
        graphics.fillArc(87, 145, 18, 17, 0, 360);
        graphics.setColor(0xED8700);
        graphics.drawArc(86, 144, 19, 18, 0, 360);
        drawTimer((short)137, (short)118, smallFont);
        if (hardMode)
        {
            drawScore(130, 201, smallFont);
        }
        // i is one past the last visible slot; it can pass queueSize when the visible run wraps.
        int i = queueStart + visibleCount;
        int k = queueStart;
        String redLabel = "5";
        String blueLabel = altStyle ? "6" : "8";
        // The entry queue is circular: wrap around at its end
        for (int j = k; j < i; j++)
        {
            // Example: queueSize 10, queueStart 8, visibleCount 4 draws slots 8 and 9, then sets
            // j=0 and i=4-(10-8)=2, so slots 0 and 1 are drawn.
            if (j == queueSize)
            {
                j = 0;
                i = visibleCount - (queueSize - k);
            }
            // Answered markers (hit flag 1) are no longer drawn.
            if (entries[j][3] == 0)
            {
                String label;
                switch (entries[j][1])
                {
                default:
                case 0: // '\0'
                    graphics.setColor(0xff0000);
                    label = redLabel;
                    break;

                case 1: // '\001'
                    graphics.setColor( 255);
                    label = blueLabel;
                    break;
                }
                // Only the first unanswered marker prints its key label in the hit circle.
                // blinkToggle marks the label as drawn for this frame and is cleared after the
                // loop.
                if (!blinkToggle)
                {
                    smallFont.drawText(graphics, label, 91, 158, 12, 4);
                    blinkToggle = true;
                }
                // A marker is drawn only while its distance is above 2, so the circle never starts
                // left of the lane edge at x 70.
                if (70 + entries[j][0] - 4 > 68)
                {
                    graphics.fillArc(70 + entries[j][0] - 4, 145, 17, 17, 0, 360);
                }
            }
        }

        blinkToggle = false;
        // moveEntries can leave queueStart equal to queueSize; it is wrapped to 0 here.
        if (queueStart == queueSize)
        {
            queueStart = 0;
        }
        playfieldSprite.paintFrame(graphics, 0, 120, 176, 0);
        if (animPending)
        {
            GameData.spriteParts[GameData.spriteIndex].anim.frame = 1;
            GameData.spriteParts[GameData.spriteIndex].anim.paint(graphics);
            // After a hit the sprite is painted once on frame 1, then its sequence alternates
            // between 16 and 17 on successive hits.
            GameData.spriteParts[GameData.spriteIndex].anim.setSequence(16 + spinCount % 2);
            spinCount++;
            animPending = false;
        } else
        {
            GameData.spriteParts[GameData.spriteIndex].anim.paint(graphics);
        }
        actionTimer -= frameDelta;
        // Every 400 of frameDelta the life icons swap between frames 2 and 3.
        if (actionTimer <= 0L)
        {
            animFrame2++;
            actionTimer = 400L;
        }
        byte lifeIndex = 0;
        byte lifeX = 18;
        while (lifeIndex < livesLeft)
        {
            // One icon per remaining life at x 88, 119 and 150.
            iconSprite.paintFrame(graphics, 2 + animFrame2 % 2, 70 + lifeX, 185, 0);
            lifeIndex++;
            lifeX += 31;
        }
    }

    /**
     * Moves visible markers left by scrollSpeed on each call and reveals the next marker when
     * spawnTimer runs out. Markers that reach distance 0 are recycled, so the level sequence
     * repeats.
     */
    public final void moveEntries()
    {
        short i = (short)(queueStart + visibleCount);
        short j = queueStart;
        spawnTimer -= scrollSpeed;
        if (spawnTimer <= 0)
        {
            // The next gap is timerPeriod times (gap byte + 1) of the marker being revealed.
            // Example: timerPeriod 20 and gap 2 give 60, which is 20 calls at scrollSpeed 3.
            spawnTimer = (short)(timerPeriod * (entries[i][2] + 1));
            visibleCount++;
        }
        int k = j;
        while (k < i)
        {
            if (k == queueSize)
            {
                k = 0;
                i = (short)(visibleCount - (queueSize - j));
            }
            // A marker past the left edge gets back its start distance 86 and loses its hit flag,
            // ready for the next lap. It leaves the front of the queue.
            if (entries[k][0] <= 0)
            {
                entries[k][0] = 86;
                if (entries[k][3] == 1)
                {
                    entries[k][3] = 0;
                }
                visibleCount--;
                queueStart++;
            } else
            {
                entries[k][0] -= scrollSpeed;
            }
            k++;
        }

    }

    /**
     * Builds the marker queue from a level table: byte 0 is the count, followed by one (colour
     * type, gap) byte pair per marker. Difficulty 0 reads resource 19 and difficulties 1 and 2
     * read resource 18.
     */
    public final void loadLevel()
    {
        byte[] data = null;
        switch (difficulty)
        {
        case 0: // '\0'
            data = getCachedBytes(19);
            break;

        case 1: // '\001'
        case 2: // '\002'
            data = getCachedBytes(18);
            break;
        }
        short pos = 1;
        queueSize = (short)(byte)readUnsignedByte(data, 0);
        entries = new byte[queueSize][];
        for (int j = 0; j < queueSize; j++)
        {
            entries[j] = new byte[4];
            entries[j][0] = 86;
            entries[j][1] = (byte)readUnsignedByte(data, pos++);
            entries[j][2] = (byte)readUnsignedByte(data, pos++);
            entries[j][3] = 0;
        }

        // Relies on timerPeriod being set already by setDifficultyParams.
        spawnTimer = (short)(timerPeriod * (entries[0][2] + 1));
    }

    /**
     * Judges a fresh key press against the first visible marker whose distance is in the hit
     * window 6..22. A matching key moves to phase 5, anything else to phase 6.
     */
    public final void checkCollisions()
    {
        int i = 0;
        int j = 0;
        for (int k = queueStart; k < queueStart + visibleCount; k++)
        {
            if (k == queueSize)
            {
                k = 0;
            }
            // Example: at scrollSpeed 3 a marker stays in the window for about 6 calls (distance
            // 22 down to 7).
            if (entries[k][0] <= 22 && entries[k][0] >= 6)
            {
                // Red needs bit 5 and blue needs bit 8, or bit 6 with altStyle; these numbers
                // match the labels drawn in drawGame.
                if ((keyState & ~previousKeys & 0x20) != 0 && entries[k][1] == 0)
                {
                    triggerEvent(31, true);
                } else
                {
                    if ((keyState & ~previousKeys & (!altStyle ? 256 : 64)) == 0 || entries[k][1] != 1)
                    {
                        triggerEvent(29, true);
                        gameState = 6;
                        return;
                    }
                    triggerEvent(34, true);
                }
                // The hit flag hides the marker in drawGame until moveEntries recycles it.
                entries[k][3] = 1;
                gameState = 5;
                animPending = true;
                return;
            }
        }

        // No marker was inside the window, so the press counts as a miss.
        gameState = 6;
        triggerEvent(29, true);
    }

    /**
     * Higher difficulty gives shorter spawn gaps and faster scrolling. At difficulty 2 a marker
     * crosses the 86-unit lane in about 22 calls. An unexpected value keeps the previous
     * timerPeriod and uses speed 3.
     */
    public final void setDifficultyParams()
    {
        switch (difficulty)
        {
        case 0: // '\0'
            timerPeriod = 30;
            scrollSpeed = 2;
            return;

        case 1: // '\001'
            timerPeriod = 20;
            scrollSpeed = 3;
            return;

        case 2: // '\002'
            timerPeriod = 12;
            scrollSpeed = 4;
            return;
        }
        scrollSpeed = 3;
    }

    /**
     * Same event protocol as handleGameEvent, for the pattern game driven by updateStage and the
     * stage number. Kind 2 picks the first stage and loads two separate sprite instances of id
     * 716.
     */
    private final void handleMenuEvent2(int kind, int idx, int[] args)
    {
        if (kind == 0)
        {
            boolean finished = updateStage();
            if (idx == modeIndex)
            {
                if (finished)
                {
                    bonusCounter = score;
                    popScreen(true);
                }
                if (actionPending)
                {
                    if (hardMode)
                    {
                        popScreen(true);
                    } else
                    {
                        pushScreen(13, args);
                        actionPending = false;
                        needsClear = true;
                    }
                }
            }
        } else
        if (kind == 1)
        {
            if (needsClear)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            }
            // Dialog and status stages need a full clear on the next frame. Pattern stages skip it
            // because drawPatternScreen clears the screen itself.
            if (stage == 1 || stage == 2 || stage == 9 || stage == 10 || stage == 8)
            {
                needsClear = true;
            } else
            {
                needsClear = false;
            }
            drawOptions(smallFont, 1, -1);
            switch (stage)
            {
            default:
                break;

            case 1: // '\001'
                int j = 0;
                if (languageCode.compareTo("PL") == 0 || languageCode.compareTo("RU") == 0)
                {
                    j = 60;
                }
                // For these languages the box is 60 wider and starts 30 further left, so it stays
                // centred.
                drawDialog(lookupText(!altStyle ? 393218L : 393219L), 41 - (j >> 1), 104, 153 + j, 140);
                break;

            case 2: // '\002'
                if (hardMode)
                {
                    showMessage = true;
                    drawDialog(lookupText(393221L), 1, 106, 233, 118);
                }
                break;

            case 3: // '\003'
            case 4: // '\004'
                drawPatternScreen();
                font.drawText(graphics, lookupText(393252L), 120, 65, 12, 1);
                break;

            case 5: // '\005'
                drawPatternScreen();
                font.drawText(graphics, lookupText(393253L), 120, 65, 12, 1);
                break;

            case 6: // '\006'
                drawPatternScreen();
                iconSprite.paintFrame(graphics, 0, 110, 126, 0);
                break;

            case 7: // '\007'
                drawPatternScreen();
                iconSprite.paintFrame(graphics, 1, 110, 126, 0);
                break;

            case 8: // '\b'
                int k = 0;
                if (languageCode.compareTo("RU") == 0)
                {
                    k = 22;
                }
                drawDialog(lookupText(393222L), 29, 106, 181, 59 + k);
                break;

            case 9: // '\t'
                drawStatusPanel(3, font);
                break;

            case 10: // '\n'
                drawStatusPanel(2, font);
                break;
            }
        } else
        if (kind == 2)
        {
            startSession();
            stage = hardMode ? 2 : 1;
            optionsSprite = new SpriteAnimation();
            optionsSprite.loadId(716);
            checkSprite = new SpriteAnimation();
            checkSprite.loadId(716);
            needsClear = true;
            alertShown2 = false;
            showMessage = false;
        } else
        if (kind == 3)
        {
            endSession();
            pattern = null;
            optionsSprite = null;
            checkSprite = null;
        }
    }

    /**
     * Fills pattern with values 0..3 where no value equals the one before it. previous starts at
     * -1, so the first value is free.
     */
    private static final void shufflePattern()
    {
        byte previous = -1;
        // No value may repeat its predecessor
        for (int i = 0; i < pattern.length; i++)
        {
            do
            {
                // The low three bits give 0..7, and %4 maps two of them to each of 0..3, so the
                // four values are equally likely.
                pattern[i] = (byte)((random2.nextInt() & 7) % 4);
            } while (pattern[i] == previous);
            previous = pattern[i];
        }

    }

    private final void drawPatternScreen()
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor( 0xFDFDE5);
        graphics.fillRect(78, 86, 86, 120);
        graphics.setColor( 0xC8D4FF);
        int k = 0;
        for (int i = 0; i < 18; i++)
        {
            graphics.drawLine(81, (115 + k) - 20, 161, (115 + k) - 20);
            k += 6;
        }

        drawOptions(smallFont, 1, -1);
        // Key labels printed under each square depend on altStyle.
        String topLeftKey = altStyle ? "2" : "1";
        String topRightKey = altStyle ? "9" : "3";
        String bottomLeftKey = altStyle ? "4" : "7";
        String bottomRightKey = altStyle ? "7" : "9";
        graphics.setColor(0);
        graphics.drawRect(85, 100, 25, 25);
        graphics.drawRect(130, 100, 25, 25);
        graphics.drawRect(85, 146, 25, 25);
        graphics.drawRect(130, 146, 25, 25);
        graphics.setColor(( flashMask & 1) != 0 ? 0xff0000 : 0x610000);
        graphics.fillRect(86, 101, 24, 24);
        blackFont.drawText(graphics, topLeftKey, 97, 139, 12, 4);
        graphics.setColor(( flashMask & 2) != 0 ? 0x66FF : 0x2761);
        graphics.fillRect(131, 101, 24, 24);
        blackFont.drawText(graphics, topRightKey, 140, 139, 12, 4);
        graphics.setColor(( flashMask & 4) != 0 ? 0xffff00 : 0x616100);
        graphics.fillRect(86, 147, 24, 24);
        blackFont.drawText(graphics, bottomLeftKey, 97, 185, 12, 4);
        graphics.setColor(( flashMask & 8) != 0 ? 0xFF00 : 0x6100);
        graphics.fillRect(131, 147, 24, 24);
        blackFont.drawText(graphics, bottomRightKey, 140, 185, 12, 4);
        optionsSprite.paintFrame(graphics, 0, 90, 168, 0);
        // levelStars 1 shows one check mark at x 158; 2 or more adds a second at x 150.
        if (levelStars >= 2)
        {
            checkSprite.paintFrame(graphics, 1, 150, 97, 0);
        }
        if (levelStars >= 1)
        {
            checkSprite.paintFrame(graphics, 1, 158, 97, 0);
        }
        drawScore(85, 203, font);
    }

    /**
     * Maps choices 0..3 to events 31..34; any other value triggers nothing.
     */
    private final void handleChoice(int idx)
    {
        switch (idx)
        {
        case 0: // '\0'
            triggerEvent(31, true);
            return;

        case 1: // '\001'
            triggerEvent(32, true);
            return;

        case 2: // '\002'
            triggerEvent(33, true);
            return;

        case 3: // '\003'
            triggerEvent(34, true);
            return;
        }
    }
}
