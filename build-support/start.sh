#!/usr/bin/env bash
# Starts the app: MainActivity in Robolectric against the stub server on 127.0.0.1:PORT
# (started here if none is listening), prints the first screen's texts and, on x86_64 where
# native graphics load, saves target/start-screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
port="${1:-8787}"
graphics=""
[ "$(uname -m)" = "x86_64" ] && graphics="-Drobolectric.graphicsMode=NATIVE"
mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
    -Dstub.port="$port" -Dstart.args="$graphics"
