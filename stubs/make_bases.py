#!/usr/bin/env python3
"""Writes the sample bases of the engine stand-in (stubs/java/com/evrivo/engine/sldTranslator.java):
1001.prc (main), 1002.prc (sounds), 1003.prc (morphology), and the tests' asset copies of the
morphology base, as a .prc (9001.prc) and as a folder of per-resource files (9002/).
Run from the project root: python3 stubs/make_bases.py"""
import math, os, struct, zlib

WORDS = {
    "apple": "2/ˈæpəl/\t1 noun\n0A round fruit with red or green skin.\nP0",
    "bank": "2/bæŋk/\t1 noun\n0A place that keeps money.\n0The land beside a river.",
    "book": "2/bʊk/\t1 noun\n0Printed pages fastened together.",
    "bridge": "2/brɪdʒ/\t1 noun\n0A way built over a river or road.",
    "cat": "2/kæt/\t1 noun\n0A small furry animal kept as a pet.",
    "cloud": "2/klaʊd/\t1 noun\n0White or grey drops of water in the sky.",
    "dog": "2/dɒɡ/\t1 noun\n0An animal that barks.",
    "door": "2/dɔː/\t1 noun\n0A panel that opens and closes an entrance.",
    "earth": "2/ɜːθ/\t1 noun\n0The planet we live on.",
    "fire": "2/ˈfaɪə/\t1 noun\n0Heat and light from something burning.",
    "garden": "2/ˈɡɑːdən/\t1 noun\n0Land where flowers or vegetables grow.",
    "house": "2/haʊs/\t1 noun\n0A building where people live.",
    "island": "2/ˈaɪlənd/\t1 noun\n0Land with water all around it.",
    "key": "2/kiː/\t1 noun\n0A piece of metal that opens a lock.",
    "lamp": "2/læmp/\t1 noun\n0A thing that gives light.",
    "moon": "2/muːn/\t1 noun\n0The body that goes round the earth at night.",
    "night": "2/naɪt/\t1 noun\n0The dark time between evening and morning.",
    "ocean": "2/ˈəʊʃən/\t1 noun\n0A very large sea.",
    "paper": "2/ˈpeɪpə/\t1 noun\n0Thin material for writing on.",
    "river": "2/ˈrɪvə/\t1 noun\n0A large stream of water.",
    "road": "2/rəʊd/\t1 noun\n0A way for cars between places.",
    "school": "2/skuːl/\t1 noun\n0A place where children learn.",
    "star": "2/stɑː/\t1 noun\n0A bright point in the night sky.",
    "sun": "2/sʌn/\t1 noun\n0The star that gives the earth light and heat.",
    "table": "2/ˈteɪbəl/\t1 noun\n0Furniture with a flat top and legs.",
    "tree": "2/triː/\t1 noun\n0A tall plant with a wooden trunk.",
    "water": "2/ˈwɔːtə/\t1 noun\n0The clear liquid in rivers and seas.",
    "week": "2/wiːk/\t1 noun\n0Seven days.\nT<table border=\"1\"><tr><th>Day</th><th>Number</th></tr>"
            "<tr><td>Monday</td><td>1</td></tr><tr><td>Sunday</td><td>7</td></tr></table>",
    "window": "2/ˈwɪndəʊ/\t1 noun\n0An opening in a wall with glass in it.",
    "word": "2/wɜːd/\t1 noun\n0A unit of language with a meaning.",
}
SOUNDS = ["apple", "cat", "dog", "house", "moon", "sun", "tree", "water"]


def png(rgb):
    row = b"\0" + bytes(rgb) * 16
    chunk = lambda kind, data: (struct.pack(">I", len(data)) + kind + data
                                + struct.pack(">I", zlib.crc32(kind + data)))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 16, 16, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * 16)) + chunk(b"IEND", b""))


def wav(hertz):
    data = bytes(int(128 + 100 * math.sin(2 * math.pi * hertz * i / 8000)) for i in range(1600))
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8) + b"data" + struct.pack("<I", len(data)) + data)


def prc(name, records):
    """records: (type, index, bytes) in file order; 78-byte header ending in the record count."""
    header = name.encode()[:32].ljust(76, b"\0") + struct.pack(">H", len(records))
    offset = len(header) + 10 * len(records)
    table, data = b"", b""
    for kind, index, body in records:
        table += kind.encode() + struct.pack(">HI", index, offset + len(data))
        data += body
    return header + table + data


def base(dict_id, version, words, info, extra=()):
    records = [("HEAD", 0, f"{dict_id}\n{version}\n{len(words)}".encode())]
    records += [("INFO", i, text.encode()) for i, text in info.items()]
    for i, (word, body) in enumerate(words):
        records += [("WORD", i, word.encode()), (body[0], i, body[1])]
    return records + list(extra)


here = os.path.dirname(os.path.abspath(__file__))
main = base(1001, "1.0.3", sorted(((w, ("TRAN", t.encode())) for w, t in WORDS.items()), key=lambda p: p[0].lower()),
            {0: "Classic English Dictionary", 2: "English-English", 9: "Sample Press", 10: "localhost/dictionary"},
            [("PICT", 0, png((200, 40, 40)))])
sound = base(1002, "1.0", [(w, ("SOND", wav(300 + 50 * i))) for i, w in enumerate(SOUNDS)],
             {0: "Classic English Sounds", 9: "Sample Voices"})
morpho = base(1003, "1.0", [], {0: "English", 9: "Sample Morphology", 10: "localhost/morphology"})
for name, records in (("1001", main), ("1002", sound), ("1003", morpho)):
    with open(os.path.join(here, name + ".prc"), "wb") as f:
        f.write(prc("Sample base " + name, records))
assets = os.path.join(here, "..", "src", "test", "assets")
os.makedirs(os.path.join(assets, "9002"), exist_ok=True)
with open(os.path.join(assets, "9001.prc"), "wb") as f:
    f.write(prc("Sample base 1003", morpho))
for kind, index, body in morpho:
    with open(os.path.join(assets, "9002", "%s%04X.BIN" % (kind, index)), "wb") as f:
        f.write(body)
