-- What the SDK's own server did for accounts and stock prosody lacks (loaded on the VirtualHost by
-- prosody.cfg.lua): a logged-in user's in-band registration set with <name/> or <phone/> (no
-- <username/>, <password/> or <remove/>) updates the account's details that registration stored
-- (mod_register's account_details). A phone alone asks for the change and is sent a code; the
-- phone again with that <code/> makes it, and another code or phone than asked for is refused with
-- the SDK's error 1002. A get returns name and phone too. A registration (not logged in) with a
-- phone works the same way: the phone alone asks for a code, the registration must bring it.
-- There is no SMS here: a code is kept for its phone and written to <data path>/sms_<phone>.txt.
local st = require "util.stanza";
local details = module:open_store("account_details");
local codes = module:open_store("sms_codes");

local function issue(phone)
	local code = ("%04d"):format(math.random(0, 9999));
	codes:set(phone, { code = code });
	local file = assert(io.open(prosody.paths.data .. "/sms_" .. phone .. ".txt", "w"));
	file:write(code, "\n");
	file:close();
end

-- Whether code is the one issued for phone; a right code is used up.
local function accepts(phone, code)
	local issued = codes:get(phone);
	if issued and issued.code == code then
		codes:set(phone, nil);
		return true;
	end
	return false;
end

-- A phone names its code's file, so only digits are taken; another is refused with the SDK's error 1001.
local function refuses(origin, stanza, phone)
	if phone:match("^%d+$") then return false; end
	origin.send(st.error_reply(stanza, "modify", "bad-request", "1001"));
	return true;
end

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
	if phone and refuses(origin, stanza, phone) then
		return true;
	elseif phone and not code then
		data.pending_phone = phone;
		issue(phone);
	elseif phone then
		if data.pending_phone ~= phone or not accepts(phone, code) then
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

module:hook("stanza/iq/jabber:iq:register:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	local phone = query:get_child_text("phone");
	if origin.type ~= "c2s_unauthed" or stanza.attr.type ~= "set" or not phone then
		return; -- mod_register's own handling
	end
	if refuses(origin, stanza, phone) then
		return true;
	elseif not query:get_child("username") then
		issue(phone);
		origin.send(st.reply(stanza));
	elseif not accepts(phone, query:get_child_text("code")) then
		origin.send(st.error_reply(stanza, "modify", "not-acceptable", "1002"));
	else
		return; -- the right code: mod_register creates the account
	end
	return true;
end, 10);
