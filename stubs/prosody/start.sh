#!/usr/bin/env bash
# Starts the XMPP server stand-in (Debian's prosody with stubs/prosody/prosody.cfg.lua, state under target/prosody)
# unless it runs already; a prosody of another configuration (Debian's own, started by its install) is stopped
# first. Waits until 127.0.0.1:5222 answers. Needs target/stubs/{cert,key}.pem.
set -euo pipefail
cd "$(dirname "$0")/../.."
answers() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
pid=target/prosody/prosody.pid
[ -f $pid ] && kill -0 "$(cat $pid)" 2>/dev/null && answers && exit 0
pkill -f /usr/bin/prosody || true
for _ in $(seq 50); do answers || break; sleep 0.2; done
export HIAPP_TARGET=$PWD/target
mkdir -p target/prosody/data
prosody --config "$PWD/stubs/prosody/prosody.cfg.lua" -D
for _ in $(seq 100); do answers && exit 0; sleep 0.2; done
echo "prosody did not answer on 5222; see target/prosody/prosody.log" >&2
exit 1
