#!/usr/bin/env bash
# Starts the app under Robolectric the way the launcher does (flipboard.app.AppStart): builds it,
# then prints the activity it reaches and the texts on screen, and writes target/start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.junit.runner.JUnitCore flipboard.app.AppStart
