-- The IM server for the app's XMPP SDK: Debian's prosody, on loopback only, data under /tmp.
-- Start: prosody --config stubs/prosody/prosody.cfg.lua -D (the tests' host does it when it isn't
-- running). The company server stand-in's IM config (ImApi) names this host, port and domain.
run_as_root = true
daemonize = true
pidfile = "/tmp/prosody-im/prosody.pid"
data_path = "/tmp/prosody-im"
log = { info = "/tmp/prosody-im/prosody.log" }
certificates = "/tmp/prosody-im"

interfaces = { "127.0.0.1" }
c2s_ports = { 15222 }
component_ports = { 15347 }
component_interfaces = { "127.0.0.1" }
s2s_ports = { }
modules_enabled = { "disco", "roster", "saslauth", "register", "ping", "posix" }
modules_disabled = { "s2s" }
-- Smack 4.0.7 without TLS, as the SDK connects: PLAIN over the loopback socket.
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
min_seconds_between_registrations = 0
authentication = "internal_hashed"

VirtualHost "im.example"

Component "conference.im.example" "muc"
	restrict_room_creation = false

-- The company server's notices reach the recipients from here (stubs/server NoticeApi).
Component "notice.im.example"
	component_secret = "notice-secret"
