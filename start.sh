#!/usr/bin/env bash
# Starts the highscore stand-in on port 8765 (program.jad's Url), then the game in MicroEmulator's
# window (under Xvfb when there is no display), building it first when target/ lacks it. The
# stand-in stops when the window is closed.
set -e
cd "$(dirname "$0")"
[ -f target/program-1.0.jar ] && [ -d target/lib ] || mvn -q -B package -DskipTests
classpath=target/program-1.0.jar:$(echo target/lib/*.jar | tr ' ' ':')
java -cp target/program-1.0.jar HighscoreServer 8765 &
server=$!
trap 'kill $server' EXIT
run=()
[ -n "${DISPLAY:-}" ] || run=(xvfb-run -a -s "-screen 0 800x600x24")
"${run[@]}" java -cp "$classpath" org.microemu.app.Main --propertiesjad program.jad Game
