"""Every sprite sheet, image, palette and sound the program loads, as blank placeholders
(sprite packs /p<pack>, written by make_data.py from ENTRIES), and the MIDI files MidiPlayer and
SoundManager open by name (FILES).

Formats (readers):
  pack entry  SpriteSheet.pack: links (ints) + bytes; id = pack << 20 | entry, entries multiples of
              4 below 0x40000 (ImageCache.packKey keys a part image by id >>> 2 & 65535 and pack).
  sheet       SpriteSheet.build (common.sheet): parts (image id, side mask, palette index),
              sequences (delay, loop, frame numbers), frames (layers: part, x, y, hidden).
              SpriteAnimation.paint draws sequences[seq][frame + 1]; paintFrame(n) draws frame n
              directly, so a sheet needs as many frames as the highest n any caller paints.
              A layer's part must be below the count of part values the sprite is built with
              (drawPart indexes parts[part * 4 + flip]).
  image       a palette PNG (common.png: 8 bits, PLTE right after IHDR, pixels in one stored zlib
              block) with 16 palette entries: ImageCache copies a linked palette over the PLTE
              (appendPayload, from byte 41), a characterData row over entries 1-2 (bytes 44..49,
              variant != 15) and mirrors rows for side 1 (GameScreen.mirrorPng). Part images
              that a flipped sprite shows (flag 32 -> flip 1) have side mask 3.
              Images only loadImage opens (GameScreen.2) and that are too big for one stored
              block (240x320) are written compressed (png_z): nothing patches or mirrors them.
  palette     16 RGB triples (48 bytes, the PLTE length of every part image; GameScreen.4
              updateColor reads entry 13 of a linked palette).
  sound list  entry 177 (pack 0): its links are the clip entries, each a MIDI file's bytes
              (GameScreen.loadSounds; playSound(n) indexes them, highest n used is 34).

Ids and why (pack.entry, hex):
  0.244   580  player run sheet (GameData.parse, values = GameData.paletteIds: 3 partPaletteIds
               parts + 0x50219C): 4 parts, 24 sequences (13 sleep in a date, 16/17 lane game with
               frame 1 painted, 19 ending, 20 popularity screen; activityStateSeqs), 2 frames each
  0.D90   3472 player walk sheet (values = GameData.spriteIds, 3 partSpriteIds parts): 24 sequences
               (GameData.steerToward directions 0..11, 7 in the editor)
  0.1874  6260 intro walker / character editor (GS2 intro seq 4, palette indexes 0..7 as states;
               GS3 editor seq 7): 3 parts, 24 sequences
  0.B5C   2908 player state 2, 0.CAC 3244 player state 3 (sleep): default parts, 24 sequences
  0.D20   3360 effect over the player (GS5 sequences 0..3): 8 sequences
  0.8E4   2276 person sprite (GameData.createSprite; seq 2*(person-1) <= 14, 18 ending, dirs):
               24 sequences, mirrored (flag 32 faces the player)
  0.1664  5732 date partner overlay (GS6, variant = person): 24 sequences, mirrored
  0.304   772  slot-reel panel frames 0, 1 (GS10)
  0.388   904  bubble marker over a person/obstacle, sequences 0, 1 (GS5, GS10, GS11)
  0.181C  6172 HUD widget at (8, 320), sequences 0, 1 (GS5, GameCanvas.2)
  0.2CC   716  lane-game option/check frames 0, 1 (GS9)
  0.D40   3392 lane-game playfield frame 0 (GS9)
  0.1AE8  6888 quiz/minigame icons frames 0..4 (GS8, GS9)
  0.B1    177  sound list -> clips 0.8000 + 4n, n = 0..34 (MIDI)
  1.4     1048580 in-game menu row icons frames 0..7 (GS4, GS5, GS8)
  1.338   1049400 date partner overlay, run pose (GS6, values {1049644|1050816, 5251484,
               5252384}): 3 parts, 24 sequences, mirrored
  1.DDC   1052124 message list icons frames 0..7 (GS4 read mark, GS5 frame 3)
  1.42C, 1.8C0 images 1049644 / 1050816 (overlay part 0, by the host's flag 16)
  1.1000.. the character part images of slot 12 (partSpriteIds / partPaletteIds, tables.PART_IDS):
               each links 8 palettes (1.C000 + 4k): palette index n > 0 reads link n - 1 (0..6),
               GameScreen.4 updateColor reads links 0..7
  2.4     2097156 title image 240x320 (GS3; buildBackdrop reads rows 184..273 of 240 columns)
  5.219C  5251484 run-sheet part 3 / overlay part 1; 5.2520 5252384 overlay part 2
  7.4     7340036 loading background 240x320 (GS2 drawLoading)
  7.EB8, 7.FD8, 7.1114, 7.1238, 7.1354, 7.1484 the six travel-map spot images (GS11)
  7.15B4  7345588 UI icons (wheel, cards, portraits, arrows): 64 frames, 64 sequences
               (sequence s shows frame s; used: spriteData codes, 37..41, 45..52, 52, 58..61);
               part 0 links one palette (bannerWidget builds it with palette index 1)
  19.4    19922948 splash image (GS2, drawn centred)
  19.15A0 19928480 HUD/button icons: 64 frames (highest painted 61; frame 15 is the 16x64
               reel strip of GS10)
  19.1930 19929392 loading animation, sequence 0 at (120, 160)
  19.1D70 19930480 font sheet (GameCanvas.2 initFonts, variants 0..2; only loaded)
  20.4 .. 20.9C the 39 room obstacle sheets of rooms.SPRITE_SPECS, part images 20.1000 + 4k
Packs 0, 3, 5 acquired by GS5 and pack 4 loaded at init need no entries (a missing pack reads
empty). No map names a loadImage id (rooms.py: colour markers only).
"""
import struct, zlib
from common import ENTRIES, FILES, SLOTS, entry, png, sheet, _chunk
import rooms

N_PAL = 16                       # palette entries of every image (>= 14: updateColor reads 13)


def pid(pack, e):
    assert e % 4 == 0 and e < 0x100000
    return pack << 20 | e


def palette(colour):
    """Entry 0 (transparent via tRNS), then the colour; entry 1 a shade of it."""
    r, g, b = colour
    return [(0, 0, 0), (r * 3 // 4, g * 3 // 4, b * 3 // 4)] + [colour] * (N_PAL - 2)


def png_z(width, height, pal, pixel=1):
    """Like common.png, but the pixels zlib-compressed (images too big for one stored block,
    opened only by loadImage, which neither recolours nor mirrors them)."""
    raw = b''.join(b'\x00' + bytes([pixel]) * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n' + _chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
            + _chunk(b'PLTE', b''.join(bytes(c) for c in pal)) + _chunk(b'tRNS', b'\x00')
            + _chunk(b'IDAT', zlib.compress(raw, 9)) + _chunk(b'IEND', b''))


IMAGES = {}     # image id -> (w, h), for the checks


def image(id, w, h, colour, pixel=1, links=(), big=False):
    assert id & 3 == 0 and id & 0xFFFFF < 0x40000   # ImageCache.packKey keeps 16 bits of entry >>> 2
    data = (png_z if big else png)(w, h, palette(colour), pixel)
    if not big:
        assert h * (w + 1) <= 65535
    entry(id, data, links)
    IMAGES[id] = (w, h)
    return id


SHEETS = {}     # sheet id -> (part count, sequence count, frame count), for the checks


def make_sheet(id, parts, frames, sequences, links=()):
    """parts [(image id, mask, palette)], frames [[(part, x, y)]], sequences [[frame numbers]]."""
    for layers in frames:
        for p, x, y in layers:
            assert p < len(parts)
    for fr in sequences:
        assert fr and all(f < len(frames) for f in fr)
    entry(id, sheet(parts, [(2, False, fr) for fr in sequences],
                    [[(p, x, y, 0) for p, x, y in layers] for layers in frames]), links)
    SHEETS[id] = (len(parts), len(sequences), len(frames))


def icon_sheet(id, img, nframes, nseq=1, at=(0, 0), mask=1, links=()):
    """nframes frames showing the one part at `at`; sequence s shows frame s (or 0)."""
    make_sheet(id, [(img, mask, 0)], [[(0, at[0], at[1])]] * nframes,
               [[s if s < nframes else 0] for s in range(nseq)], links)


# ---------------------------------------------------------------- colours
SKIN, CLOTH, GREY, BLUE, GOLD = (0xF0, 0xD0, 0xB0), (0x50, 0x70, 0xC0), (0x90, 0x90, 0x90), (0x49, 0x6D, 0xA7), (0xF9, 0x9F, 0x02)
PAL_COLOURS = [(0xC0, 0x30, 0x30), (0x30, 0xA0, 0x40), (0x30, 0x50, 0xC0), (0xD0, 0xC0, 0x30),
               (0x90, 0x40, 0xB0), (0x30, 0xB0, 0xB0), (0xE0, 0x80, 0x30), (0x40, 0x40, 0x40)]

# ---------------------------------------------------------------- character parts (pack 1)
# Layout of a character (sprite position = between the feet): part 0 head 12x10, part 1 body
# 16x12, part 2 legs 14x10, stacked 32 px high; part 3 of the run sheet a 16x4 shadow.
PART_SIZE = [(12, 10), (16, 12), (14, 10), (16, 4)]
PART_AT = [(-6, -32), (-8, -22), (-7, -10), (-8, -2)]
PART_PIXEL = [2, 3, 3, 1]        # head shows palette entry 2 (the skin of characterData rows)

CHAR_PALETTES = []
for k, c in enumerate(PAL_COLOURS):     # the 8 colour choices, linked by every part image
    pal_id = pid(1, 0xC000 + 4 * k)
    entry(pal_id, b''.join(bytes(t) for t in palette(c)))
    CHAR_PALETTES.append(pal_id)


def slot12_part_ids():
    """The 12 int arrays at the start of /0 slot 12 (partSpriteIds[2][3], partPaletteIds[2][3])."""
    data = SLOTS[12][1]
    p, out = 0, []
    for a in range(12):
        n = data[p]
        ids = [struct.unpack('>i', data[p + 1 + 4 * j:p + 5 + 4 * j])[0] for j in range(n)]
        out.append(ids)
        p += 1 + 4 * n
    return out   # index: kind * 6 + type * 3 + part


SLOT12 = slot12_part_ids()
for a, ids in enumerate(SLOT12):
    part = a % 3
    for i in set(ids):
        if i not in ENTRIES:
            image(i, *PART_SIZE[part], colour=CLOTH, pixel=PART_PIXEL[part], links=CHAR_PALETTES)
WALK_DEFAULT = [SLOT12[part][0] for part in range(3)]          # partSpriteIds[0][part][0]
RUN_DEFAULT = [SLOT12[6 + part][0] for part in range(3)]       # partPaletteIds[0][part][0]

RUN_PART3 = image(0x50219C, *PART_SIZE[3], colour=GREY, pixel=1)   # GameScreen.4 / .13 / .6
OVERLAY_P2 = image(0x502520, *PART_SIZE[2], colour=CLOTH, pixel=3)  # GameScreen.6 overlay part 2
OVERLAY_A = image(1049644, 16, 22, colour=CLOTH, pixel=3)           # overlay part 0 (host flag 16)
OVERLAY_B = image(1050816, 16, 22, colour=PAL_COLOURS[4], pixel=3)  # overlay part 0 otherwise
N_CHAR_SEQ = 24


def char_sheet(id, parts, ats):
    """Two frames (the second one px higher), every sequence [0, 1]."""
    frames = [[(p, x, y) for p, (x, y) in enumerate(ats)],
              [(p, x, y - 1) for p, (x, y) in enumerate(ats)]]
    make_sheet(id, parts, frames, [[0, 1]] * N_CHAR_SEQ)


char_sheet(3472, [(i, 3, 0) for i in WALK_DEFAULT], PART_AT[:3])              # walk
char_sheet(6260, [(i, 3, 0) for i in WALK_DEFAULT], PART_AT[:3])              # intro / editor
char_sheet(580, [(i, 3, 0) for i in RUN_DEFAULT + [RUN_PART3]], PART_AT)      # run
char_sheet(1049400, [(OVERLAY_A, 3, 0), (RUN_PART3, 3, 0), (OVERLAY_P2, 3, 0)],
           [(-8, -32), (-8, -2), (-7, -10)])                                  # overlay, run pose
BODY = image(pid(0, 0x4000), 16, 32, colour=CLOTH, pixel=3)        # generic whole figure
PERSON = image(pid(0, 0x4004), 16, 32, colour=PAL_COLOURS[0], pixel=3)
char_sheet(2908, [(BODY, 3, 0)], [(-8, -32)])                                 # player state 2
char_sheet(3244, [(BODY, 3, 0)], [(-8, -32)])                                 # player state 3
char_sheet(2276, [(PERSON, 3, 0)], [(-8, -32)])                               # persons
char_sheet(5732, [(PERSON, 3, 0)], [(-8, -32)])                               # overlay, state 2

# ---------------------------------------------------------------- widgets (pack 0)
icon_sheet(3360, image(pid(0, 0x4008), 16, 8, GOLD), 1, nseq=8, at=(-8, -8))  # effect
icon_sheet(904, image(pid(0, 0x400C), 16, 16, (0xFF, 0xFF, 0xFF)), 2, nseq=2, at=(-8, -16))
icon_sheet(6172, image(pid(0, 0x4010), 24, 24, BLUE), 2, nseq=2, at=(0, -24))
icon_sheet(772, image(pid(0, 0x4014), 16, 16, GREY), 2)
icon_sheet(716, image(pid(0, 0x4018), 16, 16, GREY), 2)
icon_sheet(3392, image(pid(0, 0x401C), 64, 64, (0x20, 0x20, 0x40)), 1, at=(-32, -32))
icon_sheet(6888, image(pid(0, 0x4020), 16, 16, GOLD), 5)

# ---------------------------------------------------------------- pack 1 widgets
icon_sheet(1048580, image(pid(1, 0x4000), 16, 16, BLUE), 8)
icon_sheet(1052124, image(pid(1, 0x4004), 16, 16, GOLD), 8)

# ---------------------------------------------------------------- full-screen images
image(2097156, 240, 320, (0x30, 0x50, 0x90), big=True)    # title (GS3 + buildBackdrop)
image(7340036, 240, 320, (0x10, 0x10, 0x20), big=True)    # loading background (GS2)
image(19922948, 128, 64, (0x49, 0x6D, 0xA7))               # splash, drawn centred on white

# ---------------------------------------------------------------- pack 7: map spots, UI icons
for n, id in enumerate([7343800, 7344088, 7344404, 7344696, 7344980, 7345284]):
    image(id, 16, 16, PAL_COLOURS[n])
ICON_LOCKED = pid(7, 0xC000)
entry(ICON_LOCKED, b''.join(bytes(t) for t in palette(GREY)))
icon_sheet(7345588, image(pid(7, 0x4000), 16, 16, GOLD, links=[ICON_LOCKED]), 64, nseq=64, at=(-8, -8))

# ---------------------------------------------------------------- pack 19: HUD, loading, font
HUD_ICON = image(pid(19, 0x4000), 12, 12, GOLD)
REEL = image(pid(19, 0x4004), 16, 64, (0xC0, 0x30, 0x30))
make_sheet(19928480, [(HUD_ICON, 1, 0), (REEL, 1, 0)],
           [[(1, 0, 0)] if f == 15 else [(0, 0, 0)] for f in range(64)], [[0]])
LOADING = image(pid(19, 0x4008), 16, 16, (0xFF, 0xFF, 0xFF))
make_sheet(19929392, [(LOADING, 1, 0)], [[(0, -8, -8)], [(0, -8, -9)]], [[0, 1]])
make_sheet(0x1301D70, [(image(pid(19, 0x400C), 8, 8, (0xFF, 0xFF, 0xFF)), 1, 0)], [[(0, 0, 0)]], [[0]])

# ---------------------------------------------------------------- pack 20: room obstacles
for n, (sid, spec) in enumerate(sorted(rooms.SPRITE_SPECS.items())):
    w, h = spec['part']
    ox, oy = spec['offset']
    img = image(pid(20, 0x1000 + 4 * n), w, h, PAL_COLOURS[n % 8])
    make_sheet(sid, [(img, 1, 0)], [[(0, ox, oy)]] * spec['frames'],
               [[s % spec['frames']] for s in range(spec['sequences'])])


# ---------------------------------------------------------------- sounds
def midi(note):
    """A format-0 MIDI file, one track: program 0, one short note, end of track."""
    track = bytes([0x00, 0xC0, 0x00, 0x00, 0x90, note, 0x50, 0x30, 0x80, note, 0x00, 0x00, 0xFF, 0x2F, 0x00])
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


N_CLIPS = 35                     # playSound(0..34): GS9 uses 31..34, GS6 animatedStat 0..4
CLIPS = [pid(0, 0x8000 + 4 * n) for n in range(N_CLIPS)]
for n, id in enumerate(CLIPS):
    entry(id, midi(60 + n % 24))
entry(177, b'', CLIPS)           # GameScreen.loadSounds: SpriteSheet.open(177).entryIds

# MidiPlayer / SoundManager getSoundPath and loadMenuSounds (menu_select read into 131 bytes,
# menu_confirm into 262, the others into 3000: every file is far smaller).
MIDI_FILES = ['fx_stat_beauty', 'fx_stat_health', 'fx_stat_humor', 'fx_stat_culture', 'fx_blocked',
              'fx_loosing_point', 'fx_zap', 'm_dance', 'm_concert', 'quest_complete', 'game_saved',
              'm_level_up', 'm_sleep', 'm_end_miniGame', 'm_home', 'm_gym', 'm_restobar',
              'm_style_salon', 'm_night_club', 'm_theatre', 'm_citymap', 'm_title', 'fx_Ringtone',
              'fx_Speak', 'reaction_positive', 'reaction_negative', 'reaction_neutre', 'menu_confirm',
              'menu_select', 'buzz', 'cash', 'green', 'yellow', 'blue']
for n, name in enumerate(MIDI_FILES):
    FILES[name + '.mid'] = midi(48 + n % 36)
