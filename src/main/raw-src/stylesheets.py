#!/usr/bin/env python3
"""Builds res/raw/stylesheets.zip (the default story stylesheets that RSSManager unpacks when the
server has none) from raw-src/stylesheets/. Run from src/main:  python3 raw-src/stylesheets.py"""
import os, zipfile

SRC = 'raw-src/stylesheets'
with zipfile.ZipFile('res/raw/stylesheets.zip', 'w', zipfile.ZIP_DEFLATED) as z:
    for name in sorted(os.listdir(SRC)):
        info = zipfile.ZipInfo(name, date_time=(2024, 1, 1, 0, 0, 0))
        info.compress_type = zipfile.ZIP_DEFLATED
        with open(os.path.join(SRC, name), 'rb') as f:
            z.writestr(info, f.read())
