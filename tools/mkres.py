#!/usr/bin/env python3
"""Writes the game's placeholder art and its small data files into src/main/resources.

Art is blank placeholder: flat boxes, no drawing. Data formats are ResourceLoader's: a short table
is a short row count, then each row as a short length and its values (shorts, or bytes for a byte
table); a list of tables is a short count of them. Run from the project's root.
"""
import os, struct, zlib

ROOT = 'src/main/resources'


def out(path, data):
    full = ROOT + path
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


def png(w, h, boxes):
    """boxes: (x, y, w, h, rgba) painted in turn over a transparent image."""
    px = [[(0, 0, 0, 0)] * w for _ in range(h)]
    for bx, by, bw, bh, c in boxes:
        for y in range(max(0, by), min(h, by + bh)):
            row = px[y]
            for x in range(max(0, bx), min(w, bx + bw)):
                row[x] = c
    raw = b''.join(b'\0' + b''.join(struct.pack('4B', *p) for p in row) for row in px)
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def shorts(rows):
    b = struct.pack('>h', len(rows))
    for r in rows:
        b += struct.pack('>h', len(r)) + b''.join(struct.pack('>H', v & 0xffff) for v in r)
    return b


def tables(ts):
    return struct.pack('>h', len(ts)) + b''.join(shorts(t) for t in ts)


def byterows(rows):
    b = struct.pack('>h', len(rows))
    for r in rows:
        b += struct.pack('>h', len(r)) + bytes(v & 0xff for v in r)
    return b


def text(s):
    return [ord(c) for c in s]


def sprite(path, frames, size, actions, colour=None, solid=()):
    """A sheet of equal cells drawn with their feet at x, y; colour None leaves them blank. solid
    lists frames {index: (w, h)} of another size, filled dark: the menus' backdrop."""
    w, h = size
    boxes = [(i * w + 1, 1, w - 2, h - 2, colour) for i in range(frames)] if colour else []
    rows = [[i * w, 0, w, h, -(w // 2), -h] for i in range(frames)]
    x = w * frames
    for i, (sw, sh) in solid:
        boxes.append((x, 0, sw, sh, (20, 24, 36, 255)))
        rows[i] = [x, 0, sw, sh, -(sw // 2), -sh]
        x += sw
    out(path, png(x, max([h] + [s[1] for _, s in solid]), boxes))
    out(path + '.hy', shorts(rows) + shorts(actions))


GREY = (90, 90, 90, 255)
# Title and menus
out('/l/cv', png(640, 360, [(0, 0, 640, 360, (24, 28, 40, 255))]))
out('/l/menu', png(160, 300, [(0, 38 * s - 40 + 2, 160, 34, (60 + 20 * s, 60 + 10 * s, 90, 255)) for s in range(1, 8)]))
out('/l/bn', png(58, 58, [(0, 0, 58, 58, GREY)]))
out('/u/bf', png(12, 13, [(0, 0, 12, 13, (200, 200, 200, 255))]))
out('/u/loading1', png(262, 120, [(0, 0, 262, 120, (40, 40, 60, 255))]))
out('/u/loading2', png(262, 120, [(0, 0, 262, 120, (80, 120, 80, 255))]))
out('/u/tt0', png(400, 240, [(0, 0, 400, 240, (30, 30, 50, 255))]))
out('/u/glyphs', png(352, 440, [(c % 16 * 22 + 4, c // 16 * 22 + 4, 14, 14, (220, 220, 220, 255)) for c in range(320)]))
out('/u/shop', png(48 * 32, 48, [(i * 48 + 6, 6, 36, 36, (120 + i * 4, 100, 60, 255)) for i in range(32)]))
sprite('/l/jiantou', 4, (40, 40), [[0, 1, 2, 3]])
sprite('/u/uf', 93, (40, 40), [[0]], solid=[(0, (80, 135)), (1, (80, 132)), (2, (80, 93))])
sprite('/u/us', 16, (40, 40), [[0]])
sprite('/u/usc', 14, (60, 60), [[0]])
sprite('/u/shouji', 4, (40, 40), [[0]])
sprite('/u/s_shop', 13, (40, 40), [[0]])
# The forms' bodies, people and monsters: one frame a facing (up, down, left, right)
for name, colour in (('hero0', (60, 120, 220, 255)), ('hero3', (200, 60, 60, 255)),
                     ('hero4', (160, 60, 200, 255)), ('p', (220, 200, 80, 255)), ('m', (80, 200, 80, 255))):
    sprite('/f/' + name, 4, (40, 64), [[0], [1], [2], [3]], colour)
for n in (1, 2, 3):
    sprite('/f/%d' % n, 2, (120, 160), [[0], [1]], (100, 100, 140, 255))
for part in ('h0', 'h1', 'h2', 'h3', 'w0', 'e0', 's0'):
    sprite('/a/' + part, 16, (40, 64), [[0]])

# Music: one second of silence, 8 kHz mono 8-bit PCM
pcm = bytes([128]) * 8000
wav = b'RIFF' + struct.pack('<I', 36 + len(pcm)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) \
    + b'data' + struct.pack('<I', len(pcm)) + pcm
for n in (0, 1):
    out('/m/%d' % n, wav)

# Items (/d/i.hy): per kind 1..4 the glyph rows (name, description a item), then the rows
# {tile, 0, price, palette, extra slots, bonus count, stat, value...}; kind 3's entry 6 is its use.
items = {
    1: [[0, 0, 500, 0, 0, 1, 3, 20]],
    2: [[1, 0, 300, 1, 0, 1, 4, 10]],
    3: [[2, 0, 50, 2, 0, 0, 8, 200], [3, 0, 40, 2, 0, 0, 0, 50], [4, 0, 80, 2, 0, 0, 20, 100],
        [5, 0, 1000, 3, 0, 0, 22, 1], [6, 0, 3000, 3, 0, 0, 24, 1], [7, 0, 10, 0, 0, 0, 23, 0]],
    4: [[8, 0, 20, 0, 0, 0, 0, 0], [9, 0, 33, 0, 0, 0, 0, 0]],
}
data = b''
for kind in range(1, 5):
    names = []
    for i, _ in enumerate(items[kind]):
        names += [[kind * 16 + i, 40 + i], [50 + i, 51, 52, 53, 54, 55]]
    data += shorts(names) + shorts(items[kind])
out('/d/i.hy', data)
out('/d/es.hy', struct.pack('>h', 1) + byterows([[1, 2, 3], [4, 5, 6]]))
# Portraits (/s/nh.hy): {owner, key, portrait}
out('/s/nh.hy', byterows([[1, 0, 1], [2, 0, 2], [3, 0, 3]]))
# Map views (/s/h.hy): a row a map, read by map select
out('/s/h.hy', shorts([[800 + 100 * m, 400 + 40 * (m % 3), 200, 100] for m in range(7)]))
out('/s/tt0.hy', shorts([[60 + i, 61, 62, 63, 64, 65] for i in range(7)]))

# Level data (/d/lv.hy), in LevelData.loadTables' order
def named(n, filled):
    return [filled.get(i, []) for i in range(n)]

MAPS = ['\u9752\u77f3\u6751', '\u9ed1\u98ce\u6797', '\u65ad\u9b42\u5d16', '\u843d\u971e\u9547',
        '\u5e7d\u51a5\u6d1e', '\u8352\u539f', '\u53e4\u57ce']
# People: {2, subType, x, y, action, parameters}: 1 talk {owner, key, dir, name length, name,
# text}, 2 bubbles {sequence, delay, colour, (type, subType) pairs}, 3 shop {category}, 4 travel,
# 5 story {story, background}, 6 progress, 7 challenge {reward}.
PEOPLE = {
    0: [[2, 1, 520, 200, 1, 1, 0, 0, 2] + text('\u6751\u957f\u6b22\u8fce\u6765\u5230\u9752\u77f3\u6751\u3002\\r\u68ee\u6797\\w\u91cc\u6709\u602a\u7269\uff0c\u8981\u5c0f\u5fc3\u3002'),
        [2, 2, 620, 250, 2, 0, -1, 2, 2, 2, 2, 1], [2, 3, 800, 200, 3, 1], [2, 4, 950, 300, 4]],
    3: [[2, 5, 400, 250, 5, 0, 0], [2, 6, 600, 250, 6], [2, 7, 800, 250, 7, 0], [2, 8, 950, 300, 4]],
    6: [[2, 9, 500, 250, 4]],
}
maps = []
for m, name in enumerate(MAPS):
    rows = [[1280, 720, 300, 300, m % 2] + text(name)]
    rows += [[4, m, 420, 300, 0, 0], [5, m, 700, 420, 0, 0], [4, m, 300, 520, 0, 0]]
    maps.append(rows + PEOPLE.get(m, []))
lv = b''
lv += shorts([[500, 10, 6, 5, 5], [500, 12, 6, 6, 6], [520, 14, 7, 7, 7], [600, 20, 8, 10, 10], [550, 16, 9, 8, 8]])
lv += shorts([[1, 0, 50], [3, 0, 100], [4, 0, 80]])
lv += shorts([[10, 2, 5, 1], [12, 2, 6, 1], [14, 3, 7, 1], [20, 4, 10, 2], [16, 3, 8, 1]])
lv += shorts([[0, 300, 300], [3, 500, 400], [6, 200, 200], [1, 640, 360]])
lv += shorts([[0, 0, 0, 0, 0, 0, 0, 500 + 100 * s] for s in range(6)])
lv += shorts([[70 + s, 71, 72] for s in range(4)])
lv += shorts([[80 + s, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96] for s in range(8)])
lv += shorts(sum([[[100 + m], [100 + m, 101, 102]] for m in range(len(MAPS))], []))
for base in (110, 130, 150):
    lv += shorts(named(210, {i: [base + i, base + 1] for i in range(1, 6)}))
    lv += shorts(named(210, {i: [base + j for j in range(18)] for i in range(1, 6)}))
lv += tables([[[3, 0, 3], [4, 1, 5], [3, 1, 2]], [[3, 2, 1]]])
lv += tables([[[10, 11, 12], [200], [13, 14], [15, 16, 17], [18, 19, 20, 21, 22, 23]], [[30, 31], [32, 33]]])
lv += tables([[[3, 0], [3, 1], [3, 2], [3, 3], [3, 4], [3, 5], [4, 0], [4, 1]], [[1, 0], [2, 0], [3, 0]]])
lv += tables([[[7, 0, 50, 1000], [3, 0, 1, 500], [4, 0, 2, 300]]])
lv += tables(maps)
lv += shorts([text('\u6309\u0030\u952e\u53ef\u4ee5\u53d8\u8eab'), text('\u6253\u8d25\u602a\u7269\u4f1a\u6389\u843d\u7269\u54c1'),
              text('\u91d1\u94b1\u4e0d\u8db3\u65f6\u53ef\u4ee5\u5145\u503c')])
lv += shorts([[0, 1, 5, -1, -1], [0, 2, -1], [0, 3, -1, 7], [1, 1, 0, 0]])
out('/d/lv.hy', lv)
