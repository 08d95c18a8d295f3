#!/usr/bin/env bash
# Builds the app and runs all tests from a clean clone: installs what is missing (Debian's aapt and
# android-framework-res through tools/android-prepare.sh; GNU Octave for the Octavus stand-in),
# starts the stand-in servers of stubs/ on this machine, runs the tests against them, stops them.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v octave-cli >/dev/null || ! command -v gnuplot >/dev/null || [ ! -d /usr/share/fonts/opentype/freefont ]; then
  apt-get update -qq >/dev/null
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends octave gnuplot-nox fonts-freefont-otf >/dev/null
fi
OCTAVUS_PORT=${OCTAVUS_PORT:-18780}
CLOUD_PORT=${CLOUD_PORT:-18781}
mkdir -p target/stubs/cloud
java stubs/octavus/OctavusServer.java "$OCTAVUS_PORT" > target/stubs/octavus.log 2>&1 &
octavus_pid=$!
LC_ALL=C.UTF-8 java stubs/cloud/CloudServer.java "$CLOUD_PORT" target/stubs/cloud > target/stubs/cloud.log 2>&1 &
cloud_pid=$!
trap 'kill "$octavus_pid" "$cloud_pid" 2>/dev/null || true' EXIT
for port in "$OCTAVUS_PORT" "$CLOUD_PORT"; do
  for _ in $(seq 1 60); do (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 1; done
done
mvn -B test -Danoclite.testArgs="-Danoclite.server.address=http://127.0.0.1:$OCTAVUS_PORT -Danoclite.server.host=127.0.0.1 -Danoclite.server.port=$OCTAVUS_PORT -Danoclite.dropbox.url=http://127.0.0.1:$CLOUD_PORT -Danoclite.box.url=http://127.0.0.1:$CLOUD_PORT/ -Danoclite.cloud.folder=$PWD/target/stubs/cloud"
