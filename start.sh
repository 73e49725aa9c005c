#!/usr/bin/env bash
# Starts the game in MicroEmulator's window (under Xvfb when there is no display), building it first
# when target/ lacks it.
set -e
cd "$(dirname "$0")"
[ -f target/program-1.0.jar ] && [ -d target/lib ] || mvn -q -B package -DskipTests
classpath=target/program-1.0.jar:$(echo target/lib/*.jar | tr ' ' ':')
run=()
[ -n "${DISPLAY:-}" ] || run=(xvfb-run -a -s "-screen 0 800x600x24")
"${run[@]}" java -cp "$classpath" org.microemu.app.Main --propertiesjad program.jad Game
