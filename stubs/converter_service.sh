#!/bin/sh
# Stands in for converter_service.exe, the Windows VSD/VSDX converter that srv/ExternalConverter
# runs as "converter_service.exe --vsdx SOURCE TARGET" (to VSDX) or "--vsd SOURCE TARGET" (to VSD).
# It converts nothing: the target is written as a copy of the source.
[ $# -eq 3 ] || { echo "usage: $0 --vsdx|--vsd SOURCE TARGET" >&2; exit 2; }
exec cp "$2" "$3"
