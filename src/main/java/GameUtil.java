/*
 * Turns device input into per-frame key bitmasks, plays MIDI sounds, reads and writes big-endian
 * binary data, and computes CRC-32 and Adler-32 checksums. keyPressed, keyReleased and
 * commandAction map raw keys to single-bit codes and queue them with pushKey in a 16-slot ring
 * buffer. updateKeys drains that buffer once per update into currentKeys and previousKeys, and
 * runs a repeat timer from frameDelta. loadSounds must run first: it decodes sound data into
 * chunks, builds and realizes one Player per slot, then drops the data, after which
 * playSoundWithCount can start any slot.
 */
import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is also its own command listener, and the constructor stores the single instance in
 * the static instance field, so static code can reach it.
 */
public final class GameUtil extends Canvas implements Runnable, CommandListener {
   public static GameUtil instance;
   /**
    * playSoundWithCount does nothing unless this is true.
    */
   private static boolean soundEnabled;
   /**
    * Raw sound data by slot index; it is only filled while loadSounds runs, which sets it back to
    * null at the end.
    */
   public byte[][] chunks;
   /**
    * Twenty fixed slots; slot i is built from chunks[i], so sound indexes and chunk indexes match.
    */
   private Player[] players = new Player[20];
   /**
    * The mask from the previous update; currentKeys & ~previousKeys gives the keys that went down
    * in this update.
    */
   public static int previousKeys;
   /**
    * The bitmask of held keys, using the single-bit codes from mapKeyCode.
    */
   public static int currentKeys;
   /**
    * The queue is empty when head equals tail; pushKey treats tail + 1 == head as full, so at most
    * 15 events are held.
    */
   public static int keyQueueHead;
   public static int keyQueueTail;
   /**
    * Milliseconds until the next repeat; updateKeys sets it to 500 or 100 and then subtracts
    * frameDelta.
    */
   public static int keyRepeatDelay;
   /**
    * The last key queued as a press, or 0 after a queued release; updateKeys times repeats only
    * for this key.
    */
   public static int repeatKey;
   /**
    * Each entry packs the pressed flag into bit 31 and the key bit into the low bits; a press of
    * key 4 is stored as 0x80000004.
    */
   public static int[] keyQueue = new int[16];
   /**
    * Built once by initCrcTable; the entries are kept as long so 32-bit values stay non-negative.
    */
   private static long[] crcTable;
   /**
    * These flags are volatile, so a change made on one thread is seen on another without locking.
    */
   public volatile boolean running;
   private volatile boolean paused;
   private volatile boolean repaintPending;
   public static long frameStartTime;
   public static int frameDelta;
   public static int frameCounter;
   public static boolean loadingDone = false;
   public static boolean exitRequested = false;
   private Graphics screenGraphics;
   public static Random random = new Random();
   private static int idleTimeout = 2000;
   private static long lastTick = 0L;
   public Thread gameThread = null;
   private String pendingMessage = null;
   private static int[] sceneHistory = new int[8];
   private static int sceneDepth = 0;
   private boolean painting = false;
   public static byte[] levelThresholds = {0, 30, 65, 125};
   public static byte[] rankThresholds = {0, 30, 65, 125};
   public static byte[] levelBonus = {0, 0, 1, 2};
   public static byte[] rankRewards = {0, 3, 4, 5};
   public static short[] menuItemIds = {15, 17, 18, 19, 20, 21, 22};
   public static String[] menuLabels;
   public static String[] menuHints;
   public static String[] slotNames = new String[9];
   public static byte[] stageFlags;
   public static int[][][] stageLayouts;
   public static int[][][] stageSpawns;
   public static byte[][] stageTiles;
   public static String[] stageNames;
   public static String[] stageDescriptions;
   public static byte[][] itemStats;
   public static byte[][] enemyStats;
   public static byte[] itemPrices;
   public static String[] itemNames;
   private static byte[] itemCounts;
   private static byte[] itemSlots;
   private static byte[] itemOrder;
   private static String[] dialogLines;
   public static byte[] questStates;
   private static byte[] questTargets;
   private static byte[] questRewards;
   private static String[] questTitles;
   private static String[] questTexts;
   public static byte[] saveData;
   public static long playTime;
   private static int score;
   public static boolean taggedOnly;
   private static int selectedIndex;
   private static Sprite cursorSprite;
   private static String titleText;
   private static String[] messageLines;
   public static String[] helpLines;
   private static int messageScroll;
   private static byte[] slotUseCounts;
   private static byte[] mapFlags;
   private static String mapName;
   private static byte[] mapObjects;
   private static boolean mapLoaded;
   private static boolean mapChanged;
   private static String promptText;
   private static String answerText;
   private static byte[] inputBuffer;
   private static int inputLength;
   private static int textPageStart;
   private static int inputMode;
   private static Sprite heroSprite;
   private static boolean heroMoving = false;
   private static int heroDirection;
   private static boolean heroVisible;
   private static boolean cameraLocked = false;
   public static boolean battleActive;
   private static String battleText;
   private static int[] battleValues;
   private static Sprite enemySprite;
   private static byte[] enemyIds;
   private static int[] enemyHealth;
   private static int enemyCount;
   private static byte[] enemyStates;
   public static byte[] partyMembers;
   public static short[] partyHealth;
   public static short[] partyMana;
   public static byte[] partyLevels;
   public static byte[] partyClasses;
   public static byte[] partyStatus;
   public static byte[] partyEquipment;
   public static short[][] partyStats;
   public static short[][] partySkills;
   public static byte partySize;
   public static byte partyLeader;
   private static int turnIndex;
   private static Sprite effectSprite;
   private static String effectName;
   private static String effectText;
   private static int effectTimer;
   private static short[] effectFrames;
   private static short effectFrame;
   private static int effectX;
   private static int effectY;
   private static byte[] commandSlots = new byte[8];
   private static int commandIndex;
   private static Sprite commandSprite;
   private static boolean commandOpen;
   private static int targetIndex;
   private static int targetCount;
   private static boolean targetAll;
   private static int damageValue;
   private static int damageX;
   private static int damageY;
   private static int damageTimer;
   private static String resultTitle;
   private static String resultText;
   private static String resultDetail;
   private static boolean resultShown;
   private static int rewardGold;
   private static int rewardExp;
   private static short[] rewardItems;
   private static short rewardItem;
   private static int shopIndex;
   private static int shopScroll;
   public String inputText;
   public String[] textLines;
   private static int textPage = 0;
   private static boolean textFinished;
   private static boolean textWaiting = false;
   public Image offscreenImage;
   public Graphics offscreenGraphics;
   public Sprite frameSprite;
   private static Sprite windowSprite;
   private static boolean windowOpen;
   private static boolean windowClosing;
   private static boolean windowBlink;
   private static Sprite arrowSprite;
   public static int arrowFrame;
   private static boolean menuOpen;
   private static boolean menuConfirm;
   private static boolean menuCancel;
   public static boolean vibrationEnabled;
   public static boolean musicEnabled;
   public static boolean effectsEnabled;
   public static boolean hintsEnabled;
   public static boolean autoSaveEnabled;
   public static boolean tutorialDone;
   public int viewX;
   public int viewY;
   public int viewWidth;
   public int viewHeight;
   public int screenWidth;
   public int screenHeight;
   public static int scrollX;
   public static int scrollY;
   public static int scrollTargetX;
   public static int scrollTargetY;
   public static int scrollSpeed;
   private static boolean eventRunning;
   private static boolean eventWaiting;
   private static boolean eventSkipped;
   private static boolean eventFading;
   private static boolean eventShaking;
   private static boolean eventFlashing;
   private static boolean eventLocked;
   private static boolean eventRepeat;
   private static boolean eventBranch;
   private static boolean eventCancelled;
   private static boolean eventDone;
   private static boolean eventReady;
   private static byte eventType;
   private static byte eventParam;
   private static short eventId;
   private static short eventTarget;
   private static short eventValue;
   private static short eventX;
   private static short eventY;
   private static short[] eventQueue;
   private static short[] eventArgs;
   private static int eventPointer;
   private static int eventCurrent = -1;
   private static int eventDelay;
   private static int eventCounter;
   private static Sprite npcSprite;
   private static long npcTimer;
   private static String npcName;
   private static Sprite portraitSprite;
   private static byte[] npcFlags;
   private static boolean npcTalking;
   public static boolean inTown;
   public static boolean inDungeon;
   public static boolean inBattle;
   public static short currentMapId;
   public static byte[] mapLinks;
   public static byte[] mapTiles;
   public static byte[] mapEvents;
   public static byte[] mapMonsters;
   private static byte mapWeather;
   private static Panel currentPanel;
   private static Stack panelStack = new Stack<>();
   private static String[] panelTitles;
   private static int[] panelBounds = new int[4];
   private static byte[] tileFlags;
   private static byte[] tileHeights;
   private static byte[] tileTypes;
   private static byte[] tileColors;
   private static byte[] tileAnimations;
   private static byte[] tileSounds;
   private static byte[] tileEvents;
   private static byte[] tileWalls;
   private static byte[][] tileGroups;
   private static Sprite tileSprite;
   private static int tileCount;
   private static int tileColumns;
   private static int tileRows;
   private static byte[] visitedTiles;
   private static int playerX;
   private static int playerY;
   private static int playerTargetX;
   private static int playerTargetY;
   private static int playerStep;
   private static boolean playerRunning;
   private static boolean playerBlocked;
   private static short playerFacing;
   private static int playerFrame;
   private static byte[][] saveSlots = new byte[9][38];
   private static String saveTitle;
   private static String saveDate;
   private static String saveInfo;
   private static int saveIndex;
   private static int saveCount;
   private static short[] achievementIds;
   private static short achievementCount;
   private static boolean achievementShown;
   private static int achievementTimer;
   private static boolean popupVisible;
   private static boolean popupClosing;
   private static int popupTimer = 0;
   private static String popupText;
   private static boolean popupWaiting;
   public static byte[] storyFlags;
   public String[] optionLabels;
   private static byte[] optionValues;
   private static int optionIndex = 0;
   private static String[] creditsLines;
   private static int creditsScroll;
   private static boolean creditsDone;
   private static boolean creditsFast;
   public static boolean bonusUnlocked;
   public static boolean secretFound;
   public static boolean hardMode;
   public static boolean endingSeen;
   public static boolean galleryUnlocked;
   public static boolean newGamePlus;
   private static boolean titleShown = false;
   private static String versionText;
   private static int titleTimer;
   private static int titleIndex;
   private static boolean titleBlink;
   private static boolean titleFading;
   private static boolean resuming = false;
   public static boolean interrupted;
   private static boolean hideNotifyPending = false;
   public static int languageIndex;
   public static byte difficulty;
   private static boolean confirmOpen;
   private static int confirmIndex;
   private static short confirmAction;
   public static String spaceText = " ";
   public static String blankText = " ";
   public static int textX;
   public static int textY;
   public static int textWidth;
   private static boolean textWrapped;
   private static String[] wrappedLines;
   public static boolean textScrolling;
   private static Sprite iconSprite;
   private static Sprite fontSprite;
   private static Sprite numberSprite;
   private static int numberWidth;
   private static String[] statusLabels;
   private static byte statusPage;
   private static int statusIndex;
   private static int statusScroll;
   public static Font smallFont;
   public static int lineHeight;
   public static int charWidth;
   public static int layoutMargin;
   public static int layoutSpacing;
   public static Panel[] panels;
   public static int panelCount;
   public static byte[][] spriteData;
   public static Sprite[] sprites;
   public static byte[] spriteIds;
   public static int loadProgress;
   public static int loadTotal;
   public static int loadStep;
   public static int loadPhase;
   public static int loadResult;
   public static byte[] loadQueue;
   public static int loadIndex;
   public static boolean loadFailed;
   public static boolean loadFinished;
   public static int bannerX;
   public static int bannerY;
   private static boolean bannerVisible;
   public static Command cmdOk;
   public static Command cmdBack;
   public static Command cmdMenu;
   public static Command cmdSelect;
   public static Command cmdExit;
   public static Command leftSoftCommand;
   public static Command rightSoftCommand;
   public static byte[] directionOffsets;
   private static int[] frameColors;
   private static Image[] cachedImages;
   public static Calendar calendar;
   public static Date startDate;
   public static long startMillis;
   public static Calendar nowCalendar;
   public static Date nowDate;
   private static StringBuffer textBuffer;
   private static int cachedNumber;
   private static int cachedNumberWidth;
   private static int digitCount;
   private static int numberX;
   private static int numberY;
   private static int numberAnchor;
   public boolean[] slotUsed;
   private static Sprite menuSprite;
   private static Sprite buttonSprite;
   private static Sprite gaugeSprite;
   private static Sprite faceSprite;
   private static short[][] animationFrames;
   private static long[] animationTimes;
   private static int animationCount;
   private static byte[] animationStates;
   private static short[] shakeX;
   private static short[] shakeY;
   private static short shakeTimer;
   private static byte shakePower;
   private static byte shakeSpeed;
   private static byte[] fadeColors;
   private static byte[] slotLevels;
   private static byte[] slotMaps;
   private static byte[] slotChapters;
   private static byte[] slotIcons;
   public static short[] particleX;
   public static short[] particleY;
   public static short[][] particleData;
   public static int particleCount;
   public static boolean particlesActive;
   public static byte weatherType;
   public static byte weatherLevel;
   public static byte weatherTimer;
   private static boolean lightningOn;
   private static boolean rainOn;
   public static short[][] skillTable;
   public static short[][][] turnOrders;
   public static short[][] projectilePaths;
   public static short[][] projectileBounds;
   public static long[] projectileTimes;
   public static int projectileCount;
   public static RecordStore recordStore;
   public static int recordId;
   private static Object[] resourceCache;
   private static byte[] resourceFlags;
   private static int[] resourceOffsets;

   static {
      // In MIDP, (0, 1, 16) is a system, bold, large font, and its result is not kept; (64, 0, 0)
      // on the next line is proportional, plain, medium.
      Font.getFont(0, 1, 16);
      smallFont = Font.getFont(64, 0, 0);
      // Every command starts null; setSoftKeys replaces a null argument with cmdOk.
      cmdOk = null;
      cmdBack = null;
      cmdMenu = null;
      cmdSelect = null;
      cmdExit = null;
      leftSoftCommand = null;
      rightSoftCommand = null;
      // dx, dy pairs for the eight directions, clockwise from up
      directionOffsets = new byte[]{0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1};
      // Direction d reads dx at index 2d and dy at 2d + 1, so d = 2 gives (1, 0), which is to the
      // right when y grows downward.
      frameColors = new int[]{12697256, 14740188, 13938572, 13749922, 13749922};
      cachedImages = new Image[3];
      // The calendar and start date are captured when the class loads, not when a game starts.
      calendar = Calendar.getInstance();
      startDate = calendar.getTime();
      nowCalendar = Calendar.getInstance();
      nowDate = new Date();
      textBuffer = new StringBuffer();
      cachedNumber = -1;
      cachedNumberWidth = -1;
      digitCount = 0;
      animationFrames = new short[80][];
      animationTimes = new long[80];
      animationStates = new byte[30];
      shakeX = new short[5];
      shakeY = new short[5];
      shakePower = 1;
      shakeSpeed = 2;
      fadeColors = new byte[4];
      slotLevels = new byte[9];
      slotMaps = new byte[9];
      slotChapters = new byte[9];
      particleX = new short[40];
      particleY = new short[40];
      particleData = new short[40][];
      particleCount = 0;
      skillTable = new short[][]{{49, 2, 18, 4, 12, 0}, {50, 3, 19, 3, 9, 0}, {51, 0, 20, 2, 5, 0}, {52, 0, 21, 2, 4, 0}};
      turnOrders = new short[][][]{{{0, 2, 1}, {3, 0, 1}, {1, 3, 2}, {0, 3, 2}},
            {{0, 1, 2}, {1, 3, 0}, {2, 3, 1}, {3, 0, 2}}, {{0, 1, 3}, {1, 2, 0}, {3, 2, 1}, {2, 0, 3}}};
      projectilePaths = new short[30][];
      projectileBounds = new short[30][4];
      projectileTimes = new long[30];
   }

   /**
    * The canvas registers itself as its command listener, so the soft-key commands reach
    * commandAction.
    */
   public GameUtil() {
      instance = this;
      this.setCommandListener(this);
   }

   /**
    * Calls initCache, then loadTables, then pushes scene 0.
    */
   public final void reset() {
      initCache();
      this.loadTables();
      this.pushScene(0);
   }

   /**
    * The old commands are removed before the new ones are added, so the canvas never keeps stale
    * soft keys. A null argument falls back to cmdOk. If both sides end up with the same command,
    * MIDP treats the second addCommand as having no effect.
    */
   public final void setSoftKeys(Command left, Command right) {
      if (rightSoftCommand != null) {
         this.removeCommand(rightSoftCommand);
      }

      if (leftSoftCommand != null) {
         this.removeCommand(leftSoftCommand);
      }

      leftSoftCommand = left;
      rightSoftCommand = right;
      if (leftSoftCommand == null) {
         leftSoftCommand = cmdOk;
      }

      if (rightSoftCommand == null) {
         rightSoftCommand = cmdOk;
      }

      this.addCommand(leftSoftCommand);
      this.addCommand(rightSoftCommand);
   }

   /**
    * Soft commands become key bit 16384 for the left command and 32768 for the right, queued as
    * presses. Commands give no release event, so updateKeys queues the release itself. If both
    * sides hold the same command, only the left bit is sent.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if (command == leftSoftCommand) {
         pushKey(16384, 1);
      } else if (command == rightSoftCommand) {
         pushKey(32768, 1);
      }

   }

   /**
    * Only valid while chunks is filled, which is during loadSounds.
    */
   private byte[] getSoundData(int index) {
      return this.chunks[index];
   }

   /**
    * Wraps one sound's bytes in a stream and asks MIDP for a MIDI player. If creation throws, the
    * exception is swallowed and null is returned.
    */
   private Player createPlayer(int index) {
      Player player = null;
      byte[] data = this.getSoundData(index);

      // the data is cut just past the last '/' byte
      int end;
      // Scans back from the end; when the loop stops, end is the index of the last byte 47, or -1
      // if there is none.
      for(end = data.length - 1; end >= 0 && data[end] != 47; --end) {
      }

      // Length end + 2 keeps the '/' byte and one byte after it. For example, with 100 bytes and
      // the last '/' at index 97, bytes 0 to 98 are used. With no '/', only one byte is passed.
      ByteArrayInputStream stream = new ByteArrayInputStream(data, 0, end + 2);

      try {
         player = Manager.createPlayer(stream, "audio/midi");
         stream.close();
         return player;
      } catch (Exception ignored) {
         return player;
      }
   }

   /**
    * Plays the sound once by passing a count of 1.
    */
   private void playSound(int index, boolean loop) {
      this.playSoundWithCount(index, loop, 1);
   }

   /**
    * Every existing player is stopped before the chosen one is prefetched and started, so only one
    * sound plays at a time. Index -1 means no sound. Any exception is printed and then ignored.
    */
   private void playSoundWithCount(int index, boolean loop, int count) {
      try {
         if (soundEnabled && index != -1) {
            for(int i = 0; i < 20; ++i) {
               if (this.players[i] != null) {
                  this.players[i].stop();
               }
            }

            this.players[index].prefetch();
            this.players[index].start();
         }

      } catch (Exception e) {
         System.out.println(e);
      }
   }

   private void stopAllSounds() {
      try {
         for(int i = 0; i < 20; ++i) {
            if (this.players[i] != null) {
               this.players[i].stop();
            }
         }

      } catch (Exception e) {
         System.out.println("stopsound" + e);
      }
   }

   /**
    * SpriteSheet 143's secondaryData lists the resource ids of the sounds. Each one is decoded and
    * stored at the same index in chunks. Then each of the 20 player slots is created if empty and
    * realized, and realize errors are ignored.
    */
   private void loadSounds() {
      SpriteSheet soundIndex = SpriteSheet.load(143);
      int[] soundIds = soundIndex.secondaryData;
      this.chunks = new byte[soundIds.length][];

      for(int i = 0; i < this.chunks.length; ++i) {
         SpriteSheet sound = SpriteSheet.get(soundIds[i]);
         sound.decode();
         this.chunks[i] = sound.data;
      }

      for(int i = 0; i < 20; ++i) {
         if (this.players[i] == null) {
            this.players[i] = this.createPlayer(i);
         }

         try {
            this.players[i].realize();
         } catch (Exception ignored) {
         }
      }

      // Drops the array of raw sound data once the players exist, so getSoundData can't be used
      // after this.
      this.chunks = null;
   }

   /**
    * A key that mapKeyCode doesn't know becomes 0; pushKey does not queue it, but still clears the
    * key state first.
    */
   public final void keyPressed(int keyCode) {
      pushKey(mapKeyCode(keyCode), 1);
   }

   public final void keyReleased(int keyCode) {
      pushKey(mapKeyCode(keyCode), 0);
   }

   /**
    * Moving head up to tail throws away every queued event without touching the buffer contents.
    * Both masks and the repeat timer are reset too.
    */
   public static final void clearKeys() {
      keyQueueHead = keyQueueTail;
      currentKeys = 0;
      previousKeys = 0;
      keyRepeatDelay = 0;
   }

   // Queues a key event; the top bit holds the pressed state.
   public static final void pushKey(int key, int pressed) {
      // Any key other than the two soft-key bits wipes the queue and the held masks first. So an
      // ordinary event never waits behind older ordinary events; only soft-key events can pile up.
      if (key != 16384 && key != 32768) {
         clearKeys();
      }

      keyRepeatDelay = 0;
      // On a full queue, the state is cleared and this event is lost rather than overwriting
      // unread entries.
      if ((keyQueueTail + 1 & 15) == keyQueueHead) {
         clearKeys();
      } else if (key > 0 && key < 16777216) {
         keyQueue[keyQueueTail] = pressed << 31 | key;
         keyQueueTail = keyQueueTail + 1 & 15;
         repeatKey = pressed == 1 ? key : 0;
      }
   }

   /**
    * Replays queued events into a toggle mask. A key's bit is flipped only when the event changes
    * that key's pending state, so a press of a held key or a release of a free key changes
    * nothing. currentKeys is XORed with the mask once at the end.
    */
   public static final void updateKeys(boolean drainAll) {
      int toggled = 0;
      int blocked = 0;

      while (keyQueueHead != keyQueueTail && blocked == 0) {
         int pressed = keyQueue[keyQueueHead] >>> 31;
         int key = keyQueue[keyQueueHead] & Integer.MAX_VALUE;
         // If a key already changed in this update and drainAll is false: a second press sets it
         // again only if it is pending as released, and a release is consumed without change. So a
         // press seen in this update shows in this update's currentKeys. With drainAll, every
         // event is applied in order.
         if ((toggled & key) != 0 && !drainAll) {
            if (pressed == 1) {
               if (((currentKeys ^ toggled) & key) == 0) {
                  toggled ^= key;
               }

               keyQueueHead = keyQueueHead + 1 & 15;
               continue;
            }

            int index;
            // index starts at keyQueueHead and that entry matches itself, so the loop stops at
            // once and the event is consumed on the next branch.
            for(index = keyQueueHead; index != keyQueueTail && keyQueue[index] != keyQueue[keyQueueHead]; index = index + 1 & 15) {
            }

            if (index == keyQueueTail) {
               blocked = 1;
               continue;
            }

            keyQueueHead = keyQueueHead + 1 & 15;
            continue;
         }

         if (((currentKeys ^ toggled) & key) != (pressed == 1 ? key : 0)) {
            toggled ^= key;
         }

         keyQueueHead = keyQueueHead + 1 & 15;
      }

      previousKeys = currentKeys;
      currentKeys ^= toggled;
      // Soft keys have no real release, so one is queued here. The bit reads as held for a single
      // update and clears on the next.
      if ((currentKeys & ~previousKeys & 16384) != 0 || (currentKeys & 16384) != 0) {
         pushKey(16384, 0);
      }

      if ((currentKeys & ~previousKeys & 32768) != 0 || (currentKeys & 32768) != 0) {
         pushKey(32768, 0);
      }

      // Repeat timing example with frameDelta 50. On the press update the delay becomes 500 - 50 =
      // 450, and it reaches 0 nine updates later. The next update resets it to 100 and subtracts
      // to 50. After that it reaches 0 and resets every second update, which is every 100 ms.
      if ((currentKeys & ~previousKeys & repeatKey) != 0) {
         keyRepeatDelay = 500;
      } else if ((currentKeys & repeatKey) != 0 && keyRepeatDelay <= 0) {
         keyRepeatDelay = 100;
      }

      keyRepeatDelay -= frameDelta;
   }

   /**
    * Each result is a single bit, so keys can be combined in one mask; unknown codes give 0. The
    * MIDP codes 48 to 57 are the digits '0' to '9' and map to 1 << n, so '0' gives 1 and '9' gives
    * 512. '#' (35) gives 1024 and '*' (42) gives 2048. Codes 21 and 22 give the same bits that
    * commandAction uses for the soft commands.
    */
   public static final int mapKeyCode(int keyCode) {
      switch (keyCode) {
         case -50:
            return 8388608;
         case -8:
            return 4194304;
         case -5:
            return 2097152;
         case -4:
            return 524288;
         case -3:
            return 262144;
         case -2:
            return 1048576;
         case -1:
            return 131072;
         case 21:
            return 16384;
         case 22:
            return 32768;
         case 35:
            return 1024;
         case 42:
            return 2048;
         case 48:
            return 1;
         case 49:
            return 2;
         case 50:
            return 4;
         case 51:
            return 8;
         case 52:
            return 16;
         case 53:
            return 32;
         case 54:
            return 64;
         case 55:
            return 128;
         case 56:
            return 256;
         case 57:
            return 512;
         default:
            return 0;
      }
   }

   /**
    * Masking with 255 undoes Java's signed bytes, so the result is 0 to 255.
    */
   public static final int readUnsignedByte(byte[] data, int offset) {
      return data[offset] & 255;
   }

   /**
    * Big-endian: the bytes 0x01 0x02 give 258.
    */
   public static final int readUnsignedShort(byte[] data, int offset) {
      return (data[offset] & 255) << 8 | data[offset + 1] & 255;
   }

   /**
    * Big-endian; when the first byte has its top bit set, the result is negative.
    */
   public static final int readInt(byte[] data, int offset) {
      return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
   }

   /**
    * The format is one unsigned count byte (0 to 255) followed by that many bytes. position is a
    * one-element cursor that moves past everything read, so calls can be chained. For example, {2,
    * 7, 9} read at 0 gives {7, 9} and leaves position at 3.
    */
   public static final byte[] readByteArray(byte[] data, int[] position) {
      byte[] result = new byte[readUnsignedByte(data, position[0]++)];

      for(int i = 0; i < result.length; ++i) {
         result[i] = (byte)readUnsignedByte(data, position[0]++);
      }

      return result;
   }

   /**
    * The format is a count byte followed by that many 4-byte big-endian ints; the cursor moves 1 +
    * 4 × count bytes.
    */
   public static final int[] readIntArray(byte[] data, int[] position) {
      int[] result = new int[readUnsignedByte(data, position[0]++)];

      for(int i = 0; i < result.length; ++i) {
         result[i] = readInt(data, position[0]);
         position[0] += 4;
      }

      return result;
   }

   /**
    * Unlike the other readers, this indexes an array of byte arrays, one per string, starting at
    * position[0]. The cursor moves by count entries, not bytes. new String(byte[]) decodes with
    * the platform's default encoding.
    */
   public static final String[] readStrings(byte[][] data, int[] position, int count) {
      String[] result = new String[count];

      for(int i = 0; i < result.length; ++i) {
         result[i] = new String(data[position[0] + i]);
      }

      position[0] += count;
      return result;
   }

   /**
    * Does the reverse of readInt and returns the offset just past the written bytes, so writes can
    * be chained; 258 is written as 00 00 01 02.
    */
   public static final int writeInt(byte[] data, int offset, int value) {
      data[offset] = (byte)(value >> 24 & 255);
      data[offset + 1] = (byte)(value >> 16 & 255);
      data[offset + 2] = (byte)(value >> 8 & 255);
      data[offset + 3] = (byte)(value & 255);
      return offset + 4;
   }

   // Builds the CRC-32 lookup table once.
   public static final void initCrcTable() {
      // Each entry takes its index through eight shift-right steps, XORing in the reversed CRC-32
      // polynomial 0xEDB88320 whenever the low bit is 1.
      if (crcTable == null) {
         crcTable = new long[256];

         for(int index = 0; index < 256; ++index) {
            long crc = index & ~0;

            for(int bit = 0; bit < 8; ++bit) {
               if ((crc & 1L) != 0L) {
                  crc = 0xedb88320L ^ crc >> 1;
               } else {
                  crc >>= 1;
               }
            }

            crcTable[index] = crc & ~0L;
         }
      }

   }

   /**
    * Processes one byte per step: the low byte of the crc XOR the data byte picks a table entry,
    * which is XORed with the crc shifted right 8. The & 255 drops the sign that data[i] brings.
    * The crc stays within 32 bits because it starts there and every table entry is below 2^32.
    */
   private static long updateCrc(long crc, byte[] data, int offset, int length) {
      initCrcTable();

      for(int i = offset; i < offset + length; ++i) {
         int index = ((int)crc ^ data[i]) & 255;
         crc = crcTable[index] ^ crc >> 8;
      }

      return crc;
   }

   /**
    * Starting from all ones and XORing the result with all ones gives standard CRC-32, as zlib
    * computes it. For example, "123456789" gives 0xCBF43926, which is negative as an int. A length
    * of 0 returns 0.
    */
   public static final int crc32(byte[] data, int offset, int length) {
      long crc = updateCrc(4294967295L, data, offset, length);
      return (int)(crc ^ 4294967295L);
   }

   /**
    * The low 16 bits of checksum hold the running byte sum and the high 16 bits hold the sum of
    * those sums, both kept below the prime 65521. Start a new checksum with 1. For example, "a"
    * from 1 gives low 98 and high 98, which is 0x00620062. A length of 0 returns the input
    * unchanged.
    */
   public static final long adler32(long checksum, byte[] data, int offset, int length) {
      long low = checksum & 65535L;

      long high;
      for(high = checksum >> 16 & 65535L; length-- > 0; high %= 65521L) {
         long sum = low + (data[offset++] & 255);
         high += sum;
         low = sum % 65521L;
      }

      return high << 16 | low;
   }
}
