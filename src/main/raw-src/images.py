#!/usr/bin/env python3
"""Writes the placeholder PNGs of res/drawable and res/raw (plain shapes, 5x7 block letters).
Run from src/main:  python3 raw-src/images.py"""
import os, struct, zlib

FONT = {  # 5x7 glyphs, one string of 5 bits per row
    'A': ['01110', '10001', '10001', '11111', '10001', '10001', '10001'],
    'B': ['11110', '10001', '10001', '11110', '10001', '10001', '11110'],
    'C': ['01110', '10001', '10000', '10000', '10000', '10001', '01110'],
    'D': ['11110', '10001', '10001', '10001', '10001', '10001', '11110'],
    'E': ['11111', '10000', '10000', '11110', '10000', '10000', '11111'],
    'F': ['11111', '10000', '10000', '11110', '10000', '10000', '10000'],
    'G': ['01110', '10001', '10000', '10111', '10001', '10001', '01111'],
    'H': ['10001', '10001', '10001', '11111', '10001', '10001', '10001'],
    'I': ['01110', '00100', '00100', '00100', '00100', '00100', '01110'],
    'K': ['10001', '10010', '10100', '11000', '10100', '10010', '10001'],
    'L': ['10000', '10000', '10000', '10000', '10000', '10000', '11111'],
    'M': ['10001', '11011', '10101', '10101', '10001', '10001', '10001'],
    'N': ['10001', '11001', '10101', '10011', '10001', '10001', '10001'],
    'O': ['01110', '10001', '10001', '10001', '10001', '10001', '01110'],
    'P': ['11110', '10001', '10001', '11110', '10000', '10000', '10000'],
    'R': ['11110', '10001', '10001', '11110', '10100', '10010', '10001'],
    'S': ['01111', '10000', '10000', '01110', '00001', '00001', '11110'],
    'T': ['11111', '00100', '00100', '00100', '00100', '00100', '00100'],
    'U': ['10001', '10001', '10001', '10001', '10001', '10001', '01110'],
    'V': ['10001', '10001', '10001', '10001', '10001', '01010', '00100'],
    'W': ['10001', '10001', '10001', '10101', '10101', '10101', '01010'],
    'Y': ['10001', '10001', '01010', '00100', '00100', '00100', '00100'],
    '$': ['00100', '01111', '10100', '01110', '00101', '11110', '00100'],
    '?': ['01110', '10001', '00001', '00010', '00100', '00000', '00100'],
    ' ': ['00000'] * 7,
}


class Image:
    def __init__(self, w, h, bg=(0, 0, 0, 0)):
        self.w, self.h = w, h
        self.px = [[bg for _ in range(w)] for _ in range(h)]

    def put(self, x, y, c):
        if 0 <= x < self.w and 0 <= y < self.h:
            self.px[y][x] = c

    def rect(self, x0, y0, x1, y1, c):
        for y in range(max(0, y0), min(self.h, y1)):
            for x in range(max(0, x0), min(self.w, x1)):
                self.px[y][x] = c

    def frame(self, t, c):
        self.rect(0, 0, self.w, t, c); self.rect(0, self.h - t, self.w, self.h, c)
        self.rect(0, 0, t, self.h, c); self.rect(self.w - t, 0, self.w, self.h, c)

    def disk(self, cx, cy, r, c):
        for y in range(self.h):
            for x in range(self.w):
                if (x + .5 - cx) ** 2 + (y + .5 - cy) ** 2 <= r * r:
                    self.px[y][x] = c

    def poly(self, pts, c):
        for y in range(self.h):
            for x in range(self.w):
                px, py, inside, j = x + .5, y + .5, False, len(pts) - 1
                for i in range(len(pts)):
                    (xi, yi), (xj, yj) = pts[i], pts[j]
                    if (yi > py) != (yj > py) and px < (xj - xi) * (py - yi) / (yj - yi) + xi:
                        inside = not inside
                    j = i
                if inside:
                    self.px[y][x] = c

    def line(self, x0, y0, x1, y1, t, c):
        dx, dy = x1 - x0, y1 - y0
        n = (dx * dx + dy * dy) ** .5 or 1
        ox, oy = -dy / n * t / 2, dx / n * t / 2
        self.poly([(x0 + ox, y0 + oy), (x1 + ox, y1 + oy), (x1 - ox, y1 - oy), (x0 - ox, y0 - oy)], c)

    def text(self, s, c, scale=None, cy=None):
        if scale is None:
            scale = max(1, min((self.w - 4) // (6 * len(s) - 1), (self.h - 4) // 7))
        tw = (6 * len(s) - 1) * scale
        x0 = (self.w - tw) // 2
        y0 = (self.h - 7 * scale) // 2 if cy is None else cy - 7 * scale // 2
        for k, ch in enumerate(s):
            for r, row in enumerate(FONT[ch]):
                for col, bit in enumerate(row):
                    if bit == '1':
                        self.rect(x0 + (6 * k + col) * scale, y0 + r * scale,
                                  x0 + (6 * k + col + 1) * scale, y0 + (r + 1) * scale, c)

    def save(self, path):
        raw = b''.join(b'\0' + bytes(v for p in row for v in p) for row in self.px)
        def chunk(t, d):
            return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
        with open(path, 'wb') as f:
            f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
                    + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


WHITE, BLACK, CLEAR = (255, 255, 255, 255), (0, 0, 0, 255), (0, 0, 0, 0)
NAVY, BLUE, TEAL = (20, 40, 90, 255), (30, 111, 217, 255), (0, 128, 128, 255)
GREEN, RED, ORANGE = (40, 160, 70, 255), (200, 40, 40, 255), (255, 149, 0, 255)
GREY, LGREY, DGREY = (150, 150, 150, 255), (225, 225, 225, 255), (60, 60, 60, 255)
PURPLE, BROWN = (120, 60, 160, 255), (140, 90, 40, 255)

D = 'res/drawable/'
R = 'res/raw/'


def tile(name, bg, label, fg=WHITE, size=48):
    im = Image(size, size, CLEAR)
    im.disk(size / 2, size / 2, size / 2 - 1, bg)
    im.text(label, fg, scale=max(1, min((size - 8) // (6 * len(label) - 1), int(size * .6) // 7)))
    im.save(D + name + '.png')


def glyph(name, bg, draw, size=48, round_bg=True):
    im = Image(size, size, CLEAR)
    if bg:
        if round_bg:
            im.disk(size / 2, size / 2, size / 2 - 1, bg)
        else:
            im.rect(0, 0, size, size, bg)
    draw(im)
    im.save(D + name + '.png')


def play(c):
    return lambda im: im.poly([(17, 12), (37, 24), (17, 36)], c)


def pause(c):
    return lambda im: (im.rect(15, 12, 21, 36, c), im.rect(27, 12, 33, 36, c))


def big(name, w, h, bg, lines, fg):
    im = Image(w, h, bg)
    im.frame(4, fg)
    step = h // (len(lines) + 1)
    for i, s in enumerate(lines):
        im.text(s, fg, scale=min(5, (w - 24) // (6 * len(s) - 1)), cy=step * (i + 1))
    im.save(D + name + '.png')


def main():
    os.makedirs(D, exist_ok=True)
    os.makedirs(R, exist_ok=True)
    # Toolbar and menu icons
    tile('articles', TEAL, 'ART')
    tile('ico_classified', BROWN, 'ADS')
    tile('icon_breakingnews', RED, 'NEWS')
    tile('icon_daily_deals', GREEN, '$')
    tile('icon_pubs', NAVY, 'PUB')
    tile('icon_about', BLUE, '?')
    tile('ic_btn_speak_now', GREEN, 'MIC')
    tile('icon_font_size', DGREY, 'A')
    tile('ic_menu_delete', RED, 'DEL')
    tile('icon_date', BLUE, 'CAL')
    tile('player', PURPLE, 'AUD')
    tile('gfx_gallery', TEAL, 'GAL')
    tile('ic_launcher', NAVY, 'R')
    glyph('gfx_plus_sign', ORANGE, lambda im: (im.rect(21, 10, 27, 38, WHITE), im.rect(10, 21, 38, 27, WHITE)))
    glyph('icon_close', RED, lambda im: (im.line(14, 14, 34, 34, 5, WHITE), im.line(34, 14, 14, 34, 5, WHITE)))
    glyph('ic_menu_tick', GREEN, lambda im: (im.line(12, 25, 21, 34, 5, WHITE), im.line(21, 34, 37, 15, 5, WHITE)))
    glyph('ic_menu_search', DGREY, lambda im: (im.disk(20, 20, 10, WHITE), im.disk(20, 20, 6, DGREY),
                                              im.line(27, 27, 37, 37, 5, WHITE)))
    glyph('icon_go_prev', BLUE, lambda im: im.poly([(32, 12), (14, 24), (32, 36)], WHITE))
    glyph('icon_go_next', BLUE, lambda im: im.poly([(16, 12), (34, 24), (16, 36)], WHITE))
    glyph('icon_page', DGREY, lambda im: (im.rect(14, 9, 34, 39, WHITE),
                                         [im.rect(17, y, 31, y + 2, DGREY) for y in (14, 19, 24, 29)]))
    glyph('icon_pages', DGREY, lambda im: (im.rect(9, 11, 25, 37, WHITE), im.rect(23, 11, 39, 37, LGREY),
                                          im.rect(23, 11, 25, 37, DGREY)))
    glyph('icon_puzzles', ORANGE, lambda im: [im.rect(12 + 9 * i, 12 + 9 * j, 19 + 9 * i, 19 + 9 * j, WHITE)
                                             for i in range(3) for j in range(3)])
    glyph('icon_share', BLUE, lambda im: (im.line(15, 24, 33, 14, 3, WHITE), im.line(15, 24, 33, 34, 3, WHITE),
                                         im.disk(15, 24, 5, WHITE), im.disk(33, 14, 5, WHITE), im.disk(33, 34, 5, WHITE)))
    # Video hot-spot icons: enabled green, disabled grey
    glyph('icon_video_ena', GREEN, play(WHITE))
    glyph('icon_video_dis', GREY, play(LGREY))
    # Media controls: play green, pause orange (media controller and play list rows, notification)
    glyph('ic_main_play', DGREY, play(GREEN))
    glyph('ic_main_pause', DGREY, pause(ORANGE))
    glyph('play', None, play(GREEN))
    glyph('pause', None, pause(ORANGE))
    glyph('nexttrack', None, lambda im: (im.poly([(12, 12), (30, 24), (12, 36)], DGREY), im.rect(31, 12, 36, 36, DGREY)))
    glyph('previoustrack', None, lambda im: (im.poly([(36, 12), (18, 24), (36, 36)], DGREY), im.rect(12, 12, 17, 36, DGREY)))
    glyph('ic_music_note_white', None, lambda im: (im.disk(17, 34, 7, WHITE), im.rect(21, 8, 25, 34, WHITE),
                                                   im.poly([(25, 8), (36, 14), (36, 19), (25, 14)], WHITE)))
    # Navigation drawer: default item icon (list) and item background
    glyph('ic_nav_item', DGREY, lambda im: [im.rect(12, y, 36, y + 4, WHITE) for y in (14, 22, 30)])
    glyph('ic_nav_item_back', LGREY, lambda im: im.rect(0, 46, 48, 48, GREY), round_bg=False)
    glyph('toolbar_background', NAVY, lambda im: None, round_bg=False)
    glyph('icon_empty16', None, lambda im: None, size=16)
    # Gallery dots: off grey, selected blue
    glyph('item_off', GREY, lambda im: None, size=12)
    glyph('item_sel', BLUE, lambda im: None, size=12)
    # Download progress panel: dark, translucent
    glyph('download_indicator_background', (40, 40, 40, 200), lambda im: None, round_bg=False)
    # Hot-spot outline: nine-patch, 2 px blue frame around a transparent centre
    im = Image(10, 10, CLEAR)
    im.rect(1, 1, 9, 9, (30, 111, 217, 60))
    im.rect(1, 1, 9, 3, BLUE); im.rect(1, 7, 9, 9, BLUE); im.rect(1, 1, 3, 9, BLUE); im.rect(7, 1, 9, 9, BLUE)
    im.rect(4, 0, 6, 1, BLACK); im.rect(0, 4, 1, 6, BLACK)
    im.rect(3, 9, 7, 10, BLACK); im.rect(9, 3, 10, 7, BLACK)
    im.save(D + 'hot_spot_border.9.png')
    # Larger pictures
    big('splash', 320, 480, NAVY, ['REPLICA', 'READER'], WHITE)
    big('no_issue_preview', 320, 480, LGREY, ['NO', 'PREVIEW'], DGREY)
    big('no_issues_are_available', 320, 480, LGREY, ['NO ISSUES', 'AVAILABLE'], DGREY)
    big('not_found_260', 260, 260, LGREY, ['NOT', 'FOUND'], DGREY)
    big('image_not_found', 160, 160, LGREY, ['NO', 'IMAGE'], DGREY)
    big('test_wait_please', 160, 160, (255, 244, 214, 255), ['PLEASE', 'WAIT'], BROWN)

    # Puzzle images in res/raw, decoded with BitmapFactory or set as backgrounds
    def key(name, bg, label, w=96, h=64, border=DGREY):
        im = Image(w, h, bg)
        im.frame(3, border)
        if label:
            im.text(label, WHITE if bg != LGREY else DGREY, scale=2 if len(label) > 3 else 3)
        im.save(R + name + '.png')
    key('btn_bkground', LGREY, None)
    key('btn_bkground_dn', ORANGE, None, border=BROWN)
    key('btn_clear', RED, 'CLEAR')
    key('btn_restart', BLUE, 'RESTART')
    key('clear', RED, 'CLR', 64, 64)
    key('lang', TEAL, 'ABC', 64, 64)
    im = Image(64, 64, DGREY); im.frame(3, BLACK)
    im.poly([(12, 32), (26, 18), (26, 46)], WHITE); im.rect(26, 28, 52, 36, WHITE)
    im.save(R + 'backspace.png')
    im = Image(64, 64, GREEN); im.frame(3, DGREY)
    im.line(16, 33, 28, 45, 6, WHITE); im.line(28, 45, 49, 20, 6, WHITE)
    im.save(R + 'check.png')
    def arrows(im, c, m):
        cx, cy = im.w / 2, im.h / 2
        im.rect(int(cx) - 2, m + 8, int(cx) + 2, im.h - m - 8, c); im.rect(m + 8, int(cy) - 2, im.w - m - 8, int(cy) + 2, c)
        im.poly([(cx, m), (cx - 8, m + 10), (cx + 8, m + 10)], c)
        im.poly([(cx, im.h - m), (cx - 8, im.h - m - 10), (cx + 8, im.h - m - 10)], c)
        im.poly([(m, cy), (m + 10, cy - 8), (m + 10, cy + 8)], c)
        im.poly([(im.w - m, cy), (im.w - m - 10, cy - 8), (im.w - m - 10, cy + 8)], c)
    im = Image(64, 64, PURPLE); im.frame(3, DGREY); arrows(im, WHITE, 8)
    im.save(R + 'move_keyboard.png')
    im = Image(128, 128, (30, 111, 217, 90)); im.frame(3, BLUE); arrows(im, NAVY, 10)
    im.save(R + 'move_arrows.png')
    im = Image(320, 480, (255, 252, 235, 255))
    for v in range(0, 320, 16):
        im.rect(v, 0, v + 1, 480, (190, 210, 240, 255))
    for v in range(0, 480, 16):
        im.rect(0, v, 320, v + 1, (190, 210, 240, 255))
    im.rect(40, 0, 42, 480, (230, 120, 120, 255))
    im.save(R + 'bk_copybook.png')
    for name, label in (('x_tbl_across', 'ACROSS'), ('x_tbl_down', 'DOWN')):
        im = Image(160, 32, NAVY)
        im.text(label, WHITE, scale=3)
        im.save(R + name + '.png')


if __name__ == '__main__':
    main()
