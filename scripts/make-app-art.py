#!/usr/bin/env python3
"""Writes the app's placeholder art into src/main/res/drawable: ic_launcher.png (a solid disc on a
solid square), afdptzr_app_background_final.png (a solid backdrop with a solid moon),
afdptzr_app_popup_background.png (a dark translucent panel), the reader's toolbar icons (bookmark set:
an opaque white square; bookmark unset: a faint white square, so the two states stay apart once the
toolbar tints them; debug: a white disc) and scrollbar_handle_holo_dark.png (a light grey bar).
Run: python3 scripts/make-app-art.py"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "res", "drawable")


def png(name, w, h, pixel):
    rgba = len(pixel(0, 0)) == 4
    rows = b"".join(b"\x00" + b"".join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)

    with open(os.path.join(OUT, name), "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n")
        f.write(chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6 if rgba else 2, 0, 0, 0)))
        f.write(chunk(b"IDAT", zlib.compress(rows, 9)))
        f.write(chunk(b"IEND", b""))


def disc(bg, fg, cx, cy, r):
    return lambda x, y: fg if (x - cx) ** 2 + (y - cy) ** 2 <= r * r else bg


png("ic_launcher.png", 48, 48, disc((40, 20, 60), (240, 200, 60), 24, 24, 16))
png("afdptzr_app_background_final.png", 320, 480, disc((20, 20, 40), (230, 230, 200), 160, 160, 70))
png("afdptzr_app_popup_background.png", 32, 32, lambda x, y: (0, 0, 0, 176))
png("ic_bookmark_white_24dp.png", 24, 24, lambda x, y: (255, 255, 255, 255) if 3 <= x < 21 and 3 <= y < 21 else (0, 0, 0, 0))
png("ic_bookmark_border_white_24dp.png", 24, 24, lambda x, y: (255, 255, 255, 96) if 3 <= x < 21 and 3 <= y < 21 else (0, 0, 0, 0))
png("ic_bug_report_white_24dp.png", 24, 24, disc((0, 0, 0, 0), (255, 255, 255, 255), 12, 12, 9))
png("scrollbar_handle_holo_dark.png", 4, 4, lambda x, y: (191, 191, 191, 140))
