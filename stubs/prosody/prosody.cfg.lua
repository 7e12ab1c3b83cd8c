-- The IM server for the app's XMPP SDK: Debian's prosody, on loopback only, data under /tmp.
-- Start: prosody --config stubs/prosody/prosody.cfg.lua -D (the tests' host does it when it isn't
-- running). The company server stand-in's IM config (ImApi) names this host, port and domain.
run_as_root = true
daemonize = true
pidfile = "/tmp/prosody-im/prosody.pid"
data_path = "/tmp/prosody-im"
log = { info = "/tmp/prosody-im/prosody.log" }
certificates = "/tmp/prosody-im"
-- This directory's modules (mod_muc_groups, mod_account_info), found from the config file's own path.
local here = debug.getinfo(1, "S").source:match("^@(.*)/[^/]*$") or ".";
plugin_paths = { here:sub(1, 1) == "/" and here or require "lfs".currentdir() .. "/" .. here }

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
	modules_enabled = { "account_info" }
	-- registration's name and phone, kept in account_details
	additional_registration_fields = { "name", "phone" }

Component "conference.im.example" "muc"
	restrict_room_creation = false
	modules_enabled = { "muc_groups" }

-- The company server's notices reach the recipients from here (stubs/server NoticeApi).
Component "notice.im.example"
	component_secret = "notice-secret"
