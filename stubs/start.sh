#!/usr/bin/env bash
# Starts the host through the browser stand-in, with the SDK stand-in served over HTTP on
# 127.0.0.1 and the monitoring stand-in listening beside it. Build first: mvn -B package -DskipTests
# Then paste the printed load line; each line typed is one request.
set -eu
cd "$(dirname "$0")/.."
jar=$(ls target/szafirhost-*.jar | grep -v original | head -n 1)
sdk_port=${SDK_PORT:-8765}
monitor_port=${MONITOR_PORT:-8766}

python3 -m http.server --bind 127.0.0.1 --directory target/sdk "$sdk_port" >/dev/null 2>&1 &
sdk_server=$!
java -cp "$jar" stubs/SentinelStub.java "$monitor_port" >&2 &
monitor=$!
trap 'kill $sdk_server $monitor 2>/dev/null' EXIT

echo "Paste this to load the SDK stand-in:" >&2
echo "{\"command\":\"load\",\"document_base_url\":\"http://127.0.0.1:$sdk_port/page.html\",\"sdk_location_url\":\"./\",\"versions_file\":\"versions.xml\",\"debug\":true}" >&2
java -cp "$jar" stubs/Browser.java java -Dszafirhost.sentinel.address="http://127.0.0.1:$monitor_port/sdkapi/sentinel" \
  "$@" -jar "$jar"
