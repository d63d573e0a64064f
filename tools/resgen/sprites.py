"""Sprite resources: the people's banks (Actor.getSprite), "roledata" (Actor.spriteRenderer),
"minigame", "mg" and "mga" (GameScene mini-games).

roledata/mga are frame tables read by app.engine.sprite.SpriteRenderer: an ImageBank file (base 0,
entry k = frame k):  s16 pivotX, s16 pivotY, s16 span, u8 n,
                     n x { u8 category, u8 bank id, u8 image, s16 dx, s16 dy, u8 flags (1 = mirrored) }
Images are blank placeholders (one filled, outlined rectangle each; the fill changes with the index,
so consecutive animation frames differ; people's images have an eye at the top right). Facing left is
the right-facing frame drawn mirrored.
"""
import struct

from common import box, bank, png

WHITE = 0xFFFFFF
# 12 fills, so the 12 walking frames (4 each for up, side, down) of a person all differ
FILLS = [0x3C78D8, 0xD84C3C, 0x4CA64C, 0xE0A030, 0x9050C0, 0x30A0A0, 0xC05090, 0x808080,
         0x2040A0, 0xA06020, 0x60C0F0, 0xF0F060]

# Actor.getSprite(3, id): id -> (name, entries (the preload count), default image size)
BANKS = {
    0: ('dl', 35, (26, 32)),      # Doraemon (hero type 1)
    1: ('dx', 33, (20, 36)),      # Nobita (hero type 0)
    2: ('lpl', 33, (20, 36)),     # Roppuru (hero type 2)
    3: ('ph', 14, (24, 40)),      # walkers type 3 and every walker's states 7, 8, 14
    4: ('xf', 11, (20, 36)),      # type 4
    5: ('jx', 11, (20, 34)),      # type 5
    10: ('npc', 24, (22, 36)),    # standing NPCs 7-11, 13, pointer 32
    11: ('worker', 12, (22, 36)),  # walkers 6, 12
    12: ('etman', 14, (22, 36)),  # walkers 14, 15
    50: ('ballp', 33, (34, 37)),  # enemies 18, 19
    51: ('miner', 32, (24, 36)),  # enemies 20, 22
    52: ('kgtm', 25, (37, 37)),   # enemies 21, 25
    53: ('ufo', 15, (22, 42)),    # enemies 23, 26
    54: ('glx', 25, (113, 85)),   # boss 24
    100: ('pub', 6, (24, 24)),    # hit effects
    101: ('skill', 81, (24, 24)),  # effects, gadgets
}
# images drawn directly by the code with their own size (Actor.paint/paintAction, GameScene.paintBackdrop)
SIZES = {
    ('npc', 8): (24, 24), ('npc', 21): (150, 110), ('npc', 22): (100, 64), ('npc', 23): (100, 64),
    ('ballp', 25): (10, 10), ('ballp', 26): (8, 8), ('miner', 17): (24, 30),
    ('skill', 7): (12, 12), ('skill', 40): (12, 12), ('skill', 78): (12, 12), ('skill', 79): (12, 12),
}

# roledata frames: (first, last, bank id, kind); frame f shows the bank's (f % n)-th image of its
# n images not listed in SIZES.
# kind: p = person (pivot at the feet), a = person holding a gadget (a skill part: Actor.paintAction
# draws Actor.skillBank directly, so a frame drawn before it must load bank 101), e = effect (pivot at
# the centre), c = effect drawn with anchor 17 (pivot x 0, so it is centred on the point).
# Frame numbers: Actor.paint/drawAt (base + frame), paintAction, drawEffect, drawFlash, drawIcon;
# GameScene effectAnim 549 + fadeInTick. Numbers in no range are empty frames.
ROLEDATA = [
    (0, 3, 10, 'p'),          # type 32, one frame per direction; hero state 13 (types 0, 2) 0-7
    (4, 33, 50, 'p'),         # enemy 18 (4-9, 16-31), enemy 19 (10-15, 32-33)
    (34, 49, 0, 'p'),         # Doraemon: states 5, 3 (34-37), raised walk (38-49)
    (50, 50, 101, 'c'),       # Nobita action 5 along the trail
    (51, 62, 101, 'e'),       # Nobita action 5 at the hit point (52-62)
    (63, 72, 0, 'p'),         # Doraemon states 4, 9 (63-66); every hero's state 14 (67-72)
    (73, 81, 0, 'a'),         # Doraemon actions 10 (73-79), 9 (80-81)
    (82, 85, 101, 'c'),       # action 9 along the trail
    (86, 90, 101, 'e'),       # action 13
    (91, 92, 0, 'a'),         # Doraemon action 8
    (93, 93, 101, 'e'),       # action 8 along the trail
    (94, 96, 101, 'c'),       # action 8 burst
    (97, 104, 0, 'p'),        # Doraemon state 13
    (105, 109, 101, 'e'),     # action 12
    (110, 121, 0, 'p'),       # Doraemon walk up / side / down; 118-121 its card (drawIcon)
    (122, 123, 1, 'p'),       # Nobita state 5
    (127, 133, 101, 'e'),     # actions 3, 11 at the hit point
    (135, 136, 1, 'a'),       # Nobita state 3, actions 1-5
    (137, 158, 1, 'p'),       # Nobita raised walk, states 4, 9; every hero's states 7, 8 (153-158)
    (159, 165, 101, 'e'),     # action 4
    (167, 169, 1, 'a'),       # Nobita action 0
    (171, 184, 100, 'e'),     # drawEffect mode 1 (171-181), drawFlash (182-184)
    (185, 206, 101, 'e'),     # action 2
    (207, 208, 101, 'c'),     # action 1 along the trail
    (223, 234, 1, 'p'),       # Nobita walk; 231-234 its card
    (235, 241, 0, 'a'),       # Doraemon action 7
    (242, 244, 1, 'a'),       # Nobita action 6
    (246, 255, 101, 'e'),     # drawEffect mode 2
    (256, 257, 10, 'p'),      # NPC type 8
    (258, 266, 51, 'p'),      # enemy 20
    (267, 295, 54, 'p'),      # boss 24: states 5, 4, 11, idle/12
    (310, 322, 101, 'e'),     # boss 24 attack
    (337, 345, 52, 'p'),      # enemy 25
    (346, 349, 10, 'p'),      # NPC types 11, 10
    (350, 376, 53, 'p'),      # enemy 26
    (377, 377, 10, 'p'),      # NPC type 13
    (378, 389, 3, 'p'),       # walker 3
    (390, 395, 3, 'p'),       # walkers' state 14
    (396, 407, 11, 'p'),      # walker 6
    (408, 428, 53, 'p'),      # enemy 23
    (429, 442, 2, 'p'),       # Roppuru states 5, 3, 4/15, 9
    (467, 478, 2, 'p'),       # Roppuru walk; 475-478 its card
    (479, 480, 10, 'p'),      # NPC type 9
    (481, 483, 3, 'p'),       # walkers' states 7, 8
    (484, 495, 4, 'p'),       # walker 4
    (496, 519, 52, 'p'),      # enemy 21
    (520, 528, 51, 'p'),      # enemy 22
    (529, 540, 11, 'p'),      # walker 12
    (549, 562, 101, 'e'),     # warp fade-in (GameScene effectAnim)
    (563, 564, 10, 'p'),      # NPC type 7
    (565, 588, 12, 'p'),      # walkers 14, 15
    (589, 600, 5, 'p'),       # walker 5
]


def size(name, i, default):
    return SIZES.get((name, i), default)


def person(w, h, fill):
    """A person's placeholder: a filled, outlined rectangle with a dark eye near its top right
    corner, so a frame drawn mirrored (facing left) shows the eye on the left."""
    rows = [[1 if x in (0, w - 1) or y in (0, h - 1) else 2 for x in range(w)] for y in range(h)]
    for y in range(3, 6):
        for x in range(w - 7, w - 4):
            rows[y][x] = 3
    return png(w, h, rows, [0x000000, WHITE, fill, 0x101010], alpha=[0])


def image_bank(name, count, default):
    make = box if name in ('pub', 'skill') else lambda w, h, fill, border: person(w, h, fill)
    return bank([make(*size(name, i, default), fill=FILLS[i % len(FILLS)], border=WHITE)
                 for i in range(count)])


def frame(pivot, span, parts):
    """parts: (category, bank id, image, dx, dy, flags)"""
    return (struct.pack('>hhhB', pivot[0], pivot[1], span, len(parts))
            + b''.join(struct.pack('>BBBhhB', *p) for p in parts))


# Frames whose person faces left (part mirrored): the enemies' battle frames (Actor.paint states 3/4/5/9;
# a battle frame is drawn unmirrored, the enemies stand right of the heroes) and every frame of boss 24
# (Actor.drawAt mirrors it when it faces right). Map walking frames face right (mirrored for the left).
FACING_LEFT = set()
for _first, _last in ((4, 19), (258, 266), (267, 295), (337, 341), (350, 364), (408, 409), (414, 420),
                      (500, 501), (506, 515), (520, 528)):
    FACING_LEFT.update(range(_first, _last + 1))


def role_frame(f, bank_id, kind):
    name, count, default = BANKS[bank_id]
    images = [i for i in range(count) if (name, i) not in SIZES]
    image = images[f % len(images)]
    w, h = size(name, image, default)
    parts = [(3, bank_id, image, 0, 0, 1 if f in FACING_LEFT else 0)]
    if kind == 'a':
        parts.append((3, 101, f % 7, w - 8, h // 3, 0))
        return frame((w // 2, h), w + 16, parts)
    return frame({'p': (w // 2, h), 'e': (w // 2, h // 2), 'c': (0, h // 2)}[kind], w, parts)


def roledata():
    frames = [frame((0, 0), 0, [])] * 601
    for first, last, bank_id, kind in ROLEDATA:
        for f in range(first, last + 1):
            frames[f] = role_frame(f, bank_id, kind)
    return bank(frames)


def mga():
    """GameScene runner mini-game, 14 frames; images from "mg" (GameScene.getSprite ignores its arguments).
    0-7 thrower (drawn at 59 - pivotX / 2, 162 - pivotY; shadow centred at x 56);
    8-13 runner (drawn at runnerX - pivotX, runnerY - pivotY; its hit box is runnerX + 41, runnerY, 30 x 42)."""
    frames = [frame((36, 44), 36, [(0, 0, i, 0, 0, 0)]) for i in range(8)]
    frames += [frame((0, 0), 72, [(0, 0, i, 41, 0, 0)]) for i in (8, 9, 10, 11, 13, 14)]
    return bank(frames)


# mg: 0-7 thrower, 8-11 and 13-14 runner, 12 the thrown projectile (hit box 10 x 10)
MG_SIZES = [(36, 44)] * 8 + [(30, 42)] * 4 + [(10, 10)] + [(30, 42)] * 2 + [(24, 24)] * 8

# minigame: sizes as GameScene draws them (paintIntro, paintMiniGame 0/1/2, drawTimer)
MINIGAME_SIZES = {
    1: (320, 240), 2: (50, 46), 3: (50, 46), 5: (20, 20), 6: (18, 28), 7: (18, 28), 8: (18, 28),
    9: (480, 240), 12: (38, 29), 13: (29, 21), 14: (16, 13), 15: (42, 84), 16: (36, 20), 17: (40, 41),
    18: (72, 24), 19: (18, 18), 20: (82, 74), 21: (82, 74), 22: (82, 74), 23: (82, 74), 24: (110, 14),
    26: (51, 18), 27: (51, 18),
}

# illu: story illustrations as GameScene scene 6 draws them: 0-4, 6-8 pictures (186 x 96, centred at x 160);
# chapter 2's timing game: 9 (after the hit), 10 (before it), 11 the bar (marker -80..80), 12 the hit
# flash, 13 the marker; 5 is never drawn
ILLU_SIZES = {9: (40, 40), 10: (40, 40), 11: (180, 10), 12: (82, 48), 13: (12, 20)}


def build():
    files = {name: image_bank(name, count, default) for name, count, default in BANKS.values()}
    files['roledata'] = roledata()
    files['mg'] = bank([(person(w, h, FILLS[i % len(FILLS)]) if i < 15 and i != 12 else box(w, h, fill=FILLS[i % len(FILLS)], border=WHITE))
                        for i, (w, h) in enumerate(MG_SIZES)])
    files['mga'] = mga()
    files['minigame'] = bank([box(*MINIGAME_SIZES.get(i, (24, 24)), fill=FILLS[i % len(FILLS)], border=WHITE,
                                  cols={24: 11, 26: 3, 27: 3}.get(i, 1)) for i in range(28)])
    files['illu'] = bank([box(*ILLU_SIZES.get(i, (186, 96)), fill=FILLS[i % len(FILLS)], border=WHITE)
                          for i in range(14)])
    return files
