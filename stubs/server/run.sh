#!/bin/sh
# Builds and starts the kiosk server stand-in (see KioskServer.java) in the foreground.
# Usage: stubs/server/run.sh [port]   (default: $KIOSK_PORT or 8765; data: $KIOSK_DATA or stubs/server/data)
# Needs a JDK 17 and gson 2.10.1 (from ~/.m2, or set GSON_JAR).
set -e
HERE="$(cd "$(dirname "$0")" && pwd)"
GSON_JAR="${GSON_JAR:-$HOME/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar}"
if [ ! -f "$GSON_JAR" ]; then
    echo "gson jar not found at $GSON_JAR (run mvn once, or set GSON_JAR)" >&2
    exit 1
fi
OUT="${KIOSK_BUILD:-$HERE/target}"
mkdir -p "$OUT"
javac -d "$OUT" -cp "$GSON_JAR" "$HERE/KioskServer.java"
PORT="${1:-${KIOSK_PORT:-8765}}"
exec java -cp "$OUT:$GSON_JAR" -Dkiosk.port="$PORT" -Dkiosk.data="${KIOSK_DATA:-$HERE/data}" KioskServer
