-- The XMPP server stand-in config: Debian's prosody in place of the app's XMPP server (virtual hosts
-- messaging.example and hiappserver, MUC components conference.messaging.example and
-- conference.chatserver.example, in-band registration, c2s over TLS with the stand-ins' certificate).
-- stubs/prosody/start.sh runs it with HIAPP_TARGET set to the absolute path of target/: the data, pid file and
-- log go to target/prosody, the certificate comes from target/stubs (made by stubs/start.sh).
local dir = ENV_HIAPP_TARGET .. "/prosody"

data_path = dir .. "/data"
pidfile = dir .. "/prosody.pid"
log = { info = dir .. "/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
run_as_root = true -- the CI runs as root; prosody (mod_posix) refuses root without this

modules_enabled = { "roster", "saslauth", "tls", "disco", "register", "ping", "pep", "vcard4", "vcard_legacy", "offline", "posix" }
authentication = "internal_hashed"
c2s_require_encryption = true
allow_registration = true -- no throttling: min_seconds_between_registrations stays unset

certificates = ENV_HIAPP_TARGET .. "/stubs"
ssl = { certificate = ENV_HIAPP_TARGET .. "/stubs/cert.pem", key = ENV_HIAPP_TARGET .. "/stubs/key.pem" }

VirtualHost "messaging.example"
VirtualHost "hiappserver"
Component "conference.messaging.example" "muc"
Component "conference.chatserver.example" "muc"
