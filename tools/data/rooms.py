"""Slots 20 to 26 of /0: the room maps, one per map index 0..6 (GameCanvas resourceIds = {20..26}),
read as a plain byte[] by GameCanvas.java loadMapStep(index, step), one step per frame of the room
loading screen (GameScreen.5 handleMapLoading). Layout, in the order the steps read it:

  step 0  u8 mapCols, u8 mapRows, u8 baseX, u8 baseY        (baseX, baseY: screen pixel of the top
          u8 spawnRow, u8 spawnColumn                    corner of the floor diamond; the two
                                                              last bytes: the spawn tile, see below)
  step 1  3 x (u8 marker, int value)     frame surfaces 0 floor, 1 and 2 the two back walls: marker 0
                                         = value is an RGB colour, else value is an image id (loadImage)
  step 2  u8 obstacle count N
  step 3+i, one per obstacle (SpriteAnimation.readFrom, then GameCanvas):
          u8 state count (0 = the sheet's defaults), that many state bytes,
          int sheet id, s16 x, s16 y, u8 flip x, u8 flip y, u8 sequence,
          s8 paint (0 = a live sprite; else u8 frame id follows, painted into the room image,
             and 1 also hides and releases the sprite),
          s8 auxX, s8 auxY (bubble offset from x, y), s8 auxValue (0: a type-1 script's sprite shows
             sequence 1 while its bubble is up; 11: the wash sprite; 24: repainted on work in a
             date; 36: hidden during activity 14),
          s8 script flag, and if nonzero: s8 activity type (row of slot 10) and scriptArgCounts[type]
             argument bytes (slot 15: type 1 door = target room, spawnColumn, spawnRow; others 0),
          u8 blocking (flag 256: its cells stop walking and count for draw layers),
          u8 column, u8 row, u8 width (columns), u8 height (rows) of the cells it covers
  last    u8 v (people behaviour count: actor i gets setSlot(i % v)), then v x (u8 b, u8 type,
          b * 3 bytes); nothing else reads these entries, so b = 0.

Geometry (GameCanvas pixelToCell / drawFrame, 240x320 screen): cell (row r, column c) has its top
corner at (baseX + 8 (c - r), baseY + 4 (c + r)); rows run down-left, columns down-right, each cell
a 16x8 diamond. Every room here is 13 x 13 cells with the top corner at (120, 84): the floor spans
x 16..224, y 84..188, the back walls (64 px, drawn by drawFrame) rise to y 12. The people spots of
slot 15 (GameData.slotCoords, pixels) fall in cells (2,1), (5,2), (7,1), (4,4), all free floor.

Spawn tile: GameScreen.5 handleMapLoading phase 3 puts the player on tileX (row), tileY (column);
the header's two bytes and a door's last two arguments (spawnColumn, spawnRow) are that tile,
and a new game / pass-out load uses 5, 5 (GameCanvas: dismissed or skipNextLoad). Here every spawn
is (6, 6) (row = column, so the pairing of the two values does not matter); (5, 5) is free too.

Obstacles are listed back to front (obstacle i draws at layer 16 i + 16; GameCanvas findFloorLevel
puts a person just below the first blocking obstacle in front of it), except that obstacle 0 is the
one the code names by index: the pass-out sleep ({2, 1, 0}) in room 0 and the '#' city bubble
({28, 1, 0}) in every room, and the fallback of a date's activity sprite.

Sprites: each obstacle names a sheet of pack 20 (SPRITES below). Its position is the top-left
corner of its image: one part of W x H at offset (0, 0) in every frame, W = 8 (width + height) in
cells, so the image's bottom corners touch the footprint's left and right corners and its bottom
edge the footprint's front corner. Four sequences of one frame each (sequence s shows frame s):
door sprites switch to sequence 1 while their bubble is up, activities 6, 22, 26, 27 set sequences
0..3 on theirs (GameScreen.6).
"""
from common import SLOTS, slot_bytes, u8, s8, s16, i32
import tables

N_ROOMS = 7
COLS = ROWS = 13
BASE_X, BASE_Y = 120, 84
SPAWN = (6, 6)           # header spawn and every door's arrival tile (row, column)
NEW_GAME_TILE = (5, 5)   # fixed by the code for a dismissed/skipped load
PACK = 20
BUBBLE_Y = -2            # auxY: the bubble sits just above the image's top edge

# obstacle kinds: name -> (sheet id in pack 20, image height in pixels, footprint columns, rows);
# the image width follows from the footprint (16 for one cell, 24 for the two-cell bed).
# Sheets are entries 4, 8, ... 156 of pack 20 (ids 0x1400004 ...); part image ids are the art
# helper's choice (entries 0x1000 and up of pack 20 are left free for them).
KINDS = {}
SPRITES = {}        # sprite id -> description, for the art helper
SPRITE_SPECS = {}   # sprite id -> the same as data: kind, name, sequences, frames, part (w, h), offset


def sheet_id(n):
    return PACK << 20 | n * 4


def kind(name, height, width_cells=1, depth_cells=1):
    n = len(KINDS) + 1
    sid = sheet_id(n)
    w = 8 * (width_cells + depth_cells)
    KINDS[name] = (sid, height, width_cells, depth_cells)
    SPRITE_SPECS[sid] = dict(kind='sheet', name=name, sequences=4, frames=4, part=(w, height), offset=(0, 0))
    SPRITES[sid] = ('sheet %s: 4 sequences x 1 frame (sequence s shows frame s, 4 frames), one part '
                    'image %dx%d drawn at offset (0,0) (position = top-left corner)' % (name, w, height))
    return name


# home (room 0)
for name, h in [('bed', 24), ('door', 40), ('wardrobe', 40), ('bookshelf', 40), ('tv', 24),
                ('stereo', 24), ('fridge', 40), ('stove', 24), ('shower', 40), ('computer', 24),
                ('desk', 24), ('console', 16), ('arcade', 24), ('hottub', 16), ('phone', 16),
                # bathroom (room 1)
                ('bathtub', 16),
                # city (room 2)
                ('taxi', 24), ('shop', 40), ('cinema', 40), ('club', 40), ('concerthall', 40),
                ('office', 40), ('bar', 40), ('cafe', 40), ('restaurant', 40), ('gym', 40),
                ('dancefloor', 40), ('spa', 40), ('workshop', 24), ('stage', 24), ('park', 24),
                ('lanes', 24), ('boutique', 24), ('bench', 16), ('memorybooth', 16), ('quizbooth', 16),
                # date activities the dates of slot 15 send to rooms 0 and 2
                ('minibar', 16), ('snackbar', 16), ('cookschool', 16)]:
    kind(name, h, 2 if name == 'bed' else 1, 1)

DOOR = 1
N_TYPES = len(tables.SCRIPT_ARGS)
assert tables.SCRIPT_ARGS[DOOR] == 3 and all(a == 0 for t, a in enumerate(tables.SCRIPT_ARGS) if t != DOOR)


def ob(name, row, col, act=None, args=(), aux=0, block=1):
    """One obstacle: kind name, top cell (row, col), activity type (slot 10 row) or None,
    script arguments, auxValue, blocking."""
    return dict(name=name, row=row, col=col, act=act, args=tuple(args), aux=aux, block=block)


def door(row, col, room):
    # script args: target room, then spawnColumn and spawnRow (the arrival tile)
    return ob('door', row, col, DOOR, (room, SPAWN[1], SPAWN[0]))


HOME, BATH, CITY = 0, 1, tables.ROOM_CITY
assert tables.ROOM_HOME == HOME

ROOMS = {
    # room 0, home: obstacle 0 is the bed (pass-out sleep {2,1,0}); back walls row 0 and column 0,
    # front edges column 12 and row 12.
    HOME: dict(colours=(0xC8A878, 0xE8DCC0, 0xD8CCB0), obstacles=[
        ob('bed', 0, 0, 2),                  # sleep
        door(0, 3, CITY),                    # to the city
        ob('fridge', 3, 0, 4),               # eat
        ob('wardrobe', 0, 5, 8),             # appearance editor
        ob('stove', 5, 0, 7),                # cook
        ob('bookshelf', 0, 7, 5),            # read
        ob('tv', 0, 9, 6),                   # watch (sequences 0..3)
        ob('shower', 9, 0, 3, aux=11),       # wash (the auxValue 11 sprite)
        ob('stereo', 0, 11, 12),             # music
        door(11, 0, BATH),                   # to the bathroom
        ob('computer', 2, 12, 13),           # memory minigame (screen 19)
        ob('hottub', 12, 3, 23),             # spa: dearer than a new game's money
        ob('desk', 4, 12, 17),               # quiz minigame (screen 20)
        ob('phone', 12, 6, 28),              # city map (screen 28)
        ob('console', 6, 12, 14),            # game
        ob('arcade', 8, 12, 24),             # lane minigame (screen 21)
        ob('minibar', 12, 9, 9),             # drink (a date of sub menu 0)
    ]),
    # room 1, bathroom (the travel map counts it as room 0)
    BATH: dict(colours=(0xB0D0E0, 0xE0F0F8, 0xD0E0E8), obstacles=[
        door(0, 3, HOME),
        ob('bathtub', 0, 7, 3, aux=11),      # wash
    ]),
    # room 2, the city: obstacle 0 is the taxi (city map), so '#' anchors its bubble there.
    CITY: dict(colours=(0x989898, 0x8890A8, 0x7880A0), obstacles=[
        ob('taxi', 0, 0, 28),                # city map
        door(0, 2, HOME),                    # home
        ob('bar', 2, 0, 9),                  # drink
        ob('shop', 0, 4, 10),                # shop
        ob('cafe', 4, 0, 21),                # coffee
        ob('cinema', 0, 6, 20),              # movie
        ob('restaurant', 6, 0, 26),          # dinner (sequences 0, 1)
        ob('club', 0, 8, 27),                # club (sequences 2, 3)
        ob('gym', 8, 0, 16),                 # gym
        ob('concerthall', 0, 10, 25),        # concert
        ob('dancefloor', 10, 0, 18),         # dance
        ob('office', 0, 12, 11, aux=24),     # work (repainted over the partner on a date)
        ob('spa', 12, 0, 23),                # spa: too dear for a new game
        ob('workshop', 2, 12, 15),           # job
        ob('bench', 12, 3, 2),               # sleep
        ob('stage', 4, 12, 22),              # gig (sequences 0, 2)
        ob('memorybooth', 12, 5, 13),        # memory minigame
        ob('park', 6, 12, 19),               # walk
        ob('quizbooth', 12, 7, 17),          # quiz minigame
        ob('lanes', 8, 12, 24),              # lane minigame
        ob('snackbar', 12, 9, 4),            # eat (a date of sub menu 3)
        ob('boutique', 10, 12, 8),           # appearance editor
        ob('cookschool', 12, 11, 7),         # cook (a date of sub menu 5)
    ]),
}
for room in range(N_ROOMS):          # rooms 3..6: unused by the travel map and the schedules
    ROOMS.setdefault(room, dict(colours=(0xC1BDA8, 0xE0EADC, 0xD4AE8C), obstacles=[door(0, 3, HOME)]))

PEOPLE_BEHAVIOURS = 4   # v: len(slotCoords[room]) // 2


def cell_of(x, y):
    """GameCanvas.pixelToCell, as (row, column)."""
    u = (x - BASE_X << 8) >> 3
    v = (y - BASE_Y << 8) >> 2
    return ((v - u) >> 1 >> 8, (u + v) >> 1 >> 8)


def footprint(o):
    _, _, w, h = KINDS[o['name']]
    return [(o['row'] + r, o['col'] + c) for r in range(h) for c in range(w)]


def room_bytes(room):
    spec = ROOMS[room]
    obstacles = spec['obstacles']
    out = u8(COLS) + u8(ROWS) + u8(BASE_X) + u8(BASE_Y) + u8(SPAWN[0]) + u8(SPAWN[1])
    for colour in spec['colours']:
        out += u8(0) + i32(colour)
    out += u8(len(obstacles))
    for o in obstacles:
        sid, height, w, h = KINDS[o['name']]
        width = 8 * (w + h)
        x = BASE_X + 8 * (o['col'] - o['row'] - h)
        y = BASE_Y + 4 * (o['col'] + w + o['row'] + h) - height
        out += u8(0) + i32(sid) + s16(x) + s16(y) + u8(0) + u8(0) + u8(0)   # readFrom record
        out += s8(0)                                                           # live sprite
        out += s8(width // 2) + s8(BUBBLE_Y) + s8(o['aux'])
        if o['act'] is None:
            out += s8(0)
        else:
            assert len(o['args']) == tables.SCRIPT_ARGS[o['act']]
            out += s8(1) + s8(o['act']) + bytes(a & 0xFF for a in o['args'])
        out += u8(o['block']) + u8(o['col']) + u8(o['row']) + u8(w) + u8(h)
    out += u8(PEOPLE_BEHAVIOURS)
    for i in range(PEOPLE_BEHAVIOURS):
        out += u8(0) + u8(i)
    return out


def _check(room):
    spec = ROOMS[room]
    obstacles = spec['obstacles']
    taken = {}
    for i, o in enumerate(obstacles):
        assert 0 < len(obstacles) < 128
        assert o['act'] is None or 0 <= o['act'] < N_TYPES
        if o['act'] == DOOR:
            assert 0 <= o['args'][0] < N_ROOMS and o['args'][0] != room
        width = 8 * sum(KINDS[o['name']][2:])
        assert width // 2 != 4, 'auxX 4 would let the sprite take over from a person'
        for cell in footprint(o):
            assert 0 <= cell[0] < ROWS and 0 <= cell[1] < COLS, (room, o)
            assert cell not in taken, (room, o, cell)
            taken[cell] = i
    spots = tables.PEOPLE_SPOTS
    for k in range(0, len(spots), 2):
        cell = cell_of(spots[k], spots[k + 1])
        assert 0 <= cell[0] < ROWS and 0 <= cell[1] < COLS and cell not in taken, (room, cell)
    for cell in (SPAWN, NEW_GAME_TILE):
        assert cell not in taken
    assert len(tables.PEOPLE_SPOTS) // 2 == PEOPLE_BEHAVIOURS
    # obstacles in drawing order: the front cells' depth (row + column) never falls, obstacle 0 aside
    depths = [max(r + c for r, c in footprint(o)) for o in obstacles[1:]]
    assert depths == sorted(depths), (room, depths)


# for the string helper: group 5 lines 0..6 (stringTable) name the rooms (door bubble: target room)
ROOM_NAMES = ['Home', 'Bathroom', 'City', 'Room 3', 'Room 4', 'Room 5', 'Room 6']
for room in range(N_ROOMS):
    _check(room)
    SLOTS[20 + room] = slot_bytes(room_bytes(room))
