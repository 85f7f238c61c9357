"""Encoder for the placeholder sprite format read by Sprite.load (our own design).

Layout (u8 unless said, u16/u32 little-endian):
  nPal, nCol, then nPal*nCol colours as u32 ARGB (alpha 0 = transparent)
  nMod, per module: w, h, colour index  (a module is a w*h block of one colour)
  nFrm, per frame: w, h, s8 x0, s8 y0, nParts, per part: module, x, y
        (x, y from the frame's top-left; the top-left is drawn at the draw point + (x0, y0))
  nAnim, per anim: nSteps, per step: frame, u16 duration in ms

encode(frames, palettes=1, anims=(), modules=None) -> bytes
  frames   : list of (w, h[, parts[, x0, y0]]); parts None or left out -> one w*h block
             of colour 1 (an auto module); else [(module, x, y), ...] into `modules`.
             x0, y0 (default 0): offset of the top-left from the draw point, e.g.
             (-w//2, -h//2) for a frame drawn centred on its position. w, h >= 1.
  palettes : number of palettes (default colours, colour 0 transparent) or a list of
             lists of ARGB ints (all the same length)
  anims    : list of animations, each a list of (frame, duration_ms)
  modules  : list of (w, h, colour); auto modules are appended after these

Counts, sizes and part positions are at most 255; at most 16 palettes.

A font sprite: glyph i is frame i; its width is the glyph's advance and frame 0's
height the glyph height. The char map (archive entry 1, a short[]) holds the
char code of each glyph in glyph order: char c is drawn with glyph map.index(c),
chars not in the map with glyph 0 (so put ' ' first). The font needs >= 3 palettes.
  font(chars, height=8, widths=None, palettes=3) -> sprite bytes: 3x5 pixel glyphs
      (lower case drawn as upper case, chars without a shape as a 3x5 block, ' ' empty);
      widths: dict char -> advance, default 4 (space 3). Line height = height plus
      setTextSpacing's gap (30 % in the game): 8 -> 10 px; keep it <= 12.
      E.g. chars = ''.join(map(chr, range(32, 127))) for all printable ASCII.
  charmap(chars) -> bytes of the serialized short[] for archive entry 1 (19 LL LL, int16 LE)
"""
import struct

COLOURS = [0xFFFFFFFF, 0xFFFFFF00, 0xFF808080, 0xFF00C000, 0xFFFF4040, 0xFF4080FF, 0xFFFF80FF, 0xFF40FFFF]


def encode(frames, palettes=1, anims=(), modules=None):
    if isinstance(palettes, int):
        palettes = [[0, COLOURS[p % len(COLOURS)]] for p in range(palettes)]
    modules = list(modules or [])
    fr = []
    for f in frames:
        parts = f[2] if len(f) > 2 else None
        if parts is None:
            parts = [(len(modules), 0, 0)]
            modules.append((f[0], f[1], 1))
        fr.append((f[0], f[1], parts) + tuple(f[3:5] or (0, 0)))
    b = bytearray([len(palettes), len(palettes[0])])
    for pal in palettes:
        for c in pal:
            b += struct.pack('<I', c & 0xFFFFFFFF)
    b.append(len(modules))
    for w, h, c in modules:
        b += bytes([w, h, c])
    b.append(len(frames))
    for w, h, parts, x0, y0 in fr:
        b += bytes([w, h, x0 & 255, y0 & 255, len(parts)])
        for m, x, y in parts:
            b += bytes([m, x, y])
    b.append(len(anims))
    for a in anims:
        b.append(len(a))
        for f, d in a:
            b += bytes([f]) + struct.pack('<H', d)
    return bytes(b)


# 3x5 glyph shapes for '!'..'`' and '{'..'~': 5 rows, one octal digit each (4 = left pixel, 1 = right)
SHAPES = dict(zip([chr(c) for c in range(33, 97)] + list('{|}~'), (
    '22202 55000 57575 36236 51245 25253 22000 12221 42224 05250 02720 00024 00700 00002 11244 75557 26227 '
    '71747 71317 55711 74717 74757 71122 75757 75717 02020 02024 12421 07070 42124 71302 75747 25755 65656 '
    '34443 65556 74647 74644 34553 55755 72227 11152 55655 44447 57755 65555 25552 65644 25563 65655 34216 '
    '72222 55557 55552 55775 55255 55222 71247 64446 44211 31113 25000 00007 42000 32623 22222 62326 03600').split()))


def font(chars, height=8, widths=None, palettes=3):
    widths = widths or {}
    frames, y0 = [], (height - 5) // 2
    for ch in chars:
        parts = []
        if ch != ' ':
            for r, v in enumerate(SHAPES.get(ch.upper(), '77777')):
                bits = [int(v) >> (2 - x) & 1 for x in range(3)] + [0]
                x = 0
                while x < 3:
                    if bits[x]:
                        n = bits.index(0, x) - x
                        parts.append((n - 1, x, y0 + r))
                        x += n
                    else:
                        x += 1
        frames.append((widths.get(ch, 3 if ch == ' ' else 4), height, parts))
    return encode(frames, palettes, (), [(1, 1, 1), (2, 1, 1), (3, 1, 1)])


def charmap(chars):
    return bytes([0x19]) + struct.pack('<H', len(chars)) + b''.join(struct.pack('<h', ord(c)) for c in chars)


if __name__ == '__main__':
    import sys
    sys.stdout.write(encode([(4, 4), (2, 3)], 2, [[(0, 100), (1, 100)]]).hex() + '\n')
