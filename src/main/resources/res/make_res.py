#!/usr/bin/env python3
"""Writes the game's data files in this folder (run: python3 make_res.py).

Every file is the plainest working form of what the game's readers expect (all big-endian unless
said): art is blank one-colour PNG placeholders, music is a minimal MIDI file. A pack is an int N,
N int offsets counted from the end of the table, then the data; entry i is [off[i], off[i+1]), so
each pack ends with a closing offset (N = entries + 1).
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def pack(entries):
    offsets, pos = [], 0
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    offsets.append(pos)
    return struct.pack('>i', len(offsets)) + b''.join(struct.pack('>i', o) for o in offsets) + b''.join(entries)


def png(w, h, rgba=(0, 0, 0, 0)):
    """A one-colour RGBA PNG of w x h pixels."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    row = b'\0' + bytes(rgba) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def midi():
    """A valid one-track MIDI file: one short note, then the end of the track."""
    track = bytes([0x00, 0x90, 60, 64, 0x60, 0x80, 60, 0, 0x00, 0xFF, 0x2F, 0x00])
    return b'MThd' + struct.pack('>ihhh', 6, 0, 1, 96) + b'MTrk' + struct.pack('>i', len(track)) + track


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def header(data_size, tags=()):
    """ResourceHeader: int dataSize, int, int, short nTags, then per tag UTF name, int value, int offset."""
    out = struct.pack('>iiih', data_size, 0, 0, len(tags))
    for name, value, offset in tags:
        out += utf(name) + struct.pack('>ii', value, offset)
    return out


def page_text(text, lines_per_page=9, text_y=40, spacing=20):
    """string.bin entry (little-endian): int16 total lines, byte lines per page, byte, byte text y,
    byte line spacing, int16 byte length, UTF-16LE text with \\r\\n line ends."""
    lines = text.split('\n')
    body = '\r\n'.join(lines).encode('utf-16-le')
    return struct.pack('<hbbbbh', len(lines), lines_per_page, 0, text_y, spacing, len(body)) + body


# ---- sprites (spt.bin, sptpng{id/10}.bin) and animations (ani.bin) ----
SPRITES = 160          # SpriteSet.initCache(160)
ANIMATIONS = 150       # App.loadResources stage 7 loads ani.bin 0..149
PARTS = 64             # parts per sprite sheet: 8 x 8 cells
# sprite id -> (cell width, cell height, colour); the rest are transparent 16 x 16 cells
SPRITE_ART = {}


def sprite_entry(sid):
    if sid in CUSTOM_SPRITES:  # battle and menu section
        return custom_sprite_entry(sid)
    cw, ch, _ = SPRITE_ART.get(sid, (16, 16, None))
    out = b'\0' + struct.pack('>h', PARTS)
    for i in range(PARTS):
        out += struct.pack('>hhBB', (i % 8) * cw, (i // 8) * ch, cw, ch)
    out += b'\x01'  # one frame image
    return header(14 + len(out)) + out


def sprite_image(sid):
    if sid in CUSTOM_SPRITES:  # battle and menu section
        return custom_sprite_image(sid)
    cw, ch, colour = SPRITE_ART.get(sid, (16, 16, None))
    data = png(cw * 8, ch * 8, colour or (0, 0, 0, 0))
    return header(14 + len(data)) + data


# animation id -> (sprite id, actions, frames per action, collision rect x, y, w, h)
ANIMATION_ART = {}


def animation_entry(aid):
    if aid in CUSTOM_ANIMATIONS:  # battle and menu section
        return custom_animation_entry(aid)
    sid, actions, frames, rect = ANIMATION_ART.get(aid, (aid, 16, 4, (-8, -16, 16, 16)))
    out = b'\0' + struct.pack('>h', frames)
    for f in range(frames):  # one sequence per frame: one part
        out += b'\x01' + struct.pack('>hbb', f % PARTS, -8, -16)
    out += b'\x01\x00' + struct.pack('>h', actions)  # has rect, no ctrl
    for a in range(actions):
        out += struct.pack('>bbbb', *rect) + struct.pack('>b', frames)
        out += b''.join(struct.pack('>h', f) for f in range(frames))
    out += struct.pack('>hhhh', rect[0], rect[1], rect[2], rect[3]) + b'\0'
    return header(14 + len(out), [('spt/%d.png' % sid, 0, 0)]) + out


# ---- data.bin (Database.init(7)): per table short recordCount, then per record short id and the
# fields of Database.formats (DbRecord codes: 0 byte, 1 short, 2 int, 3 UTF, 4 byte count + shorts)
FORMATS = [[3, 0, 1, 1, 1, 1, 1, 0, 0, 0, 4, 4, 3, 0, 1, 0, 0, 4],
           [3, 0, 0, 2, 1, 1, 1, 1, 1, 4, 1, 4, 4, 1, 0, 0],
           [3, 3, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0],
           [3, 0, 0, 0, 0, 0, 3, 0, 0, 0, 1, 0, 1, 4, 0, 4, 4, 4, 4],
           [4],
           [3, 3],
           [0, 0, 4]]
# table -> list of records (field values in format order); ids are the list positions
TABLES = [[], [], [], [], [], [], []]


def default_record(table, rid):
    return [('%d-%d' % (table, rid)) if code == 3 else [] if code == 4 else 0 for code in FORMATS[table]]


def table_bytes(table):
    out = struct.pack('>h', len(TABLES[table]))
    for rid, values in enumerate(TABLES[table]):
        out += struct.pack('>h', rid)
        for code, v in zip(FORMATS[table], values):
            if code == 0:
                out += struct.pack('>b', v)
            elif code == 1:
                out += struct.pack('>h', v)
            elif code == 2:
                out += struct.pack('>i', v)
            elif code == 3:
                out += utf(v)
            else:
                out += struct.pack('>b', len(v)) + b''.join(struct.pack('>h', x) for x in v)
    return out


# ==== Battle and menu data: data.bin tables 0-3, 5, 6; battle units, effects and UI sprites ====
# Kept apart from the map section (which owns data.bin table 4 and the map, scene and script
# files). Ids taken here, to keep free elsewhere: animations 80-83 (battle units), 100-103 (skill
# effects) and 71, 112, 128, 141, 143 (effects the code names); the sprites of the same ids (each of
# these animations draws the sprite of its own id); the UI sprites 120, 121, 129, 130, 132, 133,
# 140, 144, 145, 146, 148 (App.loadResources stage 2, UiDraw, BattleScreen, EvolveScreen).
# fill_battle_data() fills it all in; main() calls it first.

CUSTOM_SPRITES = {}     # sprite id -> ([(x, y, w, h) per part], PNG of the sheet)
CUSTOM_ANIMATIONS = {}  # animation id -> (sprite id, part width, part height)


def png_rects(w, h, rects):
    """An RGBA PNG of w x h pixels, transparent but for rects [(x, y, w, h, rgba or None)]."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    buf = bytearray(w * h * 4)
    for x0, y0, rw, rh, rgba in rects:
        if rgba:
            for y in range(y0, y0 + rh):
                buf[(y * w + x0) * 4:(y * w + x0 + rw) * 4] = bytes(rgba) * rw
    raw = b''.join(b'\0' + bytes(buf[y * w * 4:(y + 1) * w * 4]) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def sheet(parts):
    """parts: [(w, h, rgba or None)] per part. Parts alike share one region of the sheet; the
    regions are stacked top to bottom. Returns (part rects, PNG)."""
    regions, y = {}, 0
    for key in parts:
        if key not in regions:
            regions[key] = y
            y += key[1]
    width = max(w for w, _, _ in parts)
    rects = [(0, regions[key], key[0], key[1]) for key in parts]
    return rects, png_rects(width, y, [(0, ry, w, h, c) for (w, h, c), ry in regions.items()])


def custom_sprite_entry(sid):
    rects = CUSTOM_SPRITES[sid][0]
    out = b'\0' + struct.pack('>h', len(rects))
    for x, y, w, h in rects:
        out += struct.pack('>hhBB', x, y, w, h)
    out += b'\x01'  # one frame image
    return header(14 + len(out)) + out


def custom_sprite_image(sid):
    data = CUSTOM_SPRITES[sid][1]
    return header(14 + len(data)) + data


def custom_animation_entry(aid):
    """16 actions of 4 frames each, every frame the sprite's part 0 with its bottom centre on the
    unit's position (battle units stand at BattleRules.slotPositions, effects at their targets)."""
    sid, w, h = CUSTOM_ANIMATIONS[aid]
    actions, frames, rect = 16, 4, (-(w // 2), -h, w, h)
    out = b'\0' + struct.pack('>h', 1) + b'\x01' + struct.pack('>hbb', 0, rect[0], rect[1])
    out += b'\x01\x00' + struct.pack('>h', actions)  # has rect, no ctrl
    for a in range(actions):
        out += struct.pack('>bbbbb', rect[0], rect[1], rect[2], rect[3], frames) + struct.pack('>h', 0) * frames
    out += struct.pack('>hhhh', *rect) + b'\0'
    return header(14 + len(out), [('spt/%d.png' % sid, 0, 0)]) + out


def unit_art(aid, w, h, rgba):
    """A battle unit or effect animation aid drawing sprite aid: one w x h block of colour rgba
    (None: transparent). Every action (0 stand, 1 attack, 2 cast, 3 hurt, BattleRules.
    animationTable) and every frame shows it; 64 parts so any part index the code asks is there."""
    CUSTOM_SPRITES[aid] = sheet([(w, h, rgba)] * 64)
    CUSTOM_ANIMATIONS[aid] = (aid, w, h)


def ui_sprite(sid, count, special=None):
    """A UI sprite of count parts, 16 x 16 and transparent unless special {part: (w, h, rgba)}."""
    special = special or {}
    CUSTOM_SPRITES[sid] = sheet([special.get(i, (16, 16, None)) for i in range(count)])


def fill_battle_data():
    # -- battle units (ani id = sprite id; pet table col 14 / monster table col 13 name them) --
    unit_art(80, 32, 32, (60, 200, 80, 255))    # pet 0, green
    unit_art(81, 36, 36, (240, 220, 60, 255))   # pet 1 (pet 0 evolved), yellow
    unit_art(82, 32, 32, (220, 50, 50, 255))    # monster 0, red
    unit_art(83, 40, 40, (230, 80, 200, 255))   # monster 1, magenta
    # -- effects (EffectPlayer: SpriteAnimation.get(id), action = its value & 0xffff) --
    unit_art(100, 16, 16, (255, 255, 255, 255))  # skill 0 / 3 hit
    unit_art(101, 24, 24, (255, 140, 30, 255))   # skill 4 Flame
    unit_art(102, 24, 24, (140, 200, 255, 255))  # skill 5 Thunder
    unit_art(103, 24, 24, (150, 255, 150, 255))  # skill 6 Heal
    unit_art(128, 12, 12, (255, 255, 255, 255))  # capture charm flying to the enemy (BattleUnit.startCast)
    unit_art(71, 16, 16, None)    # heal-item wait: BattleUnit.applyItemEffect takes its action 0 length
    unit_art(112, 16, 16, None)   # actions 1, 2, 3: turn start, heal, skill end (BattleScreen, BattleUnit)
    unit_art(141, 16, 16, None)   # unit death (BattleUnit.startDeath)
    unit_art(143, 16, 16, None)   # LocationTable.animation
    # -- UI sprites: part counts cover the highest part the code draws; transparent unless the
    # screen can't be read without them --
    ui_sprite(120, 128)  # UiDraw.listFont: item icons (item col 11), list marks
    # UiDraw.iconFont: parts up to 123. Visible: the battle command cells (MenuCursor ->
    # drawUnitGrid, 5 cells 46 px apart in the 29 px header band at y 245): normal 0 2 4 9 11 grey,
    # selected 1 3 5 10 12 yellow; the pause menu's two group icons (PauseMenu.drawItems, 40 px
    # apart): normal 31 29 grey, selected 32 30 yellow.
    dim, lit = (150, 160, 180, 255), (255, 220, 60, 255)
    icons = {}
    for p in (0, 2, 4, 9, 11):
        icons[p] = (36, 20, dim)
    for p in (1, 3, 5, 10, 12):
        icons[p] = (36, 20, lit)
    icons.update({31: (30, 16, dim), 29: (30, 16, dim), 32: (30, 16, lit), 30: (30, 16, lit)})
    ui_sprite(121, 128, icons)
    ui_sprite(129, 64)   # UiDraw.frameFont
    ui_sprite(130, 64)   # UiDraw.tinyFont
    # UiDraw.numberFont: 0-29 three sets of digits (damage 0, 10, 20), 30 "miss"; 0-4 also the
    # element badges BattleScreen draws by the pet's kind
    ui_sprite(132, 64, dict([(i, (8, 10, None)) for i in range(30)] + [(30, (24, 10, None))]))
    ui_sprite(133, 64)   # UiDraw.statFont (drawTopPanel): 0-4 ornaments, 5 the tiled band
    ui_sprite(140, 64)   # BattleScreen.fontImage (battle intro): 0, 1 title halves, 2 curtain edge, 3 corner
    ui_sprite(144, 64, {0: (240, 100, None)})  # EvolveScreen banner: the pet stands at its bottom (y 85)
    ui_sprite(145, 64)   # UiDraw.labelFont (drawBottomPanel): 0-6 ornaments, 7 the tiled band
    ui_sprite(146, 64)   # UiDraw.emblemFont
    ui_sprite(148, 64, {0: (20, 20, (80, 200, 90, 255))})  # loading bar tile (UiDraw.drawProgress)

    # -- table 0, pets (Pet.initFromRecord; EvolveScreen, RecruitMenu): 0 name, 1 kind 0-4 (stat
    # formulas, talent group, bestiary tab, battle type), 2-6 base HP, MP, attack, defence, speed
    # (level-1 stats = base + a small roll), 7 can evolve (> 0; EvolveScreen "evolveStones"),
    # 8 unused, 9 level needed to evolve, 10 evolution material item ids ([50] = none), 11 their
    # counts, 12 description, 13 tier 1-5 (stat formulas), 14 animation id (battle, panels),
    # 15 icon, 16 image index in its sprite (0), 17 map ids where it is caught (RecruitMenu).
    # Evolving turns record n into record n + 1 (PetCenter.evolvePet).
    TABLES[0] = [
        ['Leafling', 0, 60, 20, 12, 8, 10, 1, 0, 2, [7, 8], [1, 1],
         'A small green pet. At level 2 it evolves with a Fire Stone and a Moon Stone.', 1, 80, 0, 0, [1]],
        ['Leafking', 0, 90, 30, 18, 12, 14, 0, 0, 0, [50], [0],
         'The evolved Leafling: stronger in every way.', 2, 81, 0, 0, [2]],
    ]
    # -- table 1, monsters (CombatActor.load, BattleScreen rewards): 0 name, 1 level (the level a
    # caught one joins at), 2 type 0-4, 3 HP, 4 speed, 5 attack, 6 defence, 7 rage (turn order,
    # higher acts first), 8 exp, 9 drop item ids (each 1 in 10, at most two; 50 = none), 10 money,
    # 11 skill ids (0 = basic attack, 100 flee, 101/102 use item 0), 12 their weights in tenths,
    # 13 animation id, 14 pet record id it becomes when caught (also marked seen), 15 image index.
    TABLES[1] = [
        ['Red Slime', 1, 0, 40, 8, 10, 5, 8, 60, [0, 5], 20, [0], [10], 82, 0, 0],
        ['Wild Imp', 2, 1, 70, 10, 14, 8, 12, 110, [1, 7, 8], 40, [0], [10], 83, 1, 0],
    ]
    # -- table 2, items (PetCenter bag, ItemUsePanel, PetActionPanel, BattleUnit, shop lists):
    # 0 name, 1 description, 2 bag tab 0-2 (0 heal/battle items: the battle item list; 1 misc;
    # 2 skill books), 3 battle target (0 own pet, 1 the enemy), 4 kind (0 heal HP/MP, 2 revive,
    # 3 capture, 5 chest, 6 repel, 7 evolution material, 8 skill book, 9 friendship food, 10 junk,
    # 29 chest key), 5 capture chance %, 6 unused, 7 HP in tenths of max, 8 MP in tenths of max,
    # 9 shop buy price (0 = not sold), 10 sell price, 11 icon, 12 skill id a book teaches.
    # ItemUsePanel fixes the key at id 13 and the chest at id 48; both give a random item 0-46.
    heal, misc, book = 0, 1, 2
    items = [
        ['Herb', 'Restores 30% of HP.', heal, 0, 0, 0, 0, 3, 0, 20, 10, 0, 0],
        ['Spirit Water', 'Restores 30% of MP.', heal, 0, 0, 0, 0, 0, 3, 30, 15, 1, 0],
        ['Elixir', 'Restores half of HP and MP.', heal, 0, 0, 0, 0, 5, 5, 80, 40, 2, 0],
        ['Revive Pill', 'Brings a fallen pet back with half its HP.', heal, 0, 2, 0, 0, 5, 0, 100, 50, 3, 0],
        ['Capture Charm', 'Use in battle on a wild monster: 60% to catch it.', heal, 1, 3, 60, 0, 0, 0, 50, 25, 4, 0],
        ['Pet Treat', 'Raises a pet\'s friendship by 2.', misc, 0, 9, 0, 0, 0, 0, 15, 5, 5, 0],
        ['Repel Incense', 'No wild monsters for a while.', misc, 0, 6, 0, 0, 0, 0, 40, 20, 6, 0],
        ['Fire Stone', 'Evolution material.', misc, 0, 7, 0, 0, 0, 0, 60, 30, 7, 0],
        ['Moon Stone', 'Evolution material.', misc, 0, 7, 0, 0, 0, 0, 60, 30, 8, 0],
        ['Book: Thunder', 'Teaches Thunder to any pet.', book, 0, 8, 0, 0, 0, 0, 200, 100, 9, 5],
    ]
    while len(items) < 49:
        n = len(items)
        if n == 13:
            items.append(['Chest Key', 'Opens a Treasure Chest.', misc, 0, 29, 0, 0, 0, 0, 30, 10, 10, 0])
        elif n == 48:
            items.append(['Treasure Chest', 'Open it with a Chest Key.', misc, 0, 5, 0, 0, 0, 0, 50, 20, 11, 0])
        else:
            items.append(['Trinket %d' % n, 'Worth a few coins at the shop.', misc, 0, 10, 0, 0, 0, 0, 0, 5, 12, 0])
    TABLES[2] = items
    # -- table 3, skills (Pet.refreshSkills, BattleUnit.loadSkill/applySkillEffect, BattleScene,
    # CombatActor, SelectionPanel): 0 name, 1 pet kind that learns it by level (5 = any kind, by
    # book only; 9 = no pet), 2 level it is learnt at, 3 type (3 = talent: a passive flag, one of
    # them is each pet's growth skill; other = usable), 4 talent group = pet kind (type 3 only; two
    # per group), 5 effect (15 damage, 12 drain, 0 heal HP tenths; for talents the flag code, 21 =
    # none), 6 description, 7 status turns, 8 hit chance %, 9 target (0 self, 1 the opponent),
    # 10 MP cost, 11 unused, 12 power (damage: % of attack; heal: tenths of max HP), 13 unused,
    # 14 icon, 15-18 effects, one per entry: 15 animation id, 16 its action, 17 EffectPlayer mode
    # (1 = on the target), 18 the turn tick it starts at. Record 0 is the enemy's basic attack
    # (its effects play for every plain attack). Ids 5, 10, 15, 20, 25 black out the backdrop
    # while they play (isAlignedFrame), so id 5 is the book skill; ids 49-53 are kind specials.
    TABLES[3] = [
        ['Strike', 9, 0, 0, 0, 15, 'A plain attack.', 0, 100, 1, 0, 0, 100, [], 0, [100], [0], [1], [0]],
        ['Calm', 9, 0, 3, 0, 21, 'Talent: a calm nature.', 0, 0, 0, 0, 0, 0, [], 0, [], [], [], []],
        ['Bold', 9, 0, 3, 0, 21, 'Talent: a bold nature.', 0, 0, 0, 0, 0, 0, [], 0, [], [], [], []],
        ['Tackle', 0, 1, 0, 0, 15, 'Hits the enemy. No MP.', 0, 90, 1, 0, 0, 100, [], 0, [100], [0], [1], [0]],
        ['Flame', 0, 1, 0, 0, 15, 'Burns the enemy for more damage. 5 MP.', 0, 100, 1, 5, 0, 160, [], 1,
         [101], [0], [1], [0]],
        ['Thunder', 5, 0, 0, 0, 15, 'A strong bolt. 8 MP.', 0, 100, 1, 8, 0, 220, [], 2, [102], [0], [1], [0]],
        ['Heal', 0, 1, 0, 0, 0, 'Restores 30% of own HP. 4 MP.', 0, 100, 0, 4, 0, 3, [], 3, [103], [0], [1], [0]],
    ]
    # -- table 5 (PetCenter.flags: only its record count is read): 0 name, 1 text
    TABLES[5] = [['Flag %d' % i, ''] for i in range(10)]
    # -- table 6, evolutions (EvolveScreen.tryEvolve): 0 total count of materials the pet needs
    # (table 0 col 11 summed), 1 pet kind, 2 monster ids fought in the evolution battle
    TABLES[6] = [[2, 0, [1]]]


# ---- script.bin: pack of common scripts. Body: byte version 1, int command count, commands.
SCRIPTS = []


def script_body(commands=b'', count=0):
    return b'\x01' + struct.pack('>i', count) + commands


def write(name, data):
    with open(os.path.join(HERE, name), 'wb') as f:
        f.write(data)


def main():
    fill_battle_data()  # data.bin tables 0-3, 5, 6 and the battle/menu art (its own section)
    # logo scene (LogoScene, GameScreen.drawPromo): 0 progress frame, 1 footer, 2 header,
    # 3/4 stars, 5-10 frames, 11/12 marks, 13, 14 promo page
    sizes = [(180, 12), (240, 30), (200, 40), (10, 10), (10, 10)] + [(40, 40)] * 6 + [(20, 20)] * 2 + [(16, 16), (240, 320)]
    write('logoPng.bin', pack([png(w, h, (60, 90, 60, 255)) for w, h in sizes]))
    write('gamelogo.png', png(120, 60, (200, 160, 60, 255)))
    # title (GameScreen.loadLogoImages): 0 backdrop, 1 striped logo (>= 240 wide, 3 slices),
    # 2-5 parts (heights of 3 + 4 - 2 under 180), 6 intro backdrop, 7 title bar, 8-10 LogoAnimator
    title = [(240, 320, (20, 30, 60, 255)), (240, 150, (150, 120, 40, 255)), (100, 60, (90, 40, 40, 255)),
             (100, 60, (40, 90, 40, 255)), (200, 60, (40, 40, 120, 255)), (120, 40, (120, 120, 120, 255)),
             (240, 320, (10, 20, 30, 255)), (240, 30, (80, 60, 30, 255)),
             (60, 60, (0, 0, 0, 0)), (60, 60, (0, 0, 0, 0)), (60, 60, (0, 0, 0, 0))]
    write('gamelogo.bin', pack([png(w, h, c) for w, h, c in title]))
    write('image.bin', pack([png(240, 40, (40, 30, 20, 255)) for _ in range(4)]))
    help_text = '\n'.join(['Help', '', 'Arrow keys: walk, move the cursor.', 'Fire or left soft key: talk, choose.',
                           'Right soft key: back.', 'Pause menu: left soft key on the map.', '',
                           'Pets fight for you in battle.', 'Choose a skill, an item, or switch pets.',
                           'Weak wild monsters can be caught.', 'Save from the pause menu.', '',
                           'Heal your pets at the healer.', 'Buy items at the shop.'])
    about_text = '\n'.join(['About', '', 'A role-playing game with pets', 'for MIDP 2.0 phones, 240 x 320.', '',
                            'Data files in this build are', 'plain placeholders.', '', 'Page 2', '', 'Thanks for playing.'])
    write('string.bin', pack([page_text(help_text), page_text(about_text)]))
    for name in ['0.mid', '1.mid', '2.mid', '3.mid', 'sound1.mid']:
        write(name, midi())

    write('spt.bin', pack([sprite_entry(i) for i in range(SPRITES)]))
    for group in range((SPRITES + 9) // 10):
        write('sptpng%d.bin' % group, pack([sprite_image(i) for i in range(group * 10, group * 10 + 10)]))
    write('data.bin', pack([table_bytes(t) for t in range(7)]))
    write('script.bin', pack(SCRIPTS or [script_body()]))
    write('ani.bin', pack([animation_entry(i) for i in range(ANIMATIONS)]))


if __name__ == '__main__':
    main()
