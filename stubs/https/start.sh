#!/usr/bin/env bash
# Starts the HTTPS services / SMS gateway / payment gateway stand-in (HttpsStandIn.java) in the background,
# unless 127.0.0.1:8443 already answers; waits until it answers. Log: target/stubs/https.log. Needs the compiled classes (mvn test-compile).
set -euo pipefail
cd "$(dirname "$0")/../.."
up() { (exec 3<>/dev/tcp/127.0.0.1/8443) 2>/dev/null; }
up && exit 0
nohup java -Djava.awt.headless=true -cp target/classes https.HttpsStandIn >>target/stubs/https.log 2>&1 &
echo $! >target/stubs/https.pid
for i in $(seq 1 60); do up && exit 0; sleep 0.5; done
echo "HTTPS stand-in did not start; see target/stubs/https.log" >&2; exit 1
