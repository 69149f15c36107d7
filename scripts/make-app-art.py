#!/usr/bin/env python3
"""Writes the app's placeholder art into src/main/res/drawable: ic_launcher.png (a solid disc on a
solid square) and afdptzr_app_background_final.png (a solid backdrop with a solid moon).
Run: python3 scripts/make-app-art.py"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "res", "drawable")


def png(name, w, h, pixel):
    rows = b"".join(b"\x00" + b"".join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)

    with open(os.path.join(OUT, name), "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n")
        f.write(chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)))
        f.write(chunk(b"IDAT", zlib.compress(rows, 9)))
        f.write(chunk(b"IEND", b""))


def disc(bg, fg, cx, cy, r):
    return lambda x, y: fg if (x - cx) ** 2 + (y - cy) ** 2 <= r * r else bg


png("ic_launcher.png", 48, 48, disc((40, 20, 60), (240, 200, 60), 24, 24, 16))
png("afdptzr_app_background_final.png", 320, 480, disc((20, 20, 40), (230, 230, 200), 160, 160, 70))
