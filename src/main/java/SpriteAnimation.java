/*
 * Loads a sprite sheet and its per-part images, advances the current sequence frame by frame, and
 * paints it with optional mirroring. loadData is the common path: it releases the old sheet and
 * parts, builds new ones, and resets the sequence, frame, flags and delay. Each frame, the game
 * calls tickAll and then paintAll for each layer; these walk static per-layer linked lists that
 * addToLayer fills. The text helpers share one system font and one markup scheme: '_' toggles
 * underline, '¤' toggles bold, '|' starts a line, and '\\' is skipped.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

 public final class SpriteAnimation
{
	public int sheetId;
	public int posX;
	public int posY;
	public int layer;
	/**
	 * Next node in the layerHeads list this instance was added to; the list is kept ordered by the
	 * layer field.
	 */
	private SpriteAnimation nextInLayer;
	public SpriteSheet sheet;
	public int sequence;
	public int frame;
	/**
	 * Bit set: 1 hides the sprite, 2 means a frame delay is pending, 4 means the sequence end was
	 * reached, 8 freezes frame advance, 32 and 64 are the two mirror bits.
	 */
	private int flags;
	private int frameDelay;
	public int[] partImageIds;
	public byte[] partSideMasks;
	public byte[] partPalettes;
	/**
	 * Four consecutive slots per part, so part p uses parts[p*4] to parts[p*4+3].
	 */
	public ImageCache[] parts;
	/**
	 * Heads of five independent draw lists, indexed by the layer argument of addToLayer and
	 * paintAll.
	 */
	private static SpriteAnimation[] layerHeads = new SpriteAnimation[5];
	public int auxX;
	public int auxY;
	public int auxValue;
	public byte[] scriptData;
	public byte[] cellBounds;
	
	public SpriteAnimation() {}
	
	public SpriteAnimation(int id)
	{
		loadId(id);
	}
	
	public SpriteAnimation(int id, int[] values, byte[] attrs, byte[] states)
	{
		load(id, values, attrs, states);
	}

	public final void reload()
	{

		// loadData clears flags, so they are saved here and restored after the sheet is rebuilt
		// with the same part arrays.
		int savedFlags = flags;
		loadData(sheetId, partImageIds, partSideMasks, partPalettes, 15);
		flags = savedFlags;
	}

	public final void loadData(int id, int[] values, byte[] attrs, byte[] states, int paletteVariant) {
	    release();
	    sheetId = id;

	    // build returns a pair: the sheet at index 0 and the part image array at index 1.
	    Object[] built = SpriteSheet.build(id, values, attrs, states, paletteVariant);
	    sheet = (SpriteSheet) built[0];
	    parts = (ImageCache[]) built[1];

	    partImageIds = values;
	    partSideMasks = attrs;
	    partPalettes = states;

	    // Any null argument falls back to the sheet's own default array, so later part updates
	    // always index a real array.
	    if (partImageIds == null) {
	        partImageIds = sheet.defaultImageIds;
	    }

	    if (partSideMasks == null) {
	        partSideMasks = sheet.defaultSideMasks;
	    }

	    if (partPalettes == null) {
	        partPalettes = sheet.defaultPalettes;
	    }

	    sequence = 0;
	    frame = 0;
	    flags = 0;
	    frameDelay = 0;
	}

	public final void load(int id, int[] values, byte[] attrs, byte[] states)
	{
		loadData(id, values, attrs, states, 15);
	}

	public final void loadId(int id)
	{
		loadData(id, null, null, null, 15);
	}

	public final int readFrom(byte[] data, int offset)
	{
		try
		{
		    // Record layout: a length byte, that many state bytes, an int id, signed short x and
		    // y, two flip bytes, and a sequence byte.
		    short len = (short) (GameScreen.readUnsignedByte(data, offset++) & 255);
		    byte[] states = len == 0 ? null : new byte[len];
		    for (int j = 0; j < len; j++)
		    {
		    	states[j] = data[offset++];
		    }

		    int id = GameScreen.readInt(data, offset); offset += 4;
		    int x = (short) GameScreen.readUnsignedShort(data, offset); offset += 2;
		    int y = (short) GameScreen.readUnsignedShort(data, offset); offset += 2;
		    boolean flip1 = (GameScreen.readUnsignedByte(data, offset++) != 0);
		    boolean flip2 = (GameScreen.readUnsignedByte(data, offset++) != 0);
			byte[] attrs = new byte[8];
			for (int j = 0; j < attrs.length; j++)
			{
				// The shift count is the sum of the flip terms, so both flips give 1<<3 = 8, and
				// flip2 alone gives 1<<2 = 4.
				attrs[j] = (byte) (1 << (flip1?1:0) + (flip2?2:0));
			}
			// load resets flags, so the mirror flags and the sequence must be set after it.
			load(id, null, attrs, states); posX = x; posY = y; setFlag(32, flip1); setFlag(64, flip2); setSequence(GameScreen.readUnsignedByte(data, offset++));
		}
		catch(Exception e){}
		return offset;
	}

	public final void setPartState(int id, int newState)
	{
		// The single-entry array replaces any per-part states and is passed to load as the only
		// state.
		this.partPalettes = new byte[] { (byte)newState };
		load(id, null, null, partPalettes);
	}

	public final void setPartValue(int partIndex, int newValue, int paletteVariant)
	{
		partImageIds[partIndex] = newValue;
		updatePart(partIndex, partPalettes[partIndex], paletteVariant);
	}

	public final void updatePart(int partIndex, int state, int paletteVariant)
	{
		ImageCache part = null;
		try
		{
			partPalettes[partIndex] = (byte)state;
			ImageCache[] newParts = null;
			// Releases the four cached images of this part before replacing them with freshly
			// built ones at the same slots.
			for (int i = 0; i < 4; i++)
			{
				if ((part = parts[partIndex * 4 + i]) != null)
				{
					part.release();
				}
			}
			newParts = ImageCache.createFrames(new int[] { partImageIds[partIndex] }, new byte[] { partSideMasks[partIndex] }, new byte[] { partPalettes[partIndex] }, paletteVariant);
			System.arraycopy(newParts, 0, parts, partIndex * 4, 4);
		}
		catch (Exception e)
		{
			// Any exception, such as a part index past the arrays, ends the update without
			// rethrowing.
			return;
		}
	}

	public final void updateParts(int paletteVariant)
	{
		// Rebuilds only parts 0 to 2 with their current states.
		for (int i = 0; i < 3; i++)
		{
			updatePart(i, partPalettes[i], paletteVariant);
		}
	}

	public final void release()
	{
		if (sheet != null)
		{
			sheet.dispose();
			sheet = null;
		}
		if (parts != null)
		{
			for (int i = 0; i < parts.length; i++)
			{
				if (parts[i] != null)
				{
					parts[i].release();
				}
			}
			parts = null;
		}
	}

	public final void paint(Graphics g)
	{
		if (sheet == null)
		{
			return;
		}
		if (!hasFlag(1))
		{
			// Column 0 of each sequence row is not a frame id; frame n is read from index n+1.
			// Mirror bits 32 and 64 map to flip values 1 and 2, so both together give 3.
			paintFrame(g, sheet.sequences[sequence][frame + 1], posX, posY, (hasFlag(32)?1:0) + (hasFlag(64)?2:0));
		}
	}

	public final void paintFrame(Graphics g, int frameId, int x, int y, int flip)
	{
		// Walks the frame's layers from last to first, drawing only those the sheet reports as
		// visible.
		for (int i = sheet.layers[frameId].length; --i >= 0;)
		{
			if (sheet.isVisible(frameId, i) == 1)
			{
				sheet.drawPart(parts, sheet.layers[frameId][i], g, x, y, partPalettes, flip);
			}
		}
	}

	public final void tick()
	{
		if (!hasFlag(8))
		{
			// While a delay remains, the frame is held and flag 2 stays set.
			if (frameDelay > 0)
			{
				frameDelay--;
				setFlag(2, true);
				return;
			}
			
			this.frame++;
			frameDelay = sheet.delayOf(sequence);
			setFlag(2, false);
			// With a row of length 4, frames 0 to 2 are valid; reaching frame 3 ends the sequence.
			if (this.frame >= this.sheet.sequences[this.sequence].length - 1)
			{
				// When isLooping is true the last frame is held; otherwise the sequence restarts
				// at frame 0.
				if (this.sheet.isLooping(sequence))
				{
					this.frame--;
					setFlag(2, true);
				} else
				{
					resetSequence();
				}
				// Set after resetSequence, so flag 4 stays on even after a restart.
				setFlag(4, true);
				return;
			}
		}
		else if (frameDelay <= 0)
		{
			if (this.frame >= this.sheet.sequences[this.sequence].length - 1)
			{
				setFlag(4, true);
				return;
			}
		}
		else
		{
			setFlag(2, true);
			return;
		}
	}

	public final void setFlag(int flag, boolean enabled)
	{
		if (enabled)
		{
			flags |= flag;
		}
		else
		{
			flags &= ~flag;
		}
	}

	public final boolean hasFlag(int flag)
	{
		// True only when every bit of the mask is set, not just any of them.
		if ((flags & flag) == flag)
		{
			return true;
		}
		return false;
	}

	public final void resetSequence()
	{
		frame = 0;
		frameDelay = sheet.delayOf(sequence);
		setFlag(2, false);
		setFlag(4, false);
	}

	public final void setSequence(int sequence) {
	    // Without a loaded sheet there is no delay table, so the call is ignored.
	    if (this.sheet == null) {
	        return;
	    }
	    this.sequence = sequence;
	    resetSequence();
	}

	public final void setPosition(int x, int y) {
	    this.posX = x;
	    this.posY = y;
	}
	
	public static final void clearAll()
	{
		for (int i = 0; i < layerHeads.length; i++)
		{
			layerHeads[i] = null;
		}
	}

	public static final void tickAll()
	{
		// Lists are ticked in index order, and each list from head to tail.
		for (int i = 0; i < layerHeads.length; i++)
		{
			for (SpriteAnimation spriteAnimation = layerHeads[i]; spriteAnimation != null; spriteAnimation = spriteAnimation.nextInLayer)
			{
				spriteAnimation.tick();
			}
		}
	}

	public static final void paintAll(Graphics graphics, int layer)
	{
		// Drawn head to tail, so sprites with a higher layer value paint over lower ones.
		for (SpriteAnimation spriteAnimation = layerHeads[layer]; spriteAnimation != null; spriteAnimation = spriteAnimation.nextInLayer)
		{
			spriteAnimation.paint(graphics);
		}
	}

	/**
	 * No check is made for an instance already in a list; adding it twice relinks nextInLayer and
	 * can corrupt the list.
	 */
	public final void addToLayer(int layer)
	{
		SpriteAnimation head;
		if ((head = layerHeads[layer]) == null)
		{
			nextInLayer = null;
			layerHeads[layer] = this;
			return;
		}
		if (head.nextInLayer == null)
		{
			// Equal layer values go before the single head here, but after existing equals in the
			// general loop below.
			if (this.layer <= head.layer)
			{
				nextInLayer = head;
				layerHeads[layer] = this;
				return;
			}
			nextInLayer = null;
			head.nextInLayer = this;
			return;
		}
		SpriteAnimation prev = null;
		SpriteAnimation curr;
		// Stops at the first node whose layer value is greater, keeping the list sorted in
		// ascending order.
		for (curr = head; curr != null && this.layer >= curr.layer; curr = curr.nextInLayer)
		{
			prev = curr;
		}
		nextInLayer = curr;
		if (prev == null)
		{
			layerHeads[layer] = this;
			return;
		}
		prev.nextInLayer = this;
	}

	public final void drawClippedText(Graphics g, String text, int x, int y, int rowHeight,
	        int maxWidth, int align, int scroll, int totalScroll, int color) {
	    String cleaned = text.replace('|', ' ');
	    int textWidth = measure(cleaned);
	    int offsetWidth = textWidth - maxWidth + 10;
	    // totalScroll must be non-zero, because this division runs before the fit check. Example:
	    // text width 110 and maxWidth 60 give offsetWidth 60; with scroll 5 of 10, step is 30
	    // pixels.
	    int step = scroll * offsetWidth / totalScroll;
	    int adjust = 0;
	    if (textWidth <= maxWidth) {
	        drawText(g, cleaned, x, y, rowHeight, align);
	        return;
	    }
	    // Flag 8 right-aligns and flag 1 centres the box on x.
	    if ((align & 8) != 0) {
	        adjust = maxWidth;
	    } else if ((align & 1) != 0) {
	        adjust = maxWidth >> 1;
	    }
	    int clipX = g.getClipX();
	    int clipY = g.getClipY();
	    int clipH = g.getClipHeight();
	    int clipW = g.getClipWidth();
	    // Clips to the box width over a fixed 320-pixel height, then fills a 21-pixel band behind
	    // the text in the given colour.
	    g.setClip(x - adjust, 0, maxWidth, 320);
	    int prevColor = g.getColor();
	    g.setColor(color);
	    g.fillRect(x - adjust, y - 14, maxWidth, 21);
	    g.setColor(prevColor);
	    drawMarkupText(g, cleaned, 0, cleaned.length(), x - step - adjust, y, rowHeight, 0);
	    // Restores the caller's clip so later drawing is not confined to the box.
	    g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * The charPitch argument is used as the character pitch minus 4; characters are drawn one at a
	 * time, centred in each slot.
	 */
	public final void drawVerticalText(Graphics g, String text, int x, int y,
	        int charPitch, int align) {
	    charPitch += 4;
	    int totalH = text.length() * charPitch;
	    int sx = x;
	    if ((align & 8) != 0) {
	        sx = x - totalH;
	    } else if ((align & 1) != 0) {
	        sx = x - (totalH >> 1);
	    }
	    // Example: pitch 6 becomes 10, so three centred characters at x=100 span 30 pixels and are
	    // drawn at 90, 100 and 110.
	    sx += charPitch >> 1;
	    int i = 0;
	    while (i < text.length()) {
	        drawMarkupText(g, text, i, 1, sx, y, 0, 1);
	        i++;
	        sx += charPitch;
	    }
	}

	public final void drawText(Graphics g, String text, int x, int y, int rowHeight, int align)
	{
		drawMarkupText(g, text, 0, text.length(), x, y, rowHeight, align);
	}

	public final void drawMarkupText(Graphics g, String text, int start, int len, int x, int y, int lineHeight, int align) {
	    if (lineHeight == 0) {
	        // Zero means the default line height of 16.
	        lineHeight = 16;
	    }
	    if (len == 0) {
	        return;
	    }
	    Font largeFont = Font.getFont(0, 0, 8);
	    Font prevFont = g.getFont();
	    int prevColor = g.getColor();
	    int end = Math.min(start + len, text.length());
	    int drawX = x;
	    int drawY = y + 6;
	    int totalWidth = measureRange(text, start, len);
	    g.setFont(largeFont);
	    // Text and underline colour come from the sequence field, not from an argument.
	    g.setColor(sequence);
	    boolean boldDyn = (align & 16384) != 0;
	    boolean underline = false;

	    if ((align & 8) != 0) {
	        drawX = x - totalWidth;
	    } else if ((align & 1) != 0) {
	        drawX = x - (totalWidth >> 1);
	    }

	    // Scans the skipped prefix for '¤' so a substring starts in the same bold state as the
	    // full string.
	    for (int i = 0; i < start; i++) {
	        if (text.charAt(i) == '¤') {
	            boldDyn = !boldDyn;
	        }
	    }

	    for (int i = start; i < end; i++) {
	        int charWidth;
	        char ch = text.charAt(i);
	        switch (ch) {
	            case '_':
	                underline = !underline;
	                continue;
	            case '|': {
	                // Each new line is realigned using only its own width, because measureRange
	                // stops at the next '|'.
	                int lineWidth = measureRange(text, i + 1, end);
	                if ((align & 8) != 0) {
	                    drawX = x - lineWidth;
	                } else if ((align & 1) != 0) {
	                    drawX = x - (lineWidth >> 1);
	                } else {
	                    drawX = x;
	                }
	                drawY += lineHeight;
	                continue;
	            }
	            case ' ':
	                charWidth = 4;
	                break;
	            case '¤':
	                boldDyn = !boldDyn;
	                continue;
	            case '\\':
	                continue;
	            default:
	                charWidth = glyphWidth(ch);
	                // '¿' is drawn two pixels higher than other characters; anchor 36 is the
	                // library's BOTTOM|LEFT.
	                if (ch == '¿') {
	                    g.drawChar(text.charAt(i), drawX, drawY - 2, 36);
	                } else {
	                    g.drawChar(text.charAt(i), drawX, drawY, 36);
	                }
	                // Bold is a second copy one pixel to the right, which widens the character by
	                // one pixel.
	                if (boldDyn) {
	                    if (ch == '¿') {
	                        g.drawChar(text.charAt(i), drawX + 1, drawY - 2, 36);
	                    } else {
	                        g.drawChar(text.charAt(i), drawX + 1, drawY, 36);
	                    }
	                    charWidth++;
	                }
	                break;
	        }
	        if (underline) {
	            int lineColor = g.getColor();
	            g.setColor(sequence);
	            g.drawLine(drawX, drawY - 2, drawX + charWidth, drawY - 2);
	            g.setColor(lineColor);
	        }
	        // Matches measureRange: each glyph advances its width plus one, and a space advances
	        // 5.
	        drawX += charWidth + 1;
	    }
	    g.setColor(prevColor);
	    g.setFont(prevFont);
	}

	public final int drawWrappedText(Graphics g, String text, int x, int y, int width, int height, int lineHeight, int flags)
	{
		return layoutWrappedText(g, text, 0, text.length(), x, y, width, height, lineHeight, flags);
	}

	public final int layoutWrappedText(Graphics g, String text, int start, int len, int x, int y, int width, int height, int lineHeight, int flags) {
	    Font.getFont(0, 0, 8);
	    // Adds 8 to the row spacing and removes 4 from the usable height before layout starts.
	    lineHeight += 8;
	    height -= 4;
	    int end = Math.min(text.length(), start + len);
	    int lineStart = start;
	    int lineCommit = 0;
	    int lineWidth = 0;
	    int wordWidth = 0;
	    int lineIndex = 0;
	    int sy = y + height;
	    // Flag 65536 returns the line count, and flag 1048576 returns the widest line width;
	    // neither draws anything.
	    boolean dryRun = (flags & 65536) != 0;
	    boolean widthProbe = (flags & 1048576) != 0;
	    int maxWidth = -1;
	    boolean boldDyn = (flags & 16384) != 0;

	    int drawY = y + lineHeight;
	    int breakFlags = 0;

	    for (int i = start; i < end; i++) {
	        char ch = text.charAt(i);
	        boolean shouldDraw = (flags & 4 & 8) != 0;
	        boolean shouldBreak = false;

	        switch (ch) {
	            case '\\':
	                break;
	            case '/':
	                shouldDraw = false;
	                shouldBreak = true;
	                lineCommit = i;
	                breakFlags = 1;
	                wordWidth = 0;
	                break;
	            case '_':
	                break;
	            case '|':
	                shouldDraw = false;
	                shouldBreak = true;
	                lineCommit = i;
	                wordWidth = 0;
	                break;
	            case ' ':
	                // A space commits the pending word to the line, so an overflowing word moves
	                // whole to the next line.
	                lineWidth += wordWidth + 4 + 1;
	                lineCommit = i;
	                wordWidth = 0;
	                break;
	            case '¤':
	                boldDyn = !boldDyn;
	                break;
	            default:
	                wordWidth += glyphWidth(ch) + 1;
	                if (boldDyn) {
	                    wordWidth++;
	                }
	                break;
	        }

	        // On overflow, the line breaks at the last space, and the unfinished word's width
	        // carries over into the next line.
	        if (width < lineWidth + wordWidth) {
	            shouldBreak = true;
	        }
	        if (i == end - 1) {
	            // The final character is included by moving the commit point one past it.
	            lineCommit = i + 1;
	            shouldBreak = true;
	            shouldDraw = false;
	            if (widthProbe) {
	                lineWidth += wordWidth;
	            }
	        }

	        if (shouldBreak) {
	            lineIndex++;
	            if (maxWidth < lineWidth) {
	                maxWidth = lineWidth;
	            }
	            if (!shouldDraw && lineCommit - lineStart > 0 && !dryRun && !widthProbe) {
	                drawMarkupText(g, text, lineStart, lineCommit - lineStart, x, drawY, 0, flags);
	            }
	            // The next line starts after the break character, which is skipped.
	            lineStart = lineCommit + 1;
	            lineWidth = 0;
	            drawY += lineHeight;
	            // Layout stops when the next row would reach y+height, or right after a '/' break.
	            // In draw mode it returns the index where the next page starts, or -1 if the text
	            // is finished.
	            if (drawY >= sy || breakFlags != 0) {
	                if (0 > maxWidth) {
	                    maxWidth = 0;
	                }
	                if (widthProbe) {
	                    return maxWidth;
	                }
	                if (dryRun) {
	                    return lineIndex;
	                }
	                if (lineStart < end) {
	                    return lineStart;
	                }
	                return -1;
	            }
	        }
	    }

	    if (lineWidth > maxWidth) {
	        maxWidth = lineWidth;
	    }
	    if (widthProbe) {
	        return maxWidth;
	    }
	    if (dryRun) {
	        return lineIndex;
	    }
	    return -1;
	}

	public final int glyphWidth(int c) {
	    if (c == 32) {
	        return 4;
	    } else {
	        // Uses the same system font that drawMarkupText draws with, narrowed by 2 pixels per
	        // glyph.
	        Font largeFont = Font.getFont(0,0,8);
	        return largeFont.charWidth((char) c) - 2;
	    }
	}

	public final int measure(String s) {
	    return measureRange(s, 0, s.length());
	}

	public final int measureRange(String text, int start, int len) {
	    Font.getFont(0, 0, 8);
	    int end = Math.min(text.length(), start + len);
	    int count = 0;
	    boolean boldDyn = false;
	    int i = start;

	    while (i < end) {
	        int charCode = text.charAt(i);

	        // Measures only up to the first '|', so it gives the width of one line.
	        if (charCode == 124) {
	            return count;
	        }

	        if (charCode == 164) {
	            boldDyn = !boldDyn;
	        } else if (charCode == 32) {
	            count += 5;
	        } else if (charCode != 95 && charCode != 92) {
	            count += glyphWidth(charCode) + 1;
	            if (boldDyn) {
	                count += 1;
	            }
	        }

	        i++;
	    }
	    return count;
	}
}
