#!/usr/bin/env bash
# Stops Solr and the viewer stand-in that stubs/start.sh started.
cd "$(dirname "$0")/.."
for service in solr viewer; do
	if [ -f "run/$service.pid" ]; then
		kill "$(cat "run/$service.pid")" 2> /dev/null && echo "Stopped $service."
		rm -f "run/$service.pid"
	fi
done
exit 0
