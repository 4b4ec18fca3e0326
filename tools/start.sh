#!/usr/bin/env bash
# The start: builds, then runs the server replacement with the sample seed and the app under
# Robolectric (src/test/java/ols/microsoft/com/shiftr/StartApp.java); prints the first screen's
# texts and writes its screenshot.
# Usage: tools/start.sh [port] [seed file] [screenshot file]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/start-classpath.txt -Dmdep.includeScope=test
java --add-opens java.base/java.io=ALL-UNNAMED -cp "target/test-classes:target/classes:$(cat target/start-classpath.txt)" ols.microsoft.com.shiftr.StartApp \
    "${1:-8080}" "${2:-stubs/server/seed.json}" "${3:-target/start-screen.png}"
