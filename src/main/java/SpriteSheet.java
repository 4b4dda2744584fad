/*
 * One entry of a resource pack, by id: pack = (id >>> 20) & 63, entry = id & 0xFFFFF. An entry holds
 * its bytes (an image, a palette, a clip or a sprite sheet) and the ids it links to (a sheet's
 * palettes, the list of sound clips). Written from its callers; the pack format is this project's
 * own, in its plainest form. Resource "/p<pack>": u16 entry count, then for each entry its int
 * entry number, a u8 link count, that many ints, an int length and that many bytes.
 *
 * A sprite sheet entry's bytes, read by build: u8 part count, per part an int image id, a u8 side
 * mask and a u8 palette index (the part defaults); u8 sequence count, per sequence a u8 frame
 * count, a u8 delay, a u8 loop flag and that many u16 frame numbers; u16 frame count, per frame a
 * u8 layer count and per layer a u8 part, an s16 x, an s16 y and a u8 hidden flag.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet {

	private static Hashtable packs = new Hashtable();

	private static int[] packRefs = new int[64];

	public int id;

	public int[] entryIds;

	public byte[] data;

	public int[] defaultImageIds;

	public byte[] defaultSideMasks;

	public byte[] defaultPalettes;

	/**
	 * One row per sequence: entry 0 is the header (delay in the low byte, 256 when it loops), then
	 * the frame numbers.
	 */
	public int[][] sequences;

	/**
	 * One row per frame, one packed entry per layer: part in bits 0-7, x in bits 8-19, y in bits
	 * 20-31.
	 */
	public int[][] layers;

	private byte[][] hidden;

	/**
	 * The pack's entries by entry number, each as { int[] links, byte[] bytes }; a pack that is
	 * missing reads as empty.
	 */
	private static Hashtable pack(int pack) {
		Hashtable p = (Hashtable) packs.get(new Integer(pack));
		if (p == null) {
			p = new Hashtable();
			try {
				DataInputStream in = new DataInputStream(SpriteSheet.class.getResourceAsStream("/p" + pack));
				for (int n = in.readUnsignedShort(); n > 0; n--) {
					Integer entry = new Integer(in.readInt());
					int[] links = new int[in.readUnsignedByte()];
					for (int j = 0; j < links.length; j++) {
						links[j] = in.readInt();
					}
					byte[] bytes = new byte[in.readInt()];
					in.readFully(bytes);
					p.put(entry, new Object[] { links, bytes });
				}
				in.close();
			} catch (Exception e) {
			}
			packs.put(new Integer(pack), p);
		}
		return p;
	}

	private static Object[] entry(int id) {
		return (Object[]) pack(id >>> 20 & 63).get(new Integer(id & 0xFFFFF));
	}

	public static final SpriteSheet open(int id) {
		SpriteSheet sheet = new SpriteSheet();
		sheet.id = id;
		sheet.entryIds = (int[]) entry(id)[0];
		return sheet;
	}

	/**
	 * Gives the sheet its own copy of the entry's bytes, which callers may patch.
	 */
	public final void load() {
		byte[] src = (byte[]) entry(id)[1];
		data = new byte[src.length];
		System.arraycopy(src, 0, data, 0, src.length);
	}

	public static final void loadPack(int pack) {
		pack(pack);
	}

	/**
	 * An acquired pack stays loaded through releaseAll until it is released as often.
	 */
	public static final void acquire(int pack) {
		packRefs[pack]++;
		pack(pack);
	}

	public static final void release(int pack) {
		if (packRefs[pack] > 0) {
			packRefs[pack]--;
		}
	}

	public static final void releaseAll() {
		for (int pack = 0; pack < packRefs.length; pack++) {
			if (packRefs[pack] == 0) {
				packs.remove(new Integer(pack));
			}
		}
	}

	/**
	 * Reads the sheet id and builds the image parts from the given values, side masks and
	 * palette indexes, or from the sheet's defaults where one is null.
	 */
	public static final Object[] build(int id, int[] values, byte[] attrs, byte[] states, int variant) {
		SpriteSheet sheet = open(id);
		sheet.load();
		byte[] d = sheet.data;
		int p = 0;
		int n = d[p++] & 255;
		sheet.defaultImageIds = new int[n];
		sheet.defaultSideMasks = new byte[n];
		sheet.defaultPalettes = new byte[n];
		for (int i = 0; i < n; i++, p += 6) {
			sheet.defaultImageIds[i] = GameScreen.readInt(d, p);
			sheet.defaultSideMasks[i] = d[p + 4];
			sheet.defaultPalettes[i] = d[p + 5];
		}
		sheet.sequences = new int[d[p++] & 255][];
		for (int i = 0; i < sheet.sequences.length; i++) {
			int[] row = sheet.sequences[i] = new int[(d[p] & 255) + 1];
			row[0] = (d[p + 1] & 255) | (d[p + 2] != 0 ? 256 : 0);
			p += 3;
			for (int j = 1; j < row.length; j++, p += 2) {
				row[j] = GameScreen.readUnsignedShort(d, p);
			}
		}
		sheet.layers = new int[GameScreen.readUnsignedShort(d, p)][];
		sheet.hidden = new byte[sheet.layers.length][];
		p += 2;
		for (int i = 0; i < sheet.layers.length; i++) {
			sheet.layers[i] = new int[d[p] & 255];
			sheet.hidden[i] = new byte[d[p++] & 255];
			for (int j = 0; j < sheet.layers[i].length; j++, p += 6) {
				sheet.layers[i][j] = (d[p] & 255) | (GameScreen.readUnsignedShort(d, p + 1) & 0xFFF) << 8
						| GameScreen.readUnsignedShort(d, p + 3) << 20;
				sheet.hidden[i][j] = d[p + 5];
			}
		}
		sheet.data = null;
		return new Object[] { sheet, ImageCache.createFrames(values != null ? values : sheet.defaultImageIds,
				attrs != null ? attrs : sheet.defaultSideMasks, states != null ? states : sheet.defaultPalettes, variant) };
	}

	public final int isVisible(int frame, int layer) {
		return hidden[frame][layer] == 0 ? 1 : 0;
	}

	/**
	 * Draws the part's image for the flip (bit 1 mirrors, bit 2 flips) at x, y plus the layer's
	 * offset; a mirrored part is placed mirrored about x.
	 */
	public final void drawPart(ImageCache[] parts, int layer, Graphics g, int x, int y, byte[] states, int flip) {
		ImageCache part = parts[(layer & 255) * 4 + flip];
		if (part == null) {
			return;
		}
		int dx = layer << 12 >> 20;
		int dy = layer >> 20;
		part.drawRegion(g, (flip & 1) != 0 ? x - dx - part.width : x + dx, (flip & 2) != 0 ? y - dy - part.height : y + dy,
				part.width, part.height, 0, 0, 0, flip);
	}

	public final int delayOf(int sequence) {
		return sequences[sequence][0] & 255;
	}

	public final boolean isLooping(int sequence) {
		return (sequences[sequence][0] & 256) != 0;
	}

	public final void dispose() {
		data = null;
		sequences = null;
		layers = null;
	}
}
