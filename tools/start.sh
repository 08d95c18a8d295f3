#!/usr/bin/env bash
# Starts the app under Robolectric from its launcher (the manifest's application class and its
# MAIN/LAUNCHER activity, as Android would) and prints what the first screen shows: the texts of
# the visible views, the action bar title, the menu and any dialog. Where Robolectric's native
# graphics have a library for this platform it also writes target/launcher.png.
# Extra arguments go to Maven, e.g. -Drobolectric.graphicsMode=LEGACY (no PNG).
set -euo pipefail
cd "$(dirname "$0")/.."
exec mvn -q test-compile exec:java -Dexec.mainClass=dorberix.anoclite.Start -Dexec.classpathScope=test "$@"
