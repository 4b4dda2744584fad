/*
 * A MIDP Canvas that runs a stack of screens, each a handler called with a phase: 0 updates from
 * input, 1 paints, 2 opens and allocates, 3 closes and frees, and 4 asks the options menu to
 * repaint. Screen ids sit in screenStack with screenDepth as the top level; a handler reacts to
 * input only when it is on top, and the message reader forwards its update to the level below. The
 * handlers share static state such as selection, lastDrawnIndex, needsRedraw and the message
 * tables entryRecords, entryStates and entryDates. They paint through gameSystem, doing a full
 * repaint when needsRedraw is set and small updates otherwise. The game loop advances an in-game
 * clock and fires time-of-day events, while the loading screen builds a map one step per tick
 * before closing itself.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable
{
	private static String[] languageCodes = {"EN", "BG", "HR", "CS", "DE", "EL", "HE", "HU", "RO", "SR", "SK", "SL", "TR"};
	private static String[] textFilePrefixes = {"Basics_", "Bio_", "CharacterInfo_", "Credits", "Help_", "LocationInfo_",
			"MiniGame_Instructions_", "NewGame_", "SmsMessageTemplates_", "TextMapping_"};
	private static boolean musicOn;
	private static boolean gameStarted;
	/**
	 * Key bits from the previous tick; the handlers test nesPressedKeys & ~nesPreviousKeys so a
	 * held key counts only on the tick it goes down.
	 */
	public static int nesPreviousKeys;
	public static int nesPressedKeys;
	public static int lastKeyCode;
	public static int keyHoldTime;
	public static int tickCount;
	private static StringBuffer textBuffer;
	private static String[] textLines;
	public Image offscreenImage;
	public volatile boolean running;
	/**
	 * Time elapsed since the last tick; subtracted each update from countdown, blinkTimer,
	 * blinkDuration and actionTimer.
	 */
	public static int frameDelta = 0;
	public static boolean suspended = false;
	public static boolean pauseRequested = false;
	private Graphics gameSystem;
	private static int defaultDelay = 2000;
	/**
	 * Screen ids by nesting level; handlers get their level and act on input only when it equals
	 * screenDepth, and some read screenStack[screenDepth - 1] to learn which screen lies below.
	 */
	private static int[] screenStack = new int[8];
	private static int screenDepth = 0;
	public static byte[] rankThresholds = {0, 30, 65, 125};
	public static byte[] rankMinValues = {0, 0, 1, 2};
	public static byte[] rankMaxValues = {0, 3, 4, 5};
	public static String[] categoryNames = new String[9];
	public static String[] loadedTexts;
	public static byte[][] dataBlocks;
	private static String[] messageTexts;
	private static String[] optionTexts;
	public static long actionTimer;
	private static int selection;
	public static boolean resumeFlag;
	public static String[] buttonLabels;
	/**
	 * Set on open, close and state changes to ask phase 1 for a full repaint; cleared after it so
	 * later frames only touch what changed.
	 */
	private static boolean needsRedraw;
	private static int resourceCount;
	private static String currentText;
	private static int scrollOffset;
	private static int scrollLimit;
	private static int tickCounter;
	private static String[] wrappedLines;
	private static int spriteCount;
	private static int encounteredEntries;
	private static SpriteAnimation currentScene;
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
	public Image backgroundImage2;
	public SpriteAnimation backWidget;
	private static SpriteAnimation topInfo;
	private static SpriteAnimation bannerWidget;
	/**
	 * While true the clock in handleGameLoop stops; set when a timed event fires.
	 */
	private static boolean active2;
	private static boolean introActive;
	private static boolean blinkActive;
	private static SpriteAnimation canvasWidget;
	private static int blinkTimer;
	private static int blinkDuration;
	public static int eventDelay;
	private static boolean encounterTriggered;
	private static boolean blinkVisible;
	public static boolean resultPositive;
	public static boolean doorOpen;
	public static boolean hasSeenIntro;
	public static boolean overlayShown;
	public static boolean finishRequested;
	public int timeOfDayMinutes;
	public int clipX2;
	public int clipY2;
	public int clipWidth2;
	public int clipHeight2;
	/**
	 * Time left until the next game minute; refilled by 3000 / difficultyLevel, so level 1 gives
	 * 3000 per minute and level 6 gives 500.
	 */
	public int countdown;
	public static int currentPage;
	public static int introFrame;
	public static int introState;
	public static int tileX;
	public static int tileY;
	private static int menuSavedCursor = 0;
	private static int lastDrawnIndex;
	public static SpriteAnimation headerIcons;
	public static boolean gameEnded;
	private static boolean autoPlay = false;
	public static boolean dismissed;
	public static SpriteAnimation[] actors2;
	public static int baseX;
	public static int baseY;
	public static int activeIndex;
	private static SpriteAnimation font;
	private static SpriteAnimation smallFont;
	private static short[] barValues;
	/**
	 * Kept in 1..6 by the options menu; it divides the minute length in handleGameLoop, so it must
	 * not be 0.
	 */
	private static byte difficultyLevel;
	/**
	 * Per message: [0] text id, [1] category, which indexes categoryNames and picks a header
	 * frame, and from [2] on the values passed to formatMessage.
	 */
	public static short[][] entryRecords;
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
			if(level == screenDepth)
			{
				if((nesPressedKeys & ~nesPreviousKeys & 0x100100) != 0)
				{
					selectedEntry = (selectedEntry + 1 < visibleEntries) ? (selectedEntry + 1) : 0;
					queueAction(28, true);
					return;
				}
				if((nesPressedKeys & ~nesPreviousKeys & 0x20004) != 0)
				{
					selectedEntry = (selectedEntry - 1 < 0) ? (visibleEntries - 1) : (selectedEntry - 1);
					queueAction(28, true);
					return;
				}
				if((nesPressedKeys & ~nesPreviousKeys & 0x4000) != 0)
				{
					popScreen(true);
					return;
				}
			}
		}
		else
		if(phase == 1)
		{
			if(level == screenDepth)
			{
				int currentPage2;
				// Crossing a page boundary, two entries per page, forces a full repaint;
				// selectedEntry 3 gives page 1.
				if((currentPage2 = selectedEntry / 2) != pageIndex2)
				{
					showHeaderLabel();
					pageIndex2 = currentPage2;
					needsRedraw = true;
				}

				if(needsRedraw)
				{
					showHeaderLabel();
					int unusedOffset = 0;
					int yOff = 60;
					int half;
					// number of pages, rounded up
					int pageCount = (half = visibleEntries / 2) + (half * 2 < visibleEntries ? 1 : 0);
					int first;
					// Only rows first to end-1 of the current page are drawn: with visibleEntries
					// 5 and page 2, first is 4 and end is min(6, 5) = 5, so one box appears;
					// pageCount is then 2 + 1 = 3.
					int end = Math.min((first = currentPage2 * 2) + 2, visibleEntries);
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

						gameSystem.setColor(0x336699);
						gameSystem.drawRect(17, yOff + 4, 15, 14);

						// unread
						if(entryStates[row][0] == 2)
							currentScene.paintFrame(gameSystem, 3, 13, yOff + 4, 0);

						gameSystem.setColor(i == selectedEntry ? 0xF99F02 : 0xFFFFFF);
						gameSystem.drawRect(35, yOff, 190, 99);

						// the preview starts after the marker text
						String marker = getLabel(11L);
						String text;
						int markerPos;
						// The preview starts one character past the end of the marker label; if
						// the marker is not in the text the box stays empty.
						if((markerPos = (text = formatMessage(getStringById(entryRecords[row][0]), entryRecords[row][1], entryRecords[row], 2)).indexOf(marker)) != -1)
						{
							int start = markerPos + (marker.length() + 1);
							font.layoutWrappedText(gameSystem, text, start, text.length(), 37, yOff, 182, 100, 9, 0);
						}

						// Frame 58 is drawn on every page but the last and frame 59 on every page
						// but the first; with pageCount 3, page index 2 gives (2 + 1) % 3 = 0 and
						// skips 58.
						if((currentPage2 + 1) % pageCount != 0)
							topInfo.paintFrame(gameSystem, 58, 78, 291, 0);

						if(currentPage2 + 1 != 1)
						{
							topInfo.paintFrame(gameSystem, 59, 162, 291, 0);
						}
						i++;
						yOff += 100;
					}

					// The page counter needs at least one page; with no entries the label 7 text
					// is centered instead.
					if(pageCount > 0)
					{
						font.drawText(gameSystem, getLabel(2L) + " " + (currentPage2 + 1) + "/" + pageCount, 120, 288, 0, 1);
					}
					else
					if(visibleEntries == 0)
					{
						font.drawText(gameSystem, getLabel(7L), 120, 160, 0, 1);
					}
					headerIcons.paintFrame(gameSystem, 1, 23, 54, 0);
					drawOptions(font, 1, -1);
					needsRedraw = false;
					return;
				}

				// Cheap path between full repaints: only two outlines change, white on the old
				// slot and orange on the new; y = 50 + slot * 100 + 10 matches the yOff of 60 and
				// 160 used by the full draw.
				if(selectedEntry != lastDrawnIndex && visibleEntries > 0)
				{
					gameSystem.setColor(0xFFFFFF);
					gameSystem.drawRect(35, 50 + lastDrawnIndex * 100 + 10, 190, 99);
					gameSystem.setColor(0xF99F02);
					gameSystem.drawRect(35, 50 + (selectedEntry % 2) * 100 + 10, 190, 99);
					lastDrawnIndex = selectedEntry % 2;
					return;
				}
			}
		}
		else
		{
			if(phase == 2)
			{
				// Opening counts active rows and starts on the first row with read state 0,
				// counted from the end: entryCount 6 with row 2 first at state 0 gives
				// selectedEntry 3; if no row has state 0 it stays 0.
				visibleEntries = countActiveRows();
				selectedEntry = 0;
				lastDrawnIndex = 0;

				for(int i = 0; i < entryCount; i++)
				{
					if(entryStates[i][0] == 0)
					{
						selectedEntry = entryCount - 1 - i;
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
		drawHeader(-1, getLabel(4L));
		drawTitle();
	}

///////////////////////////////////////////////////////////////////////////////////////////////
// for letters
///////////////////////////////////////////////////////////////////////////////////////////////

	/**
		Handler for reading one message; some messages ask for an answer A, B, ...
	*/
	private final void handleNameEntry(int phase, int level, int[] params)
	{
		// Phase 0 first forwards the tick to the screen one level down so it keeps updating under
		// this reader; input is read only when the reader is on top.
		if(phase == 0)
		{
			// keep the screen below running
			runScreen(level - 1, screenStack[level - 1], 0, params);
			if(level == screenDepth)
			{
				// Back paging restores the offset saved before the last forward step; at depth 0
				// it only repaints.
				if((nesPressedKeys & ~nesPreviousKeys & 0x20004) != 0)
				{
					if(historyDepth - 1 >= 0)
						currentChar = charHistory[--historyDepth];

					needsRedraw = true;
					return;
				}
				if((nesPressedKeys & ~nesPreviousKeys & 0x100100) != 0)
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
						if((nesPressedKeys & ~nesPreviousKeys & 0x208020) != 0)
						{
							entryStates[editEntryIndex][2] = (short)(charCursor + 0);
							editingChars = false;
							popScreen(true);
							popScreen(true);
							popScreen(true);
							return;
						}
						if((nesPressedKeys & ~nesPreviousKeys & 0x40010) != 0)
						{
							if(--charCursor < 0)
								charCursor = charCount - 1;

							needsRedraw = true;
							return;
						}
						if((nesPressedKeys & ~nesPreviousKeys & 0x80040) != 0)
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
					if((nesPressedKeys & ~nesPreviousKeys & 0x208020) != 0)
					{
						popScreen(true);
						popScreen(true);
						popScreen(true);
						return;
					}
					if((nesPressedKeys & ~nesPreviousKeys & 0x4000) != 0)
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
				showPageHeader();

				gameSystem.setClip(0, 0, 240, 320);
				// The header frame is picked by category: 45 plus the category minus 1.
				topInfo.paintFrame(gameSystem, 45 + entryRecords[editEntryIndex][1] - 1, 20, 46, 0);

				font.drawText(gameSystem, editEntryTitle, 14, 78, 18, 0);
				font.drawText(gameSystem, editEntryDate, 227, 78, 0, 8);

				// leave room for the answer box
				lastHitChar = font.layoutWrappedText(gameSystem, editEntryName, currentChar, editEntryName.length(), 14, 84, 212, 220 - (editingChars ? 20 : 0), 16, 0);

				// The layout result sets the page markers: frame 58 while more text follows, frame
				// 59 when this is not the first page.
				if(lastHitChar != -1)
					topInfo.paintFrame(gameSystem, 58, 120, 290, 0);
				if(currentChar != 0)
					topInfo.paintFrame(gameSystem, 59, 120, 87, 0);

				if(editingChars && lastHitChar == -1)
				{
					// The answer box is centered on x 120 with 16 pixels per letter: charCount 3
					// spans 96 to 144 with columns at 105, 121 and 137, each letter drawn one
					// pixel left of its column and B and D two.
					final int posBoxW = charCount * 16;
					gameSystem.setColor(0x336699);
					gameSystem.drawRect(120 - posBoxW / 2, 268, posBoxW, 18);

					gameSystem.setColor(0xF99F02);

					int j = 0;
					int indexToDraw = 120 - posBoxW / 2 + 9;
					while(j < charCount)
					{
						font.drawText(gameSystem, "" + (char)(65 + j), indexToDraw - 1 - (j != 1 && j != 3 ? 0 : 1), 282, 0, 1);
						// The chosen letter gets a 12 by 16 outline that starts 7 pixels left of
						// its column.
						if(j == charCursor)
							gameSystem.drawRect(indexToDraw - 7, 269, 12, 16);
						j++;
						indexToDraw += 16;
					}
					topInfo.paintFrame(gameSystem, 60, 120 - posBoxW / 2 - 11, 285, 0);
					topInfo.paintFrame(gameSystem, 61, 120 + posBoxW / 2 + 2, 285, 0);
				}

				if(editingChars)
				{
					drawOptions(font, -1, 3);
				}
				else
				{
					drawOptions(font, 1, 2);
				}
				needsRedraw = false;
				return;
			}
		}
		else
		if(phase == 2)
		{
			if(reverseOrder)
			{
				// The message comes from encounteredEntries: an active-row index when reverseOrder
				// is set, otherwise a count back from the end of the table.
				editEntryIndex = findActiveRow(encounteredEntries);
			}
			else
			{
				editEntryIndex = entryCount - 1 - encounteredEntries;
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
			if(level == screenDepth)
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
						if((nesPressedKeys & ~nesPreviousKeys & 0x2c8070) != 0)
						{
							musicOn = !musicOn;
							menuItems[0] = getMusicLabel();
							optionsDirty = true;
							saveRequested = true;
						}
						break;
					case 1:
						if((nesPressedKeys & ~nesPreviousKeys & 0x2c8070) != 0)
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
						if((nesPressedKeys & ~nesPreviousKeys & 0x80040) != 0)
						{
							if(++difficultyLevel >= 7)
								difficultyLevel = 1;

							wasValueChanged = 1;
						}
						else
						if((nesPressedKeys & ~nesPreviousKeys & 0x248030) != 0)
						{
							if(--difficultyLevel < 1)
								difficultyLevel = 6;

							wasValueChanged = 1;
						}

						if(wasValueChanged != 0)
						{
							menuItems[2] = buttonLabels[14] + " X " + difficultyLevel;
							optionsDirty = true;
							saveRequested = true;
						}
						break;
					case 3:
						if((nesPressedKeys & ~nesPreviousKeys & 0x208020) != 0)
						{
							pushScreen(37, new int[]{0});
						}
						break;
					case 4:
						if((nesPressedKeys & ~nesPreviousKeys & 0x208020) != 0)
						{
							pushScreen(18, params);
						}
						break;
					default:
						break;
				}

				// A pending change queues action 27 unless a key from the confirm mask went down
				// this tick.
				if(optionsDirty && (nesPressedKeys & ~nesPreviousKeys & 0x208020) == 0)
				{
					queueAction(27, true);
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
				// Two layouts: over screen 1 the menu is drawn on backgroundImage2, otherwise on a
				// white full screen with a title and a divider line.
				if(screenStack[screenDepth - 1] == 1)
				{
					if(needsRedraw)
					{
						Object backgroundImage2Temp = null;
						gameSystem.drawImage(backgroundImage2, 0, 0, 0);
						SpriteAnimation scroll = smallFont;
						drawMenu(playerName, menuItems, selection, -1, 140, -1, 0, true);
						drawOptions(scroll, 1, 0);
						return;
					}
					// some changes?
					if(menuItems != null && (selection != lastDrawnIndex || optionsDirty))
					{
						// The partial update clears only the list area before redrawing the items.
						gameSystem.setColor(0xFFFFFF);
						gameSystem.fillRect(15, 164, 212, 50);
						drawList(menuItems, selection, false, true);
						lastDrawnIndex = selection;
						optionsDirty = false;
						return;
					}
				}
				else
				{
					if(needsRedraw)
					{
						gameSystem.setClip(0, 0, 240, 320);
						gameSystem.setColor(0xFFFFFF);
						gameSystem.fillRect(0, 0, 240, 320);
						final int n = 0;
						final int n2 = 0;
						final int n3 = 0;
						drawMenuBox("", menuItems, selection, 0, 0, 300, 28, false, 21);
						drawOptions(font, 1, 0);
						font.drawText(gameSystem, playerName, 120, 50, 0, 1);
						gameSystem.setColor(0x336699);
						gameSystem.drawLine(10, 58, 230, 58);
						headerIcons.paintFrame(gameSystem, 3, 23, 54, 0);
						needsRedraw = false;
						// The clip stays on the list area after the full draw, so later partial
						// updates stay inside it.
						gameSystem.setClip(10, 60, 220, 230);
						return;
					}
					// some option changed, need a redraw
					if(menuItems != null)
					{
						gameSystem.setColor(0xFFFFFF);
						gameSystem.fillRect(10, 59, 220, 230);
						drawList(menuItems, selection, false, true);
						font.drawText(gameSystem, playerName, 120, 40, 0, 1);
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
						buttonLabels[14] + " X " + difficultyLevel,
						getLabel(39L),
						buttonLabels[16]
					};
					// the last two entries are left out when opened from screen 1
					if(screenStack[screenDepth - 1] == 1)
					{
						int unusedIndex = 0;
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
			// A pending request pushes screen 13 unless it is already at screenStack[screenDepth],
			// and is cleared either way.
			if(pauseRequested)
			{
				if(screenStack[screenDepth] != 13)
				{
					pushScreen(13, params);
				}
				pauseRequested = false;
				return;
			}
			if(!active2)
			{
				countdown -= frameDelta;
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

				// finishRequested forces a minute before countdown expires; the refill is added,
				// not assigned, so overshoot carries: countdown -40 at level 3 becomes 960.
				if(countdown < 0 || finishRequested)
				{
					countdown += 3000 / difficultyLevel;

					// add one minute
					advanceClock(0, 0, 1);

					// Minutes since midnight: the first field times 60 plus the second, so 6 and
					// 30 give 390.
					timeOfDayMinutes = getTimeField(0L, 11) * 60 + getTimeField(0L, 12);
					// daytime
					if(timeOfDayMinutes >= 120 && timeOfDayMinutes < 720)
					{
						// From 120 to 719 the current animation shows sequence 0; id 4 is loaded
						// first when it has no frame, so setSequence has a target.
						GameData.daytime = true;
						if(GameData.animations[GameData.currentIndex].frame == null)
						{
							GameData.animations[GameData.currentIndex].loadId(4);
						}

						if(GameData.animations[GameData.currentIndex].frame.sequence != 0)
						{
							GameData.animations[GameData.currentIndex].frame.setSequence(0);
						}
					}

					// From 240 while doorOpen: stat 0 drops by 1 and an event starts, active2
					// stops the clock and eventDelay is set to 2000; clearing doorOpen makes it
					// fire once.
					if(timeOfDayMinutes >= 240 && timeOfDayMinutes < 720 && doorOpen)
					{
						setStat(0, barValues[0] - 1);
						doorOpen = false;
						encounterTriggered = true;
						active2 = true;
						setActorsHighlighted(true);
						GameData.restartFlag = true;
						queueAction(5, true);
						eventDelay = 2000;
					}

					// From 360, unless an event fired, the scene resets and screen 9 replaces this
					// one, with dismissed set for the result message.
					if(timeOfDayMinutes >= 360 && timeOfDayMinutes < 720 && introActive && !encounterTriggered)
					{
						introActive = false;
						GameData.daytime = false;
						initState();
						currentPage = 0;
						replaceScreen(9, true, params);
						dismissed = true;
					}

					// Evening uses sequence 1 from 1200 to 1379 while hasSeenIntro holds.
					if(timeOfDayMinutes >= 1200 && timeOfDayMinutes < 1380 && hasSeenIntro)
					{
						GameData.evening = true;
						if(GameData.animations[GameData.currentIndex].frame == null)
						{
							GameData.animations[GameData.currentIndex].loadId(4);
						}

						if(GameData.animations[GameData.currentIndex].frame.sequence != 1)
						{
							GameData.animations[GameData.currentIndex].frame.setSequence(1);
						}
					}
					else
					if(timeOfDayMinutes < 1380 && timeOfDayMinutes > 120 || !hasSeenIntro)
					{
						// From 121 to 1379, or when hasSeenIntro is false, evening is cleared
						// unless an event is running.
						if(!encounterTriggered)
							GameData.evening = false;
					}
					else
					{
						// The remaining case is 1380 and later or 120 and earlier with
						// hasSeenIntro set, as at 1385 or exactly 120: stat 1 drops by 2 and an
						// event starts.
						setStat(1, barValues[1] - 2);
						hasSeenIntro = false;
						encounterTriggered = true;
						active2 = true;
						setActorsHighlighted(true);
						GameData.restartFlag = true;
						queueAction(5, true);
						eventDelay = 2000;
					}

					if(GameData.night)
					{
						if(GameData.animations[GameData.currentIndex].frame == null)
						{
							GameData.animations[GameData.currentIndex].loadId(4);
						}

						if(GameData.animations[GameData.currentIndex].frame.sequence != 2)
						{
							GameData.animations[GameData.currentIndex].frame.setSequence(2);
						}
					}
				}

				finishRequested = false;
			}

			// Whenever this screen is itself on top it pushes screen 9 over it, so it normally
			// runs beneath another screen.
			if(level == screenDepth)
			{
				pushScreen(9, params);
				return;
			}
		}
		else
		if(phase == 1)
		{
			if(backgroundImage2 != null)
			{
				// Only the clip rectangle set in phase 2 is repainted from backgroundImage2,
				// anchored top-left.
				gameSystem.setClip(clipX2, clipY2, clipWidth2, clipHeight2);
				gameSystem.drawImage(backgroundImage2, 0, 0, 20);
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

				clipX2 = 0;
				clipY2 = 0;
				clipWidth2 = 240;
				clipHeight2 = 320;

				blinkActive = false;
				overlayShown = false;
				return;
			}
			if(phase == 3)
			{
				releaseSprites();
				topInfo.release();
				topInfo = null;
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
	private final void handleIntroFade(int phase, int level, int[] params)
	{
		if(phase == 0)
		{
			// actionTimer runs down on every tick, even while another screen is on top.
			actionTimer -= (long)frameDelta;

			if(level == screenDepth)
			{
				// States 0 and 1 each pass one tick so the screen can paint before loading; state
				// 2 calls loadMapStep once per tick with a rising introFrame until it reports
				// done.
				switch(introState)
				{
					case 0:
						introState++;
						break;
					case 1:
						introState++;
						break;
					case 2:
						try
						{
							if(loadMapStep(currentPage, introFrame++))
							{
								introState++;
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
				if(introState == 3)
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
			gameSystem.setColor(0xFF000000);
			gameSystem.fillRect(0, 0, 240, 320);
			// The progress bar shows unless the result message is still due; total steps are
			// actors2.length + 3, or 25 when actors2 is null.
			if(!dismissed || actionTimer <= 0L)
			{
				gameSystem.setColor(0x496DA7);
				int text_line_temp = actors2 != null ? (actors2.length + 3) : 25;
				drawProgressBar(introFrame, text_line_temp, getLabel(36L), 70, 175);
				return;
			}
			if(dismissed)
			{
				// After a dismissal the label 33 or 35 result stays for the 2000 set in phase 2.
				String thisLine = getLabel(resultPositive ? 33L : 35L);
				smallFont.drawText(gameSystem, thisLine, 120, 160, 0, 1);
				GameData.animations[GameData.currentIndex].partValues.setState(1, true);
				return;
			}
		}
		else
		if(phase == 2)
		{
			releaseSprites();
			// Flag 256 is cleared on every animation except the current one.
			for(int i1 = 0; i1 < GameData.animations.length; i1++)
				if(i1 != GameData.currentIndex)
					GameData.animations[i1].setFlag(256, false);

			// Leaving page 4 with activeIndex 4 ends night and sets sequence 3.
			if(activeIndex == 4 && currentPage != 4)
			{
				GameData.night = false;
				if(GameData.animations[GameData.currentIndex].frame != null)
				{
					GameData.animations[GameData.currentIndex].frame.setSequence(3);
				}
			}

			releaseAssets();
			// Sheets 3, 0 and 5 stay acquired while loading and are released as the same set in
			// phase 3.
			SpriteSheet.acquire(3);
			SpriteSheet.acquire(0);
			SpriteSheet.acquire(5);

			// The loading state restarts from scratch each time the screen opens.
			introState = 0;
			introFrame = 0;
			autoPlay = false;
			encounterTriggered = false;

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

			// Isometric placement: each tileX step moves 8 left and 4 down, each tileY step 8
			// right and 4 down; tileX 2, tileY 5 gives baseX + 24 and baseY + 28.
			GameData.animations[GameData.currentIndex].screenX = baseX - (tileX << 3) + (tileY << 3);
			GameData.animations[GameData.currentIndex].screenY = baseY + (tileX << 2) + (tileY << 2);

			SpriteSheet.release(3);
			SpriteSheet.release(0);
			SpriteSheet.release(5);

			releaseAssets();
		}
	}
}
