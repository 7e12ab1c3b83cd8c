-- What the SDK's own server did for groups and stock prosody's MUC lacks (loaded on the MUC
-- component by prosody.cfg.lua):
-- * disco#items of the service lists the rooms the asking user is affiliated with (their groups,
--   private ones included), not the public rooms;
-- * a member may leave a group by setting their own affiliation to none.
local st = require "util.stanza";
local jid_bare = require "util.jid".bare;
local mod_muc = module:depends("muc");

module:hook("host-disco-items", function (event)
	local user = jid_bare(event.stanza.attr.from);
	for room in mod_muc.each_room() do
		local affiliation = room:get_affiliation(user);
		if affiliation and affiliation ~= "outcast" then
			event.reply:tag("item", { jid = room.jid, name = room:get_name() }):up();
		end
	end
	event.origin.send(event.reply);
	return true;
end, 10);

module:hook("iq-set/bare/http://jabber.org/protocol/muc#admin:query", function (event)
	local stanza = event.stanza;
	local query = stanza.tags[1];
	local item = query:get_child("item");
	local user = jid_bare(stanza.attr.from);
	local room = mod_muc.get_room_from_jid(jid_bare(stanza.attr.to));
	if not (room and item and #query.tags == 1 and item.attr.affiliation == "none" and item.attr.jid
			and jid_bare(item.attr.jid) == user and room:get_affiliation(user) == "member") then
		return; -- not a member leaving: the MUC's own handling
	end
	local ok, err_type, err_condition = room:set_affiliation(true, user, "none", item:get_child_text("reason"));
	event.origin.send(ok and st.reply(stanza) or st.error_reply(stanza, err_type, err_condition));
	return true;
end, 10);
