/*
 * Keeps the game's shared static state and saves it to, and loads it from, a single record of the
 * "NYNights" record store. It also expands %-codes in text and manages a resource cache filled
 * from numbered resource files. saveGame writes fields in a fixed order, and loadGame reads them
 * back in that same order. Flag arrays are packed into bit bytes, and nullable short arrays carry
 * a length prefix. Cache entries are marked with acquire and release, and reloadCache then frees
 * and loads them in one pass over the files, with cacheState tracking its progress.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

final public class GameUtil extends Canvas implements Runnable, CommandListener
{
	public static int counter;
	volatile private boolean running;
	public static Random random = new Random();
	public static byte[] levelTable = {0,3,4,5};
	public static String[] labels;
	public static String[] itemNames = new String[9];
	public static int mapLayers[][][], frames[][][];
	public static String[] dayNames;
	private static byte[] indexMap;
	private static String[] hintTexts;
	public static byte[] blob;
	private static String[] hints;
	private static String[] bonusNames;
	private static Animation backdrop;
	private static String[] menuItems;
	public static byte[] slotUseCounts;
	public static short[] shortTable;
	public static byte currentLevel;
	public static byte difficulty;
	/**
	 * Eight entries, so saves pack them into one byte with bit i for entry i.
	 */
	private static byte[] slotsDiscovered = new byte[8];
	private static boolean headerDirty;
	private static boolean taggedOnly;
	private static String editValue;
	public static boolean hintsOn;
	public static boolean alarmSet;
	public int dirtyCounter;
	public static int currentLevel2;
	private static Stack stateStack = new Stack();
	/**
	 * Nine rows of 38 bytes, written raw to the save and read back row by row.
	 */
	private static byte[][] actionUseCounts = new byte[9][38];
	public static Font font;
	public static Hero[] sortedUnits;
	public static Animation[] sprites;
	public static int coins;
	public static Calendar calendar;
	public static Date date;
	public static long baseTime;
	private static short[][] taskQueue;
	private static long[] taskDueTimes;
	/**
	 * Used as the number of taskDueTimes and taskQueue entries that are saved and loaded.
	 */
	private static int taskCount;
	private static byte[] goalReached;
	private static short[] stats;
	private static short[] peakStats;
	private static short balance;
	private static byte multiplier;
	private static byte maxLevel2;
	private static byte[] blocked;
	private static byte[] slotProgress;
	private static byte[] bufV;
	private static byte[] slotActionsQueued;
	public static short[] queueKinds;
	public static short[] queueCodes;
	public static short[][] queuedActionArgs;
	public static int queuedActionCount;
	public static byte activeIndex;
	public static byte missCount;
	public static byte phaseCount;
	private static boolean hasSave;
	private static boolean canSave;
	public static short[][] entries;
	public static short[][] cells;
	public static long[] cellTimes;
	public static int entryCount;
	public static RecordStore recordStore;

	/**
	 * Counts the first entryCount rows of cells whose column 0 is 0.
	 */
	final public static int countLocked()
	{
		int n = 0;
		for (int i = 0; i < entryCount; i++)
			if (cells[i][0] == 0)
				n++;
		return n;
	}
	/**
	 * Treats -1 in column 3 as empty and counts every other row among the first entryCount.
	 */
	final public static int countAssigned()
	{
		int n = 0;
		for (int i = 0; i < entryCount; i++)
			if (cells[i][3] != -1)
				n++;
		return n;
	}
	/**
	 * Column 3 must hold a valid index into goalReached, because -1 would throw. When goalReached
	 * gives 1 or 2, column 0 becomes 2, and any other value leaves the row unchanged.
	 */
	final public static void markResolved(int i)
	{
		switch (goalReached[cells[i][3]])
		{
		case 1: // '\001'
			cells[i][0] = 2;
			return;

		case 2: // '\002'
			cells[i][0] = 2;
			break;

		default:
			break;
		}
	}

	// Expands the %-codes of a text; codes that take a value read it from args, starting at argStart
	public static final String formatText(String text, int index, short[] args, int argStart)
	{
		StringBuffer buffer = new StringBuffer();
		int start = 0;
		int arg = argStart;
		// Literal text between codes is copied in runs from start to pos. A '%' as the last
		// character would make the following charAt throw.
		for (int pos = 0; pos < text.length(); pos++)
		{
			if (text.charAt(pos) == '%')
			{
				buffer.append(text.substring(start, pos));
				pos++;
				char code = text.charAt(pos);
				switch (code)
				{
				case '-':
					buffer.append("------------");
					break;

				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
					// Subtracting 48 maps '1'..'8' to itemNames[1..8], so this path never uses
					// slot 0.
					buffer.append(itemNames[code - 48]);
					break;

				case 'D':
					buffer.append(dayNames[args[arg++]]);
					break;

				case 'G':
					buffer.append("''");
					break;

				case 'L':
					{
						int id;
						// Picks one of four text ids from the argument, for example 2 or 5 give
						// 524384, and values not listed fall to the default. The chosen text is
						// expanded with no args, so it must not use argument codes.
						switch (args[arg++])
						{
						case 1:
						case 6:
							id = 524383;
							break;

						case 2:
						case 5:
							id = 524384;
							break;

						case 3:
						case 7:
							id = 524385;
							break;

						default:
							id = 524386;
							break;
						}
						buffer.append(formatText(getText(id), 0, null, 0));
						break;
					}

				case 'Q':
					buffer.append(getCachedString(10));
					break;

				case 'b':
					// Uses the index parameter through indexMap rather than an argument.
					buffer.append(hintTexts[indexMap[index]]);
					break;

				case 'c':
					buffer.append(itemNames[index]);
					break;

				case 'd':
					buffer.append(args[arg++]);
					break;

				case 'f':
				case 'g':
				case 'h':
				case 'i':
				case 'j':
					// 'f' is 102, so 'f'..'j' select labels[2..6].
					buffer.append(labels[-100 + code]);
					break;

				case 'l':
					buffer.append(labels[args[arg++]]);
					break;

				case 'm':
					buffer.append(Hero.label);
					break;

				case 'n':
					buffer.append(itemNames[args[arg++]]);
					break;

				case 'o':
				case 'p':
				case 'q':
				case 'r':
					// 'o' is 111, so 'o'..'r' select hintTexts[0..3].
					buffer.append(hintTexts[code - 111]);
					break;

				case 's':
					buffer.append(hintTexts[args[arg++]]);
					break;

				case 't':
					// four shorts make up one long value
					buffer.append(formatTime((args[arg++] & 0xffffL) << 48 | (args[arg++] & 0xffffL) << 32
							| (args[arg++] & 0xffffL) << 16 | args[arg++] & 0xffffL));
					break;

				case 'z':
					buffer.append(getText(args[arg++] == 1 ? 524379 : 524380));
					break;

				// An unknown code is dropped together with its '%'.
				default:
					break;
				}
				// Resumes literal copying after the code character.
				start = pos + 1;
			}
		}
		// Appends whatever follows the last code, or the whole text if there were no codes.
		buffer.append(text.substring(start, text.length()));
		return buffer.toString();
	}

	// Returns the saved time and a flag from the save record, or null when there is none
	public static final long[] readSaveInfo()
	{
		try
		{
			// The store is not created here, so a missing store throws and the method returns
			// null.
			RecordStore store = RecordStore.openRecordStore("NYNights", false);
			if (store.getNumRecords() == 0)
			{
				store.closeRecordStore();
				return null;
			}
			byte[] data = store.getRecord(1);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			long[] info = new long[2];
			info[0] = dis.readLong();
			// readBoolean is true for any nonzero byte, so info[1] is 1 when any of the four
			// packed flags is set.
			info[1] = dis.readBoolean() ? 1L : 0L;
			store.closeRecordStore();
			return info;
		}
		catch (Exception exception)
		{
			return null;
		}
	}

	public static final void loadGame(int i) throws Exception
	{
		try
		{
			// Reads fields in exactly the order saveGame writes them, and any change to one method
			// must be mirrored in the other.
			recordStore = RecordStore.openRecordStore("NYNights", false);
			byte[] data = recordStore.getRecord(1);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			baseTime = dis.readLong();
			// date and calendar must already exist before loading.
			date.setTime(baseTime);
			calendar.setTime(date);
			// Bit 0 sets canSave, bit 1 alarmSet, bit 2 hintsOn and bit 3 hasSave.
			int j = dis.readByte();
			canSave = (j & 1) != 0;
			alarmSet = (j & 2) != 0;
			hintsOn = (j & 4) != 0;
			hasSave = (j & 8) != 0;
			currentLevel2 = dis.readByte();
			multiplier = dis.readByte();
			maxLevel2 = dis.readByte();
			currentLevel = dis.readByte();
			difficulty = dis.readByte();
			activeIndex = dis.readByte();
			missCount = dis.readByte();
			phaseCount = dis.readByte();
			j = dis.readByte();
			for (int i1 = 0; i1 < slotsDiscovered.length; i1++)
				slotsDiscovered[i1] = (j & 1 << i1) != 0 ? (byte)1 : 0;

			Hero.cacheBytes = new byte[3];
			dis.read(Hero.cacheBytes);
			Hero.spriteIds = new int[3];
			Hero.paletteIds = new int[5];
			Hero.paletteData = new byte[3];
			dis.read(Hero.paletteData);
			Hero.baseIndex = dis.readInt();
			// Each cached byte indexes the third level of mapLayers and frames for row
			// Hero.fallbackValue, so those tables must be loaded first.
			Hero.spriteIds = new int[] {
				mapLayers[Hero.fallbackValue][0][Hero.cacheBytes[0]], mapLayers[Hero.fallbackValue][1][Hero.cacheBytes[1]], mapLayers[Hero.fallbackValue][2][Hero.cacheBytes[2]]
			};
			Hero.paletteIds = new int[] {
				frames[Hero.fallbackValue][0][Hero.cacheBytes[0]], frames[Hero.fallbackValue][1][Hero.cacheBytes[1]], frames[Hero.fallbackValue][2][Hero.cacheBytes[2]], 0x200A64
			};
			Hero.lastTickA = dis.readLong();
			Hero.lastTickB = dis.readLong();
			readShorts(dis, stats);
			readShorts(dis, peakStats);
			balance = dis.readShort();
			j = dis.readByte();
			for (int j1 = 0; j1 < blocked.length; j1++)
				blocked[j1] = (j & 1 << j1) != 0 ? (byte)1 : 0;

			// These arrays, like slotUseCounts and goalReached, must already be allocated at their
			// saved lengths, because read only fills the existing space.
			dis.read(slotProgress);
			dis.read(bufV);
			j = dis.readByte();
			// slotActionsQueued element k1 comes from bit k1-1, and element 0 is never stored.
			for (int k1 = 1; k1 < slotActionsQueued.length; k1++)
				slotActionsQueued[k1] = (j & 1 << k1 - 1) != 0 ? (byte)1 : 0;

			dis.read(slotUseCounts);
			for (int l1 = 0; l1 < actionUseCounts.length; l1++)
				dis.read(actionUseCounts[l1]);

			taskCount = dis.readInt();
			for (int i2 = 0; i2 < taskCount; i2++)
				taskDueTimes[i2] = dis.readLong();

			for (int j2 = 0; j2 < taskCount; j2++)
				taskQueue[j2] = readNullableShorts(dis);

			dis.read(goalReached);
			entryCount = dis.readInt();
			// entries, cells and cellTimes must each have room for entryCount rows, and each cells
			// row already needs its saved length.
			for (int k2 = 0; k2 < entryCount; k2++)
				entries[k2] = readNullableShorts(dis);

			for (int l2 = 0; l2 < entryCount; l2++)
				readShorts(dis, cells[l2]);

			for (int i3 = 0; i3 < entryCount; i3++)
				cellTimes[i3] = dis.readLong();

			queuedActionCount = dis.readInt();
			for (int j3 = 0; j3 < queuedActionCount; j3++)
				queueKinds[j3] = dis.readShort();

			for (int k3 = 0; k3 < queuedActionCount; k3++)
				queueCodes[k3] = dis.readShort();

			for (int l3 = 0; l3 < queuedActionCount; l3++)
				queuedActionArgs[l3] = readNullableShorts(dis);

			System.gc();
		}
		catch (Exception excaption) { }
		try
		{
			recordStore.closeRecordStore();
		}
		catch (Exception excaption1) { }
		clearState();
		Hero.fallbackValue = 0;
		// 0x40000 means string table 4, entry 0, so table 4 is acquired and loaded, read, then
		// released, and the second reloadCache frees it.
		acquire(4);
		reloadCache();
		Hero.label = getCachedString(0x40000);
		release(4);
		reloadCache();
	}

	public static final void saveGame(int i) throws Exception
	{
		byte b0 = 0;
		try
		{
			System.out.println("[Save Game]");
			try
			{
				// Creates the store on the first save.
				recordStore = RecordStore.openRecordStore("NYNights", true);
			
			}
			catch (Exception excaption) { }
			ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeLong(baseTime);
			// Uses the same bit layout that loadGame unpacks.
			if (canSave)
				b0 = 1;
			if (alarmSet)
				b0 |= 2;
			if (hintsOn)
				b0 |= 4;
			if (hasSave)
				b0 |= 8;
			dos.writeByte(b0);
			dos.writeByte((byte)coins);
			dos.writeByte(multiplier);
			dos.writeByte(maxLevel2);
			dos.writeByte(currentLevel);
			dos.writeByte(difficulty);
			dos.writeByte(activeIndex);
			dos.writeByte(missCount);
			dos.writeByte(phaseCount);
			int j = 0;
			// Bits are ORed into j, and the byte cast keeps all eight bits because slotsDiscovered
			// has eight entries.
			for (int i1 = 0; i1 < slotsDiscovered.length; i1++)
				if (slotsDiscovered[i1] != 0)
					j = (byte)(j | 1 << i1);

			dos.writeByte((byte)j);
			dos.write(Hero.cacheBytes);
			dos.write(Hero.paletteData);
			dos.writeInt(Hero.baseIndex);
			dos.writeLong(Hero.lastTickA);
			dos.writeLong(Hero.lastTickB);
			writeShorts(dos, stats);
			writeShorts(dos, peakStats);
			dos.writeShort(balance);
			j = 0;
			// blocked must have at most eight entries to fit one byte.
			for (int j1 = 0; j1 < blocked.length; j1++)
				if (blocked[j1] != 0)
					j = (byte)(j | 1 << j1);

			dos.writeByte((byte)j);
			dos.write(slotProgress);
			dos.write(bufV);
			j = 0;
			// Element k1 goes to bit k1-1, mirroring loadGame.
			for (int k1 = 1; k1 < slotActionsQueued.length; k1++)
				if (slotActionsQueued[k1] != 0)
					j = (byte)(j | 1 << k1 - 1);

			dos.writeByte((byte)j);
			dos.write(slotUseCounts);
			for (int l1 = 0; l1 < actionUseCounts.length; l1++)
				dos.write(actionUseCounts[l1]);

			dos.writeInt(taskCount);
			for (int i2 = 0; i2 < taskCount; i2++)
				dos.writeLong(taskDueTimes[i2]);

			for (int j2 = 0; j2 < taskCount; j2++)
				writeNullableShorts(dos, taskQueue[j2]);

			dos.write(goalReached);
			dos.writeInt(entryCount);
			for (int k2 = 0; k2 < entryCount; k2++)
				writeNullableShorts(dos, entries[k2]);

			for (int l2 = 0; l2 < entryCount; l2++)
				writeShorts(dos, cells[l2]);

			for (int i3 = 0; i3 < entryCount; i3++)
				dos.writeLong(cellTimes[i3]);

			dos.writeInt(queuedActionCount);
			for (int j3 = 0; j3 < queuedActionCount; j3++)
				dos.writeShort(queueKinds[j3]);

			for (int k3 = 0; k3 < queuedActionCount; k3++)
				dos.writeShort(queueCodes[k3]);

			for (int l3 = 0; l3 < queuedActionCount; l3++)
				writeNullableShorts(dos, queuedActionArgs[l3]);

			// the record always has a fixed size of 2048 bytes
			byte[] bBuf = bos.toByteArray();
			// If the data exceeds 2048 bytes, arraycopy throws and the whole save is dropped; the
			// exception reaches the caller once the store is closed.
			byte[] cBuf = new byte[2048];
			System.arraycopy(bBuf, 0, cBuf, 0, bBuf.length);
			// The first save adds record 1, and later saves overwrite it.
			if (recordStore.getNumRecords() == 0)
				recordStore.addRecord(cBuf, 0, cBuf.length);
			else
				recordStore.setRecord(1, cBuf, 0, cBuf.length);
		}
		finally
		{
			if(recordStore != null)
				recordStore.closeRecordStore();
		}
	  }

	 public static final void writeShorts(DataOutputStream dos, short[] array) throws Exception
	{
		// Writes array.length shorts with no length prefix, so the reader must know the length.
		for (int i = 0; i < array.length; i++)
			dos.writeShort(array[i]);

	}

	 public static final void readShorts(DataInputStream dis, short[] array) throws Exception
	{
		// Fills the caller's array in place, so its length decides how many shorts are read.
		for (int i = 0; i < array.length; i++)
			array[i] = dis.readShort();

	}

	 public static final void writeNullableShorts(DataOutputStream dos, short[] array) throws Exception
	{
		// A length of -1 marks null, which readNullableShorts turns back into null. A length of 0
		// gives an empty array.
		if (array == null)
		{
			dos.writeInt(-1);
			return;
		} else
		{
			dos.writeInt(array.length);
			writeShorts(dos, array);
			return;
		}
	}

	/**
	 * Mirrors writeNullableShorts by reading the int length and then that many shorts.
	 */
	public static final short[] readNullableShorts(DataInputStream dis) throws Exception
	{
		int i = dis.readInt();
		if (i == -1)
		{
			return null;
		} else
		{
			short[] array = new short[i];
			readShorts(dis, array);
			return array;
		}
	}

	//Resource Cache
	private static Object[] cacheObjects;
	/**
	 * Bit 1 means the entry is wanted, and bit 2 means it is loaded; a load sets 6, which adds bit
	 * 4.
	 */
	private static byte[] cacheFlags;
	private static int[] cacheCounts;
	/**
	 * 1 is idle, 2 means acquire or release changed something, 3 is freeing and 4 is loading.
	 */
	public static int cacheState;

	private static Object getCachedObject(int i){ return cacheObjects[i]; }
	public static final byte[] getCachedBytes(int i){ return (byte[])cacheObjects[i]; }
	// the high 16 bits pick the cached string table, the low 16 bits the string in it
	public static final String getCachedString(int i){ return new String( ((byte[][])cacheObjects[i >>> 16])[i & 0xFFFF] ); }

	// Returns the number of the resource file that holds the given entry
	private static int findBlockIndex(int index)
	{
		// Subtracts each file's entry count until the remainder goes negative. For index 4: 4-1=3,
		// 3-1=2, then 2-3=-1, which gives file 2 holding entries 2..4.
		int block = -1;
		do block++;
		while (((index -= cacheCounts[block]) >= 0));
		return block;
	}
	
	// Reads a variable-length integer, 7 bits per byte, high bit set on all but the last byte
	private static int readVarInt(DataInputStream dis)
	{
		// Bytes 0x81 0x05 give (1<<7)|5 = 133. A read error returns the value built so far.
		int result = 0;
		
		try{
			do {
				byte currentByte = dis.readByte();
				result = (result << 7) | (currentByte & 127);   
				if (currentByte >= 0) break;
			} while (true);   
			}
		catch (Exception e) { }
	  return result;
	}

	public static final void initCache()
	{
		cacheState = 1;
		// 23 is the sum of the nine per-file counts below.
		cacheObjects = new Object[23];
		cacheFlags = new byte[23];
		// 0..8: entries per resource file, 9..17: entries waiting to be loaded, 18..26: entries waiting to be freed
		cacheCounts = new int[27];
		cacheCounts[0] = 1; cacheCounts[1] = 1; cacheCounts[2] = 3; cacheCounts[3] = 1; cacheCounts[4] = 1; cacheCounts[5] = 1; cacheCounts[6] = 1; cacheCounts[7] = 1; cacheCounts[8] = 13;
	}
	public static final void acquire(int i)
	{
		// Does nothing when the entry is already wanted. Otherwise a loaded entry cancels its
		// pending free, and an unloaded one is counted for loading.
		if ((cacheFlags[i] & 1) == 0)
		{ 
			cacheFlags[i] |= 1;
			int j = findBlockIndex(i);
			if ((cacheFlags[i] & 2) == 0)
			{
				cacheCounts[j + 9]++;
			} else
			{
				cacheCounts[j + 18]--;
			}
			if (cacheState == 1)
				cacheState = 2;
		}
	}
	public static final void release(int i)
	{
		// Does nothing when the entry is not wanted. Otherwise a loaded entry is queued for
		// freeing, and an unloaded one cancels its pending load.
		if ((cacheFlags[i] & 1) != 0)
		{ 
			cacheFlags[i] &= -2;
			int j = findBlockIndex(i);
			if ((cacheFlags[i] & 2) != 0)
			{
				cacheCounts[j + 18]++;
			} else
			{
				cacheCounts[j + 9]--;
			}
			if (cacheState == 1)
				cacheState = 2;
		}
	}
	// Frees the released entries, then loads the acquired ones from the resource files
	public static final void reloadCache()
	{
		cacheState = 3;
		int i1 = 0;
		// i1 walks global entry numbers in file order, and j counts the entries left in the
		// current file so the remainder can be skipped.
		for (int i = 0; i < 9; i++)
		{
			int j = cacheCounts[i];
			while (cacheCounts[i + 18] > 0)
			{
				// Bits 1 and 2 as 2 mean the entry is loaded but no longer wanted.
				if ((cacheFlags[i1] & 3) == 2)
				{
					cacheObjects[i1] = null;
					cacheFlags[i1] &= -3;
					cacheCounts[i + 18]--;
				}
				i1++;
				j--;
			}
			
			i1 += j;
		}
		System.gc();
		cacheState = 4;
		i1 = 0;
		// The second pass loads entries that are wanted and not yet loaded.
		for (int i = 0; i < 9; i++)
		{
			int j = cacheCounts[i];
			if (cacheCounts[i + 9] > 0)
				try{ DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream("/" + String.valueOf(i)));
					while (cacheCounts[i + 9] > 0)
					{
						// Every entry is prefixed by its byte length as a varint.
						int k = readVarInt(dis);
						// Entries that are not waiting to load are skipped over by their length.
						if ((cacheFlags[i1] & 3) != 1)
						{
							for (int l = 0; l < k;)
							{
								int j1;
								// A negative skip result retries without advancing.
								if ((j1 = (int)dis.skip(k - l)) < 0)
									continue;
								l += j1;
							}
						} else
						{
							int l = k;
							int j1;
							// The first byte gives the kind. Kind 3 is an array of length-prefixed
							// byte arrays, the form getCachedString reads.
							switch (dis.readUnsignedByte())
							{
							case 3:
								byte[][] twodimbyteArray = new byte[readVarInt(dis)][];
								for (int k1 = 0; k1 < twodimbyteArray.length; k1++)
								{
									byte[] bArray = new byte[readVarInt(dis)];
									for (int j2 = 0; j2 < bArray.length;)
									{
										if ((j1 = dis.read(bArray, j2, bArray.length - j2)) == -1)
											break;
										j2 += j1;
									}

									twodimbyteArray[k1] = bArray;
								}

								cacheObjects[i1] = twodimbyteArray;
								break;

							default:
								// Other kinds keep the remaining k-1 bytes raw, after the kind
								// byte.
								byte[] bArray2 = new byte[--l];
								for (int k2 = 0; k2 < bArray2.length;)
								{
									if ((j1 = dis.read(bArray2, k2, bArray2.length - k2)) == -1)
										break;
									k2 += j1;
								}

								cacheObjects[i1] = bArray2;
								break;
							}
							// Setting bit 2 marks the entry as loaded so later passes do not load
							// it again.
							cacheFlags[i1] |= 6;
							cacheCounts[i + 9]--;
							System.gc();
							Thread.yield();
						}
						i1++;
						j--;
					}
					dis.close();
					System.gc();
				}
				catch (Exception excaption) { }
			
			// Moves i1 past entries not visited once the file's pending loads are done.
			i1 += j;
		}

		// Returns to idle when both passes finish.
		cacheState = 1;
	}
}
