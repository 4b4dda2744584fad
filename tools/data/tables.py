"""Slots 0 to 19 of /0, the canvas' packed file (read by GameScreen.13 reclaimResources: per slot
varint size, u8 type, payload; type 3 = byte[][], any other type = byte[]).

Every table below holds the smallest values with which the jobs in shared/JOBS.md run; the reader
named in each comment is the specification of its layout. Ids: room = map index 0..6 (slot 20 + room),
activity type = row of slot 10 (0..28), person = actor 1..8 (actor 0 is the player).

SPRITE IDS named by these tables (all pack 1, built in tables.PART_IDS; each is a character part
image: a palette PNG whose PLTE holds at least 3 entries, because ImageCache copies a 6-byte row
of slot 12's characterData over palette entries 1-2 (bytes 44-49), and whose entry links at least
8 palette entries of at least 14 RGB triples each, because GameScreen.4 updateColor reads link
0..7 and palette entry 13):
  partSpriteIds (walk sheet 3472 / editor sheet 6260 parts):
    type 0: 0x101000 0x101004 (part 0), 0x101010 0x101014 (part 1), 0x101020 0x101024 (part 2)
    type 1: 0x101100 0x101104 (part 0), 0x101110 0x101114 (part 1), 0x101120 0x101124 (part 2)
  partPaletteIds (run sheet 580 parts, beside the fixed 5251484):
    type 0: 0x102000 0x102004, 0x102010 0x102014, 0x102020 0x102024
    type 1: 0x102100 0x102104, 0x102110 0x102114, 0x102120 0x102124
No other table here names a sprite or image id (slot 11's three frame ids are unused by its reader
and are 0).
"""
import math
from common import SLOTS, slot_bytes, slot_list, byte_array, short_array, int_array, u8, s8, s16, u16, i32

PLACEHOLDER = slot_bytes(b'\x00')

N_TYPES = 29      # activity types 0..28 (GS6 switch, activityUseCounts = new byte[29], hintAvailable3[27])
N_ACTIONS = 38    # conversation action codes 0..37 (scoreAction, actionCounts [9][38])
ROOM_HOME, ROOM_CITY = 0, 2   # the two places of the travel map; both must be real rooms (slots 20, 22)


def PART_IDS(kind, typ, part, option):
    """kind 1 = partSpriteIds (walk), 2 = partPaletteIds (run); multiples of 4 (ImageCache.packKey uses id >>> 2)."""
    return 0x100000 | kind << 12 | typ << 8 | part << 4 | option << 2


# ---- slot 0: locked by GameScreen.2 handleStartup (load step 1) and never read ----
SLOTS[0] = PLACEHOLDER
# ---- slot 1: locked by GameScreen.4 (slot list screen 16, event 2) and never read ----
SLOTS[1] = PLACEHOLDER

# ---- slot 2: GameScreen.11 loadNames: byte[][], one name per actor (categoryNames has 9 entries:
# 0 the player, 1..8 the contacts), new String(bytes) in the platform charset, so plain ASCII;
# name entry (screen 37) allows 7 characters.
NAMES = ['Player', 'Ann', 'Beth', 'Cleo', 'Dana', 'Ed', 'Frank', 'Gus', 'Hank']
SLOTS[2] = slot_list([n.encode('ascii') for n in NAMES])

# ---- slot 3: GameScreen.4 handleAboutScreen (about/credits, event 2): byte[][] turned into Strings,
# joined with '|'; entry 8 gets " " + MIDlet-Version appended, so at least 9 entries.
CREDITS = ['GloftNYN', '', 'Credits', 'Placeholder data', '', 'Code', 'Art', 'Sound', 'Version']
SLOTS[3] = slot_list([c.encode('ascii') for c in CREDITS])

# ---- slot 4: locked by GameScreen.4 handleHelpScreen (help, event 2) and never read ----
SLOTS[4] = PLACEHOLDER

# ---- slot 5: GameScreen.2 loadGameTables: byte[][] of which only the count is used: stringTable
# gets that many strings, getLocaleString(5 << 16 | i). Indexes into it: room number (door bubble
# stringTable[levelScript[3]]), slot 17 name ids, formatMessage %f..%j (2..6) and %l (place ids
# locationTable[..][2] + 8 * (chapter - 1) <= 24 + 16 = 40). So 41 entries, content unused.
N_PLACES = 41
SLOTS[5] = slot_list([b''] * N_PLACES)

# ---- slots 6, 7, 8: locked (GameScreen.3/5/8, loadGameTables) and never read ----
SLOTS[6] = PLACEHOLDER
SLOTS[7] = PLACEHOLDER
SLOTS[8] = PLACEHOLDER

# ---- slot 9: GameScreen.2 loadGameTables casts it to byte[][] (readStringArray ignores the
# bytes and reads group 9 of the strings), so it must be a list; empty is enough.
SLOTS[9] = slot_list([])

# ---- slot 10: GameScreen.4 loadTables, the activity table: u8 count, then per activity type 16
# bytes: s16 duration in minutes (activityDurations), s16 money (comboCosts: negative = price, positive =
# pay, added on endActivity; shown as price, or '???' when positive), four s8 stat effect counts in
# the order stat 1, stat 0, stat 3, stat 2 (hintAvailable1/0/3/2, prepareStatChanges), s16 x, s16 y
# of the player sprite during the activity (slotPositions), s16 x, s16 y of the partner overlay on a
# date (overlayPositions).
# columns: name, minutes, money, (stat0, stat1, stat2, stat3)
ACTIVITIES = [
    ('talk',          0,    0, (0, 0, 0, 0)),   # 0  person bubble -> screen 12
    ('door',          0,    0, (0, 0, 0, 0)),   # 1  change room: script args room, tileX, tileY
    ('sleep',       480,    0, (3, 0, 0, 0)),   # 2  after midnight: to 12:00, new day, save offer
    ('wash',         30,    0, (0, 0, 0, 0)),   # 3  stat 2/3 effect set at random by the code
    ('eat',          30,  -10, (2, 0, 0, 0)),   # 4
    ('read',         60,   -5, (0, 2, 0, 0)),   # 5
    ('watch',        60,    0, (0, 0, 1, 0)),   # 6  activity sprite sequences 0..3
    ('cook',         60,  -15, (0, 0, 0, 2)),   # 7
    ('dress',        30,  -30, (0, 0, 0, 1)),   # 8  appearance editor
    ('drink',        60,   -5, (0, 1, 0, 0)),   # 9
    ('shop',         60,  -25, (0, 0, 2, 0)),   # 10
    ('work',        240,   60, (-2, 0, 0, 0)),  # 11 pays
    ('music',        90,    0, (0, 0, 0, 1)),   # 12 pause on/off
    ('memory',       30,    0, (0, 0, 0, 0)),   # 13 minigame screen 19 (needs unlockFlags[0])
    ('game',         60,  -10, (0, 1, 0, 1)),   # 14
    ('job',         240,   40, (0, 0, -1, 0)),  # 15 pays
    ('gym',          60,  -40, (0, 0, 0, 3)),   # 16
    ('quiz',         30,    0, (0, 0, 0, 0)),   # 17 minigame screen 20 (needs unlockFlags[1], bars >= 45)
    ('dance',        60,  -20, (0, 2, 0, 0)),   # 18
    ('walk',         60,    0, (1, 0, 0, 0)),   # 19
    ('movie',        90,  -30, (0, 0, 2, 0)),   # 20
    ('coffee',       60,  -10, (0, 0, 0, 1)),   # 21
    ('gig',         180,   30, (0, 0, 0, 0)),   # 22 pays; activity sprite sequences 0, 2
    ('spa',          60, -200, (1, 1, 1, 1)),   # 23 dearer than the 150 a new game starts with
    ('lanes',        30,    0, (0, 0, 0, 0)),   # 24 minigame screen 21 (needs unlockFlags[2])
    ('concert',     120,  -35, (0, 3, 0, 0)),   # 25
    ('dinner',       60,  -15, (0, 0, 2, 0)),   # 26 activity sprite sequences 0, 1
    ('club',         60,  -25, (0, 0, 0, 0)),   # 27 sequences 2, 3; stat 2/3 effect set at random
    ('city',          0,    0, (0, 0, 0, 0)),   # 28 city map (screen 28); also key '#'
]
assert len(ACTIVITIES) == N_TYPES
PLAYER_SPOT = (120, 180)    # slotPositions, the same for every type
PARTNER_SPOT = (150, 180)   # overlayPositions
rows = b''
for name, minutes, money, (st0, st1, st2, st3) in ACTIVITIES:
    rows += s16(minutes) + s16(money) + s8(st1) + s8(st0) + s8(st3) + s8(st2)
    rows += s16(PLAYER_SPOT[0]) + s16(PLAYER_SPOT[1]) + s16(PARTNER_SPOT[0]) + s16(PARTNER_SPOT[1])
SLOTS[10] = slot_bytes(u8(N_TYPES) + rows)

# ---- slot 11: GameData.loadLevel (locks slot 11, reads it): u8 actor count, u8 player index,
# then per actor (GameData.parse) 49 bytes: 4 bytes skipped, 3 ints (frameIds, unused), 3 bytes
# (extraData, unused), 1 byte (animIndex, unused), 1 byte look flag (0 = flag 16, the type-0 look;
# the player uses its chosen type instead), 28 bytes schedule: per weekday (Sunday first, calendar
# DAY_OF_WEEK - 1) four 6-hour periods (00-06, 06-12, 12-18, 18-24), each the room the actor is in,
# -2 anywhere, -1 nowhere (GameData.canEnter). 9 actors: GameScreen.12 uses players[slotOne] with
# slotOne 1..8, and the contacts screen names 8 people. A new game starts Thursday 1 July 2004,
# 12:00 (period 2); slotOne is person 1 (type-0 player) or 6 (type-1 player, whose new game swaps
# schedules 1<->6, 2<->5, 3<->7, 4<->8).
NOWHERE, ANYWHERE = -1, -2


def week(periods):
    """The same four periods every day of the week."""
    return list(periods) * 7


SCHEDULES = [
    week([ANYWHERE] * 4),                                   # 0 player: every room at every time
    week([NOWHERE, ROOM_HOME, ROOM_HOME, ROOM_HOME]),       # 1 home from 06:00
    week([NOWHERE, ROOM_CITY, ROOM_CITY, NOWHERE]),         # 2 city 06-18
    week([NOWHERE, ROOM_CITY, ROOM_CITY, NOWHERE]),         # 3 city 06-18
    week([NOWHERE, NOWHERE, NOWHERE, ROOM_CITY]),           # 4 city 18-24
    week([NOWHERE, NOWHERE, NOWHERE, ROOM_CITY]),           # 5 city 18-24
    week([NOWHERE, ROOM_HOME, ROOM_HOME, NOWHERE]),         # 6 home 06-18
    week([NOWHERE, NOWHERE, NOWHERE, ROOM_HOME]),           # 7 home 18-24
    week([ROOM_CITY, NOWHERE, NOWHERE, NOWHERE]),           # 8 city 00-06
]
LOOK = [0, 0, 0, 0, 0, 1, 1, 1, 1]   # persons 1-4 type-0 look (flag 16), 5-8 type-1 look
PLAYER = 0
actors = u8(len(SCHEDULES)) + u8(PLAYER)
for n, sched in enumerate(SCHEDULES):
    assert len(sched) == 28
    actors += bytes(4) + i32(0) * 3 + bytes(3) + u8(0) + u8(LOOK[n]) + bytes(v & 0xFF for v in sched)
SLOTS[11] = slot_bytes(actors)

# ---- slot 12: GameScreen.2 loadGameData: one cursor: partSpriteIds[2][3] int arrays (sprite ids of
# the body part choices per player type and part, walk/editor sheets), partPaletteIds[2][3] int
# arrays (the matching run-sheet part ids, same lengths), then characterData[8] byte arrays (skin
# colour rows, indexed by the skin value 0..7: ImageCache copies the row over palette entries 1..
# of every part image built with that variant; updateHighlightColor reads bytes 3..5 as RGB).
# Lengths: parts 0 and 1 need index 4 (setupNewPlayer), part 2 index 2 (intro variant 3); the
# editor's left/right cycling stops at a repeated value, so trailing repeats give two choices.
def choices(kind, typ, part, length):
    ids = [PART_IDS(kind, typ, part, 0)] + [PART_IDS(kind, typ, part, 1)] * (length - 1)
    return ids


PART_LENGTHS = [5, 5, 3]
parts = b''
for kind in (1, 2):                 # partSpriteIds, then partPaletteIds
    for typ in (0, 1):
        for part in range(3):
            parts += int_array(choices(kind, typ, part, PART_LENGTHS[part]))
SKINS = [(0xF0, 0xD0, 0xB0), (0xE8, 0xC0, 0x98), (0xD8, 0xA8, 0x80), (0xC8, 0x98, 0x70),
         (0xB0, 0x80, 0x58), (0x98, 0x68, 0x48), (0x78, 0x50, 0x38), (0x58, 0x3C, 0x28)]
for r, g, b in SKINS:                # palette entry 1 = shade, entry 2 = skin colour
    parts += byte_array([r * 3 // 4, g * 3 // 4, b * 3 // 4, r, g, b])
SLOTS[12] = slot_bytes(parts)

# ---- slot 13: GameCanvas.2 (read into costs; GameScreen.7 scoreAction reads it as costMatrix):
# for persons 1..8, for action codes 0..37, two signed bytes: the level and the bar the person
# must have reached for the action to gain (127 = never). Each action needs its class threshold
# (classThresholds[actionClass]); actions 6, 9, 17, 27 and 33 never gain (they lose), 20 always loses.
# ---- slot 15's action tables, used here too:
ACTION_CLASS = [0] * 7 + [1] * 3 + [2] * 8 + [3] * 3 + [4] * 7 + [5] * 6 + [6] * 4   # menus of GS7
assert len(ACTION_CLASS) == N_ACTIONS
DATA_Z = [0, 5, 15, 30, 45, 65, 90]     # thresholds of the 7 root categories (codes 58..64)
NEVER = {6, 9, 17, 20, 27, 33}
costs = b''
for person in range(1, 9):
    for action in range(N_ACTIONS):
        need = 127 if action in NEVER else DATA_Z[ACTION_CLASS[action]]
        costs += s8(need) + s8(need)
SLOTS[13] = slot_bytes(costs)

# ---- slot 14: never locked ----
SLOTS[14] = PLACEHOLDER

# ---- slot 15: GameScreen.2 loadGameTables, one cursor over u8-counted arrays (readByteArray /
# readIntArray): byte[] (dropped), scriptArgCounts, byte[] (dropped), 7 byte[] chunks, 3 int[] (dropped),
# 7 byte[] GameData.slotCoords, buffer, dataW, dataX, playerBarIndex, actionClass, classThresholds, animData, levelThresholds,
# comboIndex, spriteData, cursorTypes, configData, activityStateSeqs, activitySpriteSeqs, actionIds,
# activityStates.
SCRIPT_ARGS = [0] * N_TYPES
SCRIPT_ARGS[1] = 3            # door: target room, tileX, tileY (GS6 case 1: levelScript[3..5])
# neighbour table of the travel map per room key (GameScreen.11 navigate reads [key][0..3]:
# left, up, right, down); both places reach each other, other keys stay put.
NEIGHBOURS = [[k] * 4 for k in range(7)]
NEIGHBOURS[ROOM_HOME] = [ROOM_HOME, ROOM_HOME, ROOM_CITY, ROOM_CITY]
NEIGHBOURS[ROOM_CITY] = [ROOM_HOME, ROOM_HOME, ROOM_CITY, ROOM_CITY]
# where people stand in each room: (x, y) per slot (GameData.setSlot: the 2 presence slots and the
# map's behaviour index i % v); signed bytes, so 0..127. 4 pairs allow v <= 4.
PEOPLE_SPOTS = [96, 112, 120, 116, 72, 116, 108, 100]
FLAGS2 = [0, 1, 1, 0]         # copied into unlockFlags (4) on a new game, [0] then forced 0:
                              # quiz (unlockFlags[1]) and lanes (unlockFlags[2], also lifts the level cap 94)
                              # open from the start; the memory game waits for the story or a code
ACTION_COST = [0] * N_ACTIONS  # money each action costs (GS7 funds -= actionCost, isBlocked)
for a, c in {7: 5, 8: 5, 9: 5, 18: 10, 19: 30, 34: 20}.items():
    ACTION_COST[a] = c
ACTION_WEIGHT = [1] * N_ACTIONS  # gain (3 * weight - 1) * effectMultiplier; loss for class 3 and action 20
for a, w in {3: 2, 4: 2, 12: 2, 19: 2, 20: 3, 24: 2, 25: 2, 35: 3, 36: 3, 37: 3}.items():
    ACTION_WEIGHT[a] = w
BAR_OF = [0, 0, 1, 2, 3, 0, 1, 2, 3]   # playerBarIndex: the stat (0..3) each person cares about
LEVEL_LINES = [0, 10, 30, 65, 94, 125]  # animData: GS12 event 0, line seq (text 8:seq) at this level
LEVEL_TITLES = [0, 20, 40, 65, 94, 125]  # levelThresholds: levelIndex -> titles[0..5]; [0] must be 0
DATES = [4, 5, 9, 7, 10, 16, 18, 20, 21, 25, 26, 27, 4, 5, 9, 7, 10, 16, 18]  # comboIndex: codes 38..56
SPRITE_OF_CODE = [i % N_ACTIONS for i in range(65)]  # spriteData: wheel icon sequence per code 0..64
CURSOR_PART = [0, 0, 1, 2]     # cursorTypes: editor row -> part (row 1, skin, recolours all)
DATE_ROOMS = [ROOM_HOME, ROOM_CITY, ROOM_CITY, ROOM_CITY, ROOM_CITY, ROOM_CITY]  # configData, per sub menu
ACT_PLAYER_SEQ = [0] * N_TYPES      # activityStateSeqs: player sprite sequence during the activity
ACT_OBJECT_SEQ = [-1] * N_TYPES     # activitySpriteSeqs: activity sprite sequence (-1 = untouched)
ACT_END_SEQ = [-1] * N_TYPES        # actionIds: activity sprite sequence at the end (-1 = untouched)
ACT_PLAYER_STATE = [1] * N_TYPES    # activityStates: player state (1 = run sheet 580)

assert len(DATES) == 19 and max(DATES) < N_TYPES
tables = byte_array([]) + byte_array(SCRIPT_ARGS) + byte_array([])
tables += b''.join(byte_array(row) for row in NEIGHBOURS)
tables += int_array([]) * 3
tables += byte_array(PEOPLE_SPOTS) * 7
for arr in (FLAGS2, ACTION_COST, ACTION_WEIGHT, BAR_OF, ACTION_CLASS, DATA_Z, LEVEL_LINES,
            LEVEL_TITLES, DATES, SPRITE_OF_CODE, CURSOR_PART, DATE_ROOMS, ACT_PLAYER_SEQ,
            ACT_OBJECT_SEQ, ACT_END_SEQ, ACT_PLAYER_STATE):
    tables += byte_array(arr)
SLOTS[15] = slot_bytes(tables)

# ---- slot 16: GameScreen.2 loadGameTables: one short array, sin of 0..90 degrees * 16384
# (GameCanvas lookupSin; GS7 wheel positions shift by 14).
SLOTS[16] = slot_bytes(short_array([int(round(16384 * math.sin(math.radians(d)))) for d in range(91)]))

# ---- slot 17: GameScreen.11 stateMapLoading: s8 record count, then per place 11 bytes: room key
# (s8, becomes mapToLoad), int name id (low 16 bits index stringTable = slot 5), int cost
# (unused), u16 map point x << 8 | y (minutes = (|dx| + |dy|) / 3). Record i is drawn at map
# spot i (mapImagePositions, 6 spots).
PLACES = [(ROOM_HOME, ROOM_HOME, 0, (20, 20)), (ROOM_CITY, ROOM_CITY, 0, (80, 50))]
travel = s8(len(PLACES))
for key, name, cost, (x, y) in PLACES:
    travel += s8(key) + i32(name) + i32(cost) + u16(x << 8 | y)
SLOTS[17] = slot_bytes(travel)

# ---- slots 18, 19: GameScreen.9 loadLevel (lane game): u8 marker count (< 128, it is cast to a
# byte), then per marker u8 colour (0 red, key 5; 1 blue, key 8) and u8 gap (next marker after
# timerPeriod * (gap + 1)). The queue is not wrapped when spawning, so it holds more markers than
# a 30 s round can spawn at 25 frames a second. 18: difficulties 1 and 2, 19: difficulty 0.
COLOURS = [0, 1, 1, 0, 1, 0, 0, 1]


def lanes(count, gaps):
    out = u8(count)
    for i in range(count):
        out += u8(COLOURS[i % len(COLOURS)]) + u8(gaps[i % len(gaps)])
    return out


SLOTS[18] = slot_bytes(lanes(100, [2, 3, 4]))
SLOTS[19] = slot_bytes(lanes(64, [0, 1, 2]))
