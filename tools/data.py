#!/usr/bin/env python3
"""Writes the game's data under src/main/resources: the language files, the MIDI sounds, the
character animations (/sprite/NAME.cif), the event texts, the shared event tables (x3.evt) and the
scenes (/scene/N.dat, in the layout Game.loadScene reads). Run from the project root after
tools/Art.java, whose geometry rows the animations name: python3 tools/data.py
"""
import os
import struct

RES = 'src/main/resources/'


def write(path, data):
    path = RES + path
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(bytes(b & 0xFF for b in data))


def utf(s):
    b = s.encode('utf-8')
    return list(struct.pack('>H', len(b)) + b)


# ---- languages: 72 menu strings and 18 extra strings each, in DataInput's UTF format ----
LANGS = {
    'English': (['NEW GAME', 'CONTINUE', 'SOUND ON', 'SOUND OFF', 'EXIT', 'RESUME', 'MAIN MENU', 'TOTAL SCORE'],
                ['ONWARD!', 'A DOOR OPENS', 'CHAPTER ONE', 'THE OLD KEEP', 'GAME OVER', 'THE END', 'SCORE']),
    'French': (['NOUVELLE PARTIE', 'CONTINUER', 'SON ACTIVÉ', 'SON COUPÉ', 'QUITTER', 'REPRENDRE', 'MENU PRINCIPAL', 'SCORE TOTAL'],
               ['EN AVANT !', "UNE PORTE S'OUVRE", 'CHAPITRE UN', 'LE VIEUX DONJON', 'PARTIE TERMINÉE', 'FIN', 'SCORE']),
    'Italian': (['NUOVA PARTITA', 'CONTINUA', 'AUDIO SÌ', 'AUDIO NO', 'ESCI', 'RIPRENDI', 'MENU PRINCIPALE', 'PUNTEGGIO TOTALE'],
                ['AVANTI!', 'UNA PORTA SI APRE', 'CAPITOLO UNO', 'LA VECCHIA ROCCA', 'PARTITA FINITA', 'FINE', 'PUNTI']),
    'Spanish': (['NUEVA PARTIDA', 'CONTINUAR', 'SONIDO SÍ', 'SONIDO NO', 'SALIR', 'REANUDAR', 'MENÚ PRINCIPAL', 'PUNTUACIÓN TOTAL'],
                ['¡ADELANTE!', 'UNA PUERTA SE ABRE', 'CAPÍTULO UNO', 'LA VIEJA FORTALEZA', 'FIN DEL JUEGO', 'FIN', 'PUNTOS']),
    'German': (['NEUES SPIEL', 'FORTSETZEN', 'TON AN', 'TON AUS', 'BEENDEN', 'WEITER', 'HAUPTMENÜ', 'GESAMTPUNKTZAHL'],
               ['VORWÄRTS!', 'EINE TÜR ÖFFNET SICH', 'KAPITEL EINS', 'DIE ALTE BURG', 'SPIEL VORBEI', 'ENDE', 'PUNKTE']),
    'Czech': (['NOVÁ HRA', 'POKRAČOVAT', 'ZVUK ZAP.', 'ZVUK VYP.', 'KONEC', 'POKRAČOVAT', 'HLAVNÍ MENU', 'CELKOVÉ SKÓRE'],
              ['KUPŘEDU!', 'DVEŘE SE OTEVÍRAJÍ', 'KAPITOLA PRVNÍ', 'STARÝ HRAD', 'KONEC HRY', 'KONEC', 'SKÓRE']),
}
for name, (menu, extra) in LANGS.items():
    data = []
    for i in range(72):
        data += utf(menu[i] if i < len(menu) else '')
    for i in range(18):
        data += utf(extra[i] if i < len(extra) else '')
    write('lang/%s_utf.txt' % name, data)

# ---- event texts: 175 per language; scene 0 shows texts 0 to 4, scene 1 texts 5 and 6 ----
TEXTS = {
    'en': ['BEWARE THE GUARDS. PUSH THE CRATE ONTO THE PLATE.', 'THE RUNES SAY: THE BEAST FEARS LIGHT.',
           'WELCOME, TRAVELLER.$RUSE 5 TO ACT.', 'SOMETHING STIRS IN THE DARK.', 'YOU FIND A GEM.',
           'THE BEAST AWAKES!', 'THE BEAST IS SLAIN.'],
    'fr': ['GARE AUX GARDES. POUSSEZ LA CAISSE SUR LA DALLE.', 'LES RUNES DISENT : LA BÊTE CRAINT LA LUMIÈRE.',
           'BIENVENUE, VOYAGEUR.$RUTILISEZ 5 POUR AGIR.', "QUELQUE CHOSE BOUGE DANS L'OMBRE.", 'VOUS TROUVEZ UNE GEMME.',
           'LA BÊTE SE RÉVEILLE !', 'LA BÊTE EST VAINCUE.'],
    'it': ['ATTENTI ALLE GUARDIE. SPINGI LA CASSA SULLA PIASTRA.', 'LE RUNE DICONO: LA BESTIA TEME LA LUCE.',
           'BENVENUTO, VIAGGIATORE.$RUSA 5 PER AGIRE.', "QUALCOSA SI MUOVE NELL'OMBRA.", 'TROVI UNA GEMMA.',
           'LA BESTIA SI SVEGLIA!', 'LA BESTIA È SCONFITTA.'],
    'es': ['CUIDADO CON LOS GUARDIAS. EMPUJA LA CAJA SOBRE LA PLACA.', 'LAS RUNAS DICEN: LA BESTIA TEME LA LUZ.',
           'BIENVENIDO, VIAJERO.$RUSA 5 PARA ACTUAR.', 'ALGO SE MUEVE EN LA OSCURIDAD.', 'ENCUENTRAS UNA GEMA.',
           '¡LA BESTIA DESPIERTA!', 'LA BESTIA HA CAÍDO.'],
    'de': ['VORSICHT VOR DEN WACHEN. SCHIEB DIE KISTE AUF DIE PLATTE.', 'DIE RUNEN SAGEN: DIE BESTIE FÜRCHTET LICHT.',
           'WILLKOMMEN, REISENDER.$RDRÜCKE 5 ZUM HANDELN.', 'ETWAS REGT SICH IM DUNKEL.', 'DU FINDEST EINEN EDELSTEIN.',
           'DIE BESTIE ERWACHT!', 'DIE BESTIE IST BESIEGT.'],
    'cs': ['POZOR NA STRÁŽE. DOTLAČ BEDNU NA DESKU.', 'RUNY ŘÍKAJÍ: BESTIE SE BOJÍ SVĚTLA.',
           'VÍTEJ, POUTNÍKU.$RPRO AKCI STISKNI 5.', 'VE TMĚ SE NĚCO HÝBE.', 'NACHÁZÍŠ DRAHOKAM.',
           'BESTIE SE PROBOUZÍ!', 'BESTIE JE PORAŽENA.'],
}
for code, texts in TEXTS.items():
    data = []
    for i in range(175):
        data += utf(texts[i] if i < len(texts) else '')
    write('evtxt_%s_utf.txt' % code, data)
# Header: per scene of chapter 0 the first pair index, then the end; pairs (code, text) from byte 4.
text_data = [2, 7, 9, 0] + [0, 0, 1, 1, 2, 2, 3, 3, 4, 4] + [0, 5, 1, 6]
write('evtxt.dat', [len(text_data) >> 8, len(text_data) & 0xFF, 0] + text_data)


# ---- sounds: format 0 MIDI files with a few notes ----
def midi(notes):
    track = []
    for n in notes:
        track += [0, 0x90, n, 96, 48, 0x80, n, 0]
    track += [0, 0xFF, 0x2F, 0]
    return list(b'MThd') + [0, 0, 0, 6, 0, 0, 0, 1, 0, 96] + list(b'MTrk') + list(struct.pack('>I', len(track))) + track


for name, notes in [('M1_Title', [60, 64, 67, 72]), ('M2_Start', [67, 72]), ('M3_End', [72, 67, 60]),
                    ('M4_prologue', [57, 60, 64]), ('gun', [40]), ('attack', [48, 43])]:
    write('snd/%s.mid' % name, midi(notes))


# ---- character animations (.cif) ----
# A part is (x offset, y offset, image set 1 _eff or 2 _ch, geometry row).
def body(pose, facing):
    return (-12, -28, 2, facing * 7 + pose)


def frame(parts, data=()):
    return (list(data), parts)


def cif(anims, blocks):
    """anims: per animation a list of frames; a frame is (data, parts_for_block) where
    parts_for_block(facing) gives the parts of stored block `facing`."""
    out = [len(anims), blocks]
    for frames in anims:
        out.append(len(frames))
        for data, parts in frames:
            out += [len(data)] + data
            for facing in range(blocks):
                ps = parts(facing)
                out += [0, len(ps)]
                for p in ps:
                    out += list(p)
    return out


def pose(p, extra=()):
    return lambda f: [body(p, f)] + list(extra)


def slash(f):
    return [body(5, f), (-30, -22, 1, 0)]


# Player: 0 stand, 1 walk, 2 hurt, 3 attack (frame 2 hits: shape 0, overlay 1, damage 3), 4 push.
PLAYER = [
    [frame(pose(0)), frame(pose(0))],
    [frame(pose(1)), frame(pose(0)), frame(pose(2)), frame(pose(0))],
    [frame(pose(3)), frame(pose(3)), frame(pose(3))],
    [frame(pose(4)), frame(pose(4)), frame(slash, [0, 1, 3, 0, 0, 0]), frame(pose(5))],
    [frame(pose(6)), frame(pose(6)), frame(pose(6))],
]
for name in ['wol', 'night', 'ice', 'cyc', 'mag']:
    write('sprite/%s.cif' % name, cif(PLAYER, 2))


def attack(length, hit_at, data, strike=slash):
    return [frame(strike, data) if i == hit_at else frame(pose(4 if i < hit_at else 0)) for i in range(length)]


# Enemies: 0 stand, 1 walk, 2 flinch, 3 attack (shape 0), 4 wide attack (shape 2), 5 wind-up,
# 6 ranged attack (shape 4), 7 idle. Anim 3 has 8 frames and 6 has 6 for the stage 13 and 14 rules.
ENEMY = [
    [frame(pose(0)), frame(pose(0))],
    [frame(pose(1)), frame(pose(0)), frame(pose(2)), frame(pose(0))],
    [frame(pose(3)), frame(pose(3)), frame(pose(3))],
    attack(8, 3, [0, 1, 2, 0, 0, 0]),
    attack(4, 2, [2, 2, 3, 0, 0, 0]),
    [frame(pose(4)), frame(pose(4)), frame(pose(4))],
    attack(6, 3, [4, 3, 2, 0, 0, 0], lambda f: [body(5, f), (-6, -20, 1, 2)]),
    [frame(pose(0)), frame(pose(0))],
]
for name in ['mar', 'ami', 'sen', 'death', 'pyro', 'sam']:
    write('sprite/%s.cif' % name, cif(ENEMY, 2))


# Boss set: one stored block of 32 animations, 8 per direction row, no mirroring. Anim 3 has 26
# frames, 4 has 13 and 6 has 16 for the frame rules of stages 16 to 18.
def boss_anims(rest, hit, strike_row):
    lengths = [2, 4, 3, 26, 13, 4, 16, 3]
    hits = {3: 19, 4: 6, 6: 9}
    anims = []
    for a in range(8):
        frames = []
        for i in range(lengths[a]):
            row = strike_row if a in hits and i >= hits[a] - 2 else (rest + 2 if a == 2 else rest)
            part = (-28, -44, 2, row) if rest < 3 else (-14, -20, 2, row)
            frames.append(frame(lambda f, p=part: [p], hit if hits.get(a) == i else ()))
        anims.append(frames)
    return anims * 4


write('sprite/jason_right.cif', cif(boss_anims(3, [5, 4, 3, 0, 16, 0], 5), 1))
write('sprite/jason_body.cif', cif(boss_anims(0, [2, 3, 4, 0, 0, 0], 1), 1))
write('sprite/jason_left.cif', cif(boss_anims(3, [5, 4, 3, 0, 16, 0], 4), 1))


# ---- event tables ----
def item(args, flags=0x10, ref_a=None, ref_b=None, look=None, hide=False):
    """An item of an event table: args are (kind, value, p) with p the character (kind 2) or the
    channel (kind 5). Flags: 0x10 passes; ref_a / ref_b are (flag, state) tests."""
    out = []
    f = flags
    if ref_a is not None:
        f |= 0x80 | (8 if ref_a[1] else 0)
    if ref_b is not None:
        f |= 0x40 | (4 if ref_b[1] else 0)
    out.append(f)
    if ref_a is not None:
        out.append(ref_a[0])
    if ref_b is not None:
        out.append(ref_b[0])
    if f & 0x10:
        out.append(0)  # the byte readBlock passes over
    count = len(args)
    if look is not None:
        count |= 0x50 if hide else 0x40
    out.append(count)
    if look is not None:
        out.append(look)
    values = []
    for a in args:
        out.append(a[0])
        if a[0] in (2, 5):
            out.append(a[2])
        values.append(a[1])
    return out, values


def tables(blocks):
    """blocks: list of tables, each a list of items. Returns the stream and the arg values."""
    out = [len(blocks)]
    values = []
    for items in blocks:
        out.append(len(items))
        for stream, vals in items:
            out += stream
            values += vals
    return out, values


# Phases: 0 stepped on, 1 used, 2 used by character p, 3 scene start or rescan, 4 bumped,
# 5 channel, 6 a pushed cell landed on it.
PRIMARY = [
    [item([(4, 0)])],            # 0: crates; bumped, they run the scene's push list
    [item([(0, 0)])],            # 1: boss marks; stepped on, they run the scene's burn list
]
primary_stream, primary_args = tables(PRIMARY)
write('x3.evt', primary_stream)


# ---- commands ----
def cmd_lists(lists):
    out = [len(lists)]
    for cmds in lists:
        out.append(len(cmds))
        for c in cmds:
            out += c
    return out


def pos(x, y):
    """Half-step coordinates (x + y even) to left, top, right, bottom."""
    assert (x + y) % 2 == 0, (x, y)
    return [x // 2, y // 2, 8 * (x % 2), 4 * (y % 2)]


TEXT = lambda code: [0x00, code]
END = [0xC0]


def flag(n, on=True):
    return [0x41 if on else 0x40, n]


def cell(kind, x, y, col=255, frame=0x10, sprite=0, size=(16, 16), direction=0, offset=(9, 13), speed=None, hidden=0):
    return [kind] + pos(x, y) + [col, frame, speed, sprite, size[0], size[1], direction, offset[0], offset[1], hidden]


def scene(name, cols, rows, start, free, walls, cells, counts, units, rigs, blocks, lists, prim_values):
    tiles = [3] * (cols * rows)
    for y in range(rows * 2):
        for x in range(cols * 2):
            if (x + y) % 2 == 0 and free(x, y) and (x, y) not in walls:
                tiles[(y // 2) * cols + x // 2] &= ~(1 if x % 2 else 2)
    out = [len(name)] + list(name.encode()) + [cols, rows] + pos(*start[:2])[:2] + [start[2]] + tiles
    out += list(counts)
    for i, c in enumerate(cells):
        if c[7] is None:
            c[7] = i + 1
        out += c
    out += [len(units)]
    for u in units:
        out += list(u)
    sheet = [(n % 8 * 16, n // 8 * 16, 16, 16) for n in range(11)]
    out += [len(sheet), len(sheet)]
    for s in sheet:
        out += list(s)
    out += [len(rigs)]
    for r in rigs:
        out += r
    stream, values = tables(blocks)
    out += stream + prim_values + values
    out += cmd_lists(lists)
    return out


# Scene 0: the keep. Cells: 0 sign, 1 welcome plate, 2 crate, 3 plate, 4 door, 5 lever, 6 chest,
# 7 exit (a sparkle from the effect sheet), 8 to 10 guards (stages 10, 11, 12; the last sleeps until the lever), 11 altar.
CHEST_RIG = [1, 0, 0, 2, 16, 16] + [1, 0, 4, 0, 0] + [1, 0, 9, 0, 0] + [0, 0, 0, 3] + [0, 0, 0, 3]
s0_cells = [
    cell(1, 14, 26, col=0, sprite=7),
    cell(0, 10, 36, col=1, sprite=5),
    cell(3, 16, 36, col=0, frame=0x90, sprite=0),
    cell(0, 18, 38, col=2, sprite=5),
    cell(6, 24, 44, col=3, sprite=1),
    cell(2, 8, 44, col=4, sprite=2),
    cell(1, 30, 30, col=5, frame=0x11, sprite=0),
    cell(0, 34, 80, col=6, frame=0, sprite=7),
    cell(5, 20, 60, col=7, frame=0, sprite=-1),
    cell(5, 28, 64, col=8, frame=0, sprite=-1),
    cell(5, 12, 70, col=9, frame=0, sprite=-1),
    cell(9, 6, 52, col=10, sprite=8),
]
s0_blocks = [
    [item([(1, 1), (2, 2, 2)])],                                                 # 0 sign
    [item([(0, 3)], flags=0, ref_b=(10, False)), item([(3, 0)], flags=0, ref_b=(9, False))],  # 1 welcome
    [item([(6, 5)], flags=0, ref_b=(11, False))],                                # 2 plate
    [item([], look=1), item([], flags=0, ref_a=(11, True), look=1, hide=True)],  # 3 door
    [item([(1, 6)])],                                                            # 4 lever
    [item([(1, 7)], flags=0, ref_b=(13, False))],                                # 5 chest
    [item([(0, 8)])],                                                            # 6 exit
] + [[item([(5, 9 + i, 8 + i)]), item([(3, 12 + i)], flags=0, ref_a=(20 + i, True), ref_b=(30 + i, False))]
     for i in range(3)] + [                                                      # 7 to 9 guards
    [item([(1, 15)], flags=0, ref_b=(14, False)), item([(1, 16)], flags=0, ref_a=(14, True))],  # 10 altar
]
s0_lists = [
    [[0xB1], [0xA1, 1], [0xF4, 17, 40], [0x90, 10], [0xF0], flag(9), END],        # 0 intro
    [TEXT(0), END],                                                               # 1 sign
    [TEXT(1), END],                                                               # 2 sign, character 2
    [TEXT(2), flag(10), END],                                                     # 3 welcome
    [[0x32], END],                                                                # 4 push
    [flag(11), [0xB0], [0xB3], [0xA0, 6], END],                                   # 5 plate
    [[0x35], [0x25], [0x24, 0], flag(12), [0xD0, 10, 2], TEXT(3), END],          # 6 lever
    [TEXT(4), [0x60, 8], flag(13), [0x37], END],                                  # 7 chest
    [[0xB2], [0x22], [0x80, 1, 10, 40]],                                          # 8 exit to scene 1
] + [[flag(20 + i), END] for i in range(3)] + [                                  # 9 to 11 guard down
    [[0x34, 8 + i], flag(30 + i), END] for i in range(3)] + [                     # 12 to 14 guard gone
    [[0xE0, 0], flag(14), END],                                                   # 15 altar: character 0
    [[0xE0, 1], flag(14, False), END],                                            # 16 altar: character 1
]
# The interior runs from x 2 to 37 and y 6 to 89, with a wall across part of y 50.
s0_walls = {(x, 50) for x in range(20, 34, 2)}
s0 = scene('map_0_0', 20, 48, (10, 30, 0), lambda x, y: 2 <= x <= 37 and 6 <= y <= 89, s0_walls, s0_cells,
           (12, 0, 0), [(10, 1, 8), (11, 2, 9), (12, 0, 10)], [CHEST_RIG], s0_blocks, s0_lists, [4, 0])
write('scene/0.dat', s0)

# Scene 1: the beast's hall. Cells: 0 altar (start list), 1 to 13 marks the beast lays, 14 and 15
# pillars the script moves, 16 the notice, 17 to 19 the beast's right hand, body and left hand.
s1_cells = [cell(9, 20, 70, col=0, sprite=8)]
s1_cells += [cell(0, 2 * i, 4, col=1, frame=0x90, sprite=6, hidden=1) for i in range(1, 14)]  # parked at tile (i, 2)
s1_cells += [cell(9, 8, 60, sprite=8), cell(9, 32, 60, sprite=8), cell(1, 4, 26, col=1, sprite=7),
             cell(5, 12, 34, col=2, frame=0, sprite=-1), cell(5, 20, 24, col=3, frame=0, sprite=-1),
             cell(5, 28, 34, col=4, frame=0, sprite=-1)]
s1_blocks = [
    [item([(3, 0)], flags=0, ref_b=(40, False))],                                                 # 0 start
    [item([(1, 2)])],                                                                               # 1 notice
    [item([(5, 3, 17)])],                                                                           # 2 right hand
    [item([(5, 4, 18)]), item([(3, 5)], flags=0, ref_a=(41, True), ref_b=(42, False))],           # 3 body
    [item([(5, 6, 19)])],                                                                           # 4 left hand
]
s1_lists = [
    [[0x23, 10, 30], [0x21, (3 << 6) | 2], [0x20, 0], [0x26], [0x70, 3], [0x50], [0x53],
     [0xF2, 3, 4, 10], [0xF3, 10, 12], [0xF1, 18], [0x90, 15], [0xF0], TEXT(0),
     [0x30, 18, 7], [0x31, 17, (0 << 6) | 1], [0x33], [0x36, 15, 6 | 0x80, 30], [0xB4, 14, 3, 30],
     [0x31, 15, (2 << 6) | 1], [0xA1, 3], flag(40), END],                                          # 0 start
    [[0x56], END],                                                                                   # 1 burn
    [flag(250), END],                                                                                # 2 notice
    [flag(43), END],                                                                                 # 3 right hand down
    [flag(41), END],                                                                                 # 4 beast down
    [flag(42), TEXT(1), [0xF5]],                                                                     # 5 victory
    [flag(44), END],                                                                                 # 6 left hand down
]
s1 = scene('map_0_1', 20, 48, (20, 80, 3), lambda x, y: 2 <= x <= 37 and 6 <= y <= 89, set(), s1_cells,
           (20, 0, 0), [(16, 1, 17), (17, 1, 18), (18, 1, 19)], [], s1_blocks, s1_lists, [0, 1])
write('scene/1.dat', s1)
