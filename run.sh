#!/usr/bin/env bash
# Builds the jar, serves it with lanlezo.jnlp and the sample data folder on loopback, starts
# IcedTea-Web's javaws on it and stops the server when javaws ends.  Usage: ./run.sh [PORT]
set -eu
port=${1:-8765}
cd "$(dirname "$0")"
mvn -B -q -DskipTests package
web=$(mktemp -d)
cp target/lanlezo.jar "$web/"
cp -r sample "$web/sample"
sed "s#http://127.0.0.1:8765/#http://127.0.0.1:$port/#" lanlezo.jnlp > "$web/lanlezo.jnlp"
python3 -m http.server --bind 127.0.0.1 "$port" --directory "$web" >/dev/null 2>&1 &
server=$!
trap 'kill $server 2>/dev/null; rm -rf "$web"' EXIT
sleep 1
javaws -Xnofork "http://127.0.0.1:$port/lanlezo.jnlp"
