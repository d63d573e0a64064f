"""Map banks: "mapdata", "mapattr", "mapevent" and the tile sheets ("mpub" and the area banks).

Formats (big-endian; every bank base 0, read by game.map.TileMap through app.game.MapView):
  mapdata  entry = map id (27 entries; MapScene.loadMap -> MapView.setMap(mapId) -> TileMap.loadHeader):
           u16 layer count (0), u16 width, u16 height (pixels), s32 background (low 24 bits),
           u16 cell count C (> 0), s8 mode, u8 cell width, u8 cell height,
           mode != 0 (dense, written here): rows * cols x { u16 v, u8 sheet unless v == 0xFFFF },
           v = tile index (low 12 bits) | Sprite transform << 12; sheet 0 = mpub, 1 = the area bank.
  mapattr  entry = map id (TileMap.loadAttributes): s8 flag (> 0 = a grid follows), u16 rows, u16 cols,
           u16 n, n x { u16 row * cols + col, s8 value }; -1 (unlisted) is free, anything else solid.
  mapevent entry = map id (TileMap.loadEvents): s8 flag, u16 rows, u16 cols, u16 n,
           n x { u16 row * cols + col, u16 script id, u8 unused }. MapScene.update starts the cell's
           script (some ids gated on vars[7]) while the leader stands on it: col = x / 24,
           row = (y - 7) / 24 (Actor box 20 x 15 above the feet).
  sheets   ImageBank PNG entries, as many as MapScene preloads. Placeholder tiles are 24 x 24.
           mpub 0 is not a tile: GameScene draws it as the title over the intro text before map 16.
           dxhome 10-12 are MapScene's hint images (paint(), map 3, MapScene.showHint).
           city/yewai/kuangc 55 is the breakable object (Actor type 33, MapView.objects).

Every map is a floor with walls around the border; event cells get a door/mat tile; the maps the
story scripts (script.py) use keep their arrival points, NPC places and exits free.
"""
import struct

from common import bank, png

CELL = 24

# area banks: name -> (preload count, floor colour, wall colour)
AREAS = {
    'dxhome': (14, 0xE8D8B0, 0x7A5230),
    'city': (57, 0xB8B8B8, 0x505868),
    'xstar': (34, 0x9880B8, 0x403058),
    'kuangc': (119, 0x9C8468, 0x4A3A2A),
    'kaihq': (35, 0xA8B8A0, 0x485840),
    'etcity': (12, 0xC8B890, 0x685838),
    'lplhome': (9, 0xE0C8A0, 0x805838),
    'yewai': (70, 0x88B868, 0x386028),
}
MPUB = 36

# map id -> area bank (MapScene.loadMap's switch; the same in MapView.areaBank)
MAP_AREA = {}
for _ids, _name in (((0, 1, 2), 'kuangc'), ((3,), 'dxhome'), ((4, 5, 6, 14, 18, 21), 'city'),
                    ((7, 8, 10, 11, 16), 'kaihq'), ((9, 12, 13, 17), 'yewai'), ((15,), 'lplhome'),
                    ((19,), 'etcity'), ((20,), 'xstar')):
    for _i in _ids:
        MAP_AREA[_i] = _name

# area bank tiles, mpub tiles
FLOOR, WALL, MAT = 0, 1, 3          # area bank (MAT: dxhome's tatami)
DOOR = 3                            # mpub
OBJECT = 55                         # city/yewai/kuangc: breakable object


# ---------------------------------------------------------------- images

def _shade(c, k):
    return ((min(255, max(0, ((c >> 16) & 255) * k // 100)) << 16)
            | (min(255, max(0, ((c >> 8) & 255) * k // 100)) << 8)
            | min(255, max(0, (c & 255) * k // 100)))


def floor_tile(colour):
    """Plain floor: flat colour, a darker line on the right and bottom edge (faint grid)."""
    pal = [colour, _shade(colour, 88)]
    return png(CELL, CELL, [[1 if x == CELL - 1 or y == CELL - 1 else 0 for x in range(CELL)]
                            for y in range(CELL)], pal)


def wall_tile(colour):
    """Wall: dark bricks with light mortar and a black outline."""
    pal = [colour, _shade(colour, 150), 0x000000]
    rows = []
    for y in range(CELL):
        row = []
        for x in range(CELL):
            if x == 0 or y == 0 or x == CELL - 1 or y == CELL - 1:
                row.append(2)
            elif y % 8 == 0 or (x + (4 if (y // 8) % 2 else 0) + 8) % 12 == 0:
                row.append(1)
            else:
                row.append(0)
        rows.append(row)
    return png(CELL, CELL, rows, pal)


def door_tile():
    """Door / exit: a brown door in a dark frame with a yellow knob."""
    pal = [0x201008, 0x8C5020, 0xA86830, 0xF0D040]
    rows = []
    for y in range(CELL):
        row = []
        for x in range(CELL):
            if x < 3 or x > CELL - 4 or y < 2:
                row.append(0)
            elif 16 <= x <= 17 and 11 <= y <= 12:
                row.append(3)
            else:
                row.append(1 if (x // 6) % 2 else 2)
        rows.append(row)
    return png(CELL, CELL, rows, pal)


def mat_tile():
    """Tatami: straw green with a dark green edge band."""
    pal = [0xC8C878, 0x3C6A30, 0xB0B060]
    rows = [[1 if x < 2 or y < 2 or x > CELL - 3 or y > CELL - 3 else (2 if y % 4 == 0 else 0)
             for x in range(CELL)] for y in range(CELL)]
    return png(CELL, CELL, rows, pal)


def crate_tile():
    """Breakable object: a wooden crate with a cross."""
    pal = [0x000000, 0xB07830, 0x5A3810]
    rows = []
    for y in range(CELL):
        row = []
        for x in range(CELL):
            if x == 0 or y == 0 or x == CELL - 1 or y == CELL - 1:
                row.append(0)
            elif x < 3 or y < 3 or x > CELL - 4 or y > CELL - 4 or abs(x - y) < 2 or abs(x + y - CELL) < 2:
                row.append(2)
            else:
                row.append(1)
        rows.append(row)
    return png(CELL, CELL, rows, pal, alpha=[255])


def filler_tile(colour, i):
    """Spare tiles: the floor with a small dot pattern, so a wrong index shows."""
    pal = [colour, _shade(colour, 80)]
    step = 4 + i % 5
    return png(CELL, CELL, [[1 if x % step == 1 and y % step == 1 else 0 for x in range(CELL)]
                            for y in range(CELL)], pal)


def panel(width, height, fill, border):
    """Hint / title panel: a filled rectangle with a 2 px border (transparent corners)."""
    rows = []
    for y in range(height):
        row = []
        for x in range(width):
            corner = (x in (0, width - 1)) and (y in (0, height - 1))
            edge = x < 2 or y < 2 or x >= width - 2 or y >= height - 2
            row.append(0 if corner else (1 if edge else 2))
        rows.append(row)
    return png(width, height, rows, [0x000000, border, fill], alpha=[0])


def arrow(width, height, colour):
    """Hint pointer: a downward arrow on transparent ground."""
    rows = []
    shaft = width // 6
    head = height // 2
    for y in range(height):
        row = []
        for x in range(width):
            if y < head:
                inside = abs(x - width // 2) <= shaft
            else:
                inside = abs(x - width // 2) <= (height - 1 - y) * (width // 2) // (height - head)
            row.append(1 if inside else 0)
        rows.append(row)
    return png(width, height, rows, [0x000000, colour], alpha=[0])


# dxhome hint images (MapScene.paint): 12 the panel at (78, 167), then the pointer 10 at (113, 126)
# and 11 at (152, 125) (two frames of one hint, drawn over the panel)
HINTS = {12: lambda: panel(120, 40, 0xFFF4C0, 0xC08020),
         10: lambda: arrow(28, 40, 0xE04020),
         11: lambda: arrow(28, 42, 0xE04020)}


def area_bank(name):
    count, floor, wall = AREAS[name]
    entries = []
    for i in range(count):
        if name == 'dxhome' and i in HINTS:
            entries.append(HINTS[i]())
        elif i == FLOOR:
            entries.append(floor_tile(floor))
        elif i == WALL:
            entries.append(wall_tile(wall))
        elif i == 2:
            entries.append(door_tile())
        elif i == MAT:
            entries.append(mat_tile())
        elif i == OBJECT:
            entries.append(crate_tile())
        else:
            entries.append(filler_tile(floor, i))
    return bank(entries)


def mpub_bank():
    entries = [panel(200, 44, 0x305890, 0xF0E060)]        # 0: map 16 intro title (GameScene)
    entries.append(floor_tile(0xC0C0C0))
    entries.append(wall_tile(0x606060))
    entries.append(door_tile())                             # DOOR
    entries += [filler_tile(0xC0C0C0, i) for i in range(4, MPUB)]
    return bank(entries)


# ---------------------------------------------------------------- maps

class Map(object):
    def __init__(self, mid, width, height):
        self.id = mid
        self.width, self.height = width, height
        self.cols = (width + CELL - 1) // CELL
        self.rows = (height + CELL - 1) // CELL
        self.solid = set()
        self.events = {}
        self.marks = {}                 # (col, row) -> (sheet, tile) drawn instead of the floor
        for c in range(self.cols):
            self.solid.add((c, 0))
            self.solid.add((c, self.rows - 1))
        for r in range(self.rows):
            self.solid.add((0, r))
            self.solid.add((self.cols - 1, r))

    def block(self, c0, r0, c1, r1):
        """Solid cells c0..c1 x r0..r1 (inclusive)."""
        for c in range(c0, c1 + 1):
            for r in range(r0, r1 + 1):
                self.solid.add((c, r))

    def open(self, *cells):
        for cell in cells:
            self.solid.discard(cell)

    def event(self, script, *cells, **kw):
        for cell in cells:
            self.solid.discard(cell)
            self.events[cell] = script
            self.marks[cell] = kw.get('mark', (0, DOOR))

    # checks ----------------------------------------------------------
    def cells_of_box(self, x, y):
        """Cells under an actor standing at (x, y): box 20 wide, 15 high above the feet."""
        return set((cx // CELL, cy // CELL) for cx in (x - 9, x + 9) for cy in (max(0, y - 14), y)
                   if cx >= 0 and cy >= 0)

    def check_free(self, x, y, what):
        bad = [c for c in self.cells_of_box(x, y) if c in self.solid]
        assert not bad, 'map %d: %s at (%d, %d) on solid %s' % (self.id, what, x, y, bad)

    def check_arrival(self, x, y):
        self.check_free(x, y, 'arrival')
        cell = (x // CELL, (y - 7) // CELL)
        assert cell not in self.events, 'map %d: arrival (%d, %d) on event cell %s' % (self.id, x, y, cell)

    def check_rect_free(self, x0, y0, x1, y1, what):
        for c in range(x0 // CELL, x1 // CELL + 1):
            for r in range(y0 // CELL, y1 // CELL + 1):
                assert (c, r) not in self.solid, 'map %d: %s cell %s solid' % (self.id, what, (c, r))

    # encoding ----------------------------------------------------------
    def mapdata(self):
        _, floor, _ = AREAS[MAP_AREA.get(self.id, 'city')]
        out = struct.pack('>HHHi', 0, self.width, self.height, floor)
        out += struct.pack('>HbBB', self.rows * self.cols, 1, CELL, CELL)
        for r in range(self.rows):
            for c in range(self.cols):
                if (c, r) in self.marks:
                    sheet, tile = self.marks[(c, r)]
                elif (c, r) in self.solid:
                    sheet, tile = 1, WALL
                else:
                    sheet, tile = 1, FLOOR
                out += struct.pack('>HB', tile, sheet)
        return out

    def mapattr(self):
        cells = sorted(r * self.cols + c for c, r in self.solid)
        return (struct.pack('>bHHH', 1, self.rows, self.cols, len(cells))
                + b''.join(struct.pack('>Hb', i, 1) for i in cells))

    def mapevent(self):
        if not self.events:
            return struct.pack('>b', 0)
        items = sorted((r * self.cols + c, s) for (c, r), s in self.events.items())
        return (struct.pack('>bHHH', 1, self.rows, self.cols, len(items))
                + b''.join(struct.pack('>HHB', i, s, 0) for i, s in items))


def make_maps():
    maps = {}
    for mid in range(27):
        maps[mid] = Map(mid, 480, 360)

    # map 3, Nobita's house: larger than the screen, so the view follows the leader
    m = maps[3]
    m.block(14, 8, 15, 9)           # a cupboard
    m.block(3, 11, 4, 12)           # a low table
    m.block(9, 1, 10, 1)            # a shelf on the back wall
    m.event(1, (11, 3), mark=(1, MAT))      # tatami: to map 17 (or 19 when vars[7] == 71)
    for x, y in ((100, 160), (240, 120), (140, 120), (60, 200)):    # new game, from 17, Doraemon, mum
        m.check_arrival(x, y)
    m.check_rect_free(160, 135, 225, 220, 'rest corner')

    # map 17, farm outside Roppuru's house
    m = maps[17] = Map(17, 640, 480)
    m.block(2, 1, 6, 1)             # Roppuru's house front, the door below its middle
    m.event(2, (4, 2))              # door -> map 15
    m.event(3, (26, 10), (26, 11))  # east path -> map 9
    m.event(4, (0, 10), (0, 11))    # west gate -> map 3
    m.block(8, 14, 9, 15)           # a shed
    for x, y in ((96, 144), (108, 100), (600, 252), (160, 96), (240, 200)):
        m.check_arrival(x, y)
    m.check_rect_free(336, 288, 480, 432, 'farm plots')

    # map 15, Roppuru's house: smaller than the screen, so the view centres it
    m = maps[15] = Map(15, 264, 216)
    m.block(9, 2, 10, 3)            # the stove
    m.event(5, (6, 8), (7, 8))      # the way out
    for x, y in ((160, 170), (80, 100)):
        m.check_arrival(x, y)

    # map 9, Koya-Koya wilderness
    m = maps[9] = Map(9, 640, 480)
    m.block(12, 10, 13, 11)         # rocks
    m.block(22, 4, 23, 5)
    m.event(6, (0, 9), (0, 10))     # back to the farm
    for x, y in ((48, 240), (320, 160), (480, 320), (200, 380)):
        m.check_arrival(x, y)

    # map 19, the Thổ Khách city
    m = maps[19]
    m.check_arrival(160, 180)

    # map 20, the strange planet: the code warps there at (0, 0)
    m = maps[20] = Map(20, 480, 360)
    m.open((0, 0), (1, 0), (0, 1))
    m.check_free(0, 0, 'spawn')

    # map 0, Siêu Từ mine 1
    m = maps[0] = Map(0, 640, 480)
    m.block(16, 6, 18, 8)
    m.event(100, (10, 16))          # the end (code: vars[7] == 140)
    m.check_arrival(60, 388)

    for m in maps.values():
        for (c, r) in m.events:
            assert 0 <= c < m.cols and 0 <= r < m.rows
    return maps


def build():
    maps = make_maps()
    files = {
        'mapdata': bank([maps[i].mapdata() for i in range(27)]),
        'mapattr': bank([maps[i].mapattr() for i in range(27)]),
        'mapevent': bank([maps[i].mapevent() for i in range(27)]),
        'mpub': mpub_bank(),
    }
    for name in AREAS:
        files[name] = area_bank(name)
    return files


if __name__ == '__main__':
    for name, data in sorted(build().items()):
        print('%7d  %s' % (len(data), name))
