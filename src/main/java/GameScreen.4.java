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
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements Runnable {

   private static String[] languageCodes = {"EN", "BG", "HR", "CS", "DE", "EL", "HE", "HU", "RO", "SR", "SK", "SL", "TR"};

   private static String[] resourceNames = {"Basics_", "Bio_", "CharacterInfo_", "Credits", "Help_", "LocationInfo_",
                                            "MiniGame_Instructions_", "NewGame_", "SmsMessageTemplates_", "TextMapping_"};

   private static String
      languageCode = "EN";

   /**
    * keyState holds the keys down this frame and previousKeys those down last frame; masking with
    * ~previousKeys leaves only the keys pressed since the last frame.
    */
   public static int
      previousKeys,
      keyState,
      counter,
      frameCount,
      scrollValue;

   private static String[] stringTable;

   public volatile boolean running;

   public static int
      frameDelta = 0,
      state;

   public static boolean
      forceRedraw = false;

   private Graphics graphics;

   /**
    * Indexed by screen id; handleSlotMenu forwards input to screen id - 1 together with its entry
    * here.
    */
   private static int[]
      screenStates = new int[8];

   private static int
      currentScreen = 0;

   public static byte[]
      scoreThresholds = {0, 30, 65, 125};

   public static String[] categoryNames = new String[9];

   public static int[][][] itemStats,
                           itemBonuses;

   public static byte[][] characterData;

   public static String[] messages;

   private static String[]
      captions,
      hints,
      titles;

   private static int viewMode;

   private static boolean needsRedraw;

   private static SpriteAnimation statusIcons;

   private static boolean
      actionPending,
      primarySelected,
      showSelectionBorder;

   private static String
      secondaryText,
      primaryText;

   /**
    * Three item indices, one per category, used as the last index into itemStats and itemBonuses.
    */
   private static int[] selectedIndices;

   private static SpriteAnimation cursorSprite;

   private static int savedValue;

   /**
    * Four editor values, each kept in 0..7 by the wrapping in handleKeys; slot 1 is the highlight,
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
   private static int selection;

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

   /**
    * barIndex picks the barValues entry that updateTimer changes, barValue is the pool it draws
    * from, and barTimer is the auto-repeat countdown.
    */
   private static int
      barIndex,
      barValue,
      barTimer;

   private static boolean barEmpty;

   private static String currentText;

   private static String[] formatStrings;

   private static String
      nameText;

   private static int rightBound;

   /**
    * Start offsets of earlier pages of the scrolled text, popped to go back a page.
    */
   private static short[] undoStack;

   private static short undoTop;

   /**
    * screenTop is the text offset of the first character shown; screenBottom is where the next
    * page starts, or -1 when the text fits.
    */
   private static int
      screenTop,
      screenBottom;

   private static byte[] flags = new byte[8];

   private static int animTick = 0;

   private static int saveState;

   private static SpriteAnimation listAnim;

   private static boolean savePending;

   private static int
      bottomBound,
      rowCount;

   /**
    * True when the list shows only the rows from findActiveRow and activeEntryCount.
    */
   private static boolean swipeAmount;

   private static int saveEntrySlot;

   private static SpriteAnimation arrowIcons;

   public static int tick;

   private static Stack historyStack = new Stack<>();

   private static int returnMode;

   private static int highlightRow;

   public static SpriteAnimation footerWidget;

   private static char lastChar;

   private static SpriteAnimation font;

   private static SpriteAnimation smallFont;

   private static short[] barValues;

   private static byte[] progressValues;

   public static short[][] saveEntries;

   public static short[][] saveStates;

   public static long[] saveDates;

   public static int totalEntries;

   /**
    * Moves the editor row with up/down and cycles that row's value with left/right, acting on one
    * newly pressed key per frame because the tests are chained; when no such key is new and
    * neither 0xc000 bit is held, actionPending is cleared.
    */
   public final void handleKeys() {
      boolean menuMode = false;
      // The border flag is set only if the row was 0 or 3 before the move, so pressing up on row 0
      // keeps the row at 0 and shows the border.
      if ((keyState & ~previousKeys & 0x20004) != 0) {
         showSelectionBorder = false;
         if (selection == 0 || selection == 3)
            showSelectionBorder = true;
         selection = Math.max(selection - 1, 0);
      } else if ((keyState & ~previousKeys & 0x100100) != 0) {
         showSelectionBorder = false;
         if (selection == 0 || selection == 3)
            showSelectionBorder = true;
         selection = Math.min(selection + 1, 3);
      } else if ((keyState & ~previousKeys & 0x40010) != 0) {
         // The pre-decrement turns 0 into -1, which wraps to 7, so values cycle through 0..7 in
         // both directions.
         if (--cursorValues[selection] < 0)
            cursorValues[selection] = 7;
         menuMode = true;
      } else if ((keyState & ~previousKeys & 0x80040) != 0) {
         if (++cursorValues[selection] >= 8)
            cursorValues[selection] = 0;
         menuMode = true;
      } else if ((keyState & 0xc000) == 0)
         actionPending = false;
      // Only value changes repaint the sprite: row 1 recolours every part from characterData,
      // while rows 0, 2 and 3 change one part and are passed to updateColor as 0, 1 and 2.
      if (menuMode) {
         if (selection == 1) {
            cursorSprite.updateParts(cursorValues[1]);
            updateHighlightColor();
         } else {
            cursorSprite.updatePart(cursorTypes[selection], cursorValues[selection], cursorValues[1]);
            updateColor(selection < 1 ? selection : selection - 1);
         }
      }
   }

   /**
    * Copies the editor result into GameData; every lookup uses table 0 of itemStats and
    * itemBonuses when primarySelected is true and table 1 otherwise.
    */
   public final void updateSlotState() {
      GameData.selectedIndexBytes = new byte[] {
                                                   (byte) selectedIndices[0],
                                                   (byte) selectedIndices[1],
                                                   (byte) selectedIndices[2]
                                                };
      GameData.selectedStats = new int[] {
                                            itemStats[primarySelected ? 0 : 1][0][selectedIndices[0]],
                                            itemStats[primarySelected ? 0 : 1][1][selectedIndices[1]],
                                            itemStats[primarySelected ? 0 : 1][2][selectedIndices[2]]
                                         };
      // The fourth bonus is a fixed constant, not a lookup.
      GameData.selectedBonuses = new int[] {
                                              itemBonuses[primarySelected ? 0 : 1][0][selectedIndices[0]],
                                              itemBonuses[primarySelected ? 0 : 1][1][selectedIndices[1]],
                                              itemBonuses[primarySelected ? 0 : 1][2][selectedIndices[2]],
                                              0x50219C
                                           };
      // Cursor slots 0, 2 and 3 are stored together in that order, and slot 1, the highlight, is
      // stored on its own, matching the slot mapping in updateColor.
      GameData.cursorBytes = new byte[] { cursorValues[0], cursorValues[2], cursorValues[3] };
      GameData.cursorValue = cursorValues[1];
      GameData.modeFlag = primarySelected ? 0 : 1;
      GameData.textValue = primarySelected ? primaryText : secondaryText;
   }

   /**
    * Only resets fileBuffer; loadTables makes the same allocation itself.
    */
   public static final void initState() {
      fileBuffer = new byte[29];
   }

   /**
    * Parses resource 10 into parallel arrays with one entry per record; the resource stays locked
    * while its cached buffer is read and is unlocked only after every field has been copied out.
    */
   public static final void loadTables() {

      fileBuffer = new byte[29];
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
      pathXs = new short[count];
      comboCosts = new short[count];
      hintAvailable1 = new byte[count];
      hintAvailable0 = new byte[count];
      hintAvailable3 = new byte[count];
      hintAvailable2 = new byte[count];
      rangeData = new short[count][2];
      areaData = new short[count][2];

      // Fill tables
      for (int i = 0; i < count; i++) {

         pathXs[i] = (short) readUnsignedShort(buf, offset);
         offset += 2;

         comboCosts[i] = (short) readUnsignedShort(buf, offset);
         offset += 2;

         // The four single-byte fields are stored in the order 1, 0, 3, 2, so this read order must
         // be kept.
         hintAvailable1[i] = (byte) readUnsignedByte(buf, offset++);

         hintAvailable0[i] = (byte) readUnsignedByte(buf, offset++);

         hintAvailable3[i] = (byte) readUnsignedByte(buf, offset++);

         hintAvailable2[i] = (byte) readUnsignedByte(buf, offset++);

         // rangeData and areaData take the last 8 bytes of each record, two shorts apiece.
         rangeData[i][0] = (short) readUnsignedShort(buf, offset);
         offset += 2;

         rangeData[i][1] = (short) readUnsignedShort(buf, offset);
         offset += 2;

         areaData[i][0] = (short) readUnsignedShort(buf, offset);
         offset += 2;

         areaData[i][1] = (short) readUnsignedShort(buf, offset);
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
      SpriteSheet ss = SpriteSheet.forId(itemStats[primarySelected ? 0 : 1][index][selectedIndices[index]]);
      ss.prepare();
      int[] images = ss.frameList;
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
      ss = SpriteSheet.forId(images[value]);
      ss.prepare();
      byte[] rgb = ss.pixelData;
      int i2 = 0;
      switch (index) {
         case 0:
            i2 = 13;
            break;

         case 1:
            i2 = 10;
            break;

         case 2:
            i2 = 13;
            break;
      }
      // Palette entries are 3 bytes of R, G and B, so entry 10 starts at byte 30; each byte is
      // masked with 255 because Java bytes are signed, and 0xCC would otherwise become a negative
      // int.
      int index2 = i2 * 3;
      int ii = index < 1 ? index : index + 1;
      colorCache[ii] = (((int) rgb[index2] & 255) << 16)
                       + (((int) rgb[index2 + 1] & 255) << 8)
                       + ((int) rgb[index2 + 2] & 255);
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
    * While a key in mask is held, moves dir units between the pool barValue and
    * barValues[barIndex], once per new press and every frame after barTimer runs out; for example,
    * pool 3, slot 5 and dir 1 give pool 2, slot 6 and a fresh 500 countdown.
    */
   public final void updateTimer(int mask, int dir) {
      if ((keyState & mask) != 0) {
         // The countdown drops by frameDelta each frame the key is held; once it reaches zero,
         // barEmpty makes the transfer repeat without a new press.
         barTimer -= frameDelta;
         if (barTimer <= 0)
            barEmpty = true;
         if ((keyState & ~previousKeys & mask) != 0 || barEmpty) {
            if (barValue - dir >= 0) {
               if (barValues[barIndex] + dir >= 0) {
                  barValues[barIndex] += dir;
                  barValue -= dir;
               } else {
                  // When the slot would drop below zero, it takes the pool's value and the pool is
                  // emptied.
                  barValues[barIndex] = (short) barValue;
                  barValue = 0;
               }
               barTimer = 500;
            } else {
               // When the pool cannot cover dir, the pool takes the slot's value and the slot is
               // zeroed.
               barValue = barValues[barIndex];
               barValues[barIndex] = 0;
            }
            actionPending = true;
         }
      }
   }

   /**
    * Text screen built from resource 3, paged with undoStack, with room for 40 page offsets.
    */
   private final void handleMenuEvent(int event, int id, int args[]) {
      if (event == 0) {
         if (id == currentScreen) {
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
            drawTitleBar(-1, textFor(589956L));
            // layoutWrappedText draws from offset screenTop and returns the next page's start, or
            // -1 when the text ran out; the down and up arrows appear only when there is more
            // below or the view is past the start.
            screenBottom = font.layoutWrappedText(graphics, currentText, screenTop, currentText.length(), 120, 64, 240, 220, 13, 1);
            if (screenBottom != -1)
               arrowIcons.paintFrame(graphics, 58, 120, 288, 0);
            if (screenTop != 0)
               arrowIcons.paintFrame(graphics, 59, 120, 62, 0);
            drawOptions(font, 1, -1);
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
         String temp = formatStrings[8];
         // Entry 8 gets the MIDlet-Version application property appended after a space.
         formatStrings[8] = new StringBuffer().append(temp).append(" ")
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
    * Same paging as handleMenuEvent, with room for 20 page offsets, over text built from three
    * entries of resource 4, plus a footer frame when footerWidget exists.
    */
   private final void handleNameMenu(int event, int id, int args[]) {
      if (event == 0) {
         if (id == currentScreen) {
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
            drawTitleBar(-1, textFor(589955L));
            screenBottom = font.layoutWrappedText(graphics, nameText, screenTop, nameText.length(), 12, 64, 212, 220, 16, 0);
            if (screenBottom != -1)
               arrowIcons.paintFrame(graphics, 58, 120, 278, 0);
            if (screenTop != 0)
               arrowIcons.paintFrame(graphics, 59, 120, 72, 0);
            if (footerWidget != null)
               footerWidget.paintFrame(graphics, 4, 23, 54, 0);
            drawOptions(font, 1, -1);
            needsRedraw = false;
         }
      } else if (event == 2) {
         lockResource(4);
         reclaimResources();
         // textFor is called while resource 4 is locked, and the three parts are joined with
         // nothing between them.
         nameText = new StringBuffer().append(textFor(262144L)).append(textFor(262145L)).append(textFor(262146L)).toString();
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
   private final void handleSlotMenu(int event, int id, int args[]) {
      final int SLOT_COUNT = 8;
      final int ENTRY_SPACING = 20;
      final int MAX_LINES = 10;
      final int PANEL_X = 12;
      final int PANEL_Y = 79;

      if (event == 0) {
         // Input goes first to the screen below, id - 1, with its stored state, so that screen
         // keeps running while this one is on top.
         dispatchEvent(id - 1, screenStates[id - 1], 0, args);

         if (id == currentScreen && (keyState & ~previousKeys) != 0) {
            if ((keyState & ~previousKeys & 0x40010) != 0) {
               // Left and right wrap around the eight slots and restart the paging at the first
               // page, because the description text changes.
               rightBound = rightBound - 1 < 0 ? SLOT_COUNT - 1 : rightBound - 1;
               undoTop = 0;
               screenTop = 0;
               setFlag(28, true);
            } else if ((keyState & ~previousKeys & 0x80040) != 0) {
               rightBound = rightBound + 1 < SLOT_COUNT ? rightBound + 1 : 0;
               undoTop = 0;
               screenTop = 0;
               setFlag(28, true);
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
            } else if ((keyState & ~previousKeys & 0x208000) != 0 && flags[rightBound] != 0) {
               // Only an unlocked slot opens screen 37, which receives the slot number counted
               // from 1.
               pushScreen(37, new int[] { rightBound + 1 });
               setFlag(27, true);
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
            drawTitleBar(-1, textFor(589970L));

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
            graphics.drawRect(rightBound * ENTRY_SPACING + 8, 58, ENTRY_SPACING - 1, ENTRY_SPACING - 1);
            graphics.drawRect(rightBound * ENTRY_SPACING + 8 - 1, 58 - 1, ENTRY_SPACING + 1, ENTRY_SPACING + 1);

            if (flags[rightBound] != 0) {
               graphics.setColor(0x4A6DA5);
               graphics.fillRect(PANEL_X, PANEL_Y, 192, 46);

               // Slots index categoryNames and drawEntry from 1, so slot 0 uses entry 1.
               smallFont.drawText(graphics, categoryNames[rightBound + 1], PANEL_X + 2, PANEL_Y + 13, 12, 0);

               drawEntry(13, 79 + 20, rightBound + 1);

               // Slot descriptions are text ids 65536 + slot, so slot 3 uses 65539.
               String formatted = formatMessage(textFor((long) (65536 + rightBound)), 0, null, 0);
               screenBottom = font.layoutWrappedText(graphics, formatted, screenTop, formatted.length(), 14, 128, 212, 170, 16, 0);

               if (screenBottom != -1)
                  arrowIcons.paintFrame(graphics, 58, 120, 287, 0);
               if (screenTop != 0)
                  arrowIcons.paintFrame(graphics, 59, 120, 133, 0);
            }

            drawOptions(font, 1, flags[rightBound] != 0 ? 5 : -1);
            if (footerWidget != null) {
               int offset = 0;
               // For languageCode "DA" the footer frame moves 13 pixels left.
               if (languageCode.compareTo("DA") == 0)
                  offset = -13;

               footerWidget.paintFrame(graphics, 2, 23 + offset, 54, 0);
            }

            needsRedraw = false;
         } else {
            // Without a full repaint, only the panel and progress line are redrawn each frame,
            // which keeps drawEntry's scrolling title moving.
            graphics.setColor(0x4A6DA5);
            graphics.fillRect(PANEL_X, PANEL_Y, 192, 46);

            smallFont.drawText(graphics, categoryNames[rightBound + 1], PANEL_X + 2, PANEL_Y + 13, 0, 0);

            drawEntry(13, 79 + 20, rightBound + 1);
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
    * Draws a bar and an "n/125" label for progressValues[index], then a title chosen through
    * levelIndex that scrolls beside the label.
    */
   public final void drawEntry(int x, int y, int index) {
      graphics.setColor(0xFFFFFF);
      drawProgressBar(progressValues[index], 125, null, x, y);
      smallFont.drawText(graphics, new StringBuffer().append(String.valueOf(progressValues[index])).append("/").append(125).toString(), x, y + 12 + 5 + 3, 0, 4);
      String line = formatMessage(titles[levelIndex(index)], index, null, 0);
      // A three-digit value makes the label wider, so the scrolling text starts 3 pixels further
      // right.
      smallFont.drawScrollingText(graphics, line, progressValues[index] > 99 ? x + 41 + 40 : x + 38 + 40, y + 12 + 5 + 2, 0, 110, 4, animTick, 50, 0x4A6DA5);
      // Advances once per call and wraps at 50, the same period passed to drawScrollingText.
      animTick = (animTick + 1) % 50;
   }

   /**
    * Paged list of saved entries, ten rows per page; saveState is the selected row, and
    * highlightRow is the row on the current page last drawn as selected.
    */
   private final void handleListMenu(int event, int id, int args[]) {
      if (event == 0) {
         if (id == currentScreen) {
            if ((keyState & ~previousKeys & 0x180140) != 0) {
               // Down/right and up/left each move one row, wrapping from the last row to the first
               // and back.
               saveState = saveState + 1 < rowCount ? saveState + 1 : 0;
               setFlag(28, true);
            } else if ((keyState & ~previousKeys & 0x60014) != 0) {
               saveState = saveState - 1 < 0 ? rowCount - 1 : saveState - 1;
               setFlag(28, true);
            } else if ((keyState & ~previousKeys & 0x4000) != 0)
               popScreen(true);
            else if ((keyState & ~previousKeys & 0x208020) != 0 && rowCount > 0) {
               // Selecting opens screen 17 with this screen's arguments, and only when there is at
               // least one row.
               needsRedraw = true;
               setFlag(27, true);
               pushScreen(17, args);
            }
         }
      } else
      if (event == 4) {
         savePending = true;
         needsRedraw = true;
         // Subtracting the last page's start can make highlightRow negative (rowCount 25 and
         // saveState 12 give -8), which the paint step treats as needing a full redraw.
         highlightRow = saveState - 10 * (rowCount / 10);
      } else if (event == 1) {
         if (savePending) {
            drawListHeader();
            savePending = false;
         }
         if (id == currentScreen) {
            // row is the page index; moving to another page repaints the header and the whole
            // list.
            int row = saveState / 10;
            if (row != bottomBound || needsRedraw) {
               drawListHeader();
               bottomBound = row;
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
                  int entry = swipeAmount ? findActiveRow(j) : totalEntries - 1 - j;
                  // Entries whose fourth state value is not -1 go through activateRow before they
                  // are drawn.
                  if (saveStates[entry][3] != -1)
                     activateRow(entry);
                  listAnim.paintFrame(graphics, saveStates[entry][0], 13, y - 2, 0);
                  graphics.setColor(j == saveState ? 0xF99F02 : 0xFFFFFF);
                  // Row rectangles start at y 58 and step 21 pixels, the same positions the
                  // partial repaint uses to move the highlight.
                  graphics.drawRect(33, y - 4, 195, 20);

                  font.drawText(
                                  graphics,
                                  new StringBuffer().append("\u00a4").append(categoryNames[saveEntries[entry][1]]).append("\u00a4").toString(),
                                  35, y + 10, 0, 0
                               );

                  font.drawVerticalText(graphics, formatMonthDay(saveDates[entry]), 173, y + 10, 7, 0);

                  if (pageCount > 1) {
                     arrowIcons.paintFrame(graphics, 58, 48, 286, 0);
                     arrowIcons.paintFrame(graphics, 59, 192, 286, 0);
                  }
               }

               if (pageCount > 0) {
                  // The label shows the page counted from 1; with no rows, text 6 is drawn
                  // instead.
                  font.drawText(graphics, new StringBuffer().append(textFor(2L)).append(" ").append(row + 1).append("/").append(pageCount).toString(), 120, 287, 0, 1);
               } else if (rowCount == 0)
                  font.drawText(graphics, textFor(6L), 120, 160, 0, 1);

               footerWidget.paintFrame(graphics, 0, 23, 54, 0);

               drawOptions(font, 1, 0);
               needsRedraw = false;
            } else if (saveState != highlightRow && totalEntries > 0) {
               // Without a full redraw, the old highlight is painted white and the new one orange,
               // and highlightRow then records the new row's place on its page.
               graphics.setColor(0xFFFFFF);
               graphics.drawRect(33, 58 + highlightRow * 21, 195, 20);
               graphics.setColor(0xF99F02);
               graphics.drawRect(33, 58 + saveState % 10 * 21, 195, 20);
               highlightRow = saveState % 10;
            }
         }
      } else
      if (event == 2) {
         // A nonzero first argument selects filtered mode, where rowCount comes from
         // activeEntryCount instead of totalEntries.
         swipeAmount = args[0] != 0;
         rowCount = swipeAmount ? activeEntryCount() : totalEntries;
         saveState = 0;
         highlightRow = 0;
         savePending = true;
         // Start on the newest entry whose first state value is zero
         for (int i = 0; i < totalEntries; i++) {
            if (saveStates[i][0] == 0) {
               // Storage index i becomes display row totalEntries - 1 - i because rows list
               // entries newest first; with no match, the selection stays on row 0.
               saveState = totalEntries - 1 - i;
               break;
            }
         }
         saveEntrySlot = saveState;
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
      drawTitleBar(-1, textFor(3L));
      drawStatusBar();
   }

   /**
    * Draws formatMonthDay(0L) at x 120 and formatTime(0L) at x 224, then status icon frame 17 when
    * setting 9 reads 0 and frame 18 otherwise.
    */
   private final void drawStatusBar() {
      smallFont.drawText(graphics, formatMonthDay(0L), 120, 16, 0, 1);
      smallFont.drawText(graphics, formatTime(0L), 224, 16, 0, 8);
      statusIcons.paintFrame(graphics, readSetting(0L, 9) == 0 ? 17 : 18, 225, 16, 0);
   }
}
