#!/usr/bin/env bash
# Builds and runs every test: starts the eXist REST server of rest-server/ on localhost:8088 with a
# fresh database, runs "mvn verify" (which also starts and stops the webapp), then stops the server.
set -eu
cd "$(dirname "$0")"
rm -rf rest-server/src/main/webapp/WEB-INF/data target/embd-home target/rest-home
mkdir -p target
mvn -B -q -f rest-server/pom.xml jetty:run > target/rest-server.log 2>&1 &
REST=$!
trap 'kill $REST 2>/dev/null; wait $REST 2>/dev/null || true' EXIT
for i in $(seq 1 1200); do
  (echo > /dev/tcp/localhost/8088) 2>/dev/null && break
  kill -0 $REST 2>/dev/null || { cat target/rest-server.log; exit 1; }
  sleep 1
done
# the REST base that the webapp's HTTP tests use, listed when the webapp starts
curl -sf -u admin: -H 'Content-Type: text/xml' -T src/test/resources/_Essaiweb.rdfs \
  http://localhost:8088/notix/rest/db/Essaiweb/_Essaiweb.rdfs > /dev/null
mvn -B verify "$@"
