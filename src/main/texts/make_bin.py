#!/usr/bin/env python3
"""Builds src/main/resources/res/texts_<locale>.bin from texts_<locale>.txt beside this file.

Each line of a .txt is an index, a tab and the text. The .bin is what GameEngine.readShortTable
reads: a big-endian short row count, then per row its length and that many UTF-16 char codes.
Rows no line names stay empty.
"""
import os, struct, sys

here = os.path.dirname(os.path.abspath(__file__))
for locale in sys.argv[1:] or ["en", "ru"]:
    rows = {}
    with open(os.path.join(here, "texts_%s.txt" % locale), encoding="utf-8") as f:
        for line in f:
            index, _, text = line.rstrip("\n").partition("\t")
            rows[int(index)] = text
    count = max(rows) + 1
    out = struct.pack(">h", count)
    for i in range(count):
        codes = [ord(c) for c in rows.get(i, "")]
        out += struct.pack(">h%dH" % len(codes), len(codes), *codes)
    with open(os.path.join(here, "..", "resources", "res", "texts_%s.bin" % locale), "wb") as f:
        f.write(out)
