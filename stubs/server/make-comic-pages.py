#!/usr/bin/env python3
"""Writes the placeholder page art of the sample comic data/comic: pages/p1.png .. p4.png, 300x400,
each a solid background with one solid shape. Run: python3 stubs/server/make-comic-pages.py"""
import os
import struct
import zlib

PAGES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "comic", "pages")

W, H = 300, 400


def png(path, pixel):
    rows = b"".join(b"\x00" + b"".join(bytes(pixel(x, y)) for x in range(W)) for y in range(H))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)

    os.makedirs(PAGES, exist_ok=True)
    with open(os.path.join(PAGES, path), "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n")
        f.write(chunk(b"IHDR", struct.pack(">IIBBBBB", W, H, 8, 2, 0, 0, 0)))
        f.write(chunk(b"IDAT", zlib.compress(rows, 9)))
        f.write(chunk(b"IEND", b""))


def circle(bg, fg, cx, cy, r):
    return lambda x, y: fg if (x - cx) ** 2 + (y - cy) ** 2 <= r * r else bg


def box(bg, fg, x0, y0, x1, y1):
    return lambda x, y: fg if x0 <= x < x1 and y0 <= y < y1 else bg


png("p1.png", box((20, 20, 40), (200, 40, 40), 50, 80, 250, 320))        # cover: red panel
png("p2.png", circle((10, 30, 60), (230, 230, 230), 150, 120, 60))      # white sun
png("p3.png", circle((10, 10, 30), (240, 210, 40), 150, 200, 90))       # yellow moon
png("p4.png", box((40, 40, 40), (60, 160, 80), 0, 300, 300, 400))       # green ground
