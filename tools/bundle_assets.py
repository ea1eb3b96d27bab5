#!/usr/bin/env python3
"""Copies src/main/assets to <out> and zips each folder under assets/resources/ into resources/<folder>.zip,
the resource bundles that get-base-urls.xml names (the app unzips them when the server can't be reached).
Run by the Maven build."""
import os
import shutil
import sys

src, out = sys.argv[1], sys.argv[2]
shutil.rmtree(out, ignore_errors=True)
shutil.copytree(src, out)
res = os.path.join(src, 'resources')
for name in sorted(os.listdir(res)):
    if os.path.isdir(os.path.join(res, name)):
        shutil.make_archive(os.path.join(out, 'resources', name), 'zip', os.path.join(res, name))
        shutil.rmtree(os.path.join(out, 'resources', name))
