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
# the wheel and its chips are drawn by Battle: blank sheets
sheets['wheel'] = sheets['chips'] = sheet([(0, 1, 100)], 1, 1, 0, 0, CLEAR)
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
        elif (r, c) in ((13, 19), (13, 21), (15, 17), (15, 19), (15, 21), (17, 20)):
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

# The episodes: episode_<N>.script as GameWorld.loadEpisodeScript reads it. A script: its header, the scripts it hands
# on when it ends (to their owner's talk, or started when they have no owner), and its actions, each as many ints as
# Pending.actionSizes says. Its offset is its id, so that action 16 names it.
SIZES = (1, 5, 8, 2, 5, 1, 3, 7, 3, 2, 2, 7, 2, 4, 1, 2, 1, 4, 1, 4, 7, 1, 1, 1)
def script(trigger, auto, owner, repeat, actions, then=()):
    out = struct.pack('>hi?i?bb', trigger, trigger, auto, owner, repeat, 0, len(then)) + b''.join(struct.pack('>h', t) for t in then)
    out += struct.pack('>b', len(actions))
    for action in actions:
        assert len(action) == SIZES[action[0]] + 1, action
        out += struct.pack('>b', action[0]) + b''.join(struct.pack('>i', v) for v in action[1:])
    return out

PLAYER, DRUNK, GIVER = java_hash('player'), java_hash('drunk_guy'), java_hash('random_quest_character')
MAYOR, MANAGER, BUILDER, GARDENER, FOREMAN = (java_hash(n) for n in ('mayor', 'manager', 'builder', 'gardener', 'foreman'))
WORKER_A, WORKER_B, CROWD_A, CROWD_B, CROWD_C, CROWD_D = (java_hash(n) for n in ('worker_a', 'worker_b', 'crowd_a', 'crowd_b', 'crowd_c', 'crowd_d'))
TOWN, SITE, HARBOUR, PARK, HOTEL, ROOF = 0, 1, 2, 3, 4, 5
# stats (items, strings 131..), 100 gold, 101 experience
HOTEL_KEY, MAP, LETTER, COIN, SHOVEL, PASS, CAMERA, NOTEBOOK, GOLD, EXP = 0, 1, 2, 5, 7, 8, 9, 10, 100, 101
UP, RIGHT, DOWN, LEFT = 0, 2, 4, 6
# trigger areas
SAND, PIER, CRATES, FLOWERS, DIG, LEDGE, CEMENT, RIBBON = range(1, 9)

def place(who, level, row, col):
    return (2, 1, who, level, row, col, 0, 0, 0)
def walk(who, row, col, wait=1, path=0):
    return (2, 0, who, -1, row, col, wait, path, path)
def camera(who, snap=0, wait=0, speed=0):
    return (1, snap, -1, who, wait, speed)
def camera_at(row, col, speed):
    return (1, 0, row, col, 1, speed)
def spawn(who, character, level, row, col):
    return (4, who, character, level, row, col)
def say(text, who, point=1):
    return (6, text, who, point)
def when_stat(stat, least, refusal):
    return (7, 0, stat, least, 0, refusal, 1, -1)
def when_in(area, push_back=0):
    return (7, 1, area, push_back, 0, -1, 0, -1)
def when_searched(area):
    return (7, 2, area, 0, 0, -1, 0, -1)
def give(stat, amount, message=-1):
    return (8, stat, amount, message)
def area(key, level, top, left, bottom, right):
    return (11, 0, key, level, top, left, bottom, right)
def no_area(key):
    return (11, 1, key, 0, 0, 0, 0, 0)
def quest(key, name, target=-1):
    return (13, 0, key, name, target)
def quest_done(key):
    return (13, 1, key, 0, 0)
def opening(level, row, col):
    """dark at once, the level, the player and the camera on him"""
    return [(12, 2, 1), (0, level), place(PLAYER, level, row, col), camera(PLAYER, snap=1)]
LIGHT_UP = (12, 1, 0)
def ending(next_episode):
    """a while for the messages, darken, then the next episode; the store unpaid past the free episodes, the game
    stays: light up again"""
    return [(3, 2, 2500), (12, 2, 0), (18, next_episode), LIGHT_UP]

episodes = {
    # 1, the town: the mayor's lucky coin in the sand pit
    1: [script(1, True, -1, False, opening(TOWN, 10, 12) + [spawn(MAYOR, 3, TOWN, 12, 17), (10, MAYOR, LEFT), LIGHT_UP], then=(2,)),
        script(2, False, MAYOR, False, [say(400, MAYOR), say(401, PLAYER), say(402, MAYOR), quest(1, 405), area(SAND, TOWN, 12, 3, 14, 7),
                                        (23, 12)], then=(3, 4)),
        script(3, False, -1, False, [when_searched(SAND), no_area(SAND), give(COIN, 1, 406), quest_done(1)]),
        script(4, False, MAYOR, False, [when_stat(COIN, 1, 403), (9, COIN, 1), (22, 0), give(GOLD, -1), give(EXP, 100), say(404, MAYOR)]
               + ending(2))],
    # 2, the town and the hotel: the mayor's letter to the manager; the last free episode
    2: [script(1, True, -1, False, opening(TOWN, 10, 12) + [spawn(MAYOR, 3, TOWN, 12, 17), spawn(MANAGER, 4, HOTEL, 4, 6), LIGHT_UP],
               then=(2,)),
        script(2, False, MAYOR, False, [(20, PLAYER, 273, 0, 0, 0, 0, 0), say(410, MAYOR), give(LETTER, 1), quest(2, 411, 151),
                                        (20, MAYOR, 276, 0, 0, 0, 0, 0)], then=(3,)),
        script(3, False, MANAGER, False, [say(412, MANAGER), (9, LETTER, 1), (14, 413), quest_done(2), (17, 1, 2, 414, 415), give(GOLD, -1),
                                          give(EXP, 200), say(416, MANAGER)] + ending(3), then=(4,)),
        script(4, False, MANAGER, True, [say(417, MANAGER)] + ending(3))],
    # 3, the harbour: the builder's notebook; no travel and no tables until it is found
    3: [script(1, True, -1, False, opening(HARBOUR, 5, 1) + [spawn(BUILDER, 5, HARBOUR, 5, 11), (15, 7, 0), (15, 0, 430),
                                                             area(PIER, HARBOUR, 5, 8, 5, 11), LIGHT_UP, camera_at(5, 11, 2),
                                                             say(420, PLAYER, 0), (1, 0, -1, PLAYER, 1, 3)], then=(2,)),
        script(2, False, -1, False, [when_in(PIER), (21, 0), say(425, BUILDER), walk(BUILDER, 5, 9), (10, BUILDER, LEFT), (10, PLAYER, RIGHT),
                                     (20, BUILDER, 849, 421, 422, 423, 424, 0), quest(3, 426), area(CRATES, HARBOUR, 8, 1, 8, 3), (21, 1)],
               then=(3, 4)),
        script(3, False, -1, False, [when_searched(CRATES), no_area(CRATES), give(NOTEBOOK, 1, 406), quest_done(3)]),
        script(4, False, BUILDER, False, [when_stat(NOTEBOOK, 1, 427), (9, NOTEBOOK, 1), (20, BUILDER, 851, 421, 422, 423, 0, 0), give(GOLD, 200),
                                          say(428, BUILDER), (15, 3, 0), give(GOLD, -1), give(EXP, 300), (15, 8, 0), (15, 1, 0), say(429, BUILDER)]
               + ending(4))],
    # 4, the town and the park: the drunk guy tells where the old plans lie; the gardener's shovel, and his flowers
    4: [script(1, True, -1, False, opening(TOWN, 10, 12) + [LIGHT_UP, say(440, DRUNK), (20, DRUNK, 885, 441, 442, 0, 0, 0), say(443, PLAYER),
                                                          quest(4, 444, 153), spawn(GARDENER, 6, PARK, 4, 9),
                                                          area(FLOWERS, PARK, 1, 8, 2, 10)], then=(2, 3)),
        script(2, False, GARDENER, False, [say(445, GARDENER), give(SHOVEL, 1, 406), area(DIG, PARK, 10, 10, 10, 10)], then=(4,)),
        script(3, False, -1, True, [when_in(FLOWERS, 1), say(446, GARDENER)]),
        script(4, False, -1, False, [when_searched(DIG), no_area(DIG), (19, PARK, 10, 10, 2), (3, 0, 600), give(MAP, 1, 406), (16, 3),
                                     no_area(FLOWERS), quest_done(4), (22, 1), give(GOLD, -1), give(EXP, 400), say(447, PLAYER),
                                     say(448, GARDENER), (9, SHOVEL, 1)] + ending(5))],
    # 5, the hotel and its roof: a photo of the building site through the camera; the shutter is dark and clear at once,
    # each followed by a short wait for the fade's end to release
    5: [script(1, True, -1, False, opening(HOTEL, 8, 5) + [spawn(MANAGER, 4, HOTEL, 4, 6), LIGHT_UP], then=(2,)),
        script(2, False, MANAGER, False, [say(450, MANAGER), give(CAMERA, 1, 406), say(451, MANAGER)], then=(3,)),
        script(3, False, MANAGER, False, [when_stat(GOLD, 100, 452), (9, GOLD, 100), give(HOTEL_KEY, 1, 406), quest(5, 453),
                                          area(LEDGE, ROOF, 3, 1, 3, 8)], then=(4,)),
        script(4, False, -1, False, [when_in(LEDGE), no_area(LEDGE), (21, 0), (10, PLAYER, UP), (15, 14, 0), (15, 4, 0), say(454, PLAYER), (3, 1, 0),
                                     (15, 13, 0), (12, 2, 1), (3, 0, 120), (12, 1, 1), (3, 0, 120), (15, 15, 0), (15, 5, 0), (21, 1), quest_done(5),
                                     (9, CAMERA, 1), give(GOLD, -1), give(EXP, 500), say(455, PLAYER)] + ending(6))],
    # 6, the building site: the foreman's old tape, the mayor's pass card, the fresh cement
    6: [script(1, True, -1, False, opening(SITE, 5, 8) + [spawn(FOREMAN, 8, SITE, 9, 5), spawn(WORKER_A, 11, SITE, 3, 3),
                                                        spawn(WORKER_B, 13, SITE, 3, 4), quest(6, 460), LIGHT_UP, camera_at(3, 3, 1),
                                                        walk(FOREMAN, 4, 8, path=1), (13, 2, 6, 0, 0), say(461, FOREMAN),
                                                        (15, 18, 0), (15, 16, 0), (3, 2, 2500), (15, 17, 0), (15, 19, 0), (14, 462),
                                                        say(463, FOREMAN), quest(7, 464, 150), spawn(MAYOR, 3, TOWN, 12, 17)], then=(2, 3)),
        script(2, False, MAYOR, False, [say(465, MAYOR), give(PASS, 1, 406), area(CEMENT, SITE, 5, 7, 6, 8)], then=(4,)),
        script(3, False, FOREMAN, False, [when_stat(PASS, 1, 466), (9, PASS, 1), quest_done(7), say(467, FOREMAN), walk(WORKER_A, 10, 3, 0, 1),
                                          walk(WORKER_B, 10, 4, 1, 1), (5, WORKER_A), (5, WORKER_B), (12, 2, 0), (3, 0, 1000), LIGHT_UP,
                                          (22, 7), give(GOLD, -1), give(EXP, 600), say(468, FOREMAN)] + ending(7)),
        script(4, False, -1, False, [when_in(CEMENT), no_area(CEMENT), say(469, FOREMAN), (9, EXP, 10)])],
    # 7, the town and the Grand Hall: the opening, without the clerk; the ribbon is cut as the player comes into the hall,
    # by its door or the travel tab; the story ends and the town stays open
    7: [script(1, True, -1, False, opening(TOWN, 10, 12) + [(15, 9, 0), spawn(MAYOR, 3, TOWN, 12, 12), spawn(CROWD_A, 13, TOWN, 12, 10),
                                                          spawn(CROWD_B, 15, TOWN, 12, 14), spawn(CROWD_C, 16, TOWN, 13, 11),
                                                          spawn(CROWD_D, 18, TOWN, 13, 13), (10, MAYOR, UP), LIGHT_UP, camera_at(13, 14, 1),
                                                          camera(MAYOR, wait=1, speed=2), say(470, MAYOR),
                                                          (20, DRUNK, 886, 471, 472, 473, 474, 475), say(476, MAYOR), quest(8, 477, 155),
                                                          (15, 6, 0), place(MAYOR, SITE, 5, 5), place(CROWD_A, SITE, 4, 6), place(CROWD_B, SITE, 6, 6),
                                                          (5, CROWD_C), (5, CROWD_D), area(RIBBON, SITE, 1, 1, 10, 8), (15, 10, 0)], then=(2,)),
        script(2, False, -1, False, [when_in(RIBBON), no_area(RIBBON), (21, 0), walk(PLAYER, 5, 6, 1, 1), (10, PLAYER, LEFT), (10, MAYOR, RIGHT),
                                     say(478, MAYOR), (15, 13, 0), (17, 3, 4, 479, 480), (19, SITE, 8, 6, 80), quest_done(8), (5, GIVER), (15, 2, 0),
                                     (22, 2), give(GOLD, -1), give(EXP, 1000), say(481, MAYOR), (21, 1)])],
}
for n, scripts in episodes.items():
    named['episode_%d.script' % n] = struct.pack('>b', len(scripts)) + b''.join(scripts)
# cutscene panels (action 17): two stacked on the screen
for n, rgba in enumerate(((60, 90, 140, 255), (140, 90, 60, 255), (150, 40, 40, 255), (220, 180, 60, 255)), 1):
    named['cutscene_%d.png' % n] = png(240, 150, rgba)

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
