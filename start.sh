#!/bin/bash
# Builds the MIDlet and runs it in MicroEmulator's window, with the stand-in ad and score servers
# of stubs/server on this machine: the MIDlet asks the ad server at its Ad-Server-URL attribute
# (http://localhost:8380/ads) and reaches the score server through the HTTP proxy setting.
set -e
cd "$(dirname "$0")"
PORT=8380
mvn -q package -DskipTests
java -cp target/test-classes StandInServer $PORT stubs/server/ads &
SERVER=$!
trap 'kill $SERVER' EXIT
until (exec 3<>/dev/tcp/localhost/$PORT) 2>/dev/null; do sleep 0.2; done
(cd target && jar xf alien-patrol-1.0.jar META-INF/MANIFEST.MF)
java -Dhttp.proxyHost=localhost -Dhttp.proxyPort=$PORT \
  -cp "$(cat target/emulator.classpath):target/alien-patrol-1.0-nokia.jar" \
  org.microemu.app.Main --appclasspath target/alien-patrol-1.0.jar WRAPPER --propertiesjad target/META-INF/MANIFEST.MF
