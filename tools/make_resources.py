#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources.

Every image is a plain single-colour PNG; the sprite sheets (SpriteSheet.read's format) and the
maps (TileMap.loadMap's format) give the cells, boxes and tiles that the game's jobs need.
Run from the project's root: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def png(width, height, rgb):
    """A plain single-colour PNG."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height))
            + chunk(b"IEND", b""))


def write(name, data):
    path = os.path.join(OUT, name.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def sheet(regions, parts, cells, image=None):
    """regions: (x, y, w, h); parts: ([(region, orientation, dx, dy)], clip box, pivot box), boxes
    as (left, top, right, bottom) from the anchor; cells: a list of part indexes, a frame each."""
    out = struct.pack(">bH", 1 if image else 0, len(regions))
    for r in regions:
        out += struct.pack(">4h", *r)
    out += struct.pack(">H", len(parts))
    for modules, clip, pivot in parts:
        out += struct.pack(">B", len(modules))
        for m in modules:
            out += struct.pack(">4h", *m)
        out += struct.pack(">4b", *clip) + struct.pack(">4b", *pivot)
    out += struct.pack(">H", len(cells))
    for frames in cells:
        out += struct.pack(">B", len(frames))
        for p in frames:
            out += struct.pack(">2h", p, 1)
    if image:
        out += struct.pack(">H", len(image)) + image
    return out


def box_part(region, w, h, clip=None, pivot=None):
    """One region of w x h standing on the anchor, centred on it."""
    body = (-(w // 2), -h, w - w // 2, 0)
    return ([(region, 0, -(w // 2), -h)], clip or body, pivot or body)


# Tile codes of the map text: collision code and layer-0 tile (None: empty).
LEGEND = {
    ".": (-1, None), "#": (0, 0), "=": (1, 1), "B": (2, None), "H": (112, None),
    "Q": (113, None), "R": (114, None),
    "s": (32, None), "m": (33, None), "t": (34, None), "+": (35, None), "^": (36, None),
    "V": (64, None), ">": (65, None), "_": (66, None), "S": (67, None), "W": (68, None),
    "<": (69, None), "x": (70, None), "X": (71, None), "D": (80, None), "E": (96, None),
}
for i, c in enumerate("abcdefghijk"):
    LEGEND[c] = (16 + i, None)       # enemies 16..26
for i in range(9):
    LEGEND[str(i)] = (48 + i, None)  # dialog tiles 48..56
LEGEND["("] = (97, None)             # door to level 0
LEGEND[")"] = (98, None)             # door to level 1


def tile_map(rows):
    height, width = len(rows), max(len(r) for r in rows)
    rows = [r.ljust(width, ".") for r in rows]
    out = struct.pack(">HH", width, height)
    empty = 16383
    out += b"".join(struct.pack(">H", empty if LEGEND[c][1] is None else LEGEND[c][1]) for r in rows for c in r)
    out += struct.pack(">H", empty) * (width * height)
    out += b"".join(struct.pack(">b", LEGEND[c][0]) for r in rows for c in r)
    return out


def ground(rows, width, levels):
    """Twenty rows of map text: levels maps a column range to the top row of its ground."""
    grid = [["."] * width for _ in range(20)]
    for (first, last), top in levels:
        for x in range(first, last + 1):
            for y in range(top, 20):
                grid[y][x] = "#"
    for x, y, c in rows:
        grid[y][x] = c
    return ["".join(r) for r in grid]


def images():
    colours = {
        "logo0": (120, 60, (230, 120, 30)), "logo1": (120, 60, (40, 90, 200)),
        "menubg": (200, 150, (60, 140, 60)), "UI_d": (120, 320, (120, 90, 60)),
        "ui_gw0": (120, 40, (90, 60, 40)), "ui_gw1": (40, 20, (200, 180, 120)),
        "ui_gw2": (40, 20, (200, 180, 120)), "ui_gw3": (40, 20, (200, 180, 120)),
        "loading": (100, 20, (240, 240, 240)), "bar": (136, 9, (250, 210, 40)),
        "open4": (240, 70, (250, 245, 220)), "open5": (80, 64, (230, 160, 160)),
        "3": (240, 24, (250, 245, 220)),
        "screenbg01": (240, 320, (150, 200, 240)), "screenbg02": (240, 320, (180, 160, 220)),
        "screenbg03": (240, 320, (90, 70, 90)),
        "screen01": (32, 16, (110, 80, 40)), "screen02": (32, 16, (70, 70, 110)),
        "screen03": (32, 16, (60, 40, 40)),
    }
    for i, rgb in enumerate([(170, 90, 40), (120, 120, 120), (60, 160, 60), (90, 90, 200)]):
        colours["strike%d" % i] = (64, 64, rgb)
    for name, (w, h, rgb) in colours.items():
        write("/%s.png" % name, png(w, h, rgb))


def sheets():
    # The hero: feet at the anchor; the pivot, the part that stomps, lies just under the feet.
    feet = (-6, 1, 6, 4)
    stand = ([(0, 0, -8, -28)], (-8, -28, 8, 0), feet)
    crouch = ([(1, 0, -8, -14)], (-8, -14, 8, 0), feet)
    hero = [[0], [0, 0], [0], [0, 0], [0], [1], [1, 1], [0, 0, 0, 0], [0]]
    for i, rgb in enumerate([(240, 140, 40), (220, 40, 40)]):
        write("/hero/pandada%d" % i, sheet([(0, 0, 16, 28), (0, 0, 16, 14)], [stand, crouch], hero,
                                           png(16, 28, rgb)))
    # Enemies: 0 idle, 1 move, 2 attack, 3 death, 4 hurt; the pivot, the part that hurts, lies
    # inside the body.
    enemies = {"monkeySA": (20, 24), "face": (20, 20), "ghost": (20, 20), "ghost2": (20, 20),
               "crocodile": (32, 12), "ghost3": (20, 20), "arrow": (16, 16), "Boss1": (40, 48),
               "Boss2": (32, 40)}
    anims = [[0], [0, 0], [0, 0, 0, 0], [0], [0, 0, 0]]
    for n, (name, (w, h)) in enumerate(enemies.items()):
        pivot = (-(w // 2) + 2, -h + 6, w // 2 - 2, 0)
        rgb = (200 - n * 15, 40 + n * 10, 160)
        write("/enemy/" + name, sheet([(0, 0, w, h)], [box_part(0, w, h, pivot=pivot)], anims, png(w, h, rgb)))
    # Traps, no image of their own: 0-1 block, 2 platform, 3 spikes, 4-6 dropper, 7-9 spring.
    write("/strike", sheet(
        [(0, 0, 16, 16), (0, 0, 32, 8), (0, 0, 16, 6), (0, 0, 16, 6), (0, 0, 16, 10)],
        [box_part(0, 16, 16), box_part(1, 32, 8), box_part(2, 16, 6), box_part(3, 16, 6), box_part(4, 16, 10)],
        [[0], [0, 0, 0], [1], [2], [3], [3] * 9, [3] * 9, [4], [4, 4, 4], [4, 4, 4]]))
    # Bullets: 0 a shot (101), 1 the boss's shot (102), 2-4 the dropper's stone (100) falling,
    # lying, fading.
    write("/bullet", sheet(
        [(0, 0, 8, 8), (0, 0, 16, 12), (0, 0, 12, 12)],
        [([(0, 0, -4, -4)], (-4, -4, 4, 4), (-4, -4, 4, 4)), box_part(1, 16, 12), box_part(2, 12, 12)],
        [[0], [1], [2], [2], [2, 2, 2]], png(16, 12, (40, 40, 40))))
    # Pickups 32-36: sun, moon and star stones, health, hat.
    write("/item", sheet([(0, 0, 12, 12)], [box_part(0, 12, 12)], [[0], [0], [0], [0], [0, 0]],
                         png(12, 12, (250, 230, 0))))
    # The HUD: 0 frame, 1 hearts full/half, 2 digits 0-9, 3 pause-menu cursor 0-2, 4 toggle 0-1.
    none = (0, 0, 0, 0)
    write("/ui_full", sheet(
        [(0, 0, 240, 2), (0, 0, 16, 14), (0, 0, 8, 14), (0, 0, 4, 8), (0, 0, 8, 8)],
        [([(0, 0, -120, 158)], none, none), ([(1, 0, 0, -7)], none, none), ([(2, 0, 0, -7)], none, none),
         ([(3, 0, -4, -4)], none, none)]
        + [([(4, 0, -60, -30 + 30 * k)], none, none) for k in range(3)]
        + [([(4, 0, 40 + 12 * k, -30)], none, none) for k in range(2)],
        [[0], [1, 2], [3] * 10, [4, 5, 6], [7, 8]], png(240, 14, (255, 255, 255))))


def maps():
    # Stage 1: the tutorial, dialog tiles 48-56 in order before what each one teaches.
    w = 100
    things = [(3, 16, "H"), (7, 16, "0"),
              (16, 12, "1"),                                       # the ledge needs a jump
              (29, 12, "2"),                                       # after the low tunnel
              (37, 16, "3"), (40, 16, "S"),                        # the spring clears the wall
              (47, 16, "4"), (50, 16, "x"), (51, 16, "x"), (52, 16, "X"),
              (55, 12, "5"), (72, 15, "b"), (78, 15, "a"),         # enemies to stomp
              (81, 16, "6"), (84, 16, "^"), (87, 13, "B"),         # the hat breaks the block
              (90, 16, "7"), (93, 16, "8"), (96, 16, ")")]
    rows = ground(things, w, [((0, 9), 17), ((10, 30), 13), ((31, 33), 3), ((34, 42), 17),
                              ((43, 44), 6), ((45, 53), 17), ((54, 57), 13), ((64, 69), 13),
                              ((70, 99), 17)])
    # the low tunnel: a ceiling from the top down to row 11, one tile over the ledge
    for y in range(0, 12):
        rows[y] = rows[y][:20] + "#" * 8 + rows[y][28:]
    # a pit between 58 and 63, off the map
    for y in range(13, 20):
        rows[y] = rows[y][:58] + "." * 6 + rows[y][64:]
    write("/map/map_1_1.map", tile_map(rows))

    # Stage 1, level 1 (door 98): the boss's arena, with the rows it stands on at 143, 207, 271.
    arena = ground([(3, 16, "H"), (15, 16, "Q")], 20, [((0, 19), 17)])
    arena[13] = "======.......======="
    arena[9] = "=====..........====="
    write("/map/map_1_2.map", tile_map(arena))

    # Stage 2: every enemy, the pickups, the movers (clear of the ground, which would stop them) and
    # the dropper, on a ledge above them so that it is the first of the traps.
    things = [(2, 16, "H"), (5, 16, "s"), (6, 16, "m"), (7, 16, "t"), (8, 16, "+"),
              (12, 12, "D"), (26, 15, "a"), (30, 15, "b"), (34, 15, "c"), (38, 15, "d"),
              (42, 15, "e"), (46, 15, "f"), (50, 15, "g"), (54, 14, "h"), (55, 14, "i"),
              (56, 14, "j"), (57, 14, "k"), (60, 13, "V"), (64, 13, "W"), (68, 14, "_"),
              (72, 13, ">"), (78, 13, "<"), (84, 16, "("), (88, 16, "E")]
    write("/map/map_2_1.map", tile_map(ground(things, 92, [((0, 91), 17), ((11, 13), 13)])))

    # Stage 3: the second boss falls from the lower half, then the stage clears.
    things = [(2, 16, "H"), (12, 12, "R"), (27, 16, "E")]
    write("/map/map_3_1.map", tile_map(ground(things, 30, [((0, 29), 17)])))


if __name__ == "__main__":
    images()
    sheets()
    maps()
