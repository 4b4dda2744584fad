/*
 * Runs several menu screens on a 128x128 canvas, each a handler that gets key, paint, setup,
 * teardown and repaint events. Screens sit on a stack of state ids, and a handler acts on keys
 * only when its depth equals stackTop. Some handlers first pass the key event to the screen
 * beneath them. Long text is paged by pushing each page's start offset onto a short stack and
 * popping it to go back; drawTextWrapped gives the next start, or -1 at the end. Painting waits
 * for needsRedraw, and when only the cursor moved, just the highlight rectangle is redrawn.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class GameUtil extends Canvas implements Runnable, CommandListener {

   /**
    * Key bits held on the previous frame; keyState & ~lastKeys keeps only the keys newly pressed,
    * so a held key acts once.
    */
   public static int lastKeys;
   public static int keyState;
   public static int counter;
   public static int frameCount;
   public static int frameInterval;
   public static int dragAxis;
   public static boolean forceRedraw = false;
   private Graphics graphics;
   public static Random random = new Random();
   /**
    * State ids by depth; dispatchChild reads the entry one below the caller's depth to forward
    * events to the screen underneath.
    */
   private static int[] stateIds = new int[8];
   private static int stackTop = 0;
   public static byte[] stepTable = {0, 3, 4, 5};
   /**
    * Read at cardCursor + 1 and at entries[][1], so slot 0 is never shown by the options grid.
    */
   public static String[] itemNames = new String[9];
   public static String[] dayNames;
   private static String[] hintTexts;
   private static byte[] byteTable;
   private static String[] hints;
   private static int cursor;
   private static int pageIndex;
   private static Animation backdrop;
   private static boolean needsRedraw;
   private static Animation iconSheet;
   private static String title2;
   private static String helpText;
   private static int cardCursor;
   /**
    * Stack of earlier page start offsets for the text pagers, with textPageCount as its size; the
    * main menu allocates 20 slots and the options screen 10.
    */
   private static short[] textPageStack;
   private static short textPageCount;
   /**
    * Character offset where the visible page of paged text starts; 0 means the first page, which
    * hides the up arrow.
    */
   private static int textPageStart;
   /**
    * Offset where the next page would start, as returned by the last wrapped draw, or -1 when the
    * text ended on this page.
    */
   private static int textNextPage;
   /**
    * One flag per options slot; zero draws the slot as a "?" box and hides its name, card and
    * text.
    */
   private static byte[] slotsDiscovered = new byte[8];
   /**
    * Selected item of the level list, 0 to listSize - 1; the name entry setup reads it to find the
    * chosen entry.
    */
   private static int listCursor;
   private static Animation listIcons;
   private static boolean headerDirty;
   private static int lastPage;
   private static int listSize;
   /**
    * Taken from args[0] at list setup; chooses between findEntryIndex and newest-first reverse
    * order when mapping list items to entries.
    */
   private static boolean taggedOnly;
   private static int gridCursor;
   private static int lastRow;
   private static int gridSize;
   private static int editIndex;
   private static String editTitle;
   private static String editSubtitle;
   private static String editValue;
   private static boolean editing;
   /**
    * Selected letter of the answer picker, kept in 0 to letterCount - 1 by wrapping.
    */
   private static int letterCursor;
   /**
    * Number of letters in the answer picker, counted as backslash characters in editTitle.
    */
   private static int letterCount;
   /**
    * Page start offsets for the name entry text, with editTop as the count; mirrors textPageStack
    * and textPageCount.
    */
   private static short[] editStack;
   private static short editTop;
   private static int editOffset;
   private static int editNextOffset;
   public Graphics screenGraphics;
   private static Animation frameSprites;
   public int dirtyCounter;
   private static int bombTimer = 0;
   /**
    * Row within the page where the highlight was last drawn, so a cursor move can erase it without
    * a full repaint.
    */
   private static int drawnCursor;
   private static Animation smallFont;
   private static Animation textFont;
   private static byte[] cardLevels;
   /**
    * Parallel to cells and cellTimes by entry index: [0] is a string id and [1] indexes itemNames.
    */
   public static short[][] entries;
   /**
    * [0] is a status (0 unseen, set to 1 when opened, 2 draws a tick); [2] stores the chosen
    * letter, -1 until answered.
    */
   public static short[][] cells;
   public static long[] cellTimes;
   public static int entryCount;

   // Screen handlers: event 0 handles keys, 1 paints, 2 sets up, 3 tears down, 4 requests a repaint.
   private void updateMainMenu(int event, int depth, int[] args) {
      if(event == 0) {
         if(depth == stackTop) {
            // Scroll back: pop the previous page start. On an empty stack the offset stays put,
            // but the screen still repaints.
            if(((keyState & ~lastKeys) & 131072) != 0 || ((keyState & ~lastKeys) & 4) != 0) {
               if(textPageCount - 1 >= 0) {
                  textPageStart = textPageStack[--textPageCount];
               }

               needsRedraw = true;
            } else {
               if(((keyState & ~lastKeys) & 1048576) != 0 || ((keyState & ~lastKeys) & 256) != 0) {
                  if(textNextPage != -1) {
                     // Push the current start before advancing; at 20 the top is pulled back, so
                     // the last slot is overwritten rather than overflowing.
                     textPageStack[textPageCount++] = (short)textPageStart;
                     if(textPageCount == 20) {
                        --textPageCount;
                     }

                     textPageStart = textNextPage;
                  }

                  needsRedraw = true;
               }
            }

            if(((keyState & ~lastKeys) & 16384) != 0) {
               popState(true);
            }
         }
      } else if(event == 4) {
         needsRedraw = true;
      } else if(event == 1) {
         if(needsRedraw || forceRedraw) {
            drawTitleCard(-1, getCachedString(589954));
            // Drawn from textPageStart into a 100x84 box; the returned offset decides the down
            // arrow and is the next page's start.
            textNextPage = smallFont.drawTextWrapped(this.graphics, helpText, textPageStart, helpText.length(), 12, 32, 100, 84, 10, 0);
            if(textNextPage != -1) {
               frameSprites.drawFrame(this.graphics, 10, 64, 126, 0);
            }

            if(textPageStart != 0) {
               frameSprites.drawFrame(this.graphics, 11, 64, 34, 0);
            }

            updateCommands(textFont, 1, -1);
            needsRedraw = false;
         }

      } else {
         if(event == 2) {
            // Group 6 is held only while its three strings are read and joined; the joined text
            // outlives the release.
            acquire(6);
            reloadCache();
            helpText = (new StringBuffer()).append(getCachedString(393216)).append(getCachedString(393217)).append(getCachedString(393218)).toString();
            release(6);
            reloadCache();
            textPageStart = 0;
            textPageStack = new short[20];
            textPageCount = 0;
            needsRedraw = true;
            if(frameSprites == null) {
               frameSprites = new Animation(6292872);
            }
         } else if(event == 3) {
            helpText = null;
            textPageStack = null;
            needsRedraw = true;
         }

      }
   }

   private void updateOptions(int event, int depth, int[] args) {
      if(event == 0) {
         // The screen below gets the key event first, even when this screen is not on top.
         dispatchChild(depth - 1, stateIds[depth - 1], 0, args);
         // Only a fresh press repaints; any such key resets needsRedraw at the end.
         if(depth == stackTop && (keyState & ~lastKeys) != 0) {
            if(((keyState & ~lastKeys) & 262160) != 0) {
               // Slots wrap in 0..7: from 0, left goes to 7. Changing slot drops the page stack
               // and returns to the text start.
               cardCursor = cardCursor - 1 < 0?7:cardCursor - 1;
               textPageCount = 0;
               textPageStart = 0;
            } else if(((keyState & ~lastKeys) & 524352) != 0) {
               cardCursor = cardCursor + 1 < 8?cardCursor + 1:0;
               textPageCount = 0;
               textPageStart = 0;
            } else if(((keyState & ~lastKeys) & 131072) == 0 && ((keyState & ~lastKeys) & 4) == 0) {
               if(((keyState & ~lastKeys) & 1048576) != 0 || ((keyState & ~lastKeys) & 256) != 0) {
                  if(textNextPage != -1) {
                     textPageStack[textPageCount++] = (short)textPageStart;
                     // Same overwrite-the-top cap as the main menu, at 10 entries.
                     if(textPageCount == 10) {
                        --textPageCount;
                     }

                     textPageStart = textNextPage;
                  }
               } else if(((keyState & ~lastKeys) & 16384) != 0) {
                  resetView();
                  popState(true);
               }
            } else if(textPageCount - 1 >= 0) {
               textPageStart = textPageStack[--textPageCount];
            }

            needsRedraw = true;
         }

      } else if(event == 1) {
         if(needsRedraw) {
            this.graphics.setClip(0, 0, 128, 128);
            drawTitleCard(-1, getCachedString(589969));

            for(int slot = 0; slot < 8; ++slot) {
               if(slotsDiscovered[slot] != 0) {
                  // Slot x = slot * 14 + 8, so slot 3 sits at x 50; sprites are centred by adding
                  // 7.
                  frameSprites.drawFrame(this.graphics, 14 + slot, slot * 14 + 8 + 7, 28 + 10, 0);
               } else {
                  this.graphics.setColor(3381708);
                  this.graphics.fillRect(slot * 14 + 8, 28, 14, 16);
                  smallFont.drawText(this.graphics, "?", slot * 14 + 8 + 7, 28 + 11, 0, 1);
               }

               this.graphics.setColor(18568);
               this.graphics.drawRect(slot * 14 + 8, 28, 13, 15);
            }

            this.graphics.setColor(16359170);
            // Double border around the selected slot: for slot 3, rectangles at (50,28) 13x15 and
            // (49,27) 15x17.
            this.graphics.drawRect(cardCursor * 14 + 8, 28, 13, 15);
            this.graphics.drawRect(cardCursor * 14 + 8 - 1, 28 - 1, 14 + 1, 15 + 2);
            if(slotsDiscovered[cardCursor] != 0) {
               this.graphics.setColor(4877733);
               this.graphics.fillRect(8, 45, 112, 25);
               textFont.drawText(this.graphics, itemNames[cardCursor + 1], 10, 53, 0, 0);
               this.drawCard(14, 56, cardCursor + 1);
               // Group 1 strings are held from setup to teardown, so this fetch relies on setup
               // having acquired group 1.
               String text = formatText(getCachedString(65536 + cardCursor), 0, null, 0);
               textNextPage = smallFont.drawTextWrapped(this.graphics, text, textPageStart, text.length(), 9, 75, 112, 41, 8, 0);
               if(textNextPage != -1) {
                  frameSprites.drawFrame(this.graphics, 10, 64, 126, 0);
               }

               if(textPageStart != 0) {
                  frameSprites.drawFrame(this.graphics, 11, 64, 77, 0);
               }
            }

            updateCommands(textFont, 1, -1);
            needsRedraw = false;
         }

      } else if(event == 2) {
         needsRedraw = true;
         textPageStart = 0;
         textPageStack = new short[10];
         textPageCount = 0;
         // Fixed value on entry; the slot list teardown later sets cursor from bombTimer.
         cursor = 1;
         acquire(1);
         reloadCache();
      } else if(event == 3) {
         textPageStack = null;
         release(1);
         reloadCache();
      }
   }

   public final void drawCard(int x, int y, int index) {
      this.graphics.setColor(16777215);
      // Progress is drawn out of a fixed maximum of 125, and the same pair is printed as text
      // beside it.
      drawCardFrame(cardLevels[index], 125, null, x, y);
      textFont.drawText(this.graphics, (new StringBuffer()).append("").append(cardLevels[index]).append("/").append(125).toString(), x - 4, y + 12, 0, 4);
      // The hint line is chosen through computeLevelIndex(index), not index itself.
      String hint = formatText(hints[computeLevelIndex(index)], index, null, 0);
      textFont.drawText(this.graphics, hint, x + 34, y + 12, 0, 4);
   }

   private void updateLevelList(int event, int depth, int[] args) {
      if(event == 0) {
         if(depth == stackTop) {
            if(((keyState & ~lastKeys) & 1048576) != 0 || ((keyState & ~lastKeys) & 256) != 0) {
               // Forward and back both wrap: from the last item forward goes to 0, from 0 back
               // goes to listSize - 1.
               listCursor = listCursor + 1 < listSize?listCursor + 1:0;
            } else if(((keyState & ~lastKeys) & 131076) != 0) {
               listCursor = listCursor - 1 < 0?listSize - 1:listCursor - 1;
            } else if(((keyState & ~lastKeys) & 16384) != 0) {
               popState(true);
            } else if(((keyState & ~lastKeys) & 2129952) != 0 && listSize > 0) {
               needsRedraw = true;
               this.playSound(5, true);
               this.pushState(17, args);
            }
         }
      } else if(event == 4) {
         // Set on a repaint request so the header is drawn again even if the page is unchanged.
         headerDirty = true;
         needsRedraw = true;
         // Subtracts the start of the last page; from an earlier page this goes negative, which
         // also forces a full redraw.
         drawnCursor = listCursor - 5 * (listSize / 5);
      } else {
         if(event == 1) {
            if(headerDirty) {
               drawHeader();
               headerDirty = false;
            }

            if(depth == stackTop) {
               // Five rows per page: item 7 is on page 1, row 2.
               int page = listCursor / 5;
               if(page != lastPage || needsRedraw) {
                  drawHeader();
                  lastPage = page;
                  needsRedraw = true;
               }

               if(needsRedraw || drawnCursor < 0 || drawnCursor > listSize) {
                  int rowY = 42;
                  int fullPages;
                  // Page count rounded up: listSize 12 gives 2 + 1 = 3.
                  int pageCount = (fullPages = listSize / 5) + (fullPages * 5 < listSize?1:0);
                  int item = page * 5;

                  for(int end = Math.min(item + 5, listSize); item < end; ++item) {
                     int entry;
                     if(taggedOnly) {
                        entry = findEntryIndex(item);
                     } else {
                        // Without the flag, item 0 is the last entry, so the newest entries come
                        // first.
                        entry = entryCount - 1 - item;
                     }

                     if(cells[entry][3] != -1) {
                        markResolved(entry);
                     }

                     listIcons.drawFrame(this.graphics, cells[entry][0], 11, rowY - 2, 0);
                     this.graphics.setColor(item == listCursor?16359170:16777215);
                     this.graphics.drawRect(27, rowY - 14, 90, 11);
                     smallFont.drawText(this.graphics, (new StringBuffer()).append("¤").append(itemNames[entries[entry][1]]).append("¤").toString(), 28, rowY - 5, 0, 0);
                     smallFont.drawText(this.graphics, formatShortDate(cellTimes[entry]), 88, rowY - 5, 0, 0);
                     // Down arrow unless this is the last page, up arrow unless it is the first;
                     // both are repainted once per row at a fixed spot.
                     if((page + 1) % pageCount != 0) {
                        frameSprites.drawFrame(this.graphics, 10, 100, 115, 0);
                     }

                     if(page + 1 != 1) {
                        frameSprites.drawFrame(this.graphics, 11, 110, 115, 0);
                     }

                     // Rows are 17 px apart from y 42, so highlight boxes start at 28 + row * 17.
                     rowY += 17;
                  }

                  if(pageCount > 0) {
                     smallFont.drawText(this.graphics, (new StringBuffer()).append(getCachedString(2)).append(" ").append(page + 1).append("/").append(pageCount).toString(), 64, 115, 0, 1);
                  } else if(listSize == 0) {
                     smallFont.drawText(this.graphics, getCachedString(7), 64, 64, 0, 1);
                  }

                  updateCommands(textFont, 1, 0);
                  needsRedraw = false;
               } else if(listCursor != drawnCursor && entryCount > 0) {
                  // Cursor-only move: repaint the old box white and the new one highlighted, then
                  // remember its row.
                  this.graphics.setColor(16777215);
                  this.graphics.drawRect(27, 28 + drawnCursor * 17, 90, 11);
                  this.graphics.setColor(16359170);
                  this.graphics.drawRect(27, 28 + listCursor % 5 * 17, 90, 11);
                  drawnCursor = listCursor % 5;
               }
            }
         } else if(event == 2) {
            taggedOnly = args[0] != 0;
            listSize = taggedOnly?countAssigned():entryCount;
            listCursor = 0;
            drawnCursor = 0;
            headerDirty = true;

            // Starts on the oldest unseen entry that the list shows, mapping items to entries as
            // the list does.
            for(int item = listSize - 1; item >= 0; --item) {
               if(cells[taggedOnly?findEntryIndex(item):entryCount - 1 - item][0] == 0) {
                  listCursor = item;
                  break;
               }
            }

            // Seeds editIndex; the name entry setup computes it again from the cursor.
            editIndex = listCursor;
            listIcons = new Animation(6297588);
            needsRedraw = true;
         } else if(event == 3) {
            listIcons.clear();
            listIcons = null;
         }

      }
   }

   private void drawHeader() {
      drawTitleCard(-1, getCachedString(5));
      this.drawStatusBar();
   }

   private void drawStatusBar() {
      textFont.drawText(this.graphics, formatShortDate(0L), 71, 12, 0, 1);
      textFont.drawText(this.graphics, formatTime(0L), 113, 12, 0, 8);
      iconSheet.drawFrame(this.graphics, getDateField(0L, 9) == 0?17:18, 115, 12, 0);
   }

   private void updateSlotList(int event, int depth, int[] args) {
      if(event == 0) {
         if(depth == stackTop) {
            if(((keyState & ~lastKeys) & 1048576) != 0 || ((keyState & ~lastKeys) & 256) != 0) {
               // Same wrapping cursor as the level list, over gridSize items at two per page.
               gridCursor = gridCursor + 1 < gridSize?gridCursor + 1:0;
            } else if(((keyState & ~lastKeys) & 131076) != 0) {
               gridCursor = gridCursor - 1 < 0?gridSize - 1:gridCursor - 1;
            } else if(((keyState & ~lastKeys) & 16384) != 0) {
               popState(true);
            }
         }
      } else if(event == 1) {
         if(depth == stackTop) {
            int page;
            // A page change repaints the header and forces a full redraw; the header is then drawn
            // again in that branch.
            if((page = gridCursor / 2) != lastRow) {
               this.drawSlotHeader();
               lastRow = page;
               needsRedraw = true;
            }

            if(needsRedraw) {
               this.drawSlotHeader();
               int rowY = 27;
               int fullPages;
               // Two items per page, rounded up: gridSize 5 gives 3 pages.
               int pageCount = (fullPages = gridSize / 2) + (fullPages * 2 < gridSize?1:0);
               int item = page * 2;

               for(int end = Math.min(item + 2, gridSize); item < end; ++item) {
                  // Grid items always map through findEntryIndex, unlike the level list.
                  int entry = findEntryIndex(item);
                  if(cells[entry][3] != -1) {
                     markResolved(entry);
                  }

                  this.graphics.setColor(3368601);
                  this.graphics.drawRect(9, rowY + 2, 10, 9);
                  // The box at x 9 gets frame 3 drawn over it only for status 2.
                  if(cells[entry][0] == 2) {
                     listIcons.drawFrame(this.graphics, 3, 5, rowY + 2 + 11, 0);
                  }

                  this.graphics.setColor(item == gridCursor?16359170:16777215);
                  this.graphics.drawRect(23, rowY, 95, 39);
                  String marker = getCachedString(10);
                  String text;
                  int markerAt;
                  // Only the text after the marker (string 10) and one more character is shown;
                  // entries without the marker show no text.
                  if((markerAt = (text = formatText(getString(entries[entry][0]), entries[entry][1], entries[entry], 2)).indexOf(marker)) != -1) {
                     int textStart = markerAt + (marker.length() + 1);
                     smallFont.drawTextWrapped(this.graphics, text, textStart, text.length(), 25, rowY, 93, 40, 9, 0);
                  }

                  if((page + 1) % pageCount != 0) {
                     frameSprites.drawFrame(this.graphics, 10, 100, 115, 0);
                  }

                  if(page + 1 != 1) {
                     frameSprites.drawFrame(this.graphics, 11, 110, 115, 0);
                  }

                  // Items are 40 px tall from y 27, matching the 27 + row * 40 used for
                  // cursor-only highlight moves.
                  rowY += 40;
               }

               if(pageCount > 0) {
                  smallFont.drawText(this.graphics, (new StringBuffer()).append(getCachedString(2)).append(" ").append(page + 1).append("/").append(pageCount).toString(), 64, 115, 0, 1);
               } else if(gridSize == 0) {
                  smallFont.drawText(this.graphics, getCachedString(8), 64, 64, 0, 1);
               }

               updateCommands(textFont, 1, -1);
               needsRedraw = false;
            } else if(gridCursor != drawnCursor && gridSize > 0) {
               this.graphics.setColor(16777215);
               this.graphics.drawRect(23, 27 + drawnCursor * 40, 95, 39);
               this.graphics.setColor(16359170);
               this.graphics.drawRect(23, 27 + gridCursor % 2 * 40, 95, 39);
               drawnCursor = gridCursor % 2;
            }
         }
      } else if(event == 2) {
         // Count comes from countAssigned, and the starting cursor below, the oldest unseen item,
         // maps items through findEntryIndex as the grid does.
         gridSize = countAssigned();
         gridCursor = 0;
         drawnCursor = 0;

         for(int item = gridSize - 1; item >= 0; --item) {
            if(cells[findEntryIndex(item)][0] == 0) {
               gridCursor = item;
               break;
            }
         }

         listIcons = new Animation(6297588);
         needsRedraw = true;
      } else if(event == 3) {
         listIcons.clear();
         listIcons = null;
         // Leaving this screen sets cursor to bombTimer and requests a repaint of whatever is
         // below.
         cursor = bombTimer;
         needsRedraw = true;
      }

   }

   private void drawSlotHeader() {
      drawTitleCard(-1, getCachedString(6));
      this.drawStatusBar();
   }

   private void updateNameEntry(int event, int depth, int[] args) {
      if(event == 0) {
         // Like the options screen, forwards keys to the screen below before handling its own.
         dispatchChild(depth - 1, stateIds[depth - 1], 0, args);
         if(depth == stackTop) {
            if(((keyState & ~lastKeys) & 131076) != 0) {
               if(editTop - 1 >= 0) {
                  editOffset = editStack[--editTop];
               }

               needsRedraw = true;
            } else if(((keyState & ~lastKeys) & 1048576) != 0 || ((keyState & ~lastKeys) & 256) != 0) {
               if(editNextOffset != -1) {
                  editStack[editTop++] = (short)editOffset;
                  // Page stack holds at most 10 offsets; the tenth push overwrites the top.
                  if(editTop == 10) {
                     --editTop;
                  }

                  editOffset = editNextOffset;
               }

               needsRedraw = true;
            } else {
               if(editing) {
                  // The letter picker only takes keys once the last page is shown; until then,
                  // only paging keys act and back is ignored.
                  if(editNextOffset == -1) {
                     if(((keyState & ~lastKeys) & 2129952) != 0) {
                        // Stores the chosen letter as 0 for A, 1 for B and so on, then pops three
                        // states, closing this screen and the two below it.
                        cells[editIndex][2] = (short)(letterCursor + 0);
                        editing = false;
                        resetView();
                        popState(true);
                        popState(true);
                        popState(true);
                     } else if(((keyState & ~lastKeys) & 262160) != 0) {
                        --letterCursor;
                        if(letterCursor < 0) {
                           // Left from A wraps to the last letter; right past the last wraps to A.
                           letterCursor = letterCount - 1;
                        }

                        needsRedraw = true;
                     } else if(((keyState & ~lastKeys) & 524352) != 0) {
                        ++letterCursor;
                        if(letterCursor >= letterCount) {
                           letterCursor = 0;
                        }

                        needsRedraw = true;
                     }

                     // Returns so a select on the picker is not also treated as the non-editing
                     // select below.
                     return;
                  }
               } else if(((keyState & ~lastKeys) & 2129952) != 0) {
                  resetView();
                  popState(true);
                  popState(true);
                  popState(true);
                  return;
               } else if(((keyState & ~lastKeys) & 16384) != 0) {
                  resetView();
                  popState(true);
               }
            }
         }
      } else if(event == 1) {
         if(needsRedraw) {
            this.drawHeader();
            this.graphics.setClip(0, 0, 128, 128);
            // Sprite frame 14 + itemNames index - 1, the same frames the options grid uses for
            // slots 0..7.
            frameSprites.drawFrame(this.graphics, 14 + entries[editIndex][1] - 1, 20, 36, 0);
            smallFont.drawText(this.graphics, editSubtitle, 14, 50, 12, 0);
            smallFont.drawText(this.graphics, editValue, 115, 50, 0, 8);
            this.graphics.setColor(16777215);
            this.graphics.drawLine(14, 51, 114, 51);
            // The body text is paged inside a 100x45 box; editNextOffset is both the down-arrow
            // flag and the next page start.
            editNextOffset = smallFont.drawTextWrapped(this.graphics, editTitle, editOffset, editTitle.length(), 14, 53, 100, 45, 8, 0);
            if(editNextOffset != -1) {
               frameSprites.drawFrame(this.graphics, 10, 64, 117, 0);
            }

            if(editOffset != 0) {
               frameSprites.drawFrame(this.graphics, 11, 64, 54, 0);
            }

            if(editing && editNextOffset == -1) {
               // Each letter takes 13 px of box width; with 3 letters the box is 39 wide from x
               // 44, letters at 53, 64 and 75.
               int boxWidth = letterCount * 13;
               this.graphics.setColor(3368601);
               this.graphics.drawRect(64 - boxWidth / 2, 105, boxWidth, 10);
               this.graphics.setColor(16359170);
               int letterX = 64 - boxWidth / 2 + 9;

               for(int letter = 0; letter < letterCount; ++letter) {
                  smallFont.drawText(this.graphics, (new StringBuffer()).append("").append((char)(65 + letter)).toString(), letterX, 114, 0, 1);
                  if(letter == letterCursor) {
                     // Selection square is 8x8, offset 5 left of the letter's centred x.
                     this.graphics.drawRect(letterX - 5, 106, 8, 8);
                  }

                  letterX += 11;
               }

               frameSprites.drawFrame(this.graphics, 12, 64 - boxWidth / 2 - 9, 116, 0);
               frameSprites.drawFrame(this.graphics, 13, 64 + boxWidth / 2 + 3, 116, 0);
            }

            if(editing) {
               updateCommands(textFont, -1, 3);
            } else {
               updateCommands(textFont, 1, 2);
            }

            needsRedraw = false;
         }
      } else if(event == 2) {
         // Maps the list cursor to an entry with the same rule the list used, so the opened entry
         // matches the highlighted row.
         if(taggedOnly) {
            editIndex = findEntryIndex(listCursor);
         } else {
            editIndex = entryCount - 1 - listCursor;
         }

         editTitle = formatText(getString(entries[editIndex][0]), entries[editIndex][1], entries[editIndex], 2);
         editSubtitle = (new StringBuffer()).append("¤").append(itemNames[entries[editIndex][1]]).append("¤").toString();
         editValue = formatShortDate(cellTimes[editIndex]);
         // Opening an unseen entry marks it seen; status 2 is left unchanged.
         if(cells[editIndex][0] == 0) {
            cells[editIndex][0] = 1;
         }

         needsRedraw = true;
         editOffset = 0;
         editStack = new short[10];
         editTop = 0;
         // The picker opens only when [1] is set and no answer is stored in [2]; its letter count
         // is the number of backslashes in the text.
         if(cells[editIndex][1] != -1 && cells[editIndex][2] == -1) {
            editing = true;
            letterCursor = 0;
            letterCount = countChar(editTitle, 92);
         }
      } else if(event == 3) {
         // Drops the text and page stack; editing and editIndex keep their values for the next
         // setup.
         editValue = null;
         editSubtitle = null;
         editTitle = null;
         editStack = null;
      }

   }
}
