/*
 * A full-screen MIDP canvas that holds the game's shared static state and provides three services:
 * localized text loaded from per-language string resources, sound playback through a table of
 * MMAPI players, and a keypad input queue. Key callbacks pack each press or release into a 16-slot
 * ring buffer. processKeys drains that ring once per pass into keyState and previousKeys, plus a
 * repeat pulse in repeatPulse, and pressedBit picks one newly pressed key from those two masks.
 * loadLocaleStrings must run before getLocaleString can return text, and loadSounds must run
 * before playSound or stopSounds, because each reads the arrays the loader builds. init fixes the
 * start-up order and enters state 0 last.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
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
import javax.microedition.rms.RecordStore;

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
         * Index 0 is the fallback; the locale scan compares the upper-cased locale against entries
         * from index 1 on and needs an exact whole-string match.
         */
    /**
     * Language codes; languageCode starts as the first one and is compared in the paint handlers
     * to widen dialogs for some languages.
     */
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
    /**
     * Compared with "BG" in drawMessage, where it makes the message box 25 pixels taller for one
     * particular label.
     */
    private static String languageCode = "EN";
    private static int refCount = 0;
    /**
     * Set together with gameStarted from the setup screen's choice; getMusicLabel appends string 0
     * when this is true and string 1 when it is false.
     */
    public static boolean musicOn;
    public static boolean gameStarted;
    /**
     * Raw bytes of each sound clip, one array per entry. musicPlayers holds the player built from
     * the same index.
     */
    public byte[][] soundClips;
    private Player[] musicPlayers = null;
    /**
     * Write index of the same ring. Both indices wrap with & 15, so at most 15 events can be
     * pending at once.
     */
    public static int keyWriteIndex;
    /**
     * Flag of the most recently pressed key, or 0 after any release. Only this key drives the
     * repeat pulse.
     */
    public static int repeatKey;
    /**
     * True for one processKeys pass when the repeat key first goes down or when its countdown runs
     * out, and false otherwise.
     */
    public static boolean repeatPulse;
    /**
     * Sixteen-slot ring of queued key events. Bit 31 is 1 for a press and 0 for a release, and the
     * low bits hold the flag from keyToFlag.
     */
    public static int[] keyEvents = new int[16];
    private static StringBuffer textBuffer;
    private static int keyCharIndex;
    private static boolean capsLock;
    /**
     * Counts down by frameDelta; once it reaches zero the pending multi-tap character is
     * committed, so the same key starts a new character.
     */
    private static long keyRepeatTimer;
    private static long cursorBlinkTimer;
    /**
     * Built on first use; longs hold the 32-bit values without a sign.
     */
    private static long[] crcTable;
    public Image backgroundImage;
    /**
     * Clearing it ends the game loop.
     */
    /**
     * Volatile, so every thread sees writes to these flags without extra locking.
     */
    public volatile boolean running = true;
    /**
     * Volatile because the game thread polls it while paint runs on the UI thread.
     */
    private volatile boolean painting;
    private volatile boolean hidden;
    public static long lastFrameMillis = 0L;
    public static int paintCount;
    /**
     * When set, the character screen's next update clears it and forces one repaint.
     */
    public static boolean resumePending = false;
    public static boolean pauseRequested = false;
    private Graphics graphics;
    public static Random random = new Random();
    /**
     * Frame time left until the loop's next 45 ms sleep.
     */
    private static int sleepCountdown = 2000;
    private static long lastRepaintTime = 0L;
    public Thread gameThread = null;
    public Graphics backBuffer;
    public Image backBufferImage;
    /**
     * Screen id per stack slot; slot 0 starts as 0, which dispatchEvent routes to the startup
     * loader.
     */
    /**
     * Indexed with entry - 1 and passed to dispatchEvent in phases 0 and 1, so entry must lie
     * between 1 and 8.
     */
    /**
     * Each frame index reads its entry at index - 1 and passes it to dispatchEvent; if the entry
     * at stackTopIndex is 37, the 0x800 key does not push screen 13.
     */
    /**
     * Indexed by screen - 1 in runScreenPhase and by stackTopIndex in its paint phase, so screen
     * numbers 1 to 8 fit.
     */
    /**
     * State id per stack depth; index stackTopIndex - 1 is the state directly below the top, which
     * overlays test (for example against 1 or 13) to choose a background.
     */
    /**
     * screenIdStack[stackTopIndex] is compared with 11 and 12 by events 30, 35 and 43; while it equals
     * 12, every due reminder of code 30 is held in the queue instead of being consumed.
     */
    private static int[] screenIdStack = new int[8];
    /**
     * The update and paint phases run the scene logic only when entry equals this value; other
     * entries get only dispatchEvent and the shared per-frame work.
     */
    /**
     * Only an update whose frame index equals this value runs the stage logic; other indices just
     * pass on to dispatchEvent.
     */
    private static int stackTopIndex = 0;
    private boolean exiting = false;
    /**
     * Indexed by chapter in case 0 to give the bar value the linked stat must reach; for example,
     * chapter 2 requires 65.
     */
    /**
     * levelLimits, scoreThresholds, choiceTable and flagOffsets are all indexed by chapter, so
     * chapter has to stay within 0..3; for example chapter 2 gives threshold 65, first-stage mask
     * 1 and second-stage mask 4.
     */
    public static byte[] levelLimits = { 0, 30, 65, 125 };
    public static byte[] scoreThresholds = { 0, 30, 65, 125 };
    public static byte[] choiceTable = { 0, 0, 1, 2 };
    public static byte[] flagOffsets = { 0, 3, 4, 5 };
    /**
     * Resource ids of the maps; loadMapStep picks one by index and records that index in
     * activeIndex.
     */
    public static short[] resourceIds = { 20, 21, 22, 23, 24, 25, 26 };
    public static String[] itemNames;
    public static String[] stringTable;
  /**
   * Nine names, saved and loaded with writeUTF/readUTF, and inserted by the %1 to %8, %c and %n
   * codes of formatMessage.
   */
    public static String[] categoryNames = new String[9];
    public static byte[] scriptArgCounts;
    public static byte[][] characterData;
    public static String[] monthNames;
    public static String[] dayNames;
    public static byte[][] chunks;
    public static byte[] buffer;
    public static String[] descriptions;
    private static byte[] actionCost;
    private static byte[] actionWeight;
    private static byte[] actionFlags;
    private static String[] statLabels;
    private static String[] statNames;
    public static byte[] actionClass;
    private static byte[] actionTargets;
    private static byte[] actionLevels;
    private static byte[] animData;
    private static String[] softKeyLabels;
    public static byte[] comboIndex;
    private static byte[] spriteData;
    /**
     * Countdown shared by screens. The main menu reloads it with 50 for each intro animation step,
     * and the character screen reloads it with 100 for each cursorSprite tick.
     */
    public static long actionTimer;
    public static boolean firstRun;
    /**
     * Loader step from -2 to 8; state 8 leaves the loader.
     */
    private static int loadState;
    private static SpriteAnimation currentPanel;
    private int inputTick = 0;
    private static Image loadingImage;
    private static SpriteAnimation dialogBubble;
    public static boolean altStyle;
    private static String titleText;
    private static String[] actionLabels;
    public static String[] buttonLabels;
    /**
     * Main menu sub-state: 0 runs the title animation, 1 opens the action list, 2 polls that list,
     * 3 and 4 poll two-choice prompts.
     */
    private static int currentMode;
    private static byte[] menuActions;
    private static byte[] parentMenu;
    private static String promptText;
    private static byte[] mainMenuOptions;
    private static byte[] newGameOptions;
    /**
     * When true the next paint redraws the whole menu; when false only a changed selection is
     * redrawn.
     */
    private static boolean menuNeedsRedraw;
    private static String creditsText;
    /**
     * Per-character vertical lift of the title text. The character at index liftedChar is set to 5
     * and every other one drops by 1 each step until it reaches 0.
     */
    private static byte[] creditsScrollHeights;
    /**
     * Index of the lifted title character. It counts up to creditsScrollHeights.length + 19 and
     * then wraps to 0. Any value at or past the array length lifts nothing, so every character
     * settles back down during those steps.
     */
    private static int liftedChar;
    private static int menuReturnIndex;
    /**
     * Selection saved when an action is chosen, so that showMenu and the back paths reopen the
     * list on the same entry.
     */
    private static int savedListSelection;
    private static boolean hardMode;
    private static SpriteAnimation buttonPanel;
    private static boolean cursorVisible;
    private static int editorStep;
    /**
     * Repaint request for the character screen. The update clears it, and any step that changes
     * something visible sets it again.
     */
    private static boolean editorDirty;
    /**
     * Which of the two player types is chosen. True selects partSpriteIds[0] and firstTypeName, false
     * selects partSpriteIds[1] and currentText.
     */
    private static boolean firstTypeChosen;
    /**
     * Set by handlePartKeys and the step-5 handling when a move key is pressed while already
     * at the first or last row, so the next such press can leave the section.
     */
    private static boolean atFirstOrLast;
   /**
    * Three item indices, one per category, used as the last index into partSpriteIds and partPaletteIds.
    */
    private static int[] selectedIndices;
    private static SpriteAnimation cursorSprite;
    /**
     * Part row (0 to 2) that handlePartKeys is editing in step 4.
     */
    private static int partRow;
    /**
     * Four appearance values. Index 1 goes to setPartValue with every part change, and indices 0,
     * 2 and 3 go to loadData when the sprite is built.
     */
   /**
    * Four editor values, each kept in 0..7 by the wrapping in handleColorKeys; slot 1 is the highlight,
    * and slots 0, 2 and 3 are parts 0, 1 and 2 for updateColor.
    */
    private static byte[] cursorValues;
   /**
    * Packed 0xRRGGBB colours, one per cursor slot.
    */
    private static int[] colorCache;
   /**
    * The editor row being changed, clamped to 0..3.
    */
    private static int cursorRow;
    private static byte[] cursorTypes;
    /**
     * Per-activity use counter, raised by endActivity at the end of each activity and when case 8
     * starts. drawStatRewards blocks the stat rewards once it exceeds 2, and for activity 19 a
     * count of 2 sets unlockedFlag.
     */
    public static byte[] activityUseCounts;
    /**
     * Per-activity duration. tryPerform passes it to timeAt for the end time, and phase 0 splits
     * it by 70 to get the time added each frame.
     */
    public static short[] activityDurations;
    public static short[] comboCosts;
    /**
     * The four hintAvailable tables are per-activity flags; a nonzero entry lets
     * drawStatRewards draw the label of the stat with the same number (hintAvailable1 for stat
     * 1, and so on).
     */
    public static byte[] hintAvailable1;
    public static byte[] hintAvailable2;
    /**
     * Per-activity x,y pairs: slotPositions places the slot sprite, and overlayPositions places the hard-mode
     * overlay sprite.
     */
    public static short[][] slotPositions;
    public static short[][] overlayPositions;
    public static byte attempts;
    public static byte chapter;
    /**
     * Page offset for the step-7 text, which is read as string 458761 + stepTextPage.
     */
    private static int stepTextPage;
    private static SpriteAnimation characterIcons;
    private static boolean barVisible;
    private static boolean barEmpty;
    private static String fileName;
    private static String nameText;
    private static int offsetX;
   /**
    * Start offsets of earlier pages of the scrolled text, popped to go back a page.
    */
    private static short[] undoStack;
    private static short stackTop;
    private static int offsetY;
    private static int cursorRow2;
  /**
   * Eight bytes saved and loaded as a raw block with no length, so the size is part of the save
   * layout.
   */
    private static byte[] flags = new byte[8];
    private static int animTick = 0;
    private static int alertCount;
    private static SpriteAnimation currentScene;
    private static boolean listDirty;
    private static int listPage;
    private static int listSize;
    private static boolean reverseOrder;
    private static int selectedEntry;
    private static int shownEntryPage;
    private static int visibleEntries;
    private static int editEntryIndex;
    private static String editEntryName;
    private static String editEntryTitle;
    private static String editEntryDate;
    private static boolean editingChars;
    private static int charCursor;
    private static int charCount;
	/**
	 * Start offsets of earlier pages of the open message, at most ten; backward paging pops from
	 * it.
	 */
    private static short[] charHistory;
    private static short historyDepth;
    private static int currentChar;
	/**
	 * Text offset where the last layout stopped for lack of room, or -1 when the rest of the
	 * message fit on screen.
	 */
    private static int lastHitChar;
    public String playerName;
    public String[] menuItems;
    private static int savedOptionIndex = 0;
    private static boolean optionsDirty;
    private static boolean saveRequested = false;
    public Image offscreenBuffer;
    public Graphics offscreenGraphics;
    public SpriteAnimation backWidget;
    private static SpriteAnimation headerWidget;
    private static SpriteAnimation bannerWidget;
	/**
	 * While true the clock in handleGameLoop stops; set when a timed event fires.
	 */
    private static boolean clockStopped;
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
    public static boolean widgetHidden;
    public static boolean doorOpen;
    public static boolean hasSeenIntro;
    public static boolean finishRequested;
    public static boolean exitRequested;
    public int timeOfDayMinutes;
    public int repaintClipX;
    public int repaintClipY;
    public int repaintClipWidth;
    public int repaintClipHeight;
	/**
	 * Time left until the next game minute; refilled by 3000 / gameSpeed, so level 1 gives
	 * 3000 per minute and level 6 gives 500.
	 */
    public int eventTimerMs;
    public static int mapToLoad;
    public static int mapLoadStep;
    public static int mapLoadState;
    public static int spawnColumn;
    /**
     * Scales both the time added per frame and the slot sprite tick interval 12000 / (30 *
     * speedScale): 2 gives 200, 1 gives 400, so value 1 halves both.
     */
    private static int speedScale = 2;
    private static boolean fadeOut;
    private static boolean playerReady;
    private static boolean jobRefused;
    private static boolean inMenu;
    private static boolean lateNight;
    private static boolean actionRunning;
    private static boolean inputLocked;
    /**
     * Makes checkBudget run once per scene, with its answer kept in playerReady.
     */
    private static boolean readyChecked;
    private static boolean fadeIn;
    /**
     * Lets changeStat play a sound only once per scene, for the first stat that goes up.
     */
    private static boolean confirmSent;
    private static boolean showNightMessage;
    private static boolean firstFrame;
    private static boolean finished;
    private static byte slotIndex;
    /**
     * Width of the sliding stat panel, drawn at x = 240 - statPanelWidth. It grows by 4 up to 34 while
     * opening and shrinks by 4 until it is no longer positive.
     */
    private static byte statPanelWidth;
    private static byte tabIndex;
    /**
     * Set to 80 on scene entry. tryPerform does its setup only at 80 and decrements on every call,
     * so a value such as 65 means exactly 15 calls have passed since setup.
     */
    private static short actionCounter;
    private static short selectionTimer;
    private static short fadeTimer;
    private static short frameTimer;
    /**
     * Index 0..3 of the stat animateStats is changing; 4 means the animation is done or blocked.
     */
    private static short animatedStat;
    private static short idleCounter;
    private static short[] savedStats;
    private static short[] statDeltas;
    /**
     * Minute of the day when the scene began, checked against 360 on teardown and against
     * 720..1439 in tryPerform.
     */
    private static int startMinutes;
    /**
     * Starts at -1 so that no row of drawStatPanel takes the alternate icon until it is set to a
     * row index from 0 to 4.
     */
    /**
     * Reset to -10 on every animateStats call and set to the stat index only on calls where
     * changeStat steps, so it names the stat changed on the current frame.
     */
    private static int lastSelection = -1;
    private static int savedX;
    private static int savedY;
    private static SpriteAnimation activeSprite;
    /**
     * While an activity runs, this holds the timeAt result that deadline must reach to end it.
     * After teardown it holds the finishing minute of the day.
     */
    private static long activityEndTime;
    private static String messageText;
    private static SpriteAnimation overlaySprite;
    private static byte[] choiceMask;
    public static boolean endFlag;
    public static boolean exitRequested3;
    public static boolean menuVisible;
    public static boolean showTimes;
    public static short bonusCounter;
    /**
     * Per-activity arguments that canAct passes to tryPerform: B is the activeSprite sequence, C
     * the slot state, A the slot sprite sequence.
     */
    public static byte[] activityStateSeqs;
    public static byte[] activitySpriteSeqs;
    public static byte[] actionIds;
    public static byte[] activityStates;
    private static byte keyHeld;
    private static GameData displayHost;
    /**
     * Makes drawMessage play sound 4 only once per scene when stats are not animated.
     */
    private static boolean introPlayed;
    /**
     * Depth of the state stack; a handler runs its input logic only when its depth equals this
     * value.
     */
    private static Stack historyStack = new Stack<>();
    private static String[] choices;
    private static int[] savedSelections = new int[4];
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
     * Stage of handleTalkScreen. Paint does nothing extra for 0, 8 and 11, and the update step leaves
     * stages 1, 3 and 10 to set the redraw flag only on input.
     */
    private static int stageNo;
    private static byte[] currentMenu;
    private static int partnerIndex;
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
    private static short pendingLevel;
    private static int nextStateArg;
    /**
     * Replaced with a fresh 9x38 array when sleeping rolls over into a new day.
     */
    /** Wie oft jeder Spieler jede Aktion bereits ausgeführt hat. */
  /**
   * Nine rows of 38 bytes, written row by row with no lengths; changing either size changes the
   * save layout.
   */
    private static byte[][] actionCounts = new byte[9][38];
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
    private static short[] talkPageStack;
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
    public String[] menuEntryNames;
    private static byte[] mainMenu;
    private static int menuSavedCursor = 0;
    private static String[] mainMenuNames;
    private static int lastDrawnIndex;
    public static SpriteAnimation footerWidget;
    private static String enteredCode;
    private static boolean inputDirty;
    private static int[] codeDigits;
    /**
     * 0 while typing, 1 after a code was accepted and 2 after it was rejected; phase 1 of
     * handleCodeEntry shows "Valid" or "Invalid" for 1 and 2 and the typed text for 0.
     */
    private static int codeStatus;
    private static Random sessionRandom;
    private static long currentMillis;
    private static long previousMillis;
    /**
     * Quiz time left; updateQuiz sets it to 30000 when a round starts and updateTimer counts it
     * down to zero.
     */
    private static int remainingMillis;
    private static byte visibleCount;
    private static short queueStart;
    /**
     * Circular queue of markers loaded by loadMarkerQueue; each row is {distance to the left edge of the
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
     * Quiz state: 0 intro, 1 difficulty pick, 3 answer entry, 4 result, 5 correct, 6 wrong;
     * updateQuiz moves between them and phase 1 of handleQuizScreen draws by them.
     */
    /**
     * Lane game phase: 0 intro, 1 choose difficulty, 3 playing, 5 hit pause, 6 miss pause, 4
     * result, 7 summary before exit.
     */
    private static byte gameState;
    private static String statusText;
    private static short score;
    /**
     * Score as shown, which drawScore walks one step per tick toward score; it starts at -1 so the
     * first tick brings it to 0.
     */
    private static short shownScore;
    private static short scoreStepTimer;
    /**
     * Created only by loadResources and nulled by releaseResources.
     */
    public static SpriteAnimation iconSprite;
    private static boolean needsClear;
    public static boolean showMessage;
    public static boolean resultSoundPlayed;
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
    private static int quizBlinkTimer;
    private static short lifeIconFrame;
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
    /**
     * One bit per memory-game button 0..3, set either from the step being shown or from the keys
     * held during input.
     */
    private static int flashMask;
    /**
     * Button sequence for the memory game, 6 entries normally and 12 in hard mode; the player must
     * repeat its first sequenceLength entries.
     */
    private static byte[] pattern;
    private static int sequenceLength;
    /**
     * -1 means no step has been shown or matched yet in the current pass.
     */
    private static int sequenceIndex;
    private static int stage;
    private static long stageTimer;
    private static int stepTime;
    private static int pointsPerStep;
    private static int round;
    /**
     * Lives for the memory game, starting at 2.
     */
    private static int memoryLives;
    private static SpriteAnimation optionsSprite;
    private static SpriteAnimation checkSprite;
    private static int menuState;
    private static int[] rowDelays;
    private static int reelsLocked = 0;
    /**
     * Symbol index 0..3 each reel must stop on, captured from reelStopIndex when the player locks
     * that reel.
     */
    private static int[] reelTargets;
    private static SpriteAnimation reelSprite;
    private static SpriteAnimation panelSprite;
    private static Image reelStrip;
    /**
     * Per-reel speed in 1/256 pixel per tick, added to reelOffsets every spinning tick.
     */
    private static int[] reelSpeeds;
    /**
     * Per-reel scroll position in 1/256 pixel, kept below the strip height shifted left by 8.
     */
    private static int[] reelOffsets;
    private static long reelTimer;
    private static String reelCaption;
    public static boolean gameEnded;
    public static boolean quitRequested;
    public static boolean withPartner;
    public static boolean autosaveOn;
    public static boolean disabled;
    public static boolean titleDrawn;
    private static boolean actorSwitched = false;
    /**
     * While set, runQueued lets only codes 0 and 39 to 43 through; every other due event stays
     * queued untouched.
     */
    private static boolean autoPlay = false;
    private static String prompt;
    private static int promptTimer;
    private static int actionStep;
    private static boolean autoMode;
    private static boolean introPending;
    private static boolean branchTaken = false;
    public static boolean dismissed;
    /**
     * Starting at -1 makes the first bubble always restart the text scroll phases.
     */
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
    public static int mapBlinkFrame = 0;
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
    /**
     * Sized by loadMapStep to hold every GameData.players entry; sortActors orders its first actorCount
     * entries by descending posY.
     */
    public static GameData[] actors;
    public static int actorCount;
    /**
     * Indexed [row][column]; -1 marks an empty cell, and any other value is the index in mapSprites
     * of the sprite covering that cell.
     */
    public static byte[][] collisionGrid;
    public static byte[][] spriteTypes;
    public static byte[][] spriteData2;
    /**
     * One SpriteAnimation per map obstacle, in file order; sprite i gets layer (i << 4) + 16, so sprite 2
     * draws at layer 48.
     */
    public static SpriteAnimation[] mapSprites;
    /**
     * Built by selectInteraction: byte 0 is an action type (0 for an actor), byte 1 is 0 for an
     * actor target or 1 for a sprite target, byte 2 is the actor kind or the sprite index, and the
     * script arguments follow.
     */
    /**
     * Bubble description: byte 0 is the type, byte 1 chooses slot-anchored (0) or actor-anchored,
     * byte 2 the slot or actor, byte 3 a string index; null means no bubble.
     */
    public static byte[] levelScript;
    public static int mapCols;
    public static int mapRows;
    public static int baseX;
    public static int baseY;
    public static int activeIndex;
    public static byte[] mapData;
    public static int readPos;
    public static boolean spawnPreset;
    public static boolean layoutDirty;
    public static int pendingAction;
    /**
     * Bit i set means slot i (0 or 1) is taken; managed only by allocateSlot and freeSlot.
     */
    public static int slotMask;
    private static boolean alertShown;
    /**
     * Pairs of (column offset, row offset) that selectInteraction tries in order around a tapped
     * cell; the first matching sprite wins.
     */
    public static byte[] neighbourOffsets;
    /**
     * Colour for each frame surface; a non-null entry at the same index in frameImages is drawn
     * instead.
     */
    private static int[] frameColors;
    private static Image[] frameImages;
    public static Calendar calendar;
    public static Date currentDate;
    /**
     * Current game time in milliseconds; setTimeOfDay, setDate and addTime keep it equal to
     * currentDate, and timeAt measures offsets from it.
     */
    /**
     * The time value queued events are compared with: an event fires only once deadline reaches
     * its queuedTimes entry, and addStep stamps each new step with it.
     */
    public static long deadline;
    /**
     * Scratch calendar for getCalendarField, so reading some other time never changes calendar.
     */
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
  /**
   * Per-slot bit flags for resourceCache, read and written only by the resource methods below.
   */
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
        queuedEvents = new short[80][];
        queuedTimes = new long[80];
        doneFlags = new byte[42];
        barValues = new short[5];
        barPeaks = new short[5];
        effectMultiplier = 1;
        gameSpeed = 2;
        unlockFlags = new byte[4];
        playerLevels = new byte[9];
        levelPeaks = new byte[9];
        flagValues = new byte[9];
        pendingTargets = new short[40];
        pendingArgs = new short[40];
        pendingData = new short[40][];
        pendingSize = 0;
        frameTable = new short[][] {
            { 58, 2, 18, 4, 12, 0 }, { 65, 3, 19, 6, 16, 0 }, { 72, 3, 20, 3, 9, 0 }, { 79, 2, 21, 3, 8, 0 },
            { 86, 0, 22, 2, 5, 0 }, { 93, 1, 23, 2, 6, 0 }, { 100, 0, 24, 2, 4, 0 }, { 107, 1, 24, 4, 10, 0 }
        };
        // Three tables of four triples each. The second and third tables differ only in the first
        // value of their last triple.
        animTable = new short[][][] {
            { { 0, 7, 1 }, { 6, 3, 2 }, { 1, 4, 7 }, { 3, 6, 5 } },
            { { 3, 2, 5 }, { 1, 4, 0 }, { 5, 6, 2 }, { 4, 0, 7 } },
            { { 3, 2, 5 }, { 1, 4, 0 }, { 5, 6, 2 }, { 2, 0, 7 } }
        };
        entryRecords = new short[30][];
        entryStates = new short[30][4];
        entryDates = new long[30];
    }

    /**
     * Unpacks a key in which bits 16 and up select the category row and the low 16 bits select the
     * string; for example (7L << 16) | 3 reads localeStrings[7][3]. Any failure, such as strings
     * not loaded, a skipped category or an index out of range, is logged with both numbers and
     * answered with an empty string instead of an exception.
     */
    public static final String getLocaleString(long arg) {
        int categoryIndex = (int) (arg >> 16);
        int stringIndex = (int) (arg & 0xffff);

        try {
            return localeStrings[categoryIndex][stringIndex];
        } catch (Exception e) {
            System.out.println("P: " + categoryIndex + " S: " + stringIndex);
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
                dataStream.close();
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
        initResourceCache();
        SpriteSheet.loadPack(4);
        loadGameData();
        pushScreenById(0);
    }

    // ======================================================================
    // Sound system
    // ======================================================================

    private final byte[] getSoundData(int index) {
        // Returns the stored array itself rather than a copy. The index must be within the entries
        // loadSounds created, or this throws before createPlayer's try begins.
        return soundClips[index];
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
            if (soundClips[index][8] == 87 && soundClips[index][9] == 65 && soundClips[index][10] == 86) {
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
        // state (400) makes the call return without playing. When none is started, the flag is
        // cleared.
        for (int idx = 0; idx < musicPlayers.length; idx++) {
            if (musicPlayers[idx] != null && !force && needsRedraw) {
                if (musicPlayers[idx].getState() == 400) {
                    return;
                }
            }
        }
        if (!force) {
            needsRedraw = false;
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
        // Reads the entry id list from sheet 177, then loads each entry's bytes into soundClips
        // and builds its player at the same index, so both arrays line up with the id list. A
        // failed realize is ignored. A null player from createPlayer also throws at realize and is
        // ignored, which leaves that slot null for playSound to skip.
        SpriteSheet sheet = SpriteSheet.open(177);

        int[] data = sheet.entryIds;
        soundClips = new byte[data.length][];
        musicPlayers = new Player[data.length];

        for (int i = 0; i < soundClips.length; i++) {
            sheet = SpriteSheet.open(data[i]);
            sheet.load();
            soundClips[i] = sheet.data;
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
        keyReadIndex = keyWriteIndex;
        keyState = 0;
        previousKeys = 0;
        keyRepeatCountdown = 0;
    }

    public static final void queueKeyEvent(int keyFlag, int state) {
        // Appends one event to the ring. If the ring is full the whole queue is cleared and this
        // event is dropped too; with keyWriteIndex 15 and keyReadIndex 0, (15 + 1) & 15 is 0, so the queue is
        // cleared. The full check runs before the flag check, so even an unmapped key clears a
        // full ring.
        keyRepeatCountdown = 0;

        if ((keyWriteIndex + 1 & 15) == keyReadIndex) {
            clearKeyQueue();
            return;
        }

        // Flags of 0, which is what unmapped keys give, and flags at or above 0x1000000 are
        // ignored. This keeps bit 31 free for the press state.
        if (keyFlag <= 0 || keyFlag >= 0x1000000) {
            return;
        }

        keyEvents[keyWriteIndex] = state << 31 | keyFlag;
        keyWriteIndex = keyWriteIndex + 1 & 15;
        // A release of any key sets this to 0, which stops the repeat even when a different key is
        // still held.
        repeatKey = state == 1 ? keyFlag : 0;
    }

    public static final void processKeys(boolean force) {
        // Drains all queued events into one toggle mask and applies it to keyState at the end, so
        // previousKeys and keyState differ by exactly this pass's changes. With force true, every
        // event is applied in order, even one touching a key already changed in this pass.
        int mask = 0;
        int blocked = 0;
        int spare = 0;

        while (keyReadIndex != keyWriteIndex && blocked == 0) {
            int state = keyEvents[keyReadIndex] >>> 31;
            int bit = keyEvents[keyReadIndex] & 0x7FFFFFFF;

            // Without force, a key already changed once in this pass is handled apart. A second
            // press is applied only if the key currently reads as up. A release is passed over
            // when the same release comes again later in the queue; otherwise draining stops, so
            // the release is applied in the next pass and the press is seen for one pass.
            if ((mask & bit) != 0 && !force) {
                int scan;

                if (state == 1) {
                    if (((keyState ^ mask) & bit) == 0) {
                        mask ^= bit;
                    }
                    keyReadIndex = keyReadIndex + 1 & 15;
                    continue;
                }

                for (scan = keyReadIndex + 1 & 15; scan != keyWriteIndex && keyEvents[scan] != keyEvents[keyReadIndex]; scan = scan + 1 & 15) {
                    // scan
                }

                if (scan == keyWriteIndex) {
                    blocked = 1;
                } else {
                    keyReadIndex = keyReadIndex + 1 & 15;
                }
                continue;
            }

            // Makes the key's bit in keyState ^ mask match the event. For example, if key '2'
            // (flag 4) is up with no pending change, a press gives 0 != 4, so mask gets bit 4 and
            // keyState gains it at the end. A press for a key already down changes nothing.
            if (((keyState ^ mask) & bit) != (state == 1 ? bit : 0)) {
                mask ^= bit;
            }

            keyReadIndex = keyReadIndex + 1 & 15;
        }

        previousKeys = keyState;
        keyState ^= mask;

        // Repeat pulse for the key in repeatKey. The pass where that key first goes down sets
        // repeatPulse and starts a wait of 500 units of frameDelta, after which the pulse fires
        // every 100 units while the key is held. With frameDelta 50, the pulse fires again 10
        // passes after the press and then on every second pass.
        if ((keyState & ~previousKeys & repeatKey) != 0) {
            keyRepeatCountdown = 500;
            repeatPulse = true;
        } else if ((keyState & repeatKey) != 0 && keyRepeatCountdown <= 0) {
            keyRepeatCountdown = 100;
            repeatPulse = true;
        } else {
            repeatPulse = false;
        }

        keyRepeatCountdown -= frameDelta;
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

    // ==============================================================================================
    /*
     * Holds the game's shared static state and builds each isometric room. loadMapStep parses a packed
     * map resource over successive calls: it draws the room frame into an offscreen image, creates one
     * SpriteAnimation per obstacle and writes each sprite's index into collisionGrid. pixelToCell, isCellFree,
     * findFloorLevel and selectInteraction read that grid to turn screen points into cells, test
     * whether a cell is free, pick draw layers and build levelScript from a tap. layoutActors re-sorts
     * the actors and gives each one a layer relative to the sprites. Static helpers run the game clock
     * through calendar, deadline and currentDate and format it for display, and lookupSin serves sine
     * and cosine in degrees from a quarter-wave table.
     */
    private static String[][] texts;
    private static String[] textFilePrefixes = {"Basics_", "Bio_", "CharacterInfo_", "Credits", "Help_", "LocationInfo_",
            "MiniGame_Instructions_", "NewGame_", "SmsMessageTemplates_", "TextMapping_"};
    private static boolean ready;
    public static int mode;
    public static int subMode;
    /**
     * Highlighted entry of whichever menu is open. lastDrawnSelection holds the entry last
     * painted, and -1 forces the next paint to redraw the highlight.
     */
    /**
     * Cursor into the menu on top of the `menuStack` stack; the same index picks the entry that is
     * scored, drawn at the top of the wheel and tested by isBlocked.
     */
    public static int selection;
    private static int lineCount;
    private static String[] lines;
    private static long lastTick;
    private static long[] timers;
    public static int frame = 0;
    public static int keys;
    public static boolean paused = false;
    public static String[] labels;
    public static int[][][] layouts;
    public static byte[] flagsData;
    public static long startTime;
    private static int loadCounter;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static String message;
    public static short[] indexTable;
    public static short[] offsetTable;
    public static short[][] pairTable;
    public static short[][] rangeTable;
    private static int scrollTarget = 0;
    private static short textSpeed;
    public Image bufferImage;
    public static int spawnRow;
    private static SpriteAnimation smallFont;

    // Loads the map one step at a time; returns true once loading has finished.
    private final boolean loadMapStep(int index, int step) {
        int i;
        // Step 0 reads the header: unsigned bytes for columns, rows and the screen origin, then
        // two bytes that normally set spawnRow and spawnColumn.
        if (step == 0) {
            activeIndex = index;
            slotMask = 0;
            // The resource is opened, copied into mapData and closed at once; every later step
            // parses that byte array through readPos.
            lockResource(resourceIds[index]);
            reclaimResources();
            mapData = (byte[]) getCachedBytes(resourceIds[index]);
            unlockResource(resourceIds[index]);
            readPos = 0;
            mapCols = mapData[readPos++] & 255;
            mapRows = mapData[readPos++] & 255;
            baseX = mapData[readPos++] & 255;
            baseY = mapData[readPos++] & 255;
            // A dismissed or skipped load fixes both values at 5 and steps over the two bytes;
            // skipNextLoad is cleared here, so it affects one load only.
            if (dismissed || skipNextLoad) {
                spawnRow = 5;
                spawnColumn = 5;
                readPos += 2;
                skipNextLoad = false;
            } else {
                // spawnPreset keeps the previous values for this one load; it is cleared on every
                // load that is not skipped.
                if (!spawnPreset) {
                    spawnRow = mapData[readPos++] & 255;
                    spawnColumn = mapData[readPos++] & 255;
                } else {
                    readPos += 2;
                }
                spawnPreset = false;
            }
        } else if (step == 1) {
            // Three frame surfaces, each a marker byte plus a four-byte value: marker 0 makes the
            // value a colour, otherwise it goes to loadImage. readPos moves 4 either way, so each
            // entry takes 5 bytes.
            for (i = 0; i < 3; i++) {
                byte v;
                if ((v = (byte) readUnsignedByte(mapData, readPos++)) == 0) {
                    frameColors[i] = readInt(mapData, readPos);
                    frameImages[i] = null;
                } else {
                    frameImages[i] = loadImage(readInt(mapData, readPos));
                }
                readPos += 4;
            }
            // Every cell is set to -1 before any sprite is read, because the sprite steps only
            // write the cells they cover.
            collisionGrid = new byte[mapRows][mapCols];
            for (i = 0; i < collisionGrid.length; i++) {
                for (int j = 0; j < collisionGrid[i].length; j++) {
                    collisionGrid[i][j] = (byte) -1;
                }
            }
        } else if (step == 2) {
            // The y offset makes y + 6 + 64 + 2, the floor top used by drawFrame, land on baseY.
            // The sprite count read next decides how many sprite steps follow.
            drawFrame(offscreenGraphics, baseX, baseY - 64 - 2 - 6, mapRows, mapCols);
            mapSprites = new SpriteAnimation[readUnsignedByte(mapData, readPos++)];
        } else if (step >= 3 && step < 3 + mapSprites.length) {
            i = step - 3;
            mapSprites[i] = new SpriteAnimation();
            SpriteAnimation la;
            readPos = (la = mapSprites[i]).readFrom(mapData, readPos);
            la.layer = (i << 4) + 16;
            // A nonzero byte paints a frame id into the offscreen image and sets flag 512; the
            // value 1 also sets flag 1 and resets the sprite.
            byte v = mapData[readPos++];
            la.setFlag(512, v != (byte) 0);
            if (v != (byte) 0) {
                int id = mapData[readPos++] & 255;
                la.paintFrame(offscreenGraphics, id, la.posX, la.posY, (la.hasFlag(32) ? 1 : 0) + (la.hasFlag(64) ? 2 : 0));
                if (v == (byte) 1) {
                    la.setFlag(1, true);
                    la.release();
                }
            }
            la.auxX = mapData[readPos++];
            la.auxY = mapData[readPos++];
            la.auxValue = mapData[readPos++];
            v = mapData[readPos++];
            // Optional script: a type byte and scriptArgCounts[type] argument bytes, stored with the type
            // at index 0 and the arguments after it.
            if (v != (byte) 0) {
                int type = mapData[readPos++];
                byte[] buf;
                (buf = new byte[1 + scriptArgCounts[type]])[0] = (byte) type;
                for (int k = 1; k < buf.length; k++) {
                    buf[k] = mapData[readPos++];
                }
                la.scriptData = buf;
            }
            // Flag 256 makes this sprite's cells count as blocked in isCellFree.
            la.setFlag(256, readUnsignedByte(mapData, readPos++) != 0);
            la.cellBounds = new byte[4];
            la.cellBounds[0] = mapData[readPos++];
            la.cellBounds[1] = mapData[readPos++];
            la.cellBounds[2] = mapData[readPos++];
            la.cellBounds[3] = mapData[readPos++];
            // bounds gives column, row, width and height in cells. Every covered cell takes this
            // sprite's index, so where sprites overlap the later one wins.
            int tx = la.cellBounds[0] & 255;
            int ty = la.cellBounds[1] & 255;
            int tw = la.cellBounds[2] & 255;
            int th = la.cellBounds[3] & 255;
            for (int y = 0; y < th; y++) {
                for (int x = 0; x < tw; x++) {
                    collisionGrid[ty + y][tx + x] = (byte) i;
                }
            }
        } else {
            // Final step: a count v of entries, each a length byte b, one type byte and b * 3 data
            // bytes, stored in spriteTypes and spriteData2.
            byte v;
            spriteData2 = new byte[v = (byte) readUnsignedByte(mapData, readPos++)][];
            spriteTypes = new byte[v][1];
            for (int i3 = 0; i3 < v; i3++) {
                byte b = (byte) readUnsignedByte(mapData, readPos++);
                for (int i5 = 0; i5 < 1; i5++) {
                    spriteTypes[i3][i5] = (byte) readUnsignedByte(mapData, readPos++);
                }
                spriteData2[i3] = new byte[b * 3];
                for (int j2 = 0; j2 < spriteData2[i3].length; j2++) {
                    spriteData2[i3][j2] = (byte) readUnsignedByte(mapData, readPos++);
                }
            }
            unlockResource(resourceIds[index]);
            reclaimResources();
            // Each non-player actor gets behaviour i % v, so with v = 3 actors 0 to 5 get 0, 1, 2,
            // 0, 1, 2; when v is 0 no behaviour is assigned.
            actors = new GameData[GameData.players.length];
            for (int i6 = 0; i6 < GameData.players.length; i6++) {
                GameData ld = GameData.players[i6];
                if (v > 0 && GameData.players[GameData.playerIndex] != ld) {
                    ld.setSlot(i6 % v);
                }
            }
            // Forces the next layoutActors pass and lets it play the per-map sound again.
            layoutDirty = true;
            alertShown = false;
            actorSwitched = false;
            for (int i7 = 0; i7 < GameData.players.length; i7++) {
                GameData.players[i7].depth = 0;
                GameData.players[i7].enterState(2);
            }
            if (withPartner) {
                displayHost.setFlag(256, true);
                displayHost.updateSprite();
            }
            // Dropping mapData releases the raw resource; only this branch returns true.
            mapData = null;
            return true;
        }
        return false;
    }

    /**
     * Undoes loadMapStep: each obstacle sprite is reset and its slot nulled, the sprite tables and
     * levelScript are dropped, and every actor except the player is released.
     */
    private final void releaseSprites() {
        int i;
        if (mapSprites != null) {
            for (i = 0; i < mapSprites.length; i++) {
                if (mapSprites[i] != null) {
                    mapSprites[i].release();
                }
                mapSprites[i] = null;
            }
        }
        mapSprites = null;
        spriteTypes = null;
        spriteData2 = null;
        for (i = 0; i < GameData.players.length; i++) {
            GameData ld;
            if ((ld = GameData.players[i]) != GameData.players[GameData.playerIndex]) {
                ld.releaseStates();
            }
        }
        levelScript = null;
    }

    private final void layoutActors() {
        int i;
        int old;
        int layer;
        // Queued work runs and actors are re-sorted by posY before any layer is given out.
        runAllQueued();
        sortActors();
        for (i = 0; i < mapSprites.length; i++) {
            SpriteAnimation la;
            if ((la = mapSprites[i]) != null && !la.hasFlag(512)) {
                la.addToLayer(0);
            }
        }
        // The running layer starts one above the slot past the last sprite: with 4 sprites, (5 <<
        // 4) + 16 + 1 = 97.
        layer = (mapSprites.length + 1 << 4) + 16 + 1;
        old = 0;
        for (i = 0; i < actorCount; i++) {
            GameData actor;
            // y is the actor's floor layer minus 1 minus its sorted position; if the running layer
            // is below y, the actor takes layer - 1 instead, so layers never rise down the list.
            // Example with 4 sprites: floor 48 gives actor 0 layer 47, and actor 1 on floor 96
            // gets y = 94 but is held at 46.
            int y = findFloorLevel((actor = actors[i]).posX, 2 + actor.posY) - 1 - i;
            actor.activeState.layer = layer < y ? layer - 1 : y;
            layer = actor.activeState.layer;
            // While the player acts, the type in levelScript[0] lifts it above nearby layers, and
            // the lift also raises the running layer for later actors; type 11 drops the player to
            // layer 0 and leaves the running layer as it was.
            if (actor == GameData.players[GameData.playerIndex] && actor.isActive()) {
                switch (levelScript[0]) {
                    case 0:
                        if (finished) {
                            actor.activeState.layer++;
                            layer++;
                        }
                        break;
                    case 3:
                        actor.activeState.layer += withPartner ? 5 : 1;
                        layer += withPartner ? 5 : 1;
                        break;
                    case 5:
                    case 14:
                    case 15:
                    case 19:
                        actor.activeState.layer += 25;
                        layer += 25;
                        break;
                    case 11:
                        actor.activeState.layer = 0;
                        break;
                    case 20:
                    case 24:
                    case 25:
                        actor.activeState.layer += 20;
                        layer += 20;
                        break;
                }
            }
            actor.activeState.addToLayer(0);
        }
        layoutDirty = false;
        // Runs once per load. When withPartner is off and gameStarted is set, it plays a sound chosen by
        // the map index, with musicOn held true during the call and then restored; index 1 plays
        // nothing.
        if (!alertShown) {
            alertShown = true;
            if (!withPartner && gameStarted) {
                boolean wasMusic = musicOn;
                musicOn = true;
                switch (activeIndex) {
                    case 0:
                        playSound(14, true);
                        break;
                    case 2:
                        playSound(15, true);
                        break;
                    case 3:
                        playSound(16, true);
                        break;
                    case 4:
                        playSound(18, true);
                        break;
                    case 5:
                        playSound(17, true);
                        break;
                    case 6:
                        playSound(19, true);
                        break;
                }
                musicOn = wasMusic;
            }
        }
    }

    // Collects the actors and sorts them by descending posY.
    public static final void sortActors() {
        // actorCount is zeroed before the updateSprite pass; the selection sort then orders only
        // the first actorCount entries, largest posY first.
        actorCount = 0;
        for (int i = 0; i < GameData.players.length; i++) {
            GameData.players[i].updateSprite();
        }
        for (int ii = 0; ii < actorCount; ii++) {
            int maxYIndex = ii;
            for (int i = ii + 1; i < actorCount; i++) {
                if (actors[i].posY > actors[maxYIndex].posY) {
                    maxYIndex = i;
                }
            }
            GameData ld = actors[ii];
            actors[ii] = actors[maxYIndex];
            actors[maxYIndex] = ld;
        }
    }

    // Converts screen coordinates to an isometric map cell: row in the high byte, column in the low byte.
    public static final int pixelToCell(int x, int y) {
        // Fixed point with 8 fraction bits: u = dx / 8, v = dy / 4, row = (v - u) / 2, column = (u
        // + v) / 2, each floored by arithmetic shifts. Example: 8 px right and 4 px down gives row
        // 0, column 1, returned as 1; 8 px straight down gives row 1, column 1, returned as 257.
        int dx = x - baseX << 8;
        int dy = y - baseY << 8;
        int u = dx >> 3;
        int v = dy >> 2;
        return v - u >> 1 >> 8 << 8 | u + v >> 1 >> 8;
    }

    public static final boolean isCellFree(int gx, int gy) {
        // gx is the row and gy the column; any cell outside the grid counts as blocked.
        if (gx < 0 || gx >= mapRows || gy < 0 || gy >= mapCols) {
            return false;
        }
        if (collisionGrid[gx][gy] == (byte) -1) {
            return true;
        }
        return !mapSprites[collisionGrid[gx][gy]].hasFlag(256);
    }

    public static final boolean isPixelFree(int x, int y) {
        // Points off the 240 by 320 screen count as blocked before any cell is worked out.
        if (x >= 240 || y >= 320 || x < 0 || y < 0) {
            return false;
        }
        int v = pixelToCell(x, y);
        return isCellFree(v >> 8, v & 255);
    }

    public static final int findFloorLevel(int x, int y) {
        int i;
        byte va;
        byte vb;
        byte v;
        int packedCell = pixelToCell(x, y);
        int tx = packedCell >> 8;
        int b = packedCell & 255;
        byte bl = (byte) -1;
        // Walks diagonally from the point's cell, one row and one column at a time, up to four
        // steps, and stops at the first step that yields a sprite. Each step looks at the cell,
        // the cell one row back and the cell one column back, keeps the largest index, and
        // discards it if that sprite lacks flag 256 or has flag 512.
        for (i = 0; i < 4 && bl == (byte) -1; i++) {
            tx++;
            b++;
            va = (byte) -1;
            if (tx >= 0 && tx < mapRows && b >= 0 && b < mapCols) {
                va = collisionGrid[tx][b];
            }
            if (va != (byte) -1 && (mapSprites[va].hasFlag(512) || !mapSprites[va].hasFlag(256))) {
                va = (byte) -1;
            }
            vb = (byte) -1;
            if (tx - 1 >= 0 && tx - 1 < mapRows && b >= 0 && b < mapCols) {
                vb = collisionGrid[tx - 1][b];
            }
            v = va < vb ? vb : va;
            if (v != (byte) -1 && (mapSprites[v].hasFlag(512) || !mapSprites[v].hasFlag(256))) {
                v = (byte) -1;
            }
            byte vl = (byte) -1;
            if (tx >= 0 && tx < mapRows && (b - 1) >= 0 && (b - 1) < mapCols) {
                vl = collisionGrid[tx][b - 1];
            }
            bl = v < vl ? vl : v;
            if (bl != (byte) -1 && (mapSprites[bl].hasFlag(512) || !mapSprites[bl].hasFlag(256))) {
                bl = (byte) -1;
            }
        }
        // The result uses the sprite layer scale (index << 4) + 16; with no sprite found it is the
        // slot past the last sprite, such as 96 for 4 sprites.
        if (bl == (byte) -1) {
            return (mapSprites.length + 1 << 4) + 16;
        }
        return (bl << 4) + 16;
    }

    public static final void selectInteraction(int x, int y) {
        boolean found = false;
        int packedCell = pixelToCell(x, y);
        int tx = packedCell >> 8;
        int ly = packedCell & 255;
        // levelScript is cleared first, so a tap near nothing leaves it null.
        levelScript = null;
        // The first non-player actor with flag 2 within two rows and two columns of the tapped
        // cell becomes the target, with flag 4 set and flag 128 cleared. Actors checked before it
        // lose flag 4; later ones are not touched.
        for (int p = 0; p < GameData.players.length; p++) {
            GameData actor;
            if ((actor = GameData.players[p]) != GameData.players[GameData.playerIndex] && actor.hasFlag(2)) {
                int actorCell = pixelToCell(actor.posX, actor.posY);
                int x2 = actorCell >> 8;
                int y2 = actorCell & 255;
                if (Math.abs(ly - y2) <= 2 && Math.abs(tx - x2) <= 2) {
                    levelScript = new byte[]{(byte) 0, (byte) 0, (byte) actor.actorId};
                    actor.setFlag(4, true);
                    actor.setFlag(128, false);
                    found = true;
                    break;
                }
                actor.setFlag(4, false);
            }
        }
        // A scripted sprite next to the cell then takes over. If an actor was already found, only
        // a sprite of category 4 can do so.
        for (int i = 0; i < neighbourOffsets.length; i += 2) {
            int x3 = ly + neighbourOffsets[i];
            int y3;
            byte index;
            SpriteAnimation o;
            if ((y3 = tx + neighbourOffsets[i + 1]) >= 0 && y3 < mapRows && x3 >= 0 && x3 < mapCols
                    && (index = collisionGrid[y3][x3]) != -1
                    && (o = mapSprites[index]).scriptData != null && (found && o.auxX == 4 || !found)) {
                byte[] buf = o.scriptData;
                // The stored [type, args] becomes [type, 1, sprite index, args], copying
                // scriptArgCounts[type] argument bytes after the three header bytes.
                byte[] scriptCopy = new byte[scriptArgCounts[buf[0]] + 3];
                scriptCopy[0] = buf[0];
                scriptCopy[1] = (byte) 1;
                scriptCopy[2] = index;
                System.arraycopy(buf, 1, scriptCopy, 3, scriptCopy.length - 3);
                levelScript = scriptCopy;
                return;
            }
        }
    }

    /**
     * Sets or clears flag 32 on exactly the actors selectInteraction can target, those with flag
     * 2.
     */
    public static final void setActorsHighlighted(boolean b) {
        for (int i = 0; i < GameData.players.length; i++) {
            if (GameData.players[i].hasFlag(2)) {
                GameData.players[i].setFlag(32, b);
            }
        }
    }

    /**
     * Draws a staircase of 2 px columns of height h across size px, each column one pixel off from
     * the last. Example with size 6: mirror puts columns at x, x+2 and x+4 with tops at y, y+1 and
     * y+2; otherwise at x-4, x-2 and x with tops at y+2, y+1 and y, so both halves meet at (x, y).
     * shade reverses the slope.
     */
    private static final void drawGradientBar(Graphics g, int color, int h, int x, int y, int size, boolean mirror, boolean shade) {
        int dir = shade ? -1 : 1;
        int startX = mirror ? x : x - size + 2;
        int endX = mirror ? x + size : x + 2;
        if (!mirror) {
            y += (size >> 1) - 1;
            dir = -dir;
        }
        g.setColor(color);
        for (int i = startX; i < endX; i += 2) {
            g.fillRect(i, y, 2, h);
            y += dir;
        }
    }

    /**
     * Image form of drawGradientBar: each column is one image wide and shifts by half a width.
     * Tiles repeat down to y + h at height - width / 2 + 1 px apart, and the clip is narrowed to
     * the bar's span, then restored.
     */
    private static final void drawTiledImageBar(Graphics g, Image img, int h, int x, int y, int size, boolean mirror, boolean shade) {
        int startX = mirror ? x : x - size + 2;
        int endX = mirror ? x + size : x + 2;
        int step = img.getWidth();
        int srcY = img.getHeight() - step / 2 + 1;
        int dir = (shade ? -step : step) / 2;
        if (!mirror) {
            y += (size >> 1) - (step >> 1);
            dir = -dir;
        }
        saveClip(g);
        g.setClip(startX, 0, size, 320);
        for (int i = startX; i < endX; i += step) {
            int endY = y + h;
            for (int i2 = y; i2 < endY; i2 += srcY) {
                g.drawImage(img, i, i2, 0);
            }
            y += dir;
        }
        restoreClip(g);
    }

    /**
     * Repeats img in a grid from (x, y) until w by h is covered; the last row and column are drawn
     * whole and may spill past the area.
     */
    public static final void drawTiledImage(Graphics g, Image img, int x, int y, int w, int h) {
        int stepX = img.getWidth();
        int stepY = img.getHeight();
        int y2 = y + h;
        for (int i = y; i < y2; i += stepY) {
            int x2 = x + w;
            for (int i2 = x; i2 < x2; i2 += stepX) {
                g.drawImage(img, i2, i, 0);
            }
        }
    }

    /**
     * w and h are cell counts at 8 px of half-width each, so 10 rows give w2 = 80. After the clear
     * and the background it draws the floor, with its top at y + 72, then edges, rims, 64 px
     * walls, seams and end posts, each piece over the ones before it.
     */
    private static final void drawFrame(Graphics g, int x, int y, int w, int h) {
        int w2 = (w * 16) / 2;
        int h2 = (h * 16) / 2;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(instance.backgroundImage, 0, 0, 0);
        if (frameImages[0] != null) {
            drawTiledImage(g, frameImages[0], x - w2, (y + 6) + 64 + 2, w2 + h2, (w2 + h2) / 2);
        } else {
            drawColorBar(g, frameColors[0], x, y, w2, h2);
        }
        drawGradientBar(g, 0, h2, (x - w2) - 6, ((y + 6) + 64) + (w2 / 2), (6 + h2) + 0, true, false);
        drawGradientBar(g, 0, w2, ((x + h2) + 6) - 2, ((y + 6) + 64) + (h2 / 2), (6 + w2) + 0, false, false);
        drawGradientBar(g, frameColors[4], 6, x, y, h2 + 6, true, false);
        drawGradientBar(g, frameColors[4], 6, x - 2, y, w2 + 6, false, false);
        if (frameImages[2] != null) {
            drawTiledImageBar(g, frameImages[2], 64, x, y + 6, h2, true, false);
        } else {
            drawSideBar(g, frameColors[2], x, y, h2, true);
        }
        if (frameImages[1] != null) {
            drawTiledImageBar(g, frameImages[1], 64, x - 2, y + 6, w2, false, false);
        } else {
            drawSideBar(g, frameColors[1], x, y, w2, false);
        }
        drawGradientBar(g, 8421504, 2, x, (y + 6) + 64, h2, true, false);
        drawGradientBar(g, 4210752, 2, x - 2, (y + 6) + 64, w2, false, false);
        drawGradientBar(g, 8421504, 6, (x - w2) - 6, ((y + 6) + 64) + (w2 / 2), (6 + h2) + 0, true, false);
        drawGradientBar(g, 4210752, 6, ((x + h2) + 6) - 2, ((y + 6) + 64) + (h2 / 2), (6 + w2) + 0, false, false);
        drawGradientBar(g, frameColors[4], 66, (x - w2) - 6, (y + 4) + (w2 / 2), 6, true, false);
        drawGradientBar(g, frameColors[4], 66, (x + h2) - 0, (y + 6) + (h2 / 2), 6, true, true);
    }

    private static final void drawColorBar(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        // Fills the bounding box of the floor diamond, w + h wide and half as tall, from the same
        // top, y + 72, that the tiled floor uses.
        g.fillRect((x - w) + 0, y + (42 + 30), w + h, (w + h) / 2);
    }

    private static final void drawSideBar(Graphics g, int color, int x, int y, int h, boolean right) {
        // A wall is a 64 px staircase starting 6 px below y, running right from x when right is
        // true and left from x - 2 otherwise, as the wall images are placed.
        drawGradientBar(g, color, 64, right ? x : x - 2, y + 6, h, right, false);
    }

    public static final void setStartDate() {
        // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH; setTimeOfDay then sets noon
        // and brings currentDate and deadline in line.
        calendar.set(1, 2004);
        calendar.set(2, 6);
        calendar.set(5, 1);
        setTimeOfDay((short) 12, (short) 0);
    }

    public static final void setDate(int days, int hour, int min) {
        // The new time is an offset from the present deadline, and it becomes the new deadline.
        currentDate.setTime(timeAt(days, hour, min));
        calendar.setTime(currentDate);
        deadline = currentDate.getTime();
    }

    public static final void addTime(int days, int hour, int min, int sec) {
        // Advances the clock from deadline by days, hours, minutes and seconds, then brings
        // calendar and deadline in line.
        currentDate.setTime(deadline + ((((((days * 24) + hour) * 60) + min) * 60) + sec) * 1000L);
        calendar.setTime(currentDate);
        deadline = currentDate.getTime();
    }

    public static final long toMillis(int days, int hour, int min) {
        // Negative parts subtract: toMillis(0, -5, -30) is -19800000.
        return ((((((long) days) * 24) + hour) * 60) + min) * 60 * 1000;
    }

    public static final long timeAt(int days, int hour, int min) {
        return deadline + toMillis(days, hour, min);
    }

    public static final int getCalendarField(long time, int field) {
        // time 0 means now and reads calendar; any other value goes through tmpCalendar. Field
        // numbers are java.util.Calendar constants.
        if (time != 0) {
            tmpDate.setTime(time);
            tmpCalendar.setTime(tmpDate);
            return tmpCalendar.get(field);
        }
        return calendar.get(field);
    }

    public static final String formatDate(long time) {
        // DAY_OF_WEEK (7) starts at 1, hence the - 1 into dayNames; MONTH (2) starts at 0 and
        // indexes monthNames directly.
        return new StringBuffer().append(dayNames[getCalendarField(time, 7) - 1]).append(" ").append(monthNames[getCalendarField(time, 2)]).append(" ").append(getCalendarField(time, 5)).toString();
    }

    public static final String formatTime(long time) {
        // Field 10 is HOUR, the 12-hour value, so 14:05 shows as 02:05.
        return new StringBuffer().append(padNumber(getCalendarField(time, 10), 2)).append(":").append(padNumber(getCalendarField(time, 12), 2)).toString();
    }

    public static final String formatMonthDay(long time) {
        // MONTH starts at 0, so the 5th day of the first month reads 01/05.
        return new StringBuffer().append(padNumber(getCalendarField(time, 2) + 1, 2)).append("/").append(padNumber(getCalendarField(time, 5), 2)).toString();
    }

    public static final long timeForHourMinute(int daysFromNow, int hour, int minute) {
        // Moves from the current hour and minute to the requested ones: at 14:30, arguments (1, 9,
        // 0) add one day and -5 h 30 min, giving 09:00 the next day.
        return timeAt(daysFromNow, 0, 0) + toMillis(0, hour - getCalendarField(0, 11), minute - getCalendarField(0, 12));
    }

    public static final int currentMinutes() {
        // Minutes since midnight: 14:30 gives 870.
        return (getCalendarField(0, 11) * 60) + getCalendarField(0, 12);
    }

    private static final String padNumber(int n, int len) {
        // Twelve zeros go in front and only the last len characters stay: (7, 2) gives 07 and
        // (123, 2) is cut to 23.
        padBuffer.setLength(0);
        padBuffer.append("000000000000");
        padBuffer.append(n);
        padBuffer.delete(0, padBuffer.length() - len);
        return padBuffer.toString();
    }

    public static final int randomRange(int range) {
        // The remainder lies within range - 1 of zero, so the result runs from 1 to range, e.g. 1
        // to 6 for range 6; range 0 throws ArithmeticException.
        return Math.abs(random.nextInt() % range) + 1;
    }

    public static final void setTimeOfDay(short hour, short minute) {
        // Seconds and milliseconds are zeroed so the clock sits exactly on the minute before
        // currentDate and deadline are read from it.
        calendar.set(11, hour);
        calendar.set(12, minute);
        calendar.set(13, 0);
        calendar.set(14, 0);
        currentDate = calendar.getTime();
        deadline = currentDate.getTime();
    }

    public final int sin(int a) {
        return lookupSin(a);
    }

    public final int cos(int a) {
        return lookupSin(a + 90);
    }

    private final int lookupSin(int l) {
        // Folds any angle in degrees into 0 to 90, so only sinTable[0..90] is read: whole turns
        // are removed one at a time, angles past 180 are negated and angles past 90 mirrored.
        // Example: 300 becomes -sin(120), then -sin(60), giving -sinTable[60].
        if (l >= 360) {
            return lookupSin(l - 360);
        }
        if (l < 0) {
            return lookupSin(l + 360);
        }
        if (l > 180) {
            return -lookupSin(l - 180);
        }
        if (l > 90) {
            return lookupSin(180 - l);
        }
        return this.sinTable[l];
    }

    private final void drawLabelPanel(String text, int x, int y, int w, int h) {
        // Fills a rounded panel, outlines it one pixel in, draws frame 16 of buttonPanel 8 px in
        // and 15 px down, and puts text 30 px in when it is not null.
        this.graphics.setColor(18568);
        this.graphics.fillRoundRect(x, y, w, h, 19, 19);
        this.graphics.setColor(4812199);
        this.graphics.drawRoundRect(x + 1, y + 1, (w - 3) - 0, (h - 3) - 0, 17, 17);
        buttonPanel.paintFrame(this.graphics, 16, x + 8, y + 15, 0);
        if (text != null) {
            smallFont.drawText(this.graphics, text, x + 30, y + 15, 20, 0);
        }
    }

    // ==============================================================================================
    /*
     * Draws menu panels, lists, buttons, bars and the HUD onto the Graphics held in a field, and keeps
     * game state in static fields that the state methods reset and update. drawMenuBox lays out a
     * framed panel and stores the list origin and row spacing in listX, listY, listWidth and
     * listSpacing, so drawListSelection and drawListWith only line up after it has run. handleInput
     * moves the shared selection index from key bitmasks. initSlots assigns the slot bytes by
     * difficulty and loads costs; resetGameState then clears and refills the per-slot arrays and
     * queues events. setLevel and setBarValue clamp values and keep levelPeaks and barPeaks as running
     * maxima.
     */

    private static int screenCounter = 0;
    public static int pressedKeys;
    public static int heldKeys;
    public static String[] weekdayNames;
    private static byte[] playerBarIndex;
    private static byte[] levelThresholds;
    /**
     * One entry per digit key, indexed by key bit 0 to 9; each string is the cycle of characters
     * that key produces, and a null entry makes the key insert nothing.
     */
    public static String[] keyLabels;
    private static SpriteAnimation hudIcons;
    public static byte[] dataB;
    /**
     * Row drawn as selected by the last drawListItems call; the partial repaint uses it to erase
     * the old highlight.
     */
    private static int listIndex;
    private static int listX;
    private static int listY;
    private static int listWidth;
    private static int listSpacing;
    /**
     * Cycles through 0 to 49, advancing once per drawn row, and is passed to layoutWrappedText
     * with the period 50.
     */
    private static int animFrame;
    private static SpriteAnimation font;
    private static SpriteAnimation blackFont;
    /**
     * Values of the four stat bars. The enter step zeroes indices 0 to 4, so the array must hold
     * at least five entries.
     */
    /**
     * Second value per player, reached through playerBarIndex[player]; levels and thresholds are checked
     * against it together with playerLevels.
     */
    private static short[] barValues;
    private static short[] barPeaks;
    /**
     * Budget that every scored action lowers by its actionCost; isBlocked compares it with costs
     * to lock menu entries.
     */
    private static short funds;
    private static byte[] unlockFlags;
    /**
     * Level of each player, indexed by player; the header shows it against a maximum of 125, and
     * stage 9 needs 125.
     */
    private static byte[] playerLevels;
    private static byte[] levelPeaks;
    private static byte[] flagValues;
    private static byte slotOne;
    private static byte slotTwo;
    private static byte slotThree;
    private static byte slotFour;
    private static byte slotFive;
    private static byte slotSix;
    private static byte slotSeven;
    private static byte slotEight;
    private static byte[] actionRequirements;
    public static byte chosenSlot;
    public static byte mood;
    private static boolean gameOver;
    public static short[][] frameTable;
    public static short[][][] animTable;

    /**
     * The inner white box is inset 7 pixels at each side and 20 from the top, and is 33 shorter
     * than the panel, so its bottom sits 13 pixels above the panel's bottom.
     */
    private final void drawLabelBox(String s, int i, int j, int k, int l) {
        drawLabelPanel(s, i, j, k, l);
        drawOutlineBox(i + 7, j + 20, k - 14, l - 33, false);
    }

    /**
     * The panel is 5 pixels taller than in drawLabelBox, but the inner box keeps the same size, so
     * 18 pixels are left below it.
     */
    private final void drawLabelBoxOffset(String s, int i, int j, int k, int l) {
        drawLabelPanel(s, i, j, k, l + 5);
        drawOutlineBox(i + 7, j + 20, k - 14, l - 33, false);
    }

    /**
     * A width of 0 means text width plus 9, and x of -1 centres the button in 240 pixels; for
     * example, text 60 wide gives k = 69 and i = (240 - 69) / 2 = 85.
     */
    private final void drawButton(String s, boolean highlighted, int i, int j, int k) {
        if(k == 0)
            k = font.measure(s) + 9;
        if(i == -1)
            i = (240 - k) / 2;
        graphics.setColor(highlighted ? 0xf99f02 : 0x99b7cc);
        // The 17-pixel fill starts 6 above j, and the text is anchored at the button's horizontal
        // centre, i + k / 2.
        graphics.fillRect(i, j - 6, k, 17);
        smallFont.drawText(graphics, s, i + (k >> 1), j + 7, 0, 1);
    }

    private final void drawCheckbox(String s, int i, int j, boolean selected, boolean focused) {
        graphics.setColor(0x4888);
        // Selected draws a filled dot inside an 8x8 square, outlined in orange only when focused;
        // unselected draws only a small hollow circle.
        if(selected) {
            graphics.fillArc(i + 2, j + 2, 5, 5, 0, 360);
            if(focused)
                graphics.setColor(0xf99f02);
            graphics.drawRect(i, j, 8, 8);
        } else {
            graphics.drawArc(i + 2, j + 2, 3, 3, 0, 360);
        }
        font.drawText(graphics, s, 13 + i - 3, 8 + j - 2, 0, 0);
    }

    private final void drawTextField(String s, int i, int j, int k, int l) {
        graphics.setColor(0x99b7cc);
        graphics.fillRect(j, k, l, 17);
        font.drawText(graphics, s, j + 5, k + 9 + 4, 0, 0);
        // A negative i hides the caret; otherwise the caret goes just after the first i
        // characters, as measured by measureRange.
        if(i >= 0) {
            int caretX = j + (4 + font.measureRange(s, 0, i));
            graphics.setColor(0xf99f02);
            graphics.drawLine(caretX, (k + 17) - 2, caretX, k + 1);
        }
    }

    private final void drawSideArrows(boolean highlighted, int i, int j, int k) {
        // Draws two 7-pixel triangles centred at j + 6: one widens from a point at i to 13 pixels
        // tall, and one narrows back to a point.
        j += 6;
        graphics.setColor(highlighted ? 0xf99f02 : 0x99b7cc);
        for(int l = 0; l < 7; l++) {
            graphics.drawLine(i, j - l, i, j + l);
            i++;
        }

        // i has already moved 7 pixels, so lineX starts at the original i + k; the second triangle
        // spans i + k to i + k + 6.
        int lineX = i + (k - 7);
        for(int halfHeight = 7; --halfHeight >= 0;) {
            graphics.drawLine(lineX, j - halfHeight, lineX, j + halfHeight);
            lineX++;
        }

    }

    private final void drawBanner(String s, int i, int j, int k) {
        // A width of -1 means text width plus 30, and both the frame and the text are centred on x
        // = 120.
        if(j == -1)
            j = font.measure(s) + 30;
        drawRoundedFrame(120 - (j >> 1), i, j, k, 0x4888, 0x6699cc);
        smallFont.drawText(graphics, s, 120, 13 + i, 12, 1);
    }

    private final void drawTextPanel(String s, int i, int j, int k) {
        if(j == -1)
            j = smallFont.drawWrappedText(graphics, s, 120, 13 + i + 2, 200, 1000, k - 4, 0x100001) + 30;
        // The returned value is used as the line count l; each line takes k + 3 pixels.
        int l = smallFont.drawWrappedText(graphics, s, 120, 13 + i + 2, j - 30, k * 10, k - 4, 0x10001);
        int frameHeight = 8 + (k + 3) * l - (l != 1 ? 0 : 2);
        i -= k * (l - 1);
        drawRoundedFrame(120 - (j >> 1), i, j, frameHeight, 0x4888, 0x6699cc);
        smallFont.drawWrappedText(graphics, s, 120, (i + 10) - k + 4, j - 30, 1000, k - 4, 1);
    }

    public final void drawProgressBar(int i, int j, String s, int k, int l) {
        // j is the total and must be nonzero because of the integer division. Each filled square
        // stands for 5 percent, plus one: i = 37 of 100 gives 37% and 8 filled squares with 12
        // hollow; 100% yields 21, which fills all 20.
        int percentDone = (i * 100) / j;
        int filledSquares;
        // The extra square is dropped only when i is exactly 0, so any nonzero progress shows at
        // least one square.
        if((filledSquares = 1 + percentDone / 5) == 1 && i == 0)
            filledSquares = 0;
        for(int squareIndex = 0; squareIndex < 20; squareIndex++) {
            if(filledSquares != 0) {
                graphics.fillRect(k + 5 * squareIndex, l, 4, 4);
                filledSquares--;
            } else {
                graphics.drawRect(k + 5 * squareIndex, l, 3, 3);
            }
        }

        if(s != null)
            smallFont.drawText(graphics, (new StringBuffer()).append(s).append(": ").append(percentDone).append("%").toString(), 120, l + 12 + 10, 12, 1);
    }

    public final void drawSoftKeys(SpriteAnimation textFont, int rightLabelIndex, int leftLabelIndex) {
        int l = 0;
        if(leftLabelIndex != -1) {
            String s = softKeyLabels[leftLabelIndex];
            // '|' separators are turned into spaces so that a multi-line label fits on one line.
            s = s.replace('|', ' ');
            // The leftLabelIndex label is drawn at the left edge (x = 3), and the rightLabelIndex label at x =
            // 237 with anchor 8; -1 skips either one.
            textFont.drawText(graphics, s, l + (3), 314, 0, 0);
        }
        if(rightLabelIndex != -1) {
            String s = softKeyLabels[rightLabelIndex];
            s = s.replace('|', ' ');
            textFont.drawText(graphics, s, l + 234 + 3, 314, 0, 8);
        }
    }

    public final void drawRoundedFrame(int i, int j, int k, int l, int borderColor, int fillColor) {
        graphics.setColor(borderColor);
        graphics.fillRoundRect(i, j, k, l, 19, 19);
        graphics.setColor(fillColor);
        // The inner rectangle is inset 3 pixels on each side, which leaves a 3-pixel border in
        // colour borderColor.
        graphics.fillRoundRect(i + 3, j + 3, k - 6, l - 6, 16, 16);
    }

    public final void drawOutlineBox(int i, int j, int k, int l, boolean highlighted) {
        graphics.setColor(0xffffff);
        graphics.fillRect(i, j, k, l);
        graphics.setColor(highlighted ? 0xf99f02 : 0x496da7);
        // drawRect draws one pixel wider and taller than its arguments, so k - 1 and l - 1 keep
        // the border inside the k x l fill.
        graphics.drawRect(i, j, k - 1, l - 1);
    }

    public final void drawList(String items[], int i, int j, int k, int l, boolean showArrows, boolean redrawAll) {
        // The row spacing comes from listSpacing, which drawMenuBox set last; bullets are always
        // on.
        drawListItems(items, i, j, k, l, listSpacing, true, showArrows, redrawAll);
    }

    // Without redrawAll only the previously and the newly selected rows are repainted.
    public final void drawListItems(String items[], int i, int j, int k, int l, int rowSpacing, boolean showBullets, boolean showArrows, boolean redrawAll) {
        if(redrawAll) {
            graphics.setColor(0xf99f02);
            for(int itemIndex = 0; itemIndex < items.length; itemIndex++) {
                // With showArrows, the selected row gets frames 60 and 61 at its two ends instead
                // of the bullet chevron.
                if(showArrows && itemIndex == i) {
                    buttonPanel.paintFrame(graphics, 60, j - 1, (k + 12) + 1, 0);
                    buttonPanel.paintFrame(graphics, 61, (j + l) - 10 - 1, (k + 12) + 1, 0);
                } else
                if(showBullets) {
                    graphics.drawLine(j + 3, k + 2, j + 6, k + 5);
                    graphics.drawLine(j + 6, k + 5, j + 3, k + 8);
                }
                font.drawClippedText(graphics, items[itemIndex], 10 + (j + 1), 8 + (k + 1), 0, l - 23, 0, animFrame, 50, 0xffffff);
                animFrame = (animFrame + 1) % 50;
                // Unselected rows get a white outline, which erases any orange highlight left from
                // an earlier selection.
                if(itemIndex == i) {
                    graphics.drawRect(8 + (j + 1), k - 4, l - 21, 16);
                } else {
                    graphics.setColor(0xffffff);
                    graphics.drawRect(8 + (j + 1), k - 4, l - 21, 16);
                    graphics.setColor(0xf99f02);
                }
                k += rowSpacing;
            }

            // The row is stored so that the next call without redrawAll knows which highlight to
            // erase.
            listIndex = i;
            return;
        }
        // Partial path: the old row's outline is painted white and its text redrawn, then the
        // orange outline is drawn at row i. Row y is k + index * rowSpacing.
        graphics.setColor(0xffffff);
        graphics.drawRect(j + 9, (k + listIndex * rowSpacing) - 4, l - 21, 16);
        font.drawClippedText(graphics, items[listIndex], 10 + (j + 1), 8 + (k + 1) + listIndex * rowSpacing, 0, l - 23, 0, animFrame, 50, 0xffffff);
        animFrame = (animFrame + 1) % 50;
        graphics.setColor(0xf99f02);
        graphics.drawRect(8 + (j + 1), (k - 4) + i * rowSpacing, l - 21, 16);
        listIndex = i;
    }

    public final void drawListSelection(String items[], int i) {
        drawList(items, i, listX, listY, listWidth, false, false);
    }

    public final void drawListWith(String items[], int i, boolean showArrows, boolean redrawAll) {
        drawList(items, i, listX, listY, listWidth, showArrows, redrawAll);
    }

    public final int countChar(String s, int i) {
        int j = 0;
        // i is compared as a char code, so countChar(s, '|') counts the separators.
        for(int k = 0; k < s.length(); k++)
            if(s.charAt(k) == i)
                j++;

        return j;
    }

    public final int drawMenu(String title, String items[], int i, int j, int k, int l, int listGap, boolean showArrows) {
        // Rows are 19 pixels apart.
        return drawMenuBox(title, items, i, j, k, l, listGap, showArrows, 18 + 1);
    }

    public final int drawMenuBox(String title, String items[], int i, int j, int k, int l, int listGap, boolean showArrows, int rowSpacing) {
        // Title lines are split by '|' (code 124), so "A|B" counts as 2 lines; a null title counts
        // as 0.
        int titleLines = title != null ? countChar(title, 124) + 1 : 0;
        int boxOffset = 10 + titleLines * 18;
        boxOffset += 6;
        // Automatic height for a one-line title and 3 items: boxOffset = 34, l = 34 + 54 + 25 = 113; a
        // negative k then centres it in 320 pixels at (320 - 113) >> 1 = 103.
        if(l < 0)
            l = boxOffset + items.length * 18 + 25;
        if(j < 0)
            j = 5;
        if(k < 0)
            k = (320 - l) >> 1;
        drawLabelPanel(null, j, k, 240 - 2 * j, l);
        drawOutlineBox(j + 7, k + boxOffset, 240 - 2 * (j + 7), l - boxOffset - 8, false);
        k += 23;
        if(title != null) {
            smallFont.drawText(graphics, title, 120, k, 18, 1);
            k += 19 * titleLines;
        }
        k += listGap;
        // The list origin is stored even when items is null, so later drawListSelection calls use
        // this panel's layout.
        listX = j + 10;
        listY = k;
        listWidth = 240 - 2 * (j + 5);
        listSpacing = rowSpacing;
        if(items != null)
            drawList(items, i, listX, listY, listWidth, showArrows, true);
        // Returns the height actually used, including the computed one when l was negative.
        return l;
    }

    // Returns the chosen index, -1 when backing out, -2 while nothing is chosen.
    public final int handleInput(int itemCount) {
        // The step masks depend on whether screenIdStack[stackTopIndex] is 3. The step keys are read
        // from repeatKey and act only while repeatPulse is set.
        int stepUpMask = screenIdStack[stackTopIndex] != 3 ? 393236 : 131076;
        int stepDownMask = screenIdStack[stackTopIndex] != 3 ? 0x180140 : 0x100100;
        if((repeatKey & stepUpMask) != 0 && repeatPulse) {
            selection--;
            // Wraps around: with itemCount = 4, moving up from 0 gives 3. itemCount must be positive for the wrap
            // to give a valid index.
            if(selection < 0)
                selection = itemCount - 1;
            playSound(28, true);
        } else
        if((repeatKey & stepDownMask) != 0 && repeatPulse) {
            selection++;
            if(selection >= itemCount)
                selection = 0;
            playSound(28, true);
        } else {
            // keyState & ~previousKeys keeps only keys newly pressed this frame, so holding a key
            // confirms once.
            if((keyState & ~previousKeys & 0x208020) != 0) {
                // The confirm effect is not played while screenIdStack[stackTopIndex] is 12.
                if(screenIdStack[stackTopIndex] != 12)
                    playSound(27, true);
                return selection;
            }
            if((keyState & ~previousKeys & 0x4000) != 0)
                return -1;
        }
        return -2;
    }

    private final void drawStatusBar(SpriteAnimation textFont) {
        drawHud(textFont, true, true, true, true);
    }

    private final void drawHud(SpriteAnimation textFont, boolean showClock, boolean showDate, boolean showScore, boolean showWidget) {
        Graphics g2d = graphics;
        // The clock is drawn only while blinkVisible is set; it uses calendar fields 10 and 12,
        // each padded to two digits.
        if(showClock && blinkVisible) {
            String s1 = padNumber(getCalendarField(0L, 10), 2);
            textFont.drawVerticalText(g2d, s1, 190, 17, 7, 24);
            s1 = ":";
            textFont.drawText(g2d, s1, 194, 17, 7, 24);
            String s = padNumber(getCalendarField(0L, 12), 2);
            textFont.drawVerticalText(g2d, s, 218, 17, 7, 24);
            int clockIconFrame = 0;
            // The icon frame depends on the font and on whether field 9 is zero: 19 or 20 for
            // blackFont, 17 or 18 for smallFont, and 0 for any other font.
            if(textFont == blackFont) {
                if(getCalendarField(0L, 9) == 0) {
                    clockIconFrame = 19;
                } else {
                    clockIconFrame = 20;
                }
            } else
            if(textFont == smallFont)
                if(getCalendarField(0L, 9) == 0) {
                    clockIconFrame = 17;
                } else {
                    clockIconFrame = 18;
                }
            buttonPanel.paintFrame(g2d, clockIconFrame, 222, 17, 0);
        }

        if(showDate && !headerVisible) {
            // The field is used minus one as a zero-based index into dayNames.
            String s = dayNames[getCalendarField(0L, 7) - 1];
            textFont.drawText(g2d, s, 2, 17, 0, 20);
            s = formatMonthDay(0L);
            textFont.drawText(g2d, s, 2, 36, 0, 20);
        }
        if(showScore && blinkVisible) {
            buttonPanel.paintFrame(g2d, 13, 171, 36, 0);
            textFont.drawVerticalText(g2d, formatFourDigits(funds), 230, 35, 8, 24);
        }
        if(showWidget && !widgetHidden && screenIdStack[stackTopIndex] != 3) {
            // Sequence 0 is forced while screenIdStack is 8, while the player is in its run state,
            // or during autoPlay.
            if(screenIdStack[stackTopIndex] == 8 || GameData.players[GameData.playerIndex].activeState == GameData.players[GameData.playerIndex].runState || autoPlay) {
                canvasWidget.setSequence(0);
            } else
            if(countIdleRows() != 0 && canvasWidget.sequence == 0 && !finishRequested) {
                canvasWidget.setSequence(1);
                playSound(22, true);
            } else
            if(countIdleRows() == 0 && canvasWidget.sequence == 1)
                canvasWidget.setSequence(0);
            canvasWidget.paint(graphics);
            // tick runs after paint, so each call shows the current frame and then advances it.
            canvasWidget.tick();
        }
    }

    private final void drawStatPanel(int i) {
        graphics.setColor(0x4888);
        graphics.fillArc(i, 40, 34, 34, 0, 360);
        graphics.fillArc(i, 155 + 34, 34, 34, 0, 360);
        graphics.drawRect(i, 57, 33, 149);
        graphics.setColor(0x6699cc);
        graphics.fillRect(i + 1, 58, 32, 148);
        graphics.setColor(0x496da7);
        graphics.drawLine(i + 2, 54, (i + 34) - 3, 54);
        graphics.drawLine(i + 1, 56, (i + 34) - 2, 56);
        graphics.drawLine(i + 1, 56 + 151, (i + 34) - 2, 56 + 151);
        graphics.drawLine(i + 2, 56 + 153, (i + 34) - 3, 56 + 153);
        int j = 70;
        // Five rows, 30 pixels apart, starting at y = 70. The test reduces to lastSelection == k;
        // that row uses frame lastSelection + 2, shifted 2 pixels left.
        for(int k = 0; k < 5; k++) {
            if(lastSelection + 8 == 8 + k)
                buttonPanel.paintFrame(graphics, lastSelection + 2, (i + 3 + 3 + 4) - 2, j, 0);
            else
                buttonPanel.paintFrame(graphics, 8 + k, (i + 5 + 3 + 4) - 2, j, 0);
            String s = "";
            // "999" is shown only when both the bar value and the item value are at the 999 cap;
            // otherwise barValues[k] is shown.
            if(barValues[k] == 999 && barPeaks[k] == 999)
                s = "999";
            else
                s = (new StringBuffer()).append(s).append(barValues[k]).toString();
            smallFont.drawVerticalText(graphics, s, i + 17, j + 8 + 5, 7, 1);
            j += 30;
        }

    }

    private static final void initFonts() {
        // All three fonts load from the same resource with a different index, and each gets its
        // own sequence value.
        smallFont = new SpriteAnimation();
        smallFont.loadData(0x1301d70, null, null, null, 2);
        smallFont.sequence = 0xffffff;
        font = new SpriteAnimation();
        font.loadData(0x1301d70, null, null, null, 1);
        font.sequence = 0x31456b;
        blackFont = new SpriteAnimation();
        blackFont.loadData(0x1301d70, null, null, null, 0);
        blackFont.sequence = 0;
    }

    public static final void initSlots() {
        // The difficulty swaps values in pairs: slotOne and slotTwo, slotThree and slotFive,
        // slotFour and slotEight, slotSix and slotSeven. With either setting the eight fields hold
        // 1 to 8 once each; difficulty 0 gives 1, 6, 4, 8, 7, 3, 2, 5.
        slotOne = (byte)(GameData.characterType != 0 ? 6 : 1);
        slotTwo = (byte)(GameData.characterType != 0 ? 1 : 6);
        slotThree = (byte)(GameData.characterType != 0 ? 8 : 4);
        slotFive = (byte)(GameData.characterType != 0 ? 4 : 8);
        slotFour = (byte)(GameData.characterType != 0 ? 3 : 7);
        slotEight = (byte)(GameData.characterType != 0 ? 7 : 3);
        slotSix = (byte)(GameData.characterType != 0 ? 5 : 2);
        slotSeven = (byte)(GameData.characterType != 0 ? 2 : 5);
        // Resource 13 is locked while actionRequirements is read from the cache, then unlocked, with
        // reclaimResources called around the read.
        lockResource(13);
        reclaimResources();
        actionRequirements = (byte[])getCachedBytes(13);
        unlockResource(13);
        reclaimResources();
    }

    public static final void loadChapter() {
        byte b = playerBarIndex[chosenSlot];
        short frame[];
        // The slot's playerBarIndex byte, the chapter and the mood select a row of frameTable; fields 0 to
        // 4 of that row are the event values. chapter must be at least 1.
        short eventCode = (frame = frameTable[animTable[chapter - 1][b][mood]])[0];
        short subject = frame[1];
        // Each chapter shifts the place by 8: in chapter 2, frame[2] = 3 gives 11.
        short placeId = (short)(frame[2] + (chapter - 1) * 8);
        short itemId = frame[3];
        short timeSlot = frame[4];
        short dow = (short)(barValues[subject] + 10);
        // The 64-bit time is split into four 16-bit shorts, from most to least significant, so it
        // fits in the short array.
        replaceStep(frame[0], chosenSlot, placeId, new short[] {
            (short)(timeForHourMinute(1, 18, 0) >>> 48 & 65535L),
            (short)(timeForHourMinute(1, 18, 0) >>> 32 & 65535L),
            (short)(timeForHourMinute(1, 18, 0) >>> 16 & 65535L),
            (short)(timeForHourMinute(1, 18, 0) & 65535L),
            dow,
            tomorrowWeekday()
        });
        scheduleEvent(24, timeForHourMinute(1, 18, 0), new short[] { -1, -1, eventCode, subject, placeId, itemId, timeSlot, dow });
        scheduleEvent(23, timeForHourMinute(1, 14, 0), new short[] { -1, -1, eventCode, subject, placeId, itemId, timeSlot, dow });
        // syncStats runs last and sets the game clocks to the same time the events were scheduled
        // at.
        syncStats();
    }

    public static final void syncStats() {
        GameData.unavailableFrom = timeForHourMinute(1, 18, 0);
        // unavailableUntil runs toMillis(0, 5, 0) ahead of unavailableFrom.
        GameData.unavailableUntil = timeForHourMinute(1, 18, 0) + toMillis(0, 5, 0);
    }

    public static final short tomorrowWeekday() {
        // Not random: the result comes from calendar field 7 of a fixed time minus one, so it
        // repeats for the same time.
        return (short)(getCalendarField(timeForHourMinute(1, 18, 0), 7) - 1);
    }

    public static final long nextNoonPlus(int extraHours, int extraMinutes) {
        int hourNow = getCalendarField(0L, 11);
        long offset = toMillis(0, extraHours, extraMinutes);
        // An hour of 0 to 11 selects first argument 0, and anything else selects 1; the
        // offset is added either way.
        if (hourNow >= 0 && hourNow < 12) {
            return timeForHourMinute(0, 12, 0) + offset;
        }
        return timeForHourMinute(1, 12, 0) + offset;
    }

    public static final void resetGameState() {
        attempts = 40;
        skipNextLoad = true;
        chapter = 1;
        chosenSlot = 0;
        gameOver = false;
        GameData.unavailableUntil = 0L;
        GameData.unavailableFrom = 0L;
        // The levelPeaks are cleared before setLevel, so its max with the old cooldown gives 0 and
        // does not keep an old peak.
        for(byte b = 1; b < 9; b++) {
            levelPeaks[b] = 0;
            setLevel(b, 0);
        }

        for(byte b = 0; b < 8; b++)
            flags[b] = 0;

        // After the loop playerLevels[slotOne] is 0, so this sets 10, and barValues[4] becomes 10 / 8
        // = 1.
        setLevel(slotOne, playerLevels[slotOne] + 10);
        funds = 150;
        // The copy runs after setLevel, so barPeaks starts equal to the current barValues,
        // average included.
        System.arraycopy(barValues, 0, barPeaks, 0, barValues.length);
        for(short s = 1; s < 9; s++)
            scheduleEvent(0, deadline, new short[] { -2, s, 0 });

        scheduleEvent(8, deadline, new short[] { -2, -1, 12 });
        scheduleEvent(7, timeForHourMinute(0, 12, 1), new short[] { 12, 0 });
        scheduleEvent(32, timeForHourMinute(0, 12, 1), new short[] { -1, -1 });
        scheduleEvent(39, deadline, new short[] { -1, -1 });
        scheduleEvent(40, deadline, new short[] { -1, -1 });
        scheduleEvent(41, deadline, new short[] { -1, -1 });
        scheduleEvent(42, deadline, new short[] { -1, -1 });
        scheduleEvent(43, deadline, new short[] { -1, -1 });
        // unlockFlags is refilled from buffer here, after the setLevel calls that read unlockFlags[2].
        System.arraycopy(buffer, 0, unlockFlags, 0, unlockFlags.length);
        unlockFlags[0] = 0;
        flagValues[slotTwo] = 0;
        flagValues[slotFive] = 0;
        flagValues[slotFour] = 0;
        flagValues[slotSeven] = 0;
        // The slots slotOne, slotThree, slotEight and slotSix get flag 1; the other four get 0.
        flagValues[slotOne] = 1;
        flagValues[slotThree] = 1;
        flagValues[slotEight] = 1;
        flagValues[slotSix] = 1;
        if(GameData.characterType == 0) {
            queueCode(524453, 4);
            queueCode(524452, 3);
            queueCode(524451, 2);
        } else {
            queueCode(524457, 8);
            queueCode(524456, 7);
            queueCode(524454, 5);
        }
        queueCode(524475, slotThree);
        queueCode(524475, slotEight);
        queueCode(524475, slotSix);
        short amounts[] = {
            100, 50, 100, 100, 20, 500, 200, 75, 50, 25,
            15, 30
        };
        short usedDays[] = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        };
        for(int i = 0; i < 12; i++) {
            int j;
            // The draw is retried until it hits an unused usedDays entry, so the 12 events fall on
            // distinct j values.
            for(j = randomRange(39); usedDays[j] != 0; j = randomRange(39));
            usedDays[j] = 1;
            // Event i carries code (524484 + i) masked to 16 bits and amounts[i].
            scheduleEvent(44, timeAt(j, randomRange(23), randomRange(59)), new short[] { (short)((524484 + i) & 0xffff), -1, amounts[i] });
        }

        for(short s1 = 1; s1 < 9; s1++)
            scheduleEvent(45, deadline, new short[] { -1, s1 });

    }

    public static final void setBarValue(int i, int j) {
        // Clamped to 0 to 999 (1200 becomes 999); barPeaks keeps the highest value seen.
        barValues[i] = (short)Math.min(Math.max(j, 0), 999);
        barPeaks[i] = (short)Math.max(barValues[i], barPeaks[i]);
    }

    public static final void setLevel(int i, int j) {
        // playerLevels is clamped to 0 to 125 and levelPeaks keeps the peak. When unlockFlags[2] is 0, a
        // request above 94 caps both at 94; the test uses the unclamped j, so j = 200 also ends at
        // 94.
        playerLevels[i] = (byte)Math.min(Math.max(j, 0), 125);
        levelPeaks[i] = (byte)Math.max(playerLevels[i], levelPeaks[i]);
        if(j > 94 && unlockFlags[2] == 0)
            levelPeaks[i] = playerLevels[i] = 94;
        int k = 0;
        for(int l = 1; l < 9; l++)
            k += playerLevels[l];

        // barValues[4] is rebuilt as the integer average of slots 1 to 8 (a sum of 250 gives 31),
        // which overwrites any value setBarValue stored there.
        barValues[4] = (short)(k / 8);
        barPeaks[4] = (short)Math.max(barValues[4], barPeaks[4]);
    }

    private static final int levelIndex(int i) {
        int j = -1;
        // Counts the levelThresholds thresholds that playerLevels[i] reaches, minus one; -1 means none. With
        // ascending {0, 20, 50} and 30, the result is 1.
        for(int k = 0; k < levelThresholds.length; k++)
            if(playerLevels[i] >= levelThresholds[k])
                j++;

        return j;
    }

    private static final short findSlot(int i) {
        short count = 0;
        // Scans slots 5 to 8 when the current level has flag 16, and 1 to 4 otherwise. 0 lies
        // outside both ranges, so a result of 0 means not found.
        short slot = (short)(GameData.players[GameData.playerIndex].hasFlag(16) ? 5 : 1);
        for(; count < 4; slot++) {
            if(playerBarIndex[slot] == i)
                return slot;
            count++;
        }

        return 0;
    }

    public static final boolean isCurrent(int i) {
        return screenIdStack[stackTopIndex] == 12 && partnerIndex == i;
    }

    private static final boolean isCurrentTarget() {
        return screenIdStack[stackTopIndex] == 12 && partnerIndex == chosenSlot;
    }

    // ==============================================================================================
    /*
     * Runs the game on a 240x320 MIDP canvas: a background thread paces frames and calls repaint, and
     * paint sends update, draw, enter, leave and resume phases to the handler of the screen on top of
     * a small stack of screen ids. The stack lives in screenIdStack with stackTopIndex as its top, and
     * push, pop, replace and reset keep each screen's enter and leave calls paired. Startup runs as
     * screen 0, a loader that picks a language, shows a splash and intro walk, then loads data one
     * step per frame before replacing itself with screen 31. Shared helpers cover big-endian decoding
     * with an in-out cursor, CRC-32 and multi-tap text entry.
     */
    private static int languageIndex = 0;
    private static boolean initPending;
    public static int stateValue;
    public static int resultValue;
    public static int statusValue;
    public static int paramValue;
    public static boolean stateFlag;
    public static int[] valueTable = new int[16];
    private static int lastKeyIndex;

    /**
     * After this call setText, getText and updateTextInput need textBuffer and keyLabels assigned
     * again before use.
     */
    private static final void clearTextBuffers() {
        keyLabels = null;
        textBuffer = null;
    }

    /**
     * Replaces the whole buffer; unlike key entry it does not apply the 7-character limit.
     */
    private static final void setText(String text) {
        textBuffer.setLength(0);
        textBuffer.append(text);
    }

    private static final String getText() {
        return textBuffer.toString();
    }


    /**
     * Multi-tap entry driven once per frame: pressing a new key appends its first label character,
     * and pressing it again before the 1500 ms timer runs out cycles that last character, so a key
     * labelled "abc" pressed twice gives 'b'. Returns true whenever the field should be redrawn.
     */
    private static final boolean updateTextInput() {
        int keyCode = pressedBit();

        int index = 0;
        boolean changed = false;
        // Both timers drop by the elapsed frame time, so this must run exactly once per frame to
        // keep the 1500 ms and 500 ms periods.
        keyRepeatTimer -= frameDelta;
        cursorBlinkTimer -= frameDelta;
        // Only a key state with exactly one of bits 0 to 9 set selects a digit; no key or several
        // keys at once leave index at 10.
        for(; index < 10; index++)
            if(1 << index == keyCode) break;
        if(index < 10) {
            char ch = '\0';
            // Same key again: advance through its labels, wrapping to the first after the last,
            // and overwrite the last character instead of appending.
            if(index == lastKeyIndex) {
                keyCharIndex++;
                if(keyCharIndex >= keyLabels[index].length()) keyCharIndex = 0;
                ch = keyLabels[lastKeyIndex].charAt(keyCharIndex);
            } else
            if(keyLabels[index] != null && textBuffer.length() < 7) {
                lastKeyIndex = index;
                keyCharIndex = 0;
                ch = keyLabels[lastKeyIndex].charAt(keyCharIndex);
                textBuffer.append(ch);
            }
            if(ch != 0) {
                // Subtracting the space character (32) maps ASCII lowercase to uppercase, for
                // example 'b' (98) becomes 'B' (66).
                if(capsLock && ch >= 'a' && ch <= 'z')
                    ch -= ' ';
                textBuffer.setCharAt(textBuffer.length() - 1, ch);
            }
            // Reset on every digit press, including ignored ones, so the repeat window restarts
            // with each tap.
            keyRepeatTimer = 1500L;
            changed = true;
        } else
        if((keyCode == 0x40000 || keyCode == 0x400000 || keyCode == 0x800000) && textBuffer.length() > 0) {
            textBuffer.deleteCharAt(textBuffer.length() - 1);
            lastKeyIndex = -1;
            changed = true;
        } else
        if(keyCode == 1024) capsLock = !capsLock;
        else
        if(keyRepeatTimer <= 0L)
            if(lastKeyIndex != -1) {
                lastKeyIndex = -1;
                changed = true;
            }
        // The cursor flips every 500 ms, which alone forces a redraw twice a second.
        if(cursorBlinkTimer <= 0L) {
            cursorVisible = !cursorVisible;
            cursorBlinkTimer = 500L;
            changed = true;
        }
        return changed;
    }


    /**
     * Masks the sign so byte 0xFF reads as 255, not -1.
     */
    public static final int readUnsignedByte(byte[] bytes, int offset)
    {
        return bytes[offset] & 0xff;
    }

    /**
     * Big-endian: bytes 0x01 0x2C give 300.
     */
    public static final int readUnsignedShort(byte[] bytes, int offset)
    {
        return ((bytes[offset] & 0xff) << 8) + (bytes[offset + 1] & 0xff);
    }

    public static final int readInt(byte[] bytes, int offset)
    {
        // Big-endian; the masked terms never overlap, so + acts like |, and a first byte of 0x80
        // or more gives a negative int.
        return ((bytes[offset] & 0xff) << 24) + ((bytes[offset + 1] & 0xff) << 16) + ((bytes[offset + 2] & 0xff) << 8) + (bytes[offset + 3] & 0xff);
    }

    /**
     * Reads a one-byte length prefix (so at most 255 elements) then that many bytes; pos is a
     * one-element in-out cursor. Example: bytes 02 0A FF at pos 0 give {10, -1} and leave pos at
     * 3.
     */
    public static final byte[] readByteArray(byte bytes[], int[] pos) {
        byte[] result = new byte[readUnsignedByte(bytes, pos[0]++)];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) readUnsignedByte(bytes, pos[0]++);
        }
        return result;
    }

    /**
     * Same prefix layout with two big-endian bytes per element; values above 32767 wrap negative
     * in the short cast.
     */
    public static final short[] readShortArray(byte bytes[], int[] pos) {
        short[] result = new short[readUnsignedByte(bytes, pos[0]++)];
        for (int i = 0; i < result.length; i++) {
            result[i] = (short) readUnsignedShort(bytes, pos[0]);
            pos[0] += 2;
        }
        return result;
    }

    /**
     * Same prefix layout with four big-endian bytes per element, so n elements advance the cursor
     * by 1 + 4n.
     */
    public static final int[] readIntArray(byte bytes[], int[] pos) {
        int[] result = new int[readUnsignedByte(bytes, pos[0]++)];
        for (int i = 0; i < result.length; i++) {
            result[i] = readInt(bytes, pos[0]);
            pos[0] += 4;
        }
        return result;
    }

    /**
     * String content comes from getString with ids built as group 9 in the high 16 bits plus the
     * cursor, not from the bytes argument. From pos 0 with count 29 it fetches ids 0x90000 to
     * 0x9001C and leaves pos at 29, so successive calls take consecutive ranges.
     */
    public static final String[] readStringArray(byte bytes[][], int[] pos, int count) {
        String result[] = new String[count];
        for (int i = 0; i < result.length; i++) {
            result[i] = new String(getLocaleString(9 * 65536 + pos[0] + i));
        }
        pos[0] += count;
        return result;
    }

    /**
     * Big-endian write, the mirror of readInt; returns the offset just past the value so writes
     * can be chained.
     */
    public static final int writeInt(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) ((value >> 24) & 0xFF);
        bytes[offset + 1] = (byte) ((value >> 16) & 0xFF);
        bytes[offset + 2] = (byte) ((value >> 8) & 0xFF);
        bytes[offset + 3] = (byte) (value & 0xFF);
        return offset + 4;
    }

    /**
     * The int stored at offset 33 caps how much of src is copied to offset 41, and a CRC-32 over
     * bytes 37 up to the end of the payload follows it. Example: cap 10 and a 6-byte src copy into
     * 41..46, checksum 10 bytes from 37 and store the CRC at 47..50, so dest needs 41 + count + 4
     * bytes.
     */
    public static final void appendPayload(byte[] dest, byte[] src) {
        int count = Math.min(readInt(dest, 33), src.length);
        System.arraycopy(src, 0, dest, 41, count);
        writeInt(dest, 41 + count, crc32(dest, 37, count + 4));
    }

    /**
     * Table for the reflected CRC-32 polynomial 0xEDB88320 used by zip and PNG; the null check
     * makes later calls return at once.
     */
    public static final void initCrcTable() {
        if (crcTable != null) return;
        crcTable = new long[256];
        for (int n = 0; n < 256; n++) {
            long crc = n & 0xFFFFFFFFL;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 1) != 0) {
                    crc = 0xEDB88320L ^ (crc >> 1);
                } else {
                    crc >>= 1;
                }
            }
            crcTable[n] = crc & 0xFFFFFFFFL;
        }
    }

    /**
     * crc stays within 32 bits and non-negative, so the signed right shift acts as an unsigned
     * shift; the & 0xFF drops the sign extension of bytes[i].
     */
    private static final long crcUpdate(long crc, byte[] bytes, int offset, int length) {
        initCrcTable();
        for (int i = offset; i < offset + length; i++) {
            int index = ((int) crc ^ bytes[i]) & 0xFF;
            crc = crcTable[index] ^ (crc >> 8);
        }
        return crc;
    }

    /**
     * Starts from all ones and inverts at the end, giving the same value as java.util.zip.CRC32,
     * e.g. 0xCBF43926 for the ASCII digits 1 to 9. The int cast can be negative.
     */
    public static final int crc32(byte[] bytes, int offset, int length) {
        long crc = 0xFFFFFFFFL;
        crc = crcUpdate(crc, bytes, offset, length);
        return (int) (crc ^ 0xFFFFFFFFL);
    }

    /**
     * load is called before the sheet's bytes are read, and the bytes are decoded as an encoded
     * image file.
     */
    private static final Image loadImage(int id) {
        SpriteSheet sheet = SpriteSheet.open(id);

        sheet.load();
        byte[] data = sheet.data;
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Draws on offscreenGraphics, which is created when the loader screen is entered, so that must
     * happen first; the colour's low 24 bits are zero, giving black.
     */
    public final void drawLoading(int phase, int step, int mode) {
        offscreenGraphics.setColor(-16777216);
        offscreenGraphics.fillRect(0, 0, 240, 320);
        offscreenGraphics.drawImage(loadImage(7340036), 0, 0, 0);
    }

    /**
     * Builds a 240x90 backdrop from source rows 184 to 272, taking every second row so the odd
     * rows keep the black fill as scanlines. The source must be at least 240 wide and 274 tall.
     */
    public final void buildBackdrop(Image image)
    {
        int[] row = new int[240];
        backgroundImage = Image.createImage(240, 90);
        Graphics g = backgroundImage.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 90);
        for(int y = 0; y < 90; y += 2)
        {
            image.getRGB(row, 0, 240, 0, 184 + y, 240, 1);
            for(int x = 0; x < 240; x++)
            {
                int pixel = row[x];
                // Integer luminance with 0.3/0.6/0.1 weights, each term truncated: white gives
                // 76+153+25 = 254.
                int gray = ((pixel & 0xff0000) >> 16) * 3 / 10 + ((pixel & 0xff00) >> 8) * 6 / 10 + (pixel & 0xff) * 1 / 10;
                // The last 30 rows fade linearly, e.g. row 76 is scaled by 14/30.
                if(y > 60) gray = (gray * (90 - y)) / 30;
                // Blue tint: a gray of 254 becomes red 50, green 152 and blue 304, clamped to 255.
                int r = gray * 2 / 10;
                int gr = gray * 6 / 10; if(gr > 255) gr = 255;
                int b = gray * 12 / 10; if(b > 255) b = 255;
                row[x] = ((r << 16) & 0xff0000) | ((gr << 8) & 0xff00) | (b & 0xff);
            }

            g.drawRGB(row, 0, 240, 0, y, 240, 1, false);
        }

    }

    /**
     * The game thread is started only once; resumePending makes the next paint send phase 4
     * (resume) to the top screen.
     */
    public final void showNotify()
    {
        if(gameThread == null)
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
        resumePending = true;
        hidden = false;
    }

    /**
     * Setting hidden first makes paint return and the run loop idle. Screens 9, 11 and 12 get a
     * pause request and screen 33 has its selection set to 1 before the game is paused.
     */
    public final void hideNotify()
    {
        hidden = true;
        if(screenIdStack[stackTopIndex] == 9 || screenIdStack[stackTopIndex] == 11 || screenIdStack[stackTopIndex] == 12)
            pauseRequested = true;
        if(screenIdStack[stackTopIndex] == 33)
            selection = 1;
        wasHidden = true;
        clearKeyQueue();
        stopSounds();
        stopSounds();
    }

    /**
     * Each paint sends an optional resume, then update, then draw into the back buffer, and
     * finally copies the back buffer to the real screen with anchor 20 (top-left).
     */
    public final void paint(Graphics graphics)
    {
        // Guards against a second paint while one is in progress, and skips work while the canvas
        // is hidden.
        if(painting || hidden)
            return;
        try
        {
            painting = true;
            try
            {
                if(resumePending)
                    dispatchEvent(stackTopIndex, screenIdStack[stackTopIndex], 4, null);
                // Counts painted frames.
                paintCount++;
                processKeys(true);
                SpriteAnimation.clearAll();
                // Update runs before draw, so a draw always shows the state of the same frame.
                dispatchEvent(stackTopIndex, screenIdStack[stackTopIndex], 0, null);
            }
            catch(Exception exception) { }
            // Handlers draw through this field, so it must point at the back buffer before the
            // draw phase; the parameter keeps the real screen for the final copy.
            this.graphics = backBuffer;
            try
            {
                // stackChanged is set by any push, pop or replace during update, so the newly
                // entered screen gets no draw until its own update has run once.
                if(stackChanged)
                    stackChanged = false;
                else
                    dispatchEvent(stackTopIndex, screenIdStack[stackTopIndex], 1, null);
            }
            catch(Exception exception1) { }
            resumePending = false;
        }
        catch(OutOfMemoryError er)
        {
        }
        // Cleared even after an OutOfMemoryError, so the run loop's wait on painting cannot hang.
        painting = false;
        graphics.drawImage(backBufferImage, 0, 0, 20);
    }

    /**
     * Game loop: while hidden it clears and sleeps 100 ms; otherwise at most one frame per 66 ms
     * (about 15 fps), each forced through repaint and serviceRepaints so the frame finishes before
     * timing continues.
     */
    public final void run()
    {
        // The back buffer is made on this thread before running is set.
        backBufferImage = Image.createImage(240, 320);
        backBuffer = backBufferImage.getGraphics();
        running = true;
        lastFrameMillis = System.currentTimeMillis();
        do
        {
            if(!running)
                break;
            if(hidden)
            {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 240, 320);
                try
                {
                    Thread.sleep(100L);
                }
                catch(Exception exception) { }
            } else
            {
                long currentTimeMillis;
                // The assignment inside the test keeps one clock reading for both the delta and
                // lastRepaintTime.
                if((currentTimeMillis = System.currentTimeMillis()) - lastRepaintTime >= 66L)
                {
                    frameDelta = (int)(currentTimeMillis - lastFrameMillis);
                    // Floor of 40 ms: on the first frame lastRepaintTime is 0, so the frame runs
                    // at once with a delta near zero that is raised to 40.
                    if(frameDelta < 1000 / 25) frameDelta = 1000 / 25;
                    lastFrameMillis = currentTimeMillis;
                    repaint();
                    if(isShown())
                    {
                        // Waits for a paint already in progress before asking for the next one to
                        // be serviced.
                        while(painting)
                        {
                            try
                            {
                                Thread.yield();
                            }
                            catch(Exception exception1) { }
                        }

                        serviceRepaints();
                    }
                    lastRepaintTime = currentTimeMillis;
                    // After about 2000 ms of frame time, roughly 30 frames at 66 ms, the loop
                    // sleeps 45 ms (1000/22) to give the CPU away.
                    if((sleepCountdown -= frameDelta) <= 0)
                    {
                        sleepCountdown = 2000;
                        try
                        {
                            Thread.sleep(1000 / 22);
                        }
                        catch(Exception exception2) { }
                    }
                } else
                {
                    try
                    {
                        Thread.yield();
                    }
                    catch(Exception exception3) { }
                }
                continue;
            }
        } while(true);
    }

    private final void releaseAssets()
    {
        SpriteSheet.releaseAll();
    }

    // phase: 0 update, 1 draw, 2 enter, 3 leave, 4 resume
    private final void dispatchEvent(int index, int mode, int phase, int[] args)
    {
        // Only slots from 0 up to the current top are served; the handler is chosen by the id
        // stored in the slot, not by the mode argument, and ids with no case, such as 7 or 23, do
        // nothing.
        if(index < 0 || index > stackTopIndex)
            return;
        switch(screenIdStack[index])
        {
        case 0: // '\0'
            handleStartup(phase, index, args);
            return;

        case 1: // '\001'
            handleMainMenu(phase, index, args);
            return;

        case 2: // '\002'
            handleCharacterScreen(phase, index, args);
            return;

        case 3: // '\003'
            handleOptionsMenu(phase, index, args);
            return;

        case 4: // '\004'
            handleHelpScreen(phase, index, args);
            return;

        case 5: // '\005'
            handleAboutScreen(phase, index, args);
            return;

        case 6: // '\006'
            handleGameLoop(phase, index, args);
            return;

        case 8: // '\b'
            stateMap(phase, index, args);
            return;

        case 9: // '\t'
            runScreenPhase(phase, index, args);
            return;

        case 10: // '\n'
            handleMapLoading(phase, index, args);
            return;

        case 11: // '\013'
            handleActivityScene(phase, index, args);
            return;

        case 12: // '\f'
            handleTalkScreen(phase, index, args);
            return;

        case 13: // '\r'
            handleInGameMenu(phase, index, args);
            return;

        case 14: // '\016'
            handleListMenu(phase, index, args);
            return;

        case 15: // '\017'
            handlePageList(phase, index, args);
            return;

        case 16: // '\020'
            handleSlotMenu(phase, index, args);
            return;

        case 17: // '\021'
            handleMessageReader(phase, index, args);
            return;

        case 18: // '\022'
            handleCodeEntry(phase, index, args);
            return;

        case 19: // '\023'
            handlePatternGame(phase, index, args);
            return;

        case 20: // '\024'
            handleQuizScreen(phase, index, args);
            return;

        case 21: // '\025'
            handleLaneGame(phase, index, args);
            return;

        case 22: // '\026'
            runPhase(phase, index, args);
            return;

        case 27: // '\033'
            stateSave(phase, index, args);
            return;

        case 28: // '\034'
            stateMapLoading(phase, index, args);
            return;

        case 29: // '\035'
            stateStats(phase, index, args);
            return;

        case 30: // '\036'
            stateGameLoading(phase, index, args);
            return;

        case 31: // '\037'
            handleSetupScreen(phase, index, args);
            return;

        case 33: // '!'
            stateQuitConfirm(phase, index, args);
            return;

        case 37: // '%'
            stateNameEntry(phase, index, args);
            return;
        }
    }

    public final void pushScreenById(int screenId)
    {
        pushScreen(screenId, null);
    }

    /**
     * The index is raised before the store; with 8 slots the stack holds the root plus at most 7
     * pushed screens. The new screen gets phase 2 with args.
     */
    private final void pushScreen(int screenId, int[] args)
    {
        screenIdStack[++stackTopIndex] = screenId;
        dispatchEvent(stackTopIndex, screenIdStack[stackTopIndex], 2, args);
        stackChanged = true;
    }

    /**
     * Sends leave to the top only when notify is set, then resume to the screen below; needs at
     * least two screens on the stack.
     */
    private final void popScreen(boolean notify)
    {
        if(notify)
            dispatchEvent(stackTopIndex, screenIdStack[stackTopIndex], 3, null);
        stackTopIndex--;
        dispatchEvent(stackTopIndex, screenIdStack[stackTopIndex], 4, null);
        stackChanged = true;
    }

    /**
     * Leave events go from the top down to slot 1; slot 0 gets none and is kept. Example: stack
     * [0, 31, 5] sends leave to 5 then 31, and pushing id 8 gives [0, 8].
     */
    private final void resetToScreen(int screenId, boolean clearStack, int[] args)
    {
        if(clearStack)
        {
            for(int i = stackTopIndex; i >= 1; i--)
                dispatchEvent(i, screenIdStack[i], 3, null);

        }
        stackTopIndex = 0;
        pushScreen(screenId, args);
    }

    /**
     * Keeps the depth and overwrites the top id; the loader uses this to swap itself in slot 0 for
     * screen 31.
     */
    private final void replaceScreen(int screenId, boolean exitCurrent, int[] args)
    {
        if(exitCurrent)
            dispatchEvent(stackTopIndex, screenIdStack[stackTopIndex], 3, null);
        screenIdStack[stackTopIndex] = screenId;
        dispatchEvent(stackTopIndex, screenIdStack[stackTopIndex], 2, args);
        stackChanged = true;
    }

    /**
     * All reads share one cursor in resource 12, so their order must match its layout: 2x3 int
     * arrays of stats, 2x3 of bonuses, then 8 byte arrays. The resource is locked for the reads
     * and unlocked afterwards.
     */
    private final void loadGameData()
    {
        lockResource(12);
        reclaimResources();
        byte[] data = getCachedBytes(12);
        int[] position = new int[1];
        partSpriteIds = new int[2][3][];
        for(int i = 0; i < 2; i++)
        {
            for(int j = 0; j < 3; j++)
                partSpriteIds[i][j] = readIntArray(data, position);

        }

        partPaletteIds = new int[2][3][];
        for(int i = 0; i < 2; i++)
        {
            for(int j = 0; j < 3; j++)
                partPaletteIds[i][j] = readIntArray(data, position);

        }

        characterData = new byte[8][];
        for(int i = 0; i < 8; i++)
            characterData[i] = readByteArray(data, position);

        unlockResource(12);

        reclaimResources();
    }

    /**
     * Reads resource 15 with one sequential cursor; the byte and int arrays whose results are
     * dropped still have to be read to move the cursor onto the fields that follow.
     */
    public final void loadGameTables()
    {
        lockResource(15);
        lockResource(8);
        lockResource(5);
        lockResource(9);
        lockResource(16);
        reclaimResources();
        byte[] data = getCachedBytes(15);
        int[] position = new int[1];
        readByteArray(data, position);
        scriptArgCounts = readByteArray(data, position);
        readByteArray(data, position);
        mapNeighbours = new byte[7][];
        for(byte index = 0; index < 7; index++) {
            mapNeighbours[index] = readByteArray(data, position);
        }
        for(byte index = 0; index < 3; index++) {
            readIntArray(data, position);
        }
        GameData.slotCoords = new byte[7][];
        for(byte index = 0; index < 7; index++) {
            GameData.slotCoords[index] = readByteArray(data, position);
        }
        buffer = readByteArray(data, position);

        actionCost = readByteArray(data, position);
        actionWeight = readByteArray(data, position);
        playerBarIndex = readByteArray(data, position);
        actionClass = readByteArray(data, position);
        classThresholds = readByteArray(data, position);
        animData = readByteArray(data, position);
        levelThresholds = readByteArray(data, position);
        comboIndex = readByteArray(data, position);
        spriteData = readByteArray(data, position);
        cursorTypes = readByteArray(data, position);
        configData = readByteArray(data, position);
        activityStateSeqs = readByteArray(data, position);
        activitySpriteSeqs = readByteArray(data, position);
        actionIds = readByteArray(data, position);
        activityStates = readByteArray(data, position);
        byte[][] names;
        // Only the entry count of resource 5 is used; the text comes from getString with group 5
        // in the high 16 bits.
        stringTable = new String[(names = (byte[][])getCachedObject(5)).length];
        for(int i = 0; i < names.length; i++)
            stringTable[i] = new String(getLocaleString(0x50000 + i));
        byte[][] stringData = (byte[][])getCachedObject(9);
        // The string groups take consecutive ids from 0 to 165 (29, 65, 12, 7, 7, 7, 17, 8, 6, 4,
        // 4); the dropped group of 7 keeps later groups on their ids.
        position[0] = 0;
        itemNames = readStringArray(stringData, position, 29);
        descriptions = readStringArray(stringData, position, 65);
        monthNames = readStringArray(stringData, position, 12);
        dayNames = readStringArray(stringData, position, 7);
        readStringArray(stringData, position, 7);

        softKeyLabels = readStringArray(stringData, position, 7);
        buttonLabels = readStringArray(stringData, position, 17);
        menuEntryNames = readStringArray(stringData, position, 8);
        titles = readStringArray(stringData, position, 6);
        statNames = readStringArray(stringData, position, 4);
        statLabels = readStringArray(stringData, position, 4);
        // Overwrites descriptions from index 38 with "name ($cost)", where the cost is twice the
        // negated comboCosts entry: name "Foo" with cost -25 gives "Foo ($50)". With 65
        // descriptions, comboIndex may hold at most 27 entries.
        for(int i = 0; i < comboIndex.length; i++) {
            descriptions[38 + i] = new StringBuffer().append(itemNames[comboIndex[i]]).append(" ($")
                .append(2 * -comboCosts[comboIndex[i]]).append(")").toString();
        }

        byte[] listData = getCachedBytes(16);
        position[0] = 0;
        // Resource 16 holds one length-prefixed array of big-endian shorts.
        sinTable = readShortArray(listData, position);
        unlockResource(16);
        unlockResource(15);
        unlockResource(8);
        unlockResource(5);
        unlockResource(9);
        reclaimResources();
    }
    private static byte[] dataW;
    private static byte[] dataX;
    private static byte[] classThresholds;

    /**
     * Only the low 16 bits of index are kept and group 8 goes in the high half, so index 0x10005
     * fetches id 0x80005.
     */
    public static final String getStringById(int index)
    {
        return getLocaleString(0x80000 + (index & 0xffff));
    }

    /**
     * Startup loader as screen 0. Enter sets up images and picks an intro variant; each update
     * advances loadState by at most one step, and draw shows the splash, intro or loading
     * animation for the current state.
     */
    private final void handleStartup(int phase, int level, int[] args)
    {
        if(phase == 0)
        {
            switch(loadState)
            {
            // Runs once: loadState always moves to -1 here, whether or not a locale matches.
            case -2:
                {
                    String property = System.getProperty("microedition.locale");
                    // A missing property gives an empty string, which matches nothing; "de"
                    // becomes "DE" and selects index 4, while "de-DE" matches nothing and stays on
                    // English.
                    String locale = property != null ? property.toUpperCase() : "";
                    loadState = -1;
                    languageCode = languageCodes[0];
                    languageIndex = 0;
                    languageScan = 1;
                    while(languageScan < languageCodes.length)
                    {
                        if(locale.compareTo(languageCodes[languageScan]) == 0)
                        {
                            languageCode = languageCodes[languageScan];
                            languageIndex = languageScan;
                            return;
                        }
                        languageScan++;
                    }
                    return;
                }
            case -1:
                splashTimer -= frameDelta;
                // The splash lasts the 3000 ms set on enter; the timer is then reloaded with 2000
                // so the intro's first step waits 2 s.
                if(splashTimer <= 0L)
                {
                    splashTimer = 2000L;
                    loadState++;
                }
                break;
            case 0:
                splashTimer -= frameDelta;
                if(splashTimer <= 0L)
                {
                    // The intro sprite moves 5 px every 70 ms; from x = -15 it needs 57 steps,
                    // about 4 s, to pass 270.
                    splashTimer = 70L;
                    introSprite.tick();
                    introSprite.posX += 5;
                    if(introSprite.posX > 270)
                        loadState++;
                }
                break;
            // Steps 1 to 7 each do one piece of loading per frame so the loading animation is
            // drawn between heavy steps.
            case 1:
                initFonts();
                releaseAssets();
                // Uses the index chosen in state -2, so language detection must finish before this
                // step.
                loadLocaleStrings(languageIndex);
                lockResource(0);
                reclaimResources();
                loadState++;
                break;
            case 2:
                initKeyMasks();
                loadState++;
                break;
            case 3:
                loadTables();
                resetUseCounts();
                loadState++;
                break;
            case 4:
                loadOptions();
                initPending = false;
                loadState++;
                break;
            case 5:
                // The intro sprite is released before menu and game data are loaded.
                introSprite.release();
                introSprite = null;
                loadSounds();
                loadGameTables();
                loadState++;
                break;
            case 6:
                loadState++;
                break;
            case 7:
                buttonPanel = new SpriteAnimation(19928480);
                titleStrings = new String[] {getLocaleString(0L), getLocaleString(1L)};
                loadState++;
                break;
            case 8:
                loadingAnimation.release();
                loadingAnimation = null;
                // Replacing with exitCurrent set sends this screen phase 3, which drops the splash
                // image.
                replaceScreen(31, true, args);
                break;
            default:
                break;
            }
            return;
        }
        if(phase == 1)
        {
            // State -1 shows the splash centred on white; every other state clears to black, and
            // states other than -2 also draw the loading animation.
            if(loadState != -1)
            {
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 240, 320);
                if(loadState != -2)
                    loadingAnimation.paint(graphics);
            } else
            {
                graphics.setColor(-1);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(splashImage, 120, 160, 3);
            }
            switch(loadState)
            {
            case -2:
                return;
            case 0:
                // Uses the black colour set above to fill a 100-pixel band around the intro sprite
                // before drawing it.
                graphics.fillRect(introSprite.posX, introSprite.posY - 50, 240, 100);
                introSprite.paint(graphics);
                return;
            default:
                if(smallFont != null)
                {
                    // The footer text id 33 is drawn only once smallFont exists.
                    smallFont.drawText(graphics, getLocaleString(33L), 120, 310, 0, 1);
                    return;
                }
                break;
            }
        } else
        {
            if(phase == 2)
            {
                // The offscreen image is created once and reused if the loader is entered again.
                if(offscreenBuffer == null)
                {
                    offscreenBuffer = Image.createImage(240, 320);
                    offscreenGraphics = offscreenBuffer.getGraphics();
                }
                splashImage = loadImage(19922948);
                splashTimer = 3000L;
                loadingAnimation = new SpriteAnimation(19929392);
                releaseAssets();
                loadingAnimation.posX = 120;
                loadingAnimation.posY = 160;
                loadingAnimation.setSequence(0);
                loadingAnimation.tick();
                // pick one of eight intro variants; the first four use the first stat set
                int variant = Math.abs(random.nextInt()) % 8;
                // Variants 0-3 use partSpriteIds[0] and 4-7 partSpriteIds[1], so partSpriteIds must be loaded
                // before this screen is entered. part is the variant modulo 4; for parts 2 and 3
                // the third index is part - 1 in the first half and 0 in the second.
                boolean firstHalf = variant < 4;
                int part = variant;
                if(!firstHalf)
                    part -= 4;
                int thirdPart;
                if(!firstHalf)
                    thirdPart = part != 2 && part != 3 ? part : 0;
                else
                    thirdPart = part != 2 && part != 3 ? part : part - 1;
                int[] parts = {partSpriteIds[firstHalf ? 0 : 1][0][part], partSpriteIds[firstHalf ? 0 : 1][1][part], partSpriteIds[firstHalf ? 0 : 1][2][thirdPart]};
                // Frames start from the variant in the other half, then per-variant offsets apply.
                // Variant 6 gives part 2, third index 0, mirrored 2, frames {2, 1, 2} and start
                // frame 7; variant 1 gives frames {5, 5, 5} and start frame 0.
                int mirrored = firstHalf ? variant + 4 : variant - 4;
                int firstOffset = 0;
                switch(variant)
                {
                case 4:
                    firstOffset = -7;
                    break;
                case 7:
                    firstOffset = 1;
                    break;
                default:
                    break;
                }
                int firstFrame = mirrored - firstOffset;
                int secondOffset = 0;
                switch(variant)
                {
                case 4:
                    secondOffset = -6;
                    break;
                case 5:
                    secondOffset = -5;
                    break;
                case 6:
                    secondOffset = 1;
                    break;
                case 7:
                    secondOffset = 3;
                    break;
                default:
                    break;
                }
                int secondFrame = mirrored - secondOffset;
                int thirdOffset = 0;
                switch(variant)
                {
                case 4:
                    thirdOffset = -2;
                    break;
                case 5:
                    thirdOffset = -6;
                    break;
                case 7:
                    thirdOffset = 1;
                    break;
                default:
                    break;
                }
                byte[] frames = {(byte) firstFrame, (byte) secondFrame, (byte) (mirrored - thirdOffset)};
                introSprite = new SpriteAnimation();
                int startFrame;
                switch(variant)
                {
                case 0:
                    startFrame = 6;
                    break;
                case 6:
                    startFrame = 7;
                    break;
                default:
                    startFrame = 0;
                    break;
                }
                introSprite.loadData(6260, parts, null, frames, startFrame);
                introSprite.setSequence(4);
                // Starts just off the left edge and walks right during state 0.
                introSprite.posX = -15;
                introShown = false;
                introSprite.posY = 190;
                releaseAssets();
                // The next update runs locale detection.
                loadState = -2;
                return;
            }
            if(phase == 3)
                splashImage = null;
        }
    }
    /**
     * Shared by splash, pause and intro-step timing, in milliseconds.
     */
    public static long splashTimer;
    public static boolean introShown;
    private static SpriteAnimation loadingAnimation;
    private int languageScan = 0;
    private static Image splashImage;
    private static SpriteAnimation introSprite;
    private static String[] titleStrings;
    private static int storedValue;
    private static boolean wasHidden;
    private static int storedCount;
    private static int storedOffset;
    private static SpriteAnimation menuAnimation;
    private static int storedIndex;
    private static String pendingLabel;
    private static String[] extraLabels;
    private static int stepCounter;
    public static int selectedValue;
    public static int targetValue;
    private static short pendingShort;
    private static String pendingText;

    // ==============================================================================================
    /*
     * Drives a Canvas whose menu and character-creation screens share one set of static fields, and
     * each screen handler is called with a type code. Most state is shared: selection,
     * lastDrawnSelection and menuNeedsRedraw decide whether a paint redraws a whole menu or only its
     * highlight. currentMode steps the main menu through its intro animation, the action list and two
     * two-choice prompts. editorStep steps the character screen through its sections. That screen builds
     * a character sprite from partSpriteIds in setupNewPlayer or loadPlayer, and handlePartKeys
     * changes its parts one row at a time.
     */
    public static int keyTimer;
    private static int pendingValue;
    public static boolean useEditor = false;
    private static boolean lastBuiltType;
    private static GameData savedGame;
    private static int lastDrawnSelection;
    private static int scrollOffset;

    /**
     * Fills GameData.dirBits with the four masks the handlers test. Entries 1 and 3 (131076,
     * 1048832) move a row back and forward. Entries 0 and 2 (524352, 262160) change a value, for
     * example the part index in handlePartKeys.
     */
    public final void initKeyMasks() {
        GameData.dirBits = null;
        GameData.dirBits = new int[4];
        GameData.dirBits[0] = 524352;
        GameData.dirBits[1] = 131076;
        GameData.dirBits[2] = 262160;
        GameData.dirBits[3] = 1048832;
    }

    // Screen handlers: phase 0 updates, 1 paints, 2 enters and 3 leaves the screen.
    private final void handleSetupScreen(int phase, int level, int[] data) {
        if (phase == 0) {
            if (level == stackTopIndex) {
                // Only non-negative results are acted on here. Negative results mean no choice was
                // made on this update.
                int choice = handleInput(titleStrings.length);
                // firstRun is set when a choice is made, so the screen is pushed on the update
                // after the choice, once the loading frame has been painted.
                if (firstRun) {
                    replaceScreen(1, true, data);
                }
                if (choice >= 0) {
                    stopSounds();
                    reclaimResources();
                    // Choice 0 turns both flags on; any other choice turns both off.
                    gameStarted = musicOn = choice == 0;
                    firstRun = true;
                    return;
                }
            }
        } else if (phase == 1) {
            if (menuNeedsRedraw) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawMenu(titleText, titleStrings, selection, -1, 139, -1, 0, false);
                drawSoftKeys(smallFont, -1, 0);
                menuNeedsRedraw = false;
            } else if (selection != lastDrawnSelection) {
                drawListSelection(titleStrings, selection);
                lastDrawnSelection = selection;
            }
            // After a choice has been made, every paint clears the screen and shows only string 36
            // followed by "..." while loading runs.
            if (firstRun) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawSoftKeys(smallFont, -1, -1);
                smallFont.drawText(graphics, (new StringBuffer()).append(getLocaleString(36L)).append("...").toString(), 120, 310, 12, 1);
                return;
            }
        } else {
            if (phase == 2) {
                titleText = getLocaleString(19L);
                selection = 0;
                lastDrawnSelection = -1;
                // Cleared on enter so that re-entering this screen does not push the next screen
                // at once.
                firstRun = false;
                menuNeedsRedraw = true;
                return;
            }
            if (phase == 3) {
                releaseAssets();
            }
        }
    }

    private final void handleMainMenu(int phase, int level, int[] data) {
        if (phase == 0) {
            if (level == stackTopIndex) {
                boolean selected = false;
                actionTimer -= frameDelta;
                switch (currentMode) {
                    case 0:
                        // One animation step every 50 units. Example: with a 10-character title,
                        // liftedChar starts at 22 and rises to 29. It wraps to 0 at 30, then lifts
                        // characters 0 to 9 in turn, and then has ten idle steps.
                        if (actionTimer <= 0L) {
                            liftedChar++;
                            if (liftedChar >= creditsScrollHeights.length + 20) {
                                liftedChar = 0;
                            }
                            for (int i = 0; i < creditsScrollHeights.length; i++) {
                                creditsScrollHeights[i] = i == liftedChar ? (byte) 5 : (byte) Math.max(creditsScrollHeights[i] - 1, 0);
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
                        showMenu(mainMenuOptions, null, getLocaleString(10L));
                        break;
                    case 2: {
                        int choice;
                        // -1 means back. Inside a sub-list, parentMenu holds the parent list and
                        // back returns to it. At the top list, where parentMenu is null, back goes
                        // to screen 33.
                        if ((choice = handleInput(menuActions.length)) == -1) {
                            if (parentMenu != null) {
                                showMenu(mainMenuOptions, null, getLocaleString(10L));
                                break;
                            }
                            pushScreen(33, data);
                            break;
                        }
                        if (choice >= 0) {
                            selected = true;
                            // The list scroll is reset so the screen reached next does not inherit
                            // an old offset.
                            scrollOffset = 0;
                            menuNeedsRedraw = true;
                        }
                        break;
                    }
                    case 3: {
                        int choice;
                        // First two-choice prompt. Back returns to the list at the saved entry,
                        // and any choice records useEditor (true only for choice 0) before moving to
                        // screen 2.
                        if ((choice = handleInput(2)) == -1) {
                            currentMode = 2;
                            selection = savedListSelection;
                            menuNeedsRedraw = true;
                            break;
                        }
                        if (choice >= 0) {
                            useEditor = choice == 0;
                            pushScreen(2, data);
                        }
                        break;
                    }
                    case 4: {
                        int choice;
                        // Second prompt. -1 and choice 1 return to the list, choice 0 moves on to
                        // the first prompt, and any other result waits.
                        if ((choice = handleInput(2)) != -1 && choice != 1) {
                            if (choice == 0) {
                                menuNeedsRedraw = true;
                                currentMode = 3;
                            }
                            break;
                        }
                        currentMode = 2;
                        selection = savedListSelection;
                        menuNeedsRedraw = true;
                        break;
                    }
                    default:
                        break;
                }
                if (selected) {
                    savedListSelection = selection;
                    // menuActions holds action ids, not list positions, so the same id behaves the
                    // same way wherever it appears in a list.
                    switch (menuActions[selection]) {
                        case 0:
                            // Action 0 opens the second prompt with entry 1 preselected when save
                            // info exists, and otherwise opens the first prompt at entry 0.
                            selection = readLegacySave() != null ? 1 : 0;
                            currentMode = readLegacySave() != null ? 4 : 3;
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
                            pushScreen(3, data);
                            break;
                        case 4:
                            pushScreen(4, data);
                            break;
                        case 5:
                            pushScreen(5, data);
                            break;
                        case 6:
                            pushScreen(33, data);
                            break;
                        case 7:
                            // Actions 7 to 10 come from newGameOptions. Each one sets hardMode
                            // before switching to its own screen.
                            hardMode = true;
                            pushScreen(21, data);
                            break;
                        case 8:
                            hardMode = true;
                            pushScreen(20, data);
                            break;
                        case 9:
                            hardMode = true;
                            pushScreen(19, data);
                            break;
                        case 10:
                            hardMode = true;
                            pushScreen(22, data);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            }
        } else {
            if (phase == 4) {
                // lastSelection is recorded while the action list is painted, so returning here
                // highlights the entry that was last shown.
                selection = lastSelection;
                menuNeedsRedraw = true;
                lastDrawnSelection = -1;
                return;
            }
            if (phase == 1) {
                graphics.setClip(0, 0, 240, 320);
                if (menuNeedsRedraw) {
                    // The background is repainted only on a full redraw; highlight-only updates
                    // leave it in place.
                    graphics.drawImage(offscreenBuffer, 0, 0, 0);
                }
                switch (currentMode) {
                    case 0: {
                        (new StringBuffer()).append(getLocaleString(12L)).append(" ")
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
                                SpriteAnimation image = i == liftedChar ? font : smallFont;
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
                        if (menuNeedsRedraw) {
                            // A list of seven or more entries starts 19 pixels higher, at y 121
                            // instead of 140.
                            drawMenu(promptText, items, selection, -1, 140 - (menuActions.length >= 7 ? 19 : 0), -1, 0, false);
                            menuNeedsRedraw = false;
                        } else if (lastDrawnSelection != selection) {
                            drawListSelection(items, selection);
                            lastDrawnSelection = selection;
                            lastSelection = selection;
                        }
                        drawSoftKeys(smallFont, 1, 0);
                        break;
                    }
                    case 3:
                    case 4: {
                        // Modes 3 and 4 share the same two entries and differ only in the title
                        // string.
                        String title = currentMode == 3 ? getLocaleString(393231L) : getLocaleString(393232L);
                        String[] items = {getLocaleString(393233L), getLocaleString(393234L)};
                        if (menuNeedsRedraw) {
                            drawMenu(title, items, selection, -1, 140, -1, 0, false);
                            drawSoftKeys(smallFont, 1, 0);
                            menuNeedsRedraw = false;
                            break;
                        }
                        if (lastDrawnSelection != selection) {
                            drawListSelection(items, selection);
                            lastDrawnSelection = selection;
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            if (phase == 2) {
                clearKeyQueue();
                // The sprite is created once and kept across later entries to this screen.
                if (arrowIcons == null) {
                    arrowIcons = new SpriteAnimation(7345588);
                }
                currentMode = 0;
                actionTimer = 50L;
                menuNeedsRedraw = true;
                lastDrawnSelection = -1;
                Image image = loadImage(2097156);
                buildBackdrop(image);
                offscreenGraphics.drawImage(image, 0, 0, 0);
                // The animation array is sized to the title text. Starting liftedChar 12 past the
                // end gives 12 idle steps before the first character lifts.
                creditsText = getLocaleString(23L);
                creditsScrollHeights = new byte[creditsText.length()];
                liftedChar = creditsScrollHeights.length + 12;
                lockResource(6);
                lockResource(9);
                reclaimResources();
                long[] saveInfo;
                // Without save info the list is actions 0, 3, 4, 5 and 6. With save info, action 1
                // is added first, and action 2 is also added when saveInfo[1] is non-zero.
                if ((saveInfo = readLegacySave()) == null) {
                    mainMenuOptions = new byte[]{0, 3, 4, 5, 6};
                } else {
                    if (saveInfo[1] == 0L) {
                        mainMenuOptions = new byte[]{1, 0, 3, 4, 5, 6};
                    } else {
                        mainMenuOptions = new byte[]{1, 0, 3, 2, 4, 5, 6};
                    }
                    buttonLabels[1] = (new StringBuffer()).append(getLocaleString(589952L)).append(" ").append(formatDate(saveInfo[0])).toString();
                }

                newGameOptions = new byte[]{7, 8, 9, 10};
                hardMode = false;

                releaseAssets();
                clearKeyQueue();
                playSound(21, true);
                return;
            }
            if (phase == 3) {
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
     * Opens a list at savedListSelection. levelOpts is the list that back returns to, or null for the top
     * list.
     */
    private static final void showMenu(byte[] options, byte[] levelOpts, String prompt) {
        selection = savedListSelection;
        promptText = prompt;
        parentMenu = levelOpts;
        menuActions = options;
        actionTimer = 50L;
        currentMode = 2;
        menuNeedsRedraw = true;
    }

    private static final String getMusicLabel() {
        return (new StringBuffer()).append(getLocaleString(589962L)).append(" ").append(getLocaleString(musicOn ? 0L : 1L)).toString();
    }

    private static final String getVibrationLabel() {
        return (new StringBuffer()).append(getLocaleString(589963L)).append(" ").append(getLocaleString(gameStarted ? 0L : 1L)).toString();
    }

    private final void handleCharacterScreen(int phase, int level, int[] data) {
        if (phase == 0) {
            if (level == stackTopIndex) {
                // Advances the sprite animation by one frame every 100 units, independently of the
                // editorStep logic.
                actionTimer -= frameDelta;
                editorDirty = false;
                if (actionTimer <= 0L) {
                    cursorSprite.tick();
                    actionTimer = 100L;
                }

                // Steps: 0 and 1 are one-update transitions, 2 picks the player type, 3 edits the
                // name, 4 picks parts, 5 picks colours, 6 spends points on the bars, 7 shows text
                // pages. Without a save the screen goes straight from 0 to 7.
                switch (editorStep) {
                    case 0:
                        ++editorStep;
                        editorDirty = true;
                        if (!useEditor) {
                            editorStep = 7;
                        }
                        break;
                    case 1:
                        ++editorStep;
                        editorDirty = true;
                        break;
                    case 2:
                        // Mask 262160 selects the type with firstTypeChosen true, and mask 524352
                        // selects the other type.
                        if ((keyState & ~previousKeys & 262160) != 0) {
                            firstTypeChosen = true;
                            editorDirty = true;
                        } else if ((keyState & ~previousKeys & 524352) != 0) {
                            firstTypeChosen = false;
                            editorDirty = true;
                        }
                        break;
                    case 3:
                        // The edited text is stored in the field of the current type, so each type
                        // keeps its own name.
                        if (updateTextInput()) {
                            if (firstTypeChosen) {
                                firstTypeName = getText();
                            } else {
                                currentText = getText();
                            }

                            editorDirty = true;
                        }
                        break;
                    case 4:
                        editorDirty = true;
                        handlePartKeys();
                        break;
                    case 5:
                        editorDirty = true;
                        handleColorKeys();
                        break;
                    case 6:
                        // With no key held, the hold delay returns to 500 and barEmpty is
                        // cleared before the bar timers run.
                        if (keyState == 0) {
                            barEmpty = false;
                            barTimer = 500;
                            clearKeyQueue();
                        } else if ((keyState & ~previousKeys & 131076) != 0) {
                            barIndex = Math.max(barIndex - 1, 0);
                            barTimer = 500;
                            editorDirty = true;
                        } else if ((keyState & ~previousKeys & 1048832) != 0) {
                            barIndex = Math.min(barIndex + 1, 3);
                            barTimer = 500;
                            editorDirty = true;
                        }

                        // Bars are adjusted through transferBarPoints: the mask at entry 0 with +1 and
                        // the mask at entry 2 with -1.
                        transferBarPoints(524352, 1);
                        transferBarPoints(262160, -1);
                        // Confirming the bars is allowed only once pointsLeft is 0. It jumps to the
                        // pages at step 7 and sets funds to 150.
                        if (pointsLeft == 0 && (keyState & ~previousKeys & 2129952) != 0) {
                            editorStep = 7;
                            editorDirty = true;
                            funds = 150;
                            playSound(27, true);
                        }
                        break;
                    case 7:
                        if ((keyState & ~previousKeys & 2129952) != 0) {
                            playSound(27, true);
                            // A confirm while stepTextPage is below zero only moves it up by one.
                            // Any other confirm finishes the screen: without a save it first sets
                            // the four bars to 5 and funds to 150, then calls applyEditorResult and
                            // resets to screen 30.
                            if (stepTextPage < 0) {
                                ++stepTextPage;
                                editorDirty = true;
                            } else {
                                if (!useEditor) {
                                    barValues[0] = 5;
                                    barValues[1] = 5;
                                    barValues[2] = 5;
                                    barValues[3] = 5;
                                    funds = 150;
                                }
                                applyEditorResult();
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
                if ((keyState & ~previousKeys & 32768) == 0 && ((keyState & ~previousKeys & 32) == 0 || editorStep == 3)
                        && (editorStep != 3 || (keyState & ~previousKeys & 1048576) == 0) && ((keyState & ~previousKeys & 1048832) == 0
                        || editorStep != 2 && (editorStep != 4 || partRow != 2 || !atFirstOrLast) && (editorStep != 5 || cursorRow != 3 || !atFirstOrLast)) || editorStep >= 6
                        || editorStep <= 1) {
                    // Back is taken on 16384, on 131072 in step 3, or on 131076 at the first row
                    // of step 4 or 5 once atFirstOrLast is set. It applies from step 2 upward.
                    if (((keyState & ~previousKeys & 16384) != 0 || editorStep == 3 && (keyState & ~previousKeys & 131072) != 0
                            || (keyState & ~previousKeys & 131076) != 0 && (editorStep == 4 && partRow == 0 && atFirstOrLast || editorStep == 5 && cursorRow == 0 && atFirstOrLast))
                            && editorStep >= 2) {
                        // With a save, back moves one step. Below step 2 the screen pops; landing
                        // on 3 restores the stored name. Landing on 5 resets the rows and sets
                        // step 1, which the next update turns into 2. Landing on 6 shows the
                        // previous page instead while stepTextPage is above 0.
                        if (useEditor) {
                            playSound(28, true);
                            editorDirty = true;
                            --editorStep;
                            if (editorStep < 2) {
                                popScreen(true);
                            } else if (editorStep == 3) {
                                setText(firstTypeChosen ? firstTypeName : currentText);
                            } else if (editorStep == 5) {
                                partRow = 0;
                                cursorRow = 0;
                                editorStep = 1;
                                barIndex = 0;
                            } else if (editorStep == 6) {
                                barIndex = 0;
                                if (stepTextPage > 0) {
                                    --stepTextPage;
                                    ++editorStep;
                                }
                            }
                        } else if (editorStep == 7) {
                            if (stepTextPage > 0) {
                                --stepTextPage;
                                editorDirty = true;
                            } else {
                                popScreen(true);
                            }
                        }
                    }
                } else {
                    playSound(27, true);
                    editorDirty = true;
                    // The sprite is rebuilt only when the type differs from the one in place at
                    // the last advance from step 2. lastBuiltType starts true on enter.
                    if (editorStep == 2 && lastBuiltType != firstTypeChosen) {
                        setupNewPlayer();
                    }

                    lastBuiltType = firstTypeChosen;
                    ++editorStep;
                    // An empty name on entering step 3 or 4 is replaced by the default string for
                    // the current type.
                    if (editorStep == 3 && textBuffer.length() == 0 || editorStep == 4 && textBuffer.length() == 0) {
                        if (firstTypeChosen) {
                            firstTypeName = getLocaleString(458752L);
                            setText(firstTypeName);
                        } else {
                            currentText = getLocaleString(458753L);
                            setText(currentText);
                        }
                    } else if (editorStep == 3) {
                        setText(firstTypeChosen ? firstTypeName : currentText);
                    }
                }

                if (resumePending) {
                    resumePending = false;
                    editorDirty = true;
                    return;
                }
            }
        } else if (phase == 1) {
            graphics.setClip(0, 0, 240, 320);
            switch (editorStep) {
                case 1:
                    // Step 1 clears the screen to white once, before the panel is drawn.
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 240, 320);
                    break;
                case 7:
                    // Pages are drawn only on updates that requested a repaint; otherwise the
                    // previous frame stays on screen.
                    if (editorDirty) {
                        if (offscreenBuffer != null) {
                            graphics.drawImage(offscreenBuffer, 0, 0, 0);
                        }

                        drawLabelBoxOffset(getLocaleString(458760L), 0, 0, 240, 316);
                        font.drawWrappedText(graphics, getLocaleString(458761 + stepTextPage), 13, 27, 219, 320, 12, 0);
                        drawSoftKeys(smallFont, 1, 0);
                        editorDirty = false;
                    }
                    break;
                default:
                    break;
            }

            // The whole form is redrawn at once, and only when something changed. Each section's
            // outline and button are highlighted by comparing editorStep with that section's number.
            if (editorDirty && editorStep <= 6) {
                drawLabelPanel(null, 0, 0, 240, 320);
                drawSoftKeys(smallFont, 1, 0);
                smallFont.drawText(graphics, getLocaleString(458754L), 232, 15, 0, 8);
                drawOutlineBox(8, 20, 224, 22, editorStep == 2);
                drawCheckbox(getLocaleString(458758L), 11, 29, firstTypeChosen, editorStep == 2);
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
                drawCheckbox(getLocaleString(458759L), 83 + labelOffset - 6, 29, !firstTypeChosen, editorStep == 2);
                drawButton(getLocaleString(9L), editorStep == 2, 192, 30, 38);
                graphics.setColor(18568);
                graphics.fillRect(8, 47, 224, 11);
                smallFont.drawText(graphics, (new StringBuffer()).append(getLocaleString(458757L)).append(capsLock ? " (#ABC)" : " (#abc)").toString(), 232, 57, 0, 8);
                drawOutlineBox(8, 61, 224, 22, editorStep == 3);
                // The cursor is placed after the last character while the name is edited and the
                // blink is on; -1 hides it.
                drawTextField(firstTypeChosen ? firstTypeName : currentText, editorStep == 3 && cursorVisible ? textBuffer.length() : -1, 12, 63, 176);
                drawButton(getLocaleString(9L), editorStep == 3, 192, 71, 38);
                smallFont.drawText(graphics, getLocaleString(458755L), 232, 97, 0, 8);
                drawSettingsRows(editorStep == 5, editorStep == 4);
                smallFont.drawText(graphics, getLocaleString(458756L), 232, 199, 0, 8);
                drawOutlineBox(8, 205, 224, 96, editorStep == 6);
                font.drawText(graphics, (new StringBuffer()).append(getLocaleString(393247L)).append(pointsLeft).toString(), 120, 220, 0, 1);

                // The four bar rows sit 18 pixels apart, with text at y 240, 258, 276 and 294, and
                // icon frames 8 to 11.
                for (int row = 0; row < 4; ++row) {
                    font.drawText(graphics, statNames[0 + row], 18, 247 + row * 18 - 3 - 4, 0, 0);
                    characterIcons.paintFrame(graphics, 8 + row, 173, 249 + row * 18 - 3 - 4, 0);
                    drawSideArrows(barIndex == row, 128, 237 + row * 18 - 3 - 4, 36);
                    font.drawText(graphics, (new StringBuffer()).append("").append(barValues[row]).toString(), 151, 247 + row * 18 - 3 - 4, 0, 1);
                }

                drawButton(getLocaleString(9L), editorStep == 6 && pointsLeft == 0, 188, 289, 38);
                drawSoftKeys(smallFont, 1, 0);
                editorDirty = false;
            }

            // Every step except the pages also draws the panel on each paint, even when the form
            // itself was not redrawn.
            if (editorStep != 7) {
                drawPanel();
                return;
            }
        } else if (phase == 2) {
            lockResource(7);
            reclaimResources();
            lastBuiltType = true;
            // The type starts from useEditor, and lastBuiltType starts true, so the first advance from step
            // 2 rebuilds the sprite only if that type has been changed.
            firstTypeChosen = useEditor;
            firstTypeName = getLocaleString(458752L);
            currentText = getLocaleString(458753L);

            initKeyLabels();
            setupNewPlayer();
            characterIcons = new SpriteAnimation(19928480);
            // Starting values for each entry: 20 points to hand out, the first step, and a
            // 500-unit timer.
            pointsLeft = 20;
            editorStep = 0;
            actionTimer = 500L;

            for (byte index = 0; index < 5; ++index) {
                barValues[index] = 0;
            }
        } else if (phase == 3) {
            // Frees the icon sprite and the resource locked on enter; characterIcons is null
            // afterwards until the screen is entered again.
            clearTextBuffers();
            characterIcons.release();
            characterIcons = null;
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
        drawButton(getLocaleString(9L), partsFocused, 30, 172, 38);
        drawButton(getLocaleString(9L), colorsFocused, 171, 172, 38);

        // Four colour rows, 16 pixels apart starting at y 105. Each row shows the colorCache
        // swatch, and its bar is highlighted at cursorRow.
        for (int row = 0, y = 105; row < 4; ++row, y += 16) {
            graphics.setColor(colorCache[row]);
            graphics.fillRect(122, y + 2, 9, 9);
            graphics.setColor(10074060);
            graphics.drawRect(120, y, 12, 12);
            graphics.drawLine(112, y + 6, 50, y + 6);
            drawSideArrows(colorsFocused && row == cursorRow, 112, y, 22);
        }

        // Three part rows at y 113, 129 and 145, with the bar highlighted at partRow.
        for (int row = 0, y = 113; row < 3; ++row, y += 16) {
            drawSideArrows(partsFocused && row == partRow, 24, y, 39);
        }

    }

    /**
     * Default look for the current type. Parts start at indices 4, 4 and 0 or 1 of that type's
     * partSpriteIds lists, and cursorValues take type-dependent defaults. The sprite is built from the
     * chosen part values plus cursorValues 0, 2 and 3, and is then placed by initEditorSprite.
     */
    public static final void setupNewPlayer() {
        selectedIndices = new int[3];
        selectedIndices[0] = 4;
        selectedIndices[1] = 4;
        selectedIndices[2] = firstTypeChosen ? 1 : 0;
        int[][] stats = partSpriteIds[firstTypeChosen ? 0 : 1];
        cursorValues = new byte[4];
        cursorValues[0] = 4;
        cursorValues[1] = 1;
        cursorValues[2] = (byte) (firstTypeChosen ? 7 : 1);
        cursorValues[3] = (byte) (firstTypeChosen ? 4 : 2);
        cursorSprite = new SpriteAnimation();
        int[] parts = new int[]{stats[0][selectedIndices[0]], stats[1][selectedIndices[1]], stats[2][selectedIndices[2]]};
        byte[] values = new byte[]{cursorValues[0], cursorValues[2], cursorValues[3]};
        cursorSprite.loadData(6260, parts, null, values, 0);
        initEditorSprite();
    }

    /**
     * Copies the current GameData character into the editing fields. It uses that character's
     * sprite object itself, so later part changes act on it directly. Both names are emptied, and
     * firstTypeChosen is true when playerType is 0.
     */
    public static final void loadPlayer() {
        firstTypeChosen = GameData.characterType == 0;
        currentText = "";
        firstTypeName = "";
        cursorSprite = GameData.players[GameData.playerIndex].activeState;
        selectedIndices = new int[3];
        selectedIndices[0] = GameData.partChoices[0];
        selectedIndices[1] = GameData.partChoices[1];
        selectedIndices[2] = GameData.partChoices[2];
        cursorValues = new byte[4];
        cursorValues[0] = GameData.paletteData[0];
        cursorValues[1] = (byte) GameData.baseIndex;
        cursorValues[2] = GameData.paletteData[1];
        cursorValues[3] = GameData.paletteData[2];
        initEditorSprite();
    }

    /**
     * Places the sprite at 47,160 with sequence 7. It fills colorCache entries 0 to 2 through
     * updateColor, then calls updateHighlightColor.
     */
    public static final void initEditorSprite() {
        cursorSprite.posX = 47;
        cursorSprite.posY = 160;
        cursorSprite.setSequence(7);
        colorCache = new int[4];
        updateColor(0);
        updateColor(1);
        updateColor(2);
        updateHighlightColor();
    }

    public final void handlePartKeys() {
        // The list of values that the current part row can take.
        int[] stats = partSpriteIds[firstTypeChosen ? 0 : 1][partRow];
        boolean changed = false;
        // atFirstOrLast becomes true only when the row was already at 0, which lets the next press
        // leave step 4 backwards.
        if ((keyState & ~previousKeys & 131076) != 0) {
            atFirstOrLast = false;
            if (partRow == 0) {
                atFirstOrLast = true;
            }

            partRow = Math.max(partRow - 1, 0);
        } else if ((keyState & ~previousKeys & 1048832) != 0) {
            atFirstOrLast = false;
            if (partRow == 2) {
                atFirstOrLast = true;
            }

            partRow = Math.min(++partRow, 2);
        } else if ((keyState & ~previousKeys & 262160) != 0) {
            // Wrapping below 0 goes to the last entry, then skips back over trailing repeats.
            // Example {3,5,8,8,8}: index 4, then 3, then 2, where 8 differs from 5. This relies on
            // the list not being one repeated value.
            --selectedIndices[partRow];
            if (selectedIndices[partRow] < 0) {
                selectedIndices[partRow] = stats.length - 1;

                // Skip back over duplicate entries at the end of the list
                while (stats[selectedIndices[partRow]] == stats[selectedIndices[partRow] - 1]) {
                    --selectedIndices[partRow];
                }
            }

            changed = true;
        } else if ((keyState & ~previousKeys & 524352) != 0) {
            // Moving onto a value already seen earlier counts as the end, and so does moving past
            // the array. Example {3,5,8,8,8}: index 2 goes to 3, stats[3] equals stats[2], so the
            // index wraps to 0.
            ++selectedIndices[partRow];
            if (selectedIndices[partRow] < stats.length) {
                // Wrap around once a value repeats an earlier entry
                for (int i = 0; i < selectedIndices[partRow]; ++i) {
                    if (stats[selectedIndices[partRow]] == stats[i]) {
                        selectedIndices[partRow] = 0;
                        break;
                    }
                }
            } else {
                selectedIndices[partRow] = 0;
            }

            changed = true;
        } else if ((keyState & 49152) == 0) {
            editorDirty = false;
        }

        if (changed) {
            // Only the edited part is replaced on the sprite, using cursorValues[1], and then that
            // row's colour is refreshed.
            cursorSprite.setPartValue(partRow, stats[selectedIndices[partRow]], cursorValues[1]);
            updateColor(partRow);
        }

    }

    // ==============================================================================================
    /*
     * Drives a set of menu screens through handlers that share one set of static fields and take an
     * event code: 0 handles input, 1 paints, 2 sets up on entry, 3 tears down on exit, and 4 asks for
     * a repaint. Input is read edge-triggered as keyState & ~previousKeys, so a held key acts once per
     * press. Scrollable text screens page by keeping the start offset of each page already shown on
     * undoStack. The slot and list screens keep a selected index and repaint fully only when
     * needsRedraw is set; otherwise they touch only the pixels that changed. A colour editor keeps
     * four cursor values and writes the chosen parts and colours into GameData, and loadTables parses
     * fixed-size records from a locked resource into parallel arrays.
     */
    /**
     * Key bitmask as it stood before the last processKeys pass, so keyState & ~previousKeys gives
     * the keys that went down in that pass.
     */
    /**
     * Key bits from the previous update. Every handler finds newly pressed keys with keyState &
     * ~previousKeys, so a held key counts only on the update where it first appears.
     */
    /** Hält die zuletzt gedrückten Tasten fest. */
    /**
     * Key bits from the previous frame; keyState & ~previousKeys gives the keys newly pressed this
     * frame, which every handler uses so that a held key acts only once.
     */
    /**
     * Masked as keyState & ~previousKeys throughout, which keeps only keys down now that were not
     * down on the previous read, so holding a key acts once.
     */
    /** Hält die aktuell gedrückten Tasten fest. */
    /**
     * Bit mask of the keys held this frame; keyState & ~previousKeys gives only keys that went
     * down since the last frame, which is how every handler here reacts once per press.
     */
    /**
     * Bit mask of keys held this frame; previousKeys holds last frame's mask, so a bit set here
     * but clear there is a fresh press, and the reverse is a release.
     */
    /**
     * Read index of the key ring in keyEvents. The queue is empty when this equals keyWriteIndex.
     */
    /**
     * Repeat countdown, lowered by frameDelta on every processKeys pass and reset to 0 whenever an
     * event is queued.
     */

   /**
    * keyState holds the keys down this frame and previousKeys those down last frame; masking with
    * ~previousKeys leaves only the keys pressed since the last frame.
    */
   public static int
      previousKeys,
      keyState,
      keyReadIndex,
      keyRepeatCountdown,
      scrollValue;
    /**
     * Time step subtracted from the key repeat countdown on each processKeys pass. With 0 the
     * countdown never advances.
     */
    /**
     * Milliseconds since the previous frame, never below 40 while frames run; every timer in this
     * class counts down by it.
     */
    /**
     * Elapsed amount per update, subtracted from actionTimer by the main menu and character
     * handlers.
     */
	/**
	 * Time elapsed since the last tick; subtracted each update from eventTimerMs, blinkTimer,
	 * blinkDuration and actionTimer.
	 */
    /** Seit dem letzten Frame vergangene Zeit. */
    /**
     * Elapsed units subtracted from quizBlinkTimer, scoreStepTimer, phaseTimer and endTimer each update.
     */
    /**
     * Amount every countdown timer in this class is reduced by on each tick; the timer values
     * below are in the same units.
     */

   public static int
      frameDelta = 0,
      state;

   public static boolean
      forceRedraw = false;

   public static int[][][] partSpriteIds,
                           partPaletteIds;

   public static String[] messages;

   private static String[]
      captions,
      hints,
      titles;

   private static int viewMode;
    /**
     * playSound uses this as a flag meaning an earlier call started a clip. While it is set, a
     * non-forced request can be refused.
     */
    /**
     * Set by every stack change so paint skips the draw phase for that frame.
     */
    private boolean stackChanged = false;
	/**
	 * Set on open, close and state changes to ask phase 1 for a full repaint; cleared after it so
	 * later frames only touch what changed.
	 */

   private static boolean needsRedraw;

   private static int savedValue;
    /**
     * Row of the four stat bars under edit in step 6, clamped to 0..3.
     */
    /**
     * Amount still to hand out across the stat bars; it starts at 20 on enter. Step 6 can be
     * confirmed only when it is 0.
     */

   /**
    * barIndex picks the barValues entry that transferBarPoints changes, pointsLeft is the pool it draws
    * from, and barTimer is the auto-repeat countdown.
    */
   private static int
      barIndex,
      pointsLeft,
      barTimer;

   private static String[] formatStrings;

   private static int selectedContact;

   private static short undoTop;

   /**
    * screenTop is the text offset of the first character shown; screenBottom is where the next
    * page starts, or -1 when the text fits.
    */
   private static int
      screenTop,
      screenBottom;

   private static int selectedMessage;

   private static SpriteAnimation listAnim;

   private static boolean headerDirty;

   private static int
      shownPage,
      rowCount;

   /**
    * True when the list shows only the rows from findActiveRow and countActiveRows.
    */
   private static boolean activeRowsOnly;

   private static int saveEntrySlot;

   private static SpriteAnimation arrowIcons;

   public static int tick;

   private static int returnMode;

   private static int highlightRow;

   private static char lastChar;

   private static byte[] progressValues;

   public static short[][] saveEntries;

   public static short[][] saveStates;

   public static long[] saveDates;

   public static int totalEntries;

   /**
    * Moves the editor row with up/down and cycles that row's value with left/right, acting on one
    * newly pressed key per frame because the tests are chained; when no such key is new and
    * neither 0xc000 bit is held, editorDirty is cleared.
    */
   public final void handleColorKeys() {
      boolean valueChanged = false;
      // The border flag is set only if the row was 0 or 3 before the move, so pressing up on row 0
      // keeps the row at 0 and shows the border.
      if ((keyState & ~previousKeys & 0x20004) != 0) {
         atFirstOrLast = false;
         if (cursorRow == 0 || cursorRow == 3)
            atFirstOrLast = true;
         cursorRow = Math.max(cursorRow - 1, 0);
      } else if ((keyState & ~previousKeys & 0x100100) != 0) {
         atFirstOrLast = false;
         if (cursorRow == 0 || cursorRow == 3)
            atFirstOrLast = true;
         cursorRow = Math.min(cursorRow + 1, 3);
      } else if ((keyState & ~previousKeys & 0x40010) != 0) {
         // The pre-decrement turns 0 into -1, which wraps to 7, so values cycle through 0..7 in
         // both directions.
         if (--cursorValues[cursorRow] < 0)
            cursorValues[cursorRow] = 7;
         valueChanged = true;
      } else if ((keyState & ~previousKeys & 0x80040) != 0) {
         if (++cursorValues[cursorRow] >= 8)
            cursorValues[cursorRow] = 0;
         valueChanged = true;
      } else if ((keyState & 0xc000) == 0)
         editorDirty = false;
      // Only value changes repaint the sprite: row 1 recolours every part from characterData,
      // while rows 0, 2 and 3 change one part and are passed to updateColor as 0, 1 and 2.
      if (valueChanged) {
         if (cursorRow == 1) {
            cursorSprite.updateParts(cursorValues[1]);
            updateHighlightColor();
         } else {
            cursorSprite.updatePart(cursorTypes[cursorRow], cursorValues[cursorRow], cursorValues[1]);
            updateColor(cursorRow < 1 ? cursorRow : cursorRow - 1);
         }
      }
   }

   /**
    * Copies the editor result into GameData; every lookup uses table 0 of partSpriteIds and
    * partPaletteIds when firstTypeChosen is true and table 1 otherwise.
    */
   public final void applyEditorResult() {
      GameData.partChoices = new byte[] {
                                                   (byte) selectedIndices[0],
                                                   (byte) selectedIndices[1],
                                                   (byte) selectedIndices[2]
                                                };
      GameData.spriteIds = new int[] {
                                            partSpriteIds[firstTypeChosen ? 0 : 1][0][selectedIndices[0]],
                                            partSpriteIds[firstTypeChosen ? 0 : 1][1][selectedIndices[1]],
                                            partSpriteIds[firstTypeChosen ? 0 : 1][2][selectedIndices[2]]
                                         };
      // The fourth bonus is a fixed constant, not a lookup.
      GameData.paletteIds = new int[] {
                                              partPaletteIds[firstTypeChosen ? 0 : 1][0][selectedIndices[0]],
                                              partPaletteIds[firstTypeChosen ? 0 : 1][1][selectedIndices[1]],
                                              partPaletteIds[firstTypeChosen ? 0 : 1][2][selectedIndices[2]],
                                              0x50219C
                                           };
      // Cursor slots 0, 2 and 3 are stored together in that order, and slot 1, the highlight, is
      // stored on its own, matching the slot mapping in updateColor.
      GameData.paletteData = new byte[] { cursorValues[0], cursorValues[2], cursorValues[3] };
      GameData.baseIndex = cursorValues[1];
      GameData.characterType = firstTypeChosen ? 0 : 1;
      GameData.characterName = firstTypeChosen ? firstTypeName : currentText;
   }

   /**
    * Only resets activityUseCounts; loadTables makes the same allocation itself.
    */
   public static final void resetUseCounts() {
      activityUseCounts = new byte[29];
   }

   /**
    * Parses resource 10 into parallel arrays with one entry per record; the resource stays locked
    * while its cached buffer is read and is unlocked only after every field has been copied out.
    */
   public static final void loadTables() {

      activityUseCounts = new byte[29];
      lockResource(10);
      reclaimResources();

      byte[] buf = getCachedBytes(10);
      // offset walks one count byte and then count records of 16 bytes each (two shorts, four
      // bytes, four shorts), so record i starts at 1 + 16 * i; for example, record 2 starts at
      // offset 33.
      int offset = 0;

      // Read count from buffer
      byte count = (byte) readUnsignedByte(buf, offset++);

      // Allocate tables
      activityDurations = new short[count];
      comboCosts = new short[count];
      hintAvailable1 = new byte[count];
      hintAvailable0 = new byte[count];
      hintAvailable3 = new byte[count];
      hintAvailable2 = new byte[count];
      slotPositions = new short[count][2];
      overlayPositions = new short[count][2];

      // Fill tables
      for (int i = 0; i < count; i++) {

         activityDurations[i] = (short) readUnsignedShort(buf, offset);
         offset += 2;

         comboCosts[i] = (short) readUnsignedShort(buf, offset);
         offset += 2;

         // The four single-byte fields are stored in the order 1, 0, 3, 2, so this read order must
         // be kept.
         hintAvailable1[i] = (byte) readUnsignedByte(buf, offset++);

         hintAvailable0[i] = (byte) readUnsignedByte(buf, offset++);

         hintAvailable3[i] = (byte) readUnsignedByte(buf, offset++);

         hintAvailable2[i] = (byte) readUnsignedByte(buf, offset++);

         // slotPositions and overlayPositions take the last 8 bytes of each record, two shorts apiece.
         slotPositions[i][0] = (short) readUnsignedShort(buf, offset);
         offset += 2;

         slotPositions[i][1] = (short) readUnsignedShort(buf, offset);
         offset += 2;

         overlayPositions[i][0] = (short) readUnsignedShort(buf, offset);
         offset += 2;

         overlayPositions[i][1] = (short) readUnsignedShort(buf, offset);
         offset += 2;
      }

      // Release resource
      unlockResource(10);
      reclaimResources();
   }

   /**
    * Filling the rectangle first gives the sprite a cleared background to paint over.
    */
   public final void drawPanel() {
      graphics.setColor(0x99B7CC);
      graphics.fillRect(32, 106, 30, 57);
      cursorSprite.paint(graphics);
   }

   /**
    * Derives the colour of editor part index (0..2) from palette entry 13, 10 or 13 of the frame
    * picked by that part's cursor value, and stores it as 0xRRGGBB in the matching colorCache
    * slot.
    */
   public static final void updateColor(int index) {
      SpriteSheet ss = SpriteSheet.open(partSpriteIds[firstTypeChosen ? 0 : 1][index][selectedIndices[index]]);
      ss.load();
      int[] images = ss.entryIds;
      // Part 0, 1 or 2 reads cursor slot 0, 2 or 3, made zero-based; cursor 0 gives -1, which
      // means frame 7, except for part 0, which takes the fixed 0xA0 with no lookup.
      int value = cursorValues[index < 1 ? index : index + 1] - 1;
      if (value < 0) {
         value = 7;
         if (index == 0) {
            colorCache[0] = 0xA0;
            return;
         }
      }
      ss = SpriteSheet.open(images[value]);
      ss.load();
      byte[] rgb = ss.data;
      int paletteEntry = 0;
      switch (index) {
         case 0:
            paletteEntry = 13;
            break;

         case 1:
            paletteEntry = 10;
            break;

         case 2:
            paletteEntry = 13;
            break;
      }
      // Palette entries are 3 bytes of R, G and B, so entry 10 starts at byte 30; each byte is
      // masked with 255 because Java bytes are signed, and 0xCC would otherwise become a negative
      // int.
      int byteOffset = paletteEntry * 3;
      int cacheSlot = index < 1 ? index : index + 1;
      colorCache[cacheSlot] = ((rgb[byteOffset] & 255) << 16)
                       + ((rgb[byteOffset + 1] & 255) << 8)
                       + (rgb[byteOffset + 2] & 255);
   }

   /**
    * Packs bytes 3, 4 and 5 of the characterData row for cursorValues[1] into 0xRRGGBB as the
    * highlight colour.
    */
   public static final void updateHighlightColor() {
      byte[] rgb = characterData[cursorValues[1]];
      int i2 = 0;
      colorCache[1] = (((int) rgb[i2 + 3] & 255) << 16)
                      | (((int) rgb[i2 + 3 + 1] & 255) << 8)
                      | ((int) rgb[i2 + 3 + 2] & 255);
   }

   /**
    * While a key in mask is held, moves dir units between the pool pointsLeft and
    * barValues[barIndex], once per new press and every frame after barTimer runs out; for example,
    * pool 3, slot 5 and dir 1 give pool 2, slot 6 and a fresh 500 countdown.
    */
   public final void transferBarPoints(int mask, int dir) {
      if ((keyState & mask) != 0) {
         // The countdown drops by frameDelta each frame the key is held; once it reaches zero,
         // barEmpty makes the transfer repeat without a new press.
         barTimer -= frameDelta;
         if (barTimer <= 0)
            barEmpty = true;
         if ((keyState & ~previousKeys & mask) != 0 || barEmpty) {
            if (pointsLeft - dir >= 0) {
               if (barValues[barIndex] + dir >= 0) {
                  barValues[barIndex] += dir;
                  pointsLeft -= dir;
               } else {
                  // When the slot would drop below zero, it takes the pool's value and the pool is
                  // emptied.
                  barValues[barIndex] = (short) pointsLeft;
                  pointsLeft = 0;
               }
               barTimer = 500;
            } else {
               // When the pool cannot cover dir, the pool takes the slot's value and the slot is
               // zeroed.
               pointsLeft = barValues[barIndex];
               barValues[barIndex] = 0;
            }
            editorDirty = true;
         }
      }
   }

   /**
    * Text screen built from resource 3, paged with undoStack, with room for 40 page offsets.
    */
   private final void handleAboutScreen(int event, int level, int args[]) {
      if (event == 0) {
         if (level == stackTopIndex) {
            // Up pops the previous page's start; if the stack is empty the top stays put, but the
            // screen is still repainted.
            if ((keyState & ~previousKeys & 0x20000) != 0 || (keyState & ~previousKeys & 4) != 0) {
               if (undoTop - 1 >= 0)
                  screenTop = undoStack[--undoTop];
               needsRedraw = true;
            } else
            if ((keyState & ~previousKeys & 0x100000) != 0 || (keyState & ~previousKeys & 0x100) != 0) {
               // A next page exists only when the last layout stopped early; the current top is
               // then pushed and the view jumps to screenBottom.
               if (screenBottom != -1) {
                  undoStack[undoTop++] = (short) screenTop;
                  // At 40 entries undoTop is pulled back, so later pushes overwrite the last slot
                  // and stay inside the array.
                  if (undoTop == 40)
                     undoTop--;
                  screenTop = screenBottom;
               }
               needsRedraw = true;
            }
            if ((keyState & ~previousKeys & 0x4000) != 0)
               popScreen(true);
         }
      } else if (event == 4)
         needsRedraw = true;
      else if (event == 1) {
         if (needsRedraw || forceRedraw) {
            drawHeader(-1, getLocaleString(589956L));
            // layoutWrappedText draws from offset screenTop and returns the next page's start, or
            // -1 when the text ran out; the down and up arrows appear only when there is more
            // below or the view is past the start.
            screenBottom = font.layoutWrappedText(graphics, currentText, screenTop, currentText.length(), 120, 64, 240, 220, 13, 1);
            if (screenBottom != -1)
               arrowIcons.paintFrame(graphics, 58, 120, 288, 0);
            if (screenTop != 0)
               arrowIcons.paintFrame(graphics, 59, 120, 62, 0);
            drawSoftKeys(font, 1, -1);
            needsRedraw = false;
         }
      } else if (event == 2) {
         // Resource 3 is needed only while its byte arrays are turned into Strings, so it is
         // unlocked once currentText is built.
         lockResource(3);
         reclaimResources();
         byte[][] data = (byte[][]) getCachedObject(3);
         formatStrings = new String[data.length];
         for (int i = 0; i < data.length; i++)
            formatStrings[i] = new String(data[i]);

         // Append version
         // Entry 8 gets the MIDlet-Version application property appended after a space.
         formatStrings[8] = new StringBuffer().append(formatStrings[8]).append(" ")
            .append(GloftNYN.instance.getAppProperty("MIDlet-Version")).toString();

         currentText = formatStrings[0];
         // All entries are joined into one string with '|' between them, and formatStrings is then
         // dropped, since only currentText is read afterwards.
         for (int i = 1; i < data.length; i++)
            currentText = new StringBuffer().append(currentText).append("|").append(formatStrings[i]).toString();
         screenTop = 0;
         undoStack = new short[40];
         undoTop = 0;
         formatStrings = null;
         needsRedraw = true;
         // Created on first use and kept; the other screens that draw arrows use the same sprite.
         if (arrowIcons == null)
            arrowIcons = new SpriteAnimation(7345588);
         unlockResource(3);
         reclaimResources();
      } else if (event == 3) {
         undoStack = null;
         needsRedraw = true;
      }
   }

   /**
    * Same paging as handleAboutScreen, with room for 20 page offsets, over text built from three
    * entries of resource 4, plus a footer frame when footerWidget exists.
    */
   private final void handleHelpScreen(int event, int level, int args[]) {
      if (event == 0) {
         if (level == stackTopIndex) {
            if ((keyState & ~previousKeys & 0x20000) != 0 || (keyState & ~previousKeys & 4) != 0) {
               if (undoTop - 1 >= 0)
                  screenTop = undoStack[--undoTop];
               needsRedraw = true;
            } else
            if ((keyState & ~previousKeys & 0x100000) != 0 || (keyState & ~previousKeys & 0x100) != 0) {
               if (screenBottom != -1) {
                  undoStack[undoTop++] = (short) screenTop;
                  if (undoTop == 20)
                     undoTop--;
                  screenTop = screenBottom;
               }
               needsRedraw = true;
            }
            if ((keyState & ~previousKeys & 0x4000) != 0)
               popScreen(true);
         }
      } else if (event == 4) {
         needsRedraw = true;
      } else if (event == 1) {
         if (needsRedraw || forceRedraw) {
            drawHeader(-1, getLocaleString(589955L));
            screenBottom = font.layoutWrappedText(graphics, nameText, screenTop, nameText.length(), 12, 64, 212, 220, 16, 0);
            if (screenBottom != -1)
               arrowIcons.paintFrame(graphics, 58, 120, 278, 0);
            if (screenTop != 0)
               arrowIcons.paintFrame(graphics, 59, 120, 72, 0);
            if (footerWidget != null)
               footerWidget.paintFrame(graphics, 4, 23, 54, 0);
            drawSoftKeys(font, 1, -1);
            needsRedraw = false;
         }
      } else if (event == 2) {
         lockResource(4);
         reclaimResources();
         // getLocaleString is called while resource 4 is locked, and the three parts are joined with
         // nothing between them.
         nameText = new StringBuffer().append(getLocaleString(262144L)).append(getLocaleString(262145L)).append(getLocaleString(262146L)).toString();
         unlockResource(4);
         reclaimResources();
         screenTop = 0;
         undoStack = new short[20];
         undoTop = 0;
         needsRedraw = true;
         if (arrowIcons == null)
            arrowIcons = new SpriteAnimation(7345588);
      } else if (event == 3) {
         nameText = null;
         undoStack = null;
         needsRedraw = true;
      }
   }

   /**
    * Slot screen over the screen below it: eight slots in a row, and for an unlocked slot (flags
    * nonzero) a detail panel with progress and a paged description.
    */
   private final void handleSlotMenu(int event, int level, int args[]) {
      final int SLOT_COUNT = 8;
      final int ENTRY_SPACING = 20;
      final int MAX_LINES = 10;
      final int PANEL_X = 12;
      final int PANEL_Y = 79;

      if (event == 0) {
         // Input goes first to the screen below, level - 1, with its stored state, so that screen
         // keeps running while this one is on top.
         dispatchEvent(level - 1, screenIdStack[level - 1], 0, args);

         if (level == stackTopIndex && (keyState & ~previousKeys) != 0) {
            if ((keyState & ~previousKeys & 0x40010) != 0) {
               // Left and right wrap around the eight slots and restart the paging at the first
               // page, because the description text changes.
               selectedContact = selectedContact - 1 < 0 ? SLOT_COUNT - 1 : selectedContact - 1;
               undoTop = 0;
               screenTop = 0;
               playSound(28, true);
            } else if ((keyState & ~previousKeys & 0x80040) != 0) {
               selectedContact = selectedContact + 1 < SLOT_COUNT ? selectedContact + 1 : 0;
               undoTop = 0;
               screenTop = 0;
               playSound(28, true);
            } else if ((keyState & ~previousKeys & 0x20004) != 0) {
               if (undoTop - 1 >= 0)
                  screenTop = undoStack[--undoTop];
            } else if ((keyState & ~previousKeys & 0x100100) != 0) {
               if (screenBottom != -1) {
                  undoStack[undoTop++] = (short) screenTop;
                  if (undoTop == MAX_LINES)
                     undoTop--;

                  screenTop = screenBottom;
               }
            } else if ((keyState & ~previousKeys & 0x208000) != 0 && flags[selectedContact] != 0) {
               // Only an unlocked slot opens screen 37, which receives the slot number counted
               // from 1.
               pushScreen(37, new int[] { selectedContact + 1 });
               playSound(27, true);
            } else if ((keyState & ~previousKeys & 0x4000) != 0) {
               if (returnMode != 0) {
                  popScreen(true);
               } else {
                  popScreen(true);
               }
            }

            // Any newly pressed key forces a full repaint, even a key that no branch handled.
            needsRedraw = true;
         }
      } else if (event == 1) {
         if (needsRedraw) {
            graphics.setClip(0, 0, 240, 320);
            drawHeader(-1, getLocaleString(589970L));

            // Slot i is a 20-pixel tile at x = 8 + 20 * i covering y 58..77; locked tiles show '?'
            // on a plain square.
            int x = 8;
            for (int i = 0; i < SLOT_COUNT; i++, x += ENTRY_SPACING) {
               if (flags[i] != 0)
                  arrowIcons.paintFrame(graphics, 45 + i, x + 10, 68, 0);
               else {
                  graphics.setColor(0x3399CC);
                  graphics.fillRect(x, 58, ENTRY_SPACING, ENTRY_SPACING);
                  font.drawText(graphics, "?", x + 10, 71, 0, 1);
               }

               graphics.setColor(0x4888);
               graphics.drawRect(x, 58, ENTRY_SPACING - 1, ENTRY_SPACING - 1);
            }

            graphics.setColor(0xF99F02);
            // The second outline is one pixel larger on every side, giving the selected tile a
            // 2-pixel border; for slot 3 the rectangles start at x 68 and 67.
            graphics.drawRect(selectedContact * ENTRY_SPACING + 8, 58, ENTRY_SPACING - 1, ENTRY_SPACING - 1);
            graphics.drawRect(selectedContact * ENTRY_SPACING + 8 - 1, 58 - 1, ENTRY_SPACING + 1, ENTRY_SPACING + 1);

            if (flags[selectedContact] != 0) {
               graphics.setColor(0x4A6DA5);
               graphics.fillRect(PANEL_X, PANEL_Y, 192, 46);

               // Slots index categoryNames and drawEntry from 1, so slot 0 uses entry 1.
               smallFont.drawText(graphics, categoryNames[selectedContact + 1], PANEL_X + 2, PANEL_Y + 13, 12, 0);

               drawEntry(13, 79 + 20, selectedContact + 1);

               // Slot descriptions are text ids 65536 + slot, so slot 3 uses 65539.
               String formatted = formatMessage(getLocaleString(65536 + selectedContact), 0, null, 0);
               screenBottom = font.layoutWrappedText(graphics, formatted, screenTop, formatted.length(), 14, 128, 212, 170, 16, 0);

               if (screenBottom != -1)
                  arrowIcons.paintFrame(graphics, 58, 120, 287, 0);
               if (screenTop != 0)
                  arrowIcons.paintFrame(graphics, 59, 120, 133, 0);
            }

            drawSoftKeys(font, 1, flags[selectedContact] != 0 ? 5 : -1);
            if (footerWidget != null) {
               int offset = 0;
               // For languageCode "DA" the footer frame moves 13 pixels left.
               if (languageCode.compareTo("DA") == 0)
                  offset = -13;

               footerWidget.paintFrame(graphics, 2, 23 + offset, 54, 0);
            }

            needsRedraw = false;
         } else if (flags[selectedContact] != 0) {
            // Without a full repaint, only an unlocked slot's panel and progress line are redrawn
            // each frame, which keeps drawEntry's scrolling title moving.
            graphics.setColor(0x4A6DA5);
            graphics.fillRect(PANEL_X, PANEL_Y, 192, 46);

            smallFont.drawText(graphics, categoryNames[selectedContact + 1], PANEL_X + 2, PANEL_Y + 13, 0, 0);

            drawEntry(13, 79 + 20, selectedContact + 1);
         }
      } else if (event == 2) {
         needsRedraw = true;
         screenTop = 0;
         undoStack = new short[MAX_LINES];
         undoTop = 0;

         // Resource 1 stays locked for as long as this screen is shown and is released on event 3.
         viewMode = 1;
         lockResource(1);
         reclaimResources();
      } else if (event == 3) {
         undoStack = null;
         unlockResource(1);
         reclaimResources();
      }
   }

   /**
    * Draws a bar and an "n/125" label for playerLevels[index], then a title chosen through
    * levelIndex that scrolls beside the label.
    */
   public final void drawEntry(int x, int y, int index) {
      graphics.setColor(0xFFFFFF);
      drawProgressBar(playerLevels[index], 125, null, x, y);
      smallFont.drawText(graphics, new StringBuffer().append(String.valueOf(playerLevels[index])).append("/").append(125).toString(), x, y + 12 + 5 + 3, 0, 4);
      String line = formatMessage(titles[levelIndex(index)], index, null, 0);
      // A three-digit value makes the label wider, so the scrolling text starts 3 pixels further
      // right.
      smallFont.drawClippedText(graphics, line, playerLevels[index] > 99 ? x + 41 + 40 : x + 38 + 40, y + 12 + 5 + 2, 0, 110, 4, animTick, 50, 0x4A6DA5);
      // Advances once per call and wraps at 50, the same period passed to drawClippedText.
      animTick = (animTick + 1) % 50;
   }

   /**
    * Paged list of saved entries, ten rows per page; selectedMessage is the selected row, and
    * highlightRow is the row on the current page last drawn as selected.
    */
   private final void handleListMenu(int event, int level, int args[]) {
      if (event == 0) {
         if (level == stackTopIndex) {
            if ((keyState & ~previousKeys & 0x180140) != 0) {
               // Down/right and up/left each move one row, wrapping from the last row to the first
               // and back.
               selectedMessage = selectedMessage + 1 < rowCount ? selectedMessage + 1 : 0;
               playSound(28, true);
            } else if ((keyState & ~previousKeys & 0x60014) != 0) {
               selectedMessage = selectedMessage - 1 < 0 ? rowCount - 1 : selectedMessage - 1;
               playSound(28, true);
            } else if ((keyState & ~previousKeys & 0x4000) != 0)
               popScreen(true);
            else if ((keyState & ~previousKeys & 0x208020) != 0 && rowCount > 0) {
               // Selecting opens screen 17 with this screen's arguments, and only when there is at
               // least one row.
               needsRedraw = true;
               playSound(27, true);
               pushScreen(17, args);
            }
         }
      } else
      if (event == 4) {
         headerDirty = true;
         needsRedraw = true;
         // Subtracting the last page's start can make highlightRow negative (rowCount 25 and
         // selectedMessage 12 give -8), which the paint step treats as needing a full redraw.
         highlightRow = selectedMessage - 10 * (rowCount / 10);
      } else if (event == 1) {
         if (headerDirty) {
            drawListHeader();
            headerDirty = false;
         }
         if (level == stackTopIndex) {
            // row is the page index; moving to another page repaints the header and the whole
            // list.
            int row = selectedMessage / 10;
            if (row != shownPage || needsRedraw) {
               drawListHeader();
               shownPage = row;
               needsRedraw = true;
            }
            if (needsRedraw || highlightRow < 0 || highlightRow > rowCount) {
               int y = 62;
               int pages = rowCount / 10;
               // pageCount is rowCount / 10 rounded up: 25 rows give 2 full pages plus 1, so 3.
               int pageCount = pages + (pages * 10 < rowCount ? 1 : 0);
               int first = row * 10;
               int last = Math.min(first + 10, rowCount);
               for (int j = first; j < last; j++, y += 21) {
                  // In filtered mode the entry comes from findActiveRow; otherwise rows show
                  // entries newest first, so row 0 is entry totalEntries - 1.
                  int entry = activeRowsOnly ? findActiveRow(j) : stepCount - 1 - j;
                  // Entries whose fourth state value is not -1 go through activateRow before they
                  // are drawn.
                  if (entryStates[entry][3] != -1)
                     activateRow(entry);
                  listAnim.paintFrame(graphics, entryStates[entry][0], 13, y - 2, 0);
                  graphics.setColor(j == selectedMessage ? 0xF99F02 : 0xFFFFFF);
                  // Row rectangles start at y 58 and step 21 pixels, the same positions the
                  // partial repaint uses to move the highlight.
                  graphics.drawRect(33, y - 4, 195, 20);

                  font.drawText(
                                  graphics,
                                  new StringBuffer().append("\u00a4").append(categoryNames[entryRecords[entry][1]]).append("\u00a4").toString(),
                                  35, y + 10, 0, 0
                               );

                  font.drawVerticalText(graphics, formatMonthDay(entryDates[entry]), 173, y + 10, 7, 0);

                  if (pageCount > 1) {
                     arrowIcons.paintFrame(graphics, 58, 48, 286, 0);
                     arrowIcons.paintFrame(graphics, 59, 192, 286, 0);
                  }
               }

               if (pageCount > 0) {
                  // The label shows the page counted from 1; with no rows, text 6 is drawn
                  // instead.
                  font.drawText(graphics, new StringBuffer().append(getLocaleString(2L)).append(" ").append(row + 1).append("/").append(pageCount).toString(), 120, 287, 0, 1);
               } else if (rowCount == 0)
                  font.drawText(graphics, getLocaleString(6L), 120, 160, 0, 1);

               footerWidget.paintFrame(graphics, 0, 23, 54, 0);

               drawSoftKeys(font, 1, 0);
               needsRedraw = false;
            } else if (selectedMessage != highlightRow && stepCount > 0) {
               // Without a full redraw, the old highlight is painted white and the new one orange,
               // and highlightRow then records the new row's place on its page.
               graphics.setColor(0xFFFFFF);
               graphics.drawRect(33, 58 + highlightRow * 21, 195, 20);
               graphics.setColor(0xF99F02);
               graphics.drawRect(33, 58 + selectedMessage % 10 * 21, 195, 20);
               highlightRow = selectedMessage % 10;
            }
         }
      } else
      if (event == 2) {
         // A nonzero first argument selects filtered mode, where rowCount comes from
         // countActiveRows instead of totalEntries.
         activeRowsOnly = args[0] != 0;
         rowCount = activeRowsOnly ? countActiveRows() : stepCount;
         selectedMessage = 0;
         highlightRow = 0;
         headerDirty = true;
         // Start on the newest entry whose first state value is zero
         for (int i = 0; i < stepCount; i++) {
            if (entryStates[i][0] == 0) {
               // Storage index i becomes display row totalEntries - 1 - i because rows list
               // entries newest first; with no match, the selection stays on row 0.
               selectedMessage = stepCount - 1 - i;
               break;
            }
         }
         saveEntrySlot = selectedMessage;
         listAnim = new SpriteAnimation(1052124);
         needsRedraw = true;
      } else
      if (event == 3) {
         // listAnim is released on exit and created again on each entry.
         listAnim.release();
         listAnim = null;
      }
   }

   private final void drawListHeader() {
      drawHeader(-1, getLocaleString(3L));
      drawStatusBar();
   }

   /**
    * Draws formatMonthDay(0L) at x 120 and formatTime(0L) at x 224, then status icon frame 17 when
    * calendar field 9 reads 0 and frame 18 otherwise.
    */
   private final void drawStatusBar() {
      smallFont.drawText(graphics, formatMonthDay(0L), 120, 16, 0, 1);
      smallFont.drawText(graphics, formatTime(0L), 224, 16, 0, 8);
      buttonPanel.paintFrame(graphics, getCalendarField(0L, 9) == 0 ? 17 : 18, 225, 16, 0);
   }

    // ==============================================================================================
    /*
     * A MIDP Canvas that runs a stack of screens, each a handler called with a phase: 0 updates from
     * input, 1 paints, 2 opens and allocates, 3 closes and frees, and 4 asks the options menu to
     * repaint. Screen ids sit in screenIdStack with stackTopIndex as the top level; a handler reacts to
     * input only when it is on top, and the message reader forwards its update to the level below. The
     * handlers share static state such as selection, lastDrawnIndex, needsRedraw and the message
     * tables entryRecords, entryStates and entryDates. They paint through graphics, doing a full
     * repaint when needsRedraw is set and small updates otherwise. The game loop advances an in-game
     * clock and fires time-of-day events, while the loading screen builds a map one step per tick
     * before closing itself.
     */
	public static int lastKeyCode;
	public static int keyHoldTime;
	public static int tickCount;
	private static String[] textLines;
	public Image offscreenImage;
	public static boolean suspended = false;
	private static int defaultDelay = 2000;
	public static byte[] rankThresholds = {0, 30, 65, 125};
	public static byte[] rankMinValues = {0, 0, 1, 2};
	public static byte[] rankMaxValues = {0, 3, 4, 5};
	public static String[] loadedTexts;
	public static byte[][] dataBlocks;
	private static String[] messageTexts;
	private static String[] optionTexts;
	public static boolean resumeFlag;
	private static int scrollLimit;
	private static int tickCounter;
	private static String[] wrappedLines;
	private static int spriteCount;
	private static int encounteredEntries;
	public static boolean resultPositive;
	public static boolean overlayShown;
	/**
	 * Kept in 1..6 by the options menu; it divides the minute length in handleGameLoop, so it must
	 * not be 0.
	 */
	private static byte gameSpeed;
    /**
     * Step table of up to 30 rows: entryRecords[i] is {arg, target, data...}, entryStates[i] is
     * {state, ignore value, result, mask} and entryDates[i] the deadline when the row was added. A
     * result of -1 means not yet answered, and a mask of -1 means the row is never cancelled by
     * mask.
     */
	/**
	 * Per message: [0] text id, [1] category, which indexes categoryNames and picks a header
	 * frame, and from [2] on the values passed to formatMessage.
	 */
	public static short[][] entryRecords;
  /**
   * Per-row state: column 3 is -1 for an inactive row and column 0 is 0 for an idle one, as the
   * row helpers test. Rows are saved without lengths, so each row must keep the same length
   * between saving and loading.
   */
	/**
	 * Per message: [0] read state, moved from 0 to 1 when opened; [1] -1 when no answer is asked;
	 * [2] chosen answer index or -1; [3] not -1 while activateRow must still run for it.
	 */
	public static short[][] entryStates;
	/**
	 * Per message time stamp, shown through formatDate in the reader.
	 */
	public static long[] entryDates;
	public static int entryCount;

///////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////

	/**
		Handler for the paged list of received messages, two entries per page.
		Phase 0 handles input, 1 draws, 2 opens the screen, 3 closes it.
	*/
	private final void handlePageList(int phase, int level, int[] params)
	{
		// Phase 0 moves the selection through all entries and wraps at both ends: with
		// visibleEntries 5, next from 4 goes to 0 and previous from 0 goes to 4.
		if(phase == 0)
		{
			if(level == stackTopIndex)
			{
				if((keyState & ~previousKeys & 0x100100) != 0)
				{
					selectedEntry = (selectedEntry + 1 < visibleEntries) ? (selectedEntry + 1) : 0;
					playSound(28, true);
					return;
				}
				if((keyState & ~previousKeys & 0x20004) != 0)
				{
					selectedEntry = (selectedEntry - 1 < 0) ? (visibleEntries - 1) : (selectedEntry - 1);
					playSound(28, true);
					return;
				}
				if((keyState & ~previousKeys & 0x4000) != 0)
				{
					popScreen(true);
					return;
				}
			}
		}
		else
		if(phase == 1)
		{
			if(level == stackTopIndex)
			{
				int selectedPage;
				// Crossing a page boundary, two entries per page, forces a full repaint;
				// selectedEntry 3 gives page 1.
				if((selectedPage = selectedEntry / 2) != shownEntryPage)
				{
					showHeaderLabel();
					shownEntryPage = selectedPage;
					needsRedraw = true;
				}

				if(needsRedraw)
				{
					showHeaderLabel();
					int yOff = 60;
					int half;
					// number of pages, rounded up
					int pageCount = (half = visibleEntries / 2) + (half * 2 < visibleEntries ? 1 : 0);
					int first;
					// Only rows first to end-1 of the current page are drawn: with visibleEntries
					// 5 and page 2, first is 4 and end is min(6, 5) = 5, so one box appears;
					// pageCount is then 2 + 1 = 3.
					int end = Math.min((first = selectedPage * 2) + 2, visibleEntries);
					int i = first;
					while(i < end)
					{
						// Display position i is mapped to its table row through findActiveRow, so
						// inactive rows are skipped.
						int row = findActiveRow(i);
						// entry still has a pending message to load
						if(entryStates[row][3] != -1)
						{
							activateRow(row);
						}

						graphics.setColor(0x336699);
						graphics.drawRect(17, yOff + 4, 15, 14);

						// done: ticked
						if(entryStates[row][0] == 2)
							currentScene.paintFrame(graphics, 3, 13, yOff + 4, 0);

						graphics.setColor(i == selectedEntry ? 0xF99F02 : 0xFFFFFF);
						graphics.drawRect(35, yOff, 190, 99);

						// the preview starts after the marker text
						String marker = getLocaleString(11L);
						String text;
						int markerPos;
						// The preview starts one character past the end of the marker label; if
						// the marker is not in the text the box stays empty.
						if((markerPos = (text = formatMessage(getStringById(entryRecords[row][0]), entryRecords[row][1], entryRecords[row], 2)).indexOf(marker)) != -1)
						{
							int start = markerPos + (marker.length() + 1);
							font.layoutWrappedText(graphics, text, start, text.length(), 37, yOff, 182, 100, 9, 0);
						}

						// Frame 58 is drawn on every page but the last and frame 59 on every page
						// but the first; with pageCount 3, page index 2 gives (2 + 1) % 3 = 0 and
						// skips 58.
						if((selectedPage + 1) % pageCount != 0)
							arrowIcons.paintFrame(graphics, 58, 78, 291, 0);

						if(selectedPage + 1 != 1)
						{
							arrowIcons.paintFrame(graphics, 59, 162, 291, 0);
						}
						i++;
						yOff += 100;
					}

					// The page counter needs at least one page; with no entries the label 7 text
					// is centered instead.
					if(pageCount > 0)
					{
						font.drawText(graphics, getLocaleString(2L) + " " + (selectedPage + 1) + "/" + pageCount, 120, 288, 0, 1);
					}
					else
					if(visibleEntries == 0)
					{
						font.drawText(graphics, getLocaleString(7L), 120, 160, 0, 1);
					}
					footerWidget.paintFrame(graphics, 1, 23, 54, 0);
					drawSoftKeys(font, 1, -1);
					needsRedraw = false;
					return;
				}

				// Cheap path between full repaints: only two outlines change, white on the old
				// slot and orange on the new; y = 50 + slot * 100 + 10 matches the yOff of 60 and
				// 160 used by the full draw.
				if(selectedEntry != lastDrawnIndex && visibleEntries > 0)
				{
					graphics.setColor(0xFFFFFF);
					graphics.drawRect(35, 50 + lastDrawnIndex * 100 + 10, 190, 99);
					graphics.setColor(0xF99F02);
					graphics.drawRect(35, 50 + (selectedEntry % 2) * 100 + 10, 190, 99);
					lastDrawnIndex = selectedEntry % 2;
					return;
				}
			}
		}
		else
		{
			if(phase == 2)
			{
				// Opening counts active rows and starts on the oldest listed row with state 0,
				// mapping list positions to rows through findActiveRow as the list does; if no
				// listed row has state 0 it stays 0.
				visibleEntries = countActiveRows();
				selectedEntry = 0;
				lastDrawnIndex = 0;

				for(int i = visibleEntries - 1; i >= 0; i--)
				{
					if(entryStates[findActiveRow(i)][0] == 0)
					{
						selectedEntry = i;
						break;
					}
				}

				// currentScene belongs to this screen: created here for the frame drawn in phase 1
				// and released in phase 3.
				currentScene = new SpriteAnimation(1052124);
				needsRedraw = true;
				return;
			}
			if(phase == 3)
			{
				currentScene.release();
				currentScene = null;
				// Puts the cursor back where the menu that opened this list had it.
				selection = menuSavedCursor;
				needsRedraw = true;
			}
		}
	}

	/**
	 * Draws the header with label 4 and the title; called before each full repaint of the list.
	 */
	private final void showHeaderLabel()
	{
		drawHeader(-1, getLocaleString(4L));
		drawStatusBar();
	}

///////////////////////////////////////////////////////////////////////////////////////////////
// for letters
///////////////////////////////////////////////////////////////////////////////////////////////

	/**
		Handler for reading one message; some messages ask for an answer A, B, ...
	*/
	private final void handleMessageReader(int phase, int level, int[] params)
	{
		// Phase 0 first forwards the tick to the screen one level down so it keeps updating under
		// this reader; input is read only when the reader is on top.
		if(phase == 0)
		{
			// keep the screen below running
			dispatchEvent(level - 1, screenIdStack[level - 1], 0, params);
			if(level == stackTopIndex)
			{
				// Back paging restores the offset saved before the last forward step; at depth 0
				// it only repaints.
				if((keyState & ~previousKeys & 0x20004) != 0)
				{
					if(historyDepth - 1 >= 0)
						currentChar = charHistory[--historyDepth];

					needsRedraw = true;
					return;
				}
				if((keyState & ~previousKeys & 0x100100) != 0)
				{
					// Forward paging happens only when text was cut off: the current start is
					// pushed and the cut point becomes the new start.
					if(lastHitChar != -1)
					{
						// At depth 9 the push writes slot 9 and the depth drops back to 9, so past
						// nine steps the newest offset keeps replacing slot 9.
						charHistory[historyDepth++] = (short)currentChar;
						// keep the history inside its buffer
						if(historyDepth == 10)
							historyDepth--;

						currentChar = lastHitChar;
					}
					needsRedraw = true;
					return;
				}
				// Answer letters respond only on the last page of text, where lastHitChar is -1;
				// confirm stores the cursor in entryStates[row][2] and closes three levels, left
				// and right wrap within 0..charCount-1.
				if(editingChars)
				{
					if(lastHitChar == -1)
					{
						if((keyState & ~previousKeys & 0x208020) != 0)
						{
							entryStates[editEntryIndex][2] = (short)(charCursor + 0);
							editingChars = false;
							popScreen(true);
							popScreen(true);
							popScreen(true);
							return;
						}
						if((keyState & ~previousKeys & 0x40010) != 0)
						{
							if(--charCursor < 0)
								charCursor = charCount - 1;

							needsRedraw = true;
							return;
						}
						if((keyState & ~previousKeys & 0x80040) != 0)
						{
							if(++charCursor >= charCount)
								charCursor = 0;

							needsRedraw = true;
							return;
						}
					}
				}
				else
				{
					// With no answer pending, confirm closes three levels at once and the back
					// mask closes only this reader.
					if((keyState & ~previousKeys & 0x208020) != 0)
					{
						popScreen(true);
						popScreen(true);
						popScreen(true);
						return;
					}
					if((keyState & ~previousKeys & 0x4000) != 0)
					{
						popScreen(true);
						return;
					}
				}
			}
		}
		else
		if(phase == 1)
		{
			if(needsRedraw)
			{
				drawListHeader();

				graphics.setClip(0, 0, 240, 320);
				// The header frame is picked by category: 45 plus the category minus 1.
				arrowIcons.paintFrame(graphics, 45 + entryRecords[editEntryIndex][1] - 1, 20, 46, 0);

				font.drawText(graphics, editEntryTitle, 14, 78, 18, 0);
				font.drawText(graphics, editEntryDate, 227, 78, 0, 8);

				// leave room for the answer box
				lastHitChar = font.layoutWrappedText(graphics, editEntryName, currentChar, editEntryName.length(), 14, 84, 212, 220 - (editingChars ? 20 : 0), 16, 0);

				// The layout result sets the page markers: frame 58 while more text follows, frame
				// 59 when this is not the first page.
				if(lastHitChar != -1)
					arrowIcons.paintFrame(graphics, 58, 120, 290, 0);
				if(currentChar != 0)
					arrowIcons.paintFrame(graphics, 59, 120, 87, 0);

				if(editingChars && lastHitChar == -1)
				{
					// The answer box is centered on x 120 with 16 pixels per letter: charCount 3
					// spans 96 to 144 with columns at 105, 121 and 137, each letter drawn one
					// pixel left of its column and B and D two.
					final int boxWidth = charCount * 16;
					graphics.setColor(0x336699);
					graphics.drawRect(120 - boxWidth / 2, 268, boxWidth, 18);

					graphics.setColor(0xF99F02);

					int j = 0;
					int letterX = 120 - boxWidth / 2 + 9;
					while(j < charCount)
					{
						font.drawText(graphics, "" + (char)(65 + j), letterX - 1 - (j != 1 && j != 3 ? 0 : 1), 282, 0, 1);
						// The chosen letter gets a 12 by 16 outline that starts 7 pixels left of
						// its column.
						if(j == charCursor)
							graphics.drawRect(letterX - 7, 269, 12, 16);
						j++;
						letterX += 16;
					}
					arrowIcons.paintFrame(graphics, 60, 120 - boxWidth / 2 - 11, 285, 0);
					arrowIcons.paintFrame(graphics, 61, 120 + boxWidth / 2 + 2, 285, 0);
				}

				if(editingChars)
				{
					drawSoftKeys(font, -1, 3);
				}
				else
				{
					drawSoftKeys(font, 1, 2);
				}
				needsRedraw = false;
				return;
			}
		}
		else
		if(phase == 2)
		{
			if(activeRowsOnly)
			{
				// The message comes from selectedMessage: an active-row index when activeRowsOnly
				// is set, otherwise a count back from the end of the table.
				editEntryIndex = findActiveRow(selectedMessage);
			}
			else
			{
				editEntryIndex = stepCount - 1 - selectedMessage;
			}
			editEntryName = formatMessage(getStringById(entryRecords[editEntryIndex][0]), entryRecords[editEntryIndex][1], entryRecords[editEntryIndex], 2);
			editEntryTitle = "\u00a4" + categoryNames[entryRecords[editEntryIndex][1]] + "\u00a4";
			editEntryDate = formatDate(entryDates[editEntryIndex]);

			// unread
			if(entryStates[editEntryIndex][0] == 0)
			{
				// Opening moves state 0 to 1; other states are kept.
				entryStates[editEntryIndex][0] = 1;
			}
			needsRedraw = true;
			currentChar = 0;
			// Each opened message starts on its first page with an empty history.
			charHistory = new short[10];
			historyDepth = 0;
			// message expects an answer that has not been given yet
			if(entryStates[editEntryIndex][1] != -1 && entryStates[editEntryIndex][2] == -1)
			{
				editingChars = true;
				charCursor = 0;
				// The number of answer letters is how often character code 92 occurs in the
				// formatted text.
				charCount = countChar(editEntryName, 92);
				return;
			}
		}
		else
		if(phase == 3)
		{
			// Drops the message strings and the history when the reader closes.
			editEntryDate = null;
			editEntryTitle = null;
			editEntryName = null;
			charHistory = null;
		}
	}

	/**
		Handler for the options menu.
	*/
	private final void handleOptionsMenu(int phase, int level, int[] params)
	{
		// Phase 0 lets handleInput move the cursor; a -1 result closes the menu, yet the switch
		// below still runs on that tick with the current selection.
		if(phase == 0)
		{
			if(level == stackTopIndex)
			{
				int wasValueChanged = 0;
				int inputResult;
				// normal backward handling
				if((inputResult = handleInput(menuItems.length)) == -1)
				{
					popScreen(true);
				}

				switch(selection)
				{
					case 0:
						// Items 0 and 1 flip on any key in their mask and rebuild their label;
						// optionsDirty asks for a repaint and saveRequested defers saving to phase
						// 3.
						if((keyState & ~previousKeys & 0x2c8070) != 0)
						{
							musicOn = !musicOn;
							menuItems[0] = getMusicLabel();
							optionsDirty = true;
							saveRequested = true;
						}
						break;
					case 1:
						if((keyState & ~previousKeys & 0x2c8070) != 0)
						{
							gameStarted = !gameStarted;
							menuItems[1] = getVibrationLabel();
							optionsDirty = true;
							saveRequested = true;
						}
						break;
					case 2:
						// Difficulty wraps within 1..6: forward from 6 becomes 1, backward from 1
						// becomes 6.
						if((keyState & ~previousKeys & 0x80040) != 0)
						{
							if(++gameSpeed >= 7)
								gameSpeed = 1;

							wasValueChanged = 1;
						}
						else
						if((keyState & ~previousKeys & 0x248030) != 0)
						{
							if(--gameSpeed < 1)
								gameSpeed = 6;

							wasValueChanged = 1;
						}

						if(wasValueChanged != 0)
						{
							menuItems[2] = buttonLabels[14] + " X " + gameSpeed;
							optionsDirty = true;
							saveRequested = true;
						}
						break;
					case 3:
						if((keyState & ~previousKeys & 0x208020) != 0)
						{
							pushScreen(37, new int[]{0});
						}
						break;
					case 4:
						if((keyState & ~previousKeys & 0x208020) != 0)
						{
							pushScreen(18, params);
						}
						break;
					default:
						break;
				}

				// A pending change queues action 27 unless a key from the confirm mask went down
				// this tick.
				if(optionsDirty && (keyState & ~previousKeys & 0x208020) == 0)
				{
					playSound(27, true);
					return;
				}
			}
		}
		else
		{
			if(phase == 4)
			{
				// Phase 4 forces a full repaint; lastDrawnIndex -1 makes the next partial pass see
				// a change.
				needsRedraw = true;
				lastDrawnIndex = -1;
				return;
			}
			if(phase == 1)
			{
				// Two layouts: over screen 1 the menu is drawn on offscreenBuffer, otherwise on a
				// white full screen with a title and a divider line.
				if(screenIdStack[stackTopIndex - 1] == 1)
				{
					if(needsRedraw)
					{
						graphics.drawImage(offscreenBuffer, 0, 0, 0);
						drawMenu(playerName, menuItems, selection, -1, 140, -1, 0, true);
						drawSoftKeys(smallFont, 1, 0);
						needsRedraw = false;
						return;
					}
					// some changes?
					if(menuItems != null && (selection != lastDrawnIndex || optionsDirty))
					{
						// The partial update clears only the list area before redrawing the items.
						graphics.setColor(0xFFFFFF);
						graphics.fillRect(15, 164, 212, 50);
						drawListWith(menuItems, selection, false, true);
						lastDrawnIndex = selection;
						optionsDirty = false;
						return;
					}
				}
				else
				{
					if(needsRedraw)
					{
						graphics.setClip(0, 0, 240, 320);
						graphics.setColor(0xFFFFFF);
						graphics.fillRect(0, 0, 240, 320);
						drawMenuBox("", menuItems, selection, 0, 0, 300, 28, false, 21);
						drawSoftKeys(font, 1, 0);
						font.drawText(graphics, playerName, 120, 50, 0, 1);
						graphics.setColor(0x336699);
						graphics.drawLine(10, 58, 230, 58);
						footerWidget.paintFrame(graphics, 3, 23, 54, 0);
						needsRedraw = false;
						// The clip stays on the list area after the full draw, so later partial
						// updates stay inside it.
						graphics.setClip(10, 60, 220, 230);
						return;
					}
					// some option changed, need a redraw
					if(menuItems != null)
					{
						graphics.setColor(0xFFFFFF);
						graphics.fillRect(10, 59, 220, 230);
						drawListWith(menuItems, selection, false, true);
						font.drawText(graphics, playerName, 120, 40, 0, 1);
						lastDrawnIndex = selection;
						optionsDirty = false;
						return;
					}
				}
			}
			else
			{
				if(phase == 2)
				{
					playerName = buttonLabels[3];
					// Labels are built from the current settings so the menu opens showing them.
					menuItems = new String[]
					{
						getMusicLabel(),
						getVibrationLabel(),
						buttonLabels[14] + " X " + gameSpeed,
						getLocaleString(39L),
						buttonLabels[16]
					};
					// the last two entries are left out when opened from screen 1
					if(screenIdStack[stackTopIndex - 1] == 1)
					{
						// Over screen 1 only the first three items stay: the musicOn toggle, the
						// gameStarted toggle and difficulty.
						final String[] bh = new String[menuItems.length - 2];
						System.arraycopy(menuItems, 0, bh, 0, menuItems.length - 2);
						menuItems = bh;
					}
					// The cursor returns to where the menu was last closed.
					selection = savedOptionIndex;
					lastDrawnIndex = -1;
					optionsDirty = false;
					needsRedraw = true;
					return;
				}
				if(phase == 3)
				{
					// All changes made while open are saved once, on close.
					if(saveRequested)
					{
						saveOptions();
						saveRequested = false;
					}

					savedOptionIndex = selection;
				}
			}
		}
	}

///////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////

	/**
		Handler for the in-game scene: the clock runs and timed events fire.
	*/
	private final void handleGameLoop(int phase, int level, int[] params)
	{
		if(phase == 0)
		{
			// A pending request pushes screen 13 unless it is already at screenIdStack[stackTopIndex],
			// and is cleared either way.
			if(pauseRequested)
			{
				if(screenIdStack[stackTopIndex] != 13)
				{
					pushScreen(13, params);
				}
				pauseRequested = false;
				return;
			}
			if(!clockStopped)
			{
				eventTimerMs -= frameDelta;
				if(blinkActive)
				{
					// Blinking flips blinkVisible every 50 units until blinkDuration runs out,
					// then ends visible.
					if(blinkTimer <= 0)
					{
						blinkVisible = !blinkVisible;
						blinkTimer = 50;
					}
					else
						blinkTimer -= frameDelta;

					blinkDuration -= frameDelta;
					if(blinkDuration <= 0)
					{
						blinkActive = false;
						blinkVisible = true;
					}
				}

				// finishRequested forces a minute before eventTimerMs expires; the refill is added,
				// not assigned, so overshoot carries: eventTimerMs -40 at level 3 becomes 960.
				if(eventTimerMs < 0 || finishRequested)
				{
					eventTimerMs += 3000 / gameSpeed;

					// add one minute
					setDate(0, 0, 1);

					// Minutes since midnight: the first field times 60 plus the second, so 6 and
					// 30 give 390.
					timeOfDayMinutes = getCalendarField(0L, 11) * 60 + getCalendarField(0L, 12);
					// daytime
					if(timeOfDayMinutes >= 120 && timeOfDayMinutes < 720)
					{
						// From 120 to 719 the current animation shows sequence 0; id 4 is loaded
						// first when it has no frame, so setSequence has a target.
						GameData.daylightOn = true;
						if(GameData.players[GameData.playerIndex].effectState == null)
						{
							GameData.players[GameData.playerIndex].createEffectSprite(4);
						}

						if(GameData.players[GameData.playerIndex].effectState.sequence != 0)
						{
							GameData.players[GameData.playerIndex].effectState.setSequence(0);
						}
					}

					// From 240 while doorOpen: stat 0 drops by 1 and an event starts, clockStopped
					// stops the clock and countdown is set to 2000; clearing doorOpen makes it
					// fire once.
					if(timeOfDayMinutes >= 240 && timeOfDayMinutes < 720 && doorOpen)
					{
						setBarValue(0, barValues[0] - 1);
						doorOpen = false;
						eventTriggered = true;
						clockStopped = true;
						setActorsHighlighted(true);
						GameData.locked = true;
						playSound(5, true);
						countdown = 2000;
					}

					// From 360, unless an event fired, the scene resets and screen 9 replaces this
					// one, with dismissed set for the result message.
					if(timeOfDayMinutes >= 360 && timeOfDayMinutes < 720 && introActive && !eventTriggered)
					{
						introActive = false;
						GameData.daylightOn = false;
						resetUseCounts();
						mapToLoad = 0;
						replaceScreen(9, true, params);
						dismissed = true;
					}

					// Evening uses sequence 1 from 1200 to 1379 while hasSeenIntro holds.
					if(timeOfDayMinutes >= 1200 && timeOfDayMinutes < 1380 && hasSeenIntro)
					{
						GameData.eveningLightOn = true;
						if(GameData.players[GameData.playerIndex].effectState == null)
						{
							GameData.players[GameData.playerIndex].createEffectSprite(4);
						}

						if(GameData.players[GameData.playerIndex].effectState.sequence != 1)
						{
							GameData.players[GameData.playerIndex].effectState.setSequence(1);
						}
					}
					else
					if(timeOfDayMinutes < 1380 && timeOfDayMinutes > 120 || !hasSeenIntro)
					{
						// From 121 to 1379, or when hasSeenIntro is false, evening is cleared
						// unless an event is running.
						if(!eventTriggered)
							GameData.eveningLightOn = false;
					}
					else
					{
						// The remaining case is 1380 and later or 120 and earlier with
						// hasSeenIntro set, as at 1385 or exactly 120: stat 1 drops by 2 and an
						// event starts.
						setBarValue(1, barValues[1] - 2);
						hasSeenIntro = false;
						eventTriggered = true;
						clockStopped = true;
						setActorsHighlighted(true);
						GameData.locked = true;
						playSound(5, true);
						countdown = 2000;
					}

					if(GameData.night)
					{
						if(GameData.players[GameData.playerIndex].effectState == null)
						{
							GameData.players[GameData.playerIndex].createEffectSprite(4);
						}

						if(GameData.players[GameData.playerIndex].effectState.sequence != 2)
						{
							GameData.players[GameData.playerIndex].effectState.setSequence(2);
						}
					}
				}

				finishRequested = false;
			}

			// Whenever this screen is itself on top it pushes screen 9 over it, so it normally
			// runs beneath another screen.
			if(level == stackTopIndex)
			{
				pushScreen(9, params);
				return;
			}
		}
		else
		if(phase == 1)
		{
			if(offscreenBuffer != null)
			{
				// Only the clip rectangle set in phase 2 is repainted from offscreenBuffer,
				// anchored top-left.
				graphics.setClip(repaintClipX, repaintClipY, repaintClipWidth, repaintClipHeight);
				graphics.drawImage(offscreenBuffer, 0, 0, 20);
				return;
			}
		}
		else
		{
			if(phase == 2)
			{
				// Phase 2 creates the widgets that phase 3 releases and locks resource 6 that
				// phase 3 unlocks; releaseAssets and reclaimResources bracket the lock.
				bannerWidget = new SpriteAnimation(7345588, null, null, new byte[]{1, 0});

				introActive = true;

				canvasWidget = new SpriteAnimation(6172);
				backWidget = new SpriteAnimation(904);

				releaseAssets();
				lockResource(6);
				reclaimResources();

				canvasWidget.posX = 8;
				canvasWidget.posY = 320;
				canvasWidget.setSequence(0);
				backWidget.setSequence(1);

				repaintClipX = 0;
				repaintClipY = 0;
				repaintClipWidth = 240;
				repaintClipHeight = 320;

				blinkActive = false;
				overlayShown = false;
				return;
			}
			if(phase == 3)
			{
				releaseSprites();
				arrowIcons.release();
				arrowIcons = null;
				bannerWidget.release();
				bannerWidget = null;
				unlockResource(6);
				reclaimResources();
			}
		}
	}

///////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////

	/**
		Handler for the loading screen that builds a map step by step.
	*/
	private final void handleMapLoading(int phase, int level, int[] params)
	{
		if(phase == 0)
		{
			// actionTimer runs down on every tick, even while another screen is on top.
			actionTimer -= frameDelta;

			if(level == stackTopIndex)
			{
				// States 0 and 1 each pass one tick so the screen can paint before loading; state
				// 2 calls loadMapStep once per tick with a rising mapLoadStep until it reports
				// done.
				switch(mapLoadState)
				{
					case 0:
						mapLoadState++;
						break;
					case 1:
						mapLoadState++;
						break;
					case 2:
						try
						{
							if(loadMapStep(mapToLoad, mapLoadStep++))
							{
								mapLoadState++;
							}
							break;
						}
						catch(Exception vme)
						{
							break;
						}
					default:
						break;
				}
				// loading done
				if(mapLoadState == 3)
				{
					popScreen(true);
					return;
				}
			}
		}
		else
		if(phase == 1)
		{
			// setColor keeps only the low 24 bits, so this fills black.
			graphics.setColor(0xFF000000);
			graphics.fillRect(0, 0, 240, 320);
			// The progress bar shows unless the result message is still due; total steps are
			// mapSprites.length + 3, or 25 when mapSprites is null.
			if(!dismissed || actionTimer <= 0L)
			{
				graphics.setColor(0x496DA7);
				int totalSteps = mapSprites != null ? (mapSprites.length + 3) : 25;
				drawProgressBar(mapLoadStep, totalSteps, getLocaleString(36L), 70, 175);
				return;
			}
			if(dismissed)
			{
				// After a dismissal the label 33 or 35 result stays for the 2000 set in phase 2.
				smallFont.drawText(graphics, getLocaleString(resultPositive ? 33L : 35L), 120, 160, 0, 1);
				GameData.players[GameData.playerIndex].activeState.setFlag(1, true);
				return;
			}
		}
		else
		if(phase == 2)
		{
			releaseSprites();
			// Flag 256 is cleared on every animation except the current one.
			for(int i1 = 0; i1 < GameData.players.length; i1++)
				if(i1 != GameData.playerIndex)
					GameData.players[i1].setFlag(256, false);

			// Leaving page 4 with activeIndex 4 ends night and sets sequence 3.
			if(activeIndex == 4 && mapToLoad != 4)
			{
				GameData.night = false;
				if(GameData.players[GameData.playerIndex].effectState != null)
				{
					GameData.players[GameData.playerIndex].effectState.setSequence(3);
				}
			}

			releaseAssets();
			// Sheets 3, 0 and 5 stay acquired while loading and are released as the same set in
			// phase 3.
			SpriteSheet.acquire(3);
			SpriteSheet.acquire(0);
			SpriteSheet.acquire(5);

			// The loading state restarts from scratch each time the screen opens.
			mapLoadState = 0;
			mapLoadStep = 0;
			autoPlay = false;
			eventTriggered = false;

			if(dismissed)
			{
				actionTimer = 2000L;
				return;
			}
		}
		else
		if(phase == 3)
		{
			gameEnded = true;

			// Isometric placement on the spawn tile: each spawnRow step moves 8 left and 4 down,
			// each spawnColumn step 8 right and 4 down; 2 and 5 give baseX + 24 and baseY + 28.
			GameData.players[GameData.playerIndex].posX = baseX - (spawnRow << 3) + (spawnColumn << 3);
			GameData.players[GameData.playerIndex].posY = baseY + (spawnRow << 2) + (spawnColumn << 2);

			SpriteSheet.release(3);
			SpriteSheet.release(0);
			SpriteSheet.release(5);

			releaseAssets();
		}
	}

    // ==============================================================================================
    /*
     * Runs one scripted activity scene, with handleActivityScene's first argument choosing the phase: 2 sets
     * the scene up from levelScript, 0 advances it each frame, 1 paints it, and 3 tears it down.
     * During the update phase, canAct or tryPerform is called every frame. The first call after setup
     * places the sprites and fixes the end time, and later calls only count actionCounter down, so
     * fixed counter values can trigger sprite changes. When the scene ends, drawMessage shows a result
     * box, and animateStats moves the four bar values one step at a time through changeStat. All of
     * this state sits in shared static fields, so phase 2 must run before phases 0 and 1 of a scene.
     */
    public static int fuelUsed;
    public static boolean accelerating;
    private static StringBuffer labelBuffer;
    private static String[] menuOptions;
    public static long timeSeconds = 0L;
    /**
     * Nothing sets it: every countdown here (frameTimer, fadeTimer, selectionTimer, actionTimer)
     * is paced by frameDelta, the elapsed-time step of the frame.
     */
    public static int timerValue = 0;
    public static boolean skipRequested = false;
    private static String[] secondaryTexts;
    private static String[] tertiaryTexts;
    private static int stateCounter;
    private static boolean showFood;
    private static int activeLevel;
    private static int savedIndex;
    private static boolean sceneHandled;
    private static boolean sceneStarted;
    private static byte activityIndex;
    private static byte appliedDelta;
    public static boolean sceneExitRequested;
    private static short auxValue;

    /**
     * Phase dispatcher keyed on phase: 0 updates, 1 paints, 2 initialises, 3 cleans up. The phases
     * share static state, so 2 must precede 0 and 1, and 3 undoes what tryPerform and phase 2 set
     * up.
     */
    private final void handleActivityScene(int phase, int level, int[] params) {
        if (phase == 0) {
            dispatchEvent(level - 1, screenIdStack[level - 1], 0, params);
            // Runs every frame for every entry, before the check for whether this entry drives the
            // scene.
            setActorsHighlighted(true);
            // Game time advances only while an activity is underway and not yet at its end time
            // (deadline below activityEndTime).
            if (!sceneExitRequested && playerReady && !jobRefused && !endFlag && !finished && deadline < activityEndTime) {
                switch (activityIndex) {
                case 6:
                case 12:
                case 18:
                case 20:
                case 25:
                    speedScale = 1;
                    break;
                default:
                    speedScale = 2;
                    break;
                }
                // activityDurations is split into whole units of 70 plus the remainder scaled by 60/70. For
                // example, activityDurations 100 at speedScale 2 gives 2*1 = 2 and 2*(30*60)/70 = 51, so
                // addTime(0, 0, 2, 51).
                addTime(0, 0, speedScale * (activityDurations[activityIndex] / 70), speedScale * (activityDurations[activityIndex] % 70 * 60) / 70);
            }
            if (level == stackTopIndex) {
                // Named block so each case can skip the shared end-of-activity check after the
                // switch with break scene; cases that use a plain break reach that check.
                scene: {
                    if (!sceneExitRequested) {
                        clockStopped = true;
                        // A failed budget check leaves playerReady false, so none of the activity
                        // cases below run for the rest of the scene.
                        if (!readyChecked) {
                            playerReady = checkBudget();
                            readyChecked = true;
                        }
                        if (playerReady && !jobRefused) {
                            switch (activityIndex) {
                            case 0: {
                                byte goal = levelLimits[chapter];
                                byte linked = playerBarIndex[chosenSlot];
                                // Case 0 refuses when the chosen slot is the scripted one, its
                                // flag is 1, and its linked bar is below the chapter goal. For
                                // example, chapter 1 needs 30, so a bar at 20 queues a code offset
                                // by the linked index and resets the round instead of opening
                                // screen 12.
                                if (levelScript[2] == chosenSlot && barValues[linked] < goal && flagValues[chosenSlot] == 1) {
                                    queueCode(524476 + linked, 0);
                                    resetRound();
                                    break scene;
                                }
                                partnerIndex = levelScript[2];
                                pushScreen(12, params);
                                break scene;
                            }
                            case 1:
                                // Bytes 4 and 5 are masked with 255 so script values above 127 are
                                // read as unsigned.
                                mapToLoad = levelScript[3];
                                spawnColumn = levelScript[4] & 255;
                                spawnRow = levelScript[5] & 255;
                                spawnPreset = true;
                                sceneExitRequested = true;
                                gameEnded = false;
                                break scene;
                            case 2: {
                                // Normal mode uses slot state 3 and sequence 0; hard mode uses
                                // state 1 and sequence 13. The -1 leaves activeSprite untouched.
                                int slotState = 3;
                                int slotSequence = 0;
                                if (withPartner) {
                                    slotState = 1;
                                    slotSequence = 13;
                                }
                                // tryPerform returns true only on the setup call, so this block
                                // runs on every later frame of the activity.
                                if (!tryPerform(-1, slotState, slotSequence)) {
                                    if (!lateNight) {
                                        exitRequested = true;
                                        if (withPartner && actionCounter == 65)
                                            showNightMessage = true;
                                        // In the daytime branch, exitRequested is set each frame
                                        // and the clock is checked for reaching 720, hour times 60
                                        // plus minutes. For example, 12:10 gives 730 and triggers
                                        // the reset.
                                        setDate(0, 0, 9);
                                        // sleeping past noon starts a new day
                                        if (getCalendarField(0L, 11) * 60 + getCalendarField(0L, 12) >= 720) {
                                            // The new day clamps the time to 12:00, clears the
                                            // day's messages and reminders, rebuilds the board,
                                            // uses up one attempt and opens screen 27.
                                            setTimeOfDay((short) 12, (short) 0);
                                            endActivity();
                                            messageText = "";
                                            introActive = true;
                                            showNightMessage = false;
                                            GameData.locked = false;
                                            doorOpen = true;
                                            hasSeenIntro = true;
                                            resetUseCounts();
                                            actionCounts = new byte[9][38];
                                            attempts--;
                                            GameData.daylightOn = false;
                                            pushScreen(27, new int[] { 1, 0 });
                                        }
                                    } else {
                                        // When sleep started after noon (lateNight), the scene
                                        // ends only when deadline reaches the end time set by
                                        // tryPerform.
                                        if (withPartner && actionCounter == 65)
                                            showNightMessage = true;
                                        if (deadline >= activityEndTime) {
                                            endActivity();
                                            showNightMessage = false;
                                            messageText = "";
                                        }
                                    }
                                }
                                break scene;
                            }
                            // These activities have no special frames: after setup they just wait
                            // for the shared check below to end the turn.
                            case 3:
                            case 7:
                            case 9:
                            case 10:
                            case 11:
                            case 14:
                            case 16:
                            case 18:
                            case 20:
                            case 21:
                            case 23:
                            case 25:
                                break;
                            // These activities clear the intro and activity-reminder flags each
                            // frame, then end through the shared check.
                            case 4:
                            case 5:
                            case 15:
                            case 19:
                                hasSeenIntro = false;
                                GameData.eveningLightOn = false;
                                break;
                            case 6:
                                if (!canAct()) {
                                    // actionCounter falls with each call, so the frames come in
                                    // the order 65, 57, 35, 27, which is 15, 23, 45 and 53 calls
                                    // after setup.
                                    switch (actionCounter) {
                                    case 27: {
                                        activeSprite.setSequence(0);
                                        GameData.players[GameData.playerIndex].activeState.setFlag(1, false);
                                        // Sequence 1 becomes 4 when the slot lacks option 16,
                                        // matching the +3 shift tryPerform applies for the other
                                        // variant.
                                        int step = 1;
                                        if (!GameData.players[GameData.playerIndex].hasFlag(16))
                                            step += 3;
                                        GameData.players[GameData.playerIndex].activeState.setSequence(step);
                                        break;
                                    }
                                    case 35:
                                        activeSprite.setSequence(3);
                                        break;
                                    case 57:
                                        activeSprite.setSequence(2);
                                        break;
                                    case 65:
                                        activeSprite.setSequence(1);
                                        GameData.players[GameData.playerIndex].activeState.setFlag(1, true);
                                        break;
                                    default:
                                        if (deadline >= activityEndTime)
                                            endActivity();
                                        break;
                                    }
                                }
                                break scene;
                            case 8:
                                // Case 8 is interactive: on the setup call it starts the
                                // menu-driven activity, counts a use in activityUseCounts and parks the
                                // cursor at 47,165. The paint phase then handles its input.
                                if (canAct()) {
                                    if (activityIndex == 8)
                                        GameData.players[GameData.playerIndex].activeState.setFlag(1, true);
                                    actionRunning = true;
                                    messageText = "";
                                    activeLevel = 0;
                                    savedIndex = 0;
                                    inMenu = false;
                                    activityUseCounts[activityIndex]++;
                                    cursorSprite.posX = 47;
                                    cursorSprite.posY = 165;
                                    cursorSprite.setSequence(7);
                                }
                                break scene;
                            case 12:
                                // Pause is switched on 15 calls after setup and off again 45 calls
                                // after setup.
                                if (!canAct()) {
                                    inputLocked = true;
                                    if (actionCounter == 65)
                                        setPaused(true);
                                    else if (actionCounter == 35)
                                        setPaused(false);
                                    if (deadline >= activityEndTime)
                                        endActivity();
                                    break scene;
                                }
                                // On the setup call, hard mode leaves input unlocked.
                                if (!withPartner)
                                    inputLocked = true;
                                break scene;
                            case 13:
                                // Case 13 opens screen 19 only when refuseLockedJob(0) is false and
                                // runJobStep reports true; cases 17 and 24 follow the same
                                // pattern with refuseLockedJob(1) and refuseLockedJob(2).
                                if (!refuseLockedJob(0) && runJobStep())
                                    pushScreen(19, params);
                                break scene;
                            case 17:
                                if (!refuseLockedJob(1)) {
                                    boolean changed = false;
                                    // Every bar below 45 queues its own code. For example, bars
                                    // 50, 40, 60, 30 queue codes for bars 1 and 3, and the round
                                    // is reset instead of advancing.
                                    for (int j = 0; j < 4; j++) {
                                        if (barValues[j] < 45) {
                                            queueCode(524480 + j, 0);
                                            changed = true;
                                        }
                                    }
                                    if (changed)
                                        resetRound();
                                    else if (runJobStep())
                                        pushScreen(20, params);
                                }
                                break scene;
                            case 22:
                                if (!canAct()) {
                                    switch (actionCounter) {
                                    case 8:
                                        activeSprite.setSequence(0);
                                        GameData.players[GameData.playerIndex].activeState.setFlag(1, false);
                                        break;
                                    case 65:
                                        activeSprite.setSequence(2);
                                        GameData.players[GameData.playerIndex].activeState.setFlag(1, true);
                                        break;
                                    default:
                                        if (deadline >= activityEndTime)
                                            endActivity();
                                        break;
                                    }
                                }
                                break scene;
                            case 24:
                                if (!refuseLockedJob(2) && runJobStep())
                                    pushScreen(21, params);
                                break scene;
                            case 26:
                            case 27:
                                if (!canAct()) {
                                    // Variant 27 uses sequences 2 and 3 where 26 uses 0 and 1. The
                                    // slot sprite, plus the overlay in hard mode, is shown at
                                    // frame 65 and hidden again when the end time is reached.
                                    if (actionCounter == 65) {
                                        GameData.players[GameData.playerIndex].activeState.setFlag(1, true);
                                        if (withPartner)
                                            overlaySprite.setFlag(1, true);
                                        activeSprite.setSequence(activityIndex == 27 ? 2 : 0);
                                        break scene;
                                    }
                                    if (actionCounter == 20) {
                                        activeSprite.setSequence(activityIndex == 27 ? 3 : 1);
                                        break scene;
                                    }
                                    if (deadline >= activityEndTime) {
                                        GameData.players[GameData.playerIndex].activeState.setFlag(1, false);
                                        if (withPartner)
                                            overlaySprite.setFlag(1, false);
                                        endActivity();
                                    }
                                    break scene;
                                }
                                // On the setup call, input is locked for the rest of the activity.
                                inputLocked = true;
                                break scene;
                            case 28:
                                quitRequested = true;
                                sceneExitRequested = true;
                                break scene;
                            default:
                                break scene;
                            }
                            // Shared end check for cases that used a plain break: after setup, the
                            // turn ends once deadline reaches activityEndTime.
                            if (!canAct() && deadline >= activityEndTime)
                                endActivity();
                        }
                    } else if (finished) {
                        endActivity();
                        messageText = "";
                        finished = false;
                    } else if (!fadeOut) {
                        // On exit, a pending entry for index 0 sends control to screen 12 instead
                        // of closing this screen; popScreen is used only otherwise.
                        if (indexOfPending(0) != -1) {
                            partnerIndex = 0;
                            pushScreen(12, params);
                            return;
                        }
                        popScreen(true);
                    }
                }
                // While case 8's activity runs, updateActivity takes over the frame and nothing
                // after this point executes.
                if (actionRunning) {
                    updateActivity();
                    return;
                }
            }
        } else if (phase == 1) {
            dispatchEvent(level - 1, screenIdStack[level - 1], 1, params);
            // The night overlay fills the whole 240 by 320 canvas in black (setColor keeps the low
            // 24 bits) and replaces all activity drawing for this frame.
            if (showNightMessage) {
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 240, 320);
                smallFont.drawText(graphics, ". . .", 112, 160, 0, 20);
            } else if (actionRunning) {
                // The slot sprite advances one frame each time frameTimer runs out, every 200 time
                // units at speedScale 2 or 400 at speedScale 1.
                frameTimer -= frameDelta;
                if (frameTimer <= 0) {
                    frameTimer = (short) (12000 / (30 * speedScale));
                    GameData.players[GameData.playerIndex].activeState.tick();
                }
                // In hard mode the overlay is ticked and painted every frame. For activity 11,
                // actors with auxValue 24 are repainted on top of it.
                if (withPartner) {
                    overlaySprite.tick();
                    overlaySprite.paint(graphics);
                    if (activityIndex == 11)
                        for (byte j = 0; j < mapSprites.length; j++)
                            if (mapSprites[j].auxValue == 24)
                                mapSprites[j].paint(graphics);
                }
                // Activity 3 repaints only the first actor with auxValue 11, the same actor phase 2
                // chose as activeSprite.
                if (activityIndex == 3)
                    for (byte j = 0; j < mapSprites.length; j++)
                        if (mapSprites[j].auxValue == 11) {
                            mapSprites[j].paint(graphics);
                            break;
                        }
            }
            if (level == stackTopIndex) {
                switch (activityIndex) {
                case 8:
                    // Outside the menu, handleColorKeys runs. Pressing 0x8000, 0x20, or 0x100100 (the
                    // last only at level 2 with food shown) opens the menu; otherwise 0x4000
                    // starts the game.
                    drawSettingsRows(inMenu, !inMenu);
                    drawPanel();
                    if (!inMenu) {
                        handleColorKeys();
                        if ((keyState & ~previousKeys & 0x8000) == 0 && (keyState & ~previousKeys & 0x20) == 0
                                && ((keyState & ~previousKeys & 0x100100) == 0 || activeLevel != 2 || !showFood)) {
                            if ((keyState & ~previousKeys & 0x4000) != 0)
                                closeAppearanceEditor();
                        } else
                            inMenu = true;
                    } else {
                        handlePartKeys();
                        // Inside the menu, 0x8000 or 0x20 starts the game. 0x4000, or 0x20004
                        // while row 0 is selected with food shown, closes the menu.
                        if ((keyState & ~previousKeys & 0x8000) == 0 && (keyState & ~previousKeys & 0x20) == 0) {
                            if ((keyState & ~previousKeys & 0x4000) != 0 && inMenu || (keyState & ~previousKeys & 0x20004) != 0 && savedIndex == 0 && showFood)
                                inMenu = false;
                        } else
                            closeAppearanceEditor();
                    }
                    // The cursor animates one frame every 100 time units, independently of the
                    // sprite timer.
                    actionTimer -= frameDelta;
                    if (actionTimer <= 0L) {
                        cursorSprite.tick();
                        actionTimer = 100L;
                    }
                    drawSoftKeys(smallFont, 1, 0);
                    break;
                default:
                    break;
                }
                if (fadeOut) {
                    // The panel starts closing on a new key press (or with no message, or when
                    // disabled), but only once stat animation is finished or not applicable.
                    if (((keyState & ~previousKeys) != 0 || messageText == "" || disabled)
                            && (animatedStat == 4 || !playerReady || jobRefused || messageText == "" || disabled)) {
                        fadeIn = false;
                        fadeTimer = 100;
                    }
                    if (!fadeIn) {
                        if (statPanelWidth > 0) {
                            fadeTimer -= frameDelta;
                            if (fadeTimer <= 0) {
                                // Closing from 34 goes 30, 26 … 2, -2, which takes nine 100-unit
                                // steps. fadeOut ends on the first call where statPanelWidth is no
                                // longer positive.
                                statPanelWidth -= 4;
                                fadeTimer = 100;
                            }
                            drawStatPanel(240 - statPanelWidth);
                            return;
                        }
                        fadeOut = false;
                        return;
                    }
                    fadeTimer -= frameDelta;
                    if (fadeTimer <= 0) {
                        // Opening is capped at 34 so the last step may be short (for example 32 to
                        // 34). The message and stats are drawn only once fully open.
                        statPanelWidth = (byte) Math.min(statPanelWidth + 4, 34);
                        fadeTimer = 100;
                    }
                    drawStatPanel(240 - statPanelWidth);
                    if (statPanelWidth >= 34) {
                        drawMessage();
                        return;
                    }
                }
            }
        } else if (phase == 2) {
            menuVisible = true;
            fadeIn = true;
            showTimes = true;
            sceneExitRequested = false;
            lateNight = false;
            confirmSent = false;
            readyChecked = false;
            jobRefused = false;
            endFlag = false;
            finished = false;
            activeLevel = 0;
            savedIndex = 0;
            idleCounter = 0;
            animatedStat = 0;
            firstFrame = true;
            // 80 arms tryPerform so its next call performs the activity setup.
            actionCounter = 80;
            actionTimer = 100L;
            fadeTimer = 100;
            selectionTimer = 300;
            activityEndTime = 0L;
            appliedDelta = 0;
            bonusCounter = 0;
            messageText = "";
            // Recomputed here because speedScale may have been left at 1 by a previous scene.
            frameTimer = (short) (12000 / (30 * speedScale));
            // The bar values at entry are snapshotted into savedStats; statDeltas starts at zero
            // for animateStats to use later.
            savedStats = new short[4];
            statDeltas = new short[4];
            for (byte j = 0; j < 4; j++)
                savedStats[j] = barValues[j];
            activityIndex = levelScript[0];
            // levelScript byte 0 selects the activity, and byte 1 equal to 1 means byte 2 names
            // the actor to use as activeSprite.
            if (levelScript[1] == 1)
                activeSprite = mapSprites[levelScript[2]];
            if (activityIndex == 3)
                for (byte j = 0; j < mapSprites.length; j++) {
                    if (mapSprites[j].auxValue == 11) {
                        activeSprite = mapSprites[j];
                        break;
                    }
                }
            if ((activityIndex == 3) || (activityIndex == 27)) {
                // nextInt() % 2 is -1, 0 or 1, so the absolute value is a fair 0 or 1. The coin
                // decides whether stat 3 or stat 2 gets a hint for activities 3 and 27.
                byte rand = (byte) Math.abs(random.nextInt() % 2);
                if (rand == 0) {
                    hintAvailable3[3] = 5;
                    hintAvailable2[3] = 0;
                    hintAvailable3[27] = 9;
                    hintAvailable2[27] = 0;
                } else {
                    hintAvailable3[3] = 0;
                    hintAvailable2[3] = 6;
                    hintAvailable3[27] = 0;
                    hintAvailable2[27] = 8;
                }
            }
            sceneHandled = false;
            widgetHidden = true;
            sceneStarted = true;
            // Recorded so teardown and tryPerform can tell when the scene started.
            startMinutes = currentMinutes();
            introPlayed = false;
        } else if (phase == 3) {
            // Assets are released here only when the scene did not end through an exit request.
            if (!sceneExitRequested)
                releaseAssets();
            GameData.players[GameData.playerIndex].setActive(false);
            clockStopped = false;
            GameData.players[GameData.playerIndex].activeState.setFlag(1, false);
            setActorsHighlighted(false);
            activeSprite = null;
            savedStats = null;
            GameData.players[GameData.playerIndex].reset();
            widgetHidden = false;
            exitRequested = false;
            // Hard mode ends with the host's option 256 set, except for activity 2, which clears
            // it again; disabled is cleared unless this was activity 0.
            if (withPartner) {
                displayHost.setFlag(256, true);
                withPartner = false;
                if (activityIndex != 0)
                    disabled = false;
                if (activityIndex == 2)
                    displayHost.setFlag(256, false);
                displayHost = null;
            }
            // GameData.locked is set when a scene (other than activity 2) started before minute 360
            // and ended at or after it. For example, a start at 330 and an end at 400 sets it; a
            // start of exactly 0 never does.
            activityEndTime = currentMinutes();
            // an activity that started before 6:00 and ended after it
            if ((activityEndTime >= 360L) && (startMinutes < 360) && (startMinutes != 0) && (activityIndex != 2))
                GameData.locked = true;
            else
                GameData.locked = false;
            // finishRequested marks the end of cleanup and is raised last.
            clearKeyQueue();
            finishRequested = true;
        }
    }

    /**
     * Draws one stat label for each matching choiceMask value and reports whether stat animation
     * may run. It resets the idle count each call.
     */
    public final boolean drawStatRewards() {
        idleCounter = 0;
        if (activityIndex == 19 && activityUseCounts[activityIndex] >= 2)
            GameData.unlockedFlag = true;
        // Returning false with animatedStat 4 keeps animateStats from changing any bar.
        if (activityUseCounts[activityIndex] > 2) {
            messageText = getLocaleString(393229L);
            animatedStat = 4;
            return false;
        }
        if (disabled)
            return false;
        int stat1Drawn = 0;
        int stat0Drawn = 0;
        int stat3Drawn = 0;
        int stat2Drawn = 0;
        // For each choiceMask value, the stats are scanned for one whose delta equals it. Only the
        // hint table with that stat's number can fire, and the local flags stop a stat being drawn
        // twice in one call.
        for (byte j = 0; j < 4; j++) {
            for (byte k = 0; k < 4; k++) {
                if (statDeltas[k] == choiceMask[j]) {
                    if (hintAvailable1[activityIndex] != 0 && k == 1 && stat1Drawn == 0) {
                        drawStat(statLabels[1], 1);
                        stat1Drawn = 1;
                        break;
                    }
                    if (hintAvailable0[activityIndex] != 0 && k == 0 && stat0Drawn == 0) {
                        drawStat(statLabels[0], 0);
                        stat0Drawn = 1;
                        break;
                    }
                    if (hintAvailable3[activityIndex] != 0 && k == 3 && stat3Drawn == 0) {
                        drawStat(statLabels[3], 3);
                        stat3Drawn = 1;
                        break;
                    }
                    if (hintAvailable2[activityIndex] != 0 && k == 2 && stat2Drawn == 0) {
                        drawStat(statLabels[2], 2);
                        stat2Drawn = 1;
                        break;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Draws the result message box each frame. On the first frame where stats apply,
     * prepareStatChanges runs; after that, stat animation runs whenever drawStatRewards allows
     * it.
     */
    public final void drawMessage() {
        if (messageText == "")
            return;
        int extraHeight = 0;
        if (languageCode.compareTo("BG") == 0 && messageText.compareTo(getLocaleString(393227L)) == 0)
            extraHeight = 25;
        drawRoundedFrame(4, 120, 202, 50 + extraHeight, 18568, 6724044);
        smallFont.drawWrappedText(graphics, messageText, 105, 112, 200, 150, 16, 1);
        drawSoftKeys(smallFont, -1, 0);
        if (playerReady && !jobRefused) {
            if (firstFrame) {
                prepareStatChanges();
                firstFrame = false;
            }
            if (drawStatRewards())
                animateStats();
            return;
        }
        // When stats do not apply (not ready or busy), sound 4 is played instead, once per
        // scene.
        if (!introPlayed) {
            playSound(4, true);
            introPlayed = true;
        }
    }

    // moves the current stat one step towards its target every 300 ms
    public final void animateStats() {
        // The timer runs down every call, so the first step comes up to 300 units after the
        // previous one.
        selectionTimer -= frameDelta;
        lastSelection = -10;
        if (animatedStat == 4)
            return;
        short target = statDeltas[animatedStat];
        // Each tick moves appliedDelta one step toward the stat's delta, then moves on to the
        // next stat. For example, a delta of 3 takes three ticks of change and a fourth to
        // advance. When menuVisible is false, each stat is skipped without change.
        if (selectionTimer <= 0) {
            if (appliedDelta < target && menuVisible)
                changeStat(1);
            else if (appliedDelta > target && menuVisible)
                changeStat(-1);
            else if (animatedStat < 4) {
                animatedStat++;
                appliedDelta = 0;
            }
            selectionTimer = 300;
        }
    }

    /**
     * Applies one step to the current bar through setBarValue and records the step in appliedDelta
     * so animateStats can stop at the target.
     */
    public final void changeStat(int step) {
        setBarValue(animatedStat, barValues[animatedStat] + step);
        appliedDelta += step;
        lastSelection = animatedStat;
        if (!confirmSent && step > 0) {
            playSound(animatedStat + 0, true);
            confirmSent = true;
        }
    }

    /**
     * Ends the scene before it starts when funds plus this activity's combo cost is negative. For
     * example, 5 + (-8) = -3 sets the refusal message, an exit and the fade, and returns false.
     */
    public final boolean checkBudget() {
        if (disabled)
            return true;
        if (funds + comboCosts[activityIndex] < 0) {
            messageText = getLocaleString(393227L);
            sceneExitRequested = true;
            fadeOut = true;
            return false;
        }
        return true;
    }

    /**
     * Passes this activity's three cost-table entries to tryPerform, so it has the same
     * set-up-once then count-down behaviour.
     */
    public final boolean canAct() {
        return tryPerform(activitySpriteSeqs[activityIndex], activityStates[activityIndex], activityStateSeqs[activityIndex]);
    }

    /**
     * Sets up the activity and returns true only when actionCounter is 80. Every call decrements
     * the counter, so after setup it returns false, and callers use the falling count to time
     * sprite changes.
     */
    public final boolean tryPerform(int spriteSequence, int slotState, int slotSequence) {
        if (actionCounter == 80) {
            if (spriteSequence != -1) {
                if (activeSprite.sheet == null)
                    activeSprite.reload();
                if (activityIndex == 27)
                    activeSprite.setFlag(32, true);
                activeSprite.setSequence(spriteSequence);
            }
            // The slot takes state slotState and its sprite is placed at this activity's slotPositions
            // point; its earlier position is kept in savedX and savedY.
            GameData.players[GameData.playerIndex].selectState(slotState);
            GameData.players[GameData.playerIndex].activeState.posX = slotPositions[activityIndex][0];
            GameData.players[GameData.playerIndex].activeState.posY = slotPositions[activityIndex][1];
            savedX = GameData.players[GameData.playerIndex].posX;
            savedY = GameData.players[GameData.playerIndex].posY;
            GameData.players[GameData.playerIndex].posX = slotPositions[activityIndex][0];
            GameData.players[GameData.playerIndex].posY = slotPositions[activityIndex][1];
            if (activityIndex == 14)
                updateActors(true);
            // Slots without option 16 use sequences shifted by 3 when in state 2.
            if (!GameData.players[GameData.playerIndex].hasFlag(16) && (slotState == 2))
                slotSequence += 3;
            GameData.players[GameData.playerIndex].activeState.setSequence(slotSequence);
            actionRunning = true;
            // The end time that the update phase compares deadline against is set here.
            activityEndTime = timeAt(0, 0, activityDurations[activityIndex]);
            // A start strictly between 720 and 1439 on activity 2 marks a sleep begun after noon,
            // which phase 0 ends by deadline instead of by clock rollover.
            if ((startMinutes < 1439) && (startMinutes > 720) && (activityIndex == 2))
                lateNight = true;
            actionCounter--;
            GameData.players[GameData.playerIndex].activeState.setFlag(1, false);
            if (withPartner) {
                // The overlay mirrors the slot's current sprite: a loaded sprite when the slot
                // shows jumpState or runState, otherwise a new sprite from the host. Its ids depend
                // on the host's option 16.
                if (GameData.players[GameData.playerIndex].activeState == GameData.players[GameData.playerIndex].jumpState) {
                    overlaySprite = new SpriteAnimation();
                    overlaySprite.loadData(5732, null, null, null, displayHost.actorId);
                } else if (GameData.players[GameData.playerIndex].activeState == GameData.players[GameData.playerIndex].runState) {
                    int[] ids = new int[] { displayHost.hasFlag(16) ? 1049644 : 1050816, 5251484, 5252384 };
                    overlaySprite = new SpriteAnimation();
                    overlaySprite.loadData(1049400, ids, null, null, displayHost.actorId);
                } else
                    overlaySprite = displayHost.createSprite();
                overlaySprite.setFlag(1, false);
                overlaySprite.posX = overlayPositions[activityIndex][0];
                overlaySprite.posY = overlayPositions[activityIndex][1];
                switch (activityIndex) {
                case 4:
                case 5:
                case 11:
                case 15:
                case 16:
                case 18:
                    overlaySprite.setFlag(32, true);
                    break;
                default:
                    break;
                }
                if (activityIndex == 2) {
                    GameData.players[GameData.playerIndex].activeState.posX += 2;
                    GameData.players[GameData.playerIndex].activeState.posY -= 6;
                }
                // The overlay's sequence follows the host's option 16, not the slot's. For
                // example, with slotState 2 and slotSequence 5, a slot without the option uses 8, and a host
                // with the option brings the overlay back to 5.
                if (displayHost.hasFlag(16) && !GameData.players[GameData.playerIndex].hasFlag(16) && (slotState == 2))
                    slotSequence -= 3;
                else if (!displayHost.hasFlag(16) && GameData.players[GameData.playerIndex].hasFlag(16) && (slotState == 2))
                    slotSequence += 3;
                if (activityIndex == 3)
                    overlaySprite.setSequence(7);
                else
                    overlaySprite.setSequence(slotSequence);
                if (displayHost.getCurrentMap() == activeIndex)
                    displayHost.activeState.setFlag(1, true);
            }
            // Plays a per-activity sound once at setup: 12 for activity 2, 6 for 3, 7 for 18
            // and 20, and 8 for 25.
            switch (activityIndex) {
            case 2:
                playSound(12, true);
                break;
            case 3:
                playSound(6, true);
                break;
            case 18:
            case 20:
                playSound(7, true);
                break;
            case 25:
                playSound(8, true);
                break;
            default:
                break;
            }
            return true;
        }
        actionCounter--;
        return false;
    }

    /**
     * Ends the activity: the player returns to its saved spot in state 0 (the activity sprite
     * takes its actionIds sequence unless that is -1 or the in-game menu is on top), the bed that
     * the morning rule sent the player to is done (dismissed), the use is counted, and the price
     * (doubled in hard mode) plus the minigame pay in bonusCounter goes to funds, capped at 9999,
     * unless disabled or the round was reset (finished). The jobs 13, 17 and 24 show that pay as
     * their message.
     */
    public final void endActivity() {
        sceneExitRequested = true;
        byte layer;
        if (screenIdStack[stackTopIndex] != 13 && (layer = actionIds[activityIndex]) != -1)
            activeSprite.setSequence(layer);
        GameData.players[GameData.playerIndex].activeState.setFlag(1, false);
        GameData.players[GameData.playerIndex].activeState.setFlag(32, false);
        GameData.players[GameData.playerIndex].selectState(0);
        GameData.players[GameData.playerIndex].posX = savedX;
        GameData.players[GameData.playerIndex].posY = savedY;
        GameData.players[GameData.playerIndex].activeState.setSequence(3);
        fadeOut = true;
        actionRunning = false;
        inputLocked = false;
        dismissed = false;
        messageText = " ";
        activityUseCounts[activityIndex]++;
        int pay = (withPartner ? 2 : 1) * comboCosts[activityIndex] + bonusCounter;
        if (!disabled && !finished) {
            funds += pay;
            if (funds > 9999)
                funds = 9999;
        }
        if (activityIndex == 13 || activityIndex == 17 || activityIndex == 24) {
            messageText = getLocaleString(393251L) + " $" + pay;
            endFlag = true;
        }
        if (activityIndex == 14)
            updateActors(false);
        if (withPartner) {
            overlaySprite.release();
            overlaySprite = null;
            if (displayHost.getCurrentMap() == activeIndex)
                displayHost.activeState.setFlag(1, false);
        }
    }

    /**
     * Refuses a job whose unlockFlags entry (index 0, 1 or 2) is still 0: the refusal message, the exit
     * and the fade are set, and jobRefused keeps the stats from being animated.
     */
    public final boolean refuseLockedJob(int index) {
        if (unlockFlags[index] == 0) {
            sceneExitRequested = true;
            fadeOut = true;
            messageText = getLocaleString(393228L);
            jobRefused = true;
            return true;
        }
        return false;
    }

    /**
     * Instead of the activity, the player (state 1, sequence 14, at the walk position) talks with
     * target 0, the queued codes. finished makes the update phase run endActivity, without price,
     * once the conversation has closed.
     */
    public final void resetRound() {
        tryPerform(-1, 1, 14);
        GameData.players[GameData.playerIndex].activeState.setPosition(GameData.players[GameData.playerIndex].walkState.posX, GameData.players[GameData.playerIndex].walkState.posY);
        partnerIndex = 0;
        pageIndex = 1;
        pushScreenById(12);
        finished = true;
    }

    /**
     * Closes the appearance editor (activity 8): the edited cursorSprite becomes the player's
     * walking sprite, applyEditorResult stores the result, the state-1 sprite is rebuilt with the
     * new parts and the player returns to its saved spot. actionCounter 0 keeps tryPerform from
     * setting up again.
     */
    public final void closeAppearanceEditor() {
        GameData.players[GameData.playerIndex].activeState = GameData.players[GameData.playerIndex].walkState = cursorSprite;
        actionCounter = 0;
        sceneExitRequested = true;
        fadeOut = true;
        GameData.players[GameData.playerIndex].activeState.setFlag(1, false);
        GameData.players[GameData.playerIndex].selectState(0);
        applyEditorResult();
        GameData.players[GameData.playerIndex].runState.loadData(GameData.players[GameData.playerIndex].runState.sheetId, GameData.paletteIds, null, GameData.paletteData, GameData.baseIndex);
        byte layer;
        if (screenIdStack[stackTopIndex] != 13 && (layer = actionIds[activityIndex]) != -1)
            activeSprite.setSequence(layer);
        GameData.players[GameData.playerIndex].activeState.setFlag(1, false);
        GameData.players[GameData.playerIndex].activeState.setFlag(32, false);
        GameData.players[GameData.playerIndex].selectState(0);
        GameData.players[GameData.playerIndex].posX = savedX;
        GameData.players[GameData.playerIndex].posY = savedY;
        GameData.players[GameData.playerIndex].activeState.setSequence(3);
    }

    /**
     * Advances the activity sprite each frame while the activity runs; once input is locked it is
     * kept shown and put back to its first frame.
     */
    public final void updateActivity() {
        if (activeSprite == null || activeSprite.sheet == null)
            return;
        activeSprite.tick();
        if (inputLocked) {
            activeSprite.setFlag(1, false);
            activeSprite.resetSequence();
        }
    }

    /**
     * Fills statDeltas from the activity's four effect counts. Each positive point counts 2 while
     * the bar plus the running total is below its peak in barPeaks and 1 after that, so bar 3,
     * peak 5 and count 4 give 2 + 1 + 1 + 1 = 5; a negative count stands as it is. The sum is
     * multiplied by effectMultiplier and doubled in hard mode, and is 0 when disabled. choiceMask gets the
     * deltas as bytes sorted largest first, and auxValue counts the nonzero ones for drawStat.
     */
    public final void prepareStatChanges() {
        byte[][] counts = { hintAvailable0, hintAvailable1, hintAvailable2, hintAvailable3 };
        choiceMask = new byte[4];
        auxValue = 0;
        for (byte k = 0; k < 4; k++) {
            short gain = 0;
            for (int n = 0; n < counts[k][activityIndex]; n++)
                gain += barValues[k] + gain >= barPeaks[k] ? 1 : 2;
            if (counts[k][activityIndex] < 0)
                gain = counts[k][activityIndex];
            statDeltas[k] = disabled ? 0 : (short) (gain * effectMultiplier * (withPartner ? 2 : 1));
            // Narrowing to byte keeps a value unchanged only within -128 to 127.
            if ((choiceMask[k] = (byte) statDeltas[k]) != 0)
                auxValue++;
        }
        for (byte k = 0; k < 3; k++)
            for (byte m = (byte) (k + 1); m < 4; m++)
                if (choiceMask[k] < choiceMask[m]) {
                    byte tmp = choiceMask[k];
                    choiceMask[k] = choiceMask[m];
                    choiceMask[m] = tmp;
                }
    }

    /**
     * Draws one stat line in the message box: icon frame slot + 2 and "name: + n" or "name: - n".
     * A single line sits at a fixed y; otherwise lines stack 20 pixels apart from idleCounter,
     * which each call raises. Without menuVisible the change reads 0, as animateStats then changes
     * nothing.
     */
    public final void drawStat(String name, int slot) {
        int y = auxValue == 1 ? 152 : 142 + idleCounter;
        buttonPanel.paintFrame(graphics, slot + 2, 12, y, 0);
        String line;
        if (!menuVisible)
            line = name + ": + 0";
        else
            line = name + (statDeltas[slot] > 0 ? ": + " : ": - ") + Math.abs(statDeltas[slot]);
        smallFont.drawText(graphics, line, 40, y - 2, 12, 4);
        idleCounter += 20;
    }

    /**
     * Sets flag 1 (hidden) on every room sprite with auxValue 36: activity 14 hides them while it
     * runs and endActivity shows them again.
     */
    public static final void updateActors(boolean hidden) {
        for (byte k = 0; k < mapSprites.length; k++)
            if (mapSprites[k].auxValue == 36)
                mapSprites[k].setFlag(1, hidden);
    }

    /**
     * Sets the entry names of the conversation menus and empties menuStack; selection and
     * savedSelections are left as they were.
     */
    public final void setChoices(String[] names) {
        choices = names;
        menuStack.removeAllElements();
    }

    public final void pushMenu(byte[] menu) {
        // The cursor is stored at the depth before the push, which is the same index popMenu
        // reads after the push; a fifth nested menu would overrun savedSelections.
        savedSelections[menuStack.size()] = selection;
        selection = 0;
        menuStack.push(menu);
    }

    public final void popMenu() {
        // Popping an empty stack is ignored and leaves selection unchanged.
        if (!menuStack.isEmpty()) {
            selection = savedSelections[menuStack.size() - 1];
            menuStack.pop();
        }
    }

    /**
     * Activity 12's pause: true hides the player (and the overlay in hard mode) and plays
     * sequence 2 on the activity sprite; false shows them again on their rest sequence (1, or 4
     * without flag 16) and puts the activity sprite back to sequence 0.
     */
    public final void setPaused(boolean paused) {
        GameData.players[GameData.playerIndex].activeState.setFlag(1, paused);
        if (withPartner)
            overlaySprite.setFlag(1, paused);
        if (paused) {
            activeSprite.setSequence(2);
        } else {
            GameData.players[GameData.playerIndex].activeState.setSequence(GameData.players[GameData.playerIndex].hasFlag(16) ? 1 : 4);
            if (withPartner)
                overlaySprite.setSequence(displayHost.hasFlag(16) ? 1 : 4);
            activeSprite.setSequence(0);
        }
    }

    /**
     * Job step for activities 13, 17 and 24: true only on the call that sets the job up, when the
     * caller opens its minigame. After it the clock runs in phase 0 and the turn ends once deadline
     * reaches activityEndTime, or at once when the minigame was left before it began (showTimes
     * cleared).
     */
    public final boolean runJobStep() {
        if (canAct())
            return true;
        if (!showTimes || deadline >= activityEndTime)
            endActivity();
        return false;
    }

    // ==============================================================================================
    /*
     * Runs two game screens on a MIDP Canvas: a wheel of actions where the chosen player picks entries
     * from nested menus, and a main menu that opens other screens by id. handleTalkScreen keeps a state
     * machine in stageNo. Stage 0 fetches the player's next text, stage 1 pages through it, stage 3
     * picks from the menu on top of the `menuStack` stack, stage 4 enters or leaves a menu, stages 5 and 6
     * animate and apply the score from scoreAction, and stages 8 to 11 leave the screen. All of this
     * state lives in static fields, so an enter event must come before any update or paint, and leave
     * frees the buffers that paging needs. isBlocked and scoreAction both read the same level, bar and
     * budget values that stage 6 writes back.
     */


    /**
     * Almost all state is static, so every instance shares it and it lasts between an enter event and
     * the next one; only graphics, exiting, backgroundImage, soundClips, musicPlayers and menuEntryNames
     * belong to each instance.
     */

    /** Menüstapel; der oberste Eintrag ist das aktuelle Menü. */
    private static Stack menuStack = new Stack<>();

    /**
     * Multiplier that scoreAction applies to most gains and penalties.
     */
    private static byte effectMultiplier;

    /** Zwei Mindestwerte je Spieler und Aktion; 127 steht für unerreichbar. */
    private static byte[] costMatrix;
  /**
   * Number of rows in use; the row helpers look only at indices below it.
   */

    public static int stepCount;

    /**
     * Verarbeitet Ereignisse im Spiel.
     * 0 = Aktualisieren, 1 = Zeichnen, 2 = Betreten, 3 = Verlassen, 4 = Auswahl wiederherstellen.
     *
     * @param phase Ereignistyp
     * @param level       betroffener Frame
     * @param params       Parameter des Bildschirms
     */
    private final void handleTalkScreen(int phase, int level, int[] params) {
        // Update: the frame is first passed to dispatchEvent, and only the frame at stackTopIndex then
        // runs the stage machine.
        if (phase == 0) {
            dispatchEvent(level - 1, screenIdStack[level - 1], 0, params);
            if (level == stackTopIndex) {
                // keyState & ~previousKeys keeps only bits set now that were not set on the
                // previous frame, so each masked key counts once per press, not once per frame
                // held.
                if ((keyState & ~previousKeys & 0x800) != 0 && screenIdStack[stackTopIndex] != 37) {
                    pushScreen(13, params);
                }
                stateTimer -= frameDelta;
                if (stageNo != 3 && stageNo != 1 && stageNo != 10) {
                    menuNeedsRedraw = true;
                }
                stages: switch (stageNo) {
                    case 0:
                        // queueCode gets an id offset by the player, so player 1 uses the base id;
                        // it is skipped when that player's flagValues entry is 1.
                        if (partnerIndex != 0 && flagValues[partnerIndex] != 1) {
                            queueCode(524467 + partnerIndex - 1, partnerIndex);
                        }
                        // The first characters of the text steer the flow: ">>>" plus a number
                        // leaves through stage 11, "@" marks a closing text, "#" opens screen 16
                        // in place of showing text, and anything else is paged in stage 1.
                        actionText = GameData.players[partnerIndex].takePendingMessage();
                        if (actionText != null) {
                            if (actionText.startsWith(">>>")) {
                                // parseInt reads the rest as a decimal number, so ">>>12" gives
                                // 12; any other rest throws NumberFormatException.
                                nextStateArg = Integer.parseInt(actionText.substring(3));
                                mapToLoad = activeIndex;
                                stageNo = 11;
                                break;
                            }
                            if (actionText.startsWith("@")) {
                                actionText = actionText.substring(1, actionText.length());
                                pendingReturn = true;
                            } else if (actionText.startsWith("#")) {
                                // The contact slot is the player index minus one, so player 1 marks
                                // flags[0].
                                selectedContact = partnerIndex - 1;
                                flags[selectedContact] = 1;
                                menuNeedsRedraw = true;
                                pushScreen(16, params);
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
                        if (partnerIndex == 0) {
                            sceneExitRequested = true;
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
                                        sceneExitRequested = true;
                                        popScreen(true);
                                        exiting = false;
                                        return;
                                    }
                                    stageNo--;
                                } else {
                                    // Store the current start before moving on, so the back key
                                    // can return to it.
                                    talkPageStack[undoCount++] = (short) textPos;
                                    if (undoCount == 10) {
                                        undoCount--;
                                    }
                                    textPos = textEnd;
                                    stateTimer = 50;
                                }
                                menuNeedsRedraw = true;
                            } else if ((keyState & ~previousKeys & 0x24004) != 0) {
                                // The back key pops the last saved start; with an empty history
                                // only a redraw happens.
                                if (undoCount - 1 >= 0) {
                                    textPos = talkPageStack[--undoCount];
                                    stateTimer = 50;
                                }
                                menuNeedsRedraw = true;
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
                            sceneExitRequested = true;
                            popScreen(true);
                        }
                        int previousSelection = selection;
                        // The cursor is stored after every input so that event 4 can restore it.
                        int input = handleInput(((byte[]) menuStack.peek()).length);
                        savedMenuCursor = selection;
                        if (previousSelection != selection) {
                            menuNeedsRedraw = true;
                        }
                        if (input >= 0) {
                            // A locked entry only sets flag 29 and stays in stage 3.
                            if (!isBlocked(selection)) {
                                playSound(27, true);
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
                                        if (playerLevels[partnerIndex] >= 125 && barValues[playerBarIndex[partnerIndex]] >= 125) {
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
                                playSound(23, true);
                                break;
                            }
                            playSound(29, true);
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
                            pushMenu(currentMenu);
                            stageNo = 3;
                        } else if (menuStack.size() <= 1) {
                            sceneExitRequested = true;
                            popScreen(true);
                            exiting = false;
                        } else {
                            popMenu();
                            stageNo = 3;
                        }
                        menuNeedsRedraw = true;
                        break;

                    case 5:
                        arrowIcons.tick();
                        if (stateTimer <= 0) {
                            int result;
                            // -100 (a repeat that gains nothing) and 0 both set flag 26 but show
                            // different card sequences, 41 and 40; a gain shows 38 and a loss 39.
                            if ((result = scoreAction(partnerIndex, ((byte[]) menuStack.peek())[selection])) == -100) {
                                cardSprite.setSequence(41);
                                playSound(26, true);
                            } else if (result > 0) {
                                cardSprite.setSequence(38);
                                playSound(24, true);
                            } else if (result < 0) {
                                cardSprite.setSequence(39);
                                playSound(25, true);
                            } else {
                                cardSprite.setSequence(40);
                                playSound(26, true);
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
                        if (flashTimer <= 0 && pendingLevel != playerLevels[partnerIndex]) {
                            blink = !blink;
                            flashTimer = 250;
                        }
                        if (stateTimer <= 0) {
                            int levelBefore = levelIndex(partnerIndex);
                            // Unless unlockFlags[2] is set, a new level is capped at 94 and queueCode
                            // is called for that player.
                            if (pendingLevel > 94 && unlockFlags[2] == 0) {
                                pendingLevel = 94;
                                queueCode(524496, partnerIndex);
                            }
                            setLevel(partnerIndex, pendingLevel);
                            updateFooter();
                            blink = true;
                            // A successful action, one that shows card 38, from a sub menu (codes
                            // 38 to 56) leaves through stage 8 with nextStateArg = code - 38, so
                            // code 40 gives 2; anything else goes back to stage 0 for more text.
                            if (((byte[]) menuStack.peek())[selection] >= 38 && ((byte[]) menuStack.peek())[selection] < 57
                                    && cardSprite.sequence == 38) {
                                nextStateArg = ((byte[]) menuStack.peek())[selection] - 38;
                                mapToLoad = currentMenuIndex();
                                stageNo = 8;
                            } else {
                                stageNo = 0;
                            }
                            int levelAfter = levelIndex(partnerIndex);
                            int extra = 0;
                            // The needed threshold comes from the root entry whose index is stored
                            // in savedSelections for the current stack depth.
                            byte required = classThresholds[rootMenu[savedSelections[menuStack.size() - 1]] - 58];
                            // Fällt der Spieler unter die Anforderung des Menüs, zurück ins Hauptmenü
                            if (levelAfter < levelBefore && playerLevels[partnerIndex] < required
                                    || barValues[playerBarIndex[partnerIndex]] < required) {
                                // After this the stack holds only the root menu.
                                menuStack.removeAllElements();
                                pushMenu(rootMenu);
                            }
                        }
                        break;

                    case 8:
                    case 11:
                        // Stages 8 and 11 free the sprites, leave for screen 10 and remember the
                        // chosen player in displayHost.
                        releaseSprites();
                        sceneExitRequested = true;
                        popScreen(true);
                        replaceScreen(10, true, params);
                        withPartner = true;
                        displayHost = GameData.players[partnerIndex];
                        break;

                    case 9:
                        GameData.players[GameData.playerIndex].runState.setPosition(110, 190);
                        GameData.players[GameData.playerIndex].runState.setSequence(19);
                        targetSprite = GameData.players[partnerIndex].createSprite();
                        targetSprite.setPosition(100, 188);
                        targetSprite.setSequence(18);
                        // If neither gameOver nor autosaveOn is set, the text scrolls for 25000;
                        // otherwise the delay is 0, so the first paint already sets waiting.
                        stateTimer = !gameOver && !autosaveOn ? 25000 : 0;
                        busy = true;
                        // The ending text id is offset by the player, so player 1 uses the base
                        // id.
                        endingText = formatMessage(getStringById(524497 + partnerIndex - 1), 0, null, 0);
                        animTimer = 300;
                        animY = 310;
                        playSound(21, true);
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
                                addStep(524507, slotOne, 524507, -1,
                                        new short[] { partnerIndex == chosenSlot ? (short) 1 : (short) 0 });
                                scheduleEvent(48, deadline, new short[] { -2, -1, (short) (stepCount - 1) });
                            }
                            // The target sprite is freed and cleared here; paint in stage 10 ticks
                            // it, so this branch also leaves the screen.
                            targetSprite.release();
                            targetSprite = null;
                            busy = false;
                            releaseSprites();
                            sceneExitRequested = true;
                            popScreen(true);
                            replaceScreen(10, true, params);
                        }
                        break;

                    default:
                        break;
                }
                return;
            }
        } else {
            // Restore: put back the cursor saved during stage 3 and repaint.
            if (phase == 4) {
                menuNeedsRedraw = true;
                selection = savedMenuCursor;
                return;
            }
            if (phase == 1) {
                // With nothing to redraw, paint only moves the footer ticker, whose offset cycles
                // through 0 to 49.
                if (!menuNeedsRedraw && stageNo != 10) {
                    // nur die Laufschrift weiterbewegen
                    if (blink && partnerIndex != 0) {
                        smallFont.drawClippedText(graphics, footerText, playerLevels[partnerIndex] > 99 ? 22 : 22, 53, 0, 130, 4, scrollPos, 50, 4812199);
                        scrollPos = (scrollPos + 1) % 50;
                    }
                    return;
                }
                // Full paint: dispatchEvent draws the frame, then players other than 0 get a
                // header panel with name, icon and, while blink is set, level bar and ticker.
                dispatchEvent(level - 1, screenIdStack[level - 1], 1, params);
                if (partnerIndex != 0) {
                    graphics.setColor(4812199);
                    graphics.fillRect(1, 1, 154, 61);
                    graphics.setColor(16777215);
                    graphics.drawRect(0, 0, 155, 62);
                    smallFont.drawText(graphics, categoryNames[partnerIndex], 21, 14, 0, 4);
                    arrowIcons.paintFrame(graphics, 45 + partnerIndex - 1, 11, 32, 0);
                    if (blink) {
                        graphics.setColor(16777215);
                        // The bar is scaled to a maximum of 125, and the label reads like
                        // "80/125".
                        drawProgressBar(playerLevels[partnerIndex], 125, null, 22, 19);
                        smallFont.drawText(graphics, String.valueOf(playerLevels[partnerIndex]) + "/" + String.valueOf(125), 22, 36, 0, 4);
                        smallFont.drawClippedText(graphics, footerText, playerLevels[partnerIndex] > 99 ? 22 : 22, 53, 0, 130, 4, scrollPos, 50, 4812199);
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
                        // The first page passes -1 to drawSoftKeys and later pages pass 1.
                        if (textPos != 0) {
                            drawSoftKeys(smallFont, 1, 0);
                            break;
                        }
                        drawSoftKeys(smallFont, -1, 0);
                        break;
                    }

                    case 5:
                    case 6: {
                        // Stage 5 draws the arrow above the active player's sprite; stage 6 draws
                        // the card above the chosen player's sprite.
                        GameData gameData = stageNo == 5 ? GameData.players[GameData.playerIndex] : GameData.players[partnerIndex];
                        SpriteAnimation anim = stageNo == 5 ? arrowIcons : cardSprite;
                        // Limits x to [20, 220] and writes the limit back into the sprite, so posX
                        // 230 becomes 220.
                        int x = Math.max(20, Math.min(gameData.activeState.posX, 220));
                        gameData.activeState.posX = Math.max(20, Math.min(gameData.activeState.posX, 220));
                        int y = gameData.activeState.posY - 55;
                        if (currentMenu == techMenu && stageNo == 5) {
                            y -= 2;
                        }
                        arrowIcons.paintFrame(graphics, 37, x, y, 0);
                        anim.posX = x;
                        anim.posY = gameData.activeState.posY - 70;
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
                            smallFont.drawWrappedText(graphics, endingText, 5, animY, 225, 400, 12, 4);
                            graphics.setClip(0, 0, 240, 320);
                        }
                        targetSprite.tick();
                        targetSprite.paint(graphics);
                        GameData.players[GameData.playerIndex].runState.tick();
                        GameData.players[GameData.playerIndex].runState.paint(graphics);
                        // When the delay runs out, waiting is set and the scroll starts again from
                        // 310 for another 25000.
                        if (stateTimer <= 0) {
                            waiting = true;
                            animTimer = 300;
                            animY = 310;
                            stateTimer = 25000;
                        }
                        if (waiting) {
                            drawSoftKeys(smallFont, -1, 0);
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
                        drawSoftKeys(smallFont, 1, 0);
                        break;
                    }
                }
                // Cleared only after a full paint, so later paints draw just the ticker until an
                // update asks for more.
                menuNeedsRedraw = false;
                return;
            }
            if (phase == 2) {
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
                pushMenu(rootMenu);
                selection = 0;
                blink = true;
                blink = true;
                updateFooter();
                if (partnerIndex != 0) {
                    // The active player's record takes the chosen player's data before the wheel
                    // is shown.
                    GameData.players[GameData.playerIndex].separateFrom(GameData.players[partnerIndex]);
                }
                clockStopped = true;
                autoPlay = false;
                widgetHidden = true;
                waiting = false;
                // Ten slots, which matches the limit that stage 1 keeps on undoCount.
                talkPageStack = new short[10];
                menuNeedsRedraw = true;
                listIndex = 0;
                return;
            }
            // Leave: clears the footer and frees the page history, so the screen must be entered
            // again before stage 1 can run.
            if (phase == 3) {
                footerText = null;
                GameData.players[GameData.playerIndex].setFlag(128, false);
                clockStopped = false;
                widgetHidden = false;
                talkPageStack = null;
                pageIndex = 0;
            }
        }
    }

    /**
     * Footer text depends on the player's level bracket; it is built again on enter and after
     * stage 6 applies a level, so it follows the level.
     */
    private final static void updateFooter() {
        footerText = formatMessage(titles[levelIndex(partnerIndex)], partnerIndex, null, 0);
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
        funds -= actionCost[action];
        actionCounts[playerIndex][action]++;
        byte level = playerLevels[playerIndex];
        // Rows of 38 actions times 2 bytes per player, starting at player 1: player 2, action 5
        // reads offsets 86 (level) and 87 (bar).
        int requiredLevel = actionRequirements[(playerIndex - 1) * 38 * 2 + action * 2 + 0];
        int requiredBar = actionRequirements[(playerIndex - 1) * 38 * 2 + action * 2 + 1];
        // 127 means out of reach; 999 is above any level, so that check always fails.
        if (requiredLevel == 127) {
            requiredLevel = 999;
        }
        if (requiredBar == 127) {
            requiredBar = 999;
        }
        byte barSlot = playerBarIndex[playerIndex];
        short bar = barValues[barSlot];
        int change = 0;
        // Action 20 always lowers the level by its weight and clears the active player's cooldown.
        if (action == 20) {
            change = -actionWeight[action];
            levelPeaks[partnerIndex] = 0;
        } else if (level >= requiredLevel && bar >= requiredBar) {
            // Both thresholds met: e.g. weight 2 and effectMultiplier 1 give (6 - 1) * 1 = 5. If the
            // action's class threshold is below the highest of the first seven classThresholds thresholds
            // that level and bar both reach, the gain drops to 2 * effectMultiplier.
            change = (3 * actionWeight[action] - 1) * effectMultiplier;
            byte classLevel = classThresholds[actionClass[action]];
            byte reached = 0;
            for (int i = 0; i < 7; i++) {
                if (playerLevels[partnerIndex] >= classThresholds[i] && bar >= classThresholds[i]) {
                    reached = classThresholds[i];
                }
            }
            if (classLevel < reached) {
                change = 2 * effectMultiplier;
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
                change *= effectMultiplier;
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
        if (actionCounts[playerIndex][action] >= 4) {
            change = -1;
        } else if (actionCounts[playerIndex][action] >= 3 && change > 0) {
            change = 0;
            wornOut = 1;
        }
        // The new level never goes below 0; on -100 it equals the old level.
        pendingLevel = (short) Math.max(level + change, 0);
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
                // Root categories stay locked until both level and bar reach classThresholds[code - 58].
                byte required = classThresholds[menu[index] - 58];
                if (playerLevels[partnerIndex] < required || barValues[playerBarIndex[partnerIndex]] < required) {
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
                    if (funds < -2 * comboCosts[comboIndex[((byte[]) menuStack.peek())[index] - 38]]) {
                        return true;
                    }
                    return false;
                }
                // In other menus an entry locks when the budget is below that action's cost.
                if (menu == attackMenu) {
                    if (funds < actionCost[attackMenu[index]]) {
                        return true;
                    }
                    return false;
                }
                if (funds < actionCost[menu[index]]) {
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
     * @param phase Ereignistyp
     * @param level       betroffener Frame
     * @param params       Parameter des Bildschirms
     */
    private final void handleInGameMenu(int phase, int level, int[] params) {
        // Update runs only for the mode frame; actionTimer counts down by frameDelta here.
        if (phase == 0) {
            if (level == stackTopIndex) {
                actionTimer -= frameDelta;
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
                    // new array, entry 6 passes {1, 1}, and the rest pass params on.
                    switch (mainMenu[selection]) {
                        case 0:
                            pushScreen(14, new int[] { 0 });
                            break;
                        case 1:
                            pushScreen(15, new int[] { 1 });
                            break;
                        case 2:
                            pushScreen(16, params);
                            break;
                        case 3:
                            pushScreen(3, params);
                            break;
                        case 4:
                            pushScreen(4, params);
                            break;
                        case 5:
                            pushScreen(5, params);
                            break;
                        case 6:
                            pushScreen(27, new int[] { 1, 1 });
                            break;
                        case 7:
                            pushScreen(33, params);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            }
        } else {
            // Restore puts back the cursor saved in menuSavedCursor.
            if (phase == 4) {
                menuNeedsRedraw = true;
                selection = menuSavedCursor;
                return;
            }
            if (phase == 1) {
                drawMainMenu();
                return;
            }
            if (phase == 2) {
                selection = 0;
                // Entries 0 to 7 in order, with names taken from menuEntryNames by entry code.
                mainMenu = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 };
                mainMenuNames = new String[mainMenu.length];
                for (int i = 0; i < mainMenu.length; i++) {
                    mainMenuNames[i] = menuEntryNames[mainMenu[i]];
                }
                menuNeedsRedraw = true;
                lastDrawnIndex = -1;
                actionTimer = 100L;
                // Made on every enter and freed on leave, so a leave needs an enter before it.
                footerWidget = new SpriteAnimation(1048580);
                return;
            }
            if (phase == 3) {
                mainMenu = null;
                footerWidget.release();
                footerWidget = null;
            }
        }
    }

    // ==============================================================================================
    /*
     * Drives a 240x320 phone screen: a main menu with per-language scrolling labels, a cheat-code
     * entry screen, and a timed arithmetic quiz on an on-screen keypad. The screen handlers take a
     * phase argument: 0 handles input and updates state, 1 draws, 2 sets up on entry and 3 tears down
     * on exit. Input code detects newly pressed keys by masking keyState with the complement of
     * previousKeys. Most state is held in static fields and shared across these screens, so a screen's
     * phase 2 setup must run before its phase 0 and 1 calls use that state.
     */
    private static byte[] resourceBytes;
    private static byte[] tableBytes;
    private static byte[] extraBytes;
    /**
     * Number of digits typed for the current answer; once it equals answerType the answer is
     * checked.
     */
    private static byte typedDigitCount;
    /**
     * Clears the whole 240x320 area, draws the bottom bar through drawMenu with an empty title, a
     * rule across y 56 from x 10 to 230, then the optional icon frame at (7, 36) and the optional
     * title centred on x 120. Pass -1 or null to skip the icon or the title.
     */
    private final void drawHeader(int iconIndex, String title) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        this.drawMenu("", (String[])null, -1, 0, 0, 301, 0, false);
        graphics.setColor(3368601);
        graphics.drawLine(10, 56, 230, 56);
        if (iconIndex != -1) {
            arrowIcons.paintFrame(graphics, iconIndex, 7, 36, 0);
        }

        if (title != null) {
            font.drawText(graphics, title, 120, 49, 0, 1);
        }

    }

    private final String formatFourDigits(int value) {
        // Keeps the last four characters of the zero-padded text: 42 gives "000042" and then
        // "0042", while 12345 gives "000012345" and then "2345", so values above 9999 lose their
        // leading digits.
        String padded;
        return (padded = "0000" + value).substring(padded.length() - 4);
    }
    /**
     * Does a full repaint only when menuNeedsRedraw is set; otherwise it redraws the list when the
     * selection moved, and if it did not, it animates the scrolling labels.
     */
    public final void drawMainMenu() {
        if (menuNeedsRedraw) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            this.drawMenu(getLocaleString(20L), (String[])null, -1, 0, 0, 301, 20, false);
            this.drawListItems(mainMenuNames, selection, 21, 44, 180, 21, false, false, true);
            listX = 21;
            listY = 44;
            listWidth = 120;
            this.drawSoftKeys(font, 1, 0);
            font.drawText(graphics, this.formatMonthDay(0L), 10, 29, 0, 4);
            smallFont.drawText(graphics, this.formatTime(0L), 228, 14, 0, 8);
            // Header icon frame 17 or 18 is chosen by whether calendar field 9 reads zero.
            buttonPanel.paintFrame(graphics, getCalendarField(0L, 9) == 0 ? 17 : 18, 228, 10, 0);
            buttonPanel.paintFrame(graphics, 13, 175, 31, 0);
            smallFont.drawVerticalText(graphics, this.formatFourDigits(funds), 235, 30, 8, 24);
            this.drawStatPanel(206);
            int row = 0;

            int rowY;
            // One footerWidget frame per menu row, 21 pixels apart from y 56, which matches the
            // 21-pixel spacing drawListItems uses from y 44.
            for(rowY = 56; row < mainMenuNames.length; rowY += 21) {
                footerWidget.paintFrame(graphics, row, 11, rowY, 0);
                ++row;
            }

            // Cleared only after the full repaint so later frames take the cheaper paths below.
            menuNeedsRedraw = false;
        }

        // Redraws the list only when the selection changed since the last draw, and records it in
        // menuReturnIndex too.
        if (mainMenuNames != null && selection != lastDrawnIndex) {
            listSpacing = listWidth + 30;
            this.drawListItems(mainMenuNames, selection, 21, 44, 180, 21, false, false, true);
            lastDrawnIndex = selection;
            menuReturnIndex = selection;
        } else {
            // long entries in these languages scroll inside their row
            if (languageCode.compareTo("BG") == 0 || languageCode.compareTo("ES") == 0 || languageCode.compareTo("ET") == 0) {
                // Item 7 sits at row y 56 + 7*21 = 203, so its text goes at y 200 and its
                // highlight box spans y 187 to 203; animFrame cycles through 0 to 49 as the scroll
                // offset.
                font.drawClippedText(graphics, mainMenuNames[7], 32, 200, 0, 157, 0, animFrame, 50, 16777215);
                animFrame = (animFrame + 1) % 50;
                if (selection == 7) {
                    graphics.setColor(16359170);
                    graphics.drawRect(30, 187, 159, 16);
                }
            }

            // Items 2 and 3 follow the same layout, at text y 95 and 116 with boxes from y 82 and
            // 103; both use the same animFrame value, which is advanced once per frame after both
            // are drawn.
            if (languageCode.compareTo("DA") == 0) {
                font.drawClippedText(graphics, mainMenuNames[2], 32, 95, 0, 157, 0, animFrame, 50, 16777215);
                if (selection == 2) {
                    graphics.setColor(16359170);
                    graphics.drawRect(30, 82, 159, 16);
                }

                font.drawClippedText(graphics, mainMenuNames[3], 32, 116, 0, 157, 0, animFrame, 50, 16777215);
                animFrame = (animFrame + 1) % 50;
                if (selection == 3) {
                    graphics.setColor(16359170);
                    graphics.drawRect(30, 103, 159, 16);
                }
            }

        }
    }

    /**
     * Runs the cheat-code screen. Phase 0 reads keys only while this screen is on top (level ==
     * stackTopIndex), phase 1 repaints only when something changed, phase 2 resets the entry and phase
     * 3 clears text buffers.
     */
    private final void handleCodeEntry(int phase, int level, int[] params) {
        handled: {
            if (phase == 0) {
                if (level != stackTopIndex) {
                    break handled;
                }

                // Submit keys: the code is checked and the input is emptied, but codeStatus stays
                // set so the next repaint shows the verdict.
                if ((keyState & ~previousKeys & 2129920) != 0) {
                    this.applyCode();
                    enteredCode = "";
                    inputDirty = true;
                    break handled;
                }

                // The exit key leaves the screen without checking the code.
                if ((keyState & ~previousKeys & 16384) != 0) {
                    popScreen(true);
                    break handled;
                }

                // Edits are taken only while fewer than 15 characters are typed, so at 15 every
                // key except submit and exit is ignored, delete included.
                if ((keyState & ~previousKeys) != 0 && enteredCode.length() < 15) {
                    // Delete is tried first but needs a non-empty entry; on an empty entry the
                    // press falls through to the other checks.
                    if ((keyState & ~previousKeys & 2359296) != 0 && enteredCode.length() > 0) {
                        enteredCode = enteredCode.substring(0, enteredCode.length() - 1);
                    } else if ((keyState & ~previousKeys & 1024) != 0) {
                        enteredCode = enteredCode + "#";
                    } else if ((keyState & ~previousKeys & 2048) != 0) {
                        enteredCode = enteredCode + "*";
                    } else if (this.findKeyIndex() != -1) {
                        enteredCode = enteredCode + this.findKeyIndex();
                    }

                    inputDirty = true;
                    // Any edit resets the status so the typed text replaces "Valid" or "Invalid"
                    // on the next repaint.
                    codeStatus = 0;
                    break handled;
                }
            } else if (phase == 1) {
                // Skips the repaint when neither the input nor the screen underneath has changed.
                if (!inputDirty && !menuNeedsRedraw) {
                    break handled;
                }

                // Repaints the screen one level down the stack in its draw phase so the code box
                // is drawn over it.
                if (menuNeedsRedraw) {
                    this.dispatchEvent(level - 1, screenIdStack[level - 1], 1, params);
                    menuNeedsRedraw = false;
                }

                graphics.setClip(0, 0, 240, 320);
                String message;
                switch(codeStatus) {
                    case 1:
                        message = "Valid";
                        break;
                    case 2:
                        message = "Invalid";
                        break;
                    default:
                        message = enteredCode;
                }

                this.drawNameEntry(getLocaleString(38L), message, "");
                graphics.setColor(16777215);
                graphics.fillRect(0, 301, 240, 19);
                this.drawSoftKeys(font, 1, 6);
                inputDirty = false;
                break handled;
            } else {
                // Phase 2 runs on entry and starts from an empty entry with status 0 and the
                // cursor hidden.
                if (phase == 2) {
                    enteredCode = "";
                    inputDirty = true;
                    this.initKeyLabels();
                    cursorVisible = false;
                    codeStatus = 0;
                    break handled;
                }

                if (phase == 3) {
                    this.clearTextBuffers();
                    break handled;
                }
            }
        }

    }

    // Codes look like "#*#" followed by digits and a closing "#"; the first digit picks the cheat.
    public final void applyCode() {
        // Starts as accepted, and every failing branch below sets it to 2.
        codeStatus = 1;
        // Eight characters is the minimum so that at least four digits lie between the
        // three-character prefix and the last character; checkCodeSlot reads indexes 1 to 3 of
        // them.
        if (enteredCode.length() < 8) {
            codeStatus = 2;
        } else if (enteredCode.substring(0, 3).equals("#*#") && enteredCode.substring(enteredCode.length() - 1, enteredCode.length()).equals("#")) {
            // Each character from index 3 up to, but not including, the last becomes one element:
            // "#*#100425#" (length 10) gives 6 digits, 1,0,0,4,2,5.
            codeDigits = new int[enteredCode.length() - 4];

            try {
                for(byte position = 3; position < enteredCode.length() - 1; ++position) {
                    codeDigits[position - 3] = Integer.parseInt(enteredCode.substring(position, position + 1));
                }
            } catch (NumberFormatException notADigit) {
                // A '#' or '*' among the digits makes the code invalid.
                codeStatus = 2;
                return;
            }

            // This exact code schedules a fixed set of events through scheduleEvent, all due at
            // deadline, and skips the digit handling.
            if (enteredCode.equals("#*#1492#")) {
                this.scheduleEvent(3, deadline, new short[]{0, slotOne});
                this.scheduleEvent(2, deadline, new short[]{56, -1});
                this.scheduleEvent(2, deadline, new short[]{54, -1});
                this.scheduleEvent(2, deadline, new short[]{50, -1});
                this.scheduleEvent(2, deadline, new short[]{42, -1});
                this.scheduleEvent(2, deadline, new short[]{41, -1});
                this.scheduleEvent(2, deadline, new short[]{40, -1});
                this.scheduleEvent(2, deadline, new short[]{20, -1});
                this.scheduleEvent(5, deadline, new short[]{-1, -1});
            } else {
                int i;
                // The first digit picks the action; 3, 0 or any unlisted digit changes nothing and
                // leaves the status at 1.
                switch(codeDigits[0]) {
                    case 1:
                        // Worked case "#*#100425#": digits 1 and 2 are 0, digit 3 is 4 (below 5)
                        // and the length is 10, so stat 3 is set to barValues[3] + 2*10 + 5, that
                        // is 25 more. Digits 1,1,1 instead raise all four stats by 125.
                        if (this.checkCodeSlot(codeDigits[3] < 5 && enteredCode.length() == 10)) {
                            this.setBarValue(codeDigits[3] - 1, barValues[codeDigits[3] - 1] + codeDigits[4] * 10 + codeDigits[5]);
                        } else if (codeDigits[1] == 1 && codeDigits[2] == 1 && codeDigits[3] == 1) {
                            for(i = 0; i < 4; ++i) {
                                this.setBarValue(i, barValues[i] + 125);
                            }
                        } else {
                            codeStatus = 2;
                        }
                        break;
                    case 2:
                        // Here index digit 3 addresses playerLevels directly (1 to 8), unlike case 1
                        // which subtracts one; 2,2,2 raises levels 1 to 8 by 125.
                        if (this.checkCodeSlot(codeDigits[3] < 9) && enteredCode.length() == 10) {
                            this.setLevel(codeDigits[3], playerLevels[codeDigits[3]] + codeDigits[4] * 10 + codeDigits[5]);
                        } else if (codeDigits[1] == 2 && codeDigits[2] == 2 && codeDigits[3] == 2) {
                            for(i = 1; i < 9; ++i) {
                                this.setLevel(i, playerLevels[i] + 125);
                            }
                        } else {
                            codeStatus = 2;
                        }
                        break;
                    case 3:
                        break;
                    case 4:
                        // Digit 3 from 1 to 4 sets unlockFlags at that index minus one.
                        if (this.checkCodeSlot(codeDigits[3] <= 4)) {
                            unlockFlags[codeDigits[3] - 1] = 1;
                        } else {
                            codeStatus = 2;
                        }
                        break;
                    case 5:
                        // Digit 3 from 1 to 5 becomes effectMultiplier.
                        if (this.checkCodeSlot(codeDigits[3] < 6)) {
                            effectMultiplier = (byte)codeDigits[3];
                        } else {
                            codeStatus = 2;
                        }
                        break;
                    case 6:
                        // Needs length 11 for three amount digits; digit 3 of 1 adds and 2
                        // subtracts. "#*#6001050#" adds 50, and the result is held between 0 and
                        // 9999.
                        if (this.checkCodeSlot(codeDigits[3] < 3) && enteredCode.length() == 11) {
                            funds = (short)(funds + (byte)(codeDigits[3] == 1 ? 1 : -1) * (codeDigits[4] * 100 + codeDigits[5] * 10 + codeDigits[6]));
                            if (funds > 9999) {
                                funds = 9999;
                            }

                            if (funds < 0) {
                                funds = 0;
                            }
                        } else {
                            codeStatus = 2;
                        }
                        break;
                    case 7:
                        // Digit 3 picks the unit: 1 sets minutes (first digit up to 5, so 00 to
                        // 59), 2 sets hours 00 to 23, 3 advances whole days.
                        if (this.checkCodeSlot(codeDigits[3] < 4) && enteredCode.length() == 10) {
                            if (codeDigits[3] == 1 && codeDigits[4] <= 5) {
                                this.setDate(0, 0, codeDigits[4] * 10 + codeDigits[5]);
                            } else if (codeDigits[3] == 2 && codeDigits[4] * 10 + codeDigits[5] <= 23) {
                                int dayBefore = getCalendarField(0L, 5);
                                int minutesBefore = currentMinutes();
                                this.setDate(0, codeDigits[4] * 10 + codeDigits[5], 0);
                                // An hour change costs one attempt when it lands past minute 720
                                // and either the day changed or the time was before 720
                                // beforehand.
                                if (dayBefore != getCalendarField(0L, 5) && currentMinutes() > 720 || currentMinutes() > 720 && minutesBefore < 720) {
                                    --attempts;
                                }
                            } else if (codeDigits[3] == 3) {
                                // Days advance one at a time with queued work run after each, then
                                // attempts drops by the full count; "#*#7003" followed by "02#"
                                // advances two days and removes two attempts.
                                for(int day = 0; day < codeDigits[4] * 10 + codeDigits[5]; ++day) {
                                    this.setDate(1, 0, 0);
                                    this.runAllQueued();
                                }

                                attempts -= codeDigits[4] * 10 + codeDigits[5];
                            }
                        } else {
                            codeStatus = 2;
                        }
                        break;
                    case 8:
                        if (this.checkCodeSlot(codeDigits[3] < 6)) {
                            gameSpeed = (byte)codeDigits[3];
                        } else {
                            codeStatus = 2;
                        }
                        break;
                    case 9:
                        // Needs digits 9,9,9; it sets all four unlockFlags entries, raises every stat
                        // and level by 125, marks levels 1 to 8 in flagValues and flags, and sets
                        // gameOver.
                        if (codeDigits[1] == 9 && codeDigits[2] == 9 && codeDigits[3] == 9) {
                            for(i = 0; i < 4; ++i) {
                                unlockFlags[0 + i] = 1;
                            }

                            for(i = 0; i < 4; ++i) {
                                this.setBarValue(i, barValues[i] + 125);
                            }

                            for(i = 1; i < 9; ++i) {
                                this.setLevel(i, playerLevels[i] + 125);
                                flagValues[i] = 1;
                                flags[i - 1] = 1;
                            }

                            gameOver = true;
                        } else {
                            codeStatus = 2;
                        }
                }

            }
        } else {
            codeStatus = 2;
        }
    }

    /**
     * Shared shape check for slot codes: digits 1 and 2 must be 0 and digit 3 positive, then the
     * branch's own range or length test.
     */
    public final boolean checkCodeSlot(boolean condition) {
        return codeDigits[1] == 0 && codeDigits[2] == 0 && codeDigits[3] > 0 && condition;
    }

    // Maps a single pressed number key bit to its digit, or -1.
    public final byte findKeyIndex() {
        // Shifting left and comparing with successive powers of two means key bit k gives digit k:
        // pressedBit() = 8 doubles to 16, which matches power 16 at bit 3, so 3. Any value not a
        // single bit from 1 to 512 returns -1, so chords are ignored.
        int doubled = pressedBit() << 1;
        int power = 1;
        byte digit = -1;

        for(byte bit = 0; bit < 10; ++bit) {
            power *= 2;
            if (doubled == power) {
                digit = bit;
                break;
            }
        }

        return digit;
    }

    /**
     * Panel 2 shows the final score with a negative score held at 0, panel 3 shows one of two
     * messages depending on whether screenIdStack[stackTopIndex] is 22, and panel 5 appends
     * statusText; other panel numbers draw nothing.
     */
    private final void drawStatusPanel(int panel, SpriteAnimation textFont) {
        int textId;
        switch(panel) {
            case 2:
                if (score < 0) {
                    score = 0;
                }

                drawLabelBox(getLocaleString(393248L), 31, 99, 176, 100);
                textFont.drawText(graphics, getLocaleString(393223L), 120, 140, 20, 1);
                textFont.drawText(graphics, "" + score, 107, 179, 12, 1);
                buttonPanel.paintFrame(graphics, 7, 137, 182, 0);
                this.drawSoftKeys(smallFont, 1, 0);
                break;
            case 3:
                drawLabelBox(getLocaleString(393248L), 11, 99, 216, 100);
                textId = screenIdStack[stackTopIndex] == 22 ? 393226 : 393224;
                textFont.drawText(graphics, getLocaleString(textId), 120, 148, 18, 1);
                this.drawSoftKeys(smallFont, 1, 0);
                break;
            case 5:
                drawLabelBox(getLocaleString(393248L), 31, 99, 176, 120);
                textFont.drawText(graphics, getLocaleString(393223L), 120, 138, 20, 1);
                textFont.drawText(graphics, getLocaleString(393225L) + statusText, 120, 176, 20, 1);
        }

    }

    // The shown score counts one step per tick toward the real score.
    private final void drawScore(int x, int y, SpriteAnimation digitFont) {
        // Each time scoreStepTimer runs down, shownScore moves one step toward score, so a jump from 0
        // to 20 is counted up over twenty steps rather than shown at once.
        scoreStepTimer = (short)(scoreStepTimer - frameDelta);
        if (scoreStepTimer <= 0) {
            if (shownScore < score) {
                ++shownScore;
            } else if (shownScore > score) {
                --shownScore;
                // Falling below zero resets both values to 0, so the score can never end up
                // negative.
                if (shownScore < 0) {
                    shownScore = 0;
                    score = 0;
                }
            }

            scoreStepTimer = 1;
        }

        // Held at 999 because only three digits are drawn.
        if (shownScore > 999) {
            shownScore = 999;
        }

        // Drawing starts at padded.length() - 3, so only the last three characters show: 7 becomes
        // "0007" and is drawn as "007".
        String padded = "000" + shownScore;
        digitFont.drawMarkupText(graphics, padded, padded.length() - 3, 3, x + 11, y - 1, 0, 0);
        buttonPanel.paintFrame(graphics, 13, x, y, 0);
    }

    /**
     * Reclaims resources, seeds a fresh Random from the clock, resets the score and the shown
     * score and loads iconSprite, which the quiz's correct and wrong views need; endSession undoes
     * this on exit.
     */
    private final void startSession() {
        this.lockResource(6);
        reclaimResources();
        sessionRandom = new Random(System.currentTimeMillis());
        score = 0;
        shownScore = -1;
        scoreStepTimer = 0;
        this.loadResources();
    }

    private final void endSession() {
        sessionRandom = null;
        this.releaseResources();
    }

    /**
     * Counts remainingMillis down by real time. A gap of one second or more between calls counts
     * as zero, so a pause does not eat quiz time; at previous 5000 and current 5040, 40 ms is
     * taken. Returns false once time reaches 0, where it stays.
     */
    public final boolean updateTimer() {
        previousMillis = currentMillis;
        currentMillis = System.currentTimeMillis();
        long elapsed;
        if ((elapsed = currentMillis - previousMillis) >= 1000L) {
            elapsed = 0L;
        }

        remainingMillis = (int)(remainingMillis - elapsed);
        if (remainingMillis <= 0) {
            remainingMillis = 0;
            return false;
        } else {
            return true;
        }
    }

    /**
     * Formats as "0:SS" from whole seconds, so 7500 ms shows "0:07"; the format assumes less than
     * a minute, which holds from the 30000 start.
     */
    public final void drawTimer(short x, short y, SpriteAnimation timerFont) {
        short seconds = (short)(remainingMillis / 1000);
        timerFont.drawText(graphics, "0:" + (seconds < 10 ? "0" : "") + seconds, x, y, 12, 20);
    }

    /**
     * iconSprite must be loaded before the quiz draws states 5 or 6 and is nulled in
     * releaseResources, so the two must stay paired.
     */
    public final void loadResources() {
        iconSprite = new SpriteAnimation(6888);
    }

    public final void releaseResources() {
        iconSprite.release();
        iconSprite = null;
    }

    /**
     * Outside hard mode the difficulty is always 1. In hard mode key values 2, 4 and 8 give 0, 1
     * and 2, and anything else gives -1, which keeps state 1 waiting.
     */
    private static final byte difficultyFromKey() {
        if (!hardMode) {
            return 1;
        } else {
            switch(pressedBit()) {
                case 2:
                    return 0;
                case 4:
                    return 1;
                case 8:
                    return 2;
                default:
                    return -1;
            }
        }
    }

    /**
     * Draws the boxed label and the text twice, once at the given corner and once centred on x
     * 120, then picks soft-key options: none on the left when screenIdStack[stackTopIndex] is 22
     * outside hard mode, otherwise the right one hidden while showMessage is set.
     */
    public final void drawDialog(String text, int x, int y, int width, int height) {
        drawLabelBox(getLocaleString(393248L), x, y, width, height);
        font.drawWrappedText(graphics, text, x, y, width - 20, 120, 12, 65537);
        font.drawWrappedText(graphics, text, 120, 122, width - 20, 120, 12, 1);
        if (screenIdStack[stackTopIndex] == 22 && !hardMode) {
            this.drawSoftKeys(smallFont, -1, 0);
        } else {
            this.drawSoftKeys(smallFont, 1, showMessage ? -1 : 0);
        }
    }

    /**
     * Runs the quiz screen through the same four phases as the other handlers. Phase 0 advances
     * the game, phase 1 draws by gameState, phase 2 starts a session and phase 3 ends it.
     */
    private final void handleQuizScreen(int phase, int level, int[] params) {
        if (phase == 0) {
            boolean finished = this.updateQuiz();
            // blinkState flips every 50 units of frameDelta; it drives the blinking "?"
            // placeholder.
            if (quizBlinkTimer <= 0) {
                blinkState = !blinkState;
                quizBlinkTimer = 50;
            } else {
                quizBlinkTimer -= frameDelta;
            }

            // Reacts only while the quiz is the top screen: a finished quiz stores the score in
            // bonusCounter before leaving.
            if (level == stackTopIndex) {
                if (finished) {
                    bonusCounter = score;
                    popScreen(true);
                }

                // In hard mode a pending action just closes the quiz; otherwise screen 13 is
                // pushed and the flag cleared so it is pushed once.
                if (resumePending) {
                    if (hardMode) {
                        popScreen(true);
                    } else {
                        pushScreen(13, params);
                        resumePending = false;
                        needsClear = true;
                    }
                }
            }
        } else {
            if (phase == 1) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                // Set for every state except answer entry.
                needsClear = gameState != 3;
                this.drawSoftKeys(smallFont, 1, -1);
                switch(gameState) {
                    case 0:
                        this.drawDialog(getLocaleString(393216L), 16, 107, 203, 140);
                        break;
                    case 1:
                        if (hardMode) {
                            showMessage = true;
                            this.drawDialog(getLocaleString(393221L), 1, 106, 233, 118);
                        }
                        break;
                    case 3:
                        this.drawKeypad();
                        answerWrong = false;
                        // With nothing typed, the placeholder from measureCountHint blinks;
                        // otherwise drawPrompt shows the input.
                        if (answerInput == "" && blinkState) {
                            smallFont.drawText(graphics, currentLabel, 102, 153, 12, 8);
                        } else {
                            this.drawPrompt(1);
                        }
                        break;
                    case 4:
                        // A positive shown score picks the score panel, otherwise the other
                        // message panel.
                        if (shownScore > 0) {
                            this.drawStatusPanel(2, font);
                        } else {
                            this.drawStatusPanel(3, font);
                        }
                        break;
                    case 5:
                        this.drawKeypad();
                        this.drawPrompt(0);
                        iconSprite.paintFrame(graphics, 0, 135, 129, 0);
                        break;
                    case 6:
                        this.drawKeypad();
                        this.drawPrompt(0);
                        iconSprite.paintFrame(graphics, 1, 135, 129, 0);
                        break;
                    default:
                        break;
                }
            } else if (phase == 2) {
                this.startSession();
                dialogLines = new String[3];
                // Hard mode skips the intro and opens on the difficulty pick; otherwise the intro
                // shows and any key leads to state 1, which starts at once with difficulty 1.
                gameState = (byte)(hardMode ? 1 : 0);
                blinkState = true;
                needsClear = true;
                quizBlinkTimer = 50;
                difficulty = -1;
                scored = false;
                typedDigitCount = 0;
                showMessage = false;
            } else if (phase == 3) {
                this.endSession();
                dialogLines = null;
            }

        }
    }

    public final boolean updateQuiz() {
        // Returns true when the quiz should close. The exit key always closes it and, before
        // answer entry, also clears showTimes.
        if ((keyState & ~previousKeys & 16384) != 0) {
            if (gameState < 3) {
                showTimes = false;
            }

            return true;
        } else {
            switch(gameState) {
                case 0:
                    if ((keyState & ~previousKeys) != 0) {
                        gameState = 1;
                    }

                    return false;
                case 1:
                    // A valid difficulty starts a round: 30 seconds on the timer, a cleared score,
                    // the shown score at -1 and needsInit set so drawKeypad makes the first
                    // question.
                    if ((difficulty = difficultyFromKey()) != -1) {
                        answerWrong = false;
                        backspacePending = false;
                        needsInit = true;
                        answerInput = "";
                        score = 0;
                        shownScore = -1;
                        scoreStepTimer = 0;
                        remainingMillis = 30000;
                        phaseTimer = 1000;
                        gameState = 3;
                        clearKeyQueue();
                        return false;
                    }

                    return false;
                case 2:
                default:
                    return false;
                case 3:
                    this.checkTimeUp();
                    if ((keyState & ~previousKeys) != 0) {
                        // The digit count is raised before parsing and lowered again if
                        // parseKeyBits flagged the key as invalid, so rejected keys do not count.
                        ++typedDigitCount;
                        this.parseKeyBits();
                        if (answerWrong) {
                            --typedDigitCount;
                            return false;
                        }

                        // Backspace on empty input only resets the count; with one digit it
                        // empties the input, with two it keeps the first digit and sets the count
                        // to 1.
                        if (backspacePending && answerInput == "") {
                            typedDigitCount = 0;
                            backspacePending = false;
                            return false;
                        }

                        if (backspacePending) {
                            if (answerInput.length() == 1) {
                                answerInput = "";
                                typedDigitCount = 0;
                            } else if (answerInput.length() == 2) {
                                answerInput = "" + answerInput.charAt(0);
                                typedDigitCount = 1;
                            }

                            backspacePending = false;
                            return false;
                        }

                        // When the count reaches answerType the typed digits are parsed and
                        // compared: a match goes to state 5 and raises flag 30, a miss goes to
                        // state 6 and raises flag 29.
                        if (typedDigitCount == answerType) {
                            if (answer == Integer.valueOf(answerInput).intValue()) {
                                scored = false;
                                gameState = 5;
                                this.playSound(30, true);
                            } else {
                                gameState = 6;
                                this.playSound(29, true);
                            }

                            typedDigitCount = 0;
                            return false;
                        }
                    }

                    return false;
                case 4:
                    // Flag 13 is raised only once, guarded by resultSoundPlayed.
                    if (!resultSoundPlayed) {
                        this.playSound(13, true);
                        resultSoundPlayed = true;
                    }

                    // The result view closes when endTimer runs out or the exit key is pressed.
                    endTimer -= frameDelta;
                    if (endTimer > 0 && (keyState & ~previousKeys & 16384) == 0) {
                        return false;
                    } else {
                        clearKeyQueue();
                        return true;
                    }
                case 5:
                    this.checkTimeUp();
                    // Points are added once per correct answer, guarded by scored: 5, 20 or 30 for
                    // difficulty 0, 1 or 2; difficulty 1 at four correct answers gives 80.
                    if (!scored) {
                        switch(difficulty) {
                            case 0:
                                score += 5;
                                break;
                            case 1:
                                score += 20;
                                break;
                            case 2:
                                score += 30;
                        }

                        scored = true;
                    }

                    // After 1000 units the next question starts; needsInit makes drawKeypad
                    // generate a new one.
                    phaseTimer -= frameDelta;
                    if (phaseTimer <= 0) {
                        clearKeyQueue();
                        phaseTimer = 1000;
                        gameState = 3;
                        answerInput = "";
                        needsInit = true;
                    }

                    return false;
                case 6:
                    // A wrong answer waits the same 1000 units but does not set needsInit, so the
                    // same question is asked again.
                    this.checkTimeUp();
                    phaseTimer -= frameDelta;
                    if (phaseTimer <= 0) {
                        clearKeyQueue();
                        phaseTimer = 1000;
                        gameState = 3;
                        answerInput = "";
                    }

                    return false;
            }
        }
    }

    /**
     * Draws the quiz board: a 3x3 grid of keys 1 to 9, key 0, an enter key with an arrow, four
     * operator keys, then the timer, the score, the question and the answer box.
     */
    public final void drawKeypad() {
        this.drawRoundedFrame(45, 81, 145, 178, 10074060, 10074060);
        graphics.setColor(0);
        graphics.fillRect(50, 96, 136, 77);
        graphics.setColor(4488366);
        byte digit = 1;
        short row = 0;
        short rowOffset = 5;

        // Column offsets -22, 3 and 28 put keys at x 52, 77 and 102; row offsets 5, 24 and 43 put
        // them at y 179, 198 and 217; the digit counts 1 to 9 left to right, top to bottom.
        while (row < 3) {
            short column = 0;
            short columnOffset = -22;

            while (column < 3) {
                graphics.fillRect(74 + columnOffset, 174 + rowOffset, 18, 17);
                smallFont.drawText(graphics, "" + digit, 77 + columnOffset + 7, 182 + rowOffset + 5, 12, 1);
                ++digit;
                ++column;
                columnOffset += 25;
            }

            ++row;
            rowOffset += 19;
        }

        // Key 0 sits under the left column and the tall enter key to the right of the grid, with
        // its arrow drawn in lines.
        graphics.fillRect(77, 238, 18, 17);
        smallFont.drawText(graphics, "0", 87, 251, 12, 1);
        graphics.fillRect(127, 195, 22, 42);
        graphics.setColor(16777215);
        graphics.drawLine(141, 208, 141, 230);
        graphics.drawLine(141, 230, 132, 230);
        graphics.drawLine(132, 230, 135, 227);
        graphics.drawLine(132, 230, 135, 233);
        graphics.setColor(4488366);
        // Four operator keys 20 pixels apart from y 177, labelled after the loop.
        byte key = 0;
        byte keyOffset = 3;

        while (key < 4) {
            graphics.fillRect(152, 174 + keyOffset, 18, 18);
            ++key;
            keyOffset += 20;
        }

        smallFont.drawText(graphics, "/", 162, 191, 12, 1);
        smallFont.drawText(graphics, "*", 162, 215, 12, 1);
        smallFont.drawText(graphics, "+", 162, 229, 12, 1);
        smallFont.drawText(graphics, "-", 162, 249, 12, 1);
        this.drawTimer((short)143, (short)115, smallFont);
        this.drawScore(136, 169, smallFont);
        // The question is made lazily here on the first draw after needsInit is set, so the
        // dialogLines text drawn next is already current.
        if (needsInit) {
            this.generateQuestion();
            needsInit = false;
        }

        answerWrong = false;
        smallFont.drawText(graphics, dialogLines[1], 63, 132, 12, 4);
        smallFont.drawText(graphics, dialogLines[0], 104, 115, 12, 8);
        smallFont.drawText(graphics, dialogLines[2], 104, 133, 12, 8);
        graphics.setColor(16777215);
        graphics.drawLine(60, 137, 104, 137);
        graphics.drawRect(60, 139, 44, 18);
    }

    // Sets the placeholder to one "?" per digit of the value and returns the digit count.
    public final int measureCountHint(int value) {
        // Any value below 10 counts as one digit, negatives included; 10 to 99 gives two;
        // everything else gives three. For 47 the placeholder is "??" and the result is 2.
        if (value < 10) {
            currentLabel = "?";
            return 1;
        } else if (value > 9 && value < 100) {
            currentLabel = "??";
            return 2;
        } else {
            currentLabel = "???";
            return 3;
        }
    }

    // ==============================================================================================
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
                if (difficulty != 2)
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
    public final void pickOperands(int range)
    {
        operandA = (byte)(2 + (sessionRandom.nextInt() & 0x7ffffff) % range);
        operandB = (byte)(2 + (sessionRandom.nextInt() & 0x7ffffff) % range);
    }

    public final void pickOperation(int count)
    {
        // The mask keeps the value non-negative, so the operation index is 0..i-1 (0 +, 1 -, 2 *,
        // 3 / in generateQuestion).
        operationType = (byte)((sessionRandom.nextInt() & 0x7fffffff) % count);
    }

    /**
     * Turns one key bit into input: bit n for n from 0 to 9 appends digit n to answerInput. Bit 14
     * clears the score, and bits 18, 22 and 23 request a backspace.
     */
    public final void parseKeyBits()
    {
        int i = pressedBit();
        // Shifting left by one lines bit n up with power after n doublings. Example: pressedBit()=8
        // gives doubled=16, and power reaches 16 when i=3, so "3" is appended.
        int doubled = i << 1;
        int power = 1;
        switch (i)
        {
        case 16384:
            score = 0;
            break;

        default:
            // Digit keys append their number to the typed answer
            for (i = 0; i < 10; i++)
            {
                power *= 2;
                if (doubled == power)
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

    public final void drawPrompt(int mode)
    {
        switch (mode)
        {
        case 0: // '\0'
            smallFont.drawText(graphics, answerInput, 102, 153, 12, 8);
            break;

        case 1: // '\001'
            // Layouts for longer answers shift the typed text left and blink one or two "?"
            // placeholders after it while blinkState is set.
            if (answerType == 2 || answerType == 3 && typedDigitCount == 2)
            {
                smallFont.drawText(graphics, answerInput, 95, 153, 12, 8);
                if (blinkState)
                {
                    smallFont.drawText(graphics, "?", 104, 153, 12, 8);
                }
            }
            else if (answerType == 3 && typedDigitCount == 1)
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

    public final void checkTimeUp()
    {
        // When updateTimer reports false, the round ends the same way as losing the last life:
        // result phase with a 4000 summary countdown.
        if (!updateTimer())
        {
            endTimer = 4000;
            gameState = 4;
        }
    }

    private final void handleLaneGame(int phase, int level, int[] args)
    {
        if (phase == 0)
        {
            boolean finished = updateLaneGame();
            // Only the screen at stackTopIndex reacts to the update result; others still advance the
            // game state.
            if (level == stackTopIndex)
            {
                if (finished)
                {
                    bonusCounter = score;
                    popScreen(true);
                }
                if (resumePending)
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
                        resumePending = false;
                        needsClear = true;
                    }
                }
            }
        } else
        if (phase == 1)
        {
            if (needsClear)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            }
            // Only phase 3 skips the full clear; there drawGame repaints its own panel every
            // frame.
            needsClear = gameState != 3;
            drawSoftKeys(smallFont, gameState != 4 ? 1 : -1, gameState != 4 ? -1 : 0);
            switch (gameState)
            {
            case 0: // '\0'
                int extraWidth = 0;
                // Longer dialog for these languages: the width grows by k and x moves back by k/2,
                // keeping the box centred (x 22, width 191 instead of 31, 173).
                if (languageCode.compareTo("BG") == 0 || languageCode.compareTo("PL") == 0 || languageCode.compareTo("ES") == 0 || languageCode.compareTo("FI") == 0)
                {
                    extraWidth = 18;
                }
                drawDialog(getLocaleString(393217L), 31 - (extraWidth >> 1), 99, 173 + extraWidth, 135);
                break;

            case 1: // '\001'
                if (hardMode)
                {
                    showMessage = true;
                    drawDialog(getLocaleString(393221L), 1, 106, 233, 118);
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
                    shownScore = score;
                }
                if (shownScore > 0)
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
                    drawLabelBox(getLocaleString(393248L), 36, 99, 166, 100);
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
        if (phase == 2)
        {
            // Seeding from the clock gives each session a different question and pattern sequence.
            sessionRandom = new Random(System.currentTimeMillis());
            score = 0;
            shownScore = -1;
            livesLeft = 3;
            lifeIconFrame = 0;
            spinCount = 0;
            scoreStepTimer = 0;
            roundsWon = 0;
            introTimer = 1000;
            actionTimer = 400L;
            loadResources();
            playfieldSprite = new SpriteAnimation(3392);
            animPending = false;
            blinkToggle = false;
            needsClear = true;
            // -1 means no difficulty chosen yet; updateLaneGame stays in phase 1 until difficultyFromKey
            // returns 0..2.
            difficulty = -1;
            if (GameData.players == null)
            {
                GameData.loadLevel(11, 2);
            }
            GameData.players[GameData.playerIndex].selectState(1);
            GameData.players[GameData.playerIndex].activeState.posX = 103;
            GameData.players[GameData.playerIndex].activeState.posY = 125;
            GameData.players[GameData.playerIndex].activeState.setSequence(17);
            // Resources 18 and 19 hold the level tables that loadMarkerQueue reads, so they are locked
            // for the whole session and unlocked in kind 3.
            lockResource(18);
            lockResource(19);
            reclaimResources();
            // hardMode skips the intro dialog and starts at difficulty selection.
            gameState = (byte)(!hardMode ? 0 : 1);
            showMessage = false;
        } else
        if (phase == 3)
        {
            sessionRandom = null;
            releaseResources();
            playfieldSprite.release();
            playfieldSprite = null;
            entries = null;
            GameData.players[GameData.playerIndex].selectState(0);
            unlockResource(18);
            unlockResource(19);
            reclaimResources();
        }
    }

    /**
     * Advances the lane game by one frame and returns true once the screen should close. A fresh
     * press of bit 14 closes it at any phase except the result phase.
     */
    public final boolean updateLaneGame()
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
            difficulty = difficultyFromKey();
            if (difficulty != -1)
            {
                gameState = 3;
                queueStart = 0;
                remainingMillis = 30000;
                visibleCount = 1;
                phaseTimer = 200;
                // setDifficultyParams must come first, because loadMarkerQueue uses timerPeriod to time
                // the first marker.
                setDifficultyParams();
                loadMarkerQueue();
            }
            break;

        case 3: // '\003'
            checkTimeUp();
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
            checkTimeUp();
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
            checkTimeUp();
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
            if (!resultSoundPlayed)
            {
                // resultSoundPlayed makes event 13 fire only once per result phase.
                playSound(13, true);
                resultSoundPlayed = true;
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
            clearKeyQueue();
            entries = null;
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
        // endSlot is one past the last visible slot; it can pass queueSize when the visible run wraps.
        int endSlot = queueStart + visibleCount;
        int firstSlot = queueStart;
        String redLabel = "5";
        String blueLabel = altStyle ? "6" : "8";
        // The entry queue is circular: wrap around at its end
        for (int slot = firstSlot; slot < endSlot; slot++)
        {
            // Example: queueSize 10, queueStart 8, visibleCount 4 draws slots 8 and 9, then sets
            // firstSlot=0 and endSlot=4-(10-8)=2, so slots 0 and 1 are drawn.
            if (slot == queueSize)
            {
                slot = 0;
                endSlot = visibleCount - (queueSize - firstSlot);
            }
            // Answered markers (hit flag 1) are no longer drawn.
            if (entries[slot][3] == 0)
            {
                String label;
                switch (entries[slot][1])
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
                if (70 + entries[slot][0] - 4 > 68)
                {
                    graphics.fillArc(70 + entries[slot][0] - 4, 145, 17, 17, 0, 360);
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
            GameData.players[GameData.playerIndex].activeState.frame = 1;
            GameData.players[GameData.playerIndex].activeState.paint(graphics);
            // After a hit the sprite is painted once on frame 1, then its sequence alternates
            // between 16 and 17 on successive hits.
            GameData.players[GameData.playerIndex].activeState.setSequence(16 + spinCount % 2);
            spinCount++;
            animPending = false;
        } else
        {
            GameData.players[GameData.playerIndex].activeState.paint(graphics);
        }
        actionTimer -= frameDelta;
        // Every 400 of frameDelta the life icons swap between frames 2 and 3.
        if (actionTimer <= 0L)
        {
            lifeIconFrame++;
            actionTimer = 400L;
        }
        byte lifeIndex = 0;
        byte lifeX = 18;
        while (lifeIndex < livesLeft)
        {
            // One icon per remaining life at x 88, 119 and 150.
            iconSprite.paintFrame(graphics, 2 + lifeIconFrame % 2, 70 + lifeX, 185, 0);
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
        short endSlot = (short)(queueStart + visibleCount);
        short firstSlot = queueStart;
        spawnTimer -= scrollSpeed;
        if (spawnTimer <= 0)
        {
            // The next gap is timerPeriod times (gap byte + 1) of the marker being revealed.
            // Example: timerPeriod 20 and gap 2 give 60, which is 20 calls at scrollSpeed 3.
            spawnTimer = (short)(timerPeriod * (entries[endSlot % queueSize][2] + 1));
            visibleCount++;
        }
        int slot = firstSlot;
        while (slot < endSlot)
        {
            if (slot == queueSize)
            {
                slot = 0;
                endSlot = (short)(visibleCount - (queueSize - firstSlot));
            }
            // A marker past the left edge gets back its start distance 86 and loses its hit flag,
            // ready for the next lap. It leaves the front of the queue.
            if (entries[slot][0] <= 0)
            {
                entries[slot][0] = 86;
                if (entries[slot][3] == 1)
                {
                    entries[slot][3] = 0;
                }
                visibleCount--;
                queueStart++;
            } else
            {
                entries[slot][0] -= scrollSpeed;
            }
            slot++;
        }

    }

    /**
     * Builds the marker queue from a level table: byte 0 is the count, followed by one (colour
     * type, gap) byte pair per marker. Difficulty 0 reads resource 19 and difficulties 1 and 2
     * read resource 18.
     */
    public final void loadMarkerQueue()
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
        int checked = 0;
        for (int slot = queueStart; checked < visibleCount; slot++, checked++)
        {
            if (slot == queueSize)
            {
                slot = 0;
            }
            // Example: at scrollSpeed 3 a marker stays in the window for about 6 calls (distance
            // 22 down to 7).
            if (entries[slot][0] <= 22 && entries[slot][0] >= 6)
            {
                // Red needs bit 5 and blue needs bit 8, or bit 6 with altStyle; these numbers
                // match the labels drawn in drawGame.
                if ((keyState & ~previousKeys & 0x20) != 0 && entries[slot][1] == 0)
                {
                    playSound(31, true);
                } else
                {
                    if ((keyState & ~previousKeys & (!altStyle ? 256 : 64)) == 0 || entries[slot][1] != 1)
                    {
                        playSound(29, true);
                        gameState = 6;
                        return;
                    }
                    playSound(34, true);
                }
                // The hit flag hides the marker in drawGame until moveEntries recycles it.
                entries[slot][3] = 1;
                gameState = 5;
                animPending = true;
                return;
            }
        }

        // No marker was inside the window, so the press counts as a miss.
        gameState = 6;
        playSound(29, true);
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
     * Same event protocol as handleLaneGame, for the pattern game driven by updateStage and the
     * stage number. Kind 2 picks the first stage and loads two separate sprite instances of id
     * 716.
     */
    private final void handlePatternGame(int phase, int level, int[] args)
    {
        if (phase == 0)
        {
            boolean finished = updateStage();
            if (level == stackTopIndex)
            {
                if (finished)
                {
                    bonusCounter = score;
                    popScreen(true);
                }
                if (resumePending)
                {
                    if (hardMode)
                    {
                        popScreen(true);
                    } else
                    {
                        pushScreen(13, args);
                        resumePending = false;
                        needsClear = true;
                    }
                }
            }
        } else
        if (phase == 1)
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
            drawSoftKeys(smallFont, 1, -1);
            switch (stage)
            {
            default:
                break;

            case 1: // '\001'
                int extraWidth = 0;
                if (languageCode.compareTo("PL") == 0 || languageCode.compareTo("RU") == 0)
                {
                    extraWidth = 60;
                }
                // For these languages the box is 60 wider and starts 30 further left, so it stays
                // centred.
                drawDialog(getLocaleString(!altStyle ? 393218L : 393219L), 41 - (extraWidth >> 1), 104, 153 + extraWidth, 140);
                break;

            case 2: // '\002'
                if (hardMode)
                {
                    showMessage = true;
                    drawDialog(getLocaleString(393221L), 1, 106, 233, 118);
                }
                break;

            case 3: // '\003'
            case 4: // '\004'
                drawPatternScreen();
                font.drawText(graphics, getLocaleString(393252L), 120, 65, 12, 1);
                break;

            case 5: // '\005'
                drawPatternScreen();
                font.drawText(graphics, getLocaleString(393253L), 120, 65, 12, 1);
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
                int extraHeight = 0;
                if (languageCode.compareTo("RU") == 0)
                {
                    extraHeight = 22;
                }
                drawDialog(getLocaleString(393222L), 29, 106, 181, 59 + extraHeight);
                break;

            case 9: // '\t'
                drawStatusPanel(3, font);
                break;

            case 10: // '\n'
                drawStatusPanel(2, font);
                break;
            }
        } else
        if (phase == 2)
        {
            startSession();
            stage = hardMode ? 2 : 1;
            optionsSprite = new SpriteAnimation();
            optionsSprite.loadId(716);
            checkSprite = new SpriteAnimation();
            checkSprite.loadId(716);
            needsClear = true;
            resultSoundPlayed = false;
            showMessage = false;
        } else
        if (phase == 3)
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
                pattern[i] = (byte)((sessionRandom.nextInt() & 7) % 4);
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

        drawSoftKeys(smallFont, 1, -1);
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
        // memoryLives 1 shows one check mark at x 158; 2 or more adds a second at x 150.
        if (memoryLives >= 2)
        {
            checkSprite.paintFrame(graphics, 1, 150, 97, 0);
        }
        if (memoryLives >= 1)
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
            playSound(31, true);
            return;

        case 1: // '\001'
            playSound(32, true);
            return;

        case 2: // '\002'
            playSound(33, true);
            return;

        case 3: // '\003'
            playSound(34, true);
            return;
        }
    }

    // ==============================================================================================
    /*
     * Runs three screens of a canvas game: a memory-sequence minigame driven by updateStage, a
     * three-reel slot minigame whose tick, paint, start and end phases go through runPhase, and the
     * main play screen handled by runScreenPhase with its speech bubbles and time readout. All state
     * lives in static fields shared between tick and paint, and every timer counts down by frameDelta
     * once per tick. Fresh key presses are detected throughout as keyState & ~previousKeys. Each phase
     * handler expects phase 2 (start) before its ticks and paints, and phase 3 (end) releases sprites
     * and nulls the arrays those phases read.
     */
    private int timeScrollPhase = 0;
    public static java.lang.String timeText = " ";
    public static boolean ended;

    /**
     * Advances the memory-sequence minigame by one tick and returns true when it should end: on a
     * fresh press of key bit 16384 at any stage, or from stages 9 and 10 once their timer runs out
     * or bit 0x4000 is pressed. Stage 1 waits for a key, 2 sets up, 3 and 4 alternate showing
     * steps and gaps, 5 reads input, 6 and 7 pause after right or wrong answers, and 8 waits
     * between rounds.
     */
    private final boolean updateStage()
    {
        if ((this.keyState & ~this.previousKeys & 16384) != 0)
        {
            // showTimes is cleared only when leaving before the sequence has started playing, that
            // is from stages below 3.
            if (stage < 3)
            {
                showTimes = false;
            }
            return true;
        }
        // Decremented before the switch, so a stage entered with an already expired timer, as
        // stage 4 after stage 7, acts on the very next tick.
        stageTimer -= frameDelta;
        switch (stage)
        {
            case 1: // MODE CHOOSE
                if ((keyState & ~previousKeys) != 0)
                {
                    stage = 2;
                }
                break;
            case 2: // MODE INITIALIZATION
                byte mode;
                // In hard mode difficultyFromKey picks the mode and -1 keeps this stage waiting;
                // otherwise mode is always 1, giving round 2.
                if ((mode = (hardMode ? difficultyFromKey() : (byte)1)) != -1)
                {
                    flashMask = 0;
                    sequenceLength = 3;

                    // -1 so that the first expiry of stage 4 advances the index to step 0.
                    sequenceIndex = -1;
                    score = 0;
                    memoryLives = 2;

                    round = mode + 1;
                    pointsPerStep = 25;
                    // Round 3 plays faster, 200 per step instead of 300.
                    stepTime = ((round == 3) ? 200 : 300);
                    stageTimer = stepTime;
                    pattern = new byte[(hardMode ? 12 : 6)];
                    shufflePattern();

                    stage = 4;
                }
                break;
            case 3: // SEQUENCE DISPLAY
                // The flash of stage 3 lasts the 2 * stepTime set by stage 4, then a gap of
                // stepTime follows; with stepTime 300 that is 600 on and 300 off.
                if (stageTimer <= 0)
                {
                    stageTimer = stepTime;
                    stage = 4;
                }
                // sequenceIndex is at least 0 here because stage 4 increments it before switching
                // to stage 3.
                flashMask = (1 << pattern[sequenceIndex]);
                break;
            case 4: // SEQUENCE WAITING
                if (stageTimer <= 0)
                {
                    stageTimer = 2 * stepTime;
                    // Steps through the first sequenceLength pattern entries; after the last one
                    // the index restarts at 0 and the player's input is read in stage 5.
                    sequenceIndex++;
                    if (sequenceIndex >= sequenceLength)
                    {
                        sequenceIndex = 0;
                        stage = 5;
                    }
                    else
                    {
                        stage = 3;
                        // Each shown step is passed to handleChoice, the same call made for the
                        // player's own presses in stage 5.
                        handleChoice(pattern[sequenceIndex]);
                    }
                }
                flashMask = 0;
                break;
            case 5: // SEQUENCE INPUT
                flashMask = 0;
                // Each button has two possible key bits chosen by altStyle; held keys light their
                // buttons while input is read.
                flashMask |= ((keyState & ((altStyle) ? 4 : 2)) != 0) ? (1 << 0) : 0;
                flashMask |= ((keyState & ((altStyle) ? 512 : 8)) != 0) ? (1 << 1) : 0;
                flashMask |= ((keyState & ((altStyle) ? 16 : 128)) != 0) ? (1 << 2) : 0;
                flashMask |= ((keyState & ((altStyle) ? 128 : 512)) != 0) ? (1 << 3) : 0;
                int pressedButton, releasedButton;
                // Fresh presses resolve to the lowest-numbered button when several arrive in the
                // same frame; -1 means none.
                pressedButton = ((keyState & ~previousKeys & ((altStyle) ? 4 : 2))  != 0)  ? 0 :
                    ((keyState & ~previousKeys &  (altStyle ? 512 : 8)) != 0) ? 1 :
                    ((keyState & ~previousKeys &  (altStyle ? 16 : 128))   != 0)    ? 2 :
                    ((keyState & ~previousKeys &  (altStyle ? 128 : 512))  != 0)  ? 3 : -1;
                if (pressedButton != -1)
                {
                    handleChoice(pressedButton);
                }
                // A bit is 0 in keyState | ~previousKeys only when it is clear now and was set
                // last frame, so answers are judged on release, not on press.
                releasedButton = (((keyState | ~previousKeys) & ((altStyle) ? 4 : 2))  == 0)  ? 0 :
                     (((keyState | ~previousKeys) &  (altStyle ? 512 : 8)) == 0) ? 1 :
                     (((keyState | ~previousKeys) &  (altStyle ? 16 : 128))    == 0)    ? 2 :
                     (((keyState | ~previousKeys) &  (altStyle ? 128 : 512))  == 0)  ? 3 : -1;
                if (releasedButton != -1)
                {
                    if (releasedButton == pattern[sequenceIndex])
                    {
                        sequenceIndex++;
                        if (sequenceIndex >= sequenceLength)
                        {
                            // A whole sequence was repeated: 25 points, then the next pass is one
                            // step longer and replays from its first step.
                            playSound(30, true);
                            score = (short)(score +  pointsPerStep);
                            sequenceIndex = -1;
                            sequenceLength++;
                            // Once the length would exceed the pattern (7 over 6 normally) the
                            // round is over. Normal mode starts at round 2, so its first finished
                            // pattern reaches round 3 with stepTime 300 * 2 / 3 = 200 and a fresh
                            // shuffle at length 3, and its second reaches round 4 and wins; hard
                            // mode goes to stage 10 after one 12-step pattern.
                            if (sequenceLength > pattern.length)
                            {
                                round++;
                                playSound(11, true);
                                if (round == 3)
                                {
                                    stepTime = (stepTime * 2) / 3;
                                }
                                if ((round > 3) || (hardMode))
                                {
                                    stageTimer = 3000;
                                    stage = 10;
                                }
                                else
                                {
                                    sequenceLength = 3;
                                    stageTimer = 3000;
                                    shufflePattern();
                                    // Stage 8 waits for a key before the next round starts.
                                    stage = 8;
                                }
                            }
                            else
                            {
                                stageTimer = 1000;
                                stage = 6;
                            }
                        }
                    }
                    else
                    {
                        // A wrong release costs one of the two lives and, after stage 7's pause,
                        // replays the same sequence length from its first step.
                        playSound(29, true);
                        memoryLives--;
                        sequenceIndex = -1;
                        stageTimer = 1000;
                        stage = 7;
                    }
                }
                break;
            case 6: // RIGHT
                if (stageTimer <= 0)
                {
                    stage = 4;
                }
                break;
            case 7: // WRONG
                if (stageTimer <= 0)
                {
                    // Out of lives: any points scored count as a win (stage 10), none as a loss
                    // (stage 9).
                    if (memoryLives == 0)
                    {
                        if (score > 0)
                        {
                            stageTimer = 3000;
                            stage = 10;
                        }
                        else
                        {
                            stageTimer = 3000;
                            stage = 9;
                        }
                    }
                    else
                    {
                        stage = 4;
                    }
                }
                break;
            case 8: // DISPLAY ROUND RESULT
                if ((keyState & ~previousKeys & 0x208020) != 0)
                {
                    // shownScore takes the score reached at the end of each completed round.
                    shownScore = score;
                    stageTimer = stepTime;
                    stage = 4;
                }
                break;
            case 9: // GAME LOST
            case 10: // GAME WIN
                // resultSoundPlayed lets flag 13 fire only once across these ticks; nothing here resets
                // it.
                if (!resultSoundPlayed)
                {
                    playSound(13, true);
                    resultSoundPlayed = true;
                }
                if ((stageTimer > 0) && ((keyState & ~previousKeys & 0x4000) == 0))
                {
                    break;
                }
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Dispatches the slot-reel screen: phase 0 ticks it, 1 paints, 2 sets it up and 3 tears it
     * down. Only the screen whose number equals stackTopIndex acts on the spinner's result and on
     * resumePending, either popping the screen or pushing screen 13.
     */
    private final void runPhase(int phase, int screen, int[] args)
    {
        if (phase == 0)
        {
            boolean pullerPress;
            // The spinner is ticked for every screen value, though its result is used only for the
            // screen at stackTopIndex.
            pullerPress = updateSpinner();
            if (screen == stackTopIndex)
            {
                if (pullerPress)
                {
                    popScreen(true);
                }
                // In hard mode a pending action closes the screen; otherwise screen 13 opens and
                // needsClear forces a full black clear on the next paint.
                if (resumePending)
                {
                    if (hardMode)
                    {
                        popScreen(true);
                    }
                    else
                    {
                        pushScreen(13, args);
                        resumePending = false;
                        needsClear = true;
                    }
                }
            }
        }
        else if (phase == 1)
        {
            if (needsClear)
            {
                graphics.setColor(0x0);
                graphics.fillRect(0, 0, 240, 320);
            }
            drawReelScene(graphics);
            needsClear = false;
        }
        else if (phase == 2)
        {
            startSession();
            // Starts in menuState 4, the intro dialog, with every reel targeting symbol 0.
            menuState = 4;
            rowDelays = new int[3];
            reelTargets = new int[3];
            reelTargets[0] = 0;
            reelTargets[1] = 0;
            reelTargets[2] = 0;
            needsClear = true;
            // Starting speeds of 2, 2.5 and 3 pixels per tick in 1/256 pixel units, so the reels
            // visibly differ.
            reelSpeeds = new int[] {512, 640, 768};
            reelOffsets = new int[] {0, 0, 0};
            // Gives delays 34, 57 and 81: for idx 1, 70 + 70 / 3 = 93, minus 11 and 48.
            for (int idx = 1; idx < 4; idx++)
            {
                rowDelays[idx - 1] = ((70 + ((70 * idx) / 3)) - 11) - 48;
            }
            reelsLocked = 0;
            reelSprite = new SpriteAnimation(19928480);
            // The strip is built once per session into a 16 by 64 image, a white background with
            // frame 15 of the reel sprite on top, and is then scrolled inside each reel window.
            if (reelStrip == null)
            {
                reelStrip = javax.microedition.lcdui.Image.createImage(16, 64);
                Graphics nextGraphics;
                nextGraphics = reelStrip.getGraphics();
                nextGraphics.setColor(16777215);
                nextGraphics.fillRect(0, 0, reelStrip.getWidth(), reelStrip.getHeight());
                reelSprite.paintFrame(nextGraphics, 15, 0, 0, 0);
            }
            panelSprite = new SpriteAnimation(772);
            // altStyle selects which of two locale strings is shown under the title bar.
            reelCaption = ((altStyle) ? getLocaleString(24L) : getLocaleString(23L));
        }
        else if (phase == 3)
        {
            // Releases both sprites and nulls every reel array; phase 2 must run again before any
            // tick or paint, since those dereference them.
            endSession();
            reelSprite.release();
            reelSprite = null;
            panelSprite.release();
            panelSprite = null;
            rowDelays = null;
            reelTargets = null;
            reelStrip = null;
            reelSpeeds = null;
            reelOffsets = null;
            statusText = null;
        }
    }

    /**
     * Ticks the reel minigame through menuState: 4 waits on the intro, 6 lasts one tick so
     * drawReelScene can draw the title bar, 1 spins and stops the reels, 2 holds the result
     * briefly and 3 shows it until it times out or is dismissed, returning true to close. In hard
     * mode a fresh press of bit 16384 closes it at once.
     */
    public final static boolean updateSpinner()
    {
        if ((keyState & ~previousKeys & 16384) != 0)
        {
            if (hardMode)
            {
                return true;
            }
        }
        reelTimer = reelTimer - frameDelta;
        switch (menuState)
        {
            case 1:
                // Only reels already locked by the player (index below reelsLocked) decelerate,
                // losing 1/32 of their speed each tick, so 768 falls to 744, then 721, and so on.
                for (int idx = 0; idx < reelOffsets.length; idx++)
                {
                    if (idx < reelsLocked)
                    {
                        reelSpeeds[idx] = reelSpeeds[idx] - (reelSpeeds[idx] / 32);
                    }
                    // Below 256 the reel crawls at 256, or at 128 when the symbol one before its
                    // target is showing, and it stops once the strip sits on a whole symbol
                    // showing the target.
                    if (reelSpeeds[idx] < 256)
                    {
                        reelSpeeds[idx] = 256;
                        int targetIdx;
                        // reelStopIndex minus one, wrapped from -1 to 3, is the symbol just before
                        // the target in the 0..3 cycle.
                        if ((targetIdx = reelStopIndex(idx) - 1) < 0)
                        {
                            targetIdx = 3;
                        }
                        if (targetIdx == reelTargets[idx])
                        {
                            reelSpeeds[idx] = 128;
                        }
                        // (offset >> 8) % 16 == 0 means the strip is aligned to a whole 16-pixel
                        // symbol.
                        if ((((reelOffsets[idx] >> 8) % 16) == 0) && (reelStopIndex(idx) == reelTargets[idx]))
                        {
                            reelSpeeds[idx] = 0;
                        }
                    }
                    // Offsets wrap at the strip height in fixed point, 64 << 8 = 16384, so they
                    // stay within 0..16383 and fit the short cast.
                    reelOffsets[idx] = (short)((reelOffsets[idx] + reelSpeeds[idx]) % (reelStrip.getHeight() << 8));
                }
                // Each fresh press of the lock key (bit 2 with altStyle, else 32) locks the next
                // reel on the symbol it is showing; the reel then slows and comes back round to
                // stop on it.
                if ((keyState & ~previousKeys & (altStyle ? 2 : 32)) != 0 && reelsLocked < 3)
                {
                    reelTargets[reelsLocked] = reelStopIndex(reelsLocked);
                    reelsLocked++;
                }
                // All three stopped: if all targets match, the symbol picks one of four labels and
                // raises that stat's maximum by 5 (symbol 0 to stat 1, 1 to 3, 2 to 2, 3 to 0);
                // statusText stays null on a mismatch.
                if ((reelSpeeds[0] == 0) && (reelSpeeds[1] == 0) && (reelSpeeds[2] == 0))
                {
                    java.lang.String label = null;
                    if ((reelTargets[0] == reelTargets[1]) && (reelTargets[1] == reelTargets[2]))
                    {
                        if (reelTargets[0] == 0)
                        {
                            label = statNames[1];
                            GameScreen.setBarValue(1, barValues[1] + 5);
                        }
                        else if (reelTargets[0] == 1)
                        {
                            label = statNames[3];
                            GameScreen.setBarValue(3, barValues[3] + 5);
                        }
                        else if (reelTargets[0] == 2)
                        {
                            label = statNames[2];
                            GameScreen.setBarValue(2, barValues[2] + 5);
                        }
                        else
                        {
                            label = statNames[0];
                            GameScreen.setBarValue(0, barValues[0] + 5);
                        }
                        statusText = new java.lang.StringBuffer().append("|").append(label).toString();
                    }
                    reelTimer = 1000;
                    menuState = 2;
                }
                break;
            case 2:
                // The result is held for 1000, then shown for up to 4000.
                if (reelTimer <= 0)
                {
                    reelTimer = 4000;
                    menuState = 3;
                }
                break;
            case 3:
                if ((reelTimer <= 0) || (((keyState & ~previousKeys & 0xc000) != 0)))
                {
                    return true;
                }
                break;
            case 4:
                // Key mask 0x208020 leaves the intro; clearBoard runs and reelsLocked and
                // statusText reset for a new spin.
                if ((keyState & ~previousKeys & 0x208020) != 0)
                {
                    clearKeyQueue();
                    menuState = 6;
                    reelsLocked = 0;
                    statusText = null;
                }
                break;
            case 6:
                menuState = 1;
                break;
        }
        return false;
    }

    /**
     * Paints the reel screen for the current menuState: spinning reels and panel in states 1 and
     * 2, a result panel in 3 (panel 3 without a match, 5 with one), the intro dialog in 4 and the
     * title bar in 6.
     */
    public final void drawReelScene(javax.microedition.lcdui.Graphics gfx)
    {
        switch (menuState)
        {
            case 1:
            case 2:
                // The title bar is repainted only when needsClear was set, so the reels otherwise
                // draw over an unchanged background.
                if (needsClear)
                {
                    drawTitleBar(graphics);
                    needsClear = false;
                }
                // Reel windows are 48 pixels tall at y 128 and 21 pixels apart (3 + 16 + 2), so x
                // is 91, 112 and 133.
                int xOffset = 91;
                for (int idx = 0; idx < reelOffsets.length; idx++)
                {
                    gfx.setClip(xOffset, 128, reelStrip.getWidth(), 48);
                    // Two copies, one a strip height above the other, cover the window at any
                    // offset: at 10 pixels they span y 74..137 and 138..201 around the 128..175
                    // window.
                    gfx.drawImage(reelStrip, xOffset, 128 + (reelOffsets[idx] >> 8) - reelStrip.getHeight(), 20);
                    gfx.drawImage(reelStrip, xOffset, 128 + (reelOffsets[idx] >> 8), 20);
                    xOffset += 3 + reelStrip.getWidth() + 2;
                }
                // The clip is restored to the full 240 by 320 screen before the panel is drawn.
                gfx.setClip(0, 0, 240, 320);
                panelSprite.paintFrame(gfx, 1, 90, 148, 0);
                break;
            case 3:
                gfx.setColor(0x0);
                gfx.fillRect(0, 0, 240, 320);
                if (statusText == null)
                {
                    drawStatusPanel(3, font);
                }
                else
                {
                    drawStatusPanel(5, font);
                }
                break;
            case 4:
                int dialogExtraWidth = 0;
                // For these four language codes the dialog is 26 pixels wider and shifted 13 left
                // to stay centred: x 28, width 179.
                if (languageCode.compareTo("PL") == 0 || languageCode.compareTo("LT") == 0 || languageCode.compareTo("EL") == 0 || languageCode.compareTo("RO") == 0)
                {
                    dialogExtraWidth = 26;
                }
                drawDialog(getLocaleString(393220L), 41 - (dialogExtraWidth >> 1), 99, 153 + dialogExtraWidth, 140);
                break;
            case 6:
                drawTitleBar(graphics);
                break;
        }
    }

    /**
     * Maps a reel's scroll position to the symbol index 0..3 it shows: symbol = pixel offset / 16,
     * result = 1 - symbol wrapped by 4, so pixel offsets 0, 16, 32 and 48 give 1, 0, 3 and 2.
     */
    public final static int reelStopIndex(int index)
    {
        int reelStop;
        if ((reelStop = 1 - ((reelOffsets[index] >> 8) / 16)) < 0)
        {
            reelStop = 4 + reelStop;
        }
        return reelStop;
    }

    /**
     * Clears the screen to black and draws frame 0 of the reel panel with reelCaption centred
     * under it; reelCaption and panelSprite come from runPhase phase 2.
     */
    public final static void drawTitleBar(javax.microedition.lcdui.Graphics gfx)
    {
        gfx.setColor(0x0);
        gfx.fillRect(0, 0, 240, 320);
        panelSprite.paintFrame(gfx, 0, 64, 208, 0);
        smallFont.drawText(gfx, reelCaption, 120, 229, 0, 1);
    }

    /**
     * Dispatches the main play screen. Phase 0 ticks: it forwards to dispatchEvent with this
     * screen's progress, ticks all sprites and, only for the screen at stackTopIndex, takes the first
     * matching branch of a priority chain followed by several independent checks. Phase 1 paints,
     * phase 2 resets per-screen flags and phase 3 releases sprites.
     */
    private final void runScreenPhase(int phase, int screen, int[] args)
    {
        if (phase == 0) //Tick screen
        {
            actionTimer -= frameDelta;
            // screen is 1-based, so screen 1 reads screenIdStack[0].
            dispatchEvent(screen - 1, screenIdStack[screen - 1], 0, args);
            if (gameEnded)
            {
                layoutActors();
            }
            SpriteAnimation.tickAll();
            if (screen == stackTopIndex)
            {
                // While the game has not ended, screen 10 is pushed from every tick in which this
                // screen is at stackTopIndex.
                if (!gameEnded)
                {
                    pushScreen(10, args);
                }
                else if ((quitRequested) && (!dismissed))
                {
                    replaceScreen(28, true, args);
                }
                else if ((dismissed) && (gameEnded))
                {
                    levelScript = new byte[] {2,1,0};
                    GameData.players[GameData.playerIndex].enterState(3);
                }
                else if (withPartner)
                {
                    // Finds the first actor whose pixelData starts with the chosen slot, falls
                    // back to actor 0, and points levelScript at it as an actor-anchored bubble
                    // (byte 1 set to 1).
                    final byte slot = comboIndex[nextStateArg];
                    byte actor;
                    for (actor = 0; actor < mapSprites.length; actor++)
                    {
                        if (mapSprites[actor].scriptData != null)
                        {
                            if (mapSprites[actor].scriptData[0] == slot)
                            {
                                break;
                            }
                        }
                    }
                    if (actor >= mapSprites.length)
                    {
                        actor = 0;
                    }
                    levelScript = new byte[]{comboIndex[nextStateArg], 1, actor};
                    GameData.players[GameData.playerIndex].enterState(3);
                }
                else if (autoPlay)
                {
                    // The prompt started by showPrompt stays up, with actors highlighted, until
                    // promptTimer has run out and a fresh key arrives; flag 9 fires once per
                    // prompt because showPrompt clears warnedOnce.
                    promptTimer -= GameScreen.frameDelta;
                    GameScreen.setActorsHighlighted(true);
                    GameData.locked = true;
                    clockStopped = true;
                    if (!warnedOnce)
                    {
                        playSound(9, true);
                        warnedOnce = true;
                    }
                    if ((keyState & ~previousKeys) != 0 && promptTimer <= 0)
                    {
                        autoPlay = false;
                        setActorsHighlighted(false);
                        GameData.locked = false;
                        clockStopped = false;
                    }
                }
                else if (autoMode)
                {
                    // Counts down from 5000, set once countIdleRows() reports idle rows; on expiry
                    // or key bit 0x8000 it opens screens 13, 14 (argument 0) and 17, but only
                    // while not busy, otherwise it tries again each tick.
                    actionStep -= GameScreen.frameDelta;
                    if (actionStep <= 0 || ((keyState & ~previousKeys & 0x8000) != 0))
                    {
                        if (!busy)
                        {
                            pushScreen(13, args);
                            pushScreen(14, new int[]{0});
                            pushScreen(17, args);
                            autoMode = false;
                        }
                    }
                }
                else if (countIdleRows() != 0 && !autoMode)
                {
                    actionStep = 5000;
                    autoMode = true;
                }
                else if ((keyState & ~previousKeys & 0x8800) != 0)
                {
                    pushScreen(13, args);
                }
                // Independent of the chain above: key bit 0x400 shows bubble type 28 for actor 0.
                if ((keyState & ~previousKeys & 0x400) != 0)
                {
                    levelScript = new byte[]{28,1,0};
                    GameData.players[GameData.playerIndex].enterState(3);
                }
                if ((ended) && (!withPartner))
                {
                    // On the first ended tick flag 21 fires, and the screen is replaced with 29 on
                    // the tick after; phase 2 sets introPending again.
                    if (introPending)
                    {
                        playSound(21, true);
                        introPending = false;
                    }
                    else
                    {
                        replaceScreen(29, true, args);
                    }
                }
                // autosaveOn guards this so the event and the step are queued only once when
                // attempts reach zero.
                if ((attempts <= 0) && (!autosaveOn) && (!gameOver))
                {
                    autosaveOn = true;
                    eventCount = 0;
                    addStep(524508, slotOne, 524507, -1, null);
                    scheduleEvent(48, deadline, new short[] {-2, -1, (short)(stepCount - 1)});
                }
                if (branchTaken)
                {
                    branchTaken = false;
                    resetToScreen(1, true, args);
                }
            }
        }
        else if (phase == 1) //Paint screen
        {
            // Ended without an active prompt: only a black screen (setColor ignores the high byte)
            // and, until titleDrawn is set, locale string 36 centred.
            if (ended && !clockStopped)
            {
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 240, 320);
                if (!titleDrawn)
                {
                    smallFont.drawText(graphics, getLocaleString(36L), 120, 160, 0, 1);
                }
                return;
            }
            dispatchEvent(screen - 1, screenIdStack[screen - 1], 1, args);
            if (!busy)
            {
                SpriteAnimation.paintAll(graphics, 0);
                if ((GameData.daylightOn ||
                     GameData.eveningLightOn ||
                     GameData.night) &&
                     !GameData.players[GameData.playerIndex].isActive() &&
                     GameData.players[GameData.playerIndex].effectState != null)
                {
                    // Layer is (mapSprites.length + 1) << 4 plus 17, since + binds tighter than <<;
                    // with 3 actors that is 64 + 17 = 81.
                    GameData.players[GameData.playerIndex].effectState.layer = (mapSprites.length + 1 << 4) + 16 + 1;
                    GameData.players[GameData.playerIndex].effectState.tick();
                    GameData.players[GameData.playerIndex].effectState.paint(graphics);
                }
                // Shows option 0 or 1 with the selected slot's value, dismissed by a fresh key
                // once countdown has run out; GameData.locked is cleared only when
                // currentMinutes() is below 360 or at least 720.
                if (eventTriggered && !autoPlay && screenIdStack[stackTopIndex] != 12 && !withPartner)
                {
                    java.lang.String label = null;
                    if (GameData.daylightOn)
                    {
                        label = formatMessage(getLocaleString(393249L), GameData.players[GameData.playerIndex].actorId, null, 0);
                        drawItemDialog(0, statNames[0], 1, label);

                    }
                    else if (GameData.eveningLightOn)
                    {
                        label = formatMessage(getLocaleString(393250L), GameData.players[GameData.playerIndex].actorId, null, 0);
                        drawItemDialog(1, statNames[1], 2, label);
                    }
                    countdown -= GameScreen.frameDelta;
                    if ((keyState & ~previousKeys) != 0 && countdown <= 0)
                    {
                        eventTriggered = false;
                        clockStopped = false;
                        setActorsHighlighted(false);
                        if (currentMinutes() < 360 || currentMinutes() >= 720)
                        {
                            GameData.locked = false;
                        }
                    }
                }
            }
            if ((buttonPanel != null) && (canvasWidget != null))
            {
                drawStatusBar(smallFont);
            }
            if (screen == stackTopIndex)
            {
                if ((autoPlay) && (!dismissed) && (!busy) && (prompt != null))
                {
                    int xText = 115;
                    // The first drawWrappedText call is used for its returned line count, which
                    // sizes the frame at 18 pixels per line plus 24; the second call draws the
                    // text inside it.
                    drawRoundedFrame(15, xText, 210, 18 + smallFont.drawWrappedText(graphics, prompt, 120, xText + 6, 200, 190, 12, 65537) * 18 + 6, 18568, 6724044);
                    smallFont.drawWrappedText(graphics, prompt, 120, xText, 200, 190, 12, 1);
                    drawSoftKeys(smallFont, 0, -1);
                }
                else if (eventTriggered)
                {
                    drawSoftKeys(smallFont, 0, -1);
                }
                else if ((levelScript != null) && (!dismissed) && (!busy) && (!eventTriggered))
                {
                    // Restarts both text scroll phases when the bubble type changes, or for type 0
                    // when the slot byte changes; since lastTypeId was just set, the inner test
                    // reduces to whether a third byte exists.
                    if ((lastTypeId != levelScript[0]) || (levelScript.length > 2 && levelScript[2] != lastSubId && levelScript[0] == 0))
                    {
                        textPhase = 0;
                        timeScrollPhase = 0;
                        lastTypeId = levelScript[0];
                        if ((levelScript.length > 2) && (lastTypeId == levelScript[0]))
                        {
                            lastSubId = levelScript[2];
                        }
                        else
                        {
                            lastSubId = -1;
                        }
                    }
                    drawSpeechBubble(graphics, 0);
                }
                else if ((levelScript == null))
                {
                    // With no bubble, an actor put in sequence 1 by drawSpeechBubble goes back to
                    // sequence 0.
                    if (actorSwitched)
                    {
                        actorSwitched = false;
                        mapSprites[activeSlot].setSequence(0);
                    }
                    textPhase = 0;
                    timeScrollPhase = 0;
                }
                // backWidget is painted here only while a bubble is up and no prompt or option is
                // shown.
                if ((levelScript == null || autoPlay || eventTriggered) != true)
                {
                    backWidget.tick();
                    backWidget.paint(graphics);
                }
            }
        }
        else if (phase == 2) //Start screen
        {
            // Resets per-screen state for a fresh start: scrolling restarts, the end and quit
            // flags clear, and introPending lets the first ended tick fire flag 21 before the
            // screen is replaced.
            textPhase = 0;
            timeScrollPhase = 0;
            gameEnded = false;
            quitRequested = false;
            dismissed = false;
            if (backWidget != null)
            {
                backWidget.setSequence(1);
            }
            fadeTimer = 100;
            titleDrawn = false;
            introPending = true;
            autoPlay = false;
            setActorsHighlighted(false);
            GameData.locked = false;
            clockStopped = false;
        }
        else if (phase == 3) //End screen
        {
            releaseSprites();
            quitRequested = false;
            autoMode = false;
        }
    }

    /**
     * Draws the bubble described by levelScript. Byte 1 of 0 anchors it 45 pixels above GameData
     * slot byte 2 and, for type 0, shows categoryNames[byte 2]; otherwise it follows actor byte 2
     * (0 if out of range) and, for type 1, shows stringTable[byte 3]. The type's name from
     * itemNames prefixes the text, which scrolls through 50 phases; type 1 switches its actor to
     * sequence 1, while other types get the time readout.
     */
    private final void drawSpeechBubble(javax.microedition.lcdui.Graphics gfx, int style)
    {
        byte slot = levelScript[2];
        java.lang.String dialog  = "";
        if (levelScript[1] == 0)
        {
            GameData anchorPlayer = GameData.players[slot];
            switch (levelScript[0])
            {
                case 0:
                    dialog = categoryNames[levelScript[2]];
                    break;
            }
            backWidget.posX = anchorPlayer.posX + 0;
            backWidget.posY = anchorPlayer.posY - 45;
        }
        else
        {
            if (slot >= mapSprites.length)
            {
                slot = 0;
            }
            SpriteAnimation actor = mapSprites[slot];
            switch (levelScript[0])
            {
                case 1:
                    dialog = stringTable[levelScript[3]];
                    break;
            }
            backWidget.posX = actor.posX + actor.auxX;
            backWidget.posY = actor.posY + actor.auxY;
        }
        backWidget.tick();
        backWidget.paint(gfx);
        // When the name plus dialog measures over 150 pixels the dialog is joined with '|' instead
        // of a space; empty dialog gets no separator.
        if (dialog.length() > 0)
        {
            int size;
            size = font.measure(new java.lang.StringBuffer().append(itemNames[levelScript[0]]).append(" ").append(dialog).toString());
            dialog = new java.lang.StringBuffer().append(size > 150 ? "|" : " ").append(dialog).toString();
        }
        int xText = 8;
        // The frame is 164 wide and 8 + 5 + 2 + 30 = 45 tall at the top left, and the text is
        // centred at x 82.
        drawRoundedFrame(0, 0, 164, xText + 5 + 2 + 30, 18568, 6724044);
        smallFont.drawClippedText(graphics, new java.lang.StringBuffer().append(itemNames[levelScript[0]]).append(dialog).toString(), 82, xText + 8, 20, 140, 1, textPhase, 50, 6724044);
        textPhase = (textPhase + 1) % 50;
        // Leaving a type-1 bubble undoes its effect: the remembered actor returns to sequence 0
        // and the selected slot is reset.
        if (levelScript[0] != 1)
        {
            if (actorSwitched)
            {
                mapSprites[activeSlot].setSequence(0);
                GameData.players[GameData.playerIndex].resetSlot();
                actorSwitched = false;
            }
        }
        if (levelScript[0] == 1)
        {
            // actorSwitched records that an actor was switched, and activeSlot which one, so
            // runScreenPhase and the branch above can undo it.
            if (mapSprites[slot].auxValue == 0)
            {
                if (!actorSwitched)
                {
                    actorSwitched = true;
                    mapSprites[slot].setSequence(1);
                }
                else
                {
                    mapSprites[slot].setSequence(1);
                }
                activeSlot = slot;
            }
        }
        else
        {
            drawTimeDisplay(activityDurations[levelScript[0]], comboCosts[levelScript[0]]);
        }
        drawSoftKeys(smallFont, 0, -1);
    }

    /**
     * Formats timeMinutes minutes as zero-padded hours, 'h', minutes (125 gives '02h05') and costValue as a
     * three-digit number, drawing each only when non-zero. Type 2 hides the time when
     * getCalendarField(0L, 11) is below 12, and type 0 appends a locale suffix. Positive costValue
     * shows '???'; negative shows its absolute value, so -7 gives '007', -42 '042' and -150 '150'.
     */
    public final void drawTimeDisplay(short timeMinutes, short costValue)
    {
        int hours = timeMinutes / 60;
        int minutes = timeMinutes % 60;
        if (!(hours == 0 && minutes == 0))
        {
            if (hours < 10 && minutes < 10)
            {
                timeText = new java.lang.StringBuffer().append("0").append(hours).append("h0").append(minutes).toString();
            }
            else if (hours < 10)
            {
                timeText = new java.lang.StringBuffer().append("0").append(hours).append("h").append(minutes).toString();
            }
            else if (minutes < 10)
            {
                timeText = new java.lang.StringBuffer().append(hours).append("h0").append(minutes).toString();
            }
            else
            {
                timeText = new java.lang.StringBuffer().append(hours).append("h").append(minutes).toString();
            }
            timeText = (levelScript[0] == 2 && getCalendarField(0L, 11) < 12) ? "" : timeText;
            if (levelScript[0] == 0)
            {
                timeText = new java.lang.StringBuffer().append(timeText).append(getLocaleString(393254L)).toString();
            }
            font.drawClippedText(graphics, timeText, 8, 35, 12, 150, 4, timeScrollPhase, 50, 6724044);
            timeScrollPhase = (timeScrollPhase + 1) % 50;
        }
        if (costValue != 0)
        {
            if (costValue > 0)
            {
                valueText = "???";
            }
            else if (Math.abs(costValue) < 10)
            {
                valueText = new java.lang.StringBuffer().append("00").append(Math.abs(costValue)).toString();
            }
            else if (Math.abs(costValue) < 100)
            {
                valueText = new java.lang.StringBuffer().append("0").append(Math.abs(costValue)).toString();
            }
            else
            {
                valueText = new java.lang.StringBuffer().append("").append(Math.abs(costValue)).toString();
            }
            buttonPanel.paintFrame(graphics, 7, 100, 39, 0);
            font.drawText(graphics, valueText, 113, 37, 12, 4);
        }
    }

    /**
     * Starts an auto-play prompt from a string id; -1 does nothing. The text must stay up for 2000
     * before a key can dismiss it in runScreenPhase, and warnedOnce is cleared so flag 9 fires
     * again for this prompt.
     */
    private final static void showPrompt(int id)
    {
        if (id == -1)
        {
            return;
        }
        autoPlay = true;
        promptTimer = 2000;
        prompt = formatMessage(getStringById(id), 0, null, 0);
        clockStopped = true;
        warnedOnce = false;
    }

    // ==============================================================================================
    /*
     * Runs a game's screens as a state machine on a canvas: each screen is a handler that receives an
     * event code, and screenIdStack holds the state id at each depth while stackTopIndex is the top depth.
     * Overlay states such as saving, quitting and name entry pass update and paint events down to the
     * state below via dispatchEvent, so they draw over it. Input is read by comparing keyState with
     * previousKeys to find keys newly pressed this frame. Loading states do one step per update so a
     * progress screen can repaint between steps. Many static fields, such as selection, needsRedraw
     * and cancelFlag, are shared by several states.
     */
    private static int retryCount = 0;
    /**
     * Neighbour table read by navigate: row n holds the four cells reachable from cell n, one per
     * direction.
     */
    public static byte[][] mapNeighbours;
    private static String[] quitOptions;
    public static String[] menuTexts;
    private static int menuTop;
    private static int menuBottom;
    private static int menuStep;
    private static boolean dialogOpen;
    public static int saveSlot;
    public static int savePhase;
    public static int messageTimer;
    /**
     * Six x,y pairs, one per map location image in imageCache; pair i is at indices 2i and 2i+1.
     */
    public static final int[] mapImagePositions = {182, 222, 182, 121, 103, 93, 38, 47, 40, 125, 39, 230};
    /**
     * Completion flags, indexed by the same numbers used as step masks; reminder events of code 30
     * only open their step while their flag is still 0.
     */
    private static byte[] doneFlags;
    public static int pendingSize;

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
        drawRoundedFrame(38, 60, 164, 45 + 22 * extraLines, 18568, 6724044);
        smallFont.drawWrappedText(graphics, message, 120, 56, 140, 50, 12, 1);
        buttonPanel.paintFrame(graphics, icon + 2, 60, 100 + 20 * extraLines, 0);
        font.drawText(graphics, new StringBuffer().append(label).append(": - ").append(amount).toString(), 132, 98 + 20 * extraLines, 12, 1);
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
                next = mapNeighbours[cell][0];
            } else if ((keyState & ~previousKeys & 0x20004) != 0) {
                next = mapNeighbours[cell][1];
            } else if ((keyState & ~previousKeys & 0x80040) != 0) {
                next = mapNeighbours[cell][2];
            } else if ((keyState & ~previousKeys & 0x100100) != 0) {
                next = mapNeighbours[cell][3];
            }
        }
        return next;
    }

    // State handlers get event 0 = update, 1 = paint, 2 = enter, 3 = leave.
    private final void stateSave(int event, int depth, int[] params) {
        if (event == 0) {
            if (depth == stackTopIndex) {
                // Counts down every update, though only phases 2 and 3 test it, after phase 1 sets
                // it to 2500.
                messageTimer -= frameDelta;
                switch (savePhase) {
                    case 0:
                        if (needsRedraw) {
                            // While the menu is shown, the state beneath keeps updating.
                            dispatchEvent(depth - 1, screenIdStack[depth - 1], 0, params);
                        }
                        // Choices -1 and 2 close the overlay; 0 and 1 both go on to save, and
                        // selection still says which one was picked for phase 3.
                        switch (handleInput(3)) {
                            case -1:
                            case 2:
                                popScreen(true);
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
                        if (screenIdStack[stackTopIndex - 1] != 13) {
                            dispatchEvent(depth - 1, screenIdStack[depth - 1], 0, params);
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
                                pushScreen(33, params);
                            } else {
                                popScreen(true);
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
                popScreen(true);
                return;
            }
        } else {
            if (event == 1) {
                switch (savePhase) {
                    case 0:
                        if (needsRedraw) {
                            dispatchEvent(depth - 1, screenIdStack[depth - 1], 1, params);
                            // A negative attempts value is shown as text 31 followed by its
                            // absolute value, e.g. -3 gives text 31 then " 3"; otherwise the
                            // number comes before text 32.
                            drawMenu(attempts < 0 ? new StringBuffer().append(getLocaleString(31L)).append(" ").append(-attempts).toString()
                                    : new StringBuffer().append(attempts).append(getLocaleString(32L)).toString(), choiceTexts, selection, -1, -1, -1, 0,
                                    false);
                            drawSoftKeys(smallFont, -1, 0);
                            needsRedraw = true;
                            break;
                        }
                        // Once drawn, only the highlight is redrawn, and only when the selection
                        // moved.
                        if (selection != lastDrawnIndex) {
                            drawListSelection(choiceTexts, selection);
                            lastDrawnIndex = selection;
                        }
                        break;
                    case 2:
                        // winFlag suppresses the success panel after state 33 has been pushed.
                        if (!winFlag && needsRedraw) {
                            if (screenIdStack[stackTopIndex - 1] != 13) {
                                dispatchEvent(depth - 1, screenIdStack[depth - 1], 1, params);
                            }
                            resumePending = false;
                            drawRoundedFrame(23, 128, 194, 65, 18568, 6724044);
                            smallFont.drawText(graphics, getLocaleString(29L), 120, 145, 18, 1);
                            needsRedraw = false;
                        }
                        break;
                    case 3:
                        if (needsRedraw) {
                            if (screenIdStack[stackTopIndex - 1] != 13) {
                                dispatchEvent(depth - 1, screenIdStack[depth - 1], 1, params);
                            }
                            drawBanner(getLocaleString(30L), 128, 194, 65);
                            needsRedraw = false;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            if (event == 2) {
                choiceTexts = new String[]{getLocaleString(26L), getLocaleString(27L), getLocaleString(28L)};
                // params[0] picks the slot; params[1] sets the starting phase, so a caller can
                // pass 1 to save without the menu.
                saveSlot = params[0];
                savePhase = params[1];
                selection = 0;
                winFlag = false;
                cancelFlag = false;
                needsRedraw = true;
                lastDrawnIndex = selection;
                releaseAssets();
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
            dispatchEvent(depth - 1, screenIdStack[depth - 1], 0, params);
            if (depth == stackTopIndex) {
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
                    mapToLoad = mapKeys[mapCursor];
                    setDate(0, 0, estimatedMinutes);
                    replaceScreen(9, true, params);
                    return;
                }
                // This key pushes state 13 over the map; mapDirty makes the header repaint when
                // the map is uncovered.
                if ((keyState & ~previousKeys & 0x8800) != 0) {
                    pushScreen(13, params);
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
                mapBlinkFrame++;
                // Set at the start of every paint, so the header panel is repainted each frame.
                mapDirty = true;
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(offscreenBuffer, 0, 0, 20);
                if (!mapDirty) {
                    headerVisible = false;
                }
                for (int i = 0; i < 6; i++) {
                    // The selected location is skipped on even frames, so it blinks once per two
                    // paints.
                    if (i != mapCursor || (mapBlinkFrame & 1) != 0) {
                        graphics.drawImage(imageCache[i], mapImagePositions[i * 2], mapImagePositions[i * 2 + 1], 0);
                    }
                }
                drawHud(blackFont, true, true, true, true);
                if (mapCursor != -1) {
                    if (mapDirty) {
                        if (routeText == null) {
                            routeText = "";
                        }
                        drawRoundedFrame(1, 1, 239, 42, 18568, 6724044);
                        smallFont.drawText(graphics, routeText, 80, 17, 18, 1);
                        headerVisible = true;
                    }
                    drawHud(blackFont, true, false, true, true);
                    drawSoftKeys(blackFont, 0, -1);
                } else {
                    drawHud(blackFont, true, true, true, true);
                }
                mapDirty = false;
                return;
            }
            if (event == 2) {
                // Restarting mapBlinkFrame at 0 means the selected sprite starts hidden on the first
                // paint.
                mapBlinkFrame = 0;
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
                clockStopped = false;
                sessionRandom = null;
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
                    clockStopped = true;
                    drawLoading(0, 0, 0);
                    lockResource(17);
                    reclaimResources();
                    packedData = getCachedBytes(17);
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
                    mapDistances[index] = (short) readUnsignedShort(packedData, dataPos);
                    dataPos += 2;
                    // The location matching activeIndex becomes the start point for travel times.
                    if (mapKeys[index] == activeIndex) {
                        startCursor = index;
                    }
                } else {
                    // Runs at loadStep recordCount + 1, after all records, then moves on to state
                    // 8.
                    backWidget.setSequence(0);
                    imageCache = new Image[6];
                    imageCache[0] = loadImage(7343800);
                    imageCache[1] = loadImage(7344088);
                    imageCache[2] = loadImage(7344404);
                    imageCache[3] = loadImage(7344696);
                    imageCache[4] = loadImage(7344980);
                    imageCache[5] = loadImage(7345284);
                    clearKeyQueue();
                    replaceScreen(8, true, params);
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
            drawProgressBar(loadStep + 1, recordCount + 2, getLocaleString(36L), 70, 175);
            return;
        }
        if (event == 2) {
            releaseAssets();
            loadStep = -1;
            // A placeholder count for the progress bar until step 0 reads the real one.
            recordCount = 6;
            // activeIndex 1 is treated as location 0.
            if (activeIndex == 1) {
                activeIndex = 0;
                return;
            }
        } else if (event == 3) {
            releaseAssets();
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
                    stepCount = 0;
                    pendingSize = 0;
                    busy = false;
                    eventCount = 0;
                    // doneFlags must hold at least 42 entries; all are cleared for the new
                    // session.
                    for (int i = 0; i < 42; i++) {
                        doneFlags[i] = 0;
                    }
                    actionCounts = new byte[9][38];
                    stateStep++;
                    break;
                case 1:
                    // pendingAction -1 means a new game with default world, player and inventory;
                    // otherwise it is the save slot to load.
                    if (pendingAction == -1) {
                        loadNames();
                        setStartDate();
                        initSlots();
                        resetGameState();
                        resetUseCounts();
                        mapToLoad = 0;
                        doorOpen = true;
                        hasSeenIntro = true;
                    } else {
                        try {
                            // If loading throws, the save can't be read: back to the main menu.
                            loadGame(pendingAction);
                            initSlots();
                        } catch (Exception e) {
                            resetToScreen(1, true, null);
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
                    if (GameData.characterType == 1) {
                        GameData.players[1].swapSchedules(GameData.players[6]);
                        GameData.players[4].swapSchedules(GameData.players[8]);
                        GameData.players[3].swapSchedules(GameData.players[7]);
                        GameData.players[2].swapSchedules(GameData.players[5]);
                    }
                    if (pendingAction != -1) {
                        loadPlayer();
                    }
                    stateStep++;
                    break;
                case 4:
                    replaceScreen(6, true, params);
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
            smallFont.drawText(graphics, getLocaleString(33L), 120, 160, 0, 1);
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
                // musicOn is cleared only during handleInput and then restored, so the setting
                // itself never changes.
                boolean savedMusic = musicOn;
                musicOn = false;
                int choice = handleInput(2);
                musicOn = savedMusic;
                switch (choice) {
                    case -1:
                    case 1:
                        cancelFlag = true;
                        popScreen(true);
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
                // The background depends on the state beneath: state 1 gets offscreenBuffer,
                // state 13 a white fill, and others keep what is on screen.
                if (screenIdStack[stackTopIndex - 1] == 1) {
                    graphics.drawImage(offscreenBuffer, 0, 0, 0);
                } else if (screenIdStack[stackTopIndex - 1] == 13) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 240, 320);
                }
                drawMenu(getLocaleString(393230L), titleStrings, selection, -1, -1, -1, 0, false);
                drawSoftKeys(screenIdStack[stackTopIndex - 1] == 13 ? font : smallFont, 1, 0);
                needsRedraw = false;
                return;
            }
            if (selection != lastDrawnIndex) {
                drawListSelection(titleStrings, selection);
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
            if (depth == stackTopIndex) {
                titleDrawn = true;
                if ((keyState & ~previousKeys & 0x8020) != 0) {
                    stopSounds();
                    replaceScreen(22, true, params);
                    return;
                }
            }
        } else {
            if (event == 4) {
                needsRedraw = true;
                return;
            }
            if (event == 1) {
                if (depth == stackTopIndex) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(4812199);
                    // On normal frames only three fixed rectangles are refilled with the
                    // background colour before the next sprite frame is drawn.
                    if (!needsRedraw) {
                        graphics.fillRect(0, 57, 240, 21);
                        graphics.fillRect(0, 253, 240, 22);
                        graphics.fillRect(30, 166, 29, 63);
                    }
                    GameData.players[GameData.playerIndex].activeState.tick();
                    GameData.players[GameData.playerIndex].activeState.paint(graphics);
                    if (needsRedraw) {
                        graphics.setColor(4812199);
                        graphics.fillRect(0, 0, 240, 320);
                        smallFont.drawText(graphics, getLocaleString(393236L), 120, 96, 19, 1);
                        // The rating text id is offset by barValues[4] / 12, e.g. a value of 30
                        // adds 2 and gives text 393238.
                        smallFont.drawText(graphics, getLocaleString(393236 + barValues[4] / 12), 120, 153, 0, 1);
                        int i = 0;
                        int y = 179;
                        while (i < 4) {
                            // Copies barPeaks[0..3] into barValues while drawing them; each row
                            // has a label from statLabels, icon frame 2+i and a right-aligned
                            // value, with rows at y 179, 199, 219 and 239.
                            barValues[i] = barPeaks[i];
                            smallFont.drawText(graphics, new StringBuffer().append(statLabels[0 + i]).append(":").toString(), 62, y, 0, 4);
                            buttonPanel.paintFrame(graphics, 2 + i, 202, y + 2, 0);
                            smallFont.drawText(graphics, new StringBuffer().append("").append(barValues[i]).toString(), 197, y, 0, 8);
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
                    GameData.players[GameData.playerIndex].selectState(1);
                    GameData.players[GameData.playerIndex].activeState.setPosition(56, 162);
                    GameData.players[GameData.playerIndex].activeState.setSequence(20);
                    needsRedraw = true;
                    return;
                }
                if (event == 3) {
                    GameData.players[GameData.playerIndex].selectState(0);
                    ended = false;
                    titleDrawn = false;
                }
            }
        }
    }

    /**
     * Edits categoryNames[nameSlot] in an overlay. Slot 0 is tied to GameData.characterName, which is
     * copied in on enter and back out on leave.
     */
    private final void stateNameEntry(int event, int depth, int[] params) {
        if (event == 0) {
            dispatchEvent(depth - 1, screenIdStack[depth - 1], 0, params);
            if (depth == stackTopIndex) {
                // A true result means the text changed (or the cursor blinked), so the box repaints.
                if (updateTextInput()) {
                    editedName = getText();
                    nameDirty = true;
                }
                if ((keyState & ~previousKeys & 0x208000) != 0) {
                    // Confirming with an empty buffer puts back the previous name, so a name is
                    // never stored empty.
                    if (textBuffer.length() == 0) {
                        editedName = categoryNames[nameSlot];
                        setText(editedName);
                    }
                    categoryNames[nameSlot] = editedName;
                    needsRedraw = true;
                    popScreen(true);
                    return;
                }
                // This key leaves without writing editedName back, so the stored name stays as it
                // was.
                if ((keyState & ~previousKeys & 0x4000) != 0) {
                    needsRedraw = true;
                    popScreen(true);
                    return;
                }
            }
        } else if (event == 1) {
            if (needsRedraw) {
                // A full redraw paints the state below first, then forces the name box to repaint
                // over it.
                dispatchEvent(depth - 1, screenIdStack[depth - 1], 1, params);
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
                initKeyLabels();
                nameSlot = params[0];
                if (nameSlot == 0) {
                    categoryNames[0] = GameData.characterName;
                    nameTitle = getLocaleString(39L);
                } else {
                    nameTitle = softKeyLabels[5];
                }
                editedName = categoryNames[nameSlot];
                setText(editedName);
                nameDirty = true;
                capsLock = true;
                return;
            }
            if (event == 3) {
                if (nameSlot == 0) {
                    GameData.characterName = categoryNames[0];
                }
                clearTextBuffers();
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
        drawLabelPanel(title, 20 - (extraWidth >> 1), 130, 205 + extraWidth, 50 + 18 * extraLines);
        // The cursor sits at the end of the buffer while cursorVisible is set; -1 hides it.
        drawTextField(text, cursorVisible ? textBuffer.length() : -1, 25, 155 + 18 * extraLines, 160 + extraWidth);
        smallFont.drawText(graphics, modeLabel, 220 + extraWidth / 3, 147 + 18 * extraLines, 0, 8);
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
        lockResource(2);
        reclaimResources();
        byte[][] names = (byte[][]) getCachedObject(2);
        for (int i = 0; i < names.length; i++) {
            categoryNames[i] = new String(names[i]);
        }
        unlockResource(2);
        reclaimResources();
    }

    // ==============================================================================================
    /*
     * Drives a timed script of game events kept entirely in static tables. runAllQueued walks a queue
     * of dated events. runQueued checks each due entry against bars, levels, flags and step results
     * before firing its effect. Effects go out through two further tables: a bounded pending list of
     * target, argument and data, and a bounded list of step rows. Each step row's state carries a mask
     * and a result slot that later events poll. Most events remove themselves and schedule the next
     * link of a chain such as 9, 10, 11, 12, 14, 26, so progress order lives in the queued entries.
     * The counts eventCount, pendingSize and stepCount must stay in step with their arrays.
     */

    /**
     * Event methods are static and reach the object only through the static instance field, which must
     * be set before an event of code 3 fires because that case calls instance.countChar.
     */
    private static String currentText,firstTypeName;
    public static byte[] hintAvailable0,hintAvailable3;
    private static short historyIndex2;
  /**
   * Rows may be null; each is saved with a length prefix, where -1 stands for null, so null rows
   * survive a save and load.
   */
    /**
     * queuedEvents[i] holds the event code in slot 0 followed by the data given to scheduleEvent,
     * so data[k] becomes entry[k+1]; queuedTimes[i] is its due time. Queue order is not kept,
     * because removal swaps in the last entry.
     */
    private static short[][] queuedEvents;
    private static long[] queuedTimes;
    /**
     * Parallel arrays of the pending list, capped at 40 entries by queuePending; pendingTargets
     * holds the target narrowed to a byte and pendingArgs the argument cut to 16 bits.
     */
    public static short[] pendingTargets;
    public static short[] pendingArgs;
    public static short[][] pendingData;
    public static byte missCount;

    /**
     * Fires one queued event if it is due. Every scheduleEvent call here passes at least two data
     * values, so reading entry[1] and entry[2] as a1 and a2 stays in bounds; cases reading
     * entry[3] or beyond rely on the payload their scheduler built. Most cases call
     * removeScheduled(idx) only once their condition holds and otherwise leave the entry to be
     * polled again on the next pass. An idx at or past eventCount is a slot emptied earlier in the
     * same pass (event 48 cancels others) and is skipped.
     */
    public static final void runQueued(int idx) {
        if (idx >= eventCount) return;
        short[] entry = queuedEvents[idx];
        short code = entry[0];
        short a1 = entry[1];
        short a2 = entry[2];

        // Not yet due; the entry stays queued unchanged.
        if (deadline < queuedTimes[idx]) return;

        // Effects that should run even in auto mode
        switch (code) {
            case 0:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
                break;
            default:
                // Only this gate depends on autoPlay; the due-time test above applies to every
                // code.
                if (autoPlay) return;
                break;
        }

        switch (code) {
            case 0: {
                // Fires for actor a2 once both its level and its bar reach animData[seq] and it is
                // current, then re-adds itself with seq + 1, so the thresholds in animData are
                // walked one per pass until the last index.
                short seq = entry[3];
                byte req = animData[seq];
                byte actorLevel = playerLevels[a2];
                if (actorLevel < req || barValues[playerBarIndex[a2]] < req || !isCurrent(a2)) break;
                removeScheduled(idx);
                queueCode(seq + 0, a2);
                boolean isLast = seq >= animData.length - 1;
                if (!isLast) {
                    scheduleEvent(0, deadline, new short[] { -2, a2, (short)(seq + 1) });
                }
                break;
            }
            case 2: {
                // a1 & 0xFFFF turns a negative short id into its unsigned 16-bit value before it
                // reaches showPrompt.
                if (countIdleRows() == 0) {
                    removeScheduled(idx);
                    doneFlags[0] = 1;
                    if (a1 != -1) showPrompt(a1 & 0xFFFF);
                }
                break;
            }
            case 3: {
                if (countIdleRows() == 0) {
                    removeScheduled(idx);
                    short[] extra = new short[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
                    // Uses addStep with a1 as the ignore value when the text for a1 holds at least
                    // two characters of code 92, and a plain step otherwise; either way the step
                    // carries fourteen 1s as data.
                    if (instance.countChar(getStringById(a1), 92) >= 2) {
                        addStep(a1, slotOne, a1, -1, extra);
                    } else {
                        scheduleWithArgs(a1, slotOne, extra);
                    }
                    // Chains through consecutive ids: with a1 = 215 the next entry carries 216,
                    // which runs and then ends the chain.
                    boolean done = a1 >= 216;
                    if (!done) {
                        scheduleEvent(3, deadline, new short[] { (short)(a1 + 1), slotOne });
                    }
                }
                break;
            }
            case 5: {
                // Never removes itself, so every pass on which countIdleRows() is 0 raises levels
                // 1 to 8 by one again.
                if (countIdleRows() == 0) {
                    unlockFlags[2] = 1;
                    for (int i = 1; i < 9; i++) {
                        setLevel(i, playerLevels[i] + 1);
                    }
                }
                break;
            }
            case 6: {
                removeScheduled(idx);
                scheduleStep(a1, a2);
                break;
            }
            case 7: {
                removeScheduled(idx);
                setActorsHighlighted(true);
                queueCode(a1, a2);
                levelScript = new byte[] { 0, 0, 0 };
                GameData.players[GameData.playerIndex].enterState(3);
                break;
            }
            case 8: {
                // Never removed; once the bar at index 4 reaches entry[3], ended is set and the
                // threshold stored in the entry itself is raised until it passes the bar. Steps
                // are 14 while the bar is in 96..106, 15 from 110 and 12 otherwise. Example: bar
                // 100 with threshold 90 gives 104 after one step; bar 115 with threshold 100 gives
                // 115, then 130, since an equal threshold still counts as reached.
                int scoreVal = barValues[4];
                if (scoreVal >= entry[3]) {
                    ended = true;
                    do {
                        if (scoreVal - entry[3] >= 0) {
                            if (scoreVal >= 96 && scoreVal < 107) {
                                entry[3] = (short)(entry[3] + 14);
                                scoreVal = barValues[4];
                                continue;
                            }
                            int inc = scoreVal >= 110 ? 15 : 12;
                            entry[3] = (short)(entry[3] + inc);
                            scoreVal = barValues[4];
                            continue;
                        }
                        break;
                    } while (true);
                }
                break;
            }
            case 9: {
                removeScheduled(idx);
                // Adds a step and then watches it: stepCount - 1 is the row just added, passed as
                // entry[3] to event 10.
                addStep(524314 + chapter - 1, slotOne, 524316, -1, null);
                scheduleEvent(10, deadline, new short[] { -2, -1, (short)(stepCount - 1) });
                break;
            }
            case 10: {
                // Waits until a result is written into that step row; the result t then picks the
                // script offset in event 11.
                int t = (entryStates[entry[3]][2]);
                if (t != -1) {
                    removeScheduled(idx);
                    scheduleEvent(11, deadline, new short[] { -1, -1, (short)t });
                }
                break;
            }
            case 11: {
                short a3 = entry[3];
                removeScheduled(idx);
                int type = choiceTable[chapter];
                int script;
                if (chapter == 3) {
                    // Addition binds before &, so this is (524321 + a3) & 0xFFFF, the low 16 bits
                    // of the offset id.
                    script = 524321 + a3 & 0xFFFF;
                } else {
                    script = 524317 + a3 & 0xFFFF;
                }
                // type serves both as the step mask and as the doneFlags index the reminders below
                // check, so event 12 setting doneFlags[type] silences whichever reminders are
                // still queued.
                replaceStep(script, slotOne, type, new short[] { levelLimits[chapter] });
                autoMode = true;
                actionStep = 0;
                scheduleEvent(12, deadline, new short[] { -1, -1, a3 });
                // Each code-30 reminder becomes entry {30, script, -1, type, a3, limit}; event 30
                // passes entry[4..], that is {a3, limit}, as step data only while doneFlags[type]
                // is 0.
                scheduleEvent(30, timeAt(0, 12, 0), new short[] { 37, -1, (short)type, a3, levelLimits[chapter] });
                scheduleEvent(30, timeAt(1, 0, 0), new short[] { 37, -1, (short)type, a3, levelLimits[chapter] });
                scheduleEvent(30, timeAt(1, 12, 0), new short[] { 38, -1, (short)type, a3, levelLimits[chapter] });
                scheduleEvent(30, timeAt(2, 0, 0), new short[] { 38, -1, (short)type, a3, levelLimits[chapter] });
                scheduleEvent(30, timeAt(2, 12, 0), new short[] { 39, -1, (short)type, a3, levelLimits[chapter] });
                scheduleEvent(30, timeAt(3, 0, 0), new short[] { 39, -1, (short)type, a3, levelLimits[chapter] });
                scheduleEvent(31, timeAt(4, 0, 0), new short[] { 43, -1, (short)type });
                break;
            }
            case 12: {
                short a3 = entry[3];
                // Repeats the pattern of event 11 one stage on: doneFlags[choiceTable[chapter]]
                // closes the earlier reminders, and flagOffsets[chapter] becomes the mask and flag
                // for the new step and reminders 47 to 49. For chapter 1 this closes flag 0 and
                // opens flag 3.
                if (barValues[a3] >= scoreThresholds[chapter]) {
                    removeScheduled(idx);
                    int slot = findSlot(a3);
                    chosenSlot = (byte)slot;
                    int typeCode = choiceTable[chapter];
                    doneFlags[typeCode] = 1;
                    int code2 = 524328 + chapter - 1;
                    if (code2 != -1) {
                        int tag = 524328 + chapter - 1 & 0xFFFF;
                        showPrompt(tag);
                    }
                    // flagValues makes the two slot codes fire only once per slot, here and in
                    // event 45.
                    if (flagValues[slot] != 1) {
                        flagValues[slot] = 1;
                        queueCode(524450 + slot - 1, chosenSlot);
                        queueCode(524475, chosenSlot);
                    }
                    short newTypeCode = flagOffsets[chapter];
                    replaceStep(524332 + chapter - 1, slotOne, newTypeCode, new short[] { (short)slot, (short)slot, (short)slot, scoreThresholds[chapter], (short)slot });
                    scheduleEvent(14, deadline, new short[] { -1, -1, (short)slot });
                    scheduleEvent(30, timeAt(0, 12, 0), new short[] { 47, -1, newTypeCode, (short)slot, scoreThresholds[chapter] });
                    scheduleEvent(30, timeAt(1, 0, 0), new short[] { 47, -1, newTypeCode, (short)slot, scoreThresholds[chapter] });
                    scheduleEvent(30, timeAt(1, 12, 0), new short[] { 48, -1, newTypeCode, (short)slot, scoreThresholds[chapter] });
                    scheduleEvent(30, timeAt(2, 0, 0), new short[] { 48, -1, newTypeCode, (short)slot, scoreThresholds[chapter] });
                    scheduleEvent(30, timeAt(2, 12, 0), new short[] { 49, -1, newTypeCode, (short)slot, scoreThresholds[chapter] });
                    scheduleEvent(30, timeAt(3, 0, 0), new short[] { 49, -1, newTypeCode, (short)slot, scoreThresholds[chapter] });
                    scheduleEvent(31, timeAt(4, 0, 0), new short[] { 51, -1, newTypeCode });
                }
                break;
            }
            case 14: {
                short a3 = entry[3];
                // Sets the flag the event 12 reminders check, resets missCount and mood for the
                // next round, and before chapter 3 schedules event 26, which calls loadChapter.
                if (playerLevels[a3] >= scoreThresholds[chapter] && countIdleRows() == 0) {
                    removeScheduled(idx);
                    short typeCode = flagOffsets[chapter];
                    doneFlags[typeCode] = 1;
                    showPrompt(50);
                    missCount = 0;
                    mood = 0;
                    if (chapter < 3) {
                        long timeH2 = timeAt(0, 0, 2);
                        scheduleEvent(26, timeH2, new short[] { -1, -1 });
                    }
                }
                break;
            }
            case 17: {
                removeScheduled(idx);
                // Opens the step with mask 6 and hands over to event 18, which waits until bars 0
                // to 3 all reach 45.
                replaceStep(524341, a2, 6, null);
                scheduleEvent(18, deadline, new short[] { -1, -1 });
                break;
            }
            case 18: {
                boolean ok1 = barValues[1] >= 45;
                boolean ok2 = barValues[3] >= 45;
                boolean ok3 = barValues[2] >= 45;
                boolean ok4 = barValues[0] >= 45;
                if (ok1 && ok2 && ok3 && ok4 && countIdleRows() == 0) {
                    removeScheduled(idx);
                    // After flag 6 is set, chapter rises by one and event 9 restarts the 9, 10, 11
                    // chain for the new chapter value.
                    doneFlags[(6)] = 1;
                    showPrompt(54);
                    unlockFlags[1] = 1;
                    chapter++;
                    long timeH = timeAt(0, 0, 10);
                    scheduleEvent(9, timeH, new short[] { -1, -1 });
                }
                break;
            }
            case 19: {
                removeScheduled(idx);
                replaceStep(524343, a2, 7, null);
                scheduleEvent(20, deadline, new short[] { -1, -1 });
                break;
            }
            case 20: {
                boolean allReady = true;
                // Every level from 1 to 8 must be at least 48; one lower level ends the loop and
                // leaves the event queued.
                for (int i = 1; i < 9; i++) {
                    if (playerLevels[i] < 48) {
                        allReady = false;
                        break;
                    }
                }
                if (allReady && countIdleRows() == 0) {
                    removeScheduled(idx);
                    doneFlags[7] = 1;
                    showPrompt(56);
                    unlockFlags[2] = 1;
                    chapter++;
                    long timeH = timeAt(0, 0, 10);
                    scheduleEvent(9, timeH, new short[] { -1, -1 });
                }
                break;
            }
            case 21: {
                removeScheduled(idx);
                // Script and step ids are offset by chosenSlot - 1, so slot 1 uses the base id
                // itself.
                int script = chapter == 1 ? 524402 : 524426;
                addStep(script + chosenSlot - 1, chosenSlot, 524409, -1, null);
                scheduleEvent(22, deadline, new short[] { -2, -1, (short)(stepCount - 1) });
                break;
            }
            case 22: {
                int t = (entryStates[entry[3]][2]);
                if (t != -1) {
                    removeScheduled(idx);
                    int script;
                    if (chapter == 1) {
                        // Result 0 picks one script base and any other result the second one, per
                        // chapter; the slot then loses 20 levels, and chapters 1 and 2 continue
                        // with events 17 and 19, while other chapters end the chain here.
                        script = t == 0 ? 524410 : 524418;
                    } else {
                        script = t == 0 ? 524434 : 524442;
                    }
                    scheduleStep(script + chosenSlot - 1, chosenSlot);
                    setLevel(chosenSlot, playerLevels[chosenSlot] - 20);
                    if (chapter == 1) {
                        scheduleEvent(17, deadline, new short[] { -1, chosenSlot });
                    } else if (chapter == 2) {
                        scheduleEvent(19, deadline, new short[] { -1, chosenSlot });
                    }
                }
                break;
            }
            case 23: {
                removeScheduled(idx);
                // Events 23, 24 and 25 share one payload layout: entry[3] base script id, entry[4]
                // bar index, entry[5] mask and flag index, entry[6] the activeIndex to match,
                // entry[7] a pending argument, entry[8] the needed bar value. This case opens step
                // entry[3] + 1 with entry[8] as data.
                scheduleWithArgs(entry[3] + 1, chosenSlot, new short[] { entry[8] });
                break;
            }
            case 24: {
                short id;
                // Whenever activeIndex matches entry[6], the actor in chosenSlot gets flag 0x100,
                // before any other test.
                if (activeIndex == entry[6]) {
                    id = chosenSlot;
                    GameData.players[id].setFlag(0x100, true);
                }

                // Outcomes are tried in order: past the first window with the target current; past
                // the toMillis(0, 5, 0) window whatever the target; otherwise, when activeIndex
                // matches and the target is current, the bar is judged. In any other case the
                // entry stays queued.
                long expiry = queuedTimes[idx] + toMillis(0, 0, 30);
                if (deadline > expiry && isCurrentTarget()) {
                    removeScheduled(idx);
                    missCount++;
                    // Every second miss raises mood and goes back through event 26, unless mood is
                    // already 2; otherwise the test is retried with a needed value 10 above the
                    // current bar.
                    if (missCount >= 2 && mood != 2) {
                        mood++;
                        missCount = 0;
                        long mins = nextNoonPlus(0, 1);
                        scheduleEvent(26, mins, new short[] { -1, -1 });
                    } else {
                        // The long from timeForHourMinute is split into four 16-bit pieces, most
                        // significant first, since step data is a short array.
                        queueLinked(entry[3] + 5, chosenSlot, entry[5], new short[] {
                            (short)(timeForHourMinute(1, 18, 0) >>> 48 & 0xFFFF),
                            (short)(timeForHourMinute(1, 18, 0) >>> 32 & 0xFFFF),
                            (short)(timeForHourMinute(1, 18, 0) >>> 16 & 0xFFFF),
                            (short)(timeForHourMinute(1, 18, 0) & 0xFFFF),
                            (short)(barValues[entry[4]] + 10),
                            tomorrowWeekday()
                        });
                        // Event 25 re-arms events 24 and 23 with this payload, where bar + 10
                        // lands in entry[8] as the new needed value.
                        scheduleEvent(25, deadline, new short[] { -1, -1, entry[3], entry[4], entry[5], entry[6], entry[7], (short)(barValues[entry[4]] + 10) });
                    }
                } else {
                    long timeout = queuedTimes[idx] + toMillis(0, 5, 0);
                    if (deadline > timeout) {
                        removeScheduled(idx);
                        missCount++;
                        if (missCount >= 2 && mood != 2) {
                            mood++;
                            missCount = 0;
                            long mins = nextNoonPlus(0, 1);
                            scheduleEvent(26, mins, new short[] { -1, -1 });
                        } else {
                            // This path uses replaceStep with entry[3] + 4 instead of queueLinked,
                            // so nothing is added to the pending list.
                            replaceStep(entry[3] + 4, chosenSlot, entry[5], new short[] {
                                (short)(timeForHourMinute(1, 18, 0) >>> 48 & 0xFFFF),
                                (short)(timeForHourMinute(1, 18, 0) >>> 32 & 0xFFFF),
                                (short)(timeForHourMinute(1, 18, 0) >>> 16 & 0xFFFF),
                                (short)(timeForHourMinute(1, 18, 0) & 0xFFFF),
                                (short)(barValues[entry[4]] + 10),
                                tomorrowWeekday()
                            });
                            scheduleEvent(25, deadline, new short[] { -1, -1, entry[3], entry[4], entry[5], entry[6], entry[7], (short)(barValues[entry[4]] + 10) });
                        }
                    } else if (activeIndex == entry[6] && isCurrentTarget()) {
                        removeScheduled(idx);
                        short scoreIdx = entry[4];
                        int scoreVal = barValues[scoreIdx];
                        int needed = entry[8];
                        // On success the flag entry[5] is set, event 27 follows with script
                        // entry[3] + 6, and mood rises; going from mood 2 to 3 moves on to event
                        // 21 instead of another round.
                        if (scoreVal >= needed) {
                            doneFlags[entry[5]] = 1;
                            queueCode(entry[3] + 2, chosenSlot);
                            queuePending(524345, chosenSlot, new short[] { entry[7] });
                            long t = timeAt(0, 0, 15);
                            scheduleEvent(27, t, new short[] { (short)(entry[3] + 6), -1 });
                            disabled = true;
                            // Event 6 with id 52 is queued only on the first success in chapter 1.
                            if (chapter == 1 && mood == 0) {
                                scheduleEvent(6, nextNoonPlus(0, 30), new short[] { 52, chosenSlot });
                            }
                            mood++;
                            if (mood > 2) {
                                scheduleEvent(21, nextNoonPlus(0, 30), new short[] { -1, -1 });
                                GameData.unavailableFrom = 0;
                                GameData.unavailableUntil = 0;
                            } else {
                                missCount = 0;
                                long mins2 = nextNoonPlus(0, 1);
                                scheduleEvent(26, mins2, new short[] { -1, -1 });
                            }
                        } else {
                            missCount++;
                            if (missCount >= 2 && mood != 2) {
                                // On a second failure the newest masked step row is removed before
                                // mood rises.
                                for (int row2 = stepCount - 1; row2 >= 0; row2--) {
                                    if (entryStates[row2][3] != -1) {
                                        removeStep(row2);
                                        break;
                                    }
                                }
                                mood++;
                                missCount = 0;
                                long mins3 = nextNoonPlus(0, 1);
                                scheduleEvent(26, mins3, new short[] { -1, -1 });
                            } else {
                                // Otherwise the retry uses entry[3] + 3, again with a needed value
                                // 10 above the current bar.
                                queueLinked(entry[3] + 3, chosenSlot, entry[5], new short[] {
                                    (short)(timeForHourMinute(1, 18, 0) >>> 48 & 0xFFFF),
                                    (short)(timeForHourMinute(1, 18, 0) >>> 32 & 0xFFFF),
                                    (short)(timeForHourMinute(1, 18, 0) >>> 16 & 0xFFFF),
                                    (short)(timeForHourMinute(1, 18, 0) & 0xFFFF),
                                    (short)(barValues[entry[4]] + 10),
                                    tomorrowWeekday()
                                });
                                scheduleEvent(25, deadline, new short[] { -1, -1, entry[3], entry[4], entry[5], entry[6], entry[7], (short)(barValues[entry[4]] + 10) });
                            }
                        }
                    }
                }
                break;
            }
            case 25: {
                removeScheduled(idx);
                // Re-arms the loop: event 24 returns at timeForHourMinute(1, 18, 0) and event 23
                // at timeForHourMinute(1, 14, 0) with the same payload, then syncStats runs.
                long t = timeForHourMinute(1, 18, 0);
                scheduleEvent(24, t, new short[] { -1, -1, entry[3], entry[4], entry[5], entry[6], entry[7], entry[8] });
                long t2 = timeForHourMinute(1, 14, 0);
                scheduleEvent(23, t2, new short[] { -1, -1, entry[3], entry[4], entry[5], entry[6], entry[7], entry[8] });
                syncStats();
                break;
            }
            case 26: {
                removeScheduled(idx);
                loadChapter();
                break;
            }
            case 27: {
                // The slot gains 10 levels exactly once: either when the target is current,
                // sending a1 as a pending code, or after the toMillis(0, 2, 0) window, opening a1
                // as a step instead.
                if (isCurrentTarget()) {
                    removeScheduled(idx);
                    queueCode(a1, chosenSlot);
                    setLevel(chosenSlot, playerLevels[chosenSlot] + 10);
                } else {
                    long limit = queuedTimes[idx] + toMillis(0, 2, 0);
                    if (deadline > limit) {
                        removeScheduled(idx);
                        scheduleStep(a1, chosenSlot);
                        setLevel(chosenSlot, playerLevels[chosenSlot] + 10);
                    }
                }
                break;
            }
            case 30: {
                short flagIndex = entry[3];
                // Held rather than consumed while screenIdStack[stackTopIndex] is 12; once past that,
                // it is removed even when its flag is already set.
                if (screenIdStack[stackTopIndex] == 12) break;
                removeScheduled(idx);
                if (doneFlags[flagIndex] == 0) {
                    // reminderArgs is the payload after the flag index, entry[4] onward; an entry of length
                    // 6 yields two values.
                    short[] reminderArgs = new short[entry.length - 4];
                    System.arraycopy(entry, 4, reminderArgs, 0, reminderArgs.length);
                    scheduleWithArgs(a1, slotOne, reminderArgs);
                }
                break;
            }
            case 31: {
                short flagIndex = entry[3];
                removeScheduled(idx);
                if (doneFlags[flagIndex] == 0) break;
                break;
            }
            case 32: {
                removeScheduled(idx);
                // Opens the step with mask 12 and waits on event 33. The reminder with script 15
                // checks doneFlags[12], which event 33 sets when the actor at slotOne reaches
                // activeIndex.
                replaceStep(524302, slotOne, 12, null);
                scheduleEvent(33, deadline, new short[] { -1, -1 });
                scheduleEvent(30, timeForHourMinute(1, 12, 0), new short[] { (short)15, -1, (short)12 });
                break;
            }
            case 33: {
                if (GameData.players[slotOne].canEnter(activeIndex)) {
                    removeScheduled(idx);
                    doneFlags[12] = 1;
                    showPrompt(16);
                }
                break;
            }
            case 34: {
                int slot = slotOne;
                int level = playerLevels[slot];
                // Follows event 41, which linked a step with mask 13; once the level of slotOne
                // reaches 28 it sets flag 13 and hands over to event 35.
                if (level >= 28) {
                    int pos = (short) slot;
                    removeScheduled(idx);
                    queueCode(21, pos);
                    doneFlags[13] = 1;
                    showPrompt(20);
                    unlockFlags[0] = 1;
                    scheduleEvent(35, deadline, new short[] { -1, -1 });
                }
                break;
            }
            case 35:
                // Waits for screenIdStack 11 and activityIndex 13 before starting the event 9 chain
                // immediately.
                if (screenIdStack[stackTopIndex] == 11 && activityIndex == 13) {
                    removeScheduled(idx);
                    scheduleEvent(9, deadline, new short[] { -1, -1 });
                }
                break;
            case 39: {
                if (isCurrent(slotOne)) {
                    removeScheduled(idx);
                    // Runs even under autoPlay; the first code depends on whether attempts equals
                    // 40.
                    queueCode(attempts == 40 ? 524305 : 524306, slotOne);
                    queueCode(524475, slotOne);
                }
                break;
            }
            case 40: {
                if (funds < 50) {
                    removeScheduled(idx);
                    // Target 0 gets one code when funds is below 50, and a second one when
                    // slotOne's level is 28 or lower.
                    queueCode(524311, 0);
                    if (playerLevels[slotOne] <= 28) {
                        queueCode(524313, 0);
                    }
                }
                break;
            }
            case 41: {
                // Needs stageNo 6 with the card sprite on sequence 38; event 42 checks sequence 39
                // in the same stage.
                if (isCurrent(slotOne) && stageNo == 6 && cardSprite.sequence == 38) {
                    removeScheduled(idx);
                    queueLinked(524307, slotOne, 13, null);
                    scheduleEvent(34, deadline, new short[] { -1, -1 });
                }
                break;
            }
            case 42: {
                if (stageNo == 6 && cardSprite.sequence == 39) {
                    removeScheduled(idx);
                    queueCode(22, partnerIndex);
                }
                break;
            }
            case 43: {
                // Fires only when sceneExitRequested is set, screenIdStack is 11 and activityIndex is
                // none of the listed values.
                if (screenIdStack[stackTopIndex] == 11 && activityIndex != 2 && activityIndex != 28 && activityIndex != 0 && activityIndex != 13 && activityIndex != 17 && activityIndex != 24 && activityIndex != 7 && activityIndex != 8 && activityIndex != 1 && sceneExitRequested) {
                    removeScheduled(idx);
                    queueCode(524301, 0);
                }
                break;
            }
            case 44: {
                short scoreDelta = entry[3];
                removeScheduled(idx);
                scheduleStep(a1, slotOne);
                // funds is capped at 9999 after adding entry[3]; only the upper bound is
                // enforced, so a negative entry[3] lowers it with no floor.
                funds += scoreDelta;
                if (funds > 9999) {
                    funds = 9999;
                    break;
                }
                break;
            }
            case 45: {
                // a2 indexes playerBarIndex to pick its bar; a bar of 30 or more fires the one-time slot
                // codes, as in event 12.
                boolean setFlag = barValues[playerBarIndex[a2]] >= 30;
                if (setFlag) {
                    removeScheduled(idx);
                    if (flagValues[a2] != 1) {
                        flagValues[a2] = 1;
                        queueCode(524450 + a2 - 1, a2);
                        queueCode(524475, a2);
                    }
                }
                break;
            }
            case 48: {
                // Waits for the step at row entry[3] to get a result; result 1 sets branchTaken.
                short stepResult = entryStates[entry[3]][2];
                if (stepResult != -1) {
                    removeScheduled(idx);
                    if (stepResult == 1) {
                        branchTaken = true;
                    }
                    // Drops every reminder and every queued event 12 and 14 regardless of due
                    // time.
                    cancelEvents(30);
                    cancelEvents(12);
                    cancelEvents(14);
                    // For each r from countActiveRows() - 1 down to 0 it looks up findActiveRow(r)
                    // and, when that row has a mask and a state other than 2, removes that row;
                    // counting down keeps the rows still to visit in place as later rows shift.
                    int r = countActiveRows() - 1;
                    while (r >= 0) {
                        int stepRow = findActiveRow(r);
                        if (entryStates[stepRow][3] != -1) {
                            stepRow = findActiveRow(r);
                            if (entryStates[stepRow][0] != 2) {
                                removeStep(stepRow);
                            }
                        }
                        r--;
                    }
                    // saveGame(1) runs last, and any exception it throws is dropped, so the event
                    // still counts as handled.
                    try {
                        saveGame(1);
                    } catch (Exception e) {
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Visits entries from the last index down to 0 using the count taken at the start, so events
     * scheduled during the pass wait for the next one. removeScheduled only moves in an entry from
     * a higher index, already visited or just added. An exception in one event is swallowed so the
     * rest still run.
     */
    public static final void runAllQueued() {
        int i = eventCount;
        while (--i >= 0) {
            try {
                runQueued(i);
            } catch (Exception e) {
            }
        }
    }

    public static final void queueCode(int arg, int target) {
        queuePending(arg, target, null);
    }

    /**
     * Silently drops the entry when 40 are pending. target is narrowed to a byte, so 200 is stored
     * as -56 and indexOfPending only matches targets in -128..127.
     */
    public static final void queuePending(int arg, int target, short[] data) {
        if (pendingSize >= 40) return;
        pendingTargets[pendingSize] = (short)(byte)target;
        pendingArgs[pendingSize] = (short)arg;
        pendingData[pendingSize] = data;
        pendingSize++;
    }

    /**
     * Sends the argument both to the pending list and as a masked step, then moves the newest step
     * row, at stepCount - 1, from state 0 to 1.
     */
    public static final void queueLinked(int arg, int target, int mask, short[] data) {
        queuePending(arg, target, data);
        replaceStep(arg, target, mask, data);
        if (entryStates[stepCount - 1][0] == 0) {
            entryStates[stepCount - 1][0] = 1;
        }
    }

    /**
     * Returns the first match or -1; entries stay in insertion order because removePending shifts
     * rather than swaps.
     */
    public static final int indexOfPending(int target) {
        for (int i = 0; i < pendingSize; i++) {
            if (pendingTargets[i] == target) return i;
        }
        return -1;
    }

    /**
     * Shifts later entries down one place, keeping order; idx must be below pendingSize. The
     * vacated last slot is not cleared, only excluded by pendingSize.
     */
    public static final void removePending(int idx) {
        for (int i = idx + 1; i < pendingSize; i++) {
            pendingTargets[i - 1] = pendingTargets[i];
            pendingData[i - 1] = pendingData[i];
            pendingArgs[i - 1] = pendingArgs[i];
        }
        pendingSize--;
    }

    /**
     * Silently ignores the event once 80 are queued. The data is copied into a new array one
     * longer with the code in front, so later changes to the caller's array never reach the entry;
     * event 8 changes the stored copy in place.
     */
    public static final void scheduleEvent(int code, long time, short[] data) {
        if (eventCount >= 80) return;
        if (data != null) {
            queuedEvents[eventCount] = new short[data.length + 1];
            System.arraycopy(data, 0, queuedEvents[eventCount], 1, data.length);
        } else {
            queuedEvents[eventCount] = new short[1];
        }
        queuedEvents[eventCount][0] = (short)code;
        queuedTimes[eventCount] = time;
        eventCount++;
    }

    /**
     * Removes every entry with this code by swapping in the last entry; scanning downward means
     * each swapped-in entry has already been checked.
     */
    public static final void cancelEvents(int code) {
        int i = eventCount;
        while (--i >= 0) {
            if (queuedEvents[i][0] == code) {
                queuedEvents[i] = queuedEvents[--eventCount];
                queuedTimes[i] = queuedTimes[eventCount];
            }
        }
    }

    /**
     * Constant-time removal: the last entry fills the hole, so queue order is not kept and the
     * vacated slot is not cleared.
     */
    public static final void removeScheduled(int idx) {
        queuedEvents[idx] = queuedEvents[--eventCount];
        queuedTimes[idx] = queuedTimes[eventCount];
    }

    /**
     * Adds a step without mask, which cancelStepsFor never removes.
     */
    public static final void scheduleStep(int arg, int target) {
        addStep(arg, target, -1, -1, null);
    }

    public static final void scheduleWithArgs(int arg, int target, short[] data) {
        addStep(arg, target, -1, -1, data);
    }

    /**
     * Removes existing rows with this mask before adding the new one, so replaceStep leaves one
     * row per mask; with mask -1 nothing is cancelled, since cancelStepsFor skips unmasked rows.
     */
    public static final void replaceStep(int arg, int target, int mask, short[] data) {
        cancelStepsFor(mask);
        addStep(arg, target, -1, mask, data);
    }

    /**
     * Callers find the new row at stepCount - 1, even after an overflow drop shifted every index
     * down by one. arg and ignore keep only their low 16 bits once stored as shorts; state starts
     * at 0 and the result at -1.
     */
    public static final void addStep(int arg, int target, int ignore, int mask, short[] data) {
        // When full, the oldest entry is dropped
        if (stepCount >= 30) {
            removeStep(0);
        }
        int i = stepCount;
        int extra = data == null ? 0 : data.length;
        entryRecords[i] = new short[2 + extra];
        if (extra != 0) {
            System.arraycopy(data, 0, entryRecords[i], 2, extra);
        }
        entryRecords[i][0] = (short)(arg & 0xFFFF);
        entryRecords[i][1] = (short)target;
        entryStates[i][0] = 0;
        entryStates[i][1] = (short)(ignore & 0xFFFF);
        entryStates[i][2] = -1;
        entryStates[i][3] = (short)mask;
        entryDates[i] = deadline;
        stepCount++;
    }

    /**
     * Scans from the end so the shifting in removeStep never skips a row.
     */
    public static final void cancelStepsFor(int mask) {
        int i = stepCount - 1;
        while (i >= 0) {
            if (entryStates[i][3] != -1 && entryStates[i][3] == mask) {
                removeStep(i);
            }
            i--;
        }
    }

    /**
     * Shifts later rows down, keeping order. The freed last state row gets a fresh array because
     * after the shift it still aliases the row moved below it, and addStep writes state rows in
     * place.
     */
    public static final void removeStep(int idx) {
        for (int i = idx + 1; i < stepCount; i++) {
            entryRecords[i - 1] = entryRecords[i];
            entryStates[i - 1] = entryStates[i];
            entryDates[i - 1] = entryDates[i];
        }
        // Events 10, 22 and 48 watch the row whose index is in entry[3], so later indices follow
        // the shift.
        for (int t = 0; t < eventCount; t++) {
            short code = queuedEvents[t][0];
            if ((code == 10 || code == 22 || code == 48) && queuedEvents[t][3] > idx) {
                queuedEvents[t][3]--;
            }
        }
        entryStates[stepCount - 1] = new short[4];
        stepCount--;
    }

    // ==============================================================================================
    /*
     * Holds the game's shared static state and the routines that expand message markup, persist save
     * slots and options in record stores, and load packed resources on demand. Saving and loading walk
     * the same fields in one fixed order through data streams, so the two methods must change
     * together. Fixed-size arrays carry no length in the save and must be allocated before loading.
     * formatMessage reads character flags and the string tables to fill its placeholders. lockResource
     * and unlockResource only mark slots and count pending work; reclaimResources then frees and loads
     * the slots in one pass over the packed resource file.
     */
  public Image screenImage;
  private static GameAction gameAction;
  private static boolean hasContinue;
  /**
   * Resource phase: 1 idle, 2 changes pending, 3 freeing, 4 loading, as set by the resource
   * methods.
   */
  public static int loadPhase;
  private static Object[] resourceCache;
  /**
   * Slots that are wanted but not loaded; reclaimResources keeps loading until this reaches 0.
   */
  private static int pendingLoads;
  /**
   * Slots that are loaded but no longer wanted; reclaimResources keeps freeing until this reaches
   * 0.
   */
  private static int pendingUnloads;

  /**
   * Counts active rows from the last one backwards and returns the index of the rank-th, where
   * 0 is the last active row. With fewer active rows it returns their count instead of an index.
   * Example: with rows 4 and 1 active, rank 0 gives 4, 1 gives 1 and 2 gives 2.
   */
  public static final int findActiveRow(int rank)
  {
    int i = 0;
    for (int j = stepCount - 1; j >= 0; j--)
    {
      if (entryStates[j][3] == -1) continue;
      if (i == rank) return j;
      i++;
    }
    return i;
  }

  /**
   * Counts rows whose column 0 is 0, whether or not they are active.
   */
  public static final int countIdleRows()
  {
    int i = 0;
    for (int j = 0; j < stepCount; j++)
    {
      if (entryStates[j][0] != 0) continue;
      i++;
    }
    return i;
  }

  /**
   * Counts rows whose column 3 is not -1.
   */
  public static final int countActiveRows()
  {
    int i = 0;
    for (int j = 0; j < stepCount; j++)
    {
      if (entryStates[j][3] == -1) continue;
      i++;
    }
    return i;
  }

  /**
   * Looks up doneFlags at the row's column 3 and sets column 0 to 2 when that value is 1 or 2; any
   * other value leaves the row as it is. The row must be active, because a column 3 of -1 is not a
   * valid doneFlags index.
   */
  public static final void activateRow(int rowIndex)
  {
    switch (doneFlags[entryStates[rowIndex][3]])
    {
    case 1: entryStates[rowIndex][0] = 2; return;
    case 2: entryStates[rowIndex][0] = 2; break;
    default: break;
    }
  }

  /* Expands the markup in a text: "[...:...]" and "<...:...>" choose a variant, "%x" inserts a value. */
  public static final String formatMessage(String template, int characterIndex, short[] formatArgs, int firstArg)
  {
    // Builds the output in slices. sliceStart marks where the next literal slice starts, inChoice is set while
    // inside a choice, and closingChar holds the closing bracket of the current choice. argIndex is the cursor into
    // formatArgs: it starts at firstArg and moves on each time a code takes a value.
    StringBuffer expanded = new StringBuffer();
    int sliceStart = 0;
    int inChoice = 0;
    int closingChar = 0;
    int argIndex = firstArg;
    for (int n = 0; n < template.length(); n++)
    {
      int textChar;
      // '[' keeps the part before ':' when the current character has flag 16, otherwise the part
      // after it. Leaving n on '[' lets the ':' branch end the first part and jump to ']'. Moving
      // n to ':' starts output after it, and the ']' branch then ends it. Example: "Hi
      // [sir:madam]!" gives "Hi sir!" with the flag and "Hi madam!" without it.
      if ((textChar = template.charAt(n)) == 91)
      {
        expanded.append(template.substring(sliceStart, n));
        int colonPos = template.indexOf(':', n);
        // With no ':' n stays on '[' in both cases, so the whole bracket contents are kept.
        if (colonPos == -1) colonPos = n;
        n = GameData.players[GameData.playerIndex].hasFlag(16) ? n : colonPos;
        sliceStart = n + 1;
        inChoice = 1;
        closingChar = 93;
      }
      else if (textChar == 60)
      {
        expanded.append(template.substring(sliceStart, n));
        // '<' chooses the same way, but takes the first part only when both the current character
        // and the character at index characterIndex have flag 16.
        int colonPos = template.indexOf(':', n);
        // With no ':' n stays on '<' in both cases, as for '['.
        if (colonPos == -1) colonPos = n;
        n = GameData.players[GameData.playerIndex].hasFlag(16) && GameData.players[characterIndex].hasFlag(16) ? n : colonPos;
        sliceStart = n + 1;
        inChoice = 1;
        closingChar = 62;
      }
      else if ((textChar == 58) && (inChoice != 0) || (textChar == closingChar))
      {
        expanded.append(template.substring(sliceStart, n));
        n = template.indexOf(closingChar, n);
        sliceStart = n + 1;
        inChoice = 0;
      }
      else if (textChar == 37)
      {
        // '%' and the code character after it are replaced together; an unknown code drops both.
        // Codes that take a value consume formatArgs in order, and most of them print "???"
        // when the array or the index is bad.
        expanded.append(template.substring(sliceStart, n));
        n++;
        switch (textChar = template.charAt(n))
        {
        case 45: expanded.append("------------"); break;
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        // Digits 1 to 8 insert categoryNames at that index.
        case 56: expanded.append(categoryNames[(textChar - 48)]); break;
        case 68:
          try
          {
            expanded.append(dayNames[formatArgs[(argIndex++)]]);
          }
          catch (Exception localException1)
          {
            expanded.append("???");
          }
          break;
        case 71: expanded.append("''"); break;
        case 76:
        {
          // 'L' maps the next value to one of four string ids, with 1 and 6, 2 and 5, and 3 and 7
          // each sharing one, and any other value taking the fourth. It then expands that string's
          // own markup with no arguments.
          int stringId;
          switch (formatArgs[(argIndex++)])
          {
          case 1:
          case 6: stringId = 524509; break;
          case 2:
          case 5: stringId = 524510; break;
          case 3:
          case 7: stringId = 524511; break;
          default: stringId = 524512; break;
          }
          try
          {
            expanded.append(formatMessage(getStringById(stringId), 0, null, 0));
          }
          catch (Exception localException2)
          {
            expanded.append("???");
          }
          break;
        }
        case 81: expanded.append(getLocaleString(11L)); break;
        // 'b' and 'c' index with characterIndex instead of consuming a value.
        case 98: expanded.append(statNames[playerBarIndex[characterIndex]]); break;
        case 99: expanded.append(categoryNames[characterIndex]); break;
        case 100:
          try
          {
            expanded.append(formatArgs[(argIndex++)]);
          }
          catch (Exception localException3)
          {
            expanded.append("???");
          }
          break;
        case 102:
        case 103:
        case 104:
        case 105:
        // 'f' to 'j' insert stringTable[2] to stringTable[6].
        case 106: expanded.append(stringTable[(-100 + textChar)]); break;
        case 108:
          try
          {
            expanded.append(stringTable[formatArgs[(argIndex++)]]);
          }
          catch (Exception localException4)
          {
            expanded.append("???");
          }
          break;
        case 109: expanded.append(GameData.characterName); break;
        case 110:
          try
          {
            expanded.append(categoryNames[formatArgs[(argIndex++)]]);
          }
          catch (Exception localException5)
          {
            expanded.append("???");
          }
          break;
        case 111:
        case 112:
        case 113:
        // 'o' to 'r' insert statNames[0] to statNames[3].
        case 114: expanded.append(statNames[(textChar - 111)]); break;
        case 115:
          try
          {
            expanded.append(statNames[formatArgs[(argIndex++)]]);
          }
          catch (Exception localException6)
          {
            expanded.append("???");
          }
          break;
        case 116:
          try
          {
            // Joins four values into one long, most significant first. Masking with 0xFFFF stops
            // negative shorts from spreading their sign bits: 0, 0, 1, -1 gives 0x1FFFF = 131071.
            long l = (formatArgs[(argIndex++)] & 0xFFFFL) << 48 | (formatArgs[(argIndex++)] & 0xFFFFL) << 32 | (formatArgs[(argIndex++)] & 0xFFFFL) << 16 | formatArgs[(argIndex++)] & 0xFFFFL;
            expanded.append(formatDate(l));
          }
          catch (Exception localException7)
          {
            expanded.append("???");
          }
          break;
        case 122:
          // 'z' inserts one of two strings, depending on whether the next value is 1.
          expanded.append(getStringById(formatArgs[(argIndex++)] == 1 ? 524505 : 524506));
          break;
        default:
          break;
        }
        // Moves the slice start past the code character.
        sliceStart = n + 1;
      }
    }
    // Appends the text after the last marker.
    expanded.append(template.substring(sliceStart, template.length()));
    return expanded.toString();
  }

  /**
   * Opens save slot 1 without creating it and reads only its first two fields, the saved deadline
   * and gameOver, which match the start of saveGame's layout. Returns {time, 0 or 1}, or null if
   * the store or record is missing or cannot be read.
   */
  public static final long[] readLegacySave()
  {
    try
    {
      RecordStore localRecordStore;
      byte[] arrayOfByte = (localRecordStore = RecordStore.openRecordStore("NYNights1", false)).getRecord(1);
      // Closed before the record is read, so a short record leaves no store open.
      localRecordStore.closeRecordStore();
      DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(arrayOfByte));
      long[] arrayOfLong = new long[2];
      arrayOfLong[0] = localDataInputStream.readLong();
      boolean bool = localDataInputStream.readBoolean();
      arrayOfLong[1] = (bool ? 1L : 0L);
      return arrayOfLong;
    }
    catch (Exception localException)
    {
    }
    return null;
  }

  /**
   * Reads save slot slotNumber in exactly the order saveGame writes it; a change to one must be
   * mirrored in the other, or every later field shifts. Throws if the store or record is missing.
   * currentDate and calendar must already exist. The arrays filled in place must already have the
   * lengths used when saving, because the save holds no lengths for them.
   */
  public static final void loadGame(int slotNumber)
    throws Exception
  {
    RecordStore localRecordStore;
    byte[] arrayOfByte = (localRecordStore = RecordStore.openRecordStore(new StringBuffer().append("NYNights").append(slotNumber).toString(), false)).getRecord(1);
    // Closed before the record is read, so a short or damaged record leaves no store open.
    localRecordStore.closeRecordStore();
    DataInputStream localDataInputStream;
    deadline = (localDataInputStream = new DataInputStream(new ByteArrayInputStream(arrayOfByte))).readLong();
    // The saved deadline also sets the shared date and calendar.
    currentDate.setTime(deadline);
    calendar.setTime(currentDate);
    gameOver = localDataInputStream.readBoolean();
    autosaveOn = localDataInputStream.readBoolean();
    mapToLoad = localDataInputStream.readInt();
    effectMultiplier = localDataInputStream.readByte();
    gameSpeed = localDataInputStream.readByte();
    attempts = localDataInputStream.readByte();
    chapter = localDataInputStream.readByte();
    chosenSlot = localDataInputStream.readByte();
    missCount = localDataInputStream.readByte();
    mood = localDataInputStream.readByte();
    hasSeenIntro = localDataInputStream.readBoolean();
    doorOpen = localDataInputStream.readBoolean();
    hasContinue = localDataInputStream.readBoolean();
    localDataInputStream.read(flags);
    for (int i = 0; i < categoryNames.length; i++)
      categoryNames[i] = localDataInputStream.readUTF();
    // partChoices and paletteData are replaced by new 3-byte arrays before reading, so their saved
    // length is fixed at 3.
    GameData.partChoices = new byte[3];
    localDataInputStream.read(GameData.partChoices);
    GameData.spriteIds = new int[3];
    GameData.paletteIds = new int[4];
    GameData.paletteData = new byte[3];
    localDataInputStream.read(GameData.paletteData);
    GameData.baseIndex = localDataInputStream.readInt();
    GameData.characterType = localDataInputStream.readInt();
    GameData.characterName = localDataInputStream.readUTF();
    // Stat and bonus values are not stored. They are looked up again from partSpriteIds and
    // partPaletteIds using the loaded item set and the three choices, which must be valid indices
    // into those tables. The fourth bonus is a fixed constant.
    GameData.spriteIds = new int[] { partSpriteIds[GameData.characterType][0][GameData.partChoices[0]], partSpriteIds[GameData.characterType][1][GameData.partChoices[1]], partSpriteIds[GameData.characterType][2][GameData.partChoices[2]] };
    GameData.paletteIds = new int[] { partPaletteIds[GameData.characterType][0][GameData.partChoices[0]], partPaletteIds[GameData.characterType][1][GameData.partChoices[1]], partPaletteIds[GameData.characterType][2][GameData.partChoices[2]], 5251484 };
    GameData.unavailableFrom = localDataInputStream.readLong();
    GameData.unavailableUntil = localDataInputStream.readLong();
    readShortArray(localDataInputStream, barValues);
    readShortArray(localDataInputStream, barPeaks);
    funds = localDataInputStream.readShort();
    localDataInputStream.read(unlockFlags);
    localDataInputStream.read(playerLevels);
    localDataInputStream.read(levelPeaks);
    localDataInputStream.read(flagValues);
    localDataInputStream.read(activityUseCounts);
    for (int i = 0; i < actionCounts.length; i++)
      localDataInputStream.read(actionCounts[i]);
    eventCount = localDataInputStream.readInt();
    readLongArray(localDataInputStream, queuedTimes);
    // Nullable rows replace the existing entries, so their lengths come from the save rather than
    // from the current arrays.
    for (int i = 0; i < queuedEvents.length; i++)
      queuedEvents[i] = readNullableShortArray(localDataInputStream);
    localDataInputStream.read(doneFlags);
    for (int i = 0; i < entryRecords.length; i++)
      entryRecords[i] = readNullableShortArray(localDataInputStream);
    for (int i = 0; i < entryStates.length; i++)
      readShortArray(localDataInputStream, entryStates[i]);
    readLongArray(localDataInputStream, entryDates);
    stepCount = localDataInputStream.readInt();
    readShortArray(localDataInputStream, pendingTargets);
    readShortArray(localDataInputStream, pendingArgs);
    for (int i = 0; i < pendingData.length; i++)
      pendingData[i] = readNullableShortArray(localDataInputStream);
    pendingSize = localDataInputStream.readInt();
  }

  /**
   * Writes the whole game state to save slot slotNumber as one record in a newly created store.
   */
  public static final void saveGame(int slotNumber)
    throws Exception
  {
    int i;
    /* Delete the slot until no store with that name is left. */
    do
    {
      i = 0;
      try
      {
        RecordStore.deleteRecordStore(new StringBuffer().append("NYNights").append(slotNumber).toString());
        i = 1;
      }
      catch (Exception localException)
      {
      }
    }
    while (i != 0);
    // 3000 is only the starting capacity; the buffer grows as needed.
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream(3000);
    DataOutputStream localDataOutputStream;
    (localDataOutputStream = new DataOutputStream(localByteArrayOutputStream)).writeLong(deadline);
    localDataOutputStream.writeBoolean(gameOver);
    localDataOutputStream.writeBoolean(autosaveOn);
    localDataOutputStream.writeInt(activeIndex);
    localDataOutputStream.writeByte(effectMultiplier);
    localDataOutputStream.writeByte(gameSpeed);
    localDataOutputStream.writeByte(attempts);
    localDataOutputStream.writeByte(chapter);
    localDataOutputStream.writeByte(chosenSlot);
    localDataOutputStream.writeByte(missCount);
    localDataOutputStream.writeByte(mood);
    localDataOutputStream.writeBoolean(hasSeenIntro);
    localDataOutputStream.writeBoolean(doorOpen);
    localDataOutputStream.writeBoolean(hasContinue);
    localDataOutputStream.write(flags);
    // Each name is written with writeUTF, so every entry must be non-null.
    for (int j = 0; j < categoryNames.length; j++)
      localDataOutputStream.writeUTF(categoryNames[j]);
    localDataOutputStream.write(GameData.partChoices);
    localDataOutputStream.write(GameData.paletteData);
    localDataOutputStream.writeInt(GameData.baseIndex);
    localDataOutputStream.writeInt(GameData.characterType);
    localDataOutputStream.writeUTF(GameData.characterName);
    localDataOutputStream.writeLong(GameData.unavailableFrom);
    localDataOutputStream.writeLong(GameData.unavailableUntil);
    writeShortArray(localDataOutputStream, barValues);
    writeShortArray(localDataOutputStream, barPeaks);
    localDataOutputStream.writeShort(funds);
    localDataOutputStream.write(unlockFlags);
    localDataOutputStream.write(playerLevels);
    localDataOutputStream.write(levelPeaks);
    localDataOutputStream.write(flagValues);
    localDataOutputStream.write(activityUseCounts);
    for (int j = 0; j < actionCounts.length; j++)
      localDataOutputStream.write(actionCounts[j]);
    localDataOutputStream.writeInt(eventCount);
    writeLongArray(localDataOutputStream, queuedTimes);
    for (int j = 0; j < queuedEvents.length; j++)
      writeNullableShortArray(localDataOutputStream, queuedEvents[j]);
    localDataOutputStream.write(doneFlags);
    for (int j = 0; j < entryRecords.length; j++)
      writeNullableShortArray(localDataOutputStream, entryRecords[j]);
    for (int j = 0; j < entryStates.length; j++)
      writeShortArray(localDataOutputStream, entryStates[j]);
    writeLongArray(localDataOutputStream, entryDates);
    localDataOutputStream.writeInt(stepCount);
    writeShortArray(localDataOutputStream, pendingTargets);
    writeShortArray(localDataOutputStream, pendingArgs);
    for (int j = 0; j < pendingData.length; j++)
      writeNullableShortArray(localDataOutputStream, pendingData[j]);
    localDataOutputStream.writeInt(pendingSize);
    byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
    // The store is recreated empty, so the record added below gets id 1, which is the id loadGame
    // reads. It is opened only once the record is written, so a failed write leaves no store open.
    RecordStore localRecordStore = RecordStore.openRecordStore(new StringBuffer().append("NYNights").append(slotNumber).toString(), true);
    localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
    localRecordStore.closeRecordStore();
  }

  /**
   * Restores musicOn and gameStarted from the options store. If the store is missing or cannot be
   * read, both keep their current values.
   */
  public static final void loadOptions()
  {
    try
    {
      RecordStore localRecordStore;
      byte[] arrayOfByte = (localRecordStore = RecordStore.openRecordStore("NYNightsOptions", false)).getRecord(1);
      // Closed before the record is read, so a short record leaves no store open.
      localRecordStore.closeRecordStore();
      DataInputStream localDataInputStream;
      musicOn = (localDataInputStream = new DataInputStream(new ByteArrayInputStream(arrayOfByte))).readBoolean();
      gameStarted = localDataInputStream.readBoolean();
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Replaces the options store with a single record of two booleans. A failed delete is ignored,
   * which covers the first save when no store exists yet. Write failures are ignored too, so the
   * options may simply not be stored.
   */
  public static final void saveOptions()
  {
    try
    {
      RecordStore.deleteRecordStore("NYNightsOptions");
    }
    catch (Exception localException1)
    {
    }
    try
    {
      RecordStore localRecordStore = RecordStore.openRecordStore("NYNightsOptions", true);
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream;
      (localDataOutputStream = new DataOutputStream(localByteArrayOutputStream)).writeBoolean(musicOn);
      localDataOutputStream.writeBoolean(gameStarted);
      byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
      localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
      localRecordStore.closeRecordStore();
    }
    catch (Exception localException2)
    {
    }
  }

  /**
   * Writes the values with no length prefix, so the reader must supply an array of the same
   * length. Example: {5, -1} writes four bytes.
   */
  public static final void writeShortArray(DataOutputStream paramDataOutputStream, short[] paramArrayOfShort)
    throws Exception
  {
    for (int i = 0; i < paramArrayOfShort.length; i++)
      paramDataOutputStream.writeShort(paramArrayOfShort[i]);
  }

  /**
   * Fills the given array in place, reading exactly as many values as it holds.
   */
  public static final void readShortArray(DataInputStream paramDataInputStream, short[] paramArrayOfShort)
    throws Exception
  {
    for (int i = 0; i < paramArrayOfShort.length; i++)
      paramArrayOfShort[i] = paramDataInputStream.readShort();
  }

  /**
   * Writes eight bytes per value with no length prefix.
   */
  public static final void writeLongArray(DataOutputStream paramDataOutputStream, long[] paramArrayOfLong)
    throws Exception
  {
    for (int i = 0; i < paramArrayOfLong.length; i++)
      paramDataOutputStream.writeLong(paramArrayOfLong[i]);
  }

  /**
   * Fills the given array in place; its length decides how many values are read.
   */
  public static final void readLongArray(DataInputStream paramDataInputStream, long[] paramArrayOfLong)
    throws Exception
  {
    for (int i = 0; i < paramArrayOfLong.length; i++)
      paramArrayOfLong[i] = paramDataInputStream.readLong();
  }

  /* Writes the length (-1 for null) followed by the values. */
  public static final void writeNullableShortArray(DataOutputStream paramDataOutputStream, short[] paramArrayOfShort)
    throws Exception
  {
    // Example: {5, 7} becomes int 2 followed by shorts 5 and 7, eight bytes in all. null becomes
    // the int -1, and an empty array writes length 0 and reads back as an empty array, not null.
    if (paramArrayOfShort == null)
    {
      paramDataOutputStream.writeInt(-1);
      return;
    }
    paramDataOutputStream.writeInt(paramArrayOfShort.length);
    writeShortArray(paramDataOutputStream, paramArrayOfShort);
  }

  /**
   * Reverses writeNullableShortArray: a length of -1 gives null, and any other length allocates a
   * new array of that size.
   */
  public static final short[] readNullableShortArray(DataInputStream paramDataInputStream)
    throws Exception
  {
    int i;
    if ((i = paramDataInputStream.readInt()) == -1) return null;
    short[] arrayOfShort = new short[i];
    readShortArray(paramDataInputStream, arrayOfShort);
    return arrayOfShort;
  }

  /**
   * Returns the slot as stored: null until reclaimResources has loaded it, and a byte[][] for
   * type-3 entries.
   */
  private static final Object getCachedObject(int resourceId)
  {
    return resourceCache[resourceId];
  }

  /**
   * Casts the slot to byte[]. A slot holding a type-3 byte[][] throws ClassCastException, and an
   * unloaded slot gives null.
   */
  public static final byte[] getCachedBytes(int resourceId)
  {
    return (byte[])resourceCache[resourceId];
  }

  /* Reads a variable-length integer, 7 bits per byte, high bit set on all but the last byte. */
  private static final int readVarInt(DataInputStream paramDataInputStream)
  {
    // The most significant group comes first: bytes 0x81, 0x05 give (1 << 7) | 5 = 133. The loop
    // goes on while the byte read is negative, that is, while its high bit is set. If a read
    // fails, the value built so far is returned.
    int i = 0;
    try
    {
      byte b;
      do
        i = i << 7 | (b = paramDataInputStream.readByte()) & 0x7F;
      while (b < 0);
    }
    catch (Exception localException)
    {
    }
    return i;
  }

  /**
   * Allocates 29 empty slots and their flags and sets the idle phase. lockResource and
   * unlockResource index these arrays, so this must run first.
   */
  public static final void initResourceCache()
  {
    loadPhase = 1;
    resourceCache = new Object[29];
    resourceFlags = new byte[29];
  }

  /* Flag bit 1: wanted, bit 2: loaded. */
  public static final void lockResource(int resourceId)
  {
    // Acts only when the slot is not already wanted, so repeated locks count once.
    if (((resourceFlags[resourceId] & 1) != 0 ? 0 : 1) != 0)
    {
      resourceFlags[resourceId] |= 1;
      // An unloaded slot becomes a pending load. A slot that is still loaded had a pending unload
      // from an earlier unlock, and that unload is cancelled. i only holds the discarded result.
      int i = (resourceFlags[resourceId] & 2) == 0 ? pendingLoads++ : pendingUnloads--;
      // Phase 2 marks that the counts changed since the last reclaim; the phase is left alone
      // while a reclaim is running.
      if (loadPhase == 1)
        loadPhase = 2;
      i = 0;
    }
  }

  public static final void unlockResource(int resourceId)
  {
    // Acts only on a wanted slot. A loaded slot becomes a pending unload, and an unloaded one
    // cancels its pending load. The cached object stays until reclaimResources runs, so relocking
    // before then reuses it.
    if (((resourceFlags[resourceId] & 1) == 0 ? 0 : 1) != 0)
    {
      resourceFlags[resourceId] &= -2;
      int i = (resourceFlags[resourceId] & 2) != 0 ? pendingUnloads++ : pendingLoads--;
      if (loadPhase == 1)
        loadPhase = 2;
      i = 0;
    }
  }

  /* Drops loaded resources no longer wanted, then loads wanted ones from the packed resource file "/0". */
  public static final void reclaimResources()
  {
    // Phase 3 scans slots from 0 and frees those loaded (bit 2) but no longer wanted (bit 1
    // clear). It stops once the unload count reaches zero, so that counter must match the flags.
    loadPhase = 3;
    int i = 0;
    while (pendingUnloads > 0)
    {
      if ((resourceFlags[i] & 0x3) == 2)
      {
        resourceCache[i] = null;
        resourceFlags[i] &= -3;
        pendingUnloads--;
      }
      i++;
    }
    System.gc();
    loadPhase = 4;
    int entrySlot = 0;
    if (pendingLoads > 0)
      try
      {
        // The file holds one entry per slot in slot order, so entrySlot is both the entry index and the
        // slot index. The loop ends once no loads are pending, so entries after the last wanted
        // one are never read.
        DataInputStream localDataInputStream = new DataInputStream(new Object().getClass().getResourceAsStream("/0"));
        while (pendingLoads > 0)
        {
          // Each entry starts with its size entrySize, which covers a type byte and the payload.
          int entrySize = readVarInt(localDataInputStream);
          // Wanted but not loaded. Wanted slots that are already loaded go to the skip branch.
          if ((resourceFlags[entrySlot] & 0x3) == 1)
          {
            int payloadSize = entrySize;
            int entryType = localDataInputStream.readUnsignedByte();
            // The payload size leaves out the type byte read above.
            payloadSize--;
            switch (entryType)
            {
            // Type 3 is a list: a count, then each item as a length followed by its bytes, kept as
            // a byte[][].
            case 3:
            {
              byte[][] itemList = new byte[readVarInt(localDataInputStream)][];
              for (int m = 0; m < itemList.length; m++)
              {
                byte[] itemBytes = new byte[readVarInt(localDataInputStream)];
                int chunkBytes;
                // read may return fewer bytes than asked for, so it loops until the buffer is full
                // or the stream ends.
                for (int bytesDone = 0; bytesDone < itemBytes.length
                    && (chunkBytes = localDataInputStream.read(itemBytes, bytesDone, itemBytes.length - bytesDone)) != -1; bytesDone += chunkBytes)
                {
                }
                itemList[m] = itemBytes;
              }
              resourceCache[entrySlot] = itemList;
              break;
            }
            default:
            {
              byte[] entryBytes = new byte[payloadSize];
              int chunkBytes;
              for (int bytesDone = 0; bytesDone < entryBytes.length
                  && (chunkBytes = localDataInputStream.read(entryBytes, bytesDone, entryBytes.length - bytesDone)) != -1; bytesDone += chunkBytes)
              {
              }
              resourceCache[entrySlot] = entryBytes;
              break;
            }
            }
            // Sets bit 2 (loaded) and bit 4; bit 1 is still set from the lock.
            resourceFlags[entrySlot] |= 6;
            pendingLoads--;
            // Collects and yields after each entry, so loading shares time with other threads.
            System.gc();
            Thread.yield();
          }
          else
          {
            // skip may pass fewer bytes than asked for, so it repeats until the whole entrySize bytes of
            // the entry are passed.
            int bytesDone = 0;
            while (bytesDone < entrySize)
            {
              int chunkBytes;
              if ((chunkBytes = (int)localDataInputStream.skip(entrySize - bytesDone)) < 0)
                continue;
              bytesDone += chunkBytes;
            }
          }
          entrySlot++;
        }
        localDataInputStream.close();
        System.gc();
      }
      catch (Exception localException)
      {
      }
    // Returns to idle whether or not loading finished; after a read failure, slots not reached
    // keep their flags and counts.
    loadPhase = 1;
  }

    // ==============================================================================================
    /*
     * Image helpers: the
     * mirror of a palette PNG whose pixels sit uncompressed in one stored zlib block, and the Adler-32
     * it rewrites. ImageCache mirrors a part's image with mirrorPng(buf, side) before it creates it.
     */
    /**
     * Walks the chunks in place and reads sizes from the header chunk. Row stride is width *
     * bitDepth / 8 + 1, counting the filter byte, so width 16 at depth 4 gives 9 bytes per row.
     * Any read error or truncated data ends the method silently, leaving whatever was already
     * rewritten.
     */
    public static final void mirrorPng(byte[] data, int mirrorSide) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int height = 0;
            int rowStride = 0;
            int nibbleMode = 0;
            // Skips the 8-byte PNG signature.
            in.skip(8L);
            while (true) {
                int chunkLen = in.readInt();
                int chunkType = in.readInt();
                switch (chunkType) {
                    case 1229472850: {
                        // IHDR
                        int width = in.readInt();
                        height = in.readInt();
                        byte bitDepth = in.readByte();
                        // The colour type byte is read and ignored; the 3 skipped bytes are
                        // compression, filter and interlace, so the header's 13 bytes are fully
                        // consumed.
                        in.readByte();
                        rowStride = width * bitDepth / 8 + 1;
                        nibbleMode = bitDepth == 4 ? 1 : 0;
                        in.skip(3L);
                        break;
                    }
                    case 1229209940: {
                        // IDAT: rows follow the zlib and stored-block headers
                        int idatStart = data.length - in.available() - 4;
                        // 4 type bytes, 2 zlib header bytes and 5 stored-block header bytes make
                        // 11, which assumes the pixels sit uncompressed in one stored block.
                        int rowStart = idatStart + 11;
                        // Number of byte swaps per row: (rowStride - 1) / 2 pixel bytes, leaving a
                        // middle byte in place (at depth 4 only its nibbles swap) when the count
                        // is odd; rowStride 9 gives 8 data bytes and 4 swaps.
                        int swapCount = rowStride - 1 >> 1;
                        // The stream only needs to pass the chunk; every edit goes straight into
                        // the data array.
                        in.skip(chunkLen);
                        for (int y = 0; y < height; ++y) {
                            if (mirrorSide == 1) {
                                // mirror the row, skipping its filter byte
                                int rightPtr = rowStart + rowStride - 1;
                                int leftPtr = rowStart + 1;
                                for (int x = 0; x < swapCount; ++x) {
                                    byte rightByte = data[rightPtr];
                                    byte leftByte = data[leftPtr];
                                    // At depth 4 each byte holds two pixels, so the nibbles are
                                    // swapped too to reverse pixel order inside the byte, turning
                                    // 0x12 into 0x21.
                                    data[leftPtr++] = nibbleMode != 0
                                            ? (byte) (((rightByte & 15) << 4) | ((rightByte & 240) >> 4))
                                            : rightByte;
                                    data[rightPtr--] = nibbleMode != 0
                                            ? (byte) (((leftByte & 15) << 4) | ((leftByte & 240) >> 4))
                                            : leftByte;
                                }
                                if (nibbleMode != 0 && leftPtr == rightPtr)
                                    data[leftPtr] = (byte) (((data[leftPtr] & 15) << 4) | ((data[leftPtr] & 240) >> 4));
                            }
                            // Advances on every row whatever the mirrorSide, so rowStart ends just
                            // past the pixel data, where the Adler-32 is stored.
                            rowStart += rowStride;
                        }
                        int pixelLen = rowStride * height;
                        // rewrite the Adler-32 of the pixel data, then the chunk CRC
                        writeInt(data, writeInt(data, rowStart, (int) adler32(1L, data, rowStart - pixelLen, pixelLen)),
                                crc32(data, idatStart, chunkLen + 4));
                        break;
                    }
                    case 1229278788:
                        // IEND
                        return;
                    default:
                        in.skip(chunkLen);
                }
                // Passes the 4-byte CRC that ends every chunk, after the case has consumed or
                // skipped the chunk data.
                in.skip(4L);
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * The low 16 bits of checksum hold the running byte sum and the high 16 bits hold the sum of
     * those sums, both kept below the prime 65521. Start a new checksum with 1.
     */
    public static final long adler32(long checksum, byte[] data, int offset, int length) {
        long low = checksum & 65535L;

        long high;
        for (high = checksum >> 16 & 65535L; length-- > 0; high %= 65521L) {
            long sum = low + (data[offset++] & 255);
            high += sum;
            low = sum % 65521L;
        }

        return high << 16 | low;
    }
}
