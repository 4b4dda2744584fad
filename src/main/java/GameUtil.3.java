/*
 * Runs three screens of a canvas-based state machine: the title screen with its main menu,
 * character customization, and a paged about text; it also loads a binary entry table. Each screen
 * handler takes an action code, the state id and an argument array, and its update branch reads
 * input only when the state id equals stackTop. Update and render share static fields such as
 * stage, cursor, needsRedraw, tickCounter and drawnCursor. Update changes them and sets
 * needsRedraw, and render repaints and clears it. The enter action acquires and caches resources
 * and the leave action releases them, so enter must run before the first update or render.
 */
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil extends Canvas
  implements Runnable, CommandListener
{
  /**
   * Picks whether getVersionLabel appends text 0 or text 1.
   */
  private static boolean menuToggle;
  public static int lastKeys;
  public static int keyState;
  public static int counter;
  public static int dragAxis;
  public static int eventCode;
  public static int scratchInts[] = new int[16];
  private static long timers[];
  public static int frameInterval;
  public static int frameIndex;
  public static boolean forceRedraw = false;
  private Graphics graphics;
  private static int frameDelay = 2000;
  public Thread gameThread = null;
  private String statusText = null;
  /**
   * drawTextPage and setTextPage read the entry at stackTop, and the value 12 switches to a
   * different text layout.
   */
  private static int stateIds[] = new int[8];
  private static int stackTop = 0;
  public static byte slotUseCounts[];
  public static int mapLayers[][][];
  public static int frames[][][];
  public static byte blockSizes[][];
  private static String hintTexts[];
  private static String hints[];
  private static String bonusNames[];
  public static long tickCounter;
  private static int cursor;
  private static Animation backdrop;
  private static String menuItems[];
  public static String helpLines[];
  private static int stage;
  private static byte menuOptions[];
  private static byte parentOptions[];
  private static String headerText;
  private static byte mainOptions[];
  /**
   * Set by update to ask render for a full repaint. Render clears it once it has painted.
   */
  private static boolean needsRedraw;
  private static boolean textDirty;
  private static String titleText;
  private static String subtitle;
  /**
   * One byte per title letter, giving how many pixels that letter is raised: 5 at the wave peak,
   * falling by 1 per step down to 0.
   */
  private static byte waveHeights[];
  /**
   * The letter at the wave peak. It runs from 0 to waveHeights.length + 19, and values past the
   * last letter leave every letter falling, which makes a pause between waves.
   */
  private static int waveIndex;
  /**
   * Main-menu position kept while a confirmation dialog is open, so backing out can restore it.
   */
  private static int savedCursor;
  /**
   * Last highlighted option. The resume action copies it back into cursor.
   */
  private static int highlightCursor;
  private static Animation iconSheet;
  private static boolean titleDrawn = false;
  /**
   * Customization phase: 0 start, 1 background, 2 color editing, 3 intro pages, 4 finished.
   */
  private static int customizeStep;
  private static boolean primaryModel;
  private static boolean previewDirty = false;
  public static boolean customizeChosen;
  private static String characterName;
  private static int partStyles[];
  private static Animation avatar;
  /**
   * Four color rows, each 0 to 7. Rows 0, 2 and 3 color the three body parts, and row 1 is the
   * skin.
   */
  private static byte colorChoices[];
  /**
   * RGB value shown in each row's swatch, indexed the same way as colorChoices.
   */
  private static int swatchColors[];
  private static int colorRow;
  private static byte partSlots[];
  public static byte progressFlags[];
  public static short entryIds[];
  public static short entryValues[];
  public static byte entryTypes[];
  public static byte entryFlags[];
  public static byte entryLevels[];
  public static byte entryGroups[];
  public static short entryStarts[][];
  public static short entryEnds[][];
  private static int introPage;
  private static Animation hudPanel;
  private static String pageText;
  /**
   * Holds up to 20 earlier page start offsets so the up key can go back. historySize is the number
   * in use.
   */
  private static short pageHistory[];
  private static short historySize;
  private static int pageStart;
  /**
   * Start offset of the following page, or -1 when the current page reaches the end of the text.
   */
  private static int nextPageStart;
  private static boolean menuStack;
  private static String messageText;
  private static boolean setupDone = false;
  public Image background;
  public Graphics screenGraphics;
  private static Animation frameSprites;
  public int dirtyCounter;
  private static Stack stateStack = new Stack();
  private static int drawnCursor;
  public static Font font;
  public static Hero heroes[];
  public static int nextScene;
  private static Animation smallFont;
  private static Animation textFont;
  private static short stats[];
  private static short statBudget;

  // Title screen and main menu: 0 = update, 1 = render, 2 = enter, 3 = leave, 4 = resume
  private void handleTitleEvents(int action, int state, int[] args)
  {
    // Update: advances the wave or runs menu input for the current stage, then acts on any
    // selected option.
    if(action == 0)
    {
      if(state == stackTop)
      {
        int selected = 0;
        // tickCounter counts down by frameInterval on each update, and the wave moves one step each
        // time it drops to 0, after which it is reset to 50.
        tickCounter -= frameInterval;
        switch(stage)
        {
        case 0:
          if(tickCounter <= 0L)
          {
            // With a 10-letter title, waveIndex steps 0 to 29 and wraps at 30. Steps 10 to 29 give
            // no new peak, so the tail 5,4,3,2,1 fades out and the title rests before the next
            // wave.
            waveIndex++;
            if(waveIndex >= waveHeights.length + 20)
              waveIndex = 0;
            for(int j = 0; j < waveHeights.length; j++)
              waveHeights[j] = j == waveIndex ? (byte) 5 : (byte) Math.max(waveHeights[j] - 1, 0);
            tickCounter = 50L;
          }
          // keyState & ~lastKeys keeps only the bits pressed since the previous update, so holding
          // the key advances the stage only once.
          if((keyState & ~lastKeys & 0x208020) != 0)
          {
            tickCounter = 50L;
            stage++;
            playSound(5, true);
            needsRedraw = true;
          }
          break;

        case 1:
          // Stage 1 lasts one update: showMenu switches to stage 2 with the main options.
          showMenu(mainOptions, null, getText(9));
          break;

        case 2:
          {
            int choice;
            // A return of -1 is handled as back and a non-negative value as a selection. Any other
            // negative value leaves the stage unchanged.
            if((choice = handleQuestMenuInput(menuOptions.length)) == -1)
            {
              // Back from a submenu returns to the main menu. Back from the main menu pushes state
              // 33, the same as option 6.
              if(parentOptions != null)
              {
                showMenu(mainOptions, null, getText(9));
                break;
              }
              pushState(33, args);
              break;
            }
            if(choice >= 0)
            {
              selected = 1;
              needsRedraw = true;
            }
            break;
          }

        case 3:
          {
            int choice;
            // Both answers start the game, and customizeChosen is true only for the first one.
            // Back returns to the menu at savedCursor.
            if((choice = handleQuestMenuInput(2)) == -1)
            {
              stage = 2;
              cursor = savedCursor;
              needsRedraw = true;
              break;
            }
            if(choice >= 0)
            {
              // Paints a black 128x128 screen with the text centred at 64,64 before pushing state
              // 2.
              graphics.setClip(0, 0, 128, 128);
              graphics.setColor(0);
              graphics.fillRect(0, 0, 128, 128);
              textFont.drawText(graphics, new StringBuffer().append(getText(27)).append("...").toString(), 64, 64, 12, 1);
              customizeChosen = choice == 0;
              pushState(2, args);
            }
            break;
          }

        case 4:
          {
            int choice;
            // Answer 0 moves on to the stage 3 question. Answer 1 or back returns to the menu, and
            // any other negative value waits.
            if((choice = handleQuestMenuInput(2)) != -1 && choice != 1)
            {
              if(choice == 0)
              {
                needsRedraw = true;
                stage = 3;
              }
              break;
            }
            stage = 2;
            cursor = savedCursor;
            needsRedraw = true;
            break;
          }

        default:
          break;
        }
        if(selected != 0)
        {
          savedCursor = cursor;
          // The switch is on the option id stored at the cursor, not on the cursor position. Ids
          // not listed here, such as 2, do nothing.
          switch(menuOptions[cursor])
          {
          case 0:
            // With a save present, the stage 4 question comes first and the second answer is
            // preselected. Without one, the game goes straight to stage 3 with the first answer
            // selected.
            cursor = readSaveSummary() != null ? 1 : 0;
            stage = readSaveSummary() != null ? 4 : 3;
            break;

          case 1:
            // Continue: sets nextScene to 1 and replaces this state with state 30.
            nextScene = 1;
            replaceState(30, true, args);
            break;

          case 3:
            pushState(3, args);
            break;

          case 4:
            pushState(4, args);
            break;

          case 5:
            pushState(5, args);
            break;

          case 6:
            pushState(33, args);
            break;

          default:
            break;
          }
          return;
        }
      }
    } else
    {
      if(action == 4)
      {
        // Resume: drawnCursor = -1 makes the next render redraw the option list even when the
        // cursor did not move.
        cursor = highlightCursor;
        needsRedraw = true;
        drawnCursor = -1;
        return;
      }
      if(action == 1)
      {
        graphics.setClip(0, 0, 128, 128);
        // A full repaint first restores the whole background image.
        if(needsRedraw)
          graphics.drawImage(background, 0, 0, 0);
        switch(stage)
        {
        case 0:
          {
            // On the first frame only, draws the two bottom text lines. Later frames never repaint
            // them.
            if(!titleDrawn)
            {
              needsRedraw = false;
              String s = new StringBuffer().append(getText(11)).append(" ").append(statusText).toString();
              textFont.drawText(graphics, s, 2, 116, 0, 4);
              textFont.drawText(graphics, subtitle, 2, 126, 0, 4);
            }
            // After the first frame, only the band from y 79 to 106 is restored, which clears the
            // letters drawn at their old heights.
            if(titleDrawn || needsRedraw)
            {
              needsRedraw = false;
              graphics.setClip(0, 79, 128, 28);
              graphics.drawImage(background, 0, 0, 0);
            }
            // Each title letter is drawn separately, lifted by its wave height
            int x = 64 - titleText.length() * 7 / 2 + 2;
            int j = 0;
            while(j < waveHeights.length)
            {
              textFont.drawGlyphs(graphics, titleText, j, 1, x + 1, 105 - waveHeights[j], 0, 16385);
              j++;
              x += 7;
            }
            titleDrawn = true;
            graphics.setClip(0, 0, 128, 128);
            break;
          }

        case 2:
          {
            // Labels come from helpLines indexed by option id, so the enter action's change to
            // helpLines[1] shows up here.
            String labels[] = new String[menuOptions.length];
            for(int j = 0; j < menuOptions.length; j++)
              labels[j] = helpLines[menuOptions[j]];

            // A full redraw repaints the dialog. Otherwise only the option list is redrawn, and
            // only when the cursor differs from drawnCursor.
            if(needsRedraw)
            {
              drawDialog(headerText, labels, cursor, -1, 43, -1, 0, false);
              needsRedraw = false;
            } else
            if(drawnCursor != cursor)
            {
              drawOptions(labels, cursor);
              drawnCursor = cursor;
              highlightCursor = cursor;
            }
            updateCommands(textFont, 1, 0);
            break;
          }

        case 3:
        case 4:
          {
            // Stage 3 and stage 4 show different questions but the same two answers.
            String question = stage == 3 ? getText(458756) : getText(458757);
            String answers[] = {
                getText(0), getText(1)
            };
            if(needsRedraw)
            {
              drawDialog(question, answers, cursor, -1, 43, -1, 0, false);
              updateCommands(textFont, 1, 0);
              needsRedraw = false;
              break;
            }
            if(drawnCursor != cursor)
            {
              drawOptions(answers, cursor);
              drawnCursor = cursor;
            }
            break;
          }

        default:
          break;
        }
        return;
      }
      if(action == 2)
      {
        resetKeys();
        // frameSprites is created on the first entry only and kept afterwards. The leave action
        // does not clear it.
        if(frameSprites == null)
          frameSprites = new Animation(6292872);
        stage = 0;
        tickCounter = 50L;
        needsRedraw = true;
        drawnCursor = -1;
        screenGraphics.drawImage(loadImage(4194308), 0, 0, 0);
        titleText = getText(16);
        waveHeights = new byte[titleText.length()];
        // Starts 8 steps before the wrap at length + 20, so the first wave reaches letter 0 on the
        // eighth step.
        waveIndex = waveHeights.length + 12;
        subtitle = getText(17);
        acquire(7);
        acquire(9);
        reloadCache();
        long summary[];
        // Without a save, option 1 is left out. With one, option 1 is listed first.
        if((summary = readSaveSummary()) == null)
        {
          mainOptions = new byte[] {
              0, 3, 4, 5, 6
          };
        } else
        {
          if(summary[1] == 0L)
            mainOptions = new byte[] {
                1, 0, 3, 4, 5, 6
            };
          else
            mainOptions = new byte[] {
                1, 0, 3, 4, 5, 6
            };
          // The label for option 1 becomes a text followed by the short date stored in summary[0].
          helpLines[1] = new StringBuffer().append(getText(589951)).append(" ").append(formatShortDate(summary[0])).toString();
        }
        playSound(0, true);
        flushResources();
        resetKeys();
        return;
      }
      if(action == 3)
      {
        // Leave: drops the title strings and menu arrays and releases resource 7.
        subtitle = null;
        titleText = null;
        waveHeights = null;
        mainOptions = null;
        menuOptions = null;
        release(7);
        reloadCache();
        flushResources();
      }
    }
  }

  private static void showMenu(byte[] options, byte[] parent, String header)
  {
    // Every menu starts at savedCursor. The stored parent makes back at stage 2 return to the main
    // menu instead of pushing state 33.
    cursor = savedCursor;
    headerText = header;
    parentOptions = parent;
    menuOptions = options;
    tickCounter = 50L;
    stage = 2;
    needsRedraw = true;
  }

  private static String getVersionLabel()
  {
    // Joins text 589961 with text 0 or text 1, depending on menuToggle.
    return new StringBuffer().append(getText(589961)).append(" ").append(getText(menuToggle ? 0 : 1)).toString();
  }

  // Character customization screen: 0 = update, 1 = render, 2 = enter, 3 = leave
  private void handleCustomize(int action, int state, int[] args)
  {
    if(action == 0)
    {
      if(state == stackTop)
      {
        // The avatar animation advances one tick each time tickCounter runs out, and is then reset
        // to 100.
        tickCounter -= frameInterval;
        if(tickCounter <= 0L)
        {
          avatar.tick();
          tickCounter = 100L;
        }
        switch(customizeStep)
        {
        // Moves to the background phase, or when customizeChosen is false skips color editing and
        // goes straight to the intro pages.
        case 0:
          customizeStep++;
          needsRedraw = true;
          if(!customizeChosen)
            customizeStep = 3;
          break;

        case 1:
          customizeStep++;
          needsRedraw = true;
          break;

        case 2:
          {
            needsRedraw = true;
            handleColorInput();
            break;
          }

        // While introPage is negative, each confirm shows the next page. Once it reaches 0, the
        // next confirm finishes customization.
        case 3:
          if((keyState & ~lastKeys & 0x208020) != 0)
          {
            playSound(5, true);
            if(introPage < 0)
            {
              introPage++;
              needsRedraw = true;
              break;
            }
            // Sets the first four stats to 5 and the budget to 150, copies the avatar into Hero,
            // and replaces this state with state 30 using nextScene -1.
            stats[0] = 5;
            stats[1] = 5;
            stats[2] = 5;
            stats[3] = 5;
            statBudget = 150;
            customizeStep++;
            saveAvatarToHero();
            updateCommands(textFont, -1, -1);
            nextScene = -1;
            replaceState(30, true, args);
          }
          break;

        default:
          break;
        }
        // The two limits together allow only step 2, so confirm moves from color editing to the
        // intro pages.
        if((keyState & ~lastKeys & 0x208020) != 0 && customizeStep < 3 && customizeStep > 1)
        {
          playSound(5, true);
          needsRedraw = true;
          previewDirty = true;
          customizeStep++;
          return;
        }
        // Back: from step 2 it returns to step 1 and closes the screen when customizeChosen. From
        // step 3 it goes back one intro page and stays at step 3, or closes the screen when
        // already on page 0.
        if((keyState & ~lastKeys & 0x4000) != 0 && customizeStep > 1)
        {
          customizeStep--;
          if(customizeChosen)
          {
            needsRedraw = true;
            previewDirty = true;
            if(customizeStep == 1)
            {
              colorRow = 0;
              closeScreen(true);
            }
          }
          if(customizeStep == 2)
          {
            if(introPage > 0)
            {
              introPage--;
              customizeStep++;
              needsRedraw = true;
            } else
            {
              closeScreen(true);
            }
          }
          updateCommands(textFont, -1, -1);
          return;
        }
      }
    } else
    if(action == 1)
    {
      graphics.setClip(0, 0, 128, 128);
      switch(customizeStep)
      {
      case 1:
        drawBackground();
        break;

      case 3:
        // Intro page n shows text 262147 + n in a box inside a panel titled with text 262145.
        if(needsRedraw)
        {
          graphics.setColor(16777215);
          graphics.fillRect(0, 0, 128, 128);
          drawPanel(getText(262145), 0, 0, 128, 128);
          smallFont.drawTextBox(graphics, getText(262147 + introPage), 9, 13, 110, 128, 9, 0);
          updateCommands(textFont, 1, 0);
          needsRedraw = false;
        }
        break;

      default:
        break;
      }
      // This condition holds only at step 2. The background is repainted only when previewDirty
      // was set by entering or leaving that step.
      if(needsRedraw && customizeStep < 3 && customizeStep == 2)
      {
        if(previewDirty)
        {
          drawBackground();
          previewDirty = false;
        }
        textFont.drawText(graphics, getText(262146), 120, 15, 0, 8);
        drawColorPanel(customizeStep == 2);
      }
      if(customizeStep == 2)
      {
        // Drawn on every step-2 render, because the avatar is animated by the update tick.
        drawAvatar();
        return;
      }
    } else
    {
      if(action == 2)
      {
        // Enter: locks assets 1 and 3, builds the default avatar, and clears the first five stats.
        // The 500 start delays the first avatar tick.
        Asset.lock(1);
        Asset.lock(3);
        acquire(4);
        reloadCache();
        primaryModel = true;
        characterName = getText(262144);
        initDefaultAvatar();
        hudPanel = new Animation(6291460);
        customizeStep = 0;
        tickCounter = 500L;
        for(byte b = 0; b < 5; b++)
          stats[b] = 0;
        return;
      }
      if(action == 3)
      {
        // Leave undoes enter: it unlocks the same two assets, disposes of hudPanel and releases
        // resource 4.
        Asset.unlock(1);
        Asset.unlock(3);
        hudPanel.dispose();
        hudPanel = null;
        release(4);
        reloadCache();
      }
    }
  }

  // Four color rows with a swatch each; the selected row gets a marker
  public final void drawColorPanel(boolean active)
  {
    // Rows start at y 53 and are 11 pixels apart (53, 64, 75, 86). Each has a 7x7 swatch inside an
    // 8x8 outline at x 93 and a line at the row's middle from x 85 to x 48.
    drawBox(8, 30, 112, 85, active);
    int row = 0;
    int y = 53;
    while(row < 4)
    {
      graphics.setColor(swatchColors[row]);
      graphics.fillRect(94, y + 1, 7, 7);
      graphics.setColor(10074060);
      graphics.drawRect(93, y, 8, 8);
      graphics.drawLine(85, y + 4, 48, y + 4);
      drawArrow(active && row == colorRow, 84, y, 22);
      row++;
      y += 11;
    }
  }

  public static final void initDefaultAvatar()
  {
    partStyles = new int[3];
    partStyles[0] = 0;
    partStyles[1] = 0;
    partStyles[2] = 0;
    // mapLayers[model][part][style] gives the asset id of a body part, with model 0 used when
    // primaryModel is set.
    int parts[][] = mapLayers[primaryModel ? 0 : 1];
    colorChoices = new byte[4];
    colorChoices[0] = 4;
    colorChoices[1] = 0;
    colorChoices[2] = 7;
    colorChoices[3] = 6;
    avatar = new Animation();
    int partIds[] = {
        parts[0][partStyles[0]], parts[1][partStyles[1]], parts[2][partStyles[2]]
    };
    // The part colors are taken from rows 0, 2 and 3. The skin row, 1, is left out.
    byte colors[] = {
        colorChoices[0], colorChoices[2], colorChoices[3]
    };
    avatar.setup(3472, partIds, null, colors, 0);
    setupAvatar();
  }

  public static final void initAvatarFromHero()
  {
    // Reverses saveAvatarToHero: Hero.colors 0 to 2 go to rows 0, 2 and 3, and Hero.skin goes to
    // row 1.
    primaryModel = Hero.variant == 0;
    characterName = Hero.name;
    // avatar refers to the current member's own Animation, so setupAvatar and later color changes
    // act on that member.
    avatar = Hero.members[Hero.current].animation;
    partStyles = new int[3];
    partStyles[0] = Hero.styles[0];
    partStyles[1] = Hero.styles[1];
    partStyles[2] = Hero.styles[2];
    colorChoices = new byte[4];
    colorChoices[0] = Hero.colors[0];
    colorChoices[1] = (byte) Hero.skin;
    colorChoices[2] = Hero.colors[1];
    colorChoices[3] = Hero.colors[2];
    setupAvatar();
  }

  /**
   * Positions the avatar and sets action 7, then fills swatch slots 0, 2 and 3 from the parts and
   * slot 1 from the skin.
   */
  public static final void setupAvatar()
  {
    avatar.x = 43;
    avatar.y = 93;
    avatar.setAction(7);
    swatchColors = new int[4];
    updateSwatch(0);
    updateSwatch(1);
    updateSwatch(2);
    updateSkinSwatch();
  }

  // Up/down picks a color row, left/right cycles the color of that row
  public final boolean handleColorInput()
  {
    // Only one key is acted on per call because of the else-if chain. Rows stay within 0 to 3, and
    // colors wrap, so 0 minus 1 gives 7 and 7 plus 1 gives 0.
    int changed = 0;
    boolean handled = false;
    if((keyState & ~lastKeys & 0x20004) != 0)
    {
      colorRow = Math.max(colorRow - 1, 0);
      handled = true;
    } else
    if((keyState & ~lastKeys & 0x100100) != 0)
    {
      colorRow = Math.min(colorRow + 1, 3);
      handled = true;
    } else
    if((keyState & ~lastKeys & 0x40010) != 0)
    {
      if(--colorChoices[colorRow] < 0)
        colorChoices[colorRow] = 7;
      changed = 1;
      handled = true;
    } else
    if((keyState & ~lastKeys & 0x80040) != 0)
    {
      if(++colorChoices[colorRow] >= 8)
        colorChoices[colorRow] = 0;
      changed = 1;
      handled = true;
    }
    if(changed != 0)
    {
      // Row 1 changes the skin. Rows 0, 2 and 3 map to body parts 0, 1 and 2 when their swatch is
      // refreshed.
      if(colorRow == 1)
      {
        avatar.setSkin(colorChoices[1]);
        updateSkinSwatch();
      } else
      {
        avatar.setPartColor(partSlots[colorRow], colorChoices[colorRow], colorChoices[1]);
        updateSwatch(colorRow < 1 ? colorRow : colorRow - 1);
      }
    }
    return handled;
  }

  public final void saveAvatarToHero()
  {
    // Stores the style, asset id, frame id and color of each of the three parts, and adds a fixed
    // fourth frame id.
    Hero.styles = new byte[] {
        (byte) partStyles[0], (byte) partStyles[1], (byte) partStyles[2]
    };
    Hero.partIds = new int[] {
        mapLayers[primaryModel ? 0 : 1][0][partStyles[0]], mapLayers[primaryModel ? 0 : 1][1][partStyles[1]], mapLayers[primaryModel ? 0 : 1][2][partStyles[2]]
    };
    Hero.frameIds = new int[] {
        frames[primaryModel ? 0 : 1][0][partStyles[0]], frames[primaryModel ? 0 : 1][1][partStyles[1]], frames[primaryModel ? 0 : 1][2][partStyles[2]], 2099812
    };
    Hero.colors = new byte[] {
        colorChoices[0], colorChoices[2], colorChoices[3]
    };
    Hero.skin = colorChoices[1];
    Hero.variant = 0;
    Hero.name = characterName;
  }

  public static final void clearProgressFlags()
  {
    // progressFlags must already exist, since loadTable creates it.
    for(int i = 0; i < 27; i++)
      progressFlags[i] = 0;
  }

  /**
   * Resource 10 holds a count byte followed by 16 bytes per entry: id, value, four single bytes,
   * then two start shorts and two end shorts.
   */
  public static final void loadTable()
  {
    progressFlags = new byte[27];
    acquire(10);
    reloadCache();
    byte data[] = getCachedBytes(10);
    int offset = 0;
    offset++;
    byte count;
    entryIds = new short[count = (byte) readByte(data, 0)];
    entryValues = new short[count];
    entryTypes = new byte[count];
    entryFlags = new byte[count];
    entryLevels = new byte[count];
    entryGroups = new byte[count];
    entryStarts = new short[count][2];
    entryEnds = new short[count][2];
    for(int i = 0; i < count; i++)
    {
      // Entry i begins at offset 1 + 16 * i, so entry 2 begins at byte 33.
      entryIds[i] = (short) readShort(data, offset);
      offset += 2;
      entryValues[i] = (short) readShort(data, offset);
      offset += 2;
      entryTypes[i] = (byte) readByte(data, offset++);
      entryFlags[i] = (byte) readByte(data, offset++);
      entryLevels[i] = (byte) readByte(data, offset++);
      entryGroups[i] = (byte) readByte(data, offset++);
      entryStarts[i][0] = (short) readShort(data, offset);
      offset += 2;
      entryStarts[i][1] = (short) readShort(data, offset);
      offset += 2;
      entryEnds[i][0] = (short) readShort(data, offset);
      offset += 2;
      entryEnds[i][1] = (short) readShort(data, offset);
      offset += 2;
    }
    release(10);
    reloadCache();
  }

  public final void drawAvatar()
  {
    // Clears the 18x42 area behind the avatar before drawing it, so the previous frame does not
    // show through.
    graphics.setColor(10074060);
    graphics.fillRect(35, 53, 18, 42);
    avatar.draw(graphics);
  }

  // Reads the swatch color of a body part from the palette chosen for it
  public static final void updateSwatch(int part)
  {
    Asset partAsset;
    (partAsset = Asset.get(mapLayers[primaryModel ? 0 : 1][part][partStyles[part]])).load();
    int paletteIds[] = partAsset.paletteIds;
    int paletteIndex;
    // Parts 0, 1 and 2 read color rows 0, 2 and 3. The palette index is the choice minus 1, with
    // -1 wrapping to 7, so choice 0 uses palette 7 and choice 3 uses palette 2.
    if((paletteIndex = colorChoices[part < 1 ? part : part + 1] - 1) < 0)
      paletteIndex = 7;
    Asset palette;
    (palette = Asset.get(paletteIds[paletteIndex])).load();
    byte colorData[] = palette.colorData;
    int entry = 0;
    switch(part)
    {
    case 0:
      entry = 13;
      break;

    case 1:
      entry = 10;
      break;

    case 2:
      entry = 13;
      break;

    default:
      break;
    }
    // Each palette entry is three bytes. Entry 13 covers bytes 39 to 41, which are packed as red,
    // green and blue.
    int pos = entry * 3;
    int slot = part < 1 ? part : part + 1;
    swatchColors[slot] = ((colorData[pos] & 0xff) << 16) + ((colorData[pos + 1] & 0xff) << 8) + (colorData[pos + 2] & 0xff);
  }

  public static final void updateSkinSwatch()
  {
    // The row of blockSizes for the chosen skin supplies the swatch RGB in bytes 3, 4 and 5.
    byte palette[] = blockSizes[colorChoices[1]];
    swatchColors[1] = (palette[3] & 0xff) << 16 | (palette[4] & 0xff) << 8 | palette[5] & 0xff;
  }

  public final void drawBackground()
  {
    drawFrame((String) null, 0, 0, 128, 128);
    updateCommands(textFont, 1, 0);
  }

  // About screen: 0 = update, 1 = render, 2 = enter
  private void handleAbout(int action, int state, int[] args)
  {
    if(action == 0)
    {
      if(state != stackTop)
        return;
      // Input is read only after render has drawn the last change, so one page turn is drawn
      // before the next key is taken.
      if(!textDirty)
        textDirty = handleTextScroll();
      if((keyState & ~lastKeys & 0x4000) != 0)
        closeScreen(true);
    } else
    if(action == 1)
    {
      if(textDirty)
      {
        drawTextPage();
        textDirty = false;
        return;
      }
    } else
    if(action == 2)
    {
      acquire(5);
      reloadCache();
      // Joins the cached lines with a "|" after each one. The line equal to text 327685 also gets
      // the MIDlet-Version application property appended.
      byte lines[][] = (byte[][]) getCachedObject(5);
      StringBuffer buffer = new StringBuffer();
      for(int i = 0; i < lines.length; i++)
      {
        String line;
        if((line = new String(lines[i])).equals(getText(327685)))
        {
          line = new StringBuffer().append(line).append(" ").append(Midlet.app.getAppProperty("MIDlet-Version"))
              .toString();
        }
        buffer.append(line);
        buffer.append("|");
      }
      setTextPage(getText(589955), buffer.toString());
      release(5);
      reloadCache();
      textDirty = true;
      return;
    }
  }

  // Up goes back one page, down goes on to the next one
  private boolean handleTextScroll()
  {
    needsRedraw = false;
    // The up keys take priority: if one is pressed, the down keys are ignored in the same update.
    if((keyState & ~lastKeys & 0x20000) == 0 && (keyState & ~lastKeys & 4) == 0)
    {
      if((keyState & ~lastKeys & 0x100000) != 0 || (keyState & ~lastKeys & 0x100) != 0)
      {
        if(nextPageStart != -1)
        {
          // Pushes the current start before moving on. When the history reaches 20 it is shortened
          // by one, so the newest start overwrites the last slot and the index stays inside the
          // array.
          pageHistory[historySize++] = (short) pageStart;
          if(historySize == 20)
            historySize--;
          pageStart = nextPageStart;
        }
        needsRedraw = true;
      }
    } else
    {
      // Up pops the previous start when the history is not empty, and otherwise stays on the first
      // page.
      if(historySize - 1 >= 0)
        pageStart = pageHistory[--historySize];
      needsRedraw = true;
    }
    // Returns true whenever a page key was pressed, even if the page did not change.
    return needsRedraw;
  }

  private void drawTextPage()
  {
    if(needsRedraw || forceRedraw)
    {
      // State 12 draws the text with textFont in a lower box. Other states draw a header,
      // commands, and smallFont text in a taller area.
      if(stateIds[stackTop] != 12)
      {
        drawHeader(-1, getText(589955));
        updateCommands(textFont, 1, -1);
        nextPageStart = smallFont.drawPagedText(graphics, pageText, pageStart, pageText.length(), 64, 31, 108, 85, 12, 1);
      } else
      {
        nextPageStart = textFont.drawPagedText(graphics, pageText, pageStart, pageText.length(), 64, 88, 108, 30, 9, 1);
      }
      needsRedraw = false;
    }
    // In state 12 a sprite at the bottom marks that more pages follow. Other states draw up and
    // down arrows from the page position.
    if(stateIds[stackTop] == 12)
    {
      if(nextPageStart != -1)
      {
        frameSprites.drawSprite(graphics, 10, 64, 126, 0);
        return;
      }
    } else
    {
      drawScrollArrows(pageStart != 0, nextPageStart != -1);
    }
  }

  private void setTextPage(String title, String text)
  {
    // Resets paging to the first page with an empty history. Text outside state 12 gets 30
    // trailing spaces.
    pageStart = 0;
    pageHistory = new short[20];
    historySize = 0;
    if(stateIds[stackTop] != 12)
      pageText = new StringBuffer().append(text).append("                              ").toString();
    else
      pageText = text;
    needsRedraw = true;
  }
}
