"""Boot resources: splash PNGs, banks load/cov/head/ui/raw, placeholder script/talk, boot sounds.

Images are blank placeholders (plain rectangles, one outlined cell per frame) sized as the
code draws them. Indices and sizes: see the comments and the reading code named there.
"""
from common import (box, bank, text_table, angle_tables, sound, wav, SOUND_WAV)

BLUE, WHITE, DARK, SKY, GREEN, YELLOW = 0x3C78D8, 0xFFFFFF, 0x202040, 0x6FB7F0, 0x4CA64C, 0xFCE060

# ---------------------------------------------------------------- /logo2/ (SplashScreen, PromoCanvas scene 123)

def logo2():
    files = {
        'logo2/gameLogo.png': box(320, 240, DARK, WHITE),   # drawn at 0,0
        'logo2/soundAsk.png': box(320, 24, BLUE, WHITE),    # bottom-left anchor
        'logo2/bg.png': box(320, 240, DARK, None),          # drawn at 0,0
        'logo2/logo51.png': box(48, 48, YELLOW, WHITE),     # centred in the 52 px slots
        'logo2/logo52.png': box(48, 48, GREEN, WHITE),
        'logo2/last.png': box(200, 100, BLUE, WHITE),       # centred, "more games" scene
    }
    for i in range(6):
        files['logo2/logo%d.png' % i] = box(48, 48, BLUE, WHITE)
    return files


# ---------------------------------------------------------------- bank "load" (GameScreen; 8 entries)

def load_bank():
    # 0,1 are recoloured with PromoCanvas.imagePalette 0..3 (from 002A3C, 00131C)
    parts = [box(40, 40, 0x002A3C, 0x00131C) for _ in range(2)]
    parts += [box(40, 40, BLUE, WHITE) for _ in range(5)]
    parts.append(box(32, 32, BLUE, WHITE))                 # 7: sound question icon
    return bank(parts)


# ---------------------------------------------------------------- bank "cov" (PromoCanvas intro/menu; 18 entries)

COV = {
    0: (320, 240, SKY, None),        # background, bottom-centre at 160,240
    1: (130, 50, GREEN, None),       # foreground, bottom-left at 190,240
    2: (320, 50, GREEN, None),       # foreground, bottom-centre
    3: (200, 50, BLUE, WHITE),       # title
    4: (60, 80, BLUE, WHITE),        # characters 4, 6, 8, 17
    5: (320, 30, BLUE, None),        # top item
    6: (60, 80, BLUE, WHITE),
    8: (60, 80, BLUE, WHITE),
    9: (120, 16, BLUE, WHITE),       # "press key"
    10: (8, 8, WHITE, None),         # floating particles / sparkles 10..14
    11: (8, 8, YELLOW, None),
    12: (8, 8, WHITE, None),
    13: (8, 8, YELLOW, None),
    14: (8, 8, WHITE, None),
    15: (40, 60, BLUE, WHITE),       # hero
    16: (320, 40, GREEN, None),      # ground
    17: (60, 80, BLUE, WHITE),
}


def cov_bank():
    entries = []
    for i in range(18):
        if i == 7:   # menu sheet: 2 columns (normal, selected) of 73 px x 6 rows of 20 px
            entries.append(box(146, 120, BLUE, WHITE, 2, 6, [BLUE, 0xF08030]))
        else:
            entries.append(box(*COV[i]))
    return bank(entries)


# ---------------------------------------------------------------- bank "head" (portraits; 7 entries)

PORTRAIT_FRAMES = [6, 4, 2, 4, 3, 4, 4]   # GameScene.portraitFrames


def head_bank():
    return bank([box(64 * n, 80, BLUE, WHITE, n, 1) for n in PORTRAIT_FRAMES])


# ---------------------------------------------------------------- bank "ui" (99 entries)

# index: (width, height, cols, rows[, fill, border])
UI = {
    0: (16, 16, 1, 1), 1: (16, 16, 1, 1),          # tutorial arrow frames
    2: (12, 8, 1, 1),                              # scroll arrow (drawIcon)
    3: (28, 9, 4, 1),                              # key labels, 7 px cells
    4: (38, 16, 1, 1),                             # long title bar: 4 | 30 | 4
    5: (29, 22, 1, 1),                             # tab bar: 6 | 15 | 8
    6: (16, 16, 1, 1, 0xFFFFFF, None),             # panel corner sheets, fill colours of drawPanel
    7: (16, 16, 1, 1, 0xA1EAFE, None),
    8: (16, 16, 1, 1, 0xD2F8FE, None),
    9: (20, 10, 2, 1),                             # "next" arrow, 2 frames
    10: (56, 27, 4, 1),                            # stun stars, 14 px frames
    11: (200, 12, 1, 1),                           # menu bottom ornament
    16: (128, 14, 8, 1),                           # NPC marker, 16 px frames
    17: (120, 11, 10, 1),                          # digits, 10 cells (12 px in battle, width / 10 in mini-games)
    18: (14, 9, 2, 1), 28: (14, 9, 2, 1),          # adjust arrows, 2 frames
    24: (30, 7, 3, 1),                             # stat icons 12 | 9 | 9
    25: (111, 15, 3, 1),                           # status kinds 27 | 45 | 39
    26: (70, 9, 10, 1),                            # level digits, 7 px
    27: (35, 88, 1, 8),                            # stat label rows, 11 px
    34: (130, 26, 1, 1), 35: (130, 26, 1, 1, 0xF08030, WHITE),   # slot frame normal / selected
    36: (100, 80, 1, 5, 0x7AAFC9, WHITE),          # system labels, 5 rows; palette 5 swaps 7AAFC9
    37: (200, 18, 4, 1, 0x21A2E4, 0x74C1F5),       # help tabs, 4 cells; palette 4 swaps both colours
    38: (38, 10, 1, 2), 88: (38, 10, 1, 2),        # HP / SP bars, 2 rows
    39: (24, 24, 1, 1), 40: (24, 24, 1, 1, 0xF08030, WHITE),     # slot frame normal / selected
    41: (28, 28, 1, 1, None, YELLOW),              # skill cursor
    42: (14, 14, 1, 1, YELLOW, WHITE),             # money icon
    43: (8, 8, 1, 1),                              # arrow overlay
    44: (160, 40, 1, 1),                           # mini-game "failed" banner
    45: (66, 7, 11, 1),                            # 6 px digits + "/"
    46: (50, 7, 10, 1),                            # 5 px digits
    47: (36, 14, 1, 1), 65: (36, 14, 1, 1),        # softkeys
    66: (80, 20, 1, 1),                            # shop title
    67: (36, 14, 1, 1), 68: (36, 14, 1, 1, 0xF08030, WHITE),     # stat-point blink
    83: (60, 24, 1, 1),                            # mini-game HUD frame
    84: (60, 14, 1, 1),                            # settings label
    85: (100, 20, 1, 1),                           # settings title
    86: (68, 15, 3, 1),                            # sound icons 38 | 15 | 15
    87: (8, 12, 1, 1),                             # volume knob
    89: (21, 11, 3, 1, YELLOW, None),              # sparkles 11 | 7 | 3
    90: (55, 13, 1, 1, 0x1B4F8C, None),            # window border sheet: corners 0-26, edge 26-50, side 50-55
    91: (160, 40, 1, 1),                           # battle defeat banner
    92: (52, 8, 4, 1),                             # walking hint arrow, 13 px frames
    93: (135, 28, 5, 1),                           # victory badges, 27 px frames
    94: (80, 16, 1, 1),                            # empty save slot label
    95: (36, 14, 1, 1), 97: (36, 14, 1, 1),        # load softkey, back button
    96: (100, 48, 1, 3, 0x7AAFC9, WHITE),          # save slot labels, 3 rows; palette 5
    98: (8, 8, 1, 1),                              # lives icon
}
for _i in range(12, 16):
    UI[_i] = (16, 16, 1, 1)                        # pointer swap frames (MapScene)
for _i in range(19, 24):
    UI[_i] = (48, 22, 2, 1)                        # menu tab icons, 2 halves
for _i in range(29, 34):
    UI[_i] = (60, 16, 1, 1)                        # menu tab titles
for _i in range(48, 65):
    UI[_i] = (20, 20, 1, 1, YELLOW, WHITE)         # item icons 52 + id
UI.update({                                        # farm (MapScene.paint), some shared with item icons
    51: (24, 24, 1, 1, 0x8C6A3C, 0x6B4E2A),        # untilled plot
    52: (24, 24, 1, 1, 0x5A3A1E, 0x8C6A3C),        # tilled plot (item 0)
    53: (8, 8, 1, 1, 0xE8D070, None),              # wheat seed sown (item 1)
    57: (8, 8, 1, 1, 0xC03030, None),              # red-bean seed sown (item 5)
    48: (10, 12, 1, 1, 0xA8E060, None),            # wheat sprout
    49: (10, 12, 1, 1, 0x40A040, None),            # red-bean sprout
    58: (18, 22, 1, 1, 0xE8C040, WHITE),           # ripe wheat (item 6)
    50: (18, 22, 1, 1, 0xC03030, WHITE),           # ripe red bean
})
for _i in range(69, 83):
    UI[_i] = (20, 20, 1, 1, 0xD04040, WHITE)       # skill icons 69 + icon (grey when locked)


def ui_bank():
    entries = []
    for i in range(99):
        w, h, cols, rows = UI[i][:4]
        fill, border = UI[i][4:] if len(UI[i]) > 4 else (BLUE, WHITE)
        entries.append(box(w, h, fill, border, cols, rows))
    return bank(entries)


# ---------------------------------------------------------------- bank "fight" (BattleScene; 38 entries)

# index: (width, height, fill, border); the command diamond is centred at 160,120, its four
# commands 47 px out (BattleScene.paint)
FIGHT = {
    5: (12, 10, YELLOW, WHITE),        # active hero pointer, bottom-centre anchor
    6: (25, 4, 0xD04040, None),        # HP bar, clipped to hp * 25 / maxHp
    7: (44, 44, None, WHITE),          # centre ring
    8: (44, 44, DARK, WHITE),          # centre disc
    9: (72, 66, None, SKY),            # diamond frame quarter, drawn 4 times (100..244 x 67..199)
    10: (144, 132, DARK, None),        # diamond backdrop, drawn at 50 % alpha
    18: (44, 44, None, None),          # centre overlay
    19: (44, 44, None, YELLOW),        # attack highlight
    20: (120, 24, BLUE, WHITE),        # title bar at 160,20
    21: (40, 40, GREEN, WHITE),        # right: items
    22: (40, 40, None, YELLOW),
    23: (40, 40, 0xD04040, WHITE),     # down: flee (grey outside random encounters)
    24: (40, 40, None, YELLOW),
    25: (40, 40, YELLOW, WHITE),       # up: shop
    26: (40, 40, None, YELLOW),
    27: (40, 40, 0x9050C0, WHITE),     # left: gadgets (grey for Roppuru)
    28: (40, 40, None, YELLOW),
    34: (12, 10, YELLOW, WHITE),       # target pointer, bottom-centre anchor
    35: (23, 3, BLUE, None),           # SP bar, clipped to sp * 23 / maxSp
    36: (240, 40, DARK, WHITE, 3, 1),  # HUD, 80 px a hero, clipped to partySize * 80
    37: (200, 40, YELLOW, WHITE, 2, 1),  # victory banner, its halves slide in from both sides
}
STAGE_FILLS = [0x8FBF6F, 0xC8A060, 0x606878, 0x302850, 0x4080A0]   # 0-4: backgrounds by map
for _i in range(5):
    FIGHT[_i] = (320, 240, STAGE_FILLS[_i], None)
for _i in range(11, 18):
    FIGHT[_i] = (40, 40, 0xE0A030 if _i == 11 else 0xF08030, WHITE)   # attack, 7 animation frames
for _i in range(29, 34):
    FIGHT[_i] = (120, 24, 0x2040A0, YELLOW)                        # titles: attack, flee, items, shop, gadgets


def fight_bank():
    return bank([box(*FIGHT[i]) for i in range(38)])


# ---------------------------------------------------------------- bank "raw" (GameData.loadStage(2), read in order)

# help pages: lines are joined, "\\" breaks a line (ScrollText.reflow)
HELP_PAGE_1 = [   # helpPage1, first tab
    'Doraemon và Nobita bước vào một chuyến phiêu lưu mới.\\',
    'Hãy cùng Roppuru khám phá hành tinh lạ, tìm bảo bối và giúp đỡ mọi người.\\',
    'Trên đường đi, hãy nói chuyện với mọi người để nhận nhiệm vụ.\\',
    'Quái vật đi lang thang trên bản đồ: chạm vào chúng sẽ vào trận đánh.\\',
    'Thắng trận để lên cấp, nhận điểm chỉ số và mở khóa bảo bối mới.\\',
    'Ở nhà Nobita có thể nghỉ ngơi để hồi đầy HP và SP.\\',
    'Ruộng nhà Roppuru: cày đất, gieo hạt lúa mì hoặc đậu đỏ rồi thu hoạch.\\',
    'Mang nông sản chín đến nhà bếp để nấu món ăn.\\',
    'Cửa hàng bán thuốc hồi phục và hạt giống.\\',
    'Nhớ lưu game trong menu Hệ thống.\\',
]
HELP_PAGE_2 = [   # helpPage2
    'Phím 2, 4, 6, 8: di chuyển.\\',
    'Phím 5: nói chuyện, xác nhận.\\',
    'Phím mềm trái: mở menu.\\',
    'Phím mềm phải: quay lại.\\',
]
HELP_PAGE_3 = [   # helpPage3
    'Trong trận đánh hãy chọn Tấn công, Túi thần kỳ hoặc Vật phẩm.\\',
    'Bảo bối cần SP để dùng.\\',
    'Thắng trận để nhận kinh nghiệm và tiền.\\',
]
HELP_PAGE_4 = [   # helpPage4
    'Doraemon - Phiêu lưu ở hành tinh lạ.\\',
    'Phiên bản 1.0\\',
    'Chúc bạn chơi vui vẻ!',
]

# Item ids 0..12: lines id*2 (name), id*2+1 (description)  (Item.configure)
ITEM_TEXTS = [
    'Đá Siêu Từ', 'Viên đá lạ tìm thấy trong mỏ.',
    'Chìa khóa', 'Mở cửa nhà kho.',
    'Bức thư', 'Thư gửi cho Roppuru.',
    'Bản đồ', 'Bản đồ vùng hoang Koya-Koya.',
    'Hạt lúa mì', 'Gieo ở ruộng để trồng lúa mì.',
    'Hạt đậu đỏ', 'Gieo ở ruộng để trồng đậu đỏ.',
    'Lúa mì chín', 'Mang đến nhà bếp để nấu món ăn.',
    'Đậu đỏ chín', 'Mang đến nhà bếp để nấu món ăn.',
    'Bánh rán', 'Hồi phục 80 HP, 60 SP.',
    'Bánh mì', 'Hồi phục 150 HP, 100 SP.',
    'Cơm nắm', 'Hồi phục 300 HP, 200 SP.',
    'Nước ngọt', 'Hồi phục 600 HP, 400 SP.',
    'Bánh kem', 'Hồi phục 800 HP, 600 SP.',
]

# Gadget ids 0..13: lines id*2 (name), id*2+1 (description)  (StatBlock ctor)
GADGET_TEXTS = [
    'Súng hơi', 'Bắn một luồng khí vào một kẻ địch.',
    'Pháo không khí', 'Tấn công mạnh một kẻ địch.',
    'Pháo không khí lớn', 'Tấn công rất mạnh một kẻ địch.',
    'Bánh mì trí nhớ', 'Hồi phục HP cho một bạn.',
    'Khăn trùm thời gian', 'Hồi phục HP cho cả đội.',
    'Đèn pin thu nhỏ', 'Làm kẻ địch yếu đi.',
    'Mũ chong chóng', 'Tăng tốc độ cho cả đội.',
    'Găng tay siêu lực', 'Đấm mạnh một kẻ địch.',
    'Đèn pin phóng to', 'Tăng sức mạnh tấn công.',
    'Cánh cửa thần kỳ', 'Tấn công bất ngờ một kẻ địch.',
    'Thuốc hồi sức', 'Hồi phục SP cho một bạn.',
    'Kẹo dẻo', 'Hồi phục SP cho cả đội.',
    'Súng thần công', 'Tấn công tất cả kẻ địch.',
    'Bảo bối tối thượng', 'Tấn công cực mạnh tất cả kẻ địch.',
]

# story illustration captions 0..10 (chapter 0: 0-5, chapter 1: 6-7, chapter 2: 8-10)
STORY_TEXTS = [
    'Một đêm nọ, bầu trời bỗng sáng rực.',
    'Một phi thuyền nhỏ rơi xuống sau núi.',
    'Nobita và Doraemon chạy tới xem.',
    'Trong phi thuyền là cậu bé Roppuru.',
    'Roppuru đến từ một hành tinh xa xôi.',
    'Cả nhóm quyết định giúp Roppuru trở về nhà.',
    'Phi thuyền bay qua dải ngân hà.',
    'Cả nhóm đáp xuống một hành tinh lạ.',
    'Kẻ xấu đang chiếm mỏ Siêu Từ.',
    'Cả nhóm cùng nhau chiến đấu.',
    'Hành tinh lạ lại bình yên.',
]

# mission hints 0..13, chosen by progress (GameScene, "\\" = line break)
HINT_TEXTS = [
    'Nói chuyện với Doraemon trong nhà.',
    'Ra ngoài đường phố tìm bạn bè.\\Phím 5 để nói chuyện.',
    'Đến bãi đất trống xem chuyện gì xảy ra.',
    'Đưa Roppuru về nhà Nobita nghỉ ngơi.',
    'Chuẩn bị đồ ăn rồi lên phi thuyền.',
    'Lên chiếu tatami đến ruộng nhà Roppuru,\\rồi đi qua vùng hoang Koya-Koya.',
    'Về nhà Nobita nghỉ một chút.',
    'Lên chiếu tatami đến thành phố Thổ Khách tinh.',
    'Trồng cây ở ruộng ngoài nhà Roppuru.\\Mang nông sản đến nhà bếp nấu món ăn.',
    'Vào mỏ Siêu Từ tìm Đá Siêu Từ.',
    'Đi sâu hơn vào trong mỏ.',
    'Đến thành phố Thổ Khách tinh.',
    'Về ruộng nhà Roppuru.',
    'Vào mỏ Siêu Từ, đánh bại kẻ cầm đầu!',
]


def pad(lines, n=28):
    """Tables 3, 4, 5 and 7 get >= 28 lines, so any table choice reads every line it uses."""
    return lines + [''] * (n - len(lines))


def raw_bank():
    tables = [
        HELP_PAGE_3,            # 0 helpPage3 (help tab 3)
        HELP_PAGE_2,            # 1 helpPage2 (help tab 2)
        HELP_PAGE_1,            # 2 helpPage1 (help tab 1)
        pad(ITEM_TEXTS),        # 3 itemTexts   (Item)
        pad(GADGET_TEXTS),      # 4 gadgetTexts (StatBlock)
        pad(STORY_TEXTS),       # 5 storyTexts (story captions)
        HELP_PAGE_4,            # 6 helpPage4 (help tab 4)
        pad(HINT_TEXTS),        # 7 hintTexts (hints)
    ]
    # read with nextStream() (offsets are not used), so the entries must be exact
    return bank([text_table(t) for t in tables] + [angle_tables()])


# ---------------------------------------------------------------- placeholders for the script module

def script_bank():
    return bank([b'\x00\x00'])                 # one entry: u16 0 = no scripts


def talk_bank():
    return bank([text_table([])] * 128)        # 128 empty text tables


def build():
    files = logo2()
    files.update({
        'load': load_bank(),
        'cov': cov_bank(),
        'head': head_bank(),
        'ui': ui_bank(),
        'fight': fight_bank(),
        'raw': raw_bank(),
        'script': script_bank(),
        'talk': talk_bank(),
        'sndgj.b': sound(SOUND_WAV, wav()),
        'cover.b': sound(SOUND_WAV, wav()),
        'fight.b': sound(SOUND_WAV, wav()),
        'lose.b': sound(SOUND_WAV, wav()),
        'smlgame1bg.b': sound(SOUND_WAV, wav()),   # mini-games 0, 1 (and the new-game intro), 2
        'smlgame2bg.b': sound(SOUND_WAV, wav()),
        'smlgame3bg.b': sound(SOUND_WAV, wav()),
        'illu1bg.b': sound(SOUND_WAV, wav()),      # story illustration chapters 0, 1, 2
        'illu2bg.b': sound(SOUND_WAV, wav()),
        'illu3bg.b': sound(SOUND_WAV, wav()),
        'win.b': sound(SOUND_WAV, wav()),          # mini-game and battle victory
        'bgearth.b': sound(SOUND_WAV, wav()),      # map music (GameScene.playBackgroundMusic)
        'bgkeya.b': sound(SOUND_WAV, wav()),
        'bgkuang.b': sound(SOUND_WAV, wav()),
        'bgtuke.b': sound(SOUND_WAV, wav()),
    })
    return files
