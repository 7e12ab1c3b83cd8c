-- What the SDK's own server did for accounts and stock prosody lacks (loaded on the VirtualHost by
-- prosody.cfg.lua): a logged-in user's in-band registration set with <name/> or <phone/> (no
-- <username/>, <password/> or <remove/>) updates the account's details that registration stored
-- (mod_register's account_details). A phone alone asks for the change (the server would send the
-- code by SMS; there is no SMS here); the phone again with a <code/> makes it, and a different
-- phone than asked for is refused with the SDK's error 1002. A get returns name and phone too.
local st = require "util.stanza";
local details = module:open_store("account_details");

local function handle(event)
	local origin, stanza = event.origin, event.stanza;
	if origin.type ~= "c2s" then return; end
	local query = stanza.tags[1];
	local data = details:get(origin.username) or {};
	if stanza.attr.type == "get" then
		local reply = st.reply(stanza):tag("query", { xmlns = "jabber:iq:register" })
			:tag("registered"):up():tag("username"):text(origin.username):up();
		for _, key in ipairs({ "name", "phone" }) do
			if data[key] then reply:tag(key):text(data[key]):up(); end
		end
		origin.send(reply);
		return true;
	end
	local name, phone, code = query:get_child_text("name"), query:get_child_text("phone"), query:get_child_text("code");
	if query:get_child("username") or query:get_child("password") or query:get_child("remove") or not (name or phone) then
		return; -- password change or account removal: prosody's own handling
	end
	if phone and not code then
		data.pending_phone = phone;
	elseif phone then
		if data.pending_phone ~= phone then
			origin.send(st.error_reply(stanza, "modify", "not-acceptable", "1002"));
			return true;
		end
		data.phone, data.pending_phone = phone, nil;
	end
	data.name = name or data.name;
	details:set(origin.username, data);
	origin.send(st.reply(stanza));
	return true;
end
-- to the user's own JID or, as the SDK sends it, to the server
module:hook("iq/self/jabber:iq:register:query", handle, 10);
module:hook("iq/host/jabber:iq:register:query", handle, 10);
