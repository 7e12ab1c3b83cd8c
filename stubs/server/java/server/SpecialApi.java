/*
 * Serves activity and club calls while holding the lock on the server, reading and editing its
 * shared data. Joining and applying are stored as link entries that are added, tested and removed
 * by id and phone. List calls filter the stored rows, decorate copies of them, and then page the
 * result with a totalPage count.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The company server's calls for activities and clubs, answered from the state: data's "actions",
 * "actionApplications" ({actionId, memberPhone}), "clubs" and "clubMembers" ({clubId, memberPhone}).
 */
class SpecialApi implements Api {

    private static final String BASE = "http://203.0.113.10:9090/gzsns/";

    private final CompanyServer server;

    SpecialApi(CompanyServer server) {
        this.server = server;
    }

    @Override
    public Object answer(String path, Map<String, String> q) {
        synchronized (server) {
            if (path.endsWith("/gzsns/action.html")) {
                JsonObject a = find("actions", "actionId", q.get("actionId"));
                return a == null ? null : "<html><body><h1>" + s(a, "actionName") + "</h1><p>" + s(a, "actionStartTime")
                        + " - " + s(a, "actionEndTime") + "</p><p>" + s(a, "address") + "</p><p>" + s(a, "actionContent") + "</p></body></html>";
            }
            String me = q.getOrDefault("memberPhone", "");
            switch (path) {
                case "User?method=GetActionList":
                    return actionList(q, me);
                case "User?method=GetActionMemberList": {
                    JsonObject answer = result("00", "成功");
                    answer.add("memberList", members("actionApplications", "actionId", q.get("actionId")));
                    return answer;
                }
                case "User?method=ApplyAction": {
                    JsonObject a = find("actions", "actionId", q.get("actionId"));
                    if (a == null || !"1".equals(s(a, "actionState")) || isIn("actionApplications", "actionId", q.get("actionId"), me)) {
                        return result("01", "活动不在报名中或已报名");
                    }
                    link("actionApplications", "actionId", q.get("actionId"), me);
                    return result("00", "报名成功");
                }
                case "User?method=CancelAction":
                    return unlink("actionApplications", "actionId", q.get("actionId"), me)
                            ? result("00", "已取消报名") : result("01", "未报名此活动");
                case "User?method=DeleteAction": {
                    JsonObject a = find("actions", "actionId", q.get("actionId"));
                    if (a == null || !me.equals(s(a, "actionComperePhone"))) {
                        return result("01", "只能删除自己发布的活动");
                    }
                    server.data.getAsJsonArray("actions").remove(a);
                    server.data.getAsJsonArray("actionApplications").asList().removeIf(l -> q.get("actionId").equals(s(l, "actionId")));
                    return result("00", "删除成功");
                }
                case "User?method=PublishAction":
                    return publish(q);
                case "User?method=GetClubList":
                    return clubList(q, me);
                case "User?method=GetClubMemberList": {
                    JsonObject answer = result("00", "成功");
                    answer.add("clubmemberList", members("clubMembers", "clubId", q.get("clubId")));
                    return answer;
                }
                case "User?method=UploadClubApply":
                    if (find("clubs", "clubId", q.get("clubId")) == null || isIn("clubMembers", "clubId", q.get("clubId"), me)) {
                        return result("01", "已加入或俱乐部不存在");
                    }
                    link("clubMembers", "clubId", q.get("clubId"), me);
                    return result("00", "加入成功");
                case "User?method=DeleteClubApply":
                    return unlink("clubMembers", "clubId", q.get("clubId"), me) ? result("00", "已退出") : result("01", "未加入此俱乐部");
                default:
                    return null;
            }
        }
    }

    /** GetActionList: filtered by each non-empty parameter, newest first, paged. */
    private JsonObject actionList(Map<String, String> q, String me) {
        List<JsonElement> hits = new ArrayList<>();
        for (JsonElement e : server.data.getAsJsonArray("actions")) {
            JsonObject a = e.getAsJsonObject();
            boolean applied = isIn("actionApplications", "actionId", s(a, "actionId"), me);
            if (matches(q, "type", a, "actionType") && matches(q, "kind", a, "actionKind") && matches(q, "clubId", a, "clubId")
                    && matches(q, "comperePhone", a, "actionComperePhone") && matches(q, "departmentId", a, "departmentId")
                    && (!"1".equals(q.get("isInAction")) || applied)) {
                JsonObject row = a.deepCopy();
                row.addProperty("actionUrl", BASE + "action.html?actionId=" + s(a, "actionId"));
                row.addProperty("actionCompereName", nameOf(s(a, "actionComperePhone")));
                row.addProperty("isInAction", applied ? 1 : 0);
                hits.add(0, row);
            }
        }
        JsonObject answer = result("00", "成功");
        answer.add("actionList", page(hits, q, answer));
        return answer;
    }

    private JsonObject publish(Map<String, String> q) {
        for (String key : new String[] {"actionName", "actionType", "actionStartTime", "actionContent", "comperePhone"}) {
            if (q.getOrDefault(key, "").isEmpty()) {
                return result("01", "缺少" + key);
            }
        }
        JsonArray actions = server.data.getAsJsonArray("actions");
        int id = 1;
        for (JsonElement e : actions) {
            id = Math.max(id, Integer.parseInt(s(e, "actionId")) + 1);
        }
        JsonObject a = new JsonObject();
        a.addProperty("actionId", String.valueOf(id));
        a.addProperty("actionIcon", "");
        if (!q.getOrDefault("activityIcon", "").isEmpty()) {
            server.files.put("/gzsns/upload/action" + id + ".jpg", Base64.getMimeDecoder().decode(q.get("activityIcon")));
            a.addProperty("actionIcon", BASE + "upload/action" + id + ".jpg");
        }
        for (String key : new String[] {"actionName", "actionType", "actionKind", "actionStartTime", "actionEndTime", "address", "actionContent"}) {
            a.addProperty(key, q.getOrDefault(key, ""));
        }
        a.addProperty("actionState", "1");
        a.addProperty("actionComperePhone", q.get("comperePhone"));
        a.addProperty("clubId", q.getOrDefault("clubId", ""));
        a.addProperty("departmentId", "");
        actions.add(a);
        return result("00", "发布成功");
    }

    /** GetClubList: joined (isInClub "1") or not joined, by a part of the name, paged. */
    private JsonObject clubList(Map<String, String> q, String me) {
        List<JsonElement> hits = new ArrayList<>();
        for (JsonElement e : server.data.getAsJsonArray("clubs")) {
            JsonObject c = e.getAsJsonObject();
            if (isIn("clubMembers", "clubId", s(c, "clubId"), me) == "1".equals(q.get("isInClub"))
                    && s(c, "clubName").contains(q.getOrDefault("clubName", ""))) {
                JsonObject row = c.deepCopy();
                row.addProperty("clubMemberNum", members("clubMembers", "clubId", s(c, "clubId")).size());
                String last = "";
                for (JsonElement a : server.data.getAsJsonArray("actions")) {
                    if (s(c, "clubId").equals(s(a, "clubId")) && s(a, "actionStartTime").compareTo(last) > 0) {
                        last = s(a, "actionStartTime");
                    }
                }
                row.addProperty("lastClubActionTime", last);
                hits.add(row);
            }
        }
        JsonObject answer = result("00", "成功");
        answer.add("clubList", page(hits, q, answer));
        return answer;
    }

    private static JsonArray page(List<JsonElement> hits, Map<String, String> q, JsonObject answer) {
        int size = Math.max(1, Integer.parseInt(q.getOrDefault("pageSize", "10")));
        int index = Math.max(1, Integer.parseInt(q.getOrDefault("pageIndex", "1")));
        answer.addProperty("totalPage", (hits.size() + size - 1) / size);
        JsonArray rows = new JsonArray();
        hits.subList(Math.min(hits.size(), (index - 1) * size), Math.min(hits.size(), index * size)).forEach(rows::add);
        return rows;
    }

    private static boolean matches(Map<String, String> q, String param, JsonObject row, String field) {
        String want = q.getOrDefault(param, "");
        return want.isEmpty() || want.equals(s(row, field));
    }

    /** The members linked to id in a link list, as the member objects of the member lists. */
    private JsonArray members(String links, String key, String id) {
        JsonArray list = new JsonArray();
        for (JsonElement l : server.data.getAsJsonArray(links)) {
            if (s(l, key).equals(id)) {
                JsonObject m = new JsonObject();
                m.addProperty("phoneNo", s(l, "memberPhone"));
                m.addProperty("memberName", nameOf(s(l, "memberPhone")));
                // The member's own information, as personal information saved it (AppStoreApi).
                JsonObject info = server.data.getAsJsonObject("personInfo").getAsJsonObject(s(l, "memberPhone"));
                for (String k : new String[] {"memberAge", "isMale", "marryState", "interest", "birthday"}) {
                    m.addProperty(k, info != null && info.has(k) ? info.get(k).getAsString() : "");
                }
                list.add(m);
            }
        }
        return list;
    }

    private boolean isIn(String links, String key, String id, String phone) {
        Predicate<JsonElement> hit = l -> s(l, key).equals(id) && s(l, "memberPhone").equals(phone);
        return server.data.getAsJsonArray(links).asList().stream().anyMatch(hit);
    }

    private void link(String links, String key, String id, String phone) {
        JsonObject l = new JsonObject();
        l.addProperty(key, id);
        l.addProperty("memberPhone", phone);
        server.data.getAsJsonArray(links).add(l);
    }

    private boolean unlink(String links, String key, String id, String phone) {
        return server.data.getAsJsonArray(links).asList().removeIf(l -> s(l, key).equals(id) && s(l, "memberPhone").equals(phone));
    }

    private JsonObject find(String list, String key, String id) {
        for (JsonElement e : server.data.getAsJsonArray(list)) {
            if (s(e, key).equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private String nameOf(String phone) {
        for (JsonElement c : server.data.getAsJsonArray("companies")) {
            for (JsonElement e : c.getAsJsonObject().getAsJsonArray("employees")) {
                if (s(e, "mobile_no").equals(phone)) {
                    return s(e, "name");
                }
            }
        }
        return phone;
    }

    private static String s(JsonElement o, String key) {
        JsonElement v = o.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    private static JsonObject result(String code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("resultCode", code);
        o.addProperty("resultMsg", msg);
        return o;
    }
}
