/*
 * Builds and caches decoded images keyed by a packed int, shared through a reference count.
 * createFrames loads sheet bytes once per id, optionally patches palette and character data, fixes
 * a chunk checksum, mirrors for each requested side, then decodes. Each call to createFrames
 * raises refCount per slot it fills, and release drops the entry from the cache at zero.
 * drawRegion draws a clipped sub-rectangle of the image, with optional flipping.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCache {

	public int key;

	private Image image;

	public int width;

	public int height;

	private int offset;

	private int refCount;

	private ImageCache(int key) {
		this.key = key;
	}


	/**
	 * Maps a boxed packed key to its entry; shared by every caller of createFrames.
	 */
	private static Hashtable cache = new Hashtable(20);


	/**
	 * Returns four slots per id, indexed n*4+side; a side not set in its mask, or any exception
	 * while building, leaves that slot null.
	 */
	public static final ImageCache[] createFrames(int[] ids, byte[] masks, byte[] paletteIdx,
			int variant) {
		ImageCache[] frames = new ImageCache[4 * ids.length];
		for (int n = 0; n < ids.length; n++) {
			int id = ids[n];
			try {
				// Without a mask only side 0 is built.
				byte mask = masks == null || n >= masks.length ? (byte) 1 : masks[n];
				byte palette = paletteIdx == null || n >= paletteIdx.length ? (byte) 0 : paletteIdx[n];
				byte[] buf = null;
				int[] srcIds = null;
				for (int bit = 0; bit < 4; bit++) {
					if ((mask & 1 << bit) == 0) {
						continue;
					}

					int side = bit;
					int k = ImageCache.packKey(id, side, palette, variant);
					Integer boxed = new Integer(k);
					ImageCache entry;
					if ((entry = (ImageCache) ImageCache.cache.get(boxed)) == null) {
						entry = new ImageCache(k);
						// buf is loaded once per id and reused across its sides.
						if (buf == null) {
							SpriteSheet sheet = SpriteSheet.open(id);
							srcIds = sheet.entryIds;
							sheet.load();
							buf = sheet.data;
						}

						entry.offset = 0;
						if (palette != 0) {
							SpriteSheet sheet = SpriteSheet.open(srcIds[palette - 1]);
							sheet.load();
							GameScreen.appendPayload(buf, sheet.data);
						}

						if (variant != 15) {
							System.arraycopy(GameScreen.characterData[variant], 0, buf, 44,
									GameScreen.characterData[variant].length);
						}

						// recompute the checksum of the chunk following the image header
						int chunkLength = GameScreen.readInt(buf, 33);
						// The CRC spans the four type bytes plus chunkLength data bytes and is
						// written just after the data.
						GameScreen.writeInt(buf, 41 + chunkLength, GameScreen.crc32(buf, 37, chunkLength + 4));
						if (side != 0) {
							GameScreen.mirrorPng(buf, side);
						}

						entry.image = Image.createImage(buf, 0, buf.length);
						// Mirroring again restores buf for the next side.
						if (side != 0) {
							GameScreen.mirrorPng(buf, side);
						}
						entry.width = entry.image.getWidth();
						entry.height = entry.image.getHeight();
						ImageCache.cache.put(boxed, entry);
					}

					entry.refCount++;
					frames[n * 4 + side] = entry;
				}

			}
			catch (Exception ignored) {}
		}

		return frames;
	}


	public final int hashCode() {
		return this.key;
	}


	public final void release() {
		// At zero or below the entry leaves the cache, so a later createFrames call rebuilds it.
		if (--this.refCount <= 0) {

			this.image = null;
			ImageCache.cache.remove(new Integer(this.key));
		}
	}


	public static final int packKey(int id, int side, int palette, int variant) {
		// Bits 0-15 hold id>>>2, 16-21 id>>>20, 22-23 side, 24-27 palette, 28-31 variant; e.g. id
		// 8, side 1, palette 0, variant 0 gives 2 | 1<<22.
		return id >>> 2 & 65535 | (id >>> 20 & 63) << 16 | (side & 3) << 22 | (palette & 15) << 24
				| (variant & 15) << 28;
	}


	public final void drawRegion(Graphics graphics, int screenX, int screenY, int w, int h, int imageX, int imageY,
			int unused, int flags) {
		// For example, screenX -3 with w 10 draws 7 columns and, unless flipped horizontally,
		// starts 3 columns further into the image.
		if (screenX < 0) {
			if ((w += screenX) <= 0) {
				return;
			}

			if ((flags & 1) == 0) {
				imageX -= screenX;
			}

			screenX = 0;
		}

		if (screenY < 0) {
			if ((h += screenY) <= 0) {
				return;
			}

			if ((flags & 2) == 0) {
				imageY -= screenY;
			}

			screenY = 0;
		}

		if (imageX + w > this.width) {
			if ((flags & 1) != 0) {
				screenX += imageX + w - this.width;
			}

			w = this.width - imageX;
		}

		if (imageY + h > this.height) {
			if ((flags & 2) != 0) {
				screenY += imageY + h - this.height;
			}

			h = this.height - imageY;
		}

		GameScreen.saveClip(graphics);
		graphics.clipRect(screenX, screenY, w, h);
		int drawX = (flags & 1) != 0 ? screenX - (this.width - imageX - w) : screenX - imageX;
		int drawY = (flags & 2) != 0 ? screenY - (this.height - imageY - h) : screenY - imageY;
		// Anchor 20 is TOP|LEFT, so drawX and drawY place the image's top-left corner.
		graphics.drawImage(this.image, drawX, drawY, 20);
		GameScreen.restoreClip(graphics);
	}


}
