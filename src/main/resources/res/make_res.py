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
    # the pet detail's evolve and release buttons (UiDraw.drawButton, 40 x 20): normal 6 13, focused 8 14
    icons.update({6: (40, 20, dim), 13: (40, 20, dim), 8: (40, 20, lit), 14: (40, 20, lit)})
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
    # one pet of each other kind, so every bestiary tab (RecruitMenu, a tab per kind) has an entry;
    # none is given or caught on these maps, so they show as undiscovered
    for kind, name in ((1, 'Sproutling'), (2, 'Ripplet'), (3, 'Emberling'), (4, 'Pebbleback')):
        TABLES[0].append([name, kind, 60, 20, 12, 8, 10, 0, 0, 0, [50], [0],
                          'A wild pet not yet seen on these maps.', 1, 82, 0, 0, [0]])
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
    # per group; 4 = trait: a passive flag only), 5 effect (15 damage, 12 drain, 0 heal HP tenths;
    # for talents and traits the flag code, 21 = none, 28 = a hit on the pet puts it in a status;
    # for growth talents also that status: 13 stun (no MP skills), 16 freeze, 17 burn, 18 poison;
    # BattleUnit.applyEnemyEffect), 6 description, 7 status turns, 8 hit chance % (a growth talent:
    # added escape chance, Pet.rollSkillChance), 9 target (0 self, 1 the opponent),
    # 10 MP cost, 11 unused, 12 power (damage: % of attack; heal: tenths of max HP), 13 unused,
    # 14 icon, 15-18 effects, one per entry: 15 animation id, 16 its action, 17 EffectPlayer mode
    # (1 = on the target), 18 the turn tick it starts at. Record 0 is the enemy's basic attack
    # (its effects play for every plain attack). Ids 5, 10, 15, 20, 25 black out the backdrop
    # while they play (isAlignedFrame), so id 5 is the book skill; ids 49-53 are kind specials.
    TABLES[3] = [
        ['Strike', 9, 0, 0, 0, 15, 'A plain attack.', 0, 100, 1, 0, 0, 100, [], 0, [100], [0], [1], [0]],
        ['Calm', 9, 0, 3, 0, 18, 'Talent: a calm nature. Once frail, a hit poisons it for 2 turns.', 2, 0, 0, 0, 0, 0,
         [], 0, [], [], [], []],
        ['Bold', 9, 0, 3, 0, 13, 'Talent: a bold nature. Once frail, a hit stuns it (no MP skills) for 2 turns.', 2, 0,
         0, 0, 0, 0, [], 0, [], [], [], []],
        ['Tackle', 0, 1, 0, 0, 15, 'Hits the enemy. No MP.', 0, 90, 1, 0, 0, 100, [], 0, [100], [0], [1], [0]],
        ['Flame', 0, 1, 0, 0, 15, 'Burns the enemy for more damage. 5 MP.', 0, 100, 1, 5, 0, 160, [], 1,
         [101], [0], [1], [0]],
        ['Thunder', 5, 0, 0, 0, 15, 'A strong bolt. 8 MP.', 0, 100, 1, 8, 0, 220, [], 2, [102], [0], [1], [0]],
        ['Heal', 0, 1, 0, 0, 0, 'Restores 30% of own HP. 4 MP.', 0, 100, 0, 4, 0, 3, [], 3, [103], [0], [1], [0]],
        ['Frail', 0, 8, 4, 0, 28, 'Trait from level 8: a hit puts it in the status its talent names.', 0, 0, 0, 0, 0,
         0, [], 0, [], [], [], []],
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


# ---- maps: tiles_m1.bin, m0/m1/m2.tlmbin, scene0.bin, their actors, art, encounters and scripts ----
# tiles_m1.bin (MultiLayerMap.loadPlainImage: a tag name whose digit after the first 'm' is not 0):
#   int PNG length, int, int, short, then the PNG (one row of 16 x 16 tiles).
# mN.tlmbin (MultiLayerMap.load, whole file): ResourceHeader with one tag (the tile image, value 1),
#   short cols, short rows, byte tileW, byte tileH, byte layer count, per layer byte type 0 and the
#   TileLayer: cols*rows short tiles (bits 12-15 image, 8/9 flips, 0-7 tile), byte cell w, byte cell h,
#   short blockSize, short row count, per row byte 0 (all type 0) or 2 + byte pair count + (type,
#   length) byte pairs. Cell type 1 blocks walking (MapActor.isGroundTile) and path finding.
# scene{id/10}.bin entry id%10 (MapScene.loadMapFile/readEvents/readActorData): short blockW,
#   short blockH (pixels), UTF name, byte, byte, byte map file index; byte pool count, per pool byte
#   animation id (= actor kind), byte count, byte 0; per block a byte count + int zone ids; byte count
#   + int scene-wide actor ids (the hero); per block a byte count + sorted int actor ids; byte count +
#   ActorData records sorted by id. Blocks are keyed by the camera's top-left corner, so each block
#   lists what can be on screen from it. No zone in block 0: the load's last step
#   (GameScene.runLoadStep 6) tests block 0's zones before the hero exists.
# ActorData: int id, short x, short y (pixels, feet), short kind (animation id; < 0: zone); actors:
#   5 bytes (action, visible, trigger 0 none/1 talk/2 touch/3 auto, mirror x, mirror y) and 3
#   (flag, short) tests of story variable 0 (>, ==, <); zones: 4 shorts x0, x1, y0, y1 (relative);
#   then byte speed, flag (+6 extra bytes), byte count + ConditionSets: 9 (flag, short) tests (row 0
#   variable 0, row 1 switches as slot*10+value; columns >, ==, <), byte, byte priority (>= 0, the
#   highest passing set runs), byte count + scripts (int length + script body).

MAP_TILE_SIZE = 16
MAP_TILE_COLOURS = [(70, 150, 70, 255),    # 0 grass
                    (105, 95, 85, 255),    # 1 wall
                    (200, 180, 120, 255),  # 2 sand path
                    (90, 50, 20, 255),     # 3 door
                    (60, 90, 180, 255)]    # 4 water
MAP_TILE_IMAGE = '/tiles_m1.bin'


def map_png_tiles(colours, size):
    """An RGBA PNG of one row of one-colour size x size tiles."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    row = b'\0' + b''.join(bytes(c) * size for c in colours)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size * len(colours), size, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * size)) + chunk(b'IEND', b''))


def map_tlm_bytes(grid, blocking):
    """mN.tlmbin from a list of strings (one char a tile: '.' grass, '#' wall, ',' sand, 'D' door,
    '~' water) and the set of chars whose cells block (cell type 1)."""
    codes = {'.': 0, '#': 1, ',': 2, 'D': 3, '~': 4}
    rows, cols = len(grid), len(grid[0])
    body = struct.pack('>hhbbb', cols, rows, MAP_TILE_SIZE, MAP_TILE_SIZE, 1) + b'\0'
    body += b''.join(struct.pack('>h', codes[ch]) for line in grid for ch in line)
    body += struct.pack('>bbhh', MAP_TILE_SIZE, MAP_TILE_SIZE, cols, rows)
    for line in grid:
        types = [1 if ch in blocking else 0 for ch in line]
        if not any(types):
            body += b'\0'
            continue
        runs = []
        for t in types:
            if runs and runs[-1][0] == t:
                runs[-1][1] += 1
            else:
                runs.append([t, 1])
        body += b'\x02' + struct.pack('>B', len(runs)) + b''.join(struct.pack('>BB', t, n) for t, n in runs)
    return header(len(body), [(MAP_TILE_IMAGE, 1, 0)]) + body


def map_grid(cols, rows, walls=(), tiles=()):
    """A border of walls, plus (char, x0, y0, x1, y1) rectangles (inclusive tile coordinates)."""
    g = [['#' if x in (0, cols - 1) or y in (0, rows - 1) else '.' for x in range(cols)] for y in range(rows)]
    for ch, x0, y0, x1, y1 in list(walls) + list(tiles):
        for y in range(y0, y1 + 1):
            for x in range(x0, x1 + 1):
                g[y][x] = ch
    return [''.join(r) for r in g]


# -- script assembler (ScriptInterpreter). Values: s_lit(n) = byte 0 + int; s_var(i) = 2, 0, short slot.
# Expressions: S_TRUE (-1), s_cmp(a, op, b) (3, value, op byte, value; ops 0 >, 1 <, 2 >=, 3 <=,
# 4 ==, 5 !=). Commands: s_setup(n) (0 0 0: n int slots), s_assign (1 2 2 0: slot = values joined by
# ops 10 +, 11 -, 12 *, 13 /), S_IF (2: byte branch count, per branch int start + int length, then
# each branch: byte op (0 one expression, -1 else), byte 0, expression, int count, commands), s_call
# (4: short code, byte argc; an int argument is 2 + s_lit, a string 1 1 + UTF). An interrupted
# command (call 705, yield) runs again from its start next frame, but only a top-level one: waits are
# top-level S_IFs, and a branch holding side effects must not wait. Call 704 (go on with a common
# script) right after s_setup: an interrupt seeks back to the first frame's offset in the new body.
def s_lit(n):
    return b'\0' + struct.pack('>i', n)


def s_var(i):
    return b'\x02\x00' + struct.pack('>h', i)


S_TRUE = b'\xff'
OP_GT, OP_LT, OP_GE, OP_LE, OP_EQ, OP_NE = range(6)


def s_cmp(a, op, b):
    return b'\x03' + a + struct.pack('>b', op) + b


def s_setup(slots):
    return b'\x00\x00\x00' + struct.pack('>h', slots)


def s_assign(slot, value):
    return b'\x01\x02\x02\x00' + struct.pack('>hb', slot, 1) + value


def s_call(code, *args):
    out = b'\x04' + struct.pack('>hb', code, len(args))
    for a in args:
        out += (b'\x01\x01' + utf(a)) if isinstance(a, str) else (b'\x02' + s_lit(a))
    return out


class S_IF:
    """IF((cond, [commands]), ..., (None, [commands])): the first true branch runs; None is else."""
    def __init__(self, *branches):
        self.branches = branches

    def emit(self, pos):
        head = 2 + 8 * len(self.branches)
        starts, bodies, at = [], [], pos + head
        for cond, cmds in self.branches:
            start = b'\xff\x00' if cond is None else b'\x00\x00' + cond
            start += struct.pack('>i', len(cmds))
            body = start + s_emit_all(cmds, at + len(start))
            starts.append(at)
            bodies.append(body)
            at += len(body)
        return (b'\x02' + struct.pack('>B', len(self.branches))
                + b''.join(struct.pack('>ii', s, len(b)) for s, b in zip(starts, bodies)) + b''.join(bodies))


def s_emit_all(cmds, pos):
    out = b''
    for c in cmds:
        out += c.emit(pos + len(out)) if isinstance(c, S_IF) else c
    return out


def s_script(*cmds):
    """A script body: byte version 1, int top-level command count, the commands (offsets count
    from the version byte)."""
    return b'\x01' + struct.pack('>i', len(cmds)) + s_emit_all(cmds, 5)


# script calls used (code: ScriptScene method, meaning)
SC_SAY = 109          # actor 9 showDialog(who, 'name\uff1atext', mode 4, 0): dialogue box (who -1: scrolling text)
SC_PATH_TO = 107      # actor 7 setActorPosition(actor, tileX, tileY): walk there by path finding
SC_PATH_DONE = 128    # actor 28 isActorReady(actor, slot): slot = 1 once the actor has no path
SC_NO_PANEL = 124     # actor 24 isBusy(slot): slot = 1 while no dialog, popup or choice is open
SC_CONTROL = 139      # actor 39 executeCommand(id, a0..a3): -1 6 1 mount, -1 6 2 dismount
SC_MAP = 204          # system 4 setMapTile(map, tileX, tileY): change map (GameScene.travelTo)
SC_CAMERA_TO = 212    # system 12 centerOnTile(tileX, tileY, 0): the camera pans to centre that tile
SC_CAMERA_BACK = 213  # system 13 restoreState(): the camera follows the hero again
SC_STORY = 218        # system 18 onSceneEvent(0, v): story variable 0 = v; (1, slot*10+v): switch
SC_BATTLE = 219       # system 19 startMenu(monster, -1, -1, stage, 1): scripted battle
SC_CHOICE = 220       # system 20 addChoice(question, first, second)
SC_CHOSEN = 221       # system 21 getCurrentTurn(slot): slot = chosen option (0/1)
SC_MENU = 222         # system 22 onStageEnd(n): GameScene.onMainMenu(n): 0 shop, 1 heal/storage
SC_PET = 223          # system 23 handleItemCode(10 * 1 + level, petType): give a pet
SC_REWARD = 229       # system 29 handleRewardCommand(2, item, n) items; (11, n, 0) n * 100 money
SC_POPUP = 231        # system 31 showMessage(text): popup that closes after 20 frames
SC_YIELD = 705        # control 5: stop here, run this command again next frame
SC_COMMON = 704       # control 4: go on with script.bin entry n

S_YIELD = s_call(SC_YIELD)


def s_wait_panel():
    """Waits while a dialog, popup or choice is open (slot 0)."""
    return S_IF((S_TRUE, [s_call(SC_NO_PANEL, 0), S_IF((s_cmp(s_var(0), OP_EQ, s_lit(0)), [S_YIELD]))]))


def s_wait_path(aid):
    """Waits until actor aid has walked its path (slot 3)."""
    return S_IF((S_TRUE, [s_call(SC_PATH_DONE, aid, 3), S_IF((s_cmp(s_var(3), OP_EQ, s_lit(0)), [S_YIELD]))]))


def s_yield_once():
    """Yields one frame (slot 2 set to 1 before), e.g. after starting a battle: the map scene runs
    scripts only while it is shown, so the rest runs after the battle."""
    return S_IF((s_cmp(s_var(2), OP_EQ, s_lit(1)), [s_assign(2, s_lit(0)), S_YIELD]))


def s_say(speaker, text, portrait=0):
    """A dialogue box (GameScene.showMessageFor): speaker name, the text, closed with fire; the
    portrait is animation BattleRules.getRangeGroup(portrait) (0 below 107), action portrait."""
    return s_call(SC_SAY, portrait, speaker + '\uff1a' + text, 4, 0)


# -- actors and zones
def map_actor(aid, x, y, kind, sets=(), trigger=0, action=0, visible=1, var0=(None, None, None)):
    """An actor at tile (x, y), feet at the tile's centre; var0 gives the actor-level tests."""
    out = struct.pack('>ihhh', aid, x * 16 + 8, y * 16 + 8, kind) + struct.pack('>5b', action, visible, trigger, 0, 0)
    for v in var0:
        out += b'\0' if v is None else b'\x01' + struct.pack('>h', v)
    return out + map_condition_sets(sets)


def map_zone(zid, x0, y0, x1, y1, sets):
    """A zone over tiles x0..x1, y0..y1 (inclusive)."""
    out = struct.pack('>ihhh', zid, x0 * 16, y0 * 16, -1) + struct.pack('>hhhh', 0, (x1 - x0 + 1) * 16, 0, (y1 - y0 + 1) * 16)
    return out + map_condition_sets(sets)


def map_cset(scripts, priority=0, var0=(None, None, None), switch=(None, None, None)):
    """A ConditionSet: tests (var0 >, ==, <) and (switch >, ==, < as slot*10+value)."""
    out = b''
    for row in (var0, switch, (None, None, None)):
        for v in row:
            out += b'\0' if v is None else b'\x01' + struct.pack('>h', v)
    out += struct.pack('>bbb', 0, priority, len(scripts))
    return out + b''.join(struct.pack('>i', len(s)) + s for s in scripts)


def map_condition_sets(sets):
    return b'\0' + b'\0' + struct.pack('>b', len(sets)) + b''.join(sets)   # speed 0, no extra


def map_scene_entry(name, map_index, cols, rows, block_w, block_h, pools, flags, entries):
    """entries: (id, bytes, box (x0, y0, x1, y1) in pixels, is_zone). Per-block lists hold what is
    on screen (plus a margin) for some camera position of the block."""
    w, h = cols * 16, rows * 16
    out = struct.pack('>hh', block_w, block_h) + utf(name) + b'\0\0' + struct.pack('>b', map_index)
    out += struct.pack('>b', len(pools)) + b''.join(struct.pack('>BBB', k, n, 0) for k, n in pools)
    per_block = {False: [], True: []}
    max_x, max_y = max(w - 240 - 1, 0), max(h - 320 - 1, 0)
    for by in range(h // block_h):
        for bx in range(w // block_w):
            cx0, cy0 = bx * block_w, by * block_h
            lists = {False: [], True: []}
            if cx0 <= max_x and cy0 <= max_y:
                vx0, vx1 = cx0 - 24, min(cx0 + block_w - 1, max_x) + 240 + 24
                vy0, vy1 = cy0 - 24, min(cy0 + block_h - 1, max_y) + 320 + 24
                for eid, _, (x0, y0, x1, y1), is_zone in entries:
                    if eid not in flags and x1 > vx0 and x0 < vx1 and y1 > vy0 and y0 < vy1:
                        lists[is_zone].append(eid)
            for k in (False, True):
                per_block[k].append(sorted(lists[k]))
    assert not per_block[True][0], 'no zone may be seen from block 0'
    for ids in per_block[True]:
        out += struct.pack('>b', len(ids)) + b''.join(struct.pack('>i', i) for i in ids)
    out += struct.pack('>b', len(flags)) + b''.join(struct.pack('>i', i) for i in flags)
    for ids in per_block[False]:
        out += struct.pack('>B', len(ids)) + b''.join(struct.pack('>i', i) for i in ids)
    entries = sorted(entries)
    return out + struct.pack('>b', len(entries)) + b''.join(e[1] for e in entries)


def map_actor_box(x, y):
    return (x * 16, y * 16 - 8, x * 16 + 16, y * 16 + 8)


# actor kinds (animation ids): 0 hero (FlyingHero), 1 mount (MapCursor, action 6), 4-7 and 11 NPCs
# (WalkingActor; 4-18 show marker 143 when touched), 19 an invisible auto-trigger actor, 131 the
# roaming monster (RoamingActor). Rect = (left, right, top, bottom) around the feet.
MAP_ANIMATIONS = {0: ((230, 60, 60, 255), (-6, 6, -12, 0)),     # hero: red
                  1: ((150, 100, 50, 255), (-6, 6, -10, 0)),    # mount: brown
                  4: ((240, 220, 80, 255), (-7, 7, -14, 0)),    # elder: yellow
                  5: ((60, 120, 230, 255), (-7, 7, -14, 0)),    # merchant: blue
                  6: ((230, 140, 40, 255), (-7, 7, -14, 0)),    # trainer: orange
                  7: ((40, 200, 200, 255), (-7, 7, -14, 0)),    # guide: cyan
                  8: ((250, 250, 250, 255), (-7, 7, -14, 0)),   # sage: white
                  11: ((200, 200, 200, 255), (-7, 7, -14, 0)),  # sign: grey
                  19: (None, (0, 0, 0, 0)),                     # auto-trigger actor: invisible
                  131: ((160, 60, 200, 255), (-7, 7, -14, 0))}  # monster: purple
MAP_MONSTER = 0          # data.bin table 1 record the roaming monster stands for (encounters)
MAP_TRAINER_MONSTER = 1  # table 1 record of the trainer's scripted battle
MAP_STARTER_PET = 0      # table 0 record the opening script gives (level 5)
MAP_ITEM = 0             # table 2 record the elder gives
MAP_BATTLE_STAGE = 1     # BattleScreen stage of maps 0 and 1 (BattleRules.stageFor gives 1)


def map_common_scripts():
    """script.bin entries these maps use; returns {name: index}."""
    # merchant menu: greeting, choice, then the shop (onMainMenu 0) or the healer (1)
    merchant = s_script(
        s_setup(8),
        s_call(SC_POPUP, 'Merchant: welcome, traveller!'), s_wait_panel(),
        s_call(SC_CHOICE, 'What do you need?', 'Shop', 'Heal / storage'), s_wait_panel(),
        s_call(SC_CHOSEN, 1),
        S_IF((s_cmp(s_var(1), OP_EQ, s_lit(0)), [s_call(SC_MENU, 0)]),
             (None, [s_call(SC_MENU, 1)])))
    SCRIPTS.append(merchant)
    return {'merchant': len(SCRIPTS) - 1}


def map_scenes(common):
    """Returns (m0 grid, m1 grid, scene entry 0, scene entry 1)."""
    # -- map 0: a 40 x 30 village, blocks of 160 x 160 pixels (the camera reaches blocks 0-2).
    # Hero starts at tile (12, 15); the elder is 4 tiles up, the trainer 4 left, the guide 4 down,
    # the merchant at (16, 12); the monster roams a pen (rows 17-18, open to the west at column
    # 24); the door to map 1 is at the east end of row 14-15.
    hero = map_actor(1, 12, 15, 0)
    # opening (auto trigger, only while story variable 0 is 0): starter pet, variable 0 = 1
    auto = map_actor(2, 2, 28, 19, trigger=3, var0=(None, 0, None), sets=[map_cset([s_script(
        s_setup(8),
        s_call(SC_POPUP, 'Welcome! Take this pet for your journey.'),
        s_call(SC_PET, 10 + 5, MAP_STARTER_PET), s_call(SC_STORY, 0, 1), s_wait_panel())], var0=(None, 0, None))])
    # elder (talk): dialogue line, two-option choice; yes: variable 0 = 2, switch 1 = 1, item and
    # 500 money, popup; no: popup. Once variable 0 > 1 the second set (a thank-you popup) runs.
    elder = map_actor(10, 12, 11, 4, trigger=1, sets=[
        map_cset([s_script(
            s_setup(8),
            s_say('Elder', 'Welcome to our village, young tamer.'), s_wait_panel(),
            s_call(SC_CHOICE, 'Will you help us?', 'Yes', 'No'), s_wait_panel(),
            s_call(SC_CHOSEN, 1),
            S_IF((s_cmp(s_var(1), OP_EQ, s_lit(0)),
                  [s_call(SC_STORY, 0, 2), s_call(SC_STORY, 1, 11), s_call(SC_REWARD, 2, MAP_ITEM, 1),
                   s_call(SC_REWARD, 11, 5, 0), s_call(SC_POPUP, 'You got a Herb and 500 coins!')]),
                 (None, [s_call(SC_POPUP, 'Come back when you are ready.')])),
            s_wait_panel())], var0=(None, None, 2)),
        map_cset([s_script(s_setup(8), s_call(SC_POPUP, 'Elder: thank you, tamer. Safe travels!'), s_wait_panel())],
                 priority=1, var0=(1, None, None))])
    # merchant (talk): goes on with the common merchant script (shop, or heal and storage)
    merchant = map_actor(11, 16, 12, 5, trigger=1, sets=[map_cset([s_script(
        s_setup(8), s_call(SC_COMMON, common['merchant']))])])
    # trainer (talk): scripted battle, then (after the battle) a popup and 100 money
    trainer = map_actor(12, 8, 15, 6, trigger=1, sets=[map_cset([s_script(
        s_setup(8), s_call(SC_POPUP, "Trainer: let's battle!"), s_wait_panel(),
        s_assign(2, s_lit(1)), s_call(SC_BATTLE, MAP_TRAINER_MONSTER, -1, -1, MAP_BATTLE_STAGE, 1), s_yield_once(),
        s_call(SC_POPUP, 'Trainer: good fight! Take 100 coins.'), s_call(SC_REWARD, 11, 1, 0), s_wait_panel())])])

    # guide (talk): ride: mount the follower (executeCommand -1 6 1); walk: the guide walks by path
    # finding to (16, 22) (the camera pans there meanwhile) and sets switch 4 = 1, or (with switch 4 = 1)
    # back to (12, 19), switch 4 = 0
    def guide_script(tx, ty, switch):
        return s_script(
            s_setup(8),
            s_call(SC_CHOICE, 'Guide: ride my mount, or walk with me?', 'Ride', 'Walk'), s_wait_panel(),
            s_call(SC_CHOSEN, 1),
            S_IF((s_cmp(s_var(1), OP_EQ, s_lit(0)),
                  [s_call(SC_CONTROL, -1, 6, 1, 0, 0), s_call(SC_POPUP, 'The mount follows you. Key 1: get off.')]),
                 (None, [s_call(SC_CAMERA_TO, tx, ty, 0), s_call(SC_PATH_TO, 13, tx, ty), s_call(SC_STORY, 1, switch)])),
            s_wait_path(13), s_call(SC_CAMERA_BACK), s_wait_panel())
    guide = map_actor(13, 12, 19, 7, trigger=1, sets=[
        map_cset([guide_script(16, 22, 41)], switch=(None, 40, None)),
        map_cset([guide_script(12, 19, 40)], priority=1, switch=(None, 41, None))])
    # ferry post (talk, north of the road at (20, 12)): the first talk adds map 2 to the fast-travel
    # destinations (handleRewardCommand 5) and sets switch 2; each talk opens the destination list
    # (executeCommand 0: GameScene.openDestinationList; choosing map 2 lands at its tile (28, 31))
    def ferry_script(first):
        adds = [s_call(SC_REWARD, 5, 2, 0), s_call(SC_STORY, 1, 21)] if first else []
        return s_script(s_setup(8), *(adds + [s_call(SC_CONTROL, 0, 0, 0, 0, 0)]))
    ferry = map_actor(14, 20, 12, 11, trigger=1, sets=[
        map_cset([ferry_script(True)], switch=(None, 20, None)),
        map_cset([ferry_script(False)], priority=1, switch=(None, 21, None))])
    # sage (talk, at (4, 12), off the roads): a choice: swap a pet (executeCommand 10 kind, type,
    # cancel, done: PetActionPanel mode 4 turns a chosen kind 0 pet into pet record 1; once it closes,
    # call 140 sees GameScene.paused and restarts the sequence at script 2 (cancelled) or 1 (done)),
    # or the trainer level / exchange menu (onMainMenu 3). Call 706 3 jumps past the last script.
    sage = map_actor(15, 4, 12, 8, trigger=1, sets=[map_cset([
        s_script(
            s_setup(8),
            s_call(SC_CHOICE, 'Sage: what do you seek?', 'Swap a pet', 'Trainer rank'), s_wait_panel(),
            s_call(SC_CHOSEN, 1),
            S_IF((s_cmp(s_var(1), OP_EQ, s_lit(0)), [s_call(SC_CONTROL, 10, 0, 1, 2, 1)]),
                 (None, [s_call(SC_MENU, 3), s_call(706, 3)])),
            S_IF((s_cmp(s_var(1), OP_EQ, s_lit(0)),
                  [s_call(140, 3), S_IF((s_cmp(s_var(3), OP_EQ, s_lit(0)), [S_YIELD]))]))),
        s_script(s_setup(8), s_call(SC_POPUP, 'Sage: your pet is now a Leafking!'), s_wait_panel(), s_call(706, 3)),
        s_script(s_setup(8), s_call(SC_POPUP, 'Sage: come back any time.'), s_wait_panel())])])
    monster = map_actor(20, 29, 18, 131)   # RoamingActor: touching the hero starts a wild battle
    door = map_zone(30, 37, 14, 38, 15, [map_cset([s_script(s_setup(8), s_call(SC_MAP, 1, 3, 10))])])
    m0 = map_grid(40, 30, walls=[('#', 24, 16, 34, 16), ('#', 24, 19, 34, 19), ('#', 34, 16, 34, 19),
                                 ('~', 26, 4, 29, 6)],
                  tiles=[(',', 1, 15, 36, 15), (',', 12, 12, 12, 18), ('D', 37, 14, 38, 15)])
    scene0 = map_scene_entry(
        'Village', 0, 40, 30, 160, 160, [(0, 1), (4, 1), (5, 1), (6, 1), (7, 1), (8, 1), (11, 1), (19, 1), (131, 1)], [1, 2],
        [(1, hero, map_actor_box(12, 15), False), (2, auto, map_actor_box(2, 28), False),
         (10, elder, map_actor_box(12, 11), False), (11, merchant, map_actor_box(16, 12), False),
         (12, trainer, map_actor_box(8, 15), False), (13, guide, map_actor_box(12, 19), False),
         (14, ferry, map_actor_box(20, 12), False),
         (15, sage, map_actor_box(4, 12), False),
         (20, monster, (29 * 16 - 56, 18 * 16 - 56, 29 * 16 + 72, 18 * 16 + 72), False),
         (30, door, (37 * 16, 14 * 16, 39 * 16, 16 * 16), True)])

    # -- map 1: a 30 x 20 cave, blocks of 120 x 320 pixels (the camera reaches blocks 0-1). The
    # hero arrives at (3, 10); a sign (touch, once: switch 3) 4 tiles up; the door back to map 0
    # (arriving at (35, 15)) is the whole east strip, columns 27-28.
    hero1 = map_actor(1, 3, 10, 0)
    sign = map_actor(10, 3, 6, 11, trigger=2, sets=[map_cset([s_script(
        s_setup(8), s_call(SC_STORY, 1, 31), s_call(SC_POPUP, 'Sign: the cave of trials. The door east leads back.'),
        s_wait_panel())], switch=(None, 30, None))])
    door1 = map_zone(30, 27, 1, 28, 18, [map_cset([s_script(s_setup(8), s_call(SC_MAP, 0, 35, 15))])])
    m1 = map_grid(30, 20, walls=[('#', 12, 3, 13, 5), ('#', 18, 14, 20, 15)],
                  tiles=[(',', 1, 10, 26, 10), ('D', 27, 1, 28, 18)])
    scene1 = map_scene_entry(
        'Cave', 1, 30, 20, 120, 320, [(0, 1), (11, 1)], [1],
        [(1, hero1, map_actor_box(3, 10), False), (10, sign, map_actor_box(3, 6), False),
         (30, door1, (27 * 16, 1 * 16, 29 * 16, 19 * 16), True)])

    # -- map 2: a 40 x 40 ridge, the fast-travel destination (GameScene.onResult 16 lands at (28, 31)),
    # blocks of 160 x 160 pixels; its door back to map 0 (arriving at (20, 14), below the ferry
    # post) is the strip of rows 37-38, columns 26-30, 6 tiles below the arrival.
    hero2 = map_actor(1, 28, 31, 0)
    door2 = map_zone(30, 26, 37, 30, 38, [map_cset([s_script(s_setup(8), s_call(SC_MAP, 0, 20, 14))])])
    m2 = map_grid(40, 40, walls=[('#', 10, 10, 14, 12)], tiles=[(',', 28, 20, 28, 36), ('D', 26, 37, 30, 38)])
    scene2 = map_scene_entry(
        'Ridge', 2, 40, 40, 160, 160, [(0, 1)], [1],
        [(1, hero2, map_actor_box(28, 31), False), (30, door2, (26 * 16, 37 * 16, 31 * 16, 39 * 16), True)])
    return m0, m1, scene0, scene1, m2, scene2


def write_maps():
    """Writes the maps; call before data.bin, script.bin, spt/sptpng and ani.bin are written."""
    for aid, (colour, rect) in MAP_ANIMATIONS.items():
        if colour is not None:
            SPRITE_ART.setdefault(aid, (16, 16, colour))
        ANIMATION_ART.setdefault(aid, (aid, 16, 2, rect))
    while len(TABLES[4]) < 2:            # encounters (format [4]): map id -> monster ids
        TABLES[4].append([[MAP_MONSTER]])
    m0, m1, scene0, scene1, m2, scene2 = map_scenes(map_common_scripts())
    tiles = map_png_tiles(MAP_TILE_COLOURS, MAP_TILE_SIZE)
    write(MAP_TILE_IMAGE[1:], struct.pack('>iiih', len(tiles), 0, 0, 0) + tiles)
    write('m0.tlmbin', map_tlm_bytes(m0, '#~'))
    write('m1.tlmbin', map_tlm_bytes(m1, '#~'))
    write('m2.tlmbin', map_tlm_bytes(m2, '#~'))
    write('scene0.bin', pack([scene0, scene1, scene2]))


def write(name, data):
    with open(os.path.join(HERE, name), 'wb') as f:
        f.write(data)


def main():
    fill_battle_data()  # data.bin tables 0-3, 5, 6 and the battle/menu art (its own section)
    write_maps()  # m0/m1.tlmbin, tiles_m1.bin, scene0.bin, map art, encounters, common scripts (its own section)
    # logo scene (LogoScene, GameScreen.drawPromo): 0 progress frame, 1 footer, 2 header,
    # 3/4 stars, 5-10 frames, 11/12 marks, 13, 14 promo page
    sizes = [(180, 12), (240, 30), (200, 40), (10, 10), (10, 10)] + [(40, 40)] * 6 + [(20, 20)] * 2 + [(16, 16), (240, 320)]
    write('logoPng.bin', pack([png(w, h, (60, 90, 60, 255)) for w, h in sizes]))
    write('gamelogo.png', png(120, 60, (200, 160, 60, 255)))
    # title (GameScreen.loadLogoImages): 0 backdrop, 1 striped logo (>= 240 wide, 3 slices),
    # 2-5 parts (heights of 3 + 4 - 2 under 180), 6 intro header (its text below it), 7 menu backdrop (drawTitleBar, at -2,-2), 8-10 LogoAnimator
    title = [(240, 320, (20, 30, 60, 255)), (240, 150, (150, 120, 40, 255)), (100, 60, (90, 40, 40, 255)),
             (100, 60, (40, 90, 40, 255)), (200, 60, (40, 40, 120, 255)), (120, 40, (120, 120, 120, 255)),
             (240, 100, (10, 20, 30, 255)), (242, 322, (80, 60, 30, 255)),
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
