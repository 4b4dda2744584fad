"""Writers for the data formats the game reads (see the readers named in each function)."""
import struct, zlib


def u8(v): return struct.pack('>B', v & 0xFF)
def s8(v): return struct.pack('>b', v)
def u16(v): return struct.pack('>H', v & 0xFFFF)
def s16(v): return struct.pack('>h', v)
def i32(v): return struct.pack('>i', v)


def byte_array(vals):
    """GameScreen.readByteArray: u8 count, then the bytes (signed values allowed)."""
    assert len(vals) < 256
    return u8(len(vals)) + bytes(v & 0xFF for v in vals)


def short_array(vals):
    """GameScreen.readShortArray: u8 count, then big-endian shorts."""
    assert len(vals) < 256
    return u8(len(vals)) + b''.join(u16(v) for v in vals)


def int_array(vals):
    """GameScreen.readIntArray: u8 count, then big-endian ints."""
    assert len(vals) < 256
    return u8(len(vals)) + b''.join(i32(v) for v in vals)


def varint(n):
    """GameScreen.readVarInt: most significant 7-bit group first, high bit set on all but the last."""
    groups = [n & 0x7F]
    n >>= 7
    while n:
        groups.append((n & 0x7F) | 0x80)
        n >>= 7
    return bytes(reversed(groups))


def slot_bytes(payload):
    """One slot of /0 as a plain byte[] (any type but 3)."""
    return (0, bytes(payload))


def slot_list(items):
    """One slot of /0 as a byte[][] (type 3)."""
    return (3, [bytes(i) for i in items])


def pack_slots(slots):
    """/0 (GameScreen.reclaimResources): per slot varint size (type byte + payload), u8 type, payload."""
    out = b''
    for typ, payload in slots:
        if typ == 3:
            body = varint(len(payload)) + b''.join(varint(len(i)) + i for i in payload)
        else:
            body = payload
        out += varint(len(body) + 1) + u8(typ) + body
    return out


def strings_file(lines):
    """/<Prefix><LANG>.Strings (GameScreen.loadLocaleStrings): BOM, UTF-16LE lines with CR LF, first the count."""
    text = '\r\n'.join([str(len(lines))] + list(lines)) + '\r\n'
    return b'\xff\xfe' + text.encode('utf-16-le')


def _chunk(typ, data):
    return struct.pack('>I', len(data)) + typ + data + struct.pack('>I', zlib.crc32(typ + data) & 0xFFFFFFFF)


def png(width, height, palette, pixel=1):
    """A palette PNG at 8 bits a pixel, PLTE right after IHDR, pixels in one stored zlib block
    (GameScreen.appendPayload patches the palette from byte 41, GameScreen.mirrorPng mirrors rows);
    palette index 0 is transparent."""
    raw = b''.join(b'\x00' + bytes([pixel]) * width for _ in range(height))
    stored = b'\x78\x01' + b'\x01' + struct.pack('<HH', len(raw), len(raw) ^ 0xFFFF) + raw + struct.pack('>I', zlib.adler32(raw))
    plte = b''.join(bytes(c) for c in palette)
    return (b'\x89PNG\r\n\x1a\n' + _chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
            + _chunk(b'PLTE', plte) + _chunk(b'tRNS', b'\x00') + _chunk(b'IDAT', stored) + _chunk(b'IEND', b''))


def sheet(parts, sequences, frames):
    """A sprite sheet entry (SpriteSheet.build). parts: [(image id, side mask, palette index)];
    sequences: [(delay, loops, [frame numbers])]; frames: [[(part, x, y, hidden)]]."""
    out = u8(len(parts)) + b''.join(i32(v) + u8(a) + u8(s) for v, a, s in parts)
    out += u8(len(sequences))
    for delay, loops, fr in sequences:
        out += u8(len(fr)) + u8(delay) + u8(1 if loops else 0) + b''.join(u16(f) for f in fr)
    out += u16(len(frames))
    for layers in frames:
        out += u8(len(layers)) + b''.join(u8(p) + s16(x) + s16(y) + u8(h) for p, x, y, h in layers)
    return out


def pack_file(entries):
    """/p<pack> (SpriteSheet.pack): u16 count; per entry int entry number, u8 link count, ints, int length, bytes."""
    out = u16(len(entries))
    for entry, links, data in entries:
        out += i32(entry) + u8(len(links)) + b''.join(i32(l) for l in links) + i32(len(data)) + data
    return out


# What the parts below add; make_data.py writes it all out.
SLOTS = {}      # slot number in /0 -> (type, payload) from slot_bytes/slot_list
ENTRIES = {}    # sprite id -> (links, bytes), grouped into /p<pack> by (id >>> 20) & 63
FILES = {}      # resource name (no leading slash) -> bytes


def entry(id, data, links=()):
    assert id not in ENTRIES or ENTRIES[id] == (list(links), data), 'entry %d given twice' % id
    ENTRIES[id] = (list(links), data)
