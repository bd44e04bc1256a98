#!/usr/bin/env python3
"""Writes the game's resource packs into src/main/resources.

Every pack has the format GameCanvasScreen.loadResource reads: a 2-byte little-endian count, that
many 4-byte little-endian offsets, then the data; entry i spans offsets i to i+1. The art and sounds
are blank placeholders: each sprite frame is a plain rectangle (the format is in Hud.java), the
logo a plain PNG and the sounds MIDI files with no notes.
Run: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def pack(entries, count=None):
    """entries maps an index to bytes; missing indices are empty."""
    count = count or max(entries) + 2
    offsets, data = [], b""
    for i in range(count):
        offsets.append(len(data))
        data += entries.get(i, b"")
    return struct.pack("<H", count) + b"".join(struct.pack("<I", o) for o in offsets) + data


def sprite(frames, anims=None):
    """frames: (width, height, x offset, y offset, rgb); anims: lists of frame indices."""
    anims = anims if anims is not None else [[i] for i in range(len(frames))]
    out = bytes([len(frames)])
    for w, h, ox, oy, rgb in frames:
        out += struct.pack("<BBbb", w, h, ox, oy) + bytes([rgb >> 16, (rgb >> 8) & 255, rgb & 255])
    out += bytes([len(anims)])
    for a in anims:
        out += bytes([len(a)] + a)
    return out


def png(width, height, rgb):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    rows = b"".join(b"\0" + bytes([rgb >> 16, (rgb >> 8) & 255, rgb & 255]) * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def midi():
    # One track holding only a tempo and its end: a valid file that plays nothing.
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x60\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


TEXTS = {
    4: " ", 5: "Quit to the main menu?", 6: "Yes", 7: "No", 8: "Exit the game?", 9: "Yes", 10: "No",
    14: "Reset all progress?", 15: "Yes", 16: "No", 17: "Yes", 18: "No", 19: "Play", 21: "Continue",
    22: "Options", 23: "Enable sound?", 24: "on", 25: "off", 26: "Help", 27: "About", 28: "Exit",
    32: "Resume", 34: "Sound: ", 35: "Main menu", 38: "Press 5 for bonus", 42: "Back", 43: "Select",
    44: "Start", 46: "Level clear!", 49: "Pause", 52: "Reset progress", 56: "Next", 59: "Combo x",
    67: "Extra life", 68: "Long paddle", 69: "Short paddle", 70: "Multi ball", 71: "+500", 72: "Guns",
    73: "Barrier", 74: "Big ball", 75: "Fire ball",
    76: "Green Hills", 77: "Sand Dunes", 78: "Ice Caves", 79: "Lava Pits", 80: "Sky Castle",
    82: "Level", 83: "Press 5", 84: "Game over", 85: "Try again?", 86: "Retry", 87: "Map",
    89: "The hills are walled with bricks. Break them all to open the road to the desert.",
    90: "Sand has buried the bricks of an old town. Clear every level to reach the caves.",
    91: "Ice holds the bricks tight here. Some take many hits before they crack.",
    92: "Beware of the bricks that explode: they hurt every brick around them.",
    93: "The last castle waits in the sky. Beat it and the cards will come for you.",
    94: "Loading", 105: "About",
    106: "Brick breaker\nVersion xxx\nBreak every brick to clear a level. ",
    185: "Help",
    186: "Move the paddle with left and right, or 4 and 6.",
    187: "Press 5 to start the timer and launch the ball.",
    188: "Break every brick to clear the level. Some bricks need several hits and some never break.",
    189: "A lost ball costs a life and 1000 points. With no lives left the game is over.",
    190: "Catch the falling capsules: they give lives, points, guns, more balls and more.",
    191: "With guns, press 5 to shoot the bricks above the paddle.",
    192: "Time left, balls and capsules turn into points when a level is cleared.",
    197: "Next", 200: "Lives restored", 202: "Score", 223: ",",
}


def text_table():
    data, ends = b"", []
    for i in range(224):
        data += TEXTS.get(i, " ").encode("latin-1") + b"\0"
        ends.append(len(data))
    return {0: data, 1: struct.pack("<H", len(ends)) + b"".join(struct.pack("<H", e) for e in ends)}


def font():
    frames = [(0, 0, 0, 0, 0)] * 132 + [(6, 7, 0, 0, 0xFFD800), (6, 7, 0, 0, 0xFFD800)]
    return sprite(frames, [])


# Brick kinds: (name, type, group, cellTable row, behaviour, width, height, sprite, anim, overlay,
# overlay anim, rgb). type and group make the tile byte (group << 4 | type) that findTileType
# looks up; sprite -1 is none, else sprite slot 71 + sprite.
KINDS = [
    ("plain", 1, 1, 0, -1, 3, 1, -1, 0, -1, 0, 0xE04040),
    ("two hits", 2, 2, 2, -1, 3, 1, -1, 0, -1, 0, 0x40A0E0),
    ("cracked", 3, 2, 3, -1, 3, 1, -1, 0, -1, 0, 0x2070A0),
    ("cracking", 1, 3, 1, -1, 4, 2, -1, 0, -1, 0, 0xE0A040),
    ("steel", 1, 4, 8, -1, 3, 1, -1, 0, -1, 0, 0x909090),
    ("gold", 1, 5, 12, -1, 3, 1, -1, 0, -1, 0, 0xD0C020),
    ("explosive", 1, 6, 10, 2, 3, 1, -1, 0, -1, 0, 0xFF6000),
    ("open below", 1, 11, 10, 15, 3, 1, -1, 0, -1, 0, 0x40C040),
    ("open above", 2, 11, 10, 16, 3, 1, -1, 0, -1, 0, 0x30A030),
    ("open right", 3, 11, 11, 17, 2, 2, -1, 0, -1, 0, 0x208020),
    ("open left", 4, 11, 11, 18, 2, 2, -1, 0, -1, 0, 0x106010),
    ("layer key", 1, 12, 0, 12, 3, 1, -1, 0, -1, 0, 0xFFFFFF),
    ("frame", 2, 12, 0, 11, 5, 3, -1, 0, -1, 0, 0xA040E0),
    ("wide", 3, 12, 0, 20, 2, 1, 8, 0, -1, 0, 0xE040A0),
    ("marked", 4, 12, 11, -1, 3, 1, 8, 0, 0, 2, 0x40E0E0),
]
K = {k[0]: i for i, k in enumerate(KINDS)}
# cellTable rows by category: [0, hit points, 0, 0 where hits crack the brick into pieces].
CELLS = {0: 15, 1: 30, 2: 30, 3: 15, 8: 100, 10: 15, 11: 30, 12: 100}
W, H = 23, 20


def shade(rgb, f):
    return sum(min(255, int(((rgb >> s) & 255) * f)) << s for s in (16, 8, 0))


def tables():
    out = b""
    for i, k in enumerate(KINDS):
        row = [i, k[1], k[2], k[3], k[4], k[5], k[6], k[7], k[8], k[9], k[10], 0, 0]
        out += bytes([2, len(row)]) + struct.pack("<%dh" % len(row), *row)
    for c in range(13):
        row = [c, CELLS.get(c, 15), 0, 0 if c == 1 else 1]
        out += bytes([3, len(row)]) + struct.pack("<4h", *row)
    for t in (5, 6, 13):
        out += bytes([t, 15]) + bytes(30)
    return out


def tiles():
    """Each kind has nine tiles, its key first: tile 9k + 3 * row + column of its 3x3 block, laid
    at column 3k of the tile sheet map. Pieces other than the key are group 13, which no kind has."""
    data, frames = b"", []
    for i, k in enumerate(KINDS):
        for n in range(9):
            data += bytes([k[2] << 4 | k[1]] if n == 0 else [0xD0 | n])
            col, row = n % 3, n // 3
            f = 0.6 if col == 2 or row == 2 else 1.3 if col == 0 or row == 0 else 1.0
            frames.append((4, 4, 0, 0, shade(k[11], f)))
    sheet = bytes([3 * len(KINDS), 3, 0, 0])
    for y in range(3):
        for x in range(3 * len(KINDS)):
            sheet += bytes([9 * (x // 3) + 3 * y + x % 3])
    return data, sprite(frames), sheet


def level(n):
    """Level n of stage n // 7: rows of bricks with the special kinds of its place in the stage,
    and capsules (spawn records of type 20: kind - 1 at a pixel inside the brick)."""
    stage, step = divmod(n, 7)
    layers = [[0xFF] * (W * H), [0xFF] * (W * H)]
    spawns = []

    def put(kind, x, y, layer=0, capsule=0):
        layers[layer][y * W + x] = 9 * K[kind]
        if capsule:
            spawns.append(struct.pack("<BBhhBH", 20, 0, 4 * x + 1, 4 * (y + layer * H) + 1, 0, capsule - 1))

    rows = 2 + (n % 3) + stage // 2
    for r in range(rows):
        for j in range(7):
            put("two hits" if r == 0 and (step + stage) % 2 else "plain", 1 + 3 * j, 2 + r,
                capsule=(n + 2 * r + j) % 9 + 1 if (r + j + n) % 5 == 0 else 0)
    y = 3 + rows
    specials = [
        lambda: [put("cracking", x, y) for x in (2, 9, 16)],
        lambda: [put("steel", x, 1) for x in (4, 16)] + [put("gold", 10, y + 2)],
        lambda: [put("explosive", 10, 2 + rows // 2)],
        lambda: [put("open below", 1, y), put("open above", 19, y), put("open right", 8, y + 2),
                 put("open left", 13, y + 2)],
        lambda: [put("frame", 9, y), put("wide", 2, y + 1), put("marked", 18, y + 1)],
        lambda: [put("layer key", 10, y)] + [put("plain", 1 + 3 * j, 4, 1, j % 9 + 1) for j in range(7)]
        + [put("gold", 10, 1, 1)],
        lambda: [put("explosive", 4, y), put("cracking", 12, y), put("open below", 18, y)],
    ]
    specials[(step + stage) % 7]()
    if step == 6:
        [put(k, 1 + 5 * i, y + 4) for i, k in enumerate(("cracking", "marked", "wide", "open below"))]
    extra = 1 if any(c != 0xFF for c in layers[1]) else 0
    body = bytes([W, H, extra, 0]) + bytes(layers[0]) + (bytes(layers[1]) if extra else b"")
    return body + bytes(3) + b"".join(spawns)


def main():
    files = {
        "g": png(64, 32, 0x3050A0),
        "d1": pack({1: font(), 12: b"\0"}),
        "snd": pack({i: midi() for i in range(9)}),
        "s": pack(text_table()),
        "bg": pack({
            0: sprite([(106, 103, 0, 0, 0x6B3CCA)]),
            1: sprite([(40, 40, 0, 0, 0x406030), (60, 46, 0, 0, 0x406030)]),
            2: sprite([(106, 38, 0, 0, 0x304878), (128, 74, 0, 0, 0x4D5E9E)]),
            3: sprite([(10, 5, 0, 0, 0xE0E0E0), (10, 5, 0, 0, 0xC08080)], [[0], [1], [0], [1]]),
        }),
    }
    data, sheet_sprite, sheet = tiles()
    maps = {13 + n: level(n) for n in range(35)}
    maps.update({0: data, 1: tables(), 2: b"\0", 80: sheet})
    files["l"] = pack(maps)
    files["sm"] = pack({
        20: sprite([(8, 5, -4, 0, c) for c in (0xFF4040, 0x4040FF, 0x8080FF, 0xFFFFFF, 0xFFD800,
                                                0x808080, 0x40FF40, 0xFF80FF, 0xFF8000)]
                   + [(8, 8, 0, 0, 0xFF4040), (8, 8, 0, 0, 0xFFD800), (8, 8, 0, 0, 0x40C0FF)]),
        27: sprite([(128, 100, 0, 0, 0x305020)]),
        28: sprite([(22, 18, 6 + 24 * i, 20 + 12 * (i % 2), 0x80C060) for i in range(5)]),
    })
    files["si"] = pack({
        0: sprite([(5, 5, -2, -2, 0xFFFFFF), (7, 7, -3, -3, 0xFFFFFF), (5, 5, -2, -2, 0xFF6000)],
                  [[0], [0], [1], [0], [2]]),
        8: sheet_sprite,
        17: sprite([(4, 4, 0, 0, 0x404040)]),
        27: sprite([(8, 4, -4, -2, 0xFF80C0), (12, 4, -6, -2, 0xFF80C0), (12, 4, 0, 0, 0x80FFFF)]),
        32: sprite([(w, 4, -(w // 2), 0, 0xC0C0C0) for w in (16, 19, 23, 28, 34, 38)]),
        36: sprite([(2, 3, 0, -9, 0xFFFF00), (2, 3, -2, -9, 0xFFFF00)]),
        55: sprite([(1, 3, 0, 0, 0xFFFF80)]),
    })
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
