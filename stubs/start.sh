#!/usr/bin/env bash
# Starts what the cache filler's runs and tests talk to, on this machine:
# - the real Solr 4.10.4 (fetched from Maven Central through stubs/solr-pom.xml) on localhost:8983,
#   on a copy of the Solr home stubs/solr/, with the sample index stubs/sample/index.xml;
# - the viewer stand-in (stubs/java/de/galletix/stubs/ViewerStandIn.java) on localhost:8082, on a
#   copy of the sample media stubs/sample/media/ and the records MS137_AJ95_150_6 (141 pages) and
#   2920 (30 pages) made here from one sample image.
# Everything lives in run/, outside the tracked files. Does nothing when both already answer.
# Stop both with: bash stubs/stop.sh
set -euo pipefail
cd "$(dirname "$0")/.."
RUN="$PWD/run"
SOLR=http://localhost:8983/solr/collection1
VIEWER=http://localhost:8082/viewer

up() { curl -sf -o /dev/null "$1"; }
wait_for() {
	for _ in $(seq 1 "$2"); do
		if up "$1"; then return 0; fi
		sleep 1
	done
	echo "$3 did not start; see its log in run/" >&2
	exit 1
}

if up "$SOLR/admin/ping" && up "$VIEWER/ppnresolver?id=PPN0001"; then
	echo "Solr and the viewer stand-in are already running. Stop both with: bash stubs/stop.sh"
	exit 0
fi
bash stubs/stop.sh > /dev/null
mkdir -p "$RUN"

echo "Fetching Solr 4.10.4 with Maven..."
mvn -q -B -Dstyle.color=never -f stubs/solr-pom.xml dependency:copy-dependencies -DexcludeTransitive=true -DoutputDirectory="$RUN/solr-lib"
rm -rf "$RUN/solr"
cp -r stubs/solr "$RUN/solr"
nohup java -Dsolr.solr.home="$RUN/solr" -cp "$RUN/solr-lib/*" org.eclipse.jetty.runner.Runner --port 8983 --path /solr \
	"$RUN/solr-lib/solr-4.10.4.war" > "$RUN/solr.log" 2>&1 < /dev/null &
echo $! > "$RUN/solr.pid"
wait_for "$SOLR/admin/ping" 180 Solr
curl -sf -o /dev/null -H 'Content-Type: text/xml' --data-binary @stubs/sample/index.xml "$SOLR/update?commit=true"

rm -rf "$RUN/media" "$RUN/cache" "$RUN/pdf"
cp -r stubs/sample/media "$RUN/media"
for record in MS137_AJ95_150_6:141 2920:30; do
	mkdir -p "$RUN/media/${record%%:*}"
	for page in $(seq 1 "${record##*:}"); do
		cp stubs/sample/media/PPN0001/00000001.jpg "$RUN/media/${record%%:*}/$(printf %08d "$page").jpg"
	done
done
nohup java stubs/java/de/galletix/stubs/ViewerStandIn.java "$RUN/media" "$RUN/cache" 8082 > "$RUN/viewer.log" 2>&1 < /dev/null &
echo $! > "$RUN/viewer.pid"
wait_for "$VIEWER/ppnresolver?id=PPN0001" 60 "The viewer stand-in"

echo "Solr: $SOLR (sample indexed, log run/solr.log)"
echo "Viewer stand-in: $VIEWER (media run/media, cache run/cache, log run/viewer.log)"
echo "Stop both with: bash stubs/stop.sh"
