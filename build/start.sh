#!/usr/bin/env bash
# Start command: the stub cloud service (stubs/) on 127.0.0.1 with the library folder given, and the
# frame app's MainActivity under Robolectric (its host here) pointed at it. Commands come from
# standard input (see stubs/com/jallador/stub/FrameConsole.kt); an APK given is published as the
# frame's update. Usage: build/start.sh <folder> [port] [apk]
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
library=$(cd "${1:?usage: build/start.sh <folder of .jpg and .mp4 files> [port] [apk]}" && pwd)
apk=${3:+$(realpath "$3")}
cd "$root"
mvn -q -B test-compile
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Dframe.library="$library" -Dframe.port="${2:-0}" -Dframe.apk="$apk" \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
  org.junit.runner.JUnitCore com.jallador.stub.FrameConsole
