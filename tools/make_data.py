#!/usr/bin/env python3
"""Writes the game's binary data into src/main/resources: blank placeholder art (flat colours),
the sprite sheets (NAME.png + NAME.dat), level files and episode scripts, packed into archive1
as Pending.openArchive reads it. Run from anywhere: python3 tools/make_data.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(w, h, rgba):
    """rgba: one colour, or a list of (width, colour) pieces side by side"""
    line = b''.join(bytes(c) * n for n, c in (rgba if isinstance(rgba, list) else [(w, rgba)]))
    raw = b''.join(b'\0' + line for _ in range(h))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def sheet(anims, w, h, ox, oy, rgba):
    """anims: list of (data, frame count, ms per frame); every frame is a w x h piece of one strip.
    rgba: one colour, or a function giving an animation's colour from its data."""
    dat = struct.pack('>h', len(anims))
    x = 0
    for data, count, ms in anims:
        dat += struct.pack('>ib', data, count)
        for _ in range(count):
            dat += struct.pack('>7h', x, 0, w, h, ox, oy, ms)
            x += w
    pieces = [(w * count, rgba(data) if callable(rgba) else rgba) for data, count, ms in anims]
    return png(max(x, 1), h, pieces), dat


def java_hash(s):
    h = 0
    for c in s:
        h = (31 * h + ord(c)) & 0xffffffff
    return struct.unpack('>i', struct.pack('>I', h))[0]


CLEAR = (0, 0, 0, 0)
entries = {}   # archive index -> bytes
named = {}     # name -> bytes

# Numbered images of archive 1 (ids 65536 + index): width, height, colour
for index, (w, h, rgba) in {
        69: (9, 5, (255, 255, 255, 255)),      # 65605 scroll arrow
        82: (16, 16, (200, 60, 60, 255)),      # 65618 close icon
        83: (240, 20, (40, 60, 110, 255)),     # 65619 top banner
        84: (80, 8, (30, 45, 90, 255)),        # 65620 bottom banner
        85: (80, 10, CLEAR),                   # 65621 gold digits 0-9, $, ","
        86: (16, 10, (230, 230, 230, 255)),    # 65622 menu border arrows
        87: (48, 12, CLEAR),                   # 65623 clock and sound icons
        88: (384, 24, (90, 110, 160, 255)),    # 65624 menu tab icons
        89: (200, 48, (220, 190, 160, 255)),   # 65625 portraits
        102: (64, 40, (120, 140, 170, 255)),   # 65638 backdrop
        103: (64, 40, (140, 190, 240, 255)),   # 65639 sky by day
        104: (64, 40, (20, 30, 70, 255)),      # 65640 sky by night
        105: (10, 8, (0, 0, 0, 255))}.items():  # 65641 speech pointer
    entries[index] = png(w, h, rgba)
named['softkeys.png'] = png(48, 16, CLEAR)

# Sprite sheets by Pending.spriteData index
person = [(0, 1, 200)] * 4 + [(0, 2, 150)] * 4 + [(1200, 4, 300), (900, 3, 300)] + [(0, 1, 200)] * 4 + [(0, 3, 300)]
prop = [(0, 2, 400)] * 3
sheets = {
    'health': sheet([(0, 1, 100)] * 5, 36, 8, 0, 0, (200, 40, 40, 255)),
    'hud': sheet([(0, 1, 100)] * 5 + [(0, 1, 100), (0, 1, 100), (0, 1, 100), (0, 2, 300)], 24, 20, 24, 0, CLEAR),
    'camera': sheet([(0, 1, 100)], 240, 320, 0, 0, CLEAR),
}
for name, colour in (('player', (230, 60, 40, 255)), ('dealer', (60, 60, 60, 255)), ('people_a', (240, 200, 40, 255)),
                     ('people_b', (160, 80, 200, 255)), ('people_c', (40, 160, 200, 255)), ('people_d', (240, 140, 40, 255)),
                     ('people_e', (120, 80, 40, 255)), ('people_f', (250, 250, 250, 255)), ('bird', (20, 20, 20, 255))):
    sheets[name] = sheet(person, 20, 30, 10, 28, colour)
for name in ('lamp', 'crate', 'flowers', 'bushes', 'plants', 'grass', 'sign', 'bench', 'fountain', 'statue', 'barrel', 'banner'):
    sheets[name] = sheet(prop, 12, 16, 6, 14, (140, 110, 70, 255))
# Tile sheets: 40 tiles of 32 px; the data is the tile's kind (10 walkable, 30 slow, others block)
town = [(10, 1, 500), (10, 1, 500), (30, 1, 500), (20, 1, 500), (0, 1, 500), (40, 1, 500)] + [(10, 1, 500)] * 34
KIND_COLOURS = {10: (90, 150, 70, 255), 30: (200, 180, 120, 255), 20: (110, 110, 110, 255), 0: (50, 90, 200, 255), 40: (30, 90, 40, 255)}
sheets['Town'] = sheet(town, 32, 32, 16, 32, lambda kind: KIND_COLOURS.get(kind, (90, 150, 70, 255)))
# The other themes: the town's tiles on their own floor colour; Roof: 14-18 and 31-34 ledges and planters (kind 1), 39 sky (kind 3)
roof = town[:14] + [(1, 1, 500)] * 5 + town[19:31] + [(1, 1, 500)] * 4 + town[35:39] + [(3, 1, 500)]
KIND_COLOURS.update({1: (70, 70, 70, 255), 3: CLEAR})
for name, floor in (('Casino', (160, 160, 150, 255)), ('Harbour', (200, 190, 160, 255)), ('Park', (110, 180, 80, 255)),
                    ('Hotel', (170, 60, 70, 255)), ('Roof', (150, 150, 150, 255))):
    sheets[name] = sheet(roof if name == 'Roof' else town, 32, 32, 16, 32, lambda kind, floor=floor: floor if kind == 10 else KIND_COLOURS[kind])
# Tables (tiles 40-79): 40-42 dice, 43/44 cards, 45-47 wheel; their cells block, the floor drawn under them
TABLE_COLOURS = {60: (40, 60, 160, 255), 20: (20, 110, 50, 255), 40: (150, 40, 40, 255)}
sheets['Tables'] = sheet([(60, 1, 500)] * 3 + [(20, 1, 500)] * 2 + [(40, 1, 500)] * 3 + [(10, 1, 500)] * 32, 32, 32, 16, 32,
                         lambda kind: TABLE_COLOURS.get(kind, (110, 90, 60, 255)))
# The tables' own sheets: cards (0 face, 1 back), a die and the player's mood (1 won, 2 lost, 17 on a streak)
sheets['cards'] = sheet([(0, 1, 100), (1, 1, 100)], 24, 34, 12, 34, lambda back: (40, 60, 160, 255) if back else (250, 250, 250, 255))
sheets['dice'] = sheet([(0, 1, 100)], 28, 28, 14, 28, (250, 250, 250, 255))
MOODS = {1: (240, 200, 40, 255), 2: (60, 90, 200, 255), 17: (230, 60, 40, 255)}
sheets['mood'] = sheet([(i, 1, 300) for i in range(18)], 24, 24, 12, 24, lambda mood: MOODS.get(mood, (200, 200, 200, 255)))
shared = [(10, 1, 500), (1200, 4, 300), (1200, 4, 300)] + [(10, 1, 500)] * 37
sheets['Shared'] = sheet(shared, 32, 32, 16, 32, (200, 180, 90, 255))
for name, (image, dat) in sheets.items():
    named[name + '.png'] = image
    named[name + '.dat'] = dat

# level0: the town. Tiles: 0 grass, 1 path, 2 sand (slow), 3 wall, 4 water, 5 hedge, 80 lottery spot
rows, cols = 20, 24
grid = [[0] * cols for _ in range(rows)]
for r in range(rows):
    for c in range(cols):
        if r in (0, rows - 1) or c in (0, cols - 1):
            grid[r][c] = 3
        elif r == 10 or c == 12:
            grid[r][c] = 1
        elif 12 <= r <= 14 and 3 <= c <= 7:
            grid[r][c] = 2
        elif 3 <= r <= 5 and 15 <= c <= 19:
            grid[r][c] = 4
        elif r == 7 and 2 <= c <= 8:
            grid[r][c] = 5
        elif (r, c) in ((15, 19), (15, 21), (17, 20)):
            grid[r][c] = 80  # lottery spots
# gates two tiles wide (Pending.warpTable): top to the hotel (level4), bottom to the park (3), left to the casino (1), right to
# the harbour (2); the player comes back one tile inside: (1, 12), (18, 12), (10, 1), (10, 22)
for r, c in ((0, 12), (0, 13), (rows - 1, 12), (rows - 1, 13), (10, 0), (11, 0), (10, cols - 1), (11, cols - 1)):
    grid[r][c] = 1
# the tables, north-west above the hedge: cards, wheel, dice; each gets its dealer behind it (GameWorld.spawnDoors)
for c, tile in zip(range(2, 11), (43, 44, 0, 45, 46, 47, 40, 41, 42)):
    grid[3][c] = tile
level = struct.pack('>bbbb', 0, 0, rows, cols) + bytes(t for line in grid for t in line)
props = [(0, 9 * 24 + 12, 9 * 24 + 12), (0, 15 * 24 + 12, 9 * 24 + 12), (1, 4 * 24 + 12, 17 * 24 + 12)]
level += struct.pack('>b', len(props)) + b''.join(struct.pack('>bhh', *p) for p in props)
route = [(18, 14), (18, 20)]
level += struct.pack('>bbb', 1, 0, len(route)) + b''.join(struct.pack('>bb', *p) for p in route)
named['level0'] = level


# The other places: level<N> has theme N (Pending.levelNames), the town's tiles and a wall round it.
def room(rows, cols):
    return [[3 if r in (0, rows - 1) or c in (0, cols - 1) else 0 for c in range(cols)] for r in range(rows)]


def put(grid, tile, cells):
    for r, c in cells:
        grid[r][c] = tile


def pack(theme, grid, props=(), walker=(), spots=()):
    """as GameWorld.loadLevel reads it; props (type, row, col) stand at a tile's middle; a walker loops through
    its (row, col) points; decor grows about each spot"""
    out = struct.pack('>bbbb', theme, 0, len(grid), len(grid[0])) + bytes(t for line in grid for t in line)
    out += struct.pack('>b', len(props)) + b''.join(struct.pack('>bhh', t, c * 24 + 12, r * 24 + 12) for t, r, c in props)
    groups = [(kind, points) for kind, points in ((0, walker), (1, spots)) if points]
    out += struct.pack('>b', len(groups))
    for kind, points in groups:
        out += struct.pack('>bb', kind, len(points)) + b''.join(struct.pack('>bb', *p) for p in points)
    return out


# Prop types: 0 lamp, 1 crate, 2 flowers, 3 grass, 4 sign, 5 bench, 6 fountain, 7 barrel, 8 banner, 9 statue, 10 bushes
# level1: the casino, "Building Site" (the "Grand Hall" from episode 7). Door (5..6, 9) to the town; arrive at (5, 8)
grid = room(12, 10)
put(grid, 1, [(5, 9), (6, 9)])
put(grid, 2, [(r, c) for r in (2, 3, 4) for c in (2, 3, 4, 5)])
put(grid, 3, [(7, c) for c in (1, 2, 3, 4)])
named['level1'] = pack(1, grid, [(1, 2, 7), (1, 3, 7), (7, 9, 2), (7, 9, 3), (4, 5, 7), (0, 1, 8)], [(10, 2), (10, 7), (8, 7)])

# level2: the harbour. Door (5..6, 0) to the town; arrive at (5, 1). Quay on col 8, a pier on row 5 into the water
grid = room(10, 14)
put(grid, 1, [(5, 0), (6, 0)] + [(r, 8) for r in range(1, 9)] + [(5, c) for c in (9, 10, 11)])
put(grid, 4, [(r, c) for r in range(1, 9) for c in (9, 10, 11, 12) if r != 5 or c == 12])
named['level2'] = pack(2, grid, [(7, 2, 6), (7, 7, 6), (1, 2, 2), (1, 8, 2), (0, 4, 8), (8, 1, 7)], [(1, 8), (8, 8)])

# level3: the park. Gate (0, 5..6) to the town; arrive at (1, 5). Paths on row 6 and col 6, a pond, hedges
grid = room(12, 12)
put(grid, 1, [(0, 5), (0, 6)] + [(r, 6) for r in range(1, 11)] + [(6, c) for c in range(1, 11)])
put(grid, 4, [(8, 2), (8, 3), (9, 2), (9, 3)])
put(grid, 5, [(3, 1), (3, 2), (3, 3), (3, 9), (3, 10)])
named['level3'] = pack(3, grid, [(6, 5, 9), (9, 9, 9), (5, 5, 4), (5, 7, 8), (2, 2, 2), (2, 2, 3), (2, 2, 9), (2, 10, 8),
                                 (10, 10, 1), (3, 8, 7), (3, 9, 7)], [(6, 1), (6, 10), (10, 6)], [(4, 4)])

# level4: the hotel. Door (9, 4..5) to the town, arrive at (8, 4); stairs (0, 2..3) to the roof, arrive at (1, 2). Desk on row 3
grid = room(10, 10)
put(grid, 1, [(9, 4), (9, 5), (0, 2), (0, 3)])
put(grid, 3, [(3, c) for c in (5, 6, 7, 8)])
named['level4'] = pack(4, grid, [(0, 1, 1), (0, 1, 8), (5, 6, 2), (5, 6, 7), (8, 1, 5), (2, 8, 1), (2, 8, 8)],
                       [(5, 2), (5, 8), (7, 8), (7, 2)])

# level5: the hotel's roof, sky above its ledge. Stairs (8, 4..5) down to the hotel; arrive at (7, 4)
grid = room(9, 10)
put(grid, 39, [(r, c) for r in (0, 1) for c in range(10)])
put(grid, 15, [(2, c) for c in range(10)])
put(grid, 14, [(r, 0) for r in range(3, 8)])
put(grid, 16, [(r, 9) for r in range(3, 8)])
put(grid, 17, [(8, c) for c in range(10)])
put(grid, 18, [(4, 3), (4, 6)])
put(grid, 1, [(8, 4), (8, 5)])
named['level5'] = pack(5, grid, [(5, 6, 2), (0, 3, 8)])

# episode_1.script: the opening script loads the town, places the player and points the camera at him
PLAYER = java_hash('player')
def script(trigger, auto, owner, repeat, actions):
    out = struct.pack('>hi?i?bb', trigger, -1, auto, owner, repeat, 0, 0) + struct.pack('>b', len(actions))
    for action in actions:
        out += struct.pack('>b', action[0]) + b''.join(struct.pack('>i', v) for v in action[1:])
    return out
opening = script(1, True, -1, False, [(0, 0), (2, 1, PLAYER, 0, 10, 12, 0, 0, 0), (1, 1, -1, PLAYER, 0, 0)])
named['episode_1.script'] = struct.pack('>b', 1) + opening

# archive1: entry 0 lists the names, line k naming entry k + 1; numbered entries keep their index
index = max(entries) + 1
names = [''] * (index - 1)
for name in sorted(named):
    entries[index] = named[name]
    names.append(name)
    index += 1
entries[0] = ''.join(n + '\n' for n in names).encode()
count = index
offsets, data = [], b''
start = 4 + 4 * (count + 1)
for i in range(count):
    offsets.append(start + len(data))
    data += entries.get(i, b'')
offsets.append(start + len(data))
with open(os.path.join(OUT, 'archive1'), 'wb') as f:
    f.write(struct.pack('>i', count) + b''.join(struct.pack('>i', o) for o in offsets) + data)

# track_N.mid, the music SoundManager plays: 0 the script's sound effect (Pending.soundEffect), 1 the town,
# 2 the tables, 3 sound switched on. Blank: the shortest MIDI file, one track holding only its end, at 2 ticks
# of a quarter note each (1 s of silence), so that a looping track does not restart at once
for n in range(4):
    with open(os.path.join(OUT, 'track_%d.mid' % n), 'wb') as f:
        f.write(b'MThd' + struct.pack('>IHHH', 6, 0, 1, 1) + b'MTrk' + struct.pack('>I', 4) + bytes([2, 0xff, 0x2f, 0]))
