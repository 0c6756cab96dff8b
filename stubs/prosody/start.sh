#!/usr/bin/env bash
# Starts the XMPP server stand-in (Debian's prosody with stubs/prosody/prosody.cfg.lua, state under target/prosody)
# unless something answers on 127.0.0.1:5222 already; waits until it answers. Needs target/stubs/{cert,key}.pem.
set -euo pipefail
cd "$(dirname "$0")/../.."
answers() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
answers && exit 0
export HIAPP_TARGET=$PWD/target
mkdir -p target/prosody/data
prosody --config "$PWD/stubs/prosody/prosody.cfg.lua" -D
for _ in $(seq 100); do answers && exit 0; sleep 0.2; done
echo "prosody did not answer on 5222; see target/prosody/prosody.log" >&2
exit 1
