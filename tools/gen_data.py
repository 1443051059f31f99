#!/usr/bin/env python3
"""Writes every resource the game loads into src/main/resources: placeholder images (PNG),
sprite sheets (.spr), silent music (.mid) and the binary data files (data*.sys).
Run: python3 tools/gen_data.py  (scene0 and scene1 below, and the README's tables, tell what the scenes hold)."""
import colorsys, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---- big-endian fields, as DataInputStream reads them
def u8(v): return struct.pack('>B', v & 0xff)
def s8(v): return struct.pack('>b', v)
def u16(v): return struct.pack('>H', v & 0xffff)
def s16(v): return struct.pack('>h', v)
def s32(v): return struct.pack('>i', v)
def s64(v): return struct.pack('>q', v)
def utf(t): b = t.encode('utf-8'); return u16(len(b)) + b
def shorts(a): return b''.join(s16(v) for v in a)
def block(a): return s16(2 * len(a)) + shorts(a)          # s16 byte length, then the shorts

def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

# ---- images: 8-bit indexed PNG; palette index 0 is transparent
def png(w, h, pal, px):
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = b''.join(b'\0' + bytes(px[y * w:(y + 1) * w]) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in pal)) + chunk(b'tRNS', b'\0')
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

def dark(c, f=0.55): return sum(int(((c >> s) & 255) * f) << s for s in (16, 8, 0))
def hue(i, n, v=0.85): r, g, b = colorsys.hsv_to_rgb(i / n, 0.65, v); return int(r * 255) << 16 | int(g * 255) << 8 | int(b * 255)

class Pic:
    def __init__(s, w, h, fill=None):
        s.w, s.h, s.pal, s.px = w, h, [0], bytearray(w * h)
        if fill is not None: s.rect(0, 0, w, h, fill)
    def rect(s, x, y, w, h, c):
        if c not in s.pal: s.pal.append(c)
        for j in range(max(y, 0), min(y + h, s.h)):
            s.px[j * s.w + max(x, 0):j * s.w + min(x + w, s.w)] = bytes([s.pal.index(c)]) * (min(x + w, s.w) - max(x, 0))
    def box(s, x, y, w, h, c):                       # fill with a 1-px darker outline
        s.rect(x, y, w, h, dark(c)); s.rect(x + 1, y + 1, w - 2, h - 2, c)
    def save(s, name): write(name, png(s.w, s.h, s.pal, s.px))

def grid(name, cw, ch, cols=1, rows=1, colors=(0x33465a,)):
    """A sheet of cols x rows cells, each a box; cell (c, r) takes colors[(r*cols+c) % n]."""
    p = Pic(cw * cols, ch * rows)
    for r in range(rows):
        for c in range(cols):
            p.box(c * cw, r * ch, cw, ch, colors[(r * cols + c) % len(colors)])
    p.save(name)

# ---- sprite layout (Sprite.readFrameBounds/readSequences/readTileIndices)
def frames(rects, seqs, anims):
    b = s32(len(rects)) + b''.join(s32(x) + s32(y) + s32(w) + s32(h) for x, y, w, h in rects)
    b += u8(len(seqs)) + b''.join(b'\0\0' + u8(len(q)) + b''.join(u16(f) + u16(fl) + u16(dx) + u16(dy)
                                                                   for f, fl, dx, dy in q) for q in seqs)
    return b + u8(len(anims)) + b''.join(b'\0' + u8(len(a)) + b''.join(struct.pack('<H', i) for i in a)
                                         + s16(0) + s16(0) for a in anims)

def spr(name, rects, seqs, anims):
    write(name + '.spr', utf('/' + name) + frames(rects, seqs, anims))

def body(p, x, c, w, h, face):                       # an actor body with a light face patch
    p.box(x, 0, w, h, c)
    if face is not None: p.rect(x + face, 4, 5, 4, 0xf0d0b0)

def actor_frames(c):
    """Map actor (data3 entry): frames 0-3 face down/left/up/right, 16x24, feet at (x, y).
    Actions 0-3 stand, 4-7 walk (bob 1 px), 8-11 blink once (for opcode 30)."""
    seqs = [[(d, 0, -8, -24)] for d in range(4)] + [[(d, 0, -8, -25)] for d in range(4)] + [[]]
    anims = [[d] for d in range(4)] + [[d, 4 + d] for d in range(4)] + [[d, 8, d, 8, d] for d in range(4)]
    return [(16 * d, 0, 16, 24) for d in range(4)], seqs, anims

def actor_image(name, c):
    p = Pic(64, 24)
    for d, face in enumerate((5, 1, None, 10)): body(p, 16 * d, c, 16, 24, face)
    p.save(name)

def unit_sheet(name, c, w, h, fwd):
    """Battle unit: one body frame, feet at (x, y); anims by Hero/Monster.setAnimation key 0-10."""
    p = Pic(w, h); body(p, 0, c, w, h, w // 2 - 2 + fwd * (w // 2 - 4)); p.save(name + '.png')
    seqs = [[(0, 0, -w // 2, -h)], [(0, 0, -w // 2, -h - 1)], [(0, 0, -w // 2 + 6 * fwd, -h)],
            [(0, 0, -w // 2 - 3 * fwd, -h)], []]
    anims = [[0, 0, 1, 1], [1, 0], [0, 2, 2, 0], [3, 4, 3, 0], [0], [1, 0, 1, 0], [0], [1, 0], [1, 2, 1, 0], [0], [4, 0, 4, 0]]
    spr(name, [(0, 0, w, h)], seqs, anims)

# ---- script code (Page.runCode / evalCondition / readValue / execOpcode)
def val(v): return [0, v] if isinstance(v, int) else v   # literal, or V(i) / P(i)
def V(i): return [2, i]                                     # Game.vars[i]
def P(i): return [1, i]                                     # page variable (18 = Return held)
def flat(a): return [x for v in a for x in (flat(v) if isinstance(v, (list, tuple)) else [v])]
EQ, NE, LT, GT, LE, GE = range(6)
def cmp(a, rel, b): return [0] + val(a) + [rel] + val(b)
def AND(*c): return [1, len(c)] + flat(c)
TRUE = cmp(1, EQ, 1)
def ent(op, *raw): b = [op] + flat(raw); return [2 * len(b)] + b   # header = bytes after it
def op(o, *vals): return ent(o, *[val(v) for v in vals])
def code(cond, entries): return cond + [len(entries)] + flat(entries)
def if_(cond, then, other=()): return ent(4, 0, cond, 0, len(then), then, 0, len(other), other)
def setv(i, v): return ent(1, 2, i, val(v))
def arith(i, a, o, b): return ent(3, 2, i, val(a), val(o), val(b))
def getpos(ix, iy, actor): return ent(11, 2, ix, 2, iy, val(actor))
def choice(i, title, opts): return ent(37, 2, i, 0, 0, val(0), val(title), val(opts))
def yesno(i, text): return ent(38, 2, i, val(text))
def trial(i, text, state): return ent(42, 2, i, val(text), val(state))
def battle(i, squad, noescape, title, text):
    return ent(63, 2, i, val(squad), val(0), [val(f) for f in (0, 0, noescape, 0, 0, 0, 0, 0, 0)],
               val(title), val(text), val(-1), val(-1))
LX, LY, DX, DY = 90, 91, 92, 93                             # scratch vars: leader x, y, dx, dy

def near(x, y, then, extra=None):
    """Return pressed beside the NPC whose feet are at (x, y): the leader stands in the corridor
    32 px below (y 88..104 for y 64) or above (y 120..136 for y 160), within 12 px of x."""
    lo, hi = (24, 40) if y < 112 else (-40, -24)
    c = [cmp(V(DX), GE, -12), cmp(V(DX), LE, 12), cmp(V(DY), GE, lo), cmp(V(DY), LE, hi)] + ([extra] if extra else [])
    return [arith(DX, V(LX), 1, x), arith(DY, V(LY), 1, y), if_(AND(*c), then)]

class Scene:
    def __init__(s, title, stage, types):
        s.title, s.stage, s.mask, s.labels, s.actors, s.tracks, s.codes, s.triggers = title, stage, sum(1 << t for t in types), [], [], [], [], []
    def L(s, text):
        if text not in s.labels: s.labels.append(text)
        return s.labels.index(text)
    def actor(s, typ, x, y, action=0, active=True):
        s.actors.append((typ, action, x, y, active)); return len(s.actors) - 1
    def bytes(s):
        b = s8(0) + s8(0) + utf(s.title) + s16(s.stage) + s8(1) + s64(s.mask) + s8(0)
        b += s16(len(s.labels)) + b''.join(utf(t) for t in s.labels) + s16(len(s.actors))
        b += b''.join(s16(t) + s16(a) + s16(x) + s16(y) + s8(0) + s8(act) + s8(1) + s16(0) + shorts((-8, -24, 8, 0))
                      for t, a, x, y, act in s.actors)
        b += s16(len(s.tracks)) + b''.join(s8(len(sc)) + b''.join(block(flat(t)) for t in sc) for sc in s.tracks)
        b += b''.join(block([0] + flat(c)) for c in s.codes)
        return b + s16(len(s.triggers)) + b''.join(s8(len(k)) + b''.join(s8(x) for x in k) + block(c) for k, c in s.triggers)

# ---- the world
HERO_C = (0x3060d0, 0xd05090)
MON = [('野狼', '林中游荡的灰狼。', 0x9050c0, 24, 18, 4, 7, 30, 80, 1, []),      # name, desc, colour, w, h,
       ('青泥怪', '软绵绵的泥团。', 0x30a0a0, 18, 14, 3, 5, 24, 75, 1, []),       # atk, def, hp, hit %, level,
       ('血魔', '传说中的魔王,凡人不可敌。', 0x902020, 40, 44, 300, 400, 9999, 100, 30, [4])]  # skills
TYPES = {0: HERO_C[0], 1: HERO_C[1], 2: 0x40a040, 3: 0x8a5a2a, 4: 0xe09030, 5: MON[0][2], 6: MON[2][2]}
TYPES.update({7 + i: hue(i, 17) for i in range(17)})        # page 1 NPCs, one colour each

def scene0():
    s = Scene('青石村', 0, range(7))
    s.actor(0, 32, 112, 3)                                   # 0 hero 0, the leader
    s.actor(1, 112, 64, 0, False)                            # 1 hero 1, placed as an NPC by trigger 0
    vil, eq, it = s.actor(2, 64, 64), s.actor(3, 160, 64), s.actor(4, 208, 64)
    weak, strong = s.actor(5, 112, 160), s.actor(6, 208, 160)
    s.triggers.append(((0,), code(TRUE, [if_(cmp(V(10), EQ, 0), [op(7, 1, 0, 112, 64)]),
                                         if_(cmp(V(12), EQ, 1), [op(10, weak, -100, -100)])])))
    s.triggers.append(((1,), code(cmp(V(14), EQ, 0), [       # starting bag: opcode 60 kind 0 items, 1 equipment
        op(60, 0, 0, 3), op(60, 0, 1, 2), op(60, 0, 2, 1), op(60, 1, 0, 1), op(60, 1, 2, 1), op(60, 1, 3, 1),
        op(26, s.L('村长'), vil, 0, s.L('凌风,村外最近常有妖物出没。|先找到苏月,再一同出村看看吧。')),
        setv(14, 1), op(67, s.L('与苏月会合,出村查看。'), 0)])))
    s.triggers.append(((8,), code(cmp(P(18), EQ, 1), [getpos(LX, LY, 0)]
        + near(64, 64, [op(26, s.L('村长'), vil, 0, s.L('村东的出口通往林间小道,路上小心。'))])
        + near(112, 64, [op(26, s.L('苏月'), 1, 0, s.L('凌风哥,我和你一起去!')), op(68, 1), setv(10, 1)], cmp(V(10), EQ, 0))
        + near(160, 64, [op(26, s.L('铁匠'), eq, 0, s.L('上好的兵器铠甲,看看吧。')), op(65, 1)])
        + near(208, 64, [op(26, s.L('药铺老板'), it, 0, s.L('伤药丹丸,应有尽有。')), op(65, 0)])
        + near(112, 160, [battle(11, 0, 0, s.L('遭遇'), s.L('野狼和青泥怪扑了过来!')),
                          if_(cmp(V(11), EQ, 1), [setv(12, 1), op(10, weak, -100, -100)])], cmp(V(12), EQ, 0))
        + near(208, 160, [battle(13, 1, 1, s.L('遭遇'), s.L('血魔挡住了去路!'))]))))
    s.triggers.append(((3,), code(TRUE, [getpos(LX, LY, 0), if_(cmp(V(LX), GE, 296), [op(25, 1, 40, 112, 3)])])))
    return s

def scene1():
    s = Scene('林间小道', 1, [0, 1] + list(range(7, 24)))
    s.actor(0, 40, 112, 3); s.actor(1, 40, 112, 0, False)
    a = [s.actor(7 + i, 64 + 32 * i, 64) for i in range(9)]       # upper row, actors 2-10
    b = [s.actor(16 + i, 64 + 32 * i, 160) for i in range(8)]     # lower row, actors 11-18
    pop = lambda t: op(27, 25, s.L(t))
    # cut-scene 0: a[0] walks up, stops (popup), walks back; a[1] blinks; marked keyframes fire code
    s.tracks.append([[a[0], (0, 64, 64, 6, -1), (8, 64, 40, 0, 0), (16, 64, 40, 4, 1), (24, 64, 64, 0, -1)],
                     [a[1], (0, 96, 64, 0, -1), (8, 96, 64, 8, -1), (20, 96, 64, 0, -1)]])
    s.codes.append([pop('看,那边有动静!'), setv(20, 1)])
    w = lambda st, then, other=(): if_(cmp(V(23), EQ, st), then, other)
    R = [
        (a[0], [op(24, 1, 0)]),
        (a[1], [pop('这是一段定时提示。')]),
        (a[2], [op(28, 0, s.L('林间小道,古木参天,枝叶遮住了大半个天空。这些字一个一个地出现在框里,写满一页就停下来等你按键。按下任意键后,画面重新绘出,下一页的字接着出现。'))]),  # 72 cells: two pages of 49
        (a[3], [op(46, s.L('很久以前,|这片树林里住着一位隐士。|他留下了一卷书,|至今无人找到。|有人说书藏在古井边,|有人说书埋在老树下,|'
                         '也有人说,|那卷书根本不存在。|村里的老人常讲,|每逢月圆之夜,|林中会亮起一盏灯。|没有人敢走近看看。|也许,|答案就在那盏灯下。'))]),  # 14 lines: scrolls
        (a[4], [yesno(21, s.L('你喜欢这片树林吗?')), if_(cmp(V(21), EQ, 1), [pop('我也喜欢!')], [pop('真可惜。')])]),
        (a[5], [choice(22, s.L('去哪里?'), s.L('东边|西边|哪也不去')),
                if_(cmp(V(22), EQ, 0), [pop('东边是山。')]), if_(cmp(V(22), EQ, 1), [pop('西边是河。')]),
                if_(cmp(V(22), EQ, 2), [pop('那就留下吧。')])]),
        (a[6], [w(0, [op(34, 2), setv(23, 1)], [w(1, [op(35, 2), op(34, 4), setv(23, 2)],
                [w(2, [op(35, 4), op(34, 1), setv(23, 3)], [op(35, 1), setv(23, 0)])])])]),
        (a[7], [op(33, 12)]),
        (a[8], [op(32, 0), op(31, 0)]),
        (b[0], [op(29, b[0], 0, 64, 4, 2, 20, 50, 10, 0)]),
        (b[1], [op(8, b[1], 8), op(30, b[1], 1), op(8, b[1], 0)]),
        (b[2], [op(77, 0), pop('一幅古画。'), ent(78)]),
        (b[3], [if_(cmp(V(24), EQ, 0), [op(40, 2, 0), setv(24, 1), pop('换一首曲子。')],
                    [op(40, 0, 0), setv(24, 0), pop('换回原来的曲子。')])]),
        (b[4], [op(76, 0)]),
        (b[5], [setv(4, 1), setv(5, 1), setv(6, 2), op(67, s.L('帮林中人解决三件麻烦事。'), 0), pop('接下了三个任务,按7键查看。')]),
        (b[6], [trial(25, s.L('后面的冒险需要开通正式版,是否开通?'), 2),
                if_(cmp(V(25), EQ, 1), [pop('已开通,请继续冒险。')], [pop('未开通,只能试玩到这里。')])]),
        (b[7], [ent(50)]),
    ]
    ent8 = [getpos(LX, LY, 0)]
    for actor, then in R:
        ent8 += near(s.actors[actor][2], s.actors[actor][3], then)
    s.triggers.append(((8,), code(cmp(P(18), EQ, 1), ent8)))
    s.triggers.append(((3,), code(TRUE, [getpos(LX, LY, 0), if_(cmp(V(LX), LE, 20), [op(25, 0, 272, 112, 1)])])))
    return s

# ---- maps (/data1.sys): tile sheet 0 ground, 1 path, 2 wall, 3 water; attribute 1 = blocked.
# Walls: top 2 rows (the leader is blocked by its feet point), other edges 1 tile, a gap on rows 4-8.
def tmap(sheet, cols, rows, gap_col, walls, water):
    cells, attr = [], []
    for r in range(rows):
        for c in range(cols):
            t = 2 if (r in (0, 1, rows - 1) or c in (0, cols - 1)) and not (c == gap_col and 4 <= r <= 8) else 0
            t = 1 if t == 0 and 6 <= r <= 7 else t
            t = 2 if (c, r) in walls else 3 if (c, r) in water else t
            cells.append(t); attr.append(1 if t >= 2 else 0)
    return (s8(0) + s32(0x203020) + u8(16) + u8(16) + u8(cols) + u8(rows) + s16(2)
            + s8(2) + utf(sheet) + s8(0) + shorts(cells) + s8(3) + utf('') + s8(0) + bytes(a & 255 for a in attr))

def sq(c0, r0, w, h): return {(c, r) for c in range(c0, c0 + w) for r in range(r0, r0 + h)}

# ---- heroes, monsters (BattleUnit.loadFrom), squads (Squad.load), items/skills (ItemRepo.read)
def unit(name, desc, kind, atk, dfn, spd, dodge, crit, hp, hit, defrate, level, portrait, w, h, skills, skillrate=0):
    """atk..def = damage range, dodge/crit per 10000, hit %, defrate = % damage taken off."""
    return (utf(name) + utf(desc) + s16(kind) + s16(0) + s32(atk) + s32(dfn) + s32(spd) + s32(dodge) + s32(crit)
            + s32(hp) + s16(0) + s16(hit) + s16(defrate) + shorts([0] * 3) + shorts([0] * 7 + [skillrate, 0])
            + s16(level) + u16(0) + utf(portrait) + s16(0) + utf('') + s16(0) + s16(0) + s16(w) + s16(h)
            + s16(len(skills)) + shorts(skills))

def hero(gender, slot, mp, *a): return unit(*a) + s16(gender) + s16(slot) + s32(mp)   # Hero.loadFrom's tail

INTS = ('price sellPrice category gender slot requiredLevel type targetMode targetCount hpCost mpCost rageCost '
        'hpCostPercent mpCostPercent rageCostPercent hpRestore mpRestore rageRestore hpRestorePercent mpRestorePercent '
        'rageRestorePercent buffTurns buffPercent speedBuffPercent stunTurns slowTurns confuseTurns damageBonus '
        'focusTiming hitDelay flashMode fadeMode').split()
BOOLS = 'locked revives escapes endsTurn curesStun curesSlow curesConfuse blankScreen highlightAllies highlightFoes resetPositions'.split()
BONUS = 'maxHp atk maxMp spd def luck'.split()

def item(name, desc, **f):
    f.setdefault('sellPrice', f.get('price', 0) // 2)
    return (utf(name) + utf(desc) + b''.join(s32(f.get(k, 0)) for k in INTS)
            + b''.join(s32(f.get('b_' + k, 0)) for k in BONUS) + b''.join(s8(1 if f.get(k) else 0) for k in BOOLS))

EQUIP = [('铁剑', '寻常铁剑,攻击+6。', dict(slot=0, gender=0, price=100, b_atk=6)),
         ('柳叶刀', '轻巧的短刀,攻击+4。', dict(slot=0, gender=1, price=80, b_atk=4)),
         ('布衣', '粗布衣衫,防御+4。', dict(slot=1, gender=0, price=60, b_def=4)),
         ('罗裙', '丝罗长裙,防御+3,生命+10。', dict(slot=1, gender=1, price=70, b_def=3, b_maxHp=10)),
         ('头巾', '结实的头巾,生命+15。', dict(slot=2, gender=0, price=50, b_maxHp=15)),
         ('发簪', '银发簪,精力+10。', dict(slot=2, gender=1, price=50, b_maxMp=10)),
         ('护身符', '平安符,速度+2。', dict(slot=3, gender=0, price=120, b_spd=2)),
         ('玉佩', '温润玉佩,幸运+300。', dict(slot=3, gender=1, price=120, b_luck=300))]
ITEMS = [('金创药', '恢复一人50点生命。', dict(price=20, hpRestore=50, endsTurn=1)),
         ('清心丹', '恢复一人30点精力。', dict(price=30, mpRestore=30, endsTurn=1)),
         ('回春散', '全队恢复40点生命。', dict(price=60, targetMode=2, hpRestore=40, endsTurn=1)),
         ('烟雾弹', '战斗中使用,烟雾弥漫,全队趁乱逃离战场。', dict(price=40, type=2, escapes=1, endsTurn=1))]
SKILLS = [('鼓舞', '全队三回合攻击提升。', dict(type=1, targetMode=2, mpCost=-10, buffTurns=3, buffPercent=20, hitDelay=2)),
          ('烈焰斩', '火焰剑气,重创一名敌人,伤害比寻常一击高出五成。', dict(type=0, targetMode=3, mpCost=-8, damageBonus=50, hitDelay=2, flashMode=1)),
          ('定身术', '令一名敌人两回合不能行动。', dict(type=0, targetMode=3, mpCost=-10, stunTurns=2, hitDelay=2)),
          ('回春术', '为一名队友恢复60点生命。', dict(type=1, targetMode=0, mpCost=-10, hpRestore=60, hitDelay=2)),
          ('魔焰', '魔火焚烧全体敌人。', dict(type=0, targetMode=5, damageBonus=20, hitDelay=2, fadeMode=1))]

def main():
    os.makedirs(OUT, exist_ok=True)
    UI = 0x33465a
    # UI pieces, sized the way GameUi slices them
    for n, w, h in (('u_1', 8, 8), ('u_4', 16, 8), ('u_5', 10, 23), ('u_6', 8, 3), ('u_62', 8, 3), ('u_7', 6, 6),
                    ('u_8', 6, 6), ('u_9', 8, 3), ('u_10', 3, 8), ('u_102', 3, 8), ('u_11', 20, 20),
                    ('u_22', 40, 16), ('u_29', 8, 8), ('u_35', 16, 16), ('u_36', 40, 8)):
        grid(n + '.png', w, h)
    p = Pic(75, 20); p.box(0, 0, 75, 16, UI); p.save('u_12.png')  # gauge holder: rows 16-19 clear, the gauge (y+17) shows
    grid('u_13.png', 25, 20, 2, 5, (0x7dbac7, UI))           # 5 tabs: left column selected, right normal
    for n, gh in (('u_14', 10), ('u_15', 8), ('u_16', 8)):  # digit fonts: 13 glyphs + wide glyph at x 90
        Pic(112, gh, 0xffffff if n != 'u_14' else 0xff6060).save(n + '.png')
    grid('u_17.png', 20, 14, 2, 1, (0x60a060, 0xa06060))     # soft-key icons: left half, right half
    grid('u_18.png', 20, 12, 1, 2, HERO_C)                   # gender badge: male row, female row
    grid('u_19.png', 30, 12, 1, 6)                           # 6 stat labels
    grid('u_23.png', 20, 10, 1, 2)                           # 2 stat labels
    grid('u_24.png', 16, 16, 25, 1, [hue(i, 25) for i in range(25)])   # icon codes 0-24
    grid('u_25.png', 30, 20, 1, 2, HERO_C)                   # battle badge by gender
    grid('u_27.png', 24, 24, 12, 2, [hue(i, 12) for i in range(12)] + [hue(i, 12, 1) for i in range(12)])
    grid('u_28.png', 24, 24, 17, 2, [hue(i, 17) for i in range(17)] + [hue(i, 17, 1) for i in range(17)])
    grid('u_33.png', 20, 14, colors=(0x40c040,)); grid('u_34.png', 20, 14, colors=(0x606060,))
    Pic(30, 2, 0xe03030).save('u_37.png'); Pic(30, 2, 0x3060e0).save('u_38.png')
    for n, c in (('biaoqing_nan', HERO_C[0]), ('biaoqing_nv', HERO_C[1])): grid(n + '.png', 55, 73, colors=(c,))
    Pic(176, 148, 0x101828).save('logo_1.png')
    grid('logo_3.png', 80, 16, 1, 6, [hue(i, 6) for i in range(6)])  # title labels by tabOrder row
    grid('logo_4.png', 176, 60, 1, 4, (0x182838, 0x1c2c3c, 0x203040, 0x1c2c3c))
    for i in range(1, 5): Pic(176, 125, (0x304830, 0x283828, 0x302838, 0x382828)[i - 1]).save('b_bat%d.png' % i)
    grid('u_cg1.png', 160, 120, colors=(0x705030,))
    grid('u_tut1.png', 120, 80, colors=(0x305070,)); grid('u_tut2.png', 120, 80, colors=(0x507030,))
    # tile sheets: ground, path, wall, water
    for n, g in (('map_5', 0x4a8a3a), ('map_8', 0x5a7a30)):
        p = Pic(64, 16)
        for i, c in enumerate((g, 0xb0a070, 0x707070, 0x3050a0)): p.box(16 * i, 0, 16, 16, c)
        p.save(n + '.png')
    # UI and battle sprites (.spr)
    p = Pic(8, 8); p.box(0, 0, 8, 8, 0xd1d1aa); p.save('loading.png')
    spr('loading', [(0, 0, 8, 8)], [[(0, 0, dx - 4, dy - 4)] for dx, dy in ((0, -10), (10, 0), (0, 10), (-10, 0))], [[0, 1, 2, 3]])
    grid('logo_2.png', 12, 14, 2, 1, (0xe0c040, 0xe0c040))
    spr('logo_2', [(0, 0, 12, 14), (12, 0, 12, 14)], [[(0, 0, -6, 0)], [(0, 0, -8, 0)], [(1, 0, -6, 0)], [(1, 0, -4, 0)]], [[0, 1], [2, 3]])
    grid('status.png', 10, 10, 4, 1, (0xe0e040, 0x4040e0, 0xc040c0, 0xe04040))   # stun, slow, confuse, rally
    spr('status', [(10 * k, 0, 10, 10) for k in range(4)], [[(k % 4, 0, -5, -12 - k // 4)] for k in range(8)], [[k, 4 + k] for k in range(4)])
    grid('hand.png', 10, 8, colors=(0xffffff,))
    spr('hand', [(0, 0, 10, 8)], [[(0, 0, -5, -8)], [(0, 0, -5, -10)]], [[0, 1]])
    grid('role_3.png', 12, 12, colors=(0xffe080,))
    spr('role_3', [(0, 0, 12, 12)], [[(0, 0, -6, -20)], [(0, 0, -6, -21)]], [[0, 1]] * 11)
    p = Pic(120, 60)                                         # command wheel: cross, then lit arms
    arms = ((22, 22), (44, 22), (22, 44), (0, 22), (22, 0))  # centre, right, down, left, up
    for ax, ay in arms: p.box(ax, ay, 16, 16, 0x52929f); p.box(60 + ax, ay, 16, 16, 0xf0e060)
    p.save('ui_battle.png')
    spr('ui_battle', [(0, 0, 60, 60)] + [(60 + ax, ay, 16, 16) for ax, ay in arms],
        [[(0, 0, -30, -30)]] + [[(0, 0, -30, -30), (k, 0, arms[k - 1][0] - 30, arms[k - 1][1] - 30)] for k in range(1, 6)]
        + [[(0, 0, -30, -28)]], [[0], [1, 1], [2, 2], [3, 3], [4, 4], [5, 5], [6, 0]])
    for sid, c in enumerate((0xf0f060, 0xff6020, 0xa0a0ff, 0x60f060, 0xc02020)):    # flash_N per skill id
        p = Pic(72, 36)
        for k, sz in enumerate((12, 24, 36)): p.box(sum((12, 24, 36)[:k]), 0, sz, sz, c)
        p.save('flash_%d.png' % sid)
        spr('flash_%d' % sid, [(0, 0, 12, 12), (12, 0, 24, 24), (36, 0, 36, 36)],
            [[(k, 0, -sz // 2, -16 - sz // 2)] for k, sz in enumerate((12, 24, 36))], [[0, 1, 2, 1]])
    for i, c in enumerate(HERO_C): unit_sheet('hero_%d' % i, c, 20, 30, -1)
    for i, m in enumerate(MON): unit_sheet('mon_%d' % i, m[2], m[3], m[4], 1)
    # map actor sheets (/data3.sys): 64 entries, s16 size before each
    d3 = u16(64)
    for t in range(64):
        e = b''
        if t in TYPES:
            actor_image('a_%d.png' % t, TYPES[t])
            e = utf('/a_%d.png' % t) + s8(0) + frames(*actor_frames(TYPES[t]))
        d3 += s16(len(e)) + e
    write('data3.sys', d3)
    # maps: 0 village 20x16, 1 field 22x14
    maps = [tmap('/map_5.png', 20, 16, 19, sq(3, 12, 2, 2) | sq(14, 1, 2, 2), sq(12, 12, 3, 2)),
            tmap('/map_8.png', 22, 14, 0, sq(2, 11, 2, 2), sq(9, 11, 4, 2))]
    ends = [sum(len(m) for m in maps[:i + 1]) for i in range(len(maps))]
    write('data1.sys', u16(len(maps)) + b''.join(s32(e) for e in ends) + b''.join(maps))
    write('data20.sys', scene0().bytes())
    write('data21.sys', scene1().bytes())
    write('data4.sys', s16(2) + hero(0, 0, 40, '凌风', '村中少年,剑法初成。', 0, 14, 20, 10, 500, 800, 120, 92, 0, 1, 'hero_0', 20, 30, [1, 2])
          + hero(1, 1, 60, '苏月', '医家之女,通晓药理。', 0, 9, 14, 12, 800, 500, 90, 90, 0, 1, 'hero_1', 20, 30, [3, 0]))
    write('data5.sys', s16(len(MON)) + b''.join(unit(n, d, 1, a, df, 10, 200, 200, hp, hit, 60 if lv > 1 else 0, lv,
                                                     'mon_%d' % i, w, h, sk, 30 if sk else 0)
                                                for i, (n, d, c, w, h, a, df, hp, hit, lv, sk) in enumerate(MON)))
    write('data6.sys', s16(2) + s16(50) + s16(2) + shorts([0, 1]) + s16(999) + s16(1) + shorts([2]))  # gold, n, ids
    write('data7.sys', b''.join(s16(len(k)) + b''.join(item(n, d, **f) for n, d, f in k) for k in (EQUIP, ITEMS, SKILLS)))
    mthd = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
    for i, beats in enumerate((4, 4, 8)):                    # silent: tempo, a rest, end of track
        trk = b'\0\xff\x51\x03\x07\xa1\x20' + bytes([0x80 | (beats * 96) >> 7, (beats * 96) & 127]) + b'\xff\x2f\0'
        write('m%d.mid' % i, mthd + b'MTrk' + struct.pack('>I', len(trk)) + trk)

if __name__ == '__main__':
    main()
