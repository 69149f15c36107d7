#!/bin/sh
# Builds the stand-in for libdpconnect (see dpconnect.c) as <outdir>/libdpconnect.so with gcc.
# Usage: stubs/native/build.sh <outdir>
# JNI headers come from $JAVA_HOME/include, else from the JDK that holds javac.
set -e
if [ $# -ne 1 ]; then
    echo "usage: $0 <outdir>" >&2
    exit 2
fi
OUT="$1"
HERE="$(cd "$(dirname "$0")" && pwd)"
if [ -n "$JAVA_HOME" ] && [ -f "$JAVA_HOME/include/jni.h" ]; then
    JDK="$JAVA_HOME"
else
    JDK="$(dirname "$(dirname "$(readlink -f "$(which javac)")")")"
fi
if [ ! -f "$JDK/include/jni.h" ]; then
    echo "jni.h not found under $JDK/include (set JAVA_HOME to a JDK)" >&2
    exit 1
fi
mkdir -p "$OUT"
gcc -shared -fPIC -O2 -Wall -Wextra -std=c99 -D_POSIX_C_SOURCE=200809L \
    -I"$JDK/include" -I"$JDK/include/linux" \
    -o "$OUT/libdpconnect.so" "$HERE/dpconnect.c"
echo "built $OUT/libdpconnect.so"
