/*
 * Serves the More-tab calls while holding a lock on the server, and creates the calendar and
 * advices arrays on first use. A calendar entry repeats every week: its weekday, 1 for the start
 * date, is added to the requested start. Advice is URL-decoded once more, refused when blank and
 * stamped to the minute. It is listed back as escaped HTML for its phone.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * The company server's calls for the More tab: the weekly calendar (entries that recur on a
 * weekday) and feedback (saved advice and the HTML list page of one phone's advice). Held in data
 * "calendar" and "advices".
 */
class MoreApi implements Api {

    private final CompanyServer server;

    MoreApi(CompanyServer server) {
        this.server = server;
    }

    @Override
    public Object answer(String path, Map<String, String> q) {
        synchronized (server) {
            if (path.equals("User?method=calendar")) {
                return week(q.getOrDefault("mobile_no", ""), LocalDate.parse(q.get("start").substring(0, 10)));
            }
            if (path.equals("User?method=saveAdvice")) {
                // The app encodes the text once itself before the URL encoding.
                String content = URLDecoder.decode(q.getOrDefault("content", ""), StandardCharsets.UTF_8);
                if (content.trim().isEmpty()) {
                    return CompanyServer.result("1", "反馈内容为空");
                }
                JsonObject advice = new JsonObject();
                for (String key : new String[] {"phone", "mobiletype", "osversion", "appversion"}) {
                    advice.addProperty(key, q.getOrDefault(key, ""));
                }
                advice.addProperty("content", content);
                advice.addProperty("time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
                list("advices").add(advice);
                return CompanyServer.result("0", "提交成功，感谢您的反馈！");
            }
            if (path.endsWith("/gzsns/MyAdvice") && "list".equals(q.get("method"))) {
                StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>我的反馈</title></head><body><ul>");
                for (JsonElement e : list("advices")) {
                    JsonObject advice = e.getAsJsonObject();
                    if (advice.get("phone").getAsString().equals(q.get("phone"))) {
                        html.append("<li><p>").append(CompanyServer.escapeHtml(advice.get("content").getAsString())).append("</p><span>")
                                .append(advice.get("time").getAsString()).append("</span></li>");
                    }
                }
                return html.append("</ul></body></html>").toString();
            }
            return null;
        }
    }

    /** The user's entries placed on their weekday in the week that starts on monday. */
    private JsonArray week(String mobile, LocalDate monday) {
        JsonArray answer = new JsonArray();
        for (JsonElement e : list("calendar")) {
            JsonObject entry = e.getAsJsonObject();
            if (entry.get("mobile_no").getAsString().equals(mobile)) {
                String day = monday.plusDays(entry.get("weekday").getAsInt() - 1).toString();
                JsonObject daily = new JsonObject();
                daily.add("id", entry.get("id"));
                daily.add("title", entry.get("title"));
                daily.add("allDay", entry.get("allDay"));
                daily.addProperty("start", day + " " + entry.get("from").getAsString());
                daily.addProperty("end", day + " " + entry.get("to").getAsString());
                answer.add(daily);
            }
        }
        return answer;
    }

    private JsonArray list(String key) {
        if (!server.data.has(key)) {
            server.data.add(key, new JsonArray());
        }
        return server.data.getAsJsonArray(key);
    }
}
