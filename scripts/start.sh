#!/usr/bin/env bash
# The start command: starts the kiosk server stand-in (stubs/server/run.sh, port 8765, the port the
# certificate names), then runs the app from its launcher under Robolectric
# (src/test/java/com/ralvavan/dp/template/zavereader/StartRunner.java) and prints what each screen
# shows. The device's storage is kept in START_DIR (default target/start): a second run finds the
# comic there and opens it without downloading it again. The open comic is saved as START_DIR/comic.png.
# Usage: scripts/start.sh [maven options, e.g. -o]
set -e
cd "$(dirname "$0")/.."
START_DIR="$(mkdir -p "${START_DIR:-target/start}" && cd "${START_DIR:-target/start}" && pwd)"
PORT=8765

server=
if ! (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null; then
    stubs/server/run.sh $PORT > "$START_DIR/server.log" 2>&1 &
    server=$!
    trap 'rc=$?; kill $server 2>/dev/null; wait $server 2>/dev/null || true; exit $rc' EXIT
    for _ in $(seq 600); do
        grep -q 'Kiosk server stand-in on' "$START_DIR/server.log" 2>/dev/null && break
        kill -0 $server 2>/dev/null || { cat "$START_DIR/server.log"; exit 1; }
        sleep 0.1
    done
    echo "kiosk server stand-in: http://127.0.0.1:$PORT/ (log $START_DIR/server.log)"
else
    echo "kiosk server stand-in: already running on port $PORT"
fi

rm -f "$START_DIR/screens.txt"
status=0
mvn -B -q "$@" test -Dtest=StartRunner -Dsurefire.failIfNoSpecifiedTests=false -Dstart.dir="$START_DIR" \
    > "$START_DIR/mvn.log" 2>&1 || status=$?
if [ -f "$START_DIR/screens.txt" ]; then
    cat "$START_DIR/screens.txt"
fi
if [ $status -ne 0 ]; then
    echo "the run failed (log: $START_DIR/mvn.log)" >&2
    grep -E 'ERROR|FAIL' "$START_DIR/mvn.log" | head -20 >&2
fi
exit $status
