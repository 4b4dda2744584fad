/*
 * A full-screen MIDP canvas that holds the game's shared static state and provides three services:
 * localized text loaded from per-language string resources, sound playback through a table of
 * MMAPI players, and a keypad input queue. Key callbacks pack each press or release into a 16-slot
 * ring buffer. processKeys drains that ring once per pass into keyState and previousKeys, plus a
 * repeat pulse in debugMode, and pressedBit picks one newly pressed key from those two masks.
 * loadLocaleStrings must run before getLocaleString can return text, and loadSounds must run
 * before playSound or stopSounds, because each reads the arrays the loader builds. init fixes the
 * start-up order and enters state 0 last.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The constructor publishes each new canvas through the static instance field, so static methods
 * can reach it.
 */
public final class GameScreen extends Canvas implements Runnable {

    /**
     * Holds the most recently constructed canvas.
     */
    public static GameScreen instance;
    /**
     * Indexed first by resource category, in the same order as resourceNames, and then by string
     * number. loadLocaleStrings fills it and getLocaleString reads it.
     */
    private static String[][] localeStrings;
    /**
     * The loader takes its language suffix from here by position, so the index passed to
     * loadLocaleStrings must be within 0 to 12.
     */
    private static String[] languageCodes = { "EN", "BG", "HR", "CS", "DE", "EL", "HE", "HU", "RO", "SR", "SK", "SL", "TR" };
    /**
     * Category 3 has no trailing underscore and is the only one the loader skips. localeStrings[3]
     * therefore stays null, and any lookup in that category yields an empty string.
     */
    private static String[] resourceNames = { "Basics_", "Bio_", "CharacterInfo_", "Credits", "Help_", "LocationInfo_",
            "MiniGame_Instructions_", "NewGame_", "SmsMessageTemplates_", "TextMapping_" };
    private static String languageCode = "EN";
    private static int refCount = 0;
    private static boolean musicOn;
    private static boolean gameStarted;
    /**
     * Raw bytes of each sound clip, one array per entry. musicPlayers holds the player built from
     * the same index.
     */
    public byte[][] levelData2;
    private Player[] musicPlayers = null;
    /**
     * playSound uses this as a flag meaning an earlier call started a clip. While it is set, a
     * non-forced request can be refused.
     */
    private boolean needsRedraw = false;
    /**
     * Key bitmask as it stood before the last processKeys pass, so keyState & ~previousKeys gives
     * the keys that went down in that pass.
     */
    public static int previousKeys;
    public static int keyState;
    /**
     * Read index of the key ring in cardValues. The queue is empty when this equals lastKey.
     */
    public static int counter;
    /**
     * Write index of the same ring. Both indices wrap with & 15, so at most 15 events can be
     * pending at once.
     */
    public static int lastKey;
    /**
     * Repeat countdown, lowered by frameDelta on every processKeys pass and reset to 0 whenever an
     * event is queued.
     */
    public static int frameCount;
    /**
     * Flag of the most recently pressed key, or 0 after any release. Only this key drives the
     * repeat pulse.
     */
    public static int bonusPoints;
    /**
     * True for one processKeys pass when the repeat key first goes down or when its countdown runs
     * out, and false otherwise.
     */
    public static boolean debugMode;
    /**
     * Sixteen-slot ring of queued key events. Bit 31 is 1 for a press and 0 for a release, and the
     * low bits hold the flag from keyToFlag.
     */
    public static int[] cardValues = new int[16];
    private static StringBuffer textBuffer;
    private static int tickCount;
    private static int keyCharIndex;
    private static String[] keyLabels;
    private static boolean capsLock;
    private static long keyRepeatTimer;
    private static long cursorBlinkTimer;
    private static long[] crcTable;
    public Image backgroundImage;
    /**
     * Volatile, so every thread sees writes to these flags without extra locking.
     */
    public volatile boolean running;
    private volatile boolean painting;
    private volatile boolean hidden;
    public static long elapsedMillis = 0L;
    /**
     * Time step subtracted from the key repeat countdown on each processKeys pass. With 0 the
     * countdown never advances.
     */
    public static int frameDelta = 0;
    public static int currentScreen;
    public static boolean actionPending = false;
    public static boolean pauseRequested = false;
    private Graphics graphics;
    public static Random random = new Random();
    private static int defaultTimeout = 2000;
    private static long lastRepaintTime = 0L;
    public Thread gameThread = null;
    public Graphics backBuffer;
    public Image backBuffer2;
    private static int[] levelProgress = new int[8];
    private static int modeIndex = 0;
    private boolean exiting = false;
    public static byte[] levelLimits = { 0, 30, 65, 125 };
    public static byte[] scoreThresholds = { 0, 30, 65, 125 };
    public static byte[] choiceTable = { 0, 0, 1, 2 };
    public static byte[] flagOffsets = { 0, 3, 4, 5 };
    public static short[] resourceIds = { 20, 21, 22, 23, 24, 25, 26 };
    public static String[] itemNames;
    public static String[] stringTable;
    public static String[] categoryNames = new String[9];
    public static byte[] cosTable;
    public static int[][][] itemStats;
    public static int[][][] itemBonuses;
    public static byte[][] characterData;
    public static String[] menuLabels;
    public static String[] itemNames2;
    public static byte[][] chunks;
    public static byte[] buffer;
    public static String[] descriptions;
    private static byte[] actionCost;
    private static byte[] actionWeight;
    private static byte[] actionFlags;
    private static String[] descriptions2;
    private static String[] buttonLabels2;
    public static byte[] actionClass;
    private static byte[] actionTargets;
    private static byte[] actionLevels;
    private static String[] titles;
    private static byte[] animData;
    private static String[] labelList;
    public static byte[] comboIndex;
    private static byte[] spriteData;
    public static long actionTimer;
    private static int selection;
    public static boolean firstRun;
    private static int loadState;
    private static SpriteAnimation currentPanel;
    private int inputTick = 0;
    private static Image loadingImage;
    private static SpriteAnimation dialogBubble;
    public static boolean altStyle;
    private static String titleText;
    private static String[] actionLabels;
    public static String[] buttonLabels;
    private static int currentMode;
    private static byte[] menuActions;
    private static byte[] levelData;
    private static String promptText;
    private static byte[] mainMenuOptions;
    private static byte[] newGameOptions;
    private static boolean needsRedraw2;
    private static String creditsText;
    private static byte[] creditsScrollHeights;
    private static int maxSlots;
    private static int menuReturnIndex;
    private static int clickState;
    private static boolean hardMode;
    private static SpriteAnimation buttonPanel;
    private static boolean cursorVisible;
    private static int dataStep;
    private static boolean active;
    private static boolean dirtyFlag;
    private static boolean atFirstOrLast;
    private static String currentText;
    private static String currentText2;
    private static int[] selectedIndices;
    private static SpriteAnimation cursorSprite;
    private static int comboCount;
    private static byte[] cursorValues;
    private static int[] colorCache;
    private static int cursorRow;
    private static byte[] cursorTypes;
    public static byte[] fileBuffer;
    public static short[] pathXs;
    public static short[] comboCosts;
    public static byte[] hintAvailable1;
    public static byte[] hintAvailable0;
    public static byte[] hintAvailable3;
    public static byte[] hintAvailable2;
    public static short[][] rangeData;
    public static short[][] areaData;
    public static byte attempts;
    public static byte chapter;
    public static boolean hasSave;
    private static int pendingCount;
    private static SpriteAnimation iconSprite2;
    private static int barIndex;
    private static int barValue;
    private static boolean barVisible;
    private static int barTimer;
    private static boolean barEmpty;
    private static String fileName;
    private static String[] labels;
    private static String nameText;
    private static int offsetX;
    private static short[] undoStack;
    private static short stackTop;
    private static int offsetY;
    private static int cursorRow2;
    private static byte[] flags = new byte[8];
    private static int animTick = 0;
    private static int alertCount;
    private static SpriteAnimation currentScene;
    private static boolean listDirty;
    private static int listPage;
    private static int listSize;
    private static boolean reverseOrder;
    private static int selectedEntry;
    private static int pageIndex2;
    private static int visibleEntries;
    private static int editEntryIndex;
    private static String editEntryName;
    private static String editEntryTitle;
    private static String editEntryDate;
    private static boolean editingChars;
    private static int charCursor;
    private static int charCount;
    private static short[] charHistory;
    private static short historyDepth;
    private static int currentChar;
    private static int lastHitChar;
    public String playerName;
    public String[] menuItems;
    private static int savedOptionIndex = 0;
    private static boolean optionsDirty;
    private static boolean saveRequested = false;
    public Image backgroundImage2;
    public Graphics offscreenGraphics;
    public SpriteAnimation backWidget;
    private static SpriteAnimation headerWidget;
    private static SpriteAnimation bannerWidget;
    private static boolean active2;
    private static boolean introActive;
    private static boolean blinkActive;
    private static SpriteAnimation canvasWidget;
    private static int blinkTimer;
    private static int blinkDuration;
    public static int countdown;
    private static boolean busy;
    private static boolean eventTriggered;
    private static boolean blinkVisible;
    public static boolean skipNextLoad;
    public static boolean headerVisible;
    public static boolean inputLocked2;
    public static boolean doorOpen;
    public static boolean hasSeenIntro;
    public static boolean finishRequested;
    public static boolean exitRequested;
    public int timeOfDayMinutes;
    public int clipX2;
    public int clipY2;
    public int clipWidth2;
    public int clipHeight2;
    public int eventTimerMs;
    public static int currentPage;
    public static int introFrame;
    public static int introState;
    public static int currentChapter;
    private static int speedScale = 2;
    private static boolean fadeOut;
    private static boolean playerReady;
    private static boolean busy2;
    private static boolean inMenu;
    private static boolean lateNight;
    private static boolean actionRunning;
    private static boolean inputLocked;
    private static boolean readyChecked;
    private static boolean fadeIn;
    private static boolean confirmSent;
    private static boolean showNightMessage;
    private static boolean firstFrame;
    private static boolean finished;
    private static byte slotIndex;
    private static byte fadeLevel;
    private static byte tabIndex;
    private static short actionCounter;
    private static short selectionTimer;
    private static short fadeTimer;
    private static short frameTimer;
    private static short selectionIndex;
    private static short idleCounter;
    private static short[] savedStats;
    private static short[] statDeltas;
    private static int startMinutes;
    private static int lastSelection = -1;
    private static int savedX;
    private static int savedY;
    private static SpriteAnimation activeSprite;
    private static long deadlineTime;
    private static String messageText;
    private static SpriteAnimation overlaySprite;
    private static byte[] choiceMask;
    public static boolean endFlag;
    public static boolean exitRequested3;
    public static boolean menuVisible;
    public static boolean showTimes;
    public static short bonusCounter;
    public static byte[] actionCostsA;
    public static byte[] actionCostsB;
    public static byte[] actionIds;
    public static byte[] actionCostsC;
    private static byte keyHeld;
    private static GameData displayHost;
    private static boolean introPlayed;
    private static Stack historyStack = new Stack<>();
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
    private static int stageNo;
    private static byte[] currentMenu;
    private static int activeIndex2;
    private static int stateTimer;
    private static int animTimer;
    private static int animY;
    private static int flashTimer;
    private static boolean blink;
    private static boolean waiting;
    private static short pendingScore;
    private static int nextStateArg;
    private static byte[][] boardCells = new byte[9][38];
    private static String actionText;
    private static String footerText;
    private static String endingText;
    private static int textPos;
    private static int textEnd;
    private static short[] undoStack2;
    private static short undoCount;
    private static boolean pendingReturn;
    private static int pageIndex;
    private static int savedMenuCursor = 0;
    public static byte[] configData;
    public String[] itemNames3;
    private static byte[] mainMenu;
    private static int menuSavedCursor = 0;
    private static String[] mainMenuNames;
    private static int lastDrawnIndex;
    public static SpriteAnimation footerWidget;
    private static String enteredCode;
    private static boolean inputDirty;
    private static int[] codeDigits;
    private static int codeStatus;
    private static Random random2;
    private static long currentMillis;
    private static long previousMillis;
    private static int remainingMillis;
    private static byte visibleCount;
    private static short queueStart;
    private static byte[][] entries;
    private static short spawnTimer;
    private static short scrollSpeed;
    private static byte difficulty;
    private static short phaseTimer;
    private static short endTimer;
    private static short queueSize;
    private static byte gameState;
    private static String statusText;
    private static short score;
    private static short bestScore;
    private static short comboCount2;
    public static SpriteAnimation iconSprite;
    private static boolean needsClear;
    public static boolean showMessage;
    public static boolean alertShown2;
    private static byte mapMode;
    private static byte operandA;
    private static byte operandB;
    private static short answer;
    private static byte operationType;
    private static byte answerType;
    private static String answerInput;
    private static String[] dialogLines;
    private static String currentLabel;
    private static char separatorChar;
    private static boolean needsInit;
    private static boolean answerWrong;
    private static boolean backspacePending;
    private static boolean blinkState;
    private static boolean scored;
    private static int blinkTimer2;
    private static short animFrame2;
    private static short spinCount;
    private static SpriteAnimation playfieldSprite;
    private static boolean animPending;
    private static boolean blinkToggle;
    private static byte timerPeriod;
    private static byte livesLeft;
    private static byte roundsWon;
    private static int introTimer;
    private static int flashMask;
    private static byte[] pattern;
    private static int sequenceLength;
    private static int sequenceIndex;
    private static int stage;
    private static long stageTimer;
    private static int stepTime;
    private static int pointsPerStep;
    private static int round;
    private static int levelStars;
    private static SpriteAnimation optionsSprite;
    private static SpriteAnimation checkSprite;
    private static int menuState;
    private static int[] rowDelays;
    private static int rowsFilled = 0;
    private static int[] rowTargets;
    private static SpriteAnimation reelSprite;
    private static SpriteAnimation panelSprite;
    private static Image reelStrip;
    private static int[] reelSpeeds;
    private static int[] reelOffsets;
    private static long reelTimer;
    private static String promptText2;
    public static boolean gameEnded;
    public static boolean quitRequested;
    public static boolean hardMode2;
    public static boolean autosaveOn;
    public static boolean disabled;
    public static boolean titleDrawn;
    private static boolean dirtyFlag2 = false;
    private static boolean autoPlay = false;
    private static String prompt;
    private static int promptTimer;
    private static int actionStep;
    private static boolean autoMode;
    private static boolean introPending;
    private static boolean branchTaken = false;
    public static boolean dismissed;
    private int lastTypeId = -1;
    private int lastSubId = -1;
    private int spinState = 0;
    private static int activeSlot;
    private static boolean warnedOnce;
    private static int textPhase;
    public static String spacer = " ";
    public static String valueText = " ";
    public static int menuSeed;
    public static int menuPhase;
    public static int phaseTimer2;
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
    public static final int[] keyCodes = new int[] {
        182, 222, 182, 121, 103, 93,
        38, 47, 40, 125, 39, 230
    };
    public static int animFrame3 = 0;
    public static int loadStep;
    public static byte[] packedData;
    public static int dataPos;
    public static int recordCount;
    private static int stateStep;
    private static String editedName;
    private static boolean nameDirty;
    private static int nameSlot;
    private static String nameTitle;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static GameData[] actors;
    public static int actorCount;
    public static byte[][] collisionGrid;
    public static byte[][] spriteTypes;
    public static byte[][] spriteData2;
    public static SpriteAnimation[] actors2;
    public static byte[] levelScript;
    public static int mapCols;
    public static int mapRows;
    public static int baseX;
    public static int baseY;
    public static int activeIndex;
    public static byte[] mapData;
    public static int readPos;
    public static boolean compressed;
    public static boolean layoutDirty;
    public static int pendingAction;
    public static int slotMask;
    private static boolean alertShown;
    public static byte[] neighbourOffsets;
    private static int[] frameColors;
    private static Image[] frameImages;
    public static Calendar calendar;
    public static Date currentDate;
    public static long deadline;
    public static Calendar tmpCalendar;
    public static Date tmpDate;
    private static StringBuffer padBuffer;
    private short[] sinTable;
    private static int eventCount;
    private static int eventIndex;
    private static int eventX;
    private static int eventY;
    private static int eventWidth;
    private static int eventOffset;
    private static SpriteAnimation statusSprite;
    private static SpriteAnimation portraitSprite;
    private static SpriteAnimation frameSprite;
    private static short[][] eventData;
    private static long[] eventTimes;
    private static int eventTotal;
    private static byte[] progressFlags;
    private static short[] statValues;
    private static short[] statLimits;
    private static short statTotal;
    private static byte minStat;
    private static byte maxStat;
    private static byte[] moodLevels;
    private static byte[] relationLevels;
    private static byte[] relationFlags;
    private static byte[] relationStates;
    private static byte selectedSlot;
    private static byte selectedTab;
    private static byte selectedRow;
    private static byte selectedColumn;
    private static byte selectedOption;
    private static byte selectedItem;
    private static byte selectedTarget;
    private static byte selectedAction;
    private static byte[] slotStates;
    public static short[] messageIds;
    public static short[] messageTimes;
    public static short[][] messageArgs;
    public static int messageCount;
    public static boolean messagesDirty;
    public static byte messageType;
    public static byte messageSender;
    public static byte messagePriority;
    private static boolean messageShown;
    private static boolean messageRead;
    public static short[][] locationTable;
    public static short[][][] routeTable;
    public static short[][] scheduleData;
    public static short[][] scheduleSlots;
    public static long[] scheduleTimes;
    public static int scheduleCount;
    public static int scheduleIndex;
    private static Object[] resources;
    private static byte[] resourceFlags;
    private static int resourceCount;
    private static int resourceIndex;

    static {
        Font.getFont(0, 1, 16);
        Font.getFont(0, 0, 8);
        // Eight (dx, dy) pairs that walk the neighbours of a cell in rotational order, starting
        // from (0, -1).
        neighbourOffsets = new byte[] {
            0, -1, 1, -1, 1, 0, 1, 1, 0, 1,
            -1, 1, -1, 0, -1, -1
        };
        frameColors = new int[] {
            12697256, 14740188, 13938572, 13749922, 13749922
        };
        frameImages = new Image[3];
        // Captured once at class load, so currentDate holds that moment until other code reassigns
        // it.
        calendar = Calendar.getInstance();
        currentDate = calendar.getTime();
        tmpCalendar = Calendar.getInstance();
        tmpDate = new Date();
        padBuffer = new StringBuffer();
        int[] daysInMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
        eventCount = 0;
        eventOffset = 0;
        // Fixed capacities: 80 events with their times, 40 messages and 30 schedule entries.
        // Nothing here grows these arrays.
        eventData = new short[80][];
        eventTimes = new long[80];
        progressFlags = new byte[42];
        statValues = new short[5];
        statLimits = new short[5];
        minStat = 1;
        maxStat = 2;
        moodLevels = new byte[4];
        relationLevels = new byte[9];
        relationFlags = new byte[9];
        relationStates = new byte[9];
        messageIds = new short[40];
        messageTimes = new short[40];
        messageArgs = new short[40][];
        messageCount = 0;
        locationTable = new short[][] {
            { 58, 2, 18, 4, 12, 0 }, { 65, 3, 19, 6, 16, 0 }, { 72, 3, 20, 3, 9, 0 }, { 79, 2, 21, 3, 8, 0 },
            { 86, 0, 22, 2, 5, 0 }, { 93, 1, 23, 2, 6, 0 }, { 100, 0, 24, 2, 4, 0 }, { 107, 1, 24, 4, 10, 0 }
        };
        // Three tables of four triples each. The second and third tables differ only in the first
        // value of their last triple.
        routeTable = new short[][][] {
            { { 0, 7, 1 }, { 6, 3, 2 }, { 1, 4, 7 }, { 3, 6, 5 } },
            { { 3, 2, 5 }, { 1, 4, 0 }, { 5, 6, 2 }, { 4, 0, 7 } },
            { { 3, 2, 5 }, { 1, 4, 0 }, { 5, 6, 2 }, { 2, 0, 7 } }
        };
        scheduleData = new short[30][];
        scheduleSlots = new short[30][4];
        scheduleTimes = new long[30];
    }

    /**
     * Unpacks a key in which bits 16 and up select the category row and the low 16 bits select the
     * string; for example (7L << 16) | 3 reads localeStrings[7][3]. Any failure, such as strings
     * not loaded, a skipped category or an index out of range, is logged with both numbers and
     * answered with an empty string instead of an exception.
     */
    public static final String getLocaleString(long arg) {
        int pluralIndex = (int) (arg >> 16);
        int stringIndex = (int) (arg & 0xffff);

        try {
            return localeStrings[pluralIndex][stringIndex];
        } catch (Exception e) {
            System.out.println("P: " + pluralIndex + " S: " + stringIndex);
            return "";
        }
    }

    /**
     * Rebuilds the whole string table for the language at this index in languageCodes. Each
     * resource starts with two skipped bytes, followed by UTF-16 little-endian lines ending in CR
     * LF, and the first line is the decimal count of the lines after it. The old table is replaced
     * before reading starts. Any exception, such as a missing resource, a bad count or a line over
     * 2048 chars, silently ends loading for the current category and every later one, leaving them
     * null.
     */
    public static final void loadLocaleStrings(int index) {
        try {
            localeStrings = new String[resourceNames.length][];

            for (int category = 0; category < resourceNames.length; category++) {
                if (category == 3) {
                    continue;
                }

                // Build resource path: "/NewGame_EN.Strings"
                String resourcePath = "/" + resourceNames[category] + languageCodes[index] + ".Strings";
                // getResourceAsStream on String's class with a path starting with "/" resolves the
                // name from the root of the class path.
                InputStream stream = resourcePath.getClass().getResourceAsStream(resourcePath);
                DataInputStream dataStream = new DataInputStream(stream);

                char[] buffer = new char[2048];

                dataStream.readByte(); // skip BOM or first bytes
                dataStream.readByte();

                // Starts at 1 so the loop reads the count line. After that line it is raised to
                // count + 1, so the loop also reads every string line.
                int totalStrings = 1;

                for (int lineIndex = 0; lineIndex < totalStrings; lineIndex++) {
                    int charCount = 0;

                    // Read 16-bit little-endian chars until CR (0x000D)
                    byte lowByte = dataStream.readByte();
                    byte highByte = dataStream.readByte();

                    while (lowByte != 0x0D || highByte != 0x00) {
                        // Builds one char from the pair, with the second byte as the high half;
                        // bytes 0x41 then 0x00 give 0x0041.
                        buffer[charCount++] = (char) (((highByte & 0xFF) << 8) + (lowByte & 0xFF));
                        lowByte = dataStream.readByte();
                        highByte = dataStream.readByte();
                    }

                    // skip the LF char that follows
                    dataStream.readByte();
                    dataStream.readByte();

                    if (lineIndex == 0) {
                        totalStrings = 1 + Integer.parseInt(new String(buffer, 0, charCount));
                        localeStrings[category] = new String[totalStrings - 1];
                    } else {
                        localeStrings[category][lineIndex - 1] = new String(buffer, 0, charCount);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public GameScreen() {
        // Only registers the canvas; the screen has no strings, sounds or state until init runs.
        instance = this;
    }

    public final void init() {
        // Runs the start-up steps in a fixed order and enters state 0 last, after pack 4 and the
        // other resources are loaded.
        setFullScreenMode(true);
        initScreen();
        SpriteSheet.loadPack(4);
        loadResources();
        changeState(0);
    }

    // ======================================================================
    // Sound system
    // ======================================================================

    private final byte[] getSoundData(int index) {
        // Returns the stored array itself rather than a copy. The index must be within the entries
        // loadSounds created, or this throws before createPlayer's try begins.
        return levelData2[index];
    }

    private final void clearRedraw() {
        // Clearing the flag lifts playSound's guard, so the next non-forced call starts its clip
        // even if another one is still playing.
        needsRedraw = false;
    }

    /**
     * Picks the content type from the clip's own header: bytes 8 to 10 matching the start of the
     * RIFF "WAVE" tag select WAV, and anything else is handed over as MIDI. The method returns
     * null whenever the player cannot be built, including for a clip shorter than 11 bytes,
     * because the index error is caught.
     */
    private final Player createPlayer(int index) {
        Player player = null;
        ByteArrayInputStream stream = new ByteArrayInputStream(getSoundData(index));

        try {
            if (levelData2[index][8] == 87 && levelData2[index][9] == 65 && levelData2[index][10] == 86) {
                player = Manager.createPlayer(stream, "audio/x-wav");
            } else {
                player = Manager.createPlayer(stream, "audio/midi");
            }
            // Closing a byte-array stream has no effect, so the new player can still read its
            // data.
            stream.close();
        } catch (Exception e) {
        }

        return player;
    }

    private final void playSound(int index, boolean force) {
        // Passes a count of 1 along with the same index and force values.
        playSound(index, force, 1);
    }

    private final void playSound(int index, boolean force, int count) {
        // Returns without playing when music is off or the index is -1. Otherwise loadSounds must
        // have run, because musicPlayers is read outside any try.
        if (!musicOn || index == -1) {
            return;
        }

        // While the flag from an earlier start is set and force is false, a player in the STARTED
        // state (400) makes the call return without playing. The first non-null player found not
        // started clears the flag, which ends this check for the rest of the loop.
        for (int idx = 0; idx < musicPlayers.length; idx++) {
            if (musicPlayers[idx] != null && !force && needsRedraw) {
                if (musicPlayers[idx].getState() == 400) {
                    return;
                }
                needsRedraw = false;
            }
        }

        try {
            if (musicPlayers[index] != null) {
                // Set before start, so the next non-forced call looks for a playing clip. If start
                // throws, the error is logged and the flag stays set.
                needsRedraw = true;
                musicPlayers[index].start();
            }
        } catch (Exception e) {
            System.out.println("PlaySound Error : " + e.toString());
        }
    }

    private final void stopSounds() {
        // Stops every non-null player in index order. The first exception ends the loop, so
        // players after it are not stopped. If sounds were never loaded, the resulting exception
        // is caught and nothing happens.
        try {
            for (int index = 0; index < musicPlayers.length; index++) {
                if (musicPlayers[index] != null) {
                    musicPlayers[index].stop();
                }
            }
        } catch (Exception e) {
        }
    }

    private final void loadSounds() {
        // Reads the entry id list from sheet 177, then loads each entry's bytes into levelData2
        // and builds its player at the same index, so both arrays line up with the id list. A
        // failed realize is ignored. A null player from createPlayer also throws at realize and is
        // ignored, which leaves that slot null for playSound to skip.
        SpriteSheet sheet = SpriteSheet.open(177);

        int[] data = sheet.entryIds;
        levelData2 = new byte[data.length][];
        musicPlayers = new Player[data.length];

        for (int i = 0; i < levelData2.length; i++) {
            sheet = SpriteSheet.openEntry(data[i]);
            sheet.load();
            levelData2[i] = sheet.content;
            musicPlayers[i] = createPlayer(i);

            try {
                musicPlayers[i].realize();
            } catch (Exception e) {
            }
        }
    }

    // ======================================================================
    // Input system
    // ======================================================================

    public final void keyPressed(int keyCode) {
        // Events are only queued here. keyState changes later, when processKeys drains the queue.
        queueKeyEvent(keyToFlag(keyCode), 1);
    }

    public final void keyReleased(int keyCode) {
        queueKeyEvent(keyToFlag(keyCode), 0);
    }

    public static final void clearKeyQueue() {
        // Drops all pending events by moving the read index up to the write index. It also forgets
        // held keys and resets the repeat countdown.
        counter = lastKey;
        keyState = 0;
        previousKeys = 0;
        frameCount = 0;
    }

    public static final void queueKeyEvent(int keyFlag, int state) {
        // Appends one event to the ring. If the ring is full the whole queue is cleared and this
        // event is dropped too; with lastKey 15 and counter 0, (15 + 1) & 15 is 0, so the queue is
        // cleared. The full check runs before the flag check, so even an unmapped key clears a
        // full ring.
        frameCount = 0;

        if ((lastKey + 1 & 15) == counter) {
            clearKeyQueue();
            return;
        }

        // Flags of 0, which is what unmapped keys give, and flags at or above 0x1000000 are
        // ignored. This keeps bit 31 free for the press state.
        if (keyFlag <= 0 || keyFlag >= 0x1000000) {
            return;
        }

        cardValues[lastKey] = state << 31 | keyFlag;
        lastKey = lastKey + 1 & 15;
        // A release of any key sets this to 0, which stops the repeat even when a different key is
        // still held.
        bonusPoints = state == 1 ? keyFlag : 0;
    }

    public static final void processKeys(boolean force) {
        // Drains all queued events into one toggle mask and applies it to keyState at the end, so
        // previousKeys and keyState differ by exactly this pass's changes. With force true, every
        // event is applied in order, even one touching a key already changed in this pass.
        int mask = 0;
        int blocked = 0;
        int spare = 0;

        while (counter != lastKey && blocked == 0) {
            int state = cardValues[counter] >>> 31;
            int bit = cardValues[counter] & 0x7FFFFFFF;

            // Without force, a key already changed once in this pass is handled apart. A second
            // press is applied only if the key currently reads as up, and a release event is
            // passed over without changing mask.
            if ((mask & bit) != 0 && !force) {
                int scan;

                if (state == 1) {
                    if (((keyState ^ mask) & bit) == 0) {
                        mask ^= bit;
                    }
                    counter = counter + 1 & 15;
                    continue;
                }

                for (scan = counter; scan != lastKey && cardValues[scan] != cardValues[counter]; scan = scan + 1 & 15) {
                    // scan
                }

                if (scan == lastKey) {
                    blocked = 1;
                } else {
                    counter = counter + 1 & 15;
                }
                continue;
            }

            // Makes the key's bit in keyState ^ mask match the event. For example, if key '2'
            // (flag 4) is up with no pending change, a press gives 0 != 4, so mask gets bit 4 and
            // keyState gains it at the end. A press for a key already down changes nothing.
            if (((keyState ^ mask) & bit) != (state == 1 ? bit : 0)) {
                mask ^= bit;
            }

            counter = counter + 1 & 15;
        }

        previousKeys = keyState;
        keyState ^= mask;

        // Repeat pulse for the key in bonusPoints. The pass where that key first goes down sets
        // debugMode and starts a wait of 500 units of frameDelta, after which the pulse fires
        // every 100 units while the key is held. With frameDelta 50, the pulse fires again 10
        // passes after the press and then on every second pass.
        if ((keyState & ~previousKeys & bonusPoints) != 0) {
            frameCount = 500;
            debugMode = true;
        } else if ((keyState & bonusPoints) != 0 && frameCount <= 0) {
            frameCount = 100;
            debugMode = true;
        } else {
            debugMode = false;
        }

        frameCount -= frameDelta;
    }

    public static final int keyToFlag(int keyCode) {
        // Maps each supported key code to one bit. The digit codes 48 to 57 ('0' to '9') give bits
        // 0 to 9, '#' and '*' give bits 10 and 11, and the negative device codes and 8 map to
        // higher bits up to 0x800000. Codes 8 and -26 share a bit, and any other code returns 0,
        // which queueKeyEvent ignores.
        switch (keyCode) {
            case -62: return 524288;
            case -61: return 262144;
            case -60: return 1048576;
            case -59: return 131072;
            case -26:
            case 8:   return 2097152;
            case -9:  return 8388608;
            case -8:  return 4194304;
            case -4:  return 16384;
            case -1:  return 32768;
            case 35:  return 1024;
            case 42:  return 2048;
            case 48:  return 1;
            case 49:  return 2;
            case 50:  return 4;
            case 51:  return 8;
            case 52:  return 16;
            case 53:  return 32;
            case 54:  return 64;
            case 55:  return 128;
            case 56:  return 256;
            case 57:  return 512;
            default:  return 0;
        }
    }

    public static final int pressedBit() {
        // Returns the lowest bit among keys that went down in the last processKeys pass, or 0 if
        // none did; for example, keyState 6 with previousKeys 2 leaves 4 as newly pressed, giving
        // 4. The 25-bit scan covers every flag keyToFlag can return.
        if ((keyState & ~previousKeys) != 0) {
            int bit = 1;

            for (int i = 0; i < 25; i++) {
                if ((keyState & ~previousKeys & bit) != 0) {
                    return bit;
                }
                bit <<= 1;
            }
        }

        return 0;
    }

    private static final void initKeyLabels() {
        // Sets up character tables indexed by digit key, each entry listing the characters for
        // that key. Key 1 holds punctuation and the digit 1, and key 2 adds accented letters after
        // "abc2". Slots 10 and 11 stay null, capsLock starts on, and textBuffer starts empty.
        tickCount = -1;
        capsLock = true;
        keyLabels = new String[12];
        keyLabels[0] = new String("\u00AF"); // ¯
        keyLabels[1] = new String(".,?!1@'-();&/*#+<=>\"");
        keyLabels[2] = new String("abc2\u00e4\u00e6\u00e5\u00e0\u00e2\u00e7");
        keyLabels[3] = new String("def");
        keyLabels[4] = new String("ghi");
        keyLabels[5] = new String("jkl");
        keyLabels[6] = new String("mno");
        keyLabels[7] = new String("pqrs");
        keyLabels[8] = new String("tuv");
        keyLabels[9] = new String("wxyz");
        textBuffer = new StringBuffer();
    }

}
