#!/usr/bin/env python3
"""Writes the game's data into src/main/resources: /0, the string tables, the sprite packs /p<n>
and the sound files. Run: python3 tools/data/make_data.py"""
import os, sys
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from common import SLOTS, ENTRIES, FILES, pack_slots, pack_file
import tables, rooms, art, texts  # each fills SLOTS, ENTRIES and FILES

out = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..', 'src', 'main', 'resources')
os.makedirs(out, exist_ok=True)
assert sorted(SLOTS) == list(range(27)), 'slots missing: %s' % sorted(set(range(27)) - set(SLOTS))
FILES['0'] = pack_slots([SLOTS[n] for n in range(27)])
packs = {}
for id, (links, data) in ENTRIES.items():
    packs.setdefault(id >> 20 & 63, []).append((id & 0xFFFFF, links, data))
for pack, entries in packs.items():
    FILES['p%d' % pack] = pack_file(sorted(entries))
for name, data in FILES.items():
    with open(os.path.join(out, name), 'wb') as f:
        f.write(data)
