#!/usr/bin/env python3
"""Writes <out>/values/public.xml and ids.xml so that aapt gives every resource in src/main/res the id
that the first commit's R.java holds (the code inlines those ids). Run by the Maven build."""
import os
import re
import sys
import xml.etree.ElementTree as ET

root, out = sys.argv[1], sys.argv[2]
ids = {}
cls = None
for line in open(os.path.join(root, 'src/main/java/com/evsanor/thetelegramhomebuyersguide/android/R.java')):
    m = re.search(r'class (\w+)', line)
    if m:
        cls = m.group(1)
    m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+)', line)
    if m and cls != 'styleable':
        ids[(cls, m.group(1))] = int(m.group(2), 16)

found = set()
res = os.path.join(root, 'src/main/res')
for folder in sorted(os.listdir(res)):
    kind = folder.split('-')[0]
    for name in sorted(os.listdir(os.path.join(res, folder))):
        path = os.path.join(res, folder, name)
        if kind != 'values':
            found.add((kind, name.split('.')[0]))
            if kind in ('layout', 'menu'):
                for m in re.finditer(r'@\+id/(\w+)', open(path, encoding='utf-8').read()):
                    found.add(('id', m.group(1)))
            continue
        if name == 'public.xml':
            continue
        for el in ET.parse(path).getroot():
            tag = el.tag
            t = el.get('type') if tag == 'item' else {'string-array': 'array', 'integer-array': 'array',
                                                       'declare-styleable': None}.get(tag, tag)
            if t:
                found.add((t, el.get('name')))
            for attr in el.iter('attr'):
                found.add(('attr', attr.get('name')))

os.makedirs(os.path.join(out, 'values'), exist_ok=True)
# an id can only be pinned where values declare it: declare each id that the layouts make
with open(os.path.join(out, 'values', 'ids.xml'), 'w', encoding='utf-8') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for kind, name in sorted(found):
        if kind == 'id' and (kind, name) in ids:
            f.write('  <item type="id" name="%s"/>\n' % name)
    f.write('</resources>\n')
with open(os.path.join(out, 'values', 'public.xml'), 'w', encoding='utf-8') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for kind, name in sorted(found):
        key = (kind, name.replace('.', '_'))
        if key in ids:
            f.write('  <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name, ids[key]))
    f.write('</resources>\n')
