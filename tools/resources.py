#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources:
/l1../l4 sprite packs (blank frames of the sizes the code draws, at the offsets loadLevel1..4 name),
/t.dat the string table, levels.dat the levels, /s.dat silent sounds.
Run from the project's root: python3 tools/resources.py"""
import struct

OUT = 'src/main/resources/'


def sprite(frames, palettes, anims=None):
    """frames: (w, h) each, stored twice (the second half are the flipped frames);
    anims: lists of (frame, delay) steps, by default one a frame."""
    if anims is None:
        anims = [[(i, 0)] for i in range(len(frames))]
    frames = frames + frames
    data = bytes([len(frames)]) + b''.join(bytes([w, h, 0, 0]) for w, h in frames)
    data += bytes([len(palettes)]) + b''.join(struct.pack('>I', c)[1:] for c in palettes)
    steps, table = [], []
    for a in anims:
        table += [len(a), len(steps)]
        steps += a
    data += bytes([len(anims)]) + bytes(table)
    data += bytes([len(steps)]) + b''.join(bytes([f, d, 0, 0]) for f, d in steps)
    return data


def pack(name, size, sprites):
    data = bytearray(size)
    for offset, spr in sprites:
        data[offset:offset + len(spr)] = spr
    assert len(data) == size, name
    open(OUT + name, 'wb').write(data)


WORLD = [0xC080E0, 0x8080FF, 0x60E060, 0xFF6060, 0xFFB060]
pack('l1', 19398, [
    (0, sprite([(7, 5)] * 4, [0xFFFF00])),                       # map arrow and icons
    (198, sprite([(7, 7)], [0xFFFFFF, 0xFF3030])),                # ball icon
    (279, sprite([(4, 4), (5, 4), (4, 4), (4, 4), (4, 4), (4, 4), (5, 4), (4, 4)], WORLD)),  # field frame
    (501, sprite([(5, 8)], [0xFF2020, 0xFFFF80, 0x202060, 0xAFFFFF])),  # small font
    (2247, sprite([(6, 11)], [0xFF4000, 0x00B000])),              # big font
] + [(o, sprite([(44, 56)], [c])) for o, c in zip([4455, 5861, 7008, 8865, 10206], WORLD)]  # talk
  + [(o, sprite([(8, 8)] * 10, [0xFFD700])) for o in [11617, 13149, 14166, 15590, 16823]]  # hidden items
  + [(18094, sprite([(10, 5)] * 14, [0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF, 0xFF8000,
                                      0x8000FF, 0x80FF00, 0x808080, 0xFFFFFF, 0xFFD700, 0x0080FF, 0xFF0080]))])  # capsules
pack('l2', 23878, [
    (0, sprite([(96, 40)], [0xFF8000])),                          # logo
    (11906, sprite([(64, 37), (64, 37), (3, 3)], [0xE0A040])),    # title page border
    (13656, sprite([(128, 130)], [0x2E8B57])),                    # map
] + [(o, sprite([(26, 18)], [0xD2B48C, 0xFFFFFF, 0x505050]))      # map places: open, under the cursor, locked
     for o in [19615, 22269, 21152, 22763, 21657, 20549, 23412, 20152]])
pack('l3', 29161, [(o, sprite([(110, 120)], [c])) for o, c in zip(
    [0, 6220, 12174, 15990, 20775], [0x200030, 0x001040, 0x002010, 0x300000, 0x302000])] + [  # field backgrounds
    (24891, sprite([(9, 4), (8, 3), (6, 2), (4, 1)], [0xFFFFFF, 0xFF4040, 0x40FF40, 0x4080FF, 0xA0A0A0],
                   [[(0, 0)]] * 4 + [[(1, 3), (2, 3), (3, 3)]])),  # bricks by type, then the puff
    (26409, sprite([(5, 5), (9, 9)], [0xFFFFFF], [[(0, 0)], [(0, 0)], [(1, 0)], [(0, 0)], [(0, 0)], [(0, 0)], [(1, 0)]])),  # ball
    (27509, sprite([(3, 3)], [0xFFFF00], [[(0, 2)]])),             # paddle's steering arrows
    (27693, sprite([(10, 5), (1, 4), (2, 4), (2, 4), (1, 4), (10, 5), (10, 5), (10, 5)], [0x00C0FF])),  # paddle
    (28011, sprite([(10, 3)], [0x40FF40], [[(0, 0)], [(0, 2)] * 4])),  # sticky glue
    (28450, sprite([(6, 4)], [0xFF2020], [[(0, 0)], [(0, 2)] * 2])),   # laser cannons
    (28730, sprite([(3, 3), (5, 5), (7, 7), (9, 9), (11, 11)], [0xFFA000])),  # burst
])
pack('l4', 4768, [(o, sprite([(1, 1)], [0], [])) for o in [0, 1548, 2101, 2382, 2525, 2920, 3058, 3343, 4597]])

# The string table: 2-byte count, then 2-byte length + bytes each, little-endian.
T = [''] * 295
T[11:25] = ['Extra ball', 'Faster', 'Slower', 'Sticky paddle', 'Shrink', 'Three balls', 'Grow', 'Fire ball',
            'Homing', 'Shake', 'Blink', 'Money', 'Big ball', 'Laser']
T[25:33] = ['World 1', 'Random levels', 'World 2', 'Extra levels', 'World 3', 'World 4', 'World 5', 'Collection']
T[34] = 'Beat the world before'
for stage in range(4):
    T[67 + 2 * stage] = 'You beat the boss of world %d. Well played! ' % (stage + 1)
    T[68 + 2 * stage] = 'World %d waits for you, with a boss of its own. ' % (stage + 2)
T[76:81] = ['Crown', 'Orb', 'Ring', 'Bi', 'Scroll']
T[95:113] = ['Loading...', 'Time ', 'Money $',
             'Left and right move the paddle, fire launches the ball. Break every brick to clear a level. ',
             'Catch the capsules that fall from the bricks. Left soft key pauses. ',
             'Ten levels make a world, and a boss waits at the end of each. ',
             'Find the hidden item of every level to fill your collection. ',
             'Block Breaker', 'Clear fifty levels in five worlds and beat their bosses. You have ',
             'Congratulations!', 'You have beaten the game with all its bosses. Your money: ',
             'Your*collection ', 'Items found:', 'Find', 'more items', 'Find the last item',
             'Bonus level: OK', 'How to play']
T[113] = 'Paused*OK resumes'
T[114] = 'Game over*OK: map'
T[126], T[132] = 'Back', 'OK'
T[194], T[196] = 'Boss beaten!', 'Next world:'
T[202], T[204], T[205] = 'Found: ', 'Locked', 'All bosses beaten'
T[240], T[241], T[243], T[244] = 'Your items', 'Levels 61-70', 'Beat every world', 'Beat world 2'
for level in range(50):
    T[245 + level] = 'Treasure %d-%d' % (level // 10 + 1, level % 10 + 1)
with open(OUT + 't.dat', 'wb') as f:
    f.write(struct.pack('<H', len(T)))
    for s in T:
        f.write(struct.pack('<H', len(s)) + s.encode('latin-1'))

# levels.dat: count, 4-byte offsets, then each level: 11 x 16 brick types, then 11 x 16 capsules.
COLS, ROWS = 11, 16


def level(n):
    tiles, caps = [0] * (COLS * ROWS), [0] * (COLS * ROWS)
    if 50 <= n < 60:
        return tiles + caps                     # boss and bonus levels: no bricks
    k = n % 10
    for row in range(3, 6 + k // 2):
        for col in range(COLS):
            hard = n >= 60 or k >= 5
            tiles[row * COLS + col] = 4 if hard and row == 3 and col % 2 else 1 + row % 3
    caps[5 * COLS + (n * 3) % COLS] = 29 if n < 50 else 0   # the hidden item
    for col in (1, 5, 9):
        caps[4 * COLS + col] = 20               # random capsules
    if n == 0:
        for t in range(14):                     # level 1 holds every capsule
            caps[(3 + t // COLS) * COLS + t % COLS] = t + 1
    return tiles + caps


levels = [bytes(level(n)) for n in range(70)]
with open(OUT + 'levels.dat', 'wb') as f:
    offset = 2 + 4 * len(levels)
    f.write(struct.pack('<H', len(levels)))
    for data in levels:
        f.write(struct.pack('<I', offset))
        offset += len(data)
    f.write(b''.join(levels))

# s.dat: sound n at soundOffsets[n]..[n+1]; 2, 4 and 5 silent WAV, the rest tiny MIDI files, 10 empty.
OFFSETS = [0, 1093, 1578, 2496, 2574, 5642, 7436, 9940, 10108, 10236, 10356, 10356, 10545, 10773, 10894, 10996, 11104]
sounds = b''
for n in range(16):
    size = OFFSETS[n + 1] - OFFSETS[n]
    if size == 0:
        continue
    if n in (2, 4, 5):
        pcm = size - 44
        sounds += b'RIFF' + struct.pack('<I', 36 + pcm) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 16000, 2, 16)
        sounds += b'data' + struct.pack('<I', pcm) + bytes(pcm)
    else:
        text = size - 14 - 8 - 4 - 4                    # a text event fills the track
        track = b'\x00\xff\x01' + bytes([text]) + b' ' * text if text < 128 else \
            b'\x00\xff\x01' + bytes([0x80 | (text - 1) >> 7, (text - 1) & 0x7f]) + b' ' * (text - 1)
        track += b'\x00\xff\x2f\x00'
        sounds += b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
    assert len(sounds) == OFFSETS[n + 1], n
open(OUT + 's.dat', 'wb').write(sounds)
