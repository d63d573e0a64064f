"""Shared writers for the game's resource formats (Python 3 stdlib only).

Formats follow the reading code:
  PNG          Image.createImage / ImageDecoder (indexed colour with PLTE, so palette swaps work)
  bank         app.resource.ImageBank.readHeader / openEntry / nextStream
  text table   app.display.ScrollText.loadLines
  sound        app.display.SoundClip ("/<name>.b", first byte = type)
"""
import math
import struct
import unicodedata
import zlib


# ---------------------------------------------------------------- PNG

def _chunk(kind, data):
    return (struct.pack('>I', len(data)) + kind + data
            + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff))


def png(width, height, pixels, palette, alpha=None):
    """8-bit indexed PNG. pixels: list of rows, each a bytes/list of palette indices.
    palette: list of 0xRRGGBB. alpha: list of alpha bytes for the first palette entries (tRNS)."""
    raw = b''.join(b'\x00' + bytes(row) for row in pixels)
    out = b'\x89PNG\r\n\x1a\n'
    out += _chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
    out += _chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in palette))
    if alpha:
        out += _chunk(b'tRNS', bytes(alpha))
    out += _chunk(b'IDAT', zlib.compress(raw, 9))
    out += _chunk(b'IEND', b'')
    return out


def box(width, height, fill=0x3C78D8, border=0xFFFFFF, cols=1, rows=1, cell_fills=None):
    """Blank placeholder: the image split into cols x rows cells, each a filled rectangle
    with a 1 px border. fill/border None = transparent. cell_fills: optional list of fill
    colours by column (e.g. normal / selected halves)."""
    palette = [0x000000]
    index = {}

    def colour(c):
        if c is None:
            return 0
        if c not in index:
            index[c] = len(palette)
            palette.append(c)
        return index[c]

    b = colour(border)
    fills = [colour(f) for f in (cell_fills or [fill])]
    cw = max(1, width // cols)
    ch = max(1, height // rows)
    pixels = []
    for y in range(height):
        cy = min(y // ch, rows - 1)
        ty = y - cy * ch
        lh = ch if cy < rows - 1 else height - cy * ch
        row = bytearray(width)
        for x in range(width):
            cx = min(x // cw, cols - 1)
            tx = x - cx * cw
            lw = cw if cx < cols - 1 else width - cx * cw
            edge = tx == 0 or ty == 0 or tx == lw - 1 or ty == lh - 1
            row[x] = b if edge and width > 2 and height > 2 else fills[cx % len(fills)]
        pixels.append(row)
    return png(width, height, pixels, palette, alpha=[0])


# ---------------------------------------------------------------- banks

def bank(entries):
    """ImageBank file: u8 base (0), u16 offset count, s32 offsets (entries + 1, the last one
    the end sentinel), then the entry bytes. Base 0, as raw/talk/map banks are read unmasked."""
    offsets, pos = [], 0
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    offsets.append(pos)
    return (struct.pack('>BH', 0, len(offsets))
            + b''.join(struct.pack('>i', o) for o in offsets)
            + b''.join(entries))


# ---------------------------------------------------------------- text tables

def text_table(lines):
    """ScrollText table: u16 n, n x u8 length (UTF-16 units), s32 byte count, UTF-8 text."""
    lines = [unicodedata.normalize('NFC', l) for l in lines]
    lengths = [len(l.encode('utf-16-be')) // 2 for l in lines]
    assert all(n <= 255 for n in lengths), 'line longer than 255 chars'
    assert sum(lengths) <= 32767, 'table longer than 32767 chars'
    data = ''.join(lines).encode('utf-8')
    return (struct.pack('>H', len(lines)) + bytes(lengths)
            + struct.pack('>i', len(data)) + data)


def angle_tables():
    """GameCanvas.loadAngleTables: 91 x u16 sin(i deg)*1024, 90 x u16 tan(i deg)*1024."""
    return (struct.pack('>91H', *[int(round(math.sin(math.radians(i)) * 1024)) for i in range(91)])
            + struct.pack('>90H', *[int(round(math.tan(math.radians(i)) * 1024)) for i in range(90)]))


# ---------------------------------------------------------------- sounds

SOUND_WAV, SOUND_MIDI, SOUND_AMR, SOUND_MPEG = 0, 1, 2, 3


def wav(samples=800, rate=8000):
    """Mono 16-bit signed PCM WAV of silence (the format MicroEmulator's player opens directly)."""
    data = b'\x00\x00' * samples
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate * 2, 2, 16)
    return (b'RIFF' + struct.pack('<I', 4 + 8 + len(fmt) + 8 + len(data)) + b'WAVE'
            + b'fmt ' + struct.pack('<I', len(fmt)) + fmt
            + b'data' + struct.pack('<I', len(data)) + data)


def sound(kind, body):
    """SoundClip file: one type byte, then the audio."""
    return bytes([kind]) + body
