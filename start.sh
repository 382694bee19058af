#!/bin/bash
# Builds Quant Analyzer, prepares its data folder, starts the stand-in of the vendor's servers
# (licences, updates, news) on 127.0.0.1 and starts Quant Analyzer pointed at it.
#   QA_DATA       data folder (default: ./run, made from data on the first start)
#   QA_VENDOR_PORT  port of the stand-in (default 18765)
#   QA_VENDOR_FEED  folder the stand-in serves update/updates.json and news/news.json from (default stubs/vendor-feed)
#   QA_BUILD_DIR  Maven build folder (default ./target)
set -e
cd "$(dirname "$0")"
ROOT=$(pwd)
DATA=${QA_DATA:-$ROOT/run}
PORT=${QA_VENDOR_PORT:-18765}
FEED=${QA_VENDOR_FEED:-$ROOT/stubs/vendor-feed}
BUILD=${QA_BUILD_DIR:-$ROOT/target}

mvn -q -B -DskipTests -DbuildDir="$BUILD" compile dependency:build-classpath -Dmdep.outputFile="$BUILD/classpath.txt"
CP="$BUILD/classes:$(cat "$BUILD/classpath.txt")"

[ -d "$DATA" ] || cp -r data "$DATA"

java -cp "$CP" com.sysarex.vendorserver.VendorServer "$PORT" "$FEED" &
VENDOR_PID=$!
trap 'kill $VENDOR_PID 2>/dev/null' EXIT
for i in $(seq 50); do (echo > /dev/tcp/127.0.0.1/$PORT) 2>/dev/null && break; sleep 0.2; done

cd "$DATA"
# after an update the vendor's updater (stand-in) restarts the program; both inherit this pipe, so it stays
# open, and the vendor server up, until the restarted program ends
java -Dqa.vendorServer=http://127.0.0.1:$PORT -cp "$CP" com.sysarex.qa.QAMainApp "$@" | cat
