#!/usr/bin/env python3
"""Writes every game resource into src/main/resources/.

Usage (from the repository root):  python3 tools/resgen/gen.py

Each area module (boot.py, and later script/map/sprite modules) has a build() that
returns {path relative to src/main/resources: bytes}. Modules run in AREAS order and a
later module replaces files of an earlier one (boot.py only writes placeholder
"script" and "talk" banks until the script module supplies them).
"""
import importlib
import os
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', '..', 'src', 'main', 'resources')

# area modules, in order; a listed module whose file is absent is skipped
AREAS = ['boot', 'script', 'maps', 'sprites']


def main():
    sys.dont_write_bytecode = True
    sys.path.insert(0, HERE)
    files = {}
    for name in AREAS:
        if not os.path.exists(os.path.join(HERE, name + '.py')):
            continue
        files.update(importlib.import_module(name).build())
    out = os.path.normpath(OUT)
    for rel in sorted(files):
        path = os.path.join(out, rel)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'wb') as f:
            f.write(files[rel])
        print('%8d  %s' % (len(files[rel]), rel))


if __name__ == '__main__':
    main()
