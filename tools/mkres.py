#!/usr/bin/env python3
"""Writes the placeholder data files (our own, blank) into src/main/resources/.
Run from the repo root: python3 tools/mkres.py. Not part of the game's jar."""
import os, struct, zlib
from spritefmt import encode, font, charmap, SHAPES

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
W, H = 128, 160  # screen size
CHARS = ' ' + ''.join(map(chr, range(33, 127))) + '\u00a9'  # ' ' first: unmapped chars use glyph 0


def archive(entries):
    """Single chunk, every entry raw with type byte 0."""
    off = [10 + 4 * len(entries)]
    for e in entries:
        off.append(off[-1] + 1 + len(e))
    return struct.pack('<HHH%dI' % len(off), len(entries), 1, 0, *off) + b''.join(b'\0' + e for e in entries)


def spr(frames, colours, anims=()):
    """Blank sprite: one solid block per frame (w, h[, None, x0, y0]); one palette per colour."""
    return encode(frames, [[0, c] for c in colours], anims)


def png(w=16, h=16, rgb=b'\xff\xc0\x00'):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = (b'\0' + rgb * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


HELP = [
    'Pairs of gems fall into your well. Move and turn each pair before it lands.',
    'Use the direction keys to move the pair. Press fire to turn it. Down drops it faster.',
    'Gems come in four colours.',
    'Gems of one colour that form a rectangle merge into one big gem.',
    'A crash gem clears every gem of its own colour that touches it.',
    'The more gems you clear at once, the more points you score.',
    'Every clear sends counter gems over to your opponent.',
    'A counter gem shows a number. It becomes a normal gem when the number runs out.',
    'A chain is a clear that makes other gems fall and clear as well.',
    'Each step of a chain makes your attack stronger.',
    'A diamond clears every gem of the colour it lands on.',
    'Keep the column where new pairs appear free. If it fills up, you lose.',
    'Arcade: play one opponent after another until all are beaten.',
    'Versus: pick two characters and play a single match.',
    'Each character sends counter gems in its own pattern.',
    'After a win you get bonus points for the stage, your chains and your biggest gem.',
    'High scores are kept for every character in both modes.',
    'Press the pause key during a match to open the pause menu.',
    'From the pause menu you can resume, restart the match, change the sound or quit.',
    'In the options you can switch the sound on or off and erase the saved data.',
    'Have fun!',
]
TEXT = {
    0: 'Item', 6: 'Yes', 7: 'No', 9: 'Enable sound?', 10: 'Sound', 15: 'On', 16: 'Off', 17: 'Loading...',
    19: 'Press 5', 20: 'Continue the saved game?', 21: 'Exit the game?', 24: 'Yes: continue', 25: 'No: new game',
    36: 'Main menu', 39: 'More games', 40: 'More games', 41: 'More games', 42: 'Visit', 45: 'Reset data',
    48: 'Erase all saved data?', 49: 'Data erased', 50: 'Code 1 accepted', 51: 'Code 2 accepted', 55: 'Resume',
    57: 'Quit to the main menu?', 68: 'Arcade', 69: 'Versus', 73: 'Options', 74: 'High scores', 75: 'Help',
    76: 'About', 77: 'Exit', 78: 'Restart', 79: 'Notice', 82: 'Combo', 109: 'Select character',
    110: 'Stage bonus', 113: 'Chain bonus', 114: 'Gem bonus', 116: 'Total', 117: 'Max chain', 118: 'Time',
    119: 'Biggest gem', 123: 'Falling gem puzzle\nVersion %s0\n\nPlaceholder data for testing.', 124: 'Puzzle',
    153: 'Press 5', 155: 'Score', 156: 'Continue?', 157: 'You have beaten every opponent. Well done!',
    159: 'More games are waiting for you. Press 5 to see them.',
}
TEXT.update((126 + i, t) for i, t in enumerate(HELP))


def strings(n=160):
    data = [TEXT.get(i, 'S%d' % i).encode('utf-8') for i in range(n)]
    ends, e = [], 0
    for d in data:
        e += len(d)
        ends.append(e)
    return struct.pack('<%dI' % (n + 1), n, *ends) + b''.join(data)


def faces(colours):
    """Portrait sheet: frames 0..8 the characters (n light pips for character n), 9 the lock laid over cell 9,
    10 and 11 cursor outlines around a 24-px cell (11, anims 0 and 2: the player's; 10, anims 1 and 3: the second
    pick's). Palette per colour: face, light pips, lock shade, player cursor, second cursor."""
    pals = [[0, c, 0xFFE0F0FF, 0xFF303040, 0xFFFFE040, 0xFFFF5050] for c in colours]
    mods = [(24, 24, 1), (4, 4, 2), (24, 24, 3), (28, 2, 4), (2, 28, 4), (28, 2, 5), (2, 28, 5)]
    frames = [(24, 24, [(0, 0, 0)] + [(1, 3 + 7 * (k % 3), 3 + 7 * (k // 3)) for k in range(n + 1)]) for n in range(9)]
    frames.append((24, 24, [(2, 0, 0)]))
    for m in (5, 3):
        frames.append((28, 28, [(m, 0, 0), (m, 0, 26), (m + 1, 0, 0), (m + 1, 26, 0)], -2, -2))
    return encode(frames, pals, [[(11, 300)], [(10, 300)], [(11, 300)], [(10, 300)]], mods)


def effects():
    """Match effects (sheet 13): 0 a flash, 1 the counter-gem warning, 2 READY (anim 0, drawn at x 29), 3 WIN
    (anim 8, at x 27), 4 LOSE (anim 10, at x 25); the words are centred on the well (x 29), in 3x5 glyphs at 2x."""
    mods = [(2, 2, 1), (64, 16, 1), (32, 8, 1)]
    frames = [(64, 16, [(1, 0, 0)]), (32, 8, [(2, 0, 0)])]
    for word, x in (('READY', 29), ('WIN', 27), ('LOSE', 25)):
        w = 8 * len(word) + 4
        mods.append((w, 16, 2))
        parts = [(len(mods) - 1, 0, 0)]
        for i, ch in enumerate(word):
            for r, v in enumerate(SHAPES[ch]):
                parts += [(0, 3 + 8 * i + 2 * b, 3 + 2 * r) for b in range(3) if int(v) >> (2 - b) & 1]
        frames.append((w, 16, parts, 29 - x - w // 2, 0))
    anims = [[(2, 500)]] + [[(0, 500)]] * 3 + [[(1, 300)]] * 3 + [[(0, 500)], [(3, 500)], [(0, 500)], [(4, 500)]]
    return encode(frames, [[0, 0xFFFFFFFF, 0xFF803020]], anims, mods)


def gems(colours):
    """Gem sheet (frames as Tile.draw uses them): 0 plain, 1..5 counter gem (n dark pips), 6 crash gem (a ball),
    7 diamond, 8..16 power gem cell of phase 1..9 (bottom row 1..3 .. top row 7..9; white outer edges, inner
    sides widened to 9 px so the cells join), 17 shimmer. Palette per colour: gem, dark shade, white."""
    pals = [[0, c, 0xFF000000 | (c >> 1 & 0x7F7F7F), 0xFFFFFFFF] for c in colours]
    mods = []

    def m(w, h, c):
        if (w, h, c) not in mods:
            mods.append((w, h, c))
        return mods.index((w, h, c))
    pips = [(3, 3), (1, 1), (5, 5), (5, 1), (1, 5)]
    dice = {1: [0], 2: [1, 2], 3: [0, 1, 2], 4: [1, 2, 3, 4], 5: [0, 1, 2, 3, 4]}
    frames = [(8, 8, [(m(8, 8, 1), 0, 0)])]
    frames += [(8, 8, [(m(8, 8, 1), 0, 0)] + [(m(2, 2, 2),) + pips[i] for i in dice[n]]) for n in range(1, 6)]
    frames.append((8, 8, [(m(8, 8, 2), 0, 0), (m(6, 6, 1), 1, 1), (m(2, 2, 3), 2, 2)]))
    frames.append((8, 8, [(m(2 + 2 * min(y, 7 - y), 1, 3), 3 - min(y, 7 - y), y) for y in range(8)]))
    for p in range(1, 10):
        left, right, top, bottom = p % 3 == 1, p % 3 == 0, p >= 7, p <= 3
        w, h = 8 if right else 9, 8 if bottom else 9
        parts = [(m(w, h, 1), 0, 0)] + [(m(w, 1, 3), 0, 0)] * top + [(m(w, 1, 3), 0, h - 1)] * bottom
        parts += [(m(1, h, 3), 0, 0)] * left + [(m(1, h, 3), w - 1, 0)] * right
        frames.append((w, h, parts))
    frames.append((8, 8, [(m(8, 8, 1), 0, 0), (m(2, 2, 3), 1, 1)]))
    return encode(frames, pals, (), mods)


BG, DARK = 0xFF102040, 0xFF203050
MIDI = bytes.fromhex('4d546864000000060000000100604d54726b0000000400ff2f00')  # empty format-0 SMF
bg2 = spr([(W, H)] * 2, [BG])
FILES = {
    '0': bytes([1, 10]) + b'audio/midi',  # content type by /3 entry type byte
    '2': archive([font(CHARS), charmap(CHARS)]),
    '3': archive([MIDI] * 61),
    '4': archive([spr([(64, 32)], [0xFFC08020]), spr([(118, 11), (30, 7), (4, 13), (6, 13)], [0xFF40C040])]),
    '5': archive([png()]),
    '7': archive([spr([(10, 8)] * 3, [0xFFE0E0E0]), spr([(80, 40, None, -40, -20)], [0xFFC08020]), bg2,
                  spr([(7, 4, None, -3, 0)] * 4, [0xFFFFFF00]), spr([(8, 8)], [0xFF808080], [[(0, 200)]]),
                  spr([(24, 24)], [DARK]), spr([(W, 8)], [0xFF4060A0])]),
    '8': archive([spr([(W, H)], [0xFF302010]), spr([(W, H)], [0xFF103020]), bg2]),
    '9': archive([]),
    '10': archive([faces([0xFF6080C0, 0xFFA0C0FF]),
                   spr([(8, 8)], [0xFF6080C0, 0xFFA0C0FF])]),
    '11': archive([spr([(8, 8)], [DARK]), gems([0xFFE04040, 0xFF40C040, 0xFF4060E0, 0xFFE0E040]),
                   effects()]),
    '12': archive([spr([(96, 24)], [0xFFC08020], [[(0, 500)], [(0, 500)]])]),
}
FILES['RU'] = FILES['EN'] = archive([strings()])  # step 30 opens /RU (language index 10); EN as a spare

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(FILES.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
