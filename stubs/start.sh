#!/usr/bin/env bash
# Brings up this machine's stand-ins for the app's servers: TLS material, the HTTPS services stand-in and prosody.
# Run from the repository root after the classes are compiled (mvn test-compile).
set -euo pipefail
d=target/stubs; mkdir -p $d
if [ ! -f $d/cert.pem ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost -keyout $d/key.pem -out $d/cert.pem \
    -addext "subjectAltName=DNS:localhost,DNS:messaging.example,DNS:hiappserver,DNS:conference.messaging.example,DNS:conference.chatserver.example,IP:127.0.0.1" 2>/dev/null
  openssl pkcs12 -export -in $d/cert.pem -inkey $d/key.pem -name server -passout pass:changeit -out $d/server.p12
  rm -f target/stubs-trust.jks
  keytool -importcert -noprompt -alias stubs -file $d/cert.pem -keystore target/stubs-trust.jks -storepass changeit >/dev/null
fi
shopt -s nullglob
for s in stubs/*/start.sh; do bash "$s"; done
