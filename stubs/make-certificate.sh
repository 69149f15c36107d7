#!/bin/sh
# Writes the stand-in certificate (see MakeCertificate.java) for the kiosk server stand-in.
# Usage: stubs/make-certificate.sh [port] [serverKey] [out file]
# Defaults: port 8765 (as stubs/server/run.sh), server key "kiosk-stand-in" (as KioskServer),
# out src/main/resources/com/ralvavan/dp/connection/resources/certificat.aveapp.
set -e
HERE="$(cd "$(dirname "$0")" && pwd)"
PORT="${1:-8765}"
KEY="${2:-kiosk-stand-in}"
OUT="${3:-$HERE/../src/main/resources/com/ralvavan/dp/connection/resources/certificat.aveapp}"
exec java "$HERE/MakeCertificate.java" "$OUT" "$PORT" "$KEY"
