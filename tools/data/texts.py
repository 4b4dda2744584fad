"""The string tables /<Prefix>EN.Strings (GameScreen.loadLocaleStrings; writer common.strings_file).

Text is looked up as getLocaleString(group << 16 | index); group 8 also through getStringById
(0x80000 + id), group 9 through readStringArray (GameScreen.2 loadGameTables), group 5 through
stringTable. The loader reads categories 0..9 in order, skips 3 (Credits: not shipped, its text is
slot 3 of /0) and stops at the first missing file, so all nine below must exist.

Placeholders are "<Category> <index>" so a tester sees which line is shown. Markup appears only
where code reads it (see the comment at each place):
  '\\'      message questions: one answer letter per backslash (GameScreen.5 reader, GS12 event 3)
  '>>>N'   a conversation line that starts a date: parseInt of the rest (GameScreen.7 stage 0)
  '@'      a conversation line that closes the talk after it is shown (GameScreen.7 stage 0)
  '#'      a conversation line that marks the contact met and opens contacts (GameScreen.7 stage 0)
  '%Q'     inserts Basics 11, the marker after which the agenda shows a task (GameScreen.5)
  '%d' '%t' '%f'..'%j'   formatMessage values (GameScreen.13)
  '/'      ends a page in layoutWrappedText (help and bio paging)
Characters the drawing code treats specially ('/', '|', '_', '\\', the currency sign) and
formatMessage markup ('%', '[', '<') appear nowhere else.
"""
from common import FILES, strings_file

try:                                   # activity names in slot-10 row order (tables.py, D1)
    from tables import ACTIVITIES, N_TYPES
    ACTIVITY_NAMES = [a[0].capitalize() for a in ACTIVITIES]
except ImportError:
    N_TYPES = 29
    ACTIVITY_NAMES = ['Activity %d' % i for i in range(N_TYPES)]


def plain(name, n):
    return ['%s %d' % (name, i) for i in range(n)]


def put(prefix, lines):
    FILES['%sEN.Strings' % prefix] = strings_file(lines)


# ---- 0 Basics_: getLocaleString(0..39) across the screens; highest index 39 (GS11 name entry
# title, GS5 options). 0/1 are the affirmative/negative words: sound prompt choices (choice 0 turns
# sound on), the "<toggle> 0/1" option labels, and likely the quit dialog's choices.
# 11 is the task marker: formatMessage '%Q' inserts it, the agenda (GS5 handlePageList) shows
# the text from one character after it. It must not occur elsewhere in a message.
BASICS = plain('Basics', 40)
BASICS[0] = 'Yes'
BASICS[1] = 'No'
BASICS[11] = 'Basics 11:'
put('Basics_', BASICS)

# ---- 1 Bio_: contacts screen (GS4 handleSlotMenu) text 65536 + slot, slot 0..7, formatted with no
# values and paged by layoutWrappedText, which ends a page at '/': two pages each.
put('Bio_', ['Bio %d page 1/Bio %d page 2' % (i, i) for i in range(8)])

# ---- 2 CharacterInfo_: nothing looks it up; it must exist so later categories load.
# One line per actor 0..8 as margin.
put('CharacterInfo_', plain('CharInfo', 9))

# ---- 4 Help_: screen 4 (GS4 handleHelpScreen) joins 0, 1 and 2 with nothing between them and
# pages with layoutWrappedText: '/' ends each part's page, so the help has three pages.
put('Help_', ['Help 0 page/', 'Help 1 page/', 'Help 2 page'])

# ---- 5 LocationInfo_: stringTable (GS2 loadGameTables) has as many entries as slot 5 of /0
# lists: 41 (D1). 0..6 room names (door bubble, travel header, %f..%j), 18..40 appointment places.
put('LocationInfo_', plain('Location', 41))

# ---- 6 MiniGame_Instructions_: 393216 + 0..38 (minigame dialogs GS8/GS9/GS10, save/quit/stat
# screens GS3/GS6/GS11); the rating is 393236 + barValues[4] / 12 with barValues[4] the average
# level 0..125, so 20..30. Highest 38 (GS10 time suffix).
put('MiniGame_Instructions_', plain('MiniGame', 39))

# ---- 7 NewGame_: character creation (GS3 handleCharacterScreen) 458752 + 0..8 and the story
# page 458761 + stepTextPage (stepTextPage never goes below 0, so 9 only). 0 and 1 are the
# default names of the two player types (name entry takes 7 characters at most).
NEWGAME = plain('NewGame', 10)
NEWGAME[0] = 'Name0'
NEWGAME[1] = 'Name1'
put('NewGame_', NEWGAME)

# ---- 8 SmsMessageTemplates_: getStringById(0x80000 + id) for steps (messages and agenda
# tasks, GS12 addStep/replaceStep/queueLinked), pending conversation lines (queueCode,
# GameData.takePendingMessage), prompts (showPrompt), endings and formatMessage %L/%z; highest 224.
# Code 1492 (GS8 applyCode, GS12 event 3) walks every id 0..216 as a message.
N_SMS = 225
SMS = plain('Sms', N_SMS)


def task(i, extra=''):
    """A masked step: the agenda shows the text after the %Q marker."""
    SMS[i] = 'Sms %d|%%Q Sms %d task%s' % (i, i, extra)


def question(i, answers):
    """An unanswered step with an ignore value: the reader offers one letter per backslash and
    stores the chosen index as the step result."""
    letters = ' '.join('%s\\' % chr(65 + k) for k in range(answers))
    SMS[i] = 'Sms %d question %s' % (i, letters)


task(14)                               # event 32: step mask 12
task(19)                               # event 41: queueLinked mask 13
for chapter in range(3):               # event 9: chapter questions 26..28; the answer (0..3) is
    question(26 + chapter, 4)          # the stat of event 11/12, script 29 + t or 33 + t
    # '/' puts the letters on a second page: the reader (GS5) takes an answer on the last page only
    SMS[26 + chapter] = SMS[26 + chapter].replace(' question ', ' question/', 1)
for i in range(29, 37):                # event 11: replaceStep, mask choiceTable[chapter]
    task(i)
for i in range(44, 47):                # event 12: replaceStep 44 + chapter - 1
    task(i)
task(53)                               # event 17: mask 6
task(55)                               # event 19: mask 7
# event 24 success: queuePending(57, person, {frameTable[row][4]}) right after the row's +2 line;
# formatMessage turns it into ">>>N", GS7 parses N and starts the date activity comboIndex[N]
# (frameTable column 4 is 4..16, comboIndex has 19 entries).
SMS[57] = '>>>%d'
# Date rounds (GameCanvas.2 loadChapter, GS12 events 23-27): base = frameTable[row][0]; + 0, + 3,
# + 4, + 5 are masked steps with data {time as 4 shorts, needed bar, weekday}: %t shows the
# time; the room the date needs is frameTable[row][3] (2..6), named by %f..%j (stringTable 2..6).
FRAME_ROWS = [(58, 4), (65, 6), (72, 3), (79, 3), (86, 2), (93, 2), (100, 2), (107, 4)]
for base, room in FRAME_ROWS:
    for k in (0, 3, 4, 5):
        task(base + k, ' %%%s %%t' % chr(ord('f') + room - 2))
for i in list(range(114, 122)) + list(range(138, 146)):   # event 21: result 0 or other (event 22)
    question(i, 2)
for i in range(179, 187):              # GS7 stage 0 queues 179 + person - 1 on every pass while the
    SMS[i] = '@Sms %d' % i             # person is unmet: '@' closes the talk, else it never ends
SMS[187] = '#Sms 187'                  # queued after a person's introduction: marks the contact met
question(219, 2)                       # ending (GS7): event 48, result 1 returns to the main menu
question(220, 2)                       # days used up (GS10): same
put('SmsMessageTemplates_', SMS)

# ---- 9 TextMapping_: readStringArray in GS2 loadGameTables takes ids 0..165 in this order:
# itemNames 29 (activity names, slot-10 rows), descriptions 65 (action wheel; 38.. rebuilt from
# comboIndex), monthNames 12 (months, Calendar.MONTH), dayNames 7 (weekdays from Sunday,
# DAY_OF_WEEK - 1; %D), 7 dropped, softKeyLabels 7 (soft keys), buttonLabels 17 (main menu and
# options; 128, 131, 132, 138, 139 also looked up directly), menuEntryNames 8 (in-game menu; 146
# direct), titles 6 (level titles, formatted), statNames 4 (stat names), statLabels 4.
GROUPS9 = [29, 65, 12, 7, 7, 7, 17, 8, 6, 4, 4]
TEXT = plain('Text', sum(GROUPS9))
assert len(ACTIVITY_NAMES) == N_TYPES == GROUPS9[0]
TEXT[0:29] = ACTIVITY_NAMES
TEXT[94:106] = ['Jan', 'Feb', 'Mar', 'Apr', 'May', 'Jun', 'Jul', 'Aug', 'Sep', 'Oct', 'Nov', 'Dec']
TEXT[106:113] = ['Sun', 'Mon', 'Tue', 'Wed', 'Thu', 'Fri', 'Sat']
assert len(TEXT) == 166
put('TextMapping_', TEXT)
