"""Banks "script" and "talk" (app.script.ScriptRunner, PromoCanvas.loadText).

script: ImageBank with one preloaded entry (ImageBank("script", 1, 1), read with getData()):
    u16 n, n x u16 byte length of script i, then the code of scripts 0..n-1.
    Code: a u8 opcode, then its operands (s16 int, s8 byte, u8 boolean/var/op);
    jump targets are byte offsets from the start of the script.
talk: one ScrollText table per entry (loadText / startTalk / showText / showMenu).
    A line may start with a portrait header "PFS^" (portrait, frame, side 0 = left) and
    an actor list "NNd...&" (GameScene.paintScript); "|" switches the text colour.

The scripts below are small listings, assembled by assemble(): "label:" lines, one command
a line, ";" comments. Operands: numbers, up/left/right/down, vN (ScriptEngine.vars[N]),
labels, talk blocks (TALK/MSG/MENU) and talk entry names (TEXT).
"""
from common import bank, text_table
import struct

# ---------------------------------------------------------------- opcodes (ScriptRunner.execute)
# operand kinds: h s16, b s8 (direction), z boolean, V var, T talk block, M menu block,
# L label, E talk entry, C condition (vN op value label)

OPS = {
    'END': (0x00, ''),            # PromoCanvas.stopScript
    'PAUSE': (0x01, ''),          # pauseScript: until the game calls resumeScript
    'TEXT': (0x02, 'E'),          # loadText(entry)
    'TALK': (0x03, 'T'),          # startTalk(first, count): dialogue overlay, then PAUSE
    'MSG': (0x04, 'Th'),          # showText(line, frames), -1 = until a key; then WAIT -1
    'ASK': (0x05, 'h'),           # showPrompt(GameData.questionTexts index): Có -> v2 = -1
    'MENU': (0x06, 'M'),          # showMenu(lines): v2 = choice, then PAUSE
    'ARROWS': (0x07, 'h'),        # setupChoice(mode): press the four arrows, then PAUSE
    'WARP': (0x08, 'hhhb'),       # GameScene.warp(map, x, y, dir)
    'PLACE': (0x09, 'hhhb'),      # MapScene.placeActor(slot = type, x, y, dir)
    'EXTRA': (0x0A, 'hhhbh'),     # addExtraActor(type, x, y, dir, slot)
    'ENEMY': (0x0B, 'hhhbhhh'),   # addLeveledActor(type, x, y, dir, dx, dy, slot)
    'REMOVE': (0x0C, 'h'),        # removeActor
    'GETHERO': (0x0D, 'V'),       # vN = getActiveIndex() (controlled hero)
    'GIVE': (0x0E, 'hh'),         # giveItem = addItem(item, count)
    'TAKE': (0x0F, 'hh'),         # takeItem = removeItem(item, count)
    'DIR': (0x10, 'hb'),          # setActorDir
    'NOBUMP': (0x11, 'z'),        # setMapPaused = MapScene.paused
    'SHOW': (0x12, 'hz'),         # setActorVisible
    'HERO': (0x13, 'h'),          # setActiveIndex
    'BATTLE': (0x14, 'hh'),       # startBattle(battle 0..4, level); PAUSE except battle 4
    'ILLU': (0x15, 'h'),          # startIllustration(chapter)
    'SHAKE': (0x16, 'h'),         # startShake(frames)
    'DIM': (0x17, 'z'),           # setDimmed
    'RAISE': (0x18, 'hz'),        # setActorRaised = Actor.setRaised
    'CAMERA': (0x19, 'zhh'),      # setView(fixed, x, y)
    'STATE': (0x1A, 'hb'),        # setActorState = Actor.setState
    'WATER': (0x1B, 'z'),         # setWaterRising
    'SCENE': (0x1C, 'h'),         # setGameScene = GameScene.setScene
    'CAPTION': (0x1D, 'hh'),      # showMessage(GameData.chatLines index, frames)
    'FULLSCR': (0x1E, 'z'),       # setFullScreen = MapScene.fullScreen
    'HINTIMG': (0x1F, 'z'),       # setShowHint = MapScene.showHint
    'EXTRAS': (0x20, 'h'),        # setExtraCount: room for ENEMY/EXTRA slots (clears slots 3..)
    'NPCIMG': (0x21, 'z'),        # setShowNpcSprites = showNpcSprites
    'WHITEBOX': (0x22, 'z'),      # setFadeOut = fadeOutActive
    'EFFECT': (0x23, 'z'),        # setFadeIn = fadeInActive
    'KEYWAIT': (0x24, 'h'),       # waitForKey(5): wait for key 5, then PAUSE
    'FARM': (0x25, 'hh'),         # setFarmSpot = farmSpots[spot].setType
    'WALKX': (0x26, 'hh'),        # moveActorToX
    'WALKY': (0x27, 'hh'),        # moveActorToY
    'HINTMENU': (0x28, 'z'),      # setHintMenu
    'MINIGAME': (0x29, 'h'),      # startMiniGame + scripted: runs 102 + index
    'BMENU': (0x2A, 'h'),         # setBattleMenuChoice = battle.menuChoice
    'TUTDONE': (0x2B, ''),        # endBattleTutorial: MapScene.active = false (no more 101)
    'UNFREEZE': (0x2C, ''),       # unfreeze: GameScene.freeze = false
    'ANIM1': (0x2D, ''),          # startJump (scene 1 shake), then PAUSE
    'ANIM2': (0x2E, ''),          # startFlyOff (scene 1 fly away), then PAUSE
    'GOTO': (0x30, 'L'),
    'IF': (0x31, 'C'),            # IF vN op value label: jump when true
    'SET': (0x32, 'Vh'),          # vN = value
    'WAIT': (0x33, 'h'),          # n frames; -1 = until the dialog box is closed
}
CONDITIONS = {'==': 0, '!=': 1, '<': 2, '>=': 3, '>': 4, '<=': 5}
DIRS = {'up': 0, 'left': 1, 'right': 2, 'down': 3}
SCRIPT_SLOTS = 107

# ---------------------------------------------------------------- talk bank

NOBITA, DORAEMON, ROPPURU, MOM, COOK, SELLER, STRANGER = range(7)
PORTRAIT_FRAMES = [6, 4, 2, 4, 3, 4, 4]      # GameScene.portraitFrames
NAMES = ['Nobita', 'Doraemon', 'Roppuru', 'Mẹ', 'Đầu bếp', 'Chú bán hàng', 'Người lạ']


def say(who, frame, text, name=None):
    """Line with a portrait: Nobita on the left, everybody else on the right."""
    assert 0 <= frame < PORTRAIT_FRAMES[who]
    return '%d%d%d^|%s|: %s' % (who, frame, 0 if who == NOBITA else 1, name or NAMES[who], text)


# entries: name -> list of (block, lines); TALK/MSG/MENU name a block of the entry loaded by TEXT
TALK = [
    ('house', [          # 0: Nobita's house, intro and the chapters at home
        ('intro', [
            say(DORAEMON, 1, 'Nobita, bám chắc vào! Cỗ máy thời gian rung lắc dữ quá!'),
            say(NOBITA, 2, 'Oa! Có thứ gì đang đâm vào chúng ta kìa!'),
        ]),
        ('wake', [
            say(NOBITA, 3, 'Ui da... Mình về đến nhà rồi sao?'),
            say(DORAEMON, 0, 'May quá, cả hai không sao. Nhưng túi thần kỳ rơi mất vài bảo bối rồi.'),
            say(DORAEMON, 1, 'Cậu thử đi lại xem nào. Nhấn đủ bốn phím |mũi tên| nhé!'),
        ]),
        ('tatami', [
            say(DORAEMON, 2, 'Tốt lắm! Điểm chuyển trên tấm |tatami| dẫn đến vùng Koya-Koya, Roppuru đang đợi ở đó.'),
            say(NOBITA, 0, 'Được! Đi thôi!'),
            say(DORAEMON, 0, 'Mệt thì nghỉ ở góc phòng. Cần hỏi gì cứ đến nói chuyện với tớ.'),
        ]),
        ('train', [
            say(DORAEMON, 1, 'Sáng rồi! Hôm nay ta luyện tập với bảo bối nhé.'),
            say(NOBITA, 4, 'Lại luyện tập à... Thôi được rồi!'),
        ]),
        ('after0', [
            say(DORAEMON, 0, 'Nghe nói bọn xấu đang ở |thành phố Thổ Khách tinh|.'),
            say(DORAEMON, 1, 'Qua tấm tatami, lần này điểm chuyển sẽ đưa ta đến đó.'),
        ]),
        ('after1', [
            say(NOBITA, 1, 'Hành tinh lạ đó cũng có mỏ Siêu Từ à?'),
            say(DORAEMON, 2, 'Đúng vậy. Trước hết qua tấm tatami ra |ruộng nhà Roppuru| đã.'),
        ]),
    ]),
    ('people', [         # 1: person talk (script 106)
        ('doraemon_ask', [say(DORAEMON, 0, 'Có chuyện gì vậy, Nobita?')]),
        ('doraemon_menu', ['Hỏi nhiệm vụ', 'Hỏi về bảo bối', 'Thôi']),
        ('hint_tatami', [say(DORAEMON, 3, 'Đến tấm |tatami| để sang Koya-Koya tìm Roppuru.')]),
        ('hint_roppuru', [say(DORAEMON, 3, 'Vào nhà Roppuru, rồi ra |vùng hoang Koya-Koya| ở phía đông ruộng.')]),
        ('hint_rest', [say(DORAEMON, 3, 'Mệt rồi thì nghỉ ở góc phòng, hoặc hỏi mẹ cậu.')]),
        ('hint_city', [say(DORAEMON, 3, 'Qua tấm tatami để đến |thành phố Thổ Khách tinh|.')]),
        ('hint_farm', [say(DORAEMON, 3, 'Qua tấm tatami ra |ruộng nhà Roppuru|.')]),
        ('hint_boss', [say(DORAEMON, 3, 'Đánh bại kẻ cầm đầu ở |mỏ Siêu Từ|!')]),
        ('gadget', [say(DORAEMON, 1, 'Trong trận đánh, chọn |Túi thần kỳ| để dùng bảo bối. '
                                     'Bảo bối tốn SP, lên cấp sẽ mở thêm.')]),
        ('mom_talk', [say(MOM, 0, 'Nobita, con lại đi chơi suốt ngày rồi.')]),
        ('mom_no', [say(MOM, 1, 'Vậy thì đi cẩn thận nhé!')]),
        ('roppuru_farm', [
            say(ROPPURU, 0, 'Cày đất, gieo hạt rồi chờ cây lớn. Thu hoạch xong thì mang đến bác đầu bếp trong nhà mình.'),
            say(ROPPURU, 1, 'Hạt giống và thuốc thì mua ở |chú bán hàng| bên cạnh.'),
        ]),
        ('nobody', ['Chào cháu! Hôm nay trời đẹp quá.']),
    ]),
    ('roppuru', [        # 2: Roppuru's farm and house
        ('meet', [
            say(ROPPURU, 1, 'Nobita, Doraemon! Các cậu đến rồi!'),
            say(NOBITA, 0, 'Chào Roppuru! Đây là ruộng của cậu à?'),
            say(ROPPURU, 0, 'Ừ. Đứng trên ô đất rồi nhấn |phím 5| để cày, gieo hạt và thu hoạch.'),
            say(ROPPURU, 1, 'Tặng các cậu ít hạt giống |lúa mì| và |đậu đỏ|. Xong thì vào nhà mình nhé!'),
        ]),
        ('home', [
            say(ROPPURU, 0, 'Đây là nhà mình. Bác đầu bếp nấu lúa mì và đậu đỏ thành món ăn hồi sức.'),
            say(ROPPURU, 1, 'Nhưng dạo này quái vật xuất hiện ở |vùng hoang Koya-Koya|, ruộng bị phá hoài.'),
            say(DORAEMON, 2, 'Để bọn tớ ra vùng hoang xem sao!'),
        ]),
        ('attack', [
            say(ROPPURU, 1, 'Cứu với! Quái vật kéo đến ruộng rồi!'),
            say(NOBITA, 5, 'Doraemon, lên nào!'),
        ]),
        ('saved', [
            say(ROPPURU, 0, 'Cảm ơn các cậu! Ruộng được cứu rồi.'),
            say(DORAEMON, 1, 'Đánh nhau mệt quá. Về nhà Nobita nghỉ một đêm đã.'),
        ]),
    ]),
    ('battle', [         # 3: first-battle tutorial and the mine
        ('tutorial', [
            say(DORAEMON, 0, 'Trận đánh đầu tiên! Dùng phím |mũi tên| chọn lệnh, |phím 5| để xác nhận.'),
            say(DORAEMON, 1, 'Giữa là |Tấn công|, trái là |Túi thần kỳ|, phải là |Vật phẩm|, '
                             'trên là |Cửa hàng|, dưới là |Bỏ chạy|.'),
        ]),
        ('mine', [
            say(ROPPURU, 1, 'Mình đi cùng các cậu! Kẻ cầm đầu ở sâu trong mỏ này.'),
            say(STRANGER, 0, 'Lũ nhóc kia, dám đến mỏ Siêu Từ của ta à? Lên đi!', 'Kẻ cầm đầu'),
        ]),
        ('mine_won', [
            say(DORAEMON, 0, 'Bọn chúng bỏ chạy rồi! Tiến vào cuối mỏ thôi!'),
        ]),
    ]),
    ('koya', [           # 4: Koya-Koya; line 11 is the intro GameScene scrolls before map 16 (vars[7] == 40)
        ('wild', [
            say(DORAEMON, 2, 'Vùng hoang Koya-Koya đây rồi. Cẩn thận, quái vật đi lang thang khắp nơi!'),
            say(NOBITA, 3, 'Chạm vào chúng là phải đánh nhau. Đánh vài con rồi về ruộng Roppuru thôi.'),
        ]),
        ('spare', [''] * 9),
        ('intro16', ['Koya-Koya là một hành tinh nhỏ xa xôi. Roppuru sống ở đây cùng gia đình, '
                     'trồng lúa mì và đậu đỏ trên cánh đồng ngoài nhà.']),
    ]),
    ('games', [          # 5: mini-games and the chapters away from home
        ('game0', ['Nhảy qua chướng ngại vật và đồ bị ném tới: nhấn |phím 5| hoặc |phím lên|. '
                   'Nhấn phím để bắt đầu!']),
        ('game1', ['Nhấn |trái|, |phải| để di chuyển, giữ phím để đi nhanh. Né đồ rơi và phá vỡ tấm khiên!']),
        ('game2', ['Nhấn |phím 5| hoặc |phím lên| để nhảy qua chướng ngại vật. Trụ vững đến cuối là thắng!']),
        ('city', [
            say(STRANGER, 1, 'Các cháu là người Trái Đất? Bọn xấu vừa cướp phi thuyền chạy về hành tinh lạ!',
                'Người Thổ Khách'),
            say(DORAEMON, 3, 'Đuổi theo thôi! Nobita, né đồ rơi và phá tấm khiên của chúng!'),
        ]),
        ('planet', [say(NOBITA, 2, 'Đây là hành tinh lạ sao? Có gì ở đây vậy?')]),
        ('farm2', [
            say(ROPPURU, 0, 'Các cậu về rồi! Mình muốn đi cùng đến mỏ Siêu Từ.'),
            say(DORAEMON, 1, 'Được! Ta bay bằng chong chóng tre, nhớ tránh chướng ngại vật nhé!'),
        ]),
    ]),
    ('ending', [         # 6: the end of the mine
        ('end', [
            say(DORAEMON, 0, 'Mỏ Siêu Từ đã được giải cứu!'),
            say(ROPPURU, 1, 'Cảm ơn Nobita, cảm ơn Doraemon!'),
            say(NOBITA, 0, 'Về nhà thôi!'),
        ]),
    ]),
]

# ---------------------------------------------------------------- scripts
# Directions: up 0, left 1, right 2, down 3. Map positions are in pixels; an event cell is
# 24 x 24, at col = x / 24, row = (y - 7) / 24 of the leader (MapScene.update).

SCRIPTS = {
    # ---- new game: GameScene scene 1 (paintTransition), then Nobita's house
    105: '''
        TEXT house
        CAPTION 2 30            ; "Trên đường trở về..."
        WAIT 30
        TALK intro
        PAUSE
        CAPTION 0 20            ; "Ầm ầm~"
        ANIM1                   ; shield and ship jump, resumes when done
        PAUSE
        CAPTION 1 20            ; "Đùng... bốp..."
        ANIM1
        PAUSE
        ANIM2                   ; the ship flies off, resumes when gone
        PAUSE
        WARP 3 100 160 down
        END
    ''',
    # ---- map 3, vars[7] == 0: first mission and the movement tutorial
    52: '''
        TEXT house
        TALK wake
        PAUSE
        ARROWS 0
        PAUSE
        TALK tatami
        PAUSE
        SET v7 50
        END
    ''',
    # ---- event cells
    1: '''                      ; map 3 tatami (the code allows it when vars[7] >= 50, != 60, != 92)
        IF v7 == 71 city
        WARP 17 96 144 down
        END
    city:
        WARP 19 160 180 up
        END
    ''',
    2: 'WARP 15 160 170 up\nEND',        # map 17: door of Roppuru's house
    3: 'WARP 9 48 240 right\nEND',       # map 17: east path to the Koya-Koya wilderness
    4: 'WARP 3 240 120 down\nEND',       # map 17: west gate, back to Nobita's house
    5: 'WARP 17 108 100 down\nEND',      # map 15: the way out
    6: 'WARP 17 600 252 left\nEND',      # map 9: back to the farm
    100: '''                    ; map 0, vars[7] == 140 (code): the end
        TEXT ending
        TALK end
        PAUSE
        ILLU 2
        END
    ''',
    # ---- map-load scripts (MapScene.loadMap), run at once, before the story script
    30: '''                     ; map 3: Doraemon (when Nobita leads) and mum
        GETHERO v9
        IF v9 != 0 mum
        PLACE 1 140 120 down
    mum:
        PLACE 4 60 200 right
        END
    ''',
    40: '''                     ; map 17: Roppuru until he joins, the seller
        IF v7 >= 131 seller
        PLACE 2 160 96 down
    seller:
        PLACE 7 240 200 down
        END
    ''',
    44: '''                     ; map 15: the cook
        PLACE 9 80 100 down
        END
    ''',
    41: '''                     ; map 9: three roaming monsters (level = Nobita's)
        EXTRAS 3
        ENEMY 18 320 160 down 48 48 0
        ENEMY 21 480 320 left 48 48 1
        ENEMY 18 200 380 up 48 48 2
        END
    ''',
    # ---- story, started after the fade-in by GameScene (map, vars[7])
    65: '''                     ; map 17, 50: Roppuru and the farm
        TEXT roppuru
        TALK meet
        PAUSE
        GIVE 4 3
        GIVE 5 3
        SET v7 51
        END
    ''',
    66: '''                     ; map 15, 51: Roppuru's house
        TEXT roppuru
        TALK home
        PAUSE
        SET v7 52
        END
    ''',
    67: '''                     ; map 9, 52: the wilderness
        TEXT koya
        TALK wild
        PAUSE
        SET v7 53
        END
    ''',
    68: '''                     ; map 17, 53: monsters on the farm, story battle 0
        TEXT roppuru
        TALK attack
        PAUSE
        BATTLE 0 2
        PAUSE
        TALK saved
        PAUSE
        SET v7 60
        END
    ''',
    69: '''                     ; rest scene, 60: runs before the night's enterMap(3)
        SET v7 70
        END
    ''',
    70: '''                     ; map 3 after the rest, 70: mini-game 0
        TEXT house
        TALK train
        PAUSE
        MINIGAME 0
        END
    ''',
    55: '''                     ; map 3 after illustration 0
        TEXT house
        TALK after0
        PAUSE
        SET v7 71
        END
    ''',
    71: '''                     ; map 19, 71: mini-game 1 (won: code sets 74, warps to map 20)
        TEXT games
        TALK city
        PAUSE
        MINIGAME 1
        END
    ''',
    74: '''                     ; map 20, 74: illustration 1
        TEXT games
        TALK planet
        PAUSE
        ILLU 1
        END
    ''',
    61: '''                     ; map 3 after illustration 1
        PLACE 0 100 160 down    ; the warp to map 20 left his home at (0, 0), a wall here
        TEXT house
        TALK after1
        PAUSE
        SET v7 130
        END
    ''',
    95: '''                     ; map 17, 130: mini-game 2 (won: code warps to map 0)
        TEXT games
        TALK farm2
        PAUSE
        SET v7 131
        MINIGAME 2
        END
    ''',
    96: '''                     ; map 0, 131: Roppuru joins, story battle 3
        TEXT battle
        TALK mine
        PAUSE
        BATTLE 3 5
        PAUSE
        TALK mine_won
        PAUSE
        SET v7 140
        END
    ''',
    # ---- mini-games started by MINIGAME (GameScene runs 102 + index after the fade)
    102: '''                    ; runner: the player starts it with a key (GameScene unfreezes)
        TEXT games
        TALK game0
        PAUSE
        END
    ''',
    103: '''
        TEXT games
        TALK game1
        PAUSE
        UNFREEZE
        END
    ''',
    104: '''
        TEXT games
        TALK game2
        PAUSE
        UNFREEZE
        END
    ''',
    # ---- first battle against a roaming monster (BattleScene)
    101: '''
        TEXT battle
        TALK tutorial
        PAUSE
        BMENU 0
        TUTDONE
        END
    ''',
    # ---- person talk: v1 = map, v8 = actor slot (MapScene); seller 7 and cook 9 are the code's
    106: '''
        TEXT people
        IF v1 == 3 house
        IF v1 == 17 farm
        GOTO other
    house:
        IF v8 == 1 doraemon
        IF v8 == 4 mum
        GOTO other
    doraemon:
        TALK doraemon_ask
        PAUSE
        MENU doraemon_menu
        PAUSE
        WAIT -1                 ; the game resumes again while the box closes
        IF v2 == 0 mission
        IF v2 == 1 gadget
        END
    gadget:
        TALK gadget
        PAUSE
        END
    mission:
        IF v7 < 51 m_tatami
        IF v7 < 60 m_roppuru
        IF v7 < 71 m_rest
        IF v7 < 74 m_city
        IF v7 < 131 m_farm
        TALK hint_boss
        PAUSE
        END
    m_tatami:
        TALK hint_tatami
        PAUSE
        END
    m_roppuru:
        TALK hint_roppuru
        PAUSE
        END
    m_rest:
        TALK hint_rest
        PAUSE
        END
    m_city:
        TALK hint_city
        PAUSE
        END
    m_farm:
        TALK hint_farm
        PAUSE
        END
    mum:
        TALK mom_talk
        PAUSE
        SET v2 0
        ASK 0                   ; "Nghỉ một chút không?"; Có sets v2 = -1, Không leaves it
        WAIT -1
        IF v2 == -1 rest
        TALK mom_no
        PAUSE
        END
    rest:
        SCENE 8                 ; the rest scene (night, full HP/SP, back on map 3)
        END
    farm:
        IF v8 == 2 roppuru
        GOTO other
    roppuru:
        TALK roppuru_farm
        PAUSE
        END
    other:
        TALK nobody
        PAUSE
        END
    ''',
}
# the other map-load scripts (map 0..20 -> 30..51, MapScene.loadMap) and every other id are empty:
# an empty script ends at once.


# ---------------------------------------------------------------- assembler

def talk_index():
    """block name -> (entry number, first line, count)."""
    index = {}
    for number, (entry, blocks) in enumerate(TALK):
        line = 0
        for name, lines in blocks:
            assert name not in index, name
            index[name] = (number, line, len(lines))
            line += len(lines)
    return index


def _value(token):
    if token in DIRS:
        return DIRS[token]
    return int(token)


def assemble(listing, blocks=None):
    """Listing -> bytes. Labels may be used before they are defined."""
    blocks = blocks or talk_index()
    entries = [name for name, _ in TALK]
    code = bytearray()
    labels, fixups = {}, []
    entry = None
    for raw in listing.split('\n'):
        line = raw.split(';')[0].strip()
        if not line:
            continue
        if line.endswith(':'):
            labels[line[:-1]] = len(code)
            continue
        words = line.split()
        op, kinds = OPS[words[0]]
        args = words[1:]
        code.append(op)
        if kinds == 'C':
            var, cond, value, label = args
            code += struct.pack('>BBh', int(var[1:]), CONDITIONS[cond], int(value))
            fixups.append((len(code), label))
            code += b'\x00\x00'
            continue
        assert len(args) == len(kinds), line
        for kind, arg in zip(kinds, args):
            if kind == 'h':
                code += struct.pack('>h', _value(arg))
            elif kind == 'b':
                code += struct.pack('>b', _value(arg))
            elif kind == 'z':
                code.append(1 if arg in ('1', 'on', 'true') else 0)
            elif kind == 'V':
                assert arg[0] == 'v' and 0 <= int(arg[1:]) < 10, line
                code.append(int(arg[1:]))
            elif kind == 'E':
                entry = entries.index(arg)
                code += struct.pack('>h', entry)
            elif kind in 'TM':
                number, first, count = blocks[arg]
                assert number == entry, '%s: block of talk entry %d, loaded %s' % (line, number, entry)
                if words[0] == 'MSG':
                    code += struct.pack('>h', first)
                elif kind == 'T':
                    code += struct.pack('>hh', first, count)
                else:
                    code.append(count)
                    code += b''.join(struct.pack('>h', first + i) for i in range(count))
            elif kind == 'L':
                fixups.append((len(code), arg))
                code += b'\x00\x00'
    for pos, label in fixups:
        struct.pack_into('>h', code, pos, labels[label])
    return bytes(code)


def script_bank():
    blocks = talk_index()
    codes = [assemble(SCRIPTS[i], blocks) if i in SCRIPTS else b'' for i in range(SCRIPT_SLOTS)]
    entry = (struct.pack('>H', len(codes)) + b''.join(struct.pack('>H', len(c)) for c in codes)
             + b''.join(codes))
    return bank([entry])


def talk_bank():
    tables = []
    for entry, blocks in TALK:
        lines = [l for _, block in blocks for l in block]
        for l in lines:
            body = l[4:] if len(l) > 3 and l[3] == '^' else l
            assert '^' not in body and '&' not in body, l
        tables.append(text_table(lines))
    assert sum(len(block) for _, block in TALK[4][1]) >= 12      # GameScene reads entry 4, line 11
    return bank(tables)


def build():
    return {'script': script_bank(), 'talk': talk_bank()}


if __name__ == '__main__':
    for name, data in sorted(build().items()):
        print('%6d  %s' % (len(data), name))
