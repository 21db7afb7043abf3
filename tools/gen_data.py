#!/usr/bin/env python3
"""Writes the game's data files, placeholder images, sprite sheets and silent music into
src/main/resources (big-endian, as DataInputStream reads). Run from the project root:
    python3 tools/gen_data.py src/main/resources
"""
import struct, os, sys
OUT = sys.argv[1] if len(sys.argv) > 1 else 'out'
def w(path, data):
    p = os.path.join(OUT, path.lstrip('/')); os.makedirs(os.path.dirname(p), exist_ok=True)
    open(p, 'wb').write(data); return data

def utf(s):                       # DataOutputStream.writeUTF (BMP only, no U+0000)
    b = s.encode('utf-8'); return struct.pack('>H', len(b)) + b

# ---------------- maps ----------------
def ff(rows, cols, grid, base=0, imgs=(1,), regions=((0,0,0,16,16),(0,16,0,16,16)), layouts=(), decos=()):
    b = b'\0\0' + struct.pack('>h', base) + struct.pack('>h', len(imgs)) + b''.join(struct.pack('>h', i) for i in imgs)
    b += struct.pack('>h', len(regions))
    for r in regions: b += struct.pack('>b', len(r)) + b''.join(struct.pack('>h', v) for v in r)
    b += struct.pack('>h', len(layouts))
    for lay in layouts: b += struct.pack('>hh', 0, len(lay)) + b''.join(struct.pack('>h', v) for v in lay)
    b += struct.pack('>bb', rows, cols) + bytes(grid[r][c] for r in range(rows) for c in range(cols))
    b += struct.pack('>h', len(decos)) + b''.join(struct.pack('>hbb', *d) for d in decos)
    return b
def npcfile(blocked, npcs):
    b = struct.pack('>h', len(blocked)) + b''.join(struct.pack('>bb', r, c) for r, c in blocked)
    return b + struct.pack('>h', len(npcs)) + b''.join(struct.pack('>hbb', t, r, c) for t, r, c in npcs)

R1, C1 = 25, 20
g1 = [[0]*C1 for _ in range(R1)]
wall = [(4, 8), (4, 9), (4, 10)]
for r, c in wall: g1[r][c] = 1
# one decoration: layout 0 draws region 2, a 16x32 part of /mapImg/2.png, on row 3, column 4
w('/map/1.ff', ff(R1, C1, g1, imgs=(1, 2), regions=((0,0,0,16,16),(0,16,0,16,16),(1,0,0,16,32)),
                  layouts=((2, 0, 0),), decos=((0, 3, 4),)))
wall.append((3, 4))
w('/map/1.npc', npcfile(wall, [(0, 1, 1), (1, 7, 6), (2, 7, 10), (3, 11, 6), (4, 22, 10), (5, 16, 15), (9, 14, 4)]))
R2, C2 = 20, 15
w('/map/2.ff', ff(R2, C2, [[0]*C2 for _ in range(R2)]))
w('/map/2.npc', npcfile([], [(6, 5, 7), (7, 19, 7), (8, 10, 3)]))

# ---------------- eventNPC.bin ----------------
# (facing, grpA, png, bsprite, anim, variant, grpB, boxW, boxH, behavior, p0, p1, p2); grpA/grpB = eventGroup (ambiguous byte, write both)
NPCS = {0: (2,1,100,100,2,0,1,0,0,0,-1,-1,-1), 1: (2,1,101,101,2,0,1,0,0,0,-1,-1,-1), 2: (2,1,102,102,2,0,1,0,0,0,-1,-1,-1),
        3: (2,1,103,103,2,0,1,0,0,0,-1,-1,-1), 4: (2,1,104,104,2,0,1,0,0,0,-1,-1,-1), 5: (2,0,105,105,2,0,0,5,5,1,3,9,-1),
        6: (2,1,106,106,2,0,1,0,0,0,-1,-1,-1), 7: (2,1,107,107,2,0,1,0,0,0,-1,-1,-1),
        8: (2,1,108,108,2,0,1,0,0,0,-1,-1,-1), 9: (2,2,109,109,2,0,2,3,3,0,-1,-1,-1)}   # 9 wanders, group 2
STRIDE = 20
b = struct.pack('>hh', max(NPCS) + 1, STRIDE)        # first short ignored (count)
for t in range(max(NPCS) + 1): b += struct.pack('>hbbhhbbbbbbhhh', t, *NPCS[t])
w('/bin/eventNPC.bin', b)

# ---------------- dialog1.bin ----------------
def block(groups):                 # groups: [(id, [[col, col], ...]), ...]
    b = struct.pack('>b', len(groups))
    for gid, rows in groups:
        b += struct.pack('>bb', gid, len(rows))
        for row in rows: b += struct.pack('>b', len(row)) + b''.join(utf(s) for s in row)
    return b
DIALOG = {0: [(0, [['刘备', '天下大乱，我当起兵。'], ['关羽', '大哥，我们走吧。']]), (1, [['刘备', '桃园结义。'], ['张飞', '同年同月同日死！']])],
          1: [(0, [['诸葛亮', '我来帮你。']]), (1, [['获得物品与金钱']]), (2, [['诸葛亮', '去找商人和将军吧。']])],
          2: [(0, [['貂蝉', '欢迎光临。' + '本店出售武器、盔甲、头盔、饰品、药品和魂石，价格公道，童叟无欺。' * 3]]), (1, [['貂蝉', '欢迎再来。']])],
          3: [(0, [['夏侯惇', '来战！']]), (1, [['夏侯惇', '好身手。']])],
          4: [(0, [['张飞', '前面是第二张地图。']])],
          5: None,
          6: [(0, [['董卓', '故事结束了。']])],
          7: None,
          8: [(0, [['貂蝉', '后面的故事需要开启完整剧情。']])]}
def dialogs(group, table):
    blocks = [block(table[k]) if table.get(k) else b'' for k in range(max(table) + 1)]
    ends, acc = [], 0
    for blk in blocks: acc += len(blk); ends.append(acc)
    w('/bin/dialog%d.bin' % group, struct.pack('>h', 4*len(ends)) + b''.join(struct.pack('>i', e) for e in ends) + b''.join(blocks))
dialogs(1, DIALOG)
dialogs(2, {9: [(0, [['孙权', '你撞到我了！'], ['刘备', '失礼了。']])]})   # group 2 starts when the leader walks into the NPC

# ---------------- event1.bin ----------------
SIZES = [15,16,7,9,7,7,7,7,9,12,10,9,17,6,12,10,5,5,11,14,6,17,13,6]
BODY = {0: '>bhbbbhbb', 1: '>bhhbhbb?', 2: '>h', 3: '>bh?', 4: '>h', 5: '>h', 6: '>h', 7: '>h', 8: '>bbh', 9: '>bhhh', 10: '>hhb',
        11: '>?bh', 12: '>hhhhbhb', 13: '>b', 14: '>bhi', 15: '>bi', 16: '>', 17: '>', 18: '>bhbh', 19: '>bhhi', 20: '>?',
        21: '>hhhhbhb', 22: '>hhhh', 23: '>b'}
for t, f in BODY.items(): assert 5 + struct.calcsize(f) == SIZES[t], t
def ev(t, frm, to, *args, chained=False):
    return struct.pack('>h?bb', t, chained, frm, to) + struct.pack(BODY[t], *args)
S1 = (1, 1); ALL = (0, 100)
SCRIPTS = {
 0: [ev(3,0,0, 0,1,False), ev(3,0,0, 0,2,False), ev(5,0,0, 0), ev(6,0,0, 1), ev(8,0,0, 2,4,10), ev(8,0,0, 0,4,10), ev(23,0,0, 1)],
 1: [ev(5,2,100, 2), ev(18,*S1, 1,1,2,2), ev(5,*S1, 0), ev(0,*S1, 0,0,2,0,2,1,0,0), ev(11,*S1, True,1,20),
     ev(12,*S1, 6,6,304,304,0,1,0), ev(21,*S1, 6,8,304,304,0,1,0, chained=True), ev(2,*S1, 1), ev(4,*S1, 1), ev(2,*S1, 2), ev(4,*S1, 2),
     ev(0,*S1, 0,0,3,1,3,2,1,0), ev(3,*S1, 0,1,False), ev(3,*S1, 0,2,False), ev(1,*S1, 1,1,8*C1+6,2,-1,0,0,True),
     ev(20,*S1, False), ev(20,*S1, True), ev(22,*S1, 5,9,-1,-1), ev(19,*S1, 1,0,4,5), ev(15,*S1, 1,500), ev(14,*S1, 1,64,3), ev(14,*S1, 1,53,5), ev(14,*S1, 1,0,1), ev(16,*S1),
     ev(7,*S1, 1), ev(23,*S1, 2)],
 2: [ev(5,*ALL, 0), ev(13,*ALL, 0), ev(5,*ALL, 1)],
 3: [ev(5,*ALL, 0), ev(9,*ALL, 2,3,9,-1), ev(5,*ALL, 1)],
 4: [ev(5,*ALL, 0), ev(10,*ALL, 2, 17*C2+7, 0)],
 6: [ev(5,*ALL, 0), ev(17,*ALL)],
 7: [ev(10,*ALL, 1, 21*C1+10, 0)],
 8: [ev(5,*ALL, 0), ev(23,*ALL, 8)],
}
def events(group, scripts):
    ids = sorted(scripts); n = len(ids); data = [b''.join(scripts[i]) for i in ids]
    b, pos = struct.pack('>h', n), 0
    for k, i in enumerate(ids):
        b += struct.pack('>hii', i, len(data[k]), 10*(n-1-k) + pos)   # offset counts from the end of THIS entry
        pos += len(data[k])
    w('/bin/event%d.bin' % group, b + b''.join(data))
events(1, SCRIPTS)
events(2, {9: [ev(5,*ALL, 0)]})

# ---------------- monster.bin ----------------
MREC = '>hhhhbbihhhhhhhhh9h6h'
def mon(idx, png, bs, atk_id, elem, lvl, hp, mp, stre, con, iatk, idef, agi, crit, gold, exp, skills, drops):
    return struct.pack(MREC, idx, png, bs, atk_id, elem, lvl, hp, mp, stre, con, iatk, idef, agi, crit, gold, exp,
                       *[v for s in skills for v in s], *[v for d in drops for v in d])
# LoadingScene names a monster by its record index in GameData.heroNames: 3 is 曹操, 9 夏侯惇.
# The reader skips to a record by index, so the unused records before them are blank.
M = [bytes(struct.calcsize(MREC))] * 10
M[3] = mon(3, 200,200,0,1,1, 60,20, 12,5,8,5, 8,5, 10,15, [(2,30,1),(0,0,1),(0,0,1)], [(64,50),(-1,0),(-1,0)])
M[9] = mon(9, 201,201,0,2,2, 80,10, 14,6,5,5, 9,5, 12,20, [(0,0,1),(0,0,1),(0,0,1)], [(53,100),(-1,0),(-1,0)])
w('/bin/monster.bin', struct.pack('>hh', len(M), struct.calcsize(MREC)) + b''.join(M))

# ---------------- general.bin ----------------
HREC = '>hhhhhhbihhhhhhhbbbbhhhhhhhhb18h'
def hero(idx, mapspr, batspr, atk_id, lvl, hp, mp, stre, con, iatk, idef, agi, crit, nskills, rows):
    return struct.pack(HREC, idx, mapspr, mapspr, batspr, batspr, atk_id, lvl, hp, mp, stre, con, iatk, idef, agi, crit,
                       0, 0, 0, 0, *([-1]*8), nskills, *[v for r in rows for v in r])
H = [hero(0, 0, 10, 0, 1, 120, 40, 15, 10, 12, 10, 10, 5, 2, [(1,1,1),(2,1,1),(2,5,2),(0,0,1),(0,0,1),(0,0,1)]),
     hero(1, 1, 11, 0, 1, 150, 20, 18, 12,  6,  8,  8, 8, 1, [(2,1,1),(0,0,1),(0,0,1),(0,0,1),(0,0,1),(0,0,1)]),
     hero(2, 2, 12, 0, 1, 170, 15, 20, 14,  5,  6,  7, 9, 1, [(2,1,1),(0,0,1),(0,0,1),(0,0,1),(0,0,1),(0,0,1)])]
w('/bin/general.bin', struct.pack('>hh', len(H), struct.calcsize(HREC)) + b''.join(H))
# ---------------- texts.bin (BaseScreen.initMenu): u8 rows; per row u8 count, then UTF strings ----------------
POPUPS = ['逃跑失败', '法力不足', '目标状态已满', '战斗胜利', '战斗失败', '升级了', '正在存储……', '存储成功', '请选择目标',
          '没有物品', '金钱不足', '确定吗？', '全剧终', '是否修炼该技能？', '修炼成功', '魂石不足', '技能等级已满', '修炼失败']
HELP = []
for title in ['操作说明', '地图', '战斗', '队伍', '商店', '存档']:
    HELP += [title, '方向键移动，确定键选择，', '左软键对话与商城，', '右软键打开菜单，', '0键继续教程。']
TEXTS = [[] for _ in range(12)]
TEXTS[6] = POPUPS
TEXTS[9] = ['三国角色扮演游戏', '版本 1.0']
TEXTS[10] = HELP
TEXTS[11] = ['制作', '策划与程序', '美术', '音乐', '感谢游玩']
w('/bin/texts.bin', bytes([len(TEXTS)]) + b''.join(bytes([len(r)]) + b''.join(utf(x) for x in r) for r in TEXTS))

# ---------------- blank placeholder images (one flat colour per folder) ----------------
import zlib
def png(path, width, height, rgba):
    raw = b''.join(b'\0' + bytes(rgba) * width for _ in range(height))
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data) & 0xffffffff)
    w(path, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
      + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))
SIZES_UI = {'startUI': {0: (240, 30), 1: (240, 30), 2: (120, 17), 3: (94, 90), 4: (96, 105), 10: (27, 15), 11: (21, 22),
                        12: (21, 22), 15: (152, 112), 5: (240, 160), 6: (240, 160), 7: (240, 160), 17: (240, 160)},
            'normalUI': {2: (84, 14), 3: (24, 12), 8: (24, 12), 11: (16, 12)},
            'battel': {1: (145, 29), 2: (28, 28), 3: (30, 12), 4: (100, 14), 5: (100, 14), 6: (100, 14), 7: (100, 14)}}
FOLDERS = [('logo', 2, (120, 40), (40, 40, 80, 255)), ('startUI', 18, (120, 60), (60, 40, 30, 255)),
           ('normalUI', 23, (24, 24), (90, 70, 50, 255)), ('worldUI', 2, (24, 24), (90, 70, 50, 255)),
           ('battel', 8, (24, 24), (200, 200, 200, 255)), ('battelBg', 4, (240, 219), (30, 60, 30, 255)),
           ('head', 17, (48, 48), (150, 120, 90, 255)), ('CG', 13, (240, 160), (20, 20, 40, 255))]
for folder, count, size, colour in FOLDERS:
    for i in range(count):
        png('/%s/%d.png' % (folder, i), *SIZES_UI.get(folder, {}).get(i, size), colour)
png('/head/100.png', 48, 48, (150, 60, 60, 255))
png('/mapImg/1.png', 32, 16, (70, 140, 70, 255))
png('/mapImg/2.png', 16, 32, (40, 90, 40, 255))

# ---------------- sprites: /sprite/<id>.png + .bsprite ----------------
# .bsprite: s16 animation count; per animation s16 frame count; per frame u8 part count;
# per part s16 srcX, srcY, width, height, dx, dy (dx, dy place the part relative to the anchor)
def sprite(sid, width, height, anims, frames, dx, dy, colour):
    png('/sprite/%d.png' % sid, width * frames, height, colour)
    b = struct.pack('>h', anims)
    for _ in range(anims):
        b += struct.pack('>h', frames)
        for f in range(frames): b += struct.pack('>B6h', 1, f * width, 0, width, height, dx, dy)
    w('/sprite/%d.bsprite' % sid, b)
for sid in (0, 1, 2): sprite(sid, 16, 24, 6, 2, -8, -20, (60, 90, 200, 255))       # hero map bodies
for sid in range(100, 110): sprite(sid, 16, 24, 6, 2, -8, -20, (200, 170, 60, 255))  # NPC map bodies
for sid in (10, 11, 12): sprite(sid, 32, 32, 8, 2, -16, -32, (60, 90, 200, 255))    # hero battle bodies
for sid in (200, 201): sprite(sid, 32, 32, 8, 2, -16, -32, (200, 60, 60, 255))      # monster battle bodies
for sid in range(300, 305): sprite(sid, 32, 32, 1, 3, -16, -32, (250, 160, 40, 160))  # effects
sprite(399, 8, 8, 9, 2, -4, -30, (255, 255, 255, 255))                                # talk and emotion markers

# ---------------- music: silent one-track MIDI files /sound/0..11.mid ----------------
track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x83\x60\xff\x2f\x00'
for i in range(12):
    w('/sound/%d.mid' % i, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)
print('ok')
