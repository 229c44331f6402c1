# Appends a LIST/INFO chunk (title, artist, album, year) to a WAV file and fixes the RIFF size.
# Usage: python3 tools/wav-info.py FILE TITLE ARTIST ALBUM YEAR
import struct, sys
path, tags = sys.argv[1], zip([b"INAM", b"IART", b"IPRD", b"ICRD"], sys.argv[2:6])
info = b"INFO"
for key, value in tags:
    text = value.encode("latin-1") + b"\0"
    info += key + struct.pack("<I", len(text)) + text + (b"\0" if len(text) % 2 else b"")
data = open(path, "rb").read()
data += (b"\0" if len(data) % 2 else b"") + b"LIST" + struct.pack("<I", len(info)) + info
open(path, "wb").write(data[:4] + struct.pack("<I", len(data) - 8) + data[8:])
