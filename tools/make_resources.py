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
    82: "Level", 83: "Press 5", 84: "Game over", 85: "Try again?", 86: "Retry", 87: "Stage select",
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


def main():
    files = {
        "g": png(64, 32, 0x3050A0),
        "d1": pack({1: font(), 12: b"\0"}),
        "snd": pack({i: midi() for i in range(9)}),
        "s": pack(text_table()),
        "bg": pack({
            0: sprite([(106, 103, 0, 0, 0x102040)]),
            1: sprite([(40, 40, 0, 0, 0x406030), (60, 46, 0, 0, 0x406030)]),
            2: sprite([(106, 38, 0, 0, 0x304878), (128, 74, 0, 0, 0x4D5E9E)]),
            3: sprite([(10, 5, 0, 0, 0xE0E0E0), (10, 5, 0, 0, 0xC08080)], [[0], [1], [0], [1]]),
        }),
    }
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
