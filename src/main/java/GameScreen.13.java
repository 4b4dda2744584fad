/*
 * Holds the game's shared static state and the routines that expand message markup, persist save
 * slots and options in record stores, and load packed resources on demand. Saving and loading walk
 * the same fields in one fixed order through data streams, so the two methods must change
 * together. Fixed-size arrays carry no length in the save and must be allocated before loading.
 * formatMessage reads character flags and the string tables to fill its placeholders. lockResource
 * and unlockResource only mark slots and count pending work; reclaimResources then frees and loads
 * the slots in one pass over the packed resource file.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas
  implements Runnable
{
  private static boolean musicOn;
  private static boolean gameStarted;
  public static int counter;
  private static int keyTimer;
  public Image screenImage;
  public static boolean pauseRequested = false;
  private static int defaultTimeout = 2000;
  private static int modeIndex = 0;
  public static String[] stringTable;
  /**
   * Nine names, saved and loaded with writeUTF/readUTF, and inserted by the %1 to %8, %c and %n
   * codes of formatMessage.
   */
  public static String[] categoryNames = new String[9];
  public static int[][][] itemStats;
  public static int[][][] itemBonuses;
  public static String[] itemNames2;
  private static byte[] dataY;
  private static String[] buttonLabels2;
  private static String[] titles;
  private static String[] labelList;
  private static int selection;
  private static String[] actionLabels;
  public static byte[] fileBuffer;
  public static byte attempts;
  public static byte chapter;
  private static String[] labels;
  /**
   * Eight bytes saved and loaded as a raw block with no length, so the size is part of the save
   * layout.
   */
  private static byte[] flags = new byte[8];
  private static GameAction gameAction;
  public static boolean doorOpen;
  public static boolean hasSeenIntro;
  public static int currentPage;
  public static int currentChapter;
  private static GameData displayHost;
  private static Stack historyStack = new Stack<>();
  /**
   * Nine rows of 38 bytes, written row by row with no lengths; changing either size changes the
   * save layout.
   */
  private static byte[][] boardCells = new byte[9][38];
  private static char separatorChar;
  public static boolean autosaveOn;
  private static Image[] imageCache;
  public static int activeIndex;
  public static Calendar calendar;
  public static Date currentDate;
  public static long deadline;
  /**
   * Rows may be null; each is saved with a length prefix, where -1 stands for null, so null rows
   * survive a save and load.
   */
  private static short[][] queuedEvents;
  private static long[] queuedTimes;
  private static int eventCount;
  private static byte[] doneFlags;
  private static short[] barValues;
  private static short[] itemValues;
  private static short score2;
  private static byte mapWidth;
  private static byte difficultyLevel;
  private static byte[] flags2;
  private static byte[] hpValues;
  private static byte[] cooldowns;
  private static byte[] flagValues;
  public static short[] pendingCodes;
  public static short[] pendingArgs;
  public static short[][] pendingData;
  public static int pendingSize;
  public static byte activeSlot2;
  public static byte charmLevel;
  public static byte mood;
  private static boolean hasContinue;
  private static boolean gameOver;
  public static short[][] entryRecords;
  /**
   * Per-row state: column 3 is -1 for an inactive row and column 0 is 0 for an idle one, as the
   * row helpers test. Rows are saved without lengths, so each row must keep the same length
   * between saving and loading.
   */
  public static short[][] entryStates;
  public static long[] entryDates;
  /**
   * Number of rows in use; the row helpers look only at indices below it.
   */
  public static int bonusCount;
  /**
   * Resource phase: 1 idle, 2 changes pending, 3 freeing, 4 loading, as set by the resource
   * methods.
   */
  public static int loadPhase;
  private static Object[] resourceCache;
  /**
   * Per-slot bit flags for resourceCache, read and written only by the resource methods below.
   */
  private static byte[] resourceFlags;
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
   * Counts active rows from the last one backwards and returns the index of the paramInt-th, where
   * 0 is the last active row. With fewer active rows it returns their count instead of an index.
   * Example: with rows 4 and 1 active, paramInt 0 gives 4, 1 gives 1 and 2 gives 2.
   */
  public static final int findActiveRow(int paramInt)
  {
    int i = 0;
    for (int j = bonusCount - 1; j >= 0; j--)
    {
      if (entryStates[j][3] == -1) continue;
      if (i == paramInt) return j;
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
    for (int j = 0; j < bonusCount; j++)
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
    for (int j = 0; j < bonusCount; j++)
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
  public static final void activateRow(int paramInt)
  {
    switch (doneFlags[entryStates[paramInt][3]])
    {
    case 1: entryStates[paramInt][0] = 2; return;
    case 2: entryStates[paramInt][0] = 2; break;
    default: break;
    }
  }

  /* Expands the markup in a text: "[...:...]" and "<...:...>" choose a variant, "%x" inserts a value. */
  public static final String formatMessage(String paramString1, int paramInt1, short[] paramArrayOfShort, int paramInt2)
  {
    // Builds the output in slices. i marks where the next literal slice starts, j is set while
    // inside a choice, and k holds the closing bracket of the current choice. m is the cursor into
    // paramArrayOfShort: it starts at paramInt2 and moves on each time a code takes a value.
    StringBuffer localStringBuffer = new StringBuffer();
    int i = 0;
    int j = 0;
    int k = 0;
    int m = paramInt2;
    for (int n = 0; n < paramString1.length(); n++)
    {
      int de;
      // '[' keeps the part before ':' when the current character has flag 16, otherwise the part
      // after it. Leaving n on '[' lets the ':' branch end the first part and jump to ']'. Moving
      // n to ':' starts output after it, and the ']' branch then ends it. Example: "Hi
      // [sir:madam]!" gives "Hi sir!" with the flag and "Hi madam!" without it.
      if ((de = paramString1.charAt(n)) == 91)
      {
        localStringBuffer.append(paramString1.substring(i, n));
        int i1 = paramString1.indexOf(':', n);
        // With no ':' n stays on '[' in both cases, so the whole bracket contents are kept.
        if (i1 == -1) i1 = n;
        n = GameData.characters[GameData.currentIndex].hasFlag(16) ? n : i1;
        i = n + 1;
        j = 1;
        k = 93;
      }
      else if (de == 60)
      {
        localStringBuffer.append(paramString1.substring(i, n));
        // '<' chooses the same way, but takes the first part only when both the current character
        // and the character at index paramInt1 have flag 16.
        n = GameData.characters[GameData.currentIndex].hasFlag(16) && GameData.characters[paramInt1].hasFlag(16) ? n : paramString1.indexOf(':', n);
        i = n + 1;
        j = 1;
        k = 62;
      }
      else if ((de == 58) && (j != 0) || (de == k))
      {
        localStringBuffer.append(paramString1.substring(i, n));
        n = paramString1.indexOf(k, n);
        i = n + 1;
        j = 0;
      }
      else if (de == 37)
      {
        // '%' and the code character after it are replaced together; an unknown code drops both.
        // Codes that take a value consume paramArrayOfShort in order, and most of them print "???"
        // when the array or the index is bad.
        localStringBuffer.append(paramString1.substring(i, n));
        n++;
        switch (de = paramString1.charAt(n))
        {
        case 45: localStringBuffer.append("------------"); break;
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        // Digits 1 to 8 insert categoryNames at that index.
        case 56: localStringBuffer.append(categoryNames[(de - 48)]); break;
        case 68:
          try
          {
            localStringBuffer.append(itemNames2[paramArrayOfShort[(m++)]]);
          }
          catch (Exception localException1)
          {
            localStringBuffer.append("???");
          }
          break;
        case 71: localStringBuffer.append("''"); break;
        case 76:
        {
          // 'L' maps the next value to one of four string ids, with 1 and 6, 2 and 5, and 3 and 7
          // each sharing one, and any other value taking the fourth. It then expands that string's
          // own markup with no arguments.
          int i2;
          switch (paramArrayOfShort[(m++)])
          {
          case 1:
          case 6: i2 = 524509; break;
          case 2:
          case 5: i2 = 524510; break;
          case 3:
          case 7: i2 = 524511; break;
          default: i2 = 524512; break;
          }
          try
          {
            localStringBuffer.append(formatMessage(getStringById(i2), 0, null, 0));
          }
          catch (Exception localException2)
          {
            localStringBuffer.append("???");
          }
          break;
        }
        case 81: localStringBuffer.append(formatElapsed(11L)); break;
        // 'b' and 'c' index with paramInt1 instead of consuming a value.
        case 98: localStringBuffer.append(buttonLabels2[dataY[paramInt1]]); break;
        case 99: localStringBuffer.append(categoryNames[paramInt1]); break;
        case 100:
          try
          {
            localStringBuffer.append(paramArrayOfShort[(m++)]);
          }
          catch (Exception localException3)
          {
            localStringBuffer.append("???");
          }
          break;
        case 102:
        case 103:
        case 104:
        case 105:
        // 'f' to 'j' insert stringTable[2] to stringTable[6].
        case 106: localStringBuffer.append(stringTable[(-100 + de)]); break;
        case 108:
          try
          {
            localStringBuffer.append(stringTable[paramArrayOfShort[(m++)]]);
          }
          catch (Exception localException4)
          {
            localStringBuffer.append("???");
          }
          break;
        case 109: localStringBuffer.append(GameData.playerName); break;
        case 110:
          try
          {
            localStringBuffer.append(categoryNames[paramArrayOfShort[(m++)]]);
          }
          catch (Exception localException5)
          {
            localStringBuffer.append("???");
          }
          break;
        case 111:
        case 112:
        case 113:
        // 'o' to 'r' insert buttonLabels2[0] to buttonLabels2[3].
        case 114: localStringBuffer.append(buttonLabels2[(de - 111)]); break;
        case 115:
          try
          {
            localStringBuffer.append(buttonLabels2[paramArrayOfShort[(m++)]]);
          }
          catch (Exception localException6)
          {
            localStringBuffer.append("???");
          }
          break;
        case 116:
          try
          {
            // Joins four values into one long, most significant first. Masking with 0xFFFF stops
            // negative shorts from spreading their sign bits: 0, 0, 1, -1 gives 0x1FFFF = 131071.
            long l = (paramArrayOfShort[(m++)] & 0xFFFFL) << 48 | (paramArrayOfShort[(m++)] & 0xFFFFL) << 32 | (paramArrayOfShort[(m++)] & 0xFFFFL) << 16 | paramArrayOfShort[(m++)] & 0xFFFFL;
            localStringBuffer.append(formatDate(l));
          }
          catch (Exception localException7)
          {
            localStringBuffer.append("???");
          }
          break;
        case 122:
          // 'z' inserts one of two strings, depending on whether the next value is 1.
          localStringBuffer.append(getStringById(paramArrayOfShort[(m++)] == 1 ? 524505 : 524506));
          break;
        default:
          break;
        }
        // Moves the slice start past the code character.
        i = n + 1;
      }
    }
    // Appends the text after the last marker.
    localStringBuffer.append(paramString1.substring(i, paramString1.length()));
    return localStringBuffer.toString();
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
      DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(arrayOfByte));
      long[] arrayOfLong = new long[2];
      arrayOfLong[0] = localDataInputStream.readLong();
      boolean bool = localDataInputStream.readBoolean();
      arrayOfLong[1] = (bool ? 1L : 0L);
      localRecordStore.closeRecordStore();
      return arrayOfLong;
    }
    catch (Exception localException)
    {
    }
    return null;
  }

  /**
   * Reads save slot paramInt in exactly the order saveGame writes it; a change to one must be
   * mirrored in the other, or every later field shifts. Throws if the store or record is missing.
   * currentDate and calendar must already exist. The arrays filled in place must already have the
   * lengths used when saving, because the save holds no lengths for them.
   */
  public static final void loadGame(int paramInt)
    throws Exception
  {
    RecordStore localRecordStore;
    byte[] arrayOfByte = (localRecordStore = RecordStore.openRecordStore(new StringBuffer().append("NYNights").append(paramInt).toString(), false)).getRecord(1);
    DataInputStream localDataInputStream;
    deadline = (localDataInputStream = new DataInputStream(new ByteArrayInputStream(arrayOfByte))).readLong();
    // The saved deadline also sets the shared date and calendar.
    currentDate.setTime(deadline);
    calendar.setTime(currentDate);
    gameOver = localDataInputStream.readBoolean();
    autosaveOn = localDataInputStream.readBoolean();
    currentPage = localDataInputStream.readInt();
    mapWidth = localDataInputStream.readByte();
    difficultyLevel = localDataInputStream.readByte();
    attempts = localDataInputStream.readByte();
    chapter = localDataInputStream.readByte();
    activeSlot2 = localDataInputStream.readByte();
    charmLevel = localDataInputStream.readByte();
    mood = localDataInputStream.readByte();
    hasSeenIntro = localDataInputStream.readBoolean();
    doorOpen = localDataInputStream.readBoolean();
    hasContinue = localDataInputStream.readBoolean();
    localDataInputStream.read(flags);
    for (int i = 0; i < categoryNames.length; i++)
      categoryNames[i] = localDataInputStream.readUTF();
    // itemChoices and extraSlots are replaced by new 3-byte arrays before reading, so their saved
    // length is fixed at 3.
    GameData.itemChoices = new byte[3];
    localDataInputStream.read(GameData.itemChoices);
    GameData.itemStatValues = new int[3];
    GameData.itemBonusValues = new int[4];
    GameData.extraSlots = new byte[3];
    localDataInputStream.read(GameData.extraSlots);
    GameData.progress = localDataInputStream.readInt();
    GameData.itemSet = localDataInputStream.readInt();
    GameData.playerName = localDataInputStream.readUTF();
    // Stat and bonus values are not stored. They are looked up again from itemStats and
    // itemBonuses using the loaded item set and the three choices, which must be valid indices
    // into those tables. The fourth bonus is a fixed constant.
    GameData.itemStatValues = new int[] { itemStats[GameData.itemSet][0][GameData.itemChoices[0]], itemStats[GameData.itemSet][1][GameData.itemChoices[1]], itemStats[GameData.itemSet][2][GameData.itemChoices[2]] };
    GameData.itemBonusValues = new int[] { itemBonuses[GameData.itemSet][0][GameData.itemChoices[0]], itemBonuses[GameData.itemSet][1][GameData.itemChoices[1]], itemBonuses[GameData.itemSet][2][GameData.itemChoices[2]], 5251484 };
    GameData.startTime = localDataInputStream.readLong();
    GameData.playTime = localDataInputStream.readLong();
    readShortArray(localDataInputStream, barValues);
    readShortArray(localDataInputStream, itemValues);
    score2 = localDataInputStream.readShort();
    localDataInputStream.read(flags2);
    localDataInputStream.read(hpValues);
    localDataInputStream.read(cooldowns);
    localDataInputStream.read(flagValues);
    localDataInputStream.read(fileBuffer);
    for (int i = 0; i < boardCells.length; i++)
      localDataInputStream.read(boardCells[i]);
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
    bonusCount = localDataInputStream.readInt();
    readShortArray(localDataInputStream, pendingCodes);
    readShortArray(localDataInputStream, pendingArgs);
    for (int i = 0; i < pendingData.length; i++)
      pendingData[i] = readNullableShortArray(localDataInputStream);
    pendingSize = localDataInputStream.readInt();
    localRecordStore.closeRecordStore();
  }

  /**
   * Writes the whole game state to save slot paramInt as one record in a newly created store.
   */
  public static final void saveGame(int paramInt)
    throws Exception
  {
    int i;
    /* Delete the slot until no store with that name is left. */
    do
    {
      i = 0;
      try
      {
        RecordStore.deleteRecordStore(new StringBuffer().append("NYNights").append(paramInt).toString());
        i = 1;
      }
      catch (Exception localException)
      {
      }
    }
    while (i != 0);
    // The store is recreated empty, so the record added below gets id 1, which is the id loadGame
    // reads.
    RecordStore localRecordStore = RecordStore.openRecordStore(new StringBuffer().append("NYNights").append(paramInt).toString(), true);
    // 3000 is only the starting capacity; the buffer grows as needed.
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream(3000);
    DataOutputStream localDataOutputStream;
    (localDataOutputStream = new DataOutputStream(localByteArrayOutputStream)).writeLong(deadline);
    localDataOutputStream.writeBoolean(gameOver);
    localDataOutputStream.writeBoolean(autosaveOn);
    localDataOutputStream.writeInt(activeIndex);
    localDataOutputStream.writeByte(mapWidth);
    localDataOutputStream.writeByte(difficultyLevel);
    localDataOutputStream.writeByte(attempts);
    localDataOutputStream.writeByte(chapter);
    localDataOutputStream.writeByte(activeSlot2);
    localDataOutputStream.writeByte(charmLevel);
    localDataOutputStream.writeByte(mood);
    localDataOutputStream.writeBoolean(hasSeenIntro);
    localDataOutputStream.writeBoolean(doorOpen);
    localDataOutputStream.writeBoolean(hasContinue);
    localDataOutputStream.write(flags);
    // Each name is written with writeUTF, so every entry must be non-null.
    for (int j = 0; j < categoryNames.length; j++)
      localDataOutputStream.writeUTF(categoryNames[j]);
    localDataOutputStream.write(GameData.itemChoices);
    localDataOutputStream.write(GameData.extraSlots);
    localDataOutputStream.writeInt(GameData.progress);
    localDataOutputStream.writeInt(GameData.itemSet);
    localDataOutputStream.writeUTF(GameData.playerName);
    localDataOutputStream.writeLong(GameData.startTime);
    localDataOutputStream.writeLong(GameData.playTime);
    writeShortArray(localDataOutputStream, barValues);
    writeShortArray(localDataOutputStream, itemValues);
    localDataOutputStream.writeShort(score2);
    localDataOutputStream.write(flags2);
    localDataOutputStream.write(hpValues);
    localDataOutputStream.write(cooldowns);
    localDataOutputStream.write(flagValues);
    localDataOutputStream.write(fileBuffer);
    for (int j = 0; j < boardCells.length; j++)
      localDataOutputStream.write(boardCells[j]);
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
    localDataOutputStream.writeInt(bonusCount);
    writeShortArray(localDataOutputStream, pendingCodes);
    writeShortArray(localDataOutputStream, pendingArgs);
    for (int j = 0; j < pendingData.length; j++)
      writeNullableShortArray(localDataOutputStream, pendingData[j]);
    localDataOutputStream.writeInt(pendingSize);
    byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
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
      DataInputStream localDataInputStream;
      musicOn = (localDataInputStream = new DataInputStream(new ByteArrayInputStream(arrayOfByte))).readBoolean();
      gameStarted = localDataInputStream.readBoolean();
      localRecordStore.closeRecordStore();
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
  private static final Object getCachedObject(int paramInt)
  {
    return resourceCache[paramInt];
  }

  /**
   * Casts the slot to byte[]. A slot holding a type-3 byte[][] throws ClassCastException, and an
   * unloaded slot gives null.
   */
  public static final byte[] getCachedBytes(int paramInt)
  {
    return (byte[])resourceCache[paramInt];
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
  public static final void lockResource(int paramInt)
  {
    // Acts only when the slot is not already wanted, so repeated locks count once.
    if (((resourceFlags[paramInt] & 1) != 0 ? 0 : 1) != 0)
    {
      resourceFlags[paramInt] |= 1;
      // An unloaded slot becomes a pending load. A slot that is still loaded had a pending unload
      // from an earlier unlock, and that unload is cancelled. i only holds the discarded result.
      int i = (resourceFlags[paramInt] & 2) == 0 ? pendingLoads++ : pendingUnloads--;
      // Phase 2 marks that the counts changed since the last reclaim; the phase is left alone
      // while a reclaim is running.
      if (loadPhase == 1)
        loadPhase = 2;
      i = 0;
    }
  }

  public static final void unlockResource(int paramInt)
  {
    // Acts only on a wanted slot. A loaded slot becomes a pending unload, and an unloaded one
    // cancels its pending load. The cached object stays until reclaimResources runs, so relocking
    // before then reuses it.
    if (((resourceFlags[paramInt] & 1) == 0 ? 0 : 1) != 0)
    {
      resourceFlags[paramInt] &= -2;
      int i = (resourceFlags[paramInt] & 2) != 0 ? pendingUnloads++ : pendingLoads--;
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
    int n = 0;
    if (pendingLoads > 0)
      try
      {
        // The file holds one entry per slot in slot order, so n is both the entry index and the
        // slot index. The loop ends once no loads are pending, so entries after the last wanted
        // one are never read.
        DataInputStream localDataInputStream = new DataInputStream(new Object().getClass().getResourceAsStream("/0"));
        while (pendingLoads > 0)
        {
          // Each entry starts with its size i1, which covers a type byte and the payload.
          int i1 = readVarInt(localDataInputStream);
          // Wanted but not loaded. Wanted slots that are already loaded go to the skip branch.
          if ((resourceFlags[n] & 0x3) == 1)
          {
            int i2 = i1;
            int k = localDataInputStream.readUnsignedByte();
            // The payload size leaves out the type byte read above.
            i2--;
            switch (k)
            {
            // Type 3 is a list: a count, then each item as a length followed by its bytes, kept as
            // a byte[][].
            case 3:
            {
              byte[][] arrayOfByte = new byte[readVarInt(localDataInputStream)][];
              for (int m = 0; m < arrayOfByte.length; m++)
              {
                byte[] arrayOfByte1 = new byte[readVarInt(localDataInputStream)];
                int i4;
                // read may return fewer bytes than asked for, so it loops until the buffer is full
                // or the stream ends.
                for (int i3 = 0; i3 < arrayOfByte1.length
                    && (i4 = localDataInputStream.read(arrayOfByte1, i3, arrayOfByte1.length - i3)) != -1; i3 += i4)
                {
                }
                arrayOfByte[m] = arrayOfByte1;
              }
              resourceCache[n] = arrayOfByte;
              break;
            }
            default:
            {
              byte[] arrayOfByte2 = new byte[i2];
              int i4;
              for (int i3 = 0; i3 < arrayOfByte2.length
                  && (i4 = localDataInputStream.read(arrayOfByte2, i3, arrayOfByte2.length - i3)) != -1; i3 += i4)
              {
              }
              resourceCache[n] = arrayOfByte2;
              break;
            }
            }
            // Sets bit 2 (loaded) and bit 4; bit 1 is still set from the lock.
            resourceFlags[n] |= 6;
            pendingLoads--;
            // Collects and yields after each entry, so loading shares time with other threads.
            System.gc();
            Thread.yield();
          }
          else
          {
            // skip may pass fewer bytes than asked for, so it repeats until the whole i1 bytes of
            // the entry are passed.
            int i3 = 0;
            while (i3 < i1)
            {
              int i4;
              if ((i4 = (int)localDataInputStream.skip(i1 - i3)) < 0)
                continue;
              i3 += i4;
            }
          }
          n++;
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
}
